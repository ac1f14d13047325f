package receivers

/** A receiver and the context it is registered with. */
class ReceiverRegistration(val context: Any?, val receiver: Any?)
