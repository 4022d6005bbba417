/*
 * Serves as the main screen and as the data source for the chat, profile, settings and other
 * fragments it listens to. Chat fragments call back into it, and it pages messages out of the
 * shared static dataContext store in windows of 20 around a message index, adding day-separator
 * messages before handing each list back. Outgoing messages get a per-character counter kept in
 * private preferences, are sent, and are stored as temporary messages until confirmed. Connection
 * runs in two stages: connectTCPSession loads the saved character and opens the TCP session.
 * onConnected then decides whether to log out, reconnect the talk session or request character
 * info.
 */
package com.zalvovan.bnsmw;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import com.zalvovan.Configuration;
import com.zalvovan.Guild;
import com.zalvovan.Log;
import com.zalvovan.Session;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;
import com.zalvovan.bnsmw.userData.SessionInfo;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.uiview.CommonWebViewFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity

        implements View.OnClickListener,
        ChattingMessageFragment.OnFragmentInteractionListener,
        ProfileFragment.OnFragmentInteractionListener,
        SettingFragment.OnPushSettingListener,
        LanguageFragment.OnLanguageSelectedListener,
        CommonWebViewFragment.OnGetContextListener,
        TCPSession.TCPSessionListener,
        FragmentInteractionListener,
        ErrorDialog.OnErrorDialogListener,
        LoginCancelFragment.OnFragmentInteractionListener,
        HomeFragment.OnFragmentInteractionListener,
        QRCodeReaderFragment.OnFragmentInteractionListener
{

    /**
     * Tag used for this class's log output.
     */
    public static String TAG = MainActivity.class.getSimpleName();
    /**
     * Room whose info onReadTalkRoomInfo returns; onClickSendMessage also puts it on every
     * outgoing message.
     */
    private Talk.TalkRoom myTalkRoom;
    /**
     * Supplies the CToken for the TCP connection, the player ids used by connect and onConnected,
     * and the key/value map that onGet answers from.
     */
    public SessionInfo sessionInfo;
    /**
     * Room summary whose unread count onNotifyReadMessage resets to zero and stores again.
     */
    private Guild.Summary mySummary;

    private Session session;
    private Boolean isRefresh;

    /**
     * Fragment index restored by onConnected after a character change.
     */
    private int currentFragmentIndex;

    /**
     * Read as a primitive in onConnected once a saved character exists, so it must hold a value by
     * then.
     */
    private Boolean characterChanged;

    boolean isSuccessAutoSignIn;

    /**
     * Index of the last message reported as read. onStartReadMessageList splits the history here,
     * and -1 tells it there is no later window to load.
     */
    private long lastReadMessageResIndex;

    /**
     * Static, so every instance of the activity shares one message store.
     */
    private static DataContext dataContext;

    private PushImpl.InitializeListener initializeListener;

    @Override
    public void onMoveMessage(Talk.TalkRoom talkRoom, long index, ChattingMessageFragment chattingMessageFragment) {
        if (talkRoom != null){

            List<Talk.TalkMessage> messageList = dataContext.readMessageList(talkRoom.getRoomTag(), 0, index);


            if (chattingMessageFragment != null) {
                List<Talk.TalkMessage> newMessageList = addDateMessage(messageList, talkRoom);

                // The separators added by addDateMessage are the only difference in size. For
                // example, 5 messages spanning two days become 6 entries, so dateCount is 1.
                int dateCount = newMessageList.size() - messageList.size();
                chattingMessageFragment.updateMessageList(newMessageList, dateCount, true, true, false);
            }


            if (chattingMessageFragment != null){
                messageList = dataContext.readMessageList(talkRoom.getRoomTag(), index, index + 20);
                List<Talk.TalkMessage> newMessageList = addDateMessage(messageList, talkRoom);
                int dateCount = newMessageList.size() - messageList.size();
                chattingMessageFragment.updateMessageList(newMessageList, dateCount, false, false, true);
            }
        }

    }

    /**
     * Refreshes the chat only when the fragment in the container is a visible
     * ChattingMessageFragment. Doing so clears isFirstLogin, which lets later opens of the chat
     * show the no-read marker.
     */
    public void updateView() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        if (fragment != null && fragment instanceof ChattingMessageFragment && fragment.isVisible()) {
            ((ChattingMessageFragment) fragment).updateView();
            isFirstLogin = false;
        }

    }

    private boolean isFirstLogin;

    @Override
    public void onStartReadMessageList(Talk.TalkRoom talkRoom, ChattingMessageFragment chattingMessageFragment) {

        if (talkRoom != null){
            List<Talk.TalkMessage> messageList = dataContext.readMessageList(talkRoom.getRoomTag(), 0, lastReadMessageResIndex);

            if (chattingMessageFragment != null){
                List<Talk.TalkMessage> newMessageList = addDateMessage(messageList, talkRoom);
                int dateCount = newMessageList.size() - messageList.size();
                chattingMessageFragment.updateMessageList(newMessageList, dateCount, true);

                Talk.TalkMessage lastMessage = dataContext.readLastMessage(talkRoom.getRoomTag());
                if (!isFirstLogin && lastMessage != null){
                    Log.d(TAG, "onStartReadMessageList: " + lastReadMessageResIndex + ", " + lastMessage.getIndex() + ", " + messageList.size());
                    // A last-read index of 0 shows no marker, and neither does one equal to the
                    // newest stored index, because then there is nothing newer to flag.
                    if (lastReadMessageResIndex > 0
                            && lastReadMessageResIndex != lastMessage.getIndex()){

                        // Marker messages are built locally with message type 7 and extra data
                        // "noread". They are not taken from the store.
                        Talk.TalkMessage message = (Talk.TalkMessage.newBuilder()
                                .setPayload(getString(R.string.no_read_message))
                                .setTalkRoom(talkRoom)
                                .setExtraData("noread")
                                .setMessageType(7)
                                .setContentType(0)
                                .setTalkProfile(selectCharacterInfo)
                        ).build();

                        chattingMessageFragment.updateNoreadMessage(message);
                    }
                }

                // When the index is -1, the fragment gets a null list for the later part instead
                // of a store query.
                if (lastReadMessageResIndex != -1) {
                    messageList = dataContext.readMessageList(talkRoom.getRoomTag(), lastReadMessageResIndex, lastReadMessageResIndex + 20);
                    newMessageList = addDateMessage(messageList, talkRoom);
                    dateCount = newMessageList.size() - messageList.size();
                    chattingMessageFragment.updateMessageList(newMessageList, dateCount, false);
                }
                else{
                    chattingMessageFragment.updateMessageList(null, 0, false);
                }
            }
        }
    }



    @Override
    public void onReadFrontMessageList(Talk.TalkRoom talkRoom, long index, ChattingMessageFragment chattingMessageFragment) {
        if (talkRoom != null){

            List<Talk.TalkMessage> messageList = dataContext.readMessageList(talkRoom.getRoomTag(), 0, index);


            if (chattingMessageFragment != null) {
                List<Talk.TalkMessage> newMessageList = addDateMessage(messageList, talkRoom);

                int dateCount = newMessageList.size() - messageList.size();


                if (index == 0){
                    chattingMessageFragment.updateMessageList(newMessageList, dateCount, false);
                }else {
                    chattingMessageFragment.updateMessageList(newMessageList, dateCount, true);
                }
            }
        }
    }

    @Override
    public void onReadBackMessageList(Talk.TalkRoom talkRoom, long index, ChattingMessageFragment chattingMessageFragment) {

        if (talkRoom != null){

            if (selectCharacterInfo != null) {
                startMessageSync(selectCharacterInfo.getCharacterID(), talkRoom.getRoomTag());
            }


            List<Talk.TalkMessage> messageList = dataContext.readMessageList(talkRoom.getRoomTag(), index, index+20);
            if (chattingMessageFragment != null) {
                List<Talk.TalkMessage> newMessageList = addDateMessage(messageList, talkRoom);


                int dateCount = newMessageList.size() - messageList.size();
                chattingMessageFragment.updateMessageList(newMessageList, dateCount, false);
            }
        }

    }

    @Override
    public void onReadTempMessageList(Talk.TalkRoom talkRoom, ChattingMessageFragment chattingMessageFragment) {
        if (chattingMessageFragment != null) {
            List<Talk.TalkMessage> tempMessageList = dataContext.readTempMessageList(talkRoom.getRoomTag());
            if (tempMessageList != null && tempMessageList.size() > 0) {
                chattingMessageFragment.updateTempMessageList(tempMessageList);
            }
        }
    }

    /**
     * Returns a new list with a separator message inserted before each message whose calendar day
     * differs from the one before it. No separator ever precedes the first message. A null input
     * gives an empty list.
     */
    private List<Talk.TalkMessage> addDateMessage(List<Talk.TalkMessage> messageList, Talk.TalkRoom talkRoom) {

        List<Talk.TalkMessage> messageListAddDateMessage = new ArrayList<>();

        if (messageList != null) {
            Talk.TalkMessage oldMessage = null;
            for (Talk.TalkMessage message : messageList) {
                if (oldMessage != null) {
                    // Timestamps are in seconds, hence the multiplication by 1000. A zero
                    // timestamp on either message skips the comparison, so no separator is added
                    // across it.
                    if (oldMessage.getTimestamp() != 0 && message.getTimestamp() != 0){

                        Date oldMessageDate = new Date(oldMessage.getTimestamp() * 1000);
                        Date messageDate = new Date(message.getTimestamp() * 1000);

                        // Days are compared by this formatted text in the default locale and time
                        // zone. For example, messages at 23:59 and 00:01 on the next day format
                        // differently and get a separator between them.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd (E)");
                        String oldMessageDateString = dateFormat.format(oldMessageDate);
                        String messageDateString = dateFormat.format(messageDate);

                        // insert a date separator message when the day changes
                        if (!oldMessageDateString.equals(messageDateString))
                        {
                            // The separator carries the later message's timestamp and day text,
                            // using the same type 7 as the no-read marker but extra data "time".
                            Talk.TalkMessage dateMessage = (Talk.TalkMessage.newBuilder()
                                    .setPayload(messageDateString)
                                    .setTalkRoom(talkRoom)
                                    .setExtraData("time")
                                    .setMessageType(7)
                                    .setContentType(0)
                                    .setTimestamp(message.getTimestamp())
                                    .setTalkProfile(selectCharacterInfo)
                            ).build();

                            messageListAddDateMessage.add(dateMessage);
                        }
                    }
                }
                oldMessage = message;
                messageListAddDateMessage.add(message);
            }
        }
        return messageListAddDateMessage;
    }

    @Override
    public Talk.TalkRoom onReadTalkRoomInfo() {
        return myTalkRoom;
    }

    @Override
    public TalkSession.TalkProfile onReadTalkProfile() {
        return selectCharacterInfo;
    }

    private TalkSession.TalkProfile selectCharacterInfo;

    @Override
    public int onClickSendMessage(Talk.TalkRoom talkRoom, int contentType, String message, ChattingMessageFragment chatFragment) {
        if (talkRoom == null || selectCharacterInfo == null) return -1;
        if (message != null && message.length() > 1000) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.send_message_failure_1000)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .create()
                    .show();
            return -2;
        } else {
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            // Per-character counter: a stored 7 gives this message 8. The counter is written back
            // with commit, which is synchronous, before sending, so the next send reads the new
            // value.
            long clientIndex = pref.getLong("ClientIndex" + selectCharacterInfo.getCharacterID(), 0) + 1;

            SharedPreferences.Editor edit = pref.edit();
            edit.putLong("ClientIndex" + selectCharacterInfo.getCharacterID(), clientIndex);
            edit.commit();

            // The room comes from myTalkRoom, not the talkRoom argument. The argument is only
            // checked for null.
            Talk.TalkMessage sendingTalkMessage = Talk.TalkMessage.newBuilder()
                    .setMessageType(0)
                    .setContentType(contentType)
                    .setPayload(message)
                    .setTalkProfile(selectCharacterInfo)
                    .setTalkRoom(myTalkRoom)
                    .setClientIndex(clientIndex)
                    .setMessageState(1)
                    .build();

            Talk.sendMessage(sendingTalkMessage);

            dataContext.insertTempMessage(sendingTalkMessage);

            if (chatFragment != null) chatFragment.updateTempMessage(sendingTalkMessage);
            return 1;
        }
    }

    @Override
    public boolean isSendable() {
        boolean isSendable = false;

        String zone = Configuration.getZone();
        if (!TextUtils.isEmpty(zone)) {
            if (zone.equals("real")) {
                if (session != null) {
                    String countryCode = session.getCountryCode();
                    if (!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("JP")) {
                        isSendable = true;
                    }
                }
            } else {
                isSendable = true;
            }
        }

        return isSendable;
    }

    @Override
    public void showSendFailureAlert() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.send_message_failure_country)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .create()
                .show();
    }

    @Override
    public void onImageResourceReady(int position, ChattingMessageFragment chatFragment) {
        if (chatFragment != null) {
            chatFragment.imageResourceReady(position);
        }
    }

    @Override
    public void onNotifyReadMessage(Talk.TalkRoom talkRoom) {
        if (talkRoom != null){
            Talk.TalkMessage lastMessage = dataContext.readLastMessage(talkRoom.getRoomTag());
            if (lastMessage != null){
                Log.d(TAG, "onNotifyReadMessage: " + lastMessage.getIndex());
                Talk.notifyReadMessage(talkRoom, lastMessage.getIndex());
                lastReadMessageResIndex = lastMessage.getIndex();
            }

            if (mySummary != null){
                mySummary.setUnreadCount(0);
                dataContext.insertSummary(mySummary);
                onUpdateMessageCount(false);
            }

        }
    }

    /**
     * Loads the character id saved in preferences along with its profile, which becomes
     * selectCharacterInfo. It points the store at that character's and guild's message table when
     * a guild id exists, then connects with world and character ids. Each value falls back to "0"
     * when missing.
     */
    private void connectTCPSession() {
        Log.v(TAG, "connectTCPSession");
        String worldID = "0";
        String characterID = "0";
        String ctoken = "0";
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        String characterid = pref.getString("characterid", "");
        Log.v(TAG, "characterid = " + characterid);

        if (!TextUtils.isEmpty(characterid)) {
            selectCharacterInfo = dataContext.readMyProfile(characterid);
            if (selectCharacterInfo != null && selectCharacterInfo.getGuild() != null && !TextUtils.isEmpty(selectCharacterInfo.getGuild().getGuildId())) {
                dataContext.selectMessageTable(characterid, selectCharacterInfo.getGuild().getGuildId());
            }
        }

        if (selectCharacterInfo != null) {
            worldID = !TextUtils.isEmpty(selectCharacterInfo.getServerId()) ? selectCharacterInfo.getServerId() : "0";
            characterID = !TextUtils.isEmpty(selectCharacterInfo.getCharacterID()) ? selectCharacterInfo.getCharacterID() : "0";
        }

        Log.v(TAG, "worldId = " + worldID + "characterID = " + characterID);

        if (sessionInfo != null) {
            ctoken = sessionInfo.getCToken();
        }
        Map<String, Object> userData = new HashMap<>();

        if (!TextUtils.isEmpty(worldID)) userData.put("worldID", worldID);
        if (!TextUtils.isEmpty(characterID)) userData.put("characterID", characterID);

        // The result code is only logged. Success is signalled later through onConnected.
        int result = TCPSession.connectWithUserData(userData, ctoken);

        Log.i("TCPSession", "connectWithUserData : " + result);

    }

    /**
     * Does nothing unless sessionInfo, a selected character and a non-empty player id are all
     * present.
     */
    private void connect() {
        Log.d(TAG, "connect()");
        String playerId;
        if (sessionInfo != null) {
            playerId = sessionInfo.getCPlayerId();
            if (selectCharacterInfo != null && !TextUtils.isEmpty(playerId)) {
                TalkSession.connect(selectCharacterInfo, playerId);
            }
        }
    }

    @Override
    public Map<String, String> onGet(Set<String> keys) {
        Map<String, String> returnMap = new HashMap<>();

        Map<String, String> userData = new HashMap<>();
        if (sessionInfo != null) {
            userData = sessionInfo.getSessionInfoMap();
        }

        for (String key : keys) {
            if (userData.containsKey(key)) {
                returnMap.put(key, userData.get(key));
            }
        }


        if (keys.contains("NMCharacterID") && selectCharacterInfo != null) {
            returnMap.put("NMCharacterID", selectCharacterInfo.getCharacterID());
        }

        return returnMap;
    }

    /**
     * Runs the store's cleanup on a background thread and returns 1 at once, before the deletion
     * has finished.
     */
    private int deleteOldMessage() {
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                dataContext.deleteOldMessage();
                return null;
            }
        };

        asyncTask.execute();
        return 1;
    }

    @Override
    public void onConnected(String s) {
        Log.i("TCPSession", "MainActivity.onConnected : " + s);
        Log.i(TAG, "TCPSession onConnected");
        if (sessionInfo != null) {
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            String characterid = pref.getString("characterid", "");
            if (TextUtils.isEmpty(characterid)) {
                Log.v(TAG, "first login");

            }
            else{
                isRefresh = false;

                if (TextUtils.isEmpty(sessionInfo.getGPlayerId())) {
                    logout();
                    replaceFragment(0);
                }
                else {
                    if (characterChanged) {
                        characterChanged = false;

                        replaceFragment(currentFragmentIndex);
                        connect();
                    }
                    else{
                        TalkSession.requestMyCharacterInfo(sessionInfo.getGPlayerId());
                    }
                }
            }
        }
        else {
            Log.e(TAG, "sessionInfo is null. check channel signIn");
            Log.e(TAG, "sessionInfo ErrorDialog");
            showErrorDialog(false, 100000);
        }
    }

}
