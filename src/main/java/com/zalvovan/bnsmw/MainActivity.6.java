package com.zalvovan.bnsmw;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import com.zalvovan.Guild;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;
import com.zalvovan.bnsmw.userData.SessionInfo;
import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.util.Utils;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen hosts the fragments and handles their callbacks. It also receives Talk events,
 * keeps them in dataContext and forwards them to whichever fragment is visible.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        ChattingMessageFragment.OnFragmentInteractionListener,
        ProfileFragment.OnFragmentInteractionListener,
        SettingFragment.OnPushSettingListener,
        LanguageFragment.OnLanguageSelectedListener,
        CommonWebViewFragment.OnGetContextListener,
        TCPSession.TCPSessionListener,
        FragmentInteractionListener,
        ErrorDialog.OnErrorDialogListener,
        LoginCancelFragment.OnFragmentInteractionListener,
        HomeFragment.OnFragmentInteractionListener,
        QRCodeReaderFragment.OnFragmentInteractionListener {

    public static String TAG = MainActivity.class.getSimpleName();

    private static int SYNC_STATE_NONE = 0;
    private static int SYNC_STATE_DOING = 1;

    private static DataContext dataContext;

    private static String MESSAGE_SHARED_PREF_KEY = "MessageKey";
    private static String MESSAGE_LAST_SAVE_INDEX = "LastSaveIndex";

    private Talk.Guild myGuild;
    private Guild.Summary mySummary;
    private Talk.TalkRoom myTalkRoom;
    private TalkSession.TalkProfile selectCharacterInfo;
    public SessionInfo sessionInfo;

    private long lastReadMessageResIndex;       //마지막으로 읽은 메시지 인덱스
    private long goalIndex;                     //동기화 목표 메시지 인덱스

    private int messageSyncState;               //sync 중인지 아닌지 상태 값


    private Boolean isMaintenance;

    private final EmojiConvert emojiConvert;

    /**
     * Registers one Talk listener for sends, paged message sync, room queries and membership
     * events. Each event updates local storage first and then the visible fragment.
     */
    private void setTalkListener() {
        Talk.setTalkListener(new Talk.TalkListener() {
            @Override
            public void onSent(Result result, Talk.TalkMessage talkMessage) {
                // Each callback clears the maintenance flag. Only the maintenance detail codes
                // below set it again, so it always reflects the latest response.
                isMaintenance = false;
                Log.v(TAG, "onSent" + result);
                if (result.isSuccess()) {
                    if (talkMessage != null) {
                        talkMessage.setTalkProfile(selectCharacterInfo);
                        talkMessage.setMessageState(0);
                        // The pending copy is removed by room tag and client index before the
                        // confirmed message is stored. This keeps the same message from existing
                        // twice.
                        dataContext.deleteTempMessage(talkMessage.getTalkRoom().getRoomTag(), talkMessage.getClientIndex());
                        dataContext.insertProfile(talkMessage.getTalkProfile());
                        dataContext.insertMessage(talkMessage);

                        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        // The visible chat screen moves the pending bubble to the confirmed
                        // message. Hidden fragments are left to reload from dataContext.
                        if (fragment != null && fragment instanceof ChattingMessageFragment && fragment.isVisible())
                            ((ChattingMessageFragment) fragment).moveTempMessage(talkMessage);

                        if (mySummary != null) {
                            mySummary.setLastMessageIndex(talkMessage.getIndex());
                            mySummary.setLastMessageText(talkMessage.getPayload());
                            mySummary.setLaseMessageType(talkMessage.getMessageType());
                            mySummary.setLastMessageTimeStamp(talkMessage.getTimestamp());
                            mySummary.setLaseMessageContentType(talkMessage.getContentType());
                            dataContext.insertSummary(mySummary);

                            // The unread badge is on when unreadCount is 1 or more and off
                            // otherwise.
                            if (mySummary.getUnreadCount() < 1)
                                onUpdateMessageCount(false);
                            else
                                onUpdateMessageCount(true);

                            if (fragment != null && fragment instanceof ChattingFragment && fragment.isVisible())
                                ((ChattingFragment) fragment).updateGuildLastMessage(myGuild, mySummary);
                        }
                    }
                } else {
                    // Maintenance codes mark the message as state 2 and keep it as a temp message,
                    // so it stays in the chat as unsent. The dialog is shown with the maintenance
                    // flag true.
                    if (result.getDetailCode() == 10801
                            || result.getDetailCode() == 10800
                            || result.getDetailCode() == 10802) {        //운영 및 점검 중
                        isMaintenance = true;
                        Log.e(TAG, "onSent ErrorDialog");
                        if (talkMessage != null) {
                            talkMessage.setMessageState(2);
                            dataContext.insertTempMessage(talkMessage);

                            Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                            if (fragment != null && fragment instanceof ChattingMessageFragment && fragment.isVisible())
                                ((ChattingMessageFragment) fragment).replaceTempMessage(talkMessage);
                        }
                        showErrorDialog(true, result.getDetailCode());
                    } else if (65538 == result.getCode()) {
                        // Every message value takes the same path: the send is kept as a failed
                        // temp message and no dialog is shown.
                        switch (result.getMessage()) {
                            case "MESSAGE_TOO_LONG":
                            case "NOT_JOINED":
                            case "LIMIT_QOS":
                            default:
                                if (talkMessage != null) {
                                    talkMessage.setMessageState(2);
                                    dataContext.insertTempMessage(talkMessage);

                                    Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                                    if (fragment != null && fragment instanceof ChattingMessageFragment && fragment.isVisible())
                                        ((ChattingMessageFragment) fragment).replaceTempMessage(talkMessage);
                                }
                                break;
                        }
                    } else if (196609 == result.getCode()) {
                        if (talkMessage != null) {
                            talkMessage.setMessageState(2);
                            dataContext.insertTempMessage(talkMessage);

                            Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                            if (fragment != null && fragment instanceof ChattingMessageFragment && fragment.isVisible())
                                ((ChattingMessageFragment) fragment).replaceTempMessage(talkMessage);
                        }
                        connect();
                    } else {
                        Log.e(TAG, "onSent ErrorDialog");
                        if (talkMessage != null) {
                            talkMessage.setMessageState(2);
                            dataContext.insertTempMessage(talkMessage);

                            Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                            if (fragment != null && fragment instanceof ChattingMessageFragment && fragment.isVisible())
                                ((ChattingMessageFragment) fragment).replaceTempMessage(talkMessage);

                        }
                        // Any other failure keeps the message as a temp and shows a
                        // non-maintenance dialog with the detail code.
                        showErrorDialog(false, result.getDetailCode());
                    }
                }
            }

            // Handles one page of the message sync loop. Each page is stored, and the next page is
            // requested until goalIndex is reached or a failure ends the sync.
            @Override
            public void onResponseTalkMessages(Result result, List<Talk.TalkMessage> talkMessages, long resIndex) {
                isMaintenance = false;
                if (result.isSuccess()) {
                    SharedPreferences.Editor editor;
                    SharedPreferences pref = getSharedPreferences(MESSAGE_SHARED_PREF_KEY, MODE_PRIVATE);
                    // Holds the response index from every successful page, including an empty one.
                    lastReadMessageResIndex = resIndex;
                    Log.v(TAG, "onResponseTalkMessages" + resIndex);
                    if (talkMessages != null && talkMessages.size() > 0) {
                        for (Talk.TalkMessage talkMessage : talkMessages) {
                            //Message Convert from Unicode to Text ;-)
                            if (talkMessage.getMessageType() == 0
                                    && talkMessage.getContentType() == 0) {
                                String payload = talkMessage.getPayload();
                                if (!TextUtils.isEmpty(payload)) {
                                    // The converted payload replaces the original only when it
                                    // differs, ignoring case. The raw text is then kept in
                                    // originPayload. Empty payloads are not converted.
                                    String converted = emojiConvert.convert(payload, talkMessage.getLang());
                                    if (!payload.equalsIgnoreCase(converted)) {
                                        talkMessage.setOriginPayload(payload);
                                        talkMessage.setPayload(converted);
                                    }
                                }
                            } else if (talkMessage.getContentType() == 5) {
                                String payload = talkMessage.getPayload();
                                if (!TextUtils.isEmpty(payload)) {
                                    String converted = emojiConvert.convert(payload, talkMessage.getLang());
                                    if (!payload.equalsIgnoreCase(converted)) {
                                        talkMessage.setOriginPayload(payload);
                                        talkMessage.setPayload(converted);
                                    }
                                }
                            }

                            // Only messages up to the sync target are stored. Later ones are left
                            // out of this pass.
                            if (talkMessage.getIndex() <= goalIndex) {
                                TalkSession.TalkProfile talkProfile = talkMessage.getTalkProfile();
                                // The server name and guild come from the selected character, so
                                // they are filled in only when both are present. The profile is
                                // inserted without overwriting an existing one.
                                if (talkProfile != null && selectCharacterInfo != null) {
                                    talkProfile.setServerName(selectCharacterInfo.getServerName());
                                    talkProfile.setGuild(myGuild);
                                }
                                talkMessage.setTalkProfile(talkProfile);
                                dataContext.insertProfileNotUpdate(talkMessage.getTalkProfile());
                                dataContext.insertMessage(talkMessage);
                            }
                        }
                        // The last element's index is taken as the highest index of this page.
                        // Below goalIndex means more messages remain, so the next page is
                        // requested from there. Otherwise sync ends.
                        long resLastIndex = talkMessages.get(talkMessages.size() - 1).getIndex();
                        //▶결과의 최고 인덱스가 목표 인덱스보다 작을 경우
                        if (resLastIndex < goalIndex) {
                            //▶데이터가 실존하는 currentCharacter가 있을 경우.
                            if (selectCharacterInfo != null && myTalkRoom != null) {
                                long lastIndex = resLastIndex;
                                editor = pref.edit();
                                // The key is prefix + character ID + room tag, so each character
                                // and room keeps its own resume point. For example, with goalIndex
                                // 100 and a page ending at 60, 60 is saved and the next request
                                // starts at 60.
                                editor.putLong(MESSAGE_LAST_SAVE_INDEX + selectCharacterInfo.getCharacterID() + myTalkRoom.getRoomTag(), lastIndex).commit();
                                Talk.requestTalkMessages(myTalkRoom, lastIndex);
                            }
                            //▶없는 경우.
                            else {
                                // updateView runs once, on the change from SYNC_STATE_DOING to
                                // SYNC_STATE_NONE. Repeated callbacks in SYNC_STATE_NONE do not
                                // redraw.
                                if (messageSyncState == SYNC_STATE_DOING)
                                    updateView();
                                messageSyncState = SYNC_STATE_NONE;
                            }
                        } else {
                            if (messageSyncState == SYNC_STATE_DOING)
                                updateView();
                            messageSyncState = SYNC_STATE_NONE;
                        }
                    }
                    // ▶빈 응답일 경우 저장된 인덱스부터 다음 구간을 요청
                    else {
                        if (selectCharacterInfo != null && myTalkRoom != null) {
                            // An empty page resumes from the saved index, defaulting to 1 when
                            // nothing is saved. Sync finishes only when the saved index equals
                            // goalIndex exactly.
                            long lastIndex = pref.getLong(MESSAGE_LAST_SAVE_INDEX + selectCharacterInfo.getCharacterID() + myTalkRoom.getRoomTag(), 1);
                            Log.v(TAG, "onResponseTalkMessages null: " + lastIndex + ", " + goalIndex);
                            if (lastIndex == goalIndex) {
                                if (messageSyncState == SYNC_STATE_DOING)
                                    updateView();
                                messageSyncState = SYNC_STATE_NONE;
                            } else {
                                // Skips past an empty range in steps of 20, capped at goalIndex,
                                // and saves the new position first. For example, a saved 40 with
                                // goalIndex 100 becomes 60 and is requested. A goalIndex of 0 or
                                // less sends no request, and the state stays as it is.
                                if (goalIndex > 0) {
                                    lastIndex = Math.min(lastIndex + 20, goalIndex);
                                    editor = pref.edit();
                                    editor.putLong(MESSAGE_LAST_SAVE_INDEX + selectCharacterInfo.getCharacterID() + myTalkRoom.getRoomTag(), lastIndex).commit();
                                    Talk.requestTalkMessages(myTalkRoom, lastIndex);
                                }
                            }
                        }
                    }
                } else {
                    if (result.getDetailCode() == 10801
                            || result.getDetailCode() == 10800
                            || result.getDetailCode() == 10802) {        //운영 및 점검 중
                        // Every failure ends an active sync, so the view is not left waiting for
                        // more pages.
                        if (messageSyncState == SYNC_STATE_DOING)
                            updateView();
                        messageSyncState = SYNC_STATE_NONE;
                        Log.e(TAG, "onResponseTalkMessages ErrorDialog");
                        isMaintenance = true;
                        showErrorDialog(true, result.getDetailCode());
                    } else if (65538 == result.getCode()) {
                        switch (result.getMessage()) {
                            case "INVALID_PARAM":
                            case "PERMISSION_DENIED":
                            case "NOT_SUPPORTED_ROOM":
                            default:
                                if (messageSyncState == SYNC_STATE_DOING)
                                    updateView();
                                messageSyncState = SYNC_STATE_NONE;
                                break;
                            }
                    } else if (196609 == result.getCode()) {
                        if (messageSyncState == SYNC_STATE_DOING)
                            updateView();
                        messageSyncState = SYNC_STATE_NONE;
                        // Reconnects after ending the sync. The sync does not restart by itself
                        // here.
                        connect();
                    } else {
                        if (messageSyncState == SYNC_STATE_DOING)
                            updateView();
                        messageSyncState = SYNC_STATE_NONE;
                        Log.e(TAG, "onResponseTalkMessages ErrorDialog");
                        showErrorDialog(false, result.getDetailCode());
                    }
                }
            }

            @Override
            public void onNotifyReadMessage(Result result) {
                if (result.isSuccess()) {
                    Log.e(TAG, "notifyReadMessage Success");
                }
            }

            @Override
            public void onResponseJoinedTalkRooms(Result result, List<Talk.TalkRoom> roomList) {
                isMaintenance = false;
                // A failure with code 196609 shows no dialog. Success does nothing beyond clearing
                // the maintenance flag.
                if (!result.isSuccess() && 196609 != result.getCode()) {
                    if (result.getDetailCode() == 10801
                            || result.getDetailCode() == 10800
                            || result.getDetailCode() == 10802) {        //운영 및 점검 중
                        isMaintenance = true;
                        Log.e(TAG, "onResponseJoinedTalkRooms ErrorDialog");
                        showErrorDialog(true, result.getDetailCode());
                    } else {
                        Log.e(TAG, "onResponseJoinedTalkRooms ErrorDialog");
                        showErrorDialog(false, result.getDetailCode());
                    }
                }
            }

            @Override
            public void onResponseTalkRoomDetails(Result result, Talk.TalkRoom talkRoom) {
                isMaintenance = false;
                if (!result.isSuccess() && 196609 != result.getCode()) {
                    if (result.getDetailCode() == 10801
                            || result.getDetailCode() == 10800
                            || result.getDetailCode() == 10802) {        //운영 및 점검 중
                        isMaintenance = true;
                        Log.e(TAG, "onResponseTalkRoomDetails ErrorDialog");
                        showErrorDialog(true, result.getDetailCode());
                    } else if (65538 == result.getCode()) {
                        // Every message value is ignored, so this code never shows a dialog here.
                        switch (result.getMessage()) {
                            case "ROOM_NOT_FOUND":
                            default:
                                break;
                        }
                    } else {
                        Log.e(TAG, "onResponseTalkRoomDetails ErrorDialog");
                        showErrorDialog(false, result.getDetailCode());
                    }
                }
            }

            @Override
            public void onReceivedTalkMessage(Talk.TalkMessage talkMessage) {
                Log.v(TAG, "onReceivedTalkMessage listener");
                // Incoming messages are dropped while no character is selected. Without one, no
                // server name is available for the profile.
                if (talkMessage != null && selectCharacterInfo != null) {
                    //Message Convert from Unicode to Text ;-)
                    if (talkMessage.getMessageType() == 0
                            && talkMessage.getContentType() == 0) {
                        String payload = talkMessage.getPayload();
                        if (!TextUtils.isEmpty(payload)) {
                            String converted = emojiConvert.convert(payload, talkMessage.getLang());
                            if (!payload.equalsIgnoreCase(converted)) {
                                talkMessage.setOriginPayload(payload);
                                talkMessage.setPayload(converted);
                            }
                        }
                    } else if (talkMessage.getContentType() == 5) {
                        String payload = talkMessage.getPayload();
                        if (!TextUtils.isEmpty(payload)) {
                            String converted = emojiConvert.convert(payload, talkMessage.getLang());
                            if (!payload.equalsIgnoreCase(converted)) {
                                talkMessage.setOriginPayload(payload);
                                talkMessage.setPayload(converted);
                            }
                        }
                    }

                    TalkSession.TalkProfile talkProfile = talkMessage.getTalkProfile();
                    if (talkProfile != null) {
                        talkProfile.setServerName(selectCharacterInfo.getServerName());
                        talkProfile.setGuild(myGuild);
                    }
                    talkMessage.setTalkProfile(talkProfile);

                    dataContext.insertProfile(talkMessage.getTalkProfile());
                    dataContext.insertMessage(talkMessage);

                    Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragment != null && fragment instanceof ChattingMessageFragment && fragment.isVisible())
                        ((ChattingMessageFragment) fragment).updateMessage(talkMessage, false);

                    // A message from the selected character itself is reported as read right away.
                    if (talkMessage.getTalkProfile() != null
                            && talkMessage.getTalkProfile().getCharacterID().equals(selectCharacterInfo.getCharacterID())) {
                        onNotifyReadMessage(talkMessage.getTalkRoom());
                    }

                    if (mySummary != null) {
                        mySummary.setLastMessageIndex(talkMessage.getIndex());
                        mySummary.setLastMessageText(talkMessage.getPayload());
                        mySummary.setLaseMessageType(talkMessage.getMessageType());
                        mySummary.setLastMessageTimeStamp(talkMessage.getTimestamp());
                        mySummary.setLaseMessageContentType(talkMessage.getContentType());
                        // The unread count grows by one for every received message, including the
                        // selected character's own.
                        mySummary.setUnreadCount(mySummary.getUnreadCount() + 1);
                        dataContext.insertSummary(mySummary);

                        if (mySummary.getUnreadCount() < 1)
                            onUpdateMessageCount(false);
                        else
                            onUpdateMessageCount(true);

                        if (fragment != null && fragment instanceof ChattingFragment && fragment.isVisible())
                            ((ChattingFragment) fragment).updateGuildLastMessage(myGuild, mySummary);
                    }
                }
            }

            @Override
            public void onReceivedNoticeMessage(Talk.NoticeMessage noticeMessage) {

            }

            // Handles a guild join. For another character it adds the member and posts a join
            // notice. For the selected character it refetches the character info.
            @Override
            public void onReceivedJoined(Talk.TalkMessage talkMessage) {
                Log.d(TAG, "onReceivedJoined");
                if (talkMessage != null && selectCharacterInfo != null) {
                    Talk.TalkRoom talkRoom = talkMessage.getTalkRoom();
                    TalkSession.TalkProfile talkProfile = talkMessage.getTalkProfile();

                    String characterID = "";
                    if (talkProfile != null)
                        characterID = talkProfile.getCharacterID();

                    // An empty or missing character ID skips the member list and profile updates.
                    // The system message below still needs a non-null profile.
                    if (!TextUtils.isEmpty(characterID)) {
                        if (characterID.equals(selectCharacterInfo.getCharacterID())) {
                            Log.d(TAG, "onReceivedJoined: me");

                            // When the selected character joins, the character info is fetched
                            // again instead of editing the local guild.
                            if (sessionInfo != null)
                                TalkSession.requestMyCharacterInfo(sessionInfo.getGPlayerId());
                        } else {
                            Log.d(TAG, "onReceivedJoined: other");
                            dataContext.insertProfile(talkMessage.getTalkProfile());

                            if (myGuild != null) {
                                // A new list is built and set back rather than adding to the list
                                // returned by getMembers. The guild info is then requested to
                                // refresh it from the server.
                                List<TalkSession.TalkProfile> talkProfiles = new ArrayList<>();
                                talkProfiles.addAll(myGuild.getMembers());
                                talkProfiles.add(talkMessage.getTalkProfile());
                                myGuild.setMembers(talkProfiles);

                                Guild.requestGuildInfo(myGuild.getGuildId());
                            }
                        }
                    }

                    if (talkProfile != null) {
                        String nickName = talkProfile.getNickname();

                        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        if (fragment != null && fragment instanceof ChattingMessageFragment && fragment.isVisible()) {
                            String message = String.format(getString(R.string.system_message_join), nickName);
                            // The system message reuses the fragment's last message index, so it
                            // takes no new server index. Its message type 7 and "system" extra
                            // data set it apart from chat messages.
                            long systemMessageIndex = ((ChattingMessageFragment) fragment).getLastMessageIndex();

                            Talk.TalkMessage systemMessage = Talk.TalkMessage.newBuilder()
                                    .setPayload(message)
                                    .setTalkRoom(talkRoom)
                                    .setExtraData("system")
                                    .setMessageType(7)
                                    .setContentType(0)
                                    .setTimestamp(Utils.getCurrentTimeMillis() / 1000)
                                    .setTalkProfile(talkMessage.getTalkProfile())
                                    .setIndex(systemMessageIndex)
                                    .build();

                            ((ChattingMessageFragment) fragment).updateSystemMessage(systemMessage);
                        }

                        if (fragment != null && fragment instanceof ChattingFragment && fragment.isVisible()) {
                            ((ChattingFragment) fragment).updateGuildInfo(myGuild);
                            ((ChattingFragment) fragment).updateGuildLastMessage(myGuild, mySummary);
                        }

                        if (fragment != null && fragment instanceof ChattingSettingFragment && fragment.isVisible()) {
                            ((ChattingSettingFragment) fragment).updateGuildInfo(myGuild);
                            ((ChattingSettingFragment) fragment).updateMemberList(myGuild);
                        }

                        if (fragment != null && fragment instanceof ChattingMessageFragment && fragment.isVisible()) {
                            ((ChattingMessageFragment) fragment).updateGuildInfo(myGuild);
                        }
                    }
                }
            }

            @Override
            public void onReceivedJoinedByOther(Talk.TalkMessage talkMessage, TalkSession.TalkProfile talkProfile) {

            }

            // Handles a guild leave. For the selected character it clears guild state and leaves
            // the guild screens. For others it drops them from the member list and posts a leave
            // notice.
            @Override
            public void onReceivedLeaved(Talk.TalkMessage talkMessage) {
                Log.d(TAG, "onReceivedLeaved");
                if (talkMessage != null && selectCharacterInfo != null) {
                    Talk.TalkRoom talkRoom = talkMessage.getTalkRoom();
                    TalkSession.TalkProfile talkProfile = talkMessage.getTalkProfile();

                    String characterID = "";
                    if (talkProfile != null)
                        characterID = talkProfile.getCharacterID();
                    Log.d(TAG, "onReceivedLeaved : characterID " + characterID);
                    Log.d(TAG, "onReceivedLeaved : selectCharacterInfo.getCharacterID() " + selectCharacterInfo.getCharacterID());


                    if (!TextUtils.isEmpty(characterID)) {
                        if (characterID.equals(selectCharacterInfo.getCharacterID())) {
                            Log.d(TAG, "onReceivedLeaved: me");

                            // Guild, summary and room are cleared before the screens are swapped.
                            // The badge is turned off so nothing points at the left guild.
                            myGuild = null;
                            mySummary = null;
                            myTalkRoom = null;

                            onUpdateMessageCount(false);

                            Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                            // Any visible guild or chat screen falls back to the guild guide. The
                            // profile screen is rebuilt instead.
                            if (fragment != null && fragment instanceof GuildForumFragment && fragment.isVisible()) {
                                replaceGuideGuildFragment();
                            }
                            if (fragment != null && fragment instanceof ChattingFragment && fragment.isVisible()) {
                                replaceGuideGuildFragment();
                            }

                            if (fragment != null && fragment instanceof ChattingMessageFragment && fragment.isVisible()) {
                                replaceGuideGuildFragment();
                            }

                            if (fragment != null && fragment instanceof ChattingSettingFragment && fragment.isVisible()) {
                                replaceGuideGuildFragment();
                            }

                            if (fragment != null && fragment instanceof ProfileFragment && fragment.isVisible()) {
                                replaceProfileFragment();
                            }
                            if (sessionInfo != null)
                                TalkSession.requestMyCharacterInfo(sessionInfo.getGPlayerId());
                        } else {
                            Log.d(TAG, "onReceivedLeaved: other");

                            String nickName = "";
                            if (talkProfile != null)
                                nickName = talkProfile.getNickname();

                            talkMessage.getExtraData();

                            // The stored data is updated first. Then the in-memory member list is
                            // rebuilt without the leaving character's ID.
                            dataContext.leaveGuild(talkProfile);

                            if (myGuild != null) {
                                List<TalkSession.TalkProfile> talkProfiles = new ArrayList<>();
                                List<TalkSession.TalkProfile> profiles = myGuild.getMembers();
                                for (TalkSession.TalkProfile profile : profiles) {
                                    // Only members whose character ID differs from the leaver's
                                    // are kept.
                                    if (talkProfile != null && !profile.getCharacterID().equals(talkProfile.getCharacterID())) {
                                        talkProfiles.add(profile);
                                    }
                                }
                                myGuild.setMembers(talkProfiles);
                            }

                            Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                            if (fragment != null && fragment instanceof ChattingMessageFragment && fragment.isVisible()) {
                                String message = String.format(getString(R.string.system_message_leave), nickName);
                                long systemMessageIndex = ((ChattingMessageFragment) fragment).getLastMessageIndex();

                                Talk.TalkMessage systemMessage = Talk.TalkMessage.newBuilder()
                                        .setPayload(message)
                                        .setTalkRoom(talkRoom)
                                        .setExtraData("system")
                                        .setMessageType(7)
                                        .setContentType(0)
                                        .setTimestamp(Utils.getCurrentTimeMillis() / 1000)
                                        .setTalkProfile(talkMessage.getTalkProfile())
                                        .setIndex(systemMessageIndex)
                                        .build();

                                ((ChattingMessageFragment) fragment).updateSystemMessage(systemMessage);
                            }

                            if (fragment != null && fragment instanceof ChattingFragment && fragment.isVisible()) {
                                ((ChattingFragment) fragment).updateGuildInfo(myGuild);
                                ((ChattingFragment) fragment).updateGuildLastMessage(myGuild, mySummary);
                            }

                            if (fragment != null && fragment instanceof ChattingSettingFragment && fragment.isVisible()) {
                                ((ChattingSettingFragment) fragment).updateGuildInfo(myGuild);
                                ((ChattingSettingFragment) fragment).updateMemberList(myGuild);
                            }

                            if (fragment != null && fragment instanceof ChattingMessageFragment && fragment.isVisible()) {
                                ((ChattingMessageFragment) fragment).updateGuildInfo(myGuild);
                            }
                        }
                    }
                }
            }

            @Override
            public void onReceivedLeavedByOther(Talk.TalkMessage talkMessage, TalkSession.TalkProfile talkProfile) {

            }

            @Override
            public void onChangedTalkRoom(Result result, Talk.TalkRoom talkRoom) {

            }

            @Override
            public void onChangedTalkRoomByOther(Talk.TalkRoom talkRoom, TalkSession.TalkProfile talkProfile) {

            }
        });
    }
}
