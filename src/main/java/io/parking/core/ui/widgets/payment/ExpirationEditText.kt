package io.parking.core.ui.widgets.payment

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/**
 * The card expiry field: the user types digits and the field shows them as "MM/YY", the slash
 * put in after the month, so that the text splits at "/" into month and year.
 */
class ExpirationEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.editTextStyle
) : TextInputEditText(context, attrs, defStyleAttr) {

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                val formatted = format(s.toString())
                if (formatted != s.toString()) s.replace(0, s.length, formatted)
            }
        })
    }

    private fun format(text: String): String {
        val digits = text.filter { it.isDigit() }.take(4)
        return if (digits.length <= 2) digits else digits.substring(0, 2) + "/" + digits.substring(2)
    }
}
