/*
 * Declares the one callback that receives each raw byte array from the pen's WiFi link.
 */
package com.selmetix.pnote.service;

/**
 * Receives the packets that arrive from the pen over WiFi.
 */
public interface DeviceWiFiDataCallback {
    void onDeviceWiFiAvailable(byte[] bytes);
}
