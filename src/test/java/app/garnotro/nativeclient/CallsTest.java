/*
 * Tests voice and video calls between accounts that share one Robolectric application. Before each
 * test, microphone and camera permissions are granted, the callee and then the caller register
 * through the UI, and the caller opens a direct chat with the callee; call() then places a voice
 * call and waits for the invite on the callee's screen. The notification tests create calls
 * through a Peer account and the server's call endpoint, then scan the NotificationManager for a
 * notification on the incoming-call channel.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CallsTest extends AppTest {
    private NativeFullUIActivity caller, callee;
    private String calleeName;

    /**
     * Both activities run in one process; registered() clears the stored session before each
     * launch, so each activity signs in as its own account.
     */
    @Before public void twoAccounts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        calleeName = name();
        callee = registered(calleeName).get();
        caller = registered(name()).get();
        click(caller, "＋");
        type(caller, "对方账号", calleeName);
        click(caller, "开始聊天");
        waitFor("chat", () -> showing(caller, "发送"));
    }

    private void call() {
        click(caller, "语音通话");
        choose("语音通话");
        waitFor("invite on the other phone", () -> showing(callee, "接听"));
    }

    @Test public void audioCallConnectsAndHangsUp() throws Exception {
        // Records written during the call land in this folder; the menu choice before the call
        // turns recording on.
        File diagnostics = new File(caller.getFilesDir(), "call-diagnostics");
        click(caller, "更多");
        choose("记录通话诊断");
        call();
        click(callee, "接听");
        waitFor("both in call", () -> showing(caller, "通话中") && showing(callee, "通话中"));
        // Takes the first queued started-service intent, which must be the ongoing-call service,
        // with no other service started ahead of it.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NativeOngoingCallService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records startService, so the test builds and starts the service itself
        // to read its foreground notification.
        NativeOngoingCallService ongoing = Robolectric.buildService(NativeOngoingCallService.class, service).create().startCommand(0, 1).get();
        assertEquals("颐养通通话进行中", shadowOf(shadowOf(ongoing).getLastForegroundNotification()).getContentTitle());
        // After muting, the button's description changes to the unmute label and the button is
        // selected.
        click(caller, "静音");
        assertTrue(described(caller, "取消静音").isSelected());
        click(caller, "挂断");
        waitFor("ended on both", () -> status(caller).equals("通话已结束") && status(callee).equals("通话已结束"));
        // A single call with recording on must produce exactly one record file.
        File[] records = diagnostics.listFiles();
        assertEquals(1, records.length);
        String record = new String(Files.readAllBytes(records[0].toPath()), "UTF-8");
        // The record must open with a start event, contain the peer-connection event, and hold an
        // end event.
        assertTrue(record.startsWith("{\"type\":\"start\""));
        assertTrue(record, record.contains("\"name\":\"pc-connected\""));
        assertTrue(record.contains("{\"type\":\"end\""));
    }

    @Test public void declinedInviteEndsTheCaller() {
        call();
        click(callee, "拒绝");
        waitFor("caller ended", () -> status(caller).equals("通话已结束"));
        // Declining removes the answer button from the callee's screen.
        assertFalse(showing(callee, "接听"));
    }

    /** A web session adopted in the shell enrols call notifications; an invite then shows as one. */
    @Test public void enrolledInviteIsNotified() throws Exception {
        Peer peer = new Peer(name());
        // Adopts the peer's web session in the shell before the invite, so notifications are
        // enrolled for that account.
        ShellTest.adopted(peer);
        Notification item = invited(peer.user.getString("username"));
        assertEquals(R.drawable.notification_icon, item.getSmallIcon().getResId());
        assertEquals("邀请你进行视频通话", shadowOf(item).getContentText());
        assertEquals(NativeFullUIActivity.class.getName(), shadowOf(item.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** The native UI enrols at sign-in, so an account whose activity is in the background is alerted too. */
    @Test public void backgroundInviteIsNotified() throws Exception {
        String user = name();
        // Pausing and stopping puts the activity in the background before the invite arrives.
        registered(user).pause().stop();
        invited(user);
    }

    /** Another account invites the given one to a video call; returns the invite notification. */
    private static Notification invited(String username) throws Exception {
        Peer friend = new Peer(name());
        // The conversation reply supplies both the conversation id and the peerId that the call
        // creation needs.
        JSONObject conversation = friend.call("POST", "/api/conversations", new JSONObject().put("username", username)).getJSONObject("conversation");
        friend.call("POST", "/api/plugins/calls/create", new JSONObject().put("id", UUID.randomUUID().toString()).put("conversationId", conversation.getString("id"))
                .put("peerId", conversation.getString("peerId")).put("kind", "video"));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification[] found = new Notification[1];
        // The one-element array lets the lambda hand back its result; if several notifications
        // match the channel, the last one scanned wins.
        waitFor("invite notification", () -> { for (Notification item : shadowOf(manager).getAllNotifications()) if ("incoming-calls-v1".equals(item.getChannelId())) found[0] = item; return found[0] != null; });
        // The notification title must be the caller's display name.
        assertEquals(friend.user.getString("displayName"), shadowOf(found[0]).getContentTitle());
        return found[0];
    }
}
