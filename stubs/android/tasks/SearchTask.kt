// Stand-in for the Mapbox Search SDK's search request task (not served; imported here as tasks.SearchTask).
package tasks

fun interface SearchTask {
    fun cancel()
}
