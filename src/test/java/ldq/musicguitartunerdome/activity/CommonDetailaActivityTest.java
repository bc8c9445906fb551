/*
 * Exercises the detail page CommonDetailaActivity: the URL each starter "flag" loads, how followed
 * links get the user's token and uid, collection toggling, sharing to WeChat and the JavaScript
 * bridge the page reaches as window.android. Bridge calls go to the JsInterface the WebView
 * registered, and their answers are read back as the last javascript: URL loaded into the WebView.
 * WeChat.install comes before any share or pay; WeChat.sent reads the request bundle from a
 * started intent, and WeChat.replies answers through an entry activity. start() consumes the
 * permission request each page makes on opening, so later nextStarted calls see only what the test
 * triggered.
 */
package ldq.musicguitartunerdome.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.WeChat;
import ldq.musicguitartunerdome.bean.UserResult;
import ldq.musicguitartunerdome.wxapi.WXEntryActivity;
import ldq.musicguitartunerdome.wxapi.WXPayEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Detail page, share image (ShareDialog / FlutterShareActivity), pay from a page. */
public class CommonDetailaActivityTest extends AppTest {

    /**
     * Page URL used with flag 21; when loading it, the page appends the token, uid and device.
     */
    private static final String POSTER = "https://tuner.example/page/native/sharemod";

    @Test
    public void aCollectedActivityTogglesItsCollectionAndIsSharedToMoments() {
        // Before login() is called, the collection icon sends the user to LoginActivity.
        ImageView icon = start(detail(1, 2)).findViewById(R.id.iv_collection);
        icon.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        login();
        WeChat.install();
        // The thumbnail comes from the test server, so the share can embed its bytes.
        Intent intent = detail(1, 1).putExtra("title", "春季古琴雅集·北京站")
                .putExtra("thumbnail", server.url() + "/img/activity_1.png");
        CommonDetailaActivity page = start(intent);
        ImageView collected = page.findViewById(R.id.iv_collection);
        // The seed user has activity 1 collected, so the icon turns to the collected drawable once
        // the page's query returns.
        waitUntil(() -> shadowOf(collected.getDrawable()).getCreatedFromResId() == R.mipmap.icon_collection);
        collected.performClick();
        waitUntil(() -> "已取消".equals(latestToast()));
        assertEquals(R.mipmap.icon_collection_cancel, shadowOf(collected.getDrawable()).getCreatedFromResId());

        page.findViewById(R.id.iv_share).performClick();
        // Item 1 of the share dialog is Moments, the timeline scene.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(WeChat.sent(nextStarted()));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        // The shared link is the article page for id 1 and type 1, with share=true appended.
        assertEquals("https://app.example/page/article?id=1&type=1&from_device=1&share=true",
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("春季古琴雅集·北京站", req.message.title);
        // thumbData is filled from the downloaded thumbnail.
        assertTrue(req.message.thumbData.length > 0);
        WeChat.replies(WXEntryActivity.class, new SendMessageToWX.Resp());
        // After WeChat's reply, the page reports action 2 for type 1, id 1 exactly once; the wait
        // repeats the query until the report lands.
        waitUntil(() -> appActions(1, 1, 2) == 1);
    }

    @Test
    public void thePageLogsInSharesCallsAndGoesTuning() {
        WeChat.install();
        CommonDetailaActivity page = start(new Intent(app(), CommonDetailaActivity.class).putExtra("flag", 21)
                .putExtra("url", POSTER).putExtra("title", "我的海报"));
        CommonDetailaActivity.JsInterface js = bridge(page);
        // needLogin starts LoginActivity for a result.
        js.needLogin("");
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        UserResult user = login();
        // The login's OK result makes the page call loginResult with the uid and token of the new
        // session.
        shadowOf(page).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals("javascript:loginResult({'uid':'" + user.getData().getId() + "','token':'" + user.getData().getToken() + "'})",
                loaded(page));

        // needShare opens the image sheet, passing the sid from its JSON as an extra.
        js.needShare("{\"sid\":2,\"mid\":0}");
        Intent share = nextStarted();
        assertEquals(FlutterShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(2, share.getIntExtra("sid", 0));
        WeChat.replies(WXEntryActivity.class, new SendMessageToWX.Resp());
        // The share reply reaches the page as shareResult(1).
        assertEquals("javascript:shareResult(1)", loaded(page));

        // Even with CALL_PHONE granted, MakePhone opens the dialer (ACTION_DIAL) with the number
        // once the looper has run.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        js.MakePhone("4001234567");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4001234567", dial.getDataString());

        // GoTuningUp starts an intent that, given to a running HomeActivity, checks the second tab
        // and moves the pager to page 1.
        js.GoTuningUp("");
        Intent tuning = nextStarted();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.newIntent(tuning);
        assertTrue(((RadioButton) home.get().findViewById(R.id.rb_btn2)).isChecked());
        assertEquals(1, ((ViewPager) home.get().findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void eachStarterFlagLoadsItsPageAndLinksGetTokenAndUid() {
        UserResult user = login();
        // The query appended to links of the app's own site: token, uid and device.
        String q = "token=" + user.getData().getToken() + "&uid=" + user.getData().getId() + "&device=Android";
        String article = "https://app.example/page/article?id=%s&type=%s&from_device=1";
        String ad = "https://app.example/static/views/tuning.html";
        // Flags 1, 6 and 8 load the article as type 1, flag 3 as type 3 and flag 5 as type 2;
        // action 2 loads adUrl instead, adding the query for flags 3 and 17 but not for 7.
        String[][] pages = { // flag, id, action, adUrl, url; the page loaded
                {"1", "3", "", "", "", String.format(article, 3, 1)},
                {"3", "4", "", "", "", String.format(article, 4, 3)},
                {"3", "4", "2", ad, "", ad + "?" + q},
                {"5", "101", "", "", "", String.format(article, 101, 2)},
                {"7", "101", "2", ad, "", ad},
                {"6", "8", "", "", "", String.format(article, 8, 1)},
                {"8", "9", "", "", "", String.format(article, 9, 1)},
                {"9", "0", "", ad + "?from=app", "", ad + "?from=app&" + q},
                {"14", "0", "", "", "page/feedback", "https://app.example/page/feedback"},
                {"15", "0", "", "", "page/user/order?uid=1&from_device=1", "https://app.example/page/user/order?uid=1&from_device=1"},
                {"17", "102", "2", ad, "", ad + "?" + q},
                {"18", "0", "", "", "https://app.example/page/article/7", "https://app.example/page/article/7?" + q},
                {"21", "0", "", "", POSTER, POSTER + "?" + q},
        };
        // Flag 9 joins the query with & because its adUrl already has one; flags 14 and 15 resolve
        // a relative url against the site and add nothing; flags 18 and 21 add the query to an
        // absolute url.
        for (String[] p : pages) {
            Intent intent = new Intent(app(), CommonDetailaActivity.class).putExtra("flag", Integer.parseInt(p[0]))
                    .putExtra("id", Integer.parseInt(p[1])).putExtra("adUrl", p[3]).putExtra("url", p[4]);
            // The action extra is put only where a row gives one, so the other pages get no such
            // extra.
            if (!p[2].isEmpty()) {
                intent.putExtra("action", Integer.parseInt(p[2]));
            }
            // The flag in the message names the failing row.
            assertEquals("flag " + p[0], p[5], pageOf(intent));
        }

        // Token and uid without device, used where a link already carries its own parameters.
        String filled = "token=" + user.getData().getToken() + "&uid=" + user.getData().getId();
        // Empty token= and uid= are filled in place; a link with a query gets the pair appended
        // with &; a link without a query gets the full q.
        String[][] links = { // a link the page follows; what is loaded
                {"https://app.example/page/user/order?token=&uid=", "https://app.example/page/user/order?" + filled},
                {"https://app.example/page/privacy?from=app", "https://app.example/page/privacy?from=app&" + filled},
                {"https://app.example/page/agreement", "https://app.example/page/agreement?" + q},
        };
        WebView web = start(detail(2, 14)).findViewById(R.id.rtv_common);
        for (String[] link : links) {
            // true means the page did not load the link itself; the WebView loaded the rewritten
            // URL instead.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link[0]));
            assertEquals(link[1], shadowOf(web).getLastLoadedUrl());
        }
        // a link to another site is left to the page, without the user's token
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/page"));
        // The last loaded URL is still the previous rewrite, so nothing was loaded for the other
        // site.
        assertEquals(links[2][1], shadowOf(web).getLastLoadedUrl());

        // the shared link of a page that carries the token leaves it out
        WeChat.install();
        start(new Intent(app(), CommonDetailaActivity.class).putExtra("flag", 21).putExtra("url", POSTER))
                .findViewById(R.id.iv_share).performClick();
        // Item 0 of the share dialog; only the shared link is checked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(WeChat.sent(nextStarted()));
        // The token and uid are left out, device stays, and share=true is added.
        assertEquals(POSTER + "?device=Android&share=true", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the gallery decodes the saved picture with ImageDecoder
    public void theShareImageIsShownSavedAndHandedToWeChat() {
        // The uid names the saved file below.
        int uid = login().getData().getId();
        WeChat.install();
        // needShare on a flag 21 page starts FlutterShareActivity, which the test then builds from
        // that intent.
        bridge(start(new Intent(app(), CommonDetailaActivity.class).putExtra("flag", 21).putExtra("url", POSTER)))
                .needShare("{\"sid\":2,\"mid\":0}");
        FlutterShareActivity sheet = Robolectric.buildActivity(FlutterShareActivity.class, nextStarted()).setup().get();
        ImageView image = sheet.findViewById(R.id.iv_bgpic);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // frames: Glide waits for the view's size
            Drawable shown = image.getDrawable(); // Glide fades in from the placeholder
            // Layer 1 of the fade is the loaded image, so the placeholder alone does not pass.
            return shown instanceof TransitionDrawable && ((TransitionDrawable) shown).getDrawable(1) instanceof GlideBitmapDrawable;
        });

        // Download saves the shown picture under external storage and confirms it with a toast.
        sheet.findViewById(R.id.tv_download).performClick();
        waitUntil(() -> "成功下载到手机中".equals(latestToast()));
        // The name is sid_mid_uid.jpg from the needShare JSON: sid 2 and mid 0 give 2_0_ followed
        // by the uid.
        File saved = new File(Environment.getExternalStorageDirectory(), "musicCache/share/2_0_" + uid + ".jpg");
        // The saved picture is 1920 px high.
        assertEquals(1920, BitmapFactory.decodeFile(saved.getPath()).getHeight());

        // tv_wx sends the picture as image bytes to a chat (the session scene); tv_pyq below sends
        // it to the timeline.
        sheet.findViewById(R.id.tv_wx).performClick();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(WeChat.sent(nextStarted()));
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
        sheet.findViewById(R.id.tv_pyq).performClick();
        req.fromBundle(WeChat.sent(nextStarted()));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);

        // a sheet closed before its picture came: the late replies are dropped
        Intent closed = new Intent(app(), FlutterShareActivity.class).putExtra("sid", 2);
        // Destroyed right after setup, while its image request is still out.
        Robolectric.buildActivity(FlutterShareActivity.class, closed).setup().pause().stop().destroy();
        long end = System.currentTimeMillis() + 2000;
        // Two seconds of real time let the replies arrive after destroy; the test passes only if
        // their arrival throws nothing.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aRechargePageGetsTheResultsOfWeChatPayAndAlipay() {
        String token = login().getData().getToken();
        WeChat.install();
        CommonDetailaActivity page = start(new Intent(app(), CommonDetailaActivity.class).putExtra("flag", 9)
                .putExtra("adUrl", "https://app.example/page/recharge").putExtra("title", "充值"));
        // The same order is used for both vouchers: money 6 for 60 gold.
        String order = "{\"receipt\":\"\",\"system_type\":2,\"money\":\"6\",\"gold\":60}";
        JsonObject v = new JsonParser().parse(post("user/getwechatvoucher", order, token)).getAsJsonObject().getAsJsonObject("data");
        // Copies the voucher fields under the names the page passes to needWxPay, such as app_id
        // to appid, prepay_id to prepayid and nonce_str to noncestr.
        JsonObject wx = new JsonObject();
        wx.add("appid", v.get("app_id"));
        wx.add("partnerid", v.get("partnerid"));
        wx.add("prepayid", v.get("prepay_id"));
        wx.add("noncestr", v.get("nonce_str"));
        wx.add("timestamp", v.get("timestamp"));
        wx.add("package", v.get("package"));
        wx.add("sign", v.get("sign"));
        bridge(page).needWxPay(wx.toString());
        PayReq req = new PayReq();
        req.fromBundle(WeChat.sent(nextStarted()));
        // The PayReq sent to WeChat keeps the voucher's prepay id and signature.
        assertEquals(v.get("prepay_id").getAsString(), req.prepayId);
        assertEquals(v.get("sign").getAsString(), req.sign);
        PayResp paid = new PayResp();
        paid.prepayId = req.prepayId;
        // A reply carrying the matching prepay id, with no error set, reaches the page as
        // payResult(0).
        WeChat.replies(WXPayEntryActivity.class, paid);
        assertEquals("javascript:payResult(0)", loaded(page));

        String alipay = new JsonParser().parse(post("user/getalipayvoucher", order, token)).getAsJsonObject().get("data").getAsString();
        // needAliPay gets the voucher's order string; with no scripted status the page ends with
        // -2.
        bridge(page).needAliPay(alipay);
        waitUntil(() -> "javascript:payResult(-2)".equals(loaded(page)));
    }

    @Test
    @Config(shadows = PayActivityTest.PayTaskPlayed.class)
    public void alipayStatusesReachThePageAsPaidCancelledOrFailed() {
        CommonDetailaActivity page = start(new Intent(app(), CommonDetailaActivity.class).putExtra("flag", 9)
                .putExtra("adUrl", "https://app.example/page/recharge"));
        // Alipay status against page code: 9000 (paid) gives 0, 6001 (cancelled) gives -2, and
        // both 8000 and 4000 give -1.
        String[][] results = {{"9000", "0"}, {"8000", "-1"}, {"6001", "-2"}, {"4000", "-1"}};
        for (String[] r : results) {
            PayActivityTest.PayTaskPlayed.status = r[0];
            bridge(page).needAliPay("app_id=2021000000000000&sign=s");
            waitUntil(() -> ("javascript:payResult(" + r[1] + ")").equals(loaded(page)));
        }
    }

    /** The page that CommonDetailaActivity loads when started with this intent. */
    static String pageOf(Intent intent) {
        // Fails at once when the intent is for another screen.
        assertEquals(CommonDetailaActivity.class.getName(), intent.getComponent().getClassName());
        return loaded(start(intent));
    }

    private static String loaded(CommonDetailaActivity page) {
        // javascript: calls count as loads, so this also reads the page's latest callback.
        return shadowOf((WebView) page.findViewById(R.id.rtv_common)).getLastLoadedUrl();
    }

    /** Opens the page; the permissions that it asks for at start are left unanswered. */
    private static CommonDetailaActivity start(Intent intent) {
        CommonDetailaActivity page = Robolectric.buildActivity(CommonDetailaActivity.class, intent).setup().get();
        // Runs the posted work, so the permission request has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes that request, so later nextStarted calls return what the test triggered.
        Intent asked = shadowOf(page).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        return page;
    }

    private Intent detail(int flag, int id) {
        return new Intent(app(), CommonDetailaActivity.class).putExtra("flag", flag).putExtra("id", id);
    }

    /** The page's window.android: the test plays the page through it. */
    private CommonDetailaActivity.JsInterface bridge(CommonDetailaActivity page) {
        // The page registered this object under the name "android".
        return (CommonDetailaActivity.JsInterface) shadowOf((WebView) page.findViewById(R.id.rtv_common)).getJavascriptInterface("android");
    }

    /**
     * How many times appActions has queried api/appaction in this test.
     */
    private int ownReports;

    /** How many times the app has reported this action (the backend counts every report, the test's too). */
    private int appActions(int type, int id, int action) {
        String json = "{\"id\":" + id + ",\"action\":" + action + ",\"type\":" + type + "}";
        // Each query is counted too, so the queries made so far are subtracted: after one app
        // report, the first query reads 2 and returns 2 - 1 = 1, and the next reads 3 and returns
        // 3 - 2 = 1.
        return new JsonParser().parse(post("api/appaction", json, null)).getAsJsonObject().get("data").getAsInt() - ++ownReports;
    }
}
