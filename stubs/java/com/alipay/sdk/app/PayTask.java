// Stands in for com.alipay.sdk.app.PayTask of com.alipay.sdk:alipaysdk-android 15.8.12. Under Robolectric the
// served SDK cannot pay: part of it (its RPC classes) fails JVM bytecode verification, so payV2 ends in an
// internal failure ("5000" duplicate request while the test clock is young, else "4000"). With no Alipay here,
// every payment ends as the user cancelling it: resultStatus 6001.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
