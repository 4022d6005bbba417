/*
 * Binds a list of chat messages to RecyclerView rows, giving each row one of six view types and
 * filling the holder class that matches it. getItemViewType picks the type from the message type,
 * from the sender's character ID compared with the local ID read at construction, from the content
 * type and from the row before it; onCreateViewHolder inflates the layout and onBindViewHolder
 * fills it. Bound rows pass user actions back through the fragment's interaction listener: resend,
 * cancel, upload cancel, permission requests, image readiness and the deeplink check. The context
 * field is captured when holders are created and is shared by binding, image loading and dialogs.
 * searchMessageMap, when set, decides which text rows are highlighted.
 */
package com.zalvovan.bnsmw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;
import com.zalvovan.bnsmw.webview.RevolutionFragment;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.CommonWebViewConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag for the image and emoticon traces. Several other log calls in this class pass
     * literal tag strings instead, so filtering on this tag alone does not show every message the
     * adapter logs.
     */
    private final String TAG = MessageRecyclerAdapter.class.getSimpleName();

    /**
     * Backing list, stored as the caller's reference and read by position in every method. Entries
     * may be null: getItemViewType gives them the left layout and onBindViewHolder leaves them
     * unbound. Because the adapter keeps the reference, a caller that changes the list must notify
     * the adapter, as RecyclerView requires.
     */
    private List<Talk.TalkMessage> messageList;
    /**
     * Character ID of the local user, read once in the constructor. getItemViewType sends messages
     * whose profile ID equals it to the right-hand layout. It defaults to an empty string when the
     * preference is missing.
     */
    private String selectCharacterId;
    /**
     * Assigned from the parent view in onCreateViewHolder, so it is null until the first holder is
     * created. RecyclerView always creates a holder before it binds one, which is why
     * onBindViewHolder, setImageView and the click dialogs can read it.
     */
    private Context context;
    /**
     * Null outside search mode. When it is set, only its keys are consulted: a text row whose
     * message index is a key gets the highlighted bubble and bold text.
     */
    private Map<Long, Talk.TalkMessage> searchMessageMap;
    /**
     * Receives every user action and image-load event raised from a row. No shown use checks it
     * for null, so the constructor needs a non-null listener.
     */
    private ChattingMessageFragment.OnFragmentInteractionListener mCallback;
    /**
     * Passed back to the listener with the image-ready, resend and cancel events, so the listener
     * knows which fragment the row belongs to.
     */
    private ChattingMessageFragment fragment;

    /**
     * Reports the outcome of one setImageView request. The value is false after Glide fails, and
     * true after the drawable is ready and the view has been resized to fit it.
     */
    private interface OnLoadImageListener {
        void onLoad(boolean success);
    }

    // 왼쪽
    public static final int VIEW_TYPE_MESSAGE_LEFT = 0;
    // 오른쪽(본인)
    public static final int VIEW_TYPE_MESSAGE_RIGHT = 2;
    // 왼쪽(프로필 없음)
    public static final int VIEW_TYPE_MESSAGE_LEFT_NOPROFILE = 1;
    // 시스템
    public static final int VIEW_TYPE_MESSAGE_SYSTEM = 3;
    // 시스템, 여기까지 읽으셨습니다.
    public static final int VIEW_TYPE_MESSAGE_SYSTEM_NOREAD = 4;
    // 시스템, 시간
    public static final int VIEW_TYPE_MESSAGE_SYSTEM_TIME = 5;


    /**
     * Stores the list and the collaborators by reference, then reads the local character ID from
     * the current activity's private preferences under the key characterid. The ID is read only
     * here, so getItemViewType keeps using the same ID for the adapter's whole life.
     * ActivityManager must already hold an activity when the adapter is built.
     */
    public MessageRecyclerAdapter(List<Talk.TalkMessage> messageList, ChattingMessageFragment.OnFragmentInteractionListener callback, ChattingMessageFragment fragment) {
        this.messageList = messageList;
        this.mCallback = callback;
        this.fragment = fragment;
        selectCharacterId = ActivityManager.getInstance().getActivity().getPreferences(Context.MODE_PRIVATE).getString("characterid", "");
    }

    // 채팅 검색 모드에서 메시지 객체 저장
    // key : 메시지 인덱스, value : 메시지
    public void setSearchMessageMap(Map<Long, Talk.TalkMessage> searchMessageMap) {
        // Replaces the map without triggering a rebind, so rows already on screen keep their old
        // highlight until the caller refreshes them. Passing null turns highlighting off for later
        // binds.
        this.searchMessageMap = searchMessageMap;
    }

    /**
     * Maps each view type from getItemViewType to a layout and a holder. The three system types
     * share ViewHolder_System but inflate different layouts, so each of those layouts only needs a
     * message_textview. Any unknown type falls back to the left layout with a profile.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // Captured on every create call. Binding and setImageView read this field rather than the
        // holder's own item view context.
        context = parent.getContext();

        if (viewType == VIEW_TYPE_MESSAGE_LEFT) {

            // attachToRoot is false because RecyclerView attaches the item view itself. The parent
            // is still passed so that the layout params of the XML root are kept.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_left, parent, false);
            holder = new ViewHolder(itemView);

        } else if (viewType == VIEW_TYPE_MESSAGE_LEFT_NOPROFILE) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_left_noprofile, parent, false);
            holder = new ViewHolder_Left_Noprofile(itemView);

        } else if (viewType == VIEW_TYPE_MESSAGE_RIGHT) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_right, parent, false);
            holder = new ViewHolder_Right(itemView);

        } else if (viewType == VIEW_TYPE_MESSAGE_SYSTEM) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_system, parent, false);
            holder = new ViewHolder_System(itemView);

        } else if (viewType == VIEW_TYPE_MESSAGE_SYSTEM_NOREAD) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_system_noread, parent, false);
            holder = new ViewHolder_System(itemView);

        }  else if (viewType == VIEW_TYPE_MESSAGE_SYSTEM_TIME) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_system_time, parent, false);
            holder = new ViewHolder_System(itemView);

        } else {

            // Fallback for view types outside the six constants. It uses the full left layout, so
            // the ViewHolder branch of onBindViewHolder fills it.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_message_left, parent, false);
            holder = new ViewHolder(itemView);

        }

        return holder;
    }

    /**
     * Fills a row by holder class, not by view type, since three system types share one class.
     * Message rows are filled in a fixed order: show one of the four content sections, apply
     * guild-grade styling, apply search highlighting, fill invite text, then set the message text.
     * Later steps overwrite backgrounds set by earlier ones, so moving a step changes which style
     * wins. Every click listener set here captures this bind's message and position.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        Log.d("MessageRecycler", "onBindViewHolder");

        // The position indexes the same list that getItemCount measures.
        final Talk.TalkMessage message = messageList.get(position);
        final TalkSession.TalkProfile profile = message == null ? null : message.getTalkProfile();

        // A null list entry or a null profile skips binding for this row.
        if (message == null || profile == null) {
            // Returning early also skips system rows whose message has no profile. Every row type,
            // including the system layouts, therefore needs getTalkProfile to be non-null before
            // anything is drawn.
            return;
        }


        //시간 설정
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("a hh:mm");
        // The timestamp is in seconds. Multiplying by the long literal 1000L keeps the product in
        // long arithmetic: 1,500,000,000 seconds becomes 1,500,000,000,000 milliseconds. The
        // pattern above formats the result in the default locale and time zone as an AM/PM marker
        // followed by a 12-hour hh:mm.
        Date time = new Date(message.getTimestamp() * 1000L);

        //왼쪽(text)
        if (holder instanceof ViewHolder) {

            // Content type 0 and any unlisted value show the plain text section with clickable
            // links. Type 5 shows the deeplink section, 6 an emoticon, 1 an image with a thumbnail
            // and 2 an image without one. Each branch makes one of the four sections visible and
            // hides the other three, so a reused holder never shows two sections at once.
            Log.d("MessageRecycler", "message getContentType : " + message.getContentType());

            //text
            if (message.getContentType() == 0) {
                ((ViewHolder) holder).type_basic.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder) holder).type_file.setVisibility(View.GONE);
                ((ViewHolder) holder).message_textview.setMovementMethod(new MessageLinkMethod());

                //deeplink
            } else if (message.getContentType() == 5) {
                ((ViewHolder) holder).type_basic.setVisibility(View.GONE);
                ((ViewHolder) holder).type_deeplink.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).deeplink_time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder) holder).type_file.setVisibility(View.GONE);
                ((ViewHolder) holder).message_textview.setMovementMethod(null);

                ((ViewHolder) holder).deeplink_go_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks the listener whether an app with a fixed package name is installed.
                        // The button does nothing else on its own.
                        mCallback.isAppInstalled("com.zalvovan.revolutionjp");
                    }
                });

            //emoji
            } else if (message.getContentType() == 6) {
                ((ViewHolder) holder).type_basic.setVisibility(View.GONE);
                ((ViewHolder) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder) holder).type_emoji.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).emoji_time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder) holder).type_file.setVisibility(View.GONE);
                ((ViewHolder) holder).message_textview.setMovementMethod(null);

                // The payload is treated as a name wrapped in one extra character on each side,
                // and both are cut: a five-character payload such as :abc: gives abc. Payloads of
                // two characters or fewer are used whole, so substring is never called with an end
                // before its start.
                String emoticon = "";
                if(message.getPayload().length() > 2) {
                    emoticon = message.getPayload().substring(1, message.getPayload().length() - 1);
                } else {
                    emoticon = message.getPayload();
                }
                Log.d(TAG, "emoticon: " + emoticon);
                // Looks the name up at runtime as a drawable resource in this app's package.
                // getIdentifier returns 0 when no such resource exists, and the next check then
                // shows the default emoticon drawable.
                int identifierId = context.getResources().getIdentifier(emoticon, "drawable", context.getPackageName());

                if (identifierId == 0) {
                    ((ViewHolder) holder).emoticon_preview_imageview.setBackgroundResource(R.drawable.zalvovan_01);
                } else {
                    ((ViewHolder) holder).emoticon_preview_imageview.setBackgroundResource(identifierId);
                }

            // 이미지(썸네일 있음)
            } else if (message.getContentType() == 1) {

                ((ViewHolder) holder).type_basic.setVisibility(View.GONE);
                ((ViewHolder) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder) holder).type_file.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).file_time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder) holder).file_imageview_icon.setVisibility(View.GONE);
                ((ViewHolder) holder).message_textview.setMovementMethod(null);

                // Guards the JSON parsing and the Glide work. context is assigned in
                // onCreateViewHolder, which runs before any holder is bound.
                if(context != null) {
                    try {
                        // The payload of an image message is a JSON object. If the thumbnail or
                        // downloadUrl key is missing, getString throws, the catch below logs it,
                        // and the rest of the image setup for this row is skipped.
                        JSONObject jsonObject = new JSONObject(message.getPayload());
                        final String thumbnail = jsonObject.getString("thumbnail");
                        final String downloadUrl = jsonObject.getString("downloadUrl");

                        ((ViewHolder) holder).file_imageview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog receives the full downloadUrl rather than the
                                // thumbnail.
                                ChattingMessageImageFile dialog = new ChattingMessageImageFile(context, downloadUrl, 1, false);
                                dialog.show();
                            }
                        });

                        // The thumbnail is loaded first. If it fails, the full image is tried once
                        // with a null listener, so there is no third attempt and
                        // onImageResourceReady is not called for that second load. If it succeeds,
                        // the listener is told that the image at this position is ready.
                        setImageView(1, thumbnail, ((ViewHolder) holder).file_imageview, new OnLoadImageListener() {
                            @Override
                            public void onLoad(boolean success) {
                                if(!success) {
                                    Log.i(TAG, "thumbnail load fail. load downloadUrl");
                                    setImageView(1, downloadUrl, ((ViewHolder) holder).file_imageview, null);
                                } else {
                                    mCallback.onImageResourceReady(position, fragment);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            // 이미지
            } else if (message.getContentType() == 2) {

                ((ViewHolder) holder).type_basic.setVisibility(View.GONE);
                ((ViewHolder) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder) holder).type_file.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).file_time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder) holder).file_imageview_icon.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).message_textview.setMovementMethod(null);

                // Only downloadUrl is read for content type 2. As with thumbnails, a failed load
                // retries the same URL once without a listener, and only a first-try success
                // reaches onImageResourceReady.
                if(context != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(message.getPayload());
                        final String downloadUrl = jsonObject.getString("downloadUrl");

                        setImageView(2, downloadUrl, ((ViewHolder) holder).file_imageview, new OnLoadImageListener() {
                            @Override
                            public void onLoad(boolean success) {
                                if(!success) {
                                    Log.i(TAG, "thumbnail load fail. load downloadUrl");
                                    setImageView(2, downloadUrl, ((ViewHolder) holder).file_imageview, null);
                                } else {
                                    mCallback.onImageResourceReady(position, fragment);
                                }
                            }
                        });

                        ((ViewHolder) holder).file_imageview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opening this image depends on a permission request routed
                                // through the listener. The dialog opens only when the result
                                // callback reports a grant, and a denial is only logged.
                                mCallback.onRequestPermission(new ChattingMessageFragment.onRequestPermissionsListener() {
                                    @Override
                                    public void onRequestPermissionsResult(boolean isGrant) {
                                        if (isGrant) {
                                            ChattingMessageImageFile dialog = new ChattingMessageImageFile(context, downloadUrl, 2, false);
                                            dialog.show();
                                        } else {
                                            Log.e(TAG, "Permission denied");
                                        }
                                    }
                                });
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            // 텍스트
            } else {
                ((ViewHolder) holder).type_basic.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder) holder).type_file.setVisibility(View.GONE);
                ((ViewHolder) holder).message_textview.setMovementMethod(new MessageLinkMethod());
            }

            ((ViewHolder) holder).nickname_textview.setText(profile.getNickname());

            ((ViewHolder) holder).info_textview.setText("[" + profile.getGuildMemberGrade() + "] Lv." + profile.getLevel() + " " + profile.getJob());

            // The grade is compared with the first entry of the guild_grade string array. A match
            // shows the profile border, switches the bubble and the nipple to the 02 style and
            // recolors the nickname. Any other grade uses the 01 style, and a null grade skips
            // this block.
            if (profile.getGuildMemberGrade() != null) {
                String[] grade = context.getResources().getStringArray(R.array.guild_grade);
                if (profile.getGuildMemberGrade().equals(grade[0])) {
                    ((ViewHolder) holder).profile_border_imageview.setVisibility(View.VISIBLE);
                    ((ViewHolder) holder).nipple_imageview.setBackgroundResource(R.drawable.bubble_nipple_02);
                    ((ViewHolder) holder).message_textview.setBackgroundResource(R.drawable.shape_bubble_02);

                    // The nickname is rebuilt as a SpannableStringBuilder so that one foreground
                    // color span can cover it from 0 to the nickname's length.
                    SpannableStringBuilder ssb = new SpannableStringBuilder(((ViewHolder) holder).nickname_textview.getText());
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#483D8B")), 0, profile.getNickname().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((ViewHolder) holder).nickname_textview.setText(ssb);
                } else {
                    ((ViewHolder) holder).profile_border_imageview.setVisibility(View.GONE);
                    ((ViewHolder) holder).nipple_imageview.setBackgroundResource(R.drawable.bubble_nipple_01);
                    ((ViewHolder) holder).message_textview.setBackgroundResource(R.drawable.shape_bubble_01);
                }
            }



            // 채팅 검색, contentType이 text일때(0) 검색된 메시지인지 확인
            if(message.getContentType() == 0 && searchMessageMap != null) {
                ((ViewHolder) holder).message_textview.setBackgroundResource(R.drawable.shape_bubble_01);
                ((ViewHolder) holder).message_textview.setTypeface(null, Typeface.NORMAL);
                // The reset to the 01 bubble and normal typeface just above runs for every text
                // row while search is on, so a reused holder that was highlighted loses that
                // highlight. A key hit then switches the nipple and bubble to the 04 style and
                // bolds the text. During search this replaces the grade bubble on text rows.
                if(searchMessageMap.containsKey(message.getIndex())) {
                    Log.d("MessageRecycler", "search message index : " + message.getIndex());
                    ((ViewHolder) holder).nipple_imageview.setBackgroundResource(R.drawable.bubble_nipple_04);
                    ((ViewHolder) holder).message_textview.setBackgroundResource(R.drawable.shape_bubble_04);
                    ((ViewHolder) holder).message_textview.setTypeface(null, Typeface.BOLD);
                }
            }

            // 초대장 메시지
            // 던전 초대장
            if (message.getMessageType() == 100) {

                // The dungeon_invite string is used as a format pattern with the raw payload as
                // its only argument. The span below colors the formatted text from 0 up to the
                // payload's length.
                String result = String.format(context.getString(R.string.dungeon_invite), message.getPayload());
                ((ViewHolder) holder).deeplink_message_textview.setText(result);

                ((ViewHolder) holder).deeplink_message_textview.setBackgroundResource(R.drawable.shape_bubble_deeplink_02);
                ((ViewHolder) holder).deeplink_go_button.setBackgroundColor(Color.parseColor("#757DBF"));
                ((ViewHolder) holder).deeplink_go_button_textview.setText(R.string.chatting_message_accept);

                SpannableStringBuilder ssb = new SpannableStringBuilder(((ViewHolder) holder).deeplink_message_textview.getText());
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#483d8c")), 0, message.getPayload().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((ViewHolder) holder).deeplink_message_textview.setText(ssb);

            // 몬스터 초대장
            } else if (message.getMessageType() == 101) {

                // The monster_invite prefix is followed by the payload with its tags removed by
                // removeHtml. The span below colors exactly the prefix: for a six-character
                // prefix, characters 0 to 5.
                String result = context.getString(R.string.monster_invite) + removeHtml(message.getPayload());

                ((ViewHolder) holder).deeplink_message_textview.setText(result);
                ((ViewHolder) holder).deeplink_message_textview.setBackgroundResource(R.drawable.shape_bubble_deeplink_01);
                ((ViewHolder) holder).deeplink_go_button.setBackgroundColor(Color.parseColor("#129CB0"));
                ((ViewHolder) holder).deeplink_go_button_textview.setText(R.string.chatting_message_participate);

                SpannableStringBuilder ssb = new SpannableStringBuilder(((ViewHolder) holder).deeplink_message_textview.getText());
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#129CB0")), 0, context.getString(R.string.monster_invite).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((ViewHolder) holder).deeplink_message_textview.setText(ssb);

            }

            // online
            if (profile.isOnlineGame()) {
                ((ViewHolder) holder).online_imageview.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolder) holder).online_imageview.setVisibility(View.GONE);
            }

            // message
            ((ViewHolder) holder).message_textview.setText(message.getPayload());

            // profile image
            if (context != null) {
                // Both loads are circle-cropped and tied to the context's lifecycle through
                // Glide.with. TextUtils.isEmpty is true for both null and empty URLs, and either
                // one shows the placeholder drawable, so a reused holder never keeps another
                // sender's picture.
                if (TextUtils.isEmpty(profile.getProfileImageUrl())) {
                    Glide.with(context)
                            .load(R.drawable.placeholder_person)
                            .apply(RequestOptions.circleCropTransform())
                            .into(((ViewHolder) holder).profile_imageview);
                } else {
                    Glide.with(context)
                            .load(profile.getProfileImageUrl())
                            .apply(RequestOptions.circleCropTransform())
                            .into(((ViewHolder) holder).profile_imageview);
                }
            }

            ((ViewHolder) holder).profile_imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog receives the profile captured at bind time for this row.
                    ChattingProfileDialog dialog = new ChattingProfileDialog(context, profile);
                    dialog.show();
                }
            });

        // 왼쪽 프로필이미지 없는 뷰(text)
        } else if (holder instanceof ViewHolder_Left_Noprofile) {

            // Uses the same content-type handling as the left row with a profile, but this layout
            // has no picture, nickname, info line or online mark. Only the sections, the bubble
            // and the text are filled.
            Log.d("MessageRecycler", "message getContentType : " + message.getContentType());

            //text
            if (message.getContentType() == 0) {
                ((ViewHolder_Left_Noprofile) holder).type_basic.setVisibility(View.VISIBLE);
                ((ViewHolder_Left_Noprofile) holder).time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder_Left_Noprofile) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).type_file.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).message_textview.setMovementMethod(new MessageLinkMethod());

                //deeplink
            } else if (message.getContentType() == 5) {
                ((ViewHolder_Left_Noprofile) holder).type_basic.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).type_deeplink.setVisibility(View.VISIBLE);
                ((ViewHolder_Left_Noprofile) holder).deeplink_time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder_Left_Noprofile) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).type_file.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).message_textview.setMovementMethod(null);

                ((ViewHolder_Left_Noprofile) holder).deeplink_go_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same deeplink action as on the profiled left row: only an installed-app
                        // check through the listener.
                        mCallback.isAppInstalled("com.zalvovan.revolutionjp");
                    }
                });

            //emoji
            } else if (message.getContentType() == 6) {
                ((ViewHolder_Left_Noprofile) holder).type_basic.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).type_emoji.setVisibility(View.VISIBLE);
                ((ViewHolder_Left_Noprofile) holder).emoji_time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder_Left_Noprofile) holder).type_file.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).message_textview.setMovementMethod(null);

                String emoticon = "";
                if(message.getPayload().length() > 2) {
                    emoticon = message.getPayload().substring(1, message.getPayload().length() - 1);
                } else {
                    emoticon = message.getPayload();
                }
                Log.d(TAG, "emoticon: " + emoticon);
                // The emoticon lookup works as in the profiled branch. A name with no drawable
                // falls back to the default emoticon.
                int identifierId = context.getResources().getIdentifier(emoticon, "drawable", context.getPackageName());

                if (identifierId == 0) {
                    ((ViewHolder_Left_Noprofile) holder).emoticon_preview_imageview.setBackgroundResource(R.drawable.zalvovan_01);
                } else {
                    ((ViewHolder_Left_Noprofile) holder).emoticon_preview_imageview.setBackgroundResource(identifierId);
                }

            // 이미지(썸네일이 있는경우)
            } else if (message.getContentType() == 1) {
                ((ViewHolder_Left_Noprofile) holder).type_basic.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).message_textview.setMovementMethod(null);
                ((ViewHolder_Left_Noprofile) holder).type_file.setVisibility(View.VISIBLE);
                ((ViewHolder_Left_Noprofile) holder).file_time_textview.setText(simpleDateFormat.format(time));

                ((ViewHolder_Left_Noprofile) holder).file_imageview_icon.setVisibility(View.GONE);

                if(context != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(message.getPayload());
                        final String thumbnail = jsonObject.getString("thumbnail");
                        final String downloadUrl = jsonObject.getString("downloadUrl");

                        ((ViewHolder_Left_Noprofile) holder).file_imageview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ChattingMessageImageFile dialog = new ChattingMessageImageFile(context, downloadUrl, 1, false);
                                dialog.show();
                            }
                        });

                        // Same thumbnail-then-full-image sequence as above, targeting this
                        // holder's file view.
                        setImageView(1, thumbnail, ((ViewHolder_Left_Noprofile) holder).file_imageview, new OnLoadImageListener() {
                            @Override
                            public void onLoad(boolean success) {
                                if(!success) {
                                    Log.i(TAG, "thumbnail load fail. load downloadUrl");
                                    setImageView(1, downloadUrl, ((ViewHolder_Left_Noprofile) holder).file_imageview, null);
                                } else {
                                    mCallback.onImageResourceReady(position, fragment);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            // 이미지
            } else if (message.getContentType() == 2) {
                ((ViewHolder_Left_Noprofile) holder).type_basic.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).type_file.setVisibility(View.VISIBLE);
                ((ViewHolder_Left_Noprofile) holder).file_imageview_icon.setVisibility(View.VISIBLE);
                ((ViewHolder_Left_Noprofile) holder).message_textview.setMovementMethod(null);

                if(context != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(message.getPayload());
                        final String downloadUrl = jsonObject.getString("downloadUrl");

                        // Content type 2 loads downloadUrl directly, with the same single retry on
                        // failure.
                        setImageView(2, downloadUrl, ((ViewHolder_Left_Noprofile) holder).file_imageview, new OnLoadImageListener() {
                            @Override
                            public void onLoad(boolean success) {
                                if(!success) {
                                    Log.i(TAG, "thumbnail load fail. load downloadUrl");
                                    setImageView(2, downloadUrl, ((ViewHolder_Left_Noprofile) holder).file_imageview, null);
                                } else {
                                    mCallback.onImageResourceReady(position, fragment);
                                }
                            }
                        });

                        ((ViewHolder_Left_Noprofile) holder).file_imageview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCallback.onRequestPermission(new ChattingMessageFragment.onRequestPermissionsListener() {
                                    @Override
                                    public void onRequestPermissionsResult(boolean isGrant) {
                                        if (isGrant) {
                                            ChattingMessageImageFile dialog = new ChattingMessageImageFile(context, downloadUrl, 2, false);
                                            dialog.show();
                                        } else {
                                            Log.e(TAG, "Permission denied");
                                        }
                                    }
                                });
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            // 텍스트
            } else {
                ((ViewHolder_Left_Noprofile) holder).type_basic.setVisibility(View.VISIBLE);
                ((ViewHolder_Left_Noprofile) holder).time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder_Left_Noprofile) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).type_file.setVisibility(View.GONE);
                ((ViewHolder_Left_Noprofile) holder).message_textview.setMovementMethod(new MessageLinkMethod());
            }

            // Grade styling here only swaps the message bubble, since this layout has no border or
            // nickname to restyle.
            if (profile.getGuildMemberGrade() != null) {
                String[] grade = context.getResources().getStringArray(R.array.guild_grade);
                if (profile.getGuildMemberGrade().equals(grade[0])) {
                    ((ViewHolder_Left_Noprofile) holder).message_textview.setBackgroundResource(R.drawable.shape_bubble_02);
                } else {
                    ((ViewHolder_Left_Noprofile) holder).message_textview.setBackgroundResource(R.drawable.shape_bubble_01);
                }
            }

            // 채팅 검색, contentType이 text일때(0) 검색된 메시지인지 확인
            if(message.getContentType() == 0 && searchMessageMap != null) {
                ((ViewHolder_Left_Noprofile) holder).message_textview.setBackgroundResource(R.drawable.shape_bubble_01);
                ((ViewHolder_Left_Noprofile) holder).message_textview.setTypeface(null, Typeface.NORMAL);
                // A search hit here changes only the bubble and the typeface. The nipple keeps the
                // background set earlier in the bind.
                if(searchMessageMap.containsKey(message.getIndex())) {
                    Log.d("MessageRecycler", "search message index : " + message.getIndex());
                    ((ViewHolder_Left_Noprofile) holder).message_textview.setBackgroundResource(R.drawable.shape_bubble_04);
                    ((ViewHolder_Left_Noprofile) holder).message_textview.setTypeface(null, Typeface.BOLD);
                }
            }

            // 초대장 메시지
            // 던전 초대장
            if (message.getMessageType() == 100) {

                // Invite text is built the same way as on the profiled left row, with the same
                // span range.
                String result = String.format(context.getString(R.string.dungeon_invite), message.getPayload());
                ((ViewHolder_Left_Noprofile) holder).deeplink_message_textview.setText(result);

                ((ViewHolder_Left_Noprofile) holder).deeplink_message_textview.setBackgroundResource(R.drawable.shape_bubble_deeplink_02);
                ((ViewHolder_Left_Noprofile) holder).deeplink_go_button.setBackgroundColor(Color.parseColor("#757DBF"));
                ((ViewHolder_Left_Noprofile) holder).deeplink_go_button_textview.setText(R.string.chatting_message_accept);

                SpannableStringBuilder ssb = new SpannableStringBuilder(((ViewHolder_Left_Noprofile) holder).deeplink_message_textview.getText());
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#483d8c")), 0, message.getPayload().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((ViewHolder_Left_Noprofile) holder).deeplink_message_textview.setText(ssb);

            // 몬스터 초대장
            } else if (message.getMessageType() == 101) {

                // Monster invite prefix plus the payload with its tags removed, with the prefix
                // colored.
                String result = context.getString(R.string.monster_invite) + removeHtml(message.getPayload());

                ((ViewHolder_Left_Noprofile) holder).deeplink_message_textview.setText(result);
                ((ViewHolder_Left_Noprofile) holder).deeplink_message_textview.setBackgroundResource(R.drawable.shape_bubble_deeplink_01);
                ((ViewHolder_Left_Noprofile) holder).deeplink_go_button.setBackgroundColor(Color.parseColor("#129CB0"));
                ((ViewHolder_Left_Noprofile) holder).deeplink_go_button_textview.setText(R.string.chatting_message_participate);

                SpannableStringBuilder ssb = new SpannableStringBuilder(((ViewHolder_Left_Noprofile) holder).deeplink_message_textview.getText());
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#129CB0")), 0, context.getString(R.string.monster_invite).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((ViewHolder_Left_Noprofile) holder).deeplink_message_textview.setText(ssb);

            }

            // message
            ((ViewHolder_Left_Noprofile) holder).message_textview.setText(message.getPayload());

        // 오른쪽(본인)
        } else if (holder instanceof ViewHolder_Right) {


            // The message state sets the status of all three sections (text, emoji, file) at once,
            // because only one of them stays visible after the content-type block below. States 1
            // and 3 show the sending label, and states 2 and 4 show the failure layout with a
            // menu. Any other state shows the time label.
            if (message.getMessageState() == 1 || message.getMessageState() == 3) {

                ((ViewHolder_Right) holder).time_textview.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).sending_textview.setVisibility(View.VISIBLE);
                ((ViewHolder_Right) holder).sending_fail_layout.setVisibility(View.GONE);

                ((ViewHolder_Right) holder).emoji_time_textview.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).emoji_sending_textview.setVisibility(View.VISIBLE);
                ((ViewHolder_Right) holder).emoji_sending_fail_layout.setVisibility(View.GONE);

                ((ViewHolder_Right) holder).file_time_textview.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).file_sending_textview.setVisibility(View.VISIBLE);
                ((ViewHolder_Right) holder).file_sending_fail_layout.setVisibility(View.GONE);

            } else if (message.getMessageState() == 2 || message.getMessageState() == 4) {

                ((ViewHolder_Right) holder).time_textview.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).sending_textview.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).sending_fail_layout.setVisibility(View.VISIBLE);

                ((ViewHolder_Right) holder).sending_fail_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each failure layout opens a list dialog built from
                        // chatting_message_fail_list. Item 0 asks the listener to resend and item
                        // 1 to cancel, both using the position and client index captured at bind
                        // time. Any other index does nothing.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setItems(R.array.chatting_message_fail_list, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0 :
                                        mCallback.onClickSendMessageAgain(position, message.getClientIndex(), fragment);
                                        break;
                                    case 1 :
                                        mCallback.onClickSendMessageCancel(position, message.getClientIndex(), fragment);
                                        break;
                                }
                            }
                        });
                        builder.show();
                    }
                });


                ((ViewHolder_Right) holder).emoji_time_textview.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).emoji_sending_textview.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).emoji_sending_fail_layout.setVisibility(View.VISIBLE);

                ((ViewHolder_Right) holder).emoji_sending_fail_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same resend and cancel menu, attached to the emoji section's failure
                        // layout.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setItems(R.array.chatting_message_fail_list, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0 :
                                        mCallback.onClickSendMessageAgain(position, message.getClientIndex(), fragment);
                                        break;
                                    case 1 :
                                        mCallback.onClickSendMessageCancel(position, message.getClientIndex(), fragment);
                                        break;
                                }
                            }
                        });
                        builder.show();
                    }
                });


                ((ViewHolder_Right) holder).file_time_textview.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).file_sending_textview.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).file_sending_fail_layout.setVisibility(View.VISIBLE);

                ((ViewHolder_Right) holder).file_sending_fail_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same resend and cancel menu, attached to the file section's failure
                        // layout.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setItems(R.array.chatting_message_fail_list, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0 :
                                        mCallback.onClickSendMessageAgain(position, message.getClientIndex(), fragment);
                                        break;
                                    case 1 :
                                        mCallback.onClickSendMessageCancel(position, message.getClientIndex(), fragment);
                                        break;
                                }
                            }
                        });
                        builder.show();
                    }
                });


            } else {

                ((ViewHolder_Right) holder).time_textview.setVisibility(View.VISIBLE);
                ((ViewHolder_Right) holder).sending_textview.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).sending_fail_layout.setVisibility(View.GONE);

                ((ViewHolder_Right) holder).emoji_time_textview.setVisibility(View.VISIBLE);
                ((ViewHolder_Right) holder).emoji_sending_textview.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).emoji_sending_fail_layout.setVisibility(View.GONE);

                ((ViewHolder_Right) holder).file_time_textview.setVisibility(View.VISIBLE);
                ((ViewHolder_Right) holder).file_sending_textview.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).file_sending_fail_layout.setVisibility(View.GONE);


            }


            // Handles content types for the user's own messages the same way as the left rows, and
            // adds an upload-cancel control to both image types while the message state is 3.
            if (message.getContentType() == 0) {
                ((ViewHolder_Right) holder).type_basic.setVisibility(View.VISIBLE);
                ((ViewHolder_Right) holder).time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder_Right) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).type_file.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).message_textview.setMovementMethod(new MessageLinkMethod());

            } else if (message.getContentType() == 5) {

                ((ViewHolder_Right) holder).type_basic.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).type_deeplink.setVisibility(View.VISIBLE);
                ((ViewHolder_Right) holder).deeplink_time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder_Right) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).type_file.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).message_textview.setMovementMethod(null);

                ((ViewHolder_Right) holder).deeplink_go_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.isAppInstalled("com.zalvovan.revolutionjp");
                    }
                });

            } else if (message.getContentType() == 6) {
                ((ViewHolder_Right) holder).type_basic.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).type_emoji.setVisibility(View.VISIBLE);
                ((ViewHolder_Right) holder).emoji_time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder_Right) holder).type_file.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).message_textview.setMovementMethod(null);

                String emoticon = "";
                if(message.getPayload().length() > 2) {
                    emoticon = message.getPayload().substring(1, message.getPayload().length() - 1);
                } else {
                    emoticon = message.getPayload();
                }
                Log.d(TAG, "emoticon: " + emoticon);
                int identifierId = context.getResources().getIdentifier(emoticon, "drawable", context.getPackageName());

                if (identifierId == 0) {
                    ((ViewHolder_Right) holder).emoticon_preview_imageview.setBackgroundResource(R.drawable.zalvovan_01);
                } else {
                    ((ViewHolder_Right) holder).emoticon_preview_imageview.setBackgroundResource(identifierId);
                }

            // 이미지(썸네일이 있는경우)
            } else if (message.getContentType() == 1) {

                ((ViewHolder_Right) holder).type_basic.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).type_file.setVisibility(View.VISIBLE);
                ((ViewHolder_Right) holder).file_time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder_Right) holder).file_imageview_icon.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).message_textview.setMovementMethod(null);

                // State 3 is the only state that shows the cancel control, which reports the
                // position and client index to onClickUploadCancel. Every other state hides it, so
                // a reused holder does not keep an old button.
                if(message.getMessageState() == 3) {
                    ((ViewHolder_Right) holder).file_imageview_cancel.setVisibility(View.VISIBLE);
                    ((ViewHolder_Right) holder).file_imageview_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCallback.onClickUploadCancel(position, message.getClientIndex());
                        }
                    });
                } else {
                    ((ViewHolder_Right) holder).file_imageview_cancel.setVisibility(View.GONE);
                }

                if(context != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(message.getPayload());
                        final String thumbnail = jsonObject.getString("thumbnail");
                        final String downloadUrl = jsonObject.getString("downloadUrl");

                        ((ViewHolder_Right) holder).file_imageview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ChattingMessageImageFile dialog = new ChattingMessageImageFile(context, downloadUrl, 1, false);
                                dialog.show();
                            }
                        });

                        setImageView(1, thumbnail, ((ViewHolder_Right) holder).file_imageview, new OnLoadImageListener() {
                            @Override
                            public void onLoad(boolean success) {
                                if(!success) {
                                    Log.i(TAG, "thumbnail load fail. load downloadUrl");
                                    setImageView(1, downloadUrl, ((ViewHolder_Right) holder).file_imageview, null);
                                } else {
                                    mCallback.onImageResourceReady(position, fragment);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            // 이미지
            } else if (message.getContentType() == 2) {
                ((ViewHolder_Right) holder).type_basic.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).type_file.setVisibility(View.VISIBLE);
                ((ViewHolder_Right) holder).file_time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder_Right) holder).message_textview.setMovementMethod(null);
                ((ViewHolder_Right) holder).file_imageview_icon.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).message_textview.setMovementMethod(null);

                // For type 2 the file icon and the cancel control swap places: state 3 hides the
                // icon and shows cancel, and any other state shows the icon.
                if(message.getMessageState() == 3) {
                    ((ViewHolder_Right) holder).file_imageview_icon.setVisibility(View.GONE);
                    ((ViewHolder_Right) holder).file_imageview_cancel.setVisibility(View.VISIBLE);
                    ((ViewHolder_Right) holder).file_imageview_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCallback.onClickUploadCancel(position, message.getClientIndex());
                        }
                    });
                } else {
                    ((ViewHolder_Right) holder).file_imageview_icon.setVisibility(View.VISIBLE);
                    ((ViewHolder_Right) holder).file_imageview_cancel.setVisibility(View.GONE);
                }

                if(context != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(message.getPayload());
                        final String downloadUrl = jsonObject.getString("downloadUrl");

                        setImageView(2, downloadUrl, ((ViewHolder_Right) holder).file_imageview, new OnLoadImageListener() {
                            @Override
                            public void onLoad(boolean success) {
                                if(!success) {
                                    Log.i(TAG, "thumbnail load fail. load downloadUrl");
                                    setImageView(2, downloadUrl, ((ViewHolder_Right) holder).file_imageview, null);
                                } else {
                                    mCallback.onImageResourceReady(position, fragment);
                                }
                            }
                        });


                        ((ViewHolder_Right) holder).file_imageview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCallback.onRequestPermission(new ChattingMessageFragment.onRequestPermissionsListener() {
                                    @Override
                                    public void onRequestPermissionsResult(boolean isGrant) {
                                        if (isGrant) {
                                            // Own image files open the dialog with true as the
                                            // last argument, while left rows pass false.
                                            ChattingMessageImageFile dialog = new ChattingMessageImageFile(context, downloadUrl, 2, true);
                                            dialog.show();
                                        } else {
                                            Log.e(TAG, "Permission denied");
                                        }
                                    }
                                });
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 텍스트
            } else {
                ((ViewHolder_Right) holder).type_basic.setVisibility(View.VISIBLE);
                ((ViewHolder_Right) holder).time_textview.setText(simpleDateFormat.format(time));
                ((ViewHolder_Right) holder).type_deeplink.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).type_emoji.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).type_file.setVisibility(View.GONE);
                ((ViewHolder_Right) holder).message_textview.setMovementMethod(new MessageLinkMethod());
            }

            // 채팅 검색, contentType이 text일때(0) 검색된 메시지인지 확인
            if(message.getContentType() == 0 && searchMessageMap != null) {
                ((ViewHolder_Right) holder).nipple_imageview.setBackgroundResource(R.drawable.bubble_nipple_03);
                ((ViewHolder_Right) holder).message_textview.setBackgroundResource(R.drawable.shape_bubble_03);
                ((ViewHolder_Right) holder).message_textview.setTypeface(null, Typeface.NORMAL);
                // On own text rows the unhighlighted search style is the 03 nipple and bubble. A
                // hit uses the 05 nipple with the 04 bubble and bold text.
                if(searchMessageMap.containsKey(message.getIndex())) {
                    Log.d("MessageRecycler", "search message index : " + message.getIndex());
                    ((ViewHolder_Right) holder).nipple_imageview.setBackgroundResource(R.drawable.bubble_nipple_05);
                    ((ViewHolder_Right) holder).message_textview.setBackgroundResource(R.drawable.shape_bubble_04);
                    ((ViewHolder_Right) holder).message_textview.setTypeface(null, Typeface.BOLD);
                }
            }

            // Invite text, background, button color and label are set the same way as on left
            // rows.
            if (message.getMessageType() == 100) {

                String result = String.format(context.getString(R.string.dungeon_invite), message.getPayload());
                ((ViewHolder_Right) holder).deeplink_message_textview.setText(result);

                ((ViewHolder_Right) holder).deeplink_message_textview.setBackgroundResource(R.drawable.shape_bubble_deeplink_02);
                ((ViewHolder_Right) holder).deeplink_go_button.setBackgroundColor(Color.parseColor("#757DBF"));
                ((ViewHolder_Right) holder).deeplink_go_button_textview.setText(R.string.chatting_message_accept);

                SpannableStringBuilder ssb = new SpannableStringBuilder(((ViewHolder_Right) holder).deeplink_message_textview.getText());
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#483d8c")), 0, message.getPayload().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((ViewHolder_Right) holder).deeplink_message_textview.setText(ssb);

            } else if (message.getMessageType() == 101) {

                String result = context.getString(R.string.monster_invite) + removeHtml(message.getPayload());

                ((ViewHolder_Right) holder).deeplink_message_textview.setText(result);
                ((ViewHolder_Right) holder).deeplink_message_textview.setBackgroundResource(R.drawable.shape_bubble_deeplink_01);
                ((ViewHolder_Right) holder).deeplink_go_button.setBackgroundColor(Color.parseColor("#129CB0"));
                ((ViewHolder_Right) holder).deeplink_go_button_textview.setText(R.string.chatting_message_participate);

                SpannableStringBuilder ssb = new SpannableStringBuilder(((ViewHolder_Right) holder).deeplink_message_textview.getText());
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#129CB0")), 0, context.getString(R.string.monster_invite).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((ViewHolder_Right) holder).deeplink_message_textview.setText(ssb);
            }

            ((ViewHolder_Right) holder).message_textview.setText(message.getPayload());


            // Spacing groups consecutive own messages. The first row, a row after a null entry and
            // a row after an entry with no profile all get top and bottom margins and a visible
            // nipple.
            if(position == 0 || messageList.get(position - 1) == null || messageList.get(position - 1).getTalkProfile() == null) {
                int marginTop = (int) context.getResources().getDimension(R.dimen.chatting_message_right_margin_top);
                int marginBottom = (int) context.getResources().getDimension(R.dimen.chatting_message_right_margin_bottom);
                // New LinearLayout params replace the view's own, so message_right_layout must sit
                // in a LinearLayout. getDimension returns pixels as a float and the int cast
                // truncates it, so 12.75 becomes 12.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, marginTop, 0, marginBottom);
                ((ViewHolder_Right) holder).message_right_layout.setLayoutParams(layoutParams);
                ((ViewHolder_Right) holder).nipple_imageview.setVisibility(View.VISIBLE);
            } else {
                // profile.getCharacterID() is non-null here because getItemViewType only picks the
                // right layout when it is. If the previous row has the same sender, the top margin
                // is dropped and the nipple is made INVISIBLE rather than GONE, so its space is
                // kept while the bubble joins the one above.
                if(profile.getCharacterID().equals(messageList.get(position - 1).getTalkProfile().getCharacterID())) {
                    int marginBottom = (int) context.getResources().getDimension(R.dimen.chatting_message_right_margin_bottom);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 0, 0, marginBottom);
                    ((ViewHolder_Right) holder).message_right_layout.setLayoutParams(layoutParams);
                    ((ViewHolder_Right) holder).nipple_imageview.setVisibility(View.INVISIBLE);
                } else {
                    // A different sender in the previous row restores the top margin and the
                    // visible nipple, starting a new group.
                    int marginTop = (int) context.getResources().getDimension(R.dimen.chatting_message_right_margin_top);
                    int marginBottom = (int) context.getResources().getDimension(R.dimen.chatting_message_right_margin_bottom);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, marginTop, 0, marginBottom);
                    ((ViewHolder_Right) holder).message_right_layout.setLayoutParams(layoutParams);
                    ((ViewHolder_Right) holder).nipple_imageview.setVisibility(View.VISIBLE);
                }
            }

            ((ViewHolder_Right) holder).message_textview.setText(message.getPayload());

        // 시스템
        } else if (holder instanceof ViewHolder_System) {

            ((ViewHolder_System) holder).message_textview.setText(message.getPayload());

        }

    }

    /**
     * Type 7 messages become system rows, split by their extra data. Other messages need a profile
     * with a character ID and stay LEFT without one. The user's own messages go RIGHT. Others get
     * LEFT_NOPROFILE only when they continue a run from the same character, the current row is not
     * an image or deeplink (content 1, 2 or 5), and the previous row is neither an invite (100 or
     * 101), a system row (7) nor an image or deeplink.
     */
    @Override
    public int getItemViewType(int position) {

        Talk.TalkMessage message = messageList.get(position);
        // Default for null entries and for every case that no branch below changes.
        int viewType = VIEW_TYPE_MESSAGE_LEFT;

        if (message == null) {
            return viewType;
        }

        // 메시지 타입, 시스템
        if (message.getMessageType() == 7) {
            // equals is called on the extra data, so system messages must carry non-null extra
            // data. The values noread and time select their own layouts, and any other value
            // selects the plain system layout.
            if (message.getExtraData().equals("noread")) {
                viewType = VIEW_TYPE_MESSAGE_SYSTEM_NOREAD;
            } else if (message.getExtraData().equals("time")) {
                viewType = VIEW_TYPE_MESSAGE_SYSTEM_TIME;
            } else {
                viewType = VIEW_TYPE_MESSAGE_SYSTEM;
            }
        } else {

            // A message without a profile or character ID keeps LEFT, and onBindViewHolder then
            // returns early if the profile is null.
            if (message.getTalkProfile() != null && message.getTalkProfile().getCharacterID() != null) {

                // 미편집 메시지의 경우 본인인지 아닌지
                if (message.getMessageType() == 0) {
                    // Only an exact match with the ID read at construction puts a message on the
                    // right side.
                    if (message.getTalkProfile().getCharacterID().equals(selectCharacterId)) {
                        viewType = VIEW_TYPE_MESSAGE_RIGHT;
                    }
                    // 파일타입일때, deeplink 일때
                    else if (message.getContentType() == 2 || message.getContentType() == 1 || message.getContentType() == 5) {
                        // Image and deeplink messages from others always keep the full header,
                        // even inside a run from the same sender.
                        viewType = VIEW_TYPE_MESSAGE_LEFT;
                        // 이전 메시지의 캐릭터 아이디와 비교
                    } else {
                        // Like the RIGHT layout check, a null previous message is treated as
                        // having no profile.
                        if(position == 0 || messageList.get(position - 1) == null || messageList.get(position - 1).getTalkProfile() == null) {
                            Log.d("MessageRecyclerAdapter", "getItemViewType, characterID is null.");
                            // There is no previous sender to compare with, so the row keeps its
                            // full header.
                            viewType = VIEW_TYPE_MESSAGE_LEFT;
                        } else {
                            // edited message 예외처리
                            // 이전 메시지타입체크
                            if (messageList.get(position - 1).getMessageType() == 100
                                    || messageList.get(position - 1).getMessageType() == 101) {
                                // A row that follows an invite starts a new group with the full
                                // header.
                                viewType = VIEW_TYPE_MESSAGE_LEFT;
                            } else if(messageList.get(position - 1).getMessageType() == 7) {
                                // A row that follows a system row also starts a new group.
                                viewType = VIEW_TYPE_MESSAGE_LEFT;
                            // 이전 메시지타입이 파일타입일때, 딥링크일때
                            } else if (messageList.get(position - 1).getContentType() == 1 || messageList.get(position - 1).getContentType() == 2 || messageList.get(position - 1).getContentType() == 5 ) {
                                // A row that follows an image or deeplink row keeps its header, so
                                // the header never attaches only to a media bubble.
                                viewType = VIEW_TYPE_MESSAGE_LEFT;
                            } else {
                                // A previous profile without a character ID cannot be compared, so
                                // this row keeps its header.
                                if(messageList.get(position - 1).getTalkProfile().getCharacterID() == null) {
                                    Log.d("MessageRecyclerAdapter", "getItemViewType, characterID is null.");
                                    viewType = VIEW_TYPE_MESSAGE_LEFT;
                                } else if (message.getTalkProfile().getCharacterID().equals(messageList.get(position - 1).getTalkProfile().getCharacterID())) {
                                    // Same sender as the previous row, so the header is dropped.
                                    // Two plain text messages from character X give LEFT and then
                                    // LEFT_NOPROFILE. A third from X is also LEFT_NOPROFILE,
                                    // because only the row directly before is compared.
                                    viewType = VIEW_TYPE_MESSAGE_LEFT_NOPROFILE;
                                } else {
                                    viewType = VIEW_TYPE_MESSAGE_LEFT;
                                }
                            }
                        }
                    }
                // 편집된메시지
                } else {
                    // 초대장
                    if (message.getMessageType() == 100
                            || message.getMessageType() == 101) {
                        // Invites never lose their header: the user's own invites go right and
                        // others go left with a profile.
                        if (message.getTalkProfile().getCharacterID().equals(selectCharacterId)) {
                            viewType = VIEW_TYPE_MESSAGE_RIGHT;
                        } else {
                            viewType = VIEW_TYPE_MESSAGE_LEFT;
                        }
                    } else {
                        // Edited messages other than invites follow the same side and grouping
                        // rules as unedited messages.
                        if (message.getTalkProfile().getCharacterID().equals(selectCharacterId)) {
                            viewType = VIEW_TYPE_MESSAGE_RIGHT;
                        }
                        // 파일타입일때, 딥링크일때
                        else if (message.getContentType() == 2 || message.getContentType() == 1 || message.getContentType() == 5) {
                            viewType = VIEW_TYPE_MESSAGE_LEFT;
                            // 이전 메시지의 캐릭터 아이디와 비교
                        } else {
                            // The first row, or a row after an entry with no profile, keeps its
                            // full header.
                            if(position == 0 || messageList.get(position - 1).getTalkProfile() == null) {
                                Log.d("MessageRecyclerAdapter", "getItemViewType, characterID is null.");
                                viewType = VIEW_TYPE_MESSAGE_LEFT;
                            } else {
                                // edited message 예외처리
                                // 이전 메시지타입체크
                                if (messageList.get(position - 1).getMessageType() == 100
                                        || messageList.get(position - 1).getMessageType() == 101) {
                                    viewType = VIEW_TYPE_MESSAGE_LEFT;
                                } else if(messageList.get(position - 1).getMessageType() == 7) {
                                    viewType = VIEW_TYPE_MESSAGE_LEFT;
                                    // 이전 메시지타입이 파일타입일때, 딥링크일때
                                } else if (messageList.get(position - 1).getContentType() == 1 || messageList.get(position - 1).getContentType() == 2 || messageList.get(position - 1).getContentType() == 5) {
                                    viewType = VIEW_TYPE_MESSAGE_LEFT;
                                } else {
                                    if(messageList.get(position - 1).getTalkProfile().getCharacterID() == null) {
                                        Log.d("MessageRecyclerAdapter", "getItemViewType, characterID is null.");
                                        viewType = VIEW_TYPE_MESSAGE_LEFT;
                                    } else if (message.getTalkProfile().getCharacterID().equals(messageList.get(position - 1).getTalkProfile().getCharacterID())) {
                                        viewType = VIEW_TYPE_MESSAGE_LEFT_NOPROFILE;
                                    } else {
                                        viewType = VIEW_TYPE_MESSAGE_LEFT;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Always one of the six view-type constants, which onCreateViewHolder maps to a layout.
        return viewType;
    }

    /**
     * Counts every list entry, including null ones, which still take up a row.
     */
    @Override
    public int getItemCount() {
        return messageList.size();
    }

    /**
     * Handles touches on message text itself instead of calling LinkMovementMethod's version, so a
     * URL span's own onClick never runs. Releasing on a URL shows it through RevolutionFragment
     * instead.
     */
    public class MessageLinkMethod extends LinkMovementMethod {

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            Log.v("messageRecycler", "onTouchEvent");

            int action = event.getAction();

            // Only press and release are examined. Move and cancel events skip this block but are
            // still consumed by the true returned at the end.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch point to text-layout coordinates by removing padding and
                // adding scroll. A touch at x=50 with 16 px of total left padding and no scroll
                // lands at layout x=34.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                // Finds the text line under the touch, then the character offset nearest the
                // touch's horizontal position on that line.
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Collects the clickable spans at the touched offset. Only the first one found is
                // used.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        // Only URLSpan is acted on. Other clickable spans are found but do nothing
                        // on release.
                        if (link[0] instanceof URLSpan) {
                            URLSpan span = (URLSpan) link[0];
                            RevolutionFragment revolutionFragment = new RevolutionFragment();
                            // Turns the controller bar on for the page, and the URL is taken from
                            // the span.
                            CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().setUseControllerBar(true).build();
                            revolutionFragment.setArguments(span.getURL(), configuration);
                            // The fragment is shown on the activity held by ActivityManager, not
                            // on the TextView's own context.
                            revolutionFragment.show(ActivityManager.getInstance().getActivity());
                        }
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // On press the span's text is selected as the pressed-link highlight.
                        // Nothing here clears that selection on release.
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    }
                }

            }
            // Returns true for every event, so this TextView consumes all touches it receives,
            // including touches outside any link.
            return true;
        }
    }

    /**
     * Holder for left rows with a profile. It holds header views (picture, border, online mark,
     * nickname, info) and four alternative sections (text, deeplink, emoji and file), each with
     * its own time label. All view lookups happen once in the constructor, so binding never
     * searches the view tree.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Root of the plain text section. It, type_deeplink, type_emoji and type_file are the four
         * section roots, and onBindViewHolder shows one at a time.
         */
        View type_basic;
        /**
         * Bubble pointer whose background changes with guild grade and with the search highlight.
         */
        View nipple_imageview;
        ImageView profile_imageview;
        View profile_border_imageview;
        View online_imageview;
        TextView nickname_textview;
        TextView info_textview;
        TextView message_textview;
        TextView time_textview;

        View type_deeplink;

        TextView deeplink_message_textview;
        /**
         * Clickable area of a deeplink row. Its label is deeplink_go_button_textview, and invite
         * rows recolor the button and change that label.
         */
        View deeplink_go_button;
        TextView deeplink_go_button_textview;
        TextView deeplink_time_textview;

        View type_emoji;
        TextView emoji_time_textview;
        /**
         * Shows the emoticon as a background resource rather than an image source.
         */
        View emoticon_preview_imageview;

        View type_file;
        ImageView file_imageview;
        /**
         * Overlay shown for content type 2 and hidden for type 1 on these rows.
         */
        ImageView file_imageview_icon;
        TextView file_time_textview;


        /**
         * findViewById returns null for IDs that are not in the inflated layout, so each field is
         * only usable when the layout defines that ID.
         */
        public ViewHolder(View v) {
            super(v);
            type_basic = v.findViewById(R.id.type_basic);
            nipple_imageview = v.findViewById(R.id.bubble_nipple_imageview);
            profile_imageview = (ImageView) v.findViewById(R.id.profile_imageview);
            profile_border_imageview = v.findViewById(R.id.profile_border);
            online_imageview = v.findViewById(R.id.online_imageview);
            nickname_textview = (TextView) v.findViewById(R.id.nickname_textview);
            info_textview = (TextView) v.findViewById(R.id.info_textview);
            message_textview = (TextView) v.findViewById(R.id.message_textview);
            time_textview = (TextView) v.findViewById(R.id.time_textview);

            type_deeplink = v.findViewById(R.id.type_deeplink);

            deeplink_message_textview = (TextView) v.findViewById(R.id.deeplink_message_textview);
            deeplink_go_button = v.findViewById(R.id.deeplink_go_button);
            deeplink_go_button_textview = (TextView) v.findViewById(R.id.deeplink_go_button_textview);
            deeplink_time_textview = (TextView) v.findViewById(R.id.deeplink_time_textview);

            type_emoji = v.findViewById(R.id.type_emoji);
            emoji_time_textview = (TextView) v.findViewById(R.id.emoji_time_textview);
            emoticon_preview_imageview = v.findViewById(R.id.emoticon_preview_imageview);

            type_file = v.findViewById(R.id.type_file);
            file_imageview = (ImageView) v.findViewById(R.id.file_imageview);
            file_imageview_icon = (ImageView) v.findViewById(R.id.file_imageview_icon);
            file_time_textview = (TextView) v.findViewById(R.id.file_time_textview);

        }
    }

    /**
     * Holder for a left row that continues a run from the same sender. It has the four sections
     * but no profile header views.
     */
    public static class ViewHolder_Left_Noprofile extends RecyclerView.ViewHolder {

        View type_basic;
        View nipple_imageview;
        TextView message_textview;
        TextView time_textview;

        View type_deeplink;

        TextView deeplink_message_textview;
        View deeplink_go_button;
        TextView deeplink_go_button_textview;
        TextView deeplink_time_textview;

        View type_emoji;
        TextView emoji_time_textview;
        View emoticon_preview_imageview;

        View type_file;
        ImageView file_imageview;
        ImageView file_imageview_icon;
        TextView file_time_textview;


        /**
         * Looks up the same section views as ViewHolder, without any header lookups.
         */
        public ViewHolder_Left_Noprofile(View v) {
            super(v);
            type_basic = v.findViewById(R.id.type_basic);
            nipple_imageview = v.findViewById(R.id.bubble_nipple_imageview);
            message_textview = (TextView) v.findViewById(R.id.message_textview);
            time_textview = (TextView) v.findViewById(R.id.time_textview);

            type_deeplink = v.findViewById(R.id.type_deeplink);

            deeplink_message_textview = (TextView) v.findViewById(R.id.deeplink_message_textview);
            deeplink_go_button = v.findViewById(R.id.deeplink_go_button);
            deeplink_go_button_textview = (TextView) v.findViewById(R.id.deeplink_go_button_textview);
            deeplink_time_textview = (TextView) v.findViewById(R.id.deeplink_time_textview);

            type_emoji = v.findViewById(R.id.type_emoji);
            emoji_time_textview = (TextView) v.findViewById(R.id.emoji_time_textview);
            emoticon_preview_imageview = v.findViewById(R.id.emoticon_preview_imageview);

            type_file = v.findViewById(R.id.type_file);
            file_imageview = (ImageView) v.findViewById(R.id.file_imageview);
            file_imageview_icon = (ImageView) v.findViewById(R.id.file_imageview_icon);
            file_time_textview = (TextView) v.findViewById(R.id.file_time_textview);
        }

    }

    /**
     * Holder for the user's own messages. It adds message_right_layout for spacing and, in each
     * section, a sending label and a failure layout, plus an upload-cancel control in the file
     * section.
     */
    public static class ViewHolder_Right extends RecyclerView.ViewHolder {

        View type_basic;
        /**
         * Receives new LinearLayout margins on each bind, which groups consecutive own messages.
         */
        View message_right_layout;
        View nipple_imageview;
        TextView message_textview;
        TextView time_textview;
        TextView sending_textview;
        View sending_fail_layout;

        View type_deeplink;

        TextView deeplink_message_textview;
        View deeplink_go_button;
        TextView deeplink_go_button_textview;
        TextView deeplink_time_textview;

        View type_emoji;
        TextView emoji_time_textview;
        View emoticon_preview_imageview;
        TextView emoji_sending_textview;
        View emoji_sending_fail_layout;


        View type_file;
        ImageView file_imageview;
        ImageView file_imageview_icon;
        /**
         * Upload-cancel control, shown only while an image message is in state 3.
         */
        ImageView file_imageview_cancel;
        TextView file_time_textview;
        TextView file_sending_textview;
        View file_sending_fail_layout;

        /**
         * Looks up every view once, including the per-section status views that the message state
         * toggles.
         */
        public ViewHolder_Right(View v) {
            super(v);
            type_basic = v.findViewById(R.id.type_basic);
            message_right_layout = v.findViewById(R.id.message_right_layout);
            nipple_imageview = v.findViewById(R.id.bubble_nipple_imageview);
            message_textview = (TextView) v.findViewById(R.id.message_textview);
            time_textview = (TextView) v.findViewById(R.id.time_textview);
            sending_textview = (TextView) v.findViewById(R.id.sending_textview);
            sending_fail_layout = v.findViewById(R.id.sending_fail_layout);

            type_deeplink = v.findViewById(R.id.type_deeplink);

            deeplink_message_textview = (TextView) v.findViewById(R.id.deeplink_message_textview);
            deeplink_go_button = v.findViewById(R.id.deeplink_go_button);
            deeplink_go_button_textview = (TextView) v.findViewById(R.id.deeplink_go_button_textview);
            deeplink_time_textview = (TextView) v.findViewById(R.id.deeplink_time_textview);

            type_emoji = v.findViewById(R.id.type_emoji);
            emoji_time_textview = (TextView) v.findViewById(R.id.emoji_time_textview);
            emoticon_preview_imageview = v.findViewById(R.id.emoticon_preview_imageview);
            emoji_sending_textview = (TextView) v.findViewById(R.id.emoji_sending_textview);
            emoji_sending_fail_layout = v.findViewById(R.id.emoji_sending_fail_layout);

            type_file = v.findViewById(R.id.type_file);
            file_imageview = (ImageView) v.findViewById(R.id.file_imageview);
            file_imageview_icon = (ImageView) v.findViewById(R.id.file_imageview_icon);
            file_imageview_cancel = (ImageView) v.findViewById(R.id.file_imageview_cancel);
            file_time_textview = (TextView) v.findViewById(R.id.file_time_textview);
            file_sending_textview = (TextView) v.findViewById(R.id.file_sending_textview);
            file_sending_fail_layout = v.findViewById(R.id.file_sending_fail_layout);

        }

    }

    /**
     * Shared by the plain, noread and time system layouts. Each of them only shows the payload
     * text.
     */
    public static class ViewHolder_System extends RecyclerView.ViewHolder {

        TextView message_textview;

        public ViewHolder_System(View v) {
            super(v);
            message_textview = (TextView) v.findViewById(R.id.message_textview);
        }

    }

    /**
     * Loads url into imageView with Glide, showing a placeholder chosen by type while loading and
     * after an error: type 2 uses movie_sum_03, and type 1 or any other value uses movie_sum_02.
     * When the load finishes it resizes the view, then reports the outcome to callback, which may
     * be null.
     */
    private void setImageView(final int type, final String url, final ImageView imageView, final OnLoadImageListener callback) {

        int imageId = R.drawable.movie_sum_02;
        if(type == 1) {
            imageId = R.drawable.movie_sum_02;
        } else if(type == 2) {
            imageId = R.drawable.movie_sum_03;
        }

        // Glide.with(context) ties the request to that context's lifecycle.
        Glide.with(context)
                .load(url)
                .apply(new RequestOptions().placeholder(imageId).error(imageId))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        // After a failure the height returns to WRAP_CONTENT so the error drawable
                        // keeps its own size. The cast requires the view to sit in a
                        // RelativeLayout.
                        if(imageView != null) {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            imageView.setLayoutParams(lp);
                        }
                        if(callback != null) {
                            callback.onLoad(false);
                        }
                        // Returning false lets Glide go on and put the error drawable into the
                        // view itself.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Intrinsic pixel size of the decoded drawable, used for the aspect ratio
                        // below.
                        int orW = resource.getIntrinsicWidth();
                        int orH = resource.getIntrinsicHeight();
                        Log.d(TAG, orW + " : " + orH);
                        if(imageView != null) {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                            // 원본 비율에 맞춰 높이 조정
                            lp.height = lp.width * orH / orW;
                            // Scales the height to keep the source aspect ratio at the view's
                            // width. A width of 600 with a 1200x800 image gives 600*800/1200 =
                            // 400. Multiplying before dividing keeps integer precision. The result
                            // is a pixel height only when lp.width holds a fixed pixel width.
                            imageView.setLayoutParams(lp);
                        }
                        if(callback != null) {
                            callback.onLoad(true);
                        }
                        // Returning false lets Glide put the drawable into the view after this
                        // resize.
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Removes angle-bracket tags with a stack. Text outside brackets is copied, characters inside
     * are held on the stack, and a closing > throws away everything back to the nearest <. Returns
     * null for null or empty input, as TextUtils.isEmpty treats both alike.
     */
    private String removeHtml(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        StringBuffer replaceString = new StringBuffer();
        Stack<Character> stack = new Stack<>();
        char currentChar = 0;
        for (int i = 0; i < content.length(); i++) {
            currentChar = content.charAt(i);
            if (currentChar == '<') {
                stack.push(currentChar);
            } else if (currentChar == '>') {
                // A > with no tag open is ordinary text, so a>b stays a>b.
                if (stack.isEmpty()) {
                    replaceString.append(currentChar);
                } else {
                    // Nested tags unwind one level per >. For <a<b>c>, the first > drops b and the
                    // inner <, and the second drops c, a and the outer <, leaving an empty result.
                    for (; !stack.isEmpty();) {
                        char popChar = stack.pop();
                        if (popChar == '<') {
                            break;
                        }
                    }
                }
            } else {
                if (stack.isEmpty()) {
                    replaceString.append(currentChar);
                } else {
                    // Inside a tag every character is held instead of copied, so it appears in the
                    // result only if the tag never closes.
                    stack.push(currentChar);
                }
            }
        }
        // Unclosed tags are put back in their original order, because Stack.get(0) is the bottom
        // of the stack: x<yz comes out as x<yz.
        for (int i = 0; i < stack.size(); i++) {
            replaceString.append(stack.get(i));
        }
        // Verbose trace showing both the input and the stripped result.
        Log.v(TAG, "removeHtml" + content + "\n" + replaceString);

        return replaceString.toString();
    }

}
