/*
 * Decodes the serial number text from a serial number answer.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

import java.nio.charset.StandardCharsets;

/**
 * Serial number answer: the text after data[0].
 */
public class SnDataResponseInstruct extends BaseInstruct {
    public SnDataResponseInstruct(byte[] buffer) {
        super(buffer);
    }

    public String getSnData() {
        // Decoded as UTF-8 with nothing trimmed, so any trailing bytes stay in the string.
        return new String(dataFrom(1), StandardCharsets.UTF_8);
    }
}
