package app.functions

/**
 * Function that takes 5 arguments.
 */
interface FiveArgFunction<in P1, in P2, in P3, in P4, in P5, out R> : Function<R>
