package ldq.musicguitartunerdome.util;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ldq.musicguitartunerdome.bean.UserResult;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SPUtilsTest {
    private static final String LOGIN = "{\"error_code\":0,\"error_msg\":\"ok\",\"data\":{\"id\":7,\"token\":\"t1\","
            + "\"phone\":\"13800138000\",\"nick_name\":\"琴友\",\"gold\":30,\"integral\":12,\"level\":2,"
            + "\"min\":10,\"max\":29,\"sign\":true}}";
    private static final String PROFILE = "{\"error_code\":0,\"error_msg\":\"ok\",\"data\":{\"id\":7,"
            + "\"nick_name\":\"新名字\",\"gold\":50}}";

    @Test
    public void loginStoresTheSessionAndAProfileRefreshKeepsIt() {
        SPUtils sp = new SPUtils(RuntimeEnvironment.getApplication(), 0);
        sp.updateUser(new Gson().fromJson(LOGIN, UserResult.class), 1);
        assertEquals("t1", sp.get("token", ""));
        assertEquals(7, sp.get("id", 0));
        assertEquals(true, sp.get("sign", false));
        assertEquals(29, sp.get("max", 0));

        sp.updateUser(new Gson().fromJson(PROFILE, UserResult.class), 2);
        SPUtils again = new SPUtils(RuntimeEnvironment.getApplication(), 0);
        assertEquals("t1", again.get("token", ""));
        assertEquals("新名字", again.get("nick_name", ""));
        assertEquals(50, again.get("gold", 0));
    }

    @Test
    public void clearEmptiesOnlyItsFile() {
        SPUtils user = new SPUtils(RuntimeEnvironment.getApplication(), 0);
        user.updateUser(new Gson().fromJson(LOGIN, UserResult.class), 1);
        SPUtils location = new SPUtils(RuntimeEnvironment.getApplication(), 1);
        location.put("currentCity", "杭州市");
        location.commit();

        user.clear();
        assertEquals("", user.get("token", ""));
        assertEquals(0, user.get("id", 0));
        assertEquals("杭州市", location.get("currentCity", ""));
    }
}
