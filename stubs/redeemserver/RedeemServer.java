package redeemserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the redeem server, a purchase check, on this machine's loopback address. It echoes
 * the request's salt ("c") and always refuses: status ("s") -2.
 */
public final class RedeemServer {
    private static final Pattern SALT = Pattern.compile("(?:^|&)c=([0-9a-fA-F]+)");

    private RedeemServer() {
    }

    /** Starts the server on a port of the loopback address. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            Matcher salt = SALT.matcher(query != null ? query : "");
            String body = "{\"c\":\"" + (salt.find() ? salt.group(1) : "") + "\",\"s\":-2}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
