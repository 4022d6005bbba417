package com.zalvovan.bnsmw.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvovan.Log;
import com.zalvovan.Profile;
import com.zalvovan.Talk;
import com.zalvovan.bnsmw.CharacterProfileInfo;
import com.zalvovan.bnsmw.ChattingMessageFragment;
import com.zalvovan.bnsmw.InteractionListener;
import com.zalvovan.bnsmw.MainActivity;
import com.zalvovan.bnsmw.R;
import com.zalvovan.bnsmw.data.MyRoomInfo;
import com.zalvovan.bnsmw.data.RoomInfo;
import com.zalvovan.core.ActivityManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoomRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = ProfileRecyclerAdapter.class.getSimpleName();

    private InteractionListener listener;
    private Context context;
    private List<RoomInfo> roomList = new ArrayList<>();
    private final int GUILD_MASTER = 6;

    private String selectCharacterID;

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_NO_GUILD = 1;
    private static final int VIEW_TYPE_NO_CHAT = 2;
    private static final int VIEW_TYPE_ROOM = 3;

    public RoomRecyclerAdapter(InteractionListener listener) {
        this.listener = listener;
        // The selected character is read once here. A later change to the stored ID is not seen by
        // this adapter instance.
        SharedPreferences pref = ActivityManager.getInstance().getActivity().getSharedPreferences("AppAuthKey", Context.MODE_PRIVATE);
        selectCharacterID = pref.getString("AppAuthCharacterID", "");
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();

        if(viewType == VIEW_TYPE_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_room_header, parent, false);
            return new ViewHolder_Header(itemView);
        } else if(viewType == VIEW_TYPE_NO_GUILD) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_room_no_guild, parent, false);
            return new ViewHolder_No_Guild(itemView);
        } else if(viewType == VIEW_TYPE_NO_CHAT) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_room_no_chat, parent, false);
            return new ViewHolder_No_Chat(itemView);
        } else if(viewType == VIEW_TYPE_ROOM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_room, parent, false);
            return new ViewHolder_Room(itemView);
        }

        return new ViewHolder_Room(null);
    }

    private void setViewHolder_Header(ViewHolder_Header holder, int position) {
        RoomInfo info = roomList.get(position);

        // A null entry shows the default chatting title.
        if(info == null) {
            holder.header_title_textview.setText(R.string.chatting);
        } else {
            holder.header_title_textview.setText(info.getRoomName());
        }

        // The first row hides its top divider line.
        if(position == 0) {
            holder.top_header_line.setVisibility(View.GONE);
        } else {
            holder.top_header_line.setVisibility(View.VISIBLE);
        }
    }

    private void setViewHolder_No_Guild(ViewHolder_No_Guild holder, int position) {
        RoomInfo info = roomList.get(position);

        if(info == null) {
            holder.header_title_textview.setText("");
        } else {
            holder.header_title_textview.setText(info.getRoomName());
        }
    }

    private void setViewHolder_No_Chat(ViewHolder_No_Chat holder, int position) {
        RoomInfo info = roomList.get(position);

        if(info == null) {
            holder.header_title_textview.setText("");
        } else {
            holder.header_title_textview.setText(info.getRoomName());
        }
    }

    private void setViewHolder_Room(ViewHolder_Room holder, int position) {
        RoomInfo info = roomList.get(position);

        // Room rows with a null info or empty tag are not bound and keep whatever a recycled view
        // last showed.
        if(info == null || TextUtils.isEmpty(info.getRoomTag())) return;

        if(info.getRoomType() == 1) {
            holder.room_name_textview.setText(info.getRoomName() + " " + context.getString(R.string.chatting_room));
        } else {
            holder.room_name_textview.setText(info.getRoomName());
        }

        holder.room_member_count_textview.setText(String.valueOf(info.getJoinMemberCount()));

        MyRoomInfo myRoomInfo = info.getMyRoomInfo();

        if(myRoomInfo != null) {
            if(myRoomInfo.isPush()) {
                holder.room_alarm_imageview.setVisibility(View.INVISIBLE);
            } else {
                holder.room_alarm_imageview.setVisibility(View.VISIBLE);
            }
        }

        // Each character has at most one pinned room, kept in preferences under the character ID.
        // An empty string means no pin.
        if(info.getRoomTag().equals(getPinRoomTag(selectCharacterID))) {
            holder.room_pin_imageview.setVisibility(View.VISIBLE);
        } else {
            holder.room_pin_imageview.setVisibility(View.GONE);
        }

        // Per-type overrides run after the pin and alarm logic and take precedence. Type 1 never
        // shows the pin, and type 100000 hides the alarm and member count.
        if(info.getRoomType() == 1) {
            holder.room_member_count_textview.setVisibility(View.VISIBLE);
            holder.room_pin_imageview.setVisibility(View.GONE);
        } else if(info.getRoomType() == 100000) {
            holder.room_member_count_textview.setVisibility(View.GONE);
            holder.room_alarm_imageview.setVisibility(View.GONE);
        } else {
            holder.room_member_count_textview.setVisibility(View.GONE);
        }

        // Recent message, time and unread count are only updated when a last message exists.
        // Otherwise the recycled views keep their previous values.
        if(myRoomInfo != null && myRoomInfo.getLastTalkMessage() != null) {
            setRecentMessage(myRoomInfo.getLastTalkMessage(), holder.room_recent_message_textview);


            long timestampMilli = myRoomInfo.getLastTalkMessage().getTimestamp();
            // A timestamp of 0 hides the time field instead of formatting the epoch.
            if(timestampMilli == 0) {
                holder.room_recent_time_textview.setVisibility(View.GONE);
            } else {
                holder.room_recent_time_textview.setVisibility(View.VISIBLE);
                holder.room_recent_time_textview.setText(convertTimeString(timestampMilli));
            }

            // 0 or fewer hides the badge with INVISIBLE, which keeps its space in the layout. 1 to
            // 99 shows the number, and 100 or more shows "99+".
            long count = info.getMyRoomInfo().getUnreadMessageCount();
            if (count < 1) {
                holder.room_unread_count_textview.setVisibility(View.INVISIBLE);

            } else if (count < 100) {
                holder.room_unread_count_textview.setVisibility(View.VISIBLE);
                String countString = String.valueOf(count);
                holder.room_unread_count_textview.setText(countString);
            } else {
                holder.room_unread_count_textview.setVisibility(View.VISIBLE);
                holder.room_unread_count_textview.setText("99+");
            }
        }

        // Type 100000 always uses a bundled image. Otherwise a non-empty image URL is loaded, with
        // noimg on error. Without a URL, type 1 picks an image by the selected character's
        // faction: faction 1 gets one image and any other faction gets the other. Other types fall
        // back to noimg.
        if(info.getRoomType() == 100000) {
            Glide.with(context).load(R.drawable.b_s)
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.profile_imageview);
        } else if(TextUtils.isEmpty(info.getImageUrl())) {
            if(info.getRoomType() == 1) {
                if(listener.getSelectedCharacterProfileInfo() == null) {
                    Glide.with(context).load(R.drawable.noimg)
                            .apply(RequestOptions.circleCropTransform())
                            .into(holder.profile_imageview);
                } else if(listener.getSelectedCharacterProfileInfo().getFaction() == 1) {
                    Glide.with(context).load(R.drawable.room_faction_1).
                            apply(RequestOptions.placeholderOf(R.drawable.noimg))
                            .into(holder.profile_imageview);
                } else {
                    Glide.with(context).load(R.drawable.room_faction_2).
                            apply(RequestOptions.placeholderOf(R.drawable.noimg))
                            .into(holder.profile_imageview);
                }
            } else {
                Glide.with(context).load(R.drawable.noimg)
                        .apply(RequestOptions.circleCropTransform())
                        .into(holder.profile_imageview);
            }
        } else {
            Glide.with(context).load(info.getImageUrl())
                    .apply(RequestOptions.circleCropTransform()
                            .error(R.drawable.noimg)
                    )
                    .into(holder.profile_imageview);
        }
        // Holders are recycled, so this resets the online badge before the per-type branch below
        // sets or clears it.
        holder.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_online));

        // Only type 3 rooms resolve the other character from the tag. They use it to set online
        // state and a border, shown when the grade equals GUILD_MASTER (6).
        if(info.getRoomType() == 3) {
            if(listener.dataGetProfileInfoIsOnline(null, exceptMyCharacterID(info.getRoomTag()))) {
                holder.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_online));
            } else {
                holder.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_offline));
            }

            Map<String, Object> opponentCharacter = Profile.getCharacterValue("", exceptMyCharacterID(info.getRoomTag()));
            CharacterProfileInfo profile = new CharacterProfileInfo(opponentCharacter);
            if(profile.getMunpagrade() == GUILD_MASTER) {
                holder.profile_border_imageview.setVisibility(View.VISIBLE);
            } else {
                holder.profile_border_imageview.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.profile_online_imageview.setBackground(null);
            holder.profile_border_imageview.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, because rows
                // can move after binding. A value of -1 means the holder no longer has an adapter
                // position.
                int position = holder.getAdapterPosition();
                if(position == -1) return;

                RoomInfo info = roomList.get(position);
                ChattingMessageFragment fragment = new ChattingMessageFragment();

                Bundle bundle = new Bundle();
                bundle.putString("roomTag", info.getRoomTag());
                bundle.putInt("roomType", info.getRoomType());
                fragment.setArguments(bundle);

                try {
                    // beginTransaction/commit can throw IllegalStateException, for example after
                    // the activity state is saved. In that case the click does nothing. This cast
                    // requires the holder's context to be a MainActivity.
                    FragmentTransaction transaction = ((MainActivity)context).getSupportFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.fragment_container, fragment);
                    transaction.commit();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Same rule as the click handler. The long press is consumed even when nothing is
                // shown.
                final int position = holder.getAdapterPosition();
                if(position == -1) return true;

                final RoomInfo info = roomList.get(position);
                if(info == null || info.getMyRoomInfo() == null) return true;

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                List<String> menu = new ArrayList<>();
                if(info.getRoomType() == 1) {
                    if (info.getMyRoomInfo().isPush()) {
                        menu.add(context.getString(R.string.room_alarm_off));
                    } else {
                        menu.add(context.getString(R.string.room_alarm_on));
                    }
                } else if (info.getRoomType() == 100000) {
                    if(info.getRoomTag().equals(getPinRoomTag(selectCharacterID))) {
                        menu.add(context.getString(R.string.pin_off));
                    } else {
                        menu.add(context.getString(R.string.pin_on));
                    }
                } else {
                    if (info.getMyRoomInfo().isPush()) {
                        menu.add(context.getString(R.string.alarm_off));
                    } else {
                        menu.add(context.getString(R.string.alarm_on));
                    }

                    if(info.getRoomTag().equals(getPinRoomTag(selectCharacterID))) {
                        menu.add(context.getString(R.string.pin_off));
                    } else {
                        menu.add(context.getString(R.string.pin_on));
                    }
                    menu.add(context.getString(R.string.exit));
                }

                String[] item_array = menu.toArray(new String[menu.size()]);

                builder.setTitle(String.format("%s %s", info.getRoomName(), context.getString(R.string.chatting_room_management)));
                builder.setItems(item_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The value of which is an index into the menu built above, so these cases
                        // must follow that order. Room types 1 and 100000 have only one item, so
                        // they only reach case 0, which branches on type. Other rooms list alarm,
                        // pin and exit in that order, matching cases 0, 1 and 2.
                        switch (which) {
                            case 0: {
                                if(info.getRoomType() == 100000) {
                                    if(info.getRoomTag().equals(getPinRoomTag(selectCharacterID))) {
                                        setPinRoomTag(selectCharacterID, "");
                                    } else {
                                        setPinRoomTag(selectCharacterID, info.getRoomTag());
                                    }

                                    listener.dataRequestJoinedRoomInfos();
                                } else {
                                    Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
                                    talkRoomID.setRoomTag(info.getRoomTag());

                                    // This asks for the inverse of the current push flag. The
                                    // toast and log then choose on or off from isPush read after
                                    // the request. They run only when errorCode is positive.
                                    int errorCode = listener.talkModifyTalkRoomMyInfo(talkRoomID, !info.getMyRoomInfo().isPush(), -1);
                                    if (errorCode > 0) {
                                        if (!info.getMyRoomInfo().isPush()) {
                                            Toast.makeText(context, R.string.chatting_room_management_push_on, Toast.LENGTH_SHORT).show();

                                            if (info.getRoomType() == 1) {
                                                sendSetPushLog(5, 1);
                                            } else {
                                                sendSetPushLog(6, 1);
                                            }

                                        } else {
                                            Toast.makeText(context, R.string.chatting_room_management_push_off, Toast.LENGTH_SHORT).show();

                                            if (info.getRoomType() == 1) {
                                                sendSetPushLog(5, 0);
                                            } else {
                                                sendSetPushLog(6, 0);
                                            }
                                        }
                                    }
                                }
                            } break;

                            case 1: {
                                if(info.getRoomTag().equals(getPinRoomTag(selectCharacterID))) {
                                    setPinRoomTag(selectCharacterID, "");
                                } else {
                                    setPinRoomTag(selectCharacterID, info.getRoomTag());
                                }

                                listener.dataRequestJoinedRoomInfos();
                            } break;

                            case 2: {
                                // The room left is the one read at the long press, as for the
                                // title, push and pin.
                                final RoomInfo leaveInfo = info;

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(R.string.chatting_room_management_leave_room);

                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
                                        talkRoomID.setRoomTag(leaveInfo.getRoomTag());
                                        listener.talkLeave(talkRoomID);
                                    }
                                });

                                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                                builder.create().show();
                            } break;
                        }
                    }
                });

                builder.create().show();
                return true;
            }
        });
    }

    /**
     * This sends a push-setting log with the session keys cpid, gpid and cid, plus the given type
     * and the on/off flag as 1 or 0.
     */
    private void sendSetPushLog(int type, int isPush) {
        Set<String> requiredKeys = new HashSet<String>();
        requiredKeys.add("cpid");
        requiredKeys.add("gpid");
        requiredKeys.add("cid");

        Map<String, Object> param = listener.getSessionInfoWithMap(requiredKeys);
        param.put("push_setting_type", type);
        param.put("push_enable", isPush);
        Log.sendGameLog(201, 1, "0", param);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        RoomInfo info = roomList.get(position);
        // context is only set in onCreateViewHolder. Binding is skipped until then, and null list
        // entries are also skipped.
        if(context == null || info == null) return;

        if (viewHolder instanceof ViewHolder_Header) {
            setViewHolder_Header((ViewHolder_Header)viewHolder, position);
        } else if (viewHolder instanceof ViewHolder_No_Guild) {
            setViewHolder_No_Guild((ViewHolder_No_Guild)viewHolder, position);
        } else if (viewHolder instanceof ViewHolder_No_Chat) {
            setViewHolder_No_Chat((ViewHolder_No_Chat)viewHolder, position);
        } else {
            setViewHolder_Room((ViewHolder_Room)viewHolder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        RoomInfo info = roomList.get(position);

        String roomTag = info.getRoomTag();

        // These fixed tags mark non-room rows and choose their layouts. Any other tag is a room
        // row.
        if(roomTag.equals("BNSMW_ROOM_HEADER")) {
            return VIEW_TYPE_HEADER;
        } else if(roomTag.equals("BNSMW_ROOM_NO_GUILD")) {
            return VIEW_TYPE_NO_GUILD;
        } else if(roomTag.equals("BNSMW_ROOM_NO_CHAT")) {
            return VIEW_TYPE_NO_CHAT;
        } else {
            return VIEW_TYPE_ROOM;
        }
    }

    @Override
    public int getItemCount() {
        return roomList.size();
    }

    /**
     * Returns null for an empty list or a position at or past the end.
     */
    public RoomInfo getRoomInfo(int position) {
        if(roomList == null || roomList.size() == 0) {
            return null;
        }

        if(roomList.size() <= position) {
            return null;
        }

        return roomList.get(position);
    }

    /**
     * This returns the live backing list. Changing it without a notify call leaves the view out of
     * sync.
     */
    public List<RoomInfo> getRoomInfoList() {
        return roomList;
    }

    /**
     * @param timestamp message timestamp
     * @return the time text, formatted by how long ago the message was sent
     */
    private String convertTimeString(long timestamp) {
        long todayDiff = System.currentTimeMillis() - timestamp;

        String format;

        // 24 * 60 * 60 * 1000 = 86,400,000 ms and 7 days = 604,800,000 ms, both within int range.
        // 365 days = 31,536,000,000 ms overflows int, so that bound carries an L. Under a day
        // shows the time, under a week the weekday, under a year month.day, and older dates add
        // the year. A timestamp in the future gives a negative diff and takes the time-of-day
        // format.
        if(todayDiff < 24 * 60 * 60 * 1000) {
            format = "a hh:mm";
        }
        else if(todayDiff < 7 * 24 * 60 * 60 * 1000) {
            format = "EEEE";
        }
        else if(todayDiff < 365 * 24 * 60 * 60 * 1000L) {
            format = "MM.dd";
        }
        else {
            format = "yyyy.MM.dd";
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(new Date(timestamp));
    }

    private void setRecentMessage(Talk.TalkMessage talkMessage, TextView textView) {
        if(talkMessage == null) return;

        // Content types 0 and 5 show the first line of the payload. Types 1, 2 and 8 show fixed
        // labels. Any other type leaves the text view unchanged.
        if(talkMessage.getContentType() == 0) {
            String content = talkMessage.getPayload();
            if(!TextUtils.isEmpty(content)) {
                // split takes a regex, so "\\n" matches a newline; for example, "hi\nthere" shows
                // "hi". An empty payload is shown as is.
                String[] messageArr = talkMessage.getPayload().split("\\n");
                if (messageArr != null && messageArr.length > 0) {
                    content = messageArr[0];
                }
            }
            textView.setText(content);
        } else if(talkMessage.getContentType() == 1) {
            textView.setText(context.getString(R.string.chatting_message_recent_photo));
        } else if(talkMessage.getContentType() == 2) {
            textView.setText(context.getString(R.string.chatting_message_recent_video));
        } else if(talkMessage.getContentType() == 8) {
            textView.setText(context.getString(R.string.chatting_message_recent_sticker));
        } else if(talkMessage.getContentType() == 5) {
            String content = talkMessage.getPayload();
            if(!TextUtils.isEmpty(content)) {
                String[] messageArr = talkMessage.getPayload().split("\\n");
                if (messageArr != null && messageArr.length > 0) {
                    content = messageArr[0];
                }
            }
            textView.setText(content);
        }
    }

    private void setPinRoomTag(String characterID, String roomTag) {
        SharedPreferences pref = context.getSharedPreferences("PreferencePinRoomTag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // commit writes synchronously, so the refresh requested right after it reads the new pin.
        editor.putString(characterID, roomTag);
        editor.commit();
    }

    private String getPinRoomTag(String characterID) {
        SharedPreferences pref = context.getSharedPreferences("PreferencePinRoomTag", Context.MODE_PRIVATE);
        return pref.getString(characterID, "");
    }

    /**
     * 캐릭터 ID 제외 ㅡ
     */
    private String exceptMyCharacterID(String roomTag) {
        if(TextUtils.isEmpty(roomTag)) return "";

        int firstRoomId = roomTag.indexOf("_");

        String[] roomIds = roomTag
                .substring(firstRoomId + 1)
                .split("_");

        if(roomIds.length < 2) return "";

        if(roomIds[0].equals(selectCharacterID)) {
            // Room tags are read as a prefix, then two IDs joined by underscores. Everything up to
            // the first underscore is dropped and the rest is split. For "T_111_222" with
            // selectCharacterID "111", this returns "222", and with "222" it returns "111". A tag
            // with no second ID returns "". An empty tag also returns "".
            return roomIds[1];
        } else {
            return roomIds[0];
        }
    }

    static public class ViewHolder_Room extends RecyclerView.ViewHolder {
        ImageView profile_imageview;
        View profile_border_imageview;
        View profile_online_imageview;
        TextView room_name_textview;
        TextView room_member_count_textview;
        View room_pin_imageview;
        View room_alarm_imageview;
        TextView room_recent_message_textview;
        TextView room_recent_time_textview;
        TextView room_unread_count_textview;

        public ViewHolder_Room(View itemView) {
            super(itemView);

            profile_imageview = itemView.findViewById(R.id.profile_imageview);
            profile_border_imageview = itemView.findViewById(R.id.profile_border_imageview);
            profile_online_imageview = itemView.findViewById(R.id.profile_online_imageview);
            room_name_textview = itemView.findViewById(R.id.room_name_textview);
            room_member_count_textview = itemView.findViewById(R.id.room_member_count_textview);
            room_pin_imageview = itemView.findViewById(R.id.room_pin_imageview);
            room_alarm_imageview = itemView.findViewById(R.id.room_alarm_imageview);
            room_recent_message_textview = itemView.findViewById(R.id.room_recent_message_textview);
            room_recent_time_textview = itemView.findViewById(R.id.room_recent_time_textview);
            room_unread_count_textview = itemView.findViewById(R.id.room_unread_count_textview);

        }
    }

    static public class ViewHolder_Header extends RecyclerView.ViewHolder {
        TextView header_title_textview;
        View top_header_line;

        public ViewHolder_Header(View itemView) {
            super(itemView);

            header_title_textview = itemView.findViewById(R.id.header_title_textview);
            top_header_line = itemView.findViewById(R.id.top_header_line);
        }
    }

    static public class ViewHolder_No_Guild extends RecyclerView.ViewHolder {
        TextView header_title_textview;

        public ViewHolder_No_Guild(View itemView) {
            super(itemView);

            header_title_textview = itemView.findViewById(R.id.header_title_textview);
        }
    }

    static public class ViewHolder_No_Chat extends RecyclerView.ViewHolder {
        TextView header_title_textview;

        public ViewHolder_No_Chat(View itemView) {
            super(itemView);

            header_title_textview = itemView.findViewById(R.id.header_title_textview);
        }
    }

    /**
     * The entries are copied into the adapter's own list, so later changes to the caller's list
     * are not reflected.
     */
    public void setItemList(List<RoomInfo> roomList) {
        this.roomList.clear();
        this.roomList.addAll(roomList);

        notifyDataSetChanged();
    }

    /**
     * The position must be between 0 and the current size.
     */
    public void insertItem(int position, RoomInfo info) {
        roomList.add(position, info);
        notifyItemInserted(position);
    }

    public void moveItem(int oldPosition, int newPosition) {
        if(oldPosition == newPosition) return;

        // newPosition is applied to the list after removal, which matches notifyItemMoved's
        // meaning.
        RoomInfo info = roomList.remove(oldPosition);
        roomList.add(newPosition, info);
        notifyItemMoved(oldPosition, newPosition);
    }

    public void changeItem(int index, RoomInfo info) {
        roomList.set(index, info);
        notifyItemChanged(index);
    }

    public void removeItem(int index) {
        roomList.remove(index);
        notifyItemRemoved(index);
        // Rows after the removed one are rebound so position-based state, such as the header
        // divider, is refreshed.
        notifyItemRangeChanged(index, getItemCount());
    }

    /**
     * Returns the index of the first entry with this tag, or -1 if none matches. Null entries are
     * skipped.
     */
    public int getItemPosition(String roomTag) {
        int idx = 0;
        for(RoomInfo info : roomList) {
            if(info == null) continue;

            if(info.getRoomTag().equals(roomTag)) {
                return idx;
            }

            idx++;
        }

        return -1;
    }
}
