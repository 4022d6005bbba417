/*
 * Shows a list of talk profiles as RecyclerView rows, each with a round avatar, a nickname, a
 * grade/level/job line and an online marker, and opens a ChattingProfileDialog when a row is
 * tapped. The list comes in through updateMemberList. updateMemberState changes one member's
 * online flags in place and returns that member's index. The context captured in
 * onCreateViewHolder is reused by onBindViewHolder for Glide and the dialog, so binding does
 * nothing until a holder has been created.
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
import com.zalvovan.TalkSession;

import java.util.List;

public class ProfileRecyclerAdapter extends RecyclerView.Adapter<ProfileRecyclerAdapter.ViewHolder> {
    private final String TAG = ProfileRecyclerAdapter.class.getSimpleName();
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up in later
     * binds.
     */
    private List<TalkSession.TalkProfile> memberList;
    private Context context;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Saved here because onBindViewHolder has no parent view to take a context from.
        context = viewGroup.getContext();
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recyclerview_profile, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // If the list has not been supplied yet, the row is left unbound instead of throwing.
        if (context == null || memberList == null) {
            return;
        }
        final TalkSession.TalkProfile profile = memberList.get(position);
        if (profile == null) {
            return;
        }

        // Only the first row gets the border; the else branch resets it, because holders are
        // recycled and could otherwise keep a border from an earlier bind.
        if (position == 0) {
            viewHolder.profile_border.setVisibility(View.VISIBLE);
        } else {
            viewHolder.profile_border.setVisibility(View.GONE);
        }

        // TextUtils.isEmpty is true for both null and "", so either case falls back to the
        // placeholder drawable, cropped to a circle like a real avatar.
        if (TextUtils.isEmpty(profile.getProfileImageUrl())) {
            Glide.with(context)
                    .load(R.drawable.placeholder_person)
                    .apply(RequestOptions.circleCropTransform())
                    .into(viewHolder.profile_imageview);
        } else {
            Glide.with(context)
                    .load(profile.getProfileImageUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into(viewHolder.profile_imageview);
        }

        viewHolder.nickname_textview.setText(profile.getNickname());
        StringBuilder sb = new StringBuilder();
        // For grade "A", level 50 and job "X", the two appends produce "[A] Lv.50 X".
        sb.append("[").append(profile.getGuildMemberGrade()).append("] ");
        sb.append("Lv.").append(profile.getLevel()).append(" ").append(profile.getJob());
        viewHolder.info_textview.setText(sb.toString());

        if (profile.isOnlineGame()) {
            viewHolder.online_imageview.setVisibility(View.VISIBLE);
        } else {
            viewHolder.online_imageview.setVisibility(View.GONE);
        }

        // The listener captures this position's profile, so the dialog shows the member the row
        // was last bound to.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChattingProfileDialog chattingProfileDialog = new ChattingProfileDialog(context, profile);
                chattingProfileDialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as empty rather than causing a crash.
        return memberList != null ? memberList.size() : 0;
    }

    /**
     * Only swaps the reference; nothing here notifies the adapter, so callers must trigger the
     * refresh themselves.
     */
    public void updateMemberList(List<TalkSession.TalkProfile> memberList) {
        this.memberList = memberList;
    }

    /**
     * Returns -1 when the list is null, the id is null or empty, or no profile matches; otherwise
     * it returns the index of the updated profile so that row can be identified.
     */
    public int updateMemberState(String characterID, boolean isOnline, boolean isOnlineCommunity) {
        int position = -1;

        if (memberList != null && !TextUtils.isEmpty(characterID)) {
            for (TalkSession.TalkProfile profile : memberList) {
                // The scan does not stop at a match, so with duplicate character ids the position
                // comes from the last matching profile seen.
                if (characterID.equals(profile.getCharacterID())) {
                    position = memberList.indexOf(profile);
                }
            }
        }

        // The profile object is changed in place; set then writes the same object back into the
        // same slot.
        if (memberList != null && position != -1) {
            TalkSession.TalkProfile profile = memberList.get(position);
            profile.setOnlineGame(isOnline);
            profile.setOnlineCommunity(isOnlineCommunity);
            memberList.set(position, profile);
        }

        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View profile_border;
        ImageView profile_imageview;
        TextView nickname_textview;
        TextView info_textview;
        View online_imageview;

        /**
         * Looks up every child view once per holder, so binding does no view searches.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            profile_border = itemView.findViewById(R.id.profile_border);
            profile_imageview = (ImageView) itemView.findViewById(R.id.profile_imageview);
            nickname_textview = (TextView) itemView.findViewById(R.id.nickname_textview);
            info_textview = (TextView) itemView.findViewById(R.id.info_textview);
            online_imageview = itemView.findViewById(R.id.online_imageview);
        }
    }
}
