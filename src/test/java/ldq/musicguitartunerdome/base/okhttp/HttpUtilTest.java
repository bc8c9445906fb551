/*
 * Sends real requests through HttpUtil's async GET, JSON POST and upload, and waits on each
 * callback with a CompletableFuture that gives up after 10 seconds. call() turns any request into
 * its response body string, and parse reads that as a JSON object for the checks. The upload test
 * also fetches the returned url and compares bytes.
 */
package ldq.musicguitartunerdome.base.okhttp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.base.Url;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HttpUtilTest extends AppTest {

    @Test
    public void jsonPostReachesTheBackendWithItsFilter() throws Exception {
        // Filters on classify_id = 2, so every returned row must carry 2.
        String json = "{\"page\":1,\"row\":10,\"key_arr\":[{\"keyword\":\" classify_id = ?\",\"value\":\"2\"}]}";
        JsonArray songs = parse(call(c -> HttpUtil.api().asyncJSONPost(app(), "https://app.example/api/list/songs", json, c)))
                .getAsJsonArray("data");
        assertTrue(songs.size() > 0);
        for (int i = 0; i < songs.size(); i++) {
            assertEquals(2, songs.get(i).getAsJsonObject().get("classify_id").getAsInt());
        }
    }

    @Test
    public void getSendsItsParamsAsTheQuery() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("appid", Url.APP_ID);
        params.put("secret", "WECHAT_APP_SECRET");
        params.put("code", "c-42");
        params.put("grant_type", "authorization_code");
        // The same params sent twice must bring back the same openid.
        JsonObject first = parse(call(c -> HttpUtil.api().asyncGet(Url.WECHAT_ACCESS_TOKEN, params, c)));
        JsonObject again = parse(call(c -> HttpUtil.api().asyncGet(Url.WECHAT_ACCESS_TOKEN, params, c)));
        assertTrue(first.has("openid"));
        assertEquals(first.get("openid"), again.get("openid"));
    }

    @Test
    public void uploadIsServedBack() throws Exception {
        File file = new File(app().getCacheDir(), "head.png");
        // Eight known bytes are written, uploaded, then fetched from the returned url with no
        // params and compared byte for byte.
        byte[] bytes = {1, 2, 3, 4, 5, 6, 7, 8};
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("action", "Android");
        params.put("file", file);
        String url = parse(call(c -> HttpUtil.api().asyncUpload("https://tuner.example/api/upload", params, file, c)))
                .getAsJsonObject("data").get("url").getAsString();
        CompletableFuture<byte[]> served = new CompletableFuture<>();
        HttpUtil.api().asyncGet(url, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                served.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                served.complete(response.body().bytes());
            }
        });
        assertArrayEquals(bytes, served.get(10, TimeUnit.SECONDS));
    }

    private interface Request {
        void send(Callback callback);
    }

    /**
     * onFailure completes the future exceptionally, so get throws ExecutionException; no reply
     * within 10 seconds throws TimeoutException.
     */
    private String call(Request request) throws Exception {
        CompletableFuture<String> body = new CompletableFuture<>();
        request.send(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                body.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                body.complete(response.body().string());
            }
        });
        return body.get(10, TimeUnit.SECONDS);
    }

    private JsonObject parse(String json) {
        return new JsonParser().parse(json).getAsJsonObject();
    }
}
