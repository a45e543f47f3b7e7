/*
 * Wraps the quote endpoints of QuoteService so that each call returns a LiveData of Resource. The
 * repository builds the request body from its arguments, the service returns a Single of
 * ApiResponse, and asResource turns that Single into state that callers can observe.
 */
package io.parking.core.data.quote

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.asResource
import io.parking.core.data.session.Session
import org.threeten.bp.OffsetDateTime
import javax.inject.Inject

class QuoteRepository @Inject constructor(private val quoteService: QuoteService) {

    /**
     * calculationOption falls back to CalculationOption.Default when the caller gives none, and
     * vehicleId and spaceId may be null.
     */
    fun requestQuote(
        startTime: OffsetDateTime,
        parkTimeMinutes: Long,
        zoneId: Long,
        vehicleId: Long?,
        spaceId: Long?,
        calculationOption: CalculationOption = CalculationOption.Default
    ): LiveData<Resource<Quote>> = quoteService.requestQuote(
        QuoteService.QuoteRequest(startTime, parkTimeMinutes, zoneId, vehicleId, spaceId, calculationOption)
    ).asResource()

    fun getQuote(id: Long): LiveData<Resource<Quote>> = quoteService.getQuote(id).asResource()

    fun addValidationCodeToActiveSession(sessionId: Long, validationCode: String): LiveData<Resource<Session>> =
        quoteService.addValidationCode(sessionId, QuoteService.ValidationBody(validationCode)).asResource()
}
