package multizone

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.passportparking.mobile.parkomaha.R

/** Rows of the several-zones dialog: zone number and name, and a check on the picked one. */
class MultiZoneAdapter(
    private val activity: AppCompatActivity,
    private val items: ArrayList<MultiZoneItem>
) : BaseAdapter() {
    override fun getCount(): Int = items.size
    override fun getItem(position: Int): MultiZoneItem = items[position]
    override fun getItemId(position: Int): Long = items[position].zone().id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.view_multi_zone_item, parent, false)
        val item = items[position]
        view.findViewById<TextView>(R.id.zoneSelectNumber).text = item.zone().number
        view.findViewById<TextView>(R.id.zoneSelectName).text = item.zone().name
        view.findViewById<ImageView>(R.id.zoneSelectCheckBoxImage)
            .setImageResource(if (item.isSelected()) R.drawable.ic_check else 0)
        return view
    }
}
