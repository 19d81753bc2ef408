/*
 * Keeps a foreground service with an ongoing-call notification running for one call at a time.
 * begin records a per-call failure callback and asks the system to start the service.
 * onStartCommand posts the notification, enters the foreground and clears that callback, or runs
 * the callback if setup throws. finish may race with start, so it records the id in a small shared
 * set of ended calls that onStartCommand checks after going foreground. finish also posts the stop
 * to the main thread, and the stop happens only when the running instance holds that call id.
 */
package app.garnotro.nativeclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class NativeOngoingCallService extends Service {
  /**
   * Used both as the notification id and as the PendingIntent request code.
   */
  private static final int NOTICE = 7425;
  /**
   * Insertion-ordered so finish can evict the oldest id first; it holds at most 16 ids.
   */
  private static final Set<String> ended = new LinkedHashSet<>();
  /**
   * Failure callbacks keyed by call id; each is removed once its start succeeds or fails, or the
   * call finishes.
   */
  private static final Map<String, Runnable> failures = new HashMap<>();
  /**
   * The live service, set in onCreate and cleared in onDestroy only by that same instance, so
   * finish can reach it from any thread.
   */
  private static volatile NativeOngoingCallService instance;
  private String callId = "";
  static void begin(Context c, String id, String kind, Runnable failure) {
    // Ids must be 8 to 100 letters, digits, underscores or hyphens, and kind must be audio or
    // video, which picks the foreground type.
    if (!id.matches("[A-Za-z0-9_-]{8,100}") || !(kind.equals("audio") || kind.equals("video")))
      throw new IllegalArgumentException();
    // Stored before starting so onStartCommand can find it even if it runs before this method
    // returns.
    synchronized (failures) {
      failures.put(id, failure);
    }
    try {
      c.startForegroundService(
          new Intent(c, NativeOngoingCallService.class)
              .putExtra("call", id)
              .putExtra("kind", kind));
    } catch (RuntimeException e) {
      // The service never started, so the callback is dropped and the caller gets the exception
      // instead.
      synchronized (failures) {
        failures.remove(id);
      }
      throw e;
    }
  }
  static void finish(String id) {
    // Remember recently ended calls so a start command arriving late stops right away.
    synchronized (ended) {
      while (ended.size() >= 16) ended.remove(ended.iterator().next());
      ended.add(id);
    }
    synchronized (failures) {
      failures.remove(id);
    }
    NativeOngoingCallService s = instance;
    // The stop runs on the main thread, where onStartCommand also runs, and only if the instance
    // is serving this call, so ending an older call cannot stop a newer one.
    if (s != null)
      new Handler(Looper.getMainLooper())
          .post(
              () -> {
                if (id.equals(s.callId)) {
                  s.stopForeground(STOP_FOREGROUND_REMOVE);
                  s.stopSelf();
                }
              });
  }
  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or a missing extra yields no valid id, and only this start request is stopped.
    String id = intent == null ? "" : intent.getStringExtra("call");
    String kind = intent == null ? "" : intent.getStringExtra("kind");
    if (id == null || !id.matches("[A-Za-z0-9_-]{8,100}")) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    try {
      NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Creating a channel that already exists is allowed, so this repeats on every start.
      m.createNotificationChannel(
          new NotificationChannel("ongoing-calls", "正在进行的通话", NotificationManager.IMPORTANCE_LOW));
      PendingIntent open =
          PendingIntent.getActivity(
              this,
              NOTICE,
              new Intent(this, NativeFullUIActivity.class)
                  .setAction(getPackageName() + ".ONGOING_CALL")
                  .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification n =
          new Notification.Builder(this, "ongoing-calls")
              .setSmallIcon(android.R.drawable.sym_call_incoming)
              .setContentTitle(getString(R.string.app_name) + "通话进行中")
              .setContentText("点击返回通话")
              .setOngoing(true)
              .setCategory(Notification.CATEGORY_CALL)
              .setContentIntent(open)
              .build();
      // Set before going foreground so that a finish posted later for this id matches.
      callId = id;
      // On R and later the camera type is added only for video; kind may be null, which this order
      // of equals tolerates.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        startForeground(
            NOTICE,
            n,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                | ("video".equals(kind) ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0));
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTICE, n, 0);
      else startForeground(NOTICE, n);
      // Going foreground first meets the obligation taken on by startForegroundService; a call
      // that has already finished is then removed at once.
      synchronized (ended) {
        if (ended.contains(id)) {
          stopForeground(STOP_FOREGROUND_REMOVE);
          stopSelf(startId);
        }
      }
      synchronized (failures) {
        failures.remove(id);
      }
    } catch (RuntimeException e) {
      // Any setup failure hands control back through the callback from begin, if it is still
      // registered, and then stops this start.
      Runnable failure;
      synchronized (failures) {
        failure = failures.remove(id);
      }
      if (failure != null) failure.run();
      stopSelf(startId);
    }
    return START_NOT_STICKY;
  }
  @Override
  public void onDestroy() {
    if (instance == this) instance = null;
    super.onDestroy();
  }
  @Override
  public IBinder onBind(Intent i) {
    return null;
  }
}
