/*
 * Drives the chat client's media features end to end under Robolectric: sending a picked file,
 * then opening and saving it from the other account; taking a photo with the camera; resuming a
 * failed upload; and having the server refuse an upload for a conversation the account is not in.
 * The static helpers build repeatable PNG bytes, write them under the app's files directory, and
 * answer whatever activity the app started for a result. SettingsTest and ShellTest reuse png,
 * file and answer. The camera tests call camera before photo, because camera only peeks at the
 * pending request and the answer inside photo is what removes it.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class MediaTest extends AppTest {
    /**
     * Builds PNG bytes that depend only on the arguments, so a test can later compare saved bytes
     * against them exactly. For example, pixel (2, 3) with seed 3 gets red 6, green 21 and blue 2
     * xor 3 = 1.
     */
    static byte[] png(int width, int height, int seed) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Each channel is masked with 255 so it stays a valid 0–255 component for any size or
        // seed.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) bitmap.setPixel(x, y, Color.rgb((x * seed) & 255, (y * 7) & 255, (x ^ y) & 255));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument does not change the pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Writes the bytes to a file of that name in the application's files directory, replacing any
     * earlier file, and returns it so its Uri can be handed to a picker answer.
     */
    static File file(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Answers the newest activity the app started for a result. */
    static Intent answer(Activity activity, String action, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        // The app may start the picker or camera asynchronously, so this polls until a request is
        // queued before taking it.
        waitFor(action, () -> shadow.peekNextStartedActivityForResult() != null);
        // getNext removes the request from the queue, so a later answer sees the following request
        // rather than this one again.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        // Delivers RESULT_OK with the given data intent, which is how a real picker, camera or
        // save dialog would return.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data);
        return started.intent;
    }

    /**
     * Returns the first list row whose body carries the media marker and whose id is positive, or
     * null while there is none. optLong gives 0 for a missing id, so rows without a numeric id are
     * skipped.
     */
    static JSONObject media(Activity activity) {
        for (JSONObject item : rows(activity)) if (item.optString("body").startsWith("⟦cf-media:") && item.optLong("id") > 0) return item;
        return null;
    }

    /**
     * A new peer sends the first message, which creates the conversation. The row is then opened
     * by that conversation id, and the method waits until the peer's text is visible so callers
     * start inside an open chat. It returns the peer's username.
     */
    private static String chatWith(Activity activity, String me) throws Exception {
        Peer peer = new Peer(name());
        String conversation = peer.send(me, "发张照片").getString("conversationId");
        openRow(activity, "id", conversation);
        waitFor("chat", () -> row(activity, "发张照片") != null);
        return peer.user.getString("username");
    }

    /** A photo picked in one account shows with its preview; the other account opens it and saves the same bytes. */
    @Test public void sendPickedPhotoThenOpenAndSaveIt() throws Exception {
        String me = name(), other = name();
        NativeFullUIActivity receiver = registered(other).get();
        NativeFullUIActivity sender = registered(me).get();
        // The sender starts the chat by typing the receiver's username into the dialog.
        click(sender, "＋");
        type(sender, "对方账号", other);
        click(sender, "开始聊天");
        waitFor("chat", () -> showing(sender, "图片/文件"));
        byte[] photo = png(300, 200, 3);
        click(sender, "图片/文件");
        // The picker is answered with a plain file Uri, and the test waits for the uploaded media
        // row.
        answer(sender, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(file("photo.png", photo))));
        waitFor("media message", () -> media(sender) != null);
        // The body ends with the closing marker followed by the picked file's name.
        assertTrue(media(sender).getString("body").endsWith("⟧ photo.png"));
        // The preview counts as shown once any ImageView in the message list has a drawable.
        waitFor("preview", () -> { for (View view : views(list(sender))) if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) return true; return false; });
        // The receiver refreshes its list, then opens the chat by the sender's display name.
        click(receiver, "↻");
        openRow(receiver, "name", receiverName(sender));
        waitFor("received media", () -> media(receiver) != null);
        // The first element returned by attachment is taken as the id that mediaViews.open
        // accepts.
        String id = NativeChatMedia.attachment(media(receiver).getString("body"))[0];
        NativeMediaViews views = field(receiver, "mediaViews");
        views.open(id);
        click(receiver, "保存到设备");
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved.png");
        // Answering the CREATE_DOCUMENT request with a file Uri makes the app write the attachment
        // there.
        answer(receiver, Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(Uri.fromFile(target)));
        // The test waits on the file length before comparing, since the write finishes
        // asynchronously. It then checks that every byte matches the original.
        waitFor("saved bytes", () -> target.length() == photo.length);
        assertArrayEquals(photo, Files.readAllBytes(target.toPath()));
    }

    /**
     * Returns the display name of the account signed in on the given activity. The receiver's chat
     * list shows the sender under this name.
     */
    private static String receiverName(NativeFullUIActivity sender) throws Exception {
        JSONObject user = ((NativeApiClient) field(sender, "api")).user();
        return user.getString("displayName");
    }

    /** An account in a chat, with the camera allowed. */
    private static NativeFullUIActivity cameraChat() throws Exception {
        // The permission is granted on the application shadow before the account registers, so
        // tapping the camera button starts the camera directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String me = name();
        NativeFullUIActivity activity = registered(me).get();
        chatWith(activity, me);
        return activity;
    }

    /** Taps 拍照 and returns the output URI of the camera that opens. */
    private static Uri camera(Activity activity) {
        click(activity, "拍照");
        waitFor("camera", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The request is only peeked, so it stays queued and photo or a direct receiveResult can
        // answer it later. The output Uri is read from the intent's "output" extra.
        return shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra("output");
    }

    /** The camera writes a photo to its output and returns it. */
    private static void photo(Activity activity, Uri output) throws Exception {
        // The test writes a 120×90 PNG into the output Uri the way a camera app would. The result
        // intent that follows is empty, because the app reads the photo from that file.
        try (java.io.OutputStream camera = activity.getContentResolver().openOutputStream(output, "w")) { camera.write(png(120, 90, 5)); }
        answer(activity, "android.media.action.IMAGE_CAPTURE", new Intent());
    }

    /**
     * The file behind a camera output Uri is expected to sit under the cache directory's
     * native-media folder, with the same last path segment.
     */
    private static File captured(Activity activity, Uri output) {
        return new File(new File(activity.getCacheDir(), "native-media"), output.getLastPathSegment());
    }

    @Test public void acceptedCaptureIsSentAndReleased() throws Exception {
        NativeFullUIActivity activity = cameraChat();
        Uri output = camera(activity);
        photo(activity, output);
        File capture = captured(activity, output);
        waitFor("capture dialog", () -> showing(activity, "确认发送"));
        click(activity, "确认发送");
        waitFor("capture sent", () -> media(activity) != null);
        // The sent body ends with the capture's file name, which is the output Uri's last segment.
        assertTrue(media(activity).getString("body").endsWith(output.getLastPathSegment()));
        // After sending, both the capture file and the "pending" key in the native-camera-pending
        // preferences must be gone.
        waitFor("capture released", () -> !capture.exists());
        assertFalse(activity.getSharedPreferences("native-camera-pending", Activity.MODE_PRIVATE).contains("pending"));
    }

    /** A capture whose file the system cleared is dropped, on a cancelled camera or on a kept capture, so the next capture starts. */
    @Test public void clearedCaptureIsDropped() throws Exception {
        NativeFullUIActivity activity = cameraChat();
        // First case: the capture file is deleted before the camera returns, and the camera then
        // reports RESULT_CANCELED with no data.
        assertTrue(captured(activity, camera(activity)).delete());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The pending record must be cleared even though there was no file left to clean up.
        assertFalse(activity.getSharedPreferences("native-camera-pending", Activity.MODE_PRIVATE).contains("pending"));
        Uri output = camera(activity);
        photo(activity, output);
        // Second case: the photo is kept rather than sent, and its file is deleted afterwards.
        click(activity, "保留");
        assertTrue(captured(activity, output).delete());
        // The next camera tap reports through the status line that the earlier capture was cleared
        // and not sent. The final camera call succeeds only if a new camera request was started
        // afterwards.
        click(activity, "拍照");
        assertEquals("拍摄文件已被系统清理，未发送；可重新拍摄", status(activity));
        camera(activity);
    }

    /** A failed block keeps the upload; continuing sends only what the server lacks. */
    @Test public void failedBlockResumes() throws Exception {
        String me = name();
        NativeFullUIActivity activity = registered(me).get();
        chatWith(activity, me);
        // 100,000 bytes from a Random seeded with 7 give identical content on every run.
        byte[] big = new byte[100_000];
        new java.util.Random(7).nextBytes(big);
        file("big.png", big);
        // The upload is picked through a TestFiles Uri so that its opens are counted, with failOn
        // set to 3.
        TestFiles.failOn = 3;
        click(activity, "图片/文件");
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(TestFiles.uri("big.png")));
        waitFor("failure kept", () -> showing(activity, "继续上传"));
        // When the failure is shown, the Uri has been opened exactly three times. Resuming adds
        // only one more open, to 4, so the upload continues instead of reading the file again from
        // the start.
        assertEquals(3, TestFiles.opens.get());
        click(activity, "继续上传");
        waitFor("sent after resume", () -> media(activity) != null);
        assertEquals(4, TestFiles.opens.get());
    }

    @Test public void grantIsRefusedForAnotherConversation() throws Exception {
        NativeFullUIActivity activity = registered(name()).get();
        Peer one = new Peer(name()), two = new Peer(name());
        // The conversation belongs to two other peers, so the activity's own account is not a
        // member of it.
        String foreign = one.call("POST", "/api/conversations", new JSONObject().put("username", two.user.getString("username"))).getJSONObject("conversation").getString("id");
        NativeApiClient api = field(activity, "api");
        Throwable[] failure = new Throwable[1];
        // The upload is registered directly through the activity's api client. whenComplete stores
        // the error, or an AssertionError if the server grants the upload, so the wait below ends
        // either way.
        api.post("/api/plugins/media/uploads", NativeUi.json("id", "upload-" + name(), "conversationId", foreign, "name", "a.png", "mime", "image/png",
                "size", 10, "hash", "0".repeat(64))).whenComplete((reply, error) -> failure[0] = error == null ? new AssertionError("granted") : error);
        waitFor("refusal", () -> failure[0] != null);
        // The code is read from the cause that NativeMainActivity.cause finds in the stored
        // failure. The check that follows confirms the refusal leaves the client signed in.
        assertEquals("CONVERSATION_NOT_FOUND", ((NativeApiClient.ApiException) NativeMainActivity.cause(failure[0])).code);
        assertTrue(api.authenticated());
    }
}
