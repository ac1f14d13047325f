package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.selmetix.pnote.bluetooth.BaseInstruct;
import com.selmetix.pnote.bluetooth.Cmd;
import com.selmetix.pnote.util.ByteUtils;
import com.selmetix.pnote.util.WindDefine;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the recorder pen, which is a device and can't be had here. Built on Robolectric's
 * Bluetooth shadows: it advertises to every registered scan, accepts the GATT connection with
 * service AE20 (AE21 write, AE22 notify, AE23 notify live audio, AE24 OTA write and notify), and
 * answers each Cmd from its own state: clock, battery, storage, gain, recording, stored Opus
 * files (40-byte frames of 16 kHz mono), WiFi (a TCP server at WindDefine.wifiHost:27689) and OTA.
 */
public class Pen {
    public static final String MAC = "E1:20:06:AD:32:04";
    public static final String NAME = "PNote";
    static final UUID SERVICE = UUID.fromString("0000AE20-0000-1000-8000-00805F9B34FB");
    static final UUID WRITE = UUID.fromString("0000AE21-0000-1000-8000-00805F9B34FB");
    static final UUID NOTIFY = UUID.fromString("0000AE22-0000-1000-8000-00805F9B34FB");
    static final UUID AUDIO = UUID.fromString("0000AE23-0000-1000-8000-00805F9B34FB");
    static final UUID OTA = UUID.fromString("0000AE24-0000-1000-8000-00805F9B34FB");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final int FRAME = 40, FRAMES_PER_PACKET = 12, TOTAL_KB = 4 * 1024 * 1024;

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final BluetoothDevice device;
    private final OpusEncoder encoder;
    private final Random random = new Random(7);
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new LinkedHashMap<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** The stored recordings by name, as Opus frames. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public int battery = 87;
    public int gain = 2;
    public String sn = "PN20260001";
    public String version = "V1.0.3";
    public String versionCode = "103";
    public int appShowState;
    public volatile int repliesOverWiFi;
    private final Calendar clock = Calendar.getInstance();
    private long clockSetAt = System.currentTimeMillis();
    private int recordState;
    private String recordName;
    private long recordStartMs;
    private ByteArrayOutputStream recording;
    private ScheduledFuture<?> stream;
    private volatile boolean transferring;
    private boolean otaMode;
    private int otaBytes;
    private ServerSocket wifiServer;
    private volatile OutputStream wifiOut;

    public Pen() throws Exception {
        encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
        encoder.setBitrate(FRAME * 8 * 100);
        encoder.setUseVBR(false);
        files.put("call20260111-152146.opus", tone(440, 100));
        files.put("20251227-134422.opus", tone(660, 80));
        files.put("20251219-221748.opus", tone(880, 60));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        worker.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
    }

    /** count frames of a sine tone at hz with a little noise, encoded as the pen records. */
    public byte[] tone(int hz, int count) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int f = 0; f < count; f++) {
            out.write(encode(f, hz));
        }
        return out.toByteArray();
    }

    private byte[] encode(int index, int hz) throws Exception {
        short[] pcm = new short[160];
        for (int i = 0; i < pcm.length; i++) {
            int n = index * 160 + i;
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * n / 16000.0) + random.nextInt(200) - 100);
        }
        byte[] frame = new byte[FRAME];
        encoder.encode(pcm, 0, 160, frame, 0, FRAME);
        return frame;
    }

    private void advertise() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x20, (byte) 0xAE, 6, 0x09}, 0, 9);
        record.write(NAME.getBytes(StandardCharsets.US_ASCII), 0, NAME.length());
        // manufacturer data: the number of stored files, XORed with 0x35
        record.write(new byte[]{3, (byte) 0xFF, (byte) (files.size() ^ 0x35), 0}, 0, 4);
        // The result carries a fixed RSSI of -50 and a System.nanoTime() timestamp, where
        // Android's scan results carry a measured RSSI and a SystemClock.elapsedRealtimeNanos()
        // timestamp.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50,
                System.nanoTime());
        // Every registered scan callback gets every result, whatever filters and settings its scan
        // was started with, while Android delivers a result only to scans whose filters it
        // matches.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** A new GATT client: offer the service, then report the link up. */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new GattRelay(appCallback, this));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(service, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        add(service, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(service, AUDIO, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(service, OTA, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadow.addDiscoverableService(service);
        worker.schedule(() -> shadow.notifyConnection(MAC), 50, TimeUnit.MILLISECONDS);
    }

    private void add(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        // The CCC descriptor gets write permission only, where the Bluetooth specification has it
        // readable and writable.
        c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        characteristics.put(uuid, c);
        shadowOf(gatt).allowCharacteristicNotification(c);
    }

    /** Drops the link as the pen going out of range would. */
    public void disconnect() {
        worker.execute(() -> shadowOf(gatt).notifyDisconnection(MAC));
    }

    /** A press of the pen's own button: the event goes to the app. */
    public void pressButton(int code) {
        worker.execute(() -> send(NOTIFY, Cmd.TYPE_RECORD, new byte[]{(byte) code}));
    }

    /** Called back for each write the app makes. */
    void written(UUID uuid, byte[] value) {
        byte[] bytes = value.clone();
        worker.execute(() -> {
            if (uuid.equals(OTA)) {
                ota(bytes);
            } else {
                // a write of over 256 bytes comes in pieces: gather them into whole packets
                received.write(bytes, 0, bytes.length);
                byte[] all = received.toByteArray();
                int length = all.length > 5 ? (all[4] & 0xFF) | ((all[5] & 0xFF) << 8) : Integer.MAX_VALUE;
                if (all.length >= BaseInstruct.HEADER_LENGTH + length) {
                    received.reset();
                    command(new BaseInstruct(all));
                }
            }
        });
    }

    private void ota(byte[] bytes) {
        if (bytes.length > BaseInstruct.HEADER_LENGTH && bytes[0] == BaseInstruct.MARK && bytes[1] == Cmd.TYPE_OTA
                && bytes.length == BaseInstruct.HEADER_LENGTH + (bytes[4] & 0xFF)) {
            BaseInstruct instruct = new BaseInstruct(bytes);
            byte[] data = instruct.getData();
            switch (data[0]) {
                case Cmd.GET_VERSION_CODE:
                    send(OTA, Cmd.TYPE_OTA, concat(new byte[]{1}, versionCode.getBytes(StandardCharsets.UTF_8)));
                    return;
                case Cmd.GOTO_OTA:
                    otaMode = true;
                    otaBytes = 0;
                    send(OTA, Cmd.TYPE_OTA, new byte[]{3, 1});
                    return;
                case Cmd.OTA_MD5:
                    int expected = ByteUtils.byteArrayToIntLittleEndian(Arrays.copyOfRange(data, 1, 5));
                    boolean ok = otaMode && expected == otaBytes;
                    send(OTA, Cmd.TYPE_OTA, concat(new byte[]{6, (byte) (ok ? 1 : 0)}, ByteUtils.intToBytesLittleEndian(otaBytes)));
                    otaMode = false;
                    return;
                default:
            }
        }
        if (otaMode) {
            otaBytes += bytes.length;
        }
    }

    private void command(BaseInstruct instruct) {
        byte[] data = instruct.getData();
        int code = data[0];
        switch (instruct.getDataType()) {
            case Cmd.TYPE_COMMON:
                common(code, data);
                break;
            case Cmd.TYPE_RECORD:
                record(code, data);
                break;
            case Cmd.TYPE_FILE:
                file(code, data);
                break;
            default:
        }
    }

    private void common(int code, byte[] data) {
        switch (code) {
            case Cmd.GET_SIZE:
                int usedKb = 0;
                for (byte[] file : files.values()) {
                    usedKb += (file.length + 1023) / 1024;
                }
                reply(Cmd.TYPE_COMMON, concat(new byte[]{2}, ByteUtils.intToBytesLittleEndian(TOTAL_KB - usedKb),
                        ByteUtils.intToBytesLittleEndian(TOTAL_KB)));
                break;
            case Cmd.GET_BATTERY:
                reply(Cmd.TYPE_COMMON, new byte[]{4, (byte) battery});
                break;
            case Cmd.SYNC_TIME:
                clock.set((data[1] & 0xFF) | ((data[2] & 0xFF) << 8), data[3] - 1, data[4], data[5], data[6], data[7]);
                clockSetAt = System.currentTimeMillis();
                break;
            case Cmd.APP_SHOW_STATE:
                appShowState = data[1];
                break;
            case Cmd.GET_VERSION:
                reply(Cmd.TYPE_COMMON, concat(new byte[]{11}, version.getBytes(StandardCharsets.UTF_8)));
                break;
            case Cmd.GET_SN:
                reply(Cmd.TYPE_COMMON, concat(new byte[]{13}, sn.getBytes(StandardCharsets.UTF_8)));
                break;
            case Cmd.OPEN_WIFI:
                openWiFi();
                reply(Cmd.TYPE_COMMON, concat(new byte[]{20, 1}, (NAME + "-" + sn).getBytes(StandardCharsets.UTF_8)));
                break;
            case Cmd.CLOSE_WIFI:
                closeWiFi();
                reply(Cmd.TYPE_COMMON, new byte[]{23});
                break;
            default:
        }
    }

    private void record(int code, byte[] data) {
        switch (code) {
            case Cmd.START_RECORD:
            case Cmd.START_BTN_RECORD:
                if (recordState == 0) {
                    recordName = String.format("%1$tY%1$tm%1$td-%1$tH%1$tM%1$tS.opus", now());
                    recording = new ByteArrayOutputStream();
                    recordStartMs = System.currentTimeMillis();
                    send(NOTIFY, Cmd.TYPE_RECORD_DATA, concat(new byte[]{0}, recordName.getBytes(StandardCharsets.UTF_8)));
                }
                resume();
                break;
            case Cmd.PAUSE_RECORD:
            case Cmd.PAUSE_BTN_RECORD:
                if (recordState == 1) {
                    recordState = 2;
                    stream.cancel(false);
                }
                break;
            case Cmd.CONTINUE_RECORD:
            case Cmd.CONTINUE_BTN_RECORD:
                if (recordState == 2) {
                    resume();
                }
                break;
            case Cmd.STOP_RECORD:
            case Cmd.STOP_BTN_RECORD:
                if (recordState != 0) {
                    stream.cancel(false);
                    files.put(recordName, recording.toByteArray());
                    recordState = 0;
                }
                break;
            case Cmd.GET_RECORD_STATE:
                reply(Cmd.TYPE_RECORD, new byte[]{20, (byte) recordState});
                break;
            case Cmd.GET_RECORD_TIME:
                int seconds = recordState == 0 ? 0 : (int) ((System.currentTimeMillis() - recordStartMs) / 1000);
                reply(Cmd.TYPE_RECORD, concat(new byte[]{22, (byte) (seconds % 60), 0}, ByteUtils.intToBytesLittleEndian(seconds / 60)));
                break;
            case Cmd.GET_RECORD_NAME:
                reply(Cmd.TYPE_RECORD, concat(new byte[]{24}, (recordState == 0 ? "" : recordName).getBytes(StandardCharsets.UTF_8)));
                break;
            case Cmd.GET_GAIN:
                reply(Cmd.TYPE_RECORD, new byte[]{26, (byte) gain});
                break;
            case Cmd.SET_GAIN:
                boolean valid = data[1] >= 0 && data[1] <= 5;
                if (valid) {
                    gain = data[1];
                }
                reply(Cmd.TYPE_RECORD, new byte[]{28, (byte) (valid ? 0 : 1)});
                break;
            default:
        }
    }

    /** Streams live frames, four every 40 ms, on the audio characteristic. */
    private void resume() {
        recordState = 1;
        int[] index = {recording.size() / FRAME};
        stream = worker.scheduleAtFixedRate(() -> {
            try {
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                packet.write(1);
                for (int i = 0; i < 4; i++) {
                    byte[] frame = encode(index[0]++, 300 + 100 * gain);
                    packet.write(frame);
                    recording.write(frame);
                }
                send(AUDIO, Cmd.TYPE_RECORD_DATA, packet.toByteArray());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 0, 40, TimeUnit.MILLISECONDS);
    }

    private void file(int code, byte[] data) {
        switch (code) {
            case Cmd.GET_FILE_LIST:
                if (recordState != 0) {
                    reply(Cmd.TYPE_FILE, new byte[]{18});
                    break;
                }
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                list.write(1);
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    byte[] name = file.getKey().getBytes(StandardCharsets.UTF_8);
                    list.write(name.length);
                    list.write(name, 0, name.length);
                    list.write(ByteUtils.intToBytesLittleEndian(file.getValue().length), 0, 4);
                }
                reply(Cmd.TYPE_FILE, list.toByteArray());
                break;
            case Cmd.GET_FILE:
                transfer(new String(data, 5, data.length - 5, StandardCharsets.UTF_8), int32(data, 1), Integer.MAX_VALUE);
                break;
            case Cmd.GET_FILE_RANGE:
                transfer(new String(data, 9, data.length - 9, StandardCharsets.UTF_8), int32(data, 1), int32(data, 5));
                break;
            case Cmd.STOP_FILE:
                if (transferring) {
                    transferring = false;
                    reply(Cmd.TYPE_FILE, new byte[]{5, 2});
                }
                break;
            case Cmd.DELETE_FILE:
                String name = new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
                reply(Cmd.TYPE_FILE, new byte[]{13, (byte) (files.remove(name) != null ? 0 : 1)});
                break;
            case Cmd.DELETE_ALL:
                files.clear();
                reply(Cmd.TYPE_FILE, new byte[]{10, 0});
                break;
            default:
        }
    }

    /** Sends the name, the bytes from offset to end (whole frames) in packets 20 ms apart, then end code 0. */
    private void transfer(String name, int from, int to) {
        reply(Cmd.TYPE_FILE, concat(new byte[]{3}, name.getBytes(StandardCharsets.UTF_8)));
        byte[] file = files.get(name);
        if (file == null) {
            reply(Cmd.TYPE_FILE, new byte[]{5, 1});
            return;
        }
        int start = Math.min(file.length, from / FRAME * FRAME);
        int end = Math.min(file.length, to / FRAME * FRAME);
        transferring = true;
        int delay = 0;
        for (int i = start; i < end; i += FRAME * FRAMES_PER_PACKET, delay += 20) {
            byte[] part = Arrays.copyOfRange(file, i, Math.min(end, i + FRAME * FRAMES_PER_PACKET));
            worker.schedule(() -> {
                if (transferring) {
                    reply(Cmd.TYPE_FILE, concat(new byte[]{4}, part));
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
        worker.schedule(() -> {
            if (transferring) {
                transferring = false;
                reply(Cmd.TYPE_FILE, new byte[]{5, 0});
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private Calendar now() {
        Calendar now = (Calendar) clock.clone();
        now.add(Calendar.MILLISECOND, (int) (System.currentTimeMillis() - clockSetAt));
        return now;
    }

    private void openWiFi() {
        if (wifiServer != null) {
            return;
        }
        try {
            wifiServer = new ServerSocket(27689, 1, InetAddress.getByName(WindDefine.wifiHost));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ServerSocket server = wifiServer;
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = server.accept()) {
                        wifiOut = socket.getOutputStream();
                        InputStream in = socket.getInputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            byte[] bytes = Arrays.copyOf(buffer, n);
                            // over WiFi only OTA data comes in; anything else (the heartbeat) is dropped
                            worker.execute(() -> {
                                if (otaMode) {
                                    otaBytes += bytes.length;
                                }
                            });
                        }
                    } finally {
                        wifiOut = null;
                    }
                }
            } catch (Exception closed) {
                // the server was closed: WiFi is off
            }
        }, "pen-wifi").start();
    }

    private void closeWiFi() {
        try {
            if (wifiServer != null) {
                wifiServer.close();
            }
        } catch (Exception ignored) {
            // already closed
        }
        wifiServer = null;
    }

    /** Answers on the notify characteristic, or over WiFi while the app is connected there. */
    private void reply(int type, byte[] data) {
        OutputStream out = wifiOut;
        if (out != null) {
            try {
                out.write(Cmd.pack(type, data));
                out.flush();
                repliesOverWiFi++;
                return;
            } catch (Exception e) {
                wifiOut = null;
            }
        }
        send(NOTIFY, type, data);
    }

    private void send(UUID uuid, int type, byte[] data) {
        BluetoothGattCharacteristic c = characteristics.get(uuid);
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            return;
        }
        // The whole packet goes out as one notification, however long, and whether or not the app
        // has written the CCC descriptor. Under the Bluetooth GATT rules a device notifies only
        // after the client enables notifications there, and each notification carries at most the
        // ATT MTU less three bytes.
        c.setValue(Cmd.pack(type, data));
        appCallback.onCharacteristicChanged(gatt, c);
    }

    private static int int32(byte[] data, int from) {
        return ByteUtils.byteArrayToIntLittleEndian(Arrays.copyOfRange(data, from, from + 4));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    public void shutdown() {
        worker.shutdownNow();
        closeWiFi();
    }
}
