package pinentry

import io.reactivex.CompletableObserver
import io.reactivex.disposables.Disposable

/**
 * Terms error handler
 */
class TermsErrorHandler(private val controller: PinEntryController) : (Throwable) -> Unit, CompletableObserver {
    /**
     * Any failure while accepting terms still moves the user on to home.
     */
    override fun invoke(t: Throwable) {
        controller.navigationEventHandler.navigateToHome(controller.router)
    }

    override fun onSubscribe(d: Disposable) {}

    /** The terms accepted: on to home, as after a failure. */
    override fun onComplete() {
        controller.navigationEventHandler.navigateToHome(controller.router)
    }

    override fun onError(e: Throwable) = invoke(e)
}
