package com.selmetix.pnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selmetix.pnote.bean.PenFileInfo;
import com.selmetix.pnote.bluetooth.BaseInstruct;
import com.selmetix.pnote.bluetooth.BluetoothEvent;
import com.selmetix.pnote.bluetooth.BluetoothType;
import com.selmetix.pnote.bluetooth.Cmd;
import com.selmetix.pnote.bluetooth.response.CBCResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileListResponseInstruct;
import com.selmetix.pnote.bluetooth.response.SizeResponseInstruct;
import com.selmetix.pnote.bluetooth.response.WiFiDataResponseInstruct;
import com.selmetix.pnote.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/**
 * The packet rules the jobs rest on: Cmd's frames, BaseInstruct and the answers' parsing, and the
 * service's handling of each kind of packet, fed in through TESTBUF.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
    }

    private static byte[] packet(int type, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return Cmd.pack(type, bytes);
    }

    private static byte[] packet(int type, int code, String text) {
        byte[] name = text.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[name.length + 1];
        data[0] = (byte) code;
        System.arraycopy(name, 0, data, 1, name.length);
        return Cmd.pack(type, data);
    }

    /** The newest screen line after the service parses buffer. */
    private String feed(byte[] buffer) {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.TESTBUF);
        event.setBuffer(buffer);
        EventBus.getDefault().post(event);
        return host.log().split("\n")[0];
    }

    @Test
    public void cmdFramesRequests() {
        assertArrayEquals(new byte[]{0x5A, 0, 0, 0, 1, 0, 3}, Cmd.getBattery().getData());
        assertArrayEquals(new byte[]{0x5A, 4, 0, 0, 5, 0, 5, 0x10, 0, 0, 0}, Cmd.sendOtaFileMD5(new byte[]{0x10, 0, 0, 0}).getData());
        byte[] get = Cmd.getFileData("a.opus".getBytes(), "300").getData();
        assertArrayEquals(new byte[]{0x5A, 2, 0, 0, 11, 0, 2, 44, 1, 0, 0}, Arrays.copyOf(get, 11));
        assertEquals("a.opus", new String(get, 11, 6));
        byte[] range = Cmd.getFileDataByFromToEnd("b".getBytes(), "40", "80").getData();
        assertArrayEquals(new byte[]{6, 40, 0, 0, 0, 80, 0, 0, 0, 'b'}, new BaseInstruct(range).getData());
        // a length over 255 goes low byte first
        byte[] delete = Cmd.delFileData(new byte[300]).getData();
        assertEquals(307, delete.length);
        assertEquals(0x2D, delete[4]);
        assertEquals(1, delete[5]);
        assertThrows(NumberFormatException.class, () -> Cmd.getFileData(new byte[1], "x"));
    }

    @Test
    public void baseInstructAndAnswersReadTheirFields() {
        // bytes past the length are not data
        BaseInstruct instruct = new BaseInstruct(Arrays.copyOf(packet(3, 20, 1), 10));
        assertEquals(3, instruct.getDataType());
        assertArrayEquals(new byte[]{20, 1}, instruct.getData());
        assertThrows(IllegalArgumentException.class, () -> new BaseInstruct(new byte[]{0x5A, 0, 0, 0, 5, 0, 4}));
        assertThrows(IllegalArgumentException.class, () -> new BaseInstruct(new byte[]{0x5B, 0, 0, 0, 1, 0, 4}));
        assertThrows(IllegalArgumentException.class, () -> new BaseInstruct(new byte[]{0x5A, 0, 0, 0, 0, 0}));
        assertEquals(200, new CBCResponseInstruct(packet(0, 4, 200)).getCbc());
        SizeResponseInstruct size = new SizeResponseInstruct(packet(0, 2, 0x10, 0x27, 0, 0, 0, 0, 1, 0));
        assertEquals(10000, size.getResidueSpace());
        assertEquals(65536, size.getTotalSpace());
        WiFiDataResponseInstruct wifi = new WiFiDataResponseInstruct(packet(0, 20, "\u0001net"));
        assertEquals(1, wifi.getState());
        assertEquals("net", wifi.getWifiNameData());
        List<PenFileInfo> files = new FileListResponseInstruct(packet(2, 1, 1, 'a', 40, 0, 0, 0, 2, 'b', 'c', 0, 1, 0, 0))
                .getPenFileInfoList();
        assertEquals(2, files.size());
        assertEquals("bc", files.get(1).name);
        assertEquals(256, files.get(1).size);
        assertTrue(new FileListResponseInstruct(packet(2, 1)).getPenFileInfoList().isEmpty());
    }

    /** Feeds buffer and checks that the screen shows nothing new. */
    private void dropped(byte[] buffer) {
        String log = host.log();
        feed(buffer);
        assertEquals(log, host.log());
    }

    @Test
    public void serviceParsesEachKindOfPacket() throws Exception {
        host = new Host();
        host.open(true);
        dropped(new byte[]{0x5A, 0, 0, 0, 9, 0, 4, 1});
        assertEquals("{\"type\":\"recordTime\",\"second\":5,\"minute\":258}", feed(packet(3, 22, 5, 0, 2, 1, 0, 0)));
        dropped(packet(3, 22, 5));
        assertEquals("{\"type\":\"recordName\",\"fileName\":\"a.pcm\"}", feed(packet(3, 24, "a.opus")));
        assertEquals("{\"type\":\"recordBtnEvent\",\"event\":9}", feed(packet(3, 9)));
        assertEquals("{\"type\":\"fileList\",\"code\":1,\"files\":[]}", feed(packet(2, 18)));
        assertEquals("{\"type\":\"delete\",\"result\":0}", feed(packet(2, 10, 0)));
        assertEquals("{\"type\":\"wifiState\",\"state\":1,\"wifiName\":\"\"}", feed(packet(0, 22)));
        assertEquals("{\"type\":\"wifiState\",\"state\":4,\"wifiName\":\"\"}", feed(packet(0, 23)));
        assertEquals("{\"type\":\"otaMode\",\"result\":1}", feed(packet(4, 3, 1)));
        assertEquals("{\"type\":\"otaReceive\",\"result\":0}", feed(packet(4, 6, 0)));
        // a device name keeps only its last segment, and ".." is dropped
        assertTrue(feed(packet(2, 3, "../x.opus")).startsWith("{\"type\":\"transfer\",\"code\":4,\"fileName\":\"x.pcm\""));
        File x = new File(FileUtil.getSavePath(host.app, "x.pcm"));
        assertTrue(x.exists());
        assertFalse(new File(x.getParentFile().getParentFile(), "x.pcm").exists());
        dropped(packet(2, 3, ".."));
        // frames are decoded until a partial one ends the packet
        byte[] frames = host.pen.tone(440, 2);
        byte[] data = new byte[1 + frames.length + 7];
        data[0] = 4;
        System.arraycopy(frames, 0, data, 1, frames.length);
        dropped(Cmd.pack(2, data));
        assertEquals(2 * 320, x.length());
        // a live-audio file name is taken only while recording
        dropped(packet(1, 0, "rec.opus"));
    }
}
