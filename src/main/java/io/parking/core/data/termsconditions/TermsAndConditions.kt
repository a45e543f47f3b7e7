package io.parking.core.data.termsconditions

/**
 * A legal document that the user accepts: [type] is "Terms of Service" or "Privacy Policy", [content]
 * its HTML.
 */
data class TermsAndConditions(val id: String, val type: String, val content: String?)
