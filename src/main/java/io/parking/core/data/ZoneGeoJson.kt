package io.parking.core.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.parking.core.data.zone.Zone

/**
 * The zone as a GeoJSON point feature for the map, drawn with the map image named [icon].
 */
fun Zone.toGeoJsonItem(icon: String): String = JsonObject().apply {
    addProperty("type", "Feature")
    addProperty("id", id.toString())
    add("geometry", JsonObject().apply {
        addProperty("type", "Point")
        add("coordinates", JsonArray().apply {
            add(location.lng)
            add(location.lat)
        })
    })
    add("properties", JsonObject().apply {
        addProperty("id", id)
        addProperty("number", number)
        addProperty("name", name)
        addProperty("icon", icon)
    })
}.toString()
