/*
 * Stand-in for the MMApi cloud the app talks to: one small HTTP and HTTPS server on this machine
 * (the scheme is told apart by the first byte a client sends, and TLS connections are relayed to
 * an internal TLS port; HTTPS uses the self-signed localhost
 * certificate in stubs/run/standin-server.p12, which runs trust through standin-trust.p12). Each
 * service's handlers keep what they are sent in memory and answer from it.
 */
package com.motorola.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInCloud {
    /** The port of the master cloud that runs name in cloud_override.prop. */
    public static final int PORT = Integer.getInteger("standin.port", 18443);
    public static final String HOST = "localhost:" + PORT;

    private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private static StandInCloud sInstance;

    /** A request as the server read it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final byte[] body;
        public final boolean secure;
        /** The groups of the route's pattern that matched the path. */
        public List<String> params = Collections.emptyList();

        Request(String method, String path, Map<String, String> query, Map<String, String> headers,
                byte[] body, boolean secure) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.secure = secure;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The access token the request's OAuth header signs with, or null. */
        public String oauthToken() {
            Matcher m = OAUTH_TOKEN.matcher(String.valueOf(header("authorization")));
            try {
                return m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : null;
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String param(int i) {
            return params.get(i);
        }
    }

    /** An answer: status, content type, body. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        /** The Location header of a redirect, or null. */
        public String location;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, Object json) {
            return new Response(status, "application/json", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Response bytes(int status, byte[] body) {
            return new Response(status, "application/x-protobuf", body);
        }
    }

    public interface Handler {
        Response handle(Request req) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    /** The devices this cloud has provisioned. */
    public final DeviceRegistry devices = new DeviceRegistry();

    private final List<Route> mRoutes = new CopyOnWriteArrayList<Route>();
    private final List<Route> mTold = new CopyOnWriteArrayList<Route>();
    private final List<Request> mRequests = new CopyOnWriteArrayList<Request>();
    private final ServerSocket mServer;
    private final ServerSocket mTlsServer;

    private StandInCloud() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/run/standin-server.p12"))) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        mTlsServer = ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon("stand-in-cloud-tls", new Runnable() {
            public void run() {
                acceptLoop(mTlsServer, true);
            }
        });
        mServer = bind();
        System.setProperty("standin.running", "true");
        daemon("stand-in-cloud", new Runnable() {
            public void run() {
                acceptLoop(mServer, false);
            }
        });
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * The port can be held by another run on this machine (each test JVM has its own stand-in):
     * wait for it.
     */
    private static ServerSocket bind() throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
            } catch (java.net.BindException e) {
                if (System.getProperty("standin.running") != null) {
                    // a stand-in of this JVM holds it, in another Robolectric sandbox
                    throw new IllegalStateException("stand-in cloud runs in another sandbox: use PhoneRunner", e);
                }
                if (attempt == 0) {
                    System.err.println("stand-in cloud: port " + PORT + " in use, waiting for it");
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    /**
     * The one stand-in of this process, started with every service's handlers on first use.
     */
    public static synchronized StandInCloud get() throws Exception {
        if (sInstance == null) {
            sInstance = new StandInCloud();
            sInstance.installServices();
        }
        return sInstance;
    }

    /**
     * The cloud's services, one class each.
     */
    private void installServices() {
        AccountService.install(this);
        UserContentService.install(this);
        DeviceService.install(this);
        SignOnService.install(this);
        CheckinCollector.install(this);
    }

    /**
     * Answers requests whose method and path match; the pattern's groups become the request's
     * params. Later routes for the same request win over earlier ones.
     */
    public void route(String method, String pathRegex, Handler handler) {
        mRoutes.add(0, new Route(method, pathRegex, handler));
    }

    /**
     * Answers the next matching request with the given status and JSON body, once.
     */
    public void failNext(String method, String pathRegex, final int status, final String json) {
        mTold.add(new Route(method, pathRegex, new Handler() {
            public Response handle(Request req) {
                return Response.json(status, json);
            }
        }));
    }

    /** Answers the next matching request with a redirect (302) to location, once. */
    public void redirectNext(String method, String pathRegex, final String location) {
        mTold.add(new Route(method, pathRegex, new Handler() {
            public Response handle(Request req) {
                Response moved = Response.json(302, "{}");
                moved.location = location;
                return moved;
            }
        }));
    }

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        return new ArrayList<Request>(mRequests);
    }

    /** The newest request whose path starts with the prefix, or null. */
    public Request last(String pathPrefix) {
        for (int i = mRequests.size() - 1; i >= 0; i--) {
            if (mRequests.get(i).path.startsWith(pathPrefix)) {
                return mRequests.get(i);
            }
        }
        return null;
    }

    public void clearRequests() {
        mRequests.clear();
    }

    private void acceptLoop(ServerSocket server, final boolean secure) {
        while (true) {
            try {
                final Socket s = server.accept();
                daemon("stand-in-cloud-conn", new Runnable() {
                    public void run() {
                        serve(s, secure);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * A connection on the public port that opens with a TLS handshake record is relayed, first
     * byte included, to the TLS port; any other is plain HTTP.
     */
    private void serve(Socket s, boolean secure) {
        try {
            InputStream in = s.getInputStream();
            if (!secure) {
                int first = in.read();
                if (first < 0) {
                    return;
                }
                if (first == 0x16) {
                    relay(s, first);
                    return;
                }
                in = new SequenceInputStream(new ByteArrayInputStream(new byte[] { (byte) first }), in);
            }
            write(s.getOutputStream(), dispatch(read(in, secure)));
        } catch (Exception e) {
            System.err.println("stand-in cloud: " + e);
        } finally {
            close(s);
        }
    }

    private void relay(final Socket client, int first) throws IOException {
        final Socket tls = new Socket(InetAddress.getLoopbackAddress(), mTlsServer.getLocalPort());
        try {
            tls.getOutputStream().write(first);
            daemon("stand-in-cloud-relay", new Runnable() {
                public void run() {
                    pump(tls, client);
                }
            });
            pump(client, tls);
        } finally {
            close(tls);
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignore) {
            // closed already
        }
    }

    private Response dispatch(Request req) {
        mRequests.add(req);
        Route route = null;
        for (Route r : mTold) {
            if (matches(r, req) && mTold.remove(r)) {
                route = r;
                break;
            }
        }
        for (int i = 0; route == null && i < mRoutes.size(); i++) {
            if (matches(mRoutes.get(i), req)) {
                route = mRoutes.get(i);
            }
        }
        if (route == null) {
            return Response.json(404, "{\"error\":\"NO_MATCHING_SERVICE\"}");
        }
        try {
            return route.handler.handle(req);
        } catch (Exception e) {
            return Response.json(500, "{\"error\":\"INTERNAL_ERROR\",\"error_text\":" + org.json.JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    private static boolean matches(Route r, Request req) {
        if (!r.method.equals(req.method)) {
            return false;
        }
        Matcher m = r.pattern.matcher(req.path);
        if (!m.matches()) {
            return false;
        }
        List<String> groups = new ArrayList<String>();
        for (int i = 1; i <= m.groupCount(); i++) {
            groups.add(m.group(i));
        }
        req.params = groups;
        return true;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static Request read(InputStream in, boolean secure) throws IOException {
        String[] start = readLine(in).split(" ");
        Map<String, String> headers = new TreeMap<String, String>();
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            // A header sent more than once keeps only its last value, because each put replaces
            // the earlier one. HTTP allows a repeated field, and its values are read as one list.
            headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
        }
        // A request carrying Expect: 100-continue gets no interim 100 answer. The body is read
        // whenever the client sends it.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); n > 0;
                    n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                copy(in, body, n);
                readLine(in);
            }
            // Only the line after the zero-length chunk is read. Trailer fields after a chunked
            // body are not parsed as HTTP allows.
            readLine(in);
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        String target = start[1];
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
        // URLDecoder turns '+' into a space, which form decoding does but URI path decoding does
        // not. A path holding a literal '+' therefore reaches the routes with a space instead.
        return new Request(start[0], URLDecoder.decode(path, "UTF-8"), query, headers, body.toByteArray(), secure);
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(n, buf.length));
            if (r < 0) {
                throw new IOException("body cut short");
            }
            out.write(buf, 0, r);
            n -= r;
        }
    }

    private static void write(OutputStream out, Response resp) throws IOException {
        // The reason phrase is "OK" for every status below 400, 302 included, and "Error" for
        // every other status, not the standard phrase. Every response closes the connection, so
        // each connection carries one request and keep-alive is never used.
        String head = "HTTP/1.1 " + resp.status + " " + (resp.status < 400 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + resp.contentType + "\r\n"
                + "Content-Length: " + resp.body.length + "\r\n"
                + (resp.location != null ? "Location: " + resp.location + "\r\n" : "")
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(resp.body);
        out.flush();
    }
}
