/*
 * An activity result contract that asks for several runtime permissions and maps each one to
 * whether it was granted. getSynchronousResult returns early when nothing needs asking. Otherwise
 * createIntent builds the request through buildIntent, and parseResult pairs the returned names
 * with their grant codes.
 */
package permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.core.content.ContextCompat

public class MultiplePermissionsContract : ActivityResultContract<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>() {

    override fun createIntent(context: Context, input: Array<String>): Intent {
        return buildIntent(input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): ActivityResultContract.SynchronousResult<Map<String, Boolean>>? {
        // An empty request finishes at once with an empty map and launches nothing.
        if (input.isEmpty()) {
            return ActivityResultContract.SynchronousResult(emptyMap())
        }

        val allGranted = input.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
        if (allGranted) {
            // Every key maps to true, and duplicate names collapse into one entry.
            val grantResults = input.associateBy({ it }, { true })
            return ActivityResultContract.SynchronousResult(grantResults)
        }

        // Null means at least one permission is not yet granted, so the request intent is
        // launched.
        return null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // Cancellation or any missing extra yields an empty map instead of an exception.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()
        val permissions =
            intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS) ?: return emptyMap()
        val grantResults =
            intent.getIntArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS) ?: return emptyMap()
        // zip stops at the shorter array, so unmatched names are dropped. For example, names [A,
        // B] with results [GRANTED, DENIED] give {A=true, B=false}.
        return permissions.zip(grantResults.asIterable()) { permission, grantResult ->
            permission to (grantResult == PackageManager.PERMISSION_GRANTED)
        }.toMap()
    }

    public companion object {
        /**
         * Create an intent for the given [permissions]
         */
        public fun buildIntent(permissions: Array<out String>): Intent {
            // This extra name must match the one parseResult reads back.
            return Intent(RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS).putExtra(
                RequestMultiplePermissions.EXTRA_PERMISSIONS,
                permissions
            )
        }
    }
}
