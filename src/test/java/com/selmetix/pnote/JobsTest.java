/*
 * Drives the app through Host, which opens the screen, presses buttons by id and returns the
 * screen's log with the newest line first; the pen's state is on host.pen and the speech service's
 * on host.speech. Most tests connect first, then check the JSON line a button or static call
 * produces and, where it matters, the pen's state afterwards. Replies arrive asynchronously, so
 * tests poll with Host.waitFor or read the log press returns. Fixed sleeps cover waits with no
 * visible event, such as the command loop starting or the speech socket closing after a stop.
 */
package com.selmetix.pnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.selmetix.pnote.service.WindBluetoothService;
import com.selmetix.pnote.ui.PNote;
import com.selmetix.pnote.util.FileUtil;
import com.selmetix.pnote.util.WindDefine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

/**
 * One test a job: the screen's buttons and PNote's calls, through the service, to the pen stand-in
 * and back as JSON on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * A fresh Host per test, closed after it, so no connection or service carries over.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Grants permission, searches and then connects; the connect reply must be the newest line.
     */
    private void connect() throws Exception {
        host.open(true);
        host.press("startSreachBtn");
        assertTrue(host.press("connectBtn").startsWith("{\"type\":\"connect\",\"name\":\"PNote\",\"mac\":\"E1:20:06:AD:32:04\",\"isConnected\":true}"));
        Thread.sleep(1000); // the command loop starts a second after the link
    }

    /** The newest line after calling action. */
    private String answer(Runnable action) {
        // The snapshot lets the wait end on the first change; if none comes within 5 s, the
        // current newest line is returned anyway.
        String before = host.log();
        action.run();
        Host.waitFor(() -> !host.log().equals(before), 5000);
        return host.log().split("\n")[0];
    }

    private String waitForLine(String part) {
        // Fails with part as its message if part never shows within 8 s, and otherwise returns the
        // whole log.
        assertTrue(part, Host.waitFor(() -> host.log().contains(part), 8000));
        return host.log();
    }

    @Test
    public void startGrantedStartsTheService() {
        host.open(true);
        assertEquals("获取权限成功", host.log());
        // Permission granted, the only log line is the granted message, and the service is
        // started.
        assertTrue(host.service != null);
    }

    @Test
    public void startRefusedSaysSoAndStartsNothing() {
        host.open(false);
        assertEquals("获取权限失败", host.log());
        // A refused permission logs its own message and leaves host.service null.
        assertNull(host.service);
    }

    @Test
    public void searchReportsThePenWithItsFileCount() throws Exception {
        host.open(true);
        // The search line carries the pen's file count, 3 here.
        assertEquals("{\"type\":\"search\",\"name\":\"PNote\",\"mac\":\"E1:20:06:AD:32:04\",\"count\":3}",
                host.press("startSreachBtn").split("\n")[0]);
        host.press("stopSreachBtn");
    }

    @Test
    public void connectChecksTheDeviceAndAnUnseenMacIsRefused() throws Exception {
        host.open(true);
        // A MAC that no search has reported is answered at once as not connected, with no name.
        assertEquals("{\"type\":\"connect\",\"mac\":\"AA:BB:CC:DD:EE:FF\",\"isConnected\":false}",
                answer(() -> PNote.connectDevice("", "AA:BB:CC:DD:EE:FF")));
        host.press("startSreachBtn");
        host.press("connectBtn");
        // After a search, connecting makes exactly one request to host.check.
        assertTrue(Host.waitFor(() -> host.check.requests == 1, 5000));
    }

    @Test
    public void isConnectedAndDisconnectWhichRescans() throws Exception {
        connect();
        assertTrue(host.press("isConnectBtn").startsWith("{\"type\":\"connect\",\"name\":\"PNote\",\"mac\":\"E1:20:06:AD:32:04\",\"isConnected\":true}"));
        assertEquals("{\"type\":\"connect\",\"name\":\"PNote\",\"mac\":\"E1:20:06:AD:32:04\",\"isConnected\":true}",
                answer(PNote::getDeviceInfo));
        host.press("disConnectBtn");
        assertTrue(host.log().contains("\"isConnected\":false"));
        // Disconnecting logs isConnected false and starts a new search, so the log holds two
        // search lines.
        assertEquals(2, host.log().split("\"type\":\"search\"").length - 1);
    }

    @Test
    public void queriesAnswerFromThePen() throws Exception {
        connect();
        host.pen.battery = 42;
        // The battery is read from the pen on each query, so setting it changes the next cbc
        // reply.
        assertEquals("{\"type\":\"cbc\",\"cbc\":42}", host.press("getCbcBtn").split("\n")[0]);
        assertEquals("{\"type\":\"space\",\"residueSpace\":4194293,\"totalSpace\":4194304}", host.press("getSizeBtn").split("\n")[0]);
        assertEquals("{\"type\":\"sn\",\"sn\":\"PN20260001\"}", host.press("getSnBtn").split("\n")[0]);
        assertEquals("{\"type\":\"version\",\"version\":\"V1.0.3\"}", host.press("getVersionBtn").split("\n")[0]);
        assertEquals("{\"type\":\"versionCode\",\"versionCode\":\"103\"}", host.press("getCode").split("\n")[0]);
        host.press("timeBtn");
        PNote.sendAppShowState(1);
        // sendAppShowState reaches the pen as a command, and the wait covers its delivery.
        assertTrue(Host.waitFor(() -> host.pen.appShowState == 1, 3000));
        host.pen.sn = "PN2";
        WindBluetoothService.sendData(com.selmetix.pnote.bluetooth.Cmd.getSnData().getData());
        // A raw command sent through the service, rather than a button, also produces an sn line,
        // here with the changed serial.
        assertEquals("{\"type\":\"sn\",\"sn\":\"PN2\"}", waitForLine("PN2\"").split("\n")[0]);
    }

    @Test
    public void recordStateTimeAndName() throws Exception {
        connect();
        assertEquals("{\"type\":\"recordState\",\"state\":\"0\"}", host.press("getRecordStateBtn").split("\n")[0]);
        host.press("startRecordBtn");
        // recordState reads 0 before starting and 1 after.
        assertEquals("{\"type\":\"recordState\",\"state\":\"1\"}", host.press("getRecordStateBtn").split("\n")[0]);
        assertTrue(answer(PNote::getTimeOnlyRecording).startsWith("{\"type\":\"recordTime\",\"second\":"));
        String name = answer(PNote::getFileNameOnlyRecordimg);
        // The file name is 8 digits, a dash, 6 digits and .pcm.
        assertTrue(name, name.matches("\\{\"type\":\"recordName\",\"fileName\":\"\\d{8}-\\d{6}\\.pcm\"}"));
    }

    @Test
    public void gainGetAndSet() throws Exception {
        connect();
        assertEquals("{\"type\":\"gain\",\"gain\":2}", host.press("getGainBtn").split("\n")[0]);
        assertEquals("{\"type\":\"setGain\",\"result\":0}", host.press("settingGainBtn3").split("\n")[0]);
        // Button 3 replies result 0 and sets the pen's gain to 3; the plain button then gives 1,
        // and button 2 gives 2.
        assertEquals(3, host.pen.gain);
        host.press("settingGainBtn");
        assertEquals("{\"type\":\"gain\",\"gain\":1}", host.press("getGainBtn").split("\n")[0]);
        host.press("settingGainBtn2");
        assertEquals(2, host.pen.gain);
    }

    @Test
    public void appRecordingDecodesToPcmAndGetsSpeechText() throws Exception {
        connect();
        String started = host.press("startRecordBtn").split("\n")[0];
        assertTrue(started, started.contains("\"recordState\":1"));
        PNote.pauseRecord();
        assertTrue(host.settle().split("\n")[0].contains("\"recordState\":2"));
        PNote.continueRecord();
        // pauseRecord moves recordState to 2, and continueRecord back to 1.
        assertTrue(host.settle().split("\n")[0].contains("\"recordState\":1"));
        // Half a second of recording gives the speech service frames to hear.
        Thread.sleep(500);
        String stopped = host.press("endRecordBtn");
        String line = waitForLine("heard").split("\n")[0];
        // The stop line carries the speech text: the bytes and frames heard and, in brackets, the
        // language, 0 by default.
        assertTrue(line, line.matches("\\{\"type\":\"record\",\"text\":\"heard \\d+ bytes in \\d+ frames \\(0\\)\",\"recordState\":0,.*"));
        String pcm = stopped.replaceAll("(?s).*\"fileName\":\"([^\"]+)\".*", "$1");
        long size = new File(FileUtil.getSavePath(host.app, pcm)).length();
        // The PCM file named in the stop reply holds whole 320-byte frames.
        assertTrue(size > 0 && size % 320 == 0);
        // a recording started within 2 s of a stop keeps its speech socket when the old one closes
        PNote.startRecordOnlyApp("next.pcm", true);
        Thread.sleep(2100);
        PNote.stopRecord();
        // Splitting on the text prefix gives 3 parts, so there are two heard lines.
        assertTrue(Host.waitFor(() -> host.log().split("\"text\":\"heard").length == 3, 5000));
        // a name of the app's own, and an empty name refused
        String before = host.log();
        PNote.startRecordOnlyApp("", true);
        // An empty name is refused silently, leaving the log unchanged.
        assertEquals(before, host.settle());
        Thread.sleep(2100); // the old speech socket closes 2 s after stop
        assertTrue(answer(() -> PNote.startRecordOnlyApp("mine.pcm", true)).contains("\"fileName\":\"mine.pcm\""));
        // A name the app gives is used as it stands, and the file is created.
        assertTrue(new File(FileUtil.getSavePath(host.app, "mine.pcm")).exists());
        // the sockets of the start, the first recording and next.pcm are closed; mine.pcm's is held
        assertTrue(Host.waitFor(() -> host.speech.closed == 3, 5000));
    }

    @Test
    public void penButtonRecordingAndPenEvents() throws Exception {
        connect();
        assertTrue(host.press("startBackRecordBtn").contains("\"recordState\":1"));
        assertTrue(host.press("pauseBackRecordBtn").split("\n")[0].contains("\"recordState\":2"));
        assertTrue(host.press("continueBackBtn").split("\n")[0].contains("\"recordState\":1"));
        Thread.sleep(300);
        // Start, pause, continue and end on the pen side reply with recordState 1, 2, 1 and 0.
        assertTrue(host.press("endBackRecordBtn").split("\n")[0].contains("\"recordState\":0"));
        // Ending adds the recording to the pen's 3 files, making 4.
        assertEquals(4, host.pen.files.size());
        host.pen.pressButton(30);
        // A button press on the pen is reported with its event number unchanged.
        assertEquals("{\"type\":\"recordBtnEvent\",\"event\":30}", waitForLine("recordBtnEvent").split("\n")[0]);
    }

    @Test
    public void fileListAndItsFailure() throws Exception {
        connect();
        assertEquals("{\"type\":\"fileList\",\"code\":0,\"files\":[{\"name\":\"call20260111-152146.opus\",\"size\":4000},"
                + "{\"name\":\"20251227-134422.opus\",\"size\":3200},{\"name\":\"20251219-221748.opus\",\"size\":2400}]}",
                host.press("getFileListBtn").split("\n")[0]);
        host.press("startRecordBtn");
        // While recording, the list request fails with code 1 and no files.
        assertEquals("{\"type\":\"fileList\",\"code\":1,\"files\":[]}", host.press("getFileListBtn").split("\n")[0]);
    }

    @Test
    public void transferWritesDecodedPcm() throws Exception {
        connect();
        String log = host.press("transferBtn");
        assertTrue(log, log.startsWith("{\"type\":\"transfer\",\"code\":0,\"fileName\":\"call20260111-152146.pcm\""));
        assertTrue(log.split("\n")[0].endsWith("\"progress\":4000}"));
        // 4000 bytes of 40-byte Opus frames make 100 frames; the code 0 line reports progress 4000
        // under the .pcm name, and a code 4 line follows.
        assertTrue(log.split("\n")[1].startsWith("{\"type\":\"transfer\",\"code\":4,"));
        // 100 frames of 160 samples
        assertEquals(32000, new File(FileUtil.getSavePath(host.app, "call20260111-152146.pcm")).length());
    }

    @Test
    public void rangedTransferMergesItsTempFileAndStopEndsATransfer() throws Exception {
        connect();
        answer(() -> PNote.startGetFileByFromToEnd("20251227-134422.opus", 0, 1200));
        // Bytes 0 to 1200 are fetched, so progress stops at 1200.
        assertTrue(waitForLine("\"code\":0").split("\n")[0].endsWith("\"progress\":1200}"));
        // 1200 bytes of 40-byte frames are 30 frames of 320 PCM bytes each.
        assertEquals(30 * 320, new File(FileUtil.getSavePath(host.app, "20251227-134422.pcm")).length());
        // The temporary .opus copy is merged and then removed.
        assertFalse(new File(FileUtil.getSavePath(host.app, "temp_20251227-134422.opus")).exists());
        PNote.startGetFile("20251219-221748.opus", 0);
        host.press("stopTransferBtn");
        // A whole-file transfer stopped by the button ends with a code 2 line under the file's
        // .pcm name.
        assertTrue(waitForLine("\"code\":2").split("\n")[0].startsWith("{\"type\":\"transfer\",\"code\":2,\"fileName\":\"20251219-221748.pcm\""));
    }

    @Test
    public void deleteOneAndAll() throws Exception {
        connect();
        assertEquals("{\"type\":\"delete\",\"result\":0}", host.press("deleteBtn").split("\n")[0]);
        assertFalse(host.pen.files.containsKey("20251219-221748.opus"));
        assertEquals("{\"type\":\"delete\",\"result\":1}", host.press("deleteBtn").split("\n")[0]);
        assertEquals("{\"type\":\"delete\",\"result\":0}", host.press("deleteAllBtn").split("\n")[0]);
        // The delete button removes its file with result 0, and pressing it again for the missing
        // file gives 1; deleting all empties the pen.
        assertTrue(host.pen.files.isEmpty());
    }

    @Test
    public void wifiOpenConnectAnswerDropAndClose() throws Exception {
        connect();
        assertEquals("{\"type\":\"wifiState\",\"state\":3,\"wifiName\":\"\"}", host.press("wifiStateBtn").split("\n")[0]);
        assertEquals("{\"type\":\"wifiState\",\"state\":1,\"wifiName\":\"PNote-PN20260001\"}", host.press("openWiFiBtn").split("\n")[0]);
        assertEquals("{\"type\":\"wifiState\",\"state\":2,\"wifiName\":\"\"}", host.press("connectWiFiBtn").split("\n")[0]);
        assertEquals("{\"type\":\"wifiState\",\"state\":2,\"wifiName\":\"\"}", host.press("wifiStateBtn").split("\n")[0]);
        // While connected over WiFi, the cbc query is answered that way, as repliesOverWiFi
        // counts.
        assertEquals("{\"type\":\"cbc\",\"cbc\":87}", host.press("getCbcBtn").split("\n")[0]);
        assertEquals(1, host.pen.repliesOverWiFi);
        assertEquals("{\"type\":\"wifiState\",\"state\":3,\"wifiName\":\"\"}", host.press("stopWiFiBtn").split("\n")[0]);
        // The state reads 3 at first, 1 with the pen's network name after opening, 2 after
        // connecting, back to 3 after stopping and 4 after closing.
        assertEquals("{\"type\":\"wifiState\",\"state\":4,\"wifiName\":\"\"}", host.press("closeWiFiBtn").split("\n")[0]);
    }

    @Test
    public void otaByButtonAndByPicker() throws Exception {
        connect();
        String path = FileUtil.getSavePath(host.app, "update.ufw");
        Files.write(Paths.get(path), new byte[1000]);
        assertEquals("{\"type\":\"otaMode\",\"result\":1}", host.press("requestGotoMode").split("\n")[0]);
        host.press("sendOtaFile");
        String log = waitForLine("otaReceive");
        // Entering OTA mode replies result 1; sending the 1000-byte file gives otaReceive first,
        // then progress 1000 of 1000.
        assertTrue(log, log.startsWith("{\"type\":\"otaReceive\",\"result\":1}\n{\"type\":\"otaProgress\",\"progress\":1000,\"total\":1000}"));
        host.press("requestGotoMode");
        host.activity.get().onActivityResult(1002, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        // Request code 1002 with the picked file sends it again, so the split yields 3 parts for
        // two otaReceive lines.
        assertTrue(Host.waitFor(() -> host.log().split("\"otaReceive\",\"result\":1").length == 3, 8000));
        host.activity.get().onActivityResult(1002, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.bin")));
        // A different file, a .bin path, is refused with a toast instead.
        assertEquals("请选择正确文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speechSettingsTakeEffectAtTheNextRecording() throws Exception {
        connect();
        WindBluetoothService service = ((WindBluetoothService.LocalBinder) host.service.get().onBind(null)).getService();
        // onBind's LocalBinder hands back the same service instance that Host started.
        assertEquals(host.service.get(), service);
        PNote.settingsLanguage(2);
        host.press("startRecordBtn");
        host.press("endRecordBtn");
        // settingsLanguage(2) shows in the next recording's text as (2).
        assertTrue(waitForLine("heard").contains("frames (2)"));
        // The wait lets the previous speech socket close, so the next recording opens a new one
        // with the new setting.
        Thread.sleep(2100);
        // Inserting lang=9 ahead of the old value moves that value into x, so the URL's first lang
        // parameter becomes 9 and the text shows it.
        PNote.settingsAsrUrl(WindDefine.asrUrl.replace("lang=", "lang=9&x="));
        host.press("startRecordBtn");
        host.press("endRecordBtn");
        assertTrue(waitForLine("frames (9)").contains("frames (9)"));
        Thread.sleep(2100);
        PNote.changeUrlToConnect(WindDefine.asrUrl.replace("lang=", "lang=7&x="));
        host.press("startRecordBtn");
        host.press("endRecordBtn");
        // changeUrlToConnect takes effect on the next recording in the same way, here with 7.
        assertTrue(waitForLine("frames (7)").contains("frames (7)"));
    }
}
