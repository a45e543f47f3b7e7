// Stand-in for the Mapbox Search SDK's MapboxSearchSdk (not served; imported here as searchsdk.SearchSdk): keeps
// the application that com.mapbox.search.MapboxSearchSdkInitializer hands it, for the search history file.
package searchsdk

import android.app.Application
import java.io.File

object SearchSdk {
    private var application: Application? = null

    fun initialize(application: Application) {
        this.application = application
    }

    internal val historyFile: File
        get() = File(checkNotNull(application) { "SearchSdk is not initialized" }.filesDir, "search_history.json")
}
