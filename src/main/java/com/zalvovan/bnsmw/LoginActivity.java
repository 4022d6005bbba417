/*
 * Runs the sign-in screen. The user picks Facebook or Google, the chosen SDK returns a token, and
 * channelSignIn sends it with a channel code to a community auth server through ChannelNetwork.
 * Facebook results come back through onActivityResult into the CallbackManager and then onSuccess,
 * onCancel or onError. Google results come through GoogleAuth's listener after a Play Services
 * availability check. A server reply that includes a player returns the community and game IDs and
 * tokens to the calling activity with RESULT_OK and finishes. A reply without a player signs out
 * of both providers and offers to open the game, and failures are shown as ErrorDialog fragments.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zalvovan.Result;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks, Facebook login results and ErrorDialog dismissals. The two
 * dismissal hooks do nothing, so closing an error leaves the user on this screen to try again.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, FacebookCallback<LoginResult>, ErrorDialog.OnErrorDialogListener {
    private static String TAG = LoginActivity.class.getSimpleName();
    /**
     * Created in onCreate and registered with LoginManager. onActivityResult must forward every
     * result that is not the Play Services request to it, or onSuccess and onError never fire.
     */
    CallbackManager callbackManager;
    /** 구글 로그인/계정 관리용 객체 */
    private GoogleAuth googleAuth;

    /**
     * These three fields are looked up again in both onResume and onPause. They are kept only so
     * the click listener can be set and cleared.
     */
    private ViewGroup facebookButton;
    private ViewGroup googleButton;
    private ImageButton closeButton;

    /** Request code for the Google Play Services update dialog. */
    private int UPDATE_GOOGLE_PLAY_SERVICE = 911;

    /** 구글 클라이언트 아이디 키*/
    public static final String GOOGLE_CLIENT_ID = "google.client.id";
    /** 구글 클라이언트 비밀 키*/
    public static final String GOOGLE_CLIENT_SECRET = "google.client.secret";

    /**
     * Comes from the launching intent's "isLaunched" extra and stays false when either the intent
     * or the extra is absent.
     */
    private boolean isLaunched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The callback is registered once here, before onResume wires any button, so the first
        // Facebook result already has a receiver.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this);

        Intent intent = getIntent();
        if (intent != null) {
            isLaunched = intent.getBooleanExtra("isLaunched", false);
        }
    }

    /**
     * Buttons are wired on each resume and unwired in onPause, so taps while the activity is
     * paused are not handled. Each lookup is null-checked in case the layout has no such view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        facebookButton = (ViewGroup)findViewById(R.id.facebookLayout);
        if(facebookButton != null) {
            facebookButton.setOnClickListener(this);
        }

        googleButton = (ViewGroup)findViewById(R.id.googleLayout);
        if(googleButton != null) {
            googleButton.setOnClickListener(this);
        }

        closeButton = (ImageButton)findViewById(R.id.close_button);
        if(closeButton != null) {
            closeButton.setOnClickListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        facebookButton = (ViewGroup)findViewById(R.id.facebookLayout);
        if(facebookButton != null) {
            facebookButton.setOnClickListener(null);
        }

        googleButton = (ViewGroup)findViewById(R.id.googleLayout);
        if(googleButton != null) {
            googleButton.setOnClickListener(null);
        }
        closeButton = (ImageButton)findViewById(R.id.close_button);
        if(closeButton != null) {
            closeButton.setOnClickListener(null);
        }
    }
    /**
     * Dispatches by view id. The Facebook branch asks only for the public_profile read permission,
     * and its outcome arrives later through onActivityResult rather than here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_button:
                finish();
                break;

            case R.id.facebookLayout:
                ArrayList<String> permissionNeeds = new ArrayList<>();
                permissionNeeds.add("public_profile");
                LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
                break;

            case R.id.googleLayout:
                googleSignIn();
                break;
        }
    }

    private void createGoogleAuth(Activity activity) {
        googleAuth = new GoogleAuth(activity, false);
    }

    /**
     * Creates GoogleAuth lazily, then checks Play Services. The three statuses tested below show
     * the platform's resolution dialog with UPDATE_GOOGLE_PLAY_SERVICE as the request code, so a
     * RESULT_OK in onActivityResult calls this method again. Any other status, including success,
     * goes straight to GoogleAuth.signIn.
     */
    private void googleSignIn() {
        // 구글 로그인 인스턴스 생성
        if(googleAuth == null) {
            createGoogleAuth(this);
        }
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        Log.d(TAG, "status: " + status);

        if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            final Dialog dialog = GoogleApiAvailability.getInstance()
                    .getErrorDialog(this, status, UPDATE_GOOGLE_PLAY_SERVICE,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    //do nothing
                                }
                            });
            // getErrorDialog can return null when there is no dialog for the status, hence the
            // check. Cancelling the dialog does nothing, so the user simply stays on this screen.
            if(dialog != null) {
                dialog.show();
            }
        }else if (status == ConnectionResult.SERVICE_MISSING){
            final Dialog dialog = GoogleApiAvailability.getInstance()
                    .getErrorDialog(this, status, UPDATE_GOOGLE_PLAY_SERVICE,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    //do nothing
                                }
                            });
            if(dialog != null) {
                dialog.show();
            }
        }else if (status == ConnectionResult.SERVICE_DISABLED){
            final Dialog dialog = GoogleApiAvailability.getInstance()
                    .getErrorDialog(this, status, UPDATE_GOOGLE_PLAY_SERVICE,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    //do nothing
                                }
                            });
            if(dialog != null) {
                dialog.show();
            }
        }else {
            // 구글 로그인
            googleAuth.signIn(4270, new GoogleAuth.GoogleAuthListener() {
                @Override
                public void onConnected(int requestCode, String googleId, String authToken, @Nullable String userId) {
                    // Records that the user is not explicitly signed out of Google; googleSignOut
                    // sets the same key to true. commit() writes synchronously, so the flag is
                    // saved before the server call starts.
                    SharedPreferences preferences = getSharedPreferences("GoogleAuth", MODE_PRIVATE);
                    preferences.edit().putBoolean("ExplicitSignOut", false).commit();

                    // Drops any Facebook session so that only the Google channel is signed in when
                    // the server is called.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }

                    Context context = getApplicationContext();
                    // Client ID, secret and app ID come from manifest meta-data and are empty
                    // strings, never null, when missing. The auth code from GoogleAuth is sent
                    // under the googleAuthCode key.
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("googleAuthCode", authToken);
                    data.put("googleUserId", googleId);
                    data.put("googleClientId", getClientID(context));
                    data.put("googleClientSercret", getClientSecret(context));
                    data.put("googleAppId", getAppID(context));

                    // This path passes channel code "5", while the Facebook path passes "1".
                    // channelSignIn later stores the code as an int.
                    channelSignIn("5", data);

                }

                @Override
                public void onConnectionFailed(int requestCode, int errorCode, String errorMessage) {
                    // 실패
                    Log.d(TAG, "errorCode : " + errorCode);
                    Log.d(TAG, "errorMessage : " + errorMessage);
                    // 131073: 사용자가 로그인을 취소함
                    if (errorCode != 131073)
                        showErrorDialog(false, errorCode);
                }
            });
        }
    }

    /**
     * Signs out of both providers. Facebook is signed out only when it holds a current token, and
     * Google always is, which also sets ExplicitSignOut to true.
     */
    private void channelSignOut() {
        if (AccessToken.getCurrentAccessToken() != null)
            LoginManager.getInstance().logOut();

        googleSignOut();
    }

    /**
     * Skips the GoogleAuth call when no instance has been created yet, but still records
     * ExplicitSignOut as true with a synchronous commit.
     */
    private void googleSignOut() {
        if(googleAuth != null)
            googleAuth.signOut(null);
        SharedPreferences preferences = getSharedPreferences("GoogleAuth", MODE_PRIVATE);
        preferences.edit().putBoolean("ExplicitSignOut", true).commit();
    }

    /**
     * The Play Services dialog result is handled on its own: only RESULT_OK retries sign-in, and
     * any other result is dropped. Every other request code goes to both Facebook's
     * CallbackManager and GoogleAuth, so each can pick up the login it started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult. resultCode : " + resultCode);

        if(requestCode == UPDATE_GOOGLE_PLAY_SERVICE) {
            if (resultCode == Activity.RESULT_OK) {
                //retry
                googleSignIn();
            }
        }else {
            callbackManager.onActivityResult(requestCode, resultCode, data);

            if (googleAuth != null) {
                googleAuth.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Needs a non-null result, a non-null access token and a non-empty token string; a gap at any
     * of these levels shows error code 65538. On success it signs out of Google first so only
     * Facebook stays signed in, then sends the token as channelAccessToken with channel code "1".
     */
    @Override
    public void onSuccess(LoginResult loginResult) {

        if(loginResult != null) {
            Log.d("LoginActivity", "onSuccess, loginResult is not null");
            if(loginResult.getAccessToken() != null) {
                Log.d("LoginActivity", "onSuccess, AccessToken is not null");
                String token = loginResult.getAccessToken().getToken();
                if (token != null && !token.isEmpty()) {
                    Log.d("LoginActivity", "onSuccess, token is not null");

                    googleSignOut();

                    Map<String, String> data = new HashMap<String, String>();
                    data.put("channelAccessToken", token);

                    channelSignIn("1", data);

                } else {
                    Log.d("LoginActivity", "onSuccess, token is null or empty");
                    showErrorDialog(false, 65538);
                }

            }else {
                Log.d("LoginActivity", "onSuccess, AccessToken is null");
                showErrorDialog(false, 65538);
            }

        }else {
            Log.d("LoginActivity", "onSuccess, loginResult is null");
            showErrorDialog(false, 65538);
        }

    }

    /**
     * A cancelled Facebook login shows nothing, and the user stays on this screen.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException error) {
        Log.d("LoginActivity", "onError, error : " + error);
        showErrorDialog(false, 65538);
    }

    /**
     * Sends the provider fields to the community auth server and handles the reply in the listener
     * below. The second parameter holds request fields, not a single token. When it is null, error
     * 65538 is shown and no network call is made. gameCode and communityCode are both fixed.
     */
    private void channelSignIn(final String channelCode, final Map<String, String> accessToken) {
        final String gameCode = "bnsmw";
        final String communityCode = "bnsmw";

        Log.d("LoginActivity", "call channelSignIn,  gameCode =" + gameCode + ", communityCode = " + communityCode + ", channelCode = " + channelCode);

        if(accessToken == null) {
            Log.d("LoginActivity", "channelSignIn, additionalParams is null.");
            showErrorDialog(false, 65538);
            return;
        }

        // When the transport fails, the result's own code is shown. When it succeeds, the body is
        // parsed as JSON and handled by its resultCode field.
        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseBody) {
                if (result.isSuccess()) {
                    try {

                        JSONObject root = new JSONObject(responseBody);

                        // A body without resultCode, or a 200 reply without communityTokenInfo or
                        // communityUser, throws JSONException. That exception is only logged
                        // below, so no dialog appears and the screen stays as it is.
                        int resultCode = root.getInt("resultCode");
                        Log.d("LoginActivity", "channelSignIn, result code : " + resultCode);

                        if (resultCode == 200) {
                            JSONObject communityTokenInfo = root.getJSONObject("communityTokenInfo");
                            // player may be absent or JSON null. That is treated as a valid reply
                            // and leads to the not-played dialog rather than an error.
                            JSONObject player = null;
                            if(!root.isNull("player"))
                                player = root.getJSONObject("player");
                            JSONObject communityUser = root.getJSONObject("communityUser");
                            String cPID = communityUser.getString("communityUserId");
                            if (cPID != null && !cPID.isEmpty()) {
                                String cToken = communityTokenInfo.getString("communityToken");
                                if (cToken != null && !cToken.isEmpty()) {
                                    Intent intent = new Intent();
                                    intent.putExtra("CPID", cPID);
                                    intent.putExtra("CToken", cToken);
                                    String gPID = "";
                                    String gToken = "";
                                    if(player != null) {
                                        gPID = player.getString("playerId");
                                        gToken = player.getString("gameToken");
                                        intent.putExtra("GPID", gPID);
                                        intent.putExtra("GToken", gToken);
                                    }
                                    // A missing player, or an empty playerId or gameToken, counts
                                    // as having no game account. Both providers are signed out and
                                    // the game is offered instead of finishing.
                                    if(gPID == null || gPID.isEmpty() || gToken == null || gToken.isEmpty()) {
                                        channelSignOut();
                                        showNotPlayedGameDialog();
                                    } else {
                                        Log.d("LoginActivity", "cPID = " + cPID + ", gpid = " + gPID);
                                        try {
                                            // Stores the channel code as an int under channel_code
                                            // in the "LoginActivity" preferences; for example, "5"
                                            // becomes 5. A non-numeric code is only logged, and
                                            // the login still completes.
                                            SharedPreferences sharedPreferences = getSharedPreferences("LoginActivity", MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sharedPreferences.edit();

                                            editor.putInt("channel_code", Integer.parseInt(channelCode));
                                            editor.commit();

                                        } catch (NumberFormatException e) {
                                            Log.e(TAG, "NumberFormatException");
                                        }
                                        // The caller receives CPID, CToken, GPID and GToken as
                                        // extras on the result intent.
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                } else {
                                    showErrorDialog(false, 65538);
                                }
                            } else {
                                showErrorDialog(false, 65538);
                            }
                        } else if (resultCode == 2000) {
                            showErrorDialog(false, resultCode);
                        }else {
                            showErrorDialog(false, resultCode);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("LoginActivity","channelSignIn JSONException : " + e.toString());
                    }
                } else {
                    // All three failure branches show the same dialog with the raw result code.
                    // They differ only in the log label: timeout, network unavailable, or another
                    // HTTP error.
                    if(result.getCode() == 65540) {
                        showErrorDialog(false, result.getCode());
                        Log.d("LoginActivity", "channelSignIn, TIMEOUT");
                    }else if(result.getCode() == 65539) {
                        showErrorDialog(false, result.getCode());
                        Log.d("LoginActivity", "channelSignIn, NETWORK_UNAVAILABLE");
                    }else {
                        showErrorDialog(false, result.getCode());
                        Log.d("LoginActivity", "channelSignIn, HTTP error : " + result.getCode());
                    }
                    Log.d("LoginActivity", "" + result.toString());
                }
            }
        };

        // Falls back to a built-in server address when the session has no communityAuthUrl entry.
        String communityAuthServerUrl = SessionImpl.getInstance().getUrl("communityAuthUrl");
        if(communityAuthServerUrl == null) {
            communityAuthServerUrl = "https://community-auth.zalvovan.com";
        }
        com.zalvovan.network.ChannelNetwork.channelSignIn(accessToken, communityAuthServerUrl, communityCode, gameCode, channelCode, listener);

    }

    /**
     * 메타 데이터로 부터 Google Client ID를 반환한다.
     *
     * @param context 어플리케이션의 Context
     * @return Google Client ID
     */
    public String getClientID(Context context) {
        String clientID = "";

        if (context == null) {
            Log.e(TAG, "context is null");
        } else {
            clientID = Utils.getMetaDataString(context, GOOGLE_CLIENT_ID);

            // Turns a missing meta-data value into an empty string, as the null-context branch
            // does, so the Google request map never holds null values.
            if (clientID == null) {
                clientID = "";
            }
        }

        return clientID;
    }

    /**
     * 메타 데이터로 부터 Google Client Secret를 반환한다.
     *
     * @param context 어플리케이션의 Context
     * @return Google Client Secret
     */
    public String getClientSecret(Context context) {
        String clientSecret = "";

        if (context == null) {
            Log.e(TAG, "context is null");
        } else {
            clientSecret = Utils.getMetaDataString(context, GOOGLE_CLIENT_SECRET);

            if (clientSecret == null) {
                clientSecret = "";
            }
        }

        return clientSecret;
    }

    /**
     * 메타 데이터로 부터 APP ID를 반환한다.
     *
     * @param context 어플리케이션의 Context
     * @return Google APP ID
     */
    public String getAppID(Context context) {
        String appID = "";

        if (context == null) {
            Log.e(TAG, "context is null");
        } else {
            // Reads the Play Games app ID meta-data key rather than one of the key constants
            // defined in this class.
            appID = Utils.getMetaDataString(context, "com.google.android.gms.games.APP_ID");

            if (appID == null) {
                appID = "";
            }
        }

        return appID;
    }

    /**
     * Adds an ErrorDialog fragment with the server-error flag and code as arguments, and does
     * nothing once the activity is finishing. commitAllowingStateLoss lets the dialog be added
     * even when a network callback arrives after the activity state was saved, where a plain
     * commit would throw. Every call site here passes false for serverError.
     */
    public void showErrorDialog(boolean serverError, int code) {

        if (!isFinishing()) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putBoolean("isServerError", serverError);
            args.putInt("errorCode", code);

            dialog.setArguments(args);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(dialog, "Error")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Both dismissal callbacks are empty, so dismissing an error changes nothing on this screen.
     */
    @Override
    public void errorDismiss() {
    }

    @Override
    public void serverErrorDismiss() {
    }

    /**
     * Shown when the server knows the community user but returns no game player. The positive
     * button launches or installs the game package, and the negative button only closes the
     * dialog.
     */
    private void showNotPlayedGameDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.login_not_played_game)
                .setPositiveButton(R.string.login_open_game, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isAppInstalled("com.zalvovan.revolutionjp");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    public void isAppInstalled(String packagename_str) {

        boolean installed = appInstalledOrNot(packagename_str);

        if (installed) {
            Intent LaunchIntent = getPackageManager()
                    .getLaunchIntentForPackage(packagename_str);
            startActivity(LaunchIntent);
            Log.i("isAppInstalled", "Application is already installed.");
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packagename_str));
            startActivity(intent);
            Log.i("isAppInstalled", "Application is not currently installed.");
        }
    }

    /**
     * Presence is tested with getPackageInfo, which throws NameNotFoundException for a package
     * that is not installed.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
