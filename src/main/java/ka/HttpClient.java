/*
 * Performs blocking HTTP calls with HttpURLConnection, so callers must run them off the Android
 * main thread. Every call goes through open(), which sets both timeouts, the method and any
 * headers. request() and upload() then write a body and let finish() read the status and reply
 * text into an UploadResult, disconnecting in every case. The String-returning wrappers turn an
 * unreachable server (code 0) into null, while download() streams a 2xx reply to a file and throws
 * on anything else.
 */
package ka;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Blocking HTTP: plain requests, JSON posts, multipart (S3 browser POST) uploads and downloads.
 */
public class HttpClient {

    /**
     * Applied to both connecting and reading, so a stalled call fails after 30 s at either stage.
     */
    public static final int TIMEOUT_MS = 30000;

    /**
     * code stays 0 when no reply status was read, ok is true only for codes 200 to 299, and body
     * starts empty so it is never null.
     */
    public static class UploadResult {
        public boolean ok;
        public int code;
        public String body = "";
    }

    /** Body text of the reply (also of an error reply); null when the server could not be reached. */
    public static String request(String url, String method, String body) {
        return request(url, method, body, null);
    }

    public static String request(String url, String method, String body, HashMap<String, String> headers) {
        UploadResult result = request(url, method, (Object) body, headers, null);
        // A 404 reply therefore returns its body text, while a failure before any status was read
        // returns null.
        return result.code == 0 ? null : result.body;
    }

    /**
     * body: a String, JSONObject or Map (sent as a form); headers: a Map of header names to values;
     * contentType: the body's type when given as a String.
     */
    public static UploadResult request(String url, String method, Object body, Object headers, Object contentType) {
        UploadResult result = new UploadResult();
        HttpURLConnection conn = null;
        try {
            // When no method is given, a body selects POST and no body selects GET.
            conn = open(url, method == null || method.isEmpty() ? (body == null ? "GET" : "POST") : method, headers);
            // A body given with GET is dropped rather than sent.
            if (body != null && !"GET".equals(conn.getRequestMethod())) {
                byte[] data;
                if (body instanceof Map) {
                    // A Map becomes a form, with each key and value passed through String.valueOf
                    // and encoded as UTF-8. For example, {a=1, b=x y} gives a=1&b=x+y, and a null
                    // value is sent as "null".
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) body).entrySet()) {
                        if (form.length() > 0) form.append('&');
                        form.append(java.net.URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                                .append(java.net.URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                    }
                    data = form.toString().getBytes(StandardCharsets.UTF_8);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                } else {
                    // Other bodies are sent as their toString(). An explicit contentType wins;
                    // otherwise a JSONObject is sent as application/json and anything else as
                    // plain UTF-8 text.
                    data = body.toString().getBytes(StandardCharsets.UTF_8);
                    conn.setRequestProperty("Content-Type", contentType != null ? contentType.toString()
                            : body instanceof JSONObject ? "application/json" : "text/plain; charset=utf-8");
                }
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(data);
                }
            }
            finish(conn, result);
        } catch (IOException e) {
            result.ok = false;
        } finally {
            // Runs after both success and failure, so no connection is left open.
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    public static String sendJson(String url, String method, JSONObject json) {
        // Like request() with the type forced to application/json; with GET the body is still
        // dropped.
        UploadResult result = request(url, method, json, null, "application/json");
        return result.code == 0 ? null : result.body;
    }

    /** Multipart form post: the params first, then the file as field "file" (as an S3 browser POST wants). */
    public static UploadResult upload(String url, String method, File file, Object headers, HashMap<String, String> params, Object contentType) {
        UploadResult result = new UploadResult();
        // The boundary is a random UUID with its dashes removed, so it is unlikely to appear in
        // the file's bytes.
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = null;
        try {
            conn = open(url, method == null || method.isEmpty() ? "POST" : method, headers);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
                // Params go out as text parts in HashMap order, with their values written as
                // given.
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                                + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
                // The part's filename is the local file's name, and its type defaults to
                // application/octet-stream.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                        + "\"\r\nContent-Type: " + (contentType != null ? contentType : "application/octet-stream")
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                // The closing delimiter, --boundary--, ends the last part as multipart/form-data
                // requires.
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            finish(conn, result);
        } catch (IOException e) {
            result.ok = false;
        } finally {
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    /** Saves the reply body at path (making the folders) and returns the file. */
    public static File download(String url, String path) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        // The result of mkdirs() is not checked, so a folder that cannot be made shows up as an
        // exception when the file is opened.
        if (dir != null && !dir.exists()) dir.mkdirs();
        HttpURLConnection conn = open(url, "GET", null);
        try {
            int code = conn.getResponseCode();
            // A reply outside 2xx throws before the file is opened, so an existing file at that
            // path is not truncated.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + url);
            // Both streams close even if copying fails. A partial file is left for the caller to
            // remove, as SnapshotTask does.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
        } finally {
            conn.disconnect();
        }
        return file;
    }

    private static HttpURLConnection open(String url, String method, Object headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestMethod(method);
        // Headers that are not a Map, including null, are ignored; each key and value goes through
        // String.valueOf.
        if (headers instanceof Map) {
            for (Map.Entry<?, ?> h : ((Map<?, ?>) headers).entrySet()) {
                conn.setRequestProperty(String.valueOf(h.getKey()), String.valueOf(h.getValue()));
            }
        }
        return conn;
    }

    private static void finish(HttpURLConnection conn, UploadResult result) throws IOException {
        result.code = conn.getResponseCode();
        result.ok = result.code >= 200 && result.code < 300;
        // Error replies are read from the error stream, which may be null and then leaves body
        // empty.
        InputStream in = result.ok ? conn.getInputStream() : conn.getErrorStream();
        if (in != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try {
                copy(in, buf);
            } finally {
                in.close();
            }
            // The reply is decoded as UTF-8 whatever charset it declares.
            result.body = buf.toString("UTF-8");
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // read() never returns 0 for a non-empty buffer, so the loop stops only at end of stream
        // (-1). It copies 8 KB at a time.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
}
