package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the albums' web host, on 127.0.0.1:8765 (the address the album arrays name). It
 * serves, from the files beside it: the placeholder audio of remote tracks and feed episodes
 * (/audio/AudioNNNNNN/NAME.mp3), the live streams (/live/AudioNNNNNN), their status page (/7.html)
 * and the podcast feeds (/feeds/AudioNNNNNN.xml). Anything else is 404. The tests call start();
 * alone it runs as `java -cp target/classes mediahost.MediaHost` from the project root.
 */
public final class MediaHost {
    public static final int PORT = 8765;
    private static final File FILES = new File("stubs/mediahost/files");
    private static HttpServer server;

    private MediaHost() {
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in media host on http://127.0.0.1:" + PORT);
    }

    /**
     * Starts the host unless it already runs in this process or another holds its port.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return;
        }
        s.createContext("/", MediaHost::serve);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = null;
        String type = "audio/mpeg";
        if (path.matches("/audio/Audio\\d+/\\w+\\.mp3") || path.matches("/live/Audio\\d+")) {
            file = new File(FILES, "silence.mp3");
        } else if (path.equals("/7.html")) {
            file = new File(FILES, "7.html");
            type = "text/html";
        } else if (path.matches("/feeds/Audio\\d+\\.xml")) {
            file = new File(FILES, path.substring(1));
            type = "application/rss+xml";
        }
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
