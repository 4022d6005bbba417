package stubserver;

import org.json.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the chat's servers over HTTP, beside the TCP chat server it starts (ChatServer): the
 * session manager that names the chat server's host and port (sessionManagerUrl), the talk media file
 * server (multipart POST to {fileServerUrl}/file/talk/{game}/{room}: the file is kept and its download
 * URL answered, served back by GET; the thumbnail is the file itself) and the prohibited-word lists per
 * language (GET /talk/prohibited/words_{lang}.bin, one UTF-8 word a line; a POST of such a list replaces
 * it and names it in the settings as prohibitedWordsStates_{lang}). The game's and operators' side, which
 * is not here: POST /talk/rooms (gameCode, roomTag, roomName, roomType, members: gpids separated by
 * commas) makes a room such as a guild's; POST /talk/rooms/mute (gameCode, roomTag, gpid) stops a member
 * from writing in a room; POST /talk/notices (gameCode, type, payload) posts a notice.
 */
final class ChatArea implements StubServer.Area {
    private static final Pattern WORDS = Pattern.compile("/talk/prohibited/words_([A-Za-z-]+)\\.bin");
    private static final Pattern PART_NAME = Pattern.compile(" name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Map<String, byte[]> wordLists = new HashMap<>();
    /** Path to the file kept there, and its content type. */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private int lastFileNumber;

    @Override
    public void register(StubServer server) {
        ChatServer chat;
        try {
            chat = new ChatServer();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        server.onStop(chat::stop);
        server.setting("sessionManagerUrl", "{base}/session-manager");

        server.handle("/session-manager", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) {
                Map<String, String> query = request.getQuery();
                if (query.getOrDefault("gameCode", "").isEmpty() || query.getOrDefault("pid", "").isEmpty()) {
                    return Answer.error(400, "gameCode and pid are needed");
                }
                String host = URI.create(request.getBaseUrl()).getHost();
                return Answer.ok(new JSONObject(Map.of("host", host, "port", chat.getPort())));
            }
        });

        server.handle("/files/file/talk/", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) {
                synchronized (ChatArea.this) {
                    if (request.getMethod().equals("GET")) {
                        byte[] file = files.get(request.getPath());
                        return file == null ? Answer.error(404, "no " + request.getPath()) : Answer.bytes(file, fileTypes.get(request.getPath()));
                    }
                    return upload(request);
                }
            }
        });

        server.handle("/talk/prohibited/", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) {
                Matcher matcher = WORDS.matcher(request.getPath());
                if (!matcher.matches()) {
                    return Answer.error(404, "no " + request.getPath());
                }
                String language = matcher.group(1);
                synchronized (ChatArea.this) {
                    if (request.getMethod().equals("POST")) {
                        wordLists.put(language, request.getBytes());
                        server.setting("prohibitedWordsStates_" + language, "{base}" + request.getPath());
                    }
                    byte[] words = wordLists.get(language);
                    return words == null ? Answer.error(404, "no list for " + language) : Answer.bytes(words, "text/plain; charset=utf-8");
                }
            }
        });

        server.handle("/talk/rooms", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) {
                Map<String, String> form = request.getForm();
                String gameCode = form.getOrDefault("gameCode", "");
                String roomTag = form.getOrDefault("roomTag", "");
                if (gameCode.isEmpty() || roomTag.isEmpty()) {
                    return Answer.error(400, "gameCode and roomTag are needed");
                }
                String members = form.getOrDefault("members", "");
                boolean made = chat.getTalk().addRoom(gameCode, roomTag, form.getOrDefault("roomName", roomTag),
                        Integer.parseInt(form.getOrDefault("roomType", "0")),
                        members.isEmpty() ? List.of() : Arrays.asList(members.split(",")));
                return made ? Answer.result(Map.of("roomTag", roomTag)) : Answer.error(409, roomTag + " exists");
            }
        });

        server.handle("/talk/rooms/mute", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) {
                Map<String, String> form = request.getForm();
                String roomTag = form.getOrDefault("roomTag", "");
                return chat.getTalk().mute(form.getOrDefault("gameCode", ""), roomTag, form.getOrDefault("gpid", ""))
                        ? Answer.result(Map.of("roomTag", roomTag)) : Answer.error(404, "no such member of " + roomTag);
            }
        });

        server.handle("/talk/notices", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) {
                Map<String, String> form = request.getForm();
                String gameCode = form.getOrDefault("gameCode", "");
                String payload = form.getOrDefault("payload", "");
                if (gameCode.isEmpty() || payload.isEmpty()) {
                    return Answer.error(400, "gameCode and payload are needed");
                }
                long index = chat.getTalk().addNotice(gameCode, Integer.parseInt(form.getOrDefault("type", "1")), payload).index;
                return Answer.result(Map.of("index", index));
            }
        });
    }

    /** Keeps the multipart's file part; the player's id and token must come with it. */
    private Answer upload(Request request) {
        if (isEmpty(request.getHeader("PID")) || isEmpty(request.getHeader("AuthToken"))) {
            return Answer.ok(new JSONObject(Map.of("errorCode", 401, "message", "PID and AuthToken are needed")));
        }
        String contentType = request.getHeader("Content-Type");
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt < 0) {
            return Answer.ok(new JSONObject(Map.of("errorCode", 400, "message", "not multipart")));
        }
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        byte[] body = request.getBytes();
        byte[] delimiter = ("--" + contentType.substring(boundaryAt + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int headersAt = at + delimiter.length + 2;
            int contentAt = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersAt) + 4;
            int next = indexOf(body, delimiter, contentAt);
            if (contentAt < 4 || next < 0) {
                break;
            }
            String headers = new String(body, headersAt, contentAt - headersAt, StandardCharsets.UTF_8);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, contentAt, next - 2));
                Matcher fileName = FILE_NAME.matcher(headers);
                if (fileName.find()) {
                    fileNames.put(name.group(1), fileName.group(1));
                }
            }
            at = next;
        }
        byte[] file = parts.get("file");
        if (file == null) {
            return Answer.ok(new JSONObject(Map.of("errorCode", 400, "message", "no file part")));
        }
        String type = parts.containsKey("type") ? new String(parts.get("type"), StandardCharsets.UTF_8).trim() : "application/octet-stream";
        String path = request.getPath() + "/" + (++lastFileNumber) + "/" + fileNames.getOrDefault("file", "file");
        files.put(path, file);
        fileTypes.put(path, type);
        String url = request.getBaseUrl() + path;
        Map<String, Object> described = Map.of("fileDownloadUrl", url, "type", type, "fileSize", file.length,
                "thumbnails", List.of(Map.of("thumbnailDownloadUrl", url)));
        return Answer.result(Map.of("files", List.of(described)));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static int indexOf(byte[] data, byte[] wanted, int from) {
        for (int i = Math.max(0, from); i + wanted.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + wanted.length, wanted, 0, wanted.length)) {
                return i;
            }
        }
        return -1;
    }
}
