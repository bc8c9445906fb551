/*
 * Sets tempo and bar through RhythmActivity's two popup windows and reports its SoundPools as
 * loaded through Robolectric shadows. It then follows the AnnularView's position and each pool's
 * recorded playbacks while the metronome runs. The private fields soundPool, soundPoolDing,
 * soundPoolMusic and period are read by reflection, so renaming any of them breaks these tests.
 * Each test pauses, stops and destroys its controller at the end.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.widget.AnnularView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The metronome, and its period rule. */
public class RhythmActivityTest extends AppTest {
    /**
     * Index i is the spoken number for beat i+1, matched to soundPool[i]. The loaded notices use
     * these ids, so they must be the ones loaded into each pool.
     */
    private static final int[] NUMBERS = {R.raw.num1, R.raw.num2, R.raw.num3, R.raw.num4,
            R.raw.num5, R.raw.num6, R.raw.num7, R.raw.num8};

    @Test
    public void playsTheBarWithItsSoundsThenPausesAndShares() {
        ActivityController<RhythmActivity> controller = Robolectric.buildActivity(RhythmActivity.class).setup();
        RhythmActivity activity = controller.get();
        // 120 BPM with a 3/4 bar.
        setTempo(activity, 120, 3, 4);
        assertEquals("3 / 4", ((TextView) activity.findViewById(R.id.tv_bpc)).getText().toString());
        // the sounds finish loading, as the platform reports
        SoundPool[] numbers = ReflectionHelpers.getField(activity, "soundPool");
        for (int i = 0; i < numbers.length; i++) {
            shadowOf(numbers[i]).notifyResourceLoaded(NUMBERS[i], true);
        }
        SoundPool ding = ReflectionHelpers.getField(activity, "soundPoolDing");
        shadowOf(ding).notifyResourceLoaded(R.raw.ding, true);
        SoundPool tick = ReflectionHelpers.getField(activity, "soundPoolMusic");
        shadowOf(tick).notifyResourceLoaded(R.raw.tick_1, true);

        activity.findViewById(R.id.iv_play).performClick();
        AnnularView ring = activity.findViewById(R.id.annularView);
        int[] counted = new int[3];
        // Beats 0, 1, 2, then 0 again cover one bar and the wrap to the next. Each step checks the
        // running counts. After the final 0, number 1 and the bell have each played twice, numbers
        // 2 and 3 once each, and the tick twice.
        for (int beat : new int[]{0, 1, 2, 0}) {
            waitUntil(() -> ring.getPosition() == beat);
            // each beat says its number; the first of the bar rings the bell, the others tick
            counted[beat]++;
            // Only the first three number pools are checked, as a 3/4 bar never reaches the
            // fourth.
            for (int n = 0; n < 3; n++) {
                assertEquals(counted[n], shadowOf(numbers[n]).getResourcePlaybacks(NUMBERS[n]).size());
            }
            assertEquals(counted[0], shadowOf(ding).getResourcePlaybacks(R.raw.ding).size());
            assertEquals(counted[1] + counted[2], shadowOf(tick).getResourcePlaybacks(R.raw.tick_1).size());
        }
        activity.findViewById(R.id.iv_pause).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_play).getVisibility());
        // Pausing resets the ring to -1, no beat.
        assertEquals(-1, ring.getPosition());

        activity.findViewById(R.id.iv_share).performClick();
        Intent share = nextStarted();
        assertEquals(FlutterShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(1, share.getIntExtra("sid", 0));
        controller.pause().stop().destroy();
    }

    @Test
    public void periodIs240000OverBpmOverBeat() {
        ActivityController<RhythmActivity> controller = Robolectric.buildActivity(RhythmActivity.class).setup();
        RhythmActivity activity = controller.get();
        AnnularView ring = activity.findViewById(R.id.annularView);
        // {asked bpm, bpm the window allows (20..300), beat}
        for (int[] tempo : new int[][]{{0, 20, 8}, {400, 300, 2}, {90, 90, 4}}) {
            // The upper value stays 4; only the BPM and the beat value vary. Worked periods:
            // 240000/20/8 = 1500, 240000/300/2 = 400, and 240000/90/4 = 2666/4 = 666 in integer
            // division.
            setTempo(activity, tempo[0], 4, tempo[2]);
            assertEquals(String.valueOf(tempo[1]), ((TextView) activity.findViewById(R.id.tv_bpm)).getText().toString());
            activity.findViewById(R.id.iv_play).performClick();
            // period is read only once the first beat has shown.
            waitUntil(() -> ring.getPosition() == 0);
            assertEquals(240000 / tempo[1] / tempo[2], (int) ReflectionHelpers.getField(activity, "period"));
            activity.findViewById(R.id.iv_pause).performClick();
        }
        controller.pause().stop().destroy();
    }

    /** Sets the tempo with the BPM window's -/+ and the beats with the beats window. */
    private void setTempo(RhythmActivity activity, int bpm, int up, int down) {
        activity.findViewById(R.id.tv_bpm).performClick();
        View view = shadowOf(app()).getLatestPopupWindow().getContentView();
        TextView value = view.findViewById(R.id.tv_bpm_value);
        // Runs a fixed 400 rounds, clicking toward the target only while the shown value differs.
        // When the window clamps an asked value, such as 0 or 400, the display stops at the bound
        // and further clicks change nothing.
        for (int i = 0; i < 400; i++) {
            int shown = Integer.parseInt(value.getText().toString());
            if (shown != bpm) {
                view.findViewById(shown < bpm ? R.id.btn_bpm_plus : R.id.btn_bpm_minus).performClick();
            }
        }
        view.findViewById(R.id.btn_bpm_confirm).performClick();
        activity.findViewById(R.id.tv_bpc).performClick();
        // A second popup, the beats window, is now the latest one.
        view = shadowOf(app()).getLatestPopupWindow().getContentView();
        ((NumberPicker) view.findViewById(R.id.np_bpc_up)).setValue(up);
        NumberPicker lower = view.findViewById(R.id.np_bpc_down);
        // The lower picker's value is an index into its displayed strings, so the wanted beat is
        // looked up by its text, for example the index of "4".
        lower.setValue(Arrays.asList(lower.getDisplayedValues()).indexOf(String.valueOf(down)));
        view.findViewById(R.id.btn_bpc_confirm).performClick();
    }
}
