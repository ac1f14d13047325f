package emoji

import android.graphics.Typeface
import java.nio.ByteBuffer

/** An action of [kind] on [target], handed to a queue. */
class ActionCallback(val kind: Int, val target: Any?)

/** The emoji font and its metadata. */
class EmojiMetadataRepo(val typeface: Typeface, val metadata: ByteBuffer)
