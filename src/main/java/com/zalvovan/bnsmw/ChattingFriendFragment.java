/*
 * Shows one scrolling list with a guild-member section followed by a game-friend section. Each
 * section starts with a header row holding its count and gets a placeholder row when it is empty.
 * onResume asks the host InteractionListener for both lists; the replies arrive through a
 * DataObserver that is registered in onCreateView and removed in onDestroyView, and are passed on
 * to updateMembers and updateFriends. Each of those removes blocked users and stores its own
 * section, then rebuilds characterList from both stored sections, so updating one section keeps
 * the other.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.bnsmw.adapter.ProfileRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChattingFriendFragment extends Fragment implements View.OnClickListener {
    private final String TAG = ChattingFriendFragment.class.getSimpleName();
    /**
     * Holds the rows shown by the adapter, members first and then friends; it is refilled in place
     * on each rebuild and passed to the adapter.
     */
    private List<CharacterProfileInfo> characterList = new ArrayList<>();
    /**
     * The last built sections, including their header and placeholder rows. Both start empty, so
     * the first update shows only its own section.
     */
    private List<CharacterProfileInfo> membersList = new ArrayList<>();
    private List<CharacterProfileInfo> friendsList = new ArrayList<>();

    private InteractionListener listener;
    private RecyclerView profileRecyclerView;
    private RecyclerView.LayoutManager profileLayoutManager;
    private ProfileRecyclerAdapter profileRecyclerAdapter;
    private DataObserver observer;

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
        Log.d(TAG, "LifeCycle: onCreate");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "LifeCycle: onCreateView");
        View view = inflater.inflate(R.layout.fragment_chatting_profile, container, false);
        LinearLayout bottomMenuLayout = (LinearLayout) getActivity().findViewById(R.id.bottom_menu_layout);
        bottomMenuLayout.setVisibility(View.VISIBLE);

        // Clears rows left over from an earlier view of this same fragment instance before the new
        // adapter is created.
        characterList.clear();
        profileRecyclerView = (RecyclerView) view.findViewById(R.id.profile_recyclerview);
        profileLayoutManager = new LinearLayoutManager(getActivity());
        // Uses an empty ID when no listener is attached.
        String selectedCharacterID = null != listener ? listener.getSelectedCharacterID() : "";
        profileRecyclerAdapter = new ProfileRecyclerAdapter(characterList, selectedCharacterID, listener);

        profileRecyclerView.setLayoutManager(profileLayoutManager);
        profileRecyclerView.setAdapter(profileRecyclerAdapter);

        // Registers one observer for each created view; onDestroyView unregisters it.
        registerObserver();
        return view;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "LifeCycle: onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "LifeCycle: onResume");
        super.onResume();

        if (null != listener) {
            // If getGuildMemberList returns false, the member section is shown at once as empty: a
            // header with count 0 followed by the no-guild row.
            boolean isSuccess = listener.getGuildMemberList(true);
            if (!isSuccess) {
                updateMembers(new ArrayList<CharacterProfileInfo>());
            }
            // The observer's onUpdateFriends matches the "getFriendList" tag; replies carrying any
            // other tag are ignored.
            listener.getFriendsList(true, "getFriendList");
        }


    }

    @Override
    public void onPause() {
        Log.d(TAG, "LifeCycle: onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "LifeCycle: onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "LifeCycle: onDestroyView");
        super.onDestroyView();

        if (null != observer) {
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
        // Once the fragment is detached, listener is null, and updateMembers and updateFriends
        // call it without a check, so they expect the fragment to be attached.
        listener = null;
    }

    @Override
    public void onClick(View v) {}

    public void updateMembers(List<CharacterProfileInfo> _membersList) {
        Log.d(TAG, "updateMembers");

        // Copies the incoming list so that the filter and the added header row never touch the
        // caller's list.
        List<CharacterProfileInfo> temp = new ArrayList<>();
        temp.addAll(_membersList);
        // The returned list is changed in place: a header, and possibly a placeholder, are added
        // to it, so it must support add.
        List<CharacterProfileInfo> exceptBlockUserList = listener.getExceptBlockUserProfileInfo(temp);

        CharacterProfileInfo info = new CharacterProfileInfo();
        info.setExtraData("header");
        // The count is taken after blocked users are removed and before the header is inserted.
        // For example, 3 members with 1 blocked give a header ending in 2, followed by 2 rows.
        info.setNickname(getString(R.string.guild_member) + " " + exceptBlockUserList.size());

        exceptBlockUserList.add(0, info);

        // A size of 1 means only the header is left, so a "no_guild" placeholder row is added
        // after it.
        if (exceptBlockUserList.size() == 1) {
            CharacterProfileInfo noGuildInfo = new CharacterProfileInfo();
            noGuildInfo.setExtraData("no_guild");
            noGuildInfo.setNickname(getString(R.string.no_guild));
            exceptBlockUserList.add(noGuildInfo);
        }

        this.membersList = exceptBlockUserList;

        updateCharacterList(exceptBlockUserList, friendsList);
    }

    public void updateFriends(List<CharacterProfileInfo> _friendsList) {
        List<CharacterProfileInfo> temp = new ArrayList<>();
        temp.addAll(_friendsList);
        Log.d(TAG, "[updateFriends] characterList : " + temp.toString());
        List<CharacterProfileInfo> exceptBlockUserList = listener.getExceptBlockUserProfileInfo(temp);

        CharacterProfileInfo info = new CharacterProfileInfo();
        info.setExtraData("header");
        info.setNickname(getString(R.string.game_friend) + " " + exceptBlockUserList.size());

        exceptBlockUserList.add(0, info);

        // 없는 경우
        if (exceptBlockUserList.size() == 1) {
            CharacterProfileInfo noChatInfo = new CharacterProfileInfo();
            noChatInfo.setExtraData("no_chat");
            noChatInfo.setNickname(getString(R.string.no_chat));
            exceptBlockUserList.add(noChatInfo);
        }

        this.friendsList = exceptBlockUserList;

        // Combines the new friend rows with the member section stored last.
        updateCharacterList(membersList, exceptBlockUserList);
    }

    // 길드멤버, 친구를 순서대로 하나로 합친다.
    private void updateCharacterList(List<CharacterProfileInfo> membersList, List<CharacterProfileInfo> friendsList) {
        characterList.clear();
        characterList.addAll(membersList);
        characterList.addAll(friendsList);

        String selectedCharacterID = null != listener ? listener.getSelectedCharacterID() : "";
        profileRecyclerAdapter.setSelectCharacterID(selectedCharacterID);

        profileRecyclerAdapter.setCharacterInfos(characterList);
        profileRecyclerAdapter.notifyDataSetChanged();
    }

    private void registerObserver() {
        observer = new DataObserver() {
            @Override
            public void onReceivedUserOnline(Talk.TalkUser talkUser, boolean online) {
                super.onReceivedUserOnline(talkUser, online);
                // Online-status changes go straight to the adapter without rebuilding either
                // section.
                profileRecyclerAdapter.modifyCharacterInfoMap(talkUser, online);
            }

            @Override
            public void onUpdateGuildMembers(List<CharacterProfileInfo> guildMembersList) {
                super.onUpdateGuildMembers(guildMembersList);
                updateMembers(guildMembersList);
            }

            @Override
            public void onUpdateFriends(List<CharacterProfileInfo> friendsList, String type) {
                super.onUpdateFriends(friendsList, type);
                // Replies with no type, or with a type other than "getFriendList", leave the
                // friend section as it is.
                if (TextUtils.isEmpty(type)) {
                    return;
                }

                if (type.equals("getFriendList")) {
                    updateFriends(friendsList);
                }

            }
        };

        DataCallbacks.getInstance().registerObserver(observer);
    }

}
