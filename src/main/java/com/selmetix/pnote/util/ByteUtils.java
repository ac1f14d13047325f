/*
 * Converts between byte arrays and hex text, shorts and ints, and cuts arrays into fixed-size
 * pieces. The two little-endian int helpers undo each other.
 */
package com.selmetix.pnote.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ByteUtils {
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two upper-case digits per byte, negative bytes included: -1 gives FF.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static short getShort(byte[] bytes, boolean bigEndian) {
        if (bigEndian) {
            return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
        }
        // Little-endian: the bytes 0x34, 0x12 give 0x1234.
        return (short) (((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF));
    }

    /**
     * Needs at least 4 bytes and reads only the first four; 10 00 00 00 gives 16.
     */
    public static int byteArrayToIntLittleEndian(byte[] bytes) {
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
    }

    public static byte[] intToBytesLittleEndian(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Cuts bytes into pieces of size bytes; the last piece holds the rest.
     */
    public static List<byte[]> splitBytes(byte[] bytes, int size) {
        List<byte[]> pieces = new ArrayList<>();
        // Ten bytes with size 4 give pieces of 4, 4 and 2. An empty array gives no pieces, and
        // size must be above zero.
        for (int i = 0; i < bytes.length; i += size) {
            pieces.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + size)));
        }
        return pieces;
    }
}
