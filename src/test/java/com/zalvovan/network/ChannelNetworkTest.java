package com.zalvovan.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvovan.Result;
import com.zalvovan.StubServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ChannelNetworkTest {
    @Rule
    public final StubServerRule server = new StubServerRule();

    private Result result;
    private String response;

    private JSONObject signIn(String facebookToken) throws Exception {
        result = null;
        ChannelNetwork.channelSignIn(Collections.singletonMap("channelAccessToken", facebookToken),
                server.getBaseUrl() + "/community-auth", "bnsmw", "bnsmw", "1", new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result r, String body) {
                        result = r;
                        response = body;
                    }
                });
        StubServerRule.await(() -> result != null);
        assertTrue(result.isSuccess());
        JSONObject root = new JSONObject(response);
        assertEquals(200, root.getInt("resultCode"));
        return root;
    }

    @Test
    public void facebookTokenGetsItsCommunityToken() throws Exception {
        String token = signIn("fb-token-1").getJSONObject("communityTokenInfo").getString("communityToken");
        assertFalse(token.isEmpty());
        assertEquals(token, signIn("fb-token-1").getJSONObject("communityTokenInfo").getString("communityToken"));
    }
}
