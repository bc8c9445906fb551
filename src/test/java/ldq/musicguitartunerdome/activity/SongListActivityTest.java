/*
 * Checks the song list screen end to end by comparing what each category page's adapter holds with
 * the backend's answer to the same query. names() builds that query and rows() reads the adapter.
 * The first test reaches SongListActivity through PermissionActivity, then covers paging, pull to
 * refresh, the jump to the tuner and the search entry. Two shorter tests cover a page that has no
 * category and a list destroyed while its requests are still pending.
 */
package ldq.musicguitartunerdome.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.adapter.SongAdapter;
import ldq.musicguitartunerdome.bean.SearchResult;
import ldq.musicguitartunerdome.fragment.QuDiaoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Songs by category, paging, refresh, a row to the tuner, the way to search. */
public class SongListActivityTest extends AppTest {

    @Test
    public void categoriesPageRefreshAndOpenTheTuner() {
        // Granting these permissions in advance means PermissionActivity never has to ask and goes
        // straight on to its target.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The "type" extra of 2 picks the route to the song list, as the next assertion confirms.
        Robolectric.buildActivity(PermissionActivity.class,
                new Intent(app(), PermissionActivity.class).putExtra("type", 2)).setup();
        // One second of main-looper time lets any delayed start of the next activity run before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent list = nextStarted();
        assertEquals(SongListActivity.class.getName(), list.getComponent().getClassName());
        SongListActivity activity = Robolectric.buildActivity(SongListActivity.class, list).setup().get();

        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        // One fragment per category, each told its category by its "flag" argument.
        assertEquals(3, pages.size());
        for (Fragment page : pages) {
            // Only page 1 is expected right after start; page 2 must wait for a scroll.
            List<String> expected = names(page.getArguments().getInt("flag"), 1);
            waitUntil(() -> rows(page).equals(expected));
        }
        // category 1 has 13 songs: scrolling to the end of page 1 brings page 2
        Fragment first = pages.get(0);
        RecyclerView recyclerView = first.getView().findViewById(R.id.rv_song);
        List<String> page1 = names(1, 1);
        List<String> all = new ArrayList<>(page1);
        all.addAll(names(1, 2));
        assertEquals(13, all.size());
        // With 10 rows per page, position 9 is the last row of page 1, and reaching it loads page
        // 2: 10 + 3 = 13 rows.
        recyclerView.smoothScrollToPosition(9);
        // Two seconds of looper time let the smooth scroll finish and the load request go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil(() -> rows(first).equals(all));

        // a pull to refresh shows page 1 again, once
        ((SwipeRefreshLayout.OnRefreshListener) first).onRefresh();
        // A refresh replaces the 13 rows with page 1's 10 rather than adding them again.
        waitUntil(() -> rows(first).equals(page1));
        // The spinner must be off once the refresh has landed.
        assertEquals(false, ((SwipeRefreshLayout) first.getView().findViewById(R.id.srl_view)).isRefreshing());

        // Scrolling back to the top makes sure row 0 is laid out and has a view holder to click.
        recyclerView.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent tuner = nextStarted();
        assertEquals(MainActivity.class.getName(), tuner.getComponent().getClassName());
        // The tuner is opened in mode 1 with the tapped song attached.
        assertEquals(1, tuner.getIntExtra("mode", 0));
        SearchResult.DataBean bean = (SearchResult.DataBean) tuner.getSerializableExtra("DataBean");
        assertEquals(page1.get(0), bean.getName());
        // Checks that the nested seven-string data came through the Serializable extra, not just
        // the song name.
        assertEquals("d", bean.getSevenString().getName());

        // The search entry lives on the activity, not in a page.
        activity.findViewById(R.id.tv_search).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aPageWithoutCategoryTakesAPull() {
        // A bare host gives the fragment no arguments at all, so it has no "flag" category.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        QuDiaoFragment page = new QuDiaoFragment();
        // commitNow builds the fragment's view at once, so onRefresh and findViewById work on the
        // next lines.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Without a category, a refresh still has to end with the spinner off.
        page.onRefresh();
        assertFalse(((SwipeRefreshLayout) page.getView().findViewById(R.id.srl_view)).isRefreshing());
    }

    @Test
    public void repliesAfterLeavingTheListAreDropped() throws Exception {
        // Port 0 lets the system choose a free port.
        try (ServerSocket silent = new ServerSocket(0)) { // takes the requests, never answers
            System.setProperty("backend.url", "http://127.0.0.1:" + silent.getLocalPort());
            // The full lifecycle runs to destroy while the list's requests wait on the silent
            // socket.
            Robolectric.buildActivity(SongListActivity.class, new Intent(app(), SongListActivity.class)).setup().pause().stop().destroy();
        } // closed: the pending requests fail now
        // Running the clock for 1.5 s gives the failed requests time to come back after the screen
        // is gone. The test passes as long as nothing throws on them.
        long until = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > until);
    }

    /**
     * Reads the names in adapter order up to getItemCount, so the result can be compared directly
     * with names().
     */
    private static List<String> rows(Fragment page) {
        List<String> names = new ArrayList<>();
        SongAdapter adapter = (SongAdapter) ((RecyclerView) page.getView().findViewById(R.id.rv_song)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.list.get(i).getName());
        }
        return names;
    }

    /** One page of a category's names, straight from the backend. */
    private List<String> names(int classify, int page) {
        // The same query a page sends: `row` 10 per page, sorted by index descending, filtered on
        // `classify_id`.
        String json = "{\"page\":" + page + ",\"row\":10,\"sort\":\"desc\",\"order_arr\":[\"index\"],"
                + "\"key_arr\":[{\"keyword\":\" classify_id = ?\",\"value\":\"" + classify + "\"}]}";
        List<String> names = new ArrayList<>();
        for (SearchResult.DataBean bean : new Gson().fromJson(post("api/list/songs", json, null), SearchResult.class).getData()) {
            names.add(bean.getName());
        }
        return names;
    }
}
