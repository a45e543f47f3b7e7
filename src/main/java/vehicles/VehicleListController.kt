/*
 * Shows the user's vehicles and opens details for a tapped vehicle or a new one. onViewCreated
 * builds the adapter and recycler, then observes the view model's vehicles LiveData through
 * resourceObserver, which maps each Resource status onto the list and the StatusViews empty view.
 * Refreshing replaces that LiveData in the view model, so every refresh path attaches the observer
 * again afterwards. initPayments also fetches an activity-scoped VehicleSharedViewModel, whose
 * true events trigger a refresh when the last load failed; it throws if no activity is attached.
 */
package vehicles

import analytics.Analytics
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.payment.ui.BasePaymentController
import app.ui.binding.ViewVehicleListBinding
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkomaha.R
import extensions.addDisposable
import extensions.setScrollEnabled
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.ui.widgets.StatusViews
import javax.inject.Inject
import navigation.MainNavigationEventHandler
import viewbinding.viewBinding

class VehicleListController : BasePaymentController(), StatusViews.RefreshHandler {
    override fun getControllerName() = "vehicles"

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_vehicle_list, container, false)
    }

    @Inject
    lateinit var viewModel: VehicleListViewModel

    @Inject
    lateinit var navigationHandler: MainNavigationEventHandler

    private lateinit var vehicleSharedViewModel: VehicleSharedViewModel

    val vehicleListBinding by viewBinding(ViewVehicleListBinding::bind)

    lateinit var adapter: VehicleListAdapter

    init {
        setHasOptionsMenu(true)
    }

    /**
     * On ERROR, any non-empty data still in the resource is shown as a normal list; only missing
     * or empty data shows the error state, with the vehicles label and plate icon. A null resource
     * falls through to else and changes nothing.
     */
    private val resourceObserver = Observer { resource: Resource<List<Vehicle>>? ->
        when (resource?.status) {
            Status.ERROR -> {
                val data = resource?.data
                if (data != null && data.isNotEmpty()) {
                    showVehicles(data)
                } else {
                    showServerError()
                    vehicleListBinding.empty.setState(StatusViews.State.ERROR)
                    val icon = ContextCompat.getDrawable(activity as Context, R.drawable.plate)
                    vehicleListBinding.empty.setEmptyContent(resources?.getString(R.string.vehicles), icon)
                }
            }
            Status.SUCCESS -> {
                resource?.data?.let { showVehicles(it) }
            }
            Status.LOADING -> {
                vehicleListBinding.empty.setState(StatusViews.State.LOADING)
            }
            else -> {
            }
        }
    }

    /**
     * Reads the current value without observing it, and refreshes only when the last load ended in
     * ERROR, so loading or successful data is not fetched again.
     */
    private fun refreshIfError() {
        val vehicles = viewModel.vehicles.value
        if (vehicles != null && vehicles.status == Status.ERROR) {
            onRefresh()
        }
    }

    private fun setupAdapter() {
        adapter = VehicleListAdapter()
        // Each tapped vehicle opens its details by id; the subscription is kept in disposables.
        disposables.addDisposable(adapter.items.subscribe { vehicle ->
            navigationHandler.openVehicleDetails(router, null, vehicle.id)
        })
    }


    /**
     * Acts only on true, then writes false back to events; that false value fails this check, so
     * the same change is handled once.
     */
    private val vehiclesChangedObserver = Observer { changed: Boolean? ->
        if (changed == true) {
            refreshIfError()
            vehicleSharedViewModel.events.value = false
        }
    }

    private fun showVehicles(vehicles: List<Vehicle>) {
        vehicleListBinding.listContainer.visibility = View.VISIBLE
        adapter.submitList(vehicles)
        // Scrolling of the app bar follows whether the list has items, so an empty list keeps the
        // bar still.
        vehicleListBinding.appBarVehicleList.appBar.setScrollEnabled(vehicles.isNotEmpty())
        if (vehicles.isNotEmpty()) {
            vehicleListBinding.empty.setState(StatusViews.State.SUCCESS_LOAD)
        } else {
            vehicleListBinding.empty.setState(StatusViews.State.EMPTY)
        }
    }

    private fun setupList(binding: ViewVehicleListBinding) {
        setupAdapter()
        configureRecycler(binding)
    }

    private fun configureRecycler(binding: ViewVehicleListBinding) {
        val layoutManager = LinearLayoutManager(activity)
        binding.listContainer.layoutManager = layoutManager
        binding.listContainer.adapter = adapter
        // The empty view also offers retry: its refresh handler is this controller, so a refresh
        // there goes to onRefresh.
        binding.listContainer.setEmptyView(binding.empty)
        binding.empty.setRefreshHandler(this)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setupList(vehicleListBinding)
        // Runs before the observer is attached, so a view created over a failed result first asks
        // for fresh data, and the next line then attaches to the current LiveData.
        refreshIfError()
        viewModel.vehicles.reObserve(this, resourceObserver)
        vehicleListBinding.appBarVehicleList.collapsingToolbar.title = activity?.getString(R.string.vehicles)

        val appBarLayout = vehicleListBinding.appBarVehicleList.appBar
        // Read at view creation; showVehicles updates it as the list loads.
        appBarLayout.setScrollEnabled(adapter.itemCount > 0)
        val toolbar = vehicleListBinding.appBarVehicleList.toolbar
        setupToolbar(toolbar, true)
    }

    override fun initPayments() {
        super.initPayments()
        Analytics.inject(this)

        val activity = activity
        if (activity != null) {
            // Scoped to the activity, so controllers in the same activity share this one instance
            // and can signal vehicle changes through its events.
            val sharedViewModel = ViewModelProvider(activity as FragmentActivity).get(VehicleSharedViewModel::class.java)
            if (sharedViewModel != null) {
                vehicleSharedViewModel = sharedViewModel
                sharedViewModel.events.observe(this, vehiclesChangedObserver)

            } else throw Exception("Invalid Activity")
        } else throw Exception("Invalid Activity")
    }

    /**
     * Adds the add-vehicle action tinted with colorAccent; that action opens an empty vehicle
     * details screen, and other menu items go to the default options handling.
     */
    override fun clearToolbarMenu(toolbar: MaterialToolbar) {
        super.clearToolbarMenu(toolbar)
        toolbar.inflateMenu(R.menu.menu_add_vehicle)

        val addVehicleBtn = toolbar.menu.findItem(R.id.action_add_vehicle)
        val icon = addVehicleBtn.icon

        icon?.setTint(ContextCompat.getColor(activity as Context, R.color.colorAccent))

        toolbar.setOnMenuItemClickListener { menuItem ->

            if (menuItem.itemId == R.id.action_add_vehicle) {
                navigationHandler.openVehicleDetails(router)
                return@setOnMenuItemClickListener true
            }
            super.onOptionsItemSelected(menuItem)
        }
    }

    /**
     * refresh replaces the LiveData instance, so the observer has to be attached again or results
     * from the new load would never reach the list.
     */
    override fun onRefresh() {
        viewModel.refresh()
        viewModel.vehicles.reObserve(this, resourceObserver)
    }
}
