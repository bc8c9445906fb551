// Stands in for com.umeng.message.PushAgent of com.umeng.umsdk:push 6.0.1. The served AAR cannot run on the JVM
// under Robolectric (its classes lack the stack map frames the JVM verifier needs, so loading them throws
// VerifyError) and it carries Android-only native libraries. There is no push service here: onAppStart has no
// launch statistics to report.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void onAppStart() {
    }
}
