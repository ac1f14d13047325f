package callback;

import com.selmetix.pnote.service.WindBluetoothService;

/**
 * Runs one action on target when called back; kind picks the action.
 */
public class ActionCallback implements Runnable {
    private final int kind;
    private final Object target;

    public ActionCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 23) {
            // The PCM file is no longer needed once it has been turned into MP3.
            WindBluetoothService.deletePcmFileFor((WindBluetoothService) target);
        }
    }
}
