/*
 * Stand-in for the Google Drive v3 server, which can't be reached here: a small HTTP server on
 * 127.0.0.1 (a free port unless one is given) that keeps files in memory and answers the calls the
 * app's Drive client makes: about (storage quota), files list with the query clauses the app sends
 * (mimeType, 'id' in parents, appProperties has {key, value}, name, trashed), get, media download
 * (alt=media), create, update (PATCH or POST with X-HTTP-Method-Override), delete, and resumable
 * upload (session URI in Location, PUT chunks with Content-Range, 308 with Range until complete).
 * Requests need a bearer token (any that the sign-in stand-in hands); session URIs carry their own.
 * The app is pointed at it by a setting: the system property writenow.drive.rootUrl (read by
 * app.drive.DriveClient.rootUrl()) set to rootUrl() here. Start alone (gson on the class path):
 * java stubs/localdrive/LocalDriveServer.java [port]
 */
package localdrive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class LocalDriveServer {
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final long storageLimit;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private long clock = System.currentTimeMillis();

    public LocalDriveServer(int port, long storageLimit) throws IOException {
        this.storageLimit = storageLimit;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static LocalDriveServer start(long storageLimit) throws IOException {
        LocalDriveServer drive = new LocalDriveServer(0, storageLimit);
        drive.server.start();
        return drive;
    }

    public static void main(String[] args) throws IOException {
        LocalDriveServer drive = new LocalDriveServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, 15_000_000_000L);
        drive.server.start();
        System.out.println("Drive stand-in at " + drive.rootUrl());
    }

    /** The value for the app's Drive root URL setting, e.g. http://127.0.0.1:40123/ */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Files that are not folders, as the server holds them (for a run to read what was sent). */
    public synchronized List<DriveFile> storedFiles() {
        List<DriveFile> list = new ArrayList<>();
        for (DriveFile file : files.values()) {
            if (!FOLDER_MIME.equals(file.mimeType)) {
                list.add(file);
            }
        }
        return list;
    }

    public static class DriveFile {
        public String id;
        public String name;
        public String mimeType;
        public List<String> parents = new ArrayList<>();
        public Map<String, String> appProperties = new LinkedHashMap<>();
        public long createdTime;
        public boolean trashed;
        public byte[] content = new byte[0];
    }

    private static class Upload {
        JsonObject metadata;
        String mimeType;
        long total;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        DriveFile result;
    }

    private static class DriveError extends Exception {
        final int code;

        DriveError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // --------------------------------------------------------------------------------------------
    // Routing
    // --------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) {
                method = override;
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = readAll(in);
            synchronized (this) {
                if (path.equals("/upload/drive/v3/files") && query.containsKey("upload_id")) {
                    handleUploadChunk(ex, query.get("upload_id"), body);
                    return;
                }
                checkAuth(ex);
                if (path.equals("/drive/v3/about") && method.equals("GET")) {
                    sendJson(ex, 200, about());
                } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                    sendJson(ex, 200, list(query));
                } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                    sendJson(ex, 200, toJson(create(parseObject(body), new byte[0])));
                } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")
                        && "resumable".equals(query.get("uploadType"))) {
                    startUpload(ex, parseObject(body));
                } else if (path.startsWith("/drive/v3/files/")) {
                    String id = path.substring("/drive/v3/files/".length());
                    DriveFile file = find(id);
                    if (method.equals("GET") && "media".equals(query.get("alt"))) {
                        send(ex, 200, file.mimeType, file.content);
                    } else if (method.equals("GET")) {
                        sendJson(ex, 200, toJson(file));
                    } else if (method.equals("PATCH")) {
                        sendJson(ex, 200, toJson(update(file, parseObject(body))));
                    } else if (method.equals("DELETE")) {
                        delete(file);
                        send(ex, 204, null, null);
                    } else {
                        throw new DriveError(405, "Method not allowed");
                    }
                } else {
                    throw new DriveError(404, "Not found: " + path);
                }
            }
        } catch (DriveError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            JsonObject wrapper = new JsonObject();
            wrapper.add("error", error);
            sendJson(ex, e.code, wrapper);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void checkAuth(HttpExchange ex) throws DriveError {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
            throw new DriveError(401, "Login Required");
        }
    }

    // --------------------------------------------------------------------------------------------
    // Calls
    // --------------------------------------------------------------------------------------------

    private JsonObject about() {
        long usage = 0;
        for (DriveFile file : files.values()) {
            usage += file.content.length;
        }
        JsonObject quota = new JsonObject();
        quota.addProperty("limit", String.valueOf(storageLimit));
        quota.addProperty("usage", String.valueOf(usage));
        quota.addProperty("usageInDrive", String.valueOf(usage));
        JsonObject about = new JsonObject();
        about.addProperty("kind", "drive#about");
        about.add("storageQuota", quota);
        return about;
    }

    private JsonObject list(Map<String, String> query) throws DriveError {
        List<String> clauses = splitClauses(query.getOrDefault("q", ""));
        List<DriveFile> matches = new ArrayList<>();
        for (DriveFile file : files.values()) {
            boolean match = true;
            for (String clause : clauses) {
                match &= matches(file, clause);
            }
            if (match) {
                matches.add(file);
            }
        }
        String orderBy = query.getOrDefault("orderBy", "");
        if (orderBy.startsWith("createdTime")) {
            Comparator<DriveFile> byTime = Comparator.comparingLong(f -> f.createdTime);
            matches.sort(orderBy.endsWith("desc") ? byTime.reversed() : byTime);
        } else if (orderBy.startsWith("name")) {
            Comparator<DriveFile> byName = Comparator.comparing(f -> f.name);
            matches.sort(orderBy.endsWith("desc") ? byName.reversed() : byName);
        }
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        JsonArray array = new JsonArray();
        for (int i = start; i < Math.min(matches.size(), start + size); i++) {
            array.add(toJson(matches.get(i)));
        }
        JsonObject list = new JsonObject();
        list.addProperty("kind", "drive#fileList");
        list.addProperty("incompleteSearch", false);
        if (start + size < matches.size()) {
            list.addProperty("nextPageToken", String.valueOf(start + size));
        }
        list.add("files", array);
        return list;
    }

    private DriveFile create(JsonObject metadata, byte[] content) throws DriveError {
        DriveFile file = new DriveFile();
        file.id = UUID.randomUUID().toString().replace("-", "");
        file.name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
        file.mimeType = metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : "application/octet-stream";
        if (metadata.has("parents")) {
            for (JsonElement parent : metadata.getAsJsonArray("parents")) {
                String parentId = parent.getAsString();
                if (!parentId.equals("root")) {
                    find(parentId);
                }
                file.parents.add(parentId);
            }
        } else {
            file.parents.add("root");
        }
        putProperties(file, metadata);
        // A strictly rising clock keeps createdTime order equal to creation order.
        clock = Math.max(clock + 1, System.currentTimeMillis());
        file.createdTime = clock;
        file.content = content;
        files.put(file.id, file);
        return file;
    }

    private DriveFile update(DriveFile file, JsonObject metadata) {
        if (metadata.has("name")) {
            file.name = metadata.get("name").getAsString();
        }
        if (metadata.has("trashed")) {
            file.trashed = metadata.get("trashed").getAsBoolean();
        }
        putProperties(file, metadata);
        return file;
    }

    /** Drive merges appProperties on update: a key with a null value is removed. */
    private static void putProperties(DriveFile file, JsonObject metadata) {
        if (metadata.has("appProperties") && metadata.get("appProperties").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : metadata.getAsJsonObject("appProperties").entrySet()) {
                if (entry.getValue().isJsonNull()) {
                    file.appProperties.remove(entry.getKey());
                } else {
                    file.appProperties.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
    }

    private void delete(DriveFile file) {
        files.remove(file.id);
        for (DriveFile child : new ArrayList<>(files.values())) {
            if (child.parents.contains(file.id)) {
                delete(child);
            }
        }
    }

    private DriveFile find(String id) throws DriveError {
        DriveFile file = files.get(id);
        if (file == null) {
            throw new DriveError(404, "File not found: " + id);
        }
        return file;
    }

    // --------------------------------------------------------------------------------------------
    // Resumable upload
    // --------------------------------------------------------------------------------------------

    private void startUpload(HttpExchange ex, JsonObject metadata) throws IOException, DriveError {
        String length = ex.getRequestHeaders().getFirst("X-Upload-Content-Length");
        Upload upload = new Upload();
        upload.metadata = metadata;
        upload.mimeType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
        upload.total = length == null ? -1 : Long.parseLong(length);
        if (metadata.has("parents")) {
            for (JsonElement parent : metadata.getAsJsonArray("parents")) {
                if (!parent.getAsString().equals("root")) {
                    find(parent.getAsString());
                }
            }
        }
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        uploads.put(uploadId, upload);
        String host = ex.getRequestHeaders().getFirst("Host");
        ex.getResponseHeaders().set("Location", "http://" + host
                + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
        send(ex, 200, null, null);
    }

    private void handleUploadChunk(HttpExchange ex, String uploadId, byte[] body) throws IOException, DriveError {
        Upload upload = uploads.get(uploadId);
        if (upload == null || !ex.getRequestMethod().equals("PUT")) {
            throw new DriveError(404, "No such upload session");
        }
        if (upload.result != null) {
            sendJson(ex, 200, toJson(upload.result));
            return;
        }
        // "bytes */total" asks for the status; "bytes first-last/total" carries a chunk.
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        if (range == null || !range.startsWith("bytes ")) {
            throw new DriveError(400, "Missing Content-Range");
        }
        String[] spec = range.substring("bytes ".length()).split("/");
        if (!spec[1].equals("*")) {
            upload.total = Long.parseLong(spec[1]);
        }
        if (!spec[0].equals("*")) {
            long first = Long.parseLong(spec[0].split("-")[0]);
            long received = upload.received.size();
            if (first > received) {
                throw new DriveError(400, "Chunk starts at " + first + ", expected " + received);
            }
            int skip = (int) (received - first);
            if (skip < body.length) {
                upload.received.write(body, skip, body.length - skip);
            }
        }
        if (upload.total >= 0 && upload.received.size() >= upload.total) {
            if (upload.mimeType != null && !upload.metadata.has("mimeType")) {
                upload.metadata.addProperty("mimeType", upload.mimeType);
            }
            upload.result = create(upload.metadata, upload.received.toByteArray());
            sendJson(ex, 200, toJson(upload.result));
            return;
        }
        if (upload.received.size() > 0) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.received.size() - 1));
        }
        send(ex, 308, null, null);
    }

    // --------------------------------------------------------------------------------------------
    // Queries
    // --------------------------------------------------------------------------------------------

    /** Splits on top-level " and ", leaving quoted strings and {...} groups whole. */
    private static List<String> splitClauses(String q) {
        List<String> clauses = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '{') {
                depth++;
            } else if (!quoted && c == '}') {
                depth--;
            } else if (!quoted && depth == 0 && q.startsWith(" and ", i)) {
                clauses.add(q.substring(start, i).trim());
                start = i + 5;
                i += 4;
            }
        }
        if (!q.substring(start).trim().isEmpty()) {
            clauses.add(q.substring(start).trim());
        }
        return clauses;
    }

    private static String unquote(String value) throws DriveError {
        value = value.trim();
        if (value.length() < 2 || !value.startsWith("'") || !value.endsWith("'")) {
            throw new DriveError(400, "Invalid Value: " + value);
        }
        return value.substring(1, value.length() - 1).replace("\\'", "'").replace("\\\\", "\\");
    }

    private static boolean matches(DriveFile file, String clause) throws DriveError {
        if (clause.matches("trashed\\s*=\\s*(true|false)")) {
            return file.trashed == clause.endsWith("true");
        }
        if (clause.endsWith(" in parents")) {
            return file.parents.contains(unquote(clause.substring(0, clause.length() - " in parents".length())));
        }
        if (clause.startsWith("appProperties has")) {
            String inner = clause.substring(clause.indexOf('{') + 1, clause.lastIndexOf('}'));
            List<String> parts = splitClauses(inner.trim());
            String key = null;
            String value = null;
            for (String part : parts) {
                String[] pair = part.split("=", 2);
                if (pair[0].trim().equals("key")) {
                    key = unquote(pair[1]);
                } else if (pair[0].trim().equals("value")) {
                    value = unquote(pair[1]);
                }
            }
            if (key == null || value == null) {
                throw new DriveError(400, "Invalid Value: " + clause);
            }
            return value.equals(file.appProperties.get(key));
        }
        String[] pair = clause.split("!=|=", 2);
        if (pair.length == 2) {
            boolean negate = clause.contains("!=");
            String field = pair[0].trim();
            String value = unquote(pair[1]);
            String actual;
            if (field.equals("mimeType")) {
                actual = file.mimeType;
            } else if (field.equals("name")) {
                actual = file.name;
            } else {
                throw new DriveError(400, "Invalid Value: " + clause);
            }
            return value.equals(actual) != negate;
        }
        throw new DriveError(400, "Invalid Value: " + clause);
    }

    // --------------------------------------------------------------------------------------------
    // JSON and HTTP
    // --------------------------------------------------------------------------------------------

    private static JsonObject toJson(DriveFile file) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", file.id);
        json.addProperty("name", file.name);
        json.addProperty("mimeType", file.mimeType);
        JsonArray parents = new JsonArray();
        file.parents.forEach(parents::add);
        json.add("parents", parents);
        JsonObject props = new JsonObject();
        file.appProperties.forEach(props::addProperty);
        json.add("appProperties", props);
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        json.addProperty("createdTime", rfc3339.format(new Date(file.createdTime)));
        json.addProperty("trashed", file.trashed);
        if (!FOLDER_MIME.equals(file.mimeType)) {
            json.addProperty("size", String.valueOf(file.content.length));
            json.addProperty("md5Checksum", md5(file.content));
        }
        return json;
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject parseObject(byte[] body) throws DriveError {
        if (body.length == 0) {
            return new JsonObject();
        }
        try {
            return new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        } catch (RuntimeException e) {
            throw new DriveError(400, "Parse Error");
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
