/*
 * Builds one nano request per talk operation from the SDK's Talk and ChannelTalk values and hands
 * it to send. send wraps the request's bytes in a BasePacket with the talk service code, a fixed
 * msgType for that operation and the caller's sequence, then passes it to TCPSessionManager's
 * shared instance. Nothing here waits for an answer; a response is matched to its request by the
 * sequence the caller chose. Most null inputs become empty, false or zero values before they reach
 * a request. Room IDs given with an empty game code take the one last stored by setGameGameCode,
 * which is "" until then.
 */
package com.zalvovan.talk;

import android.text.TextUtils;

import com.google.protobuf.nano.MessageNano;
import com.zalvovan.ChannelTalk;
import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.SessionProperty;
import com.zalvovan.talk.nano.BlockUserReq;
import com.zalvovan.talk.nano.ChannelChatReq;
import com.zalvovan.talk.nano.ChannelID;
import com.zalvovan.talk.nano.ChatPushOnOffReq;
import com.zalvovan.talk.nano.ChatReq;
import com.zalvovan.talk.nano.CreateRoomReq;
import com.zalvovan.talk.nano.GetBlockHistoryReq;
import com.zalvovan.talk.nano.GetChatPushOnOffReq;
import com.zalvovan.talk.nano.GetJoinedChannelsReq;
import com.zalvovan.talk.nano.GetJoinedRoomIdsReq;
import com.zalvovan.talk.nano.GetMessagesReq;
import com.zalvovan.talk.nano.GetNotificationsReq;
import com.zalvovan.talk.nano.GetRoomInfoReq;
import com.zalvovan.talk.nano.GetSimpleJoinedRoomsReq;
import com.zalvovan.talk.nano.GetUsersReq;
import com.zalvovan.talk.nano.InviteReq;
import com.zalvovan.talk.nano.JoinChannelReq;
import com.zalvovan.talk.nano.JoinRoomReq;
import com.zalvovan.talk.nano.LeaveChannelReq;
import com.zalvovan.talk.nano.LeaveRoomReq;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.ModifyJoinInfoReq;
import com.zalvovan.talk.nano.ModifyRoomInfoReq;
import com.zalvovan.talk.nano.ModifyUserReq;
import com.zalvovan.talk.nano.NotificationSummaryReq;
import com.zalvovan.talk.nano.ReadNotificationReq;
import com.zalvovan.talk.nano.RegisterDeviceReq;
import com.zalvovan.talk.nano.RespondInvitationReq;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.SignInReq;
import com.zalvovan.talk.nano.SignOutReq;
import com.zalvovan.talk.nano.UnblockUserReq;
import com.zalvovan.talk.nano.UserInfo;
import com.zalvovan.talk.nano.WorldChatReq;

import java.util.List;

/**
 * Turns the talk requests into their nano messages and sends each in a BasePacket of the "talk"
 * service over the core's TCP session. A request's msgType is its response's minus one, and the
 * server answers with the request's sequence.
 */
public class TalkSender {
    private String TAG = TalkSender.class.getCanonicalName();

    /**
     * Game code of the signed-in player, used for rooms given without one.
     */
    private String gameCode = "";

    /**
     * A null code is stored as "", so makeRoomID never puts null into a room ID.
     */
    void setGameGameCode(String gameCode) {
        this.gameCode = nonNull(gameCode);
    }

    /**
     * userInfo goes into the request as given, without conversion.
     */
    void signInReq(UserInfo userInfo, long sequence) {
        SignInReq req = new SignInReq();
        req.userInfo = userInfo;
        send(1000, req, sequence);
    }

    void signOutReq(long sequence) {
        send(1011, new SignOutReq(), sequence);
    }

    void modifyUserReq(String extraData, long sequence) {
        ModifyUserReq req = new ModifyUserReq();
        req.extraData = nonNull(extraData);
        send(1020, req, sequence);
    }

    /**
     * A null list is sent as an empty users array.
     */
    void getUsersReq(List<UserInfo> userInfoList, long sequence) {
        GetUsersReq req = new GetUsersReq();
        req.users = toArray(userInfoList);
        send(1030, req, sequence);
    }

    /**
     * talkRoom must not be null, because makeRoomInfo reads it directly; the members travel in
     * users, not in the room info.
     */
    void createRoomReq(List<UserInfo> userInfoList, Talk.TalkRoom talkRoom, boolean failUnlessAllSuccess,
                       String pushHeader, long sequence) {
        CreateRoomReq req = new CreateRoomReq();
        req.users = toArray(userInfoList);
        req.roomInfo = makeRoomInfo(talkRoom);
        req.failUnlessAllSuccess = failUnlessAllSuccess;
        req.pushHeader = nonNull(pushHeader);
        send(2000, req, sequence);
    }

    void joinRoomReq(List<UserInfo> userInfoList, Talk.TalkRoomID talkRoomID, boolean failUnlessAllSuccess,
                     String pushHeader, long sequence) {
        JoinRoomReq req = new JoinRoomReq();
        req.users = toArray(userInfoList);
        req.roomId = makeRoomID(talkRoomID);
        req.failUnlessAllSuccess = failUnlessAllSuccess;
        req.pushHeader = nonNull(pushHeader);
        send(2010, req, sequence);
    }

    void leaveRoomReq(Talk.TalkRoomID talkRoomID, List<UserInfo> userInfoList, String pushHeader, long sequence) {
        LeaveRoomReq req = new LeaveRoomReq();
        req.roomId = makeRoomID(talkRoomID);
        req.users = toArray(userInfoList);
        req.pushHeader = nonNull(pushHeader);
        send(2020, req, sequence);
    }

    /**
     * A null byPlayerID is sent as false; getSimpleJoinedRoomsReq below takes a plain boolean
     * instead.
     */
    void getJoinedRoomIdsReq(int roomType, Boolean byPlayerID, long sequence) {
        GetJoinedRoomIdsReq req = new GetJoinedRoomIdsReq();
        req.roomType = roomType;
        req.byPlayerId = isTrue(byPlayerID);
        send(3000, req, sequence);
    }

    void getSimpleJoinedRoomsReq(int roomType, boolean byPlayerID, long sequence) {
        GetSimpleJoinedRoomsReq req = new GetSimpleJoinedRoomsReq();
        req.roomType = roomType;
        req.byPlayerId = byPlayerID;
        send(3004, req, sequence);
    }

    void getRoomInfoReq(List<Talk.TalkRoomID> talkRoomIDList, Boolean needMyInfo, Boolean needLastMessage,
                        long sequence) {
        GetRoomInfoReq req = new GetRoomInfoReq();
        // talkRoomIDList must not be null, since its size is read directly; the IDs are converted
        // in order, so roomIds keeps the list's order.
        req.roomIds = new RoomID[talkRoomIDList.size()];
        for (int i = 0; i < req.roomIds.length; i++) {
            req.roomIds[i] = makeRoomID(talkRoomIDList.get(i));
        }
        req.needMyInfo = isTrue(needMyInfo);
        req.needLastMessage = isTrue(needLastMessage);
        send(3010, req, sequence);
    }

    /**
     * A null roomName, extraData or maxUserCount leaves the room's value as it is.
     */
    void modifyRoomInfoReq(Talk.TalkRoomID talkRoomID, String roomName, String extraData, Integer maxUserCount,
                           long sequence) {
        ModifyRoomInfoReq req = new ModifyRoomInfoReq();
        req.roomId = makeRoomID(talkRoomID);
        // A null roomName or extraData becomes "" and a null maxUserCount becomes 0, so passing ""
        // or 0 builds the same request as passing null.
        req.roomName = nonNull(roomName);
        req.extraData = nonNull(extraData);
        req.maxUserCount = maxUserCount != null ? maxUserCount : 0;
        send(3020, req, sequence);
    }

    /**
     * A null receivePush or lastReadMessageIndex leaves that value as it is.
     */
    void modifyJoinInfoReq(Talk.TalkRoomID talkRoomID, Boolean receivePush, Long lastReadMessageIndex, long sequence) {
        ModifyJoinInfoReq req = new ModifyJoinInfoReq();
        req.roomId = makeRoomID(talkRoomID);
        // hasRecvPush tells whether recvPush carries a value: null sends hasRecvPush false with
        // recvPush false, while Boolean.FALSE sends true and false.
        req.hasRecvPush = receivePush != null;
        req.recvPush = isTrue(receivePush);
        // A null index is sent as 0, the same as an explicit 0.
        req.lastReadMessageIndex = lastReadMessageIndex != null ? lastReadMessageIndex : 0L;
        send(3030, req, sequence);
    }

    void chatReq(Talk.TalkRoomID talkRoomID, Talk.TalkMessage talkMessage, String pushHeader, int ttl, long sequence) {
        ChatReq req = new ChatReq();
        req.roomId = makeRoomID(talkRoomID);
        req.message = makeMessage(talkMessage);
        req.pushHeader = nonNull(pushHeader);
        // ttl goes through unchanged; no range is checked here.
        req.ttl = ttl;
        send(4000, req, sequence);
    }

    void getMessagesReq(Talk.TalkRoomID talkRoomID, long index, int count, Boolean forwardOrder,
                        Boolean originMessage, long sequence) {
        GetMessagesReq req = new GetMessagesReq();
        req.roomId = makeRoomID(talkRoomID);
        req.index = index;
        req.count = count;
        // index and count go through unchanged, and a null forwardOrder or originMessage is sent
        // as false.
        req.forwardOrder = isTrue(forwardOrder);
        req.originMessage = isTrue(originMessage);
        send(4010, req, sequence);
    }

    void notificationSummaryReq(int noticeType, long sequence) {
        NotificationSummaryReq req = new NotificationSummaryReq();
        // noticeType is passed as the request's type without checking.
        req.type = noticeType;
        send(4030, req, sequence);
    }

    void getNotificationsReq(int noticeType, long index, int count, Boolean forwardOrder, long sequence) {
        GetNotificationsReq req = new GetNotificationsReq();
        req.type = noticeType;
        req.index = index;
        req.count = count;
        // A null forwardOrder is sent as false; index and count are passed unchanged.
        req.forwardOrder = isTrue(forwardOrder);
        send(4040, req, sequence);
    }

    void readNotificationReq(int noticeType, long lastReadMessageIndex, long sequence) {
        ReadNotificationReq req = new ReadNotificationReq();
        req.type = noticeType;
        req.messageIndex = lastReadMessageIndex;
        send(4050, req, sequence);
    }

    void joinChannelReq(ChannelTalk.ChannelTalkRoomID channelTalkRoomID, long sequence) {
        JoinChannelReq req = new JoinChannelReq();
        // A null channel ID leaves channelId null in the request.
        req.channelId = makeChannelID(channelTalkRoomID);
        send(5000, req, sequence);
    }

    void leaveChannelReq(ChannelTalk.ChannelTalkRoomID channelTalkRoomID, long sequence) {
        LeaveChannelReq req = new LeaveChannelReq();
        req.channelId = makeChannelID(channelTalkRoomID);
        send(5010, req, sequence);
    }

    void channelChatReq(ChannelTalk.ChannelTalkRoomID channelTalkRoomID, Talk.TalkMessage talkMessage,
                        Boolean toChannelSet, SessionProperty[] targetFilter, long sequence) {
        ChannelChatReq req = new ChannelChatReq();
        req.channelId = makeChannelID(channelTalkRoomID);
        req.message = makeMessage(talkMessage);
        req.toChannelSet = isTrue(toChannelSet);
        // A null filter becomes the shared empty array, so the request never carries a null array.
        req.targetFilter = targetFilter != null ? targetFilter : SessionProperty.emptyArray();
        send(5020, req, sequence);
    }

    void getJoinedChannelsReq(String gameCode, long sequence) {
        GetJoinedChannelsReq req = new GetJoinedChannelsReq();
        // This uses the gameCode argument, not the field set by setGameGameCode.
        req.gameCode = nonNull(gameCode);
        send(5030, req, sequence);
    }

    void inviteReq(Talk.TalkRoomID talkRoomID, List<UserInfo> userInfoList, Talk.TalkMessage talkMessage,
                   long sequence) {
        InviteReq req = new InviteReq();
        req.roomId = makeRoomID(talkRoomID);
        req.users = toArray(userInfoList);
        req.message = makeMessage(talkMessage);
        send(7000, req, sequence);
    }

    void respondInvitationReq(UserInfo inviter, Boolean accept, Talk.TalkMessage talkMessage, long sequence) {
        RespondInvitationReq req = new RespondInvitationReq();
        req.inviter = inviter;
        // A null accept is sent as accept false.
        req.accept = isTrue(accept);
        req.message = makeMessage(talkMessage);
        send(7010, req, sequence);
    }

    void worldChatReq(Talk.TalkMessage talkMessage, SessionProperty[] targetFilter, long sequence) {
        WorldChatReq req = new WorldChatReq();
        req.message = makeMessage(talkMessage);
        req.targetFilter = targetFilter != null ? targetFilter : SessionProperty.emptyArray();
        send(8010, req, sequence);
    }

    void blockUserReq(UserInfo userInfo, long sequence) {
        BlockUserReq req = new BlockUserReq();
        req.user = userInfo;
        send(9000, req, sequence);
    }

    void unblockUserReq(UserInfo userInfo, long sequence) {
        UnblockUserReq req = new UnblockUserReq();
        req.user = userInfo;
        send(9003, req, sequence);
    }

    void getBlockHistoryReq(long sequence) {
        send(9006, new GetBlockHistoryReq(), sequence);
    }

    void registerDeviceReq(String gameCode, String characterID, String playerID, String gamePlayerID,
                           String deviceKey, String lang, int op, boolean forced, long sequence) {
        RegisterDeviceReq req = new RegisterDeviceReq();
        // The IDs go into the request's cid, pid and gpid fields; every null string becomes "",
        // and op and forced go unchanged.
        req.gameCode = nonNull(gameCode);
        req.cid = nonNull(characterID);
        req.pid = nonNull(playerID);
        req.gpid = nonNull(gamePlayerID);
        req.deviceKey = nonNull(deviceKey);
        req.lang = nonNull(lang);
        req.op = op;
        req.forced = forced;
        send(10000, req, sequence);
    }

    void chatPushOnOffReq(boolean onOff, long sequence) {
        ChatPushOnOffReq req = new ChatPushOnOffReq();
        req.onOff = onOff;
        send(11000, req, sequence);
    }

    void getChatPushOnOffReq(long sequence) {
        send(12000, new GetChatPushOnOffReq(), sequence);
    }

    /**
     * The message is serialised here, so changes made to it after this call are not sent. Example:
     * signInReq sends msgType 1000, and its response carries 1001 with the same sequence.
     */
    private void send(int msgType, MessageNano message, long sequence) {
        BasePacket basePacket = new BasePacket();
        basePacket.serviceCode = TalkManager.KIT_NAME;
        basePacket.msgType = msgType;
        basePacket.sequence = sequence;
        basePacket.payload = MessageNano.toByteArray(message);
        Log.v(TAG, "send : " + msgType + ", sequence : " + sequence);
        TCPSessionManager.getInstance().send(basePacket);
    }

    private RoomID makeRoomID(Talk.TalkRoomID talkRoomID) {
        if (talkRoomID == null) {
            return null;
        }
        RoomID roomID = new RoomID();
        roomID.roomTag = nonNull(talkRoomID.getRoomTag());
        // A null or empty game code in the ID falls back to the stored one: an ID with code ""
        // while gameCode holds "g1" is sent with "g1", and a non-empty code in the ID is kept.
        roomID.gameCode = TextUtils.isEmpty(talkRoomID.getGameCode()) ? gameCode : talkRoomID.getGameCode();
        return roomID;
    }

    private ChannelID makeChannelID(ChannelTalk.ChannelTalkRoomID channelTalkRoomID) {
        if (channelTalkRoomID == null) {
            return null;
        }
        ChannelID channelID = new ChannelID();
        channelID.worldId = nonNull(channelTalkRoomID.getWorldID());
        // The channel's room tag is sent as channelName and its number as channelNo, next to the
        // world ID.
        channelID.channelName = nonNull(channelTalkRoomID.getRoomTag());
        channelID.channelNo = channelTalkRoomID.getChannelNumber();
        return channelID;
    }

    /**
     * The sender, index and time are the server's to set.
     */
    private Message makeMessage(Talk.TalkMessage talkMessage) {
        if (talkMessage == null) {
            return null;
        }
        Message message = new Message();
        // Only the type codes and the text fields are copied, and each null string becomes "".
        message.messageType = talkMessage.getMessageType();
        message.contentType = talkMessage.getContentType();
        message.lang = nonNull(talkMessage.getLang());
        message.payload = nonNull(talkMessage.getPayload());
        message.originPayload = nonNull(talkMessage.getOriginPayload());
        message.extraData = nonNull(talkMessage.getExtraData());
        return message;
    }

    /**
     * The members go in the request's own list.
     */
    private RoomInfo makeRoomInfo(Talk.TalkRoom talkRoom) {
        RoomInfo roomInfo = new RoomInfo();
        roomInfo.roomId = makeRoomID(talkRoom.getTalkRoomID());
        roomInfo.roomName = nonNull(talkRoom.getRoomName());
        roomInfo.worldId = nonNull(talkRoom.getWorldID());
        roomInfo.maxUserCount = talkRoom.getMaxUserCount();
        roomInfo.roomType = talkRoom.getRoomType();
        roomInfo.transmitType = talkRoom.getTransmitType();
        roomInfo.extraData = nonNull(talkRoom.getExtraData());
        // Without an option, the request's option stays null rather than becoming an Option with
        // every flag false.
        Talk.TalkRoom.TalkRoomOption talkRoomOption = talkRoom.getTalkRoomOption();
        if (talkRoomOption != null) {
            roomInfo.option = new RoomInfo.Option();
            roomInfo.option.saveJoinInfo = talkRoomOption.isSaveJoinInfo();
            roomInfo.option.saveMessages = talkRoomOption.isSaveMessage();
            roomInfo.option.useNotification = talkRoomOption.isUseNotification();
            roomInfo.option.canJoin = talkRoomOption.isCanJoin();
            roomInfo.option.usePush = talkRoomOption.isUsePush();
        }
        return roomInfo;
    }

    private static UserInfo[] toArray(List<UserInfo> userInfoList) {
        // The zero-length array lets toArray allocate one of the list's size; null lists share
        // UserInfo's empty array.
        return userInfoList != null ? userInfoList.toArray(new UserInfo[0]) : UserInfo.emptyArray();
    }

    private static boolean isTrue(Boolean value) {
        // null counts as false.
        return value != null && value;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
