/*
 * Part of the main screen that decides where chat history syncing should resume and resets the
 * session when the selected character is lost. startMessageSync picks a starting message index for
 * Talk.requestTalkMessages from one of three places: a position saved in SharedPreferences for
 * each character and room, the last message in the local store, or, on first login, a point up to
 * 1000 below goalIndex. While a request is pending, messageSyncState is DOING. noticeOtherSignIn
 * and deleteCharacterNotice both clear the saved character ID and message table name, reconnect
 * TCP, and show a dialog whose only button leads to character selection.
 */
package com.zalvovan.bnsmw;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import com.zalvovan.Log;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;
import com.zalvovan.uiview.CommonWebViewFragment;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, ChattingMessageFragment.OnFragmentInteractionListener,
        ProfileFragment.OnFragmentInteractionListener, SettingFragment.OnPushSettingListener,
        LanguageFragment.OnLanguageSelectedListener, CommonWebViewFragment.OnGetContextListener,
        TCPSession.TCPSessionListener, FragmentInteractionListener, ErrorDialog.OnErrorDialogListener,
        LoginCancelFragment.OnFragmentInteractionListener, HomeFragment.OnFragmentInteractionListener, QRCodeReaderFragment.OnFragmentInteractionListener {
    public static String TAG = MainActivity.class.getSimpleName();

    private static DataContext dataContext;



    private Talk.TalkRoom myTalkRoom;
    private TalkSession.TalkProfile selectCharacterInfo;
    /**
     * Holds SYNC_STATE_NONE or SYNC_STATE_DOING; DOING makes startMessageSync return at once, so a
     * second request is not issued while one is pending.
     */
    private int messageSyncState;

    /**
     * Index the sync tries to reach; -1 ends syncing without any request.
     */
    private long goalIndex;

    private static int SYNC_STATE_NONE = 0;
    private static int SYNC_STATE_DOING = 1;

    private static String MESSAGE_SHARED_PREF_KEY = "MessageKey";
    /**
     * Prefix that is joined with the character ID and room tag, so each character and room pair
     * keeps its own resume position.
     */
    private static String MESSAGE_LAST_SAVE_INDEX = "LastSaveIndex";
    /**
     * Set when there is neither a saved position nor any stored message, which is treated as a
     * first login.
     */
    private boolean isFirstLogin;

    private void startMessageSync(String characterID, String myTalkRoomTag) {
        if (messageSyncState == SYNC_STATE_DOING)
            return;

        if (goalIndex == -1) {
            if (messageSyncState == SYNC_STATE_DOING)
                updateView();
            messageSyncState = SYNC_STATE_NONE;
            return;
        }

        SharedPreferences sharedPref = getSharedPreferences(MESSAGE_SHARED_PREF_KEY, MODE_PRIVATE);

        // A default of -1 means no position has been saved for this character and room.
        long lastSaveIndex = sharedPref.getLong(MESSAGE_LAST_SAVE_INDEX + characterID + myTalkRoomTag, -1);

        Log.v(TAG, "startMessageSync: lastSaveIndex " + lastSaveIndex);

        if (lastSaveIndex == -1) { // 저장된 동기화 위치가 없음

            Talk.TalkMessage lastTalkMessage = dataContext.readLastMessage(myTalkRoomTag);

            Log.v(TAG, "startMessageSync" + lastTalkMessage);

            if (lastTalkMessage != null) {
                Log.v(TAG, "startMessageSync: lastSaveIndex == -1");
                Log.v(TAG, "startMessageSync: goalIndex " + goalIndex);
                Log.v(TAG, "startMessageSync: lastSaveMessage.getIndex() " + lastTalkMessage.getIndex());
                //서버에 있는 채팅기록이 DB에 저장된 채팅기록보다 많을경우
                if (goalIndex > lastTalkMessage.getIndex()) {
                    sharedPref.edit()
                            .putLong(MESSAGE_LAST_SAVE_INDEX + characterID + myTalkRoomTag, lastTalkMessage.getIndex())
                            .commit();
                    messageSyncState = SYNC_STATE_DOING;
                    Talk.requestTalkMessages(myTalkRoom, lastTalkMessage.getIndex());
                } else {
                    if (messageSyncState == SYNC_STATE_DOING)
                        updateView();
                    messageSyncState = SYNC_STATE_NONE;
                }
            } else { //DB에 저장된 로컬 데이터가 없을경우 최초로그인
                Log.v(TAG, "startMessageSync: lastSaveIndex가 없고, DB에 저장된 데이터도 없으면 최초로그인" + goalIndex);
                messageSyncState = SYNC_STATE_DOING;
                isFirstLogin = true;
                // Limits the first download to the most recent 1000 messages: goalIndex 5000
                // requests from 4000, while goalIndex 1000 or 800 fails the test and starts from
                // 1.
                if(goalIndex - 1000>0){
                    sharedPref.edit()
                            .putLong(MESSAGE_LAST_SAVE_INDEX + characterID + myTalkRoomTag, goalIndex - 1000)
                            .commit();
                    Talk.requestTalkMessages(myTalkRoom, (goalIndex - 1000));
                }else{
                    sharedPref.edit()
                            .putLong(MESSAGE_LAST_SAVE_INDEX + characterID + myTalkRoomTag, 1)
                            .commit();
                    Talk.requestTalkMessages(myTalkRoom, 1);
                }
            }
        } else { // 메세지 call
            Log.v(TAG, "startMessageSync: else");
            Log.v(TAG, "startMessageSync: "+goalIndex+", "+lastSaveIndex);
            // Example: goalIndex 120 with a saved 100 requests from 100; goalIndex 100 sends
            // nothing and sets the state back to NONE.
            if (goalIndex > lastSaveIndex) {
                messageSyncState = SYNC_STATE_DOING;
                Talk.requestTalkMessages(myTalkRoom, lastSaveIndex);
            } else {
                if (messageSyncState == SYNC_STATE_DOING)
                    updateView();
                messageSyncState = SYNC_STATE_NONE;
            }
        }
    }
    /**
     * Handles the same character signing in elsewhere: forgets the selection, reconnects TCP and
     * blocks the user until they return to character selection.
     */
    private void noticeOtherSignIn() {
        selectCharacterInfo = null;

        SharedPreferences sp = getPreferences(0);
        sp.edit().putString("characterid", "").commit();

        connectTCPSession();

        dataContext.setMessageTableNameEmpty();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // setCancelable(false) means confirming, and so going to character selection, is the only
        // way to close the dialog.
        alertDialog.setTitle(getResources().getString(R.string.character_select_duplicate))
                .setMessage(R.string.character_select_dupl_notice_other)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startCharacterSelectActivity();
                    }
                }).create().show();
    }

    /**
     * Unlike noticeOtherSignIn, this deletes the stored profile of the selected character, if
     * there is one, and disconnects TalkSession before reconnecting TCP.
     */
    private void deleteCharacterNotice(){
        if(selectCharacterInfo != null)
            dataContext.deleteMyProfile(selectCharacterInfo.getCharacterID());
        selectCharacterInfo = null;

        SharedPreferences sp = getPreferences(0);
        sp.edit().putString("characterid", "").commit();

        TalkSession.disconnect();

        connectTCPSession();

        // The message table name is cleared so that no messages are read for the removed character
        // until another one is chosen.
        dataContext.setMessageTableNameEmpty();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.character_delete_message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startCharacterSelectActivity();
                    }
                }).create().show();
    }

}
