/*
 * Checks that an uncaught exception is kept on disk by CrashReporter and, once the app is started
 * again, sent to the stub server after the user answers the agreement popup. Each test swaps in a
 * recording default handler first, so the exception that the reporter hands on can be checked, and
 * restores the earlier handler afterwards. crashThenRestart initializes the reporter, crashes a
 * thread, checks the single dump file, then initializes again and waits for the popup. The tests
 * differ only in the popup button pressed, and check both the dump folder and the reports the
 * server received.
 */
package net.zalvovan.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalvovan.StubServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    @Rule
    public final StubServerRule server = new StubServerRule();

    /**
     * Taken when the test instance is made, before setUp replaces it, so tearDown can put it back
     * and no later test sees the recording handler.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    /** What the handler that was there before the crash reporter was handed. */
    private final List<Throwable> handedOn = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> handedOn.add(exception));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /**
     * The reporter installs its handler some time after initialize returns, so this waits until
     * the default handler differs from the one in place before the call; on the second call that
     * is the reporter's own first handler.
     */
    private void initialize() throws InterruptedException {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        CrashReportConfig config = new CrashReportConfig();
        config.setLogcatLogReporting(true);
        config.setNdkSupport(true);
        CrashReporter.initialize(activity, "bnsmw", config);
        StubServerRule.await(() -> Thread.getDefaultUncaughtExceptionHandler() != before);
    }

    private File[] dumps() {
        return new File(activity.getFilesDir(), "nmscrash/dump_current").listFiles();
    }

    /**
     * Reads the reports the stub server has received, as the "reports" array of its JSON answer;
     * any I/O or JSON failure becomes an AssertionError.
     */
    private JSONArray reports() {
        try (InputStream in = new URL(server.getBaseUrl() + "/crash/report").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("reports");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Crashes a thread that nothing catches on, then starts the app again; gives the kept report and the popup. */
    private JSONObject crashThenRestart() throws Exception {
        initialize();
        IllegalStateException exception = new IllegalStateException("nothing catches this");
        Thread thread = new Thread(() -> {
            // The exception was made on the test thread, so its stack trace holds the
            // crashThenRestart frame checked below.
            throw exception;
        });
        thread.start();
        // The default handler runs on the dying thread before it ends, so after join both the
        // reporter and the recording handler have run.
        thread.join();
        assertEquals(List.of(exception), handedOn);
        assertEquals(1, dumps().length);
        JSONObject kept = new JSONObject(new String(Files.readAllBytes(dumps()[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("java.lang.IllegalStateException: nothing catches this", kept.getString("exceptionName"));
        assertTrue(kept.getString("exceptionDetail").contains("at net.zalvovan.crash.CrashReporterTest.crashThenRestart"));

        // Initializing again, as a restart would, finds the kept dump and shows the agreement
        // popup, which appears later, hence the wait.
        initialize();
        StubServerRule.await(() -> popup() != null);
        assertTrue(popup().isShowing());
        return kept;
    }

    /**
     * Null until a fragment tagged "AgreementPopup" has been added.
     */
    private AlertDialog popup() {
        DialogFragment popup = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AgreementPopup");
        return popup == null ? null : (AlertDialog) popup.getDialog();
    }

    @Test
    public void anUncaughtExceptionIsKeptThenPostedWhenTheUserAgrees() throws Exception {
        JSONObject kept = crashThenRestart();
        // The detail button opens the crash terms page for the device language in a web view
        // dialog; closing that dialog leaves the popup showing.
        popup().findViewById(R.id.popup_detailButton).performClick();
        Dialog page = ShadowDialog.getLatestDialog();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(R.id.nm_common_webview_webview)).getChildAt(0);
        assertEquals(server.getBaseUrl() + "/web/crash-terms/?lcLocale=" + Locale.getDefault().getLanguage(),
                shadowOf(webView).getLastLoadedUrl());
        page.findViewById(R.id.nm_common_webview_close).performClick();
        assertFalse(page.isShowing());
        assertTrue(popup().isShowing());

        // Agreeing sends the full report and deletes the dump, so the wait ends once the folder is
        // empty.
        popup().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        StubServerRule.await(() -> dumps().length == 0);
        assertEquals(0, dumps().length);
        assertEquals(1, reports().length());
        assertEquals(kept.getString("exceptionDetail"), reports().getJSONObject(0).getString("exceptionDetail"));
    }

    @Test
    public void doNotSendSendsOnlyTheTypeAndTimeOfTheCrash() throws Exception {
        JSONObject kept = crashThenRestart();
        // Declining still sends a report, but with an empty exceptionDetail; the type and crash
        // time come from the kept dump, and the dump is deleted as well.
        popup().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        StubServerRule.await(() -> reports().length() > 0);
        assertEquals(0, dumps().length);
        JSONObject sent = reports().getJSONObject(0);
        assertEquals("", sent.getString("exceptionDetail"));
        assertEquals(kept.getString("type"), sent.getString("type"));
        assertEquals(kept.getString("crashDatetime"), sent.getString("crashDatetime"));
        // The restart and the sending hand nothing more to the handler that was there before.
        assertEquals(1, handedOn.size());
    }
}
