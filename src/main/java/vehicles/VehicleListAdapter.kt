/*
 * Renders vehicles in a list that diffs item changes and reports taps. Each row shows a label and
 * the plate number. Tapping a row pushes that Vehicle into the base adapter's itemsSubject, and
 * VehicleListController subscribes to the adapter's items stream to open the vehicle's details.
 */
package vehicles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.payment.ui.DiffListAdapter
import app.ui.binding.ViewVehicleListItemBinding
import io.parking.core.data.vehicle.Vehicle

class VehicleListAdapter : DiffListAdapter<Vehicle, VehicleListAdapter.VehicleViewHolder>(
    DIFF_CALLBACK
) {
    override fun onBindViewHolder(holder: VehicleViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VehicleViewHolder {
        val binding = ViewVehicleListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VehicleViewHolder(binding)
    }

    inner class VehicleViewHolder(private val binding: ViewVehicleListItemBinding)
        : RecyclerView.ViewHolder(binding.root) {

        fun bind(vehicle: Vehicle) {
            val nickName = vehicle.nickname
            // A nickname that is null, empty or only whitespace falls back to the jurisdiction;
            // for example, name Ontario with country code CA shows "Ontario, CA".
            val nicknameTxt = if (nickName != null && !nickName.isBlank())
                nickName
            else
                "${vehicle.jurisdiction.name}, ${vehicle.jurisdiction.countryCode}"
            binding.nickname.text = nicknameTxt
            binding.plateJurisdiction.text = vehicle.licensePlateNumber
            binding.itemContainer.setOnClickListener {
                onItemClicked(this@VehicleListAdapter, vehicle, it)
            }
        }

        private fun onItemClicked(adapter: VehicleListAdapter, vehicle: Vehicle, view: View) {
            adapter.itemsSubject.onNext(vehicle)
        }
    }

    companion object {
        /**
         * Rows are matched by id, so a vehicle whose fields changed but whose id stayed the same
         * is rebound in place rather than removed and re-added; contents are compared with ==,
         * which uses Vehicle's equals, to decide whether a rebind is needed.
         */
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<Vehicle> = object : DiffUtil.ItemCallback<Vehicle>() {
            override fun areContentsTheSame(oldItem: Vehicle, newItem: Vehicle): Boolean {
                return oldItem == newItem
            }

            override fun areItemsTheSame(oldItem: Vehicle, newItem: Vehicle): Boolean {
                return oldItem.id == newItem.id
            }
        }
    }
}
