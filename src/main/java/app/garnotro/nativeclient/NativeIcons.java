/*
 * Draws small line icons chosen by keywords in a label, on a 24 by 24 unit grid scaled to the
 * drawable's bounds. supports tells callers whether a label holds one of the known keywords. of
 * returns a Drawable that re-checks the label on each draw and strokes the matching shape in the
 * given colour. A label that matches none of the drawing branches, including 新建, gets a plus sign.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class NativeIcons {
  /**
   * True for any label holding one of nine keywords; a null label returns false.
   */
  static boolean supports(String label) {
    return label != null && (label.contains("搜索") || label.contains("通话") || label.contains("静音") ||
        label.contains("录制") || label.contains("摄像") || label.contains("扬声") ||
        label.contains("挂断") || label.contains("更多") || label.contains("新建"));
  }

  static Drawable of(Context context, String label, int color) {
    // Density is read once here, so the intrinsic size of 24 density-independent pixels reflects
    // the display at creation time.
    float density = context.getResources().getDisplayMetrics().density;
    return new Drawable() {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      // The drawable's own alpha, kept apart from the colour's alpha so draw can combine the two.
      private int alpha = 255;

      @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Maps the 24-unit grid onto the bounds: for 48 by 48 bounds each unit becomes 2 pixels,
        // and the 1.8 stroke width scales with it to 3.6.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        paint.setColor(color);
        // setColor resets the paint's alpha, so the drawable's own alpha is applied on top again.
        paint.setAlpha(android.graphics.Color.alpha(color) * alpha / 255);
        paint.setStrokeWidth(1.8f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Branch order settles overlaps: a label holding both 挂断 and 通话 gets the hang-up shape
        // because that branch comes first.
        if (label.contains("搜索")) {
          canvas.drawCircle(10, 10, 6, paint);
          canvas.drawLine(14.5f, 14.5f, 21, 21, paint);
        } else if (label.contains("静音") || label.contains("录制")) {
          // Microphone made of a capsule, a cradle arc, a stem and a base.
          canvas.drawRoundRect(9, 3, 15, 14, 3, 3, paint);
          canvas.drawArc(6, 7, 18, 18, 0, 180, false, paint);
          canvas.drawLine(12, 18, 12, 22, paint);
          canvas.drawLine(8, 22, 16, 22, paint);
        } else if (label.contains("摄像")) {
          canvas.drawRoundRect(3, 6, 16, 18, 2, 2, paint);
          Path lens = new Path();
          lens.moveTo(16, 10);
          lens.lineTo(22, 7);
          lens.lineTo(22, 17);
          lens.lineTo(16, 14);
          canvas.drawPath(lens, paint);
        } else if (label.contains("扬声")) {
          Path speaker = new Path();
          speaker.moveTo(3, 9);
          speaker.lineTo(7, 9);
          speaker.lineTo(12, 4);
          speaker.lineTo(12, 20);
          speaker.lineTo(7, 15);
          speaker.lineTo(3, 15);
          speaker.close();
          canvas.drawPath(speaker, paint);
          // Two arcs spanning 130 degrees around the rightward axis form the sound waves beside
          // the speaker body.
          canvas.drawArc(11, 6, 20, 18, -65, 130, false, paint);
          canvas.drawArc(11, 2, 24, 22, -65, 130, false, paint);
        } else if (label.contains("挂断")) {
          Path hangup = new Path();
          hangup.moveTo(3, 13);
          hangup.quadTo(12, 5, 21, 13);
          hangup.lineTo(20, 17);
          hangup.lineTo(16, 16);
          hangup.lineTo(16, 13);
          hangup.quadTo(12, 11, 8, 13);
          hangup.lineTo(8, 16);
          hangup.lineTo(4, 17);
          hangup.close();
          canvas.drawPath(hangup, paint);
        } else if (label.contains("通话")) {
          Path phone = new Path();
          phone.moveTo(5, 3);
          phone.lineTo(9, 3);
          phone.lineTo(10, 8);
          phone.lineTo(7, 10);
          phone.quadTo(9, 15, 14, 17);
          phone.lineTo(16, 14);
          phone.lineTo(21, 15);
          phone.lineTo(21, 19);
          phone.quadTo(21, 22, 17, 21);
          phone.quadTo(4, 18, 3, 7);
          phone.quadTo(2, 3, 5, 3);
          canvas.drawPath(phone, paint);
        } else if (label.contains("更多")) {
          for (int x : new int[] { 5, 12, 19 }) {
            // The switch to FILL lasts only until the next draw, which sets the style back to
            // STROKE.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, 12, 1.6f, paint);
          }
        } else {
          // Also the fallback for labels that match no branch, so every label draws some icon.
          canvas.drawLine(4, 12, 20, 12, paint);
          canvas.drawLine(12, 4, 12, 20, paint);
        }
        // Undoes the translate and scale so the canvas is unchanged for later drawing.
        canvas.restoreToCount(save);
      }

      // Only stores alpha and asks for a redraw; draw applies it to the paint.
      @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
      @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
      // Reported as translucent because the strokes leave most of the bounds transparent.
      @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
      @Override public int getIntrinsicWidth() { return Math.round(24 * density); }
      @Override public int getIntrinsicHeight() { return Math.round(24 * density); }
    };
  }
}
