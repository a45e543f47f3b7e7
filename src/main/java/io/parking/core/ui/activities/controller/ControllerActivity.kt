/*
 * Runs the app's screens inside one activity. onCreate attaches a router to the controller
 * container and sets a root only when none was restored. rootController picks that root from the
 * launch intent, and back presses go to the router before the activity.
 */
package io.parking.core.ui.activities.controller

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.parkomaha.R
import io.parking.core.ui.scenes.splash.SplashFragment
import util.withSelectedLanguage

/**
 * The launcher activity: hosts a router of controllers, rooted at the splash screen, or at the
 * screen that [CONTROLLER_KEY] names.
 */
class ControllerActivity : AppCompatActivity() {
    lateinit var router: Router
        private set

    /** In the language the user picked. */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase.withSelectedLanguage())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_controller)
        // attachRouter restores the controller stack from savedInstanceState after recreation. The
        // check below keeps those restored screens instead of replacing them with a new root.
        router = Conductor.attachRouter(this, findViewById<ViewGroup>(R.id.controllerContainer), savedInstanceState)
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(rootController()))
        }
    }

    @Suppress("DEPRECATION")
    private fun rootController(): Controller =
        when (intent.getSerializableExtra(CONTROLLER_KEY) as ControllerType?) {
            // Passes on the intent's extras, or an empty bundle when there are none.
            ControllerType.CREATE_SESSION_CONTROLLER -> createsession.CreateSessionController(intent.extras ?: Bundle())
            null -> SplashFragment()
        }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The activity's default handling, which finishes it, runs only when no controller
        // consumes the press.
        if (!router.handleBack()) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    companion object {
        const val CONTROLLER_KEY = "CONTROLLER_KEY"
        const val BUNDLE_SELECTED_ZONE = "BUNDLE_SELECTED_ZONE_FROM_FIND_PARKING"

        enum class ControllerType {
            CREATE_SESSION_CONTROLLER
        }
    }
}
