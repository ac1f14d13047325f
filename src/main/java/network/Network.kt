/*
 * Declares holders for bandwidth sampling: a reference to a state, a sample list with index, count
 * and weight, and an abstract state whose subclasses give the first estimate and take reports. All
 * fields are public and mutable, and no logic runs here.
 */
package network

import android.content.Context

class NetworkCallbackRef(val state: NetworkState)

class Samples {
    val entries = ArrayList<Any?>()
    /**
     * Starts at -1, before any entry exists.
     */
    var index = -1
    var count = 0
    var weight = 0
}

/** Bandwidth sampled on one network type; the owner gives the first estimate and takes reports. */
abstract class NetworkState(val context: Context?) {
    var networkType = 0
    var resetOnTypeChange = false
    var countryCode: String? = null
    var estimate = 0L
    var activeTransfers = 0
    var sampleStartMs = 0L
    var sampleBytes = 0L
    var totalBytes = 0L
    var totalElapsedMs = 0L
    val samples = Samples()

    abstract fun initialEstimate(type: Int): Long

    abstract fun report(elapsedMs: Int, bytes: Long, estimate: Long)
}
