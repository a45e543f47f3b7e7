package callable

/**
 * A member that can be invoked, either positionally through call or by parameter through callBy.
 * Both forms return R. visibility is nullable, so callers must handle a missing value.
 */
interface Callable<out R> : Element {
    /**
     * Name of this callable.
     */
    val name: String

    /**
     * Parameters of this callable.
     */
    val parameters: List<Any>

    /**
     * Type parameters, if any.
     */
    val typeParameters: List<Any>

    /**
     * Return type of this callable.
     */
    val returnType: ReturnType

    /**
     * Visibility of this callable.
     */
    val visibility: Visibility?

    /**
     * `true` if this callable is `final`,
     * `false` otherwise.
     */
    val isFinal: Boolean

    /**
     * `true` if this callable is `open`,
     * `false` otherwise.
     */
    val isOpen: Boolean

    /**
     * `true` if this callable is abstract,
     * `false` otherwise.
     */
    val isAbstract: Boolean

    /**
     * `true` if this callable is `suspend`,
     * `false` otherwise.
     */
    val isSuspend: Boolean

    /**
     * Calls this callable with the specified [args] as the arguments to the parameters.
     */
    fun call(vararg args: Any?): R

    /**
     * Calls this callable with the specified [args] as the arguments to the parameters
     * as values indexed by those parameters.
     */
    fun callBy(args: Map<Any, Any?>): R
}
