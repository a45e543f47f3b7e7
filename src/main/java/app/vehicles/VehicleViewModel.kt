package app.vehicles

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.jurisdictions.JurisdictionSearchController.Jurisdiction
import javax.inject.Inject

/** The state or province chosen on the card form. */
class VehicleViewModel @Inject constructor() : ViewModel() {
    private val jurisdiction = MutableLiveData<Jurisdiction>()

    fun selectedJurisdiction(): LiveData<Jurisdiction> = jurisdiction

    fun setJurisdiction(value: Jurisdiction) {
        jurisdiction.value = value
    }
}
