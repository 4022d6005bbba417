/*
 * Robolectric tests that drive BSMainActivity against the stub server, which the rule starts
 * before each test with the app's server URL pointed at it. Each test opens the activity through
 * launch(), which keeps the controller so close() can tear down every activity the test opened.
 * Helpers act and check through the main looper: click() clears cookies, taps and idles, current()
 * reads the tab container, and assertPage() checks the last loaded URL and its cookies. get()
 * reads the stub server's state over HTTP to see what the app sent. Asynchronous answers are
 * awaited with StubServerRule.await, which idles the main looper until a condition holds or 10 s
 * pass.
 */
package com.zalvovan.bnsmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.zalvovan.Session;
import com.zalvovan.StubServerRule;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.commonwebview.BaseWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The web portal (BSMainActivity) against stubs/server: opened by a GCM push, its tabs, deep links between
 * them, the push consent and the licences. The GCM host is not here: the test hands GCMIntentService the
 * message as it would.
 */
@RunWith(RobolectricTestRunner.class)
public class BSMainActivityTest {
    /**
     * A fresh server per test; the rule keeps the port in a static field, so every test after the
     * first reuses the port the first one got.
     */
    @Rule
    public final StubServerRule server = new StubServerRule();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Controllers in launch order, so close() can take each activity down and none stays resumed
     * into the next test.
     */
    private final List<ActivityController<BSMainActivity>> launched = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<BSMainActivity> controller : launched) {
            // Lifecycle steps run in the reverse of setup's order.
            controller.pause().stop().destroy();
        }
        // Runs whatever the teardown left queued on the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gcmPushTapOpensThePortalAtThePushUrlAndLogsTheOpen() throws Exception {
        // the app runs (its settings, with the log collector, are loaded) and a browser is installed
        Session.createSession(Robolectric.buildActivity(Activity.class).setup().get());
        // Session creation loads the settings asynchronously; a non-null logCollectorUrl shows the
        // table has arrived.
        StubServerRule.await(() -> SessionImpl.getInstance().getUrl("logCollectorUrl") != null);
        ComponentName browser = new ComponentName(context, "com.zalvovan.bnsmw.Browser");
        // A fake activity with an http VIEW filter, so the portal's intent to open the push URL
        // has something to resolve to.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);

        String url = server.getBaseUrl() + "/web/event/7";
        Bundle data = new Bundle();
        data.putString("pushId", "push-7");
        data.putString("title", "Event");
        data.putString("alert", "Starts+now");
        data.putString("url", url);
        data.putString("segmentInfo", "{\"csId\":3,\"hId\":4,\"sId\":5}");
        // Hands the message to the service directly, in place of the GCM host.
        Robolectric.setupService(GCMIntentService.class).onMessageReceived("sender", data);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Reads the notification posted with id 0; the next line checks that its channel exists.
        Notification notification = shadowOf(manager).getNotification(0);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        // Sending the PendingIntent records the started activity in the shadow application, where
        // getNextStartedActivity finds it.
        notification.contentIntent.send();
        Intent tap = shadowOf(context).getNextStartedActivity();
        assertEquals(BSMainActivity.class.getName(), tap.getComponent().getClassName());
        BSMainActivity activity = launch(tap);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        // await returns after 10 s without failing, so the assertTrue below is what fails the test
        // if the open never reaches the log.
        StubServerRule.await(() -> openLogged("push-7"));
        assertTrue(openLogged("push-7"));
    }

    @Test
    public void eachTabLoadsItsSettingsPageWithCookiesAndFacebookShowsFacebookFragment() throws Exception {
        BSMainActivity activity = launch(new Intent());
        StubServerRule.await(() -> current(activity) instanceof HomeFragment);
        // The home tab loads /web/home/ under the base URL and must carry the NMGameCode=bnsmw
        // cookie.
        assertPage(((HomeFragment) current(activity)).getWebView(), "/web/home/", "NMGameCode=bnsmw");

        // The event, media and community tabs all show an EventFragment, each with its own page
        // and the origin=app cookie.
        click(activity, R.id.eventButton);
        assertPage(((EventFragment) current(activity)).getWebView(), "/web/event/", "origin=app");
        click(activity, R.id.mediaButton);
        assertPage(((EventFragment) current(activity)).getWebView(), "/web/media/", "origin=app");
        click(activity, R.id.communityButton);
        assertPage(((EventFragment) current(activity)).getWebView(), "/web/notice/", "origin=app");
        click(activity, R.id.viewMoreButton);
        // The view-more tab shows its page through the homeFragment it holds.
        assertPage(((ViewMoreFragment) current(activity)).homeFragment.getWebView(), "/web/menu/", "NMGameCode=bnsmw");
        click(activity, R.id.facebookButton);
        assertPage(((FacebookFragment) current(activity)).getWebView(), "/web/facebook/", "NMGameCode=bnsmw");
    }

    @Test
    public void viewMoreTabWithoutItsSettingLoadsItsFixedPageOverHttps() throws Exception {
        // Removes fifthTabUrl before launch; the await also checks that the session sees it as
        // null, so the settings have loaded without it before the tap.
        server.setting("fifthTabUrl", null);
        BSMainActivity activity = launch(new Intent());
        StubServerRule.await(() -> current(activity) instanceof HomeFragment && SessionImpl.getInstance().getUrl("fifthTabUrl") == null);
        click(activity, R.id.viewMoreButton);
        String url = shadowOf(((ViewMoreFragment) current(activity)).homeFragment.getWebView()).getLastLoadedUrl();
        // The URL is the failure message, so a wrong scheme shows in the report.
        assertTrue(url, url.startsWith("https://"));
    }

    @Test
    public void eventDeepLinkInAPageMovesToTheEventTabAtThatPage() throws Exception {
        BSMainActivity activity = launch(new Intent());
        StubServerRule.await(() -> current(activity) instanceof HomeFragment);
        click(activity, R.id.mediaButton);
        BaseWebView page = (BaseWebView) ((EventFragment) current(activity)).getWebView();

        // Feeds the page's client an app-scheme link. Uri.encode turns event/view?id=7 into
        // event%2Fview%3Fid%3D7, and the expected page is that path decoded under /web/home/.
        page.getWebViewClient().shouldOverrideUrlLoading(page, "nmbnsmw://event?url=" + Uri.encode("event/view?id=7"));
        // Runs any work the client queued on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.eventFragment, current(activity));
        assertEquals(server.getBaseUrl() + "/web/home/event/view?id=7", shadowOf(activity.eventFragment.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void firstLaunchPushDialogAgreeSetsThePushFlagsAtTheServer() throws Exception {
        BSMainActivity activity = launch(new Intent());
        // The consent dialog is expected only after auto sign-in succeeds, so the wait covers
        // both.
        StubServerRule.await(() -> activity.isSuccessAutoSignIn && pushDialog() != null);
        Dialog dialog = pushDialog();
        dialog.findViewById(R.id.agreeButton).performClick();
        // Dismissal comes after the server answers, so it is awaited before reading the flags
        // back.
        StubServerRule.await(() -> !dialog.isShowing());

        // Reads back the flags the server stored for this player: notice and chat ON, night OFF.
        JSONObject flags = new JSONObject(get("/push/allow?playerId=" + SessionImpl.getInstance().getPlayerID())).getJSONObject("resultData");
        assertEquals("ON", flags.getString("notice"));
        assertEquals("ON", flags.getString("chat"));
        assertEquals("OFF", flags.getString("night"));
    }

    @Test
    public void settingsOpenSourceLicencesShowLicenseFragment() throws Exception {
        BSMainActivity activity = launch(new Intent());
        click(activity, R.id.settingButton);
        assertTrue(current(activity) instanceof SettingFragment);
        click(activity, R.id.open_source_license_Text);
        // The licences sit over android.R.id.content, not in the tab container.
        Fragment licences = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(licences instanceof LicenseFragment);
        assertTrue(licences.getView().isShown());
    }

    @Test
    public void settingsSignOutBlanksTheStoredIds() throws Exception {
        BSMainActivity activity = launch(new Intent());
        SharedPreferences auth = context.getSharedPreferences("AppAuthKey", Context.MODE_PRIVATE);
        // An empty default makes a missing GPID count as not signed in yet, so sign out has stored
        // IDs to blank.
        StubServerRule.await(() -> !auth.getString("AppAuthGPID", "").isEmpty());
        click(activity, R.id.settingButton);
        click(activity, R.id.logout);
        for (String id : new String[]{"AppAuthCPID", "AppAuthCToken", "AppAuthGPID", "AppAuthGToken"}) {
            // The default "?" tells a removed key from a blanked one; only a stored empty string
            // passes.
            assertEquals(id, "", auth.getString(id, "?"));
        }
    }

    private BSMainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume to visible.
        launched.add(Robolectric.buildActivity(BSMainActivity.class, intent).setup());
        return launched.get(launched.size() - 1).get();
    }

    private static Fragment current(BSMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A tap on the button; the next page must set its cookies itself. */
    private static void click(BSMainActivity activity, int id) {
        // Clearing cookies first means any cookie seen after the tap was set by the new page load.
        CookieManager.getInstance().removeAllCookies(null);
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPage(WebView webView, String path, String cookie) {
        String url = server.getBaseUrl() + path;
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(url);
        // A null cookie string fails too; the message shows the path and the cookies found.
        assertTrue(path + ": " + cookies, cookies != null && cookies.contains(cookie));
    }

    private static Dialog pushDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The agree button tells the push consent dialog apart from any other dialog shown.
            if (dialog.isShowing() && dialog.findViewById(R.id.agreeButton) != null) {
                return dialog;
            }
        }
        return null;
    }

    private boolean openLogged(String pushId) {
        try {
            JSONArray logs = new JSONObject(get("/log/collect")).getJSONObject("resultData").getJSONArray("logs");
            for (int i = 0; i < logs.length(); i++) {
                JSONObject log = logs.getJSONObject(i);
                // optString returns an empty string for a missing pushId, so a log without one
                // never matches and never throws.
                if (log.getInt("category") == 300 && log.getInt("id") == 2 && pushId.equals(log.getJSONObject("params").optString("pushId"))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Rethrown unchecked, so the check can run inside await's BooleanSupplier, which
            // cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private String get(String path) throws Exception {
        // Reads the whole body as UTF-8 and closes the stream even when reading fails.
        try (InputStream in = new URL(server.getBaseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
