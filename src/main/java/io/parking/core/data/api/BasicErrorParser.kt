package io.parking.core.data.api

import org.json.JSONObject

/**
 * Reads an error body of the form {"message": "..."} (or {"error": "..."}); anything else gives null.
 */
class BasicErrorParser : ErrorParser {
    override fun getError(body: String): String? {
        val json = try { JSONObject(body) } catch (e: Exception) { return null }
        return json.optString("message").ifEmpty { json.optString("error") }.ifEmpty { null }
    }
}
