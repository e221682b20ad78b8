// Stand-in for the app's own server (the address in the app setting server_address), plus the
// plain downloads (files/...) and the AWS S3 stand-in's objects (s3/<bucket>/<key>) it hands out.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start with {@link #start(int)} (0 = any free port) or {@code java appserver.AppServer [port]}.
 * Data comes from stubs/data, S3 objects from system property
 * stubs.s3.dir (default stubs/data/s3). Every POST to a known endpoint is recorded by path.
 */
public final class AppServer {

    /** One answer: status, content type, body. */
    record Reply(int code, String type, byte[] body) {
        static Reply text(int code, String s) {
            return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(Object o) {
            return new Reply(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Endpoints whose requests only get recorded and acknowledged. */
    private static final Set<String> RECORD_ONLY = Set.of(
            "CGPS/gps", "log/CClientError/run", "log/CAD/run", "log/CRadio/run", "CAlarmEdit/run");

    private static final Map<String, List<Map<String, String>>> RECORDS = new ConcurrentHashMap<>();

    final Path dataDir;
    final Path s3Dir;
    private final HttpServer http;
    private final ExecutorService pool;

    private AppServer(int port) throws IOException {
        dataDir = Paths.get("stubs/data").toAbsolutePath().normalize();
        s3Dir = Paths.get(System.getProperty("stubs.s3.dir", "stubs/data/s3")).toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "appserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static AppServer start(int port) throws IOException {
        AppServer s = new AppServer(port);
        s.http.start();
        return s;
    }

    /** e.g. "http://127.0.0.1:8080/" */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Decoded form fields of each POST to path ("CGPS/gps", "/CGPS/gps" and "//CGPS/gps" are the same), oldest first. */
    public static List<Map<String, String>> records(String path) {
        List<Map<String, String>> l = RECORDS.get(normalize(path));
        if (l == null) return new ArrayList<>();
        synchronized (l) {
            return new ArrayList<>(l);
        }
    }

    public static void clearRecords() {
        RECORDS.clear();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.base());
        Thread.currentThread().join();   // serve until killed
    }

    /** Collapses repeated slashes and drops leading/trailing ones: "//CGPS/gps" gives "CGPS/gps". */
    static String normalize(String path) {
        return path.replaceAll("/{2,}", "/").replaceAll("^/|/$", "");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            // "//CGPS/gps" parses as authority "CGPS" + path "/gps", so use the raw target.
            String target = uri.getScheme() != null ? uri.getRawPath() : uri.toString();
            String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            target = target.replaceAll("[?#].*$", "");
            String path = normalize(Form.decode(target.replace("+", "%2B")));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>(Form.parse(query));
            params.putAll(Form.parse(body));
            Reply r;
            try {
                r = route(ex.getRequestMethod(), path, params);
            } catch (RuntimeException | IOException e) {
                r = Reply.text(500, "error: " + e);
            }
            send(ex, r);
        }
    }

    private Reply route(String method, String path, Map<String, String> p) throws IOException {
        Reply r = switch (path) {
            case "CWeather2/onlyWeather" -> Handlers.weather(this, p);
            case "CWeather2/onlyAir" -> Handlers.air(this, p);
            case "CGetNews/run" -> Handlers.news(this, p);
            case "CPreSignedURL/run" -> Handlers.presign(this, p);
            case "CLastStock/run" -> Handlers.stock(this, p);
            case "CRadioRandom/run" -> Handlers.radioList(this, p);
            case "CTranslate/run" -> Handlers.translate(this, p);
            case "tts" -> Speech.tts(this, p);
            case "polly/speech" -> Speech.polly(this, p);
            case "polly/voices" -> Speech.voices(this);
            default -> null;
        };
        if (RECORD_ONLY.contains(path)) r = Reply.json(Json.obj("result", 1));
        if (r == null && path.startsWith("files/")) r = file(dataDir.resolve("files"), path.substring(6));
        if (r == null && path.startsWith("s3/")) r = file(s3Dir, path.substring(3));
        if (r == null && path.startsWith("radio/")) r = Handlers.radioAudio(this, path.substring(6));
        if (r == null) return Reply.text(404, "not found: " + path);
        if (method.equalsIgnoreCase("POST"))
            RECORDS.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(Collections.unmodifiableMap(p));
        return r;
    }

    /** A file under root; 404 when missing or outside root. */
    private static Reply file(Path root, String rel) throws IOException {
        Path f = root.resolve(rel).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) return Reply.text(404, "no such file: " + rel);
        byte[] b = Files.readAllBytes(f);
        return new Reply(200, contentType(f.getFileName().toString(), b), b);
    }

    private static String contentType(String name, byte[] b) {
        if (b.length >= 12 && new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                && new String(b, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) return "audio/wav";
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /** Always with Content-Length. */
    private static void send(HttpExchange ex, Reply r) throws IOException {
        byte[] b = r.body();
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
