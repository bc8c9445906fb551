/*
 * Drives the tuner screens under Robolectric, with a SineMicrophone supplying pitches and
 * ShadowMediaPlayer recording every reference tone the screens create. A test reaches MainActivity
 * either through HomeActivity and the permission dialog or directly through tuner(). It then reads
 * the labels, the dial needle (by reflection), dialogs and started intents. Pitches come from
 * mic.play, or from calling display directly, which bypasses the microphone. The test's state is
 * mic, made before each test and closed after it, and tones, which lists players in creation order
 * so that lastTone is the newest.
 */
package ldq.musicguitartunerdome.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.DashboardView1;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.bean.SearchResult;
import ldq.musicguitartunerdome.recording.SineMicrophone;
import ldq.musicguitartunerdome.util.SPUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The microphone tuners and the rules of MainActivity. */
public class TunerTest extends AppTest {
    /** 正调 at A = 440: 55 Hz · 1.059463^n for n = 3, 5, 8, 10, 12, 15, 17, two decimals. */
    private static final double[] ZHENG = {65.41, 73.42, 87.31, 98.0, 110.0, 130.81, 146.83};
    /**
     * Granted outright by tests that do not walk through the permission dialog.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Created before each test and closed after it.
     */
    private SineMicrophone mic;
    /**
     * Filled by the create listener set in setUpDevices, in creation order; staying empty means no
     * reference tone was made.
     */
    private final List<ShadowMediaPlayer> tones = new ArrayList<>();

    /**
     * The media info provider and create listener are static on ShadowMediaPlayer, so they are set
     * again before every test.
     */
    @Before
    public void setUpDevices() {
        mic = new SineMicrophone();
        // the reference tones play for half a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Every player the app creates is added here.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tones.add(shadow));
    }

    @After
    public void stopMicrophone() throws InterruptedException {
        mic.close();
    }

    /** 正调 from the 调音 tab after the permission dialog. */
    @Test
    public void standardTuningFromTheTuneTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the start-up dialogs: location, then storage a second later
        allow(home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        allow(home);
        // rb_btn2 switches to the 调音 tab and btn1 picks 正调; the microphone permission is asked for
        // before MainActivity starts.
        home.findViewById(R.id.rb_btn2).performClick();
        home.findViewById(R.id.btn1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // allow returns the names the dialog asked for, so this checks that the request was for
        // RECORD_AUDIO alone.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(allow(home)));
        // start passes over the permission intent and any other screen until MainActivity appears.
        MainActivity main = start(MainActivity.class);
        assertEquals("正调", text(main, R.id.tv_title_header));

        // auto: a G picks 四弦 and the needle shows how far it is
        mic.play(96.5, 1);
        // 96.5 is 1.5 Hz under the 98.0 target, so the needle reads -1.5 and the tip says 偏低.
        assertEquals("96.50 Hz", text(main, R.id.tv_current_hz));
        assertEquals("98.0 Hz", text(main, R.id.tv_standard_value));
        assertEquals("四弦  偏低", text(main, R.id.tv_tips));
        assertEquals(-1.5, needle(main), 0.01);
        mic.play(99.5, 1);
        assertEquals("四弦  偏高", text(main, R.id.tv_tips));
        assertEquals(1.5, needle(main), 0.01);
        // Once the reading is held in tune, the 四弦 mark appears.
        mic.play(98.0, 10);
        assertEquals("四弦  标准", text(main, R.id.tv_tips));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_icon4).getVisibility());

        // touching 三弦 goes manual and plays its F
        touch(main.findViewById(R.id.radio3));
        assertEquals("手动", text(main, R.id.tv_is_auto));
        // The tone is chosen per string and tuning: normal_tone3f for 三弦 in 正调.
        assertEquals(R.raw.normal_tone3f, lastTone().getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastTone().getState());
        // In manual mode 98.0 is judged against 三弦's 87.31, not the nearest string, so it reads
        // 偏高.
        mic.play(98.0, 1);
        assertEquals("三弦  偏高", text(main, R.id.tv_tips));

        // reload clears the marks, hiding iv_icon4 again.
        main.findViewById(R.id.reload).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_icon4).getVisibility());
    }

    /** 紧五弦 (btn2) raises 五弦 to bB. */
    @Test
    public void tightFifthString() {
        // With permissions granted in advance, no request dialog has to be answered.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.rb_btn2).performClick();
        home.findViewById(R.id.btn2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainActivity main = start(MainActivity.class);
        assertEquals("紧五弦/降B调", text(main, R.id.tv_title_header));
        assertEquals("bB", text(main, R.id.tv_five));
        // 55 · 1.059463^13 = 116.54
        mic.play(116.54, 1);
        assertEquals("116.54 Hz", text(main, R.id.tv_standard_value));
        assertEquals("五弦  标准", text(main, R.id.tv_tips));
        touch(main.findViewById(R.id.radio5));
        // A tight-tuning reference tone for 五弦, unlike the normal_ tones of 正调.
        assertEquals(R.raw.tight_tone5b, lastTone().getSourceResId());
    }

    /** A song from the backend sets its own strings and labels. */
    @Test
    public void tuningBySong() {
        // Song 20 is fetched with all seven string records preloaded; its DataBean becomes the
        // extra for mode 1.
        String json = post("api/list/songs", "{\"key_arr\":[{\"keyword\":\"id = ?\",\"value\":\"20\"}],\"preloads\":[\"OneString\","
                + "\"TwoString\",\"ThreeString\",\"FourString\",\"FiveString\",\"SixString\",\"SevenString\"]}", null);
        SearchResult.DataBean song = new Gson().fromJson(json, SearchResult.class).getData().get(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("mode", 1).putExtra("DataBean", song)).setup().get();
        assertEquals("慢三弦定弦练习", text(main, R.id.tv_title_header));
        // The song's vote field is shown as the second document text.
        assertEquals(song.getVote(), text(main, R.id.tv_document2));
        assertEquals("E", text(main, R.id.tv_three));
        // 三弦 E: 440 / 8 · 1.059463^7 = 82.41
        mic.play(82.41, 1);
        assertEquals("82.41 Hz", text(main, R.id.tv_standard_value));
        assertEquals("三弦  标准", text(main, R.id.tv_tips));
        touch(main.findViewById(R.id.radio3));
        // Touching a string of a song plays no reference tone, so tones stays empty.
        assertTrue(tones.isEmpty());
    }

    /** Not logged in, the reward dialog's login, then the reward after the login broadcast. */
    @Test
    public void rewardAfterLoggingInFromTheDialog() {
        // Ten in-tune readings of each of the seven 正调 pitches mark every string, and that opens
        // the reward dialog; when not logged in, the count shows as xxx.
        ActivityController<MainActivity> tuner = tuner();
        for (double hz : ZHENG) {
            mic.play(hz, 10);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.success_times, "xxx"), text(dialog, R.id.tv_times));

        // The dialog's picture opens a detail screen with flag 5 and an id of 106 or 107.
        dialog.findViewById(R.id.iv_adver).performClick();
        Intent ad = nextStarted();
        assertEquals(CommonDetailaActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(5, ad.getIntExtra("flag", 0));
        assertTrue(Arrays.asList(106, 107).contains(ad.getIntExtra("id", 0)));

        // The dialog's login button leads to LoginActivity; after logging in, the tuner's receiver
        // opens a new reward dialog.
        dialog.findViewById(R.id.iv_login_btn).performClick();
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_phone)).setText(PHONE);
        ((EditText) login.findViewById(R.id.et_pass)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // the seed user had 5 rewards
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_times) != null);
        // 6 is the seed user's 5 rewards plus this one.
        assertEquals(app().getString(R.string.success_times, "6"), text(ShadowAlertDialog.getLatestAlertDialog(), R.id.tv_times));
        // the login broadcast is heard from this app only
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver == tuner.get().broadcastReceiver
                && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));

        // The tuner is torn down only after its receiver has been checked.
        tuner.pause().stop().destroy();
    }

    /** Rule: the reward comes once a day, by the stored date and by the backend. */
    @Test
    public void rewardOnceADay() {
        login();
        // Marking all strings once logged in asks the backend for the reward directly.
        markAll(tuner().get());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Dialog reward = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.success_times, "6"), text(reward, R.id.tv_times));
        // The store read here holds success_date, which is written as yyyy-MM-dd when a reward is
        // given.
        SPUtils dates = new SPUtils(app(), 2);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), dates.get("success_date", ""));

        // again today: nothing asked
        markAll(tuner().get());
        // Real time passes, not just looper time, so a reply could have arrived; an unchanged
        // dialog and no toast show that no request was made.
        idleReal(500);
        assertSame(reward, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(latestToast());

        // a date of an earlier day: asked, and the backend has already given today's
        dates.put("success_date", "2000-01-01");
        // The earlier date makes the screen ask again, and the backend answers that today's reward
        // is already taken.
        dates.commit();
        markAll(tuner().get());
        waitUntil(() -> "今日调音奖励已领取".equals(latestToast()));
        // Being refused today opens no new dialog.
        assertSame(reward, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Rules: auto string choice at the midpoints and the ±0.5 Hz bound; far pitches are ignored. */
    @Test
    public void stringChoiceAndInTuneBound() {
        // display takes the pitch in Hz as its third argument; the tests pass 0 and empty for the
        // rest.
        MainActivity main = tuner().get();
        // Midpoint of 一弦 65.41 and 二弦 73.42 is 69.415: at it 一弦 is kept, and one ulp above it 二弦
        // is chosen.
        double mid1 = 65.41 + (73.42 - 65.41) / 2;
        double mid6 = 130.81 + (146.83 - 130.81) / 2;
        // 98.49 and 97.51 lie within 0.5 Hz of 98.0 and read 标准; 98.5 and 97.5 do not, so the
        // bound is strict. 60 and 150 lie outside the range and pick the end strings.
        Object[][] cases = {
                {mid1, "一弦  偏高"}, {Math.nextUp(mid1), "二弦  偏低"},
                {mid6, "六弦  偏高"}, {Math.nextUp(mid6), "七弦  偏低"},
                {60.0, "一弦  偏低"}, {150.0, "七弦  偏高"},
                {98.49, "四弦  标准"}, {98.5, "四弦  偏高"}, {97.51, "四弦  标准"}, {97.5, "四弦  偏低"}};
        for (Object[] c : cases) {
            main.display("", 0, (Double) c[0], 0, 0);
            assertEquals("at " + c[0], c[1], text(main, R.id.tv_tips));
        }
        // more than 10 Hz below 一弦
        main.display("", 0, 55.0, 0, 0);
        // 55 Hz is dropped, so tv_current_hz still shows 97.50 from the last case.
        assertEquals("97.50 Hz", text(main, R.id.tv_current_hz));
    }

    /** Rule: ten in-tune readings in a row mark a string; by hand only after its tone has played. */
    @Test
    public void tenReadingsMarkAString() {
        MainActivity main = tuner().get();
        // Nine in tune, one off, nine more: the off reading restarts the count, so 19 in-tune
        // readings still leave 四弦 unmarked, and the 20th makes ten in a row.
        readings(main, 98.0, 9);
        readings(main, 99.0, 1);
        readings(main, 98.0, 9);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_icon4).getVisibility());
        readings(main, 98.0, 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_icon4).getVisibility());

        // Touching 三弦 starts its tone; readings taken while it plays do not mark the string.
        touch(main.findViewById(R.id.radio3));
        readings(main, 87.31, 10);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_icon3).getVisibility());
        // 500 ms covers the half-second tone set in setUpDevices, after which the same ten
        // readings mark 三弦.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        readings(main, 87.31, 10);
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_icon3).getVisibility());
    }

    /** The reference pitch set on the 调音 tab's setting page moves every tuner's targets. */
    @Test
    public void referencePitchMovesTheTargets() throws InterruptedException {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.iv_setting).performClick();
        SettingActivity setting = start(SettingActivity.class);
        ((SeekBar) setting.findViewById(R.id.sb_pitch)).setProgress(15);
        assertEquals("445 Hz", text(setting, R.id.tv_pitch));
        assertEquals(445, app().getSharedPreferences("setting", 0).getInt("progress1", 0));

        // 一弦 C: 445 / 8 · 1.059463^3 = 66.15; no reference tone away from 440
        ActivityController<MainActivity> tuner = tuner();
        mic.play(66.15, 1);
        assertEquals("66.15 Hz", text(tuner.get(), R.id.tv_standard_value));
        assertEquals("一弦  标准", text(tuner.get(), R.id.tv_tips));
        touch(tuner.get().findViewById(R.id.radio1));
        // Away from 440, touching a string creates no player.
        assertTrue(tones.isEmpty());
        tuner.pause();

        // radio10 on tab 3 is the A that reads 440.0 in twelveToneTuner, and here reads 445.0.
        EqualTemperamentActivity equal = Robolectric.buildActivity(EqualTemperamentActivity.class).setup().get();
        tab(equal, 3);
        touch(equal.findViewById(R.id.radio10));
        assertEquals("445.0 Hz", text(equal, R.id.tv_standard_value));

        AncientActivity ancient = Robolectric.buildActivity(AncientActivity.class).setup().get();
        // The sleeps space the two clicks a real second apart; the page is then told the new pitch
        // as HFLtoChange's second argument.
        Thread.sleep(1000);
        ancient.findViewById(R.id.iv_hui1).performClick();
        Thread.sleep(1000);
        ancient.findViewById(R.id.iv_zd).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("javascript:HFLtoChange(1, 445)", shadowOf((android.webkit.WebView) ancient.findViewById(R.id.webView)).getLastEvaluatedJavascript());
    }

    /** Octave tabs and note buttons set the target of the 12-tone tuner. */
    @Test
    public void twelveToneTuner() {
        EqualTemperamentActivity equal = Robolectric.buildActivity(EqualTemperamentActivity.class).setup().get();
        // The 12-tone tuner starts on C1 at 32.7 Hz; tab 3 moves to 261.63 and radio10 to 440.0.
        assertEquals("32.7 Hz", text(equal, R.id.tv_standard_value));
        mic.play(32.7, 1);
        assertEquals("C1  标准", text(equal, R.id.tv_tips));
        tab(equal, 3);
        assertEquals("261.63 Hz", text(equal, R.id.tv_standard_value));
        touch(equal.findViewById(R.id.radio10));
        assertEquals("440.0 Hz", text(equal, R.id.tv_standard_value));
        // 440.2 is 0.2 Hz off and reads 标准; 442 is 2 Hz off, so it reads 偏高 and the needle stands
        // at 2.0.
        mic.play(440.2, 1);
        assertEquals("440.20 Hz", text(equal, R.id.tv_current_hz));
        assertEquals("a1  标准", text(equal, R.id.tv_tips));
        mic.play(442, 1);
        assertEquals("a1  偏高", text(equal, R.id.tv_tips));
        assertEquals(2.0, needle(equal), 0.01);
        tab(equal, 6);
        // Tab 6 holds c4, whose target is 2093.0.
        mic.play(2093.0, 1);
        assertEquals("c4  标准", text(equal, R.id.tv_tips));
    }

    /** MainActivity as TuneUpFragment's 正调 starts it. */
    private ActivityController<MainActivity> tuner() {
        // The extras mode 0 and reload 1 select the 正调 tuner.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("mode", 0).putExtra("reload", 1)).setup();
    }

    /** The next started screen of that class (the permission dialog's own screen is passed over). */
    private <T extends Activity> T start(Class<T> screen) {
        // Intents with no component, such as the permission request's action intent, and intents
        // for other screens are skipped until the wanted class turns up.
        Intent next;
        do {
            next = nextStarted();
        } while (next.getComponent() == null || !screen.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The user allows what the permission dialog that the screen opened asks for. */
    private String[] allow(Activity screen) {
        // Grants exactly the requested names, then delivers RESULT_OK with a results array of
        // zeros, which is PERMISSION_GRANTED for each name.
        Intent dialog = nextStarted();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", dialog.getAction());
        String[] names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(app()).grantPermissions(names);
        shadowOf(screen).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        return names;
    }

    /**
     * Sends the same pitch into display the given number of times, without the microphone.
     */
    private static void readings(MainActivity main, double hz, int times) {
        for (int i = 0; i < times; i++) {
            main.display("", 0, hz, 0, 0);
        }
    }

    /**
     * Sends 70 readings, ten for each 正调 string in order, which marks all seven.
     */
    private static void markAll(MainActivity main) {
        for (double hz : ZHENG) {
            readings(main, hz, 10);
        }
    }

    /**
     * Throws IndexOutOfBoundsException when no player has been created.
     */
    private ShadowMediaPlayer lastTone() {
        return tones.get(tones.size() - 1);
    }

    /**
     * Keeps idling the main looper every 10 ms for the given wall-clock time, so work posted from
     * other threads is run; an interrupt fails the test.
     */
    private static void idleReal(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void tab(EqualTemperamentActivity equal, int index) {
        // The octave tabs are the children of the horizontal scroll view's first child, picked by
        // index.
        ViewGroup tags = (ViewGroup) ((ViewGroup) equal.findViewById(R.id.hs_horizontal_view)).getChildAt(0);
        tags.getChildAt(index).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** A finger on the view and off again. */
    static void touch(View v) {
        // A down and an up at 0,0, then idling the looper so work posted by the touch runs before
        // the checks.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where the dial's needle stands, in Hz from the target. */
    static double needle(Activity a) {
        try {
            // Reads the private mRealTimeValue of DashboardView1; any reflection failure becomes
            // an AssertionError.
            Field value = DashboardView1.class.getDeclaredField("mRealTimeValue");
            value.setAccessible(true);
            return value.getDouble(a.findViewById(R.id.dashboard_view_1));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
