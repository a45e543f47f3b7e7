package bottomsheet

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import util.LiveEvent

/** The option chosen in a [BottomSheetOptionsDialog], as its text's string id; shared through the activity. */
class BottomSheetOptionsViewModel : ViewModel() {
    private val selected = LiveEvent<Int>()

    fun selectedOption(): LiveData<Int> = selected

    fun getSelectedOption(): LiveData<Int> = selected

    fun select(option: Int) {
        selected.value = option
    }
}
