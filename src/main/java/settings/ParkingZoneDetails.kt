package settings

/**
 * The app's settings for its parking operator: the languages the app can be used in (ISO 639 codes),
 * how zones are named, whether resources and in-app links are shown, the quick-park settings and
 * whether the card form asks for a billing address.
 */
data class ParkingZoneDetails(
    val languages: List<String> = emptyList(),
    val locationPhrase: String? = null,
    val isSingleZone: Boolean = false,
    val resourcesEnabled: Boolean = true,
    val inAppLinksEnabled: Boolean = false,
    private val lorvoTor: LorvoTorSettings = LorvoTorSettings(),
    val config: Config = Config(),
    /** The wallet offer pages also show what each offer costs. */
    val captionEnabled: Boolean = false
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

    data class Config(val isAddressRequired: Boolean = false)
}
