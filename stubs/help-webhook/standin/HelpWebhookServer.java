/*
 * Stand-in for the help webhook (a chat incoming webhook). It accepts POST {"text": ...} at
 * /help on a loopback port, keeps and prints each message, and answers 200 "ok".
 * Run on its own: see the README.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HelpWebhookServer {

    private final HttpServer server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public HelpWebhookServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Any POST to /help on loopback with no secret path is accepted, and each text is also
        // kept in memory for messages() and printed to standard output. A hosted chat webhook does
        // neither of these.
        server.createContext("/help", exchange -> {
            int status = 405;
            String answer = "method not allowed";
            if ("POST".equals(exchange.getRequestMethod())) {
                try {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    String text = new JSONObject(body).getString("text");
                    messages.add(text);
                    System.out.println("[help webhook] " + text);
                    status = 200;
                    answer = "ok";
                } catch (Exception e) {
                    status = 400;
                    answer = "invalid_payload";
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Every message received so far, oldest first. */
    public List<String> messages() {
        return messages;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        new HelpWebhookServer(port);
        System.out.println("help webhook stand-in on http://127.0.0.1:" + port + "/help");
    }
}
