package io.parking.core.ui.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.passportparking.mobile.parkomaha.R

/**
 * The state of a list's load in place of the list: a spinner while loading, the content's icon
 * with an error text and a retry button after a failure, the icon with an empty text when there
 * is nothing to show, and nothing once the list has loaded.
 */
class StatusViews @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class State { ERROR, LOADING, SUCCESS_LOAD, EMPTY }

    /** Told when the user asks to load again after an error. */
    interface RefreshHandler {
        fun onRefresh()
    }

    interface Listener {
        fun onRetry()
    }

    private val progress: ProgressBar
    private val icon: ImageView
    private val text: TextView
    private val retry: Button
    private var state = State.LOADING
    private var contentName: String? = null
    private var refreshHandler: RefreshHandler? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_status_views, this, true)
        progress = findViewById(R.id.statusProgress)
        icon = findViewById(R.id.statusIcon)
        text = findViewById(R.id.statusText)
        retry = findViewById(R.id.statusRetry)
        retry.setOnClickListener { refreshHandler?.onRefresh() }
        context.obtainStyledAttributes(attrs, R.styleable.StatusViews).apply { contentName = getString(R.styleable.StatusViews_contentName) }.recycle()
        render()
    }

    fun setState(state: State) {
        this.state = state
        render()
    }

    /** [name] names what the list holds, for example "Vehicles" (set in the layout with `app:contentName`); [drawable] is its icon. */
    fun setEmptyContent(name: String?, drawable: Drawable?) {
        contentName = name
        icon.setImageDrawable(drawable)
        render()
    }

    fun setRefreshHandler(handler: RefreshHandler) {
        refreshHandler = handler
    }

    private fun render() {
        val showsMessage = state == State.ERROR || state == State.EMPTY
        progress.visibility = if (state == State.LOADING) View.VISIBLE else View.GONE
        icon.visibility = if (showsMessage && icon.drawable != null) View.VISIBLE else View.GONE
        text.visibility = if (showsMessage) View.VISIBLE else View.GONE
        retry.visibility = if (state == State.ERROR) View.VISIBLE else View.GONE
        val name = contentName.orEmpty()
        text.text = when (state) {
            State.ERROR -> resources.getString(R.string.status_error, name)
            State.EMPTY -> resources.getString(R.string.status_empty, name)
            else -> null
        }
    }
}
