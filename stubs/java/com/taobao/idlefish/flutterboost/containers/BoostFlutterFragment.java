// Stands in for com.taobao.idlefish.flutterboost.containers.BoostFlutterFragment of FlutterBoost 0.0.4xx (an
// engine, not rebuilt here): a support Fragment whose view is a plain FlutterView showing the container name.
// That view is the page's messenger (getBoostFlutterView()), through which a caller can play the Dart side.
package com.taobao.idlefish.flutterboost.containers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.idlefish.flutterboost.FlutterBoostPlugin;

import java.util.Map;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterView;

public abstract class BoostFlutterFragment extends Fragment {
    private FlutterView flutterView;

    /** Route name of the Flutter page this container shows. */
    public abstract String getContainerName();

    /** Values handed to the Flutter page. */
    public abstract Map getContainerParams();

    public abstract void onRegisterPlugins(PluginRegistry registry);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        flutterView = new FlutterView(getActivity(), getContainerName());
        FlutterBoostPlugin.bindContainer(flutterView, getActivity());
        onRegisterPlugins(flutterView);
        return flutterView;
    }

    @Override
    public void onResume() {
        super.onResume();
        FlutterBoostPlugin.containerShown(flutterView, getContainerName(), getContainerParams());
    }

    @Override
    public void onDestroy() {
        destroyContainer();
        super.onDestroy();
    }

    /** Drops the page's channel handlers. */
    public void destroyContainer() {
        if (flutterView != null) {
            flutterView.destroy();
        }
    }

    public FlutterView getBoostFlutterView() {
        return flutterView;
    }
}
