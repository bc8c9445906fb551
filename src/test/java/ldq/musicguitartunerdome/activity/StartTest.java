/*
 * Tests the launch path from LoadingActivity through the splash ad and the guide to HomeActivity's
 * three tabs, and what HomeActivity does at start: location, region ads, the update dialog, the
 * pop-up ad, the agreement and the referral code. Splash rotation is checked through the counters
 * in SPUtils file 1, and cacheAds writes that file's ad list directly. startHome records how many
 * dialogs were already shown in dialogsBefore, and dialogWith searches only the dialogs after that
 * mark, so each check sees only the latest home screen's dialogs. FileProvider's static root cache
 * is cleared before and after every test.
 */
package ldq.musicguitartunerdome.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.HangzhouGeocoder;
import ldq.musicguitartunerdome.PushActivity;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.bean.AdvertisementResult;
import ldq.musicguitartunerdome.fragment.FlutterFragment;
import ldq.musicguitartunerdome.fragment.MineFragment;
import ldq.musicguitartunerdome.fragment.TuneUpFragment;
import ldq.musicguitartunerdome.util.MyClickableSpan;
import ldq.musicguitartunerdome.util.SPUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The launcher, the splash ad, and what HomeActivity does at start. */
public class StartTest extends AppTest {

    /** Splash ads of type 1 that HomeActivity caches for a user in 浙江 (national ones and 浙江's). */
    private static final String ZHEJIANG = "[{\"keyword\":\" enable = ?\",\"value\":\"1\"},"
            + "{\"keyword\":\" pname = ?\",\"value\":\"浙江\",\"or\":true},"
            + "{\"keyword\":\" area_type = ?\",\"value\":\"1\",\"or\":true},{\"keyword\":\" type = ?\",\"value\":\"1\"}]";

    /**
     * The count of shown dialogs when the latest HomeActivity was built; set by startHome and read
     * by dialogWith and the agreement test.
     */
    private int dialogsBefore;

    /** FileProvider keeps the folders of the first test that used it (a static cache): forget them. */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // The field is private and static, so it is read by reflection with a null receiver.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void launcherLeadsThroughTheGuideToTheThreeTabsAndBackTwiceExits() {
        // With no splash ads cached, the launcher goes to the guide directly, not to
        // AdvertisementActivity.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent guide = nextStarted();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        GuideActivity guideScreen = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        guideScreen.findViewById(R.id.btn_enter).performClick();
        Intent homeIntent = nextStarted();
        assertEquals(HomeActivity.class.getName(), homeIntent.getComponent().getClassName());
        // The guide closes itself once it hands over to the home screen.
        assertTrue(guideScreen.isFinishing());

        HomeActivity home = startHome(homeIntent);
        ViewPager pager = home.findViewById(R.id.viewpager);
        RadioGroup tabs = home.findViewById(R.id.rg_tab);
        // The fragment manager's order matches the tabs: Flutter, tuner, mine.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(home.getSupportFragmentManager().getFragments().get(0) instanceof FlutterFragment);
        assertTrue(home.getSupportFragmentManager().getFragments().get(1) instanceof TuneUpFragment);
        assertTrue(home.getSupportFragmentManager().getFragments().get(2) instanceof MineFragment);
        // The first tab is checked from the start.
        assertEquals(R.id.rb_btn1, tabs.getCheckedRadioButtonId());
        // Clicking a tab moves the pager to that tab's index (rb_btn3 → item 2).
        home.findViewById(R.id.rb_btn3).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.id.rb_btn3, tabs.getCheckedRadioButtonId());
        // Swiping moves the pager back one item (2 → 1), and the checked tab follows the pager.
        swipeRight(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.id.rb_btn2, tabs.getCheckedRadioButtonId());

        // A first back press only warns with a toast and keeps the screen open.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", latestToast());
        assertFalse(home.isFinishing());
        // An array holds the status because the anonymous SecurityManager can only capture
        // effectively final locals.
        int[] exitStatus = {-1};
        // checkPermission is left empty so that everything else, including removing this manager
        // in the finally block, is still allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            fail("the second back press should exit");
        } catch (SecurityException expected) {
            // The second back press must call System.exit(0).
            assertEquals(0, exitStatus[0]);
        } finally {
            // Removing the manager in finally means a failure here cannot leave the JVM's exit
            // blocked for later tests.
            System.setSecurityManager(null);
        }
        assertTrue(home.isFinishing());
    }

    @Test
    public void splashAdCountsDownAndIsSkippedOrOpened() {
        // Caches every enabled type-1 ad with no region filter, so the launcher has a splash ad to
        // show.
        cacheAds("[{\"keyword\":\" type = ?\",\"value\":\"1\"},{\"keyword\":\" enable = ?\",\"value\":\"1\"}]");
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent adIntent = nextStarted();
        assertEquals(AdvertisementActivity.class.getName(), adIntent.getComponent().getClassName());

        // first launch: the ad's picture and the countdown show; 跳过 leads on to the guide
        ActivityController<AdvertisementActivity> first = Robolectric.buildActivity(AdvertisementActivity.class, adIntent).setup();
        ImageView picture = first.get().findViewById(R.id.iv_pic);
        TextView skip = first.get().findViewById(R.id.btn_skip);
        // The skip label counts down in the form "跳过 n" with n from 1 to 3.
        waitUntil(() -> skip.getText().toString().matches("跳过 [1-3]"));
        waitForPicture(picture);
        // Skipping goes to the guide and finishes the ad.
        skip.performClick();
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(first.get().isFinishing());
        // Destroying the controller stops this ad's countdown before the next launch starts.
        first.destroy();

        // second launch: the first regional ad (the list is newest first), 104; a tap opens it over the guide
        ActivityController<AdvertisementActivity> second = Robolectric.buildActivity(AdvertisementActivity.class).setup();
        // A launch without an intent still picks an ad from the cache.
        second.get().findViewById(R.id.iv_pic).performClick();
        // A tap starts the detail page before the guide, so the two starts are read in that order.
        Intent detail = nextStarted(); // the latest first
        assertEquals(CommonDetailaActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The detail page is opened with flag 7 and the ad's id and title.
        assertEquals(7, detail.getIntExtra("flag", 0));
        assertEquals(104, detail.getIntExtra("id", 0));
        assertEquals("西湖琴会报名中", detail.getStringExtra("title"));
        second.destroy();

        // third launch: left alone, it opens the guide when the countdown ends
        ActivityController<AdvertisementActivity> third = Robolectric.buildActivity(AdvertisementActivity.class).setup();
        // Without a tap, the next started activity must be the guide.
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(third.get().isFinishing());
        third.destroy();
    }

    @Test
    public void splashRotationAlternatesNationalAndRegionalAds() {
        // Caches the region's list: two national ads and one regional ad.
        cacheAds(ZHEJIANG); // national 102, 101; regional 104
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Each openSplashAd call is one splash launch: it taps the ad and reads the id of the
            // page that opens.
            shown.add(openSplashAd());
        }
        // Turns alternate national, regional, national and so on. National turns step through 102
        // and 101 and wrap back to 102, while every regional turn gets the only regional ad, 104.
        assertEquals(Arrays.asList(102, 104, 101, 104, 102), shown);
        SPUtils sp = new SPUtils(app(), 1);
        // The counters below are the values SP 1 holds after these five launches.
        assertEquals(4, sp.get("allCnt", 0));
        assertEquals(3, sp.get("areaCnt", 0));
        assertEquals(0, sp.get("allLast", -1));
        assertEquals(0, sp.get("areaLast", -1));
        assertEquals(6, sp.get("totalCnt", 0));

        // a regional turn with no regional ad falls back to the national list; the turn count wraps at 100
        cacheAds("[{\"keyword\":\" type = ?\",\"value\":\"1\"},{\"keyword\":\" enable = ?\",\"value\":\"1\"},"
                + "{\"keyword\":\" area_type = ?\",\"value\":\"1\"}]");
        // Sets the turn counter to 100 to check that it wraps.
        sp.put("totalCnt", 100);
        sp.commit();
        // The new list holds only national ads (area_type 1), so this launch gets national ad 101
        // whatever the turn. allCnt goes 4 → 5, areaCnt stays 3, and totalCnt wraps from 100 to 1.
        assertEquals(101, openSplashAd());
        assertEquals(5, sp.get("allCnt", 0));
        assertEquals(3, sp.get("areaCnt", 0));
        assertEquals(1, sp.get("totalCnt", 0));

        // no ad at all: straight to the guide, the turn is not counted
        cacheAds("[{\"keyword\":\" type = ?\",\"value\":\"9\"}]");
        ActivityController<AdvertisementActivity> none = Robolectric.buildActivity(AdvertisementActivity.class).setup();
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(none.get().isFinishing());
        none.destroy();
        // With no ad to show, the turn counter stays at 1.
        assertEquals(1, sp.get("totalCnt", 0));
    }

    @Test
    @Config(shadows = HangzhouGeocoder.class)
    public void locationSavesTheRegionAndCachesItsAdsWithImages() {
        // HangzhouGeocoder answers the lookup with a province and a city, which are saved as
        // currentArea and currentCity.
        SPUtils sp = startHomeAtWestLake();
        assertEquals("浙江省", sp.get("currentArea", ""));
        assertEquals("杭州市", sp.get("currentCity", ""));
        List<Integer> ids = new ArrayList<>();
        // The cached ad list is stored as the backend's raw JSON, so it is parsed here to read the
        // ids.
        for (AdvertisementResult.DataBean ad : new Gson().fromJson((String) sp.get("adavertising", ""), AdvertisementResult.class).getData()) {
            ids.add(ad.getId());
        }
        // Sorting makes the comparison independent of the order the backend returns.
        Collections.sort(ids);
        assertEquals(Arrays.asList(101, 102, 104), ids);
        File dir = new File(Environment.getExternalStorageDirectory(), "musicCache/advertising");
        // Each cached ad's picture is saved as "<id>.jpg_" in external storage. The wait lasts
        // until all three files have content.
        waitUntil(() -> new File(dir, "101.jpg_").length() > 0 && new File(dir, "102.jpg_").length() > 0
                && new File(dir, "104.jpg_").length() > 0);
        // Ad 103 is not in this region's list, so no picture is saved for it.
        assertFalse(new File(dir, "103.jpg_").exists());

        // the next start's splash ad shows its saved picture
        ActivityController<AdvertisementActivity> splash = Robolectric.buildActivity(AdvertisementActivity.class).setup();
        waitForPicture(splash.get().findViewById(R.id.iv_pic));
        splash.destroy();
    }

    /** Plays a geocoder that knows the city but not the province, and notes the thread that asks it. */
    @Implements(Geocoder.class)
    public static class NoProvinceGeocoder {
        /**
         * Static, so the test can read which thread called after HomeActivity has done its lookup.
         */
        static Thread caller;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            caller = Thread.currentThread();
            // Only the locality is set, so the returned address has no province.
            Address address = new Address(Locale.CHINA);
            address.setLocality("杭州市");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = NoProvinceGeocoder.class)
    public void locationWithoutAProvinceIsLookedUpOffTheMainThreadAndStillCachesTheAds() {
        SPUtils sp = startHomeAtWestLake();
        assertEquals("杭州市", sp.get("currentCity", ""));
        // The lookup must not run on the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), NoProvinceGeocoder.caller);
    }

    /** Starts the home screen at West Lake with location allowed; returns SP 1 once the region's ads are cached. */
    private SPUtils startHomeAtWestLake() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Enables the network provider and gives it a last known location, so HomeActivity has a
        // position to look up.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        // A point at West Lake in Hangzhou.
        here.setLatitude(30.25);
        here.setLongitude(120.15);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        // The location flow starts only when HomeActivity gets the permission result. Request code
        // 2 and the two granted location permissions play the system's answer.
        HomeActivity home = startHome(null);
        // the system answers the location request
        home.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The wait lasts until the region's ads have been written to SP file 1, which is the sign
        // the lookup has finished.
        SPUtils sp = new SPUtils(app(), 1);
        waitUntil(() -> !"".equals(sp.get("adavertising", "")));
        return sp;
    }

    @Test
    public void updateDialogDownloadsAndInstallsTheNewVersion() {
        // The update dialog appears on its own when the home screen starts.
        HomeActivity home = startHome(null);
        Dialog update = dialogWith(R.id.tv_confirm);
        update.findViewById(R.id.tv_confirm).performClick();
        // Confirming closes the update dialog before the install steps begin.
        assertFalse(update.isShowing());
        // installs from unknown sources are not allowed yet: the app asks for them first
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Agreeing to the prompt sends the user to the system setting for unknown-source installs.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Returning RESULT_OK from that setting lets the download and install go ahead.
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);

        // The installer is opened with ACTION_VIEW and the package-archive MIME type.
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download is saved under the app's external files dir and named after version 2.0.
        File apk = new File(home.getExternalFilesDir(null), "musicCache/apk/2.0.apk");
        assertTrue(apk.length() > 0);
    }

    @Test
    public void popUpAdOpensLoginOrItsPage() {
        // the app left before the ad came (the backend held its replies): they are dropped
        synchronized (ReflectionHelpers.getField(server, "store")) {
            // While this thread holds the server's store lock, the backend's replies are held
            // back. This home screen is built and destroyed before any reply arrives.
            Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
        }
        // Two seconds after the lock is released, the held replies reach a destroyed screen, and
        // nothing may break.
        long end = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > end);

        // logged out, first start: ad 201 with its close icon; a tap asks for a login, which closes it
        HomeActivity home = startHome(null);
        // First start while logged out: ad 201, with its close icon visible.
        Dialog ad = dialogWith(R.id.iv_bgpic);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.iv_close_dialog).getVisibility());
        ad.findViewById(R.id.iv_bgpic).performClick();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // A successful login result closes the ad.
        shadowOf(home).receiveResult(login, Activity.RESULT_OK, null);
        assertFalse(ad.isShowing());

        // logged out again: no close icon and no cancel
        startHome(null);
        // A second logged-out start shows the ad with no close icon, and it cannot be cancelled.
        ad = dialogWith(R.id.iv_bgpic);
        assertEquals(View.GONE, ad.findViewById(R.id.iv_close_dialog).getVisibility());
        assertFalse(shadowOf(ad).isCancelable());

        // logged in: the members' ad 202, whose tap opens its page
        login();
        // After login, the members' ad 202 is shown instead.
        startHome(null);
        ad = dialogWith(R.id.iv_bgpic);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.iv_close_dialog).getVisibility());
        ad.findViewById(R.id.iv_bgpic).performClick();
        Intent page = nextStarted();
        assertEquals(CommonDetailaActivity.class.getName(), page.getComponent().getClassName());
        // A logged-in tap opens the detail page with flag 17 and the ad's id and link.
        assertEquals(17, page.getIntExtra("flag", 0));
        assertEquals(202, page.getIntExtra("id", 0));
        assertEquals("https://shop.example/vip", page.getStringExtra("adUrl"));
        assertFalse(ad.isShowing());
    }

    @Test
    public void agreementDialogLinksBothPagesAndIsSavedOnceAgreed() {
        // The agreement dialog appears at start until it has been agreed to.
        startHome(null);
        Dialog agreement = dialogWith(R.id.iv_agree);
        TextView content = agreement.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        MyClickableSpan[] links = text.getSpans(0, text.length(), MyClickableSpan.class);
        // getSpans is not relied on for text order, so the links are sorted by where they start.
        Arrays.sort(links, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        assertEquals(2, links.length);
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("《隐私权政策》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        links[0].onClick(content);
        Intent page = nextStarted();
        assertEquals(CommonDetailaActivity.class.getName(), page.getComponent().getClassName());
        // The user agreement opens with flag 19 and the privacy policy with flag 20.
        assertEquals(19, page.getIntExtra("flag", 0));
        links[1].onClick(content);
        assertEquals(20, nextStarted().getIntExtra("flag", 0));

        agreement.findViewById(R.id.iv_agree).performClick();
        assertFalse(agreement.isShowing());
        // Agreeing is stored as IsAgreeReg in SP file 5.
        assertEquals(true, new SPUtils(app(), 5).get("IsAgreeReg", false));
        startHome(null);
        // Waiting for the pop-up ad gives the agreement dialog its chance to appear after it.
        dialogWith(R.id.iv_bgpic); // the agreement would follow the pop-up ad
        // None of the dialogs from this start may hold the agree button.
        for (Dialog d : ShadowDialog.getShownDialogs().subList(dialogsBefore, ShadowDialog.getShownDialogs().size())) {
            assertNull(d.findViewById(R.id.iv_agree));
        }
    }

    @Test
    public void referralCodeDialogRefusesThreeCharactersAndSendsFour() {
        // The token is kept so the backend can be asked for the user afterwards.
        String token = login().getData().getToken();
        // The "success" extra set to true is what brings up the referral code dialog.
        startHome(new Intent(app(), HomeActivity.class).putExtra("success", true));
        // One second of looper time lets any delayed dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = dialogWith(R.id.et_code);
        EditText code = dialog.findViewById(R.id.et_code);
        // Three characters are refused on the spot with a toast, and nothing is sent.
        code.setText("000");
        dialog.findViewById(R.id.iv_confirm).performClick();
        assertEquals("请输入4位推荐码", latestToast()); // at once: nothing was sent
        code.setText("0002");
        dialog.findViewById(R.id.iv_confirm).performClick();
        // A four-character code is sent; on success a toast shows and the dialog closes.
        waitUntil(() -> "设置成功".equals(latestToast()));
        assertFalse(dialog.isShowing());
        // Reads the user back from the backend to check that the code was stored as from_code.
        JsonObject user = new JsonParser().parse(post("user/getuser", "{\"id\":1}", token)).getAsJsonObject();
        assertEquals("0002", user.getAsJsonObject("data").get("from_code").getAsString());
    }

    @Test
    public void notificationClickOpensTheLauncher() {
        // The push entry finishes at once and hands over to the launcher.
        PushActivity push = Robolectric.buildActivity(PushActivity.class).setup().get();
        assertTrue(push.isFinishing());
        assertEquals(LoadingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Picasso hands its results over in batches 200 ms apart: lets the clock run until the picture shows. */
    private void waitForPicture(ImageView picture) {
        // Each check runs the main looper on by 50 ms before looking at the drawable.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return picture.getDrawable() != null;
        });
    }

    /** A finger drawn across the pager from its left side to its right. */
    private void swipeRight(View pager) {
        // All events share one down time. Eight moves 10 ms apart carry x from 10% to 90% of the
        // width at half height, and the finger lifts at 90 ms.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.1f, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, pager.getWidth() * (0.1f + 0.1f * i), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, pager.getWidth() * 0.9f, y, 0));
    }

    private HomeActivity startHome(Intent intent) {
        // Records the mark before building, so dialogWith ignores dialogs left over from earlier
        // screens.
        dialogsBefore = ShadowDialog.getShownDialogs().size();
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /** Waits for a dialog of the latest HomeActivity that holds the view, and returns it. */
    private Dialog dialogWith(int viewId) {
        Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Searches newest first down to the mark and takes the first dialog that is showing
            // and holds the view.
            for (int i = shown.size() - 1; i >= dialogsBefore; i--) {
                if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) {
                    found[0] = shown.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Caches the splash ads that the backend lists for these conditions, as HomeActivity does. */
    private void cacheAds(String keyArr) {
        SPUtils sp = new SPUtils(app(), 1);
        // Stores the backend's raw list reply under "adavertising", the key HomeActivity uses for
        // its cache. commit writes it before the next splash launch reads it.
        sp.put("adavertising", post("api/list/advertisings", "{\"page\":1,\"row\":10,\"sort\":\"desc\",\"key_arr\":" + keyArr + "}", null));
        sp.commit();
    }

    /** Starts the splash ad, taps it and returns the id of the ad that opens. */
    private int openSplashAd() {
        // A launch without an intent reads the cached list, and the tap opens the chosen ad.
        ActivityController<AdvertisementActivity> ad = Robolectric.buildActivity(AdvertisementActivity.class).setup();
        ad.get().findViewById(R.id.iv_pic).performClick();
        int id = nextStarted().getIntExtra("id", 0);
        // After the detail page, the guide must start, which consumes both starts so the next call
        // begins clean.
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());
        ad.destroy();
        return id;
    }
}
