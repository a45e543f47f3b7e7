/*
 * Gives plain fragments toolbar, snackbar and analytics helpers. onAttach injects dependencies
 * before the fragment's own creation, onCreate tracks the screen and builds the notification
 * queue, and onDestroy disposes the subscriptions. bindToolbar sets the title and an optional back
 * arrow that hands the press to the activity, then calls clearToolbarMenu so subclasses can
 * rebuild the menu. The error and info helpers read fragment resources, which requires the
 * fragment to be attached.
 */
package app.payment.ui

import analytics.Analytics
import analytics.AnalyticsImpl
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkomaha.R
import di.Injector
import io.reactivex.disposables.CompositeDisposable
import notification.SnackbarBuilder
import notification.SnackbarMessage

open class ToolbarFragment : Fragment() {
    open fun getControllerName(): String = "base_controller"

    /**
     * Disposed in onDestroy; anything added after that is disposed at once.
     */
    val disposables = CompositeDisposable()
    var toolbar: MaterialToolbar? = null
        private set
    /**
     * Assigned only in onCreate, and only when an activity is present. Calling enqueueNotification
     * before then throws.
     */
    private lateinit var notificationQueue: SnackbarBuilder

    lateinit var analytics: Analytics

    fun showServerError() {
        showError(R.string.server_error)
    }

    fun adjustResizeInput() {
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    /**
     * Navigation is off by default, and when it is enabled the icon is always a back arrow.
     */
    fun bindToolbar(
        toolbar: MaterialToolbar, allowNavi: Boolean = false, label: String = "", isRootView: Boolean = false
    ) {
        this.toolbar = toolbar
        // A root view keeps whatever title the toolbar already has.
        if (!isRootView) this.toolbar?.title = label
        if (allowNavi) {
            val contentDescription = resources.getString(R.string.content_description_back_button)
            val navIcon = ContextCompat.getDrawable(activity as Context, R.drawable.ic_arrow_back)
            this.toolbar?.navigationIcon = navIcon
            this.toolbar?.navigationContentDescription = contentDescription
            this.toolbar?.setNavigationOnClickListener {
                @Suppress("DEPRECATION")
                activity?.onBackPressed()
            }
        }
        this.toolbar?.let { clearToolbarMenu(it) }
    }

    /**
     * Override this to create custom actions.
     * By default the toolbar menu is cleared.
     */
    open fun clearToolbarMenu(toolbar: MaterialToolbar) {
        toolbar.menu.clear()
    }

    override fun onAttach(context: Context) {
        // The subclass's @Inject members are filled before it is created.
        Injector.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Tracked once per fragment creation, under getControllerName.
        analytics = AnalyticsImpl(activity as Context)
        analytics.trackScreen(activity as Activity, getControllerName(), null)
        activity?.let {
            notificationQueue = SnackbarBuilder(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    fun enqueueNotification(vararg configs: SnackbarMessage) {
        // Does nothing while detached; otherwise all messages are added to the queue and then
        // shown.
        if (activity != null) {
            notificationQueue.add(*configs).show()
        }
    }

    /**
     * Takes no format arguments, unlike showInfo.
     */
    fun showError(@StringRes resid: Int) {
        val txt = resources.getString(resid)
        enqueueNotification(
            SnackbarMessage.error(txt)
        )
    }

    fun showInfo(@StringRes resid: Int, vararg formatArgs: Any) {
        val txt = resources.getString(resid, *formatArgs)
        enqueueNotification(
            SnackbarMessage.info(txt)
        )
    }

    fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

}
