/*
 * Stand-in for the dispatch and portal backend servers, which cannot be had here.
 * One small HTTP server on 127.0.0.1: each part of the backend is a Module that
 * registers its routes and keeps its own state in memory; answers are computed
 * from the request and that state. Pushes that a state change implies go to the
 * MQTT broker given by setMqttBroker.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** A part of the backend: registers its routes on the server. */
    public interface Module {
        void install(BackendServer server);
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static class Request {
        public String method;
        /** path without the query string, e.g. /velvirio-core-rest/data/dept */
        public String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        /** url-encoded form fields, or the text fields of a multipart body */
        public final Map<String, String> form = new LinkedHashMap<>();
        /** files of a multipart body, by field name */
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        /** a parameter from the query, then the form, then a JSON body */
        public String param(String name) {
            if (query.containsKey(name)) return query.get(name);
            if (form.containsKey(name)) return form.get(name);
            Map<String, Object> json = json();
            Object value = json == null ? null : json.get(name);
            if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
                return String.valueOf(((Double) value).longValue());
            }
            return value == null ? null : String.valueOf(value);
        }

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> json() {
            String type = header("Content-Type");
            if (body.length == 0 || type == null || !type.contains("json")) return null;
            try {
                return GSON.fromJson(bodyText(), Map.class);
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** the token given as query parameter, form field or header */
        public String token() {
            String token = param("token");
            if (token == null) token = header("token");
            if (token == null) token = header("Authorization");
            return token;
        }
    }

    public static class Response {
        public int status = 200;
        public String contentType = "application/json;charset=UTF-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Response json(Object value) {
            Response r = new Response();
            r.body = GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Response bytes(String contentType, byte[] data) {
            Response r = new Response();
            r.contentType = contentType;
            r.body = data;
            return r;
        }

        public static Response text(String contentType, String text) {
            return bytes(contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response status(int status, String text) {
            Response r = text("text/plain;charset=UTF-8", text);
            r.status = status;
            return r;
        }
    }

    private static class Route {
        final String method;
        final String prefix;
        final Handler handler;

        Route(String method, String prefix, Handler handler) {
            this.method = method;
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = Collections.synchronizedList(new ArrayList<Route>());
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    /** issued tokens and the user each one belongs to */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<Class<?>, Module> modules = new ConcurrentHashMap<>();
    private volatile MqttClient mqtt;

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        if (mqtt != null) {
            try {
                mqtt.disconnect();
                mqtt.close();
            } catch (Exception ignored) {
            }
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** installs a module once and returns it */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Module> T add(T module) {
        Module old = modules.get(module.getClass());
        if (old != null) return (T) old;
        modules.put(module.getClass(), module);
        module.install(this);
        return module;
    }

    @SuppressWarnings("unchecked")
    public <T extends Module> T module(Class<T> type) {
        return (T) modules.get(type);
    }

    /** method "*" matches any; the longest matching prefix wins */
    public void route(String method, String pathPrefix, Handler handler) {
        routes.add(new Route(method, pathPrefix, handler));
    }

    public String issueToken(String user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    public void revokeToken(String token) {
        if (token != null) tokens.remove(token);
    }

    /** the user the request's token belongs to, or null */
    public String userOf(Request request) {
        String token = request.token();
        return token == null ? null : tokens.get(token);
    }

    /** the requests received so far, oldest first */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void setMqttBroker(String brokerUrl) throws Exception {
        MqttClient client = new MqttClient(brokerUrl, "backend-" + UUID.randomUUID(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.connect(options);
        mqtt = client;
    }

    /** publishes to the broker, when one is set */
    public void publish(String topic, Object payload) {
        MqttClient client = mqtt;
        if (client == null) return;
        String text = payload instanceof String ? (String) payload : GSON.toJson(payload);
        try {
            MqttMessage message = new MqttMessage(text.getBytes(StandardCharsets.UTF_8));
            message.setQos(1);
            client.publish(topic, message);
        } catch (Exception e) {
            throw new IllegalStateException("publish " + topic, e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = parse(exchange);
            received.add(request);
            Route best = null;
            synchronized (routes) {
                for (Route route : routes) {
                    boolean methodOk = "*".equals(route.method) || route.method.equalsIgnoreCase(request.method);
                    if (methodOk && request.path.startsWith(route.prefix)
                            && (best == null || route.prefix.length() > best.prefix.length())) {
                        best = route;
                    }
                }
            }
            response = best == null ? Response.status(404, "no route " + request.path) : best.handler.handle(request);
        } catch (Exception e) {
            response = Response.status(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> e : response.headers.entrySet()) {
            exchange.getResponseHeaders().add(e.getKey(), e.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        if (response.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getRawPath();
        decodePairs(exchange.getRequestURI().getRawQuery(), request.query);
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            if (!e.getValue().isEmpty()) request.headers.put(e.getKey(), e.getValue().get(0));
        }
        request.body = readAll(exchange.getRequestBody());
        String type = request.header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decodePairs(request.bodyText(), request.form);
        } else if (type != null && type.startsWith("multipart/")) {
            Multipart.parse(type, request.body, request);
        }
        return request;
    }

    static void decodePairs(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
