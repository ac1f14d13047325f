/*
 * Reads the pen's free and total storage from a size answer.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;
import com.selmetix.pnote.util.ByteUtils;

import java.util.Arrays;

/**
 * Storage answer: data[1..4] the space left, data[5..8] the total space, little-endian, in KB.
 */
public class SizeResponseInstruct extends BaseInstruct {
    public SizeResponseInstruct(byte[] buffer) {
        super(buffer);
    }

    public int getResidueSpace() {
        // Bytes 00 10 00 00 give 4096. If the data is shorter than 5 bytes, copyOfRange pads with
        // zeros instead of throwing.
        return ByteUtils.byteArrayToIntLittleEndian(Arrays.copyOfRange(getData(), 1, 5));
    }

    public int getTotalSpace() {
        // A value with its top bit set comes out negative, since the result is a signed int.
        return ByteUtils.byteArrayToIntLittleEndian(Arrays.copyOfRange(getData(), 5, 9));
    }
}
