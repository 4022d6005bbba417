/*
 * Keeps the talk plug-in's data in a SQLite file for each game code: string values under keys in
 * one table, and block histories in another. Each block row holds the history's JSON plus the
 * columns used to query it. Every public method except the constructor queues its work on one
 * single-thread executor, so reads and writes run one at a time in call order and answers reach
 * listeners on that worker thread, most as a map with a "result" entry. isBlockMessage is the only
 * method that waits for its answer. Null player or character IDs are stored and queried as "", so
 * writes and lookups match.
 */
package com.zalvovan.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Talk;
import com.zalvovan.TalkConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The talk plug-in's own store: a key-value table (the spam policies) and the block histories that
 * decide which messages are blocked. As in TalkMessageHelper, one worker thread runs every task in
 * submission order and the listeners are called on it.
 */
public class TalkDataHelper {
    private String TAG = TalkDataHelper.class.getCanonicalName();

    private static final String KEY_VALUE_TABLE = "KeyValue";
    private static final String BLOCK_TABLE = "BlockHistory";
    /**
     * Shared by onCreate and createBlockTable; IF NOT EXISTS lets createBlockTable run on an
     * existing table without failing. The key allows at most one row per player, character and
     * block time. Both times are integers, so isBlocked can compare them with a message's time.
     */
    private static final String SQL_CREATE_BLOCK_TABLE = "CREATE TABLE IF NOT EXISTS " + BLOCK_TABLE + " ("
            + "playerID TEXT, characterID TEXT, blockTimestamp INTEGER, unblockTimestamp INTEGER, history TEXT, "
            + "PRIMARY KEY (playerID, characterID, blockTimestamp))";

    /**
     * Called on the executor's worker thread, not the caller's, so work that must run on another
     * thread has to be handed over by the listener itself.
     */
    public interface TalkDataHelperListener {
        void onResult(Map<String, Object> map);
    }

    /**
     * The single worker runs the queued tasks one after another, so no query interleaves with a
     * write.
     */
    private ExecutorService dataExecutor = Executors.newSingleThreadExecutor();
    private SQLiteDatabase database;

    public TalkDataHelper(Context context) {
        // Opens or creates the database on the caller's thread before any task can run; the file
        // name carries Configuration.getGameCode(), so each game code gets its own file. With
        // version 1, onCreate runs only when the file does not exist yet.
        database = new SQLiteOpenHelper(context, "Example.TalkData_" + Configuration.getGameCode() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + KEY_VALUE_TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
                db.execSQL(SQL_CREATE_BLOCK_TABLE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * Answers {"value": the stored string, or null when the key has none}.
     */
    public void get(final String key, final TalkDataHelperListener listener) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String value = null;
                // key is the primary key, so at most one row matches; when none does, moveToFirst
                // is false and value stays null.
                Cursor cursor = database.query(KEY_VALUE_TABLE, new String[]{"value"}, "key = ?", new String[]{key},
                        null, null, null);
                if (cursor.moveToFirst()) {
                    value = cursor.getString(0);
                }
                cursor.close();
                Map<String, Object> map = new HashMap<>();
                map.put("value", value);
                listener.onResult(map);
            }
        });
    }

    /**
     * insert and update behave the same: both go through putValue's replace.
     */
    public void insert(String key, String value, TalkDataHelperListener listener) {
        putValue(key, value, listener);
    }

    public void update(String key, String value, TalkDataHelperListener listener) {
        putValue(key, value, listener);
    }

    private void putValue(final String key, final String value, final TalkDataHelperListener listener) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("value", value);
                // replace inserts the row or, when the key exists, overwrites it, so putting
                // "a"="1" and then "a"="2" leaves one row holding "2". It returns -1 only when the
                // write fails, and that becomes result -1 naming the key.
                long row = database.replace(KEY_VALUE_TABLE, null, values);
                listener.onResult(resultMap(row != -1 ? new Result(0, "Success") : new Result(-1, "'" + key + "' not saved")));
            }
        });
    }

    /**
     * A message is blocked when its sender had a block in force at the message's time: blocked at
     * or before it and not unblocked (unblockTimestamp 0) or unblocked after it. Waits for the
     * tasks queued before it, so it must not be called from a listener of this class.
     */
    public boolean isBlockMessage(final Talk.TalkMessage talkMessage) {
        // Runs on the worker, so the check sees every write queued before it, such as an
        // insertBlockHistory called just before.
        Future<Boolean> future = dataExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return isBlocked(talkMessage);
            }
        });
        try {
            // Blocks the calling thread until the worker reaches this task and finishes it.
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            // An interrupted wait or a failing query answers false, so the message counts as not
            // blocked.
            return false;
        }
    }

    /**
     * Answers {"result", "talkMessageList": the messages that are not blocked, in their order}.
     */
    public void isBlockMessageList(final List<Talk.TalkMessage> talkMessageList, final TalkDataHelperListener listener) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A null list is answered with result -1 and no talkMessageList entry.
                if (talkMessageList == null) {
                    listener.onResult(resultMap(new Result(-1, "'talkMessageList' is null")));
                    return;
                }
                List<Talk.TalkMessage> notBlocked = new ArrayList<>();
                for (Talk.TalkMessage talkMessage : talkMessageList) {
                    // Null messages and messages without a user count as not blocked and stay in
                    // the list.
                    if (!isBlocked(talkMessage)) {
                        notBlocked.add(talkMessage);
                    }
                }
                Map<String, Object> map = resultMap(new Result(0, "Success"));
                map.put("talkMessageList", notBlocked);
                listener.onResult(map);
            }
        });
    }

    private boolean isBlocked(Talk.TalkMessage talkMessage) {
        // Without a user there is no player or character to look up, so the message passes.
        if (talkMessage == null || talkMessage.getUser() == null) {
            return false;
        }
        Talk.TalkUser user = talkMessage.getUser();
        // The time is bound as text; against the INTEGER-affinity columns SQLite converts it to a
        // number, so the comparison is numeric. Example: a row blocked at 100 and unblocked at 200
        // blocks messages at 100 or 150, but not at 99 or 200. A row with unblockTimestamp 0
        // blocks everything from 100 on.
        String timestamp = String.valueOf(talkMessage.getTimestamp());
        Cursor cursor = database.query(BLOCK_TABLE, new String[]{"blockTimestamp"},
                "playerID = ? AND characterID = ? AND blockTimestamp <= ? AND (unblockTimestamp = 0 OR unblockTimestamp > ?)",
                new String[]{nonNull(user.getPlayerID()), nonNull(user.getCharacterID()), timestamp, timestamp},
                null, null, null, "1");
        // The query's limit "1" stops at the first matching row, since only whether one exists
        // matters.
        boolean blocked = cursor.moveToFirst();
        cursor.close();
        return blocked;
    }

    /**
     * Stores each history under its user and block time; a history already stored is replaced.
     */
    public void insertBlockHistory(final List<TalkConfiguration.BlockHistory> blockHistoryList, final TalkDataHelperListener listener) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // One transaction for the whole list makes its writes commit together; a list with
                // no usable history still commits an empty transaction and answers Success.
                database.beginTransaction();
                for (TalkConfiguration.BlockHistory blockHistory : blockHistoryList) {
                    Talk.TalkUser user = blockHistory.getTalkUser();
                    // A history without a user has no key columns, so it is logged and skipped
                    // while the rest are stored.
                    if (user == null) {
                        Log.w(TAG, "BlockHistory without a user : " + blockHistory);
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("playerID", nonNull(user.getPlayerID()));
                    values.put("characterID", nonNull(user.getCharacterID()));
                    values.put("blockTimestamp", blockHistory.getBlockTimestamp());
                    values.put("unblockTimestamp", blockHistory.getUnblockTimestamp());
                    // The whole history is kept as the JSON of toJSONObject, which readHistories
                    // turns back into a BlockHistory; the other columns only serve the queries.
                    values.put("history", blockHistory.toJSONObject().toString());
                    database.replace(BLOCK_TABLE, null, values);
                }
                database.setTransactionSuccessful();
                database.endTransaction();
                listener.onResult(resultMap(new Result(0, "Success")));
            }
        });
    }

    /**
     * An unblock carries the block's own time, so it replaces the stored history of that block.
     */
    public void updateBlockHistory(TalkConfiguration.BlockHistory blockHistory, TalkDataHelperListener listener) {
        // Wraps the single history in a list so it takes the same replace path as a batch.
        List<TalkConfiguration.BlockHistory> blockHistoryList = new ArrayList<>();
        blockHistoryList.add(blockHistory);
        insertBlockHistory(blockHistoryList, listener);
    }

    /**
     * Queued like every other task, so dropBlockTable followed by createBlockTable runs in that
     * order after the work already queued; neither reports back.
     */
    public void dropBlockTable() {
        execSQL("DROP TABLE IF EXISTS " + BLOCK_TABLE);
    }

    public void createBlockTable() {
        execSQL(SQL_CREATE_BLOCK_TABLE);
    }

    private void execSQL(final String sql) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                database.execSQL(sql);
            }
        });
    }

    /**
     * Answers {"result", "blockHistoryList"}: the histories of the user, or of every user when
     * talkUser is null.
     */
    public void getBlockUserHistory(final Talk.TalkUser talkUser, final TalkDataHelperListener listener) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String selection = null;
                String[] selectionArgs = null;
                // With a null user, the selection stays null and the query returns every row.
                if (talkUser != null) {
                    selection = "playerID = ? AND characterID = ?";
                    // The IDs pass through nonNull as they did when stored, so a user with a null
                    // ID matches rows stored with "".
                    selectionArgs = new String[]{nonNull(talkUser.getPlayerID()), nonNull(talkUser.getCharacterID())};
                }
                Map<String, Object> map = resultMap(new Result(0, "Success"));
                map.put("blockHistoryList", readHistories(selection, selectionArgs));
                listener.onResult(map);
            }
        });
    }

    /**
     * Answers {"result", "talkUserList"}: the users with a block in force.
     */
    public void getBlockUsers(final TalkDataHelperListener listener) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<Talk.TalkUser> talkUserList = new ArrayList<>();
                // Only rows still in force (unblockTimestamp 0) are read. contains uses
                // TalkUser.equals, so whether two rows for one user become one entry depends on
                // that method.
                for (TalkConfiguration.BlockHistory blockHistory : readHistories("unblockTimestamp = 0", null)) {
                    if (!talkUserList.contains(blockHistory.getTalkUser())) {
                        talkUserList.add(blockHistory.getTalkUser());
                    }
                }
                Map<String, Object> map = resultMap(new Result(0, "Success"));
                map.put("talkUserList", talkUserList);
                listener.onResult(map);
            }
        });
    }

    private List<TalkConfiguration.BlockHistory> readHistories(String selection, String[] selectionArgs) {
        List<TalkConfiguration.BlockHistory> blockHistoryList = new ArrayList<>();
        // Ordered by block time, so every list this returns runs from the oldest block to the
        // newest.
        Cursor cursor = database.query(BLOCK_TABLE, new String[]{"history"}, selection, selectionArgs,
                null, null, "blockTimestamp ASC");
        while (cursor.moveToNext()) {
            try {
                blockHistoryList.add(new TalkConfiguration.BlockHistory(new JSONObject(cursor.getString(0))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return blockHistoryList;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static Map<String, Object> resultMap(Result result) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", result);
        return map;
    }
}
