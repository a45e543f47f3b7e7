package com.mapbox.search.common

/**
 * Exception signalling that a search task was cancelled.
 *
 * @property message Detailed message describing the reason for the exception.
 * @constructor Creates a new instance of [SearchCancellationException].
 */
public class SearchCancellationException(
    override val message: String,
) : RuntimeException(message) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // When other is null, this compares against null and returns false.
        if (this::class.java != other?.javaClass) return false

        other as SearchCancellationException

        if (message != other.message) return false

        return true
    }

    /**
     * The hash uses only message, matching equals. Two instances with the same message are equal
     * even with different stack traces.
     */
    override fun hashCode(): Int {
        return message.hashCode()
    }

    override fun toString(): String {
        return "SearchCancellationException(message='$message')"
    }
}
