// Stand-in for the obfuscated androidx.lifecycle members H_2 (the process lifecycle owner's
// counters and flags) and n_2 (its events), which no served version has under these names.
package androidx.lifecycle

enum class n_2 { ON_PAUSE, ON_STOP }

fun interface EventSink {
    fun e(event: n_2)
}

class H_2(val f: EventSink) {
    var a = 0
    var b = 0
    var c = false
    var d = false
}
