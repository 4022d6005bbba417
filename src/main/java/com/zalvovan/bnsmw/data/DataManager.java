package com.zalvovan.bnsmw.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Talk.TalkMessage;
import com.zalvovan.Talk.TalkRoom;
import com.zalvovan.Talk.TalkRoomID;
import com.zalvovan.Talk.TalkSessionInfo;
import com.zalvovan.Talk.TalkUser;
import com.zalvovan.bnsmw.R;
import com.zalvovan.core.ActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DataManager
{
    /**
     * Log tag; it holds the fully qualified class name.
     */
    private static String TAG = DataManager.class.getName();

    /**
     * Column names for the RoomInfo table, which holds one row per (roomTag, worldID) pair.
     */
    private static class RoomInfoEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "RoomInfo";
        public static final String COLUMN_NAME_ROOMTAG = "roomTag";
        public static final String COLUMN_NAME_WORLD_ID = "worldID";
        public static final String COLUMN_NAME_ROOM_NAME = "roomName";
        public static final String COLUMN_NAME_ROOM_TYPE = "roomType";
        public static final String COLUMN_NAME_ROOM_IMAGE_URL = "roomImageUrl";
        public static final String COLUMN_NAME_EXTRA_DATA = "extraData";
    }

    /**
     * Column names for the JoinMember table. It has no key, so a member can appear more than once
     * until updateJoinMemberList clears that room.
     */
    private static class JoinMemberEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "JoinMember";
        public static final String COLUMN_NAME_ROOMTAG = "roomTag";
        public static final String COLUMN_NAME_PLAYER_ID = "playerID";
        public static final String COLUMN_NAME_CHARACTER_ID = "characterID";
    }

    /**
     * Column names for the ProfileInfo table, keyed by (playerID, characterID).
     */
    private static class ProfileInfoEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "ProfileInfo";
        public static final String COLUMN_NAME_PLAYER_ID = "playerID";
        public static final String COLUMN_NAME_CHARACTER_ID = "characterID";
        public static final String COLUMN_NAME_IS_ONLINE = "isOnline";
    }

    /**
     * Column names for the MyRoomInfo table, which holds per-account room state keyed by (roomTag,
     * selectPID, selectCID).
     */
    private static class MyRoomInfoEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "MyRoomInfo";
        public static final String COLUMN_NAME_ROOMTAG = "roomTag";
        public static final String COLUMN_NAME_SELECT_PID = "selectPID";
        public static final String COLUMN_NAME_SELECT_CID = "selectCID";
        public static final String COLUMN_NAME_LAST_TALK_MESSAGE_INDEX = "lastTalkMessageIndex";
        public static final String COLUMN_NAME_LAST_TALK_MESSAGE_PAYLOAD = "lastTalkMessagePayload";
        public static final String COLUMN_NAME_LAST_TALK_MESSAGE_TIMESTAMP = "lastTalkMessageTimestamp";
        public static final String COLUMN_NAME_LAST_TALK_MESSAGE_MESSAGE_TYPE = "lastTalkMessageMessageType";
        public static final String COLUMN_NAME_LAST_TALK_MESSAGE_CONTENT_TYPE = "lastTalkMessageContentType";
        public static final String COLUMN_NAME_FIRST_SAVED_MESSAGE_INDEX = "firstSavedMessageIndex";
        public static final String COLUMN_NAME_LAST_SAVED_MESSAGE_INDEX = "lastSavedMessageIndex";
        public static final String COLUMN_NAME_LAST_READ_MESSAGE_INDEX = "lastReadMessageIndex";
        public static final String COLUMN_NAME_UNREAD_MESSAGE_COUNT = "unreadMessageCount";
        public static final String COLUMN_NAME_IS_PUSH = "isPush";
        public static final String COLUMN_NAME_EXTRA_DATA = "extraData";
        public static final String COLUMN_NAME_IS_VISIBLE_ROOM = "isVisibleRoom";
    }

    /**
     * Column names for the TempMessage table. Its _ID is the SQLite rowid, and it is the index
     * handed back to listeners.
     */
    public static class TempMessageEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "TempMessage";
        public static final String COLUMN_NAME_SEQUENCE = "sequence";
        public static final String COLUMN_NAME_ROOM_TAG = "roomTag";
        public static final String COLUMN_NAME_SELECT_PID = "selectPID";
        public static final String COLUMN_NAME_SELECT_CID = "selectCID";
        public static final String COLUMN_NAME_PAYLOAD = "payload";
        public static final String COLUMN_NAME_MESSAGE_TYPE = "messageType";
        public static final String COLUMN_NAME_CONTENT_TYPE = "contentType";
        public static final String COLUMN_NAME_MESSAGE_STATE = "messageState";
        public static final String COLUMN_NAME_THUMBNAIL_URL = "thumbnailUrl";
        public static final String COLUMN_NAME_FILE_URL = "fileUrl";
        public static final String COLUMN_NAME_EXTRA_DATA = "extraData";
    }

    /**
     * Opens the per-game database and builds its five tables. Any version change wipes and
     * recreates every table rather than migrating.
     */
    public class DBHelper extends SQLiteOpenHelper
    {

        /**
         * Changing this value triggers onUpgrade or onDowngrade, and both drop all stored data.
         */
        public static final int DATABASE_VERSION = 1;

        public static final String DATABASE_NAME = "Zalvovan.WorldApp.Data";

        private static final String SQL_CREATE_ROOM_INFO_ENTRIES =
                "CREATE TABLE " + RoomInfoEntry.TABLE_NAME + " (" +
                        RoomInfoEntry.COLUMN_NAME_ROOMTAG + " TEXT, " +
                        RoomInfoEntry.COLUMN_NAME_WORLD_ID + " TEXT, " +
                        RoomInfoEntry.COLUMN_NAME_ROOM_NAME + " TEXT, " +
                        RoomInfoEntry.COLUMN_NAME_ROOM_TYPE + " INTEGER, " +
                        RoomInfoEntry.COLUMN_NAME_ROOM_IMAGE_URL + " TEXT, " +
                        RoomInfoEntry.COLUMN_NAME_EXTRA_DATA + " TEXT, " +
                        "PRIMARY KEY(" + RoomInfoEntry.COLUMN_NAME_ROOMTAG + ", " + RoomInfoEntry.COLUMN_NAME_WORLD_ID + "))";

        private static final String SQL_CREATE_JOIN_MEMBER_ENTRIES =
                "CREATE TABLE " + JoinMemberEntry.TABLE_NAME + " (" +
                        JoinMemberEntry.COLUMN_NAME_ROOMTAG + " TEXT, " +
                        JoinMemberEntry.COLUMN_NAME_PLAYER_ID + " TEXT, " +
                        JoinMemberEntry.COLUMN_NAME_CHARACTER_ID + " TEXT)";

        private static final String SQL_CREATE_PROFILE_INFO_ENTRIES =
                "CREATE TABLE " + ProfileInfoEntry.TABLE_NAME + " (" +
                        ProfileInfoEntry.COLUMN_NAME_PLAYER_ID + " TEXT, " +
                        ProfileInfoEntry.COLUMN_NAME_CHARACTER_ID + " TEXT, " +
                        ProfileInfoEntry.COLUMN_NAME_IS_ONLINE + " INTEGER, " +
                        "PRIMARY KEY(" + ProfileInfoEntry.COLUMN_NAME_PLAYER_ID + ", " + ProfileInfoEntry.COLUMN_NAME_CHARACTER_ID + "))";

        private static final String SQL_CREATE_MY_ROOM_INFO_ENTRIES =
                "CREATE TABLE " + MyRoomInfoEntry.TABLE_NAME + " (" +
                        MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " TEXT, " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " TEXT, " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " TEXT, " +
                        MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_INDEX + " INTEGER, " +
                        MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_PAYLOAD + " TEXT, " +
                        MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_TIMESTAMP + " INTEGER, " +
                        MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_MESSAGE_TYPE + " INTEGER, " +
                        MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_CONTENT_TYPE + " INTEGER, " +
                        MyRoomInfoEntry.COLUMN_NAME_FIRST_SAVED_MESSAGE_INDEX + " INTEGER, " +
                        MyRoomInfoEntry.COLUMN_NAME_LAST_SAVED_MESSAGE_INDEX + " INTEGER, " +
                        MyRoomInfoEntry.COLUMN_NAME_LAST_READ_MESSAGE_INDEX + " INTEGER, " +
                        MyRoomInfoEntry.COLUMN_NAME_UNREAD_MESSAGE_COUNT + " INTEGER, " +
                        MyRoomInfoEntry.COLUMN_NAME_IS_PUSH + " INTEGER, " +
                        MyRoomInfoEntry.COLUMN_NAME_EXTRA_DATA + " TEXT, " +
                        MyRoomInfoEntry.COLUMN_NAME_IS_VISIBLE_ROOM + " INTEGER, " +
                        "PRIMARY KEY(" +
                            MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + ", " +
                            MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + ", " +
                            MyRoomInfoEntry.COLUMN_NAME_SELECT_CID +
                        "))";

        private static final String SQL_CREATE_TEMP_MESSAGE_ENTRIES =
                "CREATE TABLE " + TempMessageEntry.TABLE_NAME + " (" +
                        TempMessageEntry._ID + " INTEGER PRIMARY KEY," +
                        TempMessageEntry.COLUMN_NAME_SEQUENCE + " INTEGER, " +
                        TempMessageEntry.COLUMN_NAME_ROOM_TAG + " TEXT, " +
                        TempMessageEntry.COLUMN_NAME_SELECT_PID + " TEXT, " +
                        TempMessageEntry.COLUMN_NAME_SELECT_CID + " TEXT, " +
                        TempMessageEntry.COLUMN_NAME_PAYLOAD + " TEXT, " +
                        TempMessageEntry.COLUMN_NAME_MESSAGE_TYPE + " INTEGER," +
                        TempMessageEntry.COLUMN_NAME_CONTENT_TYPE + " INTEGER, " +
                        TempMessageEntry.COLUMN_NAME_MESSAGE_STATE + " INTEGER, " +
                        TempMessageEntry.COLUMN_NAME_THUMBNAIL_URL + " TEXT, " +
                        TempMessageEntry.COLUMN_NAME_FILE_URL + " TEXT, " +
                        TempMessageEntry.COLUMN_NAME_EXTRA_DATA + " TEXT)";

        public DBHelper(Context context)
        {
            // The file name includes the game code, so each game code keeps its own database file.
            super(context, DATABASE_NAME + "_" + Configuration.getGameCode() + ".db", null, DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(SQL_CREATE_ROOM_INFO_ENTRIES);
            db.execSQL(SQL_CREATE_JOIN_MEMBER_ENTRIES);
            db.execSQL(SQL_CREATE_PROFILE_INFO_ENTRIES);
            db.execSQL(SQL_CREATE_MY_ROOM_INFO_ENTRIES);
            db.execSQL(SQL_CREATE_TEMP_MESSAGE_ENTRIES);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Every table name is read from sqlite_master first, so tables not created by onCreate
            // are dropped as well.
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master " + "WHERE type='table'", null);
            List<String> tableList = new ArrayList<>();
            while (cursor.moveToNext())
            {
                tableList.add(cursor.getString(0));
            }

            for (String tableName : tableList)
            {
                String sql = "DROP TABLE IF EXISTS " + tableName;
                db.execSQL(sql);
            }
            // Rebuilds the current schema on the now empty database.
            onCreate(db);
        }
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // A downgrade is handled the same way as an upgrade: all tables are dropped and
            // recreated.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    private SQLiteDatabase writableDatabase;
    private SQLiteDatabase readableDatabase;
    private ExecutorService dataExecutor;
    private DBHelper dbHelper;
    private DataListener listener;

    /**
     * Opens the database on the calling thread. All later work runs on one single-thread executor,
     * so tasks run one at a time in submission order.
     */
    public DataManager(Context context)
    {
        dbHelper = new DBHelper(context);
        writableDatabase = dbHelper.getWritableDatabase();
        readableDatabase = dbHelper.getReadableDatabase();
        // Because this executor has one thread, every task queued here is serialized. The blocking
        // getters wait behind whatever is already queued.
        dataExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Callbacks are posted to the main looper after the executor task finishes. Some methods call
     * the listener without a null check.
     */
    public interface DataListener
    {
        void onUpdateRoomInfoList(List<RoomInfo> roomInfoList);
        void onUpdateJoinMemberList(List<TalkUser> talkUserList);
        void onUpdateMyRoomInfoList(List<MyRoomInfo> myRoomInfoList);
        void onUpdateRoomInfoNameAndImgList(List<RoomInfo> roomInfoList);
        void onInsertTempMessage(String roomTag, TempMessage tempMessage);
        void onDeleteTempMessage(String roomTag, long index);
        void onDeleteNotJoinedRoom();
        void onUpdateTempMessageState(long index, int state);
        void onGetAllTempMessage(String roomTag, List<TempMessage> tempMessageList);
        void onGetRoomInfo(RoomInfo roomInfo);
        void onGetAllRoomInfo(List<RoomInfo> roomInfoList);
        void onGetJoinMemberList(List<TalkUser> talkUserList);
        void onGetAllProfileInfos(List<TalkUser> talkUserList);
    }

    public void setDataListener(DataListener listener)
    {
        this.listener = listener;
    }

    /**
     * Upserts room rows in one transaction, then reports the input list to the listener. A null or
     * empty list returns before the listener is called.
     */
    public void updateRoomInfoList(final List<RoomInfo> roomInfoList)
    {
        Log.d(TAG, "updateRoomInfoList");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (roomInfoList == null || roomInfoList.size() == 0)
                    return;

                writableDatabase.beginTransaction();
                for(RoomInfo roomInfo : roomInfoList)
                {
                    // Rows without a roomTag are skipped, but they still appear in the list passed
                    // to the listener.
                    if (TextUtils.isEmpty(roomInfo.getRoomTag()))
                        continue;

                    ContentValues values = new ContentValues();
                    values.put(RoomInfoEntry.COLUMN_NAME_ROOMTAG, roomInfo.getRoomTag());
                    values.put(RoomInfoEntry.COLUMN_NAME_WORLD_ID, roomInfo.getWorldID());
                    // For roomType 3 the stored name is the localized unknown string instead of
                    // the given name. This needs a current activity from ActivityManager.
                    if (roomInfo.getRoomType() == 3)
                    {
                        values.put(RoomInfoEntry.COLUMN_NAME_ROOM_NAME, ActivityManager.getInstance().getActivity().getString(R.string.unknown));
                    }
                    else
                    {
                        values.put(RoomInfoEntry.COLUMN_NAME_ROOM_NAME, roomInfo.getRoomName());
                    }
                    values.put(RoomInfoEntry.COLUMN_NAME_ROOM_TYPE, roomInfo.getRoomType());
                    values.put(RoomInfoEntry.COLUMN_NAME_ROOM_IMAGE_URL, roomInfo.getImageUrl());
                    values.put(RoomInfoEntry.COLUMN_NAME_EXTRA_DATA, roomInfo.getExtraData());

                    // replace() deletes any row with the same (roomTag, worldID) and inserts the
                    // new one.
                    writableDatabase.replace(RoomInfoEntry.TABLE_NAME, null, values);
                }
                writableDatabase.setTransactionSuccessful();
                writableDatabase.endTransaction();

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onUpdateRoomInfoList(roomInfoList);
                    }
                });
            }};
        dataExecutor.execute(runnable);
    }

    /**
     * Updates only the name and image URL of existing rooms. The listener gets only the entries
     * that passed the checks.
     */
    public void updateRoomInfoNameAndImgList(final List<RoomInfo> roomInfoList)
    {
        Log.d(TAG, "updateRoomInfoList");
        final List<RoomInfo> resultRoomInfoList = new ArrayList<>();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (roomInfoList == null || roomInfoList.size() == 0)
                    return;

                writableDatabase.beginTransaction();
                for (RoomInfo roomInfo: roomInfoList)
                {
                    // Entries with no roomTag or no name are skipped, so an empty name never
                    // overwrites a stored one.
                    if (roomInfo == null || TextUtils.isEmpty(roomInfo.getRoomTag()) || TextUtils.isEmpty(roomInfo.getRoomName()))
                        continue;

                    ContentValues values = new ContentValues();

                    values.put(RoomInfoEntry.COLUMN_NAME_ROOM_NAME, roomInfo.getRoomName());
                    values.put(RoomInfoEntry.COLUMN_NAME_ROOM_IMAGE_URL, roomInfo.getImageUrl());

                    // The match is on roomTag alone, so every worldID row for that tag is updated.
                    String selection = RoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ?";
                    String[] selectionArgs = { roomInfo.getRoomTag() };
                    Log.d(TAG, "updateRoomInfoRoomNameList: " + roomInfo);
                    // If no row matches, nothing is inserted, yet the entry is still added to the
                    // result list.
                    writableDatabase.update(RoomInfoEntry.TABLE_NAME, values, selection, selectionArgs);
                    resultRoomInfoList.add(roomInfo);
                }

                writableDatabase.setTransactionSuccessful();
                writableDatabase.endTransaction();

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onUpdateRoomInfoNameAndImgList(resultRoomInfoList);
                    }
                });
           }};
        dataExecutor.execute(runnable);
    }


    /**
     * For each room, replaces its stored member list with the given one and refreshes each
     * member's online state.
     */
    public void updateJoinMemberList(final List<TalkRoom> talkRoomList)
    {
        Log.d(TAG, "updateJoinMemberList");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (talkRoomList == null || talkRoomList.size() == 0)
                    return;

                writableDatabase.beginTransaction();

                final List<TalkUser> allTalkUserList = new ArrayList<>();
                for (TalkRoom talkRoom : talkRoomList)
                {
                    if (talkRoom == null || talkRoom.getTalkRoomID() == null)
                        continue;

                    TalkRoomID talkRoomID = talkRoom.getTalkRoomID();
                    List<TalkUser> talkUserList = talkRoom.getJoinedMemberList();
                    // A room with an empty or null member list keeps its stored members, because
                    // the delete below is skipped.
                    if (talkUserList == null || talkUserList.size() == 0)
                        continue;

                    String roomTag = talkRoomID.getRoomTag();
                    if (TextUtils.isEmpty(roomTag))
                        continue;

                    String selection = JoinMemberEntry.COLUMN_NAME_ROOMTAG + " = ?";
                    String[] selectionArgs = { roomTag };
                    // Old members of this room are removed first, so the inserts below give
                    // exactly the new list.
                    writableDatabase.delete(JoinMemberEntry.TABLE_NAME, selection, selectionArgs);

                    for (TalkUser talkUser : talkUserList)
                    {

                        ContentValues values = new ContentValues();
                        values.put(JoinMemberEntry.COLUMN_NAME_ROOMTAG, talkRoomID.getRoomTag());
                        values.put(JoinMemberEntry.COLUMN_NAME_PLAYER_ID, talkUser.getPlayerID());
                        values.put(JoinMemberEntry.COLUMN_NAME_CHARACTER_ID, talkUser.getCharacterID());
                        writableDatabase.insert(JoinMemberEntry.TABLE_NAME, null, values);
                        allTalkUserList.add(talkUser);

                        // talkUser의 SessionInfoList에 유사탄 정보가 있는지 확인하고 유사탄 정보가 있으면 Online으로 등록
                        if (talkUser.getSessionInfoList() != null)
                        {
                            // updateProfileInfo only queues a task. These profile writes run after
                            // this task ends and outside its transaction. The first call marks the
                            // user offline, and a matching session queues a second call that marks
                            // them online. Queue order means the online write lands last.
                            updateProfileInfo(talkUser, false);
                            for (TalkSessionInfo talkSessionInfo : talkUser.getSessionInfoList())
                            {
                                // Only a session with a non-empty ID whose game code equals
                                // "bnsmkr" counts as online. A null game code here would throw.
                                if (!TextUtils.isEmpty(talkSessionInfo.getSessionID())
                                        && talkSessionInfo.getGameCode().equals("bnsmkr"))
                                {
                                    Log.d(TAG, talkSessionInfo + "..");
                                    updateProfileInfo(talkUser, true);
                                    break;
                                }
                            }
                        }
                    }
                }

                writableDatabase.setTransactionSuccessful();
                writableDatabase.endTransaction();

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onUpdateJoinMemberList(allTalkUserList);
                    }
                });
            }};
        dataExecutor.execute(runnable);
    }


    /**
     * Sets isOnline on every ProfileInfo row. The boolean is stored as 1 or 0.
     */
    public void updateAllProfileInfoOnline(final boolean isOnline)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ContentValues freshValues = new ContentValues();
                freshValues.put(DataManager.ProfileInfoEntry.COLUMN_NAME_IS_ONLINE, isOnline);
                writableDatabase.update(DataManager.ProfileInfoEntry.TABLE_NAME, freshValues, null, null);
            }
        };
        dataExecutor.execute(runnable);
    }

    /**
     * Plain insert. It is skipped when either ID is empty. An existing (playerID, characterID) row
     * makes the insert fail, and the stored state is left unchanged.
     */
    public void insertProfileInfo(final String playerID, final String characterID, final boolean isOnline)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(playerID) || TextUtils.isEmpty(characterID))
                    return;

                TalkUser talkUser = new TalkUser();
                talkUser.setPlayerID(playerID);
                talkUser.setCharacterID(characterID);
                ContentValues values = new ContentValues();
                values.put(ProfileInfoEntry.COLUMN_NAME_PLAYER_ID, talkUser.getPlayerID());
                values.put(ProfileInfoEntry.COLUMN_NAME_CHARACTER_ID, talkUser.getCharacterID());
                values.put(ProfileInfoEntry.COLUMN_NAME_IS_ONLINE, isOnline);
                writableDatabase.insert(ProfileInfoEntry.TABLE_NAME, null, values);

            }};

        dataExecutor.execute(runnable);
    }

    /**
     * Passing a null selection deletes every row in ProfileInfo.
     */
    public void deleteAllProfileInfo()
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String selection = null;
                String[] selectionArgs = null;
                int deleteCount = writableDatabase.delete(ProfileInfoEntry.TABLE_NAME, selection, selectionArgs);
                Log.d(TAG, "deleteAllProfileInfo: " + deleteCount);
            }
        };
        dataExecutor.execute(runnable);
    }

    /**
     * Upserts one profile row through replace(). Unlike insertProfileInfo, this overwrites an
     * existing online state.
     */
    public void updateProfileInfo(final TalkUser talkUser, final boolean isOnline)
    {
        Log.d(TAG, "updateProfileInfo");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (talkUser == null)
                    return;

                // These selection arguments are not used by the replace() below.
                String[] selectionArgs = { talkUser.getPlayerID(), talkUser.getCharacterID()};
                ContentValues values = new ContentValues();
                values.put(ProfileInfoEntry.COLUMN_NAME_PLAYER_ID, talkUser.getPlayerID());
                values.put(ProfileInfoEntry.COLUMN_NAME_CHARACTER_ID, talkUser.getCharacterID());
                values.put(ProfileInfoEntry.COLUMN_NAME_IS_ONLINE, isOnline);
                writableDatabase.replace(ProfileInfoEntry.TABLE_NAME, null, values);

            }};
        dataExecutor.execute(runnable);
    }

    /**
     * Reads every profile row and reports only the IDs. The online state is not copied into the
     * TalkUser objects.
     */
    public void getAllProfileInfos()
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String[] columns = null;
                Cursor cursor = readableDatabase.query(
                        true,
                        ProfileInfoEntry.TABLE_NAME,
                        columns,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );

                final List<TalkUser> talkUserList = new ArrayList<>();
                while (cursor.moveToNext())
                {
                    TalkUser user1 = new TalkUser();
                    user1.setPlayerID(cursor.getString(cursor.getColumnIndexOrThrow(ProfileInfoEntry.COLUMN_NAME_PLAYER_ID)));
                    user1.setCharacterID(cursor.getString(cursor.getColumnIndexOrThrow(ProfileInfoEntry.COLUMN_NAME_CHARACTER_ID)));
                    talkUserList.add(user1);
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onGetAllProfileInfos(talkUserList);
                    }
                });
                cursor.close();
            }
        };
        dataExecutor.execute(runnable);
    }

    /**
     * Blocks the caller until every earlier queued task has run. It returns false on an empty
     * characterID, when no row matches, or when the wait fails.
     */
    public boolean getProfileInfoIsOnline(final String playerID, final String characterID)
    {
        boolean isOnline = false;
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (TextUtils.isEmpty(characterID))
                    return false;
                String[] columns = {
                        ProfileInfoEntry.COLUMN_NAME_IS_ONLINE
                };

                String[] selectionArgs = null;
                String selection = null;
                // With no playerID, the match is on characterID alone, so rows for several players
                // may match.
                if (TextUtils.isEmpty(playerID))
                {
                    selection = ProfileInfoEntry.COLUMN_NAME_CHARACTER_ID + " = ?";
                    selectionArgs = new String[] { characterID };
                }
                else
                {
                    selection = ProfileInfoEntry.COLUMN_NAME_PLAYER_ID + " = ? AND " + ProfileInfoEntry.COLUMN_NAME_CHARACTER_ID + " = ?";
                    selectionArgs = new String[] { playerID, characterID };
                }

                Cursor cursor = readableDatabase.query(
                        true,
                        ProfileInfoEntry.TABLE_NAME,
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null,
                        null
                );

                // 마지막 행의 값이 결과가 됨
                boolean isOnline = false;
                // When more than one row matches, the last row read decides the result.
                while (cursor.moveToNext())
                {
                    isOnline = cursor.getInt(cursor.getColumnIndexOrThrow(ProfileInfoEntry.COLUMN_NAME_IS_ONLINE)) == 1;
                }
                cursor.close();
                return isOnline;
            }
        };

        // Calling this from code that runs on dataExecutor would wait on itself, because the
        // executor has one thread.
        Future<Boolean> future = dataExecutor.submit(callable);
        try
        {
            isOnline = future.get();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }

        return isOnline;
    }

    /**
     * Removes one member row from the room, then queues a reload that reports the room's remaining
     * members.
     */
    public void deleteJoinMember(final TalkRoomID talkRoomID, final TalkUser talkUser)
    {
        Log.d(TAG, "updateJoinMemberList");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (talkRoomID == null || talkUser == null)
                    return;

                String roomTag = talkRoomID.getRoomTag();
                if (TextUtils.isEmpty(roomTag))
                    return;

                String selection = JoinMemberEntry.COLUMN_NAME_ROOMTAG + " = ?" +
                        " AND " + JoinMemberEntry.COLUMN_NAME_PLAYER_ID + " = ?" +
                        " AND " + JoinMemberEntry.COLUMN_NAME_CHARACTER_ID + " = ?";
                String[] selectionArgs = { roomTag,
                        talkUser.getPlayerID(),
                        talkUser.getCharacterID()
                };
                writableDatabase.delete(JoinMemberEntry.TABLE_NAME, selection, selectionArgs);
                // This queues a new task behind the current one, so the reload sees the delete.
                getJoinMemberList(talkRoomID.getRoomTag());
            }};
        dataExecutor.execute(runnable);
    }

    /**
     * lastReadMessageIndex는 저장된 값과 새 값 중 큰 값을 반영
     */
    public void updateMyRoomInfoList(final String selectPID, final String selectCID, final List<MyRoomInfo> myRoomInfoList)
    {
        Log.d(TAG, "updateMyRoomInfoList");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (myRoomInfoList == null || myRoomInfoList.size() == 0)
                    return;

                // Both account IDs are required because they form part of the key.
                if (TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                writableDatabase.beginTransaction();

                for (MyRoomInfo myRoomInfo : myRoomInfoList)
                {
                    if (TextUtils.isEmpty(myRoomInfo.getRoomTag()))
                        continue;

                    ContentValues values = new ContentValues();
                    values.put(MyRoomInfoEntry.COLUMN_NAME_ROOMTAG, myRoomInfo.getRoomTag());
                    values.put(MyRoomInfoEntry.COLUMN_NAME_SELECT_PID, selectPID);
                    values.put(MyRoomInfoEntry.COLUMN_NAME_SELECT_CID, selectCID);
                    // replace() rewrites the whole row. When there is no last message, those five
                    // columns end up null, not kept.
                    if (myRoomInfo.getLastTalkMessage() != null)
                    {
                        TalkMessage message = myRoomInfo.getLastTalkMessage();
                        values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_INDEX, message.getIndex());
                        values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_PAYLOAD, message.getPayload());
                        values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_TIMESTAMP, message.getTimestamp());
                        values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_MESSAGE_TYPE, message.getMessageType());
                        values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_CONTENT_TYPE, message.getContentType());
                    }

                    // Keeps the larger read index. For example, stored 40 and given 35 writes 40,
                    // while stored 40 and given 52 writes 52. A missing row counts as 0.
                    if (getLastReadMessageIndex(myRoomInfo.getRoomTag(), selectPID, selectCID) > myRoomInfo.getLastReadMessageIndex())
                    {
                        values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_READ_MESSAGE_INDEX, getLastReadMessageIndex(myRoomInfo.getRoomTag(), selectPID, selectCID));
                    }
                    else
                    {
                        values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_READ_MESSAGE_INDEX, myRoomInfo.getLastReadMessageIndex());
                    }

                    // These helpers read the old row before replace() removes it, so the saved
                    // range survives. A new row gets 0 for both.
                    values.put(MyRoomInfoEntry.COLUMN_NAME_FIRST_SAVED_MESSAGE_INDEX, getFirstSavedMessageIndex(myRoomInfo.getRoomTag(), selectPID, selectCID));
                    values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_SAVED_MESSAGE_INDEX, getLastSavedMessageIndex(myRoomInfo.getRoomTag(), selectPID, selectCID));
                    values.put(MyRoomInfoEntry.COLUMN_NAME_UNREAD_MESSAGE_COUNT, myRoomInfo.getUnreadMessageCount());
                    values.put(MyRoomInfoEntry.COLUMN_NAME_IS_PUSH, myRoomInfo.isPush());
                    values.put(MyRoomInfoEntry.COLUMN_NAME_EXTRA_DATA, myRoomInfo.getExtraData());
                    // Visibility is carried over from the stored row, and a new row starts as not
                    // visible. Only updateMyRoomInfoIsVisibleRoom changes it.
                    values.put(MyRoomInfoEntry.COLUMN_NAME_IS_VISIBLE_ROOM, getIsVisibleRoom(myRoomInfo.getRoomTag(), selectPID, selectCID));

                    writableDatabase.replace(MyRoomInfoEntry.TABLE_NAME, null, values);

                }
                writableDatabase.setTransactionSuccessful();
                writableDatabase.endTransaction();

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onUpdateMyRoomInfoList(myRoomInfoList);
                    }
                });

            }};
        dataExecutor.execute(runnable);
    }

    /**
     * Deletes this account's rooms whose tag is not in the set. Empty tags in the set are ignored.
     */
    public void deleteMyRoomInfoNotIn(final Set<String> inquery, final String selectPID, final String selectCID)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (inquery == null)
                    return;

                if (TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                StringBuilder inQueryStrBuilder = new StringBuilder();
                inQueryStrBuilder.append("(");

                boolean isFirst = true;
                for (String room : inquery)
                {
                    if (TextUtils.isEmpty(room))
                        continue;

                    if (isFirst)
                    {
                        // Tags are inlined as SQL literals, so each is quoted and escaped by
                        // sqlEscapeString.
                        inQueryStrBuilder.append(DatabaseUtils.sqlEscapeString(room));
                        isFirst = false;
                    }
                    else
                    {
                        inQueryStrBuilder.append(", ");
                        inQueryStrBuilder.append(DatabaseUtils.sqlEscapeString(room));
                    }
                }

                // If the set has no usable tags, the clause becomes NOT IN (). SQLite treats that
                // as true for every row, so all of the account's rooms are deleted.
                inQueryStrBuilder.append(")");
                String selection = MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ?" + " AND " + MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ? AND " + MyRoomInfoEntry.COLUMN_NAME_ROOMTAG +
                        " NOT IN " + inQueryStrBuilder.toString();

                String[] selectionArgs = { selectPID, selectCID };
                long deleteCount = writableDatabase.delete(MyRoomInfoEntry.TABLE_NAME, selection, selectionArgs);

                Log.d(TAG, "inquery: " + inQueryStrBuilder.toString() + ", " + deleteCount);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onDeleteNotJoinedRoom();
                    }
                });
            }};
        dataExecutor.execute(runnable);
    }

    /**
     * Deletes one room row for the account. Any empty key part makes this a no-op.
     */
    public void deleteMyRoomInfo(final String roomTag, final String selectPID, final String selectCID)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                String selection = MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?";
                String[] selectionArgs = { roomTag, selectPID, selectCID };
                int deleteCount = writableDatabase.delete(MyRoomInfoEntry.TABLE_NAME, selection, selectionArgs);

                Log.d(TAG, "deleteCount" + deleteCount);
            }};
        dataExecutor.execute(runnable);
    }

    /**
     * Sets the last saved index unconditionally. A missing row is not created.
     */
    public void updateMyRoomInfoLastSavedIndex(final String roomTag, final String selectPID, final String selectCID, final long messageIndex)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                ContentValues values = new ContentValues();
                values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_SAVED_MESSAGE_INDEX, messageIndex);

                String selection = MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?" ;
                String[] selectionArgs = { roomTag, selectPID, selectCID };
                writableDatabase.update(MyRoomInfoEntry.TABLE_NAME, values, selection, selectionArgs);
            }};
        dataExecutor.execute(runnable);
    }

    /**
     * Writes only when the stored first saved index is lower than the new one, so the value only
     * grows. A row whose stored value is null never matches.
     */
    public void updateMyRoomInfoFirstSavedIndex(final String roomTag, final String selectPID, final String selectCID, final long messageIndex)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                ContentValues values = new ContentValues();
                values.put(MyRoomInfoEntry.COLUMN_NAME_FIRST_SAVED_MESSAGE_INDEX, messageIndex);

                String selection = MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?" + " AND " +
                        MyRoomInfoEntry.COLUMN_NAME_FIRST_SAVED_MESSAGE_INDEX + " < " + messageIndex;
                String[] selectionArgs = { roomTag, selectPID, selectCID };
                writableDatabase.update(MyRoomInfoEntry.TABLE_NAME, values, selection, selectionArgs);
            }};
        dataExecutor.execute(runnable);
    }

    /**
     * The read index only moves forward. For example, stored 10 with a new 8 leaves 10, and with a
     * new 12 writes 12.
     */
    public void updateMyRoomInfoLastReadMessageIndex(final String roomTag, final String selectPID, final String selectCID, final long messageIndex)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                ContentValues values = new ContentValues();
                values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_READ_MESSAGE_INDEX, messageIndex);

                String selection = MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?" + " AND " +
                        MyRoomInfoEntry.COLUMN_NAME_LAST_READ_MESSAGE_INDEX + " < " + messageIndex;
                String[] selectionArgs = { roomTag, selectPID, selectCID };
                int count = writableDatabase.update(MyRoomInfoEntry.TABLE_NAME, values, selection, selectionArgs);

                Log.d(TAG, "updateMyRoomInfoLastReadMessageIndex: " + messageIndex + ", " + count);
            }};
        dataExecutor.execute(runnable);
    }
    /**
     * Stores the push flag as 1 or 0 on an existing row.
     */
    public void updateMyRoomInfoIsPush(final String roomTag, final String selectPID, final String selectCID, final boolean isPush)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                ContentValues values = new ContentValues();
                values.put(MyRoomInfoEntry.COLUMN_NAME_IS_PUSH, isPush);

                String selection = MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?";
                String[] selectionArgs = { roomTag, selectPID, selectCID };
                writableDatabase.update(MyRoomInfoEntry.TABLE_NAME, values, selection, selectionArgs);
            }};

        dataExecutor.execute(runnable);
    }

    /**
     * Writes the last message only when its index is above the stored last read index. The
     * comparison is against the read index, not the stored last message index.
     */
    public void updateMyRoomInfoLastTalkMessage(final String roomTag, final String selectPID, final String selectCID, final TalkMessage talkMessage)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                if (talkMessage == null)
                    return;

                ContentValues values = new ContentValues();
                values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_INDEX, talkMessage.getIndex());
                values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_MESSAGE_TYPE, talkMessage.getMessageType());
                values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_CONTENT_TYPE, talkMessage.getContentType());
                values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_PAYLOAD, talkMessage.getPayload());
                values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_TIMESTAMP, talkMessage.getTimestamp());

                String selection = MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?" + " AND " +
                        MyRoomInfoEntry.COLUMN_NAME_LAST_READ_MESSAGE_INDEX + " < " + talkMessage.getIndex();
                String[] selectionArgs = { roomTag, selectPID, selectCID };
                writableDatabase.update(MyRoomInfoEntry.TABLE_NAME, values, selection, selectionArgs);
            }};
        dataExecutor.execute(runnable);
    }

    /**
     * Overwrites the unread count for one existing room row.
     */
    public void updateMyRoomInfoUnreadMessageCount(final String roomTag, final String selectPID, final String selectCID, final long messageCount)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                ContentValues values = new ContentValues();
                values.put(MyRoomInfoEntry.COLUMN_NAME_UNREAD_MESSAGE_COUNT, messageCount);

                String selection = MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?";
                String[] selectionArgs = { roomTag, selectPID, selectCID };
                writableDatabase.update(MyRoomInfoEntry.TABLE_NAME, values, selection, selectionArgs);
            }};
        dataExecutor.execute(runnable);
    }
    public void updateMyRoomInfoIsVisibleRoom(final String roomTag, final String selectPID, final String selectCID, final boolean isVisibleRoom)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                // roomType 3인 방만 변경
                if (getRoomInfoValue(roomTag).getRoomType() != 3)
                    return;

                ContentValues values = new ContentValues();
                values.put(MyRoomInfoEntry.COLUMN_NAME_IS_VISIBLE_ROOM, isVisibleRoom);

                String selection = MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?";
                String[] selectionArgs = { roomTag, selectPID, selectCID };
                writableDatabase.update(MyRoomInfoEntry.TABLE_NAME, values, selection, selectionArgs);
            }};
        dataExecutor.execute(runnable);
    }


    /**
     * 해당 MyRoomInfo의 메시지 인덱스와 안 읽은 메시지 수를 0으로 초기화
     */
    public void resetMyRoomInfo(final String roomTag, final String selectPID, final String selectCID)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "resetMyRoomInfo: " + roomTag + ", " + selectPID + ", " + selectCID);
                if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                ContentValues values = new ContentValues();
                values.put(MyRoomInfoEntry.COLUMN_NAME_FIRST_SAVED_MESSAGE_INDEX, 0);
                values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_SAVED_MESSAGE_INDEX, 0);
                values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_READ_MESSAGE_INDEX, 0);
                values.put(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_INDEX, 0);
                values.put(MyRoomInfoEntry.COLUMN_NAME_UNREAD_MESSAGE_COUNT, 0);

                String selection = MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?";
                String[] selectionArgs = { roomTag, selectPID, selectCID };
                writableDatabase.update(MyRoomInfoEntry.TABLE_NAME, values, selection, selectionArgs);

            }
        };
        dataExecutor.execute(runnable);
    }

    /**
     * Blocks until earlier queued tasks finish. It returns 0 on empty IDs or when the wait fails.
     */
    public long getSumUnreadMessageCount(final String selectPID, final String selectCID)
    {
        long sumUnreadMessageCount = 0;

        Callable<Long> callable = new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                if (TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return 0L;

                long sumUnreadMessageCount = 0;
                String[] columns = { DataManager.MyRoomInfoEntry.COLUMN_NAME_UNREAD_MESSAGE_COUNT };
                String selection = DataManager.MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                        DataManager.MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?";
                String[] selectionArgs = { selectPID, selectCID};

                Cursor cursor = readableDatabase.query(
                        true,
                        DataManager.MyRoomInfoEntry.TABLE_NAME,
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null,
                        null
                );

                while (cursor.moveToNext())
                {
                    long unreadMessageCount = cursor.getLong(cursor.getColumnIndexOrThrow(DataManager.MyRoomInfoEntry.COLUMN_NAME_UNREAD_MESSAGE_COUNT));
                    sumUnreadMessageCount += unreadMessageCount;
                }
                cursor.close();
                return sumUnreadMessageCount;
            }
        };

        Future<Long> future = dataExecutor.submit(callable);
        try
        {
            sumUnreadMessageCount = future.get();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }
        return sumUnreadMessageCount;
    }


    /**
     * Reports one room's RoomInfo with this account's MyRoomInfo attached. When the MyRoomInfo row
     * is missing, none is attached.
     */
    public void getRoomInfo(final String selectPID, final String selectCID, final String roomTag)
    {
        Log.d(TAG, "getRoomInfo: " + roomTag);
        Runnable runnable = new Runnable() {
            RoomInfo roomInfo;
            @Override
            public void run() {
                if (TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID) || TextUtils.isEmpty(roomTag))
                    return;

                // If no RoomInfo row exists, this is a fresh RoomInfo with only default fields.
                roomInfo = getRoomInfoValue(roomTag);

                MyRoomInfo myRoomInfo = new MyRoomInfo();
                String[] columns = null;
                String selection = MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ?";
                String[] selectionArgs = { selectPID, selectCID, roomTag };

                String limit = "1";
                Cursor cursor = readableDatabase.query(
                        true,
                        MyRoomInfoEntry.TABLE_NAME,
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null,
                        limit
                );

                while (cursor.moveToNext())
                {
                    myRoomInfo.setRoomTag(cursor.getString(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_ROOMTAG)));
                    TalkMessage talkMessage = new TalkMessage();
                    talkMessage.setIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_INDEX)));
                    talkMessage.setPayload(cursor.getString(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_PAYLOAD)));
                    talkMessage.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_TIMESTAMP)));
                    talkMessage.setMessageType(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_MESSAGE_TYPE)));
                    talkMessage.setContentType(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_CONTENT_TYPE)));
                    myRoomInfo.setLastTalkMessage(talkMessage);
                    myRoomInfo.setFirstMessageIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_FIRST_SAVED_MESSAGE_INDEX)));
                    myRoomInfo.setLastSavedMessageIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_SAVED_MESSAGE_INDEX)));

                    myRoomInfo.setLastReadMessageIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_READ_MESSAGE_INDEX)));
                    myRoomInfo.setUnreadMessageCount(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_UNREAD_MESSAGE_COUNT)));
                    myRoomInfo.setPush(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_IS_PUSH)) == 1);
                    myRoomInfo.setExtraData(cursor.getString(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_EXTRA_DATA)));
                    myRoomInfo.setVisibleRoom(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_IS_VISIBLE_ROOM)) == 1);

                    Log.d(TAG, "getRoomInfo myRoomInfo: " + myRoomInfo);
                    roomInfo.setMyRoomInfo(myRoomInfo);
                }
                cursor.close();

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onGetRoomInfo(roomInfo);
                    }
                });
            }};
        dataExecutor.execute(runnable);
    }

    /**
     * Reports the account's rooms, newest last message first. Empty IDs return without calling the
     * listener.
     */
    public void getAllRoomInfo(final String selectPID, final String selectCID)
    {
        Log.d(TAG, "getAllRoomInfo");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final List<RoomInfo> roomInfoList = new ArrayList<>();

                if (TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                String[] columns = null;
                String selection = MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?";
                String[] selectionArgs = { selectPID, selectCID };
                String orderBy = MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_TIMESTAMP + " DESC";

                Cursor cursor = readableDatabase.query(
                        true,
                        MyRoomInfoEntry.TABLE_NAME,
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        orderBy,
                        null
                );

                while (cursor.moveToNext())
                {
                    MyRoomInfo myRoomInfo = new MyRoomInfo();
                    String roomTag = cursor.getString(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_ROOMTAG));
                    myRoomInfo.setRoomTag(roomTag);
                    TalkMessage talkMessage = new TalkMessage();
                    talkMessage.setIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_INDEX)));
                    talkMessage.setPayload(cursor.getString(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_PAYLOAD)));
                    talkMessage.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_TIMESTAMP)));
                    talkMessage.setMessageType(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_MESSAGE_TYPE)));
                    talkMessage.setContentType(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_CONTENT_TYPE)));
                    myRoomInfo.setLastTalkMessage(talkMessage);
                    myRoomInfo.setFirstMessageIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_FIRST_SAVED_MESSAGE_INDEX)));
                    myRoomInfo.setLastSavedMessageIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_SAVED_MESSAGE_INDEX)));

                    myRoomInfo.setLastReadMessageIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_READ_MESSAGE_INDEX)));
                    myRoomInfo.setUnreadMessageCount(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_UNREAD_MESSAGE_COUNT)));
                    myRoomInfo.setPush(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_IS_PUSH)) == 1);
                    myRoomInfo.setExtraData(cursor.getString(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_EXTRA_DATA)));
                    myRoomInfo.setVisibleRoom(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_IS_VISIBLE_ROOM)) == 1);

                    // Rooms lacking a RoomInfo row still appear, as a default RoomInfo that
                    // carries this MyRoomInfo.
                    RoomInfo roomInfo = getRoomInfoValue(roomTag);
                    roomInfo.setMyRoomInfo(myRoomInfo);

                    roomInfoList.add(roomInfo);
                    Log.d(TAG, "inquery: " + roomInfo);
                }
                Log.d(TAG, "inquery: " + roomInfoList.size() + ",,");
                cursor.close();

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onGetAllRoomInfo(roomInfoList);
                    }
                });
            }};
        dataExecutor.execute(runnable);
    }

    /**
     * Blocks until earlier queued tasks finish. It returns an empty RoomInfo on an empty tag, on
     * no match, or when the wait fails.
     */
    public RoomInfo getRoomInfo(final String roomTag)
    {
        RoomInfo roomInfo = new RoomInfo();
        Callable callable = new Callable<RoomInfo>() {
            @Override
            public RoomInfo call() throws Exception {
                RoomInfo threadRoomInfo = new RoomInfo();
                if (TextUtils.isEmpty(roomTag))
                    return threadRoomInfo;
                String[] columns = null;
                String selection = RoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ?";
                String[] selectionArgs = { roomTag };

                String limit = "1";
                // The match is on roomTag alone with limit 1, so only one worldID row is returned
                // when several exist.
                Cursor cursor = readableDatabase.query(
                        true,
                        RoomInfoEntry.TABLE_NAME,
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null,
                        limit
                );


                while (cursor.moveToNext())
                {
                    threadRoomInfo.setRoomTag(cursor.getString(cursor.getColumnIndexOrThrow(RoomInfoEntry.COLUMN_NAME_ROOMTAG)));
                    threadRoomInfo.setWorldID(cursor.getString(cursor.getColumnIndexOrThrow(RoomInfoEntry.COLUMN_NAME_WORLD_ID)));
                    threadRoomInfo.setRoomName(cursor.getString(cursor.getColumnIndexOrThrow(RoomInfoEntry.COLUMN_NAME_ROOM_NAME)));
                    threadRoomInfo.setRoomType(cursor.getInt(cursor.getColumnIndexOrThrow(RoomInfoEntry.COLUMN_NAME_ROOM_TYPE)));
                    threadRoomInfo.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(RoomInfoEntry.COLUMN_NAME_ROOM_IMAGE_URL)));
                    threadRoomInfo.setExtraData(cursor.getString(cursor.getColumnIndexOrThrow(RoomInfoEntry.COLUMN_NAME_EXTRA_DATA)));
                    threadRoomInfo.setJoinMemberCount(getJoinMemberCount(roomTag));
                }
                cursor.close();
                return threadRoomInfo;
            }
        };
        Future<RoomInfo> future = dataExecutor.submit(callable);
        try
        {
            roomInfo = future.get();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }
        return roomInfo;
    }

    /**
     * Blocks until earlier queued tasks finish. It returns an empty MyRoomInfo when no row matches
     * or when the wait fails.
     */
    public MyRoomInfo getMyRoomInfo(final String roomTag, final String selectPID, final String selectCID)
    {
        MyRoomInfo myRoomInfo = new MyRoomInfo();
        Callable callable = new Callable<MyRoomInfo>() {
            @Override
            public MyRoomInfo call() throws Exception {
                MyRoomInfo threadMyRoomInfo = new MyRoomInfo();
                if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return threadMyRoomInfo;

                String[] columns = null;
                String selection = MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ? AND " +
                                 MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                                 MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?";
                String[] selectionArgs = { roomTag, selectPID, selectCID };

                String limit = "1";
                Cursor cursor = readableDatabase.query(
                        true,
                        MyRoomInfoEntry.TABLE_NAME,
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null,
                        limit
                );

                while (cursor.moveToNext())
                {
                    threadMyRoomInfo.setRoomTag(cursor.getString(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_ROOMTAG)));
                    TalkMessage talkMessage = new TalkMessage();
                    talkMessage.setIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_INDEX)));
                    talkMessage.setPayload(cursor.getString(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_PAYLOAD)));
                    talkMessage.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_TIMESTAMP)));
                    talkMessage.setMessageType(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_MESSAGE_TYPE)));
                    talkMessage.setContentType(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_CONTENT_TYPE)));
                    threadMyRoomInfo.setLastTalkMessage(talkMessage);
                    threadMyRoomInfo.setFirstMessageIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_FIRST_SAVED_MESSAGE_INDEX)));
                    threadMyRoomInfo.setLastSavedMessageIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_SAVED_MESSAGE_INDEX)));

                    threadMyRoomInfo.setLastReadMessageIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_READ_MESSAGE_INDEX)));
                    threadMyRoomInfo.setUnreadMessageCount(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_UNREAD_MESSAGE_COUNT)));
                    threadMyRoomInfo.setPush(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_IS_PUSH)) == 1 ? true : false);
                    threadMyRoomInfo.setExtraData(cursor.getString(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_EXTRA_DATA)));
                    threadMyRoomInfo.setVisibleRoom(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_IS_VISIBLE_ROOM)) == 1 ? true : false);
                }
                cursor.close();
                return threadMyRoomInfo;
            }
        };
        Future<MyRoomInfo> future = dataExecutor.submit(callable);
        try
        {
            myRoomInfo = future.get();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }
        return myRoomInfo;
    }

    /**
     * Blocks and returns the account's rooms in table order. The result is empty on empty IDs or
     * when the wait fails.
     */
    public List<MyRoomInfo> getAllMyRoomInfo(final String selectPID, final String selectCID, final boolean isExceptNoticeRoom)
    {
        List<MyRoomInfo> myRoomInfoList = new ArrayList<>();

        Callable callable = new Callable<List<MyRoomInfo>>() {
            @Override
            public List<MyRoomInfo> call() throws Exception {
                List<MyRoomInfo> threadMyRoomInfoList = new ArrayList<>();
                if (TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return threadMyRoomInfoList;

                String[] columns = null;
                String selection = MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                        MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?";
                String[] selectionArgs = { selectPID, selectCID };

                Cursor cursor = readableDatabase.query(
                        true,
                        MyRoomInfoEntry.TABLE_NAME,
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null,
                        null
                );

                while (cursor.moveToNext())
                {
                    MyRoomInfo threadMyRoomInfo = new MyRoomInfo();
                    threadMyRoomInfo.setRoomTag(cursor.getString(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_ROOMTAG)));

                    // 공지방 제외
                    if (threadMyRoomInfo.getRoomTag().equals("zalvovan_bnsmw_notice") && isExceptNoticeRoom)
                    {
                        continue;
                    }

                    TalkMessage talkMessage = new TalkMessage();
                    talkMessage.setIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_INDEX)));
                    talkMessage.setPayload(cursor.getString(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_PAYLOAD)));
                    talkMessage.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_TIMESTAMP)));
                    talkMessage.setMessageType(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_MESSAGE_TYPE)));
                    talkMessage.setContentType(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_TALK_MESSAGE_CONTENT_TYPE)));
                    threadMyRoomInfo.setLastTalkMessage(talkMessage);
                    threadMyRoomInfo.setFirstMessageIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_FIRST_SAVED_MESSAGE_INDEX)));
                    threadMyRoomInfo.setLastSavedMessageIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_SAVED_MESSAGE_INDEX)));

                    threadMyRoomInfo.setLastReadMessageIndex(cursor.getLong(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_LAST_READ_MESSAGE_INDEX)));
                    threadMyRoomInfo.setUnreadMessageCount(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_UNREAD_MESSAGE_COUNT)));
                    threadMyRoomInfo.setPush(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_IS_PUSH)) == 1 ? true : false);
                    threadMyRoomInfo.setExtraData(cursor.getString(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_EXTRA_DATA)));
                    threadMyRoomInfo.setVisibleRoom(cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_IS_VISIBLE_ROOM)) == 1 ? true : false);
                    threadMyRoomInfoList.add(threadMyRoomInfo);
                }
                cursor.close();
                return threadMyRoomInfoList;
            }
        };
        Future<List<MyRoomInfo>> future = dataExecutor.submit(callable);
        try
        {
            myRoomInfoList = future.get();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }
        return myRoomInfoList;
    }


    /**
     * Stores an outgoing message and gives it its rowid as its index. The listener is called
     * without a null check.
     */
    public void insertTempMessage(final TalkRoomID talkRoomID, final String selectPID, final String selectCID, final TempMessage tempMessage)
    {
        Log.d(TAG, "insertTempMessage");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (talkRoomID == null)
                    return;

                if (TextUtils.isEmpty(talkRoomID.getRoomTag()) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                ContentValues values = new ContentValues();
                // tempMessage must be non-null, because it is read here without a check.
                values.put(TempMessageEntry.COLUMN_NAME_SEQUENCE, tempMessage.getSequence());
                values.put(TempMessageEntry.COLUMN_NAME_ROOM_TAG, talkRoomID.getRoomTag());
                values.put(TempMessageEntry.COLUMN_NAME_SELECT_PID, selectPID);
                values.put(TempMessageEntry.COLUMN_NAME_SELECT_CID, selectCID);
                values.put(TempMessageEntry.COLUMN_NAME_PAYLOAD, tempMessage.getPayload());
                values.put(TempMessageEntry.COLUMN_NAME_MESSAGE_TYPE, tempMessage.getMessageType());
                values.put(TempMessageEntry.COLUMN_NAME_CONTENT_TYPE, tempMessage.getContentType());
                values.put(TempMessageEntry.COLUMN_NAME_MESSAGE_STATE, tempMessage.getMessageState());
                values.put(TempMessageEntry.COLUMN_NAME_EXTRA_DATA, tempMessage.getExtraData());

                // insert() returns -1 on failure, and that value is then set as the message index.
                long insertMessageIndex = writableDatabase.insert(TempMessageEntry.TABLE_NAME, null, values);
                tempMessage.setIndex(insertMessageIndex);
                Log.d(TAG, "insertTempMessage: " + String.valueOf(tempMessage) + ", " + selectPID + ", " + selectCID);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInsertTempMessage(talkRoomID.getRoomTag(), tempMessage);
                    }
                });
            }};
        dataExecutor.execute(runnable);
    }

    /**
     * Deletes by rowid. With isSequence set, the given value is first treated as a sequence and
     * mapped to a rowid.
     */
    public void deleteTempMessage(final String roomTag, final String selectPID, final String selectCID, final long tempMessageIndex, final boolean isSequence)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                // A negative index returns before the listener is called.
                if (tempMessageIndex < 0)
                    return;

                long deleteMessageIndex = tempMessageIndex;
                if (isSequence)
                    deleteMessageIndex = getTempMessageIndex(selectPID, selectCID, tempMessageIndex);

                String selection = TempMessageEntry.COLUMN_NAME_ROOM_TAG + " = ? AND " +
                                    TempMessageEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                                    TempMessageEntry.COLUMN_NAME_SELECT_CID + " = ?" + " AND " +
                                            TempMessageEntry._ID + " = " + deleteMessageIndex;
                String[] selectionArgs = { roomTag, selectPID, selectCID };
                writableDatabase.delete(TempMessageEntry.TABLE_NAME, selection, selectionArgs);

                final long finalDeleteMessageIndex = deleteMessageIndex;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDeleteTempMessage(roomTag, finalDeleteMessageIndex);
                    }
                });
            }
        };

        dataExecutor.execute(runnable);
    }

    /**
     * Reports the room's pending messages for the account, ordered by state ascending. Empty keys
     * return without calling the listener.
     */
    public void getAllTempMessage(final String roomTag, final String selectPID, final String selectCID)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final List<TempMessage> tempMessageList= new ArrayList<>();

                if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                String[] columns = null;
                String selection = TempMessageEntry.COLUMN_NAME_ROOM_TAG + " = ? AND " +
                        TempMessageEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                        TempMessageEntry.COLUMN_NAME_SELECT_CID + " = ?";
                String[] selectionArgs = { roomTag, selectPID, selectCID };
                String orderBy = TempMessageEntry.COLUMN_NAME_MESSAGE_STATE + " ASC";


                Cursor cursor = readableDatabase.query(
                        true,
                        TempMessageEntry.TABLE_NAME,
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        orderBy,
                        null
                );

                Log.d(TAG, "getAllTempMessage" + roomTag + ", " + selectPID + ", " + selectCID + cursor.getCount());
                while (cursor.moveToNext())
                {
                    TempMessage tempMessage = new TempMessage();
                    tempMessage.setIndex(cursor.getLong(cursor.getColumnIndexOrThrow(TempMessageEntry._ID)));
                    tempMessage.setSequence(cursor.getInt(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_SEQUENCE)));
                    tempMessage.setPayload(cursor.getString(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_PAYLOAD)));
                    tempMessage.setMessageType(cursor.getInt(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_MESSAGE_TYPE)));
                    tempMessage.setContentType(cursor.getInt(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_CONTENT_TYPE)));
                    tempMessage.setMessageState(cursor.getInt(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_MESSAGE_STATE)));
                    tempMessage.setExtraData(cursor.getString(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_EXTRA_DATA)));
                    tempMessage.setThumbnailUrl(cursor.getString(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_THUMBNAIL_URL)));
                    tempMessage.setFileUrl(cursor.getString(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_FILE_URL)));
                    tempMessageList.add(tempMessage);
                }
                cursor.close();

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onGetAllTempMessage(roomTag, tempMessageList);
                    }
                });

            }};
        dataExecutor.execute(runnable);
    }

    /**
     * Sets the state of the pending message found by sequence. If none is found, the index is -1,
     * no row changes, and -1 is still reported.
     */
    public void updateTempMessageState(final String selectPID, final String selectCID, final long sequence, final int state)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(selectPID)|| TextUtils.isEmpty(selectCID))
                    return;
                final long updateMessageIndex = getTempMessageIndex(selectPID, selectCID, sequence);

                // The lookup already filtered by account, so the update matches on rowid alone.
                String selection = TempMessageEntry._ID + " = " + updateMessageIndex;

                ContentValues values = new ContentValues();
                values.put(TempMessageEntry.COLUMN_NAME_MESSAGE_STATE, state);

                writableDatabase.update(TempMessageEntry.TABLE_NAME, values, selection, null);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdateTempMessageState(updateMessageIndex, state);
                    }
                });
            }};
        dataExecutor.execute(runnable);
    }


    /**
     * Same as the overload above, but it also replaces the stored sequence with changeSequence.
     */
    public void updateTempMessageState(final String selectPID, final String selectCID, final long sequence, final long changeSequence, final int state)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return;

                final long updateMessageIndex = getTempMessageIndex(selectPID, selectCID, sequence);

                String selection = TempMessageEntry._ID + " = " + updateMessageIndex;

                ContentValues values = new ContentValues();
                values.put(TempMessageEntry.COLUMN_NAME_MESSAGE_STATE, state);
                values.put(TempMessageEntry.COLUMN_NAME_SEQUENCE, changeSequence);

                int count = writableDatabase.update(TempMessageEntry.TABLE_NAME, values, selection, null);
                Log.d(TAG, "updateTempMessageState: " + updateMessageIndex + ", " + count);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdateTempMessageState(updateMessageIndex, state);
                    }
                });
            }};
        dataExecutor.execute(runnable);
    }


    /**
     * Moves messages across the whole table, not per room: state 1 becomes 2, and state 3 or 5
     * becomes 4.
     */
    public void updateAllTempMessageState()
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ContentValues unsendValues = new ContentValues();
                unsendValues.put(TempMessageEntry.COLUMN_NAME_MESSAGE_STATE, 2);
                writableDatabase.update(TempMessageEntry.TABLE_NAME, unsendValues, TempMessageEntry.COLUMN_NAME_MESSAGE_STATE + " = 1", null);

                ContentValues deleteFailValues = new ContentValues();
                deleteFailValues.put(TempMessageEntry.COLUMN_NAME_MESSAGE_STATE, 4);
                writableDatabase.update(TempMessageEntry.TABLE_NAME, deleteFailValues,
                        TempMessageEntry.COLUMN_NAME_MESSAGE_STATE + " = 3 OR " +
                                TempMessageEntry.COLUMN_NAME_MESSAGE_STATE + " = 5", null);
            }};
        dataExecutor.execute(runnable);
    }


    /**
     * Runs on the calling thread and is used only from executor tasks. It returns the rowid of one
     * message with this sequence in state 1, 3 or 5, or -1 if none. It is not limited to a room,
     * so equal sequences in different rooms can collide.
     */
    private long getTempMessageIndex(String selectPID, String selectCID, long sequence)
    {
        String[] columns = {TempMessageEntry._ID};
        String selection = TempMessageEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                TempMessageEntry.COLUMN_NAME_SELECT_CID + " = ?" + " AND " +
                TempMessageEntry.COLUMN_NAME_SEQUENCE + " = " + sequence + " AND " + "(" + TempMessageEntry.COLUMN_NAME_MESSAGE_STATE + "=1 OR " +
                TempMessageEntry.COLUMN_NAME_MESSAGE_STATE + "=3 OR " +
                TempMessageEntry.COLUMN_NAME_MESSAGE_STATE + "=5)";
        String[] selectionArgs = { selectPID, selectCID };
        Log.d(TAG, "selection: " + selection + "." + selectPID + "," + selectCID);

        Cursor cursor = readableDatabase.query(TempMessageEntry.TABLE_NAME, columns, selection, selectionArgs, null, null, null, "1");
        // On an empty cursor moveToFirst fails, which is why the count is checked before reading.
        cursor.moveToFirst();
        Log.d(TAG, "#### get" + sequence + ", " + cursor.getCount());
        long getMessageIndex = -1;
        if (cursor.getCount() != 0)
            getMessageIndex = cursor.getLong(cursor.getColumnIndexOrThrow(TempMessageEntry._ID));
        cursor.close();
        return getMessageIndex;
    }

    /**
     * Returns the stored last saved index, or 0 when the keys are empty or no row exists.
     */
    private long getLastSavedMessageIndex(String roomTag, String selectPID, String selectCID)
    {
        long lastSavedMessageIndex = 0;
        if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
            return lastSavedMessageIndex;

        String[] columns = {
                DataManager.MyRoomInfoEntry.COLUMN_NAME_LAST_SAVED_MESSAGE_INDEX
        };
        String selection = DataManager.MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ? AND " +
                DataManager.MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                DataManager.MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?";

        String[] selectionArgs = { roomTag, selectPID, selectCID };
        String limit = "1";

        Cursor cursor = readableDatabase.query(
                true,
                DataManager.MyRoomInfoEntry.TABLE_NAME,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                limit
        );

        while (cursor.moveToNext())
        {
            lastSavedMessageIndex = cursor.getLong(cursor.getColumnIndexOrThrow(DataManager.MyRoomInfoEntry.COLUMN_NAME_LAST_SAVED_MESSAGE_INDEX));
        }
        cursor.close();

        return lastSavedMessageIndex;
    }

    /**
     * Returns the stored first saved index, or 0 when the keys are empty or no row exists.
     */
    private long getFirstSavedMessageIndex(String roomTag, String selectPID, String selectCID)
    {
        long firstSavedMessageIndex = 0;
        if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
            return firstSavedMessageIndex;

        String[] columns = {
                DataManager.MyRoomInfoEntry.COLUMN_NAME_FIRST_SAVED_MESSAGE_INDEX
        };
        String selection = DataManager.MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ? AND " +
                DataManager.MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                DataManager.MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?";

        String[] selectionArgs = { roomTag, selectPID, selectCID };
        String limit = "1";

        Cursor cursor = readableDatabase.query(
                true,
                DataManager.MyRoomInfoEntry.TABLE_NAME,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                limit
        );

        while (cursor.moveToNext())
        {
            firstSavedMessageIndex = cursor.getLong(cursor.getColumnIndexOrThrow(DataManager.MyRoomInfoEntry.COLUMN_NAME_FIRST_SAVED_MESSAGE_INDEX));
        }
        cursor.close();

        return firstSavedMessageIndex;
    }

    /**
     * Returns the stored last read index, or 0 when the keys are empty or no row exists.
     */
    private long getLastReadMessageIndex(String roomTag, String selectPID, String selectCID)
    {
        long lastReadMessageIndex = 0;
        if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
            return lastReadMessageIndex;

        String[] columns = {
                DataManager.MyRoomInfoEntry.COLUMN_NAME_LAST_READ_MESSAGE_INDEX
        };
        String selection = DataManager.MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ? AND " +
                DataManager.MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                DataManager.MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?";

        String[] selectionArgs = { roomTag, selectPID, selectCID };
        String limit = "1";

        Cursor cursor = readableDatabase.query(
                true,
                DataManager.MyRoomInfoEntry.TABLE_NAME,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                limit
        );

        while (cursor.moveToNext())
        {
            lastReadMessageIndex = cursor.getLong(cursor.getColumnIndexOrThrow(DataManager.MyRoomInfoEntry.COLUMN_NAME_LAST_READ_MESSAGE_INDEX));
        }
        cursor.close();

        return lastReadMessageIndex;
    }


    /**
     * Returns true only when the stored flag is 1. A missing row reads as false.
     */
    private boolean getIsVisibleRoom(String roomTag, String selectPID, String selectCID)
    {
        boolean isVisibleRoom = false;
        if (TextUtils.isEmpty(roomTag) || TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
            return false;

        String[] columns = {
                DataManager.MyRoomInfoEntry.COLUMN_NAME_IS_VISIBLE_ROOM
        };
        String selection = DataManager.MyRoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ? AND " +
                DataManager.MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                DataManager.MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?";

        String[] selectionArgs = { roomTag, selectPID, selectCID };
        String limit = "1";

        Cursor cursor = readableDatabase.query(
                true,
                DataManager.MyRoomInfoEntry.TABLE_NAME,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                limit
        );

        while (cursor.moveToNext())
        {
            isVisibleRoom = cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_IS_VISIBLE_ROOM)) == 1;
        }
        cursor.close();

        return isVisibleRoom;
    }

    /**
     * Runs on the calling thread. It returns a default RoomInfo when the tag is empty or no row
     * exists, and fills the member count only when a row is found.
     */
    private RoomInfo getRoomInfoValue(final String roomTag)
    {
        RoomInfo roomInfo = new RoomInfo();
        if(TextUtils.isEmpty(roomTag))
            return roomInfo;

        String[] columns = null;

        String selection = RoomInfoEntry.COLUMN_NAME_ROOMTAG + " = ?";
        String[] selectionArgs = { roomTag };

        String limit = "1";
        Cursor cursor = readableDatabase.query(
                true,
                RoomInfoEntry.TABLE_NAME,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                limit
        );


        while (cursor.moveToNext())
        {
            roomInfo.setRoomTag(cursor.getString(cursor.getColumnIndexOrThrow(RoomInfoEntry.COLUMN_NAME_ROOMTAG)));
            roomInfo.setWorldID(cursor.getString(cursor.getColumnIndexOrThrow(RoomInfoEntry.COLUMN_NAME_WORLD_ID)));
            roomInfo.setRoomName(cursor.getString(cursor.getColumnIndexOrThrow(RoomInfoEntry.COLUMN_NAME_ROOM_NAME)));
            roomInfo.setRoomType(cursor.getInt(cursor.getColumnIndexOrThrow(RoomInfoEntry.COLUMN_NAME_ROOM_TYPE)));
            roomInfo.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(RoomInfoEntry.COLUMN_NAME_ROOM_IMAGE_URL)));
            roomInfo.setExtraData(cursor.getString(cursor.getColumnIndexOrThrow(RoomInfoEntry.COLUMN_NAME_EXTRA_DATA)));
            roomInfo.setJoinMemberCount(getJoinMemberCount(roomTag));
        }
        cursor.close();

        return roomInfo;
    }
    /**
     * Returns the number of JoinMember rows for the tag, or 0 when the tag is empty.
     */
    private int getJoinMemberCount(String roomTag)
    {
        if (TextUtils.isEmpty(roomTag))
            return 0;

        String selection = JoinMemberEntry.COLUMN_NAME_ROOMTAG + " = ?";
        String[] selectionArgs = { roomTag };

        String[] columns = {"count(*)"};
        Cursor cursor = readableDatabase.query(
                true,
                JoinMemberEntry.TABLE_NAME,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null
        );

        int count = 0;
        while (cursor.moveToNext())
        {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Reports the room's stored members, giving only their IDs. An empty tag returns without
     * calling the listener.
     */
    public void getJoinMemberList(final String roomTag)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(roomTag))
                    return;

                String selection = JoinMemberEntry.COLUMN_NAME_ROOMTAG + " = ?";
                String[] selectionArgs = { roomTag };

                String[] columns = null;
                Cursor cursor = readableDatabase.query(
                        true,
                        JoinMemberEntry.TABLE_NAME,
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null,
                        null
                );

                final List<TalkUser> talkUserList = new ArrayList<>();
                while (cursor.moveToNext())
                {
                    TalkUser talkUser = new TalkUser();
                    talkUser.setPlayerID(cursor.getString(cursor.getColumnIndexOrThrow(JoinMemberEntry.COLUMN_NAME_PLAYER_ID)));
                    talkUser.setCharacterID(cursor.getString(cursor.getColumnIndexOrThrow(JoinMemberEntry.COLUMN_NAME_CHARACTER_ID)));
                    talkUserList.add(talkUser);
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onGetJoinMemberList(talkUserList);
                    }
                });
                cursor.close();
            }};
        dataExecutor.execute(runnable);
    }

    /**
     * Blocks and returns counts for logging, with these keys: chat_count is the number of type 3
     * rooms, push_count is those with push on, and munpa_push is the push flag of a type 1 room.
     */
    public Map<String, Integer> getRoomDataForLog(final String selectPID, final String selectCID)
    {
        Map<String, Integer> somePushData = new HashMap<>();
        Callable<Map<String, Integer>> callable = new Callable<Map<String, Integer>>()
        {
            @Override
            public Map<String, Integer> call() throws Exception
            {
                Map<String, Integer> somePushDataThread = new HashMap<>();
                if (TextUtils.isEmpty(selectPID) || TextUtils.isEmpty(selectCID))
                    return somePushDataThread;

                String[] columns = null;
                String selection = MyRoomInfoEntry.COLUMN_NAME_SELECT_PID + " = ? AND " + MyRoomInfoEntry.COLUMN_NAME_SELECT_CID + " = ?";
                String[] selectionArgs = { selectPID, selectCID };

                int chatCount = 0;
                int pushedChatCount = 0;
                // This stays -1 when the account has no type 1 room. With several type 1 rooms,
                // the last one read wins.
                int isMunpaPushOn = -1;

                Cursor cursor = readableDatabase.query(true, MyRoomInfoEntry.TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
                List<String> allroomTagList = new ArrayList<>();
                while (cursor.moveToNext())
                {
                    String roomTag = cursor.getString(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_ROOMTAG));
                    RoomInfo roomInfoThread = getRoomInfoValue(roomTag);
                    // Each row runs its own RoomInfo lookup, so the cost grows with the number of
                    // rooms.
                    if (roomInfoThread.getRoomType() == 3)
                    {
                        chatCount++;
                        if (cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_IS_PUSH)) == 1)
                        {
                            pushedChatCount++;
                        }
                    }
                    if (roomInfoThread.getRoomType() == 1)
                    {
                        isMunpaPushOn = cursor.getInt(cursor.getColumnIndexOrThrow(MyRoomInfoEntry.COLUMN_NAME_IS_PUSH));
                    }
                }
                somePushDataThread.put("chat_count", chatCount);
                somePushDataThread.put("push_count", pushedChatCount);
                somePushDataThread.put("munpa_push", isMunpaPushOn);

                cursor.close();
                return somePushDataThread;
            }
        };

        Future<Map<String, Integer>> future = dataExecutor.submit(callable);
        try
        {
            somePushData = future.get();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }
        // The result is an empty map on empty IDs or when the wait fails.
        return somePushData;
    }
}
