/*
 * Decodes one frame at a time into little-endian PCM bytes through a native decoder handle.
 * frameSize is static, so every instance shares one frame size.
 */
package opus;

import com.nordicsemi.mininglamp.OpusUtils;

/**
 * The pen's Opus decoder: 40-byte frames of 16 kHz mono in, 16-bit little-endian PCM out.
 */
public class OpusCodec {
    /**
     * Samples in one frame (160 is 10 ms at 16 kHz).
     */
    public static int frameSize;
    /**
     * Must hold a created decoder handle before decode is called.
     */
    public long decoder;

    /**
     * One frame's PCM bytes; no bytes when the frame can't be decoded.
     */
    public byte[] decode(byte[] frame) {
        short[] pcm = new short[frameSize];
        // A negative result counts as zero samples and gives an empty array.
        int samples = Math.max(0, OpusUtils.decode(decoder, frame, pcm, frameSize));
        byte[] out = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // Low byte first: the sample 0x1234 becomes 0x34, 0x12.
            out[2 * i] = (byte) pcm[i];
            out[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return out;
    }
}
