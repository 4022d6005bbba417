/*
 * Keeps a local SQLite cache of character profiles, guilds, guild members and keyed extra entries,
 * and serves insert, update, delete and lookup requests on it through plain string-keyed maps.
 * Each public operation wraps its work in a task for one shared worker thread, so tasks run one at
 * a time in the order they were submitted, and a lookup queued after a write sees that write.
 * Results go back through a listener callback on the worker thread as a map; the int return value
 * only signals that the task was queued. Row keys are composite strings built by the makeIdFor
 * helpers, so inserts, updates and deletes must build them from the same fields for their rows to
 * line up. getCharacterValue is the one blocking call: it waits on the worker for its answer.
 */
package com.zalvovan.profile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method that returns int returns 1 as soon as it has queued its task or closed the
 * helper; the data comes only through ProfileDataHelperListener. When a write reads a key that is
 * missing from the params map, it stores "" in text columns and -1 in number columns, so callers
 * should pass every field they want kept.
 */
public class ProfileDataHelper {

    // key used for the guild limit in the caller's maps (the column itself is Guild.limit)
    static final String GUILD_LIMIT = "limit";

    /**
     * Owns the single database file; tasks write through getWritableDatabase and read through
     * getReadableDatabase on this helper, and release closes it.
     */
    private SQLiteHelper sqLiteHelper;
    /**
     * One worker thread shared by all operations; because it runs tasks strictly one after
     * another, database access from one instance never overlaps, and callbacks arrive in the order
     * the requests were made.
     */
    private ExecutorService executorService;

    /**
     * Receives the outcome of an asynchronous request on the worker thread, not on the thread that
     * made the call, so code in onResult that touches UI state must hand that work to the main
     * thread itself.
     */
    public static interface ProfileDataHelperListener
    {
        /**
         * The map's shape depends on the request: inserts put the new row id under "row", and
         * updates and deletes put the affected row count under "count". Single lookups put one map
         * under "resultData" or leave it out, list lookups put a list under "resultData", and
         * getGuildMembers uses "members".
         */
        void onResult(Map<String, Object> result);
    }

    /**
     * Names of the character table and its columns. The same strings are also the keys read from
     * caller maps and written into result maps, so renaming one changes the storage schema and the
     * map contract together.
     */
    interface Character {
        String TABLE_NAME            = "character";
        // column
        String id                    = "id";
        String joinedCountryCode     = "joinedCountryCode";
        String region                = "region";
        String playerId              = "playerId";
        String worldId               = "worldId";
        String representative        = "representative";
        String profileName           = "profileName";
        String greeting              = "greeting";
        String lv                    = "lv";
        String characterId           = "characterId";
        /**
         * Stored as TEXT and read with getStringFromMap, so a sequence passed as a number rather
         * than a String fails the cast and is saved as "".
         */
        String profileSeq            = "profileSeq";
        String profileId             = "profileId";
        String extraInfo             = "extraInfo";
        String profileImgURL         = "profileImgURL";
        /**
         * Like the other time columns in this table, it is read through getLongFromMap, which
         * accepts an Integer or a Long and falls back to -1 for anything else.
         */
        String accessTime            = "accessTime";
        String gameAccessUtcTimeStamp= "gameAccessUtcTimeStamp";
        String pCreateUtcTimeStamp   = "pCreateUtcTimeStamp";
        String pModifyUtcTimeStamp   = "pModifyUtcTimeStamp";
        String createUtcTimeStamp    = "createUtcTimeStamp";
        String modifyUtcTimeStamp    = "modifyUtcTimeStamp";
        String syncTime              = "syncTime";
        /**
         * Holds a JSON object as text. The lookups parse it back into a map and leave this key out
         * of the result when the text is empty, is not valid JSON, or has no keys.
         */
        String guildSummary          = "guildSummary";
    }

    /**
     * Names of the guild table and its columns, which double as map keys except for the limit
     * column; callers see that value under GUILD_LIMIT.
     */
    interface Guild {
        String TABLE_NAME            = "guild";
        // column
        String id                    = "id";
        String worldId               = "worldId";
        String name                  = "name";
        String guildId               = "guildId";
        String markUrl               = "markUrl";
        String note                  = "note";
        String lv                    = "lv";
        String createUtcTimestamp    = "createUtcTimestamp";
        String modifyUtcTimestamp    = "modifyUtcTimestamp";
        /**
         * The column is named "limits" while callers use "limit", so any code that copies between
         * the two has to translate, as insertGuild, updateGuild and getGuild do.
         */
        String limit                 = "limits";
        String count                 = "count";
        String region                = "region";
        String syncTime              = "syncTime";
        String extraInfo             = "extraInfo";
    }

    /**
     * Guild member table. Each row is keyed by guild, world, player and character together, so a
     * player gets a separate member row for each character and each world.
     */
    interface GuildMember {
        String TABLE_NAME            = "guildMember";
        // column
        String id                    = "id";
        /**
         * Holds the bare guild id passed to insertGuildMembers, not the composite guild key;
         * deleteGuildMembers and getGuildMembers filter on this column, together with worldId when
         * one is given.
         */
        String guildId               = "guildId";
        String worldId               = "worldId";
        String playerId              = "playerId";
        String profileId             = "profileId";
        String representative        = "representative";
        String profileName           = "profileName";
        String characterId           = "characterId";
        /**
         * Stored and returned as text, so a numeric authority has to be passed as a String or it
         * is saved as "".
         */
        String authority             = "authority";
        String greeting              = "greeting";
        String extraInfo             = "extraInfo";
        String createUtcTimestamp    = "createUtcTimestamp";
        String modifyUtcTimestamp    = "modifyUtcTimestamp";
        String gameAccessUtcTimeStamp= "gameAccessUtcTimeStamp";
        String accessTime            = "accessTime";
        String syncTime              = "syncTime";
        /**
         * Read with getIntFromMap, so only an Integer is kept; a status passed as a Long is stored
         * as -1.
         */
        String status                = "status";
        String lv                    = "lv";
    }

    /**
     * Key-value table scoped by world. extraInfo is stored as an opaque string, and the row key
     * joins extraKey and worldId.
     */
    interface ExtraKV
    {
        String TABLE_NAME            = "extraKV";
        String id                    = "id";
        String worldId               = "worldId";
        String extraKey              = "extraKey";
        String extraInfo             = "extraInfo";
        String syncTime              = "syncTime";
    }

    /**
     * A non-static inner class, so each instance is tied to the ProfileDataHelper that created it.
     * It builds the four tables and wipes them whenever the stored schema version differs from
     * DATABASE_VERSION, in either direction.
     */
    public class SQLiteHelper extends SQLiteOpenHelper
    {
        // If you change the database scheme, you must increase the database version.
        private static final int DATABASE_VERSION = 1;
        /**
         * File name in the app's database directory; every ProfileDataHelper in the process opens
         * this same file.
         */
        private static final String DATABASE_NAME = "profile.character.db";

        /**
         * character table
         */
        private final String SQL_CHARACTER_CREATE_ENTRIES =
                String.format(  "CREATE TABLE %s (" +
                                "%s TEXT PRIMARY KEY," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s INTEGER," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s TEXT)",
                        Character.TABLE_NAME,
                        Character.id,
                        Character.joinedCountryCode,
                        Character.region,
                        Character.playerId,
                        Character.worldId,
                        Character.representative,
                        Character.profileName,
                        Character.greeting,
                        Character.lv,
                        Character.characterId,
                        Character.profileSeq,
                        Character.profileId,
                        Character.extraInfo,
                        Character.profileImgURL,
                        Character.accessTime,
                        Character.gameAccessUtcTimeStamp,
                        Character.pCreateUtcTimeStamp,
                        Character.pModifyUtcTimeStamp,
                        Character.createUtcTimeStamp,
                        Character.modifyUtcTimeStamp,
                        Character.syncTime,
                        Character.guildSummary
        );

        /**
         * Used only by onUpgrade; IF EXISTS keeps the drop from failing when the table was never
         * created.
         */
        private final String SQL_CHARACTER_DELETE_ENTRIES =
                String.format("DROP TABLE IF EXISTS %s", Character.TABLE_NAME);

        /**
         * guild table
         */
        private final String SQL_GUILD_CREATE_ENTRIES =
                String.format(  "CREATE TABLE %s (" +
                                "%s TEXT PRIMARY KEY," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s TEXT," +
                                "%s INTEGER," +
                                "%s TEXT)",
                        Guild.TABLE_NAME,
                        Guild.id,
                        Guild.worldId,
                        Guild.name,
                        Guild.guildId,
                        Guild.markUrl,
                        Guild.note,
                        Guild.lv,
                        Guild.createUtcTimestamp,
                        Guild.modifyUtcTimestamp,
                        Guild.limit,
                        Guild.count,
                        Guild.region,
                        Guild.syncTime,
                        Guild.extraInfo);

        /**
         * Drops the guild table during an upgrade or downgrade.
         */
        private final String SQL_GUILD_DELETE_ENTRIES =
                String.format("DROP TABLE IF EXISTS %s", Guild.TABLE_NAME);

        /**
         * guild members table
         */
        private final String SQL_GUILD_MEMBER_CREATE_ENTRIES =
                String.format(  "CREATE TABLE %s (" +
                                "%s TEXT PRIMARY KEY, " +
                                "%s TEXT, " +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s INTEGER," +
                                "%s INTEGER)",
                        GuildMember.TABLE_NAME,
                        GuildMember.id,
                        GuildMember.guildId,
                        GuildMember.worldId,
                        GuildMember.playerId,
                        GuildMember.profileId,
                        GuildMember.representative,
                        GuildMember.profileName,
                        GuildMember.characterId,
                        GuildMember.authority,
                        GuildMember.greeting,
                        GuildMember.extraInfo,
                        GuildMember.createUtcTimestamp,
                        GuildMember.modifyUtcTimestamp,
                        GuildMember.gameAccessUtcTimeStamp,
                        GuildMember.accessTime,
                        GuildMember.syncTime,
                        GuildMember.status,
                        GuildMember.lv);

        /**
         * Drops the guild member table during an upgrade or downgrade.
         */
        private final String SQL_GUILD_DELETE_MEMBER_ENTRIES =
                String.format("DROP TABLE IF EXISTS %s", GuildMember.TABLE_NAME);

        /**
         * extraKV
         */
        private final String SQL_EXTRAKV_CREATE_ENTRIES =
                String.format(  "CREATE TABLE %s (" +
                                "%s TEXT PRIMARY KEY," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s TEXT," +
                                "%s INTEGER)",
                        ExtraKV.TABLE_NAME,
                        ExtraKV.id,
                        ExtraKV.worldId,
                        ExtraKV.extraKey,
                        ExtraKV.extraInfo,
                        ExtraKV.syncTime
                        );

        /**
         * Drops the extraKV table. Together the four drop statements empty the file before
         * onCreate rebuilds it.
         */
        private final String SQL_EXTRAKV_DELETE_ENTRIES =
                String.format("DROP TABLE IF EXISTS %s", ExtraKV.TABLE_NAME);

        /**
         * Only records the name and version. The file is created or opened on the first
         * getWritableDatabase or getReadableDatabase call, which happens inside a task on the
         * worker thread.
         */
        public SQLiteHelper(@NonNull Context context)
        {
            // Passing null as the cursor factory makes queries use the default cursor type.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Called once, when the file does not exist yet, before the first task's database call
         * returns.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // The CREATE strings are filled by position, so each column argument must stay lined
            // up with its type. In the character table, after the table name the placeholders run:
            // id, seven more TEXT columns, lv as the ninth column and INTEGER, five TEXT, seven
            // INTEGER time columns, and guildSummary as TEXT. Moving one argument silently changes
            // a column's type.
            db.execSQL(SQL_CHARACTER_CREATE_ENTRIES);
            db.execSQL(SQL_GUILD_CREATE_ENTRIES);
            db.execSQL(SQL_GUILD_MEMBER_CREATE_ENTRIES);
            // Each of the four tables has a TEXT primary key built by the makeIdFor helpers, so
            // inserting a row whose key already exists fails instead of replacing the row.
            db.execSQL(SQL_EXTRAKV_CREATE_ENTRIES);
        }

        /**
         * Runs when the file's stored version is below DATABASE_VERSION. No rows are migrated:
         * every table is dropped and all cached data is lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // discard all tables and recreate them
            db.execSQL(SQL_CHARACTER_DELETE_ENTRIES);
            // Drops the guild, member and extraKV tables in turn; no foreign keys are declared
            // between them, so the order does not matter.
            db.execSQL(SQL_GUILD_DELETE_ENTRIES);
            db.execSQL(SQL_GUILD_DELETE_MEMBER_ENTRIES);
            db.execSQL(SQL_EXTRAKV_DELETE_ENTRIES);
            // Rebuilds the tables, empty and with the current schema.
            onCreate(db);
        }

        /**
         * Runs when the file's stored version is above DATABASE_VERSION; without this override
         * SQLiteOpenHelper throws instead of opening the database.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Reuses the drop-and-recreate path, so a downgrade also discards every row.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Creates the helper and a fresh worker; nothing touches the disk until the first task runs.
     * Each instance has its own worker, so tasks from two instances are not ordered against each
     * other.
     */
    public ProfileDataHelper(Context context)
    {
        sqLiteHelper = new SQLiteHelper(context);
        // The single-thread executor's queue is unbounded, so a long burst of requests is accepted
        // in full and run in order.
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * This must be called to give resources acquired back to the system when not used anymore.
     */
    public int release()
    {
        // Closes the database the helper has opened; tasks already waiting on the worker still run
        // after this call returns.
        sqLiteHelper.close();
        // Returns 1 whether or not a database was open.
        return 1;
    }

    /**
     * Queues an insert of one extraKV row built from params and reports the new row id under
     * "row". The id is -1 when the insert fails, for example because a row with the same extraKey
     * and worldId already exists.
     */
    public int insertExtraKV(@NonNull final Map<String, Object> params, @NonNull final ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Gets data repository in write mode
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
                // A missing key or a non-String value becomes "", so an absent worldId makes the
                // bare extraKey the row key.
                String extraKey = getStringFromMap(params, ExtraKV.extraKey);
                String worldId = getStringFromMap(params, ExtraKV.worldId);
                // Example: extraKey "lastTab" with worldId "w2" gives the key "lastTab_w2"; with
                // no worldId the key is "lastTab".
                String id = makeIdForExtraKV(extraKey, worldId);

                ContentValues values = new ContentValues();
                values.put(ExtraKV.id, id);
                values.put(ExtraKV.worldId, worldId);
                values.put(ExtraKV.extraKey, extraKey);
                values.put(ExtraKV.extraInfo, getStringFromMap(params, ExtraKV.extraInfo));
                // A missing syncTime is stored as -1, the same value getLongFromMap returns for a
                // value of the wrong type.
                values.put(ExtraKV.syncTime, getLongFromMap(params, ExtraKV.syncTime));
                // Insert the new row, returning the row ID of the new row
                long newRowId = db.insert(ExtraKV.TABLE_NAME, null, values);

                // Each request builds its own result map, so nothing shared is handed to the
                // listener.
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("row", newRowId);
                // Runs on the worker thread; the next queued task does not start until this call
                // returns.
                listener.onResult(result);
            }
        };
        // Queued behind any earlier request, so the insert happens after this method has already
        // returned.
        executorService.execute(runnable);
        return 1;
    }

    /**
     * Queues an insert of one guild row and reports the new row id under "row", or -1 when a row
     * with that key already exists.
     */
    public int insertGuild(@NonNull final Map<String, Object> params, @NonNull final ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Gets data repository in write mode
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
                String guildId = getStringFromMap(params, Guild.guildId);
                String worldId = getStringFromMap(params, Guild.worldId);
                // The row key joins guildId and worldId, so "g7" and "w2" give "g7_w2".
                // updateGuild and deleteGuild rebuild the same key from the same pair to find the
                // row again.
                String id = makeIdForGuild(guildId, worldId);
                ContentValues values = new ContentValues();
                values.put(Guild.id, id);
                values.put(Guild.worldId, worldId);
                values.put(Guild.name, getStringFromMap(params, Guild.name));
                values.put(Guild.guildId, guildId);
                values.put(Guild.markUrl, getStringFromMap(params, Guild.markUrl));
                values.put(Guild.note, getStringFromMap(params, Guild.note));
                // The level must arrive as an Integer; a Long fails the cast and is stored as -1.
                values.put(Guild.lv, getIntFromMap(params, Guild.lv));
                values.put(Guild.createUtcTimestamp, getLongFromMap(params, Guild.createUtcTimestamp));
                values.put(Guild.modifyUtcTimestamp, getLongFromMap(params, Guild.modifyUtcTimestamp));
                // Reads the caller's "limit" key and stores its value in the "limits" column.
                values.put(Guild.limit, getIntFromMap(params, GUILD_LIMIT));
                values.put(Guild.count, getIntFromMap(params, Guild.count));
                values.put(Guild.region, getStringFromMap(params, Guild.region));
                values.put(Guild.syncTime, getLongFromMap(params, Guild.syncTime));
                values.put(Guild.extraInfo, getStringFromMap(params, Guild.extraInfo));
                // Insert the new row, returning the row ID of the new row
                long newRowId = db.insert(Guild.TABLE_NAME, null, values);
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("row", newRowId);
                // Called even when the insert failed, in which case "row" holds -1.
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }

    /**
     * Queues an insert of one member row. guildId and worldId come from the method arguments; any
     * guildId or worldId entries inside params are ignored.
     */
    public int insertGuildMembers(@NonNull final String guildId,
                               @Nullable final String worldId,
                               @NonNull final Map<String, Object> params,
                               final @NonNull ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Gets data repository in write mode
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String playerId = getStringFromMap(params, GuildMember.playerId);
                String characterId = getStringFromMap(params, GuildMember.characterId);
                // Builds the guild key exactly as insertGuild does, so a null or empty worldId
                // leaves just the guildId.
                String guildWorldId = makeIdForGuild(guildId, worldId);
                // Example: guild "g7", world "w2", player "p1" and character "c9" give
                // "g7_w2_p1_c9"; with no characterId the key is "g7_w2_p1".
                String id = makeIdForGuildMember(guildWorldId, playerId, characterId);
                ContentValues values = new ContentValues();
                values.put(GuildMember.id, id);
                values.put(GuildMember.guildId, guildId);
                // A null worldId is stored as SQL NULL. Such rows are matched only by lookups and
                // deletes that pass an empty worldId, because NULL never equals a bound value.
                values.put(GuildMember.worldId, worldId);
                values.put(GuildMember.playerId, playerId);
                values.put(GuildMember.profileId, getStringFromMap(params, GuildMember.profileId));
                values.put(GuildMember.representative, getStringFromMap(params, GuildMember.representative));
                values.put(GuildMember.profileName, getStringFromMap(params, GuildMember.profileName));
                values.put(GuildMember.characterId, characterId);
                values.put(GuildMember.authority, getStringFromMap(params, GuildMember.authority));
                values.put(GuildMember.greeting, getStringFromMap(params, GuildMember.greeting));
                values.put(GuildMember.extraInfo, getStringFromMap(params, GuildMember.extraInfo));
                values.put(GuildMember.createUtcTimestamp, getLongFromMap(params, GuildMember.createUtcTimestamp));
                values.put(GuildMember.modifyUtcTimestamp, getLongFromMap(params, GuildMember.modifyUtcTimestamp));
                values.put(GuildMember.gameAccessUtcTimeStamp, getLongFromMap(params, GuildMember.gameAccessUtcTimeStamp));
                values.put(GuildMember.accessTime, getLongFromMap(params, GuildMember.accessTime));
                values.put(GuildMember.syncTime, getLongFromMap(params, GuildMember.syncTime));
                // Status and level need Integer values; any other type is stored as -1.
                values.put(GuildMember.status, getIntFromMap(params, GuildMember.status));
                values.put(GuildMember.lv, getIntFromMap(params, GuildMember.lv));
                // Insert the new row, returning the row ID of the new row
                long newRowId = db.insert(GuildMember.TABLE_NAME, null, values);
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("row", newRowId);
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }

    /**
     * Queues an insert of one character row and reports the new row id under "row", or -1 if a row
     * with the same player and character key already exists.
     */
    public int insertCharacter(@NonNull final Map<String, Object> params, final @NonNull ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Gets data repository in write mode
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String playerId = getStringFromMap(params, Character.playerId);
                String characterId = getStringFromMap(params, Character.characterId);
                // Example: player "p1" and character "c9" give "p1_c9". Without a characterId the
                // key is just "p1", so a player can have one row without a character id alongside
                // any number of keyed rows.
                String id = makeIdForCharacter(playerId, characterId);
                ContentValues values = new ContentValues();
                values.put(Character.id, id);
                values.put(Character.joinedCountryCode, getStringFromMap(params, Character.joinedCountryCode));
                values.put(Character.region, getStringFromMap(params, Character.region));
                values.put(Character.playerId, playerId);
                // worldId is stored as data only and is not part of this table's key.
                values.put(Character.worldId, getStringFromMap(params, Character.worldId));
                values.put(Character.representative, getStringFromMap(params, Character.representative));
                values.put(Character.profileName, getStringFromMap(params, Character.profileName));
                values.put(Character.greeting, getStringFromMap(params, Character.greeting));
                values.put(Character.lv, getIntFromMap(params, Character.lv));
                values.put(Character.characterId, characterId);
                values.put(Character.profileSeq, getStringFromMap(params, Character.profileSeq));
                values.put(Character.profileId, getStringFromMap(params, Character.profileId));
                values.put(Character.extraInfo, getStringFromMap(params, Character.extraInfo));
                values.put(Character.profileImgURL, getStringFromMap(params, Character.profileImgURL));
                values.put(Character.accessTime, getLongFromMap(params, Character.accessTime));
                values.put(Character.gameAccessUtcTimeStamp, getLongFromMap(params, Character.gameAccessUtcTimeStamp));
                values.put(Character.pCreateUtcTimeStamp, getLongFromMap(params, Character.pCreateUtcTimeStamp));
                values.put(Character.pModifyUtcTimeStamp, getLongFromMap(params, Character.pModifyUtcTimeStamp));
                values.put(Character.createUtcTimeStamp, getLongFromMap(params, Character.createUtcTimeStamp));
                values.put(Character.modifyUtcTimeStamp, getLongFromMap(params, Character.modifyUtcTimeStamp));
                values.put(Character.syncTime, getLongFromMap(params, Character.syncTime));
                // Stored as given and only parsed when read back; the lookups expect it to hold a
                // JSON object.
                values.put(Character.guildSummary, getStringFromMap(params, Character.guildSummary));
                // Insert the new row, returning the row ID of the new row
                long newRowId = db.insert(Character.TABLE_NAME, null, values);
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("row", newRowId);
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }

    /**
     * Returns the value under key when it is a String, and "" when the key is missing, maps to
     * null, or holds another type.
     */
    private String getStringFromMap(@NonNull final Map<String, Object> map, @NonNull final String key)
    {
        Object newValue = map.get(key);
        if (newValue == null) {
            // Missing keys and null values both fall back to "", so this helper never hands NULL
            // to a text column.
            return "";
        }
        else {
            try {
                // A non-String value, such as the Integer 12, throws here and is caught below.
                return (String) newValue;
            } catch (ClassCastException e) {
                // The empty string is also what an unset field looks like, so the stored row
                // cannot show whether the caller sent "" or nothing.
                return "";
            }
        }
    }

    /**
     * Returns the Integer under key, unboxed, or -1 when the key is missing, maps to null, or
     * holds another type.
     */
    private int getIntFromMap(@NonNull final Map<String, Object> map, @NonNull final String key)
    {
        Object newValue = map.get(key);
        if (newValue == null) {
            // -1 marks an absent number; the lookups read a stored -1 back as an ordinary value.
            return -1;
        }
        else {
            try {
                // Only an Integer passes this cast: Long 5L or Double 5.0 throw
                // ClassCastException.
                return (Integer) newValue;
            } catch (ClassCastException e) {
                // Values of those other types become -1 rather than being converted.
                return -1;
            }
        }
    }

    /**
     * Returns a long from an Integer or Long value, and -1 for a missing key, a null value or any
     * other type.
     */
    private long getLongFromMap(@NonNull final Map<String, Object> map, @NonNull final String key)
    {
        Object newValue = map.get(key);
        if (newValue == null) {
            return -1;
        }
        else {
            try {
                // Checked first because the Long cast below throws for an Integer.
                if (newValue instanceof Integer)
                {
                    // Unboxes the Integer and widens it, so Integer 7 becomes 7L.
                    return (int) newValue;
                }

                // A Long passes straight through; a Double or a String throws and is caught below.
                return (Long) newValue;
            } catch (ClassCastException e) {
                // A value of the wrong type yields -1, the same as a missing key.
                return -1;
            }
        }
    }

    /**
     * Queues an update of the extraKV row whose key is rebuilt from the extraKey and worldId in
     * params, and reports the number of rows changed under "count": 1 when the row existed, 0
     * otherwise. No row is created when none matches.
     */
    public int updateExtraKV(@NonNull final Map<String, Object> params, final @NonNull ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run()
            {
                // Gets data repository in write mode
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
                String extraKey = getStringFromMap(params, ExtraKV.extraKey);
                String worldId = getStringFromMap(params, ExtraKV.worldId);
                // Must match the key made at insert time, so params need the same extraKey and
                // worldId; a different worldId points at a different row.
                String id = makeIdForExtraKV(extraKey, worldId);

                ContentValues values = new ContentValues();
                // Writes the key back with the value it already has, so an update never moves a
                // row to a new key.
                values.put(ExtraKV.id, id);
                values.put(ExtraKV.worldId, worldId);
                values.put(ExtraKV.extraKey, extraKey);
                // Every column is written, so a missing extraInfo overwrites the stored value with
                // "", and a missing syncTime overwrites it with -1.
                values.put(ExtraKV.extraInfo, getStringFromMap(params, ExtraKV.extraInfo));
                values.put(ExtraKV.syncTime, getLongFromMap(params, ExtraKV.syncTime));
                // Update the row, returning the number of affected rows
                int affectedRowCount = db.update(ExtraKV.TABLE_NAME, values, String.format("%s=?", ExtraKV.id), new String[] {id});

                Map<String, Object> result = new HashMap<String, Object>();
                // The count is stored as an Integer, while inserts put a Long under "row".
                result.put("count", affectedRowCount);
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }


    /**
     * Queues a full rewrite of the guild row keyed by the guildId and worldId in params, and
     * reports rows changed under "count". Columns whose keys are missing from params are set to ""
     * or -1, not left as they were.
     */
    public int updateGuild(@NonNull final Map<String, Object> params, final @NonNull ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run()
            {
                // Gets data repository in write mode
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
                String guildId = getStringFromMap(params, Guild.guildId);
                String worldId = getStringFromMap(params, Guild.worldId);
                // Same key rule as insertGuild, so an update without a worldId targets the row
                // stored without one.
                String id = makeIdForGuild(guildId, worldId);

                ContentValues values = new ContentValues();
                values.put(Guild.id, id);
                values.put(Guild.worldId, worldId);
                values.put(Guild.name, getStringFromMap(params, Guild.name));
                values.put(Guild.guildId, guildId);
                values.put(Guild.markUrl, getStringFromMap(params, Guild.markUrl));
                values.put(Guild.note, getStringFromMap(params, Guild.note));
                values.put(Guild.lv, getIntFromMap(params, Guild.lv));
                values.put(Guild.createUtcTimestamp, getLongFromMap(params, Guild.createUtcTimestamp));
                values.put(Guild.modifyUtcTimestamp, getLongFromMap(params, Guild.modifyUtcTimestamp));
                // Like the insert, this translates the "limit" key into the "limits" column.
                values.put(Guild.limit, getIntFromMap(params, GUILD_LIMIT));
                values.put(Guild.count, getIntFromMap(params, Guild.count));
                values.put(Guild.region, getStringFromMap(params, Guild.region));
                values.put(Guild.syncTime, getLongFromMap(params, Guild.syncTime));
                values.put(Guild.extraInfo, getStringFromMap(params, Guild.extraInfo));
                // Update the row, returning the number of affected rows
                int affectedRowCount = db.update(Guild.TABLE_NAME, values, String.format("%s=?", Guild.id), new String[] {id});

                Map<String, Object> result = new HashMap<String, Object>();
                // 0 means no guild row had this key; nothing is inserted in that case.
                result.put("count", affectedRowCount);
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }

    /**
     * Queues a full rewrite of one character row keyed by the playerId and characterId in params,
     * and reports rows changed under "count". Any field absent from params is overwritten with ""
     * or -1.
     */
    public int updateCharacter(@NonNull final Map<String, Object> params, final @NonNull ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Gets data repository in write mode
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String playerId = getStringFromMap(params, Character.playerId);
                String characterId = getStringFromMap(params, Character.characterId);
                // Without a characterId this targets only the row keyed by the bare playerId,
                // never the player's rows that have a character id.
                String id = makeIdForCharacter(playerId, characterId);
                ContentValues values = new ContentValues();
                values.put(Character.id, id);
                values.put(Character.joinedCountryCode, getStringFromMap(params, Character.joinedCountryCode));
                values.put(Character.region, getStringFromMap(params, Character.region));
                values.put(Character.playerId, playerId);
                values.put(Character.worldId, getStringFromMap(params, Character.worldId));
                values.put(Character.representative, getStringFromMap(params, Character.representative));
                values.put(Character.profileName, getStringFromMap(params, Character.profileName));
                values.put(Character.greeting, getStringFromMap(params, Character.greeting));
                values.put(Character.lv, getIntFromMap(params, Character.lv));
                values.put(Character.characterId, characterId);
                values.put(Character.profileSeq, getStringFromMap(params, Character.profileSeq));
                values.put(Character.profileId, getStringFromMap(params, Character.profileId));
                values.put(Character.extraInfo, getStringFromMap(params, Character.extraInfo));
                values.put(Character.profileImgURL, getStringFromMap(params, Character.profileImgURL));
                values.put(Character.accessTime, getLongFromMap(params, Character.accessTime));
                values.put(Character.gameAccessUtcTimeStamp, getLongFromMap(params, Character.gameAccessUtcTimeStamp));
                values.put(Character.pCreateUtcTimeStamp, getLongFromMap(params, Character.pCreateUtcTimeStamp));
                values.put(Character.pModifyUtcTimeStamp, getLongFromMap(params, Character.pModifyUtcTimeStamp));
                values.put(Character.createUtcTimeStamp, getLongFromMap(params, Character.createUtcTimeStamp));
                values.put(Character.modifyUtcTimeStamp, getLongFromMap(params, Character.modifyUtcTimeStamp));
                values.put(Character.syncTime, getLongFromMap(params, Character.syncTime));
                values.put(Character.guildSummary, getStringFromMap(params, Character.guildSummary)); // json data
                // Update the row, returning the number of affected rows
                int affectedRowCount = db.update(Character.TABLE_NAME, values, String.format("%s=?", Character.id), new String[] {id});

                Map<String, Object> result = new HashMap<String, Object>();
                result.put("count", affectedRowCount);
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }

    /**
     * Queues removal of a guild's member rows and reports how many were removed under "count".
     * Matching uses the stored guildId and worldId columns, not the composite row key.
     */
    public int deleteGuildMembers(@NonNull final String guildId, @NonNull final String worldId, final @NonNull ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
                String selection = null;
                String[] selectionArgs= null;
                // An empty or null worldId drops the world filter, so the guild's members in every
                // world are removed.
                if (TextUtils.isEmpty(worldId)) {
                    selection = String.format("%s=?", GuildMember.guildId);
                    selectionArgs = new String[] {
                            guildId
                    };
                }
                else {
                    // With a world given, only that world's rows are removed; rows stored with a
                    // NULL worldId are not matched here.
                    selection = String.format("%s=? AND %s=?", GuildMember.guildId, GuildMember.worldId);
                    selectionArgs = new String[] {
                            guildId,
                            worldId
                    };
                }

                // Issue SQL statement.
                int affectedRowCount = db.delete(GuildMember.TABLE_NAME, selection, selectionArgs);

                Map<String, Object> result = new HashMap<String, Object>();
                // 0 when the guild had no cached members matching the filter.
                result.put("count", affectedRowCount);
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }

    /**
     * Queues removal of one extraKV row, keyed the same way as at insert, and reports 0 or 1 under
     * "count".
     */
    public int deleteExtraKV(@NonNull final Map<String, Object> params, final @NonNull ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String extraKey = getStringFromMap(params, ExtraKV.extraKey);
                String worldId = getStringFromMap(params, ExtraKV.worldId);
                // Same key rule as insertExtraKV, so a missing worldId removes the row stored
                // without a world and leaves the world-scoped rows.
                String id = makeIdForExtraKV(extraKey, worldId);
                // Issue SQL statement.
                int affectedRowCount = db.delete(ExtraKV.TABLE_NAME, String.format("%s=?", ExtraKV.id), new String[] {
                        id
                });

                Map<String, Object> result = new HashMap<String, Object>();
                result.put("count", affectedRowCount);
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }

    /**
     * Queues removal of one guild row by its composite key and reports the count. The guild's
     * member rows stay until deleteGuildMembers is called for that guild.
     */
    public int deleteGuild(@NonNull final Map<String, Object> params, final @NonNull ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String guildId = getStringFromMap(params, Guild.guildId);
                String worldId = getStringFromMap(params, Guild.worldId);
                // The key is built as in insertGuild, for example "g7_w2".
                String id = makeIdForGuild(guildId, worldId);
                // Issue SQL statement.
                int affectedRowCount = db.delete(Guild.TABLE_NAME, String.format("%s=?", Guild.id), new String[] {
                        id
                });

                Map<String, Object> result = new HashMap<String, Object>();
                result.put("count", affectedRowCount);
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }

    /**
     * Queues removal of one character row by its exact composite key and reports 0 or 1 under
     * "count".
     */
    public int deleteCharacter(@NonNull final Map<String, Object> params, final @NonNull ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

                String playerId = getStringFromMap(params, Character.playerId);
                String characterId = getStringFromMap(params, Character.characterId);
                // With an empty characterId the key is the bare playerId, so only a row stored
                // without a character id is removed; rows such as "p1_c9" remain.
                String id = makeIdForCharacter(playerId, characterId);
                // Issue SQL statement.
                int affectedRowCount = db.delete(Character.TABLE_NAME, String.format("%s=?", Character.id), new String[]{
                        id
                });

                Map<String, Object> result = new HashMap<String, Object>();
                result.put("count", affectedRowCount);
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }

    /**
     * Joins the guild key, the player and an optional character with underscores.
     * insertGuildMembers is its only caller and passes a key already made by makeIdForGuild.
     */
    private String makeIdForGuildMember(@NonNull final String guildKey, @NonNull final String playerId, @Nullable final String characterId)
    {
        if (TextUtils.isEmpty(characterId)) {
            // Example: "g7_w2" and "p1" give "g7_w2_p1".
            return String.format("%s_%s", guildKey, playerId);
        }
        else {
            // Example: "g7_w2", "p1" and "c9" give "g7_w2_p1_c9".
            return String.format("%s_%s_%s", guildKey, playerId, characterId);
        }
    }

    /**
     * Builds the character table key. getCharacter, getCharacterValue and getBulkCharacter also
     * use it to look up a single row, so its format must stay in step with the stored keys.
     */
    private String makeIdForCharacter(@NonNull final String playerId, @Nullable final String characterId)
    {
        if (TextUtils.isEmpty(characterId)) {
            // TextUtils.isEmpty treats null and "" the same way, so both give the bare playerId.
            return playerId;
        }
        else {
            // Example: "p1" and "c9" give "p1_c9".
            return String.format("%s_%s", playerId, characterId);
        }
    }

    /**
     * Builds the guild key, which is also the first part of every guild member key.
     */
    private String makeIdForGuild(@NonNull final String guildId, @Nullable final String worldId)
    {
        if (TextUtils.isEmpty(worldId)) {
            // A null or empty worldId gives the bare guildId, for example "g7".
            return guildId;
        }
        else {
            return String.format("%s_%s", guildId, worldId);
        }
    }

    /**
     * Builds the extraKV key in the same shape as guild keys.
     */
    private String makeIdForExtraKV(@NonNull final String extraKey, @Nullable final String worldId)
    {
        if (TextUtils.isEmpty(worldId)) {
            // A null or empty worldId keeps the bare extraKey, so a global entry and world-scoped
            // entries with the same extraKey are stored as separate rows.
            return extraKey;
        }
        else {
            return String.format("%s_%s", extraKey, worldId);
        }
    }

    /**
     * Queues a lookup of one extraKV entry by its composite key. The listener receives a map with
     * "resultData" holding the entry's fields, or an empty map when no row matches.
     */
    public int getExtraKV(@NonNull final String extraKey, @Nullable final String worldId, final @NonNull ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Opening for reading still runs onCreate first if the file is new, so the tables
                // exist before the query.
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

                // The key column is left out; results carry worldId and extraKey so the caller can
                // tell which entry it got.
                String[] projection = {
                        ExtraKV.worldId,
                        ExtraKV.extraKey,
                        ExtraKV.extraInfo,
                        ExtraKV.syncTime
                };

                // Uses the same key rule as the writes, so a null worldId finds only the entry
                // saved without a world.
                String id = makeIdForExtraKV(extraKey, worldId);
                // Issue SQL statement.
                Cursor cursor = db.query(
                        ExtraKV.TABLE_NAME,             // The table to query
                        projection,     // The columns to return
                        String.format("%s=?", ExtraKV.id), // The columns for the WHERE clause
                        new String[] {
                                id
                        },      // The values for the WHERE clause
                        null,           // don't group the rows
                        null,           // don't filter by row groups
                        null            // The sort order
                );

                Map<String, Object> newValue;
                Map<String, Object> result= new HashMap<String, Object>();
                // Matching on the primary key yields at most one row, so this loop runs zero or
                // one time.
                while(cursor.moveToNext())
                {
                    String newWorldId = cursor.getString(cursor.getColumnIndexOrThrow(ExtraKV.worldId));
                    String newExtraKey = cursor.getString(cursor.getColumnIndexOrThrow(ExtraKV.extraKey));
                    String newExtraInfo = cursor.getString(cursor.getColumnIndexOrThrow(ExtraKV.extraInfo));
                    long newSyncTime = cursor.getLong(cursor.getColumnIndexOrThrow(ExtraKV.syncTime));

                    newValue = new HashMap<String, Object>();
                    newValue.put(ExtraKV.worldId, newWorldId);
                    newValue.put(ExtraKV.extraKey, newExtraKey);
                    newValue.put(ExtraKV.extraInfo, newExtraInfo);
                    newValue.put(ExtraKV.syncTime, newSyncTime);
                    // When no row matched, this line never runs and the result map stays empty.
                    result.put("resultData", newValue);
                }
                cursor.close();

                // The cursor is already closed when the listener runs, so the callback never holds
                // an open cursor.
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }

    /**
     * With an empty worldId, rows are matched on the guildId column only. If the guild exists in
     * several worlds, each row then overwrites "resultData" and the one read last is returned. A
     * non-empty worldId limits the match to that world.
     */
    public int getGuild(@NonNull final String guildId, @Nullable final String worldId, @NonNull final ProfileDataHelperListener listener)
    {
        // As with the other lookups, the query runs later on the worker; getGuild has returned 1
        // before any row is read.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

                String[] projection = {
                        Guild.worldId,
                        Guild.name,
                        Guild.guildId,
                        Guild.markUrl,
                        Guild.note,
                        Guild.lv,
                        Guild.createUtcTimestamp,
                        Guild.modifyUtcTimestamp,
                        Guild.limit,
                        Guild.count,
                        Guild.region,
                        Guild.syncTime,
                        Guild.extraInfo
                };

                String selection = null;
                String[] selectionArgs= null;
                if (TextUtils.isEmpty(worldId)) {
                    selection = String.format("%s=?", Guild.guildId);
                    selectionArgs = new String[] {
                            guildId
                    };
                }
                else {
                    // Both values are bound as arguments. A guild stored with worldId "" can only
                    // be found through the empty-worldId branch.
                    selection = String.format("%s=? AND %s=?", Guild.guildId, Guild.worldId);
                    selectionArgs = new String[] {
                            guildId,
                            worldId
                    };
                }

                // Issue SQL statement.
                Cursor cursor = db.query(
                        Guild.TABLE_NAME,             // The table to query
                        projection,     // The columns to return
                        selection, // The columns for the WHERE clause
                        selectionArgs,      // The values for the WHERE clause
                        null,           // don't group the rows
                        null,           // don't filter by row groups
                        null            // The sort order
                );

                // With no matching row, "resultData" is never set and the listener gets an empty
                // map.
                Map<String, Object> result= new HashMap<String, Object>();
                Map<String, Object> newValue;
                while(cursor.moveToNext())
                {
                    String newWorldId = cursor.getString(cursor.getColumnIndexOrThrow(Guild.worldId));
                    String newName = cursor.getString(cursor.getColumnIndexOrThrow(Guild.name));
                    String newGuildId = cursor.getString(cursor.getColumnIndexOrThrow(Guild.guildId));
                    String newMarkUrl = cursor.getString(cursor.getColumnIndexOrThrow(Guild.markUrl));
                    String newNode = cursor.getString(cursor.getColumnIndexOrThrow(Guild.note));
                    int newLv = cursor.getInt(cursor.getColumnIndexOrThrow(Guild.lv));
                    long newCreateUtcTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(Guild.createUtcTimestamp));
                    long newModifyUtcTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(Guild.modifyUtcTimestamp));
                    // Read from the "limits" column and handed back below under the caller's
                    // "limit" key.
                    int newLimit = cursor.getInt(cursor.getColumnIndexOrThrow(Guild.limit));
                    int newCount = cursor.getInt(cursor.getColumnIndexOrThrow(Guild.count));
                    String newRegion = cursor.getString(cursor.getColumnIndexOrThrow(Guild.region));
                    long newSyncTime = cursor.getLong(cursor.getColumnIndexOrThrow(Guild.syncTime));
                    String newExtraInfo = cursor.getString(cursor.getColumnIndexOrThrow(Guild.extraInfo));

                    newValue = new HashMap<String, Object>();
                    newValue.put(Guild.worldId, newWorldId);
                    newValue.put(Guild.name, newName);
                    newValue.put(Guild.guildId, newGuildId);
                    newValue.put(Guild.markUrl, newMarkUrl);
                    newValue.put(Guild.note, newNode);
                    newValue.put(Guild.createUtcTimestamp, newCreateUtcTimestamp);
                    newValue.put(Guild.modifyUtcTimestamp, newModifyUtcTimestamp);
                    newValue.put(Guild.extraInfo, newExtraInfo);
                    newValue.put(Guild.lv, newLv);
                    // Translates the column back to the caller's key, the reverse of what
                    // insertGuild does.
                    newValue.put(GUILD_LIMIT, newLimit);
                    newValue.put(Guild.count, newCount);
                    newValue.put(Guild.syncTime, newSyncTime);
                    newValue.put(Guild.region, newRegion);

                    result.put("resultData", newValue);
                }
                cursor.close();

                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }

    /**
     * Queues a lookup of a guild's cached members, filtered by the stored guildId and, when given,
     * the worldId. The listener gets them as a list under "members".
     */
    public int getGuildMembers(@NonNull final String guildId, @Nullable final String worldId, final @NonNull ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

                String[] projection = {
                        GuildMember.playerId,
                        GuildMember.profileId,
                        GuildMember.representative,
                        GuildMember.profileName,
                        GuildMember.characterId,
                        GuildMember.authority,
                        GuildMember.greeting,
                        GuildMember.extraInfo,
                        GuildMember.createUtcTimestamp,
                        GuildMember.modifyUtcTimestamp,
                        GuildMember.gameAccessUtcTimeStamp,
                        GuildMember.accessTime,
                        GuildMember.syncTime,
                        GuildMember.status,
                        GuildMember.lv
                };

                String selection = null;
                String[] selectionArgs= null;
                // An empty worldId returns members from every world the guild was cached under.
                if (TextUtils.isEmpty(worldId)) {
                    selection = String.format("%s=?", GuildMember.guildId);
                    selectionArgs = new String[] {
                            guildId
                    };
                }
                else {
                    selection = String.format("%s=? AND %s=?", GuildMember.guildId, GuildMember.worldId);
                    selectionArgs = new String[] {
                            guildId,
                            worldId
                    };
                }

                // Issue SQL statement.
                Cursor cursor = db.query(
                        GuildMember.TABLE_NAME,             // The table to query
                        projection,     // The columns to return
                        selection, // The columns for the WHERE clause
                        selectionArgs,      // The values for the WHERE clause
                        null,           // don't group the rows
                        null,           // don't filter by row groups
                        null            // The sort order
                );

                Map<String, Object> result= new HashMap<String, Object>();
                List<Map<String, Object>> guildMembers = new ArrayList<Map<String, Object>>();
                // Rows come in the order SQLite returns them, because the query has no ORDER BY.
                while(cursor.moveToNext())
                {
                    String newPlayerId = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.playerId));
                    String newProfileId = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.profileId));
                    String newRepresentative = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.representative));
                    String newProfileName = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.profileName));
                    String newCharacterId = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.characterId));
                    String newAuthority = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.authority));
                    String newGreeting = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.greeting));
                    String newExtraInfo = cursor.getString(cursor.getColumnIndexOrThrow(GuildMember.extraInfo));
                    long newCreateUtcTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.createUtcTimestamp));
                    long newModifyUtcTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.modifyUtcTimestamp));
                    long newGameAccessUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.gameAccessUtcTimeStamp));
                    long newAccessTime = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.accessTime));
                    long newSyncTime = cursor.getLong(cursor.getColumnIndexOrThrow(GuildMember.syncTime));
                    int newStatus = cursor.getInt(cursor.getColumnIndexOrThrow(GuildMember.status));
                    int newLv = cursor.getInt(cursor.getColumnIndexOrThrow(GuildMember.lv));

                    Map<String, Object> newValue = new HashMap<String, Object>();
                    newValue.put(GuildMember.playerId, newPlayerId);
                    newValue.put(GuildMember.profileId, newProfileId);
                    newValue.put(GuildMember.representative, newRepresentative);
                    newValue.put(GuildMember.profileName, newProfileName);
                    newValue.put(GuildMember.characterId, newCharacterId);
                    newValue.put(GuildMember.authority, newAuthority);
                    newValue.put(GuildMember.greeting, newGreeting);
                    newValue.put(GuildMember.extraInfo, newExtraInfo);
                    newValue.put(GuildMember.createUtcTimestamp, newCreateUtcTimestamp);
                    newValue.put(GuildMember.modifyUtcTimestamp, newModifyUtcTimestamp);
                    newValue.put(GuildMember.gameAccessUtcTimeStamp, newGameAccessUtcTimeStamp);
                    newValue.put(GuildMember.accessTime, newAccessTime);
                    newValue.put(GuildMember.syncTime, newSyncTime);
                    newValue.put(GuildMember.status, newStatus);
                    newValue.put(GuildMember.lv, newLv);

                    guildMembers.add(newValue);
                }
                cursor.close();
                // The list is put into the result even when empty, so "members" is present for
                // every successful lookup.
                result.put("members", guildMembers);
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }

    /**
     * Runs one query per entry of the JSON array and gathers every matching character into a
     * single list under "resultData".
     */
    public int getBulkCharacter(@NonNull final JSONArray bulkPlayerAndCharacterParams, final @NonNull ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

                // Must list every column read below, because getColumnIndexOrThrow throws for a
                // column that is missing from the projection.
                String[] projection = {
                        Character.joinedCountryCode,
                        Character.region,
                        Character.playerId,
                        Character.worldId,
                        Character.representative,
                        Character.profileName,
                        Character.greeting,
                        Character.lv,
                        Character.characterId,
                        Character.profileSeq,
                        Character.profileId,
                        Character.extraInfo,
                        Character.profileImgURL,
                        Character.accessTime,
                        Character.gameAccessUtcTimeStamp,
                        Character.pCreateUtcTimeStamp,
                        Character.pModifyUtcTimeStamp,
                        Character.createUtcTimeStamp,
                        Character.modifyUtcTimeStamp,
                        Character.syncTime,
                        Character.guildSummary
                };

                List<Map<String, Object>> resultDatas = new ArrayList<Map<String, Object>>();
                // Entries are queried one by one in array order, so rows found for entry 0 come
                // before those for entry 1.
                for (int i = 0; i < bulkPlayerAndCharacterParams.length(); i++) {
                    // Entries that are not JSON objects are skipped and add nothing to the result.
                    JSONObject json = bulkPlayerAndCharacterParams.optJSONObject(i);
                    if (json == null) {
                        continue;
                    }

                    // optString returns "" for a missing key, so an entry without a playerId
                    // searches for rows whose playerId is "".
                    String playerId = json.optString("playerId");
                    String characterId = json.optString("characterId");

                    String selection = null;
                    String[] selectionArgs= null;

                    // Without a characterId every row of the player is returned, so one entry can
                    // add several maps.
                    if (TextUtils.isEmpty(characterId)) {
                        selection = String.format("%s=?", Character.playerId);
                        selectionArgs = new String[] {
                                playerId
                        };
                    }
                    else {
                        // With both ids the lookup uses the exact key: "p1" and "c9" match only
                        // the row "p1_c9".
                        String id = makeIdForCharacter(playerId, characterId);
                        selection = String.format("%s=?", Character.id);
                        selectionArgs = new String[] {
                                id
                        };
                    }

                    // Issue SQL statement.
                    Cursor cursor = db.query(
                            Character.TABLE_NAME,             // The table to query
                            projection,     // The columns to return
                            selection, // The columns for the WHERE clause
                            selectionArgs,      // The values for the WHERE clause
                            null,           // don't group the rows
                            null,           // don't filter by row groups
                            null            // The sort order
                    );

                    Map<String, Object> newValue;
                    // Each row gets its own map, so an entry repeated in the array adds the same
                    // row twice.
                    while(cursor.moveToNext())
                    {
                        String newJoinedCountryCode = cursor.getString(cursor.getColumnIndexOrThrow(Character.joinedCountryCode));
                        String newRegion = cursor.getString(cursor.getColumnIndexOrThrow(Character.region));
                        String newPlayerId = cursor.getString(cursor.getColumnIndexOrThrow(Character.playerId));
                        String newWorldId = cursor.getString(cursor.getColumnIndexOrThrow(Character.worldId));
                        String newRepresentative = cursor.getString(cursor.getColumnIndexOrThrow(Character.representative));
                        String newProfileName = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileName));
                        String newGreeting = cursor.getString(cursor.getColumnIndexOrThrow(Character.greeting));
                        int newLv = cursor.getInt(cursor.getColumnIndexOrThrow(Character.lv));
                        String newCharacterId = cursor.getString(cursor.getColumnIndexOrThrow(Character.characterId));
                        String newProfileSeq = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileSeq));
                        String newProfileId = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileId));
                        String newExtraInfo = cursor.getString(cursor.getColumnIndexOrThrow(Character.extraInfo));
                        String newProfileImgURL = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileImgURL));
                        long newAccessTime = cursor.getLong(cursor.getColumnIndexOrThrow(Character.accessTime));
                        long newGameAccessUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.gameAccessUtcTimeStamp));
                        long newPCreateUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.pCreateUtcTimeStamp));
                        long newPModifyUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.pModifyUtcTimeStamp));
                        long newCreateUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.createUtcTimeStamp));
                        long newModifyUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.modifyUtcTimeStamp));
                        long newSyncTime = cursor.getLong(cursor.getColumnIndexOrThrow(Character.syncTime));

                        // Read as raw text and parsed below; the text itself is not copied into
                        // the result.
                        String guildSummary = cursor.getString(cursor.getColumnIndexOrThrow(Character.guildSummary));

                        newValue = new HashMap<String, Object>();
                        newValue.put(Character.joinedCountryCode, newJoinedCountryCode);
                        newValue.put(Character.region, newRegion);
                        newValue.put(Character.playerId, newPlayerId);
                        newValue.put(Character.worldId, newWorldId);
                        newValue.put(Character.representative, newRepresentative);
                        newValue.put(Character.profileName, newProfileName);
                        newValue.put(Character.greeting, newGreeting);
                        newValue.put(Character.lv, newLv);
                        newValue.put(Character.characterId, newCharacterId);
                        newValue.put(Character.profileSeq, newProfileSeq);
                        newValue.put(Character.profileId, newProfileId);
                        newValue.put(Character.extraInfo, newExtraInfo);
                        newValue.put(Character.profileImgURL, newProfileImgURL);
                        newValue.put(Character.accessTime, newAccessTime);
                        newValue.put(Character.gameAccessUtcTimeStamp, newGameAccessUtcTimeStamp);
                        newValue.put(Character.pCreateUtcTimeStamp, newPCreateUtcTimeStamp);
                        newValue.put(Character.pModifyUtcTimeStamp, newPModifyUtcTimeStamp);
                        newValue.put(Character.createUtcTimeStamp, newCreateUtcTimeStamp);
                        newValue.put(Character.modifyUtcTimeStamp, newModifyUtcTimeStamp);
                        newValue.put(Character.syncTime, newSyncTime);

                        // Empty text means there is no summary, and the key is left out.
                        if (!TextUtils.isEmpty(guildSummary)) {
                            try {
                                Map<String, Object> newMap = new HashMap<String, Object>();
                                JSONObject newObj = new JSONObject(guildSummary);
                                // Copies only the top-level keys; nested objects and arrays stay
                                // as JSONObject and JSONArray values, and a JSON null stays as
                                // JSONObject.NULL.
                                for (Iterator itr = newObj.keys(); itr.hasNext();) {
                                    String key = (String)itr.next();
                                    newMap.put(key, newObj.get(key));
                                }

                                // An object with no keys, such as "{}", is left out too, so a
                                // guildSummary present in the result is always a non-empty map.
                                if (!newMap.isEmpty()) {
                                    newValue.put(Character.guildSummary, newMap);
                                }
                            } catch (JSONException e) {
                                // Invalid JSON only prints the stack trace; the row is still
                                // added, without a summary.
                                e.printStackTrace();
                            }
                        }

                        // Added whether or not the summary parsed.
                        resultDatas.add(newValue);
                    }
                    cursor.close();
                }

                Map<String, Object> result= new HashMap<String, Object>();
                // The list is present even when no entry matched.
                result.put("resultData", resultDatas);
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }

    /**
     * Runs one lookup per array entry on the characterId column alone, ignoring the player, and
     * gathers all matches into one list under "resultData".
     */
    public int getBulkCharacterWithCID(@NonNull final JSONArray bulkCharacterIdParams, final @NonNull ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

                String[] projection = {
                        Character.joinedCountryCode,
                        Character.region,
                        Character.playerId,
                        Character.worldId,
                        Character.representative,
                        Character.profileName,
                        Character.greeting,
                        Character.lv,
                        Character.characterId,
                        Character.profileSeq,
                        Character.profileId,
                        Character.extraInfo,
                        Character.profileImgURL,
                        Character.accessTime,
                        Character.gameAccessUtcTimeStamp,
                        Character.pCreateUtcTimeStamp,
                        Character.pModifyUtcTimeStamp,
                        Character.createUtcTimeStamp,
                        Character.modifyUtcTimeStamp,
                        Character.syncTime,
                        Character.guildSummary
                };

                List<Map<String, Object>> resultDatas = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < bulkCharacterIdParams.length(); i++) {
                    JSONObject json = bulkCharacterIdParams.optJSONObject(i);
                    if (json == null) {
                        continue;
                    }

                    // A missing characterId reads as "", which matches rows stored without a
                    // character id.
                    String characterId = json.optString("characterId");
                    // Filters on the characterId column rather than the row key, so characters
                    // with the same id under different players are all returned.
                    String selection = String.format("%s=?", Character.characterId);
                    String[] selectionArgs = new String[] {
                            characterId
                    };

                    // Issue SQL statement.
                    Cursor cursor = db.query(
                            Character.TABLE_NAME,             // The table to query
                            projection,     // The columns to return
                            selection, // The columns for the WHERE clause
                            selectionArgs,      // The values for the WHERE clause
                            null,           // don't group the rows
                            null,           // don't filter by row groups
                            null            // The sort order
                    );

                    Map<String, Object> newValue;
                    while(cursor.moveToNext())
                    {
                        String newJoinedCountryCode = cursor.getString(cursor.getColumnIndexOrThrow(Character.joinedCountryCode));
                        String newRegion = cursor.getString(cursor.getColumnIndexOrThrow(Character.region));
                        String newPlayerId = cursor.getString(cursor.getColumnIndexOrThrow(Character.playerId));
                        String newWorldId = cursor.getString(cursor.getColumnIndexOrThrow(Character.worldId));
                        String newRepresentative = cursor.getString(cursor.getColumnIndexOrThrow(Character.representative));
                        String newProfileName = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileName));
                        String newGreeting = cursor.getString(cursor.getColumnIndexOrThrow(Character.greeting));
                        int newLv = cursor.getInt(cursor.getColumnIndexOrThrow(Character.lv));
                        String newCharacterId = cursor.getString(cursor.getColumnIndexOrThrow(Character.characterId));
                        String newProfileSeq = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileSeq));
                        String newProfileId = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileId));
                        String newExtraInfo = cursor.getString(cursor.getColumnIndexOrThrow(Character.extraInfo));
                        String newProfileImgURL = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileImgURL));
                        long newAccessTime = cursor.getLong(cursor.getColumnIndexOrThrow(Character.accessTime));
                        long newGameAccessUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.gameAccessUtcTimeStamp));
                        long newPCreateUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.pCreateUtcTimeStamp));
                        long newPModifyUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.pModifyUtcTimeStamp));
                        long newCreateUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.createUtcTimeStamp));
                        long newModifyUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.modifyUtcTimeStamp));
                        long newSyncTime = cursor.getLong(cursor.getColumnIndexOrThrow(Character.syncTime));

                        String guildSummary = cursor.getString(cursor.getColumnIndexOrThrow(Character.guildSummary));

                        newValue = new HashMap<String, Object>();
                        newValue.put(Character.joinedCountryCode, newJoinedCountryCode);
                        newValue.put(Character.region, newRegion);
                        newValue.put(Character.playerId, newPlayerId);
                        newValue.put(Character.worldId, newWorldId);
                        newValue.put(Character.representative, newRepresentative);
                        newValue.put(Character.profileName, newProfileName);
                        newValue.put(Character.greeting, newGreeting);
                        newValue.put(Character.lv, newLv);
                        newValue.put(Character.characterId, newCharacterId);
                        newValue.put(Character.profileSeq, newProfileSeq);
                        newValue.put(Character.profileId, newProfileId);
                        newValue.put(Character.extraInfo, newExtraInfo);
                        newValue.put(Character.profileImgURL, newProfileImgURL);
                        newValue.put(Character.accessTime, newAccessTime);
                        newValue.put(Character.gameAccessUtcTimeStamp, newGameAccessUtcTimeStamp);
                        newValue.put(Character.pCreateUtcTimeStamp, newPCreateUtcTimeStamp);
                        newValue.put(Character.pModifyUtcTimeStamp, newPModifyUtcTimeStamp);
                        newValue.put(Character.createUtcTimeStamp, newCreateUtcTimeStamp);
                        newValue.put(Character.modifyUtcTimeStamp, newModifyUtcTimeStamp);
                        newValue.put(Character.syncTime, newSyncTime);

                        // Parsed the same way as in getBulkCharacter: top-level keys only, and
                        // left out when empty or invalid.
                        if (!TextUtils.isEmpty(guildSummary)) {
                            try {
                                Map<String, Object> newMap = new HashMap<String, Object>();
                                JSONObject newObj = new JSONObject(guildSummary);
                                for (Iterator itr = newObj.keys(); itr.hasNext();) {
                                    String key = (String)itr.next();
                                    newMap.put(key, newObj.get(key));
                                }

                                if (!newMap.isEmpty()) {
                                    newValue.put(Character.guildSummary, newMap);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // One map per matching row, ordered by array entry and then by query
                        // order.
                        resultDatas.add(newValue);
                    }
                    cursor.close();
                }

                Map<String, Object> result= new HashMap<String, Object>();
                // The list is present even when nothing matched.
                result.put("resultData", resultDatas);
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }

    /**
     * Blocking lookup: submits a query to the worker and waits for it, returning one merged map of
     * character fields, or an empty map when nothing matched or the task failed. It must not be
     * called from inside a listener callback, which runs on that same worker: the call would wait
     * on its own thread and never return.
     */
    public Map<String, Object> getCharacterValue(@NonNull final String playerId, @Nullable final String characterId)
    {
        // Fallback returned when the wait is interrupted or the query throws.
        final Map<String, Object> bufferedMap = new HashMap<String, Object>();
        // A Callable rather than a Runnable, so the map can come back through the Future.
        Callable<Map<String, Object>> callback = new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
                String[] projection = {
                        Character.joinedCountryCode,
                        Character.region,
                        Character.playerId,
                        Character.worldId,
                        Character.representative,
                        Character.profileName,
                        Character.greeting,
                        Character.lv,
                        Character.characterId,
                        Character.profileSeq,
                        Character.profileId,
                        Character.extraInfo,
                        Character.profileImgURL,
                        Character.accessTime,
                        Character.gameAccessUtcTimeStamp,
                        Character.pCreateUtcTimeStamp,
                        Character.pModifyUtcTimeStamp,
                        Character.createUtcTimeStamp,
                        Character.modifyUtcTimeStamp,
                        Character.syncTime,
                        Character.guildSummary
                };

                String selection = null;
                String[] selectionArgs= null;
                // Three cases: an empty playerId searches the characterId column, an empty
                // characterId searches the playerId column, and with both given the lookup uses
                // the exact key.
                if (TextUtils.isEmpty(playerId)) {
                    selection = String.format("%s=?", Character.characterId);
                    selectionArgs = new String[] {
                            characterId
                    };
                }
                else if (TextUtils.isEmpty(characterId)) {
                    selection = String.format("%s=?", Character.playerId);
                    selectionArgs = new String[] {
                            playerId
                    };
                }
                else {
                    // Example: "p1" and "c9" look up the key "p1_c9" only.
                    String id = makeIdForCharacter(playerId, characterId);
                    selection = String.format("%s=?", Character.id);
                    selectionArgs = new String[] {
                            id
                    };
                }

                // Issue SQL statement.
                Cursor cursor = db.query(
                        Character.TABLE_NAME,             // The table to query
                        projection,     // The columns to return
                        selection, // The columns for the WHERE clause
                        selectionArgs,      // The values for the WHERE clause
                        null,           // don't group the rows
                        null,           // don't filter by row groups
                        null            // The sort order
                );

                // every matching row writes into the same map
                Map<String, Object> newValue = new HashMap<String, Object>();
                // Example: player "p1" with rows "p1_c1" and "p1_c2" yields the fields of
                // whichever row is read last. If only the earlier row had a guild summary, that
                // summary stays in the map beside the later row's other fields. Which row comes
                // last is not fixed, because the query has no ORDER BY.
                while(cursor.moveToNext())
                {
                    String newJoinedCountryCode = cursor.getString(cursor.getColumnIndexOrThrow(Character.joinedCountryCode));
                    String newRegion = cursor.getString(cursor.getColumnIndexOrThrow(Character.region));
                    String newPlayerId = cursor.getString(cursor.getColumnIndexOrThrow(Character.playerId));
                    String newWorldId = cursor.getString(cursor.getColumnIndexOrThrow(Character.worldId));
                    String newRepresentative = cursor.getString(cursor.getColumnIndexOrThrow(Character.representative));
                    String newProfileName = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileName));
                    String newGreeting = cursor.getString(cursor.getColumnIndexOrThrow(Character.greeting));
                    int newLv = cursor.getInt(cursor.getColumnIndexOrThrow(Character.lv));
                    String newCharacterId = cursor.getString(cursor.getColumnIndexOrThrow(Character.characterId));
                    String newProfileSeq = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileSeq));
                    String newProfileId = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileId));
                    String newExtraInfo = cursor.getString(cursor.getColumnIndexOrThrow(Character.extraInfo));
                    String newProfileImgURL = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileImgURL));
                    long newAccessTime = cursor.getLong(cursor.getColumnIndexOrThrow(Character.accessTime));
                    long newGameAccessUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.gameAccessUtcTimeStamp));
                    long newPCreateUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.pCreateUtcTimeStamp));
                    long newPModifyUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.pModifyUtcTimeStamp));
                    long newCreateUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.createUtcTimeStamp));
                    long newModifyUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.modifyUtcTimeStamp));
                    long newSyncTime = cursor.getLong(cursor.getColumnIndexOrThrow(Character.syncTime));

                    String guildSummary = cursor.getString(cursor.getColumnIndexOrThrow(Character.guildSummary));

                    newValue.put(Character.joinedCountryCode, newJoinedCountryCode);
                    newValue.put(Character.region, newRegion);
                    newValue.put(Character.playerId, newPlayerId);
                    newValue.put(Character.worldId, newWorldId);
                    newValue.put(Character.representative, newRepresentative);
                    newValue.put(Character.profileName, newProfileName);
                    newValue.put(Character.greeting, newGreeting);
                    newValue.put(Character.lv, newLv);
                    newValue.put(Character.characterId, newCharacterId);
                    newValue.put(Character.profileSeq, newProfileSeq);
                    newValue.put(Character.profileId, newProfileId);
                    newValue.put(Character.extraInfo, newExtraInfo);
                    newValue.put(Character.profileImgURL, newProfileImgURL);
                    newValue.put(Character.accessTime, newAccessTime);
                    newValue.put(Character.gameAccessUtcTimeStamp, newGameAccessUtcTimeStamp);
                    newValue.put(Character.pCreateUtcTimeStamp, newPCreateUtcTimeStamp);
                    newValue.put(Character.pModifyUtcTimeStamp, newPModifyUtcTimeStamp);
                    newValue.put(Character.createUtcTimeStamp, newCreateUtcTimeStamp);
                    newValue.put(Character.modifyUtcTimeStamp, newModifyUtcTimeStamp);
                    newValue.put(Character.syncTime, newSyncTime);

                    // Parsed as in the other lookups; an invalid or empty summary leaves the key
                    // as earlier rows set it.
                    if (!TextUtils.isEmpty(guildSummary)) {
                        try {
                            Map<String, Object> newMap = new HashMap<String, Object>();
                            JSONObject newObj = new JSONObject(guildSummary);
                            for (Iterator itr = newObj.keys(); itr.hasNext();) {
                                String key = (String)itr.next();
                                newMap.put(key, newObj.get(key));
                            }

                            if (!newMap.isEmpty()) {
                                newValue.put(Character.guildSummary, newMap);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                cursor.close();

                // Empty when no row matched.
                return newValue;
            }
        };

        // Queued behind any earlier requests, so writes still pending are applied before this
        // read.
        Future<Map<String, Object>> future = executorService.submit(callback);
        try {
            // Blocks the calling thread until the worker has run every earlier task and then this
            // one.
            return future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Reached only after an exception; the caller gets the same empty map as for a character
        // that is not cached.
        return bufferedMap;
    }

    /**
     * Queues a lookup of a player's characters: all of them when characterId is empty, or the
     * single keyed row otherwise. The listener receives them as a list under "resultData".
     */
    public int getCharacter(@NonNull final String playerId, @Nullable final String characterId, final @NonNull ProfileDataHelperListener listener)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

                String[] projection = {
                        Character.joinedCountryCode,
                        Character.region,
                        Character.playerId,
                        Character.worldId,
                        Character.representative,
                        Character.profileName,
                        Character.greeting,
                        Character.lv,
                        Character.characterId,
                        Character.profileSeq,
                        Character.profileId,
                        Character.extraInfo,
                        Character.profileImgURL,
                        Character.accessTime,
                        Character.gameAccessUtcTimeStamp,
                        Character.pCreateUtcTimeStamp,
                        Character.pModifyUtcTimeStamp,
                        Character.createUtcTimeStamp,
                        Character.modifyUtcTimeStamp,
                        Character.syncTime,
                        Character.guildSummary
                };

                String selection = null;
                String[] selectionArgs= null;
                // An empty characterId matches on the playerId column, returning every row of the
                // player, including the one keyed by the bare playerId.
                if (TextUtils.isEmpty(characterId)) {
                    selection = String.format("%s=?", Character.playerId);
                    selectionArgs = new String[] {
                            playerId
                    };
                }
                else {
                    // With both ids given, the lookup uses the exact key and returns at most one
                    // row.
                    String id = makeIdForCharacter(playerId, characterId);
                    selection = String.format("%s=?", Character.id);
                    selectionArgs = new String[] {
                            id
                    };
                }

                // Issue SQL statement.
                Cursor cursor = db.query(
                        Character.TABLE_NAME,             // The table to query
                        projection,     // The columns to return
                        selection, // The columns for the WHERE clause
                        selectionArgs,      // The values for the WHERE clause
                        null,           // don't group the rows
                        null,           // don't filter by row groups
                        null            // The sort order
                );

                Map<String, Object> result= new HashMap<String, Object>();
                // Unlike getCharacterValue, each row keeps its own map in this list.
                List<Map<String, Object>> characters = new ArrayList<Map<String, Object>>();
                while(cursor.moveToNext())
                {
                    String newJoinedCountryCode = cursor.getString(cursor.getColumnIndexOrThrow(Character.joinedCountryCode));
                    String newRegion = cursor.getString(cursor.getColumnIndexOrThrow(Character.region));
                    String newPlayerId = cursor.getString(cursor.getColumnIndexOrThrow(Character.playerId));
                    String newWorldId = cursor.getString(cursor.getColumnIndexOrThrow(Character.worldId));
                    String newRepresentative = cursor.getString(cursor.getColumnIndexOrThrow(Character.representative));
                    String newProfileName = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileName));
                    String newGreeting = cursor.getString(cursor.getColumnIndexOrThrow(Character.greeting));
                    int newLv = cursor.getInt(cursor.getColumnIndexOrThrow(Character.lv));
                    String newCharacterId = cursor.getString(cursor.getColumnIndexOrThrow(Character.characterId));
                    String newProfileSeq = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileSeq));
                    String newProfileId = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileId));
                    String newExtraInfo = cursor.getString(cursor.getColumnIndexOrThrow(Character.extraInfo));
                    String newProfileImgURL = cursor.getString(cursor.getColumnIndexOrThrow(Character.profileImgURL));
                    long newAccessTime = cursor.getLong(cursor.getColumnIndexOrThrow(Character.accessTime));
                    long newGameAccessUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.gameAccessUtcTimeStamp));
                    long newPCreateUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.pCreateUtcTimeStamp));
                    long newPModifyUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.pModifyUtcTimeStamp));
                    long newCreateUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.createUtcTimeStamp));
                    long newModifyUtcTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Character.modifyUtcTimeStamp));
                    long newSyncTime = cursor.getLong(cursor.getColumnIndexOrThrow(Character.syncTime));

                    String guildSummary = cursor.getString(cursor.getColumnIndexOrThrow(Character.guildSummary));

                    Map<String, Object> newValue = new HashMap<String, Object>();
                    newValue.put(Character.joinedCountryCode, newJoinedCountryCode);
                    newValue.put(Character.region, newRegion);
                    newValue.put(Character.playerId, newPlayerId);
                    newValue.put(Character.worldId, newWorldId);
                    newValue.put(Character.representative, newRepresentative);
                    newValue.put(Character.profileName, newProfileName);
                    newValue.put(Character.greeting, newGreeting);
                    newValue.put(Character.lv, newLv);
                    newValue.put(Character.characterId, newCharacterId);
                    newValue.put(Character.profileSeq, newProfileSeq);
                    newValue.put(Character.profileId, newProfileId);
                    newValue.put(Character.extraInfo, newExtraInfo);
                    newValue.put(Character.profileImgURL, newProfileImgURL);
                    newValue.put(Character.accessTime, newAccessTime);
                    newValue.put(Character.gameAccessUtcTimeStamp, newGameAccessUtcTimeStamp);
                    newValue.put(Character.pCreateUtcTimeStamp, newPCreateUtcTimeStamp);
                    newValue.put(Character.pModifyUtcTimeStamp, newPModifyUtcTimeStamp);
                    newValue.put(Character.createUtcTimeStamp, newCreateUtcTimeStamp);
                    newValue.put(Character.modifyUtcTimeStamp, newModifyUtcTimeStamp);
                    newValue.put(Character.syncTime, newSyncTime);

                    // Parsed the same way as in the bulk lookups.
                    if (!TextUtils.isEmpty(guildSummary)) {
                        try {
                            Map<String, Object> newMap = new HashMap<String, Object>();
                            JSONObject newObj = new JSONObject(guildSummary);
                            for (Iterator itr = newObj.keys(); itr.hasNext();) {
                                String key = (String)itr.next();
                                newMap.put(key, newObj.get(key));
                            }

                            if (!newMap.isEmpty()) {
                                newValue.put(Character.guildSummary, newMap);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    characters.add(newValue);
                }
                cursor.close();

                // Present even when empty, so callers can read it without checking for a missing
                // key.
                result.put("resultData", characters);
                listener.onResult(result);
            }
        };
        executorService.execute(runnable);
        return 1;
    }
}
