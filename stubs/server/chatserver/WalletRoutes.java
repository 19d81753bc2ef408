// Stand-in chat server, wallet part: the business actions and red packets with real money in cents.
// Check-in gives a draw, a draw gives a prize, a claimed prize credits the balance; withdrawals and
// packets debit it and claimed packets credit the claimer. A requestId makes each write idempotent.
// There are no reviewers here: an identity submission is approved as it arrives.
package chatserver;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class WalletRoutes {
    private static final String BUSINESS = "/api/plugins/wallet-redpacket/community/business";
    private static final String CASH = "/api/plugins/wallet-redpacket/cash";
    private static final long[] PRIZES = {88, 188, 520, 666};
    private static final SecureRandom RANDOM = new SecureRandom();
    private final ChatServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Packet> packets = new HashMap<>();
    private final Map<String, JSONObject> done = new HashMap<>();
    private final Map<String, Material> materials = new HashMap<>();
    private long next = 1;

    static final class Account {
        long available; String fundsPassword = ""; JSONObject recovery, identity; String lastCheckIn = ""; int chances;
        final List<JSONObject> entries = new ArrayList<>(), draws = new ArrayList<>(), collections = new ArrayList<>(), withdrawals = new ArrayList<>(), history = new ArrayList<>();
    }

    static final class Packet {
        String id, sender, conversation, greeting, kind; long amount, expires, created; int count;
        final List<Long> shares = new ArrayList<>(); final Map<String, long[]> claims = new HashMap<>(); final List<String> recipients = new ArrayList<>();
        boolean refunded;
    }

    static final class Material { String owner, hash; long size; final Map<Integer, byte[]> parts = new HashMap<>(); boolean complete; }

    WalletRoutes(ChatServer server) { this.server = server; }

    private Account account(ChatServer.User user) { return accounts.computeIfAbsent(user.id, key -> new Account()); }

    private static String today() { return Instant.now().atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString(); }

    private String id(String prefix) { return prefix + (next++) + ChatServer.token(6); }

    private void entry(Account account, String label, long amount) {
        account.available += amount;
        account.entries.add(0, ChatServer.json("label", label, "amount", amount, "created", System.currentTimeMillis()));
    }

    private static void need(boolean condition, int status, String code, String message) { if (!condition) throw ChatServer.fail(status, code, message); }

    JSONObject route(ChatServer.Request request, ChatServer.User user) {
        boolean cash = request.path.equals(CASH);
        if (!cash && !request.path.equals(BUSINESS)) throw ChatServer.fail(404, "NOT_FOUND", "未找到");
        Account account = account(user);
        if (!request.write()) return cash ? cashRead(request, user, account) : read(request, user, account);
        String requestId = request.text("requestId"), key = user.id + "|" + requestId;
        String action = request.text("action");
        boolean journaled = !requestId.isEmpty();
        if (journaled) {
            need(requestId.matches("[A-Za-z0-9_-]{8,100}"), 400, "REQUEST_ID_INVALID", "操作编号无效");
            if (done.containsKey(key)) return done.get(key);
        }
        JSONObject reply = cash ? cashWrite(request, user, account, action) : write(request, user, account, action);
        if (journaled) done.put(key, reply);
        return reply;
    }

    private JSONObject read(ChatServer.Request request, ChatServer.User user, Account account) {
        switch (request.param("action")) {
            case "overview":
                return ChatServer.json("account", ChatServer.json("unit", "CNY", "available", account.available),
                        "capabilities", ChatServer.json("identity", true, "collections", true, "withdrawals", true),
                        "identityStatus", account.identity == null ? "none" : account.identity.optString("status"));
            case "entries": return ChatServer.json("items", new JSONArray(account.entries));
            case "funds-status": {
                JSONObject out = ChatServer.json("configured", !account.fundsPassword.isEmpty(), "lockedUntil", 0);
                return account.recovery == null ? out : ChatServer.with(out, "recovery", account.recovery);
            }
            case "identity": {
                JSONObject out = ChatServer.json("capabilities", ChatServer.json("identity", true));
                return account.identity == null ? out : ChatServer.with(out, "identity", account.identity);
            }
            case "collections": {
                JSONArray items = new JSONArray();
                for (JSONObject item : account.collections) {
                    String number = item.optString("account");
                    items.put(ChatServer.json("id", item.optString("id"), "method", item.optString("method"), "label", item.optString("label"),
                            "account", number.length() > 4 ? "****" + number.substring(number.length() - 4) : number, "bank", item.optString("bank"),
                            "branch", item.optString("branch"), "version", item.optLong("version")));
                }
                return ChatServer.json("items", items);
            }
            case "collection-read": {
                need(request.fundsVerified(), 401, "FUNDS_REAUTH_REQUIRED", "请先验证资金密码");
                return ChatServer.json("collection", collection(account, request.param("id"), Long.parseLong(request.param("expectedVersion"))));
            }
            case "withdrawals": return ChatServer.json("items", new JSONArray(account.withdrawals));
            case "wheel": {
                boolean checked = today().equals(account.lastCheckIn);
                JSONArray prizes = new JSONArray();
                for (long prize : PRIZES) prizes.put(ChatServer.json("title", "现金红包", "amount", prize));
                return ChatServer.json("day", today(), "checked", checked, "remainingChances", account.chances, "dailyChances", 1, "canDraw", true,
                        "enabled", true, "ready", true, "rules", "每日签到得1次抽奖机会，中奖后领取到钱包余额", "prizes", prizes, "items", new JSONArray(account.draws));
            }
            case "activity-history": return ChatServer.json("items", new JSONArray(account.history));
            default: throw ChatServer.fail(400, "ACTION_INVALID", "操作无效");
        }
    }

    private JSONObject collection(Account account, String id, long version) {
        for (JSONObject item : account.collections) if (item.optString("id").equals(id)) {
            need(item.optLong("version") == version, 409, "VERSION_CONFLICT", "资料已变化，请刷新后重试");
            return item;
        }
        throw ChatServer.fail(404, "COLLECTION_NOT_FOUND", "提现账户不存在");
    }

    private JSONObject write(ChatServer.Request request, ChatServer.User user, Account account, String action) {
        switch (action) {
            case "checkin": {
                need(!today().equals(account.lastCheckIn), 409, "ALREADY_CHECKED_IN", "今日已签到");
                account.lastCheckIn = today();
                account.chances++;
                account.history.add(0, ChatServer.json("title", "每日签到", "detail", "获得1次抽奖机会", "created", System.currentTimeMillis()));
                return ChatServer.json("message", "签到成功，获得1次抽奖机会");
            }
            case "wheel-draw": {
                need(account.chances > 0, 409, "NO_CHANCES", "暂无抽奖次数");
                account.chances--;
                long amount = PRIZES[RANDOM.nextInt(PRIZES.length)];
                JSONObject draw = ChatServer.json("id", id("d"), "prize", "现金红包", "amount", amount, "status", "pending", "day", today(), "payoutMode", "wallet");
                account.draws.add(0, draw);
                account.history.add(0, ChatServer.json("title", "转盘抽奖", "detail", "抽中现金红包", "created", System.currentTimeMillis()));
                return ChatServer.json("draw", draw, "message", "抽中现金红包，请领取");
            }
            case "wheel-claim": {
                for (JSONObject draw : account.draws) if (draw.optString("id").equals(request.text("id"))) {
                    need("pending".equals(draw.optString("status")), 409, "PRIZE_CLAIMED", "奖品已领取");
                    ChatServer.with(draw, "status", "claimed");
                    entry(account, "转盘奖励", draw.optLong("amount"));
                    return ChatServer.json("message", "奖励已存入钱包");
                }
                throw ChatServer.fail(404, "PRIZE_NOT_FOUND", "奖品不存在");
            }
            case "funds-set": {
                need(request.reauthed(), 401, "WALLET_REAUTH_REQUIRED", "请先验证登录密码");
                need(account.fundsPassword.isEmpty(), 409, "FUNDS_PASSWORD_SET", "资金密码已设置");
                String pin = request.text("newPassword");
                need(pin.matches("[0-9]{6}") && pin.equals(request.text("confirmPassword")), 400, "FUNDS_PASSWORD_INVALID", "资金密码须为一致的6位数字");
                account.fundsPassword = pin;
                return ChatServer.json("message", "资金密码已设置");
            }
            case "funds-change": {
                need(request.reauthed(), 401, "WALLET_REAUTH_REQUIRED", "请先验证登录密码");
                need(!account.fundsPassword.isEmpty() && account.fundsPassword.equals(request.text("currentPassword")), 401, "FUNDS_PASSWORD_INCORRECT", "当前资金密码不正确");
                String pin = request.text("newPassword");
                need(pin.matches("[0-9]{6}") && pin.equals(request.text("confirmPassword")), 400, "FUNDS_PASSWORD_INVALID", "资金密码须为一致的6位数字");
                account.fundsPassword = pin;
                request.session.funds = "";
                return ChatServer.json("message", "资金密码已修改");
            }
            case "funds-verify": {
                need(request.reauthed(), 401, "WALLET_REAUTH_REQUIRED", "请先验证登录密码");
                need(!account.fundsPassword.isEmpty(), 409, "FUNDS_PASSWORD_NOT_SET", "请先设置资金密码");
                need(account.fundsPassword.equals(request.text("password")), 401, "FUNDS_PASSWORD_INCORRECT", "资金密码不正确");
                request.session.funds = ChatServer.token(32);
                request.session.fundsExpires = System.currentTimeMillis() + 10 * 60_000L;
                return ChatServer.json("ticket", request.session.funds, "expiresAt", request.session.fundsExpires);
            }
            case "funds-recover": {
                need(request.reauthed(), 401, "WALLET_REAUTH_REQUIRED", "请先验证登录密码");
                account.recovery = ChatServer.json("status", "pending", "reason", request.text("reason"), "reviewNote", "");
                return ChatServer.json("message", "恢复申请已提交");
            }
            case "identity-material-init": {
                String id = request.text("id");
                need(id.matches("[A-Za-z0-9_-]{8,100}") && request.text("hash").matches("[a-f0-9]{64}") && request.body.optLong("size") > 0, 400, "MATERIAL_INVALID", "证件照片信息无效");
                Material material = materials.get(id);
                if (material == null) { material = new Material(); material.owner = user.id; material.hash = request.text("hash"); material.size = request.body.optLong("size"); materials.put(id, material); }
                need(material.owner.equals(user.id), 409, "MATERIAL_CONFLICT", "照片编号已被使用");
                return ChatServer.json("complete", material.complete);
            }
            case "identity-material-part": {
                Material material = materials.get(request.text("id"));
                need(material != null && material.owner.equals(user.id), 404, "MATERIAL_NOT_FOUND", "证件照片不存在");
                material.parts.put(request.body.optInt("part"), Base64.getDecoder().decode(request.text("data")));
                return ChatServer.json("part", request.body.optInt("part"));
            }
            case "identity-material-complete": {
                Material material = materials.get(request.text("id"));
                need(material != null && material.owner.equals(user.id), 404, "MATERIAL_NOT_FOUND", "证件照片不存在");
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                for (int part = 0; part < material.parts.size(); part++) { byte[] piece = material.parts.get(part); need(piece != null, 409, "MATERIAL_INCOMPLETE", "证件照片不完整"); bytes.write(piece, 0, piece.length); }
                need(bytes.size() == material.size && ChatServer.sha256(bytes.toByteArray()).equals(material.hash), 409, "MATERIAL_HASH_MISMATCH", "证件照片校验未通过");
                material.complete = true;
                return ChatServer.json("complete", true);
            }
            case "identity-submit": case "identity-correction-submit": {
                need(request.body.optBoolean("consent"), 400, "CONSENT_REQUIRED", "请确认授权");
                for (String side : new String[]{"frontId", "backId"}) {
                    Material material = materials.get(request.text(side));
                    need(material != null && material.complete && material.owner.equals(user.id), 400, "MATERIAL_REQUIRED", "请上传证件正反面");
                }
                need(request.text("document").matches("[0-9]{17}[0-9X]") && !request.text("name").isEmpty(), 400, "IDENTITY_INVALID", "身份资料无效");
                long version = account.identity == null ? 1 : account.identity.optLong("version") + 1;
                String document = request.text("document");
                account.identity = ChatServer.json("name", request.text("name"), "document", document.substring(0, 3) + "***********" + document.substring(14),
                        "status", "approved", "reason", "", "version", version);
                return ChatServer.json("message", "实名资料已通过审核");
            }
            case "collection-save": {
                need(account.identity != null && "approved".equals(account.identity.optString("status")), 409, "IDENTITY_REQUIRED", "请先完成实名认证");
                need(account.identity.optString("name").equals(request.text("label")), 400, "HOLDER_MISMATCH", "收款人姓名须与已审核姓名一致");
                need(request.text("account").length() >= 5, 400, "ACCOUNT_INVALID", "收款账号无效");
                JSONObject saved = ChatServer.json("id", request.text("id").isEmpty() ? id("k") : request.text("id"), "method", request.text("method"), "label", request.text("label"),
                        "account", request.text("account"), "bank", request.text("bank"), "branch", request.text("branch"), "phone", request.text("phone"), "version", 1);
                if (!request.text("id").isEmpty()) {
                    JSONObject old = collection(account, request.text("id"), request.body.optLong("expectedVersion"));
                    account.collections.remove(old);
                    ChatServer.with(saved, "version", old.optLong("version") + 1);
                }
                account.collections.add(saved);
                return ChatServer.json("message", "提现账户已保存");
            }
            case "collection-delete": {
                account.collections.remove(collection(account, request.text("id"), request.body.optLong("expectedVersion")));
                return ChatServer.json("message", "提现账户已删除");
            }
            case "withdrawal-submit": {
                need(request.fundsVerified(), 401, "FUNDS_REAUTH_REQUIRED", "请先验证资金密码");
                long amount = request.body.optLong("amount");
                need(amount > 0 && amount <= account.available, 409, "INSUFFICIENT_BALANCE", "可用余额不足");
                JSONObject target = null;
                for (JSONObject item : account.collections) if (item.optString("id").equals(request.text("collectionId"))) target = item;
                need(target != null, 404, "COLLECTION_NOT_FOUND", "提现账户不存在");
                entry(account, "提现", -amount);
                account.withdrawals.add(0, ChatServer.json("id", id("w"), "amount", amount, "status", "pending", "created", System.currentTimeMillis(), "reason", "",
                        "collectionSnapshot", ChatServer.json("label", target.optString("label"), "account", target.optString("account"))));
                return ChatServer.json("message", "提现申请已受理");
            }
            default: throw ChatServer.fail(400, "ACTION_INVALID", "操作无效");
        }
    }

    private Packet packet(String id, ChatServer.User user) {
        Packet packet = packets.get(id);
        need(packet != null, 404, "PACKET_NOT_FOUND", "红包不存在");
        server.member(packet.conversation, user);
        if (!packet.refunded && packet.expires < System.currentTimeMillis()) {
            long left = 0;
            for (int index = packet.claims.size(); index < packet.shares.size(); index++) left += packet.shares.get(index);
            packet.refunded = true;
            if (left > 0) entry(accounts.get(packet.sender), "红包退回", left);
        }
        return packet;
    }

    private String status(Packet packet) {
        return packet.claims.size() >= packet.count ? "claimed" : packet.refunded ? "expired" : "open";
    }

    private JSONObject cashRead(ChatServer.Request request, ChatServer.User user, Account account) {
        if (request.param("action").equals("account")) return ChatServer.json("available", account.available, "account", ChatServer.json("available", account.available));
        need(request.param("action").equals("detail"), 400, "ACTION_INVALID", "操作无效");
        Packet packet = packet(request.param("id"), user);
        JSONArray recent = new JSONArray();
        for (Map.Entry<String, long[]> claim : packet.claims.entrySet())
            recent.put(ChatServer.json("mine", claim.getKey().equals(user.id), "amount", claim.getValue()[0], "created", claim.getValue()[1]));
        long[] mine = packet.claims.get(user.id);
        JSONObject view = ChatServer.json("id", packet.id, "greeting", packet.greeting, "amount", packet.amount, "count", packet.count, "claimed", packet.claims.size(),
                "expires", packet.expires, "status", status(packet), "kind", packet.kind, "recentClaims", recent);
        return ChatServer.json("packet", mine == null ? view : ChatServer.with(view, "mine", ChatServer.json("amount", mine[0])));
    }

    private JSONObject cashWrite(ChatServer.Request request, ChatServer.User user, Account account, String action) {
        if (action.equals("claim")) {
            Packet packet = packet(request.text("id"), user);
            need(!packet.sender.equals(user.id), 409, "PACKET_OWN", "不能领取自己发的红包");
            need(!packet.claims.containsKey(user.id), 409, "PACKET_CLAIMED", "已领取过该红包");
            need(status(packet).equals("open"), 409, "PACKET_CLOSED", "红包已领完或已过期");
            need(packet.recipients.isEmpty() || packet.recipients.contains(user.id), 403, "PACKET_NOT_FOR_YOU", "该红包指定了其他领取人");
            long amount = packet.shares.get(packet.claims.size());
            packet.claims.put(user.id, new long[]{amount, System.currentTimeMillis()});
            entry(account, "领取红包", amount);
            return ChatServer.json("amount", amount, "message", "红包已领取");
        }
        need(action.equals("create"), 400, "ACTION_INVALID", "操作无效");
        need(request.fundsVerified(), 401, "FUNDS_REAUTH_REQUIRED", "请先验证资金密码");
        ChatServer.Conversation conversation = server.member(request.text("conversationId"), user);
        long amount = request.body.optLong("amount");
        int count = request.body.optInt("count", 1);
        need(count >= 1 && count <= 100 && amount >= count && amount <= 1_000_000, 400, "PACKET_INVALID", "每份至少0.01元，最多100份，总额最多10000元");
        need(amount <= account.available, 409, "INSUFFICIENT_BALANCE", "可用余额不足");
        Packet packet = new Packet();
        packet.id = id("p"); packet.sender = user.id; packet.conversation = conversation.id; packet.greeting = request.text("greeting"); packet.kind = request.text("kind");
        packet.amount = amount; packet.count = count; packet.created = System.currentTimeMillis(); packet.expires = packet.created + 24 * 3600_000L;
        JSONArray recipients = request.body.optJSONArray("recipientIds");
        for (int index = 0; recipients != null && index < recipients.length(); index++) packet.recipients.add(recipients.optString(index));
        long left = amount;
        for (int index = 0; index < count; index++) {
            long share = index == count - 1 ? left : "random".equals(packet.kind) ? 1 + (long) (RANDOM.nextDouble() * (2.0 * left / (count - index) - 1)) : amount / count;
            share = Math.max(1, Math.min(share, left - (count - index - 1)));
            packet.shares.add(share);
            left -= share;
        }
        packets.put(packet.id, packet);
        entry(account, "发红包", -amount);
        return ChatServer.json("packet", ChatServer.json("id", packet.id, "amount", amount, "count", count));
    }
}
