/*
 * Reads a transfer's end code from its last packet.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * Last packet of a file transfer: data[1] is the end code, 0 for complete.
 */
public class FileEndResponseInstruct extends BaseInstruct {
    public FileEndResponseInstruct(byte[] buffer) {
        super(buffer);
    }

    public int getFileEnd() {
        // Read as a signed, unmasked byte; a data section of one byte throws.
        return getData()[1];
    }
}
