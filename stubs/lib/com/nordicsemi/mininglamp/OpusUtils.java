package com.nordicsemi.mininglamp;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the pen maker's JNI Opus wrapper, which can't be had here. A decoder handle is an
 * index into a table of decoders of the served pure-Java Opus codec (Concentus), which does the
 * decoding.
 */
public class OpusUtils {
    private static final List<OpusDecoder> decoders = new ArrayList<>();

    public static synchronized long createDecoder(int sampleRate, int channels) {
        try {
            decoders.add(new OpusDecoder(sampleRate, channels));
        } catch (OpusException e) {
            throw new IllegalArgumentException(e);
        }
        return decoders.size();
    }

    /**
     * Decodes one Opus packet into pcm; gives the number of samples a channel, or a negative
     * value on error.
     */
    public static int decode(long decoder, byte[] encoded, short[] pcm, int frameSize) {
        try {
            return decoders.get((int) decoder - 1).decode(encoded, 0, encoded.length, pcm, 0, frameSize, false);
        } catch (OpusException e) {
            return -1;
        }
    }
}
