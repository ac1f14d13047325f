/*
 * An immutable name and size pair, built by FileListResponseInstruct once for each entry of the
 * pen's file list.
 */
package com.selmetix.pnote.bean;

/**
 * One recording stored on the pen: its name and size in bytes.
 */
public class PenFileInfo {
    public final String name;
    public final int size;

    public PenFileInfo(String name, int size) {
        this.name = name;
        this.size = size;
    }
}
