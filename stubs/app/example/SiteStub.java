/*
 * Stand-in for the site's state service at http://app.example/, which can't be had here.
 * An HTTP server on 127.0.0.1 port 80 (stubs/hosts maps app.example there) that answers
 * GET /app_android4/get_state/<n> with {"app_state": N}, N being the state it was started with,
 * and 404 to anything else.
 */
package app.example;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class SiteStub {
    public static HttpServer start(int state) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestMethod().equals("GET")
                    && exchange.getRequestURI().getPath().matches("/app_android4/get_state/\\d+");
            byte[] body = ("{\"app_state\": " + state + "}").getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
