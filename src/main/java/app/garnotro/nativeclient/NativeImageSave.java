/*
 * Saves an image sent by a WebView page to a document location the user picks, then can reopen it
 * as a verified preview. The page streams the image with begin, append and commit, or sends it
 * whole to request. Bytes go into a cache temp file while a SHA-256 digest builds up. A one-thread
 * executor then checks the decoded bounds and MIME, and the UI thread opens the system
 * create-document picker. onActivityResult hands the chosen Uri to a background copy that
 * re-hashes the target. One pending job and one saved result are held at a time; the epoch, the
 * closed flag and Host.current make stale work stop on every thread.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class NativeImageSave implements AutoCloseable {
  /**
   * current decides whether a page's token and owner still count and is asked again before each
   * step; result receives a job id, a status such as choosing, saved, failed, cancelled, opened or
   * open-failed, and a user-facing message.
   */
  public interface Host { boolean current(String token, String owner); void result(String id, String status, String message); }
  private static final int REQUEST = 8310;
  /**
   * Limit for request is 2 MiB, which is 2,097,152 bytes; its Base64 form is (2097152 + 2) / 3 * 4
   * = 2,796,204 characters, under the 2,820,000 cap that request puts on the whole JSON.
   */
  private static final int LEGACY_INLINE = 2 * 1024 * 1024;
  /**
   * The block is a multiple of 3 (32766 = 3 * 10922), so a full block encodes to exactly 43,688
   * Base64 characters with no padding, and request's slices join without inner padding.
   */
  private static final int BLOCK = 32766;
  /**
   * This is 2^53 - 1, the largest integer a JavaScript number holds exactly.
   */
  private static final long JS_SAFE_INTEGER = 9007199254740991L;
  /**
   * Free space, 32 MiB, that must stay on the cache volume beyond each write.
   */
  private static final long DISK_RESERVE = 32L * 1024 * 1024;
  private final Host host;
  private final Activity activity;
  /**
   * One thread and a one-slot queue with AbortPolicy allow one running task plus one waiting; a
   * further submission throws RejectedExecutionException, which each caller turns into a failure.
   */
  private final ExecutorService io = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), runnable -> {
    Thread thread = new Thread(runnable, "anminxin-image-save");
    thread.setDaemon(true);
    return thread;
  }, new ThreadPoolExecutor.AbortPolicy());
  /**
   * The only job in flight; read and replaced while holding this object's monitor.
   */
  private Job pending;
  private Saved saved;
  /**
   * Touched only inside runOnUiThread blocks.
   */
  private AlertDialog preview;
  /**
   * Raised by cancel and cancelAll; a Job or Saved stamped with an older value counts as stale.
   */
  private long epoch;
  /**
   * Volatile because close writes it without the lock while worker threads read it.
   */
  private volatile boolean closed;

  /**
   * phase moves from receiving to checking or failed; received counts the bytes appended so far,
   * which are also in file and digest, in order.
   */
  private static final class Job {
    String token, owner, id, name, mime, hash, phase = "receiving";
    long size, received, epoch;
    File file;
    MessageDigest digest;
  }

  private static final class Saved {
    String token, owner, id, mime, hash;
    long size, epoch;
    Uri uri;
  }

  public NativeImageSave(Activity activity, Host host) {
    this.activity = activity;
    this.host = host;
  }

  /**
   * The asset is capped at 16 KiB, and the quoted placeholder becomes the JSON-quoted token, so
   * the token lands in the script as a string literal; any read failure, including the size cap,
   * skips injection silently.
   */
  public void inject(WebView view, String token) {
    try (InputStream input = activity.getAssets().open("image-save-bridge.js")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int length;
      while ((length = input.read(buffer)) != -1) {
        if (output.size() + length > 16 * 1024) throw new IOException();
        output.write(buffer, 0, length);
      }
      String script = output.toString(StandardCharsets.UTF_8.name()).replace("\"__AMX_IMAGE_SAVE_TOKEN__\"", JSONObject.quote(token));
      view.evaluateJavascript(script, null);
    } catch (IOException ignored) {
    }
  }

  /**
   * Called only from synchronized methods. It returns null on rejection and throws on I/O trouble,
   * and it sets pending only after every check passes and the temp file exists.
   */
  private Job create(String token, String owner, JSONObject json, boolean inline) throws Exception {
    if (closed || pending != null || !host.current(token, owner)) return null;
    // Any field outside this set rejects the request; inline requests also carry the payload.
    Set<String> allowed = new HashSet<>(Arrays.asList("id", "name", "mime", "size", "hash"));
    if (inline) allowed.add("data");
    Iterator<String> fields = json.keys();
    while (fields.hasNext()) if (!allowed.contains(fields.next())) return null;
    Job job = new Job();
    job.id = json.getString("id");
    job.name = json.getString("name");
    job.mime = canonicalMime(json.getString("mime"));
    job.hash = json.getString("hash");
    job.size = json.getLong("size");
    // The hash must be 64 lowercase hex digits, the form hex() produces. Comparing getDouble with
    // getLong rejects fractional sizes, since 1.5 reads as 1 through getLong.
    if (!job.id.matches("[a-f0-9-]{36}") || !job.hash.matches("[a-f0-9]{64}") || !job.mime.matches("image/[a-z0-9][a-z0-9.+-]{0,79}") || job.size < 1 || job.size > JS_SAFE_INTEGER || json.getDouble("size") != job.size || job.name.length() < 1 || job.name.length() > 160) return null;
    File directory = new File(activity.getCacheDir(), "image-save-stream").getCanonicalFile();
    if (!directory.isDirectory() && !directory.mkdir()) throw new IOException();
    if (directory.getUsableSpace() < DISK_RESERVE) throw new IOException("手机可用空间不足");
    job.file = File.createTempFile("save-", ".part", directory);
    // The name's length was checked before this step, and each replaced character becomes one
    // underscore, so it still has 1 to 160 characters.
    job.name = job.name.replaceAll("[\\\\/\\p{Cntrl}]", "_");
    job.token = token;
    job.owner = owner;
    // A later cancel or cancelAll raises epoch past this stamp.
    job.epoch = epoch;
    job.digest = MessageDigest.getInstance("SHA-256");
    pending = job;
    return job;
  }

  /**
   * Metadata JSON over 2048 characters, bad JSON or any rejection gives false, and no job is left
   * pending.
   */
  public synchronized boolean begin(String token, String owner, String data) {
    if (data == null || data.length() > 2048) return false;
    try { return create(token, owner, new JSONObject(data), false) != null; } catch (Exception error) { return false; }
  }

  /**
   * Returns the new received count as a decimal string, or rejected; a chunk sent twice or out of
   * order fails the offset check and is refused without ending the job.
   */
  public synchronized String append(String token, String owner, String id, long offset, String chunk) {
    Job job = pending;
    // Chunks must arrive in order and be canonical Base64 of at most one block.
    if (job == null || !current(job) || !job.token.equals(token) || !job.owner.equals(owner) || !job.id.equals(id) || !job.phase.equals("receiving") || job.received != offset || chunk == null || chunk.isEmpty() || chunk.length() > (BLOCK + 2) / 3 * 4) return "rejected";
    try {
      byte[] bytes = Base64.decode(chunk, Base64.NO_WRAP);
      // Re-encoding must give back the same text, so only canonical Base64 passes. A block longer
      // than what remains also fails: with size 50000 and 32766 received, at most 17234 bytes fit.
      if (bytes.length < 1 || bytes.length > BLOCK || !Base64.encodeToString(bytes, Base64.NO_WRAP).equals(chunk) || bytes.length > job.size - job.received) throw new IOException();
      if (job.file.getParentFile().getUsableSpace() < bytes.length + DISK_RESERVE) throw new IOException("手机可用空间不足");
      // The file opens in append mode for each chunk, so file contents, digest and received all
      // advance together.
      try (OutputStream output = new FileOutputStream(job.file, true)) { output.write(bytes); }
      job.digest.update(bytes);
      job.received += bytes.length;
      return Long.toString(job.received);
    } catch (Exception error) {
      // Marked failed at once, so appends or commits arriving before finish runs on the UI thread
      // are refused.
      job.phase = "failed";
      finish(job, "failed", spaceMessage(error, "图片传输未完成，原图片已保留，请重试。"));
      return "rejected";
    }
  }

  public synchronized boolean commit(String token, String owner, String id) {
    Job job = pending;
    if (job == null || !current(job) || !job.token.equals(token) || !job.owner.equals(owner) || !job.id.equals(id) || !job.phase.equals("receiving")) return false;
    return seal(job);
  }

  /**
   * digest() also resets the running digest. Success moves the job to checking, which blocks
   * further appends and commits, and queues prepare.
   */
  private boolean seal(Job job) {
    if (job.received != job.size || !hex(job.digest.digest()).equals(job.hash)) {
      job.phase = "failed";
      finish(job, "failed", "图片完整性检查未通过，未保存，请重新打开后重试。");
      return false;
    }
    job.phase = "checking";
    try {
      io.execute(() -> prepare(job));
    } catch (RejectedExecutionException error) {
      finish(job, "failed", "保存尚未开始，请重试。");
      return false;
    }
    return true;
  }

  /**
   * The legacy single-call path handles images up to LEGACY_INLINE bytes.
   */
  public synchronized boolean request(String token, String owner, String data) {
    if (data == null || data.length() > 2820000) return false;
    try {
      JSONObject json = new JSONObject(data);
      long size = json.getLong("size");
      String encoded = json.getString("data");
      // The encoded length must match the padded size exactly; for example size 4 needs (4 + 2) /
      // 3 * 4 = 8 characters.
      if (size < 1 || size > LEGACY_INLINE || encoded.length() != (size + 2) / 3 * 4) return false;
      // Decoded before the job is registered, so invalid Base64 leaves no pending job behind.
      byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
      Job job = create(token, owner, json, true);
      if (job == null) return false;
      if (bytes.length != size || !Base64.encodeToString(bytes, Base64.NO_WRAP).equals(encoded)) {
        // cancel deletes the temp file and raises epoch.
        cancel(job.id);
        return false;
      }
      // Feed the inline payload through the same block path as streamed uploads.
      for (int offset = 0; offset < bytes.length;) {
        int next = Math.min(bytes.length, offset + BLOCK);
        String chunk = Base64.encodeToString(Arrays.copyOfRange(bytes, offset, next), Base64.NO_WRAP);
        // This relies on append being reentrant under the monitor. For a size of 40000 the replies
        // must be 32766 and then 40000; a failed append has already called finish.
        if (!append(token, owner, job.id, offset, chunk).equals(Integer.toString(next))) return false;
        offset = next;
      }
      return seal(job);
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Synchronized so the worker and UI threads see the same pending, epoch and closed values.
   */
  private synchronized boolean current(Job job) {
    return !closed && pending == job && job.epoch == epoch && host.current(job.token, job.owner);
  }

  /**
   * Runs on the io thread, between seal and the picker.
   */
  private void prepare(Job job) {
    try {
      if (!current(job)) return;
      if (job.file.length() != job.size) throw new IOException();
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      // A bounds-only decode reads the header without allocating pixels.
      BitmapFactory.decodeFile(job.file.getAbsolutePath(), bounds);
      if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("图片格式在此设备上无法解码，可能损坏或格式不受支持，请保存兼容图片后重试。");
      // The decoder's MIME is folded the same way as the declared one, so image/jpg and image/jpeg
      // count as equal.
      if (!job.mime.equals(canonicalMime(bounds.outMimeType))) throw new IOException("图片格式与文件内容不符，未保存，请重新打开原图后重试。");
      activity.runOnUiThread(() -> {
        // Checked again because the job can be cancelled between queueing and running.
        if (!current(job)) return;
        try {
          Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(job.mime).putExtra(Intent.EXTRA_TITLE, job.name);
          activity.startActivityForResult(intent, REQUEST);
          // phase stays checking, so the page can no longer append or commit while the picker is
          // open.
          host.result(job.id, "choosing", "请在系统窗口选择保存位置");
        } catch (RuntimeException error) {
          finish(job, "failed", "此设备暂未提供保存图片入口，请稍后重试。");
        }
      });
    } catch (Exception error) {
      String message = error.getMessage();
      // Only the two decode-check messages, which share one leading phrase, pass through; every
      // other error shows the integrity message.
      finish(job, "failed", message != null && message.startsWith("图片格式") ? message : "图片完整性检查未通过，未保存，请重新打开后重试。");
    }
  }

  public boolean onActivityResult(int requestCode, int result, Intent data) {
    // True means this class consumed the result, even when no job is pending.
    if (requestCode != REQUEST) return false;
    final Job job;
    synchronized (this) { job = pending; }
    if (job == null) return true;
    // A stale job is cancelled, which deletes its temp file and raises epoch.
    if (!current(job)) {
      cancel(job.id);
      return true;
    }
    if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
      finish(job, "cancelled", "已取消保存，原图片仍保留。");
      return true;
    }
    Uri uri = data.getData();
    try { io.execute(() -> write(job, uri)); } catch (RejectedExecutionException error) { finish(job, "failed", "保存未开始，请稍后重试。"); }
    return true;
  }

  /**
   * Runs on the io thread once a Uri is chosen, and copies the temp file to the target in
   * truncating mode.
   */
  private void write(Job job, Uri uri) {
    boolean created = false;
    try {
      if (!current(job) || job.file == null) throw new IOException();
      long total = 0;
      try (InputStream input = new FileInputStream(job.file); OutputStream output = activity.getContentResolver().openOutputStream(uri, "w")) {
        if (output == null) throw new IOException();
        byte[] buffer = new byte[32768];
        int length;
        while ((length = input.read(buffer)) != -1) {
          // Stops if the job goes stale or the source grows past the declared size.
          if (!current(job) || length > job.size - total) throw new IOException();
          output.write(buffer, 0, length);
          total += length;
        }
        output.flush();
      }
      // Both streams are closed; from here on the target may already hold the file.
      created = true;
      if (total != job.size) throw new IOException();
      // The target is read back and hashed, so saved is reported only when it matches the hash the
      // page declared.
      verify(uri, job.size, job.hash, () -> current(job));
      // saved is published under the lock and only after current is checked again.
      synchronized (this) {
        if (!current(job)) return;
        Saved result = new Saved();
        result.id = job.id;
        result.token = job.token;
        result.owner = job.owner;
        result.hash = job.hash;
        result.mime = job.mime;
        result.size = job.size;
        result.epoch = job.epoch;
        result.uri = uri;
        saved = result;
      }
      finish(job, "saved", "已保存到所选位置，可直接打开已保存图片。");
    } catch (Exception error) {
      // created tells apart a failure before the target was written from one after.
      finish(job, "failed", created ? "文件已写入，但保存结果尚未核实，请在系统文件管理中检查。" : "图片未能完整保存，请重新选择位置后重试。");
    }
  }

  public synchronized boolean openSaved(String token, String owner, String id) {
    Saved result = saved;
    // Opening is refused while a job is pending or once epoch has moved past the save.
    if (closed || pending != null || result == null || !result.id.equals(id) || !result.token.equals(token) || !result.owner.equals(owner) || result.epoch != epoch || !host.current(token, owner)) return false;
    try { io.execute(() -> openSaved(result)); return true; } catch (RejectedExecutionException error) { return false;}
  }

  private synchronized boolean savedCurrent(Saved result) {
    return !closed && saved == result && result.epoch == epoch && host.current(result.token, result.owner);
  }

  /**
   * Runs on the io thread; it checks the target again, decodes it at a lower resolution, applies
   * EXIF orientation and shows it in a dialog.
   */
  private void openSaved(Saved result) {
    Bitmap bitmap = null;
    try {
      if (!savedCurrent(result)) return;
      // The stored file is checked again in case it changed after saving.
      verify(result.uri, result.size, result.hash, () -> savedCurrent(result));
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      try (InputStream input = activity.getContentResolver().openInputStream(result.uri)) {
        if (input == null) throw new IOException();
        BitmapFactory.decodeStream(input, null, bounds);
      }
      if (bounds.outWidth < 1 || bounds.outHeight < 1 || !result.mime.equals(canonicalMime(bounds.outMimeType))) throw new IOException();
      // Downsample until both sides fit within 1024 pixels.
      BitmapFactory.Options options = new BitmapFactory.Options();
      // For 4000x3000, 4000 / 1 and 4000 / 2 are both over 1024, so the size becomes 4, giving
      // 1000x750.
      options.inSampleSize = 1;
      while (bounds.outWidth / options.inSampleSize > 1024 || bounds.outHeight / options.inSampleSize > 1024) options.inSampleSize *= 2;
      try (InputStream input = activity.getContentResolver().openInputStream(result.uri)) {
        if (input == null) throw new IOException();
        bitmap = BitmapFactory.decodeStream(input, null, options);
      }
      if (bitmap == null) throw new IOException();
      int orientation = ExifInterface.ORIENTATION_NORMAL;
      // A separate stream reads EXIF; an IOException leaves the orientation normal.
      try (InputStream input = activity.getContentResolver().openInputStream(result.uri)) {
        if (input != null) orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      } catch (IOException ignored) {}
      Matrix matrix = new Matrix();
      // Normal or unknown values leave the identity matrix.
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
        case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
        case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
        case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
        case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); }
        case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90); matrix.postScale(-1, 1); }
      }
      // createBitmap may return the source itself, so the source is recycled only when a new
      // bitmap came back.
      Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      if (oriented != bitmap) { bitmap.recycle(); bitmap = oriented; }
      final Bitmap finalBitmap = bitmap;
      activity.runOnUiThread(() -> {
        // The UI runnable owns the bitmap from here and recycles it if the save went stale.
        if (!savedCurrent(result) || activity.isFinishing()) {
          finalBitmap.recycle();
          return;
        }
        try {
          if (preview != null) preview.dismiss();
          ImageView view = new ImageView(activity);
          view.setImageBitmap(finalBitmap);
          view.setScaleType(ImageView.ScaleType.FIT_CENTER);
          view.setBackgroundColor(0xFF10151A);
          view.setContentDescription("已保存图片的兼容预览");
          view.setMinimumHeight(Math.min(activity.getResources().getDisplayMetrics().heightPixels * 2 / 3, 1200));
          preview = NativeDialogs.builder(activity, null).setTitle("已保存图片").setView(view).setPositiveButton("关闭", null).create();
          // The view is detached before recycling so it never draws a recycled bitmap.
          preview.setOnDismissListener(dialog -> { view.setImageDrawable(null); finalBitmap.recycle(); });
          preview.show();
          host.result(result.id, "opened", "已从保存位置核验并打开图片。");
        } catch (RuntimeException error) {
          if (!finalBitmap.isRecycled()) finalBitmap.recycle();
          host.result(result.id, "open-failed", "图片打开未完成，请回到聊天图片查看。");
        }
      });
    } catch (Exception error) {
      if (bitmap != null) bitmap.recycle();
      // An error is reported only while the save is still current.
      activity.runOnUiThread(() -> { if (savedCurrent(result)) host.result(result.id, "open-failed", "无法读取已保存图片，请回到聊天图片查看，或从相册的本地 Download 分组打开。"); });
    }
  }

  /**
   * Streams the Uri through the content resolver and throws IOException when current turns false,
   * the content is longer or shorter than expected, or the hash differs.
   */
  private void verify(Uri uri, long expectedSize, String expectedHash, BooleanSupplier current) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    long total = 0;
    int length;
    byte[] buffer = new byte[32768];
    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
      if (input == null) throw new IOException();
      while ((length = input.read(buffer)) != -1) {
        if (!current.getAsBoolean() || length > expectedSize - total) throw new IOException();
        digest.update(buffer, 0, length);
        total += length;
      }
    }
    if (total != expectedSize || !hex(digest.digest()).equals(expectedHash)) throw new IOException();
  }

  /**
   * null becomes an empty string, which never matches create's image/ pattern; for example
   * IMAGE/JPG becomes image/jpeg.
   */
  private static String canonicalMime(String mime) {
    if (mime == null) return "";
    String value = mime.toLowerCase(Locale.ROOT);
    if (value.equals("image/jpg") || value.equals("image/pjpeg")) return "image/jpeg";
    if (value.equals("image/heic")) return "image/heif";
    if (value.equals("image/x-png")) return "image/png";
    if (value.equals("image/x-ms-bmp")) return "image/bmp";
    return value;
  }

  private static String hex(byte[] bytes) {
    StringBuilder output = new StringBuilder();
    // Masking with 255 treats each byte as unsigned: byte -1 gives ff, in lowercase to match
    // create's hash pattern.
    for (byte item : bytes) output.append(String.format(Locale.ROOT, "%02x", item & 255));
    return output.toString();
  }

  /**
   * Swaps in the low-space message when the error carries the phrase thrown by the space checks.
   */
  private static String spaceMessage(Exception error, String fallback) {
    return error.getMessage() != null && error.getMessage().contains("手机可用空间不足") ? "手机可用空间不足，原图片已保留，腾出空间后可重试。" : fallback;
  }

  /**
   * Clearing file lets a second call do nothing.
   */
  private static void cleanup(Job job) {
    if (job != null && job.file != null) {
      job.file.delete();
      job.file = null;
    }
  }

  /**
   * May be called from any thread, and all work is posted to the UI thread. A stale job only loses
   * its temp file; a current one also clears pending, and the host hears the result only if it
   * still accepts the token and owner.
   */
  private void finish(Job job, String status, String message) {
    activity.runOnUiThread(() -> {
      synchronized (this) {
        if (!current(job)) {
          cleanup(job);
          return;
        }
        pending = null;
        cleanup(job);
      }
      if (host.current(job.token, job.owner)) host.result(job.id, status, message);
    });
  }

  /**
   * Each id match raises epoch, so queued or running tasks for that job or save see themselves as
   * stale and stop.
   */
  public synchronized void cancel(String id) {
    if (pending != null && pending.id.equals(id)) {
      cleanup(pending);
      pending = null;
      epoch++;
    }
    if (saved != null && saved.id.equals(id)) {
      saved = null;
      epoch++;
      activity.runOnUiThread(() -> { if (preview != null) { preview.dismiss(); preview = null; } });
    }
  }

  public synchronized void cancelAll() {
    cleanup(pending);
    pending = null;
    saved = null;
    epoch++;
    activity.runOnUiThread(() -> { if (preview != null) { preview.dismiss(); preview = null; } });
  }

  /**
   * closed is set first so checks in the worker fail at once; shutdownNow then interrupts the
   * worker thread.
   */
  @Override public void close() {
    closed = true;
    cancelAll();
    io.shutdownNow();
  }
}
