/*
 * A value source read without a receiver, also callable as a zero-argument function.
 */
package callable

interface ValueProperty<out V> : ValueSource<V>, Function0<V> {
    fun get(): V
}
