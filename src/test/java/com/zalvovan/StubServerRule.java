package com.zalvovan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zalvovan.core.ConfigurationImpl;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stand-in server (stubs/server) on a free port of 127.0.0.1 and points the app's server
 * setting (manifest meta-data com.zalvovan.serverUrl) at it.
 */
public class StubServerRule extends ExternalResource {
    /**
     * The port of every test of a run, found by the first: the tests share one process, and the SDKs keep
     * the URLs they built for the life of the process.
     */
    private static int port;

    private StubServer server;

    @Override
    protected void before() throws Throwable {
        server = StubServer.start(port);
        port = URI.create(server.getBaseUrl()).getPort();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString(ConfigurationImpl.META_SERVER_URL, server.getBaseUrl());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Stops the server within the test, as a server that is down. */
    public void stop() {
        server.stop();
    }

    public String getBaseUrl() {
        return server.getBaseUrl();
    }

    /**
     * Puts an entry in the settings table that the app loads from now on, or takes it out with null
     * (StubServer.setting).
     */
    public void setting(String key, String value) {
        server.setting(key, value);
    }

    /** Runs the main looper, where the SDK's requests answer, until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
