/*
 * Signs a user in either with a phone number and password or through WeChat, and closes itself
 * once a token is stored. Phone login validates the fields, posts a JSON body carrying the MD5 of
 * the password, and hands the reply to a main-thread Handler. WeChat login sends an auth request
 * through the WeChat SDK. It continues when an "authlogin" broadcast with the user's profile
 * reaches the inner receiver, which posts that profile to a second endpoint. Both paths store the
 * parsed reply in the shared result field before messaging the handler. On success they save the
 * user through SPUtils, broadcast a login action and finish with RESULT_OK.
 */
package ldq.musicguitartunerdome.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.LogBean;
import ldq.musicguitartunerdome.bean.UserResult;
import ldq.musicguitartunerdome.bean.WeChatBean2;
import ldq.musicguitartunerdome.util.Check;
import ldq.musicguitartunerdome.util.MD5;
import ldq.musicguitartunerdome.util.MyClickableSpan;
import ldq.musicguitartunerdome.util.SPUtils;

import okhttp3.Call;
import okhttp3.Response;

public class LoginActivity extends BaseActivity {
    private static SharedPreferences.Editor editor;
    private IWXAPI api;
    private TextView btn_reg, btn_forget, btn_cancel, reg_xieyi;
    private EditText et_phone, et_pass;
    private ImageView btn_login, iv_wechat;
    /**
     * Holds the last reply parsed by either login request. It is set on an OkHttp thread, then
     * read by checkData or checkDataWx when the handler message arrives.
     */
    private UserResult result;
    private TextView tv_skip;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_login;
    }

    @Override
    public void initSetting() {
        // Hides the status bar so the login screen covers the whole display.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void initView() {
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_pass = (EditText) findViewById(R.id.et_pass);
        btn_login = (ImageView) findViewById(R.id.btn_login);
        btn_reg = (TextView) findViewById(R.id.btn_reg);
        btn_forget = (TextView) findViewById(R.id.btn_forget);
        iv_wechat = (ImageView) findViewById(R.id.iv_wechat);
        btn_cancel = (TextView) findViewById(R.id.btn_cancel);
        reg_xieyi = (TextView) findViewById(R.id.reg_xieyi);

    }

    @Override
    public void initEvent() {
        // The receiver is kept in a field so onDestroy can unregister it. It is registered before
        // the click listeners below are attached, so it is already listening when a WeChat request
        // can be sent.
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("authlogin");
        // On API 33+ the receiver is registered as not exported, so broadcasts from other apps
        // cannot reach it; below that a sender must hold this app's AUTH_LOGIN permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiveBroadCast, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiveBroadCast, intentFilter, getPackageName() + ".permission.AUTH_LOGIN", null);
        }
        btn_login.setOnClickListener(this);
        btn_reg.setOnClickListener(this);
        btn_forget.setOnClickListener(this);
        iv_wechat.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        reg_xieyi.setOnClickListener(this);

        // Span ends are exclusive. The first span covers characters 15 to 21, which is the
        // agreement title and its closing bracket. The second covers 23 to 28, which is the whole
        // bracketed privacy title. Editing the sentence means recounting both ranges.
        SpannableStringBuilder style =new SpannableStringBuilder("登录即代表您已经同意古琴调琴《用户注册协议》及《隐私政策》");
        // The second argument, 1 or 2, tells MyClickableSpan which of the two links was tapped.
        style.setSpan(new MyClickableSpan(this, 1), 15,22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new MyClickableSpan(this, 2), 23,29, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps on to the clickable spans.
        reg_xieyi.setMovementMethod(LinkMovementMethod.getInstance());
        reg_xieyi.setText(style);

    }


    @Override
    public void initData() {
        // Registers this app with the WeChat SDK under Url.APP_ID; api must be ready before the
        // WeChat button's sendReq runs.
        api = WXAPIFactory.createWXAPI(this, Url.APP_ID, true);
        api.registerApp(Url.APP_ID);
    }

    @Override
    public void onClick(View view) {
        // Checks run in order and stop at the first failure: empty phone, invalid phone, empty
        // password, then a password rejected by Check.checkPassword. Only input passing all four
        // reaches userLogin, and the trimmed values are what get sent.
        switch (view.getId()) {
            case R.id.btn_login:
                if (et_phone.getText().toString().trim().isEmpty()) {
                    showToast("手机号为空");
                    return;
                }
                if (!Check.checkMobile(et_phone.getText().toString().trim())) {
                    showToast("非法手机号");
                    return;
                }
                if (et_pass.getText().toString().trim().isEmpty()) {
                    showToast("密码为空");
                    return;
                }
                if (!Check.checkPassword(et_pass.getText().toString().trim())) {
                    showToast("密码长度6～16位");
                    return;
                }
                userLogin(et_phone.getText().toString().trim(), et_pass.getText().toString().trim());
                break;
            case R.id.btn_reg:
                // Flag 1 opens CodeActivity for registration and closes this page. Flag 2, below,
                // opens it for a forgotten password without calling finish, so this page stays on
                // the back stack.
                startActivity(new Intent(LoginActivity.this, CodeActivity.class).putExtra("flag", 1));
                finish();
                break;
            case R.id.btn_forget:
                startActivity(new Intent(LoginActivity.this, CodeActivity.class).putExtra("flag", 2));

                break;
            case R.id.iv_wechat:
                // The scope asks WeChat for the user's profile, and the state value is returned
                // with the response. No result comes back here; the login continues in
                // ReceiveBroadCast.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "ldq.musicguitartunerdome";
                api.sendReq(req);
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.reg_xieyi:
                startActivity(new Intent(this, CommonDetailaActivity.class).putExtra("flag",11).putExtra("id",6));
                break;
        }
    }

    /**
     * Treats any non-empty "token" in the SPUtils store (mode 0) as signed in. A missing token
     * reads as "" and so counts as signed out.
     */
    public Boolean isLogin() {
        SPUtils sp = new SPUtils(this, 0);
        String token = (String) sp.get("token", "");
        if (!"".equals(token)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        // Runs each time the screen becomes visible. If a token is already stored, the page closes
        // at once through returnActivity, which also sends the login broadcast again.
        super.onResume();
        if (isLogin()) {
            returnActivity();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports RESULT_CANCELED to the caller, whereas btn_cancel finishes without setting
        // a result.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private ReceiveBroadCast receiveBroadCast;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiveBroadCast != null) {
            unregisterReceiver(receiveBroadCast);
        }
        // Drops pending messages so a late network reply cannot trigger toasts or finish() on a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    class ReceiveBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Absent string extras come back as null and are passed on as such. A missing sex
            // reads as 0, which wxLogin treats as no gender.
            String openid = intent.getStringExtra("openid");
            String image = intent.getStringExtra("image");
            String city = intent.getStringExtra("city");
            int sex = intent.getIntExtra("sex", 0);
            String nickname = intent.getStringExtra("nickname");
            String reg_type = intent.getStringExtra("reg_type");
            String version = intent.getStringExtra("version");

            wxLogin(openid, image, city, sex, nickname, reg_type, version);
        }
    }

    /**
     * Message codes: 2 = phone login response, 3 = network or parse error text in obj, 13 = WeChat
     * login response. Created on the main thread, so handling runs there.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case Url.UPDATE_USER_INFO:
                    checkData();
                    break;
                case Url.ERROR_INFO:
                    showToast((String) msg.obj);
                    break;
                case Url.UPDATE_USER_INFO_WX:
                    checkDataWx();
                    break;
            }
        }

        ;
    };

    private void userLogin(String phone, String pass) {
        LogBean log = new LogBean();
        log.setPhone(phone);
        // Only MD5.md5 of the password is placed in the request body, never the typed text.
        log.setPassword(MD5.md5(pass));
        final Gson gson = new Gson();
        String json = gson.toJson(log);
        // One Message per request is enough because OkHttp calls either onFailure or onResponse
        // for a call, never both, so it is sent once.
        final Message meg = new Message();
        HttpUtil.api().asyncJSONPost(this, "https://app-backend.example/api/mobilelogin", json, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                meg.what = Url.ERROR_INFO;
                // e.getMessage() can be null, and the ERROR_INFO handler uses it as the toast
                // text.
                meg.obj = e.getMessage();
                handler.sendMessage(meg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on an OkHttp background thread. result is written here and then read on the
                // main thread through the handler. A parse failure is shown like a network error.
                String json = response.body().string();
                try {
                    result = gson.fromJson(json, UserResult.class);
                    meg.what = Url.UPDATE_USER_INFO;
                    handler.sendMessage(meg);
                } catch (Exception e) {
                    e.printStackTrace();
                    meg.what = Url.ERROR_INFO;
                    meg.obj = e.getMessage();
                    handler.sendMessage(meg);
                }
            }
        });
    }

    private void checkData() {

        if (result != null) {
            // Success needs both error_code 0 and the exact message "ok"; anything else shows the
            // server's message as a toast. A null result, as Gson gives for an empty body, is
            // ignored silently.
            if (result.getError_code() == 0 && "ok".equals(result.getError_msg())) {
                updateUser();
                returnActivity();
            }else {
                showToast(result.getError_msg());
            }
        }
    }


    private void updateUser() {
        SPUtils sp = new SPUtils(LoginActivity.this, 0);
        // Writes the reply into the SharedPreferences store, passing 1 as the second argument.
        sp.updateUser(result,1);


    }

    /**
     * 广播登录成功并关闭登录页
     */
    private void returnActivity() {
        // Listeners for this action read "data" and "type"; both login paths send type 1.
        Intent intent = new Intent("jason.broadcast.action.login");
        intent.putExtra("data", "登录成功");
        intent.putExtra("type", 1);
        sendBroadcast(intent);
        setResult(RESULT_OK, new Intent());
        showToast("登录成功");
        finish();
    }

    /**
     * The body always carries reg_type 2 and device 1. Gender is set only for a nonzero sex, so a
     * 0 leaves the bean's default value.
     */
    private void wxLogin(String openid, String image, String city, int sex, String nickname, String reg_type, String version) {
        WeChatBean2 wx = new WeChatBean2();
        wx.setOpen_id(openid);
        wx.setImage(image);
        wx.setCity(city);
        if (sex != 0)
            wx.setGender(sex);
        wx.setNick_name(nickname);
        wx.setReg_type(2);
        wx.setDevice(1);
        wx.setVersion(version);
        final Gson gson = new Gson();
        String json = gson.toJson(wx);
        final Message meg = new Message();
        HttpUtil.api().asyncJSONPost(this, "https://app-backend.example/api/login", json, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                meg.what = Url.ERROR_INFO;
                meg.obj = e.getMessage();
                handler.sendMessage(meg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    result = gson.fromJson(json, UserResult.class);
                    meg.what = Url.UPDATE_USER_INFO_WX;
                    handler.sendMessage(meg);
                } catch (Exception e) {
                    e.printStackTrace();
                    meg.what = Url.ERROR_INFO;
                    meg.obj = e.getMessage();
                    handler.sendMessage(meg);
                }
            }
        });
    }

    private void checkDataWx() {

        if (result != null) {
            // Uses the same success test as checkData. On success it shows no toast, and a failed
            // reply shows nothing, leaving the user on the page.
            if (result.getError_code() == 0 && "ok".equals(result.getError_msg())) {
                updateUser();
                Intent intent = new Intent("jason.broadcast.action.login");
                intent.putExtra("data", "登录成功");
                intent.putExtra("type", 1);
                sendBroadcast(intent);
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }

}
