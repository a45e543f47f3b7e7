package io.parking.core.data

/**
 * State of a [Resource]: loaded, failed, or on its way.
 */
enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
