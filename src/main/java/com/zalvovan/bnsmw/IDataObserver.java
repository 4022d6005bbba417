/*
 * Callback contract for anything that wants to hear about chat data. It covers answers to talk
 * requests, pushed events such as received messages, joins, leaves, online status and blocks, and
 * updates to friends, guild members, room lists and temporary messages. Every method returns void,
 * so observers only receive and give nothing back.
 */
package com.zalvovan.bnsmw;

import com.zalvovan.Talk;
import com.zalvovan.bnsmw.data.MyRoomInfo;
import com.zalvovan.bnsmw.data.RoomInfo;
import com.zalvovan.bnsmw.data.TempMessage;

import java.util.List;

public interface IDataObserver {
    /**
     * Callbacks with an int requestID answer an earlier request; the rest report events or data
     * updates without one.
     */
    void onResponseTalkMessages(int requestID, Talk.TalkRoomID talkRoomId, List<Talk.TalkMessage> messages);
    void onReceivedTalkMessage(Talk.TalkRoomID talkRoomId, Talk.TalkMessage talkMessage);
    void onSent(int requestID, Talk.TalkRoomID talkRoomId, Talk.TalkMessage talkMessage);
    void onModifiedTalkRoomMyInfo(Talk.TalkRoom talkRoom);
    void onReceivedJoined(Talk.TalkRoom talkRoom, Talk.TalkMessage joinMessage);
    void onReceivedLeaved(Talk.TalkRoomID talkRoomID, Talk.TalkMessage leaveMessage);
    void onLeaved(Talk.TalkRoomID talkRoomID);
    void onUpdateFriends(List<CharacterProfileInfo> friends, String errorMessage);
    void onUpdateGuildMembers(List<CharacterProfileInfo> members);
    void onUpdateWithCID(CharacterProfileInfo characterProfileInfo);
    void onReceivedUserOnline(Talk.TalkUser talkUser, boolean isOnline);
    void onChangedChatDataSyncState(int state);
    void onCompleteChatDataSync(String chatSyncId, boolean isSuccess);
    void onUpdateRoomInfoList(List<RoomInfo> list);
    void onUpdateRoomNameAndImg(RoomInfo roomInfo);
    void onUpdateMyRoomInfoList(List<MyRoomInfo> myRoomInfos);
    void onResponseRoomInfo(RoomInfo roomInfo);
    void onResponseJoinedRoomInfos(List<RoomInfo> roomInfos, int totalCount);
    void onResponseTempMessages(String roomId, List<TempMessage> tempMessages);
    void onInsertedTempMessage(String roomId, TempMessage tempMessage);
    /**
     * Temporary messages are identified by a long id, and most of these callbacks also pass the
     * room as a plain string rather than a TalkRoomID.
     */
    void onUpdatedTempMessageState(long tempMessageId, int state);
    void onDeletedTempMessage(String roomId, long tempMessageId);
    void onResponseStoragePermission(boolean isPermission);
    void onResponseJoinMemberList(List<Talk.TalkUser> joinMemberList);
    void onReceivedBlockUser(Talk.TalkUser talkUser);
    void onReceivedUnblockUser(Talk.TalkUser talkUser);
    void onReceivedRegisterDevice();
    void onSearchedMessages(Talk.TalkRoomID talkRoomId, List<Talk.TalkMessage> messages, boolean isFirst);
}
