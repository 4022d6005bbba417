/*
 * Dialog that shows one TalkProfile: a circle-cropped profile image, the nickname, a level-and-job
 * line, and, for profiles in a guild, the guild's server name, mark and name. All views are bound
 * once in onCreate from the profile given to the constructor. The only interaction is the exit
 * button, which dismisses the dialog.
 */
package com.zalvovan.bnsmw;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;

public class ChattingProfileDialog extends AlertDialog {
    private Context context;
    private TalkSession.TalkProfile profile;

    private ImageView profileImage;
    private TextView profileName;
    private TextView serverName;
    private View guildMark;
    private TextView guildName;
    private TextView profileInfo;
    private Button exitButton;

    /**
     * With a null profile every view stays as the layout defines it, and only the exit button does
     * anything.
     */
    protected ChattingProfileDialog(Context context, TalkSession.TalkProfile profile) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.context = context;
        this.profile = profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_chatting_profile);

        profileImage = (ImageView) findViewById(R.id.profile_imageview);
        profileName = (TextView) findViewById(R.id.profile_name_textview);
        serverName = (TextView) findViewById(R.id.server_name_textview);
        guildMark = (View) findViewById(R.id.guild_mark_imageview);

        guildName = (TextView) findViewById(R.id.guild_name_textview);
        profileInfo = (TextView) findViewById(R.id.profile_info_textview);
        exitButton = (Button) findViewById(R.id.dialog_exit_button);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if (this.profile != null) {
            if (this.context != null) {
                // A null or empty URL loads the placeholder drawable instead. With a null context
                // the image is skipped entirely.
                if (TextUtils.isEmpty(this.profile.getProfileImageUrl()) == true) {
                    Glide.with(this.context)
                            .load(R.drawable.placeholder_person)
                            .apply(RequestOptions.circleCropTransform())
                            .into(profileImage);
                } else {
                    Glide.with(this.context)
                            .load(this.profile.getProfileImageUrl())
                            .apply(RequestOptions.circleCropTransform())
                            .into(profileImage);
                }
            }

            profileName.setText(this.profile.getNickname());
            // Level comes first here: level 30 gives Lv.30, a space, then the job.
            profileInfo.setText("Lv." + this.profile.getLevel() + " " + this.profile.getJob());

            // The server name is taken from the guild, so for a guildless profile the server, mark
            // and guild name keep the layout's defaults.
            if (this.profile.getGuild() != null) {
                Talk.Guild guild = this.profile.getGuild();

                serverName.setText(guild.getServerName());

                // The guild image string is looked up as a drawable name in the app's package.
                // getIdentifier returns 0 when no drawable matches.
                int resId = this.context.getApplicationContext()
                        .getResources()
                        .getIdentifier(guild.getGuildImage(),
                                "drawable",
                                this.context.getApplicationContext().getPackageName());
                guildMark.setBackgroundResource(resId);
                guildName.setText(guild.getName());
            }
        }
    }
}
