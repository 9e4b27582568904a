// Stand-in for the Google Drive v3 REST API: a small HTTP server on 127.0.0.1 keeping folders and
// files in memory. It answers exactly what the app sends: file metadata, the search for a folder,
// folder creation, resumable uploads (md5Checksum and size computed from the bytes) and alt=media
// downloads, and refuses requests without a Bearer token. It starts holding one folder, root,
// whose id can be pasted into "Choose Google Drive folder".
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer {
    static final String FOLDER = "application/vnd.google-apps.folder";
    public final Map<String, JSONObject> files = new ConcurrentHashMap<>();
    public final Map<String, byte[]> content = new ConcurrentHashMap<>();
    final Map<String, JSONObject> pending = new ConcurrentHashMap<>();
    final HttpServer server;
    public final String base, root;

    public DriveServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        root = create(new JSONObject().put("name", "Call notes").put("mimeType", FOLDER), null)
                .getString("id");
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange x) throws IOException {
        try {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            }
            byte[] body = x.getRequestBody().readAllBytes();
            // GET by id returns the whole stored record whatever the fields parameter says, while
            // Drive v3 returns only a few default fields unless fields is given.
            JSONObject file = path.startsWith("/drive/v3/files/") ? files.get(path.substring(16)) : null;
            // Any non-empty Bearer token is accepted unchecked; Drive validates it and answers
            // 401.
            if (auth == null || !auth.matches("Bearer \\S+")) reply(x, 401, error("Login required"));
            else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
                String upload = id();
                pending.put(upload, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                // The session takes the whole file in one PUT; Content-Range chunks and status
                // queries are not handled.
                x.getResponseHeaders().add("Location", base + path + "?uploadType=resumable&upload_id=" + upload);
                reply(x, 200, new byte[0]);
            } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT")
                    && pending.containsKey(q.getOrDefault("upload_id", "")))
                reply(x, 200, create(pending.remove(q.get("upload_id")), body));
            else if (path.equals("/drive/v3/files") && method.equals("POST"))
                reply(x, 200, create(new JSONObject(new String(body, StandardCharsets.UTF_8)), null));
            else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                JSONArray found = new JSONArray();
                for (JSONObject f : files.values()) if (matches(f, q.get("q"))) found.put(f);
                reply(x, 200, new JSONObject().put("files", found));
            } else if (file != null && method.equals("GET"))
                reply(x, 200, "media".equals(q.get("alt")) ? content.get(file.getString("id")) : file);
            else reply(x, 404, error("File not found: " + path));
        } catch (Exception e) {
            reply(x, 400, error(String.valueOf(e.getMessage())));
        }
    }

    static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject create(JSONObject meta, byte[] bytes) throws Exception {
        JSONArray parents = meta.optJSONArray("parents");
        for (int i = 0; parents != null && i < parents.length(); i++) {
            JSONObject parent = files.get(parents.getString(i));
            // A missing parent ends in a 400 here, where Drive answers 404.
            if (parent == null || !FOLDER.equals(parent.getString("mimeType")))
                throw new IllegalArgumentException("File not found: " + parents.getString(i));
        }
        JSONObject file = new JSONObject().put("id", id()).put("name", meta.getString("name"))
                .put("mimeType", meta.optString("mimeType", "application/octet-stream"))
                .put("parents", parents == null ? new JSONArray() : parents).put("trashed", false);
        if (bytes != null) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
                hex.append(String.format("%02x", b));
            file.put("md5Checksum", hex).put("size", String.valueOf(bytes.length));
            content.put(file.getString("id"), bytes);
        }
        files.put(file.getString("id"), file);
        return file;
    }

    /** The search terms the app uses, joined with "and". */
    static boolean matches(JSONObject f, String query) throws Exception {
        if (query == null) return true;
        // Only the three forms joined by " and " are understood, with no or, not, contains or
        // escaped quotes; anything else gets a 400.
        for (String term : query.split(" and ")) {
            Matcher m;
            if ((m = Pattern.compile("(name|mimeType) = '(.*)'").matcher(term)).matches()) {
                if (!m.group(2).equals(f.optString(m.group(1)))) return false;
            } else if ((m = Pattern.compile("'(.*)' in parents").matcher(term)).matches()) {
                JSONArray parents = f.getJSONArray("parents");
                boolean in = false;
                for (int i = 0; i < parents.length(); i++) in |= m.group(1).equals(parents.get(i));
                if (!in) return false;
            } else if ((m = Pattern.compile("trashed = (true|false)").matcher(term)).matches()) {
                if (f.optBoolean("trashed") != Boolean.parseBoolean(m.group(1))) return false;
            } else throw new IllegalArgumentException("Unsupported search term: " + term);
        }
        return true;
    }

    static void reply(HttpExchange x, int code, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body
                : body.toString().getBytes(StandardCharsets.UTF_8);
        if (!(body instanceof byte[])) x.getResponseHeaders().add("Content-Type", "application/json");
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
}
