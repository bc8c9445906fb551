/*
 * Shows one web page inside a RichTextView and lets that page call back into the app; the integer
 * flag extra picks the title, the URL, the share type and whether the bottom bar shows. initData
 * builds the URL, may fetch the collection state or log a view, and then calls showContent.
 * showContent sets up the view, loads the URL and adds the stored token and uid to same-host
 * links. Network replies, the payment thread and the script bridge pass their results to the
 * handler, which does the UI work on the thread that created the activity. Share and payment
 * broadcasts are passed back to the page as javascript: calls.
 */
package ldq.musicguitartunerdome.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.ActionBean;
import ldq.musicguitartunerdome.bean.BaseResult;
import ldq.musicguitartunerdome.bean.CollectBean;
import ldq.musicguitartunerdome.bean.CommonDetailBean;
import ldq.musicguitartunerdome.bean.GetJsShareBean;
import ldq.musicguitartunerdome.bean.WxBean;
import ldq.musicguitartunerdome.custom.ShareDialog;
import ldq.musicguitartunerdome.util.SPUtils;
import ldq.musicguitartunerdome.widget.RichTextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class CommonDetailaActivity extends BaseActivity {

    /**
     * Content id from the intent. It fills the %1$s slot of the default URL template and is sent
     * in the detail, collect and action requests.
     */
    public int id;
    /**
     * Collection category sent with CollectBean. Flag 2 gives 1, flag 1 gives 2, flags 5, 7 and 17
     * give 3, flag 4 gives 4, and any other flag leaves it at 0.
     */
    private int type;
    /**
     * Set by every handled flag to a value above 0. It fills the %2$s slot of the default URL
     * template and is the type sent by appaction. While it stays 0 (flag 0 or an unknown flag),
     * showContent is never called.
     */
    public int shareType;
    private String thumbnail;
    private String title;
    private String description;
    private String path;

    private ImageView iv_collection;
    private ImageView iv_back;
    private ImageView iv_share;
    private TextView tv_title;
    private RelativeLayout ll_bottom_view;
    private RichTextView rtv_common;
    private BaseResult baseResult;
    private int uid;
    private SPUtils sp;
    private String token;
    private IWXAPI api;


    /**
     * Read from the "action" extra. With flags 3, 5 and 7, a value of 2 makes the page load adUrl
     * instead of the default template.
     */
    private int action;
    private String adUrl;
    /**
     * Read from the "flag" extra. Besides choosing the page in initData, it changes back handling
     * for 0 and 9, decides which receivers onDestroy unregisters, and selects the load branch in
     * showContent.
     */
    private int flag;
    /**
     * Query suffixes holding the stored token and uid. comParam1 is used when the URL already has
     * a "?", comParam2 when it has none. With token "abc" and uid 5, comParam1 is
     * "&token=abc&uid=5&device=Android".
     */
    private String comParam1;
    private String comParam2;

    @Override
    public void initSetting() {
        // Requests the listed permissions with request code 123 on Android 6 and above. The result
        // goes through onRequestPermissionsResult to PermissionGen, like the call-phone request.
        setStatusBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_LOGS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.SET_DEBUG_APP,
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.WRITE_APN_SETTINGS,
            }, 123);
        }
    }

    @Override
    public void initView() {
        rtv_common = (RichTextView) findViewById(R.id.rtv_common);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_collection = (ImageView) findViewById(R.id.iv_collection);
        iv_share = (ImageView) findViewById(R.id.iv_share);
        ll_bottom_view = (RelativeLayout) findViewById(R.id.ll_bottom_view);
    }

    @Override
    public void initEvent() {
        iv_back.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        iv_collection.setOnClickListener(this);

        // On Android 13 and above, RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from
        // this app. On older versions, only senders holding the app's AUTH_LOGIN permission reach
        // it. onDestroy unregisters it without any condition.
        IntentFilter pFilter = new IntentFilter(Url.ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, pFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, pFilter, getPackageName() + ".permission.AUTH_LOGIN", null);
        }
    }

    @Override
    public int getLayoutFile() {
        return R.layout.activity_common_detail;
    }

    @Override
    public void initData() {
        sp = new SPUtils(this, 0);
        // Login state comes from preferences. A uid of 0 or an empty token means not logged in,
        // which changes the URLs built below and blocks getDetail.
        uid = (int) sp.get("id", 0);
        token = (String) sp.get("token", "");

        id = intent.getIntExtra("id", 0);
        flag = intent.getIntExtra("flag", 0);
        action = intent.getIntExtra("action", 0);
        comParam1 = String.format("&token=%s&uid=%d&device=%s", token, uid, "Android");
        comParam2 = String.format("?token=%s&uid=%d&device=%s", token, uid, "Android");

        // Each extra is percent-decoded as UTF-8 only when it is present and not empty. If one
        // decode throws, the extras after it in this block are not read and keep their earlier
        // values.
        try {
            thumbnail = intent.getStringExtra("thumbnail");
            if (thumbnail != null && thumbnail.length() != 0)
                thumbnail = URLDecoder.decode(thumbnail, "UTF-8");

            title = intent.getStringExtra("title");
            if (title != null && title.length() != 0)
                title = URLDecoder.decode(title, "UTF-8");

            description = intent.getStringExtra("description");
            if (description != null && description.length() != 0)
                description = URLDecoder.decode(description, "UTF-8");

            adUrl = intent.getStringExtra("adUrl");
            if (adUrl != null && adUrl.length() != 0)
                adUrl = URLDecoder.decode(adUrl, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every branch sets a title and a shareType. Branches that assign url override the default
        // article template declared with the url field. Branches that leave url alone load that
        // template formatted with id and shareType in showContent.
        if (flag == 3) {
            tv_title.setText("内容详情");
            ll_bottom_view.setVisibility(View.GONE);
            shareType = 3;

            if(action ==2){
                if (adUrl.indexOf("?") != -1) {
                    url = adUrl + comParam1;
                } else {
                    url = adUrl + comParam2;
                }
            }

            //记录浏览量
            appaction2(4);

        } else if (flag == 2) {
            tv_title.setText("推荐文章");

            //推荐文章
            type = 1;
            shareType = 1;
            // Fetches the collection state so the star icon matches. Nothing is sent unless both
            // id and uid are above 0.
            getDetail();

            //记录浏览量
            appaction2(1);
        } else if (flag == 1) {
            // The "detail" extra only changes the title; both titles load the same article
            // template with shareType 1.
            if (intent.getIntExtra("detail", 0) == 1) {
                tv_title.setText("文章详情");
            } else {
                tv_title.setText("近期活动");
            }
            //近期活动 文章
            type = 2;
            shareType = 1;
            getDetail();

            //记录浏览量
            appaction2(1);
        } else if (flag == 7) {
            tv_title.setText("古琴调音");

            type = 3;
            shareType = 2;

            if(action == 2){
                url = adUrl;
            }

            getDetail();

            //记录浏览量
            appaction2(2);
        } else if (flag == 4) {
            tv_title.setText("指法示范");
            //指法示范
            type = flag;
            shareType = 4;
            ll_bottom_view.setVisibility(View.GONE);
        } else if (flag == 5) {
            tv_title.setText("古琴调音");
            shareType = 2;
            type = 3;

            if(action == 2){
                url = adUrl;
            }

            getDetail();

            //记录浏览量
            appaction2(2);
        } else if (flag == 6) {
            tv_title.setText("须知&反馈");
            //须知反馈
            shareType = 1;
            ll_bottom_view.setVisibility(View.GONE);
        } else if (flag == 8) {
            tv_title.setText("教程&说明");
            //教程说明
            shareType = 1;
            ll_bottom_view.setVisibility(View.GONE);
        } else if (flag == 9) {
            // When logged out, empty token and uid parameters are added with "?" whether or not
            // adUrl already has a query. shouldOverrideUrlLoading fills empty token= and uid=
            // values on later same-host links.
            if ("".equals(token) || uid <= 0) {
                url = adUrl + "?token=&uid=&device=Android";
            } else {
                if (adUrl.indexOf("?") != -1) {
                    url = adUrl + comParam1;
                } else {
                    url = adUrl + comParam2;
                }
            }

            tv_title.setText(title);
            //充值
            shareType = 5;
            ll_bottom_view.setVisibility(View.GONE);
            //微信支付 广播
            IntentFilter pFilter = new IntentFilter(Url.ACTION_RECHARGE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(payReceiver, pFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(payReceiver, pFilter, getPackageName() + ".permission.AUTH_LOGIN", null);
            }
        } else if (flag == 10) {
            //认证说明
            tv_title.setText("认证说明");
            shareType = 1;
            ll_bottom_view.setVisibility(View.GONE);
        } else if (flag == 11) {
            tv_title.setText("注册协议");
            shareType = 1;
            ll_bottom_view.setVisibility(View.GONE);
        } else if (flag == 12) {
            //关于古法调琴与律制
            tv_title.setText("关于古法调琴与律制");
            shareType = 1;
            ll_bottom_view.setVisibility(View.GONE);
        } else if(flag ==13){
            // Kept as a format string. showContent puts uid into it and adds the site prefix.
            url = intent.getStringExtra("url");
            tv_title.setText("我的账单");
            shareType = 1;
            ll_bottom_view.setVisibility(View.GONE);
        }else if (flag == 14) {
            //意见反馈
            tv_title.setText("意见反馈");
            shareType = 1;

            // The "url" extra is a path relative to the site root and gets no token or uid suffix
            // here.
            url = "https://app.example/" + intent.getStringExtra("url");

            ll_bottom_view.setVisibility(View.GONE);
        } else if (flag == 15) {
            //商城订单
            tv_title.setText("商城订单");
            shareType = 1;

            url = "https://app.example/" + intent.getStringExtra("url");

            ll_bottom_view.setVisibility(View.GONE);

        } else if (flag == 16) {
            tv_title.setText("古琴调音");
            shareType = 7;

            ll_bottom_view.setVisibility(View.GONE);
        }else if (flag == 17) {
            tv_title.setText("古琴调音");
            shareType = 7;
            type = 3;

            if ("".equals(token) || uid <= 0) {
                url = adUrl + "?token=&uid=&device=Android";
            } else {
                if (adUrl.indexOf("?") != -1) {
                    url = adUrl + comParam1;
                } else {
                    url = adUrl + comParam2;
                }
            }

            ll_bottom_view.setVisibility(View.GONE);
        }else if (flag == 18) {
            tv_title.setText("推荐文章");
            //文章
            shareType = 1;
            // Flags 18 to 21 take a full URL from the "url" extra and add the login suffix. If the
            // extra is missing, indexOf throws on null.
            url = intent.getStringExtra("url");

            if (url.indexOf("?") != -1) {
                url = url + comParam1;
            } else {
                url = url + comParam2;
            }

            ll_bottom_view.setVisibility(View.GONE);

            appaction2(1);
        }else if (flag == 19) {
            tv_title.setText("用户协议");
            //用户协议
            url = intent.getStringExtra("url");

            if (url.indexOf("?") != -1) {
                url = url + comParam1;
            } else {
                url = url + comParam2;
            }

            ll_bottom_view.setVisibility(View.GONE);

            shareType =1;
        }else if (flag == 20) {
            tv_title.setText("隐私政策");
            //隐私政策
            url = intent.getStringExtra("url");

            if (url.indexOf("?") != -1) {
                url = url + comParam1;
            } else {
                url = url + comParam2;
            }

            ll_bottom_view.setVisibility(View.GONE);
            shareType =1;
        }else if (flag == 21) {
            tv_title.setText("我的海报");
            //我的海报
            url = intent.getStringExtra("url");

            if (url.indexOf("?") != -1) {
                url = url + comParam1;
            } else {
                url = url + comParam2;
            }

            ll_bottom_view.setVisibility(View.GONE);
            shareType =1;
        }

        // showContent receives shareType as its type parameter, so the template's %2$s slot gets
        // shareType, not the type field.
        if (shareType > 0)
            showContent(id, shareType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Only the recharge page steps back through web history before closing. For every
                // other flag, the toolbar back button closes the activity directly.
                if (flag == 9) {
                    if (rtv_common.canGoBack()) {
                        rtv_common.goBack();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            case R.id.iv_collection:
                collectOrCancel();
                break;

            case R.id.iv_share:
                UMWeb web = new UMWeb(String.format(url.replaceAll("token=[^&]*&uid=[^&]*&", ""), String.valueOf(id), String.valueOf(shareType)) + "&share=true");
                web.setTitle(title);
                web.setThumb(new UMImage(this, thumbnail));
                web.setDescription(description);
                new ShareAction(this)
                        .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                        .withMedia(web)
                        .open();

                break;
        }
    }

    /**
     * Default page address. %1$s receives id and %2$s receives the type passed to showContent.
     * initData replaces it for flags that load a specific URL.
     */
    private String url = "https://app.example/page/article?id=%1$s&type=%2$s&from_device=1";

    @Override
    protected void onDestroy() {
        // Clears the page and its history and removes the view from its parent before destroy().
        // It is then set to null, so later callbacks cannot reach it through this field.
        if (rtv_common != null) {
            rtv_common.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            rtv_common.clearHistory();
            ((ViewGroup) rtv_common.getParent()).removeView(rtv_common);
            rtv_common.destroy();
            rtv_common = null;
        }

        // Drops pending replies so handleMessage does not run against the destroyed view after the
        // activity is gone.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        unregisterReceiver(broadcastReceiver);
        if (flag == 9) {
            unregisterReceiver(payReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        // Flag 0 means the activity was opened without a flag, so closing it moves on to
        // GuideActivity instead of returning to a previous screen.
        if (flag == 0) {
            startActivity(GuideActivity.class);
        }

        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only flags 0 and 9 take over the hardware back key, matching finish() and the toolbar
        // button. Every other flag uses the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (flag == 0) {
                finish();
                return true;
            } else if (flag == 9) {
                if (rtv_common.canGoBack()) {
                    rtv_common.goBack();
                } else {
                    finish();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showContent(int id, int type) {
        rtv_common.getSettings().setBuiltInZoomControls(true);
        rtv_common.getSettings().setDisplayZoomControls(false);
        rtv_common.getSettings().setDomStorageEnabled(true);
        rtv_common.getSettings().setUseWideViewPort(true);
        // JavaScript is required both for the "android" bridge below and for the javascript: calls
        // made by the receivers, the payment handler and onActivityResult.
        rtv_common.getSettings().setJavaScriptEnabled(true);
        rtv_common.getSettings().setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rtv_common.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        rtv_common.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        rtv_common.setWebChromeClient(new WebChromeClient());
        rtv_common.setWebViewClient(new WebViewClient());
        rtv_common.getSettings().setDefaultTextEncodingName("UTF-8");
        rtv_common.getSettings().setBlockNetworkImage(false);
        // Exposes JsInterface to page scripts as window.android. Its methods run off the UI
        // thread, which is why some of them go through the handler.
        rtv_common.addJavascriptInterface(new JsInterface(), "android");

        // These flags have a complete URL already built in initData, so it is loaded unchanged.
        if (flag == 18 || flag == 9 || flag == 14 || flag == 15 || flag == 17 || flag == 19 || flag == 20 || flag == 21) {
            rtv_common.loadUrl(url);
        } else if(flag ==13) {
            rtv_common.loadUrl("https://app.example/" + String.format(url, String.valueOf(uid)));
        }else if (flag == 3||flag == 7||flag ==5) {
            if(action ==2){
                rtv_common.loadUrl(url);
            }else{
                rtv_common.loadUrl(String.format(url, String.valueOf(id), String.valueOf(type)));
            }
        }else {
            rtv_common.loadUrl(String.format(url, String.valueOf(id), String.valueOf(type)));
        }

        // Replaces the plain client set above. From here on, every link the page follows goes
        // through this override.
        rtv_common.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String s) {
                // A link to another host returns false, so the WebView loads it unchanged and no
                // credentials are added.
                if (!TextUtils.equals(Uri.parse(s).getHost(), Uri.parse(view.getUrl()).getHost())) {
                    return false;
                }
                if (s.indexOf("?") != -1) {
                    String[] urlArr = s.substring(s.indexOf("?") + 1).split("&");

                    if (s.contains("token")) {
                        for (String param : urlArr) {
                            if (param.contains("token")) {
                                if ("".equals(param.replace("token=", ""))) {
                                    s = s.replace("token=", "token=" + token);
                                }
                                break;
                            }
                        }
                    } else {
                        s = s + "&token=" + token;
                    }

                    if (s.contains("uid")) {
                        for (String param : urlArr) {
                            if (param.contains("uid")) {
                                if ("".equals(param.replace("uid=", ""))) {
                                    s = s.replace("uid=", "uid=" + uid);
                                }
                                break;
                            }
                        }
                    } else {
                        s = s + "&uid=" + uid;
                    }
                } else {
                    s = s + comParam2;
                }

                // Loads the rewritten URL and returns true, so the WebView does not also load the
                // original link.
                rtv_common.loadUrl(s);
                return true;
            }
        });
    }

    //region 获取数据
    private void getDetail() {
        if (id > 0 && uid > 0) {
            CommonDetailBean model = new CommonDetailBean();
            model.setId(id);
            model.setUid(uid);

            final Gson gson = new Gson();
            String gsonStr = gson.toJson(model);

            final Message msg = new Message();
            // Failures are ignored. A reply that parses is stored in baseResult and handled on the
            // handler thread by checkData; a reply that cannot be parsed is only printed.
            HttpUtil.api().asyncJSONPost(this, "https://app.example/api/activitydetails", gsonStr, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseStr = response.body().string();

                    try {
                        baseResult = gson.fromJson(responseStr, BaseResult.class);
                        msg.what = Url.UPDATE_DETAIL;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void checkData() {
        if (baseResult != null) {
            // A successful detail reply sets the collection icon without a toast. A failed reply
            // leaves the icon unchanged.
            if (baseResult.getError_code() == 0 && "ok".equals(baseResult.getError_msg())) {
                updateUI(false);
            }
        }
    }

    private void updateUI(boolean showMsg) {
        // The reply's data field decides the state. The string "true" shows the collected icon,
        // and anything else shows the not-collected icon.
        if ("true".equals(baseResult.getData())) {
            if (showMsg)
                showToast("已收藏");

            iv_collection.setImageResource(R.mipmap.icon_collection);
        } else {
            if (showMsg)
                showToast("已取消");

            iv_collection.setImageResource(R.mipmap.icon_collection_cancel);
        }
    }

    private void collectOrCancel() {
        if (id > 0) {
            // Reads uid again because the user may have logged in through the page since initData.
            // Without a uid, the login screen opens and no request is sent.
            uid = (int) sp.get("id", 0);
            if (uid <= 0) {
                startActivity(LoginActivity.class);
                return;
            }

            CollectBean model = new CollectBean();
            model.setAct_id(id);
            model.setType(type);

            final Gson gson = new Gson();
            String gsonStr = gson.toJson(model);

            final Message msg = new Message();
            HttpUtil.api().asyncJSONPost(this, "https://app.example/user/addcollection", gsonStr, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    msg.what = Url.ERROR_INFO;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseStr = response.body().string();
                    // A body equal to the login_overdue_return string is treated as an expired
                    // session and goes to reLogin instead of being parsed.
                    if (getResources().getString(R.string.login_overdue_return).equals(responseStr)) {
                        msg.what = Url.LOGIN_OVERDUE;
                        handler.sendMessage(msg);
                        return;
                    }

                    try {
                        baseResult = gson.fromJson(responseStr, BaseResult.class);
                        msg.what = Url.UPDATE_UI;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void updateBtnStatus() {
        if (baseResult != null) {
            if (baseResult.getError_code() == 0 && "ok".equals(baseResult.getError_msg())) {
                updateUI(true);
            } else {
                showToast(baseResult.getError_msg());
            }
        }
    }

    /**
     * Created without an explicit Looper, so it runs on the thread that created the activity. The
     * OkHttp callbacks, the payment thread and JsInterface all send their results here instead of
     * touching views themselves. The what values 9 and 14 come from aliPay and needShare.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Url.UPDATE_UI:
                    updateBtnStatus();
                    break;
                case Url.ERROR_INFO:
                    showToast((String) msg.obj);
                    break;
                case Url.UPDATE_DETAIL:
                    checkData();
                    break;
                case Url.LOGIN_OVERDUE:
                    showToast(getResources().getString(R.string.login_overdue));
                    reLogin();
                    break;
                case 9:
                    updateAliPay();
                    break;
                case 14:
                    showShareDialog((String) msg.obj);
                    break;
            }
        }
    };

    private void reLogin() {
        // Clears every stored preference, including id and token, before sending the user to log
        // in.
        sp.clear();

        startActivity(LoginActivity.class);
    }

    //endregion

    //region 更新 阅读状态
    private void appaction(int aType) {
        // Sends the aType argument as the action and shareType as the type. The share receiver
        // calls it with 2 after a share reports status 1.
        ActionBean model = new ActionBean();
        model.setId(id);
        model.setAction(aType);
        model.setType(shareType);
        model.setUid(uid);

        Gson gson = new Gson();
        final String content = gson.toJson(model);

        HttpUtil.api().asyncJSONPost(this, "https://app.example/api/appaction", content, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    private void appaction2(int aType) {
        // Unlike appaction, this always sends action 1 and uses its argument as the type. initData
        // uses it to log a view: 1 for articles, 2 for tuning pages, 4 for flag 3.
        ActionBean model = new ActionBean();
        model.setId(id);
        model.setAction(1);
        model.setType(aType);
        model.setUid(uid);

        Gson gson = new Gson();
        final String content = gson.toJson(model);

        HttpUtil.api().asyncJSONPost(this, "https://app.example/api/appaction", content, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent msgIntent) {
            // Any status other than 1 does not call appaction. The status is still passed to the
            // page's shareResult function when flag is 21.
            Bundle bundle = msgIntent.getExtras();
            int status = bundle.getInt("status");//微信分享回调
            Log.e("share_1", String.valueOf(status));
            if (status == 1) {
                appaction(2);
            }


            if (flag == 21) {
                rtv_common.loadUrl("javascript:shareResult(" + status + ")");
            }
        }
    };

    BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent msgIntent) {
            // Passes the wxResult extra to the page's payResult function, the same function
            // updateAliPay calls.
            if(flag ==9){
                Bundle bundle = msgIntent.getExtras();
                int result = bundle.getInt("wxResult");//微信支付回调

                rtv_common.loadUrl("javascript:payResult("+result+")");
            }
        }
    };

    //endregion

    //region 微信支付
    private void wxPay(String res) {
        Gson gson = new Gson();
        // Builds the payment request from the JSON the page sent. The app id in that JSON is also
        // used to create and register the API before the request is sent.
        WxBean wxmodel = gson.fromJson(res, WxBean.class);
        api = WXAPIFactory.createWXAPI(this, wxmodel.getAppid(), true);
        PayReq req = new PayReq();
        req.appId = wxmodel.getAppid();
        req.partnerId = wxmodel.getPartnerid();
        req.prepayId = wxmodel.getPrepayid();
        req.nonceStr = wxmodel.getNoncestr();
        req.timeStamp = String.valueOf(wxmodel.getTimestamp());
        req.packageValue = wxmodel.getPackageX();
        req.sign = wxmodel.getSign();
        api.registerApp(wxmodel.getAppid());
        api.sendReq(req);
    }

    private Map<String, String> aliResult;

    /**
     * payV2 blocks until the payment screen returns, so it runs on a new thread. Its result map is
     * stored in aliResult, and message 9 hands it to updateAliPay on the handler thread.
     */
    private void aliPay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(CommonDetailaActivity.this);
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
        String resultStatus = aliResult.get("resultStatus");
        // Turns the status string into the code the page expects: "9000" gives 0, "6001" gives -2,
        // and "4000" or any other value gives -1.
        int result = -1;
        switch (resultStatus) {
            case "9000":
                result = 0;
                break;
            case "6001":
                //取消支付
                result = -2;
                break;
            case "4000":
                //支付失败
                result = -1;
                break;
        }

        rtv_common.loadUrl("javascript:payResult("+ result +")");
    }

    private void showShareDialog(String res) {
        // A null or empty string from the page does nothing. Otherwise the JSON supplies the sid
        // and mid passed to ShareDialog.getShareImage.
        if (res != null && !"".equals(res)) {
            Gson gson = new Gson();
            GetJsShareBean model = gson.fromJson(res, GetJsShareBean.class);
            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.getShareImage(model.getSid(),model.getMid());
        }
    }

    //endregion

    //region JS 按钮动作
    public class JsInterface {

        @JavascriptInterface
        public void needWxPay(String res) {
            wxPay(res);
        }

        @JavascriptInterface
        public void needAliPay(String res) {
            aliPay(res);
        }

        @JavascriptInterface
        public void needLogin(String res) {
            //用户登录
            startActivityForResult(new Intent(CommonDetailaActivity.this, LoginActivity.class), 1);
        }

        @JavascriptInterface
        public void needShare(String res) {
            // The share request is passed to the handler so that showShareDialog runs on the UI
            // thread instead of the bridge thread.
            Message msg = new Message();
            msg.what = 14;
            msg.obj = res;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void MakePhone(String phone) {
            // The number is stored in a field because dial() runs later, from the permission
            // callback. After a one-second delay on the main thread, CALL_PHONE is requested with
            // code 105.
            mobile = phone;

            if (!"".equals(mobile)) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PermissionGen.with(CommonDetailaActivity.this)
                                .addRequestCode(105)
                                .permissions(Manifest.permission.CALL_PHONE)
                                .request();
                    }
                }, 1000);
            }
        }

        @JavascriptInterface
        public void GoTuningUp(String res){
            startActivity(new Intent(CommonDetailaActivity.this, HomeActivity.class).putExtra("page", 2));
        }
    }

    //endregion

    //region 打电话
    private String mobile;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionGen routes each result to the method annotated with the matching request code;
        // for code 105 these are the two methods below.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionSuccess(requestCode = 105)
    public void doSomething105() {
        dial();
    }

    @PermissionFail(requestCode = 105)
    public void doFailSomething105() {
        showToast("权限打开失败！");
    }

    private void dial() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with the number filled in, for example "tel:12345", and
        // leaves the call to the user.
        Uri data = Uri.parse("tel:" + mobile);
        intent.setData(data);
        startActivity(intent);
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After login, the new values are read from preferences and given to the page. For
        // example, uid 5 and token "abc" produce
        // javascript:loginResult({'uid':'5','token':'abc'}). Request code 2 calls reloadPage
        // instead.
        if (requestCode == 1) {
            uid = (int) sp.get("id", 0);
            token = (String) sp.get("token", "");
            rtv_common.loadUrl("javascript:loginResult({'uid':'" + uid + "','token':'" + token + "'})");
        } else if (requestCode == 2) {
            rtv_common.loadUrl("javascript:reloadPage()");
        }
    }

    protected void setStatusBar() {
        // Colors the status bar with nav_bg_color; initSetting calls this first.
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color), true);
    }
}
