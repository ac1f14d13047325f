/*
 * A single-method interface for a loop body, usable as a lambda.
 */
package messaging

fun interface MessageLoop {
    fun loop()
}
