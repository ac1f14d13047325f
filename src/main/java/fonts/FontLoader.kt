/*
 * Declares a fetch result, a callback for load outcomes and a base loader. Subclasses fetch and
 * clean up, and use the shared lock and the mutable callback slot.
 */
package fonts

import android.content.Context
import android.net.Uri
import emoji.EmojiMetadataRepo

/** The fetched font: 0 is OK, and the file it is in. */
class FontResult(val resultCode: Int, val uri: Uri)

interface LoadCallback {
    fun onLoaded(repo: EmojiMetadataRepo)
    fun onFailed(throwable: Throwable)
}

/** Loads a font; the owner fetches it and cleans up after. */
abstract class FontLoader(val context: Context) {
    val lock = Any()
    var callback: LoadCallback? = null

    abstract fun fetchFont(): FontResult

    abstract fun cleanUp()
}
