/*
 * Each screen is built from the intent the previous one started, settled, recorded, and then
 * followed by the next started activity, until HomeActivity ends the run after its open dialogs
 * and its second and third tabs are recorded. The backend's address reaches the app through the
 * backend.url system property, which is set before any activity starts.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.GuideActivity;
import ldq.musicguitartunerdome.activity.HomeActivity;
import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for a phone: starts the app's launcher activity under Robolectric against the backend
 * stand-in (in process), follows the screens that open (the guide's enter button is tapped), and for
 * each screen and dialog prints its class and visible texts and saves a PNG under target/screens/.
 * Not a test (its name does not end in Test): run it with
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {
    private final File dir = new File("target/screens");
    private int shots;

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        System.setProperty("backend.url", server.url());
        dir.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        try {
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            while (next != null) {
                Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                settle();
                show(screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
                if (screen instanceof GuideActivity) {
                    screen.findViewById(R.id.btn_enter).performClick();
                } else if (screen instanceof HomeActivity) {
                    for (Dialog d : ShadowDialog.getShownDialogs()) {
                        if (d.isShowing()) {
                            show("dialog", d.getWindow().getDecorView());
                        }
                    }
                    for (int tab : new int[]{R.id.rb_btn2, R.id.rb_btn3}) {
                        screen.findViewById(tab).performClick();
                        settle();
                        show("HomeActivity tab " + ((TextView) screen.findViewById(tab)).getText(), screen.getWindow().getDecorView());
                    }
                }
                next = screen instanceof HomeActivity ? null : shadowOf(app).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper, its clock in step, for 3 s so that the backend's replies and the images arrive. */
    private void settle() throws InterruptedException {
        // Wall time and the looper's clock both advance about 50 ms per step, so work done on
        // other threads can post its results back within the 3 s.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private void show(String name, View root) throws IOException {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        File png = new File(dir, String.format("%02d-%s.png", ++shots, name.replace(' ', '-')));
        System.out.println("== " + name + "  " + png + "\n   " + String.join(" | ", texts));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.jumpDrawablesToCurrentState(); // state animations (radio buttons) don't run here
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void collectTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
