/*
 * Hosts the Flutter page under the allAlbum route inside a Flutter Boost container and hands it
 * the signed-in user's details. onCreate reads the user id and token from the SPUtils store opened
 * with 0, and takes the album id from the launching intent. getContainerParams then packs these
 * values, with a fixed device tag, into the map the Flutter page receives.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.githang.statusbar.StatusBarCompat;
import com.taobao.idlefish.flutterboost.containers.BoostFlutterActivity;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.util.SPUtils;

public class FlutterAllAlbumActivity extends BoostFlutterActivity {
    private SPUtils sp;
    private int uid;
    private String token;
    private int id;
    private String url;

    @Override
    public Map getContainerParams() {
        // The keys here must match what the Flutter page reads. id falls back to 0 when the intent
        // has no "id" extra, uid falls back to 0 when the store has no id, and token falls back to
        // an empty string.
        Map params = new HashMap();
        params.put("id", id);
        params.put("uid", uid);
        params.put("token", token);
        params.put("device", "android");
        return params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar();
        sp = new SPUtils(this, 0);
        uid = (int) sp.get("id", 0);
        token = (String) sp.get("token", "");
        url = (String) sp.get("url", "");
        id = getIntent().getIntExtra("id", 0);
    }

    @Override
    public void onRegisterPlugins(PluginRegistry registry) {
        // Registers the generated plugin list with this container's Flutter engine so the page's
        // plugins can call native code.
        GeneratedPluginRegistrant.registerWith(registry);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }


    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("FlutterPageActivity", "OnAvtivityResult");
    }

    @Override
    public String getContainerName() {
        return "flutterbus://allAlbum";
    }

    protected void setStatusBar() {
        // Tints the status bar with nav_bg_color, and the true argument turns on StatusBarCompat's
        // light-status-bar mode.
        StatusBarCompat.setStatusBarColor(this.getActivity(), getResources().getColor(R.color.nav_bg_color), true);
    }

}
