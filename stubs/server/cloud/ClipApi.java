// Stand-in for the camera service's public clip routes and for its clip CDN.
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Clips live in the account's "clips" array ({id, title, description, categoryId, shared, allowmanything,
 * user_favourite, startt, endt, duration, alertid}); categories in its "categories" ({id, name}, served by /account).
 * /alerturl.m3u8?uid&startt&endt&rom&id&buildmp4=1 (x-token): builds the alert's MP4, answers a playlist naming it
 * (/alertvideo/{alertId}.mp4) · /createcategory?uid&name&token → {"result":"{\"id\":\"…\"}"} ·
 * /createclipfromalertmp4?title&description&categoryId&…&alertid&token → {"result":"<clipId>"} (the alert's MP4 must
 * have been built) · /editclip?uid&id&title&description&categoryId&shared&allowmanything&user_favourite&… →
 * {"result":"ok"} · CDN /clips/{clipId}/splash.jpg and /clips/{clipId}/clip.mp4 (any known clip, no token).
 */
public final class ClipApi {
    private static final AtomicInteger ids = new AtomicInteger(500);

    public static void register(CloudServer server) {
        server.route("/alerturl.m3u8", r -> {
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            synchronized (a) {
                if (a.optJSONArray("builtAlerts") == null) a.put("builtAlerts", new JSONArray());
                a.getJSONArray("builtAlerts").put(String.valueOf(r.param("id")));
            }
            String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + server.url() + "/alertvideo/" + r.param("id") + ".mp4\n#EXT-X-ENDLIST\n";
            return new CloudServer.Reply(200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
        });
        server.route("/alertvideo/*", r -> new CloudServer.Reply(200, "video/mp4", mp4(10)));
        server.route("/createcategory", r -> {
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            String id = "c" + ids.incrementAndGet();
            synchronized (a) {
                a.getJSONArray("categories").put(new JSONObject().put("id", id).put("name", r.param("name")));
            }
            return new JSONObject().put("result", new JSONObject().put("id", id).toString());
        });
        server.route("/createclipfromalertmp4", r -> {
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            JSONArray built = a.optJSONArray("builtAlerts");
            if (built == null || !built.toString().contains("\"" + r.param("alertid") + "\""))
                return new JSONObject().put("err", "The alert's video is not built");
            JSONObject clip = new JSONObject().put("id", "clip" + ids.incrementAndGet()).put("alertid", r.param("alertid"));
            update(clip, r);
            synchronized (a) {
                if (a.optJSONArray("clips") == null) a.put("clips", new JSONArray());
                a.getJSONArray("clips").put(clip);
            }
            return new JSONObject().put("result", clip.getString("id"));
        });
        server.route("/editclip", r -> {
            JSONObject a = r.account(server);
            if (a == null) return CloudServer.Reply.error(401, "Session expired");
            JSONObject clip = clip(server, r.param("id"));
            if (clip == null) return CloudServer.Reply.error(404, "Unknown clip");
            update(clip, r);
            return new JSONObject().put("result", "ok");
        });
        server.route("/clips/*", r -> {
            String[] parts = r.path.split("/");
            JSONObject clip = parts.length == 4 ? clip(server, parts[2]) : null;
            if (clip == null) return CloudServer.Reply.error(404, "Unknown clip");
            // Every known clip gets the same 10-second MP4, a file-type box and a movie header
            // with no media tracks, whatever its startt, endt or duration. A clip file from the
            // real CDN carries the recorded video and that clip's own length.
            if (parts[3].equals("clip.mp4")) return new CloudServer.Reply(200, "video/mp4", mp4(10));
            BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 160; x++) for (int y = 0; y < 120; y++) image.setRGB(x, y, new Color(0x2A7AB8).getRGB());
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpg);
            return new CloudServer.Reply(200, "image/jpeg", jpg.toByteArray());
        });
    }

    /** The clip with this id in any account; null if none. */
    public static JSONObject clip(CloudServer server, String id) throws Exception {
        for (JSONObject a : server.accounts.values()) {
            JSONArray clips = a.optJSONArray("clips");
            for (int i = 0; clips != null && i < clips.length(); i++) {
                if (clips.getJSONObject(i).getString("id").equals(id)) return clips.getJSONObject(i);
            }
        }
        return null;
    }

    private static void update(JSONObject clip, CloudServer.Request r) throws Exception {
        for (String key : new String[]{"title", "description", "categoryId", "shared", "allowmanything", "user_favourite", "startt", "endt", "duration"}) {
            if (r.param(key) != null) clip.put(key, r.param(key));
        }
    }

    /** A short MP4: file type and a movie header of the given length (no media tracks). */
    public static byte[] mp4(int seconds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(20);
        out.writeBytes("ftypisom");
        out.writeInt(512);
        out.writeBytes("isom");
        out.writeInt(8 + 108);
        out.writeBytes("moov");
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1000);
        out.writeInt(seconds * 1000);
        out.writeInt(0x00010000);
        out.writeShort(0x0100);
        out.write(new byte[10]);
        for (int m : new int[]{0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) out.writeInt(m);
        out.write(new byte[24]);
        out.writeInt(1);
        return bytes.toByteArray();
    }
}
