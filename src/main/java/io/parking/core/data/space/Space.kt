package io.parking.core.data.space

/** A numbered parking space of a zone. */
data class Space(val id: Long, val number: String)
