/*
 * Registers a user: it takes a nickname and a password typed twice, checks them on the device, and
 * posts them to the set-password endpoint. The click handler checks the fields in a fixed order
 * and calls setUserPass only when every check passes. The HTTP callback parses the reply into
 * result and sends a message; handler then runs checkData or shows the error text on its own
 * thread. On success the nickname is saved, HomeActivity is started as the root of a new task, and
 * this screen finishes.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

public class RegActivity extends BaseActivity {
    private LinearLayout ll_back;
    private EditText et_name, et_pass1, et_pass2;
    private ImageView iv_reg;
    private Gson gson;
    /**
     * Written by the HTTP callback just before the message with what 2 is sent, and read by
     * checkData when handler receives it.
     */
    private BaseResult result;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_reg;
    }

    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(RegActivity.this,
                getResources().getColor(R.color.nav_bg_color), true);
    }

    @Override
    public void initView() {
        ll_back = findViewById(R.id.ll_back);
        et_name = findViewById(R.id.et_name);
        et_pass1 = findViewById(R.id.et_pass1);
        et_pass2 = findViewById(R.id.et_pass2);
        iv_reg = findViewById(R.id.iv_reg);
    }

    @Override
    public void initEvent() {
        ll_back.setOnClickListener(this);
        iv_reg.setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    /**
     * what 2 means the response was parsed into result; what 3 carries the network or parse
     * exception message in obj.
     */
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
            case R.id.ll_back:
                finish();
                break;
            case R.id.iv_reg:
                // Checks run in order and the first failure shows its toast and stops, so with
                // every field empty only the first password message appears; the name is checked
                // last.
                if (et_pass1.getText().toString().trim().isEmpty()) {
                    showToast("请设置密码");
                    break;
                }
                if (et_pass2.getText().toString().trim().isEmpty()) {
                    showToast("请再次输入密码");
                    break;
                }
                // Compares trimmed text, so "abc123 " and "abc123" count as the same password.
                if (!et_pass1.getText().toString().trim().equals(et_pass2.getText().toString().trim())) {
                    showToast("两次密码输入不一致");
                    break;
                }
                // The length rule lives in Check.checkPassword and is applied to the trimmed first
                // password.
                if (!Check.checkPassword(et_pass1.getText().toString().trim())) {
                    showToast("请输入6-16位密码");
                    break;
                }
                if (et_name.getText().toString().trim().isEmpty()) {
                    showToast("请输入用户名");
                    break;
                }
                setUserPass();
                break;
        }
    }

    private void setUserPass() {
        UserBean userBean = new UserBean();
        userBean.setNickName(et_name.getText().toString().trim());
        // Both passwords are trimmed and then MD5-hashed before sending, so the plain text is
        // never put in the JSON body.
        userBean.setPassword(MD5.md5(et_pass1.getText().toString().trim()));
        userBean.setPassword2(MD5.md5(et_pass2.getText().toString().trim()));
        // Kept in a field because the callback below uses it to parse the reply.
        gson = new Gson();
        String json = gson.toJson(userBean);
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(RegActivity.this, "https://api.example/user/setpassword", json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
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
    }

    private void checkData() {
        if (result != null) {
            // Success needs both error code 0 and the message "ok"; any other reply shows its
            // error_msg as a toast.
            if (result.getError_code() == 0 && "ok".equals(result.getError_msg())) {
                showToast("设置成功");
                updateNickName();
                // The home screen is started before finish, so the new task is already launched
                // when this activity closes.
                regSuccess();
                finish();
            } else {
                showToast(result.getError_msg());
            }
        }
    }

    private void updateNickName() {
        SPUtils utils = new SPUtils(this, 0);
        utils.put("nick_name", et_name.getText().toString().trim());
        utils.commit();
    }

    private void regSuccess() {
        Intent intent = new Intent(RegActivity.this, HomeActivity.class);
        intent.putExtra("success", true);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so HomeActivity becomes its
        // only activity and Back cannot return to registration.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back also opens HomeActivity with success set to true, whether or not a request was
        // sent.
        regSuccess();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages so that checkData or a toast cannot run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
