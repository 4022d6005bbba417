/*
 * Shows the current character's joined chat rooms in a RecyclerView and keeps that list current
 * from DataObserver events. onResponseJoinedRoomInfos builds the rows in a fixed layout: index 0
 * is a guild header, 1 is the guild room or a no-guild placeholder, 2 is a friend header, and the
 * other rooms follow, with any pinned room at 3. The event handlers insert, move and replace rows
 * using those same indexes. Reloads go through the host's InteractionListener on start, when sync
 * finishes and when a block changes, and the room list is handed back to it on stop. The observer
 * is registered when the view is created and unregistered when the view is destroyed.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.bnsmw.adapter.RoomRecyclerAdapter;
import com.zalvovan.bnsmw.data.MyRoomInfo;
import com.zalvovan.bnsmw.data.RoomInfo;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.List;

public class ChattingRoomFragment extends Fragment implements View.OnClickListener {
    private final String TAG = ChattingRoomFragment.class.getSimpleName();

    /**
     * Names of SharedPreferences files. The pin file and the alert file are keyed by the selected
     * character ID, so each character has its own pinned room and its own last-alert time.
     */
    public static final String PIN_ROOMTAG_KEY = "PreferencePinRoomTag";
    public static final String LIMIT_ROOM_COUNT_ALERT_KEY = "LimitRoomCount";
    /**
     * Tags for rows built here rather than taken from the server. Both section headers carry
     * ROOM_HEADER, so the tag alone does not tell them apart.
     */
    public static final String ROOM_NO_GUILD = "BNSMW_ROOM_NO_GUILD";
    public static final String ROOM_NO_CHAT = "BNSMW_ROOM_NO_CHAT";
    public static final String ROOM_HEADER = "BNSMW_ROOM_HEADER";

    /**
     * Set in onAttach only when the host implements InteractionListener, and cleared in onDetach.
     * The adapter receives it when the view is created.
     */
    private InteractionListener listener;

    private RoomRecyclerAdapter roomRecyclerAdapter;
    private RecyclerView roomRecyclerView;
    private RecyclerView.LayoutManager roomLayoutManager;


    /**
     * Created by registerObserver on each onCreateView and unregistered in onDestroyView.
     */
    private DataObserver observer;
    private TextView messageSyncIngTextView;
    /**
     * Read from preferences in onStart. It keys the pin and alert preferences and decides whose
     * join and leave events update the list.
     */
    private String selectCharacterID;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "LifeCycle: onCreate");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "LifeCycle: onCreateView");
        View view = inflater.inflate(R.layout.fragment_chatting_room, container, false);

        messageSyncIngTextView = view.findViewById(R.id.message_sync_ing_textview);
        // 채팅 바텀 메뉴 탭 표시
        ((LinearLayout)getActivity().findViewById(R.id.bottom_menu_layout)).setVisibility(View.VISIBLE);

        roomRecyclerView = view.findViewById(R.id.room_recyclerview);
        // use a linear layout manager
        roomLayoutManager = new LinearLayoutManager(getActivity());
        // specify an adapter
        roomRecyclerAdapter = new RoomRecyclerAdapter(listener);

        roomRecyclerView.setHasFixedSize(true);
        roomRecyclerView.setLayoutManager(roomLayoutManager);
        roomRecyclerView.setAdapter(roomRecyclerAdapter);


        // Registered only after the adapter and the sync label exist, because the callbacks use
        // both.
        registerObserver();

        return view;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "LifeCycle: onStart");
        super.onStart();
        // Re-reading the character ID on every start means a character change takes effect before
        // the next list request.
        SharedPreferences pref = getActivity().getSharedPreferences("AppAuthKey", Context.MODE_PRIVATE);
        selectCharacterID = pref.getString("AppAuthCharacterID", "");
        // Requests the joined rooms. onResponseJoinedRoomInfos below is where a room list response
        // is turned into rows.
        listener.dataRequestJoinedRoomInfos();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "LifeCycle: onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "LifeCycle: onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "LifeCycle: onStop");
        // 방 목록 정보를 저장한다.
        listener.dataUpdateMyRoomInfoList(roomRecyclerAdapter.getRoomInfoList());
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "LifeCycle: onDestroyView");
        super.onDestroyView();
        // Null only if onCreateView never ran. Unregistering stops callbacks from touching views
        // that have already been destroyed.
        if(observer != null){
            DataCallbacks.getInstance().unregisterObserver(observer);
        }
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "LifeCycle: onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {

        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both onAttach overloads make the same check and assign the same object. The listener
        // stays null for a host that does not implement InteractionListener.
        if(activity instanceof InteractionListener) {
            listener = (InteractionListener) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof InteractionListener) {
            listener = (InteractionListener) context;
        }
    }


    @Override
    public void onClick(View view) {

    }

    /**
     * Copies a server TalkRoom into a RoomInfo row. For a null room or room ID it returns an empty
     * RoomInfo rather than null. The member count leaves out blocked users through the listener,
     * and it is left unset when there is no member list. The image URL is cleared here and filled
     * later by onUpdateRoomNameAndImg.
     */
    private RoomInfo makeRoomInfo(Talk.TalkRoom talkRoom){
        RoomInfo roomInfo = new RoomInfo();
        if(talkRoom != null && talkRoom.getTalkRoomID() != null) {
            roomInfo.setRoomTag(talkRoom.getTalkRoomID().getRoomTag());
            roomInfo.setWorldID(talkRoom.getWorldID());
            roomInfo.setRoomName(talkRoom.getRoomName());
            roomInfo.setRoomType(talkRoom.getRoomType());
            if(talkRoom.getJoinedMemberList() != null){
                roomInfo.setJoinMemberCount(listener.getExceptBlockUserTalkUser(talkRoom.getJoinedMemberList()).size());
            }

            roomInfo.setImageUrl("");
            roomInfo.setExtraData(talkRoom.getExtraData());
            Log.d(TAG, roomInfo.toString());
        }
        return roomInfo;
    }

    /**
     * Shows a caution or max-rooms dialog at most once per alert period per character. Each limit
     * comes from the session config as a string. It falls back to its default when it is missing,
     * not all digits, beyond int range or not positive. Example with the defaults: 990 rooms with
     * the last alert 30 hours ago gives 990 >= 980 and 30 h >= 24 h. Since 990 < 1000, the caution
     * text shows 990 and 1000, and the current time is stored.
     */
    private void showLimitRoomAlertDialog(int roomCount){
        Log.d(TAG, "showLimitRoomAlertDialog: " + roomCount);
        String strRoomCautionCount = SessionImpl.getInstance().getUrl("chatRoomCautionCount");
        String strRoomMaxCount = SessionImpl.getInstance().getUrl("chatRoomMaxCount");
        String strAlertHours = SessionImpl.getInstance().getUrl("chatRoomAlertPeriod");

        int chatRoomCautionCount = 980; // 주의 수
        if(!TextUtils.isEmpty(strRoomCautionCount) && TextUtils.isDigitsOnly(strRoomCautionCount)){
            try {
                // isDigitsOnly rules out signs and letters, but a value beyond int range still
                // throws, and the catch turns that into the default.
                int configInt = Integer.valueOf(strRoomCautionCount);
                if(configInt > 0){
                    chatRoomCautionCount = configInt;
                }
            } catch (NumberFormatException e){
                e.printStackTrace();
            }
        }

        int chatRoomMaxCount = 1000; // 최대 방 수.
        if(!TextUtils.isEmpty(strRoomMaxCount) && TextUtils.isDigitsOnly(strRoomMaxCount)){
            try {
                int configInt = Integer.valueOf(strRoomMaxCount);
                if(configInt > 0){
                    chatRoomMaxCount = configInt;
                }
            } catch (NumberFormatException e){
                e.printStackTrace();
            }
        }

        int chatRoomAlertPeriod = 24; // 알림 주기(시간)
        if(!TextUtils.isEmpty(strAlertHours) && TextUtils.isDigitsOnly(strAlertHours)){
            try {
                int configInt = Integer.valueOf(strAlertHours);
                if(configInt > 0) {
                    chatRoomAlertPeriod = configInt;
                }
            } catch (NumberFormatException e){
                e.printStackTrace();
            }
        }

        if(roomCount < chatRoomCautionCount){ // 주의 방수 미만일 경우
            return;
        }
        // 팝업 표시 조건은 다음과 같다.
        // 1. 입장한 방 수가 주의 방수 이상이고
        // 2. 마지막 팝업 표시 시간이 설정된 표시 주기 시간을 초과한경우

        Activity current = ActivityManager.getInstance().getActivity();
        SharedPreferences pref = current.getSharedPreferences(LIMIT_ROOM_COUNT_ALERT_KEY, Context.MODE_PRIVATE);
        // Is 0 when this character has never been alerted, so the first check past the caution
        // count always passes the period test.
        long lastAlertTime = pref.getLong(selectCharacterID, 0);

        // 현재 시간과 마지막 팝업 표시 시간을 계산하여 주기 이상 경과 하였는지 체크.
        long currentTime = System.currentTimeMillis();
        long time = currentTime - lastAlertTime;
        // Converts the period from hours to milliseconds; with 24 this is 86,400,000 ms.
        if(time < DateUtils.HOUR_IN_MILLIS * chatRoomAlertPeriod){
            return;
        }

        String message;
        if(roomCount < chatRoomMaxCount){ // 방 주의 수 이상, 방 최대 수 미만일 경우
            message = String.format(getString(R.string.chat_room_caution_count), String.valueOf(roomCount), String.valueOf(chatRoomMaxCount));
        } else { // 방 최대 수 이상일 경우
            message = getString(R.string.chat_room_max_count);
        }


        // 마지막 팝업 표시 시간을 현재 시간으로 저장한다.
        SharedPreferences.Editor editor = pref.edit();
        // The time is saved before the dialog is built, and commit writes synchronously. A repeat
        // call within the period therefore returns early even before the user confirms.
        editor.putLong(selectCharacterID, System.currentTimeMillis());
        editor.commit();


        // The dialog cannot be cancelled, and its only button just closes it.
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .create()
                .show();

    }


    private void registerObserver() {
        // Each callback edits the adapter in place by position. The indexes 1, 3 and 4 depend on
        // the row layout built in onResponseJoinedRoomInfos.
        observer = new DataObserver() {

            @Override
            public void onChangedChatDataSyncState(int state) {
                super.onChangedChatDataSyncState(state);
                // DONE means sync has finished, so the list is reloaded to pick up synced
                // rooms. SYNC only shows the syncing label.
                if(state == ChatDataSyncManager.State.DONE){
                    messageSyncIngTextView.setVisibility(View.GONE);
                    listener.dataRequestJoinedRoomInfos();
                } else if(state == ChatDataSyncManager.State.SYNC){
                    messageSyncIngTextView.setVisibility(View.VISIBLE);
                }
            }


            @Override
            public void onReceivedJoined(Talk.TalkRoom talkRoom, Talk.TalkMessage talkMessage) {
                super.onReceivedJoined(talkRoom, talkMessage);
                if(talkRoom == null || talkRoom.getTalkRoomID() == null) return;

                if (talkMessage == null) return;
                if (talkMessage.isBlocked()) return;
                // 초대한 사람이 현재 캐릭터일 경우만 초대 입장 처리를 한다.
                Talk.TalkUser whoInvite = talkMessage.getUser();
                if(whoInvite == null || !whoInvite.getCharacterID().equals(selectCharacterID)) return;

                RoomInfo roomInfo = makeRoomInfo(talkRoom);


                Activity current = ActivityManager.getInstance().getActivity();
                SharedPreferences pref = current.getSharedPreferences(PIN_ROOMTAG_KEY, Context.MODE_PRIVATE);
                String pinRoomTag = pref.getString(selectCharacterID, "");

                // Type 1 is the guild room, which replaces whatever sits at index 1. Other rooms
                // go to the top of the friend section at 3, or at 4 when the pinned room already
                // sits at 3. A room that is itself the pinned one takes index 3.
                if(roomInfo.getRoomType() == 1){
                    roomRecyclerAdapter.changeItem(1, roomInfo);
                } else if(!roomInfo.getRoomTag().equals(pinRoomTag)){
                    // 일반 챗을 추가할 때 고정된 방이 있는 경우 다음 순서로 삽입한다.
                    if(roomRecyclerAdapter.getRoomInfo(3) != null && roomRecyclerAdapter.getRoomInfo(3).getRoomTag().equals(pinRoomTag)){
                        roomRecyclerAdapter.insertItem(4, roomInfo);
                    } else {
                        roomRecyclerAdapter.insertItem(3, roomInfo);
                    }
                } else {
                    roomRecyclerAdapter.insertItem(3, roomInfo);
                }

            }

            @Override
            public void onLeaved(Talk.TalkRoomID talkRoomID) {
                super.onLeaved(talkRoomID);
                if(talkRoomID == null) return;

                // Removes the row without checking who left, unlike onReceivedLeaved. A tag that
                // is not in the list is ignored.
                int removeIndex = roomRecyclerAdapter.getItemPosition(talkRoomID.getRoomTag());
                if(removeIndex == -1) return; // 현재 리스트에 없는 경우

                roomRecyclerAdapter.removeItem(removeIndex);

            }


            @Override
            public void onReceivedLeaved(Talk.TalkRoomID talkRoomID, Talk.TalkMessage talkMessage) {
                super.onReceivedLeaved(talkRoomID, talkMessage);
                if (talkRoomID == null) return;
                if (talkMessage == null) return;
                if (talkMessage.isBlocked()) return;

                Talk.TalkUser whoLeaved = talkMessage.getUser();
                if(whoLeaved == null) return;
                if(!whoLeaved.getCharacterID().equals(selectCharacterID)) return; // 퇴장한 사람이 현재 캐릭터가 아닐 경우

                int removeIndex = roomRecyclerAdapter.getItemPosition(talkRoomID.getRoomTag());
                if(removeIndex == -1) return; // 현재 리스트에 없는 경우

                // Leaving the guild swaps row 1 for the no-guild placeholder instead of removing
                // it, so rows 2 and later keep their indexes.
                if(removeIndex == 1){ // 길드 채팅
                    RoomInfo roomInfo = new RoomInfo();
                    roomInfo.setRoomTag(ROOM_NO_GUILD);
                    roomInfo.setRoomName(getString(R.string.no_guild));
                    roomRecyclerAdapter.changeItem(1, roomInfo);
                } else {
                    roomRecyclerAdapter.removeItem(removeIndex);
                }

            }


            @Override
            public void onSent(int errorCode, Talk.TalkRoomID talkRoomID, Talk.TalkMessage talkMessage) {
                super.onSent(errorCode, talkRoomID, talkMessage);

            }


            @Override
            public void onReceivedTalkMessage(Talk.TalkRoomID talkRoomID, Talk.TalkMessage talkMessage) {
                super.onReceivedTalkMessage(talkRoomID, talkMessage);
                if (talkRoomID == null) return;
                if (talkMessage == null) return;
                if (talkMessage.isBlocked()) return;

                int currentIndex = roomRecyclerAdapter.getItemPosition(talkRoomID.getRoomTag());
                if(currentIndex == -1) return; // 현재 리스트에 없는 경우

                RoomInfo roomInfo = roomRecyclerAdapter.getRoomInfo(currentIndex);
                // Each received message raises the unread count by one and replaces the last
                // message. A row without MyRoomInfo is only moved.
                if(roomInfo != null && roomInfo.getMyRoomInfo() != null){
                    long unreadMessageCount = roomInfo.getMyRoomInfo().getUnreadMessageCount()+1;
                    roomInfo.getMyRoomInfo().setLastTalkMessage(talkMessage);
                    roomInfo.getMyRoomInfo().setUnreadMessageCount(unreadMessageCount);
                    roomRecyclerAdapter.changeItem(currentIndex, roomInfo);
                }


                Activity current = ActivityManager.getInstance().getActivity();
                SharedPreferences pref = current.getSharedPreferences(PIN_ROOMTAG_KEY, Context.MODE_PRIVATE);
                String pinRoomTag = pref.getString(selectCharacterID, "");

                // Moves the room to the top of its section: the guild room to 1, and other rooms
                // to 3, or to 4 when the pinned room is at 3 and this room is not it. Example:
                // with the pinned room at 3 and a message for the room at 7, that room moves to 4
                // and the pinned room stays first.
                if(roomInfo.getRoomType() == 1){
                    roomRecyclerAdapter.moveItem(currentIndex, 1);
                } else if (!TextUtils.isEmpty(pinRoomTag)
                        && !roomInfo.getRoomTag().equals(pinRoomTag)
                        && roomRecyclerAdapter.getRoomInfo(3).getRoomTag().equals(pinRoomTag)) {
                    // 고정된 방이 있는 경우
                    // 고정된 방 아래로 이동 한다.
                    roomRecyclerAdapter.moveItem(currentIndex, 4);
                } else {
                    roomRecyclerAdapter.moveItem(currentIndex, 3);
                }

            }

            @Override
            public void onModifiedTalkRoomMyInfo(Talk.TalkRoom talkRoom) {
                super.onModifiedTalkRoomMyInfo(talkRoom);
                if(talkRoom == null || talkRoom.getTalkRoomID() == null || talkRoom.getMyInfo() == null) return;

                Talk.TalkRoomID talkRoomID = talkRoom.getTalkRoomID();
                if(talkRoomID == null) return;

                int index = roomRecyclerAdapter.getItemPosition(talkRoomID.getRoomTag());
                if(index == -1) return; // 현재 없는 채팅방
                RoomInfo roomInfo = roomRecyclerAdapter.getRoomInfo(index);
                if(roomInfo != null && roomInfo.getMyRoomInfo() != null){
                    // Only the push flag is copied from the server's my-info; the unread count and
                    // last message stay as they were.
                    roomInfo.getMyRoomInfo().setPush(talkRoom.getMyInfo().isReceivePush());
                    roomRecyclerAdapter.changeItem(index, roomInfo);
                }
            }


            @Override
            public void onReceivedUserOnline(Talk.TalkUser talkUser, boolean isOnline) {
                super.onReceivedUserOnline(talkUser, isOnline);
                // The user in the event is not used; the whole list is redrawn.
                roomRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onResponseJoinedRoomInfos(List<RoomInfo> roomInfoList, int callRoomPos) {
                super.onResponseJoinedRoomInfos(roomInfoList, callRoomPos);

                // Rebuilds the full row list from scratch on each response and replaces the
                // adapter's rows in one call.
                List<RoomInfo> list = new ArrayList<>();


                RoomInfo headerInfo1 = new RoomInfo();
                headerInfo1.setRoomTag(ROOM_HEADER);
                String guildHeader = getString(R.string.guild_chatting);
                headerInfo1.setRoomName(guildHeader);

                RoomInfo headerInfo2 = new RoomInfo();
                headerInfo2.setRoomTag(ROOM_HEADER);
                String friendHeader = getString(R.string.friend_chatting);
                headerInfo2.setRoomName(friendHeader);

                // Header 1 is added first. Header 2 is inserted at 2 only once the guild row or
                // its placeholder is at 1.
                list.add(headerInfo1);

                Activity current = ActivityManager.getInstance().getActivity();
                SharedPreferences pref = current.getSharedPreferences(PIN_ROOMTAG_KEY, Context.MODE_PRIVATE);
                // The pinned room tag saved for this character, if any. Rooms are compared against
                // it by tag.
                String pinRoomTag = pref.getString(selectCharacterID, "");

                RoomInfo pinRoomInfo = null;
                boolean isContainGuildChat = false;
                boolean isContainChat = false;
                boolean isContainNotice = false;

                for(RoomInfo roomInfo : roomInfoList){
                    if(roomInfo == null) continue;
                    if(roomInfo.getRoomType() == 3 && roomInfo.getMyRoomInfo() != null && roomInfo.getMyRoomInfo().isVisibleRoom()){
                    }
                    // Type 3 rooms are dropped when the tag's character ID other than the selected
                    // one, found by exceptMyCharacterID, is in the block set.
                    if(roomInfo != null && roomInfo.getRoomType() == 3 && listener.getBlockUserSet().contains(exceptMyCharacterID(roomInfo.getRoomTag()))){
                        continue;
                    }
                    // 공지 채팅방 여부 확인.
                    if(roomInfo.getRoomTag().equals("zalvovan_bnsmw_notice")){
                        isContainNotice = true;
                    }

                    // A guild room is inserted at 1 with the friend header at 2. This shifts any
                    // non-guild rooms already added so that they follow the header. It also
                    // requests the guild member list, which onResponseJoinMemberList applies to
                    // row 1.
                    if(roomInfo.getRoomType() == 1){
                        list.add(1, roomInfo);
                        list.add(2, headerInfo2);
                        listener.dataRequestJoinMemberList(roomInfo.getRoomTag());
                        isContainGuildChat = true;
                    } else {
                        if(roomInfo.getRoomTag().equals(pinRoomTag)){
                            pinRoomInfo = roomInfo; // 고정된 방은 나중에 추가한다.
                        } else {
                            list.add(roomInfo);
                        }
                        // The pinned room counts as chat, so the no-chat placeholder is not added
                        // when the pinned room is the only one.
                        isContainChat = true;
                    }
                }

                // Without a guild room, the placeholder and the friend header fill indexes 1 and
                // 2, so the friend section starts at 3 either way.
                if(!isContainGuildChat){
                    RoomInfo roomInfo = new RoomInfo();
                    roomInfo.setRoomTag(ROOM_NO_GUILD);
                    roomInfo.setRoomName(getString(R.string.no_guild));
                    list.add(1, roomInfo);
                    list.add(2, headerInfo2);
                }
                if(!isContainChat){
                    RoomInfo roomInfo = new RoomInfo();
                    roomInfo.setRoomTag(ROOM_NO_CHAT);
                    roomInfo.setRoomName(getString(R.string.no_chat));
                    list.add(roomInfo);
                }

                // 고정된 방 추가
                if(pinRoomInfo != null){
                    // Index 3 is the first slot after the friend header, which puts the pinned
                    // room first in its section.
                    list.add(3, pinRoomInfo);
                }

                roomRecyclerAdapter.setItemList(list);


                // callRoomPos acts as a sync phase marker here: 1 shows the syncing label, 2 runs
                // the room-limit check, and any other value does neither.
                if(callRoomPos == 1) { // Synnnccc ing...
                    messageSyncIngTextView.setVisibility(View.VISIBLE);
                } else if(callRoomPos == 2) { // Sync END
                    if(isContainNotice){ // 공지 채팅방이 존재 할 때.
                        // The notice room is left out of the count; for example, 981 joined rooms
                        // including the notice room are checked as 980.
                        showLimitRoomAlertDialog(roomInfoList.size()-1);
                    } else {
                        showLimitRoomAlertDialog(roomInfoList.size());
                    }
                }
            }


            @Override
            public void onUpdateMyRoomInfoList(List<MyRoomInfo> myRoomInfoList) {
                super.onUpdateMyRoomInfoList(myRoomInfoList);

                if(myRoomInfoList == null || myRoomInfoList.size() == 0) return;

                for(MyRoomInfo myRoomInfo : myRoomInfoList){
                    if(myRoomInfo == null) continue;
                    // Matches rows by room tag. Entries for rooms not in the list are skipped, and
                    // no row changes position.
                    int index = roomRecyclerAdapter.getItemPosition(myRoomInfo.getRoomTag());
                    if(index == -1) continue;
                    RoomInfo roomInfo = roomRecyclerAdapter.getRoomInfo(index);
                    roomInfo.setMyRoomInfo(myRoomInfo);
                    roomRecyclerAdapter.changeItem(index, roomInfo);
                }
            }

            @Override
            public void onUpdateRoomNameAndImg(RoomInfo roomInfo) {
                super.onUpdateRoomNameAndImg(roomInfo);
                Log.d(TAG, "updateRoomName: " + roomInfo);
                if(roomInfo == null) return;
                // Only the name and the image are copied onto the existing row, which keeps its
                // MyRoomInfo and its position.
                int index = roomRecyclerAdapter.getItemPosition(roomInfo.getRoomTag());
                if(index != -1){ // roomTag에 해당하는 room이 있을 경우.
                    RoomInfo originRoomInfo = roomRecyclerAdapter.getRoomInfo(index);
                    if(originRoomInfo != null){
                        originRoomInfo.setRoomName(roomInfo.getRoomName());
                        originRoomInfo.setImageUrl(roomInfo.getImageUrl());
                        roomRecyclerAdapter.changeItem(index, originRoomInfo);
                    }
                }
            }

            @Override
            public void onResponseJoinMemberList(List<Talk.TalkUser> joinMemberList) {
                super.onResponseJoinMemberList(joinMemberList);
                // The member list carries no room tag, so it is applied to row 1, and only when
                // that row is the guild room.
                RoomInfo roomInfo = roomRecyclerAdapter.getRoomInfo(1);
                if(roomInfo != null && roomInfo.getRoomType() == 1){
                    roomInfo.setJoinMemberCount(listener.getExceptBlockUserTalkUser(joinMemberList).size());
                    roomRecyclerAdapter.changeItem(1, roomInfo);
                }
            }

            @Override
            public void onReceivedBlockUser(Talk.TalkUser blockUser) {
                super.onReceivedBlockUser(blockUser);
                // A block change alters which type 3 rooms are hidden and which members are
                // counted, so the whole list is reloaded.
                listener.dataRequestJoinedRoomInfos();
            }

            @Override
            public void onReceivedUnblockUser(Talk.TalkUser unBlockUser) {
                super.onReceivedUnblockUser(unBlockUser);
                listener.dataRequestJoinedRoomInfos();
            }
        };

        DataCallbacks.getInstance().registerObserver(observer);
    }


    /**
     * Returns the character ID in a tag shaped like prefix_first_second that is not the selected
     * character. Example: with selected ID 111, "x_111_222" gives 222 and "x_333_444" gives 333.
     * An empty tag, or one with fewer than two parts after its first underscore, gives an empty
     * string.
     */
    private String exceptMyCharacterID(String roomTag){
        if(TextUtils.isEmpty(roomTag)) return "";
        int index = roomTag.indexOf("_");
        String[] strPairChat = roomTag.substring(index+1).split("_");

        if(strPairChat.length < 2) return "";

        if(strPairChat[0].equals(selectCharacterID)){
            return strPairChat[1];
        } else {
            return strPairChat[0];
        }
    }


}
