package common

/**
 * Wraps a value that is to be handled once: [content] gives it the first time it is read and
 * null afterwards; [peekContent] gives it every time.
 */
class Event<out T>(private val value: T? = null) {

    private var handled = false

    val content: T?
        get() = if (handled) {
            null
        } else {
            handled = true
            value
        }

    fun peekContent(): T? = value
}
