package notification

import androidx.annotation.LayoutRes

/**
 * One message for [SnackbarBuilder]: a text, or a layout shown in the bar, with an optional tag
 * that [SnackbarBuilder.dismiss] finds it by.
 */
class SnackbarMessage(
    val text: String? = null,
    @LayoutRes val layoutRes: Int = 0,
    val tag: String? = null,
    val isError: Boolean = false
) {
    companion object {
        fun error(text: String) = SnackbarMessage(text, isError = true)

        fun info(text: String) = SnackbarMessage(text)

        fun create(text: String) = SnackbarMessage(text)

        fun fromText(text: String) = create(text)

        fun of(text: String) = create(text)

        fun fromMessage(text: String) = create(text)
    }
}
