package documents

import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import javax.inject.Inject

/** The terms documents (terms of service, privacy policy) that the user is asked to accept. */
class DocumentAcceptViewModel @Inject constructor(
    private val repository: TermsAndConditionsRepository
) : ViewModel() {
    private var termsData: LiveData<Resource<List<TermsAndConditions>>> = MutableLiveData()
    private var terms: MutableList<TermsAndConditions> = mutableListOf()

    /** Loads the documents; [view] is the screen asking. */
    fun loadTerms(view: View) {
        termsData = repository.load()
    }

    fun termsData() = termsData

    fun setTerms(terms: MutableList<TermsAndConditions>) {
        this.terms = terms
    }

    fun terms(): List<TermsAndConditions> = terms
}
