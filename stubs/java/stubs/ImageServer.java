// Stand-in for the CMS's image host: a plain loopback HTTP server (127.0.0.1:18089) that serves the
// placeholder creatives in stubs/images/ by file name, so own ads can download their images.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ImageServer {

    public static final int PORT = 18089;
    private static final File IMAGES = new File("stubs/images");
    private static HttpServer server;

    public static synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            // already served, by another class loader of this JVM or another process on this machine
            return;
        } catch (IOException e) {
            throw new IllegalStateException("image server could not bind 127.0.0.1:" + PORT, e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = new File(exchange.getRequestURI().getPath()).getName();
                File file = new File(IMAGES, name);
                if (name.isEmpty() || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                exchange.getResponseHeaders().set("Content-Type", "image/" + (ext.equals("jpg") ? "jpeg" : ext));
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
                exchange.close();
            }
        });
        server.start();
    }
}
