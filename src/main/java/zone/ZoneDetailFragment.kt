/*
 * Shows one zone's name, address, number, information text, open or closed status and notification
 * messages, on a screen built by newInstance from a zone id and a location type. When the view is
 * created, it observes the view model's zone resource, wires up the close button, and then passes
 * the stored zone id to the view model. A SUCCESS result fills the views through bindDetails and
 * bindStatus. An ERROR result shows a toast and removes the screen, and any other status is
 * ignored.
 */
package zone

import analytics.Analytics
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import app.payment.ui.BasePaymentController
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.Status
import io.parking.core.data.zone.Zone
import javax.inject.Inject
import util.HtmlTextUtils

/**
 * Presents the details of a zone.
 */
class ZoneDetailFragment(args: Bundle) : BasePaymentController(args) {
    /**
     * Returned by getControllerName and never reassigned in this class.
     */
    private var screenName: String = "zone_info"

    @Inject
    lateinit var viewModel: ZoneDetailViewModel

    companion object {
        /**
         * The "ZONE_ID" and "LOCATION_TYPE" keys must match the ones that onViewCreated and
         * bindDetails read back from args.
         */
        fun newInstance(zoneId: Long, locationType: String): ZoneDetailFragment {
            val args = Bundle()
            args.putLong("ZONE_ID", zoneId)
            args.putString("LOCATION_TYPE", locationType)
            return ZoneDetailFragment(args)
        }
    }

    override fun getControllerName(): String = screenName

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        // The layout is inflated with a null parent, so the container is not used to resolve its
        // root layout parameters.
        return View.inflate(activity, R.layout.view_zone_detail, null)

    }

    private fun showLoadError() {
        // Reached only from an ERROR result; the screen is closed right after, because there is
        // nothing to show.
        Toast.makeText(activity, resources?.getString(R.string.zone_availability_error), Toast.LENGTH_LONG).show()

        popController()
    }

    private fun bindStatus(zone: Zone) {
        // The zone counts as open if either source says so; when occupancy is null, only
        // zone.isOpen decides.
        val isOpen: Boolean = (zone.occupancy?.open == true || zone.isOpen)
        val statusText: String?
        val statusColor: Int

        if (isOpen) {
            statusText = resources?.getString(R.string.open)
            statusColor = R.color.success

        } else {
            statusText = resources?.getString(R.string.closed)
            statusColor = R.color.error

        }

        // The card is visible whenever the list has at least one entry, even if every message is
        // empty; a null or empty list gives GONE.
        val visibility: Int = zone.notifications?.firstOrNull()?.let { View.VISIBLE } ?: View.GONE

        var messageText = ""

        // Non-empty notification messages are joined with HTML line breaks
        zone.notifications?.filter { it.message.isNotEmpty() }?.forEach {
            // The first kept message starts the string and each later one gets a "<br>" prefix, so
            // "A", "", "B" becomes "A<br>B".
            if (messageText == "") {
                messageText += it.message

            } else {
                messageText += "<br>" + it.message

            }
        }

        view?.findViewById<TextView>(R.id.message)?.text = HtmlCompat.fromHtml(messageText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Lets links in the HTML message respond to taps.
        view?.findViewById<TextView>(R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
        view?.findViewById<TextView>(R.id.statusState)?.text = statusText
        view?.findViewById<CardView>(R.id.notification)?.visibility = visibility
        // Throws if applicationContext is null at bind time.
        view?.findViewById<TextView>(R.id.statusState)?.setTextColor(ContextCompat.getColor(applicationContext!!, statusColor))

    }

    private fun bindDetails(zone: Zone) {
        // This is null if newInstance was not used to build the arguments.
        val locationType = args.getString("LOCATION_TYPE")

        // Each label comes from a format string that takes the location type as its argument.
        view?.findViewById<TextView>(R.id.zoneAddressLabel)?.text = activity?.getString(R.string.location_type_address, locationType) ?: activity?.getString(R.string.address)
        view?.findViewById<TextView>(R.id.zoneNumberLabel)?.text = activity?.getString(R.string.location_type_number, locationType) ?: activity?.getString(R.string.number)
        view?.findViewById<TextView>(R.id.zoneInformationTitle)?.text = activity?.getString(R.string.location_type_information, locationType) ?: activity?.getString(R.string.information)

        view?.findViewById<TextView>(R.id.zoneName)?.text = zone.name
        view?.findViewById<TextView>(R.id.zoneAddress)?.text = zone.location.address
        view?.findViewById<TextView>(R.id.zoneNumber)?.text = zone.number

        val info = zone.info
        // Zone info is rendered as HTML with tappable links; a null value shows the no_zone_info
        // text instead.
        if (info != null) {
            view?.findViewById<TextView>(R.id.zoneInformationDetail)?.let { view ->
                view.movementMethod = LinkMovementMethod.getInstance()
                view.text = HtmlTextUtils.fromHtml(info)
            }

        } else {
            view?.findViewById<TextView>(R.id.zoneInformationDetail)?.text = resources?.getString(R.string.no_zone_info)
        }

    }

    override fun initPayments() {
        super.initPayments()

        // Runs after the base class's payment setup has finished.
        Analytics.inject(this)

    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // The observer is tied to this controller's lifecycle.
        viewModel.getZoneResource().observe(this@ZoneDetailFragment, Observer {
            when (it?.status) {
                Status.SUCCESS -> {
                    it.data?.let {
                        bindDetails(it)
                        bindStatus(it)
                    }
                }

                Status.ERROR -> showLoadError()

                else -> {
                    // Null or other statuses leave the views unchanged.
                    return@Observer

                }
            }
        })

        view.findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            onCloseClick(it)
        }

        // Bundle.getLong returns 0 when the key is missing, and this is called only after the
        // observer is attached.
        viewModel.setZoneId(args.getLong("ZONE_ID"))

    }

    /**
     * Closes the screen, the same as the error path does.
     */
    private fun onCloseClick(view: View) {
        popController()

    }
}
