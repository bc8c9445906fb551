/*
 * Checks PageRouter by acting as a Flutter page: a real container activity is set up, Dart sends
 * boost "openPage" URLs through its messenger, and each test reads the intent Robolectric recorded
 * as started. Each row of the route table gives a URL, the screen it must open and the extras that
 * screen must get. The song test follows how a double-encoded link becomes a
 * SearchResult.DataBean. The rejection test shows that a route without a required value, or with
 * an unknown name, answers false and starts nothing.
 */
package ldq.musicguitartunerdome;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ldq.musicguitartunerdome.activity.CommonActivity;
import ldq.musicguitartunerdome.activity.CommonDetailaActivity;
import ldq.musicguitartunerdome.activity.FingeringActivity;
import ldq.musicguitartunerdome.activity.FlutterAllAlbumActivity;
import ldq.musicguitartunerdome.activity.FlutterAllCourseActivity;
import ldq.musicguitartunerdome.activity.FlutterBuyActivity;
import ldq.musicguitartunerdome.activity.FlutterCourseActivity;
import ldq.musicguitartunerdome.activity.FlutterPageActivity;
import ldq.musicguitartunerdome.activity.HomeActivity;
import ldq.musicguitartunerdome.activity.PayActivity;
import ldq.musicguitartunerdome.activity.PermissionActivity;
import ldq.musicguitartunerdome.activity.QinGuanActivity;
import ldq.musicguitartunerdome.activity.QinGuanDetatilActivity;
import ldq.musicguitartunerdome.activity.RhythmActivity;
import ldq.musicguitartunerdome.activity.TrainingActivity;
import ldq.musicguitartunerdome.activity.VideoCloudActivity;
import ldq.musicguitartunerdome.bean.SearchResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A Flutter page's open request (FlutterBoost "openPage") reaches PageRouter's routes. */
public class PageRouterTest extends AppTest {
    /**
     * Rebuilt before every test in openAFlutterPage.
     */
    private Dart dart;

    @Before
    public void openAFlutterPage() {
        // setup() runs the activity's lifecycle up to resume, so its boost view and messenger
        // exist before Dart attaches.
        FlutterAllAlbumActivity page = Robolectric.buildActivity(FlutterAllAlbumActivity.class).setup().get();
        // The method channel name "none" is never called here, and no event channel is listened
        // to; only openPage on the boost channel is used.
        dart = new Dart(page.getBoostFlutterView(), "none", null);
    }

    @Test
    public void eachRouteOpensItsScreenWithItsExtras() {
        // Expected values are compared with equals, so types matter: id 9 must arrive as an int,
        // while buyType "2" and isFullScreen "true" stay strings.
        Object[][] routes = {
                {"gf://indexPage", HomeActivity.class},
                {"gn://violinShopList", QinGuanActivity.class},
                {"flutterbus://oldEight?id=3&index=2&from=home", FlutterPageActivity.class, "id", 3, "index", 2, "from", "home"},
                {"flutterbus://allAlbum?id=5", FlutterAllAlbumActivity.class, "id", 5},
                {"gf://buy?id=9&title=古琴入门&buyType=2", FlutterBuyActivity.class, "id", 9, "title", "古琴入门", "buyType", "2"},
                {"mc://showRecharge", PayActivity.class},
                {"gn://earPractice", TrainingActivity.class},
                {"gn://guideList", FingeringActivity.class},
                {"gn://songTunerList", PermissionActivity.class, "type", 2},
                {"gn://metronomeView", RhythmActivity.class},
                {"gn://articleList", CommonActivity.class, "flag", 2},
                {"gn://activityList", CommonActivity.class, "flag", 1},
                {"gn://violinShopDetail?id=4", QinGuanDetatilActivity.class, "id", 4},
                {"gn://webviewer?id=8&mode=6&action_type=2&title=会员&url=http://h.example/vip&description=d&thumbnail=t",
                        CommonDetailaActivity.class, "flag", 17, "id", 8, "title", "会员", "adUrl", "http://h.example/vip",
                        "detail", 0, "action", 2, "description", "d", "thumbnail", "t"},
                {"gn://webviewer?id=6&mode=1", CommonDetailaActivity.class, "flag", 1, "detail", 1, "action", 1},
                {"flutterbus://course?id=2&index=1&from=list", FlutterCourseActivity.class, "id", 2, "index", 1, "from", "list"},
                {"gn://playVideo?title=%E5%8F%A4%E7%90%B4%201&url=http%3A%2F%2Fv.example%2F1.mp4&isFullScreen=true",
                        VideoCloudActivity.class, "title", "古琴 1", "videoURL", "http://v.example/1.mp4", "isFullScreen", "true"},
                {"flutterbus://allCourse?id=6", FlutterAllCourseActivity.class, "id", 6},
        };
        for (Object[] route : routes) {
            String url = (String) route[0];
            // openPage returns Dart's answer field as soon as dartInvoke returns, so the check
            // depends on the native reply coming back within that call.
            assertTrue(url, dart.openPage(url));
            // getNextStartedActivity removes the intent it returns, so each row sees only the
            // start its own URL caused.
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertEquals(url, ((Class<?>) route[1]).getName(), started.getComponent().getClassName());
            Bundle extras = started.getExtras();
            for (int i = 2; i < route.length; i += 2) {
                // Pairs start at index 2 (key) and 3 (value), so a row with only a URL and a class
                // checks no extras.
                assertEquals(url + " " + route[i], route[i + 1], extras.get((String) route[i]));
            }
        }
    }

    @Test
    public void oldEightDetailBuildsTheSongFromItsStrings() throws Exception {
        // songUrl(7) carries all seven strings, the case the router accepts.
        assertTrue(dart.openPage(songUrl(7)));
        Intent started = nextStarted();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("type", 0));
        // standard_value reaches the tuner screen as the string "440", not a number.
        assertEquals("440", started.getStringExtra("standardValue"));
        assertEquals("http://v.example/jiukuang.mp4", started.getStringExtra("videoURL"));
        SearchResult.DataBean song = (SearchResult.DataBean) started.getSerializableExtra("DataBean");
        // The link's name ends up in tune and describe in vote, so name is left empty.
        assertEquals("", song.getName());
        assertEquals("酒狂", song.getTune());
        assertEquals("正调 慢角", song.getVote());
        SearchResult.DataBean.OneStringBean one = song.getOneString();
        SearchResult.DataBean.SevenStringBean seven = song.getSevenString();
        // From songUrl: string 1 is {base 1, name C, power -2} and string 7 is {base 7, name d,
        // power 3}.
        assertEquals("1 C -2 | 7 d 3", one.getBase() + " " + one.getName() + " " + one.getPower()
                + " | " + seven.getBase() + " " + seven.getName() + " " + seven.getPower());
        // The middle strings take names[1..5] from songUrl, each with power 0.
        assertEquals("D F G A c", song.getTwoString().getName() + " " + song.getThreeString().getName() + " "
                + song.getFourString().getName() + " " + song.getFiveString().getName() + " " + song.getSixString().getName());
    }

    @Test
    public void aRouteMissingWhatItNeedsOpensNothing() throws Exception {
        // In order: no id, no id, no id, no id, no id, only six strings, and a route name the
        // router does not know.
        String[] urls = {
                "flutterbus://allAlbum", "gf://buy?title=t&buyType=1", "gn://violinShopDetail",
                "gn://webviewer?mode=3&url=http://h.example/a", "flutterbus://allCourse?from=x",
                songUrl(6),  // the seventh string is missing
                "gn://unknownPage?id=1",
        };
        for (String url : urls) {
            assertFalse(url, dart.openPage(url));
            // A null here also shows that the shadow's queue holds no leftover start for the next
            // URL.
            assertNull(url, shadowOf(app()).getNextStartedActivity());
        }
        // the list pages' id and index are optional
        assertTrue(dart.openPage("flutterbus://course?from=x"));
        // The default -1 separates a missing extra from an id that defaults to 0 when the link
        // leaves it out.
        assertEquals(0, shadowOf(app()).getNextStartedActivity().getIntExtra("id", -1));
    }

    /** The old-eight song link as the Flutter page builds it, with its first n strings (values encoded twice). */
    private static String songUrl(int strings) throws UnsupportedEncodingException {
        // Key order matches the strings' order, so songUrl(n) always drops the strings from the
        // end.
        String[] keys = {"OneString", "TwoString", "ThreeString", "FourString", "FiveString", "SixString", "SevenString"};
        String[] names = {"C", "D", "F", "G", "A", "c", "d"};
        StringBuilder url = new StringBuilder("gn://oldEightDetail?name=" + enc("酒狂") + "&describe=" + enc("正调 慢角"));
        for (int i = 0; i < strings; i++) {
            // For i = 0 this gives {"base":1,"name":"C","power":-2}; i = 6 gives power 3, and
            // every other string gets 0.
            String json = "{\"base\":" + (i + 1) + ",\"name\":\"" + names[i] + "\",\"power\":" + (i == 0 ? -2 : i == 6 ? 3 : 0) + "}";
            // Encoded twice, so "{" becomes %7B and then %257B, and the router has to decode twice
            // to reach the JSON.
            url.append('&').append(keys[i]).append('=').append(enc(enc(json)));
        }
        // video_url is encoded once and standard_value is left plain, unlike the string values.
        return url.append("&video_url=").append(enc("http://v.example/jiukuang.mp4")).append("&standard_value=440").toString();
    }

    private static String enc(String s) throws UnsupportedEncodingException {
        // Form encoding turns a space into "+", so "正调 慢角" travels with a plus that the router
        // must decode back to a space.
        return URLEncoder.encode(s, "UTF-8");
    }
}
