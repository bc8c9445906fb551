package ldq.musicguitartunerdome.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;
import com.taobao.idlefish.flutterboost.containers.BoostFlutterActivity;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.ActionBean;
import ldq.musicguitartunerdome.util.SPUtils;

import okhttp3.Call;
import okhttp3.Response;

//旧版八度交互继承
public class FlutterPageActivity extends BoostFlutterActivity {

    private static final String TAG = "FlutterPageActivity";


    @Override
    public Map getContainerParams() {
        // Built from the fields that onCreate fills; before that the ints read 0 and from reads
        // null. "device" is always "android".
        Map params = new HashMap();
        params.put("id", id);
        params.put("index", index);
        params.put("from", from);
        params.put("uid", uid);
        params.put("token",token);
        params.put("device", "android");
        return params;
    }

    /**
     * Page id from the intent extra "id" (default 0); it goes to Flutter in the container params
     * and to the server in appaction.
     */
    private int id;
    private int index;
    /**
     * mid and sid are taken from the latest share call; sid is echoed back in each shareResult
     * event.
     */
    private int mid;

    private int sid;
    private String from;
    private int uid;
    private String token;
    private String url;
    private SPUtils sp;
    public MethodChannel channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置状态栏的颜色
        StatusBarCompat.setStatusBarColor(getActivity(), getResources().getColor(R.color.nav_bg_color), true);
        sp = new SPUtils(this, 0);
        uid = (int) sp.get("id", 0);
        token = (String) sp.get("token", "");
        url = (String) sp.get("url", "");
        Intent intent = getIntent();
        id = intent.getIntExtra("id", 0);
        index = intent.getIntExtra("index", 0);
        from = intent.getStringExtra("from");
        //监听
        try {
            // getName and postName are instance field initializers, so they are already set here
            // even though they are declared further down.
            channel = new MethodChannel(getBoostFlutterView(), getName);
            if (channel != null) {
                channel.setMethodCallHandler(
                        (call, result) -> {
                            // The case labels are final instance fields with constant
                            // initializers, which makes them constant expressions that a switch
                            // accepts.
                            switch (call.method) {
                                case FLUTTER_NEED_LOGIN_URL:
                                    // 未登录，去登录界面
                                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1);
                                    break;
                                case FLUTTER_BE_NEED_LOGIN_URL:
                                    // Both stores are cleared before login, so the uid and token
                                    // that onActivityResult reads afterwards come only from the
                                    // new login.
                                    new SPUtils(getActivity(), 2).clear();
                                    sp.clear();
                                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1);
                                    break;
                                case FLUTTER_SHOW_RECHARGE:
                                    // 余额不足，去充值界面
                                    startActivityForResult(new Intent(getActivity(), PayActivity.class), 2);
                                    break;
                                case FLUTTER_SHARE:
                                    sid = call.argument("sid");
                                    mid = call.argument("mid");
                                    startActivity(new Intent(getActivity(), FlutterShareActivity.class)
                                            .putExtra("sid", sid)
                                            .putExtra("mid", mid)
                                    );
                                    // The receiver is registered on each share request and removed
                                    // only in onDestroy. From API 33 the flag overload keeps
                                    // broadcasts from other apps out. Older versions require the
                                    // sender to hold this app's AUTH_LOGIN permission.
                                    IntentFilter filter = new IntentFilter(Url.ACTION);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        registerReceiver(payReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                                    } else {
                                        registerReceiver(payReceiver, filter, getPackageName() + ".permission.AUTH_LOGIN", null);
                                    }
                                    break;
                            }
                        }
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //发送消息
        try {
            // eventSinks stays null until the Flutter side starts listening, which is why every
            // sender checks it or relies on a prior listen.
            eventChannel = new EventChannel(getBoostFlutterView(), postName);
            eventChannel.setStreamHandler(new EventChannel.StreamHandler() {

                @Override
                public void onListen(Object arguments, EventChannel.EventSink eventSink) {
                    // onCancel leaves this sink in place, so later events still go to the last
                    // sink that was handed over.
                    eventSinks = eventSink;
                }

                @Override
                public void onCancel(Object arguments) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRegisterPlugins(PluginRegistry registry) {
        GeneratedPluginRegistrant.registerWith(registry);
    }

    @Override
    public String getContainerName() {
        return "flutterbus://oldEight";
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
        if (requestCode == 1) {
            // 登录界面返回
            if (eventSinks != null) {
                eventSinks.success(String.format("ec://loginResult?uid=%d&token=%s&device=android",
                        (Integer) sp.get("id", 0),
                        (String) sp.get("token", "")));
            }
        } else if (requestCode == 2) {
            // 充值成功
            if (resultCode == RESULT_OK && eventSinks != null) {
                // Only RESULT_OK from the pay screen sends a result; a cancelled recharge sends
                // nothing.
                eventSinks.success(String.format("ec://payResult?status=1"));
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (payReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver was never
                // registered, which is the case if no share was requested; the empty catch absorbs
                // that.
                unregisterReceiver(payReceiver);
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    /**
     * Fire-and-forget report of the page id and uid with action 4 and type 1: failures are ignored
     * and a response is only closed to free the connection.
     */
    private void appaction() {
        ActionBean actionbean = new ActionBean();
        actionbean.setId(id);
        actionbean.setAction(4);
        actionbean.setType(1);
        actionbean.setUid(uid);
        Gson gson = new Gson();
        String json = gson.toJson(actionbean);

        HttpUtil.api().asyncJSONPost(getActivity(), "https://app.example/api/appaction", json, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    private String getName = "com.guidedow.app/native_get_oldeigth";
    private String postName = "com.guidedow.app/native_post_oldeigth";

    //向flutter监听
    public EventChannel eventChannel = null;//监听

    //NEED_LOGIN 未登录
    public final String FLUTTER_NEED_LOGIN_URL = "mc://needLogin";
    //未登录，去登录界面
    public final String FLUTTER_BE_NEED_LOGIN_URL = "mc://beNeedLogin";
    //金币不足，去充值界面
    public final String FLUTTER_SHOW_RECHARGE = "mc://showRecharge";
    //分享弹窗开启
    public final String FLUTTER_SHARE = "mc://needShare";


    public EventChannel.EventSink eventSinks = null;//传递参数


    /**
     * Receives share outcomes broadcast on Url.ACTION after FlutterShareActivity is opened.
     */
    BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getExtras().getInt("status");
            if (status == 1) {
                appaction();
            }
            switch (status) {
                case -1:
                    eventSinks.success(String.format("ec://shareResult" + "?status=-1" + "&sid=" + sid));
                    break;
                case 1:
                    eventSinks.success(String.format("ec://shareResult" + "?status=1" + "&sid=" + sid));
                    break;
                default:
                    break;
            }
        }
    };
}
