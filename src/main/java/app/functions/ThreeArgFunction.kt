package app.functions

/**
 * Function that takes 3 arguments.
 */
interface ThreeArgFunction<in P1, in P2, in P3, out R> : Function<R> {
    /**
     * Only the interfaces for zero to three arguments declare invoke; the larger ones declare
     * none.
     */
    operator fun invoke(
        p1: P1,
        p2: P2,
        p3: P3
    ): R
}
