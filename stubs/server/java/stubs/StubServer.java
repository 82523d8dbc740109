/*
 * Stand-in for the outside HTTP services the app talks to, which can't be reached here. It runs
 * on 127.0.0.1 only and does the work the app's code asks of those services:
 *  - the speed test's server list: GET /netflix/speedtest/v2 answers the JSON that
 *    speedtest.SpeedTester.parseConfig reads (client ip and location, targets with url and
 *    location), the targets pointing back at this server;
 *  - the speed test's ISP config: GET /speedtest-config.php answers the XML whose client element
 *    SpeedTester.parseIsp reads (isp, isprating), followed by a server-config element; the client
 *    is the caller: its address, and for ISP the kind of network that address is on;
 *  - the download targets: GET /speedtest/download?size=N sends N bytes, paced at the set rate
 *    like a link of that speed;
 *  - an upload sink: POST /speedtest/upload reads the body and answers its size;
 *  - the remote settings: GET /download/Android/AndroidSettings.json answers the JSON that
 *    util.DesktopAD reads (sale percent, autoShowBaner, planningProjectVersion, promoCode), read
 *    at each request from the file stubs/server/AndroidSettings.json (no sale unless it sets
 *    one), or the JSON a test sets with setRemoteSettings;
 *  - the planner's catalogues: GET /pjf/JsonVersions.json, /pjf/WallMaterials.json and
 *    /pjf/RouterModels.json answer the files predictive.SynchronizeFile downloads, in the form the
 *    app reads (the versions list plain, the two catalogues XOR-encoded like the bundled ones);
 *    by default the bundled raw resources, replaced with setCatalogue(name, bytes);
 *  - any fixed body registered with serve(path, contentType, body), e.g. a remote-settings JSON.
 * The app's SpeedTester pings the host of the download target (here 127.0.0.1) with the system's
 * ping command, which the loopback interface answers.
 * Tests and the start launcher call start(0), point the app's setting at getBaseUrl() and stop()
 * it at the end.
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class StubServer {
    /** Bytes a download target sends when the request names no size: 4 MiB. */
    public static final long DEFAULT_DOWNLOAD_SIZE = 4L * 1024 * 1024;
    /** Rate of one download connection: 2 MiB/s, so a default download lasts about 2 s. */
    public static final long DEFAULT_BYTES_PER_SECOND = 2L * 1024 * 1024;

    /** Where the app fetches its remote settings, below the base address. */
    public static final String REMOTE_SETTINGS_PATH = "/download/Android/AndroidSettings.json";

    private HttpServer server;
    /** The remote-settings file answered while no test has set its own JSON. */
    public static final java.nio.file.Path REMOTE_SETTINGS_FILE = java.nio.file.Paths.get("stubs", "server", "AndroidSettings.json");
    private volatile String remoteSettingsJson;
    private ExecutorService executor;
    private volatile long downloadSize = DEFAULT_DOWNLOAD_SIZE;
    private volatile long bytesPerSecond = DEFAULT_BYTES_PER_SECOND;
    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong bytesReceived = new AtomicLong();
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    /** Where the planner's catalogues are fetched, below the base address. */
    public static final String CATALOGUE_PATH = "/pjf/";
    private final Map<String, byte[]> catalogues = new ConcurrentHashMap<>();

    /**
     * Starts listening on 127.0.0.1 at the given port; 0 picks a free one.
     */
    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One thread per exchange, so the speed test's parallel downloads run side by side.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/netflix/speedtest/v2", new Counted(this::serverList));
        server.createContext("/speedtest-config.php", new Counted(this::ispConfig));
        server.createContext("/speedtest/download", new Counted(this::download));
        server.createContext("/speedtest/upload", new Counted(this::upload));
        server.createContext(REMOTE_SETTINGS_PATH, new Counted(this::remoteSettings));
        server.createContext(CATALOGUE_PATH, new Counted(this::catalogue));
        server.start();
        return this;
    }

    /**
     * "http://127.0.0.1:port", without a trailing slash.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * Size and pace of the downloads the server list points at.
     */
    public void setDownload(long size, long bytesPerSecond) {
        this.downloadSize = size;
        this.bytesPerSecond = bytesPerSecond;
    }

    /**
     * Answers GET requests on path with a fixed body.
     */
    public void serve(String path, String contentType, String body) {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, new Counted(exchange -> send(exchange, 200, contentType, bytes)));
    }

    /**
     * Adds any other handler, for services not covered above.
     */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, new Counted(handler));
    }

    public long getBytesSent() {
        return bytesSent.get();
    }

    public long getBytesReceived() {
        return bytesReceived.get();
    }

    /**
     * Requests answered so far on the context registered under path.
     */
    public int getRequestCount(String path) {
        AtomicInteger count = requestCounts.get(path);
        return count == null ? 0 : count.get();
    }

    /**
     * The remote-settings JSON answered from now on, in place of REMOTE_SETTINGS_FILE.
     */
    public void setRemoteSettings(String json) {
        this.remoteSettingsJson = json;
    }

    /**
     * The body answered for /pjf/name from now on (JsonVersions.json, WallMaterials.json,
     * RouterModels.json).
     */
    public void setCatalogue(String name, byte[] body) {
        catalogues.put(name, body);
    }

    /** The bundled raw resource of each catalogue, read from the project's res/raw. */
    private static final Map<String, String> BUNDLED = Map.of(
            "JsonVersions.json", "raw_2131758284.json",
            "WallMaterials.json", "raw_2131758298.json",
            "RouterModels.json", "raw_2131758302.json");

    private void catalogue(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(CATALOGUE_PATH.length());
        byte[] body = catalogues.get(name);
        if (body == null && BUNDLED.containsKey(name)) {
            java.nio.file.Path raw = java.nio.file.Paths.get("src", "main", "res", "raw", BUNDLED.get(name));
            if (java.nio.file.Files.isRegularFile(raw)) body = java.nio.file.Files.readAllBytes(raw);
        }
        if (body == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "application/json", body);
        }
    }

    private void remoteSettings(HttpExchange exchange) throws IOException {
        String json = remoteSettingsJson;
        if (json == null && java.nio.file.Files.isRegularFile(REMOTE_SETTINGS_FILE)) {
            json = new String(java.nio.file.Files.readAllBytes(REMOTE_SETTINGS_FILE), StandardCharsets.UTF_8);
        }
        if (json == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The caller's address and, standing for its ISP, the kind of network that address is on.
     */
    private static String[] caller(HttpExchange exchange) {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        String isp = address.isLoopbackAddress() ? "Loopback"
                : address.isSiteLocalAddress() || address.isLinkLocalAddress() ? "Local network"
                : "Public network";
        return new String[]{address.getHostAddress(), isp};
    }

    private void serverList(HttpExchange exchange) throws IOException {
        int urlCount = 1;
        String count = queryValue(exchange, "urlCount");
        if (count != null) {
            urlCount = Math.max(1, Integer.parseInt(count));
        }
        StringBuilder targets = new StringBuilder();
        for (int i = 0; i < urlCount; i++) {
            String url = getBaseUrl() + "/speedtest/download?size=" + downloadSize + "&n=" + i;
            targets.append(i == 0 ? "" : ",")
                    .append("{\"name\":\"").append(url).append("\",\"url\":\"").append(url)
                    .append("\",\"location\":{\"city\":\"Loopback\",\"country\":\"Local\"}}");
        }
        String[] caller = caller(exchange);
        String json = "{\"client\":{\"ip\":\"" + caller[0] + "\",\"asn\":\"0\",\"isp\":\"" + caller[1] + "\","
                + "\"location\":{\"city\":\"Localhost\",\"country\":\"Local\"}},"
                + "\"targets\":[" + targets + "]}";
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void ispConfig(HttpExchange exchange) throws IOException {
        String[] caller = caller(exchange);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n"
                + "<client ip=\"" + caller[0] + "\" lat=\"0\" lon=\"0\" isp=\"" + caller[1] + "\" isprating=\"5.0\""
                + " rating=\"0\" ispdlavg=\"0\" ispulavg=\"0\" loggedin=\"0\" country=\"ZZ\" />\n"
                + "<server-config threadcount=\"8\" ignoreids=\"\" notonmap=\"\" forcepingid=\"\" preferredserverid=\"\"/>\n"
                + "</settings>\n";
        send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        long size = downloadSize;
        String sizeValue = queryValue(exchange, "size");
        if (sizeValue != null) {
            size = Long.parseLong(sizeValue);
        }
        long rate = bytesPerSecond;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, size);
        byte[] chunk = new byte[16 * 1024];
        long start = System.nanoTime();
        long sent = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            while (sent < size) {
                int n = (int) Math.min(chunk.length, size - sent);
                out.write(chunk, 0, n);
                out.flush();
                sent += n;
                bytesSent.addAndGet(n);
                // Sleeps until the bytes sent so far match the rate.
                long due = start + sent * 1_000_000_000L / rate;
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client stopped reading (a stopped test); nothing more to send.
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        long total = 0;
        byte[] buffer = new byte[16 * 1024];
        try (InputStream in = exchange.getRequestBody()) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                total += n;
            }
        }
        bytesReceived.addAndGet(total);
        send(exchange, 200, "text/plain", String.valueOf(total).getBytes(StandardCharsets.UTF_8));
    }

    private static String queryValue(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Counts the requests of a context, then runs its handler.
     */
    private class Counted implements HttpHandler {
        private final HttpHandler handler;

        Counted(HttpHandler handler) {
            this.handler = handler;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            requestCounts.computeIfAbsent(exchange.getHttpContext().getPath(), k -> new AtomicInteger()).incrementAndGet();
            handler.handle(exchange);
        }
    }

    /**
     * Runs the server on the port given (default: a free one) until the process ends.
     */
    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(stub.getBaseUrl());
    }
}
