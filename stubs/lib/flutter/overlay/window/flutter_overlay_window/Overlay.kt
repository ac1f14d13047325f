// Stand-in for the flutter_overlay_window plugin's obfuscated move task a_2 (target a, b, the
// window's layout params c, its service d) and the service's window manager d, view e, timer o.
package flutter.overlay.window.flutter_overlay_window

import android.view.View
import android.view.WindowManager
import java.util.Timer
import java.util.TimerTask

class OverlayService(val d: WindowManager?, val e: View?) {
    val o = Timer()
}

abstract class a_2(val a: Int, val b: Int, val c: WindowManager.LayoutParams, val d: OverlayService) : TimerTask()
