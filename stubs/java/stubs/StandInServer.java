/*
 * Stand-in for the app's outside servers, which can't be reached here: the ad server
 * (POST /getApk/v1 answers the ad list, over HTTPS at ad.host1 with the self-signed
 * localhost certificate in stubs/data/standin.p12, which the test JVM trusts through
 * surefire's argLine), the static host of the ad icons, and the stats server (POSTs at
 * rt.path), both over HTTP at rt.host1. Hosts and paths come from
 * src/main/assets/bramevik.prop; data from stubs/data (paths relative to the project root).
 * Run alone: java stubs/java/stubs/StandInServer.java   (from the project root)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    static final String PROP_FILE = "src/main/assets/bramevik.prop";
    static final Path DATA = Paths.get("stubs/data");

    /** Form parameters of each POST /getApk/v1, in arrival order. */
    public final List<Map<String, String>> adRequests = Collections.synchronizedList(new ArrayList<>());
    /** Form parameters of each stats POST at rt.path, in arrival order. */
    public final List<Map<String, String>> statsRecords = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final HttpsServer adServer;
    private final int port;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.port = server.getAddress().getPort();
        server.createContext("/icons/", this::icon);
        server.createContext(appProps().getProperty("rt.path"), this::stats);
        adServer = HttpsServer.create(new InetSocketAddress("localhost", portOf("ad.host1")), 0);
        adServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        adServer.createContext("/getApk/v1", this::ads);
        server.start();
        adServer.start();
    }

    /** Starts the stand-in: HTTP on port (0: any free port), HTTPS on the port of ad.host1. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /** The port of rt.host1 in bramevik.prop, where the app looks for its HTTP servers. */
    public static int configuredPort() throws IOException {
        return portOf("rt.host1");
    }

    private static int portOf(String key) throws IOException {
        String host = appProps().getProperty(key);
        return Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = Files.newInputStream(DATA.resolve("standin.p12"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, "standin".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public int port() {
        return port;
    }

    public void stop() {
        server.stop(0);
        adServer.stop(0);
    }

    /** Waits up to timeoutMs for at least count stats records; returns whether they came. */
    public boolean awaitStats(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (statsRecords.size() < count) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    private void ads(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !"/getApk/v1".equals(ex.getRequestURI().getPath())) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        adRequests.add(form(ex));
        String list = new String(Files.readAllBytes(DATA.resolve("ads.json")), StandardCharsets.UTF_8);
        send(ex, 200, "application/json", list.replace("{host}", "localhost:" + port).getBytes(StandardCharsets.UTF_8));
    }

    private void icon(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/icons/".length());
        Path file = DATA.resolve("icons").resolve(name);
        if (!name.matches("[a-z0-9_]+\\.png") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "image/png", Files.readAllBytes(file));
    }

    private void stats(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> record = form(ex);
        System.out.println("stats " + ex.getRequestURI().getPath() + " " + record);
        statsRecords.add(record);
        send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(bos);
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : bos.toString(StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Properties appProps() throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(PROP_FILE)) {
            props.load(in);
        }
        return props;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(configuredPort());
        System.out.println("Stand-in listening on http://localhost:" + s.port() + " and https://localhost:" + portOf("ad.host1"));
    }
}
