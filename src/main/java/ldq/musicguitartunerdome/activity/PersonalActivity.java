/*
 * Shows and edits the signed-in user's profile. The views are filled from SPUtils preferences, and
 * then a fresh copy is requested from the server and stored. A tap on a row either opens another
 * screen with a flag, pops a PopWindow of choices, starts camera capture or gallery pick, or sends
 * a WX auth request. Each network callback runs off the main thread and only parses the reply into
 * the shared fields result or uploadResult, then posts a Message whose what code tells handler
 * which main-thread step to run. A new avatar goes through takeSuccess, uploadPhoto, uploadHead,
 * updateHead and then checkData, which stores the returned user and calls updateInfo to redraw.
 */
package ldq.musicguitartunerdome.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoActivity;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TResult;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.UploadResult;
import ldq.musicguitartunerdome.bean.UserBean;
import ldq.musicguitartunerdome.bean.UserResult;
import ldq.musicguitartunerdome.util.SPUtils;
import ldq.musicguitartunerdome.widget.PopWindow;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 个人信息页面
 */
public class PersonalActivity extends TakePhotoActivity implements View.OnClickListener, TakePhoto.TakeResultListener {
    private ImageView iv_back;
    private LinearLayout ll_head;
    private LinearLayout ll_name;
    private LinearLayout ll_sex;
    private LinearLayout ll_age;
    private LinearLayout ll_city;
    private LinearLayout ll_pass;
    private LinearLayout ll_code;
    private LinearLayout ll_account_wx;
    private ImageView iv_head;
    private TextView tv_name;
    private TextView tv_sex;
    private TextView tv_age;
    private TextView tv_city;
    private TextView tv_code;
    private TextView tv_account_wx;
    private SPUtils sp;
    private String head;
    private IWXAPI api;
    private LinearLayout ll_phone;
    private TextView tv_phone;
    /**
     * Single Toast reused by showToast, so a new message replaces the visible one instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private String phone;
    /**
     * Target file for camera capture. uri wraps it and is handed to onPickFromCapture, so initView
     * sets both before any tap can reach TakePhoto.
     */
    private File file;
    private Uri uri;
    private File picture;
    /**
     * Months chosen in the age popup (6, 12, 24, 36 or 48). updateUserInfo reads it when flag is
     * 2.
     */
    private int qinage;
    /**
     * The sex popup sets 1 for 男 and 2 for 女. updateUserInfo sends it when flag is 1, while
     * updateInfo shows 男 only for a stored 1.
     */
    private int gender;
    /**
     * Referral code as read from preferences by updateInfo. onClick allows editing it only while
     * it is the empty string.
     */
    private String fromCode;
    private ReceiveBroadCast receiveBroadCast;
    private boolean isSetWx = false;
    /**
     * Bound WX open id. updateInfo loads it from preferences and the receiver overwrites it from
     * the broadcast extra.
     */
    private String openid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color), true);//设置状态栏颜色
        PushAgent.getInstance(this).onAppStart();
        // initView must run first because initEvent attaches listeners to the views it finds.
        // initData comes last because updateInfo creates sp, which getLatestUserInfo reads
        // straight afterwards.
        initView();
        initEvent();
        initData();
    }

    //自定义Toast
    public void showToast(String msg) {
        // Created once on first use. Later calls only swap the text and reset the duration on the
        // same instance.
        if (toast == null) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        // Gravity is set on every call so the toast is centred whichever branch ran.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    //初始化控件
    public void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        ll_head = (LinearLayout) findViewById(R.id.ll_head);
        ll_name = (LinearLayout) findViewById(R.id.ll_name);
        ll_sex = (LinearLayout) findViewById(R.id.ll_sex);
        ll_age = (LinearLayout) findViewById(R.id.ll_age);
        ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
        ll_city = (LinearLayout) findViewById(R.id.ll_city);
        ll_pass = (LinearLayout) findViewById(R.id.ll_pass);
        ll_code = (LinearLayout) findViewById(R.id.ll_code);
        ll_account_wx = (LinearLayout) findViewById(R.id.ll_account_wx);
        iv_head = (ImageView) findViewById(R.id.iv_head);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_code = (TextView) findViewById(R.id.tv_code);
        tv_account_wx = (TextView) findViewById(R.id.tv_account_wx);
        // The current-millis name gives each activity instance a separate capture file in the
        // external cache directory.
        file = new File(getExternalCacheDir(), System.currentTimeMillis() + ".png");
        uri = Uri.fromFile(file);
    }

    //初始化事件
    public void initEvent() {
        // The receiver listens for the "authlogin" action; its onReceive stores the openid extra
        // and sends it to the server. It stays registered until onDestroy.
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("authlogin");
        // From API 33 on, the receiver is registered as not exported. On older versions, only
        // senders holding this package's AUTH_LOGIN permission can deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiveBroadCast, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiveBroadCast, filter, getPackageName() + ".permission.AUTH_LOGIN", null);
        }
        iv_back.setOnClickListener(this);
        ll_head.setOnClickListener(this);
        ll_name.setOnClickListener(this);
        ll_sex.setOnClickListener(this);
        ll_age.setOnClickListener(this);
        ll_phone.setOnClickListener(this);
        ll_city.setOnClickListener(this);
        ll_pass.setOnClickListener(this);
        ll_code.setOnClickListener(this);
        ll_account_wx.setOnClickListener(this);
    }

    //加载数据
    public void initData() {
        // Paints the cached values first so the screen fills at once, then asks the server for the
        // latest profile, which repaints through checkData when it arrives.
        updateInfo();
        getLatestUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (file != null) {
            file = null;
        }
        // Pairs with the registration in initEvent; without it the receiver would outlive the
        // activity.
        unregisterReceiver(receiveBroadCast);
        // Drops any result messages already queued, so handler does not act on a finished activity
        // for replies delivered before this point.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_phone:
                // CodeActivity and NameActivity choose which field they edit from the "flag"
                // extra. Here 3 goes with the phone row and 2 below with the password row;
                // NameActivity gets 1 for name, 2 for city and 3 for the referral code.
                startActivity(new Intent(this, CodeActivity.class).putExtra("flag", 3));
                break;
            case R.id.ll_head:
                // Built fresh on each tap. The popup is a final local so the button listeners can
                // dismiss it before acting.
                final PopWindow headPopWindow = new PopWindow(this);
                headPopWindow.addButton("相册", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        headPopWindow.dismiss();
                        selectPhoto(getTakePhoto());
                    }
                });
                headPopWindow.addButton("相机", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        headPopWindow.dismiss();
                        TakePhoto(getTakePhoto());
                    }
                });
                headPopWindow.showAtLocation();
                break;
            case R.id.ll_name:
                startActivity(new Intent(this, NameActivity.class).putExtra("flag", 1));
                break;
            case R.id.ll_sex:
                final PopWindow sexPopWindow = new PopWindow(this);
                sexPopWindow.addButton("男", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sexPopWindow.dismiss();
                        // The field is set before updateUserInfo(1) reads it. The display changes
                        // only after checkData stores a successful reply.
                        gender = 1;
                        updateUserInfo(1);
                    }
                });
                sexPopWindow.addButton("女", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sexPopWindow.dismiss();
                        gender = 2;
                        updateUserInfo(1);
                    }
                });
                sexPopWindow.showAtLocation();
                break;
            case R.id.ll_age:
                final PopWindow agePopWindow = new PopWindow(this);
                agePopWindow.addButton("6个月以内", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        agePopWindow.dismiss();
                        // Each age choice stores a month count (for example 1年以内 gives 12); flag 2
                        // then sends it while keeping the stored gender.
                        qinage = 6;
                        updateUserInfo(2);
                    }
                });
                agePopWindow.addButton("1年以内", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        agePopWindow.dismiss();
                        qinage = 12;
                        updateUserInfo(2);
                    }
                });
                agePopWindow.addButton("2年以内", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        agePopWindow.dismiss();
                        qinage = 24;
                        updateUserInfo(2);
                    }
                });
                agePopWindow.addButton("3年以内", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        agePopWindow.dismiss();
                        qinage = 36;
                        updateUserInfo(2);
                    }
                });
                agePopWindow.addButton("3年以上", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        agePopWindow.dismiss();
                        qinage = 48;
                        updateUserInfo(2);
                    }
                });
                agePopWindow.showAtLocation();
                break;
            case R.id.ll_city:
                startActivity(new Intent(this, NameActivity.class).putExtra("flag", 2));
                break;
            case R.id.ll_pass:
                startActivity(new Intent(this, CodeActivity.class).putExtra("flag", 2));
                break;
            case R.id.ll_code:
                // A referral code can be entered only while the stored one is empty. Once it is
                // set, the row is read-only and tapping shows a toast.
                if ("".equals(fromCode)) {
                    startActivity(new Intent(this, NameActivity.class).putExtra("flag", 3));
                } else {
                    showToast("推荐码不可编辑");
                }
                break;
            case R.id.ll_account_wx:
                // The API object is created lazily on the first tap and kept. The app id is
                // registered again on every tap before sending.
                if (api == null) {
                    api = WXAPIFactory.createWXAPI(this, Url.APP_ID, true);
                }
                api.registerApp(Url.APP_ID);
                // Asks for the snsapi_userinfo scope with a fixed state string. This class never
                // reads the reply to sendReq; it handles only the "authlogin" broadcast.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "ldq.musicguitartunerdome";
                api.sendReq(req);
                break;
        }
    }

    /**
     * Rebuilds every displayed field from preferences (mode 0) and also refreshes the head, phone,
     * openid and fromCode fields that other methods rely on. It is called from initData, onResume
     * and checkData.
     */
    public void updateInfo() {
        sp = new SPUtils(this, 0);
        head = String.valueOf(sp.get("image", ""));
        // An empty stored image URL shows the default avatar. Otherwise Picasso loads the URL and
        // falls back to the same drawable while loading or on error.
        if (!"".equals(head) && head != null) {
            Picasso.get().load(head).placeholder(R.mipmap.mine_default_head).error(R.mipmap.mine_default_head).into(iv_head);
        } else {
            iv_head.setImageResource(R.mipmap.mine_default_head);
        }

        phone = String.valueOf(sp.get("phone", ""));
        // An empty phone shows the bind prompt in the muted colour and smaller size; a bound
        // number uses the title colour and default size. The openid row below follows the same two
        // styles.
        if ("".equals(phone)) {
            tv_phone.setText(getResources().getString(R.string.mine_binding));
            tv_phone.setTextColor(getResources().getColor(R.color.date_phone_null));
            tv_phone.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.personal_phone_txt_size));
        } else {
            tv_phone.setText(phone);
            tv_phone.setTextColor(getResources().getColor(R.color.nav_title_color));
            tv_phone.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.personal_phone_txt_size_default));
        }
        tv_name.setText(String.valueOf(sp.get("nick_name", "")));
        openid = (String) sp.get("open_id", "");
        if ("".equals(openid)) {
            tv_account_wx.setText("未绑定");
            tv_account_wx.setTextColor(getResources().getColor(R.color.date_phone_null));
            tv_account_wx.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.personal_phone_txt_size));
        } else {
            tv_account_wx.setText("已绑定");
            tv_account_wx.setTextColor(getResources().getColor(R.color.nav_title_color));
            tv_account_wx.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.personal_phone_txt_size_default));
        }
        // Stored gender defaults to 1 when absent; any value other than 1 is shown as 女.
        String gender = ((Integer) sp.get("gender", 1)) == 1 ? "男" : "女";
        tv_sex.setText(gender);
        // Age is shown as the raw month count followed by 月, so a stored 24 shows 24月.
        tv_age.setText(sp.get("qinage", 0) + "月");
        tv_city.setText(String.valueOf(sp.get("city", "")));
        fromCode = String.valueOf(sp.get("from_code", ""));
        tv_code.setText(fromCode);
    }

    /**
     * Re-reads preferences whenever the screen returns to the front, such as after NameActivity or
     * CodeActivity close.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateInfo();
        if (isSetWx){
            Intent loginBroadCast = new Intent("jason.broadcast.action.login");
        }
    }

    /**
     * Sends a full profile to the modify endpoint. Flag 1 takes gender from the field and qinage
     * from preferences, flag 2 the reverse, and any other flag sets neither. The other fields come
     * from preferences, so the server receives the whole profile with one changed value.
     */
    private void updateUserInfo(int flag) {
        sp = new SPUtils(this, 0);
        UserBean userBean = new UserBean();
        switch (flag) {
            case 1:
                userBean.setGender(gender);
                userBean.setQinage((int) sp.get("qinage", 0));
                break;
            case 2:
                userBean.setQinage(qinage);
                userBean.setGender((int) sp.get("gender", 1));
                break;
        }
        userBean.setImage(String.valueOf(sp.get("image", "")));
        userBean.setAge((int) sp.get("age", 0));
        userBean.setAddress(String.valueOf(sp.get("address", "")));
        userBean.setCity(String.valueOf(sp.get("city", "")));
        userBean.setNickName(String.valueOf(sp.get("nick_name", "")));
        final Gson gson = new Gson();
        String json = gson.toJson(userBean);
        // A new Message for each request, since each callback path sends at most one.
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(PersonalActivity.this, "https://tuner.example/user/modifyuser", json, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String string = response.body().string();
                // A reply equal to the login_overdue_return string means the session has expired.
                // handler then shows a toast and calls reLogin instead of parsing.
                if (getResources().getString(R.string.login_overdue_return).equals(string)) {
                    message.what = Url.LOGIN_OVERDUE;
                    handler.sendMessage(message);
                } else {
                    try {
                        // Runs on the OkHttp thread, so it only stores the parsed reply in result.
                        // checkData reads it on the main thread after the message arrives.
                        result = gson.fromJson(string, UserResult.class);
                        message.what = Url.UPDATE_USER_INFO;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        message.what = Url.ERROR_INFO;
                        message.obj = e.getMessage();
                        handler.sendMessage(message);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }
        });
    }

    /**
     * 得到最新的个人资料
     */
    private void getLatestUserInfo() {
        // Only the id from preferences is sent. sp must already be set, which initData ensures by
        // calling updateInfo first.
        UserBean userBean = new UserBean();
        userBean.setId((int) sp.get("id", 0));
        final Gson gson = new Gson();
        String json = gson.toJson(userBean);
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(PersonalActivity.this, "https://tuner.example/user/getuser", json, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String string = response.body().string();
                try {
                    result = gson.fromJson(string, UserResult.class);
                    message.what = Url.UPDATE_USER_INFO;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    // Parse errors here, and network failures in onFailure, are not shown to the
                    // user, so the cached values stay on screen.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }

    /**
     * Accepts the reply only when error_code is 0 and error_msg is exactly "ok". updateUser then
     * stores it and updateInfo repaints from preferences; a failed or null result leaves the
     * screen unchanged.
     */
    private void checkData() {
        if (result != null) {
            if (result.getError_code() == 0 && "ok".equals(result.getError_msg())) {
                updateUser();
                updateInfo();
            }
        }
    }

    private void updateUser() {
        // Hands the server's user to SPUtils.updateUser with mode 2. updateInfo, called right
        // after in checkData, depends on this write having happened first.
        sp.updateUser(result, 2);
    }

    private void uploadPhoto(File picture) {
        // A missing compressed file makes the upload do nothing, with no message.
        if (picture.exists() == true){
            final Gson gson = new Gson();
            final Message message = new Message();
            final Map<String, Object> textParams = new HashMap<>();
            // The picture is passed both as a text parameter and as the file argument to
            // asyncUpload.
            textParams.put("action", "Android");
            textParams.put("file", picture);
            HttpUtil.api().asyncUpload("https://tuner.example/api/upload", textParams, picture, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    message.what = Url.ERROR_INFO;
                    message.obj = e.getMessage();
                    handler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String s = response.body().string();
                    try {
                        // Stores the reply for uploadHead. The UPDATE_USER_HEAD message moves the
                        // next step onto the main thread.
                        uploadResult = gson.fromJson(s, UploadResult.class);
                        message.what = Url.UPDATE_USER_HEAD;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Last upload reply. It is written on the OkHttp thread and read by uploadHead through
     * handler.
     */
    private UploadResult uploadResult;

    /**
     * After a successful upload, takes the returned URL as the new head and sends it to the
     * server. Otherwise the old avatar stays.
     */
    private void uploadHead() {
        if (uploadResult != null) {
            if (uploadResult.getError_code() == 0 && "ok".equals(uploadResult.getError_msg())) {
                head = uploadResult.getData().getUrl();
                updateHead();
            }
        }
    }

    /**
     * Sends head as the image together with the stored open_id, gender, qinage and other fields.
     * The broadcast receiver also calls it to send a newly bound open_id.
     */
    private void updateHead() {
        sp = new SPUtils(this, 0);
        UserBean userBean = new UserBean();
        userBean.setImage(head);
        userBean.setQinage((int) sp.get("qinage", 0));
        userBean.setGender((int) sp.get("gender", 1));
        userBean.setAge((int) sp.get("age", 0));
        userBean.setAddress(String.valueOf(sp.get("address", "")));
        userBean.setCity(String.valueOf(sp.get("city", "")));
        userBean.setNickName(String.valueOf(sp.get("nick_name", "")));
        userBean.setOpen_id(String.valueOf(sp.get("open_id", "")));
        final Gson gson = new Gson();
        String json = gson.toJson(userBean);
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(PersonalActivity.this, "https://tuner.example/user/modifyuser", json, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String string = response.body().string();
                try {
                    result = gson.fromJson(string, UserResult.class);
                    message.what = Url.UPDATE_USER_INFO;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = Url.ERROR_INFO;
                    message.obj = e.getMessage();
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }
        });
    }

    /**
     * 当图片选择成功后会执行
     */
    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        // Only the first image's compressed path is used, so configCompress must enable
        // compression before each pick.
        picture = new File(result.getImages().get(0).getCompressPath());
        uploadPhoto(picture);
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
    }

    /**
     * 拍照获取图片
     */
    public void TakePhoto(TakePhoto takePhoto) {
        // Capture writes to the uri made in initView, so every capture during this activity reuses
        // that one file.
        configCompress(takePhoto);
        takePhoto.onPickFromCapture(uri);
    }

    /**
     * 从相册中获取图片
     */
    public void selectPhoto(TakePhoto takePhoto) {
        configCompress(takePhoto);
        takePhoto.onPickFromGallery();
    }

    private void configCompress(TakePhoto takePhoto) {
        // The limits are kept as strings and parsed. The max size becomes 409600, and maxPixel is
        // the larger of width and height, here 800.
        String filesize = "409600";
        String width = "800";
        String height = "800";
        int maxSize = Integer.parseInt(filesize);
        int size1 = Integer.parseInt(width);
        int size2 = Integer.parseInt(height);
        int maxPixel = size1 > size2 ? size1 : size2;
        // Raw images are not kept after compression, leaving only the compressed copy for
        // takeSuccess.
        CompressConfig compressConfig = new CompressConfig.Builder().setMaxSize(maxSize)
                .setMaxPixel(maxPixel)
                .enableReserveRaw(false)
                .create();
        takePhoto.onEnableCompress(compressConfig, false);
    }

    /**
     * Handles the "authlogin" broadcast registered in initEvent. A non-empty openid is written to
     * preferences (mode 0) and committed before updateHead reads it back for the request.
     */
    class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            openid = intent.getStringExtra("openid");
            if (!"".equals(openid)) {
                SPUtils sp = new SPUtils(PersonalActivity.this, 0);
                sp.put("open_id", openid);
                sp.commit();
                updateHead();
            }
        }
    }

    /**
     * Clears all stored preferences, then opens LoginActivity; this activity is not finished here.
     */
    private void reLogin() {
        sp.clear();
        startActivity(new Intent(this, LoginActivity.class));
    }

    private UserResult result;
    /**
     * Created as a field on the main thread, so handleMessage runs there and may touch views.
     * Every network callback reaches the UI only through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Url.UPDATE_USER_INFO:
                    checkData();
                    break;
                case Url.ERROR_INFO:
                    showToast((String) msg.obj);
                    break;
                case Url.UPDATE_USER_HEAD:
                    uploadHead();
                    break;
                // An expired session shows the overdue toast and then calls reLogin.
                case Url.LOGIN_OVERDUE:
                    showToast(getResources().getString(R.string.login_overdue));
                    reLogin();
                default:
                    break;
            }
        }
    };
}
