/*
 * Runs the app in Robolectric the way a device launches it and records what the user would first
 * see. It waits until a web view in the window has been given a URL and the main looper has
 * settled. Then it renders the decor view into a bitmap, saves it as a PNG and prints the visible
 * texts. launch creates the manifest's content providers before building the launcher activity.
 * collect walks the view tree in drawing order, and for each shown web view, drawPage fetches the
 * last loaded URL with the app's cookies and paints the page text onto the same canvas.
 */
package com.zalvovan.bnsmw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovan.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start: stubs/server on this machine, then the app as Android starts it (the launcher
 * intent of its manifest); once it has settled, a PNG of the screen and the texts on it. Robolectric's
 * web view loads no page, so a plain stand-in of its renderer writes the text of the page that the web
 * view was given (fetched with the web view's cookies) into the web view's place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * The rule wraps each test method, so the stub server named in the class comment runs for the
     * whole of start.
     */
    @Rule
    public final StubServerRule server = new StubServerRule();

    /**
     * Starts the app as Android does: the content providers of its manifest first (Robolectric makes
     * them only when asked), then the launcher activity.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        // Providers are created before the activity, the order Android uses, so anything the
        // activity's creation reads through a provider already exists.
        createProviders();
        Context context = RuntimeEnvironment.getApplication();
        // The package manager supplies the launch intent, so the test follows whichever activity
        // the manifest marks as launcher rather than naming one; with none marked, the intent is
        // null and the next line throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The component class is loaded by name and built with that same intent, so the activity
        // sees the launcher intent it would get from Android.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start, post-create, resume and visible before
        // returning the controller.
        return (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, intent).setup();
    }

    @SuppressWarnings("unchecked")
    static void createProviders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // GET_PROVIDERS fills the providers array from the manifest; each entry is created with
        // its own ProviderInfo, so its authority and other manifest attributes match.
        for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        // Polls until some web view in the window has been told to load a URL; loadedUrl returns
        // null until then.
        StubServerRule.await(() -> loadedUrl(activity.getWindow().getDecorView()) != null);
        StubServerRule.await(() -> false);  // settles: 10 s of the main looper

        View screen = activity.getWindow().getDecorView();
        // The decor view is measured and laid out again at its current size with EXACTLY specs, so
        // the drawing reflects any layout still pending after the wait.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        // The bitmap takes the decor view's size; the configured 360 by 640 dp screen at xhdpi,
        // density 2, is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        List<String> texts = new ArrayList<>();
        // collect runs after draw, so page text painted by drawPage lands on top of the web view's
        // own drawing, and texts are gathered in the same order.
        collect(screen, canvas, texts);

        // The path is relative to the working directory, and made absolute only for the printed
        // message; if target does not exist there, the stream constructor throws.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
        System.out.println("texts on screen:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }

    /**
     * Depth-first search for a web view with a URL; a web view that has loaded nothing yields
     * null, so its parent's loop moves on to the next child.
     */
    private static String loadedUrl(View view) {
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadedUrl();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String url = loadedUrl(((ViewGroup) view).getChildAt(i));
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }

    /** The texts of the shown views, in drawing order; a web view's page is drawn into its place. */
    private static void collect(View view, Canvas canvas, List<String> texts) throws Exception {
        // isShown is false when this view or any ancestor is not VISIBLE or the view is detached,
        // so hidden subtrees add no texts.
        if (!view.isShown()) {
            return;
        }
        // Branch order matters: WebView is a ViewGroup, so it is tested first or its children
        // would be walked instead of its page fetched; a TextView with empty text or an ImageView
        // without a description adds nothing, since neither is a ViewGroup.
        if (view instanceof WebView) {
            drawPage((WebView) view, canvas, texts);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            texts.add("[" + view.getContentDescription() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), canvas, texts);
            }
        }
    }

    private static void drawPage(WebView webView, Canvas canvas, List<String> texts) throws Exception {
        // Only the last loaded URL is fetched; a web view never asked to load anything adds
        // nothing.
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url == null) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Cookies the app stored for this URL are sent, so a page that depends on the app's
        // session is fetched as the web view would have fetched it.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        String html;
        // getInputStream throws for an HTTP error status, which ends the test with that exception
        // rather than drawing an error page.
        try (InputStream in = connection.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int[] at = new int[2];
        webView.getLocationInWindow(at);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // At xhdpi's density 2 the text is 28 pixels high; lines start 56 pixels below the web
        // view's top and 28 pixels in from its left, and each further line is 42 pixels lower.
        float size = 14 * webView.getResources().getDisplayMetrics().density;
        paint.setTextSize(size);
        paint.setColor(Color.BLACK);
        float y = at[1] + 2 * size;
        texts.add("web page " + url + ":");
        // Regex text extraction: drop a title element, end a line after each closing h1, p or li,
        // then remove every remaining tag; for example, <h1>Hi</h1><p>Go <b>on</b></p> yields the
        // lines Hi and Go on.
        for (String line : html.replaceAll("<title>.*</title>", "").replaceAll("</(h1|p|li)>", "\n").replaceAll("<[^>]+>", "").split("\n")) {
            // Blank lines, such as whitespace left between tags, are skipped, so they neither move
            // y nor enter texts.
            if (!line.trim().isEmpty()) {
                canvas.drawText(line.trim(), at[0] + size, y, paint);
                y += 1.5f * size;
                texts.add("  " + line.trim());
            }
        }
    }
}
