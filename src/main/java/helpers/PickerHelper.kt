package helpers

import javax.inject.Inject

/** Held by the add-time screen for its pickers; the screen calls nothing on it. */
class PickerHelper @Inject constructor()
