package ldq.musicguitartunerdome.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;
import com.taobao.idlefish.flutterboost.containers.BoostFlutterActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.bean.WxBean;
import ldq.musicguitartunerdome.util.SPUtils;

public class FlutterBuyActivity extends BoostFlutterActivity {
  
  private int uid;
  private   SPUtils sp;
  private String token;
  private int id;
  private String title;
  private String buyType;
  private String url;
  private IWXAPI api;
  private Map<String, String> aliResult;
  
  @Override
  public Map getContainerParams() {
    // title and buyType are null here when the launching intent carried no such extras.
    Map params = new HashMap<>();
    params.put("id", id);
    params.put("uid", uid);
    params.put("token", token);
    params.put("device", "android");
    params.put("title", title);
    params.put("buyType", buyType);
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
    title = intent.getStringExtra("title");
    buyType = intent.getStringExtra("buyType");
    // On API 33 and above, registerReceiver needs an export flag, and RECEIVER_NOT_EXPORTED limits
    // delivery to broadcasts from this app. Older releases instead require senders to hold the
    // package-scoped AUTH_LOGIN permission. The receiver is unregistered in onDestroy.
    IntentFilter filter = new IntentFilter();
    filter.addAction(Url.ACTION_RECHARGE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(payReceiver, filter, Context.RECEIVER_NOT_EXPORTED);//注册广播
    } else {
      registerReceiver(payReceiver, filter, getPackageName() + ".permission.AUTH_LOGIN", null);
    }
  
    try {
      // getName and postName are declared further down, but as instance field initializers they
      // are already set when onCreate runs.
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
              // beNeedLogin wipes both the store opened with 2 and the main store before login, so
              // the stale id and token are gone when onActivityResult rereads them.
              new SPUtils(this.getActivity(), 2).clear();
              sp.clear();
              Intent loginIntent = new Intent(this.getActivity(), LoginActivity.class);
              this.startActivityForResult(loginIntent, 1);
              break;
            case FLUTTER_SHOW_RECHARGE: {
              this.startActivityForResult(new Intent(this.getActivity(), PayActivity.class), 2);
              break;
            }
            case FLUTTER_WX_PAY:
              // String.valueOf turns the Flutter arguments into the JSON text that wxPay parses,
              // and a null argument becomes the text "null".
              this.wxPay(String.valueOf(call.arguments));
              break;
            case FLUTTER_AL_PAY:
              this.aliPay(String.valueOf(call.arguments));
              break;
            default:
              break;
          }
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    try {
      // eventSinks stays null until the Flutter side starts listening, which is why the result
      // paths check it before sending.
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
  
  
  private static final String TAG = "FlutterBuyActivity";
  private String getName = "com.guidedow.app/native_get_buy";
  private String postName = "com.guidedow.app/native_post_buy";
  public MethodChannel channel;
  public EventChannel eventChannel = null;
  public static EventChannel.EventSink eventSinks;
  public final String FLUTTER_NEED_LOGIN_URL = "mc://needLogin";
  public final String FLUTTER_BE_NEED_LOGIN_URL = "mc://beNeedLogin";
  public final String FLUTTER_SHOW_RECHARGE = "mc://showRecharge";
  public final String FLUTTER_WX_PAY = "mc://needWxPay";
  public final String FLUTTER_AL_PAY = "mc://needAliPay";
  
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
        // Only RESULT_OK from the recharge screen is reported, and a cancelled recharge sends
        // nothing.
        eventSinks.success(String.format("ec://payResult?status=1"));
      }
    }
  }
  
  @Override
  public String getContainerName() {
    return "gf://buy";
  }
  
  /**
   * Parses the JSON order into WxBean, copies each field into a PayReq, registers the app id with
   * the WeChat API and sends the request. The outcome is not returned here; it comes back later
   * through payReceiver.
   */
  private void wxPay(String data) {
    Gson gson = new Gson();
    WxBean wxBean = gson.fromJson(data,WxBean.class);
    api = WXAPIFactory.createWXAPI(this, wxBean.getAppid(),true);
    PayReq payRequest = new PayReq();
    payRequest.appId = wxBean.getAppid();//应用ID
    payRequest.partnerId = wxBean.getPartnerid();//商户号
    payRequest.prepayId = wxBean.getPrepayid();//预支付交易会话ID
    payRequest.nonceStr = wxBean.getNoncestr();//随机字符串
    // PayReq.timeStamp is a String, so the numeric timestamp from WxBean is converted.
    payRequest.timeStamp = String.valueOf(wxBean.getTimestamp());//时间戳
    payRequest.packageValue = wxBean.getPackageX();//扩展字段
    payRequest.sign= wxBean.getSign();//签名
    api.registerApp(wxBean.getAppid());
    api.sendReq(payRequest);
  }
  
  BroadcastReceiver payReceiver = new BroadcastReceiver() {//实现BroadcastReceiver来监听Action为Url.ACTION_RECHARGE的广播
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle b = intent.getExtras();
      int wxResult = b.getInt("wxResult");
      eventSinks.success(String.format("ec://coursePayResult?status=" + wxResult));
    }
  };
  
  private void aliPay(String data){
    String orderInfo = data;   // 订单信息
    // payV2 blocks until the user finishes, so it runs off the main thread. The result map is
    // parked in aliResult, and message 9 tells handler to read it.
    Runnable payRunnable = new Runnable() {
      @Override
      public void run() {
        PayTask alipay = new PayTask(FlutterBuyActivity.this);
        aliResult = alipay.payV2(orderInfo,true);
        Message msg = new Message();
        msg.what = 9;
        handler.sendMessage(msg);
      }
    };
  
    Thread payThread = new Thread(payRunnable);
    payThread.start();
  }
  
  /**
   * Created with the no-argument constructor during activity construction, so handleMessage runs
   * on the main thread, where the event sink is used.
   */
  Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 9: {
          updateAliPay();
          break;
        }
      }
    }
  };
  
  // 支付宝结果码映射为与微信支付相同的状态值
  private void updateAliPay() {
    // For example, resultStatus "6001" gives -2 and "4000" gives -1, while "9000" or any unlisted
    // code leaves status at 0.
    int status = 0;
    switch (aliResult.get("resultStatus")) {
      case "9000":
        status = 0;
        break;
      case "6001":
        status = -2;
        break;
      case "4000":
        status = -1;
        break;
  
    }
    eventSinks.success(String.format("ec://coursePayResult?status=" + status));
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Balances the registration made in onCreate.
    unregisterReceiver(payReceiver);
  }
}
