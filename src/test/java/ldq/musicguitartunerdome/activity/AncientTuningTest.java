package ldq.musicguitartunerdome.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.recording.SineMicrophone;

import static ldq.musicguitartunerdome.activity.TunerTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Ancient temperaments through the page assets/index.html, and the page's pitches. */
public class AncientTuningTest extends AppTest {
    private final SineMicrophone mic = new SineMicrophone();

    @After
    public void stopMicrophone() throws InterruptedException {
        mic.close();
    }

    /** Stands in for the page's host: keeps what the page sends to android.onReceive. */
    public static class Host {
        String received;

        public void onReceive(String json) {
            received = json;
        }
    }

    @Test
    public void ancientTemperamentTunesTheStrings() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AncientActivity ancient = Robolectric.buildActivity(AncientActivity.class).setup().get();
        WebView page = ancient.findViewById(R.id.webView);
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());

        tap(ancient, R.id.iv_zhong1);
        assertEquals(View.VISIBLE, ancient.findViewById(R.id.include_pop2).getVisibility());
        tap(ancient, R.id.iv_mjd);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String call = shadowOf(page).getLastEvaluatedJavascript();
        assertEquals("javascript:ZYLtoChange(4, 440)", call);
        // the page runs the call and answers through the interface the screen gave it
        runPage(shadowOf(page).getJavascriptInterface("android"), call.substring("javascript:".length()));

        Intent tuner = nextStarted();
        assertEquals(4, tuner.getIntExtra("func", 0));
        GufaActivity gufa = Robolectric.buildActivity(GufaActivity.class, tuner).setup().get();
        assertEquals("中庸全音律 - 慢角调", text(gufa, R.id.tv_document));
        assertEquals(app().getString(R.string.gufa_zhong), text(gufa, R.id.tv_gufa_text));
        assertEquals("E", text(gufa, R.id.tv_three));
        // 慢角调 lowers 三弦 to E: 65.406 Hz · 5/4 = 81.76 Hz
        mic.play(81.76, 1);
        assertEquals("81.76 Hz", text(gufa, R.id.tv_standard_value));
        assertEquals("三弦  标准", text(gufa, R.id.tv_tips));

        ancient.onBackPressed();
        tap(ancient, R.id.iv_xin1);
        tap(ancient, R.id.iv_start);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(EqualTemperamentActivity.class.getName(), nextStarted().getComponent().getClassName());

        tap(ancient, R.id.iv_about);
        Intent about = nextStarted();
        assertEquals(CommonDetailaActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(12, about.getIntExtra("flag", 0));
        assertEquals(9, about.getIntExtra("id", 0));
    }

    /**
     * index.html's pitches at A = 440, worked out by hand. 一弦 C = 440 / 8 · 2^(3/12) = 65.406 Hz.
     * 徽法律 正调 (just): C D F G A c d = C · 1, 9/8, 4/3, 3/2, 5/3, 2, 9/4
     * = 65.41, 73.58, 87.21, 98.11, 109.01, 130.81, 147.16.
     * 准法律 清商调 (fifths 3/2; 紧二五七弦): C bE F G bB c be = C · 1, 32/27, 4/3, 3/2, 16/9, 2, 64/27
     * = 65.41, 77.52, 87.21, 98.11, 116.28, 130.81, 155.04.
     * 中庸全音律 慢宫调 (fifth q = 5^(1/4); 慢一三六弦): B1 D E G A B d = C · q^5/8, q^2/2, 5/4, q, q^3/2,
     * q^5/4, q^2 = 61.13, 73.13, 81.76, 97.81, 109.35, 122.26, 146.25.
     */
    @Test
    public void pagePitchesForEachTemperament() throws IOException {
        check("HFLtoChange(1, 440)", "C D F G A c d", 65.41, 73.58, 87.21, 98.11, 109.01, 130.81, 147.16);
        check("ZFLtoChange(6, 440)", "C bE F G bB c be", 65.41, 77.52, 87.21, 98.11, 116.28, 130.81, 155.04);
        check("ZYLtoChange(2, 440)", "B1 D E G A B d", 61.13, 73.13, 81.76, 97.81, 109.35, 122.26, 146.25);
    }

    private void check(String call, String names, double... rates) throws IOException {
        Host host = new Host();
        runPage(host, call);
        JsonArray strings = new JsonParser().parse(host.received).getAsJsonArray();
        String[] name = names.split(" ");
        String[] order = {"一弦", "二弦", "三弦", "四弦", "五弦", "六弦", "七弦"};
        assertEquals(7, strings.size());
        for (int i = 0; i < 7; i++) {
            assertEquals(order[i] + " " + name[i], strings.get(i).getAsJsonObject().get("name").getAsString());
            assertEquals(call + " " + name[i], rates[i], strings.get(i).getAsJsonObject().get("rate").getAsDouble(), 0.005);
        }
    }

    /** Runs the script of assets/index.html with the given object as `android`, then the call. */
    private static void runPage(Object android, String call) throws IOException {
        String html = new String(Files.readAllBytes(Paths.get("src/main/assets/index.html")), StandardCharsets.UTF_8);
        String script = html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>"));
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            js.setOptimizationLevel(-1);
            Scriptable scope = js.initStandardObjects();
            ScriptableObject.putProperty(scope, "android", org.mozilla.javascript.Context.javaToJS(android, scope));
            js.evaluateString(scope, script, "index.html", 1, null);
            js.evaluateString(scope, call, "call", 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /** A tap a second after the last one (AncientActivity drops quicker taps). */
    private static void tap(AncientActivity ancient, int id) throws InterruptedException {
        Thread.sleep(1000);
        ancient.findViewById(id).performClick();
    }
}
