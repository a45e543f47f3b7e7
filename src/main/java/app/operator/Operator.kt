package app.operator

/** The parking operator of the app; a commercial operator takes its own theme colour. */
class Operator(private val commercial: Boolean) {
    fun isCommercial() = commercial
}
