package araekl5;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app server's verdef/araekl5.php, which cannot be reached from here. It listens on
 * 127.0.0.1, stores each call it is sent (tel, ekod, tanim, sim) and answers "5" once the call is
 * stored; a request with no number is refused with 400. Started by the tests, or by hand:
 * {@code java -cp target/test-classes araekl5.Araekl5Server 8080}.
 */
public class Araekl5Server {

    /** The stored calls, each as {tel, ekod, tanim, sim}. */
    public final List<String[]> calls = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;

    public Araekl5Server(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/verdef/araekl5.php", this::handle);
        server.start();
    }

    /** The base address to put in the app's "sunucu" preference. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String tel = q.getOrDefault("tel", "").trim();
        String answer = "0";
        if (!tel.isEmpty()) {
            calls.add(new String[] {tel, q.get("ekod"), q.get("tanim"), q.get("sim")});
            System.out.println("araekl5: " + String.join(" ", calls.get(calls.size() - 1)));
            answer = "5";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(tel.isEmpty() ? 400 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Araekl5Server s = new Araekl5Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("araekl5 stand-in at " + s.address() + "/verdef/araekl5.php");
    }
}
