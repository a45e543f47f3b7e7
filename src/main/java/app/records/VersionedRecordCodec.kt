/*
 * Base for JSON codecs that wrap records in a versioned envelope, with subclasses supplying the
 * version, parsing and envelope building. deserialize decodes UTF-8 and checks the version before
 * converting records. serialize writes the envelope with the shared Gson, whose Point adapter is
 * wrapped with nullSafe.
 */
package app.records

import logging.Logger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.mapbox.geojson.Point

abstract class VersionedRecordCodec<DATA : Any, DAO : DataRecord<DATA>, RECORDS : VersionedRecordCodec.VersionedRecords<DAO>> {
    protected open val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Point::class.java, PointTypeAdapter().nullSafe())
        .create()

    protected abstract fun getVersion(): Int
    protected abstract fun parseRecords(json: String): RECORDS
    protected abstract fun toRecords(records: List<DATA>): RECORDS

    fun deserialize(data: ByteArray, skipInvalid: Boolean = true): List<DATA> {
        val records = parseRecords(data.toString(Charsets.UTF_8))

        // Only an exact version match is accepted, and any other version throws
        // IllegalStateException.
        if (records.getVersion() != getVersion()) {
            throw IllegalStateException("Unsupported data version ${records.getVersion()}")
        }

        return records.getRecords()
            .asSequence()
            .filter {
                (!skipInvalid || it.isValid()).also { valid ->
                    if (!valid) Logger.log("$it is not valid. Skipping it")
                }
            }
            .map { it.createData() }
            .toList()
    }

    fun serialize(records: List<DATA>): ByteArray =
        toRecords(records)
            .let { gson.toJson(it).toByteArray(Charsets.UTF_8) }

    interface VersionedRecords<DAO> {
        fun getVersion(): Int
        fun getRecords(): List<DAO>
    }
}
