/*
 * Binds the add/edit card form's views for direct use. The private constructor is reached only
 * through bind, and each property looks up its view as the object is built, in declaration order.
 * Construction therefore stops at the first view the inflated layout lacks, so every property is
 * non-null once bind returns.
 */
package io.parking.core.databinding

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.parkomaha.R
import com.sylatix.sonic.widget.SonicView
import com.visa.SensoryBrandingView
import io.parking.core.ui.widgets.LoadingButton

/** Binding of `view_add_card`: the add/edit card form. */
class ViewAddCardBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * The lookups run here, during construction, not on first use. A layout that drops any of
     * these ids makes bind throw rather than leave a null field.
     */
    val toolbar: MaterialToolbar = find(R.id.toolbar)
    val title: TextView = find(R.id.title)
    val paymentInfoRequiredText: TextView = find(R.id.paymentInfoRequiredText)
    val cardName: TextView = find(R.id.cardName)
    val cardNumber: EditText = find(R.id.cardNumber)
    val cardInputLayout: TextInputLayout = find(R.id.cardInputLayout)
    val expiration: EditText = find(R.id.expiration)
    val expirationInput: TextInputLayout = find(R.id.expirationInput)
    val cvv: EditText = find(R.id.cvv)
    val cvvInput: TextInputLayout = find(R.id.cvvInput)
    val addressLine1: EditText = find(R.id.addressLine1)
    val addressInputLayout: TextInputLayout = find(R.id.addressInputLayout)
    val addressLine2: EditText = find(R.id.addressLine2)
    val cityInputLayout: TextInputLayout = find(R.id.cityInputLayout)
    val stateProvince: View = find(R.id.stateProvince)
    val addressInputSelectedCountry: TextView = find(R.id.addressInputSelectedCountry)
    val stateProvinceError: TextView = find(R.id.stateProvinceError)
    val zipCodeEditText: EditText = find(R.id.zipCodeEditText)
    val zipInput: TextInputLayout = find(R.id.zipInput)
    val nicknameEditText: EditText = find(R.id.nicknameEditText)
    val loadingCircle: ProgressBar = find(R.id.loadingCircle)
    val scrollView: View = find(R.id.scrollView)
    val submit: LoadingButton = find(R.id.submit)
    val sensoryRetry: SonicView = find(R.id.sensoryRetry)
    val sensoryBranding: SensoryBrandingView = find(R.id.sensoryBranding)

    /**
     * Searches the root and its descendants. On a miss it throws with the id's resource name
     * rather than its bare integer, which makes the missing view easy to find.
     */
    private fun <T : View> find(id: Int): T = rootView.findViewById(id)
        ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))

    override fun getRoot(): View = rootView

    companion object {
        /**
         * JvmStatic lets Java callers write ViewAddCardBinding.bind(view) without going through
         * Companion.
         */
        @JvmStatic
        fun bind(view: View) = ViewAddCardBinding(view)
    }
}
