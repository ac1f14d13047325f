// Stand-in for the obfuscated Material Components time-picker class e_2 and its member f, which no
// served version has.
package com.google.android.material.timepicker

abstract class e_2 {
    abstract fun f()
}
