/*
 * Integer constants for the talk protocol: message-type codes, result codes and small
 * enumerations, grouped by purpose. Every request/response pair puts the response one above the
 * request (SIGN_IN_REQ 1000, SIGN_IN_RES 1001), and many notifications take the next value after
 * that (CHAT_NTF 4002). Values repeat across groups, so a number means something only together
 * with the field it is read from.
 */
package com.zalvovan.talk.nano;

public interface TalkRelay {

    public static final int FAIL = 99999;

    /**
     * Zero is shared with SUCCESS, CID and DEFAULT, so a zero cannot be identified by value alone.
     */
    public static final int DUMMY_MSG_TYPE = 0;

    /**
     * Session codes in the 1000s; each response is one above its request, 1000 → 1001 and 1011 →
     * 1012.
     */
    public static final int SIGN_IN_REQ = 1000;
    public static final int SIGN_IN_RES = 1001;
    public static final int USER_ONLINE_NTF = 1023;
    public static final int USER_DELETE_NTF = 1024;
    public static final int SIGN_OUT_REQ = 1011;
    public static final int SIGN_OUT_RES = 1012;

    /**
     * Room notifications, with no matching request code in this interface.
     */
    public static final int JOIN_ROOM_NTF = 2002;
    public static final int LEAVE_ROOM_NTF = 2012;

    public static final int GET_ROOM_INFO_REQ = 3010;
    public static final int GET_ROOM_INFO_RES = 3011;

    /**
     * Chat codes in the 4000s keep the +1 rule, with CHAT_NTF taking the value after CHAT_RES.
     */
    public static final int CHAT_REQ = 4000;
    public static final int CHAT_RES = 4001;
    public static final int CHAT_NTF = 4002;
    public static final int GET_MESSAGES_REQ = 4010;
    public static final int GET_MESSAGES_RES = 4011;
    public static final int READ_MESSAGES_REQ = 4020;
    public static final int READ_MESSAGES_RES = 4021;

    /**
     * Character codes in the 8000s; the select request, response and notification take consecutive
     * values 8010 to 8012.
     */
    public static final int GET_MY_CHARACTER_INFO_REQ = 8000;
    public static final int GET_MY_CHARACTER_INFO_RES = 8001;
    public static final int SELECT_CHARACTER_REQ = 8010;
    public static final int SELECT_CHARACTER_RES = 8011;
    public static final int SELECT_CHARACTER_NTF = 8012;
    
    
    /**
     * Result codes start here: SUCCESS is zero and every failure code below is a positive number.
     */
    public static final int SUCCESS = 0;

    public static final int UNKNOWN = 100000;

    /**
     * Character-selection results occupy 10900 to 10902.
     */
    public static final int ALREADY_JOINED = 10209;
    public static final int ALREADY_SELECTED_CHARACTER = 10900;
    public static final int DISMISSED_SELECTED_CHARACTER = 10901;
    public static final int ALREADY_DEVICE_SELECTED_CHARACTER = 10902;
    
    
    /**
     * This block is not in numeric order (10207, 10208, 10216, 10210 …), so check the whole
     * interface before picking a new code to avoid a clash.
     */
    public static final int USER_NOT_FOUND = 10207;
    public static final int ROOM_NOT_FOUND = 10208;
    public static final int CHANNEL_NOT_FOUND = 10216;
    public static final int NOT_JOINED = 10210;
    public static final int NOT_SUPPORTED_ROOM = 10215;
    public static final int DB_FAIL = 90000;
    public static final int HBASE_FAIL = 90001;
    public static final int REDIS_FAIL = 90002;
    public static final int LIMIT_MAX_USERS = 10211;
    public static final int PERMISSION_DENIED = 10212;
    public static final int ROOM_ALREADY_EXISTS = 10213;
    public static final int LIMIT_QOS = 10214;

    /**
     * MISSING_* codes sit in 10000–10011 plus MISSING_PARAM at 10099, and INVALID_* codes in
     * 10100–10114, with INVALID_SESSION_INFO declared apart at 10106.
     */
    public static final int CONFLICTED_PARAM = 10120;
    public static final int INVALID_GAMECODE = 10101;
    public static final int INVALID_ROOMTAG = 10102;
    public static final int INVALID_ROOM_INFO = 10103;
    public static final int INVALID_CHANNEL_NAME = 10104;
    public static final int INVALID_CHANNEL_NO = 10105;
    public static final int INVALID_PID = 10108;
    public static final int INVALID_USER_ID = 10107;
    public static final int INVALID_ROOM_TYPE = 10109;
    public static final int INVALID_MAX_USER_COUNT = 10110;
    public static final int INVALID_WORLD_ID = 10111;
    public static final int INVALID_TRANSMIT_TYPE = 10112;
    public static final int INVALID_SERVER_ID = 10113;
    public static final int INVALID_TOKEN = 10114;
    public static final int INVALID_PARAM = 10100;
    public static final int MISSING_PARAM = 10099;
    public static final int MISSING_SESSION_INFO = 10000;
    public static final int MISSING_USER_INFO = 10001;
    public static final int MISSING_ROOM_ID = 10003;
    public static final int MISSING_MESSAGE = 10004;
    public static final int MISSING_INVITEE = 10005;
    public static final int MISSING_ACCEPT = 10006;
    public static final int MISSING_USER_ID = 10007;
    public static final int MISSING_ROOMTAG = 10009;
    public static final int MISSING_PID = 10010;
    public static final int MISSING_CID = 10011;
    public static final int MISSING_GAMECODE = 10002;
    public static final int MISSING_ROOM_INFO = 10008;
    public static final int INVALID_SESSION_INFO = 10106;

    public static final int UNAUTHORIZED_GAMECODE = 10200;
    public static final int UNAUTHORIZED_USER = 10201;
    public static final int UNAUTHORIZED_ACCESS = 10202;

    public static final int INVALID_MESSAGE = 10301;
    public static final int MESSAGE_TOO_LONG = 10300;
    public static final int INVALID_SESSION = 10302;
    public static final int INVITER_NOT_FOUND = 10303;
    public static final int NICKNAME_TOO_LONG = 10304;
    public static final int EXTRA_DATA_TOO_LONG = 10305;
    public static final int MAX_USER_COUNT_TOO_SMALL = 10306;
    public static final int SESSION_SERVER_NOT_FOUND = 10400;

    public static final int UNDEFINED_RESULT_CODE = 19998;
    public static final int UNSUPPORTED_FUNCTION = 19999;

    /**
     * GAME_SERVER_DOWN_NTF has the same value as MISSING_GAMECODE (10002), so the two can only be
     * told apart by where the value is read.
     */
    public static final int GAME_SERVER_DOWN_NTF = 10002;
    public static final int GAME_SERVER_UP_NTF = 10012;
    public static final int LOBBY_SERVER_NOT_AVAILABLE = 10800;
    public static final int GAME_SERVER_UNDER_MAINTENANCE = 10801;
    public static final int GAME_SERVER_NOT_AVAILABLE = 10802;
    public static final int CHAT_RESTRICTED = 10217;

    /**
     * Identifier kinds numbered 0 to 2.
     */
    public static final int CID = 0;
    public static final int PID = 1;
    public static final int WID = 2;

	/**
	 * Guild codes in the 9000s keep the request/response +1 pairing.
	 */
	public static final int GET_GUILD_INFO_REQ = 9010;
	public static final int GET_GUILD_INFO_RES = 9011;
    public static final int GUILD_INFO_CHANGE_NTF = 9032;

	public static final int GET_GUILD_SUMMARY_REQ = 9020;
	public static final int GET_GUILD_SUMMARY_RES = 9021;


    /**
     * Category values 0 to 3, then a gap up to GAME_DEFINED at 100.
     */
    public static final int DEFAULT    = 0;
    public static final int GUILD      = 1;
    public static final int PARTY      = 2;
    public static final int PRIVATE    = 3;
    public static final int GAME_DEFINED = 100;
}
