/*
 * Handles each reply that WeChat sends back to the app and turns it into an in-app broadcast. The
 * reply intent goes through api.handleIntent into onResp, which picks a branch by command type.
 * Share and pay replies are broadcast and the screen closes at once. A successful login makes two
 * chained asynchronous GET requests: the code becomes a token, and the token becomes a profile.
 * Network callbacks never touch the UI themselves: they put the profile in userInfo or the failure
 * text in a message, and handler then broadcasts or shows a toast and closes the screen.
 */
package ldq.musicguitartunerdome.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * WeChat's callback screen.
 * Login (SendAuth): code → sns/oauth2/access_token → sns/userinfo → broadcast "authlogin" with
 * openid, image, city, sex, nickname, reg_type, version (read by LoginActivity and PersonalActivity).
 * Share (SendMessageToWX): broadcast Url.ACTION with "status" 1 (sent) or -1 (failed/cancelled).
 * Pay (WXPayEntryActivity): broadcast Url.ACTION_RECHARGE with "wxResult" = errCode (0 paid, -1 error,
 * -2 cancelled), read by PayActivity, FlutterBuyActivity and CommonDetailaActivity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    //微信开放平台 AppSecret (与 Url.APP_ID 配套)
    private static final String APP_SECRET = "WECHAT_APP_SECRET";

    /**
     * Created in onCreate; onNewIntent relies on it already existing when a running instance
     * receives a later reply.
     */
    private IWXAPI api;
    /**
     * Written on the HTTP callback's thread just before handler gets message 1, and read only by
     * sendAuthLogin when that message is handled.
     */
    private JsonObject userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Url.APP_ID, false);
        // An intent that is not a WeChat reply has nothing to handle.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this reply rather than the
        // one that first launched the screen.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests that WeChat starts are not acted on; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Every branch ends with finish except a successful login, which keeps the screen open
        // until handler finishes it after the network chain.
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    // The cast holds because a response of type COMMAND_SENDAUTH is a
                    // SendAuth.Resp, which carries the one-time login code.
                    getAccessToken(((SendAuth.Resp) resp).code);
                } else {
                    finish();
                }
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                Intent intent = new Intent(Url.ACTION);
                // Setting the package limits delivery to receivers inside this app.
                intent.setPackage(getPackageName());
                // ERR_OK (0) becomes 1; any other code, for example -2, becomes -1.
                intent.putExtra("status", resp.errCode == BaseResp.ErrCode.ERR_OK ? 1 : -1);
                sendBroadcast(intent);
                finish();
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                Intent recharge = new Intent(Url.ACTION_RECHARGE);
                recharge.setPackage(getPackageName());
                // The raw errCode is passed on unchanged, so receivers tell success, error and
                // cancel apart themselves.
                recharge.putExtra("wxResult", resp.errCode);
                sendBroadcast(recharge);
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Exchanges the login code for an access token and the user's openid.
     */
    private void getAccessToken(String code) {
        Map<String, Object> params = new HashMap<>();
        params.put("appid", Url.APP_ID);
        params.put("secret", APP_SECRET);
        params.put("code", code);
        params.put("grant_type", "authorization_code");
        // The second request is started only from inside this callback, which fixes the order
        // token → profile.
        HttpUtil.api().asyncGet(Url.WECHAT_ACCESS_TOKEN, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A body that is not a JSON object makes the parser throw, and the catch
                    // reports it like a missing field.
                    JsonObject json = new JsonParser().parse(response.body().string()).getAsJsonObject();
                    // A reply without both fields, such as an error object, counts as an
                    // authorization failure.
                    if (json.has("access_token") && json.has("openid")) {
                        getUserInfo(json.get("access_token").getAsString(), json.get("openid").getAsString());
                    } else {
                        sendError("微信授权失败");
                    }
                } catch (Exception e) {
                    sendError("微信授权失败");
                }
            }
        });
    }

    private void getUserInfo(String accessToken, String openid) {
        Map<String, Object> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("openid", openid);
        HttpUtil.api().asyncGet(Url.WECHAT_USER_INFO, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JsonObject json = new JsonParser().parse(response.body().string()).getAsJsonObject();
                    // openid is the test for a real profile; an error reply lacks it and ends in
                    // the failure toast.
                    if (json.has("openid")) {
                        // Assigned before the message is sent, so handleMessage reads the finished
                        // profile.
                        userInfo = json;
                        handler.sendEmptyMessage(1);
                    } else {
                        sendError("获取微信用户信息失败");
                    }
                } catch (Exception e) {
                    sendError("获取微信用户信息失败");
                }
            }
        });
    }

    private void sendError(String text) {
        // what = 3 with the text in obj; handleMessage casts obj to String for the toast.
        Message message = handler.obtainMessage(3, text);
        handler.sendMessage(message);
    }

    /**
     * 1 = user info in userInfo: send "authlogin"; 3 = failure text in obj. Both end this screen.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Created as a field while the activity is constructed on the main thread, so these
            // branches run there even though the messages come from network callbacks. Any other
            // what value still reaches finish.
            switch (msg.what) {
                case 1:
                    sendAuthLogin();
                    break;
                case 3:
                    Toast.makeText(WXEntryActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
            // Runs after both a broadcast and a toast, so the screen closes however the login
            // ended.
            finish();
        }
    };

    /**
     * Absent or JSON-null string fields go out as "", sex defaults to 0, and reg_type is always
     * "2".
     */
    private void sendAuthLogin() {
        Intent intent = new Intent("authlogin");
        intent.setPackage(getPackageName());
        intent.putExtra("openid", getString(userInfo, "openid"));
        intent.putExtra("image", getString(userInfo, "headimgurl"));
        intent.putExtra("city", getString(userInfo, "city"));
        intent.putExtra("sex", userInfo.has("sex") ? userInfo.get("sex").getAsInt() : 0);
        intent.putExtra("nickname", getString(userInfo, "nickname"));
        intent.putExtra("reg_type", "2");
        intent.putExtra("version", getVersionName());
        sendBroadcast(intent);
    }

    private String getString(JsonObject json, String name) {
        // {"city":null} or a missing "city" both give ""; otherwise the value is read as a string.
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    private String getVersionName() {
        try {
            // The app's own versionName; a NameNotFoundException gives "".
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
