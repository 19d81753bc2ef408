// Stand-in chat server, media part: grants on the main origin, and uploads in blocks with status,
// completion (size and SHA-256 checked), metadata, part ranges and byte-range content on the media
// origin. Bytes are kept in memory.
package chatserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaRoutes {
    static final int PART = 6000, BLOCK = 60000;
    private static final Pattern ROUTE = Pattern.compile("^/api/plugins/media/uploads(?:/([A-Za-z0-9_-]{8,100})(?:/(status|complete|range|content|blocks/(\\d+)))?)?$");
    private final ChatServer server;
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Grant> grants = new HashMap<>();

    static final class Upload {
        String id, owner, conversation, name, mime, hash; long size; boolean complete; byte[] bytes;
        final TreeMap<Integer, byte[]> blocks = new TreeMap<>();
    }

    static final class Grant { String user, scope, conversation; long expires; }

    MediaRoutes(ChatServer server) { this.server = server; }

    /** The scope a media request needs, as the client's route classifier names it. */
    private static String scope(String method, Matcher route, String createdId) {
        String id = route.group(1) == null ? createdId : route.group(1);
        boolean read = method.equals("GET") || method.equals("HEAD");
        if ("content".equals(route.group(2))) return "upload:" + id + ":content:original";
        return "upload:" + id + ":" + (read ? "read" : "write");
    }

    private boolean allowed(Upload upload, ChatServer.User user) {
        ChatServer.Conversation conversation = server.conversations.get(upload.conversation);
        return upload.owner.equals(user.id) || conversation != null && conversation.members.contains(user.id);
    }

    /** POST /api/media/access: a short-lived grant for one scope, only for members of the conversation. */
    JSONObject access(ChatServer.Request request, ChatServer.User user) {
        String path = request.text("path").replaceFirst("\\?.*$", ""), method = request.text("method"), scope = request.text("scope");
        Matcher route = ROUTE.matcher(path);
        if (!route.matches()) throw ChatServer.fail(400, "MEDIA_ROUTE_INVALID", "附件地址无效");
        String createdId = request.text("uploadId");
        if (route.group(1) == null && !createdId.matches("[A-Za-z0-9_-]{8,100}")) throw ChatServer.fail(400, "MEDIA_ROUTE_INVALID", "附件编号无效");
        if (!scope.equals(scope(method, route, createdId))) throw ChatServer.fail(403, "MEDIA_SCOPE_REJECTED", "附件授权范围不符");
        String conversation = request.text("conversationId");
        if (route.group(1) == null) {
            if (conversation.isEmpty()) throw ChatServer.fail(400, "MEDIA_CONVERSATION_REQUIRED", "请指定会话");
            server.member(conversation, user);
        } else {
            Upload upload = uploads.get(route.group(1));
            if (upload == null) throw ChatServer.fail(404, "MEDIA_NOT_FOUND", "附件不存在");
            if (!allowed(upload, user) || !conversation.isEmpty() && !conversation.equals(upload.conversation)) throw ChatServer.fail(403, "MEDIA_FORBIDDEN", "无权访问该附件");
            conversation = upload.conversation;
        }
        Grant grant = new Grant();
        grant.user = user.id; grant.scope = scope; grant.conversation = conversation; grant.expires = System.currentTimeMillis() + 5 * 60_000L;
        String token = ChatServer.token(48);
        grants.put(token, grant);
        return ChatServer.json("token", token, "expiresAt", grant.expires, "mediaOrigin", ChatServer.MEDIA, "scope", scope, "conversationId", conversation);
    }

    /** Requests on the media origin carry ?mediaAccess= and never the session cookie. */
    JSONObject route(ChatServer.Request request) throws Exception {
        Matcher route = ROUTE.matcher(request.path);
        if (!route.matches()) throw ChatServer.fail(404, "NOT_FOUND", "未找到");
        synchronized (server) {
            Grant grant = grants.get(request.param("mediaAccess"));
            String createdId = request.text("id");
            if (grant == null || grant.expires < System.currentTimeMillis() || !grant.scope.equals(scope(request.method, route, createdId)))
                throw ChatServer.fail(403, "MEDIA_ACCESS_REJECTED", "附件授权无效或已过期");
            ChatServer.User user = server.users.get(grant.user);
            if (route.group(1) == null) return create(request, user, grant);
            Upload upload = uploads.get(route.group(1));
            if (upload == null || !allowed(upload, user)) throw ChatServer.fail(404, "MEDIA_NOT_FOUND", "附件不存在");
            String action = route.group(2) == null ? "" : route.group(2);
            if (action.equals("status")) return ChatServer.json("blocks", new JSONArray(upload.blocks.keySet()), "complete", upload.complete);
            if (action.startsWith("blocks/")) return block(request, upload, Integer.parseInt(route.group(3)));
            if (action.equals("complete")) return complete(upload);
            if (!upload.complete) throw ChatServer.fail(409, "MEDIA_NOT_READY", "附件尚未上传完成");
            if (action.isEmpty()) {
                JSONObject meta = ChatServer.json("id", upload.id, "size", upload.size, "parts", (upload.size + PART - 1) / PART, "chunkBytes", PART,
                        "hash", upload.hash, "name", upload.name, "mime", upload.mime, "conversationId", upload.conversation);
                return upload.mime.startsWith("video/") ? ChatServer.with(meta, "storage", "video-file") : meta;
            }
            if (action.equals("range")) {
                int from = Integer.parseInt(request.param("from")), limit = Math.min(16, Integer.parseInt(request.param("limit")));
                JSONArray parts = new JSONArray();
                for (int part = from; part < from + limit && (long) part * PART < upload.size; part++) {
                    byte[] slice = Arrays.copyOfRange(upload.bytes, part * PART, (int) Math.min(upload.size, (long) (part + 1) * PART));
                    parts.put(ChatServer.json("part", part, "data", Base64.getEncoder().encodeToString(slice)));
                }
                return ChatServer.json("parts", parts);
            }
            content(request.exchange, upload);
            return null;
        }
    }

    private JSONObject create(ChatServer.Request request, ChatServer.User user, Grant grant) {
        String id = request.text("id"), conversation = request.text("conversationId");
        if (!conversation.equals(grant.conversation)) throw ChatServer.fail(403, "MEDIA_FORBIDDEN", "无权向该会话上传");
        server.member(conversation, user);
        long size = request.body.optLong("size");
        String mime = request.text("mime"), hash = request.text("hash"), name = request.text("name");
        if (size < 1 || size > (mime.startsWith("video/") ? 500_000_000L : 2L * 1024 * 1024) || !hash.matches("[a-f0-9]{64}") || name.isEmpty())
            throw ChatServer.fail(400, "MEDIA_INVALID", "附件信息无效");
        Upload upload = uploads.get(id);
        if (upload == null) {
            upload = new Upload();
            upload.id = id; upload.owner = user.id; upload.conversation = conversation; upload.name = name; upload.mime = mime; upload.hash = hash; upload.size = size;
            uploads.put(id, upload);
        } else if (!upload.owner.equals(user.id) || upload.size != size || !upload.hash.equals(hash)) throw ChatServer.fail(409, "MEDIA_ID_CONFLICT", "附件编号已被使用");
        return ChatServer.json("upload", ChatServer.json("id", id, "complete", upload.complete));
    }

    private JSONObject block(ChatServer.Request request, Upload upload, int index) {
        long blocks = (upload.size + BLOCK - 1) / BLOCK;
        if (upload.complete) throw ChatServer.fail(409, "MEDIA_COMPLETE", "附件已完成上传");
        if (index >= blocks || request.raw.length != Math.min(BLOCK, upload.size - (long) index * BLOCK)) throw ChatServer.fail(400, "MEDIA_BLOCK_INVALID", "附件块长度不正确");
        upload.blocks.put(index, request.raw);
        return ChatServer.json("block", index);
    }

    private JSONObject complete(Upload upload) {
        if (!upload.complete) {
            if (upload.blocks.size() != (upload.size + BLOCK - 1) / BLOCK) throw ChatServer.fail(409, "MEDIA_INCOMPLETE", "附件尚有未上传的部分");
            byte[] bytes = new byte[(int) upload.size];
            for (Map.Entry<Integer, byte[]> entry : upload.blocks.entrySet()) System.arraycopy(entry.getValue(), 0, bytes, entry.getKey() * BLOCK, entry.getValue().length);
            if (!ChatServer.sha256(bytes).equals(upload.hash)) throw ChatServer.fail(409, "MEDIA_HASH_MISMATCH", "附件内容校验未通过");
            upload.bytes = bytes;
            upload.blocks.clear();
            upload.complete = true;
        }
        return ChatServer.json("upload", ChatServer.json("id", upload.id, "complete", true));
    }

    /** The original bytes; a Range request gets 206 with its exact Content-Range. */
    private void content(HttpExchange exchange, Upload upload) throws Exception {
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = 0, to = upload.size - 1;
        int status = 200;
        if (range != null) {
            Matcher bytes = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            if (!bytes.matches()) throw ChatServer.fail(416, "RANGE_INVALID", "范围无效");
            from = Long.parseLong(bytes.group(1));
            if (!bytes.group(2).isEmpty()) to = Math.min(to, Long.parseLong(bytes.group(2)));
            if (from > to) throw ChatServer.fail(416, "RANGE_INVALID", "范围无效");
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + upload.size);
        }
        exchange.getResponseHeaders().set("Content-Type", upload.mime);
        exchange.sendResponseHeaders(status, to - from + 1);
        try (OutputStream output = exchange.getResponseBody()) { output.write(upload.bytes, (int) from, (int) (to - from + 1)); }
    }
}
