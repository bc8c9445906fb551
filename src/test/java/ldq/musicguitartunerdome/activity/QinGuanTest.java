/*
 * Drives the guqin hall screens through Robolectric against the backend at server.url(): location
 * permission and geocoding on QinGuanActivity, city picking through LocationActivity, paging of
 * the near list, hall search with its history, a hall's detail page, and VideoActivity. Results
 * arrive asynchronously. Each test therefore alternates UI actions with the inherited waitUntil,
 * and uses idle() only to drain work already queued on the main looper. Some tests point the
 * backend.url system property at an address where requests fail, then set it back to server.url().
 * The order of those switches decides which requests fail.
 */
package ldq.musicguitartunerdome.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.HangzhouGeocoder;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.adapter.QinGuanSearchHistoryAdapter;
import ldq.musicguitartunerdome.util.SPUtils;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guqin halls near me, the hall search, a hall's page and its
 * photo / video viewer, against the backend stand-in's seed halls.
 */
public class QinGuanTest extends AppTest {
    /**
     * Alias for the per-permission grant result passed to onRequestPermissionsResult.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    /**
     * Both location permissions are granted and a last known network fix at 30.25, 120.15 is set
     * before the activity is built. The activity then has a position to geocode, and
     * HangzhouGeocoder resolves it to 杭州市.
     */
    @Test
    @Config(shadows = HangzhouGeocoder.class)
    public void hallsNearMeFollowTheLocationAndThePickedCity() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(120.15);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        QinGuanActivity a = Robolectric.buildActivity(QinGuanActivity.class, new Intent(app(), QinGuanActivity.class)).setup().get();
        // no city saved: the location permission dialog, answered yes
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The reply below reuses request code 2 so it reaches the branch that asked.
        assertEquals(2, asked.requestCode);
        // Robolectric shows no dialog, so the user's answer is delivered by calling the callback
        // directly, with both permissions granted.
        a.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{GRANTED, GRANTED});
        RecyclerView current = a.findViewById(R.id.rv_current);
        RecyclerView near = a.findViewById(R.id.rv_near);
        // Ten near rows mark the first page as bound. Only then are texts read, because texts()
        // sees attached rows only.
        waitUntil(() -> near.getChildCount() == 10);
        assertEquals("杭州市", text(a, R.id.tv_current_city));
        assertEquals(asList("西湖琴社", "浙派琴馆", "孤山琴舍", "钱塘琴馆", "灵隐琴社"), texts(current, R.id.tv_name));
        assertEquals("钧天坊琴馆", texts(near, R.id.tv_name).get(0));

        // the city picker: the shipped cities, each row but the first with its divider
        a.findViewById(R.id.tv_current_city).performClick();
        // The picker is opened with the current city as its "city" extra.
        Intent pick = nextStarted();
        assertEquals(LocationActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("杭州市", pick.getStringExtra("city"));
        // The picker is built from the exact intent the hall screen started, so it receives the
        // same extras.
        LocationActivity picker = Robolectric.buildActivity(LocationActivity.class, pick).setup().get();
        RecyclerView cities = picker.findViewById(R.id.rv_city);
        assertEquals("北京市", texts(cities, R.id.tv_title).get(0));
        assertEquals(View.INVISIBLE, cities.getChildAt(0).findViewById(R.id.v_line).getVisibility());
        // After scrolling 3000 px down, every attached row must show its divider. This holds only
        // once the first row has left the view.
        cities.scrollBy(0, 3000);
        for (int i = 0; i < cities.getChildCount(); i++) {
            assertEquals(View.VISIBLE, cities.getChildAt(i).findViewById(R.id.v_line).getVisibility());
        }
        ((EditText) picker.findViewById(R.id.et_search)).setText("苏州");
        // Drains the main looper so the filtered list is bound before its rows are read.
        idle();
        assertEquals(asList("苏州市"), texts(cities, R.id.tv_title));
        cities.getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between activities. The picker's result code and
        // intent are handed back here, keyed by the intent that started it.
        shadowOf(a).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("苏州市", text(a, R.id.tv_current_city));
        // The current list reloads for the new city asynchronously, so the test waits for its
        // three halls.
        waitUntil(() -> texts(current, R.id.tv_name).equals(asList("虞山琴社", "吴门琴馆", "拙政琴舍")));

        a.findViewById(R.id.tv_search).performClick();
        assertEquals(QinGuanSearchActivity.class.getName(), nextStarted().getComponent().getClassName());
        a.findViewById(R.id.iv_share).performClick();
        Intent share = nextStarted();
        assertEquals(FlutterShareActivity.class.getName(), share.getComponent().getClassName());
        // This screen shares with sid 5; the metronome test expects sid 1.
        assertEquals(5, share.getIntExtra("sid", -1));
        assertEquals(0, share.getIntExtra("mid", -1));
        a.findViewById(R.id.iv_rz).performClick();
        Intent info = nextStarted();
        assertEquals(CommonDetailaActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(10, info.getIntExtra("flag", 0));
        assertEquals(7, info.getIntExtra("id", 0));
    }

    /** Plays a geocoding service that knows only the province, and notes the thread it is asked on. */
    @Implements(Geocoder.class)
    public static class ProvinceGeocoder {
        /**
         * Set on whichever thread runs the lookup and read from the test thread. Being static, it
         * is cleared at the start of its test before being awaited.
         */
        static Thread askedOn;

        /**
         * Coordinates and maxResults are ignored. The single address carries a province but no
         * locality, so the screen ends up with no city.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            askedOn = Thread.currentThread();
            Address address = new Address(Locale.CHINA);
            address.setAdminArea("浙江省");
            return asList(address);
        }
    }

    @Test
    @Config(shadows = ProvinceGeocoder.class)
    public void aPlaceWithoutACityOpensNoPickerAndIsGeocodedOffTheMainThread() {
        // Clears the thread from any earlier lookup so the wait below sees only this test's call.
        ProvinceGeocoder.askedOn = null;
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        // A new Location has latitude and longitude 0, which is enough here because the geocoder
        // ignores them.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        QinGuanActivity a = Robolectric.buildActivity(QinGuanActivity.class, new Intent(app(), QinGuanActivity.class)).setup().get();
        // The answer carries no results at all. The test still expects the lookup and the near
        // list to go ahead.
        a.onRequestPermissionsResult(2, new String[0], new int[0]);
        waitUntil(() -> ProvinceGeocoder.askedOn != null);
        assertNotEquals(Looper.getMainLooper().getThread(), ProvinceGeocoder.askedOn);
        waitUntil(() -> ((RecyclerView) a.findViewById(R.id.rv_near)).getChildCount() == 10);
        // Earlier starts are dropped so the null check below sees only what the click launches.
        shadowOf(app()).clearNextStartedActivities();
        a.findViewById(R.id.tv_current_city).performClick();
        // With no city known, the city label shows this toast instead of opening the picker.
        assertEquals("获取位置失败，请开启权限", latestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void pagingStopsAfterAShortPage() {
        // Saving currentCity before the activity is built lets it load its lists without the
        // permission flow.
        SPUtils sp = new SPUtils(app(), 1);
        sp.put("currentCity", "杭州市");
        sp.commit();
        QinGuanActivity a = Robolectric.buildActivity(QinGuanActivity.class, new Intent(app(), QinGuanActivity.class)).setup().get();
        RecyclerView near = a.findViewById(R.id.rv_near);
        NestedScrollView scroll = a.findViewById(R.id.ns_view);
        waitUntil(() -> near.getChildCount() == 10);
        // page 2 fails first: it is asked for again at the next bottom
        System.setProperty("backend.url", "http://127.0.0.1:1");
        toBottom(scroll);
        // The toast marks the failed page 2 request.
        waitUntil(() -> latestToast() != null);
        System.setProperty("backend.url", server.url());
        // Scrolling to the top first makes the next toBottom a real scroll change. Scrolling to
        // the same offset again would report nothing.
        scroll.scrollTo(0, 0);
        toBottom(scroll);
        // 14 halls outside 杭州市: page 2 brings the last 4
        waitUntil(() -> near.getChildCount() == 14);
        assertEquals("拙政琴舍", texts(near, R.id.tv_name).get(13));

        // a further request would now fail and show its error
        ShadowToast.reset();
        System.setProperty("backend.url", "http://127.0.0.1:1");
        toBottom(scroll);
        // There is no result to wait for. The main looper is run 50 times with 20 ms sleeps, about
        // a second, giving any request time to fail and toast.
        for (int i = 0; i < 50; i++) {
            idle();
            sleep(20);
        }
        // Neither a toast nor a new item appears: after the 4-item page, shorter than the 10 of
        // page 1, no page 3 is asked for.
        assertNull(latestToast());
        assertEquals(14, near.getAdapter().getItemCount());
    }

    @Test
    public void hallSearchShowsRecommendedFindsByNameAndKeepsHistory() {
        ActivityController<QinGuanSearchActivity> c = Robolectric.buildActivity(QinGuanSearchActivity.class,
                new Intent(app(), QinGuanSearchActivity.class)).setup();
        QinGuanSearchActivity a = c.get();
        RecyclerView recommended = a.findViewById(R.id.rv_search);
        waitUntil(() -> recommended.getChildCount() == 4);
        // Four recommended halls, in the order the backend returns them.
        assertEquals(asList("钧天坊琴馆", "知音琴馆", "西湖琴社", "虞山琴社"), texts(recommended, R.id.tv_title));

        EditText box = a.findViewById(R.id.et_search);
        RecyclerView found = a.findViewById(R.id.rv_search_http);
        search(box, "琴舍");
        waitUntil(() -> found.getChildCount() == 4);
        // Result titles are the name, four spaces, a dash, four spaces, then the city.
        assertEquals(asList("清和琴舍    -    北京市", "栖云琴舍    -    北京市", "孤山琴舍    -    杭州市", "拙政琴舍    -    苏州市"),
                texts(found, R.id.tv_title));
        found.getChildAt(0).performClick();
        Intent detail = nextStarted();
        assertEquals(QinGuanDetatilActivity.class.getName(), detail.getComponent().getClassName());
        // The first 琴舍 result opens the detail page with its hall id, 4.
        assertEquals(4, detail.getIntExtra("id", 0));

        // back on the screen with an empty box: the search is in the history
        c.pause().resume();
        box.setText("");
        idle();
        RecyclerView history = a.findViewById(R.id.rv_search_history);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_history).getVisibility());
        // History keeps only the opened hall's name, without the city suffix.
        assertEquals(asList("清和琴舍"), texts(history, R.id.tv_title));
        history.getChildAt(0).performClick();
        assertEquals("清和琴舍", box.getText().toString());

        box.setText("");
        a.findViewById(R.id.btn_clear).performClick();
        idle();
        // The clear button empties the adapter and hides the history panel.
        assertEquals(0, history.getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.ll_history).getVisibility());
    }

    /**
     * Pressing Enter on an empty box must not fail. Dialing on a detail page whose load failed
     * must start nothing.
     */
    @Test
    public void enterBeforeTypingAndDialBeforeTheDetailDoNotCrash() {
        QinGuanSearchActivity search = Robolectric.buildActivity(QinGuanSearchActivity.class,
                new Intent(app(), QinGuanSearchActivity.class)).setup().get();
        EditText box = search.findViewById(R.id.et_search);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        // The backend is unreachable before the detail page is built, so its load fails and shows
        // a toast.
        System.setProperty("backend.url", "http://127.0.0.1:1");
        QinGuanDetatilActivity detail = Robolectric.buildActivity(QinGuanDetatilActivity.class,
                new Intent(app(), QinGuanDetatilActivity.class).putExtra("id", 3)).setup().get();
        waitUntil(() -> latestToast() != null);
        detail.findViewById(R.id.iv_dial).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void historyKeepsTheFiveMostRecentSearches() {
        ActivityController<QinGuanSearchActivity> c = Robolectric.buildActivity(QinGuanSearchActivity.class,
                new Intent(app(), QinGuanSearchActivity.class)).setup();
        QinGuanSearchActivity a = c.get();
        RecyclerView found = a.findViewById(R.id.rv_search_http);
        search(a.findViewById(R.id.et_search), "琴");
        // The test needs at least six attached results for '琴' so that six distinct halls can be
        // opened.
        waitUntil(() -> found.getChildCount() >= 6);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Each name is put at the front, so opened ends newest first. Splitting on a space
            // keeps the name before the city suffix.
            opened.add(0, ((TextView) found.getChildAt(i).findViewById(R.id.tv_title)).getText().toString().split(" ")[0]);
            found.getChildAt(i).performClick();
        }
        c.pause().resume();
        a.<EditText>findViewById(R.id.et_search).setText("");
        idle();
        RecyclerView history = a.findViewById(R.id.rv_search_history);
        // The adapter's list holds every item, not only attached rows. It must equal the five
        // newest, so the first hall opened has been dropped.
        assertEquals(opened.subList(0, 5), ((QinGuanSearchHistoryAdapter) history.getAdapter()).list);
    }

    @Test
    public void hallDetailShowsTheHallAndDials() {
        // With no id extra, the detail page shows 参数错误 and loads nothing.
        Robolectric.buildActivity(QinGuanDetatilActivity.class, new Intent(app(), QinGuanDetatilActivity.class)).setup();
        assertEquals("参数错误", latestToast());

        QinGuanDetatilActivity a = Robolectric.buildActivity(QinGuanDetatilActivity.class,
                new Intent(app(), QinGuanDetatilActivity.class).putExtra("id", 3)).setup().get();
        waitUntil(() -> "知音琴馆".equals(text(a, R.id.tv_title)));
        assertEquals("营业时间：09:00-21:00", text(a, R.id.tv_time));
        assertEquals("联系电话：010-64010003", text(a, R.id.tv_mobile));
        assertEquals("地址：北京市北京市朝阳区建国路", text(a, R.id.tv_address));
        assertEquals(View.VISIBLE, a.findViewById(R.id.certified).getVisibility());
        // level 3: three stars
        int[] stars = {R.id.iv_level1, R.id.iv_level2, R.id.iv_level3, R.id.iv_level4, R.id.iv_level5};
        for (int i = 0; i < 5; i++) {
            ImageView star = a.findViewById(stars[i]);
            // A star counts as lit only if its drawable was created from R.mipmap.stars. For level
            // 3, stars 1 to 3 are lit and 4 to 5 are not.
            assertEquals(i < 3, star.getDrawable() != null
                    && shadowOf(star.getDrawable()).getCreatedFromResId() == R.mipmap.stars);
        }
        // three tags, two photos, two videos
        int[] tags = {R.id.iv_rz, R.id.iv_ds, R.id.iv_jy, R.id.iv_aj, R.id.iv_sc};
        for (int i = 0; i < 5; i++) {
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, a.findViewById(tags[i]).getVisibility());
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_photo_2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_photo_2).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_video2).getVisibility());

        a.findViewById(R.id.iv_photo_2).performClick();
        Intent photo = nextStarted();
        assertEquals(VideoActivity.class.getName(), photo.getComponent().getClassName());
        // Photo links are built on server.url(), while video links are absolute. VideoActivity
        // takes type 2 for a photo and 1 for a video, as the viewer test shows.
        assertEquals(server.url() + "/img/photo_3_2.png", photo.getStringExtra("url"));
        assertEquals(2, photo.getIntExtra("type", 0));
        a.findViewById(R.id.iv_video_1).performClick();
        Intent video = nextStarted();
        assertEquals("https://video.example/halls/3_1.mp4", video.getStringExtra("url"));
        assertEquals(1, video.getIntExtra("type", 0));

        a.findViewById(R.id.iv_dial).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tel: URI carries the number without the label text shown in tv_mobile.
        assertEquals("tel:010-64010003", dial.getDataString());
        // the backend counted the call to this hall (type 3, action 5)
        waitUntil(() -> !ShadowLog.getLogsForTag("QinGuanDetatilActivity:").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("QinGuanDetatilActivity:").get(0).msg.contains("\"data\":1"));
        assertTrue(post("api/appaction", "{\"type\":3,\"id\":3,\"action\":5}", null).contains("\"data\":2"));
    }

    @Test
    public void viewerPlaysAVideoAndShowsAPhoto() {
        String url = "https://video.example/halls/3_1.mp4";
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class,
                new Intent(app(), VideoActivity.class).putExtra("url", url).putExtra("type", 1)).setup().get();
        assertEquals(View.VISIBLE, player.findViewById(R.id.rl_video).getVisibility());
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(url, video.getVideoURIString());
        // START means the player began playback of the given URI on creation.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        VideoActivity viewer = Robolectric.buildActivity(VideoActivity.class, new Intent(app(), VideoActivity.class)
                .putExtra("url", server.url() + "/img/photo_3_1.png").putExtra("type", 2)).setup().get();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ll_picture).getVisibility());
        // The banner's first child holds the pages. The test waits for one page whose image has
        // loaded before clicking it.
        ViewGroup pages = (ViewGroup) ((ViewGroup) viewer.findViewById(R.id.banner)).getChildAt(0);
        waitUntil(() -> pages.getChildCount() == 1 && ((ImageView) pages.getChildAt(0)).getDrawable() != null);
        pages.getChildAt(0).performClick();
        // Tapping the photo closes the viewer.
        assertTrue(viewer.isFinishing());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the shown rows, top to bottom. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        // Only attached children are read, so rows scrolled off screen or not yet laid out are
        // missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** Types the text and presses Enter. */
    private static void search(EditText box, String text) {
        box.setText(text);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static void toBottom(NestedScrollView scroll) {
        idle();
        // Idles first so pending layout settles, then scrolls to the largest offset: child height
        // minus viewport height. For example, 3000 px of content in a 1000 px view scrolls to
        // 2000.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
    }

    private static void idle() {
        // Runs only main-looper tasks already due. Background work is not awaited here, which is
        // why waitUntil is used for network results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of letting it continue early.
            throw new AssertionError(e);
        }
    }
}
