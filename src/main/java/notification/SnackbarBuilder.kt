package notification

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.passportparking.mobile.parkomaha.R

/**
 * A queue of messages shown one after another in a snackbar at the bottom of [activity]'s screen.
 * Text messages hide after a while; layout messages stay until dismissed by their tag.
 */
class SnackbarBuilder(private val activity: Activity) {
    private val queue = ArrayDeque<SnackbarMessage>()
    private var shown: SnackbarMessage? = null
    private var snackbar: Snackbar? = null

    fun add(vararg messages: SnackbarMessage): SnackbarBuilder {
        queue.addAll(messages)
        return this
    }

    fun setMessage(message: SnackbarMessage) = add(message)

    fun show() {
        if (shown == null) showNext()
    }

    fun clear() {
        queue.clear()
        snackbar?.dismiss()
    }

    fun dismiss(tag: String?) {
        queue.removeAll { it.tag == tag }
        if (shown?.tag == tag) snackbar?.dismiss()
    }

    private fun showNext() {
        val message = queue.removeFirstOrNull() ?: return
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        val bar = Snackbar.make(
            root, message.text ?: "",
            if (message.layoutRes != 0) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG
        )
        if (message.layoutRes != 0) {
            val layout = bar.view as ViewGroup
            layout.addView(LayoutInflater.from(activity).inflate(message.layoutRes, layout, false))
        }
        if (message.isError) {
            bar.view.setBackgroundColor(ContextCompat.getColor(activity, R.color.snackbarError))
        }
        bar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                shown = null
                snackbar = null
                showNext()
            }
        })
        shown = message
        snackbar = bar
        bar.show()
    }
}
