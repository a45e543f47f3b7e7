package callable

/**
 * A property that yields a value of type [V].
 */
interface ValueSource<out V> : Callable<V> {
    val isConst: Boolean
}
