/*
 * Joins receiver-based access with the value-source contract in one type.
 */
package callable

interface Property<out T, out V> : AccessibleProperty<T, V>, ValueSource<V>
