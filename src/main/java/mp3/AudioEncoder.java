/*
 * Consumes PcmChunk objects that other threads add to chunks. Those threads must call notify on
 * this object after adding a chunk or setting isFinished, since run waits on the same monitor.
 * Each chunk is encoded outside the lock and appended to the file.
 */
package mp3;

import com.buihha.audiorecorder.SimpleLame;
import com.selmetix.pnote.util.PNoteLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Encodes the queued chunks into the MP3 file with SimpleLame, as set up by SimpleLame.init. It
 * waits for chunks until isFinished is set and the queue is empty, then finishes the file and
 * runs callback.
 */
public class AudioEncoder extends Thread {
    public final List<PcmChunk> chunks = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the encoder thread sees the change; a notify is still needed to wake a wait
     * already in progress.
     */
    public volatile boolean isFinished;
    public Runnable callback;
    private final File mp3File;
    private final long pcmSize;

    public AudioEncoder(File mp3File, long pcmSize) {
        this.mp3File = mp3File;
        this.pcmSize = pcmSize;
    }

    @Override
    public void run() {
        try (FileOutputStream out = new FileOutputStream(mp3File)) {
            while (true) {
                PcmChunk chunk;
                synchronized (this) {
                    // Checks the condition in a loop, so a spurious wakeup goes back to waiting.
                    while (chunks.isEmpty() && !isFinished) {
                        wait();
                    }
                    // The queue can be empty here only once isFinished is set, so the loop ends
                    // after the last chunk.
                    if (chunks.isEmpty()) {
                        break;
                    }
                    chunk = chunks.remove(0);
                }
                // The output space is 7200 plus 1.25 times the sample count: 1152 samples give
                // 8640 bytes.
                byte[] mp3 = new byte[(int) (7200 + chunk.size * 1.25)];
                // Runs outside the lock, so producers can add chunks while a chunk is being
                // encoded.
                out.write(mp3, 0, SimpleLame.encode(chunk.data, chunk.size, mp3));
            }
            byte[] mp3 = new byte[7200];
            // flush writes the frames the encoder still holds, which is what ends the file.
            out.write(mp3, 0, SimpleLame.flush(mp3));
        } catch (IOException | InterruptedException e) {
            PNoteLogger.e("AudioEncoder:" + e.getMessage());
            // On an error the callback is skipped.
            return;
        }
        PNoteLogger.e("mp3:" + mp3File + " from " + pcmSize + " bytes");
        if (callback != null) {
            callback.run();
        }
    }
}
