// Stand-in for the Mastercard Sonic SDK's prepare listener (not served by any registry).
package app.branding.listener

interface SonicCompletionListener {
    fun onComplete(status: Int)
}
