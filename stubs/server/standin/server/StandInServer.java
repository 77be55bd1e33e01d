// Stand-in for the real tracking server the app logs in to. The real server also commands vehicles,
// so it is not rebuilt: this one speaks HTTPS on localhost with a certificate made at start, keeps its
// state in memory (seeded from JSON) and answers the paths the app calls. For tests and the start
// command only; never on the app's classpath.
package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** Answers one request; see {@link Call} for reading it and replying. */
    public interface Handler {
        void handle(Call call) throws IOException;
    }

    public static final String SESSION_COOKIE = "PHPSESSID";
    private static final String STORE_PASSWORD = "standin";

    private final State state;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> openPaths = new HashSet<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int failNext;
    private Path dir;
    private Path keyStore;
    private HttpsServer http;
    private ExecutorService executor;

    private StandInServer(String seedJson) {
        state = new State(seedJson);
        Routes.install(this);
        AlertsPaths.install(this);
        AssetsPaths.install(this);
        UsersPaths.install(this);
        PlacesPaths.install(this);
        DriversPaths.install(this);
        JobsPaths.install(this);
    }

    /** Starts a server on localhost; port 0 picks a free one. */
    public static StandInServer start(int port, String seedJson) throws IOException {
        StandInServer s = new StandInServer(seedJson);
        s.listen(port);
        return s;
    }

    // ---- routing -------------------------------------------------------------------------------

    /** Registers a path that needs a session. A path ending in "/" also takes every path below it. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Registers a path that answers without a session (login, logout). */
    public void openRoute(String path, Handler handler) {
        routes.put(path, handler);
        openPaths.add(path);
    }

    private String routeFor(String path) {
        if (routes.containsKey(path)) return path;
        String best = null;
        for (String r : routes.keySet()) {
            if (r.endsWith("/") && path.startsWith(r) && (best == null || r.length() > best.length())) best = r;
        }
        return best;
    }

    // ---- sessions ------------------------------------------------------------------------------

    /** Opens a session for this user and returns its id. */
    public synchronized String newSession(JsonObject user) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, user);
        return id;
    }

    public synchronized void endSession(String id) {
        if (id != null) sessions.remove(id);
    }

    // ---- test hooks ----------------------------------------------------------------------------

    /** Every current session becomes invalid, so the next call that needs one gets 401. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** The next request, whatever its path, is answered with this HTTP code. */
    public synchronized void failNextWith(int httpCode) {
        failNext = httpCode;
    }

    /** What arrived so far, in order: "METHOD path?query form-fields", all decoded. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public State state() {
        return state;
    }

    // ---- dispatch ------------------------------------------------------------------------------

    private synchronized void dispatch(Call call) throws IOException {
        requests.add(call.line());
        if (failNext != 0) {
            int code = failNext;
            failNext = 0;
            call.fail(code, "Code " + code);
            return;
        }
        String route = routeFor(call.path);
        if (route == null || !openPaths.contains(route)) {
            call.user = sessions.get(call.cookie(SESSION_COOKIE));
            if (call.user == null) {
                call.fail(401, "auth error");
                return;
            }
        }
        if (route == null) {
            call.fail(404, "Not found");
            return;
        }
        routes.get(route).handle(call);
        if (!call.answered) call.ok();
    }

    // ---- HTTPS ---------------------------------------------------------------------------------

    private void listen(int port) throws IOException {
        dir = Files.createTempDirectory("standin-server");
        keyStore = dir.resolve("standin.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        SSLContext ssl;
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            // The preferred provider's TLS: under Robolectric that is Conscrypt, whose EC parameters
            // the JDK's own TLS engine cannot initialise with.
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", exchange -> {
            try {
                dispatch(new Call(this, exchange));
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    /**
     * Makes this JVM trust the server: points the javax.net.ssl.trustStore properties at its key
     * store, which the default trust manager (and so OkHttp's) reads when a client is built.
     */
    public StandInServer trustIt() {
        System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return this;
    }

    public Path keyStore() {
        return keyStore;
    }

    public String keyStorePassword() {
        return STORE_PASSWORD;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "localhost:PORT", what the app is given as the server (it puts https:// before it). */
    public String address() {
        return "localhost:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        // a trust store that is about to be deleted would fail every TLS client built afterwards
        if (keyStore.toString().equals(System.getProperty("javax.net.ssl.trustStore"))) {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
        try {
            Files.deleteIfExists(keyStore);
            Files.deleteIfExists(dir);
        } catch (IOException ignored) {
            // a temp dir left behind does no harm
        }
    }

    /** Usage: StandInServer PORT [SEED_FILE]. Prints the address, then the trust store to use. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String seed = args.length > 1 ? Files.readString(Path.of(args[1])) : null;
        StandInServer s = start(port, seed);
        System.out.println(s.address());
        System.out.println("-Djavax.net.ssl.trustStore=" + s.keyStore() + " -Djavax.net.ssl.trustStorePassword="
                + STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }
}
