/*
 * Stand-in for the content service (R.string.service_url), which is not reachable here.
 * It serves the files of a folder: GET <path> answers <folder>/<path> (the query is ignored),
 * with an ETag made from the file's size and time, and logs each request line so the reports
 * (notifyDfmp, sendPushTags) can be seen. A missing file answers 404.
 * Run: java stubs/server/ContentServer.java <folder> <port>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {

    public static void main(String[] args) throws Exception {
        final File root = new File(args[0]).getCanonicalFile();
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().add("ETag", "\"" + Long.toHexString(file.length()) + "-" + Long.toHexString(file.lastModified()) + "\"");
            exchange.getResponseHeaders().add("Content-Type", file.getName().endsWith(".plist") ? "application/xml" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("content server: " + root + " on http://127.0.0.1:" + port + "/");
    }
}
