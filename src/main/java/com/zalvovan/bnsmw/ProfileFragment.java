/*
 * Shows the character's profile: avatar, server, nickname, level and job, plus either guild
 * details or a join-guild prompt. The host activity must implement OnFragmentInteractionListener.
 * onResume asks the host for character data and passes this fragment, so the host can fill the
 * views through updateProfileView and updateGuildView. Taps on the settings, character select,
 * refresh and join-guild buttons are forwarded to the host, and none are sent after onDetach
 * clears the listener.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;

public class ProfileFragment extends Fragment implements View.OnClickListener{

    /**
     * Set in onAttach and cleared in onDetach; every use is null-checked.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Taken from the container in onCreateView and used only for Glide loads. updateProfileView
     * skips the image when it is null.
     */
    private Context context;

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Also sets the activity title to "Profile". The view is inflated without being attached to
     * the container, because the fragment manager attaches it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        getActivity().setTitle("Profile");
        // Inflate the layout for this fragment

        context = container.getContext();
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        return view;
    }

    /**
     * Asks the host for character data before wiring the buttons. The listeners are set again on
     * every resume, on the view returned by onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mListener != null) {
            mListener.getCharacterInfo(this);
        }
        ImageButton refreshButton = (ImageButton) getView().findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(this);
        Button btnJoinGuild = (Button) getView().findViewById(R.id.joinGuildButton);
        btnJoinGuild.setOnClickListener(this);

        ImageButton selmenu =(ImageButton)getView().findViewById(R.id.action_settings);
        selmenu.setOnClickListener(this);

        ImageButton selcharacter =(ImageButton)getView().findViewById(R.id.action_selectCharacter);
        selcharacter.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * The framework's onAttach(Context) calls this overload when the fragment is hosted by an
     * activity, so on platform levels that use the Context overload both checks run. Each one sets
     * the same listener or throws if the host lacks the interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes the null checks in onResume and onClick skip host calls once
        // the fragment has left its activity.
        mListener = null;
    }

    /**
     * Fills the guild and level views from an already-loaded guild. The guild's image value is
     * used as a drawable resource name in this app's package; for example, "guild_red" resolves to
     * R.drawable.guild_red, and an unknown name gives id 0, which clears the background. Both
     * level views get the same text, so level 30 and job Mage give "Lv.30 . Mage".
     */
    public void updateGuildView(TalkSession.TalkProfile talkProfile, Talk.Guild guild)
    {
        // 길드이름 설정
        String guildName = guild.getName();
        TextView name = (TextView)getView().findViewById(R.id.guildName);
        name.setText(guildName);

        ViewGroup paramView = (ViewGroup)getView().findViewById(R.id.guildInfo);
        paramView.setVisibility(View.VISIBLE);
        paramView = (ViewGroup)getView().findViewById(R.id.joinGuild);
        paramView.setVisibility(View.GONE);

        //길드 이미지 넣기
        ImageView guildImage = (ImageView) getView().findViewById(R.id.guildImageView);
        String guildImageUrl = guild.getGuildImage();
        int drawableResourceId = getActivity().getResources().getIdentifier(guildImageUrl, "drawable", getActivity().getApplication().getPackageName());
        guildImage.setBackgroundResource(drawableResourceId);
        // 레벨, 직업명으로 설정
        int level= talkProfile.getLevel();
        String job = talkProfile.getJob();
        TextView levelJob = (TextView)getView().findViewById(R.id.levelAndJob);
        levelJob.setText("Lv." + Integer.toString(level) + " . " + job);

        //레벨/직업 set2
        TextView levelJob2 = (TextView) getView().findViewById(R.id.levelAndJob2);
        levelJob2.setText("Lv." + Integer.toString(level) + " . " + job);
    }

    // 프로필뷰 update
    public void updateProfileView(TalkSession.TalkProfile talkProfile) {

        // 프로필 이미지 넣기
        String profileImageUrl = talkProfile.getProfileImageUrl();
        ImageView profileImageView = (ImageView) getView().findViewById(R.id.profileImageView);
        if(context != null) {
            // TextUtils.isEmpty treats null and "" alike, so either one falls back to the
            // placeholder. Both paths crop the image to a circle.
            if (TextUtils.isEmpty(profileImageUrl)) {
                Glide.with(context).load(R.drawable.placeholder_person).apply(RequestOptions.circleCropTransform()).into(profileImageView);
            } else {
                Glide.with(context).load(profileImageUrl).apply(RequestOptions.circleCropTransform()).into(profileImageView);
            }
        }
        // 서버명
        String serverName = talkProfile.getServerName();
        TextView serverNameView = (TextView)getView().findViewById(R.id.serverName);
        serverNameView.setText(serverName);

        //닉네임
        String nickname = talkProfile.getNickname();
        TextView nicknameView = (TextView)getView().findViewById(R.id.nickname);
        nicknameView.setText(nickname);


        //길드인지 확인 (이름,이미지,레벨,직업)
        if(talkProfile.getGuild() != null)
        {
            // 길드이름 설정
            String guildName = talkProfile.getGuild().getName();
            TextView name = (TextView)getView().findViewById(R.id.guildName);
            name.setText(guildName);

            // Same view changes as updateGuildView, but using the guild held by the profile
            // itself.
            ViewGroup paramView = (ViewGroup)getView().findViewById(R.id.guildInfo);
            paramView.setVisibility(View.VISIBLE);
            paramView = (ViewGroup)getView().findViewById(R.id.joinGuild);
            paramView.setVisibility(View.GONE);

            //길드 이미지 넣기
            String guildImage = talkProfile.getGuild().getGuildImage();
            ImageView mImageView = (ImageView) getView().findViewById(R.id.guildImageView);
            guildImage = talkProfile.getGuild().getGuildImage();
            int drawableResourceId = getActivity().getResources().getIdentifier(guildImage, "drawable", getActivity().getApplication().getPackageName());
            mImageView.setBackgroundResource(drawableResourceId);
            // 레벨, 직업명으로 설정
            int level= talkProfile.getLevel();
            String job = talkProfile.getJob();
            TextView levelJob = (TextView)getView().findViewById(R.id.levelAndJob);
            levelJob.setText("Lv." + Integer.toString(level) + " . " + job);

            //레벨/직업 set2
            TextView levelJob2 = (TextView) getView().findViewById(R.id.levelAndJob2);
            levelJob2.setText("Lv." + Integer.toString(level) + " . " + job);
        }

        else {
            // With no guild, the info block is hidden and the join prompt is shown, while level
            // and job are still filled in.
            ViewGroup paramView = (ViewGroup)getView().findViewById(R.id.guildInfo);
            paramView.setVisibility(View.GONE);
            paramView = (ViewGroup)getView().findViewById(R.id.joinGuild);
            paramView.setVisibility(View.VISIBLE);

            // 레벨, 직업명으로 설정
            int level= talkProfile.getLevel();
            String job = talkProfile.getJob();
            TextView levelJob = (TextView)getView().findViewById(R.id.levelAndJob);
            levelJob.setText("Lv." + Integer.toString(level) + " . " + job);

            //레벨/직업 set2
            TextView levelJob2 = (TextView) getView().findViewById(R.id.levelAndJob2);
            levelJob2.setText("Lv." + Integer.toString(level) + " . " + job);
        }
    }


    /**
     * Each button maps to one host callback. The join button passes the game package name to the
     * host's isAppInstalled.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_settings:
                if(mListener != null) {
                    mListener.replaceSettingFragment();
                }
                break;
            case R.id.action_selectCharacter:
                if(mListener != null) {
                    mListener.startCharacterSelectActivity();
                }
                break;
            case R.id.refreshButton:
                if(mListener != null) {
                    mListener.refreshCharacterInfo(this);
                }
                break;
            case R.id.joinGuildButton:
                if(mListener != null) {
                    mListener.isAppInstalled("com.zalvovan.revolutionjp");
                }
                break;
        }
    }

    /**
     * Implemented by the host activity. The two character-info calls receive the fragment so the
     * host can push data back into its update methods.
     */
    public interface OnFragmentInteractionListener {
        void getCharacterInfo(ProfileFragment profileFragment);
        void refreshCharacterInfo(ProfileFragment fragment);
        void replaceSettingFragment();
        void startCharacterSelectActivity();
        void isAppInstalled(String packagename_str);
    }
}
