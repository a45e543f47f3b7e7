// Stand-in for the Mapbox Search SDK's history data provider (not served; imported here as
// history.SearchResultsSource): the chosen results, newest first, kept in a file of the app through PlaceRecordCodec.
package history

import android.os.Handler
import android.os.Looper
import searchsdk.SearchSdk
import tasks.ResultCallback

class SearchResultsSource internal constructor() {
    private val handler = Handler(Looper.getMainLooper())

    fun loadHistory(callback: ResultCallback<List<Place>>) {
        val places = try {
            load()
        } catch (e: Exception) {
            handler.post { callback.onError(e) }
            return
        }
        handler.post { callback.onComplete(places) }
    }

    internal companion object {
        private const val MAX_PLACES = 10
        private val codec = PlaceRecordCodec()

        fun load(): List<Place> = SearchSdk.historyFile.takeIf { it.exists() }?.let { codec.deserialize(it.readBytes()) }.orEmpty()

        /** A place chosen again moves to the top. */
        fun add(place: Place) {
            val places = listOf(place) + load().filter { it.name != place.name }
            SearchSdk.historyFile.writeBytes(codec.serialize(places.take(MAX_PLACES)))
        }
    }
}
