package app.functions

/**
 * Function that takes 4 arguments.
 */
interface FourArgFunction<in P1, in P2, in P3, in P4, out R> : Function<R>
