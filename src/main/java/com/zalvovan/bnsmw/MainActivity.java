package com.zalvovan.bnsmw;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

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
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.uiview.CommonWebViewFragment;
import java.util.HashMap;
import java.util.Map;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, 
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
        QRCodeReaderFragment.OnFragmentInteractionListener{

    public static String TAG = MainActivity.class.getSimpleName();
    private static final int PERMISSIONS_REQUEST_CAMERA = 100;
    private static int RESULT_ALREADY_SELECTED_CHARACTER = 2149;
    private static int SYNC_STATE_NONE = 0;
    private static int SYNC_STATE_DOING = 1;
    private static String MESSAGE_SHARED_PREF_KEY = "MessageKey";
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

    ChattingMessageFragment.onRequestPermissionsListener onRequestPermissionsListener;
    private int messageSyncState = SYNC_STATE_NONE;
    private long goalIndex = -1;
    private boolean isFirstLogin;
    private final int SPLASH_TIME = 1000;
    /* community, gmc2 information */
    public static final boolean ADD_PLUS_SCOPE = false;
    public static final boolean ADD_REQUEST_EMAIL = true;
    public static final String communityCode = "revolutionjpw";
    public static final String gameCode = "revolutionjp";
    public static final String gamePackageName = "com.zalvovan.revolutionjp";
    public static final String defaultCommunityAuthUrl = "https://community-auth.example";
    public static final String defaultHomeUrl = "http://dashboard.example/";
    public static final String defaultQRCodeEventUrl = "http://dashboard.example/";
    private GoogleAuth googleAuth;

    public GoogleProfile googleProfile;
    public static final int AUTHENTICATE = 4270;
    /**
     * This resolves to 4272, two above AUTHENTICATE, so the two request codes stay distinct.
     */
    public static final int SILENT_SIGN_IN = AUTHENTICATE+2;
    private Boolean isMaintenance = false;

    public SessionInfo sessionInfo;
    private Talk.Guild myGuild;
    private Guild.Summary mySummary;
    private Talk.TalkRoom myTalkRoom;
    private TalkSession.TalkProfile selectCharacterInfo;
    boolean explicitSignOut = false, isSuccessAutoSignIn = false;
    private boolean isConnected = false;

    private final EmojiConvert emojiConvert = new EmojiConvert();

    private long lastIndexToSave, lastReadMessageResIndex = -1;

    private final int GET_MAX_MESSAGE = 20;

    private Boolean isRefresh = false;

    private static DataContext dataContext;

    private Session session;

    private Bundle connectionHint;
    private int beforeFragmentIndex = 0;
    /**
     * This is the window in milliseconds between two Back presses that exits the app.
     */
    private final long FINSH_INTERVAL_TIME = 2000;
    private long backPressedTime = 0;

    private String pushRoomTag = null;
    private PushImpl.InitializeListener initializeListener;

    static final int REQUEST_LOGIN = 0;
    static final int REQUEST_CHARACTER = 1;
    static final int REQUEST_TAKE_IMAGE = 2;
    static final int REQUEST_TAKE_VIDEO = 3;
    static final int REQUEST_IMAGE_CAPTURE = 4;
    static final int REQUEST_VIDEO_CAPTURE = 5;
    static final int PERMISSION_REQUEST_CODE = 6;
    static final int REQUEST_QR_CODE = 7;
    private int currentFragmentIndex;
    private Uri currentContentUri;
    private Boolean characterChanged = false;
    private ImageButton homeButton;
    private ImageButton guildForumButton;
    private ImageButton chattingButton;
    private ImageButton profileButton;
    private ImageButton qrCodeButton;
    private boolean loginCancel;

    String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    private Map<Long, AsyncTask> uploadMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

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
                    e.printStackTrace();
                }
                setTheme(R.style.AppTheme_NoActionBar);
            }
        });

        //main
        setContentView(R.layout.activity_main);

        // The DataContext is held in a static field, so each new activity instance replaces the
        // one kept by the previous instance.
        dataContext = new DataContext(getApplicationContext());

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        /*
         * create Session process
         */
        //get zone from SharedPref
        String zone = getZoneFromSharedPref();

        // A missing zone means none has been saved yet. Start on "real" so a session exists now,
        // then ask GMC2 for the zone to use from now on.
        if(TextUtils.isEmpty(zone)) {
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
            // Any other saved value is applied only if isValidZone accepts it. Otherwise the
            // session falls back to "real", and GMC2 is asked again in both cases.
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

        // The guide is shown only while the flag is missing or true. commit() writes the flag
        // synchronously, so a crash right after this still suppresses the guide on the next
        // launch.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        boolean isFirstLaunch = sp.getBoolean("isFirstLaunch", true);
        if (isFirstLaunch){
            FragmentManager fragmentManager = getFragmentManager();
            AppGuideDialogFragment newFragment = new AppGuideDialogFragment();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, newFragment).addToBackStack(null).commit();

            Log.d("onCreate", "add app guide");

            //initialize SharedPreferences with false for the next time
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isFirstLaunch", false);
            editor.commit();
        }

         /*
         * SILENT SIGN IN
         */
        sessionInfo = getSessionInfoFromSharedPref();
        isSuccessAutoSignIn = false;
        // The saved community and game credentials must be loaded into SessionImpl before
        // connectTCPSession runs, so the connection uses them. Empty game IDs or tokens are
        // skipped, so they don't overwrite what SessionImpl already holds.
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

        String roomTag = getIntent().getStringExtra("roomTag");
        Log.d("MainActivity", "roomTag : " + roomTag);

        String contentType = getIntent().getStringExtra("contentType");
        Log.d("MainActivity", "contentType : " + contentType);

        // A push that carries no room tag leaves any earlier pushRoomTag in place.
        if(roomTag != null) {
            pushRoomTag = roomTag;
        }

        checkUpdateVersion();

        setTalkSessionListener();
        setTalkListener();
    }

    @Override
    protected void onStart() {
        super.onStart();

        //get result of select character
        String characterID = getPreferences(MODE_PRIVATE).getString("characterid", "");
        Log.v(TAG, "characterId = " + characterID);
        if(!TextUtils.isEmpty(characterID)) {
            selectCharacterInfo = dataContext.readMyProfile(characterID);
        }
        if(selectCharacterInfo != null) {
            Talk.Guild guild = selectCharacterInfo.getGuild();
            // The message table must be selected for this character and guild before any guild
            // data is read from dataContext.
            if (guild != null && !TextUtils.isEmpty(guild.getGuildId())) {
                //character를 선택한 후에 message관련정책을 update
                dataContext.selectMessageTable(selectCharacterInfo.getCharacterID(), selectCharacterInfo.getGuild().getGuildId());
                String guildID = guild.getGuildId();
                myGuild = dataContext.readGuild(guildID);
                if (myGuild != null) {
                    myGuild.setMembers(dataContext.readGuildMembers(dataContext.readGuild(guildID)));
                }
                mySummary = dataContext.readSummary(guildID);
                // The chat room is keyed by the community code and the guild ID, not the game
                // code.
                myTalkRoom = Talk.TalkRoom.newBuilder()
                        .setGameCode(communityCode)
                        .setRoomTag(guildID).build();
            }
        }

        // Silent sign-in runs only when a community token is stored and no refresh has happened
        // yet.
        if (isSuccessAutoSignIn) {
            Log.d(TAG, "already accessToken refreshed");
        } else if ( sessionInfo != null && sessionInfo.getCToken() != null){

            // SILENT_SIGN_IN //
            //check silent sign in via google
            SharedPreferences sp = getSharedPreferences("GoogleAuth", MODE_PRIVATE);
            // The flag defaults to true, so when no flag is stored, Google silent sign-in is
            // skipped and only the Facebook path is tried.
            explicitSignOut = sp.getBoolean("ExplicitSignOut", true);
            if (!explicitSignOut) {
                googleSignIn();
            }
            else {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null && !accessToken.isExpired()) {
                    // The refresh is attempted only for a token that has not expired. An expired
                    // token or no token logs out and returns to the login screen.
                    AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                        @Override
                        public void OnTokenRefreshed(AccessToken accessToken) {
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
                            // If the refresh fails, the current token is still used when one
                            // exists. The user is signed out only when there is none.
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
                                replaceFragment(REQUEST_LOGIN);
                            }
                        }
                    });
                } else if (accessToken != null && accessToken.isExpired()) {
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

    @Override
    protected void onResume(){
        super.onResume();
        if(session != null) {
            session.onResume();
        }
        setTalkSessionListener();
        setTalkListener();
        // The TCP listener is registered on every resume and removed in onPause, so events are
        // delivered only while the activity is in the foreground.
        boolean setTCPSessionListener = TCPSession.setTCPSessionListener(this);

        Log.v(TAG, "setTCPsessionListener = " + setTCPSessionListener);

        // region(home button, guild, chatting, profile)

        homeButton = (ImageButton)findViewById(R.id.homeButton);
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
        // No fragment means this is the first resume. The home page is added once, using the
        // server's "homeUrl" or defaultHomeUrl when none is provided.
        if (fragment == null){ // the first fragment
            Log.i("onResume", "fragment is null");

            String homeUrl = SessionImpl.getInstance().getUrl("homeUrl");
            if (homeUrl == null)
                homeUrl = defaultHomeUrl;

            HomeFragment homeFragment = new HomeFragment();
            homeFragment.setArguments(homeUrl);
            getFragmentManager().beginTransaction().add(R.id.fragment_container, homeFragment ).commit();

            // REQUEST_LOGIN (0) doubles as the index of the home tab for button highlighting.
            setButtonSelectedImage(REQUEST_LOGIN);
        }
        else {
            Log.i("onResume", "fragment is not null");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(session != null) {
            session.onPause();
        }
        isConnected = false;
        Log.v(TAG, "onPause");

        // This pairs with the registration in onResume.
        TCPSession.removeTCPSessionListener(this);

        // region

        homeButton = (ImageButton)findViewById(R.id.homeButton);
        if(homeButton != null){
            homeButton.setOnClickListener(null);
        }

        guildForumButton = (ImageButton)findViewById(R.id.guildForumButton);
        if(guildForumButton != null){
            guildForumButton.setOnClickListener(null);
        }
        chattingButton = (ImageButton)findViewById(R.id.chattingButton);
        if(chattingButton != null){
            chattingButton.setOnClickListener(null);
        }
        profileButton = (ImageButton)findViewById(R.id.profileButton);
        if(profileButton != null){
            profileButton.setOnClickListener(null);
        }

        // endregion
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
        if(session != null) {
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(session != null) {
            session.onDestroy();
        }
    }
    @Override
    public void onBackPressed(){

        // 현재 프래그먼트 검색
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        // back stack이 쌓인 경우
        // 현재 프래그먼트가 ChattingMessageFragment일 때 검색 창이 활성화 되어있으면 검색창만 닫음

        int backStackCount = getFragmentManager().getBackStackEntryCount();
        Log.d("onBackPressed", "getBackStackEntryCount : " + getFragmentManager().getBackStackEntryCount());

        // In the chat screen, Back first closes an open search bar. Only when no search bar is
        // open does it navigate back.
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
            exitEvent();
        }

    }

    /**
     * Exiting needs two presses within FINSH_INTERVAL_TIME. For example, presses at 10000 ms and
     * 11500 ms give an interval of 1500 ms, which exits. A second press at 12500 ms gives 2500 ms,
     * which shows the toast again and restarts the timer from that press.
     */
    public void exitEvent(){
        long tempTime        = System.currentTimeMillis();
        long intervalTime    = tempTime - backPressedTime;

        // A negative interval, such as after the system clock moves back, counts as a first press
        // and does not exit.
        if ( 0 <= intervalTime && FINSH_INTERVAL_TIME >= intervalTime){
            super.onBackPressed();
        }else{
            backPressedTime = tempTime;
            Toast.makeText(getApplicationContext(), R.string.exit_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "call onConfigurationChanged");
        if(session != null) {
            session.onConfigurationChanged(newConfig);
        }

        // The push registration is refreshed only when sign-in data exists.
        if(sessionInfo != null) {
            updatePush();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The session sees the intent before the room tag is read from it.
        if(session != null) {
            session.onNewIntent(intent);
        }

        // room tag and content type delivered with a push notification
        String roomTag = intent.getStringExtra("roomTag");
        Log.d("onNewIntent", "roomTag : " + roomTag);

        String contentType = intent.getStringExtra("contentType");
        Log.d("onNewIntent", "contentType : " + contentType);

        if(roomTag != null) {
            pushRoomTag = roomTag;
        }
        // This runs even when the new intent has no room tag, in which case any earlier
        // pushRoomTag is used.
        openChatRoomByPush();
    }

    @Override
    public void startLoginActivity(){
        // The cancel flag is cleared before each login attempt, so a cancellation from an earlier
        // attempt does not carry over.
        loginCancel = false;

        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    /**
     * A user counts as logged in only when a community token is stored. Game credentials are not
     * checked.
     */
    public boolean checkLogin(){
        boolean bLogin = false;

        if (sessionInfo != null){
            if(sessionInfo.getCToken() != null){
                    bLogin = true;
            }
            else {
                Log.d("MainActivity", "[checkLogin] cToken is null");
            }
        }
        else{
            Log.d("MainActivity", "[checkLogin] sessionInfo is null");
        }

        return bLogin;
    }

}
