package com.zalvovan.talk;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform logs of the talk plug-in (category 201, as its upload log).
 */
public class TalkLog {

    /**
     * Tells the log collector that this version of the kit started for the first time.
     */
    public static void sendNewVersion(String kit, String version, String gameCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("Kit", kit);
        params.put("Version", version);
        params.put("GameCode", gameCode);
        // The keys are sent exactly as spelled here. Renaming one changes the field the log
        // carries.
        LogImpl.getInstance().sendPlatformLog(201, 0, params);
    }
}
