package app.payment.ui

import analytics.Analytics
import analytics.AnalyticsImpl
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import di.Injector
import util.withSelectedLanguage

/**
 * Base of the app's activities: injects the subclass's `@Inject` members before it is created,
 * tracks its screen and logs its events.
 */
open class ToolbarActivity : AppCompatActivity() {
    private lateinit var analytics: Analytics

    open fun getScreenName(): String = "base_activity"

    /** In the language the user picked. */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase.withSelectedLanguage())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Injector.inject(this)
        super.onCreate(savedInstanceState)
        analytics = AnalyticsImpl(this)
        analytics.trackScreen(this, getScreenName(), null)
    }

    /** The app's preferences, the same file as the default shared preferences. */
    fun sharedPreferences(): SharedPreferences =
        getSharedPreferences("${packageName}_preferences", Context.MODE_PRIVATE)

    fun logEvent(name: String, params: Bundle) = analytics.logEvent(name, params)
}
