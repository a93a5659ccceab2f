/*
 * Stand-in for the app's web server: api.php (register_user, save_audio) and upload.php, which the
 * app reaches through AppDelegate when the system property apiServer points at this machine.
 * It keeps users and uploaded recordings in memory. A mail server is not rebuilt: save_audio
 * writes each mail to the outbox, which it prints and a test can read.
 * Start: java stubs/ApiServer.java 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {

    public final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());
    final Map<String, String[]> users = new ConcurrentHashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final HttpServer server;

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Listening on http://127.0.0.1:" + apiServer.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String reply;
        if (path.equals("/upload.php")) {
            reply = upload(exchange.getRequestHeaders().getFirst("Content-Type"), new String(body, ISO_8859_1));
        } else if (path.equals("/api.php")) {
            reply = api(form(new String(body, UTF_8)));
        } else {
            reply = message("unknown path");
        }
        byte[] bytes = reply.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    String api(Map<String, String> form) {
        String action = String.valueOf(form.get("action"));
        if (action.equals("register_user")) {
            String name = form.get("name");
            if (name == null || name.isEmpty()) {
                return message("name missing");
            }
            String userId;
            synchronized (users) {
                userId = String.valueOf(users.size() + 1);
                users.put(userId, new String[]{name, String.valueOf(form.get("email"))});
            }
            return "{\"message\":\"success\",\"user_id\":\"" + userId + "\"}";
        }
        if (action.equals("save_audio")) {
            String[] user = users.get(String.valueOf(form.get("user_id")));
            byte[] file = files.get(String.valueOf(form.get("file")));
            if (user == null || file == null) {
                return message(user == null ? "unknown user" : "unknown file");
            }
            for (String receiver : String.valueOf(form.get("receivers")).split(",")) {
                String mail = "To: " + receiver + "\nFrom: " + user[0] + " <" + user[1] + ">\nSubject: A voice message from "
                        + user[0] + "\nAttachment: " + form.get("file") + " (" + file.length + " bytes)\n";
                outbox.add(mail);
                System.out.println(mail);
            }
            return message("success");
        }
        return message("unknown action");
    }

    /** Stores the one file of a multipart body, read byte for byte as ISO-8859-1, under its filename. */
    String upload(String contentType, String body) {
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        int nameAt = body.indexOf("filename=\"");
        if (boundaryAt < 0 || nameAt < 0) {
            return message("no file");
        }
        String filename = new String(body.substring(nameAt + 10, body.indexOf('"', nameAt + 10)).getBytes(ISO_8859_1), UTF_8);
        int start = body.indexOf("\r\n\r\n", nameAt) + 4;
        int end = body.indexOf("\r\n--" + contentType.substring(boundaryAt + 9), start);
        if (filename.isEmpty() || start < 4 || end < 0) {
            return message("no file");
        }
        files.put(filename, body.substring(start, end).getBytes(ISO_8859_1));
        return "{\"message\":\"file uploaded\",\"file\":\"" + filename.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
        return form;
    }

    static String message(String message) {
        return "{\"message\":\"" + message + "\"}";
    }
}
