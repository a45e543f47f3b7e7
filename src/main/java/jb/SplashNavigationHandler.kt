package jb

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.bluelinelabs.conductor.RouterTransaction
import documents.DocumentAcceptController
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.controller.ControllerActivity
import navigation.MainNavigationEventHandler
import pinentry.PinEntryController
import pinentry.PinEntryViewModel
import ua.GetStartedType

/** Where the splash goes on: the main screen when signed in, else the sign-in flow (terms first). */
class SplashNavigationHandler {

    /**
     * With [autoLogin], the PIN of [pinUsername] is asked for, by the method that [pinDestination]
     * names.
     */
    fun navigate(
        activity: Activity?, facebook: Boolean, autoLogin: Boolean,
        pinUsername: String? = null, pinUserId: Long? = null, pinDestination: String? = null
    ) {
        val host = activity as? ControllerActivity ?: return
        val controller = when {
            autoLogin && pinUsername != null -> PinEntryController.create(
                AuthService.Method.valueOf(pinDestination ?: AuthService.Method.PHONE.name), pinUsername, null, true,
                PinEntryViewModel.Mode.Enter
            )
            TokenRepository(host).load("id_token").blockingGet() != null -> {
                MainNavigationEventHandler().goToMain(host)
                return
            }
            else -> DocumentAcceptController.create(facebook, GetStartedType.PHONE.name)
        }
        host.router.setRoot(RouterTransaction.with(controller))
    }

    /** The app's page in the store, to install the new version. */
    fun navigateToUpdate(activity: Activity?) {
        activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
    }
}
