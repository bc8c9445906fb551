/*
 * Drives HomeActivity's mine tab (MineFragment) against the backend reached through AppTest's
 * login and post. openMineTab builds a fresh HomeActivity, selects the tab and keeps its root view
 * in mine, which text and assertOpens read. home keeps the controller, so a test can pause and
 * resume it to make the tab refresh. SPUtils preferences hold the logged-in user; clearing them,
 * or expiring the session on the server, switches the tab to its logged-out state. One test holds
 * the monitor of the server's store object so that a refresh is still in flight when its host
 * screen is destroyed.
 */
package ldq.musicguitartunerdome.fragment;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.CommonActivity;
import ldq.musicguitartunerdome.activity.CommonDetailaActivity;
import ldq.musicguitartunerdome.activity.HomeActivity;
import ldq.musicguitartunerdome.activity.LoginActivity;
import ldq.musicguitartunerdome.activity.PayActivity;
import ldq.musicguitartunerdome.activity.PersonalActivity;
import ldq.musicguitartunerdome.activity.RuleActivity;
import ldq.musicguitartunerdome.activity.SystemSettingActivity;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.util.MD5;
import ldq.musicguitartunerdome.util.SPUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MineFragmentTest extends AppTest {
    /**
     * Set by openMineTab; a test must call that before text or assertOpens, which read mine.
     */
    private ActivityController<HomeActivity> home;
    private View mine;

    @Test
    public void mineTabShowsTheLatestUserAndOpensItsRows() {
        String token = login().getData().getToken();
        // The name is changed on the server after login, so the tab can only show it once its own
        // refresh has fetched the user; waitUntil polls until then.
        post("user/modifyuser", "{\"nickName\":\"改过的名字\"}", token);
        openMineTab();
        waitUntil(() -> "改过的名字".equals(text(R.id.tv_name)));
        assertEquals("120", text(R.id.tv_gold));
        assertEquals("180", text(R.id.tv_integral));
        ProgressBar level = mine.findViewById(R.id.pb_level);
        // The expected figures agree with each other: 150 − 30 leaves the 120 named in the
        // next-level text.
        assertEquals(150, level.getMax());
        assertEquals(30, level.getProgress());
        assertEquals("距离下一等级还差120积分", text(R.id.tv_next_level));

        // Each row is checked together with the flag extra its screen receives; rows whose intent
        // carries no flag are expected as 0.
        assertOpens(R.id.ll_glod, RuleActivity.class, 5);
        assertOpens(R.id.ll_integral, RuleActivity.class, 2);
        assertOpens(R.id.ll_personal, PersonalActivity.class, 0);
        assertOpens(R.id.ll_collect, CommonActivity.class, 3);
        assertOpens(R.id.ll_setting, SystemSettingActivity.class, 0);
        // The URL is compared against the token read back from SPUtils at the moment of the check,
        // with uid 1 and from_device 1.
        assertTrue(assertOpens(R.id.ll_orders, CommonDetailaActivity.class, 15).getStringExtra("url")
                .equals("page/user/order?uid=1&token=" + new SPUtils(app(), 0).get("token", "") + "&from_device=1"));
        assertOpens(R.id.ll_feedback, CommonDetailaActivity.class, 14);
        assertOpens(R.id.ll_invite_friends, CommonDetailaActivity.class, 21);
        assertOpens(R.id.ll_about, RuleActivity.class, 1);
        assertOpens(R.id.mine_recharge, PayActivity.class, 0);

        // Clearing the preferences logs the user out; pausing and resuming then makes the tab
        // re-read them, so gold shows "-" and rows that need a user open LoginActivity.
        new SPUtils(app(), 0).clear();
        home.pause().resume();
        assertEquals("-", text(R.id.tv_gold));
        assertOpens(R.id.ll_personal, LoginActivity.class, 0);
        assertOpens(R.id.ll_collect, LoginActivity.class, 0);
        assertOpens(R.id.ll_orders, LoginActivity.class, 0);
        assertOpens(R.id.tv_login, LoginActivity.class, 0);
    }

    @Test
    public void signInWorksOncePerDay() {
        login();
        SPUtils sp = new SPUtils(app(), 0);
        // Integral is zeroed locally first, so the 180 awaited below can only come from the tab's
        // refresh against the server.
        sp.put("integral", 0);
        sp.commit();
        openMineTab();
        View signIn = mine.findViewById(R.id.iv_sign_in);
        // the tab's refresh from user/getuser has come back before the sign-in is sent
        waitUntil(() -> "180".equals(text(R.id.tv_integral)) && signIn.isEnabled());
        signIn.performClick();
        // A successful sign-in adds 10 points, so 180 becomes 190.
        waitUntil(() -> "190".equals(text(R.id.tv_integral)));
        assertFalse(signIn.isEnabled());
        assertEquals(true, new SPUtils(app(), 0).get("sign", false));

        // the button stays off, and the server refuses another sign-in the same day
        String again = post("user/usersign", "{}", (String) new SPUtils(app(), 0).get("token", ""));
        assertTrue(again.contains("今天已经签到过了"));
    }

    @Test
    public void anExpiredLoginClearsTheUser() {
        login();
        // Done before openMineTab, so the tab's first refresh already uses a token the server no
        // longer accepts.
        expireTheSession();
        openMineTab();
        // the refresh finds the login expired: the user is cleared and the tab shows logged out
        waitUntil(() -> mine.findViewById(R.id.ll_login_out).getVisibility() == View.VISIBLE);
        assertEquals("", new SPUtils(app(), 0).get("token", ""));
        assertEquals("登录已过期，请重新登录", latestToast());

        // A fresh login plus pause and resume brings the tab back to its logged-in layout before
        // the session is expired a second time.
        login();
        home.pause().resume();
        waitUntil(() -> mine.findViewById(R.id.ll_login_in).getVisibility() == View.VISIBLE);
        expireTheSession();
        // Empties the started-activity queue, so nextStarted below returns the intent started by
        // the sign-in tap.
        drainStarted();
        mine.findViewById(R.id.iv_sign_in).performClick();
        // the sign-in finds the login expired: the user is cleared and the login screen opens
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // id reading back as the default 0 shows that the stored user was removed.
        assertEquals(0, new SPUtils(app(), 0).get("id", 0));
    }

    @Test
    public void leavingBeforeTheRefreshAnswersReleasesTheTab() throws InterruptedException {
        login();
        Throwable[] crash = new Throwable[1];
        // The default handler is replaced to capture an exception thrown on another thread, such
        // as OkHttp's; the finally block restores the previous handler whatever happens.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // the backend holds its reply until the screen that hosts the tab is gone
            synchronized (ReflectionHelpers.getField(server, "store")) {
                // A plain FragmentActivity hosts the tab, so the test runs its lifecycle without
                // HomeActivity.
                ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
                host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MineFragment()).commitNow();
                // Destroyed while the monitor is still held, so the tab is gone before its request
                // can be answered.
                host.pause().stop().destroy();
            }
            // HttpUtil's OkHttpClient is read by reflection; an empty dispatcher means the delayed
            // reply has been handled by the fragment's callback.
            OkHttpClient client = ReflectionHelpers.getField(HttpUtil.api(), "client");
            waitUntil(() -> client.dispatcher().runningCallsCount() == 0);
            Thread.sleep(100); // a crash on OkHttp's thread is reported just after its call ends
            // Runs any work the callback posted to the main looper, so a crash there is raised
            // before the assertions.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
        // Once the tab is destroyed, no receiver for this action may remain registered on the
        // application.
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent("demo.broadcast.action")));
    }

    private void openMineTab() {
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // rb_btn3 selects the mine tab; the loop then takes MineFragment's view from the fragment
        // manager.
        home.get().findViewById(R.id.rb_btn3).performClick();
        for (Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                mine = f.getView();
            }
        }
    }

    /** The same account logs in elsewhere, so the stored token no longer works. */
    private void expireTheSession() {
        JsonObject body = new JsonObject();
        body.addProperty("phone", PHONE);
        // The password is sent as its MD5 hash, and the request is posted without a token.
        body.addProperty("password", MD5.md5(PASSWORD));
        post("api/mobilelogin", body.toString(), null);
    }

    private String text(int id) {
        return ((TextView) mine.findViewById(id)).getText().toString();
    }

    private void drainStarted() {
        // Drains Robolectric's queue of started activities, so the next started intent belongs to
        // the tap that follows.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // not started by the rows
        }
    }

    /** Taps a row and checks the screen it starts; coming back re-enables the rows. */
    private Intent assertOpens(int row, Class<?> screen, int flag) {
        drainStarted();
        mine.findViewById(row).performClick();
        Intent started = nextStarted();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // getIntExtra falls back to 0, so a screen started without a flag is checked against 0.
        assertEquals(flag, started.getIntExtra("flag", 0));
        home.pause().resume();
        return started;
    }
}
