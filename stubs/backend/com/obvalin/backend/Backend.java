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

        public static Reply ok(String message, JsonElement data) {
            Reply reply = new Reply();
            reply.json.addProperty("status", ACTION_COMPLETE);
            reply.json.addProperty("message", message);
            if (data != null) reply.json.add("data", data);
            return reply;
        }

        public static Reply ok(String message) {
            return ok(message, new JsonObject());
        }

        public static Reply error(int status, String message) {
            Reply reply = new Reply();
            reply.json.addProperty("status", status);
            reply.json.addProperty("message", message);
            reply.json.add("data", new JsonObject());
            return reply;
        }

        /** Adds a top-level key beside status, message and data. */
        public Reply with(String key, JsonElement value) {
            json.add(key, value);
            return this;
        }
    }

    public final State state = new State();
    /** Every call received, oldest first. */
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer server;

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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

    public void stop() {
        server.stop(0);
    }

    /** Answers again on the same address after stop(), as a server back online. */
    public void resume() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", server.getAddress().getPort()), 0);
            server.createContext("/", this::handle);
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
        } else if (!open.contains(request.path) && request.get("access_token") != null
                && !request.get("access_token").equals(state.accessToken)) {
            reply = Reply.error(INVALID_ACCESS_TOKEN, "Your session has expired. Please log in again.");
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
