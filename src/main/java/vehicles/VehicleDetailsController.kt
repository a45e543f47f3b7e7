/*
 * Shows a form for a vehicle's nickname, plate, region and country code, filled from the
 * repository's list when an id is in the arguments and empty otherwise, with the delete button
 * shown only for an id. Save and delete both go through the view model. Each call's LiveData is
 * watched by observeOnce only until its first non-loading result, which onDone turns into either
 * closing the screen or a server error.
 */
package vehicles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.payment.ui.BasePaymentController
import app.ui.binding.ViewVehicleDetailsBinding
import app.vehicles.VehicleViewModel
import com.passportparking.mobile.parkomaha.R
import di.Injector
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import javax.inject.Inject
import viewbinding.viewBinding

/** Adds a vehicle, or edits or deletes the one whose id it is given. */
class VehicleDetailsController(args: Bundle) : BasePaymentController(args) {
    @Inject
    lateinit var viewModel: VehicleViewModel

    @Inject
    lateinit var repository: VehicleRepository

    private val binding by viewBinding(ViewVehicleDetailsBinding::bind)

    /**
     * Null means a new vehicle. Add or edit depends only on whether create stored the key at all,
     * so an id of 0 still means edit.
     */
    private val vehicleId: Long? get() = if (args.containsKey(KEY_ID)) args.getLong(KEY_ID) else null

    override fun getControllerName() = "vehicle_details"

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_vehicle_details, container, false)

    /**
     * super runs first, then viewModel and repository are injected; being lateinit, they throw if
     * read before this.
     */
    override fun initPayments() {
        super.initPayments()
        Injector.inject(this)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setupToolbar(binding.toolbar, true)
        binding.toolbar.title = getString(if (vehicleId == null) R.string.add_vehicle else R.string.edit_vehicle)
        binding.deleteButton.visibility = if (vehicleId == null) View.GONE else View.VISIBLE
        // For an edit, the whole list is fetched and searched for the id. If the result has no
        // data or no vehicle matches, the form simply stays empty.
        vehicleId?.let { id ->
            observeOnce(repository.getAll()) { resource ->
                resource.data?.firstOrNull { it.id == id }?.let { show(it) }
            }
        }
        binding.saveButton.setOnClickListener { save() }
        // Delete reports to the same onDone as save, so a successful delete also pops the screen.
        binding.deleteButton.setOnClickListener { vehicleId?.let { id -> observeOnce(viewModel.delete(id)) { onDone(it) } } }
    }

    private fun show(vehicle: Vehicle) {
        binding.nicknameEditText.setText(vehicle.nickname)
        binding.plateEditText.setText(vehicle.licensePlateNumber)
        binding.regionEditText.setText(vehicle.jurisdiction.name)
        binding.countryEditText.setText(vehicle.jurisdiction.countryCode)
    }

    private fun save() {
        // The plate is trimmed, so a whitespace-only plate counts as empty; it sets the field
        // error and returns before any call is made.
        val plate = binding.plateEditText.text.toString().trim()
        if (plate.isEmpty()) {
            binding.plateEditText.error = getString(R.string.plate_required)
            return
        }
        // A blank region or country becomes null, not "", and the country is upper-cased, so " us
        // " goes out as "US". save takes no jurisdiction argument, so it is set on the view model
        // first.
        viewModel.setJurisdiction(
            Vehicle.Jurisdiction(
                binding.regionEditText.text.toString().trim().ifEmpty { null },
                binding.countryEditText.text.toString().trim().uppercase().ifEmpty { null }
            )
        )
        val nickname = binding.nicknameEditText.text.toString().trim().ifEmpty { null }
        observeOnce(viewModel.save(vehicleId, nickname, plate)) { onDone(it) }
    }

    /**
     * Any final status other than SUCCESS shows a server error and leaves the form and keyboard as
     * they are.
     */
    private fun onDone(resource: Resource<Vehicle>) {
        if (resource.status == Status.SUCCESS) {
            hideKeyboard()
            popController()
        } else {
            showServerError()
        }
    }

    /** Hands the first finished (not loading) value to [onResult]. */
    private fun <T> observeOnce(data: LiveData<Resource<T>>, onResult: (Resource<T>) -> Unit) {
        data.observe(this, object : Observer<Resource<T>> {
            override fun onChanged(value: Resource<T>) {
                // A loading value keeps the observer registered. The first other value removes it
                // before calling onResult, so a later emission cannot deliver a second result.
                if (value.status == Status.LOADING) return
                data.removeObserver(this)
                onResult(value)
            }
        })
    }

    companion object {
        private const val KEY_ID = "vehicleId"

        /**
         * The key is written only for a non-null id, which is what vehicleId's containsKey check
         * depends on.
         */
        fun create(vehicleId: Long?) = VehicleDetailsController(Bundle().apply {
            vehicleId?.let { putLong(KEY_ID, it) }
        })
    }
}
