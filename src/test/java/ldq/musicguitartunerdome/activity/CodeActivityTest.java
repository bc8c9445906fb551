/*
 * Drives the SMS code screen through the three paths its "flag" extra selects: 1 registers a new
 * number, 2 resets a forgotten password and 3 binds a new phone. It also covers an error reply to
 * the code request and the local field checks of the two password screens. codeScreen opens the
 * screen with a phone and asks for a code; the test reads the issued code from server.smsCode and
 * passes it to enterCode. Each following screen is built from the intent that nextStarted returns,
 * and results are checked in SPUtils and by loginCode, which logs in against the backend directly.
 */
package ldq.musicguitartunerdome.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.util.MD5;
import ldq.musicguitartunerdome.util.SPUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CodeActivityTest extends AppTest {
    /**
     * Number used for registration and phone change; it differs from PHONE, which the reset test
     * logs in with PASSWORD.
     */
    private static final String NEW_PHONE = "13700137000";

    @Test
    public void registerWithTheSmsCodeThenSetPasswordAndReferralCode() {
        CodeActivity codeScreen = codeScreen(1, NEW_PHONE);
        TextView btnCode = codeScreen.findViewById(R.id.btn_code);
        // The code request made by codeScreen starts the countdown, and while it runs the button
        // takes no clicks.
        waitUntil(() -> btnCode.getText().toString().startsWith("重新发送 ("));
        assertFalse(btnCode.isClickable());
        // the countdown runs out (shortened to its last second); another code restarts it at 60 s
        ReflectionHelpers.setField(codeScreen, "time", 1);
        // With one second left, the countdown ends within a tick and restores both the initial
        // label and the click.
        waitUntil(() -> "获取验证码".equals(btnCode.getText().toString()) && btnCode.isClickable());
        btnCode.performClick();
        waitUntil(() -> btnCode.getText().toString().startsWith("重新发送 ("));
        // The new countdown starts again from 60 s, not from where the previous one stopped.
        assertEquals("重新发送 (60s)", btnCode.getText().toString());
        // The second argument is the flag the screen was opened with, so the code looked up
        // belongs to this request.
        String code = server.smsCode(NEW_PHONE, 1);
        // A wrong code is any code that differs from the issued one: "1111" when the issued code
        // is "0000", "0000" otherwise.
        enterCode(codeScreen, code.equals("0000") ? "1111" : "0000");
        waitUntil(() -> "验证码错误".equals(latestToast()));
        // The right code is still accepted after a rejected one.
        enterCode(codeScreen, code);
        Intent next = nextStarted();
        assertEquals(RegActivity.class.getName(), next.getComponent().getClassName());
        // On a valid code the screen starts RegActivity and finishes itself.
        assertTrue(codeScreen.isFinishing());

        // RegActivity is built from the started intent, so it receives whatever CodeActivity
        // passed on.
        RegActivity reg = Robolectric.buildActivity(RegActivity.class, next).setup().get();
        type(reg, R.id.et_pass1, "abc123");
        type(reg, R.id.et_pass2, "abc123");
        type(reg, R.id.et_name, "新琴友");
        // A successful registration opens HomeActivity with "success" true and stores the nickname
        // under "nick_name".
        reg.findViewById(R.id.iv_reg).performClick();
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("success", false));
        assertEquals("新琴友", new SPUtils(app(), 0).get("nick_name", ""));

        // the home screen asks for a referral code a second after it opens
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog referral = dialogWith(R.id.et_code);
        ((EditText) referral.findViewById(R.id.et_code)).setText("0001");
        referral.findViewById(R.id.iv_confirm).performClick();
        waitUntil(() -> !referral.isShowing());
        assertEquals("设置成功", latestToast());
        // Error code 0: the new phone logs in with the password set on RegActivity.
        assertEquals(0, loginCode(NEW_PHONE, "abc123"));
    }

    @Test
    public void forgotPasswordResetsItWithTheSmsCode() {
        CodeActivity codeScreen = codeScreen(2, PHONE);
        // smsCode returns null until the server has issued a code for this phone and flag, so the
        // wait covers the request's round trip.
        waitUntil(() -> server.smsCode(PHONE, 2) != null);
        enterCode(codeScreen, server.smsCode(PHONE, 2));
        Intent next = nextStarted();
        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
        type(reset, R.id.et_pass1, "654321");
        type(reset, R.id.et_pass2, "654321");
        // A valid pair sends the user to LoginActivity, with a toast asking them to log in again.
        reset.findViewById(R.id.btn_reset).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("设置成功, 请重新登录", latestToast());
        assertEquals(0, loginCode(PHONE, "654321"));
        // The old password no longer logs in (error code 1).
        assertEquals(1, loginCode(PHONE, PASSWORD));
    }

    @Test
    public void changePhoneBindsTheNewNumber() {
        login();
        CodeActivity codeScreen = codeScreen(3, NEW_PHONE);
        waitUntil(() -> server.smsCode(NEW_PHONE, 3) != null);
        enterCode(codeScreen, server.smsCode(NEW_PHONE, 3).equals("0000") ? "1111" : "0000");
        waitUntil(() -> "验证码错误".equals(latestToast()));
        // A rejected code leaves the stored phone unchanged.
        assertEquals(PHONE, new SPUtils(app(), 0).get("phone", ""));
        enterCode(codeScreen, server.smsCode(NEW_PHONE, 3));
        assertEquals(PersonalActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After the right code the screen opens PersonalActivity and stores the new number, and
        // the old password then logs in with that number.
        assertEquals(NEW_PHONE, new SPUtils(app(), 0).get("phone", ""));
        assertEquals(0, loginCode(NEW_PHONE, PASSWORD));
    }

    @Test
    public void aCodeRequestAnsweredWithAnErrorPageCanBeSentAgain() throws IOException {
        // a gateway in front of the backend answers with an error page: the user is told and may retry
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 502 with an HTML body, so the app gets neither a success status nor
        // JSON.
        gateway.createContext("/", ex -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(502, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        gateway.start();
        try {
            // Points the code request made next at the gateway.
            System.setProperty("backend.url", "http://127.0.0.1:" + gateway.getAddress().getPort());
            TextView btnCode = codeScreen(1, NEW_PHONE).findViewById(R.id.btn_code);
            // The failure is shown as a toast, and the button is clickable again instead of locked
            // in a countdown.
            waitUntil(() -> latestToast() != null && btnCode.isClickable());
        } finally {
            // This sits in finally so the server stops even when the wait fails; 0 gives open
            // exchanges no grace period.
            gateway.stop(0);
        }
    }

    @Test
    public void passwordScreensCheckTheirFieldsInOrder() {
        // The screen is built without extras; each case is asserted at once, with no wait, so
        // these checks answer before any request.
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        // Each row gives the password, the confirmation, the name and the expected toast. Each row
        // breaks only the check it targets, in order: empty password, a confirmation of one space
        // (treated as not entered), a mismatch, five characters against the 6 to 16 rule, and a
        // blank name.
        String[][] regCases = {
                {"", "abc123", "name", "请设置密码"},
                {"abc123", " ", "name", "请再次输入密码"},
                {"abc123", "abc124", "name", "两次密码输入不一致"},
                {"abc12", "abc12", "name", "请输入6-16位密码"},
                {"abc123", "abc123", " ", "请输入用户名"},
        };
        for (String[] c : regCases) {
            type(reg, R.id.et_pass1, c[0]);
            type(reg, R.id.et_pass2, c[1]);
            type(reg, R.id.et_name, c[2]);
            reg.findViewById(R.id.iv_reg).performClick();
            assertEquals(c[3], latestToast());
        }

        // The backend rejects code "1234", so the last case passes every local check and fails on
        // the server.
        Intent withCode = new Intent(app(), ResetPasswordActivity.class).putExtra("phone", PHONE).putExtra("code", "1234");
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, withCode).setup().get();
        // Here a trailing space makes the two passwords differ, while an empty field is still
        // caught first.
        String[][] resetCases = {
                {"", "abc123", "请输入密码"},
                {"abc123", "", "请输入确认密码"},
                {"abc123 ", "abc123", "两次密码输入不一致"},
                {"abc12", "abc12", "密码长度6～16位"},
                {"abc123", "abc123", "验证码已失效，请重新获取"},
        };
        for (String[] c : resetCases) {
            type(reset, R.id.et_pass1, c[0]);
            type(reset, R.id.et_pass2, c[1]);
            reset.findViewById(R.id.btn_reset).performClick();
            // Waited for rather than asserted, because the last case depends on the backend's
            // reply.
            waitUntil(() -> c[2].equals(latestToast()));
        }
        // A rejected reset keeps the screen open.
        assertFalse(reset.isFinishing());
    }

    /** CodeActivity with the flag, the phone entered and the code asked for. */
    private CodeActivity codeScreen(int flag, String phone) {
        // The flag picks the path taken after a valid code.
        Intent intent = new Intent(app(), CodeActivity.class).putExtra("flag", flag);
        CodeActivity screen = Robolectric.buildActivity(CodeActivity.class, intent).setup().get();
        type(screen, R.id.et_phone, phone);
        screen.findViewById(R.id.btn_code).performClick();
        return screen;
    }

    private void enterCode(CodeActivity screen, String code) {
        type(screen, R.id.et_code, code);
        screen.findViewById(R.id.btn_next).performClick();
    }

    /** The latest shown dialog that holds this view. */
    static Dialog dialogWith(int id) {
        // Scans every shown dialog and keeps the last one that holds the view; returns null when
        // none does.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            found = d.findViewById(id) != null ? d : found;
        }
        return found;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private int loginCode(String phone, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("password", MD5.md5(password));
        // The password is sent as its MD5 hash with no token; the result is the backend's
        // error_code field.
        return new JsonParser().parse(post("api/mobilelogin", body.toString(), null)).getAsJsonObject().get("error_code").getAsInt();
    }
}
