package ldq.musicguitartunerdome.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Ear training through the page's temperaments and the equal temperament. */
public class TrainingActivityTest extends AppTest {

    @Test
    public void eachTemperamentOpensTheTrainingScreen() throws Exception {
        app().getSharedPreferences("setting", 0).edit().putInt("progress1", 442).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TrainingActivity activity = Robolectric.buildActivity(TrainingActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);

        // 徽: the page's HFLtoChange computes the strings and hands them to android.onReceive
        click(activity.findViewById(R.id.iv_btn_hui));
        assertEquals("javascript:HFLtoChange(1, 442)", shadowOf(webView).getLastEvaluatedJavascript());
        String strings = huiStrings(442);
        ((TrainingActivity.JsInterface) shadowOf(webView).getJavascriptInterface("android")).onReceive(strings);
        Intent zhun = nextStarted();
        assertEquals(TrainingZhunActivity.class.getName(), zhun.getComponent().getClassName());
        assertEquals(1, zhun.getIntExtra("func", 0));
        assertEquals(strings, zhun.getStringExtra("jsresult"));
        ActivityController<TrainingZhunActivity> screen = Robolectric.buildActivity(TrainingZhunActivity.class, zhun).setup();
        assertEquals("徽法律", ((TextView) screen.get().findViewById(R.id.tv_title)).getText().toString());
        assertEquals("五弦 A  109.51 Hz", ((TextView) screen.get().findViewById(R.id.btn_string5)).getText().toString());
        screen.pause().stop().destroy();

        // 准
        click(activity.findViewById(R.id.iv_btn_zhun));
        assertEquals("javascript:ZFLtoChange(1, 442)", shadowOf(webView).getLastEvaluatedJavascript());

        // 十二平均律 needs no page
        click(activity.findViewById(R.id.iv_btn_shier));
        Intent equal = nextStarted();
        assertEquals(TrainingZhunActivity.class.getName(), equal.getComponent().getClassName());
        assertEquals(3, equal.getIntExtra("func", 0));
    }

    /** Notes whether the page timers of every WebView in the process are paused. */
    @Implements(WebView.class)
    public static class TimerWebView extends ShadowWebView {
        static boolean paused;

        @Implementation
        protected void pauseTimers() {
            paused = true;
        }
    }

    /** Leaving within the second after a tap: the pending request is dropped and other pages keep their timers. */
    @Test
    @Config(shadows = TimerWebView.class)
    public void leavingRightAfterATapLeavesNoWorkBehind() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<TrainingActivity> screen = Robolectric.buildActivity(TrainingActivity.class).setup();
        Thread.sleep(1000);
        screen.get().findViewById(R.id.iv_btn_hui).performClick();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(TimerWebView.paused);
    }

    /** A click a second after the last one (the buttons ignore quicker ones), then the permission's delay. */
    private void click(View view) throws InterruptedException {
        Thread.sleep(1000);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** What the page sends for 徽法律 in 正调: the just ratios over 黄钟 (A / 8, three semitones up). */
    private static String huiStrings(int a) {
        String[] names = {"一弦 C", "二弦 D", "三弦 F", "四弦 G", "五弦 A", "六弦 c", "七弦 d"};
        double[] ratios = {1, 9.0 / 8, 4.0 / 3, 3.0 / 2, 5.0 / 3, 2, 9.0 / 4};
        JsonArray strings = new JsonArray();
        for (int i = 0; i < 7; i++) {
            JsonObject string = new JsonObject();
            string.addProperty("name", names[i]);
            string.addProperty("rate", a / 8.0 * Math.pow(2, 3 / 12.0) * ratios[i]);
            strings.add(string);
        }
        return strings.toString();
    }
}
