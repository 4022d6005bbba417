package com.zalvovan.plugin;

import com.zalvovan.core.nano.BasePacket;

/**
 * A plug-in that talks over the core's TCP session: the core hands it the packets of its service
 * code and tells it when the core sign-in completed and when the session was lost.
 */
public interface ITCPSession extends IPlugin {
    /**
     * Only packets of this service code are handed to onReceived.
     */
    String getServiceCode();

    void onReceived(BasePacket basePacket);

    void onSessionSignInCompleted();

    void onDisconnected();
}
