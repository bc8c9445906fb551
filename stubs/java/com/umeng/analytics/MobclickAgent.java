// Stands in for com.umeng.analytics.MobclickAgent of com.umeng.umsdk:common 9.8.9. The served AAR cannot run on
// the JVM under Robolectric (its classes lack stack map frames: VerifyError when loaded). No statistics are
// collected, so the page session calls do nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
