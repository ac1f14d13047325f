/*
 * The input is always a generated tone. Opus output is judged by zero crossings and energy rather
 * than by exact samples, since the codec is lossy. MP3 output is judged by its size, its leading
 * frame sync and the callback, and the PCM helpers byte for byte. All files live under the
 * Robolectric application's files directory.
 */
package com.selmetix.pnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.buihha.audiorecorder.SimpleLame;
import com.nordicsemi.mininglamp.OpusUtils;
import com.selmetix.pnote.util.FileUtil;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.File;
import java.nio.file.Files;

import mp3.AudioEncoder;
import mp3.PcmChunk;
import opus.OpusCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The audio path: Opus frames to PCM, PCM to MP3, and the PCM files the service writes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A 440 Hz sine at 16 kHz with amplitude 8000; from carries the phase on, so consecutive
     * frames join into one unbroken tone.
     */
    private static short[] tone(int from, int count) {
        short[] pcm = new short[count];
        for (int i = 0; i < count; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (from + i) / 16000.0));
        }
        return pcm;
    }

    @Test
    public void opusFrameDecodesToPcmLikeItsInput() throws Exception {
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
        encoder.setBitrate(32000);
        encoder.setUseVBR(false);
        OpusCodec codec = new OpusCodec();
        // frameSize is static, so every OpusCodec shares it.
        OpusCodec.frameSize = 160;
        codec.decoder = OpusUtils.createDecoder(16000, 1);
        double inEnergy = 0, outEnergy = 0;
        int crossings = 0;
        for (int f = 0; f < 10; f++) {
            byte[] frame = new byte[40];
            // At a fixed 32000 bit/s, 10 ms is 320 bits, so each 160-sample frame encodes to
            // exactly 40 bytes.
            assertEquals(40, encoder.encode(tone(f * 160, 160), 0, 160, frame, 0, 40));
            byte[] pcm = codec.decode(frame);
            // 160 16-bit samples come back as 320 bytes.
            assertEquals(320, pcm.length);
            short[] in = tone(f * 160, 160);
            // Only frames 5 to 9 are measured.
            for (int i = 0; f >= 5 && i < 160; i++) {
                // Little-endian: the low byte is masked, and the high byte is shifted with its
                // sign.
                short s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
                // The last sample of a frame compares with itself, so a crossing between frames is
                // not counted.
                short next = i < 159 ? (short) ((pcm[2 * i + 2] & 0xFF) | (pcm[2 * i + 3] << 8)) : s;
                crossings += (s < 0) != (next < 0) ? 1 : 0;
                inEnergy += in[i] * in[i];
                outEnergy += s * s;
            }
        }
        // 440 Hz over 50 ms crosses zero 44 times
        assertTrue("crossings " + crossings, Math.abs(crossings - 44) <= 6);
        // The energy need only lie within a factor of 3 of the input's.
        assertTrue(outEnergy > inEnergy / 3 && outEnergy < inEnergy * 3);
        // A one-byte input decodes to an empty array rather than throwing.
        assertEquals(0, codec.decode(new byte[]{(byte) 0xFF}).length);
    }

    @Test
    public void audioEncoderWritesAPlayableMp3ThenCallsBack() throws Exception {
        SimpleLame.init(16000, 1, 16000, 16, 7);
        File mp3 = new File(context.getFilesDir(), "a.mp3");
        AudioEncoder encoder = new AudioEncoder(mp3, 32000);
        PcmChunk chunk = new PcmChunk();
        // 16000 samples make one second at 16 kHz.
        chunk.data = tone(0, 16000);
        chunk.size = chunk.data.length;
        encoder.chunks.add(chunk);
        encoder.isFinished = true;
        boolean[] called = {false};
        encoder.callback = () -> called[0] = true;
        encoder.start();
        // isFinished was set before start, and join waits up to 10 s for the thread to end.
        encoder.join(10000);
        byte[] bytes = Files.readAllBytes(mp3.toPath());
        assertTrue(bytes.length > 1000);
        assertEquals(0xFF, bytes[0] & 0xFF);
        // 0xFF followed by a byte with its top three bits set is the 11-bit MP3 frame sync, so the
        // file starts on a frame.
        assertEquals(0xE0, bytes[1] & 0xE0);
        assertTrue(called[0]);
    }

    @Test
    public void pcmFilesAppendMergeAndReadAsSamples() {
        FileUtil.createFile(context, "a.pcm");
        FileUtil.writeDataToFile(context, "a.pcm", new byte[]{1, 0, (byte) 0xFF, (byte) 0xFF});
        // Creating a.pcm again keeps the 4 bytes already written, as the final size of 6 shows.
        FileUtil.createFile(context, "a.pcm");
        FileUtil.writeDataToFile(context, "b.pcm", new byte[]{0, 1});
        // b.pcm's two bytes are appended after a.pcm's.
        FileUtil.mergeTwoFiles(context, "b.pcm", "a.pcm");
        // Little-endian reads of 01 00, FF FF and 00 01 give 1, −1 and 256.
        assertArrayEquals(new short[]{1, -1, 256}, FileUtil.readFile(context, "a.pcm"));
        assertEquals(6, FileUtil.getFileSize(context, "a.pcm"));
        FileUtil.deleteFile(context, "a.pcm");
        // After deletion, reading by full path gives no samples.
        assertEquals(0, FileUtil.readFile(FileUtil.getSavePath(context, "a.pcm")).length);
    }
}
