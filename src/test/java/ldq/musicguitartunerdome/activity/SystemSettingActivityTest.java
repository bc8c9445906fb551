/*
 * Tests SystemSettingActivity: the cache size and clearing it, the version check and update
 * install, the agreement links and logging out. It also checks that a version name containing a
 * space is still compared, and that each RuleActivity info page loads the page of its flag.
 * Confirmation dialogs are found with CodeActivityTest's static dialogWith.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.util.SPUtils;

import static ldq.musicguitartunerdome.activity.CodeActivityTest.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SystemSettingActivityTest extends AppTest {

    @Test
    public void settingsClearTheCacheUpdateShowTheAgreementsAndLogOut() throws IOException {
        // A 2 MiB file in the cache dir makes the expected size label exactly "2.0MB".
        File cached = new File(app().getCacheDir(), "pictures.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2 * 1024 * 1024]);
        }
        login();
        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        assertEquals("2.0MB", text(settings, R.id.tv_cache));
        settings.findViewById(R.id.ll_clear_cache).performClick();
        // Clearing asks for confirmation first, and the size then reads "0.0MB".
        dialogWith(R.id.btn_comfirm).findViewById(R.id.btn_comfirm).performClick();
        assertEquals("0.0MB", text(settings, R.id.tv_cache));
        assertFalse(cached.exists());

        // the server knows version 2.0: the dot shows and the update downloads the installer
        assertEquals("版本1.0", text(settings, R.id.tv_version));
        View dot = settings.findViewById(R.id.iv_red_dot);
        // The red dot appears once the server's newer version has been seen.
        waitUntil(() -> dot.getVisibility() == View.VISIBLE);
        // Allowing package installs up front skips the unknown-sources prompt that StartTest walks
        // through.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        settings.findViewById(R.id.ll_update).performClick();
        dialogWith(R.id.tv_confirm).findViewById(R.id.tv_confirm).performClick();
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(app().getExternalFilesDir(null), "musicCache/apk/2.0.apk").length() > 0);

        Spanned links = (Spanned) ((TextView) settings.findViewById(R.id.tv_content)).getText();
        int[] flags = {19, 20};
        // The spans are taken in the order getSpans returns and expected to open flags 19 and 20
        // in turn.
        ClickableSpan[] spans = links.getSpans(0, links.length(), ClickableSpan.class);
        for (int i = 0; i < flags.length; i++) {
            spans[i].onClick(settings.findViewById(R.id.tv_content));
            Intent page = nextStarted();
            assertEquals(CommonDetailaActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(flags[i], page.getIntExtra("flag", 0));
        }

        settings.findViewById(R.id.ll_exit_login).performClick();
        // Logging out needs confirmation; it opens the login screen, closes the settings and
        // clears the token in SP file 0.
        dialogWith(R.id.btn_comfirm).findViewById(R.id.btn_comfirm).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertEquals("", new SPUtils(app(), 0).get("token", ""));
    }

    @Test
    public void aVersionNameWithASpaceIsCheckedToo() {
        // Changes the installed package's version name in place before the activity reads it.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.0 beta";
        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        assertEquals("版本1.0 beta", text(settings, R.id.tv_version));
        View dot = settings.findViewById(R.id.iv_red_dot);
        // The dot must still appear even though the version name contains a space.
        waitUntil(() -> dot.getVisibility() == View.VISIBLE);
    }

    @Test
    public void infoPagesLoadThePageOfTheirFlag() {
        // Indexed by flag: slots 0 and 4 are never used.
        String[] titles = {null, "关于我们", "积分规则", "调音教程", null, "金币说明"};
        for (int flag : new int[]{1, 2, 3, 5}) {
            Intent intent = new Intent(app(), RuleActivity.class).putExtra("flag", flag);
            RuleActivity rule = Robolectric.buildActivity(RuleActivity.class, intent).setup().get();
            assertEquals(titles[flag], text(rule, R.id.tv_title));
            WebView page = rule.findViewById(R.id.rtv_rlue);
            // Each page loads the URL built from its flag, with type=1.
            assertEquals("https://app.example/static/views/?id=" + flag + "&type=1", shadowOf(page).getLastLoadedUrl());
        }
    }

    /**
     * Reads a TextView's text as a plain String for assertions.
     */
    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
