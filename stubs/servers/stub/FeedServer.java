// Stands in for the internet's feed publishers: serves the stub feeds and podcast audio files (slowly: 1000 bytes per 100 ms, so a download can be paused) on http://localhost:8181.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

public final class FeedServer {
    public static final int PORT = 8181;
    public static final String BASE_URL = "http://localhost:" + PORT;
    public static final int AUDIO_LENGTH = 20000;
    private static HttpServer server;

    private FeedServer() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpServer s = startServer(PORT, "feed-server");
            s.createContext("/feeds/", FeedServer::feed);
            s.createContext("/audio/", FeedServer::audio);
            server = s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Feed server could not start on port " + PORT, e);
        }
    }

    /** A started server on localhost whose threads are daemons, so that a run can end. */
    static HttpServer startServer(int port, String name) throws IOException, InterruptedException {
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
        Thread starter = new Thread(s::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        return s;
    }

    private static String name(HttpExchange ex, String prefix) {
        String name = ex.getRequestURI().getPath().substring(prefix.length());
        return name.matches("[A-Za-z0-9._-]+") && !name.contains("..") ? name : null;
    }

    private static void feed(HttpExchange ex) throws IOException {
        String name = name(ex, "/feeds/");
        byte[] body = null;
        if (name != null) {
            try (InputStream in = FeedServer.class.getResourceAsStream("/feeds/" + name)) {
                body = in == null ? null : in.readAllBytes();
            }
        }
        if (body == null) {
            send(ex, 404, "text/plain", "Not found".getBytes());
        } else if (name.endsWith(".rss")) {
            send(ex, 200, "application/rss+xml; charset=utf-8", body);
        } else if (name.endsWith(".atom")) {
            send(ex, 200, "application/atom+xml; charset=utf-8", body);
        } else if (name.endsWith(".rdf")) {
            send(ex, 200, "application/rdf+xml; charset=utf-8", body);
        } else if (name.endsWith(".xml")) {
            send(ex, 200, "text/xml; charset=utf-8", body);
        } else if (name.endsWith(".png")) {
            send(ex, 200, "image/png", body);
        } else {
            send(ex, 200, "application/octet-stream", body);
        }
    }

    private static void audio(HttpExchange ex) throws IOException {
        String name = name(ex, "/audio/");
        if (name == null || !name.endsWith(".mp3")) {
            send(ex, 404, "text/plain", "Not found".getBytes());
            return;
        }
        byte[] body = new byte[AUDIO_LENGTH];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31 + name.hashCode());
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from > 0 && from < body.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                byte[] part = new byte[body.length - from];
                System.arraycopy(body, from, part, 0, part.length);
                send(ex, 206, "audio/mpeg", part);
                return;
            }
        }
        send(ex, 200, "audio/mpeg", body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                int part = type.startsWith("audio") ? 1000 : Math.max(body.length, 1);
                for (int i = 0; i < body.length; i += part) {
                    out.write(body, i, Math.min(part, body.length - i));
                    out.flush();
                    if (part == 1000) LockSupport.parkNanos(100_000_000L);
                }
            }
        }
        ex.close();
    }
}
