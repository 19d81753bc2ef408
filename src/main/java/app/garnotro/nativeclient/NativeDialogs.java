/*
 * Builds AlertDialogs that track themselves per activity and guard their buttons. Builder wraps
 * each click and item listener so that, once the activity is finishing or the api epoch differs
 * from the one captured at construction, a tap only dismisses the dialog. show records the dialog
 * in a per-activity list, and its dismiss listener removes it before calling the caller's
 * listener. closeAll dismisses everything still recorded for an activity.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class NativeDialogs {
  /**
   * Weak keys let a destroyed activity's entry be collected even if closeAll is never called.
   */
  private static final Map<Activity, List<AlertDialog>> open = new WeakHashMap<>();

  static AlertDialog.Builder builder(Activity activity, NativeApiClient api) { return new Builder(activity, api); }

  static void closeAll(Activity activity) {
    List<AlertDialog> dialogs = open.remove(activity);
    if (dialogs != null) {
      // The list is removed from the map and copied first, since each dismiss can run the tracking
      // listener, which edits the list.
      for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
    }
  }

  private static final class Builder extends AlertDialog.Builder {
    final Activity activity;
    final NativeApiClient api;
    final long epoch;
    DialogInterface.OnDismissListener dismissed;

    Builder(Activity activity, NativeApiClient api) {
      super(activity);
      this.activity = activity;
      this.api = api;
      // With no api the epoch is 0, and guard skips the epoch check.
      this.epoch = api == null ? 0 : api.epoch();
    }

    private DialogInterface.OnClickListener guard(DialogInterface.OnClickListener listener) {
      return (dialog, which) -> {
        if (activity.isFinishing() || (api != null && api.epoch() != epoch)) {
          dialog.dismiss();
          return;
        }
        if (listener != null) listener.onClick(dialog, which);
      };
    }

    @Override public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
      return super.setPositiveButton(text, guard(listener));
    }

    @Override public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
      return super.setNegativeButton(text, guard(listener));
    }

    @Override public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
      return super.setNeutralButton(text, guard(listener));
    }

    @Override public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
      return super.setItems(items, guard(listener));
    }

    /** Kept here and called by the tracking listener that show() installs. */
    @Override public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
      dismissed = listener;
      return this;
    }

    @Override public AlertDialog show() {
      AlertDialog dialog = super.show();
      List<AlertDialog> dialogs = open.computeIfAbsent(activity, key -> new ArrayList<>());
      // Once eight dialogs are tracked for the activity, showing another one dismisses the oldest
      // first.
      if (dialogs.size() >= 8) dialogs.get(0).dismiss();
      dialogs.add(dialog);
      // This listener replaces any listener set through the builder, which is why that one is
      // stored and forwarded here.
      dialog.setOnDismissListener(source -> {
        List<AlertDialog> remaining = open.get(activity);
        if (remaining != null) {
          remaining.remove(dialog);
          if (remaining.isEmpty()) open.remove(activity);
        }
        if (dismissed != null) dismissed.onDismiss(source);
      });
      return dialog;
    }
  }
}
