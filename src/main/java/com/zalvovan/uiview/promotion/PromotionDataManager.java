package com.zalvovan.uiview.promotion;

import android.content.Context;

import com.zalvovan.talk.TalkUtils;
import com.zalvovan.uiview.commonwebview.CommonWebViewDataManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The promotion popup's stored data: the cached HTML page of each entry (in the app's files folder, named
 * like the last part of its URL) and the entries the user hid for today, kept with the web views' others.
 */
public class PromotionDataManager {

    /**
     * The day ("yyyyMMdd") on which the user hid the entry of that URL, or "".
     */
    public static String loadTransactions(Context context, String fileUrl) {
        return CommonWebViewDataManager.loadTransactions(context, fileUrl);
    }

    /**
     * Hides the entry {date, noticeUrl} for today.
     */
    public static void saveTransaction(Context context, JSONObject fileInfo) {
        // Only noticeUrl is read from fileInfo. A missing key gives "" through optString.
        CommonWebViewDataManager.saveNotShowToday(context, fileInfo.optString("noticeUrl"));
    }

    /**
     * The cached page of that file name, or "" when there is none.
     */
    public static String getFileData(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        // A missing name or a directory gives "" without opening anything.
        if (!file.isFile()) {
            return "";
        }
        // The stream is closed on every path, failures included.
        try (InputStream inputStream = new FileInputStream(file)) {
            byte[] data = TalkUtils.getByteArrayFromInputStream(inputStream);
            // Decoded as UTF-8. A null read or an IOException also gives "", the same as a missing
            // file.
            return data == null ? "" : new String(data, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
