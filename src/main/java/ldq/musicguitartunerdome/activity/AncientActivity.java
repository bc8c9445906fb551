/*
 * Runs a tuning screen for four temperaments using two panels. The first panel picks the
 * temperament (func), and the second panel shows string buttons or a start button. Choosing a
 * string waits one second, then requests audio and storage permissions. Once granted, func 3 opens
 * EqualTemperamentActivity, and the others call a JavaScript function in a local WebView page with
 * the string code and reference frequency. The page answers through JsInterface.onReceive, which
 * forwards the result, func and type to GufaActivity. Back and background taps step from the
 * second panel to the first, then close the screen.
 */
package ldq.musicguitartunerdome.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.custom.Utils;

//古法调音页面
public class AncientActivity extends BaseActivity {
    private ImageView ivZd;
    private ImageView ivPd;
    private ImageView ivMsd;
    private ImageView ivCbd;
    private ImageView ivQld;
    private ImageView ivMjd;
    private ImageView ivQsd;
    private ImageView ivWmd;
    private ImageView ivMgd;
    private ImageView ivCsd;
    private ImageView ivJxd;
    private RelativeLayout rlBgLayout;
    private ImageView ivHui1;
    private ImageView ivZhun1;
    private ImageView ivXin1;
    private ImageView ivZhong1;
    private ImageView ivAbout, ivStart, ivHead, ivIntroduce;
    private View includePop1;
    private View includePop2;
    private LinearLayout llBtns;
    private int func = 1; //1:徽 , 2:准 , 3:新, 4:中
    /**
     * String code from the last button pressed: 0 for start, 1 to 11 for the string buttons. It is
     * sent both to the page script and to GufaActivity.
     */
    private int type = 0;
    /**
     * Reference frequency, passed as the second argument to the page's function.
     */
    private int progress;
    private WebView webView;
    /**
     * Main-looper handler that delays the permission request; its pending posts are cleared in
     * onDestroy.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    @Override
    public int getLayoutFile() {
        return R.layout.activity_ancient;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initSetting() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void initView() {
        includePop1 = findViewById(R.id.include_pop1);
        includePop2 = findViewById(R.id.include_pop2);
        ivHui1 = findViewById(R.id.iv_hui1);
        ivZhun1 = findViewById(R.id.iv_zhun1);
        ivXin1 = findViewById(R.id.iv_xin1);
        ivZhong1 = findViewById(R.id.iv_zhong1);
        ivAbout = findViewById(R.id.iv_about);
        ivHead = findViewById(R.id.iv_head);
        ivIntroduce = findViewById(R.id.iv_introduce);
        ivStart = findViewById(R.id.iv_start);
        llBtns = findViewById(R.id.ll_btns);
        rlBgLayout = findViewById(R.id.rl_bglayout);
        ivZd = findViewById(R.id.iv_zd);
        ivPd = findViewById(R.id.iv_pd);
        ivMsd = findViewById(R.id.iv_msd);
        ivCbd = findViewById(R.id.iv_cbd);
        ivQld = findViewById(R.id.iv_qld);
        ivMjd = findViewById(R.id.iv_mjd);
        ivQsd = findViewById(R.id.iv_qsd);
        ivWmd = findViewById(R.id.iv_wmd);
        ivMgd = findViewById(R.id.iv_mgd);
        ivCsd = findViewById(R.id.iv_csd);
        ivJxd = findViewById(R.id.iv_jxd);
        // Click listeners are set here, which is why initEvent is empty.
        rlBgLayout.setOnClickListener(this);
        ivHui1.setOnClickListener(this);
        ivZhun1.setOnClickListener(this);
        ivXin1.setOnClickListener(this);
        ivZhong1.setOnClickListener(this);
        ivAbout.setOnClickListener(this);
        ivStart.setOnClickListener(this);
        ivZd.setOnClickListener(this);
        ivPd.setOnClickListener(this);
        ivMsd.setOnClickListener(this);
        ivCbd.setOnClickListener(this);
        ivQld.setOnClickListener(this);
        ivMjd.setOnClickListener(this);
        ivQsd.setOnClickListener(this);
        ivWmd.setOnClickListener(this);
        ivMgd.setOnClickListener(this);
        ivCsd.setOnClickListener(this);
        ivJxd.setOnClickListener(this);

        SharedPreferences sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The frequency is read once at creation, so a later change to "progress1" is not seen
        // until this screen is recreated.
        progress = sp.getInt("progress1", 440); //黄钟的频率
        // The page starts loading now, so it is usually ready by the time a string button triggers
        // a script call.
        initWebview();
    }

    @Override
    public void initEvent() {

    }

    @Override
    public void onClick(View v) {
        // The switch runs only when Utils.isFastClick() returns true; any other click is ignored.
        if (Utils.isFastClick())
        switch (v.getId()) {
            case R.id.iv_hui1:
                // The panel is switched first, then func is stored; doSomething105 reads func
                // later to choose the script function or screen.
                setVisibilitys(1);
                func = 1;
                break;
            case R.id.iv_zhun1:
                setVisibilitys(2);
                func = 2;
                break;
            case R.id.iv_xin1:
                setVisibilitys(3);
                func = 3;
                break;
            case R.id.iv_zhong1:
                setVisibilitys(4);
                func = 4;
                break;
            case R.id.iv_about:  //关于操作说明
                startActivity(new Intent(this, CommonDetailaActivity.class)
                        .putExtra("flag", 12)
                        .putExtra("id", 9));
                break;
            // Each string button passes its own fixed code, and that code reaches both the page
            // function and GufaActivity.
            case R.id.iv_zd:
                startGufa(1);
                break;
            case R.id.iv_pd:
                startGufa(11);
                break;
            case R.id.iv_msd:
                startGufa(3);
                break;
            case R.id.iv_cbd:
                startGufa(5);
                break;
            case R.id.iv_qld:
                startGufa(8);
                break;
            case R.id.iv_mjd:
                startGufa(4);
                break;
            case R.id.iv_qsd:
                startGufa(6);
                break;
            case R.id.iv_wmd:
                startGufa(9);
                break;
            case R.id.iv_mgd:
                startGufa(2);
                break;
            case R.id.iv_csd:
                startGufa(7);
                break;
            case R.id.iv_jxd:
                startGufa(10);
                break;
            case R.id.iv_start: //开始调音
                // The start button is visible only for func 3, which opens
                // EqualTemperamentActivity, so the 0 passed here does not reach the page.
                startGufa(0);
                break;
            case R.id.rl_bglayout:
                showView();
                break;
        }
    }

    //切换不同律制的UI
    private void setVisibilitys(int type) {
        // The parameter shadows the type field and is used only for layout. Types 1, 2 and 4 show
        // the string buttons and hide start, and type 3 does the reverse.
        if (type == 1) { //徽
            ivHead.setImageResource(R.mipmap.ancient_btn_hui);
            ivIntroduce.setImageResource(R.mipmap.ancient_introduce_hui);
            llBtns.setVisibility(View.VISIBLE);
            ivStart.setVisibility(View.GONE);
        } else if (type == 2) {//准
            ivHead.setImageResource(R.mipmap.ancient_btn_zhun);
            ivIntroduce.setImageResource(R.mipmap.ancient_introduce_zhun);
            llBtns.setVisibility(View.VISIBLE);
            ivStart.setVisibility(View.GONE);
        } else if (type == 3) {//新
            ivHead.setImageResource(R.mipmap.ancient_btn_xin);
            ivIntroduce.setImageResource(R.mipmap.ancient_introduce_xin);
            llBtns.setVisibility(View.GONE);
            ivStart.setVisibility(View.VISIBLE);
        } else if (type == 4) { //中
            ivHead.setImageResource(R.mipmap.ancient_btn_zhong);
            ivIntroduce.setImageResource(R.mipmap.ancient_introduce_zhong);
            llBtns.setVisibility(View.VISIBLE);
            ivStart.setVisibility(View.GONE);
        }
        // For every type, including one outside 1 to 4, this swaps the first panel out and the
        // second in.
        includePop1.setVisibility(View.GONE);
        includePop2.setVisibility(View.VISIBLE);
    }

    //让back键和点击背景修改ui一致
    private void showView() {
        // Two-step exit: with the second panel showing, this returns to the first panel; with the
        // first panel showing, it closes the screen. Any other visibility combination does
        // nothing.
        if (includePop1.getVisibility() == View.GONE && includePop2.getVisibility() == View.VISIBLE) {
            includePop1.setVisibility(View.VISIBLE);
            includePop2.setVisibility(View.GONE);
        } else if (includePop1.getVisibility() == View.VISIBLE && includePop2.getVisibility() == View.GONE) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        showView();
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set after super.finish, so every close uses the bottom slide,
        // including one reached through showView.
        overridePendingTransition(R.anim.ancient_bottom_in, R.anim.ancient_bottom_out);
    }


    /**
     * type is stored before the delay so the permission callback can read it. Each tap posts its
     * own request, so taps within the same second can queue several.
     */
    private void startGufa(final int type) {
        this.type = type;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PermissionGen.with(AncientActivity.this).addRequestCode(105).permissions(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).request();
            }
        }, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding the results lets PermissionGen call the methods annotated for request code
        // 105.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionSuccess(requestCode = 105)
    public void doSomething105() {
        // func only takes the values 1 to 4 in this screen, so functionName is set whenever the
        // script call is reached.
        String functionName = null;
        if (func == 1) {
            functionName = "HFLtoChange";
        } else if (func == 2) {
            functionName = "ZFLtoChange";
        } else if (func == 4) {
            functionName = "ZYLtoChange";
        } else if (func == 3) { //新
            startActivity(new Intent(this, EqualTemperamentActivity.class));
            return;
        }

        // evaluateJavascript needs API 19, so below that nothing happens. Example: func 1, type 5,
        // progress 440 runs "HFLtoChange(5, 440)". The return value is ignored because the page
        // reports back through JsInterface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:" + functionName + "(" + type + ", " + progress + ")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        }
    }


    @PermissionFail(requestCode = 105)
    public void doFailSomething105() {
        showToast("权限打开失败！");
    }


    //JS与原生交互
    private void initWebview() {
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        //将webview背景设置为透明
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        settings.setJavaScriptEnabled(true);//打开js支持
        webView.loadUrl("file:///android_asset/index.html");
        // The page reaches onReceive through the object registered under the name "android".
        webView.addJavascriptInterface(new JsInterface(), "android");
    }

    /**
     * Bridge object the page calls into. onReceive runs on the WebView's bridge thread, not the UI
     * thread, and reads func and type when it is called.
     */
    public class JsInterface {
        @JavascriptInterface
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public void onReceive(final String jsResult) {//jsResult 为 js 返回的参数
            startActivity(new Intent(AncientActivity.this, GufaActivity.class)
                    .putExtra("func", func)
                    .putExtra("type", type)
                    .putExtra("jsresult", jsResult));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the queued permission posts keeps them from running after the screen is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        destroyWebView();
    }
    /**
     * The WebView is blanked and detached from its parent before destroy. The field is set to null
     * so a second call skips the cleanup.
     */
    public void destroyWebView() {
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank"); //加载空白页
            webView.freeMemory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }
}
