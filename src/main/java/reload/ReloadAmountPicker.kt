package reload

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.wallet.Offer
import java.util.Locale

/** Picks one of a wallet's reload amounts; [onPicked] gets the index of the chosen one. */
class ReloadAmountPicker(private val context: Context, private val onPicked: (Int) -> Unit) {
    var options: List<Offer.ChargeAmount> = emptyList()
    /** The current amount's index, -1 for none. */
    var selectedIndex = -1

    fun show() {
        val labels = options.map { String.format(Locale.getDefault(), "%.2f", it.amount) }.toTypedArray()
        AlertDialog.Builder(context)
            .setTitle(R.string.adjust_reload_amount)
            .setSingleChoiceItems(labels, selectedIndex) { dialog, which ->
                dialog.dismiss()
                onPicked(which)
            }
            .show()
    }
}

fun reloadAmountPickerSheet(context: Context, onPicked: (Int) -> Unit, configure: ReloadAmountPicker.() -> Unit): ReloadAmountPicker =
    ReloadAmountPicker(context, onPicked).apply(configure)
