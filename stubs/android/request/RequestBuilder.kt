// Stand-in for the Mastercard Sonic SDK's controller (not served by any registry): plain, the
// sound and animation end at once and the listener is told.
package request

import android.content.Context
import app.branding.BrandingEnvironment
import app.branding.BrandingMode
import app.branding.listener.SonicCompletionListener
import app.branding.listener.SonicStateListener
import com.sylatix.sonic.widget.SonicView
import sonic.SonicMerchant

class RequestBuilder {
    fun prepare(
        mode: BrandingMode,
        cue: String,
        environment: BrandingEnvironment,
        merchant: SonicMerchant,
        context: Context,
        listener: SonicCompletionListener
    ) = listener.onComplete(SUCCESS)

    fun play(view: SonicView?, listener: SonicStateListener) = listener.onStateChanged(SUCCESS)

    companion object {
        const val SUCCESS = 0
    }
}
