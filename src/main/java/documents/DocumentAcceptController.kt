/*
 * Shows the terms and privacy documents before sign-in and records the user's acceptance. When the
 * view attaches, onAttach observes documentsResource; each batch of documents is stored in the
 * view model, the accept button is rebound, and the scene for the current screen is shown. Later
 * changes to viewState reach onScreenChanged, which swaps the scene, and the scene's enter action
 * sets the title and button and loads the document text. The accept button turns on only after the
 * WebView is scrolled to the bottom. On click, the current screen and the view model's flow decide
 * whether to advance, open get-started, or save the accepted IDs and go to the main screen.
 */
package documents

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.transition.Scene
import app.payment.ui.BasePaymentController
import extensions.clicks
import extensions.go
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkomaha.R
import webview.WebViewController
import webview.WebViewController.WebViewNavigator
import io.reactivex.disposables.Disposable
import timber.log.Timber
import io.parking.core.data.Resource
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import java.io.IOException
import javax.inject.Inject
import navigation.MainNavigationEventHandler
import analytics.Analytics
import tracking.Tracking
import td.AcceptanceStorage
import ua.GetStartedType
import zb.EmailGetStartedController

/**
 * The args bundle holds "fbAvailable" and "getStartedType", as Factory.create writes them.
 */
class DocumentAcceptController(args: Bundle) : BasePaymentController(args) {
    override fun getControllerName(): String = "login_terms_and_conditions"

    @Inject lateinit var viewModel: DocumentAcceptViewModel
    @Inject lateinit var navigationEventHandler: MainNavigationEventHandler

    /**
     * Holds the accept-button click subscription. Each bindAcceptButton call replaces it, and
     * onDestroyView disposes it.
     */
    private var disposable: Disposable? = null
    private lateinit var titleTextView: TextView
    private lateinit var acceptButton: LoadingButton

    /**
     * The `!!` operators throw if the inflated view has no sceneRoot or the controller has no
     * activity, so this may only be called while attached.
     */
    private fun createScene(layoutId: Int): Scene {
        return Scene.getSceneForLayout(view?.findViewById<ViewGroup>(R.id.sceneRoot)!!, layoutId, activity!!)
    }

    /**
     * For WebView.canScrollVertically, a positive direction asks whether the content can still
     * scroll down.
     */
    private enum class ScrollDirection(val direction: Int) {
        Downwards(1)
    }

    /**
     * Content the view model already holds for the given type wins. For example, a "Terms of
     * Service" document with non-null content loads as HTML with no base URL. Without it, the
     * bundled asset named by assetName is loaded.
     */
    private fun loadDocument(scene: Scene, documentType: String, assetName: String) {
        val webView = scene.sceneRoot.findViewById<WebView>(R.id.webView)

        webView?.isHorizontalScrollBarEnabled = false
        // setOnScrollChangeListener exists only from API 23, so on older devices nothing here
        // changes the button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView?.setOnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY -> onScrollChanged(webView, view, scrollX, scrollY, oldScrollX, oldScrollY) }
        }

        val content = viewModel.documents.firstOrNull { it.type == documentType }?.content
        if (content != null) {
            webView?.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", null, null)
        } else {
            try {
                webView?.loadUrl("file:///android_asset/$assetName")
            } catch (e: IOException) {
                Timber.e(e)
            }
        }
    }

    /**
     * The button is enabled only while the page cannot scroll further down. Midway through a
     * document canScrollVertically(1) returns true, so the button is disabled. At the bottom it
     * returns false, so the button is enabled. Scrolling back up disables it again.
     */
    private fun onScrollChanged(webView: WebView, view: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        acceptButton.isEnabled = !webView.canScrollVertically(ScrollDirection.Downwards.direction)
    }

    private fun navigateToGetStarted() {
        // If the argument is absent, nothing is pushed and the user stays on this screen. A type
        // other than EMAIL, the empty default included, takes the second branch.
        val getStartedType = args.getString("getStartedType") ?: return
        val fbAvailable = args.getBoolean("fbAvailable")
        val controller = if (getStartedType == GetStartedType.EMAIL.name) {
            EmailGetStartedController.create(fbAvailable)
        } else {
            EmailGetStartedController.create(fbAvailable)
        }

        router.pushController(RouterTransaction.with(controller))
    }

    /**
     * The state observer is registered here, after the base setup and analytics injection, so
     * every screen change goes through onScreenChanged.
     */
    override fun initPayments() {
        super.initPayments()
        Analytics.inject(this)
        viewModel.viewState.observe(this, stateObserver)
    }

    /**
     * The toolbar is hidden on the terms screen and shown on the privacy screen; the default
     * screen leaves it as it is. The review screens fill in their views through enter actions,
     * which run once the new layout is in place.
     */
    private fun onScreenChanged(state: DocumentAcceptViewModel.ViewState) {
        when (state.screen) {
            DocumentScreen.DEFAULT_DOCUMENTS_SCREEN -> {
                createScene(R.layout.view_terms_privacy).also {
                    it.go(activity, null)
                    bindDocumentButtons(it)
                }
            }
            DocumentScreen.TERMS_AND_CONDITIONS_SCREEN -> {
                toolbar?.visibility = View.GONE
                val termsScene = createScene(R.layout.view_terms_review)
                termsScene.setEnterAction { showTermsScreen(termsScene) }
                termsScene.go(activity, null)
            }
            DocumentScreen.PRIVACY_POLICY_SCREEN -> {
                toolbar?.visibility = View.VISIBLE
                val privacyScene = createScene(R.layout.view_privacy_review)
                privacyScene.setEnterAction { showPrivacyScreen(privacyScene) }
                privacyScene.go(activity, null)
            }
        }
    }

    private fun showTermsScreen(scene: Scene) {
        // The enter action can run before onAttach has assigned these views, so each use is guarded.
        if (this::titleTextView.isInitialized) {
            titleTextView.setText(R.string.terms_of_use)
        }
        if (this::acceptButton.isInitialized) {
            acceptButton.buttonText = getString(R.string.button_text_accept_terms)
            acceptButton.isEnabled = false
            loadDocument(scene, "Terms of Service", "terms.html")
        }
    }

    private fun showPrivacyScreen(scene: Scene) {
        if (this::titleTextView.isInitialized) {
            titleTextView.setText(R.string.privacy_policy)
        }
        if (this::acceptButton.isInitialized) {
            acceptButton.buttonText = getString(R.string.button_text_accept_privacy)
            acceptButton.isEnabled = false
            loadDocument(scene, "Privacy Policy", "privacy.html")
        }
    }

    /**
     * A non-null empty list returns early and keeps the documents already stored. Null data is
     * stored as an empty list, so loadDocument and the click handlers fall back to the bundled
     * assets.
     */
    private fun onDocumentsChanged(documentsView: View, toolbar: MaterialToolbar, documents: Resource<List<TermsAndConditions>>) {
        if (documents.data?.isEmpty() == true) {
            return
        }

        viewModel.setDocuments(documents.data?.toMutableList() ?: arrayListOf())
        bindAcceptButton(documentsView)

        // Unlike onScreenChanged, this path loads the document straight away without an enter
        // action, so the title and button text are left as they were.
        when (viewModel.viewState.value?.screen) {
            DocumentScreen.DEFAULT_DOCUMENTS_SCREEN -> createScene(R.layout.view_terms_privacy).also {
                it.go(activity, null)
                bindDocumentButtons(it)
            }
            DocumentScreen.TERMS_AND_CONDITIONS_SCREEN -> {
                createScene(R.layout.view_terms_review).also {
                    it.go(activity, null)
                    loadDocument(it, "Terms of Service", "terms.html")
                }
            }
            DocumentScreen.PRIVACY_POLICY_SCREEN -> {
                toolbar.visibility = View.VISIBLE
                createScene(R.layout.view_privacy_review).also {
                    it.go(activity, null)
                    loadDocument(it, "Privacy Policy", "privacy.html")
                }
            }
            null -> {}
        }
    }

    /**
     * Every document currently held is marked accepted by ID. The main screen opens only if an
     * activity is attached.
     */
    private fun saveAcceptedDocuments() {
        viewModel.setAcceptedIds(viewModel.documents.map { it.id })
        activity?.let { navigationEventHandler.goToMain(it) }
    }

    /**
     * Only the privacy screen undoes anything here: it clears the stored acceptance flag and
     * resets the view model. Other screens leave the flag unchanged.
     */
    override fun onBackNavigation() {
        if (viewModel.viewState.value?.screen == DocumentScreen.PRIVACY_POLICY_SCREEN) {
            AcceptanceStorage(viewModel.preferences).setAccepted(false)
            viewModel.reset()
        }
    }

    /**
     * Disposing first stops repeated document emissions from stacking several click handlers on
     * the same button. If the button is not found, the field ends up null.
     */
    private fun bindAcceptButton(view: View) {
        disposable?.dispose()
        disposable = view.findViewById<LoadingButton>(R.id.acceptButton)
            ?.button
            ?.clicks()
            ?.subscribe {
                // The screen is read when the click happens, not when the handler is bound, so one
                // subscription serves every screen.
                when (viewModel.viewState.value?.screen) {
                    DocumentScreen.TERMS_AND_CONDITIONS_SCREEN -> {
                        // Acceptance of the terms is stored before the flow decides between saving
                        // right away and moving on to the privacy screen.
                        AcceptanceStorage(viewModel.preferences).setAccepted(true)
                        if (viewModel.flow.isSubmitNext) {
                            saveAcceptedDocuments()
                        } else {
                            viewModel.advance()
                        }
                    }
                    DocumentScreen.DEFAULT_DOCUMENTS_SCREEN,
                    DocumentScreen.PRIVACY_POLICY_SCREEN -> {
                        // The default and privacy screens share this path: log the event, then
                        // open get-started or save the acceptance.
                        Tracking.logEvent(analytics, "login_terms_and_conditions_accept")
                        if (viewModel.flow.isGetStartedNext) {
                            navigateToGetStarted()
                        } else {
                            saveAcceptedDocuments()
                        }
                    }
                    null -> {}
                }
            }
    }

    /**
     * Only documents whose type is exactly "Privacy Policy" or "Terms of Service" get a listener.
     * Other types are skipped, and a button with no matching document stays without a click
     * handler.
     */
    private fun bindDocumentButtons(scene: Scene) {
        viewModel.documents.forEach { document ->
            when (document.type) {
                "Privacy Policy" -> scene.sceneRoot.findViewById<AlphaButton>(R.id.privacyButton)?.setOnClickListener { onPrivacyClicked(document, it) }
                "Terms of Service" -> scene.sceneRoot.findViewById<AlphaButton>(R.id.termsButton)?.setOnClickListener { onTermsClicked(document, it) }
            }
        }
    }

    /**
     * The document's own content is shown when present; otherwise the bundled privacy asset is
     * shown.
     */
    private fun onPrivacyClicked(document: TermsAndConditions, view: View) {
        Tracking.logEvent(analytics, "login_privacy_policy_selected")
        val controller = document.content?.let {
            WebViewController.newInstance(it)
        } ?: WebViewController.newInstance(fileName = "privacy.html")
        WebViewNavigator.show(router, controller)
    }

    /**
     * This mirrors onPrivacyClicked, falling back to the bundled terms asset.
     */
    private fun onTermsClicked(document: TermsAndConditions, view: View) {
        Tracking.logEvent(analytics, "login_terms_selected")
        val controller = document.content?.let {
            WebViewController.newInstance(it)
        } ?: WebViewController.newInstance(fileName = "terms.html")
        WebViewNavigator.show(router, controller)
    }

    /**
     * The toolbar starts hidden. titleTextView and acceptButton are assigned here, and the enter
     * actions check both before using them. The documents observer captures this attach's view and
     * toolbar.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        setupToolbar(toolbar, true)
        toolbar.visibility = View.GONE
        titleTextView = view.findViewById(R.id.titleTextView)
        acceptButton = view.findViewById(R.id.acceptButton)
        viewModel.bindView(view)

        viewModel.documentsResource.reObserve(this) {
            onDocumentsChanged(view, toolbar, it)
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_document_accept, container, false)
    }

    /**
     * Disposing here ends the click subscription together with the view it was bound to.
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        disposable?.dispose()
    }

    /**
     * Kept in a field so that one Observer instance is passed to observe.
     */
    private val stateObserver = Observer<DocumentAcceptViewModel.ViewState> { state -> onScreenChanged(state) }

    /**
     * getStartedType defaults to an empty string, so a bundle built here always has the key, and
     * the early return in navigateToGetStarted does not fire for it.
     */
    companion object Factory {
        fun create(fbAvailable: Boolean = false, getStartedType: String = ""): DocumentAcceptController {
            val args = Bundle()
            args.putBoolean("fbAvailable", fbAvailable)
            args.putString("getStartedType", getStartedType)
            return DocumentAcceptController(args)
        }
    }
}
