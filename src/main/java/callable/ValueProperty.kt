package callable

interface ValueProperty<out V> : ValueSource<V>, wf.a_2<V> {
    /**
     * Reads the value without a receiver, unlike AccessibleProperty.get.
     */
    fun get(): V
}
