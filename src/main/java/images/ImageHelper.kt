package images

import android.widget.ImageView

/** Looks of the flag on a country button. */
object ImageHelper {
    fun styleFlag(imageView: ImageView) {
        imageView.clipToOutline = true
    }

    /** A locked country button: its flag is dimmed. */
    fun applyDeselectedStyle(imageView: ImageView) {
        imageView.alpha = 0.5f
    }
}
