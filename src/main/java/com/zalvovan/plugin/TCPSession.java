package com.zalvovan.plugin;

import com.zalvovan.core.TCPSessionManager;

import java.util.Map;

/**
 * Base of the plug-in on the core's TCP session (talk). The session and configuration calls of the
 * public facades reach the plug-in through it.
 */
public abstract class TCPSession {

    /**
     * State of the core's TCP session; 3 once its core sign-in has completed.
     */
    protected int getSessionState() {
        // Read from the core's manager on every call, not cached, so a session lost since is seen.
        return TCPSessionManager.getInstance().getSessionState();
    }

    /**
     * Each takes a function number and its properties; what the returned int means is up to the
     * plug-in.
     */
    public abstract int executeTalkSession(int functionNumber, Map<String, Object> properties);

    public abstract int executeTalkConfiguration(int functionNumber, Map<String, Object> properties);

    public abstract int executeTalkContent(int functionNumber, Map<String, Object> properties);
}
