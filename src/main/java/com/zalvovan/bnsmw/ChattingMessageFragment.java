package com.zalvovan.bnsmw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.TalkAppSupport;
import com.zalvovan.bnsmw.adapter.MessageRecyclerAdapter;
import com.zalvovan.bnsmw.data.MetaDataManager;
import com.zalvovan.bnsmw.data.MyRoomInfo;
import com.zalvovan.bnsmw.data.RoomInfo;
import com.zalvovan.bnsmw.data.TempMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChattingMessageFragment extends Fragment implements View.OnClickListener {

    private final String TAG = ChattingMessageFragment.class.getSimpleName();

    private String selectCharacterID;

    private InteractionListener listener;

    private RecyclerView messageRecyclerView;
    private RecyclerView.LayoutManager messageLayoutManager;
    private MessageRecyclerAdapter messageRecyclerAdapter;

    private Toolbar toolbar;
    private Toolbar searchToolbar;

    private DrawerLayout mDrawerLayout;

    private View messageLayout;
    private View disableMessageLayout;

    private TextView toolbarTitle;
    private TextView toolbarSubTitle;
    private EditText toolbarSearchEditText;

    private ChattingManagementFragment chattingManagementFragment;

    private EditText messageEditText;
    private Button sendButton;
    private View searchArrowLayout;

    private TextView timeToastTextView;

    private RelativeLayout emoticonPreviewLayout;

    private CheckBox emoticonCheckBox;
    private ChattingEmoticonPopup chattingEmoticonPopup;

    private Button recentButton;
    private View noMessageLayout;
    private View recentMessageLayout;
    private TextView recentNicknameTextView;
    private TextView recentMessageTextView;

    //For recyclerview
    private boolean isScrolled;
    private int firstVisibleItemPosition;
    private int lastVisibleItemPosition;

    private DataObserver observer;

    private RoomInfo currentRoomInfo;
    private String currentRoomTag;
    private int currentRoomType;

    private final int SEARCH_COUNT = 1;
    private String currentSearchKeyword = "";
    private long currentSearchIndex = 0;

    public static final int MESSAGE_TYPE_TIME = 100000;
    public static final int MESSAGE_TYPE_UNREAD = MESSAGE_TYPE_TIME + 1;

    private final int REQUEST_MESSAGE_COUNT = 50;

    private boolean isAppBackground = false;

    private boolean isShowKeyboard = false;
    private int keyboardHeight = 200;

    //request message sequence
    private SparseBooleanArray sequenceSet = new SparseBooleanArray();

    //request read message
    private long savedRequestTopMessageIndex = 0;
    private long savedRequestBottomMessageIndex = 0;

    //unreadMessageLayout
    private long lastTalkMessageIndex = 0;
    private boolean isUnreadMessageExist = false;

    public static final String SAVE_MESSAGE_EDITTEXT_KEY = "PreferenceSavedMessageEditText";

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        if (context instanceof InteractionListener) {
            listener = (InteractionListener) context;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof InteractionListener) {
            listener = (InteractionListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "LifeCycle: onCreate");

        Bundle bundle = getArguments();
        currentRoomTag = bundle.getString("roomTag");
        currentRoomType = bundle.getInt("roomType");

        Log.d(TAG, "onCreate bundle: " + bundle);

        selectCharacterID = getActivity().getSharedPreferences("AppAuthKey", Context.MODE_PRIVATE).getString("AppAuthCharacterID", "");

        chattingManagementFragment = new ChattingManagementFragment();
        chattingManagementFragment.setArguments(bundle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "LifeCycle: onCreateView");
        if(container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_chatting_message, container, false);

        LinearLayout bottomLayout = (LinearLayout) getActivity().findViewById(R.id.bottom_menu_layout);
        bottomLayout.setVisibility(View.GONE);

        initView(view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getChildFragmentManager().beginTransaction().replace(R.id.child_fragment_container, chattingManagementFragment).commit();
        }

        setRecyclerViewScrollListener();

        registerObserver();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listener.dataRequestRoomInfo(currentRoomTag);
        listener.dataRequestJoinMemberList(currentRoomTag);
    }

    @Override
    public void onResume() {
        isAppBackground = false;

        Log.d(TAG, "LifeCycle: onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "LifeCycle: onPause");
        super.onPause();

        hideSoftKeyboard(getActivity());
        messageEditText.clearFocus();

        listener.onChattingMessageFragmentDestroyView(currentRoomTag, lastTalkMessageIndex);
    }

    @Override
    public void onStop() {
        isAppBackground = true;

        Log.d(TAG, "LifeCycle: onStop");
        super.onStop();
        Log.d(TAG, "unreadMessageIndex: " + lastTalkMessageIndex);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "LifeCycle: onDestroyView");
        super.onDestroyView();

        if (observer != null) {
            DataCallbacks.getInstance().unregisterObserver(observer);
        }

        String key = selectCharacterID + "_" + currentRoomTag;
        String text = messageEditText.getText().toString();

        setSaveMessaegEditText(key, text);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "LifeCycle: onDestroy");
        super.onDestroy();
    }

    private void openChattingManagementFragment() {
        chattingManagementFragment.setChattingDrawerLayoutListener(new ChattingDrawerLayoutListener() {
            @Override
            public void onClickCloseDrawer() {
                mDrawerLayout.closeDrawer(GravityCompat.END);
            }

            @Override
            public void onClickDeleteMessage() {

                messageRecyclerAdapter.clearMessageList();
                noMessageLayout.setVisibility(View.VISIBLE);

                Log.d(TAG, "onClickDeleteMessage" + lastTalkMessageIndex);

                Toast.makeText(getActivity(), R.string.chatting_room_management_complete_delete_message, Toast.LENGTH_SHORT).show();

                listener.dataUpdateMyRoomInfoFirstSavedMessageIndex(currentRoomTag, lastTalkMessageIndex + 1);

                int count = messageRecyclerAdapter.getItemCount() - messageRecyclerAdapter.getTalkMessageCount();

                if(count <= 0) {
                    return;
                }

                for(int i = 0 ; i < count; i++) {
                    listener.dataDeleteTempMessage(currentRoomTag, messageRecyclerAdapter.getTempMessage(i).getIndex());
                }
            }

            @Override
            public void onClickRestoreMessage() {
                listener.onRestoreMessage(currentRoomTag);
                sendRestoreMessageLog();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getChildFragmentManager().beginTransaction().replace(R.id.child_fragment_container, chattingManagementFragment).commit();
        }
    }

    private void initView(@NonNull View view) {
        Log.v(TAG, "initView()");

        mDrawerLayout = view.findViewById(R.id.drawer_layout);

        if (currentRoomType == 100000) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View view, float v) {

            }

            @Override
            public void onDrawerOpened(@NonNull View view) {
                hideSoftKeyboard(getActivity());
                openChattingManagementFragment();
            }

            @Override
            public void onDrawerClosed(@NonNull View view) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    return;
                }

                if (getChildFragmentManager() == null) {
                    return;
                }

                if (!getChildFragmentManager().isStateSaved()) {
                    getChildFragmentManager().popBackStack();
                }
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        setSoftKeyboardWatcher(view);

        toolbarTitle = view.findViewById(R.id.toolbar_title);
        toolbarSubTitle = view.findViewById(R.id.toolbar_sub_title);

        toolbar = view.findViewById(R.id.toolbar);
        searchToolbar = view.findViewById(R.id.search_toolbar);
        Button backButton = view.findViewById(R.id.toolbar_back_button);
        Button searchButton = view.findViewById(R.id.toolbar_search_button);
        Button managementButton = view.findViewById(R.id.toolbar_management_button);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        managementButton.setOnClickListener(this);

        if (currentRoomType == 100000) {
            managementButton.setVisibility(View.INVISIBLE);
        } else {
            managementButton.setVisibility(View.VISIBLE);
        }

        toolbarSearchEditText = view.findViewById(R.id.toolbar_search_edittext);
        TextView searchCancelButton = view.findViewById(R.id.toolbar_search_cancel_button);
        final Button toolbarSearchMessageDeleteButton = view.findViewById(R.id.toolbar_search_message_delete_button);
        searchCancelButton.setOnClickListener(this);
        toolbarSearchMessageDeleteButton.setOnClickListener(this);
        toolbarSearchEditText.setOnKeyListener(new EditMessageOnKeyListener());
        toolbarSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (TextUtils.isEmpty(charSequence)) {
                    toolbarSearchMessageDeleteButton.setVisibility(View.INVISIBLE);
                } else {
                    toolbarSearchMessageDeleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        messageLayout = view.findViewById(R.id.message_input_layout);
        disableMessageLayout = view.findViewById(R.id.message_input_disable_layout);
        showMessageLayout();
        searchArrowLayout = view.findViewById(R.id.search_arrow_layout);

        sendButton = view.findViewById(R.id.message_send_button);
        sendButton.setOnClickListener(this);

        messageEditText = view.findViewById(R.id.message_edittext);
        messageEditText.setOnClickListener(this);
        String key = selectCharacterID + "_" + currentRoomTag;
        messageEditText.setText(getSaveMessageEditText(key));

        if(TextUtils.isEmpty(messageEditText.getText().toString().trim())) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String text = charSequence.toString();
                String textTrim = charSequence.toString().trim();

                if (TextUtils.isEmpty(textTrim)) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }

                if (textTrim.length() > 1000) {
                    showBasicAlertDialog(getString(R.string.chatting_message_payload_max_length));
                    int hangul = text.indexOf(textTrim.charAt(0));

                    messageEditText.setText(charSequence.subSequence(0 , hangul + 1000));
                    messageEditText.setSelection(hangul + 1000);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        noMessageLayout = view.findViewById(R.id.no_message_layout);
        messageRecyclerView = view.findViewById(R.id.message_recyclerview);
        messageLayoutManager = new LinearLayoutManager(getActivity());
        messageRecyclerAdapter = new MessageRecyclerAdapter(currentRoomTag, currentRoomType, listener, this, noMessageLayout);
        messageRecyclerView.setHasFixedSize(true);
        messageRecyclerView.setLayoutManager(messageLayoutManager);
        messageRecyclerView.setAdapter(messageRecyclerAdapter);
        messageRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (!isScrolled) {
                            ChattingMessageFragment.this.hideSoftKeyboard(getActivity());
                        }
                        break;
                }

                return false;
            }
        });

        //+time
        timeToastTextView = view.findViewById(R.id.time_toast_textview);

        //+recent
        recentButton = view.findViewById(R.id.recent_button);
        recentButton.bringToFront();
        recentButton.setOnClickListener(this);

        //+recent message
        recentMessageLayout = view.findViewById(R.id.recent_message_layout);
        recentMessageLayout.bringToFront();
        recentMessageLayout.setOnClickListener(this);
        recentNicknameTextView = view.findViewById(R.id.recent_nickname_textview);
        recentMessageTextView = view.findViewById(R.id.recent_message_textview);

        //+search button
        Button searchArrowDownButton = view.findViewById(R.id.search_arrow_down_button);
        Button searchArrowUpButton = view.findViewById(R.id.search_arrow_up_button);
        searchArrowDownButton.setOnClickListener(this);
        searchArrowUpButton.setOnClickListener(this);

        //+emoticon
        Button emoticonPreviewExitButton = view.findViewById(R.id.emoticon_preview_exit_button);
        emoticonPreviewExitButton.setOnClickListener(this);
        emoticonCheckBox = view.findViewById(R.id.emoticon_checkbox);
        emoticonCheckBox.setOnClickListener(this);
        emoticonPreviewLayout = view.findViewById(R.id.emoticon_preview_layout);
        final ImageView emoticonPreviewImageView = view.findViewById(R.id.emoticon_preview_imageview);
        chattingEmoticonPopup = new ChattingEmoticonPopup(view, getActivity(), new ChattingEmoticonPopup.EmoticonListener() {
            @Override
            public void onSelected(String name, String key) {

                emoticonPreviewLayout.setVisibility(View.VISIBLE);
                String path = getActivity().getFilesDir() + MetaDataManager.getInstance().LOCAL_EMOTICON_PATH;
                File emoticonFile = new File(path, name);
                Glide.with(getActivity()).load(emoticonFile).into(emoticonPreviewImageView);
                emoticonPreviewLayout.setTag(R.string.emoticon_payload, name);
                emoticonPreviewLayout.setTag(R.string.emoticon_extradata, key);

                sendButton.setEnabled(true);
            }
        });

        //+extra button
        Button extraButton = view.findViewById(R.id.extra_button);
        extraButton.setOnClickListener(this);
    }

    private void setRecyclerViewScrollListener() {
        if (messageRecyclerView == null) {
            return;
        }

        messageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (messageRecyclerAdapter == null) {
                    return;
                }

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        Log.d(TAG, "RecyclerView.SCROLL_STATE_DRAGGING");
                        isScrolled = true;
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Log.d(TAG, "RecyclerView.SCROLL_STATE_SETTLING");
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        isScrolled = false;
                        if (!recyclerView.canScrollVertically(-1)) {
                            Log.d(TAG, "*** TOP");

                            if (messageRecyclerAdapter.getTalkMessage(0) != null) {
                                requestTalkMessage(savedRequestTopMessageIndex - 1, REQUEST_MESSAGE_COUNT, false);
                            }
                        } else if (!recyclerView.canScrollVertically(1)) {
                            Log.d(TAG, "*** BOTTOM");

                            if (recentMessageLayout.getVisibility() == View.VISIBLE) {
                                recentMessageLayout.setVisibility(View.GONE);
                            }

                            if (currentRoomInfo != null && currentRoomInfo.getMyRoomInfo() != null && currentRoomInfo.getMyRoomInfo().getLastTalkMessage() != null) {
                                if(currentRoomInfo.getMyRoomInfo().getLastTalkMessage().getIndex() > savedRequestBottomMessageIndex) {
                                    requestTalkMessage(savedRequestBottomMessageIndex + 1, REQUEST_MESSAGE_COUNT, true);
                                }
                            }
                        } else {
                            Log.e(TAG, "canScroll failed");
                        }
                        Log.e(TAG, "RecyclerView.SCROLL_STATE_IDLE");
                        break;
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                firstVisibleItemPosition = ((LinearLayoutManager)messageLayoutManager).findFirstVisibleItemPosition();
                lastVisibleItemPosition = ((LinearLayoutManager)messageLayoutManager).findLastVisibleItemPosition();

                Log.d(TAG, "onScrolled: " + "visibleItem" + lastVisibleItemPosition);

                if(messageRecyclerAdapter.getItemCount() == 0) {
                    return;
                }

                if (firstVisibleItemPosition >= 0 && messageRecyclerAdapter.getItemCount() > firstVisibleItemPosition) {
                    showTimeToastView();
                }

                Talk.TalkMessage talkMessage = messageRecyclerAdapter.getTalkMessage(lastVisibleItemPosition - 1);
                Log.d(TAG, "recentButton: " + lastTalkMessageIndex + ", " + talkMessage);
                if (talkMessage == null) {
                    recentButton.setVisibility(View.GONE);
                    return;
                }

                if (lastTalkMessageIndex - talkMessage.getIndex() < 10) {
                    recentButton.setVisibility(View.GONE);
                } else {
                    if (recentMessageLayout.getVisibility() == View.VISIBLE || messageRecyclerAdapter.getItemCount() <= 10) {
                        return;
                    }

                    recentButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showTimeToastView() {
        if(messageRecyclerAdapter == null) {
            return;
        }

        Talk.TalkMessage talkMessage = messageRecyclerAdapter.getTalkMessage(firstVisibleItemPosition);

        if(talkMessage != null && talkMessage.getTimestamp() != 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd (E)");
            String timeToastText = simpleDateFormat.format(new Date(talkMessage.getTimestamp()));

            if (timeToastTextView.getVisibility() == View.GONE) {
                timeToastTextView.setText(timeToastText);
                timeToastTextView.setVisibility(View.VISIBLE);
                timeToastTextView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAppBackground) {
                            if (timeToastTextView != null) {
                                timeToastTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }, 1000);
            } else {
                if (!timeToastTextView.getText().toString().equals(timeToastText)) {
                    timeToastTextView.setText(timeToastText);
                }
            }
        }else {
            timeToastTextView.setVisibility(View.GONE);
        }
    }

    private List<Talk.TalkMessage> addTimeMessage(List<Talk.TalkMessage> messageList, boolean isBottom) {

        List<Talk.TalkMessage> messages = new ArrayList<>();

        if (messageList == null) {
            return messages;
        }

        Talk.TalkMessage previousMessage = null;

        if (isBottom) {
            previousMessage = messageRecyclerAdapter.getTalkMessage(messageRecyclerAdapter.getTalkMessageCount() - 1);
        } else {
            previousMessage = messageRecyclerAdapter.getTalkMessage(0);
        }
        Log.d(TAG, "addTimeMessage: " + messageList.size());
        for (Talk.TalkMessage message : messageList) {
            if(message == null) {
                continue;
            }

            if(!message.isBlocked()) {
                if(previousMessage != null) {
                    if(previousMessage.getTimestamp() != 0 && message.getTimestamp() != 0) {
                        Date date1 = new Date(previousMessage.getTimestamp());
                        Date date2 = new Date(message.getTimestamp());
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd (E)");
                        String day1 = simpleDateFormat.format(date1);
                        String day2 = simpleDateFormat.format(date2);

                        if (!day1.equals(day2)) {
                            Talk.TalkMessage timeMessage = new Talk.TalkMessage();
                            timeMessage.setMessageType(MESSAGE_TYPE_TIME);
                            timeMessage.setContentType(0);
                            if(isBottom) {
                                timeMessage.setIndex(message.getIndex());
                                timeMessage.setPayload(day2);
                                timeMessage.setTimestamp(message.getTimestamp());
                            } else {
                                timeMessage.setIndex(previousMessage.getIndex());
                                timeMessage.setPayload(day1);
                                timeMessage.setTimestamp(previousMessage.getTimestamp());
                            }

                            messages.add(timeMessage);
                        }
                    }
                } else {
                    if(isBottom) {
                        Date date2 = new Date(message.getTimestamp());
                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy.MM.dd (E)");
                        String day2 = simpleDateFormat2.format(date2);

                        Talk.TalkMessage timeMessage = new Talk.TalkMessage();
                        timeMessage.setMessageType(MESSAGE_TYPE_TIME);
                        timeMessage.setContentType(0);
                        timeMessage.setIndex(message.getIndex());
                        timeMessage.setPayload(day2);
                        timeMessage.setTimestamp(message.getTimestamp());
                        messages.add(timeMessage);
                    }
                }

                messages.add(message);
            }

            previousMessage = message;
        }

        if(!isBottom) {
            MyRoomInfo myRoomInfo = currentRoomInfo.getMyRoomInfo();
            if(previousMessage != null && myRoomInfo != null) {
                Log.d(TAG, "oldMessage: " + " " + previousMessage.getIndex() + ", " + myRoomInfo.getFirstMessageIndex());
                if(previousMessage.getMessageType() != MESSAGE_TYPE_TIME && previousMessage.getIndex() <= myRoomInfo.getFirstMessageIndex()) {
                    Date date2 = new Date(previousMessage.getTimestamp());
                    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy.MM.dd (E)");
                    String day2 = simpleDateFormat2.format(date2);

                    Talk.TalkMessage timeMessage = new Talk.TalkMessage();
                    timeMessage.setMessageType(MESSAGE_TYPE_TIME);
                    timeMessage.setContentType(0);
                    timeMessage.setIndex(previousMessage.getIndex());
                    timeMessage.setPayload(day2);
                    timeMessage.setTimestamp(previousMessage.getTimestamp());
                    messages.add(timeMessage);
                }
            }
        }

        return messages;
    }

    private List<Talk.TalkMessage> addTimeMessage(Talk.TalkMessage message) {
        List<Talk.TalkMessage> messages = new ArrayList<>();

        if(message == null) {
            return messages;
        }

        if(message.isBlocked()) {
            return messages;
        }

        Talk.TalkMessage previousMessage = messageRecyclerAdapter.getTalkMessage(messageRecyclerAdapter.getTalkMessageCount() - 1);
        if(previousMessage != null) {
            if(previousMessage.getTimestamp() != 0 && message.getTimestamp() != 0) {
                Date date1 = new Date(previousMessage.getTimestamp());
                Date date2 = new Date(message.getTimestamp());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd (E)");
                String day1 = simpleDateFormat.format(date1);
                String day2 = simpleDateFormat.format(date2);

                Log.d(TAG, "addTimeMessage: " + day1 + ", " + day2);
                if (!day1.equals(day2)) {
                    Talk.TalkMessage timeMessage = new Talk.TalkMessage();
                    timeMessage.setMessageType(MESSAGE_TYPE_TIME);
                    timeMessage.setContentType(0);
                    timeMessage.setIndex(message.getIndex());
                    timeMessage.setPayload(day2);
                    timeMessage.setTimestamp(message.getTimestamp());
                    messages.add(timeMessage);
                }
            }
        } else {
            Date date2 = new Date(message.getTimestamp());
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy.MM.dd (E)");
            String day2 = simpleDateFormat2.format(date2);

            Talk.TalkMessage timeMessage = new Talk.TalkMessage();
            timeMessage.setMessageType(MESSAGE_TYPE_TIME);
            timeMessage.setContentType(0);
            timeMessage.setIndex(message.getIndex());
            timeMessage.setPayload(day2);
            timeMessage.setTimestamp(message.getTimestamp());
            messages.add(timeMessage);
        }

        messages.add(message);

        return messages;
    }

    private void requestTalkMessage(long requestMessageIndex, int count, boolean isBottom) {
        Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
        talkRoomID.setRoomTag(currentRoomTag);

        long messageIndex = requestMessageIndex;
        int requestCount = count;

        if(!isBottom) {
            MyRoomInfo myRoomInfo = currentRoomInfo != null ? currentRoomInfo.getMyRoomInfo() : null;
            if(myRoomInfo != null) {
                if( (requestMessageIndex - REQUEST_MESSAGE_COUNT) + 1 < myRoomInfo.getFirstMessageIndex()) {
                    requestCount = (int)(requestMessageIndex - myRoomInfo.getFirstMessageIndex() + 1);

                    savedRequestTopMessageIndex = myRoomInfo.getFirstMessageIndex();
                }
            }
        } else {
            MyRoomInfo myRoomInfo = currentRoomInfo != null ? currentRoomInfo.getMyRoomInfo() : null;
            if(myRoomInfo != null) {
                if(requestMessageIndex < myRoomInfo.getFirstMessageIndex()) {
                    messageIndex = myRoomInfo.getFirstMessageIndex();
                }
            }
        }

        Log.d(TAG, "requestTalkMessage: " + messageIndex + ", " + requestCount + ", " + isBottom + ", " + savedRequestTopMessageIndex);

        if (requestCount <= 0 && !isBottom) {
            Talk.TalkMessage oldTalkMessage = messageRecyclerAdapter.getTalkMessage(0);

            if (oldTalkMessage != null && currentRoomInfo != null && currentRoomInfo.getMyRoomInfo() != null) {
                currentRoomInfo.getMyRoomInfo().setFirstMessageIndex(oldTalkMessage.getIndex());
                List<Talk.TalkMessage> emptyList = new ArrayList<>();
                List<Talk.TalkMessage> addedTimeMessage = addTimeMessage(emptyList, isBottom);
                messageRecyclerAdapter.insertMessageList(addedTimeMessage, isBottom);
            }
        }

        if(requestCount <= 0 || messageIndex <= 0) {
            return;
        }

        int sequence;
        if (currentRoomType == 100000) {
            sequence = listener.talkAppSupportRequestNoticeMessages(1, messageIndex, requestCount, isBottom, true);
            sequenceSet.put(sequence, isBottom);
        } else {
            sequence = listener.talkRequestTalkMessages(talkRoomID, messageIndex, requestCount, isBottom, true);
            sequenceSet.put(sequence, isBottom);
        }
    }

    private void searchMessage(String keyword, long messageIndex, int SEARCH_COUNT, boolean isNeedMarsDirection) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }

        if (messageIndex <= 0) {
            showBasicAlertDialog(getString(R.string.chatting_message_search_failure_no_result));
            sendSearchTalkLog(0);
            return;
        }

        sendSearchTalkLog(1);

        if (currentRoomType == 100000) {
            int sequence = listener.talkAppSupportSearchNoticeMessages(1, keyword, messageIndex, SEARCH_COUNT, true, isNeedMarsDirection);

            if (sequence > 0) {
                currentSearchKeyword = keyword;
            }
        } else {
            Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
            talkRoomID.setRoomTag(currentRoomTag);

            int sequence = listener.talkSearchMessages(talkRoomID, keyword, messageIndex, SEARCH_COUNT, true, isNeedMarsDirection);

            if (sequence > 0) {
                currentSearchKeyword = keyword;
            }
        }
    }

    private void sendSearchTalkLog(int isSuccess) {
        Set<String> keySet = new HashSet<>();
        keySet.add("cpid");
        keySet.add("gpid");
        keySet.add("cid");

        Map<String, Object> logMap = listener.getSessionInfoWithMap(keySet);
        logMap.put("search_result", isSuccess);

        Log.sendGameLog(101, 2, "0", logMap);
    }

    private void sendRestoreMessageLog() {
        Set<String> keySet = new HashSet<>();
        keySet.add("cpid");
        keySet.add("gpid");
        keySet.add("cid");

        Map<String, Object> logMap = listener.getSessionInfoWithMap(keySet);

        int chatType = 0;

        if (currentRoomType == 100000) {
            chatType = 0;
        } else if (currentRoomType == 3) {
            chatType = 1;
        } else if (currentRoomType == 1) {
            chatType = 2;
        }

        logMap.put("chat_type", chatType);
        logMap.put("room_tag", currentRoomTag);

        Log.sendGameLog(101, 4, "0", logMap);
    }

    private void showBasicAlertDialog(String message) {
        if(TextUtils.isEmpty(message)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showSoftKeyboard(Context context) {
        if (isShowKeyboard) {

            Log.d(TAG, "showSoftKeyboard isShowKeyboard: " + isShowKeyboard);

        } else {

            if (context != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }

            Log.d(TAG, "showSoftKeyboard isShowKeyboard: " + isShowKeyboard);

        }
    }

    private void hideSoftKeyboard(Context context) {
        if (isShowKeyboard) {
            if (context != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                }
            }

            Log.d(TAG, "hideSoftKeyboard isShowKeyboard: " + isShowKeyboard);
        } else {

            Log.d(TAG, "hideSoftKeyboard isShowKeyboard: " + isShowKeyboard);

        }
    }

    private void setSoftKeyboardWatcher(View view) {

        SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(view.findViewById(R.id.chatting_message_layout), getActivity());

        Log.d(TAG, "keyboardheight: " + view.getHeight());

        softKeyboardStateWatcher.setSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {

                Log.d(TAG, "onSoftKeyboardOpened" + keyboardHeightInPx);
                isShowKeyboard = true;

                keyboardHeight = keyboardHeightInPx;

                messageRecyclerView.scrollBy(0, keyboardHeight);

                if(emoticonCheckBox.isChecked()) {

                    chattingEmoticonPopup.setHeight(keyboardHeight);
                    chattingEmoticonPopup.showAtBottom();
                }
            }

            @Override
            public void onSoftKeyboardClosed() {

                Log.d(TAG, "onSoftKeyboardClosed");
                isShowKeyboard = false;

                emoticonPreviewLayout.setVisibility(View.GONE);


                if(chattingEmoticonPopup.isShowing()) {
                    chattingEmoticonPopup.dismiss();
                    emoticonCheckBox.setChecked(false);
                }
            }
        });
    }

    private void showMessageLayout() {
        if(currentRoomType == 100000) {
            messageLayout.setVisibility(View.GONE);
            disableMessageLayout.setVisibility(View.VISIBLE);
        } else if(currentRoomType == 3) {

            if (listener.getBlockUserSet().contains(exceptMyCharacterID(currentRoomTag))) {
                messageLayout.setVisibility(View.GONE);
                disableMessageLayout.setVisibility(View.VISIBLE);
            } else {
                messageLayout.setVisibility(View.VISIBLE);
                disableMessageLayout.setVisibility(View.GONE);
            }
        } else {
            messageLayout.setVisibility(View.VISIBLE);
            disableMessageLayout.setVisibility(View.GONE);
        }
    }

    private void closeSearchView() {
        toolbar.setVisibility(View.VISIBLE);
        showMessageLayout();
        searchToolbar.setVisibility(View.GONE);
        searchArrowLayout.setVisibility(View.GONE);
        currentSearchKeyword = "";
        currentSearchIndex = 0;

        messageRecyclerAdapter.setSearchKeyword(currentSearchKeyword);
        messageRecyclerAdapter.notifyDataSetChanged();
    }

    private void showExtraDialog() {
        listener.requestStoragePermission(new MainActivity.PermissionListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, boolean isGrant) {

                switch (requestCode) {
                    case 2000:
                        if (!isGrant) {
                            return;
                        }
                        break;
                    default:
                        return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(R.array.chatting_message_extra_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        checkPrivateRoomUserJoined();

                        Bundle bundle = new Bundle();
                        bundle.putString("roomTag", currentRoomTag);
                        bundle.putString("extraData", makeTalkMessageExtraData().toString()); // chatType

                        switch (i) {
                            case 0:
                                listener.requestMediaSelection(bundle, 0);
                                break;
                            case 1:
                                listener.requestMediaSelection(bundle, 1);
                                break;
                            case 2:
                                listener.requestMediaSelection(bundle, 2);
                                break;
                            case 3:
                                listener.requestMediaSelection(bundle, 3);
                                break;
                        }
                    }
                });

                builder.show();
            }
        });
    }

    public interface ChattingDrawerLayoutListener {
        void onClickCloseDrawer();
        void onClickDeleteMessage();
        void onClickRestoreMessage();
    }

    public void onBackPressed() {
        if(searchToolbar.getVisibility() == View.VISIBLE) {
            closeSearchView();
            return;
        }

        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawer(GravityCompat.END);
            return;
        }

        if(getFragmentManager() == null) {
            return;
        }

        if(!getFragmentManager().isStateSaved()) {
            getFragmentManager().popBackStack();
        }
    }

    public void scrollToPositionWithOffset() {

        int currentMessageCount = messageRecyclerAdapter.getItemCount();

        if(TextUtils.isEmpty(currentSearchKeyword) && (currentMessageCount - lastVisibleItemPosition - 1) < 1) {

            Log.d(TAG, "scrollToPositionWithOffset");
            ((LinearLayoutManager)messageLayoutManager).scrollToPositionWithOffset(messageRecyclerAdapter.getItemCount() - 1, 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back_button: {
                if(getFragmentManager() == null) {
                    return;
                }

                if(!getFragmentManager().isStateSaved()) {
                    getFragmentManager().popBackStack();
                }
            }
                break;
            case R.id.toolbar_management_button: {
                mDrawerLayout.openDrawer(GravityCompat.END);
            }
                break;
            case R.id.toolbar_search_button: {
                toolbar.setVisibility(View.GONE);
                messageLayout.setVisibility(View.GONE);
                disableMessageLayout.setVisibility(View.GONE);
                searchToolbar.setVisibility(View.VISIBLE);
                searchArrowLayout.setVisibility(View.VISIBLE);

                toolbarSearchEditText.setText("");
                toolbarSearchEditText.requestFocus();
                showSoftKeyboard(getActivity());
            }
                break;
            case R.id.toolbar_search_cancel_button: {
                closeSearchView();
                hideSoftKeyboard(getActivity());
            }
                break;
            case R.id.toolbar_search_message_delete_button: {
                toolbarSearchEditText.setText("");
            }
                break;
            case R.id.recent_button: {
                resetMessageView();
            }
                break;
            case R.id.message_send_button: {
                String messageText = messageEditText.getText().toString();

                Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
                talkRoomID.setRoomTag(currentRoomTag);

                checkPrivateRoomUserJoined();

                JSONObject jsonObject = makeTalkMessageExtraData();

                if (emoticonPreviewLayout.getVisibility() == View.VISIBLE) {
                    String name = emoticonPreviewLayout.getTag(R.string.emoticon_payload).toString();
                    Talk.TalkMessage talkMessage = new Talk.TalkMessage();
                    talkMessage.setPayload(name.toString());
                    talkMessage.setMessageType(0);
                    talkMessage.setContentType(8);


                    try {
                        JSONObject emotionObject = new JSONObject();
                        emotionObject.put("key", emoticonPreviewLayout.getTag(R.string.emoticon_extradata).toString());
                        jsonObject.put("emotion", emotionObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    talkMessage.setExtraData(jsonObject.toString());

                    listener.talkSendMessage(talkRoomID, talkMessage);
                    emoticonPreviewLayout.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(messageText.trim())) {
                    Talk.TalkMessage talkMessage = new Talk.TalkMessage();
                    talkMessage.setPayload(messageText.trim());
                    talkMessage.setMessageType(0);
                    talkMessage.setContentType(0);
                    talkMessage.setExtraData(jsonObject.toString());

                    int result = listener.talkSendMessage(talkRoomID, talkMessage);

                    if(result == -5) {
                        showBasicAlertDialog(getString(R.string.chatting_message_payload_max_length));
                    }
                }

                messageEditText.setText("");
                sendButton.setEnabled(false);
            }
                break;
            case R.id.recent_message_layout: {
                resetMessageView();
            }
                break;
            case R.id.search_arrow_down_button: {
                searchMessage(currentSearchKeyword, currentSearchIndex + 1, SEARCH_COUNT, true);
            }
                break;
            case R.id.search_arrow_up_button: {
                searchMessage(currentSearchKeyword, currentSearchIndex - 1, SEARCH_COUNT, false);
            }
                break;
            case R.id.emoticon_preview_exit_button: {
                emoticonPreviewLayout.setVisibility(View.GONE);
                if(TextUtils.isEmpty(messageEditText.getText().toString())) {
                    sendButton.setEnabled(false);
                }
            }
                break;
            case R.id.emoticon_checkbox: {
                if(emoticonCheckBox.isChecked()) {
                    showSoftKeyboard(getActivity());

                    if(isShowKeyboard) {
                        chattingEmoticonPopup.setHeight(keyboardHeight);
                        chattingEmoticonPopup.showAtBottom();
                    }
                } else {
                    if(chattingEmoticonPopup.isShowing()) {
                        chattingEmoticonPopup.dismiss();
                    }
                }
            }
                break;
            case R.id.message_edittext: {
                if (chattingEmoticonPopup.isShowing()) {
                    emoticonCheckBox.setChecked(false);
                    chattingEmoticonPopup.dismiss();
                }
            }
                break;
            case R.id.extra_button: {

                showExtraDialog();
            }
                break;
            default:
                break;
        }
    }

    private void resetMessageView() {

        recentMessageLayout.setVisibility(View.GONE);
        messageRecyclerAdapter.clearMessageList();
        setSavedRequestMessageIndex(lastTalkMessageIndex);
        requestTalkMessage(lastTalkMessageIndex, REQUEST_MESSAGE_COUNT, false);

        if(currentRoomInfo != null) {

            MyRoomInfo myRoomInfo = currentRoomInfo.getMyRoomInfo();

            if(myRoomInfo != null) {
                Log.v(TAG, "resetMessageView" + myRoomInfo.getLastTalkMessage());
                myRoomInfo.setLastReadMessageIndex(lastTalkMessageIndex);
            }
        }

        isUnreadMessageExist = false;
    }

    private void setSavedRequestMessageIndex(long requestMessageIndex) {
        savedRequestTopMessageIndex = requestMessageIndex;
        savedRequestBottomMessageIndex = requestMessageIndex;
    }

    private class EditMessageOnKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

            if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                Log.d("onKey", "KeyEvent.KEYCODE_ENTER");

                String searchMessage = toolbarSearchEditText.getText().toString();

                if(!TextUtils.isEmpty(searchMessage) && searchMessage.length() >= 2 && searchMessage.length() <= 20) {
                    searchMessage(searchMessage, lastTalkMessageIndex, SEARCH_COUNT, false);
                } else {
                    Log.d("onKey", "키워드를 2자에서 20자 이내로 입력해주세요.");
                    showBasicAlertDialog(getString(R.string.chatting_message_search_failure_length));
                }

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }

            return false;
        }
    }

    private void setSaveMessaegEditText(String key, String text) {
        SharedPreferences preferences = getActivity().getSharedPreferences(SAVE_MESSAGE_EDITTEXT_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, text);
        editor.commit();
    }

    private String getSaveMessageEditText(String key) {
        SharedPreferences preferences = getActivity().getSharedPreferences(SAVE_MESSAGE_EDITTEXT_KEY, Context.MODE_PRIVATE);
        String text = preferences.getString(key, "");

        return text;
    }

    private void setRecentMessage(Talk.TalkMessage talkMessage) {

        if(talkMessage == null) {
            return;
        }

        if(talkMessage.getContentType() == 0) {

            String text = talkMessage.getPayload();

            if(!TextUtils.isEmpty(text)) {
                String[] textLineArray = talkMessage.getPayload().split("\\n");

                if (textLineArray != null && textLineArray.length > 0) {
                    text = textLineArray[0];
                }
            }

            recentMessageTextView.setText(text);
        } else if(talkMessage.getContentType() == 1) {
            recentMessageTextView.setText(getString(R.string.chatting_message_recent_photo));
        } else if(talkMessage.getContentType() == 2) {
            recentMessageTextView.setText(getString(R.string.chatting_message_recent_video));
        } else if(talkMessage.getContentType() == 8) {
            recentMessageTextView.setText(getString(R.string.chatting_message_recent_sticker));
        } else if(talkMessage.getContentType() == 5) {
            String text = talkMessage.getPayload();

            if(!TextUtils.isEmpty(text)) {
                String[] textLineArray = talkMessage.getPayload().split("\\n");

                if (textLineArray != null && textLineArray.length > 0) {
                    text = textLineArray[0];
                }
            }

            recentMessageTextView.setText(text);
        }
    }

    private void checkPrivateRoomUserJoined() {

        if(currentRoomType != 3) {
            return;
        }

        String exceptedID = exceptMyCharacterID(currentRoomTag);
        CharacterProfileInfo characterProfileInfo = messageRecyclerAdapter.getCharacterInfoMap(exceptedID);

        if(characterProfileInfo == null) {
            return;
        }

        if(chattingManagementFragment.profileRecyclerAdapter.getItemCount() < 3) {

            Talk.TalkRoomID requestID = new Talk.TalkRoomID();
            requestID.setRoomTag(currentRoomTag);

            List<Talk.TalkUser> requestMemberIDList = new ArrayList<>();

            Talk.TalkUser talkUser = new Talk.TalkUser();
            talkUser.setPlayerID(characterProfileInfo.getPlayerId());
            talkUser.setCharacterID(characterProfileInfo.getCharacterId());

            requestMemberIDList.add(talkUser);

            listener.talkJoin(requestID, requestMemberIDList);
        }
    }

    private String exceptMyCharacterID(@NonNull String roomTag) {

        if(TextUtils.isEmpty(roomTag)) {
            return "";
        }

        int idx = roomTag.indexOf("_");
        String nowRoomTag = roomTag.substring(idx + 1);
        String[] characterIDs = nowRoomTag.split("_");

        if (characterIDs.length < 2) {
            return "";
        }

        if (characterIDs[0].equals(selectCharacterID)) {
            return characterIDs[1];
        } else {
            return characterIDs[0];
        }
    }

    private JSONObject makeTalkMessageExtraData() {

        JSONObject json = new JSONObject();

        try {
            if (currentRoomType == 3) {
                json.put("chatType", "whisper");

                JSONObject whisperObject = new JSONObject();
                whisperObject.put("key", exceptMyCharacterID(currentRoomTag));
                whisperObject.put("name", toolbarTitle.getText().toString());

                json.put("whisper", whisperObject);
            } else {
                json.put("chatType", "guild");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    private void registerObserver() {
        observer = new DataObserver() {

            //JOIN
            @Override
            public void onReceivedJoined(Talk.TalkRoom talkRoom, Talk.TalkMessage talkMessage) {
                super.onReceivedJoined(talkRoom, talkMessage);

                Log.d(TAG, "onReceivedJoined: " + talkMessage);

                if (talkRoom != null && talkRoom.getTalkRoomID() != null && talkMessage != null) {
                    if(currentRoomTag.equals(talkRoom.getTalkRoomID().getRoomTag())) {

                        lastTalkMessageIndex = talkMessage.getIndex();
                        List<Talk.TalkMessage> newMessageList = addTimeMessage(talkMessage);
                        messageRecyclerAdapter.insertMessageList(newMessageList, true);

                        int messageCount = messageRecyclerAdapter.getTalkMessageCount();

                        boolean isScroll = false;

                        if(lastVisibleItemPosition >=0 && (messageCount - lastVisibleItemPosition - 1) > 1) {
                            isScroll = false;
                        } else {
                            isScroll = true;
                        }

                        if(isScroll) {
                            messageRecyclerView.scrollToPosition(messageRecyclerAdapter.getItemCount() - 1);
                        }
                    }
                }
            }

            @Override
            public void onLeaved(Talk.TalkRoomID talkRoomID) {
                super.onLeaved(talkRoomID);

                if (getFragmentManager() == null) {
                    return;
                }

                if (!getFragmentManager().isStateSaved()) {
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onReceivedLeaved(Talk.TalkRoomID talkRoomID, Talk.TalkMessage talkMessage) {
                super.onReceivedLeaved(talkRoomID, talkMessage);

                Log.d(TAG, "onReceivedLeaved: " + talkMessage);

                if (talkRoomID != null && talkMessage != null && currentRoomTag.equals(talkRoomID.getRoomTag())) {

                    if (talkMessage.getUser() != null && talkMessage.getUser().getCharacterID().equals(selectCharacterID)) {

                        if (getFragmentManager() == null) {
                            return;
                        }

                        if(!getFragmentManager().isStateSaved()) {
                            getFragmentManager().popBackStack();
                        }
                    } else {

                        lastTalkMessageIndex = talkMessage.getIndex();
                        List<Talk.TalkMessage> newMessageList = addTimeMessage(talkMessage);
                        messageRecyclerAdapter.insertMessageList(newMessageList, true);

                        int messageCount = messageRecyclerAdapter.getTalkMessageCount();

                        boolean isScroll = false;

                        if(lastVisibleItemPosition >=0 && (messageCount - lastVisibleItemPosition - 1) > 1) {
                            isScroll = false;
                        } else {
                            isScroll = true;
                        }

                        if(isScroll) {
                            messageRecyclerView.scrollToPosition(messageRecyclerAdapter.getItemCount() - 1);
                        }
                    }
                }
            }

            //SEND
            @Override
            public void onSent(int sequence, Talk.TalkRoomID talkRoomID, Talk.TalkMessage talkMessage) {
                super.onSent(sequence, talkRoomID, talkMessage);

                if(talkRoomID == null || talkMessage == null) {
                    return;
                }

                if(currentRoomTag.equals(talkRoomID.getRoomTag())) {
                    lastTalkMessageIndex = talkMessage.getIndex();
                    List<Talk.TalkMessage> newMessageList = addTimeMessage(talkMessage);
                    messageRecyclerAdapter.insertMessageList(newMessageList, true);
                }

                if(isUnreadMessageExist) {
                    resetMessageView();
                }
            }

            //RECEIVE
            @Override
            public void onReceivedTalkMessage(Talk.TalkRoomID talkRoomID, Talk.TalkMessage talkMessage) {
                super.onReceivedTalkMessage(talkRoomID, talkMessage);

                if(talkRoomID == null || talkMessage == null) {
                    return;
                }

                if(currentRoomTag.equals(talkRoomID.getRoomTag())) {

                    if(currentRoomInfo == null) {
                        return;
                    }

                    lastTalkMessageIndex = talkMessage.getIndex();
                    List<Talk.TalkMessage> newMessageList = addTimeMessage(talkMessage);
                    messageRecyclerAdapter.insertMessageList(newMessageList, true);

                    int messageCount = messageRecyclerAdapter.getTalkMessageCount();

                    boolean isScroll = false;
                    Log.d(TAG, "recentMessageLayout: " + messageCount + ", " + lastVisibleItemPosition);
                    if(lastVisibleItemPosition >=0 && (messageCount - lastVisibleItemPosition - 1) > 10) {
                        isScroll = false;
                    } else {
                        isScroll = true;
                    }

                    if(isScroll) {
                        messageRecyclerView.scrollToPosition(messageRecyclerAdapter.getItemCount() - 1);
                        if(isUnreadMessageExist) {
                            resetMessageView();
                        }
                    } else {
                        recentMessageLayout.setVisibility(View.VISIBLE);
                        recentButton.setVisibility(View.GONE);

                        if (currentRoomType == 100000) {
                            recentNicknameTextView.setText(currentRoomInfo.getRoomName());
                        } else {
                            String nickName = "";

                            if (talkMessage.getUser() != null && messageRecyclerAdapter.getCharacterInfoMap(talkMessage.getUser().getCharacterID()) != null) {
                                nickName = messageRecyclerAdapter.getCharacterInfoMap(talkMessage.getUser().getCharacterID()).getNickname();
                            }

                            if(TextUtils.isEmpty(nickName)) {
                                nickName = getString(R.string.unknown);
                            }

                            recentNicknameTextView.setText(nickName);
                        }

                        setRecentMessage(talkMessage);
                    }
                }
            }

            @Override
            public void onResponseTalkMessages(int sequence, Talk.TalkRoomID talkRoomID, List<Talk.TalkMessage> messageList) {
                super.onResponseTalkMessages(sequence, talkRoomID, messageList);

                int idx = sequenceSet.indexOfKey(sequence);
                if(idx < 0) { //해당 시퀀스로 요청 한게 아님.
                    return;
                }

                if (talkRoomID == null) {
                    sequenceSet.delete(sequence);
                    return;
                }

                if (currentRoomTag.equals(talkRoomID.getRoomTag())) {

                    if (currentRoomInfo == null) {
                        return;
                    }

                    boolean isBottom = sequenceSet.get(sequence);
                    sequenceSet.delete(sequence);

                    if (messageList.size() == 0) {
                        if (!isBottom) {
                            savedRequestTopMessageIndex -= REQUEST_MESSAGE_COUNT;
                            savedRequestTopMessageIndex += 1;
                        } else {
                            savedRequestBottomMessageIndex += REQUEST_MESSAGE_COUNT;
                            savedRequestBottomMessageIndex -= 1;
                        }

                        if(isBottom && isUnreadMessageExist) {
                            resetMessageView();
                        } else {
                            listener.dataRequestTempMessages(currentRoomTag);
                        }

                        return;
                    }

                    if(!isBottom) {
                        savedRequestTopMessageIndex = (long) messageList.get(messageList.size() - 1).getIndex();

                        if(messageList.get(0).getIndex() == lastTalkMessageIndex) {
                            messageRecyclerAdapter.clearMessageList();
                        }

                        //add temp first
                        if(lastTalkMessageIndex == messageList.get(0).getIndex()) {
                            listener.dataRequestTempMessages(currentRoomTag);
                        }

                    } else {
                        savedRequestBottomMessageIndex = (long) messageList.get(messageList.size() - 1).getIndex();

                        if(savedRequestBottomMessageIndex == lastTalkMessageIndex) {
                            listener.dataRequestTempMessages(currentRoomTag);
                        }
                    }

                    boolean isEmptyMessage = false;
                    if(messageRecyclerAdapter.getTalkMessageCount() == 0) {
                        isEmptyMessage = true;
                    }

                    //+unread
                    Log.d(TAG, "here " + "currentRoomInfo: " + currentRoomInfo);
                    MyRoomInfo myRoomInfo = currentRoomInfo.getMyRoomInfo();

                    if (isUnreadMessageExist && isEmptyMessage && TextUtils.isEmpty(currentSearchKeyword)) {
                        Talk.TalkMessage firstMessage = messageList.get(0);
                        //add unread
                        Talk.TalkMessage unreadMessage = new Talk.TalkMessage();
                        unreadMessage.setMessageType(MESSAGE_TYPE_UNREAD);
                        unreadMessage.setContentType(0);
                        unreadMessage.setIndex(firstMessage.getIndex());
                        unreadMessage.setPayload("");
                        unreadMessage.setTimestamp(firstMessage.getTimestamp());
                        messageList.add(0, unreadMessage);
                        Log.d(TAG, "addUnreadMessage: " + firstMessage + ", " + unreadMessage);
                        isUnreadMessageExist = true;
                    }
                    //+unread

                    List<Talk.TalkMessage> newMessageList = addTimeMessage(messageList, isBottom);

                    if (isEmptyMessage && !TextUtils.isEmpty(currentSearchKeyword)) {
                        messageRecyclerAdapter.setMessageList(newMessageList, isBottom);
                    } else {
                        messageRecyclerAdapter.insertMessageList(newMessageList, isBottom);
                    }

                    if (isEmptyMessage && !isBottom) {
                        messageRecyclerView.scrollToPosition(messageRecyclerAdapter.getTalkMessageCount()  - 1);
                    }

                    Log.d(TAG, "For: " + isBottom + ", " + messageList.size());
                }
            }

            @Override
            public void onSearchedMessages(Talk.TalkRoomID talkRoomID, List<Talk.TalkMessage> messageList, boolean isNeedMerge) {
                super.onSearchedMessages(talkRoomID, messageList, isNeedMerge);

                if(talkRoomID == null) {
                    return;
                }

                if(messageList == null || messageList.size() == 0) {
                    showBasicAlertDialog(getString(R.string.chatting_message_search_failure_no_result));
                    return;
                }

                if (currentRoomTag.equals(talkRoomID.getRoomTag())) {

                    if(currentRoomInfo == null) {
                        return;
                    }

                    Talk.TalkMessage searchedMessage = messageList.get(0);

                    if(searchedMessage == null ) {
                        return;
                    }

                    currentSearchIndex = searchedMessage.getIndex();

                    if(searchedMessage.isBlocked()) {

                        if(isNeedMerge) {
                            searchMessage(currentSearchKeyword, currentSearchIndex + 1, SEARCH_COUNT, false);
                        } else {
                            searchMessage(currentSearchKeyword, currentSearchIndex - 1, SEARCH_COUNT, false);
                        }

                        return;
                    }

                    MyRoomInfo myRoomInfo = currentRoomInfo.getMyRoomInfo();

                    if(myRoomInfo == null) {
                        return;
                    }

                    if (currentSearchIndex < myRoomInfo.getFirstMessageIndex()) {
                        showBasicAlertDialog(getString(R.string.chatting_message_search_failure_no_result));
                        return;
                    }

                    messageRecyclerAdapter.setSearchKeyword(currentSearchKeyword);
                    messageRecyclerAdapter.clearMessageList();
                    setSavedRequestMessageIndex(currentSearchIndex);
                    requestTalkMessage(currentSearchIndex, REQUEST_MESSAGE_COUNT, false);
                    requestTalkMessage(currentSearchIndex + 1, REQUEST_MESSAGE_COUNT, true);
                }
            }

            //USER ONLINE
            @Override
            public void onReceivedUserOnline(Talk.TalkUser talkUser, boolean isOnline) {
                super.onReceivedUserOnline(talkUser, isOnline);

                messageRecyclerAdapter.modifyCharacterInfoMap(talkUser, isOnline);
            }

            @Override
            public void onReceivedRegisterDevice() {
                super.onReceivedRegisterDevice();

                if (getFragmentManager() == null) {
                    return;
                }

                if(!getFragmentManager().isStateSaved()) {
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onResponseRoomInfo(RoomInfo roomInfo) {
                super.onResponseRoomInfo(roomInfo);

                RoomInfo oldRoomInfo = currentRoomInfo;

                currentRoomInfo = roomInfo;

                if(currentRoomInfo == null) {
                    return;
                }

                if(currentRoomType == 1) {
                    toolbarTitle.setText(currentRoomInfo.getRoomName());
                    chattingManagementFragment.setRoomName(currentRoomInfo.getRoomName());
                } else {
                    toolbarTitle.setText(String.format("%s", currentRoomInfo.getRoomName()));
                    toolbarSubTitle.setText("");
                }

                MyRoomInfo myRoomInfo = currentRoomInfo.getMyRoomInfo();
                if(myRoomInfo == null) {
                    return;
                }

                // Use the locally saved last message index when it is newer
                if (currentRoomType == 100000) {
                    if (lastTalkMessageIndex < TalkAppSupport.getLastSavedMessageIndex(1)) {
                        lastTalkMessageIndex = TalkAppSupport.getLastSavedMessageIndex(1);
                    }
                } else {
                    if (lastTalkMessageIndex < TalkAppSupport.getLastSavedMessageIndex(currentRoomTag)) {
                        lastTalkMessageIndex = TalkAppSupport.getLastSavedMessageIndex(currentRoomTag);
                    }
                }

                if (oldRoomInfo != null && oldRoomInfo.getMyRoomInfo() != null) {
                    MyRoomInfo oldMyRoomInfo = oldRoomInfo.getMyRoomInfo();

                    if (oldMyRoomInfo.getLastTalkMessage() != null && oldMyRoomInfo.getLastTalkMessage().getIndex() == lastTalkMessageIndex) {
                        return;
                    }
                }

                messageRecyclerAdapter.clearMessageList();

                Log.d(TAG, "unreadMessageIndex: " + "onResponseRoomInfo: " + currentRoomInfo + ", " + lastTalkMessageIndex + ", " + myRoomInfo.getUnreadMessageCount() + myRoomInfo.getLastReadMessageIndex());
                if(myRoomInfo.getUnreadMessageCount() > 0) {
                    isUnreadMessageExist = true;

                    setSavedRequestMessageIndex(myRoomInfo.getLastReadMessageIndex());
                    requestTalkMessage(myRoomInfo.getLastReadMessageIndex(), REQUEST_MESSAGE_COUNT, false);
                    requestTalkMessage(myRoomInfo.getLastReadMessageIndex() + 1, REQUEST_MESSAGE_COUNT, true);
                } else {
                    setSavedRequestMessageIndex(lastTalkMessageIndex);
                    requestTalkMessage(lastTalkMessageIndex, REQUEST_MESSAGE_COUNT, false);
                }
            }

            @Override
            public void onResponseTempMessages(String roomTag, List<TempMessage> tempMessageList) {
                super.onResponseTempMessages(roomTag, tempMessageList);

                if(currentRoomTag.equals(roomTag)) {
                    messageRecyclerAdapter.setTempMessageList(tempMessageList);

                    if(TextUtils.isEmpty(currentSearchKeyword)) {
                        messageRecyclerView.scrollToPosition(messageRecyclerAdapter.getItemCount() - 1);
                    }
                }
            }

            @Override
            public void onInsertedTempMessage(String roomTag, TempMessage tempMessage) {
                super.onInsertedTempMessage(roomTag, tempMessage);

                Log.d(TAG, "onInsertedTempMessage");
                if(currentRoomTag.equals(roomTag)) {
                    messageRecyclerAdapter.insertTempMessage(tempMessage);

                    messageRecyclerView.scrollToPosition(messageRecyclerAdapter.getItemCount() - 1);
                }
            }

            @Override
            public void onUpdatedTempMessageState(long index, int messageState) {
                super.onUpdatedTempMessageState(index, messageState);

                int position = messageRecyclerAdapter.getTempMessagePosition(index);
                Log.d(TAG, "onUpdatedTempMessageState, " + position);

                if(position == -1) {
                    return;
                }

                TempMessage tempMessage = messageRecyclerAdapter.getTempMessage(position);

                if (tempMessage != null) {
                    tempMessage.setMessageState(messageState);
                    messageRecyclerAdapter.changeTempMessage(position, tempMessage);
                }

                messageRecyclerAdapter.moveTempMessageEnd(position);

            }

            @Override
            public void onDeletedTempMessage(String roomTag, long index) {
                super.onDeletedTempMessage(roomTag, index);

                if(currentRoomTag.equals(roomTag)) {
                    int position = messageRecyclerAdapter.getTempMessagePosition(index);
                    if(position == -1) {
                        return;
                    }
                    messageRecyclerAdapter.deleteTempMessage(position);
                }
            }

            //JOIN MEMBER LIST
            @Override
            public void onResponseJoinMemberList(List<Talk.TalkUser> talkUserList) {
                super.onResponseJoinMemberList(talkUserList);

                if(currentRoomInfo == null) {
                    return;
                }

                showMessageLayout();
                hideSoftKeyboard(getActivity());
            }

            @Override
            public void onReceivedBlockUser(Talk.TalkUser talkUser) {
                super.onReceivedBlockUser(talkUser);

                if (currentRoomInfo == null) {
                    return;
                }

                if (talkUser == null) {
                    return;
                }

                if (currentRoomType == 3) {
                    if (talkUser.getCharacterID().equals(exceptMyCharacterID(currentRoomTag))) {
                        messageLayout.setVisibility(View.GONE);
                        disableMessageLayout.setVisibility(View.VISIBLE);
                    }
                }

                listener.dataRequestJoinMemberList(currentRoomTag);
            }

            @Override
            public void onReceivedUnblockUser(Talk.TalkUser talkUser) {
                super.onReceivedUnblockUser(talkUser);

                if (currentRoomType == 3) {
                    if (talkUser.getCharacterID().equals(exceptMyCharacterID(currentRoomTag))) {
                        messageLayout.setVisibility(View.VISIBLE);
                        disableMessageLayout.setVisibility(View.GONE);
                    }
                }

                listener.dataRequestJoinMemberList(currentRoomTag);
            }

            //CHARACTER PROFILE INFO
            @Override
            public void onUpdateFriends(List<CharacterProfileInfo> characterProfileInfoList, String cid) {
                super.onUpdateFriends(characterProfileInfoList, cid);

                Map<String, CharacterProfileInfo> newCharacterInfoMap = new HashMap<>();

                for (CharacterProfileInfo characterProfileInfo : characterProfileInfoList) {
                    newCharacterInfoMap.put(characterProfileInfo.getCharacterId(), characterProfileInfo);
                }

                messageRecyclerAdapter.addCharacterInfoMap(newCharacterInfoMap);
            }

            @Override
            public void onUpdateGuildMembers(List<CharacterProfileInfo> characterProfileInfoList) {
                super.onUpdateGuildMembers(characterProfileInfoList);

                Map<String, CharacterProfileInfo> newCharacterInfoMap = new HashMap<>();

                for (CharacterProfileInfo characterProfileInfo : characterProfileInfoList) {
                    newCharacterInfoMap.put(characterProfileInfo.getCharacterId(), characterProfileInfo);
                }

                if(currentRoomType == 1) {
                    toolbarSubTitle.setText(String.valueOf(listener.getExceptBlockUserProfileInfo(characterProfileInfoList).size()));
                }

                messageRecyclerAdapter.addCharacterInfoMap(newCharacterInfoMap);
            }

            @Override
            public void onUpdateWithCID(CharacterProfileInfo characterProfileInfo) {
                super.onUpdateWithCID(characterProfileInfo);

                if (characterProfileInfo == null) {
                    return;
                }

                Map<String, CharacterProfileInfo> newCharacterInfoMap = new HashMap<>();

                newCharacterInfoMap.put(characterProfileInfo.getCharacterId(), characterProfileInfo);
                messageRecyclerAdapter.addCharacterInfoMap(newCharacterInfoMap);
            }

            //ROOM NAME
            @Override
            public void onUpdateRoomNameAndImg(RoomInfo roomInfo) {
                super.onUpdateRoomNameAndImg(roomInfo);

                if (roomInfo == null) {
                    return;
                }

                if (currentRoomTag.equals(roomInfo.getRoomTag())) {
                    toolbarTitle.setText(roomInfo.getRoomName());
                }
            }

            //SYNC
            @Override
            public void onChangedChatDataSyncState(int state) {
                super.onChangedChatDataSyncState(state);

                Log.d(TAG, "onChangedChatDataSyncState: " + state);

                if (state == ChatDataSyncManager.State.DONE) {
                    currentRoomInfo = null;
                    listener.dataRequestRoomInfo(currentRoomTag);
                    listener.dataRequestJoinMemberList(currentRoomTag);
                }
            }

            @Override
            public void onCompleteChatDataSync(String roomTag, boolean isSuccess) {
                super.onCompleteChatDataSync(roomTag, isSuccess);

                if(currentRoomTag.equals(roomTag) && isSuccess) {
                    Toast.makeText(getActivity(), R.string.chatting_room_management_restore_complete, Toast.LENGTH_SHORT).show();
                }
            }
        };

        DataCallbacks.getInstance().registerObserver(observer);
    }
}
