/*
 * Runs each kind of DispatchTask synchronously on a target the test builds, then checks the
 * target's fields and the calls log. The targets' overridden callbacks append to calls, so
 * comparing the whole list checks both which callbacks ran and their order. Robolectric supplies
 * the application, its files directory, the telephony shadow and the main looper, so the platform
 * calls work on the JVM.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.tekartik.sqflite.e_2;

import emoji.EmojiMetadataRepo;
import events.ListenerSet;
import events.Subscriber;
import flutter.overlay.window.flutter_overlay_window.OverlayService;
import flutter.overlay.window.flutter_overlay_window.a_2;
import fonts.FontLoader;
import fonts.FontResult;
import fonts.LoadCallback;
import connectivity.ConnectionHolder;
import network.NetworkCallbackRef;
import network.NetworkState;
import operations.PendingOperation;
import receivers.ReceiverRegistration;
import session.PeriodQueue;
import session.SessionAction;
import session.SessionController;
import sheet.SettleTracker;
import typeface.TypefaceCompatFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules DispatchTask's kinds hold, each run on a target the test hands in.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchTaskTest {
    /**
     * Used for the files directory, the telephony shadow and registering the receiver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so every test starts with this log empty.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void overlayMovesAThirdOfTheWayAndStopsWithinOne() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.x = 100;
        params.y = 10;
        OverlayService service = new OverlayService(null, null);
        // run() is emptied so that only the test's DispatchTask calls move the window; cancel() is
        // still passed on, and logged so the loop below sees when stepping ends.
        a_2 move = new a_2(10, 10, params, service) {
            public void run() {
            }

            public boolean cancel() {
                calls.add("cancel");
                return super.cancel();
            }
        };
        // One step covers a third of the gap: x = 100 − (100 − 10) / 3 = 70, while y, with no gap,
        // stays at 10.
        new DispatchTask(25, move).run();
        assertEquals(70, params.x);
        assertEquals(10, params.y);
        int runs = 1;
        // The gap shrinks to two thirds each step, 90, 60, 40 and so on, until the task cancels
        // the a_2 instance; the bound of 20 runs below catches a loop that never stops.
        while (calls.isEmpty()) {
            new DispatchTask(25, move).run();
            runs++;
        }
        assertTrue(Math.abs(params.x - 10) < 2);
        assertTrue(runs < 20);
    }

    @Test
    public void queueRunsUntilATransactionIsOpenAndKeepsAThrowingHead() {
        e_2 db = new e_2();
        db.getF().add(new PendingOperation(() -> calls.add("a")));
        db.getF().add(new PendingOperation(() -> {
            calls.add("b");
            db.setL("transaction");
        }));
        db.getF().add(new PendingOperation(() -> calls.add("c")));
        // Kind 22 runs entries from the head of getF() and stops once setL has been given a value,
        // so "c" never runs: "a" and "b" ran and were removed, leaving one entry.
        new DispatchTask(22, db).run();
        assertEquals(Arrays.asList("a", "b"), calls);
        assertEquals(1, db.getF().size());
        db.setL(null);
        // With setL cleared, a throwing entry goes in front of "c".
        db.getF().add(0, new PendingOperation(() -> {
            throw new IllegalStateException("busy");
        }));
        assertThrows(IllegalStateException.class, () -> new DispatchTask(22, db).run());
        // The exception escapes run() and both entries remain, so the throwing head was not
        // removed.
        assertEquals(2, db.getF().size());
    }

    /**
     * The fetch gives a result with this code and uri; both fetch and cleanUp are logged.
     */
    private FontLoader font(int resultCode, Uri uri) {
        return new FontLoader(app) {
            public FontResult fetchFont() {
                calls.add("fetch");
                return new FontResult(resultCode, uri);
            }

            public void cleanUp() {
                calls.add("cleanUp");
            }
        };
    }

    private LoadCallback callback(EmojiMetadataRepo[] loaded) {
        return new LoadCallback() {
            public void onLoaded(EmojiMetadataRepo repo) {
                loaded[0] = repo;
            }

            public void onFailed(Throwable throwable) {
                calls.add("failed " + throwable.getMessage());
            }
        };
    }

    @Test
    public void fontLoadReportsFailureOrLoadsAndCleansUp() throws Exception {
        // Three bytes of font file, and a factory that always answers Typeface.DEFAULT so the
        // loaded repo can be checked by identity.
        File file = new File(app.getFilesDir(), "emoji.ttf");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        TypefaceCompatFactory.impl = (context, fonts, style) -> Typeface.DEFAULT;
        EmojiMetadataRepo[] loaded = {null};
        new DispatchTask(13, font(0, Uri.fromFile(file))).run();
        // Without a callback, kind 13 does nothing at all: not even fetch is logged.
        assertTrue(calls.isEmpty());
        FontLoader failing = font(3, Uri.fromFile(file));
        failing.setCallback(callback(loaded));
        new DispatchTask(13, failing).run();
        // Code 3 fails: onFailed gets a message carrying the code, and cleanUp still runs after
        // it.
        assertEquals(Arrays.asList("fetch", "failed fetchFonts result is not OK. (3)", "cleanUp"), calls);
        calls.clear();
        FontLoader good = font(0, Uri.fromFile(file));
        good.setCallback(callback(loaded));
        new DispatchTask(13, good).run();
        // Code 0 loads with no failure logged, and cleanUp still runs last.
        assertEquals(Arrays.asList("fetch", "cleanUp"), calls);
        assertSame(Typeface.DEFAULT, loaded[0].getTypeface());
        // The metadata buffer holds the file's 3 bytes, none read yet.
        assertEquals(3, loaded[0].getMetadata().remaining());
    }

    /**
     * The initial estimate is 1000 × type, so the stored estimate shows which type was looked up.
     */
    private NetworkState state(Context context) {
        return new NetworkState(context) {
            public long initialEstimate(int type) {
                return 1000L * type;
            }

            public void report(int elapsedMs, long bytes, long estimate) {
                calls.add("report " + bytes + " " + estimate);
            }
        };
    }

    @Test
    public void networkRefreshStoresTheTypeAndFillsTheCountry() {
        NetworkState state = state(null);
        // The type is reset to 0 before each run, so the assertion sees the value the task wrote.
        for (int type : new int[]{0, 1, 8}) {
            state.setNetworkType(0);
            new DispatchTask(28, new ConnectionHolder(new WeakReference<>(new NetworkCallbackRef(state)), () -> type)).run();
            assertEquals(type, state.getNetworkType());
        }
        // Storing types into a state with no context leaves the country null and reports nothing.
        assertNull(state.getCountryCode());
        assertTrue(calls.isEmpty());
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
        NetworkState mobile = state(app);
        mobile.setSampleBytes(500);
        mobile.getSamples().setCount(4);
        // 500 bytes and a count of 4 samples are pending when type 5 arrives.
        new DispatchTask(28, new ConnectionHolder(new WeakReference<>(new NetworkCallbackRef(mobile)), () -> 5)).run();
        assertEquals("DE", mobile.getCountryCode());
        // The country comes back upper-cased, and type 5 gives the estimate 1000 × 5 = 5000.
        assertEquals(5000, mobile.getEstimate());
        assertEquals(Arrays.asList("report 500 5000"), calls);
        assertEquals(0, mobile.getSampleBytes());
        assertEquals(-1, mobile.getSamples().getIndex());
        // The report gets the 500 pending bytes and that estimate, after which the bytes go to 0,
        // the sample index to −1 and the count to 0.
        assertEquals(0, mobile.getSamples().getCount());
        // a cleared reference does nothing
        new DispatchTask(28, new ConnectionHolder(new WeakReference<>(null), () -> 5)).run();
    }

    @Test
    public void settleContinuesWhileTheHelperSettlesElseSetsTheState() {
        SideSheetBehavior<Object> behavior = new SideSheetBehavior<Object>() {
            public void r(int state) {
                calls.add("r " + state);
            }
        };
        SettleTracker tracker = new SettleTracker(behavior) {
            public void settle(int state) {
                calls.add("settle " + state);
            }
        };
        tracker.setTargetState(3);
        tracker.setScheduled(true);
        behavior.setI(() -> true);
        // While setI holds a supplier returning true, kind 7 calls settle with targetState 3.
        new DispatchTask(7, tracker).run();
        behavior.setI(null);
        behavior.setH(2);
        // With setI cleared and setH(2), kind 7 logs nothing.
        new DispatchTask(7, tracker).run();
        behavior.setH(1);
        new DispatchTask(7, tracker).run();
        assertEquals(Arrays.asList("settle 3", "r 3"), calls);
        // After setH(1), kind 7 calls r with targetState 3, and scheduled ends false.
        assertFalse(tracker.getScheduled());
    }

    @Test
    public void flushPublishesPendingSubscribersAndReleasesAll() {
        CopyOnWriteArraySet<Subscriber> subscribers = new CopyOnWriteArraySet<>();
        Subscriber pending = new Subscriber("p", () -> "flags");
        pending.setPendingFlush(true);
        Subscriber idle = new Subscriber("i", () -> "none");
        subscribers.addAll(Arrays.asList(pending, idle));
        // The publisher logs each listener name with the flags it is handed.
        ListenerSet listeners = new ListenerSet(subscribers, (events.Publisher) (l, f) -> calls.add("publish " + l + " " + f));
        SessionController session = new SessionController(new PeriodQueue(new ArrayList<>()), listeners) {
            public Object eventFor(results.EmptyResult period) {
                return period;
            }

            public Object currentEvent() {
                return "now";
            }

            public void dispatchEvent(Object event, int code, SessionAction action) {
                calls.add(event + " " + code + " " + action.getCode());
            }
        };
        new DispatchTask(15, session).run();
        // Kind 15 dispatches the current event once, with code 1028 and action code 27, then
        // publishes only the subscriber that had pendingFlush set.
        assertEquals(Arrays.asList("now 1028 27", "publish p flags"), calls);
        assertTrue(pending.getReleased() && idle.getReleased() && listeners.getReleased());
        // Every subscriber and the ListenerSet end released, and the set is emptied.
        assertTrue(subscribers.isEmpty());
    }

    @Test
    public void unknownKindUnregistersTheReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                calls.add("received");
            }
        };
        app.registerReceiver(receiver, new IntentFilter("x"));
        // Kind 99 matches none of the kinds above and unregisters the receiver through the
        // ReceiverRegistration.
        new DispatchTask(99, new ReceiverRegistration(app, receiver)).run();
        app.sendBroadcast(new Intent("x"));
        // Idling the main looper delivers any queued broadcast, so an empty log shows the receiver
        // was gone.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }
}
