// Stand-in for the sqflite plugin's obfuscated database class e_2: its queue of pending
// operations f and its open transaction l.
package com.tekartik.sqflite

class e_2 {
    val f = ArrayList<Any?>()
    var l: Any? = null
}
