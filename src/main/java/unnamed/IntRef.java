package unnamed;

/**
 * A mutable holder for a short value passed by reference.
 */
final class IntRef {
    /**
     * The callee writes this value, and the caller reads it after the call.
     */
    short value;
}
