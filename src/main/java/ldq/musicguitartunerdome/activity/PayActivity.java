/*
 * Shows gold recharge packages and buys one through the WeChat SDK or Alipay's PayTask. initView
 * starts a package-list request, and its OkHttp callback stores the parsed list in result. A
 * handler message then has updateData fill up to four price rows on the main thread. Tapping a row
 * posts that package to the voucher endpoint chosen by payway, and the handler sends the reply to
 * wxpay or alpay. WeChat completion arrives as an ACTION_RECHARGE broadcast, and Alipay completion
 * as handler message 9. Both success paths refresh the user, return RESULT_OK and finish. The
 * fields result, payResult, alPayStr and aliResult are written on worker threads and read on the
 * main thread only after the matching message is posted.
 */
package ldq.musicguitartunerdome.activity;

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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.Map;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.AliResult;
import ldq.musicguitartunerdome.bean.GoldListResult;
import ldq.musicguitartunerdome.bean.NullBean;
import ldq.musicguitartunerdome.bean.PayBean;
import ldq.musicguitartunerdome.bean.PayResult;
import ldq.musicguitartunerdome.bean.UserBean;
import ldq.musicguitartunerdome.util.SPUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class PayActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private RelativeLayout rlPay;
    private LinearLayout llPay, llPay1, llPay2, llPay3, llPay4;
    private TextView tvCancel, tvBill, tvFeedback,
            tvGold, tvGold1, tvGold2, tvGold3, tvGold4,
            tvMoney1, tvMoney2, tvMoney3, tvMoney4;
    private RadioGroup rgGroupPay;
    private ImageView ivBtnWx, ivBtnZfb;
    /**
     * Starts as WeChat, is changed only by onCheckedChanged, and is read by recharge to pick the
     * voucher endpoint.
     */
    private int payway = 1;// 1微信支付  2支付宝支付
    private IWXAPI api;
    /**
     * gold holds the cached balance shown at the top; alPayStr holds the order string from the
     * Alipay voucher reply until alpay consumes it.
     */
    private String gold, alPayStr;
    /**
     * Stays null until the package list is parsed; recharge returns early while it is null, so a
     * tap before the list arrives does nothing.
     */
    private GoldListResult result;
    /**
     * Written by the WeChat voucher callback just before message 1/arg1 1 is sent, so wxpay always
     * reads the reply that triggered it.
     */
    private PayResult payResult;
    private SPUtils sp;
    /**
     * Created on the thread that builds the activity, so network and pay-thread results are
     * handled on the UI thread. what=1 starts a payment with arg1 picking the channel, 2 refreshes
     * the rows, ERROR_INFO toasts the text in obj, and 9 handles the Alipay result.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.arg1 == 1) {
                        wxpay();
                    } else if (msg.arg1 == 2) {
                        alpay();
                    }
                    break;
                case 2:
                    updateData();
                    break;
                case Url.ERROR_INFO:
                    String error = (String) msg.obj;
                    showToast(error);
                    break;
                case 9:
                    updateAliPay();
                    break;
            }
        }
    };
    /**
     * Filled by the Alipay worker thread before it posts message 9, which updateAliPay reads.
     */
    private Map<String, String> aliResult;

    @Override
    public void initSetting() {
        initImmersionBarForTopBar(findViewById(R.id.rl_pay));
    }

    @Override
    public int getLayoutFile() {
        return R.layout.activity_pay;
    }

    @Override
    public void initView() {
        rlPay = findViewById(R.id.rl_pay);
        llPay = findViewById(R.id.ll_pay);
        tvCancel = findViewById(R.id.tv_cancel);
        tvBill = findViewById(R.id.tv_bill);
        tvFeedback = findViewById(R.id.tv_feedback);
        tvGold1 = findViewById(R.id.tv_gold1);
        tvGold2 = findViewById(R.id.tv_gold2);
        tvGold3 = findViewById(R.id.tv_gold3);
        tvGold4 = findViewById(R.id.tv_gold4);
        tvMoney1 = findViewById(R.id.tv_money1);
        tvMoney2 = findViewById(R.id.tv_money2);
        tvMoney3 = findViewById(R.id.tv_money3);
        tvMoney4 = findViewById(R.id.tv_money4);
        rgGroupPay = findViewById(R.id.rg_group_pay);
        ivBtnWx = findViewById(R.id.iv_btn_wx);
        ivBtnZfb = findViewById(R.id.iv_btn_zfb);

        tvGold = findViewById(R.id.tv_gold);

        llPay1 = findViewById(R.id.ll_pay1);
        llPay2 = findViewById(R.id.ll_pay2);
        llPay3 = findViewById(R.id.ll_pay3);
        llPay4 = findViewById(R.id.ll_pay4);

        // The list request starts as soon as the views are bound, so updateData may run at any
        // later moment.
        getData();

        // RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU). It keeps other apps from
        // sending to this receiver. Older versions require the sender to hold AUTH_LOGIN.
        IntentFilter intentFilter = new IntentFilter(Url.ACTION_RECHARGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(payReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payReceiver, intentFilter, getPackageName() + ".permission.AUTH_LOGIN", null);
        }
    }

    @Override
    public void initEvent() {
        // sp is created here, and initData, isLogin and onClick all read it, so this must run
        // before them.
        if (sp == null) sp = new SPUtils(this, 0);
        rlPay.setOnClickListener(this);
        llPay.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvBill.setOnClickListener(this);
        tvFeedback.setOnClickListener(this);
        rgGroupPay.setOnCheckedChangeListener(this);
        ivBtnWx.setOnClickListener(this);
        ivBtnZfb.setOnClickListener(this);
        llPay1.setOnClickListener(this);
        llPay2.setOnClickListener(this);
        llPay3.setOnClickListener(this);
        llPay4.setOnClickListener(this);
    }

    @Override
    public void initData() {

        // An alpha of 180 out of 255 leaves the backdrop about 71% opaque (180 / 255 ≈ 0.706).
        rlPay.getBackground().setAlpha(180);
        if (isLogin()) {
            // The stored gold defaults to 0. A visitor without a token is sent to login and this
            // screen closes.
            gold = String.valueOf(sp.get("gold", 0));
            tvGold.setText(gold);
        } else {
            startActivity(LoginActivity.class);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The rows ll_pay1 to ll_pay4 map to package indexes 0 to 3. Tapping the dimmed backdrop
        // or cancel closes the screen.
        switch (v.getId()) {
            case R.id.rl_pay:
                finish();
                break;
            case R.id.ll_pay1:
                if (isLogin()) {
                    recharge(0);
                } else {
                    startActivity(LoginActivity.class);
                }
                break;
            case R.id.ll_pay2:
                if (isLogin()) {
                    recharge(1);
                } else {
                    startActivity(LoginActivity.class);
                }

                break;
            case R.id.ll_pay3:
                if (isLogin()) {
                    recharge(2);
                } else {
                    startActivity(LoginActivity.class);
                }

                break;
            case R.id.ll_pay4:
                if (isLogin()) {
                    recharge(3);
                } else {
                    startActivity(LoginActivity.class);
                }

                break;
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_bill:
                if (isLogin()) {
                    String token = (String) sp.get("token", "");
                    // The token is put straight into the query string, while the %1$s uid
                    // placeholder is passed on unformatted.
                    startActivity(new Intent(this, CommonDetailaActivity.class)
                            .putExtra("flag", 13)
                            .putExtra("url", "page/user/rechargerecord?token=" + token + "&uid=%1$s&from_device=1"));
                } else {
                    startActivity(LoginActivity.class);
                    finish();
                }
                break;
            case R.id.tv_feedback:
                startActivity(new Intent(this, CommonDetailaActivity.class).putExtra("flag", 6)
                        .putExtra("id", 8));
                break;
            case R.id.iv_btn_wx:
                // Tapping the icon checks its radio button, which fires onCheckedChanged and so
                // updates payway.
                rgGroupPay.check(R.id.rb_btn_wx);
                break;
            case R.id.iv_btn_zfb:
                rgGroupPay.check(R.id.rb_btn_zfb);
                break;
        }
    }

    private void getData() {
        // The request body is an empty NullBean serialized with Gson.
        NullBean bean = new NullBean();
        Gson gson = new Gson();
        String json = gson.toJson(bean);
        // One Message serves the whole request, because OkHttp calls only one of onFailure or
        // onResponse per call.
        Message message = new Message();
        HttpUtil.api().asyncJSONPost(this, "https://api.example/api/list/gold_packages", json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This runs on an OkHttp worker thread. If parsing throws, the error is only
                // printed and the rows keep their layout text.
                String responseJson = response.body().string();
                Log.e("strJson", responseJson);
                try {
                    result = gson.fromJson(responseJson, GoldListResult.class);
                    message.what = 2;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Rows are filled only when error_code is 0 and error_msg is exactly "ok". Items past the
     * fourth are ignored, and missing items leave their rows untouched. For example, two items set
     * tvGold1/tvMoney1 and tvGold2/tvMoney2, with each balance shown as "¥" plus the value.
     */
    private void updateData() {
        if (result != null) {
            if (result.getError_code() == 0 && "ok".equals(result.getError_msg())) {
                for (int i = 0; i < result.getData().size(); i++) {
                    if (i == 0) {
                        tvGold1.setText(String.valueOf(result.getData().get(i).getGold()));
                        tvMoney1.setText("¥" + result.getData().get(i).getBalance());
                    } else if (i == 1) {
                        tvGold2.setText(String.valueOf(result.getData().get(i).getGold()));
                        tvMoney2.setText("¥" + result.getData().get(i).getBalance());
                    } else if (i == 2) {
                        tvGold3.setText(String.valueOf(result.getData().get(i).getGold()));
                        tvMoney3.setText("¥" + result.getData().get(i).getBalance());
                    } else if (i == 3) {
                        tvGold4.setText(String.valueOf(result.getData().get(i).getGold()));
                        tvMoney4.setText("¥" + result.getData().get(i).getBalance());
                    }

                }
            } else {
                // When the server reports an error, its own message is shown as the toast.
                showToast(result.getError_msg());
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the two buttons leave payway unchanged.
        switch (checkedId) {
            case R.id.rb_btn_wx:
                payway = 1;
                break;
            case R.id.rb_btn_zfb:
                payway = 2;
                break;
        }
    }

    public Boolean isLogin() {
        // A missing token reads as "", so having no stored token counts as logged out.
        return !"".equals(sp.get("token", ""));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView. Clearing the handler drops queued messages so
        // they never touch a finished activity.
        unregisterReceiver(payReceiver);
        handler.removeCallbacksAndMessages(null);
    }

    BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a wxResult of 0 is treated as success; other values are just logged and the
            // screen stays open.
            int wxResult = intent.getExtras().getInt("wxResult");
            Log.e("pay", String.valueOf(wxResult));
            if (wxResult == 0) {
                PayActivity.this.showToast("支付成功");
                // Shows the toast and starts the refresh first, because setStatus finishes the
                // activity.
                getLatestUserInfo();
                setStatus(1);
            }
        }
    };

    private void recharge(int id) {
        // The guard skips the call when the list is not loaded or the index is beyond its size.
        // For example, with two packages, tapping ll_pay3 gives id 2, and 2 <= 2 returns.
        if (result == null || result.getData() == null || result.getData().size() <= id) return;
        PayBean bean = new PayBean();
        bean.setReceipt("IOS用的");
        bean.setSystem_type(2);
        // The amount and gold come from the same list entry that is shown in the tapped row.
        bean.setMoney(result.getData().get(id).getBalance());
        bean.setGold(result.getData().get(id).getGold());
        Gson gson = new Gson();
        String json = gson.toJson(bean);
        // One Message per recharge call, reused by whichever single callback fires.
        Message message = new Message();
        // Only payway 1 or 2 sends a request; any other value does nothing.
        if (payway == 1) {
            HttpUtil.api().asyncJSONPost(this, "https://api.example/user/getwechatvoucher", json, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    message.what = Url.ERROR_INFO;
                    message.obj = e.getMessage();
                    handler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseJson = response.body().string();
                    try {
                        payResult = gson.fromJson(responseJson, PayResult.class);
                        // Code 0 leads to wxpay through the handler, and 1000 opens login. Any
                        // other code is dropped without feedback.
                        if (payResult.getError_code() == 0) {
                            message.what = 1;
                            message.arg1 = 1;
                            handler.sendMessage(message);
                        } else if (payResult.getError_code() == 1000) {
                            startActivity(LoginActivity.class);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (payway == 2) {
            HttpUtil.api().asyncJSONPost(this, "https://api.example/user/getalipayvoucher", json, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    message.what = Url.ERROR_INFO;
                    message.obj = e.getMessage();
                    handler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseJson = response.body().string();
                    try {
                        // This local shadows the result field, so the package list stays intact
                        // for later taps.
                        AliResult result = gson.fromJson(responseJson, AliResult.class);
                        if (result.getError_code() == 0) {
                            // alPayStr is set before the message is sent, so alpay reads this
                            // order string.
                            alPayStr = result.getData();
                            message.what = 1;
                            message.arg1 = 2;
                            handler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Builds a PayReq entirely from the stored voucher, with the numeric timestamp converted to a
     * string. It registers the app id before sendReq, and the outcome comes back through
     * payReceiver.
     */
    private void wxpay() {
        api = WXAPIFactory.createWXAPI(this, payResult.getData().getApp_id(), true);
        PayReq request = new PayReq();
        request.appId = payResult.getData().getApp_id();
        request.partnerId = payResult.getData().getPartnerid();
        request.prepayId = payResult.getData().getPrepay_id();
        request.nonceStr = payResult.getData().getNonce_str();
        request.timeStamp = String.valueOf(payResult.getData().getTimestamp());
        request.packageValue = payResult.getData().getPackage();
        request.sign = payResult.getData().getSign();
        api.registerApp(payResult.getData().getApp_id());
        api.sendReq(request);
    }

    private void alpay() {
        // The order string is copied into a final local for the runnable, so a later voucher reply
        // cannot change this payment.
        final String orderInfo = alPayStr;
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PayActivity.this);
                // payV2 blocks until the user finishes, which is why it runs on a separate thread;
                // only the handler message returns to the UI.
                aliResult = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = 9;
                handler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void updateAliPay() {
        // "9000" is treated as success: it toasts, finishes with RESULT_OK and refreshes the user.
        // "4000", "6001" and any other status leave the screen open with no message.
        String resultStatus = aliResult.get("resultStatus");
        switch (resultStatus) {
            case "9000":
                showToast("支付成功");
                setStatus(1);
                getLatestUserInfo();
                break;
            case "4000":
                break;
            case "6001":
                break;
        }
    }

    private void setStatus(int i) {
        // Returns RESULT_OK with an empty Intent to the caller and closes; the argument has no
        // effect.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void getLatestUserInfo() {
        UserBean bean = new UserBean();
        // The stored id defaults to 0 and is cast to int for the request body; the response is not
        // read.
        bean.setId((int) (sp.get("id", 0)));
        Gson gson = new Gson();
        String json = gson.toJson(bean);
        HttpUtil.api().asyncJSONPost(this, "https://api.example/user/getuser", json, new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }
}
