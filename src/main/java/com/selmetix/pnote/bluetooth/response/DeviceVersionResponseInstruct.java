/*
 * Decodes the text of a version answer.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

import java.nio.charset.StandardCharsets;

/**
 * Version (or OTA version code) answer: the text after data[0].
 */
public class DeviceVersionResponseInstruct extends BaseInstruct {
    public DeviceVersionResponseInstruct(byte[] buffer) {
        super(buffer);
    }

    public String getDeviceVersion() {
        // Every byte after the sub-command is decoded as UTF-8. A packet holding only the
        // sub-command yields a zero-length string.
        return new String(dataFrom(1), StandardCharsets.UTF_8);
    }
}
