// Stands in for com.taobao.idlefish.flutterboost.FlutterBoostPlugin of FlutterBoost 0.0.4xx (not rebuilt here).
// init takes the app's IPlatform; a Dart page's open request ("openPage" on the "flutter_boost" channel of its
// container) goes through openPage to the platform's openContainer. Containers tell Dart which page they show
// and its params with "didShowPageContainer" on the same channel.
package com.taobao.idlefish.flutterboost;

import android.content.Context;

import com.taobao.idlefish.flutterboost.interfaces.IPlatform;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class FlutterBoostPlugin {
    public static final String CHANNEL = "flutter_boost";

    private static IPlatform platform;

    public static void init(IPlatform platform) {
        FlutterBoostPlugin.platform = platform;
    }

    /** context may be null: the platform's Application is used then. */
    public static boolean openPage(Context context, String url, Map<String, Object> params, int requestCode) {
        if (context == null) {
            context = platform.getApplication();
        }
        return platform.openContainer(context, url, params, requestCode, null);
    }

    /**
     * Binds a container's messenger: Dart's "openPage" with arguments {url, urlParams, requestCode}
     * (the last two optional) answers whether a page was opened.
     */
    public static void bindContainer(BinaryMessenger messenger, Context context) {
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler((call, result) -> {
            if ("openPage".equals(call.method)) {
                String url = call.argument("url");
                Map<String, Object> urlParams = call.argument("urlParams");
                Integer requestCode = call.argument("requestCode");
                result.success(openPage(context, url, urlParams, requestCode == null ? 0 : requestCode));
            } else {
                result.notImplemented();
            }
        });
    }

    /** Tells Dart that a container shows its page: {pageName, params}. */
    public static void containerShown(BinaryMessenger messenger, String pageName, Map params) {
        Map<String, Object> args = new HashMap<>();
        args.put("pageName", pageName);
        args.put("params", params);
        new MethodChannel(messenger, CHANNEL).invokeMethod("didShowPageContainer", args, null);
    }
}
