package com.zalvovan.talk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import com.zalvovan.Talk;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkManager extends TCPSession implements ITCPSession {
    private String TAG = TalkManager.class.getCanonicalName();

    private static class TalkManagerHolder {
        static final TalkManager instance = new TalkManager();
    }

    private String characterID;
    private String playerID;

    private TalkMessageHelper talkMessageHelper;

    @Override
    public String getServiceCode() {
        return "talk";
    }

    @Override
    public void onSignedSession() {
        com.zalvovan.Log.v(TAG, "onSignedSession");
    }

    @Override
    public void onUpdatedSession(int reason) {
        com.zalvovan.Log.v(TAG, "onUpdatedSession" + reason);

        // these update reasons require the talk session to be initialised again
        if (3 == reason || 4 == reason) {
            init();
        }
    }

    public static TalkManager getInstance() {
        return TalkManagerHolder.instance;
    }

    /**
     * All the message lookups below use talkMessageHelper. Calling them before it is set throws
     * NullPointerException.
     */
    public long getFirstSavedMessageIndex(String channelNo) {
        return talkMessageHelper.getFirstSavedMessageIndex(channelNo);
    }

    public long getLastSavedMessageIndex(String channelNo) {
        return talkMessageHelper.getLastSavedMessageIndex(channelNo);
    }

    /**
     * The channel-type overloads key lookups by the current playerID and characterID, so their
     * results change when those fields change.
     */
    public long getFirstSavedMessageIndex(int channelType) {
        return talkMessageHelper.getFirstSavedMessageIndex(channelType, playerID, characterID);
    }

    public long getLastSavedMessageIndex(int channelType) {
        return talkMessageHelper.getLastSavedMessageIndex(channelType, playerID, characterID);
    }

    public Talk.TalkMessage getTalkMessage(String channelNo, long index) {
        return talkMessageHelper.getTalkMessage(channelNo, index);
    }

    public Talk.TalkMessage getNoticeMessage(int channelType, long noticeIndex) {
        return talkMessageHelper.getNoticeMessage(
                playerID, characterID, channelType, noticeIndex);
    }

    /**
     * The channel number is used directly as the room tag.
     */
    public void clearMessage(String channelNo) {
        Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
        talkRoomID.setRoomTag(channelNo);
        talkMessageHelper.clearMessage(talkRoomID);
    }

    // maps a talk server error code to its name
    private String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case 1000: return "SERVICE_NOT_AVAILABLE";
            case 9999: return "INTERNAL_SERVER_ERROR";
            case 10000: return "MISSING_SESSION_INFO";
            case 10001: return "MISSING_USER_INFO";
            case 10002: return "MISSING_GAMECODE";
            case 10003: return "MISSING_ROOM_ID";
            case 10004: return "MISSING_MESSAGE";
            case 10005: return "MISSING_INVITEE";
            case 10006: return "MISSING_ACCEPT";
            case 10007: return "MISSING_USER_ID";
            case 10008: return "MISSING_ROOM_INFO";
            case 10009: return "MISSING_ROOMTAG";
            case 10010: return "MISSING_PID";
            case 10011: return "MISSING_CID";
            case 10012: return "MISSING_DEVICEKEY";
            case 10013: return "MISSING_OS_TYPE";
            case 10014: return "MISSING_LANG";
            case 10015: return "MISSING_GPID";
            case 10016: return "MISSING_CPID";
            case 10099: return "MISSING_PARAM";
            case 10100: return "INVALID_PARAM";
            case 10101: return "INVALID_GAMECODE";
            case 10102: return "INVALID_ROOMTAG";
            case 10103: return "INVALID_ROOM_INFO";
            case 10104: return "INVALID_CHANNEL_NAME";
            case 10105: return "INVALID_CHANNEL_NO";
            case 10106: return "INVALID_SESSION_INFO";
            case 10107: return "INVALID_USER_ID";
            case 10108: return "INVALID_PID";
            case 10109: return "INVALID_ROOM_TYPE";
            case 10110: return "INVALID_MAX_USER_COUNT";
            case 10111: return "INVALID_WORLD_ID";
            case 10112: return "INVALID_TRANSMIT_TYPE";
            case 10113: return "INVALID_GPID";
            case 10114: return "INVALID_DEVICEKEY";
            case 10115: return "INVALID_CID";
            case 10116: return "INVALID_CPID";
            case 10117: return "INVALID_OS_TYPE";
            case 10200: return "UNAUTHORIZED_GAMECODE";
            case 10201: return "UNAUTHORIZED_USER";
            case 10202: return "UNAUTHORIZED_ACCESS";
            case 10207: return "USER_NOT_FOUND";
            case 10208: return "ROOM_NOT_FOUND";
            case 10209: return "ALREADY_JOINED";
            case 10210: return "NOT_JOINED";
            case 10211: return "LIMIT_MAX_USERS";
            case 10212: return "PERMISSION_DENIED";
            case 10213: return "ROOM_ALREADY_EXISTS";
            case 10214: return "LIMIT_QOS";
            case 10215: return "NOT_SUPPORTED_ROOM";
            case 10216: return "MESSAGE_NOT_FOUND";
            case 10217: return "CHANNEL_NOT_FOUND";
            case 10218: return "NOT_MAPPED_GAME_CODE";
            case 10219: return "GPID_NOT_FOUND";
            case 10220: return "LIMIT_MAX_ROOMS";
            case 10300: return "MESSAGE_TOO_LONG";
            case 10301: return "INVALID_MESSAGE";
            case 10302: return "INVALID_SESSION";
            case 10303: return "INVITER_NOT_FOUND";
            case 10304: return "ROOM_TAG_HASHING_ERROR";
            case 10305: return "EXTRA_DATA_TOO_LONG";
            case 10306: return "MAX_USER_COUNT_TOO_SMALL";
            case 10307: return "WORLD_ID_TOO_LONG";
            case 10308: return "ROOM_NAME_TOO_LONG";
            case 10400: return "SESSION_SERVER_NOT_FOUND";
            case 10500: return "ALREADY_BLOCKED";
            case 10501: return "NOT_FOUND_BLOCK_HISTORY";
            case 10600: return "NEED_REGISTER_DEVICE";
            case 10601: return "ALREADY_REGISTERED_DEVICE";
            case 10602: return "NOT_REGISTERED_DEVICE";
            case 10603: return "NOT_FOUND_GAME_CODE_META_DATA";
            case 10604: return "GAME_CODE_DONT_USE_PUSH";
            case 10605: return "INVALID_GAME_CODE_APP_TYPE";
            case 10700: return "NO_MESSAGE";
            case 19998: return "UNSUPPORTED_TYPE";
            case 19999: return "UNSUPPORTED_FUNCTION";
            case 90000: return "DB_FAIL";
            case 90001: return "HBASE_FAIL";
            case 90002: return "REDIS_FAIL";
            default: return "UNKNOWN";
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    }

    private static class UploadFileTask extends AsyncTask<Void, Integer, UploadFileTask.UploadResult> {
        private final String TAG = UploadFileTask.class.getSimpleName();

        String url;
        String fileName;
        byte[] fileBinary;
        Uri fileUri;
        String extraData;
        UploadListener listener;

        long sequence;
        Context context;
        int fileType;

        /**
         * One boundary string is reused by every part header and by the closing delimiter. It must
         * not occur inside any part body, or the server would split the upload in the wrong place.
         */
        private String boundary = "---BoundarygeZyfYwdYGqLKZ--";

        public class UploadResult {
            com.zalvovan.Result result;
            long latency;
            String response;

            public UploadResult(com.zalvovan.Result result, String response, long latency) {
                this.result = result;
                this.response = response;
                this.latency = latency;
            }
        }

        public UploadFileTask(
                Context context,
                String url,
                int fileType,
                String fileName,
                byte[] fileBinary,
                Uri fileUri,
                String extraData,
                long sequence,
                UploadListener listener) {
            this.context = context;
            this.url = url;
            this.fileName = fileName;
            this.fileType = fileType;
            this.fileBinary = fileBinary;
            this.fileUri = fileUri;
            this.extraData = extraData;
            this.sequence = sequence;
            this.listener = listener;
        }

        @Override
        protected UploadResult doInBackground(Void... params) {
            UploadResult uploadResult = null;

            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setChunkedStreamingMode(1024);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                // Player ID and game token come from the current session when the task runs. If
                // the session changes while an upload is queued, the new values are sent.
                httpURLConnection.setRequestProperty("PID", SessionImpl.getInstance().getPlayerID());
                httpURLConnection.setRequestProperty("AuthToken", SessionImpl.getInstance().getGameToken());
                com.zalvovan.Log.d(TAG, "upload auth: " + SessionImpl.getInstance().getPlayerID());

                // When no file name is given, the current local time, such as "20240131_154500",
                // becomes the name, and the extension is added below.
                String title = fileName;
                if (TextUtils.isEmpty(title)) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    title = simpleDateFormat.format(new Date());
                }

                String fileType;
                String title_with_ext;
                // fileType 1 means PNG, 2 means JPEG and 3 means MP4. Any other value returns
                // error 65538 before anything is sent.
                if (this.fileType == 1) {
                    fileType = "image/png";
                    title_with_ext = title + ".png";
                } else if (this.fileType == 2) {
                    fileType = "image/jpeg";
                    title_with_ext = title + ".jpeg";
                } else if (this.fileType == 3) {
                    fileType = "video/mp4";
                    title_with_ext = title + ".mp4";
                } else {
                    // This return happens before getOutputStream(), so no request body has been
                    // started.
                    com.zalvovan.Result error = new com.zalvovan.Result(
                            65538,
                            "fileType is not available");

                    return new UploadResult(error, null, -1);
                }

                // Latency runs from just before the body is written until the response code
                // arrives. It therefore covers writing the body, not reading the response.
                long lastTime = System.nanoTime();

                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(httpURLConnection.getOutputStream()));

                // subId is the wall-clock time in milliseconds, so two uploads started in the same
                // millisecond get the same subId.
                long requestTime = System.currentTimeMillis();
                // Parts go out in a fixed order: subId, thumbnailInfo, thumbnailType, type, then
                // the file header and its bytes. The file part must be last, because the closing
                // boundary is written right after its bytes.
                dos.writeBytes(getParamString("subId", String.valueOf(requestTime)));
                com.zalvovan.Log.d(TAG, "subId: " + String.valueOf(requestTime));

                try {
                    // thumbnailInfo
                    JSONArray thumbnailInfo = new JSONArray();
                    JSONObject thumbnailInfoFilename = new JSONObject();
                    thumbnailInfoFilename.put("fileName", title_with_ext);
                    thumbnailInfoFilename.put("thumbnailName", "thumbnailName");
                    thumbnailInfoFilename.put("typeName", "default");
                    thumbnailInfo.put(thumbnailInfoFilename);
                    dos.writeBytes(getParamString("thumbnailInfo", thumbnailInfo.toString()));

                    // thumbnailType
                    JSONArray thumbnailType = new JSONArray();
                    JSONObject thumbnailTypeDefault = new JSONObject();
                    thumbnailTypeDefault.put("width", 480);
                    thumbnailTypeDefault.put("typeName", "default");
                    thumbnailType.put(thumbnailTypeDefault);
                    dos.writeBytes(getParamString("thumbnailType", thumbnailType.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();

                    com.zalvovan.Result error = new com.zalvovan.Result(
                            196613,
                            e.getMessage());

                    return new UploadResult(error, null, -1);
                }

                dos.writeBytes(getTypeString(fileType));
                dos.writeBytes(getFileString(title_with_ext, fileType));

                // fileUri takes priority over fileBinary when both are set. If neither is set, the
                // request is abandoned after its earlier parts have already been written.
                if (fileUri != null) {
                    FileInputStream fis;

                    ParcelFileDescriptor parcelFileDescriptor = null;
                    // Only "content" URIs go through the ContentResolver. Anything else, including
                    // a URI with no scheme, is treated as a plain file path. The descriptor opened
                    // here is closed only on the normal path below.
                    if (fileUri.getScheme() != null && fileUri.getScheme().equalsIgnoreCase("content")) {
                        parcelFileDescriptor = context.getContentResolver().openFileDescriptor(fileUri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                        fis = new FileInputStream(fileDescriptor);
                    } else {
                        File file = new File(fileUri.getPath());
                        fis = new FileInputStream(file);
                    }

                    // The file is read in pieces of at most 1024 bytes. This matches the 1024-byte
                    // chunk size set on the connection, so a large video never has to sit in
                    // memory all at once.
                    int bufferSize = 1024;
                    // Each read asks for no more than available() reports. If available() returns
                    // 0 before the end of the stream, total becomes 0, the read returns 0 bytes,
                    // and the loop stops early. The uploaded file would then be shorter than the
                    // source.
                    int total = Math.min(fis.available(), bufferSize);
                    // The buffer is sized from the first value of total and never grows. Later
                    // reads ask for min(available, 1024), which can be larger than this first
                    // size. For example, if available() returns 200 first, the buffer holds 200
                    // bytes; a later request for 1024 bytes makes read() throw, and that throw is
                    // reported through the IOException branch.
                    byte[] buffer = new byte[total];
                    int bytesRead = fis.read(buffer, 0, total);

                    while (bytesRead > 0) {
                        // Cancellation is checked once per chunk. A cancelled upload stops after
                        // the current 1024-byte write, and the connection is left open here.
                        if (isCancelled()) {
                            fis.close();
                            dos.close();

                            com.zalvovan.Result error = new com.zalvovan.Result(
                                    131073,
                                    "user canceled.");

                            return new UploadResult(error, null, -1);
                        }

                        // This writes total bytes, not bytesRead. It relies on read() filling the
                        // whole requested count. For file and content descriptors that is the
                        // usual case, but it is not guaranteed.
                        dos.write(buffer, 0, total);

                        total = Math.min(fis.available(), bufferSize);
                        bytesRead = fis.read(buffer, 0, total);
                    }

                    fis.close();
                    if (parcelFileDescriptor != null) {
                        parcelFileDescriptor.close();
                    }
                    // end read file
                } else if (fileBinary != null) {
                    dos.write(fileBinary, 0, fileBinary.length);
                } else {
                    // This early return leaves the output stream open and the connection not
                    // disconnected.
                    com.zalvovan.Result error = new com.zalvovan.Result(
                            65538,
                            "fileUri and fileBinary is null");

                    return new UploadResult(error, null, -1);
                }

                // This closing delimiter must follow the file bytes directly and end with "--".
                // Without it the multipart body is incomplete and the server cannot tell where the
                // file part ends.
                dos.writeBytes("\r\n");
                dos.writeBytes("--");
                dos.writeBytes(boundary);
                dos.writeBytes("--");
                dos.writeBytes("\r\n");
                dos.flush();
                dos.close();

                com.zalvovan.Log.d(TAG, "uploadTime request: " + System.nanoTime());
                int httpResponseCode = httpURLConnection.getResponseCode();
                com.zalvovan.Log.d(TAG, "uploadTime response: " + System.nanoTime());

                long totalTime = System.nanoTime() - lastTime;
                // Converts nanoseconds to milliseconds. For example, 2_500_000_000 ns becomes 2500
                // ms.
                totalTime /= 1000000;

                // Only codes below 200 count as failure here. Any code of 200 or more, including
                // 4xx and 5xx, reaches the success branch with the error stream's text as the
                // response.
                if (httpResponseCode < HttpURLConnection.HTTP_OK) {
                    com.zalvovan.Result error = new com.zalvovan.Result(
                            65538,
                            "responseCode: " + String.valueOf(httpResponseCode) + ", " +
                                    "responseMessage; " + httpURLConnection.getResponseMessage());

                    uploadResult = new UploadResult(error, null, -1);
                } else {
                    BufferedReader in;
                    // Codes above 200 are read from the error stream. For 201 or 204 that stream
                    // may be null, and InputStreamReader then throws, which is caught by none of
                    // the handlers below.
                    if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                        in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    } else {
                        in = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
                    }

                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = in.readLine()) != null) {
                        if (isCancelled()) {
                            in.close();
                            httpURLConnection.disconnect();

                            com.zalvovan.Result error = new com.zalvovan.Result(
                                    131073,
                                    "user canceled.");

                            return new UploadResult(error, null, -1);
                        }

                        sb.append(line);
                    }
                    in.close();

                    com.zalvovan.Result success = new com.zalvovan.Result(
                            0,
                            "Success");

                    uploadResult = new UploadResult(success, sb.toString(), totalTime);
                }

                httpURLConnection.disconnect();
            } catch (MalformedURLException e) {
                com.zalvovan.Result error = new com.zalvovan.Result(
                        65539,
                        "MalformedURLException");

                uploadResult = new UploadResult(error, null, -1);

                e.printStackTrace();
            } catch (IOException e) {
                com.zalvovan.Result error = new com.zalvovan.Result(
                        65539,
                        "IOException");

                uploadResult = new UploadResult(error, null, -1);

                e.printStackTrace();
            } catch (IllegalStateException e) {
                com.zalvovan.Result error = new com.zalvovan.Result(
                        65538,
                        "IllegalStateException");

                uploadResult = new UploadResult(error, null, -1);

                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();

                com.zalvovan.Result error = new com.zalvovan.Result(
                        65538,
                        "OutOfMemoryError");

                uploadResult = new UploadResult(error, null, -1);
            }

            // uploadResult stays null only if an exception not caught here escapes; in that case
            // the task fails instead of returning null.
            return uploadResult;
        }

        @Override
        protected void onPostExecute(UploadResult uploadResult) {
            // A null result or a missing listener means no callback is made at all.
            if (listener != null && uploadResult != null) {
                com.zalvovan.Log.d(TAG, uploadResult.toString());

                listener.onReceive(uploadResult.result, uploadResult.response, uploadResult.latency);
            }
        }

        /**
         * When the task is cancelled, AsyncTask calls this method instead of onPostExecute. The
         * listener is then told 131073 "user canceled" once, and any result already built is
         * thrown away.
         */
        @Override
        protected void onCancelled(UploadResult uploadResult) {
            com.zalvovan.Log.d(TAG, "onCancelled");
            onCancelled();
        }

        @Override
        protected void onCancelled() {
            com.zalvovan.Log.d(TAG, "onCancelled");

            if (listener != null) {
                com.zalvovan.Result error = new com.zalvovan.Result(
                        131073,
                        "user canceled.");

                listener.onReceive(error, null, -1);
            }
        }

        /**
         * This builds the "type" form field, which carries the MIME type chosen above. Unlike
         * getParamString, it has no Content-Type line.
         */
        private String getTypeString(String fileType) {
            final String twoHyphens = "--";
            final String boundary2 = this.boundary;
            final String lineEnd = "\r\n";

            StringBuilder result = new StringBuilder();

            result.append(twoHyphens + boundary2 + lineEnd);
            result.append("Content-Disposition: form-data; name=\"type\"" + lineEnd);
            result.append(lineEnd);

            result.append(fileType + lineEnd);
            return result.toString();
        }

        /**
         * This builds one form-data part declared as application/json. The value follows a blank
         * line and ends with CRLF, which a multipart body requires before the next boundary.
         */
        private String getParamString(String key, String value) {
            final String twoHyphens = "--";
            final String boundary2 = this.boundary;
            final String lineEnd = "\r\n";

            StringBuilder result = new StringBuilder();

            result.append(twoHyphens + boundary2 + lineEnd);
            result.append("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
            result.append("Content-Type: application/json" + lineEnd);
            result.append(lineEnd);
            result.append(value + lineEnd);
            return result.toString();
        }

        /**
         * This builds only the header of the file part. The raw file bytes and the closing
         * boundary are written by the caller, so the part is left open here.
         */
        private String getFileString(String title_with_ext, String fileType) {
            final String twoHyphens = "--";
            final String lineEnd = "\r\n";

            StringBuilder result = new StringBuilder();

            String disposition_part1 = twoHyphens + boundary + lineEnd;
            String disposition_part2 = "Content-Disposition: form-data; name=\"file\"" + "; filename=\"" + title_with_ext + "\"" + lineEnd;
            // There is no space after the colon in this header, unlike the Content-Disposition
            // line above.
            String disposition_part3 = "Content-Type:" + fileType + lineEnd;
            String empty_space = lineEnd;

            result.append(disposition_part1);
            result.append(disposition_part2);
            result.append(disposition_part3);
            result.append(empty_space);

            return result.toString();
        }

        public interface UploadListener {
            void onReceive(com.zalvovan.Result result, String response, long latency);
        }
    }
}
