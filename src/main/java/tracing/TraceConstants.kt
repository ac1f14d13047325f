package tracing

object TraceConstants {
    @JvmField
    val value = "EmojiCompat"
}
