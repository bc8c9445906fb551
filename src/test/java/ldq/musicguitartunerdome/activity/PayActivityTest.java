/*
 * Tests PayActivity's recharge flows. A logged-in user sees the package list load, the bill and
 * notes links open their pages, and a WeChat package sends a PayReq whose OK reply finishes the
 * screen with RESULT_OK. When logged out, the screen first sends the user to login. After that,
 * cancelled or failed WeChat replies, and Alipay statuses other than 9000, leave the screen open,
 * with PayTaskPlayed shadowing PayTask. A tap after the list failed to load starts nothing.
 */
package ldq.musicguitartunerdome.activity;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.WeChat;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.util.SPUtils;
import ldq.musicguitartunerdome.wxapi.WXPayEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recharge (PayActivity) and how pay results are read. */
public class PayActivityTest extends AppTest {

    @Test
    public void packagesPayByWeChatAndReturnOkAndOpenBillAndNotes() {
        String token = login().getData().getToken();
        // The stored id is read back because the bill link carries it as uid.
        int uid = (int) new SPUtils(app(), 0).get("id", 0);
        WeChat.install();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        // tv_gold is checked at once, but the package prices load asynchronously and are polled.
        assertEquals("120", ((TextView) pay.findViewById(R.id.tv_gold)).getText().toString());
        waitUntil(() -> "¥128".equals(((TextView) pay.findViewById(R.id.tv_money4)).getText().toString()));
        assertEquals("300", ((TextView) pay.findViewById(R.id.tv_gold2)).getText().toString());

        pay.findViewById(R.id.tv_bill).performClick();
        assertEquals("https://app.example/page/user/rechargerecord?token=" + token + "&uid=" + uid + "&from_device=1",
                CommonDetailaActivityTest.pageOf(nextStarted()));
        pay.findViewById(R.id.tv_feedback).performClick();
        assertEquals("https://app.example/page/article?id=8&type=1&from_device=1", CommonDetailaActivityTest.pageOf(nextStarted()));

        pay.findViewById(R.id.ll_pay2).performClick();
        PayReq req = new PayReq();
        // WeChat.sent gives the bundle from the started intent, and PayReq rebuilds the request
        // from it.
        req.fromBundle(WeChat.sent(nextStarted()));
        assertEquals(Url.APP_ID, req.appId);
        assertEquals("1900000109", req.partnerId);
        assertTrue(req.prepayId.startsWith("wx"));

        // errCode is left at its default of 0, which is ERR_OK.
        PayResp paid = new PayResp();
        paid.prepayId = req.prepayId;
        WeChat.replies(WXPayEntryActivity.class, paid);
        waitUntil(() -> "支付成功".equals(latestToast()));
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertTrue(pay.isFinishing());
    }

    @Test
    @Config(shadows = PayTaskPlayed.class)
    public void loggedOutLogsInAndOnlyAPaidResultSucceeds() throws InterruptedException {
        WeChat.install();
        Robolectric.buildActivity(PayActivity.class).setup();
        // When logged out, the screen opens LoginActivity first.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        login();
        // Neither a cancel nor a communication error may finish the screen.
        for (int errCode : new int[]{BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM}) {
            PayActivity pay = startWithPackages();
            pay.findViewById(R.id.ll_pay1).performClick();
            PayReq req = new PayReq();
            req.fromBundle(WeChat.sent(nextStarted()));
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            resp.prepayId = req.prepayId;
            WeChat.replies(WXPayEntryActivity.class, resp);
            assertFalse(pay.isFinishing());
        }
        for (String status : new String[]{"6001", "4000", "9000"}) {
            PayTaskPlayed.status = status;
            // Cleared so that the wait below sees this round's payer thread rather than the
            // previous one.
            PayTaskPlayed.payer = null;
            PayActivity pay = startWithPackages();
            // The Alipay option is selected before the package is tapped.
            pay.findViewById(R.id.iv_btn_zfb).performClick();
            pay.findViewById(R.id.ll_pay3).performClick();
            waitUntil(() -> PayTaskPlayed.payer != null);
            // Joining the payer thread makes sure payV2 has returned before the main looper is
            // idled to handle its posted result.
            PayTaskPlayed.payer.join();
            shadowOf(Looper.getMainLooper()).idle();
            // Only status 9000 finishes the screen and shows the success toast.
            assertEquals("9000".equals(status), pay.isFinishing());
            assertEquals("9000".equals(status), "支付成功".equals(latestToast()));
        }
    }

    @Test
    public void aPackageTappedWhenTheListFailedToLoadDoesNothing() {
        login();
        // Points backend.url at port 1 of localhost, where nothing listens; the toast awaited
        // below shows that the load failed.
        System.setProperty("backend.url", "http://127.0.0.1:1");
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        waitUntil(() -> latestToast() != null);
        pay.findViewById(R.id.ll_pay1).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private PayActivity startWithPackages() {
        // Clears toasts from earlier rounds so that latestToast reflects only this one.
        ShadowToast.reset();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        waitUntil(() -> "¥128".equals(((TextView) pay.findViewById(R.id.tv_money4)).getText().toString()));
        return pay;
    }

    /** Plays Alipay's client: it answers the status that the test picks. */
    @Implements(PayTask.class)
    public static class PayTaskPlayed {
        /**
         * Defaults to 6001 and is set by the test before each Alipay round.
         */
        static String status = "6001";
        /**
         * Written on the thread that runs payV2 and read by the test thread, hence volatile.
         */
        static volatile Thread payer;

        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", status);
            // Records the calling thread so that the test can join it.
            payer = Thread.currentThread();
            return result;
        }
    }
}
