/*
 * Binds the PIN screen's views. Each is looked up in declaration order as bind constructs the
 * object, so a layout missing any id makes bind throw before the caller gets a binding.
 */
package io.parking.core.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkomaha.R
import io.parking.core.ui.widgets.CodeEntryView
import io.parking.core.ui.widgets.LoadingButton

/** Binding of `view_pin_entry`: the PIN screen. */
class ViewPinEntryBinding private constructor(private val rootView: View) : ViewBinding {
    val toolbar: MaterialToolbar = find(R.id.toolbar)
    val titleText: TextView = find(R.id.titleText)
    val instructionText: TextView = find(R.id.instructionText)
    val pinCodeView: CodeEntryView = find(R.id.pinCodeView)
    val editPinHidden: EditText = find(R.id.editPinHidden)
    val errorText: TextView = find(R.id.errorText)
    val submitButton: LoadingButton = find(R.id.submitButton)
    val resetButton: Button = find(R.id.resetButton)

    /**
     * Unlike plain findViewById, this never yields null. A missing view throws with the id's
     * resource name, so the non-null property types always hold.
     */
    private fun <T : View> find(id: Int): T = rootView.findViewById(id)
        ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = ViewPinEntryBinding(view)
    }
}
