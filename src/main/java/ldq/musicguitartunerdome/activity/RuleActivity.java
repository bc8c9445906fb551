/*
 * Shows an in-app web page for one of five topics, chosen by the int extra "flag". The id sets the
 * title and fills the page address, which is loaded into a RichTextView with JavaScript and DOM
 * storage enabled. Any other flag value leaves both the title and the page untouched.
 */
package ldq.musicguitartunerdome.activity;

import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.widget.RichTextView;

public class RuleActivity extends BaseActivity {

    private ImageView iv_back;
    private RichTextView rtv_rlue;

    private TextView tv_title;

    /**
     * Topic id from the intent's "flag" extra; it defaults to 0 when the extra is absent.
     */
    private int id;

    /**
     * %1$s receives the topic id and %2$s is always filled with 1; for flag 4 the query becomes
     * id=4&type=1.
     */
    private String url = "https://app.example/static/views/?id=%1$s&type=%2$s";

    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.nav_bg_color),true);
    }

    @Override
    public void initView() {
        rtv_rlue = findViewById(R.id.rtv_rlue);
        tv_title = findViewById(R.id.tv_title);
        iv_back = findViewById(R.id.iv_back);
    }

    @Override
    public void initEvent() {
        iv_back.setOnClickListener(this);
    }

    @Override
    public void initData() {

        id = intent.getIntExtra("flag", 0);

        // Ids 1 to 5 set a title. Any other id, including the default 0, returns before the web
        // view is configured or loaded.
        if(id == 1){
            tv_title.setText("关于我们");
        }else if(id == 2){
            tv_title.setText("积分规则");
        }else if(id == 3){
            tv_title.setText("调音教程");
        }else if(id == 4){
            tv_title.setText("节拍教程");
        }else if(id == 5){
            tv_title.setText("金币说明");
        }else{
            return;
        }

        rtv_rlue.getSettings().setBuiltInZoomControls(true);
        rtv_rlue.getSettings().setDisplayZoomControls(false); //隐藏缩放控件
        rtv_rlue.getSettings().setDomStorageEnabled(true); //开启DOM storage API 功能
        rtv_rlue.getSettings().setUseWideViewPort(true);
        rtv_rlue.getSettings().setJavaScriptEnabled(true);
        rtv_rlue.getSettings().setBlockNetworkImage(false);
        // setMixedContentMode exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rtv_rlue.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        rtv_rlue.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        rtv_rlue.setWebChromeClient(new WebChromeClient());
        // With a WebViewClient set, followed links load inside this view instead of being passed
        // to another app.
        rtv_rlue.setWebViewClient(new WebViewClient());

        rtv_rlue.getSettings().setDefaultTextEncodingName("UTF-8");

        rtv_rlue.getSettings().setBlockNetworkImage(false);
        rtv_rlue.getSettings().setJavaScriptEnabled(true);
        rtv_rlue.loadUrl(String.format(url, String.valueOf(id), String.valueOf(1)));

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
        }

    }

    @Override
    public int getLayoutFile() {
        return R.layout.activity_rule;
    }

}
