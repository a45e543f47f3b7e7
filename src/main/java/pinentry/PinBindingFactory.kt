/*
 * Turns an inflated view into its pin entry binding for the viewBinding delegate.
 */
package pinentry

import android.view.View
import io.parking.core.databinding.ViewPinEntryBinding

internal object PinBindingFactory : (View) -> ViewPinEntryBinding {
    override fun invoke(view: View): ViewPinEntryBinding = ViewPinEntryBinding.bind(view)
}
