/*
 * Shows a list of languages and lets the user pick one. On view creation the back button is wired
 * to pop this controller, and the list is built. The adapter marks the current language, takes its
 * languages from the view model's settings LiveData, and on a click saves the choice through the
 * view model and recreates the hosting activity. The injected languageViewModel must be set before
 * onViewCreated runs, because both currentLanguage and the adapter setup read it.
 */
package language

import adapters.LanguageAdapter
import analytics.Analytics
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.payment.ui.BasePaymentController
import app.ui.binding.ViewLanguageSelectionBinding
import app.ui.binding.ViewToolbarBackBinding
import com.passportparking.mobile.parkomaha.R
import extensions.addDisposable
import io.parking.core.data.Resource
import javax.inject.Inject
import details.ParkingZoneDetails
import util.getLocale
import viewbinding.viewBinding

class LanguageSelectionController : BasePaymentController() {
    override fun getControllerName() = "select_language"

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_language_selection, container, false)
    }

    val viewToolbarBackBinding by viewBinding(ViewToolbarBackBinding::bind)
    val viewLanguageSelectionBinding by viewBinding(ViewLanguageSelectionBinding::bind)

    private lateinit var languageAdapter: LanguageAdapter

    @Inject
    lateinit var languageViewModel: LanguageViewModel

    override fun initPayments() {
        super.initPayments()
        Analytics.inject(this)
    }

    /**
     * Returns the stored selection, or the device locale's language code when the stored value is
     * empty; if applicationContext is null, the stored value is returned unchanged, even when it
     * is empty.
     */
    private val currentLanguage: String
        get() {
            var language = languageViewModel.selectedLanguage
            applicationContext?.let {
                if (language == "") {
                    language = getLocale(it).language
                }
            }
            return language
        }

    private fun onBackClicked(view: View) {
        popController()
    }

    private fun setupLanguageList(view: View) {
        val layoutManager = LinearLayoutManager(activity)

        viewLanguageSelectionBinding.languageList.run {
            adapter = createLanguageAdapter(currentLanguage)
            this.layoutManager = layoutManager
        }
    }

    private fun createLanguageAdapter(currentLanguage: String): LanguageAdapter {
        // This cast fails if activity is null, so the adapter can only be built while the
        // controller is attached.
        val activity = activity as Activity
        languageAdapter = LanguageAdapter(activity)

        languageAdapter.setSelectedLanguage(currentLanguage)

        // Observes with this controller as the lifecycle owner; a null resource, or one without
        // data, leaves the adapter's languages unchanged, so loading and error updates keep
        // whatever list was already shown.
        languageViewModel.languages.observe(this, Observer { resource: Resource<ParkingZoneDetails>? ->
            resource?.data?.let { parkingZoneDetails: ParkingZoneDetails -> languageAdapter.setLanguages(parkingZoneDetails.languages) }
        })

        // The choice is saved through the view model before recreate is called, so the stored
        // value is already updated when the screen is rebuilt; the subscription sits in
        // disposables with the controller's other subscriptions.
        disposables.addDisposable(languageAdapter.languageClicks.subscribe { language ->
            languageViewModel.selectedLanguage = language
            router.activity?.recreate()
        })
        return languageAdapter
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        viewToolbarBackBinding.btnBack.setOnClickListener(::onBackClicked)
        setupLanguageList(view)
    }
}
