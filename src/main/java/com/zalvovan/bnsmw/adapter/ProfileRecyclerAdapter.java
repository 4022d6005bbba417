/*
 * Feeds a RecyclerView with a list of character profiles mixed with section rows (headers, "no
 * guild" and "no chat" placeholders, guild members and friends). getItemViewType picks a row kind
 * from each item's extra-data string, and onCreateViewHolder inflates the matching layout and
 * holder. onCreateViewHolder also stores the parent's Context, which every bind step later uses
 * for strings, colors and Glide. onBindViewHolder then sends each holder to its own
 * setViewHolder_* method and, for member and friend rows, opens a ProfileDialog on click.
 * modifyCharacterInfoMap updates online state in place and rebinds only the rows it touched.
 */
package com.zalvovan.bnsmw.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvovan.Talk;
import com.zalvovan.bnsmw.CharacterProfileInfo;
import com.zalvovan.bnsmw.InteractionListener;
import com.zalvovan.bnsmw.MainActivity;
import com.zalvovan.bnsmw.ProfileDialog;
import com.zalvovan.bnsmw.R;
import com.zalvovan.bnsmw.data.MetaDataManager;

import java.util.ArrayList;
import java.util.List;

public class ProfileRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String TAG = ProfileRecyclerAdapter.class.getSimpleName();

    /**
     * Captured from the parent in onCreateViewHolder; until that first runs it is null, and
     * onBindViewHolder skips binding.
     */
    private Context context;
    /**
     * The adapter uses the caller's list itself; the constructor and setCharacterInfos replace
     * this empty default with that list.
     */
    private List<CharacterProfileInfo> characterInfos = new ArrayList<>();

    /**
     * Row kinds returned by getItemViewType; each maps to one layout and one holder class in
     * onCreateViewHolder.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_MEMBER = 1;
    private static final int VIEW_TYPE_FRIEND = 2;
    private static final int VIEW_TYPE_NO_GUILD = 3;
    private static final int VIEW_TYPE_NO_CHAT = 4;

    /**
     * Character id of the selected character; rows whose id equals it get the "me" overlay and
     * open the dialog with isMember set.
     */
    private String selectCharacterID;
    private InteractionListener listener;

    public ProfileRecyclerAdapter(List<CharacterProfileInfo> characterInfos, String selectCharacterID, InteractionListener listener) {
        this.characterInfos = characterInfos;
        this.selectCharacterID = selectCharacterID;
        this.listener = listener;
    }

    /**
     * Only stores the id and doesn't notify the adapter, so rows already on screen keep their old
     * overlay until they are rebound.
     */
    public void setSelectCharacterID(String selectCharacterID) {
        this.selectCharacterID = selectCharacterID;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        View view;

        if (viewType == VIEW_TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_profile_header, parent, false);
            return new ViewHolder_Header(view);

        } else if (viewType == VIEW_TYPE_NO_GUILD) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_room_no_guild, parent, false);
            return new ViewHolder_No_Guild(view);

        } else if (viewType == VIEW_TYPE_NO_CHAT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_room_no_chat, parent, false);
            return new ViewHolder_No_Chat(view);

        } else if (viewType == VIEW_TYPE_MEMBER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_profile_member, parent, false);
            return new ViewHolder_Member(view);

        } else if (viewType == VIEW_TYPE_FRIEND) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_profile_friend, parent, false);
            return new ViewHolder_Friend(view);
        }

        // 에러 처리... 이곳에 오면 알 수 없는 타입이라는 것이다.
        return new ViewHolder_Member(null);
    }

    /**
     * Header title is the item's nickname. The contact-person check comes first, so a header with
     * that title keeps its top line and fixed hex color even at position 0. Any other header hides
     * the top line only when it is the first row, so the list doesn't start with a divider.
     */
    private void setViewHolder_Header(@NonNull final ViewHolder_Header holder_header, int position) {
        CharacterProfileInfo characterProfileInfo = characterInfos.get(position);
        holder_header.header_title_textview.setText(characterProfileInfo.getNickname());

        if (characterProfileInfo.getNickname().equals(context.getString(R.string.chatting_room_management_contact_person))) {
            holder_header.top_header_line.setVisibility(View.VISIBLE);
            holder_header.header_title_textview.setTextColor(Color.parseColor("#ABABAF"));

        } else if (position == 0) {
            holder_header.top_header_line.setVisibility(View.GONE);
            holder_header.header_title_textview.setTextColor(context.getResources().getColor(R.color.chatting_profile_header_text_color));

        } else {
            holder_header.top_header_line.setVisibility(View.VISIBLE);
            holder_header.header_title_textview.setTextColor(context.getResources().getColor(R.color.chatting_profile_header_text_color));
        }
    }

    /**
     * Placeholder row; only its title text comes from the item's nickname.
     */
    private void setViewHolder_No_Guild(@NonNull final ViewHolder_No_Guild holder_no_guild, int position) {
        CharacterProfileInfo characterProfileInfo = characterInfos.get(position);
        holder_no_guild.header_title_textview.setText(characterProfileInfo.getNickname());
    }

    private void setViewHolder_No_Chat(@NonNull final ViewHolder_No_Chat holder_no_chat, int position) {
        CharacterProfileInfo characterProfileInfo = characterInfos.get(position);
        holder_no_chat.header_title_textview.setText(characterProfileInfo.getNickname());
    }

    /**
     * Items without a character id are left unbound. The rest fill name, guild grade label,
     * faction, level, class, avatar, selection overlay, online dot and grade styling.
     */
    private void setViewHolder_Member(@NonNull final ViewHolder_Member holder_member, int position) {
        final CharacterProfileInfo characterProfileInfo = characterInfos.get(position);
        if (characterProfileInfo.getCharacterId() == null) {
            return;
        }

        holder_member.profile_nickname_textview.setText(characterProfileInfo.getNickname());

        int munpagrade = characterProfileInfo.getMunpagrade();
        // The grade number is turned into display text through MetaDataManager under the
        // "munpagrade" key; the same number decides the styling at the end of this method.
        holder_member.profile_position_textview.setText(MetaDataManager.getInstance().getMetaData("munpagrade", munpagrade));

        int faction = characterProfileInfo.getFaction();
        // Faction 1 and 2 show the faction label, each in its own color; any other value removes
        // the label with GONE so it takes no space.
        if (faction == 1) {
            holder_member.profile_group_textview.setVisibility(View.VISIBLE);
            holder_member.profile_group_textview.setText(MetaDataManager.getInstance().getMetaData("faction", faction));
            holder_member.profile_group_textview.setTextColor(context.getResources().getColor(R.color.profile_dialog_group_text_color_blue));

        } else if (faction == 2) {
            holder_member.profile_group_textview.setVisibility(View.VISIBLE);
            holder_member.profile_group_textview.setText(MetaDataManager.getInstance().getMetaData("faction", faction));
            holder_member.profile_group_textview.setTextColor(Color.parseColor("#BA0703"));

        } else {
            holder_member.profile_group_textview.setVisibility(View.GONE);
        }

        int level = characterProfileInfo.getLevel();
        int levelEx = characterProfileInfo.getLevelEx();
        // At or above MainActivity.MAX_NORMAL_LEVEL the extended level is shown with the level_ex
        // prefix, e.g. levelEx 5 gives the level_ex text followed by "Lv.5". Below it, level 42
        // gives "Lv.42", drawn in a different color.
        if (level >= MainActivity.MAX_NORMAL_LEVEL) {
            String levelBuffer = context.getString(R.string.level_ex) + "Lv." + levelEx;
            holder_member.profile_info_textview.setText(levelBuffer);
            holder_member.profile_info_textview.setTextColor(context.getResources().getColor(R.color.chatting_profile_member_position_text_color));

        } else {
            String levelBuffer = "Lv." + level;
            holder_member.profile_info_textview.setText(levelBuffer);
            holder_member.profile_info_textview.setTextColor(context.getResources().getColor(R.color.chatting_profile_member_info_text_color));
        }

        int job = characterProfileInfo.getJob();
        holder_member.class_info_textview.setText(MetaDataManager.getInstance().getMetaData("class", job));

        // An empty or null URL loads the bundled noimg drawable directly. Otherwise the URL is
        // loaded with noimg as Glide's error image, so a failed download still shows a
        // circle-cropped placeholder.
        if (TextUtils.isEmpty(characterProfileInfo.getProfileImgURL())) {
            Glide.with(context).load(R.drawable.noimg).apply(RequestOptions.circleCropTransform()).into(holder_member.profile_imageview);

        } else {
            Glide.with(context).load(characterProfileInfo.getProfileImgURL()).apply(RequestOptions.circleCropTransform().error(R.drawable.noimg)).into(holder_member.profile_imageview);
        }

        // INVISIBLE rather than GONE keeps the overlay's space in the layout when the row isn't
        // the selected character.
        if (characterProfileInfo.getCharacterId() != null && characterProfileInfo.getCharacterId().equals(selectCharacterID)) {
            Glide.with(context).load(R.drawable.me).apply(RequestOptions.circleCropTransform()).into(holder_member.profile_dimmed_imageview);
            holder_member.profile_dimmed_imageview.setVisibility(View.VISIBLE);

        } else {
            holder_member.profile_dimmed_imageview.setVisibility(View.INVISIBLE);
        }

        // Background is set on both paths so a recycled row never keeps the previous character's
        // online state.
        if (characterProfileInfo.isOnline()) {
            holder_member.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_online));

        } else {
            holder_member.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_offline));
        }

        // Grade 6 shows the border and switches the grade label to the master background and text
        // color; every other grade gets the member style. Both sides are set because holders are
        // reused.
        if (munpagrade == 6) {
            holder_member.profile_border_imageview.setVisibility(View.VISIBLE);

            holder_member.profile_position_textview.setBackgroundResource(R.drawable.shape_position_master_background);
            holder_member.profile_position_textview.setTextColor(context.getResources().getColor(R.color.chatting_profile_master_position_text_color));

        } else {
            holder_member.profile_border_imageview.setVisibility(View.INVISIBLE);

            holder_member.profile_position_textview.setBackgroundResource(R.drawable.shape_position_member_background);
            holder_member.profile_position_textview.setTextColor(context.getResources().getColor(R.color.chatting_profile_member_position_text_color));
        }
    }

    /**
     * Same steps as setViewHolder_Member, except the label slot shows the guild name instead of a
     * grade, and grade 6 only toggles the border.
     */
    private void setViewHolder_Friend(@NonNull final ViewHolder_Friend holder_friend, int position) {
        final CharacterProfileInfo characterProfileInfo = characterInfos.get(position);
        if (context == null || characterProfileInfo == null || characterProfileInfo.getCharacterId() == null) {
            return;
        }

        holder_friend.profile_nickname_textview.setText(characterProfileInfo.getNickname());

        String guildBuffer = characterProfileInfo.getGuildName();
        // No guild name hides the label with INVISIBLE, keeping its space so the row layout
        // doesn't shift.
        if (TextUtils.isEmpty(guildBuffer)) {
            holder_friend.profile_position_textview.setVisibility(View.INVISIBLE);

        } else {
            holder_friend.profile_position_textview.setText(guildBuffer);
            holder_friend.profile_position_textview.setVisibility(View.VISIBLE);
        }

        int faction = characterProfileInfo.getFaction();
        if (faction == 1) {
            holder_friend.profile_group_textview.setVisibility(View.VISIBLE);
            holder_friend.profile_group_textview.setText(MetaDataManager.getInstance().getMetaData("faction", faction));
            holder_friend.profile_group_textview.setTextColor(context.getResources().getColor(R.color.profile_dialog_group_text_color_blue));

        } else if (faction == 2) {
            holder_friend.profile_group_textview.setVisibility(View.VISIBLE);
            holder_friend.profile_group_textview.setText(MetaDataManager.getInstance().getMetaData("faction", faction));
            holder_friend.profile_group_textview.setTextColor(Color.parseColor("#BA0703"));

        } else {
            holder_friend.profile_group_textview.setVisibility(View.GONE);
        }

        int level = characterProfileInfo.getLevel();
        int levelEx = characterProfileInfo.getLevelEx();
        if (level >= MainActivity.MAX_NORMAL_LEVEL) {
            String levelBuffer = context.getString(R.string.level_ex) + "Lv." + levelEx;
            holder_friend.profile_info_textview.setText(levelBuffer);
            holder_friend.profile_info_textview.setTextColor(context.getResources().getColor(R.color.chatting_profile_member_position_text_color));

        } else {
            String levelBuffer = "Lv." + level;
            holder_friend.profile_info_textview.setText(levelBuffer);
            holder_friend.profile_info_textview.setTextColor(context.getResources().getColor(R.color.chatting_profile_member_info_text_color));
        }

        int job = characterProfileInfo.getJob();
        holder_friend.class_info_textview.setText(MetaDataManager.getInstance().getMetaData("class", job));

        if (TextUtils.isEmpty(characterProfileInfo.getProfileImgURL())) {
            Glide.with(context).load(R.drawable.noimg).apply(RequestOptions.circleCropTransform()).into(holder_friend.profile_imageview);

        } else {
            Glide.with(context).load(characterProfileInfo.getProfileImgURL()).apply(RequestOptions.circleCropTransform().error(R.drawable.noimg)).into(holder_friend.profile_imageview);
        }

        if (characterProfileInfo.getCharacterId() != null && characterProfileInfo.getCharacterId().equals(selectCharacterID)) {
            Glide.with(context).load(R.drawable.me).apply(RequestOptions.circleCropTransform()).into(holder_friend.profile_dimmed_imageview);
            holder_friend.profile_dimmed_imageview.setVisibility(View.VISIBLE);

        } else {
            holder_friend.profile_dimmed_imageview.setVisibility(View.INVISIBLE);
        }

        if (characterProfileInfo.isOnline()) {
            holder_friend.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_online));

        } else {
            holder_friend.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_offline));
        }

        // The grade is read here only for the border; friend rows never restyle the label, which
        // holds the guild name.
        int munpagrade = characterProfileInfo.getMunpagrade();
        if (munpagrade == 6) {
            holder_friend.profile_border_imageview.setVisibility(View.VISIBLE);

        } else {
            holder_friend.profile_border_imageview.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        final CharacterProfileInfo characterProfileInfo = characterInfos.get(position);
        if (context == null || characterProfileInfo == null) {
            return;
        }

        if (holder instanceof ViewHolder_Header) {
            setViewHolder_Header((ViewHolder_Header) holder, position);

        } else if (holder instanceof ViewHolder_No_Guild) {
            setViewHolder_No_Guild((ViewHolder_No_Guild) holder, position);

        } else if (holder instanceof ViewHolder_No_Chat) {
            setViewHolder_No_Chat((ViewHolder_No_Chat) holder, position);

        } else if (holder instanceof ViewHolder_Member) {
            setViewHolder_Member((ViewHolder_Member) holder, position);

        } else {
            setViewHolder_Friend((ViewHolder_Friend) holder, position);
        }

        // The listener is reattached on every bind so a recycled row opens the dialog for its
        // current item. isMember is computed at click time, so it reflects selectCharacterID as it
        // is when tapped.
        if (holder instanceof ViewHolder_Member || holder instanceof ViewHolder_Friend) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isMember = (characterProfileInfo.getCharacterId() != null
                            && characterProfileInfo.getCharacterId().equals(selectCharacterID));
                    new ProfileDialog(context, characterProfileInfo, isMember, listener).show();
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        CharacterProfileInfo characterProfileInfo = characterInfos.get(position);
        if (characterProfileInfo == null) {
            return VIEW_TYPE_FRIEND;
        }

        if (characterProfileInfo.getExtraData().equals("header")) {
            return VIEW_TYPE_HEADER;

        } else if (characterProfileInfo.getExtraData().equals("no_guild")) {
            return VIEW_TYPE_NO_GUILD;

        } else if (characterProfileInfo.getExtraData().equals("no_chat")) {
            return VIEW_TYPE_NO_CHAT;

        } else if (characterProfileInfo.getExtraData().equals("member")) {
            return VIEW_TYPE_MEMBER;

        } else if (characterProfileInfo.getExtraData().equals("friend")) {
            return VIEW_TYPE_FRIEND;
        }

        return VIEW_TYPE_FRIEND;
    }

    /**
     * Returns the adapter's own list, so edits made through it change what the adapter shows, but
     * they are drawn only after a notify call.
     */
    public List<CharacterProfileInfo> getCharacterInfos() {
        return characterInfos;
    }

    /**
     * Replaces the backing list without notifying; the caller must trigger a refresh for the new
     * list to appear.
     */
    public void setCharacterInfos(List<CharacterProfileInfo> characterInfos) {
        this.characterInfos = characterInfos;
    }

    /**
     * Sets the online flag on every row whose character id equals the talk user's, so duplicate
     * entries are all updated. A null user or an empty or null list does nothing. Rows with a null
     * id never match.
     */
    public void modifyCharacterInfoMap(Talk.TalkUser talkUser, boolean isOnline) {
        if (talkUser == null) {
            return;
        }

        if (characterInfos == null || characterInfos.size() == 0) {
            return;
        }

        for (int i = 0; i < characterInfos.size(); i++) {
            CharacterProfileInfo characterProfileInfoBuffer = characterInfos.get(i);
            if (characterProfileInfoBuffer == null) {
                continue;
            }

            // 헤더 등 캐릭터 ID가 없는 항목은 건너뛴다.
            if (characterProfileInfoBuffer.getCharacterId() != null
                    && characterProfileInfoBuffer.getCharacterId().equals(talkUser.getCharacterID())) {
                characterProfileInfoBuffer.setOnline(isOnline);
                // The set stores back the same object that was just changed. notifyItemChanged
                // then rebinds only row i, which redraws its online dot without refreshing the
                // whole list.
                characterInfos.set(i, characterProfileInfoBuffer);
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the backing list, so it must be the same list that
        // getItemViewType and onBindViewHolder index into.
        return characterInfos.size();
    }

    /**
     * Looks up its views once per inflated row so binds don't search the view tree again.
     */
    public static class ViewHolder_Header extends RecyclerView.ViewHolder {
        TextView header_title_textview;
        View top_header_line;

        public ViewHolder_Header(View itemView) {
            super(itemView);
            this.header_title_textview = itemView.findViewById(R.id.header_title_textview);
            this.top_header_line = itemView.findViewById(R.id.top_header_line);
        }
    }

    /**
     * Uses the same view id as the header holder, but it is found inside the "no guild" layout.
     */
    public static class ViewHolder_No_Guild extends RecyclerView.ViewHolder {
        TextView header_title_textview;

        public ViewHolder_No_Guild(View itemView) {
            super(itemView);
            this.header_title_textview = itemView.findViewById(R.id.header_title_textview);
        }
    }

    public static class ViewHolder_No_Chat extends RecyclerView.ViewHolder {
        TextView header_title_textview;

        public ViewHolder_No_Chat(View itemView) {
            super(itemView);
            this.header_title_textview = itemView.findViewById(R.id.header_title_textview);
        }
    }

    /**
     * Holds the view references that setViewHolder_Member fills on each bind.
     * profile_border_imageview and profile_online_imageview are plain Views, since only their
     * visibility and background are changed.
     */
    public static class ViewHolder_Member extends RecyclerView.ViewHolder {
        ImageView profile_imageview;
        ImageView profile_dimmed_imageview;
        View profile_border_imageview;
        View profile_online_imageview;
        TextView profile_nickname_textview;
        TextView profile_position_textview;
        TextView profile_group_textview;
        TextView profile_info_textview;
        TextView class_info_textview;

        public ViewHolder_Member(View itemView) {
            super(itemView);
            this.profile_imageview = itemView.findViewById(R.id.profile_imageview);
            this.profile_dimmed_imageview = itemView.findViewById(R.id.profile_dimmed_imageview);
            this.profile_border_imageview = itemView.findViewById(R.id.profile_border_imageview);
            this.profile_online_imageview = itemView.findViewById(R.id.profile_online_imageview);
            this.profile_nickname_textview = itemView.findViewById(R.id.profile_nickname_textview);
            this.profile_position_textview = itemView.findViewById(R.id.profile_position_textview);
            this.profile_group_textview = itemView.findViewById(R.id.profile_group_textview);
            this.profile_info_textview = itemView.findViewById(R.id.profile_info_textview);
            this.class_info_textview = itemView.findViewById(R.id.class_info_textview);
        }
    }

    /**
     * Same fields and ids as ViewHolder_Member, but inflated from the friend layout. Keeping it a
     * separate class lets onBindViewHolder choose the binder by instanceof.
     */
    public static class ViewHolder_Friend extends RecyclerView.ViewHolder {
        ImageView profile_imageview;
        ImageView profile_dimmed_imageview;
        View profile_border_imageview;
        View profile_online_imageview;
        TextView profile_nickname_textview;
        TextView profile_position_textview;
        TextView profile_group_textview;
        TextView profile_info_textview;
        TextView class_info_textview;

        public ViewHolder_Friend(View itemView) {
            super(itemView);
            this.profile_imageview = itemView.findViewById(R.id.profile_imageview);
            this.profile_dimmed_imageview = itemView.findViewById(R.id.profile_dimmed_imageview);
            this.profile_border_imageview = itemView.findViewById(R.id.profile_border_imageview);
            this.profile_online_imageview = itemView.findViewById(R.id.profile_online_imageview);
            this.profile_nickname_textview = itemView.findViewById(R.id.profile_nickname_textview);
            this.profile_position_textview = itemView.findViewById(R.id.profile_position_textview);
            this.profile_group_textview = itemView.findViewById(R.id.profile_group_textview);
            this.profile_info_textview = itemView.findViewById(R.id.profile_info_textview);
            this.class_info_textview = itemView.findViewById(R.id.class_info_textview);
        }
    }
}
