// Stand-in for the Mapbox Search SDK's ImageInfo, a photo of a search result (not served).
package result

data class ImageInfo(val url: String, val width: Int, val height: Int)
