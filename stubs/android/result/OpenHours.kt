// Stand-in for the Mapbox Search SDK's OpenHours (not served): only its fixed states; no schedule.
package result

enum class OpenHours { ALWAYS_OPEN, TEMPORARY_CLOSED, PERMANENTLY_CLOSED }
