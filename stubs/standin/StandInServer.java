/*
 * Stand-in for the trading server (stubs/ only, not part of the app). The app's real back end
 * can't be had; this small server takes its place on this machine. The app reaches it through its
 * own setting (login options, FARM host "iserver@127.0.0.1:7778"): a plain socket speaking the
 * app's protocol (FIX 4.1 framing of com.connection.fix.FixUtils, auth frames of
 * com.connection.auth2, tags of fix.tag.FieldTags), plus the HTTP side (links, SSO) on a second
 * port. Users come from users.txt, instruments from instruments.txt (class path resources
 * standin/..., or files named by -Dstandin.users / -Dstandin.instruments); all state is in memory.
 *
 * Start: java -cp <app classes + stubs classes> standin.StandInServer [port [httpPort]]
 * (defaults 7778 and port + 1). Tests: new StandInServer().start(0), getPort(), stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/** The stand-in trading server: socket protocol and HTTP side. */
public final class StandInServer {

    public static final int DEFAULT_PORT = 7778;

    final Prices prices;
    final Book book;
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** SSO: session id of a logged-in connection -> its user. */
    final Map<String, Book.User> ssoSessions = new ConcurrentHashMap<>();
    /** SSO: session id of a connection logged in with SRP -> its session token K (Srp), which SSO answers prove. */
    final Map<String, java.math.BigInteger> ssoTokens = new ConcurrentHashMap<>();
    /** The log bundles the app uploaded (Uploader: a bug report, a crash), as received (multipart bodies). */
    public final List<byte[]> logUploads = new CopyOnWriteArrayList<>();
    /** The calls the app's authenticator client sent (SsoSessionClient's form data: ACTION=...&UUID=...). */
    public final List<String> authenticatorCalls = new CopyOnWriteArrayList<>();
    /** Seconds between the client's pings, sent in the logon reply. */
    int pingSeconds = 30;
    /** The A/B features of the "JP" FEATURES reply and the HTTP side (featuresJson). */
    String allowedFeatures = "trading,portfolio,quotes,charts,orders,trades,account,helper,event_trading,side_by_side";
    /** The feature bits the logon grants ("AF" ALLOWED_FEATURES), from features.txt. */
    BigInteger featureBits = BigInteger.ZERO;
    /** The named configurations of the "XC" request, from configs.txt. */
    final Map<String, String> configs = new LinkedHashMap<>();
    /** The REST paths and web pages of the HTTP side (carbon, watchlist contracts, calendar). */
    final Rest rest;
    private long tickMillis = 1000L;
    private long heartbeatMillis = 30000L;
    private boolean verbose = Boolean.getBoolean("standin.verbose");

    private ServerSocket serverSocket;
    private HttpServer http;
    private ScheduledExecutorService timer;
    private Thread acceptor;
    private volatile boolean running;

    /** With the data files of the class path (or of -Dstandin.users / -Dstandin.instruments) and price seed 42. */
    public StandInServer() throws IOException {
        this(open("standin.users", "standin/users.txt"), open("standin.instruments", "standin/instruments.txt"), 42L);
    }

    public StandInServer(InputStream users, InputStream instruments, long seed) throws IOException {
        prices = Prices.load(instruments, seed);
        book = new Book(prices);
        book.loadUsers(users);
        for (String line : lines(open("standin.features", "standin/features.txt"))) {
            featureBits = featureBits.setBit(Integer.parseInt(line.split("\\|")[0].trim()));
        }
        for (String line : lines(open("standin.configs", "standin/configs.txt"))) {
            int eq = line.indexOf('=');
            configs.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        rest = new Rest(this, open("standin.carbon", "standin/carbon.txt"), open("standin.calendar", "standin/calendar.txt"));
    }

    /** The lines of a data file, without empty lines and '#' comments. */
    private static List<String> lines(InputStream data) throws IOException {
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    out.add(line.trim());
                }
            }
        }
        return out;
    }

    /**
     * ALLOWED_FEATURES as AllowedFeatures.setFeaturesFromString reads it: "$" + URL-safe Base64 of the big-endian bits;
     * a read-only session also has READ_ONLY_ACCESS (bit 1, AllowedFeatures.readOnlyAccess).
     */
    String allowedFeaturesValue(boolean readOnly) {
        return "$" + Base64.getUrlEncoder().encodeToString((readOnly ? featureBits.setBit(1) : featureBits).toByteArray());
    }

    private static InputStream open(String property, String resource) throws IOException {
        String path = System.getProperty(property);
        if (path != null) {
            return new FileInputStream(path);
        }
        InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("data file not found on the class path: " + resource);
        }
        return in;
    }

    /** Starts on the port (0 = any free one) and the HTTP side on the next free port. */
    public synchronized void start(int port) throws IOException {
        start(port, port == 0 ? 0 : port + 1);
    }

    public synchronized void start(int port, int httpPort) throws IOException {
        if (running) {
            throw new IllegalStateException("already started");
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(port, 50, local);
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", this::onHttp);
        http.start();
        running = true;
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-ticker");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(this::tick, tickMillis, tickMillis, TimeUnit.MILLISECONDS);
        timer.scheduleAtFixedRate(() -> sessions.forEach(Session::heartbeat), heartbeatMillis, heartbeatMillis,
                TimeUnit.MILLISECONDS);
        acceptor = new Thread(this::acceptLoop, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on " + local.getHostAddress() + ":" + getPort() + ", HTTP on " + getHttpPort());
    }

    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            log("close: " + e.getMessage());
        }
        for (Session s : sessions) {
            s.close();
        }
        if (http != null) {
            http.stop(0);
        }
        if (timer != null) {
            timer.shutdownNow();
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /** The FARM setting of the app's login options that points it here. */
    public String getFarmSetting() {
        return "iserver@127.0.0.1:" + getPort();
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** How often prices move (and quotes stream); before start. */
    public void setTickMillis(long tickMillis) {
        this.tickMillis = tickMillis;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                Thread t = new Thread(() -> serve(socket), "standin-session-" + socket.getPort());
                t.setDaemon(true);
                t.start();
                log("client connected from " + socket.getRemoteSocketAddress());
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * One connection: the app connects with SSL unless its settings exempt the host, so the
     * first byte decides: 'M' (the misc-URL probe "MMMM"), 0x16 (a TLS handshake) - TLS with the stand-in's certificate
     * (standin-server.p12), else the plain FIX stream.
     */
    private void serve(Socket socket) {
        try {
            InputStream raw = socket.getInputStream();
            int first = raw.read();
            if (first < 0) {
                socket.close();
                return;
            }
            if (first == 'M') {
                // the app's misc-URL probe (app.misc.MiscUrls: "MMMM", reply read to the end of the
                // stream as "key=value" lines): "nossl=1" lets it connect here without SSL; the misc URLs
                raw.readNBytes(3);
                socket.getOutputStream().write(miscUrls().getBytes(StandardCharsets.US_ASCII));
                socket.close();
                return;
            }
            Session session;
            if (first == 0x16) {
                SSLSocket tls = (SSLSocket) serverSslContext().getSocketFactory()
                        .createSocket(socket, new ByteArrayInputStream(new byte[]{(byte) first}), true);
                tls.setUseClientMode(false);
                tls.startHandshake();
                log("TLS session with " + socket.getRemoteSocketAddress());
                session = new Session(this, tls, tls.getInputStream(), tls.getOutputStream());
            } else {
                InputStream in = new SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte) first}), raw);
                session = new Session(this, socket, in, socket.getOutputStream());
            }
            sessions.add(session);
            session.run();
        } catch (IOException | GeneralSecurityException e) {
            log("connection failed: " + e);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
    }

    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private SSLContext serverSsl;

    private synchronized SSLContext serverSslContext() throws IOException, GeneralSecurityException {
        if (serverSsl == null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = open("standin.keystore", "standin/standin-server.p12")) {
                ks.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD);
            serverSsl = SSLContext.getInstance("TLS");
            serverSsl.init(kmf.getKeyManagers(), null, null);
        }
        return serverSsl;
    }

    /**
     * An SSL context that trusts the stand-in's certificate (standin-trust.p12, password
     * "standin"): a test installs it with SSLContext.setDefault before the app connects, since
     * the app's connection takes SSLSocketFactory.getDefault().
     */
    public static SSLContext clientSslContext() throws IOException, GeneralSecurityException {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = open("standin.truststore", "standin/standin-trust.p12")) {
            trust.load(in, STORE_PASSWORD);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    /** One price step; working orders are matched, then every session streams what follows. */
    void tick() {
        try {
            prices.step();
            book.matchAll();
            for (Session s : sessions) {
                s.onTick();
            }
        } catch (RuntimeException e) {
            log("tick failed: " + e);
        }
    }

    /** Runs the task on the server's timer after the delay (something the server posts later, e.g. a bulletin). */
    void later(long millis, Runnable task) {
        timer.schedule(task, millis, TimeUnit.MILLISECONDS);
    }

    void log(String text) {
        if (verbose) {
            System.out.println("[standin] " + text);
        }
    }

    /** The granted features as the app's A/B feature JSON: {"features": {"name": "1", ...}}. */
    String featuresJson(String more) {
        StringBuilder json = new StringBuilder("{\"features\":{");
        String[] features = (allowedFeatures + more).split(",");
        for (int i = 0; i < features.length; i++) {
            json.append(i > 0 ? "," : "").append('"').append(features[i].trim()).append("\":\"1\"");
        }
        return json.append("}}").toString();
    }

    // =====================================================================================
    // HTTP side

    /** The links the socket's "B" request lists: pages of the HTTP side. */
    Map<String, String> links() {
        String base = "http://127.0.0.1:" + getHttpPort();
        Map<String, String> links = new LinkedHashMap<>();
        links.put("sso", base + "/sso/Login");
        links.put("account", base + "/portal/account");
        links.put("orders", base + "/portal/orders");
        links.put("help", base + "/portal/help");
        // the REST services' base (LinkType.restApi): the app appends "tws.proxy/..." (Rest)
        links.put("rest_api", base + "/");
        // the feedback and rating web app (RestWebAppType.CES_and_RATING2): listed, it offers feedback (AllowedFeatures.isCesRatingEnabled)
        links.put("feedback", base + "/webapps/feedback");
        return links;
    }

    /**
     * The misc URLs of the probe's reply, under the keys the app reads them by (MiscUrlStorage; the probe's reply
     * is the app's legacy, per-build set): the sign-up page, which offers sign-up, and the demo kind "email" (a
     * demo login with an e-mail address); "log_upload", where the app uploads its log bundles (Uploader),
     * "faq_tag" the FAQ pages' base (LinksUtils).
     */
    String miscUrls() {
        String base = "http://127.0.0.1:" + getHttpPort();
        return "nossl=1\nsign_up_gt=" + base + "/signup\ndemo=email\nlog_upload=" + base
                + "/log/loguploadbundle.pl\nfaq_tag=" + base + "/portal.proxy/v1/portal/faq/tag/\n";
    }

    private void onHttp(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            if (path.equals("/sso/AuthenticatorMgr")) {
                // the authenticator service (lorvavia.impl.SsoSessionClient): a sign-in service this project
                // doesn't rebuild; each call is kept and refused
                try (InputStream in = ex.getRequestBody()) {
                    authenticatorCalls.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                respond(ex, 200, "application/json", "{\"ERROR\": \"SERVICE_NOT_AVAILABLE\"}");
            } else if (path.startsWith("/sso/") && !"POST".equals(ex.getRequestMethod())) {
                sso(ex, q);
            } else if (path.equals("/portal/account")) {
                Book.User u = sessionUser(ex, q);
                if (u == null) {
                    respond(ex, 401, "text/plain", "not signed in");
                    return;
                }
                respond(ex, 200, "text/html", accountPage(u));
            } else if (path.equals("/portal/orders")) {
                Book.User u = sessionUser(ex, q);
                if (u == null) {
                    respond(ex, 401, "text/plain", "not signed in");
                    return;
                }
                respond(ex, 200, "text/html", ordersPage(u));
            } else if (path.equals("/portal/help")) {
                respond(ex, 200, "text/html", "<html><body><h1>Help</h1><p>This is the stand-in trading server."
                        + " Users: see users.txt.</p></body></html>");
            } else if (path.equals("/signup")) {
                respond(ex, 200, "text/html", "<html><body><h1>Open an account</h1><p>Sign-up is not taken by the"
                        + " stand-in server; its users are those of users.txt.</p></body></html>");
            } else if (path.endsWith("/url-delivery/urls")) {
                StringBuilder json = new StringBuilder("{");
                for (Map.Entry<String, String> e : links().entrySet()) {
                    if (json.length() > 1) json.append(',');
                    json.append('"').append(e.getKey()).append("\":\"").append(e.getValue()).append('"');
                }
                respond(ex, 200, "application/json", json.append('}').toString());
            } else if (path.endsWith("/abtesting2/features")) {
                respond(ex, 200, "application/json", featuresJson(""));
            } else if (path.endsWith("/gstat/bulletins")) {
                respond(ex, 200, "application/json", "{\"bulletins\":[]}");
            } else if (path.equals("/log/loguploadbundle.pl") && "POST".equals(ex.getRequestMethod())) {
                try (InputStream in = ex.getRequestBody()) {
                    logUploads.add(in.readAllBytes());
                }
                respond(ex, 200, "text/plain", "OK");
            } else if (path.contains("/telemetry/")) {
                drain(ex);
                respond(ex, 204, "text/plain", "");
            } else if (!PendingTasks.serve(ex, path, sessionUser(ex, q), "http://127.0.0.1:" + getHttpPort())
                    && !rest.serve(ex, path, q, sessionUser(ex, q))) {
                if (path.startsWith("/portal.proxy/v1/portal/faq/tag/")) {
                    webAppPage(ex, "FAQ " + path.substring("/portal.proxy/v1/portal/faq/tag/".length()), sessionUser(ex, q));
                } else if (path.startsWith("/portal/") && path.indexOf('/', 8) < 0) {
                    // the portal page an SSO action names (sso()): its name over the signed-in user's accounts
                    Book.User u = sessionUser(ex, q);
                    if (u == null) {
                        respond(ex, 401, "text/plain", "not signed in");
                        return;
                    }
                    respond(ex, 200, "text/html", accountPage(u).replace("<body>", "<body><h1>" + esc(path.substring(8)) + "</h1>"));
                } else {
                    respond(ex, 404, "text/plain", "the stand-in server has no page " + path);
                }
            }
        } catch (RuntimeException e) {
            respond(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /**
     * SSO into the web pages: the session id of a logged-in socket session (parameter "session"
     * or "sid") becomes a cookie; then a redirect to "target" / "redirect" (local pages only), the
     * portal page of the SSO "action" (/portal/ACTION), or the account page.
     */
    private void sso(HttpExchange ex, Map<String, String> q) throws IOException {
        String sid = q.containsKey("session") ? q.get("session") : q.get("sid");
        Book.User u = sid == null ? null : ssoSessions.get(sid);
        if (u == null) {
            respond(ex, 401, "text/plain", "unknown or expired session");
            return;
        }
        String target = q.containsKey("target") ? q.get("target") : q.get("redirect");
        if (target == null || !target.startsWith("/")) {
            target = q.containsKey("action") ? "/portal/" + URLEncoder.encode(q.get("action"), StandardCharsets.UTF_8) : "/portal/account";
        }
        ex.getResponseHeaders().add("Set-Cookie", "SSO=" + sid + "; Path=/; HttpOnly");
        ex.getResponseHeaders().add("Location", target);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private Book.User sessionUser(HttpExchange ex, Map<String, String> q) {
        String sid = q.get("session");
        if (sid == null) {
            sid = ex.getRequestHeaders().getFirst("X-xyzab"); // the REST calls' session: the XYZAB that SsoAuth handed out
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (sid == null && cookies != null) {
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    c = c.trim();
                    if (c.startsWith("SSO=")) {
                        sid = c.substring(4);
                    }
                }
            }
        }
        return sid == null ? null : ssoSessions.get(sid);
    }

    /**
     * A web app of the links / web-app list that has no page of its own here (support, legal, news settings ...):
     * the stand-in's page names the web app and, for an SSO session, its user.
     */
    private void webAppPage(HttpExchange ex, String webApp, Book.User u) throws IOException {
        respond(ex, 200, "text/html", "<html><body><h1>" + esc(webApp) + "</h1><p>"
                + (u == null ? "Not signed in." : "Signed in as " + esc(u.displayName) + ".") + "</p></body></html>");
    }

    private String accountPage(Book.User u) {
        StringBuilder sb = new StringBuilder("<html><body><h1>").append(esc(u.displayName)).append("</h1>");
        for (String id : u.accounts) {
            Book.Account a = book.account(id);
            sb.append("<h2>").append(esc(id)).append(" (").append(esc(a.currency)).append(")</h2><table>");
            for (Map.Entry<String, Double> e : book.balances(a).entrySet()) {
                sb.append("<tr><td>").append(esc(e.getKey())).append("</td><td>").append(Prices.format(e.getValue()))
                        .append("</td></tr>");
            }
            sb.append("</table><h3>Positions</h3><table>");
            synchronized (book) {
                for (Book.Position p : a.positions.values()) {
                    if (p.quantity != 0) {
                        Prices.Instrument i = prices.get(p.conid);
                        sb.append("<tr><td>").append(esc(i.symbol)).append("</td><td>").append(Prices.format(p.quantity))
                                .append("</td><td>").append(Prices.format(p.averageCost)).append("</td></tr>");
                    }
                }
            }
            sb.append("</table>");
        }
        return sb.append("</body></html>").toString();
    }

    private String ordersPage(Book.User u) {
        StringBuilder sb = new StringBuilder("<html><body><h1>Orders</h1><table>");
        for (Book.Order o : book.ordersOf(u.accounts)) {
            Prices.Instrument i = prices.get(o.conid);
            sb.append("<tr><td>").append(o.id).append("</td><td>").append(i == null ? "?" : esc(i.symbol))
                    .append("</td><td>").append(o.side).append("</td><td>").append(Prices.format(o.quantity))
                    .append("</td><td>").append(esc(o.type)).append("</td><td>").append(esc(o.status)).append("</td></tr>");
        }
        return sb.append("</table></body></html>").toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void drain(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
        }
    }

    static void respond(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    /** java standin.StandInServer [port [httpPort]]; -Dstandin.verbose=true logs every message. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : port == 0 ? 0 : port + 1;
        StandInServer server = new StandInServer();
        server.verbose = true;
        server.start(port, httpPort);
        System.out.println("Stand-in trading server on 127.0.0.1:" + server.getPort() + " (HTTP "
                + server.getHttpPort() + "). Point the app's login options at FARM host " + server.getFarmSetting());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
