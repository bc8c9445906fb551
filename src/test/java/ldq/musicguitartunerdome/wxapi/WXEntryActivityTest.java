/*
 * Exercises WXEntryActivity through WeChat.replies, which delivers a WeChat SDK response to it as
 * if WeChat had answered. The login test taps the WeChat button on LoginActivity and replies with
 * an auth code. It waits until LoginActivity finishes, then checks the result code and the user
 * fields stored in SPUtils. The share test sends two share responses and reads the status extra
 * from each broadcast carrying Url.ACTION.
 */
package ldq.musicguitartunerdome.wxapi;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.robolectric.Robolectric;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.WeChat;
import ldq.musicguitartunerdome.activity.LoginActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.util.SPUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WXEntryActivityTest extends AppTest {

    @Test
    public void weChatLoginGoesFromTheAuthCodeToALoggedInUser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.iv_wechat).performClick();

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "auth-code-1";
        resp.state = "ldq.musicguitartunerdome";
        WeChat.replies(WXEntryActivity.class, resp);

        // WXEntryActivity: code → access token → user info → "authlogin"; LoginActivity: api/login
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        SPUtils sp = new SPUtils(app(), 0);
        // A non-empty token shows the chain ended in a backend login, not just a WeChat reply.
        assertFalse("".equals(sp.get("token", "")));
        // Only prefixes are checked for the open id and nickname, while the city is compared in
        // full.
        assertTrue(((String) sp.get("open_id", "")).startsWith("o"));
        assertTrue(((String) sp.get("nick_name", "")).startsWith("微信用户"));
        assertEquals("杭州", sp.get("city", ""));
    }

    @Test
    public void shareResponseIsBroadcastWithItsStatus() {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        WeChat.replies(WXEntryActivity.class, resp);
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WeChat.replies(WXEntryActivity.class, resp);

        StringBuilder statuses = new StringBuilder();
        // getBroadcastIntents returns every broadcast sent so far, so only those with Url.ACTION
        // are counted.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (Url.ACTION.equals(i.getAction())) {
                statuses.append(i.getIntExtra("status", 0)).append(' ');
            }
        }
        // ERR_OK is broadcast as status 1 and ERR_USER_CANCEL as -1, in the order the replies were
        // sent.
        assertEquals("1 -1 ", statuses.toString());
    }
}
