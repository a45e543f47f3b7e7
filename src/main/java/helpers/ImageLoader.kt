/*
 * Hands out country flags through countryFlagDrawable, which ignores the ISO code.
 */
package helpers

import android.content.Context
import flags.countryFlagDrawable

object ImageLoader {
    fun getFlagDrawable(context: Context, iso: String) = countryFlagDrawable(context, iso)
}
