/*
 * Contract a fragment uses to reach its host. It covers stored per-room read and save positions,
 * requests for room, member and temporary-message data, talk-service calls, block-list queries,
 * friend and guild lookups, notice requests, permission and media requests, and navigation. Most
 * talk and notice calls return an int, while their results arrive as void callbacks on
 * IDataObserver, several of them tagged with an int request id.
 */
package com.zalvovan.bnsmw;

import android.net.Uri;
import android.os.Bundle;

import com.zalvovan.Talk;
import com.zalvovan.bnsmw.data.RoomInfo;
import com.zalvovan.bnsmw.data.TempMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface InteractionListener {
    /**
     * These room-position updates key a room by a character id string, while the talk calls below
     * take a Talk.TalkRoomID.
     */
    void dataUpdateMyRoomInfoLastReadMessageIndex(String characterID, long lastReadMessageIndex);
    void dataUpdateMyRoomInfoLastSavedMessageIndex(String characterID, long lastSavedMessageIndex);
    void dataUpdateMyRoomInfoFirstSavedMessageIndex(String characterID, long firstSavedMessageIndex);
    void dataUpdateMyRoomInfoUnreadMessageCount(String characterID, int unreadMessageCount);
    boolean dataGetProfileInfoIsOnline(String syncId, String characterId);
    void dataRequestRoomInfo(String characterId);
    void dataRequestJoinedRoomInfos();
    void dataRequestTempMessages(String characterId);
    void dataDeleteTempMessage(String characterID, long tempMessageId);
    void requestUploadCancel(String roomStr, TempMessage tempMessage);
    void dataRequestJoinMemberList(String roomMemberList);
    String getWorldId();
    String getSelectedCharacterID();
    CharacterProfileInfo getSelectedCharacterProfileInfo();
    void startSelectCharacterActivity();
    boolean getGuildMemberList(boolean force);
    /**
     * The answer comes through the given MainActivity.PermissionListener; IDataObserver also has
     * onResponseStoragePermission for the same result.
     */
    void requestStoragePermission(MainActivity.PermissionListener permissionListener);
    int talkRequestTalkRooms(List<Talk.TalkRoomID> talkRoomIds);
    int talkRequestTalkMessages(Talk.TalkRoomID talkRoomId, long sinceMessageIndex, int count, boolean moveToBottom, boolean requestMoreHistory);
    int talkSearchMessages(Talk.TalkRoomID talkRoomId, String keyword, long sinceMessageIndex, int searchCount, boolean isFirst, boolean isForPreview);
    int talkSendMessage(Talk.TalkRoomID talkRoomId, Talk.TalkMessage talkMessage);
    int talkModifyTalkRoomMyInfo(Talk.TalkRoomID talkRoomId, boolean isPush, long lastReadMessageIndex);
    int talkLeave(Talk.TalkRoomID talkRoomId);
    void onMoveChattingMessageFragment(Talk.TalkRoomID talkRoomId);
    void onChattingMessageFragmentDestroyView(String characterID, long curRoomIndex);
    List<Talk.TalkUser> getExceptBlockUserTalkUser(List<Talk.TalkUser> talkUsers);
    List<CharacterProfileInfo> getExceptBlockUserProfileInfo(List<CharacterProfileInfo> profileInfos);
    /**
     * The block-list helpers work on both Talk.TalkUser lists and CharacterProfileInfo lists, so
     * either kind of member list can be checked.
     */
    boolean isBlockUsers(List<Talk.TalkUser> talkUsers);
    Set<String> getBlockUserSet();
    void isJoinedRoom(CharacterProfileInfo memberInfo);
    void getFriendsList(boolean isForce, String callID);
    void getFriendsWithBulkGetCharacter(List<Map<String, Object>> blockedUserMapList, boolean isForce, String callID);
    int talkConfigurationGetBlockHistories(Talk.TalkUser talkUser);
    int talkJoin(Talk.TalkRoomID talkRoomId, List<Talk.TalkUser> talkUsers);
    int talkContentUploadMediaFile(Talk.TalkRoomID talkRoomId, String fileName, Uri uri, int fileType, boolean isLastRequest);
    int talkAppSupportRequestNoticeRoomInfo(int noticeCount);
    int talkAppSupportRequestNoticeMessages(int noticeCount, long sinceUnixMilliSec, int noticeType, boolean isFirstRequest, boolean isForPreview);
    int talkAppSupportSearchNoticeMessages(int searchCount, String keyword, long sinceUnixMilliSec, int noticeType, boolean isFirst, boolean isForPreview);
    void onRestoreMessage(String character);
    void onDeepLink(int talkType, String message);
    void showNewTabWebView(String url);
    void requestMediaSelection(Bundle options, int fileType);
    Map<String, Object> getSessionInfoWithMap(Set<String> stringSet);
    void dataUpdateMyRoomInfoList(List<RoomInfo> roomInfoList);
}
