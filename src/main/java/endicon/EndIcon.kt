/*
 * Declares an icon animation hook and a base class that tracks the dropdown popup, leaving icon
 * updates to subclasses.
 */
package endicon

import android.widget.AutoCompleteTextView

fun interface IconAnimator {
    fun animate(animate: Boolean)
}

/** An end icon that follows whether the dropdown's popup shows. */
abstract class PopupHost(val dropdown: AutoCompleteTextView) {
    var popupShowing = false

    abstract fun updateIcon(showing: Boolean)
}
