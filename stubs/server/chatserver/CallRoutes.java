// Stand-in chat server, calls part: call state between the two members of a direct conversation
// (ringing, accepted, ended), offer and answer per generation, each side's ICE candidates, and the
// notification capability that reads pending invites.
package chatserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps calls in an in-memory map keyed by the client-chosen id and answers call routes for the
 * two members of a direct conversation. Every reply comes from view, which shows the other side's
 * ICE candidates of the current generation only, plus any offer and answer. A patch checks the
 * action against the caller or callee role, moves state from ringing to accepted or ended, and
 * publishes to both members. ChatServer calls route while holding its own lock; pending is served
 * before sign-in, so it takes that lock itself. The ice-config route always returns an empty
 * server list.
 */
final class CallRoutes {
    private static final String PREFIX = "/api/plugins/calls";
    private final ChatServer server;
    private final Map<String, Call> calls = new HashMap<>();

    static final class Call {
        String id, conversation, caller, callee, kind, state = "ringing";
        int generation; boolean restartRequested; JSONObject offer, answer; long heartbeat;
        final Map<String, List<JSONObject>> ice = new HashMap<>();
    }

    CallRoutes(ChatServer server) { this.server = server; }

    private JSONObject view(Call call, ChatServer.User user) {
        String other = user.id.equals(call.caller) ? call.callee : call.caller;
        JSONArray ice = new JSONArray();
        for (JSONObject entry : call.ice.getOrDefault(other, List.of())) if (entry.optInt("generation") == call.generation) ice.put(entry);
        JSONObject out = ChatServer.json("id", call.id, "conversationId", call.conversation, "kind", call.kind, "state", call.state,
                "generation", call.generation, "restartRequested", call.restartRequested, "ice", ice);
        if (call.offer != null) out = ChatServer.with(out, "offer", call.offer);
        return call.answer != null ? ChatServer.with(out, "answer", call.answer) : out;
    }

    private JSONObject invite(Call call) {
        ChatServer.User caller = server.users.get(call.caller);
        return ChatServer.json("id", call.id, "conversation", call.conversation, "caller", call.caller, "callerName", caller.displayName, "kind", call.kind);
    }

    private JSONArray ringing(String userId) {
        JSONArray list = new JSONArray();
        for (Call call : calls.values()) if (call.callee.equals(userId) && call.state.equals("ringing")) list.put(invite(call));
        return list;
    }

    private void changed(Call call) { server.publish(call.caller); server.publish(call.callee); }

    JSONObject route(ChatServer.Request request, ChatServer.User user) {
        if (request.path.equals("/api/calls/notifications/register")) {
            String token = ChatServer.token(32);
            long expires = System.currentTimeMillis() + 15 * 60_000L;
            server.notifyTokens.put(token, new String[]{user.id, String.valueOf(expires)});
            return ChatServer.json("notifyToken", token, "expiresAt", expires);
        }
        String rest = request.path.substring(PREFIX.length());
        if (rest.equals("/create") && request.method.equals("POST")) return create(request, user);
        if (rest.equals("/incoming")) return ChatServer.json("calls", ringing(user.id));
        String[] parts = rest.split("/");
        if (parts.length < 2) throw ChatServer.fail(404, "NOT_FOUND", "未找到");
        Call call = calls.get(parts[1]);
        if (call == null) throw ChatServer.fail(404, "CALL_NOT_FOUND", "通话不存在");
        if (!user.id.equals(call.caller) && !user.id.equals(call.callee)) throw ChatServer.fail(403, "CALL_FORBIDDEN", "无权访问该通话");
        if (parts.length == 3 && parts[2].equals("ice-config"))
            return ChatServer.json("iceServers", new JSONArray(), "iceTransportPolicy", "all", "relayConfigured", false);
        if (parts.length != 2) throw ChatServer.fail(404, "NOT_FOUND", "未找到");
        if (request.method.equals("PATCH")) patch(request, user, call);
        return view(call, user);
    }

    private JSONObject create(ChatServer.Request request, ChatServer.User user) {
        String id = request.text("id"), kind = request.text("kind");
        if (!id.matches("[A-Za-z0-9_-]{8,100}") || !(kind.equals("audio") || kind.equals("video"))) throw ChatServer.fail(400, "CALL_INVALID", "通话参数无效");
        Call call = calls.get(id);
        if (call != null) {
            if (!call.caller.equals(user.id)) throw ChatServer.fail(409, "CALL_ID_CONFLICT", "通话编号已被使用");
            return view(call, user);
        }
        ChatServer.Conversation conversation = server.member(request.text("conversationId"), user);
        ChatServer.User peer = server.peer(conversation, user);
        if (!peer.id.equals(request.text("peerId")) || peer == user) throw ChatServer.fail(400, "CALL_PEER_INVALID", "通话对象不在该会话中");
        call = new Call();
        call.id = id; call.conversation = conversation.id; call.caller = user.id; call.callee = peer.id; call.kind = kind;
        calls.put(id, call);
        changed(call);
        return view(call, user);
    }

    private void patch(ChatServer.Request request, ChatServer.User user, Call call) {
        String action = request.text("action");
        boolean caller = user.id.equals(call.caller);
        if (call.state.equals("ended") && !action.equals("end") && !action.equals("failed")) throw ChatServer.fail(409, "CALL_ENDED", "通话已结束");
        int generation = request.body.optInt("generation", call.generation);
        switch (action) {
            case "offer":
                if (!caller || generation < call.generation || generation > 2) throw ChatServer.fail(409, "CALL_OFFER_REJECTED", "通话协商无效");
                if (generation > call.generation) { call.generation = generation; call.answer = null; call.restartRequested = false; }
                call.offer = request.body.optJSONObject("description");
                break;
            case "answer":
                if (caller || generation != call.generation || call.offer == null) throw ChatServer.fail(409, "CALL_ANSWER_REJECTED", "通话应答无效");
                call.answer = request.body.optJSONObject("description");
                call.state = "accepted";
                break;
            case "ice": {
                List<JSONObject> list = call.ice.computeIfAbsent(user.id, key -> new ArrayList<>());
                int seq = request.body.optInt("seq", -1);
                if (seq < 0 || seq > 31) throw ChatServer.fail(400, "CALL_ICE_INVALID", "连接候选无效");
                boolean known = false;
                for (JSONObject entry : list) known |= entry.optInt("seq") == seq;
                if (!known) list.add(ChatServer.json("generation", generation, "seq", seq, "candidate", request.body.optJSONObject("candidate")));
                break;
            }
            case "heartbeat": call.heartbeat = System.currentTimeMillis(); break;
            case "restart-request": call.restartRequested = true; break;
            case "decline": if (caller) throw ChatServer.fail(409, "CALL_DECLINE_REJECTED", "只有被叫方可以拒绝"); call.state = "ended"; break;
            case "end": case "failed": call.state = "ended"; break;
            default: throw ChatServer.fail(400, "CALL_ACTION_INVALID", "通话操作无效");
        }
        changed(call);
    }

    /** GET /api/calls/notifications/pending with X-Notify-Token: the invites still ringing for that user. */
    JSONObject pending(ChatServer.Request request) {
        synchronized (server) {
            String[] holder = server.notifyTokens.get(request.header("X-Notify-Token"));
            if (holder == null || Long.parseLong(holder[1]) < System.currentTimeMillis()) throw ChatServer.fail(401, "NOTIFY_TOKEN_INVALID", "通知授权无效或已过期");
            return ChatServer.json("calls", ringing(holder[0]));
        }
    }
}
