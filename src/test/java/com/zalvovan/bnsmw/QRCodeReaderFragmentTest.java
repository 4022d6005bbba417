/*
 * Checks the QR route from the host's QR button to the page. It waits for home, opens the QR
 * fragment and reads the page's HTML from the stub server to learn which method the page's scan
 * button calls on the ZalvovanS object, then invokes that method on the web view's registered
 * object. It grants the camera permission, answers the scan intent the host starts, and checks
 * that the scanned text is handed back to the page as a javascript: URL.
 */
package com.zalvovan.bnsmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.JavascriptInterface;

import com.zalvovan.StubServerRule;
import com.zalvovan.uiview.commonwebview.BaseWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The QR route of the host (MainActivity's QR button) against stubs/server. The scanner app is not here:
 * the test answers the scan as that app would.
 */
@RunWith(RobolectricTestRunner.class)
public class QRCodeReaderFragmentTest {
    @Rule
    public final StubServerRule server = new StubServerRule();

    @Test
    public void thePagesScanTriggerStartsTheScannerAndItsResultReachesThePage() throws Exception {
        ActivityController<MainActivity> controller = StartApp.launch();
        MainActivity activity = controller.get();
        // The home fragment marks the host as ready before the QR button is clicked.
        StubServerRule.await(() -> current(activity) instanceof HomeFragment);
        activity.findViewById(R.id.QRCodeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BaseWebView page = (BaseWebView) ((QRCodeReaderFragment) current(activity)).getWebView();
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(server.getBaseUrl() + "/web/qrcode/", url);

        // what the page's scan button calls on the page object
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Matches the first no-argument call on ZalvovanS in the page; group 1 is the method name,
        // and the HTML is the failure message if none is found.
        Matcher trigger = Pattern.compile("ZalvovanS\\.(\\w+)\\(\\)").matcher(html);
        assertTrue(html, trigger.find());
        Object pageObject = page.getJavascriptInterface("ZalvovanS");
        // getMethod finds only a public method with no parameters; the annotation check matters
        // because a WebView exposes only methods marked @JavascriptInterface.
        Method method = pageObject.getClass().getMethod(trigger.group(1));
        assertNotNull(method.getAnnotation(JavascriptInterface.class));
        method.invoke(pageObject);
        shadowOf(Looper.getMainLooper()).idle();

        // the user lets the app use the camera, and the scanner app answers
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted in the shadow application first, then the host's callback is
        // called directly with the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The granted permission makes the host start the scanner by its scan intent action for a
        // result.
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The scanned text holds a single quote, and the expected URL shows it escaped with a
        // backslash inside the quoted argument of acceptQRCode.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "BNS-7'42"));
        assertEquals("javascript:acceptQRCode('BNS-7\\'42')", shadowOf(page).getLastLoadedUrl());
        // This test keeps no list of controllers, so it destroys its host itself.
        controller.pause().stop().destroy();
    }

    /**
     * The fragment now in the host's container, which the test compares by type.
     */
    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
