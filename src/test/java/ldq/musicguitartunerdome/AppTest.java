package ldq.musicguitartunerdome;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import ldq.musicguitartunerdome.bean.UserResult;
import ldq.musicguitartunerdome.util.MD5;
import ldq.musicguitartunerdome.util.SPUtils;
import server.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the screen tests: a fresh backend stand-in on a free port for each test, the app pointed
 * at it through "backend.url", and helpers to wait for its replies on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "123456";

    protected BackendServer server;

    @Before
    public void startBackend() throws IOException {
        server = BackendServer.start(0);
        System.setProperty("backend.url", server.url());
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected void waitUntil(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    fail("condition not met in time");
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity that the app starts. */
    protected Intent nextStarted() {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    protected String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs the seed user in at the backend and stores the session as the login screen does. */
    protected UserResult login() {
        JsonObject body = new JsonObject();
        body.addProperty("phone", PHONE);
        body.addProperty("password", MD5.md5(PASSWORD));
        UserResult result = new Gson().fromJson(post("api/mobilelogin", body.toString(), null), UserResult.class);
        new SPUtils(app(), 0).updateUser(result, 1);
        return result;
    }

    /** A request straight to the backend, for a test's own setup and checks. */
    protected String post(String path, String json, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            if (token != null) {
                c.setRequestProperty("token", token);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
