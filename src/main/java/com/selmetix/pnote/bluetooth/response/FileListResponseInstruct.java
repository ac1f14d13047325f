/*
 * Turns the pen's file list answer into PenFileInfo objects, in the order the entries appear.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;
import com.selmetix.pnote.bean.PenFileInfo;
import com.selmetix.pnote.util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File list answer: after data[0], for each file the name length, the name and its size as 4 little-endian bytes.
 */
public class FileListResponseInstruct extends BaseInstruct {
    public FileListResponseInstruct(byte[] buffer) {
        super(buffer);
    }

    public List<PenFileInfo> getPenFileInfoList() {
        byte[] data = getData();
        List<PenFileInfo> list = new ArrayList<>();
        // Starts at 1 to skip the sub-command. Each entry moves i on by 1, plus the name length,
        // plus 4.
        int i = 1;
        // For example, the bytes 03 'a' 'b' 'c' 10 00 00 00 give the name abc with size 16, and i
        // goes from 1 to 9.
        while (i < data.length) {
            // Masked so a length byte above 0x7F still counts up to 255.
            int nameLength = data[i] & 0xFF;
            String name = new String(data, i + 1, nameLength, StandardCharsets.UTF_8);
            i += 1 + nameLength;
            list.add(new PenFileInfo(name, ByteUtils.byteArrayToIntLittleEndian(Arrays.copyOfRange(data, i, i + 4))));
            i += 4;
        }
        // An answer holding only the sub-command gives an empty list.
        return list;
    }
}
