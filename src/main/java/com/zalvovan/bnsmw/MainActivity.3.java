package com.zalvovan.bnsmw;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Push;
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

/**
 * Hosts every top-level screen in R.id.fragment_container and serves as the callback target for
 * the fragments, the TCP session and the error and login-cancel dialogs it shows.
 */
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
    private static DataContext dataContext;
    boolean isSuccessAutoSignIn;
    private Boolean isMaintenance;
    private ImageButton homeButton;
    private ImageButton profileButton;
    private ImageButton chattingButton;
    private ImageButton guildForumButton;
    private int currentFragmentIndex;
    private int beforeFragmentIndex;
    private boolean loginCancel;
    private Talk.TalkRoom myTalkRoom;
    private TalkSession.TalkProfile selectCharacterInfo;
    public SessionInfo sessionInfo;

    /**
     * Pending uploads keyed by the message's client index. Each upload callback removes its own
     * entry whether it succeeds, is cancelled or fails.
     */
    private Map<Long, AsyncTask> uploadMap;

    /**
     * Uploads the file at uri for a chat message that is still pending and returns the running
     * task so the caller can track or cancel it. On success, the server's resultData replaces the
     * message payload before the message is sent. The fragment may be null, and then only the
     * stored copy is updated.
     */
    private AsyncTask uploadFile(Uri uri, final Talk.TalkMessage talkMessage, final int position, final ChattingMessageFragment chattingMessageFragment){
        String communityFileServerUrl = SessionImpl.getInstance().getUrl("communityFileServerUrl");
        // Falls back to a fixed host when the session has no community file server URL, whether it
        // is null or empty.
        if(TextUtils.isEmpty(communityFileServerUrl)) {
            communityFileServerUrl = "http://community-file.example";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(communityFileServerUrl).append("/").append("file").append("/").append(Configuration.getGameCode()).append("/");
        // Without a room the path ends at "/<gameCode>/" with no room tag.
        if(myTalkRoom != null) sb.append(myTalkRoom.getRoomTag());
        communityFileServerUrl = sb.toString();
        Log.d(TAG, "communityFileServerUrl : " + communityFileServerUrl);
        Log.d(TAG, "uri : " + uri);

        String cPid = "";
        String cToken = "";

        // With no session the upload still runs, using empty player id and token strings.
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
                        // Removed before parsing, so a malformed response still clears the pending
                        // entry.
                        uploadMap.remove(talkMessage.getClientIndex());

                        // The response must be JSON with a "resultData" object. Otherwise the
                        // exception is only printed and the message keeps its earlier state.
                        JSONObject jObject = new JSONObject(response);
                        JSONObject resultData = jObject.getJSONObject("resultData");
                        talkMessage.setPayload(resultData.toString());
                        // The state is set before the local insert and the send, so both see the
                        // uploaded payload.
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
                        // On a cancel code the message is dropped through the same path as a user
                        // cancel, not marked as failed.
                        uploadMap.remove(talkMessage.getClientIndex());
                        onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                    } else {
                        uploadMap.remove(talkMessage.getClientIndex());
                        // Any other failure keeps the message locally with state 4, and the
                        // fragment is refreshed to show it.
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
     * Switches the bottom-menu screen. Index 0 is home, 1 guild forum, 2 chatting, 3 profile and 4
     * QR code. Other values only update the two index fields. Tabs 1 to 3 need a login and a
     * selected character, and tabs 1 and 2 also need a guild. Otherwise they show a guide screen
     * or start another activity.
     */
    private void replaceFragment(int index) {
        // The previous index is recorded even when the switch ends in another activity instead of
        // a fragment.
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
                        // With no character chosen, the tab highlight is left unchanged and
                        // character selection opens instead.
                        startCharacterSelectActivity();
                    }
                }
                else {
                    // After the user has cancelled login, a guide screen is shown instead of
                    // reopening the login activity each time.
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
                // The QR screen does not change any menu highlight.
                replaceQRCodeFragment();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.homeButton:
                replaceFragment(0);
                break;
            case R.id.QRCodeButton:
                replaceFragment(4);
                break;
            case R.id.guildForumButton:
                // A fresh tap clears the earlier login cancel, so these tabs prompt for login
                // again.
                loginCancel = false;
                replaceFragment(1);
                break;
            case R.id.chattingButton:
                loginCancel = false;
                replaceFragment(2);
                break;
            case R.id.profileButton:
                loginCancel = false;
                replaceFragment(3);
                break;
        }
    }

    /**
     * Returns 1 when logged in and 0 otherwise.
     */
    private int isLogin(){
        return (checkLogin())? 1 : 0;
    }

    public void replaceHomeFragment(){
        // Clears the whole back stack first, so the new screen becomes the root and Back does not
        // return to stacked pages.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        String homeUrl = SessionImpl.getInstance().getUrl("homeUrl");
        // Only a null URL falls back here. An empty string is passed through.
        if(homeUrl == null){
            homeUrl = "http://dashboard.example/";
        }

        HomeFragment firstFragment = new HomeFragment();
        firstFragment.setArguments(homeUrl);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, firstFragment);
        fragmentTransaction.commit();
    }

    public void replaceQRCodeFragment(){
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        String qrCodeEventUrl = SessionImpl.getInstance().getUrl("qrCodeEventUrl");
        if(qrCodeEventUrl == null){
            qrCodeEventUrl = "http://dashboard.example/";
        }

        QRCodeReaderFragment qrCodeReaderFragment = new QRCodeReaderFragment();
        qrCodeReaderFragment.setArguments(qrCodeEventUrl);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, qrCodeReaderFragment);
        fragmentTransaction.commit();
    }

    public void replaceGuildForumFragment() {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        GuildForumFragment guildForumFragment = new GuildForumFragment();
        String url = ConfigurationImpl.getInstance().getForumWebViewURL();
        // With no guild the forum opens at the base URL, without a guild suffix.
        if (selectCharacterInfo != null && selectCharacterInfo.getGuild() != null) {

            String guildId = selectCharacterInfo.getGuild().getGuildId();

            StringBuffer sb = new StringBuffer();
            sb.append(url);
            // The forum id is this prefix followed by the guild id.
            sb.append("revolutionjp_");
            sb.append(guildId);

            url = sb.toString();
        }
        guildForumFragment.setArguments(url);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, guildForumFragment);
        fragmentTransaction.commit();
    }

    public void replaceGuideGuildFragment() {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        GuideGuildFragment guideGuildFragment = new GuideGuildFragment();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, guideGuildFragment);
        fragmentTransaction.commit();
    }

    public void replaceChattingFragment(){
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ChattingFragment chattingFragment = new ChattingFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, chattingFragment);
        fragmentTransaction.commit();

        if(isMaintenance && sessionInfo != null) {
            TalkSession.requestMyCharacterInfo(sessionInfo.getGPlayerId());
        }
    }

    public void replaceProfileFragment(){
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ProfileFragment profileFragment = new ProfileFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, profileFragment);
        fragmentTransaction.commit();

        if(isMaintenance && sessionInfo != null) {
            TalkSession.requestMyCharacterInfo(sessionInfo.getGPlayerId());
        }
    }


    @Override
    public void replaceSettingFragment(){
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        SettingFragment settingFragment = new SettingFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, settingFragment);
        // Unlike the tab screens, settings is put on the back stack so Back returns to the screen
        // beneath.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void replaceChatMessageFragment(Bundle bundle){
        // The stack is cleared before the message screen is pushed, so Back from it leaves only
        // the root screen.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ChattingMessageFragment chattingMessageFragment = new ChattingMessageFragment();
        chattingMessageFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, chattingMessageFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void replaceLoginGuideFragment(){
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        LoginCancelFragment loginCancelFragment = new LoginCancelFragment();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, loginCancelFragment);
        fragmentTransaction.commit();
    }

    /** Menu Button position
     * | HOME | GUILD_FORUM | CHATTING | PROFILE |
     * | 0    | 1           | 2        | 3       |
     */
    private void setButtonSelectedImage(int position){
        // Every button is reset to its default image before one is set active, so only one shows
        // as active. Positions outside 0 to 3 leave all of them at default.
        if(homeButton != null) {
            homeButton.setBackgroundResource(R.drawable.menu_01_default);
        }
        if(guildForumButton != null) {
            guildForumButton.setBackgroundResource(R.drawable.menu_02_default);
        }
        if(chattingButton != null) {
            chattingButton.setBackgroundResource(R.drawable.menu_03_default);
        }
        if(profileButton != null) {
            profileButton.setBackgroundResource(R.drawable.menu_04_default);
        }

        switch (position) {
            case 0:
                if(homeButton != null) {
                    homeButton.setBackgroundResource(R.drawable.menu_01_active);
                }
                break;
            case 1:
                if(guildForumButton != null) {
                    guildForumButton.setBackgroundResource(R.drawable.menu_02_active);
                }
                break;
            case 2:
                if(chattingButton != null) {
                    chattingButton.setBackgroundResource(R.drawable.menu_03_active);
                }
                break;
            case 3:
                if(profileButton != null) {
                    profileButton.setBackgroundResource(R.drawable.menu_04_active);
                }
                break;
        }
    }

    @Override
    public void onPushSet(final boolean allPush, final boolean noticePush, final boolean chatPush, boolean nightPush) {

        // Each switch defaults to OFF and is turned ON only when its flag is set.
        Push.AllowPushNotification newNoticePush = Push.AllowPushNotification.OFF;
        Push.AllowPushNotification newChatPush = Push.AllowPushNotification.OFF;
        Push.AllowPushNotification newNightPush = Push.AllowPushNotification.OFF;

        if (noticePush) {
            newNoticePush = Push.AllowPushNotification.ON;
        }

        if (chatPush) {
            newChatPush = Push.AllowPushNotification.ON;
        }
        if (nightPush) {
            newNightPush = Push.AllowPushNotification.ON;
        }

        // With no session nothing is sent and the UI is not updated.
        if (sessionInfo != null) {
            Push.setAllowPushNotification(newNoticePush, newChatPush, newNoticePush, sessionInfo.getCPlayerId(), sessionInfo.getCToken(), new Push.SetAllowPushNotificationListener() {
                @Override
                public void onSet(Result result) {
                    if (result.isSuccess()) {
                        // Preferences are written only after the server accepts the change, so
                        // they mirror the last confirmed state.
                        SharedPreferences.Editor preference = getPreferences(Context.MODE_PRIVATE).edit();
                        preference.putBoolean("setting_allpush", allPush);
                        preference.putBoolean("setting_chatpush", chatPush);
                        preference.putBoolean("setting_noticepush", noticePush);
                        preference.putBoolean("setting_nightpush", noticePush);
                        preference.commit();
                        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        // The settings screen is refreshed only if it is still the visible
                        // fragment when the callback arrives.
                        if (fragment != null && fragment instanceof SettingFragment && fragment.isVisible()) {
                            SettingFragment settingFragment = (SettingFragment) fragment;
                            settingFragment.pushSetButtonUpdate(allPush, noticePush, chatPush, noticePush);
                        } else {
                            Log.d(TAG, "settingFragment is null");
                        }
                    } else {
                        // On failure the visible settings screen is reset from the stored
                        // preferences, and then an error dialog is shown.
                        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        if (fragment != null && fragment instanceof SettingFragment && fragment.isVisible()) {
                            SharedPreferences preference = getPreferences(Context.MODE_PRIVATE);
                            boolean preference_all = preference.getBoolean("setting_allpush", false);
                            boolean preference_notice = preference.getBoolean("setting_noticepush", false);
                            boolean preference_chat = preference.getBoolean("setting_chatpush", false);
                            boolean preference_night = preference.getBoolean("setting_nightpush", false);
                            SettingFragment settingFragment = (SettingFragment) fragment;
                            settingFragment.pushSetButtonUpdate(preference_all, preference_notice, preference_chat, preference_notice);
                        } else {
                            Log.d(TAG, "settingFragment is null");
                        }
                        Log.e(TAG, "setAllowPushNotification ErrorDialog");
                        showErrorDialog(false, result.getCode());
                    }
                }
            });
        }
    }

    @Override
    public void onPushGet() {
        if (sessionInfo != null) {
            Push.getAllowPushNotification(sessionInfo.getCPlayerId(), new Push.GetAllowPushNotificationListener() {
                @Override
                public void onGet(Result result, Push.AllowPushNotification notice, Push.AllowPushNotification chat, Push.AllowPushNotification night) {
                    if (result.isSuccess()) {
                        boolean allPush = false;
                        boolean noticePush = false;
                        boolean chatPush = false;
                        boolean nightPush = false;
                        // allPush is derived here: it is true when any one category is ON.
                        if (notice == Push.AllowPushNotification.ON) {
                            noticePush = true;
                            allPush = true;
                        }
                        if (chat == Push.AllowPushNotification.ON) {
                            chatPush = true;
                            allPush = true;
                        }
                        if (night == Push.AllowPushNotification.ON) {
                            nightPush = true;
                            allPush = true;
                        }
                        SharedPreferences.Editor preference = getPreferences(Context.MODE_PRIVATE).edit();
                        preference.putBoolean("setting_allpush", allPush);
                        preference.putBoolean("setting_chatpush", chatPush);
                        preference.putBoolean("setting_noticepush", noticePush);
                        preference.putBoolean("setting_nightpush", noticePush);
                        preference.commit();
                        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        if (fragment != null && fragment instanceof SettingFragment && fragment.isVisible()) {
                            SettingFragment settingFragment = (SettingFragment) fragment;
                            settingFragment.pushSetButtonUpdate(allPush, noticePush, chatPush, nightPush);
                        } else {
                            Log.d(TAG, "settingFragment is null");
                        }
                    } else {
                        // On a failed read the UI falls back to the locally stored values, and an
                        // error dialog is shown.
                        SharedPreferences preference = getPreferences(Context.MODE_PRIVATE);
                        boolean preference_all = preference.getBoolean("setting_allpush", false);
                        boolean preference_notice = preference.getBoolean("setting_noticepush", false);
                        boolean preference_chat = preference.getBoolean("setting_chatpush", false);
                        boolean preference_night = preference.getBoolean("setting_nightpush", false);
                        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        if (fragment != null && fragment instanceof SettingFragment && fragment.isVisible()) {
                            SettingFragment settingFragment = (SettingFragment) fragment;
                            settingFragment.pushSetButtonUpdate(preference_all, preference_notice, preference_chat, preference_notice);
                        } else {
                            Log.d(TAG, "settingFragment is null");
                        }
                        Log.e(TAG, "getAllowPushNotification ErrorDialog");
                        showErrorDialog(false, result.getCode());
                    }
                }
            });
        }
    }

    /**
     * Signs out of Facebook and Google, removes push registration, clears session ids and tokens,
     * local character and guild data and the stored character id, then disconnects the talk and
     * TCP sessions.
     */
    private void logout() {

        // Facebook logout is called only if a Facebook token exists.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }

        googleSignOut();

        isSuccessAutoSignIn = false;

        deletePush();

        onUpdateMessageCount(false);

        // The field is cleared before the stored session info is removed, so callbacks that check
        // sessionInfo stop acting from this point.
        sessionInfo = null;

        removeSessionInfo();

        SessionImpl.getInstance().setPlayerID("");
        SessionDataManager.setPlayerID(ActivityManager.getInstance().getActivity(), "");
        SessionImpl.getInstance().setGameToken("");
        SessionImpl.getInstance().setCommunityToken("");
        SessionImpl.getInstance().setCommunityPlayerID("");
        selectCharacterInfo = null;
        dataContext.setMessageTableNameEmpty();

        TalkSession.disconnect();
        SharedPreferences sp = getPreferences(0);
        sp.edit().putString("characterid", "").commit();

        // Every stored profile is deleted along with its guild, if it has one.
        List<TalkSession.TalkProfile> profileList = dataContext.getMyProfileListByDate();
        for (int i = 0; i < profileList.size(); i++) {
            dataContext.deleteMyProfile(profileList.get(i).getCharacterID());
            if (profileList.get(i).getGuild() != null) {
                dataContext.deleteMyGuild(profileList.get(i).getGuild().getGuildId());
            }
        }

        // The TCP session is disconnected only when it is connected.
        if (TCPSession.isConnected()) {
            TCPSession.disconnect();
        }
    }

    @Override
    public void onLogout() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.isLogout).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // After logout the home tab is shown, since the other tabs would need a login.
                logout();
                replaceFragment(0);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "cancel logout");
                    }
                });
        builder.create().show();
    }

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
        // Only position 0 changes the language. Any other position just closes the list.
        if (position == 0) {
            Configuration.setLanguage(Configuration.Language.JAPANESE);
        }
        // Returns to the settings screen that the language list was pushed over.
        getFragmentManager().popBackStack();
    }

    @Override
    public void isAppInstalled(String packageName) {

        boolean isAppInstalled = appInstalledOrNot(packageName);

        // Opens the app if it is installed. Otherwise it opens the store page for the package.
        if (isAppInstalled) {

            // Launch the installed app
            Intent LaunchIntent = getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            startActivity(LaunchIntent);

            Log.i("isAppInstalled", "Application is already installed.");

        } else {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName)); //어플리케이션 패키지
            startActivity(intent);

            Log.i("isAppInstalled", "Application is not currently installed.");
        }

    }

    @Override
    public void goFacebook(){

    }

    @Override
    public void moveDeeplink(String menu, String url) {
    }

    @Override
    public void startCharacterSelectActivity() {
        // Character selection needs the session's player ids, so with no session it only logs.
        if (sessionInfo == null) {
            Log.v(TAG, "sessioninfo is null");
        } else {
            Intent intent = new Intent();
            intent.putExtra("currentCharacter", selectCharacterInfo);
            intent.putExtra("cpid", sessionInfo.getCPlayerId());
            intent.putExtra("gpid", sessionInfo.getGPlayerId());
            intent.setClass(MainActivity.this, CharacterSelectActivity.class);
            // The result comes back with request code 1.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Check if the application is already installed on target device or not.
     */
    private boolean appInstalledOrNot(String uri) {
        // Reports whether the package is installed by checking whether its package info lookup
        // throws NameNotFoundException.
        PackageManager pm = getPackageManager();
        boolean appInstalled = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

}
