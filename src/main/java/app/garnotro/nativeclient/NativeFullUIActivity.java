/*
 * Hosts the whole native client in one activity. restore or sign-in leads to enter, which reads
 * the bootstrap, enrols call notifications, subscribes to realtime events and shows the chats
 * page. Every page calls state.begin and sets route, and async replies pass live, which checks
 * generation and owner, before drawing, so a reply for a page or account the user has left is
 * dropped. Store reads and writes run on the single disk executor and hop back with runOnUiThread.
 * Messages go enqueue, post, confirm, and wallet writes go journal.put, deliver,
 * journal.confirmed. A stored minimum version can block every route.
 */
package app.garnotro.nativeclient;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native UI. It creates the first commit's parts and joins them: sign-in, chats, contacts,
 * the chat page with media, calls and red packets, the 我 page with profile, security, wallet and
 * update. Store I/O runs on one disk thread; every page's async reply passes its NativeUiState
 * generation and owner before it touches the screen.
 */
public final class NativeFullUIActivity extends Activity {
    /**
     * Passed to the API client and to each store at creation.
     */
    static final String ORIGIN = "https://chat.example";
    private static final String BUSINESS = "/api/plugins/wallet-redpacket/community/business";
    /**
     * deliver compares the path with this one to route a successful packet creation to
     * cashCreated.
     */
    private static final String CASH = "/api/plugins/wallet-redpacket/cash";
    /**
     * Matched in onRequestPermissionsResult only after the capture and call handlers have declined
     * the result.
     */
    private static final int NOTIFICATION_PERMISSION = 8402;
    private static final long INCOMING_POLL_MS = 3_000L;
    /**
     * Matches a body that starts with the packet marker and captures its 8 to 100 character id.
     * cashCreated writes message bodies in this form.
     */
    private static final Pattern PACKET = Pattern.compile("^\\[人民币红包:([A-Za-z0-9_-]{8,100})\\]");
    /**
     * One thread, so store work runs in submission order. For example, an enqueue always lands
     * before a refreshChat read submitted after it.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from disk so a slow manifest fetch never delays store work. onDestroy stops it
     * with shutdownNow.
     */
    private final ExecutorService updates = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final NativeUiState state = new NativeUiState();
    /**
     * Client message ids with a post in flight. A retry of the same id is ignored until the first
     * post completes.
     */
    private final Set<String> sending = new HashSet<>();
    private NativeApiClient api;
    private NativeUi ui;
    private NativeMessageStore store;
    private NativeDraftStore drafts;
    private NativeOperationJournal journal;
    private NativeReceipts receipts;
    private NativeMessageNotifications notifications;
    private NativeChatMedia chatMedia;
    private NativeMediaViews mediaViews;
    private NativeMedia media;
    private NativeMediaCapture capture;
    private NativeCalls calls;
    private NativeAvatar avatar;
    private NativeCustomerBusiness business;
    private NativePeerOrigin peerOrigin;
    /**
     * The latest bootstrap list, with chats put in by remember moved to the front.
     */
    private JSONArray conversations = new JSONArray();
    /**
     * The conversation object of the open chat page, or null. Reference checks against it decide
     * whether late results still apply.
     */
    private JSONObject chat;
    private JSONObject replyTo;
    private EditText composer;
    private TextView quote;
    private Runnable packetBack;
    /**
     * Names the current page. reloadChats, revoke and the permission result redraw only if the
     * user is still on the matching page.
     */
    private String route = "";
    /**
     * Set in onResume and onPause. It gates the incoming-call poll, read receipts and message
     * notifications.
     */
    private boolean foreground;
    /**
     * Counts remember calls. reloadChats snapshots it to find chats remembered while its request
     * was out.
     */
    private int remembered;
    /**
     * syncing and syncAgain merge realtime hints: a hint that arrives during a sync only sets
     * syncAgain, which causes one more pass when the sync ends.
     */
    private boolean syncing;
    private boolean syncAgain;
    /**
     * Once true, signIn and navigate both divert to the update page for the rest of the activity's
     * life.
     */
    private boolean updateBlocked;
    private final Runnable incomingPoll = new Runnable() {
        @Override public void run() {
            // The chain stops rescheduling once the activity is in the background.
            if (!foreground) return;
            if (api.authenticated()) calls.checkIncoming();
            main.postDelayed(this, INCOMING_POLL_MS);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = new NativeApiClient(this, ORIGIN);
        ui = new NativeUi(this);
        store = new NativeMessageStore(this, ORIGIN);
        drafts = new NativeDraftStore(this, ORIGIN);
        journal = new NativeOperationJournal(this, ORIGIN);
        receipts = new NativeReceipts(api);
        notifications = new NativeMessageNotifications(this);
        chatMedia = new NativeChatMedia(this, api);
        // Set before any chat is drawn, so message rows can use it for previews.
        ui.mediaPreview = chatMedia;
        mediaViews = new NativeMediaViews(this, api);
        // A finished upload is sent as an ordinary text message with no quote and no callback.
        media = new NativeMedia(this, api, (conversation, body) -> sendText(conversation, body, null, null), ui::status);
        capture = new NativeMediaCapture(this, api, media, ui::status);
        calls = new NativeCalls(this, api, new NativeCalls.Listener() {
            @Override public void onState(String text) { ui.status(text); }
            @Override public void onError(String text) { ui.status(text); }
        });
        avatar = new NativeAvatar(this, api, ui, state, disk);
        business = new NativeCustomerBusiness(this, api, ui, state, disk, () -> navigate("settings"), this::commit, this::navigate);
        // Read receipts are reported only while a chat is open and the activity is in the
        // foreground.
        ui.visibleMessages = through -> { if (chat != null && foreground) receipts.visible(chat.optString("id"), through, api.epoch()); };
        api.setSessionInvalidatedListener(() -> { signIn(); ui.status("登录已失效，请重新登录"); });
        ui.shell(this::navigate);
        SharedPreferences update = getSharedPreferences("app-update", MODE_PRIVATE);
        // Uses the floor stored by an earlier check, so a required update blocks startup even
        // before the network answers.
        updateBlocked = NativeUpdatePolicy.required(update.getLong("minimumVersionCode", 0), BuildConfig.VERSION_CODE);
        if (updateBlocked) updateRequired();
        else if (api.hasRememberedSession()) restore();
        else signIn();
        // An automatic check runs on every start, even when the app is already blocked.
        checkUpdate(false);
    }

    private String userId() {
        JSONObject user = api.user();
        return user == null ? null : user.optString("id");
    }

    private long ownerKey() {
        String id = userId();
        // 0 when signed out. A reply started under one account fails live after the user changes
        // account.
        return id == null ? 0 : NativeUiState.stableId(id);
    }

    private boolean live(long generation, long owner) { return state.accepts(generation, owner, ownerKey()); }

    private static String message(Throwable error) {
        // cause unwraps the error. A cause with no message gets a generic retry text.
        String text = NativeMainActivity.cause(error).getMessage();
        return text == null ? "操作未完成，请稍后重试" : text;
    }

    private static boolean unknown(Throwable error) {
        Throwable cause = NativeMainActivity.cause(error);
        // unknown marks errors where the server's outcome is not known. Sends and journaled writes
        // keep their records in that case.
        return cause instanceof NativeApiClient.ApiException && ((NativeApiClient.ApiException) cause).unknown;
    }

    // ---- Sign-in ----

    private void restore() {
        // Any navigation before the restore finishes opens a new generation, and the restore
        // result is then ignored.
        long generation = state.begin();
        ui.authenticated(false);
        ui.page(getString(R.string.app_name), null);
        ui.status("正在恢复登录…");
        api.restoreSession().whenComplete((reply, error) -> {
            if (generation != state.current()) return;
            // Enters only when the session really is authenticated. Otherwise the form is drawn
            // first and the error is shown after it.
            if (error == null && api.authenticated()) { enter(); return; }
            signIn();
            if (error != null) ui.status(message(error));
        });
    }

    private void signIn() {
        if (updateBlocked) { updateRequired(); return; }
        // Saves the draft of any open chat before the page is replaced.
        leaveChat();
        // Opens a new generation, so replies for earlier pages are dropped.
        state.begin();
        route = "signIn";
        ui.authenticated(false);
        ui.page(getString(R.string.app_name), null);
        LinearLayout form = ui.authForm();
        ui.loginBrand(form, getString(R.string.app_name));
        EditText username = ui.input(form, "账号", false, 32);
        EditText password = ui.input(form, "密码", true, 128);
        // The account name is trimmed before checking, the password is sent as typed.
        ui.formAction(form, ui.button("登录", () -> login(username.getText().toString().trim(), password.getText().toString())));
        ui.formAction(form, ui.button("注册新账号", () -> register(null)));
        // An earlier registration whose outcome was not confirmed. It is offered for resumption
        // unless its record could not be read.
        JSONObject pending = api.pendingRegistration();
        if (pending != null && pending.optBoolean("recoveryUnavailable")) ui.status("注册恢复记录暂不可读，请检查应用存储");
        else if (pending != null) ui.formAction(form, ui.button("继续注册 " + pending.optString("username"), () -> register(pending)));
    }

    private void login(String name, String password) {
        if (name.isEmpty() || password.isEmpty()) { ui.status("请填写账号和密码"); return; }
        if (!NativeAccountInput.username(name)) { ui.status("账号须为3到32位字母、数字或下划线，并以字母开头"); return; }
        // Uses the current generation rather than a new one, so leaving the form drops the reply.
        long generation = state.current();
        api.post("/api/auth/login", NativeUi.json("username", name, "password", password)).whenComplete((reply, error) -> {
            if (generation != state.current()) return;
            if (error != null) ui.status(message(error)); else enter();
        });
    }

    /** A pending registration is offered with its identity fixed, so it is sent with its original id. */
    private void register(JSONObject pending) {
        // New generation, so a late reply from the sign-in form does not enter from here.
        state.begin();
        route = "register";
        ui.page("注册新账号", this::signIn);
        LinearLayout form = ui.authForm();
        ui.loginBrand(form, "注册新账号");
        EditText username = ui.input(form, "账号", false, 32);
        EditText display = ui.input(form, "显示名称", false, 48);
        EditText password = ui.input(form, "密码", true, 128);
        EditText invite = ui.input(form, "邀请码", false, 80);
        if (pending != null) {
            username.setText(pending.optString("username"));
            display.setText(pending.optString("displayName"));
            invite.setText(pending.optString("inviteCode"));
            // Locked so the retried registration carries the same identity as its request id.
            for (EditText field : new EditText[]{username, display, invite}) field.setEnabled(false);
            ui.status("上次注册结果尚未确认，请输入密码按原编号继续");
        }
        ui.formAction(form, ui.button("提交注册", () -> {
            String name = username.getText().toString().trim(), shown = display.getText().toString().trim(), secret = password.getText().toString();
            if (name.isEmpty() || shown.isEmpty() || secret.isEmpty()) { ui.status("请填写账号、显示名称和密码"); return; }
            if (!NativeAccountInput.username(name)) { ui.status("账号须为3到32位字母、数字或下划线，并以字母开头"); return; }
            // A null value leaves the key out, so a new registration gets a fresh id from the store.
            JSONObject body = NativeUi.json("username", name, "displayName", shown, "password", secret, "inviteCode", invite.getText().toString().trim(),
                    "registrationRequestId", pending == null ? null : pending.optString("registrationRequestId"));
            // The reply is applied only if the user is still on this registration page.
            long generation = state.current();
            api.post("/api/auth/register", body).whenComplete((reply, error) -> {
                if (generation != state.current()) return;
                if (error != null) ui.status(message(error)); else enter();
            });
        }));
        ui.formAction(form, ui.button("返回登录", this::signIn));
    }

    /** After sign-in: bootstrap, realtime, then the chats tab. */
    private void enter() {
        // Any page opened before the bootstrap returns makes this reply stale, and it is dropped.
        long generation = state.begin();
        route = "loading";
        ui.authenticated(true);
        ui.page(getString(R.string.app_name), null);
        ui.status("正在读取会话…");
        api.get("/api/bootstrap").whenComplete((reply, error) -> {
            if (generation != state.current()) return;
            if (error != null) { ui.status(message(error)); return; }
            conversations = NativeUi.array(reply, "conversations");
            // The watch starts only if the server accepted the registration call. A refusal leaves
            // no notification watch.
            api.post("/api/calls/notifications/register", new JSONObject()).whenComplete((enrolled, refused) -> { if (refused == null) NativeCallNotificationService.enroll(this, api); });
            // Realtime events are treated only as hints to run sync.
            api.subscribeEvents(this::sync);
            navigate("chats");
            // The first pull starts right after the chats page is drawn.
            sync();
        });
    }

    private void navigate(String target) {
        if (updateBlocked) { updateRequired(); return; }
        if (!api.authenticated()) { signIn(); return; }
        // Saves the open chat's draft and clears chat state before any other page is drawn.
        leaveChat();
        switch (target) {
            case "contacts": contacts(); break;
            case "new": newChat(); break;
            case "settings": settings(); break;
            case "activityHistory": activityHistory(); break;
            // Check-in is sent at once as a journaled write, without opening a page.
            case "checkin": commit(BUSINESS, NativeUi.json("action", "checkin")); break;
            // Any other target, including chats, shows the chats list.
            default: chats();
        }
    }

    // ---- Chats, contacts, new chat ----

    private void chats() {
        // Redraws from the conversations held in memory. Fresh data comes from reloadChats.
        state.begin();
        route = "chats";
        ui.page(getString(R.string.app_name), null);
        ui.conversationActions(() -> navigate("contacts"), this::reloadChats);
        ui.list(conversations, "name", "peerUsername", this::openChat);
    }

    private void reloadChats() {
        // Uses the current generation, not a new one. The owner key ties the reply to the account
        // that asked.
        long generation = state.current(), owner = ownerKey();
        int mark = remembered;
        api.get("/api/bootstrap").whenComplete((reply, error) -> {
            // An error is shown only if its page is still live. A successful reply is applied
            // whenever the account is unchanged.
            if (error != null) { if (live(generation, owner)) ui.status(message(error)); return; }
            if (owner != ownerKey()) return;
            // With mark 2 and remembered now 4, two chats were remembered during the request. They
            // stand at latest[0] and latest[1] and are remembered again in reverse order, so
            // latest[0] ends up first once more.
            JSONArray latest = conversations;
            conversations = NativeUi.array(reply, "conversations");
            // Chats remembered after this request went out stand first in latest; the older reply does not drop them.
            for (int index = Math.min(remembered - mark, latest.length()) - 1; index >= 0; index--) remember(latest.optJSONObject(index));
            // Fresh data is shown on whichever chats page is open now, also one opened meanwhile.
            if (route.equals("chats")) chats();
        });
    }

    private void contacts() {
        // The owner key is taken when the page opens, so a reply after an account change is
        // dropped.
        long generation = state.begin(), owner = ownerKey();
        route = "contacts";
        ui.page("通讯录", null);
        ui.status("正在读取联系人…");
        api.get("/api/contacts").whenComplete((reply, error) -> {
            if (!live(generation, owner)) return;
            if (error != null) { ui.status(message(error)); return; }
            ui.status("");
            // Tapping a contact opens or creates the direct chat by username.
            ui.list(NativeUi.array(reply, "contacts"), "displayName", "username", contact -> startChat(contact.optString("username")));
        });
    }

    private void newChat() {
        state.begin();
        route = "new";
        ui.page("新建聊天", () -> navigate("chats"));
        LinearLayout form = ui.scroll();
        EditText name = ui.input(form, "对方账号", false, 32);
        form.addView(ui.button("开始聊天", () -> startChat(name.getText().toString().trim())));
    }

    private void startChat(String username) {
        // Only emptiness is checked here. The account-name format is left to the server.
        if (username.isEmpty()) { ui.status("请填写对方账号"); return; }
        long generation = state.current(), owner = ownerKey();
        api.post("/api/conversations", NativeUi.json("username", username)).whenComplete((reply, error) -> {
            if (!live(generation, owner)) return;
            if (error != null) { ui.status(message(error)); return; }
            JSONObject conversation = reply.optJSONObject("conversation");
            if (conversation == null) { ui.status("会话未返回，请刷新后重试"); return; }
            // Remembered before opening, so the new chat leads the list when the user goes back.
            remember(conversation);
            openChat(conversation);
        });
    }

    /**
     * Moves the chat to the front and drops any other entry with the same id. [A, B, C] with B
     * gives [B, A, C].
     */
    private void remember(JSONObject conversation) {
        remembered++;
        JSONArray next = new JSONArray().put(conversation);
        for (int index = 0; index < conversations.length(); index++) {
            JSONObject item = conversations.optJSONObject(index);
            if (item != null && !item.optString("id").equals(conversation.optString("id"))) next.put(item);
        }
        conversations = next;
    }

    /**
     * Linear search by id. Returns null when the chat is not in the list.
     */
    private JSONObject conversation(String id) {
        for (int index = 0; index < conversations.length(); index++) {
            JSONObject item = conversations.optJSONObject(index);
            if (item != null && item.optString("id").equals(id)) return item;
        }
        return null;
    }

    // ---- The chat page ----

    private void openChat(JSONObject conversation) {
        // Saves the previous chat's draft before this chat replaces it.
        leaveChat();
        long generation = state.begin(), owner = ownerKey();
        String me = userId(), id = conversation.optString("id");
        route = "chat";
        chat = conversation;
        ui.page(conversation.optString("name", "聊天"), () -> navigate("chats"));
        ui.chatActions(this::chatMore, "direct".equals(conversation.optString("type")) ? this::chooseCall : null);
        // The supplier checks object identity, so the attachment stays active only while this
        // exact conversation object is open.
        peerOrigin = NativePeerOrigin.attach(this, api, ui, conversation, () -> chat == conversation);
        // An empty list is drawn first. Cached rows and then the server page replace it.
        ui.messages(new JSONArray(), me, this::openMessage, this::messageMenu);
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.addView(ui.button("拍照", () -> capture.capture(id, false)));
        toolbar.addView(ui.button("录像", () -> capture.capture(id, true)));
        toolbar.addView(ui.button("图片/文件", () -> media.pick(id)));
        ui.toolbar(toolbar);
        ui.content.addView(toolbar);
        quote = ui.text("", 12);
        quote.setTextColor(0xFF667A6B);
        quote.setContentDescription("取消引用");
        quote.setOnClickListener(view -> { replyTo = null; showQuote(); });
        ui.content.addView(quote);
        LinearLayout row = new LinearLayout(this);
        EditText field = new EditText(this);
        field.setHint("输入消息");
        field.setContentDescription("输入消息");
        row.addView(field, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(ui.button("发送", this::send), new LinearLayout.LayoutParams(-2, -2));
        ui.composerStyle(row, field);
        ui.content.addView(row);
        composer = field;
        showQuote();
        // Cache, draft and quote are read on the disk thread. Each read falls back on its own if
        // it fails.
        disk.execute(() -> {
            JSONArray cached = null; String draft = ""; JSONObject reply = null;
            try { cached = shown(me, id); } catch (Exception ignored) {}
            try { draft = drafts.read(me, id); reply = drafts.readReply(me, id); } catch (Exception ignored) {}
            JSONArray rows = cached; String text = draft; JSONObject quoted = reply;
            runOnUiThread(() -> {
                if (!live(generation, owner)) return;
                if (rows != null) ui.updateMessages(rows);
                // The draft never overwrites text typed while the disk read was running.
                if (field.getText().length() == 0) field.setText(text);
                replyTo = quoted;
                showQuote();
                // The network page is requested only after the cached rows are shown.
                load(generation, owner, me, id);
            });
        });
    }

    private void load(long generation, long owner, String me, String id) {
        // The session epoch is passed with the request. The reply still has to pass live.
        api.get("/api/conversations/" + NativeMainActivity.enc(id) + "/messages?limit=50", api.epoch()).whenComplete((reply, error) -> {
            if (!live(generation, owner)) return;
            if (error != null) { ui.status(message(error)); return; }
            JSONArray page = NativeUi.array(reply, "messages");
            // Delivery receipts are sent for the fetched page before it is merged.
            receipts.delivered(id, page, api.epoch());
            disk.execute(() -> {
                // A merge failure is reported, but refreshChat still runs and shows whatever the
                // cache holds.
                try { store.merge(me, id, page); } catch (Exception error2) { runOnUiThread(() -> { if (live(generation, owner)) ui.status("本机消息缓存暂不可用"); }); }
                refreshChat();
            });
        });
    }

    /** The cached page of the conversation, then its unconfirmed sends marked as pending. */
    private JSONArray shown(String me, String id) throws Exception {
        // If the cache holds client ids {a, b} and the pending list holds a and c for this chat,
        // only c is appended. It is a copy, marked as pending.
        JSONArray rows = store.messages(me, id, NativeMessageStore.WINDOW);
        Set<String> confirmed = new HashSet<>();
        for (int index = 0; index < rows.length(); index++) confirmed.add(rows.getJSONObject(index).optString("clientMessageId"));
        JSONArray pending = store.pending(me);
        JSONObject user = api.user();
        for (int index = 0; index < pending.length(); index++) {
            JSONObject item = new JSONObject(pending.getJSONObject(index).toString());
            if (!id.equals(item.optString("conversationId")) || confirmed.contains(item.optString("clientMessageId"))) continue;
            // Sender fields are filled in so pending rows draw as the user's own messages.
            rows.put(item.put("senderId", me).put("senderName", user == null ? "我" : user.optString("displayName")).put("localStatus", "pending"));
        }
        return rows;
    }

    /** Re-reads the open chat from the store; callable from any thread. */
    private void refreshChat() {
        // chat and the user are read on the main thread, the store on disk, and the result is
        // drawn back on main.
        runOnUiThread(() -> {
            JSONObject open = chat;
            String me = userId();
            if (open == null || me == null) return;
            long generation = state.current(), owner = ownerKey();
            String id = open.optString("id");
            disk.execute(() -> {
                try {
                    JSONArray rows = shown(me, id);
                    // Dropped if the page or account changed, or a different chat object is now
                    // open.
                    runOnUiThread(() -> { if (live(generation, owner) && chat == open) ui.updateMessages(rows); });
                } catch (Exception ignored) {
                }
            });
        });
    }

    private void showQuote() {
        if (quote == null) return;
        quote.setText(replyTo == null ? "" : "回复 " + replyTo.optString("senderName") + "：" + replyTo.optString("body") + "  ✕");
        quote.setVisibility(replyTo == null ? View.GONE : View.VISIBLE);
    }

    private void leaveChat() {
        keepDraft();
        if (peerOrigin != null) { peerOrigin.close(); peerOrigin = null; }
        // Clears every per-chat reference, so late callbacks that compare with chat or composer do
        // nothing.
        chat = null; composer = null; quote = null; replyTo = null;
    }

    /** Saves the open chat's composer text and quote as its draft. */
    private void keepDraft() {
        if (chat != null && composer != null) saveDraft(chat.optString("id"), composer.getText().toString(), replyTo);
    }

    private void saveDraft(String conversation, String text, JSONObject reply) {
        String me = userId();
        if (me == null) return;
        // The save runs on the disk thread, and its failures are dropped.
        disk.execute(() -> { try { drafts.save(me, conversation, text, reply); } catch (Exception ignored) {} });
    }

    private void send() {
        if (chat == null || composer == null) return;
        String id = chat.optString("id");
        EditText field = composer;
        sendText(id, field.getText().toString(), replyTo == null ? null : replyTo.optLong("id"), () -> {
            // If the user left or switched chat before the enqueue finished, the new composer is
            // left as it is. The old chat's draft is still cleared.
            if (composer == field) { field.setText(""); replyTo = null; showQuote(); }
            saveDraft(id, "", null);
        });
    }

    /** Enqueues in the store, then posts with the record's clientMessageId; onQueued runs once it is durable. */
    private void sendText(String conversation, String text, Long replyToId, Runnable onQueued) {
        String me = userId();
        // Signed out: nothing is queued and no notice is shown.
        if (me == null) return;
        disk.execute(() -> {
            try {
                // The store validates the text. An IllegalArgumentException from it is shown as
                // the empty-or-too-long notice.
                JSONObject item = store.enqueue(me, conversation, text, replyToId);
                runOnUiThread(() -> {
                    if (onQueued != null) onQueued.run();
                    refreshChat();
                    // The pending row is drawn first, then the post starts.
                    post(item);
                });
            } catch (IllegalArgumentException error) {
                runOnUiThread(() -> ui.status("消息不能为空，最多4000字"));
            } catch (Exception error) {
                runOnUiThread(() -> ui.status(message(error)));
            }
        });
    }

    private void post(JSONObject item) {
        String me = item.optString("owner"), conversation = item.optString("conversationId"), client = item.optString("clientMessageId");
        // Ignores a second post of the same client id while one is in flight.
        if (!sending.add(client)) return;
        long epoch = api.epoch();
        // The reply id key is left out when the record has none.
        JSONObject body = NativeUi.json("body", item.optString("body"), "clientMessageId", client, "replyToId", item.has("replyToId") ? item.optLong("replyToId") : null);
        api.post("/api/conversations/" + NativeMainActivity.enc(conversation) + "/messages", body, epoch).whenComplete((reply, error) -> {
            sending.remove(client);
            // After a session change the result is dropped and the record stays pending in the
            // store.
            if (epoch != api.epoch()) return;
            if (error != null) {
                // An unknown outcome and a definite failure both leave the record pending, and
                // both point to long-press retry.
                ui.status(unknown(error) ? "发送结果待确认，长按消息可重试" : message(error) + "；长按消息可重试");
                refreshChat();
                return;
            }
            JSONObject message = reply.optJSONObject("message");
            ui.status("");
            disk.execute(() -> {
                // Replaces the pending record with the server's message. If this fails, the row
                // stays pending.
                try { store.confirm(me, conversation, client, message); } catch (Exception ignored) {}
                refreshChat();
            });
        });
    }

    /** Long press: retry a pending send, or quote the message as a reply. */
    private void messageMenu(JSONObject item) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Only rows added by shown carry localStatus, so retry is offered only for unconfirmed
        // sends.
        if (!item.optString("localStatus").isEmpty()) { labels.add("重试发送"); actions.add(() -> post(item)); }
        // Only server-stored messages with a positive id that are not revoked can be quoted.
        if (item.optLong("id") > 0 && !item.optBoolean("revoked")) {
            labels.add("引用回复");
            actions.add(() -> {
                String body = NativeMessageText.display(item.optString("body"));
                // The quoted body is capped at 300 characters: a 450-character body keeps its
                // first 300.
                replyTo = NativeUi.json("id", item.optLong("id"), "senderName", item.optString("senderName"), "body", body.length() > 300 ? body.substring(0, 300) : body);
                showQuote();
                // The new quote is saved with the draft at once.
                keepDraft();
            });
        }
        if (labels.isEmpty()) return;
        NativeDialogs.builder(this, api).setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run()).show();
    }

    /** Tap: a media message opens the viewer, a red packet its page. */
    private void openMessage(JSONObject item) {
        String body = item.optString("body");
        String[] attachment = NativeChatMedia.attachment(body);
        // Attachments are checked first, so a media body never reaches the packet matcher.
        if (attachment != null) { mediaViews.open(attachment[0]); return; }
        Matcher packet = PACKET.matcher(body);
        // Non-packet bodies and revoked packets do nothing.
        if (!packet.find() || item.optBoolean("revoked")) return;
        JSONObject conversation = chat;
        leaveChat();
        // Kept so that a later claim through deliver returns to this chat.
        packetBack = () -> openChat(conversation);
        business.openPacket(packet.group(1), packetBack);
    }

    private void chatMore() {
        JSONObject conversation = chat;
        if (conversation == null) return;
        NativeDialogs.builder(this, api).setTitle("更多").setItems(new String[]{"发红包", "返回通话", "记录通话诊断"}, (dialog, which) -> {
            // Chat state is cleared before the cash page opens. Its back action reopens this
            // conversation.
            if (which == 0) { leaveChat(); business.openCash(conversation, () -> openChat(conversation)); }
            else if (which == 1) { if (!calls.showActive()) ui.status("当前没有进行中的通话"); }
            else { calls.recordCurrentDiagnostic(); ui.status("通话诊断已开启，结束后保存在本机"); }
        }).show();
    }

    private void chooseCall() {
        JSONObject conversation = chat;
        if (conversation == null) return;
        // The first item starts an audio call, the second a video call.
        NativeDialogs.builder(this, api).setTitle("发起通话").setItems(new String[]{"语音通话", "视频通话"}, (dialog, which) ->
                calls.start(conversation.optString("id"), conversation.optString("peerId"), conversation.optString("name", "联系人"), which == 0 ? "audio" : "video")).show();
    }

    // ---- Receiving ----

    /** Realtime hint: pulls /api/sync into the store, then refreshes the open page. */
    private void sync() {
        String me = userId();
        if (me == null) return;
        // A hint that arrives during a sync only requests one more pass.
        if (syncing) { syncAgain = true; return; }
        syncing = true;
        long epoch = api.epoch();
        disk.execute(() -> {
            // The cursor is read on the disk thread, and the fetch is then started from the main
            // thread.
            String cursor = store.cursor(me);
            runOnUiThread(() -> fetch(me, cursor, epoch));
        });
    }

    private void fetch(String me, String cursor, long epoch) {
        api.get("/api/sync?cursor=" + NativeMainActivity.enc(cursor), epoch).whenComplete((reply, error) -> {
            // On error or a session change the sync just ends. The next hint starts a new one.
            if (error != null || epoch != api.epoch()) { syncDone(); return; }
            disk.execute(() -> {
                JSONArray events = new JSONArray();
                boolean rebuild = false;
                try {
                    // A reset reply replaces the stored messages and cursor. Otherwise the events
                    // are applied in order.
                    if (reply.optBoolean("reset")) store.resetReplay(me, NativeUi.array(reply, "messages"), reply.optString("cursor"));
                    else { events = NativeUi.array(reply, "events"); store.applyReplay(me, events, reply.optString("cursor")); }
                } catch (NativeMessageStore.ReplayRebuildRequiredException unknownEvent) {
                    // The store cannot apply an event, so the whole replay is fetched again from
                    // an empty cursor.
                    rebuild = true;
                } catch (Exception ignored) {
                    // Any other failure leaves no events to notify about, but the sync still
                    // completes.
                    events = new JSONArray();
                }
                JSONArray applied = events;
                boolean reset = rebuild;
                runOnUiThread(() -> {
                    if (epoch != api.epoch()) { syncDone(); return; }
                    if (reset) { fetch(me, "", epoch); return; }
                    for (int index = 0; index < applied.length(); index++) {
                        JSONObject event = applied.optJSONObject(index), item = event.optJSONObject("message");
                        // Notifies only while in the background, and only for new messages from
                        // someone else.
                        if (!foreground && "message.created".equals(event.optString("type")) && item != null && !me.equals(item.optString("senderId")))
                            notifications.show(String.valueOf(item.optLong("id")));
                    }
                    // A batch of 100 or more events may have more after it, so the next page is
                    // fetched before the sync ends.
                    if (applied.length() >= 100) { fetch(me, reply.optString("cursor"), epoch); return; }
                    syncDone();
                    refreshChat();
                    reloadChats();
                    // Each finished sync also checks for an incoming call.
                    calls.checkIncoming();
                });
            });
        });
    }

    private void syncDone() {
        syncing = false;
        // A pending request starts exactly one more sync.
        if (syncAgain) { syncAgain = false; sync(); }
    }

    // ---- The 我 page ----

    private void settings() {
        state.begin();
        route = "settings";
        ui.page("我", null);
        LinearLayout page = ui.scroll();
        JSONObject user = api.user();
        ui.profileHeader(page, user, () -> ui.alert("个人资料", "显示名称：" + user.optString("displayName") + "\n账号：" + user.optString("username")), avatar::open);
        JSONObject picture = user.optJSONObject("avatarProfile");
        ui.row(page, "头像", picture != null && picture.optBoolean("uploaded") ? "已使用上传的头像 · 第" + picture.optLong("revision") + "版" : "默认头像", avatar::open);
        ui.section(page, "钱包");
        ui.row(page, "钱包与红包", "余额与收支记录", () -> business.open("wallet"));
        ui.row(page, "签到与转盘", "每日签到、抽奖与领奖", () -> business.open("activities"));
        ui.row(page, "实名认证", "本人资料审核", () -> business.open("identity"));
        ui.row(page, "绑定提现账户", "银行卡、支付宝或微信", () -> business.open("collections"));
        ui.row(page, "提现", "提现申请与记录", () -> business.open("withdrawals"));
        ui.row(page, "资金安全", "独立资金密码", () -> business.open("fundsSecurity"));
        ui.row(page, "待确认操作", "结果未确认的资金操作，可按原编号重试", this::operations);
        ui.section(page, "设置");
        String permission = notifications.permission();
        // Shows one of three states: granted, denied or not yet decided.
        ui.row(page, "消息通知", permission.equals("granted") ? "已开启" : permission.equals("denied") ? "已关闭，点此前往系统设置" : "尚未开启，点此允许", this::notificationSetting);
        ui.row(page, "修改登录密码", null, this::changePassword);
        ui.row(page, "登录设备", "查看并移除登录的设备", this::sessions);
        ui.row(page, "检查更新", "当前版本 " + NativeUpdatePolicy.publicVersion(BuildConfig.VERSION_NAME), () -> checkUpdate(true));
        ui.row(page, "退出登录", null, this::logout);
    }

    private void notificationSetting() {
        // The runtime prompt is used only on Android 13 or later while no decision exists.
        // Otherwise the system settings page opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && notifications.permission().equals("default")) {
            getSharedPreferences("full-ui-v1", MODE_PRIVATE).edit().putBoolean("messagePermissionAsked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION);
        } else notifications.settings();
    }

    private void changePassword() {
        state.begin();
        route = "password";
        ui.page("修改登录密码", () -> navigate("settings"));
        LinearLayout form = ui.scroll();
        EditText current = ui.input(form, "当前密码", true, 128), next = ui.input(form, "新密码", true, 128), confirm = ui.input(form, "确认新密码", true, 128);
        form.addView(ui.button("保存新密码", () -> {
            String old = current.getText().toString(), value = next.getText().toString(), again = confirm.getText().toString();
            // The fields are cleared before validation, so passwords never stay on screen.
            current.setText(""); next.setText(""); confirm.setText("");
            if (old.isEmpty() || value.isEmpty()) { ui.status("请填写当前密码和新密码"); return; }
            if (!value.equals(again)) { ui.status("两次输入的新密码不一致"); return; }
            long generation = state.current(), owner = ownerKey(), epoch = api.epoch();
            // Reauthentication runs first, and the change is posted only after it succeeds, with
            // the epoch captured at the tap.
            api.setReauthPassword(old).thenCompose(verified -> api.post("/api/security/password",
                    NativeUi.json("currentPassword", old, "newPassword", value), epoch)).whenComplete((reply, error) -> {
                if (live(generation, owner)) ui.status(error == null ? "登录密码已修改" : message(error));
            });
        }));
    }

    private void sessions() {
        long generation = state.begin(), owner = ownerKey();
        route = "sessions";
        ui.page("登录设备", () -> navigate("settings"));
        LinearLayout list = ui.scroll();
        api.get("/api/security/sessions").whenComplete((reply, error) -> {
            if (!live(generation, owner)) return;
            if (error != null) { ui.status(message(error)); return; }
            JSONArray items = NativeUi.array(reply, "sessions");
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                // Each row offers removal of its own session.
                ui.row(list, item.optBoolean("current") ? "本机（当前登录）" : "其他设备", "登录时间：" + NativeDates.format(item.optLong("created")), () -> revoke(item));
            }
        });
    }

    private void revoke(JSONObject session) {
        NativeDialogs.builder(this, api).setTitle("移除登录设备").setMessage(session.optBoolean("current") ? "移除本机后需要重新登录。" : "该设备将退出登录。")
                .setPositiveButton("移除", (dialog, which) -> api.post("/api/security/sessions/revoke", NativeUi.json("id", session.optString("id"))).whenComplete((reply, error) -> {
                    if (error != null) { ui.status(message(error)); return; }
                    // Removing this device sends the user to sign-in. Otherwise the list reloads
                    // only if the user is still on it.
                    if (reply.optBoolean("currentRevoked")) { signIn(); ui.status("本机已退出登录"); }
                    else if (route.equals("sessions")) sessions();
                })).setNegativeButton("取消", null).show();
    }

    private void logout() {
        // The local session is cleared whether the logout call succeeds or fails.
        api.post("/api/auth/logout", new JSONObject()).whenComplete((reply, error) -> {
            api.clearSession();
            notifications.clear();
            signIn();
        });
    }

    // ---- Update ----

    /** Reads the update manifest directly over HTTPS; a required version blocks the app. */
    private void checkUpdate(boolean manual) {
        // Runs on the updates thread because it is a blocking HTTPS call.
        updates.execute(() -> {
            JSONObject manifest = null;
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(BuildConfig.UPDATE_URL).openConnection();
                try {
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10_000);
                    connection.setReadTimeout(15_000);
                    // Any status other than 200, or any exception, leaves the manifest null.
                    if (connection.getResponseCode() == 200) manifest = NativeApiClient.parse(connection, 200, 65_536);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
            }
            JSONObject result = manifest;
            // Not applied once the activity is finishing.
            runOnUiThread(() -> { if (!isFinishing()) applyUpdate(result, manual); });
        });
    }

    private void applyUpdate(JSONObject manifest, boolean manual) {
        if (manifest == null) { if (manual) ui.status("暂时无法检查更新，请稍后重试"); return; }
        SharedPreferences prefs = getSharedPreferences("app-update", MODE_PRIVATE);
        // The stored floor defaults to 0. A manifest without versionCode gives latest 0.
        long floor = prefs.getLong("minimumVersionCode", 0), latest = manifest.optLong("versionCode");
        try {
            // If acceptFloor throws, the stored floor is kept and not saved again.
            floor = NativeUpdatePolicy.acceptFloor(floor, manifest.optLong("minimumVersionCode"), latest);
            prefs.edit().putLong("minimumVersionCode", floor).apply();
        } catch (IllegalArgumentException ignored) {
        }
        // Checked for automatic checks too, so a higher floor blocks the app at once.
        if (NativeUpdatePolicy.required(floor, BuildConfig.VERSION_CODE)) { updateRequired(); return; }
        // Automatic checks never show a dialog.
        if (!manual) return;
        if (!NativeUpdatePolicy.installable(latest, BuildConfig.VERSION_CODE, floor)) { ui.status("已是最新版本"); return; }
        if (!NativeOriginPolicy.apk(manifest.optString("apk"))) { ui.status("更新地址未通过校验，请从官方下载页更新"); return; }
        NativeDialogs.builder(this, api).setTitle("发现新版本 " + NativeUpdatePolicy.publicVersion(manifest.optString("versionName")))
                .setMessage("可从官方下载页获取新版本，无需卸载当前应用。")
                .setPositiveButton("下载", (dialog, which) -> NativeExternalDownload.open(this)).setNegativeButton("稍后", null).show();
    }

    private void updateRequired() {
        // Stays set for the activity's life, so every later navigation lands here.
        updateBlocked = true;
        leaveChat();
        state.begin();
        route = "update";
        ui.authenticated(false);
        ui.page("需要更新", null);
        LinearLayout form = ui.authForm();
        ui.loginBrand(form, getString(R.string.app_name));
        form.addView(ui.text("当前版本 " + BuildConfig.VERSION_NAME + " 已停止使用，请下载新版本后继续。", 15));
        ui.formAction(form, ui.button("下载新版本", () -> NativeExternalDownload.open(this)));
    }

    // ---- Wallet writes ----

    /** The journaled write: the request id is recorded before the post and dropped on a definite answer. */
    private void commit(String path, JSONObject body) {
        String me = userId();
        if (me == null) return;
        JSONObject request;
        // Works on a copy so the caller's object is untouched. An existing requestId is kept, so
        // retries reuse it. A missing one gets a new UUID.
        try { request = new JSONObject(body.toString()); if (request.optString("requestId").isEmpty()) request.put("requestId", UUID.randomUUID().toString()); }
        catch (Exception error) { return; }
        disk.execute(() -> {
            try {
                // The journal entry is written before the post. If it fails, nothing is sent.
                journal.put(me, path, request);
                runOnUiThread(() -> deliver(me, path, request));
            } catch (Exception error) {
                runOnUiThread(() -> ui.status("本机操作记录未能保存，尚未提交"));
            }
        });
    }

    private void deliver(String me, String path, JSONObject body) {
        long epoch = api.epoch();
        String id = body.optString("requestId"), action = body.optString("action");
        ui.status("正在提交…");
        api.post(path, body, epoch).whenComplete((reply, error) -> {
            // Dropped after a session change, and the journal entry stays for retry.
            if (epoch != api.epoch()) return;
            // An unknown outcome keeps the entry, so it can be retried from the pending operations
            // page with the same id.
            if (error != null && unknown(error)) { ui.status("结果尚未确认，已保留在待确认操作，可按原编号重试"); return; }
            // A successful packet creation is confirmed only after its chat message is queued, in
            // cashCreated.
            if (error == null && path.equals(CASH) && action.equals("create")) { cashCreated(me, body, reply); return; }
            // A definite answer, success or error, removes the journal entry.
            disk.execute(() -> journal.confirmed(me, id));
            if (error != null) { ui.status(message(error)); return; }
            if (action.equals("claim")) business.openPacket(body.optString("id"), packetBack);
            else {
                // Checked in order: wheel or checkin goes to activities, then funds, identity,
                // collection and withdrawal prefixes. Anything else goes to wallet.
                String section = action.startsWith("wheel") || action.equals("checkin") ? "activities" : action.startsWith("funds") ? "fundsSecurity"
                        : action.startsWith("identity") ? "identity" : action.startsWith("collection") ? "collections" : action.startsWith("withdrawal") ? "withdrawals" : "wallet";
                business.open(section);
            }
            ui.status(reply.optString("message", "已提交"));
        });
    }

    /** The packet id is recorded, the packet message is queued in the chat, then the operation is confirmed. */
    private void cashCreated(String me, JSONObject body, JSONObject reply) {
        // A reply without a packet gives an empty packet id.
        JSONObject packet = reply.optJSONObject("packet");
        String packetId = packet == null ? "" : packet.optString("id"), requestId = body.optString("requestId"), id = body.optString("conversationId");
        disk.execute(() -> {
            try {
                // The packet id is stored before the message is sent, so the pending operation
                // carries it if sending fails.
                journal.markCashNotice(me, requestId, packetId);
            } catch (Exception error) {
                runOnUiThread(() -> ui.status("红包已创建，消息尚未发送，请到待确认操作重试"));
                return;
            }
            runOnUiThread(() -> {
                // The journal entry is confirmed only when the packet message is durable in the
                // store.
                sendText(id, "[人民币红包:" + packetId + "] " + body.optString("greeting"), null, () -> disk.execute(() -> journal.confirmed(me, requestId)));
                JSONObject conversation = conversation(id);
                // The chat is opened only if it is in the current list.
                if (conversation != null) openChat(conversation);
            });
        });
    }

    private void operations() {
        long generation = state.begin(), owner = ownerKey();
        String me = userId();
        route = "operations";
        ui.page("待确认操作", () -> navigate("settings"));
        LinearLayout list = ui.scroll();
        disk.execute(() -> {
            JSONArray items;
            // A read failure leaves items null, which shows the storage notice instead of an empty
            // list.
            try { items = journal.pending(me); } catch (Exception error) { items = null; }
            JSONArray found = items;
            runOnUiThread(() -> {
                if (!live(generation, owner)) return;
                if (found == null) { ui.status("待确认操作暂不可读，请检查应用存储"); return; }
                if (found.length() == 0) ui.row(list, "待确认操作", "暂无记录", null);
                for (int index = 0; index < found.length(); index++) {
                    JSONObject operation = found.optJSONObject(index), body = operation.optJSONObject("body");
                    // Retry calls deliver with the stored body and its original requestId, without
                    // writing the journal again.
                    ui.row(list, "操作 " + body.optString("action"), "原编号 " + body.optString("requestId") + "，点此按原编号重试",
                            () -> deliver(me, operation.optString("path"), body));
                }
            });
        });
    }

    private void activityHistory() {
        long generation = state.begin(), owner = ownerKey();
        route = "activityHistory";
        ui.page("历史活动与问答", () -> business.open("activities"));
        LinearLayout list = ui.scroll();
        // The owner key is taken when the page opens, so a reply after an account change is
        // dropped.
        api.get(BUSINESS + "?action=activity-history").whenComplete((reply, error) -> {
            if (!live(generation, owner)) return;
            if (error != null) { ui.status(message(error)); return; }
            JSONArray items = NativeUi.array(reply, "items");
            if (items.length() == 0) ui.row(list, "历史活动", "暂无记录", null);
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                ui.row(list, item.optString("title"), item.optString("detail") + " · " + NativeDates.format(item.optLong("created")), null);
            }
        });
    }

    // ---- Lifecycle ----

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        // Reports the messages already on screen, now that receipts are allowed.
        ui.reportVisibleMessages();
        calls.activityVisible(true);
        // Removing first stops a second poll chain from starting on repeated resumes.
        main.removeCallbacks(incomingPoll);
        main.post(incomingPoll);
    }

    @Override protected void onPause() {
        foreground = false;
        calls.activityVisible(false);
        main.removeCallbacks(incomingPoll);
        // The draft is saved whenever the activity leaves the foreground.
        keepDraft();
        super.onPause();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The first handler that claims the request ends the dispatch. The business pages get what
        // is left.
        if (capture.onActivityResult(request, result, data) || media.onActivityResult(request, result, data)
                || mediaViews.onActivityResult(request, result, data) || avatar.onActivityResult(request, result, data)) return;
        business.onActivityResult(request, result, data);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (capture.onRequestPermissionsResult(request, permissions, results) || calls.onRequestPermissionsResult(request, permissions, results)) return;
        // The settings page is redrawn only if it is still open, so the notification row shows the
        // new state.
        if (request == NOTIFICATION_PERMISSION && route.equals("settings")) settings();
    }

    @Override protected void onDestroy() {
        leaveChat();
        main.removeCallbacks(incomingPoll);
        calls.close();
        capture.close();
        media.close();
        mediaViews.close();
        chatMedia.close();
        avatar.close();
        business.close();
        NativeDialogs.closeAll(this);
        // The API client is closed before disk shuts down, so no new network reply can queue store
        // work.
        api.close();
        updates.shutdownNow();
        disk.shutdown();
        // Waits up to one second for queued store writes before the stores are closed.
        try { disk.awaitTermination(1, TimeUnit.SECONDS); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        store.close();
        drafts.close();
        journal.close();
        super.onDestroy();
    }
}
