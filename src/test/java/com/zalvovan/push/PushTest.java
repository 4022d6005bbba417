/*
 * Tests push handling against the stub server, starting each test signed in. FcmListenerService is
 * then fed a token or a message directly, and the test checks what the server recorded or what
 * Robolectric's NotificationManager shadow holds. A token delivered before PushImpl initializes
 * must still be registered. A data message must become a notification whose tap goes through
 * GCMPopupService to MainActivity with its room tag. A quiet hour later in the day must not hide a
 * push now, and a message without an alert must post nothing. The result field carries each
 * asynchronous callback to the polling waits.
 */
package com.zalvovan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.StubServerRule;
import com.zalvovan.bnsmw.MainActivity;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.push.impl.PushImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final StubServerRule server = new StubServerRule();

    /**
     * The Robolectric application serves as the services' context and as the way to reach the
     * shadowed NotificationManager and the intents the app starts.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private Result result;

    @Before
    public void signIn() throws Exception {
        // Zone and session are set up before signIn, whose listener writes result; the field is
        // cleared afterwards, so each test's own waits start from null.
        Configuration.setZone("real");
        Session.createSession(Robolectric.buildActivity(Activity.class).setup().get());
        Session.getInstance().signIn(r -> result = r);
        StubServerRule.await(() -> result != null);
        assertTrue(result.isSuccess());
        result = null;
    }

    @Test
    public void initializeRegistersTheTokenFromOnNewToken() throws Exception {
        // The token is handed over before initialize, so this checks that a token delivered first
        // is still registered later.
        Robolectric.setupService(FcmListenerService.class).onNewToken("token-1");
        PushImpl.getInstance().setInitializeListener(r -> result = r);
        PushImpl.getInstance().initialize(context);
        StubServerRule.await(() -> result != null);
        assertTrue(result.toString(), result.isSuccess());

        String playerId = SessionImpl.getInstance().getPlayerID();
        // Reads back what the stub server stored for this player through its /push/device query;
        // the first token must be the one given to onNewToken.
        String devices = new String(new URL(server.getBaseUrl() + "/push/device?playerId=" + playerId).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("token-1", new JSONObject(devices).getJSONObject("resultData").getJSONArray("tokens").getString(0));
    }

    private NotificationManager receive(Map<String, String> data) throws Exception {
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage("sender", data));
        // Handling a message may finish asynchronously, so this waits until at least one
        // notification is posted; callers then read the first one.
        StubServerRule.await(() -> !shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        return context.getSystemService(NotificationManager.class);
    }

    @Test
    public void dataMessageTapOpensTheAppAtItsRoom() throws Exception {
        Map<String, String> data = new HashMap<>();
        // Title and alert arrive form-encoded: the assertions below expect + to become a space and
        // %21 an exclamation mark.
        data.put("title", "Guild+news%21");
        data.put("alert", "Meet+at+8");
        // customParams is a JSON string whose roomTag must reach the activity intent that the tap
        // opens.
        data.put("customParams", "{\"roomTag\":\"guild-7\"}");
        Notification notification = shadowOf(receive(data)).getAllNotifications().get(0);
        assertEquals("Guild news!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Meet at 8", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap starts GCMPopupService rather than an activity; Robolectric only records started
        // intents, so the test runs that service itself and then checks that it starts
        // MainActivity.
        notification.contentIntent.send();
        Intent tap = shadowOf(context).getNextStartedService();
        assertEquals(GCMPopupService.class.getName(), tap.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 delivers the recorded intent to the service's
        // onStartCommand.
        Robolectric.buildService(GCMPopupService.class, tap).create().startCommand(0, 1);
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("guild-7", opened.getStringExtra("roomTag"));
    }

    @Test
    public void aQuietHourLaterTodayLeavesThePushesOfNowShown() throws Exception {
        // One quiet hour, two or more hours from now, and never hour 0 (no quiet hours).
        String quietHour = String.valueOf((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 22 + 1);
        // For example, at 13:xx the quiet hour is (13 + 1) % 22 + 1 = 15, and at 21:xx it wraps to
        // 1; start and end are the same hour, and initialize must bring the setting into the
        // session before the push arrives.
        server.setting("pushIgnoreStartHour", quietHour);
        server.setting("pushIgnoreEndHour", quietHour);
        SessionImpl.getInstance().initialize(r -> result = r);
        StubServerRule.await(() -> result != null);
        assertEquals(quietHour, SessionImpl.getInstance().getUrl("pushIgnoreStartHour"));

        Map<String, String> data = new HashMap<>();
        data.put("title", "Guild+news");
        data.put("alert", "Meet+at+8");
        // Exactly one notification: the quiet hour has not begun, so this push is shown.
        assertEquals(1, shadowOf(receive(data)).getAllNotifications().size());
    }

    @Test
    public void messageWithoutAlertPostsNothing() throws Exception {
        // No notification is expected without an alert; idling the main looper first runs anything
        // the service posted there before the check.
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage("sender", Map.of("title", "no+alert")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
