/*
 * Declares a releasable handle, an owner holding one and a mutable reference counter.
 */
package resources

fun interface Handle {
    fun release()
}

class HandleOwner(val handle: Handle)

class RefCounted {
    var refCount = 0
}
