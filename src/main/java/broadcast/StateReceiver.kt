/*
 * Gives Android's BroadcastReceiver a second name, StateReceiver, for the rest of the code.
 */
package broadcast

typealias StateReceiver = android.content.BroadcastReceiver
