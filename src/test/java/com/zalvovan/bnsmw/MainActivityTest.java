/*
 * Drives the app's main activity under Robolectric against a local stub server. Each test starts
 * the host through StartApp.launch. It then signs in in one of two ways: storedSignIn seeds the
 * "AppAuthKey" preferences and the Facebook SDK token, or signInWithFacebook clicks through
 * LoginFragment and feeds back a built Facebook login result. Tests click views, idle the main
 * looper and poll with StubServerRule.await until the state they expect appears. That state can be
 * in the fragment container, the auth preferences, the session singleton or the chat-sync
 * observer. Picker tests open CharacterSelectActivity from the intent the host started for a
 * result and hand its result back with returnToHost, and every controller is kept in a list so
 * close can tear it down.
 */
package com.zalvovan.bnsmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.SearchView;
import android.widget.Switch;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.zalvovan.StubServerRule;
import com.zalvovan.TCPSession;
import com.zalvovan.bnsmw.adapter.SelectCharacterRecyclerAdapter;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.TCPSessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The host started through its launcher (StartApp.launch) against stubs/server. The Facebook service is
 * not here: the test hands the app the sign-in result as Facebook's activity would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final StubServerRule server = new StubServerRule();

    /** Each talk sign-in of the host: the host holds the talk session's listener and starts its chat sync. */
    private final List<Integer> talkSessionEvents = new ArrayList<>();
    /**
     * Registered in listen and removed in close; it records only SYNC states, so a non-empty
     * talkSessionEvents means a chat data sync started, and every other state change is dropped.
     */
    private final DataObserver syncStarts = new DataObserver() {
        @Override
        public void onChangedChatDataSyncState(int state) {
            if (state == ChatDataSyncManager.State.SYNC) {
                talkSessionEvents.add(state);
            }
        }
    };
    /**
     * Every MainActivity controller from launch, kept so close can destroy any a test left alive.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    /**
     * Picker controllers from openPicker, torn down in close before the hosts.
     */
    private final List<ActivityController<CharacterSelectActivity>> pickers = new ArrayList<>();
    /**
     * The exact intent the host started for the picker; returnToHost passes it back to
     * receiveResult, which finds the request code by this intent.
     */
    private Intent pickerRequest;
    /**
     * The app's auth store as the assertions read it; "" is the default for every key, so an empty
     * string means the key was never written.
     */
    private final SharedPreferences auth = RuntimeEnvironment.getApplication().getSharedPreferences("AppAuthKey", Context.MODE_PRIVATE);

    @Before
    public void listen() throws Exception {
        // a fresh install: Facebook's SDK keeps no token of an earlier test
        StartApp.createProviders();
        // With no current token, a launch without storedSignIn starts signed out; storedSignIn
        // sets a token again when a test needs one.
        AccessToken.setCurrentAccessToken(null);
        // Registered before any launch, so the SYNC from a launch's own auto sign-in is not
        // missed.
        DataCallbacks.getInstance().registerObserver(syncStarts);
    }

    @After
    public void close() {
        DataCallbacks.getInstance().unregisterObserver(syncStarts);
        // Pickers go down before their hosts, and the isDestroyed check skips controllers a test
        // already destroyed itself.
        for (ActivityController<CharacterSelectActivity> controller : pickers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ActivityController<MainActivity> controller : launched) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Disconnecting the shared talk session and idling the main looper runs the callbacks that
        // the teardown queued while still inside this test.
        TCPSession.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstScreenIsHomeWithTheServersPageAndTheSessionCookies() throws Exception {
        // Seeding the sign-in before launch makes the host sign in by itself; the await needs both
        // the home fragment and a successful auto sign-in before the web view and cookies are
        // checked.
        JSONObject signedIn = storedSignIn(server.getBaseUrl(), "fb-token-0");
        MainActivity activity = launch().get();
        StubServerRule.await(() -> current(activity) instanceof HomeFragment && activity.isSuccessAutoSignIn);

        String homeUrl = server.getBaseUrl() + "/web/home/";
        assertEquals(homeUrl, shadowOf(((HomeFragment) current(activity)).getWebView()).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(homeUrl);
        // The cookie string is the failure message, so a failed check shows what was set; all
        // three values must be in the cookies of the home URL.
        assertTrue(cookies, cookies.contains("cPID=" + signedIn.getJSONObject("communityUser").getString("communityUserId"))
                && cookies.contains("NMPlayerID=" + signedIn.getJSONObject("player").getString("playerId"))
                && cookies.contains("NMGameCode=bnsmw"));
    }

    @Test
    public void facebookSignInStoresTheServersIdsAndConnectsTheTalkSession() throws Exception {
        // Launched with no stored sign-in, as listen cleared the token, so the chat button leads
        // to LoginFragment.
        MainActivity activity = launch().get();
        signInWithFacebook(activity, "fb-token-1");
        // The player id is awaited as the sign-in's mark in the store; the other values are
        // compared after it.
        StubServerRule.await(() -> !auth.getString("AppAuthGPID", "").isEmpty());

        // A second sign-in with the same token reads the ids back; the comparisons hold only if
        // the stub server answers the same token with the same ids.
        JSONObject answer = communitySignIn(server.getBaseUrl(), "fb-token-1");
        assertEquals(answer.getJSONObject("communityUser").getString("communityUserId"), auth.getString("AppAuthCPID", ""));
        assertEquals(answer.getJSONObject("communityTokenInfo").getString("communityToken"), auth.getString("AppAuthCToken", ""));
        assertEquals(answer.getJSONObject("player").getString("playerId"), auth.getString("AppAuthGPID", ""));
        assertEquals(answer.getJSONObject("player").getString("gameToken"), SessionImpl.getInstance().getGameToken());
        assertFalse(current(activity) instanceof LoginFragment);
        // A SYNC event shows the talk session connected and started its chat sync after the
        // sign-in.
        StubServerRule.await(() -> !talkSessionEvents.isEmpty());
        assertFalse(talkSessionEvents.isEmpty());
    }

    @Test
    public void afterARestartTheStoredIdsSignInAgain() throws Exception {
        ActivityController<MainActivity> first = launch();
        signInWithFacebook(first.get(), "fb-token-2");
        // The first run must finish its sign-in, including the chat sync, before its player id is
        // read and the host is destroyed.
        StubServerRule.await(() -> !talkSessionEvents.isEmpty());
        String gpid = auth.getString("AppAuthGPID", "");
        first.pause().stop().destroy();
        // Disconnecting and blanking the session's player id and game token means any value seen
        // after the second launch comes from the stored ids, not from memory; the events are
        // cleared so that only the second launch's sync counts.
        TCPSession.disconnect();
        SessionImpl.getInstance().setPlayerID("");
        SessionImpl.getInstance().setGameToken("");
        talkSessionEvents.clear();

        MainActivity again = launch().get();
        // Checked straight after launch returns, so the host has copied the stored player id into
        // the session during its setup, before the awaited sign-in finishes.
        assertEquals(gpid, SessionImpl.getInstance().getPlayerID());
        StubServerRule.await(() -> !talkSessionEvents.isEmpty() && again.isSuccessAutoSignIn);
        assertFalse(talkSessionEvents.isEmpty());
        assertTrue(again.isSuccessAutoSignIn);
        assertEquals(gpid, auth.getString("AppAuthGPID", ""));
        assertFalse(current(again) instanceof LoginFragment);
    }

    @Test
    public void settingsButtonShowsMoreFragment() throws Exception {
        MainActivity activity = launch().get();
        // The click commits a fragment transaction; idling the looper runs it before the current
        // fragment is read.
        activity.findViewById(R.id.action_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof MoreFragment);
        // The channel sign-in button shows because this launch is signed out.
        assertTrue(activity.findViewById(R.id.channel_login).isShown());
    }

    /** Play services are not here: their own dialog tells the user so. */
    @Test
    public void googleSignInAsksPlayServices() throws Exception {
        MainActivity activity = launch().get();
        // For a signed-out user the chat button opens the login screen, whose Google option is
        // clicked next; the dialog is awaited because it may come after further posted work.
        activity.findViewById(R.id.chattingButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.googleLayout).performClick();
        StubServerRule.await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signInThroughLoginActivityEndsWithoutAnErrorBox() throws Exception {
        // Blanking the player id makes the host start with no player in the session.
        SessionImpl.getInstance().setPlayerID("");
        MainActivity activity = launch().get();
        activity.findViewById(R.id.chattingButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back leaves the login screen; the next click starts an activity for a result, which is
        // answered with the four ids that a community sign-in for fb-token-8 returns, under the
        // extra keys CPID, CToken, GPID and GToken.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.login_button).performClick();
        JSONObject answer = communitySignIn(server.getBaseUrl(), "fb-token-8");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("CPID", answer.getJSONObject("communityUser").getString("communityUserId"))
                .putExtra("CToken", answer.getJSONObject("communityTokenInfo").getString("communityToken"))
                .putExtra("GPID", answer.getJSONObject("player").getString("playerId"))
                .putExtra("GToken", answer.getJSONObject("player").getString("gameToken")));
        shadowOf(Looper.getMainLooper()).idle();
        // No fragment tagged "Error" means the host took the result without showing its error
        // dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Error"));
    }

    @Test
    public void chatSignInAfterALeftSettingsSignInGoesOnToTheChat() throws Exception {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.action_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A sign-in begun from settings and then left with back; the Facebook sign-in that follows
        // comes from the chat button.
        activity.findViewById(R.id.channel_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        signInWithFacebook(activity, "fb-token-9");
        // Peeking leaves the started intent on the queue for the get on the next line.
        StubServerRule.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // no character yet: the chat's way goes through the picker
        assertEquals(CharacterSelectActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void nightPushTurnsOff() throws Exception {
        JSONObject signedIn = storedSignIn(server.getBaseUrl(), "fb-token-10");
        // The server's push settings for this user are set with notice, chat and night all ON; the
        // community user id and token go in as playerId and authToken.
        post(server.getBaseUrl(), "/push/allow", "gameCode=bnsmw&playerId=" + signedIn.getJSONObject("communityUser").getString("communityUserId")
                + "&authToken=" + signedIn.getJSONObject("communityTokenInfo").getString("communityToken") + "&notice=ON&chat=ON&night=ON");
        MainActivity activity = launch().get();
        StubServerRule.await(() -> activity.isSuccessAutoSignIn);
        activity.findViewById(R.id.action_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The night switch is awaited until it shows the server's ON, so the click turns it off
        // rather than on.
        StubServerRule.await(() -> ((Switch) activity.findViewById(R.id.night_push)).isChecked());
        activity.findViewById(R.id.night_push).performClick();
        // The preference defaults to true, so a missing key does not pass as off.
        StubServerRule.await(() -> !activity.getPreferences(Context.MODE_PRIVATE).getBoolean("setting_nightpush", true));
        activity.findViewById(R.id.action_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening settings again and waiting for the notice switch means the settings are on
        // screen again, and the night switch must still be off.
        StubServerRule.await(() -> ((Switch) activity.findViewById(R.id.notice_push)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.night_push)).isChecked());
    }

    @Test
    public void guildForumWithoutAGuildShowsItsAlert() throws Exception {
        storedSignIn(server.getBaseUrl(), "fb-token-3");
        MainActivity activity = launch().get();
        StubServerRule.await(() -> activity.isSuccessAutoSignIn);
        activity.findViewById(R.id.guildForumButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The guild forum button shows ForumFragment; its guild community button then raises a
        // dialog.
        assertTrue(current(activity) instanceof ForumFragment);
        activity.findViewById(R.id.munpa_community).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // android.R.id.message is the message view of the platform alert dialog; its text must
        // equal the app's guild error string.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.forum_guild_community_error_message), message.getText().toString());
    }

    @Test
    public void refusedCommunitySignInShowsTheServersCode() throws Exception {
        // Tells the stub server to refuse this channel user id, so the Facebook sign-in that
        // follows is refused.
        post(server.getBaseUrl(), "/community-auth/suspend", "channelCode=1&channelUserId=fb-suspended");
        MainActivity activity = launch().get();
        signInWithFacebook(activity, "fb-suspended");
        StubServerRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag("Error") != null);
        // Idling after the fragment is found lets its view be created before getView is read.
        shadowOf(Looper.getMainLooper()).idle();
        ErrorDialog dialog = (ErrorDialog) activity.getSupportFragmentManager().findFragmentByTag("Error");
        assertEquals("403", ((TextView) dialog.getView().findViewById(R.id.error_code)).getText().toString());
        // A refused sign-in leaves no community user id stored.
        assertEquals("", auth.getString("AppAuthCPID", ""));
    }

    @Test
    public void chatButtonWithoutACharacterOpensThePickerWithTheServersCharacters() throws Exception {
        // Two characters: c1 Ari on server S1 and c2 Bel on S2.
        storedSignInWithCharacters("fb-token-4", "Ari", "S1", "Bel", "S2");
        CharacterSelectActivity picker = openPicker(launch()).get();
        // The rows are filled from the server after the picker starts, so the count is polled
        // before the names are compared.
        StubServerRule.await(() -> nicknames(picker).size() == 2);
        assertEquals(List.of("Ari", "Bel"), nicknames(picker));
    }

    @Test
    public void choosingACharacterStoresItAndReconnectsTheTalkSessionWithIt() throws Exception {
        storedSignInWithCharacters("fb-token-5", "Ari", "S1", "Bel", "S2");
        ActivityController<MainActivity> host = launch();
        // The launch's own sync is awaited and cleared, so a later event shows a new connection
        // after the choice.
        StubServerRule.await(() -> !talkSessionEvents.isEmpty());
        talkSessionEvents.clear();
        ActivityController<CharacterSelectActivity> picker = openPicker(host);
        StubServerRule.await(() -> nicknames(picker.get()).size() == 2);
        // Adapter positions start at 0, so position 1 is Bel, character c2.
        recycler(picker.get()).findViewHolderForAdapterPosition(1).itemView.performClick();
        picker.get().findViewById(R.id.action_selectComplete).performClick();
        // Bel has no guild: the picker asks first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker has finished with its result; the host gets it and comes back to the front.
        returnToHost(host, picker);
        // the game info screen, shown before the character's profile has come
        host.get().findViewById(R.id.profileButton).performClick();

        // The choice is stored as the character id c2 and the talk session's info carries c2, both
        // from the row at position 1.
        assertEquals("c2", auth.getString("AppAuthCharacterID", ""));
        StubServerRule.await(() -> !talkSessionEvents.isEmpty() && !host.get().getNickname().isEmpty());
        assertEquals("c2", TCPSessionManager.getInstance().getSessionInfoFromServer().cid);
        assertFalse(talkSessionEvents.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the nickname has come, idling lets the profile screen show it; Bel is the name of
        // c2.
        assertEquals("Bel", ((TextView) current(host.get()).getView().findViewById(R.id.character_nickname)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h360dp-xhdpi")
    public void aCardTappedLowerInThePickerStaysChosenAfterScrollingBackUp() throws Exception {
        // Five characters c1 to c5 on a 360 by 360 dp screen; the card at position 4 is the fifth,
        // c5.
        storedSignInWithCharacters("fb-token-9", "Ari", "S1", "Bel", "S2", "Cai", "S3", "Dan", "S4", "Eve", "S5");
        RecyclerView list = recycler(openPicker(launch()).get());
        StubServerRule.await(() -> list.getAdapter().getItemCount() == 5);
        // Twenty scrolls of 100 px move 2000 px down so the last card can be clicked, and the same
        // number of scrolls back up returns to the top; the adapter must still report c5 as
        // chosen.
        for (int i = 0; i < 20; i++) {
            list.scrollBy(0, 100);
        }
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        for (int i = 0; i < 20; i++) {
            list.scrollBy(0, -100);
        }
        assertEquals("c5", ((SelectCharacterRecyclerAdapter) list.getAdapter()).getSelectCharacter().getCharacterId());
    }

    @Test
    public void searchingByAServerNameNarrowsTheList() throws Exception {
        // Three characters, two of them on S1, so a search for S1 keeps Ari and Cai in list order.
        storedSignInWithCharacters("fb-token-6", "Ari", "S1", "Bel", "S2", "Cai", "S1");
        CharacterSelectActivity picker = openPicker(launch()).get();
        StubServerRule.await(() -> nicknames(picker).size() == 3);
        ((SearchView) picker.findViewById(R.id.character_search)).setQuery("S1", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Ari", "Cai"), nicknames(picker));
    }

    @Test
    public void backFromThePickerIsNotPlayedAndTheHostStaysHome() throws Exception {
        // A plain stored sign-in with no characters; back in the picker must set notPlay to true
        // in its result.
        storedSignIn(server.getBaseUrl(), "fb-token-7");
        ActivityController<MainActivity> host = launch();
        ActivityController<CharacterSelectActivity> picker = openPicker(host);
        picker.get().onBackPressed();
        assertTrue(shadowOf(picker.get()).getResultIntent().getBooleanExtra("notPlay", false));
        returnToHost(host, picker);
        // After the result the host stays on home, starts no other activity and stores no
        // character.
        assertTrue(current(host.get()) instanceof HomeFragment);
        assertNull(shadowOf(host.get()).getNextStartedActivityForResult());
        assertEquals("", auth.getString("AppAuthCharacterID", ""));
    }

    @Test
    public void backFromSettingsLeavesOneGameInfoPage() throws Exception {
        storedSignInWithCharacters("fb-token-8", "Ari", "S1");
        // A chosen character c1 on world 1 is stored before launch, so the profile button goes
        // straight to the game info page.
        auth.edit().putString("AppAuthCharacterID", "c1").putString("AppAuthWorldID", "1").commit();
        MainActivity activity = launch().get();
        StubServerRule.await(() -> activity.isSuccessAutoSignIn);
        activity.findViewById(R.id.profileButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.action_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // After settings and back, the current fragment holds exactly one child fragment, not a
        // second copy of the game info page.
        assertEquals(1, current(activity).getChildFragmentManager().getFragments().size());
    }

    /**
     * The chat button of a signed-in user without a character starts the picker for a result; the host
     * pauses while the picker is in front, as on a device.
     */
    private ActivityController<CharacterSelectActivity> openPicker(ActivityController<MainActivity> host) throws Exception {
        // The auto sign-in must succeed first so the chat button takes the picker route and not
        // the login screen.
        StubServerRule.await(() -> host.get().isSuccessAutoSignIn);
        host.get().findViewById(R.id.chattingButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickerRequest = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        assertEquals(CharacterSelectActivity.class.getName(), pickerRequest.getComponent().getClassName());
        // The host is paused before the picker is built, the order a device uses when one activity
        // covers another.
        host.pause();
        // setup runs the picker through create, start and resume with the host's intent, so the
        // picker sees the host's extras.
        pickers.add(Robolectric.buildActivity(CharacterSelectActivity.class, pickerRequest).setup());
        return pickers.get(pickers.size() - 1);
    }

    /** The finished picker's result goes to the host, which comes to the front again. */
    private void returnToHost(ActivityController<MainActivity> host, ActivityController<CharacterSelectActivity> picker) {
        // The picker must already have set its result and called finish.
        assertTrue(picker.get().isFinishing());
        picker.pause();
        // The result is delivered before the host resumes, as on a device, where onActivityResult
        // comes before onResume; the picker is stopped and destroyed only after that.
        shadowOf(host.get()).receiveResult(pickerRequest, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        host.resume();
        picker.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView recycler(CharacterSelectActivity picker) {
        return picker.findViewById(R.id.character_select_recyclerview);
    }

    /** The nicknames of the rows the picker shows (bound to their views). */
    private static List<String> nicknames(CharacterSelectActivity picker) {
        // Idling first runs any pending binds; positions with no view holder are skipped, so the
        // list can be shorter than the item count, which is why tests await its size.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler(picker).getAdapter().getItemCount(); i++) {
            SelectCharacterRecyclerAdapter.ViewHolder row = (SelectCharacterRecyclerAdapter.ViewHolder) recycler(picker).findViewHolderForAdapterPosition(i);
            if (row != null) {
                names.add(row.mNickName.getText().toString());
            }
        }
        return names;
    }

    /**
     * A stored sign-in whose player has characters c1, c2… in the game's data (the profile API stand-in),
     * given as name and server name, pair by pair.
     */
    private void storedSignInWithCharacters(String token, String... namesAndServers) throws Exception {
        // Each name and server pair becomes one character in the game's data for this player: i
        // steps by 2, so i = 0, 2, 4 give c1, c2, c3.
        String gpid = storedSignIn(server.getBaseUrl(), token).getJSONObject("player").getString("playerId");
        for (int i = 0; i < namesAndServers.length; i += 2) {
            // An odd number of arguments makes namesAndServers[i + 1] fail on the last name; every
            // character gets world 1, level 45, and extraInfo as a nested JSON string.
            post(server.getBaseUrl(), "/profile-data/character", new JSONObject().put("gameCode", "bnsmw").put("playerId", gpid)
                    .put("characterId", "c" + (i / 2 + 1)).put("worldId", "1").put("profileName", namesAndServers[i]).put("lv", 45)
                    .put("extraInfo", new JSONObject().put("server", namesAndServers[i + 1]).put("race", 1).put("class", 2).toString()).toString());
        }
    }

    private ActivityController<MainActivity> launch() throws Exception {
        // Kept in launched so close can destroy it.
        launched.add(StartApp.launch());
        return launched.get(launched.size() - 1);
    }

    private static Fragment current(MainActivity activity) {
        // The fragment now in the host's single container, which the tests compare by type.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The chat button leads a signed-out user to LoginFragment, whose Facebook button starts Facebook's
     * activity; its answer, a token for the request it was given, comes back as that activity's result.
     */
    private static void signInWithFacebook(Activity activity, String token) throws Exception {
        // Signed out, the chat button shows LoginFragment, and its Facebook button starts the
        // SDK's activity for a result.
        activity.findViewById(R.id.chattingButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.facebookLayout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The login request the SDK put into the started intent; the result must be built for this
        // same request object.
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken accessToken = facebookToken(token);
        // Calls the SDK's non-public LoginClient.Result.createTokenResult by reflection; if the
        // SDK renames that class, that method or the extra keys, this helper fails.
        Method createTokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        createTokenResult.setAccessible(true);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) createTokenResult.invoke(null, request, accessToken));
        // Delivered as RESULT_OK for the intent the SDK started, which hands the token to the host
        // as a finished Facebook login.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    /**
     * What an earlier Facebook sign-in left: the ids the community-auth server gives for the token, in the
     * app's store, and the token in Facebook's SDK.
     */
    static JSONObject storedSignIn(String baseUrl, String token) throws Exception {
        // The ids come from a real sign-in on the stub server, so later server calls accept them.
        JSONObject answer = communitySignIn(baseUrl, token);
        // commit writes at once, so the values are there before a following launch reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppAuthKey", Context.MODE_PRIVATE).edit().putString("AppAuthCPID", answer.getJSONObject("communityUser").getString("communityUserId"))
                .putString("AppAuthCToken", answer.getJSONObject("communityTokenInfo").getString("communityToken"))
                .putString("AppAuthGPID", answer.getJSONObject("player").getString("playerId"))
                .putString("AppAuthGToken", answer.getJSONObject("player").getString("gameToken")).commit();
        // The SDK's current token also makes the app look signed in to Facebook.
        AccessToken.setCurrentAccessToken(facebookToken(token));
        return answer;
    }

    private static AccessToken facebookToken(String token) {
        // A token for the given string under the SDK's application id, user fb-user and only the
        // public_profile permission.
        return new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user", List.of("public_profile"), null, null, null, null, null);
    }

    private static JSONObject communitySignIn(String baseUrl, String token) throws Exception {
        // Channel code 1 and game code bnsmw; the answer holds the communityUser,
        // communityTokenInfo and player objects that the tests read.
        return new JSONObject(post(baseUrl, "/community-auth/v1/channel/signin", "channelCode=1&gameCode=bnsmw&channelAccessToken=" + token));
    }

    static String post(String baseUrl, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // Turning output on makes HttpURLConnection send a POST; the form is the body, encoded as
        // UTF-8, with no content type set.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException for an error status, so a refused request fails the
        // test instead of returning a body.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
