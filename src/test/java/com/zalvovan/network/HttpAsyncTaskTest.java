/*
 * Checks that an HTTP error from the stub server reaches the HttpAsyncTask listener as a
 * server-error result that keeps the HTTP status.
 */
package com.zalvovan.network;

import static org.junit.Assert.assertEquals;

import com.zalvovan.Result;
import com.zalvovan.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {
    @Rule
    public final StubServerRule server = new StubServerRule();

    private Result result;

    @Test
    public void reportsTheHttpErrorStatus() throws Exception {
        new HttpAsyncTask(server.getBaseUrl() + "/no/such/page", "GET").execute(new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result r, String response) {
                result = r;
            }
        });
        // The listener is called asynchronously, so the test polls until result is set before
        // checking the 404 for a path the server does not know.
        StubServerRule.await(() -> result != null);

        assertEquals(Result.SERVER_ERROR, result.getCode());
        assertEquals(404, result.getHttpStatusCode());
    }
}
