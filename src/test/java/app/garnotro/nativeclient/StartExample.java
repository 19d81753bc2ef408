/*
 * Renders one activity under Robolectric and saves its screen as a PNG file, sized from the
 * @Config qualifiers. The activity is built and set up, given time for background work to finish,
 * then measured, laid out and drawn into a bitmap.
 */
package app.garnotro.nativeclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The start: Robolectric is the phone. Starts the stand-in server, launches the activity named by
 * -Dactivity (NativeFullUIActivity unless NativeMainActivity is named), lets it settle and writes
 * its screen to target/screenshots/<activity>.png. Run it with the README's start command.
 */
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class StartExample extends AppTest {
    @Test public void start() throws Exception {
        Class<? extends Activity> type = "NativeMainActivity".equals(System.getProperty("activity"))
                ? NativeMainActivity.class : NativeFullUIActivity.class;
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // This loop runs 40 rounds of 50 ms of looper time with a 25 ms real sleep in each, giving
        // 2 s of simulated clock and about 1 s of wall time for posted work and replies.
        for (int step = 0; step < 40; step++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25); }
        View root = activity.getWindow().getDecorView();
        // The xhdpi qualifier gives a density of 2, so 360 × 780 dp becomes 720 × 1560 pixels.
        int width = Math.round(360 * activity.getResources().getDisplayMetrics().density), height = Math.round(780 * activity.getResources().getDisplayMetrics().density);
        // Measuring and laying out at exactly the bitmap size gives every view bounds before draw
        // is called.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + type.getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        // The quality argument is ignored for PNG, which is lossless.
        try (FileOutputStream output = new FileOutputStream(out)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
