package logging

import timber.log.Timber

object Logger {
    fun log(message: String) {
        Timber.d(message)
    }
}
