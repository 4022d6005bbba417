package com.zalvovan.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.protobuf.nano.MessageNano;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.TCPSession;
import com.zalvovan.Util;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.core.nano.SignInReq;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IPlugin;
import com.zalvovan.plugin.ITCPSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK core's TCP session to the chat server, which carries the packets of the plug-ins (talk).
 * connect asks the session manager (settings key sessionManagerUrl) for the server's host and port,
 * opens the socket and signs in at core level; the server's SessionInfo is kept. Each frame is a
 * 4-byte big-endian length and a BasePacket; core packets have the service code "core", the others
 * go to the ITCPSession plug-in of their service code. A lost or failed connection is tried again
 * until disconnect, and each cause is told to the TCPSessionListeners (onReconnect 1-9).
 * Socket input and output run on threads of their own; the listeners and the plug-ins' session
 * callbacks run on the main thread, onReceived on the reading thread.
 */
public class TCPSessionManager {
    private static final String TAG = TCPSessionManager.class.getName();
    private static final TCPSessionManager instance = new TCPSessionManager();

    private static final String SERVICE_CODE = "core";
    /** Core message types: sign-in request, its answer (a SessionInfo) and the server's request to disconnect. */
    private static final int SIGN_IN_REQ = 1;
    private static final int SIGN_IN_RES = 2;
    private static final int DISCONNECT_NTF = 3;

    /** onReconnect causes. */
    private static final int SOCKET_CONNECT_FAILED = 1;
    private static final int SIGN_IN_FAILED = 2;
    private static final int OFFLINE = 3;
    private static final int SESSION_MANAGER_FAILED = 4;
    private static final int SESSION_MANAGER_NO_ANSWER = 5;
    private static final int SESSION_MANAGER_NO_ADDRESS = 6;
    private static final int SESSION_MANAGER_BAD_ANSWER = 7;
    private static final int SOCKET_CLOSED = 8;
    private static final int DISCONNECT_REQUESTED = 9;

    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    /** Wait before trying again after a failed attempt; a signed-in session that was lost is tried again at once. */
    private static final long RECONNECT_DELAY_MILLIS = 3000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<TCPSession.TCPSessionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * One thread, so packets go out in the order send was called.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * A single Runnable, so removeCallbacks in disconnect removes every posted try, delayed ones
     * too.
     */
    private final Runnable attempt = new Runnable() {
        @Override
        public void run() {
            attempt();
        }
    };

    private volatile SessionInfo sessionInfo;
    /**
     * The states are 1 for no session, 2 for a socket open with the core sign-in sent, and 3 for
     * signed in.
     */
    private volatile int sessionState = 1;

    /** The connection asked for by connect; null after disconnect. */
    private Map<String, Object> userData;
    private String communityToken;
    /** Counts the attempts, so that the callbacks of an older one are dropped. */
    private volatile int generation;
    /**
     * socket and output are guarded by this object's lock.
     */
    private Socket socket;
    private DataOutputStream output;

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
        // State 3 lets plug-in packets through send and makes isConnected true.
        sessionState = 3;
    }

    public boolean addListener(TCPSession.TCPSessionListener listener) {
        // A null listener, or one already added, is refused with false.
        return listener != null && listeners.addIfAbsent(listener);
    }

    public boolean removeListener(TCPSession.TCPSessionListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Connects as the signed-in game player, with the character and world of userData ("characterID",
     * "worldID"). Returns 1 when the connection starts, 2 when one was already asked for, -1 without a
     * game player or token.
     */
    public synchronized int connect(Map<String, Object> userData, String communityToken) {
        SessionImpl session = SessionImpl.getInstance();
        if (TextUtils.isEmpty(session.getPlayerID()) || TextUtils.isEmpty(session.getGameToken())) {
            Log.w(TAG, "connect : not signed in");
            return -1;
        }
        // A second connect before disconnect changes nothing; the first userData and token stay.
        if (this.userData != null) {
            return 2;
        }
        // Without userData, characterID and worldID go into the sign-in as empty strings.
        this.userData = userData != null ? userData : new HashMap<String, Object>();
        this.communityToken = communityToken;
        // The first try runs on the main thread, like every later one.
        mainHandler.post(attempt);
        return 1;
    }

    public boolean isConnected() {
        return sessionState == 3;
    }

    /**
     * Closes the session and stops trying again.
     */
    public synchronized void disconnect() {
        userData = null;
        // The new generation makes the answers, sockets and retries of tries under way drop out.
        generation++;
        mainHandler.removeCallbacks(attempt);
        closeSession();
    }

    /**
     * Sends a plug-in's packet over the TCP session; false when there is none.
     */
    public boolean send(final BasePacket basePacket) {
        final DataOutputStream out;
        synchronized (this) {
            // The stream is taken under the lock but used on the writer thread. A frame already
            // queued still writes to this stream after the session has changed.
            out = output;
        }
        // Until sign-in, only core packets such as the sign-in request go through.
        if (out == null || (sessionState != 3 && !SERVICE_CODE.equals(basePacket.serviceCode))) {
            Log.w(TAG, "no TCP session, packet not sent : " + basePacket.serviceCode + " " + basePacket.msgType);
            return false;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = MessageNano.toByteArray(basePacket);
                try {
                    // The lock keeps a frame's length and bytes together on the stream.
                    synchronized (out) {
                        out.writeInt(bytes.length);
                        out.write(bytes);
                        out.flush();
                    }
                } catch (IOException e) {
                    // A failed write is only logged; the reading thread ends the session when the
                    // socket fails.
                    Log.w(TAG, "send : " + e);
                }
            }
        });
        // True means queued, not delivered.
        return true;
    }

    /**
     * One try, on the main thread: the session manager's answer, then the socket on a thread of its own.
     */
    private void attempt() {
        final int current;
        synchronized (this) {
            if (userData == null) {
                return;
            }
            // Each try takes a new generation, so a later try or a disconnect outdates this one.
            current = ++generation;
        }
        Context context = ActivityManager.getInstance().getApplicationContext();
        // This needs the application context from ActivityManager.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            reconnect(current, OFFLINE, false);
            return;
        }
        String url = SessionImpl.getInstance().getUrl("sessionManagerUrl");
        if (TextUtils.isEmpty(url)) {
            reconnect(current, SESSION_MANAGER_FAILED, false);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("gameCode", Configuration.getGameCode());
        params.put("pid", SessionImpl.getInstance().getPlayerID());
        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.addHeader("Accept", "application/json");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (!result.isSuccess()) {
                    // A status code means the session manager answered with an error; without one,
                    // it was not reached.
                    reconnect(current, result.getHttpStatusCode() > 0 ? SESSION_MANAGER_FAILED : SESSION_MANAGER_NO_ANSWER, false);
                    return;
                }
                final String host;
                final int port;
                try {
                    JSONObject json = new JSONObject(response);
                    // Missing fields give "" and 0, which the check below turns into
                    // SESSION_MANAGER_NO_ADDRESS.
                    host = json.optString("host");
                    port = json.optInt("port");
                } catch (JSONException e) {
                    reconnect(current, SESSION_MANAGER_BAD_ANSWER, false);
                    return;
                }
                if (host.isEmpty() || port <= 0) {
                    reconnect(current, SESSION_MANAGER_NO_ADDRESS, false);
                    return;
                }
                // Connecting and the blocking reads run on a thread other than the main one.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        open(current, host, port);
                    }
                }, "TCPSession").start();
            }
        });
    }

    /**
     * Opens the socket, signs in at core level and reads the packets until the session ends.
     */
    private void open(int current, String host, int port) {
        Socket opened = new Socket();
        DataInputStream input;
        DataOutputStream out;
        try {
            opened.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            input = new DataInputStream(opened.getInputStream());
            out = new DataOutputStream(new BufferedOutputStream(opened.getOutputStream()));
        } catch (IOException e) {
            Log.w(TAG, "connect " + host + ":" + port + " : " + e);
            reconnect(current, SOCKET_CONNECT_FAILED, false);
            return;
        }
        SignInReq signInReq = new SignInReq();
        synchronized (this) {
            // An outdated try closes its socket and tells nobody.
            if (current != generation) {
                close(opened);
                return;
            }
            socket = opened;
            output = out;
            // In state 2, send takes the core sign-in packet but not the plug-ins' packets.
            sessionState = 2;
            signInReq.session = new SessionInfo();
            signInReq.session.gameCode = Configuration.getGameCode();
            signInReq.session.pid = SessionImpl.getInstance().getPlayerID();
            signInReq.session.cid = valueOf(userData.get("characterID"));
            signInReq.session.wid = valueOf(userData.get("worldID"));
            signInReq.session.deviceKey = Util.getNMDeviceKey();
            signInReq.gameToken = SessionImpl.getInstance().getGameToken();
            signInReq.communityToken = valueOf(communityToken);
        }
        BasePacket packet = new BasePacket();
        packet.serviceCode = SERVICE_CODE;
        packet.msgType = SIGN_IN_REQ;
        packet.payload = MessageNano.toByteArray(signInReq);
        // The packet is queued on the writer thread and uses the output just stored.
        send(packet);
        // SOCKET_CLOSED means the session goes on. It is also the cause when reading fails or the
        // stream ends.
        int cause = SOCKET_CLOSED;
        try {
            while (cause == SOCKET_CLOSED) {
                byte[] frame = new byte[input.readInt()];
                input.readFully(frame);
                cause = dispatch(current, BasePacket.parseFrom(frame));
            }
        } catch (IOException e) {
            Log.d(TAG, "read : " + e);
        }
        synchronized (this) {
            // After a disconnect or a newer try this is skipped, since closing was done there.
            if (current == generation) {
                // This is read before closeSession resets the state, so a lost signed-in session
                // is tried again at once.
                boolean signedIn = sessionState == 3;
                closeSession();
                reconnect(current, cause, signedIn);
            }
        }
    }

    /**
     * Handles one packet; SOCKET_CLOSED while the session goes on, else the cause that ends it.
     */
    private int dispatch(int current, BasePacket packet) throws IOException {
        if (!SERVICE_CODE.equals(packet.serviceCode)) {
            for (ITCPSession plugin : tcpSessionPlugins()) {
                // Every plug-in whose service code matches, ignoring case, gets the packet on this
                // reading thread.
                if (plugin.getServiceCode().equalsIgnoreCase(packet.serviceCode)) {
                    plugin.onReceived(packet);
                }
            }
            return SOCKET_CLOSED;
        }
        if (packet.msgType == DISCONNECT_NTF) {
            return DISCONNECT_REQUESTED;
        }
        if (packet.msgType != SIGN_IN_RES) {
            // Other core message types are ignored.
            return SOCKET_CLOSED;
        }
        final SessionInfo signedIn = SessionInfo.parseFrom(packet.payload);
        // An empty session id ends the session, which is tried again after the delay.
        if (signedIn.sid.isEmpty()) {
            return SIGN_IN_FAILED;
        }
        synchronized (this) {
            // An outdated try does not mark the session signed in.
            if (current != generation) {
                return SOCKET_CLOSED;
            }
            onSignedIn(signedIn);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ITCPSession plugin : tcpSessionPlugins()) {
                    plugin.onSessionSignInCompleted();
                }
                for (TCPSession.TCPSessionListener listener : listeners) {
                    listener.onConnected(signedIn.sid);
                }
            }
        });
        return SOCKET_CLOSED;
    }

    /**
     * Closes the socket; a signed-in session tells the plug-ins and the listeners that it ended.
     */
    private synchronized void closeSession() {
        if (socket != null) {
            close(socket);
        }
        socket = null;
        output = null;
        // Only a session that had signed in tells of its end; a failed or half-open one closes
        // quietly.
        boolean signedIn = sessionState == 3;
        sessionState = 1;
        sessionInfo = null;
        if (signedIn) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ITCPSession plugin : tcpSessionPlugins()) {
                        plugin.onDisconnected();
                    }
                    for (TCPSession.TCPSessionListener listener : listeners) {
                        listener.onDisconnected();
                    }
                }
            });
        }
    }

    /**
     * Tells the listeners why the attempt failed or the session ended, and tries again while the
     * connection is still asked for: at once when a signed-in session was lost, else after a while.
     */
    private void reconnect(final int current, final int cause, final boolean atOnce) {
        Log.w(TAG, "reconnect, cause : " + cause);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This is checked on the main thread when it runs, so a disconnect or a newer try
                // after the post stops it.
                synchronized (TCPSessionManager.this) {
                    if (userData == null || current != generation) {
                        return;
                    }
                }
                for (TCPSession.TCPSessionListener listener : listeners) {
                    listener.onReconnect(cause);
                }
                // The delay starts only after the listeners have been told.
                mainHandler.postDelayed(attempt, atOnce ? 0 : RECONNECT_DELAY_MILLIS);
            }
        });
    }

    private static List<ITCPSession> tcpSessionPlugins() {
        // A new list is made on each call.
        List<ITCPSession> tcpSessions = new ArrayList<>();
        for (IPlugin plugin : SessionImpl.getInstance().getPlugins()) {
            if (plugin instanceof ITCPSession) {
                tcpSessions.add((ITCPSession) plugin);
            }
        }
        return tcpSessions;
    }

    private static void close(Socket closed) {
        try {
            closed.close();
        } catch (IOException e) {
            Log.w(TAG, "close : " + e);
        }
    }

    private static String valueOf(Object value) {
        // Null becomes an empty string.
        return value == null ? "" : value.toString();
    }
}
