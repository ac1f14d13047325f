/*
 * Gives the audio bytes of one file-transfer packet.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * File transfer data: a run of 40-byte Opus frames after data[0].
 */
public class FileDataResponseInstruct extends BaseInstruct {
    public FileDataResponseInstruct(byte[] buffer) {
        super(buffer);
    }

    public byte[] getAudioData() {
        // Returns a fresh copy without the sub-command byte. Its length is not checked against the
        // frame size.
        return dataFrom(1);
    }
}
