/*
 * Polls the server every three seconds on one daemon thread for pending call invites, sending the
 * notify token from the session's call capability, and posts a call notification for each invite
 * id not seen before. enroll cancels any earlier poll and schedules a new one tied to its token.
 * The poll stops when the capability's expiry passes, when end has cleared the watched token, or
 * on a 401 reply. announced removes duplicates across polls and enrolments and keeps at most 64
 * ids, evicting the oldest.
 */
package app.garnotro.nativeclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Watches the server for call invites with the notification capability of the signed-in session,
 * while it is valid, and posts one notification per new invite that opens the native UI.
 */
final class NativeCallNotificationService {
    static final String CHANNEL = "incoming-calls-v1";
    private static final long PERIOD_MS = 3_000L;
    /**
     * One thread, so polls never overlap. Daemon, so it does not keep the process alive.
     */
    private static final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "call-invite-watcher");
        thread.setDaemon(true);
        return thread;
    });
    /** Invites already announced, oldest first; at most 64 are remembered. */
    private static final Set<String> announced = new LinkedHashSet<>();
    /**
     * Read and replaced only under the class lock, through enroll and stop.
     */
    private static ScheduledFuture<?> running;
    /** The capability being watched; cleared when the session that enrolled it is cleared. */
    private static final AtomicReference<String> watched = new AtomicReference<>("");

    /** A new enrolment replaces the previous watch. Without a valid capability nothing is watched. */
    static synchronized void enroll(Context context, NativeApiClient api) {
        JSONObject capability = api.callCapability();
        // cancel(false) lets a check already running finish, but that check sends nothing more
        // once watched holds a different token.
        if (running != null) running.cancel(false);
        running = null;
        // Without a capability the old watch is cancelled and no new one is scheduled.
        if (capability == null) return;
        Context app = context.getApplicationContext();
        String token = capability.optString("notifyToken");
        // A missing expiresAt reads as 0, so the first run is already past expiry and stops the
        // watch.
        long expiresAt = capability.optLong("expiresAt");
        String origin = api.origin();
        // Set before scheduling, so the first run, which has no delay, finds its own token.
        watched.set(token);
        running = watcher.scheduleWithFixedDelay(() -> {
            if (System.currentTimeMillis() >= expiresAt || !token.equals(watched.get())) { stop(); return; }
            // Exceptions are swallowed because a throwing task would suppress every later run of a
            // fixed-delay schedule.
            try { check(app, origin, token); } catch (Exception ignored) {}
        }, 0, PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    /** Called as a session is cleared, with its capability; a watch on it posts nothing more. */
    static void end(String token) { watched.compareAndSet(token, ""); }

    private static synchronized void stop() {
        if (running != null) running.cancel(false);
        running = null;
    }

    private static void check(Context context, String origin, String token) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + "/api/calls/notifications/pending").openConnection();
        try {
            // Redirects are not followed, so a 3xx counts as a non-200 reply and is skipped.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Notify-Token", token);
            if (connection.getResponseCode() != 200) {
                // 401 means the token is refused, so polling stops. Any other status is retried on
                // the next period.
                if (connection.getResponseCode() == 401) stop();
                return;
            }
            JSONArray calls = NativeUi.array(NativeApiClient.parse(connection, 200, 65_536), "calls");
            for (int index = 0; index < calls.length(); index++) {
                JSONObject invite = calls.optJSONObject(index);
                // watched is checked again for each invite, so after end() no further invite in
                // this reply is posted. Ids must be 8 to 100 letters, digits, underscores or
                // hyphens.
                if (invite != null && token.equals(watched.get()) && invite.optString("id").matches("[A-Za-z0-9_-]{8,100}")) post(context, invite);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void post(Context context, JSONObject invite) {
        synchronized (announced) {
            // A duplicate id makes add return false, so nothing is posted. Iteration follows
            // insertion order, so the 65th new id evicts the oldest one.
            if (!announced.add(invite.optString("id"))) return;
            while (announced.size() > 64) announced.remove(announced.iterator().next());
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "来电提醒", NotificationManager.IMPORTANCE_HIGH));
        // NEW_TASK is needed because the context here is the application context, not an activity.
        Intent open = new Intent(context, NativeFullUIActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the invite id's hash, so different invites get separate
        // pending intents unless their hashes collide.
        PendingIntent pending = PendingIntent.getActivity(context, invite.optString("id").hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(invite.optString("callerName", "联系人"))
                .setContentText("video".equals(invite.optString("kind")) ? "邀请你进行视频通话" : "邀请你进行语音通话")
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        try {
            // The same tag and id replace an earlier notification for the same invite. If notify
            // throws SecurityException, the invite is still in announced and is not posted again.
            manager.notify("incoming-call", invite.optString("id").hashCode(), notification);
        } catch (SecurityException ignored) {
        }
    }

    private NativeCallNotificationService() {}
}
