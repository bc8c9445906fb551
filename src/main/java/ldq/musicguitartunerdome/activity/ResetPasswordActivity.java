/*
 * Resets a password for a phone number that has already been verified: the phone and code arrive
 * as intent extras and are sent with the new password. The reset button checks the phone and both
 * password fields in order and then posts the two MD5-hashed passwords with the phone and code.
 * The reply is parsed into result on the HTTP callback and passed to handler, which runs
 * checkData. On success all values stored through SPUtils are cleared and LoginActivity is opened.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;

import java.io.IOException;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.BaseResult;
import ldq.musicguitartunerdome.bean.UserBean;
import ldq.musicguitartunerdome.util.Check;
import ldq.musicguitartunerdome.util.MD5;
import ldq.musicguitartunerdome.util.SPUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ResetPasswordActivity extends BaseActivity {
    private ImageView iv_back, btn_reset;
    /**
     * Filled from the extras in initData and sent unchanged in the reset request.
     */
    private String phone, code;
    private EditText et_pass1, et_pass2;
    private BaseResult result;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_reset_password;
    }

    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(ResetPasswordActivity.this,
                getResources().getColor(R.color.nav_bg_color), true);
    }

    @Override
    public void initView() {
        iv_back = findViewById(R.id.iv_back);
        et_pass1 = findViewById(R.id.et_pass1);
        et_pass2 = findViewById(R.id.et_pass2);
        btn_reset = findViewById(R.id.btn_reset);
    }

    @Override
    public void initEvent() {
        iv_back.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Reads from the intent field that BaseActivity provides; getStringExtra returns null when
        // an extra is missing.
        phone = intent.getStringExtra("phone");
        code = intent.getStringExtra("code");
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    checkData();
                    break;
                case Url.ERROR_INFO:
                    showToast((String) msg.obj);
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_reset:
                // Only an empty phone string goes here: the user is sent to LoginActivity and this
                // screen finishes, with no request sent.
                if ("".equals(phone)) {
                    showToast("登录异常，请重新登录");
                    exit();
                    break;
                }
                // These empty and equality checks use the raw text, while the length check and
                // hashing use trimmed text. For example, "abc123 " typed in both fields passes and
                // is hashed as "abc123".
                if (et_pass1.getText().toString().isEmpty()) {
                    showToast("请输入密码");
                    break;
                }
                if (et_pass2.getText().toString().isEmpty()) {
                    showToast("请输入确认密码");
                    break;
                }
                if (!et_pass1.getText().toString().equals(et_pass2.getText().toString())) {
                    showToast("两次密码输入不一致");
                    break;
                }
                if (!Check.checkPassword(et_pass1.getText().toString().trim())) {
                    showToast("密码长度6～16位");
                    break;
                }
                UserBean userBean = new UserBean();
                // Both fields are hashed, and the server gets both, even though they already
                // matched above.
                userBean.setPassword(MD5.md5(et_pass1.getText().toString().trim()));
                userBean.setPassword2(MD5.md5(et_pass2.getText().toString().trim()));
                userBean.setPhone(phone);
                userBean.setCode(code);
                // Local and effectively final, so the anonymous callback can use it to parse the
                // reply.
                Gson gson = new Gson();
                String json = gson.toJson(userBean);
                // Each button press makes its own Message, so each request sends at most one
                // message.
                final Message message = new Message();
                HttpUtil.api().asyncJSONPost(ResetPasswordActivity.this, "https://api.example/api/resetpassword", json, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        message.what = Url.ERROR_INFO;
                        message.obj = e.getMessage();
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body string is read once here; parse errors are caught below and
                        // shown as a toast through ERROR_INFO.
                        String string = response.body().string();
                        try {
                            result = gson.fromJson(string, BaseResult.class);
                            message.what = 2;
                            handler.sendMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                            message.what = Url.ERROR_INFO;
                            message.obj = e.getMessage();
                            handler.sendMessage(message);
                        }
                    }
                });
                break;
        }
    }

    private void checkData() {
        if (result != null) {
            // Success needs both error code 0 and the message "ok"; any other reply only shows
            // error_msg, and the user stays on this screen.
            if (result.getError_code() == 0 && "ok".equals(result.getError_msg())) {
                showToast("设置成功, 请重新登录");
                exitActivity();
            } else {
                showToast(result.getError_msg());
            }
        }
    }

    private void exitActivity() {
        // Clears everything stored through SPUtils, so the user must log in again with the new
        // password.
        SPUtils utils = new SPUtils(this, 0);
        utils.clear();
        exit();
    }

    private void exit() {
        // Starts LoginActivity without task flags, so any activities under this one stay in the
        // back stack.
        Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending messages so that checkData cannot start LoginActivity after this screen
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

}
