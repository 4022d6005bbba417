package com.zalvovan.profile;

import com.zalvovan.talk.TalkLog;

/**
 * Platform logs of the profile plug-in. Its new-version log is the one every kit sends, with the kit's
 * name in it (TalkLog's).
 */
public class ProfileLog {

    /**
     * The same log every kit sends; only the kit argument tells the profile's apart.
     */
    public static void sendNewVersion(String kit, String version, String gameCode) {
        TalkLog.sendNewVersion(kit, version, gameCode);
    }
}
