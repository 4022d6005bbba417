/*
 * Shows a list of character profiles as selectable cards and tracks which one the user picked. The
 * list comes in through a constructor or setCharacterInfos. onCreateViewHolder inflates a row and
 * captures the Context that onBindViewHolder later needs for resources, images and toasts. Each
 * bind fills a card and draws it as selected or not from three pieces of shared state:
 * selectCharacter (the chosen profile), lastSel (the holder currently drawn as selected) and
 * selectedCharacterId (an id to preselect). A click moves the highlight from lastSel to the tapped
 * card and updates that state, which getSelectCharacter then reports.
 */
package com.zalvovan.bnsmw.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import com.zalvovan.bnsmw.BnsToast;
import com.zalvovan.bnsmw.CharacterProfileInfo;
import com.zalvovan.bnsmw.MainActivity;
import com.zalvovan.bnsmw.R;
import com.zalvovan.bnsmw.data.MetaDataManager;

import java.util.List;

public class SelectCharacterRecyclerAdapter extends RecyclerView.Adapter<SelectCharacterRecyclerAdapter.ViewHolder> {
    private Context context;
    private List<CharacterProfileInfo> characterInfos;
    /**
     * The profile currently chosen, compared with equals in onBindViewHolder; it is null until a
     * bind matches selectedCharacterId, the user clicks a row or setSelectCharacter is called.
     */
    private CharacterProfileInfo selectCharacter;
    /**
     * Id of the character to preselect on bind; it is null when the one-argument constructor is
     * used, and the first click replaces it with a blank value so the row is no longer matched by
     * id on later binds.
     */
    private String selectedCharacterId;
    /**
     * Holder last drawn as selected, kept so the next selection can turn its border and check mark
     * back off without rebinding the whole list.
     */
    private ViewHolder lastSel;
    private final String TAG = SelectCharacterRecyclerAdapter.class.getSimpleName();

    public SelectCharacterRecyclerAdapter(List<CharacterProfileInfo> characterInfos) {
        this.characterInfos = characterInfos;
        Log.v("CharacterSelectRecycler", "SelectCharacterRecyclerAdapter");
        if (this.characterInfos != null) {
            int size = this.characterInfos.size();
        }
    }

    /**
     * Works like the one-argument form, but also names a character id whose row is drawn selected
     * and becomes selectCharacter when that row is bound.
     */
    public SelectCharacterRecyclerAdapter(List<CharacterProfileInfo> characterInfos, String selectedCharacterId) {
        this.characterInfos = characterInfos;
        this.selectedCharacterId = selectedCharacterId;
        Log.v("CharacterSelectRecycler", "SelectCharacterRecyclerAdapter");
        if (this.characterInfos != null) {
            int size = this.characterInfos.size();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_select_character, parent, false);
        Log.v("SelectCharacterRecycler", "onCreateViewHolder");
        // Kept for onBindViewHolder and the click listener; until the first holder is created it
        // is null, and a bind would return without drawing anything.
        this.context = parent.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Log.v("CharacterSelectRecycler", "onbindViewHoler" + position);
        if (this.characterInfos != null && this.characterInfos.get(position) != null) {
            if (this.context == null) {
                return;
            }
            final CharacterProfileInfo profile = this.characterInfos.get(position);
            // The row background is expected to be a GradientDrawable, so that only its stroke
            // colour needs changing; the cast fails for any other background type.
            final GradientDrawable border = (GradientDrawable) holder.mInnerBack.getBackground();
            // Every bind first resets the border and check mark to unselected, because a recycled
            // holder may still show the selection of a row it displayed before.
            border.setStroke((int) this.context.getResources().getDimension(R.dimen.select_character_border_width), this.context.getResources().getColor(R.color.unselect_border_color));
            holder.mCheckOn.setBackgroundResource(R.drawable.check_off);
            // Draws the row as selected when its profile equals the remembered choice, and records
            // this holder in lastSel.
            if (this.selectCharacter != null && this.selectCharacter.equals(profile)) {
                this.lastSel = holder;
                border.setStroke((int) this.context.getResources().getDimension(R.dimen.select_character_border_width), this.context.getResources().getColor(R.color.select_border_color));
                holder.mCheckOn.setBackgroundResource(R.drawable.check_on);
            }
            // With no image URL the placeholder is loaded directly; with a URL, the same
            // placeholder is used only if loading fails. Both cases are cropped to a circle.
            if (TextUtils.isEmpty(profile.getProfileImgURL())) {
                Glide.with(this.context).load(Integer.valueOf(R.drawable.noimg)).apply(RequestOptions.circleCropTransform()).into(holder.mProfileImage);
            } else {
                Glide.with(this.context).load(profile.getProfileImgURL()).apply(RequestOptions.circleCropTransform().error(R.drawable.noimg)).into(holder.mProfileImage);
            }
            holder.mNickName.setText(profile.getNickname());
            holder.mServer.setText(profile.getServerName());
            int race = profile.getRace();
            int job = profile.getJob();
            int level = profile.getLevel();
            int levelEx = profile.getLevelEx();
            // Builds text of the form race  ı  class  ı  Lv.45, looking up the race and class
            // names by code in MetaDataManager.
            StringBuilder CharacterInfoText = new StringBuilder(MetaDataManager.getInstance().getMetaData("race", race));
            CharacterInfoText.append("  ı  ");
            CharacterInfoText.append(MetaDataManager.getInstance().getMetaData("class", job));
            CharacterInfoText.append("  ı  ");
            // From MAX_NORMAL_LEVEL upward, the ordinary level is replaced by the extended level,
            // shown after the level_ex string and " Lv.".
            if (level >= MainActivity.MAX_NORMAL_LEVEL) {
                CharacterInfoText.append(this.context.getString(R.string.level_ex) + " Lv.");
                CharacterInfoText.append(levelEx);
            } else {
                CharacterInfoText.append("Lv.");
                CharacterInfoText.append(level);
            }
            holder.mCharacterInfo.setText(CharacterInfoText);
            int factionId = profile.getFaction();
            // Factions 1 and 2 each get their own icon and text colour; any other id hides both
            // views with INVISIBLE, which keeps their space in the layout.
            if (factionId == 1) {
                holder.mFactionImage.setVisibility(View.VISIBLE);
                holder.mFactionText.setVisibility(View.VISIBLE);
                holder.mFactionImage.setImageResource(R.drawable.faction_1);
                holder.mFactionText.setText(MetaDataManager.getInstance().getMetaData("faction", factionId));
                holder.mFactionText.setTextColor(this.context.getResources().getColor(R.color.profile_dialog_group_text_color_blue));
            } else if (factionId == 2) {
                holder.mFactionImage.setVisibility(View.VISIBLE);
                holder.mFactionText.setVisibility(View.VISIBLE);
                holder.mFactionImage.setImageResource(R.drawable.faction_2);
                holder.mFactionText.setText(MetaDataManager.getInstance().getMetaData("faction", factionId));
                holder.mFactionText.setTextColor(Color.parseColor("#941A17"));
            } else {
                holder.mFactionImage.setVisibility(View.INVISIBLE);
                holder.mFactionText.setVisibility(View.INVISIBLE);
            }
            holder.mGuild.setText(profile.getGuildName());
            StringBuilder TotalAttackText = new StringBuilder();
            // %,d adds the grouping separators of the default locale, so 1234567 becomes 1,234,567
            // in an English locale.
            TotalAttackText.append(this.context.getString(R.string.total_attack)).append("   ").append(String.format("%,d", Integer.valueOf(profile.getTotalAttack())));
            holder.mTotalAttack.setText(TotalAttackText);
            StringBuilder TotalDefenceText = new StringBuilder();
            TotalDefenceText.append(this.context.getString(R.string.total_defence)).append("   ").append(String.format("%,d", Integer.valueOf(profile.getTotalDefence())));
            holder.mTotalDefence.setText(TotalDefenceText);
            // The row matching selectedCharacterId is selected on bind.
            if (profile.getCharacterId().equals(this.selectedCharacterId)) {
                // Before this row takes the selection, the card that lastSel points to is reset,
                // so only one card shows the check mark.
                if (this.lastSel != null) {
                    ((GradientDrawable) this.lastSel.mInnerBack.getBackground()).setStroke((int) this.context.getResources().getDimension(R.dimen.select_character_border_width), this.context.getResources().getColor(R.color.unselect_border_color));
                    this.lastSel.mCheckOn.setBackgroundResource(R.drawable.check_off);
                }
                border.setStroke((int) this.context.getResources().getDimension(R.dimen.select_character_border_width), this.context.getResources().getColor(R.color.select_border_color));
                holder.mCheckOn.setBackgroundResource(R.drawable.check_on);
                // Remembers this profile so that later binds draw it selected through the equals
                // check above, even after the id has been blanked by a click.
                this.selectCharacter = profile;
                this.lastSel = holder;
            }
            // The listener is set again on every bind, so it captures this row's profile, holder
            // and border instead of those of an earlier row bound to the same holder.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SelectCharacterRecyclerAdapter.this.lastSel != null) {
                        ((GradientDrawable) SelectCharacterRecyclerAdapter.this.lastSel.mInnerBack.getBackground()).setStroke((int) SelectCharacterRecyclerAdapter.this.context.getResources().getDimension(R.dimen.select_character_border_width), SelectCharacterRecyclerAdapter.this.context.getResources().getColor(R.color.unselect_border_color));
                        SelectCharacterRecyclerAdapter.this.lastSel.mCheckOn.setBackgroundResource(R.drawable.check_off);
                    }
                    border.setStroke((int) SelectCharacterRecyclerAdapter.this.context.getResources().getDimension(R.dimen.select_character_border_width), SelectCharacterRecyclerAdapter.this.context.getResources().getColor(R.color.select_border_color));
                    holder.mCheckOn.setBackgroundResource(R.drawable.check_on);
                    SelectCharacterRecyclerAdapter.this.selectCharacter = profile;
                    SelectCharacterRecyclerAdapter.this.lastSel = holder;
                    // Drops the preselection id so that later binds of the originally preselected
                    // row do not take the selection back from the clicked one.
                    SelectCharacterRecyclerAdapter.this.selectedCharacterId = "";
                    // Confirms the choice with a toast built from the select_character_toast
                    // string and the chosen nickname.
                    String toastText = SelectCharacterRecyclerAdapter.this.context.getString(R.string.select_character_toast, SelectCharacterRecyclerAdapter.this.selectCharacter.getNickname());
                    BnsToast.showToast(SelectCharacterRecyclerAdapter.this.context, toastText);
                }
            });
        }
    }

    /**
     * Looks up the row's child views once at inflation, so that binds only set their contents.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup mBack;
        public ViewGroup mInnerBack;
        public TextView mCharacterInfo;
        public TextView mFactionText;
        public TextView mGuild;
        public ImageView mProfileImage;
        public ImageView mCheckOn;
        public ImageView mFactionImage;
        public View mView;
        public TextView mServer;
        public TextView mNickName;
        public TextView mTotalAttack;
        public TextView mTotalDefence;

        public ViewHolder(View view) {
            super(view);
            this.mView = view;
            this.mBack = (ViewGroup) view.findViewById(R.id.fragment_recyclerview_character_select);
            this.mInnerBack = (ViewGroup) view.findViewById(R.id.character_inner_viewgroup);
            this.mProfileImage = (ImageView) view.findViewById(R.id.character_profile_image);
            this.mFactionImage = (ImageView) view.findViewById(R.id.character_faction_image);
            this.mFactionText = (TextView) view.findViewById(R.id.character_faction_text);
            this.mServer = (TextView) view.findViewById(R.id.character_server_name);
            this.mNickName = (TextView) view.findViewById(R.id.character_nickname);
            this.mGuild = (TextView) view.findViewById(R.id.character_guild_name);
            this.mCharacterInfo = (TextView) view.findViewById(R.id.character_info);
            this.mCheckOn = (ImageView) view.findViewById(R.id.character_check_on);
            this.mTotalAttack = (TextView) view.findViewById(R.id.total_attack);
            this.mTotalDefence = (TextView) view.findViewById(R.id.total_defence);
        }
    }

    /**
     * Returns the chosen profile, or null if nothing has been selected or preselected yet.
     */
    public CharacterProfileInfo getSelectCharacter() {
        return this.selectCharacter;
    }

    /**
     * Only replaces the list; the RecyclerView shows the new data after the caller sends a notify
     * call such as notifyDataSetChanged.
     */
    public void setCharacterInfos(List<CharacterProfileInfo> characterInfos) {
        this.characterInfos = characterInfos;
    }

    /**
     * Changes which profile is drawn as selected, but rows already on screen show the change only
     * when they are bound again.
     */
    public void setSelectCharacter(CharacterProfileInfo selectCharacter) {
        this.selectCharacter = selectCharacter;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return this.characterInfos == null ? 0 : this.characterInfos.size();
    }
}
