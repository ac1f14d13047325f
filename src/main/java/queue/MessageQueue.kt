/*
 * A lambda-friendly interface whose single method accepts an ActionCallback.
 */
package queue

import emoji.ActionCallback

/** Takes callbacks to run later; its owner says where they run. */
fun interface MessageQueue {
    fun post(callback: ActionCallback)
}
