/*
 * Subclasses of SessionController supply the current event and deliver it with a numeric code and
 * a SessionAction, while PeriodQueue and SessionAction only hold their values.
 */
package session

import events.ListenerSet
import results.EmptyResult

class SessionAction(val code: Int)

class PeriodQueue(val periods: Any)

/** A playback session: its periods, its listeners and where its events go. */
abstract class SessionController(val periodQueue: PeriodQueue, val listeners: ListenerSet) {
    abstract fun eventFor(period: EmptyResult?): Any?

    abstract fun currentEvent(): Any?

    abstract fun dispatchEvent(event: Any?, code: Int, action: SessionAction)
}
