// Stand-in for the chat server (https://chat.example, its media origin https://media.chat.example and
// the update manifest on https://updates.example): a small working replacement with real in-memory
// state, on the JDK's HttpsServer. Runs point those names at this machine with -Djdk.net.hosts.file
// and trust its certificate with -Djavax.net.ssl.trustStore. Routes: shared/DESIGN.md.
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves HTTPS on the loopback address only and dispatches each request by its Host header: the
 * update manifest answers from Options, media goes to MediaRoutes, and the main host serves
 * accounts, conversations, sync, avatar, security, calls and wallet routes. All state sits in
 * in-memory maps guarded by this object's monitor, and route signs the caller in through
 * Request.auth before taking that lock. Handlers throw Fail, which handle turns into
 * {error:{code,message}}; any other exception becomes a 500. Changes call publish to wake the
 * members' event streams, and sync replays each user's log from an epoch-prefixed cursor.
 */
public final class ChatServer {
    static final String MAIN = "https://chat.example";
    static final String MEDIA = "https://media.chat.example";
    static final long SESSION_MS = 7L * 24 * 3600 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static ChatServer shared;

    /** Start-up settings: who is staff, and the versions the update manifest offers. */
    public static final class Options {
        public int port = 443;
        public final Set<String> staff = new HashSet<>();
        public volatile long versionCode = 4, minimumVersionCode = 1;
        public volatile String versionName = "0.3.3";
    }

    /** A failed request: its status and {error:{code,message}}. */
    static final class Fail extends RuntimeException {
        final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    static final class User {
        String id, username, displayName, password;
        long avatarRevision = 1; boolean avatarUploaded; String avatarImage = "";
        final Map<String, JSONObject> avatarOperations = new HashMap<>();
        String lastIp = ""; long lastLogin;
        final List<JSONObject> log = new ArrayList<>();
    }

    static final class Session {
        String id, token, csrf, userId, reauth = "", funds = ""; long created, expires, reauthExpires, fundsExpires;
    }

    static final class Conversation {
        String id; final List<String> members = new ArrayList<>(); final List<JSONObject> messages = new ArrayList<>();
        final Map<String, long[]> progress = new HashMap<>();
    }

    public final Options options;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    final Map<String, String> registrations = new HashMap<>();
    final Map<String, String[]> notifyTokens = new HashMap<>();
    final Map<String, List<BlockingQueue<String>>> streams = new HashMap<>();
    final String epoch = token(6);
    long nextUser = 1, nextConversation = 1, nextMessage = 1;
    final MediaRoutes media = new MediaRoutes(this);
    final CallRoutes calls = new CallRoutes(this);
    final WalletRoutes wallet = new WalletRoutes(this);
    private HttpsServer server;

    public ChatServer(Options options) { this.options = options; }

    /** One server for the whole JVM, started on first use. */
    public static synchronized ChatServer shared() throws Exception {
        if (shared == null) { ChatServer created = new ChatServer(new Options()); created.start(); shared = created; }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        Options options = new Options();
        for (int index = 0; index + 1 < args.length; index += 2) {
            switch (args[index]) {
                case "--staff": for (String name : args[index + 1].split(",")) options.staff.add(name); break;
                case "--port": options.port = Integer.parseInt(args[index + 1]); break;
                case "--version-code": options.versionCode = Long.parseLong(args[index + 1]); break;
                case "--minimum-version-code": options.minimumVersionCode = Long.parseLong(args[index + 1]); break;
                case "--version-name": options.versionName = args[index + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[index]);
            }
        }
        new ChatServer(options).start();
        System.out.println("stand-in chat server on port " + options.port);
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] secret = "changeit".toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore", "target/tls/server.p12"))) { keys.load(input, secret); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, secret);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), options.port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> { Thread thread = new Thread(runnable, "stand-in-server"); thread.setDaemon(true); return thread; }));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() { if (server != null) server.stop(0); }

    static String token(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte item : bytes) out.append(String.format("%02x", item & 255));
        return out.toString();
    }

    static String sha256(byte[] bytes) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(bytes)); } catch (Exception error) { throw new IllegalStateException(error); }
    }

    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try { for (int index = 0; index < pairs.length; index += 2) object.put((String) pairs[index], pairs[index + 1]); }
        catch (Exception error) { throw new IllegalArgumentException(error); }
        return object;
    }

    /** put without the checked exception. */
    static JSONObject with(JSONObject object, String key, Object value) {
        try { return object.put(key, value); } catch (Exception error) { throw new IllegalArgumentException(error); }
    }

    static Fail fail(int status, String code, String message) { return new Fail(status, code, message); }

    /** One request: its origin (by Host), method, path, query and JSON body, and its session once checked. */
    final class Request {
        final HttpExchange exchange; final String host, method, path; final Map<String, String> query = new HashMap<>();
        byte[] raw = new byte[0]; JSONObject body = new JSONObject(); Session session; User user;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            try (InputStream input = exchange.getRequestBody(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
                raw = output.toByteArray();
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (raw.length > 0 && type != null && type.startsWith("application/json")) {
                try { body = new JSONObject(new String(raw, StandardCharsets.UTF_8)); } catch (Exception error) { throw fail(400, "INPUT_INVALID", "请求内容无效"); }
            }
        }

        String header(String name) { String value = exchange.getRequestHeaders().getFirst(name); return value == null ? "" : value; }
        String text(String name) { return body.optString(name, ""); }
        String param(String name) { String value = query.get(name); return value == null ? "" : value; }
        boolean write() { return !method.equals("GET") && !method.equals("HEAD"); }

        /** The signed-in user; writes also need this origin and the session's CSRF token. */
        User auth() {
            String cookie = "";
            for (String part : header("Cookie").split(";")) if (part.trim().startsWith("chat_session=")) cookie = part.trim().substring(13);
            Session found = null;
            synchronized (ChatServer.this) {
                for (Session item : sessions.values()) if (item.token.equals(cookie) && item.expires > System.currentTimeMillis()) found = item;
                if (found == null) throw fail(401, "LOGIN_REQUIRED", "请先登录");
                if (write() && (!MAIN.equals(header("Origin")) || !found.csrf.equals(header("X-CSRF-Token")))) throw fail(403, "CSRF_REJECTED", "请求来源未确认");
                session = found;
                user = users.get(found.userId);
                return user;
            }
        }

        boolean reauthed() { return session != null && !session.reauth.isEmpty() && session.reauth.equals(header("X-Reauth-Token")) && session.reauthExpires > System.currentTimeMillis(); }
        boolean fundsVerified() { return reauthed() && !session.funds.isEmpty() && session.funds.equals(header("X-Funds-Token")) && session.fundsExpires > System.currentTimeMillis(); }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            if (request.path.equals("/api/events") && request.host.equals("chat.example")) { events(request); return; }
            JSONObject reply = route(request);
            if (reply != null) respond(exchange, 200, reply);
        } catch (Fail error) {
            respond(exchange, error.status, json("error", json("code", error.code, "message", error.getMessage())));
        } catch (Exception error) {
            respond(exchange, 500, json("error", json("code", "SERVER_ERROR", "message", "服务暂不可用")));
        } finally {
            exchange.close();
        }
    }

    static void respond(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private JSONObject route(Request request) throws Exception {
        String path = request.path;
        if (request.host.equals("updates.example")) {
            if (!path.equals("/android/wechat/update.json")) throw fail(404, "NOT_FOUND", "未找到");
            return json("versionCode", options.versionCode, "versionName", options.versionName,
                    "minimumVersionCode", options.minimumVersionCode, "apk", "https://app.example/android/wechat/app.apk");
        }
        if (request.host.equals("media.chat.example")) return media.route(request);
        if (!request.host.equals("chat.example")) throw fail(404, "NOT_FOUND", "未找到");
        if (path.equals("/api/auth/register") && request.method.equals("POST")) return register(request);
        if (path.equals("/api/auth/login") && request.method.equals("POST")) return login(request);
        if (path.equals("/api/calls/notifications/pending")) return calls.pending(request);
        User user = request.auth();
        synchronized (this) {
            if (path.equals("/api/auth/logout")) { sessions.remove(request.session.id); return json("ok", true); }
            if (path.equals("/api/session")) return json("user", view(user), "csrfToken", request.session.csrf);
            if (path.equals("/api/bootstrap")) return bootstrap(request);
            if (path.equals("/api/contacts")) return contacts(user);
            if (path.equals("/api/conversations") && request.method.equals("POST")) return json("conversation", view(direct(user, request.text("username")), user));
            if (path.startsWith("/api/conversations/")) return conversationRoute(request, user);
            if (path.equals("/api/sync")) return sync(user, request.param("cursor"));
            if (path.startsWith("/api/profile/avatar")) return avatar(request, user);
            if (path.startsWith("/api/security/")) return security(request, user);
            if (path.equals("/api/media/access")) return media.access(request, user);
            if (path.startsWith("/api/plugins/calls") || path.equals("/api/calls/notifications/register")) return calls.route(request, user);
            if (path.startsWith("/api/plugins/wallet-redpacket/")) return wallet.route(request, user);
        }
        throw fail(404, "NOT_FOUND", "未找到");
    }

    // ---- Accounts and sessions ----

    static boolean username(String value) { return value != null && value.matches("[A-Za-z][A-Za-z0-9_]{2,31}"); }

    private JSONObject register(Request request) throws IOException {
        String name = request.text("username").trim(), shown = request.text("displayName").trim(), password = request.text("password"), id = request.text("registrationRequestId");
        if (!username(name)) throw fail(400, "USERNAME_INVALID", "账号须为3到32位字母、数字或下划线，并以字母开头");
        if (shown.isEmpty() || shown.codePointCount(0, shown.length()) > 48) throw fail(400, "DISPLAY_NAME_INVALID", "显示名称须为1到48个字符");
        if (password.length() < 6 || password.length() > 128) throw fail(400, "PASSWORD_INVALID", "密码须为6到128个字符");
        if (!id.matches("[A-Za-z0-9_-]{8,100}")) throw fail(400, "REGISTRATION_ID_INVALID", "注册编号无效");
        User user;
        synchronized (this) {
            user = users.get(registrations.get(id));
            if (user == null) {
                if (find(name) != null) throw fail(409, "USERNAME_TAKEN", "该账号已被使用");
                user = new User();
                user.id = "u" + nextUser++; user.username = name; user.displayName = shown; user.password = password;
                users.put(user.id, user);
                registrations.put(id, user.id);
            } else if (!user.password.equals(password)) throw fail(401, "INVALID_LOGIN", "账号或密码错误");
        }
        return with(signedIn(request, user), "registrationRequestId", id);
    }

    private JSONObject login(Request request) throws IOException {
        User user;
        synchronized (this) {
            user = find(request.text("username").trim());
            if (user == null || !user.password.equals(request.text("password"))) throw fail(401, "INVALID_LOGIN", "账号或密码错误");
        }
        return signedIn(request, user);
    }

    /** A new session: its cookie in Set-Cookie, its CSRF token in the body; the login address is recorded. */
    private JSONObject signedIn(Request request, User user) {
        Session session = new Session();
        synchronized (this) {
            session.id = token(9); session.token = token(32); session.csrf = token(32); session.userId = user.id;
            session.created = System.currentTimeMillis(); session.expires = session.created + SESSION_MS;
            sessions.put(session.id, session);
            user.lastIp = request.exchange.getRemoteAddress().getAddress().getHostAddress();
            user.lastLogin = session.created;
            request.exchange.getResponseHeaders().add("Set-Cookie", "chat_session=" + session.token + "; Path=/; Max-Age=" + SESSION_MS / 1000 + "; Secure; HttpOnly; SameSite=Lax");
            return json("user", view(user), "csrfToken", session.csrf);
        }
    }

    synchronized User find(String username) {
        for (User user : users.values()) if (user.username.equalsIgnoreCase(username)) return user;
        return null;
    }

    JSONObject avatarProfile(User user) {
        return json("kind", "user", "id", user.id, "revision", user.avatarRevision, "uploaded", user.avatarUploaded);
    }

    JSONObject view(User user) {
        JSONObject out = json("id", user.id, "username", user.username, "displayName", user.displayName, "avatarProfile", avatarProfile(user));
        return options.staff.contains(user.username) ? with(out, "staffCapabilities", json("peerOrigin", true)) : out;
    }

    private JSONObject bootstrap(Request request) {
        JSONArray list = new JSONArray();
        for (Conversation conversation : conversations.values()) if (conversation.members.contains(request.user.id)) list.put(view(conversation, request.user));
        return json("user", view(request.user), "csrfToken", request.session.csrf, "app", json("mediaOrigin", MEDIA), "conversations", list);
    }

    private JSONObject contacts(User me) {
        JSONArray list = new JSONArray();
        for (User user : users.values()) if (user != me) list.put(json("id", user.id, "username", user.username, "displayName", user.displayName));
        return json("contacts", list);
    }

    // ---- Conversations and messages ----

    Conversation direct(User me, String username) {
        User peer = find(username.trim());
        if (peer == null) throw fail(404, "USER_NOT_FOUND", "找不到该账号");
        if (peer == me) throw fail(400, "SELF_CHAT", "不能和自己聊天");
        for (Conversation conversation : conversations.values()) if (conversation.members.contains(me.id) && conversation.members.contains(peer.id)) return conversation;
        Conversation conversation = new Conversation();
        conversation.id = "c" + nextConversation++;
        conversation.members.add(me.id);
        conversation.members.add(peer.id);
        conversations.put(conversation.id, conversation);
        return conversation;
    }

    Conversation member(String id, User user) {
        Conversation conversation = conversations.get(id);
        if (conversation == null || !conversation.members.contains(user.id)) throw fail(404, "CONVERSATION_NOT_FOUND", "会话不存在");
        return conversation;
    }

    User peer(Conversation conversation, User user) {
        for (String id : conversation.members) if (!id.equals(user.id)) return users.get(id);
        return user;
    }

    JSONObject view(Conversation conversation, User user) {
        User peer = peer(conversation, user);
        long read = conversation.progress.getOrDefault(user.id, new long[2])[1];
        int unread = 0;
        for (JSONObject message : conversation.messages) if (!message.optString("senderId").equals(user.id) && message.optLong("id") > read) unread++;
        JSONObject out = json("id", conversation.id, "type", "direct", "name", peer.displayName, "peerId", peer.id, "peerUsername", peer.username, "unreadCount", unread);
        return conversation.messages.isEmpty() ? out : with(out, "lastMessage", conversation.messages.get(conversation.messages.size() - 1));
    }

    private JSONObject conversationRoute(Request request, User user) throws Exception {
        String[] parts = request.path.split("/");
        if (parts.length != 5) throw fail(404, "NOT_FOUND", "未找到");
        Conversation conversation = member(URLDecoder.decode(parts[3], StandardCharsets.UTF_8), user);
        switch (parts[4]) {
            case "messages":
                if (request.method.equals("POST")) return json("message", post(conversation, user, request.text("body"), request.text("clientMessageId"), request.body.optLong("replyToId", 0)));
                long before = request.query.containsKey("before") && !request.param("before").isEmpty() ? Long.parseLong(request.param("before")) : Long.MAX_VALUE;
                int limit = Math.max(1, Math.min(150, request.query.containsKey("limit") ? Integer.parseInt(request.param("limit")) : 50));
                List<JSONObject> older = new ArrayList<>();
                for (JSONObject message : conversation.messages) if (message.optLong("id") < before) older.add(message);
                return json("messages", new JSONArray(older.subList(Math.max(0, older.size() - limit), older.size())));
            case "receipts": {
                long[] marks = conversation.progress.computeIfAbsent(user.id, key -> new long[2]);
                long newest = conversation.messages.isEmpty() ? 0 : conversation.messages.get(conversation.messages.size() - 1).optLong("id");
                marks[0] = Math.max(marks[0], Math.min(newest, request.body.optLong("deliveredThrough")));
                marks[1] = Math.max(marks[1], Math.min(newest, request.body.optLong("readThrough")));
                publish(user.id);
                return json("progress", json("deliveredThrough", marks[0], "readThrough", marks[1]));
            }
            case "members": {
                JSONArray list = new JSONArray();
                for (String id : conversation.members) { User item = users.get(id); list.put(json("id", item.id, "username", item.username, "displayName", item.displayName)); }
                return json("members", list);
            }
            case "peer-origin": {
                if (!options.staff.contains(user.username)) throw fail(403, "STAFF_ONLY", "仅管理员可查看");
                User peer = peer(conversation, user);
                boolean local = peer.lastIp.isEmpty() || InetAddress.getByName(peer.lastIp).isLoopbackAddress() || InetAddress.getByName(peer.lastIp).isSiteLocalAddress();
                return json("ip", peer.lastIp.isEmpty() ? JSONObject.NULL : peer.lastIp, "city", JSONObject.NULL,
                        "location", json("status", local ? "not-public" : "unavailable"), "observedAt", peer.lastLogin);
            }
            default: throw fail(404, "NOT_FOUND", "未找到");
        }
    }

    /** Stores a message once per sender and clientMessageId, logs it for every member and wakes their streams. */
    JSONObject post(Conversation conversation, User user, String body, String client, long replyToId) {
        if (!client.matches("[A-Za-z0-9_-]{8,100}")) throw fail(400, "CLIENT_ID_INVALID", "消息编号无效");
        for (JSONObject message : conversation.messages)
            if (message.optString("senderId").equals(user.id) && message.optString("clientMessageId").equals(client)) return message;
        String text = body.trim();
        if (text.codePointCount(0, text.length()) < 1 || text.codePointCount(0, text.length()) > 4000) throw fail(400, "MESSAGE_INVALID", "消息不能为空，最多4000字");
        JSONObject message = json("id", nextMessage++, "conversationId", conversation.id, "senderId", user.id, "senderName", user.displayName,
                "body", text, "createdAt", Instant.now().toString(), "clientMessageId", client, "revision", 1, "revoked", false);
        if (replyToId > 0) {
            JSONObject quoted = null;
            for (JSONObject item : conversation.messages) if (item.optLong("id") == replyToId) quoted = item;
            if (quoted == null) throw fail(400, "REPLY_NOT_FOUND", "引用的消息不存在");
            message = with(message, "replyTo", json("id", quoted.optLong("id"), "senderName", quoted.optString("senderName"), "body", quoted.optString("body"), "revision", quoted.optLong("revision")));
        }
        conversation.messages.add(message);
        for (String id : conversation.members) { users.get(id).log.add(json("type", "message.created", "message", message)); publish(id); }
        return message;
    }

    /** The user's replay log: an unknown cursor gets a reset with the newest 150 messages. */
    private JSONObject sync(User user, String cursor) {
        String current = epoch + "_" + user.log.size();
        String prefix = epoch + "_";
        int from = -1;
        if (cursor.startsWith(prefix)) try { from = Integer.parseInt(cursor.substring(prefix.length())); } catch (NumberFormatException ignored) {}
        if (from < 0 || from > user.log.size()) {
            List<JSONObject> all = new ArrayList<>();
            for (Conversation conversation : conversations.values()) if (conversation.members.contains(user.id)) all.addAll(conversation.messages);
            all.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
            return json("reset", true, "messages", new JSONArray(all.subList(Math.max(0, all.size() - 150), all.size())), "cursor", current);
        }
        int to = Math.min(user.log.size(), from + 100);
        return json("events", new JSONArray(user.log.subList(from, to)), "cursor", epoch + "_" + to);
    }

    // ---- Realtime ----

    /** Wakes every open event stream of the user. */
    synchronized void publish(String userId) {
        for (BlockingQueue<String> queue : streams.getOrDefault(userId, List.of())) queue.offer(json("at", System.currentTimeMillis()).toString());
    }

    private void events(Request request) throws IOException {
        User user;
        try { user = request.auth(); } catch (Fail error) { respond(request.exchange, error.status, json("error", json("code", error.code, "message", error.getMessage()))); return; }
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        synchronized (this) { streams.computeIfAbsent(user.id, key -> new CopyOnWriteArrayList<>()).add(queue); }
        request.exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        request.exchange.getResponseHeaders().set("Cache-Control", "no-store");
        request.exchange.sendResponseHeaders(200, 0);
        try (OutputStream output = request.exchange.getResponseBody()) {
            output.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
            output.flush();
            while (true) {
                String data = queue.poll(15, TimeUnit.SECONDS);
                synchronized (this) { if (!sessions.containsKey(request.session.id)) return; }
                output.write((data == null ? ": keep-alive\n\n" : "event: update\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
        } catch (InterruptedException | IOException closed) {
            // The client went away.
        } finally {
            synchronized (this) { streams.get(user.id).remove(queue); }
        }
    }

    // ---- Profile and security ----

    private JSONObject avatar(Request request, User user) {
        if (request.method.equals("GET")) {
            JSONObject out = json("avatarProfile", avatarProfile(user));
            JSONObject operation = user.avatarOperations.get(request.param("requestId"));
            return operation == null ? out : with(out, "operation", operation);
        }
        String id = request.text("requestId");
        if (!id.matches("[A-Za-z0-9_-]{8,100}")) throw fail(400, "REQUEST_ID_INVALID", "操作编号无效");
        JSONObject done = user.avatarOperations.get(id);
        if (done != null) return json("currentAvatarProfile", avatarProfile(user), "operation", done);
        if (request.body.optLong("expectedVersion", -1) != user.avatarRevision) throw fail(409, "AVATAR_VERSION_CONFLICT", "头像已在其他设备变化");
        if (request.body.optBoolean("reset")) { user.avatarUploaded = false; user.avatarImage = ""; }
        else {
            String image = request.text("image");
            if (!image.startsWith("data:image/png;base64,")) throw fail(400, "AVATAR_INVALID", "头像须为PNG图片");
            byte[] png = Base64.getDecoder().decode(image.substring(22));
            if (png.length < 8 || png.length > 8192 || (png[0] & 255) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') throw fail(400, "AVATAR_INVALID", "头像须为8KB以内的PNG图片");
            user.avatarUploaded = true; user.avatarImage = image;
        }
        user.avatarRevision++;
        JSONObject operation = json("requestId", id, "revision", user.avatarRevision, "at", System.currentTimeMillis());
        user.avatarOperations.put(id, operation);
        return json("currentAvatarProfile", avatarProfile(user));
    }

    private JSONObject security(Request request, User user) {
        switch (request.path) {
            case "/api/security/reauth": {
                if (!user.password.equals(request.text("password"))) throw fail(401, "INVALID_LOGIN", "当前密码不正确");
                request.session.reauth = token(32);
                request.session.reauthExpires = System.currentTimeMillis() + 10 * 60_000L;
                request.session.funds = "";
                return json("ticket", request.session.reauth, "expiresAt", request.session.reauthExpires);
            }
            case "/api/security/password": {
                if (!request.reauthed()) throw fail(401, "SECURITY_REAUTH_REQUIRED", "请先验证当前密码");
                if (!user.password.equals(request.text("currentPassword"))) throw fail(400, "PASSWORD_INCORRECT", "当前密码不正确");
                String next = request.text("newPassword");
                if (next.length() < 6 || next.length() > 128) throw fail(400, "PASSWORD_INVALID", "新密码须为6到128个字符");
                user.password = next;
                request.session.reauth = "";
                return json("ok", true);
            }
            case "/api/security/sessions": {
                JSONArray list = new JSONArray();
                for (Session session : sessions.values()) if (session.userId.equals(user.id))
                    list.put(json("id", session.id, "current", session == request.session, "created", session.created));
                return json("sessions", list);
            }
            case "/api/security/sessions/revoke": {
                Session target = sessions.get(request.text("id"));
                if (target == null || !target.userId.equals(user.id)) throw fail(404, "SESSION_NOT_FOUND", "该登录设备不存在");
                sessions.remove(target.id);
                publish(user.id);
                return json("currentRevoked", target == request.session);
            }
            default: throw fail(404, "NOT_FOUND", "未找到");
        }
    }
}
