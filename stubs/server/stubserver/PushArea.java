package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the push server (PushImpl, Push): the devices registered per player, one push token per
 * device key (a new token replaces the device's old one), and each player's notice/chat/night switches,
 * OFF until set; a switch set to NONE stays as it was. A POST needs the player's auth token; GET reads
 * what POST sets.
 */
final class PushArea implements StubServer.Area {
    private static final List<String> SWITCHES = List.of("notice", "chat", "night");

    /** Per player: device key to push token. */
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    /** Per player: switch name to ON or OFF. */
    private final Map<String, Map<String, String>> switches = new HashMap<>();

    @Override
    public void register(StubServer server) {
        server.setting("pushUrl", "{base}/push");
        // quiet hours of the push on the device: none
        server.setting("pushIgnoreStartHour", "0");
        server.setting("pushIgnoreEndHour", "0");

        server.handle("/push/", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) {
                boolean post = request.getMethod().equals("POST");
                Map<String, String> params = post ? request.getForm() : request.getQuery();
                String playerId = params.getOrDefault("playerId", "");
                if (playerId.isEmpty() || (post && params.getOrDefault("authToken", "").isEmpty())) {
                    return Answer.error(400, "playerId and, to change, authToken are needed");
                }
                synchronized (PushArea.this) {
                    switch (request.getPath()) {
                        case "/push/device":
                            return device(devices.computeIfAbsent(playerId, k -> new HashMap<>()), post, params, playerId);
                        case "/push/allow":
                            return allow(switches.computeIfAbsent(playerId, k -> new HashMap<>()), post, params);
                        default:
                            return Answer.error(404, "no " + request.getPath());
                    }
                }
            }
        });
    }

    private static Answer device(Map<String, String> tokens, boolean post, Map<String, String> params, String playerId) {
        if (post) {
            if (!"U".equals(params.get("type"))) {
                return Answer.error(400, "unknown registration type " + params.get("type"));
            }
            String deviceKey = params.getOrDefault("deviceKey", "");
            String deviceToken = params.getOrDefault("deviceToken", "");
            if (deviceKey.isEmpty() || deviceToken.isEmpty()) {
                return Answer.error(400, "deviceKey and deviceToken are needed");
            }
            tokens.put(deviceKey, deviceToken);
        }
        return Answer.result(Map.of("playerId", playerId, "tokens", new ArrayList<>(tokens.values())));
    }

    private static Answer allow(Map<String, String> player, boolean post, Map<String, String> params) {
        if (post) {
            for (String name : SWITCHES) {
                if (!List.of("ON", "OFF", "NONE").contains(params.getOrDefault(name, ""))) {
                    return Answer.error(400, name + " is not ON, OFF or NONE");
                }
            }
            for (String name : SWITCHES) {
                if (!params.get(name).equals("NONE")) {
                    player.put(name, params.get(name));
                }
            }
        }
        Map<String, String> answer = new HashMap<>();
        for (String name : SWITCHES) {
            answer.put(name, player.getOrDefault(name, "OFF"));
        }
        return Answer.result(answer);
    }
}
