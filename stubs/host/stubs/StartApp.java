package stubs;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.selmetix.pnote.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): opens MainActivity under Robolectric with the pen and the
 * servers running, places -Dota=FILE at the save path as update.ufw, presses each button named in
 * -Dpress in order and prints the screen's log once it has been quiet for 3.5 s after each press.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        try {
            host.quietMs = 3500; // longer than the Bluetooth OTA upload's quiet gaps
            host.open(true);
            String ota = System.getProperty("ota", "");
            if (!ota.isEmpty()) {
                Files.copy(Paths.get(ota), Paths.get(FileUtil.getSavePath(host.app, "update.ufw")));
            }
            System.out.println("== start ==\n" + host.settle());
            for (String id : System.getProperty("press", "").trim().split("\\s+")) {
                if (!id.isEmpty()) {
                    System.out.println("== " + id + " ==\n" + host.press(id));
                }
            }
        } finally {
            host.close();
        }
    }
}
