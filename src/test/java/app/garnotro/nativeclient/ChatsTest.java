/*
 * Tests chat behaviour end to end: each test signs up through the UI and uses Peer accounts over
 * HTTPS to send messages to the app and to read the server's stored copy. They cover receiving and
 * replying, unknown accounts and empty bodies, drafts and quotes kept across page changes,
 * notifications in the background, staff-only login details, and where the read mark lands. Three
 * tests use NativeMessageStore directly: two seed pending sends before the page opens, and one
 * feeds it replay pages to check how its cursor, its messages and its pending sends survive an
 * aborted page and a reset.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ChatsTest extends AppTest {
    /**
     * Reads up to 50 messages of the conversation as the server stored them, oldest first, as the
     * index 1 checks below rely on.
     */
    private static JSONArray messages(Peer peer, String conversation) throws Exception {
        return peer.call("GET", "/api/conversations/" + conversation + "/messages?limit=50", null).getJSONArray("messages");
    }

    @Test public void receiveAndReply() throws Exception {
        String me = name();
        NativeFullUIActivity activity = registered(me).get();
        Peer peer = new Peer(name());
        String conversation = peer.send(me, "你好，在吗").getString("conversationId");
        // The new conversation must be the only row in the list, with exactly one unread message.
        waitFor("unread chat in the list", () -> list(activity) != null && list(activity).getAdapter().getCount() == 1
                && ((JSONObject) list(activity).getAdapter().getItem(0)).optInt("unreadCount") == 1);
        openRow(activity, "id", conversation);
        waitFor("received message", () -> row(activity, "你好，在吗") != null);
        type(activity, "输入消息", "在的");
        click(activity, "发送");
        // A row exists locally before the server answers; an id above 0 means the server confirmed
        // it, since optLong gives 0 when the id is missing.
        waitFor("echo confirmed", () -> row(activity, "在的") != null && row(activity, "在的").optLong("id") > 0);
        JSONArray stored = messages(peer, conversation);
        // Index 1 because the peer's greeting is message 0.
        assertEquals("在的", stored.getJSONObject(1).getString("body"));
        // The server keeps the clientMessageId the app chose, so the app's row and the stored
        // message can be matched.
        assertEquals(row(activity, "在的").getString("clientMessageId"), stored.getJSONObject(1).getString("clientMessageId"));
    }

    @Test public void contactsAndNewChat() throws Exception {
        NativeFullUIActivity activity = registered(name()).get();
        Peer peer = new Peer(name());
        click(activity, "＋");
        // The random suffix with this prefix makes an account that was never registered.
        type(activity, "对方账号", "nobody_" + name());
        click(activity, "开始聊天");
        waitFor("server's refusal", () -> status(activity).equals("找不到该账号"));
        // Goes back from the new-chat page before switching to the contacts tab.
        click(activity, "‹");
        tab(activity, "通讯录");
        openRow(activity, "username", peer.user.getString("username"));
        String peerName = peer.user.getString("displayName");
        waitFor("direct chat page", () -> ui(activity).heading.getText().toString().equals(peerName) && showing(activity, "发送"));
        // A body of spaces only is rejected with the same status text that names the
        // 4000-character limit.
        type(activity, "输入消息", "   ");
        click(activity, "发送");
        waitFor("empty body refused", () -> status(activity).equals("消息不能为空，最多4000字"));
    }

    @Test public void draftAndQuoteAreKept() throws Exception {
        String me = name();
        NativeFullUIActivity activity = registered(me).get();
        Peer peer = new Peer(name());
        JSONObject first = peer.send(me, "明天见面吗");
        openRow(activity, "id", first.getString("conversationId"));
        waitFor("message", () -> row(activity, "明天见面吗") != null);
        messageMenu(activity, row(activity, "明天见面吗"));
        // Chooses quote-reply from the message menu, so the quote bar appears above the input.
        choose("引用回复");
        type(activity, "输入消息", "好的，十点");
        // Leaves the chat with a draft and a quote pending; both must come back when the chat is
        // reopened.
        click(activity, "‹");
        waitFor("chats tab", () -> onChats(activity));
        openRow(activity, "id", first.getString("conversationId"));
        waitFor("draft back", () -> described(activity, "输入消息") != null && ((EditText) described(activity, "输入消息")).getText().toString().equals("好的，十点"));
        // The quote bar reads "回复", the sender name, the quoted body and a close mark.
        String quote = "回复 " + first.getString("senderName") + "：明天见面吗  ✕";
        waitFor("quote back", () -> showing(activity, quote));
        click(activity, "发送");
        // Polls the server; errors thrown by the call count as "not yet".
        waitFor("reply stored", () -> { try { return messages(peer, first.getString("conversationId")).length() == 2; } catch (Exception error) { return false; } });
        // The reply sent from the restored draft points at the first message's id.
        assertEquals(first.getLong("id"), messages(peer, first.getString("conversationId")).getJSONObject(1).getJSONObject("replyTo").getLong("id"));
    }

    @Test public void notifiesWhileInBackground() throws Exception {
        String me = name();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<NativeFullUIActivity> controller = registered(me);
        NotificationManager manager = controller.get().getSystemService(NotificationManager.class);
        Peer peer = new Peer(name());
        peer.send(me, "在前台不提醒");
        waitFor("list", () -> list(controller.get()).getAdapter().getCount() == 1);
        // A message that arrives while the activity is in front raises no notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        controller.pause();
        peer.send(me, "后台提醒");
        // After pause, exactly one notification must appear, carrying a generic text rather than
        // the message body.
        waitFor("notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        assertEquals("你收到一条新消息，打开颐养通查看。", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
    }

    /** The peer's login origin shows only to an account the server's start-up setting names as staff. */
    @Test public void peerOriginShowsForStaffOnly() throws Exception {
        String staff = name(), plain = name();
        // The staff list is changed before the staff account registers, so the server knows the
        // account as staff from the start.
        server.options.staff.add(staff);
        NativeFullUIActivity other = registered(plain).get();
        NativeFullUIActivity activity = registered(staff).get();
        Peer peer = new Peer(name());
        String conversation = peer.send(staff, "查一下").getString("conversationId");
        openRow(activity, "id", conversation);
        waitFor("origin label", () -> described(activity, "对方登录信息，仅管理员可见") != null
                && ((android.widget.TextView) described(activity, "对方登录信息，仅管理员可见")).getText().toString().startsWith("IP："));
        assertTrue(((android.widget.TextView) described(activity, "对方登录信息，仅管理员可见")).getText().toString().contains("城市：局域网"));
        String mine = peer.send(plain, "你好").getString("conversationId");
        tab(other, "聊天");
        openRow(other, "id", mine);
        waitFor("chat", () -> row(other, "你好") != null);
        // The same label is absent for a plain account's chat page.
        assertTrue(described(other, "对方登录信息，仅管理员可见") == null);
    }

    /** With more rows than the list's 150-row window, the read mark is the newest message on screen. */
    @Test public void readMarkFollowsTheRowsOnScreen() throws Exception {
        String me = name();
        ActivityController<NativeFullUIActivity> controller = registered(me);
        NativeFullUIActivity activity = controller.get();
        Peer peer = new Peer(name());
        // 150 peer messages plus the 20 pending sends below make 170 rows; the 150-row window cuts
        // the 20 oldest, so the list starts at message 20.
        long[] ids = new long[150];
        String conversation = "";
        for (int index = 0; index < ids.length; index++) {
            JSONObject sent = peer.send(me, "第" + index + "条");
            ids[index] = sent.getLong("id");
            conversation = sent.getString("conversationId");
        }
        NativeMessageStore store = new NativeMessageStore(activity, "https://chat.example");
        String owner = ((NativeApiClient) field(activity, "api")).user().getString("id");
        // Pending sends belong to the signed-in user, taken from the API client's user id, and are
        // written before the page opens.
        for (int index = 0; index < 20; index++) store.enqueue(owner, conversation, "待发" + index, null);
        store.close();
        // The activity is paused while the page opens and scrolls, and resumed only before leaving
        // it.
        controller.pause();
        openRow(activity, "id", conversation);
        waitFor("170 rows, the first 20 cut off", () -> row(activity, "第20条") != null && row(activity, "第19条") == null);
        android.widget.ListView list = list(activity);
        // Position 60 holds message 80; rows 0 to 129 are peer messages 20 to 149, and rows 130 to
        // 149 are the pending sends.
        list.setSelection(60);
        waitFor("scrolled back", () -> list.getFirstVisiblePosition() == 60);
        long seen = ((JSONObject) list.getAdapter().getItem(list.getLastVisiblePosition())).getLong("id");
        // Every peer message newer than the last row on screen should stay unread; if that row is
        // message 89, the 60 messages numbered 90 to 149 remain.
        long expected = java.util.Arrays.stream(ids).filter(id -> id > seen).count();
        controller.resume();
        click(activity, "‹");
        waitFor("unread after the last row on screen", () -> list(activity) != null && list(activity).getAdapter().getCount() == 1
                && ((JSONObject) list(activity).getAdapter().getItem(0)).optInt("unreadCount") == expected);
    }

    /** A send whose result is unknown stays pending; the retry keeps its clientMessageId, so the server keeps one copy. */
    @Test public void unknownSendIsRetriedWithItsId() throws Exception {
        String me = name();
        NativeFullUIActivity activity = registered(me).get();
        Peer peer = new Peer(name());
        JSONObject first = peer.send(me, "收到请回复");
        String conversation = first.getString("conversationId");
        // The peer's conversation list gives the app user's id as peerId, and the pending send is
        // stored under it.
        String owner = peer.call("GET", "/api/bootstrap", null).getJSONArray("conversations").getJSONObject(0).getString("peerId");
        NativeMessageStore store = new NativeMessageStore(activity, "https://chat.example");
        // A queued entry that was never sent stands for a send whose outcome is unknown, and it
        // keeps the clientMessageId chosen here.
        JSONObject pending = store.enqueue(owner, conversation, "已收到", null);
        store.close();
        openRow(activity, "id", conversation);
        waitFor("pending row", () -> row(activity, "已收到") != null && "pending".equals(row(activity, "已收到").optString("localStatus")));
        assertTrue(showing(activity, "发送结果待确认 · 长按重试"));
        messageMenu(activity, row(activity, "已收到"));
        choose("重试发送");
        waitFor("confirmed", () -> row(activity, "已收到") != null && row(activity, "已收到").optLong("id") > 0);
        JSONArray stored = messages(peer, conversation);
        // The retry leaves exactly two stored messages, the peer's and one copy of the reply,
        // carrying the queued clientMessageId.
        assertEquals(2, stored.length());
        assertEquals(pending.getString("clientMessageId"), stored.getJSONObject(1).getString("clientMessageId"));
        assertFalse(showing(activity, "发送结果待确认 · 长按重试"));
    }

    /** An unknown replay event aborts the page and keeps the old cursor; a reset replaces messages but keeps pending sends. */
    @Test public void replayResetKeepsPendingSends() throws Exception {
        // Works on the store alone, with made-up user and conversation ids, and needs no server.
        NativeMessageStore store = new NativeMessageStore(RuntimeEnvironment.getApplication(), "https://chat.example");
        JSONObject one = new JSONObject().put("id", 1).put("conversationId", "c1").put("senderId", "u2").put("body", "一");
        store.applyReplay("u1", new JSONArray().put(new JSONObject().put("type", "message.created").put("message", one)), "s1");
        JSONArray mixed = new JSONArray().put(new JSONObject().put("type", "message.created").put("message", new JSONObject(one.toString()).put("id", 2)))
                .put(new JSONObject().put("type", "conversation.deleted"));
        try { store.applyReplay("u1", mixed, "s2"); throw new AssertionError("replay accepted"); }
        catch (NativeMessageStore.ReplayRebuildRequiredException expected) { }
        // The failed page leaves the cursor at s1 and stores none of its messages, so message 2 is
        // absent.
        assertEquals("s1", store.cursor("u1"));
        assertEquals(1, store.messages("u1", "c1", 150).length());
        store.enqueue("u1", "c1", "待发送", null);
        // The reset replaces message 1 with message 3 and moves the cursor to s3, but the pending
        // send queued just before it survives.
        store.resetReplay("u1", new JSONArray().put(new JSONObject(one.toString()).put("id", 3)), "s3");
        assertEquals(3, store.messages("u1", "c1", 150).getJSONObject(0).getLong("id"));
        assertEquals(1, store.messages("u1", "c1", 150).length());
        assertEquals(1, store.pending("u1").length());
        assertEquals("s3", store.cursor("u1"));
        store.close();
    }

    /** Long-presses the bubble of the message, as the adapter wires it. */
    private static void messageMenu(NativeFullUIActivity activity, JSONObject item) {
        android.widget.ListView list = list(activity);
        for (int index = 0; index < list.getAdapter().getCount(); index++)
            if (list.getAdapter().getItem(index) == item) {
                android.view.ViewGroup row = (android.view.ViewGroup) list.getAdapter().getView(index, null, list);
                for (android.view.View view : views(row)) if (view.isLongClickable()) { view.performLongClick(); return; }
            }
        throw new AssertionError("no row");
    }
}
