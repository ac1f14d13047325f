/*
 * Bridges the app and a recording device: it scans for the device over BLE and connects to it,
 * turns app requests into device commands, parses the device's replies into JSON reports through
 * BackJsonEncapsulation, and handles recorded audio and firmware updates. App requests arrive as
 * BluetoothEvent posts handled on the main thread, and most of them append a command to the
 * commands deque. The loop started by getData writes one command and parses one queued reply from
 * backATdatas per tick. Replies reach backATdatas from three BLE notification characteristics and
 * from the WiFi socket callbacks, so every source shares the one parser, handlerInstruct. Device
 * Opus audio is decoded to PCM files and, while recording, streamed to a speech-recognition
 * WebSocket whose text replies are reported back.
 */
package com.selmetix.pnote.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.buihha.audiorecorder.SimpleLame;
import com.google.gson.Gson;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.nordicsemi.mininglamp.OpusUtils;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.selmetix.pnote.bean.CheckInfo;
import com.selmetix.pnote.bean.WindDeviceInfo;
import com.selmetix.pnote.bluetooth.BaseInstruct;
import com.selmetix.pnote.bluetooth.BluetoothEvent;
import com.selmetix.pnote.bluetooth.BluetoothType;
import com.selmetix.pnote.bluetooth.Cmd;
import com.selmetix.pnote.bluetooth.response.CBCResponseInstruct;
import com.selmetix.pnote.bluetooth.response.DeviceStateResponseInstruct;
import com.selmetix.pnote.bluetooth.response.DeviceVersionResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileDataResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileEndResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileListResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileNameResponseInstruct;
import com.selmetix.pnote.bluetooth.response.RealTimeResponseInstruct;
import com.selmetix.pnote.bluetooth.response.SizeResponseInstruct;
import com.selmetix.pnote.bluetooth.response.SnDataResponseInstruct;
import com.selmetix.pnote.bluetooth.response.WiFiDataResponseInstruct;
import com.selmetix.pnote.util.ByteUtils;
import com.selmetix.pnote.util.FileUtil;
import com.selmetix.pnote.util.PNoteLogger;
import com.selmetix.pnote.util.WindDefine;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

import mp3.AudioEncoder;
import mp3.AudioRecorder;
import mp3.PcmChunk;

import opus.OpusCodec;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * A bound Service whose single instance holds all link state. It is also the callback target for
 * the WebSocket's text and binary frames, the device WiFi data feed and the long-lived TCP socket,
 * so those paths read and write the same fields as the BLE code.
 */
public class WindBluetoothService extends Service implements WebSocket.StringCallback, DataCallback, DeviceWiFiDataCallback, LongSocketClient.SocketCallback {
    private static final String TAG = "BluetoothService";

    /**
     * TCP link to WindDefine.wifiHost, created by initWiFiSocket. While it is connected, OTA data
     * goes over it instead of BLE. It is dropped when the device reports WiFi subtype 22, on
     * DISCONNECTWIFI and on onDestroy.
     */
    private LongSocketClient wiFiSocket;

    /**
     * Created once in onCreate and used for every scan.
     */
    private RxBleClient rxBleClient;
    /**
     * Set when establishConnection emits; writeToDevice and writeOTADataToDevice skip the write
     * while it is null.
     */
    private RxBleConnection rxBleConnection;

    /**
     * True during a ranged TRANSFERFILE request. File content then goes to the temp_ file, which
     * is merged with the main file when the device reports end status 0.
     */
    private boolean isTransferJoint;
    /**
     * Start index parsed from a ranged TRANSFERFILE request, or -1 for a full transfer.
     */
    private int fromIndex;

    /**
     * Devices seen in the current scan, one per MAC. CONNECT only connects to a MAC found here,
     * and scanDevice clears the list.
     */
    private List<ScanResult> scanResultList;

    //写入特征
    private BluetoothGattCharacteristic writeBluetoothGattCharacteristic;
    //通知特征
    private BluetoothGattCharacteristic notifyBluetoothGattCharacteristic;
    //录音数据通知特征
    private BluetoothGattCharacteristic reocordDataNotifyBluetoothGattCharacteristic;
    //OTA特征
    private BluetoothGattCharacteristic otaBluetoothGattCharacteristic;
    //是否能发送数据包
    private boolean isCanSendData;

    /**
     * Name, MAC and connection and record state that go into most JSON reports. isConnected gates
     * the CONNECT and BACKSCAN requests and the OTA sender.
     */
    private WindDeviceInfo deviceInfo;//设备信息

    /**
     * Set only by connectedBtDevice: the lower-cased device name with an address suffix.
     */
    private String connectName;//连接设备
    /**
     * Name part before the dash; checkInfo sends it as deviceName.
     */
    private String btName;//蓝牙设备

    /**
     * Starts true; checkInfo sets it false when the server answers code 200 with an isEnabled
     * other than 1.
     */
    private boolean isCheck;

    private Gson gson;
    private WebSocket webSocket;
    /**
     * Speech-recognition WebSocket URL, read by initSocket when it connects, so a change only
     * takes effect at the next initSocket call.
     */
    private String asrUrl;

    private boolean isUserScan;

    //指令队列
    private ConcurrentLinkedDeque<byte[]> commands = new ConcurrentLinkedDeque<>();
    //返回指令队列
    private List<byte[]> backATdatas = Collections.synchronizedList(new ArrayList<>());
    private List<byte[]> backRecorddatas = new ArrayList<>();

    //录音
    private boolean isRecording;
    /**
     * PCM file that receives the recording. It is set by the start-record events or replaced from
     * the device's file-name packet, and pcmToMp3 and deletePcmFile read it again later.
     */
    private String pcmFileName;
    /**
     * Temp file that receives content during a ranged transfer, named "temp_" plus the requested
     * name.
     */
    private String jointMp3FileName;

    //记录发送指令次数
    private int sendTimes = 0;
    //结果缓冲区
    private StringBuffer resultBuffer = new StringBuffer();
    private StringBuffer tmpBuffer = new StringBuffer();

    //录音暂停
    private boolean isPauseRecord;

    //蓝牙连接状态订阅
    private Disposable connectStateDisposable;

    //扫描订阅
    private Disposable scanDisposable;
    //蓝牙连接订阅
    private Disposable connectDisposable;

    //设备OTA订阅
    private Disposable otaDisposable;

    //设备通知订阅
    private Disposable notifyDisposable;

    //录音数据通知订阅
    private Disposable reocordDataNotifyDisposable;

    //读取指令订阅
    private Disposable commandDisposable;

    //音频解码器
    private OpusCodec opusCodec;

    /**
     * Name of the file receiving a transfer, taken from the device's file-name packet with opus
     * replaced by pcm; pcmToMp3 also derives its output path from it.
     */
    private String mp3FileName;
    /**
     * Bytes of encoded audio received in the current transfer, counted before decoding.
     */
    private int progress;//文件进度
    /**
     * Content packets since the last progress report; a report goes out on every 101st packet.
     */
    private int tranferCount;//文件传输包数量

    private final IBinder binder = new LocalBinder();
    /**
     * Lets a client in the same process reach the service object directly after binding.
     */
    public class LocalBinder extends Binder {
        public WindBluetoothService getService() {
            // Return this instance so clients can call public methods.
            return WindBluetoothService.this;
        }
    }
    /**
     * Every bind gets the same binder, so all clients share this one service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // RxJava sends errors that no subscriber can take to this global handler. Restarting the
        // command loop here brings the loop back after such an error, and that also discards any
        // replies not yet parsed.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                getData();
            }
        });

        x.Ext.init(getApplication());


        // Transfers start unjoined, and the device counts as enabled until checkInfo says
        // otherwise.
        isTransferJoint = false;
        isCheck = true;

        scanResultList = new ArrayList<>();

        rxBleClient = RxBleClient.create(this);

        // Registers both onMessageEvent overloads; onDestroy unregisters them.
        EventBus.getDefault().register(this);
        //解码器初始化
        opusCodec = new OpusCodec();
        // 160 samples per frame at the decoder's 16000 Hz mono rate is 10 ms of audio per frame.
        OpusCodec.frameSize = 160;
        opusCodec.decoder = OpusUtils.createDecoder(16000, 1);
        //MP3转换初始化
        AudioRecorder audioRecorder = AudioRecorder.getInstance();
        int sampleRate = audioRecorder.sampleRate;
        int numChannels = audioRecorder.getChannelCount();
        int encoding = audioRecorder.audioFormat;
        int bitrate = 7;
        int pcmBits = 0;
        // Any other encoding leaves pcmBits at 0.
        if (encoding == AudioFormat.ENCODING_PCM_8BIT) {
            pcmBits = 8;
        } else if (encoding == AudioFormat.ENCODING_PCM_16BIT) {
            pcmBits = 16;
        }
        // The encoder gets the recorder's sample rate, channel count and sample width, and the
        // same rate is used for input and output.
        SimpleLame.init(sampleRate, numChannels, sampleRate, pcmBits, bitrate);
        deviceInfo = new WindDeviceInfo();
        //数据接收
        changeUrlString(0);
        // Opens the recognition socket at once, using the URL with suffix 0 set just above.
        initSocket();
    }

    /**
     * Appends the numeric suffix to the base URL, and a negative flag becomes 0. SettingsLanguage
     * passes a signed byte, so byte values 128 to 255 arrive negative and select suffix 0. For
     * example, byte 0x85 is -123 and gives base + "0", while 3 gives base + "3".
     */
    private void changeUrlString(int flag) {
        if (flag < 0) {
            flag = 0;
        }
        asrUrl = WindDefine.asrUrl + flag;
    }

    /**
     * Runs when the link reaches CONNECTED and posts the device's name and MAC as JSON to
     * WindDefine.checkUrl. Null values are sent as the text "null" because of the + ""
     * concatenation. Only a 200 reply whose data has an isEnabled other than 1 changes state, by
     * clearing isCheck. Errors and cancellations are only logged.
     */
    private void checkInfo() {

        RequestParams params = new RequestParams(WindDefine.checkUrl);
        params.setAsJsonContent(true);
        params.addBodyParameter("deviceName",btName+"");
        params.addBodyParameter("deviceId",deviceInfo.MAC+"");
        params.addBodyParameter("type","4");
        params.addHeader("Content type","application/json;charset=utf-8");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                PNoteLogger.e(result+"");
                if (!TextUtils.isEmpty(result)){
                    CheckInfo checkInfo = new Gson().fromJson(result, CheckInfo.class);
                    if (checkInfo.getCode() == 200 && checkInfo.getData().getIsEnabled() != 1){
                        isCheck = false;
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                PNoteLogger.e(ex.getLocalizedMessage()+"");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                PNoteLogger.e(cex.getLocalizedMessage()+"");
            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * disconnect runs first, so all BLE subscriptions and the command loop are disposed before the
     * TCP socket is closed and EventBus delivery stops.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
        if (wiFiSocket != null) {
            wiFiSocket.disconnect();
            wiFiSocket = null;
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Opens a GATT link to a scanned device and sets it up. The scan and any earlier connection
     * are disposed first. Once the link is up, services are discovered, the write, OTA and two
     * notify characteristics are picked from the matching service and their notifications started,
     * and an MTU of 515 is requested. A separate subscription reposts each connection state to
     * EventBus and, on DISCONNECTED, disposes the link subscriptions and clears the three queues.
     * Last, the command loop is restarted.
     */
    private void connectToDevice(ScanResult scanResult) {
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }

        if (connectDisposable != null && !connectDisposable.isDisposed()) {
            connectDisposable.dispose();
        }
        // Name and MAC are stored before connecting, so failure reports can still name the device.
        deviceInfo.name = scanResult.getBleDevice().getName();
        deviceInfo.MAC = scanResult.getBleDevice().getMacAddress();
        // autoConnect false asks for a direct connection attempt. The link lasts while
        // connectDisposable is not disposed, so disposing it drops the device.
        connectDisposable = scanResult.getBleDevice().establishConnection(false)
                .subscribe(new Consumer<RxBleConnection>() {
                    @SuppressLint("CheckResult")
                    @Override
                    public void accept(RxBleConnection rxBleConnection) {
                        // 处理连接成功后的操作
                        PNoteLogger.e("Connect OK");
                        deviceInfo.isConnected = true;
                        WindBluetoothService.this.rxBleConnection = rxBleConnection;
                        rxBleConnection.discoverServices().subscribe(
                                new Consumer<RxBleDeviceServices>() {
                                    @Override
                                    public void accept(RxBleDeviceServices rxBleDeviceServices) {
                                        List<BluetoothGattService> services = rxBleDeviceServices.getBluetoothGattServices();
                                        for (BluetoothGattService service : services) {
                                            // Only the first service with this UUID is searched;
                                            // the break below ends the outer loop after it.
                                            if (service.getUuid().equals(UUID.fromString("000AE20-0000-1000-8000-00805F9B34FB"))) {
                                                List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
                                                for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristicList) {
                                                    // A characteristic is chosen by both a property bit
                                                    // and its UUID. The four checks are independent of
                                                    // each other, so each role is filled by whichever
                                                    // characteristic matches that pair.
                                                    if ((bluetoothGattCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                                                        if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString("0000AE21-0000-1000-8000-00805F9B34FB"))) {
                                                            writeBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                                        }
                                                    }
                                                    if ((bluetoothGattCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                                                        if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString("000AE24-0000-1000-8000-00805F9B34FB"))) {
                                                            otaBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                                            // OTA replies are listened for on the OTA
                                                            // characteristic itself, which is why this writable
                                                            // characteristic also gets a notification
                                                            // subscription.
                                                            notifyOtaByDevice(WindBluetoothService.this.rxBleConnection);
                                                        }
                                                    }
                                                    if ((bluetoothGattCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY)) != 0) {
                                                        if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString("0000AE22-0000-1000-8000-00805F9B34FB"))) {
                                                            notifyBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                                            // Each notification subscription feeds backATdatas,
                                                            // so the command loop parses replies from all
                                                            // characteristics in the order they arrive.
                                                            notifyByDevice(WindBluetoothService.this.rxBleConnection);
                                                        }
                                                    }
                                                    if ((bluetoothGattCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY)) != 0) {
                                                        if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString("0000AE23-0000-1000-8000-00805F9B34FB"))) {
                                                            reocordDataNotifyBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                                            recordDataNotifyByDevice(WindBluetoothService.this.rxBleConnection);
                                                        }
                                                    }
                                                }
                                                break; // 如果找到服务，跳出循环
                                            }
                                        }
                                        // 请求 MTU
                                        rxBleConnection.requestMtu(515)
                                                .subscribe(new Consumer<Integer>() {
                                                    // The negotiated MTU is only logged; writes are
                                                    // still split at 256 bytes whatever the outcome.
                                                    @Override
                                                    public void accept(Integer mtu) throws Exception {
                                                        // 获取协商后的 MTU
                                                        PNoteLogger.e("requestMtu:" + mtu);
                                                    }
                                                });
                                    }
                                }, new Consumer<Throwable>() {
                                    // A discovery failure reports the current state, which still
                                    // shows connected because isConnected was set when the link
                                    // came up.
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        throwable.printStackTrace();
                                        BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected);
                                    }
                                }
                        );

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // 处理连接失败后的操作
                        throwable.printStackTrace();
                    }
                });

        // Subscribed separately from the connection, so state changes are seen even before
        // establishConnection emits.
        connectStateDisposable = scanResult.getBleDevice().observeConnectionStateChanges()
                .subscribe(new Consumer<RxBleConnection.RxBleConnectionState>() {
                               @Override
                               public void accept(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
                                   // Reposting hands each state to the RxBleConnectionState
                                   // subscriber on the main thread, which reports the state and
                                   // starts a new scan on DISCONNECTED.
                                   EventBus.getDefault().post(rxBleConnectionState);
                                   if (rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                                       if (notifyDisposable != null && !notifyDisposable.isDisposed()) {
                                           notifyDisposable.dispose();
                                       }
                                       if (reocordDataNotifyDisposable != null && !reocordDataNotifyDisposable.isDisposed()) {
                                           reocordDataNotifyDisposable.dispose();
                                       }
                                       if (otaDisposable != null && !otaDisposable.isDisposed()) {
                                           otaDisposable.dispose();
                                       }
                                       if (connectDisposable != null && !connectDisposable.isDisposed()) {
                                           connectDisposable.dispose();
                                       }
                                       if (connectStateDisposable != null && !connectStateDisposable.isDisposed()) {
                                           connectStateDisposable.dispose();
                                       }
                                       if (commandDisposable != null && !commandDisposable.isDisposed()) {
                                           commandDisposable.dispose();
                                       }
                                       // Leftover replies and queued commands from the old link
                                       // are dropped, so none of them reach a later connection.
                                       backRecorddatas.clear();
                                       backATdatas.clear();
                                       commands.clear();
                                   }
                               }
                           }
                        , new Consumer<Throwable>() {
                            // On an error in the state stream the device is marked disconnected
                            // and reported, but the other subscriptions are left running.
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                                deviceInfo.isConnected = false;
                                BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected);
                            }
                        }
                );
        // Restarting the loop also gives backATdatas a fresh empty list.
        getData();
    }

    /**
     * Reuses a link the system already holds instead of scanning blind. If this service is already
     * connected, it only reports and returns true. Otherwise it reads the adapter's hidden
     * getConnectionState by reflection. When that is STATE_CONNECTED, it walks the bonded devices
     * and asks each, through the hidden isConnected, whether it is linked. The first linked device
     * ends the walk with true. Names and MAC are recorded and a scan started only when that
     * device's name contains pnote; every other outcome, including a reflection failure, returns
     * false.
     */
    private boolean connectedBtDevice(boolean isScan) {
        if (deviceInfo.isConnected) {
            PNoteLogger.e("设备已连接");
            BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected);
            return true;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            @SuppressLint("SoonBlockedPrivateApi") Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            method.setAccessible(true);
            int state = (int) method.invoke(adapter);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                PNoteLogger.i("BluetoothAdapter.STATE_CONNECTED");
                // On API levels above R, getBondedDevices needs BLUETOOTH_CONNECT. Without that
                // permission the current state is reported and false is returned.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    PNoteLogger.e("获取权限失败");
                    BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected);
                    return false;
                }
                Set<BluetoothDevice> devices = adapter.getBondedDevices();
                PNoteLogger.i("devices:" + devices.size());
                for (BluetoothDevice device : devices) {
                    @SuppressLint("SoonBlockedPrivateApi") Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    method.setAccessible(true);
                    boolean isConnect = (boolean) isConnectedMethod.invoke(device);
                    if (isConnect) {
                        PNoteLogger.i("connected:" + device.getName());
                        String name = device.getName();
                        // The match ignores case: PNote-A1 contains pnote after lower-casing.
                        if (name.toLowerCase().indexOf("pnote") != -1) {
                            // A name without a dash gets the last six hex digits of the colon-free
                            // address appended. For example, name PNote with an address ending
                            // A1:B2:C3 gives connectName pnote-a1b2c3 and btName PNote.
                            if (name.toLowerCase().indexOf("-") == -1) {
                                String address = device.getAddress();
                                String tmp = address.replaceAll(":", "");
                                tmp = name.toLowerCase() + "-" + tmp.substring(tmp.length() - 6);
                                connectName = tmp.toLowerCase();
                                btName = name;
                            } else {
                                connectName = name.toLowerCase();
                                btName = name.substring(0, name.indexOf("-"));
                            }
                            deviceInfo.isbtConnected = true;
                            deviceInfo.MAC = device.getAddress();
                            deviceInfo.name = name;
                            // The scan that follows puts the device into scanResultList, so a
                            // CONNECT with its MAC can then succeed.
                            scanDevice();
                        }
                        return true;
                    }
                }
                // The adapter is connected but no bonded device reports a link, so the current
                // state is reported and the method falls through to false.
                BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Disposes every subscription but the connection-state one, including the command loop, clears
     * all queues and reports disconnected. The state subscription disposes itself on the
     * DISCONNECTED state that the closing link reports, after reposting it for the rescan.
     */
    private void disconnect() {
        // isRecording is left unchanged here; the CONNECT request is what clears it.
        isTransferJoint = false;
        isPauseRecord = false;
        commands.clear();
        backRecorddatas.clear();
        backATdatas.clear();
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }
        if (notifyDisposable != null && !notifyDisposable.isDisposed()) {
            notifyDisposable.dispose();
        }
        if (otaDisposable != null && !otaDisposable.isDisposed()) {
            otaDisposable.dispose();
        }
        if (reocordDataNotifyDisposable != null && !reocordDataNotifyDisposable.isDisposed()) {
            reocordDataNotifyDisposable.dispose();
        }
        if (connectDisposable != null && !connectDisposable.isDisposed()) {
            connectDisposable.dispose();
        }
        if (commandDisposable != null && !commandDisposable.isDisposed()) {
            commandDisposable.dispose();
        }

        // The device is reported disconnected at once, before the link's own DISCONNECTED state
        // arrives.
        isUserScan = false;
        deviceInfo.isConnected = false;
        BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, false);
        // Ends the recognition stream that belongs to the current recording.
        if (webSocket != null) {
            webSocket.close();
        }
    }

    /**
     * Starts the single loop that drives the device protocol, disposing any earlier loop so that
     * two never run together. The first tick comes after 1000 ms and later ticks every 5 ms. Each
     * tick writes at most one queued command and parses at most one queued reply, so a burst of
     * 200 notifications takes about one second to drain. Errors restart the loop.
     */
    private void getData() {
        if (commandDisposable != null && !commandDisposable.isDisposed()) {
            commandDisposable.dispose();
        }
        // A new list replaces the old one, so replies not yet parsed are dropped. The synchronized
        // wrapper is needed because other threads add to the list while the loop removes from it.
        backATdatas = Collections.synchronizedList(new LinkedList<>());
        // interval ticks on RxJava's computation scheduler, so writeToDevice and handlerInstruct
        // run there and not on the main thread.
        commandDisposable = Observable.interval(1000, 5, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Long>() {

                    @Override
                    public void accept(Long aLong) {
                        if (commands.size() != 0) {
                            writeToDevice(commands.getFirst());
                            sendTimes++;
                            // sendTimes goes from 0 to 1 and is reset on the same tick, so each
                            // command is written once and then removed. This holds even when
                            // writeToDevice skipped the write for lack of a link.
                            if (sendTimes >= 1) {
                                sendTimes = 0;
                                commands.removeFirst();
                            }
                        }

                        // Replies are taken from the head of the list, so they are parsed in
                        // arrival order.
                        if (backATdatas.size() > 0) {
                            byte[] buffer = backATdatas.remove(0);
                            handlerInstruct(buffer);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        getData();
                    }
                });
    }

    /**
     * Can be called from any thread: EventBus delivers the WRITE event to onMessageEvent on the
     * main thread, which appends the bytes to the command queue for the loop to send.
     */
    public static void sendData(byte[] buffer) {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.WRITE);
        event.setBuffer(buffer);
        EventBus.getDefault().post(event);
    }

    /**
     * Parses one device packet and reports its content. BaseInstruct supplies a data type and a
     * payload whose first byte picks the message within that type. Each branch either builds the
     * matching response class or reads payload bytes directly. Any exception, such as one from a
     * short payload or a rejected file name, is caught at the end, so a malformed packet is logged
     * and dropped without stopping the loop.
     */
    private void handlerInstruct(byte[] buffer) {
        try {
            PNoteLogger.e("backATdatas:" + ByteUtils.bytesToHex(buffer));
            BaseInstruct baseInstruct = new BaseInstruct(buffer);
            switch (baseInstruct.getDataType()) {
                case 0://通用数据
                    PNoteLogger.e("backATdatas:" + ByteUtils.bytesToHex(buffer));
                    // A type 0 subtype with no case here is ignored.
                    switch (baseInstruct.getData()[0]) {
                        case 2://存储空间
                            SizeResponseInstruct sizeInstruct = new SizeResponseInstruct(buffer);
                            BackJsonEncapsulation.backSpaceJson(sizeInstruct.getResidueSpace(), sizeInstruct.getTotalSpace());
                            break;
                        case 4://电量
                            CBCResponseInstruct cbcInstruct = new CBCResponseInstruct(buffer);
                            BackJsonEncapsulation.backCbcJson(cbcInstruct.getCbc());
                            break;
                        case 11://版本
                            DeviceVersionResponseInstruct versionInstruct = new DeviceVersionResponseInstruct(buffer);
                            BackJsonEncapsulation.backGetVersionJson(versionInstruct.getDeviceVersion());
                            break;
                        case 13://SN
                            SnDataResponseInstruct snDataResponseInstruct = new SnDataResponseInstruct(buffer);
                            BackJsonEncapsulation.backSnJson(snDataResponseInstruct.getSnData());
                            break;
                        case 20://WiFi状态
                            WiFiDataResponseInstruct wiFiDataResponseInstruct = new WiFiDataResponseInstruct(buffer);
                            BackJsonEncapsulation.backWiFiStateJson(wiFiDataResponseInstruct.getState(), wiFiDataResponseInstruct.getWifiNameData());
                            break;
                        // Subtype 22 is reported as WiFi status 1, and this side's TCP socket is
                        // closed and dropped.
                        case 22://WiFi已连接
                            BackJsonEncapsulation.backWiFiStateJson(1, "");
                            if (wiFiSocket != null) {
                                wiFiSocket.disconnect();
                                wiFiSocket = null;
                            }
                            break;
                        case 23://WiFi已断开
                            BackJsonEncapsulation.backWiFiStateJson(4, "");
                            break;
                    }
                    break;
                case 1://录音数据
                    // Subtype 0 carries a file name and subtype 1 a chunk of live audio; other
                    // subtypes are ignored.
                    if (baseInstruct.getData()[0] == 0) {
                        PNoteLogger.e("backATdatas:" + ByteUtils.bytesToHex(buffer));
                        byte[] dst = new byte[baseInstruct.getData().length - 1];
                        System.arraycopy(baseInstruct.getData(), 1, dst, 0, baseInstruct.getData().length - 1);
                        // replaceAll takes a regex, so ".opus" matches any character followed by
                        // opus, and the second pass removes every dot left. For example,
                        // rec_01.opus becomes rec_01, and then rec_01.pcm below.
                        String fileName = deviceFileName(new String(dst).replaceAll(".opus", "").replaceAll("\\.", ""));
                        // This applies only while recording. The previous PCM file is deleted,
                        // recording continues into a new file named after the device's file, and
                        // the new name is reported.
                        if (fileName != null && fileName.length() > 0 && isRecording) {
                            FileUtil.deleteFile(this, pcmFileName);
                            FileUtil.createFile(this, (pcmFileName = fileName + ".pcm"));
                            BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName);
                        }
                    } else if (baseInstruct.getData()[0] == 1) {
                        RealTimeResponseInstruct responseInstruct = new RealTimeResponseInstruct(buffer);
                        handlerRecordDataInstruction(responseInstruct.getAudioData());
                    }
                    break;
                case 3://录音状态
                    PNoteLogger.e("backATdatas:" + ByteUtils.bytesToHex(buffer));
                    switch (baseInstruct.getData()[0]) {
                        case 20://录音状态
                            DeviceStateResponseInstruct stateInstruct = new DeviceStateResponseInstruct(buffer);
                            BackJsonEncapsulation.backRecordStateStateJson("" + stateInstruct.getDeviceState());
                            break;
                        case 22://录音时长
                            byte[] ss = new byte[2];
                            System.arraycopy(baseInstruct.getData(), 1, ss, 0, 2);
                            // Payload bytes 1 to 2 are read as a short and bytes 3 to 6 as a
                            // little-endian int. A payload shorter than 7 bytes throws, and the
                            // catch drops the packet.
                            short sencodTime = ByteUtils.getShort(ss, false);
                            byte[] minTime = new byte[4];
                            System.arraycopy(baseInstruct.getData(), 3, minTime, 0, 4);
                            int minuteTime = ByteUtils.byteArrayToIntLittleEndian(minTime);
                            BackJsonEncapsulation.backRecordTimeJson(sencodTime, minuteTime);
                            break;
                        case 24://录音文件名
                            byte[] fileNameBytes = new byte[baseInstruct.getData().length - 1];
                            System.arraycopy(baseInstruct.getData(), 1, fileNameBytes, 0, baseInstruct.getData().length - 1);
                            // The UTF-8 name is reported with every "opus" replaced by "pcm":
                            // a.opus becomes a.pcm.
                            BackJsonEncapsulation.backRecordNameJson(new String(fileNameBytes, "UTF-8").replaceAll("opus", "pcm"));
                            break;
                        case 26://增益
                            BackJsonEncapsulation.backGainJson(baseInstruct.getData()[1]);
                            break;
                        case 28://设置增益结果
                            BackJsonEncapsulation.backSetGainJson(baseInstruct.getData()[1]);
                            break;
                        // Any other type 3 subtype is passed on as a device button event carrying
                        // the subtype byte.
                        default:
                            BackJsonEncapsulation.deviceRecordBtnEventJson(baseInstruct.getData()[0]);
                            break;
                    }
                    break;
                case 2://文件数据
                    switch (baseInstruct.getData()[0]) {
                        case 1://文件列表
                            PNoteLogger.e("backATdatas:" + ByteUtils.bytesToHex(buffer));
                            FileListResponseInstruct fileListResponseInstruct = new FileListResponseInstruct(buffer);
                            BackJsonEncapsulation.backRecordFileJson(fileListResponseInstruct.getPenFileInfoList(), 0);
                            break;
                        // Failure is reported as an empty list with status 1, while a real list is
                        // reported with status 0.
                        case 18://文件列表获取失败
                            BackJsonEncapsulation.backRecordFileJson(new ArrayList<>(), 1);
                            break;
                        case 3://文件名
                            PNoteLogger.e("保存:" + ByteUtils.bytesToHex(buffer));
                            FileNameResponseInstruct fileNameResponseInstruct = new FileNameResponseInstruct(buffer);
                            // deviceFileName keeps only the last path element, and opus is then
                            // replaced by pcm. A new file is created and the counters reset before
                            // the first progress report, which uses status 4.
                            mp3FileName = deviceFileName(fileNameResponseInstruct.getFileName());
                            mp3FileName = mp3FileName.replaceAll("opus", "pcm");
                            progress = 0;
                            tranferCount = 0;
                            FileUtil.createFile(this, mp3FileName);
                            BackJsonEncapsulation.backRecordTransferJson( WindBluetoothService.this, 4, mp3FileName, progress);
                            break;
                        case 4://文件内容
                            FileDataResponseInstruct fileDataResponseInstruct = new FileDataResponseInstruct(buffer);
                            byte[] in = fileDataResponseInstruct.getAudioData();
                            // Audio arrives as 40-byte Opus packets, each decoded on its own and
                            // appended to the temp file during a ranged transfer, or to the main
                            // file otherwise. For example, a 120-byte payload gives three packets.
                            // The loop expects a multiple of 40; a shorter last slice makes
                            // arraycopy throw into the catch after the earlier packets are
                            // written, and the counters below are then not updated.
                            for (int i = 0; i < in.length; i += 40) {
                                byte[] tmp = new byte[40];
                                System.arraycopy(in, i, tmp, 0, 40);
                                byte[] pcm = opusCodec.decode(tmp);
                                if (isTransferJoint) {
                                    FileUtil.writeDataToFile(this, jointMp3FileName, pcm);
                                } else {
                                    FileUtil.writeDataToFile(this, mp3FileName, pcm);
                                }
                            }
                            tranferCount++;
                            progress += fileDataResponseInstruct.getAudioData().length;
                            // tranferCount reaches 101 before it exceeds 100, so progress is
                            // reported on every 101st packet, plus once more at the end.
                            if (tranferCount > 100) {
                                tranferCount = 0;
                                BackJsonEncapsulation.backRecordTransferJson( WindBluetoothService.this, 4, mp3FileName, progress);
                            }
                            break;
                        case 5://文件结束
                            PNoteLogger.e("完成:" + ByteUtils.bytesToHex(buffer) + "大小:" + progress);
                            FileEndResponseInstruct fileEndResponseInstruct = new FileEndResponseInstruct(buffer);
                            // End status 0 passes the temp and main files to mergeTwoFiles and
                            // then deletes the temp file; any other status only deletes the temp
                            // file. Either way, the status itself is reported along with the final
                            // byte count.
                            if (fileEndResponseInstruct.getFileEnd() == 0) {
                                if (isTransferJoint) {
                                    FileUtil.mergeTwoFiles(this,jointMp3FileName,mp3FileName);
                                    FileUtil.deleteFile(WindBluetoothService.this,jointMp3FileName);
                                }
                            } else {
                                if (isTransferJoint) {
                                    FileUtil.deleteFile(WindBluetoothService.this,jointMp3FileName);//删除缓存
                                }
                            }
                            BackJsonEncapsulation.backRecordTransferJson( WindBluetoothService.this, fileEndResponseInstruct.getFileEnd(), mp3FileName, progress);

                            break;
                        // Both subtypes report payload byte 1 as the delete result.
                        case 10:
                        case 13://删除结果
                            BackJsonEncapsulation.backDeleteJson(baseInstruct.getData()[1]);
                            break;
                        default:
                            break;
                    }

                    break;
                // OTA replies carry one result byte after the subtype, except the version reply,
                // which is parsed by DeviceVersionResponseInstruct.
                case 4://OTA
                    PNoteLogger.e("OTA:" + ByteUtils.bytesToHex(buffer));
                    switch (baseInstruct.getData()[0]) {
                        case 1://版本号
                            DeviceVersionResponseInstruct deviceVersionResponseInstruct = new DeviceVersionResponseInstruct(buffer);
                            BackJsonEncapsulation.backGetVersionCodeJson(deviceVersionResponseInstruct.getDeviceVersion());
                            break;
                        case 3://进入OTA模式
                            BackJsonEncapsulation.backGoToJson(baseInstruct.getData()[1]);
                            break;
                        case 6://数据接收确认
                            BackJsonEncapsulation.backDataReceiveJson(baseInstruct.getData()[1]);
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops any directory part of a device-supplied name: dir/x.opus gives x.opus. The names "."
     * and ".." are rejected with IllegalArgumentException, which handlerInstruct's catch absorbs;
     * null returns null, and an empty name returns empty.
     */
    private static String deviceFileName(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (base.equals(".") || base.equals("..")) {
            throw new IllegalArgumentException("invalid file name: " + name);
        }
        return base;
    }

    /**
     * Decodes live audio only while isRecording is set. Each 40-byte packet becomes PCM, which is
     * appended to pcmFileName and, if a recognition socket is held, sent on the io scheduler.
     * isPauseRecord is not checked here.
     */
    private void handlerRecordDataInstruction(byte[] bytes) {
        if (isRecording) {
            for (int i = 0; i < bytes.length; i += 40) {
                byte[] tmp = new byte[40];
                System.arraycopy(bytes, i, tmp, 0, 40);
                byte[] pcm = opusCodec.decode(tmp);
                FileUtil.writeDataToFile(this, pcmFileName, pcm);
                //socket
                WebSocket socket = webSocket;
                if (socket != null) {
                    Observable.just(pcm).observeOn(Schedulers.io())
                            .doOnNext(e -> socket.send(pcm)).subscribe();
                }
            }
        }
    }

    //初始化语音识别socket
    private void initSocket() {
        gson = new Gson();
        // Connects to the URL current at the time of the call, and each call makes a new
        // connection. On success this service receives both text and binary frames from it.
        AsyncHttpClient.getDefaultInstance().websocket(asrUrl, (String) null, new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                // A socket still held is closed before the field is replaced. When the connection
                // fails, webSocket is set to null, so the audio and stop paths skip sending.
                if (WindBluetoothService.this.webSocket != null) {
                    WindBluetoothService.this.webSocket.close();
                }
                if (ex != null) {
                    WindBluetoothService.this.webSocket = null;
                    ex.printStackTrace();
                    return;
                }
                WindBluetoothService.this.webSocket = webSocket;
                webSocket.setStringCallback(WindBluetoothService.this);
                webSocket.setDataCallback(WindBluetoothService.this);
            }
        });
    }

    //数据长连接
    private void initWiFiSocket() {
        // Sets up the instance from getInstance with the values passed here: heartbeat byte 0x01
        // at 30000, a 1 MiB temp buffer, a 5000 connect timeout and up to 5 reconnects.
        wiFiSocket = LongSocketClient.getInstance()
                .setDebugLogEnable(true)
                .setHeartbeatConfig(30000, new byte[]{0x01})
                .setMaxTempBufferSize(1024 * 1024)
                .setConnectTimeout(5000)
                .setMaxReconnectCount(5);

        // Callbacks go to this service, so received bytes land in backATdatas through
        // onReceiveBytes, and status changes become WiFi status reports 2 and 3.
        wiFiSocket.init(WindDefine.wifiHost, 27689, this);
        wiFiSocket.connect();
    }

    /**
     * Each recognition result is reported along with the current record state and PCM file name.
     */
    @Override
    public void onStringAvailable(String s) {
        BackJsonEncapsulation.backRecordJson(this, s, deviceInfo.recordState, pcmFileName);
        PNoteLogger.e("onStringAvailable:" + s);
    }

    /**
     * Binary frames are not used; the buffer is only recycled.
     */
    @Override
    public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
        PNoteLogger.e("onDataAvailable");
        byteBufferList.recycle();
    }

    private void recordClose() {
        // The stopped recording's socket is taken from the field now, so a recording started
        // within the 2 s keeps its own. The task cancels its own timer, so it runs once, 2 s after
        // scheduling.
        WebSocket closing = webSocket;
        webSocket = null;
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (closing != null) {
                    closing.close();
                }
            }
        };
        timer.schedule(timerTask, 2000, 2000);
    }

    /**
     * Walks advertising data as length-type-value structures and returns the value of the first
     * structure of type 0xFF, which is manufacturer data in the Bluetooth format, or null if there
     * is none. Each length byte counts the type byte plus the value, and a zero length ends the
     * walk. For example, in 02 01 06 03 FF 12 34 the first structure is type 01 with value 06, and
     * the second is type FF, so 12 34 is returned.
     */
    private byte[] parseScanRecord(byte[] scanRecord) {
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index++] & 0xFF;
            if (length == 0) break;
            int type = scanRecord[index++] & 0xFF;
            // copyOfRange pads with zero bytes when a structure's length runs past the end of the
            // array.
            byte[] value = Arrays.copyOfRange(scanRecord, index, index + length - 1);
            index += length - 1;
            if (type == 0xff) {
                return value;  // Assuming type 0xFF is the one you're interested in
            }
        }
        return null;
    }


    //通知
    private void notifyByDevice(RxBleConnection rxBleConnection) {
        // Subscribes to the main notify characteristic. setupNotification emits an Observable of
        // values, and the identity flatMap flattens it into a plain stream of byte arrays. Each
        // value is queued on backATdatas from the io scheduler for the command loop to parse.
        notifyDisposable = rxBleConnection.setupNotification(notifyBluetoothGattCharacteristic)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> observable) {
                        return observable;
                    }
                })
                .subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) {
                        backATdatas.add(bytes);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }

    //录音数据通知
    private void recordDataNotifyByDevice(RxBleConnection rxBleConnection) {
        // Same pattern as notifyByDevice for the recording-data characteristic, feeding the same
        // queue, so audio packets are parsed in order with other replies.
        reocordDataNotifyDisposable = rxBleConnection.setupNotification(reocordDataNotifyBluetoothGattCharacteristic)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> observable) {
                        return observable;
                    }
                })
                .subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) {
                        backATdatas.add(bytes);
                    }
                });
    }

    //ota通知
    private void notifyOtaByDevice(RxBleConnection rxBleConnection) {
        // Same pattern for the OTA characteristic, whose replies reach the type 4 branch of
        // handlerInstruct.
        otaDisposable = rxBleConnection.setupNotification(otaBluetoothGattCharacteristic)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> observable) {
                        return observable;
                    }
                })
                .subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) {
                        backATdatas.add(bytes);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Writes one command to the write characteristic, returning silently when there is no link or
     * the characteristic was not found. Payloads over 256 bytes go to ByteUtils.splitBytes with
     * 256, and each piece is written as its own request; a payload of exactly 256 bytes goes in
     * one write. Results are only logged, and a failed write does not put the command back in the
     * queue.
     */
    @SuppressLint("CheckResult")
    private void writeToDevice(byte[] bytes) {
        if (rxBleConnection == null || writeBluetoothGattCharacteristic == null) return;
        if (bytes.length > 256) {
            List<byte[]> newBytes = ByteUtils.splitBytes(bytes, 256);
            for (byte[] tmp : newBytes) {
                rxBleConnection.writeCharacteristic(writeBluetoothGattCharacteristic, tmp).subscribe(
                        new Consumer<byte[]>() {
                            @Override
                            public void accept(byte[] bs) {
                                PNoteLogger.e("WIRTE:" + ByteUtils.bytesToHex(bs));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                            }
                        });
            }
        } else {
            rxBleConnection.writeCharacteristic(writeBluetoothGattCharacteristic, bytes).subscribe(
                    new Consumer<byte[]>() {
                        @Override
                        public void accept(byte[] bs) {
                            PNoteLogger.e("WIRTE:" + ByteUtils.bytesToHex(bs));
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    });
        }
    }

    /**
     * Same write path for the OTA characteristic, used by the OTA requests and by the BLE branch
     * of sendOtaDataToDevice.
     */
    @SuppressLint("CheckResult")
    private void writeOTADataToDevice(byte[] bytes) {
        if (rxBleConnection == null || otaBluetoothGattCharacteristic == null) return;
        if (bytes.length > 256) {
            List<byte[]> newBytes = ByteUtils.splitBytes(bytes, 256);
            for (byte[] tmp : newBytes) {
                rxBleConnection.writeCharacteristic(otaBluetoothGattCharacteristic, tmp).subscribe(
                        new Consumer<byte[]>() {
                            @Override
                            public void accept(byte[] bs) {
                                PNoteLogger.e("OTA WIRTE:" + ByteUtils.bytesToHex(bs));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                            }
                        });
            }
        } else {
            rxBleConnection.writeCharacteristic(otaBluetoothGattCharacteristic, bytes).subscribe(
                    new Consumer<byte[]>() {
                        @Override
                        public void accept(byte[] bs) {
                            PNoteLogger.e("OTA WIRTE:" + ByteUtils.bytesToHex(bs));
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    });
        }
    }


    //pcm转mp3
    private void pcmToMp3() {
        // Converts pcmFileName into an MP3 at the save path of mp3FileName in one pass. The whole
        // PCM file is read as shorts into a single chunk, the encoder is woken, marked finished
        // and woken again, and then started with deletePcmFile as its completion callback. Any
        // failure is only logged.
        try {
            String mp3Path = FileUtil.getSavePath(WindBluetoothService.this, mp3FileName);
            File mp3File = new File(mp3Path);
            AudioEncoder audioEncoder = new AudioEncoder(mp3File, FileUtil.getFileSize(WindBluetoothService.this, pcmFileName));
            short[] pcmBytes = FileUtil.readFile(WindBluetoothService.this, pcmFileName);
            int chunkSize = pcmBytes.length;
            PcmChunk chunk = new PcmChunk();
            chunk.data = pcmBytes.clone();
            chunk.size = chunkSize;
            audioEncoder.chunks.add(chunk);
            // notify must be called while holding the encoder's monitor, which is why each call
            // sits in a synchronized block.
            synchronized (audioEncoder) {
                audioEncoder.notify();
            }
            audioEncoder.isFinished = true;
            synchronized (audioEncoder) {
                audioEncoder.notify();
            }
            //转换完成后删除pcm文件
            audioEncoder.callback = this::deletePcmFile;
            // deletePcmFile reads pcmFileName when the callback fires, so it deletes whichever
            // file the field names at that moment.
            audioEncoder.start();

        } catch (Exception e) {
            PNoteLogger.e(e.getMessage());
        }
    }

    /**
     * Starts a fresh low-latency scan for devices that advertise the service UUID, replacing any
     * running scan and clearing the list of seen devices. Each device is reported once, on its
     * first result, with a number taken from its manufacturer data; later results for the same MAC
     * are ignored. A scan error reports the current connection state.
     */
    private void scanDevice() {
        PNoteLogger.e("scanDevice");
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }
        scanResultList.clear();
        scanDisposable = rxBleClient.scanBleDevices(new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY) // 设置扫描模式
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build(),
                new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString("000AE20-0000-1000-8000-00805F9B34FB"))
                        .build()).subscribe(new Consumer<ScanResult>() {
            @Override
            public void accept(ScanResult scanResult) throws Exception {
                String mac = scanResult.getBleDevice().getMacAddress();
                boolean isHave = false;
                for (int i = 0; i < scanResultList.size(); i++) {
                    ScanResult tmp = scanResultList.get(i);
                    if (tmp.getBleDevice().getMacAddress().equals(mac)) {
                        isHave = true;
                        break;
                    }
                }
                // The first manufacturer-data byte is XORed with 0x35, so 0x36 gives 3. The byte
                // is signed, so 0x80 gives -128 ^ 0x35 = -75. With no manufacturer data the number
                // stays 0.
                byte[] data = scanResult.getScanRecord().getBytes();
                byte[] bytes = parseScanRecord(data);
                int count = 0;
                if (bytes != null) {
                    count = bytes[0];
                    count = 0x35 ^ count;
                }
                if (!isHave) {
                    scanResultList.add(scanResult);
                    BackJsonEncapsulation.backSeachJson(scanResult.getBleDevice().getName(), scanResult.getBleDevice().getMacAddress(), count);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected);
            }
        });
    }

    /**
     * Main entry point for app requests, delivered on the main thread. Device commands are
     * appended to the commands deque and sent later by the loop, while OTA requests write straight
     * to the OTA characteristic. Recording requests also manage the PCM file, the record state and
     * the recognition socket.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BluetoothEvent event) {
        PNoteLogger.e("onMessageEvent: " + event.getBluetoothType());
        switch (event.getBluetoothType()) {
            case DEVICESTATE:
            case ISCONNECTBLE:
                BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected);
                break;
            // Both this case and BACKSCAN restart the scan, which clears the list of seen devices.
            case SCAN:
                isUserScan = false;
                scanDevice();
                break;
            case BACKSCAN:
                if (deviceInfo.isConnected) {
                    BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected);
                } else {
                    isUserScan = false;
                    scanDevice();
                }
                break;
            // STOPSCAN and CANCLESCAN both just end the running scan.
            case STOPSCAN:
                if (scanDisposable != null && !scanDisposable.isDisposed()) {
                    scanDisposable.dispose();
                }
                break;
            case CANCLESCAN:
                if (scanDisposable != null && !scanDisposable.isDisposed()) {
                    scanDisposable.dispose();
                }
                break;
            // Recording and transfer flags are reset before connecting. The MAC is decoded from
            // the event buffer with the platform charset and must match a device from the current
            // scan; otherwise a not-connected report carrying the requested MAC is sent.
            case CONNECT:
                isTransferJoint = false;
                isRecording = false;
                isPauseRecord = false;
                if (deviceInfo.isConnected) {
                    BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected);
                } else {
                    String MAC = new String(event.getBuffer());
                    boolean isHave = false;
                    for (int i = 0; i < scanResultList.size(); i++) {
                        ScanResult scanResult = scanResultList.get(i);
                        RxBleDevice device = scanResult.getBleDevice();
                        if (device.getMacAddress() != null && device.getMacAddress().equals(MAC)) {
                            isHave = true;
                            connectToDevice(scanResult);
                            break;
                        }
                    }
                    if (!isHave) {
                        BackJsonEncapsulation.backConnectJson(deviceInfo.name, MAC, deviceInfo.isConnected);
                    }
                }
                break;
            case DISCONNECT:
                disconnect();
                break;
            // Raw bytes from sendData are queued unchanged.
            case WRITE:
                commands.addLast(event.getBuffer());
                break;
            case GETFILELIST:
                commands.addLast(Cmd.getAudioList().getData());
                break;
            // When getOtherBuffer1 is set, the request is ranged. Content then goes to a temp file
            // named "temp_" plus the requested name (a.opus gives temp_a.opus), which is recreated
            // empty, and parseInt throws if getOtherBuffer is not numeric. Otherwise the whole
            // file is requested and written to the name from the device's file-name packet.
            case TRANSFERFILE:
                progress = 0;
                tranferCount = 0;
                isTransferJoint = false;
                fromIndex = -1;
                String to = event.getOtherBuffer1();
                if (to != null) {
                    isTransferJoint = true;
                    try {
                        // UTF-8 is always supported, so the catch below does not run in practice.
                        jointMp3FileName = new String(event.getBuffer(), "UTF-8");
                        jointMp3FileName = "temp_" + jointMp3FileName;
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    FileUtil.deleteFile(this, jointMp3FileName);
                    FileUtil.createFile(this, jointMp3FileName);
                    fromIndex = Integer.parseInt(event.getOtherBuffer());
                    PNoteLogger.e("TRANSFERFILE:name" + jointMp3FileName + ",fromIndex:" + fromIndex + ",end:" + to);
                    commands.addLast(Cmd.getFileDataByFromToEnd(event.getBuffer(), event.getOtherBuffer(), to).getData());
                } else {
                    PNoteLogger.e("TRANSFERFILE1:name" + jointMp3FileName);
                    commands.addLast(Cmd.getFileData(event.getBuffer(), event.getOtherBuffer()).getData());
                }
                break;
            case STOPTRANSFERFILE:
                isTransferJoint = false;
                commands.addLast(Cmd.stopFileInput().getData());
                break;
            case DELETEFILE:
                commands.addLast(Cmd.delFileData(event.getBuffer()).getData());
                break;
            case DELETEALLFILE:
                commands.addLast(Cmd.delAllFileData().getData());
                break;
            case GETCBC:
                commands.addLast(Cmd.getBattery().getData());
                break;
            case GETDEVICEVERSION:
                commands.addLast(Cmd.getVersion().getData());
                break;
            // Only the first buffer byte is sent.
            case SENDAPPSHOWSTATE:
                byte[] state = event.getBuffer();
                commands.addLast(Cmd.sendAppShowState(state[0]).getData());
                break;
            case SyncTime:
                commands.addLast(Cmd.syncTime(event.getBuffer()).getData());
                break;
            // All three events start local recording. A given name is used as is and is only
            // created when isBufBoolean is true; a missing name becomes the current epoch
            // milliseconds plus .pcm. Each start opens a new recognition socket.
            // STARTRECORDONLYAPP sends the device no command.
            case STARTRECORD:
            case STARTBTNBACKRECORD:
            case STARTRECORDONLYAPP:
                isPauseRecord = false;
                isRecording = true;
                byte[] recordName = event.getBuffer();
                if (recordName != null) {
                    pcmFileName = new String(recordName);
                    if (event.isBufBoolean()) {
                        FileUtil.createFile(this, pcmFileName);
                    }
                    BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName);
                } else {
                    pcmFileName = System.currentTimeMillis() + ".pcm";
                    FileUtil.createFile(this, pcmFileName);
                }
                initSocket();
                deviceInfo.recordState = 1;//录音中
                if (event.getBluetoothType() == BluetoothType.STARTBTNBACKRECORD) {
                    byte[] data = Cmd.startBtnBackRecord().getData();
                    commands.addLast(data);
                } else if (event.getBluetoothType() == BluetoothType.STARTRECORD) {
                    byte[] data = Cmd.startRecord().getData();
                    commands.addLast(data);
                }
                break;
            case PAUSERECORD:
            case PAUSEBTNBACKRECORD:
                deviceInfo.recordState = 2;//暂停
                byte[] data;
                if (event.getBluetoothType() == BluetoothType.PAUSEBTNBACKRECORD) {
                    data = Cmd.pauseBtnBackRecord().getData();
                } else {
                    data = Cmd.pauseRecord().getData();
                }
                commands.addLast(data);
                BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName);
                // isPauseRecord is set before the timer starts because the timer's first run is
                // immediate and cancels the timer when the flag is false.
                isPauseRecord = true;
                // While paused, a block of silence is sent to the recognition server every second.
                sendNullDataToServer();
                break;
            // Clearing isPauseRecord makes the silence timer cancel itself on its next tick.
            case CONTINUERECORD:
            case CONTINUEBTNBACKRECORD:
                isPauseRecord = false;
                deviceInfo.recordState = 1;//录音中
                byte[] bytes;
                if (event.getBluetoothType() == BluetoothType.CONTINUEBTNBACKRECORD) {
                    bytes = Cmd.continueBtnBackRecord().getData();
                } else {
                    bytes = Cmd.continueRecord().getData();
                }
                commands.addLast(bytes);
                BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName);
                break;
            // Record state 0 is reported before the stop command is queued. "end" is sent both as
            // a binary frame and as a text frame. recordClose then detaches the socket and closes
            // it two seconds later, and during that time replies still reach onStringAvailable.
            case STOPRECORD:
            case STOPBTNBACKRECORD:
                isPauseRecord = false;
                isRecording = false;
                deviceInfo.recordState = 0;//停止
                BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName);
                byte[] bytes1;
                if (event.getBluetoothType() == BluetoothType.STOPBTNBACKRECORD) {
                    bytes1 = Cmd.stopBtnBackRecord().getData();
                } else {
                    bytes1 = Cmd.stopRecord().getData();
                }
                commands.addLast(bytes1);

                byte[] end = "end".getBytes(StandardCharsets.UTF_8);
                if (webSocket != null && end != null) {
                    webSocket.send(end);
                    webSocket.send("end");
                }

                recordClose();
                break;
            case GetSn:
                commands.addLast(Cmd.getSnData().getData());
                break;
            // The first byte selects the URL suffix. The new URL is used at the next initSocket
            // call, such as the next recording start.
            case SettingsLanguage:
                byte[] changeName = event.getBuffer();
                if (changeName != null) {
                    changeUrlString(changeName[0]);
                }
                break;
            // Resets to the base URL without a suffix, again only for the next connection.
            case SettingsUrl:
                asrUrl = WindDefine.asrUrl;
                break;
            // Unlike the two cases above, this one closes the current socket and reconnects now
            // using the base URL.
            case ChangeUrl:
                if (webSocket != null) {
                    webSocket.close();
                    webSocket = null;
                }
                asrUrl = WindDefine.asrUrl;
                initSocket();
                break;
            case GETDEVICESTATE:
                commands.addLast(Cmd.getDeviceStateData().getData());
                break;
            case GETRECORDTIME:
                commands.addLast(Cmd.getRecordTime().getData());
                break;
            case GETRECORDFILENAME:
                commands.addLast(Cmd.getRecordFileName().getData());
                break;
            case OPENWIFI:
                commands.addLast(Cmd.openWiFi().getData());
                break;
            case CLOSEWIFI:
                commands.addLast(Cmd.closeWiFi().getData());
                break;
            // Reports 2 when the TCP socket exists and is connected, and 3 otherwise; these are
            // the same codes that onConnectSuccess and onDisconnect use.
            case WIFISTATE:
                if (wiFiSocket != null) {
                    if (wiFiSocket.isConnected()) {
                        BackJsonEncapsulation.backWiFiStateJson(2, "");
                    } else {
                        BackJsonEncapsulation.backWiFiStateJson(3, "");
                    }
                } else {
                    BackJsonEncapsulation.backWiFiStateJson(3, "");
                }
                break;
            case CONNECTWIFI:
                initWiFiSocket();
                break;
            case DISCONNECTWIFI:
                if (wiFiSocket != null) {
                    wiFiSocket.disconnect();
                    wiFiSocket = null;
                }
                break;
            // Feeds a buffer straight into the parser on the main thread, skipping the reply
            // queue.
            case TESTBUF:
                byte[] testBuf = event.getBuffer();
                handlerInstruct(testBuf);
                break;
            case GETDEVICECAPACITY:
                commands.addLast(Cmd.getSize().getData());
                break;
            case GETDEVICEGAIN:
                commands.addLast(Cmd.getCurDeviceGain().getData());
                break;
            // The first buffer byte is the gain value; an empty buffer throws.
            case SETDEVICEGAIN:
                byte i = event.getBuffer()[0];
                commands.addLast(Cmd.setCurDeviceGain(i).getData());
                break;
            // The three OTA requests bypass the command queue: the first two write at once, and
            // SENDFILEDATA starts the sender thread.
            case GETDEVICEVERSIONCODE:
                Cmd cmd = Cmd.getDeviceVersionCode();
                writeOTADataToDevice(cmd.getData());
                break;
            case REQUESTDEVICEOTAGOTO:
                writeOTADataToDevice(Cmd.requestDeviceGotoOtaMode().getData());
                break;
            case SENDFILEDATA:
                sendOtaDataToDevice(event.getBuffer());
                break;
        }
    }

    /**
     * Completion callback for the MP3 encoder in pcmToMp3.
     */
    private void deletePcmFile() {
        FileUtil.deleteFile(this, pcmFileName);
    }

    /**
     * Receives the states that connectToDevice reposts, on the main thread. CONNECTED marks the
     * device connected, starts the enable check and reports. DISCONNECTED reports and starts a new
     * scan so the device can be found again. The two intermediate states do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState state) {
        switch (state) {
            case CONNECTING:
                break;
            case CONNECTED:
                deviceInfo.isConnected = true;
                isUserScan = false;
                checkInfo();
                BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected);
                break;
            case DISCONNECTED:
                isUserScan = false;
                deviceInfo.isConnected = false;
                BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected);
                scanDevice();
                break;
            case DISCONNECTING:
                break;
        }
    }

    /**
     * Marks the last WiFi send as completed; sendOtaDataToDevice clears the flag before each WiFi
     * send.
     */
    @Override
    public void onSendSuccess(byte[] bytes) {
        isCanSendData = true;
    }

    /**
     * The TCP socket has connected, which is reported as WiFi status 2.
     */
    @Override
    public void onConnectSuccess() {
        BackJsonEncapsulation.backWiFiStateJson(2, "");
    }

    /**
     * Bytes from the TCP socket are parsed the same way as BLE notifications.
     */
    @Override
    public void onReceiveBytes(byte[] bytes) {
        //Add to temp list
        backATdatas.add(bytes);
    }

    @Override
    public void onDisconnect() {
        BackJsonEncapsulation.backWiFiStateJson(3, "");
    }

    @Override
    public void onError(String s) {
        PNoteLogger.e("❌ 错误：" + s);
    }

    /**
     * Device WiFi data joins the same reply queue as every other source.
     */
    @Override
    public void onDeviceWiFiAvailable(byte[] bytes) {
        //Add to temp list
        backATdatas.add(bytes);
    }
    //暂停录音时发送空数据到服务器
    private void sendNullDataToServer() {
        // Starts a one-second timer whose first run is immediate. While isPauseRecord holds, each
        // run sends a 3200-byte zero-filled buffer (1024*3+128) to the recognition socket; the
        // first run after the flag is cleared cancels the timer. Each run reads the socket field
        // again, so nothing is sent once the field is null.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (isPauseRecord) {
                    WebSocket socket = webSocket;
                    if (socket != null) {
                        byte[] pcmData = new byte[1024 * 3 + 128];
                        Observable.just(pcmData).observeOn(Schedulers.io())
                                .doOnNext(e -> socket.send(pcmData)).subscribe();
                    }
                } else {
                    timer.cancel();
                }
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }

    @Override
    public void onProgress(String s) {

    }

    /**
     * Sends an OTA image on a new thread in chunks and picks the transport again for every chunk.
     * Over a connected TCP socket it sends 1024 bytes with a 10 ms pause; otherwise it sends 160
     * bytes with a 100 ms pause to the OTA characteristic. Progress is reported at the start,
     * every 30 chunks and at the end, and after a 500 ms wait a final command built from the image
     * length is sent. If the BLE link drops, the thread ends with neither the final report nor the
     * command.
     */
    private void sendOtaDataToDevice(byte[] data) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                int byteCount = data.length;
                isCanSendData = true;
                int mtuSize = 160;
                int delayTime = 100;
                int progressDelayCount = 0;
                int progress = 0;
                BackJsonEncapsulation.backDataReceiveProgressJson(progress, byteCount);
                //分包发送OTA数据，WiFi已连接时走WiFi
                while (progress < byteCount) {
                    if (!deviceInfo.isConnected) {
                        return;
                    }
                    if (wiFiSocket != null && wiFiSocket.isConnected()) {
                        mtuSize = 1024;
                        delayTime = 10;
                    } else {
                        mtuSize = 160;
                        delayTime = 100;
                    }
                    // The last chunk is cut to the remainder, so 1000 bytes over BLE go as six
                    // 160-byte chunks and one 40-byte chunk.
                    if (progress + mtuSize >= byteCount) {
                        mtuSize = byteCount - progress;
                    }
                    progressDelayCount++;
                    byte[] tmp = new byte[mtuSize];
                    System.arraycopy(data, progress, tmp, 0, mtuSize);

                    if (wiFiSocket != null && wiFiSocket.isConnected()) {
                        isCanSendData = false;
                        wiFiSocket.sendBytes(tmp);
                    } else {
                        writeOTADataToDevice(tmp);
                    }
                    // The value reported is the offset before this chunk is added.
                    if (progressDelayCount >= 30) {
                        BackJsonEncapsulation.backDataReceiveProgressJson(progress, byteCount);
                        progressDelayCount = 0;
                    }
                    progress += mtuSize;
                    try {
                        Thread.sleep(delayTime);
                    } catch (InterruptedException e) {
                        PNoteLogger.e(e.getLocalizedMessage() + "");
                    }
                }
                BackJsonEncapsulation.backDataReceiveProgressJson(byteCount, byteCount);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    PNoteLogger.e(e.getLocalizedMessage() + "");
                }

                // The length is encoded little-endian for the command. An empty image skips the
                // loop and still sends the command, with length 0.
                Cmd sendMD5Cmd = Cmd.sendOtaFileMD5(ByteUtils.intToBytesLittleEndian(byteCount));
                writeOTADataToDevice(sendMD5Cmd.getData());
            }
        };
        thread.start();
    }
}
