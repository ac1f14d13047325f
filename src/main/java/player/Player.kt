/*
 * Declares dispatch and video-surface hooks, and a listener holding the surface owner.
 */
package player

import android.view.Surface

fun interface Lifecycle {
    fun dispatch()
}

fun interface VideoOwner {
    fun setVideoSurface(surface: Surface?)
}

class SurfaceHolderListener(val owner: VideoOwner)
