package com.zalvovan.talk;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Talk.FailedTalkUser;
import com.zalvovan.Talk.TalkMessage;
import com.zalvovan.Talk.TalkRoomID;
import com.zalvovan.Talk.TalkUser;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.LogImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.talk.nano.ChatPushOnOffRes;
import com.zalvovan.talk.nano.GetChatPushOnOffRes;
import com.zalvovan.talk.nano.GetNotificationsRes;
import com.zalvovan.talk.nano.GetUsersRes;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.NotificationInfo;
import com.zalvovan.talk.nano.NotificationSummaryRes;
import com.zalvovan.talk.nano.ReadNotificationRes;
import com.zalvovan.talk.nano.UserInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkManager extends TCPSession implements ITCPSession {

    private String TAG = TalkManager.class.getCanonicalName();

    private final TalkResponse talkResponse = new TalkResponse();
    private Map<Long, Map<String, Object> > requestTalkMessages = new HashMap<Long, Map<String, Object>>();

    private String gameCode;
    private String playerID;
    private String characterID;
    private TalkMessageHelper talkMessageHelper;

    /**
     * Handles a NotificationSummaryRes and always reports to app-support slot 5. On success it
     * adds the notice type, the last message, the unread count and extra data. A missing last
     * message is sent as an empty TalkMessage rather than null.
     */
    private void notificationSummaryRes(byte[] buffer, long sequence) throws InvalidProtocolBufferNanoException {
        NotificationSummaryRes res = NotificationSummaryRes.parseFrom(buffer);

        int error = res.error;

        Log.v(TAG, "notificationSummaryRes : " + error);

        Map<String, Object> map = null;
        if (error != 0) {
            // Every server error here is wrapped as code 65538, with the server's error number and
            // its message text.
            Result result = new Result(65538, error, getErrorMessage(error));
            map = new HashMap<String, Object>();
            map.put("result", result);
            map.put("sequence", (int)sequence);
            this.talkResponse.responseTalkAppSupport(5, map);
        } else {
            NotificationInfo notificationInfo = res.notificationInfo;

            Result result = new Result(0, "Success");
            map = new HashMap<String, Object>();
            map.put("result", result);
            map.put("sequence", (int)sequence);
            map.put("noticeType", notificationInfo.type);

            Message lastMessage = notificationInfo.lastMessage;
            TalkMessage talkLastMessage;
            if (lastMessage != null) {
                talkLastMessage = makeTalkMessage(lastMessage);
            } else {
                talkLastMessage = new TalkMessage();
            }

            map.put("lastNoticeMessage", talkLastMessage);
            map.put("unreadMessageCount", notificationInfo.newMessageCount);
            map.put("extraData", notificationInfo.extraData);

            this.talkResponse.responseTalkAppSupport(5, map);
        }
    }

    /**
     * Stores the received notice messages locally on success. If no pending request exists for the
     * sequence, the list is returned directly in slot 6. Otherwise the reply comes from
     * readNoticeMessage, using the paging options recorded at request time.
     */
    private void getNotificationsRes(byte[] buffer, long sequence) throws InvalidProtocolBufferNanoException {
        GetNotificationsRes res = GetNotificationsRes.parseFrom(buffer);

        int error = res.error;
        
        Log.v(TAG, "getNotificationsRes : " + error);

        // The pending request for this sequence is removed whether or not the server reported an
        // error, so the map does not keep stale entries.
        Map<String, Object> requestMap = null;
        if (this.requestTalkMessages.containsKey(sequence)) {
            requestMap = this.requestTalkMessages.remove(sequence);
        }

        Map<String, Object> map = null;
        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));
            map = new HashMap<String, Object>();
            map.put("result", result);
            map.put("sequence", (int)sequence);
            this.talkResponse.responseTalkAppSupport(6, map);
        } else {
            int noticeType = res.type;
            List<TalkMessage> talkMessageList = new ArrayList<TalkMessage>();
            Message[] messages = res.messages;
            if (messages != null && messages.length > 0) {
                for (Message message : messages) {
                    TalkMessage talkMessage = makeTalkMessage(message);
                    talkMessageList.add(talkMessage);
                }
            }

            // The insert happens before either reply path, so the local read below can see the
            // messages just received.
            this.talkMessageHelper.insertNoticeMessage(this.playerID, this.characterID, noticeType, talkMessageList);

            if (requestMap == null) {
                Result result = new Result(0, "Success");
                map = new HashMap<String, Object>();
                map.put("result", result);
                map.put("noticeType", noticeType);
                map.put("talkMessageList", talkMessageList);
                map.put("sequence", (int)sequence);
                this.talkResponse.responseTalkAppSupport(6, map);
            } else {
                // Defaults used when the stored request lacks a key or holds the wrong type: index
                // 0, count 0, backward order.
                long index = 0;
                int count = 0;
                Boolean forwardOrder = false;

                if (requestMap != null) {
                    if (requestMap.containsKey("index")) {
                        try {
                            Object indexObj = requestMap.get("index");
                            if (indexObj != null) {
                                // Casting Object to long requires a boxed Long. An Integer throws
                                // ClassCastException and leaves index at 0.
                                index = (long) indexObj;
                            }
                        } catch (ClassCastException e) {
                            Log.w(TAG, "index is not long");
                        }
                    }

                    if (requestMap.containsKey("count")) {
                        try {
                            Object countObj = requestMap.get("count");
                            if (countObj != null) {
                                count = (int) countObj;
                            }
                        } catch (ClassCastException e) {
                            Log.w(TAG, "index is not int");
                        }
                    }

                    if (requestMap.containsKey("forwardOrder")) {
                        try {
                            Object forwardOrderObj = requestMap.get("forwardOrder");
                            if (forwardOrderObj != null) {
                                forwardOrder = (Boolean) forwardOrderObj;
                            }
                        } catch (ClassCastException e) {
                            Log.w(TAG, "forwardOrder is not boolean");
                        }
                    }
                }

                this.talkMessageHelper.readNoticeMessage(this.playerID, this.characterID, noticeType, index, count, forwardOrder, false, sequence);
            }
        }
    }

    /**
     * Handles a ReadNotificationRes for slot 7. This reply carries no sequence, so callers cannot
     * match it to a specific request.
     */
    private void readNotificationRes(byte[] buffer) throws InvalidProtocolBufferNanoException {
        ReadNotificationRes res = ReadNotificationRes.parseFrom(buffer);

        int error = res.error;

        Log.v(TAG, "readNotificationRes : " + error);

        Map<String, Object> map = null;
        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));
            map = new HashMap<String, Object>();
            map.put("result", result);
            this.talkResponse.responseTalkAppSupport(7, map);
        } else {
            Result result = new Result(0, "Success");
            map = new HashMap<String, Object>();
            map.put("result", result);
            map.put("lastReadMessageIndex", res.messageIndex);

            this.talkResponse.responseTalkAppSupport(7, map);
        }
    }

    /**
     * Reports the chat push setting in slot 8. As with slot 9, no sequence is included.
     */
    private void getChatPushOnOffRes(byte[] buffer) throws InvalidProtocolBufferNanoException {
        GetChatPushOnOffRes res = GetChatPushOnOffRes.parseFrom(buffer);

        int error = res.error;

        Log.v(TAG, "getChatPushOnOffRes : " + error);

        Map<String, Object> map = null;
        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));
            map = new HashMap<String, Object>();
            map.put("result", result);
            this.talkResponse.responseTalkAppSupport(8, map);
        } else {
            Result result = new Result(0, "Success");
            map = new HashMap<String, Object>();
            map.put("result", result);
            map.put("receiveChattingPush", res.onOff);
            this.talkResponse.responseTalkAppSupport(8, map);
        }
    }

    private void chatPushOnOffRes(byte[] buffer) throws InvalidProtocolBufferNanoException {
        ChatPushOnOffRes res = ChatPushOnOffRes.parseFrom(buffer);

        int error = res.error;

        Log.v(TAG, "chatPushOnOffRes : " + error);

        Map<String, Object> map = null;
        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));
            map = new HashMap<String, Object>();
            map.put("result", result);
            this.talkResponse.responseTalkAppSupport(9, map);
        } else {
            Result result = new Result(0, "Success");
            map = new HashMap<String, Object>();
            map.put("result", result);
            this.talkResponse.responseTalkAppSupport(9, map);
        }
    }

    /**
     * Builds the user list for slot 10. Null results from makeTalkUser are dropped, and failed
     * users are reported separately in failedTalkUserList.
     */
    private void getUsersRes(byte[] buffer, long sequence) throws InvalidProtocolBufferNanoException {
        GetUsersRes res = GetUsersRes.parseFrom(buffer);

        int error = res.error;

        Log.v(TAG, "getUsersRes : " + error);

        Map<String, Object> map = null;
        if (error != 0) {
            Result result = new Result(65538, error, getErrorMessage(error));
            map = new HashMap<String, Object>();
            map.put("result", result);
            map.put("sequence", (int)sequence);
            this.talkResponse.responseTalkAppSupport(10, map);
        } else {
            Result result = new Result(0, "Success");
            map = new HashMap<String, Object>();

            UserInfo[] users = res.users;
            List<TalkUser> talkUserList = new ArrayList<TalkUser>();
            if (users != null && users.length > 0) {
                int usersLength = users.length;
                for (int i = 0; i < usersLength; i++) {
                    TalkUser talkUser = makeTalkUser(users[i]);
                    if (talkUser != null) {
                        talkUserList.add(talkUser);
                    }
                }
            }

            List<FailedTalkUser> failedTalkUserList = null;
            failedTalkUserList = makeFailedRequestTalkUserList(res.failedReasons, res.failedUsers);

            map.put("result", result);
            map.put("sequence", (int)sequence);
            map.put("talkUserList", talkUserList);
            map.put("failedTalkUserList", failedTalkUserList);

            this.talkResponse.responseTalkAppSupport(10, map);
        }
    }


    @Override
    public int executeTalkContent(int functionNumber, Map<String, Object> properties) {
        switch (functionNumber) {
            case 1:
                return uploadMediaFile(properties);
            default:
                break;
        }

        return -999;
    }

    /**
     * Returns a negative code for invalid input: -1 no file, -2 name with a dot, -3 bad type, -4
     * no room ID, -5 empty room tag, -6 no game token, -7 file too large. On success it returns
     * the request sequence as an int.
     */
    private int uploadMediaFile(Map<String, Object> properties) {
        byte[] fileBinary = null;
        Uri fileUri = null;
        String filePath = null;
        int fileType = -1;
        TalkRoomID talkRoomID = null;
        String fileName = "";
        String extraData = "";

        if (properties != null) {
            if (properties.containsKey("fileBinary")) {
                try {
                    Object fileBinaryObj = properties.get("fileBinary");
                    if (fileBinaryObj != null) {
                        fileBinary = (byte[])fileBinaryObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "fileBinary is not byte[]");
                }
            }

            if (properties.containsKey("fileUri")) {
                try {
                    Object fileUriObj = properties.get("fileUri");
                    if (fileUriObj != null) {
                        fileUri = (Uri)fileUriObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "fileUri is not Uri");
                }
            }

            if (properties.containsKey("filePath")) {
                try {
                    Object filePathObj = properties.get("filePath");
                    if (filePathObj != null) {
                        filePath = (String)filePathObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "filePath is not String");
                }
            }

            if (properties.containsKey("fileType")) {
                try {
                    Object fileTypeObj = properties.get("fileType");
                    if (fileTypeObj != null) {
                        // Needs a boxed Integer. Any other numeric type throws, and fileType stays
                        // at -1, which is then rejected as -3.
                        fileType = (int)fileTypeObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "fileType is not int");
                }
            }

            if (properties.containsKey("talkRoomID")) {
                try {
                    Object talkRoomIDObj = properties.get("talkRoomID");
                    if (talkRoomIDObj != null) {
                        talkRoomID = (TalkRoomID)talkRoomIDObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "talkRoomID is not String");
                }
            }

            if (properties.containsKey("fileName")) {
                try {
                    Object fileNameObj = properties.get("fileName");
                    if (fileNameObj != null) {
                        fileName = (String)fileNameObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "fileName is not String");
                }
            }

            if (properties.containsKey("extraData")) {
                try {
                    Object extraDataObj = properties.get("extraData");
                    if (extraDataObj != null) {
                        extraData = (String)extraDataObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "extraData is not String");
                }
            }
        }

        // At least one source must be present: a non-empty byte array, a URI or a path. An empty
        // byte array on its own counts as absent.
        if ((fileBinary != null && fileBinary.length > 0) || fileUri != null || filePath != null) {
            // Any dot in the name is rejected with -2, so callers must pass the name without an
            // extension.
            if (fileName.contains(".")) {
                Log.w(TAG, "fileName is not available value");
                return -2;
            }

            // Only file types 1 to 3 are accepted. The default of -1 means the key was missing or
            // was not an Integer.
            if (fileType >= 1 && fileType <= 3) {
                if (talkRoomID != null) {
                    if (!TextUtils.isEmpty(talkRoomID.getRoomTag())) {
                        // The game token is checked after the room tag and before any size lookup,
                        // so a missing token returns -6 without touching the file.
                        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                            Log.w(TAG, "'GameToken' not found");
                            return -6;    // 'GameToken' not found
                        }

                        int fileUploadSize = 1024 * 1024 * 50;  // default file upload size is 50MB
                        String uploadMaxSize = SessionImpl.getInstance().getUrl("talkFileUploadMaxSize");
                        // isDigitsOnly rejects signs and decimals, so only plain non-negative
                        // integers replace the default. Values too large for int throw
                        // NumberFormatException, and the default is kept.
                        if (!TextUtils.isEmpty(uploadMaxSize) && TextUtils.isDigitsOnly(uploadMaxSize)) {
                            try {
                                // The MB value is multiplied into bytes in int arithmetic. Values
                                // from 2048 up wrap to zero or a negative number, which the check
                                // below resets to the 50MB default. For example, "2048" gives 2048
                                // * 1048576 = 2^31, which wraps to a negative number.
                                fileUploadSize = Integer.valueOf(uploadMaxSize) * 1024 * 1024;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        // Catches a configured value of "0" and any overflow from the
                        // multiplication above, so a nonpositive limit never blocks every upload.
                        if (fileUploadSize <= 0) {
                            fileUploadSize = 1024 * 1024 * 50;
                        }

                        // 지원 파일 사이즈 체크
                        int fileUriSize = fileUploadSize + 1;
                        if (fileUri != null) {
                            if (fileUri.getScheme() != null && fileUri.getScheme().equalsIgnoreCase("content")) {
                                Cursor cursor = ActivityManager.getInstance().getActivity().getContentResolver().query(fileUri,
                                        null,
                                        null,
                                        null,
                                        null);
                                if (cursor != null) {
                                    int indexSize = cursor.getColumnIndex(OpenableColumns.SIZE);
                                    cursor.moveToFirst();
                                    // Reads the SIZE column of the first row as an int. The cursor
                                    // is closed right after reading, so it is not reused.
                                    fileUriSize = cursor.getInt(indexSize);
                                    cursor.close();
                                }

                            } else {
                                File file = new File(fileUri.getPath());
                                // Uses the length of a non-content URI path as a local file size.
                                // File.length() returns 0 for a missing file, which passes the
                                // size check.
                                fileUriSize = (int)file.length();
                            }
                        }

                        int fileBinarySize = fileUploadSize + 1;
                        if (fileBinary != null) {
                            fileBinarySize = fileBinary.length;
                        }

                        Log.d(TAG, "fileUriSize: " + fileUriSize + ", fileBinarySize: " + fileBinarySize);

                        // Rejects only when both the URI size and the binary size exceed the
                        // limit. Each size starts at limit + 1, so an absent source counts as too
                        // large. A file that passes through either source is accepted. For
                        // example, with a 50MB limit, a 10MB byte array and no URI gives 10MB and
                        // 52428801, and the upload goes ahead.
                        if (fileUriSize > fileUploadSize && fileBinarySize > fileUploadSize) {
                            Log.w(TAG, "The file size exceeds " + fileUploadSize + " byte.");
                            return -7;
                        }

                        // The sequence is drawn only after every check passes, so rejected calls
                        // use up no sequence numbers.
                        long sequence = getSequence();

                        return uploadFile(fileBinary, fileUri, filePath, fileType, talkRoomID.getRoomTag(), fileName, extraData, sequence);
                    } else {
                        Log.w(TAG, "roomTag is null or empty");
                        return -5;
                    }
                } else {
                    Log.w(TAG, "talkRoomId is null");
                    return -4;
                }
            } else {
                Log.w(TAG, "fileType is null or not available value");
                return -3;
            }
        } else {
            Log.w(TAG, "fileUri is null, filePath is null and fileBinary is null or length is 0");
            return -1;
        }
    }

    /**
     * Starts the upload asynchronously. Slot 2 receives the task at once, and slot 1 later
     * receives the outcome. Both carry the same sequence, which is truncated to int.
     */
    private int uploadFile(byte[] fileBinary, Uri fileUri, String filePath, int fileType, final String roomTag, final String fileName, final String extraData, final long sequence) {
        String hedwigUrl = SessionImpl.getInstance().getUrl("fileServerUrl");
        if (TextUtils.isEmpty(hedwigUrl) || TextUtils.isEmpty(hedwigUrl)) {
            hedwigUrl = "http://hedwig.example";
        }

        // The URL path is built as /file/talk/<game code>/<room tag>.
        String serverUrl = hedwigUrl + "/file/talk/" + Configuration.getGameCode() + "/" + roomTag;
        UploadFileTask task = new UploadFileTask(
                ActivityManager.getInstance().getApplicationContext(),
                serverUrl,
                fileType,
                fileName,
                fileBinary,
                fileUri,
                extraData,
                sequence,
                new UploadFileTask.UploadListener() {
                    @Override
                    public void onReceive(Result result, String response, long latency) {
                        Log.d(TAG, "UploadFileTask onReceive" + result + ", " + response);
                        Map<String, Object> map = new HashMap<String, Object>();
                        if (result.isSuccess()) {
                            try {
                                JSONObject json = new JSONObject(response);
                                int errorCode = json.getInt("errorCode");
                                if (errorCode == 0) {
                                    JSONObject resultData = json.getJSONObject("resultData");
                                    JSONArray files = resultData.getJSONArray("files");
                                    // An empty files array is reported as code 196613, the same
                                    // code used for an unparsable response.
                                    if (files.length() == 0) {
                                        map.put("result", new Result(196613, "files length is 0"));
                                        map.put("sequence", (int)sequence);
                                        talkResponse.responseTalkContent(1, map);
                                        return;
                                    }

                                    TalkRoomID talkRoomID = new TalkRoomID();
                                    talkRoomID.setRoomTag(roomTag);
                                    // This uses the gameCode field, not
                                    // Configuration.getGameCode() as in the URL above, so the two
                                    // can differ.
                                    talkRoomID.setGameCode(gameCode);

                                    map.put("result", result);
                                    map.put("sequence", (int)sequence);
                                    map.put("talkRoomID", talkRoomID);

                                    if (files.length() > 0) {
                                        JSONObject fileJson = files.getJSONObject(0);
                                        map.put("downloadUrl", fileJson.getString("fileDownloadUrl"));

                                        String fileType = fileJson.getString("type");

                                        map.put("type", fileType);

                                        int fileSize = fileJson.getInt("fileSize");
                                        map.put("fileSize", fileSize);

                                        // A platform log is sent only when the response includes
                                        // the akamai flag. The flag is recorded as 1 or 0.
                                        if (resultData.has("akamai")) {
                                            Map<String, Object> logMap = new HashMap<String, Object>();
                                            logMap.put("GameCode", Configuration.getGameCode());
                                            logMap.put("Latency", latency);
                                            logMap.put("FileSize", fileSize);
                                            logMap.put("FileType", fileType);
                                            if (resultData.getBoolean("akamai")) {
                                                logMap.put("FromAkamai", 1);
                                            } else {
                                                logMap.put("FromAkamai", 0);
                                            }

                                            LogImpl.getInstance().sendPlatformLog(201, 7, logMap);
                                        }

                                        if (fileJson.has("thumbnails")) {
                                            JSONArray thumbnails = fileJson.getJSONArray("thumbnails");
                                            if (thumbnails.length() > 0) {
                                                JSONObject thumbnailJson = thumbnails.getJSONObject(0);
                                                if (thumbnailJson.has("thumbnailDownloadUrl")) {
                                                    String thumbnailUrl = thumbnailJson.getString("thumbnailDownloadUrl");
                                                    map.put("thumbnailUrl", thumbnailUrl);
                                                }
                                            }
                                        }
                                    }

                                    map.put("extraData", extraData);
                                } else {
                                    String message = json.getString("message");
                                    map.put("result", new Result(65538, errorCode, message));
                                    map.put("sequence", (int)sequence);
                                }

                                talkResponse.responseTalkContent(1, map);
                            } catch (JSONException e) {
                                map.put("result", new Result(196613, e.getMessage()));
                                map.put("sequence", (int)sequence);
                                talkResponse.responseTalkContent(1, map);
                                e.printStackTrace();
                            }
                        } else {
                            map.put("result", result);
                            map.put("sequence", (int)sequence);
                            talkResponse.responseTalkContent(1, map);
                        }
                    }
                });

        task.execute();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("sequence", (int)sequence);
        map.put("task", task);
        this.talkResponse.responseTalkContent(2, map);

        return (int)sequence;
    }

    @Override
    public int executeTalkConfiguration(int functionNumber, Map<String, Object> properties) {
        switch (functionNumber) {
            case 1:
                return setSpamPolices(getSpamPolicyList(properties));
            case 2:
                return removeSpamPolices(getPolicyNumberList(properties));
            case 3:
                return getSpamPolices();
            case 4:
                return applySpamPolicyToRoom(properties);
            case 5:
                return releaseSpamPolicyToRoom(properties);
            case 6:
                return getRoomsWithAppliedSpamPolicy();
            case 7:
                return blockUser(properties);
            case 9:
                return unblockUser(properties);
            case 11:
                return getBlockHistories(properties);
            case 12:
                return getBlockUsers(properties);
            default:
                break;
        }

        return -999;
    }

    /**
     * Returns null when the key is absent, null or not a String. uploadMediaFile defaults to the
     * empty string instead.
     */
    private String getExtraData(Map<String, Object> properties) {
        String extraData = null;

        if (properties != null) {
            if (properties.containsKey("extraData")) {
                try {
                    Object extraDataObj = properties.get("extraData");
                    if (extraDataObj != null) {
                        extraData = (String)extraDataObj;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "extraData is not String");
                }
            }
        }

        return extraData;
    }

    @Override
    public int executeTalkSession(int functionNumber, Map<String, Object> properties) {
        switch (functionNumber) {
            case 1:
                {
                    String extraData = getExtraData(properties);
                    String gameCode = "";
                    String playerID = "";

                    if (properties != null) {
                        if (properties.containsKey("gamePlayerID")) {
                            try {
                                Object playerIDObj = properties.get("gamePlayerID");
                                if (playerIDObj != null) {
                                    playerID = (String)playerIDObj;
                                }
                            } catch (ClassCastException e) {
                                Log.w(TAG, "gamePlayerID is not String");
                            }
                        }

                        if (properties.containsKey("gameGameCode")) {
                            try {
                                Object gameCodeObj = properties.get("gameGameCode");
                                if (gameCodeObj != null) {
                                    gameCode = (String)gameCodeObj;
                                }
                            } catch (ClassCastException e) {
                                Log.w(TAG, "gameGameCode is not String");
                            }
                        }
                    }

                    return connect(extraData, gameCode, playerID);
                }
            case 3:
                return disconnect();
            case 6: {
                String extraData = getExtraData(properties);
                return modifyUser(extraData);
            }
            case 8:
                return getTalkSessionState();
            default:
                break;
        }

        return -999;
    }
}
