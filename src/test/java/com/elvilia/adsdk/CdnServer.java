package com.elvilia.adsdk;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Serves stubs/cdn, the CDN's replacement, on 127.0.0.1 at the port that its cfg.json names. */
public class CdnServer {
    public static final String URL = "http://127.0.0.1:18321/";

    /** @param missing paths, such as /g1/img1.png, that are answered 404 as if the CDN lacked them */
    public static HttpServer serve(String... missing) throws IOException {
        final List<String> gone = Arrays.asList(missing);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18321), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File("stubs/cdn" + path);
            byte[] body = file.isFile() && !gone.contains(path) ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
