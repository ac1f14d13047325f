/*
 * A singleton exposing a fixed sample rate, sample encoding and channel count; it holds no other
 * state.
 */
package mp3;

/**
 * The recording format: 16 kHz mono 16-bit PCM, as the pen's decoder gives it.
 */
public class AudioRecorder {
    private static final AudioRecorder instance = new AudioRecorder();

    public final int sampleRate = 16000;
    /**
     * AudioFormat.ENCODING_PCM_16BIT.
     */
    public final int audioFormat = 2;

    public static AudioRecorder getInstance() {
        return instance;
    }

    public int getChannelCount() {
        // Always 1, meaning mono.
        return 1;
    }
}
