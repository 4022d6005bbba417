package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The crash reporter's files. A folder such as "/dump_current" is one of files/nmscrash; a path given
 * for a copy is under the app's files folder.
 */
final class CrashFileStore {
    private static final String ROOT = "/nmscrash";

    private CrashFileStore() {
    }

    /**
     * The start of a report file's name: the time it is written, in milliseconds, so that names sort
     * as times.
     */
    static String getFilePrefix() {
        // Two files written in the same millisecond share this prefix.
        return String.valueOf(System.currentTimeMillis());
    }

    static void writeFile(Context context, byte[] data, String dir, String name) throws IOException {
        writeFile(data, file(context, dir, name));
    }

    static void writeFile(byte[] data, File file) throws IOException {
        // An existing file is overwritten; the folder must already exist.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    static byte[] readFile(Context context, String dir, String name) {
        return readFile(file(context, dir, name));
    }

    /**
     * The file's bytes; none when it can't be read.
     */
    static byte[] readFile(File file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A missing file gives an empty array and a warning, so a caller can't tell it from an
            // empty file.
            copy(new FileInputStream(file), out);
        } catch (IOException e) {
            Logger.warn("Cannot read " + file + " : " + e.getMessage());
        }
        return out.toByteArray();
    }

    /**
     * A report that an earlier version kept as a serialized map of CrashInfoKey names; null when the
     * file holds none.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> readFileMap(Context context, String dir, String name) {
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(context, dir, name)));
            try {
                // The cast checks only Map, not the types of its keys and values.
                return (Map<String, Object>) in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    static String[] listFiles(Context context, String dir) {
        // Null when the folder doesn't exist.
        return new File(context.getFilesDir(), ROOT + dir).list();
    }

    static void deleteFile(Context context, String dir, String name) {
        deleteFile(file(context, dir, name));
    }

    static void deleteFile(File file) {
        // A missing file is no error; a failed delete is only logged.
        if (file.exists() && !file.delete()) {
            Logger.warn("Cannot delete " + file);
        }
    }

    static boolean copyFile(File from, File to) {
        try {
            // The target is overwritten; false on any failure, possibly after part of it was
            // written.
            copy(new FileInputStream(from), new FileOutputStream(to));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static boolean copyFromAssets(Context context, String assetPath, String path) {
        try {
            // The path is under the app's files folder, not under nmscrash.
            copy(context.getAssets().open(assetPath), new FileOutputStream(new File(context.getFilesDir(), path)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static File file(Context context, String dir, String name) {
        return new File(context.getFilesDir(), ROOT + dir + "/" + name);
    }

    /**
     * Copies the stream into the other and closes both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams close even when the copy fails; the callers open them and leave the closing
        // to this method.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
