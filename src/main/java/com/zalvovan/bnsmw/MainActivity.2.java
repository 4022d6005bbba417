/*
 * Runs the app's main screen and the fragments shown in its container. onCreate sets up crash
 * reporting, the layout, the local data store and the server session, choosing the zone from
 * stored preferences; it also shows a guide on first launch and restores a saved sign-in. onStart
 * reloads the selected character's guild data and tries a silent re-sign-in through Google or
 * Facebook. onResume registers listeners again, wires the navigation buttons and adds the home
 * fragment when the container is empty. onActivityResult handles what launched screens return:
 * login, character selection, picked or captured media and QR scans, each chosen by a numeric
 * request code. Fields such as sessionInfo, selectCharacterInfo, myGuild and myTalkRoom are
 * written by one callback and read by others, so lifecycle order decides what each one sees.
 */
package com.zalvovan.bnsmw;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.zalvovan.Configuration;
import com.zalvovan.Guild;
import com.zalvovan.Log;
import com.zalvovan.Session;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;
import com.zalvovan.bnsmw.appGuide.AppGuideDialogFragment;
import com.zalvovan.bnsmw.userData.SessionInfo;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.CommonWebViewFragment;
import java.util.HashMap;
import java.util.Map;
import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of several fragments and of TCPSession, so those components
 * call back into this single activity, which owns the fragment container and the shared account,
 * character and guild state.
 */
public class MainActivity extends AppCompatActivity
    implements View.OnClickListener
        , ChattingMessageFragment.OnFragmentInteractionListener
        , ProfileFragment.OnFragmentInteractionListener
        , SettingFragment.OnPushSettingListener
        , LanguageFragment.OnLanguageSelectedListener
        , CommonWebViewFragment.OnGetContextListener
        , TCPSession.TCPSessionListener
        , FragmentInteractionListener
        , ErrorDialog.OnErrorDialogListener
        , LoginCancelFragment.OnFragmentInteractionListener
        , HomeFragment.OnFragmentInteractionListener
        , QRCodeReaderFragment.OnFragmentInteractionListener
{
    /**
     * Log tag taken from the class name, so it follows a rename of the class; it is public, static
     * and not final.
     */
    public static String TAG = MainActivity.class.getSimpleName();
    /**
     * Stored account credentials, restored from shared preferences in onCreate and replaced after
     * a login result; null means there is no saved sign-in, and then onCreate skips the TCP
     * connect and onStart skips silent sign-in.
     */
    public SessionInfo sessionInfo;
    /**
     * When non-null, it receives every activity result after the switch in onActivityResult has
     * run, whatever the request code.
     */
    private GoogleAuth googleAuth;
    /**
     * Static, so it is shared across instances; each onCreate replaces it with a new DataContext
     * built from the application context. It serves profiles, guilds, summaries and messages from
     * local storage.
     */
    private static DataContext dataContext;

    /**
     * Result code that the character screen can return; case 1 answers it only by showing the
     * fragment at currentFragmentIndex again, without changing the selected character.
     */
    private static int RESULT_ALREADY_SELECTED_CHARACTER = 2149;

    /**
     * Guild of the selected character, with its members attached; loaded by guild ID in onStart
     * and after a character result, and null when no guild is stored for that ID.
     */
    private Talk.Guild myGuild;
    /**
     * Guild summary read alongside myGuild; after a character result its unread count decides the
     * message badge.
     */
    private Guild.Summary mySummary;
    /**
     * Tab index passed to replaceFragment when the login or character screens return, so the user
     * lands back where they were.
     */
    private int currentFragmentIndex;
    /**
     * Read by request codes 4 and 5 as the location of the captured media; a file-scheme URI
     * stored here is replaced by a content URI before use.
     */
    private Uri currentContentUri;
    /**
     * Set true whenever a login result is not an OK result carrying data; it is never reset to
     * false in this class.
     */
    private boolean loginCancel;
    /**
     * Room built from a game code and the guild ID as room tag; attached to every outgoing media
     * message.
     */
    private Talk.TalkRoom myTalkRoom;
    /**
     * Selected character. It is restored in onStart from the "characterid" preference or set from
     * the character result, and each media case does nothing while it is null.
     */
    private TalkSession.TalkProfile selectCharacterInfo;
    /**
     * Upload tasks keyed by the client index of their message, filled only when the user confirms
     * a media send.
     */
    private Map<Long, AsyncTask> uploadMap;
    /**
     * Boxed Boolean, so it is null until a successful character result sets it true.
     */
    private Boolean characterChanged;
    /**
     * Mirror of the "ExplicitSignOut" flag in the "GoogleAuth" preferences, which defaults to
     * true; false selects the Google path for silent sign-in and Google re-authentication after
     * login.
     */
    boolean explicitSignOut;
    private final EmojiConvert emojiConvert = new EmojiConvert();

    /**
     * Runs the startup steps in order: crash reporting, theme and layout, data store, session,
     * first-launch guide, restore of the saved sign-in, intent extras and listener setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Crash reporting is set up before anything else, so failures in the rest of onCreate are
        // reported; logcat output and native crashes are included.
        CrashReportConfig config =  new CrashReportConfig();
        config.setLogcatLogReporting(true);
        config.setNdkSupport(true);
        CrashReporter.initialize(this, communityCode, config);


        //delay
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep( SPLASH_TIME );
                } catch (InterruptedException e) {
                    // An interrupted sleep is only logged; the theme is still applied.
                    e.printStackTrace();
                }
                setTheme(R.style.AppTheme_NoActionBar);
            }
        });

        //main
        setContentView(R.layout.activity_main);

        // The data store gets the application context rather than the activity; it must exist
        // before onStart, which reads the profile and guild from it.
        dataContext = new DataContext(getApplicationContext());

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        /*
         * create Session process
         */
        //get zone from SharedPref
        String zone = getZoneFromSharedPref();

        // The stored zone picks one of three paths. Empty: use "real", create the session, then
        // call getZoneFromGMC2. Exactly "real": use it and skip getZoneFromGMC2. Anything else:
        // use it if isValidZone accepts it, otherwise "real", then call getZoneFromGMC2. In every
        // path the zone is set before createSession.
        if(TextUtils.isEmpty(zone)) {
            Configuration.setZone("real");
            // The session field is set only when createSession reports success. On failure it
            // keeps its previous value and the language is not set; onResume skips
            // session.onResume while session is null.
            boolean isCreateSession = Session.createSession(this);
            if (isCreateSession) {
                session = Session.getInstance();
                Log.i("onCreate", "createSession success");
                Configuration.setLanguage(Configuration.Language.JAPANESE);
            } else {
                Log.i("onCreate", "createSession failed");
            }
            // getZoneFromGMC2 runs only after createSession has been tried with the default zone.
            getZoneFromGMC2();
        }
        else if(zone.equals("real")) {
            Configuration.setZone(zone);
            boolean isCreateSession = Session.createSession(this);
            if (isCreateSession) {
                session = Session.getInstance();
                Log.i("onCreate", "createSession success");
                Configuration.setLanguage(Configuration.Language.JAPANESE);
            } else {
                Log.i("onCreate", "createSession failed");
            }
        }
        else {
            // For example, a stored zone that isValidZone rejects falls back to "real", and
            // getZoneFromGMC2 is still called afterwards.
            if (isValidZone(zone))
                Configuration.setZone(zone);
            else
                Configuration.setZone("real");
            boolean isCreateSession = Session.createSession(this);
            if (isCreateSession) {
                session = Session.getInstance();
                Log.i("onCreate", "createSession success");
                Configuration.setLanguage(Configuration.Language.JAPANESE);
            } else {
                Log.i("onCreate", "createSession failed");
            }
            getZoneFromGMC2();
        }

        // getPreferences(MODE_PRIVATE) opens a preferences file private to this activity. A
        // missing "isFirstLaunch" key reads as true, so the guide shows on the first run and the
        // flag is then saved as false.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        boolean isFirstLaunch = sp.getBoolean("isFirstLaunch", true);
        if (isFirstLaunch){
            FragmentManager fragmentManager = getFragmentManager();
            AppGuideDialogFragment newFragment = new AppGuideDialogFragment();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The guide is added over android.R.id.content and put on the back stack, so Back pops
            // it through the backStackCount > 0 branch of onBackPressed instead of exiting.
            transaction.add(android.R.id.content, newFragment).addToBackStack(null).commit();

            Log.d("onCreate", "add app guide");

            //initialize SharedPreferences with false for the next time
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isFirstLaunch", false);
            // commit writes synchronously, so the flag is on disk before startup continues and the
            // guide appears only once.
            editor.commit();
        }

         /*
         * SILENT SIGN IN
         */
        sessionInfo = getSessionInfoFromSharedPref();
        // Reset on every onCreate; onStart skips silent sign-in only when this has been set true.
        isSuccessAutoSignIn = false;
        // Saved credentials are copied into SessionImpl before the TCP session connects. The game
        // player ID and game token are copied only when non-empty, so empty values never replace
        // what SessionImpl already holds.
        if (sessionInfo != null) {
            SessionImpl.getInstance().setCommunityPlayerID(sessionInfo.getCPlayerId());
            SessionImpl.getInstance().setCommunityToken(sessionInfo.getCToken());
            if (!TextUtils.isEmpty(sessionInfo.getGPlayerId())) {
                SessionImpl.getInstance().setPlayerID(sessionInfo.getGPlayerId());
            }
            if (!TextUtils.isEmpty(sessionInfo.getGToken())) {
                SessionImpl.getInstance().setGameToken(sessionInfo.getGToken());
            }
            connectTCPSession();
        }

        // pushRoomTag changes only when the intent carries a roomTag extra; contentType is read
        // only for logging.
        String roomTag = getIntent().getStringExtra("roomTag");
        Log.d("MainActivity", "roomTag : " + roomTag);

        String contentType = getIntent().getStringExtra("contentType");
        Log.d("MainActivity", "contentType : " + contentType);

        if(roomTag != null) {
            pushRoomTag = roomTag;
        }

        // Talk listeners are registered here and again in every onResume.
        checkUpdateVersion();

        setTalkSessionListener();
        setTalkListener();
    }

    /**
     * Restores the selected character and its guild data, then chooses a silent sign-in path when
     * a saved community token exists and auto sign-in has not already happened; old messages are
     * deleted afterwards.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //get result of select character
        String characterID = getPreferences(MODE_PRIVATE).getString("characterid", "");
        Log.v(TAG, "characterId = " + characterID);
        // An empty "characterid" preference leaves selectCharacterInfo as it was, for example as
        // set by a character result; readMyProfile can return null, and then the guild block is
        // skipped.
        if(!TextUtils.isEmpty(characterID)) {
            selectCharacterInfo = dataContext.readMyProfile(characterID);
        }
        if(selectCharacterInfo != null) {
            Talk.Guild guild = selectCharacterInfo.getGuild();
            // Guild state is loaded only for a character with a non-empty guild ID; otherwise
            // myGuild, mySummary and myTalkRoom keep their earlier values.
            if (guild != null && !TextUtils.isEmpty(guild.getGuildId())) {
                //character를 선택한 후에 message관련정책을 update
                dataContext.selectMessageTable(selectCharacterInfo.getCharacterID(), selectCharacterInfo.getGuild().getGuildId());
                String guildID = guild.getGuildId();
                myGuild = dataContext.readGuild(guildID);
                if (myGuild != null) {
                    // Members are read separately and attached to the guild object held in
                    // myGuild.
                    myGuild.setMembers(dataContext.readGuildMembers(dataContext.readGuild(guildID)));
                }
                mySummary = dataContext.readSummary(guildID);
                // The room tag is the guild ID and the game code is communityCode.
                myTalkRoom = Talk.TalkRoom.newBuilder()
                        .setGameCode(communityCode)
                        .setRoomTag(guildID).build();
            }
        }

        // When isSuccessAutoSignIn is true, nothing is refreshed here; otherwise silent sign-in
        // needs a stored sessionInfo with a non-null community token.
        if (isSuccessAutoSignIn) {
            Log.d(TAG, "already accessToken refreshed");
        } else if ( sessionInfo != null && sessionInfo.getCToken() != null){

            // SILENT_SIGN_IN //
            //check silent sign in via google
            SharedPreferences sp = getSharedPreferences("GoogleAuth", MODE_PRIVATE);
            // With no stored flag the value is true, so the Facebook path below is taken.
            explicitSignOut = sp.getBoolean("ExplicitSignOut", true);
            if (!explicitSignOut) {
                googleSignIn();
            }
            else {
                // Facebook path: an unexpired token is refreshed asynchronously, and both
                // callbacks sign in on channel "1" with the token as "channelAccessToken"; an
                // expired or missing token logs out and shows the login fragment.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null && !accessToken.isExpired()) {
                    AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                        @Override
                        public void OnTokenRefreshed(AccessToken accessToken) {
                            // A null refreshed token is only logged; unlike the failure callback,
                            // it does not log out.
                            if (accessToken != null) {
                                String token = accessToken.getToken();
                                if (token != null) {
                                    Map<String, String> additionalParams = new HashMap<>();
                                    additionalParams.put("channelAccessToken", token);
                                    channelSignIn("1", additionalParams);
                                }
                            } else {
                                Log.e(TAG, "OnTokenRefreshed: facebook token is null");
                            }
                        }

                        @Override
                        public void OnTokenRefreshFailed(FacebookException exception) {
                            // After a failed refresh the cached current token is tried; only when
                            // none exists does the user get logged out and sent to login.
                            AccessToken accessToken = AccessToken.getCurrentAccessToken();
                            if (accessToken != null) {
                                String token = accessToken.getToken();
                                if (token != null) {
                                    Map<String, String> additionalParams = new HashMap<>();
                                    additionalParams.put("channelAccessToken", token);
                                    channelSignIn("1", additionalParams);
                                }
                            } else {
                                Log.e(TAG, "OnTokenRefreshFailed: facebook token is null");
                                logout();
                                // replaceFragment(REQUEST_LOGIN) shows the login fragment after
                                // logout has cleared the session.
                                replaceFragment(REQUEST_LOGIN);
                            }
                        }
                    });
                } else if (accessToken != null && accessToken.isExpired()) {
                    // An expired token is not refreshed; the user must sign in again.
                    Log.w(TAG, "Facebook AccessToken is expired");
                    logout();
                    replaceFragment(REQUEST_LOGIN);
                } else { // no Facebook token either
                    logout();
                    replaceFragment(REQUEST_LOGIN);
                }
            }
        }

        //delete old messages
        deleteOldMessage();
    }

    /**
     * Runs on every return to the foreground: resumes the session if one exists, registers the
     * talk and TCP listeners again, wires the buttons and adds the home fragment when the
     * container is empty.
     */
    @Override
    protected void onResume(){
        super.onResume();
        if(session != null) {
            session.onResume();
        }
        setTalkSessionListener();
        setTalkListener();
        // The returned flag is only logged; a false result does not stop onResume.
        boolean setTCPSessionListener = TCPSession.setTCPSessionListener(this);

        Log.v(TAG, "setTCPsessionListener = " + setTCPSessionListener);

        // region(home button, guild, chatting, profile)

        homeButton = (ImageButton)findViewById(R.id.homeButton);
        // Each button gets this activity as its click listener only if findViewById found it, so a
        // missing view is skipped rather than dereferenced.
        if(homeButton != null) {
            homeButton.setOnClickListener(this);
        }
        qrCodeButton = (ImageButton) findViewById(R.id.QRCodeButton);
        if (qrCodeButton != null) {
            qrCodeButton.setOnClickListener(this);
        }

        guildForumButton = (ImageButton)findViewById(R.id.guildForumButton);
        if(guildForumButton != null){
            guildForumButton.setOnClickListener(this);
        }
        chattingButton = (ImageButton)findViewById(R.id.chattingButton);
        if(chattingButton != null){
            chattingButton.setOnClickListener(this);
        }
        profileButton = (ImageButton)findViewById(R.id.profileButton);
        if(profileButton != null){
            profileButton.setOnClickListener(this);
        }
        //endregion

        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        // An empty container means no fragment has been shown yet. Home opens with the session's
        // "homeUrl", or defaultHomeUrl when that URL is null, and the home button is marked
        // selected.
        if (fragment == null){ // the first fragment
            Log.i("onResume", "fragment is null");

            String homeUrl = SessionImpl.getInstance().getUrl("homeUrl");
            if (homeUrl == null)
                homeUrl = defaultHomeUrl;

            HomeFragment homeFragment = new HomeFragment();
            homeFragment.setArguments(homeUrl);
            // Home is added without addToBackStack, so it is the base entry, and Back on it
            // reaches exitEvent in onBackPressed.
            getFragmentManager().beginTransaction().add(R.id.fragment_container, homeFragment ).commit();

            setButtonSelectedImage(REQUEST_LOGIN);
        }
        else {
            Log.i("onResume", "fragment is not null");
        }
    }

    /**
     * Back is handled in order: a visible chat message fragment comes first, then popping the back
     * stack, and only when nothing can be popped does exitEvent run.
     */
    @Override
    public void onBackPressed(){

        // 현재 프래그먼트 검색
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        // back stack이 쌓인 경우
        // 현재 프래그먼트가 ChattingMessageFragment일 때 검색 창이 활성화 되어있으면 검색창만 닫음

        int backStackCount = getFragmentManager().getBackStackEntryCount();
        Log.d("onBackPressed", "getBackStackEntryCount : " + getFragmentManager().getBackStackEntryCount());

        // A visible chat message fragment is checked before the back-stack count, so it gets
        // default Back handling even when the back stack is empty.
        if (currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible()){
            if (currentFragment.getView().findViewById(R.id.search_toolbar).getVisibility() == View.VISIBLE){
                ((ChattingMessageFragment) currentFragment).closeSearchView();
                Log.d("onBackPressed", "search_toolbar is visible");
            }
            else{
                Log.d("onBackPressed", "search_toolbar is not visible");
                super.onBackPressed();
            }
        }
        else if (backStackCount > 0 ){
                super.onBackPressed();
        }
        else{ // home Fragment
            // Reached only when no chat message fragment is visible and the back stack is empty.
            exitEvent();
        }

    }

    /**
     * Dispatches on the request code of the screen that returned. Codes 0 and 1 are login and
     * character selection; 2 and 4 send images; 3 and 5 send videos; 7 passes on a QR scan. Codes
     * not listed are only passed to googleAuth.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG,"[onActivityResult] requestCode : " + requestCode);
        Log.d(TAG,"[onActivityResult] resultCode : " + resultCode);

        switch (requestCode)
        {
            // Login result: builds and saves the new session data, connects the TCP session when
            // game credentials came back, and always finishes by showing the fragment at
            // currentFragmentIndex.
            case 0:
            {
                if (resultCode == RESULT_OK)
                {
                    if (data != null) {

                        String cpid = data.getStringExtra("CPID");
                        String ctoken = data.getStringExtra("CToken");
                        String gpid = data.getStringExtra("GPID");
                        String gtoken = data.getStringExtra("GToken");

                        Log.d(TAG, "cpid = " + cpid + " gpid = " + gpid);

                        // The four-value SessionInfo is built only when both game values are
                        // non-null; for example gpid "a" with gtoken null gives the two-value
                        // form.
                        if (gpid != null && gtoken != null)
                        {
                            sessionInfo = new SessionInfo(cpid, ctoken , gpid ,gtoken);
                        }
                        else
                        {
                            sessionInfo = new SessionInfo(cpid, ctoken);
                        }

                        SharedPreferences sharedPreferences = getSharedPreferences("GoogleAuth", MODE_PRIVATE);
                        explicitSignOut = sharedPreferences.getBoolean("ExplicitSignOut", true);
                        // Google authentication is repeated only when the user has not explicitly
                        // signed out of Google.
                        if(!explicitSignOut){
                            googleAuthenticate();
                        }

                        // The session data is stored and push set up before the IDs are placed in
                        // SessionImpl.
                        updateSessionInfo(sessionInfo);
                        pushInitialize();

                        /** Set user info */
                        SessionImpl.getInstance().setCommunityPlayerID(cpid);
                        SessionImpl.getInstance().setCommunityToken(ctoken);

                        // This check is stricter than the null check above: with gpid and gtoken
                        // both "", SessionInfo gets four values, yet this branch logs out instead
                        // of connecting.
                        if (!TextUtils.isEmpty(gtoken) && !TextUtils.isEmpty(gpid))
                        {
                            SessionImpl.getInstance().setPlayerID(gpid);
                            SessionDataManager.setPlayerID(this, gpid);
                            SessionImpl.getInstance().setGameToken(gtoken);

                            connectTCPSession();
                        }
                        else
                        {
                            logout();
                        }
                    } else {
                        Log.e(TAG, "result data is null");
                        // A successful result without data counts as a cancelled login.
                        loginCancel = true;
                    }
                }
                else if (resultCode == RESULT_CANCELED)
                {
                    Log.d("MainActivity", "login canceled.");
                    loginCancel = true;
                }
                else
                {
                    Log.d("MainActivity", "unknown result: " + resultCode);
                    loginCancel = true;
                }

                // Runs for every login outcome, success or not.
                replaceFragment(currentFragmentIndex);
                break;
            }
            // Character result: on OK, stores the chosen character and loads its guild data,
            // refreshes the chat views, then marks the character changed and reconnects the TCP
            // session.
            case 1:
            {
                Log.d(TAG, "Receive REQUEST_CHARACTER");
                if(resultCode == RESULT_OK){
                    if(data.getSerializableExtra("selectCharacter") != null) {
                        TalkSession.TalkProfile curSelectCharacterInfo = (TalkSession.TalkProfile)data.getSerializableExtra("selectCharacter");
                        // The character ID is saved under "characterid", the key onStart reads to
                        // restore the selection.
                        selectCharacterInfo = curSelectCharacterInfo;

                        if(selectCharacterInfo != null) {
                            SharedPreferences sp = getPreferences(MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("characterid", selectCharacterInfo.getCharacterID());
                            editor.commit();

                            Talk.Guild guild = selectCharacterInfo.getGuild();
                            // With a guild, the message table is chosen for this character and
                            // guild before the guild, summary and room are reloaded.
                            if (guild != null && !TextUtils.isEmpty(guild.getGuildId()))
                            {
                                String guildId = guild.getGuildId();
                                dataContext.selectMessageTable(selectCharacterInfo.getCharacterID(), guildId);
                                if (!TextUtils.isEmpty(guildId)) {

                                    myGuild = dataContext.readGuild(guildId);
                                    if (myGuild != null) {
                                        myGuild.setMembers(dataContext.readGuildMembers(dataContext.readGuild(guildId)));
                                    }

                                    mySummary = dataContext.readSummary(guildId);

                                    myTalkRoom = Talk.TalkRoom.newBuilder()
                                            .setGameCode("revolutionjpw")
                                            .setRoomTag(guildId).build();

                                    // Badge rule: no unread flag only when a summary exists and
                                    // its unread count is below 1. For example unread 0 gives
                                    // false, 3 gives true, and a null summary also gives true.
                                    if (mySummary != null && mySummary.getUnreadCount() < 1 ){
                                        onUpdateMessageCount(false);
                                    }else{
                                        onUpdateMessageCount(true);
                                    }
                                }
                                Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

                                // Only a visible ChattingFragment is refreshed with the new guild
                                // and its last message.
                                if(currentFragment != null && currentFragment instanceof ChattingFragment && currentFragment.isVisible())
                                {
                                    ((ChattingFragment) currentFragment).updateGuildInfo(myGuild);
                                    ((ChattingFragment) currentFragment).updateGuildLastMessage(myGuild, mySummary);
                                }
                            }
                            else
                            {
                                // A character without a guild makes a visible ChattingFragment
                                // show the guild guide instead.
                                Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

                                if(currentFragment != null && currentFragment instanceof ChattingFragment && currentFragment.isVisible())
                                {
                                    replaceGuideGuildFragment();
                                }
                            }
                        }

                    }

                    // Set, followed by a TCP reconnect, on every OK result, even when no profile
                    // was returned.
                    characterChanged = true;

                    connectTCPSession();
                }else if(resultCode == RESULT_ALREADY_SELECTED_CHARACTER)
                {
                    replaceFragment(currentFragmentIndex);
                }
                else if (resultCode == RESULT_CANCELED) {
                    // A cancel with "notPlay" true goes to fragment index 0; any other cancel
                    // returns to the current tab.
                    if(data != null){
                        Boolean isNotPlay = data.getBooleanExtra("notPlay", false);
                        if(isNotPlay)replaceFragment(0);
                        else replaceFragment(currentFragmentIndex);
                    }else{
                        replaceFragment(currentFragmentIndex);
                    }
                }
                break;
            }
            // Picked image: the URI comes from the result intent and is sent as content type 1
            // with the same URI as thumbnail and download URL.
            case 2:
            {
                if (resultCode == RESULT_OK && data != null && selectCharacterInfo != null)
                {
                    Uri uri = data.getData();
                    // checkRestrictions gates the whole send; a rejected URI creates no message
                    // and uses no client index.
                    if (checkRestrictions(uri))
                    {
                        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                        // Client indexes count per character, starting at 1 when none is stored;
                        // for example a stored 4 gives 5, and 5 is saved before the message is
                        // built so the next send gets 6.
                        final long clientIndex = preferences.getLong("ClientIndex" + selectCharacterInfo.getCharacterID(), 0) + 1;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("ClientIndex" + selectCharacterInfo.getCharacterID(), clientIndex);
                        editor.commit();

                        // A JSONException is only logged, so the payload can lack a key and the
                        // message is still built.
                        JSONObject payload = new JSONObject();
                        try
                        {
                            payload.put("thumbnail", uri.toString());
                            payload.put("downloadUrl", uri.toString());

                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        // Message type 0 with message state 3; cases 2 and 4 use content type 1
                        // and cases 3 and 5 use content type 2.
                        final Talk.TalkMessage talkMessage = Talk.TalkMessage.newBuilder()
                            .setMessageType(0)
                            .setContentType(1)
                            .setPayload(payload.toString())
                            .setTalkProfile(selectCharacterInfo)
                            .setTalkRoom(myTalkRoom)
                            .setClientIndex(clientIndex)
                            .setMessageState(3)
                            .build();

                        // The temporary message is saved locally even when no chat message
                        // fragment is visible, but in that case no dialog is shown and no upload
                        // starts here.
                        dataContext.insertTempMessage(talkMessage);

                        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        if (currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible())
                        {
                            // updateTempMessage returns the list position that the upload or
                            // cancel uses later to update the row.
                            final int position = ((ChattingMessageFragment) currentFragment).updateTempMessage(talkMessage);
                            final ChattingMessageFragment chattingMessageFragment = (ChattingMessageFragment)currentFragment;
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            builder.setMessage(R.string.chatting_message_alert_send_image)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The upload starts only on confirm, and its task is
                                            // stored under the message's client index.
                                            AsyncTask asyncTask = uploadFile(uri, talkMessage, position, chattingMessageFragment);
                                            uploadMap.put(clientIndex, asyncTask);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The cancel button and dismissing the dialog both run
                                            // the same cancel handler for this position and client
                                            // index.
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    });

                            // create the AlertDialog
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                    }
                }
                break;
            }
            // Captured image: the URI comes from currentContentUri, not from the result intent,
            // and a file-scheme URI is turned into a content URI before checking and sending.
            case 4:
            {
                if (resultCode == RESULT_OK && selectCharacterInfo != null && currentContentUri != null)
                {
                    if (currentContentUri.getScheme().equalsIgnoreCase("file"))
                    {
                        Log.d(TAG, currentContentUri.toString());

                        currentContentUri = convertImageFileToContentUri(currentContentUri);
                    }

                    if (checkRestrictions(currentContentUri))
                    {
                        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                        final long clientIndex = preferences.getLong("ClientIndex" + selectCharacterInfo.getCharacterID(), 0) + 1;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("ClientIndex" + selectCharacterInfo.getCharacterID(), clientIndex);
                        editor.commit();

                        JSONObject payload = new JSONObject();
                        try
                        {
                            payload.put("thumbnail", currentContentUri.toString());
                            payload.put("downloadUrl", currentContentUri.toString());
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        final Talk.TalkMessage talkMessage = Talk.TalkMessage.newBuilder()
                            .setMessageType(0)
                            .setContentType(1)
                            .setPayload(payload.toString())
                            .setTalkProfile(selectCharacterInfo)
                            .setTalkRoom(myTalkRoom)
                            .setClientIndex(clientIndex)
                            .setMessageState(3)
                            .build();

                        dataContext.insertTempMessage(talkMessage);

                        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        if (currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible())
                        {
                            final int position = ((ChattingMessageFragment) currentFragment).updateTempMessage(talkMessage);
                            final ChattingMessageFragment chattingMessageFragment = (ChattingMessageFragment)currentFragment;

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            builder.setMessage(R.string.chatting_message_alert_send_image)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // currentContentUri is read when the confirm button is
                                            // pressed, so any change to the field before then
                                            // changes which file is uploaded.
                                            AsyncTask asyncTask = uploadFile(currentContentUri, talkMessage, position, chattingMessageFragment);
                                            uploadMap.put(clientIndex, asyncTask);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    });

                            // create the AlertDialog
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
                break;
            }
            // Picked video: same flow as a picked image, but the payload holds only "downloadUrl",
            // the content type is 2 and the dialog asks about a video.
            case 3:
            {
                if (resultCode == RESULT_OK && data != null && selectCharacterInfo != null)
                {
                    Uri uri = data.getData();
                    if (checkRestrictions(uri))
                    {
                        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                        final long clientIndex = preferences.getLong("ClientIndex" + selectCharacterInfo.getCharacterID(), 0) + 1;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("ClientIndex" + selectCharacterInfo.getCharacterID(), clientIndex);
                        editor.commit();

                        JSONObject payload = new JSONObject();
                        try
                        {
                            payload.put("downloadUrl", uri.toString());
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        final Talk.TalkMessage talkMessage = Talk.TalkMessage.newBuilder()
                            .setMessageType(0)
                            .setContentType(2)
                            .setPayload(payload.toString())
                            .setTalkProfile(selectCharacterInfo)
                            .setTalkRoom(myTalkRoom)
                            .setClientIndex(clientIndex)
                            .setMessageState(3)
                            .build();

                        dataContext.insertTempMessage(talkMessage);

                        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        if (currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible())
                        {
                            final int position = ((ChattingMessageFragment) currentFragment).updateTempMessage(talkMessage);
                            final ChattingMessageFragment chattingMessageFragment = (ChattingMessageFragment)currentFragment;

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            builder.setMessage(R.string.chatting_message_alert_send_video)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AsyncTask asyncTask = uploadFile(uri, talkMessage, position, chattingMessageFragment);
                                            uploadMap.put(clientIndex, asyncTask);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    });

                            // create the AlertDialog
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
                break;
            }
            // Captured video: same flow as the captured image, with the file URI converted by the
            // video converter and content type 2.
            case 5:
            {
                if (resultCode == RESULT_OK && selectCharacterInfo != null && currentContentUri != null)
                {
                    if (currentContentUri.getScheme().equalsIgnoreCase("file"))
                    {
                        Log.d(TAG, "Convert file uri to content uri");
                        currentContentUri = convertVideoFileToContentUri(currentContentUri);
                    }

                    if (checkRestrictions(currentContentUri))
                    {
                        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                        final long clientIndex = preferences.getLong("ClientIndex" + selectCharacterInfo.getCharacterID(), 0) + 1;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("ClientIndex" + selectCharacterInfo.getCharacterID(), clientIndex);
                        editor.commit();
                        JSONObject payload = new JSONObject();
                        try
                        {
                            payload.put("downloadUrl", currentContentUri.toString());
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        final Talk.TalkMessage talkMessage = Talk.TalkMessage.newBuilder()
                            .setMessageType(0)
                            .setContentType(2)
                            .setPayload(payload.toString())
                            .setTalkProfile(selectCharacterInfo)
                            .setTalkRoom(myTalkRoom)
                            .setClientIndex(clientIndex)
                            .setMessageState(3)
                            .build();

                        dataContext.insertTempMessage(talkMessage);

                        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        if (currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible())
                        {
                            final int position = ((ChattingMessageFragment) currentFragment).updateTempMessage(talkMessage);
                            final ChattingMessageFragment chattingMessageFragment = (ChattingMessageFragment)currentFragment;

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            builder.setMessage(R.string.chatting_message_alert_send_video)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // As in case 4, the field is read at confirm time
                                            // rather than being captured when the dialog is built.
                                            AsyncTask asyncTask = uploadFile(currentContentUri, talkMessage, position, chattingMessageFragment);
                                            uploadMap.put(clientIndex, asyncTask);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    });

                            // create the AlertDialog
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
                break;
            }
            // Scan result: the "SCAN_RESULT" text reaches only a visible QRCodeReaderFragment and
            // is otherwise dropped.
            case 7:
            {
                if(resultCode == RESULT_OK)
                {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    Log.i("" , "scan result : " + contents);
                    Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

                    if(currentFragment != null && currentFragment instanceof QRCodeReaderFragment && currentFragment.isVisible())
                    {
                        ((QRCodeReaderFragment) currentFragment).acceptQRCode(contents);
                    }
                }

                break;
            }

        }

        // Runs after the switch for every request code, including those handled above, so Google
        // sign-in also sees each result.
        if (googleAuth != null)
            googleAuth.onActivityResult(requestCode, resultCode, data);

    }
}
