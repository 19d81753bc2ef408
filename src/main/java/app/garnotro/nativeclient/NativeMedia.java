/*
 * Uploads one attachment at a time, taken from the system picker or from an accepted capture, and
 * then sends it as a chat message through the send callback. start checks that the account and
 * epoch still match. run marks the helper busy and does the work on one worker thread: describe
 * reads the name, type, size and hash once, then transfer creates or resumes the server upload and
 * puts each missing block. Results return on the UI thread, which clears busy and drops them if
 * the helper is closed or the epoch is stale. A failed transfer keeps its Upload, so a retry skips
 * describe and reuses the same id.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attachment sender. A capture accepted in NativeMediaCapture's dialog or a file picked with the
 * system picker is uploaded to the media origin in 60,000-byte blocks of ten 6,000-byte parts
 * (NativeVideoPlan), completed, and then sent as the chat message "⟦cf-media:<id>⟧ <name>" through
 * the same send path as text. A failed block keeps the upload, so a retry sends only the blocks the
 * server does not hold yet.
 */
public final class NativeMedia implements AutoCloseable {
    static final int PICK = 7432;
    /**
     * Size limit of 2,097,152 bytes for every non-video type; videos use NativeVideoPlan.MAX_BYTES
     * instead.
     */
    private static final long IMAGE_MAX = 2L * 1024 * 1024;
    private static final String UPLOADS = "/api/plugins/media/uploads";
    private final Activity activity;
    private final NativeApiClient api;
    private final BiConsumer<String, String> send;
    private final Consumer<String> status;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by run and cleared on the UI thread whether the worker succeeds or fails, so pick and
     * start refuse a second upload in the meantime.
     */
    private volatile boolean busy;
    /**
     * The worker reads this between blocks, so close stops an upload at the next block.
     */
    private volatile boolean closed;
    /**
     * Conversation of the open picker, kept across the round trip and cleared on any PICK result
     * so a later result cannot reuse it.
     */
    private String pickConversation;

    /** One upload: its id is minted once, so a retry resumes the same upload on the server. */
    private static final class Upload {
        final String id = UUID.randomUUID().toString();
        Uri source; String conversation, account, name, mime, hash; long size, epoch; boolean capture;
    }

    NativeMedia(Activity activity, NativeApiClient api, BiConsumer<String, String> send, Consumer<String> status) {
        this.activity = activity;
        this.api = api;
        this.send = send;
        this.status = status;
    }

    boolean captureAvailable() { return !closed && !busy; }

    /**
     * The power-of-two decode step that keeps both sides within 2048 pixels: 5000x3000 gives 4.
     * Unknown sizes decode at full scale.
     */
    static int sampleSize(int width, int height) {
        // An exact 2048 is allowed: for 4096x100, 4096/1 exceeds 2048 but 4096/2 = 2048 does not,
        // giving 2; zero or negative sizes never exceed the limit and give 1.
        int sample = 1;
        while (width / sample > 2048 || height / sample > 2048) sample *= 2;
        return sample;
    }

    void pick(String conversation) {
        // A signed-in user and a conversation are required before the picker opens.
        if (closed || api.user() == null || conversation == null) { status.accept("请先进入已登录的聊天"); return; }
        if (busy) { status.accept("请先处理当前媒体操作"); return; }
        pickConversation = conversation;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "audio/*", "application/*"});
        try {
            activity.startActivityForResult(picker, PICK);
        } catch (ActivityNotFoundException error) {
            status.accept("系统文件选择器暂不可用");
        }
    }

    boolean onActivityResult(int request, int result, Intent data) {
        if (request != PICK) return false;
        String conversation = pickConversation;
        pickConversation = null;
        JSONObject user = api.user();
        // A cancelled pick, a missing URI, a lost conversation or a signed-out user each end with
        // a not-sent status, and the result is still claimed.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null || conversation == null || user == null) {
            status.accept("未选择文件，没有发送");
            return true;
        }
        // Picked files take the current account and epoch, while captures pass the ones recorded
        // when they were taken.
        start(data.getData(), conversation, user.optString("id"), api.epoch(), false);
        return true;
    }

    void acceptCaptured(Uri uri, String conversation, String account, long epoch) {
        start(uri, conversation, account, epoch, true);
    }

    private void start(Uri uri, String conversation, String account, long epoch, boolean capture) {
        JSONObject user = api.user();
        // A capture recorded under another account or an older epoch is refused, as is any start
        // after close.
        if (closed || user == null || !account.equals(user.optString("id")) || epoch != api.epoch()) { status.accept("账号已变化，没有发送"); return; }
        if (busy) { status.accept("请先处理当前媒体操作"); return; }
        Upload upload = new Upload();
        upload.source = uri; upload.conversation = conversation; upload.account = account; upload.epoch = epoch; upload.capture = capture;
        run(upload);
    }

    private void run(Upload upload) {
        busy = true;
        status.accept("正在上传附件…");
        worker.execute(() -> {
            try {
                // On a retry hash is already set, so describe is skipped and the name, size and
                // hash sent before are reused.
                if (upload.hash == null) describe(upload);
                transfer(upload);
                activity.runOnUiThread(() -> {
                    busy = false;
                    // A result that arrives after close or after an epoch change is dropped
                    // without sending or reporting, but busy is still cleared.
                    if (closed || upload.epoch != api.epoch()) return;
                    send.accept(upload.conversation, "⟦cf-media:" + upload.id + "⟧ " + upload.name);
                    // Only a capture's durable copy is released, and only after its message has
                    // been sent.
                    if (upload.capture) NativeMediaCapture.releaseDurable(activity, upload.source, upload.account);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (closed || upload.epoch != api.epoch()) return;
                    String message = NativeMainActivity.cause(error).getMessage();
                    // A failure in describe leaves hash null, so there is nothing on the server to
                    // resume: only the message is shown and no retry is offered.
                    if (upload.hash == null) { status.accept(message == null ? "附件无法读取，没有发送" : message); return; }
                    status.accept("附件上传未完成，已上传的部分会保留");
                    // The retry button reruns the same Upload, so its id resumes the server
                    // upload; it does nothing while another upload is busy.
                    NativeDialogs.builder(activity, api).setTitle("附件上传未完成")
                            .setMessage((message == null ? "连接中断" : message) + "。继续上传只发送服务器尚未保存的部分。")
                            .setPositiveButton("继续上传", (dialog, which) -> { if (!busy) run(upload); })
                            .setNegativeButton("放弃", null).show();
                });
            }
        });
    }

    /** Reads name, type, size and SHA-256 of the source once; the bytes are read again per block. */
    private void describe(Upload upload) throws Exception {
        String name = null;
        // If the query fails or gives no display name, the name falls back to the URI's last path
        // segment.
        try (Cursor cursor = activity.getContentResolver().query(upload.source, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        if (name == null) name = upload.source.getLastPathSegment();
        // Control characters, '/' and '\' become '_'; a name longer than 120 characters keeps its
        // last 120 so the extension survives, so a 150-character name loses its first 30.
        name = name == null || name.isEmpty() ? "附件" : name.replaceAll("[\\p{Cntrl}/\\\\]", "_");
        if (name.length() > 120) name = name.substring(name.length() - 120);
        String mime = activity.getContentResolver().getType(upload.source);
        // When the provider reports no type, the type is guessed from the extension.
        if (mime == null) mime = guess(name);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long size = 0;
        try (InputStream input = activity.getContentResolver().openInputStream(upload.source)) {
            if (input == null) throw new IOException("附件无法读取，没有发送");
            byte[] buffer = new byte[65536];
            // Streams the whole source once to get both the size and the SHA-256, so the size
            // checks use the bytes actually read rather than a reported size.
            for (int read; (read = input.read(buffer)) != -1;) { digest.update(buffer, 0, read); size += read; }
        }
        if (size < 1) throw new IOException("附件内容为空，没有发送");
        // Video types are checked against NativeVideoPlan.MAX_BYTES, and every other type,
        // including audio and application files, against IMAGE_MAX.
        if (size > (mime.startsWith("video/") ? NativeVideoPlan.MAX_BYTES : IMAGE_MAX))
            throw new IOException(mime.startsWith("video/") ? "视频超过500MB，没有发送" : "文件超过2MiB，没有发送");
        upload.name = name; upload.mime = mime; upload.size = size; upload.hash = NativeSessionStore.hex(digest.digest());
    }

    private static String guess(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // .jpg and .jpeg both map to image/jpeg; any unlisted extension becomes
        // application/octet-stream.
        return lower.matches(".*\\.jpe?g$") ? "image/jpeg" : lower.endsWith(".png") ? "image/png" : lower.endsWith(".gif") ? "image/gif"
                : lower.endsWith(".webp") ? "image/webp" : lower.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    private void transfer(Upload upload) throws Exception {
        String base = UPLOADS + "/" + upload.id;
        // Any failure of the status request, not only an unknown upload, becomes null and leads to
        // creating the upload with the same id.
        JSONObject status = api.get(base + "/status", upload.epoch).exceptionally(error -> null).get(20, TimeUnit.SECONDS);
        if (status == null) {
            api.post(UPLOADS, NativeUi.json("id", upload.id, "conversationId", upload.conversation, "name", upload.name,
                    "mime", upload.mime, "size", upload.size, "hash", upload.hash), upload.epoch).get(20, TimeUnit.SECONDS);
            // A fresh upload has no stored blocks, so this empty status leaves every block
            // missing.
            status = new JSONObject();
        }
        Set<Integer> durable = new HashSet<>();
        JSONArray blocks = NativeUi.array(status, "blocks");
        for (int index = 0; index < blocks.length(); index++) durable.add(blocks.getInt(index));
        // Blocks that the server reports as stored are excluded, so plan.missing holds only the
        // blocks still to send.
        NativeVideoPlan plan = new NativeVideoPlan(upload.size, 6000, 60000, 10, durable);
        byte[] block = new byte[plan.blockBytes];
        for (int index : plan.missing) {
            // Checked before each block, so an account switch or close stops the upload between
            // blocks.
            if (closed || upload.epoch != api.epoch()) throw new IOException("账号已变化，上传已停止");
            int length = plan.length(index);
            try (InputStream input = activity.getContentResolver().openInputStream(upload.source)) {
                if (input == null) throw new IOException("附件无法读取");
                // Each block reopens the stream and skips index times plan.blockBytes bytes,
                // computed in long; a skip that returns 0 or a read that ends early means the
                // source has changed since describe.
                long skip = (long) index * plan.blockBytes;
                while (skip > 0) { long skipped = input.skip(skip); if (skipped <= 0) throw new IOException("附件内容已变化"); skip -= skipped; }
                for (int filled = 0; filled < length;) {
                    int read = input.read(block, filled, length - filled);
                    if (read < 0) throw new IOException("附件内容已变化");
                    filled += read;
                }
            }
            // copyOf trims the buffer to length, so a shorter last block is sent without the
            // leftover tail of the previous block; a timeout throws into run's catch.
            api.putBinary(base + "/blocks/" + index, Arrays.copyOf(block, length), upload.epoch).get(30, TimeUnit.SECONDS);
        }
        // The upload id also serves as the completion requestId.
        api.post(base + "/complete", NativeUi.json("requestId", upload.id), upload.epoch).get(30, TimeUnit.SECONDS);
    }

    @Override public void close() {
        // shutdownNow interrupts the worker, and closed makes both the block loop and run's UI
        // callbacks stop.
        closed = true;
        worker.shutdownNow();
    }
}
