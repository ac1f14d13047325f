/*
 * Gives a read-only view that shares the buffer's content but has its own position.
 */
package metadata

import java.nio.ByteBuffer

object MetadataParser {
    /** The metadata, read-only, from the start of the font file. */
    @JvmStatic
    fun parse(buffer: ByteBuffer): ByteBuffer = buffer.asReadOnlyBuffer().rewind()
}
