/*
 * Checks MultiplePermissionsContract against Robolectric's permission state and against hand-built
 * result intents. It covers when the contract can answer without launching a request, and how it
 * turns returned grant codes into a map.
 */
package permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MultiplePermissionsContractTest {
    private val contract = MultiplePermissionsContract()
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)

    @Test
    fun synchronousResultOnlyWhenNothingIsLeftToAsk() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // An empty request leaves nothing to ask, so an empty map comes back at once.
        assertEquals(emptyMap<String, Boolean>(), contract.getSynchronousResult(app, emptyArray())!!.value)
        // Null while any permission is still ungranted, which means a request has to be launched.
        assertNull(contract.getSynchronousResult(app, permissions))
        shadowOf(app).grantPermissions(*permissions)
        // Once all are granted, each one maps to true without a request.
        assertEquals(permissions.associateWith { true }, contract.getSynchronousResult(app, permissions)!!.value)
    }

    @Test
    fun resultIsParsedFromTheRequestExtras() {
        // The grant codes line up by index with the permissions that buildIntent put in the
        // intent: GRANTED for location and DENIED for camera.
        val intent = MultiplePermissionsContract.buildIntent(permissions).putExtra(
            "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        )
        assertEquals(
            mapOf(permissions[0] to true, permissions[1] to false),
            contract.parseResult(Activity.RESULT_OK, intent)
        )
        // A cancelled result and a missing intent both give an empty map.
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_CANCELED, intent))
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_OK, null))
    }
}
