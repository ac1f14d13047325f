package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.selmetix.pnote.R;
import com.selmetix.pnote.service.WindBluetoothService;
import com.selmetix.pnote.ui.MainActivity;
import com.selmetix.pnote.ui.PNote;
import com.selmetix.pnote.util.WindDefine;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone around the app under Robolectric: points the app's settings at this
 * machine, starts the pen and the two servers, opens MainActivity, plays the host (creates the
 * service the app starts, which Robolectric does not) and the user (grants the permissions when
 * asked, presses buttons).
 */
public class Host {
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION};

    public final Application app = RuntimeEnvironment.getApplication();
    public final Pen pen;
    public final SpeechServer speech;
    public final CheckServer check;
    public ActivityController<MainActivity> activity;
    public ServiceController<WindBluetoothService> service;
    /** How long the log must stay unchanged before settle() gives it. */
    public long quietMs = 600;

    public Host() throws Exception {
        // each Host is a new start of the app's process
        ReflectionHelpers.setStaticField(PNote.class, "startOk", false);
        WindDefine.wifiHost = "127.0.0.1";
        speech = new SpeechServer("ws://127.0.0.1:0/asr?lang=");
        WindDefine.asrUrl = "ws://127.0.0.1:" + speech.port + "/asr?lang=";
        check = new CheckServer("http://127.0.0.1:0/belt/device/addDevice");
        WindDefine.checkUrl = "http://127.0.0.1:" + check.port + "/belt/device/addDevice";
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pen = new Pen();
    }

    /** Opens the screen; the user answers its permission request with grant. */
    public MainActivity open(boolean grant) {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        int[] results = new int[PERMISSIONS.length];
        if (grant) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            shadowOf(app).denyPermissions(PERMISSIONS);
        }
        // the request is answered, as the system does before it calls back
        ReflectionHelpers.setField(activity.get(), "mHasCurrentPermissionsRequest", false);
        // The request code is always 5 here, whatever code the activity asked with. The results
        // are all PERMISSION_GRANTED (0) unless grant is false. Android instead passes back the
        // activity's own request code and the user's answer for each permission.
        activity.get().onRequestPermissionsResult(5, PERMISSIONS, results);
        startServices();
        return activity.get();
    }

    /** The host's part: runs each service start the app asked for. */
    public void startServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(WindBluetoothService.class, intent).create();
            }
            // Every start gets flags 0 and start id 1, while Android gives each start of a service
            // a new, rising start id.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Presses the button with this id name and waits until the screen's log is quiet. */
    public String press(String idName) throws Exception {
        String before = log();
        activity.get().findViewById(R.id.class.getField(idName).getInt(null)).performClick();
        startServices();
        waitFor(() -> !log().equals(before), 3000);
        return settle();
    }

    /** Waits until the log has not changed for quietMs (at most 20 s) and gives it. */
    public String settle() {
        String[] last = {log()};
        long[] changed = {System.currentTimeMillis()};
        waitFor(() -> {
            if (!log().equals(last[0])) {
                last[0] = log();
                changed[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - changed[0] > quietMs;
        }, 20000);
        return log();
    }

    public String log() {
        return ((TextView) activity.get().findViewById(R.id.logText)).getText().toString();
    }

    /** Runs the main looper until condition holds or timeoutMs passes; gives the condition. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public void close() {
        if (service != null) {
            service.destroy();
        }
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        // lets the closing link's last state changes land before anything else starts
        waitFor(() -> false, 300);
        pen.shutdown();
        speech.stop();
        check.stop();
    }
}
