package documents

import android.content.SharedPreferences
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.reactivex.Completable
import javax.inject.Inject

/** The terms documents (terms of service, privacy policy) that the user is asked to accept. */
class DocumentAcceptViewModel @Inject constructor(
    private val repository: TermsAndConditionsRepository,
    private val schedulerPool: SchedulerPool,
    /** The app's preferences, where the acceptance is kept (td.AcceptanceStorage). */
    val preferences: SharedPreferences
) : ViewModel() {
    private var termsData: LiveData<Resource<List<TermsAndConditions>>> = MutableLiveData()
    private var termsList: MutableList<TermsAndConditions> = mutableListOf()

    /** The screen of the acceptance flow that is shown. */
    class ViewState(val screen: DocumentScreen)

    /**
     * What accepting leads to: [isSubmitNext], the terms are accepted at once (no privacy step);
     * [isGetStartedNext], the sign-in's get-started screen follows the privacy step.
     */
    class Flow(val isSubmitNext: Boolean, val isGetStartedNext: Boolean)

    /** Before sign-in: terms, then privacy policy, then get started. */
    val flow = Flow(isSubmitNext = false, isGetStartedNext = true)

    val viewState: LiveData<ViewState> = MutableLiveData(ViewState(DocumentScreen.TERMS_AND_CONDITIONS_SCREEN))

    /** Loads the documents; [view] is the screen asking. */
    fun loadTerms(view: View) {
        termsData = repository.load()
    }

    fun bindView(view: View) = loadTerms(view)

    fun termsData() = termsData

    val documentsResource: LiveData<Resource<List<TermsAndConditions>>> get() = termsData

    /** The documents as the server has them now, loaded anew each time. */
    val terms: LiveData<Resource<List<TermsAndConditions>>> get() = repository.load()

    fun setTerms(terms: MutableList<TermsAndConditions>) {
        this.termsList = terms
    }

    fun setDocuments(documents: MutableList<TermsAndConditions>) = setTerms(documents)

    fun terms(): List<TermsAndConditions> = termsList

    val documents: List<TermsAndConditions> get() = termsList

    /** On to the privacy policy. */
    fun advance() {
        (viewState as MutableLiveData).value = ViewState(DocumentScreen.PRIVACY_POLICY_SCREEN)
    }

    /** Back to the start of the flow. */
    fun reset() {
        (viewState as MutableLiveData).value = ViewState(DocumentScreen.TERMS_AND_CONDITIONS_SCREEN)
    }

    /** Keeps the ids of the documents the user accepted. */
    fun setAcceptedIds(ids: List<String>) {
        preferences.edit().putStringSet(ACCEPTED_IDS, ids.toSet()).apply()
    }

    /** Tells the server that the signed-in user accepts [terms]. */
    fun acceptTerms(terms: List<TermsAndConditions>): Completable =
        repository.accept(terms).subscribeOn(schedulerPool.getIo()).observeOn(schedulerPool.getMainThread())

    private companion object {
        const val ACCEPTED_IDS = "acceptedTermsIds"
    }
}
