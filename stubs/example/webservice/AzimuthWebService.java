/*
 * Stand-in for the vendor's web service azimuth.webservice.php, which cannot be had here.
 * A small HTTPS server written from the app's protocol: maps and shared maps are kept in
 * memory for the life of the JVM, and the licence check ALWAYS refuses (an expired trial).
 *
 * Started with AzimuthWebService.start() (once per JVM, later calls do nothing). It listens on
 * https://127.0.0.1:443/azimuth/ using the PKCS12 key store named by the system property
 * stub.serverKeystore (password "changeit"). Server threads are daemons.
 */
package example.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AzimuthWebService {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpsServer server;

    /** One saved map: name, setup and comments. */
    private static final class SavedMap {
        String name, setup, comments;
        SavedMap(String name, String setup, String comments) {
            this.name = name; this.setup = setup; this.comments = comments;
        }
    }

    private static final Map<String, TreeMap<Integer, SavedMap>> MAPS = new HashMap<>();
    private static final Map<String, String> SHARED = new HashMap<>();
    private static int lastId;

    private AzimuthWebService() {}

    public static synchronized void start() {
        if (server != null) return;
        try {
            String path = System.getProperty("stub.serverKeystore");
            if (path == null) throw new IllegalStateException("system property stub.serverKeystore is not set");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            SSLContext ssl = Security.getProvider("Conscrypt") != null
                    ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/azimuth/", AzimuthWebService::handle);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "azimuth-webservice");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (Exception e) {
            throw new RuntimeException("cannot start the azimuth web service stand-in: " + e, e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            body = answer(parseQuery(exchange.getRequestURI().getRawQuery()));
        } catch (IllegalArgumentException e) {
            body = "ERROR^" + e.getMessage();
        } catch (RuntimeException e) {
            body = "ERROR^Server error";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static synchronized String answer(Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        String user = p.getOrDefault("user", "");
        switch (action) {
            case "check_pro_license":
            case "extend_pro_license":
                // Licence-server stand-in: always an expired trial without promo, whatever is sent.
                return "OK|" + user + "|trial|1|0|" + LocalDate.now() + "|0";
            case "sharesetup": {
                StringBuilder key = new StringBuilder();
                for (int i = 0; i < 12; i++) key.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
                SHARED.put(key.toString(), required(p, "setup"));
                return "OK^https://www.acme.example/azimuth/?s=" + key;
            }
            case "load_shared_map": {
                String key = required(p, "s");
                String setup = SHARED.get(key);
                if (setup == null) throw new IllegalArgumentException("Shared map not found");
                return "OK^0^" + key + "^" + setup + "^^end";
            }
            default:
                break;
        }
        if (user.isEmpty()) throw new IllegalArgumentException("Missing user");
        TreeMap<Integer, SavedMap> maps = MAPS.computeIfAbsent(user, u -> new TreeMap<>());
        switch (action) {
            case "savesetup": {
                int id = parseId(required(p, "setupcrt"));
                SavedMap map = new SavedMap(required(p, "map_name"), required(p, "setup"), p.getOrDefault("comments", ""));
                if (id == 0) id = ++lastId;
                else if (!maps.containsKey(id)) throw new IllegalArgumentException("Map not found");
                maps.put(id, map);
                return "OK^" + id + "^" + map.name;
            }
            case "loadlistsave":
            case "loadlistload":
            case "loadlistmanage": {
                StringBuilder sb = new StringBuilder("OK^").append(maps.size());
                maps.forEach((id, map) -> sb.append('^').append(id).append(':').append(map.name));
                return sb.toString();
            }
            case "loadsetup": {
                int id = parseId(required(p, "setupcrt"));
                SavedMap map = find(maps, id);
                return "OK^" + id + "^" + map.name + "^" + map.setup + "^" + map.comments + "^end";
            }
            case "deletesetup": {
                String ids = required(p, "setupcrt");
                Map<Integer, SavedMap> doomed = new HashMap<>();
                for (String part : ids.split(",")) {
                    int id = parseId(part.trim());
                    doomed.put(id, find(maps, id));
                }
                doomed.keySet().forEach(maps::remove);
                return "OK^Maps deleted^" + ids;
            }
            case "renamesetup": {
                int id = parseId(required(p, "setupcrt"));
                SavedMap map = find(maps, id);
                map.name = required(p, "map_name");
                return "OK^Map renamed^" + id + "^" + map.name;
            }
            default:
                throw new IllegalArgumentException("Unknown action");
        }
    }

    private static String required(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null) throw new IllegalArgumentException("Missing " + name);
        return value;
    }

    private static int parseId(String text) {
        try {
            int id = Integer.parseInt(text);
            if (id < 0) throw new NumberFormatException();
            return id;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid map id");
        }
    }

    private static SavedMap find(Map<Integer, SavedMap> maps, int id) {
        SavedMap map = maps.get(id);
        if (map == null) throw new IllegalArgumentException("Map not found");
        return map;
    }
}
