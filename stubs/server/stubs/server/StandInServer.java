// Stand-in server for tests and runs, not the real services: it answers the app's own API
// (api.asia.example:9000 and its staging twin) and the outside hosts the code names, on this
// machine. A run maps those names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/server/hosts and
// trusts the stand-in's certificate with -Djavax.net.ssl.trustStore=stubs/server/truststore.p12.
// State lives in memory, loaded from stubs/server/data.json at start.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    static final String DIR = "stubs/server/";
    /** Password of server.p12 and truststore.p12 (a test stand-in, not a secret). */
    static final String PASSWORD = "standin";
    /** Ports the code's URLs name: the API, plain http pages, https hosts. */
    static final int[] PORTS = {9000, 80, 443};

    private static final List<HttpServer> servers = new ArrayList<>();
    private static final AtomicLong ids = new AtomicLong(1000);
    /** The whole state, as read from data.json and changed by requests since. */
    static JsonObject state;

    /** Loads the data file and starts every listener, once per JVM. */
    public static synchronized void start() throws Exception {
        if (!servers.isEmpty()) {
            return;
        }
        try (FileReader reader = new FileReader(DIR + "data.json", StandardCharsets.UTF_8)) {
            state = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (int port : PORTS) {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
            HttpServer server;
            if (port == 443) {
                HttpsServer https = HttpsServer.create(address, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server = https;
            } else {
                server = HttpServer.create(address, 0);
            }
            server.createContext("/", StandInServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-" + port);
                t.setDaemon(true);
                return t;
            }));
            server.start();
            servers.add(server);
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "server.p12")) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** One lock for the state: the API and the outside hosts share users and resources. */
    private static void dispatch(HttpExchange exchange) {
        try {
            Call call = new Call(exchange);
            try {
                synchronized (StandInServer.class) {
                    if (call.host.endsWith(".asia.example")) {
                        AppApi.handle(call);
                    } else if (call.method.equals("GET") && call.last().matches(".*\\.(png|jpe?g)")) {
                        call.image(call.qi("w", 320), call.qi("h", 180));
                    } else {
                        OutsideHosts.handle(call);
                    }
                }
            } catch (Fail fail) {
                JsonObject error = new JsonObject();
                error.addProperty("error", fail.getMessage());
                call.json(fail.code, error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (exchange.getResponseCode() < 0) {
                    exchange.sendResponseHeaders(500, -1);
                }
            } catch (IOException ignored) {
                // the connection is gone
            }
        } finally {
            exchange.close();
        }
    }

    /** An answer other than success, thrown from anywhere in a handler. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request, decoded, and the ways to answer it. */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String host;
        final List<String> path = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String h = exchange.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(decode(segment));
                }
            }
            parseForm(exchange.getRequestURI().getRawQuery(), query);
            body = exchange.getRequestBody().readAllBytes();
        }

        String seg(int i) {
            return i < path.size() ? path.get(i) : "";
        }

        String last() {
            return path.isEmpty() ? "" : path.get(path.size() - 1);
        }

        String q(String key) {
            String value = query.get(key);
            return value == null || value.isEmpty() ? null : value;
        }

        int qi(String key, int fallback) {
            try {
                return Integer.parseInt(query.get(key));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject jsonBody() {
            try {
                return JsonParser.parseString(text()).getAsJsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        /** Form fields of a urlencoded or multipart body; multipart values keep their bytes as ISO-8859-1 chars. */
        Map<String, String> form() {
            Map<String, String> fields = new HashMap<>();
            String type = String.valueOf(header("Content-Type"));
            Matcher boundary = Pattern.compile("boundary=(.+)").matcher(type);
            if (!boundary.find()) {
                parseForm(text(), fields);
                return fields;
            }
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
                int start = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (start >= 0 && name.find() && name.start() < start) {
                    fields.put(name.group(1), part.substring(start + 4, Math.max(start + 4, part.length() - 2)));
                }
            }
            return fields;
        }

        void send(int code, String type, byte[] bytes) throws IOException {
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            boolean empty = method.equals("HEAD") || bytes.length == 0;
            exchange.sendResponseHeaders(code, empty ? -1 : bytes.length);
            if (!empty) {
                exchange.getResponseBody().write(bytes);
            }
        }

        void json(int code, JsonElement json) throws IOException {
            send(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        void text(int code, String type, String text) throws IOException {
            send(code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        void redirect(String location) throws IOException {
            exchange.getResponseHeaders().set("Location", location);
            send(302, null, new byte[0]);
        }

        /** A solid image whose colour follows the path, as PNG or JPEG by the path's ending. */
        void image(int width, int height) throws IOException {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(String.join("/", path).hashCode() & 0xffffff));
            g.fillRect(0, 0, width, height);
            g.dispose();
            String format = last().endsWith(".png") || !last().contains(".") ? "png" : "jpeg";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format, out);
            send(200, "image/" + format, out.toByteArray());
        }

        /** Sends one page of a collection with the paging headers the app reads. */
        void list(Stream<JsonObject> items, Comparator<JsonObject> order) throws IOException {
            List<JsonObject> all = items.filter(o -> matches(o, q("filter")))
                    .filter(o -> !"1".equals(header("X-No-Adult")) || !o.has("adult") || !o.get("adult").getAsBoolean())
                    .sorted(order == null ? sortBy(q("sort")) : order.thenComparing(sortBy(q("sort"))))
                    .collect(Collectors.toList());
            int perPage = Math.max(1, qi("per_page", 100));
            int from = Math.min(all.size(), (Math.max(1, qi("page", 1)) - 1) * perPage);
            JsonArray page = new JsonArray();
            for (JsonObject o : all.subList(from, Math.min(all.size(), from + perPage))) {
                page.add(project(o, q("fields")));
            }
            pagingHeaders(all.size());
            json(200, page);
        }

        void pagingHeaders(int total) {
            exchange.getResponseHeaders().set("X-Total-Count", String.valueOf(total));
            exchange.getResponseHeaders().set("X-Server-Time", String.valueOf(System.currentTimeMillis()));
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    // ---- state -----------------------------------------------------------------------------

    static JsonArray collection(String name) {
        if (!state.has(name)) {
            state.add(name, new JsonArray());
        }
        return state.getAsJsonArray(name);
    }

    static Stream<JsonObject> all(String name) {
        return collection(name).asList().stream().map(JsonElement::getAsJsonObject);
    }

    static JsonObject find(String name, String field, String value) {
        return all(name).filter(o -> value != null && value.equals(str(o, field))).findFirst().orElse(null);
    }

    static String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /** The value at a dotted path, or null. */
    static JsonElement at(JsonObject o, String path) {
        JsonElement e = o;
        for (String key : path.split("\\.")) {
            if (e == null || !e.isJsonObject()) {
                return null;
            }
            e = e.getAsJsonObject().get(key);
        }
        return e == null || e.isJsonNull() ? null : e;
    }

    static String str(JsonObject o, String path) {
        JsonElement e = at(o, path);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** The strings at a path: the value itself, or each element of an array. */
    static List<String> values(JsonObject o, String path) {
        JsonElement e = at(o, path);
        List<String> result = new ArrayList<>();
        for (JsonElement v : e == null ? List.<JsonElement>of() : e.isJsonArray() ? e.getAsJsonArray().asList() : List.of(e)) {
            if (v.isJsonPrimitive()) {
                result.add(v.getAsString());
            }
        }
        return result;
    }

    /** A free-text query: every word of q occurs in one of the fields (a missing q matches all). */
    static boolean search(JsonObject o, String q, String... fields) {
        return q == null || Stream.of(q.trim().toLowerCase().split("\\s+")).allMatch(word -> Stream.of(fields)
                .flatMap(field -> values(o, field).stream()).anyMatch(v -> v.toLowerCase().contains(word)));
    }

    static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The API's filter language: comma-separated clauses "field:value", "field:$in:a:b" and
     * "field:$regex:expr", on dotted fields, any array element matching.
     */
    static boolean matches(JsonObject o, String filter) {
        if (filter == null) {
            return true;
        }
        for (String clause : filter.split(",")) {
            int colon = clause.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String rest = clause.substring(colon + 1);
            List<String> have = values(o, clause.substring(0, colon));
            boolean ok;
            if (rest.startsWith("$regex:")) {
                Pattern p = Pattern.compile(rest.substring(7), Pattern.CASE_INSENSITIVE);
                ok = have.stream().anyMatch(v -> p.matcher(v).find());
            } else {
                List<String> wanted = List.of(rest.startsWith("$in:") ? rest.substring(4).split(":") : new String[]{rest});
                ok = have.stream().anyMatch(v -> wanted.stream().anyMatch(v::equalsIgnoreCase));
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** "a,-b": ascending a, then descending b; "created" falls back to created_ts; missing values last. */
    static Comparator<JsonObject> sortBy(String sort) {
        Comparator<JsonObject> order = (a, b) -> 0;
        for (String key : sort == null ? new String[0] : sort.split(",")) {
            boolean descending = key.startsWith("-");
            String field = descending ? key.substring(1) : key;
            Comparator<JsonObject> one = (a, b) -> {
                JsonElement x = sortValue(a, field);
                JsonElement y = sortValue(b, field);
                if (x == null || y == null) {
                    return x == y ? 0 : x == null ? 1 : -1;
                }
                int c = x.getAsJsonPrimitive().isNumber() && y.getAsJsonPrimitive().isNumber()
                        ? Double.compare(x.getAsDouble(), y.getAsDouble())
                        : x.getAsString().compareToIgnoreCase(y.getAsString());
                return descending ? -c : c;
            };
            order = order.thenComparing(one);
        }
        return order;
    }

    private static JsonElement sortValue(JsonObject o, String field) {
        JsonElement e = at(o, field);
        if (e == null && field.equals("created")) {
            e = at(o, "created_ts");
        }
        return e != null && e.isJsonPrimitive() ? e : null;
    }

    /** Only the listed top-level fields, and always _id. */
    static JsonObject project(JsonObject o, String fields) {
        if (fields == null) {
            return o;
        }
        JsonObject result = new JsonObject();
        for (String field : ("_id," + fields).split(",")) {
            String key = field.split("\\.")[0];
            if (o.has(key)) {
                result.add(key, o.get(key));
            }
        }
        return result;
    }

    static JsonArray strings(Iterable<String> items) {
        JsonArray array = new JsonArray();
        items.forEach(s -> array.add(new JsonPrimitive(s)));
        return array;
    }
}
