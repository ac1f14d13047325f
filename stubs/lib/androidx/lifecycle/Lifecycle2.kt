// Stand-in for the obfuscated androidx.lifecycle member H_2 (the process lifecycle owner's
// counters and flags, and its registry f), which no served version has under these names.
package androidx.lifecycle

class H_2(val f: LifecycleRegistry) {
    var a = 0
    var b = 0
    var c = false
    var d = false
}
