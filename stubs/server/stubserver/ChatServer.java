package stubserver;

import com.google.protobuf.nano.MessageNano;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.core.nano.SignInReq;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the chat server (the SDK's TCP session, core.TCPSessionManager): sessions on TCP, each
 * frame a 4-byte big-endian length and a core.nano.BasePacket, the same nano classes as the app. A
 * session signs in at core level first (service "core": 1 SignInReq, answered by 2 with the SessionInfo
 * it was given, an empty sid when refused); then its "talk" packets go to the TalkService. On stop every
 * session is asked to disconnect (core 3).
 */
final class ChatServer {
    static final String CORE = "core";

    private final ServerSocket serverSocket;
    private final TalkService talk = new TalkService();
    private final List<Connection> connections = new ArrayList<>();

    /** One TCP session; session is null until its core sign-in, user until its talk sign-in. */
    final class Connection {
        private final Socket socket;
        private final DataOutputStream out;
        SessionInfo session;
        TalkService.User user;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void send(String serviceCode, int msgType, long sequence, MessageNano payload) {
            BasePacket packet = new BasePacket();
            packet.serviceCode = serviceCode;
            packet.msgType = msgType;
            packet.sequence = sequence;
            packet.payload = MessageNano.toByteArray(payload);
            byte[] bytes = MessageNano.toByteArray(packet);
            try {
                synchronized (out) {
                    out.writeInt(bytes.length);
                    out.write(bytes);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }

        private void read() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    BasePacket packet = BasePacket.parseFrom(frame);
                    if (CORE.equals(packet.serviceCode)) {
                        signIn(this, packet);
                    } else if (session != null) {
                        talk.handle(this, packet);
                    }
                }
            } catch (IOException e) {
                // the session ended
            } finally {
                close();
                synchronized (connections) {
                    connections.remove(this);
                }
                talk.ended(this);
            }
        }
    }

    ChatServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "chat-server");
        accept.setDaemon(true);
        accept.start();
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    TalkService getTalk() {
        return talk;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Connection connection = new Connection(serverSocket.accept());
                synchronized (connections) {
                    connections.add(connection);
                }
                Thread reader = new Thread(connection::read, "chat-session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    /** The core sign-in: a game, a player and a game token are needed; the session gets a new sid. */
    private static void signIn(Connection connection, BasePacket packet) throws IOException {
        if (packet.msgType != 1) {
            return;
        }
        SignInReq req = SignInReq.parseFrom(packet.payload);
        SessionInfo session = req.session != null ? req.session : new SessionInfo();
        if (!session.gameCode.isEmpty() && !session.pid.isEmpty() && !req.gameToken.isEmpty()) {
            session.sid = UUID.randomUUID().toString();
            connection.session = session;
        }
        connection.send(CORE, 2, packet.sequence, session);
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closed already
        }
        List<Connection> open;
        synchronized (connections) {
            open = new ArrayList<>(connections);
        }
        for (Connection connection : open) {
            connection.send(CORE, 3, 0, new SessionInfo());
            connection.close();
        }
    }
}
