/*
 * Hosts the app's single screen: a bottom bar of tab buttons that swap web-page fragments in one
 * container, plus the start-up work around them. onCreate hides a splash overlay after a delay,
 * picks the server zone from saved preferences, creates the SDK session, restores saved player IDs
 * and tokens, logs push launches and checks for an update; onStart then signs in, and a successful
 * sign-in saves the IDs and starts push registration. Tab URLs come from the session's settings
 * table by key, with the class constants as fallbacks, and the tab fragments are cached once
 * built. Two private preference files hold the zone and the sign-in IDs, while the activity's own
 * preferences hold the first-launch flag and the four push switches shown by the settings
 * fragment. Fragment callbacks route deep links, QR scans and push settings back through this
 * activity.
 */
package com.zalvovan.bnsmw;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Push.AllowPushNotification;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.bnsmw.userData.SessionInfo;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.push.impl.PushDataManager;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every hosted fragment and dialog. Tab button taps arrive through
 * onClick, while fragment requests arrive through the overridden interface methods such as
 * moveDeeplink, startQRCodeReader, replaceSettingFragment and onPushSet.
 */
public class BSMainActivity extends AppCompatActivity implements
        View.OnClickListener, HomeFragment.OnFragmentInteractionListener,
        EventFragment.OnFragmentInteractionListener, QRCodeReaderFragment.OnFragmentInteractionListener, CommonWebViewFragment.OnGetContextListener,
        SettingFragment.OnPushSettingListener, ErrorDialog.OnErrorDialogListener, ViewMoreFragment.OnFragmentInteractionListener {
    /**
     * Fallback page addresses, used only when the session's settings table has no entry for the
     * matching key: homeUrl for home, secondTabUrl for the event tab, eventUrl for the media tab,
     * fourthTabUrl for community and facebookUrl for the social page.
     */
    public static final String defaultHomeUrl = "https://portal.example/";
    public static final String defaultEventUrl = "https://portal.example/event/nick/";
    public static final String defaultMediaUrl = "https://portal.example/media/";
    public static final String defaultCommunityUrl = "https://portal.example/community/notice/";
    public static final String defaultViewMoreUrl = "https://portal.example/menu/";
    public static final String defaultFacebookUrl = "https://www.facebook.com/examplepage/";

    /**
     * Tab fragments cached across taps: each is built on first use with the URL known at that
     * moment, and later taps reuse the same instance. The media and community tabs are also
     * EventFragment instances pointed at other pages, and a deep link replaces the cached instance
     * of its tab.
     */
    EventFragment mediaFragment;
    EventFragment eventFragment;
    EventFragment communityFragment;
    HomeFragment homeFragment;
    ViewMoreFragment viewMoreFragment;

    /**
     * Set only when Session.createSession succeeds in onCreate; every use below checks it for
     * null, so a failed creation leaves lifecycle forwarding and sign-in without effect.
     */
    private Session session;

    /**
     * Bottom-bar buttons, looked up again in each onResume and onPause. setButtonSelectedImage
     * reads these fields, so highlighting changes nothing before the first onResume has filled
     * them.
     */
    private ImageButton viewMoreButton;
    private ImageButton homeButton;
    private ImageButton eventButton;
    private ImageButton mediaButton;
    private ImageButton communityButton;
    private ImageButton settingButton;
    private ImageButton facebookButton;

    /**
     * Consent dialog built by showPushDialog; its agree and disagree buttons are handled in
     * onClick, which dismisses it.
     */
    private Dialog pushDialog;

    private final int SPLASH_TIME = 2000; // 2초

    /**
     * Window in milliseconds for the second back press that closes the activity; see exitEvent.
     */
    private final long FINSH_INTERVAL_TIME = 2000;
    /**
     * Time of the last back press that only showed the exit hint. Starting at 0 makes the first
     * interval equal to the current epoch time, far beyond the window.
     */
    private long backPressedTime = 0;

    /**
     * Key handed to the crash reporter; the same text is the fallback game code in
     * sendPushExecuteLog.
     */
    public static final String communityCode = "bnsmw";

    public static String TAG = BSMainActivity.class.getSimpleName();

    /**
     * Becomes true when a sign-in succeeds, so later onStart calls skip signing in again; onCreate
     * resets it for each new activity instance.
     */
    boolean isSuccessAutoSignIn = false;

    /**
     * Player IDs and tokens of the current user, restored from preferences or built after sign-in.
     * It stays null until one of those succeeds, and the push methods send nothing while it is
     * null.
     */
    public SessionInfo sessionInfo;

    /**
     * Set when the user leaves for the store from the forced update dialog; onRestart shows that
     * dialog again when they come back.
     */
    private boolean isForceUpdate = false;
    private boolean pushRegistrationFailed = false;

    /**
     * Last index passed to either replaceFragment, read after a zone change to decide whether home
     * must be shown again.
     */
    private int currentFragmentIndex;
    /**
     * Static, so one toast is reused by every showToast call and a new message replaces the text
     * of one still on screen instead of queuing behind it.
     */
    private static Toast toast;

    /**
     * Preference file and key holding the zone string returned by the getKey request.
     */
    private static String GMC2_SHARED_PREF_KEY = "AppGMC2";
    private static String GMC2_ZONE = "AppZone";

    /**
     * Preference file and keys for the stored community and game player IDs and tokens; an empty
     * string stands for a missing value.
     */
    private static String AUTH_SHARED_PREF_KEY = "AppAuthKey";
    private static String AUTH_CPID = "AppAuthCPID";
    private static String AUTH_CTOKEN = "AppAuthCToken";
    private static String AUTH_GPID = "AppAuthGPID";
    private static String AUTH_GTOKEN = "AppAuthGToken";

    /**
     * Request codes that tie the camera permission answer and the scanner result back to their
     * handlers.
     */
    static final int PERMISSIONS_REQUEST_CAMERA = 6;
    static final int REQUEST_QR_CODE = 7;

    /**
     * Kept in a field once pushInitialize has registered it with the push singleton.
     */
    private PushImpl.InitializeListener initializeListener;

    /**
     * Set when a fragment transaction throws IllegalStateException, for instance a commit made
     * after the activity state was saved; the next onResume pops the back stack once and clears
     * the flag.
     */
    private boolean isPopBackStackCatch = false;

    /**
     * Order matters here: the crash reporter is set up first, the zone must be in Configuration
     * before Session.createSession in each branch, and the stored IDs are copied into the shared
     * session before sign-in runs in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bns_main);

        // CrashReporter init
        CrashReportConfig config = new CrashReportConfig();
        // Turns on logcat capture and native crash support before the session and network work
        // below runs.
        config.setLogcatLogReporting(true);
        config.setNdkSupport(true);
        CrashReporter.initialize(this, communityCode, config);

        // A background thread waits out the splash time so the main thread stays free; if
        // interrupted it skips the rest of the wait and goes on.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Thread.sleep(SPLASH_TIME);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
                // Hiding the overlay and showing a dialog must happen on the UI thread, hence the
                // hop back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup intro = (ViewGroup)findViewById(R.id.intro_image);
                        intro.setVisibility(View.GONE);

                        // isFirstLaunch defaults to true, so a fresh install shows the consent
                        // dialog, and showPushDialog stores false. The isFinishing check keeps a
                        // dialog off an activity that closed during the wait.
                        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                        boolean isFirstLaunch = prefs.getBoolean("isFirstLaunch", true);

                        if (isFirstLaunch && !isFinishing()) {
                            showPushDialog();
                            Log.d(TAG, "showPushDialog");
                        }
                    }
                });
            }
        });
        thread.start();

        // zone 초기화
        String zone = getZoneFromSharedPref();
        // Three cases follow. No saved zone: use real, create the session, ask the server. Saved
        // real: use it and skip the request. Any other saved value: use it if isValidZone accepts
        // it, else real, then create the session and ask the server again.
        if (TextUtils.isEmpty(zone)) {
            // 저장된 zone이 없으므로 최초 실행. sdk에 디폴트 zone을 설정하고 createSession을 호출한다.
            // getKey api에 해당 게임의 zone 정보를 요청하여 zone을 업데이트 해주는 동작을 해야 한다.
            // createSession 호출 후에 getZoneFromGMC2 를 호출해서 getKey api를 request 한다.
            Configuration.setZone("real");

            boolean isCreateSession = Session.createSession(this);
            if (isCreateSession) {
                session = Session.getInstance();
                Log.i("onCreate", "createSession success");
            } else {
                Log.i("onCreate", "createSession failed");
            }

            getZoneFromGMC2();

        } else {
            // 저장된 zone이 있으므로 SDK에 적용한다.
            // getKey api에 해당 게임의 zone 정보를 요청하여 zone을 업데이트 해주는 동작을 해야 한다.
            if (zone.equals("real")) {
                Configuration.setZone(zone);

                boolean isCreateSession = Session.createSession(this);
                if (isCreateSession) {
                    session = Session.getInstance();
                    Log.i("onCreate", "createSession success");
                } else {
                    Log.i("onCreate", "createSession failed");
                }
            } else {
                // A stored value such as staging fails isValidZone and falls back to real; such a
                // value can be on disk because updateZone stores whatever name the server
                // returned.
                if (isValidZone(zone)) {
                    Configuration.setZone(zone);
                } else {
                    Configuration.setZone("real");
                }

                boolean isCreateSession = Session.createSession(this);
                if (isCreateSession) {
                    session = Session.getInstance();
                    Log.i("onCreate", "createSession success");
                } else {
                    Log.i("onCreate", "createSession failed");
                }

                getZoneFromGMC2();
            }
        }

        // 저장된 sessionInfo가 있다면 게임의 정보를 업데이트한다.
        sessionInfo = getSessionInfoFromSharedPref();

        isSuccessAutoSignIn = false;

        // Log - Add log
        Map<String, Object> params = new HashMap<String, Object>();
        // Launch event sent with an empty parameter map.
        Log.sendGameLog(1, 10, "0", params);


        //이미 저장된 sessionInfo가 있으면 레거시 게임의 정보를 업데이트한다.
        if(sessionInfo != null) {
            // The restored IDs reach the shared session before sign-in finishes; the game ID and
            // game token are each copied only when non-empty.
            SessionImpl.getInstance().setCommunityPlayerID(sessionInfo.getCPlayerId());
            SessionImpl.getInstance().setCommunityToken(sessionInfo.getCToken());
            if (!TextUtils.isEmpty(sessionInfo.getGPlayerId()))
                SessionImpl.getInstance().setPlayerID(sessionInfo.getGPlayerId());
            if (!TextUtils.isEmpty(sessionInfo.getGToken()))
                SessionImpl.getInstance().setGameToken(sessionInfo.getGToken());
        }

        // push metric : received.execute
        String pushId = getIntent().getStringExtra("pushId");
        // pushId and, below, pushUrl are extras of a notification launch; on a normal launch both
        // are null and sendPushExecuteLog and openUrl return without doing anything.
        Log.d(TAG, "pushId : " + pushId);
        sendPushExecuteLog(pushId);

        String pushUrl = getIntent().getStringExtra("url");
        Log.d(TAG, "pushUrl : " + pushUrl);
        openUrl(pushUrl);

        // 업데이트 버전 체크
        checkUpdateVersion();
    }

    /**
     * Opens a pushed link in whichever app handles it. NEW_TASK starts the target in its own task,
     * and a null resolveActivity means no app can open the URI, so startActivity is skipped
     * instead of throwing ActivityNotFoundException.
     */
    private void openUrl(String pushUrl) {
        if (!TextUtils.isEmpty(pushUrl)) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Log.d(TAG, "PackagerManager is null.");
            }

        }
    }

    /**
     * Signs in through the SDK and, on success, stores the IDs, starts push registration and
     * copies the community pair into the shared session. Nothing happens when session is null, and
     * a failure only logs, so onStart tries again on the next start.
     */
    private void signIn() {
        Session.SignInListener signInListener = new Session.SignInListener() {
            @Override
            public void onSignIn(Result result) {
                if (result.isSuccess()) {
                    Log.i(TAG, "SignIn success");
                    isSuccessAutoSignIn = true;

                    if (session != null) {
                        String cpid = session.getPlayerID();
                        String cToken = session.getGameToken();
                        String gpid = session.getPlayerID();
                        String gToken = session.getGameToken();

                        Log.d(TAG, "cpid = " + cpid +
                                " cToken = " + cToken +
                                " gpid = " + gpid +
                                " gToken = " + gToken);

                        // With either game value null, the two-value SessionInfo is kept and
                        // updateSessionInfo writes empty strings for the game keys.
                        if(gpid == null || gToken == null) {
                            sessionInfo = new SessionInfo(cpid, cToken);
                        } else {
                            sessionInfo = new SessionInfo(cpid, cToken, gpid, gToken);
                        }
                        // SessionInfo 업데이트
                        updateSessionInfo(sessionInfo);

                        // sessionInfo is assigned before this call because the push success path
                        // reads it in updatePush.
                        pushInitialize();

                        // 공용 sdk Session 객체 업데이트
                        SessionImpl.getInstance().setCommunityPlayerID(cpid);
                        SessionImpl.getInstance().setCommunityToken(cToken);
                    }
                } else {
                    Log.i(TAG, "signIn failure.");

                    switch (result.getCode()) {
                        default:
                            break;
                    }
                }
            }
        };
        if (session != null) {
            session.signIn(signInListener);
        }
    }

    /**
     * Brings back the non-cancelable update dialog when the user returns from the store. The flag
     * is cleared first and set again only when update is pressed, so the dialog reappears on each
     * return that followed a press of update.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (isForceUpdate) {
            isForceUpdate = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(BSMainActivity.this);
            builder.setMessage(R.string.recommend_update_message)
                    .setPositiveButton(R.string.update_app, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            isForceUpdate = true;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.zalvovan.bnsmw"));
                            startActivity(intent);
                        }
                    })
                    .setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Signs in on each start until one sign-in has succeeded for this instance.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isSuccessAutoSignIn) {
            Log.d(TAG, "already accessToken refreshed");
        } else {
            signIn();
        }
    }

    /**
     * Forwards resume to the session, recovers from an earlier failed transaction, attaches the
     * tab listeners and, when the container is empty, puts the home tab in it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (session != null) {
            session.onResume();
        }

        // Cleanup after a replace that threw IllegalStateException: one back-stack entry is popped
        // now that the activity is resumed, and the flag is cleared so it happens once.
        if (isPopBackStackCatch) {
            getSupportFragmentManager().popBackStack();
            isPopBackStackCatch = false;
        }

        // Buttons are found and wired again on each resume because onPause cleared their
        // listeners; taps between pause and resume do nothing.
        homeButton = ((ImageButton)findViewById(R.id.homeButton));
        if (homeButton != null) {
            homeButton.setOnClickListener(this);
        }

        eventButton = ((ImageButton)findViewById(R.id.eventButton));
        if (eventButton != null)
        {
            eventButton.setOnClickListener(this);
        }

        mediaButton = ((ImageButton)findViewById(R.id.mediaButton));
        if (mediaButton != null)
        {
            mediaButton.setOnClickListener(this);
        }

        communityButton = ((ImageButton)findViewById(R.id.communityButton));
        if (communityButton != null)
        {
            communityButton.setOnClickListener(this);
        }

        viewMoreButton = ((ImageButton)findViewById(R.id.viewMoreButton));
        if (viewMoreButton != null)
        {
            viewMoreButton.setOnClickListener(this);
        }

        facebookButton = ((ImageButton)findViewById(R.id.facebookButton));
        if (facebookButton != null)
        {
            facebookButton.setOnClickListener(this);
        }

        settingButton = ((ImageButton)findViewById(R.id.settingButton));
        if (settingButton != null)
        {
            settingButton.setOnClickListener(this);
        }



        // The container is empty on the first resume and filled on later ones, so home is added
        // only once and later resumes keep the tab that is shown.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if(fragment == null) {
            Log.i(TAG, "onResume(), fragment is null");
            String homeUrl = SessionImpl.getInstance().getUrl("homeUrl");
            if (homeUrl == null) {
                // The settings table (asked for by createSession) has not come yet: the home tab opens
                // once it has come, at defaultHomeUrl only if it does not come.
                SessionImpl.getInstance().initialize(new SessionImpl.InitializeListener() {
                    @Override
                    public void onInit(Result result) {
                        if (!isFinishing() && !getSupportFragmentManager().isStateSaved()) {
                            replaceFragment(Fragments.HOME);
                        }
                    }
                });
                // Returns before adding anything while the settings are missing. The listener
                // commits only when the activity is alive and its state not yet saved, since a
                // commit after saving would throw.
                return;
            }

            // add rather than replace because the container is empty here; index 1 in
            // setButtonSelectedImage is the home button.
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
                homeFragment.setArguments(homeUrl);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, homeFragment).commit();
            setButtonSelectedImage(1);
        } else {
            Log.i("onResume", "fragment is not null");
        }
    }

    /**
     * Mirrors onResume: forwards pause to the session and removes every tab listener, so a tap
     * cannot start a fragment transaction while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (session != null) {
            session.onPause();
        }
        Log.v(TAG, "onPause");

        homeButton = ((ImageButton)findViewById(R.id.homeButton));
        if (homeButton != null) {
            homeButton.setOnClickListener(null);
        }

        eventButton = ((ImageButton)findViewById(R.id.eventButton));
        if (eventButton != null)
        {
            eventButton.setOnClickListener(null);
        }

        mediaButton = ((ImageButton)findViewById(R.id.mediaButton));
        if (mediaButton != null)
        {
            mediaButton.setOnClickListener(null);
        }

        communityButton = ((ImageButton)findViewById(R.id.communityButton));
        if (communityButton != null)
        {
            communityButton.setOnClickListener(null);
        }

        viewMoreButton = ((ImageButton)findViewById(R.id.viewMoreButton));
        if (viewMoreButton != null)
        {
            viewMoreButton.setOnClickListener(null);
        }

        facebookButton = ((ImageButton)findViewById(R.id.facebookButton));
        if (facebookButton != null)
        {
            facebookButton.setOnClickListener(null);
        }

        settingButton = ((ImageButton)findViewById(R.id.settingButton));
        if (settingButton != null)
        {
            settingButton.setOnClickListener(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
        if (session != null) {
        }
    }

    /**
     * Forwards destruction to the session when one was created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (session != null) {
            session.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState");
    }

    /**
     * Only the settings and license screens go on the back stack, so with one open back pops it;
     * on a tab page back goes to the double-press exit in exitEvent.
     */
    @Override
    public void onBackPressed() {
        Log.d("onBackPressed", "getBackStackEntryCount : " + getSupportFragmentManager().getBackStackEntryCount());
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager.getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            exitEvent();
        }
    }

    /**
     * Closes the activity only on a second press within FINSH_INTERVAL_TIME. Example: a press at
     * 10000 ms after one at 9000 gives 1000, inside 0 to 2000, so super.onBackPressed finishes; a
     * press at 12500 gives 3500, so the time is stored and the hint shown. A negative interval,
     * from a clock set back, counts as a first press.
     */
    public void exitEvent() {
        long tempTime = System.currentTimeMillis();
        long intervalTime = tempTime - backPressedTime;
        if (0 <= intervalTime && FINSH_INTERVAL_TIME >= intervalTime) {
            super.onBackPressed();
        } else {
            backPressedTime = tempTime;
            Toast.makeText(getApplicationContext(), R.string.exit_message, Toast.LENGTH_SHORT).show();
        }
    }


    //  화면회전, 언어선택 등 Configuration이 변경될 때 call 한다.
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Forwards the change to the session and, once a user is known, sends the push
        // registration again through updatePush.
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "call onConfigurationChanged");
        if (session != null) {
            session.onConfigurationChanged(newConfig);
        }

        // 이미 Push 등록이 가능한 상태라면 푸시 등록을 업데이트한다.
        if (sessionInfo != null) {
            updatePush();
        }
    }

    /**
     * Handles a notification tap while the activity already exists. Extras are read from the new
     * intent because getIntent still returns the one that started the activity unless setIntent is
     * called, which is why the two-argument sendPushExecuteLog is used here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (session != null) {
            session.onNewIntent(intent);
        }

        // push metric : received.execute
        String pushId = intent.getStringExtra("pushId");
        Log.d(TAG, "pushId : " + pushId);
        sendPushExecuteLog(pushId, intent);

        String pushUrl = intent.getStringExtra("url");
        Log.d(TAG, "pushUrl : " + pushUrl);
        openUrl(pushUrl);
    }

    /**
     * Passes a scanned code on only when a QRCodeReaderFragment is the visible fragment in the
     * container; cancelled results, and results that return after the user left that screen, are
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "[onActivityResult] requestCode : " + requestCode);
        Log.d(TAG, "[onActivityResult] resultCode : " + resultCode);
        switch (requestCode) {
            case REQUEST_QR_CODE : {
                if (resultCode == Activity.RESULT_OK) {
                    // SCAN_RESULT is the extra in which the scanner returns the decoded text.
                    String contents = data.getStringExtra("SCAN_RESULT");
                    Log.d(TAG, "scan result : " + contents);
                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                    if (currentFragment != null && currentFragment instanceof QRCodeReaderFragment) {
                        if (currentFragment.isVisible()) {
                            ((QRCodeReaderFragment)currentFragment).acceptQRCode(contents);
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Handles the tab bar and the two buttons of the consent dialog. The five main tabs log their
     * bar position 1 to 5 before switching; the social and settings buttons switch without
     * logging.
     */
    @Override
    public void onClick(View view) {
        Map<String, Object> params = new HashMap<String, Object>();

        switch(view.getId()) {
            case R.id.homeButton:
                params.put("menu_btn_num", 1);
                Log.sendGameLog(100, 1, "0", params);

                // The literal indices 0, 22 and 11 used here equal Fragments.HOME, EVENT and
                // MEDIA.
                replaceFragment(0);
                break;

            case R.id.eventButton:
                params.put("menu_btn_num", 2);
                Log.sendGameLog(100, 1, "0", params);

                replaceFragment(22);
                break;

            case R.id.mediaButton:
                params.put("menu_btn_num", 3);
                Log.sendGameLog(100, 1, "0", params);

                replaceFragment(11);
                break;

            case R.id.communityButton:
                params.put("menu_btn_num", 4);
                Log.sendGameLog(100, 1, "0", params);

                replaceFragment(Fragments.COMMUNITY);
                break;

            case R.id.viewMoreButton:
                params.put("menu_btn_num", 5);
                Log.sendGameLog(100, 1, "0", params);

                replaceFragment(Fragments.VIEW_MORE);
                break;

            case R.id.facebookButton:
                replaceFragment(Fragments.FACEBOOK);
                break;

            case R.id.settingButton:
                replaceFragment(Fragments.SETTING);
                break;

            // Agreeing turns notice and chat pushes on and night pushes off, in the argument order
            // onPushSet uses. The dated toast is posted to the UI thread whatever the result; on
            // failure the fixed allow flag is stored for the current player before the dialog
            // closes.
            case R.id.agreeButton:
                Push.setAllowPushNotification(AllowPushNotification.ON, AllowPushNotification.ON, AllowPushNotification.OFF, new Push.SetAllowPushNotificationListener() {
                    @Override
                    public void onSet(Result result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SimpleDateFormat SimpleDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                                Date systemDate = new Date();
                                String systemTime = SimpleDateFormat.format(systemDate);
                                Toast.makeText(getApplicationContext(), "[" + getString(R.string.app_name) + "] "+ systemTime + " " + getString(R.string.agree_push), Toast.LENGTH_SHORT).show();
                            }
                        });
                        if (result.isSuccess()) {
                            pushDialog.dismiss();
                        } else {
                            // 설정 실패
                            Context context = ActivityManager.getInstance().getApplicationContext();
                            if(session != null)
                            {
                                // PUSH 등록 실패 시 push allow flag를 저장한다.
                                Log.d(TAG, "push registration failed. set push allow flag : 1000110");
                                PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());
                                sharedPreferencesStorage.savePushAllowFlag(session.getPlayerID(), 1000110);
                            }
                            pushDialog.dismiss();
                        }
                    }
                });
                break;

            // Disagreeing changes no push setting: it posts the dated notice and closes the
            // dialog.
            case R.id.disagreeButton:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleDateFormat SimpleDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                        Date systemDate = new Date();
                        String systemTime = SimpleDateFormat.format(systemDate);
                        Toast.makeText(getApplicationContext(), "[" + getString(R.string.app_name) + "] "+ systemTime + " " + getString(R.string.disagree_push), Toast.LENGTH_SHORT).show();
                    }
                });
                getPreferences(Context.MODE_PRIVATE);
                pushDialog.dismiss();
                break;
        }
    }


    /**
     * Switch keys for both replaceFragment methods; within this class the values only need to
     * differ from one another, and onClick passes some of them as bare numbers.
     */
    private static class Fragments {
        static final int HOME = 0;
        static final int MEDIA = 11;
        static final int EVENT = 22;
        static final int FACEBOOK = 12;
        static final int COMMUNITY = 24;
        static final int VIEW_MORE = 25;
        static final int SETTING = 13;
    }

    /**
     * Records the index, swaps in the page and highlights its bar button. Settings and the social
     * page have no bar highlight, so the previous highlight stays; an index with no case only
     * updates currentFragmentIndex.
     */
    private void replaceFragment(int index) {
        currentFragmentIndex = index;
        switch (index) {
            case Fragments.HOME :
                replaceHomeFragment();
                setButtonSelectedImage(1);
                break;
            case Fragments.EVENT :
                replaceEventFragment();
                setButtonSelectedImage(2);
                break;
            case Fragments.MEDIA:
                replaceMediaFragment();
                setButtonSelectedImage(3);
                break;
            case Fragments.SETTING :
                replaceSettingFragment();
                break;
            case Fragments.FACEBOOK :
                replaceFacebookFragment();
                break;
            case Fragments.COMMUNITY :
                replaceCommunityFragment();
                setButtonSelectedImage(4);
                break;
            case Fragments.VIEW_MORE :
                replaceViewMoreFragment();
                setButtonSelectedImage(5);
                break;
        }
    }


    /**
     * Deep-link variant: event, media and community get a fresh fragment at the linked path, home,
     * settings and view more behave as in the plain version, and the social index has no case, so
     * it only updates currentFragmentIndex.
     */
    private void replaceFragment(int index, String url) {
        currentFragmentIndex = index;
        switch (index) {
            case Fragments.HOME :
                replaceHomeFragment();
                setButtonSelectedImage(1);
                break;
            case Fragments.EVENT :
                replaceFragmentWithDeepLink("event", url);
                setButtonSelectedImage(2);
                break;
            case Fragments.MEDIA:
                replaceFragmentWithDeepLink("media", url);
                setButtonSelectedImage(3);
                break;
            case Fragments.SETTING :
                replaceSettingFragment();
                break;
            case Fragments.COMMUNITY :
                replaceFragmentWithDeepLink("community", url);
                setButtonSelectedImage(4);
                break;
            case Fragments.VIEW_MORE :
                replaceViewMoreFragment();
                setButtonSelectedImage(5);
                break;
        }
    }

    /**
     * Clears the whole back stack first, so an open settings screen does not return after the tab
     * change. The cached home fragment keeps the URL it got when first built; an
     * IllegalStateException from the pop or the commit is caught and flagged for onResume.
     */
    public void replaceHomeFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0){
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            String homeUrl = SessionImpl.getInstance().getUrl("homeUrl");
            if (homeUrl == null) {
                homeUrl = defaultHomeUrl;
            }


            if (homeFragment == null) {
                homeFragment = new HomeFragment();
                homeFragment.setArguments(homeUrl);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, homeFragment);
            transaction.commit();
        } catch (IllegalStateException e) {
            isPopBackStackCatch = true;
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as replaceHomeFragment for the event tab, whose page comes from the
     * secondTabUrl key.
     */
    public void replaceEventFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0){
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            String eventUrl = SessionImpl.getInstance().getUrl("secondTabUrl");
            if (eventUrl == null) {
                eventUrl = defaultEventUrl;
            }

            if (eventFragment == null) {
                eventFragment = new EventFragment();
                eventFragment.setArguments(eventUrl);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, eventFragment);
            transaction.commit();
        } catch (IllegalStateException e) {
            isPopBackStackCatch = true;
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the media tab, whose page comes from the eventUrl key.
     */
    public void replaceMediaFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0){
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            String mediaUrl = SessionImpl.getInstance().getUrl("eventUrl");
            if (mediaUrl == null) {
                mediaUrl = defaultMediaUrl;
            }


            if (mediaFragment == null) {
                mediaFragment = new EventFragment();
                mediaFragment.setArguments(mediaUrl);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, mediaFragment);
            transaction.commit();
        } catch (IllegalStateException e) {
            isPopBackStackCatch = true;
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the community tab, whose page comes from the fourthTabUrl key.
     */
    public void replaceCommunityFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0){
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            String communityUrl = SessionImpl.getInstance().getUrl("fourthTabUrl");
            if (communityUrl == null) {
                communityUrl = defaultCommunityUrl;
            }

            if (communityFragment == null) {
                communityFragment = new EventFragment();
                communityFragment.setArguments(communityUrl);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, communityFragment);
            transaction.commit();
        } catch (IllegalStateException e) {
            isPopBackStackCatch = true;
            e.printStackTrace();
        }
    }

    /**
     * Builds a new fragment at the home base URL joined with the given path and stores it in the
     * tab's cache field, so a later plain tap on that tab reuses the deep-linked page. Example:
     * base B ending in a slash plus path event/42 loads B followed by event/42, as no separator is
     * added. An unknown menu name only pops the back stack.
     */
    public void replaceFragmentWithDeepLink(String menu, String url) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0){
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            String homeUrl = SessionImpl.getInstance().getUrl("homeUrl");
            if (homeUrl == null) {
                homeUrl = defaultHomeUrl;
            }

            switch (menu) {
                case "event":
                    eventFragment = new EventFragment();
                    eventFragment.setArguments(homeUrl + url);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, eventFragment);
                    transaction.commit();
                    break;

                case "media":
                    mediaFragment = new EventFragment();
                    mediaFragment.setArguments(homeUrl + url);
                    FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
                    transaction2.replace(R.id.fragment_container, mediaFragment);
                    transaction2.commit();
                    break;

                case "community":
                    communityFragment = new EventFragment();
                    communityFragment.setArguments(homeUrl + url);
                    FragmentTransaction transaction3 = getSupportFragmentManager().beginTransaction();
                    transaction3.replace(R.id.fragment_container, communityFragment);
                    transaction3.commit();
                    break;
            }
        } catch (IllegalStateException e) {
            isPopBackStackCatch = true;
            e.printStackTrace();
        }
    }

    /**
     * Shows the cached menu fragment, built without a URL argument.
     */
    public void replaceViewMoreFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0){
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            SessionImpl.getInstance().getUrl("fifthTabUrl");

            if (viewMoreFragment == null) {
                viewMoreFragment = new ViewMoreFragment();
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, viewMoreFragment);
            transaction.commit();
        } catch (IllegalStateException e) {
            isPopBackStackCatch = true;
            e.printStackTrace();
        }
    }

    /**
     * Builds a new social-page fragment on every call, so unlike the tab fragments it picks up the
     * current facebookUrl each time.
     */
    public void replaceFacebookFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0){
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            String facebookUrl = SessionImpl.getInstance().getUrl("facebookUrl");
            if (facebookUrl == null) {
                facebookUrl = defaultFacebookUrl;
            }

            FacebookFragment facebookFragment = new FacebookFragment();
            facebookFragment.setArguments(facebookUrl);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, facebookFragment);
            transaction.commit();
        } catch (IllegalStateException e) {
            isPopBackStackCatch = true;
            e.printStackTrace();
        }
    }

    /**
     * Public through a listener interface, so fragments can open settings too. Unlike the tabs it
     * goes on the back stack, so back returns to the tab page that was under it.
     */
    @Override
    public void replaceSettingFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0){
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            SettingFragment settingFragment = new SettingFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, settingFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (IllegalStateException e) {
            isPopBackStackCatch = true;
            e.printStackTrace();
        }
    }

    /**
     * Sends the user to the store listing of packageName through a market URI.
     */
    @Override
    public void isAppInstalled(String packageName) {
        boolean installedOrNot;
        installedOrNot = false;

        if (installedOrNot) {
            Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            startActivity(LaunchIntent);
            Log.i("isAppInstalled", "Application is already installed.");
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
            Log.i("isAppInstalled", "Application is not currently installed.");
        }
    }

    /**
     * Fragment request for the social page; it goes through replaceFragment so
     * currentFragmentIndex is updated as well.
     */
    @Override
    public void goFacebook() {
        replaceFragment(Fragments.FACEBOOK);
    }

    /**
     * Maps the names event, media and community to their indices and loads url relative to the
     * home base; any other name is only logged.
     */
    @Override
    public void moveDeeplink(String menu, String url) {
        if(menu.equals("event"))
            replaceFragment(Fragments.EVENT, url);
        else if(menu.equals("media"))
            replaceFragment(Fragments.MEDIA, url);
        else if(menu.equals("community"))
            replaceFragment(Fragments.COMMUNITY, url);
        else
            Log.e(TAG, "[moveDeepLink] this host is not supported.");
    }

    /**
     * Returns true when the package manager knows the package, false when the lookup throws
     * NameNotFoundException.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager packageManager = getPackageManager();
        boolean app_installed;

        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Shows a message with one confirm button that cancels the dialog; the title is set only when
     * non-empty.
     */
    public void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null && !TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    /**
     * Three cases: camera allowed opens the scanner for REQUEST_QR_CODE; denied before, so a
     * rationale is due, shows the explanation dialog only and does not ask again; otherwise it
     * asks for the permission and onRequestPermissionsResult opens the scanner if granted.
     */
    @Override
    public void startQRCodeReader() {
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Log.d(TAG, "shouldShowRequestPermissionRationale denied");
                showAlertDialog(getString(R.string.permission_camera_title), getString(R.string.permission_camera_message));
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
            }
        } else {
            // Scanner action in QR-only mode; the decoded text comes back in onActivityResult
            // under REQUEST_QR_CODE.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN.bns");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, REQUEST_QR_CODE);
        }
    }

    /**
     * An empty grantResults array, as when the request is interrupted, counts as denied, and a
     * denial only logs.
     */
    @Override
    public void onRequestPermissionsResult(int perms_request_code, String[] permissions, int[] grantResults) {
        switch(perms_request_code){
            case PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "permission was granted");
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN.bns");
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    startActivityForResult(intent, REQUEST_QR_CODE);
                } else {
                    Log.d(TAG, "permission denied");
                }
                break;
            }
        }

    }

    /**
     * Returns an empty string when no zone was ever saved, which onCreate reads as a first launch.
     */
    private String getZoneFromSharedPref() {
        SharedPreferences pref = getSharedPreferences(GMC2_SHARED_PREF_KEY, Context.MODE_PRIVATE);
        String zone = pref.getString(GMC2_ZONE, "");
        return zone;
    }

    /**
     * Asks the server for this game's zone and, when it differs from the current one, switches the
     * SDK to it. The zone saved by updateZone takes effect from the next onCreate; a live switch
     * happens only for a name isValidZone accepts.
     */
    private void getZoneFromGMC2() {
        String appVersion = Utils.getAppVersion(this);
        String commandDefaultPrefix = "https://api.example/v2";
        // The platform's address comes from the app's server setting; the written one is the fallback.
        String server = ConfigurationImpl.getInstance().getServerUrl();
        if (!TextUtils.isEmpty(server)) {
            commandDefaultPrefix = server + "/v2";
        }
        String commandSubPath = "/commonCs/getKey?serviceCode=bnsmw&gameCode=bnsmw&localeCode=ko_kr&zone=%s&version=a%s";
        // Both placeholders are filled here: the zone query value is always real and the version
        // gets an a prefix, so version 1.2.3 yields version=a1.2.3.
        String command = commandDefaultPrefix + String.format(commandSubPath, "real", appVersion);
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(command ,"GET");
        httpAsyncTask.execute(new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    if (TextUtils.isEmpty(response)) {
                        Log.w(TAG, "getZone failure: response is null or empty");
                    } else {
                        try {
                            String zone = "";
                            // Expected shape is an object whose result array holds key/value
                            // objects. Example: an entry with key zone and value beta gives zone
                            // beta; the first zone entry wins, and a missing result array or key
                            // field throws JSONException, caught below.
                            JSONObject rootObject = new JSONObject(response);
                            JSONArray resultArray = rootObject.getJSONArray("result");
                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject resultObject = resultArray.getJSONObject(i);
                                if (resultObject.getString("key").equals("zone")) {
                                    zone = resultObject.getString("value");
                                    break;
                                }
                            }
                            if (TextUtils.isEmpty(zone)) {
                                Log.w(TAG, "getZone failure: zone is empty");
                            } else {
                                // The zone is saved before any check, so even a name isValidZone
                                // rejects is stored; onCreate later falls back to real for it.
                                updateZone(zone);
                                // The zone in use is captured before the change so the failure
                                // branch can restore it.
                                final String currentZone = Configuration.getZone();
                                if (zone.equals(currentZone)) {
                                    Log.i(TAG, "zone is same : " + zone);
                                } else {
                                    Log.i(TAG, "zone is different : " + currentZone + "->" + zone);
                                    if(isValidZone(zone)) {
                                        Configuration.setZone(zone);
                                        // Re-initialising the session applies the new zone; on
                                        // success the saved push info is emptied, sign-in runs
                                        // again and home is shown if another tab was open.
                                        SessionImpl.getInstance().initialize(new SessionImpl.InitializeListener() {
                                            @Override
                                            public void onInit(Result result) {
                                                if (result.isSuccess()) {
                                                    Log.i(TAG, "zone change success");

                                                    // 저장된 push 정보를 초기화한다.
                                                    final Context context = ActivityManager.getInstance().getApplicationContext();
                                                    final PushDataManager dataManager = new PushDataManager(context.getApplicationContext());
                                                    String strEmpty = "";
                                                    dataManager.savePushInfo(strEmpty);

                                                    signIn();

                                                    // 디폴트 HomeFragment가 보이고 있지 않다면 표시하도록 한다.
                                                    if (currentFragmentIndex != Fragments.HOME) {
                                                        replaceFragment(Fragments.HOME);
                                                    }
                                                } else {
                                                    // 새로 요청한 zone 정보로 session initialize가 실패했다면 기존값으로 복구한다.
                                                    Configuration.setZone(currentZone);
                                                    Log.w(TAG, "zone change failure");
                                                }
                                            }
                                        });
                                    } else {
                                        Log.w(TAG, "getZone failure: zone is invalid: " + zone);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.w(TAG, "getZone failure: json parse error");
                        }
                    }
                } else {
                    Log.w(TAG, "getZone failure: http error " + result.getHttpStatusCode());
                }
            }
        });
    }

    //업데이트 버전 체크
    private void checkUpdateVersion() {
        // Compares the installed versionCode with appVersionCode from the settings table. Example:
        // installed 5, server 7: aUpdateType 1 only logs, 2 offers a dialog the user may put off,
        // 3 shows a non-cancelable dialog and sets isForceUpdate when the user goes to the store.
        // Server 5 or lower does nothing, and a value such as 7a is caught as
        // NumberFormatException.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersionCode = packageInfo.versionCode;
            String newVersionCodeString = SessionImpl.getInstance().getUrl("appVersionCode");
            if(TextUtils.isEmpty(newVersionCodeString)) {
                Log.w(TAG, "appVersionCode is null or empty");
            } else {
                try {
                    int newVersionCode = Integer.parseInt(newVersionCodeString);

                    if (currentVersionCode < newVersionCode) {
                        String updateType = SessionImpl.getInstance().getUrl("aUpdateType");
                        if (TextUtils.isEmpty(updateType)) {
                            Log.w(TAG, "updateType is null or empty");
                        } else {
                            if (updateType.equals("1")) { //미공지
                                Log.i(TAG, "Not announced");
                            } else if (updateType.equals("2")) { //선택업데이트
                                AlertDialog.Builder builder = new AlertDialog.Builder(BSMainActivity.this);
                                builder.setMessage(R.string.recommend_update_message)
                                        .setPositiveButton(R.string.update_app, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("market://details?id=com.zalvovan.bnsmw"));
                                                startActivity(intent);
                                            }
                                        })
                                        .setNegativeButton(R.string.update_app_later, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                Log.d(TAG, "cancel update");
                                            }
                                        });

                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            } else if (updateType.equals("3")) { //강제업데이트
                                AlertDialog.Builder builder = new AlertDialog.Builder(BSMainActivity.this);
                                builder.setMessage(R.string.recommend_update_message)
                                        .setPositiveButton(R.string.update_app, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                isForceUpdate = true;
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("market://details?id=com.zalvovan.bnsmw"));
                                                startActivity(intent);
                                            }
                                        })
                                        .setCancelable(false);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            } else {
                                Log.w(TAG, "unknown updateType: " + updateType);
                            }
                        }
                    } else {
                        Log.d(TAG, "The currently installed version is the latest version.");
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts exactly alpha, dev, beta and real, case-sensitive, so Beta, null or an empty value
     * is rejected.
     */
    private boolean isValidZone(String zone) {
        boolean isValid = false;
        if (!TextUtils.isEmpty(zone)) {
            if (zone.equals("alpha")) {
                isValid = true;
            } else if (zone.equals("dev")) {
                isValid = true;
            } else if (zone.equals("beta")) {
                isValid = true;
            } else if (zone.equals("real")) {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Saves the zone in the background through apply; null is stored as an empty string, which
     * reads back as no saved zone.
     */
    private void updateZone(String zone) {
        SharedPreferences pref = getSharedPreferences(GMC2_SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (TextUtils.isEmpty(zone)) {
            editor.putString(GMC2_ZONE, "");
        } else {
            editor.putString(GMC2_ZONE, zone);
        }
        editor.apply();
    }

    /**
     * A SessionInfo exists only when both community values are non-empty; the game pair is added
     * only when both of its values are non-empty, so a stored game ID without a token yields the
     * two-value form.
     */
    private SessionInfo getSessionInfoFromSharedPref() {
        SessionInfo sessionInfo = null;

        SharedPreferences pref = getSharedPreferences(AUTH_SHARED_PREF_KEY, Context.MODE_PRIVATE);
        String cpid = pref.getString(AUTH_CPID, "");
        String ctoken = pref.getString(AUTH_CTOKEN, "");
        String gpid = pref.getString(AUTH_GPID, "");
        String gtoken = pref.getString(AUTH_GTOKEN, "");

        if (!TextUtils.isEmpty(cpid) && !TextUtils.isEmpty(ctoken)) {
            if (TextUtils.isEmpty(gpid) || TextUtils.isEmpty(gtoken)) {
                sessionInfo = new SessionInfo(cpid, ctoken);
            } else {
                sessionInfo = new SessionInfo(cpid, ctoken, gpid, gtoken);
            }
        }

        return sessionInfo;
    }

    /**
     * Writes all four values, with an empty string for each missing one so
     * getSessionInfoFromSharedPref treats it as absent; a null argument writes nothing.
     */
    private void updateSessionInfo(SessionInfo sessionInfo) {
        if (sessionInfo != null) {
            SharedPreferences pref = getSharedPreferences(AUTH_SHARED_PREF_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            if (TextUtils.isEmpty(sessionInfo.getCPlayerId())) {
                editor.putString(AUTH_CPID, "");
            } else {
                editor.putString(AUTH_CPID, sessionInfo.getCPlayerId());
            }
            if (TextUtils.isEmpty(sessionInfo.getCToken())) {
                editor.putString(AUTH_CTOKEN, "");
            } else {
                editor.putString(AUTH_CTOKEN, sessionInfo.getCToken());
            }
            if (TextUtils.isEmpty(sessionInfo.getGPlayerId())) {
                editor.putString(AUTH_GPID, "");
            } else {
                editor.putString(AUTH_GPID, sessionInfo.getGPlayerId());
            }
            if (TextUtils.isEmpty(sessionInfo.getGToken())) {
                editor.putString(AUTH_GTOKEN, "");
            } else {
                editor.putString(AUTH_GTOKEN, sessionInfo.getGToken());
            }
            editor.apply();
        }
    }

    /**
     * Blanks all four keys, so the next getSessionInfoFromSharedPref returns null.
     */
    private void removeSessionInfo() {
        SharedPreferences pref = getSharedPreferences(AUTH_SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(AUTH_CPID, "");
        editor.putString(AUTH_CTOKEN, "");
        editor.putString(AUTH_GPID, "");
        editor.putString(AUTH_GTOKEN, "");
        editor.apply();
    }

    /**
     * Resets the five bar buttons to their default images, then marks index 1 to 5 as active:
     * home, event, media, community, view more. Any other index leaves all five at default, and a
     * button not yet found is skipped.
     */
    private void setButtonSelectedImage(int index) {
        // Initialize button image
        if (homeButton != null) {
            homeButton.setBackgroundResource(R.drawable.menu_01_default);
        }
        if(eventButton != null) {
            eventButton.setBackgroundResource(R.drawable.menu_02_default);
        }
        if(mediaButton != null) {
            mediaButton.setBackgroundResource(R.drawable.menu_03_default);
        }
        if(communityButton != null) {
            communityButton.setBackgroundResource(R.drawable.menu_04_default);
        }
        if(viewMoreButton != null) {
            viewMoreButton.setBackgroundResource(R.drawable.menu_05_default);
        }

        switch (index) {
            case 1 : {
                if(homeButton != null) {
                    homeButton.setBackgroundResource(R.drawable.menu_01_active);
                }
                break;
            }
            case 2 : {
                if(eventButton != null) {
                    eventButton.setBackgroundResource(R.drawable.menu_02_active);
                }
                break;
            }
            case 3 : {
                if(mediaButton != null) {
                    mediaButton.setBackgroundResource(R.drawable.menu_03_active);
                }
                break;
            }
            case 4 : {
                if(communityButton != null) {
                    communityButton.setBackgroundResource(R.drawable.menu_04_active);
                }
                break;
            }
            case 5 : {
                if(viewMoreButton != null) {
                    viewMoreButton.setBackgroundResource(R.drawable.menu_05_active);
                }
                break;
            }
        }
    }

    /**
     * Sends the three switches to the server with the stored community ID and token; allPush is
     * only stored and passed to the settings screen, not sent. While sessionInfo is null nothing
     * is sent and the screen gets no update.
     */
    @Override
    public void onPushSet(final boolean allPush, final boolean noticePush, final boolean chatPush, final boolean nightPush) {
        AllowPushNotification noticeNoti = AllowPushNotification.OFF;
        AllowPushNotification chatNoti = AllowPushNotification.OFF;
        AllowPushNotification nightNoti = AllowPushNotification.OFF;
        if (noticePush) {
            noticeNoti = AllowPushNotification.ON;
        }
        if (chatPush) {
            chatNoti = AllowPushNotification.ON;
        }
        if (nightPush) {
            nightNoti = AllowPushNotification.ON;
        }
        if(sessionInfo != null) {
            Push.setAllowPushNotification(noticeNoti, chatNoti, nightNoti, sessionInfo.getCPlayerId(), sessionInfo.getCToken(), new Push.SetAllowPushNotificationListener() {
                @Override
                public void onSet(Result result) {
                    if (result.isSuccess()) {
                        // Which toast appears depends on push_enable in the activity preferences,
                        // read with 0 as default, so a missing value shows the disagree text.
                        int push_enable = getPreferences(Context.MODE_PRIVATE).getInt("push_enable", 0);
                        SimpleDateFormat SimpleDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                        Date systemDate = new Date();
                        String systemTime = SimpleDateFormat.format(systemDate);
                        if (push_enable == 0) {
                            showToast("[" + getString(R.string.app_name) + "] " + systemTime + " " + getString(R.string.disagree_push));
                        } else {
                            showToast("[" + getString(R.string.app_name) + "] " + systemTime + " " + getString(R.string.agree_push));
                        }
                        // commit writes synchronously, so the values are on disk before the
                        // settings screen is refreshed.
                        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
                        editor.putBoolean("setting_allpush", allPush);
                        editor.putBoolean("setting_noticepush", noticePush);
                        editor.putBoolean("setting_chatpush", chatPush);
                        editor.putBoolean("setting_nightpush", nightPush);
                        editor.commit();

                        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if(currentFragment != null && currentFragment instanceof SettingFragment && currentFragment.isVisible()) {
                            ((SettingFragment) currentFragment).pushSetButtonUpdate(allPush, noticePush, chatPush, nightPush);
                        } else {
                            Log.d(TAG, "settingFragment is null");
                        }

                    } else {
                        // On failure the settings screen is reset to the last stored switches,
                        // undoing the change just made there, and an error dialog shows the result
                        // code.
                        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if(currentFragment != null && currentFragment instanceof SettingFragment && currentFragment.isVisible()) {
                            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                            boolean preference_all = preferences.getBoolean("setting_allpush", false);
                            boolean preference_notice = preferences.getBoolean("setting_noticepush", false);
                            boolean preference_chat = preferences.getBoolean("setting_chatpush", false);
                            boolean preference_night = preferences.getBoolean("setting_nightpush", false);
                            ((SettingFragment) currentFragment).pushSetButtonUpdate(preference_all, preference_notice, preference_chat, preference_night);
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

    /**
     * Reads the three switches from the server and stores them, deriving allPush as true when any
     * one is ON. Example: notice ON, chat OFF, night OFF gives allPush true; all three OFF gives
     * false.
     */
    @Override
    public void onPushGet() {
        if (sessionInfo != null) {
            Push.getAllowPushNotification(sessionInfo.getCPlayerId(), new Push.GetAllowPushNotificationListener() {
                @Override
                public void onGet(Result result, AllowPushNotification noticePush, AllowPushNotification chatPush, AllowPushNotification nightPush) {
                    if (result.isSuccess()) {
                        boolean allPush = false;
                        boolean noticePushVal = false;
                        boolean chatPushVal = false;
                        boolean nightPushVal = false;
                        if (noticePush == AllowPushNotification.ON) {
                            noticePushVal = true;
                            allPush = true;
                        }
                        if (chatPush == AllowPushNotification.ON) {
                            chatPushVal = true;
                            allPush = true;
                        }
                        if (nightPush == AllowPushNotification.ON) {
                            nightPushVal = true;
                            allPush = true;
                        }

                        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
                        editor.putBoolean("setting_allpush", allPush);
                        editor.putBoolean("setting_chatpush", chatPushVal);
                        editor.putBoolean("setting_noticepush", noticePushVal);
                        editor.putBoolean("setting_nightpush", nightPushVal);
                        editor.commit();

                        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if(currentFragment != null && currentFragment instanceof SettingFragment && currentFragment.isVisible()) {
                            ((SettingFragment) currentFragment).pushSetButtonUpdate(allPush, noticePushVal, chatPushVal, nightPushVal);
                        } else {
                            Log.d(TAG, "settingFragment is null");
                        }
                    } else {
                        // On failure the screen shows the last stored switches, each false if
                        // never stored, and an error dialog shows the code.
                        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                        boolean preference_all = preferences.getBoolean("setting_allpush", false);
                        boolean preference_notice = preferences.getBoolean("setting_noticepush", false);
                        boolean preference_chat = preferences.getBoolean("setting_chatpush", false);
                        boolean preference_night = preferences.getBoolean("setting_nightpush", false);

                        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if(currentFragment != null && currentFragment instanceof SettingFragment && currentFragment.isVisible()) {
                            ((SettingFragment) currentFragment).pushSetButtonUpdate(preference_all, preference_notice, preference_chat, preference_night);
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
     * Clears the stored IDs so the next launch starts without them.
     */
    @Override
    public void onLogout() {
        removeSessionInfo();
    }

    @Override
    public void onSetLanguage(Configuration.Language language) {

    }

    /**
     * Supplies cookie values to web-view fragments: the session's common cookies, plus origin set
     * to app when the key set asks for it, and newTab as true or false depending on whether the
     * key set names it. The map returned by getCommonCookies is written into directly.
     */
    @Override
    public Map<String, String> onGet(Set<String> keySet) {
        Map<String, String> values = SessionImpl.getInstance().getCommonCookies();
        if (keySet.contains("origin"))
            values.put("origin", "app");

        if (keySet.contains("newTab")) {
            values.put("newTab", "true");
        } else {
            values.put("newTab", "false");
        }

        Log.d(TAG, "onGet, values : " + values);
        return values;
    }

    /**
     * The listener is registered before initialize is called; success sends the registration
     * through updatePush, failure shows an error dialog with the result code.
     */
    private void pushInitialize() {
        Log.d(TAG, "Push initialize");
        Context context = ActivityManager.getInstance().getApplicationContext();
        initializeListener = new PushImpl.InitializeListener() {
            @Override
            public void onInitialized(Result result) {
                if (result.isSuccess()) {
                    Log.d(TAG, "Push initialize success");
                    updatePush();
                } else {
                    Log.e(TAG, "pushInitialize ErrorDialog");
                    showErrorDialog(false, result.getCode());
                }
            }
        };
        PushImpl.getInstance().setInitializeListener(initializeListener);
        PushImpl.getInstance().initialize(context);
    }

    /**
     * Sends a push registration update with the community ID and token; does nothing before a user
     * is known.
     */
    private void updatePush() {
        if (sessionInfo != null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            PushImpl.getInstance().updatePush(context, "U", sessionInfo.getCPlayerId(), sessionInfo.getCToken());
        }
    }

    /**
     * The license page goes into the activity's content root, covering the tab layout, and onto
     * the back stack, so back removes it and the tabs show again.
     */
    @Override
    public void onOpenSourceLicense() {
        LicenseFragment licenseFragment = new LicenseFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(android.R.id.content, licenseFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Stores isFirstLaunch as false before showing, so the dialog appears once even if the app
     * closes before an answer. A new dialog is built only when none is showing, and back or an
     * outside touch cannot dismiss it, so one of its two buttons must close it.
     */
    private void showPushDialog(){
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isFirstLaunch", false);
        editor.commit();

        if(pushDialog== null || !pushDialog.isShowing()) {

            pushDialog = new Dialog(this);
            pushDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pushDialog.setContentView(R.layout.first_popup);
            pushDialog.setCancelable(false);
            pushDialog.setCanceledOnTouchOutside(false);

            ImageButton agreeButton = (ImageButton)pushDialog.findViewById(R.id.agreeButton);
            agreeButton.setOnClickListener(this);

            ImageButton disagreeButton = (ImageButton)pushDialog.findViewById(R.id.disagreeButton);
            disagreeButton.setOnClickListener(this);

            pushDialog.show();
        }
    }

    /**
     * The toast is built from the application context, so the static field holds no reference to
     * this activity.
     */
    private void showToast(String message) {
        Log.d(TAG, "toast : " + toast);
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    // error dialog
    public void showErrorDialog(boolean isServer, int error_code){
        // Passes the server flag and code to ErrorDialog as arguments. commitAllowingStateLoss
        // lets push and network callbacks show it after the state was saved, where a plain commit
        // would throw; nothing is shown while finishing.
        if (!isFinishing()) {
            ErrorDialog errorDialog = new ErrorDialog();

            Bundle bundle = new Bundle();
            bundle.putBoolean("isServerError", isServer);
            bundle.putInt("errorCode", error_code);
            errorDialog.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().add(errorDialog, "Error").commitAllowingStateLoss();
        }
    }

    @Override
    public void errorDismiss() {

    }

    @Override
    public void serverErrorDismiss() {

    }

    /**
     * Reports that the app was opened from a push, reading csId, hId and sId from the launch
     * intent; a missing one is sent as -1 and an empty game code falls back to bnsmw. Nothing is
     * sent when pushId is empty.
     */
    private void sendPushExecuteLog(String pushId) {
        if (!TextUtils.isEmpty(pushId)) {
            String gameCode = Configuration.getGameCode();
            if (TextUtils.isEmpty(gameCode)) {
                gameCode = "bnsmw";
            }

            int csId = getIntent().getIntExtra("csId", -1);
            long hId = getIntent().getLongExtra("hId", -1);
            long sId = getIntent().getLongExtra("sId", -1);

            ZalvovanLog.receivedPushExecute(this, gameCode, pushId, csId, hId, sId);
        }
    }

    /**
     * Same report for an intent delivered to onNewIntent; a null intent or an empty pushId sends
     * nothing.
     */
    private void sendPushExecuteLog(String pushId, Intent intent) {
        if (!TextUtils.isEmpty(pushId) && intent != null) {
            String gameCode = Configuration.getGameCode();
            if (TextUtils.isEmpty(gameCode)) {
                gameCode = "bnsmw";
            }

            int csId = intent.getIntExtra("csId", -1);
            long hId = intent.getLongExtra("hId", -1);
            long sId = intent.getLongExtra("sId", -1);

            ZalvovanLog.receivedPushExecute(this, gameCode, pushId, csId, hId, sId);
        }
    }

}
