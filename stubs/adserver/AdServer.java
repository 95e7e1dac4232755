/*
 * Stand-in for the ad server that LBADAlertView asks (an ad service is not rebuilt here): a small
 * HTTP server on 127.0.0.1, on a free port, that answers
 * GET .../app/server.php?...&fun=judgeAdvert&plc=N with {"code":0,"title":...,"content":...,"expire":now}.
 * The notice is always due, and title and content name the placement asked for; only a test's own
 * call to answer(...) sets another answer.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
    private final HttpServer server;
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private volatile Map<String, Object> answer;

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/server.php", this::judgeAdvert);
        server.start();
    }

    /** The base URL for the preference lbuilderID. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/server.php?x=1";
    }

    /** The query strings asked so far. */
    public List<String> queries() {
        return queries;
    }

    /** Sets the answer to every later request, in place of the due notice. */
    public void answer(int code, String title, String content, long expire) {
        answer = notice(code, title, content, expire);
    }

    public void stop() {
        server.stop(0);
    }

    private void judgeAdvert(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        queries.add(query);
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        if (!"judgeAdvert".equals(params.get("fun"))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String placement = params.get("plc");
        Map<String, Object> body = answer != null ? answer : notice(0, "Notice for placement " + placement,
                "Placement " + placement + " is due.", System.currentTimeMillis() / 1000);
        byte[] bytes = new org.json.JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> notice(int code, String title, String content, long expire) {
        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("code", code);
        notice.put("title", title);
        notice.put("content", content);
        notice.put("expire", expire);
        return notice;
    }
}
