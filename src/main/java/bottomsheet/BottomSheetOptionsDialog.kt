/*
 * Builds the sheet's content in code: a vertical LinearLayout with one inflated TextView row per
 * option. The options come from the serialized list that newInstance puts in the arguments. The
 * view model comes from the activity's provider, so the chosen text id can be observed by the
 * activity or any other fragment of it.
 */
package bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.passportparking.mobile.parkomaha.R
import java.io.Serializable

/**
 * A bottom sheet that lists options, each an icon and a text; the tapped one goes to the activity's
 * [BottomSheetOptionsViewModel] and the sheet closes.
 */
class BottomSheetOptionsDialog : BottomSheetDialogFragment() {

    /**
     * Serializable so the whole list can be stored in the arguments Bundle and restored when the
     * fragment is recreated.
     */
    class OptionItem(@DrawableRes val icon: Int, @StringRes val text: Int) : Serializable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        val viewModel = ViewModelProvider(requireActivity()).get(BottomSheetOptionsViewModel::class.java)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = requireArguments().getSerializable(ITEMS) as ArrayList<OptionItem>
        items.forEach { item ->
            val row = inflater.inflate(R.layout.view_bottom_sheet_option, list, false) as TextView
            row.setText(item.text)
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, 0, 0, 0)
            row.setOnClickListener {
                // Options are told apart only by their string id, so two items with the same text
                // report the same selection.
                viewModel.select(item.text)
                dismiss()
            }
            list.addView(row)
        }
        return list
    }

    companion object {
        private const val ITEMS = "items"

        /**
         * The list goes into arguments rather than a field, so it survives the fragment being
         * recreated.
         */
        fun newInstance(items: ArrayList<OptionItem>) = BottomSheetOptionsDialog().apply {
            arguments = Bundle().apply { putSerializable(ITEMS, items) }
        }
    }
}
