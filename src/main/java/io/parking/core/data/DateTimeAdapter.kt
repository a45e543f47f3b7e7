/*
 * Converts OffsetDateTime to and from JSON strings in ISO offset form, and passes JSON null
 * through as Kotlin null in both directions.
 */
package io.parking.core.data

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Reads and writes the API's date-times as ISO-8601 text, e.g. "2024-05-01T10:00:00-04:00".
 */
class DateTimeAdapter : TypeAdapter<OffsetDateTime>() {
    override fun write(out: JsonWriter, value: OffsetDateTime?) {
        if (value == null) out.nullValue() else out.value(value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
    }

    override fun read(reader: JsonReader): OffsetDateTime? {
        // The null token must be consumed with nextNull, or the reader is left on it for the next
        // read.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // A string without an offset, such as "2024-05-01T10:00:00", throws
        // DateTimeParseException.
        return OffsetDateTime.parse(reader.nextString(), DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }
}
