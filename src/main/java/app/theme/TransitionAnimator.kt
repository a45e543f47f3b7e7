package app.theme

import android.content.Context
import androidx.core.content.ContextCompat
import com.passportparking.mobile.parkomaha.R

/** Colours of the checkout screens. */
object TransitionAnimator {
    /** The accent colour, or the commercial colour for a commercial zone. */
    fun getThemeColor(context: Context, isCommercial: Boolean): Int =
        ContextCompat.getColor(context, if (isCommercial) R.color.commercialColor else R.color.colorAccent)
}
