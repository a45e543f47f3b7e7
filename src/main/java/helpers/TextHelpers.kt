package helpers

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View

fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * [text] with its first [clickable] part made a link that calls [onClick]; the text stays plain
 * when it does not contain [clickable].
 */
fun spannableClick(text: String, clickable: String, onClick: () -> Unit): CharSequence {
    val start = if (clickable.isEmpty()) -1 else text.indexOf(clickable)
    if (start < 0) return text
    return SpannableString(text).apply {
        setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onClick()
        }, start, start + clickable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
