package callable

/**
 * Visibility of a callable.
 */
enum class Visibility { PUBLIC, PROTECTED, INTERNAL, PRIVATE }
