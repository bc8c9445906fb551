// Stands in for com.taobao.idlefish.flutterboost.interfaces.IPlatform of FlutterBoost 0.0.4xx (not rebuilt here):
// what the app gives FlutterBoostPlugin.init, its router for the pages that Dart asks to open.
package com.taobao.idlefish.flutterboost.interfaces;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public interface IPlatform {

    Application getApplication();

    /** Opens the page that url names; true when a page was opened. */
    boolean openContainer(Context context, String url, Map<String, Object> urlParams, int requestCode,
                          Map<String, Object> exts);
}
