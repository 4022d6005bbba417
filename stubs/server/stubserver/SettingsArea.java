/*
 * Fills the shared settings table with fixed values, most of them URLs under {base}, and answers
 * getKey with the zone and gameCode entries first, then a copy of every setting in the table,
 * including those other areas add, with {base} replaced by the request's Host-based URL. A missing
 * or empty gameCode answers 400, and a zone outside the four listed answers 404.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Stands in for the platform's key look-up (GMC2 getKey): the zone of the game and the settings table
 * that the SDK serves through SessionImpl.getUrl, as {"result":[{"key":...,"value":...}]}. Every URL in
 * the table points back at this server, where the other areas answer them.
 */
final class SettingsArea implements StubServer.Area {
    private static final List<String> ZONES = List.of("real", "alpha", "beta", "dev");

    @Override
    public void register(StubServer server) {
        // web pages
        server.setting("homeUrl", "{base}/web/home/");
        server.setting("secondTabUrl", "{base}/web/event/");
        server.setting("eventUrl", "{base}/web/media/");
        server.setting("fourthTabUrl", "{base}/web/notice/");
        server.setting("fifthTabUrl", "{base}/web/menu/");
        server.setting("facebookUrl", "{base}/web/facebook/");
        server.setting("officialFacebookURL", "{base}/web/facebook/");
        server.setting("officialForumUrl", "{base}/web/forum/");
        server.setting("guildForumUrl", "{base}/web/forum/groups/");
        server.setting("forumGate", "{base}/web/forum/gate");
        server.setting("qrCodeEventUrl", "{base}/web/qrcode/");
        server.setting("gameInfoCharacterURL", "{base}/web/myinfo/");
        server.setting("gameInfoExchangeURL", "{base}/web/exchange/");
        server.setting("gameInfoFactionURL", "{base}/web/faction/");
        server.setting("gameInfoUrl", "{base}/web/gameinfo/");
        server.setting("consultUrl", "{base}/web/help/");
        server.setting("strokeColor", "#FFCC00");
        server.setting("forumUseDim", "false");
        server.setting("forumUseRotation", "false");
        server.setting("forumUseFloatingBackButton", "true");
        // services and files
        server.setting("signInUrl", "{base}/session/signin");
        server.setting("communityAuthUrl", "{base}/community-auth");
        server.setting("logCollectorUrl", "{base}/log/collect");
        server.setting("attributionUrl", "{base}/log/attribution");
        server.setting("metaInfoUrl", "{base}/meta");
        server.setting("profilesUrl", "{base}/profiles");
        server.setting("profile_api_url", "{base}/profile-api");
        server.setting("fileServerUrl", "{base}/files");
        server.setting("communityFileServerUrl", "{base}/community-files");
        // numbers and marks
        server.setting("appVersionCode", "1");
        server.setting("aUpdateType", "1");
        server.setting("localizedLevel", "1");
        server.setting("friendInfoSync", "10");
        server.setting("onlineOfflineInfoSync", "5");
        server.setting("talkMsgStoragePeriod", "30");
        server.setting("talkMediaStoragePeriod", "7");
        server.setting("messageSyncMaxCount_guild", "1000");
        server.setting("messageSyncMaxCount_private", "1000");
        server.setting("chatRoomCautionCount", "980");
        server.setting("chatRoomMaxCount", "1000");
        server.setting("chatRoomAlertPeriod", "24");
        server.setting("talkFileUploadMaxSize", "50");
        server.setting("talkProhibitedMark", "*");

        server.handle("/v2/commonCs/getKey", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) {
                Map<String, String> query = request.getQuery();
                String gameCode = query.get("gameCode");
                String zone = query.get("zone");
                if (gameCode == null || gameCode.isEmpty()) {
                    return Answer.error(400, "gameCode is missing");
                }
                if (!ZONES.contains(zone)) {
                    return Answer.error(404, "no zone " + zone);
                }
                JSONArray result = new JSONArray();
                result.put(entry("zone", zone));
                result.put(entry("youtubeChannelCode", gameCode));
                for (Map.Entry<String, String> setting : server.settings().entrySet()) {
                    result.put(entry(setting.getKey(), setting.getValue().replace("{base}", request.getBaseUrl())));
                }
                return Answer.ok(new JSONObject(Map.of("result", result)));
            }
        });
    }

    static JSONObject entry(String key, String value) {
        return new JSONObject(Map.of("key", key, "value", value));
    }
}
