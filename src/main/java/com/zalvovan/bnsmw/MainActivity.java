package com.zalvovan.bnsmw;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Profile;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;
import com.zalvovan.TalkAppSupport;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.TalkContent;
import com.zalvovan.TalkSession;
import com.zalvovan.bnsmw.appGuide.AppGuideDialogFragment;
import com.zalvovan.bnsmw.data.BlockInfo;
import com.zalvovan.bnsmw.data.DataManager;
import com.zalvovan.bnsmw.data.MetaDataManager;
import com.zalvovan.bnsmw.data.MyRoomInfo;
import com.zalvovan.bnsmw.data.RoomInfo;
import com.zalvovan.bnsmw.data.SyncManager;
import com.zalvovan.bnsmw.data.TempMessage;
import com.zalvovan.bnsmw.data.UrlManager;
import com.zalvovan.bnsmw.gallery.GalleryActivity;
import com.zalvovan.bnsmw.gallery.Photo;
import com.zalvovan.bnsmw.media.DownloadFileTask;
import com.zalvovan.bnsmw.media.MediaConverter;
import com.zalvovan.bnsmw.userData.SessionInfo;
import com.zalvovan.bnsmw.webview.NewTabWebViewFragment;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.util.Utils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

/**
 * Hosts every top-level screen in R.id.fragment_container and serves as the callback target for
 * the fragments, the TCP session and the error and login-cancel screens it shows.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, 
        ForumFragment.OnFragmentInteractionListener,
        MoreFragment.OnFragmentInteractionListener,
        MyGameInfoFragment.OnFragmentInteractionListener,
        LoginFragment.OnFragmentInteractionListener,
        CommonWebViewFragment.OnGetContextListener,
        TCPSession.TCPSessionListener,
        ErrorDialog.OnErrorDialogListener,
        LoginCancelFragment.OnFragmentInteractionListener,
        QRCodeReaderFragment.OnFragmentInteractionListener,
        FacebookCallback<LoginResult>,
        InteractionListener,
        DataManager.DataListener,
        ChatDataSyncManager.ChatDataSyncListener,
        SyncManager.OnSyncronized {

    /**
     * From this level on the chat screens show a character's extra level (getLevelEx()) beside it.
     */
    public static final int MAX_NORMAL_LEVEL = 50;

    /**
     * The answer to a permission request that a screen made through the host.
     */
    public interface PermissionListener {
        /**
         * Called by requestStoragePermission at once with true when both storage permissions are
         * already held, and otherwise by onRequestPermissionsResult, which passes
         * PERMISSION_REQUEST_CODE with true only when both grant results came back granted.
         */
        void onRequestPermissionsResult(int requestCode, boolean isGrant);
    }

    public static String TAG = MainActivity.class.getSimpleName();
    /**
     * The QR reader's camera request code. The chat's camera captures ask for the same permission
     * under their own codes (4 and 5), so onRequestPermissionsResult can tell which action to
     * resume when the grant arrives.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 100;
    /**
     * A result code that the character picker returns. Case 1 of onActivityResult then shows the
     * current tab again without saving a character or reconnecting the TCP session.
     */
    private static int RESULT_ALREADY_SELECTED_CHARACTER = 2149;
    private static int SYNC_STATE_NONE = 0;
    private static int SYNC_STATE_DOING = 1;
    private static String MESSAGE_SHARED_PREF_KEY = "MessageKey";
    private static String MESSAGE_LAST_SAVE_INDEX = "LastSaveIndex";
    /**
     * The preference file of the sign-in: the community and game player ids and tokens, plus the
     * selected character and its world. getSessionInfoFromSharedPref reads it at start,
     * updateSessionInfo writes it and removeSessionInfo blanks it.
     */
    private static String AUTH_SHARED_PREF_KEY = "AppAuthKey";
    private static String AUTH_CPID = "AppAuthCPID";
    private static String AUTH_CTOKEN = "AppAuthCToken";
    private static String AUTH_GPID = "AppAuthGPID";
    private static String AUTH_GTOKEN = "AppAuthGToken";
    private static String AUTH_CHARACTER_ID = "AppAuthCharacterID";
    private static String AUTH_WORLD_ID = "AppAuthWorldID";
    /**
     * The zone last fetched by getZoneFromGMC2 is stored here; onCreate reads it before it creates
     * the session, so a zone fetched on one launch takes effect on the next.
     */
    private static String GMC2_SHARED_PREF_KEY = "AppGMC2";
    private static String GMC2_ZONE = "AppZone";
    /**
     * Counts how often the storage request came back denied. A count of 0 shows the first toast,
     * any higher count shows the second, and each denial adds one.
     */
    private static String PERMISSION_SHARED_PREF_KEY = "AppPermissionKey";
    private static String PERMISSION_WRITE_EXTERNAL_STORAGE_COUNT = "AppPermissionWESCount";

    /**
     * Set only by requestStoragePermission when it actually makes a request;
     * onRequestPermissionsResult answers it with the storage result.
     */
    PermissionListener onRequestPermissionsListener;
    private int messageSyncState = SYNC_STATE_NONE;
    private long goalIndex = -1;
    private boolean isFirstLogin;
    private final int SPLASH_TIME = 1000;
    /* community, gmc2 information */
    public static final boolean ADD_PLUS_SCOPE = false;
    public static final boolean ADD_REQUEST_EMAIL = true;
    /**
     * Sent with every channel sign-in and also used as the crash reporter's key.
     */
    public static final String communityCode = "bnsmw";
    /**
     * Sent with the channel sign-in, the talk connect (gameGameCode) and the zone request, where
     * it fills both serviceCode and gameCode.
     */
    public static final String gameCode = "bnsmw";
    /**
     * onDeepLink with link type 1 launches this package, or opens its store page when it is not
     * installed.
     */
    public static final String gamePackageName = "com.zalvovan.revolutionjp";
    public static final String defaultCommunityAuthUrl = "https://community-auth.example";
    /**
     * addHomeFragment falls back to this when the settings table has no homeUrl.
     */
    public static final String defaultHomeUrl = "https://dashboard.example/";
    public static final String defaultQRCodeEventUrl = "https://dashboard.example/";
    /**
     * Created by createGoogleAuth on the first Google sign-in. onActivityResult passes every
     * result to it once it exists.
     */
    private GoogleAuth googleAuth;

    /**
     * Rebuilt on each successful Google sign-in from the gamer id and auth code that the
     * GoogleAuth callback gives.
     */
    public GoogleProfile googleProfile;
    /**
     * The request code of the Google sign-in; googleSignIn and googleAuthenticate pass the same
     * value written as a literal.
     */
    public static final int AUTHENTICATE = 4270;
    public static final int SILENT_SIGN_IN = AUTHENTICATE+2;
    /**
     * Becomes true when the talk sign-in fails with one of the maintenance detail codes. From then
     * on, replaceChattingFragment asks the profile API for the selected character again each time
     * the chat tab opens.
     */
    private Boolean isMaintenance = false;

    /**
     * Null while signed out. checkLogin treats the user as signed in as soon as this holds a
     * community token, even without the game half.
     */
    public SessionInfo sessionInfo;
    private Talk.TalkRoom myTalkRoom;
    /**
     * Null until the profile API answers a "selectedCharacter" request in onProfile. Logout, a new
     * character pick, another device's sign-in and a deleted character all set it back to null.
     */
    private CharacterProfileInfo selectCharacterInfo;
    /**
     * Replaced by sanctionOf on each selected-character profile answer and reset on logout. While
     * it reports blocked, tab 2 shows SanctionFragment instead of the chat.
     */
    private BlockInfo blockInfo = new BlockInfo();
    /** The reason the game gave for the chat sanction, shown by SanctionFragment. */
    private String sanctionReason = "";
    /**
     * explicitSignOut mirrors "ExplicitSignOut" in the GoogleAuth preferences, where true (also
     * the default) means no silent Google sign-in is tried. isSuccessAutoSignIn is set when a
     * channel sign-in returned game ids, and it lets onStart skip the silent sign-in.
     */
    boolean explicitSignOut = false, isSuccessAutoSignIn = false;
    /**
     * True from a successful talk CONNECTED until DISCONNECTED or onPause. CHANGED_STATE signs the
     * talk session in again only while it is true, so a socket that comes back after a pause waits
     * for the next CONNECTED.
     */
    private boolean isConnected = false;

    private long lastIndexToSave, lastReadMessageResIndex = -1;

    private final int GET_MAX_MESSAGE = 20;

    private Boolean isRefresh = false;

    /**
     * Stays null when Session.createSession fails, which is why each lifecycle forward checks it
     * first.
     */
    private Session session;

    private Bundle connectionHint;
    private int beforeFragmentIndex = 0;
    /**
     * Two Back presses at the home screen within this many milliseconds close the activity;
     * backPressedTime holds the time of the first press.
     */
    private final long FINSH_INTERVAL_TIME = 2000;
    private long backPressedTime = 0;

    /**
     * The room tag of a notification, kept until openChatRoomByPush can open that room. It is set
     * back to null only when the room really opens.
     */
    private String pushRoomTag = null;
    /**
     * Kept as a field and handed to PushImpl before initialize, so the answer reaches updatePush.
     */
    private PushImpl.InitializeListener initializeListener;

    /**
     * REQUEST_LOGIN also serves as the home tab index (0) in replaceFragment and
     * setButtonSelectedImage. REQUEST_CHARACTER matches the literal 1 that
     * startSelectCharacterActivity passes and case 1 in onActivityResult.
     */
    static final int REQUEST_LOGIN = 0;
    static final int REQUEST_CHARACTER = 1;
    /**
     * These four request codes are the attach menu's file type plus REQUEST_TAKE_IMAGE: 0 gallery
     * photos gives 2, 1 gallery video gives 3, 2 camera photo gives 4 and 3 camera video gives 5.
     */
    static final int REQUEST_TAKE_IMAGE = 2;
    static final int REQUEST_TAKE_VIDEO = 3;
    static final int REQUEST_IMAGE_CAPTURE = 4;
    static final int REQUEST_VIDEO_CAPTURE = 5;
    // The storage permission's answer goes to the chat screen, which takes it under 2000 only.
    static final int PERMISSION_REQUEST_CODE = 2000;
    /**
     * The scanner's result code. Case REQUEST_QR_CODE hands the scanned text to the QR screen.
     */
    static final int REQUEST_QR_CODE = 7;
    /**
     * The tab last passed to replaceFragment. The sign-in, character and zone results return to
     * it.
     */
    private int currentFragmentIndex;
    /**
     * The uri the camera writes to. It is set just before the capture intent starts and read back
     * by cases 4 and 5 of onActivityResult.
     */
    private Uri currentContentUri;
    /**
     * Set on every RESULT_OK of the character picker. onConnected clears it and reopens the
     * current tab once the TCP session is back with the new character.
     */
    private Boolean characterChanged = false;
    /**
     * Looked up again in each onResume and onPause. Every use checks for null, so a layout without
     * one of these buttons still works.
     */
    private ImageButton homeButton;
    private ImageButton guildForumButton;
    private ImageButton chattingButton;
    private ImageButton profileButton;
    private ImageButton qrCodeButton;
    /**
     * While true, tabs 2 and 3 show the sign-in guide instead of the sign-in screen. Tapping a
     * forum, chat or profile button clears it, and so does startLoginActivity.
     */
    private boolean loginCancel;
    // The chat or game-info tab opened the sign-in screen: a sign-in there goes on to that tab.
    private boolean loginForTab;

    /**
     * hasPermissions checks both entries, and requestStoragePermission asks for both together.
     */
    String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Each upload's AsyncTask, keyed by its upload sequence widened to long. It is filled by
     * UPLOADED_MEDIA_FILE_TASK and emptied by any later answer for that sequence or by
     * requestUploadCancel.
     */
    private Map<Long, AsyncTask> uploadMap = new HashMap<>();
    /*
     * The chat's photos and videos: the chat screen's options of the last pick (room tag, extra data),
     * each upload's room and temp message by its sequence, the sequences of the uploaded files' sends,
     * and the converter of videos that are not H.264 with AAC.
     */
    private Bundle mediaOptions;
    /**
     * Keyed by the upload's sequence from TalkContent.execute; onTalkContent removes the entry on
     * its first non-task answer for that sequence.
     */
    private final Map<Integer, Pair<Talk.TalkRoomID, TempMessage>> uploads = new HashMap<>();
    /**
     * A failed SENT whose sequence is in this set marks its temp message 4 (upload again) instead
     * of 2 (send the text again).
     */
    private final Set<Integer> mediaSends = new HashSet<>();
    private MediaConverter mediaConverter;
    /** Request code for the Google Play Services update dialog. */
    private int UPDATE_GOOGLE_PLAY_SERVICE = 911;
    CallbackManager callbackManager;

    /* The chat: its local data, its history sync and the timers of the friends' and online states. */
    private static final String NOTICE_ROOM_TAG = "zalvovan_bnsmw_notice";
    /**
     * NOTICE_ROOM_TAG is a local tag under which the notices are stored like a room, and
     * onTalkSignedIn keeps it out of the room cleanup. NOTICE_ROOM_TYPE is the room type given to
     * that room's rows and screen, and onRestoreMessage and onMoveChattingMessageFragment tell the
     * notice room apart by it.
     */
    private static final int NOTICE_ROOM_TYPE = 100000;
    /**
     * The notice type passed to every TalkAppSupport notice request and to ChatDataSyncManager.
     * onRestoreMessage passes -1 in its place when the restored room is not the notice room.
     */
    private static final int NOTICE_TYPE = 1;
    /** The label of the friends page's answers (ChattingFriendFragment accepts only it). */
    private static final String FRIEND_LIST_CALL_ID = "getFriendList";
    /** The prefix of a 1:1 room's tag: private_<character id>_<character id>, the two ids in string order. */
    private static final String PRIVATE_ROOM_TAG_PREFIX = "private";
    /**
     * Created in onCreate before registerTalkListeners, since every chat handler writes through
     * it.
     */
    private DataManager dataManager;
    /**
     * Tracks the three-part history sync (guild rooms, 1:1 rooms, notices). Its state changes
     * reach onChangedChatDataSyncState.
     */
    private ChatDataSyncManager chatDataSyncManager;
    /**
     * The friends' and online-state timers. It is started in onTalkSignedIn and stopped on logout
     * and in onDestroy.
     */
    private SyncManager syncManager;
    /** The character ids that the user has blocked. */
    private final Set<String> blockUserSet = new HashSet<>();
    /** The other member of each 1:1 room, by room tag: the friends list. */
    private final Map<String, Talk.TalkUser> partners = new HashMap<>();
    /** The rooms to open once the talk server has made the user a member (1:1 talk from a profile). */
    private final Set<String> roomsToOpen = new HashSet<>();

    /**
     * Startup runs in this order: crash reporting, the Facebook callback, the zone and the SDK
     * session, the bundled meta, the chat managers and SDK listeners, the first-launch guide, the
     * stored sign-in with its TCP connect, the notification's room tag and the update check.
     */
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

        // Facebook's sign-in result comes back through onActivityResult to this callback manager.
        callbackManager = CallbackManager.Factory.create();
        // This activity is the callback, so onSuccess, onCancel and onError below receive the
        // Facebook answers.
        LoginManager.getInstance().registerCallback(callbackManager, this);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        /*
         * create Session process
         */
        //get zone from SharedPref
        String zone = getZoneFromSharedPref();

        // Three cases. With no stored zone, "real" is used and the zone is fetched. A stored
        // "real" is used without a fetch. Any other stored zone is used only if isValidZone
        // accepts it, with "real" in its place otherwise, and the zone is fetched again. For
        // example, a stored "beta" starts on beta, while a stored "qa" starts on real; both then
        // ask getZoneFromGMC2.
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
            // getZoneFromGMC2 answers asynchronously. If its zone differs, it switches the zone,
            // which signs the user out; otherwise it only stores the zone for the next launch.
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

        // The picker's and the chat's race, class and faction names: no meta version is on the
        // server, so the bundled meta file.
        Map<String, String> meta = new HashMap<>();
        meta.put("version", "");
        meta.put("jsonPath", "");
        MetaDataManager.getInstance().init(getApplicationContext());
        MetaDataManager.getInstance().updateMeta(new JSONObject(meta));

        // The chat's local data; messages left sending or uploading by an earlier run have failed.
        dataManager = new DataManager(getApplicationContext());
        dataManager.setDataListener(this);
        dataManager.updateAllTempMessageState();
        chatDataSyncManager = new ChatDataSyncManager(this, getApplicationContext());
        chatDataSyncManager.setChatDataSyncListener(this);
        // The timers call back through OnFriendInfoSyncronized and OnOnlineInfoSyncronized, which
        // this activity implements.
        syncManager = new SyncManager(this);
        // The converter's answer is forwarded to onConvertMP4, which moves to the main thread
        // before it uploads.
        mediaConverter = new MediaConverter(getApplicationContext(), new MediaConverter.MediaConverterListener() {
            @Override
            public void onConvertMP4(long transactionId, Result result, Talk.TalkRoomID talkRoomID, String filePath, String extraData) {
                MainActivity.this.onConvertMP4(transactionId, result, talkRoomID, filePath, extraData);
            }
        });
        // Runs after the three managers exist, because each handler it registers writes through
        // dataManager or chatDataSyncManager.
        registerTalkListeners();

        // getPreferences is the activity's own preference file, separate from the named files used
        // for the sign-in and the zone.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        boolean isFirstLaunch = sp.getBoolean("isFirstLaunch", true);
        if (isFirstLaunch){
            FragmentManager fragmentManager = getSupportFragmentManager();
            AppGuideDialogFragment newFragment = new AppGuideDialogFragment();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The guide goes over the whole content view and onto the back stack, so Back removes
            // it and shows the screens below.
            transaction.add(android.R.id.content, newFragment).addToBackStack(null).commit();

            Log.d("onCreate", "add app guide");

            //initialize SharedPreferences with false for the next time
            SharedPreferences.Editor editor = sp.edit();
            // The flag is cleared as soon as the guide is added, so it appears on the first launch
            // only, whether or not the user finishes it.
            editor.putBoolean("isFirstLaunch", false);
            editor.commit();
        }

         /*
         * SILENT SIGN IN
         */
        sessionInfo = getSessionInfoFromSharedPref();
        // Cleared before the stored sign-in is restored, so onStart attempts a silent sign-in
        // unless a channel sign-in succeeds first.
        isSuccessAutoSignIn = false;
        if (sessionInfo != null) {
            SessionImpl.getInstance().setCommunityPlayerID(sessionInfo.getCPlayerId());
            SessionImpl.getInstance().setCommunityToken(sessionInfo.getCToken());
            // The game half is set only when it was stored; getSessionInfoFromSharedPref builds a
            // community-only SessionInfo when it is missing.
            if (!TextUtils.isEmpty(sessionInfo.getGPlayerId())) {
                SessionImpl.getInstance().setPlayerID(sessionInfo.getGPlayerId());
            }
            if (!TextUtils.isEmpty(sessionInfo.getGToken())) {
                SessionImpl.getInstance().setGameToken(sessionInfo.getGToken());
            }
            // With the restored tokens in place, the TCP session connects under the saved
            // character, or "0" when none is saved; onConnected continues from there.
            connectTCPSession();
        }

        // A launch from a notification carries the room's tag. contentType is only logged.
        String roomTag = getIntent().getStringExtra("roomTag");
        Log.d("MainActivity", "roomTag : " + roomTag);

        String contentType = getIntent().getStringExtra("contentType");
        Log.d("MainActivity", "contentType : " + contentType);

        if(roomTag != null) {
            pushRoomTag = roomTag;
        }

        // Reads appVersionCode from the settings table. If the table has not come yet, this logs
        // and asks nothing.
        checkUpdateVersion();
    }

    /**
     * On each start without a successful auto sign-in, a stored community token triggers a silent
     * channel sign-in. Google is tried when it was not explicitly signed out; otherwise Facebook's
     * token is refreshed. Without a usable Facebook token the user is signed out and sent to the
     * sign-in screen.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set by channelSignIn on a successful sign-in, so returning to the activity does not sign
        // in again.
        if (isSuccessAutoSignIn) {
            Log.d(TAG, "already accessToken refreshed");
        } else if ( sessionInfo != null && sessionInfo.getCToken() != null){

            // SILENT_SIGN_IN //
            //check silent sign in via google
            SharedPreferences sp = getSharedPreferences("GoogleAuth", MODE_PRIVATE);
            // The default true sends a device that never chose Google down the Facebook path.
            explicitSignOut = sp.getBoolean("ExplicitSignOut", true);
            if (!explicitSignOut) {
                googleSignIn();
            }
            else {
                // A token that is not expired is refreshed first, and the refreshed token goes to
                // channelSignIn under channel code "1", the Facebook code that getSignedInChannel
                // reads back.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null && !accessToken.isExpired()) {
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
                            // A failed refresh still tries the current token if one exists; only
                            // when none exists is the user signed out and sent to sign-in.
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
                    // An expired Facebook token ends the stored sign-in: logout blanks the
                    // preferences before the sign-in screen is shown.
                    Log.w(TAG, "Facebook AccessToken is expired");
                    logout();
                    replaceFragment(REQUEST_LOGIN);
                } else { // no Facebook token either
                    // Neither Google nor a Facebook token is available, so the stored community
                    // sign-in cannot be renewed.
                    logout();
                    replaceFragment(REQUEST_LOGIN);
                }
            }
        }
    }

    /**
     * Each resume restores what onPause removed: the SDK session's resume, the profile and TCP
     * listeners and the button click listeners. It also places the home screen the first time the
     * container is empty.
     */
    @Override
    protected void onResume(){
        super.onResume();
        if(session != null) {
            session.onResume();
        }
        // The profile listener is the SDK's only one: the character picker takes it while it is in front.
        Profile.setProfileListener(profileListener);
        // onPause removes this listener, so TCP events that arrive while the activity is paused
        // never reach onConnected.
        boolean setTCPSessionListener = TCPSession.setTCPSessionListener(this);

        Log.v(TAG, "setTCPsessionListener = " + setTCPSessionListener);

        // region(home button, guild, chatting, profile)

        homeButton = (ImageButton)findViewById(R.id.homeButton);
        // Each listener is attached only if its button exists in the layout.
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
        findViewById(R.id.action_settings).setOnClickListener(this);
        //endregion

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null){ // the first fragment
            Log.i("onResume", "fragment is null");

            // A homeUrl already present means the settings table has arrived, so the home page can
            // open at once.
            if (SessionImpl.getInstance().getUrl("homeUrl") != null) {
                addHomeFragment();
            } else {
                // The settings table (asked for by createSession) has not come yet: the home page
                // waits for it, and takes defaultHomeUrl only if it does not come.
                SessionImpl.getInstance().initialize(new SessionImpl.InitializeListener() {
                    @Override
                    public void onInit(Result result) {
                        FragmentManager manager = getSupportFragmentManager();
                        // The listener can answer late. It adds the home screen only while the
                        // activity is not finishing, the state is not saved (a commit then would
                        // throw) and nothing has filled the container in the meantime, for example
                        // a tab tap.
                        if (!isFinishing() && !manager.isStateSaved() && manager.findFragmentById(R.id.fragment_container) == null) {
                            addHomeFragment();
                        }
                    }
                });
            }
        }
        else {
            Log.i("onResume", "fragment is not null");
        }
    }

    /**
     * Fills the empty container with the home web page, using add rather than replace because no
     * screen is there yet.
     */
    private void addHomeFragment() {
        String homeUrl = SessionImpl.getInstance().getUrl("homeUrl");
        if (homeUrl == null)
            homeUrl = defaultHomeUrl;

        HomeFragment homeFragment = new HomeFragment();
        homeFragment.setArguments(homeUrl);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, homeFragment ).commit();

        // Highlights the home button; REQUEST_LOGIN has the home tab's index 0.
        setButtonSelectedImage(REQUEST_LOGIN);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState");
    }

    /**
     * Pausing drops the TCP listener and the tab click listeners, so no callback or tap can change
     * screens while the activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(session != null) {
            session.onPause();
        }
        // Cleared here so that a CHANGED_STATE arriving after the pause does not sign the talk
        // session in; the next CONNECTED sets it again.
        isConnected = false;
        Log.v(TAG, "onPause");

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


    /**
     * The SDK listeners are static setters, so each is removed here; otherwise they would keep
     * calling into this destroyed activity. The timers stop as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(session != null) {
            session.onDestroy();
        }
        Talk.removeTalkListener();
        TalkSession.removeTalkSessionListener();
        TalkAppSupport.removeTalkAppSupportListener();
        TalkConfiguration.removeTalkConfigurationListener();
        TalkContent.removeTalkContentListener();
        Profile.removeProfileListener();
        syncManager.stop();
    }
    @Override
    public void onBackPressed(){

        // 현재 프래그먼트 검색
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // back stack이 쌓인 경우

        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        Log.d("onBackPressed", "getBackStackEntryCount : " + getSupportFragmentManager().getBackStackEntryCount());

        // The screens that take Back themselves get it first: the sign-in screen closes as its
        // close button does, a chat room closes its search bar or drawer before itself, and a
        // root web page goes back in its history.
        if (currentFragment instanceof LoginFragment && currentFragment.isVisible()){
            ((LoginFragment) currentFragment).onBackPressed();
        }
        else if (currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible()){
            ((ChattingMessageFragment) currentFragment).onBackPressed();
        }
        else if (backStackCount == 0 && currentFragment instanceof CommonWebViewFragment
                && ((CommonWebViewFragment) currentFragment).onBackPressed()){
            Log.d("onBackPressed", "web view went back");
        }
        else if (backStackCount > 0 ){
                // A pushed screen such as settings, a chat room or a sign-in opened from a tab is
                // popped, which returns to the screen below it.
                super.onBackPressed();
        }
        else{ // home Fragment
            exitEvent();
        }

    }

    /**
     * Closes the activity only on a second Back within FINSH_INTERVAL_TIME. For example, a press
     * at 10000 ms shows the toast; a second press at 11500 ms (1500 ms later) exits; a press at
     * 12500 ms instead (2500 ms later) shows the toast again and restarts the window.
     */
    public void exitEvent(){
        long tempTime        = System.currentTimeMillis();
        long intervalTime    = tempTime - backPressedTime;

        // A negative interval, from a clock moved backwards, counts as a first press.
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

        // A signed-in user's push registration is renewed with the new configuration.
        if(sessionInfo != null) {
            updatePush();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The SDK session gets the intent first; the room tag below is then taken the same way
        // onCreate takes it.
        if(session != null) {
            session.onNewIntent(intent);
        }

        // room tag and content type delivered with a push notification
        String roomTag = intent.getStringExtra("roomTag");
        Log.d("onNewIntent", "roomTag : " + roomTag);

        String contentType = intent.getStringExtra("contentType");
        Log.d("onNewIntent", "contentType : " + contentType);

        // Overwrites any earlier tag that had not yet opened.
        if(roomTag != null) {
            pushRoomTag = roomTag;
        }
        // With the chat's data in place the room opens now; else when its sync is done.
        if (chatDataSyncManager.getChatDataSyncState() == ChatDataSyncManager.State.DONE) {
            openChatRoomByPush();
        }
    }

    /**
     * Clears loginCancel, so if the sign-in activity comes back without a cancel the tabs do not
     * fall back to the guide; its result arrives in case 0 of onActivityResult.
     */
    @Override
    public void startLoginActivity(){
        loginCancel = false;

        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    /**
     * Only a community token is needed; a user without game ids still counts as signed in here,
     * and tabs 2 and 3 then look for a selected character.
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

    /**
     * Each result is handled by its request code in the switch. After that, Facebook's callback
     * manager and, once it exists, GoogleAuth both get every result, so one of their own request
     * codes is not lost to the switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG,"[onActivityResult] requestCode : " + requestCode);
        Log.d(TAG,"[onActivityResult] resultCode : " + resultCode);

        switch (requestCode)
        {
            // The sign-in activity's result. A SessionInfo with game ids is built only when both
            // the game id and the game token came back. It is saved and push starts. With the game
            // half, the SDK session is set and the TCP session connects; without it, logout wipes
            // what was just saved. Any missing data or non-OK result marks the sign-in as
            // cancelled.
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

                        if (gpid != null && gtoken != null)
                        {
                            sessionInfo = new SessionInfo(cpid, ctoken , gpid ,gtoken);
                        }
                        else
                        {
                            sessionInfo = new SessionInfo(cpid, ctoken);
                        }

                        // If Google was not explicitly signed out, the Google session is signed in
                        // too, with callbacks that ignore its answer.
                        SharedPreferences sharedPreferences = getSharedPreferences("GoogleAuth", MODE_PRIVATE);
                        explicitSignOut = sharedPreferences.getBoolean("ExplicitSignOut", true);
                        if(!explicitSignOut){
                            googleAuthenticate();
                        }

                        updateSessionInfo(sessionInfo);
                        pushInitialize();

                        /** Set user info */
                        SessionImpl.getInstance().setCommunityPlayerID(cpid);
                        SessionImpl.getInstance().setCommunityToken(ctoken);

                        // Both the game token and the game id must be non-empty before the TCP
                        // session connects.
                        if (!TextUtils.isEmpty(gtoken) && !TextUtils.isEmpty(gpid))
                        {
                            SessionImpl.getInstance().setPlayerID(gpid);
                            SessionDataManager.setPlayerID(this, gpid);
                            SessionImpl.getInstance().setGameToken(gtoken);

                            connectTCPSession();
                        }
                        else
                        {
                            // A sign-in without a game player ends as a full sign-out, including
                            // the community tokens just saved.
                            logout();
                        }
                    } else {
                        Log.e(TAG, "result data is null");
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

                // Returns to the tab that asked for the sign-in. After a cancel, replaceFragment
                // shows the guide there because loginCancel is now set.
                replaceFragment(currentFragmentIndex);
                break;
            }
            // Character selection result. The chosen character id and its world id are persisted
            // and set on the session info; the character's profile comes from the profile API once
            // the TCP session, reconnected with that character, is signed in (onConnected).
            // characterChanged is set and TCP is reconnected on every RESULT_OK, even when no
            // character came back.
            case 1:
            {
                Log.d(TAG, "Receive REQUEST_CHARACTER");
                if(resultCode == RESULT_OK){
                    // The new character and its world are saved to preferences before the
                    // reconnect, because connectTCPSession reads them from there.
                    if(data.getStringExtra("selectCharacter") != null) {
                        String characterId = data.getStringExtra("selectCharacter");
                        String worldId = data.getStringExtra("worldId");
                        selectCharacterInfo = null;

                        SharedPreferences sp = getSharedPreferences(AUTH_SHARED_PREF_KEY, MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString(AUTH_CHARACTER_ID, characterId);
                        editor.putString(AUTH_WORLD_ID, worldId);
                        editor.commit();
                        if (sessionInfo != null) {
                            sessionInfo.setCharacterId(characterId);
                            sessionInfo.setWorldId(worldId);
                        }
                    }

                    characterChanged = true;

                    // The TCP session signs in with a character only when it connects.
                    TCPSession.disconnect();
                    connectTCPSession();
                }else if(resultCode == RESULT_ALREADY_SELECTED_CHARACTER)
                {
                    // The picker reports that the same character is still chosen, so only the tab
                    // is redrawn.
                    replaceFragment(currentFragmentIndex);
                }
                else if (resultCode == RESULT_CANCELED) {
                    // A cancel carrying "notPlay" goes to home (tab 0); any other cancel returns
                    // to the current tab.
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
            // Gallery image result: the photos picked in GalleryActivity, for the room it was opened
            // for. Each one is checked, then they are confirmed together and uploaded.
            case 2:
            {
                if (resultCode == RESULT_OK && data != null)
                {
                    confirmUpload(data.getStringExtra("roomTag"), pickedFiles(data), R.string.chatting_message_alert_send_image);
                }
                break;
            }
            case 4:
            {
                if (resultCode == RESULT_OK && mediaOptions != null && currentContentUri != null)
                {
                    // A file uri is first turned into a MediaStore content uri so that
                    // checkRestrictions can read its name and size through the content resolver.
                    // The FileProvider uris from requestMediaSelection are already content uris
                    // and skip this step.
                    if (currentContentUri.getScheme().equalsIgnoreCase("file"))
                    {
                        Log.d(TAG, currentContentUri.toString());

                        currentContentUri = convertImageFileToContentUri(currentContentUri);
                    }

                    // The photo is offered for upload only if it passes the name, type and 10 MiB
                    // size checks.
                    if (checkRestrictions(currentContentUri))
                    {
                        confirmUpload(mediaOptions.getString("roomTag"), Arrays.asList(currentContentUri), R.string.chatting_message_alert_send_image);
                    }
                }
                break;
            }
            // Gallery video result. It is the same flow as case 2, with the video prompt.
            case 3:
            {
                if (resultCode == RESULT_OK && data != null)
                {
                    confirmUpload(data.getStringExtra("roomTag"), pickedFiles(data), R.string.chatting_message_alert_send_video);
                }
                break;
            }
            case 5:
            {
                if (resultCode == RESULT_OK && mediaOptions != null && currentContentUri != null)
                {
                    if (currentContentUri.getScheme().equalsIgnoreCase("file"))
                    {
                        Log.d(TAG, "Convert file uri to content uri");
                        currentContentUri = convertVideoFileToContentUri(currentContentUri);
                    }

                    if (checkRestrictions(currentContentUri))
                    {
                        confirmUpload(mediaOptions.getString("roomTag"), Arrays.asList(currentContentUri), R.string.chatting_message_alert_send_video);
                    }
                }
                break;
            }
            // The Play Services dialog of loginGoogle: a resolved service signs in again.
            case 911:
            {
                if (resultCode == RESULT_OK)
                    loginGoogle();
                break;
            }
            // The scanner returns its text in "SCAN_RESULT".
            case REQUEST_QR_CODE:
            {
                if(resultCode == RESULT_OK)
                {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    Log.i("" , "scan result : " + contents);
                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                    // The text is passed on only while the QR screen is still the visible one;
                    // otherwise it is dropped.
                    if(currentFragment != null && currentFragment instanceof QRCodeReaderFragment && currentFragment.isVisible())
                    {
                        ((QRCodeReaderFragment) currentFragment).acceptQRCode(contents);
                    }
                }

                break;
            }
        }

        // Facebook's sign-in result goes to the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // googleAuth exists only after a first Google sign-in, so results before then go to
        // Facebook alone.
        if (googleAuth != null)
            googleAuth.onActivityResult(requestCode, resultCode, data);
    }

    /** The camera writes to this uri; its result (4, 5) reads it. */
    public void onSetCurrentContentUri(Uri uri) {
        currentContentUri = uri;
    }

    /** The files picked in the gallery (its "selectedPhotoList") that pass checkRestrictions. */
    private List<Uri> pickedFiles(Intent data) {
        // Each picked photo's getView() string is parsed back into a uri. Files that fail
        // checkRestrictions are dropped one by one, so the list may come back shorter or empty.
        List<Uri> uris = new ArrayList<>();
        ArrayList<Photo> photos = data.getParcelableArrayListExtra("selectedPhotoList");
        for (Photo photo : photos) {
            Uri uri = Uri.parse(photo.getView());
            if (checkRestrictions(uri)) {
                uris.add(uri);
            }
        }
        return uris;
    }

    /**
     * Asks before the checked files go to the room. On confirm each is uploaded and then sent (see
     * talkContentUploadMediaFile); cancel, Back or an outside touch sends nothing.
     */
    private void confirmUpload(final String roomTag, final List<Uri> uris, int message) {
        // Shows nothing when the room is unknown or every picked file was rejected.
        if (roomTag == null || uris.isEmpty()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The upload starts only on confirm.
                        for (int i = 0; i < uris.size(); i++) {
                            // Only the last file of the batch is flagged as the last request. For
                            // three files, indexes 0 and 1 pass false and index 2 passes true.
                            uploadMedia(roomID(roomTag), uris.get(i), i == uris.size() - 1);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        // create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Finds the MediaStore image row whose DATA column is the file's path and returns its content
     * uri. If no row matches, it inserts a new row for that path and returns the insert's uri. A
     * null input gives null. For example, a file already indexed as row 42 gives the images
     * collection uri ending in /42.
     */
    public Uri convertImageFileToContentUri(Uri photoUri)
    {
        Uri contentUri = null;

        if (photoUri != null)
        {
            String filePath = photoUri.getPath();
            String selection = MediaStore.Images.Media.DATA + " = ?";
            String []selectionArgs = { filePath };

            Cursor cursor = null;

            try
            {
                // The cursor is closed in the finally block whether the lookup matched or the
                // insert ran.
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                }
                else
                {
                    // Inserting only the path makes the file known to MediaStore; the returned uri
                    // may be null if the insert fails.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }

        return contentUri;
    }

    /**
     * The video twin of convertImageFileToContentUri: a lookup by path in the video collection, or
     * an insert of a new row when there is no match.
     */
    public Uri convertVideoFileToContentUri(Uri videoUri)
    {
        Uri contentUri = null;

        if (videoUri != null)
        {
            String filePath = videoUri.getPath();
            String selection = MediaStore.Video.Media.DATA + " = ?";
            String []selectionArgs = { filePath };

            Cursor cursor = null;

            try
            {
                cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    int videoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
                }
                else
                {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DATA, filePath);
                    contentUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }

        return contentUri;
    }

    /**
     * Accepts a uri only when the resolver knows its MIME type, its DISPLAY_NAME column is
     * non-empty and its SIZE is at most 10485760 bytes (10 × 1024 × 1024). A 10485760-byte file
     * passes and one byte more is rejected with the size toast. A query that returns no row leaves
     * the name null, so the file is rejected.
     */
    private boolean checkRestrictions(Uri uri)
    {
        boolean result = true;

        if (uri == null)
        {
            Log.w(TAG, "uri is null");
            result = false;
        }
        else
        {
            String displayName = null;
            int size = 0;

            // The type comes from the resolver rather than the file name, so a uri without an
            // extension is still typed.
            String mimeType = getContentResolver().getType(uri);

            Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
            try
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    size = cursor.getInt(cursor.getColumnIndex(OpenableColumns.SIZE));
                    Log.d(TAG, displayName + ", " + mimeType + ", " + size);
                }
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }

            if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(mimeType))
            {
                Log.w(TAG, "displayName or mimeType is null");
                result = false;
            }
            else if (size > 10485760)
            {
                // Only the size failure tells the user; a missing name or type is only logged.
                Toast.makeText(this, R.string.guild_chatting_video_size_error, Toast.LENGTH_SHORT).show();
                Log.w(TAG, "size error");
                result = false;
            }
        }

        return result;
    }

    /**
     * Switches the bottom-menu screen. Index 0 is home, 1 forum, 2 chatting, 3 profile and 4 QR
     * code. Other values only update the two index fields. Tabs 2 and 3 need a login and a
     * selected character; the forum checks the login and guild of its guild entry itself.
     * Otherwise they show the sign-in screen, its cancel guide or the character picker.
     */
    private void replaceFragment(int index) {
        // The previous index is saved first, then the new one, so index 4 (QR) or any unknown
        // value is still remembered as current.
        beforeFragmentIndex = currentFragmentIndex;
        currentFragmentIndex = index;

        switch (index) {
            case 0:

                replaceHomeFragment();
                setButtonSelectedImage(0);
                break;
            case 1:
                replaceForumFragment();
                setButtonSelectedImage(1);
                break;
            case 2:
                // Tab 2 is checked in this order: signed in, then a character chosen, then the
                // sanction. Without a character the picker opens and the tab is not highlighted.
                if (checkLogin()) {
                    // The character id is read from preferences; an empty id means none has been
                    // chosen since sign-in or since it was cleared.
                    if (TextUtils.isEmpty(getSelectedCharacterID())) {
                        startSelectCharacterActivity();
                    } else if (blockInfo.isBlocked()) {
                        // A sanctioned character gets the sanction screen, highlighted as the chat
                        // tab.
                        replaceSanctionFragment();
                        setButtonSelectedImage(2);
                    } else {
                        replaceChattingFragment();
                        setButtonSelectedImage(2);
                    }
                }
                else {
                    // After the user has cancelled login, a guide screen is shown instead of
                    // reopening the login screen each time.
                    if (loginCancel) {
                        replaceLoginGuideFragment();
                        setButtonSelectedImage(index);
                    }
                    else {
                        replaceLoginFragment();
                        // Set after replaceLoginFragment, which clears it, so only a sign-in
                        // started from a tab goes on to that tab in channelSignIn.
                        loginForTab = true;
                    }
                }
                break;
            case 3:
                if (checkLogin()) {
                    // Tab 3 needs the same login and character as tab 2 but no sanction check.
                    if (!TextUtils.isEmpty(getSelectedCharacterID())) {
                        replaceProfileFragment();
                        setButtonSelectedImage(3);
                    } else {
                        startSelectCharacterActivity();
                    }
                }
                else {
                    if (loginCancel) {
                        replaceLoginGuideFragment();
                        setButtonSelectedImage(index);
                    }
                    else {
                        replaceLoginFragment();
                        loginForTab = true;
                    }
                }
                break;
            // The QR screen leaves the bottom buttons' highlight unchanged.
            case 4:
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
                // A tap on a login tab forgets an earlier cancel, so it offers the sign-in screen
                // again instead of the guide.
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
            case R.id.action_settings:
                replaceSettingFragment();
                break;
        }
    }

    private int isLogin(){
        return (checkLogin())? 1 : 0;
    }

    public void replaceHomeFragment(){
        // Every tab screen first clears the whole back stack, so no pushed screen such as settings
        // or a chat room remains below the new tab.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        String homeUrl = SessionImpl.getInstance().getUrl("homeUrl");
        if(homeUrl == null){
            homeUrl = "https://dashboard.example/";
        }

        HomeFragment firstFragment = new HomeFragment();
        firstFragment.setArguments(homeUrl);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, firstFragment);
        fragmentTransaction.commit();
    }

    public void replaceProfileFragment(){
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        MyGameInfoFragment profileFragment = new MyGameInfoFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, profileFragment);
        fragmentTransaction.commit();
    }

    /**
     * Unlike the tab screens, settings goes onto the back stack, so Back returns to the tab that
     * was showing.
     */
    public void replaceSettingFragment(){
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        MoreFragment settingFragment = new MoreFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, settingFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Uses the settings table's qrCodeEventUrl, or the written address when it has none.
     */
    public void replaceQRCodeFragment(){
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        String qrCodeEventUrl = SessionImpl.getInstance().getUrl("qrCodeEventUrl");
        if(qrCodeEventUrl == null){
            qrCodeEventUrl = "https://dashboard.example/";
        }

        QRCodeReaderFragment qrCodeReaderFragment = new QRCodeReaderFragment();
        qrCodeReaderFragment.setArguments(qrCodeEventUrl);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, qrCodeReaderFragment);
        fragmentTransaction.commit();
    }

    /**
     * Without the camera permission it asks for it under PERMISSIONS_REQUEST_CAMERA, whose grant
     * starts the scan in onRequestPermissionsResult. With the permission it starts the ZXing scan
     * intent in QR mode at once.
     */
    @Override
    public void startQRCodeReader() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request the permission, also after an earlier denial
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                Log.d(TAG, "camera permission was denied before");
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_REQUEST_CAMERA);
        } else {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, REQUEST_QR_CODE);
        }
    }

    /**
     * The guide screen replaces the container after the back stack is cleared, and it is not put
     * on the back stack.
     */
    public void replaceLoginGuideFragment(){
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        LoginCancelFragment loginCancelFragment = new LoginCancelFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, loginCancelFragment);
        fragmentTransaction.commit();
    }

    /** Menu Button position
     * | HOME | GUILD_FORUM | CHATTING | PROFILE |
     * | 0    | 1           | 2        | 3       |
     */
    private void setButtonSelectedImage(int position){
        // All four buttons are reset to default first and then at most one is set active. A
        // position outside 0 to 3 leaves all four default.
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

    /**
     * Sends the three switches (notice, chat, night) to the push server for the signed-in account;
     * the "all" switch is only saved locally. On success the four values are saved and the visible
     * settings screen updated. On failure the screen is set back to the saved values and an error
     * dialog appears. While signed out nothing is sent.
     */
    @Override
    public void onPushSet(final boolean allPush, final boolean noticePush, final boolean chatPush, final boolean nightPush) {

        // Each switch starts OFF and becomes ON only if its flag is true.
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

        if (sessionInfo != null) {
            Push.setAllowPushNotification(newNoticePush, newChatPush, newNightPush, sessionInfo.getCPlayerId(), sessionInfo.getCToken(), new Push.SetAllowPushNotificationListener() {
                @Override
                public void onSet(Result result) {
                    // The preferences are written only after the server accepts, so they always
                    // mirror the last accepted state.
                    if (result.isSuccess()) {
                        SharedPreferences.Editor preference = getPreferences(Context.MODE_PRIVATE).edit();
                        preference.putBoolean("setting_allpush", allPush);
                        preference.putBoolean("setting_chatpush", chatPush);
                        preference.putBoolean("setting_noticepush", noticePush);
                        preference.putBoolean("setting_nightpush", nightPush);
                        preference.commit();
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if (fragment != null && fragment instanceof MoreFragment && fragment.isVisible()) {
                            MoreFragment settingFragment = (MoreFragment) fragment;
                            settingFragment.pushSetButtonUpdate(allPush, noticePush, chatPush, nightPush);
                        } else {
                            Log.d(TAG, "settingFragment is null");
                        }
                    } else {
                        // The switch the user just moved goes back to its last saved position.
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if (fragment != null && fragment instanceof MoreFragment && fragment.isVisible()) {
                            SharedPreferences preference = getPreferences(Context.MODE_PRIVATE);
                            boolean preference_all = preference.getBoolean("setting_allpush", false);
                            boolean preference_notice = preference.getBoolean("setting_noticepush", false);
                            boolean preference_chat = preference.getBoolean("setting_chatpush", false);
                            boolean preference_night = preference.getBoolean("setting_nightpush", false);
                            MoreFragment settingFragment = (MoreFragment) fragment;
                            settingFragment.pushSetButtonUpdate(preference_all, preference_notice, preference_chat, preference_night);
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
     * Reads the account's three switches from the push server, saves them with a derived "all"
     * switch and shows them on the visible settings screen. On failure the saved values are shown
     * and an error dialog appears.
     */
    @Override
    public void onPushGet() {
        if (sessionInfo != null) {
            Push.getAllowPushNotification(sessionInfo.getCPlayerId(), new Push.GetAllowPushNotificationListener() {
                @Override
                public void onGet(Result result, Push.AllowPushNotification notice, Push.AllowPushNotification chat, Push.AllowPushNotification night) {
                    if (result.isSuccess()) {
                        // "All" is on when any one of the three is on. For example, notice OFF,
                        // chat ON and night OFF give all=true, chat=true, notice=false and
                        // night=false.
                        boolean allPush = false;
                        boolean noticePush = false;
                        boolean chatPush = false;
                        boolean nightPush = false;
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
                        preference.putBoolean("setting_nightpush", nightPush);
                        preference.commit();
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if (fragment != null && fragment instanceof MoreFragment && fragment.isVisible()) {
                            MoreFragment settingFragment = (MoreFragment) fragment;
                            settingFragment.pushSetButtonUpdate(allPush, noticePush, chatPush, nightPush);
                        } else {
                            Log.d(TAG, "settingFragment is null");
                        }
                    } else {
                        SharedPreferences preference = getPreferences(Context.MODE_PRIVATE);
                        boolean preference_all = preference.getBoolean("setting_allpush", false);
                        boolean preference_notice = preference.getBoolean("setting_noticepush", false);
                        boolean preference_chat = preference.getBoolean("setting_chatpush", false);
                        boolean preference_night = preference.getBoolean("setting_nightpush", false);
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if (fragment != null && fragment instanceof MoreFragment && fragment.isVisible()) {
                            MoreFragment settingFragment = (MoreFragment) fragment;
                            settingFragment.pushSetButtonUpdate(preference_all, preference_notice, preference_chat, preference_night);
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
     * Undoes every piece of the sign-in in an order that matters. The push switches are turned off
     * while sessionInfo still has the ids deletePush needs, then the session info is nulled and
     * its preferences blanked, the SDK ids cleared, the chat state reset and finally the talk and
     * TCP sessions dropped.
     */
    private void logout() {

        // Facebook is signed out only when it holds a token; googleSignOut runs in either case,
        // which also marks Google as explicitly signed out.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }

        googleSignOut();

        isSuccessAutoSignIn = false;

        // Must come before sessionInfo is set to null, since deletePush reads the account's ids
        // from it.
        deletePush();

        onUpdateMessageCount(false);

        sessionInfo = null;

        removeSessionInfo();

        // Blank ids rather than null are written to the SDK and to SessionDataManager.
        SessionImpl.getInstance().setPlayerID("");
        SessionDataManager.setPlayerID(ActivityManager.getInstance().getActivity(), "");
        SessionImpl.getInstance().setGameToken("");
        SessionImpl.getInstance().setCommunityToken("");
        SessionImpl.getInstance().setCommunityPlayerID("");
        selectCharacterInfo = null;
        blockInfo = new BlockInfo();
        // The timers stop, the sync starts over, and the block list and friends are emptied, so
        // nothing of this account remains for the next one.
        syncManager.stop();
        chatDataSyncManager.init();
        blockUserSet.clear();
        partners.clear();

        TalkSession.execute(TalkSession.Action.DISCONNECT, new HashMap<String, Object>());

        if (TCPSession.isConnected()) {
            TCPSession.disconnect();
        }
    }

    /**
     * Asks before signing out; on confirm it signs out and shows home, and on cancel it only logs.
     */
    public void onLogout() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.isLogout).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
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

    /**
     * Check if the application is already installed on target device or not.
     */
    public boolean appInstalledOrNot(String uri) {
        // The argument is a package name; it counts as installed when the package manager finds
        // it.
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

    /**
     * Builds the Google helper with ADD_PLUS_SCOPE for the scope choice.
     */
    private void createGoogleAuth(Activity context) {
        // GooglePlus login disabled
        googleAuth = new GoogleAuth(context, ADD_PLUS_SCOPE);
    }

    /**
     * Signs the Google client in alongside a sign-in done by LoginActivity; its callbacks do
     * nothing, so neither success nor failure changes the session.
     */
    private void googleAuthenticate() {
        if(googleAuth == null){
            createGoogleAuth(this);
        }
        googleAuth.signIn(4270, new GoogleAuth.GoogleAuthListener() {

            @Override
            public void onConnected(int requestCode, String gamerId, String authCode, @Nullable String googleUserId) {
            }

            @Override
            public void onConnectionFailed(int requestCode, int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * The silent Google path. On success the auth code, gamer id and GoogleAuth's client values go
     * to channelSignIn under channel code "5", which getSignedInChannel reports as Google. A
     * failure is only logged, so the stored session stays as it was.
     */
    private void googleSignIn() {
        if(googleAuth == null){
            createGoogleAuth(this);
        }

        googleAuth.signIn(4270, new GoogleAuth.GoogleAuthListener() {
            @Override
            public void onConnected(int requestCode, String gamerId, String authCode, @Nullable String googleUserId) {
                Log.d(TAG, "requestCode : " + requestCode);
                Log.d(TAG, "gamerId : " + gamerId);
                Log.d(TAG, "googleUserId : " + googleUserId);

                googleProfile = new GoogleProfile(gamerId, authCode, "", "", "");
                Context context = getApplicationContext();

                Map<String, String> additionalParams = new HashMap<>();
                additionalParams.put("googleAuthCode", authCode);
                additionalParams.put("googleUserId", gamerId);
                additionalParams.put("googleClientId",googleAuth.getClientID(context));
                additionalParams.put("googleClientSercret",googleAuth.getClientSecret(context));
                additionalParams.put("googleAppId", googleAuth.getAppID(context));

                channelSignIn("5", additionalParams);
            }

            @Override
            public void onConnectionFailed(int requestCode, int errorCode, String errorMessage) {
                Log.d(TAG, "errorCode : " + errorCode);
                Log.d(TAG, "errorMessage : " + errorMessage);
            }
        });
    }

    /**
     * Writes ExplicitSignOut true, so onStart will not try a silent Google sign-in until
     * loginGoogle sets it false again.
     */
    private void googleSignOut() {
        if (googleAuth != null) {
            googleAuth.signOut(null);
        }
        SharedPreferences pref = getSharedPreferences("GoogleAuth", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("ExplicitSignOut", true);
        edit.commit();
    }

    /**
     * Sends the channel's credentials to the community auth server. A resultCode of 200 that
     * includes a game player updates the session; one without a game player signs out and goes
     * home. Any other resultCode, or a failed request, shows an error dialog. A response that
     * cannot be parsed is only logged.
     */
    private void channelSignIn(String nmCode, Map<String, String> userData) {
        Log.d("LoginActivity", "call signIn gameCode =" + gameCode + ", communityCode = " + communityCode + ", channelCode = " + nmCode);
        // The TCP listener is set again here because a sign-in can finish while onPause has
        // removed it.
        boolean setTCPSessionListener = TCPSession.setTCPSessionListener(this);
        Log.v(TAG, "setTCPsessionListener = " + setTCPSessionListener);
        String communityauthurl = "https://community-auth.example";

        HttpAsyncTask.HttpAsyncTaskListener cssReq = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(com.zalvovan.Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject resObject = new JSONObject(response);
                        int resultCode = resObject.getInt("resultCode");
                        if (resultCode == 200) {
                            JSONObject communityTokenInfo = resObject.getJSONObject("communityTokenInfo");

                            JSONObject player = null;
                            // The player object may be JSON null; then the game ids stay null and
                            // the sign-in below ends in a sign-out.
                            if (!resObject.isNull("player")){
                                player = resObject.getJSONObject("player");
                            }

                            String cpid = resObject.getJSONObject("communityUser").getString("communityUserId");
                            String ctoken = communityTokenInfo.getString("communityToken");

                            String gpid = null;
                            String gtoken = null;
                            if (player != null){
                                gpid = player.optString("playerId", "");
                                gtoken = player.optString("gameToken", "");
                            }

                            Log.d("MainActivity", "cpid = " + cpid + ", gpid = " + gpid);


                            // A community account with no game player in this game cannot use the
                            // app, so the user is signed out and sent home.
                            if (TextUtils.isEmpty(gpid) || TextUtils.isEmpty(gtoken)){
                                logout();
                                replaceFragment(0);
                            }
                            else {
                                // Prevents onStart from repeating the silent sign-in on the next
                                // start.
                                isSuccessAutoSignIn = true;

                                // The channel is kept for the settings screen (getSignedInChannel),
                                // and the sign-in screen closes once it has done its job; a tab's
                                // opens that tab once the session is set.
                                getSharedPreferences("LoginActivity", MODE_PRIVATE).edit().putInt("channel_code", Integer.parseInt(nmCode)).apply();
                                FragmentManager manager = getSupportFragmentManager();
                                boolean openTab = false;
                                // The sign-in screen is popped only while it is on top and the
                                // state is not saved, since popping after a saved state would
                                // throw; only then may a tab's sign-in go on to that tab.
                                if (manager.findFragmentById(R.id.fragment_container) instanceof LoginFragment && !manager.isStateSaved()) {
                                    manager.popBackStack();
                                    openTab = loginForTab;
                                }

                                // The same community and game ids as the stored session mean only
                                // the tokens are renewed, with no TCP reconnect. Different ids
                                // also reconnect the TCP session for the new account. For example,
                                // stored A/G and answered A/G only refreshes; answered B/H
                                // reconnects.
                                if (isSamePlayerId(sessionInfo, cpid, gpid)) {
                                    SessionImpl.getInstance().setCommunityPlayerID(cpid);
                                    SessionImpl.getInstance().setCommunityToken(ctoken);

                                    if (gpid != null && gtoken != null) {
                                        sessionInfo = new SessionInfo(cpid, ctoken, gpid, gtoken);
                                        SessionImpl.getInstance().setPlayerID(gpid);
                                        SessionDataManager.setPlayerID(ActivityManager.getInstance().getActivity(), gpid);
                                        SessionImpl.getInstance().setGameToken(gtoken);
                                    } else {
                                        sessionInfo = new SessionInfo(cpid, ctoken);
                                    }

                                    updateSessionInfo(sessionInfo);

                                    pushInitialize();
                                } else {
                                    // A different account, or the first one on this device; its
                                    // ids replace the stored ones.
                                    SessionImpl.getInstance().setCommunityPlayerID(cpid);
                                    SessionImpl.getInstance().setCommunityToken(ctoken);

                                    if (gpid != null && gtoken != null) {
                                        sessionInfo = new SessionInfo(cpid, ctoken, gpid, gtoken);
                                        SessionImpl.getInstance().setPlayerID(gpid);
                                        SessionDataManager.setPlayerID(ActivityManager.getInstance().getActivity(), gpid);
                                        SessionImpl.getInstance().setGameToken(gtoken);
                                    } else {
                                        sessionInfo = new SessionInfo(cpid, ctoken);
                                    }

                                    updateSessionInfo(sessionInfo);

                                    pushInitialize();

                                    // The TCP session connects under this account's token with the
                                    // character saved in preferences, if any.
                                    connectTCPSession();
                                }
                                // A sign-in opened from a tab returns to that tab, which now
                                // passes its login check.
                                if (openTab) {
                                    replaceFragment(currentFragmentIndex);
                                }
                            }
                        } else if (resultCode == 2000) {
                            // Every non-200 result shows the error dialog with that result code.
                            showErrorDialog(false, resultCode);
                        } else {
                            showErrorDialog(false, resultCode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("LoginActivity", e.toString());
                    }

                } else {
                    // All three branches show the dialog with the transport result's code; they
                    // differ only in the log line.
                    if (result.getCode() == 65540) {
                        showErrorDialog(false, result.getCode());
                        Log.d("LoginActivity", "channelSignIn, TIMEOUT");
                    } else if (result.getCode() == 65539) {
                        showErrorDialog(false, result.getCode());
                        Log.d("LoginActivity", "channelSignIn, NETWORK_UNAVAILABLE");
                    } else {
                        showErrorDialog(false, result.getCode());
                        Log.d("LoginActivity", "channelSignIn, HTTP error : " + result.getCode());
                    }
                    Log.d("LoginActivity", "" + result.toString());
                }
            }
        };
        // The settings table's communityAuthUrl takes priority over the written address when the
        // table has one.
        String url = SessionImpl.getInstance().getUrl("communityAuthUrl");

        if (url != null) {
            communityauthurl = url;
        }

        ChannelNetwork.channelSignIn(userData, communityauthurl, communityCode, gameCode, nmCode, cssReq);
    }

    /**
     * Connects the TCP session using the character saved in preferences. "0" is sent for the world
     * and character when none is stored, and for the token when there is no session info.
     */
    private void connectTCPSession() {
        Log.v(TAG, "connectTCPSession");
        // For example, with character "123" saved and no world saved, it sends world "0" and
        // character "123"; with no character saved it sends "0" for both.
        String worldID = "0";
        String characterID = "0";
        String ctoken = "0";
        String characterid = getSelectedCharacterID();
        Log.v(TAG, "characterid = " + characterid);

        // The world is taken only together with a character; a world saved alone is not sent.
        if (!TextUtils.isEmpty(characterid)) {
            worldID = !TextUtils.isEmpty(getWorldId()) ? getWorldId() : "0";
            characterID = characterid;
        }

        Log.v(TAG, "worldId = " + worldID + "characterID = " + characterID);

        // The community token is sent when signed in, "0" otherwise.
        if (sessionInfo != null) {
            ctoken = sessionInfo.getCToken();
        }
        Map<String, Object> userData = new HashMap<>();

        if (!TextUtils.isEmpty(worldID)) userData.put("worldID", worldID);
        if (!TextUtils.isEmpty(characterID)) userData.put("characterID", characterID);

        // The returned code is only logged; the connect's outcome arrives later in onConnected or
        // onReconnect.
        int result = TCPSession.connectWithUserData(userData, ctoken);

        Log.i("TCPSession", "connectWithUserData : " + result);

    }

    /**
     * Signs the talk session in with the game player and game code; its answer comes to
     * onTalkSession as CONNECTED. Without a game player id nothing is sent.
     */
    private void connect() {
        Log.d(TAG, "connect()");
        String playerId;
        if (sessionInfo != null) {
            playerId = sessionInfo.getGPlayerId();
            // An empty game id means the session has only its community half, so the talk session
            // is not signed in.
            if (!TextUtils.isEmpty(playerId)) {
                Map<String, Object> user = new HashMap<>();
                user.put("gamePlayerID", playerId);
                user.put("gameGameCode", gameCode);
                TalkSession.execute(TalkSession.Action.CONNECT, user);
            }
        }
    }

    /**
     * Answers a web view's request for session values with only the requested keys. For example,
     * keys {origin, NMCharacterID} with character 77 saved give {origin=app, NMCharacterID=77},
     * and "commonwebviewCookie" adds the whole session map.
     */
    @Override
    public Map<String, String> onGet(Set<String> keys) {
        Map<String, String> returnMap = new HashMap<>();

        Map<String, String> userData = new HashMap<>();
        if (sessionInfo != null) {
            userData = sessionInfo.getSessionInfoMap();
        }

        // Only keys present in the session map are copied; unknown keys are left out rather than
        // mapped to null.
        for (String key : keys) {
            if (userData.containsKey(key)) {
                returnMap.put(key, userData.get(key));
            }
        }
        // A web view asks for the whole cookie set under this one key.
        boolean all = keys.contains("commonwebviewCookie");
        if (all) {
            returnMap.putAll(userData);
        }

        if ((all || keys.contains("NMCharacterID")) && !TextUtils.isEmpty(getSelectedCharacterID())) {
            returnMap.put("NMCharacterID", getSelectedCharacterID());
        }
        // origin and newTab are fixed answers that tell the web page it runs inside the app.
        if (keys.contains("origin")) {
            returnMap.put("origin", "app");
        }
        if (keys.contains("newTab")) {
            returnMap.put("newTab", "true");
        }

        return returnMap;
    }

    /**
     * Starts the push SDK; on success updatePush registers this account, and on failure an error
     * dialog appears.
     */
    private void pushInitialize(){
        Log.d(TAG, "Push initialize");
        Context context = ActivityManager.getInstance().getApplicationContext();
        initializeListener = new PushImpl.InitializeListener() {
            @Override
            public void onInitialized(com.zalvovan.Result result) {
                if (result.isSuccess()) {
                    Log.d(TAG, "Push initialize success");
                    updatePush();
                }
                else{
                    Log.e(TAG, "pushInitialize ErrorDialog");
                    showErrorDialog(false, result.getCode());
                }
            }
        };

        // The listener is set before initialize, so even an immediate answer reaches it.
        PushImpl.getInstance().setInitializeListener(initializeListener);
        PushImpl.getInstance().initialize(context);
    }

    private void updatePush(){
        if (sessionInfo != null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            // Registers the device for the signed-in account with the "U" argument; nothing
            // happens while signed out.
            PushImpl.getInstance().updatePush(context, "U", sessionInfo.getCPlayerId(), sessionInfo.getCToken());
        }

    }

    /**
     * Turns all three kinds of notification off on the server for the account being signed out;
     * the answer is only logged, whatever its result.
     */
    private void deletePush(){
        if (sessionInfo != null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            Push.setAllowPushNotification(Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, sessionInfo.getCPlayerId(), sessionInfo.getCToken(), new Push.SetAllowPushNotificationListener() {
                @Override
                public void onSet(com.zalvovan.Result result) {
                    Log.d(TAG, "delete push success.");
                }
            });
        }
    }

    /**
     * Runs when the TCP session has signed in. Without a saved character only the talk session
     * connects. With one, a session without a game player is signed out; otherwise the character's
     * profile is fetched if missing, the tab is redrawn after a character change, and the talk
     * session connects.
     */
    @Override
    public void onConnected(String s) {
        Log.i("TCPSession", "MainActivity.onConnected : " + s);
        Log.i(TAG, "TCPSession onConnected");
        if (sessionInfo != null) {
            String characterid = getSelectedCharacterID();
            if (TextUtils.isEmpty(characterid)) {
                Log.v(TAG, "first login");
                // The talk session signs in with the player alone until a character is chosen.
                connect();
            }
            else{
                isRefresh = false;

                // A character saved while the session lacks a game player cannot be used, so the
                // whole sign-in is dropped.
                if (TextUtils.isEmpty(sessionInfo.getGPlayerId())) {
                    logout();
                    replaceFragment(0);
                }
                else {
                    // The profile is fetched once per selection; the answer fills
                    // selectCharacterInfo in onProfile.
                    if (selectCharacterInfo == null) {
                        requestSelectedCharacterInfo();
                    }
                    // The flag is cleared before the tab is redrawn, so a later reconnect with the
                    // same character does not redraw it again.
                    if (characterChanged) {
                        characterChanged = false;

                        replaceFragment(currentFragmentIndex);
                        connect();
                    }
                    else{
                        connect();
                    }
                }
            }
        }
        else {
            Log.e(TAG, "sessionInfo is null. check channel signIn");
            Log.e(TAG, "sessionInfo ErrorDialog");
            // A TCP sign-in without session info shows the error dialog with this fixed code.
            showErrorDialog(false, 100000);
        }
    }

    @Override
    public void onDisconnected() {
        // Only logged; the talk session's own DISCONNECTED clears isConnected.
        Log.i("TCPSession", "onDisconnected");
    }

    /**
     * Accepts exactly "alpha", "dev", "beta" and "real"; an empty or null zone is not valid.
     */
    private boolean isValidZone(String zone) {
        boolean valid = false;
        if (!TextUtils.isEmpty(zone)) {
            if (zone.equals("alpha")) {
                valid = true;
            } else if (zone.equals("dev")) {
                valid = true;
            } else if (zone.equals("beta")) {
                valid = true;
            } else if (zone.equals("real")) {
                valid = true;
            }
        }
        return valid;
    }

    @Override
    public void onReconnect(int count) {
        Log.i("TCPSession", "onReconnect : " + count);
        StringBuilder sb = new StringBuilder();
        sb.append("1 : Socket 연결을 시도 했으나 실패 했음 : 네트워크 상태나 서버 상태를 체크해보아야 합니다\n");
        sb.append("2 : 서버의 SIGN_IN 응답이 성공이 아닌 경우 : 일반적으로 발생 할 수 없습니다\n");
        sb.append("3 : 오프라인 상태. 네트워크를 사용 할 수 없음\n");
        sb.append("4 : 세션 매니저 서버의 응답 값은 받았으나, 성공으로 리턴을 받지 못한 경우 : 게임의 설정 정보가 정상적으로 되어 있는지 확인해 보세요.\n");
        sb.append("5 : 세션 매니저 서버 응답 값을 받지 못한 경우 : 네트워크 문제 일 수 있습니다.\n");
        sb.append("6 : 세션 매니저 서버 응답 값에 호스트나 포트 정보가 없는 경우 : 세션 매니저 서버 응답값을 확인해 봐야 합니\n");
        sb.append("7 : 세션 매니저 서버 응답 값이 기대 값과 다른 경우 : JSON_EXCEPTION\n");
        sb.append("8 : Socket 연결이 해제된 경우 : 네트워크 혹은 세션 서버 문제 일 수 있습니다\n");
        sb.append("9 : 세션 서버로 부터 연결 해제 요청을 받았습니다. 재 연결을 시도 합니다\n");
    }

    // (HOME) 메시지 카운팅
    public void onUpdateMessageCount(Boolean ishave) {
        // The chat button's badge, shown with true and hidden with false. Each received message
        // shows it, and a closed room or a finished sync sets it from the sum of unread counts.
        Log.v(TAG, "onUpdateMessageCount" + ishave);
        if (ishave) {
            ((ImageView) findViewById(R.id.chattingBadge)).setVisibility(View.VISIBLE);
        } else {
            ((ImageView) findViewById(R.id.chattingBadge)).setVisibility(View.GONE);
        }
    }

    @Override
    public void errorDismiss() {

    }

    @Override
    public void serverErrorDismiss() {

    }

    /**
     * Adds the error dialog by tag "Error" with commitAllowingStateLoss, so that network callbacks
     * can show it even after the state is saved; nothing is shown while the activity is finishing.
     */
    public void showErrorDialog(boolean isServer, int errorCode) {
        if (!isFinishing()) {
            ErrorDialog errorDialog = new ErrorDialog();
            Bundle bundle = new Bundle();

            bundle.putBoolean("isServerError", isServer);
            bundle.putInt("errorCode", errorCode);
            errorDialog.setArguments(bundle);
            // The arguments carry whether the error came from the server and its code, for
            // ErrorDialog to choose its text.
            getSupportFragmentManager().beginTransaction().add(errorDialog, "Error").commitAllowingStateLoss();
        }
    }

    /**
     * Returns "" when no zone has been stored, which onCreate treats as a first launch.
     */
    private String getZoneFromSharedPref() {
        SharedPreferences pref = getSharedPreferences(GMC2_SHARED_PREF_KEY, Activity.MODE_PRIVATE);
        String zone = pref.getString(GMC2_ZONE, "");
        return zone;
    }

    /**
     * An empty or null zone is stored as "". The write uses apply, so it finishes in the
     * background.
     */
    private void updateZone(String zone) {
        SharedPreferences pref = getSharedPreferences(GMC2_SHARED_PREF_KEY, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (TextUtils.isEmpty(zone)) {
            editor.putString(GMC2_ZONE, "").apply();
        } else {
            editor.putString(GMC2_ZONE, zone).apply();
        }
    }

    /**
     * Returns null unless both community fields are stored, a community-only SessionInfo when
     * either game field is blank, and a full one otherwise.
     */
    private SessionInfo getSessionInfoFromSharedPref() {
        SharedPreferences pref = getSharedPreferences(AUTH_SHARED_PREF_KEY, Activity.MODE_PRIVATE);
        String cpid = pref.getString(AUTH_CPID, "");
        String ctoken = pref.getString(AUTH_CTOKEN, "");
        String gpid = pref.getString(AUTH_GPID, "");
        String gtoken = pref.getString(AUTH_GTOKEN, "");
        // For example, cpid and ctoken set with gpid set but gtoken blank gives the two-argument
        // SessionInfo, so connectTCPSession still runs but the game id is not restored.
        return ((TextUtils.isEmpty(cpid) || TextUtils.isEmpty(ctoken)) ? null : ((TextUtils.isEmpty(gpid) || TextUtils.isEmpty(gtoken)) ? new SessionInfo(cpid, ctoken) : new SessionInfo(cpid, ctoken, gpid, gtoken)));
    }

    /**
     * Each null or empty field is written as "", which getSessionInfoFromSharedPref reads back as
     * missing.
     */
    private void updateSessionInfo(SessionInfo sessionInfo) {
        if (sessionInfo != null) {
            SharedPreferences pref = getSharedPreferences(AUTH_SHARED_PREF_KEY, Activity.MODE_PRIVATE);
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
            // Written with apply, so a read right after this call in the same process sees the new
            // values from memory.
            editor.apply();
        }
    }

    /**
     * All four keys, and the selected character's, are blanked instead of removed. The next read
     * then returns null because cpid is empty.
     */
    private void removeSessionInfo() {
        SharedPreferences pref = getSharedPreferences(AUTH_SHARED_PREF_KEY, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(AUTH_CPID, "");
        editor.putString(AUTH_CTOKEN, "");
        editor.putString(AUTH_GPID, "");
        editor.putString(AUTH_GTOKEN, "");
        editor.putString(AUTH_CHARACTER_ID, "");
        editor.putString(AUTH_WORLD_ID, "");
        editor.apply();
    }

    /**
     * True only when all four ids are non-empty and both pairs match. A stored session without a
     * game id never counts as the same player.
     */
    private boolean isSamePlayerId(SessionInfo currentSessionInfo, String newCpid, String newGpid) {
        return ((currentSessionInfo != null &&
                !TextUtils.isEmpty(currentSessionInfo.getCPlayerId()) &&
                !TextUtils.isEmpty(currentSessionInfo.getGPlayerId()) &&
                !TextUtils.isEmpty(newCpid) &&
                !TextUtils.isEmpty(newGpid) &&
                currentSessionInfo.getCPlayerId().equals(newCpid) &&
                currentSessionInfo.getGPlayerId().equals(newGpid)));
    }

    /**
     * Asks the platform for the app's zone key. The found zone is stored for the next launch; if
     * it differs from the current one and is valid, it is applied now by re-initializing
     * SessionImpl. A successful switch signs the user out and shows home, and a failed one
     * restores the previous zone. Failures of the request or the parsing are only logged.
     */
    private void getZoneFromGMC2() {
        String version = Utils.getAppVersion(this);
        // The platform's address comes from the app's server setting; the written one is the
        // fallback.
        String server = ConfigurationImpl.getInstance().getServerUrl();
        if (TextUtils.isEmpty(server)) {
            server = "https://api.game-service.example";
        }
        // The request always names the real zone and sends the app version with an "a" before it.
        HttpAsyncTask task = new HttpAsyncTask(
                server + "/v2/commonCs/getKey?serviceCode=" + gameCode + "&gameCode=" + gameCode + "&localeCode=ko_kr&zone=real&version=a" + version,
                "GET");

        task.execute(new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(com.zalvovan.Result result, String data) {
                if (result.isSuccess()) {
                    if (TextUtils.isEmpty(data)) {
                        Log.w(TAG, "getZone failure: response is null or empty");
                        return;
                    }

                    try {
                        final JSONObject dataObj = new JSONObject(data);
                        // The answer is a "result" array of key/value objects; the loop stops at
                        // the first "zone" key.
                        final JSONArray resultArray = dataObj.getJSONArray("result");
                        String strZone = "";

                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject resultObject = resultArray.getJSONObject(i);
                            String strKey = resultObject.getString("key");
                            if (strKey.equals("zone")) {
                                strZone = resultObject.getString("value");
                                break;
                            }
                        }

                        if (TextUtils.isEmpty(strZone)) {
                            Log.w(TAG, "getZone failure: zone is empty");
                            return;
                        } else {
                            // Stored even when the zone turns out invalid; onCreate checks it with
                            // isValidZone on the next launch.
                            updateZone(strZone);
                        }

                        final String currentZone = Configuration.getZone();
                        final String newZone = strZone;
                        // For example, current "real" and answered "beta" switch to beta, while
                        // answered "real" only logs.
                        if (strZone.equals(currentZone)) {
                            Log.i(TAG, "zone is same : " + newZone);
                        } else {
                            Log.i(TAG, "zone is different : " + currentZone + "->" + newZone);

                            if (isValidZone(newZone)) {
                                Configuration.setZone(newZone);
                                SessionImpl.getInstance().initialize(new SessionImpl.InitializeListener() {
                                    @Override
                                    public void onInit(com.zalvovan.Result result) {
                                        if (result.isSuccess()) {
                                            Log.i(TAG, "zone change success");
                                            // A new zone means other servers, so the old sign-in
                                            // is dropped; home is shown unless it is already the
                                            // current tab.
                                            logout();

                                            if (currentFragmentIndex != 0) {
                                                MainActivity.this.replaceFragment(0);
                                            }
                                        } else {
                                            // Goes back to the zone that was in use before the
                                            // failed initialize.
                                            Configuration.setZone(currentZone);
                                            Log.w(TAG, "zone change failure");
                                        }
                                    }
                                });
                            } else {
                                Log.w(TAG, "getZone failure: zone is invalid: " + newZone);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.w(TAG, "getZone failure: json parse error");
                    }
                } else {
                    Log.w(TAG, "getZone failure: http error " + result.getHttpStatusCode());
                }
            }
        });
    }

    /**
     * Compares the installed versionCode with appVersionCode from the settings table. Only
     * updateType "2" shows a dialog, one that offers the store page or later; types "1" and "3"
     * are only logged. For example, installed 15 with latest "17" and type "2" shows the dialog,
     * while latest "abc" only logs the parse error.
     */
    private void checkUpdateVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentCode = info.versionCode;
            String latestVersion = SessionImpl.getInstance().getUrl("appVersionCode");
            if (TextUtils.isEmpty(latestVersion)) {
                Log.w(TAG, "appVersionCode is null or empty");
            } else {
                try {
                    int lastestCode = Integer.parseInt(latestVersion);

                    if (currentCode < lastestCode) {
                        String updateType = SessionImpl.getInstance().getUrl("aUpdateType");
                        if (TextUtils.isEmpty(updateType)) {
                            Log.w(TAG, "updateType is null or empty");
                        } else if (updateType.equals("1")) {
                            // Type "1": a newer version exists but no message is shown.
                            Log.i(TAG, "Not announced");
                        } else if (updateType.equals("2")) {
                            // Type "2": a recommended update, which the user may postpone.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(R.string.recommend_update_message)
                                    .setPositiveButton(R.string.update_app, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Open the store page of the app
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(R.string.update_app_later, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog
                                            Log.d(TAG, "cancel update");
                                        }
                                    });
                            // Create the AlertDialog object and show it
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } else if (updateType.equals("3")) {
                            // Type "3" is logged without a dialog.
                            Log.i(TAG, "Force update popup, not supported this version");
                        } else {
                            Log.w(TAG, "unknown updateType: " + updateType);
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
     * Does not change the button highlight; replaceFragment(1) does that.
     */
    public void replaceForumFragment() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ForumFragment()).commit();
    }

    /**
     * The sign-in screen goes over the current one, so its cancel or a finished sign-in returns there
     * (a tab's sign-in goes on to the tab).
     */
    @Override
    public void replaceLoginFragment() {
        // Cleared here so that a sign-in opened from settings or another screen returns to that
        // screen; replaceFragment sets the flag again after this call for the tabs.
        loginForTab = false;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new LoginFragment()).addToBackStack(null).commit();
    }

    /**
     * The guild of the selected character, "" when there is none.
     */
    @Override
    public String getGuildId() {
        String guildId = selectCharacterInfo == null ? null : selectCharacterInfo.getGuildId();
        return guildId == null ? "" : guildId;
    }

    /**
     * Marks the cancel, so the chat and profile tabs show the guide until a tab button is tapped
     * again.
     */
    @Override
    public void replaceLoginCancelFragment() {
        loginCancel = true;
        replaceLoginGuideFragment();
    }

    @Override
    public void loginFacebook() {
        // The answer comes to onSuccess, onCancel or onError through callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    /**
     * Signs in with Google, after the Play Services resolution dialog when the service needs one.
     */
    @Override
    public void loginGoogle() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || status == ConnectionResult.SERVICE_MISSING
                || status == ConnectionResult.SERVICE_DISABLED) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, status, UPDATE_GOOGLE_PLAY_SERVICE);
            if (dialog != null) {
                dialog.show();
            }
            return;
        }
        // Clearing ExplicitSignOut lets onStart try a silent Google sign-in on later launches.
        getSharedPreferences("GoogleAuth", MODE_PRIVATE).edit().putBoolean("ExplicitSignOut", false).commit();
        // Only one channel stays signed in at a time.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        googleSignIn();
    }

    /**
     * A Facebook sign-in signs Google out, which also sets ExplicitSignOut, so later launches take
     * the Facebook path in onStart; the token then goes to the community server under channel code
     * "1".
     */
    @Override
    public void onSuccess(LoginResult loginResult) {
        String token = loginResult.getAccessToken().getToken();
        googleSignOut();
        Map<String, String> additionalParams = new HashMap<>();
        additionalParams.put("channelAccessToken", token);
        channelSignIn("1", additionalParams);
    }

    /**
     * A user cancel of the Facebook login shows nothing.
     */
    @Override
    public void onCancel() {
    }

    /**
     * A Facebook error shows the error dialog with a fixed code, unlike a cancel.
     */
    @Override
    public void onError(FacebookException error) {
        Log.d(TAG, "facebook login error : " + error);
        showErrorDialog(false, 65538);
    }

    /**
     * The settings screen's sign-in opens the sign-in screen over it.
     */
    @Override
    public void channelSignIn() {
        replaceLoginFragment();
    }

    /**
     * The settings screen's sign-out goes through the confirm dialog of onLogout.
     */
    @Override
    public void channelSignOut() {
        onLogout();
    }

    /**
     * 4000 signed out, 4001 Google, 4002 Facebook: the channel of the last sign-in (1 Facebook, 5
     * Google) while a sign-in is kept.
     */
    @Override
    public int getSignedInChannel() {
        if (!checkLogin()) {
            return 4000;
        }
        // For example, a kept sign-in whose last channel was 5 returns 4001; a sign-in restored
        // from preferences before any channel code was saved reads 0 and returns 4000.
        int channel = getSharedPreferences("LoginActivity", MODE_PRIVATE).getInt("channel_code", 0);
        return channel == 5 ? 4001 : channel == 1 ? 4002 : 4000;
    }

    /**
     * The talk server's chat push switch of the account; TalkAppSupport answers on its listener.
     */
    @Override
    public void getChattingPushOnOff() {
        TalkAppSupport.execute(TalkAppSupport.Action.GET_CHATTING_PUSH_ON_OFF, new HashMap<String, Object>());
    }

    /**
     * The switch goes to the talk server as receiveChattingPush; the answer arrives on the
     * TalkAppSupport listener.
     */
    @Override
    public void setChattingPushOnOff(boolean isOn) {
        Map<String, Object> params = new HashMap<>();
        params.put("receiveChattingPush", isOn);
        TalkAppSupport.execute(TalkAppSupport.Action.SET_CHATTING_PUSH_ON_OFF, params);
    }

    /**
     * The store's latest version of the app, from the server's settings.
     */
    @Override
    public String getNewVersionName() {
        String version = SessionImpl.getInstance().getUrl("appVersionName");
        // Without the setting, the current version is returned, so the screen sees no newer one.
        return version == null ? getCurrentVersionName() : version;
    }

    @Override
    public String getCurrentVersionName() {
        return Utils.getAppVersion(this);
    }

    /**
     * Reports the sanction from the last selected-character profile; before that profile arrives
     * it is the state of a fresh BlockInfo.
     */
    @Override
    public boolean isBlocked() {
        return blockInfo.isBlocked();
    }

    /**
     * Opens the character picker (CharacterSelectActivity) with the current character's id.
     */
    @Override
    public void startSelectCharacterActivity() {
        // Does nothing while signed out; the picker's result comes back in case 1 of
        // onActivityResult.
        if (sessionInfo == null) {
            Log.v(TAG, "sessioninfo is null");
        } else {
            Intent intent = new Intent();
            intent.putExtra("currentCharacter", getSelectedCharacterID());
            intent.putExtra("cpid", sessionInfo.getCPlayerId());
            intent.putExtra("gpid", sessionInfo.getGPlayerId());
            intent.setClass(MainActivity.this, CharacterSelectActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * The selected character's profile, from the profile API; null until it has come.
     */
    public CharacterProfileInfo getSelectedCharacterProfileInfo() {
        return selectCharacterInfo;
    }

    /**
     * Asks the profile API for the selected character and keeps its profile in selectCharacterInfo.
     */
    private void requestSelectedCharacterInfo() {
        // The answer comes to onProfile, which knows it by its calledBy.
        Profile.setProfileListener(profileListener);
        Map<String, Object> params = new HashMap<>();
        params.put("playerId", getGamePlayerID());
        params.put("characterId", getSelectedCharacterID());
        params.put("calledBy", "selectedCharacter");
        Profile.execute(Profile.Action.GET_CHARACTER, params);
    }

    @Override
    public String getWorldId() {
        // The world and character ids are read from preferences on each call; they, not the fields
        // of sessionInfo, decide which character's chat rows and requests are used. Both are ""
        // when nothing is saved.
        return getSharedPreferences(AUTH_SHARED_PREF_KEY, MODE_PRIVATE).getString(AUTH_WORLD_ID, "");
    }

    @Override
    public String getSelectedCharacterID() {
        return getSharedPreferences(AUTH_SHARED_PREF_KEY, MODE_PRIVATE).getString(AUTH_CHARACTER_ID, "");
    }

    @Override
    public String getGamePlayerID() {
        // "" while signed out or when the session has no game half, which the chat keys then use
        // as they stand.
        return sessionInfo == null || sessionInfo.getGPlayerId() == null ? "" : sessionInfo.getGPlayerId();
    }

    @Override
    public String getNickname() {
        // "" until the selected character's profile has arrived.
        return selectCharacterInfo == null || selectCharacterInfo.getNickname() == null ? "" : selectCharacterInfo.getNickname();
    }

    /**
     * No menu's web page shows the floating back button.
     */
    @Override
    public boolean isBnsFloatingBackButton(int num) {
        return false;
    }

    /**
     * Opens the chat's room list as a tab screen, with no back stack entry.
     */
    public void replaceChattingFragment(){
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ChattingFragment chattingFragment = new ChattingFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, chattingFragment);
        fragmentTransaction.commit();

        // After a maintenance failure, the character's profile is asked for again, since the
        // earlier attempt may have come before the servers were back.
        if(isMaintenance && sessionInfo != null) {
            requestSelectedCharacterInfo();
        }
    }

    /**
     * The room screen goes onto the back stack after the stack is cleared, so Back from the room
     * returns to the tab screen that was in the container.
     */
    public void replaceChatMessageFragment(Bundle bundle){
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ChattingMessageFragment chattingMessageFragment = new ChattingMessageFragment();
        chattingMessageFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, chattingMessageFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Opens the notification's room only when it is safe to change screens and the room belongs to
     * the user. Otherwise the tag is kept, so the next finished sync tries again.
     */
    private void openChatRoomByPush() {
        Log.d("MainActivity", "openChatRoomByPush");
        if (pushRoomTag != null) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Three outcomes: a room screen already visible leaves everything as it is; a
            // signed-in, unsanctioned user whose local data knows the room gets the room opened;
            // anything else only logs.
            if (currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible()) {
                Log.d(TAG, "currentFragment is chaatingMessageFragment");
            } else if (!getSupportFragmentManager().isStateSaved() && checkLogin() && !blockInfo.isBlocked()
                    && !TextUtils.isEmpty(dataManager.getMyRoomInfo(pushRoomTag, getGamePlayerID(), getSelectedCharacterID()).getRoomTag())) {
                Log.d("MainActivity", "pushRoomTag : " + pushRoomTag);
                Talk.TalkRoomID talkRoomID = roomID(pushRoomTag);
                // The tag is cleared before the screens change, so a later sync or intent does not
                // open the same room twice.
                pushRoomTag = null;
                replaceFragment(2);
                // Back returns to the screen that replaceFragment(2) set up.
                onMoveChattingMessageFragment(talkRoomID);
            } else {
                Log.d("MainActivity", "pushRoomTag is not a room of the chat that is open to the user.");
            }
        } else {
            Log.d("MainActivity", "pushRoomTag is null.");
        }
    }

    /**
     * Another sign-in took this character. The saved character ID is cleared, so no later call
     * writes into the old character's chat data. The dialog can't be cancelled, so the user must go
     * back to character select.
     */
    private void noticeOtherSignIn() {
        selectCharacterInfo = null;

        SharedPreferences sp = getSharedPreferences(AUTH_SHARED_PREF_KEY, MODE_PRIVATE);
        sp.edit().putString(AUTH_CHARACTER_ID, "").commit();

        // With the character cleared, the TCP session reconnects as the player alone ("0"
        // character), and onConnected then signs the talk session in without one.
        connectTCPSession();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.character_select_duplicate))
                .setMessage(R.string.character_select_dupl_notice_other)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSelectCharacterActivity();
                    }
                }).create().show();
    }

    /**
     * Same reset as noticeOtherSignIn, but it also drops the talk session before the TCP session is
     * reconnected.
     */
    private void deleteCharacterNotice(){
        selectCharacterInfo = null;

        SharedPreferences sp = getSharedPreferences(AUTH_SHARED_PREF_KEY, MODE_PRIVATE);
        sp.edit().putString(AUTH_CHARACTER_ID, "").commit();

        // The talk session is dropped first because it still belongs to the deleted character.
        TalkSession.execute(TalkSession.Action.DISCONNECT, new HashMap<String, Object>());

        connectTCPSession();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.character_delete_message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSelectCharacterActivity();
                    }
                }).create().show();
    }

    /**
     * Launches the named package if the package manager finds it; otherwise opens its store page
     * through a market: view intent.
     */
    private void isAppInstalled(String packageName) {

        boolean isAppInstalled = appInstalledOrNot(packageName);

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

    /**
     * True only when every entry of permissions is held; it stops at the first one that
     * checkSelfPermission reports as PERMISSION_DENIED (-1).
     */
    private boolean hasPermissions() {
        boolean result = true;
        for (String item : permissions) {
            result = (ContextCompat.checkSelfPermission(this, item) != -1);
            if (!result)
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The fragments get their own requests' answers through the activity.
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        switch (permsRequestCode) {
            // On a denial from API 23 on, the toast depends on how often the user has denied
            // before.
            case PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0) {
                    boolean granted1 = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    // This reads grantResults[1] whenever the array is non-empty, so a
                    // one-permission request under this code would throw
                    // ArrayIndexOutOfBoundsException. The permissions field must keep at least two
                    // entries.
                    boolean granted2 = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                    if (granted1 && granted2) {
                        if (onRequestPermissionsListener != null) {
                            onRequestPermissionsListener.onRequestPermissionsResult(PERMISSION_REQUEST_CODE, true);
                        }
                    } else {
                        if (onRequestPermissionsListener != null) {
                            onRequestPermissionsListener.onRequestPermissionsResult(PERMISSION_REQUEST_CODE, false);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!granted1 || !granted2) {
                                Log.d(TAG, "permission");
                                SharedPreferences pref = getSharedPreferences(PERMISSION_SHARED_PREF_KEY, Activity.MODE_PRIVATE);
                                // For example, a first denial finds count 0, shows the first toast
                                // and stores 1; every later denial shows the second toast and adds
                                // one more.
                                int count = pref.getInt(PERMISSION_WRITE_EXTERNAL_STORAGE_COUNT, 0);
                                if (count == 0) {
                                    Toast.makeText(getApplicationContext(), R.string.required_permission_play_video_1, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.required_permission_play_video_2, Toast.LENGTH_SHORT).show();
                                }
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putInt(PERMISSION_WRITE_EXTERNAL_STORAGE_COUNT, count + 1).apply();
                            }
                        }
                    }
                }
            }

            // The break keeps the storage case from falling through into the cases below.
            break;

            // The camera's permission for a capture of the chat (requestMediaSelection).
            case REQUEST_IMAGE_CAPTURE:
            case REQUEST_VIDEO_CAPTURE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && mediaOptions != null) {
                    // The permission request code maps back to the attach menu's file type: 4 - 2
                    // = 2 (camera photo) and 5 - 2 = 3 (camera video). With the permission now
                    // held, requestMediaSelection starts the capture.
                    requestMediaSelection(mediaOptions, permsRequestCode - REQUEST_TAKE_IMAGE);
                }
                break;

            case PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("ABC", "permission was granted");
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    startActivityForResult(intent, REQUEST_QR_CODE);

                } else {
                    Log.d("ABC", "permission denied");
                }
                // Returns after starting the scan or logging the denial; this is the last case.
                return;
            }

        }
    }

    /* ---------------------------------------------------------------------------------------------
     * The chat: the screens' requests (InteractionListener), the SDK's answers turned into the
     * screens' broadcasts (DataCallbacks), the local data (DataManager) and the history sync.
     * ------------------------------------------------------------------------------------------- */

    private final Profile.ProfileListener profileListener = new Profile.ProfileListener() {
        // The activity's single profile listener. onResume and requestSelectedCharacterInfo set
        // this same object again after the character picker has replaced it.
        @Override
        public void onReceived(int action, Map<String, Object> params) {
            onProfile(action, params);
        }
    };

    /**
     * Connects each SDK module's static listener to one handler here. onDestroy removes all six.
     */
    private void registerTalkListeners() {
        Talk.setTalkListener(new Talk.TalkListener() {
            @Override
            public void onReceived(int messageType, Map<String, Object> messages) {
                onTalk(messageType, messages);
            }
        });
        TalkSession.setTalkSessionListener(new TalkSession.TalkSessionListener() {
            @Override
            public void onReceived(int action, Map<String, Object> result) {
                onTalkSession(action, result);
            }
        });
        TalkAppSupport.setTalkAppSupportListener(new TalkAppSupport.TalkAppSupportListener() {
            @Override
            public void onReceived(int action, Map<String, Object> params) {
                onTalkAppSupport(action, params);
            }
        });
        TalkConfiguration.setTalkConfigurationListener(new TalkConfiguration.TalkConfigurationListener() {
            @Override
            public void onReceived(int action, Map<String, Object> result) {
                onTalkConfiguration(action, result);
            }
        });
        TalkContent.setTalkContentListener(new TalkContent.TalkContentListener() {
            @Override
            public void onReceived(int action, Map<String, Object> result) {
                onTalkContent(action, result);
            }
        });
        Profile.setProfileListener(profileListener);
    }

    /** A value of the settings table, "" when it has none. */
    private static String setting(String key) {
        String value = SessionImpl.getInstance().getUrl(key);
        return value == null ? "" : value;
    }

    /** A request's map: its keys and values, in pairs. */
    private static Map<String, Object> params(Object... keysAndValues) {
        // Takes keys and values in turn, so it needs an even count of arguments with String keys.
        // For example, params("a", 1, "b", true) gives {a=1, b=true}.
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    private static Talk.TalkRoomID roomID(String roomTag) {
        // Only the tag is set; the talk SDK identifies the room by its tag.
        Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
        talkRoomID.setRoomTag(roomTag);
        return talkRoomID;
    }

    private static boolean isSuccess(Map<String, Object> map) {
        // False when the result is missing or not a Result, so a malformed answer counts as a
        // failure.
        return map.get("result") instanceof Result && ((Result) map.get("result")).isSuccess();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> listOf(Map<String, Object> map, String key) {
        // An absent or non-list value gives an empty list. The elements are cast without any
        // check.
        return map.get(key) instanceof List ? (List<T>) map.get(key) : new ArrayList<T>();
    }

    /** The request's sequence in an answer; the SDK's local reads give it as a long. */
    private static int sequenceOf(Map<String, Object> map) {
        // 0 when the answer has no number; a long such as 7L becomes 7.
        return map.get("sequence") instanceof Number ? ((Number) map.get("sequence")).intValue() : 0;
    }

    /**
     * The tag of the 1:1 room of two characters: the prefix and the two character ids in string
     * order, joined by "_" (the chat screens take the part after the first "_" apart the same way).
     */
    private static String privateRoomTag(String characterId, String otherCharacterId) {
        // The ids are compared as strings, not as numbers. For example, "200" and "1000" give
        // "private_1000_200", because "1000" sorts before "200"; both sides build the same tag
        // whichever of them starts.
        boolean first = characterId.compareTo(otherCharacterId) < 0;
        return PRIVATE_ROOM_TAG_PREFIX + "_" + (first ? characterId : otherCharacterId) + "_" + (first ? otherCharacterId : characterId);
    }

    /**
     * Handles the talk session's sign-in answer, its disconnect and the socket's state changes.
     */
    private void onTalkSession(int action, Map<String, Object> map) {
        switch (action) {
            case TalkSession.TalkSessionListener.CONNECTED:
                // A successful sign-in carries the ids of the rooms the user is in, which
                // onTalkSignedIn uses to clean up the local room rows.
                if (isSuccess(map)) {
                    isConnected = true;
                    onTalkSignedIn(listOf(map, "talkRoomIDList"));
                } else {
                    Result result = (Result) map.get("result");
                    Log.e(TAG, "talk sign-in failed: " + result);
                    // Server maintenance
                    if (result != null && (result.getDetailCode() == 10800 || result.getDetailCode() == 10801 || result.getDetailCode() == 10802)) {
                        isMaintenance = true;
                        showErrorDialog(true, result.getDetailCode());
                    }
                }
                break;
            // Only the flag changes; the local chat data stays for the next sign-in.
            case TalkSession.TalkSessionListener.DISCONNECTED:
                isConnected = false;
                break;
            case TalkSession.TalkSessionListener.CHANGED_STATE:
                // The socket came back after a drop: the talk session signs in again if it was in.
                if (Integer.valueOf(TalkSession.TalkSessionState.SESSION_CONNECTED).equals(map.get("state")) && isConnected) {
                    connect();
                }
                break;
        }
    }

    /**
     * After the talk sign-in: the profile pictures' place, the block list, this device for the chat
     * pushes, the rooms left elsewhere dropped, the full history sync and the friends' and
     * online-state timers.
     */
    private void onTalkSignedIn(List<Talk.TalkRoomID> joinedRoomIDs) {
        // Where the profile pictures are: asked now that the settings table has come.
        UrlManager.getInstance().init();
        // The meta file (a newer version than the bundled one) and the emoticon sets that the settings
        // table names; without them the bundled files stay.
        Map<String, String> meta = new HashMap<>();
        // An empty setting is sent as "" when the settings table lacks it.
        meta.put("version", setting("metaVersion"));
        meta.put("jsonPath", setting("metaJsonPath"));
        MetaDataManager.getInstance().updateMeta(new JSONObject(meta));
        MetaDataManager.getInstance().updateEmoticonInfo(setting("emoticonInfoUrl"));
        // The answer refills blockUserSet in onTalkConfiguration.
        TalkConfiguration.execute(TalkConfiguration.Action.GET_BLOCK_USERS, new HashMap<String, Object>());
        // "forced" registers this device for the player even if another device held the
        // registration.
        TalkAppSupport.execute(TalkAppSupport.Action.REGISTER_DEVICE, params("gamePlayerID", getGamePlayerID(), "forced", true));

        // The notice room is never in the talk server's list, so it is added here to keep its
        // local rows.
        Set<String> joined = new HashSet<>();
        joined.add(NOTICE_ROOM_TAG);
        for (Talk.TalkRoomID talkRoomID : joinedRoomIDs) {
            joined.add(talkRoomID.getRoomTag());
        }
        // Removes the local rows of rooms left on other devices; DataManager then calls
        // onDeleteNotJoinedRoom, which refreshes the room list.
        dataManager.deleteMyRoomInfoNotIn(joined, getGamePlayerID(), getSelectedCharacterID());
        // The character may have changed: its friends come with its rooms.
        partners.clear();

        // The sync starts over before the guild and 1:1 room lists are asked for. Their answers
        // feed initGuild and then init with initNotice.
        chatDataSyncManager.init();
        // The guild room ids come back in RESPONSE_JOINED_TALK_ROOM_IDS.
        Talk.execute(Talk.Action.REQUEST_JOINED_TALK_ROOM_IDS, params("roomType", Talk.RoomType.GUILD));
        TalkAppSupport.execute(TalkAppSupport.Action.REQUEST_SIMPLE_TALK_ROOMS, params("roomType", Talk.RoomType.PRIVATE));

        try {
            // A settings value that is not a number of minutes leaves the timers off but still
            // lets the rest of the sign-in finish.
            syncManager.init();
        } catch (NumberFormatException e) {
            Log.w(TAG, "friendInfoSync / onlineOfflineInfoSync are not minutes: " + e);
        }
    }

    /**
     * Turns the talk module's events into local rows and screen broadcasts. Rooms in roomsToOpen
     * open as soon as the user is known to be in them.
     */
    private void onTalk(int action, Map<String, Object> map) {
        switch (action) {
            case Talk.TalkListener.CREATED:
            case Talk.TalkListener.JOINED: {
                Talk.TalkRoom talkRoom = (Talk.TalkRoom) map.get("talkRoom");
                Talk.TalkRoomID failed = (Talk.TalkRoomID) map.get("talkRoomID");
                Result result = (Result) map.get("result");
                // A room the user created or joined is stored with the user's own info from the
                // answer.
                if (isSuccess(map) && talkRoom != null && talkRoom.getTalkRoomID() != null) {
                    storeTalkRooms(Arrays.asList(talkRoom), true);
                    // Opens the room only when isJoinedRoom asked for it; a join or create from
                    // anywhere else stays on its screen.
                    if (roomsToOpen.remove(talkRoom.getTalkRoomID().getRoomTag())) {
                        onMoveChattingMessageFragment(talkRoom.getTalkRoomID());
                    }
                } else if (failed != null && roomsToOpen.contains(failed.getRoomTag()) && result != null) {
                    // For example, a CREATED failure with 10213 sends a JOIN; that join's JOINED
                    // answer then opens the room. Any other failure drops the room from
                    // roomsToOpen.
                    if (action == Talk.TalkListener.CREATED && result.getDetailCode() == 10213) {
                        // ROOM_ALREADY_EXISTS: the 1:1 room was made before; the user joins it again.
                        Talk.execute(Talk.Action.JOIN, params("talkRoomID", failed));
                    } else if (action == Talk.TalkListener.JOINED && result.getDetailCode() == 10209) {
                        // ALREADY_JOINED: only this device lacks the room.
                        talkRequestTalkRooms(Arrays.asList(failed));
                    } else {
                        roomsToOpen.remove(failed.getRoomTag());
                    }
                }
                break;
            }
            case Talk.TalkListener.RECEIVED_CREATED: {
                Talk.TalkRoom talkRoom = (Talk.TalkRoom) map.get("talkRoom");
                if (talkRoom != null) {
                    // Made with the user in it by another member: the answer's own info is the maker's.
                    storeTalkRooms(Arrays.asList(talkRoom), false);
                    // The room list shows it after the rows are written (one queue).
                    dataRequestJoinedRoomInfos();
                }
                break;
            }
            // Another member's join adds an unread message. The user's own join stores the room
            // with the join message as both its last and last read message, so it starts with
            // nothing unread.
            case Talk.TalkListener.RECEIVED_JOINED: {
                Talk.TalkRoom talkRoom = (Talk.TalkRoom) map.get("talkRoom");
                Talk.TalkMessage talkMessage = (Talk.TalkMessage) map.get("talkMessage");
                if (talkRoom != null && talkRoom.getTalkRoomID() != null && talkMessage != null) {
                    Talk.TalkUser joined = talkMessage.getUser();
                    // The user's own join also arrives here, because the talk server tells the
                    // joiner as well.
                    if (joined != null && getSelectedCharacterID().equals(joined.getCharacterID())) {
                        // The user is in the room from its join on (the talk server tells the joiner too).
                        MyRoomInfo myRoomInfo = myRoomInfoOf(talkRoom, false);
                        myRoomInfo.setLastTalkMessage(talkMessage);
                        myRoomInfo.setLastReadMessageIndex(talkMessage.getIndex());
                        storeTalkRooms(Arrays.asList(talkRoom), null);
                        dataManager.updateMyRoomInfoList(getGamePlayerID(), getSelectedCharacterID(), Arrays.asList(myRoomInfo));
                    } else {
                        storeTalkRooms(Arrays.asList(talkRoom), null);
                        receivedMessage(talkRoom.getTalkRoomID(), talkMessage);
                    }
                    DataCallbacks.getInstance().onReceivedJoined(talkRoom, talkMessage);
                }
                break;
            }
            // The user's own leave removes the room's rows and messages, then the screens are
            // told.
            case Talk.TalkListener.LEAVED: {
                Talk.TalkRoomID talkRoomID = (Talk.TalkRoomID) map.get("talkRoomID");
                if (isSuccess(map) && talkRoomID != null) {
                    leftRoom(talkRoomID.getRoomTag());
                    DataCallbacks.getInstance().onLeaved(talkRoomID);
                }
                break;
            }
            case Talk.TalkListener.RECEIVED_LEAVED: {
                Talk.TalkRoomID talkRoomID = (Talk.TalkRoomID) map.get("talkRoomID");
                Talk.TalkMessage talkMessage = (Talk.TalkMessage) map.get("talkMessage");
                Talk.TalkUser leaver = talkMessage == null ? null : talkMessage.getUser();
                if (talkRoomID == null) {
                    break;
                }
                // The leaver is the user: the room is dropped, as with an own leave.
                if (leaver != null && getSelectedCharacterID().equals(leaver.getCharacterID())) {
                    // Taken out of the room by someone else.
                    leftRoom(talkRoomID.getRoomTag());
                } else {
                    if (leaver != null) {
                        dataManager.deleteJoinMember(talkRoomID, leaver);
                    }
                    receivedMessage(talkRoomID, talkMessage);
                }
                DataCallbacks.getInstance().onReceivedLeaved(talkRoomID, talkMessage);
                break;
            }
            // A successful send removes the temp message and sets the room's last message. A
            // failure keeps the temp message with a retry state. mediaSends.remove both checks and
            // forgets the sequence, so each send's sequence is looked at once.
            case Talk.TalkListener.SENT: {
                int sequence = sequenceOf(map);
                Talk.TalkRoomID talkRoomID = (Talk.TalkRoomID) map.get("talkRoomID");
                Talk.TalkMessage talkMessage = (Talk.TalkMessage) map.get("talkMessage");
                if (isSuccess(map) && talkRoomID != null && talkMessage != null) {
                    mediaSends.remove(sequence);
                    // true marks the number as a send sequence; the screens' own deletes pass a
                    // temp message's index with false.
                    dataManager.deleteTempMessage(talkRoomID.getRoomTag(), getGamePlayerID(), getSelectedCharacterID(), sequence, true);
                    dataManager.updateMyRoomInfoLastTalkMessage(talkRoomID.getRoomTag(), getGamePlayerID(), getSelectedCharacterID(), talkMessage);
                    DataCallbacks.getInstance().onSent(sequence, talkRoomID, talkMessage);
                } else {
                    // The server refused it: the message stays, failed, with its retry menu, which
                    // sends a text again (2) and uploads a photo or video again from the device (4).
                    dataManager.updateTempMessageState(getGamePlayerID(), getSelectedCharacterID(), sequence, mediaSends.remove(sequence) ? 4 : 2);
                }
                break;
            }
            // A chat message counts as unread before the screens are told about it.
            case Talk.TalkListener.RECEIVED_TALK_MESSAGE: {
                Talk.TalkRoomID talkRoomID = (Talk.TalkRoomID) map.get("talkRoomID");
                Talk.TalkMessage talkMessage = (Talk.TalkMessage) map.get("talkMessage");
                if (talkRoomID != null && talkMessage != null) {
                    receivedMessage(talkRoomID, talkMessage);
                    DataCallbacks.getInstance().onReceivedTalkMessage(talkRoomID, talkMessage);
                }
                break;
            }
            case Talk.TalkListener.RECEIVED_NOTICE_MESSAGE: {
                Talk.TalkMessage talkMessage = (Talk.TalkMessage) map.get("talkMessage");
                if (talkMessage != null) {
                    // Notices are stored and broadcast under the local notice room's tag.
                    receivedMessage(roomID(NOTICE_ROOM_TAG), talkMessage);
                    DataCallbacks.getInstance().onReceivedTalkMessage(roomID(NOTICE_ROOM_TAG), talkMessage);
                }
                break;
            }
            // The guild part of the sync starts from these room ids.
            case Talk.TalkListener.RESPONSE_JOINED_TALK_ROOM_IDS: {
                List<Talk.TalkRoomID> guildRooms = listOf(map, "talkRoomIDList");
                chatDataSyncManager.initGuild(guildRooms);
                break;
            }
            // Stores the rooms and, for each one, gives the sync its newest message index on the
            // server and the last index saved locally. For example, 120 and 100 leave the sync to
            // decide what to fetch. A room waiting in roomsToOpen opens here.
            case Talk.TalkListener.RESPONSE_TALK_ROOMS: {
                int sequence = sequenceOf(map);
                List<Talk.TalkRoom> talkRooms = listOf(map, "talkRoomList");
                storeTalkRooms(talkRooms, true);
                for (Talk.TalkRoom talkRoom : talkRooms) {
                    if (talkRoom == null || talkRoom.getTalkRoomID() == null) {
                        continue;
                    }
                    String roomTag = talkRoom.getTalkRoomID().getRoomTag();
                    // A room without messages reports 0 as its newest index.
                    long latestIndex = talkRoom.getLastTalkMessage() == null ? 0 : talkRoom.getLastTalkMessage().getIndex();
                    long savedIndex = dataManager.getMyRoomInfo(roomTag, getGamePlayerID(), getSelectedCharacterID()).getLastSavedMessageIndex();
                    chatDataSyncManager.responseTalkRooms(talkRoom.getTalkRoomID(), sequence, latestIndex, savedIndex);
                    if (roomsToOpen.remove(roomTag)) {
                        onMoveChattingMessageFragment(talkRoom.getTalkRoomID());
                    }
                }
                break;
            }
            // The sync is told which range came back; the screens get the messages even when the
            // room id is missing.
            case Talk.TalkListener.RESPONSE_TALK_MESSAGES: {
                int sequence = sequenceOf(map);
                Talk.TalkRoomID talkRoomID = (Talk.TalkRoomID) map.get("talkRoomID");
                List<Talk.TalkMessage> messages = listOf(map, "talkMessageList");
                // An empty list gives -1 for both ends.
                if (talkRoomID != null) {
                    chatDataSyncManager.responseTalkMessages(talkRoomID, sequence, firstIndex(messages), lastIndex(messages));
                }
                DataCallbacks.getInstance().onResponseTalkMessages(sequence, talkRoomID, messages);
                break;
            }
            // Only the push switch is saved locally; the screens get the whole room.
            case Talk.TalkListener.MODIFIED_TALK_ROOM_MY_INFO: {
                Talk.TalkRoom talkRoom = (Talk.TalkRoom) map.get("talkRoom");
                if (isSuccess(map) && talkRoom != null && talkRoom.getTalkRoomID() != null && talkRoom.getMyInfo() != null) {
                    dataManager.updateMyRoomInfoIsPush(talkRoom.getTalkRoomID().getRoomTag(), getGamePlayerID(), getSelectedCharacterID(), talkRoom.getMyInfo().isReceivePush());
                    DataCallbacks.getInstance().onModifiedTalkRoomMyInfo(talkRoom);
                }
                break;
            }
            case Talk.TalkListener.SEARCHED_MESSAGES:
                // The search's direction tells the screen which way to step over a blocked hit.
                DataCallbacks.getInstance().onSearchedMessages((Talk.TalkRoomID) map.get("talkRoomID"), listOf(map, "talkMessageList"),
                        Boolean.TRUE.equals(map.get("forwardOrder")));
                break;
        }
    }

    /**
     * The smallest index, or -1 for an empty list. For example, indexes 5, 3 and 9 give 3.
     */
    private static long firstIndex(List<Talk.TalkMessage> messages) {
        long first = -1;
        for (Talk.TalkMessage message : messages) {
            first = first == -1 ? message.getIndex() : Math.min(first, message.getIndex());
        }
        return first;
    }

    /**
     * The largest index, or -1 for an empty list. For example, indexes 5, 3 and 9 give 9.
     */
    private static long lastIndex(List<Talk.TalkMessage> messages) {
        long last = -1;
        for (Talk.TalkMessage message : messages) {
            last = Math.max(last, message.getIndex());
        }
        return last;
    }

    /** A message that came to a room: its last message, one more unread, the chat button's badge. */
    private void receivedMessage(Talk.TalkRoomID talkRoomID, Talk.TalkMessage talkMessage) {
        // A message marked blocked changes neither the room's last message nor its unread count.
        if (talkMessage == null || talkMessage.isBlocked()) {
            return;
        }
        String roomTag = talkRoomID.getRoomTag();
        MyRoomInfo myRoomInfo = dataManager.getMyRoomInfo(roomTag, getGamePlayerID(), getSelectedCharacterID());
        dataManager.updateMyRoomInfoLastTalkMessage(roomTag, getGamePlayerID(), getSelectedCharacterID(), talkMessage);
        // The count is read before the last-message update and written back plus one; for example,
        // 4 unread becomes 5.
        dataManager.updateMyRoomInfoUnreadMessageCount(roomTag, getGamePlayerID(), getSelectedCharacterID(), myRoomInfo.getUnreadMessageCount() + 1);
        onUpdateMessageCount(true);
    }

    /** The user is no longer in the room: its rows and its messages go. */
    private void leftRoom(String roomTag) {
        // Dropping the partner entry also removes the room's other member from the friends list.
        dataManager.deleteMyRoomInfo(roomTag, getGamePlayerID(), getSelectedCharacterID());
        TalkAppSupport.clearMessage(roomTag);
        partners.remove(roomTag);
    }

    /**
     * Writes rooms the talk server gave: their own data and members (as ChattingRoomFragment.makeRoomInfo
     * maps them) and, unless ownInfo is null, the user's own view of each; a notification's own info
     * is its actor's, so false leaves it out. A 1:1 room's other member is a friend, whose profile
     * also names the room.
     */
    private void storeTalkRooms(List<Talk.TalkRoom> talkRooms, Boolean ownInfo) {
        // Rooms without an id are skipped; the rest are written in three batches: rooms, members
        // and the user's own views.
        List<RoomInfo> roomInfos = new ArrayList<>();
        List<MyRoomInfo> myRoomInfos = new ArrayList<>();
        boolean friends = false;
        for (Talk.TalkRoom talkRoom : talkRooms) {
            if (talkRoom == null || talkRoom.getTalkRoomID() == null) {
                continue;
            }
            String roomTag = talkRoom.getTalkRoomID().getRoomTag();
            RoomInfo roomInfo = new RoomInfo();
            roomInfo.setRoomTag(roomTag);
            roomInfo.setWorldID(talkRoom.getWorldID());
            roomInfo.setRoomName(talkRoom.getRoomName());
            roomInfo.setRoomType(talkRoom.getRoomType());
            // The picture is left blank here; nameRooms fills it from the partner's profile.
            roomInfo.setImageUrl("");
            roomInfo.setExtraData(talkRoom.getExtraData());
            roomInfos.add(roomInfo);
            // A null ownInfo keeps the user's existing view of the room, with its unread count and
            // read index, untouched.
            if (ownInfo != null) {
                myRoomInfos.add(myRoomInfoOf(talkRoom, ownInfo));
            }

            if (talkRoom.getRoomType() == Talk.RoomType.PRIVATE && talkRoom.getJoinedMemberList() != null) {
                for (Talk.TalkUser member : talkRoom.getJoinedMemberList()) {
                    // Every member other than the selected character becomes the partner; in a 1:1
                    // room that is the one other member.
                    if (!getSelectedCharacterID().equals(member.getCharacterID())) {
                        partners.put(roomTag, member);
                        friends = true;
                    }
                }
            }
        }
        dataManager.updateRoomInfoList(roomInfos);
        dataManager.updateJoinMemberList(talkRooms);
        dataManager.updateMyRoomInfoList(getGamePlayerID(), getSelectedCharacterID(), myRoomInfos);
        // A new or updated partner refreshes the friends list, whose profiles then name the rooms.
        if (friends) {
            getFriendsList(true, FRIEND_LIST_CALL_ID);
        }
    }

    /**
     * The defaults are push on and the room's last message. Only with ownInfo and a MyInfo in the
     * room do the server's push switch, read index and unread count replace them.
     */
    private static MyRoomInfo myRoomInfoOf(Talk.TalkRoom talkRoom, boolean ownInfo) {
        MyRoomInfo myRoomInfo = new MyRoomInfo();
        myRoomInfo.setRoomTag(talkRoom.getTalkRoomID().getRoomTag());
        myRoomInfo.setLastTalkMessage(talkRoom.getLastTalkMessage());
        myRoomInfo.setPush(true);
        if (ownInfo && talkRoom.getMyInfo() != null) {
            myRoomInfo.setPush(talkRoom.getMyInfo().isReceivePush());
            myRoomInfo.setLastReadMessageIndex(talkRoom.getMyInfo().getLastReadMessageIndex());
            myRoomInfo.setUnreadMessageCount(talkRoom.getMyInfo().getUnreadMessageCount());
        }
        return myRoomInfo;
    }

    /**
     * Handles device takeover, online states, the 1:1 room list, the notices and the notice
     * search.
     */
    private void onTalkAppSupport(int action, Map<String, Object> map) {
        switch (action) {
            case TalkAppSupport.TalkAppSupportListener.RECEIVED_REGISTER_DEVICE:
                // Another device took this user's chat: its rooms close here.
                DataCallbacks.getInstance().onReceivedRegisterDevice();
                noticeOtherSignIn();
                break;
            // A missing "online" value counts as offline.
            case TalkAppSupport.TalkAppSupportListener.RECEIVED_USER_ONLINE: {
                Talk.TalkUser talkUser = (Talk.TalkUser) map.get("talkUser");
                boolean online = Boolean.TRUE.equals(map.get("online"));
                if (talkUser != null) {
                    dataManager.updateProfileInfo(talkUser, online);
                    DataCallbacks.getInstance().onReceivedUserOnline(talkUser, online);
                }
                break;
            }
            case TalkAppSupport.TalkAppSupportListener.RESPONSE_SIMPLE_TALK_ROOMS: {
                // Asked after the guild rooms, so both are known when the notices' part starts.
                List<TalkAppSupport.SimpleTalkRoom> privateRooms = listOf(map, "simpleTalkRoomList");
                chatDataSyncManager.init(privateRooms);
                chatDataSyncManager.initNotice(NOTICE_TYPE);
                break;
            }
            // The notice room's rows are built from the answer and written only on success. The
            // sync is told in either case, so its notice part can still finish.
            case TalkAppSupport.TalkAppSupportListener.RESPONSE_NOTICE_ROOM_INFO: {
                Talk.TalkMessage lastNotice = (Talk.TalkMessage) map.get("lastNoticeMessage");
                RoomInfo roomInfo = new RoomInfo();
                roomInfo.setRoomTag(NOTICE_ROOM_TAG);
                roomInfo.setRoomType(NOTICE_ROOM_TYPE);
                roomInfo.setRoomName(getString(R.string.chat_notice_room_name));
                MyRoomInfo myRoomInfo = new MyRoomInfo();
                myRoomInfo.setRoomTag(NOTICE_ROOM_TAG);
                myRoomInfo.setPush(true);
                myRoomInfo.setLastTalkMessage(lastNotice);
                // The unread count is 0 when the answer has no number.
                myRoomInfo.setUnreadMessageCount(map.get("unreadMessageCount") instanceof Number ? ((Number) map.get("unreadMessageCount")).longValue() : 0);
                if (isSuccess(map)) {
                    dataManager.updateRoomInfoList(Arrays.asList(roomInfo));
                    dataManager.updateMyRoomInfoList(getGamePlayerID(), getSelectedCharacterID(), Arrays.asList(myRoomInfo));
                }
                // Read after the write, so the saved index belongs to the notice room's current
                // row.
                long savedIndex = dataManager.getMyRoomInfo(NOTICE_ROOM_TAG, getGamePlayerID(), getSelectedCharacterID()).getLastSavedMessageIndex();
                chatDataSyncManager.responseNoticeRoomInfo(NOTICE_TYPE, sequenceOf(map), lastNotice == null ? 0 : lastNotice.getIndex(), savedIndex);
                break;
            }
            case TalkAppSupport.TalkAppSupportListener.RESPONSE_NOTICE_MESSAGES: {
                List<Talk.TalkMessage> messages = listOf(map, "talkMessageList");
                // The sync gets the newest index of the batch, or -1 for an empty one.
                chatDataSyncManager.responseNoticeMessages(NOTICE_TYPE, sequenceOf(map), lastIndex(messages));
                DataCallbacks.getInstance().onResponseTalkMessages(sequenceOf(map), roomID(NOTICE_ROOM_TAG), messages);
                break;
            }
            case TalkAppSupport.TalkAppSupportListener.RESPONSE_ONLINE_USERS: {
                // A user is online while the talk server has a session of it.
                dataManager.updateAllProfileInfoOnline(false);
                for (Object user : listOf(map, "talkUserList")) {
                    Talk.TalkUser talkUser = (Talk.TalkUser) user;
                    // A user with no session id in the answer is offline.
                    boolean online = !talkUser.getSessionIDList().isEmpty();
                    dataManager.updateProfileInfo(talkUser, online);
                    DataCallbacks.getInstance().onReceivedUserOnline(talkUser, online);
                }
                break;
            }
            case TalkAppSupport.TalkAppSupportListener.SEARCHED_NOTICE_MESSAGES:
                DataCallbacks.getInstance().onSearchedMessages(roomID(NOTICE_ROOM_TAG), listOf(map, "talkMessageList"),
                        Boolean.TRUE.equals(map.get("forwardOrder")));
                break;
        }
    }

    /**
     * GET_BLOCK_USERS replaces the whole set; the received block and unblock events then keep it
     * current one user at a time.
     */
    private void onTalkConfiguration(int action, Map<String, Object> map) {
        switch (action) {
            case TalkConfiguration.TalkConfigurationListener.GET_BLOCK_USERS:
                blockUserSet.clear();
                for (Object user : listOf(map, "talkUserList")) {
                    blockUserSet.add(((Talk.TalkUser) user).getCharacterID());
                }
                break;
            // Both events carry a block history whose user is the one blocked or unblocked;
            // without a user they are ignored.
            case TalkConfiguration.TalkConfigurationListener.RECEIVED_BLOCK_USER:
            case TalkConfiguration.TalkConfigurationListener.RECEIVED_UNBLOCK_USER: {
                TalkConfiguration.BlockHistory history = (TalkConfiguration.BlockHistory) map.get("blockHistory");
                Talk.TalkUser talkUser = history == null ? null : history.getTalkUser();
                if (talkUser == null) {
                    break;
                }
                if (action == TalkConfiguration.TalkConfigurationListener.RECEIVED_BLOCK_USER) {
                    blockUserSet.add(talkUser.getCharacterID());
                    DataCallbacks.getInstance().onReceivedBlockUser(talkUser);
                } else {
                    blockUserSet.remove(talkUser.getCharacterID());
                    DataCallbacks.getInstance().onReceivedUnblockUser(talkUser);
                }
                break;
            }
        }
    }

    /**
     * Handles the profile API's answers: the selected character, guild members and bulk profiles.
     */
    private void onProfile(int action, Map<String, Object> map) {
        switch (action) {
            case Profile.ProfileListener.GET_CHARACTER:
                // The profile API finds no such character (404): the game has deleted it.
                if (Integer.valueOf(404).equals(map.get("errorCode"))) {
                    // The deleted character is cleared and the user is sent to the picker.
                    deleteCharacterNotice();
                    break;
                }
                List<Map<String, Object>> characters = listOf(map, "resultData");
                // Answers made for other callers, such as the picker, and empty answers leave the
                // selection unchanged.
                if (!"selectedCharacter".equals(map.get("calledBy")) || characters.isEmpty()) {
                    break;
                }
                // The first entry is taken as the selected character.
                selectCharacterInfo = new CharacterProfileInfo(characters.get(0));
                // A game info screen made before this profile came shows its name now.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment instanceof MyGameInfoFragment && fragment.isVisible()) {
                    ((MyGameInfoFragment) fragment).setNickname(getNickname());
                }
                // The sanction is read from the same entry, so blockInfo always follows the latest
                // profile of the selected character.
                blockInfo = sanctionOf(characters.get(0));
                // The friends page shows the guild's members as soon as they are known.
                getGuildMemberList(false);
                break;
            // The guild's members come with their online state from the local data.
            case Profile.ProfileListener.GET_GUILD_MEMBERS:
                if (map.get("resultData") instanceof Map) {
                    List<CharacterProfileInfo> members = new ArrayList<>();
                    Map<String, Object> guild = (Map<String, Object>) map.get("resultData");
                    for (Object member : listOf(guild, "members")) {
                        CharacterProfileInfo profile = withOnline(new CharacterProfileInfo((Map<String, Object>) member));
                        // A member's profile has no guild summary: its guild is the one answered.
                        profile.setGuildName((String) guild.get("name"));
                        members.add(profile);
                    }
                    DataCallbacks.getInstance().onUpdateGuildMembers(members);
                }
                break;
            // The bulk answers name the 1:1 rooms first, then go to the screens:
            // BULK_GET_CHARACTER as one list with the caller's label, WITH_CID one profile at a
            // time.
            case Profile.ProfileListener.BULK_GET_CHARACTER:
            case Profile.ProfileListener.BULK_GET_CHARACTER_WITH_CID: {
                List<CharacterProfileInfo> profiles = new ArrayList<>();
                for (Object character : listOf(map, "resultData")) {
                    profiles.add(withOnline(new CharacterProfileInfo((Map<String, Object>) character)));
                }
                nameRooms(profiles);
                if (action == Profile.ProfileListener.BULK_GET_CHARACTER) {
                    DataCallbacks.getInstance().onUpdateFriends(profiles, (String) map.get("calledBy"));
                } else {
                    for (CharacterProfileInfo profile : profiles) {
                        DataCallbacks.getInstance().onUpdateWithCID(profile);
                    }
                }
                break;
            }
        }
    }

    /**
     * Marks the profile with the online state last saved for its player and character.
     */
    private CharacterProfileInfo withOnline(CharacterProfileInfo profile) {
        profile.setOnline(dataManager.getProfileInfoIsOnline(profile.getPlayerId(), profile.getCharacterId()));
        return profile;
    }

    /** A 1:1 room is named after the other member, and shows its picture. */
    private void nameRooms(List<CharacterProfileInfo> profiles) {
        // Compares every partner with every profile. For example, room "private_1_2" whose partner
        // is character 2, matched with character 2's profile nicknamed Rin, is renamed Rin with
        // that profile's picture.
        List<RoomInfo> named = new ArrayList<>();
        for (Map.Entry<String, Talk.TalkUser> partner : partners.entrySet()) {
            for (CharacterProfileInfo profile : profiles) {
                if (profile.getCharacterId().equals(partner.getValue().getCharacterID())) {
                    RoomInfo roomInfo = new RoomInfo();
                    roomInfo.setRoomTag(partner.getKey());
                    roomInfo.setRoomName(profile.getNickname());
                    roomInfo.setImageUrl(profile.getProfileImgURL());
                    named.add(roomInfo);
                }
            }
        }
        // Nothing is written when no profile belongs to a partner.
        if (!named.isEmpty()) {
            dataManager.updateRoomInfoNameAndImgList(named);
        }
    }

    /**
     * The chat sanction of the selected character: the game keeps it in the character's extra
     * information as punish {type (BlockInfo.blockType), begin, end (epoch seconds), reason}.
     */
    private BlockInfo sanctionOf(Map<String, Object> character) {
        // Parses the character's extraInfo string. Missing or unparsable JSON leaves a fresh
        // BlockInfo; a punish object without a numeric type stops parsing at that field.
        BlockInfo sanction = new BlockInfo();
        try {
            JSONObject punish = new JSONObject(String.valueOf(character.get("extraInfo"))).optJSONObject("punish");
            if (punish != null) {
                sanction.setType(punish.getInt("type"));
                sanction.setBegin(punish.optLong("begin"));
                sanction.setEnd(punish.optLong("end"));
                sanctionReason = punish.optString("reason");
            }
        } catch (JSONException e) {
            Log.d(TAG, "no extra information: " + e);
        }
        return sanction;
    }

    private void replaceSanctionFragment() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Bundle bundle = new Bundle();
        // Permanent sanctions and timed ones use different SanctionFragment types; both get the
        // reason, times, day count and type.
        bundle.putInt("sanctionType", blockInfo.isPermanent() ? SanctionFragment.SanctionType.PERMANENT : SanctionFragment.SanctionType.PERIOD);
        bundle.putString("sanctionReason", sanctionReason);
        bundle.putString("beginTime", blockInfo.getBeginTime());
        bundle.putString("endTime", blockInfo.getEndTime());
        bundle.putInt("blockDays", blockInfo.getBlockDays());
        bundle.putInt("blockType", blockInfo.getType());
        SanctionFragment sanctionFragment = new SanctionFragment();
        sanctionFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, sanctionFragment).commit();
    }

    /* InteractionListener: room list and room data */

    @Override
    public void dataRequestJoinedRoomInfos() {
        // The answer comes to onGetAllRoomInfo, which adds the current sync state.
        dataManager.getAllRoomInfo(getGamePlayerID(), getSelectedCharacterID());
    }

    @Override
    public void dataRequestRoomInfo(String roomTag) {
        // The answer comes to onGetRoomInfo.
        dataManager.getRoomInfo(getGamePlayerID(), getSelectedCharacterID(), roomTag);
    }

    @Override
    public void dataUpdateMyRoomInfoList(List<RoomInfo> roomInfoList) {
        // Rows without the user's own view are skipped.
        List<MyRoomInfo> myRoomInfos = new ArrayList<>();
        for (RoomInfo roomInfo : roomInfoList) {
            if (roomInfo != null && roomInfo.getMyRoomInfo() != null) {
                myRoomInfos.add(roomInfo.getMyRoomInfo());
            }
        }
        dataManager.updateMyRoomInfoList(getGamePlayerID(), getSelectedCharacterID(), myRoomInfos);
    }

    @Override
    public void dataRequestJoinMemberList(String roomTag) {
        // The answer comes to onGetJoinMemberList.
        dataManager.getJoinMemberList(roomTag);
    }

    @Override
    public int talkModifyTalkRoomMyInfo(Talk.TalkRoomID talkRoomId, boolean isPush, long lastReadMessageIndex) {
        Map<String, Object> params = params("talkRoomID", talkRoomId, "receivePush", isPush);
        // A negative index leaves the server's read index as it is.
        if (lastReadMessageIndex >= 0) {
            params.put("lastReadMessageIndex", lastReadMessageIndex);
        }
        // Returns the SDK's request sequence; the answer comes to onTalk as
        // MODIFIED_TALK_ROOM_MY_INFO.
        return Talk.execute(Talk.Action.MODIFY_TALK_ROOM_MY_INFO, params);
    }

    @Override
    public int talkLeave(Talk.TalkRoomID talkRoomId) {
        // The answer comes to onTalk as LEAVED, which removes the room's rows.
        return Talk.execute(Talk.Action.LEAVE, params("talkRoomID", talkRoomId));
    }

    @Override
    public int talkJoin(Talk.TalkRoomID talkRoomId, List<Talk.TalkUser> talkUsers) {
        // The answer comes to onTalk as JOINED.
        return Talk.execute(Talk.Action.JOIN, params("talkRoomID", talkRoomId, "talkUserList", talkUsers));
    }

    @Override
    public void onMoveChattingMessageFragment(Talk.TalkRoomID talkRoomId) {
        String roomTag = talkRoomId.getRoomTag();
        Bundle bundle = new Bundle();
        bundle.putString("roomTag", roomTag);
        // The notice room always has its own type; other rooms take the type of their local
        // RoomInfo.
        bundle.putInt("roomType", NOTICE_ROOM_TAG.equals(roomTag) ? NOTICE_ROOM_TYPE : dataManager.getRoomInfo(roomTag).getRoomType());
        replaceChatMessageFragment(bundle);
    }

    /* InteractionListener: messages */

    @Override
    public int talkRequestTalkMessages(Talk.TalkRoomID talkRoomId, long sinceMessageIndex, int count, boolean moveToBottom, boolean requestMoreHistory) {
        // The screen's moveToBottom goes as forwardOrder and requestMoreHistory as cache.
        return Talk.execute(Talk.Action.REQUEST_TALK_MESSAGES, params("talkRoomID", talkRoomId, "index", sinceMessageIndex,
                "count", count, "forwardOrder", moveToBottom, "cache", requestMoreHistory));
    }

    @Override
    public void dataRequestTempMessages(String roomTag) {
        // The answer comes to onGetAllTempMessage.
        dataManager.getAllTempMessage(roomTag, getGamePlayerID(), getSelectedCharacterID());
    }

    /** The screen of the room closes: everything up to that message is read. */
    @Override
    public void onChattingMessageFragmentDestroyView(String roomTag, long curRoomIndex) {
        // An index of 0 or less, such as an empty room, sends no read index; the unread count is
        // zeroed in every case.
        if (curRoomIndex > 0) {
            if (NOTICE_ROOM_TAG.equals(roomTag)) {
                TalkAppSupport.execute(TalkAppSupport.Action.READ_NOTICE_MESSAGE, params("noticeType", NOTICE_TYPE, "lastReadMessageIndex", curRoomIndex));
            } else {
                Talk.execute(Talk.Action.MODIFY_TALK_ROOM_MY_INFO, params("talkRoomID", roomID(roomTag), "lastReadMessageIndex", curRoomIndex));
            }
            dataManager.updateMyRoomInfoLastReadMessageIndex(roomTag, getGamePlayerID(), getSelectedCharacterID(), curRoomIndex);
        }
        // The badge is then set from the sum of all rooms' unread counts.
        dataManager.updateMyRoomInfoUnreadMessageCount(roomTag, getGamePlayerID(), getSelectedCharacterID(), 0);
        onUpdateMessageCount(dataManager.getSumUnreadMessageCount(getGamePlayerID(), getSelectedCharacterID()) > 0);
    }

    @Override
    public void dataUpdateMyRoomInfoLastReadMessageIndex(String roomTag, long lastReadMessageIndex) {
        // Like the other local updates, it is keyed by the current player and character, so rows
        // of another character stay apart.
        dataManager.updateMyRoomInfoLastReadMessageIndex(roomTag, getGamePlayerID(), getSelectedCharacterID(), lastReadMessageIndex);
    }

    @Override
    public void dataUpdateMyRoomInfoUnreadMessageCount(String roomTag, int unreadMessageCount) {
        dataManager.updateMyRoomInfoUnreadMessageCount(roomTag, getGamePlayerID(), getSelectedCharacterID(), unreadMessageCount);
    }

    @Override
    public void dataUpdateMyRoomInfoLastSavedMessageIndex(String roomTag, long lastSavedMessageIndex) {
        dataManager.updateMyRoomInfoLastSavedIndex(roomTag, getGamePlayerID(), getSelectedCharacterID(), lastSavedMessageIndex);
    }

    @Override
    public void dataUpdateMyRoomInfoFirstSavedMessageIndex(String roomTag, long firstSavedMessageIndex) {
        dataManager.updateMyRoomInfoFirstSavedIndex(roomTag, getGamePlayerID(), getSelectedCharacterID(), firstSavedMessageIndex);
    }

    /* InteractionListener: send */

    /** Sends the message and keeps it, sending, until the server has it (SENT). */
    @Override
    public int talkSendMessage(Talk.TalkRoomID talkRoomId, Talk.TalkMessage talkMessage) {
        int sequence = Talk.execute(Talk.Action.SEND_MESSAGE, params("talkRoomID", talkRoomId, "talkMessage", talkMessage));
        // A sequence of 0 or less means the SDK refused the send, so no temp message is kept.
        if (sequence > 0) {
            insertTempMessage(talkRoomId, talkMessage, sequence, 1);
        }
        return sequence;
    }

    /** The user's message, shown in the room as a temp message until the server has it. */
    private TempMessage insertTempMessage(Talk.TalkRoomID talkRoomId, Talk.TalkMessage talkMessage, int sequence, int state) {
        // Copies the message's fields with the request sequence and state. It is returned so that
        // an upload can keep it.
        TempMessage tempMessage = new TempMessage();
        tempMessage.setPayload(talkMessage.getPayload());
        tempMessage.setMessageType(talkMessage.getMessageType());
        tempMessage.setContentType(talkMessage.getContentType());
        tempMessage.setExtraData(talkMessage.getExtraData());
        tempMessage.setSequence(sequence);
        tempMessage.setMessageState(state);
        dataManager.insertTempMessage(talkRoomId, getGamePlayerID(), getSelectedCharacterID(), tempMessage);
        return tempMessage;
    }

    @Override
    public void dataDeleteTempMessage(String roomTag, long tempMessageId) {
        // The screen passes the temp message's index, flagged false.
        dataManager.deleteTempMessage(roomTag, getGamePlayerID(), getSelectedCharacterID(), tempMessageId, false);
    }

    /* InteractionListener: search */

    @Override
    public int talkSearchMessages(Talk.TalkRoomID talkRoomId, String keyword, long sinceMessageIndex, int searchCount, boolean isFirst, boolean isForPreview) {
        // isFirst goes as likeSearch and isForPreview as forwardOrder.
        return Talk.execute(Talk.Action.SEARCH_MESSAGES, params("talkRoomID", talkRoomId, "keyword", keyword,
                "index", sinceMessageIndex, "count", searchCount, "likeSearch", isFirst, "forwardOrder", isForPreview));
    }

    /** The screen passes (notice type, keyword, index, count, like search, forward order). */
    @Override
    public int talkAppSupportSearchNoticeMessages(int noticeType, String keyword, long sinceMessageIndex, int searchCount, boolean isFirst, boolean isForPreview) {
        // The answer comes to onTalkAppSupport as SEARCHED_NOTICE_MESSAGES.
        return TalkAppSupport.execute(TalkAppSupport.Action.SEARCH_NOTICE_MESSAGES, params("noticeType", noticeType, "keyword", keyword,
                "index", sinceMessageIndex, "count", searchCount, "likeSearch", isFirst, "forwardOrder", isForPreview));
    }

    /* InteractionListener: notices (the callers pass the notice type first) */

    @Override
    public int talkAppSupportRequestNoticeRoomInfo(int noticeType) {
        // The answer comes to onTalkAppSupport as RESPONSE_NOTICE_ROOM_INFO.
        return TalkAppSupport.execute(TalkAppSupport.Action.REQUEST_NOTICE_ROOM_INFO, params("noticeType", noticeType));
    }

    /** The callers pass (notice type, index, count, forward order, from the local store first). */
    @Override
    public int talkAppSupportRequestNoticeMessages(int noticeType, long sinceMessageIndex, int count, boolean forwardOrder, boolean cache) {
        // The answer comes to onTalkAppSupport as RESPONSE_NOTICE_MESSAGES.
        return TalkAppSupport.execute(TalkAppSupport.Action.REQUEST_NOTICE_MESSAGES, params("noticeType", noticeType, "index", sinceMessageIndex,
                "count", count, "forwardOrder", forwardOrder, "cache", cache));
    }

    /* InteractionListener: friends, profiles, character */

    @Override
    public boolean getGuildMemberList(boolean force) {
        // Returns false without asking when the selected character has no guild or its profile has
        // not come yet.
        String guildId = getGuildId();
        if (TextUtils.isEmpty(guildId)) {
            return false;
        }
        // A forced call skips the cache; the answer comes to onProfile as GET_GUILD_MEMBERS.
        Profile.execute(Profile.Action.GET_GUILD_MEMBERS, params("guildId", guildId, "worldId", getWorldId(), "cache", !force));
        return true;
    }

    @Override
    public void getFriendsWithBulkGetCharacter(List<Map<String, Object>> profiles, boolean isForce, String callID) {
        // The answer comes to onProfile as BULK_GET_CHARACTER, with the caller's label as
        // calledBy.
        Profile.execute(Profile.Action.BULK_GET_CHARACTER, params("profiles", profiles, "cache", !isForce, "calledBy", callID));
    }

    /**
     * The friends are the other members of the user's 1:1 rooms (the SDK has no friend list of
     * its own); their profiles come from the profile API.
     */
    @Override
    public void getFriendsList(boolean isForce, String callID) {
        List<Map<String, Object>> profiles = new ArrayList<>();
        for (Talk.TalkUser partner : partners.values()) {
            Map<String, Object> profile = params("playerId", partner.getPlayerID(), "characterId", partner.getCharacterID());
            profiles.add(profile);
        }
        // With no partners the screen gets an empty list at once instead of waiting for an answer
        // that will not come.
        if (profiles.isEmpty()) {
            DataCallbacks.getInstance().onUpdateFriends(new ArrayList<CharacterProfileInfo>(), callID);
        } else {
            getFriendsWithBulkGetCharacter(profiles, isForce, callID);
        }
    }

    /** "1:1 talk" on a profile: opens the room of the two characters, made or joined first if needed. */
    @Override
    public void isJoinedRoom(CharacterProfileInfo memberInfo) {
        // For example, the user's character "5" and the member's "12" give "private_12_5".
        String roomTag = privateRoomTag(getSelectedCharacterID(), memberInfo.getCharacterId());
        Talk.TalkRoomID talkRoomID = roomID(roomTag);
        // The room opens at once only when both its room row and the user's own row exist locally.
        if (roomTag.equals(dataManager.getRoomInfo(roomTag).getRoomTag())
                && !TextUtils.isEmpty(dataManager.getMyRoomInfo(roomTag, getGamePlayerID(), getSelectedCharacterID()).getRoomTag())) {
            onMoveChattingMessageFragment(talkRoomID);
            return;
        }
        Talk.TalkRoom talkRoom = new Talk.TalkRoom();
        talkRoom.setTalkRoomID(talkRoomID);
        talkRoom.setRoomType(Talk.RoomType.PRIVATE);
        Talk.TalkUser other = new Talk.TalkUser();
        other.setPlayerID(memberInfo.getPlayerId());
        other.setCharacterID(memberInfo.getCharacterId());
        Map<String, Object> params = params("talkRoom", talkRoom, "talkUserList", new ArrayList<>(Arrays.asList(other)));
        // Remembered before the request, so the CREATED, JOINED or RESPONSE_TALK_ROOMS answer can
        // open the room.
        roomsToOpen.add(roomTag);
        Talk.execute(Talk.Action.CREATE, params);
    }

    @Override
    public boolean dataGetProfileInfoIsOnline(String syncId, String characterId) {
        // Reads the online state last saved for that player and character.
        return dataManager.getProfileInfoIsOnline(syncId, characterId);
    }

    /* InteractionListener: block list */

    @Override
    public Set<String> getBlockUserSet() {
        // Returns the live set itself, so callers see later block and unblock changes.
        return blockUserSet;
    }

    @Override
    public List<Talk.TalkUser> getExceptBlockUserTalkUser(List<Talk.TalkUser> talkUsers) {
        // Keeps the order of the input and drops every user whose character is blocked.
        List<Talk.TalkUser> shown = new ArrayList<>();
        for (Talk.TalkUser talkUser : talkUsers) {
            if (!blockUserSet.contains(talkUser.getCharacterID())) {
                shown.add(talkUser);
            }
        }
        return shown;
    }

    @Override
    public List<CharacterProfileInfo> getExceptBlockUserProfileInfo(List<CharacterProfileInfo> profileInfos) {
        List<CharacterProfileInfo> shown = new ArrayList<>();
        for (CharacterProfileInfo profileInfo : profileInfos) {
            if (!blockUserSet.contains(profileInfo.getCharacterId())) {
                shown.add(profileInfo);
            }
        }
        return shown;
    }

    @Override
    public boolean isBlockUsers(List<Talk.TalkUser> talkUsers) {
        // True when at least one user is blocked; for example, three users with one blocked give 2
        // < 3.
        return getExceptBlockUserTalkUser(talkUsers).size() < talkUsers.size();
    }

    @Override
    public int talkConfigurationGetBlockHistories(Talk.TalkUser talkUser) {
        // The answer comes on the TalkConfiguration listener.
        return TalkConfiguration.execute(TalkConfiguration.Action.GET_BLOCK_HISTORIES, params("talkUser", talkUser));
    }

    /* InteractionListener: restore and history sync */

    @Override
    public int talkRequestTalkRooms(List<Talk.TalkRoomID> talkRoomIds) {
        // The rooms come with the user's own info and their last message, which
        // RESPONSE_TALK_ROOMS needs.
        return Talk.execute(Talk.Action.REQUEST_TALK_ROOMS, params("talkRoomIDList", talkRoomIds, "needMyInfo", true,
                "needLastMessage", true));
    }

    /**
     * Downloads a room's history again (the capped restore of ChatDataSyncManager): a sync of that
     * one room, the other two parts of the sync marked empty.
     */
    @Override
    public void onRestoreMessage(String roomTag) {
        // The room is marked as a restore and its row reset before the sync starts over.
        chatDataSyncManager.addRoomTagRestoreSet(roomTag);
        dataManager.resetMyRoomInfo(roomTag, getGamePlayerID(), getSelectedCharacterID());
        chatDataSyncManager.init();
        List<TalkAppSupport.SimpleTalkRoom> privateRooms = new ArrayList<>();
        List<Talk.TalkRoomID> guildRooms = new ArrayList<>();
        // For example, a guild room gives initGuild with that room, init with an empty list and
        // initNotice(-1); the notice room gives two empty lists and initNotice(NOTICE_TYPE).
        int roomType = NOTICE_ROOM_TAG.equals(roomTag) ? NOTICE_ROOM_TYPE : dataManager.getRoomInfo(roomTag).getRoomType();
        if (roomType == Talk.RoomType.GUILD) {
            guildRooms.add(roomID(roomTag));
        } else if (roomType != NOTICE_ROOM_TYPE) {
            TalkAppSupport.SimpleTalkRoom simpleTalkRoom = new TalkAppSupport.SimpleTalkRoom();
            simpleTalkRoom.setTalkRoomID(roomID(roomTag));
            privateRooms.add(simpleTalkRoom);
        }
        chatDataSyncManager.initGuild(guildRooms);
        chatDataSyncManager.init(privateRooms);
        chatDataSyncManager.initNotice(roomType == NOTICE_ROOM_TYPE ? NOTICE_TYPE : -1);
    }

    /* InteractionListener: navigation and session values */

    /** A message's link: 1 the game (launched, or its store page), 2 an item's page. */
    @Override
    public void onDeepLink(int talkType, String message) {
        // Other link types do nothing.
        if (talkType == 1) {
            isAppInstalled(gamePackageName);
        } else if (talkType == 2) {
            try {
                // Takes the "name" of the first entry of the message's "link" array. A name such
                // as "Blue Sword" becomes "?name=Blue%20Sword".
                String name = new JSONObject(message).getJSONArray("link").getJSONObject(0).getString("name");
                showNewTabWebView(SessionImpl.getInstance().getUrl("itemInfoUrl") + "?name=" + Uri.encode(name));
            } catch (JSONException e) {
                Log.w(TAG, "link without an item: " + message);
            }
        }
    }

    @Override
    public void showNewTabWebView(String url) {
        // Opens the page in a new tab screen shown over this activity.
        NewTabWebViewFragment newTab = new NewTabWebViewFragment();
        newTab.setArguments(url);
        newTab.show(this);
    }

    @Override
    public Map<String, Object> getSessionInfoWithMap(Set<String> keys) {
        // Only the requested keys are answered; a missing value is "".
        Map<String, Object> values = new HashMap<>();
        if (keys.contains("cpid")) {
            values.put("cpid", sessionInfo == null ? "" : sessionInfo.getCPlayerId());
        }
        if (keys.contains("gpid")) {
            values.put("gpid", getGamePlayerID());
        }
        if (keys.contains("cid")) {
            values.put("cid", getSelectedCharacterID());
        }
        return values;
    }

    /* InteractionListener: media — the gallery, the camera, the upload and its cancel */

    @Override
    public void requestStoragePermission(PermissionListener permissionListener) {
        // Below API 23 with a permission missing, no request is made and the listener is never
        // called back. The listener is kept until the answer arrives.
        if (!hasPermissions()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                onRequestPermissionsListener = permissionListener;
                requestPermissions(permissions, PERMISSION_REQUEST_CODE);
            }
        } else {
            // Both permissions are already held, so the listener is answered at once, before this
            // method returns.
            permissionListener.onRequestPermissionsResult(PERMISSION_REQUEST_CODE, true);
        }
    }

    /**
     * The chat screen's attach menu: 0 photos or 1 a video from the gallery, 2 a photo or 3 a video
     * from the camera, which writes to a new file of the cache folder WorldAppMedia (given out by the
     * file provider). The result comes to onActivityResult under the file type + 2.
     */
    @Override
    public void requestMediaSelection(Bundle options, int fileType) {
        // Kept for the activity result and for a camera permission answer that starts the capture
        // later.
        mediaOptions = options;
        int requestCode = fileType + REQUEST_TAKE_IMAGE;
        // The gallery needs no camera permission.
        if (requestCode == REQUEST_TAKE_IMAGE || requestCode == REQUEST_TAKE_VIDEO) {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("roomTag", options.getString("roomTag"));
            intent.putExtra("type", requestCode == REQUEST_TAKE_IMAGE ? GalleryActivity.GalleryType.IMAGE : GalleryActivity.GalleryType.VIDEO);
            startActivityForResult(intent, requestCode);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The camera apps take the capture only from an app that holds the camera permission it declares.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestCode);
        } else {
            boolean image = requestCode == REQUEST_IMAGE_CAPTURE;
            // The capture file is created in the cache folder; its name carries the current time,
            // for example camera_<millis>.mp4 for file type 3.
            File folder = new File(getCacheDir(), DownloadFileTask.CONTENTS_FOLDER_NAME);
            folder.mkdirs();
            File file = new File(folder, "camera_" + System.currentTimeMillis() + (image ? ".jpg" : ".mp4"));
            // The uri is saved before the intent starts, since cases 4 and 5 read it back.
            onSetCurrentContentUri(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
            Intent intent = new Intent(image ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, currentContentUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, requestCode);
        }
    }

    /** One confirmed file to the room; a video that is not H.264 with AAC is converted first (onConvertMP4). */
    private void uploadMedia(Talk.TalkRoomID talkRoomId, Uri uri, boolean isLastRequest) {
        // The extra data comes from the last attach menu's options, "" when there are none.
        String extraData = mediaOptions == null ? "" : mediaOptions.getString("extraData", "");
        String mimeType = getContentResolver().getType(uri);
        // A video that the converter does not find in MP4 codecs is converted first, as
        // transaction 0.
        if (mimeType != null && mimeType.startsWith("video") && !mediaConverter.isMP4Codec(uri)) {
            mediaConverter.convertMP4(0, uri, talkRoomId, extraData);
        } else {
            // Videos upload as MP4 and PNG and JPEG images as their types; any other or unknown
            // type goes up as -1.
            int fileType = mimeType == null ? -1 : mimeType.startsWith("video") ? TalkContent.FileType.VIDEO_MP4
                    : mimeType.contains("png") ? TalkContent.FileType.IMAGE_PNG : mimeType.contains("jpeg") ? TalkContent.FileType.IMAGE_JPEG : -1;
            talkContentUploadMediaFile(talkRoomId, extraData, uri, fileType, isLastRequest);
        }
    }

    /** The converter's answer, on its thread: the converted file goes up from the cache folder. */
    private void onConvertMP4(long transactionId, final Result result, final Talk.TalkRoomID talkRoomID, final String filePath, final String extraData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The converted file is always uploaded as the last request of its batch.
                if (result.isSuccess()) {
                    Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", new File(filePath));
                    talkContentUploadMediaFile(talkRoomID, extraData, uri, TalkContent.FileType.VIDEO_MP4, true);
                } else {
                    // No temp message exists yet for a failed conversion, so the room shows
                    // nothing of it.
                    Log.w(TAG, "the video could not be converted: " + result);
                }
            }
        });
    }

    /**
     * Uploads the file through TalkContent and shows it, from the device's file, as a temp message
     * that is uploading (3) until onTalkContent has the server's copy sent. The screens pass the
     * message's extra data where the interface names a file name.
     */
    @Override
    public int talkContentUploadMediaFile(Talk.TalkRoomID talkRoomId, String extraData, Uri uri, int fileType, boolean isLastRequest) {
        // Returns the SDK's upload sequence; the upload's task and result come to onTalkContent
        // under it.
        int sequence = TalkContent.execute(TalkContent.Action.UPLOAD_MEDIA_FILE, params("talkRoomID", talkRoomId, "fileUri", uri,
                "fileType", fileType, "extraData", extraData));
        // A sequence of 0 or less means the upload was refused, so nothing is shown.
        if (sequence > 0) {
            // Until the upload finishes, the message points at the device's own file for both the
            // picture and its thumbnail.
            Map<String, String> payload = new HashMap<>();
            payload.put("downloadUrl", uri.toString());
            payload.put("thumbnailUrl", uri.toString());
            if (fileType == TalkContent.FileType.VIDEO_MP4) {
                payload.put("runningTime", runningTimeOf(uri));
            }
            Talk.TalkMessage talkMessage = new Talk.TalkMessage();
            talkMessage.setMessageType(Talk.TalkMessage.MessageType.CHATTING);
            // Content type 2 marks a video and 1 an image.
            talkMessage.setContentType(fileType == TalkContent.FileType.VIDEO_MP4 ? 2 : 1);
            talkMessage.setPayload(new JSONObject(payload).toString());
            talkMessage.setExtraData(extraData);
            // The temp message is kept with its room, so the finished upload can be sent to that
            // room.
            uploads.put(sequence, new Pair<>(talkRoomId, insertTempMessage(talkRoomId, talkMessage, sequence, 3)));
        } else {
            Log.w(TAG, "the upload was refused: " + sequence);
        }
        return sequence;
    }

    /** A video's length as m:ss, for its message's label; empty when the file does not tell it. */
    private String runningTimeOf(Uri uri) {
        // For example, a duration of 75500 ms gives 75 seconds, shown as "1:15".
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            // A missing duration makes the parse throw, which the catch turns into "".
            long seconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        } catch (RuntimeException e) {
            return "";
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "retriever: " + e);
            }
        }
    }

    /**
     * An upload under way is cancelled: the SDK answers it with 131073, and its temp message goes then
     * (onTalkContent). One that has no task left (uploaded and being sent, or done) goes now.
     */
    @Override
    public void requestUploadCancel(String roomTag, TempMessage tempMessage) {
        // The task is removed whether or not the cancel succeeds.
        AsyncTask task = uploadMap.remove((long) tempMessage.getSequence());
        // A task that could not be cancelled has already finished, so the temp message is deleted
        // now by its index.
        if (task == null || !task.cancel(true)) {
            dataManager.deleteTempMessage(roomTag, getGamePlayerID(), getSelectedCharacterID(), tempMessage.getIndex(), false);
        }
    }

    /**
     * The uploads' answers: first the task (kept for a cancel), then the file on the server, which is
     * sent as the media message (its temp message moves to the send's sequence, state 5); a cancelled
     * upload's temp message goes, a failed one stays with its retry menu (4).
     */
    private void onTalkContent(int action, Map<String, Object> map) {
        // The task answer only keeps the task; every later answer for the sequence first forgets
        // it.
        int sequence = sequenceOf(map);
        if (action == TalkContent.TalkContentListener.UPLOADED_MEDIA_FILE_TASK) {
            uploadMap.put((long) sequence, (AsyncTask) map.get("task"));
            return;
        }
        // Answers other than UPLOADED_MEDIA_FILE, or for sequences not in uploads, end here after
        // the cleanup.
        uploadMap.remove((long) sequence);
        Pair<Talk.TalkRoomID, TempMessage> upload = uploads.remove(sequence);
        Result result = (Result) map.get("result");
        if (action != TalkContent.TalkContentListener.UPLOADED_MEDIA_FILE || upload == null) {
            return;
        }
        if (isSuccess(map)) {
            Talk.TalkMessage talkMessage = new Talk.TalkMessage();
            talkMessage.setMessageType(upload.second.getMessageType());
            talkMessage.setContentType(upload.second.getContentType());
            talkMessage.setExtraData(upload.second.getExtraData());
            try {
                JSONObject payload = new JSONObject(upload.second.getPayload());
                payload.put("downloadUrl", map.get("downloadUrl"));
                // Without a thumbnail from the server, the download address serves as both.
                payload.put("thumbnailUrl", map.containsKey("thumbnailUrl") ? map.get("thumbnailUrl") : map.get("downloadUrl"));
                talkMessage.setPayload(payload.toString());
            } catch (JSONException e) {
                Log.w(TAG, "payload: " + e);
            }
            int sendSequence = Talk.execute(Talk.Action.SEND_MESSAGE, params("talkRoomID", upload.first, "talkMessage", talkMessage));
            // The temp message takes the send's sequence with state 5; SENT then finds it under
            // that sequence.
            if (sendSequence > 0) {
                mediaSends.add(sendSequence);
                dataManager.updateTempMessageState(getGamePlayerID(), getSelectedCharacterID(), sequence, sendSequence, 5);
            } else {
                dataManager.updateTempMessageState(getGamePlayerID(), getSelectedCharacterID(), sequence, 4);
            }
        } else if (result != null && result.getCode() == Result.USER_CANCELLED) {
            // A user cancel deletes the temp message by its upload sequence.
            dataManager.deleteTempMessage(upload.first.getRoomTag(), getGamePlayerID(), getSelectedCharacterID(), sequence, true);
        } else {
            Log.w(TAG, "upload failed: " + result);
            dataManager.updateTempMessageState(getGamePlayerID(), getSelectedCharacterID(), sequence, 4);
        }
    }

    /* DataManager.DataListener: the local data's answers go to the screens */

    @Override
    public void onUpdateRoomInfoList(List<RoomInfo> roomInfoList) {
        // DataManager's answers are passed on to the screens through DataCallbacks.
        DataCallbacks.getInstance().onUpdateRoomInfoList(roomInfoList);
    }

    @Override
    public void onUpdateJoinMemberList(List<Talk.TalkUser> talkUserList) {
        DataCallbacks.getInstance().onResponseJoinMemberList(talkUserList);
    }

    @Override
    public void onUpdateMyRoomInfoList(List<MyRoomInfo> myRoomInfoList) {
        DataCallbacks.getInstance().onUpdateMyRoomInfoList(myRoomInfoList);
    }

    @Override
    public void onUpdateRoomInfoNameAndImgList(List<RoomInfo> roomInfoList) {
        // Each renamed room is sent to the screens as its own callback.
        for (RoomInfo roomInfo : roomInfoList) {
            DataCallbacks.getInstance().onUpdateRoomNameAndImg(roomInfo);
        }
    }

    @Override
    public void onInsertTempMessage(String roomTag, TempMessage tempMessage) {
        DataCallbacks.getInstance().onInsertedTempMessage(roomTag, tempMessage);
    }

    @Override
    public void onDeleteTempMessage(String roomTag, long index) {
        DataCallbacks.getInstance().onDeletedTempMessage(roomTag, index);
    }

    @Override
    public void onDeleteNotJoinedRoom() {
        // After the cleanup of left rooms, the room list is read again.
        dataRequestJoinedRoomInfos();
    }

    @Override
    public void onUpdateTempMessageState(long index, int state) {
        DataCallbacks.getInstance().onUpdatedTempMessageState(index, state);
    }

    @Override
    public void onGetAllTempMessage(String roomTag, List<TempMessage> tempMessageList) {
        DataCallbacks.getInstance().onResponseTempMessages(roomTag, tempMessageList);
    }

    @Override
    public void onGetRoomInfo(RoomInfo roomInfo) {
        DataCallbacks.getInstance().onResponseRoomInfo(roomInfo);
    }

    @Override
    public void onGetAllRoomInfo(List<RoomInfo> roomInfoList) {
        // The room list carries the sync state, so the screen can show whether the sync is still
        // running.
        DataCallbacks.getInstance().onResponseJoinedRoomInfos(roomInfoList, chatDataSyncManager.getChatDataSyncState());
    }

    @Override
    public void onGetJoinMemberList(List<Talk.TalkUser> talkUserList) {
        DataCallbacks.getInstance().onResponseJoinMemberList(talkUserList);
    }

    /** The users of the friends' and guild's lists: is each one online? */
    @Override
    public void onGetAllProfileInfos(List<Talk.TalkUser> talkUserList) {
        // Asks for the users' online states only when there are users; the answer comes to
        // RESPONSE_ONLINE_USERS.
        if (!talkUserList.isEmpty()) {
            TalkAppSupport.execute(TalkAppSupport.Action.REQUEST_ONLINE_USERS, params("talkUserList", talkUserList));
        }
    }

    /* ChatDataSyncManager.ChatDataSyncListener */

    @Override
    public void onChangedChatDataSyncState(Set<String> roomTagSet, int state) {
        // Every state change reaches the screens; only DONE also touches the badge and the
        // notification's room.
        DataCallbacks.getInstance().onChangedChatDataSyncState(state);
        // With the sync done, the unread sum is final and a waiting room tag can be opened.
        if (state == ChatDataSyncManager.State.DONE) {
            onUpdateMessageCount(dataManager.getSumUnreadMessageCount(getGamePlayerID(), getSelectedCharacterID()) > 0);
            openChatRoomByPush();
        }
    }

    @Override
    public void onCompleteChatDataSync(String roomTag, boolean roomTagRestore) {
        DataCallbacks.getInstance().onCompleteChatDataSync(roomTag, roomTagRestore);
    }

    /* SyncManager.OnSyncronized: its timers' threads hand over to the main thread */

    @Override
    public void OnFriendInfoSyncronized() {
        // A timer runs on its own thread, so the profile requests move to the main thread; both
        // are forced past the cache.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getGuildMemberList(true);
                getFriendsList(true, FRIEND_LIST_CALL_ID);
            }
        });
    }

    @Override
    public void OnOnlineInfoSyncronized() {
        // The saved profiles come back in onGetAllProfileInfos, which asks the talk server who is
        // online.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dataManager.getAllProfileInfos();
            }
        });
    }
}
