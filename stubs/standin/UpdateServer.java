/*
 * Stand-in for the update server that EagvisApplication asks at start (not reachable here): an
 * HTTP server on 127.0.0.1, on a free port, that is given the newest version of each app and
 * compares the version asked for with it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer implements HttpHandler {

    private final HttpServer server;
    /** app name -> {versionCode, versionName, link} */
    private final Map<String, String[]> newest = new HashMap<>();

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The newest version of appName, and where to download it. */
    public synchronized void release(String appName, int versionCode, String versionName, String link) {
        newest.put(appName, new String[] {Integer.toString(versionCode), versionName, link});
    }

    /** What EagvisApplication.UPDATE_URL is set to: the query follows it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/index.php?";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        String[] release;
        synchronized (this) {
            release = newest.get(query.get("APPNAME"));
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put("info", release == null ? "" : release[1]);
            answer.put("http", release != null && older(query.get("VERSIONCODE"), release[0]) ? release[2] : "");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean older(String asked, String newestCode) {
        try {
            return Integer.parseInt(asked) < Integer.parseInt(newestCode);
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
