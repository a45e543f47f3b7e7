/*
 * Shows the details of one selected parking zone in a bottom sheet and lets the user start a
 * session there or get directions. The fragment and FindParkingViewModel share state in both
 * directions: the fragment observes the selected zone, the full zone resource and the requested
 * sheet state, and it writes back the sheet state, the sheet height, the selected map point and
 * the legend items. onViewCreated must set up the sheet before any observer runs, because several
 * of them read the lateinit behavior. The selected zone is bound at once, and then its full record
 * is loaded.
 */
package app.nearby

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.legend.LegendItem
import app.maplegend.ChargingStation
import app.maplegend.MapLegendPinsAdapter
import navigation.MainNavigationEventHandler
import app.payment.ui.ToolbarFragment
import app.ui.binding.ZoneDetailBinding
import util.HtmlTextUtils
import location.LocationSettingsHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.GsonBuilder
import com.mapbox.geojson.Point
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.zone.OccupancyLevel
import io.parking.core.data.zone.Zone
import io.parking.core.ui.activities.controller.ControllerActivity
import javax.inject.Inject

class ZoneDetailFragment : ToolbarFragment() {
    @Inject lateinit var findParkingViewModel: FindParkingViewModel
    /**
     * Set in onCreateView and cleared in onDestroyView, so the view binding exists only while the
     * view does.
     */
    private var binding: ZoneDetailBinding? = null
    lateinit var behavior: BottomSheetBehavior<*>
    /**
     * Written by bindZone and read by setupLegend, which hides the legend while this is null.
     */
    private var occupancyLevel: OccupancyLevel? = null
    private lateinit var mapLegendPinsAdapter: MapLegendPinsAdapter

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    /**
     * Throws if read before onCreateView or after onDestroyView, because of the non-null
     * assertion.
     */
    private val viewZoneDetailBottomSheetBinding: ZoneDetailBinding
        get() = binding!!

    private val isGoogleMapsInstalled: Boolean
        get() {
            return try {
                // getApplicationInfo throws NameNotFoundException when the package is absent, and
                // a null activity makes the comparison false, so both cases report not installed.
                activity?.packageManager?.getApplicationInfo("com.google.android.apps.maps", 0) != null
            } catch (ignored: PackageManager.NameNotFoundException) {
                false
            }
        }

    private val isWazeInstalled: Boolean
        get() {
            return try {
                activity?.packageManager?.getApplicationInfo("com.waze", 0) != null
            } catch (ignored: PackageManager.NameNotFoundException) {
                false
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the fragment as lifecycle owner rather than the view owner, so this observer
        // outlives view recreation; LiveData delivers only once the fragment is started, which
        // comes after onViewCreated has set behavior.
        findParkingViewModel.getZoneDetailSheetState().observe(this, sheetStateObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ZoneDetailBinding.inflate(inflater, container, false)
        return viewZoneDetailBottomSheetBinding.root
    }

    override fun onDestroyView() {
        // The behavior is looked up again from the content view so that the callback added in
        // setupBottomSheet is detached before the binding is dropped.
        behavior = BottomSheetBehavior.from(viewZoneDetailBottomSheetBinding.zoneDetailsBottomSheetContent)
        behavior.removeBottomSheetCallback(sheetCallback)
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The sheet must exist first: zoneObserver and sheetStateObserver both read behavior, and
        // setupLegend depends on occupancyLevel, which the zone binding below sets.
        setupBottomSheet(view)
        findParkingViewModel.getSelectedZone().reObserve(this, zoneObserver)
        findParkingViewModel.setZoneDetailSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        // Called directly so that an already-selected zone is bound now rather than waiting for
        // the next LiveData emission.
        zoneObserver.onChanged(findParkingViewModel.getSelectedZone().value)
        setupLegend(view)
    }

    private fun startParkingSession(zone: Zone) {
        setButtonVisibility(View.VISIBLE, View.INVISIBLE)
        // Starts only when parking is enabled and either open flag is true; otherwise the user
        // sees the closed-zone error.
        if (zone.settings.parkingEnabled && (zone.occupancy?.open == true || zone.isOpen)) {
            startActivity(
                Intent(activity, ControllerActivity::class.java)
                    .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerType.CREATE_SESSION_CONTROLLER)
                    .putExtra("BUNDLE_SELECTED_ZONE_FROM_FIND_PARKING", GsonBuilder().create().toJson(zone))
            )
        } else {
            showError(R.string.error_zone_closed_find_parking)
        }
    }

    private fun observeLayout(view: View) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removes itself first, so this runs once, after the first layout pass, when the
                // view heights are real.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The collapsed sheet then shows only the header row.
                behavior.setPeekHeight(viewZoneDetailBottomSheetBinding.zoneDetailsHeader.height)
                // The visible sheet height is the content height minus its top offset; for
                // example, 1200 px tall at top 400 gives 800.
                findParkingViewModel.setBottomSheetHeight(
                    viewZoneDetailBottomSheetBinding.zoneDetailsBottomSheetContent.height -
                        viewZoneDetailBottomSheetBinding.zoneDetailsBottomSheetContent.top
                )
            }
        })
    }

    /**
     * Handles the full zone record requested in zoneObserver. Only success and error end the
     * loading state, so other statuses leave the progress indicator shown by bindZone.
     */
    private val zoneResourceObserver = Observer { resource: Resource<Zone?> ->
        when (resource.status) {
            Status.SUCCESS -> {
                setButtonVisibility(View.VISIBLE, View.INVISIBLE)
                val zone = resource.data
                if (zone != null) {
                    bindOccupancyStatus(zone)
                    viewZoneDetailBottomSheetBinding.aboutInfo?.let { aboutInfo ->
                        aboutInfo.movementMethod = LinkMovementMethod.getInstance()
                        // The zone info is rendered as HTML, and the movement method makes any
                        // links in it clickable; a zone without info gets a fallback string.
                        aboutInfo.text = HtmlTextUtils.fromHtml(zone.info ?: this.resources.getString(R.string.no_zone_info))
                    }
                } else {
                    showServerError()
                }
            }
            Status.ERROR -> {
                setButtonVisibility(View.VISIBLE, View.INVISIBLE)
                showServerError()
            }

            else -> {}
        }
    }

    private fun setupClickListeners(zone: Zone, binding: ZoneDetailBinding) {
        binding.directionsButton.setOnClickListener { openDirections(zone) }
        // Closing clears the reported sheet height to 0 and asks the view model to bring the
        // nearby-zones sheet back half expanded.
        binding.closeButton.setOnClickListener {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN)
            findParkingViewModel.setBottomSheetHeight(0)
            findParkingViewModel.setZoneDetailSheetState(BottomSheetBehavior.STATE_HIDDEN)
            findParkingViewModel.setNearbyZonesSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        }
    }

    private fun setupBottomSheet(view: View) {
        behavior = BottomSheetBehavior.from(viewZoneDetailBottomSheetBinding.zoneDetailsBottomSheetContent)
        behavior.run {
            setHideable(true)
            // With fitToContents off, the half-expanded state takes the ratio below of the parent
            // height; for example, a 2000 px parent gives a 770 px sheet.
            setFitToContents(false)
            setHalfExpandedRatio(0.385f)
            setState(BottomSheetBehavior.STATE_HALF_EXPANDED)
            addBottomSheetCallback(sheetCallback)
            observeLayout(view)
        }
    }

    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(view: View, newState: Int) {
            // Only the hidden state matters here: the nearby-zones sheet is requested, and any
            // child fragment with the detail tag is removed. The transaction is committed even
            // when nothing was found.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                findParkingViewModel.setSheetEvent(FindParkingViewModel.SheetEvent.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
                val transaction = childFragmentManager.beginTransaction()
                childFragmentManager.findFragmentByTag("ZONE_DETAIL_BOTTOM_SHEET_FRAGMENT")?.let {
                    transaction.remove(it)
                }
                transaction.commit()
            }
        }

        override fun onSlide(view: View, slideOffset: Float) {}
    }

    private fun setupLegend(view: View) {
        if (occupancyLevel != null) {
            // The legend appears only when the bound zone reported an occupancy level.
            view.findViewById<TextView>(R.id.legendHeader).text = getString(R.string.parkingAvailability)

            // Four entries in fixed order: no data, low, medium, then high availability, each with
            // its own drawable.
            findParkingViewModel.setLegendItems(listOf(
                ChargingStation(listOf(
                    LegendItem("default", "", getString(R.string.noParkingAvailabilityData))),
                    "", R.drawable.no_data),
                ChargingStation(listOf(
                    LegendItem("default", "", getString(R.string.lowAvailability))),
                    "", R.drawable.low_availability),
                ChargingStation(listOf(
                    LegendItem("default", "", getString(R.string.mediumAvailability))),
                    "", R.drawable.med_availability),
                ChargingStation(listOf(
                    LegendItem("default", "", getString(R.string.highAvailability))),
                    "", R.drawable.high_availability),
            ))

            mapLegendPinsAdapter = MapLegendPinsAdapter()

            with(viewZoneDetailBottomSheetBinding.legendList) {
                layoutManager = LinearLayoutManager(context)
                adapter = mapLegendPinsAdapter
            }

            // The adapter reads pins and colours back from the view model after the items above
            // have been set there.
            mapLegendPinsAdapter.setPins(findParkingViewModel.getLegendPins())
            mapLegendPinsAdapter.setPinColors(findParkingViewModel.getPinColors())
        } else {
            view.findViewById<RelativeLayout>(R.id.legend).visibility = View.INVISIBLE
        }
    }

    private val sheetStateObserver = Observer<Int?> { newState ->
        newState?.let {
            // Acting only on a different state keeps a value that the sheet already has from being
            // reapplied and from reporting the height again.
            if (it != behavior.getState()) {
                behavior.setState(it)
                val binding = viewZoneDetailBottomSheetBinding
                findParkingViewModel.setBottomSheetHeight(
                    binding.zoneDetailsBottomSheetContent.height - binding.zoneDetailsBottomSheetContent.top
                )
            }
        }
    }

    private val zoneObserver = Observer<Zone?> { zone ->
        val binding = viewZoneDetailBottomSheetBinding
        zone?.let {
            findParkingViewModel.setBottomSheetHeight(
                binding.zoneDetailsBottomSheetContent.height - binding.zoneDetailsBottomSheetContent.top
            )

            bindZone(zone = it, binding = viewZoneDetailBottomSheetBinding)

            // Loads the full zone by id; zoneResourceObserver then fills in the open status and
            // the about text.
            findParkingViewModel.getZone(it.id).reObserve(this, zoneResourceObserver)
        }
    }

    private fun bindZone(zone: Zone, binding: ZoneDetailBinding) {
        // Hides the start button and shows progress until zoneResourceObserver resolves the full
        // zone.
        setButtonVisibility(View.INVISIBLE, View.VISIBLE)

        with(findParkingViewModel) {
            val parkingSpacesOccupied = zone.occupancy?.spacesOccupied
            val parkingSpacesTotal = zone.occupancy?.spacesTotal

            binding.zoneNumber.text = "${getZoneLabel(activity as Context)} ${zone.number}"
            binding.zoneName.text = zone.name
            occupancyLevel = zone.occupancy?.occupancyLevel
            zone.occupancy?.occupancyLevel?.let { binding.occupancyIcon.setImageResource(it.iconResourceId) }

            // Distance is shown only when location is enabled and the distance is non-zero, so a
            // zero distance is treated as unknown.
            binding.zoneDistance.text = if (getLocationEnabled().value == true && zone.distance != 0f) {
                formatDistance(activity as Context, zone.distance)
            } else {
                ""
            }

            // Both counts are non-null here, so the `?: 0` fallbacks never apply. Example: 20
            // total and 15 occupied gives "Spaces: 5". Zero or negative availability, or a zone
            // without counts, shows nothing.
            binding.zoneSpaces.text = ""
            if (parkingSpacesTotal != null && parkingSpacesOccupied != null) {
                val spacesAvailable = (zone.occupancy?.spacesTotal ?: 0) - (zone.occupancy?.spacesOccupied ?: 0)

                binding.zoneSpaces.text = if (spacesAvailable > 0) {
                    "Spaces: $spacesAvailable"
                } else {
                    ""
                }
            }

            // Cleared here and filled in later by bindOccupancyStatus once the full zone arrives.
            binding.openStatus.text = ""

            if (!isOpenStatusEnabled()) {
                binding.openStatusLabel.visibility = View.GONE
                binding.openStatus.visibility = View.GONE
            }

            setupClickListeners(zone, binding)
            // Point.fromLngLat takes longitude first, so the arguments are swapped relative to the
            // lat/lng used elsewhere.
            getSelectedPoint().value = Point.fromLngLat(zone.location.lng, zone.location.lat)
        }
    }

    private fun bindOccupancyStatus(zone: Zone) {
        var openOrClosed: String
        var textColor = R.color.error
        val statusColor: Int
        // Counts as open if either flag says so, the same test that startParkingSession makes.
        val isOpen = zone.occupancy?.open == true || zone.isOpen
        if (isOpen) {
            openOrClosed = resources.getString(R.string.open)
            statusColor = R.color.success
        } else {
            openOrClosed = resources.getString(R.string.closed)
            statusColor = R.color.error
        }
        // Disabled parking overrides the open flags: the text reads closed in the error colour,
        // and both the button and the progress indicator are hidden. For example, an open zone
        // with parking disabled still shows closed in red.
        if (!zone.settings.parkingEnabled) {
            openOrClosed = resources.getString(R.string.closed)
            setButtonVisibility(View.INVISIBLE, View.INVISIBLE)
        } else {
            viewZoneDetailBottomSheetBinding.startParkingButton?.setOnClickListener {
                // The session starts only through the location-settings check, with the current
                // location-enabled value passed in.
                LocationSettingsHelper.checkThenRun(
                    activity as Context,
                    findParkingViewModel.isLocationEnabled()
                ) { startParkingSession(zone) }
            }
            textColor = statusColor
        }
        viewZoneDetailBottomSheetBinding.openStatus?.text = openOrClosed
        viewZoneDetailBottomSheetBinding.openStatus?.setTextColor(ContextCompat.getColor(activity as Context, textColor))
    }

    private fun openDirections(zone: Zone) {
        // A generic geo intent is the fallback when neither preferred navigation package is
        // installed.
        var intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("geo:${zone.location.lat},${zone.location.lng}")
        )

        val uriGMap =
            Uri.parse("geo:0,0?q=${zone.location.lat},${zone.location.lng}(${zone.name})")

        val uriWaze =
            Uri.parse("geo:${zone.location.lat},${zone.location.lng}")

        // The com.waze package is tried first, then the Google Maps package.
        if (isWazeInstalled) {
            intent = Intent(Intent.ACTION_VIEW, uriWaze).apply { setPackage("com.waze") }
        } else if (isGoogleMapsInstalled) {
            intent = Intent(Intent.ACTION_VIEW, uriGMap).apply { setPackage("com.google.android.apps.maps") }
        }

        activity?.packageManager?.let {
            // If no activity can handle the intent, the tap does nothing.
            if (intent.resolveActivity(it) != null) {
                startActivity(intent)
            }
        }
    }

    /**
     * The first value goes to the start button, the second to the progress indicator.
     */
    private fun setButtonVisibility(startButtonVisibility: Int, progressVisibility: Int) {
        viewZoneDetailBottomSheetBinding.startParkingButton.visibility = startButtonVisibility
        viewZoneDetailBottomSheetBinding.startParkingProgress.visibility = progressVisibility
    }
}
