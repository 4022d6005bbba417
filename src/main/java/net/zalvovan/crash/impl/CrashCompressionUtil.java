package net.zalvovan.crash.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * What the reports are made of: gzip bodies, texts cut from stack traces and dumps, and the device's
 * facts (battery, memory, storage, CPU, package).
 */
class CrashCompressionUtil {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * This method never throws. After an IOException it returns what was written so far, which may
     * not be a whole gzip stream.
     */
    static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // Closing writes the gzip trailer; the bytes before it don't make a whole stream.
            gzip.close();
        } catch (IOException e) {
            Logger.warn("Cannot compress : " + e.getMessage());
        }
        return out.toByteArray();
    }

    static byte[] compressString(String text) {
        return compress(text.getBytes(UTF_8));
    }

    /**
     * Gives the same bytes as compressString.
     */
    static byte[] toGzipBytes(String text) {
        return compressString(text);
    }

    /**
     * The last lines of this app's logcat; empty when it can't be read.
     */
    static String dumpLogcat(int lines) {
        try {
            // -d prints the buffer and exits, so the read ends; -t keeps only the last lines, e.g.
            // 200 gives the last 200.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "-t", String.valueOf(lines)});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            process.destroy();
            return new String(out.toByteArray(), UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The text of the native crash dump file at the path; empty when there is none.
     */
    static String extractDump(String path) {
        File file = new File(path);
        // A directory or a missing path gives empty text.
        return file.isFile() ? new String(CrashFileStore.readFile(file), UTF_8).trim() : "";
    }

    static String formatNdkDump(String dump) {
        // CRLF line ends become LF; null gives empty text.
        return dump == null ? "" : dump.replace("\r\n", "\n").trim();
    }

    /**
     * The class name of the exception that the stack trace begins with, e.g. "java.lang.IllegalStateException".
     */
    static String getExceptionName(String stackTrace) {
        String line = summarize(stackTrace);
        // A trace whose first line has no colon, e.g. "java.lang.OutOfMemoryError", is its own
        // name.
        int colon = line.indexOf(':');
        return colon < 0 ? line : line.substring(0, colon).trim();
    }

    /**
     * The first line of the stack trace: the exception and its message.
     */
    static String summarize(String stackTrace) {
        if (stackTrace == null) {
            return "";
        }
        String trace = stackTrace.trim();
        // Trimming first skips leading blank lines; a null or blank trace gives empty text.
        int end = trace.indexOf('\n');
        return (end < 0 ? trace : trace.substring(0, end)).trim();
    }

    /**
     * The battery level in percent, -1 when unknown.
     */
    static int getBattery(Context context) {
        // A null receiver reads the sticky battery broadcast without registering anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // e.g. level 45 of scale 50 gives 90; integer division drops the fraction.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /**
     * BatteryManager's BATTERY_STATUS_* value, -1 when unknown.
     */
    static int getBatteryStatus(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    }

    /**
     * The device's first ABI, e.g. "arm64-v8a".
     */
    static String getCpuType() {
        // SUPPORTED_ABIS exists from API 21; older devices give CPU_ABI.
        if (Build.VERSION.SDK_INT >= 21 && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS[0];
        }
        return Build.CPU_ABI;
    }

    /**
     * Hex MD5 of the file's bytes; empty when there is no such file.
     */
    static String getFileHash(File file) {
        if (!file.isFile()) {
            return "";
        }
        try {
            // An unreadable file is hashed as empty bytes, not reported as an error.
            byte[] digest = MessageDigest.getInstance("MD5").digest(CrashFileStore.readFile(file));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte, so the 16 bytes of the digest make 32
                // characters.
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Free bytes of the internal storage: the app's data partition, or the shared storage when external.
     */
    static long getInternalFree(boolean external) {
        // With external set, this is the shared storage, removable or not.
        return space(external ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory(), false);
    }

    static long getInternalTotal(boolean external) {
        return space(external ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory(), true);
    }

    /**
     * Free bytes of a removable SD card, 0 without one.
     */
    static long getSdFree() {
        // Only mounted, removable storage counts; built-in shared storage gives 0 here.
        return hasSdCard() ? space(Environment.getExternalStorageDirectory(), false) : 0;
    }

    static long getSdTotal() {
        return hasSdCard() ? space(Environment.getExternalStorageDirectory(), true) : 0;
    }

    /**
     * Size in bytes of the partition that holds the app's files.
     */
    static long getTotalDisk(Context context) {
        return space(context.getFilesDir(), true);
    }

    static long getMemTotal(Context context) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        // totalMem is in bytes.
        return memory.totalMem;
    }

    /**
     * The assets folder of the native libraries built for this device: its ABI.
     */
    static String getNativeLibAssetDir() {
        return getCpuType();
    }

    static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The VM and its memory, for platform reports.
     */
    static String getRuntimeInfo() {
        Runtime runtime = Runtime.getRuntime();
        // A missing property prints as "null".
        return System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version")
                + " maxMemory=" + runtime.maxMemory() + " totalMemory=" + runtime.totalMemory()
                + " freeMemory=" + runtime.freeMemory() + " processors=" + runtime.availableProcessors();
    }

    static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Both spellings return the same wall-clock milliseconds.
     */
    static long getTimeStamp() {
        return getTimestamp();
    }

    private static boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable();
    }

    private static long space(File dir, boolean total) {
        try {
            StatFs stat = new StatFs(dir.getPath());
            // Available bytes are those an app may use, not all free blocks.
            return total ? stat.getTotalBytes() : stat.getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
