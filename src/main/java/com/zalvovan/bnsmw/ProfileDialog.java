/*
 * Shows one character's profile in a black, title-less dialog and sends its button presses back to
 * a listener supplied by the caller. The constructor stores the profile, the own-profile flag and
 * the listener. onCreate inflates the layout, and initView then fills each view from the profile;
 * display names for race, class, faction and grades are looked up through MetaDataManager. The
 * own-profile flag decides which button row is shown: a change-character row for your own profile,
 * or a talk row for anyone else's. onClick handles each wired button, calls the listener when one
 * was given, and then dismisses the dialog.
 */
package com.zalvovan.bnsmw;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvovan.Log;
import com.zalvovan.bnsmw.data.MetaDataManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.profile.ProfileImpl;

public class ProfileDialog extends Dialog implements View.OnClickListener {
    private final String TAG = ChattingFriendFragment.class.getSimpleName();
    /**
     * These are the faction codes compared with profile.getFaction(). Codes 1 and 2 each get an
     * emblem and a text colour, and any other code hides the faction views. Only code 0 also hides
     * the faction position text further down.
     */
    public final int FACTION_NONE = 0;
    public final int FACTION_MOOLIM = 1;
    public final int FACTION_HONCHEON = 2;

    private CharacterProfileInfo profile;
    private boolean myProfile = false;
    private InteractionListener listener;

    public ProfileDialog(@NonNull Context context, CharacterProfileInfo profile, boolean myProfile, InteractionListener listener){
        super(context, android.R.style.Theme_Black_NoTitleBar);
        // The animation is written into the window attributes inside the constructor, so it is
        // already in place before the dialog is first shown.
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        this.profile = profile;
        this.myProfile = myProfile;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "LifeCycle: onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_profile_popup);
        // initView must run after setContentView, because each findViewById call searches the
        // inflated dialog_profile_popup layout.
        initView();
    }

    private void initView(){
        ImageView profileImage = findViewById(R.id.profile_imageview);
        // A null or empty URL loads the bundled noimg drawable directly. Otherwise the remote
        // image is loaded with noimg as its error fallback, so a failed download shows the same
        // placeholder. Both paths are circle-cropped.
        if(TextUtils.isEmpty(profile.getProfileImgURL())) {
            Glide.with(getContext()).load(R.drawable.noimg).apply(RequestOptions.circleCropTransform()).into(profileImage);
        } else {
            RequestOptions requestOptions = RequestOptions.circleCropTransform().error(R.drawable.noimg);
            Glide.with(getContext()).load(profile.getProfileImgURL()).apply(requestOptions).into(profileImage);
        }
        TextView serverName = findViewById(R.id.server_name_textview);
        serverName.setText(profile.getServerName());
        TextView name = findViewById(R.id.profile_name_textview);
        name.setText(profile.getNickname());
        TextView info = findViewById(R.id.profile_info_textview);
        // The race and class codes become display text through MetaDataManager under the "race"
        // and "class" keys. The two names are joined by a separator with two spaces on each side.
        info.setText(MetaDataManager.getInstance().getMetaData("race", profile.getRace()) + "  ı  " + MetaDataManager.getInstance().getMetaData("class", profile.getJob()));
        TextView subLevelEx = findViewById(R.id.sub_level_ex_textview);
        TextView subLevel = findViewById(R.id.sub_level_textview);
        // At or above MainActivity.MAX_NORMAL_LEVEL, the label becomes the level_ex string plus "
        // Lv." and the number shown is getLevelEx(). Below that threshold, the plain level is
        // shown.
        if(profile.getLevel() >= MainActivity.MAX_NORMAL_LEVEL) {
            subLevelEx.setText(getContext().getString(R.string.level_ex) + " Lv.");
            subLevel.setText(Integer.toString(profile.getLevelEx()));
        } else {
            subLevelEx.setText("Lv."); // Lv.
            subLevel.setText(Integer.toString(profile.getLevel()));
        }
        TextView data1 = findViewById(R.id.profile_sub_data_1_textview);
        // "%,d" groups digits by the default locale, so 1234567 shows as 1,234,567 in an English
        // locale.
        data1.setText(String.format("%,d", profile.getTotalAttack()));
        TextView data2 = findViewById(R.id.profile_sub_data_2_textview);
        data2.setText(String.format("%,d", profile.getTotalDefence()));
        ImageView groupImage = findViewById(R.id.profile_group_imageview);
        TextView group = findViewById(R.id.profile_group_textview);
        int faction = profile.getFaction();
        if(faction == FACTION_MOOLIM){
            groupImage.setImageResource(R.drawable.faction_1);
            group.setText(MetaDataManager.getInstance().getMetaData("faction", faction));
            group.setTextColor(Color.parseColor("#00544e"));
        } else if(faction == FACTION_HONCHEON) {
            groupImage.setImageResource(R.drawable.faction_2);
            group.setText(MetaDataManager.getInstance().getMetaData("faction", faction));
            group.setTextColor(Color.parseColor("#941A17"));
        } else {
            groupImage.setVisibility(View.INVISIBLE);
            group.setVisibility(View.INVISIBLE);
        }
        TextView guild = findViewById(R.id.profile_guild_textview);
        guild.setText(profile.getGuildName());
        // The position text is hidden only for FACTION_NONE. For any other code, including codes
        // whose emblem was hidden above, the "factiongrade" name is looked up and shown. VISIBLE
        // is set explicitly in that case.
        if (faction == FACTION_NONE) {
            group = findViewById(R.id.profile_group_position_textview);
            group.setVisibility(View.INVISIBLE);
        } else {
            group = findViewById(R.id.profile_group_position_textview);
            group.setText(MetaDataManager.getInstance().getMetaData("factiongrade", profile.getFactiongrade()));
            group.setVisibility(View.VISIBLE);
        }

        // The guild position is shown only when a guild name exists, and it is looked up under
        // "munpagrade". A null or empty guild name hides it.
        if(TextUtils.isEmpty(profile.getGuildName())){
            guild = findViewById(R.id.profile_guild_position_textview);
            guild.setVisibility(View.INVISIBLE);
        } else {
            guild = findViewById(R.id.profile_guild_position_textview);
            guild.setText(MetaDataManager.getInstance().getMetaData("munpagrade", profile.getMunpagrade()));
            guild.setVisibility(View.VISIBLE);
        }

        // The details and exit buttons are always wired. Of the talk and change-character buttons,
        // only the one in the visible row gets this listener.
        Button button = findViewById(R.id.profile_details_button);
        button.setOnClickListener(this);
        button = findViewById(R.id.exit_button);
        button.setOnClickListener(this);
        // For your own profile, the talk row is removed from layout with GONE and the
        // change-character row is shown. Otherwise the reverse happens.
        if(myProfile){
            ViewGroup group1 = findViewById(R.id.profile_talk_button_layout);
            group1.setVisibility(View.GONE);
            group1 = findViewById(R.id.change_character_button_layout);
            group1.setVisibility(View.VISIBLE);
            button = findViewById(R.id.change_character_button);
            button.setOnClickListener(this);
        } else {
            ViewGroup group1 = findViewById(R.id.profile_talk_button_layout);
            group1.setVisibility(View.VISIBLE);
            button = findViewById(R.id.profile_talk_button);
            button.setOnClickListener(this);
            group1 = findViewById(R.id.change_character_button_layout);
            group1.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every handled button ends by dismissing the dialog, so listener callbacks run while the
        // dialog is still showing.
        switch(v.getId()){
            case R.id.exit_button:
                dismiss();
                break;
            case R.id.profile_talk_button:
                if(listener != null) {
                    // The talk button hands the whole profile to the listener.
                    listener.isJoinedRoom(profile);
                }
                dismiss();
                break;
            case R.id.profile_details_button:
                // The details address comes from the session's "gameInfoCharacterURL" entry. A
                // fixed portal address is used when that entry is null or empty.
                String url = SessionImpl.getInstance().getUrl("gameInfoCharacterURL");
                if(TextUtils.isEmpty(url)) {
                    url = "https://portal.example/myinfo";
                }
                StringBuilder sb = new StringBuilder(url);
                // The query takes the form
                // url?playerId=<encrypted>&worldId=<id>&characterId=<encrypted>. The player and
                // character IDs pass through ProfileImpl.encrypt, while the world ID is appended
                // as it is.
                sb.append("?playerId=").append(ProfileImpl.getInstance().encrypt(profile.getPlayerId()))
                  .append("&worldId=").append(profile.getWorldId())
                  .append("&characterId=").append(ProfileImpl.getInstance().encrypt(profile.getCharacterId()));
                if(listener != null) {
                  listener.showNewTabWebView(sb.toString());
                }
                dismiss();
                break;
            case R.id.change_character_button:
                if(listener != null) {
                    // The change-character button is reachable only on your own profile, since
                    // only that case wires it.
                    listener.startSelectCharacterActivity();
                }
                dismiss();
                break;
        }
    }

}
