/*
 * Hosts a Flutter page inside a native screen with a back button. onCreate builds a Flutter view
 * for the route passed in the "route" extra, adds it to the container and makes the container
 * visible after one second. It then opens a MethodChannel on that view and invokes it once with
 * the stored token, user id and device, so the Flutter side receives the session.
 */
package ldq.musicguitartunerdome.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.githang.statusbar.StatusBarCompat;

import io.flutter.app.FlutterFragmentActivity;
import io.flutter.facade.Flutter;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.util.SPUtils;

public class MainFlutterActivity extends FlutterFragmentActivity implements View.OnClickListener{

    private FrameLayout container;
    private ImageView iv_back;
    public View flutterView ;
    public MethodChannel channel ;
    public String getName = "com.guidedow.app/native_get";
    /**
     * Used both as the channel name and as the method invoked on that channel.
     */
    public String method="flutterbus://oldEight";
    private SPUtils sp;
    private String token;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_flutter);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color), true);
        iv_back=(ImageView) findViewById(R.id.iv_back);
        container=(FrameLayout)findViewById(R.id.container);
        String pages = getIntent().getStringExtra("route");
        // A missing "route" extra gives null, which is passed on unchanged.
        flutterView = Flutter.createView(MainFlutterActivity.this,getLifecycle(),pages);
        container.addView(flutterView);

        new Handler().postDelayed(new Runnable(){
            public void run() {
                // 延迟一秒后显示flutter容器
               container.setVisibility(View.VISIBLE);
            }
        }, 1000);

        channel = new MethodChannel((BinaryMessenger) flutterView,method);

        if (sp == null) {
            sp = new SPUtils(this, 0);
        }
        // A missing id is sent as "0" and a missing token as "", so the map always holds all three
        // keys.
        int id = (Integer) sp.get("id",0);
        token = (String) sp.get("token",""); // 缓存token

        Map<String, String> map = new HashMap<String, String>();
        map.put("token", token);
        map.put("uid", String.valueOf(id));
        map.put("device", "android");

        // Only the key names are logged, not the token value.
        Log.e("params", String.valueOf(map.keySet()));
        channel.invokeMethod(method, map, new MethodChannel.Result() {
            @Override
            public void success(Object o) {
                Log.i("success",String.valueOf(o));
            }

            @Override
            public void error(String s, String s1, Object o) {
                Log.i("error",String.valueOf(o));
            }

            @Override
            public void notImplemented() {

            }
        });
        iv_back.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        if (view.getId()== R.id.iv_back){
            finish();
        }

    }



    /**
     * Depends on sp having been set in onCreate. Any non-empty stored token counts as signed in,
     * and the token field is refreshed as a side effect.
     */
    public Boolean isLogin() {
        token = (String) sp.get("token","");// 缓存token
        if(!"".equals(token)){
            return true;
        }else{
            return false;
        }
    }
}
