/*
 * Checks phone login in LoginActivity. Invalid fields are refused with toasts in a fixed order, a
 * wrong password gets the server's refusal, and the right password finishes the screen with
 * RESULT_OK, stores the user in store 0 and broadcasts the login.
 */
package ldq.musicguitartunerdome.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.util.SPUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    @Test
    public void phoneLoginChecksItsFieldsInOrderThenLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.et_phone);
        EditText pass = login.findViewById(R.id.et_pass);
        // Each row holds a phone, a password and the expected toast, and each row fails only the
        // next check in turn. The rows therefore also pin the order of the checks: empty phone,
        // then a ten-digit number, then a blank password, then a password of five characters.
        String[][] refused = {
                {"", "123456", "手机号为空"},
                {"1380013800", "123456", "非法手机号"},
                {PHONE, " ", "密码为空"},
                {PHONE, "12345", "密码长度6～16位"},
        };
        for (String[] r : refused) {
            phone.setText(r[0]);
            pass.setText(r[1]);
            login.findViewById(R.id.btn_login).performClick();
            assertEquals(r[2], latestToast());
        }

        // The phone is still the valid one from the last row, so this wrong password reaches the
        // server.
        pass.setText("654321");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> "密码错误".equals(latestToast()));
        assertFalse(login.isFinishing());

        // the server holds only the MD5 of the password, so this login succeeds only if the MD5 was sent
        pass.setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        SPUtils sp = new SPUtils(app(), 0);
        assertFalse("".equals(sp.get("token", "")));
        assertEquals(1, sp.get("id", 0));
        assertEquals("琴友小周", sp.get("nick_name", ""));
        // The login broadcast must be the last one sent.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals("jason.broadcast.action.login", sent.get(sent.size() - 1).getAction());
    }
}
