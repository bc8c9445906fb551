/*
 * Edits one profile value chosen by the "flag" extra: 1 is the nickname, 2 the city and 3 a
 * referral code. initData titles the screen and shows the stored value as a hint. Confirming
 * builds a UserBean and posts it as JSON, and the reply comes back through a main-thread Handler.
 * On success that handler saves the updated user locally and closes the page. For nickname and
 * city, the other stored profile fields are copied into the bean, so the whole profile is sent
 * with one value changed.
 */
package ldq.musicguitartunerdome.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;

import java.io.IOException;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.UserBean;
import ldq.musicguitartunerdome.bean.UserResult;
import ldq.musicguitartunerdome.util.SPUtils;

import okhttp3.Call;
import okhttp3.Response;

public class NameActivity extends BaseActivity {


    private TextView tv_title;
    private ImageView iv_back;
    private EditText et_input;
    /**
     * Set once in initData and read by updateUserInfo to pick the field, the validation and the
     * endpoint.
     */
    private int flag;
    private ImageView iv_confirm, iv_close;
    private SPUtils sp;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_name;
    }

    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(NameActivity.this, getResources().getColor(R.color.nav_bg_color), true);

    }

    @Override
    public void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_input = (EditText) findViewById(R.id.et_input);
        iv_confirm = (ImageView) findViewById(R.id.iv_confirm);
        iv_close = (ImageView) findViewById(R.id.iv_close);
    }

    @Override
    public void initEvent() {
        iv_back.setOnClickListener(this);
        iv_confirm.setOnClickListener(this);
        iv_close.setOnClickListener(this);

    }

    @Override
    public void initData() {
        sp = new SPUtils(this, 0);
        // Without the extra, the screen defaults to editing the nickname.
        flag = intent.getIntExtra("flag", 1);
        switch (flag) {
            case 1:
                tv_title.setText("编辑昵称");
                // The hint shows the stored value but the field starts empty; confirming without
                // typing is refused, so the stored value is not wiped.
                et_input.setHint(String.valueOf(sp.get("nick_name", "")));
                break;
            case 2:
                tv_title.setText("编辑城市");
                et_input.setHint(String.valueOf(sp.get("city", "")));
                break;
            case 3:
                tv_title.setText("设置推荐码");
                et_input.setHint(String.valueOf(sp.get("from_code", "")));
                // Restricts the keyboard to digits; the length check in updateUserInfo still
                // requires exactly 4 characters.
                et_input.setInputType(EditorInfo.TYPE_CLASS_NUMBER);

                break;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_confirm:
                updateUserInfo();
                break;
            case R.id.iv_close:
                // Only clears the field; nothing is saved until confirm is tapped.
                et_input.setText("");
                break;
        }
    }


    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case Url.UPDATE_USER_INFO:
                    checkData();
                    break;
                case Url.ERROR_INFO:
                    showToast((String) msg.obj);
                    break;
            }
        }

        ;
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued messages so a reply arriving after close cannot call checkData or
        // showToast.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Written on the OkHttp thread from the server reply and read by checkData on the main thread.
     */
    private UserResult result;
    private void updateUserInfo() {
        UserBean bean = new UserBean();
        final String url;
        // Flags 1 and 2 share the profile endpoint. The edited field comes from the input and the
        // other comes from storage; for example, saving a new city still sends the stored
        // nick_name.
        if (flag < 3 && flag > 0) {
            if (et_input.getText().toString().trim().isEmpty()) {
                showToast(flag == 1 ? "请输入昵称" : "请输入城市");
                return;
            }
            switch (flag) {
                case 1:
                    bean.setNickName(et_input.getText().toString().trim());
                    bean.setCity(String.valueOf(sp.get("city", "")));
                    break;
                case 2:
                    bean.setCity(et_input.getText().toString().trim());
                    bean.setNickName(String.valueOf(sp.get("nick_name","")));
                    break;
            }
            bean.setImage(String.valueOf(sp.get("image", "")));
            // The casts require the stored values to be Integers. The defaults are age 0, gender 1
            // and qinage 0.
            bean.setAge((int) sp.get("age", 0));
            bean.setGender((int) sp.get("gender", 1));
            bean.setQinage((int) sp.get("qinage", 0));
            bean.setQinage((int) sp.get("qinage", 0));
            bean.setAddress(String.valueOf(sp.get("address", "")));
            url = "https://app-backend.example/user/modifyuser";
        }else if(flag == 3){
            // Counts trimmed characters, so " 1234 " passes as "1234" and "123" is refused.
            if(et_input.getText().toString().trim().length() != 4){
                showToast("请输入4位推荐码");
                return;
            }
            bean.setFrom_code(et_input.getText().toString().trim());
            url = "https://app-backend.example/user/recommendcode";
        }else{
            url =null;
        }

        final Gson gson = new Gson();
        String json = gson.toJson(bean);
        // Each request gets its own Message, sent once from whichever callback OkHttp runs.
        final Message meg = new Message();
        HttpUtil.api().asyncJSONPost(this, url, json, new okhttp3.Callback() {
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
            // Only error_code 0 with the message "ok" saves locally and closes the page. Otherwise
            // the server's text is shown and the user can try again.
            if (result.getError_code() == 0 && "ok".equals(result.getError_msg())) {
                updateLocalUser();
                showToast("设置成功");
                finish();
            }else{
                showToast(result.getError_msg());
            }
        }
    }

    private void updateLocalUser() {

        // Stores the reply as the new user data, passing 2 as the second argument where
        // LoginActivity passes 1.
        sp.updateUser(result, 2);

    }
}
