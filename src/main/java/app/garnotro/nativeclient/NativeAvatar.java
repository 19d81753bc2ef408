/*
 * Runs a change-avatar dialog for the signed-in user. It loads the server's avatar profile and
 * lets the user pick an image or ask for the default avatar, then saves that change with a request
 * id and the revision it expects. Before posting, each change is sealed through NativeSessionStore
 * and written on the disk executor to a per-user AtomicFile, so a save whose outcome is unknown is
 * found again by the next load and can be retried under the same request id. Every asynchronous
 * callback first calls same(token), and open() and close() move the token, so work from an earlier
 * dialog session is dropped. The fields busy, profile and pending decide which buttons are
 * enabled.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAvatar {
    /**
     * Request code for the picker; onActivityResult returns false for any other code so the caller
     * can route it elsewhere.
     */
    private static final int PICK = 9214;
    private final Activity activity;
    private final NativeApiClient api;
    private final NativeUi ui;
    private final NativeUiState state;
    private final ExecutorService disk;
    private final NativeSessionStore encryption;
    private AlertDialog dialog;
    private TextView status;
    private ImageView preview;
    private Button choose;
    private Button reset;
    private Button save;
    private Button recheck;
    /**
     * Per-user recovery file chosen in open(); read by load, written by persistAndSend and deleted
     * by clearThen, each time on the disk executor.
     */
    private AtomicFile record;
    /**
     * owner, epoch and generation are taken in open() and compared by same(), so a switch of user,
     * API epoch or UI state stops late callbacks.
     */
    private String owner = "";
    private long epoch;
    private long generation;
    /**
     * Bumped by open() and close(); lambdas capture the value as their token, and a mismatch in
     * same() turns them into no-ops.
     */
    private volatile long sequence;
    /**
     * busy is true while a disk or network step runs; profile is the last server avatarProfile;
     * pending holds the one change not yet confirmed.
     */
    private boolean busy;
    private boolean closed;
    private JSONObject profile;
    private JSONObject pending;

    NativeAvatar(Activity activity, NativeApiClient api, NativeUi ui, NativeUiState state, ExecutorService disk) {
        this.activity = activity;
        this.api = api;
        this.ui = ui;
        this.state = state;
        this.disk = disk;
        encryption = new NativeSessionStore(activity, api.origin());
    }

    /**
     * Returns true only when the session is unchanged: same token, same non-maintenance user and
     * epoch, same UI generation, and the dialog still showing on a live activity.
     */
    private boolean same(long token) {
        JSONObject current = api.user();
        if (closed || sequence != token || current == null || current.optBoolean("maintenance") || !owner.equals(current.optString("id")) || api.epoch() != epoch || state.current() != generation || dialog == null || !dialog.isShowing() || activity.isFinishing())
            return false;
        return true;
    }

    void open() {
        JSONObject current = api.user();
        if (current == null || current.optBoolean("maintenance")) {
            ui.status("请使用自己的普通账号设置头像");
            return;
        }
        // Returns before the session fields are reset, so a second tap while the dialog is open
        // keeps the current session's token.
        if (dialog != null && dialog.isShowing()) return;
        owner = current.optString("id");
        epoch = api.epoch();
        generation = state.current();
        final long token = ++sequence;
        profile = null;
        pending = null;
        busy = false;
        try {
            // The file name is the hex SHA-256 of "origin|userId", which gives each origin and
            // user their own record without putting the id itself in the name.
            byte[] id = MessageDigest.getInstance("SHA-256").digest((api.origin() + "|" + owner).getBytes(StandardCharsets.UTF_8));
            record = new AtomicFile(new File(activity.getNoBackupFilesDir(), "avatar-" + NativeSessionStore.hex(id) + ".enc"));
        } catch (Exception e) {
            ui.status("头像恢复记录暂不可用，请检查应用存储");
            return;
        }
        LinearLayout root = ui.column();
        root.setPadding(ui.dp(18), ui.dp(8), ui.dp(18), ui.dp(12));
        status = ui.text("正在读取头像…", 14);
        root.addView(status);
        preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setContentDescription("头像预览");
        root.addView(preview, new LinearLayout.LayoutParams(-1, ui.dp(192)));
        choose = ui.button("从相册选择头像", () -> pick(token));
        save = ui.button("保存头像", () -> persistAndSend(token));
        recheck = ui.button("重新核对", () -> load(token));
        // Reset only builds a pending change from the loaded revision; nothing is sent until the
        // user taps save.
        reset = ui.button("恢复默认头像", () -> {
            if (!same(token) || busy || pending != null || profile == null) return;
            pending = NativeUi.json("requestId", UUID.randomUUID().toString(), "expectedVersion", profile.optLong("revision"), "reset", true);
            preview.setImageDrawable(null);
            message("默认头像尚未保存，请点击保存头像");
            controls();
        });
        root.addView(choose);
        root.addView(save);
        root.addView(reset);
        root.addView(recheck);
        // The close button has no listener and only dismisses, after which dialog.isShowing() is
        // false and same() rejects every outstanding callback.
        dialog = NativeDialogs.builder(activity, api).setTitle("更换头像").setView(root).setNegativeButton("关闭", null).show();
        controls();
        // load must come after show(), because same() requires a showing dialog and would
        // otherwise drop the load.
        load(token);
    }

    private void controls() {
        if (dialog == null) return;
        // Choosing and resetting need a loaded profile and no pending change, so at most one
        // change exists at a time.
        choose.setEnabled(!busy && profile != null && pending == null);
        reset.setEnabled(!busy && profile != null && pending == null);
        save.setEnabled(!busy && pending != null);
        // The sent flag is set only on the persisted copy, so the label offers a retry under the
        // original request id once a save has been attempted.
        save.setText(pending != null && pending.optBoolean("sent") ? "按原编号重试保存" : "保存头像");
        recheck.setEnabled(!busy);
    }

    private void message(String text) {
        status.setText(text);
    }

    /**
     * Submits to the disk executor; if it rejects the task, busy is cleared here because the task
     * will never run to clear it.
     */
    private void work(long token, Runnable task) {
        try {
            disk.execute(task);
        } catch (RejectedExecutionException e) {
            if (!same(token)) return;
            busy = false;
            message("本机正在处理其他操作，请稍后重试");
            controls();
        }
    }

    /**
     * Reads the local recovery record off the UI thread, then asks the server about the avatar,
     * passing the record's requestId so the server can report whether that request was applied.
     */
    private void load(long token) {
        if (!same(token) || busy) return;
        busy = true;
        controls();
        message("正在核对头像…");
        AtomicFile source = record;
        String ownerId = owner;
        work(token, () -> {
            try {
                JSONObject old = read(source, ownerId);
                activity.runOnUiThread(() -> {
                    if (!same(token)) return;
                    // A record found on disk replaces any in-memory change, so an unconfirmed save
                    // is resumed before anything new is picked.
                    pending = old;
                    String query = old == null ? "" : "?requestId=" + NativeMainActivity.enc(old.optString("requestId"));
                    api.get("/api/profile/avatar" + query, epoch).whenComplete((result, error) -> {
                        if (!same(token)) return;
                        if (error != null) {
                            busy = false;
                            error(error);
                            controls();
                            return;
                        }
                        profile = result.optJSONObject("avatarProfile");
                        if (profile == null) {
                            busy = false;
                            message("头像信息未完整返回，请重试");
                            controls();
                            return;
                        }
                        // An operation in the reply means the recovered request was applied, so
                        // the record is removed and the save is reported.
                        if (pending != null && result.optJSONObject("operation") != null) {
                            clearThen(token, "头像已保存");
                            return;
                        }
                        // Example: the record expected revision 4 but the profile now reads 5; the
                        // avatar changed elsewhere, so the stale change is discarded.
                        if (pending != null && profile.optLong("revision") != pending.optLong("expectedVersion")) {
                            clearThen(token, "头像已在其他页面变化，请重新选择");
                            return;
                        }
                        busy = false;
                        String text;
                        if (pending != null) {
                            text = "上次保存尚未确认，可按原编号重试或重新核对";
                            showPreview();
                        } else text = profile.optBoolean("uploaded") ? "当前使用上传的头像，可重新选择" : "当前使用默认头像";
                        message(text);
                        controls();
                    });
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (!same(token)) return;
                    busy = false;
                    message("本机头像恢复记录无法读取，请检查应用存储；不会丢弃未确认操作");
                    controls();
                    // controls() would enable these two again, so they are turned off after it;
                    // the unreadable record stays on disk.
                    choose.setEnabled(false);
                    reset.setEnabled(false);
                });
            }
        });
    }

    private void pick(long token) {
        if (!same(token) || busy || pending != null) return;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"});
        try {
            activity.startActivityForResult(picker, PICK);
        } catch (ActivityNotFoundException e) {
            message("系统图片选择器暂不可用，请稍后重试");
        }
    }

    /**
     * Returns true for every PICK result, including cancel, so the caller treats it as handled.
     */
    boolean onActivityResult(int request, int result, Intent data) {
        if (request != PICK) return false;
        // Uses the current sequence as the token; if the dialog was closed while the picker was
        // open, same() fails and the result is ignored.
        long token = sequence;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null && same(token)) {
            Uri image = data.getData();
            if (!"content".equals(image.getScheme())) {
                message("请选择系统相册中的图片");
                return true;
            }
            busy = true;
            message("正在准备头像预览…");
            controls();
            work(token, () -> {
                try {
                    // prepare runs on the disk executor; its PNG bytes become a base64 data URL
                    // stored in the pending change.
                    String dataUrl = "data:image/png;base64," + Base64.encodeToString(prepare(image), Base64.NO_WRAP);
                    activity.runOnUiThread(() -> {
                        if (!same(token)) return;
                        // expectedVersion is read from the profile when preparation finishes, not
                        // when the picker was opened.
                        pending = NativeUi.json("requestId", UUID.randomUUID().toString(), "expectedVersion", profile.optLong("revision"), "image", dataUrl);
                        busy = false;
                        showPreview();
                        message("已按中心裁剪为方形，请确认预览后保存");
                        controls();
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() -> {
                        if (!same(token)) return;
                        busy = false;
                        // IOExceptions thrown by prepare carry user-facing text, so their message
                        // is shown as is; any other failure gets a generic text.
                        message(e instanceof IOException ? e.getMessage() : "图片无法处理，请重新选择");
                        controls();
                    });
                }
            });
        }
        return true;
    }

    /**
     * Reads at most 12 MiB, checks the format and pixel count, rejects animated images, decodes a
     * downsampled bitmap, applies the EXIF orientation, center-crops to 192x192 and encodes the
     * result with NativeAvatarPng.
     */
    private byte[] prepare(Uri image) throws Exception {
        byte[] bytes;
        try (InputStream input = activity.getContentResolver().openInputStream(image); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("无法读取图片");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing, so the limit is 12 × 1024 × 1024 = 12,582,912 bytes even
                // when the last read is partial.
                if (output.size() + read > 12 * 1024 * 1024) throw new IOException("请选择12MiB以内的图片");
                output.write(buffer, 0, read);
            }
            bytes = output.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Decodes the header only; a file it cannot recognise leaves outMimeType null, which fails
        // the list check below.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // The long cast keeps the product from overflowing int: 6000 × 4000 = 24,000,000 passes,
        // 6001 × 4000 is rejected.
        if (!Arrays.asList("image/jpeg", "image/png", "image/webp").contains(bounds.outMimeType) || bounds.outWidth < 1 || bounds.outHeight < 1 || (long) bounds.outWidth * bounds.outHeight > 24_000_000L)
            throw new IOException("请选择2400万像素以内的JPG、PNG或WebP图片");
        if (bounds.outMimeType.equals("image/png")) {
            // Walk the PNG chunks before the image data and reject animated (APNG) files.
            for (int offset = 8; offset + 12 <= bytes.length; ) {
                // A PNG chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte
                // CRC, hence the step of 12 + length; offset starts at 8, past the signature.
                int length = (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
                // A length with the top bit set reads as negative; both that and a chunk running
                // past the end of the array are rejected before the type is read.
                if (length < 0 || length > bytes.length - offset - 12) throw new IOException("图片内容不完整");
                String type = new String(bytes, offset + 4, 4, StandardCharsets.US_ASCII);
                if (type.equals("acTL")) throw new IOException("请选择静态头像图片");
                if (type.equals("IDAT")) break;
                offset += 12 + length;
            }
        }
        // Extended WebP header with the animation flag set.
        if (bounds.outMimeType.equals("image/webp") && bytes.length > 20 && new String(bytes, 12, 4, StandardCharsets.US_ASCII).equals("VP8X") && (bytes[20] & 2) != 0) {
            throw new IOException("请选择静态头像图片");
        }
        // Unreadable EXIF is ignored, leaving the image unrotated.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream exifInput = new ByteArrayInputStream(bytes)) {
            orientation = new ExifInterface(exifInput).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        // Doubles the sample size until the longer side divided by it is at most 768; for example
        // 4000 px gives 4000, 2000, 1000, then 500 at sample 8.
        while (true) {
            options.inSampleSize = sample;
            if (Math.max(bounds.outWidth, bounds.outHeight) / sample <= 768) break;
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap loaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // The encoded bytes are not read after decoding, so they are cleared here, before the
        // decode result is checked.
        Arrays.fill(bytes, (byte) 0);
        if (loaded == null) throw new IOException("无法解码这张图片");
        Matrix orientationMatrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> orientationMatrix.setScale(-1, 1);
            case ExifInterface.ORIENTATION_ROTATE_180 -> orientationMatrix.setRotate(180);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> orientationMatrix.setScale(1, -1);
            // Transpose is a 90° rotation followed by a horizontal mirror; transverse does the
            // same with -90°.
            case ExifInterface.ORIENTATION_TRANSPOSE -> {
                orientationMatrix.setRotate(90);
                orientationMatrix.postScale(-1, 1);
            }
            case ExifInterface.ORIENTATION_ROTATE_90 -> orientationMatrix.setRotate(90);
            case ExifInterface.ORIENTATION_TRANSVERSE -> {
                orientationMatrix.setRotate(-90);
                orientationMatrix.postScale(-1, 1);
            }
            case ExifInterface.ORIENTATION_ROTATE_270 -> orientationMatrix.setRotate(-90);
            default -> {
            }
        }
        // When the matrix is identity, createBitmap can return the source itself, hence the
        // identity check before recycling.
        Bitmap oriented = Bitmap.createBitmap(loaded, 0, 0, loaded.getWidth(), loaded.getHeight(), orientationMatrix, true);
        if (oriented != loaded) loaded.recycle();
        Bitmap output = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The light background shows through wherever the cropped image is transparent.
        canvas.drawColor(0xfff5f6f7);
        // Center crop: a 1000x600 image gives side 600, left 200 and top 0, which is then scaled
        // into 192x192.
        int side = Math.min(oriented.getWidth(), oriented.getHeight());
        int left = (oriented.getWidth() - side) / 2;
        int top = (oriented.getHeight() - side) / 2;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(oriented, new Rect(left, top, left + side, top + side), new Rect(0, 0, 192, 192), paint);
        oriented.recycle();
        int[] pixels = new int[192 * 192];
        output.getPixels(pixels, 0, 192, 0, 0, 192, 192);
        output.recycle();
        return NativeAvatarPng.encode(pixels, 192);
    }

    /**
     * A reset change has no image, so the preview is cleared; otherwise the base64 part after the
     * comma of the data URL is decoded.
     */
    private void showPreview() {
        if (pending == null || !pending.has("image")) {
            preview.setImageDrawable(null);
            return;
        }
        String url = pending.optString("image");
        try {
            byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
            preview.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } catch (Exception e) {
            message("头像预览暂不可用，请重新核对");
        }
    }

    /**
     * Builds the request body from the pending change, then writes a copy with sent=true to the
     * recovery file; the post starts only after that write succeeds, so nothing is sent unless it
     * can be recovered.
     */
    private void persistAndSend(long token) {
        if (!same(token) || busy || pending == null) return;
        busy = true;
        controls();
        message("正在保存头像…");
        JSONObject body = NativeUi.json("requestId", pending.optString("requestId"), "expectedVersion", pending.optLong("expectedVersion"));
        try {
            if (pending.has("image")) body.put("image", pending.getString("image"));
            else body.put("reset", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final JSONObject durable = NativeUi.json("requestId", body.optString("requestId"), "expectedVersion", body.optLong("expectedVersion"), "sent", true);
        try {
            if (body.has("image")) durable.put("image", body.getString("image"));
            else durable.put("reset", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        AtomicFile source = record;
        String ownerId = owner;
        work(token, () -> {
            try {
                write(source, ownerId, durable);
                activity.runOnUiThread(() -> {
                    if (!same(token)) return;
                    // Switching pending to the persisted copy makes the save button offer a retry
                    // with the original id.
                    pending = durable;
                    api.post("/api/profile/avatar", body, epoch).whenComplete((result, error) -> {
                        if (!same(token)) return;
                        if (error == null) {
                            // Prefers currentAvatarProfile and falls back to avatarProfile; if
                            // both are missing, profile is null and choose/reset stay off until a
                            // recheck.
                            profile = result.optJSONObject("currentAvatarProfile");
                            if (profile == null) profile = result.optJSONObject("avatarProfile");
                            clearThen(token, "头像已保存");
                            return;
                        }
                        Throwable cause = NativeMainActivity.cause(error);
                        // A definite 4xx rejection, other than 408 and 429, means the request will
                        // not apply, so the record is dropped and a recheck is required; other
                        // errors keep the record for a retry with the same id.
                        if (cause instanceof NativeApiClient.ApiException api && !api.unknown && api.status >= 400 && api.status < 500 && api.status != 408 && api.status != 429) {
                            profile = null;
                            clearThen(token, cause.getMessage() + "；请重新核对后选择");
                            return;
                        }
                        busy = false;
                        error(error);
                        controls();
                    });
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (!same(token)) return;
                    busy = false;
                    message("本机恢复记录未能保存，头像尚未发送，请检查应用存储");
                    controls();
                });
            }
        });
    }

    /**
     * Deletes the record off the UI thread and checks that the base file is gone before clearing
     * pending; on failure pending is kept so the next recheck deals with it.
     */
    private void clearThen(long token, String text) {
        AtomicFile source = record;
        work(token, () -> {
            try {
                source.delete();
                if (source.getBaseFile().exists()) throw new IOException();
                activity.runOnUiThread(() -> {
                    if (!same(token)) return;
                    pending = null;
                    busy = false;
                    message(text);
                    controls();
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (!same(token)) return;
                    busy = false;
                    message("头像结果已确认，本机恢复记录待清理，请重新核对");
                    controls();
                });
            }
        });
    }

    /**
     * Returns null only when neither the file nor AtomicFile's ".bak" backup exists; otherwise the
     * content, capped at 32768 bytes, is unsealed with a label that includes the owner id.
     */
    private JSONObject read(AtomicFile source, String ownerId) throws Exception {
        if (!source.getBaseFile().exists() && !new File(source.getBaseFile() + ".bak").exists()) return null;
        try (InputStream input = source.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 32768) throw new IOException();
                output.write(buffer, 0, read);
            }
            return new JSONObject(encryption.unseal("avatar:" + ownerId, output.toString("UTF-8")));
        }
    }

    /**
     * The file descriptor is synced before finishWrite commits it; on any failure failWrite
     * abandons the partial write and the exception is rethrown.
     */
    private void write(AtomicFile source, String ownerId, JSONObject value) throws Exception {
        byte[] bytes = encryption.seal("avatar:" + ownerId, value.toString()).getBytes(StandardCharsets.UTF_8);
        FileOutputStream output = null;
        try {
            output = source.startWrite();
            output.write(bytes);
            output.getFD().sync();
            source.finishWrite(output);
        } catch (Exception e) {
            if (output != null) source.failWrite(output);
            throw e;
        }
    }

    private void error(Throwable error) {
        Throwable cause = NativeMainActivity.cause(error);
        // An ApiException marked unknown means the save outcome is unconfirmed; other API errors
        // show the server message, and non-API failures get a connection message.
        message(cause instanceof NativeApiClient.ApiException api ? api.unknown ? "保存结果尚未确认，请按原编号重试或重新核对" : cause.getMessage() : "头像暂未读取，请检查连接后重试");
    }

    /**
     * Bumping sequence makes every token already handed out stale, so pending disk and network
     * callbacks do nothing.
     */
    void close() {
        closed = true;
        sequence++;
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}
