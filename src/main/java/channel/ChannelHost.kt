package channel

/** Holds the queue that a channel's callbacks are posted to. */
class ChannelHost(val queue: Any?)
