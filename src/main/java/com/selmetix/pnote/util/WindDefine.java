/*
 * Holds three public static strings that other code reads when it connects to servers and to the
 * pen.
 */
package com.selmetix.pnote.util;

/**
 * Settings: the speech server's base URL (the language flag is appended to it), the pen's WiFi
 * address and the device-check URL.
 */
public class WindDefine {
    /**
     * These are not final, so other code can replace them at runtime before it reads them.
     */
    public static String asrUrl = "ws://127.0.0.1:27690/asr?lang=";
    public static String wifiHost = "192.168.1.1";
    public static String checkUrl = "https://www.device-check.example/belt/device/addDevice";
}
