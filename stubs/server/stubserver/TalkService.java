package stubserver;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.talk.nano.BlockHistory;
import com.zalvovan.talk.nano.BlockUserNtf;
import com.zalvovan.talk.nano.BlockUserReq;
import com.zalvovan.talk.nano.BlockUserRes;
import com.zalvovan.talk.nano.ChannelChatNtf;
import com.zalvovan.talk.nano.ChannelChatReq;
import com.zalvovan.talk.nano.ChannelChatRes;
import com.zalvovan.talk.nano.ChannelID;
import com.zalvovan.talk.nano.ChatNtf;
import com.zalvovan.talk.nano.ChatPushOnOffReq;
import com.zalvovan.talk.nano.ChatPushOnOffRes;
import com.zalvovan.talk.nano.ChatReq;
import com.zalvovan.talk.nano.ChatRes;
import com.zalvovan.talk.nano.CreateRoomNtf;
import com.zalvovan.talk.nano.CreateRoomReq;
import com.zalvovan.talk.nano.CreateRoomRes;
import com.zalvovan.talk.nano.GetBlockHistoryRes;
import com.zalvovan.talk.nano.GetChatPushOnOffRes;
import com.zalvovan.talk.nano.GetJoinedChannelsRes;
import com.zalvovan.talk.nano.GetJoinedRoomIdsReq;
import com.zalvovan.talk.nano.GetJoinedRoomIdsRes;
import com.zalvovan.talk.nano.GetMessagesReq;
import com.zalvovan.talk.nano.GetMessagesRes;
import com.zalvovan.talk.nano.GetNotificationsReq;
import com.zalvovan.talk.nano.GetNotificationsRes;
import com.zalvovan.talk.nano.GetRoomInfoReq;
import com.zalvovan.talk.nano.GetRoomInfoRes;
import com.zalvovan.talk.nano.GetSimpleJoinedRoomsReq;
import com.zalvovan.talk.nano.GetSimpleJoinedRoomsRes;
import com.zalvovan.talk.nano.GetUsersReq;
import com.zalvovan.talk.nano.GetUsersRes;
import com.zalvovan.talk.nano.InviteNtf;
import com.zalvovan.talk.nano.InviteReq;
import com.zalvovan.talk.nano.InviteRes;
import com.zalvovan.talk.nano.JoinChannelNtf;
import com.zalvovan.talk.nano.JoinChannelReq;
import com.zalvovan.talk.nano.JoinChannelRes;
import com.zalvovan.talk.nano.JoinRoomNtf;
import com.zalvovan.talk.nano.JoinRoomReq;
import com.zalvovan.talk.nano.JoinRoomRes;
import com.zalvovan.talk.nano.LeaveChannelNtf;
import com.zalvovan.talk.nano.LeaveChannelReq;
import com.zalvovan.talk.nano.LeaveChannelRes;
import com.zalvovan.talk.nano.LeaveRoomNtf;
import com.zalvovan.talk.nano.LeaveRoomReq;
import com.zalvovan.talk.nano.LeaveRoomRes;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.ModifyJoinInfoReq;
import com.zalvovan.talk.nano.ModifyJoinInfoRes;
import com.zalvovan.talk.nano.ModifyRoomInfoNtf;
import com.zalvovan.talk.nano.ModifyRoomInfoReq;
import com.zalvovan.talk.nano.ModifyRoomInfoRes;
import com.zalvovan.talk.nano.ModifyUserNtf;
import com.zalvovan.talk.nano.ModifyUserReq;
import com.zalvovan.talk.nano.ModifyUserRes;
import com.zalvovan.talk.nano.NotificationInfo;
import com.zalvovan.talk.nano.NotificationNtf;
import com.zalvovan.talk.nano.NotificationSummaryReq;
import com.zalvovan.talk.nano.NotificationSummaryRes;
import com.zalvovan.talk.nano.ReadNotificationReq;
import com.zalvovan.talk.nano.ReadNotificationRes;
import com.zalvovan.talk.nano.RegisterDeviceNtf;
import com.zalvovan.talk.nano.RegisterDeviceReq;
import com.zalvovan.talk.nano.RegisterDeviceRes;
import com.zalvovan.talk.nano.RespondInvitationNtf;
import com.zalvovan.talk.nano.RespondInvitationReq;
import com.zalvovan.talk.nano.RespondInvitationRes;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.SignInNtf;
import com.zalvovan.talk.nano.SignInReq;
import com.zalvovan.talk.nano.SignInRes;
import com.zalvovan.talk.nano.SignOutNtf;
import com.zalvovan.talk.nano.SignOutRes;
import com.zalvovan.talk.nano.SimpleRoomInfo;
import com.zalvovan.talk.nano.UnblockUserNtf;
import com.zalvovan.talk.nano.UnblockUserReq;
import com.zalvovan.talk.nano.UnblockUserRes;
import com.zalvovan.talk.nano.UserInfo;
import com.zalvovan.talk.nano.UserOnlineNtf;
import com.zalvovan.talk.nano.WorldChatNtf;
import com.zalvovan.talk.nano.WorldChatReq;
import com.zalvovan.talk.nano.WorldChatRes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.ChatServer.Connection;

/**
 * Part of the stand-in chat server (see ChatServer): the talk service, with its state in memory. A user
 * is a player of a game (game code and gpid), made when first named; its sessions are the connections
 * signed in to talk. A room (game code and room tag) has members, and messages indexed from 1; join and
 * leave are messages too. Notices are kept per game and type, indexed from 1. Each user has its block
 * histories, its registered device and its chat-push switch. Every answer echoes its request's
 * sequence under the request's msgType + 1; a notification goes to the members' sessions but the
 * requester's (JoinRoomNtf to the requester too). A member that the game has muted in a room cannot
 * write there (PERMISSION_DENIED). A request it does not know is answered with 19999.
 */
final class TalkService {
    static final String TALK = "talk";
    private static final int MISSING_USER_INFO = 10001;
    private static final int MISSING_ROOM_ID = 10003;
    private static final int MISSING_MESSAGE = 10004;
    private static final int MISSING_USER_ID = 10007;
    private static final int MISSING_ROOMTAG = 10009;
    private static final int MISSING_DEVICEKEY = 10012;
    private static final int INVALID_CHANNEL_NAME = 10104;
    private static final int UNAUTHORIZED_USER = 10201;
    private static final int USER_NOT_FOUND = 10207;
    private static final int ROOM_NOT_FOUND = 10208;
    private static final int ALREADY_JOINED = 10209;
    private static final int NOT_JOINED = 10210;
    private static final int LIMIT_MAX_USERS = 10211;
    private static final int PERMISSION_DENIED = 10212;
    private static final int ROOM_ALREADY_EXISTS = 10213;
    private static final int MESSAGE_TOO_LONG = 10300;
    private static final int MAX_USER_COUNT_TOO_SMALL = 10306;
    private static final int ALREADY_BLOCKED = 10500;
    private static final int NOT_FOUND_BLOCK_HISTORY = 10501;
    private static final int ALREADY_REGISTERED_DEVICE = 10601;
    private static final int UNSUPPORTED_FUNCTION = 19999;

    private static final int MAX_PAYLOAD_LENGTH = 4000;
    /** Messages of a page when the request gives no count. */
    private static final int DEFAULT_COUNT = 30;
    private static final int JOIN_MESSAGE = 1;
    private static final int LEAVE_MESSAGE = 2;
    private static final int NOTICE_MESSAGE = 4;

    static final class User {
        final String gameCode;
        final String gpid;
        String extraData = "";
        int type;
        /** Character and world last seen, shown while the user has no session. */
        SessionInfo profile = new SessionInfo();
        final List<Connection> sessions = new ArrayList<>();
        final Map<String, BlockHistory> blocks = new LinkedHashMap<>();
        final Map<Integer, Long> readNotices = new HashMap<>();
        String deviceKey = "";
        boolean chatPush = true;

        User(String gameCode, String gpid) {
            this.gameCode = gameCode;
            this.gpid = gpid;
        }
    }

    private static final class Room {
        /** The room's own fields; members, last message and my info are filled per answer. */
        RoomInfo info;
        final Map<User, Member> members = new LinkedHashMap<>();
        /** Members that the game does not let write in the room. */
        final Set<User> muted = new LinkedHashSet<>();
        final List<Message> messages = new ArrayList<>();
        long updateTime = System.currentTimeMillis();
    }

    private static final class Member {
        long lastReadMessageIndex;
        boolean recvPush = true;
    }

    private static final class Channel {
        final ChannelID id;
        final Set<User> members = new LinkedHashSet<>();

        Channel(ChannelID id) {
            this.id = id;
        }
    }

    /** A request refused with a talk error code. */
    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code) {
            this.code = code;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, List<Message>> notices = new HashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();

    synchronized void handle(Connection from, BasePacket packet) throws InvalidProtocolBufferNanoException {
        MessageNano answer;
        try {
            if (packet.msgType != 1000 && from.user == null) {
                throw new Refusal(UNAUTHORIZED_USER);
            }
            answer = answer(from, packet.msgType, packet.sequence, packet.payload);
        } catch (Refusal refusal) {
            answer = error(refusal.code);
        }
        if (answer != null) {
            from.send(TALK, packet.msgType + 1, packet.sequence, answer);
        }
    }

    /** The answer to the request; null when it has been sent already, before notifications. */
    private MessageNano answer(Connection from, int msgType, long sequence, byte[] payload)
            throws Refusal, InvalidProtocolBufferNanoException {
        switch (msgType) {
            case 1000:
                return signIn(from, SignInReq.parseFrom(payload));
            case 1011:
                signedOut(from);
                return new SignOutRes();
            case 1020:
                return modifyUser(from, ModifyUserReq.parseFrom(payload));
            case 1030:
                return getUsers(GetUsersReq.parseFrom(payload));
            case 2000:
                return createRoom(from, sequence, CreateRoomReq.parseFrom(payload));
            case 2010:
                return joinRoom(from, sequence, JoinRoomReq.parseFrom(payload));
            case 2020:
                return leaveRoom(from, sequence, LeaveRoomReq.parseFrom(payload));
            case 3000: {
                GetJoinedRoomIdsReq req = GetJoinedRoomIdsReq.parseFrom(payload);
                GetJoinedRoomIdsRes res = new GetJoinedRoomIdsRes();
                res.roomIds = joinedRooms(from.user, req.roomType).stream().map(room -> room.info.roomId).toArray(RoomID[]::new);
                return res;
            }
            case 3004: {
                GetSimpleJoinedRoomsReq req = GetSimpleJoinedRoomsReq.parseFrom(payload);
                GetSimpleJoinedRoomsRes res = new GetSimpleJoinedRoomsRes();
                res.rooms = joinedRooms(from.user, req.roomType).stream().map(room -> {
                    SimpleRoomInfo simple = new SimpleRoomInfo();
                    simple.roomId = room.info.roomId;
                    simple.updateTime = room.updateTime;
                    return simple;
                }).toArray(SimpleRoomInfo[]::new);
                return res;
            }
            case 3010: {
                GetRoomInfoReq req = GetRoomInfoReq.parseFrom(payload);
                List<RoomInfo> found = new ArrayList<>();
                for (RoomID roomId : req.roomIds) {
                    Room room = rooms.get(key(roomId, from));
                    if (room != null) {
                        found.add(roomInfo(room, req.needMyInfo ? from.user : null, req.needLastMessage));
                    }
                }
                GetRoomInfoRes res = new GetRoomInfoRes();
                res.roomInfo = found.toArray(new RoomInfo[0]);
                return res;
            }
            case 3020:
                return modifyRoomInfo(from, ModifyRoomInfoReq.parseFrom(payload));
            case 3030: {
                ModifyJoinInfoReq req = ModifyJoinInfoReq.parseFrom(payload);
                Room room = room(req.roomId, from);
                Member member = member(room, from.user);
                if (req.hasRecvPush) {
                    member.recvPush = req.recvPush;
                }
                if (req.lastReadMessageIndex > 0) {
                    member.lastReadMessageIndex = req.lastReadMessageIndex;
                }
                ModifyJoinInfoRes res = new ModifyJoinInfoRes();
                res.roomInfo = roomInfo(room, from.user, false);
                return res;
            }
            case 4000:
                return chat(from, sequence, ChatReq.parseFrom(payload));
            case 4010: {
                GetMessagesReq req = GetMessagesReq.parseFrom(payload);
                Room room = room(req.roomId, from);
                member(room, from.user);
                GetMessagesRes res = new GetMessagesRes();
                res.roomId = room.info.roomId;
                res.messages = page(room.messages, req.index, req.count, req.forwardOrder);
                if (!req.originMessage) {
                    for (int i = 0; i < res.messages.length; i++) {
                        res.messages[i] = copy(res.messages[i]);
                        res.messages[i].originPayload = "";
                    }
                }
                return res;
            }
            case 4030: {
                int type = NotificationSummaryReq.parseFrom(payload).type;
                List<Message> list = notices(from.user.gameCode, type);
                NotificationSummaryRes res = new NotificationSummaryRes();
                res.notificationInfo = new NotificationInfo();
                res.notificationInfo.type = type;
                res.notificationInfo.lastMessage = list.isEmpty() ? null : list.get(list.size() - 1);
                res.notificationInfo.newMessageCount = list.size() - from.user.readNotices.getOrDefault(type, 0L);
                return res;
            }
            case 4040: {
                GetNotificationsReq req = GetNotificationsReq.parseFrom(payload);
                GetNotificationsRes res = new GetNotificationsRes();
                res.type = req.type;
                res.messages = page(notices(from.user.gameCode, req.type), req.index, req.count, req.forwardOrder);
                return res;
            }
            case 4050: {
                ReadNotificationReq req = ReadNotificationReq.parseFrom(payload);
                from.user.readNotices.put(req.type, req.messageIndex);
                ReadNotificationRes res = new ReadNotificationRes();
                res.messageIndex = req.messageIndex;
                return res;
            }
            case 5000:
            case 5010:
                return joinOrLeaveChannel(from, msgType == 5000,
                        msgType == 5000 ? JoinChannelReq.parseFrom(payload).channelId : LeaveChannelReq.parseFrom(payload).channelId);
            case 5020:
                return channelChat(from, sequence, ChannelChatReq.parseFrom(payload));
            case 5030: {
                GetJoinedChannelsRes res = new GetJoinedChannelsRes();
                res.channels = channels.values().stream().filter(channel -> channel.members.contains(from.user))
                        .map(channel -> channel.id).toArray(ChannelID[]::new);
                return res;
            }
            case 7000:
                return invite(from, InviteReq.parseFrom(payload));
            case 7010: {
                RespondInvitationReq req = RespondInvitationReq.parseFrom(payload);
                User inviter = users.get(userKey(req.inviter, from));
                if (inviter == null) {
                    throw new Refusal(USER_NOT_FOUND);
                }
                RespondInvitationNtf ntf = new RespondInvitationNtf();
                ntf.accept = req.accept;
                ntf.message = req.message == null ? null : sent(from, req.message);
                notify(inviter.sessions, from, 7012, ntf);
                return new RespondInvitationRes();
            }
            case 8010: {
                WorldChatReq req = WorldChatReq.parseFrom(payload);
                WorldChatRes res = new WorldChatRes();
                res.message = sent(from, message(req.message));
                send(from, sequence, 8011, res);
                WorldChatNtf ntf = new WorldChatNtf();
                ntf.message = res.message;
                ntf.targetFilter = req.targetFilter;
                List<Connection> game = new ArrayList<>();
                for (User user : users.values()) {
                    if (user.gameCode.equals(from.user.gameCode)) {
                        game.addAll(user.sessions);
                    }
                }
                notify(game, from, 8012, ntf);
                return null;
            }
            case 9000:
            case 9003:
                return block(from, msgType == 9000,
                        msgType == 9000 ? BlockUserReq.parseFrom(payload).user : UnblockUserReq.parseFrom(payload).user);
            case 9006: {
                GetBlockHistoryRes res = new GetBlockHistoryRes();
                res.history = from.user.blocks.values().toArray(new BlockHistory[0]);
                return res;
            }
            case 10000:
                return registerDevice(from, sequence, RegisterDeviceReq.parseFrom(payload));
            case 11000:
                from.user.chatPush = ChatPushOnOffReq.parseFrom(payload).onOff;
                return new ChatPushOnOffRes();
            case 12000: {
                GetChatPushOnOffRes res = new GetChatPushOnOffRes();
                res.onOff = from.user.chatPush;
                return res;
            }
            default:
                throw new Refusal(UNSUPPORTED_FUNCTION);
        }
    }

    /** The connection closed: signed out of talk, if it was signed in. */
    synchronized void ended(Connection connection) {
        if (connection.user != null) {
            signedOut(connection);
        }
    }

    /** Makes a room of the game, as the game does for a guild; false when it exists. */
    synchronized boolean addRoom(String gameCode, String roomTag, String roomName, int roomType, List<String> gpids) {
        String key = gameCode + "/" + roomTag;
        if (rooms.containsKey(key)) {
            return false;
        }
        Room room = new Room();
        room.info = new RoomInfo();
        room.info.roomId = new RoomID();
        room.info.roomId.gameCode = gameCode;
        room.info.roomId.roomTag = roomTag;
        room.info.roomName = roomName;
        room.info.roomType = roomType;
        for (String gpid : gpids) {
            room.members.put(user(gameCode, gpid), new Member());
        }
        rooms.put(key, room);
        return true;
    }

    /** The game stops a member of one of its rooms from writing there; false when there is no such room or member. */
    synchronized boolean mute(String gameCode, String roomTag, String gpid) {
        Room room = rooms.get(gameCode + "/" + roomTag);
        User user = users.get(gameCode + "/" + gpid);
        return room != null && room.members.containsKey(user) && room.muted.add(user);
    }

    /** Adds a notice of the game and type and sends it to every session of the game. */
    synchronized Message addNotice(String gameCode, int type, String payload) {
        List<Message> list = notices(gameCode, type);
        Message notice = new Message();
        notice.messageType = NOTICE_MESSAGE;
        // From the game's operators: an admin user of the game with the operator's character (the app keeps
        // messages with a sender only, and shows a notice whose sender has a character id).
        notice.user = new UserInfo();
        notice.user.gameCode = gameCode;
        notice.user.type = 1;
        notice.user.session = new SessionInfo[]{new SessionInfo()};
        notice.user.session[0].gameCode = gameCode;
        notice.user.session[0].cid = "operator";
        notice.payload = payload;
        notice.timestamp = System.currentTimeMillis();
        notice.index = list.size() + 1;
        list.add(notice);
        NotificationNtf ntf = new NotificationNtf();
        ntf.notificationType = type;
        ntf.message = notice;
        for (User user : users.values()) {
            if (user.gameCode.equals(gameCode)) {
                notify(user.sessions, null, 8002, ntf);
            }
        }
        return notice;
    }

    private SignInRes signIn(Connection from, SignInReq req) {
        if (from.user != null) {
            signedOut(from);
        }
        UserInfo asked = req.userInfo != null ? req.userInfo : new UserInfo();
        User user = user(or(asked.gameCode, from.session.gameCode), or(asked.gpid, from.session.pid));
        if (!asked.extraData.isEmpty()) {
            user.extraData = asked.extraData;
        }
        user.profile = from.session;
        user.sessions.add(from);
        from.user = user;
        SignInRes res = new SignInRes();
        res.userInfo = userInfo(user);
        res.roomIds = joinedRooms(user, 0).stream().map(room -> room.info.roomId).toArray(RoomID[]::new);
        SignInNtf ntf = new SignInNtf();
        ntf.others = from.session;
        notify(user.sessions, from, 1002, ntf);
        online(from, user, true);
        return res;
    }

    private void signedOut(Connection from) {
        User user = from.user;
        user.sessions.remove(from);
        from.user = null;
        SignOutNtf ntf = new SignOutNtf();
        ntf.others = from.session;
        notify(user.sessions, null, 1013, ntf);
        online(from, user, false);
    }

    /** Tells the room-mates of the user that its session came or went. */
    private void online(Connection from, User user, boolean online) {
        Map<User, List<RoomID>> mates = new LinkedHashMap<>();
        for (Room room : joinedRooms(user, 0)) {
            for (User mate : room.members.keySet()) {
                if (mate != user) {
                    mates.computeIfAbsent(mate, k -> new ArrayList<>()).add(room.info.roomId);
                }
            }
        }
        for (Map.Entry<User, List<RoomID>> mate : mates.entrySet()) {
            UserOnlineNtf ntf = new UserOnlineNtf();
            ntf.online = online;
            ntf.session = from.session;
            ntf.user = userInfo(user);
            ntf.roomId = mate.getValue().toArray(new RoomID[0]);
            notify(mate.getKey().sessions, null, 1032, ntf);
        }
    }

    private ModifyUserRes modifyUser(Connection from, ModifyUserReq req) {
        from.user.extraData = req.extraData;
        ModifyUserRes res = new ModifyUserRes();
        res.userInfo = userInfo(from.user);
        ModifyUserNtf ntf = new ModifyUserNtf();
        ntf.userInfo = res.userInfo;
        notify(from.user.sessions, from, 1022, ntf);
        return res;
    }

    private GetUsersRes getUsers(GetUsersReq req) {
        List<UserInfo> found = new ArrayList<>();
        List<Integer> failedReasons = new ArrayList<>();
        List<UserInfo> failedUsers = new ArrayList<>();
        for (UserInfo asked : req.users) {
            User user = asked == null ? null : users.get(asked.gameCode + "/" + gpid(asked));
            if (user != null) {
                found.add(userInfo(user));
            } else {
                failedReasons.add(USER_NOT_FOUND);
                failedUsers.add(asked);
            }
        }
        GetUsersRes res = new GetUsersRes();
        res.users = found.toArray(new UserInfo[0]);
        res.failedReasons = failedReasons.stream().mapToInt(Integer::intValue).toArray();
        res.failedUsers = failedUsers.toArray(new UserInfo[0]);
        return res;
    }

    private CreateRoomRes createRoom(Connection from, long sequence, CreateRoomReq req) throws Refusal {
        if (req.roomInfo == null || req.roomInfo.roomId == null || req.roomInfo.roomId.roomTag.isEmpty()) {
            throw new Refusal(MISSING_ROOMTAG);
        }
        Room room = new Room();
        room.info = copy(req.roomInfo);
        room.info.roomId.gameCode = or(room.info.roomId.gameCode, from.user.gameCode);
        room.info.members = UserInfo.emptyArray();
        room.info.lastMessage = null;
        room.info.myInfo = null;
        String key = key(room.info.roomId, from);
        if (rooms.containsKey(key)) {
            throw new Refusal(ROOM_ALREADY_EXISTS);
        }
        room.members.put(from.user, new Member());
        List<UserInfo> asked = new ArrayList<>(List.of(req.users));
        Failures failures = add(room, asked, from);
        if (req.failUnlessAllSuccess && failures.any()) {
            throw new Refusal(failures.reasons.get(0));
        }
        rooms.put(key, room);
        CreateRoomRes res = new CreateRoomRes();
        res.roomInfo = roomInfo(room, from.user, false);
        res.failedReason = failures.reasons();
        res.failedUser = failures.users();
        send(from, sequence, 2001, res);
        CreateRoomNtf ntf = new CreateRoomNtf();
        ntf.roomInfo = res.roomInfo;
        ntf.actor = sender(from);
        notify(sessions(room), from, 2002, ntf);
        return null;
    }

    private JoinRoomRes joinRoom(Connection from, long sequence, JoinRoomReq req) throws Refusal {
        Room room = room(req.roomId, from);
        List<UserInfo> asked = new ArrayList<>(List.of(req.users));
        if (asked.isEmpty()) {
            asked.add(userInfo(from.user));
        }
        Map<User, Member> before = new LinkedHashMap<>(room.members);
        Failures failures = add(room, asked, from);
        if (req.failUnlessAllSuccess && failures.any()) {
            room.members.keySet().retainAll(before.keySet());
            throw new Refusal(failures.reasons.get(0));
        }
        List<Message> joins = new ArrayList<>();
        for (User joined : room.members.keySet()) {
            if (!before.containsKey(joined)) {
                Message join = new Message();
                join.messageType = JOIN_MESSAGE;
                join.user = userInfo(joined);
                joins.add(append(room, join));
            }
        }
        JoinRoomRes res = new JoinRoomRes();
        res.roomInfo = roomInfo(room, from.user, false);
        res.failedReason = failures.reasons();
        res.failedUser = failures.users();
        send(from, sequence, 2011, res);
        for (Message join : joins) {
            JoinRoomNtf ntf = new JoinRoomNtf();
            ntf.roomInfo = res.roomInfo;
            ntf.message = join;
            ntf.actor = sender(from);
            notify(sessions(room), null, 2012, ntf);
        }
        return null;
    }

    private LeaveRoomRes leaveRoom(Connection from, long sequence, LeaveRoomReq req) throws Refusal {
        Room room = room(req.roomId, from);
        List<Connection> told = sessions(room);
        List<UserInfo> asked = new ArrayList<>(List.of(req.users));
        if (asked.isEmpty()) {
            asked.add(userInfo(from.user));
        }
        Failures failures = new Failures();
        List<LeaveRoomNtf> leaves = new ArrayList<>();
        for (UserInfo userInfo : asked) {
            User user = users.get(userKey(userInfo, from));
            if (user == null || room.members.remove(user) == null) {
                failures.add(NOT_JOINED, userInfo);
                continue;
            }
            Message leave = new Message();
            leave.messageType = LEAVE_MESSAGE;
            leave.user = userInfo(user);
            LeaveRoomNtf ntf = new LeaveRoomNtf();
            ntf.roomId = room.info.roomId;
            ntf.message = append(room, leave);
            ntf.reason = user == from.user ? 0 : 1;
            ntf.actor = sender(from);
            leaves.add(ntf);
        }
        LeaveRoomRes res = new LeaveRoomRes();
        res.roomId = room.info.roomId;
        res.failedReason = failures.reasons();
        res.failedUser = failures.users();
        send(from, sequence, 2021, res);
        for (LeaveRoomNtf ntf : leaves) {
            notify(told, from, 2022, ntf);
        }
        return null;
    }

    private ModifyRoomInfoRes modifyRoomInfo(Connection from, ModifyRoomInfoReq req) throws Refusal {
        Room room = room(req.roomId, from);
        member(room, from.user);
        if (req.maxUserCount > 0 && req.maxUserCount < room.members.size()) {
            throw new Refusal(MAX_USER_COUNT_TOO_SMALL);
        }
        if (!req.roomName.isEmpty()) {
            room.info.roomName = req.roomName;
        }
        if (!req.extraData.isEmpty()) {
            room.info.extraData = req.extraData;
        }
        if (req.maxUserCount > 0) {
            room.info.maxUserCount = req.maxUserCount;
        }
        room.updateTime = System.currentTimeMillis();
        ModifyRoomInfoRes res = new ModifyRoomInfoRes();
        res.roomInfo = roomInfo(room, null, false);
        ModifyRoomInfoNtf ntf = new ModifyRoomInfoNtf();
        ntf.roomInfo = res.roomInfo;
        ntf.actor = sender(from);
        notify(sessions(room), from, 3022, ntf);
        return res;
    }

    private ChatRes chat(Connection from, long sequence, ChatReq req) throws Refusal {
        Room room = room(req.roomId, from);
        member(room, from.user);
        Message message = message(req.message);
        if (message.payload.length() > MAX_PAYLOAD_LENGTH) {
            throw new Refusal(MESSAGE_TOO_LONG);
        }
        if (room.muted.contains(from.user)) {
            throw new Refusal(PERMISSION_DENIED);
        }
        ChatRes res = new ChatRes();
        res.roomId = room.info.roomId;
        res.message = append(room, sent(from, message));
        send(from, sequence, 4001, res);
        ChatNtf ntf = new ChatNtf();
        ntf.roomId = res.roomId;
        ntf.message = res.message;
        notify(sessions(room), from, 4002, ntf);
        return null;
    }

    private MessageNano joinOrLeaveChannel(Connection from, boolean join, ChannelID channelId) throws Refusal {
        if (channelId == null || channelId.channelName.isEmpty()) {
            throw new Refusal(INVALID_CHANNEL_NAME);
        }
        String key = from.user.gameCode + "/" + channelId.worldId + "/" + channelId.channelName + "/" + channelId.channelNo;
        Channel channel = channels.computeIfAbsent(key, k -> new Channel(channelId));
        if (join ? !channel.members.add(from.user) : !channel.members.remove(from.user)) {
            throw new Refusal(join ? ALREADY_JOINED : NOT_JOINED);
        }
        if (join) {
            JoinChannelRes res = new JoinChannelRes();
            res.channelId = channelId;
            JoinChannelNtf ntf = new JoinChannelNtf();
            ntf.channelId = channelId;
            notify(from.user.sessions, from, 5002, ntf);
            return res;
        }
        LeaveChannelRes res = new LeaveChannelRes();
        res.channelId = channelId;
        LeaveChannelNtf ntf = new LeaveChannelNtf();
        ntf.channelId = channelId;
        notify(from.user.sessions, from, 5012, ntf);
        return res;
    }

    /** To the channel, or with toChannelSet to every channel of that world and name. */
    private ChannelChatRes channelChat(Connection from, long sequence, ChannelChatReq req) throws Refusal {
        if (req.channelId == null) {
            throw new Refusal(INVALID_CHANNEL_NAME);
        }
        String world = from.user.gameCode + "/" + req.channelId.worldId + "/" + req.channelId.channelName + "/";
        Channel channel = channels.get(world + req.channelId.channelNo);
        if (channel == null || !channel.members.contains(from.user)) {
            throw new Refusal(NOT_JOINED);
        }
        ChannelChatRes res = new ChannelChatRes();
        res.channelId = req.channelId;
        res.message = sent(from, message(req.message));
        res.toChannelSet = req.toChannelSet;
        send(from, sequence, 5021, res);
        ChannelChatNtf ntf = new ChannelChatNtf();
        ntf.channelId = req.channelId;
        ntf.message = res.message;
        ntf.toChannelSet = req.toChannelSet;
        ntf.targetFilter = req.targetFilter;
        Set<Connection> to = new LinkedHashSet<>();
        for (Map.Entry<String, Channel> entry : channels.entrySet()) {
            if (entry.getValue() == channel || (req.toChannelSet && entry.getKey().startsWith(world))) {
                for (User member : entry.getValue().members) {
                    to.addAll(member.sessions);
                }
            }
        }
        notify(to, from, 5022, ntf);
        return null;
    }

    /** Invitees with no session are answered as unsent. */
    private InviteRes invite(Connection from, InviteReq req) throws Refusal {
        Room room = room(req.roomId, from);
        member(room, from.user);
        InviteNtf ntf = new InviteNtf();
        ntf.roomId = room.info.roomId;
        ntf.message = req.message == null ? null : sent(from, req.message);
        List<UserInfo> unsent = new ArrayList<>();
        for (UserInfo invitee : req.users) {
            User user = users.get(userKey(invitee, from));
            if (user == null || user.sessions.isEmpty()) {
                unsent.add(invitee);
            } else {
                notify(user.sessions, null, 7002, ntf);
            }
        }
        InviteRes res = new InviteRes();
        res.unsent = unsent.toArray(new UserInfo[0]);
        return res;
    }

    private MessageNano block(Connection from, boolean block, UserInfo target) throws Refusal {
        if (target == null) {
            throw new Refusal(MISSING_USER_INFO);
        }
        String key = userKey(target, from);
        BlockHistory history = from.user.blocks.get(key);
        boolean blocked = history != null && history.unblockTimestamp == 0;
        if (block == blocked) {
            throw new Refusal(block ? ALREADY_BLOCKED : NOT_FOUND_BLOCK_HISTORY);
        }
        if (block) {
            history = new BlockHistory();
            history.blockedUser = target;
            history.blockTimestamp = System.currentTimeMillis();
            from.user.blocks.put(key, history);
            BlockUserNtf ntf = new BlockUserNtf();
            ntf.history = history;
            notify(from.user.sessions, from, 9002, ntf);
            BlockUserRes res = new BlockUserRes();
            res.history = history;
            return res;
        }
        history.unblockTimestamp = System.currentTimeMillis();
        UnblockUserNtf ntf = new UnblockUserNtf();
        ntf.history = history;
        notify(from.user.sessions, from, 9005, ntf);
        UnblockUserRes res = new UnblockUserRes();
        res.history = history;
        return res;
    }

    /**
     * One device per user gets the chat pushes; another device takes over only when forced, and the
     * sessions of the device it replaces hear of it.
     */
    private RegisterDeviceRes registerDevice(Connection from, long sequence, RegisterDeviceReq req) throws Refusal {
        if (req.deviceKey.isEmpty()) {
            throw new Refusal(MISSING_DEVICEKEY);
        }
        String replaced = from.user.deviceKey;
        if (!replaced.isEmpty() && !replaced.equals(req.deviceKey) && !req.forced) {
            throw new Refusal(ALREADY_REGISTERED_DEVICE);
        }
        from.user.deviceKey = req.deviceKey;
        send(from, sequence, 10001, new RegisterDeviceRes());
        List<Connection> old = new ArrayList<>();
        for (Connection session : from.user.sessions) {
            if (!replaced.isEmpty() && !replaced.equals(req.deviceKey) && replaced.equals(session.session.deviceKey)) {
                old.add(session);
            }
        }
        notify(old, from, 10002, new RegisterDeviceNtf());
        return null;
    }

    /** Users refused by add, each with its reason. */
    private static final class Failures {
        final List<Integer> reasons = new ArrayList<>();
        final List<UserInfo> users = new ArrayList<>();

        void add(int reason, UserInfo user) {
            reasons.add(reason);
            users.add(user);
        }

        boolean any() {
            return !reasons.isEmpty();
        }

        int[] reasons() {
            return reasons.stream().mapToInt(Integer::intValue).toArray();
        }

        UserInfo[] users() {
            return users.toArray(new UserInfo[0]);
        }
    }

    /** Makes the users members, while the room has places. */
    private Failures add(Room room, List<UserInfo> asked, Connection from) {
        Failures failures = new Failures();
        for (UserInfo userInfo : asked) {
            String gpid = userInfo == null ? "" : gpid(userInfo);
            if (gpid.isEmpty()) {
                failures.add(MISSING_USER_ID, userInfo);
            } else if (room.members.containsKey(users.get(userKey(userInfo, from)))) {
                failures.add(ALREADY_JOINED, userInfo);
            } else if (room.info.maxUserCount > 0 && room.members.size() >= room.info.maxUserCount) {
                failures.add(LIMIT_MAX_USERS, userInfo);
            } else {
                User user = user(or(userInfo.gameCode, from.user.gameCode), gpid);
                if (user.sessions.isEmpty() && userInfo.session.length > 0) {
                    user.profile = userInfo.session[0];
                }
                room.members.put(user, new Member());
            }
        }
        return failures;
    }

    private Room room(RoomID roomId, Connection from) throws Refusal {
        if (roomId == null) {
            throw new Refusal(MISSING_ROOM_ID);
        }
        Room room = rooms.get(key(roomId, from));
        if (room == null) {
            throw new Refusal(ROOM_NOT_FOUND);
        }
        return room;
    }

    private static Member member(Room room, User user) throws Refusal {
        Member member = room.members.get(user);
        if (member == null) {
            throw new Refusal(NOT_JOINED);
        }
        return member;
    }

    private List<Room> joinedRooms(User user, int roomType) {
        List<Room> joined = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (room.members.containsKey(user) && (roomType == 0 || room.info.roomType == roomType)) {
                joined.add(room);
            }
        }
        return joined;
    }

    /** The room with its members; with a user, that member's own info; with lastMessage, the last one. */
    private static RoomInfo roomInfo(Room room, User user, boolean lastMessage) {
        RoomInfo info = copy(room.info);
        List<UserInfo> members = new ArrayList<>();
        for (User member : room.members.keySet()) {
            members.add(userInfo(member));
        }
        info.members = members.toArray(new UserInfo[0]);
        if (lastMessage && !room.messages.isEmpty()) {
            info.lastMessage = room.messages.get(room.messages.size() - 1);
        }
        Member member = user == null ? null : room.members.get(user);
        if (member != null) {
            info.myInfo = new RoomInfo.MyInfo();
            info.myInfo.lastReadMessageIndex = member.lastReadMessageIndex;
            info.myInfo.recvPush = member.recvPush;
            info.myInfo.newMessageCount = Math.max(0, room.messages.size() - member.lastReadMessageIndex);
        }
        return info;
    }

    /** The user with its sessions, or with the character last seen (and no session id) when it has none. */
    private static UserInfo userInfo(User user) {
        UserInfo info = new UserInfo();
        info.gpid = user.gpid;
        info.gameCode = user.gameCode;
        info.extraData = user.extraData;
        info.type = user.type;
        SessionInfo lastSeen = copy(user.profile);
        lastSeen.sid = "";
        info.session = user.sessions.isEmpty() ? new SessionInfo[]{lastSeen}
                : user.sessions.stream().map(session -> session.session).toArray(SessionInfo[]::new);
        return info;
    }

    /** The sender of a message: its user with only the session it came from, so that session can tell it is its own. */
    private static UserInfo sender(Connection from) {
        UserInfo info = userInfo(from.user);
        info.session = new SessionInfo[]{from.session};
        return info;
    }

    private static Message sent(Connection from, Message message) {
        Message sent = copy(message);
        sent.user = sender(from);
        sent.timestamp = System.currentTimeMillis();
        return sent;
    }

    private static Message message(Message message) throws Refusal {
        if (message == null) {
            throw new Refusal(MISSING_MESSAGE);
        }
        return message;
    }

    private static Message append(Room room, Message message) {
        message.index = room.messages.size() + 1;
        message.timestamp = System.currentTimeMillis();
        room.messages.add(message);
        room.updateTime = message.timestamp;
        return message;
    }

    /**
     * A page of messages indexed from 1, in index order: forward gives index .. index + count - 1 (index 0
     * or less: the oldest count, as a sync from the start asks), else index - count + 1 .. index (index 0
     * or less: the newest count).
     */
    private static Message[] page(List<Message> messages, long index, int count, boolean forward) {
        int size = count > 0 ? count : DEFAULT_COUNT;
        long first = index <= 0 ? (forward ? 1 : messages.size() - size + 1) : forward ? index : index - size + 1;
        long last = Math.min(messages.size(), first + size - 1);
        first = Math.max(1, first);
        return first > last ? new Message[0] : messages.subList((int) first - 1, (int) last).toArray(new Message[0]);
    }

    private List<Connection> sessions(Room room) {
        List<Connection> sessions = new ArrayList<>();
        for (User member : room.members.keySet()) {
            sessions.addAll(member.sessions);
        }
        return sessions;
    }

    private List<Message> notices(String gameCode, int type) {
        return notices.computeIfAbsent(gameCode + "/" + type, k -> new ArrayList<>());
    }

    private User user(String gameCode, String gpid) {
        User user = users.computeIfAbsent(gameCode + "/" + gpid, k -> new User(gameCode, gpid));
        if (user.profile.pid.isEmpty()) {
            user.profile.gameCode = gameCode;
            user.profile.pid = gpid;
        }
        return user;
    }

    private static String gpid(UserInfo userInfo) {
        return !userInfo.gpid.isEmpty() || userInfo.session.length == 0 ? userInfo.gpid : userInfo.session[0].pid;
    }

    private static String userKey(UserInfo userInfo, Connection from) {
        return userInfo == null ? "" : or(userInfo.gameCode, from.user.gameCode) + "/" + gpid(userInfo);
    }

    private static String key(RoomID roomId, Connection from) {
        return or(roomId.gameCode, from.user.gameCode) + "/" + roomId.roomTag;
    }

    private static String or(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }

    private static void send(Connection to, long sequence, int msgType, MessageNano answer) {
        to.send(TALK, msgType, sequence, answer);
    }

    private static void notify(Collection<Connection> to, Connection except, int msgType, MessageNano ntf) {
        for (Connection session : new ArrayList<>(to)) {
            if (session != except) {
                session.send(TALK, msgType, 0, ntf);
            }
        }
    }

    /** Every answer has the error as its field 1, so one answer with only an error fits every request. */
    private static MessageNano error(int code) {
        SignOutRes res = new SignOutRes();
        res.error = code;
        return res;
    }

    @SuppressWarnings("unchecked")
    private static <T extends MessageNano> T copy(T message) {
        try {
            T fresh = (T) message.getClass().getDeclaredConstructor().newInstance();
            return MessageNano.mergeFrom(fresh, MessageNano.toByteArray(message));
        } catch (ReflectiveOperationException | InvalidProtocolBufferNanoException e) {
            throw new IllegalStateException(e);
        }
    }
}
