/*
 * Wraps Google Play Games sign-in for one activity. signIn first tries a silent sign-in and falls
 * back to the interactive sign-in screen when the library answers SIGN_IN_REQUIRED. On success it
 * looks up the current Games player, then reports the player id, server auth code and Google
 * account id to the listener. One state field (INIT, CONNECTING, CONNECTED) decides whether signIn
 * starts an attempt or stores itself as a Runnable in the queue. runQueue replays one stored call
 * whenever a sign-in or sign-out attempt ends. The host activity must forward its onActivityResult
 * here so the interactive path can finish.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.util.Utils;

import java.util.LinkedList;
import java.util.Queue;

@SuppressWarnings("WeakerAccess")
public class GoogleAuth {
    static final String TAG = GoogleAuth.class.getSimpleName();
    /**
     * Request code for the interactive sign-in activity; onActivityResult acts only on results
     * carrying this code.
     */
    static final int RC_SIGN_IN = 9001;
    /**
     * Values of state. signIn groups CONNECTED with INIT through its default branch, so calling
     * signIn after a successful sign-in runs the whole flow again.
     */
    static final int INIT = 0;
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;

    /**
     * Manifest meta-data keys read by getClientID and getClientSecret.
     */
    static final String GOOGLE_CLIENT_ID = "google.client.id";
    static final String GOOGLE_CLIENT_SECRET = "google.client.secret";

    /**
     * Google auth result callback
     */
    public interface GoogleAuthListener {
        void onConnected(int requestCode, String gamerId, String authCode, @Nullable String googleUserId);

        void onConnectionFailed(int requestCode, int statusCode, String message);
    }

    public interface SignOutListener {
        void onComplete();
    }

    /**
     * Reset to empty strings when a new sign-in starts or a sign-out finishes. onSignedIn fills
     * authCode and googleUserId before the player lookup and gamerId only after it succeeds.
     */
    String authCode = "";
    String googleUserId = "";
    String gamerId = "";
    Activity activity;

    /**
     * Built once in the constructor; silent sign-in, the interactive intent and sign-out all go
     * through this client with the same options.
     */
    GoogleSignInClient signInClient;
    /**
     * Listener and request code of the attempt now running. Each signIn that starts an attempt
     * overwrites them, and every callback of that attempt echoes them back.
     */
    GoogleAuthListener googleAuthListener;

    /**
     * stores signIn calls made while a sign-in is in progress.
     */
    volatile Queue<Runnable> queue;
    /**
     * Moves from INIT to CONNECTING in signIn, then to CONNECTED after a successful player lookup,
     * or back to INIT on any failure or sign-out.
     */
    volatile int state = INIT;
    int requestCode;

    /**
     * Requests a server auth code for the manifest client id on top of the default Games sign-in
     * options. When addPlusScope is true it also requests the account id that onSignedIn reads
     * through getId.
     */
    public GoogleAuth(Activity activity, boolean addPlusScope) {
        this.activity = activity;
        this.state = INIT;
        this.authCode = "";
        this.googleUserId = "";
        this.gamerId = "";
        queue = new LinkedList<>();
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder
                (GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestServerAuthCode(getClientID(activity));
        Log.i("Zalvovan-Google", "addPlusScope "+addPlusScope);
        if (addPlusScope) {
            builder.requestId();
        }
        signInClient = GoogleSignIn.getClient(activity, builder.build());
    }

    /**
     * Login with Google
     *
     * @param requestCode google signIn requestCode.
     *                    if success, {@link GoogleAuthListener#onConnected(int, String, String, String)}
     *                    if fail(error), {@link GoogleAuthListener#onConnectionFailed(int, int, String)}
     */
    public void signIn(final int requestCode, final GoogleAuthListener listener) {
        // Example: a second call made while state is CONNECTING is wrapped and queued. When the
        // running attempt ends, runQueue replays it, and it then starts its own attempt with its
        // own request code and listener.
        com.zalvovan.Log.d(TAG, "current google auth state : " + state);
        switch (state) {
            default:
            case INIT:
                this.requestCode = requestCode;
                googleAuthListener = listener;

                // Set before signInSilently, so any call made before the result arrives is queued
                // instead of starting a second attempt.
                state = CONNECTING;
                authCode = "";
                googleUserId = "";
                gamerId = "";

                signInSilently();
                break;

            case CONNECTING: {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The stored call re-enters signIn instead of jumping straight to the INIT
                        // branch, so the state at replay time decides again.
                        signIn(requestCode, listener);
                    }
                };
                queue.add(runnable);
                break;
            }
        }

    }

    /**
     * Every path resets state and the three results to INIT, calls the optional listener, then
     * runs one queued call. With no cached account it finishes at once. Otherwise a failed silent
     * sign-in counts as already signed out. The client's signOut result is not checked: the reset
     * happens in its callback whether it succeeded or failed.
     */
    public void signOut(final SignOutListener signOutListener) {
        GoogleSignInAccount alreadyAccount = GoogleSignIn.getLastSignedInAccount(activity);
        if (alreadyAccount == null) {// not signed in
            com.zalvovan.Log.d(TAG, "signOut: not authenticated");
            state = INIT;
            authCode = "";
            googleUserId = "";
            gamerId = "";

            if (signOutListener != null) {
                signOutListener.onComplete();
            }

            runQueue();

        } else {
            signInClient.silentSignIn().addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        signInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                state = INIT;
                                authCode = "";
                                googleUserId = "";
                                gamerId = "";

                                if (signOutListener != null) {
                                    signOutListener.onComplete();
                                }

                                runQueue();
                            }
                        });
                    } else {
                        com.zalvovan.Log.d(TAG, "already signOut");

                        state = INIT;
                        authCode = "";
                        googleUserId = "";
                        gamerId = "";

                        if (signOutListener != null) {
                            signOutListener.onComplete();
                        }
                        runQueue();
                    }
                }
            });
        }
    }

    /**
     * First step of every sign-in; success goes to onSignedIn. Any other ApiException reports its
     * own status code, and a failure that is not an ApiException reports the fixed code 65538.
     * Both of these set INIT before the listener is called and then run the next queued call.
     */
    private void signInSilently() {
        signInClient.silentSignIn()
                .addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            onSignedIn(task.getResult());
                        } else {
                            Exception e = task.getException();
                            if (e instanceof ApiException) {
                                ApiException exception = (ApiException) e;
                                int statusCode = exception.getStatusCode();
                                if (statusCode == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
                                    // state stays CONNECTING, so signIn calls keep queuing until
                                    // onActivityResult brings the outcome.
                                    startSignInIntent();
                                } else {
                                    state = INIT;
                                    if (googleAuthListener != null) {
                                        googleAuthListener.onConnectionFailed(requestCode, statusCode, exception.getMessage());
                                    }
                                    runQueue();
                                }
                            } else {
                                state = INIT;
                                if (googleAuthListener != null) {
                                    googleAuthListener.onConnectionFailed(requestCode, 65538, e.getMessage());
                                }
                                runQueue();
                            }
                        }
                    }
                });
    }

    /**
     * The result returns through the activity's onActivityResult, which has to call this class's
     * onActivityResult with it.
     */
    private void startSignInIntent() {
        Intent intent = signInClient.getSignInIntent();
        activity.startActivityForResult(intent, RC_SIGN_IN);
    }

    /**
     * Other request codes are ignored, so the host activity can forward every result here
     * unchanged.
     */
    public void onActivityResult(int requestCode, int responseCode, final Intent data) {
        if (requestCode == RC_SIGN_IN) {
            com.zalvovan.Log.d(TAG, "onActivityResult, " +
                    "requestCode = " + requestCode + ", responseCode = " + responseCode + ", intent=" + data);
            // getResult throws ApiException when the intent carries no signed-in account, which
            // sends the attempt back to INIT.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onSignedIn(account);
            } catch (ApiException apiException) {
                int statusCode = apiException.getStatusCode();
                // On failure the listener gets the code the caller passed to signIn, read from the
                // field because the parameter hides it.
                state = INIT;

                if (googleAuthListener != null) {
                    googleAuthListener.onConnectionFailed(this.requestCode, statusCode, apiException.getMessage());
                }

                runQueue();
            }
        }
    }

    /**
     * Shared second stage of silent and interactive sign-in. State becomes CONNECTED only once the
     * Games player lookup for this account succeeds. A failed lookup returns to INIT but keeps the
     * authCode and googleUserId set here.
     */
    private void onSignedIn(GoogleSignInAccount account) {
        com.zalvovan.Log.d(TAG, "onConnected() called. Sign in successful!");
        authCode = account.getServerAuthCode();
        googleUserId = account.getId();

        PlayersClient playersClient = Games.getPlayersClient(activity, account);
        playersClient.getCurrentPlayer()
                .addOnCompleteListener(new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(@NonNull Task<Player> task) {
                        try {
                            Player player = task.getResult(ApiException.class);

                            gamerId = player.getPlayerId();

                            state = CONNECTED;

                            if (googleAuthListener != null) {
                                com.zalvovan.Log.i(TAG, "google gamerId: " + gamerId);
                                com.zalvovan.Log.i(TAG, "google googleUserId: " + googleUserId);

                                googleAuthListener.onConnected(requestCode, gamerId, authCode, googleUserId);
                            }

                            // Runs after the listener, so a replayed signIn sees CONNECTED and,
                            // through the default branch, starts a fresh sign-in.
                            runQueue();
                        } catch (ApiException e) {
                            int statusCode = e.getStatusCode();
                            state = INIT;
                            if (googleAuthListener != null) {
                                googleAuthListener.onConnectionFailed(requestCode, statusCode, e.getMessage());
                            }
                            runQueue();
                        }
                    }
                });
    }

    /**
     * Replays at most one stored call per finished attempt. Example: with three calls queued, the
     * first replay starts a new attempt and sets CONNECTING. The other two wait until that attempt
     * ends and runQueue runs again.
     */
    private void runQueue() {
        if (queue.peek() != null) {// run the next stored call.
            Runnable runnable = queue.poll();
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * get google api client id in metadata
     *
     * @param context activity
     * @return googleClientId
     */
    String getClientID(Context context) {
        // A null context or a missing key gives an empty string, never null, so the options
        // builder always receives a non-null client id.
        String result = "";
        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return result;
        }

        result = Utils.getMetaDataString(context, GOOGLE_CLIENT_ID);
        if (result == null) {
            return "";
        }
        return result;
    }

    /**
     * Same empty-string fallback as getClientID, but reads through this class's static
     * getMetaDataString.
     */
    public String getClientSecret(Context context) {
        String result = "";

        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return result;
        }

        result = getMetaDataString(context, GOOGLE_CLIENT_SECRET);
        if (result == null) {
            return "";
        }

        return result;
    }

    /**
     * Reads the Games app id meta-data with the same empty-string fallback.
     */
    public String getAppID(Context context) {
        String result = "";

        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return result;
        }

        result = getMetaDataString(context, "com.google.android.gms.games.APP_ID");
        if (result == null) {
            return "";
        }

        return result;
    }

    /**
     * Returns null when the context is null, the package is not found, there is no meta-data
     * bundle or the key is absent. Bundle.getString also gives null when the key holds a
     * non-string value. The callers above turn null into an empty string.
     */
    public static String getMetaDataString(Context context, String key) {
        if (context == null) {
            com.zalvovan.Log.e(TAG, "getMetaDataString. context is null");
            return null;
        }

        String result = null;
        try {
            // The application context's package name is used, so the lookup reads this app's own
            // manifest whichever context is passed.
            ApplicationInfo ai = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                result = ai.metaData.getString(key);
                // the value itself is not logged, it may be a secret
                com.zalvovan.Log.v(TAG, "getMetaDataString. " + key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }
}
