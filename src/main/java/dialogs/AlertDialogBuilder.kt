/*
 * Lets dialogs use Material's alert dialog builder under a shorter name.
 */
package dialogs

import com.google.android.material.dialog.MaterialAlertDialogBuilder

typealias AlertDialogBuilder = MaterialAlertDialogBuilder
