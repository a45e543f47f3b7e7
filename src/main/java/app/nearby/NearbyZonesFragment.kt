/*
 * Shows parking zones near a location in a bottom sheet and lets the user search them by zone
 * number or by address. Zone data moves from FindParkingViewModel.zonesResource through
 * zonesObserver into ZonesAdapter, and updateViewState chooses which one of four states is
 * visible. Typed text that is only digits goes to the view model's zone-number search. Any other
 * text goes to SearchService, whose searchCallback fills a suggestion list and loads recent
 * history into a ConcatAdapter. The shared searchMode LiveData decides the header label, the empty
 * and failure messages, and what the retry button does.
 */
package app.nearby

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.payment.ui.ToolbarFragment
import app.ui.binding.NearbyZonesBottomSheetContentBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.passportparking.mobile.parkomaha.R
import history.Place
import history.SearchResultsSource
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.StatusViews
import location.isLocationEnabled
import storage.Preferences
import results.SearchResult
import results.Suggestion
import extensions.plusAssign
import search.ResponseInfo
import search.SearchClient
import search.SearchConfig
import search.SearchListener
import search.SearchOptions
import search.SearchService
import tasks.ResultCallback
import tasks.SearchTask
import javax.inject.Inject

/**
 * Also receives StatusViews.Listener retry events; onRetry cancels the view model's search.
 */
class NearbyZonesFragment : ToolbarFragment(), StatusViews.Listener {

    /**
     * FILTER is the mode set in onCreate and by resetSearch, and geocodeAddress sets
     * SEARCH_BY_ADDRESS. Label text, empty and failure messages and the retry action are all
     * chosen by the current value.
     */
    enum class SearchMode {
        FILTER,
        SEARCH,
        SEARCH_BY_ADDRESS
    }

    @Inject lateinit var findParkingViewModel: FindParkingViewModel
    lateinit var appPreferences: Preferences

    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private lateinit var recyclerView: RecyclerView
    private lateinit var zonesViewAdapter: ZonesAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var searchSuggestion: ConstraintLayout
    private lateinit var failureEmptyState: ConstraintLayout
    private lateinit var searchEditText: EditText
    /**
     * These stay null unless initAdapters ran, which needs isInputTextOnly() to be true. Every use
     * is null-safe, so without them address searches, suggestions and history do nothing.
     */
    private var searchService: SearchService? = null
    private var searchResultsSource: SearchResultsSource? = null
    private var searchTask: SearchTask? = null
    private var suggestionsAdapter: SuggestionAdapter? = null
    private var recentHistoryAdapter: SuggestionsWithHeaderAdapter? = null
    /**
     * When this is null, setupRecyclerView attaches zonesViewAdapter to the list on its own.
     */
    private var concatAdapter: ConcatAdapter? = null
    private var loadingView: View? = null
    private var retryButton: Button? = null
    private var noResultsView: View? = null
    private var failureView: View? = null
    private var searchHereButton: Button? = null
    private lateinit var nearbyZonesBottomSheetContentBinding: NearbyZonesBottomSheetContentBinding

    /**
     * A SUCCESS with null data changes nothing on screen. ERROR and LOADING only switch the
     * visible state and keep the current rows.
     */
    private val zonesObserver = Observer<Resource<List<Zone>>> {
        when (it.status) {
            Status.SUCCESS -> {
                val data = it.data
                if (data != null) {
                    // Zone results take the place of address suggestions: the suggestions are
                    // cleared and the history section is detached, so only zone rows remain.
                    suggestionsAdapter?.let { suggestionsAdapter ->
                        recentHistoryAdapter?.let { recentHistoryAdapter ->
                            suggestionsAdapter.submitList(null)
                            concatAdapter?.removeAdapter(recentHistoryAdapter)
                        }
                    }
                    // A LiveData value that is not set yet counts as location services being off.
                    zonesViewAdapter.locationServicesEnabled = findParkingViewModel.locationServicesEnabled.value ?: false
                    zonesViewAdapter.updateZones(data)
                    findParkingViewModel.setLoading(false)
                    if (data.isEmpty()) {
                        updateViewState(showZones = false, showEmpty = true, showFailure = false, showLoading = false)
                    } else {
                        updateViewState(showZones = true, showEmpty = false, showFailure = false, showLoading = false)
                    }
                }
            }
            Status.ERROR -> {
                updateViewState(showZones = false, showEmpty = false, showFailure = true, showLoading = false)
            }
            Status.LOADING -> {
                updateViewState(showZones = false, showEmpty = false, showFailure = false, showLoading = true)
            }
        }
    }

    /**
     * Clears focus for any editor action except DONE. The isInitialized guard is needed because
     * this observer is registered in onCreate, before bindViews assigns searchEditText.
     */
    private val editorActionObserver = Observer<Int> { value ->
        if (value != null && value != EditorInfo.IME_ACTION_DONE) {
            if (::searchEditText.isInitialized) {
                searchEditText.clearFocus()
            }
        }
    }

    /**
     * FILTER and SEARCH show the same "nearby" label. Address mode shows the suggestions heading
     * instead.
     */
    private val searchModeObserver = Observer<SearchMode> { searchMode ->
        when (searchMode) {
            SearchMode.FILTER -> {
                nearbyZonesBottomSheetContentBinding.nearbyZonesLabel?.text =
                    getString(
                        R.string.nearby_location_type,
                        findParkingViewModel.getLocationTypeName(activity as Context)
                    )
            }
            SearchMode.SEARCH -> {
                nearbyZonesBottomSheetContentBinding.nearbyZonesLabel?.text =
                    getString(
                        R.string.nearby_location_type,
                        findParkingViewModel.getLocationTypeName(activity as Context)
                    )
            }
            SearchMode.SEARCH_BY_ADDRESS -> {
                nearbyZonesBottomSheetContentBinding.nearbyZonesLabel?.text = getString(R.string.search_suggestions)
            }
        }
    }

    private val searchCallback = object : SearchListener {
        override fun onSuggestionsFound(suggestions: List<Suggestion>, responseInfo: ResponseInfo) {
            // Suggestions replace zone rows: the zone list is cleared, and recent history is
            // loaded; HistoryCallback re-attaches the history section only when history is
            // non-empty.
            zonesViewAdapter.submitList(null)
            suggestionsAdapter?.submitList(suggestions)
            searchResultsSource?.loadHistory(HistoryCallback())
            findParkingViewModel.setLoading(false)
            // is_value_found is sent as the string "true" or "false", not as a boolean.
            analytics.logEvent(
                "find_parking_search_request",
                bundleOf(
                    "searched_value" to responseInfo.request.text,
                    "is_value_found" to (suggestions.isNotEmpty()).toString()
                )
            )
            // With no suggestions the empty state appears, and in address mode it uses the
            // no_suggestions_found text with the typed query.
            if (suggestions.isEmpty()) {
                updateViewState(showZones = false, showEmpty = true, showFailure = false, showLoading = false)
            } else {
                updateViewState(showZones = true, showEmpty = false, showFailure = false, showLoading = false)
            }
        }

        override fun onResultsFound(suggestion: Suggestion, results: List<SearchResult>, responseInfo: ResponseInfo) {
        }

        // Only a result that has a point moves the search point; the keyboard is hidden in either
        // case.
        override fun onSearchResult(suggestion: Suggestion, result: SearchResult, responseInfo: ResponseInfo) {
            result.point?.let { findParkingViewModel.setSearchPoint(it) }
            hideKeyboard()
        }

        // The failure text and retry action come from buildFailureMessage for whatever mode is
        // current.
        override fun onError(e: java.lang.Exception) {
            updateViewState(showZones = false, showEmpty = false, showFailure = true, showLoading = false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The search-here button reads its last known location from this client.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        // Set before the observers are attached, so the first mode searchModeObserver receives is
        // FILTER.
        findParkingViewModel.searchMode.value = SearchMode.FILTER

        findParkingViewModel.zonesResource.reObserve(this, zonesObserver)
        findParkingViewModel.editorAction.observe(this, editorActionObserver)
        findParkingViewModel.searchMode.observe(this, searchModeObserver)

        // The adapter takes the location-type name at construction, which needs the host activity
        // to exist already.
        zonesViewAdapter =
            ZonesAdapter(findParkingViewModel.getLocationTypeName(activity as Context))

        disposables += zonesViewAdapter.itemClicks
            .subscribe {
                findParkingViewModel.setSearchedZone(it.id)
                // A hidden sheet is first brought to half-expanded, and then the zone-details
                // sheet event is sent.
                if (findParkingViewModel.bottomSheetState.value == BottomSheetBehavior.STATE_HIDDEN) {
                    findParkingViewModel.collapseBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED)
                }
                findParkingViewModel.setSearchedZone(it.id)
                findParkingViewModel.setZoneDetailsShown(true)
                findParkingViewModel.sendSheetEvent(FindParkingViewModel.SheetEvent.SHOW_ZONE_DETAILS_BOTTOM_SHEET)
            }

        // Must run here, before onViewCreated, so setupRecyclerView finds concatAdapter and
        // attaches the combined list.
        if (findParkingViewModel.isInputTextOnly()) {
            initAdapters()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Every later view access goes through this binding, so it must be assigned before
        // onViewCreated runs.
        nearbyZonesBottomSheetContentBinding =
            NearbyZonesBottomSheetContentBinding.inflate(inflater, container, false)
        return nearbyZonesBottomSheetContentBinding.root
    }

    override fun onDestroyView() {
        // Cancels any pending address search before super.onDestroyView runs, so its callback does
        // not touch the views afterwards.
        searchTask?.cancel()
        super.onDestroyView()
    }

    /**
     * The order matters: bindViews assigns searchEditText and the state views, and
     * setupRecyclerView and setupListeners read them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupRecyclerView(view)
        setupListeners(view)
        observeBottomSheetHeight(view)
    }
    override fun onRetry() {
        findParkingViewModel.cancelSearch()
    }

    /**
     * Runs once: the listener removes itself on the first layout pass, when real heights exist.
     * The peek height is the root height minus the header height; a 900 px root with a 120 px
     * header gives 780, which is also passed as the sheet height.
     */
    private fun observeBottomSheetHeight(view: View) {
        nearbyZonesBottomSheetContentBinding.root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                nearbyZonesBottomSheetContentBinding.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val updatedHeight = nearbyZonesBottomSheetContentBinding.root.height
                val peekHeight = updatedHeight - nearbyZonesBottomSheetContentBinding.header.height
                findParkingViewModel.setBottomSheetPeekHeight(peekHeight)
                findParkingViewModel.setBottomSheetHeight(peekHeight)
            }
        })
    }

    private fun bindSearchHereButton() {
        searchHereButton?.setOnClickListener {
            // The sheet is half-expanded right away, before the asynchronous location lookup
            // finishes.
            findParkingViewModel.setBottomSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
            // With location enabled, the fused provider's last known location is used, or the
            // view model's stored location when the device has none; otherwise the stored
            // location, and no search runs if that is null.
            if (requireContext().isLocationEnabled) {
                fusedLocationProviderClient.lastLocation.addOnSuccessListener { userLocation ->
                    findParkingViewModel.searchNearby(userLocation ?: findParkingViewModel.userLocation.value)
                }
            } else {
                findParkingViewModel.userLocation.value?.let {
                    findParkingViewModel.searchNearby(
                        it
                    )
                }
            }
        }
    }

    /**
     * Showing the row also shows the cancel button. Hiding it leaves the cancel button as it is;
     * resetSearch hides that separately.
     */
    private fun showSearchSuggestion(isShow: Boolean, searchText: String) {
        if (isShow) {
            nearbyZonesBottomSheetContentBinding.searchBarLayout.cancelSearchButton.visibility = View.VISIBLE
            nearbyZonesBottomSheetContentBinding.nearbyZonesLabel?.visibility = View.VISIBLE
            searchSuggestion.visibility = View.VISIBLE
            searchSuggestion.findViewById<TextView>(R.id.textZoneSearchString)?.text = buildSearchLabel(searchText)
        } else {
            searchSuggestion.visibility = View.GONE
            nearbyZonesBottomSheetContentBinding.nearbyZonesLabel?.visibility = View.GONE
        }
    }

    /**
     * Builds the prompt in fixed English. If the type name were "zone" and the text "A12", this
     * gives: Search for zone "A12".
     */
    private fun buildSearchLabel(searchText: String): String {
        return "Search for ${findParkingViewModel.getLocationTypeName(activity as Context)} \"$searchText\""
    }

    /**
     * All state views are hidden first and then at most one is shown. Priority runs zones, empty,
     * failure, loading, and when every flag is false the list is shown.
     */
    private fun updateViewState(
        showZones: Boolean,
        showEmpty: Boolean,
        showFailure: Boolean,
        showLoading: Boolean
    ) {
        noResultsView?.visibility = View.GONE
        failureView?.visibility = View.GONE
        loadingView?.visibility = View.GONE
        // The guard skips the state change for callbacks that arrive before the views are bound.
        // Because bindViews runs before setupRecyclerView, searchEditText is set whenever this
        // passes.
        if (::recyclerView.isInitialized && ::failureEmptyState.isInitialized) {
            recyclerView.visibility = View.GONE
            failureEmptyState.visibility = View.GONE
            when {
                showZones -> {
                    recyclerView.visibility = View.VISIBLE
                    // The nearby label comes back with zone rows only in SEARCH mode.
                    if (findParkingViewModel.searchMode.value == SearchMode.SEARCH) {
                        nearbyZonesBottomSheetContentBinding.nearbyZonesLabel.visibility = View.VISIBLE
                    }
                }
                showEmpty -> {
                    failureEmptyState.visibility = View.VISIBLE
                    // The else branch covers a searchMode that has no value yet.
                    val noResultsText = when (findParkingViewModel.searchMode.value) {
                        SearchMode.FILTER -> getString(R.string.no_results_found_map, findParkingViewModel.getLocationTypeName(activity as Context))
                        SearchMode.SEARCH -> getString(R.string.no_results_found_number, findParkingViewModel.getLocationTypeName(activity as Context), searchEditText.text)
                        SearchMode.SEARCH_BY_ADDRESS -> getString(R.string.no_suggestions_found, searchEditText.text)
                        else -> getString(R.string.no_results_found_map, findParkingViewModel.getLocationTypeName(activity as Context))
                    }
                    nearbyZonesBottomSheetContentBinding.stateLayout.noResultsText?.text = noResultsText
                    noResultsView?.visibility = View.VISIBLE
                    nearbyZonesBottomSheetContentBinding.nearbyZonesLabel.visibility = View.GONE
                }
                showFailure -> {
                    failureEmptyState.visibility = View.VISIBLE
                    // buildFailureMessage also rebinds the retry button as a side effect. With no
                    // mode set, the failure text becomes null.
                    val failureText = findParkingViewModel.searchMode.value?.let { buildFailureMessage(it) }
                    nearbyZonesBottomSheetContentBinding.stateLayout?.failureText?.text = failureText
                    failureView?.visibility = View.VISIBLE
                }
                showLoading -> loadingView?.visibility = View.VISIBLE
                else -> recyclerView.visibility = View.VISIBLE
            }
        }
    }

    private fun bindViews(view: View) {
        searchEditText = nearbyZonesBottomSheetContentBinding.searchBarLayout.searchZonesEditText
        // In text-only mode the field accepts general text, which is what routes non-digit input
        // to the address search.
        if (findParkingViewModel.isInputTextOnly()) {
            searchEditText.inputType = InputType.TYPE_CLASS_TEXT
        }
        loadingView = nearbyZonesBottomSheetContentBinding.loadingView
        searchSuggestion = nearbyZonesBottomSheetContentBinding.searchSuggestionLayout.searchSuggestionContainer
        failureEmptyState = nearbyZonesBottomSheetContentBinding.stateLayout.failureEmptyState
        failureView = nearbyZonesBottomSheetContentBinding.stateLayout.failureView
        noResultsView = nearbyZonesBottomSheetContentBinding.stateLayout.noResultsView
        retryButton = nearbyZonesBottomSheetContentBinding.stateLayout.retryButton
        val locationTypeName = findParkingViewModel.getLocationTypeName(activity as Context)
        nearbyZonesBottomSheetContentBinding.nearbyZonesLabel.text = getString(R.string.nearby_location_type, locationTypeName)
        nearbyZonesBottomSheetContentBinding.searchBarLayout.searchZonesEditText.hint =
            getString(R.string.search_location_type, locationTypeName)
        // The search-here button belongs to another fragment's view. If that view cannot be found,
        // the button stays null and gets no click handler.
        val bottomSheetView = getBottomSheetView()
        if (bottomSheetView != null) {
            searchHereButton = bottomSheetView.findViewById(R.id.searchHereButton)
            bindSearchHereButton()
        }
    }

    private fun setupListeners(view: View) {
        nearbyZonesBottomSheetContentBinding.searchBarLayout.cancelSearchButton.setOnClickListener {
            resetSearch()
            analytics.logEvent("find_parking_search_field_cancel")
        }
        // The touch always expands the sheet and takes focus. Returning false lets the EditText go
        // on with its normal touch handling.
        searchEditText.setOnTouchListener { v, event ->
            findParkingViewModel.setBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)
            v.requestFocus()
            // A touch near the right edge of the field resets the search
            if (event.x >= v.width - v.paddingRight * 5) {
                resetSearch()
            } else {
                analytics.logEvent("find_parking_search_field_tapped")
            }
            false
        }
        // Passes the field's current text to the view model as a search query.
        searchSuggestion.setOnClickListener {
            val text = searchEditText.text
            findParkingViewModel.setSearchQuery(text.toString())
            analytics.logEvent(
                "find_parking_search_field_value_searched",
                bundleOf("SearchedValue" to searchEditText.text)
            )
        }

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Runs on every change. It updates the suggestion row and then picks a search route
            // for the new text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    if (it.isNotEmpty()) {
                        showSearchSuggestion(true, it.toString())
                    } else {
                        showSearchSuggestion(false, "")
                    }
                    // TextUtils.isDigitsOnly treats an empty string as digits-only, so clearing
                    // the field calls searchByZoneNumber with an empty string.
                    if (TextUtils.isDigitsOnly(s)) {
                        findParkingViewModel.searchByZoneNumber(it.toString())
                    } else {
                        // Starts an address search on every keystroke, passing a 500 debounce
                        // option to the search service.
                        geocodeAddress(it.toString())
                    }
                }
            }
        })
    }

    private fun setupRecyclerView(view: View) {
        viewManager = LinearLayoutManager(activity as Context)
        recyclerView = nearbyZonesBottomSheetContentBinding.recyclerNearbyZones.apply {
            layoutManager = viewManager
            // Uses the combined zones, suggestions and history adapter when initAdapters ran in
            // onCreate.
            adapter = concatAdapter ?: zonesViewAdapter
            // With no item animator, row changes appear without change animations.
            itemAnimator = null
        }
        // If the field already holds text, the matching search runs again. Otherwise the zones
        // cached in the view model are shown.
        val searchText = searchEditText.text
        if (searchText.isNotEmpty()) {
            if (TextUtils.isDigitsOnly(searchText)) {
                findParkingViewModel.searchByZoneNumber(searchEditText.text.toString())
            } else {
                geocodeAddress(searchEditText.text.toString())
            }
            nearbyZonesBottomSheetContentBinding.searchBarLayout.cancelSearchButton.visibility = View.VISIBLE
            showSearchSuggestion(true, searchEditText.text.toString())
        } else {
            // With no cached data the view state is left unchanged until zonesObserver fires.
            val zones = findParkingViewModel.zonesResource.value?.data
            if (zones != null) {
                zonesViewAdapter.updateZones(zones)
                if (zones.isEmpty()) {
                    updateViewState(
                        showZones = false,
                        showEmpty = true,
                        showFailure = false,
                        showLoading = false
                    )
                } else {
                    updateViewState(
                        showZones = true,
                        showEmpty = false,
                        showFailure = false,
                        showLoading = false
                    )
                }
            }
        }
    }

    /**
     * Returns the failure text and rebinds the retry button to the action for this mode. FILTER
     * retries the typed query, or a nearby search from the stored location if the field is blank.
     * SEARCH cancels the view-model search. Address mode runs geocoding again.
     */
    private fun buildFailureMessage(searchMode: SearchMode): String = when (searchMode) {
        SearchMode.FILTER -> {
            retryButton?.setOnClickListener {
                when {
                    !searchEditText.text.isBlank() -> {
                        findParkingViewModel.setSearchQuery(searchEditText.text.toString())
                        analytics.logEvent(
                            "find_parking_search_field_value_searched",
                            bundleOf("SearchedValue" to searchEditText.text)
                        )
                    }
                    else -> {
                        // With no stored location, the retry does nothing.
                        findParkingViewModel.userLocation.value?.let {
                            findParkingViewModel.searchNearby(
                                it
                            )
                        }
                    }
                }
            }
            "Your request for " + findParkingViewModel.getLocationTypeName(activity as Context) + " \"" + searchEditText.text + "\" has failed."
        }
        SearchMode.SEARCH -> {
            retryButton?.setOnClickListener {
                findParkingViewModel.cancelSearch()
            }
            getString(R.string.nearby_zones_failure)
        }
        SearchMode.SEARCH_BY_ADDRESS -> {
            retryButton?.setOnClickListener {
                geocodeAddress(searchEditText.text.toString())
            }
            "Your request for " + findParkingViewModel.getLocationTypeName(activity as Context) + " \"" + searchEditText.text + "\" has failed."
        }
    }

    /**
     * Finds the fragment tagged "f0" in the activity's support fragment manager. Returns null when
     * the activity, that fragment or its view is missing.
     */
    private fun getBottomSheetView(): View? {
        val bottomNavFragment = activity
            ?.supportFragmentManager
            ?.findFragmentByTag("f0")
        return bottomNavFragment?.view
    }

    /**
     * The mode is set to FILTER before the text is cleared. The setText call fires the text
     * watcher, which then runs a zone-number search with an empty string while already in FILTER
     * mode.
     */
    private fun resetSearch() {
        nearbyZonesBottomSheetContentBinding.searchBarLayout.cancelSearchButton?.visibility = View.GONE
        findParkingViewModel.searchMode.value = SearchMode.FILTER
        findParkingViewModel.setBottomSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        showSearchSuggestion(false, "")
        searchEditText.setText("")
        searchEditText.clearFocus()
    }

    private fun initAdapters() {
        // The search service is built with the access token stored as a string resource.
        searchService = SearchService.create(SearchConfig(getString(R.string.mapbox_access_token)))
        searchResultsSource = SearchClient.builder().build()
        suggestionsAdapter = SuggestionAdapter()
        // A tapped suggestion is resolved through searchCallback, and its onSearchResult moves the
        // search point.
        disposables += suggestionsAdapter?.itemClicks
            ?.subscribe {
                searchService?.selectSuggestion(it, searchCallback)
            }
        recentHistoryAdapter = SuggestionsWithHeaderAdapter(getString(R.string.search_recent_history))
        // A tapped history entry moves the search point directly, without another search request.
        disposables += recentHistoryAdapter?.itemClicks
            ?.subscribe {
                it.point?.let { point -> findParkingViewModel.setSearchPoint(point) }
            }
        // Rows appear in this order: zones, then suggestions, then recent history. zonesObserver
        // and HistoryCallback detach and re-attach the history part.
        concatAdapter = ConcatAdapter(
            zonesViewAdapter, suggestionsAdapter!!, recentHistoryAdapter!!
        )
    }

    private fun geocodeAddress(addressString: String) {
        // The task is kept so onDestroyView can cancel it. The search asks for at most 10 results.
        searchTask = searchService
            ?.search(addressString, SearchOptions(limit = 10, requestDebounce = 500), searchCallback)
        searchSuggestion.visibility = View.GONE
        // The mode switches before the loading state is shown, so any empty or failure state that
        // follows uses address-mode text.
        findParkingViewModel.searchMode.value = SearchMode.SEARCH_BY_ADDRESS
        updateViewState(showZones = false, showEmpty = false, showFailure = false, showLoading = true)
    }

    /**
     * Receives recent search history after an address search. Errors are ignored and leave the
     * history section detached.
     */
    private inner class HistoryCallback : ResultCallback<List<Place>> {
        override fun onError(error: Exception) {
        }

        override fun onComplete(result: List<Place>) {
            // Empty history keeps the section detached, so its header never appears with no rows
            // under it.
            if (result.isEmpty()) {
                return
            }
            // Local copies of the mutable fields let the null checks smart-cast.
            val concatAdapter = concatAdapter
            val recentHistoryAdapter = recentHistoryAdapter
            if (concatAdapter != null && recentHistoryAdapter != null) {
                concatAdapter.addAdapter(recentHistoryAdapter)
            }
            recentHistoryAdapter?.submitList(result)
        }
    }
}
