/*
 * Keeps all file work under one folder, and every method that takes a name turns it into a path
 * with getSavePath first. It reads, creates, appends to and merges files there, logging I/O errors
 * instead of throwing them. It can also read a file as 16-bit samples.
 */
package com.selmetix.pnote.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Files live by name under one save path, the app's own files folder.
 */
public class FileUtil {
    public static String getSavePath(Context context, String name) {
        // getFilesDir is the app's private internal storage.
        return new File(context.getFilesDir(), name).getPath();
    }

    /**
     * The file's bytes, or no bytes when it can't be read.
     */
    public static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            PNoteLogger.e("readFile:" + e.getMessage());
            // Callers cannot tell a missing or unreadable file from an empty one.
            return new byte[0];
        }
    }

    /**
     * The named file as 16-bit little-endian samples.
     */
    public static short[] readFile(Context context, String name) {
        // The whole file is read into memory first.
        ByteBuffer buffer = ByteBuffer.wrap(readFile(getSavePath(context, name))).order(ByteOrder.LITTLE_ENDIAN);
        // An odd byte count drops the last byte: 5 bytes give 2 samples.
        short[] samples = new short[buffer.remaining() / 2];
        buffer.asShortBuffer().get(samples);
        return samples;
    }

    public static long getFileSize(Context context, String name) {
        // File.length() gives 0 when the file does not exist.
        return new File(getSavePath(context, name)).length();
    }

    /**
     * Creates the named file empty; an existing file is kept as it is.
     */
    public static void createFile(Context context, String name) {
        try {
            // createNewFile returns false when the file already exists, and the result is ignored
            // here.
            new File(getSavePath(context, name)).createNewFile();
        } catch (IOException e) {
            PNoteLogger.e("createFile:" + e.getMessage());
        }
    }

    public static void deleteFile(Context context, String name) {
        // The boolean result is dropped, so a failed delete goes unnoticed.
        new File(getSavePath(context, name)).delete();
    }

    /**
     * Appends data to the named file.
     */
    public static void writeDataToFile(Context context, String name, byte[] data) {
        // The true flag opens in append mode; the file is created if missing and closed by
        // try-with-resources.
        try (FileOutputStream out = new FileOutputStream(getSavePath(context, name), true)) {
            out.write(data);
        } catch (IOException e) {
            PNoteLogger.e("writeDataToFile:" + e.getMessage());
        }
    }

    /**
     * Appends the first file to the end of the second.
     */
    public static void mergeTwoFiles(Context context, String from, String to) {
        // An unreadable source appends nothing. The source file is left in place.
        writeDataToFile(context, to, readFile(getSavePath(context, from)));
    }
}
