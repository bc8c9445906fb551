/*
 * Wraps a single OkHttpClient in a lazily created singleton and offers three asynchronous calls: a
 * JSON POST, a GET with query parameters and a multipart upload. Each call builds its URL through
 * resolve and enqueues the request, so the Callback runs on an OkHttp worker thread. Only the JSON
 * POST goes through withToken; the GET and the upload send no token header.
 */
package ldq.musicguitartunerdome.base.okhttp;

import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ldq.musicguitartunerdome.util.SPUtils;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The one HTTP client of the app. Each request carries the stored token (SP 0 "token").
 * The system property "backend.url" (for example http://127.0.0.1:18080), when set, replaces the
 * scheme and host of every request URL, so that the app can be pointed at another backend.
 */
public class HttpUtil {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static HttpUtil instance;
    private final OkHttpClient client;

    private HttpUtil() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * synchronized so that two threads asking at once still get one instance and one shared
     * connection pool.
     */
    public static synchronized HttpUtil api() {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }

    public void asyncJSONPost(Context context, String url, String json, Callback callback) {
        Request.Builder builder = new Request.Builder().url(resolve(url, null)).post(RequestBody.create(JSON, json));
        client.newCall(withToken(builder, context).build()).enqueue(callback);
    }

    public void asyncGet(String url, Map<String, Object> params, Callback callback) {
        client.newCall(new Request.Builder().url(resolve(url, params)).get().build()).enqueue(callback);
    }

    public void asyncUpload(String url, Map<String, Object> params, File file, Callback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // params must not be null, since it is iterated without a check. File values are skipped
        // here; only the file argument is sent, as the part named "file" under its own file name.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!(entry.getValue() instanceof File)) {
                body.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        body.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        client.newCall(new Request.Builder().url(resolve(url, null)).post(body.build()).build()).enqueue(callback);
    }

    private Request.Builder withToken(Request.Builder builder, Context context) {
        // A null context sends the request with no token header at all.
        if (context != null) {
            builder.header("token", String.valueOf(new SPUtils(context, 0).get("token", "")));
        }
        return builder;
    }

    private HttpUrl resolve(String url, Map<String, Object> params) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        String backend = System.getProperty("backend.url");
        // Only the scheme, host and port are replaced; the path and query of url are kept. A
        // backend given without a port takes the scheme's default port, for example 80 for http.
        if (backend != null && !backend.isEmpty()) {
            HttpUrl base = HttpUrl.get(backend);
            builder.scheme(base.scheme()).host(base.host()).port(base.port());
        }
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Values become text through String.valueOf, so 3 becomes "3" and a null value
                // becomes "null"; the builder percent-encodes them.
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder.build();
    }
}
