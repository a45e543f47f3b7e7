// Stand-in for the Mapbox Search SDK's completion callback (not served; imported here as tasks.ResultCallback).
package tasks

interface ResultCallback<T> {
    fun onError(error: Exception)
    fun onComplete(result: T)
}
