package callable

/**
 * The type that a callable returns.
 */
interface ReturnType {
    val isMarkedNullable: Boolean
}
