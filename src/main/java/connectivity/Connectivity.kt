/*
 * The callback is held weakly, so the holder does not keep it alive; the observer reports the
 * network type as an Int.
 */
package connectivity

import java.lang.ref.WeakReference

/** Tracks the network type for the callback that [callbackRef] holds. */
class ConnectionHolder(val callbackRef: WeakReference<*>, val typeObserver: NetworkTypeObserver)

/** Tells the current network type. */
fun interface NetworkTypeObserver {
    fun networkType(): Int
}
