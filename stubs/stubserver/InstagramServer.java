/*
 * Stand-in for the Instagram API that ipaclient.a.InstagramApi calls, a server that can't be had
 * here: one small HTTP server on 127.0.0.1 that holds one account and its world in memory, loaded from
 * instagram.json beside this file (or the file given as second argument). Login checks the
 * password and sets the session cookie; without it every other request answers login_required.
 * Unfollow and remove-follower change the relations, and lists come in pages. Posts are listed
 * newest first; those without an owner are the account's own feed. Beside the API it serves each
 * post's page at /instagram.com/p/<code>/ with its picture and video under /files/, and records
 * the tokens posted to /refreshTokens.
 *   mvn -q compile exec:java -Dexec.mainClass=stubserver.InstagramServer -Dexec.args="8080"
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class InstagramServer {

    static final int USERS_PAGE = 10;

    static final int COMMENTS_PAGE = 5;

    private final Gson gson = new Gson();

    private final JsonObject account;

    private final Map<Long, JsonObject> users = new HashMap<>();

    private final List<Long> followers = new ArrayList<>();

    private final List<Long> following = new ArrayList<>();

    private final Map<String, JsonObject> posts = new HashMap<>();

    private final List<JsonObject> feed = new ArrayList<>();

    private final List<Map<String, String>> refreshedTokens = new ArrayList<>();

    private final Set<String> sessions = new HashSet<>();

    private HttpServer server;

    public InstagramServer(Reader data) {
        JsonObject world = gson.fromJson(data, JsonObject.class);
        account = world.getAsJsonObject("account");
        for (JsonElement user : world.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("pk").getAsLong(), user.getAsJsonObject());
        }
        for (JsonElement pk : world.getAsJsonArray("followers")) {
            followers.add(pk.getAsLong());
        }
        for (JsonElement pk : world.getAsJsonArray("following")) {
            following.add(pk.getAsLong());
        }
        for (JsonElement element : world.getAsJsonArray("posts")) {
            JsonObject post = element.getAsJsonObject();
            posts.put(post.get("id").getAsString(), post);
            if (!post.has("owner")) {
                feed.add(post);
            }
        }
    }

    /** The data file in stubs/. */
    public static InstagramServer fromBundledData() {
        return new InstagramServer(new InputStreamReader(InstagramServer.class.getResourceAsStream("instagram.json"), StandardCharsets.UTF_8));
    }

    /** Listens on 127.0.0.1 at port, 0 for a free one; returns the port. */
    public synchronized int start(int port) throws IOException {
        // Plain HTTP on the loopback address only, where Instagram answers over HTTPS, so a client
        // must be pointed at this host and port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            synchronized (this) {
                try {
                    if (exchange.getRequestURI().getPath().startsWith("/api/v1/")) {
                        handle(exchange);
                    } else {
                        handleSite(exchange);
                    }
                } catch (RuntimeException e) {
                    reply(exchange, 500, fail(String.valueOf(e)));
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (path.equals("accounts/login/")) {
            login(exchange, params);
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher session = Pattern.compile("sessionid=([^;]+)").matcher(cookie == null ? "" : cookie);
        // Sessions live only in this process's memory, so a restart voids every cookie issued
        // before it, unlike Instagram's lasting sessions.
        if (!session.find() || !sessions.contains(session.group(1))) {
            reply(exchange, 403, fail("login_required"));
            return;
        }
        Matcher m;
        if ((m = match("friendships/(\\d+)/(followers|following)/", path)) != null && own(m.group(1))) {
            page(exchange, "followers".equals(m.group(2)) ? followers : following, params.get("max_id"));
        } else if ((m = match("friendships/(destroy|remove_follower)/(\\d+)/", path)) != null) {
            List<Long> list = "destroy".equals(m.group(1)) ? following : followers;
            if (list.remove(Long.valueOf(m.group(2)))) {
                reply(exchange, 200, ok());
            } else {
                reply(exchange, 404, fail("User not found"));
            }
        } else if ((m = match("feed/user/(\\d+)/", path)) != null && own(m.group(1))) {
            JsonArray items = new JsonArray();
            for (JsonObject post : feed) {
                JsonObject candidate = new JsonObject();
                candidate.addProperty("url", file(exchange, post, ".jpg"));
                JsonObject versions = new JsonObject();
                versions.add("candidates", new JsonArray());
                versions.getAsJsonArray("candidates").add(candidate);
                JsonObject item = new JsonObject();
                item.add("id", post.get("id"));
                item.add("code", post.get("code"));
                item.add("image_versions2", versions);
                items.add(item);
            }
            JsonObject reply = ok();
            reply.add("items", items);
            reply(exchange, 200, reply);
        } else if ((m = match("media/([^/]+)/(likers|comments)/", path)) != null && posts.containsKey(m.group(1))) {
            JsonObject post = posts.get(m.group(1));
            if ("likers".equals(m.group(2))) {
                JsonObject reply = ok();
                reply.add("users", usersOf(post.getAsJsonArray("likers"), 0, Integer.MAX_VALUE));
                reply(exchange, 200, reply);
            } else {
                comments(exchange, post.getAsJsonArray("comments"), params.get("max_id"));
            }
        } else {
            reply(exchange, 404, fail("Page not found"));
        }
    }

    /** Post pages, their pictures and videos, and the token refresh. */
    private void handleSite(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher page = match(".*instagram\\.com/p/([^/]+)/?", path);
        Matcher media = match("/files/([^/]+)\\.(jpg|mp4)", path);
        JsonObject post = page != null ? post(page.group(1)) : media != null ? post(media.group(1)) : null;
        if (page != null && post != null) {
            JsonObject owner = post.has("owner") ? users.get(post.get("owner").getAsLong()) : account;
            String html = "<!DOCTYPE html>\n<html>\n<head>\n"
                    + "<meta property=\"og:image\" content=\"" + file(exchange, post, ".jpg") + "\" />\n"
                    + "<meta property=\"og:description\" content=\"" + post.getAsJsonArray("likers").size() + " Likes, "
                    + post.getAsJsonArray("comments").size() + " Comments - " + owner.get("full_name").getAsString()
                    + " (@" + owner.get("username").getAsString() + ") on Instagram\" />\n"
                    + (post.has("video") ? "<meta property=\"og:video\" content=\"" + file(exchange, post, ".mp4") + "\" />\n" : "")
                    + "</head>\n<body>\n<script>window._sharedData = {\"caption\":{\"text\":" + escaped(post.get("caption").getAsString()) + "}};</script>\n"
                    + "</body>\n</html>\n";
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if (media != null && post != null && media.group(2).equals("jpg")) {
            // The picture is a 64-by-64 square of one colour taken from the code's hash, not the
            // post's photo.
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(new Color(media.group(1).hashCode() & 0xffffff));
            graphics.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            send(exchange, 200, "image/jpeg", jpeg.toByteArray());
        } else if (media != null && post != null && post.has("video")) {
            // An empty MP4: the ftyp box alone.
            byte[] video = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};
            send(exchange, 200, "video/mp4", video);
        } else if (path.equals("/refreshTokens") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            refreshedTokens.add(params);
            System.out.println("refreshTokens: " + params);
            reply(exchange, 200, ok());
        } else {
            send(exchange, 404, "text/html; charset=utf-8", "<html><body>Page not found</body></html>".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** What each POST to refreshTokens carried, oldest first. */
    public synchronized List<Map<String, String>> refreshedTokens() {
        return new ArrayList<>(refreshedTokens);
    }

    private JsonObject post(String code) {
        for (JsonObject post : posts.values()) {
            if (post.get("code").getAsString().equals(code)) {
                return post;
            }
        }
        return null;
    }

    private static String file(HttpExchange exchange, JsonObject post, String extension) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + post.get("code").getAsString() + extension;
    }

    /** The text as a JSON string, with every character beyond ASCII as a \\u escape. */
    private String escaped(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : gson.toJson(text).toCharArray()) {
            escaped.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return escaped.toString();
    }

    private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!account.get("username").getAsString().equals(params.get("username"))) {
            reply(exchange, 400, fail("The username you entered doesn't appear to belong to an account."));
        } else if (!account.get("password").getAsString().equals(params.get("password"))) {
            reply(exchange, 400, fail("The password you entered is incorrect. Please try again."));
        } else {
            String id = UUID.randomUUID().toString();
            sessions.add(id);
            exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + id + "; Path=/; Max-Age=31536000");
            JsonObject user = account.deepCopy();
            user.remove("password");
            JsonObject reply = ok();
            reply.add("logged_in_user", user);
            reply(exchange, 200, reply);
        }
    }

    /** USERS_PAGE users from the index that max_id gives; next_max_id names the next page. */
    private void page(HttpExchange exchange, List<Long> pks, String maxId) throws IOException {
        int from = maxId == null ? 0 : Integer.parseInt(maxId);
        JsonArray all = new JsonArray();
        pks.forEach(all::add);
        JsonObject reply = ok();
        reply.add("users", usersOf(all, from, USERS_PAGE));
        if (from + USERS_PAGE < pks.size()) {
            reply.addProperty("next_max_id", String.valueOf(from + USERS_PAGE));
        }
        reply(exchange, 200, reply);
    }

    /** COMMENTS_PAGE comments; next_max_id is JSON text whose server_cursor names the next page. */
    private void comments(HttpExchange exchange, JsonArray comments, String maxId) throws IOException {
        int from = maxId == null ? 0 : Integer.parseInt(maxId);
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(comments.size(), from + COMMENTS_PAGE); i++) {
            JsonObject comment = comments.get(i).getAsJsonObject().deepCopy();
            comment.add("user", users.get(comment.get("user").getAsLong()));
            page.add(comment);
        }
        JsonObject reply = ok();
        reply.add("comments", page);
        if (from + COMMENTS_PAGE < comments.size()) {
            JsonObject cursor = new JsonObject();
            cursor.addProperty("server_cursor", String.valueOf(from + COMMENTS_PAGE));
            reply.addProperty("next_max_id", cursor.toString());
        }
        reply(exchange, 200, reply);
    }

    private JsonArray usersOf(JsonArray pks, int from, int count) {
        JsonArray result = new JsonArray();
        for (int i = from; i < Math.min(pks.size(), from + (long) count); i++) {
            result.add(users.get(pks.get(i).getAsLong()));
        }
        return result;
    }

    private boolean own(String pk) {
        return account.get("pk").getAsString().equals(pk);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        return reply;
    }

    private static JsonObject fail(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "fail");
        reply.addProperty("message", message);
        return reply;
    }

    private void reply(HttpExchange exchange, int code, JsonObject body) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        InstagramServer server = args.length > 1 ? new InstagramServer(new FileReader(args[1])) : fromBundledData();
        port = server.start(port);
        System.out.println("Instagram stand-in on http://127.0.0.1:" + port + "/api/v1/, post pages at http://127.0.0.1:" + port + "/instagram.com/p/<code>/");
    }
}
