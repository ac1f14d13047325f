package com.buihha.audiorecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

/**
 * Stand-in for the JNI LAME wrapper, which can't be had here: one encoder for the app, set up by
 * init, handing on to the served pure-Java LAME port (jump3r).
 */
public class SimpleLame {
    private static LameEncoder encoder;

    public static void init(int inSampleRate, int channels, int outSampleRate, int outBitrate, int quality) {
        AudioFormat source = new AudioFormat(inSampleRate, 16, channels, true, false);
        encoder = new LameEncoder(source, outBitrate, channels == 1 ? LameEncoder.CHANNEL_MODE_MONO
                : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
    }

    /**
     * Encodes count 16-bit samples of pcm into mp3; gives the number of MP3 bytes written.
     */
    public static int encode(short[] pcm, int count, byte[] mp3) {
        byte[] bytes = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        int written = 0;
        int step = encoder.getPCMBufferSize();
        for (int i = 0; i < bytes.length; i += step) {
            byte[] out = new byte[encoder.getMP3BufferSize()];
            int n = encoder.encodeBuffer(bytes, i, Math.min(step, bytes.length - i), out);
            System.arraycopy(out, 0, mp3, written, n);
            written += n;
        }
        return written;
    }

    /**
     * Writes the encoder's last frames into mp3; gives their byte count.
     */
    public static int flush(byte[] mp3) {
        return encoder.encodeFinish(mp3);
    }
}
