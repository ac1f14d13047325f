/*
 * One factory turns font results into a Typeface; impl is lateinit, so it must be assigned before
 * first read.
 */
package typeface

import android.content.Context
import android.graphics.Typeface
import fonts.FontResult

fun interface TypefaceFactory {
    fun createFromFonts(context: Context, fonts: Array<FontResult>, style: Int): Typeface?
}

/** Holds the factory that the platform in use provides. */
object TypefaceCompatFactory {
    @JvmStatic
    lateinit var impl: TypefaceFactory
}
