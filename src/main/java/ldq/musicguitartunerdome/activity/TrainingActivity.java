/*
 * Training screen whose three buttons each choose a mode from 1 to 3 and, after a one-second
 * delay, request microphone and storage permissions through PermissionGen under code 105. When
 * they are granted, mode 3 opens TrainingZhunActivity directly, while modes 1 and 2 call a
 * function in the bundled index.html page with the saved progress value. The page reports back
 * through JsInterface.onReceive, which opens TrainingZhunActivity with the mode and the page's
 * result.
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
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.githang.statusbar.StatusBarCompat;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.custom.Utils;

public class TrainingActivity extends BaseActivity {
    private ImageView ivBack,ivBtnHui,ivBtnZhun,ivBtnShier;
    private int progress;
    private WebView webView;
    /**
     * Mode chosen by the last button press; it is read only when the permission result arrives, so
     * a second press within the delay replaces the first.
     */
    private int func=1;
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color), true);

    }

    @Override
    public int getLayoutFile() {
        return R.layout.activity_training;
    }

    @Override
    public void initView() {
        ivBack=(ImageView) findViewById(R.id.iv_back);
        ivBtnHui=(ImageView) findViewById(R.id.iv_btn_hui);
        ivBtnZhun=(ImageView) findViewById(R.id.iv_btn_zhun);
        ivBtnShier=(ImageView) findViewById(R.id.iv_btn_shier);
        ivBack.setOnClickListener(this);
        ivBtnHui.setOnClickListener(this);
        ivBtnZhun.setOnClickListener(this);
        ivBtnShier.setOnClickListener(this);
        SharedPreferences sharedPreferences=getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Example: with nothing saved under "progress1" the value is 440, so mode 1 runs
        // HFLtoChange(1, 440).
        progress=sharedPreferences.getInt("progress1",440);
        //initWebView
        initWebview();
    }

    private void initWebview(){
        webView=(WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/index.html");
        // The page sees this object as "android"; only its @JavascriptInterface methods can be
        // called from script.
        webView.addJavascriptInterface(new JsInterface(),"android");

    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initData() {

    }


    @Override
    public void onClick(View v) {
        // Clicks for which Utils.isFastClick() returns false are ignored.
        if(!Utils.isFastClick()){
            return;
        }
        switch (v.getId()){
            case R.id.iv_back:
                finish();
            break;
            case R.id.iv_btn_hui:
                startXl(1);
                break;
            case R.id.iv_btn_zhun:
                startXl(2);
                break;
            case R.id.iv_btn_shier:
                startXl(3);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionGen routes the outcome to the method annotated with the matching request code
        // for success or failure.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionSuccess(requestCode = 105)
    public void doSomething105() {
        String name=null;
        if(func==1){
            name = "HFLtoChange";
        }else {
            if (func == 2) {
                name = "ZFLtoChange";
            } else if(func == 3){
                startActivity(new Intent(this,TrainingZhunActivity.class).putExtra("func",func));
                return;
            }
        }
        //load url
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Example: mode 2 with progress 440 evaluates "javascript:ZFLtoChange(1, 440)"; the
            // page's return value is discarded.
            String call = "javascript:"+name+"(" + 1 + ", " + progress + ")";
            webView.evaluateJavascript(call, new ValueCallback<String>() {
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


    private void startXl(int func){
        this.func=func;
        // 添加权限
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PermissionGen.with(TrainingActivity.this)
                        .addRequestCode(105).permissions(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .request();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        destroyWebView();

    }




    public class JsInterface{

        @JavascriptInterface
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public void onReceive(String jsresult){
            startActivity(new Intent(TrainingActivity.this,TrainingZhunActivity.class).putExtra("func",func)
                    .putExtra("jsresult",jsresult));
        }

    }


    public void destroyWebView() {
        // Loads a blank page and detaches the view before destroy; setting the field to null makes
        // a second call do nothing.
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank"); // clearView() should be changed to loadUrl("about:blank"), since clearView() is deprecated now
            webView.freeMemory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }
}
