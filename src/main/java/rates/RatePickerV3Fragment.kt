/*
 * Builds a vertical column of pills, one for each minute value in the arguments' increments array,
 * and publishes the minutes of the pill last tapped through a LiveData. newInstance puts the
 * increments, shortcuts and commercial flag into the arguments, and onCreateView reads only the
 * increments. A tap marks that pill alone as selected and posts its minutes.
 */
package rates

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.passportparking.mobile.parkomaha.R
import format.CurrencyFormatter
import io.parking.core.data.rate.Rate

/** The rate's durations as a column of pills; the one tapped is the selected increment. */
class RatePickerV3Fragment : Fragment() {
    /**
     * Null until the first tap. A view rebuilt by onCreateView shows no pill as selected, yet this
     * keeps the last tap.
     */
    private val selected = MutableLiveData<Long?>()

    /**
     * Exposed read-only, so only a tap changes the value.
     */
    fun selectedIncrement(): LiveData<Long?> = selected

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val column = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        // requireArguments throws for a fragment made without arguments. A missing increments
        // array leaves the column empty.
        requireArguments().getLongArray(ARG_INCREMENTS)?.forEach { minutes ->
            val pill = inflater.inflate(R.layout.widget_selection_pill, column, false) as TextView
            pill.text = CurrencyFormatter.formatDuration(minutes, requireContext(), false)
            pill.setOnClickListener {
                // Every other child is cleared, so only one pill shows as selected: tapping the
                // third of four leaves only index 2 selected.
                for (i in 0 until column.childCount) column.getChildAt(i).isSelected = column.getChildAt(i) == pill
                selected.value = minutes
            }
            column.addView(pill)
        }
        return column
    }

    companion object {
        private const val ARG_INCREMENTS = "timeIncrements"
        private const val ARG_SHORTCUTS = "shortcuts"
        private const val ARG_COMMERCIAL = "isCommercial"

        fun newInstance(timeIncrements: LongArray, shortcuts: ArrayList<Rate.Shortcut>?, isCommercial: Boolean) =
            RatePickerV3Fragment().apply {
                arguments = bundleOf(ARG_INCREMENTS to timeIncrements, ARG_SHORTCUTS to shortcuts, ARG_COMMERCIAL to isCommercial)
            }
    }
}
