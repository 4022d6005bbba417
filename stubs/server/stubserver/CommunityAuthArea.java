package stubserver;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the community-auth server (ChannelNetwork.channelSignIn). A channel user is the Google
 * user id, or else the channel access token, of a channel code; each gets one community user and token,
 * and one game player per game code, made at its first sign-in. A channel user can be suspended
 * (POST /community-auth/suspend with channelCode and channelUserId); its sign-ins are then refused.
 */
final class CommunityAuthArea implements StubServer.Area {
    private final Map<String, Map<String, String>> communityUsers = new HashMap<>();
    private final Map<String, Map<String, String>> players = new HashMap<>();
    private final Set<String> suspended = new HashSet<>();
    private int lastUserNumber;

    @Override
    public void register(StubServer server) {
        server.handle("/community-auth/v1/channel/signin", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) {
                Map<String, String> form = request.getForm();
                String channelCode = form.getOrDefault("channelCode", "");
                String channelUserId = form.getOrDefault("googleUserId", form.getOrDefault("channelAccessToken", ""));
                String gameCode = form.getOrDefault("gameCode", "");
                if (channelCode.isEmpty() || channelUserId.isEmpty()) {
                    return Answer.ok(new JSONObject(Map.of("resultCode", 401, "message", "no channel credentials")));
                }
                synchronized (CommunityAuthArea.this) {
                    if (suspended.contains(channelCode + "/" + channelUserId)) {
                        return Answer.ok(new JSONObject(Map.of("resultCode", 403, "message", "the channel user is suspended")));
                    }
                    Map<String, String> user = communityUsers.get(channelCode + "/" + channelUserId);
                    if (user == null) {
                        user = new HashMap<>();
                        user.put("communityUserId", "c" + (++lastUserNumber));
                        user.put("channelUserId", channelUserId);
                        user.put("communityToken", UUID.randomUUID().toString());
                        communityUsers.put(channelCode + "/" + channelUserId, user);
                    }
                    Map<String, Object> answer = new HashMap<>();
                    answer.put("resultCode", 200);
                    answer.put("communityTokenInfo", Map.of("communityToken", user.get("communityToken")));
                    answer.put("communityUser", Map.of("communityUserId", user.get("communityUserId"), "channelUserId", channelUserId));
                    if (!gameCode.isEmpty()) {
                        answer.put("player", player(gameCode, user.get("communityUserId")));
                    }
                    return Answer.ok(new JSONObject(answer));
                }
            }
        });
        server.handle("/community-auth/suspend", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) {
                Map<String, String> form = request.getForm();
                synchronized (CommunityAuthArea.this) {
                    suspended.add(form.get("channelCode") + "/" + form.get("channelUserId"));
                }
                return Answer.ok(new JSONObject(Map.of("resultCode", 200)));
            }
        });
    }

    private Map<String, String> player(String gameCode, String communityUserId) {
        Map<String, String> player = players.get(gameCode + "/" + communityUserId);
        if (player == null) {
            // a player id is 32 characters of 0-9 and A-Z, the form the profile API accepts
            player = Map.of("playerId", UUID.randomUUID().toString().replace("-", "").toUpperCase(), "gameToken", UUID.randomUUID().toString());
            players.put(gameCode + "/" + communityUserId, player);
        }
        return player;
    }
}
