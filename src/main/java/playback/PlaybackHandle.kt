/*
 * Holds a SessionController reference for playback code; it has no behaviour of its own.
 */
package playback

import session.SessionController

class PlaybackHandle(val session: SessionController)
