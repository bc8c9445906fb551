package ldq.musicguitartunerdome;

import android.app.Application;
import android.content.Context;

import com.squareup.picasso.PicassoProvider;
import com.taobao.idlefish.flutterboost.FlutterBoostPlugin;
import com.taobao.idlefish.flutterboost.interfaces.IPlatform;

import org.xutils.x;

import java.util.Map;

/**
 * Sets up xUtils (the tuners' view injection) and FlutterBoost, whose page requests open native
 * screens through PageRouter.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        // Picasso.get() takes its context from PicassoProvider, which the platform starts from Picasso's
        // manifest; this build merges no library manifests, so it is started here
        new PicassoProvider().attachInfo(this, null);
        FlutterBoostPlugin.init(new IPlatform() {
            @Override
            public Application getApplication() {
                return MyApplication.this;
            }

            @Override
            public boolean openContainer(Context context, String url, Map<String, Object> urlParams, int requestCode, Map<String, Object> exts) {
                return PageRouter.openPageByUrl(context, url, requestCode);
            }
        });
    }
}
