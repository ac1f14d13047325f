/*
 * Reads the battery charge from a parsed packet's data.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * Battery answer: data[1] is the charge in percent.
 */
public class CBCResponseInstruct extends BaseInstruct {
    public CBCResponseInstruct(byte[] buffer) {
        super(buffer);
    }

    public int getCbc() {
        // The mask keeps the value in 0..255, so 0xFF reads as 255 rather than -1.
        return getData()[1] & 0xFF;
    }
}
