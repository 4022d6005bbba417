package com.zalvovan.talk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TalkUtils {

    /**
     * Whether the app-private file exists.
     */
    public static boolean fileExists(Context context, String fileName) {
        // The name is resolved in the app's files directory. A name with a path separator makes
        // getFileStreamPath throw IllegalArgumentException.
        return context.getFileStreamPath(fileName).exists();
    }

    /**
     * Reads the stream to its end; null for a null stream or a failed read. The stream stays open.
     */
    public static byte[] getByteArrayFromInputStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Reads in 4 KB chunks. The output grows as needed.
        byte[] buffer = new byte[4096];
        try {
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Bytes read before the failure are discarded.
            return null;
        }
        return outputStream.toByteArray();
    }
}
