// Stand-in for the Visa Sensory Branding SDK's view (not served by any registry): plain, it shows
// nothing and its animation ends at once, telling its completion handler.
package com.visa

import android.content.Context
import android.util.AttributeSet
import android.view.View

class SensoryBrandingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    fun animate(completionHandler: (Throwable?) -> Unit) = completionHandler(null)
}
