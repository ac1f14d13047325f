// Stand-in for the members of Material Components' side sheet that DispatchTask touches and that
// no served version has under these names: the drag helper i, the state h, and r to set a state.
package com.google.android.material.sidesheet

fun interface SettleHelper {
    fun continueSettling(): Boolean
}

abstract class SideSheetBehavior<V> {
    var i: SettleHelper? = null
    var h = 0

    abstract fun r(state: Int)
}
