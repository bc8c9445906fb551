/*
 * Runs phone verification for registration, password recovery or a phone change, picked by the
 * "flag" extra. A code request and each submit post JSON through HttpUtil. The OkHttp callbacks
 * run off the main thread, so they only store the parsed reply in codeResult or result and post a
 * Message to handler. handler then runs countDown, checkData or updateLocalMobile on the main
 * thread, depending on arg1. countDown drives a one-second Timer that relabels the code button
 * until resetGetCode cancels it. For flag 2 no server check happens here: the phone and code go on
 * to ResetPasswordActivity.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.BaseResult;
import ldq.musicguitartunerdome.bean.CodeBean;
import ldq.musicguitartunerdome.bean.RegBean;
import ldq.musicguitartunerdome.bean.UserResult;
import ldq.musicguitartunerdome.util.Check;
import ldq.musicguitartunerdome.util.Phone;
import ldq.musicguitartunerdome.util.SPUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 验证码
 */

public class CodeActivity extends BaseActivity {

    private ImageView btn_login;
    private TextView tv_title;
    private LinearLayout ll_back;
    private EditText et_phone;
    private EditText et_code;
    private TextView btn_code;
    private ImageView btn_next;

    private int flag;//类型 1 注册,2 忘记密码,3 更改手机号
    private Gson gson;
    private SPUtils sp;
    /**
     * Reply to the send-code request, written on the OkHttp thread and read by countDown once
     * handler delivers the message.
     */
    private BaseResult codeResult;
    /**
     * Non-null only while a countdown runs; handler reads it to decide whether the code button may
     * be clicked again.
     */
    private Timer timer;
    /**
     * Seconds left, lowered once per timer tick and reset to 60 each time a countdown starts.
     */
    private int time = 60;//倒计时计数
    /**
     * Shared by the register and phone-update replies: checkData reads the first and
     * updateLocalMobile reads the second.
     */
    private UserResult result;

    /**
     * A Handler built without a Looper binds to the creating thread's looper, here the main
     * thread, so view changes made from handleMessage are allowed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Success path: arg1 says which request replied (1 send code, 2 register, 3 phone
                // update).
                case 2:
                    if (msg.arg1 == 1) {//获取验证码
                        countDown();
                    } else if (msg.arg1 == 2) {//注册操作
                        checkData();
                    } else if (msg.arg1 == 3) {//更新手机号操作
                        updateLocalMobile();
                    }
                    // Re-enables the code button that onClick disabled before the request, unless a
                    // countdown is running: it stays off until resetGetCode.
                    btn_code.setClickable(timer == null);
                    break;
                // Network or parse failures carry their message text in obj.
                case Url.ERROR_INFO:
                    showToast((String) msg.obj);
                    btn_code.setClickable(timer == null);
                    break;
                // Only mobileUpdate sends this, when the raw reply equals the login_overdue_return
                // string.
                case Url.LOGIN_OVERDUE:
                    showToast(CodeActivity.this.getResources().getString(R.string.login_overdue));
                    reLogin();
                    break;
            }
        }
    };

    @Override
    public void initSetting() {
        setStatusBar();
    }

    @Override
    public int getLayoutFile() {
        return R.layout.activity_code;
    }

    @Override
    public void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_code = (EditText) findViewById(R.id.et_code);
        btn_code = (TextView) findViewById(R.id.btn_code);
        btn_next = (ImageView) findViewById(R.id.btn_next);
    }

    @Override
    public void initEvent() {
        ll_back.setOnClickListener(this);
        btn_code.setOnClickListener(this);
        btn_next.setOnClickListener(this);
    }

    @Override
    public void initData() {
        sp = new SPUtils(this, 0);
        // A missing extra gives 0: no title is set, the next button does nothing and getCode sends
        // type 0.
        flag = intent.getIntExtra("flag", 0);
        if (flag == 1) {
            tv_title.setText("注册");
        } else if (flag == 2) {
            tv_title.setText("找回密码");
        } else if (flag == 3) {
            tv_title.setText("更改手机号");
        }
    }

    @Override
    protected void onDestroy() {
        // 移除所有的message
        handler.removeCallbacksAndMessages(null);
        // Dropping queued messages keeps handleMessage from touching views after the screen is
        // gone.
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next://下一步
                // Only the code format is checked before submitting; the phone field is not
                // validated again here.
                if (!Check.checkValidCode(et_code.getText().toString().trim())) {
                    showToast("验证码格式错误");
                } else {
                    if (flag == 1) {
                        mobileReg();
                    } else if (flag == 2) {
                        // The code is not verified on this screen for flag 2; it travels with the
                        // phone to the reset screen.
                        Intent intent = new Intent(this, ResetPasswordActivity.class);
                        intent.putExtra("phone", et_phone.getText().toString());
                        intent.putExtra("code", et_code.getText().toString().trim());
                        startActivity(intent);
                        finish();
                    } else if (flag == 3) {
                        mobileUpdate();
                    }
                }
                break;
            case R.id.btn_code://获取验证码
                if (!Phone.isChinaPhoneLegal(et_phone.getText().toString().trim())) {
                    showToast("请输入正确手机号");
                } else {
                    // Disabled until a reply or error arrives, so repeated taps cannot send
                    // several code requests.
                    btn_code.setClickable(false);
                    getCode(et_phone.getText().toString().trim(), flag);
                }
                break;
            case R.id.ll_back:
                finish();
                break;
        }
    }

    /**
     * The purpose flag is sent as the type, so the server knows which of the three flows the code
     * is for.
     */
    private void getCode(String phone, int type) {
        CodeBean bean = new CodeBean();
        bean.setPhone(phone);
        bean.setType(type);
        gson = new Gson();
        String para = gson.toJson(bean);
        // One Message per request, filled by whichever callback runs and posted to handler.
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(this, "https://tuner.example/api/sendcode", para, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read as a string on OkHttp's background thread; any Gson error
                // becomes an ERROR_INFO message.
                String result = response.body().string();
                try {
                    // Stored in the field rather than the message; countDown checks error_code and
                    // error_msg later.
                    codeResult = gson.fromJson(result, BaseResult.class);
                    message.what = 2;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = Url.ERROR_INFO;
                    message.obj = e.getMessage();
                    handler.sendMessage(message);
                }
            }
        });

    }

    /**
     * Registers with the phone and code, plus reg_type 1, device 1 and the installed app's
     * versionName.
     */
    private void mobileReg() {
        PackageInfo packageInfo = null;
        try {
            // Flags 0 asks for basic package info, which includes versionName.
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        RegBean bean = new RegBean();
        bean.setPhone(et_phone.getText().toString().trim());
        bean.setCode(et_code.getText().toString().trim());
        bean.setReg_type(1);
        bean.setDevice(1);
        bean.setVersion(packageInfo.versionName);
        gson = new Gson();
        String para = gson.toJson(bean);
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(this, "https://tuner.example/api/register", para, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    // Written before the message is sent so that checkData, running on the main
                    // thread, sees it.
                    CodeActivity.this.result = gson.fromJson(result, UserResult.class);
                    message.what = 2;
                    message.arg1 = 2;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = Url.ERROR_INFO;
                    message.obj = e.getMessage();
                    handler.sendMessage(message);
                }
            }
        });

    }

    /**
     * Starts a countdown only when the send-code reply has error_code 0 and error_msg "ok".
     */
    private void countDown() {
        if (codeResult.getError_code() == 0 && "ok".equals(codeResult.getError_msg())) {
            time = 60;
            timer = new Timer();
            // Delay 0, period 1000 ms: tick 1 shows 60 s, tick 60 shows 1 s and leaves time at 0,
            // and tick 61, about 60 s in, calls resetGetCode.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so views are only changed inside
                    // runOnUiThread.
                    CodeActivity.this.runOnUiThread(new Runnable() { // UI thread
                        @Override
                        public void run() {
                            try {
                                if (time <= 0) {
                                    resetGetCode();
                                } else {
                                    // Post-decrement shows the current value, then lowers it for
                                    // the next tick.
                                    btn_code.setText("重新发送 (" + (time--) + "s)");
                                    btn_code.setTextColor(getResources().getColor(R.color.nav_title_color));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, 0, 1000);

        } else {
            // On a refused send the server's message is shown; timer stays null, so handler has
            // already re-enabled the button.
            showToast(codeResult.getError_msg());
        }
    }

    /**
     * Restores the button text, colour and clickability, and cancels the timer so no further ticks
     * run; timer is null again while no countdown runs.
     */
    private void resetGetCode() {
        btn_code.setText("获取验证码");
        btn_code.setClickable(true);
        btn_code.setTextColor(getResources().getColor(R.color.send_sms_code));
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * On error_code 0 with "ok" the user record from the reply is saved before RegActivity opens
     * and this screen closes.
     */
    private void checkData() {
        if (result.getError_code() == 0 && "ok".equals(result.getError_msg())) {
            updateLocalUser();
            startActivity(new Intent(this, RegActivity.class));
            finish();
        } else {
            showToast(result.getError_msg());
        }
    }

    /**
     * Sends only the phone and code; the reply is first checked for the login-expired marker
     * before JSON parsing.
     */
    private void mobileUpdate() {
        RegBean bean = new RegBean();
        bean.setPhone(et_phone.getText().toString().trim());
        bean.setCode(et_code.getText().toString().trim());
        gson = new Gson();
        String para = gson.toJson(bean);
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(this, "https://tuner.example/user/bandingmobile", para, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                // The expired-session reply is a plain string rather than JSON, so it is compared
                // before Gson is tried.
                if (CodeActivity.this.getResources().getString(R.string.login_overdue_return).equals(result)) {
                    message.what = Url.LOGIN_OVERDUE;
                    handler.sendMessage(message);
                } else {
                    try {
                        CodeActivity.this.result = gson.fromJson(result, UserResult.class);
                        message.what = 2;
                        message.arg1 = 3;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        message.what = Url.ERROR_INFO;
                        message.obj = e.getMessage();
                        handler.sendMessage(message);
                    }
                }
            }
        });

    }

    private void updateLocalUser() {
        sp.updateUser(result, 1);//覆盖之前本地的数据
    }

    /**
     * Once the server accepts the change (error_code 0 with "ok"), the new phone is written and
     * committed locally. This screen stays open under PersonalActivity. Otherwise the server's
     * message is shown.
     */
    private void updateLocalMobile() {
        if (result.getError_code() == 0 && "ok".equals(result.getError_msg())) {
            sp.put("phone", et_phone.getText().toString().trim());//设置手机号
            sp.commit();
            startActivity(new Intent(this, PersonalActivity.class));
        } else {
            showToast(result.getError_msg());
        }
    }

    /**
     * Clears every stored preference and opens the login screen; this screen is not finished.
     */
    private void reLogin() {
        sp.clear();
        startActivity(LoginActivity.class);
    }

    //重写状态栏的颜色
    protected void setStatusBar() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color), true);
    }
}
