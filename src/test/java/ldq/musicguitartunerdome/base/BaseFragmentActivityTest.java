/*
 * Builds a minimal BaseFragmentActivity subclass with two tabs and checks the bar that set()
 * creates: labels, icons, text colours and which fragment is added and shown. Tapping a tab or
 * calling select swaps the shown fragment and the selected and unselected looks. The second
 * fragment is only added once its tab is first chosen.
 */
package ldq.musicguitartunerdome.base;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bottom-tab host, used by a caller (no screen of the app extends it). */
public class BaseFragmentActivityTest extends AppTest {

    @Test
    public void callersTabsShowTheirFragments() {
        Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
        LinearLayout bar = tabs.findViewById(R.id.ll_tab);
        assertEquals(2, bar.getChildCount());
        assertEquals("调音", label(bar, 0).getText().toString());
        // The first tab's fragment is added at start, while the second one is not.
        assertTrue(tabs.tuner.isAdded() && !tabs.tuner.isHidden());
        assertFalse(tabs.mine.isAdded());
        assertEquals(Color.RED, label(bar, 0).getCurrentTextColor());
        assertEquals(Color.GRAY, label(bar, 1).getCurrentTextColor());
        // The selected tab shows its open icon and the other tab its close icon.
        assertEquals(R.mipmap.ding_open, icon(bar, 0));
        assertEquals(R.mipmap.people_close, icon(bar, 1));

        bar.getChildAt(1).performClick();
        // Idling lets the fragment transaction from the click run.
        shadowOf(getMainLooper()).idle();
        assertTrue(tabs.mine.isAdded() && !tabs.mine.isHidden());
        assertTrue(tabs.tuner.isHidden());
        assertEquals(Color.GRAY, label(bar, 0).getCurrentTextColor());
        assertEquals(Color.RED, label(bar, 1).getCurrentTextColor());
        assertEquals(R.mipmap.ding_close, icon(bar, 0));
        assertEquals(R.mipmap.people_open, icon(bar, 1));

        tabs.select(0);
        shadowOf(getMainLooper()).idle();
        assertTrue(!tabs.tuner.isHidden() && tabs.mine.isHidden());
    }

    private static TextView label(LinearLayout bar, int tab) {
        // Each tab is a LinearLayout with its icon at child 0 and its label at child 1.
        return (TextView) ((LinearLayout) bar.getChildAt(tab)).getChildAt(1);
    }

    private static int icon(LinearLayout bar, int tab) {
        return shadowOf(((ImageView) ((LinearLayout) bar.getChildAt(tab)).getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    /** A caller: two tabs, built in initView. */
    public static class Tabs extends BaseFragmentActivity {
        final Fragment tuner = new Fragment();
        final Fragment mine = new Fragment();

        @Override
        public void initSetting() {
        }

        @Override
        public void initView() {
            set(new Fragment[]{tuner, mine}, new String[]{"调音", "我的"},
                    new Integer[]{R.mipmap.ding_open, R.mipmap.people_open},
                    new Integer[]{R.mipmap.ding_close, R.mipmap.people_close}, Color.RED, Color.GRAY);
        }

        @Override
        public void initEvent() {
        }

        @Override
        public void initData() {
        }

        @Override
        public void onClick(View v) {
        }
    }
}
