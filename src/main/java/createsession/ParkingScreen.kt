package createsession

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import analytics.Analytics
import com.passportparking.mobile.parkomaha.R
import io.reactivex.disposables.CompositeDisposable
import notification.SnackbarMessage
import app.checkout.ConfirmPaymentSharedViewModel
import com.google.android.gms.tasks.Task
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.picker.zone.ZonePicker

/**
 * The create-session screen as its helpers (app.telretix) see it: its views, view models, the
 * screen's arguments and the zone entry it binds.
 */
interface ParkingScreen : LifecycleOwner {
    /** The screen's root, whose scene container holds the current step's scene. */
    class ScreenBinding(val sceneContainer: ViewGroup) {
        val sceneRoot: ViewGroup get() = sceneContainer
    }

    /** How a notice about the chosen space is shown. */
    enum class NotificationLevel { INFO, WARNING }

    /** Whether location can be used, and whether nearby zones can be offered. */
    class LocationState(val isLocationEnabled: Boolean, val isNearbyAvailable: Boolean)

    fun binding(): ScreenBinding
    fun screenBinding(): ScreenBinding = binding()
    fun viewModel(): CreateSessionViewModel
    fun sharedViewModel(): ConfirmPaymentSharedViewModel
    fun activity(): Activity?
    fun hostActivity(): FragmentActivity?
    fun contextOrNull(): Context?
    fun resources(): Resources?
    fun getString(@StringRes id: Int): String
    fun arguments(): Bundle
    fun analytics(): Analytics
    fun sessionTracker(): SessionTracker

    fun isDialogShowing(): Boolean
    fun setDialogShowing(showing: Boolean)
    fun zoneNumberView(): TextView?
    fun rootView(): View?

    fun parkingSessionId(): Long?
    fun showErrorMessage(@StringRes message: Int)
    fun showError(@StringRes message: Int)
    fun toPaymentTypes(types: List<String>): List<String>
    fun onPaymentOptionSelected(option: String, walletOnly: Boolean)
    /** Asks Google Pay whether it can pay with one of [cardTypes]. */
    fun isReadyToPay(cardTypes: List<String>): Task<*>
    /** The zone's full information, over the duration step. */
    fun showZoneInfo(zone: Zone)

    fun bindZoneInput(view: TextView?)
    fun bindZoneTitle(view: TextView?)
    fun bindErrorView(view: TextView?)
    fun bindZonePicker(picker: ZonePicker?)
    fun locationState(): LocationState
    fun zoneHintView(): TextView?
    fun zoneInputView(): TextView?
    fun zoneTextWatcher(): TextWatcher
    fun zonePickerListener(): ZonePicker.Listener
    fun setZoneLoading(loading: Boolean)

    val disposables: CompositeDisposable
    val featureFlags: FeatureFlags
    fun enqueueNotification(vararg configs: SnackbarMessage)
    fun dismissNotification(key: String?)
    /** The create-session screen shows no map of its own, so there is none to clear. */
    fun clearMapFragment(animate: Boolean) {}
    /** Remembers [scene] as the step being shown. */
    fun onSceneEntered(state: CreateSessionViewModel.CreateSessionState, scene: androidx.transition.Scene)
    fun updateSelectedDuration(minutes: Long) = viewModel().setDuration(minutes)
    fun zoneTitleText(state: CreateSessionViewModel.CreateSessionState): CharSequence? =
        state.zone?.let { getString(R.string.create_session_zone_title).format(it.number, it.name) }
    fun resetZoneScene()
}
