package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the file storage of the app's meta files that the settings table names (the data of
 * the game's operators, which is not here):
 * - the chat's emoticon sets: it keeps SETS sets of EMOTICONS emoticons, whose images it makes as plain
 *   squares of one colour each (a set's tab images: its colour, and grey when not chosen).
 *   {base}/meta/emoticon/bnsmw_emoticoninfo_002.json lists them as MetaDataManager reads them (name:
 *   version, order, total, downloadURL, meta {active, inactive, N_name, N_bnsKey}); each set's
 *   downloadURL, {base}/meta/emoticon/{set}.zip, holds its PNG files (named as the meta names them, in
 *   lower case). Setting: emoticonInfoUrl.
 * - the meta file of the game's names: none until a POST of one JSON object {version, etc} to /meta/info
 *   keeps it; the settings then give its version (metaVersion) and its address (metaJsonPath,
 *   {base}/meta/info/bnsmw_metainfo_{version}.json), where a GET answers it.
 */
final class MetaArea implements StubServer.Area {
    private static final int SETS = 2;
    private static final int EMOTICONS = 4;
    private static final String INFO_FILE = "bnsmw_emoticoninfo_002.json";

    private JSONObject meta;

    @Override
    public void register(final StubServer server) {
        server.setting("emoticonInfoUrl", "{base}/meta/emoticon/" + INFO_FILE);
        server.handle("/meta/emoticon/", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) throws Exception {
                String file = request.getPath().substring("/meta/emoticon/".length());
                if (file.equals(INFO_FILE)) {
                    return Answer.ok(emoticonInfo(request.getBaseUrl()));
                }
                for (int set = 1; set <= SETS; set++) {
                    if (file.equals(setName(set) + ".zip")) {
                        return Answer.bytes(setImages(set), "application/zip");
                    }
                }
                return Answer.error(404, "no " + request.getPath());
            }
        });
        server.handle("/meta/info", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) throws JSONException {
                synchronized (MetaArea.this) {
                    if (request.getMethod().equals("POST")) {
                        meta = request.getJson();
                        String version = meta.getString("version");
                        server.setting("metaVersion", version);
                        server.setting("metaJsonPath", "{base}/meta/info/bnsmw_metainfo_" + version + ".json");
                        return Answer.result(Map.of("version", version));
                    }
                    if (meta == null || !request.getPath().equals("/meta/info/bnsmw_metainfo_" + meta.getString("version") + ".json")) {
                        return Answer.error(404, "no " + request.getPath());
                    }
                    return Answer.ok(meta);
                }
            }
        });
    }

    private static String setName(int set) {
        return "P" + set;
    }

    private static String emoticonName(int set, int number) {
        return String.format("P%d_%02d", set, number);
    }

    private static JSONObject emoticonInfo(String base) throws JSONException {
        JSONObject info = new JSONObject();
        for (int set = 1; set <= SETS; set++) {
            JSONObject meta = new JSONObject()
                    .put("active", "p" + set + "_on")
                    .put("inactive", "p" + set + "_off");
            for (int number = 1; number <= EMOTICONS; number++) {
                meta.put(number + "_name", emoticonName(set, number));
                meta.put(number + "_bnsKey", "p" + set + "-" + number);
            }
            info.put(setName(set), new JSONObject()
                    .put("version", 1)
                    .put("order", set)
                    .put("total", EMOTICONS)
                    .put("downloadURL", base + "/meta/emoticon/" + setName(set) + ".zip")
                    .put("meta", meta));
        }
        return info;
    }

    /** The set's tab images and emoticons, one colour each, zipped. */
    private static byte[] setImages(int set) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            float hue = set / (float) (SETS + 1);
            addImage(zip, "p" + set + "_on.png", Color.getHSBColor(hue, 0.7f, 0.9f));
            addImage(zip, "p" + set + "_off.png", Color.LIGHT_GRAY);
            for (int number = 1; number <= EMOTICONS; number++) {
                addImage(zip, emoticonName(set, number).toLowerCase() + ".png",
                        Color.getHSBColor(hue + number / (float) (EMOTICONS * (SETS + 1)), 0.6f, 0.9f));
            }
        }
        return bytes.toByteArray();
    }

    private static void addImage(ZipOutputStream zip, String name, Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        zip.putNextEntry(new ZipEntry(name));
        ImageIO.write(image, "png", zip);
        zip.closeEntry();
    }
}
