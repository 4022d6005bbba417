/*
 * An IDataObserver whose every callback has an empty body, so a subclass overrides only the events
 * it cares about and silently ignores the rest. An instance or subclass can be registered with
 * DataCallbacks to receive the events it fans out.
 */
package com.zalvovan.bnsmw;

import com.zalvovan.Talk;
import com.zalvovan.bnsmw.data.MyRoomInfo;
import com.zalvovan.bnsmw.data.RoomInfo;
import com.zalvovan.bnsmw.data.TempMessage;

import java.util.List;

/**
 * Without overrides, a registered instance accepts every event and does nothing with any of them.
 */
public class DataObserver implements IDataObserver {

    @Override
    public void onLeaved(Talk.TalkRoomID roomID) {

    }

    @Override
    public void onReceivedJoined(Talk.TalkRoom room, Talk.TalkMessage info) {

    }

    @Override
    public void onReceivedLeaved(Talk.TalkRoomID roomID, Talk.TalkMessage info) {

    }

    @Override
    public void onSent(int requestCode, Talk.TalkRoomID roomID, Talk.TalkMessage info) {

    }

    @Override
    public void onReceivedTalkMessage(Talk.TalkRoomID roomID, Talk.TalkMessage message) {

    }

    @Override
    public void onResponseTalkMessages(int requestCode, Talk.TalkRoomID roomID, List<Talk.TalkMessage> messages) {

    }

    @Override
    public void onModifiedTalkRoomMyInfo(Talk.TalkRoom talkRoom) {

    }

    @Override
    public void onSearchedMessages(Talk.TalkRoomID roomID, List<Talk.TalkMessage> messages, boolean isLastPage) {

    }

    @Override
    public void onReceivedBlockUser(Talk.TalkUser user) {

    }

    @Override
    public void onReceivedUnblockUser(Talk.TalkUser user) {

    }

    /**
     * The flag arriving here is the one DataCallbacks forwards as isOnline.
     */
    @Override
    public void onReceivedUserOnline(Talk.TalkUser user, boolean onlineStatus) {

    }

    @Override
    public void onReceivedRegisterDevice() {

    }

    @Override
    public void onResponseRoomInfo(RoomInfo roomInfo) {

    }

    @Override
    public void onResponseJoinedRoomInfos(List<RoomInfo> infos, int limit) {

    }

    @Override
    public void onInsertedTempMessage(String chatID, TempMessage message) {

    }

    @Override
    public void onResponseTempMessages(String chatID, List<TempMessage> messages) {

    }

    /**
     * In both temp-message callbacks below, the long receives the value DataCallbacks names time;
     * it is only called messageID here.
     */
    @Override
    public void onDeletedTempMessage(String chatID, long messageID) {

    }

    @Override
    public void onUpdatedTempMessageState(long messageID, int state) {

    }

    @Override
    public void onResponseJoinMemberList(List<Talk.TalkUser> users) {

    }

    @Override
    public void onResponseStoragePermission(boolean isRequest) {

    }

    @Override
    public void onUpdateGuildMembers(List<CharacterProfileInfo> characterProfileInfoList) {

    }

    /**
     * The second argument carries the string DataCallbacks forwards as friendName.
     */
    @Override
    public void onUpdateFriends(List<CharacterProfileInfo> characterProfileInfoList, String fest) {

    }

    @Override
    public void onUpdateWithCID(CharacterProfileInfo characterProfileInfo) {

    }

    @Override
    public void onChangedChatDataSyncState(int state) {

    }

    @Override
    public void onCompleteChatDataSync(String statusCode, boolean isChatDataSync) {

    }

    @Override
    public void onUpdateRoomInfoList(List<RoomInfo> roomInfoList) {

    }

    @Override
    public void onUpdateMyRoomInfoList(List<MyRoomInfo> myRoomInfoList) {

    }

    /**
     * Any callback added to IDataObserver needs a matching empty override here too, or this class
     * stops compiling and subclasses lose their no-op default.
     */
    @Override
    public void onUpdateRoomNameAndImg(RoomInfo roomInfo) {

    }

}
