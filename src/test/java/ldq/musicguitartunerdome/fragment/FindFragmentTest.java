/*
 * Hosts FindFragment in a bare FragmentActivity and compares what it shows with the backend's own
 * replies, which are fetched again through post. The first test splits the two lists by activity
 * type, walks the self-turning carousel page by page clicking the visible picture, and taps each
 * shortcut. The second test points the backend at a local server that answers errors, and checks
 * that a refresh leaves the shown carousel clickable. Replies arrive while the test waits, so the
 * checks poll with waitUntil.
 */
package ldq.musicguitartunerdome.fragment;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.CommonActivity;
import ldq.musicguitartunerdome.activity.CommonDetailaActivity;
import ldq.musicguitartunerdome.activity.FingeringActivity;
import ldq.musicguitartunerdome.activity.QinGuanActivity;
import ldq.musicguitartunerdome.adapter.FindAdapter;
import ldq.musicguitartunerdome.bean.FindResult;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The discover screen, hosted by a caller (nothing in the app hosts it). */
public class FindFragmentTest extends AppTest {

    @Test
    public void carouselListsAndShortcuts() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FindFragment find = new FindFragment();
        // commitNow adds the fragment at once, so getView is ready on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, find).commitNow();
        View view = find.getView();
        RecyclerView recommended = view.findViewById(R.id.rv_recommend);
        RecyclerView activities = view.findViewById(R.id.rv_activity);
        assertEquals(List.of(0, 0, 0), ids(activities)); // placeholders until the reply
        List<Integer> type1 = new ArrayList<>();
        List<Integer> type2 = new ArrayList<>();
        // Rows of type 1 belong in the activity list and every other type in the recommended list,
        // in reply order.
        for (JsonElement row : data("api/activitylist", "{\"row\":0}")) {
            JsonObject item = row.getAsJsonObject();
            (item.get("type").getAsInt() == 1 ? type1 : type2).add(item.get("id").getAsInt());
        }
        waitUntil(() -> ids(recommended).equals(type2) && ids(activities).equals(type1));

        // the carousel turns by itself; a content picture opens its detail, a link its URL
        JsonArray carousels = data("api/list/carousels", "{\"sort\":\"desc\",\"order_arr\":[\"index\"],"
                + "\"key_arr\":[{\"keyword\":\"type = ?\",\"value\":\"2\"}]}");
        // The carousel's ViewPager is the banner's first child.
        ViewPager pager = (ViewPager) ((ViewGroup) view.findViewById(R.id.banner)).getChildAt(0);
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == carousels.size());
        for (int page = 0; page < carousels.size(); page++) {
            JsonObject carousel = carousels.get(page).getAsJsonObject();
            // A final copy of page for the lambda.
            int current = page;
            // Each round moves the looper 50 ms and runs one scroll step; the page has settled
            // when the current item matches and the scroll offset equals page times width, for
            // example 960 for page 2 at width 480.
            waitUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                pager.computeScroll(); // the scroll step of a drawn frame (nothing draws here)
                return pager.getCurrentItem() == current && pager.getScrollX() == current * pager.getWidth();
            });
            // The visible page is the child whose left edge equals the scroll offset.
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                    pager.getChildAt(i).performClick();
                }
            }
            Intent opened = nextStarted();
            // action_type 1 opens the detail screen with flag 3, the id and the title; any other
            // type opens the url with ACTION_VIEW.
            if (carousel.get("action_type").getAsInt() == 1) {
                assertEquals(CommonDetailaActivity.class.getName(), opened.getComponent().getClassName());
                assertEquals(3, opened.getIntExtra("flag", 0));
                assertEquals(carousel.get("id").getAsInt(), opened.getIntExtra("id", 0));
                assertEquals(carousel.get("title").getAsString(), opened.getStringExtra("title"));
            } else {
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals(carousel.get("url").getAsString(), opened.getDataString());
            }
        }

        view.findViewById(R.id.tv_qinguan).performClick();
        assertEquals(QinGuanActivity.class.getName(), nextStarted().getComponent().getClassName());
        view.findViewById(R.id.tv_fingering).performClick();
        assertEquals(FingeringActivity.class.getName(), nextStarted().getComponent().getClassName());
        view.findViewById(R.id.tv_recommend).performClick();
        Intent articles = nextStarted();
        assertEquals(CommonActivity.class.getName(), articles.getComponent().getClassName());
        assertEquals(2, articles.getIntExtra("flag", 0));
        view.findViewById(R.id.tv_activity).performClick();
        // The activity shortcut opens a list with flag 1.
        assertEquals(1, nextStarted().getIntExtra("flag", 0));
        view.findViewById(R.id.tv_shop).performClick();
        assertEquals("https://shop.example/", nextStarted().getDataString());
    }

    @Test
    public void aRefreshThatGetsAnErrorKeepsTheShownPicturesClickable() throws IOException {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FindFragment find = new FindFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, find).commitNow();
        ViewPager pager = (ViewPager) ((ViewGroup) find.getView().findViewById(R.id.banner)).getChildAt(0);
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        int first = data("api/list/carousels", "{\"sort\":\"desc\",\"order_arr\":[\"index\"],"
                + "\"key_arr\":[{\"keyword\":\"type = ?\",\"value\":\"2\"}]}").get(0).getAsJsonObject().get("id").getAsInt();

        // a backend that answers every request with an error
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system choose a free port. Each request is answered with 200 and an
        // error body, and counted once the reply is sent.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "{\"error_code\":1,\"error_msg\":\"系统维护中\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            asked.incrementAndGet();
        });
        failing.start();
        // With backend.url pointing at this server, the refresh's requests come here.
        System.setProperty("backend.url", "http://127.0.0.1:" + failing.getAddress().getPort());
        find.onRefresh();
        // The refresh makes two requests; the extra 500 ms lets their error replies be handled
        // before the server stops.
        waitUntil(() -> asked.get() == 2);
        long until = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > until);
        failing.stop(0);

        // Back to page 0 without animation: the click must still open the first carousel from
        // before the refresh.
        pager.setCurrentItem(0, false);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                pager.getChildAt(i).performClick();
            }
        }
        Intent opened = nextStarted();
        assertEquals(first, opened.getIntExtra("id", 0));
    }

    private JsonArray data(String path, String json) {
        return new JsonParser().parse(post(path, json, null)).getAsJsonObject().getAsJsonArray("data");
    }

    private static List<Integer> ids(RecyclerView list) {
        List<Integer> ids = new ArrayList<>();
        // Reads the adapter's list field directly, in display order.
        for (FindResult.DataBean bean : ((FindAdapter) list.getAdapter()).list) {
            ids.add(bean.getId());
        }
        return ids;
    }
}
