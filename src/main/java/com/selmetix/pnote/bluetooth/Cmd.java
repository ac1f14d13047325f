/*
 * Builds the byte packets sent to the pen. Each static factory picks a type and a sub-command
 * code. The private constructor writes the code byte and then any argument parts, and pack wraps
 * the result in the six-byte header. Callers take the finished packet from getData; a Cmd holds
 * nothing else.
 */
package com.selmetix.pnote.bluetooth;

import com.selmetix.pnote.util.ByteUtils;

import java.io.ByteArrayOutputStream;

/**
 * A request to the pen, framed as BaseInstruct reads it: 0x5A, the data type, two reserved bytes,
 * the little-endian data length, then the data, whose first byte is the sub-command. Each request
 * code sits one below the code of the answer the service parses for it.
 */
public class Cmd {
    /**
     * These go into header byte 1. The code constants below are unique only within one type, so a
     * code means nothing without its type.
     */
    public static final int TYPE_COMMON = 0, TYPE_RECORD_DATA = 1, TYPE_FILE = 2, TYPE_RECORD = 3, TYPE_OTA = 4;

    // TYPE_COMMON
    public static final int GET_SIZE = 1, GET_BATTERY = 3, SYNC_TIME = 5, APP_SHOW_STATE = 7, GET_VERSION = 10,
            GET_SN = 12, OPEN_WIFI = 19, CLOSE_WIFI = 22;
    // TYPE_RECORD; the pen pushes its own button events with these codes too
    public static final int START_RECORD = 1, STOP_RECORD = 2, PAUSE_RECORD = 3, CONTINUE_RECORD = 4,
            START_BTN_RECORD = 5, STOP_BTN_RECORD = 6, PAUSE_BTN_RECORD = 7, CONTINUE_BTN_RECORD = 8,
            GET_RECORD_STATE = 19, GET_RECORD_TIME = 21, GET_RECORD_NAME = 23, GET_GAIN = 25, SET_GAIN = 27;
    // TYPE_FILE
    public static final int GET_FILE_LIST = 0, GET_FILE = 2, GET_FILE_RANGE = 6, STOP_FILE = 7, DELETE_ALL = 9,
            DELETE_FILE = 12;
    // TYPE_OTA
    public static final int GET_VERSION_CODE = 0, GOTO_OTA = 2, OTA_MD5 = 5;

    /**
     * The complete framed packet, built once in the constructor.
     */
    private final byte[] data;

    private Cmd(int type, int code, byte[]... parts) {
        // write(int) keeps only the low 8 bits, so every code must fit in one byte.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(code);
        // Parts are appended in argument order, and that order is the wire layout; for example,
        // the offset comes before the name in getFileData.
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        // The sub-command sits at data index 0, which is packet index 6 once framed.
        data = pack(type, out.toByteArray());
    }

    /**
     * Frames data (sub-command first) of the given type as one packet.
     */
    public static byte[] pack(int type, byte[] data) {
        // Six header bytes plus the data, so a request with no argument is a 7-byte packet.
        byte[] packet = new byte[BaseInstruct.HEADER_LENGTH + data.length];
        // Bytes 2 and 3 are never written and stay zero, as new arrays start zeroed.
        packet[0] = BaseInstruct.MARK;
        packet[1] = (byte) type;
        // Low byte, then high byte, as BaseInstruct decodes them: 300 bytes gives 0x2C, 0x01. A
        // length above 65535 loses its upper bits.
        packet[4] = (byte) data.length;
        packet[5] = (byte) (data.length >> 8);
        // The data must not be null. It is copied, so changing it later leaves the packet as it
        // is.
        System.arraycopy(data, 0, packet, BaseInstruct.HEADER_LENGTH, data.length);
        return packet;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Requests without arguments carry only the code after the header.
     */
    public static Cmd getSize() {
        return new Cmd(TYPE_COMMON, GET_SIZE);
    }

    public static Cmd getBattery() {
        return new Cmd(TYPE_COMMON, GET_BATTERY);
    }

    /**
     * The time bytes follow the code unchanged; their layout is set by the caller.
     */
    public static Cmd syncTime(byte[] time) {
        return new Cmd(TYPE_COMMON, SYNC_TIME, time);
    }

    /**
     * The state travels as one byte after the code.
     */
    public static Cmd sendAppShowState(byte state) {
        return new Cmd(TYPE_COMMON, APP_SHOW_STATE, new byte[]{state});
    }

    public static Cmd getVersion() {
        return new Cmd(TYPE_COMMON, GET_VERSION);
    }

    public static Cmd getSnData() {
        return new Cmd(TYPE_COMMON, GET_SN);
    }

    public static Cmd openWiFi() {
        return new Cmd(TYPE_COMMON, OPEN_WIFI);
    }

    public static Cmd closeWiFi() {
        return new Cmd(TYPE_COMMON, CLOSE_WIFI);
    }

    public static Cmd startRecord() {
        return new Cmd(TYPE_RECORD, START_RECORD);
    }

    public static Cmd stopRecord() {
        return new Cmd(TYPE_RECORD, STOP_RECORD);
    }

    public static Cmd pauseRecord() {
        return new Cmd(TYPE_RECORD, PAUSE_RECORD);
    }

    public static Cmd continueRecord() {
        return new Cmd(TYPE_RECORD, CONTINUE_RECORD);
    }

    public static Cmd startBtnBackRecord() {
        return new Cmd(TYPE_RECORD, START_BTN_RECORD);
    }

    public static Cmd stopBtnBackRecord() {
        return new Cmd(TYPE_RECORD, STOP_BTN_RECORD);
    }

    public static Cmd pauseBtnBackRecord() {
        return new Cmd(TYPE_RECORD, PAUSE_BTN_RECORD);
    }

    public static Cmd continueBtnBackRecord() {
        return new Cmd(TYPE_RECORD, CONTINUE_BTN_RECORD);
    }

    public static Cmd getDeviceStateData() {
        return new Cmd(TYPE_RECORD, GET_RECORD_STATE);
    }

    public static Cmd getRecordTime() {
        return new Cmd(TYPE_RECORD, GET_RECORD_TIME);
    }

    public static Cmd getRecordFileName() {
        return new Cmd(TYPE_RECORD, GET_RECORD_NAME);
    }

    public static Cmd getCurDeviceGain() {
        return new Cmd(TYPE_RECORD, GET_GAIN);
    }

    /**
     * The gain is sent as one raw byte after the code.
     */
    public static Cmd setCurDeviceGain(byte gain) {
        return new Cmd(TYPE_RECORD, SET_GAIN, new byte[]{gain});
    }

    public static Cmd getAudioList() {
        return new Cmd(TYPE_FILE, GET_FILE_LIST);
    }

    /**
     * The offset arrives as decimal text and goes as 4 little-endian bytes before the name.
     */
    public static Cmd getFileData(byte[] name, String offset) {
        // Integer.parseInt throws NumberFormatException when the text is not a decimal int. The
        // text "1024" becomes 00 04 00 00.
        return new Cmd(TYPE_FILE, GET_FILE, ByteUtils.intToBytesLittleEndian(Integer.parseInt(offset)), name);
    }

    public static Cmd getFileDataByFromToEnd(byte[] name, String from, String to) {
        // The data is the code, then from, then to, then the name. Text that fails to parse throws
        // before any packet is built.
        return new Cmd(TYPE_FILE, GET_FILE_RANGE, ByteUtils.intToBytesLittleEndian(Integer.parseInt(from)),
                ByteUtils.intToBytesLittleEndian(Integer.parseInt(to)), name);
    }

    public static Cmd stopFileInput() {
        return new Cmd(TYPE_FILE, STOP_FILE);
    }

    public static Cmd delFileData(byte[] name) {
        // The name has no length prefix, so the packet length alone marks where it ends.
        return new Cmd(TYPE_FILE, DELETE_FILE, name);
    }

    public static Cmd delAllFileData() {
        return new Cmd(TYPE_FILE, DELETE_ALL);
    }

    public static Cmd getDeviceVersionCode() {
        return new Cmd(TYPE_OTA, GET_VERSION_CODE);
    }

    public static Cmd requestDeviceGotoOtaMode() {
        return new Cmd(TYPE_OTA, GOTO_OTA);
    }

    /**
     * Ends an OTA upload; length is the file's byte count as 4 little-endian bytes.
     */
    public static Cmd sendOtaFileMD5(byte[] length) {
        // The given bytes pass through unchecked; their count is not enforced here.
        return new Cmd(TYPE_OTA, OTA_MD5, length);
    }
}
