/*
 * Declares publisher and flags-builder hooks, plus mutable holders whose released and
 * pending-flush flags are changed only by other code.
 */
package events

fun interface Publisher {
    fun publish(listener: Any?, flags: Any?)
}

fun interface FlagsBuilder {
    fun build(): Any?
}

class Subscriber(val listener: Any?, val flags: FlagsBuilder) {
    var released = false
    var pendingFlush = false
}

/** Subscribers and the publisher that flushes their events. */
class ListenerSet(val subscribers: Any, val publisher: Any) {
    var released = false
}
