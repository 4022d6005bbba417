/*
 * Keeps a local SQLite store of chat messages and serves inserts, range reads, keyword searches
 * and age-based purges over it. Each room tag gets its own message table plus a full-text table,
 * and all notice messages share one table. Tables are created lazily and recorded in a registry
 * table, and each operation asks that registry, not the SQLite catalogue, whether its table
 * exists. All database work runs in submission order on one single-thread executor. Insert, read
 * and search calls return at once and answer through TalkMessageListener from that worker thread;
 * clear and purge calls answer nothing; the saved-index and single-message getters block the
 * caller until their queued task finishes.
 */
package com.zalvovan.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Talk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One instance owns one database file and one worker thread, so two instances built with the same
 * Configuration.getGameCode() value would open the same file through two helpers, each with its
 * own queue.
 */
public class TalkMessageHelper {
    /**
     * Log tag for every debug line written by this class; it is the fully qualified class name.
     */
    private String TAG = TalkMessageHelper.class.getCanonicalName();
    /**
     * The only thread that touches the database after construction. A single-thread executor runs
     * tasks strictly one after another in the order submitted, so an insert queued before a read
     * is committed before that read runs. It also means the blocking getters must not be called
     * from a listener callback: the callback already occupies this thread, so the getter's task
     * could never start and future.get would wait forever.
     */
    private ExecutorService dataExecutor = Executors.newSingleThreadExecutor();

    /**
     * Receives every asynchronous result. It is read on the worker thread each time a task
     * finishes, so a listener swapped mid-stream gets the results of tasks that finish after the
     * swap.
     */
    private TalkMessageListener listener;

    /**
     * Must be called before any insert, read or search call is queued, because each of those tasks
     * reports through this field without checking it, and callbacks arrive on the worker thread
     * rather than the caller's thread.
     */
    public void setTalkMessageListener(TalkMessageListener listener) {
        this.listener = listener;
    }

    /**
     * Helper that names the database file, creates the registry table on first open and wipes the
     * file when the schema version changes.
     */
    DBHelper dbHelper;
    /**
     * Both handles are opened once in the constructor and then shared by all tasks; writes go
     * through writableDatabase and queries through readableDatabase, and every use happens on the
     * executor thread except the opening itself.
     */
    private SQLiteDatabase readableDatabase, writableDatabase;

    /**
     * Opening the writable handle is what triggers onCreate, onUpgrade or onDowngrade, so any
     * schema creation or wipe happens here, synchronously, on the thread that constructs this
     * object.
     */
    public TalkMessageHelper(Context context) {
        dbHelper = new DBHelper(context);
        writableDatabase = dbHelper.getWritableDatabase();
        readableDatabase = dbHelper.getReadableDatabase();
    }

    /**
     * Non-static inner helper: it needs an enclosing TalkMessageHelper because onUpgrade calls the
     * outer quoteIdentifier. Its schema knows only the registry table; message tables are created
     * later by the outer class.
     */
    public class DBHelper extends SQLiteOpenHelper {
        /**
         * Raising or lowering this number makes the next open drop every table in the file, since
         * both upgrade and downgrade take the wipe path.
         */
        public static final int DATABASE_VERSION = 2;
        /**
         * Base of the file name; the constructor appends an underscore, the value of
         * Configuration.getGameCode() and ".db".
         */
        public static final String DATABASE_NAME = "Example.Talk";

        /**
         * Registry schema. The table name is the primary key, so each name can be registered once;
         * roomTag records which room a message or full-text table belongs to, and is empty for the
         * notice table.
         */
        private static final String SQL_CREATE_TABLELIST_ENTRIES =
                "CREATE TABLE " + TableListEntry.TABLE_NAME + " (" +
                        TableListEntry.COLUMN_NAME_TABLE_NAME + " TEXT PRIMARY KEY," +
                        TableListEntry.COLUMN_NAME_ROOMTAG + " TEXT)";

        /**
         * For a code value ABC the file is Example.Talk_ABC.db, so different codes keep fully
         * separate stores on the same device. A null cursor factory means the default cursor is
         * used.
         */
        public DBHelper(Context context) {
            super(context, DATABASE_NAME + "_" + Configuration.getGameCode() + ".db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates only the registry. Room and notice tables appear later, on first insert or
            // clear, when isTableList reports them missing.
            db.execSQL(SQL_CREATE_TABLELIST_ENTRIES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrade policy is to discard all tables and start over

            List<String> tableList = new ArrayList<>();
            Cursor cursor = null;
            try {
                // Lists every table SQLite knows in this file, not just those in the registry, so
                // tables left behind by any earlier schema are dropped too.
                cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
                // Names are collected first and dropped afterwards so that no DROP runs while this
                // cursor over sqlite_master is still open.
                while (cursor.moveToNext()) {
                    tableList.add(cursor.getString(0));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // IF EXISTS is needed because dropping a full-text virtual table also drops its shadow
            // tables, which were listed earlier as separate names; without it the loop would fail
            // on the first shadow table it reaches. Each name is quoted because room tags can
            // contain any characters.
            for (String tableName : tableList) {
                db.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(tableName));
            }

            // Recreates the empty registry. Since the registry no longer lists any room, the next
            // insertMessage for a room finds no entry and rebuilds that room's tables.
            onCreate(db);
        }


        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Treats a version decrease the same as an increase, so an older build opening a newer
            // file also starts over instead of failing the open.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Column names of the registry table. It implements BaseColumns only for the inherited _ID and
     * _COUNT constants; the schema itself has no _id column.
     */
    public static class TableListEntry implements BaseColumns {
        public static final String TABLE_NAME = "TableList";

        /**
         * Stored name of a message table, full-text table or the notice table, exactly as produced
         * by the name helpers, unquoted.
         */
        public static final String COLUMN_NAME_TABLE_NAME = "myTableName";
        public static final String COLUMN_NAME_ROOMTAG = "roomTag";

    }

    /**
     * Column names shared by the per-room message tables and the notice table; the notice table
     * adds the NoticeMessageEntry columns in front of these.
     */
    public static class MessageEntry implements BaseColumns {
        public static final String COLUMN_NAME_PLAYER_ID = "playerID";
        public static final String COLUMN_NAME_CHARACTER_ID = "characterID";
        /**
         * Message sequence number supplied by the caller. In a room table it is the single-column
         * integer primary key, so it doubles as the SQLite rowid, and the full-text row for a
         * message uses the same number as its docid.
         */
        public static final String COLUMN_NAME_INDEX = "messageIndex";
        public static final String COLUMN_NAME_PAYLOAD = "payload";
        /**
         * A second payload stored next to payload; reads copy it onto messages only when asked to
         * (originMessage in readMessage and readMessageCache, and always in search and
         * single-message getters).
         */
        public static final String COLUMN_NAME_ORIGIN_PAYLOAD = "originPayload";
        public static final String COLUMN_NAME_EXTRA_DATA = "extraData";
        public static final String COLUMN_NAME_MESSAGE_TYPE = "messageType";
        public static final String COLUMN_NAME_CONTENT_TYPE = "contentType";
        public static final String COLUMN_NAME_LANG = "lang";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";


    }

    /**
     * Extra key columns of the shared notice table. Together with messageIndex they form its
     * primary key, so the same index may repeat across notice types or selection pairs.
     */
    public static class NoticeMessageEntry implements BaseColumns {
        private static final String COLUMN_NAME_NOTICE_TYPE = "noticeType";
        private static final String COLUMN_NAME_SELECT_PID = "selectPID";
        private static final String COLUMN_NAME_SELECT_CID = "selectCID";
    }


    /**
     * Creates the message table, its full-text table and a delete trigger for one room, then
     * registers both names. Callers invoke it only after isTableList reports the room missing. A
     * null room id or empty tag returns without touching the database.
     */
    private void createMessageTable(Talk.TalkRoomID talkRoomID) {
        if (talkRoomID == null) {
            // 예외처리
            return;
        }
        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            // 예외처리
            return;
        }
        String roomTag = talkRoomID.getRoomTag();
        String tableName = getMessageTableName(roomTag);
        String ftsTableName = getFtsMessageTableName(roomTag);

        Log.d(TAG, "createMessageTable: " + tableName);

        // A single INTEGER column declared as the whole primary key makes messageIndex an alias of
        // the rowid, so writing a message with an index already stored replaces that row instead
        // of adding a second one.
        String SQL_CREATE_MESSAGE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(tableName) + " (" +
                        MessageEntry.COLUMN_NAME_PLAYER_ID + " TEXT, " +
                        MessageEntry.COLUMN_NAME_CHARACTER_ID + " TEXT, " +
                        MessageEntry.COLUMN_NAME_INDEX + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_PAYLOAD + " TEXT," +
                        MessageEntry.COLUMN_NAME_EXTRA_DATA + " TEXT, " +
                        MessageEntry.COLUMN_NAME_MESSAGE_TYPE + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_CONTENT_TYPE + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_LANG + " TEXT, " +
                        MessageEntry.COLUMN_NAME_TIMESTAMP + " INTEGER," +
                        MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD + " TEXT, " +
                        "PRIMARY KEY(" + MessageEntry.COLUMN_NAME_INDEX + "))";

        String FTS_CREATE_MESSAGE_ENTRIES = "";
        // API level 15 and below uses fts3; newer devices use fts4. Both statements point the
        // virtual table at the message table through the content option, so the full-text table
        // stores only its index and reads text back from the message table.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            FTS_CREATE_MESSAGE_ENTRIES =
                    "CREATE VIRTUAL TABLE " + quoteIdentifier(ftsTableName) + " USING fts3 " +
                            "(content='" + tableName.replace("'", "''") + "', " +
                            MessageEntry.COLUMN_NAME_PAYLOAD + ", " +
                            MessageEntry.COLUMN_NAME_TIMESTAMP + ')';

        } else {
            FTS_CREATE_MESSAGE_ENTRIES =
                    "CREATE VIRTUAL TABLE IF NOT EXISTS " + quoteIdentifier(ftsTableName) + " USING fts4 " +
                            "(content='" + tableName.replace("'", "''") + "', " +
                            MessageEntry.COLUMN_NAME_PAYLOAD + ", " +
                            MessageEntry.COLUMN_NAME_TIMESTAMP + ')';
        }

        // The message table must exist before the full-text table that names it as content, and
        // both must exist before the trigger that references them.
        writableDatabase.execSQL(SQL_CREATE_MESSAGE_ENTRIES);
        writableDatabase.execSQL(FTS_CREATE_MESSAGE_ENTRIES);

        // Deleting a message row first deletes the full-text row whose docid equals that message's
        // index. It runs BEFORE the delete because an external-content full-text table needs the
        // old text still readable to clear its index entries. The trigger name is the message
        // table name plus _bd, quoted like the table.
        writableDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS " + quoteIdentifier(tableName + "_bd") + " " +
                "BEFORE DELETE ON " + quoteIdentifier(tableName) + " " +
                "FOR EACH ROW BEGIN " +
                "DELETE FROM " + quoteIdentifier(ftsTableName) + " WHERE docid=old." + MessageEntry.COLUMN_NAME_INDEX + ";" +
                " END;");

        // Registration comes last, so a failure in any CREATE leaves the room unregistered and the
        // next insert tries to create it again.
        insertRoomTagTableList(talkRoomID);
    }

    /**
     * Creates the one shared notice table if it does not exist and registers it. Its name is a
     * plain constant, so it is used unquoted.
     */
    private void createNoticeMessageTable() {
        String tableName = getNoticeMessageTableName();

        Log.d(TAG, "createNoticeMessageTable: " + tableName);

        // The composite primary key means a replace only overwrites a row with the same notice
        // type, the same selection pair and the same index. There is no full-text table for
        // notices; notice search uses LIKE.
        String SQL_CREATE_MESSAGE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + tableName + " (" + NoticeMessageEntry.COLUMN_NAME_NOTICE_TYPE + " INTEGER, " +
                        NoticeMessageEntry.COLUMN_NAME_SELECT_PID + " TEXT, " +
                        NoticeMessageEntry.COLUMN_NAME_SELECT_CID + " TEXT, " +
                        MessageEntry.COLUMN_NAME_PLAYER_ID + " TEXT, " +
                        MessageEntry.COLUMN_NAME_CHARACTER_ID + " TEXT, " +
                        MessageEntry.COLUMN_NAME_INDEX + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_PAYLOAD + " TEXT," +
                        MessageEntry.COLUMN_NAME_EXTRA_DATA + " TEXT, " +
                        MessageEntry.COLUMN_NAME_MESSAGE_TYPE + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_CONTENT_TYPE + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_LANG + " TEXT, " +
                        MessageEntry.COLUMN_NAME_TIMESTAMP + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD + " TEXT, " +
                        "PRIMARY KEY(" + NoticeMessageEntry.COLUMN_NAME_NOTICE_TYPE + ", " +
                        NoticeMessageEntry.COLUMN_NAME_SELECT_PID + ", " +
                        NoticeMessageEntry.COLUMN_NAME_SELECT_CID + ", " +
                        MessageEntry.COLUMN_NAME_INDEX + "))";

        writableDatabase.execSQL(SQL_CREATE_MESSAGE_ENTRIES);

        // Registers the notice table with an empty room tag, which keeps it apart from room tables
        // in the registry and includes it in deleteOldMessages.
        insertTableList(tableName);
    }

    /**
     * Drops a room's message and full-text tables, which also removes the trigger on the message
     * table, then unregisters both names. A null room id or empty tag does nothing.
     */
    private void dropMessageTable(Talk.TalkRoomID talkRoomID) {
        if (talkRoomID == null) {
            return;
        }
        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            return;
        }
        String roomTag = talkRoomID.getRoomTag();
        String tableName = getMessageTableName(roomTag);
        String ftsTableName = getFtsMessageTableName(roomTag);

        Log.d(TAG, "dropMessageTable: " + tableName);

        String SQL_DROP_MESSAGE_ENTRIES =
                "DROP" +
                        " TABLE IF EXISTS " + quoteIdentifier(tableName);

        String FTS_DROP_MESSAGE_ENTRIES =
                "DROP" +
                        " TABLE IF EXISTS " + quoteIdentifier(ftsTableName);

        // The tables are dropped before the registry rows are removed, so if a drop fails the room
        // stays registered.
        writableDatabase.execSQL(SQL_DROP_MESSAGE_ENTRIES);
        writableDatabase.execSQL(FTS_DROP_MESSAGE_ENTRIES);

        deleteRoomTagTableList(talkRoomID);
    }

    /**
     * Writes two registry rows for a room: the message table and the full-text table, each tagged
     * with the room tag. The registry insert reports a duplicate name by returning -1 rather than
     * throwing, so registering a room twice leaves the first rows unchanged.
     */
    private void insertRoomTagTableList(Talk.TalkRoomID talkRoomID) {
        if (talkRoomID == null) {
            return;
        }
        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            return;
        }
        String roomTag = talkRoomID.getRoomTag();
        String tableName = getMessageTableName(roomTag);
        String ftsTableName = getFtsMessageTableName(roomTag);

        ContentValues values = new ContentValues();
        values.put(TableListEntry.COLUMN_NAME_TABLE_NAME, tableName);
        values.put(TableListEntry.COLUMN_NAME_ROOMTAG, roomTag);

        ContentValues ftsValues = new ContentValues();
        ftsValues.put(TableListEntry.COLUMN_NAME_TABLE_NAME, ftsTableName);
        ftsValues.put(TableListEntry.COLUMN_NAME_ROOMTAG, roomTag);

        // Both rows are needed: isTableList checks the message table name, and deleteOldMessages
        // walks every registered name, full-text tables included.
        writableDatabase.insert(TableListEntry.TABLE_NAME, null, values);
        writableDatabase.insert(TableListEntry.TABLE_NAME, null, ftsValues);

    }

    /**
     * Registers a single name with an empty room tag. An empty or null argument is ignored. As
     * with the room rows, an already registered name is left as it is.
     */
    private void insertTableList(String roomTag) {
        if (TextUtils.isEmpty(roomTag)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(TableListEntry.COLUMN_NAME_TABLE_NAME, roomTag);
        values.put(TableListEntry.COLUMN_NAME_ROOMTAG, "");
        writableDatabase.insert(TableListEntry.TABLE_NAME, null, values);
    }

    /**
     * Returns every registered name in registry order: room message tables, their full-text tables
     * and the notice table, all unquoted. An empty registry gives an empty list.
     */
    private List<String> getTableList() {
        String[] tableProjection = {
                TableListEntry.COLUMN_NAME_TABLE_NAME
        };

        List<String> tableList = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = readableDatabase.query(
                    TableListEntry.TABLE_NAME,          // The table to query
                    tableProjection,                    // The array of columns to return (pass null to get all)
                    null,                               // The columns for the WHERE clause
                    null,                               // The values for the WHERE clause
                    null,                               // don't group the rows
                    null,                               // don't filter by row groups
                    null                                // The sort order
            );

            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow turns a missing column into an exception instead of a
                // silent -1, which would otherwise make getString fail with a less telling error.
                String myTableName = cursor.getString(
                        cursor.getColumnIndexOrThrow(TableListEntry.COLUMN_NAME_TABLE_NAME));
                tableList.add(myTableName);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tableList;
    }

    private void deleteRoomTagTableList(Talk.TalkRoomID talkRoomID) {
        if (talkRoomID == null) {
            return;
        }
        if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            return;
        }
        String roomTag = talkRoomID.getRoomTag();
        String tableName = getMessageTableName(roomTag);
        String ftsTableName = getFtsMessageTableName(roomTag);

        String selection = TableListEntry.COLUMN_NAME_TABLE_NAME + " = ? OR " + TableListEntry.COLUMN_NAME_TABLE_NAME + " = ?";
        String[] selectionArgs = {tableName, ftsTableName};
        writableDatabase.delete(TableListEntry.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * True when the registry holds a row with exactly this name. It does not look at
     * sqlite_master, so a table that exists but was never registered counts as missing, and a
     * registered table that was dropped elsewhere still counts as present.
     */
    private boolean isTableList(String tableName) {
        String[] projection = {
                TableListEntry.COLUMN_NAME_TABLE_NAME
        };

        String selection = TableListEntry.COLUMN_NAME_TABLE_NAME + " = ?";
        String[] selectionArgs = {tableName};

        boolean isData = false;
        Cursor cursor = null;
        try {
            cursor = readableDatabase.query(
                    TableListEntry.TABLE_NAME,  // The table to query
                    projection,                 // The array of columns to return (pass null to get all)
                    selection,                  // The columns for the WHERE clause
                    selectionArgs,              // The values for the WHERE clause
                    null,                       // don't group the rows
                    null,                       // don't filter by row groups
                    null                        // The sort order
            );
            // Only the row count matters; the projected column is never read.
            isData = (cursor.getCount() > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isData;
    }

    /**
     * Stores a batch for one room on the worker thread, creating the room's tables on first use.
     * The listener receives -1 for a null room id or an empty tag, -2 for a null or empty list
     * or one holding only nulls, and otherwise the index of the list's last non-null element.
     */
    public void insertMessage(final Talk.TalkRoomID talkRoomID, final List<Talk.TalkMessage> messageList) {
        // Runs entirely on the worker thread, so it cannot overlap another read or write of the
        // same tables.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (talkRoomID == null) {
                    // 예외처리
                    listener.onInsertMessage(-1);
                    return;
                }
                if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
                    // 예외처리
                    listener.onInsertMessage(-1);
                    return;
                }
                String roomTag = talkRoomID.getRoomTag();
                String tableName = getMessageTableName(roomTag);
                String ftsTableName = getFtsMessageTableName(roomTag);

                // Tables are created before the empty-list check, so even a call with an empty
                // list leaves the room registered and searchable as an empty room.
                if (!isTableList(tableName)) {
                    createMessageTable(talkRoomID);
                }

                if (messageList == null || messageList.size() == 0) {
                    listener.onInsertMessage(-2);
                    return;
                }

                long lastIndex = -2;
                // All rows of the batch are committed together, and a batch of n messages costs
                // one commit instead of n. The commit happens only after setTransactionSuccessful;
                // ending a transaction without it rolls every row of the batch back.
                writableDatabase.beginTransaction();
                for (Talk.TalkMessage message : messageList) {
                    // A fresh ContentValues per message keeps columns from one message from
                    // leaking into the next when a message is skipped.
                    ContentValues messageValues = new ContentValues();
                    if (message != null) {
                        lastIndex = message.getIndex();
                    }

                    // Null messages and messages without a user are skipped silently. Messages
                    // without a user still count as the list's last element when its index is
                    // reported; null messages do not.
                    if (message != null && message.getUser() != null) {
                        messageValues.put(MessageEntry.COLUMN_NAME_PLAYER_ID, message.getUser().getPlayerID());
                        messageValues.put(MessageEntry.COLUMN_NAME_CHARACTER_ID, message.getUser().getCharacterID());
                        messageValues.put(MessageEntry.COLUMN_NAME_INDEX, message.getIndex());
                        messageValues.put(MessageEntry.COLUMN_NAME_PAYLOAD, message.getPayload());
                        messageValues.put(MessageEntry.COLUMN_NAME_EXTRA_DATA, message.getExtraData());
                        messageValues.put(MessageEntry.COLUMN_NAME_MESSAGE_TYPE, message.getMessageType());
                        messageValues.put(MessageEntry.COLUMN_NAME_CONTENT_TYPE, message.getContentType());
                        messageValues.put(MessageEntry.COLUMN_NAME_LANG, message.getLang());
                        messageValues.put(MessageEntry.COLUMN_NAME_TIMESTAMP, message.getTimestamp());
                        messageValues.put(MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD, message.getOriginPayload());

                        // The full-text row is removed while the old content is still readable,
                        // because the index of an external-content table is cleared from it.
                        writableDatabase.delete(quoteIdentifier(ftsTableName), "docid = ?", new String[] { String.valueOf(message.getIndex()) });

                        // replace deletes any row with the same messageIndex and inserts the new
                        // one. Because messageIndex is the rowid, the returned value is the
                        // message's own index, or -1 on failure. A stored message with index 7
                        // returns 7 and gets a full-text row; an index of 0 or below is stored but
                        // gets no full-text row, so the FTS search cannot find it.
                        long ret = writableDatabase.replace(quoteIdentifier(tableName), null, messageValues);
                        if (ret > 0) {
                            ContentValues ftsMessageValues = new ContentValues();

                            // docid ties the full-text row to its message: the search query maps
                            // docid back to messageIndex, and the delete trigger removes the
                            // full-text row by the same number.
                            ftsMessageValues.put("docid", message.getIndex());
                            ftsMessageValues.put(MessageEntry.COLUMN_NAME_PAYLOAD, message.getPayload());
                            ftsMessageValues.put(MessageEntry.COLUMN_NAME_TIMESTAMP, message.getTimestamp());

                            writableDatabase.replace(quoteIdentifier(ftsTableName), null, ftsMessageValues);
                        }
                    }
                }

                writableDatabase.setTransactionSuccessful();
                writableDatabase.endTransaction();

                Log.d(TAG, "insertMessage: " + tableName);
                // This is the last non-null element in list order, not the largest index. Callers
                // that pass an unsorted list get whatever index came last.
                listener.onInsertMessage(lastIndex);
            }
        };

        // Fire and forget: the result arrives later through onInsertMessage, after every task
        // queued before this one has run.
        dataExecutor.execute(task);
    }

    /**
     * Reads a contiguous index window of one room and reports it through onReadMessage. With
     * isConditionCheck it first verifies that the stored rows form one unbroken run covering the
     * window, and if not it reports which part to fetch elsewhere instead of returning rows.
     */
    public void readMessage(final Talk.TalkRoomID talkRoomID, final long index, final int count,
                            final boolean forwardOrder, final boolean originMessage,
                            final boolean isConditionCheck, final long sequence) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The request parameters are echoed into every failure map so the listener can
                // tell which request failed; the success map is built separately and echoes only
                // sequence.
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("talkRoomID", talkRoomID);
                paramMap.put("index", index);
                paramMap.put("count", count);
                paramMap.put("forwardOrder", forwardOrder);
                paramMap.put("originMessage", originMessage);
                paramMap.put("sequence", sequence);

                // A null room id, an empty tag and an unregistered room all report result code
                // 65538 with a different message and no talkMessageList entry.
                if (talkRoomID == null) {
                    // 예외처리
                    paramMap.put("result", new Result(65538, "talkRoomID is null"));
                    listener.onReadMessage(paramMap);
                    return;
                }

                if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
                    // 예외처리
                    Result result = new Result(65538, "talkRoomID.roomTag is null or empty");
                    Map<String, Object> payload = new HashMap<>();
                    paramMap.put("result", result);
                    listener.onReadMessage(paramMap);
                    return;
                }

                String roomTag = talkRoomID.getRoomTag();
                String tableName = getMessageTableName(roomTag);

                if (!isTableList(tableName)) {
                    // 예외처리
                    paramMap.put("result", new Result(65538, "Message table is not exist"));
                    listener.onReadMessage(paramMap);
                    return;
                }

                List<Talk.TalkMessage> messageList = new ArrayList<>();

                // The window runs index..index+count-1 going forward and index-count+1..index
                // going backward. Forward with index 10 and count 5 reads 10 through 14 ascending;
                // backward with the same values reads 6 through 10 descending.
                long indexStart = 0;
                long indexEnd = index;
                String sortDirection = "";
                if (forwardOrder) {
                    indexStart = index;
                    indexEnd = indexStart + count - 1;
                    sortDirection = "ASC";
                } else {
                    indexStart = indexEnd - count + 1;
                    sortDirection = "DESC";
                }

                // Only a negative start is raised to 1: backward with index 3 and count 5 gives
                // start -1, so 1..3 is read, while index 4 and count 5 gives start 0, which is
                // kept and reads 0..4.
                if (indexStart < 0) {
                    indexStart = 1;
                }

                String[] messageProjection = {
                        MessageEntry.COLUMN_NAME_PLAYER_ID,
                        MessageEntry.COLUMN_NAME_CHARACTER_ID,
                        MessageEntry.COLUMN_NAME_INDEX,
                        MessageEntry.COLUMN_NAME_PAYLOAD,
                        MessageEntry.COLUMN_NAME_EXTRA_DATA,
                        MessageEntry.COLUMN_NAME_MESSAGE_TYPE,
                        MessageEntry.COLUMN_NAME_CONTENT_TYPE,
                        MessageEntry.COLUMN_NAME_LANG,
                        MessageEntry.COLUMN_NAME_TIMESTAMP,
                        MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD
                };

                // The bounds are longs computed above, so they are concatenated into the SQL
                // rather than bound; no caller text reaches this clause.
                String messageSelection = MessageEntry.COLUMN_NAME_INDEX + " >= " + indexStart +
                        " AND " + MessageEntry.COLUMN_NAME_INDEX + " <= " + indexEnd;

                String messageSortOrder =
                        MessageEntry.COLUMN_NAME_INDEX + " " + sortDirection;

                Cursor cursor = null;
                try {
                    cursor = readableDatabase.query(
                            quoteIdentifier(tableName), // The table to query
                            messageProjection,          // The array of columns to return (pass null to get all)
                            messageSelection,           // The columns for the WHERE clause
                            null,                       // The values for the WHERE clause
                            null,                       // don't group the rows
                            null,                       // don't filter by row groups
                            messageSortOrder            // The sort order
                    );

                    // Decides whether the stored rows can answer the request. firstMessageIndex
                    // and lastMessageIndex start as the requested bounds and are replaced by the
                    // smallest and largest index actually found; with no rows both stay at the
                    // requested bounds.
                    if (isConditionCheck) {
                        long firstMessageIndex = indexStart;
                        long lastMessageIndex = indexEnd;

                        // The last cursor row holds the largest index when ascending and the
                        // smallest when descending, hence the split on forwardOrder.
                        if (cursor.moveToLast()) {
                            if (forwardOrder) {
                                lastMessageIndex = cursor.getLong(
                                        cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            } else {
                                firstMessageIndex = cursor.getLong(
                                        cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            }
                        }

                        // The first cursor row holds the smallest index when ascending and the
                        // largest when descending.
                        if (cursor.moveToFirst()) {
                            if (forwardOrder) {
                                firstMessageIndex = cursor.getLong(
                                        cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            } else {
                                lastMessageIndex = cursor.getLong(
                                        cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            }
                        }

                        // Steps back from the first row to before the first row, so the moveToNext
                        // loop below starts with row one instead of skipping it. On an empty
                        // cursor moveToFirst fails and this leaves the position before the start
                        // as well.
                        cursor.moveToPrevious();

                        Log.d(TAG, "data Match Count: " + cursor.getCount() + ", " + (lastMessageIndex - firstMessageIndex + 1));

                        // Indexes are unique per room, so the row count equals last minus first
                        // plus one only when the found rows have no gaps. Rows 10, 11 and 12 give
                        // 3 = 12 - 10 + 1; rows 10 and 12 give 2, not 3, and go to the else branch
                        // below.
                        if (cursor.getCount() == (lastMessageIndex - firstMessageIndex + 1)) {
                            // No gaps but the found run is shorter than the window, so part of the
                            // window is missing only at one or both ends.
                            if (indexStart != firstMessageIndex || indexEnd != lastMessageIndex) {
                                paramMap.put("result", new Result(65538, "message is not match"));

                                Log.d(TAG, "index: " + indexStart + ", " + firstMessageIndex + ", " + indexEnd + ", " + lastMessageIndex);

                                // Missing part at the top. Forward 10..14 with rows 10, 11, 12:
                                // first 10 equals the start, so changeIndex is 12 + 1 = 13 and
                                // changeCount is 14 - 12 = 2, asking for 13 and 14. Going backward
                                // the changeIndex is the requested end, read backward by the same
                                // count.
                                if (indexStart == firstMessageIndex) {
                                    if (forwardOrder) {
                                        paramMap.put("changeIndex", lastMessageIndex + 1);
                                    } else {
                                        paramMap.put("changeIndex", indexEnd);
                                    }
                                    paramMap.put("changeCount", (int) (indexEnd - lastMessageIndex));
                                } else if (indexEnd == lastMessageIndex) {
                                    if (forwardOrder) {
                                        paramMap.put("changeIndex", indexStart);
                                    } else {
                                        // Missing part at the bottom. Backward 6..10 with rows 10,
                                        // 9, 8: first becomes 8 and last 10, the end matches, so
                                        // changeIndex is 8 - 1 = 7 and changeCount is 8 - 6 = 2,
                                        // asking for 7 and 6 read backward.
                                        paramMap.put("changeIndex", firstMessageIndex - 1);
                                    }
                                    paramMap.put("changeCount", (int) (firstMessageIndex - indexStart));
                                } else {
                                    // Neither end matches, so the stored run sits strictly inside
                                    // the window and the whole original request is handed back.
                                    paramMap.put("changeIndex", index);
                                    paramMap.put("changeCount", count);
                                }

                                listener.onReadMessage(paramMap);

                                return;
                            }
                        } else {
                            // Rows have gaps, or the window is not empty and no rows were found:
                            // the whole original request is handed back. A forward request with
                            // count 0 has an empty window with start = end + 1, so its count check
                            // passes and it falls through to an empty success.
                            paramMap.put("result", new Result(65538, "message is not match"));
                            paramMap.put("changeIndex", index);
                            paramMap.put("changeCount", count);
                            listener.onReadMessage(paramMap);

                            return;
                        }
                    }

                    // Reached without the check, or when the found run exactly covers the window.
                    // Rows are added in cursor order, ascending for forward reads and descending
                    // for backward reads.
                    while (cursor.moveToNext()) {
                        String playerID = cursor.getString(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PLAYER_ID));
                        String characterID = cursor.getString(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));
                        long messageIndex = cursor.getLong(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                        String payload = cursor.getString(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
                        String extraData = cursor.getString(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_EXTRA_DATA));
                        int messageType = cursor.getInt(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
                        int contentType = cursor.getInt(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
                        String lang = cursor.getString(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_LANG));
                        long timestamp = cursor.getLong(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));


                        Talk.TalkUser talkUser = new Talk.TalkUser();
                        talkUser.setPlayerID(playerID);
                        talkUser.setCharacterID(characterID);

                        Talk.TalkMessage talkMessage = new Talk.TalkMessage();
                        talkMessage.setTalkUser(talkUser);
                        talkMessage.setIndex(messageIndex);
                        talkMessage.setPayload(payload);
                        talkMessage.setExtraData(extraData);
                        talkMessage.setMessageType(messageType);
                        talkMessage.setContentType(contentType);
                        talkMessage.setLang(lang);
                        talkMessage.setTimestamp(timestamp);

                        // The origin payload column is always selected, but it is copied onto the
                        // message only when the caller asked for it; otherwise the field stays
                        // unset.
                        if (originMessage) {
                            String originPayload = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD));
                            talkMessage.setOriginPayload(originPayload);
                        }

                        messageList.add(talkMessage);

                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // A new map is used, so a success carries only result, talkRoomID, talkMessageList
                // and sequence, not the echoed request fields.
                Map<String, Object> resultParamMap = new HashMap<>();
                // This local hides the captured talkRoomID parameter: the listener gets a new room
                // id holding only the room tag, not the object the caller passed in.
                Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
                talkRoomID.setRoomTag(roomTag);

                resultParamMap.put("result", new Result(0, "Success"));
                resultParamMap.put("talkRoomID", talkRoomID);
                resultParamMap.put("talkMessageList", messageList);
                resultParamMap.put("sequence", sequence);

                Log.d(TAG, "readMessage: " + tableName + ", " + messageList.size());

                listener.onReadMessage(resultParamMap);
            }
        };

        dataExecutor.execute(task);
    }

    /**
     * Deletes every message of one room on the worker thread and reports nothing. A null room id
     * or empty tag is ignored.
     */
    public void clearMessage(final Talk.TalkRoomID talkRoomID) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (talkRoomID == null) {
                    // 예외처리
                    return;
                }
                if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
                    // 예외처리
                    return;
                }

                String roomTag = talkRoomID.getRoomTag();
                String tableName = getMessageTableName(roomTag);
                String ftsTableName = getFtsMessageTableName(roomTag);

                // An unknown room is created and registered before the delete, so clearing a room
                // that never had messages still leaves empty tables behind.
                if (!isTableList(tableName)) {
                    createMessageTable(talkRoomID);
                }

                // The BEFORE DELETE trigger fires for each removed row, so the room's full-text
                // rows are cleared along with the messages and the tables themselves remain.
                writableDatabase.delete(quoteIdentifier(tableName), null, null);
            }
        };

        dataExecutor.execute(task);
    }

    /**
     * Finds up to count messages of one room starting at index and moving in the chosen direction,
     * either through the full-text table or with a LIKE match on payload, and reports them through
     * onSearchMessage. Failures report result code 65538 with an empty list.
     */
    public void searchMessage(final Talk.TalkRoomID talkRoomID, final String keyword, final long index, final int count,
                              final boolean likeSearch, final boolean forwardOrder) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // 예외처리
                if (talkRoomID == null) {
                    Result result = new Result(65538, "talkRoomID is null");
                    Map<String, Object> paramMap = new HashMap<>();
                    List<Talk.TalkMessage> messageList = new ArrayList<>();

                    paramMap.put("result", result);
                    paramMap.put("talkRoomID", talkRoomID);
                    paramMap.put("forwardOrder", forwardOrder);
                    listener.onSearchMessage(paramMap, messageList);
                    return;
                }

                if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
                    // 예외처리
                    Result result = new Result(65538, "talkRoomID.roomTag is null or empty");
                    Map<String, Object> paramMap = new HashMap<>();
                    List<Talk.TalkMessage> messageList = new ArrayList<>();

                    paramMap.put("result", result);
                    paramMap.put("talkRoomID", talkRoomID);
                    paramMap.put("forwardOrder", forwardOrder);
                    listener.onSearchMessage(paramMap, messageList);
                    return;
                }

                String roomTag = talkRoomID.getRoomTag();
                String tableName = getMessageTableName(roomTag);
                String ftsTableName = getFtsMessageTableName(roomTag);

                if (!isTableList(tableName)) {
                    // 예외처리
                    Result result = new Result(65538, "Message table is not exist");
                    Map<String, Object> paramMap = new HashMap<>();
                    List<Talk.TalkMessage> messageList = new ArrayList<>();

                    paramMap.put("result", result);
                    paramMap.put("talkRoomID", talkRoomID);
                    paramMap.put("forwardOrder", forwardOrder);
                    listener.onSearchMessage(paramMap, messageList);
                    return;
                }

                String searchKeyword = keyword;

                String sortDirection = "";
                String logicalOperator = "";
                // Going forward the search covers index and above, smallest first; going backward
                // it covers index and below, largest first. Together with LIMIT this picks the
                // count matches nearest to index.
                if (forwardOrder) {
                    logicalOperator = " >= ";
                    sortDirection = "ASC";

                } else {
                    logicalOperator = " <= ";
                    sortDirection = "DESC";
                }

                StringBuilder queryStr = new StringBuilder();
                // Full-text mode: the subquery picks matching docids and the outer query fetches
                // the full message rows whose messageIndex is among them. The window and LIMIT
                // live inside the subquery because only there are the rows ordered; the outer
                // query has no ORDER BY.
                if (!likeSearch) {
                    queryStr.append("SELECT * FROM ").append(quoteIdentifier(tableName));
                    queryStr.append(" WHERE ").append(MessageEntry.COLUMN_NAME_INDEX);
                    queryStr.append(" IN (SELECT docid FROM ").append(quoteIdentifier(ftsTableName));
                    // MATCH against the table name searches all indexed columns of the full-text
                    // table, payload and timestamp, and the keyword is read as a full-text query,
                    // so its operators and quoting apply.
                    queryStr.append(" WHERE ").append(quoteIdentifier(ftsTableName)).append(" MATCH ?");
                    // index and count are numbers, so they are concatenated; only the keyword
                    // travels as a bound argument.
                    queryStr.append(" AND ").append("docid").append(logicalOperator).append(index);
                    queryStr.append(" ORDER BY ").append("docid").append(" ").append(sortDirection);
                    queryStr.append(" LIMIT ").append(count).append(")");
                } else {
                    // LIKE mode wraps the keyword in percent signs so it matches anywhere in the
                    // payload. Percent and underscore inside the keyword still act as wildcards,
                    // ASCII letters match case-insensitively, and a null keyword becomes the
                    // literal text %null%.
                    searchKeyword = "%" + keyword + "%";
                    queryStr.append("SELECT * FROM ").append(quoteIdentifier(tableName));
                    queryStr.append(" WHERE ").append(MessageEntry.COLUMN_NAME_PAYLOAD).append(" LIKE ?");
                    queryStr.append(" AND ").append(MessageEntry.COLUMN_NAME_INDEX).append(logicalOperator).append(index);
                    // LIKE mode also requires messageType and contentType to be 0; the full-text
                    // mode has no such filter.
                    queryStr.append(" AND ").append(MessageEntry.COLUMN_NAME_MESSAGE_TYPE);
                    queryStr.append(" = ").append(0);
                    queryStr.append(" AND ").append(MessageEntry.COLUMN_NAME_CONTENT_TYPE);
                    queryStr.append(" = ").append(0);
                    queryStr.append(" ORDER BY ").append(MessageEntry.COLUMN_NAME_INDEX).append(" ").append(sortDirection);
                    queryStr.append(" LIMIT ").append(count);
                }

                // One argument serves both modes, since each query has exactly one placeholder.
                String[] selectionArgs = {searchKeyword};

                List<Talk.TalkMessage> messageList = new ArrayList<>();

                Cursor cursor = null;
                try {
                    cursor = readableDatabase.rawQuery(queryStr.toString(), selectionArgs);

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String playerID = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PLAYER_ID));
                            String characterID = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));
                            long messageIndex = cursor.getLong(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            String payload = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
                            String extraData = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_EXTRA_DATA));
                            int messageType = cursor.getInt(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
                            int contentType = cursor.getInt(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
                            String lang = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_LANG));
                            long timestamp = cursor.getLong(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));
                            String originPayload = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD));

                            Talk.TalkUser talkUser = new Talk.TalkUser();
                            talkUser.setPlayerID(playerID);
                            talkUser.setCharacterID(characterID);

                            Talk.TalkMessage talkMessage = new Talk.TalkMessage();
                            talkMessage.setTalkUser(talkUser);
                            talkMessage.setIndex(messageIndex);
                            talkMessage.setPayload(payload);
                            talkMessage.setExtraData(extraData);
                            talkMessage.setMessageType(messageType);
                            talkMessage.setContentType(contentType);
                            talkMessage.setLang(lang);
                            talkMessage.setTimestamp(timestamp);
                            talkMessage.setOriginPayload(originPayload);

                            messageList.add(talkMessage);
                        }
                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }


                // Whatever the search direction, the list is reported with the largest index
                // first: the comparator returns 1 when the first index is smaller. Matches 3, 7, 5
                // become 7, 5, 3. forwardOrder is echoed so the listener knows which way the
                // window ran.
                Collections.sort(messageList, new Comparator<Talk.TalkMessage>() {
                    @Override
                    public int compare(Talk.TalkMessage o1, Talk.TalkMessage o2) {
                        if (o1.getIndex() < o2.getIndex()) {
                            return 1;
                        } else if (o1.getIndex() > o2.getIndex()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });


                Result result = new Result(0, "Success");
                Map<String, Object> paramMap = new HashMap<>();
                // As in readMessage, this local hides the captured parameter, so the reported room
                // id carries only the tag.
                Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
                talkRoomID.setRoomTag(roomTag);

                paramMap.put("result", result);
                paramMap.put("talkRoomID", talkRoomID);
                paramMap.put("forwardOrder", forwardOrder);

                Log.d(TAG, "searchMessage: " + tableName);

                listener.onSearchMessage(paramMap, messageList);
            }
        };

        dataExecutor.execute(task);
    }

    /**
     * Stores a batch of notice messages under one noticeType and selection pair on the worker
     * thread. The listener receives -1 for a negative noticeType, -2 for a null or empty list or
     * one holding only nulls, and otherwise the last non-null element's index.
     */
    public void insertNoticeMessage(final String selectPID, final String selectCID, final int noticeType, final List<Talk.TalkMessage> messageList) {
        // Runs on the worker thread and writes into the one shared notice table; the notice type
        // and the selection pair become part of each row's key.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Only a negative noticeType is refused; 0 and above are accepted.
                if (noticeType < 0) {
                    // 예외처리
                    listener.onInsertNoticeMessage(-1);
                    return;
                }

                String tableName = getNoticeMessageTableName();

                // The notice table is created before the empty-list check, so an empty call still
                // leaves it created and registered.
                if (!isTableList(tableName)) {
                    createNoticeMessageTable();
                }

                if (messageList == null || messageList.size() == 0) {
                    listener.onInsertNoticeMessage(-2);
                    return;
                }

                // A null selectPID or selectCID is stored as the empty string. This matches the
                // read paths, which look up a null selection as "".
                String nullPossibleSelectPID = selectPID;
                if (nullPossibleSelectPID == null) {
                    nullPossibleSelectPID = "";
                }
                String nullPossibleSelectCID = selectCID;
                if (nullPossibleSelectCID == null) {
                    nullPossibleSelectCID = "";
                }

                long lastIndex = -2;
                // One transaction per batch, committed only after setTransactionSuccessful,
                // exactly as in insertMessage.
                writableDatabase.beginTransaction();
                for (Talk.TalkMessage message : messageList) {
                    ContentValues messageValues = new ContentValues();
                    if (message != null) {
                        lastIndex = message.getIndex();
                    }

                    // Messages without a user are skipped, yet like null-free messages in
                    // insertMessage they still set lastIndex above.
                    if (message != null && message.getUser() != null) {

                        messageValues.put(NoticeMessageEntry.COLUMN_NAME_NOTICE_TYPE, noticeType);
                        messageValues.put(NoticeMessageEntry.COLUMN_NAME_SELECT_PID, nullPossibleSelectPID);
                        messageValues.put(NoticeMessageEntry.COLUMN_NAME_SELECT_CID, nullPossibleSelectCID);
                        messageValues.put(MessageEntry.COLUMN_NAME_PLAYER_ID, message.getUser().getPlayerID());
                        messageValues.put(MessageEntry.COLUMN_NAME_CHARACTER_ID, message.getUser().getCharacterID());
                        messageValues.put(MessageEntry.COLUMN_NAME_INDEX, message.getIndex());
                        messageValues.put(MessageEntry.COLUMN_NAME_PAYLOAD, message.getPayload());
                        messageValues.put(MessageEntry.COLUMN_NAME_EXTRA_DATA, message.getExtraData());
                        messageValues.put(MessageEntry.COLUMN_NAME_MESSAGE_TYPE, message.getMessageType());
                        messageValues.put(MessageEntry.COLUMN_NAME_CONTENT_TYPE, message.getContentType());
                        messageValues.put(MessageEntry.COLUMN_NAME_LANG, message.getLang());
                        messageValues.put(MessageEntry.COLUMN_NAME_TIMESTAMP, message.getTimestamp());
                        messageValues.put(MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD, message.getOriginPayload());

                        // Replaces only a row with the same notice type, selection pair and index;
                        // the same index under another type or pair adds a separate row. No
                        // full-text row is written for notices.
                        writableDatabase.replace(tableName, null, messageValues);
                    }
                }

                writableDatabase.setTransactionSuccessful();
                writableDatabase.endTransaction();

                Log.d(TAG, "insertNoticeMessage: " + tableName);

                // Like insertMessage, this reports the index of the list's last non-null element,
                // not the largest one.
                listener.onInsertNoticeMessage(lastIndex);
            }
        };

        dataExecutor.execute(task);
    }

    /**
     * Notice counterpart of readMessage: the same index window, clamping, condition check and
     * change hints, filtered by notice type and selection pair, reported through
     * onReadNoticeMessage. There is no null or negative check on noticeType here; an unknown type
     * simply finds no rows.
     */
    public void readNoticeMessage(final String selectPID, final String selectCID, final int noticeType, final long index, final int count,
                                  final boolean forwardOrder, final boolean isConditionCheck, final long sequence) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("noticeType", noticeType);
                paramMap.put("index", index);
                paramMap.put("count", count);
                paramMap.put("forwardOrder", forwardOrder);
                paramMap.put("sequence", sequence);

                // An unregistered notice table means nothing was ever inserted, and it is reported
                // as error 65538 with the echoed request.
                String tableName = getNoticeMessageTableName();
                if (!isTableList(tableName)) {
                    // 예외처리
                    paramMap.put("result", new Result(65538, "Message table is not exist"));
                    listener.onReadNoticeMessage(paramMap);
                    return;
                }

                List<Talk.TalkMessage> messageList = new ArrayList<>();

                // Same window as readMessage: forward index..index+count-1, backward
                // index-count+1..index, and only a negative start is raised to 1.
                long indexStart = 0;
                long indexEnd = index;
                String sortDirection = "";
                if (forwardOrder) {
                    indexStart = index;
                    indexEnd = indexStart + count - 1;
                    sortDirection = "ASC";
                } else {
                    indexStart = indexEnd - count + 1;
                    sortDirection = "DESC";
                }

                if (indexStart < 0) {
                    indexStart = 1;
                }

                String[] messageProjection = {
                        MessageEntry.COLUMN_NAME_PLAYER_ID,
                        MessageEntry.COLUMN_NAME_CHARACTER_ID,
                        MessageEntry.COLUMN_NAME_INDEX,
                        MessageEntry.COLUMN_NAME_PAYLOAD,
                        MessageEntry.COLUMN_NAME_EXTRA_DATA,
                        MessageEntry.COLUMN_NAME_MESSAGE_TYPE,
                        MessageEntry.COLUMN_NAME_CONTENT_TYPE,
                        MessageEntry.COLUMN_NAME_LANG,
                        MessageEntry.COLUMN_NAME_TIMESTAMP,
                        MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD
                };

                // Null selections are looked up as empty strings, matching how insertNoticeMessage
                // stores them, so a read with null finds rows written with null.
                String nullPossibleSelectPID = selectPID;
                if (nullPossibleSelectPID == null) {
                    nullPossibleSelectPID = "";
                }
                String nullPossibleSelectCID = selectCID;
                if (nullPossibleSelectCID == null) {
                    nullPossibleSelectCID = "";
                }

                // noticeType is an int and the bounds are longs, so they are concatenated; the two
                // selection strings are bound through the ? placeholders.
                String messageSelection =
                        NoticeMessageEntry.COLUMN_NAME_NOTICE_TYPE + " = " + noticeType +
                                " AND " + NoticeMessageEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                                NoticeMessageEntry.COLUMN_NAME_SELECT_CID + " = ? AND " +
                                MessageEntry.COLUMN_NAME_INDEX + " >= " + indexStart +
                                " AND " + MessageEntry.COLUMN_NAME_INDEX + " <= " + indexEnd;

                String[] messageSelectionArgs = {nullPossibleSelectPID, nullPossibleSelectCID};

                String messageSortOrder =
                        MessageEntry.COLUMN_NAME_INDEX + " " + sortDirection;

                Cursor cursor = null;
                try {
                    cursor = readableDatabase.query(
                            tableName,                  // The table to query
                            messageProjection,          // The array of columns to return (pass null to get all)
                            messageSelection,           // The columns for the WHERE clause
                            messageSelectionArgs,       // The values for the WHERE clause
                            null,                       // don't group the rows
                            null,                       // don't filter by row groups
                            messageSortOrder            // The sort order
                    );

                    // Identical contiguity test to readMessage: on a full, gap-free match it falls
                    // through to return rows, on a one-sided shortfall it reports changeIndex and
                    // changeCount for the missing end, otherwise it hands the whole request back.
                    if (isConditionCheck) {
                        long firstMessageIndex = indexStart;
                        long lastMessageIndex = indexEnd;

                        if (cursor.moveToLast()) {
                            if (forwardOrder) {
                                lastMessageIndex = cursor.getLong(
                                        cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            } else {
                                firstMessageIndex = cursor.getLong(
                                        cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            }
                        }

                        if (cursor.moveToFirst()) {
                            if (forwardOrder) {
                                firstMessageIndex = cursor.getLong(
                                        cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            } else {
                                lastMessageIndex = cursor.getLong(
                                        cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            }
                        }

                        // Rewinds to before the first row so the reading loop below starts at row
                        // one.
                        cursor.moveToPrevious();

                        Log.d(TAG, "data Match Count: " + cursor.getCount() + ", " + (lastMessageIndex - firstMessageIndex + 1));

                        if (cursor.getCount() == (lastMessageIndex - firstMessageIndex + 1)) {
                            if (indexStart != firstMessageIndex || indexEnd != lastMessageIndex) {
                                paramMap.put("result", new Result(65538, "message is not match"));

                                Log.d(TAG, "index: " + indexStart + ", " + firstMessageIndex + ", " + indexEnd + ", " + lastMessageIndex);

                                // Missing part at the top: forward 20..24 with rows 20 to 22 gives
                                // changeIndex 23 and changeCount 24 - 22 = 2.
                                if (indexStart == firstMessageIndex) {
                                    if (forwardOrder) {
                                        paramMap.put("changeIndex", lastMessageIndex + 1);
                                    } else {
                                        paramMap.put("changeIndex", indexEnd);
                                    }
                                    paramMap.put("changeCount", (int) (indexEnd - lastMessageIndex));
                                } else if (indexEnd == lastMessageIndex) {
                                    if (forwardOrder) {
                                        paramMap.put("changeIndex", indexStart);
                                    } else {
                                        // Missing part at the bottom: backward 16..20 with rows 20
                                        // to 18 gives changeIndex 17 and changeCount 18 - 16 = 2.
                                        paramMap.put("changeIndex", firstMessageIndex - 1);
                                    }
                                    paramMap.put("changeCount", (int) (firstMessageIndex - indexStart));
                                } else {
                                    paramMap.put("changeIndex", index);
                                    paramMap.put("changeCount", count);
                                }

                                listener.onReadNoticeMessage(paramMap);

                                return;
                            }
                        } else {
                            paramMap.put("result", new Result(65538, "message is not match"));
                            paramMap.put("changeIndex", index);
                            paramMap.put("changeCount", count);
                            listener.onReadNoticeMessage(paramMap);

                            return;
                        }
                    }

                    // Builds each message like readMessage but without copying the origin payload
                    // column, even though it is selected.
                    while (cursor.moveToNext()) {
                        String playerID = cursor.getString(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PLAYER_ID));
                        String characterID = cursor.getString(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));
                        long messageIndex = cursor.getLong(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                        String payload = cursor.getString(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
                        String extraData = cursor.getString(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_EXTRA_DATA));
                        int messageType = cursor.getInt(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
                        int contentType = cursor.getInt(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
                        String lang = cursor.getString(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_LANG));
                        long timestamp = cursor.getLong(
                                cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));

                        Talk.TalkUser talkUser = new Talk.TalkUser();
                        talkUser.setPlayerID(playerID);
                        talkUser.setCharacterID(characterID);

                        Talk.TalkMessage talkMessage = new Talk.TalkMessage();
                        talkMessage.setTalkUser(talkUser);
                        talkMessage.setIndex(messageIndex);
                        talkMessage.setPayload(payload);
                        talkMessage.setExtraData(extraData);
                        talkMessage.setMessageType(messageType);
                        talkMessage.setContentType(contentType);
                        talkMessage.setLang(lang);
                        talkMessage.setTimestamp(timestamp);

                        messageList.add(talkMessage);
                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Success echoes noticeType and sequence but not the selection pair, index or
                // count.
                Map<String, Object> resultParamMap = new HashMap<>();

                resultParamMap.put("result", new Result(0, "Success"));
                resultParamMap.put("noticeType", noticeType);
                resultParamMap.put("talkMessageList", messageList);
                resultParamMap.put("sequence", sequence);

                Log.d(TAG, "readNoticeMessage: " + tableName + ", " + messageList.size());

                listener.onReadNoticeMessage(resultParamMap);
            }
        };

        dataExecutor.execute(task);
    }

    /**
     * Searches the shared notice table for one notice type with a LIKE match on payload, from
     * index in the chosen direction, and reports through onSearchNoticeMessage. The query does not
     * filter by selection pair, so matches from every pair of that type are returned.
     */
    public void searchNoticeMessage(final int noticeType, final String keyword, final long index, final int count,
                                    final boolean likeSearch, final boolean forwardOrder) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String tableName = getNoticeMessageTableName();

                if (!isTableList(tableName)) {
                    // 예외처리
                    Result result = new Result(65538, "Message table is not exist");
                    Map<String, Object> paramMap = new HashMap<>();
                    List<Talk.TalkMessage> messageList = new ArrayList<>();

                    paramMap.put("result", result);
                    paramMap.put("noticeType", noticeType);
                    paramMap.put("forwardOrder", forwardOrder);
                    listener.onSearchNoticeMessage(paramMap, messageList);
                    return;
                }

                String searchKeyword = keyword;

                // 정렬 조건, index의 범위
                String logicalOperator = "";
                String sortOrder = "";
                if (forwardOrder) {
                    logicalOperator = " >= ";
                    sortOrder = "ASC";
                } else {
                    logicalOperator = " <= ";
                    sortOrder = "DESC";
                }

                StringBuilder queryStr = new StringBuilder();
                // The keyword is wrapped in percent signs for a substring match; percent and
                // underscore inside it remain wildcards, and a null keyword becomes %null%.
                String likeKeyword = "%" + keyword + "%";

                // The table name is the fixed notice name, so it needs no quoting; noticeType,
                // index and count are numbers concatenated into the text.
                queryStr.append("SELECT * FROM ").append(tableName);
                queryStr.append(" WHERE ").append(MessageEntry.COLUMN_NAME_PAYLOAD).append(" LIKE ?");
                queryStr.append(" AND ").append(MessageEntry.COLUMN_NAME_INDEX).append(logicalOperator).append(index);
                queryStr.append(" AND ").append(NoticeMessageEntry.COLUMN_NAME_NOTICE_TYPE);
                queryStr.append(" = ").append(noticeType);
                // The order and LIMIT pick the count matches nearest to index on the chosen side;
                // the list is then re-sorted below.
                queryStr.append(" ORDER BY ").append(MessageEntry.COLUMN_NAME_INDEX).append(" ").append(sortOrder);
                queryStr.append(" LIMIT ").append(count);

                String[] selectionArgs = {likeKeyword};

                List<Talk.TalkMessage> messageList = new ArrayList<>();

                Cursor cursor = null;
                try {
                    cursor = readableDatabase.rawQuery(queryStr.toString(), selectionArgs);

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String playerID = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PLAYER_ID));
                            String characterID = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));
                            long messageIndex = cursor.getLong(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            String payload = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
                            String extraData = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_EXTRA_DATA));
                            int messageType = cursor.getInt(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
                            int contentType = cursor.getInt(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
                            String lang = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_LANG));
                            long timestamp = cursor.getLong(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));
                            String originPayload = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD));

                            Talk.TalkUser talkUser = new Talk.TalkUser();
                            talkUser.setPlayerID(playerID);
                            talkUser.setCharacterID(characterID);

                            Talk.TalkMessage talkMessage = new Talk.TalkMessage();
                            talkMessage.setTalkUser(talkUser);
                            talkMessage.setIndex(messageIndex);
                            talkMessage.setPayload(payload);
                            talkMessage.setExtraData(extraData);
                            talkMessage.setMessageType(messageType);
                            talkMessage.setContentType(contentType);
                            talkMessage.setLang(lang);
                            talkMessage.setTimestamp(timestamp);
                            talkMessage.setOriginPayload(originPayload);

                            messageList.add(talkMessage);
                        }
                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Reported largest index first regardless of direction; matches 12, 15, 13 become
                // 15, 13, 12.
                Collections.sort(messageList, new Comparator<Talk.TalkMessage>() {
                    @Override
                    public int compare(Talk.TalkMessage o1, Talk.TalkMessage o2) {
                        if (o1.getIndex() < o2.getIndex()) {
                            return 1;
                        } else if (o1.getIndex() > o2.getIndex()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });

                Result result = new Result(0, "Success");
                Map<String, Object> paramMap = new HashMap<>();

                paramMap.put("result", result);
                paramMap.put("noticeType", noticeType);
                paramMap.put("forwardOrder", forwardOrder);

                Log.d(TAG, "searchMessage: " + tableName);

                listener.onSearchNoticeMessage(paramMap, messageList);
            }
        };

        dataExecutor.execute(task);
    }

    /**
     * Reads a room's index window like readMessage but without the contiguity check, marking the
     * success with cache set to true. It reports through the same onReadMessage callback as
     * readMessage.
     */
    public void readMessageCache(final Talk.TalkRoomID talkRoomID, final long index, final int count,
                                 final boolean forwardOrder, final boolean originMessage, final long sequence) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("talkRoomID", talkRoomID);
                paramMap.put("index", index);
                paramMap.put("count", count);
                paramMap.put("forwardOrder", forwardOrder);
                paramMap.put("originMessage", originMessage);
                paramMap.put("sequence", sequence);

                if (talkRoomID == null) {
                    // 예외처리
                    paramMap.put("result", new Result(65538, "talkRoomID is null"));
                    listener.onReadMessage(paramMap);
                    return;
                }

                if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
                    // 예외처리
                    Result result = new Result(65538, "talkRoomID.roomTag is null or empty");
                    Map<String, Object> payload = new HashMap<>();
                    paramMap.put("result", result);
                    listener.onReadMessage(paramMap);
                    return;
                }

                String roomTag = talkRoomID.getRoomTag();
                String tableName = getMessageTableName(roomTag);

                if (!isTableList(tableName)) {
                    // 예외처리
                    paramMap.put("result", new Result(65538, "Message table is not exist"));
                    listener.onReadMessage(paramMap);
                    return;
                }

                List<Talk.TalkMessage> messageList = new ArrayList<>();

                // A requested index of 0 or below skips the query entirely; the result is the
                // success map with an empty list.
                long indexStart = 0;
                long indexEnd = index;
                String sortDirection = "";

                // index가 0 이하인 경우 조회 없이 빈 목록을 success로 보내준다.
                if (indexEnd > 0) {
                    // Inside the guard the window is the same as in readMessage: forward 5 with
                    // count 3 reads 5..7 ascending, backward 5 with count 3 reads 3..5 descending.
                    if (forwardOrder) {
                        indexStart = index;
                        indexEnd = indexStart + count - 1;
                        sortDirection = "ASC";
                    } else {
                        indexStart = indexEnd - count + 1;
                        sortDirection = "DESC";
                    }

                    // Backward 2 with count 5 gives start -2, raised to 1, so 1..2 is read.
                    if (indexStart < 0) {
                        indexStart = 1;
                    }

                    String[] messageProjection = {
                            MessageEntry.COLUMN_NAME_PLAYER_ID,
                            MessageEntry.COLUMN_NAME_CHARACTER_ID,
                            MessageEntry.COLUMN_NAME_INDEX,
                            MessageEntry.COLUMN_NAME_PAYLOAD,
                            MessageEntry.COLUMN_NAME_EXTRA_DATA,
                            MessageEntry.COLUMN_NAME_MESSAGE_TYPE,
                            MessageEntry.COLUMN_NAME_CONTENT_TYPE,
                            MessageEntry.COLUMN_NAME_LANG,
                            MessageEntry.COLUMN_NAME_TIMESTAMP,
                            MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD
                    };

                    String messageSelection = MessageEntry.COLUMN_NAME_INDEX + " >= " + indexStart +
                            " AND " + MessageEntry.COLUMN_NAME_INDEX + " <= " + indexEnd;

                    String messageSortOrder =
                            MessageEntry.COLUMN_NAME_INDEX + " " + sortDirection;

                    Cursor cursor = null;
                    try {
                        // Missing indexes inside the window are simply absent from the list;
                        // nothing reports them as missing.
                        cursor = readableDatabase.query(
                                quoteIdentifier(tableName), // The table to query
                                messageProjection,          // The array of columns to return (pass null to get all)
                                messageSelection,           // The columns for the WHERE clause
                                null,                       // The values for the WHERE clause
                                null,                       // don't group the rows
                                null,                       // don't filter by row groups
                                messageSortOrder            // The sort order
                        );

                        while (cursor.moveToNext()) {
                            String playerID = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PLAYER_ID));
                            String characterID = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));
                            long messageIndex = cursor.getLong(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            String payload = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
                            String extraData = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_EXTRA_DATA));
                            int messageType = cursor.getInt(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
                            int contentType = cursor.getInt(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
                            String lang = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_LANG));
                            long timestamp = cursor.getLong(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));

                            Talk.TalkUser talkUser = new Talk.TalkUser();
                            talkUser.setPlayerID(playerID);
                            talkUser.setCharacterID(characterID);

                            Talk.TalkMessage talkMessage = new Talk.TalkMessage();
                            talkMessage.setTalkUser(talkUser);
                            talkMessage.setIndex(messageIndex);
                            talkMessage.setPayload(payload);
                            talkMessage.setExtraData(extraData);
                            talkMessage.setMessageType(messageType);
                            talkMessage.setContentType(contentType);
                            talkMessage.setLang(lang);
                            talkMessage.setTimestamp(timestamp);

                            if (originMessage) {
                                String originPayload = cursor.getString(
                                        cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD));
                                talkMessage.setOriginPayload(originPayload);
                            }

                            messageList.add(talkMessage);

                        }

                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                Map<String, Object> resultParamMap = new HashMap<>();
                // The reported room id is a new object carrying only the tag, hiding the captured
                // parameter.
                Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
                talkRoomID.setRoomTag(roomTag);

                resultParamMap.put("result", new Result(0, "Success"));
                resultParamMap.put("talkRoomID", talkRoomID);
                resultParamMap.put("talkMessageList", messageList);
                resultParamMap.put("sequence", sequence);
                // Distinguishes this reply from a readMessage reply, since both arrive through
                // onReadMessage with the same other keys.
                resultParamMap.put("cache", true);

                Log.d(TAG, "readMessage: " + tableName + ", " + messageList.size());

                listener.onReadMessage(resultParamMap);
            }
        };

        dataExecutor.execute(task);
    }

    /**
     * Notice counterpart of readMessageCache: same window, no contiguity check, filtered by notice
     * type and selection pair, reported through onReadNoticeMessage with cache set to true.
     */
    public void readNoticeMessageCache(final String selectPID, final String selectCID, final int noticeType, final long index, final int count,
                                       final boolean forwardOrder, final long sequence) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("noticeType", noticeType);
                paramMap.put("index", index);
                paramMap.put("count", count);
                paramMap.put("forwardOrder", forwardOrder);
                paramMap.put("sequence", sequence);

                String tableName = getNoticeMessageTableName();
                if (!isTableList(tableName)) {
                    // 예외처리
                    paramMap.put("result", new Result(65538, "Message table is not exist"));
                    listener.onReadNoticeMessage(paramMap);
                    return;
                }

                List<Talk.TalkMessage> messageList = new ArrayList<>();

                long indexStart = 0;
                long indexEnd = index;
                String sortDirection = "";

                // index가 0 이하인 경우 조회 없이 빈 목록을 success로 보내준다.
                if (indexEnd > 0) {

                    if (forwardOrder) {
                        indexStart = index;
                        indexEnd = indexStart + count - 1;
                        sortDirection = "ASC";
                    } else {
                        indexStart = indexEnd - count + 1;
                        sortDirection = "DESC";
                    }

                    if (indexStart < 0) {
                        indexStart = 1;
                    }

                    String[] messageProjection = {
                            MessageEntry.COLUMN_NAME_PLAYER_ID,
                            MessageEntry.COLUMN_NAME_CHARACTER_ID,
                            MessageEntry.COLUMN_NAME_INDEX,
                            MessageEntry.COLUMN_NAME_PAYLOAD,
                            MessageEntry.COLUMN_NAME_EXTRA_DATA,
                            MessageEntry.COLUMN_NAME_MESSAGE_TYPE,
                            MessageEntry.COLUMN_NAME_CONTENT_TYPE,
                            MessageEntry.COLUMN_NAME_LANG,
                            MessageEntry.COLUMN_NAME_TIMESTAMP,
                            MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD
                    };

                    // Null selections become empty strings to match how insertNoticeMessage stored
                    // them.
                    String nullPossibleSelectPID = selectPID;
                    if (nullPossibleSelectPID == null) {
                        nullPossibleSelectPID = "";
                    }
                    String nullPossibleSelectCID = selectCID;
                    if (nullPossibleSelectCID == null) {
                        nullPossibleSelectCID = "";
                    }

                    // Numbers are concatenated and only the selection strings are bound.
                    String messageSelection =
                            NoticeMessageEntry.COLUMN_NAME_NOTICE_TYPE + " = " + noticeType +
                                    " AND " + NoticeMessageEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                                    NoticeMessageEntry.COLUMN_NAME_SELECT_CID + " = ? AND " +
                                    MessageEntry.COLUMN_NAME_INDEX + " >= " + indexStart +
                                    " AND " + MessageEntry.COLUMN_NAME_INDEX + " <= " + indexEnd;

                    String[] messageSelectionArgs = {nullPossibleSelectPID, nullPossibleSelectCID};

                    String messageSortOrder =
                            MessageEntry.COLUMN_NAME_INDEX + " " + sortDirection;

                    Cursor cursor = null;
                    try {
                        cursor = readableDatabase.query(
                                tableName,                  // The table to query
                                messageProjection,          // The array of columns to return (pass null to get all)
                                messageSelection,           // The columns for the WHERE clause
                                messageSelectionArgs,       // The values for the WHERE clause
                                null,                       // don't group the rows
                                null,                       // don't filter by row groups
                                messageSortOrder            // The sort order
                        );


                        while (cursor.moveToNext()) {
                            String playerID = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PLAYER_ID));
                            String characterID = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));
                            long messageIndex = cursor.getLong(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            String payload = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
                            String extraData = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_EXTRA_DATA));
                            int messageType = cursor.getInt(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
                            int contentType = cursor.getInt(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
                            String lang = cursor.getString(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_LANG));
                            long timestamp = cursor.getLong(
                                    cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));

                            Talk.TalkUser talkUser = new Talk.TalkUser();
                            talkUser.setPlayerID(playerID);
                            talkUser.setCharacterID(characterID);

                            Talk.TalkMessage talkMessage = new Talk.TalkMessage();
                            talkMessage.setTalkUser(talkUser);
                            talkMessage.setIndex(messageIndex);
                            talkMessage.setPayload(payload);
                            talkMessage.setExtraData(extraData);
                            talkMessage.setMessageType(messageType);
                            talkMessage.setContentType(contentType);
                            talkMessage.setLang(lang);
                            talkMessage.setTimestamp(timestamp);

                            messageList.add(talkMessage);
                        }

                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                Map<String, Object> resultParamMap = new HashMap<>();

                resultParamMap.put("result", new Result(0, "Success"));
                resultParamMap.put("noticeType", noticeType);
                resultParamMap.put("talkMessageList", messageList);
                resultParamMap.put("sequence", sequence);
                // Lets the listener tell this reply from readNoticeMessage, which uses the same
                // callback.
                resultParamMap.put("cache", true);

                Log.d(TAG, "readNoticeMessage: " + tableName + ", " + messageList.size());

                listener.onReadNoticeMessage(resultParamMap);
            }
        };

        dataExecutor.execute(task);
    }

    /**
     * Returns the smallest stored index of a room, blocking the caller until the query has run on
     * the worker thread. Every task queued earlier, such as pending inserts, runs first, so their
     * rows are counted.
     */
    public long getFirstSavedMessageIndex(final String roomTag) {
        Callable<Long> task = new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // 1 is returned for an empty tag, an unregistered room, a registered room with no
                // rows, and any failure, so a result of 1 alone does not show that index 1 is
                // stored.
                long index = 1;
                if (TextUtils.isEmpty(roomTag)) {
                    // 예외처리
                    return index;
                }

                String tableName = getMessageTableName(roomTag);

                if (!isTableList(tableName)) {
                    return index;
                }

                // Ascending order with a limit of 1 yields the single smallest index; an empty
                // table leaves the loop body unrun and the default in place.
                String messageSortOrder =
                        MessageEntry.COLUMN_NAME_INDEX + " ASC";

                String limitSize = "1";
                String[] columns = {MessageEntry.COLUMN_NAME_INDEX};

                Cursor cursor = readableDatabase.query(
                        quoteIdentifier(tableName), // The table to query
                        columns,                    // The array of columns to return (pass null to get all)
                        null,                       // The columns for the WHERE clause
                        null,                       // The values for the WHERE clause
                        null,                       // don't group the rows
                        null,                       // don't filter by row groups
                        messageSortOrder,           // The sort order
                        limitSize                   // limit size
                );

                while (cursor.moveToNext()) {
                    index = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                }

                cursor.close();

                return index;
            }
        };

        // submit queues the task behind all pending work and get waits for it. The caller's thread
        // stays blocked for that whole time, so this must not run on the worker thread itself.
        Future<Long> future = dataExecutor.submit(task);
        long index = 1;

        try {
            // Both an interrupt and an exception thrown inside the task are printed and swallowed,
            // leaving the default 1. An interrupt is consumed here and the thread's interrupt flag
            // is not restored.
            index = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return index;
    }

    /**
     * Returns the largest stored index of a room, blocking like getFirstSavedMessageIndex and with
     * the same default of 1 for an empty tag, an unknown or empty room, or a failure.
     */
    public long getLastSavedMessageIndex(final String roomTag) {
        Callable<Long> task = new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                long index = 1;
                if (TextUtils.isEmpty(roomTag)) {
                    // 예외처리
                    return index;
                }

                String tableName = getMessageTableName(roomTag);

                if (!isTableList(tableName)) {
                    return index;
                }

                // Descending order with a limit of 1 yields the single largest index.
                String messageSortOrder =
                        MessageEntry.COLUMN_NAME_INDEX + " DESC";

                String limitSize = "1";
                String[] columns = {MessageEntry.COLUMN_NAME_INDEX};

                Cursor cursor = readableDatabase.query(
                        quoteIdentifier(tableName), // The table to query
                        columns,                    // The array of columns to return (pass null to get all)
                        null,                       // The columns for the WHERE clause
                        null,                       // The values for the WHERE clause
                        null,                       // don't group the rows
                        null,                       // don't filter by row groups
                        messageSortOrder,           // The sort order
                        limitSize                   // limit size
                );

                while (cursor.moveToNext()) {
                    index = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                }

                cursor.close();

                return index;
            }
        };

        Future<Long> future = dataExecutor.submit(task);
        long index = 1;

        try {
            index = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return index;
    }

    /**
     * Smallest stored notice index for one notice type and selection pair, blocking until the
     * worker thread has run it. It returns 1 for a negative type, a missing table, no matching
     * rows or a failure.
     */
    public long getFirstSavedMessageIndex(final int noticeType, final String selectPID, final String selectCID) {
        Callable<Long> task = new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                long index = 1;
                if (noticeType < 0) {
                    // 예외처리
                    return index;
                }

                String tableName = getNoticeMessageTableName();

                if (!isTableList(tableName)) {
                    return index;
                }

                String messageSortOrder =
                        MessageEntry.COLUMN_NAME_INDEX + " ASC";

                String limitSize = "1";
                String[] columns = {MessageEntry.COLUMN_NAME_INDEX};

                String nullPossibleSelectPID = selectPID;
                if (nullPossibleSelectPID == null) {
                    nullPossibleSelectPID = "";
                }
                String nullPossibleSelectCID = selectCID;
                if (nullPossibleSelectCID == null) {
                    nullPossibleSelectCID = "";
                }

                // The selection matches the stored key columns, with null selections looked up as
                // empty strings, as they were stored.
                String selection =
                        NoticeMessageEntry.COLUMN_NAME_NOTICE_TYPE + " = " + noticeType +
                                " AND " + NoticeMessageEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                                NoticeMessageEntry.COLUMN_NAME_SELECT_CID + " = ?";

                String[] selectionArgs = {nullPossibleSelectPID, nullPossibleSelectCID};

                Cursor cursor = readableDatabase.query(
                        tableName,                  // The table to query
                        columns,                    // The array of columns to return (pass null to get all)
                        selection,                  // The columns for the WHERE clause
                        selectionArgs,              // The values for the WHERE clause
                        null,                       // don't group the rows
                        null,                       // don't filter by row groups
                        messageSortOrder,           // The sort order
                        limitSize                   // limit size
                );

                while (cursor.moveToNext()) {
                    index = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                }

                cursor.close();

                return index;
            }
        };

        Future<Long> future = dataExecutor.submit(task);
        long index = 1;

        try {
            index = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return index;
    }

    /**
     * Largest stored notice index for one notice type and selection pair; same blocking behaviour
     * and same default of 1 as its smallest-index counterpart.
     */
    public long getLastSavedMessageIndex(final int noticeType, final String selectPID, final String selectCID) {
        Callable<Long> task = new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                long index = 1;
                if (noticeType < 0) {
                    // 예외처리
                    return index;
                }

                String tableName = getNoticeMessageTableName();

                if (!isTableList(tableName)) {
                    return index;
                }

                // Descending with a limit of 1 selects the single largest index among the matching
                // rows.
                String messageSortOrder = MessageEntry.COLUMN_NAME_INDEX + " DESC";
                String limitSize = "1";

                String[] columns = {MessageEntry.COLUMN_NAME_INDEX};

                String nullPossibleSelectPID = selectPID;
                if (nullPossibleSelectPID == null) {
                    nullPossibleSelectPID = "";
                }

                String nullPossibleSelectCID = selectCID;
                if (nullPossibleSelectCID == null) {
                    nullPossibleSelectCID = "";
                }

                String selection =
                        NoticeMessageEntry.COLUMN_NAME_NOTICE_TYPE + " = " + noticeType +
                                " AND " + NoticeMessageEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                                NoticeMessageEntry.COLUMN_NAME_SELECT_CID + " = ?";

                String[] selectionArgs = {nullPossibleSelectPID, nullPossibleSelectCID};

                Cursor cursor = readableDatabase.query(
                        tableName,                  // The table to query
                        columns,                    // The array of columns to return (pass null to get all)
                        selection,                  // The columns for the WHERE clause
                        selectionArgs,              // The values for the WHERE clause
                        null,                       // don't group the rows
                        null,                       // don't filter by row groups
                        messageSortOrder,           // The sort order
                        limitSize                   // limit size
                );

                while (cursor.moveToNext()) {
                    index = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                }

                cursor.close();

                return index;
            }
        };

        Future<Long> future = dataExecutor.submit(task);
        long index = 1;

        try {
            index = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return index;
    }

    /**
     * Fetches one message of a room by index, blocking until the worker thread has run the query.
     * The result is a filled message when found, an empty new message when the tag is empty, the
     * room is unknown or the index is not stored, and null only when the task fails or the wait is
     * interrupted.
     */
    public Talk.TalkMessage getTalkMessage(final String roomTag, final long messageIndex) {
        Callable<Talk.TalkMessage> task = new Callable<Talk.TalkMessage>() {
            @Override
            public Talk.TalkMessage call() throws Exception {
                // Starts empty so every not-found path returns a non-null object; callers must
                // check its fields, not null, to tell a miss.
                Talk.TalkMessage talkMessage = new Talk.TalkMessage();

                if (TextUtils.isEmpty(roomTag)) {
                    // 예외처리
                    return talkMessage;
                }

                String tableName = getMessageTableName(roomTag);

                if (!isTableList(tableName)) {
                    return talkMessage;
                }

                String limitSize = "1";

                // messageIndex is the primary key, so at most one row matches; the limit of 1 and
                // the loop over the cursor both just read that row.
                String selection = MessageEntry.COLUMN_NAME_INDEX + " = " + messageIndex;

                // A null projection selects all columns, which is why origin payload can be read
                // below without being listed.
                Cursor cursor = readableDatabase.query(
                        quoteIdentifier(tableName), // The table to query
                        null,                       // The array of columns to return (pass null to get all)
                        selection,                  // The columns for the WHERE clause
                        null,                       // The values for the WHERE clause
                        null,                       // don't group the rows
                        null,                       // don't filter by row groups
                        null,                       // The sort order
                        limitSize                   // limit size
                );

                while (cursor.moveToNext()) {
                    String playerID = cursor.getString(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PLAYER_ID));
                    String characterID = cursor.getString(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));
                    long messageIndex = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                    String payload = cursor.getString(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
                    String extraData = cursor.getString(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_EXTRA_DATA));
                    int messageType = cursor.getInt(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
                    int contentType = cursor.getInt(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
                    String lang = cursor.getString(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_LANG));
                    long timestamp = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));

                    Talk.TalkUser talkUser = new Talk.TalkUser();
                    talkUser.setPlayerID(playerID);
                    talkUser.setCharacterID(characterID);

                    talkMessage.setTalkUser(talkUser);
                    talkMessage.setIndex(messageIndex);
                    talkMessage.setPayload(payload);
                    talkMessage.setExtraData(extraData);
                    talkMessage.setMessageType(messageType);
                    talkMessage.setContentType(contentType);
                    talkMessage.setLang(lang);
                    talkMessage.setTimestamp(timestamp);

                    String originPayload = cursor.getString(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD));

                    talkMessage.setOriginPayload(originPayload);
                }

                cursor.close();

                return talkMessage;
            }
        };

        Future<Talk.TalkMessage> future = dataExecutor.submit(task);
        // Stays null only if future.get throws; every path inside the task returns an object.
        Talk.TalkMessage talkMessage = null;

        try {
            talkMessage = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return talkMessage;
    }

    /**
     * Fetches one notice message by notice type, selection pair and index, blocking until the
     * worker thread has run the query. The result is a filled message when found, an empty new
     * message when the table is missing or nothing matches, and null only on failure or interrupt.
     */
    public Talk.TalkMessage getNoticeMessage(final String selectPID, final String selectCID, final int noticeType, final long messageIndex) {
        Callable<Talk.TalkMessage> task = new Callable<Talk.TalkMessage>() {
            @Override
            public Talk.TalkMessage call() throws Exception {
                Talk.TalkMessage talkMessage = new Talk.TalkMessage();

                String tableName = getNoticeMessageTableName();

                if (!isTableList(tableName)) {
                    return talkMessage;
                }

                String limitSize = "1";

                String nullPossibleSelectPID = selectPID;
                if (nullPossibleSelectPID == null) {
                    nullPossibleSelectPID = "";
                }
                String nullPossibleSelectCID = selectCID;
                if (nullPossibleSelectCID == null) {
                    nullPossibleSelectCID = "";
                }

                // The four conditions cover the whole composite primary key, so at most one row
                // can match.
                String selection =
                        NoticeMessageEntry.COLUMN_NAME_NOTICE_TYPE + " = " + noticeType +
                                " AND " + NoticeMessageEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                                NoticeMessageEntry.COLUMN_NAME_SELECT_CID + " = ? AND " +
                                MessageEntry.COLUMN_NAME_INDEX + " = " + messageIndex;

                String[] selectionArgs = {nullPossibleSelectPID, nullPossibleSelectCID};

                Cursor cursor = readableDatabase.query(
                        tableName,                  // The table to query
                        null,                       // The array of columns to return (pass null to get all)
                        selection,                  // The columns for the WHERE clause
                        selectionArgs,              // The values for the WHERE clause
                        null,                       // don't group the rows
                        null,                       // don't filter by row groups
                        null,                       // The sort order
                        limitSize                   // limit size
                );

                while (cursor.moveToNext()) {
                    String playerID = cursor.getString(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PLAYER_ID));
                    String characterID = cursor.getString(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));
                    long messageIndex = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                    String payload = cursor.getString(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
                    String extraData = cursor.getString(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_EXTRA_DATA));
                    int messageType = cursor.getInt(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
                    int contentType = cursor.getInt(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
                    String lang = cursor.getString(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_LANG));
                    long timestamp = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));

                    Talk.TalkUser talkUser = new Talk.TalkUser();
                    talkUser.setPlayerID(playerID);
                    talkUser.setCharacterID(characterID);

                    talkMessage.setTalkUser(talkUser);
                    talkMessage.setIndex(messageIndex);
                    talkMessage.setPayload(payload);
                    talkMessage.setExtraData(extraData);
                    talkMessage.setMessageType(messageType);
                    talkMessage.setContentType(contentType);
                    talkMessage.setLang(lang);
                    talkMessage.setTimestamp(timestamp);

                    String originPayload = cursor.getString(
                            cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD));

                    talkMessage.setOriginPayload(originPayload);
                }

                cursor.close();

                return talkMessage;
            }
        };

        Future<Talk.TalkMessage> future = dataExecutor.submit(task);
        Talk.TalkMessage talkMessage = null;

        try {
            talkMessage = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return talkMessage;
    }

    /**
     * Removes rows older than the given number of days from every registered table on the worker
     * thread, without reporting back.
     */
    public void deleteOldMessages(final int day) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "deleteDay: " + day);
                // The registry lists room message tables, their full-text tables and the notice
                // table, so the same age condition is run against each of them, using their
                // timestamp columns.
                List<String> tableList = getTableList();

                for (String tableName : tableList) {
                    StringBuilder queryStr = new StringBuilder();
                    queryStr.append("DELETE FROM ");
                    queryStr.append(quoteIdentifier(tableName));
                    queryStr.append(" WHERE ");
                    // timestamp holds milliseconds; dividing by 1000 gives whole seconds, which
                    // datetime reads as a Unix time in UTC. With day 7 a row is removed when its
                    // time is at or before the current UTC time minus 7 days; both sides are
                    // YYYY-MM-DD HH:MM:SS text, which orders the same way as time.
                    queryStr.append("datetime(");
                    queryStr.append(MessageEntry.COLUMN_NAME_TIMESTAMP);
                    queryStr.append("/1000");
                    queryStr.append(", 'unixepoch')");
                    queryStr.append(" <= datetime('now','-");
                    queryStr.append(day);
                    queryStr.append(" day')");
                    // Deleting from a room's message table fires its trigger, so the matching
                    // full-text rows are removed as each message goes.
                    writableDatabase.execSQL(queryStr.toString());

                    Log.d(TAG, "old: " + queryStr.toString());
                }
            }
        };
        dataExecutor.execute(task);
    }

    /**
     * Room tag r1 gives Message_r1. The tag is used verbatim, so any character may appear, which
     * is why the name is passed through quoteIdentifier wherever it enters SQL.
     */
    private String getMessageTableName(String roomTag) {
        return "Message_" + roomTag;
    }

    /**
     * Wraps a name in double quotes and doubles any double quote inside: ab"c becomes "ab""c".
     * This lets room tags with spaces, dashes or quotes serve as table names. A null name throws.
     */
    private String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Room tag r1 gives FTSMessage_r1; like the message table name it is quoted wherever it is
     * used in SQL.
     */
    private String getFtsMessageTableName(String roomTag) {
        return "FTSMessage_" + roomTag;
    }

    /**
     * The single notice table name, used unquoted in SQL and in the registry.
     */
    private String getNoticeMessageTableName() {
        StringBuilder tableNameBuilder = new StringBuilder();
        tableNameBuilder.append("Notice_Message");
        return tableNameBuilder.toString();
    }

    /**
     * Every method is called on the worker thread, not the thread that started the request, so
     * implementations must hand work over to their own thread before touching thread-bound state.
     */
    public interface TalkMessageListener {
        /**
         * Receives -1 or -2 for a refused or empty insert, or otherwise the index of the last
         * non-null message in the batch.
         */
        void onInsertMessage(long index);

        void onInsertNoticeMessage(long index);

        /**
         * Receives readMessage and readMessageCache replies; the map's result entry decides
         * whether talkMessageList, changeIndex and changeCount or only the echoed request fields
         * are present.
         */
        void onReadMessage(Map<String, Object> paramMap);

        void onReadNoticeMessage(Map<String, Object> paramMap);

        /**
         * The map carries result, talkRoomID and forwardOrder, and the list is sorted largest
         * index first; failures pass an empty list.
         */
        void onSearchMessage(Map<String, Object> paramMap, List<Talk.TalkMessage> messageList);

        void onSearchNoticeMessage(Map<String, Object> paramMap, List<Talk.TalkMessage> messageList);
    }
}
