/*
 * Drives FingeringActivity under Robolectric against the test backend and checks that each of the
 * twelve stroke-count radio buttons fills the grid with exactly the tutorial names that
 * tutorials() fetches straight from the backend for that count. After the backend stops, clicking
 * the already selected button must send nothing, while clicking a different button must fail with
 * one toast and leave the grid as it was. The share icon then opens FlutterShareActivity.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.bean.FingeringResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Fingering tutorials by stroke count. */
public class FingeringActivityTest extends AppTest {
    /**
     * Indexed by stroke count minus one, so the order must run from one to twelve.
     */
    private static final int[] BUTTONS = {R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio4, R.id.radio5, R.id.radio6,
            R.id.radio7, R.id.radio8, R.id.radio9, R.id.radio10, R.id.radio11, R.id.radio12};

    @Test
    public void eachStrokeCountLoadsItsTutorials() {
        FingeringActivity activity = Robolectric.buildActivity(FingeringActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gv_stroke);
        List<String> one = tutorials(1);
        // Loading is asynchronous, so the grid is polled until it matches. radio1 is the selection
        // at startup, which is why the loop below starts at two.
        waitUntil(() -> names(grid).equals(one));
        for (int n = 2; n <= 12; n++) {
            activity.findViewById(BUTTONS[n - 1]).performClick();
            List<String> expected = tutorials(n);
            // A count with no tutorials would make the check for that count prove nothing about
            // switching.
            assertFalse(expected.isEmpty());
            waitUntil(() -> names(grid).equals(expected));
        }
        // Returning to count one leaves the grid holding the list that the offline checks below
        // compare against.
        activity.findViewById(R.id.radio1).performClick();
        waitUntil(() -> names(grid).equals(one));

        // with the backend gone, the selected button again sends nothing (no failure shows), another does
        server.stop();
        activity.findViewById(R.id.radio1).performClick();
        // There is nothing to poll for when the expected outcome is silence, so waitUntil serves
        // as a one-second pause before the toasts are counted.
        long until = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > until);
        assertEquals(0, ShadowToast.shownToastCount());
        activity.findViewById(R.id.radio2).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(one, names(grid));

        activity.findViewById(R.id.iv_share).performClick();
        Intent share = nextStarted();
        assertEquals(FlutterShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(4, share.getIntExtra("sid", 0));
    }

    /**
     * Returns the names in adapter order; each item must be a FingeringResult.DataBean or the cast
     * fails.
     */
    private static List<String> names(GridView grid) {
        ListAdapter adapter = grid.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((FingeringResult.DataBean) adapter.getItem(i)).getName());
        }
        return names;
    }

    private List<String> tutorials(int strokes) {
        // Asks for page 1 with row set to 1000, filtered on class equal to the stroke count.
        String json = "{\"page\":1,\"row\":1000,\"key_arr\":[{\"keyword\":\"class= ?\",\"value\":\"" + strokes + "\"}]}";
        List<String> names = new ArrayList<>();
        for (FingeringResult.DataBean bean : new Gson().fromJson(post("api/list/tutorials", json, null), FingeringResult.class).getData()) {
            names.add(bean.getName());
        }
        return names;
    }
}
