/*
 * Mutable and unsynchronised; AudioEncoder passes both fields straight to SimpleLame.encode.
 */
package mp3;

/**
 * Samples queued for the MP3 encoder; size of them are used.
 */
public class PcmChunk {
    public short[] data;
    public int size;
}
