package app.functions

/**
 * Function that takes 2 arguments.
 */
interface TwoArgFunction<in P1, in P2, out R: Any?> : Function<R> {
    /**
     * Parameters are contravariant, so a handler accepting supertypes fits narrower declared
     * argument types.
     */
    operator fun invoke(
        p1: P1,
        p2: P2
    ): R
}
