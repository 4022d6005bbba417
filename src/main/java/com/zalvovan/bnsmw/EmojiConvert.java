/*
 * Converts chat text by splitting it with a native parser and swapping each recognized
 * parenthesized token for its emoji string from emojiMap. init() fills the token map, loads a
 * per-language state table from a raw resource into the native library, and may then start a
 * background download for that language. convert() reloads the native state whenever the requested
 * language differs from selectedLanguage and then rebuilds the message piece by piece. The static
 * block loads the native library, so each native method depends on it; selectedLanguage and isInit
 * are instance state shared by these calls.
 */
package com.zalvovan.bnsmw;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

public class EmojiConvert {

    public final static String TAG = EmojiConvert.class.getSimpleName();

    /**
     * Set to true only at the end of initProhibitedWords; init() checks it so the map and native
     * state are built once, while convert() can re-run initProhibitedWords on a language change
     * regardless of it.
     */
    private boolean isInit;

    /**
     * Keys are whole tokens as parseText returns them, values are the replacement strings; lookups
     * are exact String matches, so case and surrounding text must match.
     */
    private HashMap<String, String> emojiMap;
    /**
     * Language code that picks the raw resource name and the download URL key; null until init()
     * or convert() sets it.
     */
    private String selectedLanguage;
    /**
     * Formatted as base + "_" + language + ".bin", e.g. "ja" gives "revol_emoji_ja.bin".
     */
    private final String PROHIBITED_FILE_NAME = "revol_emoji";

    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError,
        // before any instance exists.
        System.loadLibrary("talk_emoji");
    }

    /**
     * Receives the raw bytes of the language's state table together with their length; useLog
     * comes from the shared configuration.
     */
    public native static void initProhibitedStates(boolean useLog, byte[] states, int stateLength);
    public native static void setOnlyWholeWords();
    /**
     * convert treats each returned element as either an emoji token to look up or literal text to
     * copy.
     */
    public native static String[] parseText(String message);

    public EmojiConvert() {
        emojiMap = new HashMap<>();
    }

    /**
     * Returns false for exactly ko, ja, zh-Hant, zh-Hans and th, and true for any other code,
     * including null or empty; a String switch compares with equals, so "JA" yields true.
     */
    private boolean checkOnlyWholeWords() {
        boolean onlyWholeWords = true;

        if (!TextUtils.isEmpty(selectedLanguage)) {
            switch (selectedLanguage) {
                case "ko":
                case "ja":
                case "zh-Hant":
                case "zh-Hans":
                case "th":
                    onlyWholeWords = false;
                    break;
            }
        }

        return onlyWholeWords;
    }

    /**
     * Resolves the raw resource from the language, e.g. "ja" gives "revol_emoji_ja.bin", looked up
     * as "revol_emoji_ja", and reads it whole; returns null when there is no application context.
     */
    private byte[] getProhibitedStates() {
        byte[] data = null;
        Context context = ActivityManager.getInstance().getApplicationContext();

        if (null == context) {
            Log.e(TAG, "context is null");
        } else {
            String cacheFilename = EmojiDataManager.getProhibitedFileName(context);
            Log.v(TAG, "prohibitedFileName: " + cacheFilename);

            if (null == data || data.length <= 0) {
                String filename = String.format(PROHIBITED_FILE_NAME + "_%s.bin", selectedLanguage);

                InputStream wordStream = null;

                // The ".bin" suffix is stripped because raw resources are looked up by name
                // without extension.
                int rawId = Utils.getResourceId(context, "raw", filename.replace(".bin", ""));
                wordStream = context.getResources().openRawResource(rawId);

                // A missing stream aborts initialization with a RuntimeException that names the
                // expected file under res/raw.
                if (null == wordStream) {
                    Log.e(TAG, "prohibitedWords is null or empty");
                    throw new RuntimeException("file not found. check /res/raw/" + filename);
                }

                Log.v(TAG, "prohibitedWords read from default");

                data = getByteArrayFromInputStream(wordStream);

                // The stream is closed after reading; a close failure is only printed.
                try {
                    wordStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    /**
     * Sets selectedLanguage to "ja" when no language has been chosen yet, and otherwise keeps the
     * language that convert() set.
     */
    private void initProhibitedWords() {
        Log.v(TAG, "initProhibitedWords start");

        if (TextUtils.isEmpty(selectedLanguage)) {
            selectedLanguage = "ja";
        }

        Log.v(TAG, "language " + selectedLanguage);

        // Decided from selectedLanguage after it has been defaulted, so the default "ja" gives
        // false.
        boolean onlyWholeWords = checkOnlyWholeWords();

        if (onlyWholeWords) {
            Log.v(TAG, "onlyWholeWords option was set true");
            EmojiConvert.setOnlyWholeWords();
        } else {
            Log.v(TAG, "onlyWholeWords option was set false");
            EmojiConvert.setOnlyWholeWords();
        }

        // When there is no application context this is null, and reading its length below throws
        // NullPointerException before isInit is set.
        byte[] stateData = getProhibitedStates();

        EmojiConvert.initProhibitedStates(ConfigurationImpl.getInstance().getUseLog(), stateData, stateData.length);
        // Set only after the native library has accepted the state table.
        isInit = true;

        Log.v(TAG, "initProhibitedWords end");

    }

    /**
     * Each key is a parenthesized token; a repeated put would overwrite the earlier value. The map
     * is filled only by init(), never by convert().
     */
    private void initEmojiMap() {
        emojiMap.put("(ウィンク)", new String(Character.toChars(0x1F609)));
        emojiMap.put("(笑顔)", new String(Character.toChars(0x1F60A)));
        emojiMap.put("(べー)", new String(Character.toChars(0x1F61B)));
        emojiMap.put("(爆笑)", new String(Character.toChars(0x1F606)));
        emojiMap.put("(ドヤ)", new String(Character.toChars(0x1F60E)));
        emojiMap.put("(落ち込み)", new String(Character.toChars(0x1F641)));
        emojiMap.put("(不満)", new String(Character.toChars(0x1F620)));
        emojiMap.put("(チュー)", new String(Character.toChars(0x1F618)));
        emojiMap.put("(びっくり)", new String(Character.toChars(0x1F632)));
        emojiMap.put("(ドン引き)", new String(Character.toChars(0x1F605)));
        emojiMap.put("(感激)", new String(Character.toChars(0x1F602)));
        emojiMap.put("(挫折)", new String(Character.toChars(0x1F622)));
        emojiMap.put("(鼻血)", new String(Character.toChars(0x1F915)));
        emojiMap.put("(ため息)", new String(Character.toChars(0x1F61E)));
        emojiMap.put("(涙)", new String(Character.toChars(0x1F62D)));
        emojiMap.put("(ラブ)", new String(Character.toChars(0x1F60D)));
        emojiMap.put("(病気)", new String(Character.toChars(0x1F912)));
        emojiMap.put("(怒り)", new String(Character.toChars(0x1F47E)));
        emojiMap.put("(混乱)", new String(Character.toChars(0x1F635)));
        emojiMap.put("(ショック)", new String(Character.toChars(0x1F631)));
        emojiMap.put("(イライラ)", new String(Character.toChars(0x1F62B)));
        emojiMap.put("(いたずら)", new String(Character.toChars(0x1F621)));
        emojiMap.put("(沈黙)", new String(Character.toChars(0x1F637)));
        emojiMap.put("(雪だるま)", new String(Character.toChars(0x2603)));
        emojiMap.put("(雨)", new String(Character.toChars(0x2614)));
        emojiMap.put("(雲)", new String(Character.toChars(0x2601)));
        emojiMap.put("(太陽)", new String(Character.toChars(0x2600)));
        emojiMap.put("(ハート)", new String(Character.toChars(0x2764)));
        emojiMap.put("(別れ)", new String(Character.toChars(0x1F494)));
        emojiMap.put("(プレゼント)", new String(Character.toChars(0x1F381)));
        emojiMap.put("(ケーキ)", new String(Character.toChars(0x1F382)));
        emojiMap.put("(うんち)", new String(Character.toChars(0x1F4A9)));
        // only the base code point is kept, the skin tone modifier is dropped
        emojiMap.put("(チョキ)", new String(new int[]{0x270C, 0x1F3FB}, 0, 1));
        emojiMap.put("(パー)", new String(new int[]{0x1F590, 0x1F3FB}, 0, 1));
        emojiMap.put("(グッド)", new String(new int[]{0x1F44D, 0x1F3FB}, 0, 1));
        emojiMap.put("(バッド)", new String(new int[]{0x1F44E, 0x1F3FB}, 0, 1));
        emojiMap.put("(祈り)", new String(new int[]{0x1F64F, 0x1F3FB}, 0, 1));
        emojiMap.put("(いち)", new String(new int[]{0x261D, 0x1F3FB}, 0, 1));
        emojiMap.put("(札束)", new String(Character.toChars(0x1F4B5)));
        emojiMap.put("(クローバー)", new String(Character.toChars(0x1F340)));
        emojiMap.put("(ツリー)", new String(Character.toChars(0x1F384)));
        emojiMap.put("(クラッカー)", new String(Character.toChars(0x1F389)));
        emojiMap.put("(花束)", new String(Character.toChars(0x1F490)));

        // These entries keep three code points each (count 3), unlike the entries above that pass
        // count 1 and keep only the first.
        emojiMap.put("(SystemDice1)", new String(new int[]{0x31, 0xFE0F, 0x20E3}, 0, 3));
        emojiMap.put("(SystemDice2)", new String(new int[]{0x32, 0xFE0F, 0x20E3}, 0, 3));
        emojiMap.put("(SystemDice3)", new String(new int[]{0x33, 0xFE0F, 0x20E3}, 0, 3));
        emojiMap.put("(SystemDice4)", new String(new int[]{0x34, 0xFE0F, 0x20E3}, 0, 3));
        emojiMap.put("(SystemDice5)", new String(new int[]{0x35, 0xFE0F, 0x20E3}, 0, 3));
        emojiMap.put("(SystemDice6)", new String(new int[]{0x36, 0xFE0F, 0x20E3}, 0, 3));
    }

    /**
     * Order matters: the map first, then native state, which defaults selectedLanguage to "ja",
     * then the refresh, which builds its URL key from selectedLanguage. A second call only logs.
     */
    public void init() {
        if (isInit) {
            Log.v(TAG, "already init");
        } else {
            initEmojiMap();
            initProhibitedWords();
            refreshProhibitedWords();
        }
    }

    private void refreshProhibitedWords() {
        // The session key includes the language, e.g. "prohibitedWordsStates_ja"; an empty result
        // skips the refresh with a warning.
        String url = SessionImpl.getInstance().getUrl("prohibitedWordsStates_" + selectedLanguage);

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "prohibitedWordsStatesUrl is not invalid");
        } else {
            Log.v(TAG, "prohibitedWordsUrl : " + url);

            int lastIdx = url.lastIndexOf("/");

            Log.v(TAG, "lastIndexOf : " + lastIdx);
            String filename = String.format(PROHIBITED_FILE_NAME + "_%s.bin", selectedLanguage);
            Log.v(TAG, "fileName : " + filename);

            Context context = ActivityManager.getInstance().getApplicationContext();

            if (null == context) {
                Log.e(TAG, "context is null");
            } else {
                String fileName = EmojiDataManager.getProhibitedFileName(context);
                // Download is skipped when the file name stored in preferences equals this
                // language's file name, ignoring case; a null stored name always triggers a
                // download.
                if (!TextUtils.isEmpty(fileName) && filename.equalsIgnoreCase(EmojiDataManager.getProhibitedFileName(context))) {
                    Log.v(TAG, "latest version");
                } else {
                    FileAsyncTask fileAsyncTask = new FileAsyncTask(url, filename);
                    // execute() runs doInBackground off the calling thread, so this method returns
                    // before the file is written.
                    fileAsyncTask.execute();
                }
            }
        }
    }

    /**
     * Downloads fileUrl with GET into an app-private file named fileName, then records that name
     * in EmojiDataManager so later refreshes for the same language are skipped.
     */
    private class FileAsyncTask extends AsyncTask<Void, Void, Void> {

        private String fileUrl;
        private String fileName;

        public FileAsyncTask(String url, String fileName) {
            fileUrl = url;
            this.fileName = fileName;
        }

        @Override
        protected Void doInBackground(Void... v) {
            Context context = ActivityManager.getInstance().getApplicationContext();

            if (null == context) {
                Log.e(TAG, "context is null");
            } else {
                HttpURLConnection urlConnection = null;

                try {
                    URL url = new URL(fileUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (null != urlConnection) {
                    try {
                        InputStream is = urlConnection.getInputStream();
                        // MODE_PRIVATE replaces any existing file with the same name.
                        OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);

                        byte[] buffer = new byte[1024];
                        int bytesRead;

                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while ((bytesRead = is.read(buffer)) > 0) {
                            os.write(buffer, 0, bytesRead);
                        }

                        is.close();
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Log.v(TAG, "file saved : " + fileName);

                // Stores the name refreshProhibitedWords compares against on later calls.
                EmojiDataManager.setProhibitedFileName(context, fileName);
            }

            return null;
        }
    }

    /**
     * A null or empty message is returned unchanged without touching native state. An empty
     * language defaults to "ja". E.g. after a call with "ko", a call with "ja" reloads native
     * state and starts a refresh, and a further "ja" call goes straight to parsing.
     */
    public String convert(String message, String language) {

        if (!TextUtils.isEmpty(message)) {
            if (TextUtils.isEmpty(language)) {
                language = "ja";
            }

            // The comparison ignores case.
            if (!language.equalsIgnoreCase(selectedLanguage)) {
                // If init() was never called, this still loads native state, but emojiMap is empty
                // and no token is replaced.
                selectedLanguage = language;
                initProhibitedWords();
                refreshProhibitedWords();
            }

            StringBuilder sb = new StringBuilder();

            String[] nodes = parseText(message);
            // Pieces found in emojiMap are replaced by their emoji, all others are appended
            // unchanged.
            for (String word : nodes) {
                if (emojiMap.containsKey(word)) {
                    sb.append(emojiMap.get(word));
                } else {
                    sb.append(word);
                }
            }

            message = sb.toString();
        }

        return message;
    }

    /**
     * Maps the device locale to the codes used here: Chinese with Taiwan's country code gives
     * "zh-Hant", other Chinese gives "zh-Hans", the legacy "in" becomes "id", and any other
     * language code is returned as is.
     */
    private String getISO2LanguageCode() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();

        if (Locale.CHINESE.getLanguage().equalsIgnoreCase(language)) {
            String country = locale.getCountry();
            if (Locale.TRADITIONAL_CHINESE.getCountry().equalsIgnoreCase(country)) {
                language = "zh-Hant";
            } else {
                language = "zh-Hans";
            }
        } else {
            if (language.equals("in")) {
                language = "id";
            }
        }

        return language;
    }

    /**
     * Checks for the file in the app's private files directory; a null context yields false.
     */
    public static boolean fileExists(Context context, String filename) {
        boolean exists = false;
        File file = null;

        if (null != context) {
            file = new File(context.getFilesDir(), filename);

            if (null != file)
                exists = file.exists();
        }

        return exists;
    }

    /**
     * Sizes the buffer from available() and fills it with one read call; returns null for a null
     * stream or when available() throws.
     */
    public static byte[] getByteArrayFromInputStream(InputStream inputStream) {
        byte[] buff = null;

        if (null == inputStream) {
            android.util.Log.e(TAG, "inputStream is null");
        } else {
            try {
                int size = inputStream.available();

                buff = new byte[size];
                inputStream.read(buff);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return buff;
    }
}
