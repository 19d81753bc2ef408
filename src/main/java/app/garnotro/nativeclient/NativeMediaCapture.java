/*
 * Runs a camera capture through the system camera app into a private cache file, keeping one
 * capture record in shared preferences so the capture outlives the activity until its account
 * sends or discards it. capture checks login, media state, any existing record and the camera
 * permission, and the permission callback resumes with the account, conversation and epoch saved
 * when permission was requested. launch creates the empty file and commits the record before
 * starting the camera. onActivityResult checks the result's size and marks the record complete,
 * and showPending lets the owning account send, keep or discard it. releaseDurable removes a
 * record and its file by URI without an instance.
 */
package app.garnotro.nativeclient;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Receives only a provider-generated capture and keeps it durable until the currently logged-in
 * account explicitly accepts or discards it.
 */
public final class NativeMediaCapture implements AutoCloseable {
    /**
     * Request codes used by the two callbacks to pick out this class's results from others routed
     * through the activity.
     */
    private static final int CAMERA_RESULT = 7481;
    private static final int CAMERA_PERMISSION = 7482;
    /**
     * The preference file holds at most one entry under the key pending, so only one capture can
     * exist at a time.
     */
    private static final String PREFS = "native-camera-pending";
    private final Activity activity;
    private final NativeApiClient api;
    private final NativeMedia media;
    private final java.util.function.Consumer<String> status;
    private boolean closed;
    /**
     * Context saved when camera permission is requested and replayed by
     * onRequestPermissionsResult; owner and conversation are cleared when the result arrives or on
     * close.
     */
    private String permissionOwner;
    private String permissionConversation;
    private long permissionEpoch;
    private boolean permissionVideo;

    public NativeMediaCapture(Activity activity, NativeApiClient api, NativeMedia media,
                              java.util.function.Consumer<String> status) {
        this.activity = activity;
        this.api = api;
        this.media = media;
        this.status = status;
    }

    /**
     * Id of the logged-in user, or null when the API client has no user object.
     */
    private String owner() {
        JSONObject me = api.user();
        return me == null ? null : me.optString("id", null);
    }

    /**
     * True only while this instance is open and the same account is logged in under the same API
     * epoch as when an action began, so a logout, account switch or epoch change in between turns
     * callbacks into no-ops.
     */
    private boolean same(String account, long epoch) {
        return !closed && account != null && account.equals(owner()) && api.epoch() == epoch;
    }

    private android.content.SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    /**
     * Returns null when no record exists; unparseable text is reported and also returned as null,
     * so callers treat it as absent.
     */
    private JSONObject pending() {
        try {
            String value = prefs().getString("pending", null);
            return value == null ? null : new JSONObject(value);
        } catch (Exception error) {
            status.accept("拍摄记录无法核对，请保留本机资料");
            return null;
        }
    }

    /**
     * Resolves the record's name to a file directly inside cache/native-media after the provider's
     * name check; the canonical comparisons reject any name that resolves elsewhere, and a missing
     * or non-regular file throws too.
     */
    private File file(JSONObject item) throws Exception {
        String name = item.getString("file");
        if (!NativeCaptureFileProvider.name(name)) throw new java.io.IOException("拍摄文件无法核对");
        File dir = new File(activity.getCacheDir(), "native-media").getCanonicalFile();
        File value = new File(dir, name);
        if (!value.getCanonicalFile().equals(value) || !value.getParentFile().equals(dir) || !value.isFile()) {
            throw new java.io.IOException("拍摄文件暂不可读，请保留记录");
        }
        return value;
    }

    /**
     * This URI is the one the camera app writes to and the one revoked afterwards, so its
     * authority must match the captures provider.
     */
    private Uri uri(JSONObject item) {
        return new Uri.Builder().scheme("content")
            .authority(activity.getPackageName() + ".captures")
            .appendPath(item.optString("file")).build();
    }

    /**
     * commit writes synchronously and reports failure, which callers use to stop before the camera
     * starts or before treating a result as complete.
     */
    private boolean save(JSONObject item) {
        return prefs().edit().putString("pending", item.toString()).commit();
    }

    /**
     * An existing record is shown instead of starting a new capture; without camera permission the
     * request context is stored and the flow resumes in onRequestPermissionsResult.
     */
    public void capture(String conversation, boolean video) {
        if (closed || owner() == null || conversation == null) {
            status.accept("请先进入已登录的聊天");
            return;
        }
        if (!media.captureAvailable()) {
            status.accept("请先处理当前媒体操作");
            return;
        }
        if (prefs().contains("pending")) {
            showPending();
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionConversation = conversation;
            permissionOwner = owner();
            permissionEpoch = api.epoch();
            permissionVideo = video;
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            return;
        }
        launch(conversation, owner(), api.epoch(), video);
    }

    /**
     * Returns false for other request codes so the activity can route them elsewhere. The saved
     * owner is cleared before any check, so a repeated callback sees a null account and does
     * nothing.
     */
    public boolean onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request != CAMERA_PERMISSION) return false;
        String conversation = permissionConversation;
        String account = permissionOwner;
        long epoch = permissionEpoch;
        boolean video = permissionVideo;
        permissionConversation = permissionOwner = null;
        if (!same(account, epoch)) return true;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            launch(conversation, account, epoch, video);
        } else {
            status.accept("未获得摄像头权限，尚未拍摄或发送；可重新选择拍摄并授权");
        }
        return true;
    }

    /**
     * Does nothing if the account or epoch changed or a record already exists. The file is created
     * before the record is committed, and the record before the camera starts, so a record always
     * names a file that was created.
     */
    private void launch(String conversation, String account, long epoch, boolean video) {
        if (!same(account, epoch) || prefs().contains("pending")) return;
        try {
            File dir = new File(activity.getCacheDir(), "native-media");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new java.io.IOException("无法创建拍摄临时目录");
            final long minimumFree = 32L * 1024L * 1024L;
            final long videoMaximum = NativeVideoPlan.MAX_BYTES;
            // available is usable space minus 32 MiB and must itself reach 32 MiB, so 64 MiB must
            // be free; e.g. 100 MiB usable gives 68 MiB available, which also caps the video size
            // below.
            long available = dir.getUsableSpace() - minimumFree;
            if (available < minimumFree) throw new java.io.IOException("设备空间不足，尚未开始拍摄");
            // A random name means createNewFile never reuses an existing file.
            String name = "capture-" + UUID.randomUUID() + (video ? ".mp4" : ".jpg");
            File out = new File(dir, name);
            if (!out.createNewFile()) throw new java.io.IOException("拍摄文件无法建立");
            JSONObject item = new JSONObject()
                .put("owner", account).put("conversation", conversation).put("file", name)
                .put("video", video).put("complete", false);
            if (!save(item)) {
                out.delete();
                throw new java.io.IOException("无法保存拍摄记录，尚未开始拍摄");
            }
            Uri shareUri = uri(item);
            Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE
                : MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, shareUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Putting the URI in ClipData lets the read and write grant flags cover it for the
            // receiving camera app.
            intent.setClipData(android.content.ClipData.newRawUri("拍摄输出", shareUri));
            if (video) {
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, Math.min(videoMaximum, available));
            }
            try {
                activity.startActivityForResult(intent, CAMERA_RESULT);
            } catch (android.content.ActivityNotFoundException | SecurityException error) {
                // With no camera app or a refused launch, the new file and record are removed so
                // the next capture is not blocked.
                discard(item);
                status.accept("此设备暂无法打开系统拍摄入口；可继续从图片或文件选择发送");
            }
        } catch (Exception error) {
            status.accept(error.getMessage() == null ? "拍摄尚未开始，请核对权限和空间" : error.getMessage());
        }
    }

    /**
     * Grants are revoked before the result is checked, so the camera app loses access whether or
     * not the capture succeeded. A cancelled capture is discarded only by its owner; another
     * account's record stays for that account.
     */
    public boolean onActivityResult(int request, int result, Intent data) {
        if (request != CAMERA_RESULT) return false;
        JSONObject item = pending();
        if (item == null) return true;
        activity.revokeUriPermission(uri(item), Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (result != Activity.RESULT_OK) {
            if (item.optString("owner").equals(owner())) {
                discard(item);
                status.accept("拍摄已取消，未上传或发送");
            }
            return true;
        }
        try {
            File value = file(item);
            // Photos are limited to 32 MiB and videos to the plan maximum; a zero-length file
            // means the camera wrote nothing.
            long limit = item.optBoolean("video") ? NativeVideoPlan.MAX_BYTES : 32L * 1024L * 1024L;
            if (value.length() < 1L || value.length() > limit) {
                throw new java.io.IOException("拍摄文件为空或超过当前媒体限制，尚未发送");
            }
            // The record is committed as complete before the dialog is offered; another account's
            // record is still saved but not shown.
            item.put("complete", true);
            if (!save(item)) throw new java.io.IOException("拍摄结果记录未能保存，请保留当前文件");
            if (!closed && item.optString("owner").equals(owner())) showPending();
        } catch (Exception error) {
            if (!closed) status.accept(error.getMessage());
        }
        return true;
    }

    /**
     * Returns true whenever a record exists, even one that is unreadable or owned by another
     * account, because that record still blocks new captures.
     */
    public boolean showPending() {
        if (!prefs().contains("pending")) return false;
        JSONObject item = pending();
        if (item == null) return true;
        if (!item.optString("owner").equals(owner())) {
            status.accept("本机另一个账号有尚未处理的拍摄，请由原账号核对；其他文件选择仍可使用");
            return true;
        }
        File value;
        try { value = file(item); } catch (Exception error) {
            // A file the system cleared leaves nothing to send, so its record is dropped and a new
            // capture can start.
            if (!new File(new File(activity.getCacheDir(), "native-media"), item.optString("file")).exists()) {
                discard(item);
                status.accept("拍摄文件已被系统清理，未发送；可重新拍摄");
                return true;
            }
            status.accept("拍摄文件暂不可读；尚未自动发送，请核对或取消这份本机记录");
            return true;
        }
        // Account and epoch are fixed when the dialog opens, so a button pressed after a logout or
        // epoch change does nothing.
        String account = owner();
        long epoch = api.epoch();
        String title = item.optBoolean("video") ? "拍摄视频" : "拍摄照片";
        NativeDialogs.builder(activity, api).setTitle(title)
            .setMessage("尚未发送 · " + value.length() + " 字节。确认后沿原附件发送流程处理。")
            .setPositiveButton("确认发送", (dialog, which) -> {
                if (!same(account, epoch)) return;
                try {
                    // The file is checked again on confirm, since it may have changed while the
                    // dialog was open.
                    if (file(item).length() < 1L) throw new java.io.IOException("拍摄尚无有效内容");
                    media.acceptCaptured(uri(item), item.optString("conversation"), account, epoch);
                } catch (Exception error) {
                    status.accept(error.getMessage());
                }
            }).setNeutralButton("保留", null)
            .setNegativeButton("取消拍摄文件", (dialog, which) -> {
                if (same(account, epoch)) discard(item);
            }).show();
        return true;
    }

    /**
     * Deletes the file after the same path check as file(), then removes the record only if it
     * still names this file, so an older discard never removes a newer record; a failed delete
     * keeps the record so it can be retried.
     */
    private void discard(JSONObject item) {
        try {
            File value = new File(new File(activity.getCacheDir(), "native-media").getCanonicalFile(), item.getString("file"));
            // A file the system already cleared leaves only its record to remove.
            if (value.exists()) value = file(item);
            if (value.exists() && !value.delete()) {
                status.accept("本机拍摄文件尚未清理，请保留记录");
                return;
            }
            JSONObject current = pending();
            if (current != null && current.optString("file").equals(item.optString("file"))) {
                prefs().edit().remove("pending").commit();
            }
            activity.revokeUriPermission(uri(item), Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception error) {
            status.accept("拍摄记录尚未清理，未发送");
        }
    }

    /** Deletes the capture behind the given provider URI and its pending record, if the account owns it. */
    static void releaseDurable(Context context, Uri uri, String account) {
        // URIs not of the captures authority or without a valid name are ignored before storage is
        // touched. The class lock serializes calls to this method, and the record is removed only
        // once the file is absent or deleted.
        if (uri == null || !"content".equals(uri.getScheme())
                || !(context.getPackageName() + ".captures").equals(uri.getAuthority())
                || !NativeCaptureFileProvider.name(uri.getLastPathSegment())) return;
        synchronized (NativeMediaCapture.class) {
            try {
                android.content.SharedPreferences store =
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                JSONObject item = new JSONObject(store.getString("pending", "{}"));
                if (!account.equals(item.optString("owner"))
                        || !uri.getLastPathSegment().equals(item.optString("file"))) return;
                File dir = new File(context.getCacheDir(), "native-media").getCanonicalFile();
                File value = new File(dir, item.getString("file"));
                if (value.getCanonicalFile().equals(value) && value.getParentFile().equals(dir)
                        && (!value.exists() || value.delete())) {
                    store.edit().remove("pending").commit();
                }
            } catch (Exception ignored) {
                // Failures leave the pending record in place.
            }
        }
    }

    /**
     * Makes same() false for every later callback and dialog button and drops the permission
     * context; the stored record is kept.
     */
    @Override public void close() {
        closed = true;
        permissionConversation = permissionOwner = null;
    }
}
