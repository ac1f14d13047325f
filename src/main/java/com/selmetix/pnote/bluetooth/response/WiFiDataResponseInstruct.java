/*
 * Reads the WiFi state and the network name from a WiFi answer.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

import java.nio.charset.StandardCharsets;

/**
 * WiFi answer: data[1] the state, then the WiFi name.
 */
public class WiFiDataResponseInstruct extends BaseInstruct {
    public WiFiDataResponseInstruct(byte[] buffer) {
        super(buffer);
    }

    public int getState() {
        // Read as a signed, unmasked byte.
        return getData()[1];
    }

    public String getWifiNameData() {
        // Skips the sub-command and the state byte; everything after them is the name, which may
        // be empty.
        return new String(dataFrom(2), StandardCharsets.UTF_8);
    }
}
