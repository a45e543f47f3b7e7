// Stand-in for the Mastercard Sonic SDK's background setting of its view (not served by any
// registry); `color` is the index the view's XML attribute defaults to.
package style

enum class SonicBackground(val color: Int) {
    WHITE(0), BLACK(1)
}
