// Stand-in for every server the app names (feeds, API key, banners, listings, comments, ratings, reviews, sign-in): one process on 127.0.0.1, reached through the JVM proxy settings, http directly and https through a CONNECT tunnel.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public interface Handler {
        Reply handle(Req req) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern host;
        final Pattern path;
        final Handler handler;

        Route(String method, String host, String path, Handler handler) {
            this.method = method;
            this.host = host == null ? null : Pattern.compile(host);
            this.path = Pattern.compile("(?:" + path + ")$");
            this.handler = handler;
        }
    }

    private static final char[] STORE_PASS = "standin".toCharArray();
    /** When the last request came or was answered (System.currentTimeMillis), for telling when the app has settled. */
    static volatile long lastServed;

    final Data data;
    private final List<Route> routes = new ArrayList<>();
    private final Set<Socket> tunnels = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private HttpsServer https;
    private ServerSocket tunnel;

    StandInServer(Data data) {
        this.data = data;
        // Any host's path ending in .jpg, .jpeg, .png or .gif answers 200 with a generated PNG
        // labelled image/png, even for .jpg and .gif names, where a real server would send the
        // stored file or 404.
        route("GET", null, "\\.(?i:jpe?g|png|gif)", StandInServer::image);
        Feeds.register(this);
        Listings.register(this);
        Articles.register(this);
        SignIn.register(this);
        Push.register(this);
        Media.register(this);
        Comments.register(this);
        Reviews.register(this);
    }

    public static StandInServer start(int httpPort, int tunnelPort) throws IOException {
        StandInServer server = new StandInServer(new Data(Paths.get(System.getProperty("standin.data", "stubs/data"))));
        server.listen(httpPort, tunnelPort);
        return server;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("http " + server.getHttpPort() + " tunnel " + server.getTunnelPort());
    }

    /**
     * Adds a route. method null answers any method, host null any host (else a regex the whole
     * host must match); path is a regex that must match the end of the request path, and its
     * groups are handed to the handler through Req.group.
     */
    public void route(String method, String host, String path, Handler handler) {
        routes.add(new Route(method, host, path, handler));
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getTunnelPort() {
        return tunnel.getLocalPort();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getHttpPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(getTunnelPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    public void stop() {
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        for (Socket s : tunnels) close(s);
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    private void listen(int httpPort, int tunnelPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::serve);
        https.setExecutor(pool);
        tunnel = new ServerSocket(tunnelPort, 50, loopback);
        http.start();
        https.start();
        pool.execute(this::acceptTunnels);
    }

    private void serve(HttpExchange ex) throws IOException {
        lastServed = System.currentTimeMillis();
        Req req = new Req(ex);
        Reply reply;
        try {
            reply = dispatch(req);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach(ex.getResponseHeaders()::set);
        boolean empty = reply.body.length == 0 || req.method.equals("HEAD");
        ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
        lastServed = System.currentTimeMillis();
        System.err.println(req.method + " " + req.host + " " + req.path + " " + reply.status);
    }

    private Reply dispatch(Req req) throws IOException {
        boolean pathKnown = false;
        for (Route route : routes) {
            if (route.host != null && !route.host.matcher(req.host).matches()) continue;
            Matcher m = route.path.matcher(req.path);
            if (!m.find()) continue;
            pathKnown = true;
            // A HEAD request to a route limited to GET gets 405 here, though HTTP requires
            // general-purpose servers to support HEAD alongside GET.
            if (route.method != null && !route.method.equals(req.method)) continue;
            req.match = m;
            return route.handler.handle(req);
        }
        return pathKnown ? Reply.error(405, "Method not allowed: " + req.method)
                : Reply.error(404, "Not found: " + req.path);
    }

    /** A small PNG of one colour taken from the path, so every image URL loads something. */
    private static Reply image(Req req) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int h = req.path.hashCode();
        Color c = Color.getHSBColor((h & 0xffff) / 65536f, 0.45f, 0.55f + ((h >>> 16) & 0xff) / 1024f);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                pool.execute(() -> openTunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers a CONNECT and pipes bytes both ways to the https listener of this process. */
    private void openTunnel(Socket client) {
        tunnels.add(client);
        try {
            InputStream in = client.getInputStream();
            String request = readLine(in);
            while (!readLine(in).isEmpty()) {
            }
            OutputStream out = client.getOutputStream();
            // Only CONNECT is served on this port; a plain request, which a real proxy would
            // forward, gets 405.
            if (!request.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                System.err.println(request.replaceFirst(" HTTP/.*", "").replaceFirst(" ", " tunnel ") + " 405");
                close(client);
                return;
            }
            Socket upstream = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
            tunnels.add(upstream);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            pool.execute(() -> pipe(upstream, client));
            pipe(client, upstream);
        } catch (IOException e) {
            close(client);
        }
    }

    private void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    private void close(Socket s) {
        tunnels.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        if (c < 0 && sb.length() == 0) throw new IOException("closed");
        return sb.toString();
    }

    /** A self-signed certificate made by the JDK's keytool into a temporary PKCS12 store. */
    private static SSLContext sslContext() throws IOException {
        Path dir = Files.createTempDirectory("standin");
        File store = dir.resolve("standin.p12").toFile();
        File log = dir.resolve("keytool.log").toFile();
        try {
            // A new key pair and self-signed certificate are made on each start, so no client
            // trusts them unless it is set up to.
            Process p = new ProcessBuilder(keytool(), "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=standin",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).redirectOutput(log).start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(Files.readAllBytes(log.toPath())));
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, STORE_PASS);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASS);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            store.delete();
            log.delete();
            dir.toFile().delete();
        }
    }

    private static String keytool() {
        File tool = new File(String.valueOf(System.getenv("JAVA_HOME")), "bin/keytool");
        return tool.canExecute() ? tool.getPath() : new File(System.getProperty("java.home"), "bin/keytool").getPath();
    }
}
