/*
 * Stores an OpenHours value as its enum name for Gson. isValid checks that the name matches a
 * constant, which createData needs, since valueOf throws on an unknown or null name.
 */
package app.records

import com.google.gson.annotations.SerializedName
import result.OpenHours

internal data class OpenHoursDAO(
    @SerializedName("type") private val type: String? = null
) : DataRecord<OpenHours> {

    override fun createData() = OpenHours.valueOf(type!!)

    override fun isValid() = OpenHours.values().any { it.name == type }

    companion object {
        fun fromOpenHours(openHours: OpenHours?): OpenHoursDAO? = openHours?.let { OpenHoursDAO(type = it.name) }
    }
}
