/*
 * Masks prohibited words in chat text through native routines from the talk library, driven by a
 * per-language binary table of states. initProhibitedWords picks the language and the whole-word
 * option, loads the table (a downloaded file in private storage when its name carries the same
 * language suffix, otherwise a bundled raw resource) and hands it to the native side with the
 * replacement mark. refreshProhibitedWords compares the server's file name with the stored one
 * and, when they differ, FileAsyncTask downloads it in the background and records its name, so a
 * later load can use it. convert reruns both steps whenever the requested language changes and
 * then calls parseText.
 */
package com.zalvovan.talk;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 금칙어
 */
public class TalkProhibitedWords {

    public final String TAG = TalkProhibitedWords.class.getSimpleName();
    /**
     * Set by the first initProhibitedWords; it only stops init() from repeating, while convert
     * reloads on a language change regardless.
     */
    private boolean isInit;
    /**
     * Language whose table was last loaded; starts null, so the first convert call always differs
     * from it and triggers a load even if init() was never called.
     */
    private String selectedLanguage;
    /**
     * Base name of the bundled raw tables, completed with a language suffix in
     * getProhibitedStates.
     */
    private final String PROHIBITED_FILE_NAME = "prohibited_words_binary_bnsmw_610";
    /**
     * Replacement mark handed to the native side; stays "*" unless the session supplies a
     * non-empty "talkProhibitedMark".
     */
    public String convertedString = "*";

    static {
        // Must load before any native method below is called; the static block runs when the class
        // is first used.
        System.loadLibrary("talk");
    }
    /**
     * Downloads one table into app-private storage on a background thread and records its name
     * only after every byte has been written.
     */
    private class FileAsyncTask extends AsyncTask<Void, Void, Void> {

        private String fileUrl;
        private String fileName;

        public FileAsyncTask(String fileUrl, String fileName) {
            this.fileUrl = fileUrl;
            this.fileName = fileName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An application context is needed for openFileOutput; without one the download is
            // skipped and the stored name is left unchanged.
            Context context = ActivityManager.getInstance().getApplicationContext();

            if (context == null) {
                Log.e(TAG, "context is null");
                return null;
            }

            HttpURLConnection conn = null;
            try {
                URL url = new URL(fileUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // conn stays null when the URL is malformed or openConnection throws, and there is
            // then nothing to read.
            if (conn == null) {
                return null;
            }

            try {
                InputStream is = conn.getInputStream();
                OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);


                byte[] buf = new byte[1024];
                int fileSize = 0;
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // fileSize bytes actually read into the 1024-byte buffer.
                while ((fileSize = is.read(buf)) > 0) {
                    os.write(buf, 0, fileSize);
                }

                is.close();
                os.close();
            } catch (IOException e) {
                // A failed copy returns before the name is recorded, so a later
                // getProhibitedStates keeps using the previous file or the bundled table.
                e.printStackTrace();
                return null;
            }

            Log.v(TAG, "file saved : " + fileName);

            // Recording the name lets refreshProhibitedWords skip this file next time and lets
            // getProhibitedStates open it on a later load; the tables already in native memory are
            // not reloaded here.
            TalkDataManager.setProhibitedFileName(context, fileName);

            return null;
        }
    }

    /**
     * size is passed as the array length, and prohibitedMark is the text used for replacement.
     */
    public static native void initProhibitedStates(boolean logPrint, byte[] prohibitedStates, int size, String prohibitedMark);

    public static native String parseText(String text);

    public static native void setOnlyWholeWords(boolean onlyWholeWords);

    /**
     * Loads the table before refreshing, so masking works at once from the stored or bundled table
     * while any newer file downloads.
     */
    public void init() {

        if (isInit) {
            Log.v(TAG, "already init");
            return;
        }

        initProhibitedWords();
        refreshProhibitedWords();
    }

    /**
     * Init prohibited words
     */
    private void initProhibitedWords() {
        Log.v(TAG, "initProhibitedWords start");
        if (TextUtils.isEmpty(selectedLanguage)) {
            selectedLanguage = Talk.getISO2LanguageCode();
        }
        Log.v(TAG, "language " + selectedLanguage);

        // The whole-word option is set before the states are handed over.
        if (checkOnlyWholeWords()) {
            Log.v(TAG, "onlyWholeWords option was set true");
            setOnlyWholeWords(true);
        } else {
            Log.v(TAG, "onlyWholeWords option was set false");
            setOnlyWholeWords(false);
        }

        byte[] prohibitedStates = getProhibitedStates();
        // The mark comes from the session's URL map; an empty value keeps the current mark, "*" by
        // default.
        String prohibitedMark = SessionImpl.getInstance().getUrl("talkProhibitedMark");
        if (!TextUtils.isEmpty(prohibitedMark)) {
            convertedString = prohibitedMark;
        }
        Log.v(TAG, "prohibitedMark: " + convertedString);
        // If no table could be read, the native states are not touched, yet isInit is still set
        // below.
        if (prohibitedStates != null) {
            initProhibitedStates(ConfigurationImpl.getInstance().getUseLog(), prohibitedStates, prohibitedStates.length, convertedString);
        } else {
            Log.w(TAG, "prohibitedStates array is null");
        }

        isInit = true;
        Log.v(TAG, "initProhibitedWords end");
    }

    /**
     * 서버의 최신 금칙어 파일을 내려받아 저장
     */
    private void refreshProhibitedWords() {
        // The server URL is looked up per language, e.g. "prohibitedWordsStates_en" for "en".
        String prohibitedWordsUrl = SessionImpl.getInstance().getUrl("prohibitedWordsStates_" + selectedLanguage);

        if (TextUtils.isEmpty(prohibitedWordsUrl)) {
            Log.w(TAG, "prohibitedWordsStatesUrl is not invalid");
            return;
        }

        Log.v(TAG, "prohibitedWordsUrl : " + prohibitedWordsUrl);
        int lastIndexOf = prohibitedWordsUrl.lastIndexOf("/");
        Log.v(TAG, "lastIndexOf : " + lastIndexOf);

        // The last path segment becomes the local file name; with no "/", lastIndexOf gives -1 and
        // the whole URL string is used.
        String fileName = prohibitedWordsUrl.substring(lastIndexOf + 1);
        Log.v(TAG, "fileName : " + fileName);

        Context context = ActivityManager.getInstance().getApplicationContext();

        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        // Names are compared ignoring case, so a server name differing only in case from the
        // stored one is treated as already downloaded.
        if (!TextUtils.isEmpty(TalkDataManager.getProhibitedFileName(context)) && fileName.equalsIgnoreCase(TalkDataManager.getProhibitedFileName(context))) {
            Log.v(TAG, "latest version");
            return;
        }

        new FileAsyncTask(prohibitedWordsUrl, fileName).execute();
    }

    /**
     * ko, ja, zh-Hant, zh-Hans and th match prohibited words anywhere in the text;
     * every other language matches whole words only.
     */
    private boolean checkOnlyWholeWords() {

        // With no language known, whole-word matching is the default.
        if (TextUtils.isEmpty(selectedLanguage)) {
            return true;
        }

        switch (selectedLanguage) {
            case "ko":
                return false;
            case "ja":
                return false;
            case "zh-Hant":
                return false;
            case "zh-Hans":
                return false;
            case "th":
                return false;
            default:
                return true;
        }
    }

    public String convert(String text, String language) {

        if (TextUtils.isEmpty(text)) {
            return text;
        }

        // 국가가 변경 되면 prohibited_words_binary_bnsmw_610_ko.bin 에서 prohibited_words_binary_bnsmw_610_en.bin 금칙어로 변경 해야 함
        // 또는 최신 버전의 금칙어를 가져와야 함.
        if (TextUtils.isEmpty(language)) {
            language = Talk.getISO2LanguageCode();
        }

        // The comparison ignores case, so "EN" after "en" does not reload.
        if (!language.equalsIgnoreCase(selectedLanguage)) {
            selectedLanguage = language;
            initProhibitedWords();
            refreshProhibitedWords();
        }

        // The result depends on the states and option from the latest initProhibitedWords call.
        return parseText(text);
    }

    private byte[] getProhibitedStates() {

        Context context = ActivityManager.getInstance().getApplicationContext();

        if (context == null) {
            Log.e(TAG, "context is null");
            return null;
        }

        InputStream prohibitedStream = null;
        byte[] result = null;

        String prohibitedFileName = TalkDataManager.getProhibitedFileName(context);
        Log.v(TAG, "prohibitedFileName: " + prohibitedFileName);

        if (!TextUtils.isEmpty(prohibitedFileName) && TalkUtils.fileExists(context, prohibitedFileName)) {
            // Takes the text between the last "_" and the four-character extension, e.g.
            // "prohibited_words_binary_bnsmw_610_en.bin" gives "en".
            String filenameLanguage = prohibitedFileName.substring(prohibitedFileName.lastIndexOf("_") + 1, prohibitedFileName.length() - 4);

            Log.v(TAG, "language: " + selectedLanguage + ", filenameLanguage: " + filenameLanguage);

            // A stored file for another language is ignored and the bundled table for the selected
            // language is read instead.
            if (selectedLanguage.equalsIgnoreCase(filenameLanguage)) {
                Log.v(TAG, "prohibitedWords read from file");
                try {
                    InputStream fileStream = context.openFileInput(prohibitedFileName);
                    if (fileStream != null) {
                        result = TalkUtils.getByteArrayFromInputStream(fileStream);
                        fileStream.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Also falls back when the stored file was missing, unreadable or empty.
        if (result == null || result.length <= 0) {
            // E.g. "en" gives "prohibited_words_binary_bnsmw_610_en.bin"; the Chinese variants use
            // a lowercase underscore form because Android resource names allow only lowercase
            // letters, digits and underscores.
            String prohibitedFilePath = String.format("%s_%s.bin", PROHIBITED_FILE_NAME, selectedLanguage);
            if (selectedLanguage.equals("zh-Hans")) {
                prohibitedFilePath = PROHIBITED_FILE_NAME + "_zh_hans.bin";
            } else if (selectedLanguage.equals("zh-Hant")) {
                prohibitedFilePath = PROHIBITED_FILE_NAME + "_zh_hant.bin";
            }

            try {
                // Raw resources are looked up without extension, so ".bin" is stripped before
                // resolving the id.
                prohibitedStream = context.getResources().openRawResource(Utils.getResourceId(context, "raw", prohibitedFilePath.replace(".bin", "")));
            } catch (Resources.NotFoundException e1) {
                e1.printStackTrace();
            }

            if (prohibitedStream == null) {
                Log.e(TAG, "prohibitedWords is null or empty");
            }

            Log.v(TAG, "prohibitedWords read from default");
            result = TalkUtils.getByteArrayFromInputStream(prohibitedStream);
            if (prohibitedStream != null) {
                try {
                    prohibitedStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

}
