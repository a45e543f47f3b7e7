/*
 * Holds the picker's inputs in fields set through separate setters, and each setter except the
 * listener's rebuilds every row from scratch. Because of that, the setters can be called in any
 * order and the rows always match the latest values.
 */
package io.parking.core.ui.widgets.picker.zone

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import io.parking.core.data.zone.Zone

/**
 * Lists the zones to pick from when entering a zone: nearby zones (when location is on and nearby
 * is offered) and recent ones. Tapping a row tells the [Listener].
 */
class ZonePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface Listener {
        fun onZoneSelected(zone: Zone)
    }

    private var listener: Listener? = null
    private var locationPhrase: String = ""
    private var locationEnabled = false
    private var nearbyEnabled = false
    private var nearbyZones: List<Zone> = emptyList()
    private var recentZones: List<Zone> = emptyList()

    init {
        orientation = VERTICAL
    }

    /**
     * No redraw is needed here: each row's click reads this field when tapped, so rows built
     * earlier reach the new listener.
     */
    fun setListener(listener: Listener?) { this.listener = listener }
    fun setLocationPhrase(phrase: String) { locationPhrase = phrase; render() }
    fun setLocationEnabled(enabled: Boolean) { locationEnabled = enabled; render() }
    fun setNearbyEnabled(enabled: Boolean) { nearbyEnabled = enabled; render() }
    fun setNearbyZones(zones: List<Zone>) { nearbyZones = zones; render() }
    fun setRecentZones(zones: List<Zone>) { recentZones = zones; render() }

    private fun render() {
        removeAllViews()
        // Nearby zones come only when both flags are on, and they come before recent ones. For
        // example, nearby [A, B] and recent [B, C] show A, B, C, because distinctBy keeps the
        // first row with each id.
        val shown = (if (locationEnabled && nearbyEnabled) nearbyZones else emptyList()) + recentZones
        shown.distinctBy { it.id }.forEach { zone ->
            addView(TextView(context).apply {
                text = "${zone.number}  ${zone.name}"
                setPadding(0, 16, 0, 16)
                // A null listener makes the tap do nothing.
                setOnClickListener { listener?.onZoneSelected(zone) }
            })
        }
    }
}
