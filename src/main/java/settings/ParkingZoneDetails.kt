package settings

/** The app's settings from the server: the languages the app can be used in (ISO 639 codes). */
data class ParkingZoneDetails(val languages: List<String>)
/**
 * The app's settings for its parking operator: how zones are named, whether resources and in-app
 * links are shown, and the quick-park settings.
 */
data class ParkingZoneDetails(
    val locationPhrase: String? = null,
    val isSingleZone: Boolean = false,
    val resourcesEnabled: Boolean = true,
    val inAppLinksEnabled: Boolean = false,
    private val lorvoTor: LorvoTorSettings = LorvoTorSettings()
) {
    fun lorvoTorSettings(): LorvoTorSettings = lorvoTor

    /** Quick-park settings: saved sessions, and extensions measured from the first purchased end. */
    data class LorvoTorSettings(
        private val savedSessions: Boolean = true,
        private val fromInitialEndTime: Boolean = true
    ) {
        fun savedSessionsEnabled(): Boolean = savedSessions

        fun extendFromInitialEndTime(): Boolean = fromInitialEndTime
    }
}
