/*
 * Builds each result as an ordered map, turns it into JSON with one shared Gson and posts the text
 * to the default EventBus, so subscribers receive Strings rather than objects. Each public method
 * fixes the type tag and key names for one kind of answer, and the keys appear in the order of its
 * arguments.
 */
package com.selmetix.pnote.service;

import android.content.Context;

import com.google.gson.Gson;
import com.selmetix.pnote.bean.PenFileInfo;
import com.selmetix.pnote.util.FileUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Reports each answer as one JSON String on the default EventBus: "type" says what it answers,
 * the other keys hold the values it was given.
 */
public class BackJsonEncapsulation {
    /**
     * Shared by every call; Gson instances can be used from several threads at once.
     */
    private static final Gson gson = new Gson();

    private static void post(String type, Object... keysAndValues) {
        // LinkedHashMap keeps insertion order, so "type" is always the first key in the JSON.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", type);
        // Arguments come as key and value pairs with String keys; an odd count runs i + 1 past the
        // end and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // A repeated key overwrites the earlier value but keeps its first position.
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Gson leaves null values out by default, so a null name, text or path removes that key.
        // For example, backCbcJson(80) posts {"type":"cbc","cbc":80}.
        EventBus.getDefault().post(gson.toJson(json));
    }

    public static void backSeachJson(String name, String mac, int count) {
        post("search", "name", name, "mac", mac, "count", count);
    }

    public static void backConnectJson(String name, String mac, boolean isConnected) {
        post("connect", "name", name, "mac", mac, "isConnected", isConnected);
    }

    public static void backSpaceJson(int residueSpace, int totalSpace) {
        post("space", "residueSpace", residueSpace, "totalSpace", totalSpace);
    }

    public static void backCbcJson(int cbc) {
        post("cbc", "cbc", cbc);
    }

    public static void backGetVersionJson(String version) {
        post("version", "version", version);
    }

    public static void backGetVersionCodeJson(String versionCode) {
        post("versionCode", "versionCode", versionCode);
    }

    public static void backSnJson(String sn) {
        post("sn", "sn", sn);
    }

    public static void backWiFiStateJson(int state, String wifiName) {
        post("wifiState", "state", state, "wifiName", wifiName);
    }

    public static void backRecordStateStateJson(String state) {
        post("recordState", "state", state);
    }

    /**
     * The second is a short; Gson writes it as a plain number, as it does the int.
     */
    public static void backRecordTimeJson(short second, int minute) {
        post("recordTime", "second", second, "minute", minute);
    }

    public static void backRecordNameJson(String fileName) {
        post("recordName", "fileName", fileName);
    }

    public static void backGainJson(int gain) {
        post("gain", "gain", gain);
    }

    public static void backSetGainJson(int result) {
        post("setGain", "result", result);
    }

    public static void deviceRecordBtnEventJson(int event) {
        post("recordBtnEvent", "event", event);
    }

    /**
     * text is what the speech server recognised; the path is the PCM file's full path.
     */
    public static void backRecordJson(Context context, String text, int recordState, String pcmFileName) {
        // With a null file name the path is null too, so both keys are left out of the JSON.
        post("record", "text", text, "recordState", recordState, "fileName", pcmFileName,
                "path", pcmFileName == null ? null : FileUtil.getSavePath(context, pcmFileName));
    }

    public static void backRecordFileJson(List<PenFileInfo> files, int code) {
        // Gson writes each PenFileInfo from its fields, giving an array of objects with name and
        // size.
        post("fileList", "code", code, "files", files);
    }

    /**
     * code 4 while the transfer goes on, else the pen's end code.
     */
    public static void backRecordTransferJson(Context context, int code, String fileName, int progress) {
        // The path is built on every call, so fileName must not be null here; new File throws on a
        // null child name.
        post("transfer", "code", code, "fileName", fileName, "path", FileUtil.getSavePath(context, fileName),
                "progress", progress);
    }

    public static void backDeleteJson(int result) {
        post("delete", "result", result);
    }

    public static void backGoToJson(int result) {
        post("otaMode", "result", result);
    }

    public static void backDataReceiveJson(int result) {
        post("otaReceive", "result", result);
    }

    public static void backDataReceiveProgressJson(int progress, int total) {
        // Both values are passed through as given; no percentage is worked out here.
        post("otaProgress", "progress", progress, "total", total);
    }
}
