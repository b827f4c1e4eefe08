// Stand-in for the clinic portal behind Constants.MAIN_URL, which can't be had here: a small working
// portal on the JDK's HTTP server that serves only what the app calls.
// Run from the project's root: java stubs/portal/Portal.java PORT
// Its users are the lines of stubs/portal/users.txt: login password user_id user_type.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Portal {
    /** login -> {login, password, user id, user type} */
    private final Map<String, String[]> users = new HashMap<>();
    /** session id -> user id, "" before a login */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** user id -> push token */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final HttpServer server;

    public Portal(int port) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/portal/users.txt"))) {
            String[] user = line.trim().split("\\s+");
            if (user.length == 4) users.put(user[0], user);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Portal portal = new Portal(Integer.parseInt(args[0]));
        System.out.println("Portal at http://127.0.0.1:" + portal.server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        form.putAll(parse(exchange.getRequestURI().getRawQuery()));
        String session = session(exchange, form);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        switch (exchange.getRequestURI().getPath()) {
            case "/login_action_app.php": {
                String[] user = users.get(form.get("login"));
                if (user == null || !user[1].equals(form.get("password")) || !"chk".equals(form.get("action"))) {
                    send(exchange, 200, "application/json", "{\"success\":0,\"msg\":\"Wrong username or password\"}");
                    return;
                }
                if (session == null) session = newSession(exchange);
                sessions.put(session, user[2]);
                send(exchange, 200, "application/json", "{\"success\":1,\"data\":{\"sess_user\":\"" + user[2]
                        + "\",\"sess_user_type\":\"" + user[3] + "\"}}");
                return;
            }
            case "/register_notification.php":
                tokens.put(form.get("user_id"), form.get("user_token"));
                send(exchange, 200, "application/json", "{\"success\":1}");
                return;
            case "/app_set_session.php": {
                // The app shows this page from text, so its link carries the session id, as PHP's
                // trans-sid does, for the web view that has no cookie yet.
                String next = base + "/login.php";
                if (users.values().stream().anyMatch(user -> user[2].equals(form.get("code")))) {
                    if (session == null) session = newSession(exchange);
                    sessions.put(session, form.get("code"));
                    next = base + "/" + ("clinic".equals(form.get("sel_clinic")) ? "clinic" : "preclinic")
                            + "/home.php?PHPSESSID=" + session;
                }
                send(exchange, 200, "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + next
                        + "\"></head><body><a style=\"color:#1565c0\" href=\"" + next + "\">Continue</a></body></html>");
                return;
            }
            case "/clinic/home.php":
            case "/preclinic/home.php": {
                String user = session == null ? "" : sessions.get(session);
                if (user.isEmpty()) {
                    exchange.getResponseHeaders().set("Location", base + "/login.php");
                    send(exchange, 302, "text/html", "");
                    return;
                }
                String page = exchange.getRequestURI().getPath().startsWith("/clinic") ? "Clinic" : "Preclinic";
                send(exchange, 200, "text/html", "<html><body><h1>" + page + " home</h1><p>User " + user + "</p></body></html>");
                return;
            }
            case "/login.php":
                send(exchange, 200, "text/html", "<html><body><p>Your session has timed out.</p></body></html>");
                return;
            case "/app_logout.php":
                sessions.values().removeIf(user -> user.equals(form.get("user_id")));
                tokens.remove(form.get("user_id"));
                send(exchange, 200, "application/json", "{\"success\":1}");
                return;
            default:
                send(exchange, 404, "text/html", "Not found");
        }
    }

    /** The request's live session id, from its PHPSESSID parameter or cookie; null without one. */
    private String session(HttpExchange exchange, Map<String, String> form) {
        String id = form.get("PHPSESSID");
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (id == null && cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("PHPSESSID=")) id = cookie.substring(10);
            }
        }
        return id != null && sessions.containsKey(id) ? id : null;
    }

    private String newSession(HttpExchange exchange) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, "");
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; path=/");
        return id;
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            // An empty value may come as a bare name.
            int i = pair.indexOf('=');
            String name = i < 0 ? pair : pair.substring(0, i), value = i < 0 ? "" : pair.substring(i + 1);
            if (!name.isEmpty()) values.put(URLDecoder.decode(name, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
