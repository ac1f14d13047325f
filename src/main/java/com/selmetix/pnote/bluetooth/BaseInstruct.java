/*
 * Checks a received packet's header and keeps only its type and a copy of its data section. The
 * response subclasses then read their fields from that data by index, with data[0] as the
 * sub-command.
 */
package com.selmetix.pnote.bluetooth;

import java.util.Arrays;

/**
 * One packet from the pen: 0x5A, the data type, two reserved bytes, the little-endian length n of
 * the data, then the n data bytes, whose first byte is the sub-command. A packet that is not of
 * that form throws.
 */
public class BaseInstruct {
    public static final byte MARK = 0x5A;
    public static final int HEADER_LENGTH = 6;

    private final int dataType;
    private final byte[] data;

    public BaseInstruct(byte[] buffer) {
        // Six bytes or fewer is rejected, so at least one data byte can follow the header.
        if (buffer == null || buffer.length <= HEADER_LENGTH || buffer[0] != MARK) {
            throw new IllegalArgumentException("not a packet");
        }
        // Low byte first: bytes 0x10, 0x01 give 0x0110, which is 272.
        int length = (buffer[4] & 0xFF) | ((buffer[5] & 0xFF) << 8);
        if (length == 0 || buffer.length < HEADER_LENGTH + length) {
            throw new IllegalArgumentException("short packet");
        }
        // Taken from a signed byte, so a type above 0x7F would come out negative.
        dataType = buffer[1];
        // Bytes past the declared length are dropped, not treated as an error.
        data = Arrays.copyOfRange(buffer, HEADER_LENGTH, HEADER_LENGTH + length);
    }

    public int getDataType() {
        return dataType;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The data from index from to the end.
     */
    protected byte[] dataFrom(int from) {
        return Arrays.copyOfRange(data, from, data.length);
    }
}
