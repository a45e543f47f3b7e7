// Stand-in for the Mastercard Sonic SDK's playback listener (not served by any registry).
package app.branding.listener

interface SonicStateListener {
    fun onStateChanged(state: Int)
}
