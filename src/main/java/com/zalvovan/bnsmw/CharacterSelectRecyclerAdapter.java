/*
 * Binds a list of TalkProfile characters into RecyclerView rows and lets the user pick one. Two
 * fields keep the selection. selectCharacter holds the chosen profile and decides, on each bind,
 * which row shows the select border. lastSel holds the holder currently highlighted, so a tap can
 * clear that row before highlighting the new one. The Context captured in onCreateViewHolder is
 * the one onBindViewHolder uses for Glide and resource lookups, which works because RecyclerView
 * creates a holder before binding it. Callers read the choice with getSelectCharacter and can
 * preset it with setSelectCharacter.
 */
package com.zalvovan.bnsmw;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvovan.Log;
import com.zalvovan.TalkSession;

import java.util.ArrayList;
import java.util.List;

public class CharacterSelectRecyclerAdapter extends RecyclerView.Adapter<CharacterSelectRecyclerAdapter.ViewHolder> {
    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private List<TalkSession.TalkProfile> characterInfos;
    private Context context;
    private TalkSession.TalkProfile selectCharacter;
    private ViewHolder lastSel;

    public CharacterSelectRecyclerAdapter(List<TalkSession.TalkProfile> characterInfo) {
        // Keeps the caller's list reference itself, so later edits to that list show up once the
        // RecyclerView is notified.
        this.characterInfos = characterInfo;
        Log.v("CharacterSelectRecycler", "CharacterSelectRecyclerAdapter");
        if (characterInfos != null && characterInfos.size() == 0) {
        }

    }

    // 뷰홀더 생성
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_character_select, parent, false);

        Log.v("CharacterSelectRecycler", "onCreateViewHolder");
        context = parent.getContext();
        ViewHolder vh = new ViewHolder(v);

        return vh;
    }

    // 리사이클러뷰 적용
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.v("CharacterSelectRecycler", "onbindViewHoler" + position);
        // For a null list or a null entry the holder is left as it was, still showing whatever it
        // displayed before.
        if (characterInfos == null || characterInfos.get(position) == null) {
            return;
        }
        final TalkSession.TalkProfile profile = characterInfos.get(position);

        // Holders are recycled, so both borders are reset to the unselected state first; otherwise
        // a reused holder would keep the previous row's highlight.
        holder.mSelectBack.setVisibility(View.GONE);
        holder.mBorderBack.setVisibility(View.VISIBLE);

        // Matching is by character ID, not object identity, so a profile preset through
        // setSelectCharacter highlights the row with the same ID. lastSel is pointed at this
        // holder so the next tap can clear it.
        if (selectCharacter != null && selectCharacter.getCharacterID() != null && selectCharacter.getCharacterID().equals(profile.getCharacterID())) {
            lastSel = holder;
            holder.mSelectBack.setVisibility(View.VISIBLE);
            holder.mBorderBack.setVisibility(View.GONE);
        }
        // Profiles without a guild get the unjoined background and lose the default border, so an
        // unselected guildless row shows neither border.
        if (profile.getGuild() == null) {
            holder.mInnerBack.setBackgroundResource(R.color.unjoined_guild);
            holder.mBorderBack.setVisibility(View.GONE);
        } else {
            holder.mInnerBack.setBackgroundResource(R.color.white);
        }

        // A null or empty URL falls back to the placeholder drawable, and both paths are
        // circle-cropped.
        if (TextUtils.isEmpty(profile.getProfileImageUrl()) == true) {
            Glide.with(context)
                    .load(R.drawable.placeholder_person)
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.mProfileImage);

        } else {
            Glide.with(context).load(profile.getProfileImageUrl()).apply(RequestOptions.circleCropTransform()).into(holder.mProfileImage);
        }
        if (profile.getGuild() != null) {
            holder.mGuildImage.setVisibility(View.VISIBLE);
            // The guild image string is used as a drawable resource name, resolved at runtime in
            // the app's package. getIdentifier returns 0 when no drawable has that name.
            holder.mGuildImage.setBackgroundResource(context.getResources().getIdentifier(profile.getGuild().getGuildImage(), "drawable", context.getApplicationContext().getPackageName()));
        } else {
            holder.mGuildImage.setVisibility(View.GONE);
        }


        holder.mServer.setText(profile.getServerName());

        holder.mNickName.setText(profile.getNickname());
        if (profile.getGuild() != null) {
            holder.mGuild.setVisibility(View.VISIBLE);
            // A guild named Alpha is shown as " | Alpha".
            holder.mGuild.setText(" | " + profile.getGuild().getName());
        } else {
            holder.mGuild.setVisibility(View.GONE);
        }
        // For level 50 the text is the job, a space, then LV.50.
        holder.mCharacterInfo.setText(profile.getJob() + " " + "LV." + profile.getLevel());
        // The listener captures this position's profile and holder. A tap hides the select border
        // on lastSel, shows it on this row, and records both as the new selection without
        // notifying the adapter.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastSel != null) {
                    lastSel.mSelectBack.setVisibility(View.GONE);
                    if (profile.getGuild() != null) {
                        lastSel.mBorderBack.setVisibility(View.VISIBLE);
                    }
                }
                holder.mSelectBack.setVisibility(View.VISIBLE);
                holder.mBorderBack.setVisibility(View.GONE);
                selectCharacter = profile;
                lastSel = holder;
            }
        });
    }

    public TalkSession.TalkProfile getSelectCharacter() {
        return selectCharacter;
    }

    /**
     * Only swaps the list reference: rows change only after the RecyclerView is notified, and the
     * current selection is kept.
     */
    public void setCharacterInfos(ArrayList<TalkSession.TalkProfile> infos) {
        characterInfos = infos;
    }

    public void setSelectCharacter(TalkSession.TalkProfile profile) {
        selectCharacter = profile;
    }

    @Override
    public int getItemCount() {
        return characterInfos == null ? 0 : characterInfos.size();
    }

    //뷰홀더
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public ViewGroup mBack;
        public View mSelectBack;
        public View mBorderBack;
        public ViewGroup mInnerBack;

        public ImageView mProfileImage;
        public ImageView mGuildImage;
        public TextView mServer;
        public TextView mNickName;
        public TextView mGuild;
        public TextView mCharacterInfo;

        /**
         * Looks up each child view once per holder so that binding doesn't repeat findViewById.
         * The casts rely on the layout using these view types.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mBack = (ViewGroup) itemView.findViewById(R.id.fragment_recyclerview_character_select);
            mSelectBack = itemView.findViewById(R.id.select_border);
            mBorderBack = itemView.findViewById(R.id.default_border);
            mInnerBack = (ViewGroup) itemView.findViewById(R.id.character_inner_viewgroup);
            mProfileImage = (ImageView) itemView.findViewById(R.id.character_profile_image);
            mGuildImage = (ImageView) itemView.findViewById(R.id.character_guild_image);
            mServer = (TextView) itemView.findViewById(R.id.character_server_name);
            mNickName = (TextView) itemView.findViewById(R.id.character_nickname);
            mGuild = (TextView) itemView.findViewById(R.id.character_guild_name);
            mCharacterInfo = (TextView) itemView.findViewById(R.id.character_info);
        }
    }
}
