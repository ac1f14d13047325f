/*
 * A single-method interface for work run later, usable as a lambda.
 */
package deferred

fun interface DeferredTask {
    fun execute()
}
