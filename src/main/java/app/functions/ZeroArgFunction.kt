package app.functions

/**
 * Its operator invoke lets instances be called with plain call syntax, like a lambda.
 */
interface ZeroArgFunction<R> : Function<R> {
    operator fun invoke(): R
}
