package util

import androidx.core.text.HtmlCompat

object HtmlTextUtils {

    /** Zone information written in HTML, as styled text with its links. */
    fun fromHtml(html: String): CharSequence = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
