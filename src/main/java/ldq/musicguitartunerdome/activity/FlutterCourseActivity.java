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

public class FlutterCourseActivity extends BoostFlutterActivity {
  
  private int uid;
  private   SPUtils sp;
  private String token;
  private int id;
  private int index;
  private String from;
  private String url;
  
  @Override
  public Map getContainerParams() {
    // from is null when the intent has no "from" extra, while id and index fall back to 0.
    Map params = new HashMap();
    params.put("id", id);
    params.put("index", index);
    params.put("from", from);
    params.put("uid", uid);
    params.put("token", token);
    params.put("device", "android");
    return params;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StatusBarCompat.setStatusBarColor(this.getActivity(), getResources().getColor(R.color.nav_bg_color), true);
    sp = new SPUtils(this, 0);
    uid = (int) sp.get("id", 0);
    token = (String) sp.get("token", "");
    url = (String) sp.get("url", "");
    Intent intent = getIntent();
    id = intent.getIntExtra("id", 0);
    index = intent.getIntExtra("index", 0);
    from = intent.getStringExtra("from");


    try {
      // getName and postName are field initializers declared below, and they are already set by
      // the time onCreate runs.
      channel = new MethodChannel(getBoostFlutterView(), getName);
      if (channel != null) {
        // 设置 MethodCall 处理
        channel.setMethodCallHandler((call, result) -> {
          switch (call.method) {
            case FLUTTER_NEED_LOGIN_URL: {
              Intent loginIntent = new Intent(this.getActivity(), LoginActivity.class);
              this.startActivityForResult(loginIntent, 1);
              break;
            }
            case FLUTTER_BE_NEED_LOGIN_URL:
              new SPUtils(this.getActivity(), 2).clear();
              sp.clear();
              Intent loginIntent = new Intent(this.getActivity(), LoginActivity.class);
              this.startActivityForResult(loginIntent, 1);
              break;
            case FLUTTER_SHOW_RECHARGE: {
              this.startActivityForResult(new Intent(this.getActivity(), PayActivity.class), 2);
              break;
            }
            case FLUTTER_SHARE: {
              // sid and mid are kept in fields because payReceiver later echoes sid back in its
              // shareResult string.
              sid = call.argument("sid");
              mid = call.argument("mid");
              startActivity(new Intent(this.getActivity(), FlutterShareActivity.class).putExtra("sid",sid).putExtra("mid",mid));
              // The receiver is registered only on a share command, not in onCreate, so share
              // results are heard only after the page has asked to share.
              IntentFilter filter = new IntentFilter();
              filter.addAction(Url.ACTION);
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(payReceiver, filter, Context.RECEIVER_NOT_EXPORTED);//注册广播
              } else {
                registerReceiver(payReceiver, filter, getPackageName() + ".permission.AUTH_LOGIN", null);
              }
              break;
            }
            default:
              break;
          }
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  
    try {
      // eventSinks remains null until Flutter listens on this channel.
      eventChannel = new EventChannel(getBoostFlutterView(), postName);
      eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
        @Override
        public void onListen(Object o, EventChannel.EventSink eventSink) {
          eventSinks = eventSink;
        }
      
        @Override
        public void onCancel(Object o) {
        
        }
      });
    
    } catch (Exception e) {
      e.printStackTrace();
    }
  
  }
  
  private static final String TAG = "FlutterCourseActivity";
  private String getName = "com.guidedow.app/native_get_course";
  private String postName = "com.guidedow.app/native_post_course";
  public MethodChannel channel;
  public EventChannel eventChannel = null;
  public EventChannel.EventSink eventSinks = null;
  public final String FLUTTER_NEED_LOGIN_URL = "mc://needLogin";
  public final String FLUTTER_BE_NEED_LOGIN_URL = "mc://beNeedLogin";
  public final String FLUTTER_SHOW_RECHARGE = "mc://showRecharge";
  public final String FLUTTER_SHARE = "mc://needShare";
  private int sid;
  private int mid;
  
  
  @Override
  public void onRegisterPlugins(PluginRegistry registry) {
    GeneratedPluginRegistrant.registerWith(registry);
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
      if (eventSinks != null) {
        int id = (int) sp.get("id", 0);
        String token = (String) sp.get("token", "");
        eventSinks.success(String.format("ec://loginResult?uid=%d&token=%s&device=android", id, token));
      }
    }else if(requestCode == 2){
      if(resultCode == RESULT_OK && eventSinks != null){
        eventSinks.success(String.format("ec://payResult?status=1"));
      }
    }
  }
  
  @Override
  public String getContainerName() {
    return "flutterbus://course";
  }
  
  BroadcastReceiver payReceiver = new BroadcastReceiver() {//实现BroadcastReceiver来监听Action为Url.ACTION的广播
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle b = intent.getExtras();
      // A missing extra reads as 0, which matches no case, so nothing is sent.
      int status = b.getInt("status");
      if(status == 1){
        // Reports the completed share to the server before Flutter is told.
        appaction();
      }
      
      switch (status) {
        case 1: {
          eventSinks.success(String.format("ec://shareResult?status=" + 1 + "&sid=" + String.valueOf(sid)));
          break;
        }
        case -1:
          eventSinks.success(String.format("ec://shareResult?status=" + -1 + "&sid=" + String.valueOf(sid)));
      }
    }
  };
  
  @Override
  protected void onDestroy() {
    // Registration happens only after a share command, so unregistering can throw when no share
    // occurred, and the catch absorbs that.
    if (payReceiver != null) {
      try {
        unregisterReceiver(payReceiver);
      } catch (Exception e) {
      }
    }
    super.onDestroy();
  }
  
  
  /**
   * Builds an ActionBean from the course id and user id, with action 4 and type 1, serialises it
   * with Gson and posts it asynchronously. Failures are ignored, and the page is not told about
   * this request's outcome.
   */
  private void appaction() {
    ActionBean actionBean = new ActionBean();
    actionBean.setId(id);
    actionBean.setAction(4);
    actionBean.setType(1);
    actionBean.setUid(uid);
    Gson gson = new Gson();
    String data = gson.toJson(actionBean);
    HttpUtil.api().asyncJSONPost(this.getActivity(), "https://api.example/api/appaction", data, new okhttp3.Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
      }
      
      @Override
      public void onResponse(Call call, Response response) {
        // Closing the OkHttp response releases its connection, because the body is never read.
        response.close();
      }
    });
  }
  
}
