/*
 * Gives the app a static command interface for the device. Nearly every method wraps one
 * BluetoothType in a new BluetoothEvent, attaches any argument as bytes, string or boolean fields,
 * and posts it on the default EventBus, and all of them return nothing to the caller. init has to
 * run first to start WindBluetoothService. A plain EventBus post reaches only subscribers
 * registered at that moment, so a command posted before any subscriber registers is delivered to
 * nobody. Two methods also write the shared static WindDefine.asrUrl, and setShowLog changes a
 * static logger flag.
 */
package com.selmetix.pnote.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selmetix.pnote.bluetooth.BluetoothEvent;
import com.selmetix.pnote.bluetooth.BluetoothType;
import com.selmetix.pnote.service.WindBluetoothService;
import com.selmetix.pnote.util.PNoteLogger;
import com.selmetix.pnote.util.WindDefine;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class PNote {

    /**
     * Package-private and static, so it lasts for the whole process; a recreated activity calling
     * init does not start the service a second time.
     */
    static boolean startOk;

    /**
     * 启动蓝牙服务
     *
     * @param context 上下文
     */
    public static void init(Context context) {
        // startOk is set by the first call, so the service is started once.
        if (!startOk) {
            // The flag is set before startService runs, so if that call throws, later init calls
            // do not try again.
            startOk = true;
            Intent intent = new Intent(context, WindBluetoothService.class);
            // An explicit-class Intent, which resolves only if WindBluetoothService is declared in
            // the app manifest.
            context.startService(intent);
        }
    }

    /**
     * 检查权限，未授予时重新申请并返回false
     */
    public static boolean checkPermission(Activity activity) {
        // Returns true only when every permission for the current SDK level is held; otherwise it
        // starts a system request and returns false before the user answers.
        return Permission.checkPermission(activity);
    }

    public static void getDeviceInfo() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.DEVICESTATE);
        EventBus.getDefault().post(event);
    }

    public static void getCBC() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETCBC);
        EventBus.getDefault().post(event);
    }

    /**
     * 停止后台搜索
     */
    public static void stopSearch() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.STOPSCAN);
        EventBus.getDefault().post(event);
    }

    /**
     * 开始后台搜索
     */
    public static void startSearch() {
        PNoteLogger.e("startSearch");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.BACKSCAN);
        EventBus.getDefault().post(event);
    }

    public static void settingsLanguage(int language) {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.SettingsLanguage);
        // The int is cut to its low eight bits, so values from 0 to 255 keep their bit pattern,
        // while 300 arrives as 44.
        event.setBuffer(new byte[]{(byte) language});
        EventBus.getDefault().post(event);
    }

    public static void changeUrlToConnect(String asrUrl) {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.ChangeUrl);
        // The URL travels in the shared static WindDefine.asrUrl rather than in the event. It is
        // set before posting, so a handler that runs during the post reads the new value.
        WindDefine.asrUrl = asrUrl;
        EventBus.getDefault().post(event);
    }

    public static void settingsAsrUrl(String asrUrl) {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.SettingsUrl);
        // Writes WindDefine.asrUrl the same way changeUrlToConnect does; only the BluetoothType
        // posted differs.
        WindDefine.asrUrl = asrUrl;
        EventBus.getDefault().post(event);
    }

    /**
     * 时间同步
     */
    public static void syncTime() {
        // Calendar.getInstance gives local time in the default time zone, so the device receives
        // local wall-clock time.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Seven bytes: the year in two bytes with the low byte first, then month 1 to 12
        // (Calendar.MONTH is 0-based), day, hour 0 to 23, minute and second. For example, 13:05:09
        // ends the array with 13, 5, 9.
        byte[] time = {
                (byte) (year % 256),
                (byte) (year / 256),
                (byte) (now.get(Calendar.MONTH) + 1),
                (byte) (now.get(Calendar.DAY_OF_MONTH)),
                (byte) (now.get(Calendar.HOUR_OF_DAY)),
                (byte) (now.get(Calendar.MINUTE)),
                (byte) (now.get(Calendar.SECOND))
        };
        BluetoothEvent event = new BluetoothEvent(BluetoothType.SyncTime);
        event.setBuffer(time);
        EventBus.getDefault().post(event);
    }

    /**
     * 连接
     *
     * @param name 保留
     */
    public static void connectDevice(String name, String address) {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.CONNECT);
        // The name parameter is never read. The address string is sent as bytes in the platform
        // default charset, and a null address throws NullPointerException before anything is
        // posted.
        event.setBuffer(address.getBytes());
        EventBus.getDefault().post(event);
    }

    /**
     * 断连
     */
    public static void closeConnect() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.DISCONNECT);
        EventBus.getDefault().post(event);
    }

    /**
     * Posts GETRECORDTIME, exactly like getTimeOnlyRecording, so both spellings have the same
     * effect.
     */
    public static void getTimeOnlyRecordimg() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETRECORDTIME);
        EventBus.getDefault().post(event);
    }

    public static void getTimeOnlyRecording() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETRECORDTIME);
        EventBus.getDefault().post(event);
    }

    public static void getFileNameOnlyRecordimg() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETRECORDFILENAME);
        EventBus.getDefault().post(event);
    }

    /**
     * 暂停录音
     */
    public static void pauseRecord() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.PAUSERECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 继续录音
     */
    public static void continueRecord() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.CONTINUERECORD);
        EventBus.getDefault().post(event);
    }

    public static void startRecordOnlyApp(String fileName, boolean isStartAsr) {
        // A null or empty name only logs an error and returns, so no event is posted.
        if (fileName == null || fileName.length() == 0) {
            PNoteLogger.e("startRecordOnlyApp + 文件名称错误");
            return;
        }

        BluetoothEvent event = new BluetoothEvent(BluetoothType.STARTRECORDONLYAPP);
        event.setBuffer(fileName.getBytes());
        // isStartAsr is carried in the event's boolean field alongside the file name bytes.
        event.setBufBoolean(isStartAsr);

        EventBus.getDefault().post(event);
    }

    /**
     * 开始录音
     */
    public static void startRecord() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.STARTRECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 停止录音
     */
    public static void stopRecord() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.STOPRECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 开启录音
     */
    public static void startBtnBackRecord() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.STARTBTNBACKRECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 停止录音
     */
    public static void stopBtnBackRecord() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.STOPBTNBACKRECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 暂停录音
     */
    public static void pauseBtnBackRecord() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.PAUSEBTNBACKRECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 继续录音
     */
    public static void continueBtnBackRecord() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.CONTINUEBTNBACKRECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 获取音频文件列表
     */
    public static void getRecordFileList() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETFILELIST);
        EventBus.getDefault().post(event);
    }

    /**
     * 删除音频文件
     */
    public static void deleteReordFile(String fileName) {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.DELETEFILE);
        // A null fileName throws NullPointerException here, before anything is posted.
        event.setBuffer(fileName.getBytes());
        EventBus.getDefault().post(event);
    }

    /**
     * 删除所有音频文件
     */
    public static void deleteAllReordFile() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.DELETEALLFILE);
        EventBus.getDefault().post(event);
    }

    /**
     * 启动音频文件传输
     */
    public static void startGetFile(String fileName, int offset) {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.TRANSFERFILE);
        try {
            event.setBuffer(fileName.getBytes("UTF-8"));
            // The offset goes as a decimal string in a field separate from the name; for example,
            // 4096 becomes "4096".
            event.setOtherBuffer("" + offset);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice;
            // wrapping the exception keeps the method free of a throws clause.
            throw new RuntimeException(e);
        }
        EventBus.getDefault().post(event);
    }

    public static void startGetFileByFromToEnd(String fileName, int offset, int end) {
        // Posts the same TRANSFERFILE type as startGetFile, with the end position added as a
        // second decimal string; startGetFile never sets that field.
        BluetoothEvent event = new BluetoothEvent(BluetoothType.TRANSFERFILE);
        try {
            PNoteLogger.e("startGetFileByFromToEnd:fileName:" + fileName + ",offset:" + offset + ",end:" + end);
            event.setBuffer(fileName.getBytes("UTF-8"));
            event.setOtherBuffer("" + offset);
            event.setOtherBuffer1("" + end);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        EventBus.getDefault().post(event);
    }

    /**
     * 停止音频传输
     */
    public static void stopGetFile(String name) {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.STOPTRANSFERFILE);
        try {
            // A null name throws NullPointerException here, so no stop event is posted.
            event.setBuffer(name.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        EventBus.getDefault().post(event);
    }

    /**
     * 播放录音
     */
    public static void play() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.PLAYFILE);
        EventBus.getDefault().post(event);
    }

    /**
     * 发送应用显示状态
     */
    public static void sendAppShowState(int state) {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.SENDAPPSHOWSTATE);
        // Only the low byte of state is sent, so 256 arrives as 0.
        event.setBuffer(new byte[]{(byte) state});
        EventBus.getDefault().post(event);
    }

    /**
     * 是否连接蓝牙
     */
    public static void isDeviceConnected() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.ISCONNECTBLE);
        EventBus.getDefault().post(event);
    }

    public static void getDeviceCapacity() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETDEVICECAPACITY);
        EventBus.getDefault().post(event);
    }

    public static void getSn() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GetSn);
        EventBus.getDefault().post(event);
    }

    public static void getRecordState() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETDEVICESTATE);
        EventBus.getDefault().post(event);
    }

    public static void openWiFi() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.OPENWIFI);
        EventBus.getDefault().post(event);
    }

    public static void closeWiFi() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.CLOSEWIFI);
        EventBus.getDefault().post(event);
    }

    public static void connectDeviceWiFi() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.CONNECTWIFI);
        EventBus.getDefault().post(event);
    }

    public static void disconnectDeviceWiFi() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.DISCONNECTWIFI);
        EventBus.getDefault().post(event);
    }

    public static void getDeviceWiFiState() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.WIFISTATE);
        EventBus.getDefault().post(event);
    }

    public static void getDeviceGain() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETDEVICEGAIN);
        EventBus.getDefault().post(event);
    }

    public static void setDeviceGain(int gain) {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.SETDEVICEGAIN);
        // The gain is cut to one byte; MainActivity sends 1, 2 or 3.
        event.setBuffer(new byte[]{(byte) gain});
        EventBus.getDefault().post(event);
    }

    public static void getDeviceVersionCode() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETDEVICEVERSIONCODE);
        EventBus.getDefault().post(event);
    }

    public static void getDeviceVersion() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETDEVICEVERSION);
        EventBus.getDefault().post(event);
    }

    public static void requestDeviceGotoOtaMode() {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.REQUESTDEVICEOTAGOTO);
        EventBus.getDefault().post(event);
    }

    public static void sendOtaFile(byte[] bytes) {
        BluetoothEvent event = new BluetoothEvent(BluetoothType.SENDFILEDATA);
        // The entire byte array goes in one event, and nothing here checks its length or whether
        // it is null.
        event.setBuffer(bytes);
        EventBus.getDefault().post(event);
    }

    /**
     * 设置调试日志显示
     *
     * @param isShowLog 是否显示日志
     */
    public static void setShowLog(boolean isShowLog) {
        // Sets the static field in PNoteLogger directly, so the setting is shared across the
        // process rather than held per caller.
        PNoteLogger.isShowLog = isShowLog;
    }
}
