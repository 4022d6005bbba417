/*
 * Speaks the chat server's framing directly: each packet is a nano-protobuf BasePacket written as
 * a four-byte length and then its bytes. The constructor asks the session-manager endpoint for
 * host and port, opens a socket, and signs in first at the core service and then at talk. request
 * pairs each talk message with its answer by type plus one and by sequence. take serves matching
 * packets from the unread list first, and otherwise reads frames and parks unrelated ones there,
 * so notifications that arrive between a request and its answer are not lost.
 */
package com.zalvovan.talk;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.nano.MessageNano;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.core.nano.SignInReq;
import com.zalvovan.talk.nano.UserInfo;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Another user of the chat tests: a plain socket client of stubs/server's chat server on the nano
 * classes, signed in at core level and to talk as the player.
 */
public final class ChatClient implements AutoCloseable {
    /**
     * The core session the server returned at sign-in; ChatTest compares its sid with what the app
     * is told.
     */
    public final SessionInfo session;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /**
     * Packets read while waiting for another type, kept in arrival order for later take calls.
     */
    private final List<BasePacket> unread = new ArrayList<>();
    /**
     * Last sequence number sent; send increments it first, so the first packet carries 1.
     */
    private long sequence;

    ChatClient(String baseUrl, String playerID) throws Exception {
        // The character ID is derived from the player ID, so player-b becomes player-b-character.
        this(baseUrl, playerID, playerID + "-character");
    }

    /** The player signed in with that character. */
    public ChatClient(String baseUrl, String playerID, String characterID) throws Exception {
        JSONObject address;
        // The endpoint answers JSON with host and port fields; a missing field makes getString or
        // getInt throw JSONException.
        try (InputStream answer = new URL(baseUrl + "/session-manager?gameCode=bnsmw&pid=" + playerID).openStream()) {
            address = new JSONObject(new String(answer.readAllBytes(), StandardCharsets.UTF_8));
        }
        socket = new Socket(address.getString("host"), address.getInt("port"));
        // Reads time out after ten seconds, so take throws SocketTimeoutException instead of
        // blocking forever when an expected packet never comes.
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());

        SignInReq signIn = new SignInReq();
        signIn.session = new SessionInfo();
        signIn.session.gameCode = "bnsmw";
        signIn.session.pid = playerID;
        signIn.session.cid = characterID;
        signIn.session.deviceKey = playerID + "-device";
        signIn.gameToken = playerID + "-token";
        // Core sign-in is type 1, and its answer, type 2, carries the SessionInfo; talk sign-in
        // follows on the same socket as type 1000, answered by 1001.
        send("core", 1, signIn);
        session = SessionInfo.parseFrom(take("core", 2).payload);

        com.zalvovan.talk.nano.SignInReq talkSignIn = new com.zalvovan.talk.nano.SignInReq();
        talkSignIn.userInfo = new UserInfo();
        talkSignIn.userInfo.gameCode = "bnsmw";
        talkSignIn.userInfo.gpid = playerID;
        request(1000, talkSignIn);
    }

    /** Sends a talk request and returns its answer: msgType + 1 with the request's sequence. */
    public byte[] request(int msgType, MessageNano message) throws IOException {
        long sent = send("talk", msgType, message);
        BasePacket answer = take("talk", msgType + 1);
        // The answer must echo the request's sequence; a mismatch fails the calling test through
        // assertEquals.
        assertEquals(sent, answer.sequence);
        return answer.payload;
    }

    /** The next packet of that type, read until it comes; packets of other types are kept for later. */
    public BasePacket take(String serviceCode, int msgType) throws IOException {
        for (Iterator<BasePacket> kept = unread.iterator(); kept.hasNext(); ) {
            BasePacket packet = kept.next();
            if (packet.serviceCode.equals(serviceCode) && packet.msgType == msgType) {
                kept.remove();
                return packet;
            }
        }
        while (true) {
            // Each frame starts with a big-endian int length, as DataOutputStream writes it;
            // readFully blocks until the whole frame is in, or throws EOFException if the socket
            // closes first.
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            BasePacket packet = BasePacket.parseFrom(frame);
            if (packet.serviceCode.equals(serviceCode) && packet.msgType == msgType) {
                return packet;
            }
            // A packet of another type waits in unread; take returns only once the wanted type
            // arrives or a read fails.
            unread.add(packet);
        }
    }

    private long send(String serviceCode, int msgType, MessageNano message) throws IOException {
        BasePacket packet = new BasePacket();
        packet.serviceCode = serviceCode;
        packet.msgType = msgType;
        packet.sequence = ++sequence;
        packet.payload = MessageNano.toByteArray(message);
        byte[] bytes = MessageNano.toByteArray(packet);
        // The length prefix and the body are flushed together, so the server gets the whole frame
        // at once.
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
        return packet.sequence;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
