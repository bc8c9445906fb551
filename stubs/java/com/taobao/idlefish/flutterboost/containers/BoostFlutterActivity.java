// Stands in for com.taobao.idlefish.flutterboost.containers.BoostFlutterActivity of FlutterBoost 0.0.4xx (an
// engine, not rebuilt here): a support activity whose content is a plain FlutterView showing the container name.
// That view is the page's messenger (getBoostFlutterView()), through which a caller can play the Dart side.
package com.taobao.idlefish.flutterboost.containers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.taobao.idlefish.flutterboost.FlutterBoostPlugin;

import java.util.Map;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterView;

public abstract class BoostFlutterActivity extends FragmentActivity {
    private FlutterView flutterView;

    /** Route name of the Flutter page this container shows. */
    public abstract String getContainerName();

    /** Values handed to the Flutter page. */
    public abstract Map getContainerParams();

    public abstract void onRegisterPlugins(PluginRegistry registry);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterView = new FlutterView(this, getContainerName());
        setContentView(flutterView);
        FlutterBoostPlugin.bindContainer(flutterView, this);
        onRegisterPlugins(flutterView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlutterBoostPlugin.containerShown(flutterView, getContainerName(), getContainerParams());
    }

    @Override
    protected void onDestroy() {
        flutterView.destroy();
        super.onDestroy();
    }

    public FlutterView getBoostFlutterView() {
        return flutterView;
    }

    public Activity getActivity() {
        return this;
    }
}
