/*
 * Holds a behavior with a mutable scheduled flag; subclasses implement settle.
 */
package sheet

/** Settles a sheet's behavior towards targetState. */
abstract class SettleTracker(val behavior: Any) {
    var scheduled = false
    var targetState = 0

    abstract fun settle(state: Int)
}
