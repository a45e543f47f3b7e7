/*
 * Thin wrappers that forward to Timber, so output depends on which Timber trees the app has
 * planted.
 */
package logging

import timber.log.Timber

/** The app's error and debug log. */
object Logger {
    fun error(t: Throwable, message: String) = Timber.e(t, message)

    fun log(message: String) = Timber.d(message)

    fun d(t: Throwable) = Timber.d(t)

    fun e(t: Throwable, tag: String, format: String, vararg args: Any?) = Timber.tag(tag).e(t, format, *args)
}
