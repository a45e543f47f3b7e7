package callable

/**
 * A callable that is a function.
 */
interface FunctionInfo<out R> : Callable<R>, Function<R> {
    /**
     * Restated from Callable without a body, so every implementation must still supply it.
     */
    override val isSuspend: Boolean

    /**
     * `true` if this function is external,
     * `false` otherwise.
     */
    val isExternal: Boolean

    /**
     * `true` if this function is `inline`,
     * `false` otherwise.
     */
    val isInline: Boolean

    /**
     * `true` if this function is `operator`,
     * `false` otherwise.
     */
    val isOperator: Boolean

    /**
     * `true` if this function is `infix`,
     * `false` otherwise.
     */
    val isInfix: Boolean
}
