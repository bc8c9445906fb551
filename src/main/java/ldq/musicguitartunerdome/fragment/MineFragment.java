/*
 * Shows the account page: coins, points, level progress, avatar, nickname and sign-in state, which
 * updateInfo always reads back from SPUtils preferences. Each tapped row routes to another
 * activity. The calls that fetch the latest user record and send the daily sign-in run off the
 * main thread. Each stores its parsed reply in the shared result field and posts a message to
 * handler, which checks the reply, writes it into preferences and redraws. A stored token decides
 * logged-in state throughout, and an expired-login reply clears preferences. A receiver registered
 * in initEvent and removed in onDestroy shows broadcast text as a toast.
 */
package ldq.musicguitartunerdome.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.CommonActivity;
import ldq.musicguitartunerdome.activity.CommonDetailaActivity;
import ldq.musicguitartunerdome.activity.LoginActivity;
import ldq.musicguitartunerdome.activity.PayActivity;
import ldq.musicguitartunerdome.activity.PersonalActivity;
import ldq.musicguitartunerdome.activity.RuleActivity;
import ldq.musicguitartunerdome.activity.SystemSettingActivity;
import ldq.musicguitartunerdome.base.BaseFragment;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.UserBean;
import ldq.musicguitartunerdome.bean.UserResult;
import ldq.musicguitartunerdome.util.SPUtils;

import okhttp3.Call;
import okhttp3.Response;

/**
 * “我的”页面模块fragment
 */
public class MineFragment extends BaseFragment {
    private RelativeLayout llPerson, llCollect, llSetting, llOrders, llFeedback, llFriends, llAboutUs;
    private LinearLayout llIntegral, llGold, llLoginIn, llLoginOut;
    private ImageView ivHead, ivLevel, ivSignin, ivPay;
    private ProgressBar progressBar;
    private TextView tvIntegral, tvGold, tvName, tvNext, tvBinding, tvLogin;
    /**
     * isFirst is shared by onResume and setUserVisibleHint: whichever of them runs first only
     * clears it, so that first showing skips a refresh. isClick is cleared by a click and set
     * again only in onResume, so one click is accepted per resume.
     */
    private boolean isFirst = true, isClick = true;
    /**
     * title keeps the next-level text built by updateInfo and is passed on by the invite row; it
     * stays null until the below-level-12 branch has run.
     */
    private String gold, phone, title, nickName;
    private int integral, max, min;
    private int level;
    /**
     * Written by the network callbacks on a background thread and read by checkData through
     * handler; each reply replaces it.
     */
    private UserResult result;

    /**
     * Created on first use in updateInfo; isLogin and both request builders read it, so updateInfo
     * must run before any of them.
     */
    private SPUtils sp;

    @Override
    public void initView() {
        ivHead = findViewById(R.id.iv_head);
        ivLevel = findViewById(R.id.iv_level);
        llIntegral = findViewById(R.id.ll_integral);
        llGold = findViewById(R.id.ll_glod);
        llLoginIn = findViewById(R.id.ll_login_in);
        llLoginOut = findViewById(R.id.ll_login_out);
        tvName = findViewById(R.id.tv_name);
        ivSignin = findViewById(R.id.iv_sign_in);
        progressBar = findViewById(R.id.pb_level);
        tvNext = findViewById(R.id.tv_next_level);

        llPerson = findViewById(R.id.ll_personal);
        llCollect = findViewById(R.id.ll_collect);
        llSetting = findViewById(R.id.ll_setting);
        llOrders = findViewById(R.id.ll_orders);
        llFeedback = findViewById(R.id.ll_feedback);
        llFriends = findViewById(R.id.ll_invite_friends);
        llAboutUs = findViewById(R.id.ll_about);

        tvIntegral = findViewById(R.id.tv_integral);
        tvGold = findViewById(R.id.tv_gold);
        tvBinding = findViewById(R.id.tv_binding);
        tvLogin = findViewById(R.id.tv_login);
        ivPay = findViewById(R.id.mine_recharge);


        // Sign-in is wired here rather than through onClick, so it bypasses the isClick guard.
        ivSignin.setOnClickListener(view ->{
            userSign();
        });
    }

    @Override
    public void initEvent() {
        llIntegral.setOnClickListener(this);
        llGold.setOnClickListener(this);
        llPerson.setOnClickListener(this);
        llCollect.setOnClickListener(this);
        llOrders.setOnClickListener(this);
        llSetting.setOnClickListener(this);
        llFeedback.setOnClickListener(this);
        llFriends.setOnClickListener(this);
        llAboutUs.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        tvName.setOnClickListener(this);
        ivPay.setOnClickListener(this);

        //  注册广播
        IntentFilter intentFilter = new IntentFilter("demo.broadcast.action");
        // From API 33 a runtime receiver must declare whether it is exported, and
        // RECEIVER_NOT_EXPORTED keeps other apps from reaching it. Older releases instead deliver
        // only from senders holding the package-named AUTH_LOGIN permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, intentFilter, getActivity().getPackageName() + ".permission.AUTH_LOGIN", null);
        }
    }

    @Override
    public void initData() {
        //  更新用户头像、昵称等信息
        updateInfo();
        //  重新获取(更新)用户信息
        if (isLogin()) {
            // Cached values are shown at once by updateInfo; this request replaces them when its
            // reply arrives.
            getLatestUserInfo();
        }
    }

    /**
     * 更新用户信息
     */
    public void updateInfo() {
        // initData calls updateInfo before isLogin, and this is where sp is made, so isLogin never
        // meets a null sp on that path.
        if (sp == null) {
            sp = new SPUtils(getActivity(), 0);
        }
        //  判断是否登录、有过登录
        if (isLogin()) {
            llLoginIn.setVisibility(View.VISIBLE);
            llLoginOut.setVisibility(View.GONE);
            //  获取并更新当前用户信息
            gold = String.valueOf(sp.get("gold", 0));
            // Stored values come back untyped, hence the casts; gold is only displayed so it
            // becomes a string, while integral feeds the level arithmetic below.
            integral = (int) sp.get("integral", 0);

            tvGold.setText(gold);
            tvIntegral.setText(String.valueOf(integral));
            nickName = String.valueOf(sp.get("nick_name", ""));
            tvName.setText(nickName);
            //  等级计算
            max = (int) sp.get("max", 0);
            min = (int) sp.get("min", 0);
            level = (int) sp.get("level", 0);
            // Level 12 and above counts as the top: the bar is drawn full and the next-level text
            // replaced.
            if (level >= 12) {
                ivLevel.setImageLevel(12);
                progressBar.setMax(100);
                progressBar.setProgress(100);
                tvNext.setText("经验已达到上线");
            } else {
                // The bar spans the current level band min..max inclusive. Example: min 100, max
                // 199, integral 150 gives bar max 100, progress 50, and the text filled with 199 -
                // 150 + 1 = 50 points still needed.
                progressBar.setMax(max - min + 1);
                progressBar.setProgress(integral - min);
                title = String.format(getResources().getString(R.string.mine_integral_str), String.valueOf(max - integral + 1));
                tvNext.setText(title);

                ivLevel.setImageLevel(level);
            }

            phone = String.valueOf(sp.get("phone", ""));
            // The binding hint is made visible and highlighted only when no phone number is
            // stored.
            if ("".equals(phone) || phone == null) {
                tvBinding.setVisibility(View.VISIBLE);
                tvBinding.setTextColor(getResources().getColor(R.color.nav_select_color));
            }

            String imageUrl = String.valueOf(sp.get("image", ""));
            if ("".equals(imageUrl) || imageUrl == null) {
                ivHead.setImageResource(R.mipmap.mine_default_head);
            }
            else {
                // Picasso loads the stored avatar URL and shows the default head while loading and
                // on error.
                Picasso.get().load(imageUrl)
                        .placeholder(R.mipmap.mine_default_head)
                        .error(R.mipmap.mine_default_head)
                        .into(ivHead);
            }
            // Once a sign-in is stored the button is disabled so it cannot be sent again;
            // otherwise it is enabled.
            if ((boolean) sp.get("sign", false)) {
                ivSignin.setImageDrawable(getResources().getDrawable(R.mipmap.mine_signed_in));
                ivSignin.setEnabled(false);
            } else {
                ivSignin.setImageDrawable(getResources().getDrawable(R.mipmap.mine_signed_out));
                ivSignin.setEnabled(true);
            }
        } else {
            // Logged out: dashes replace the numbers and the default head is shown.
            llLoginIn.setVisibility(View.GONE);
            llLoginOut.setVisibility(View.VISIBLE);
            tvGold.setText("-");
            tvIntegral.setText("-");
            ivHead.setImageResource(R.mipmap.mine_default_head);
            tvBinding.setTextColor(getResources().getColor(R.color.date_phone_null));
        }
    }

    /**
     * 判断用户是否登录
     *
     * @return 是否登陆
     */
    public Boolean isLogin() {
        // Logged in means a non-empty token is stored, so sp.clear in reLogin logs the user out.
        return !"".equals(sp.get("token", ""));
    }

    @Override
    public void onClick(View view) {
        //  防止重复点击
        if (!isClick) {
            return;
        }
        // Cleared before the switch, so any further click is ignored until onResume sets it back.
        isClick = false;
        switch (view.getId()) {
            case R.id.ll_glod:
                //  金币记录
                startActivity(new Intent(context, RuleActivity.class).putExtra("flag", 5));
                break;
            case R.id.ll_integral:
                //  积分记录
                startActivity(new Intent(context, RuleActivity.class).putExtra("flag", 2));
                break;
            case R.id.ll_personal:
                //  个人资料
                if (isLogin()) {
                    startActivity(PersonalActivity.class);
                } else {
                    startActivity(LoginActivity.class);
                }
                break;
            case R.id.ll_collect:
                //  我的收藏
                if (isLogin()) {
                    startActivity(new Intent(context, CommonActivity.class).putExtra("flag", 3));
                } else {
                    startActivity(LoginActivity.class);
                }
                break;
            case R.id.ll_setting:
                //  设置
                startActivity(SystemSettingActivity.class);
                break;
            case R.id.ll_orders:
                //  订单
                if (isLogin()) {
                    // The order page URL carries the stored user id and token as query parameters,
                    // followed by from_device=1.
                    int uid = (int) sp.get("id", 0);
                    String token = (String) sp.get("token", "");
                    startActivity(new Intent(context, CommonDetailaActivity.class)
                            .putExtra("flag", 15)
                            .putExtra("url", "page/user/order?uid=" + uid
                                    + "&token=" + token + "&from_device=1"));
                } else {
                    startActivity(LoginActivity.class);
                }
                break;
            case R.id.ll_feedback:
                //  反馈
                startActivity(new Intent(context, CommonDetailaActivity.class).putExtra("flag", 14)
                        .putExtra("url", "page/feedback"));
                break;
            case R.id.ll_invite_friends:
                //  邀请朋友
                startActivity(new Intent(context, CommonDetailaActivity.class).putExtra("flag", 21)
                        .putExtra("url", "https://tuner.example/page/native/sharemod")
                        .putExtra("title", title));
                break;
            case R.id.ll_about:
                //  关于我们
                startActivity(new Intent(context, RuleActivity.class).putExtra("flag", 1));
                break;
            case R.id.tv_name:
                //  个人资料
                startActivity(PersonalActivity.class);
                break;
            case R.id.tv_login:
                //  登录
                startActivity(LoginActivity.class);
                break;

            case R.id.mine_recharge:
                // Request code 1 is matched in onActivityResult, which refetches the user after a
                // successful recharge.
                startActivityForResult(new Intent(getActivity(), PayActivity.class),1);
                break;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending replies are dropped so handleMessage cannot run after destruction. The receiver
        // registered in initEvent is unregistered here, keeping the registration paired.
        handler.removeCallbacksAndMessages(null);
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clicks are re-armed on every resume. On later resumes a logged-in user is refetched from
        // the server, while a logged-out page is only redrawn from preferences; nothing happens
        // while context is null.
        isClick = true;
        if (isFirst) {
            isFirst = false;
        } else {
            if (context != null) {
                if (isLogin()) {
                    //  刷新数据
                    getLatestUserInfo();
                } else {
                    updateInfo();
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible follows the same rule as onResume and shares its isFirst flag, so only
        // later showings refetch, and only when logged in.
        if (isVisibleToUser) {
            if (isFirst) {
                isFirst = false;
            } else {
                if (isLogin()) {
                    //  更新数据
                    getLatestUserInfo();
                }
            }
        }
    }

    @Override
    public int getLayoutFile() {
        return R.layout.fragment_mine;
    }

    /**
     * 获取最新用户信息
     */
    private void getLatestUserInfo() {
        UserBean userBean = new UserBean();
        // Only the stored id goes into the request body; the reply carries the full user record.
        userBean.setId((int) sp.get("id", 0));
        Gson gson = new Gson();
        String jsonBody = gson.toJson(userBean);
        Message msg = new Message();
        // A failed request sends no message, so the page keeps showing the cached values.
        HttpUtil.api().asyncJSONPost(context, "https://tuner.example/user/getuser", jsonBody, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                // An expired session is detected by the whole body equalling the
                // login_overdue_return string. arg1 = 1 makes reLogin clear preferences and redraw
                // this page as logged out instead of opening the login screen.
                if (context.getResources().getString(R.string.login_overdue_return).equals(body)) {
                    msg.what = Url.LOGIN_OVERDUE;
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                } else {
                    try {
                        // A body that fails to parse only prints the stack trace and sends no
                        // message.
                        result = gson.fromJson(body, UserResult.class);

                        //  更新数据
                        msg.what = Url.UPDATE_USER_INFO;
                        handler.sendMessage(msg);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Callbacks run off the main thread. Every view update goes through this handler, which runs
     * on the thread that created it. A reply that arrives once the fragment has left its activity
     * is dropped.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case Url.UPDATE_USER_INFO:
                    checkData();
                    break;

                case Url.ERROR_INFO:
                    showToast((String) msg.obj);
                    break;

                case Url.LOGIN_OVERDUE:
                    showToast(getResources().getString(R.string.login_overdue));
                    reLogin(msg.arg1);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 初步验证数据
     */
    private void checkData() {
        // Only a reply with error code 0 and message "ok" is saved; any other leaves preferences
        // and the page unchanged.
        if (result != null && result.getError_code() == 0 && "ok".equals(result.getError_msg())) {
            updateUser();
        }
    }

    /**
     * 更新用户
     */
    private void updateUser() {
        // The reply is written into preferences before updateInfo runs, because updateInfo draws
        // only from preferences.
        sp.updateUser(result, 2);
        updateInfo();
    }

    /**
     * 用户签到
     */
    private void userSign() {
        // The sign-in body is a bare UserBean; unlike getLatestUserInfo, no id is set on it.
        UserBean bean = new UserBean();
        Gson gson = new Gson();
        String reqBean = gson.toJson(bean);
        Message message = new Message();
        HttpUtil.api().asyncJSONPost(context, "https://tuner.example/user/usersign", reqBean, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure reaches the user as a toast carrying the exception message.
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (context.getResources().getString(R.string.login_overdue_return).equals(body)) {
                    // arg1 stays at its default 0 here, so reLogin clears preferences and then
                    // opens the login screen.
                    message.what = Url.LOGIN_OVERDUE;
                    handler.sendMessage(message);
                } else {
                    try {
                        // A sign-in reply goes through the same checkData and updateUser path as a
                        // user refresh.
                        result = gson.fromJson(body, UserResult.class);

                        //  更新数据
                        message.what = Url.UPDATE_USER_INFO;
                        handler.sendMessage(message);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 重新登录跳转操作
     *
     * @param type 1--刷新当前页面、其他--跳转登录页
     */
    private void reLogin(int type) {
        // Clearing preferences removes the token, so isLogin returns false afterwards.
        sp.clear();
        if (type != 1) {
            startActivity(LoginActivity.class);
        } else {
            updateInfo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("MineFragment", "OnActivityResult");
        // Only a completed recharge started with request code 1 triggers a refresh.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getLatestUserInfo();
        }
    }

    /**
     * 接收广播并提示其中的消息
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Shows the "data" extra of each received broadcast as a short toast.
            Toast.makeText(getActivity(), intent.getExtras().getString("data"), Toast.LENGTH_SHORT).show();
        }

    };
}
