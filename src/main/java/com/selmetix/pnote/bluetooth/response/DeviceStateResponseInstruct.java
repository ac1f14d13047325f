/*
 * Reads the recording state byte from a parsed packet.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * Record state answer: data[1] is 0 stopped, 1 recording, 2 paused.
 */
public class DeviceStateResponseInstruct extends BaseInstruct {
    public DeviceStateResponseInstruct(byte[] buffer) {
        super(buffer);
    }

    public int getDeviceState() {
        // Not masked, so a byte above 0x7F would come out negative. A data section of one byte
        // throws.
        return getData()[1];
    }
}
