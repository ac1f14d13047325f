/*
 * Extracts the file name that a transfer starts with.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

import java.nio.charset.StandardCharsets;

/**
 * First packet of a file transfer: the file name after data[0].
 */
public class FileNameResponseInstruct extends BaseInstruct {
    public FileNameResponseInstruct(byte[] buffer) {
        super(buffer);
    }

    public String getFileName() {
        // Decodes every byte after the sub-command as UTF-8, with no length prefix and no
        // terminator.
        return new String(dataFrom(1), StandardCharsets.UTF_8);
    }
}
