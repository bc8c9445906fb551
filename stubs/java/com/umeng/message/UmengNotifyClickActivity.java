// Stands in for com.umeng.message.UmengNotifyClickActivity of com.umeng.umsdk:push 6.0.1 (the served AAR cannot
// run on the JVM under Robolectric: VerifyError on its classes). A plain activity that hands the intent it was
// opened with (the clicked notification's message) to onMessage.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UmengNotifyClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onMessage(intent);
    }

    public void onMessage(Intent intent) {
    }
}
