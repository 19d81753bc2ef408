/*
 * Loads chat attachment previews into list rows. bind parses a media marker from a message body
 * and either serves a cached bitmap or schedules a Job. A single worker thread runs load: it
 * fetches metadata, reads the content through Ranges in 64 KiB API chunks, and decodes a bounded
 * image or a video frame. Every stage rechecks valid, so work stops when the instance is closed,
 * the row is detached or rebound, the account or api epoch changes, or the 20 second deadline
 * passes. Results reach the view only on the main thread, and only while the ImageView's tag still
 * equals the job key.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NativeChatMedia implements AutoCloseable, NativeUi.MediaPreview {
  /**
   * Group 1 is the upload id (8 to 100 URL-safe characters) and group 2 is the rest of the body,
   * used as a file name; DOTALL lets that name span lines.
   */
  private static final Pattern MEDIA = Pattern.compile(
      "^⟦cf-media:([A-Za-z0-9_-]{8,100})⟧\\s*(.*)$", Pattern.DOTALL);
  private final Activity activity;
  private final NativeApiClient api;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread with a queue of eight and AbortPolicy accepts at most nine jobs at once: one
   * running and eight queued. A tenth submission is rejected.
   */
  private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
      1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8),
      new ThreadPoolExecutor.AbortPolicy());
  /**
   * The budget is 8 MiB counted in bitmap allocation bytes rather than entries, so a few large
   * previews can push out many small ones.
   */
  private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
  };
  /**
   * Holds jobs submitted to the worker and not yet finished; close cancels them and bind uses the
   * count as a second cap.
   */
  private final Set<Job> jobs = Collections.newSetFromMap(new ConcurrentHashMap<Job, Boolean>());
  private volatile boolean closed;

  NativeChatMedia(Activity activity, NativeApiClient api) {
    this.activity = activity;
    this.api = api;
  }

  /**
   * Returns {upload id, kind}, where kind is image, video, audio or file by the name's extension,
   * or null when the body is not exactly a media marker. For example, a marker with id abcdEFGH12
   * followed by Clip.MOV gives {"abcdEFGH12", "video"}, because the name is lowercased first.
   */
  static String[] attachment(String body) {
    Matcher m = MEDIA.matcher(body == null ? "" : body);
    if (!m.matches()) return null;
    String name = m.group(2).toLowerCase(Locale.ROOT);
    String type = name.matches(".*\\.(?:jpe?g|png|gif|webp|hei[cf])$") ? "image" :
        name.matches(".*\\.(?:mp4|mov|webm)$") ? "video" :
        name.matches(".*\\.(?:m4a|mp3|ogg|wav)$") ? "audio" : "file";
    return new String[] {m.group(1), type};
  }

  @Override public void bind(JSONObject item, ImageView image, TextView status) {
    String[] att = attachment(item.optString("body"));
    JSONObject user = api.user();
    if (att == null || user == null) return;
    // The key mixes user id, api epoch and upload id, so a cached bitmap is never shown to another
    // account or after the epoch changes.
    String key = user.optString("id") + ":" + api.epoch() + ":" + att[0];
    // The tag records which item the row currently shows; every later step compares against it to
    // detect a recycled row.
    image.setTag(key);
    Bitmap cached = cache.get(key);
    if (cached != null) {
      image.setImageBitmap(cached);
      status.setText("");
      status.setVisibility(View.GONE);
      return;
    }
    Job job = new Job();
    job.key = key;
    job.id = att[0];
    job.owner = user.optString("id");
    job.epoch = api.epoch();
    // valid checks this 20 second deadline before each request and each read.
    job.deadline = SystemClock.elapsedRealtime() + 20000L;
    job.image = new WeakReference<>(image);
    job.status = new WeakReference<>(status);
    // A recycled row drops the previous item's preview and shows its status again.
    image.setImageDrawable(null);
    status.setVisibility(View.VISIBLE);
    status.setText(att[1].equals("video") ? "正在读取视频预览…" : "正在读取图片…");
    // Detaching the row cancels this job, including any request in flight, and removes the
    // listener so it does not outlive the job.
    image.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View view) { job.attached = true; }
      @Override public void onViewDetachedFromWindow(View view) {
        job.attached = false;
        cancel(job);
        view.removeOnAttachStateChangeListener(this);
      }
    });
    // The start waits 250 ms and runs only if the row is still attached and still bound to this
    // key, so rows scrolled past quickly never request anything.
    main.postDelayed(() -> {
      if (closed || !image.isAttachedToWindow() || !key.equals(image.getTag())) return;
      job.attached = true;
      // Nine matches the worker's capacity of one running plus eight queued; beyond that the row
      // shows tap-to-view text instead of loading.
      if (jobs.size() >= 9) {
        status.setText("点击查看");
        return;
      }
      jobs.add(job);
      try {
        worker.execute(() -> load(job, att[1]));
      } catch (RejectedExecutionException e) {
        jobs.remove(job);
        status.setText("点击查看");
      }
    }, 250);
  }

  /**
   * True only while the instance is open, the job is not cancelled, the row is attached, the epoch
   * and signed-in user match those captured at bind time, and the deadline has not passed.
   */
  private boolean valid(Job job) {
    JSONObject user = api.user();
    return !closed && !job.cancelled && job.attached && job.epoch == api.epoch() &&
        user != null && job.owner.equals(user.optString("id")) &&
        SystemClock.elapsedRealtime() < job.deadline;
  }

  /**
   * Publishing the future before checking valid pairs with cancel, which sets cancelled before
   * reading request. Either this check sees the cancel or cancel sees the future, so a request
   * cannot escape cancellation. The wait is capped at 18 seconds, and request is cleared on every
   * exit.
   */
  private JSONObject await(Job job, CompletableFuture<JSONObject> future) throws Exception {
    job.request = future;
    try {
      if (!valid(job)) {
        future.cancel(true);
        throw new IOException("Preview cancelled");
      }
      return future.get(18, TimeUnit.SECONDS);
    } finally {
      job.request = null;
    }
  }

  /**
   * Called from the detach listener and from close; cancel(true) on the published future aborts
   * the request that await is blocked on.
   */
  private void cancel(Job job) {
    job.cancelled = true;
    CompletableFuture<JSONObject> request = job.request;
    if (request != null) request.cancel(true);
  }

  private void load(Job job, String kind) {
    try {
      JSONObject metadata = await(job, api.get("/api/plugins/media/uploads/" + job.id, job.epoch));
      long size = metadata.optLong("size");
      String mime = metadata.optString("mime");
      // Only images and videos between 1 byte and the video plan limit are previewed; audio and
      // other files fail here and the row shows the tap-to-view text.
      if (size < 1 || size > NativeVideoPlan.MAX_BYTES || !(mime.startsWith("image/") || mime.startsWith("video/")))
        throw new IOException("Preview type");
      String representation = "original";
      JSONObject compatibility = metadata.optJSONObject("compatibility");
      // When the server reports a ready compatible preview for an image, the size comes from the
      // playback response and the compatible representation is read instead of the original.
      if (mime.startsWith("image/") && compatibility != null &&
          "ready".equals(compatibility.optString("state")) && compatibility.optBoolean("preview")) {
        JSONObject playback = await(job, api.get("/api/plugins/media/uploads/" + job.id +
            "/playback?representation=compatible", job.epoch));
        size = playback.optLong("size");
        representation = "compatible";
      }
      String path = "/api/plugins/media/uploads/" + job.id + "/content?representation=" + representation;
      Bitmap bitmap;
      try (Ranges source = new Ranges(job, path, size)) {
        if (mime.startsWith("image/")) {
          // Images are read whole into memory, so they are capped at 2 MiB, which also matches the
          // 2 MiB transfer budget in Ranges.
          if (size > 2 * 1024 * 1024) throw new IOException("Image preview budget");
          java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
          byte[] buffer = new byte[64 * 1024];
          // readAt may return fewer bytes than asked when a read reaches a chunk end, so the loop
          // advances by what was returned.
          for (long offset = 0; offset < size; ) {
            int read = source.readAt(offset, buffer, 0, (int) Math.min(buffer.length, size - offset));
            if (read <= 0) throw new java.io.EOFException();
            out.write(buffer, 0, read);
            offset += read;
          }
          byte[] data = out.toByteArray();
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          // The bounds-only pass fills outWidth and outHeight without allocating pixels, so
          // oversized or unreadable images are refused before a full decode.
          BitmapFactory.decodeByteArray(data, 0, data.length, options);
          if (options.outWidth < 1 || options.outHeight < 1 || (long) options.outWidth * options.outHeight > 64_000_000L)
            throw new IOException("Image decode budget");
          // Halve the decode size until it fits within 720x1280.
          int sample = 1;
          while (options.outWidth / sample > 720 || options.outHeight / sample > 1280) sample *= 2;
          // Example: a 3000x4000 image tries sample sizes 1, 2 and 4 (750 is still over 720) and
          // stops at 8, decoding to about 375x500. From API 28, ImageDecoder applies the same
          // sample size with a software allocator; older versions use BitmapFactory with
          // inSampleSize.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int fixed = sample;
            android.graphics.ImageDecoder.Source decoder =
                android.graphics.ImageDecoder.createSource(java.nio.ByteBuffer.wrap(data));
            bitmap = android.graphics.ImageDecoder.decodeBitmap(decoder, (imageDecoder, info, imageSource) -> {
              imageDecoder.setTargetSampleSize(fixed);
              imageDecoder.setAllocator(android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE);
            });
          } else {
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
          }
        } else {
          // Released by hand, since before API 29 the retriever is not AutoCloseable.
          MediaMetadataRetriever retriever = new MediaMetadataRetriever();
          try {
            // The retriever pulls video bytes through Ranges, so its reads count against the same
            // request and transfer budgets.
            retriever.setDataSource(source);
            // From API 27 the retriever scales the frame to fit 640x360 itself; older versions
            // refuse frames above 4 million pixels and scale afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
              bitmap = retriever.getScaledFrameAtTime(0,
                  MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 640, 360);
            } else {
              String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
              String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
              if (width == null || height == null ||
                  (long) Integer.parseInt(width) * Integer.parseInt(height) > 4_000_000L)
                throw new IOException("Video frame budget");
              Bitmap raw = retriever.getFrameAtTime(0,
                  MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
              bitmap = null;
              if (raw != null) {
                // The scale never exceeds 1, so small frames keep their size; for example, a
                // 1920x1080 frame gets 1/3 and becomes 640x360.
                double scale = Math.min(1.0, Math.min(640.0 / raw.getWidth(),
                    360.0 / raw.getHeight()));
                bitmap = Bitmap.createScaledBitmap(raw,
                    Math.max(1, (int) (raw.getWidth() * scale)),
                    Math.max(1, (int) (raw.getHeight() * scale)), true);
              }
            }
          } finally {
            retriever.release();
          }
        }
      }
      // valid is checked again after decoding so that a preview for a cancelled, expired or
      // rebound job is not cached.
      if (bitmap == null || !valid(job)) throw new IOException("Preview unavailable");
      cache.put(job.key, bitmap);
      Bitmap preview = bitmap;
      // The main-thread post checks valid and the tag once more, since the row may have been
      // recycled while the post was pending.
      main.post(() -> {
        ImageView image = job.image.get();
        TextView status = job.status.get();
        if (valid(job) && image != null && job.key.equals(image.getTag())) {
          image.setImageBitmap(preview);
          if (status != null) status.setVisibility(View.GONE);
        }
      });
    } catch (Exception error) {
      main.post(() -> {
        ImageView image = job.image.get();
        TextView status = job.status.get();
        if (!closed && image != null && job.key.equals(image.getTag()) && status != null)
          status.setText("预览未打开，点击查看");
      });
    } finally {
      // Removing the job in finally frees a slot in the nine-job cap on every outcome.
      jobs.remove(job);
    }
  }

  /**
   * Setting closed first makes valid fail for any running job. shutdownNow interrupts the worker
   * and drops queued loads, and removing all handler messages drops pending delayed starts and
   * result posts.
   */
  @Override public void close() {
    closed = true;
    for (Job job : jobs) cancel(job);
    jobs.clear();
    worker.shutdownNow();
    cache.evictAll();
    main.removeCallbacksAndMessages(null);
  }

  /**
   * A MediaDataSource over the media range API for one upload, used both by the image read loop
   * and by MediaMetadataRetriever; each source is limited to 64 requests and 2 MiB transferred.
   */
  private final class Ranges extends android.media.MediaDataSource {
    final Job job;
    final String path;
    final long size;
    long transferred;
    int requests;
    /**
     * This access-ordered map evicts the least recently used chunk once more than four are held,
     * so at most 256 KiB is kept per source.
     */
    final LinkedHashMap<Long, byte[]> chunks = new LinkedHashMap<Long, byte[]>(5, 0.75f, true) {
      @Override protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) { return size() > 4; }
    };
    Ranges(Job job, String path, long size) { this.job = job; this.path = path; this.size = size; }
    /**
     * The size parameter is the requested length, while this.size is the total content length; the
     * method returns -1 past the end. It is synchronized so that requests, transferred and the
     * chunk map are changed by one read at a time.
     */
    @Override public synchronized int readAt(long position, byte[] buffer, int offset, int size)
        throws IOException {
      if (position < 0 || offset < 0 || size < 0 || offset + size > buffer.length)
        throw new IOException("Preview range");
      if (position >= this.size) return -1;
      if (size == 0) return 0;
      if (!valid(job)) throw new IOException("Preview cancelled");
      // Reads are served from 64 KiB aligned chunks, keeping the last few in memory.
      long chunkStart = position / (64 * 1024) * (64 * 1024);
      byte[] chunk = chunks.get(chunkStart);
      if (chunk == null) {
        // The last chunk is shorter when the total size is not a multiple of 64 KiB.
        int requested = (int) Math.min(64 * 1024, this.size - chunkStart);
        if (++requests > 64 || transferred + requested > 2 * 1024 * 1024)
          throw new IOException("Preview read budget");
        try {
          JSONObject response = await(job, api.readMediaRange(path, chunkStart, requested,
              this.size, job.epoch));
          chunk = Base64.decode(response.getString("data"), Base64.NO_WRAP);
          // A response of the wrong length is treated as a failure, so later reads stay aligned
          // with the content offsets.
          if (chunk.length != requested) throw new IOException("Preview range incomplete");
          transferred += chunk.length;
          chunks.put(chunkStart, chunk);
        } catch (Exception cause) {
          throw new IOException("Preview range unavailable", cause);
        }
      }
      int skipped = (int) (position - chunkStart);
      // A read never crosses into the next chunk; the caller must ask again for the rest.
      int copied = Math.min(size, chunk.length - skipped);
      System.arraycopy(chunk, skipped, buffer, offset, copied);
      return copied;
    }
    @Override public long getSize() { return size; }
    @Override public void close() { chunks.clear(); }
  }

  /**
   * Holds the state for one preview load, set on the main thread and read on the worker; the views
   * are weak references so a pending job does not keep a discarded row alive.
   */
  private static final class Job {
    String key;
    String id;
    String owner;
    long epoch;
    long deadline;
    /**
     * attached, cancelled and request are volatile because the detach listener and close change
     * them while load runs.
     */
    volatile boolean attached;
    volatile boolean cancelled;
    volatile CompletableFuture<JSONObject> request;
    WeakReference<ImageView> image;
    WeakReference<TextView> status;
  }
}
