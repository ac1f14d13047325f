/*
 * Pairs listeners with a texture and surface, both null until assigned.
 */
package surface

import android.graphics.SurfaceTexture
import android.view.Surface

class SurfaceResources(val listeners: Any) {
    var texture: SurfaceTexture? = null
    var surface: Surface? = null
}
