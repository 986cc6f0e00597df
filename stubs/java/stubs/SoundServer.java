/*
 * A request path that is not an existing file gets a 404 with no body; tests start the server in
 * setUp and stop it in tearDown.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Stand-in for the server that the app's sounds come from, which can't be had here: serves the
 * files of a folder over HTTP on this machine, at the address and path of the app's
 * sound_server_url setting, each with the content type its name implies.
 */
public final class SoundServer {

    private SoundServer() {
    }

    public static HttpServer start(String baseUrl, File folder) throws IOException {
        URI base = URI.create(baseUrl);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), base.getPort()), 0);
        server.createContext(base.getPath(), exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(base.getPath().length()));
            if (!file.isFile()) {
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
        server.start();
        return server;
    }
}
