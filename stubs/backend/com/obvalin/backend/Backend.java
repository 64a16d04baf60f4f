// Stand-in for the app's backend server (it dispatches work to agents' devices and can't be had here): answers the API paths the app calls on 127.0.0.1, from a small in-memory state.
package com.obvalin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    public static final int ACTION_COMPLETE = 200;
    public static final int SHOW_ERROR_MESSAGE = 201;
    public static final int PARAMETER_MISSING = 100;
    public static final int INVALID_ACCESS_TOKEN = 101;
    /** The server's local times and its UTC stamps. */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /** The answer to a session that is not the current one. */
    static Reply expired() {
        return Reply.error(INVALID_ACCESS_TOKEN, "Your session has expired. Please log in again.");
    }

    /** Answers one path. */
    public interface Route {
        Reply answer(Request request);
    }

    /** A call as the app sent it: its path, its form or multipart text fields, and its file parts. */
    public static class Request {
        public final String path;
        public final Map<String, String> fields = new HashMap<>();
        /** File parts: part name to the file name sent. */
        public final Map<String, String> files = new HashMap<>();

        Request(String path) {
            this.path = path;
        }

        public String get(String key) {
            return fields.get(key);
        }

        public int getInt(String key, int fallback) {
            try {
                return Integer.parseInt(fields.get(key).trim());
            } catch (Exception e) {
                return fallback;
            }
        }

        @Override
        public String toString() {
            return path + " " + fields + (files.isEmpty() ? "" : " files " + files);
        }
    }

    /** The envelope the app's CommonResponse reads. */
    public static class Reply {
        final JsonObject json = new JsonObject();

        private Reply(int status, String message, JsonElement data) {
            json.addProperty("status", status);
            json.addProperty("message", message);
            json.add("data", data);
        }

        public static Reply ok(String message, JsonElement data) {
            return new Reply(ACTION_COMPLETE, message, data);
        }

        public static Reply ok(String message) {
            return ok(message, new JsonObject());
        }

        public static Reply error(int status, String message, JsonElement data) {
            return new Reply(status, message, data);
        }

        public static Reply error(int status, String message) {
            return error(status, message, new JsonObject());
        }
    }

    /** Answers a path about one of the agent's tasks. */
    public interface TaskRoute {
        Reply answer(Request request, JsonObject task);
    }

    public final State state = new State();
    /** Every call received, oldest first. */
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer server;

    private Backend() throws IOException {
        listen(0);
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a backend on a free port, with every path the app calls. */
    public static Backend start() {
        try {
            Backend backend = new Backend();
            new LoginApi(backend);
            new SignupApi(backend);
            new HomeApi(backend);
            new AccountApi(backend);
            new TaskApi(backend);
            new TaskDetailApi(backend);
            new NewTasksApi(backend);
            new RideApi(backend);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The address the app's manual server setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The address a file sent under this name is stored at. */
    String upload(String fileName) {
        return url() + "uploads/" + fileName;
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers again on the same address after stop(), as a server back online. */
    public void resume() {
        try {
            listen(server.getAddress().getPort());
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Paths that take no access token: the ones that hand one out. */
    private final List<String> open = new ArrayList<>();

    public void on(String path, Route route) {
        routes.put(path, route);
    }

    public void onOpen(String path, Route route) {
        open.add(path);
        on(path, route);
    }

    /** Routes a path that names a task by its job_id: the route gets that task; a task not found is deleted. */
    public void onTask(String path, TaskRoute route) {
        on(path, (Request request) -> {
            JsonObject task = TaskApi.find(state, request.get("job_id"));
            return task == null ? TaskApi.deleted() : route.answer(request, task);
        });
    }

    /** The requests made to one path, oldest first. */
    public List<Request> calls(String path) {
        List<Request> calls = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) if (request.path.equals(path)) calls.add(request);
        }
        return calls;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestURI().getPath());
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            parseMultipart(request, body, type.substring(type.indexOf("boundary=") + 9));
        } else {
            parseForm(request, new String(body, StandardCharsets.UTF_8));
        }
        requests.add(request);
        Route route = routes.get(request.path);
        Reply reply;
        if (route == null) {
            reply = null;
        } else if (!open.contains(request.path) && request.get("access_token") != null && !state.isCurrent(request.get("access_token"))) {
            reply = expired();
        } else {
            synchronized (state) {
                reply = route.answer(request);
            }
        }
        byte[] out = reply == null ? "{}".getBytes(StandardCharsets.UTF_8)
                : new Gson().toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(Request request, String body) throws IOException {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            request.fields.put(key, value);
        }
    }

    private static final Pattern DISPOSITION =
            Pattern.compile("name=\"([^\"]*)\"(?:; *filename=\"([^\"]*)\")?");

    private static void parseMultipart(Request request, byte[] body, String boundary) {
        // ISO-8859-1 keeps one char a byte, so file contents pass through unharmed.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            Matcher m = DISPOSITION.matcher(part.substring(0, split));
            if (!m.find()) continue;
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            if (m.group(2) != null) {
                request.files.put(m.group(1), m.group(2));
            } else {
                request.fields.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
