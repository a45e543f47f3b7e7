package app.transitions

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler

/**
 * Fades the controller in and out; with [removesFromViewOnPush] false the screen under it stays
 * in place while it is shown.
 */
fun RouterTransaction.withHandler(removesFromViewOnPush: Boolean): RouterTransaction =
    pushChangeHandler(FadeChangeHandler(removesFromViewOnPush)).popChangeHandler(FadeChangeHandler())
