package pinentry

/**
 * Terms error handler
 */
class TermsErrorHandler(private val controller: PinEntryController) : (Throwable) -> Unit {
    /**
     * Any failure while accepting terms still moves the user on to home.
     */
    override fun invoke(t: Throwable) {
        controller.navigationEventHandler.navigateToHome(controller.router)
    }
}
