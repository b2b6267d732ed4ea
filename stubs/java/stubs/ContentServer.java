package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's content server, the one its sample playlists name
 * (http://localhost:8089/...): a small JDK HTTP server on this machine's loopback that serves the
 * files of one folder (stubs/tracks, a few tiny WAV tones) by name, and 404 for anything else.
 */
public final class ContentServer {

    public static final int PORT = 8089;

    private ContentServer() {
    }

    /** Starts serving the folder on the port (0: any free port). */
    public static HttpServer start(int port, File folder) throws IOException {
        String root = folder.getCanonicalPath() + File.separator;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** The sample tracks' folder, from the project's root. */
    public static File tracks() {
        return new File("stubs/tracks");
    }
}
