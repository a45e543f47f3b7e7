package callable

/**
 * A property whose value is read through a receiver of type [T].
 */
interface AccessibleProperty<out T, out V> : ValueSource<V>, Function1<@UnsafeVariance T, V> {
    /**
     * Accessor function of this property.
     */
    val accessor: Accessor<@UnsafeVariance T, @UnsafeVariance V>

    /**
     * Get the value of this property for the given [receiver].
     */
    operator fun get(receiver: @UnsafeVariance T): V

    /**
     * Accessor of a property, called with the receiver.
     */
    interface Accessor<out T, out V> : FunctionInfo<@UnsafeVariance V>, Function1<@UnsafeVariance T, @UnsafeVariance V>
}
