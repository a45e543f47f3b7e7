/*
 * Shows a dialog for choosing one zone when a zone number matches several zones, then creates a
 * session for the chosen zone. showMultiZoneState checks the screen's dialog flag before anything
 * else. showMultiZoneDialog inflates the layout, logs an analytics event, wires the views, shows
 * the dialog and sets the flag. The setup sizes the list, keeps a single selection and enables
 * confirm only after a pick. Confirm after a pick, cancel, or cancelling the dialog clears the
 * flag, so a later state can show the dialog again.
 */
package app.telretix

import android.content.Context
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.passportparking.mobile.parkomaha.R
import createsession.CreateSessionViewModel.CreateSessionState
import createsession.ParkingScreen
import dialogs.AlertDialogBuilder
import io.parking.core.data.zone.Zone
import multizone.MultiZoneAdapter
import multizone.MultiZoneItem

fun showMultiZoneState(screen: ParkingScreen, state: CreateSessionState) {
    // Skipping while the flag is set keeps repeated state emissions from stacking dialogs.
    if (!screen.isDialogShowing()) showMultiZoneDialog(screen, state.zones())
}

private fun showMultiZoneDialog(screen: ParkingScreen, zones: List<Zone>) {
    // Without an activity, nothing is shown and the dialog flag is left unchanged.
    val activity = screen.activity() ?: return

    // If the view is missing, the nullable toString yields the text "null", which then appears in
    // the title and the analytics.
    val zoneNumber = screen.zoneNumberView()?.text.toString()
    val alertBuilder = AlertDialogBuilder(activity)
    // The root view supplies layout params only; the view is not attached to it, because the
    // dialog takes it through setView.
    val alertView = activity.layoutInflater.inflate(R.layout.view_zone_multi_option_alert, screen.rootView() as ViewGroup, false)
    val alertDialog: AlertDialog = alertBuilder.setView(alertView).create()

    val bundle = bundleOf("zone_number" to zoneNumber)
    screen.analytics().track("create_session_zone_from_mutli_zones_alert", bundle)

    setUpMultiZoneOptionDialog(screen, zoneNumber, zones as ArrayList<Zone>, alertView, alertDialog)

    alertDialog.show()
    // The confirm and cancel buttons and dialog cancel clear this flag.
    screen.setDialogShowing(true)
}

private fun setUpMultiZoneOptionDialog(screen: ParkingScreen, zoneNumber: String, zones: ArrayList<Zone>, view: View, alertDialog: AlertDialog) {
    // Captured by the item and confirm listeners; it holds the current pick and stays null until
    // the first row click.
    var selectedZone: MultiZoneItem? = null
    val confirmButton = view.findViewById<Button>(R.id.buttonConfirm)
    val cancelButton = view.findViewById<Button>(R.id.buttonCancel)
    val title = view.findViewById<TextView>(R.id.zoneMultiOptionTitle)
    val subtitle = view.findViewById<TextView>(R.id.zoneMultiOptionSubtitle)
    val zoneListView = view.findViewById<ListView>(R.id.zoneMultliZoneListView)
    val resources = screen.resources()
    title.text = resources?.getString(R.string.multiple_zone_results_title, zoneNumber)
    subtitle.text = resources?.getString(R.string.select_desired_location)
    // Every zone starts unselected; the adapter renders these items, so selection changes are made
    // on this list and then redrawn.
    val zoneOptions = ArrayList(zones.map { MultiZoneItem(it, false) })
    val zoneListAdapter = MultiZoneAdapter(screen.activity() as AppCompatActivity, zoneOptions)
    val layoutParams = zoneListView.layoutParams
    // Converts 76dp to pixels. At density 2.0 a row is 152 px, so four or more options give 380 px
    // (two and a half rows) and three give 456 px.
    val rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76F, resources?.displayMetrics)
    if (zoneOptions.size > 3) {
        // Limit the list to two and a half rows when there are more than three options
        layoutParams.height = (rowHeight * 2.5).toInt()
    } else {
        // rowHeight is truncated to whole pixels before multiplying, and an empty zone list gives
        // a height of 0.
        layoutParams.height = zoneOptions.size * rowHeight.toInt()
    }
    zoneListView.layoutParams = layoutParams
    zoneListView.requestLayout()
    zoneListView.adapter = zoneListAdapter
    zoneListView.choiceMode = ListView.CHOICE_MODE_SINGLE
    zoneListView.onItemClickListener =
        AdapterView.OnItemClickListener { parent, view, position, id ->
            if (selectedZone != null) {
                // Deselects the previous pick before marking the new one, so at most one item is
                // selected.
                zoneOptions[zoneOptions.indexOf(selectedZone)].setSelected(false)
            }
            selectedZone = zoneOptions[position]
            zoneOptions[position].setSelected(true)
            zoneListAdapter.notifyDataSetChanged()

            // Here view is the clicked row, which shadows the dialog view parameter; only that
            // row's checkbox is tinted at once, and the adapter refresh handles the others.
            val checkbox = view.findViewById<ImageView>(R.id.zoneSelectCheckBoxImage)
            val checkboxImage = ContextCompat.getDrawable(screen.activity() as Context, R.drawable.ic_check)
            checkbox.setImageDrawable(checkboxImage)
            checkbox.setColorFilter(ContextCompat.getColor(screen.activity() as Context, R.color.colorAccent), PorterDuff.Mode.SRC_IN)
            confirmButton.enableButton()
        }
    // Confirm starts disabled and becomes usable only through enableButton on the first pick.
    confirmButton?.isEnabled = false
    confirmButton?.isClickable = false
    confirmButton.setOnClickListener {
        screen.analytics().track("create_session_zone_from_mutli_zones_confirm",
            bundleOf("zone_number" to zoneNumber)
        )
        // With no selection, confirm only logs the event; the dialog stays open and the flag stays
        // set.
        selectedZone?.let {
            screen.viewModel().createSessionForZone(it.zone())
            alertDialog.dismiss()
            screen.setDialogShowing(false)
        }
    }
    cancelButton.setOnClickListener {
        screen.analytics().track("create_session_zone_from_mutli_zones_cancel",
            bundleOf("zone_number" to zoneNumber)
        )
        // Cancel also clears the view model's zone selection, unlike the dialog-cancel listener
        // below.
        screen.viewModel().clearZoneSelection()
        alertDialog.dismiss()
        screen.setDialogShowing(false)
    }
    // Back press or an outside tap only clears the flag; the view model keeps its zone selection.
    alertDialog.setOnCancelListener { screen.setDialogShowing(false) }
}

private fun Button.enableButton() {
    this.isEnabled = true
    this.isClickable = true
}
