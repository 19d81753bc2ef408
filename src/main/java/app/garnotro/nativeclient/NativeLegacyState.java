/*
 * Tracks which account the UI expects and which one has been confirmed against the API, and serves
 * drafts, pending-work counts and resends of queued messages only while the two agree. A session
 * is confirmed either by adopting a browser cookie or by restoring a remembered session. Each
 * confirmation sets owner, recounts pending work and retries sends. Disk work runs on one
 * background thread with a 16-task queue. Results are re-checked against owner, closed and the API
 * epoch before they are applied, so late results for another account are dropped, and close stops
 * the executor before closing the stores.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeLegacyState implements AutoCloseable {
  private final Activity activity;
  private final NativeApiClient api;
  private final NativeMessageStore messages;
  private final NativeDraftStore drafts;
  private final NativeOperationJournal journal;
  /**
   * A single worker keeps disk tasks in submission order; with 16 tasks queued, execute throws
   * RejectedExecutionException instead of blocking.
   */
  private final ExecutorService disk = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
      new ArrayBlockingQueue<>(16), new ThreadPoolExecutor.AbortPolicy());
  /**
   * Account confirmed against the API, empty when none; cleared whenever expect names a different
   * account.
   */
  private volatile String owner = "";
  /**
   * Summary of pending counts for owner, returned by pendingDescription; empty until a refresh
   * completes.
   */
  private volatile String description = "";
  private volatile boolean closed;
  private volatile boolean pumping;
  private volatile boolean restoring;
  /**
   * Account the UI asks for; the confirmation paths set owner only while it still equals this.
   */
  private volatile String expectedOwner = "";
  private String lastRestoreOwner = "";
  private long lastRestoreAt;
  /**
   * Client message ids with a send in flight; caps parallel sends at 4 and stops the same message
   * from being posted twice.
   */
  private final Set<String> sending = new HashSet<>();

  NativeLegacyState(Activity activity) {
    this.activity = activity;
    api = new NativeApiClient(activity, "https://chat.example");
    messages = new NativeMessageStore(activity, "https://chat.example");
    drafts = new NativeDraftStore(activity, "https://chat.example");
    journal = new NativeOperationJournal(activity, "https://chat.example");
  }

  boolean authenticated() { return api.authenticated(); }
  void expect(String value) {
    expectedOwner = value == null ? "" : value;
    if (!expectedOwner.equals(owner)) {
      owner = "";
      description = "";
    }
  }
  /**
   * Active means the UI expects the account, it is the confirmed owner, the API is authenticated
   * and the API user has the same id; owner is compared again after the user lookup.
   */
  boolean activeOwner(String value) {
    if (closed || !expectedOwner.equals(value) || value == null || value.isEmpty() ||
        !value.equals(owner) || !api.authenticated()) return false;
    JSONObject account = api.user();
    return account != null && value.equals(account.optString("id")) && value.equals(owner);
  }

  // Builds a Set-Cookie value from the stored session if it is still valid; delivers null otherwise.
  void readRememberedCookie(Consumer<String> callback) {
    disk.execute(() -> {
      String cookie = null;
      try {
        JSONObject session = new NativeSessionStore(activity, "https://chat.example").session();
        // Only an unexpired cookie of the form chat_session= followed by 43 URL-safe characters
        // becomes a header.
        if (session != null && session.optLong("expiresAt") > System.currentTimeMillis() &&
            session.optString("cookie").matches("chat_session=[A-Za-z0-9_-]{43}")) {
          // Max-Age is the remaining lifetime in whole seconds, at least 1: expiry 90,500 ms away
          // gives 90, and 400 ms away gives 1.
          cookie = session.getString("cookie") + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=" +
              Math.max(1L, (session.optLong("expiresAt") - System.currentTimeMillis()) / 1000L);
        }
      } catch (Exception ignored) {}
      String result = cookie;
      // Delivered on the UI thread and dropped after close; any failure above just delivers null.
      activity.runOnUiThread(() -> { if (!closed) callback.accept(result); });
    });
  }

  void adopt(String cookie, String expected, Runnable complete) {
    api.adoptBrowserSession(cookie).whenComplete((ignored, error) -> {
      // Drops the result if the UI switched accounts meanwhile, the adoption failed, or the
      // session belongs to another user.
      if (closed || !expected.equals(expectedOwner) || error != null || api.user() == null ||
          !expected.equals(api.user().optString("id"))) return;
      owner = expected;
      description = "";
      refresh();
      retryPending();
      complete.run();
    });
  }

  void restoreRemembered(String remembered, Runnable complete) {
    if (closed || !remembered.equals(expectedOwner)) return;
    if (remembered.isEmpty()) return;
    // Cheapest cases first: already active, then an API session for this same user, which is taken
    // over without a network call.
    if (activeOwner(remembered)) { complete.run(); return; }
    JSONObject account = api.user();
    if (account != null && remembered.equals(account.optString("id"))) {
      owner = remembered;
      description = "";
      refresh();
      retryPending();
      complete.run();
      return;
    }
    if (restoring || !api.hasRememberedSession()) return;
    long now = SystemClock.elapsedRealtime();
    // Attempts for the same account are limited to one per 30 seconds of elapsed realtime, which
    // is unaffected by wall-clock changes.
    if (remembered.equals(lastRestoreOwner) && now - lastRestoreAt < 30_000) return;
    lastRestoreOwner = remembered;
    lastRestoreAt = now;
    restoring = true;
    // The epoch captured here lets the callback ignore a restore that finished after the API
    // session changed.
    long epoch = api.epoch();
    api.restoreSession().whenComplete((ignored, error) -> {
      // Cleared before the checks so a failed or stale restore does not block later attempts.
      restoring = false;
      if (closed || epoch != api.epoch() || !remembered.equals(expectedOwner)) return;
      if (error != null) return;
      JSONObject restored = api.user();
      if (restored == null || !remembered.equals(restored.optString("id"))) return;
      owner = remembered;
      description = "";
      refresh();
      retryPending();
      complete.run();
    });
  }

  void enrollNotifications() {
    if (!authenticated()) return;
    api.post("/api/calls/notifications/register", new JSONObject()).whenComplete((result, error) -> {
      // Local enrollment follows only a successful server registration.
      if (!closed && error == null) NativeCallNotificationService.enroll(activity, api);
    });
  }

  void logout() {
    // Expected and owner are cleared before the session, so activeOwner turns false at once.
    expectedOwner = "";
    owner = "";
    description = "";
    api.clearSession();
  }
  String pendingDescription() { return description; }

  private void refresh() {
    // Captured so the counts written later belong to the account that was owner when counting
    // began.
    String expected = owner;
    if (expected.isEmpty() || closed) return;
    disk.execute(() -> {
      try {
        JSONObject local = NativeUi.json("messages", messages.pending(expected).length(),
            "business", journal.pending(expected).length());
        // Holds the pending message and business counts; the write is skipped if owner changed
        // while counting.
        if (expected.equals(owner)) description = local.toString();
      } catch (Exception ignored) {
        if (expected.equals(owner)) {
          description = NativeUi.json("unavailable", true).toString();
        }
      }
    });
  }

  String draft(String user, String conversation) {
    String expected = owner;
    // Conversation ids must be 1 to 128 letters, digits, colons, underscores or hyphens; anything
    // else yields an empty string.
    if (!activeOwner(user) || conversation == null || !conversation.matches("[A-Za-z0-9:_-]{1,128}"))
      return "";
    try {
      String text = drafts.read(expected, conversation);
      JSONObject pendingReply = drafts.readReply(expected, conversation);
      // Re-checked after the reads, because owner can change while the database is queried on this
      // thread.
      if (!activeOwner(user)) return "";
      // Reports only whether a reply draft exists, not its content; an unreadable reply makes
      // readReply throw and the whole result empty.
      return NativeUi.json("body", text, "hasReply", pendingReply != null).toString();
    } catch (Exception ignored) { return ""; }
  }

  void retryPending() {
    String expected = owner;
    // The pumping flag keeps one pending scan at a time. It is cleared on the UI thread on
    // success, or here on failure or when the full queue refuses the scan.
    if (expected.isEmpty() || closed || pumping || !activeOwner(expected)) return;
    pumping = true;
    try { disk.execute(() -> {
      try {
        JSONArray pending = messages.pending(expected);
        activity.runOnUiThread(() -> {
          pumping = false;
          if (closed || !expected.equals(owner) || !activeOwner(expected)) return;
          // Sends run on the UI thread after owner is re-checked, since the scan may finish after
          // an account switch.
          for (int i = 0; i < pending.length(); i++) send(expected, pending.optJSONObject(i));
        });
      } catch (Exception ignored) {
        pumping = false;
        refresh();
      }
    }); } catch (RejectedExecutionException full) { pumping = false; }
  }

  private void send(String expected, JSONObject item) {
    // At most 4 sends in flight: with 6 pending items, the first 4 valid ones go out and the rest
    // wait for a later retryPending.
    if (item == null || sending.size() >= 4) return;
    String conversation = item.optString("conversationId");
    String client = item.optString("clientMessageId");
    if (!conversation.matches("[A-Za-z0-9:_-]{1,128}") || !client.matches("[A-Za-z0-9_-]{8,100}") ||
        !sending.add(client)) return;
    long epoch = api.epoch();
    JSONObject body = NativeUi.json("body", item.optString("body"), "clientMessageId", client);
    try { if (item.has("replyToId")) body.put("replyToId", item.get("replyToId")); } catch (Exception ignored) {}
    api.post("/api/conversations/" + NativeMainActivity.enc(conversation) + "/messages",
        body, epoch).whenComplete((result, error) -> {
      // Freed before the staleness checks so the id can be sent again even when this result is
      // discarded.
      sending.remove(client);
      if (closed || !expected.equals(owner) || epoch != api.epoch()) return;
      // A failed post leaves the message pending locally; only the counts are refreshed.
      if (error != null) { refresh(); return; }
      JSONObject message = result.optJSONObject("message");
      // The server's copy must match the client id, conversation and owner before the local entry
      // is confirmed.
      if (message == null || !client.equals(message.optString("clientMessageId")) ||
          !conversation.equals(message.optString("conversationId")) ||
          !expected.equals(message.optString("senderId"))) { refresh(); return; }
      // Confirming touches the database, so it runs on the disk thread, followed by a recount.
      disk.execute(() -> {
        try { messages.confirm(expected, conversation, client, message); } catch (Exception ignored) {}
        refresh();
      });
    });
  }

  @Override public void close() {
    // Set first so that callbacks completing during shutdown drop their results.
    closed = true;
    api.close();
    disk.shutdown();
    // Waits up to 1 second for queued disk tasks before closing the stores they use; an interrupt
    // is flagged again for the caller.
    try { disk.awaitTermination(1, TimeUnit.SECONDS); } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
    messages.close();
    drafts.close();
    journal.close();
  }
}
