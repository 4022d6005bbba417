/*
 * Handles the chat screen's callbacks for resending, cancelling and deleting messages, opens the
 * guild chat when a pending push room tag matches the guild, reads and writes the chat push
 * setting, and passes on permission requests. Temporary (unsent) messages live in the shared
 * dataContext, keyed by room tag and clientIndex, and are mirrored in the fragment's list, so
 * every change is applied to both. Running uploads are tracked in uploadMap by the same
 * clientIndex so they can be cancelled. Most callbacks do nothing while myTalkRoom, myGuild or
 * sessionInfo is null.
 */
package com.zalvovan.bnsmw;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import com.zalvovan.Guild;
import com.zalvovan.Log;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;
import com.zalvovan.bnsmw.userData.SessionInfo;
import com.zalvovan.uiview.CommonWebViewFragment;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, ChattingMessageFragment.OnFragmentInteractionListener, ProfileFragment.OnFragmentInteractionListener, SettingFragment.OnPushSettingListener, LanguageFragment.OnLanguageSelectedListener, CommonWebViewFragment.OnGetContextListener, TCPSession.TCPSessionListener, FragmentInteractionListener, ErrorDialog.OnErrorDialogListener, LoginCancelFragment.OnFragmentInteractionListener, HomeFragment.OnFragmentInteractionListener, QRCodeReaderFragment.OnFragmentInteractionListener {
    /**
     * Static, so it is shared by every instance of the activity; the callbacks below use it
     * without a null check, so it must be assigned before they run.
     */
    private static DataContext dataContext = null;
    public static String TAG = MainActivity.class.getSimpleName();
    private Uri currentContentUri = null;
    /**
     * Maps a message's clientIndex to its running upload so onClickUploadCancel can find and
     * cancel that upload.
     */
    private Map<Long, AsyncTask> uploadMap;
    private TalkSession.TalkProfile selectCharacterInfo = null;
    private Talk.TalkRoom myTalkRoom = null;
    private Talk.Guild myGuild = null;
    private Guild.Summary mySummary = null;
    /**
     * Room tag from a push; openChatRoomByPush clears it only once it has opened that guild's
     * chat, so it is used at most once.
     */
    private String pushRoomTag;
    /**
     * Set by onRequestPermission while a request with code 6 for the permissions array is pending.
     */
    ChattingMessageFragment.onRequestPermissionsListener onRequestPermissionsListener;
    String[] permissions;

    @Override
    public void onClickSendMessageAgain(final int position, final long clientIndex, final ChattingMessageFragment chattingMessageFragment) {
        if (myTalkRoom != null) {
            Talk.TalkMessage message = dataContext.readTempMessage(myTalkRoom.getRoomTag(), clientIndex);
            if (message != null) {
                // state 4: upload failed, so the file is uploaded again
                if (message.getMessageState() == 4) {
                    try {
                        JSONObject contentObject = new JSONObject(message.getPayload());
                        // getString throws if the payload has no downloadUrl; the catch below then
                        // leaves the message in state 4 with no upload registered.
                        String downloadUrl = contentObject.getString("downloadUrl");
                        Uri contentUri = Uri.parse(downloadUrl);
                        AsyncTask uploadTask = uploadFile(contentUri, message, position, chattingMessageFragment);
                        // Replaces any earlier task stored for this clientIndex, so a cancel
                        // reaches the newest upload.
                        uploadMap.put(clientIndex, uploadTask);
                        message.setTalkProfile(selectCharacterInfo);
                        // Setting state 3 and inserting the message writes it back over its temp
                        // row. Only the fragment's old entry for this clientIndex is removed, and
                        // the fragment is then refreshed through updateTempMessage.
                        message.setMessageState(3);
                        dataContext.insertTempMessage(message);
                        if (chattingMessageFragment != null) {
                            chattingMessageFragment.deleteTempMessage(clientIndex);
                            chattingMessageFragment.updateTempMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no fragment the message is neither cancelled nor resent, and its temp
                    // row stays as it is.
                    if (chattingMessageFragment != null) {
                        // The old temp entry is removed first so the resent message does not show
                        // twice, once under the old clientIndex and once under the new one.
                        onClickSendMessageCancel(position, clientIndex, chattingMessageFragment);
                        onClickSendMessage(message.getTalkRoom(), message.getContentType(), message.getPayload(), chattingMessageFragment);
                    }
                }
            }
        }
    }

    @Override
    public void onClickSendMessageCancel(int position, long clientIndex, final ChattingMessageFragment chattingMessageFragment) {
        if (myTalkRoom != null) {
            dataContext.deleteTempMessage(myTalkRoom.getRoomTag(), clientIndex);
            if (chattingMessageFragment != null) {
                chattingMessageFragment.deleteTempMessage(clientIndex);
            }
        }
    }

    @Override
    public void onClickUploadCancel(final int position, final long clientIndex) {
        Log.d(TAG, "onClickUploadCancel: " + position + "," + clientIndex);
        AsyncTask task = uploadMap.get(clientIndex);
        if (task != null) {
            // Passing true allows the running upload thread to be interrupted.
            task.cancel(true);
        } else {
            Log.d(TAG, "TASK null");
        }
        if (myTalkRoom != null) {
            dataContext.deleteTempMessage(myTalkRoom.getRoomTag(), clientIndex);
            Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
            if (currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible()) {
                ((ChattingMessageFragment) currentFragment).deleteTempMessage(clientIndex);
            }
        }
    }

    /**
     * Opens the guild chat only when a push tag is pending, a guild with a non-empty id is loaded,
     * no chat fragment is visible, and the tag equals the guild id. If a chat is already visible,
     * pushRoomTag is kept for a later call.
     */
    private void openChatRoomByPush() {
        Log.d("MainActivity", "openChatRoomByPush");
        if (pushRoomTag != null) {
            if (myGuild != null) {
                if (!TextUtils.isEmpty(myGuild.getGuildId())) {
                    String guildID = myGuild.getGuildId();
                    Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                    if (currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible()) {
                        Log.d(TAG, "currentFragment is chaatingMessageFragment");
                    } else if (pushRoomTag.equals(guildID)) {
                        Log.d("MainActivity", "pushRoomTag : " + pushRoomTag + ", guildID : " + guildID);
                        Log.d("MainActivity", "guildName : " + myGuild.getName() + ", guildMemberCount : " + myGuild.getMemberCount() + ", guildNotice : " + myGuild.getNotice());
                        // Cleared before navigating so a repeat call cannot open the same room
                        // twice.
                        pushRoomTag = null;
                        replaceFragment(2);
                        ChattingMessageFragment chatMessageFragment = new ChattingMessageFragment();
                        Bundle bundle = new Bundle();
                        // The guild's name, member count and notice are passed to the new chat
                        // fragment as arguments.
                        bundle.putString("guildName", myGuild.getName());
                        bundle.putInt("guildMemberCount", myGuild.getMemberCount());
                        bundle.putString("guildNotice", myGuild.getNotice());
                        chatMessageFragment.setArguments(bundle);
                        // Added to the back stack, so Back removes the chat fragment again.
                        getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.fragment_container, chatMessageFragment).commit();
                    } else {
                        Log.d("MainActivity", "pushRoomTag is not equal to guildID.");
                    }
                } else {
                    Log.d("MainActivity", "guild is null or guildId is empty.");
                }
            } else {
                Log.d("MainActivity", "myGuild is null.");
            }
        } else {
            Log.d("MainActivity", "pushRoomTag is null.");
        }
    }

    public SessionInfo sessionInfo;
    /**
     * The SharedPreferences file names and keys below are fixed strings; changing them loses
     * values already saved under the old names.
     */
    private static String MESSAGE_SHARED_PREF_KEY = "MessageKey";
    /**
     * Used as a prefix: the saved key is this string followed by the character id and the room
     * tag, so each character has its own value for each room.
     */
    private static String MESSAGE_LAST_SAVE_INDEX = "LastSaveIndex";
    private static String AUTH_SHARED_PREF_KEY = "AppAuthKey";
    private static String AUTH_CPID = "AppAuthCPID";
    private static String AUTH_CTOKEN = "AppAuthCToken";
    private static String AUTH_GPID = "AppAuthGPID";
    private static String AUTH_GTOKEN = "AppAuthGToken";
    private static String GMC2_SHARED_PREF_KEY = "AppGMC2";
    private static String GMC2_ZONE = "AppZone";
    private static String PERMISSION_SHARED_PREF_KEY = "AppPermissionKey";
    private static String PERMISSION_WRITE_EXTERNAL_STORAGE_COUNT = "AppPermissionWESCount";

    /**
     * Returns the cached guild as it is, which is null until it has been loaded.
     */
    @Override
    public Talk.Guild onReadGuild() {
        return myGuild;
    }

    @Override
    public Guild.Summary onReadSummary() {
        return mySummary;
    }

    @Override
    public Talk.TalkRoom onReadTalkRoom() {
        return myTalkRoom;
    }

    @Override
    public void onClickDeleteMessage(Talk.TalkRoom talkRoom) {
        if (talkRoom != null) {
            dataContext.deleteTempMessageList(talkRoom.getRoomTag());
            Talk.TalkMessage lastSaveMessage = dataContext.readLastMessage(talkRoom.getRoomTag());
            if (lastSaveMessage != null) {
                long lastIndex = lastSaveMessage.getIndex();
                dataContext.deleteMessageList(talkRoom.getRoomTag());
                if (selectCharacterInfo != null) {
                    SharedPreferences messagePref = getSharedPreferences(MESSAGE_SHARED_PREF_KEY, Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = messagePref.edit();
                    // commit() writes synchronously, so the index is saved before
                    // onNotifyReadMessage runs.
                    editor.putLong(MESSAGE_LAST_SAVE_INDEX + selectCharacterInfo.getCharacterID() + talkRoom.getRoomTag(), lastIndex).commit();
                    // Runs only when a character is selected, since the saved key depends on its
                    // id.
                    onNotifyReadMessage(talkRoom);
                }
            }
            Toast.makeText(getApplicationContext(), R.string.guild_chatting_delete_complete, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGetChatPush() {
        if (sessionInfo != null) {
            com.zalvovan.Push.getAllowPushNotification(sessionInfo.getCPlayerId(), new com.zalvovan.Push.GetAllowPushNotificationListener() {
                @Override
                public void onGet(final com.zalvovan.Result result, com.zalvovan.Push.AllowPushNotification normalPush, com.zalvovan.Push.AllowPushNotification chatPush, com.zalvovan.Push.AllowPushNotification nightPush) {
                    if (result.isSuccess()) {
                        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        if (currentFragment != null && currentFragment instanceof ChattingSettingFragment && currentFragment.isVisible()) {
                            ((ChattingSettingFragment) currentFragment).onGetChatPush(chatPush);
                        }
                    } else {
                        showErrorDialog(false, result.getCode());
                    }
                }
            });
        }
    }

    @Override
    public void onSetChatPush(final boolean useChatPush) {
        // The chat flag is set to ON or OFF, and NONE is sent for the normal and night flags.
        final com.zalvovan.Push.AllowPushNotification chatPush = (useChatPush) ? com.zalvovan.Push.AllowPushNotification.ON : com.zalvovan.Push.AllowPushNotification.OFF;

        com.zalvovan.Push.setAllowPushNotification(com.zalvovan.Push.AllowPushNotification.NONE, chatPush, com.zalvovan.Push.AllowPushNotification.NONE, sessionInfo.getCPlayerId(), sessionInfo.getCToken(),
                new com.zalvovan.Push.SetAllowPushNotificationListener() {
                    @Override
                    public void onSet(com.zalvovan.Result result) {
                        if (result.isSuccess()) {
                            Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                            if (currentFragment != null && currentFragment instanceof ChattingSettingFragment && currentFragment.isVisible()) {
                                ((ChattingSettingFragment) currentFragment).onSetChatPush(useChatPush);
                                ((ChattingSettingFragment) currentFragment).onGetChatPush(chatPush);
                            }
                        } else {
                            Log.e(TAG, "onSet ErrorDialog");
                            showErrorDialog(false, result.getCode());
                        }
                    }
                });
    }

    @Override
    public void onRequestPermission(ChattingMessageFragment.onRequestPermissionsListener listener) {
        if (!hasPermissions()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Stored in a field because requestPermissions answers asynchronously, after this
                // call has returned.
                onRequestPermissionsListener = listener;
                requestPermissions(permissions, 6);
            }
        } else {
            listener.onRequestPermissionsResult(true);
        }
    }
}
