/*
 * Checks SearchActivity's song search against api/list/songs. The test queries the same endpoint
 * itself to build the expected rows, so assertions follow whatever songs the backend holds.
 * History is seeded and inspected directly in the MusicGuitarTuner shared preferences under
 * search_history0, search_history1 and onward. It is then checked in the history list after
 * returning to the screen.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.bean.SearchResult;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Song search with recommended tags and history, and the history's five slots. */
public class SearchActivityTest extends AppTest {

    @Test
    public void searchOpensTheTunerAndKeepsHistory() {
        // History is written before setup so the screen starts with two entries.
        history("鸥鹭忘机", "关山月");
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity activity = controller.get();
        List<String> recommended = new ArrayList<>();
        // Expected recommended names are the songs with recommend = 1, in the backend's order.
        for (SearchResult.DataBean song : songs(" recommend = ?", "1")) {
            recommended.add(song.getName());
        }
        waitUntil(() -> titles(activity, R.id.rv_search).equals(recommended));

        String first = searchAndOpenFirst(controller, "流");
        // The opened song goes to the front, ahead of the seeded entries.
        assertEquals(List.of(first, "鸥鹭忘机", "关山月"), titles(activity, R.id.rv_search_history));
        row(activity, R.id.rv_search_history, 1).findViewById(R.id.iv_clear).performClick();
        waitUntil(() -> titles(activity, R.id.rv_search_history).equals(List.of(first, "关山月")));
        // Deleting row 1 shifts later entries down. Slot 1 then holds 关山月 and slot 2 is left as an
        // empty string rather than removed.
        assertEquals("关山月", prefs().getString("search_history1", null));
        assertEquals("", prefs().getString("search_history2", null));

        activity.findViewById(R.id.btn_clear).performClick();
        waitUntil(() -> activity.findViewById(R.id.ll_history).getVisibility() == View.GONE);
        assertEquals("", prefs().getString("search_history0", null));
    }

    @Test
    public void historyKeepsTheFiveLatest() {
        // All five slots are full, so the new search pushes out the oldest, 五.
        history("一", "二", "三", "四", "五");
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        String first = searchAndOpenFirst(controller, "广陵");
        assertEquals(List.of(first, "一", "二", "三", "四"), titles(controller.get(), R.id.rv_search_history));
    }

    /** Types, gets the results after the typing pause, opens the first, comes back and empties the box. */
    private String searchAndOpenFirst(ActivityController<SearchActivity> controller, String text) {
        SearchActivity activity = controller.get();
        // The same match the screen should make: names containing the text anywhere.
        List<SearchResult.DataBean> found = songs("name like ?", "%" + text + "%");
        List<String> expected = new ArrayList<>();
        for (SearchResult.DataBean song : found) {
            // Rows show the name and the vote joined by four spaces, a dash and four spaces.
            expected.add(song.getName() + "    -    " + song.getVote());
        }
        EditText search = activity.findViewById(R.id.et_search);
        search.setText(text);
        // At 1400 ms the typing pause has not run out and nothing is shown. The next 100 ms, 1500
        // ms in total, sets off the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_search_http)).getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitUntil(() -> titles(activity, R.id.rv_search_http).equals(expected));

        row(activity, R.id.rv_search_http, 0).performClick();
        Intent tuner = nextStarted();
        assertEquals(MainActivity.class.getName(), tuner.getComponent().getClassName());
        assertEquals(1, tuner.getIntExtra("mode", 0));
        assertEquals(found.get(0).getName(), ((SearchResult.DataBean) tuner.getSerializableExtra("DataBean")).getName());
        // Pausing and resuming plays the return from the tuner. The box is then emptied so the
        // history list shows.
        controller.pause().resume();
        search.setText("");
        waitUntil(() -> !titles(activity, R.id.rv_search_history).isEmpty());
        return found.get(0).getName();
    }

    private static View row(SearchActivity activity, int list, int position) {
        // The row must already be laid out. Callers reach it only after titles() has seen the list
        // bound.
        return ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles of the rows the list shows (none until it is laid out). */
    private static List<String> titles(SearchActivity activity, int list) {
        RecyclerView recyclerView = activity.findViewById(list);
        List<String> titles = new ArrayList<>();
        // Any position without a holder returns an empty list, so a partly laid-out list never
        // matches an expected one and the waits retry.
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                return new ArrayList<>();
            }
            titles.add(((TextView) holder.itemView.findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app().getSharedPreferences("MusicGuitarTuner", 0);
    }

    private void history(String... names) {
        for (int i = 0; i < names.length; i++) {
            // Each key is committed at once so the values are stored before the activity is built.
            prefs().edit().putString("search_history" + i, names[i]).commit();
        }
    }

    private List<SearchResult.DataBean> songs(String keyword, String value) {
        // keyword holds a condition with one ? and value the text for it, for example "name like
        // ?" with "%流%".
        String json = "{\"key_arr\":[{\"keyword\":\"" + keyword + "\",\"value\":\"" + value + "\"}]}";
        // Posts through the inherited helper and keeps only the parsed data list.
        return new Gson().fromJson(post("api/list/songs", json, null), SearchResult.class).getData();
    }
}
