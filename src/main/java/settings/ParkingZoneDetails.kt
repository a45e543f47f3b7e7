package settings

/** The app's settings from the server: the languages the app can be used in (ISO 639 codes). */
data class ParkingZoneDetails(val languages: List<String>)
