/*
 * Posts one content-free new-message alert on the app's own notification channel. It posts only
 * when notifications are allowed, the ID is numeric and not yet seen, and at least a second has
 * passed since the last alert. The constructor registers the channel. permission() reports a
 * three-state status string, and show() requires it to be "granted". settings() opens the system
 * notification screens. clear() resets the de-duplication set and the throttle time that show()
 * also uses, and removes the posted alert.
 */
package app.garnotro.nativeclient;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.LinkedHashSet;

/** Publishes only a content-free, locally de-duplicated alert for a new message ID. */
final class NativeMessageNotifications {
  static final String CHANNEL = "anminxin-messages-v1";
  static final String TAG = "anminxin-new-message";
  private static final int REQUEST = 8401;
  private final Activity activity;
  /**
   * Holds up to 64 alerted IDs in insertion order, so the oldest is evicted first.
   */
  private final LinkedHashSet<String> seen = new LinkedHashSet<>();
  /**
   * elapsedRealtime of the last posted alert; it is 0 after construction or clear().
   */
  private long last;

  NativeMessageNotifications(Activity activity) {
    this.activity = activity;
    NotificationManager manager = manager();
    NotificationChannel channel =
        new NotificationChannel(CHANNEL, "新消息提醒", NotificationManager.IMPORTANCE_DEFAULT);
    // Creating a channel whose ID already exists keeps any importance the user has changed, so
    // running this on every construction is harmless.
    manager.createNotificationChannel(channel);
  }

  private NotificationManager manager() {
    return activity.getSystemService(NotificationManager.class);
  }

  String permission() {
    NotificationManager manager = manager();
    // On Android 13 and later the runtime permission decides first; the stored flag tells
    // never-asked ("default") from asked-and-refused ("denied").
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      boolean asked =
          activity
              .getSharedPreferences("full-ui-v1", Activity.MODE_PRIVATE)
              .getBoolean("messagePermissionAsked", false);
      return asked ? "denied" : "default";
    }
    // Otherwise the result needs the app-wide switch on and the channel present and not set to
    // IMPORTANCE_NONE.
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    return manager.areNotificationsEnabled()
            && channel != null
            && channel.getImportance() != NotificationManager.IMPORTANCE_NONE
        ? "granted"
        : "denied";
  }

  void settings() {
    Intent channelIntent =
        new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL);
    try {
      activity.startActivity(channelIntent);
    } catch (RuntimeException unavailable) {
      activity.startActivity(
          new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }
  }

  synchronized void show(String id) {
    // IDs must be 1 to 16 digits; a malformed, unpermitted or already seen ID posts nothing.
    if (!id.matches("[0-9]{1,16}") || !permission().equals("granted") || seen.contains(id)) {
      return;
    }
    seen.add(id);
    // The 65th distinct ID evicts the first one inserted.
    while (seen.size() > 64) {
      seen.remove(seen.iterator().next());
    }
    long now = SystemClock.elapsedRealtime();
    // An ID within 1000 ms of the last posted alert stays marked seen but posts nothing; with last
    // at 5000, an ID at 5800 is skipped and one at 6000 posts.
    if (now - last < 1000L) {
      return;
    }
    last = now;
    Intent open =
        new Intent(activity, NativeFullUIActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending =
        PendingIntent.getActivity(
            activity, REQUEST, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification =
        new Notification.Builder(activity, CHANNEL)
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle("颐养通")
            .setContentText("你收到一条新消息，打开颐养通查看。")
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(pending)
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .build();
    try {
      // The fixed tag and ID make each alert replace the previous one; a SecurityException is
      // ignored.
      manager().notify(TAG, REQUEST, notification);
    } catch (SecurityException ignored) {
    }
  }

  synchronized void clear() {
    seen.clear();
    last = 0L;
    manager().cancel(TAG, REQUEST);
  }
}
