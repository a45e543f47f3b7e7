package preferences

/** The app's stored preferences (the nearby-zones sheet keeps a field of this type and reads none of it). */
class AppPreferences
