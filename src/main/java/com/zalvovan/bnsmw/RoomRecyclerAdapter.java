/*
 * Renders a single chat room row for the guild and reads all its data from the listener instead of
 * a list. The row shows the guild image, name and member count, a preview of the last message, a
 * relative time and an unread badge. Tapping it replaces the activity's fragment container with a
 * ChattingMessageFragment, passes the guild's name, member count and notice, and adds the change
 * to the back stack. The context captured in onCreateViewHolder is used during binding.
 */
package com.zalvovan.bnsmw;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvovan.Guild;
import com.zalvovan.Log;
import com.zalvovan.Talk;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RoomRecyclerAdapter extends RecyclerView.Adapter<RoomRecyclerAdapter.ViewHolder> {
    private final String TAG = RoomRecyclerAdapter.class.getSimpleName();
    FragmentInteractionListener listener;
    private Context context;

    public RoomRecyclerAdapter(FragmentInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        context = viewGroup.getContext();
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recyclerview_room, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        Log.v(TAG, "onBindViewHolder");
        // Without a listener, or when either read returns null, the row is left unbound.
        if (listener != null) {
            final Talk.Guild guild = listener.onReadGuild();
            Guild.Summary guildSummary = listener.onReadSummary();
            if (guild == null || guildSummary == null) {
                return;
            }

            // The guild image name is resolved to a drawable resource by name at run time, so it
            // must match a drawable in this package.
            viewHolder.room_mark_imageview.setBackgroundResource(context.getResources().getIdentifier(guild.getGuildImage(),
                    "drawable",
                    context.getPackageName()));
            viewHolder.room_name_textview.setText(String.format("%s %s", guild.getName(), context.getString(R.string.guild_chatting_room)));
            viewHolder.room_member_count_textview.setText(String.format("(%d)", guild.getMemberCount()));

            // Content types 1, 2 and 6 show a fixed bracketed label from string resources; any
            // type other than 1, 2, 5 or 6 shows the message text itself.
            if (guildSummary.getLaseMessageContentType() == 1) {
                viewHolder.room_recent_message_textview.setText("(" + context.getString(R.string.chatting_message_recent_photo) + ")");
            } else if (guildSummary.getLaseMessageContentType() == 2) {
                viewHolder.room_recent_message_textview.setText("(" + context.getString(R.string.chatting_message_recent_video) + ")");
            } else if (guildSummary.getLaseMessageContentType() == 6) {
                viewHolder.room_recent_message_textview.setText("(" + context.getString(R.string.chatting_message_recent_emoticon) + ")");
            } else if (guildSummary.getLaseMessageContentType() == 5) {
                // Within content type 5, the message type chooses between two invite labels, 100
                // and 101.
                if (guildSummary.getLaseMessageType() == 100) {
                    viewHolder.room_recent_message_textview.setText("(" + context.getString(R.string.chatting_message_invite_guild_dungeon) + ")");
                } else if (guildSummary.getLaseMessageType() == 101) {
                    viewHolder.room_recent_message_textview.setText("(" + context.getString(R.string.chatting_message_invite_monster) + ")");
                }
            } else {
                viewHolder.room_recent_message_textview.setText(guildSummary.getLastMessageText());
            }

            // A timestamp below 1 counts as "no message yet" and hides the time view.
            if (guildSummary.getLastMessageTimeStamp() < 1) {
                viewHolder.room_recent_time_textview.setVisibility(View.GONE);
            } else {
                viewHolder.room_recent_time_textview.setVisibility(View.VISIBLE);
                // The stored timestamp is multiplied by 1000 before formatting, which treats it as
                // seconds; for example, 60 becomes 60000 ms.
                viewHolder.room_recent_time_textview.setText(convertTimeString(guildSummary.getLastMessageTimeStamp() * 1000L));
            }

            // 0 unread sets the badge to INVISIBLE, which keeps its space in the layout; 999 shows
            // "999"; 1000 or more shows "999+".
            if (guildSummary.getUnreadCount() < 1) {
                viewHolder.room_noread_count_textview.setVisibility(View.INVISIBLE);
            } else if (guildSummary.getUnreadCount() < 1000) {
                viewHolder.room_noread_count_textview.setVisibility(View.VISIBLE);
                viewHolder.room_noread_count_textview.setText(String.valueOf(guildSummary.getUnreadCount()));
            } else {
                viewHolder.room_noread_count_textview.setVisibility(View.VISIBLE);
                viewHolder.room_noread_count_textview.setText("999+");
            }

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChattingMessageFragment chatMessageFragment = new ChattingMessageFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("guildName", guild.getName());
                    bundle.putInt("guildMemberCount", guild.getMemberCount());
                    bundle.putString("guildNotice", guild.getNotice());
                    // The click then casts the view's context to MainActivity, so this row works
                    // only inside that activity.
                    chatMessageFragment.setArguments(bundle);
                    ((MainActivity) v.getContext()).getFragmentManager()
                            .beginTransaction()
                            .addToBackStack(null)
                            .replace(R.id.fragment_container, chatMessageFragment)
                            .commit();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Always one row: the single guild room, whatever the listener holds.
        return 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View room_mark_imageview;
        TextView room_name_textview;
        TextView room_member_count_textview;
        TextView room_recent_message_textview;
        TextView room_recent_time_textview;
        TextView room_noread_count_textview;

        public ViewHolder(View itemView) {
            super(itemView);
            room_mark_imageview = itemView.findViewById(R.id.room_mark_imageview);
            room_name_textview = (TextView) itemView.findViewById(R.id.room_name_textview);
            room_member_count_textview = (TextView) itemView.findViewById(R.id.room_member_count_textview);
            room_recent_message_textview = (TextView) itemView.findViewById(R.id.room_recent_message_textview);
            room_recent_time_textview = (TextView) itemView.findViewById(R.id.room_recent_time_textview);
            room_noread_count_textview = (TextView) itemView.findViewById(R.id.room_noread_count_textview);
        }
    }

    /**
     * Picks a coarser format as the message gets older, using the device's default locale. For
     * example, 3 hours ago gives the time of day, 3 days gives the weekday, 30 days gives
     * month.day, and 400 days gives year.month.day.
     */
    private String convertTimeString(long time) {
        SimpleDateFormat format;
        long now = System.currentTimeMillis();
        long interval = now - time;
        // A time in the future gives a negative interval and so also falls into the time-of-day
        // format.
        if (interval < 24L * 60 * 60 * 1000) {
            // 하루 안에
            format = new SimpleDateFormat("a hh:mm");
        } else if (interval < 24L * 60 * 60 * 1000 * 7) {
            // 일주일 안에
            format = new SimpleDateFormat("E");
        } else if (interval < 24L * 60 * 60 * 1000 * 365) {
            // 일년 안에
            format = new SimpleDateFormat("MM.dd");
        } else {
            // 일년 이후
            format = new SimpleDateFormat("yyyy.MM.dd");
        }
        // The format is chosen from the elapsed interval, but the date shown is the message's own
        // time.
        Date date = new Date(time);
        String result = format.format(date);
        return result;
    }
}
