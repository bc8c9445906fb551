/*
 * Tests the Flutter container activities by playing their Dart side. Dart wraps a page's Flutter
 * view with its native-call channel and event channel: shown exposes the page that was opened,
 * events holds what was sent back, and call() invokes a native method the way Dart would. Each
 * page test checks the opened page name and params and then runs the shared flows:
 * logsInAndRecharges for login and recharge results, and sharesAndCounts for the share sheet,
 * WeChat's answer and the backend's share count. Results from started screens are fed back with
 * receiveResult, so each flow depends on the order in which intents were started.
 */
package ldq.musicguitartunerdome.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.taobao.idlefish.flutterboost.containers.BoostFlutterActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.Dart;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.WeChat;
import ldq.musicguitartunerdome.bean.UserResult;
import ldq.musicguitartunerdome.util.SPUtils;
import ldq.musicguitartunerdome.wxapi.WXEntryActivity;
import ldq.musicguitartunerdome.wxapi.WXPayEntryActivity;

import static android.os.Looper.getMainLooper;
import static ldq.musicguitartunerdome.Dart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Flutter containers, each with a test playing its Dart page. */
public class FlutterContainersTest extends AppTest {
    /**
     * Counts the api/appaction probes this test has made so far. JUnit builds a new instance for
     * each test, so the count starts at zero every time.
     */
    private int probes;

    @Test
    public void oldEightPageLogsInRechargesAndShares() {
        FlutterPageActivity page = Robolectric.buildActivity(FlutterPageActivity.class, new Intent(app(), FlutterPageActivity.class)
                .putExtra("id", 3).putExtra("index", 2).putExtra("from", "home")).setup().get();
        Dart dart = new Dart(page.getBoostFlutterView(), "com.guidedow.app/native_get_oldeigth", "com.guidedow.app/native_post_oldeigth");
        assertEquals("flutterbus://oldEight", dart.shown.get("pageName"));

        logsInAndRecharges(page, dart);
        // The page id passed here matches the id extra given to this page, because the share count
        // is looked up per page.
        sharesAndCounts(dart, 3);

        // a page whose session expired: the user is dropped before the login screen opens
        new SPUtils(app(), 2).put("success_date", "2024-05-01");
        new SPUtils(app(), 2).commit();
        // Called with no arguments. The asserts below require the stored token and success_date to
        // be cleared and the login screen to be started with request code 1.
        dart.call("mc://beNeedLogin", null);
        assertEquals("", new SPUtils(app(), 0).get("token", ""));
        assertEquals("", new SPUtils(app(), 2).get("success_date", ""));
        startedForResult(page, LoginActivity.class, 1);
    }

    @Test
    public void coursePageLogsInRechargesAndShares() {
        // Logging in before the page is built is what puts uid and token into its params.
        UserResult user = login();
        FlutterCourseActivity page = Robolectric.buildActivity(FlutterCourseActivity.class, new Intent(app(), FlutterCourseActivity.class)
                .putExtra("id", 2).putExtra("index", 1).putExtra("from", "list")).setup().get();
        Dart dart = new Dart(page.getBoostFlutterView(), "com.guidedow.app/native_get_course", "com.guidedow.app/native_post_course");
        assertEquals("flutterbus://course", dart.shown.get("pageName"));
        // The params merge the intent extras with the stored user and the fixed device value
        // "android".
        assertEquals(args("id", 2, "index", 1, "from", "list", "uid", user.getData().getId(),
                "token", user.getData().getToken(), "device", "android"), dart.shown.get("params"));

        logsInAndRecharges(page, dart);
        sharesAndCounts(dart, 2);
    }

    @Test
    public void buyPagePaysWithWeChatAndAlipay() {
        login();
        FlutterBuyActivity page = Robolectric.buildActivity(FlutterBuyActivity.class, new Intent(app(), FlutterBuyActivity.class)
                .putExtra("id", 9).putExtra("title", "古琴入门").putExtra("buyType", "2")).setup().get();
        Dart dart = new Dart(page.getBoostFlutterView(), "com.guidedow.app/native_get_buy", "com.guidedow.app/native_post_buy");
        assertEquals("gf://buy", dart.shown.get("pageName"));
        assertEquals("古琴入门", ((Map<?, ?>) dart.shown.get("params")).get("title"));

        // the page's order in WeChat's terms; WeChat answers the PayReq on its pay screen
        dart.call("mc://needWxPay", "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"wx2024\","
                + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}");
        // The reply's prepayId matches the prepayid of the order sent above.
        PayResp paid = new PayResp();
        paid.prepayId = "wx2024";
        paid.errCode = PayResp.ErrCode.ERR_OK;
        WeChat.replies(WXPayEntryActivity.class, paid);
        // A successful WeChat payment on this page is reported as status=0, unlike the recharge
        // flow's status=1.
        waitUntil(() -> "ec://coursePayResult?status=0".equals(last(dart)));

        // Alipay (unpaid here: 6001) is reported as WeChat's cancel code
        dart.call("mc://needAliPay", "app_id=2021&biz_content=%7B%7D&sign=s");
        waitUntil(() -> "ec://coursePayResult?status=-2".equals(last(dart)));

        // login() runs again inside the flow, so a page that is already logged in still goes
        // through the needLogin and recharge sequence.
        logsInAndRecharges(page, dart);
    }

    @Test
    public void aRechargeBeforeThePageListensIsNotSent() {
        login();
        Object[][] pages = {
                {FlutterPageActivity.class, "com.guidedow.app/native_get_oldeigth"},
                {FlutterCourseActivity.class, "com.guidedow.app/native_get_course"},
                {FlutterBuyActivity.class, "com.guidedow.app/native_get_buy"},
        };
        for (Object[] p : pages) {
            @SuppressWarnings("unchecked")
            Class<? extends BoostFlutterActivity> type = (Class<? extends BoostFlutterActivity>) p[0];
            BoostFlutterActivity page = Robolectric.buildActivity(type, new Intent(app(), type)).setup().get();
            // The event channel is null, so nothing listens for events. The recharge still opens
            // PayActivity with request code 2.
            new Dart(page.getBoostFlutterView(), (String) p[1], null).call("mc://showRecharge", null);
            // The result is delivered with no listener present; the test passes as long as
            // delivery does not throw.
            shadowOf(page).receiveResult(startedForResult(page, PayActivity.class, 2), Activity.RESULT_OK, new Intent());
        }
    }

    @Test
    public void albumAndCourseListsShowTheirContainers() {
        UserResult user = login();
        Object[][] containers = {
                {FlutterAllAlbumActivity.class, "flutterbus://allAlbum"},
                {FlutterAllCourseActivity.class, "flutterbus://allCourse"},
        };
        for (Object[] c : containers) {
            @SuppressWarnings("unchecked")
            Class<? extends BoostFlutterActivity> type = (Class<? extends BoostFlutterActivity>) c[0];
            BoostFlutterActivity page = Robolectric.buildActivity(type, new Intent(app(), type).putExtra("id", 5)).setup().get();
            // "none" is passed as the call channel because this test makes no calls.
            Dart dart = new Dart(page.getBoostFlutterView(), "none", null);
            assertEquals(c[1], dart.shown.get("pageName"));
            assertEquals(args("id", 5, "uid", user.getData().getId(), "token", user.getData().getToken(), "device", "android"),
                    dart.shown.get("params"));
        }
    }

    @Test
    public void mainFlutterActivityShowsItsRouteAndSendsTheUser() {
        UserResult user = login();
        ActivityController<MainFlutterActivity> controller = Robolectric.buildActivity(MainFlutterActivity.class,
                new Intent(app(), MainFlutterActivity.class).putExtra("route", "flutterbus://oldEight")).setup();
        MainFlutterActivity screen = controller.get();
        View container = screen.findViewById(R.id.container);
        assertEquals(View.INVISIBLE, container.getVisibility());
        // Advances the main looper's clock by one second, which runs the delayed step that shows
        // the container.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("flutterbus://oldEight", ((TextView) ((ViewGroup) screen.flutterView).getChildAt(0)).getText().toString());

        // Dart's handler gets the call that waited for it
        MethodCall[] got = new MethodCall[1];
        ((io.flutter.plugin.common.BinaryMessenger) screen.flutterView).setDartHandler("flutterbus://oldEight",
                (call, result) -> got[0] = call);
        // got is set without any further looper idling, so the call that was waiting reaches the
        // handler as soon as it registers.
        assertEquals("flutterbus://oldEight", got[0].method);
        // Here uid arrives as a string, while the page params carry it as a number.
        assertEquals(args("token", user.getData().getToken(), "uid", String.valueOf(user.getData().getId()), "device", "android"),
                got[0].arguments);

        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
    }

    /** needLogin → login screen → the user on the event channel; showRecharge → PayActivity → paid. */
    private void logsInAndRecharges(Activity page, Dart dart) {
        // The page must ask for login with request code 1.
        dart.call("mc://needLogin", null);
        Intent toLogin = startedForResult(page, LoginActivity.class, 1);
        // The user logs in while the login screen is open, so the result delivered next finds a
        // stored user.
        UserResult user = login();
        shadowOf(page).receiveResult(toLogin, Activity.RESULT_OK, new Intent());
        assertEquals("ec://loginResult?uid=" + user.getData().getId() + "&token=" + user.getData().getToken()
                + "&device=android", last(dart));

        dart.call("mc://showRecharge", null);
        Intent toPay = startedForResult(page, PayActivity.class, 2);
        // PayActivity is built from the page's own intent so that it sees the same extras.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, toPay).setup().get();
        PayResp paid = new PayResp();
        paid.errCode = PayResp.ErrCode.ERR_OK;
        WeChat.replies(WXPayEntryActivity.class, paid);
        // Once WeChat's OK reply finishes PayActivity, its result code and data are passed back to
        // the page the way Android would pass them.
        waitUntil(pay::isFinishing);
        shadowOf(page).receiveResult(toPay, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        // A paid recharge is reported as status=1.
        assertEquals("ec://payResult?status=1", last(dart));
    }

    /** needShare → the share sheet; WeChat's answer → the share result and the page's api/appaction. */
    private void sharesAndCounts(Dart dart, int pageId) {
        dart.call("mc://needShare", args("sid", 5, "mid", 7));
        Intent sheet = nextStarted();
        assertEquals(FlutterShareActivity.class.getName(), sheet.getComponent().getClassName());
        assertEquals(5, sheet.getIntExtra("sid", 0));
        assertEquals(7, sheet.getIntExtra("mid", 0));

        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = SendMessageToWX.Resp.ErrCode.ERR_OK;
        WeChat.replies(WXEntryActivity.class, shared);
        waitUntil(() -> "ec://shareResult?status=1&sid=5".equals(last(dart)));
        // Polled because the backend records the share asynchronously.
        waitUntil(() -> appSharesOf(pageId) == 1);
    }

    private Intent startedForResult(Activity page, Class<?> screen, int requestCode) {
        // Each call consumes the next started-for-result intent, so the calls must follow the
        // order in which the screens were opened.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private static Object last(Dart dart) {
        // Returns the latest event, or null before any event has arrived.
        return dart.events.isEmpty() ? null : dart.events.get(dart.events.size() - 1);
    }

    /** The app's share actions (type 1, action 4) for a page: the backend counts this probe too. */
    private int appSharesOf(int pageId) {
        String reply = post("api/appaction", "{\"type\":1,\"id\":" + pageId + ",\"action\":4}", null);
        // Every earlier probe is subtracted along with this one. With one share recorded, the
        // first probe reads 2 and subtracts 1; a second probe would read 3 and subtract 2.
        return new JsonParser().parse(reply).getAsJsonObject().get("data").getAsInt() - ++probes;
    }
}
