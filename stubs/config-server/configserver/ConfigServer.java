/*
 * STAND-IN for the app's ad and notice config server, which can't be had here. It answers the
 * app's POST to /ads/ads_video_download.php with the JSON of the config file it was started with,
 * when the request carries the "token" form field and the "token" header; it refuses it otherwise.
 *
 *   java stubs/config-server/configserver/ConfigServer.java PORT CONFIG_JSON
 *
 * Tests start it in-process on a free port of 127.0.0.1.
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfigServer {

    public static final String PATH = "/ads/ads_video_download.php";

    private final HttpServer server;
    private final byte[] config;
    /** How many requests reached the config path. */
    public final AtomicInteger requests = new AtomicInteger();

    public ConfigServer(int port, String configJson) throws IOException {
        config = configJson.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        boolean tokenField = false;
        for (String pair : form.split("&"))
            tokenField |= pair.startsWith("token=") && pair.length() > "token=".length();
        String tokenHeader = exchange.getRequestHeaders().getFirst("token");
        boolean accepted = "POST".equals(exchange.getRequestMethod()) && tokenField && tokenHeader != null && !tokenHeader.isEmpty();

        byte[] body = accepted ? config : "{\"error\":\"token missing\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(accepted ? 200 : 403, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        String configJson = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        ConfigServer server = new ConfigServer(Integer.parseInt(args[0]), configJson);
        System.out.println("Config server stand-in at " + server.url());
    }
}
