/*
 * Tests the profile screen. After login it shows the stored user, and each change (avatar from the
 * gallery, gender, age and WeChat binding) must reach the stored profile. A second test edits the
 * nickname, city and referral code through NameActivity, whose use depends on the flag in the
 * intent that PersonalActivity starts, and expects the code to be locked once it is set. The
 * controller and personal fields are set at the start of each test and read by the text, choose
 * and assertOpens helpers.
 */
package ldq.musicguitartunerdome.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.WeChat;
import ldq.musicguitartunerdome.util.SPUtils;
import ldq.musicguitartunerdome.wxapi.WXEntryActivity;

import static ldq.musicguitartunerdome.activity.CodeActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PersonalActivityTest extends AppTest {
    /**
     * Set at the start of each test; the helpers read personal, so they cannot be used before it
     * is set.
     */
    private ActivityController<PersonalActivity> controller;
    private PersonalActivity personal;

    @Test
    public void profileShowsTheUserAndSavesEachChange() throws IOException {
        login();
        controller = Robolectric.buildActivity(PersonalActivity.class).setup();
        personal = controller.get();
        assertEquals("琴友小周", text(R.id.tv_name));
        assertEquals(PHONE, text(R.id.tv_phone));
        assertEquals("男", text(R.id.tv_sex));
        assertEquals("3月", text(R.id.tv_age));
        assertEquals("北京市", text(R.id.tv_city));
        assertEquals("未绑定", text(R.id.tv_account_wx));

        // avatar from the gallery: the picker answers with a picture file
        choose(R.id.ll_head, "相册");
        // The gallery option opens the system picker for a result.
        ShadowActivity.IntentForResult pick = shadowOf(personal).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A 1600 by 1200 PNG written to the app's files is returned as the picked image.
        File picture = new File(app().getFilesDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(personal).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The stored image URL pointing at the server's upload path shows that the upload
        // finished.
        waitUntil(() -> ((String) sp().get("image", "")).startsWith(server.url() + "/upload/"));

        choose(R.id.ll_sex, "女");
        waitUntil(() -> "女".equals(text(R.id.tv_sex)));
        choose(R.id.ll_age, "2年以内");
        // The option is stored as 24 months.
        waitUntil(() -> "24月".equals(text(R.id.tv_age)));
        // Gender is stored as a number: 2 after choosing 女.
        assertEquals(2, sp().get("gender", 0));

        // binding WeChat: WeChat answers the auth request and the profile stores the openid
        personal.findViewById(R.id.ll_account_wx).performClick();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "bind-code";
        WeChat.replies(WXEntryActivity.class, resp);
        waitUntil(() -> "已绑定".equals(text(R.id.tv_account_wx)));
        // The openid is stored once the bind succeeds, and the avatar URL stays the uploaded one.
        assertTrue(((String) sp().get("open_id", "")).startsWith("o"));
        assertTrue(((String) sp().get("image", "")).startsWith(server.url() + "/upload/"));

        // CodeActivity is opened with flag 2 for the password row and flag 3 for the phone row.
        assertOpens(R.id.ll_pass, CodeActivity.class, 2);
        assertOpens(R.id.ll_phone, CodeActivity.class, 3);
    }

    @Test
    public void nameScreenEditsNicknameCityAndReferralCodeOnce() {
        login();
        controller = Robolectric.buildActivity(PersonalActivity.class).setup();
        personal = controller.get();
        // The intent the row starts is used to build NameActivity, so its flag (1 for name, 2 for
        // city, 3 for code) decides what the screen edits.
        NameActivity name = Robolectric.buildActivity(NameActivity.class, assertOpens(R.id.ll_name, NameActivity.class, 1)).setup().get();
        type(name, R.id.et_input, "新昵称");
        name.findViewById(R.id.iv_confirm).performClick();
        waitUntil(name::isFinishing);
        assertEquals("设置成功", latestToast());

        NameActivity city = Robolectric.buildActivity(NameActivity.class, assertOpens(R.id.ll_city, NameActivity.class, 2)).setup().get();
        // confirming the empty field keeps the stored city
        city.findViewById(R.id.iv_confirm).performClick();
        assertEquals("请输入城市", latestToast());
        type(city, R.id.et_input, "杭州市");
        city.findViewById(R.id.iv_confirm).performClick();
        waitUntil(city::isFinishing);

        NameActivity code = Robolectric.buildActivity(NameActivity.class, assertOpens(R.id.ll_code, NameActivity.class, 3)).setup().get();
        // Three digits are refused; the code must have four.
        type(code, R.id.et_input, "002");
        code.findViewById(R.id.iv_confirm).performClick();
        assertEquals("请输入4位推荐码", latestToast());
        type(code, R.id.et_input, "0002");
        code.findViewById(R.id.iv_confirm).performClick();
        waitUntil(code::isFinishing);

        // Pausing and resuming lets the screen show what the name screens saved.
        controller.pause().resume();
        assertEquals("新昵称", text(R.id.tv_name));
        assertEquals("杭州市", text(R.id.tv_city));
        assertEquals("0002", text(R.id.tv_code));
        // Once set, the referral code row refuses edits with a toast.
        personal.findViewById(R.id.ll_code).performClick();
        assertEquals("推荐码不可编辑", latestToast());
    }

    private SPUtils sp() {
        return new SPUtils(app(), 0);
    }

    private String text(int id) {
        return ((TextView) personal.findViewById(id)).getText().toString();
    }

    /** Taps a row and then the option of the pop-up it shows. */
    private void choose(int row, String option) {
        personal.findViewById(row).performClick();
        // Looks up the button container of the latest pop-up. Every child whose text matches the
        // option is clicked, and nothing happens if none matches.
        ViewGroup buttons = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_pop_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (option.equals(((TextView) buttons.getChildAt(i)).getText().toString())) {
                buttons.getChildAt(i).performClick();
            }
        }
    }

    private Intent assertOpens(int row, Class<?> screen, int flag) {
        personal.findViewById(row).performClick();
        // Consumes the next started intent, so rows must be checked in the order they were tapped.
        Intent started = shadowOf(personal).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(flag, started.getIntExtra("flag", 0));
        return started;
    }
}
