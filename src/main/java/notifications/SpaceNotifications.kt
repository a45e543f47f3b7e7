package notifications

import createsession.ParkingScreen
import notification.SnackbarMessage

/** Shows each notice of the chosen space; warnings look like errors. */
fun ParkingScreen.showSpaceNotifications(notifications: List<String>, level: ParkingScreen.NotificationLevel) {
    notifications.forEach { enqueueNotification(SnackbarMessage(it, isError = level == ParkingScreen.NotificationLevel.WARNING)) }
}
