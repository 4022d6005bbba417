/*
 * Checks that SessionImpl.initialize loads the zone's settings from the local server: zone real
 * succeeds and yields a homeUrl built on the server's base url, while an unknown zone fails with
 * the HTTP status 404.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.core.SessionImpl;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule
    public final StubServerRule server = new StubServerRule();

    private Result result;

    @Before
    public void setUp() {
        Configuration.setZone("real");
        assertTrue(Session.createSession(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    /**
     * Clears the result first, so await waits for this call's callback and not for one left over
     * from an earlier call.
     */
    private Result initialize() throws InterruptedException {
        result = null;
        SessionImpl.getInstance().initialize(new SessionImpl.InitializeListener() {
            @Override
            public void onInit(Result r) {
                result = r;
            }
        });
        StubServerRule.await(() -> result != null);
        return result;
    }

    @Test
    public void initializeLoadsTheSettingsOfTheZone() throws Exception {
        assertTrue(initialize().isSuccess());
        assertEquals(server.getBaseUrl() + "/web/home/", SessionImpl.getInstance().getUrl("homeUrl"));

        // The finally block restores zone real, so a failed assertion here cannot leave zone
        // nowhere in place for tests that run later.
        Configuration.setZone("nowhere");
        try {
            Result failed = initialize();
            assertFalse(failed.isSuccess());
            assertEquals(404, failed.getHttpStatusCode());
        } finally {
            Configuration.setZone("real");
        }
    }
}
