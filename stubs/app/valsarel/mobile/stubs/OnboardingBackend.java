package app.valsarel.mobile.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's onboarding.php, the part that the notification actions call: a JSON
 * POST with "ajax" ob_light_confirm and a log_id confirms that light log entry; ob_push_ack with a
 * zone_id and a metric records the acknowledgement. Each is answered 200 with JSON and printed;
 * any other body is answered 400. Runs alone as {@code java stubs/app/valsarel/mobile/stubs/OnboardingBackend.java PORT}.
 */
public final class OnboardingBackend {

    private final HttpServer server;
    private final List<Map<String, String>> accepted = Collections.synchronizedList(new ArrayList<>());

    public OnboardingBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/onboarding.php", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        OnboardingBackend backend = new OnboardingBackend(Integer.parseInt(args[0]));
        System.out.println("onboarding.php stand-in at " + backend.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/onboarding.php";
    }

    /** The requests answered 200, each as its JSON fields, oldest first. */
    public List<Map<String, String>> accepted() {
        synchronized (accepted) {
            return new ArrayList<>(accepted);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = "POST".equals(exchange.getRequestMethod()) ? parseObject(body) : null;
        String answer = null;
        if (fields != null && "ob_light_confirm".equals(fields.get("ajax")) && present(fields.get("log_id"))) {
            answer = "{\"ok\":true,\"confirmed_log_id\":\"" + escape(fields.get("log_id")) + "\"}";
        } else if (fields != null && "ob_push_ack".equals(fields.get("ajax"))
                && present(fields.get("zone_id")) && fields.get("metric") != null) {
            answer = "{\"ok\":true,\"zone_id\":\"" + escape(fields.get("zone_id"))
                + "\",\"metric\":\"" + escape(fields.get("metric")) + "\"}";
        }
        if (answer != null) {
            accepted.add(fields);
            System.out.println("onboarding.php " + fields);
        }
        byte[] out = (answer != null ? answer : "{\"ok\":false,\"error\":\"bad request\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer != null ? 200 : 400, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static boolean present(String value) {
        return value != null && !value.isEmpty();
    }

    /** Reads a flat JSON object of strings, numbers, booleans and nulls; null when it is not one. */
    static Map<String, String> parseObject(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        int[] at = {skip(json, 0)};
        if (!take(json, at, '{')) return null;
        if (take(json, at, '}')) return at[0] == json.length() ? fields : null;
        do {
            String key = string(json, at);
            if (key == null || !take(json, at, ':')) return null;
            String value;
            if (at[0] < json.length() && json.charAt(at[0]) == '"') {
                value = string(json, at);
                if (value == null) return null;
            } else {
                int start = at[0];
                while (at[0] < json.length() && "-+.eE0123456789truefalsn".indexOf(json.charAt(at[0])) >= 0) at[0]++;
                value = json.substring(start, at[0]);
                if (!value.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?|true|false|null")) return null;
                if (value.equals("null")) value = null;
                at[0] = skip(json, at[0]);
            }
            fields.put(key, value);
        } while (take(json, at, ','));
        return take(json, at, '}') && at[0] == json.length() ? fields : null;
    }

    private static String string(String json, int[] at) {
        if (!take(json, at, '"')) return null;
        StringBuilder text = new StringBuilder();
        for (int i = at[0]; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                at[0] = skip(json, i + 1);
                return text.toString();
            }
            if (c == '\\' && ++i < json.length()) {
                char e = json.charAt(i);
                if (e == 'u' && i + 4 < json.length()) {
                    text.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    text.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
            } else {
                text.append(c);
            }
        }
        return null;
    }

    private static boolean take(String json, int[] at, char c) {
        if (at[0] >= json.length() || json.charAt(at[0]) != c) return false;
        at[0] = skip(json, at[0] + 1);
        return true;
    }

    private static int skip(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        return i;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
}
