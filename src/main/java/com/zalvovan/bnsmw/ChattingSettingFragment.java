/*
 * Shows the settings screen of a guild chat room: guild details, a member list sorted by grade and
 * then nickname, a push-notification toggle and a delete-messages action. When the host activity
 * implements FragmentInteractionListener, it supplies the talk room and guild and receives the
 * push and delete requests. Results come back in through the public methods onGetChatPush,
 * onSetChatPush, updateMemberState and the two update methods. useChatPush holds the last push
 * state reported, and the toggle always requests its opposite.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChattingSettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Tag for the debug log in updateMemberState.
     */
    private final String TAG = ChattingMessageFragment.class.getSimpleName();

    /**
     * Set only when the host implements FragmentInteractionListener; while it is null, onCreate
     * and onCreateView load no room or guild.
     */
    private FragmentInteractionListener listener;

    private RecyclerView.LayoutManager profileLayoutManager;
    private ProfileRecyclerAdapter profileRecyclerAdapter;
    private RecyclerView profileRecyclerView;

    private ImageButton pushOnOffButton;
    private ImageButton deleteMessageButton;
    private View guildMarkImageview;
    private TextView guildNameTextView;
    private TextView guildServerTextView;
    private TextView guildMemberTextView;
    private TextView guildMasterTextView;

    private Button toolbarExitButton;
    private LinearLayout bottomMenuLayout;

    /**
     * Last state reported through onGetChatPush; false until that call arrives.
     */
    private boolean useChatPush;

    /**
     * Read from the listener in onCreate and handed back unchanged when a message delete is
     * confirmed.
     */
    private Talk.TalkRoom talkRoom;

    /**
     * Older platform versions call this Activity overload and newer ones call the Context
     * overload, so both set the listener the same way.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentInteractionListener)
            listener = (FragmentInteractionListener) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener)
            listener = (FragmentInteractionListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The room and push state are requested once per fragment creation, before any view
        // exists.
        if (listener != null) {
            talkRoom = listener.onReadTalkRoom();
            listener.onGetChatPush();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no container to attach to, no view is built and none of the view fields are set.
        if (container == null)
            return null;

        View view = inflater.inflate(R.layout.fragment_chatting_setting, container, false);

        toolbarExitButton = (Button) view.findViewById(R.id.toolbar_exit_button);
        toolbarExitButton.setOnClickListener(this);

        // The bottom menu belongs to the activity's layout, not this fragment's view, so it is
        // found through getActivity and hidden while this screen is shown.
        bottomMenuLayout = (LinearLayout) getActivity().findViewById(R.id.bottom_menu_layout);
        bottomMenuLayout.setVisibility(View.GONE);

        guildMarkImageview = view.findViewById(R.id.guild_mark_imageview);
        guildNameTextView = (TextView) view.findViewById(R.id.guild_name_textview);
        guildServerTextView = (TextView) view.findViewById(R.id.guild_server_textview);
        guildMasterTextView = (TextView) view.findViewById(R.id.master_textview);
        guildMemberTextView = (TextView) view.findViewById(R.id.member_textview);

        pushOnOffButton = (ImageButton) view.findViewById(R.id.push_onoff_button);
        pushOnOffButton.setOnClickListener(this);
        deleteMessageButton = (ImageButton) view.findViewById(R.id.delete_message_button);
        deleteMessageButton.setOnClickListener(this);

        profileRecyclerView = (RecyclerView) view.findViewById(R.id.profile_recyclerview);
        profileLayoutManager = new LinearLayoutManager(getActivity());
        profileRecyclerAdapter = new ProfileRecyclerAdapter();

        profileRecyclerView.setLayoutManager(profileLayoutManager);
        profileRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        profileRecyclerView.setAdapter(profileRecyclerAdapter);

        // The guild is read once here; later changes to members arrive through updateMemberList
        // and updateMemberState.
        if (listener != null) {
            Talk.Guild listedGuild = listener.onReadGuild();
            updateGuildInfo(listedGuild);
            updateMemberList(listedGuild);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_exit_button:
                getActivity().getFragmentManager().popBackStack();
                break;
            case R.id.push_onoff_button:
                // The opposite of the last reported state is requested; the icon only changes when
                // onGetChatPush is called again.
                listener.onSetChatPush(!useChatPush);
                break;
            // Deletion needs confirmation: only the positive button forwards talkRoom, and the
            // negative button just closes the dialog.
            case R.id.delete_message_button: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.guild_chatting_delete_message);
                builder.setPositiveButton(R.string.guild_chatting_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClickDeleteMessage(talkRoom);
                    }
                });
                builder.setNegativeButton(R.string.guild_chatting_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();

                break;
            }
        }


    }

    /**
     * Fills the header from the guild and does nothing for null. The mark is looked up as a
     * drawable by name; getIdentifier gives 0 when no drawable has that name, and a background of
     * 0 shows none.
     */
    public void updateGuildInfo(Talk.Guild guild) {
        if (guild != null) {
            Resources res = getActivity().getApplicationContext().getResources();
            int resID = res.getIdentifier(guild.getGuildImage(), "drawable", getActivity().getApplicationContext().getPackageName());
            guildMarkImageview.setBackgroundResource(resID);
            guildNameTextView.setText(guild.getName());
            guildServerTextView.setText(guild.getServerName());
            guildMemberTextView.setText(String.valueOf(guild.getMemberCount()));

            // A null or empty master name leaves the text view as it already was.
            if (!TextUtils.isEmpty(guild.getMasterName())) {
                guildMasterTextView.setText(guild.getMasterName());
            }
        }
    }

    /**
     * Sorts the guild's member list in place, then hands that same list to the adapter and redraws
     * every row.
     */
    public void updateMemberList(Talk.Guild guild) {
        if (guild != null) {
            List<TalkSession.TalkProfile> memberList = guild.getMembers();

            final String[] grade = getResources().getStringArray(R.array.guild_grade);
            final List<String> gradeList = Arrays.asList(grade);
            Collections.sort(memberList, new Comparator<TalkSession.TalkProfile>() {
                @Override
                public int compare(TalkSession.TalkProfile o1, TalkSession.TalkProfile o2) {
                    // Members rank by the position of their grade in the guild_grade string array,
                    // so a grade at index 0 comes before one at index 2; a grade not in the array
                    // gives -1 and sorts ahead of all listed grades.
                    int firstIndex = gradeList.indexOf(o1.getGuildMemberGrade());
                    int secondIndex = gradeList.indexOf(o2.getGuildMemberGrade());

                    if (firstIndex > secondIndex) {
                        return 1;
                    } else if (firstIndex < secondIndex) {
                        return -1;
                    } else {
                        // Equal grades fall back to nickname ignoring case, so "anna" comes before
                        // "Bob".
                        return o1.getNickname().compareToIgnoreCase(o2.getNickname());
                    }
                }
            });
            profileRecyclerAdapter.updateMemberList(memberList);
            profileRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null or empty ID is ignored. The adapter returns the row it changed, or a negative value
     * when no member matched, so only a found row is redrawn.
     */
    public void updateMemberState(String characterID, boolean onlineGame, boolean onlineCommunity) {
        if (!TextUtils.isEmpty(characterID)) {
            int position = profileRecyclerAdapter.updateMemberState(characterID, onlineGame, onlineCommunity);
            Log.d(TAG, "position " + position);
            if (position >= 0)
                profileRecyclerAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Any value other than ON, null included, is treated as off for both the state and the icon.
     */
    public void onGetChatPush(Push.AllowPushNotification allow) {
        if (allow == Push.AllowPushNotification.ON) {
            useChatPush = true;
            pushOnOffButton.setImageResource(R.drawable.chatting_list_alarm_on);
        } else {
            useChatPush = false;
            pushOnOffButton.setImageResource(R.drawable.chatting_list_alarm_off);
        }
    }

    /**
     * Only shows a toast for the new setting; useChatPush and the icon are left to onGetChatPush.
     */
    public void onSetChatPush(boolean use) {
        if (use) {
            Toast.makeText(getActivity(), R.string.guild_chatting_alarm_on, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.guild_chatting_alarm_off, Toast.LENGTH_SHORT).show();
        }
    }
}
