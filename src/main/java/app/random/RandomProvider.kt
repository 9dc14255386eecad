@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.random

import kotlin.random.FallbackThreadLocalRandom
import kotlin.random.Random

internal open class RandomProvider {

    /**
     * Reaching this standard library internal class relies on the file's suppressed visibility
     * checks.
     */
    open fun createRandom(): Random = FallbackThreadLocalRandom()
}
