/*
 * Checks the list screen CommonActivity for its "flag" values: 1 for recent activities, 2 for
 * recommended articles and 3 for the user's collections. Rows come ten to a page: a pull from the
 * top reloads the first page, and pushing past the last row asks for the next one. Rows are
 * compared with what listed, collected and collect read or write on the backend directly. Gestures
 * are replayed as MotionEvents, with the main looper advanced by idleFor between steps, and row()
 * scrolls a position into view before reading its holder.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.adapter.CollectAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activities / articles and my collections (CommonActivity). */
public class CommonActivityTest extends AppTest {

    @Test
    public void activitiesAndArticlesPageOnScrollRefreshOnPullAndOpenTheirDetail() {
        for (int flag = 1; flag <= 2; flag++) {
            // Read from the backend before the screen opens, to know how many rows paging must end
            // with.
            JsonArray all = listed(flag);
            CommonActivity screen = start(flag);
            RecyclerView list = screen.findViewById(R.id.rv_common);
            assertEquals(flag == 1 ? "近期活动" : "推荐文章", ((TextView) screen.findViewById(R.id.tv_title)).getText());
            // The first page holds 10, and a single further page must bring the rest, so the test
            // needs more than 10 and at most 20 rows of each type.
            waitUntil(() -> list.getAdapter().getItemCount() == 10);
            pull(screen.findViewById(R.id.srl_view));
            // A refresh replaces the rows instead of adding to them, so the count stays at 10.
            assertEquals(10, list.getAdapter().getItemCount());
            scrollToEnd(list);
            waitUntil(() -> list.getAdapter().getItemCount() == all.size());

            // The backend lists newest first, so its last element is the list's last row.
            JsonObject last = all.get(all.size() - 1).getAsJsonObject();
            View row = row(list, all.size() - 1);
            assertEquals(last.get("name").getAsString(), ((TextView) row.findViewById(R.id.tv_title)).getText());
            row.performClick();
            Intent detail = nextStarted();
            assertEquals(CommonDetailaActivity.class.getName(), detail.getComponent().getClassName());
            // The detail intent carries the list's flag and the row's id.
            assertEquals(flag, detail.getIntExtra("flag", 0));
            assertEquals(last.get("id").getAsInt(), detail.getIntExtra("id", 0));
        }
    }

    @Test
    public void collectionsReopenTheirPageAndTheIconTogglesTheCollection() {
        // The uid is needed to ask the backend whether the article is collected.
        int uid = login().getData().getId();
        CommonActivity screen = start(3);
        RecyclerView list = screen.findViewById(R.id.rv_common);
        assertEquals("我的收藏", ((TextView) screen.findViewById(R.id.tv_title)).getText());
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // newest first: the seed user collected activity 1, then article 14
        row(list, 0).performClick();
        Intent detail = nextStarted();
        // The row's own type (2, an article) becomes the flag, not the list's flag 3.
        assertEquals(2, detail.getIntExtra("flag", 0));
        assertEquals(14, detail.getIntExtra("id", 0));

        // Each click on this icon flips the collection on the backend and swaps the icon's
        // drawable, with a toast each time.
        ImageView icon = row(list, 0).findViewById(R.id.iv_collection);
        icon.performClick();
        waitUntil(() -> "已取消".equals(latestToast()));
        assertEquals(R.mipmap.icon_collection_cancel, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // collected returns the detail's data field as a string, here "false" after the cancel.
        assertEquals("false", collected(14, uid));
        icon.performClick();
        waitUntil(() -> "已收藏".equals(latestToast()));
        assertEquals(R.mipmap.icon_collection, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("true", collected(14, uid));
    }

    @Test
    public void aShortPageEndsPagingAndAFullPageAsksForTheNext() throws InterruptedException {
        String token = login().getData().getToken();
        CommonActivity screen = start(3);
        RecyclerView list = screen.findViewById(R.id.rv_common);
        // The seed user's two collections make a page shorter than 10.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // A third collection now exists on the backend, but the screen has not loaded it.
        collect(token, 2, 2);
        scrollToEnd(list);
        Thread.sleep(500); // time for a reply, had a page been asked for
        shadowOf(Looper.getMainLooper()).idle();
        // No page is asked for after a short page, so the third collection stays off the list.
        assertEquals(2, list.getAdapter().getItemCount());

        // Ids 3 to 9 add seven, giving 2 + 1 + 7 = 10 on the backend.
        for (int id = 3; id <= 9; id++) {
            collect(token, 2, id);
        }
        pull(screen.findViewById(R.id.srl_view));
        // The refresh brings a full first page of 10, which turns paging back on.
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        collect(token, 2, 10);
        scrollToEnd(list);
        // The 11th collection arrives as the only row of page two.
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
    }

    @Test
    public void aCollectionReopensThePageFlagThatSavedIt() {
        login();
        // Flag and id of each detail page opened; flag 5 shows that a flag other than 1 or 2 is
        // kept.
        int[][] flagAndId = {{1, 2}, {2, 15}, {5, 101}};
        for (int[] page : flagAndId) {
            CommonDetailaActivity detail = Robolectric.buildActivity(CommonDetailaActivity.class,
                    new Intent(app(), CommonDetailaActivity.class).putExtra("flag", page[0]).putExtra("id", page[1])).setup().get();
            detail.findViewById(R.id.iv_collection).performClick();
            waitUntil(() -> "已收藏".equals(latestToast()));
            // Drops the intents the detail page started, its permission request among them, so
            // nextStarted below sees only row clicks.
            shadowOf(app()).clearNextStartedActivities();
        }
        RecyclerView list = start(3).findViewById(R.id.rv_common);
        // The two seed collections plus the three just made.
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        for (int i = 0; i < flagAndId.length; i++) {
            row(list, i).performClick();
            Intent reopened = nextStarted();
            // Newest first, so row 0 is the last page saved: {5, 101}, then {2, 15}, then {1, 2}.
            int[] page = flagAndId[flagAndId.length - 1 - i];
            assertEquals(page[0], reopened.getIntExtra("flag", 0));
            assertEquals(page[1], reopened.getIntExtra("id", 0));
        }
    }

    @Test
    public void collectionsComeTenAPage() {
        String token = login().getData().getToken();
        // Ids 2 to 11 are ten new collections, twelve with the seed's two.
        for (int id = 2; id <= 11; id++) {
            collect(token, 2, id);
        }
        CommonActivity screen = start(3);
        RecyclerView list = screen.findViewById(R.id.rv_common);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        // Exactly 10 even though 12 exist, because the first page stops at ten.
        assertEquals(10, list.getAdapter().getItemCount());
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        // newest first: the seed's article 14 and activity 1 are the second page
        assertEquals(14, ((CollectAdapter) list.getAdapter()).list.get(10).getAct_id());
        assertEquals(1, ((CollectAdapter) list.getAdapter()).list.get(11).getAct_id());
    }

    @Test
    public void aFailedRequestIsToldStopsTheSpinnerAndItsPageComesLater() {
        JsonArray all = listed(1);
        CommonActivity screen = start(1);
        RecyclerView list = screen.findViewById(R.id.rv_common);
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        String backend = System.getProperty("backend.url");
        // Points requests at port 1 on the loopback address, so the next page request fails.
        System.setProperty("backend.url", "http://127.0.0.1:1");
        scrollToEnd(list);
        // The failure shows a toast.
        waitUntil(() -> latestToast() != null);
        System.setProperty("backend.url", backend);
        // The same gesture, after the URL is restored, loads the page that failed; the count
        // reaching the full size shows no page was skipped.
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == all.size());

        login();
        CommonActivity collections = start(3);
        waitUntil(() -> ((RecyclerView) collections.findViewById(R.id.rv_common)).getAdapter().getItemCount() == 2);
        System.setProperty("backend.url", "http://127.0.0.1:1");
        // Clears the earlier toast so the wait below sees only the refresh's failure.
        ShadowToast.reset();
        // pull() itself waits for the spinner to stop, so this passes only if a failed refresh
        // ends it.
        pull(collections.findViewById(R.id.srl_view));
        waitUntil(() -> latestToast() != null);
    }

    private CommonActivity start(int flag) {
        return Robolectric.buildActivity(CommonActivity.class,
                new Intent(app(), CommonActivity.class).putExtra("flag", flag)).setup().get();
    }

    /** What the backend lists for this type: all enabled rows, newest first. */
    private JsonArray listed(int type) {
        // Page 1 of up to 100 rows, ids descending, filtered by type and enable = 1, sent with no
        // token.
        String json = "{\"page\":1,\"row\":100,\"sort\":\"desc\",\"order_arr\":[\"id\"],\"key_arr\":["
                + "{\"keyword\":\"type = ?\",\"value\":\"" + type + "\"},{\"keyword\":\"enable = ?\",\"value\":\"1\"}]}";
        return new JsonParser().parse(post("api/list/activitys", json, null)).getAsJsonObject().getAsJsonArray("data");
    }

    private void collect(String token, int type, int actId) {
        // Collecting uses the user's token; type and act_id name the item.
        post("user/addcollection", "{\"act_id\":" + actId + ",\"type\":" + type + "}", token);
    }

    private String collected(int id, int uid) {
        return new JsonParser().parse(post("api/activitydetails", "{\"id\":" + id + ",\"uid\":" + uid + "}", null))
                .getAsJsonObject().get("data").getAsString();
    }

    private View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Lets a layout pass bind the holder; findViewHolderForAdapterPosition returns null for an
        // unbound position, and the line below would then throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** At the last row, a finger pushes the list up once more and lets go. */
    private void scrollToEnd(RecyclerView list) {
        // Scrolls first, so the list is at its end when the finger moves.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // Eleven moves from y 300 to 100 in 20 px steps, timed 10 to 210 ms after the down, push
        // the content up past its end.
        for (int y = 300; y >= 100; y -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 310 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // The finger lifts at 220 ms, after the last move at 210.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, 100, 0));
        // A full second, so any load the gesture starts is issued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger drags the list down from its top and lets go; then the list's reply is awaited. */
    private void pull(SwipeRefreshLayout layout) {
        ((RecyclerView) layout.findViewById(R.id.rv_common)).scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // Down near the top at y 10, then fourteen moves to y 400 in 30 px steps, each stamped y
        // ms after the down.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 10; y <= 400; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        // Gives the layout frames to enter refreshing after the release; the assert shows the drag
        // passed the trigger distance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(layout.isRefreshing());
        // The spinner's view animation does not run here; its end is what tells the listener.
        ReflectionHelpers.<Animation.AnimationListener>getField(layout, "mRefreshListener").onAnimationEnd(null);
        // The spinner stops once the reply, or its failure, has been handled.
        waitUntil(() -> !layout.isRefreshing());
    }
}
