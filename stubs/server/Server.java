/*
 * Replacement for the app's server, which can't be had here: a small working server on the JDK's
 * com.sun.net.httpserver, written from the app's requests. Users, push tokens and reports live in
 * its memory while it runs; the categories and the menu are read from categories.json and
 * menu.json beside it, and the icons they name are served from icons/.
 * Start it from the project's root: java stubs/server/Server.java [port]   (8080 by default)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server {
    static final Path DIR = Paths.get("stubs", "server");

    /** Registered users by e-mail: id, firstName, lastName, lang and password (md5 form). */
    public final Map<String, Map<String, Object>> users = new HashMap<>();
    /** Whether push is enabled, by idApp and token. */
    public final Map<String, Boolean> push = new HashMap<>();
    /** Received reports: their fields, and "photos", the list of the photos' bytes. */
    public final List<Map<String, Object>> reports = new ArrayList<>();
    private final HttpServer http;

    public Server(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/registrationUser", ex -> json(register(form(ex))));
        route("/updateUser", ex -> json(update(form(ex))));
        route("/login", ex -> json(login(form(ex))));
        route("/getCategory", ex -> data("categories.json", ex));
        route("/getMenu", ex -> data("menu.json", ex));
        route("/registrationPush", ex -> push(query(ex.getRequestURI().getRawQuery())));
        route("/addNewCaseImage", ex -> json(report(ex)));
        http.createContext("/icons/", ex -> {
            Path icon = DIR.resolve("icons").resolve(Paths.get(ex.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(icon)) {
                send(ex, 200, "image/png", Files.readAllBytes(icon));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new Server(port);
        System.out.println("Server listening on http://localhost:" + port + "/");
    }

    public void stop() {
        http.stop(0);
    }

    interface Answer {
        String[] handle(HttpExchange ex) throws IOException; // content type, body
    }

    private void route(String path, Answer answer) {
        http.createContext(path, ex -> {
            String[] out;
            synchronized (this) {
                out = answer.handle(ex);
            }
            send(ex, 200, out[0], out[1].getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String[] json(Map<String, Object> answer) {
        return new String[]{"application/json; charset=utf-8", toJson(answer)};
    }

    /** A data file, with {server} replaced by this server's address as the client reached it. */
    private static String[] data(String file, HttpExchange ex) throws IOException {
        String text = new String(Files.readAllBytes(DIR.resolve(file)), StandardCharsets.UTF_8);
        String server = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        return new String[]{"application/json; charset=utf-8", text.replace("{server}", server)};
    }

    /** The body "&a=1&b=2" as sent by the app, its values form-encoded. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : (text == null ? "" : text).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static Map<String, Object> say(String kind, String it, String de, String fr, String en) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(kind + "_it", it);
        answer.put(kind + "_de", de);
        answer.put(kind + "_fr", fr);
        answer.put(kind + "_en", en);
        return answer;
    }

    private static Map<String, Object> withUser(Map<String, Object> user, Map<String, Object> answer) {
        for (String key : new String[]{"id", "firstName", "lastName", "lang"}) {
            answer.put(key, user.get(key));
        }
        return answer;
    }

    private Map<String, Object> register(Map<String, String> f) {
        String email = f.get("email");
        if (email == null || email.isEmpty() || users.containsKey(email)) {
            return say("error", "E-mail già registrata", "E-Mail bereits registriert",
                    "E-mail déjà enregistré", "E-mail already registered");
        }
        Map<String, Object> user = new HashMap<>();
        user.put("id", users.size() + 1);
        user.put("password", f.get("password"));
        copyProfile(f, user);
        users.put(email, user);
        return withUser(user, say("message", "Registrazione avvenuta", "Registrierung erfolgreich",
                "Inscription réussie", "Registration successful"));
    }

    private static void copyProfile(Map<String, String> f, Map<String, Object> user) {
        user.put("firstName", f.get("firstName"));
        user.put("lastName", f.get("lastName"));
        user.put("lang", f.get("lang"));
    }

    /** A "password" sent must be the user's; the password changes only when "newpassword" is sent. */
    private Map<String, Object> update(Map<String, String> f) {
        Map<String, Object> user = users.get(f.get("email"));
        if (user == null || f.containsKey("password") && !user.get("password").equals(f.get("password"))) {
            return say("error", "Utente o password errati", "Benutzer oder Passwort falsch",
                    "Utilisateur ou mot de passe incorrect", "Wrong user or password");
        }
        copyProfile(f, user);
        if (f.containsKey("newpassword")) {
            user.put("password", f.get("newpassword"));
        }
        return say("message", "Dati aggiornati", "Daten aktualisiert", "Données mises à jour", "Data updated");
    }

    private Map<String, Object> login(Map<String, String> f) {
        Map<String, Object> user = users.get(f.get("email"));
        if (user == null || !user.get("password").equals(f.get("password"))) {
            return say("error", "E-mail o password errata", "E-Mail oder Passwort falsch",
                    "E-mail ou mot de passe incorrect", "Wrong e-mail or password");
        }
        return withUser(user, say("message", "Benvenuto", "Willkommen", "Bienvenue", "Welcome"));
    }

    /** Records the state when "enable" is sent, and answers the state of that token of that app. */
    private String[] push(Map<String, String> q) {
        String key = q.get("idApp") + "/" + q.get("registration_id");
        if (q.containsKey("enable")) {
            push.put(key, Boolean.parseBoolean(q.get("enable")));
        }
        return new String[]{"text/xml", "<response><enabled>" + push.getOrDefault(key, false) + "</enabled></response>"};
    }

    /** A multipart/form-data report: "filetoupload" parts are photos, the others its fields. */
    private Map<String, Object> report(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, Object> report = new LinkedHashMap<>();
        List<byte[]> photos = new ArrayList<>();
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(part);
            if (headersEnd < 0 || !m.find() || m.start() > headersEnd) {
                continue;
            }
            String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            if (m.group(1).equals("filetoupload")) {
                photos.add(content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                report.put(m.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<String, Object> user = users.get(report.get("username"));
        if (user == null || !user.get("password").equals(report.get("password"))) {
            answer.put("response", "Utente o password errati: segnalazione non ricevuta");
        } else if (photos.isEmpty()) {
            answer.put("response", "Nessuna foto: segnalazione non ricevuta");
        } else {
            report.put("photos", photos);
            reports.add(report);
            answer.put("response", "Segnalazione n. " + reports.size() + " ricevuta con " + photos.size() + " foto");
        }
        return answer;
    }

    private static String toJson(Map<String, Object> map) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (out.length() > 1) {
                out.append(',');
            }
            out.append(quote(e.getKey())).append(':');
            Object v = e.getValue();
            out.append(v instanceof Number ? v.toString() : v == null ? "null" : quote(v.toString()));
        }
        return out.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
