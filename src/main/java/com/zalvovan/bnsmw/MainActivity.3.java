/*
 * Runs the app's main screen: a bottom-tab host that swaps fragments into R.id.fragment_container,
 * uploads chat attachments, and signs the user out. replaceFragment maps a tab index to a fragment
 * or to a login or character-selection activity, based on the login state, loginCancel and the
 * selected character's guild. uploadFile builds the upload URL and starts an UploadFileTask, whose
 * callback updates the temporary message through the static dataContext and then sends it or marks
 * it failed. logout clears the social sign-ins, the session fields, stored profiles and the open
 * connections.
 */
package com.zalvovan.bnsmw;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;
import com.zalvovan.bnsmw.userData.SessionInfo;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.Impl.ConfigurationImpl;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.CommonWebViewFragment;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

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
        QRCodeReaderFragment.OnFragmentInteractionListener {

    public static String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so every instance of the activity shares it; the upload callback and logout both
     * dereference it, so it must be set before either runs.
     */
    private static DataContext dataContext;
    boolean isSuccessAutoSignIn;
    /**
     * Boxed Boolean: replaceProfileFragment unboxes it before its null check on sessionInfo, so it
     * must be assigned before the profile tab is opened.
     */
    private Boolean isMaintenance;
    private ImageButton homeButton;
    private ImageButton profileButton;
    private ImageButton chattingButton;
    private ImageButton guildForumButton;
    /**
     * Both indices change on every replaceFragment call, even when the tab ends up launching an
     * activity instead of showing a fragment.
     */
    private int currentFragmentIndex;
    private int beforeFragmentIndex;
    /**
     * Used only when no one is logged in: true shows the login guide fragment in the tab, false
     * launches the login activity.
     */
    private boolean loginCancel;
    private Talk.TalkRoom myTalkRoom;
    /**
     * Null means no character is chosen yet; tabs 1 to 3 then open character selection instead.
     */
    private TalkSession.TalkProfile selectCharacterInfo;
    public SessionInfo sessionInfo;

    /**
     * Keyed by a message's client index; every branch of the upload callback removes that
     * message's entry.
     */
    private Map<Long, AsyncTask> uploadMap;

    /**
     * Returns the task already started. The position and fragment are only passed to the callback,
     * and the fragment may be null.
     */
    private AsyncTask uploadFile(Uri uri, final Talk.TalkMessage talkMessage, final int position, final ChattingMessageFragment chattingMessageFragment){
        String communityFileServerUrl = SessionImpl.getInstance().getUrl("communityFileServerUrl");
        // Falls back to a default host when the session has no communityFileServerUrl.
        if(TextUtils.isEmpty(communityFileServerUrl)) {
            communityFileServerUrl = "http://community-file.example";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(communityFileServerUrl).append("/").append("file").append("/").append(Configuration.getGameCode()).append("/");
        if(myTalkRoom != null) sb.append(myTalkRoom.getRoomTag());
        communityFileServerUrl = sb.toString();
        Log.d(TAG, "communityFileServerUrl : " + communityFileServerUrl);
        Log.d(TAG, "uri : " + uri);

        String cPid = "";
        String cToken = "";

        // Without a session the task gets empty strings for the player id and the token.
        if(sessionInfo != null) {
            cPid = sessionInfo.getCPlayerId();
            cToken = sessionInfo.getCToken();
        }

        return new UploadFileTask(getApplicationContext(), communityFileServerUrl, cPid, cToken, new UploadFileTask.UploadListener() {
            @Override
            public void onReceive(Result result, String response) {
                Log.d(TAG, "UploadFileTask onReceive" + result + ", " + response);

                if(result.isSuccess()) {
                    try {
                        // The entry is removed before parsing, so a JSONException still leaves the
                        // map clear.
                        uploadMap.remove(talkMessage.getClientIndex());

                        // The response must be a JSON object with a "resultData" object. Otherwise
                        // the exception is caught and the message keeps its old state and is not
                        // sent.
                        JSONObject jObject = new JSONObject(response);
                        JSONObject resultData = jObject.getJSONObject("resultData");
                        // The payload becomes the server's resultData JSON. The message gets state
                        // 1 and is saved as a temporary message before it is sent, so the stored
                        // copy matches what goes out.
                        talkMessage.setPayload(resultData.toString());
                        talkMessage.setMessageState(1);
                        dataContext.insertTempMessage(talkMessage);
                        Talk.sendMessage(talkMessage);
                        if (chattingMessageFragment != null) {
                            chattingMessageFragment.replaceTempMessage(talkMessage);
                        }
                    }catch (JSONException je){
                        je.printStackTrace();
                    }
                } else {
                    // 업로드 취소 코드를 받았을 때
                    if(result.getCode() == 131073) {
                        // The cancel path hands the row position and client index to
                        // onClickSendMessageCancel, which removes the message.
                        uploadMap.remove(talkMessage.getClientIndex());
                        onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                    } else {
                        // Any other failure sets state 4 and saves the message, so the fragment
                        // can redraw that row from the stored copy.
                        uploadMap.remove(talkMessage.getClientIndex());
                        talkMessage.setMessageState(4);
                        dataContext.insertTempMessage(talkMessage);
                        if (chattingMessageFragment != null) {
                            chattingMessageFragment.replaceTempMessage(talkMessage);
                        }
                    }
                }
            }
        }).execute(uri);
    }

    /**
     * Indices 0 and 4 need no login; 1 to 3 do. For example, index 2 while logged in with a
     * character that has no guild shows the guide guild fragment and highlights button 2. When
     * logged out with loginCancel false, the login activity starts and no button changes. Index 4
     * never updates the buttons, and any other index does nothing beyond recording the indices.
     */
    private void replaceFragment(int index) {
        beforeFragmentIndex = currentFragmentIndex;
        currentFragmentIndex = index;

        switch (index) {
            case 0:

                replaceHomeFragment();
                setButtonSelectedImage(0);
                break;
            case 1:
                if (checkLogin()) {
                    if (selectCharacterInfo != null) {
                        if (selectCharacterInfo.getGuild() != null) {
                            replaceGuildForumFragment();
                            setButtonSelectedImage(1);
                        } else {
                            replaceGuideGuildFragment();
                            setButtonSelectedImage(1);
                        }
                    } else {
                        startCharacterSelectActivity();
                    }
                }
                else {
                    if (loginCancel) {
                        replaceLoginGuideFragment();
                        setButtonSelectedImage(index);
                    }
                    else {
                        startLoginActivity();
                    }
                }
                break;
            case 2:
                if (checkLogin()) {
                    if (selectCharacterInfo != null) {
                        if (selectCharacterInfo.getGuild() != null) {
                            replaceChattingFragment();
                            setButtonSelectedImage(2);
                        } else {
                            replaceGuideGuildFragment();
                            setButtonSelectedImage(2);
                        }
                    } else {
                        startCharacterSelectActivity();
                    }
                }
                else {
                    if (loginCancel) {
                        replaceLoginGuideFragment();
                        setButtonSelectedImage(index);
                    }
                    else {
                        startLoginActivity();
                    }
                }
                break;
            // The profile tab needs a selected character but, unlike tabs 1 and 2, no guild.
            case 3:
                if (checkLogin()) {
                    if (selectCharacterInfo != null) {
                        replaceProfileFragment();
                        setButtonSelectedImage(3);
                    } else {
                        startCharacterSelectActivity();
                    }
                }
                else {
                    if (loginCancel) {
                        replaceLoginGuideFragment();
                        setButtonSelectedImage(index);
                    }
                    else {
                        startLoginActivity();
                    }
                }
                break;
            case 4:
                replaceQRCodeFragment();
                break;
        }
    }

    public void replaceGuildForumFragment() {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        GuildForumFragment guildForumFragment = new GuildForumFragment();
        String url = ConfigurationImpl.getInstance().getForumWebViewURL();
        if (selectCharacterInfo != null && selectCharacterInfo.getGuild() != null) {

            String guildId = selectCharacterInfo.getGuild().getGuildId();

            StringBuffer sb = new StringBuffer();
            sb.append(url);
            sb.append("revolutionjp_");
            sb.append(guildId);

            url = sb.toString();
        }
        guildForumFragment.setArguments(url);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, guildForumFragment);
        fragmentTransaction.commit();
    }

    /**
     * Follows the same clear-then-replace pattern as the forum fragment, with no arguments.
     */
    public void replaceGuideGuildFragment() {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        GuideGuildFragment guideGuildFragment = new GuideGuildFragment();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, guideGuildFragment);
        fragmentTransaction.commit();
    }

    public void replaceProfileFragment(){
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ProfileFragment profileFragment = new ProfileFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, profileFragment);
        fragmentTransaction.commit();

        // The profile is shown first; character info is requested only when isMaintenance is true
        // and a session exists.
        if(isMaintenance && sessionInfo != null) {
            TalkSession.requestMyCharacterInfo(sessionInfo.getGPlayerId());
        }
    }


    /**
     * Facebook logout runs only when a current access token exists; the Google sign-out and push
     * removal follow before the session is cleared.
     */
    private void logout() {

        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }

        googleSignOut();

        isSuccessAutoSignIn = false;

        deletePush();

        onUpdateMessageCount(false);

        sessionInfo = null;

        removeSessionInfo();

        // Empties both the in-memory session values and the player id stored through
        // SessionDataManager.
        SessionImpl.getInstance().setPlayerID("");
        SessionDataManager.setPlayerID(ActivityManager.getInstance().getActivity(), "");
        SessionImpl.getInstance().setGameToken("");
        SessionImpl.getInstance().setCommunityToken("");
        SessionImpl.getInstance().setCommunityPlayerID("");
        selectCharacterInfo = null;
        dataContext.setMessageTableNameEmpty();

        TalkSession.disconnect();
        // Mode 0 is the private mode for the activity's own preferences; the saved character id is
        // blanked.
        SharedPreferences sp = getPreferences(0);
        sp.edit().putString("characterid", "").commit();

        // Deletes every stored profile, plus its guild when it has one.
        List<TalkSession.TalkProfile> profileList = dataContext.getMyProfileListByDate();
        for (int i = 0; i < profileList.size(); i++) {
            dataContext.deleteMyProfile(profileList.get(i).getCharacterID());
            if (profileList.get(i).getGuild() != null) {
                dataContext.deleteMyGuild(profileList.get(i).getGuild().getGuildId());
            }
        }

        // The TCP session is closed only if it reports being connected.
        if (TCPSession.isConnected()) {
            TCPSession.disconnect();
        }
    }

    /**
     * The language argument is not used. The fragment is pushed onto the back stack so that
     * onLanguageSelected can pop back to the previous screen.
     */
    @Override
    public void onSetLanguage(Configuration.Language language) {
        LanguageFragment languageFragment = new LanguageFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, languageFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onOpenSourceLicense() {
    }

    @Override
    public void onLanguageSelected(int position) {
        // Only position 0 changes the language; any selection still pops the language fragment.
        if (position == 0) {
            Configuration.setLanguage(Configuration.Language.JAPANESE);
        }
        getFragmentManager().popBackStack();
    }

    @Override
    public void goFacebook(){

    }

    @Override
    public void moveDeeplink(String menu, String url) {
    }

}
