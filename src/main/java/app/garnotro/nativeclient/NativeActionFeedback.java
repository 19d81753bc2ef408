/*
 * Shows a busy state on a button while async work started by its click is still running. During a
 * click dispatch, ActionButton.performClick puts itself in the static origin. A listener on the
 * main thread can then call bind with its CompletableFuture, which calls begin on that button and,
 * when the future completes, posts end back to it. begin and end keep a counter, so overlapping
 * futures keep the button disabled until the last one finishes. setEnabled calls made in the
 * meantime are remembered and applied by the final end.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;

import java.util.concurrent.CompletableFuture;

/** Loading feedback for buttons whose action completes asynchronously. */
final class NativeActionFeedback {
  /** The button whose click is currently being dispatched, if any. */
  static ActionButton origin;

  /**
   * Only has an effect when called synchronously inside a click dispatch on the main thread.
   * Otherwise origin is null or the looper check fails, and nothing happens. The future may
   * complete on any thread, so end is posted to the button's thread.
   */
  static void bind(CompletableFuture<?> future) {
    ActionButton button = origin;
    if (button == null || Looper.myLooper() != Looper.getMainLooper()) return;
    button.begin();
    future.whenComplete((value, thrown) -> button.post(button::end));
  }

  static final class ActionButton extends Button {
    Drawable[] original;
    Spinner spinner;
    /**
     * Number of bound futures still pending; the button stays disabled while this is above zero.
     */
    int requests;
    boolean requestedEnabled = true;
    long lastClick;

    ActionButton(Context context) {
      super(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
      // A caller may enable the button while work is pending; the wish is stored, but the view
      // stays disabled until end restores it.
      requestedEnabled = enabled;
      super.setEnabled(enabled && requests == 0);
    }

    @Override
    public boolean performClick() {
      long now = SystemClock.elapsedRealtime();
      // Dropped clicks still return true, reporting them as handled; a repeat within 350 ms of the
      // last accepted click can be dropped as a double tap.
      if (!isEnabled()
          || requests > 0
          || (!"".contentEquals(getText()) && now - lastClick < 350L)) {
        return true;
      }
      lastClick = now;
      // Restoring the previous origin in finally leaves origin as it was before this dispatch,
      // even when a listener throws or clicks are nested.
      ActionButton previous = origin;
      origin = this;
      try {
        return super.performClick();
      } finally {
        origin = previous;
      }
    }

    void begin() {
      // Only the first of overlapping requests swaps the drawables; later ones just raise the
      // count.
      if (requests++ != 0) return;
      original = getCompoundDrawablesRelative();
      // The spinner is 16 dp square in the text colour, e.g. 32 px at density 2.
      spinner =
          new Spinner(
              getCurrentTextColor(),
              Math.round(getResources().getDisplayMetrics().density * 16f));
      spinner.setBounds(0, 0, spinner.size, spinner.size);
      setCompoundDrawablePadding(Math.round(getResources().getDisplayMetrics().density * 8f));
      // Relative slot 2 is the end slot, so the spinner appears after the label and the other
      // drawables are kept.
      setCompoundDrawablesRelative(original[0], original[1], spinner, original[3]);
      // super.setEnabled bypasses the override, so requestedEnabled keeps the caller's value.
      super.setEnabled(false);
      announceForAccessibility("");
    }

    void end() {
      // Extra end calls with nothing pending are ignored, so the count never goes negative; only
      // the call that reaches zero restores the button.
      if (requests < 1 || --requests != 0) return;
      if (spinner != null) spinner.stop();
      if (original != null) {
        setCompoundDrawablesRelative(original[0], original[1], original[2], original[3]);
      }
      super.setEnabled(requestedEnabled);
    }
  }

  private static final class Spinner extends Drawable implements Runnable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final int size;
    boolean stopped;

    Spinner(int color, int size) {
      this.size = size;
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      // The stroke is an eighth of the size but at least 2 px, so a 32 px spinner gets a 4 px
      // stroke.
      paint.setStrokeWidth(Math.max(2f, size / 8f));
      paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      // Insetting by the stroke width keeps the round caps inside the bounds.
      float inset = paint.getStrokeWidth();
      // The start angle sweeps from 0 to just under 360 degrees every 900 ms; phase 450 gives a
      // start angle of 180, with a fixed 260 degree arc.
      long phase = SystemClock.uptimeMillis() % 900L;
      canvas.drawArc(
          bounds.left + inset,
          bounds.top + inset,
          bounds.right - inset,
          bounds.bottom - inset,
          phase * 0.4f,
          260f,
          false,
          paint);
      // Each frame schedules run, whose invalidateSelf triggers the next draw; setting stopped
      // breaks this loop.
      if (!stopped) scheduleSelf(this, SystemClock.uptimeMillis() + 32L);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
      paint.setColorFilter(colorFilter);
    }

    void stop() {
      stopped = true;
      unscheduleSelf(this);
    }

    @Override
    public void run() {
      invalidateSelf();
    }
  }
}
