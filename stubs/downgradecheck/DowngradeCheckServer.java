/*
 * Stand-in for the server that LegacyDowngradeActivity asks whether an installation may return to
 * the earlier version, which can't be reached here: a small HTTP server on 127.0.0.1 (a free port).
 * GET /legacy-downgrade-check?clientVersion=…&installationId=… answers the download address of the
 * earlier version's package when the server holds one and the request names an installation and a
 * client version, else "not_eligible"; GET /legacy.apk serves the package. The app is pointed at it
 * by a setting: the remote-config override "legacy_downgrade_check_endpoint" set to checkUrl().
 */
package downgradecheck;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DowngradeCheckServer {
    private final HttpServer server;
    private final byte[] legacyPackage;

    private DowngradeCheckServer(byte[] legacyPackage) throws IOException {
        this.legacyPackage = legacyPackage;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/legacy-downgrade-check", this::check);
        server.createContext("/legacy.apk", this::download);
    }

    /** Starts a server holding the given package bytes, or none when null. */
    public static DowngradeCheckServer start(byte[] legacyPackage) throws IOException {
        DowngradeCheckServer s = new DowngradeCheckServer(legacyPackage);
        s.server.start();
        return s;
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String checkUrl() {
        return rootUrl() + "/legacy-downgrade-check";
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        boolean eligible = legacyPackage != null
                && !isEmpty(query.get("installationId"))
                && !isEmpty(query.get("clientVersion"));
        respond(exchange, 200, (eligible ? rootUrl() + "/legacy.apk" : "not_eligible")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        if (legacyPackage == null) {
            respond(exchange, 404, new byte[0]);
        } else {
            respond(exchange, 200, legacyPackage);
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
