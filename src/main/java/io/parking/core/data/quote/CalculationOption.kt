package io.parking.core.data.quote

/**
 * How the server works out a quote: the usual way, or for a quick-park (LorvoTor) session.
 */
enum class CalculationOption {
    Default,
    LorvoTor
}
