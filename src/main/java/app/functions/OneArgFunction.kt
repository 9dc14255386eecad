package app.functions

/**
 * Function that takes 1 argument.
 */
interface OneArgFunction<in P1, out R> : Function<R> {
    /**
     * The operator lets instances be called like lambdas, as ProductAdapter does with its click
     * callback.
     */
    operator fun invoke(p1: P1): R
}
