/*
 * Stand-in for the maker's HTTP services the program talks to, in one small server with in-memory state:
 * the cloud email service (inbound emails, a reply joining the thread its In-Reply-To/References name, contents,
 * attachments and their upload target, publish, complete, delete, add an email to an interaction), the
 * Interaction Service (workitems), the outbound-email
 * notifications endpoint, the OAuth2 token service and the customer vault. Tokens and vault secrets are
 * seeded from stand-in-data.json. Every request is recorded: GET /_received lists them, DELETE /_received
 * clears them; GET /_state shows the state; POST /_fail/sis toggles Interaction Service failures (500).
 * Usage: java com.syratec.stubs.StandInServer [port] [data file]  (or -Dstandin.port, -Dstandin.data;
 * defaults 8099 and stubs/stand-in-data.json).
 */
package com.syratec.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String EMAILS = "/email/v1/domains/([^/]+)/inbound-emails";
    private static final long TOKEN_LIFETIME_MS = 3_600_000L;

    private record Reply(int status, Object body, String contentType) {
        Reply(int status, Object body) {
            this(status, body, "application/json");
        }
    }

    private interface Handler {
        Reply handle(HttpExchange ex, Matcher m, byte[] body) throws IOException;
    }

    private record Route(String method, Pattern pattern, Handler handler) {
    }

    private final List<Route> routes = new ArrayList<>();
    private final List<Map<String, Object>> received = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> emails = new ConcurrentHashMap<>();
    private final List<JsonObject> emailsInOrder = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> attachments = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final List<JsonObject> workItems = new CopyOnWriteArrayList<>();
    private final List<JsonObject> notifications = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private volatile boolean failSis;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8099"));
        Path data = Paths.get(args.length > 1 ? args[1] : System.getProperty("standin.data", "stubs/stand-in-data.json"));
        if (!Files.exists(data)) {
            data = Paths.get("stand-in-data.json");
        }
        StandInServer standIn = new StandInServer();
        standIn.load(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", standIn::serve);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Stand-in listening on port " + port + ", data " + data.toAbsolutePath());
    }

    StandInServer() {
        // cloud email service
        route("POST", EMAILS, this::createEmail);
        route("DELETE", EMAILS + "/([^/]+)", (ex, m, b) -> setStatus(m.group(2), "DELETED", 204));
        route("POST", EMAILS + "/([^/]+)/publish", (ex, m, b) -> setStatus(m.group(2), "PUBLISHED", 200));
        route("POST", EMAILS + "/([^/]+)/complete", (ex, m, b) -> setStatus(m.group(2), "COMPLETED", 200));
        route("POST", EMAILS + "/([^/]+)/contents/([^/]+)", (ex, m, b) -> withEmail(m.group(2), e -> {
            e.getAsJsonObject("contents").addProperty(m.group(3), new String(b, StandardCharsets.UTF_8));
            return new Reply(201, null);
        }));
        route("POST", EMAILS + "/([^/]+)/attachments", this::createAttachment);
        route("DELETE", EMAILS + "/([^/]+)/attachments/([^/]+)", (ex, m, b) -> withEmail(m.group(2), e -> {
            JsonObject att = attachments.remove(m.group(3));
            uploads.remove(m.group(3));
            return att != null && e.getAsJsonArray("attachments").remove(att) ? new Reply(204, null) : notFound();
        }));
        route("PUT", "/email/v1/uploads/([^/]+)", (ex, m, b) -> {
            JsonObject att = attachments.get(m.group(1));
            if (att == null) {
                return notFound();
            }
            uploads.put(m.group(1), b);
            att.addProperty("size", b.length);
            return new Reply(200, null);
        });
        route("GET", "/email/v1/uploads/([^/]+)", (ex, m, b) -> uploads.containsKey(m.group(1))
            ? new Reply(200, uploads.get(m.group(1)), "application/octet-stream") : notFound());
        route("PUT", "/email/v1/domains/([^/]+)/emails/([^/]+)/interactions/([^/]+)", (ex, m, b) -> withEmail(m.group(2), e -> {
            e.getAsJsonArray("interactions").add(m.group(3));
            return new Reply(204, null);
        }));
        // Interaction Service
        route("POST", "/interaction/orgs/([^/]+)/workitems/([^/]+)/new", (ex, m, b) -> {
            if (failSis) {
                return new Reply(500, Map.of("error", "interaction service failure (stand-in /_fail/sis)"));
            }
            JsonObject wi = new JsonObject();
            wi.addProperty("domainId", m.group(1));
            wi.addProperty("interactionId", m.group(2));
            wi.add("workItem", parse(b));
            workItems.add(wi);
            return new Reply(200, Map.of("interactionId", m.group(2), "status", "ACCEPTED"));
        });
        route("POST", "/_fail/sis", (ex, m, b) -> {
            failSis = !failSis;
            return new Reply(200, Map.of("failSis", failSis));
        });
        // outbound-email notifications
        route("POST", "/outbound-email/v1/email/notifications/domains/([^/]+)/profiles/([^/]+)", (ex, m, b) -> {
            JsonObject n = new JsonObject();
            n.addProperty("domainId", m.group(1));
            n.addProperty("profileId", m.group(2));
            n.add("notification", parse(b));
            notifications.add(n);
            return new Reply(200, Map.of("status", "SENT"));
        });
        // OAuth2 token service and customer vault
        route("GET", "/oauth2/tenants/([^/]+)/tokens/([^/]+)", (ex, m, b) -> {
            JsonObject t = tokens.get(m.group(1) + "/" + m.group(2));
            return t == null ? notFound() : new Reply(200, tokenView(t));
        });
        route("POST", "/oauth2/tenants/([^/]+)/tokens/([^/]+)/refresh", (ex, m, b) -> {
            JsonObject t = tokens.get(m.group(1) + "/" + m.group(2));
            if (t == null) {
                return notFound();
            }
            if (t.has("refreshRevoked") && t.get("refreshRevoked").getAsBoolean()) {
                return new Reply(400, Map.of("error", "invalid_grant", "error_description", "refresh token revoked"));
            }
            synchronized (t) {
                t.addProperty("accessToken", t.has("refreshAccessToken")
                    ? t.get("refreshAccessToken").getAsString() : "at-" + UUID.randomUUID());
                t.addProperty("expiresAt", System.currentTimeMillis() + TOKEN_LIFETIME_MS);
                return new Reply(200, tokenView(t));
            }
        });
        route("GET", "/vault/tenants/([^/]+)/secrets/([^/]+)", (ex, m, b) -> {
            String secret = secrets.get(m.group(1) + "/" + m.group(2));
            return secret == null ? notFound() : new Reply(200, Map.of("id", m.group(2), "secret", secret));
        });
        // recorded requests and state
        route("GET", "/_received", (ex, m, b) -> new Reply(200, received));
        route("DELETE", "/_received", (ex, m, b) -> {
            received.clear();
            return new Reply(204, null);
        });
        route("GET", "/_state", (ex, m, b) -> new Reply(200, Map.of("emails", emails, "workItems", workItems,
            "notifications", notifications, "failSis", failSis)));
    }

    private void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(regex), handler));
    }

    void load(Path data) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        for (JsonElement e : root.getAsJsonArray("tokens")) {
            JsonObject t = e.getAsJsonObject();
            if (!t.has("expiresAt")) {
                t.addProperty("expiresAt", System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            }
            tokens.put(t.get("tenantId").getAsString() + "/" + t.get("id").getAsString(), t);
        }
        for (JsonElement e : root.getAsJsonArray("secrets")) {
            JsonObject s = e.getAsJsonObject();
            secrets.put(s.get("tenantId").getAsString() + "/" + s.get("id").getAsString(), s.get("secret").getAsString());
        }
    }

    private void serve(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/_")) {
                record(ex, path, body);
            }
            Reply reply = null;
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(path);
                if (r.method.equals(ex.getRequestMethod()) && m.matches()) {
                    reply = r.handler.handle(ex, m, body);
                    break;
                }
            }
            send(ex, reply == null ? notFound() : reply);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, new Reply(500, Map.of("error", String.valueOf(e))));
            } catch (IOException ignored) {
                // client gone
            }
        } finally {
            ex.close();
        }
    }

    private void record(HttpExchange ex, String path, byte[] body) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("method", ex.getRequestMethod());
        entry.put("path", path);
        entry.put("query", ex.getRequestURI().getRawQuery());
        if (body.length == 0 || type.startsWith("text/") || type.contains("json") || type.contains("xml")
            || type.contains("form-urlencoded")) {
            entry.put("body", new String(body, StandardCharsets.UTF_8));
        } else {
            entry.put("size", body.length);
        }
        received.add(entry);
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] out = reply.body == null ? new byte[0] : reply.body instanceof byte[] bytes ? bytes
            : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        if (out.length > 0) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        ex.sendResponseHeaders(reply.status, reply.status == 204 || out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            ex.getResponseBody().write(out);
        }
    }

    private Reply createEmail(HttpExchange ex, Matcher m, byte[] body) {
        JsonObject email = parse(body).getAsJsonObject();
        String id = UUID.randomUUID().toString();
        email.addProperty("id", id);
        email.addProperty("domainId", m.group(1));
        email.addProperty("status", "CREATED");
        JsonArray rels = email.has("rels") ? email.getAsJsonArray("rels") : new JsonArray();
        JsonObject thread = new JsonObject();
        thread.addProperty("id", threadOf(email));
        thread.addProperty("type", "THREAD");
        rels.add(thread);
        email.add("rels", rels);
        email.add("contents", new JsonObject());
        email.add("attachments", new JsonArray());
        email.add("interactions", new JsonArray());
        emails.put(id, email);
        emailsInOrder.add(email);
        return new Reply(201, email);
    }

    // A reply joins the thread of the earliest email whose externalId (MD5 hex of its Message-ID, as the
    // program sends it) is the hash of an id named in its In-Reply-To / References headers
    private String threadOf(JsonObject email) {
        JsonObject headers = email.has("meta") && email.getAsJsonObject("meta").has("headers")
            ? email.getAsJsonObject("meta").getAsJsonObject("headers") : new JsonObject();
        for (String name : new String[] {"In-Reply-To", "References"}) {
            for (JsonElement value : headers.has(name) ? headers.getAsJsonArray(name) : new JsonArray()) {
                Matcher id = Pattern.compile("<[^>]+>").matcher(value.getAsString());
                while (id.find()) {
                    String hash = md5(id.group());
                    for (JsonObject earlier : emailsInOrder) {
                        if (earlier.has("externalId") && hash.equals(earlier.get("externalId").getAsString())) {
                            for (JsonElement rel : earlier.getAsJsonArray("rels")) {
                                if ("THREAD".equals(rel.getAsJsonObject().get("type").getAsString())) {
                                    return rel.getAsJsonObject().get("id").getAsString();
                                }
                            }
                        }
                    }
                }
            }
        }
        return UUID.randomUUID().toString();
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new java.math.BigInteger(1,
                java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply createAttachment(HttpExchange ex, Matcher m, byte[] body) throws IOException {
        return withEmail(m.group(2), e -> {
            JsonObject att = parse(body).getAsJsonObject();
            String id = UUID.randomUUID().toString();
            att.addProperty("id", id);
            att.addProperty("uri", "http://" + ex.getRequestHeaders().getFirst("Host") + "/email/v1/uploads/" + id);
            att.add("size", null);
            attachments.put(id, att);
            e.getAsJsonArray("attachments").add(att);
            return new Reply(201, att);
        });
    }

    private Reply setStatus(String emailId, String status, int code) throws IOException {
        return withEmail(emailId, e -> {
            e.addProperty("status", status);
            return new Reply(code, code == 204 ? null : e);
        });
    }

    private interface EmailAction {
        Reply apply(JsonObject email) throws IOException;
    }

    private Reply withEmail(String emailId, EmailAction action) throws IOException {
        JsonObject email = emails.get(emailId);
        if (email == null) {
            return notFound();
        }
        synchronized (email) {
            return action.apply(email);
        }
    }

    private static JsonObject tokenView(JsonObject t) {
        JsonObject view = new JsonObject();
        for (String key : new String[] {"id", "tenantId", "username", "accessToken", "refreshToken", "expiresAt"}) {
            view.add(key, t.get(key));
        }
        return view;
    }

    private static JsonElement parse(byte[] body) {
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return new Reply(404, Map.of("error", "not found"));
    }
}
