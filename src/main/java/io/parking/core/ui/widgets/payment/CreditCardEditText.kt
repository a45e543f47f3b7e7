/*
 * Sets a number-only input type once at construction and adds no text watcher, so the field holds
 * the digits exactly as typed, with no spacing or grouping.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/** The card number field: digits only. */
class CreditCardEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.editTextStyle
) : TextInputEditText(context, attrs, defStyleAttr) {

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
    }
}
