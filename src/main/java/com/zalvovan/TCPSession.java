package com.zalvovan;

import com.zalvovan.core.TCPSessionManager;

import java.util.Map;

/**
 * Public facade of the SDK's chat connection (core.TCPSessionManager). Its properties describe a
 * session (key only, or key and value) and serve as the target filter of world and channel messages.
 */
public class TCPSession {

    /**
     * Told on the main thread. onReconnect's cause: 1 the socket could not connect, 2 the server refused
     * the sign-in, 3 offline, 4 the session manager answered with an error, 5 no answer from it, 6 its
     * answer has no host or port, 7 its answer is not what was expected, 8 the socket was closed, 9 the
     * server asked to disconnect. The session is tried again after each.
     */
    public interface TCPSessionListener {
        /**
         * sessionID is the id the chat server gave this connection.
         */
        void onConnected(String sessionID);

        void onDisconnected();

        /**
         * See the cause codes above; a reconnect attempt follows each of them.
         */
        void onReconnect(int cause);
    }

    public static boolean setTCPSessionListener(TCPSessionListener listener) {
        Log.APICalled("TCPSession.setTCPSessionListener", String.valueOf(listener));
        // Returns whatever the manager's addListener reports.
        return TCPSessionManager.getInstance().addListener(listener);
    }

    public static boolean removeTCPSessionListener(TCPSessionListener listener) {
        Log.APICalled("TCPSession.removeTCPSessionListener", String.valueOf(listener));
        return TCPSessionManager.getInstance().removeListener(listener);
    }

    /**
     * Connects the signed-in game player with the character and world of userData ("characterID",
     * "worldID"); ctoken is the community token. 1 when the connection starts, 2 when one already was
     * asked for, -1 without a signed-in player.
     */
    public static int connectWithUserData(Map<String, Object> userData, String ctoken) {
        Log.APICalled("TCPSession.connectWithUserData", String.valueOf(userData));
        // The manager's code is returned as is: 1, 2 or -1 as listed above.
        int result = TCPSessionManager.getInstance().connect(userData, ctoken);
        Log.APIReturn("TCPSession.connectWithUserData", String.valueOf(result));
        return result;
    }

    public static boolean isConnected() {
        return TCPSessionManager.getInstance().isConnected();
    }

    public static void disconnect() {
        Log.APICalled("TCPSession.disconnect", null);
        TCPSessionManager.getInstance().disconnect();
    }

    /**
     * propertyType 0 is a key only, 1 a key with a value; valueType 0 string, 1 int, 2 long,
     * 3 boolean says which value field holds it.
     */
    public static class Property {
        /**
         * Public and mutable. Each subclass sets only its own value field; the others keep 0,
         * false or null, so readers must check valueType first.
         */
        public String key;
        public int propertyType;
        public int valueType;
        public String stringValue;
        public int intValue;
        public long longValue;
        public boolean booleanValue;

        /**
         * Package-private, so outside this package a Property comes only from the five subclasses
         * below.
         */
        Property(String key, int propertyType, int valueType) {
            this.key = key;
            this.propertyType = propertyType;
            this.valueType = valueType;
        }
    }

    public static class KeyOnlyProperty extends Property {
        public KeyOnlyProperty(String key) {
            // valueType 0 here does not mean a string is present; stringValue stays null, so check
            // propertyType before valueType.
            super(key, 0, 0);
        }
    }

    public static class StringProperty extends Property {
        public StringProperty(String key, String value) {
            super(key, 1, 0);
            stringValue = value;
        }
    }

    public static class IntProperty extends Property {
        public IntProperty(String key, int value) {
            super(key, 1, 1);
            intValue = value;
        }
    }

    public static class LongProperty extends Property {
        public LongProperty(String key, long value) {
            super(key, 1, 2);
            longValue = value;
        }
    }

    public static class BooleanProperty extends Property {
        public BooleanProperty(String key, boolean value) {
            super(key, 1, 3);
            booleanValue = value;
        }
    }
}
