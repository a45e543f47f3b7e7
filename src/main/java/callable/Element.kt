package callable

/**
 * An element that can carry annotations; the root of the callable types.
 */
interface Element {
    val annotations: List<Annotation>
}
