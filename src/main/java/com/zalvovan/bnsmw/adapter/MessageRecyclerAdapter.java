/*
 * Shows one chat room's messages in a RecyclerView. Confirmed messages in messageList fill adapter
 * positions 0 to messageList.size()-1, and pending outgoing TempMessage entries follow them, so a
 * temp row's list index is its position minus messageList.size(). getItemViewType picks one of
 * thirteen row kinds from the blocked flag, message type, sender and content type;
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder hands off to
 * one setViewHolder_* method per holder class. Sender details come from characterInfoMap, which
 * callers fill through addCharacterInfoMap. Taps on rows go back out through the
 * InteractionListener for resends, deletes, upload cancels, deep links and profile dialogs.
 */
package com.zalvovan.bnsmw.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.zalvovan.Log;
import com.zalvovan.Profile;
import com.zalvovan.Talk;
import com.zalvovan.bnsmw.CharacterProfileInfo;
import com.zalvovan.bnsmw.ChattingMessageFragment;
import com.zalvovan.bnsmw.InteractionListener;
import com.zalvovan.bnsmw.MainActivity;
import com.zalvovan.bnsmw.ProfileDialog;
import com.zalvovan.bnsmw.R;
import com.zalvovan.bnsmw.data.MetaDataManager;
import com.zalvovan.bnsmw.data.TempMessage;
import com.zalvovan.bnsmw.media.ShowMediaView;
import com.zalvovan.bnsmw.webview.NewTabWebViewFragment;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String TAG = MessageRecyclerAdapter.class.getSimpleName();

    /**
     * Compared with CharacterProfileInfo.getMunpagrade() to pick the highlighted bubble and the
     * profile border on left rows. The left deep-link border and the right deep-link styling
     * compare the grade's metadata text with R.string.master instead.
     */
    private final int GUILD_MASTER = 6;
    /**
     * Confirmed messages in display order, where list index i is adapter position i. The insert
     * and set methods below change it and notify RecyclerView of the affected range.
     */
    private List<Talk.TalkMessage> messageList = new ArrayList<>();
    /**
     * Pending outgoing messages, shown after every confirmed message. Entry j sits at adapter
     * position messageList.size() + j. For example, with 10 confirmed messages the third temp
     * entry is position 12.
     */
    private List<TempMessage> tempMessageList = new ArrayList<>();
    /**
     * Taken from the parent view in onCreateViewHolder and used by every bind for resources,
     * Glide, dialogs and toasts. Bind methods return early while it is still null.
     * MessageLinkMethod also casts it to MainActivity to show the web view.
     */
    private Context context;

    /**
     * Room kind. Value 1 switches the profile line prefix from the guild name to the member's
     * grade text, and switches join and leave lines to their guild wording.
     */
    private int currentRoomType;
    /**
     * Used to build the TalkRoomID for resends and uploads, and passed to the delete and
     * upload-cancel callbacks.
     */
    private String currentRoomTag;
    /**
     * Compared case-insensitively against message payloads. An empty keyword turns highlighting
     * off.
     */
    private String searchKeyword = "";
    /**
     * Profile cache keyed by character ID. The fallback profiles that binds build for uncached
     * senders are not stored here, so a profile tap opens a dialog only for characters already in
     * this map.
     */
    private Map<String, CharacterProfileInfo> characterInfoMap = new HashMap<>();
    private InteractionListener listener;
    private ChattingMessageFragment fragment;
    private View noMessageLayout;
    /**
     * Character ID read from preferences at construction. A message whose sender ID equals it is
     * drawn as a right-side own message, and the right deep-link row styles itself from this
     * character's cached grade.
     */
    private String selectCharacterID;
    /**
     * Number of days a media message stays viewable. isExpiredMediaFile measures message age
     * against it.
     */
    private int talkMediaStoragePeriod;

    //ViewType
    private static final int VIEW_TYPE_LEFT_TEXT = 0;
    /**
     * Values 0 to 3 are other senders' rows, 4 to 7 the current character's own rows, 8 to 10
     * centred system lines, 11 notices and 12 hidden blocked rows. getItemViewType returns these
     * and onCreateViewHolder maps each one to a layout and holder class.
     */
    private static final int VIEW_TYPE_LEFT_STICKER = 1;
    private static final int VIEW_TYPE_LEFT_MEDIA = 2;
    private static final int VIEW_TYPE_LEFT_DEEPLINK = 3;
    private static final int VIEW_TYPE_RIGHT_TEXT = 4;
    private static final int VIEW_TYPE_RIGHT_STICKER = 5;
    private static final int VIEW_TYPE_RIGHT_MEDIA = 6;
    private static final int VIEW_TYPE_RIGHT_DEEPLINK = 7;
    private static final int VIEW_TYPE_SYSTEM = 8;
    private static final int VIEW_TYPE_SYSTEM_TIME = 9;
    private static final int VIEW_TYPE_SYSTEM_UNREAD = 10;
    private static final int VIEW_TYPE_NOTICE = 11;
    private static final int VIEW_TYPE_BLOCKED = 12;

    /**
     * Stores the room identity, the callback listener, the fragment to re-scroll and the
     * empty-state view. It also loads the current character ID and the media storage period before
     * any row is bound.
     */
    public MessageRecyclerAdapter(String roomTag, int roomType, InteractionListener listener, ChattingMessageFragment fragment, View noMessageLayout) {
        super();

        this.currentRoomTag = roomTag;
        this.currentRoomType = roomType;
        this.listener = listener;
        this.fragment = fragment;
        this.noMessageLayout = noMessageLayout;

        // Reads the app-private AppAuthKey preferences through the activity that ActivityManager
        // holds. A missing ID gives an empty string, and because getItemViewType requires a
        // non-empty sender ID, no sender then matches the current character.
        SharedPreferences sharedPreferences = ActivityManager.getInstance().getActivity().getSharedPreferences("AppAuthKey", Context.MODE_PRIVATE);
        this.selectCharacterID = sharedPreferences.getString("AppAuthCharacterID", "");

        // The period comes from the session's URL table as text. It starts at 7 days and is
        // replaced only by a positive all-digit value. "14" gives 14, while "0", "" or "abc" keep
        // 7.
        String talkDays = SessionImpl.getInstance().getUrl("talkMediaStoragePeriod");
        this.talkMediaStoragePeriod = 7;

        if(!TextUtils.isEmpty(talkDays) && TextUtils.isDigitsOnly(talkDays)) {
            // isDigitsOnly does not bound the size of the number, so a value like "99999999999"
            // overflows int. Integer.valueOf then throws NumberFormatException, which is caught
            // here, leaving the default of 7.
            try {
                if(Integer.valueOf(talkDays) > 0) {
                   this.talkMediaStoragePeriod = Integer.valueOf(talkDays);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only stores the keyword and does not notify. Highlighting changes on the next bind, so the
     * caller has to trigger a refresh to update visible rows.
     */
    public void setSearchKeyword(String keyword) {
        this.searchKeyword = keyword;
    }

    /**
     * Holder for the unread-divider line. It shares the recyclerview_message_system_line layout
     * with the time line and holds only the item container and its text.
     */
    public static class ViewHolder_System_Unread extends RecyclerView.ViewHolder {

        View recyclerview_item;
        TextView message_view;


        public ViewHolder_System_Unread(View itemView) {
            super(itemView);

            recyclerview_item = itemView.findViewById(R.id.recyclerview_item);
            message_view = itemView.findViewById(R.id.message_view);
        }
    }
    /**
     * Holder for the time-divider line, built from the same system_line layout as the unread
     * divider. Its text is the message payload as stored.
     */
    public static class ViewHolder_System_Time extends RecyclerView.ViewHolder {

        View recyclerview_item;
        TextView message_view;

        public ViewHolder_System_Time(View itemView) {
            super(itemView);

            recyclerview_item = itemView.findViewById(R.id.recyclerview_item);
            message_view = itemView.findViewById(R.id.message_view);
        }
    }
    /**
     * Holder for notice rows. It is laid out like a left bubble with a profile area but has no
     * border, online dot or group text.
     */
    public static class ViewHolder_Notice extends RecyclerView.ViewHolder {

        View recyclerview_item;
        View profile_view;
        View profile_view_text;
        ImageView profile_imageview;
        TextView profile_nickname_textview;
        View nipple_imageview;
        TextView message_view;
        TextView time_textview;

        public ViewHolder_Notice(View itemView) {
            super(itemView);

            recyclerview_item = itemView.findViewById(R.id.recyclerview_item);
            profile_view = itemView.findViewById(R.id.profile_view);
            profile_view_text = itemView.findViewById(R.id.profile_view_text);

            profile_imageview = itemView.findViewById(R.id.profile_imageview);
            profile_nickname_textview = itemView.findViewById(R.id.profile_nickname_textview);

            nipple_imageview = itemView.findViewById(R.id.bubble_nipple_imageview);

            message_view = itemView.findViewById(R.id.message_view);
            time_textview = itemView.findViewById(R.id.time_textview);
        }
    }

    /**
     * Holder for another sender's text bubble. The fields cover the profile block (image,
     * guild-master border, online dot, nickname, faction text, info line), the bubble nipple, the
     * message text and the time label.
     */
    public static class ViewHolder_Left_Text extends RecyclerView.ViewHolder {

        View recyclerview_item;
        View profile_view;
        View profile_view_text;

        ImageView profile_imageview;
        View profile_border_imageview;
        View profile_online_imageview;
        TextView profile_nickname_textview;
        TextView profile_group_textview;
        TextView profile_info_textview;

        View nipple_imageview;
        TextView message_view;
        TextView time_textview;

        public ViewHolder_Left_Text(View itemView) {
            super(itemView);

            recyclerview_item = itemView.findViewById(R.id.recyclerview_item);
            profile_view = itemView.findViewById(R.id.profile_view);
            profile_view_text = itemView.findViewById(R.id.profile_view_text);

            profile_imageview = (ImageView) itemView.findViewById(R.id.profile_imageview);
            profile_border_imageview = itemView.findViewById(R.id.profile_border_imageview);
            profile_online_imageview = itemView.findViewById(R.id.profile_online_imageview);
            profile_nickname_textview = (TextView) itemView.findViewById(R.id.profile_nickname_textview);
            profile_group_textview = (TextView) itemView.findViewById(R.id.profile_group_textview);
            profile_info_textview = (TextView) itemView.findViewById(R.id.profile_info_textview);

            nipple_imageview = itemView.findViewById(R.id.bubble_nipple_imageview);

            message_view = (TextView) itemView.findViewById(R.id.message_view);
            time_textview = (TextView) itemView.findViewById(R.id.time_textview);
        }

    }

    /**
     * Holder for another sender's sticker. It has the same profile block as the text row, but the
     * message view is an ImageView and there is no nipple.
     */
    public static class ViewHolder_Left_Sticker extends RecyclerView.ViewHolder {

        View recyclerview_item;
        View profile_view;
        View profile_view_text;

        ImageView profile_imageview;
        View profile_border_imageview;
        View profile_online_imageview;
        TextView profile_nickname_textview;
        TextView profile_group_textview;
        TextView profile_info_textview;

        ImageView message_view;
        TextView time_textview;

        public ViewHolder_Left_Sticker(View itemView) {
            super(itemView);

            recyclerview_item = itemView.findViewById(R.id.recyclerview_item);
            profile_view = itemView.findViewById(R.id.profile_view);
            profile_view_text = itemView.findViewById(R.id.profile_view_text);

            profile_imageview = itemView.findViewById(R.id.profile_imageview);
            profile_border_imageview = itemView.findViewById(R.id.profile_border_imageview);
            profile_online_imageview = itemView.findViewById(R.id.profile_online_imageview);
            profile_nickname_textview = itemView.findViewById(R.id.profile_nickname_textview);
            profile_group_textview = itemView.findViewById(R.id.profile_group_textview);
            profile_info_textview = itemView.findViewById(R.id.profile_info_textview);

            message_view = itemView.findViewById(R.id.message_view);
            time_textview = itemView.findViewById(R.id.time_textview);
        }


    }
    /**
     * Holder for another sender's image or video. It adds a play overlay and a running-time label
     * to the sticker row's fields.
     */
    public static class ViewHolder_Left_Media extends RecyclerView.ViewHolder {

        View recyclerview_item;
        View profile_view;
        View profile_view_text;

        ImageView profile_imageview;
        View profile_border_imageview;
        View profile_online_imageview;
        TextView profile_nickname_textview;
        TextView profile_group_textview;
        TextView profile_info_textview;

        ImageView message_view;
        TextView time_textview;
        View message_play_view;
        TextView media_time_textview;

        public ViewHolder_Left_Media(View itemView) {
            super(itemView);

            recyclerview_item = itemView.findViewById(R.id.recyclerview_item);
            profile_view = itemView.findViewById(R.id.profile_view);
            profile_view_text = itemView.findViewById(R.id.profile_view_text);

            profile_imageview = itemView.findViewById(R.id.profile_imageview);
            profile_border_imageview = itemView.findViewById(R.id.profile_border_imageview);
            profile_online_imageview = itemView.findViewById(R.id.profile_online_imageview);
            profile_nickname_textview = itemView.findViewById(R.id.profile_nickname_textview);
            profile_group_textview = itemView.findViewById(R.id.profile_group_textview);
            profile_info_textview = itemView.findViewById(R.id.profile_info_textview);

            message_view = itemView.findViewById(R.id.message_view);
            time_textview = itemView.findViewById(R.id.time_textview);
            message_play_view = itemView.findViewById(R.id.message_play_view);
            media_time_textview = itemView.findViewById(R.id.media_time_textview);
        }


    }

    /**
     * Holder for another sender's deep-link message. It adds the action button, its label and its
     * icon view to the text row's profile fields.
     */
    public static class ViewHolder_Left_DeepLink extends RecyclerView.ViewHolder {

        View recyclerview_item;
        View profile_view;
        View profile_view_text;

        ImageView profile_imageview;
        View profile_border_imageview;
        View profile_online_imageview;
        TextView profile_nickname_textview;
        TextView profile_group_textview;
        TextView profile_info_textview;

        TextView message_view;
        TextView time_textview;

        View deeplink_button;
        TextView deeplink_button_textview;
        View deeplink_button_view;

        public ViewHolder_Left_DeepLink(View itemView) {
            super(itemView);

            recyclerview_item = itemView.findViewById(R.id.recyclerview_item);
            profile_view = itemView.findViewById(R.id.profile_view);
            profile_view_text = itemView.findViewById(R.id.profile_view_text);

            profile_imageview = itemView.findViewById(R.id.profile_imageview);
            profile_border_imageview = itemView.findViewById(R.id.profile_border_imageview);
            profile_online_imageview = itemView.findViewById(R.id.profile_online_imageview);
            profile_nickname_textview = itemView.findViewById(R.id.profile_nickname_textview);
            profile_group_textview = itemView.findViewById(R.id.profile_group_textview);
            profile_info_textview = itemView.findViewById(R.id.profile_info_textview);

            message_view = itemView.findViewById(R.id.message_view);
            time_textview = itemView.findViewById(R.id.time_textview);

            deeplink_button = itemView.findViewById(R.id.deeplink_button);
            deeplink_button_textview = itemView.findViewById(R.id.deeplink_button_textview);
            deeplink_button_view  =  itemView.findViewById(R.id.deeplink_button_view);

        }


    }

    /**
     * Holder for the current character's text bubble. The sending fields show progress or failure
     * while the message is still a TempMessage.
     */
    public static class ViewHolder_Right_Text extends RecyclerView.ViewHolder {

        View recyclerview_item;
        View sending_view, sending_progressbar, sending_fail_view;
        AnimationDrawable sending_progress_animation;

        View nipple_imageview;

        TextView message_view;
        TextView time_textview;

        public ViewHolder_Right_Text(View itemView) {
            super(itemView);

            recyclerview_item = itemView.findViewById(R.id.recyclerview_item);
            sending_view = itemView.findViewById(R.id.sending_view);
            sending_progressbar = itemView.findViewById(R.id.sending_progressbar);
            // The cast requires the progress view's background, as set by the layout, to be an
            // AnimationDrawable. bind code starts and stops this animation directly.
            sending_progress_animation = (AnimationDrawable) sending_progressbar.getBackground();
            sending_fail_view = itemView.findViewById(R.id.sending_fail_view);


            nipple_imageview = itemView.findViewById(R.id.bubble_nipple_imageview);

            message_view = (TextView) itemView.findViewById(R.id.message_view);
            time_textview = (TextView) itemView.findViewById(R.id.time_textview);
        }

    }

    /**
     * Holder for the current character's sticker, with the same sending-state views as the right
     * text row.
     */
    public static class ViewHolder_Right_Sticker extends RecyclerView.ViewHolder {

        View recyclerview_item;
        View sending_view, sending_progressbar, sending_fail_view;
        AnimationDrawable sending_progress_animation;

        ImageView message_view;
        TextView time_textview;

        public ViewHolder_Right_Sticker(View itemView) {
            super(itemView);

            recyclerview_item = itemView.findViewById(R.id.recyclerview_item);
            sending_view = itemView.findViewById(R.id.sending_view);
            sending_progressbar = itemView.findViewById(R.id.sending_progressbar);
            sending_progress_animation = (AnimationDrawable) sending_progressbar.getBackground();
            sending_fail_view = itemView.findViewById(R.id.sending_fail_view);

            message_view = itemView.findViewById(R.id.message_view);
            time_textview = itemView.findViewById(R.id.time_textview);
        }

    }

    /**
     * Holder for the current character's image or video. It adds the upload-cancel button, play
     * overlay and running-time label to the sending-state views.
     */
    public static class ViewHolder_Right_Media extends RecyclerView.ViewHolder {

        View recyclerview_item;
        View sending_view, sending_progressbar, sending_fail_view;
        AnimationDrawable sending_progress_animation;
        ImageView message_view;
        TextView time_textview;
        View message_play_view;
        TextView media_time_textview;
        View upload_cancel_view;

        public ViewHolder_Right_Media(View itemView) {
            super(itemView);

            recyclerview_item = itemView.findViewById(R.id.recyclerview_item);
            sending_view = itemView.findViewById(R.id.sending_view);
            sending_progressbar = itemView.findViewById(R.id.sending_progressbar);
            // Sets animation_progress as the background before reading it, so the
            // AnimationDrawable cast does not rely on the layout's background for this view.
            sending_progressbar.setBackgroundResource(R.drawable.animation_progress);
            sending_progress_animation = (AnimationDrawable) sending_progressbar.getBackground();
            sending_fail_view = itemView.findViewById(R.id.sending_fail_view);

            message_view = itemView.findViewById(R.id.message_view);
            time_textview = itemView.findViewById(R.id.time_textview);
            upload_cancel_view = itemView.findViewById(R.id.upload_cancel_view);
            message_play_view = itemView.findViewById(R.id.message_play_view);
            media_time_textview = itemView.findViewById(R.id.media_time_textview);
        }

    }

    /**
     * Holder for the current character's deep-link message. It has the sending-state views plus
     * the action button, its label and its icon.
     */
    public static class ViewHolder_Right_DeepLink extends RecyclerView.ViewHolder {

        View recyclerview_item;
        View sending_view, sending_progressbar, sending_fail_view;
        AnimationDrawable sending_progress_animation;

        TextView message_view;
        TextView time_textview;
        View deeplink_button;
        TextView deeplink_button_textview;
        View deeplink_button_view;

        public ViewHolder_Right_DeepLink(View itemView) {
            super(itemView);

            recyclerview_item = itemView.findViewById(R.id.recyclerview_item);
            sending_view = itemView.findViewById(R.id.sending_view);
            sending_progressbar = itemView.findViewById(R.id.sending_progressbar);
            sending_progress_animation = (AnimationDrawable) sending_progressbar.getBackground();
            sending_fail_view = itemView.findViewById(R.id.sending_fail_view);

            message_view = (TextView) itemView.findViewById(R.id.message_view);
            time_textview = (TextView) itemView.findViewById(R.id.time_textview);
            deeplink_button = itemView.findViewById(R.id.deeplink_button);
            deeplink_button_textview = itemView.findViewById(R.id.deeplink_button_textview);
            deeplink_button_view = itemView.findViewById(R.id.deeplink_button_view);
        }

    }

    /**
     * Holder for join and leave lines, with a single centred text.
     */
    public static class ViewHolder_System extends RecyclerView.ViewHolder {

        View recyclerview_item;
        TextView message_view;

        public ViewHolder_System(View itemView) {
            super(itemView);

            recyclerview_item = itemView.findViewById(R.id.recyclerview_item);
            message_view = itemView.findViewById(R.id.message_view);
        }

    }
    /**
     * Holder for blocked messages. The row is hidden for its whole lifetime, so blocked messages
     * take up no visible space.
     */
    public static class ViewHolder_System_Blocked extends RecyclerView.ViewHolder {

        View recyclerview_item;

        public ViewHolder_System_Blocked(View itemView) {
            super(itemView);

            // Setting GONE here, once per holder, is enough because no bind method changes this
            // view's visibility afterwards.
            itemView.setVisibility(View.GONE);
            recyclerview_item = itemView.findViewById(R.id.recyclerview_item);
        }

    }

    // URL 링크를 눌렀을 때 웹뷰로 여는 처리
    private class MessageLinkMethod extends LinkMovementMethod {

        /**
         * Turns a touch on the message text into a link action. It finds the character under the
         * finger and, when a clickable span covers it, selects the span on press. On release over
         * a URLSpan, it opens that URL in a NewTabWebViewFragment instead of an external browser.
         */
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            android.util.Log.v("messageRecycler", "onTouchEvent");
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Moves touch coordinates into the text layout's frame by removing padding and
                // adding scroll. For example, a touch at x=120 with 16 px total left padding and
                // no scroll becomes x=104.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                // The layout maps y to a line and then x to a character offset on that line. A
                // zero-width getSpans query returns the clickable spans covering that offset.
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        // Only URLSpan opens a page. Other clickable spans are consumed on release
                        // without any action.
                        if (link[0] instanceof URLSpan) {
                            URLSpan url = (URLSpan) link[0];

                            NewTabWebViewFragment webview = new NewTabWebViewFragment();
                            webview.setArguments(url.getURL());

                            webview.show((MainActivity) context);
                        }
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // On press the span's text is selected, which highlights the link until
                        // release.
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }

                    return true;
                }
            }

            // Returns true whether or not a link was hit and for every action. All touches on the
            // text are consumed here and none reach the base LinkMovementMethod handling.
            return true;
        }

    }

    /**
     * Inflates the layout for the view type chosen by getItemViewType and wraps it in the matching
     * holder. The unread and time dividers inflate the same layout but get different holder
     * classes, so onBindViewHolder can tell them apart by type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Captures the context for all later binds and callbacks. Nothing is bound before at least
        // one holder has been created.
        context = parent.getContext();

        if (viewType == VIEW_TYPE_LEFT_TEXT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_left_text, parent, false);

            return new ViewHolder_Left_Text(view);
        } else if (viewType == VIEW_TYPE_LEFT_STICKER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_left_sticker, parent, false);

            return new ViewHolder_Left_Sticker(view);
        } else if (viewType == VIEW_TYPE_LEFT_MEDIA) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_left_media, parent, false);

            return new ViewHolder_Left_Media(view);
        } else if (viewType == VIEW_TYPE_LEFT_DEEPLINK) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_left_deeplink, parent, false);

            return new ViewHolder_Left_DeepLink(view);
        } else if (viewType == VIEW_TYPE_RIGHT_TEXT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_right_text, parent, false);

            return new ViewHolder_Right_Text(view);
        } else if (viewType == VIEW_TYPE_RIGHT_STICKER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_right_sticker, parent, false);

            return new ViewHolder_Right_Sticker(view);
        } else if (viewType == VIEW_TYPE_RIGHT_MEDIA) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_right_media, parent, false);

            return new ViewHolder_Right_Media(view);
        } else if (viewType == VIEW_TYPE_RIGHT_DEEPLINK) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_right_deeplink, parent, false);

            return new ViewHolder_Right_DeepLink(view);
        } else if (viewType == VIEW_TYPE_SYSTEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_system, parent, false);

            return new ViewHolder_System(view);
        } else if (viewType == VIEW_TYPE_SYSTEM_UNREAD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_system_line, parent, false);

            return new ViewHolder_System_Unread(view);
        } else if (viewType == VIEW_TYPE_SYSTEM_TIME) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_system_line, parent, false);

            return new ViewHolder_System_Time(view);
        } else if (viewType == VIEW_TYPE_NOTICE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_notice, parent, false);

            return new ViewHolder_Notice(view);
        } else if (viewType == VIEW_TYPE_BLOCKED) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_blocked, parent, false);

            return new ViewHolder_System_Blocked(view);
        }

        return new ViewHolder_Left_Text(null);
    }

    /**
     * Binds another sender's text message. It resolves the sender profile from the cache or from
     * Profile data, then fills the profile block and time. It styles the bubble for guild masters,
     * collapses the profile for consecutive messages from the same sender, applies search
     * highlighting, and wires the profile tap to a ProfileDialog.
     */
    private void setViewHolder_Left_Text(final ViewHolder_Left_Text holder, int position) {
        final Talk.TalkMessage item = messageList.get(position);
        final Talk.TalkUser profile = item.getUser();

        // Returns before touching any view when there is no context or the sender or its character
        // ID is missing. The recycled holder then keeps whatever an earlier bind set on it.
        if (context == null || item == null || profile == null || profile.getCharacterID() == null) return;

        CharacterProfileInfo characterInfo = null;

        //caching 캐릭터 정보가 있는지 확인
        if (characterInfoMap.containsKey(profile.getCharacterID())) {
            characterInfo = characterInfoMap.get(profile.getCharacterID());
        } else {
            // 정보가 없으면 new로 처리
            characterInfo = new CharacterProfileInfo(Profile.getCharacterValue(profile.getPlayerID(), profile.getCharacterID()));
            // Uncached senders get a profile built from Profile.getCharacterValue with authority
            // 0. It is used only for this bind and is not added to characterInfoMap.
            characterInfo.setAuthority(0);
        }

        // 프로필 영역 보이기
        holder.profile_view.setVisibility(View.VISIBLE);
        holder.profile_view_text.setVisibility(View.VISIBLE);
        // Profile area and nipple are shown first because the grouping step below may have hidden
        // them when this holder was last bound.
        holder.nipple_imageview.setVisibility(View.VISIBLE);

        // 시간 표시
        SimpleDateFormat messageDate = new SimpleDateFormat("a hh:mm");
        // Pattern "a hh:mm" gives the am/pm marker followed by 12-hour time in the default locale.
        // For example, 14:05 renders as "PM 02:05" in an English locale.
        Date dateString = new Date(item.getTimestamp());

        if (characterInfo != null && !TextUtils.isEmpty(characterInfo.getNickname())) {
            // Faction 1 colours the faction label blue and 2 colours it red. Any other value hides
            // the label, but its text is still set from the faction metadata on the next line.
            if (characterInfo.getFaction() == 1) {
                holder.profile_group_textview.setVisibility(View.VISIBLE);
                holder.profile_group_textview.setTextColor(context.getResources().getColor(R.color.profile_dialog_group_text_color_blue));
            } else if (characterInfo.getFaction() == 2) {
                holder.profile_group_textview.setVisibility(View.VISIBLE);
                holder.profile_group_textview.setTextColor(context.getResources().getColor(R.color.profile_dialog_group_text_color_red));
            } else {
                holder.profile_group_textview.setVisibility(View.GONE);
            }
            holder.profile_group_textview.setText(MetaDataManager.getInstance().getMetaData("faction", characterInfo.getFaction()));

            StringBuilder builder = new StringBuilder();
            // In rooms of type 1, the info line starts with the member's grade name in brackets.
            // Elsewhere it starts with the guild name when there is one. A non-guild room with
            // guild "Alpha" and level 40 gives "[Alpha] Lv.40 • " followed by the class name.
            if (currentRoomType == 1) {
                builder.append("[").append(MetaDataManager.getInstance().getMetaData("munpagrade", characterInfo.getMunpagrade())).append("] ");
            } else {
                if (!TextUtils.isEmpty(characterInfo.getGuildName())) {
                    builder.append("[").append(characterInfo.getGuildName()).append("] ");
                }
            }

            // At or above MainActivity.MAX_NORMAL_LEVEL, the line shows the level_ex label and
            // getLevelEx() instead of the plain level.
            if (characterInfo.getLevel() >= MainActivity.MAX_NORMAL_LEVEL) {
                builder.append(context.getString(R.string.level_ex)).append(" Lv.").append(characterInfo.getLevelEx()).append(" \u2022 ").append(MetaDataManager.getInstance().getMetaData("class", characterInfo.getJob()));
            } else {
                builder.append("Lv.").append(characterInfo.getLevel()).append(" \u2022 ").append(MetaDataManager.getInstance().getMetaData("class", characterInfo.getJob()));
            }

            holder.profile_info_textview.setText(builder.toString());
        } else {
            //ProfileInfo가 없을 경우
            characterInfo = new CharacterProfileInfo();
            // A sender with no nickname is shown as the unknown string. The image step below
            // checks for this exact text and loads the default image instead of a URL.
            characterInfo.setNickname(context.getString(R.string.unknown));

            holder.profile_group_textview.setText("");
            holder.profile_info_textview.setText("");
        }

        holder.profile_nickname_textview.setText(characterInfo.getNickname());
        holder.time_textview.setText(messageDate.format(dateString));
        // A new MessageLinkMethod is set on each bind so URL taps in the text open in the in-app
        // web view.
        holder.message_view.setMovementMethod(new MessageLinkMethod());
        holder.message_view.setText(item.getPayload());

        // The remote profile image is loaded only when a URL exists and the sender is not the
        // unknown placeholder. Both paths crop to a circle, and a failed remote load shows noimg.
        if (!TextUtils.isEmpty(characterInfo.getProfileImgURL()) && !characterInfo.getNickname().equals(context.getString(R.string.unknown))) {
            Glide.with(context).load(characterInfo.getProfileImgURL()).apply(RequestOptions.circleCropTransform().error(R.drawable.noimg)).into(holder.profile_imageview);
        } else {
            //프로필 이미지가 없으면 default 이미지 넣어줌
            Glide.with(context).load(R.drawable.noimg).apply(RequestOptions.circleCropTransform()).into(holder.profile_imageview);
        }

        //온라인 표시
        if (characterInfo.isOnline()) {
            holder.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_online));
        } else {
            holder.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_offline));
        }

        //길마일 경우만 강조 표시
        Log.w(TAG, "cahracterInfo: " + characterInfo.getNickname() + ", " + characterInfo.getMunpagrade());

        // Guild masters (grade 6) get the highlight bubble, white text, a visible border and
        // nip_2. Everyone else gets the plain left bubble and nip_3. Both branches set every
        // property because holders are reused.
        if (characterInfo.getMunpagrade() == GUILD_MASTER) {
            holder.message_view.setBackgroundResource(R.drawable.shape_bubble_highlight);
            holder.message_view.setTextColor(context.getResources().getColor(R.color.white));
            holder.profile_border_imageview.setVisibility(View.VISIBLE);
            holder.nipple_imageview.setBackgroundResource(R.drawable.nip_2);
        } else {
            holder.message_view.setBackgroundResource(R.drawable.shape_bubble_left);
            holder.message_view.setTextColor(context.getResources().getColor(R.color.chatting_message_text_color));
            holder.profile_border_imageview.setVisibility(View.INVISIBLE);
            holder.nipple_imageview.setBackgroundResource(R.drawable.nip_3);
        }

        // Every row starts with both top and bottom margins. Grouping may then drop the top margin
        // by reusing this same params object.
        int item_margin_top = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_top);
        int item_margin_bottom = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_bottom);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, item_margin_top, 0, item_margin_bottom);
        holder.recyclerview_item.setLayoutParams(params);

        // grouping 처리
        if (position != 0 && messageList.get(position - 1).getMessageType() == 0 && messageList.get(position - 1).getContentType() != 1 && messageList.get(position - 1).getContentType() != 2 && messageList.get(position - 1).getContentType() != 5 && messageList.get(position - 1).getUser() != null
                && !TextUtils.isEmpty(messageList.get(position - 1).getUser().getCharacterID()) && profile.getCharacterID().equals(messageList.get(position - 1).getUser().getCharacterID())) {
            // The profile block collapses when the previous row is a regular message (type 0) from
            // the same character and is not content type 1, 2 or 5. For example, two texts in a
            // row from one sender show the avatar only on the first; a text that follows that
            // sender's image shows it again.
            holder.profile_view.setVisibility(View.INVISIBLE);
            holder.profile_view_text.setVisibility(View.GONE);
            holder.nipple_imageview.setVisibility(View.INVISIBLE);

            // chat message 간격을 위해서
            params.setMargins(0, 0, 0, item_margin_bottom);
            // With the top margin removed, grouped bubbles sit close together.
            holder.recyclerview_item.setLayoutParams(params);
        }

        // 메시지 검색 처리
        holder.message_view.setTypeface(null, Typeface.NORMAL);

        // Highlights when the keyword appears anywhere in the payload, ignoring case. For example,
        // "Hi" matches "oh hi there". The typeface is reset to normal just above because a
        // recycled holder may still be bold from an earlier match.
        if (item.getPayload() == null || TextUtils.isEmpty(searchKeyword) || (!item.getPayload().toLowerCase().contains(searchKeyword.toLowerCase()))) {
            // do nothing
        } else {
            // Runs after the guild-master styling, so a search match replaces the highlight bubble
            // and nipple with the search look.
            holder.message_view.setBackgroundResource(R.drawable.shape_bubble_search);
            holder.message_view.setTextColor(context.getResources().getColor(R.color.white));
            holder.nipple_imageview.setBackgroundResource(R.drawable.nip_4);

            holder.message_view.setTypeface(null, Typeface.BOLD);
        }

        // 프로필 사진 클릭 처리
        holder.profile_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the row's current adapter position at tap time. It returns when the row
                // is being removed or moved. The cache lookup itself uses the sender profile
                // captured when this row was bound.
                int position = holder.getAdapterPosition();

                if (position == RecyclerView.NO_POSITION) return;

                final Talk.TalkMessage item = messageList.get(position);

                if (item != null && item.getUser() != null) {
                    CharacterProfileInfo characterInfo = null;

                    //caching 캐릭터 정보가 있는지 확인
                    if (characterInfoMap.containsKey(profile.getCharacterID())) {
                        characterInfo = characterInfoMap.get(profile.getCharacterID());
                    }

                    // Senders missing from characterInfoMap open no dialog, including those shown
                    // with a fallback profile during binding.
                    if (characterInfo == null) return;

                    ProfileDialog profileDialog = new ProfileDialog(context, characterInfo, false, listener);
                    profileDialog.show();
                }
            }
        });

    }

    /**
     * Binds another sender's sticker with the same profile, faction, level, online and grouping
     * logic as the text row. It differs in loading the sticker file into the image, having no
     * nipple, no links and no search highlighting, and using the grade only to show the border.
     */
    private void setViewHolder_Left_Sticker(final ViewHolder_Left_Sticker holder, int position) {
        final Talk.TalkMessage item = messageList.get(position);
        final Talk.TalkUser profile = item.getUser();

        if (context == null || item == null || profile == null || profile.getCharacterID() == null) return;

        CharacterProfileInfo characterInfo = null;

        //caching 캐릭터 정보가 있는지 확인
        if (characterInfoMap.containsKey(profile.getCharacterID())) {
            characterInfo = characterInfoMap.get(profile.getCharacterID());
        } else {
            // 정보가 없으면 new로 처리
            characterInfo = new CharacterProfileInfo(Profile.getCharacterValue(profile.getPlayerID(), profile.getCharacterID()));
            characterInfo.setAuthority(0);
        }

        // 프로필 영역 보이기
        holder.profile_view.setVisibility(View.VISIBLE);
        holder.profile_view_text.setVisibility(View.VISIBLE);

        // 시간 표시
        SimpleDateFormat messageDate = new SimpleDateFormat("a hh:mm");
        Date dateString = new Date(item.getTimestamp());

        if (characterInfo != null && !TextUtils.isEmpty(characterInfo.getNickname())) {
            if (characterInfo.getFaction() == 1) {
                holder.profile_group_textview.setVisibility(View.VISIBLE);
                holder.profile_group_textview.setTextColor(context.getResources().getColor(R.color.profile_dialog_group_text_color_blue));
            } else if (characterInfo.getFaction() == 2) {
                holder.profile_group_textview.setVisibility(View.VISIBLE);
                holder.profile_group_textview.setTextColor(context.getResources().getColor(R.color.profile_dialog_group_text_color_red));
            } else {
                holder.profile_group_textview.setVisibility(View.GONE);
            }
            holder.profile_group_textview.setText(MetaDataManager.getInstance().getMetaData("faction", characterInfo.getFaction()));

            StringBuilder builder = new StringBuilder();
            if (currentRoomType == 1) {
                builder.append("[").append(MetaDataManager.getInstance().getMetaData("munpagrade", characterInfo.getMunpagrade())).append("] ");
            } else {
                if (!TextUtils.isEmpty(characterInfo.getGuildName())) {
                    builder.append("[").append(characterInfo.getGuildName()).append("] ");
                }
            }

            if (characterInfo.getLevel() >= MainActivity.MAX_NORMAL_LEVEL) {
                builder.append(context.getString(R.string.level_ex)).append(" Lv.").append(characterInfo.getLevelEx()).append(" \u2022 ").append(MetaDataManager.getInstance().getMetaData("class", characterInfo.getJob()));
            } else {
                builder.append("Lv.").append(characterInfo.getLevel()).append(" \u2022 ").append(MetaDataManager.getInstance().getMetaData("class", characterInfo.getJob()));
            }

            holder.profile_info_textview.setText(builder.toString());
        } else {
            //ProfileInfo가 없을 경우
            characterInfo = new CharacterProfileInfo();
            characterInfo.setNickname(context.getString(R.string.unknown));

            holder.profile_group_textview.setText("");
            holder.profile_info_textview.setText("");
        }


        holder.profile_nickname_textview.setText(characterInfo.getNickname());
        holder.time_textview.setText(messageDate.format(dateString));

        String fileName = item.getPayload();
        // The payload is the sticker file name, resolved under the app's Emoticon folder by
        // setStickerView.
        setStickerView(holder.message_view, fileName);

        if (!TextUtils.isEmpty(characterInfo.getProfileImgURL()) && !characterInfo.getNickname().equals(context.getString(R.string.unknown))) {
            Glide.with(context).load(characterInfo.getProfileImgURL()).apply(RequestOptions.circleCropTransform().error(R.drawable.noimg)).into(holder.profile_imageview);
        } else {
            //프로필 이미지가 없으면 default 이미지 넣어줌
            Glide.with(context).load(R.drawable.noimg).apply(RequestOptions.circleCropTransform()).into(holder.profile_imageview);
        }

        //온라인 표시
        if (characterInfo.isOnline()) {
            holder.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_online));
        } else {
            holder.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_offline));
        }

        //길마일 경우만 테두리 표시
        if (characterInfo.getMunpagrade() == GUILD_MASTER) {
            // Grade 6 shows the border around the avatar. Stickers have no bubble, so the border
            // is the only guild-master marker on this row.
            holder.profile_border_imageview.setVisibility(View.VISIBLE);
        } else {
            holder.profile_border_imageview.setVisibility(View.INVISIBLE);
        }

        int item_margin_top = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_top);
        int item_margin_bottom = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_bottom);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, item_margin_top, 0, item_margin_bottom);
        holder.recyclerview_item.setLayoutParams(params);

        // grouping 처리
        if (position != 0 && messageList.get(position - 1).getMessageType() == 0 && messageList.get(position - 1).getContentType() != 1 && messageList.get(position - 1).getContentType() != 2 && messageList.get(position - 1).getContentType() != 5 && messageList.get(position - 1).getUser() != null
                && !TextUtils.isEmpty(messageList.get(position - 1).getUser().getCharacterID()) && profile.getCharacterID().equals(messageList.get(position - 1).getUser().getCharacterID())) {
            holder.profile_view.setVisibility(View.INVISIBLE);
            holder.profile_view_text.setVisibility(View.GONE);

            // chat message 간격을 위해서
            params.setMargins(0, 0, 0, item_margin_bottom);
            holder.recyclerview_item.setLayoutParams(params);
        }

        holder.profile_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();

                if (position == RecyclerView.NO_POSITION) return;

                final Talk.TalkMessage item = messageList.get(position);

                if (item != null && item.getUser() != null) {
                    CharacterProfileInfo characterInfo = null;

                    //caching 캐릭터 정보가 있는지 확인
                    if (characterInfoMap.containsKey(profile.getCharacterID())) {
                        characterInfo = characterInfoMap.get(profile.getCharacterID());
                    }

                    if (characterInfo == null) return;

                    ProfileDialog profileDialog = new ProfileDialog(context, characterInfo, false, listener);
                    profileDialog.show();
                }
            }
        });
    }

    /**
     * Binds another sender's image or video. It uses the shared profile logic, chooses between the
     * live thumbnail and the expired placeholder by age, and shows the play icon and running time
     * for videos. A tap opens ShowMediaView unless the media has expired.
     */
    private void setViewHolder_Left_Media(final ViewHolder_Left_Media holder, int position) {
        final Talk.TalkMessage item = messageList.get(position);
        final Talk.TalkUser profile = item.getUser();

        if (context == null || item == null || profile == null || profile.getCharacterID() == null) return;

        CharacterProfileInfo characterInfo = null;

        //caching 캐릭터 정보가 있는지 확인
        if (characterInfoMap.containsKey(profile.getCharacterID())) {
            characterInfo = characterInfoMap.get(profile.getCharacterID());
        } else {
            // 정보가 없으면 new로 처리
            characterInfo = new CharacterProfileInfo(Profile.getCharacterValue(profile.getPlayerID(), profile.getCharacterID()));
            characterInfo.setAuthority(0);
        }

        // 프로필 영역 보이기
        holder.profile_view.setVisibility(View.VISIBLE);
        holder.profile_view_text.setVisibility(View.VISIBLE);

        // 시간 표시
        SimpleDateFormat messageDate = new SimpleDateFormat("a hh:mm");
        Date dateString = new Date(item.getTimestamp());

        if (characterInfo != null && !TextUtils.isEmpty(characterInfo.getNickname())) {
            if (characterInfo.getFaction() == 1) {
                holder.profile_group_textview.setVisibility(View.VISIBLE);
                holder.profile_group_textview.setTextColor(context.getResources().getColor(R.color.profile_dialog_group_text_color_blue));
            } else if (characterInfo.getFaction() == 2) {
                holder.profile_group_textview.setVisibility(View.VISIBLE);
                holder.profile_group_textview.setTextColor(context.getResources().getColor(R.color.profile_dialog_group_text_color_red));
            } else {
                holder.profile_group_textview.setVisibility(View.GONE);
            }
            holder.profile_group_textview.setText(MetaDataManager.getInstance().getMetaData("faction", characterInfo.getFaction()));

            StringBuilder builder = new StringBuilder();
            if (currentRoomType == 1) {
                builder.append("[").append(MetaDataManager.getInstance().getMetaData("munpagrade", characterInfo.getMunpagrade())).append("] ");
            } else {
                if (!TextUtils.isEmpty(characterInfo.getGuildName())) {
                    builder.append("[").append(characterInfo.getGuildName()).append("] ");
                }
            }

            if (characterInfo.getLevel() >= MainActivity.MAX_NORMAL_LEVEL) {
                builder.append(context.getString(R.string.level_ex)).append(" Lv.").append(characterInfo.getLevelEx()).append(" \u2022 ").append(MetaDataManager.getInstance().getMetaData("class", characterInfo.getJob()));
            } else {
                builder.append("Lv.").append(characterInfo.getLevel()).append(" \u2022 ").append(MetaDataManager.getInstance().getMetaData("class", characterInfo.getJob()));
            }

            holder.profile_info_textview.setText(builder.toString());
        } else {
            //ProfileInfo가 없을 경우
            characterInfo = new CharacterProfileInfo();
            characterInfo.setNickname(context.getString(R.string.unknown));

            holder.profile_group_textview.setText("");
            holder.profile_info_textview.setText("");
        }

        holder.profile_nickname_textview.setText(characterInfo.getNickname());
        holder.time_textview.setText(messageDate.format(dateString));

        //media를 설정
        if (isExpiredMediaFile(item.getTimestamp())) {
            // Messages older than talkMediaStoragePeriod days get a fixed expired placeholder
            // instead of a network thumbnail.
            setExpiredMediaView(holder.message_view, item);
        } else {
            setMediaView(holder.message_view, item);
        }

        //image or video
        holder.media_time_textview.setText("");
        // Content type 2 is drawn with the play overlay. Its running time comes from the payload's
        // "runningTime" key when present, and otherwise the label stays empty. The label is
        // cleared first so a recycled holder does not show another video's time.
        if (item.getContentType() == 2) {
            holder.message_play_view.setVisibility(View.VISIBLE);

            try {
                JSONObject jsonObject = new JSONObject(item.getPayload());

                if(jsonObject.has("runningTime")) {
                    String runtime = jsonObject.getString("runningTime");
                    holder.media_time_textview.setText(runtime);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            holder.message_play_view.setVisibility(View.GONE);
        }


        if (!TextUtils.isEmpty(characterInfo.getProfileImgURL()) && !characterInfo.getNickname().equals(context.getString(R.string.unknown))) {
            Glide.with(context).load(characterInfo.getProfileImgURL()).apply(RequestOptions.circleCropTransform().error(R.drawable.noimg)).into(holder.profile_imageview);
        } else {
            //프로필 이미지가 없으면 default 이미지 넣어줌
            Glide.with(context).load(R.drawable.noimg).apply(RequestOptions.circleCropTransform()).into(holder.profile_imageview);
        }

        //온라인 표시
        if (characterInfo.isOnline()) {
            holder.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_online));
        } else {
            holder.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_offline));
        }

        //길마일 경우만 테두리 표시
        if (characterInfo.getMunpagrade() == GUILD_MASTER) {
            holder.profile_border_imageview.setVisibility(View.VISIBLE);
        } else {
            holder.profile_border_imageview.setVisibility(View.INVISIBLE);
        }

        int item_margin_top = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_top);
        int item_margin_bottom = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_bottom);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, item_margin_top, 0, item_margin_bottom);
        holder.recyclerview_item.setLayoutParams(params);

        holder.message_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the message at the tap-time position rather than the bound item, so the
                // correct message opens after insertions have shifted rows.
                int position = holder.getAdapterPosition();

                if (position == RecyclerView.NO_POSITION) return;

                Talk.TalkMessage item = messageList.get(position);

                if (item == null) return;

                // Expiry is checked again at tap time, so a row bound just before the limit shows
                // a toast instead of opening once the period has passed.
                if (isExpiredMediaFile(item.getTimestamp())) {
                    Toast.makeText(context, context.getString(R.string.chatting_message_expired_media), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    final JSONObject jsonObject = new JSONObject(item.getPayload());

                    // The payload JSON goes to ShowMediaView together with the content type. The
                    // last argument is false for other senders' media and true in the right-side
                    // media handler.
                    ShowMediaView showMediaView = new ShowMediaView(context, jsonObject, item.getContentType(), false);
                    showMediaView.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // 프로필 사진 클릭 처리
        holder.profile_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();

                if (position == RecyclerView.NO_POSITION) return;

                final Talk.TalkMessage item = messageList.get(position);

                if (item != null && item.getUser() != null) {
                    CharacterProfileInfo characterInfo = null;

                    //caching 캐릭터 정보가 있는지 확인
                    if (characterInfoMap.containsKey(profile.getCharacterID())) {
                        characterInfo = characterInfoMap.get(profile.getCharacterID());
                    }

                    if (characterInfo == null) return;

                    ProfileDialog profileDialog = new ProfileDialog(context, characterInfo, false, listener);
                    profileDialog.show();
                }
            }
        });

    }

    /**
     * Binds another sender's deep-link message. It parses the first entry of the "link" array in
     * extraData to choose the button label and a type code, emphasises the linked name in the
     * payload, and styles the button by guild-master grade. The button tap logs the click and
     * forwards the type and raw extraData to the listener.
     */
    private void setViewHolder_Left_DeepLink(final ViewHolder_Left_DeepLink holder, int position) {
        final Talk.TalkMessage item = messageList.get(position);
        final Talk.TalkUser profile = item.getUser();

        if (context == null || item == null || profile == null || profile.getCharacterID() == null) return;

        CharacterProfileInfo characterInfo = null;

        //caching 캐릭터 정보가 있는지 확인
        if (characterInfoMap.containsKey(profile.getCharacterID())) {
            characterInfo = characterInfoMap.get(profile.getCharacterID());
        } else {
            // 정보가 없으면 new로 처리
            characterInfo = new CharacterProfileInfo(Profile.getCharacterValue(profile.getPlayerID(), profile.getCharacterID()));
            characterInfo.setAuthority(0);
        }

        // 프로필 영역 보이기
        holder.profile_view.setVisibility(View.VISIBLE);
        holder.profile_view_text.setVisibility(View.VISIBLE);

        // 시간 표시
        SimpleDateFormat messageDate = new SimpleDateFormat("a hh:mm");
        Date dateString = new Date(item.getTimestamp());

        if (characterInfo != null && !TextUtils.isEmpty(characterInfo.getNickname())) {
            if (characterInfo.getFaction() == 1) {
                holder.profile_group_textview.setVisibility(View.VISIBLE);
                holder.profile_group_textview.setTextColor(context.getResources().getColor(R.color.profile_dialog_group_text_color_blue));
            } else if (characterInfo.getFaction() == 2) {
                holder.profile_group_textview.setVisibility(View.VISIBLE);
                holder.profile_group_textview.setTextColor(context.getResources().getColor(R.color.profile_dialog_group_text_color_red));
            } else {
                holder.profile_group_textview.setVisibility(View.GONE);
            }
            holder.profile_group_textview.setText(MetaDataManager.getInstance().getMetaData("faction", characterInfo.getFaction()));

            StringBuilder builder = new StringBuilder();
            if (currentRoomType == 1) {
                builder.append("[").append(MetaDataManager.getInstance().getMetaData("munpagrade", characterInfo.getMunpagrade())).append("] ");
            } else {
                if (!TextUtils.isEmpty(characterInfo.getGuildName())) {
                    builder.append("[").append(characterInfo.getGuildName()).append("] ");
                }
            }

            if (characterInfo.getLevel() >= MainActivity.MAX_NORMAL_LEVEL) {
                builder.append(context.getString(R.string.level_ex)).append(" Lv.").append(characterInfo.getLevelEx()).append(" \u2022 ").append(MetaDataManager.getInstance().getMetaData("class", characterInfo.getJob()));
            } else {
                builder.append("Lv.").append(characterInfo.getLevel()).append(" \u2022 ").append(MetaDataManager.getInstance().getMetaData("class", characterInfo.getJob()));
            }

            holder.profile_info_textview.setText(builder.toString());
        } else {
            //ProfileInfo가 없을 경우
            characterInfo = new CharacterProfileInfo();
            characterInfo.setNickname(context.getString(R.string.unknown));

            holder.profile_group_textview.setText("");
            holder.profile_info_textview.setText("");
        }


        holder.profile_nickname_textview.setText(characterInfo.getNickname());
        holder.time_textview.setText(messageDate.format(dateString));

        if (!TextUtils.isEmpty(characterInfo.getProfileImgURL()) && !characterInfo.getNickname().equals(context.getString(R.string.unknown))) {
            Glide.with(context).load(characterInfo.getProfileImgURL()).apply(RequestOptions.circleCropTransform().error(R.drawable.noimg)).into(holder.profile_imageview);
        } else {
            //프로필 이미지가 없으면 default 이미지 넣어줌
            Glide.with(context).load(R.drawable.noimg).apply(RequestOptions.circleCropTransform()).into(holder.profile_imageview);
        }

        // 딥링크 종류: 0 = 파싱 실패, 1 = 게임, 2 = 아이템
        int deeplink_type = 0;
        try {
            // extraData is expected to look like {"link":[{"type":...,"name":...}]}. A missing key
            // or malformed text throws and skips the rest of this block, and the payload text is
            // then not set on this bind.
            JSONObject linkObject = new JSONObject(item.getExtraData());

            JSONObject jsonObject = linkObject.getJSONArray("link").getJSONObject(0);

            // Type "item" labels the button "learn more" and gives code 2. Any other type labels
            // it "run game" and gives code 1.
            if (jsonObject.getString("type").equals("item")) {
                holder.deeplink_button_textview.setText(context.getString(R.string.chatting_message_deeplink_learn_more));
                deeplink_type = 2;
            } else {
                holder.deeplink_button_textview.setText(context.getString(R.string.chatting_message_deeplink_running_game));
                deeplink_type = 1;
            }

            Log.d(TAG, "JSONObject: " + jsonObject);

            holder.message_view.setText(item.getPayload());

            // The spannable is built from the text just set, so the span offsets below line up
            // with the payload string.
            SpannableStringBuilder spannable = new SpannableStringBuilder(holder.message_view.getText());

            String itemName = jsonObject.getString("name");
            // Only the first occurrence of the linked name is emphasised. For example, payload
            // "Got Blade x2" with name "Blade" gives index 4, and the span covers offsets 4 to 9.
            // An index of -1 adds no span.
            int index = item.getPayload().indexOf(itemName);

            // Guild masters get the strong button background, gobtn_1 icon, white label and the
            // strong colour on the name. Others get the plain versions and the regular text
            // colour. Both variants bold the name.
            if(characterInfo.getMunpagrade() == GUILD_MASTER) {
                holder.deeplink_button.setBackgroundResource(R.drawable.shape_bubble_deeplink_button_strong);
                holder.deeplink_button_view.setBackgroundResource(R.drawable.deeplink_gobtn_1);
                holder.deeplink_button_textview.setTextColor(context.getResources().getColor(R.color.white));

                if (index >= 0) {
                    spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.chatting_message_deeplink_button_strong_color)), index, index + itemName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + itemName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                holder.deeplink_button.setBackgroundResource(R.drawable.shape_bubble_deeplink_button);
                holder.deeplink_button_view.setBackgroundResource(R.drawable.deeplink_gobtn_2);
                holder.deeplink_button_textview.setTextColor(context.getResources().getColor(R.color.chatting_message_text_color));

                if (index >= 0) {
                    spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.chatting_message_text_color)), index, index + itemName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                     spannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + itemName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }


            holder.message_view.setText(spannable);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        //온라인 표시
        if (characterInfo.isOnline()) {
            holder.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_online));
        } else {
            holder.profile_online_imageview.setBackground(context.getResources().getDrawable(R.drawable.shape_offline));
        }

        //길마일 경우만 테두리 표시
        if (MetaDataManager.getInstance().getMetaData("munpagrade", characterInfo.getMunpagrade()).equals(context.getString(R.string.master))) {
            // The border is decided by comparing the grade's metadata text with the master string,
            // not by the numeric GUILD_MASTER check used for the button above.
            holder.profile_border_imageview.setVisibility(View.VISIBLE);
        } else {
            holder.profile_border_imageview.setVisibility(View.INVISIBLE);
        }

        int item_margin_top = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_top);
        int item_margin_bottom = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_bottom);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, item_margin_top, 0, item_margin_bottom);
        holder.recyclerview_item.setLayoutParams(params);

        // The type code is copied into a final local because the anonymous click listener can
        // capture only effectively final values.
        final int sendDeepLinkType = deeplink_type;
        holder.deeplink_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 딥링크 로그 저장
                sendClickDeepLinkLog(sendDeepLinkType);
                // The log is sent before the listener acts on the link. The extraData passed along
                // is that of the item captured at bind time.
                listener.onDeepLink(sendDeepLinkType, item.getExtraData());
            }
        });


        // 프로필 사진 클릭 처리
        holder.profile_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();

                if (position == RecyclerView.NO_POSITION) return;

                final Talk.TalkMessage item = messageList.get(position);

                if (item != null && item.getUser() != null) {
                    CharacterProfileInfo characterInfo = null;

                    //caching 캐릭터 정보가 있는지 확인
                    if (characterInfoMap.containsKey(profile.getCharacterID())) {
                        characterInfo = characterInfoMap.get(profile.getCharacterID());
                    }

                    if (characterInfo == null) return;

                    ProfileDialog profileDialog = new ProfileDialog(context, characterInfo, false, listener);
                    profileDialog.show();
                }
            }
        });

    }

    /**
     * Records a deep-link tap. It fetches the cpid, gpid and cid session values through the
     * listener, adds the deep-link type code, and sends the map with Log.sendGameLog. The returned
     * map is changed in place before sending.
     */
    private void sendClickDeepLinkLog(int deepLinkType) {
        Set<String> keys = new HashSet<>();
        keys.add("cpid");
        keys.add("gpid");
        keys.add("cid");

        Map<String, Object> info = listener.getSessionInfoWithMap(keys);
        info.put("deeplink_type", deepLinkType);

        Log.sendGameLog(101, 3, "0", info);
    }

    /**
     * Binds the current character's text. Positions in the temp range show the pending payload
     * with a sending or failed indicator and a retry/delete menu. Confirmed positions show the
     * time, links, same-sender grouping and search highlighting.
     */
    private void setViewHolder_Right_Text(final ViewHolder_Right_Text holder, int position) {
        // Bubble, nipple, typeface and colour are reset up front because a recycled holder may
        // still carry the search styling from an earlier bind.
        holder.nipple_imageview.setBackgroundResource(R.drawable.nip_1);
        holder.message_view.setBackgroundResource(R.drawable.shape_bubble_right);
        holder.message_view.setTypeface(null, Typeface.NORMAL);
        holder.message_view.setTextColor(context.getResources().getColor(R.color.chatting_message_text_color));

        // A position at or past messageList.size() is a temp message when its offset fits
        // tempMessageList. For example, with 10 confirmed and 2 temp messages, position 11 reads
        // tempMessageList.get(1).
        if (position >= messageList.size() && tempMessageList.size() > (position - messageList.size())) {
            final TempMessage tempMessage = tempMessageList.get(position - messageList.size());

            // State 2 shows the failure icon and stops the spinner. State 1 and every other value
            // show the running spinner.
            if (tempMessage.getMessageState() == 1) {
                holder.sending_view.setVisibility(View.VISIBLE);
                holder.sending_fail_view.setVisibility(View.GONE);
                holder.sending_progress_animation.start();
            } else if (tempMessage.getMessageState() == 2) {
                holder.sending_view.setVisibility(View.GONE);
                holder.sending_fail_view.setVisibility(View.VISIBLE);
                holder.sending_progress_animation.stop();
            } else {
                holder.sending_view.setVisibility(View.VISIBLE);
                holder.sending_fail_view.setVisibility(View.GONE);
                holder.sending_progress_animation.start();
            }

            holder.nipple_imageview.setVisibility(View.VISIBLE);
            holder.message_view.setText(tempMessage.getPayload());
            // Pending messages have no server time yet, so the time label is hidden.
            holder.time_textview.setVisibility(View.GONE);

            holder.sending_fail_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();

                    if (position == RecyclerView.NO_POSITION) return;

                    // The temp entry is taken from the tap-time position, so the menu acts on the
                    // message now in this row.
                    final TempMessage tempMessage = tempMessageList.get(position - messageList.size());

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setItems(R.array.chatting_message_sending_fail_list, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Menu index 0 is resend and 1 is delete. Their labels come from the
                            // chatting_message_sending_fail_list array, so the order there must
                            // match these cases.
                            switch (which) {
                                case 0:
                                    // Resend first deletes the stored temp entry by its index and
                                    // then sends the same TempMessage again to a room ID built
                                    // from the tag.
                                    listener.dataDeleteTempMessage(currentRoomTag, tempMessage.getIndex());

                                    Talk.TalkRoomID roomID = new Talk.TalkRoomID();
                                    roomID.setRoomTag(currentRoomTag);

                                    listener.talkSendMessage(roomID, tempMessage);
                                    break;
                                case 1:
                                    listener.dataDeleteTempMessage(currentRoomTag, tempMessage.getIndex());
                                    break;
                            }
                        }
                    });
                    alert.show();
                }
            });
        } else {
            // Confirmed rows hide the sending views and stop the animation because this holder may
            // last have shown a pending message.
            holder.sending_view.setVisibility(View.GONE);
            holder.sending_fail_view.setVisibility(View.GONE);
            holder.sending_progress_animation.stop();

            final Talk.TalkMessage item = messageList.get(position);
            final Talk.TalkUser profile = item.getUser();

            if (context == null || item == null || profile == null || profile.getCharacterID() == null) return;

            holder.nipple_imageview.setVisibility(View.VISIBLE);

            // 시간 표시
            SimpleDateFormat messageDate = new SimpleDateFormat("a hh:mm");
            Date dateString = new Date(item.getTimestamp());

            holder.time_textview.setVisibility(View.VISIBLE);
            // Own messages also get the link method, so URLs in them open the in-app web view.
            holder.message_view.setMovementMethod(new MessageLinkMethod());
            holder.time_textview.setText(messageDate.format(dateString));
            holder.message_view.setText(item.getPayload());

            int item_margin_top = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_top);
            int item_margin_bottom = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_bottom);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, item_margin_top, 0, item_margin_bottom);
            holder.recyclerview_item.setLayoutParams(params);

            // grouping 처리
            if (position != 0
                    && messageList.get(position - 1).getMessageType() == 0
                    && messageList.get(position - 1).getUser() != null
                    && !TextUtils.isEmpty(messageList.get(position - 1).getUser().getCharacterID())
                    && profile.getCharacterID().equals(messageList.get(position - 1).getUser().getCharacterID())) {
                // Right-side grouping needs only a previous type-0 message from the same
                // character, with no content-type exclusions. Grouped rows hide just the nipple
                // and drop the top margin.
                holder.nipple_imageview.setVisibility(View.INVISIBLE);

                // chat message 간격을 위해서
                params.setMargins(0, 0, 0, item_margin_bottom);
                holder.recyclerview_item.setLayoutParams(params);
            }

            // 메시지 검색 처리
            if (item.getPayload() == null || TextUtils.isEmpty(searchKeyword) || (!item.getPayload().toLowerCase().contains(searchKeyword.toLowerCase()))) {
                // do nothing
            } else {
                holder.message_view.setBackgroundResource(R.drawable.shape_bubble_search);
                holder.message_view.setTextColor(context.getResources().getColor(R.color.white));
                // Own messages use nip_5 for the search look, where other senders' rows use nip_4.
                holder.nipple_imageview.setBackgroundResource(R.drawable.nip_5);

                holder.message_view.setTypeface(null, Typeface.BOLD);
            }
        }
    }

    /**
     * Binds the current character's sticker. Pending entries show the sticker file with the
     * sending or failed indicator and the same resend/delete menu as text. Confirmed entries show
     * the time and same-sender spacing.
     */
    private void setViewHolder_Right_Sticker(final ViewHolder_Right_Sticker holder, int position) {
        if (position >= messageList.size() && tempMessageList.size() > (position - messageList.size())) {
            final TempMessage tempMessage = tempMessageList.get(position - messageList.size());

            if (tempMessage.getMessageState() == 1) {
                holder.sending_view.setVisibility(View.VISIBLE);
                holder.sending_fail_view.setVisibility(View.GONE);
                holder.sending_progress_animation.start();
            } else if (tempMessage.getMessageState() == 2) {
                holder.sending_view.setVisibility(View.GONE);
                holder.sending_fail_view.setVisibility(android.view.View.VISIBLE);
                holder.sending_progress_animation.stop();
            } else {
                holder.sending_view.setVisibility(View.VISIBLE);
                holder.sending_fail_view.setVisibility(android.view.View.GONE);
                holder.sending_progress_animation.start();
            }

            // A pending sticker's payload is also the file name under the Emoticon folder, so it
            // looks the same before and after sending.
            String fileName = tempMessage.getPayload();
            setStickerView(holder.message_view, fileName);

            holder.time_textview.setVisibility(View.GONE);

            holder.sending_fail_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();

                    if (position == RecyclerView.NO_POSITION) return;

                    final TempMessage tempMessage = tempMessageList.get(position - messageList.size());

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setItems(R.array.chatting_message_sending_fail_list, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    listener.dataDeleteTempMessage(currentRoomTag, tempMessage.getIndex());

                                    Talk.TalkRoomID roomID = new Talk.TalkRoomID();
                                    roomID.setRoomTag(currentRoomTag);

                                    listener.talkSendMessage(roomID, tempMessage);

                                    break;
                                case 1:
                                    listener.dataDeleteTempMessage(currentRoomTag, tempMessage.getIndex());
                                    break;
                            }
                        }
                    });
                    alert.show();
                }
            });
        } else {
            holder.sending_view.setVisibility(View.GONE);
            holder.sending_fail_view.setVisibility(View.GONE);
            holder.sending_progress_animation.stop();

            final Talk.TalkMessage item = messageList.get(position);
            final Talk.TalkUser profile = item.getUser();

            if (context == null || item == null || profile == null || profile.getCharacterID() == null) return;

            // 시간 표시
            SimpleDateFormat messageDate = new SimpleDateFormat("a hh:mm");
            Date dateString = new Date(item.getTimestamp());

            holder.time_textview.setVisibility(View.VISIBLE);
            holder.time_textview.setText(messageDate.format(dateString));

            String fileName = item.getPayload();

            setStickerView(holder.message_view, fileName);

            int item_margin_top = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_top);
            int item_margin_bottom = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_bottom);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, item_margin_top, 0, item_margin_bottom);
            holder.recyclerview_item.setLayoutParams(params);

            // grouping 처리
            if (position != 0 && messageList.get(position - 1).getMessageType() == 0 && messageList.get(position - 1).getUser() != null
                    && !TextUtils.isEmpty(messageList.get(position - 1).getUser().getCharacterID()) && profile.getCharacterID().equals(messageList.get(position - 1).getUser().getCharacterID())) {

                // chat message 간격을 위해서
                params.setMargins(0, 0, 0, item_margin_bottom);
                holder.recyclerview_item.setLayoutParams(params);
            }
        }
    }

    /**
     * Binds the current character's image or video. Pending uploads get a per-state mix of
     * spinner, failure icon, cancel button and play overlay, with retry that either resends or
     * re-uploads. Confirmed messages show the live or expired thumbnail, time and running time.
     */
    private void setViewHolder_Right_Media(final ViewHolder_Right_Media holder, int position) {
        holder.message_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();

                if (position == RecyclerView.NO_POSITION) return;

                Talk.TalkMessage item = null;

                // The tap handler is attached before the branch below, so it serves both pending
                // and confirmed rows. A TempMessage can be stored in a Talk.TalkMessage variable
                // here, and its payload is opened the same way.
                if(position >= messageList.size() && tempMessageList.size() != 0 && tempMessageList.size() > (position - messageList.size())) {
                    item = tempMessageList.get(position - messageList.size());
                } else {
                    if(messageList.size() > position) {
                        item = messageList.get(position);
                    }

                    // Only confirmed media is checked for expiry. A pending item's age is not
                    // tested.
                    if(item != null && isExpiredMediaFile(item.getTimestamp())) {
                        Toast.makeText(context, context.getString(R.string.chatting_message_expired_media), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if (item == null) return;

                try {
                // The true flag marks the media as the current character's own. The left-side
                // handler passes false.
                final JSONObject jsonObject = new JSONObject(item.getPayload());

                //사진, 동영상에 따라서
                ShowMediaView showMediaView = new ShowMediaView(context, jsonObject, item.getContentType(), true);
                showMediaView.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // For pending media the running time is read from the temp payload when its "runningTime"
        // key exists. Otherwise the label is left empty.
        if (position >= messageList.size() && tempMessageList.size() > (position - messageList.size())) {
            final TempMessage tempMessage = tempMessageList.get(position - messageList.size());

            //run time
            holder.media_time_textview.setText("");
            try {
                JSONObject jsonObject = new JSONObject(tempMessage.getPayload());

                if (jsonObject.has("runningTime")) {
                    String runtime = jsonObject.getString("runningTime");
                    holder.media_time_textview.setText(runtime);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // State 1 shows only the spinner. States 2 and 4 show the failure icon, plus the play
            // overlay for content type 2. States 3 and 5 show the spinner with the cancel button.
            // Any other value shows the spinner alone.
            if (tempMessage.getMessageState() == 1) {
                holder.sending_view.setVisibility(View.VISIBLE);
                holder.sending_fail_view.setVisibility(View.GONE);
                holder.upload_cancel_view.setVisibility(View.GONE);
                holder.message_play_view.setVisibility(View.GONE);
                holder.sending_progress_animation.start();
            } else if (tempMessage.getMessageState() == 2) {
                holder.sending_view.setVisibility(View.GONE);
                holder.sending_fail_view.setVisibility(android.view.View.VISIBLE);
                holder.upload_cancel_view.setVisibility(View.GONE);

                if (tempMessage.getContentType() == 2) {
                    holder.message_play_view.setVisibility(View.VISIBLE);
                } else {
                    holder.message_play_view.setVisibility(View.GONE);
                }
                holder.sending_progress_animation.stop();
            } else if (tempMessage.getMessageState() == 3
                    || tempMessage.getMessageState() == 5) {
                holder.sending_view.setVisibility(View.VISIBLE);
                holder.sending_fail_view.setVisibility(View.GONE);
                holder.upload_cancel_view.setVisibility(View.VISIBLE);
                holder.message_play_view.setVisibility(View.GONE);

                holder.sending_progress_animation.start();
            } else if (tempMessage.getMessageState() == 4) {
                holder.sending_view.setVisibility(View.GONE);
                holder.sending_fail_view.setVisibility(android.view.View.VISIBLE);
                holder.upload_cancel_view.setVisibility(View.GONE);

                if (tempMessage.getContentType() == 2) {
                    holder.message_play_view.setVisibility(View.VISIBLE);
                } else {
                    holder.message_play_view.setVisibility(View.GONE);
                }

                holder.sending_progress_animation.stop();
            } else {
                holder.sending_view.setVisibility(View.VISIBLE);
                holder.sending_fail_view.setVisibility(View.GONE);
                holder.upload_cancel_view.setVisibility(View.GONE);
                holder.message_play_view.setVisibility(View.GONE);

                holder.sending_progress_animation.start();
            }

            // Pending media uses the same thumbnail loader as confirmed media, reading
            // thumbnailUrl or downloadUrl from the temp payload.
            setMediaView(holder.message_view, tempMessage);

            holder.time_textview.setVisibility(View.GONE);
            holder.sending_fail_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();

                    if (position == RecyclerView.NO_POSITION)
                        return;

                    Log.d(TAG, "tempMessageList: " + tempMessageList.size() + ", " + position + ", " + messageList.size());
                    // The temp index comes from the tap-time position minus the confirmed count,
                    // as in getItemViewType.
                    final TempMessage tempMessage = tempMessageList.get(position - messageList.size());

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setItems(R.array.chatting_message_sending_fail_list, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    listener.dataDeleteTempMessage(currentRoomTag, tempMessage.getIndex());

                                    Talk.TalkRoomID roomID = new Talk.TalkRoomID();
                                    roomID.setRoomTag(currentRoomTag);

                                    // A state-2 failure is resent as a message. Any other failed
                                    // state uploads the file again from the downloadUrl in the
                                    // payload, with the stored extraData.
                                    if (tempMessage.getMessageState() == 2) {
                                        listener.talkSendMessage(roomID, tempMessage);
                                    } else {
                                        //upload 실패한 media메시지시 다시 업로드 함
                                        try {
                                            JSONObject jsonObject = new JSONObject(tempMessage.getPayload());

                                            Uri fileUri = Uri.parse(jsonObject.getString("downloadUrl"));

                                            // Video uploads are typed with the fixed "video/mp4"
                                            // MIME, which getFileType maps to 3. Images use the
                                            // content resolver's MIME for the URI, so "image/png"
                                            // gives 1, "image/jpeg" gives 2, and an unknown type
                                            // gives -1.
                                            if (tempMessage.getContentType() == 2) {
                                                listener.talkContentUploadMediaFile(roomID, tempMessage.getExtraData(), fileUri, getFileType("video/mp4"), true);
                                            } else {
                                                listener.talkContentUploadMediaFile(roomID, tempMessage.getExtraData(), fileUri, getFileType(context.getContentResolver().getType(fileUri)), true);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    break;
                                case 1:
                                    listener.dataDeleteTempMessage(currentRoomTag, tempMessage.getIndex());
                                    break;
                            }
                        }
                    });
                    alert.show();
                }
            });
            holder.upload_cancel_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();

                    if (position == RecyclerView.NO_POSITION)
                        return;

                    Log.d(TAG, "cancelButton: " + tempMessageList.size() + ", " + position + ", " + messageList.size());

                    // Cancel acts only while the row is still in the temp range. It hands the
                    // TempMessage to requestUploadCancel and leaves removal of the row to the
                    // listener.
                    if (position >= messageList.size() && tempMessageList.size() != 0
                            && tempMessageList.size() > (position - messageList.size())) {
                        Log.d(TAG, "cancelbutton");
                        final TempMessage tempMessage = tempMessageList.get(position - messageList.size());

                        listener.requestUploadCancel(currentRoomTag, tempMessage);
                    }

                }
            });
        } else {
            // Confirmed rows hide every pending-state view and stop the animation, since the
            // holder may have been a pending upload before.
            holder.sending_view.setVisibility(View.GONE);
            holder.sending_fail_view.setVisibility(View.GONE);
            holder.upload_cancel_view.setVisibility(View.GONE);
            holder.sending_progress_animation.stop();

            final Talk.TalkMessage item = messageList.get(position);
            final Talk.TalkUser profile = item.getUser();

            if (context == null || item == null || profile == null || profile.getCharacterID() == null) return;

            // 시간 표시
            SimpleDateFormat messageDate = new SimpleDateFormat("a hh:mm");
            Date dateString = new Date(item.getTimestamp());

            holder.time_textview.setVisibility(View.VISIBLE);
            holder.time_textview.setText(messageDate.format(dateString));

            //media를 설정
            if (isExpiredMediaFile(item.getTimestamp())) {
                setExpiredMediaView(holder.message_view, item);
            } else {
                setMediaView(holder.message_view, item);
            }

            holder.media_time_textview.setText("");
            if (item.getContentType() == 2) {
                holder.message_play_view.setVisibility(View.VISIBLE);

                try {
                    JSONObject jsonObject = new JSONObject(item.getPayload());
                    // Unlike the left media row, this reads "runningTime" without a has() check. A
                    // payload without it throws, the exception is caught, and the label stays
                    // cleared.
                    String runtime = jsonObject.getString("runningTime");

                    holder.media_time_textview.setText(runtime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                holder.message_play_view.setVisibility(View.GONE);
            }

            holder.upload_cancel_view.setVisibility(View.GONE);

            int item_margin_top = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_top);
            int item_margin_bottom = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_bottom);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, item_margin_top, 0, item_margin_bottom);
            holder.recyclerview_item.setLayoutParams(params);

            // grouping 처리
            if (position != 0 && messageList.get(position - 1).getMessageType() == 0 && messageList.get(position - 1).getUser() != null
                    && !TextUtils.isEmpty(messageList.get(position - 1).getUser().getCharacterID()) && profile.getCharacterID().equals(messageList.get(position - 1).getUser().getCharacterID())) {

                // chat message 간격을 위해서
                params.setMargins(0, 0, 0, item_margin_bottom);
                holder.recyclerview_item.setLayoutParams(params);
            }
        }
    }

    /**
     * Binds the current character's deep-link message. The pending branch only sets the sending
     * indicator. The confirmed branch parses the first link entry like the left row, styles the
     * button from the current character's own cached grade, and wires the button to the log and
     * the listener.
     */
    private void setViewHolder_Right_DeepLink(final ViewHolder_Right_DeepLink holder, int position) {
        if (position >= messageList.size() && tempMessageList.size() > (position - messageList.size())) {
            final TempMessage tempMessage = tempMessageList.get(position - messageList.size());

            if (tempMessage.getMessageState() == 1) {
                holder.sending_view.setVisibility(View.VISIBLE);
                holder.sending_fail_view.setVisibility(View.GONE);
                holder.sending_progress_animation.start();
            } else if (tempMessage.getMessageState() == 2) {
                holder.sending_view.setVisibility(View.GONE);
                holder.sending_fail_view.setVisibility(android.view.View.VISIBLE);
                holder.sending_progress_animation.stop();
            } else {
                holder.sending_view.setVisibility(View.VISIBLE);
                holder.sending_fail_view.setVisibility(android.view.View.GONE);
                holder.sending_progress_animation.start();
            }

            holder.time_textview.setVisibility(View.GONE);
        } else {
            holder.sending_view.setVisibility(View.GONE);
            holder.sending_fail_view.setVisibility(View.GONE);
            holder.sending_progress_animation.stop();

            final Talk.TalkMessage item = messageList.get(position);
            final Talk.TalkUser profile = item.getUser();

            if (context == null || item == null || profile == null || profile.getCharacterID() == null) return;

            // 시간 표시
            SimpleDateFormat messageDate = new SimpleDateFormat("a hh:mm");
            Date dateString = new Date(item.getTimestamp());

            holder.time_textview.setVisibility(View.VISIBLE);
            holder.time_textview.setText(messageDate.format(dateString));

            // 딥링크 종류: 0 = 파싱 실패, 1 = 게임, 2 = 아이템
            int deeplink_type = 0;
            try {
                JSONObject linkObject = new JSONObject(item.getExtraData());

                JSONObject jsonObject = linkObject.getJSONArray("link").getJSONObject(0);

                if (jsonObject.getString("type").equals("item")) {
                    holder.deeplink_button_textview.setText(context.getString(R.string.chatting_message_deeplink_learn_more));
                    deeplink_type = 2;
                } else {
                    holder.deeplink_button_textview.setText(context.getString(R.string.chatting_message_deeplink_running_game));
                    deeplink_type = 1;
                }

                holder.message_view.setText(item.getPayload());

                SpannableStringBuilder spannable = new SpannableStringBuilder(holder.message_view.getText());

                String itemName = jsonObject.getString("name");
                int index = item.getPayload().indexOf(itemName);

                // Styling depends on the viewer's own profile from characterInfoMap. Without a
                // cached entry, the plain button style is used.
                CharacterProfileInfo characterInfo = characterInfoMap.get(selectCharacterID);

                if (characterInfo != null && MetaDataManager.getInstance().getMetaData("munpagrade", characterInfo.getMunpagrade()).equals(context.getString(R.string.master))) {
                    holder.deeplink_button.setBackgroundResource(R.drawable.shape_bubble_deeplink_button_strong);
                    holder.deeplink_button_view.setBackgroundResource(R.drawable.deeplink_gobtn_1);
                    holder.deeplink_button_textview.setTextColor(context.getResources().getColor(R.color.white));

                    if (index >= 0) {
                        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.chatting_message_deeplink_button_strong_color)), index, index + itemName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        spannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + itemName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    holder.deeplink_button.setBackgroundResource(R.drawable.shape_bubble_deeplink_button);
                    holder.deeplink_button_view.setBackgroundResource(R.drawable.deeplink_gobtn_2);
                    holder.deeplink_button_textview.setTextColor(context.getResources().getColor(R.color.chatting_message_text_color));

                    if (index >= 0) {
                        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.chatting_message_text_color)), index, index + itemName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        spannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + itemName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                holder.message_view.setText(spannable);

            } catch (JSONException e) {
                e.printStackTrace();
            }


            int item_margin_top = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_top);
            int item_margin_bottom = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_bottom);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, item_margin_top, 0, item_margin_bottom);
            holder.recyclerview_item.setLayoutParams(params);

            // grouping 처리
            if (position != 0 && messageList.get(position - 1).getMessageType() == 0 && messageList.get(position - 1).getUser() != null
                    && !TextUtils.isEmpty(messageList.get(position - 1).getUser().getCharacterID()) && profile.getCharacterID().equals(messageList.get(position - 1).getUser().getCharacterID())) {

                // chat message 간격을 위해서
                params.setMargins(0, 0, 0, item_margin_bottom);
                holder.recyclerview_item.setLayoutParams(params);
            }

            // The click handler logs the type code and passes the bound item's extraData to
            // onDeepLink, as on the left side.
            final int sendDeepLinkType = deeplink_type;
            holder.deeplink_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 딥링크 로그 저장
                    sendClickDeepLinkLog(sendDeepLinkType);

                    listener.onDeepLink(sendDeepLinkType, item.getExtraData());
                }
            });
        }
    }

    /**
     * Builds join and leave lines. It resolves the sender's nickname the same way as message rows
     * and picks the guild or plain wording by room type. It tightens the spacing when the previous
     * row was also a join or leave line.
     */
    private void setViewHolder_System(ViewHolder_System viewHolder_system, int position) {
        Talk.TalkMessage item = messageList.get(position);

        if (context == null || item == null || item.getUser() == null) return;

        Talk.TalkUser profile = item.getUser();

        CharacterProfileInfo characterInfo = null;
        String message = null;

        //caching 캐릭터 정보가 있는지 확인
        if (characterInfoMap.containsKey(profile.getCharacterID())) {
            characterInfo = characterInfoMap.get(profile.getCharacterID());
        } else {
            // 정보가 없으면 new로 처리
            characterInfo = new CharacterProfileInfo(Profile.getCharacterValue(profile.getPlayerID(), profile.getCharacterID()));
            characterInfo.setAuthority(0);
        }

        // A missing profile or nickname falls back to the unknown string, so the formatted line
        // still has a name.
        if (characterInfo == null || TextUtils.isEmpty(characterInfo.getNickname())) {
            characterInfo = new CharacterProfileInfo();
            characterInfo.setNickname(context.getString(R.string.unknown));
        }

        // Message type 1 uses the join text. Any other type reaching here, which getItemViewType
        // limits to 2, uses the leave text. Each text is formatted with the nickname.
        if (item.getMessageType() == 1) {
            if (currentRoomType == 1) {
                message = String.format(context.getString(R.string.chatting_message_guild_system_join), characterInfo.getNickname());
            } else {
                message = String.format(context.getString(R.string.chatting_message_system_join), characterInfo.getNickname());
            }
        } else {
            if (currentRoomType == 1) {
                message = String.format(context.getString(R.string.chatting_message_guild_system_leave), characterInfo.getNickname());
            } else {
                message = String.format(context.getString(R.string.chatting_message_system_leave), characterInfo.getNickname());
            }
        }

        viewHolder_system.message_view.setText(message);

        int item_margin_top = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_top);
        int item_margin_bottom = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_bottom);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, item_margin_top, 0, item_margin_bottom);
        viewHolder_system.recyclerview_item.setLayoutParams(params);

        // grouping 처리
        if (position != 0 && (messageList.get(position - 1).getMessageType() == 1 || messageList.get(position - 1).getMessageType() == 2)) {

            // chat message 간격을 위해서
            params.setMargins(0, 0, 0, item_margin_bottom);
            // Consecutive join/leave lines drop their top margin so a run of them forms a compact
            // block.
            viewHolder_system.recyclerview_item.setLayoutParams(params);
        }

        viewHolder_system.message_view.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Shows the fixed unread-marker text. Nothing from the message besides its presence is used.
     */
    private void setViewHolder_System_Unread(ViewHolder_System_Unread viewHolder_system_line, int position) {
        Talk.TalkMessage item = messageList.get(position);

        if (context == null || item == null) return;

        viewHolder_system_line.message_view.setText(context.getString(R.string.chatting_message_unread_message));

        viewHolder_system_line.message_view.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Shows the payload, which is expected to be pre-formatted divider text, with a normal
     * typeface.
     */
    private void setViewHolder_System_Time(ViewHolder_System_Time viewHolder_system_line, int position) {
        Talk.TalkMessage item = messageList.get(position);

        if (context == null || item == null) return;

        viewHolder_system_line.message_view.setText(item.getPayload());

        viewHolder_system_line.message_view.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Binds a notice as a left bubble with a fixed b_s avatar, no sender lookup, link handling and
     * search highlighting. Notices are not grouped and have no profile tap.
     */
    private void setViewHolder_Notice(final ViewHolder_Notice holder, int position) {
        final Talk.TalkMessage item = messageList.get(position);
        final Talk.TalkUser profile = item.getUser();

        if (context == null || item == null || profile == null || profile.getCharacterID() == null) return;

        // 프로필 영역 보이기
        holder.profile_view.setVisibility(View.VISIBLE);
        holder.profile_view_text.setVisibility(View.VISIBLE);
        holder.nipple_imageview.setVisibility(View.VISIBLE);

        // 시간 표시
        SimpleDateFormat messageDate = new SimpleDateFormat("a hh:mm");
        Date dateString = new Date(item.getTimestamp());

        holder.time_textview.setText(messageDate.format(dateString));
        holder.message_view.setMovementMethod(new MessageLinkMethod());
        holder.message_view.setText(item.getPayload());

        // The notice avatar is a bundled drawable, circle-cropped like member avatars.
        Glide.with(context).load(R.drawable.b_s).apply(RequestOptions.circleCropTransform()).into(holder.profile_imageview);
        holder.message_view.setBackgroundResource(R.drawable.shape_bubble_left);
        holder.message_view.setTextColor(context.getResources().getColor(R.color.chatting_message_text_color));
        holder.nipple_imageview.setBackgroundResource(R.drawable.nip_3);

        int item_margin_top = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_top);
        int item_margin_bottom = (int) context.getResources().getDimension(R.dimen.recyclerview_item_margin_bottom);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, item_margin_top, 0, item_margin_bottom);
        holder.recyclerview_item.setLayoutParams(params);

        // 메시지 검색 처리
        holder.message_view.setTypeface(null, Typeface.NORMAL);

        if (item.getPayload() == null || TextUtils.isEmpty(searchKeyword) || (!item.getPayload().toLowerCase().contains(searchKeyword.toLowerCase()))) {
            // do nothing
        } else {
            holder.message_view.setBackgroundResource(R.drawable.shape_bubble_search);
            holder.message_view.setTextColor(context.getResources().getColor(R.color.white));
            holder.nipple_imageview.setBackgroundResource(R.drawable.nip_4);

            holder.message_view.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Blocked rows need no content because their view was hidden when the holder was created. This
     * only performs the same early checks as the other binds.
     */
    private void setViewHolder_System_Blocked(ViewHolder_System_Blocked viewHolder_system_line, int position) {
        Talk.TalkMessage item = messageList.get(position);

        if (context == null || item == null) return;
    }

    /**
     * Updates the empty-state view and then picks the fill method by the holder's class. Each
     * class maps one-to-one to a view type from onCreateViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder" + getItemCount());

        // The empty-state view is refreshed on each bind. deleteTempMessage shows it directly when
        // the count drops to zero, because with zero items RecyclerView has no row to bind.
        if(getItemCount() > 0) {
            noMessageLayout.setVisibility(View.GONE);
        } else {
            noMessageLayout.setVisibility(View.VISIBLE);
        }

        if (holder instanceof ViewHolder_Left_Text) {
            ViewHolder_Left_Text viewHolder_left_text = (ViewHolder_Left_Text) holder;

            setViewHolder_Left_Text(viewHolder_left_text, position);
        } else if (holder instanceof ViewHolder_Left_Sticker) {
            ViewHolder_Left_Sticker viewHolder_left_sticker = (ViewHolder_Left_Sticker) holder;

            setViewHolder_Left_Sticker(viewHolder_left_sticker, position);
        } else if (holder instanceof ViewHolder_Left_Media) {
            ViewHolder_Left_Media viewHolder_left_media = (ViewHolder_Left_Media) holder;

            setViewHolder_Left_Media(viewHolder_left_media, position);
        } else if (holder instanceof ViewHolder_Left_DeepLink) {
            ViewHolder_Left_DeepLink viewHolder_left_deepLink = (ViewHolder_Left_DeepLink) holder;

            setViewHolder_Left_DeepLink(viewHolder_left_deepLink, position);
        } else if (holder instanceof ViewHolder_Right_Text) {
            ViewHolder_Right_Text viewHolder_right_text = (ViewHolder_Right_Text) holder;

            setViewHolder_Right_Text(viewHolder_right_text, position);
        } else if (holder instanceof ViewHolder_Right_Sticker) {
            ViewHolder_Right_Sticker viewHolder_right_sticker = (ViewHolder_Right_Sticker) holder;

            setViewHolder_Right_Sticker(viewHolder_right_sticker, position);
        } else if (holder instanceof ViewHolder_Right_Media) {
            ViewHolder_Right_Media viewHolder_right_media = (ViewHolder_Right_Media) holder;

            setViewHolder_Right_Media(viewHolder_right_media, position);
        } else if (holder instanceof ViewHolder_Right_DeepLink) {
            ViewHolder_Right_DeepLink viewHolder_right_deepLink = (ViewHolder_Right_DeepLink) holder;

            setViewHolder_Right_DeepLink(viewHolder_right_deepLink, position);
        } else if (holder instanceof ViewHolder_System) {
            ViewHolder_System viewHolder_system = (ViewHolder_System) holder;

            setViewHolder_System(viewHolder_system, position);
        } else if (holder instanceof ViewHolder_System_Unread) {
            ViewHolder_System_Unread viewHolder_system_line = (ViewHolder_System_Unread) holder;

            setViewHolder_System_Unread(viewHolder_system_line, position);
        } else if (holder instanceof ViewHolder_System_Time) {
            ViewHolder_System_Time viewHolder_system_line = (ViewHolder_System_Time) holder;

            setViewHolder_System_Time(viewHolder_system_line, position);
        } else if (holder instanceof ViewHolder_Notice) {
            ViewHolder_Notice viewHolder_notice = (ViewHolder_Notice) holder;

            setViewHolder_Notice(viewHolder_notice, position);
        } else if (holder instanceof ViewHolder_System_Blocked) {
            ViewHolder_System_Blocked viewHolder_system_line = (ViewHolder_System_Blocked) holder;

            setViewHolder_System_Blocked(viewHolder_system_line, position);
        }
    }

    /**
     * Classifies a position. Temp positions are always own rows chosen by content type alone.
     * Confirmed messages go first through blocked, system and notice checks, then are split by
     * whether the sender is the current character, and finally by content type and any deep-link
     * data.
     */
    @Override
    public int getItemViewType(int position) {
        // Temp messages map content type 0 to text, 8 to sticker and 1 or 2 to media. Anything
        // else falls back to text, so a pending entry never gets a deep-link row.
        if (position >= messageList.size() && tempMessageList.size() > (position - messageList.size())) {
            TempMessage tempMessage = tempMessageList.get(position - messageList.size());

            if (tempMessage.getContentType() == 0) {
                return VIEW_TYPE_RIGHT_TEXT;
            } else if (tempMessage.getContentType() == 8) {
                return VIEW_TYPE_RIGHT_STICKER;
            } else if (tempMessage.getContentType() == 1 || tempMessage.getContentType() == 2) {
                return VIEW_TYPE_RIGHT_MEDIA;
            } else {
                return VIEW_TYPE_RIGHT_TEXT;
            }
        }

        Talk.TalkMessage item = messageList.get(position);
        if (item == null)
            return VIEW_TYPE_LEFT_TEXT;
        else {
            // The blocked check comes before every other test, so a blocked system line or notice
            // is hidden as well.
            if(item.isBlocked()) {
                return VIEW_TYPE_BLOCKED;
            } else if (item.getMessageType() == 1 || item.getMessageType() == 2) {
                // Message types 1 and 2 are join/leave lines. 100000 and 100001 are the time and
                // unread dividers. 4 is a notice. Other message types fall through to the
                // sender-based checks.
                return VIEW_TYPE_SYSTEM;
            } else if (item.getMessageType() == 100000) {
                return VIEW_TYPE_SYSTEM_TIME;
            } else if (item.getMessageType() == 100001) {
                return VIEW_TYPE_SYSTEM_UNREAD;
            } else if (item.getMessageType() == 4) {
                return VIEW_TYPE_NOTICE;
            } else if (item.getUser() != null) {
                String characterId = item.getUser().getCharacterID();

                // An own message needs a non-empty sender ID equal to selectCharacterID. Anything
                // else, including an empty ID, is drawn as another sender's row.
                if (!TextUtils.isEmpty(characterId) && characterId.equals(selectCharacterID)) {
                    if (item.getContentType() == 0) {
                        try {
                            // Text messages become deep-link rows when extraData has a "link"
                            // array. For an "item" link, only detailTypes accepted by
                            // isItemDeepLink qualify. For example, "ring" gives a deep-link row,
                            // while an unlisted item type stays plain text. Any non-item link type
                            // is always a deep-link row.
                            JSONObject jsonObject = new JSONObject(item.getExtraData());
                            if(jsonObject.has("link")) {
                                JSONObject linkObject = jsonObject.getJSONArray("link").getJSONObject(0);

                                if (linkObject.getString("type").equals("item")) {
                                    if (isItemDeepLink(linkObject.getString("detailType"))) {
                                        return VIEW_TYPE_RIGHT_DEEPLINK;
                                    } else {
                                        return VIEW_TYPE_RIGHT_TEXT;
                                    }
                                } else {
                                    return VIEW_TYPE_RIGHT_DEEPLINK;
                                }
                            } else {
                                return VIEW_TYPE_RIGHT_TEXT;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached after a JSON error in extraData, such as malformed text or a
                        // link entry missing "type". The message is then shown as plain text.
                        return VIEW_TYPE_RIGHT_TEXT;
                    } else if (item.getContentType() == 8) {
                        return VIEW_TYPE_RIGHT_STICKER;
                    } else if (item.getContentType() == 1 || item.getContentType() == 2) {
                        return VIEW_TYPE_RIGHT_MEDIA;
                    } else {
                        return VIEW_TYPE_RIGHT_TEXT;
                    }
                } else {
                    if (item.getContentType() == 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(item.getExtraData());
                            if(jsonObject.has("link")) {
                                JSONObject linkObject = jsonObject.getJSONArray("link").getJSONObject(0);

                                if (linkObject.getString("type").equals("item")) {

                                    if (isItemDeepLink(linkObject.getString("detailType"))) {
                                        return VIEW_TYPE_LEFT_DEEPLINK;
                                    } else {
                                        return VIEW_TYPE_LEFT_TEXT;
                                    }
                                } else {
                                    return VIEW_TYPE_LEFT_DEEPLINK;
                                }
                            } else {
                                return VIEW_TYPE_LEFT_TEXT;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Same plain-text fallback for other senders' messages whose extraData
                        // fails to parse.
                        return VIEW_TYPE_LEFT_TEXT;
                    } else if (item.getContentType() == 8) {
                        return VIEW_TYPE_LEFT_STICKER;
                    } else if (item.getContentType() == 1 || item.getContentType() == 2) {
                        return VIEW_TYPE_LEFT_MEDIA;
                    } else {
                        return VIEW_TYPE_LEFT_TEXT;
                    }
                }
            }
        }

        // Reached only for a non-null message with no user that is not blocked, system or notice.
        // It is drawn as another sender's text, and that bind returns early because the profile is
        // null.
        return VIEW_TYPE_LEFT_TEXT;
    }

    /**
     * Lists the item detail types that get a deep-link row. These are weapon, accessories and
     * their _sub variants, belt and glove, bopae1 to bopae8, outfit, caps and pet. Anything else,
     * including case variants such as "Weapon", returns false.
     */
    private boolean isItemDeepLink(String itemType) {
        boolean result;

        switch (itemType) {
            case "weapon":
            case "necklace":
            case "earring":
            case "earring_sub":

            case "ring":
            case "ring_sub":

            case "bracelet":
            case "bracelet_sub":
            case "belt":
            case "glove":

            case "bopae1":
            case "bopae2":
            case "bopae3":
            case "bopae4":
            case "bopae5":
            case "bopae6":
            case "bopae7":
            case "bopae8":

            case "outfit":
            case "caps":
            case "pet":
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Loads a sticker image from the app's internal files. The sticker placeholder shows while
     * loading and stays when the file is missing or unreadable.
     */
    private void setStickerView(ImageView view, String fileName) {

        // Stickers are read from getFilesDir()/Emoticon, so the file named in the payload must
        // already be there.
        String path = context.getFilesDir() + "/Emoticon";

        File file = new File(path, fileName);

        Glide.with(context).load(file).apply(new RequestOptions().placeholder(R.drawable.sticker_placeholder).error(R.drawable.sticker_placeholder)).into(view);
    }

    /**
     * Loads a media message's thumbnail and resizes the image view to the thumbnail's aspect
     * ratio. After a successful load the fragment is asked to re-scroll, so later rows are not
     * pushed out of view by the height change.
     */
    private void setMediaView(final ImageView view, Talk.TalkMessage message) {
        // json 처리
        if (message == null) return;

        int placeholder_id;

        // Content type 1 uses the image placeholder. Every other type, in practice video, uses the
        // video placeholder.
        if (message.getContentType() == 1) {
            placeholder_id = R.drawable.thumbnail_image;
        } else {
            placeholder_id = R.drawable.thumbnail_video;
        }

        String url = "";
        String thumbnail = "";

        try {
            JSONObject jsonObject = new JSONObject(message.getPayload());

            // thumbnailUrl is read first, so a payload missing it throws before downloadUrl is
            // read, and both stay empty.
            thumbnail = jsonObject.getString("thumbnailUrl");
            url = jsonObject.getString("downloadUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no thumbnail the full downloadUrl is loaded instead. For images this shows the
        // picture itself.
        if(TextUtils.isEmpty(thumbnail)) {
            thumbnail = url;
        }

        Log.d(TAG, "setMediaView: " + thumbnail + ", " + url);

        // Thumbnails get 7-pixel rounded corners and are fitted within the view, with the type
        // placeholder used while loading and on error.
        Glide.with(context).load(thumbnail).apply(new RequestOptions().transform(new RoundedCorners(7)).placeholder(placeholder_id).error(placeholder_id).optionalFitCenter()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Failure clears Glide's memory cache and sets the view to wrap its content before
                // rebinding every row.
                Glide.get(context).clearMemory();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);

                notifyDataSetChanged();
                // Returning true marks the failure as handled. Glide then does not apply the error
                // drawable to the target.
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // The new height keeps the image's proportions at the view's set width. A 600 px
                // wide view with a 300×200 thumbnail becomes 600×200/300 = 400 px tall.
                int width = resource.getIntrinsicWidth();
                int height = resource.getIntrinsicHeight();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
                params.height = (params.width*height)/width;

                view.setLayoutParams(params);

                fragment.scrollToPositionWithOffset();

                // Returning false lets Glide set the drawable on the view itself after the resize.
                return false; // allow glide handle this
            }
        }).into(view);
    }

    /**
     * Shows the expired placeholder for a media message, picked by content type like setMediaView.
     * The view is sized to the placeholder drawable's aspect ratio, and the fragment is asked to
     * re-scroll.
     */
    private void setExpiredMediaView(final ImageView view, Talk.TalkMessage message) {
        int placeholder_id;

        if (message.getContentType() == 1) {
            placeholder_id = R.drawable.thumbnail_image_expired;
        } else {
            placeholder_id = R.drawable.thumbnail_video_expired;
        }

        // The resource ID itself is loaded, so the placeholder is both the image and its
        // loading/error fallback.
        Glide.with(context).load(placeholder_id).apply(new RequestOptions().placeholder(placeholder_id).error(placeholder_id)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

                view.setLayoutParams(params);
                // Returning false here, unlike setMediaView, lets Glide apply the error drawable.
                // It also does not trigger a full rebind.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                int width = resource.getIntrinsicWidth();
                int height = resource.getIntrinsicHeight();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
                params.height = (params.width*height)/width;

                view.setLayoutParams(params);

                fragment.scrollToPositionWithOffset();

                return false; // allow glide handle this
            }
        }).into(view);
    }

    /**
     * Age is compared in milliseconds. The 24L forces long arithmetic, since 30 days is
     * 2,592,000,000 ms and would overflow int. With the default 7 days, the limit is 604,800,000
     * ms.
     */
    private boolean isExpiredMediaFile(long timestamp) {
        return (System.currentTimeMillis() - timestamp) > (talkMediaStoragePeriod * 24L * 3600 * 1000);
    }

    /**
     * Maps a MIME type to the upload file-type code. Any "video" MIME gives 3, "png" gives 1 and
     * "jpeg" gives 2, checked in that order. Null or anything else gives -1.
     */
    private int getFileType(String mimeType) {
        int fileType = -1;

        if (mimeType != null) {
            if (mimeType.contains("video")) {
                fileType = 3;
            } else if (mimeType.contains("png")) {
                fileType = 1;
            } else if (mimeType.contains("jpeg")) {
                fileType = 2;
            }

        }

        return  fileType;
    }

    /**
     * Confirmed plus pending messages. Temp rows always occupy the tail of the adapter.
     */
    @Override
    public int getItemCount() {
        return messageList.size() + tempMessageList.size();
    }

    /**
     * Counts confirmed messages only. Callers can use it to convert between adapter positions and
     * temp indexes.
     */
    public int getTalkMessageCount() {
        return messageList.size();
    }

    /**
     * Returns the temp entry at a temp-list index, not an adapter position. It returns null when
     * the list is empty or the index is at or past its size.
     */
    public TempMessage getTempMessage(int position) {
        if(tempMessageList == null || tempMessageList.size() == 0) return null;
        if(tempMessageList.size() <= position) return null;

        return tempMessageList.get(position);
    }

    /**
     * Returns the confirmed message at a position, or null when the list is empty or the position
     * is negative or past the end.
     */
    public Talk.TalkMessage getTalkMessage(int position) {
        if(messageList == null || messageList.size() == 0 || position < 0) return null;
        if(messageList.size() <= position) return null;

        return messageList.get(position);
    }

    /**
     * Adds a page of confirmed messages. With isReverse the page is appended after the current
     * ones. Otherwise it is reversed in place and placed at the top. For example, existing [C, D]
     * plus page [B, A] with isReverse false becomes [A, B, C, D]. Null or empty pages are ignored.
     */
    public void insertMessageList(List<Talk.TalkMessage> insertTalkMessageList, boolean isReverse) {
        if(insertTalkMessageList == null || insertTalkMessageList.size() == 0) return;
        if(isReverse) {
            int previousSize = messageList.size();

            messageList.addAll(insertTalkMessageList);

            notifyItemRangeInserted(previousSize, insertTalkMessageList.size());
        } else {
            // Collections.reverse modifies the caller's list itself, so the caller sees the
            // reversed order afterwards.
            Collections.reverse(insertTalkMessageList);
            messageList.addAll(0, insertTalkMessageList);

            notifyItemRangeInserted(0, insertTalkMessageList.size());
        }
    }

    /**
     * Replaces all confirmed messages, reversing the given list in place unless isReverse is set.
     * The pending list is kept, and every row is rebound.
     */
    public void setMessageList(List<Talk.TalkMessage> insertTalkMessageList, boolean isReverse) {
        messageList.clear();

        if(!isReverse) Collections.reverse(insertTalkMessageList);

        messageList.addAll(insertTalkMessageList);
        notifyDataSetChanged();
    }

    /**
     * Empties both confirmed and pending lists and rebinds. The empty-state view is not changed
     * here because onBindViewHolder has no rows to run on.
     */
    public void clearMessageList() {
        messageList.clear();
        tempMessageList.clear();

        notifyDataSetChanged();
    }

    /**
     * Replaces every pending entry with the given list and rebinds all rows, since temp positions
     * depend on the list contents.
     */
    public void setTempMessageList(List<TempMessage> insertTempMessageList) {
        tempMessageList.clear();

        tempMessageList.addAll(insertTempMessageList);
        notifyDataSetChanged();
    }

    /**
     * Appends a pending message as the last adapter row. With 10 confirmed and 2 already pending,
     * the new entry is position 12.
     */
    public void insertTempMessage(TempMessage tempMessage) {
        tempMessageList.add(tempMessage);
        notifyItemInserted(messageList.size() + tempMessageList.size() - 1);
    }

    /**
     * Moves a pending entry to the end of the temp list. With 4 entries and position 1, the item
     * is removed, then added at index 3, which is now the end. The move is reported in adapter
     * positions by adding the confirmed count, so 11 to 13 when 10 messages are confirmed.
     */
    public void moveTempMessageEnd(int position) {
        int endPosition = tempMessageList.size() - 1;

        if (position == endPosition) {
            return;
        }

        TempMessage tempMessage = tempMessageList.remove(position);
        tempMessageList.add(endPosition, tempMessage);

        notifyItemMoved(position + messageList.size(), endPosition + messageList.size());
    }

    /**
     * Removes a pending entry by temp index. It asks RecyclerView to rebind from that adapter
     * position onward, so the rows that shifted up are redrawn. It shows the empty-state view
     * directly when nothing remains.
     */
    public void deleteTempMessage(int position) {
        tempMessageList.remove(position);
        notifyItemRemoved(messageList.size() + position);
        notifyItemRangeChanged(messageList.size() + position, getItemCount());

        if(getItemCount() == 0) {
            noMessageLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps in an updated pending entry, such as a state change, and rebinds only that row at the
     * confirmed count plus the temp index.
     */
    public void changeTempMessage(int position, TempMessage tempMessage) {
        tempMessageList.set(position, tempMessage);
        notifyItemChanged(messageList.size() + position);
    }

    /**
     * Finds a pending message by its stored index and returns its temp-list position, or -1 if
     * absent. Null entries are skipped without being counted.
     */
    public int getTempMessagePosition(long index) {
        int count = 0;

        for (TempMessage tempMessage : tempMessageList) {
            if (tempMessage == null) continue;

            if (tempMessage.getIndex() == index) {
                return count;
            }

            count++;
        }

        return -1;
    }

    /**
     * Merges fetched profiles into the cache, with new entries replacing old ones for the same ID.
     * It then rebinds every row so names, grades and avatars update.
     */
    public void addCharacterInfoMap(Map<String, CharacterProfileInfo> map) {
        characterInfoMap.putAll(map);
        notifyDataSetChanged();
    }

    /**
     * Updates the online flag of a cached character. Unknown characters are ignored. No notify is
     * sent, so the online dot changes on the next bind.
     */
    public void modifyCharacterInfoMap(Talk.TalkUser talkUser, boolean online) {
        if (talkUser == null) return;

        if (characterInfoMap.containsKey(talkUser.getCharacterID())) {
            CharacterProfileInfo characterProfileInfo = characterInfoMap.get(talkUser.getCharacterID());

            if (characterProfileInfo == null) return;

            characterProfileInfo.setOnline(online);

            // The entry is stored again under the ID reported by the profile object, not the ID
            // from talkUser.
            characterInfoMap.put(characterProfileInfo.getCharacterId(), characterProfileInfo);
        }
    }

    /**
     * Returns the cached profile for a character ID, or null when it is not cached.
     */
    public CharacterProfileInfo getCharacterInfoMap(String characterId) {
        CharacterProfileInfo info = characterInfoMap.get(characterId);

        return info;
    }


}
