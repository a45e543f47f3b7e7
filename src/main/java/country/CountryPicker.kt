package country

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.bluelinelabs.conductor.Controller
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/**
 * A list of the countries that phone numbers can be given for. A tap tells the target controller
 * (a [CountrySelectionListener]) the country's ISO code and closes the list.
 */
class CountryPicker(args: Bundle) : Controller(args) {

    /** Profile listens with [onCountrySelected], the SMS preferences with [onIsoSelected]. */
    interface CountrySelectionListener {
        fun onCountrySelected(selectedCountry: String?) {}

        fun onIsoSelected(iso: String?) = onCountrySelected(iso)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val isos = PhoneNumberUtil.getInstance().supportedRegions.sortedBy { displayName(it) }
        val list = ListView(inflater.context)
        list.setBackgroundColor(android.graphics.Color.WHITE)
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_single_choice, isos.map { displayName(it) })
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.setItemChecked(isos.indexOf(args.getString(KEY_CURRENT_ISO)), true)
        list.setOnItemClickListener { _, _, position, _ ->
            (targetController as? CountrySelectionListener)?.onIsoSelected(isos[position])
            router.popController(this)
        }
        return list
    }

    private fun displayName(iso: String) = Locale("", iso).displayCountry

    companion object {
        private const val KEY_CURRENT_ISO = "currentIso"

        fun create(target: Controller, currentIso: String?) = CountryPicker(Bundle().apply {
            putString(KEY_CURRENT_ISO, currentIso)
        }).apply { targetController = target }
    }
}
