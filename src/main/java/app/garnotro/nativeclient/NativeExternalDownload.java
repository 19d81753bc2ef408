/*
 * Opens a fixed download page in an external browser. It lists the activities that can view the
 * link and keeps exported ones from other packages, one per package and at most 16, offering them
 * through a chooser. If none qualify, or the launch throws a runtime exception, a long toast tells
 * the user to open the address in a browser themselves.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class NativeExternalDownload {
  static void open(Activity activity) {
    try {
      Intent request = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/颐养通下载"))
          .addCategory(Intent.CATEGORY_BROWSABLE);
      List<ResolveInfo> resolved = activity.getPackageManager().queryIntentActivities(
          request, PackageManager.MATCH_DEFAULT_ONLY);
      ArrayList<Intent> browsers = new ArrayList<>();
      Set<String> packages = new HashSet<>();
      for (ResolveInfo item : resolved) {
        // Skips this app's own package so the page never reopens here; packages.add also drops a
        // second activity from a package already listed.
        if (item.activityInfo == null || !item.activityInfo.exported ||
            item.activityInfo.packageName.equals(activity.getPackageName()) ||
            !packages.add(item.activityInfo.packageName) || browsers.size() >= 16) continue;
        browsers.add(new Intent(request)
            .setComponent(new ComponentName(item.activityInfo.packageName, item.activityInfo.name)));
      }
      // Sends the empty case into the same toast fallback as a failed launch.
      if (browsers.isEmpty()) throw new ActivityNotFoundException();
      // The first candidate becomes the chooser's target and the rest are added as initial
      // intents; for example, three browsers give one target plus two extra entries.
      Intent chooser = Intent.createChooser(browsers.remove(0), "用浏览器打开官方下载页");
      if (!browsers.isEmpty()) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
          browsers.toArray(new Intent[0]));
      activity.startActivity(chooser);
    } catch (RuntimeException ignored) {
      Toast.makeText(activity, "请在浏览器打开 https://chat.example/颐养通下载。无需卸载当前应用。",
          Toast.LENGTH_LONG).show();
    }
  }
}
