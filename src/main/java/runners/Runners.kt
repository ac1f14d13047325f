/*
 * Declares a mutable slot for one pending Runnable and a runner whose action fires at most once.
 */
package runners

class RunnableHolder {
    var pending: Runnable? = null
}

/** Runs its action the first time it is fired, and never again. */
class OneShotRunner(private val action: Runnable) {
    private var fired = false

    companion object {
        @JvmStatic
        fun fire(runner: OneShotRunner) {
            if (!runner.fired) {
                // The flag is set before the action runs, so a fire from inside the action does
                // nothing.
                runner.fired = true
                runner.action.run()
            }
        }
    }
}
