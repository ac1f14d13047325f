/*
 * A single-method interface with a completion hook, usable as a lambda.
 */
package pending

fun interface PendingTask {
    fun complete()
}
