/*
 * Fetches one attachment by id into a random-named file under the app cache, checks the server's
 * metadata, and assembles the bytes either through a single media download or through batches of
 * base64 parts. It verifies the total length and SHA-256 before decoding images on the io thread,
 * then builds an image, audio or video view with a save button on the UI thread. The shared fields
 * are current (the open job) and pendingSave (the job waiting for the document picker). Every
 * callback first calls same(), which rejects a job once it is cancelled, the session epoch
 * changes, the user changes or the viewer is closed. The host must forward its activity results to
 * onActivityResult.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native viewer and player for attachments. The attachment is downloaded into an
 * app-private temporary file and its metadata, part order, lengths and hash are
 * checked before it is decoded or handed to the platform player. Saving goes
 * through the system document picker and is started only by the user.
 * Ownership, session epoch, media request, dialog, players, audio focus, bitmap,
 * temp file and the pending save are bound per job.
 */
public final class NativeMediaViews implements AutoCloseable {
  /**
   * Request code for the document picker. onActivityResult claims only results that carry this
   * code.
   */
  public static final int SAVE_FILE = 7422;
  /**
   * Metadata must report exactly this chunk size. The part count follows from it: a size of 13000
   * needs (13000 + 5999) / 6000 = 3 parts, and the last part holds 1000 bytes.
   */
  private static final int CHUNK_BYTES = 6000;
  /**
   * Cap for anything not stored as a video file: 2 MiB, which is 2097152 bytes.
   */
  private static final long IMAGE_MAX = 2L * 1024 * 1024;
  private static final long VIDEO_FILE_MAX = 500_000_000L;
  private final Activity activity;
  private final NativeApiClient api;
  /**
   * A single worker, so downloads and save copies run one at a time in the order they are
   * submitted.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private volatile boolean closed;
  /**
   * Only one job is shown at a time, and only one save can wait for the picker.
   */
  private volatile ViewJob current; private ViewJob pendingSave;

  public NativeMediaViews(Activity activity, NativeApiClient api) { this.activity = activity; this.api = api; }
  private boolean same(ViewJob o) {
    // Requires a logged-in user. A missing user or a changed id or epoch makes every pending step
    // of the job give up.
    JSONObject user = api.user(); return !closed && !o.cancelled && o.epoch == api.epoch() && user != null && o.owner.equals(user.optString("id"));
  }
  /**
   * Posts to the UI thread so the io worker can call it.
   */
  private void toast(String text) { activity.runOnUiThread(() -> { if (!closed) Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }); }
  /**
   * Per-open state. The io thread fills size, file and bitmap, and the UI thread reads them only
   * after runOnUiThread hands the job over.
   */
  private static final class ViewJob {
    CompletableFuture<?> request; Runnable tick; boolean dragging;
    AlertDialog dialog; LinearLayout body; TextView status, position; SeekBar seek;
    Bitmap bitmap; File file; MediaPlayer player; AudioFocusRequest focus; AudioManager audio; VideoView video;
    volatile boolean cancelled; volatile boolean saving; long epoch, size; String owner, id, mime, name;
  }

  private <T> T await(ViewJob o, CompletableFuture<T> request) {
    // Storing the request before the check lets dispose cancel it while join blocks. A stale job
    // cancels at once instead of waiting.
    o.request = request; if (!same(o)) { request.cancel(true); throw new CancellationException(); }
    // Clears the slot only if no newer request has replaced it.
    try { return request.join(); } finally { if (o.request == request) o.request = null; }
  }
  /**
   * Lowercase, two digits per byte: bytes 0x0a and 0xff give "0aff", the same form the
   * 64-character hash pattern demands.
   */
  private static String hex(byte[] bytes) { StringBuilder s = new StringBuilder(); for (byte b : bytes) s.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return s.toString(); }
  private static String failure(Throwable error) {
    // Uses the innermost cause, so wrapper exceptions from join do not hide the real message. A
    // null message falls back to fixed text.
    Throwable cause = error; while (cause.getCause() != null) cause = cause.getCause();
    return cause.getMessage() == null ? "附件尚未确认" : cause.getMessage();
  }

  /** Fetch, verify and decode one attachment by its server-assigned id. */
  public void open(String id) {
    // Accepts 8 to 100 letters, digits, '_' or '-'. The id is spliced into URL paths below.
    if (id == null || !id.matches("[A-Za-z0-9_-]{8,100}")) { toast("附件标识无效"); return; }
    JSONObject user = api.user(); if (user == null) return;
    // The earlier job is torn down before the new one becomes current.
    if (current != null) dispose(current);
    ViewJob job = new ViewJob(); current = job; job.owner = user.optString("id"); job.epoch = api.epoch(); job.id = id;
    job.body = new LinearLayout(activity); job.body.setOrientation(LinearLayout.VERTICAL);
    // 16 dp of padding converted to pixels.
    int space = (int) (16 * activity.getResources().getDisplayMetrics().density); job.body.setPadding(space, space, space, space);
    job.status = new TextView(activity); job.status.setText("正在下载附件…"); job.body.addView(job.status);
    ScrollView scroll = new ScrollView(activity); scroll.addView(job.body);
    job.dialog = NativeDialogs.builder(activity, api).setTitle("附件").setView(scroll)
      .setNegativeButton("关闭", null).create();
    // While a save waits on the picker, the dialog can close without deleting the file. The save
    // result path disposes the job later.
    job.dialog.setOnDismissListener(d -> { if (!job.saving) dispose(job); });
    job.dialog.show();
    io.execute(() -> {
      try {
        JSONObject meta = await(job, api.get("/api/plugins/media/uploads/" + job.id, job.epoch));
        // A missing field reads as 0 and then fails the budget check below.
        job.size = meta.optLong("size"); int parts = meta.optInt("parts"); int chunk = meta.optInt("chunkBytes");
        String sha = meta.optString("hash"); job.name = meta.optString("name", "附件.bin");
        job.mime = meta.optString("mime", "application/octet-stream");
        // The direct download is used only when both the storage marker and a video/ mime agree.
        // Anything else goes through parts under the 2 MiB cap.
        boolean mediaFile = ("video-file".equals(meta.optString("storage")) && job.mime.startsWith("video/"));
        // parts must equal the ceiling of size / 6000, and the hash must be 64 lowercase hex
        // characters.
        if (job.size < 1 || job.size > (mediaFile ? VIDEO_FILE_MAX : IMAGE_MAX) || chunk != CHUNK_BYTES
            || parts != (job.size + CHUNK_BYTES - 1) / CHUNK_BYTES || !sha.matches("[a-f0-9]{64}")) throw new Exception("附件元数据超出预算");
        File folder = new File(activity.getCacheDir(), "native-media-view");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new Exception("附件缓存不可用");
        job.file = new File(folder, UUID.randomUUID() + ".download");
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0;
        // On this path the digest is never fed. Integrity rests on the byte count and the sha256
        // that the download reports.
        if (mediaFile) {
          JSONObject result = await(job, api.downloadMedia("/api/plugins/media/uploads/" + job.id + "/content?representation=original",
            job.file, job.size, job.epoch));
          total = result.optLong("bytes");
          if (total != job.size || !sha.equals(result.optString("sha256"))) throw new Exception("视频原件完整性核对未通过");
        } else try (FileOutputStream out = new FileOutputStream(job.file)) {
          // Fetches 16 parts per request. With 40 parts it asks from 0, 16 and 32, and expects 16,
          // 16 and then min(16, 8) = 8 entries.
          for (int from = 0; from < parts; from += 16) {
            JSONObject response = await(job, api.get("/api/plugins/media/uploads/" + job.id + "/range?from=" + from + "&limit=16", job.epoch));
            JSONArray batch = response.getJSONArray("parts");
            if (batch.length() != Math.min(16, parts - from)) throw new Exception("附件缺少分片");
            // Checked per part so a disposed job stops writing.
            for (int i = 0; i < batch.length(); i++) { if (!same(job)) throw new CancellationException();
              JSONObject part = batch.getJSONObject(i); if (part.getInt("part") != from + i) throw new Exception("附件分片顺序不正确");
              // 6000 bytes encode to exactly 8000 base64 characters, so anything longer cannot be
              // a valid part.
              String encoded = part.getString("data"); if (encoded.length() > 8000) throw new Exception("附件片超过预算");
              // Each part is full except the last. For a size of 13000, part 2 expects 13000 -
              // 12000 = 1000 bytes.
              byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP); int expected = (int) Math.min(CHUNK_BYTES, job.size - (long) part.getInt("part") * CHUNK_BYTES);
              if (bytes.length != expected) throw new Exception("附件分片长度不正确"); out.write(bytes); digest.update(bytes); total += bytes.length; } }
          // Forces the bytes to disk before they are verified and decoded.
          out.getFD().sync();
        }
        // Media-file downloads were checked against the reported hash above; chunked downloads are hashed here.
        if (total != job.size || (!mediaFile && !hex(digest.digest()).equals(sha))) throw new Exception("附件完整性检查未通过，请重新下载");
        // Decoding happens on the worker, off the UI thread, and only for image/ types.
        if (job.mime.startsWith("image/")) job.bitmap = decode(job.file);
        activity.runOnUiThread(() -> show(job));
      } catch (Throwable error) {
        // Errors are shown only for a live job, and checked again on the UI thread because the job
        // can be disposed before the runnable runs. The file is deleted after any failure,
        // including cancellation.
        if (same(job)) activity.runOnUiThread(() -> { if (!same(job) || !job.dialog.isShowing()) return; job.status.setText(failure(error)); });
        if (job.file != null) job.file.delete();
      }
    });
  }

  /** Decode bounded so an oversized frame cannot exhaust the heap. */
  private Bitmap decode(File file) throws Exception {
    BitmapFactory.Options measure = new BitmapFactory.Options(); measure.inJustDecodeBounds = true;
    // A bounds-only pass allocates no pixels. Its width and height pick one sample size that both
    // decoders use.
    BitmapFactory.decodeFile(file.getAbsolutePath(), measure);
    int sample = NativeMedia.sampleSize(measure.outWidth, measure.outHeight);
    Bitmap out;
    // API 28 and later use ImageDecoder with a software allocator, and older releases fall back to
    // BitmapFactory.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      out = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file), (decoder, info, source) -> {
        decoder.setTargetSampleSize(sample); decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE); });
    } else {
      BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
      out = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
    // BitmapFactory returns null for undecodable data, while ImageDecoder throws.
    if (out == null) throw new Exception("图片无法解码");
    return out;
  }

  private void show(ViewJob job) {
    // A result that arrives after the job went stale is released instead of shown.
    if (!same(job) || current != job || !job.dialog.isShowing()) { dispose(job); return; }
    boolean image = job.mime.startsWith("image/");
    job.dialog.setTitle(image ? "图片" : job.mime.startsWith("video/") ? "视频" : "附件");
    job.status.setText((image ? "原图" : job.mime.startsWith("video/") ? "视频" : job.name) + " · " + job.size + " 字节");
    if (job.bitmap != null) {
      ImageView view = new ImageView(activity); view.setAdjustViewBounds(true); view.setImageBitmap(job.bitmap);
      job.body.addView(view, new LinearLayout.LayoutParams(-1, -2));
    } else if (job.mime.startsWith("audio/")) { Button play = new Button(activity); play.setText("播放语音"); play.setOnClickListener(v -> playAudio(job, play)); job.body.addView(play);
    } else if (job.mime.startsWith("video/")) {
      job.video = new VideoView(activity); job.video.setVideoPath(job.file.getAbsolutePath());
      job.video.setOnErrorListener((player, what, extra) -> { if (same(job)) job.status.setText("此设备无法播放该编码，可保存文件"); return true; });
      job.body.addView(job.video, new LinearLayout.LayoutParams(-1, (int) (240 * activity.getResources().getDisplayMetrics().density)));
      job.position = new TextView(activity); job.position.setText("正在读取视频时长…"); job.body.addView(job.position);
      // Progress is in thousandths of the duration.
      job.seek = new SeekBar(activity); job.seek.setMax(1000); job.seek.setEnabled(false); job.body.addView(job.seek);
      Button play = new Button(activity); play.setText("播放视频");
      // Refreshes the bar and the time, and keeps rescheduling every 500 ms only while playing. At
      // 30000 of 120000 ms the bar shows 250.
      job.tick = () -> {
        if (!same(job) || job.video == null || !job.dialog.isShowing()) return;
        int total = job.video.getDuration(), at = Math.max(0, job.video.getCurrentPosition());
        // Skips moving the thumb while the user drags it.
        if (total > 0) { if (!job.dragging) job.seek.setProgress((int) Math.min(1000L, (long) at * 1000 / total));
          job.position.setText(videoTime(at) + " / " + videoTime(total)); }
        if (job.video.isPlaying()) main.postDelayed(job.tick, 500); };
      job.video.setOnPreparedListener(player -> { if (same(job)) { job.seek.setEnabled(true); job.tick.run(); } });
      job.video.setOnCompletionListener(player -> { if (same(job)) { play.setText("重新播放"); job.tick.run(); } });
      job.seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seeker, int progress, boolean fromUser) {
          // Previews the target time during a drag without seeking.
          if (fromUser && same(job) && job.video.getDuration() > 0) job.position.setText(
              videoTime((int) ((long) job.video.getDuration() * progress / 1000)) + " / " + videoTime(job.video.getDuration())); }
        @Override public void onStartTrackingTouch(SeekBar seeker) { job.dragging = true; }
        @Override public void onStopTrackingTouch(SeekBar seeker) { job.dragging = false; if (!same(job) || job.video.getDuration() <= 0) return;
          // Seeks on release: duration 120000 at progress 250 seeks to 30000 ms. The tick is
          // delayed 200 ms so the position has moved.
          job.video.seekTo((int) ((long) job.video.getDuration() * seeker.getProgress() / 1000)); main.removeCallbacks(job.tick); main.postDelayed(job.tick, 200); } });
      play.setOnClickListener(v -> { if (!same(job)) return;
        if (job.video.isPlaying()) { job.video.pause(); play.setText("播放视频"); } else { job.video.start(); play.setText("暂停"); }
        // Removing pending ticks first keeps two refresh chains from running at once.
        main.removeCallbacks(job.tick); job.tick.run(); });
      job.body.addView(play);
    }
    // Every type gets a save button.
    Button save = new Button(activity); save.setText("保存到设备");
    save.setOnClickListener(v -> save(job)); job.body.addView(save);
  }

  private static String videoTime(int milliseconds) {
    // Minutes are not wrapped into hours: 3725000 ms gives "62:05".
    int seconds = Math.max(0, milliseconds / 1000); return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
  }

  /**
   * The first press builds and prepares the player, and later presses toggle pause and resume.
   */
  private void playAudio(ViewJob job, Button play) {
    if (!same(job)) return;
    try {
      if (job.player != null) { if (job.player.isPlaying()) { job.player.pause(); play.setText("继续播放"); }
        else { if (job.audio.requestAudioFocus(job.focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new Exception("当前无法取得音频焦点");
          job.player.start(); play.setText("暂停"); } return; }
      job.audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
      job.focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener(change -> { if (change < 0 && same(job) && job.player != null && job.player.isPlaying()) { job.player.pause(); play.setText("继续播放"); } }).build();
      if (job.audio.requestAudioFocus(job.focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new Exception("当前无法取得音频焦点");
      job.player = new MediaPlayer(); job.player.setAudioAttributes(attributes); job.player.setDataSource(job.file.getAbsolutePath());
      // Disabled until prepared so repeated presses cannot start a second preparation.
      play.setEnabled(false);
      // If preparation finishes after the job went stale, the player is released rather than
      // started.
      job.player.setOnPreparedListener(player -> { if (!same(job) || !job.dialog.isShowing()) { dispose(job); return; } play.setEnabled(true); player.start(); play.setText("暂停"); });
      // Focus is given back when the clip ends or fails; a replay asks for it again.
      job.player.setOnCompletionListener(player -> { quiet(() -> job.audio.abandonAudioFocusRequest(job.focus)); if (same(job)) play.setText("重新播放"); });
      // Returning true marks the error as handled, so MediaPlayer does not also fire the
      // completion callback.
      job.player.setOnErrorListener((player, what, extra) -> { quiet(() -> job.audio.abandonAudioFocusRequest(job.focus)); if (same(job)) { play.setEnabled(true); job.status.setText("此设备无法播放该音频，可保存原文件"); } return true; });
      job.player.prepareAsync();
    } catch (Exception error) { job.status.setText("播放尚未开始：" + failure(error)); }
  }

  private void save(ViewJob job) {
    // file stays null until the download has reached that point.
    if (!same(job) || job.file == null) return;
    // Only one picker at a time, because its result comes back under a single request code.
    if (pendingSave != null) { toast("请先完成上一次系统保存"); return; }
    // saving stops a dialog dismissal from deleting the file mid-save.
    pendingSave = job; job.saving = true;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
      .setType(job.mime).putExtra(Intent.EXTRA_TITLE, job.name);
    activity.startActivityForResult(intent, SAVE_FILE);
  }

  public boolean onActivityResult(int request, int result, Intent data) {
    // Returns true for this code even when no save is pending, so the caller does not pass the
    // result elsewhere.
    if (request != SAVE_FILE) return false; ViewJob job = pendingSave; pendingSave = null; if (job == null) return true;
    job.saving = false;
    // On cancel or a stale job, the file is left alone while the dialog is still open, because
    // that dialog still owns it.
    if (result != Activity.RESULT_OK || data == null || data.getData() == null || !same(job)) { if (!job.dialog.isShowing()) dispose(job); return true; }
    Uri target = data.getData();
    io.execute(() -> {
      try {
        try (FileInputStream input = new FileInputStream(job.file);
             OutputStream output = activity.getContentResolver().openOutputStream(target, "w")) {
          if (output == null) throw new Exception("系统文档无法写入"); byte[] buffer = new byte[32768]; int read;
          // Copies in 32 KiB blocks and stops as soon as the job is no longer valid.
          while ((read = input.read(buffer)) != -1) { if (!same(job)) throw new CancellationException(); output.write(buffer, 0, read); }
          output.flush();
        }
        if (same(job)) toast("附件已保存");
      } catch (Exception error) { if (same(job)) toast("保存未确认，请核对设备文件"); }
      finally { if (!job.dialog.isShowing()) dispose(job); }
    });
    return true;
  }

  /**
   * Swallows failures from a single release call so the later cleanup steps still run.
   */
  private static void quiet(Runnable cleanup) { try { cleanup.run(); } catch (Throwable ignored) {} }

  private void dispose(ViewJob job) {
    // The flag and the request cancel take effect at once on the calling thread, while views and
    // players are released on the UI thread.
    job.cancelled = true; if (job.tick != null) main.removeCallbacks(job.tick); if (job.request != null) job.request.cancel(true);
    activity.runOnUiThread(() -> {
      if (job.player != null) { quiet(job.player::release); job.player = null; }
      if (job.video != null) { quiet(job.video::stopPlayback); job.video = null; }
      if (job.audio != null && job.focus != null) quiet(() -> job.audio.abandonAudioFocusRequest(job.focus));
      if (job.dialog != null && job.dialog.isShowing()) quiet(job.dialog::dismiss);
      if (job.bitmap != null) { quiet(job.bitmap::recycle); job.bitmap = null; } });
    // The file is kept while a save is pending, and the save path disposes it afterwards.
    if (job.file != null && !job.saving) job.file.delete(); if (current == job) current = null;
  }

  @Override public void close() {
    closed = true; if (current != null) dispose(current);
    // Clearing saving first lets dispose delete the file of a save the picker never returned.
    if (pendingSave != null) { pendingSave.saving = false; dispose(pendingSave); pendingSave = null; }
    // shutdownNow interrupts any running download or copy and drops queued tasks.
    io.shutdownNow();
  }
}
