/*
 * Stand-in for the app's outside servers in one local process: the signage backend (REST API of
 * de.belvirel.api.ApiService and de.dravaro.api.RoomsApi, Pusher channel authorisation), the
 * Pusher websocket service, the Lucy access server (CheckAccess) and the media CDN. It listens on
 * 127.0.0.1 only, on ONE port: websocket upgrades go to PusherStub, every other request to RestStub.
 *
 * Run:  java -cp <test classpath> stubs.server.StubServers [--port 8089] [--data stubs/data]
 *            [--key stub-key] [--secret stub-secret]
 * Point the app at it with the setting server_url = http://127.0.0.1:8089/ (REST, Pusher auth,
 * Pusher host/port) and, for the media, cache_proxy_server_enabled = true with
 * cache_proxy_server_addr = http://127.0.0.1:8089.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.sun.net.httpserver.HttpServer;

public class StubServers {

    public static final String DEFAULT_KEY = "stub-key";
    public static final String DEFAULT_SECRET = "stub-secret";

    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final ServerSocket front;
    private final HttpServer http;
    private final PusherStub pusher;
    private final RestStub rest;
    /** the connections being served; setReachable(false) drops them */
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile boolean reachable = true;

    /**
     * Starts the stand-in on 127.0.0.1:port (0 = any free port, see getPort()).
     */
    public StubServers(int port, File dataDir, String key, String secret) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        pusher = new PusherStub(new InetSocketAddress(loopback, 0), key, secret);
        pusher.startAndWait();
        rest = new RestStub(dataDir, pusher);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", rest);
        http.setExecutor(threads);
        http.start();
        front = new ServerSocket(port, 50, loopback);
        threads.execute(this::acceptLoop);
    }

    public int getPort() {
        return front.getLocalPort();
    }

    /** e.g. "http://127.0.0.1:8089/", the value for the app's server_url setting */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public RestStub getRest() {
        return rest;
    }

    public PusherStub getPusher() {
        return pusher;
    }

    /**
     * false: the server is out of reach, as in a network outage: open connections are dropped and
     * new ones closed at once (the app's requests fail with an I/O error); true: back again.
     */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
        if (!reachable) {
            for (Socket c : open) {
                try {
                    c.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignore) {
        }
        http.stop(0);
        try {
            pusher.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        threads.shutdownNow();
    }

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                threads.execute(() -> route(client));
            } catch (IOException e) {
                if (!front.isClosed()) {
                    System.err.println("stub: accept failed: " + e);
                }
            }
        }
    }

    /**
     * Reads the request head, picks the websocket or the HTTP server by its Upgrade header and
     * then copies bytes both ways until one side closes.
     */
    private void route(Socket client) {
        open.add(client);
        try (Socket c = client) {
            if (!reachable) {
                return;
            }
            InputStream in = c.getInputStream();
            byte[] head = new byte[16384];
            int n = 0;
            while (n < head.length && !headComplete(head, n)) {
                int r = in.read(head, n, head.length - n);
                if (r < 0) {
                    return;
                }
                n += r;
            }
            String text = new String(head, 0, n, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
            int port = text.contains("\nupgrade: websocket") ? pusher.getPort() : http.getAddress().getPort();
            try (Socket backend = new Socket(InetAddress.getLoopbackAddress(), port)) {
                backend.getOutputStream().write(head, 0, n);
                Future<?> back = threads.submit(() -> pump(backend, c));
                pump(c, backend);
                back.get();
            }
        } catch (IOException | ExecutionException ignore) {
            // connection closed by either side
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            open.remove(client);
        }
    }

    private static boolean headComplete(byte[] b, int n) {
        for (int i = 3; i < n; i++) {
            if (b[i - 3] == '\r' && b[i - 2] == '\n' && b[i - 1] == '\r' && b[i] == '\n') {
                return true;
            }
        }
        return false;
    }

    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int r;
            while ((r = in.read(buf)) >= 0) {
                out.write(buf, 0, r);
                out.flush();
            }
        } catch (IOException ignore) {
        } finally {
            try {
                to.shutdownOutput();
            } catch (IOException ignore) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8089;
        File data = new File("stubs/data");
        String key = DEFAULT_KEY;
        String secret = DEFAULT_SECRET;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--data": data = new File(args[i + 1]); break;
                case "--key": key = args[i + 1]; break;
                case "--secret": secret = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StubServers s = new StubServers(port, data, key, secret);
        System.out.println("stub servers listening on " + s.getBaseUrl() + " (data " + data.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }
}
