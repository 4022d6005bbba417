/*
 * Checks DownloadFileTask against a local JDK HttpServer that answers every path with the same
 * PNG-typed body. A plain URL must be saved into the contents folder of the cache under a name
 * joined from its path segments. A path whose encoded last segment climbs out of that folder must
 * be refused. download runs one task, blocks until it ends and keeps what the listener reported in
 * the result and path fields for the assertions.
 */
package com.zalvovan.bnsmw.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zalvovan.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileTaskTest {
    private static final byte[] BODY = "picture bytes".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;
    private Context context;
    private Result result;
    private String path;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back once the server is
        // started; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // The declared length equals the body's, so the client receives a complete
            // fixed-length response.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void download(String url) throws Exception {
        DownloadFileTask task = new DownloadFileTask(context, new DownloadFileTask.DownloadListener() {
            @Override
            public void onReceive(Result r, String filePath) {
                result = r;
                path = filePath;
            }

            @Override
            public void onProgressUpdate(int progress) {
            }
        });
        task.execute(url);
        // get waits up to ten seconds for the background work and throws TimeoutException if it
        // has not finished.
        task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void savesServedFileIntoCacheFolderUnderJoinedName() throws Exception {
        download(base + "/file/talk/bnsmw/room1/photo.png");

        assertEquals(0, result.getCode());
        // The test expects /file/talk/bnsmw/room1/photo.png to be stored as bnsmw_room1_photo.png,
        // so the first two segments are not part of the name.
        File expected = new File(new File(context.getCacheDir(), DownloadFileTask.CONTENTS_FOLDER_NAME), "bnsmw_room1_photo.png");
        assertEquals(expected.getAbsolutePath(), path);
        assertArrayEquals(BODY, Files.readAllBytes(expected.toPath()));
    }

    @Test
    public void refusesNameThatEscapesCacheFolder() throws Exception {
        // %2F is an encoded slash, so once decoded the last segment reads ../../../escaped; the
        // test expects a failure code, no path and no file named escaped in the cache directory.
        download(base + "/q/a/b/..%2F..%2F..%2Fescaped");

        assertEquals(65538, result.getCode());
        assertNull(path);
        assertFalse(new File(context.getCacheDir(), "escaped").exists());
    }
}
