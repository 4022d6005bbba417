/*
 * Stores character profiles, guilds, per-guild message summaries and chat messages in a local
 * SQLite file, turning rows into Talk and TalkSession objects and back. DBHelper creates five
 * fixed tables on first open; on any version change it drops every table in the file and rebuilds
 * those five. Message storage is set up per character and room: selectMessageTable creates a
 * message table, a pending-send table, an FTS4 index over payloads and a delete trigger. It keeps
 * their quoted names in static fields that the message methods read at call time. Because those
 * names are shared by every DataContext instance, selectMessageTable has to run before the message
 * methods, and most of them return an empty result or do nothing while the names are empty.
 * Profile and message reads resolve related guilds and profiles with further queries, so list
 * reads issue extra queries per row.
 */
package com.zalvovan.bnsmw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zalvovan.Guild;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every public method runs its SQL synchronously on the calling thread through the two handles
 * below. Fixed tables are keyed by character id or guild id and written with replace, so a second
 * write for the same key overwrites the first. Message tables are named at run time per character
 * and room and reached only through the static names in MessageEntry and TempMessageEntry.
 */
public class DataContext {
    /**
     * Handle used by every query method. After the constructor it normally refers to the same open
     * database as writableDatabase, because getReadableDatabase hands back the writable database
     * once that is open.
     */
    private SQLiteDatabase readableDatabase;
    /**
     * Handle used for replace, update, delete and execSQL, including the CREATE TABLE, CREATE
     * VIRTUAL TABLE and CREATE TRIGGER statements that selectMessageTable issues for each new
     * room.
     */
    private SQLiteDatabase writableDatabase;
    /**
     * Package-private. It owns the database file and, when the constructor opens it, decides
     * whether onCreate, onUpgrade or onDowngrade runs.
     */
    DBHelper dbHelper;

    /**
     * Owns the schema of the five fixed tables. Opening a file whose stored version differs from
     * DATABASE_VERSION sends control to onUpgrade or onDowngrade, and both rebuild from scratch.
     * Raising the version therefore discards all local data, including every per-room message,
     * pending-send and FTS table.
     */
    public class DBHelper extends SQLiteOpenHelper {

        /**
         * Raising this value makes the next open run onUpgrade, which drops every table. No rows
         * are carried across versions.
         */
        public static final int DATABASE_VERSION = 1;
        public static final String DATABASE_NAME = "RevolutionJapan.db";

        /**
         * An instance field, not static. Its text is built from MessageEntry.TABLE_NAME at the
         * moment each DBHelper is constructed, so later calls to selectMessageTable do not change
         * it.
         */
        private final String SQL_DELETE_MESSAGE_ENTRIES =
                "DROP TABLE IF EXISTS " + DataContext.MessageEntry.TABLE_NAME;

        /**
         * Profile rows are keyed by characterId, so replace overwrites a character's earlier row.
         * Unlike MyProfile, this table has no serverId column. onlineGame is NUMERIC and holds the
         * 1 or 0 that ContentValues stores for a Boolean; readers treat any value above 0 as
         * online.
         */
        private static final String SQL_CREATE_PROFILE_ENTRIES =
                "CREATE TABLE " + DataContext.ProfileEntry.TABLE_NAME + " (" +
                        DataContext.ProfileEntry.COLUMN_NAME_CHARACTER_ID + " TEXT PRIMARY KEY," +
                        DataContext.ProfileEntry.COLUMN_NAME_PLAYER_ID + " TEXT," +
                        DataContext.ProfileEntry.COLUMN_NAME_NICKNAME + " TEXT," +
                        DataContext.ProfileEntry.COLUMN_NAME_LEVEL + " INTEGER," +
                        DataContext.ProfileEntry.COLUMN_NAME_TRIBE + " TEXT," +
                        DataContext.ProfileEntry.COLUMN_NAME_JOB + " TEXT," +
                        DataContext.ProfileEntry.COLUMN_NAME_ONLINE_GAME + " NUMERIC," +
                        DataContext.ProfileEntry.COLUMN_NAME_LAST_CONNECTION_TIME + " INTEGER," +
                        DataContext.ProfileEntry.COLUMN_NAME_GUILD_ID + " TEXT," +
                        DataContext.ProfileEntry.COLUMN_NAME_GUILD_MEMBER_GRADE + " TEXT," +
                        DataContext.ProfileEntry.COLUMN_NAME_PROFILE_IMAGE + " TEXT," +
                        DataContext.ProfileEntry.COLUMN_NAME_SERVER_NAME + " TEXT" +
                        ")";

        private static final String SQL_DELETE_PROFILE_ENTRIES =
                "DROP TABLE IF EXISTS " + DataContext.ProfileEntry.TABLE_NAME;

        /**
         * Same columns as Profile plus serverId. readMyProfile resolves the guild of these rows
         * from MyGuild rather than from Guild, so the two profile tables also point at separate
         * guild tables.
         */
        private static final String SQL_CREATE_MY_PROFILE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + DataContext.MyProfileEntry.TABLE_NAME + " (" +
                        DataContext.MyProfileEntry.COLUMN_NAME_CHARACTER_ID + " TEXT PRIMARY KEY," +
                        DataContext.MyProfileEntry.COLUMN_NAME_PLAYER_ID + " TEXT," +
                        DataContext.MyProfileEntry.COLUMN_NAME_NICKNAME + " TEXT," +
                        DataContext.MyProfileEntry.COLUMN_NAME_LEVEL + " INTEGER," +
                        DataContext.MyProfileEntry.COLUMN_NAME_TRIBE + " TEXT," +
                        DataContext.MyProfileEntry.COLUMN_NAME_JOB + " TEXT," +
                        DataContext.MyProfileEntry.COLUMN_NAME_ONLINE_GAME + " NUMERIC," +
                        DataContext.MyProfileEntry.COLUMN_NAME_LAST_CONNECTION_TIME + " INTEGER," +
                        DataContext.MyProfileEntry.COLUMN_NAME_GUILD_ID + " TEXT," +
                        DataContext.MyProfileEntry.COLUMN_NAME_GUILD_MEMBER_GRADE + " TEXT," +
                        DataContext.MyProfileEntry.COLUMN_NAME_PROFILE_IMAGE + " TEXT," +
                        DataContext.MyProfileEntry.COLUMN_NAME_SERVER_ID + " TEXT," +
                        DataContext.MyProfileEntry.COLUMN_NAME_SERVER_NAME + " TEXT" +
                        ")";

        private static final String SQL_DELETE_MY_PROFILE_ENTRIES =
                "DROP TABLE IF EXISTS " + DataContext.MyProfileEntry.TABLE_NAME;

        /**
         * MyGuild keeps four guild fields keyed by guildId. The notice and master fields exist
         * only in the Guild table, so a guild read through readMyGuild never carries them.
         */
        private static final String SQL_CREATE_MY_GUILD_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + DataContext.MyGuildEntry.TABLE_NAME + " (" +
                        DataContext.MyGuildEntry.COLUMN_NAME_GUILD_ID + " TEXT PRIMARY KEY," +
                        DataContext.MyGuildEntry.COLUMN_NAME_GUILD_NAME + " TEXT," +
                        DataContext.MyGuildEntry.COLUMN_NAME_GUILD_IMAGE + " TEXT," +
                        DataContext.MyGuildEntry.COLUMN_NAME_SERVER_NAME + " TEXT" +
                        ")";

        private static final String SQL_DELETE_MY_GUILD_ENTRIES =
                "DROP TABLE IF EXISTS " + DataContext.MyGuildEntry.TABLE_NAME;

        /**
         * Guild holds the full seven-field guild record that readGuild reads back. It is keyed by
         * guildId, so insertGuild replaces any earlier copy of the same guild.
         */
        private static final String SQL_CREATE_GUILD_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + DataContext.GuildEntry.TABLE_NAME + " (" +
                        DataContext.GuildEntry.COLUMN_NAME_GUILD_ID + " TEXT PRIMARY KEY," +
                        DataContext.GuildEntry.COLUMN_NAME_GUILD_NAME + " TEXT," +
                        DataContext.GuildEntry.COLUMN_NAME_GUILD_IMAGE + " TEXT," +
                        DataContext.GuildEntry.COLUMN_NAME_NOTICE + " TEXT," +
                        DataContext.GuildEntry.COLUMN_NAME_SERVER_NAME + " TEXT," +
                        DataContext.GuildEntry.COLUMN_NAME_MASTER_ID + " TEXT," +
                        DataContext.GuildEntry.COLUMN_NAME_MASTER_NAME + " TEXT" +
                        ")";

        private static final String SQL_DELETE_GUILD_ENTRIES =
                "DROP TABLE IF EXISTS " + DataContext.GuildEntry.TABLE_NAME;

        /**
         * One row per guild id. insertSummary replaces the whole row, so the stored unread count
         * and last-message fields are whatever the latest call supplied, not an accumulation.
         */
        private static final String SQL_CREATE_SUMMARY_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + DataContext.SummaryEntry.TABLE_NAME + " (" +
                        DataContext.SummaryEntry.COLUMN_NAME_GUILD_ID + " TEXT PRIMARY KEY," +
                        DataContext.SummaryEntry.COLUMN_NAME_LAST_MESSAGE_ID + " INTEGER," +
                        DataContext.SummaryEntry.COLUMN_NAME_LAST_MESSAGE_CONTENT_TYPE + " INTEGER," +
                        DataContext.SummaryEntry.COLUMN_NAME_LAST_MESSAGE_TYPE + " INTEGER," +
                        DataContext.SummaryEntry.COLUMN_NAME_LAST_MESSAGE_TEXT + " TEXT," +
                        DataContext.SummaryEntry.COLUMN_NAME_LAST_MESSAGE_TIMESTAMP + " INTEGER," +
                        DataContext.SummaryEntry.COLUMN_NAME_UNREAD_COUNT + " INTEGER" +
                        ")";

        private static final String SQL_DELETE_SUMMARY_ENTRIES =
                "DROP TABLE IF EXISTS " + DataContext.SummaryEntry.TABLE_NAME;

        /**
         * Passes a null CursorFactory, so queries get the default cursor type, along with the
         * fixed file name and version. The file itself is opened on the first getWritableDatabase
         * or getReadableDatabase call, which the DataContext constructor makes.
         */
        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs when the file has no schema yet. It creates only the fixed tables; message,
         * pending-send and FTS tables come into being later, one set per character and room, in
         * selectMessageTable.
         */
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DataContext.DBHelper.SQL_CREATE_PROFILE_ENTRIES);
            db.execSQL(DataContext.DBHelper.SQL_CREATE_MY_PROFILE_ENTRIES);
            db.execSQL(DataContext.DBHelper.SQL_CREATE_MY_GUILD_ENTRIES);
            db.execSQL(DataContext.DBHelper.SQL_CREATE_GUILD_ENTRIES);
            db.execSQL(DataContext.DBHelper.SQL_CREATE_SUMMARY_ENTRIES);
        }

        /**
         * Reads the name of every table listed in sqlite_master into a list, drops each one, then
         * calls onCreate. All names are collected before any table is dropped. Per-room message,
         * pending-send and FTS tables are dropped along with the fixed ones, but only the five
         * fixed tables are created again here.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            List<String> tables = new ArrayList<String>();
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
            Iterator<String> it = tables.iterator();
            while (it.hasNext()) {
                String table = it.next();
                String sql = "DROP TABLE IF EXISTS " + table;
                db.execSQL(sql);
            }
            onCreate(db);
        }

        /**
         * A lower stored version gets the same drop-and-recreate treatment as a higher one, so
         * opening the file under any other version loses its contents.
         */
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Column names shared by the Profile CREATE statement, insertProfile, leaveGuild and the
     * profile readers. Renaming a constant changes both the schema text and every query, while an
     * existing file keeps its old column names until a version change rebuilds it.
     */
    public static class ProfileEntry implements BaseColumns {
        public static final String TABLE_NAME = "Profile";
        public static final String COLUMN_NAME_CHARACTER_ID = "characterId";
        public static final String COLUMN_NAME_PLAYER_ID = "playerId";
        public static final String COLUMN_NAME_NICKNAME = "nickname";
        public static final String COLUMN_NAME_LEVEL = "level";
        public static final String COLUMN_NAME_TRIBE = "tribe";
        public static final String COLUMN_NAME_JOB = "job";
        public static final String COLUMN_NAME_ONLINE_GAME = "onlineGame";
        public static final String COLUMN_NAME_LAST_CONNECTION_TIME = "lastConnectionTime";
        public static final String COLUMN_NAME_GUILD_ID = "guildId";
        public static final String COLUMN_NAME_GUILD_MEMBER_GRADE = "guildMemberGrade";
        public static final String COLUMN_NAME_PROFILE_IMAGE = "profileImage";
        public static final String COLUMN_NAME_SERVER_NAME = "serverName";
    }

    /**
     * Column names for MyProfile. They match ProfileEntry apart from the extra serverId column.
     */
    public static class MyProfileEntry implements BaseColumns {
        public static final String TABLE_NAME = "MyProfile";
        public static final String COLUMN_NAME_CHARACTER_ID = "characterId";
        public static final String COLUMN_NAME_PLAYER_ID = "playerId";
        public static final String COLUMN_NAME_NICKNAME = "nickname";
        public static final String COLUMN_NAME_LEVEL = "level";
        public static final String COLUMN_NAME_TRIBE = "tribe";
        public static final String COLUMN_NAME_JOB = "job";
        public static final String COLUMN_NAME_ONLINE_GAME = "onlineGame";
        public static final String COLUMN_NAME_LAST_CONNECTION_TIME = "lastConnectionTime";
        public static final String COLUMN_NAME_GUILD_ID = "guildId";
        public static final String COLUMN_NAME_GUILD_MEMBER_GRADE = "guildMemberGrade";
        public static final String COLUMN_NAME_PROFILE_IMAGE = "profileImage";
        public static final String COLUMN_NAME_SERVER_ID = "serverId";
        public static final String COLUMN_NAME_SERVER_NAME = "serverName";
    }

    /**
     * Column names for MyGuild, used by insertMyGuild, readMyGuild and deleteMyGuild.
     */
    public static class MyGuildEntry implements BaseColumns {
        public static final String TABLE_NAME = "MyGuild";
        public static final String COLUMN_NAME_GUILD_ID = "guildId";
        public static final String COLUMN_NAME_GUILD_NAME = "guildName";
        public static final String COLUMN_NAME_GUILD_IMAGE = "guildImage";
        public static final String COLUMN_NAME_SERVER_NAME = "serverName";
    }

    /**
     * Column names for Guild, used by insertGuild and readGuild.
     */
    public static class GuildEntry implements BaseColumns {
        public static final String TABLE_NAME = "Guild";
        public static final String COLUMN_NAME_GUILD_ID = "guildId";
        public static final String COLUMN_NAME_GUILD_NAME = "guildName";
        public static final String COLUMN_NAME_GUILD_IMAGE = "guildImage";
        public static final String COLUMN_NAME_NOTICE = "notice";
        public static final String COLUMN_NAME_SERVER_NAME = "serverName";
        public static final String COLUMN_NAME_MASTER_ID = "masterId";
        public static final String COLUMN_NAME_MASTER_NAME = "masterName";
    }

    /**
     * Column names for Summary, used by insertSummary and readSummary in the same seven-column
     * order.
     */
    public static class SummaryEntry implements BaseColumns {
        public static final String TABLE_NAME = "Summary";
        public static final String COLUMN_NAME_GUILD_ID = "guildId";
        public static final String COLUMN_NAME_LAST_MESSAGE_ID = "lastMessageId";
        public static final String COLUMN_NAME_LAST_MESSAGE_CONTENT_TYPE = "lastMessageContentType";
        public static final String COLUMN_NAME_LAST_MESSAGE_TYPE = "lastMessageType";
        public static final String COLUMN_NAME_LAST_MESSAGE_TEXT = "lastMessageText";
        public static final String COLUMN_NAME_LAST_MESSAGE_TIMESTAMP = "lastMessageTimeStamp";
        public static final String COLUMN_NAME_UNREAD_COUNT = "unreadCount";
    }

    /**
     * The table names here are static and mutable. selectMessageTable fills them for one character
     * and room, setMessageTableNameEmpty clears them, and the message methods read them at call
     * time. They hold already-quoted identifiers, so they are spliced straight into SQL text.
     */
    public static class MessageEntry implements BaseColumns {
        public static String TABLE_NAME = "";
        /**
         * Name of the FTS4 index over message payloads. Its docid equals each message row's
         * messageIndex, so the search methods select docids from it and match them against
         * messageIndex in the message table.
         */
        public static String FTS_TABLE_NAME = "";
        public static final String COLUMN_NAME_INDEX = "messageIndex";
        public static final String COLUMN_NAME_ROOMTAG = "roomTag";
        public static final String COLUMN_NAME_MESSAGE_TYPE = "messageType";
        public static final String COLUMN_NAME_CONTENT_TYPE = "contentType";
        /**
         * The only column the FTS index covers. Searches through the index see payload text and
         * nothing else.
         */
        public static final String COLUMN_NAME_PAYLOAD = "payload";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_CHARACTER_ID = "characterId";
    }

    /**
     * Pending-send messages are keyed by (clientIndex, roomTag). The quoted table name is set by
     * selectMessageTable together with the message table name and cleared with it.
     */
    public static class TempMessageEntry implements BaseColumns {
        public static String TABLE_NAME = "";
        public static final String COLUMN_NAME_CLIENT_INDEX = "clientIndex";
        public static final String COLUMN_NAME_ROOMTAG = "roomTag";
        public static final String COLUMN_NAME_CONTENT_TYPE = "contentType";
        public static final String COLUMN_NAME_PAYLOAD = "payload";
        public static final String COLUMN_NAME_CHARACTER_ID = "characterId";
        public static final String COLUMN_NAME_MESSAGE_STATE = "messageState";
    }

    /**
     * Opening the writable database first is what creates or upgrades the file through DBHelper.
     * Both handles are kept open for the object's lifetime.
     */
    public DataContext(Context context) {
        this.dbHelper = new DBHelper(context);
        this.writableDatabase = this.dbHelper.getWritableDatabase();
        this.readableDatabase = this.dbHelper.getReadableDatabase();
    }

    /**
     * A null profile is ignored. replace deletes any row with the same characterId and inserts a
     * fresh one, so a column not put here becomes NULL rather than keeping its old value. A
     * profile without a guild, or whose guild has a null id, therefore stores guildId as NULL,
     * which readGuildMembers does not match.
     */
    public void insertProfile(TalkSession.TalkProfile profile) {
        if (profile == null) {
            return;
        }
        ContentValues values = new ContentValues();

        values.put(ProfileEntry.COLUMN_NAME_CHARACTER_ID, profile.getCharacterID());
        values.put(ProfileEntry.COLUMN_NAME_PLAYER_ID, profile.getPlayerID());
        values.put(ProfileEntry.COLUMN_NAME_NICKNAME, profile.getNickname());
        values.put(ProfileEntry.COLUMN_NAME_LEVEL, profile.getLevel());
        values.put(ProfileEntry.COLUMN_NAME_TRIBE, profile.getTribe());
        values.put(ProfileEntry.COLUMN_NAME_JOB, profile.getJob());
        values.put(ProfileEntry.COLUMN_NAME_ONLINE_GAME, profile.isOnlineGame());
        values.put(ProfileEntry.COLUMN_NAME_LAST_CONNECTION_TIME, profile.getLastPlayTime());
        // Both the guild and its id must be present; otherwise guildId is left out of the values.
        // Example: a stored row for c1 with guildId g7, followed by insertProfile for c1 with no
        // guild, leaves c1 with guildId NULL.
        if (profile.getGuild() != null && profile.getGuild().getGuildId() != null) {
            values.put(ProfileEntry.COLUMN_NAME_GUILD_ID, profile.getGuild().getGuildId());
        }
        values.put(ProfileEntry.COLUMN_NAME_GUILD_MEMBER_GRADE, profile.getGuildMemberGrade());
        values.put(ProfileEntry.COLUMN_NAME_PROFILE_IMAGE, profile.getProfileImageUrl());
        values.put(ProfileEntry.COLUMN_NAME_SERVER_NAME, profile.getServerName());

        this.writableDatabase.replace(ProfileEntry.TABLE_NAME, null, values);
    }

    /**
     * Writes only when no Profile row exists yet for the character id; an existing row, even an
     * outdated one, is kept as it is. The existence check goes through readProfile, which may also
     * query Guild, and the check and the write are separate statements.
     */
    public void insertProfileNotUpdate(TalkSession.TalkProfile profile) {
        if (profile == null) {
            return;
        }
        TalkSession.TalkProfile oldProfile = readProfile(profile.getCharacterID());
        if (oldProfile != null) {
            return;
        }
        // From here the row is built exactly as in insertProfile. A change to one column list
        // needs the same change in the other.
        ContentValues values = new ContentValues();

        values.put(ProfileEntry.COLUMN_NAME_CHARACTER_ID, profile.getCharacterID());
        values.put(ProfileEntry.COLUMN_NAME_PLAYER_ID, profile.getPlayerID());
        values.put(ProfileEntry.COLUMN_NAME_NICKNAME, profile.getNickname());
        values.put(ProfileEntry.COLUMN_NAME_LEVEL, profile.getLevel());
        values.put(ProfileEntry.COLUMN_NAME_TRIBE, profile.getTribe());
        values.put(ProfileEntry.COLUMN_NAME_JOB, profile.getJob());
        values.put(ProfileEntry.COLUMN_NAME_ONLINE_GAME, profile.isOnlineGame());
        values.put(ProfileEntry.COLUMN_NAME_LAST_CONNECTION_TIME, profile.getLastPlayTime());
        if (profile.getGuild() != null && profile.getGuild().getGuildId() != null) {
            values.put(ProfileEntry.COLUMN_NAME_GUILD_ID, profile.getGuild().getGuildId());
        }
        values.put(ProfileEntry.COLUMN_NAME_GUILD_MEMBER_GRADE, profile.getGuildMemberGrade());
        values.put(ProfileEntry.COLUMN_NAME_PROFILE_IMAGE, profile.getProfileImageUrl());
        values.put(ProfileEntry.COLUMN_NAME_SERVER_NAME, profile.getServerName());

        this.writableDatabase.replace(ProfileEntry.TABLE_NAME, null, values);
    }

    /**
     * Marks the character as guildless by storing the empty string in guildId together with the
     * current nickname. update changes only those three columns on an existing row. When update
     * reports 0 changed rows, replace inserts a new row holding just these three columns, with
     * every other column NULL.
     */
    public void leaveGuild(TalkSession.TalkProfile profile) {
        ContentValues values = new ContentValues();

        values.put(ProfileEntry.COLUMN_NAME_CHARACTER_ID, profile.getCharacterID());
        values.put(ProfileEntry.COLUMN_NAME_NICKNAME, profile.getNickname());
        // empty guild id
        values.put(ProfileEntry.COLUMN_NAME_GUILD_ID, "");

        String selection = ProfileEntry.COLUMN_NAME_CHARACTER_ID + " = ?";
        String[] selectionArgs = { profile.getCharacterID() };
        // update returns the number of rows it changed; 0 means no Profile row for this character
        // id existed yet.
        if (this.writableDatabase.update(ProfileEntry.TABLE_NAME, values, selection, selectionArgs) == 0) {
            this.writableDatabase.replace(ProfileEntry.TABLE_NAME, null, values);
        }
    }

    /**
     * A null guild is ignored. Otherwise all seven fields replace the Guild row keyed by the guild
     * id.
     */
    public void insertGuild(Talk.Guild guild) {
        if (guild == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(GuildEntry.COLUMN_NAME_GUILD_ID, guild.getGuildId());
        values.put(GuildEntry.COLUMN_NAME_GUILD_NAME, guild.getName());
        values.put(GuildEntry.COLUMN_NAME_GUILD_IMAGE, guild.getGuildImage());
        values.put(GuildEntry.COLUMN_NAME_NOTICE, guild.getNotice());
        values.put(GuildEntry.COLUMN_NAME_SERVER_NAME, guild.getServerName());
        values.put(GuildEntry.COLUMN_NAME_MASTER_ID, guild.getMasterId());
        values.put(GuildEntry.COLUMN_NAME_MASTER_NAME, guild.getMasterName());

        this.writableDatabase.replace(GuildEntry.TABLE_NAME, null, values);
    }

    /**
     * Returns null for a null id or when no row matches. guildId is the primary key, so at most
     * one row comes back and only the first is read. readProfile passes whatever guildId a profile
     * row holds. A NULL there gives null before any query runs, and an empty id finds a row only
     * if a guild was stored under that id.
     */
    public Talk.Guild readGuild(String guildId) {
        if (guildId == null) {
            return null;
        }
        String[] projection = {
                GuildEntry.COLUMN_NAME_GUILD_ID,
                GuildEntry.COLUMN_NAME_GUILD_NAME,
                GuildEntry.COLUMN_NAME_GUILD_IMAGE,
                GuildEntry.COLUMN_NAME_NOTICE,
                GuildEntry.COLUMN_NAME_SERVER_NAME,
                GuildEntry.COLUMN_NAME_MASTER_ID,
                GuildEntry.COLUMN_NAME_MASTER_NAME
        };

        String selection = GuildEntry.COLUMN_NAME_GUILD_ID + " = ?";
        String[] selectionArgs = { guildId };

        Cursor cursor = this.readableDatabase.query(
                GuildEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        Talk.Guild guild = null;

        if (cursor.moveToFirst()) {
            String getGuildId = cursor.getString(cursor.getColumnIndexOrThrow(GuildEntry.COLUMN_NAME_GUILD_ID));
            String guildName = cursor.getString(cursor.getColumnIndexOrThrow(GuildEntry.COLUMN_NAME_GUILD_NAME));
            String guildImageUrl = cursor.getString(cursor.getColumnIndexOrThrow(GuildEntry.COLUMN_NAME_GUILD_IMAGE));
            String guildNotice = cursor.getString(cursor.getColumnIndexOrThrow(GuildEntry.COLUMN_NAME_NOTICE));
            String getServerName = cursor.getString(cursor.getColumnIndexOrThrow(GuildEntry.COLUMN_NAME_SERVER_NAME));
            String getMasterId = cursor.getString(cursor.getColumnIndexOrThrow(GuildEntry.COLUMN_NAME_MASTER_ID));
            String getMasterName = cursor.getString(cursor.getColumnIndexOrThrow(GuildEntry.COLUMN_NAME_MASTER_NAME));

            guild = Talk.Guild.newBuilder()
                    .setGuildId(getGuildId)
                    .setName(guildName)
                    .setGuildImage(guildImageUrl)
                    .setNotice(guildNotice)
                    .setServerName(getServerName)
                    .setMasterID(getMasterId)
                    .setMasterName(getMasterName)
                    .build();
        }

        cursor.close();

        return guild;
    }

    /**
     * Returns the Profile rows whose guildId equals the guild's id, or null when the guild is null
     * or no row matches, so callers must check for null rather than for an empty list. Each
     * profile is given the passed-in guild object instead of a fresh readGuild lookup, so every
     * member carries whatever fields that object holds.
     */
    public List<TalkSession.TalkProfile> readGuildMembers(Talk.Guild guild) {
        if (guild == null) {
            return null;
        }
        String[] projection = {
                ProfileEntry.COLUMN_NAME_CHARACTER_ID,
                ProfileEntry.COLUMN_NAME_PLAYER_ID,
                ProfileEntry.COLUMN_NAME_NICKNAME,
                ProfileEntry.COLUMN_NAME_LEVEL,
                ProfileEntry.COLUMN_NAME_TRIBE,
                ProfileEntry.COLUMN_NAME_JOB,
                ProfileEntry.COLUMN_NAME_ONLINE_GAME,
                ProfileEntry.COLUMN_NAME_LAST_CONNECTION_TIME,
                ProfileEntry.COLUMN_NAME_GUILD_ID,
                ProfileEntry.COLUMN_NAME_GUILD_MEMBER_GRADE,
                ProfileEntry.COLUMN_NAME_PROFILE_IMAGE,
                ProfileEntry.COLUMN_NAME_SERVER_NAME
        };

        String selection = ProfileEntry.COLUMN_NAME_GUILD_ID + " = ?";
        String[] selectionArgs = { guild.getGuildId() };

        Cursor cursor = this.readableDatabase.query(
                ProfileEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        List<TalkSession.TalkProfile> guildMembers = null;

        // A fresh cursor sits before its first row, so the first moveToNext in the loop lands on
        // row one.
        if (cursor != null && cursor.getCount() > 0) {
            guildMembers = new ArrayList<>();
        } else {
            return guildMembers;
        }

        while(cursor.moveToNext()) {
            String profileCharacterId = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_CHARACTER_ID));
            String profilePlayerId = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_PLAYER_ID));
            String profileNickname = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_NICKNAME));
            int profileLevel = cursor.getInt(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_LEVEL));
            String profileTribe = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_TRIBE));
            String profileJob = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_JOB));
            // ContentValues stores a Boolean as 1 or 0, and any value above 0 is read back as
            // online.
            boolean profileOnline = cursor.getInt(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_ONLINE_GAME)) > 0;
            int profileLastConnectionTime = cursor.getInt(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_LAST_CONNECTION_TIME));

            String profileGuildId = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_GUILD_ID));
            String profileGuildMemberGrade = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_GUILD_MEMBER_GRADE));
            String profileProfileImage = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_PROFILE_IMAGE));
            String profileServerName = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_SERVER_NAME));

            TalkSession.TalkProfile profile = com.zalvovan.TalkSession.TalkProfile.newBuilder()
                    .setCharacterID(profileCharacterId)
                    .setPlayerID(profilePlayerId)
                    .setNickname(profileNickname)
                    .setLevel(profileLevel)
                    .setTribe(profileTribe)
                    .setJob(profileJob)
                    .setOnlineGame(profileOnline)
                    .setLastPlayTime(profileLastConnectionTime)
                    .setGuild(guild)
                    .setGuildMemberGrade(profileGuildMemberGrade)
                    .setProfileImageUrl(profileProfileImage)
                    .setServerName(profileServerName)
                    .build();
            guildMembers.add(profile);
        }

        cursor.close();

        return guildMembers;
    }

    /**
     * Null and empty lists are ignored. Each member goes through insertProfile, so null entries
     * are skipped and each profile replaces its own row. The writes are separate statements with
     * no surrounding transaction.
     */
    public void insertGuildMembers(List<TalkSession.TalkProfile> guildMemberList) {
        if (guildMemberList == null || guildMemberList.size() <= 0) {
            return;
        }

        for(TalkSession.TalkProfile member : guildMemberList) {
            insertProfile(member);
        }
    }

    /**
     * A null summary is ignored. Otherwise the row for the summary's guild id is replaced with all
     * seven values.
     */
    public void insertSummary(Guild.Summary summary) {
        if (summary == null) {
            return;
        }

        ContentValues values = new ContentValues();

        values.put(SummaryEntry.COLUMN_NAME_GUILD_ID, summary.getGuildID());
        values.put(SummaryEntry.COLUMN_NAME_LAST_MESSAGE_ID, summary.getLastMessageIndex());
        values.put(SummaryEntry.COLUMN_NAME_LAST_MESSAGE_CONTENT_TYPE, summary.getLaseMessageContentType());
        values.put(SummaryEntry.COLUMN_NAME_LAST_MESSAGE_TYPE, summary.getLaseMessageType());
        values.put(SummaryEntry.COLUMN_NAME_LAST_MESSAGE_TEXT, summary.getLastMessageText());
        values.put(SummaryEntry.COLUMN_NAME_LAST_MESSAGE_TIMESTAMP, summary.getLastMessageTimeStamp());
        values.put(SummaryEntry.COLUMN_NAME_UNREAD_COUNT, summary.getUnreadCount());

        this.writableDatabase.replace(SummaryEntry.TABLE_NAME, null, values);
    }

    /**
     * Returns null for a null id or when the guild has no summary row. Otherwise the seven columns
     * go to the Guild.Summary constructor in the order insertSummary wrote them, with the message
     * id and timestamp read as long.
     */
    public Guild.Summary readSummary(String guildId) {
        if (guildId == null) {
            return null;
        }
        String[] projection = {
                SummaryEntry.COLUMN_NAME_GUILD_ID,
                SummaryEntry.COLUMN_NAME_LAST_MESSAGE_ID,
                SummaryEntry.COLUMN_NAME_LAST_MESSAGE_CONTENT_TYPE,
                SummaryEntry.COLUMN_NAME_LAST_MESSAGE_TYPE,
                SummaryEntry.COLUMN_NAME_LAST_MESSAGE_TEXT,
                SummaryEntry.COLUMN_NAME_LAST_MESSAGE_TIMESTAMP,
                SummaryEntry.COLUMN_NAME_UNREAD_COUNT
        };

        String selection = SummaryEntry.COLUMN_NAME_GUILD_ID + " = ?";
        String[] selectionArgs = { guildId };

        Cursor cursor = this.readableDatabase.query(
                SummaryEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        Guild.Summary summary = null;

        if (cursor.moveToFirst()) {
            String getGuildId = cursor.getString(cursor.getColumnIndexOrThrow(SummaryEntry.COLUMN_NAME_GUILD_ID));
            long lastMessageIndex = cursor.getLong(cursor.getColumnIndexOrThrow(SummaryEntry.COLUMN_NAME_LAST_MESSAGE_ID));
            int lastMessageContentType = cursor.getInt(cursor.getColumnIndexOrThrow(SummaryEntry.COLUMN_NAME_LAST_MESSAGE_CONTENT_TYPE));
            int lastMessageType = cursor.getInt(cursor.getColumnIndexOrThrow(SummaryEntry.COLUMN_NAME_LAST_MESSAGE_TYPE));
            String lastMessageText = cursor.getString(cursor.getColumnIndexOrThrow(SummaryEntry.COLUMN_NAME_LAST_MESSAGE_TEXT));
            long lastMessageTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(SummaryEntry.COLUMN_NAME_LAST_MESSAGE_TIMESTAMP));
            int unreadCount = cursor.getInt(cursor.getColumnIndexOrThrow(SummaryEntry.COLUMN_NAME_UNREAD_COUNT));

            summary = new Guild.Summary(
                    getGuildId,
                    lastMessageIndex,
                    lastMessageContentType,
                    lastMessageType,
                    lastMessageText,
                    lastMessageTimeStamp,
                    unreadCount
            );
        }

        cursor.close();

        return summary;
    }

    /**
     * Looks up one Profile row by character id and, when it is found, resolves its guild with
     * readGuild. A found profile with a guild id therefore costs two queries. Returns null when no
     * row exists. The message readers call this once per message, so a page of 20 messages from
     * readMessageList can run up to 40 extra queries.
     */
    public TalkSession.TalkProfile readProfile(String characterId) {
        String[] projection = {
                ProfileEntry.COLUMN_NAME_CHARACTER_ID,
                ProfileEntry.COLUMN_NAME_PLAYER_ID,
                ProfileEntry.COLUMN_NAME_NICKNAME,
                ProfileEntry.COLUMN_NAME_LEVEL,
                ProfileEntry.COLUMN_NAME_TRIBE,
                ProfileEntry.COLUMN_NAME_JOB,
                ProfileEntry.COLUMN_NAME_ONLINE_GAME,
                ProfileEntry.COLUMN_NAME_LAST_CONNECTION_TIME,
                ProfileEntry.COLUMN_NAME_GUILD_ID,
                ProfileEntry.COLUMN_NAME_GUILD_MEMBER_GRADE,
                ProfileEntry.COLUMN_NAME_PROFILE_IMAGE,
                ProfileEntry.COLUMN_NAME_SERVER_NAME
        };

        String selection = ProfileEntry.COLUMN_NAME_CHARACTER_ID + " = ?";
        String[] selectionArgs = { characterId };

        Cursor cursor = this.readableDatabase.query(
                ProfileEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        TalkSession.TalkProfile profile = null;

        if (cursor.moveToFirst()) {
            String profileCharacterId = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_CHARACTER_ID));
            String profilePlayerId = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_PLAYER_ID));
            String profileNickname = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_NICKNAME));
            int profileLevel = cursor.getInt(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_LEVEL));
            String profileTribe = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_TRIBE));
            String profileJob = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_JOB));
            boolean profileOnline = cursor.getInt(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_ONLINE_GAME)) > 0;
            int profileLastConnectionTime = cursor.getInt(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_LAST_CONNECTION_TIME));

            String profileGuildId = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_GUILD_ID));
            String profileGuildMemberGrade = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_GUILD_MEMBER_GRADE));
            String profileProfileImage = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_PROFILE_IMAGE));
            String profileServerName = cursor.getString(cursor.getColumnIndexOrThrow(ProfileEntry.COLUMN_NAME_SERVER_NAME));

            profile = com.zalvovan.TalkSession.TalkProfile.newBuilder()
                    .setCharacterID(profileCharacterId)
                    .setPlayerID(profilePlayerId)
                    .setNickname(profileNickname)
                    .setLevel(profileLevel)
                    .setTribe(profileTribe)
                    .setJob(profileJob)
                    .setOnlineGame(profileOnline)
                    .setLastPlayTime(profileLastConnectionTime)
                    .setGuild(readGuild(profileGuildId))
                    .setGuildMemberGrade(profileGuildMemberGrade)
                    .setProfileImageUrl(profileProfileImage)
                    .setServerName(profileServerName)
                    .build();
        }

        cursor.close();

        return profile;
    }

    /**
     * Clears all three shared names. Until selectMessageTable runs again, the message and
     * pending-send methods that check for an empty name return their empty result or do nothing.
     * It also makes the next selectMessageTable call re-issue its CREATE statements, because the
     * comparison against the held name no longer matches.
     */
    public void setMessageTableNameEmpty() {
        MessageEntry.TABLE_NAME = "";
        MessageEntry.FTS_TABLE_NAME = "";
        TempMessageEntry.TABLE_NAME = "";
    }
    // table명 지정
    public void selectMessageTable(String characterId, String roomId) {
        // If either argument is empty, the current names stay as they are. Otherwise three quoted
        // names are derived from the pair, and the CREATE statements run only when a name differs
        // from the one already held, so repeated calls for the same room issue no SQL. Example:
        // characterId c1 and roomId r9 give TEMPMESSAGE_c1_r9, MESSAGE_c1_r9 and FTSMessage_c1_r9,
        // each wrapped in double quotes, plus a trigger named MESSAGE_c1_r9_bd.
        if (TextUtils.isEmpty(characterId) || TextUtils.isEmpty(roomId)) {
            return;
        }

        // The comparison uses the quoted form because the static field stores the quoted form.
        String tempMessageTableName = quoteIdentifier("TEMPMESSAGE_" + characterId + "_" + roomId);
        if (TempMessageEntry.TABLE_NAME.equals(tempMessageTableName) == false){
            TempMessageEntry.TABLE_NAME = tempMessageTableName;

            // The composite key lets the same client index appear under different room tags in one
            // table. Pending rows carry no timestamp; messageState holds the value that
            // insertTempMessage and replaceTempMessage write.
            String SQL_CREATE_TEMPMESSAGE_ENTRIES =
                    "CREATE TABLE IF NOT EXISTS " + DataContext.TempMessageEntry.TABLE_NAME + " (" +
                            DataContext.TempMessageEntry.COLUMN_NAME_CLIENT_INDEX + " INTEGER," +
                            DataContext.TempMessageEntry.COLUMN_NAME_ROOMTAG + " TEXT," +
                            DataContext.TempMessageEntry.COLUMN_NAME_CONTENT_TYPE + " INTEGER," +
                            DataContext.TempMessageEntry.COLUMN_NAME_PAYLOAD + " TEXT," +
                            DataContext.TempMessageEntry.COLUMN_NAME_CHARACTER_ID + " TEXT," +
                            DataContext.TempMessageEntry.COLUMN_NAME_MESSAGE_STATE + " INTEGER," +
                            "PRIMARY KEY(" + DataContext.TempMessageEntry.COLUMN_NAME_CLIENT_INDEX +
                            ", " + DataContext.TempMessageEntry.COLUMN_NAME_ROOMTAG + ")" +
                            ")";

            // IF NOT EXISTS keeps the rows of a room that was opened before; switching back to
            // that room only changes the static name.
            this.writableDatabase.execSQL(SQL_CREATE_TEMPMESSAGE_ENTRIES);
        }

        // The unquoted base name is kept because the FTS content option below needs it as a string
        // literal rather than as a quoted identifier.
        String messageTableBaseName = "MESSAGE_" + characterId + "_" + roomId;
        String messageTableName = quoteIdentifier(messageTableBaseName);
        // The message table, its FTS index and its trigger are created together in this branch, so
        // FTS_TABLE_NAME changes only when TABLE_NAME does.
        if (MessageEntry.TABLE_NAME.equals(messageTableName) == false){
            MessageEntry.TABLE_NAME = messageTableName;

            // Keyed on (messageIndex, roomTag). insertMessage also sets each row's rowid to its
            // messageIndex, and both the FTS content link and the trigger rely on that.
            String SQL_CREATE_MESSAGE_ENTRIES =
                    "CREATE TABLE IF NOT EXISTS " + DataContext.MessageEntry.TABLE_NAME + " (" +
                            DataContext.MessageEntry.COLUMN_NAME_INDEX + " INTEGER," +
                            DataContext.MessageEntry.COLUMN_NAME_ROOMTAG + " TEXT," +
                            DataContext.MessageEntry.COLUMN_NAME_MESSAGE_TYPE + " INTEGER," +
                            DataContext.MessageEntry.COLUMN_NAME_CONTENT_TYPE + " INTEGER," +
                            DataContext.MessageEntry.COLUMN_NAME_PAYLOAD + " TEXT," +
                            DataContext.MessageEntry.COLUMN_NAME_TIMESTAMP + " INTEGER," +
                            DataContext.MessageEntry.COLUMN_NAME_CHARACTER_ID + " TEXT," +
                            " PRIMARY KEY(" + DataContext.MessageEntry.COLUMN_NAME_INDEX +
                            ", " + DataContext.MessageEntry.COLUMN_NAME_ROOMTAG + ")" +
                            ")";

            this.writableDatabase.execSQL(SQL_CREATE_MESSAGE_ENTRIES);

            DataContext.MessageEntry.FTS_TABLE_NAME = quoteIdentifier("FTSMessage_" + characterId + "_" + roomId);

            // An external-content FTS4 table stores only the search index and reads payload text
            // from the content table by rowid. sqlEscapeString turns the base name into a
            // single-quoted literal and doubles any single quote inside it.
            String SQL_CREATE_MESSAGE_FTS_ENTRIES =
                    "CREATE VIRTUAL TABLE IF NOT EXISTS " + DataContext.MessageEntry.FTS_TABLE_NAME +
                            " USING fts4 (content=" + DatabaseUtils.sqlEscapeString(messageTableBaseName) +
                            ", " + DataContext.MessageEntry.COLUMN_NAME_PAYLOAD +
                            ")";

            this.writableDatabase.execSQL(SQL_CREATE_MESSAGE_FTS_ENTRIES);

            // keep the full-text index in step with deleted message rows
            this.writableDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS " + quoteIdentifier(messageTableBaseName + "_bd") + " "
                    + "BEFORE DELETE ON " + DataContext.MessageEntry.TABLE_NAME
                    + " FOR EACH ROW BEGIN"
                    + " DELETE FROM " + DataContext.MessageEntry.FTS_TABLE_NAME + " WHERE docid=old." + DataContext.MessageEntry.COLUMN_NAME_INDEX + ";"
                    + " END;"
            );
        }
    }

    /**
     * Wraps a name in double quotes and doubles any double quote inside it, so ids containing
     * spaces, dashes or quotes still form a single SQLite identifier. Example: a"b becomes "a""b"
     * inside the outer pair of quotes.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    // 데이터 삽입
    public long insertMessage(Talk.TalkMessage talkMessage) {
        // Returns -1 without writing when no message table is selected, the message is null, or it
        // carries no profile. Otherwise the row is inserted with CONFLICT_IGNORE. Under that mode
        // insertWithOnConflict returns -1 when a row with the same key already exists, so a
        // message received twice is stored once.
        long newRowId = -1;

        if (TextUtils.isEmpty(MessageEntry.TABLE_NAME) || talkMessage == null) {
            return newRowId;
        }

        if (talkMessage.getTalkProfile() == null) {
            return newRowId;
        }

        ContentValues values = new ContentValues();

        values.put(MessageEntry.COLUMN_NAME_INDEX, talkMessage.getIndex());
        values.put(MessageEntry.COLUMN_NAME_ROOMTAG, talkMessage.getTalkRoom().getRoomTag());
        values.put(MessageEntry.COLUMN_NAME_MESSAGE_TYPE, talkMessage.getMessageType());
        values.put(MessageEntry.COLUMN_NAME_CONTENT_TYPE, talkMessage.getContentType());
        values.put(MessageEntry.COLUMN_NAME_PAYLOAD, talkMessage.getPayload());
        values.put(MessageEntry.COLUMN_NAME_TIMESTAMP, talkMessage.getTimestamp());
        values.put(MessageEntry.COLUMN_NAME_CHARACTER_ID, talkMessage.getTalkProfile().getCharacterID());
        // The row's rowid is its messageIndex, the docid of its FTS row, so the FTS table reads
        // this row when the delete trigger removes that docid.
        values.put("rowid", talkMessage.getIndex());

        // A conflict on the composite key or on the rowid leaves the stored row untouched and
        // yields -1.
        newRowId = this.writableDatabase.insertWithOnConflict(MessageEntry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);

        // Only a newly inserted row with a positive rowid gets an FTS entry, so a duplicate is not
        // indexed twice; a message whose index is 0 is stored with rowid 0 and gets no FTS entry.
        // The INSERT ... SELECT copies the payload that was just stored, with docid set equal to
        // messageIndex.
        if (newRowId > 0) {
            this.writableDatabase.execSQL("INSERT INTO " + MessageEntry.FTS_TABLE_NAME + "(docid, " +
                    MessageEntry.COLUMN_NAME_PAYLOAD + ") SELECT " + MessageEntry.COLUMN_NAME_INDEX +
                    ", " + MessageEntry.COLUMN_NAME_PAYLOAD + " FROM " + MessageEntry.TABLE_NAME +
                    " WHERE " + MessageEntry.COLUMN_NAME_INDEX + " = " + talkMessage.getIndex());
        }

        return newRowId;
    }


    // 전송 중인 메세지 관리
    public void replaceTempMessage(int _state){
        // Does nothing when no pending table is selected. Otherwise it rewrites messageState on
        // the pending rows picked out below and reports nothing back to the caller.
        if (TextUtils.isEmpty(TempMessageEntry.TABLE_NAME)) {
            return;
        }

        ContentValues values = new ContentValues();

        values.put(TempMessageEntry.COLUMN_NAME_MESSAGE_STATE, _state);

        // LIKE with no wildcard compares the text form of the state, so only rows whose state
        // reads exactly 1 match. Example: states 1, 2 and 1 with _state 3 become 3, 2 and 3.
        String where = TempMessageEntry.COLUMN_NAME_MESSAGE_STATE+ " LIKE " + 1;
        this.writableDatabase.update(TempMessageEntry.TABLE_NAME, values, where, null);
    }

    public long insertTempMessage(Talk.TalkMessage talkMessage) {
        // Returns -1 without writing when no pending table is selected; talkMessage itself must
        // not be null. replace keys on (clientIndex, roomTag), so writing a message again with the
        // same client index in the same room overwrites its earlier row, for example to change its
        // state.
        long newRowId = -1;

        if (TextUtils.isEmpty(TempMessageEntry.TABLE_NAME)) {
            return newRowId;
        }


        ContentValues values = new ContentValues();

        values.put(TempMessageEntry.COLUMN_NAME_CLIENT_INDEX, talkMessage.getClientIndex());
        values.put(TempMessageEntry.COLUMN_NAME_ROOMTAG, talkMessage.getTalkRoom().getRoomTag());
        values.put(TempMessageEntry.COLUMN_NAME_CONTENT_TYPE, talkMessage.getContentType());
        values.put(TempMessageEntry.COLUMN_NAME_PAYLOAD, talkMessage.getPayload());
        values.put(TempMessageEntry.COLUMN_NAME_CHARACTER_ID, talkMessage.getTalkProfile().getCharacterID());
        values.put(TempMessageEntry.COLUMN_NAME_MESSAGE_STATE, talkMessage.getMessageState());

        newRowId = this.writableDatabase.replace(TempMessageEntry.TABLE_NAME, null, values);
        return newRowId;
    }

    public Talk.TalkMessage readTempMessage (String roomTag, long clientIndex){
        // Finds the pending row for one room tag and client index, or returns null. The LIMIT of 1
        // leaves at most one row, so moveToLast lands on the same row moveToFirst would. The
        // rebuilt message uses the client index as its index and message type 0, and has no
        // timestamp or profile.
        if (TextUtils.isEmpty(TempMessageEntry.TABLE_NAME)) {
            return null;
        }
        String[] projection = {
                TempMessageEntry.COLUMN_NAME_CLIENT_INDEX,
                TempMessageEntry.COLUMN_NAME_ROOMTAG,
                TempMessageEntry.COLUMN_NAME_CONTENT_TYPE,
                TempMessageEntry.COLUMN_NAME_PAYLOAD,
                TempMessageEntry.COLUMN_NAME_CHARACTER_ID,
                TempMessageEntry.COLUMN_NAME_MESSAGE_STATE
        };

        // clientIndex is written into the SQL text as a long, while roomTag is bound as an
        // argument; both must match.
        String selection = TempMessageEntry.COLUMN_NAME_ROOMTAG + " = ?" + " AND " +
                TempMessageEntry.COLUMN_NAME_CLIENT_INDEX + " = " + clientIndex;

        String[] selectionArgs = { roomTag };
        String sortOrder = null;
        String limit = "1";

        Cursor cursor = this.readableDatabase.query(
                TempMessageEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder,
                limit
        );

        Talk.TalkMessage message = null;

        if (cursor.moveToLast()) {
            long tempMessageClientIndex = cursor.getLong(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_CLIENT_INDEX));
            String tempMessageRoomTag = cursor.getString(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_ROOMTAG));
            int tempMessageContentType = cursor.getInt(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_CONTENT_TYPE));
            String tempMessagePayload = cursor.getString(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_PAYLOAD));
            String tempMessageProfileCharacterId = cursor.getString(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_CHARACTER_ID));
            int tempMessageState = cursor.getInt(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_MESSAGE_STATE));

            message = Talk.TalkMessage.newBuilder()
                    .setIndex(tempMessageClientIndex)
                    .setTalkRoom(Talk.TalkRoom.newBuilder().setRoomTag(tempMessageRoomTag).build())
                    .setMessageType(0)
                    .setContentType(tempMessageContentType)
                    .setPayload(tempMessagePayload)
                    .setClientIndex(tempMessageClientIndex)
                    .setMessageState(tempMessageState)
                    .build();
        }

        cursor.close();

        return message;
    }

    public  List<Talk.TalkMessage> readTempMessageList (String roomTag){

        // Returns all pending messages for the room tag in ascending client index order, or an
        // empty list when no pending table is selected; the result is never null. Unlike
        // readTempMessage, each entry also gets its sender's profile through readProfile, which
        // adds one or two queries per row.
        if (TextUtils.isEmpty(TempMessageEntry.TABLE_NAME)) {
            return new ArrayList<>();
        }
        String[] projection = {
                TempMessageEntry.COLUMN_NAME_CLIENT_INDEX,
                TempMessageEntry.COLUMN_NAME_ROOMTAG,
                TempMessageEntry.COLUMN_NAME_CONTENT_TYPE,
                TempMessageEntry.COLUMN_NAME_PAYLOAD,
                TempMessageEntry.COLUMN_NAME_CHARACTER_ID,
                TempMessageEntry.COLUMN_NAME_MESSAGE_STATE
        };

        String selection = TempMessageEntry.COLUMN_NAME_ROOMTAG + " = ?";

        String[] selectionArgs = { roomTag };
        String sortOrder = TempMessageEntry.COLUMN_NAME_CLIENT_INDEX + " ASC";

        Cursor cursor = this.readableDatabase.query(
                TempMessageEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        List<Talk.TalkMessage> messgeList = new ArrayList<>();
        while (cursor.moveToNext()) {
            long clientIndex = cursor.getLong(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_CLIENT_INDEX));
            String getRoomTag = cursor.getString(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_ROOMTAG));
            int contentType = cursor.getInt(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_CONTENT_TYPE));
            String payload = cursor.getString(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_PAYLOAD));
            String characterId = cursor.getString(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_CHARACTER_ID));
            int messageState = cursor.getInt(cursor.getColumnIndexOrThrow(TempMessageEntry.COLUMN_NAME_MESSAGE_STATE));

            Talk.TalkMessage message = Talk.TalkMessage.newBuilder()
                    .setIndex(clientIndex)
                    .setTalkRoom(Talk.TalkRoom.newBuilder().setRoomTag(getRoomTag).build())
                    .setMessageType(0)
                    .setContentType(contentType)
                    .setPayload(payload)
                    .setClientIndex(clientIndex)
                    .setMessageState(messageState)
                    .setTalkProfile(readProfile(characterId))
                    .build();

            messgeList.add(message);
        }

        cursor.close();

        return messgeList;
    }

    public  void deleteTempMessage (String roomTag, long index){
        // Removes the pending row with this client index in this room. When no row matches,
        // nothing happens and nothing is reported.
        if (TextUtils.isEmpty(TempMessageEntry.TABLE_NAME)) {
            return;
        }

        String selection = TempMessageEntry.COLUMN_NAME_CLIENT_INDEX + " = " + index + " AND "
                + TempMessageEntry.COLUMN_NAME_ROOMTAG + " = ?";
        String[] selectionArgs = { roomTag };
        this.writableDatabase.delete(TempMessageEntry.TABLE_NAME, selection, selectionArgs);
    }

    // 메세지 검색
    public Map<Long, Talk.TalkMessage> searchMessage(String condition, long currentIndex, long lastIndex) {
        // Runs a prefix full-text search over messages whose messageIndex lies between
        // currentIndex and lastIndex inclusive and returns them keyed by index. An unselected
        // table, or a range where currentIndex is not below lastIndex, returns an empty map. The
        // inner query returns matching FTS docids, and the outer query loads the full message rows
        // for those indexes.
        if (TextUtils.isEmpty(MessageEntry.TABLE_NAME)) {
            return new HashMap<Long, Talk.TalkMessage>();
        }

        if (currentIndex >= lastIndex) {
            return new HashMap<Long, Talk.TalkMessage>();
        }

        StringBuilder rawQuery = new StringBuilder();

        // Appending an asterisk makes the term a prefix query: condition hel becomes hel*, which
        // matches hello or help. The condition is bound as the MATCH argument, so it is parsed
        // with FTS4 query syntax rather than as SQL.
        String searchWord = condition + "*";

        rawQuery.append("SELECT * FROM ");
        rawQuery.append(DataContext.MessageEntry.TABLE_NAME);
        rawQuery.append(" WHERE ");
        rawQuery.append(DataContext.MessageEntry.COLUMN_NAME_INDEX);
        rawQuery.append(" IN (SELECT docid FROM ");
        rawQuery.append(DataContext.MessageEntry.FTS_TABLE_NAME);
        rawQuery.append(" WHERE ");
        rawQuery.append(DataContext.MessageEntry.FTS_TABLE_NAME);
        rawQuery.append(" MATCH ?");
        rawQuery.append(" AND ");
        rawQuery.append("docid");
        rawQuery.append(" >= ");
        rawQuery.append(currentIndex);
        rawQuery.append(" AND ");
        rawQuery.append("docid");
        rawQuery.append(" <= ");
        rawQuery.append(lastIndex);
        // The limit equals lastIndex minus currentIndex. For 100 and 110 the inclusive range holds
        // 11 docids and the limit is 10.
        rawQuery.append(" LIMIT ");
        rawQuery.append((lastIndex - currentIndex));
        rawQuery.append(")");

        Cursor cursor = this.readableDatabase.rawQuery(rawQuery.toString(), new String[] {
                searchWord
        });

        // A HashMap keeps no order, so a caller that needs chronological order has to sort by the
        // keys. null is returned only if rawQuery gives back a null cursor.
        Map<Long, Talk.TalkMessage> messgeList = null;

        if (cursor != null) {
            messgeList = new HashMap<Long, Talk.TalkMessage>();
            while (cursor.moveToNext()) {
                long index = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                String roomTag = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_ROOMTAG));
                int messageType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
                int contentType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
                String payload = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
                long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));
                String characterId = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));

                Talk.TalkMessage message = Talk.TalkMessage.newBuilder()
                        .setIndex(index)
                        .setTalkRoom(Talk.TalkRoom.newBuilder().setRoomTag(roomTag).build())
                        .setMessageType(messageType)
                        .setContentType(contentType)
                        .setPayload(payload)
                        .setTimestamp(timestamp)
                        .setTalkProfile(readProfile(characterId))
                        .build();

                messgeList.put(index, message);
            }

            cursor.close();
        }

        return messgeList;
    }

    /**
     * Finds the single newest match whose index is at or below currentIndex and returns it as a
     * list of zero or one message. An unselected table returns an empty list. ORDER BY docid DESC
     * inside the subquery picks the largest matching docid before LIMIT 1 applies. Example: with
     * matches at 40, 75 and 120 and currentIndex 100, message 75 comes back.
     */
    public List<Talk.TalkMessage> searchOldMessage(String condition, long currentIndex) {
        if (TextUtils.isEmpty(MessageEntry.TABLE_NAME)) {
            return new ArrayList<Talk.TalkMessage>();
        }

        StringBuilder rawQuery = new StringBuilder();

        String searchWord = condition + "*";
        rawQuery.append("SELECT * FROM ");
        rawQuery.append(DataContext.MessageEntry.TABLE_NAME);
        rawQuery.append(" WHERE ");
        rawQuery.append(DataContext.MessageEntry.COLUMN_NAME_INDEX);
        rawQuery.append(" IN (SELECT docid FROM ");
        rawQuery.append(DataContext.MessageEntry.FTS_TABLE_NAME);
        rawQuery.append(" WHERE ");
        rawQuery.append(DataContext.MessageEntry.FTS_TABLE_NAME);
        rawQuery.append(" MATCH ?");
        rawQuery.append(" AND docid <= ");
        rawQuery.append(currentIndex);
        rawQuery.append(" ORDER BY docid DESC");
        rawQuery.append(" LIMIT 1)");

        Cursor cursor = this.readableDatabase.rawQuery(rawQuery.toString(), new String[] {
                searchWord
        });

        List<Talk.TalkMessage> messgeList = null;
        if (cursor != null) {
            messgeList = new ArrayList<Talk.TalkMessage>();
            while (cursor.moveToNext()) {
                long index = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                String roomTag = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_ROOMTAG));
                int messageType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
                int contentType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
                String payload = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
                long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));
                String characterId = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));

                Talk.TalkMessage message = Talk.TalkMessage.newBuilder()
                        .setIndex(index)
                        .setTalkRoom(Talk.TalkRoom.newBuilder().setRoomTag(roomTag).build())
                        .setMessageType(messageType)
                        .setContentType(contentType)
                        .setPayload(payload)
                        .setTimestamp(timestamp)
                        .setTalkProfile(readProfile(characterId))
                        .build();

                messgeList.add(0, message);
            }

            cursor.close();
        }

        return messgeList;
    }

    /**
     * Looks for one match whose index is at or above currentIndex, returned as a list of zero or
     * one message. The subquery has LIMIT 1 but no ORDER BY, so when several docids qualify, which
     * one is kept depends on the scan order SQLite uses. Example: with matches at 40, 75 and 120
     * and currentIndex 100, only 120 qualifies.
     */
    public List<Talk.TalkMessage> searchRecentMessage(String condition, long currentIndex) {
        if (TextUtils.isEmpty(MessageEntry.TABLE_NAME)) {
            return new ArrayList<Talk.TalkMessage>();
        }

        StringBuilder rawQuery = new StringBuilder();

        String searchWord = condition + "*";
        rawQuery.append("SELECT * FROM ");
        rawQuery.append(DataContext.MessageEntry.TABLE_NAME);
        rawQuery.append(" WHERE ");
        rawQuery.append(DataContext.MessageEntry.COLUMN_NAME_INDEX);
        rawQuery.append(" IN (SELECT docid FROM ");
        rawQuery.append(DataContext.MessageEntry.FTS_TABLE_NAME);
        rawQuery.append(" WHERE ");
        rawQuery.append(DataContext.MessageEntry.FTS_TABLE_NAME);
        rawQuery.append(" MATCH ?");
        rawQuery.append(" AND docid >= ");
        rawQuery.append(currentIndex);
        rawQuery.append(" LIMIT 1)");

        Cursor cursor = this.readableDatabase.rawQuery(rawQuery.toString(), new String[] {
                searchWord
        });

        List<Talk.TalkMessage> messgeList = null;

        if (cursor != null) {
            messgeList = new ArrayList<Talk.TalkMessage>();
            while (cursor.moveToNext()) {
                long index = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                String roomTag = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_ROOMTAG));
                int messageType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
                int contentType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
                String payload = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
                long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));
                String characterId = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));

                Talk.TalkMessage message = Talk.TalkMessage.newBuilder()
                        .setIndex(index)
                        .setTalkRoom(Talk.TalkRoom.newBuilder().setRoomTag(roomTag).build())
                        .setMessageType(messageType)
                        .setContentType(contentType)
                        .setPayload(payload)
                        .setTimestamp(timestamp)
                        .setTalkProfile(readProfile(characterId))
                        .build();

                messgeList.add(0, message);
            }

            cursor.close();
        }

        return messgeList;
    }
    /**
     * Returns the message with the highest index for the room tag, or null when there is none or
     * no table is selected. With DESC ordering and LIMIT 1 the cursor holds a single row, so
     * moveToLast reads that newest row.
     */
    public Talk.TalkMessage readLastMessage (String roomTag){
        if (TextUtils.isEmpty(MessageEntry.TABLE_NAME)) {
            return null;
        }
        String[] projection = {
                MessageEntry.COLUMN_NAME_INDEX,
                MessageEntry.COLUMN_NAME_ROOMTAG,
                MessageEntry.COLUMN_NAME_MESSAGE_TYPE,
                MessageEntry.COLUMN_NAME_CONTENT_TYPE,
                MessageEntry.COLUMN_NAME_PAYLOAD,
                MessageEntry.COLUMN_NAME_TIMESTAMP,
                MessageEntry.COLUMN_NAME_CHARACTER_ID
        };

        String selection = MessageEntry.COLUMN_NAME_ROOMTAG + " = ?";
        String[] selectionArgs = { roomTag };
        String sortOrder = MessageEntry.COLUMN_NAME_INDEX + " DESC";
        String limit = "1";

        Cursor cursor = this.readableDatabase.query(
                MessageEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder,
                limit
        );

        Talk.TalkMessage message = null;

        if (cursor.moveToLast()) {
            long messageIndex = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
            String messageRoomTag = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_ROOMTAG));
            int messageType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
            int messageContentType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
            String messagePayload = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
            long messageTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));
            String messageProfileCharacterId = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));


            message = Talk.TalkMessage.newBuilder()
                    .setIndex(messageIndex)
                    .setTalkRoom(Talk.TalkRoom.newBuilder().setRoomTag(messageRoomTag).build())
                    .setMessageType(messageType)
                    .setContentType(messageContentType)
                    .setPayload(messagePayload)
                    .setTimestamp(messageTimestamp)
                    .setTalkProfile(readProfile(messageProfileCharacterId))
                    .build();
        }

        cursor.close();

        return message;
    }

    /**
     * Pages backward through a room's messages, up to 20 at a time, and returns them oldest first;
     * the result is never null. Both index bounds are written into the SQL as long values, while
     * roomTag is bound as an argument.
     */
    public List<Talk.TalkMessage> readMessageList(String roomTag, long startIndex, long lastIndex) {
        if (TextUtils.isEmpty(MessageEntry.TABLE_NAME)) {
            return new ArrayList<>();
        }

        String[] projection = {
                MessageEntry.COLUMN_NAME_INDEX,
                MessageEntry.COLUMN_NAME_ROOMTAG,
                MessageEntry.COLUMN_NAME_MESSAGE_TYPE,
                MessageEntry.COLUMN_NAME_CONTENT_TYPE,
                MessageEntry.COLUMN_NAME_PAYLOAD,
                MessageEntry.COLUMN_NAME_TIMESTAMP,
                MessageEntry.COLUMN_NAME_CHARACTER_ID
        };

        String selection = "";
        // There are three windows. Example with stored indexes 1 to 100: (0, 0) returns 81 to 100;
        // (50, 80) returns 61 to 80; (0, 80) also returns 61 to 80; and (75, 80) returns 76 to 80,
        // because the lower bound excludes 75 itself.
        if (lastIndex <= 0) {
            selection = MessageEntry.COLUMN_NAME_ROOMTAG + " = ?";
        } else if (startIndex > 0) {
            selection = MessageEntry.COLUMN_NAME_ROOMTAG + " = ?" + " AND " +
                    MessageEntry.COLUMN_NAME_INDEX + " > " + startIndex + " AND " +
                    MessageEntry.COLUMN_NAME_INDEX + " <= " + lastIndex;
        } else {
            selection = MessageEntry.COLUMN_NAME_ROOMTAG + " = ?" + " AND " +
                    MessageEntry.COLUMN_NAME_INDEX + " <= " + lastIndex;
        }

        String[] selectionArgs = { roomTag };
        String sortOrder = MessageEntry.COLUMN_NAME_INDEX + " DESC";
        // Page size. Changing it changes how far back each call reaches.
        String limit = "20";

        Cursor cursor = this.readableDatabase.query(
                MessageEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder,
                limit
        );

        List<Talk.TalkMessage> messgeList = new ArrayList<>();
        while (cursor.moveToNext()) {
            long index = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
            String getRoomTag = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_ROOMTAG));
            int messageType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
            int contentType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
            String payload = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
            long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));
            String characterId = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));

            Talk.TalkMessage message = Talk.TalkMessage.newBuilder()
                    .setIndex(index)
                    .setTalkRoom(Talk.TalkRoom.newBuilder().setRoomTag(getRoomTag).build())
                    .setMessageType(messageType)
                    .setContentType(contentType)
                    .setPayload(payload)
                    .setTimestamp(timestamp)
                    .setTalkProfile(readProfile(characterId))
                    .build();

            // Rows arrive newest first, and inserting each one at position 0 reverses them, so the
            // list ends with the newest message.
            messgeList.add(0, message);
        }

        cursor.close();

        return messgeList;
    }

    public void deleteOldMessage() {
        // Deletes messages whose timestamp, read as seconds since the Unix epoch, is at or before
        // the current UTC time minus seven days. The trigger created in selectMessageTable removes
        // each deleted row's FTS entry. Example: run at second t, every row with timestamp at or
        // below t minus 604800 is removed.
        if (TextUtils.isEmpty(MessageEntry.TABLE_NAME)) {
            return;
        }

        // 7일(1주일)전 데이터 삭제
        String table = MessageEntry.TABLE_NAME;

        String sqlFromUnixTimeQuery = "DELETE FROM " + table
                + " WHERE datetime(" + MessageEntry.COLUMN_NAME_TIMESTAMP + ", 'unixepoch') <= datetime('now','-7 day')";

        this.writableDatabase.execSQL(sqlFromUnixTimeQuery);
    }

    //---- My Profile ----//

    public void insertMyProfile(TalkSession.TalkProfile profile) {
        // Replaces the MyProfile row for the character; profile must not be null. Unlike
        // insertProfile, it writes an empty guildId when there is no guild and it also stores
        // serverId.
        ContentValues values = new ContentValues();

        values.put(MyProfileEntry.COLUMN_NAME_CHARACTER_ID, profile.getCharacterID());
        values.put(MyProfileEntry.COLUMN_NAME_PLAYER_ID, profile.getPlayerID());
        values.put(MyProfileEntry.COLUMN_NAME_NICKNAME, profile.getNickname());
        values.put(MyProfileEntry.COLUMN_NAME_LEVEL, profile.getLevel());
        values.put(MyProfileEntry.COLUMN_NAME_TRIBE, profile.getTribe());
        values.put(MyProfileEntry.COLUMN_NAME_JOB, profile.getJob());
        values.put(MyProfileEntry.COLUMN_NAME_ONLINE_GAME, profile.isOnlineGame());
        values.put(MyProfileEntry.COLUMN_NAME_LAST_CONNECTION_TIME, profile.getLastPlayTime());
        if (profile.getGuild() != null) {
            values.put(MyProfileEntry.COLUMN_NAME_GUILD_ID, profile.getGuild().getGuildId());
        } else {
            values.put(MyProfileEntry.COLUMN_NAME_GUILD_ID, "");
        }
        values.put(MyProfileEntry.COLUMN_NAME_GUILD_MEMBER_GRADE, profile.getGuildMemberGrade());
        values.put(MyProfileEntry.COLUMN_NAME_PROFILE_IMAGE, profile.getProfileImageUrl());
        values.put(MyProfileEntry.COLUMN_NAME_SERVER_ID, profile.getServerId());
        values.put(MyProfileEntry.COLUMN_NAME_SERVER_NAME, profile.getServerName());

        this.writableDatabase.replace(MyProfileEntry.TABLE_NAME, null, values);
    }


    /**
     * Reads one MyProfile row and resolves its guild from MyGuild through readMyGuild, not from
     * Guild. A guild saved only with insertGuild therefore does not appear here. Returns null when
     * no row matches.
     */
    public TalkSession.TalkProfile readMyProfile(String characterId) {
        String[] projection = {
                MyProfileEntry.COLUMN_NAME_CHARACTER_ID,
                MyProfileEntry.COLUMN_NAME_PLAYER_ID,
                MyProfileEntry.COLUMN_NAME_NICKNAME,
                MyProfileEntry.COLUMN_NAME_LEVEL,
                MyProfileEntry.COLUMN_NAME_TRIBE,
                MyProfileEntry.COLUMN_NAME_JOB,
                MyProfileEntry.COLUMN_NAME_ONLINE_GAME,
                MyProfileEntry.COLUMN_NAME_LAST_CONNECTION_TIME,
                MyProfileEntry.COLUMN_NAME_GUILD_ID,
                MyProfileEntry.COLUMN_NAME_GUILD_MEMBER_GRADE,
                MyProfileEntry.COLUMN_NAME_PROFILE_IMAGE,
                MyProfileEntry.COLUMN_NAME_SERVER_ID,
                MyProfileEntry.COLUMN_NAME_SERVER_NAME,
        };

        String selection = MyProfileEntry.COLUMN_NAME_CHARACTER_ID + " = ?";
        String[] selectionArgs = { characterId };

        Cursor cursor = this.readableDatabase.query(
                MyProfileEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        TalkSession.TalkProfile profile = null;

        if (cursor.moveToFirst()) {
            String profileCharacterId = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_CHARACTER_ID));
            String profilePlayerId = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_PLAYER_ID));
            String profileNickname = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_NICKNAME));
            int profileLevel = cursor.getInt(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_LEVEL));
            String profileTribe = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_TRIBE));
            String profileJob = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_JOB));
            boolean profileOnline = cursor.getInt(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_ONLINE_GAME)) > 0;
            int profileLastConnectionTime = cursor.getInt(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_LAST_CONNECTION_TIME));

            String profileGuildId = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_GUILD_ID));
            String profileGuildMemberGrade = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_GUILD_MEMBER_GRADE));
            String profileProfileImage = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_PROFILE_IMAGE));
            String profileServerId = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_SERVER_ID));
            String profileServerName = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_SERVER_NAME));

            profile = com.zalvovan.TalkSession.TalkProfile.newBuilder()
                    .setCharacterID(profileCharacterId)
                    .setPlayerID(profilePlayerId)
                    .setNickname(profileNickname)
                    .setLevel(profileLevel)
                    .setTribe(profileTribe)
                    .setJob(profileJob)
                    .setOnlineGame(profileOnline)
                    .setLastPlayTime(profileLastConnectionTime)
                    .setGuild(readMyGuild(profileGuildId))
                    .setGuildMemberGrade(profileGuildMemberGrade)
                    .setProfileImageUrl(profileProfileImage)
                    .setServerId(profileServerId)
                    .setServerName(profileServerName)
                    .build();
        }

        cursor.close();

        return profile;
    }

    /**
     * Replaces the MyGuild row for the guild id with the name, image and server name; guild must
     * not be null. Other guild fields are not stored, so readMyGuild returns a guild without
     * notice or master data.
     */
    public void insertMyGuild(Talk.Guild guild) {
        ContentValues values = new ContentValues();

        values.put(MyGuildEntry.COLUMN_NAME_GUILD_ID, guild.getGuildId());
        values.put(MyGuildEntry.COLUMN_NAME_GUILD_NAME, guild.getName());
        values.put(MyGuildEntry.COLUMN_NAME_GUILD_IMAGE, guild.getGuildImage());
        values.put(MyGuildEntry.COLUMN_NAME_SERVER_NAME, guild.getServerName());

        this.writableDatabase.replace(MyGuildEntry.TABLE_NAME, null, values);
    }

    /**
     * Called by readMyProfile and getMyProfileListByDate with the stored guildId. An empty
     * guildId, as insertMyProfile writes for a guildless character, finds a row only if a guild
     * was stored under that id; otherwise the result is null and the profile gets no guild.
     */
    public Talk.Guild readMyGuild(String guildId) {
        String[] projection = {
                MyGuildEntry.COLUMN_NAME_GUILD_ID,
                MyGuildEntry.COLUMN_NAME_GUILD_NAME,
                MyGuildEntry.COLUMN_NAME_GUILD_IMAGE,
                MyGuildEntry.COLUMN_NAME_SERVER_NAME
        };

        String selection = MyGuildEntry.COLUMN_NAME_GUILD_ID + " = ?";
        String[] selectionArgs = { guildId };

        Cursor cursor = this.readableDatabase.query(
                MyGuildEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        Talk.Guild guild = null;

        if (cursor.moveToFirst()) {
            String getGuildId = cursor.getString(cursor.getColumnIndexOrThrow(MyGuildEntry.COLUMN_NAME_GUILD_ID));
            String guildName = cursor.getString(cursor.getColumnIndexOrThrow(MyGuildEntry.COLUMN_NAME_GUILD_NAME));
            String guildImageUrl = cursor.getString(cursor.getColumnIndexOrThrow(MyGuildEntry.COLUMN_NAME_GUILD_IMAGE));
            String getServerName = cursor.getString(cursor.getColumnIndexOrThrow(MyGuildEntry.COLUMN_NAME_SERVER_NAME));

            guild = Talk.Guild.newBuilder()
                    .setGuildId(getGuildId)
                    .setName(guildName)
                    .setGuildImage(guildImageUrl)
                    .setServerName(getServerName)
                    .build();
        }

        cursor.close();

        return guild;
    }

    /**
     * Lists every stored own character, most recently connected first. Ties go to the higher
     * level, then nickname in ascending order, then guildId in descending order. An empty table
     * gives an empty list, never null, and each row adds a readMyGuild query.
     */
    public List<TalkSession.TalkProfile> getMyProfileListByDate() {
        String[] projection = {
                MyProfileEntry.COLUMN_NAME_CHARACTER_ID,
                MyProfileEntry.COLUMN_NAME_PLAYER_ID,
                MyProfileEntry.COLUMN_NAME_NICKNAME,
                MyProfileEntry.COLUMN_NAME_LEVEL,
                MyProfileEntry.COLUMN_NAME_TRIBE,
                MyProfileEntry.COLUMN_NAME_JOB,
                MyProfileEntry.COLUMN_NAME_ONLINE_GAME,
                MyProfileEntry.COLUMN_NAME_LAST_CONNECTION_TIME,
                MyProfileEntry.COLUMN_NAME_GUILD_ID,
                MyProfileEntry.COLUMN_NAME_GUILD_MEMBER_GRADE,
                MyProfileEntry.COLUMN_NAME_PROFILE_IMAGE,
                MyProfileEntry.COLUMN_NAME_SERVER_ID,
                MyProfileEntry.COLUMN_NAME_SERVER_NAME,
        };

        String sortOrder = MyProfileEntry.COLUMN_NAME_LAST_CONNECTION_TIME + " DESC" + "," +
                MyProfileEntry.COLUMN_NAME_LEVEL + " DESC" + ", " +
                MyProfileEntry.COLUMN_NAME_NICKNAME + " ASC" + ", " +
                MyProfileEntry.COLUMN_NAME_GUILD_ID + " DESC";

        Cursor cursor = this.readableDatabase.query(
                MyProfileEntry.TABLE_NAME,
                projection,
                null,
                null,
                null,
                null,
                sortOrder
        );

        List<TalkSession.TalkProfile> myProfileList = new ArrayList<TalkSession.TalkProfile>();
        // moveToFirst guards the do-while loop, which reads the current row before advancing to
        // the next.
        if (cursor.moveToFirst()) {
            do {
                String profileCharacterId = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_CHARACTER_ID));
                String profilePlayerId = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_PLAYER_ID));
                String profileNickname = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_NICKNAME));
                int profileLevel = cursor.getInt(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_LEVEL));
                String profileTribe = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_TRIBE));
                String profileJob = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_JOB));
                boolean profileOnline = cursor.getInt(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_ONLINE_GAME)) > 0;
                int profileLastConnectionTime = cursor.getInt(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_LAST_CONNECTION_TIME));

                String profileGuildId = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_GUILD_ID));
                String profileGuildMemberGrade = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_GUILD_MEMBER_GRADE));
                String profileProfileImage = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_PROFILE_IMAGE));
                String profileServerId = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_SERVER_ID));
                String profileServerName = cursor.getString(cursor.getColumnIndexOrThrow(MyProfileEntry.COLUMN_NAME_SERVER_NAME));

                TalkSession.TalkProfile profile = com.zalvovan.TalkSession.TalkProfile.newBuilder()
                        .setCharacterID(profileCharacterId)
                        .setPlayerID(profilePlayerId)
                        .setNickname(profileNickname)
                        .setLevel(profileLevel)
                        .setTribe(profileTribe)
                        .setJob(profileJob)
                        .setOnlineGame(profileOnline)
                        .setLastPlayTime(profileLastConnectionTime)
                        .setGuild(readMyGuild(profileGuildId))
                        .setGuildMemberGrade(profileGuildMemberGrade)
                        .setProfileImageUrl(profileProfileImage)
                        .setServerId(profileServerId)
                        .setServerName(profileServerName)
                        .build();

                myProfileList.add(profile);
            } while(cursor.moveToNext());
        }

        cursor.close();
        return myProfileList;
    }

    /**
     * Deletes the MyProfile row for the character id, if there is one. The MyGuild row that
     * profile pointed to stays in place; deleteMyGuild removes it separately.
     */
    public void deleteMyProfile(String characterId) {
        String selection = MyProfileEntry.COLUMN_NAME_CHARACTER_ID + " = ?";
        String[] selectionArgs = { characterId };
        this.writableDatabase.delete(MyProfileEntry.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Deletes the MyGuild row for the id. Own profiles that still hold this guild id then read
     * back with no guild.
     */
    public void deleteMyGuild(String guildId) {
        String selection = MyGuildEntry.COLUMN_NAME_GUILD_ID + " = ?";
        String[] selectionArgs = { guildId };
        this.writableDatabase.delete(MyGuildEntry.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Returns an open cursor of substring matches on payload within one room of the selected
     * message table, ordered by rowid with the newest first. The caller owns the cursor and must
     * close it. This variant uses LIKE instead of the FTS index, so it also matches inside words.
     */
    public Cursor searchMessage(String roomTag, String searchWord) {
        String[] projection = {
                "rowid AS _id",
                MessageEntry.COLUMN_NAME_INDEX,
                MessageEntry.COLUMN_NAME_ROOMTAG,
                MessageEntry.COLUMN_NAME_PAYLOAD
        };

        String selection = MessageEntry.COLUMN_NAME_ROOMTAG + " = ?" + " AND " +
                MessageEntry.COLUMN_NAME_PAYLOAD + " LIKE ?";

        // The search word is wrapped in percent signs. Example: ell becomes %ell% and matches
        // hello. A % or _ inside searchWord acts as a LIKE wildcard as well.
        String[] selectionArgs = { roomTag,  "%" + searchWord + "%"};
        // _id is named explicitly because BaseColumns supplies only the name. The message table
        // declares no such column, so the rowid is selected under that name.
        String sortOrder = "_id DESC";

        Cursor cursor = this.readableDatabase.query(
                MessageEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        return cursor;
    }

    // temp 메시지 삭제
    public void deleteTempMessageList(String roomTag) {
        // Deletes the pending rows for the room. LIKE with no wildcards compares ASCII letters
        // case-insensitively, and a _ or % inside roomTag acts as a wildcard that can match other
        // tags.
        if (TextUtils.isEmpty(TempMessageEntry.TABLE_NAME)) {
            return;
        }

        String selection = TempMessageEntry.COLUMN_NAME_ROOMTAG + " LIKE ?";
        String[] selectionArgs = { roomTag };
        this.writableDatabase.delete(TempMessageEntry.TABLE_NAME, selection, selectionArgs);
    }

    //---- Delete Message Table ----//
    public void deleteMessageList(String roomTag) {
        // Deletes the room's stored messages, matching roomTag the same way as
        // deleteTempMessageList. The BEFORE DELETE trigger removes each row's FTS entry, so
        // searches stop finding these messages. The tables themselves remain.
        if (TextUtils.isEmpty(MessageEntry.TABLE_NAME)) {
            return;
        }

        String selection = MessageEntry.COLUMN_NAME_ROOMTAG + " LIKE ?";
        String[] selectionArgs = { roomTag };
        this.writableDatabase.delete(MessageEntry.TABLE_NAME, selection, selectionArgs);
    }
}
