package stubserver;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the platform's device sign-in (Session.signIn): one game player per game and device key,
 * made at its first sign-in and given again to the same device after that.
 */
final class DeviceSignInArea implements StubServer.Area {
    private final Map<String, Map<String, String>> players = new HashMap<>();

    @Override
    public void register(StubServer server) {
        server.handle("/session/signin", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) throws Exception {
                JSONObject body = request.getJson();
                String gameCode = body.optString("gameCode");
                String deviceKey = body.optString("deviceKey");
                if (gameCode.isEmpty() || deviceKey.isEmpty()) {
                    return Answer.error(400, "gameCode and deviceKey are needed");
                }
                String country = body.optString("countryCode");
                synchronized (players) {
                    Map<String, String> player = players.get(gameCode + "/" + deviceKey);
                    if (player == null) {
                        player = new HashMap<>();
                        // a player id is 32 characters of 0-9 and A-Z, the form the profile API accepts
                        player.put("playerId", UUID.randomUUID().toString().replace("-", "").toUpperCase());
                        player.put("gameToken", UUID.randomUUID().toString());
                        player.put("joinedCountryCode", country);
                        players.put(gameCode + "/" + deviceKey, player);
                    }
                    Map<String, String> answer = new HashMap<>(player);
                    answer.put("countryCode", country);
                    return Answer.result(answer);
                }
            }
        });
    }
}
