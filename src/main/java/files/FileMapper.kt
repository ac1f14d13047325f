/*
 * Reads content behind a URI fully into a heap ByteBuffer; use closes the stream even if reading
 * throws.
 */
package files

import android.content.Context
import android.net.Uri
import java.nio.ByteBuffer

object FileMapper {
    /** The whole file at [uri], or null when it can't be opened. */
    @JvmStatic
    fun map(context: Context, uri: Uri): ByteBuffer? =
        context.contentResolver.openInputStream(uri)?.use { ByteBuffer.wrap(it.readBytes()) }
}
