/*
 * Drives the management panel of one chat room: the member list, a push on/off toggle, and actions
 * to delete or restore messages or leave the room. onCreate reads the room tag and type from the
 * arguments. onCreateView wires the buttons and the profile adapter, then registers a DataObserver
 * with DataCallbacks, which onDestroyView unregisters. A member-list reply makes the observer send
 * a request through the host listener. The answer comes back through onUpdateFriends or
 * onUpdateGuildMembers and is handed to updateChatUserList. Room type 1 is a guild room: it shows
 * the guild header and hides the leave button.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.bnsmw.adapter.ProfileRecyclerAdapter;
import com.zalvovan.bnsmw.data.MyRoomInfo;
import com.zalvovan.bnsmw.data.RoomInfo;
import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 채팅 관련 매니지먼트 페이지 Fragment
 */


public class ChattingManagementFragment extends Fragment implements View.OnClickListener {
    /**
     * Log tag passed to every Log.d call in this class.
     */
    private final String TAG = ChattingManagementFragment.class.getSimpleName();

    /**
     * Set only through setChattingDrawerLayoutListener and called without a null check by the exit
     * button and by the delete and restore confirmations, so it must be set before those buttons
     * are used.
     */
    private ChattingMessageFragment.ChattingDrawerLayoutListener drawerLayoutListener;
    /**
     * Guild title shown in onUpdateGuildMembers, which falls back to an empty string while this is
     * still null.
     */
    private String currentRoomName;
    /**
     * Room tag from the "roomTag" argument; it builds the TalkRoomID for leave and push requests
     * and filters onModifiedTalkRoomMyInfo replies.
     */
    private String currentRoomTag;
    /**
     * Value 1 selects the guild branches throughout; any other value takes the 1:1 or group-room
     * path.
     */
    private int currentRoomType;

    private Button toolbarExitButton;

    //길드에 대한 뷰
    private View guildMarkImageview;
    private TextView guildTitleTextView;
    private TextView guildServerTextView;
    private TextView guildMemberCountextView;

    private boolean useChatPush;
    /**
     * Its selected state mirrors the room's push setting and is set only by observer callbacks,
     * not by the click itself.
     */
    private Button pushOnoffButton;
    private RecyclerView profileRecyclerView;
    private RecyclerView.LayoutManager profileLayoutManager;
    public ProfileRecyclerAdapter profileRecyclerAdapter;
    private List<Talk.TalkUser> talkUserList = new ArrayList<>();
    private List<CharacterProfileInfo> characterProfileInfos = new ArrayList<>();
    /**
     * Host that implements InteractionListener; onCreateView and the observer dereference it
     * without null checks.
     */
    private InteractionListener listener;
    /**
     * Kept in a field so onDestroyView can unregister the same instance that registerObserver
     * added.
     */
    private DataObserver observer;

    /**
     * Both onAttach overloads assign the listener only when the host implements
     * InteractionListener; otherwise it stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof InteractionListener) {
            listener = (InteractionListener) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof InteractionListener) {
            listener = (InteractionListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "LifeCycle: onCreate");
        //대화방 태그와 타입
        Bundle bundle = getArguments();
        // Assumes getArguments() is non-null; getInt returns 0 when "roomType" is absent, which
        // the code treats as a non-guild room.
        currentRoomTag = bundle.getString("roomTag");
        currentRoomType = bundle.getInt("roomType");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "LifeCycle: onCreateView");
        // With no container nothing is inflated and registerObserver is skipped, which is why
        // onDestroyView checks observer for null.
        if (container == null) return null;
        View view = inflater.inflate(R.layout.fragment_chatting_management, container, false);

        toolbarExitButton = view.findViewById(R.id.toolbar_exit_button);
        toolbarExitButton.setOnClickListener(this);

        //길드에 대한 화면
        guildMarkImageview = view.findViewById(R.id.guild_mark_imageview);
        guildTitleTextView = view.findViewById(R.id.guild_title_textview);
        guildServerTextView = view.findViewById(R.id.guild_server_textview);
        guildMemberCountextView = view.findViewById(R.id.guild_member_count_textview);

        pushOnoffButton = view.findViewById(R.id.push_onoff_button);
        pushOnoffButton.setOnClickListener(this);

        Button deleteMessageButton = view.findViewById(R.id.delete_message_button);
        deleteMessageButton.setOnClickListener(this);

        Button restoreMessageButton = view.findViewById(R.id.restore_message_button);
        restoreMessageButton.setOnClickListener(this);

        Button leaveButton = view.findViewById(R.id.leave_room_button);
        leaveButton.setOnClickListener(this);
        // 길드 대화방(타입 1)은 나가기 버튼을 숨긴다
        if (currentRoomType == 1) {
            leaveButton.setVisibility(View.GONE);
        } else {
            leaveButton.setVisibility(View.VISIBLE);
        }

        talkUserList.clear();

        profileRecyclerView = view.findViewById(R.id.profile_recyclerview);
        profileLayoutManager = new LinearLayoutManager(getActivity());
        // The adapter starts with the empty characterProfileInfos list and receives its rows later
        // through setCharacterInfos in updateChatUserList.
        profileRecyclerAdapter = new ProfileRecyclerAdapter(characterProfileInfos, listener.getSelectedCharacterID(), listener);
        profileRecyclerView.setLayoutManager(profileLayoutManager);
        profileRecyclerView.setAdapter(profileRecyclerAdapter);

        View guildView = view.findViewById(R.id.guild_view);
        // The guild header is visible only for guild rooms; onUpdateGuildMembers fills it in.
        if (currentRoomType == 1) {
            guildView.setVisibility(View.VISIBLE);
        } else {
            guildView.setVisibility(View.GONE);
        }


        // Registering here and unregistering in onDestroyView ties each observer to one view
        // lifetime; a re-created view registers a new observer and overwrites the field.
        registerObserver();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "LifeCycle: onDestroyView");

        if (observer != null) {
            DataCallbacks.getInstance().unregisterObserver(observer);
        }

    }

    @Override
    public void onClick(View v) {
        // One builder variable is shared by the three dialog cases; each case assigns a fresh
        // builder.
        final AlertDialog.Builder builder;

        switch (v.getId()) {
            case R.id.toolbar_exit_button:
                drawerLayoutListener.onClickCloseDrawer();
                break;
            case R.id.delete_message_button: //메시지 삭제
                builder = new AlertDialog.Builder(getActivity());

                //다이얼로그 메시지와 버튼
                builder.setMessage(R.string.chatting_room_management_delete_message);
                builder.setPositiveButton(R.string.chatting_room_management_delete_message_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        drawerLayoutListener.onClickDeleteMessage();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
                break;

            case R.id.restore_message_button: //복원하기
                // The storage period defaults to 30 and is replaced only by a positive all-digit
                // session value: "45" gives 45, "0" gives 30, and "-5" fails isDigitsOnly and
                // stays 30. "99999999999" passes isDigitsOnly, but Integer.valueOf throws, the
                // exception is caught, and 30 stays.
                int timePeriod = 30;
                String url = SessionImpl.getInstance().getUrl("talkMsgStoragePeriod");
                if (!TextUtils.isEmpty(url) && TextUtils.isDigitsOnly(url)) {
                    try {
                        int period = Integer.valueOf(url);
                        timePeriod = period > 0 ? period : 30;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                String maxCount;
                // Guild and non-guild rooms read separate session keys for the sync limit.
                if (currentRoomType == 1) {
                    maxCount = SessionImpl.getInstance().getUrl("messageSyncMaxCount_guild");
                } else {
                    maxCount = SessionImpl.getInstance().getUrl("messageSyncMaxCount_private");
                }
                // Parsed with the same rules as the period, falling back to 1000 when the value is
                // missing, non-numeric, zero or out of int range.
                int messageSyncMaxCount = 1000;
                if (!TextUtils.isEmpty(maxCount) && TextUtils.isDigitsOnly(maxCount)) {
                    try {
                        int count = Integer.valueOf(maxCount);
                        messageSyncMaxCount = count > 0 ? count : 1000;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                String format = getString(R.string.chatting_room_management_restore_message_content);
                // Both numbers are passed as strings, the period first and the count second, so
                // the resource format must take two string arguments in that order.
                String message = String.format(format, String.valueOf(timePeriod), String.valueOf(messageSyncMaxCount));

                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.chatting_room_management_restore_message_title);
                builder.setMessage(message);
                // Only the positive button acts; the negative handlers here and in the other
                // dialogs are empty, so the dialog just closes.
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        drawerLayoutListener.onClickRestoreMessage();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
                break;
            case R.id.leave_room_button: //대화방 나가기

                builder = new AlertDialog.Builder(getActivity());

                //다이얼로그 메시지와 버튼
                builder.setMessage(R.string.chatting_room_management_leave_room);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The leave request carries only the room tag; the host listener decides
                        // what happens after leaving.
                        Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
                        talkRoomID.setRoomTag(currentRoomTag);

                        listener.talkLeave(talkRoomID);
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
                break;
            case R.id.push_onoff_button:
                Log.d(TAG, "push_onoff_button");

                Talk.TalkRoomID talkRoomID2 = new Talk.TalkRoomID();
                talkRoomID2.setRoomTag(currentRoomTag);

                // Asks for the opposite of the current selected state. The button is not toggled
                // here; it changes when onModifiedTalkRoomMyInfo reports the new setting.
                int result = listener.talkModifyTalkRoomMyInfo(talkRoomID2, !pushOnoffButton.isSelected(), -1L);

                // A positive result counts as success. The toast reads the state from before the
                // request, so a button that was not selected shows the "push on" message.
                if (result > 0) {
                    //푸시 온오프
                    if (!pushOnoffButton.isSelected()) {
                        Toast.makeText(getActivity(), R.string.chatting_room_management_push_on, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.chatting_room_management_push_off, Toast.LENGTH_SHORT).show();

                    }
                }


                break;
            default:
                break;
        }
    }

    /**
     * Must be called before the exit, delete or restore buttons can be clicked.
     */
    public void setChattingDrawerLayoutListener(ChattingMessageFragment.ChattingDrawerLayoutListener listener) {
        drawerLayoutListener = listener;
    }


    private void registerObserver() {
        // Each override calls super first and then updates this fragment's views or sends
        // follow-up requests.
        observer = new DataObserver() {
            //대화방 조회
            @Override
            public void onResponseRoomInfo(RoomInfo roomInfo) {
                super.onResponseRoomInfo(roomInfo);
                // Unlike the modify callback, this one does not compare room tags, so any room
                // info it receives sets the push button.
                if (roomInfo != null && roomInfo.getMyRoomInfo() != null) {
                    MyRoomInfo myRoomInfo = roomInfo.getMyRoomInfo();

                    //버튼 변경
                    pushOnoffButton.setSelected(myRoomInfo.isPush());
                }
            }


            //대화방 내 채팅 설정 정보 갱신 완료
            @Override
            public void onModifiedTalkRoomMyInfo(Talk.TalkRoom room) {
                super.onModifiedTalkRoomMyInfo(room);
                if (room != null && room.getTalkRoomID() != null && room.getMyInfo() != null) {
                    //받은 룸 id가 현재 대화방과 같은경우이면서 내 roomtag 가져왔을 때,
                    Talk.TalkRoomID roomId = room.getTalkRoomID();
                    String roomTag = roomId.getRoomTag();
                    // Ignores updates for other rooms; currentRoomTag must be non-null here,
                    // because equals is called on it.
                    if (currentRoomTag.equals(roomTag)) {
                        //수신 상태 값 설정
                        Talk.TalkRoom.MyInfo info = room.getMyInfo();
                        pushOnoffButton.setSelected(info.isReceivePush());
                    }
                }
            }

            @Override
            public void onReceivedUserOnline(Talk.TalkUser user, boolean isOnline) {
                super.onReceivedUserOnline(user, isOnline);

                // Online status changes are forwarded straight to the adapter, which updates its
                // rows itself.
                profileRecyclerAdapter.modifyCharacterInfoMap(user, isOnline);
            }

            //대화방 참여 멤버 목록 수신
            @Override
            public void onResponseJoinMemberList(List<Talk.TalkUser> talkUsers) {
                super.onResponseJoinMemberList(talkUsers);
                // Calling toString here means a null list would throw before either branch runs.
                Log.d(TAG, "onResponseJoinMemberList : " + talkUsers.toString() + currentRoomType);

                // A guild room ignores talkUsers and asks for the whole guild list, which returns
                // through onUpdateGuildMembers. Other rooms build one map per user with playerId,
                // characterId and the current worldId for a bulk character lookup.
                if (currentRoomType == 1) { //길드 멤버인 경우
                    listener.getGuildMemberList(true);
                } else { //1:1 대화, 그룹 대화 방일때,
                    //친구 정보로 부터 캐릭터 정보 모두 가져오는 경우(멤버 리스트)
                    List<Map<String, Object>> paramList = new ArrayList<>();
                    for (Talk.TalkUser talkuser : talkUsers) {
                        String playerId = talkuser.getPlayerID();
                        String characterId = talkuser.getCharacterID();

                        Map<String, Object> params = new HashMap<>();
                        params.put("playerId", playerId);
                        params.put("characterId", characterId);
                        params.put("worldId", listener.getWorldId());
                        paramList.add(params);
                    }
                    // The "responseJoinMemberList" tag must match the string checked in
                    // onUpdateFriends, or the reply is ignored.
                    listener.getFriendsWithBulkGetCharacter(paramList, true, "responseJoinMemberList");
                }
            }

            //친구 리스트 조회
            @Override
            public void onUpdateFriends(List<CharacterProfileInfo> characterProfileInfos, String viewName) {
                super.onUpdateFriends(characterProfileInfos, viewName);

                // Friend updates without a view tag come from other screens and are skipped.
                if (TextUtils.isEmpty(viewName)) {
                    return;
                }

                if (viewName.equals("responseJoinMemberList")) {
                    List<CharacterProfileInfo> userList = new ArrayList<>();
                    for (CharacterProfileInfo info : characterProfileInfos) {
                        if (info == null) {
                            continue;
                        }
                        String selectedCharacterID = listener.getSelectedCharacterID();
                        String infoCharacterID = info.getCharacterId();
                        // Other users are inserted at index 0, so they end up in reverse order,
                        // and the user's own character is appended at the end. For [A, Me, B] the
                        // list becomes [A], then [A, Me], then [B, A, Me]. Null entries are
                        // skipped.
                        if (!infoCharacterID.equals(selectedCharacterID)) { //다른 사용자는 앞에, 나의 정보는 뒤에 추가
                            userList.add(0, info);
                        } else {
                            userList.add(info);
                        }
                    }

                    updateChatUserList(userList); //업데이트
                }
            }

            //길드원 정보 조회
            @Override
            public void onUpdateGuildMembers(List<CharacterProfileInfo> characterProfileInfos) {
                super.onUpdateGuildMembers(characterProfileInfos);

                // An empty or null reply leaves the header and the list unchanged.
                if (characterProfileInfos == null || characterProfileInfos.size() == 0) {
                    return;
                }

                if (currentRoomType == 1) { //길드 대화방인경우,
                    // The first member supplies the server name and faction for the whole guild
                    // header.
                    CharacterProfileInfo characterProfileInfo = characterProfileInfos.get(0);

                    String guildName;
                    if (currentRoomName == null) {
                        guildName = "";
                    } else {
                        guildName = currentRoomName;
                    }
                    guildTitleTextView.setText(guildName);

                    guildServerTextView.setText(characterProfileInfo.getServerName());
                    // The count shown excludes blocked users, so 20 members with 2 blocked shows
                    // 18. The unfiltered list is passed on, and updateChatUserList applies the
                    // same filter itself.
                    List<CharacterProfileInfo> list = listener.getExceptBlockUserProfileInfo(characterProfileInfos);
                    guildMemberCountextView.setText(String.valueOf(list.size()));
                    // Faction 1 gets the first mark; any other value gets the second.
                    if (characterProfileInfo.getFaction() == 1) {
                        guildMarkImageview.setBackgroundResource(R.drawable.guild_mark_faction_1);
                    } else {
                        guildMarkImageview.setBackgroundResource(R.drawable.guild_mark_faction_2);
                    }

                    updateChatUserList(characterProfileInfos);
                }
            }
        };

        DataCallbacks.getInstance().registerObserver(observer);
    }


    /**
     * 헤더 항목을 추가하고 차단 사용자를 제외한 목록으로 어댑터를 갱신한다.
     */
    public void updateChatUserList(List<CharacterProfileInfo> profileInfos) {

        // Copies the input into a new list, so the caller's list is not modified by the header
        // insertion.
        Log.d(TAG, "updateFriends");


        List<CharacterProfileInfo> totalProfileInfo = new ArrayList<>();
        totalProfileInfo.addAll(profileInfos);

        //인원 index
        CharacterProfileInfo characterProfileInfo = new CharacterProfileInfo();
        characterProfileInfo.setExtraData("header");
        characterProfileInfo.setNickname(getString(R.string.chatting_room_management_contact_person));
        // A synthetic entry, marked by the extraData "header" and carrying the localized section
        // title as its nickname, is placed first so it shows above the members. It goes through
        // the blocked-user filter together with them.
        totalProfileInfo.add(0, characterProfileInfo);

        List<CharacterProfileInfo> list = listener.getExceptBlockUserProfileInfo(totalProfileInfo);

        //친구 리스트 어답터
        profileRecyclerAdapter.setCharacterInfos(list);

        // The whole data set is refreshed, because the list is replaced rather than edited item by
        // item.
        profileRecyclerAdapter.notifyDataSetChanged();
    }


    /**
     * Should be set before the guild member reply arrives, or the guild title shows an empty
     * string.
     */
    public void setRoomName(String localizedName) {
        currentRoomName = localizedName;
    }
}
