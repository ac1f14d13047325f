// Stand-in for Flutter's PlatformViewsController static member c, which can't be had here: it
// runs the controller's pending work.
package io.flutter.plugin.platform

abstract class PlatformViewsController {
    abstract fun flush()

    companion object {
        @JvmStatic
        fun c(controller: PlatformViewsController) = controller.flush()
    }
}
