/*
 * Wraps a Runnable that its owner runs later.
 */
package operations

class PendingOperation(val task: Runnable)
