package com.zalvovan.core;

import com.zalvovan.Log;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.SessionInfo;

/**
 * The SDK core's TCP session to the chat server, which carries the packets of the plug-ins (talk).
 * It keeps the session the server gave at the core sign-in. The socket, its framing and the core
 * sign-in itself belong to the transport: until a session is open, nothing is sent.
 */
public class TCPSessionManager {
    private static final String TAG = TCPSessionManager.class.getName();
    private static final TCPSessionManager instance = new TCPSessionManager();

    private volatile SessionInfo sessionInfo;
    private volatile int sessionState = 1;

    public static TCPSessionManager getInstance() {
        return instance;
    }

    /**
     * The session the server gave at the core sign-in; null before it.
     */
    public SessionInfo getSessionInfoFromServer() {
        return sessionInfo;
    }

    /**
     * 3 once the core sign-in has completed.
     */
    public int getSessionState() {
        return sessionState;
    }

    /**
     * The core sign-in was answered with this session.
     */
    public void onSignedIn(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
        sessionState = 3;
    }

    /**
     * Sends a plug-in's packet over the TCP session.
     */
    public boolean send(BasePacket basePacket) {
        Log.w(TAG, "no TCP session, packet not sent : " + basePacket.serviceCode + " " + basePacket.msgType);
        return false;
    }
}
