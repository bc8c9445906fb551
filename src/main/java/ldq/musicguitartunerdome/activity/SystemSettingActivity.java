/*
 * Settings screen that shows the cache size, the app version and the agreement links, and handles
 * cache clearing, in-app update and logout. On start it reads the installed version, shows it, and
 * posts it to the server. The OkHttp callback hands the parsed VersionResult to the main-thread
 * handler, whose checkData sets isLatest, latestName and url and reveals the red dot. A tap on the
 * update row then either shows a toast or opens the update dialog. That dialog's confirm path
 * checks install permission on Android 8.0+ before update() starts the download, and clearing the
 * cache and logging out each go through a confirmation dialog first.
 */
package ldq.musicguitartunerdome.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;

import java.io.IOException;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.VersionResult;
import ldq.musicguitartunerdome.util.CacheData;
import ldq.musicguitartunerdome.util.MyClickableSpan;
import ldq.musicguitartunerdome.util.SPUtils;
import ldq.musicguitartunerdome.util.Version;
import ldq.musicguitartunerdome.widget.CustomDatePicker;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemSettingActivity extends BaseActivity{
    private ImageView iv_back,ivRedDot;
    private LinearLayout llClear,llUpdate,llExit;
    /**
     * Stays true until a server reply says otherwise, so before the check returns, or if it fails,
     * the update row only shows the up-to-date toast.
     */
    private boolean isLatest=true;//是否是最新版本,默认最新
    /**
     * url and latestName are filled only by checkData when the server reports a newer version, and
     * update() passes them to Version.
     */
    private String url="";
    private double size;
    private CacheData cacheData;
    private CustomDatePicker customDatePicker;
    /**
     * Request code for the unknown-sources settings screen; onActivityResult matches on this value
     * 1.
     */
    private int INSTALL_APK_REQUESTCODE = 1;
    /**
     * versionName and versionCode of the installed package, set by getLocalVersion; name is sent
     * in the version check, and both are checked before an update is confirmed.
     */
    private String name;
    private int code;
    private TextView tv_cache,tv_version,tv_content;
    private VersionResult result;
    private String latestName;
    private Dialog mDialog;
    private SPUtils sp;


    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color), true);
    }

    @Override
    public int getLayoutFile() {
        return R.layout.activity_system_setting;
    }

    @Override
    public void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        llClear = (LinearLayout) findViewById(R.id.ll_clear_cache);
        llUpdate = (LinearLayout) findViewById(R.id.ll_update);
        llExit= (LinearLayout) findViewById(R.id.ll_exit_login);
        tv_cache= (TextView) findViewById(R.id.tv_cache);
        tv_version= (TextView) findViewById(R.id.tv_version);
        tv_content=(TextView) findViewById(R.id.tv_content);
        ivRedDot=(ImageView) findViewById(R.id.iv_red_dot);

    }

    @Override
    public void initEvent() {
        // isLogin reads sp, so it has to exist before initData calls isLogin.
        sp = new SPUtils(this, 0);
        iv_back.setOnClickListener(this);
        llClear.setOnClickListener(this);
        // Starts disabled; setStatus enables it once a positive cache size is known.
        llClear.setEnabled(false);
        llUpdate.setOnClickListener(this);
        llExit.setOnClickListener(this);
    }

    @Override
    public void initData() {
        cacheData=new CacheData(this);
        getFileSize();
        String version=getLocalVersion();
        // The version is shown and sent to the server only when it is not the empty string.
        if(!"".equals(version)){
            updateUI(version);//更新界面
        }
        if(!"".equals(version)){
            checkVersion();//网络获取
        }

        // The logout row stays hidden unless a token is stored.
        if(isLogin()){
            llExit.setVisibility(View.VISIBLE);
        }
        //设置 Span
        SpannableStringBuilder spannableString = new SpannableStringBuilder("《用户协议》 丨《隐私政策》");
        MyClickableSpan span = new MyClickableSpan(this, 1);
        // Offsets 0 to 6 cover the first bracketed title (six characters), the space and separator
        // at 6 and 7 are skipped, and 8 to 14 cover the second title; each title gets a
        // MyClickableSpan with its own number.
        spannableString.setSpan(span, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new MyClickableSpan(this, 2), 8, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //显示富文本
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        tv_content.setText(spannableString);
    }

    /**
     * Created on the activity's thread, so the network callbacks post here to touch views on the
     * UI thread; what 1 means a successful parse, and Url.ERROR_INFO carries the failure text in
     * obj.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    checkData();
                    break;
                case Url.ERROR_INFO:
                    showToast((String) msg.obj);
                    break;
                default:
                    break;
            }

        }
    };


    @Override
    protected void onDestroy() {
        // Drops any pending version-check message so checkData or a toast does not run after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_clear_cache:
                clearDialog();
                break;
            case R.id.ll_update:
                // isLatest turns false only after checkData sees a successful reply whose state is
                // false.
                if(isLatest){
                    showToast("已经是最新版本");
                }else{
                    showUpdateDialog();
                }
                break;
            case R.id.ll_exit_login:
                exitDialog();

        }
    }

    /*
     * 清理缓存
     * */
    private boolean clearMyCache() {
        return cacheData.clearAllCache(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /*
     *获取系统缓存文件和大小
     * */
    private void getFileSize(){
        // Example: a size of 2.5 shows "2.5MB" and enables the clear row, while 0.0 shows "0.0MB"
        // and leaves it disabled.
        size=cacheData.getCacheSize();
        tv_cache.setText(String.valueOf(size)+"MB");
        setStatus();
    }

    private void setStatus(){
        // Only a strictly positive size makes the row tappable, so the confirm dialog cannot open
        // when there is nothing to clear.
        if(size>0){
            llClear.setEnabled(true);
        }else{
            llClear.setEnabled(false);
        }
    }

    private String getLocalVersion(){
        PackageManager packageManager = getPackageManager();
        try {
            // Flag 0 asks for the basic package info, which already includes versionCode and
            // versionName.
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            code=packInfo.versionCode;
            name =packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    private void updateUI(String name) {
        tv_version.setText("版本"+name);
    }

    /*
     * 展示更新提示Dialog
     * */
    private void showUpdateDialog(){
        LinearLayout myshare= (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_update,null);
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        TextView tvCancel= (TextView) myshare.findViewById(R.id.tv_cancel);
        TextView tvConfirm= (TextView) myshare.findViewById(R.id.tv_confirm);
        builder.setView(myshare);
        final AlertDialog dialog = builder.create();
        // Only the dialog's own buttons close it, not a tap outside.
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        tvCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a valid installed version the confirm tap does nothing and the dialog
                // stays open.
                if(code<= 0 || "".equals(name)) {
                    return;
                } else {
                    // From Android 8.0 on, installing an APK needs the per-app unknown-sources
                    // permission; older versions go straight to the download.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        boolean isHave = isHasInstallPermissionWithO(SystemSettingActivity.this);
                        if (isHave) {
                            update();
                        } else {
                            openAllowedPermission();
                        }
                    } else {
                        //安装应用
                        update();
                    }
                    // The dialog closes after the download or the permission prompt has been
                    // started.
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog.cancel();
                    }
                }

            }
        });
    }


    /*
     * 打开允许安装来源访问权限
     * */
    private void openAllowedPermission() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setIcon(R.mipmap.logo);
        normalDialog.setTitle("版本更新");
        normalDialog.setMessage("未避免程序安装异常，请设置应用授权");
        // Not cancelable, so the user has to pick one of the two buttons.
        normalDialog.setCancelable(false);
        normalDialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling closes the whole settings screen, not just the dialog.
                        finish();
                    }
                });
        normalDialog.setPositiveButton("去设置",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI opens the unknown-sources toggle for this app in
                        // particular.
                        Uri packageUri = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                        startActivityForResult(intent, INSTALL_APK_REQUESTCODE);
                    }
                });
        normalDialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INSTALL_APK_REQUESTCODE) {
            // If the user comes back without granting, the general unknown-sources screen opens
            // again under request code 2 with a toast; once it is granted, the download starts.
            if (!isHasInstallPermissionWithO(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                startActivityForResult(intent, 2);
                SystemSettingActivity.this.showToast("请打开允许安装未知应用的权限");
            }else {
                update();
            }
        } else {
            // Any other request code, including the 2 used just above, lands here and shows the
            // failure toast.
            SystemSettingActivity.this.showToast("应用授权设置失败");

        }
    }
    /**
     * 判断 8.0 是否有安装未知应用权限
     * @param context
     * @return
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private boolean isHasInstallPermissionWithO(Context context) {
        // A null context reports no permission.
        if (context == null){
            return false;
        }
        return context.getPackageManager().canRequestPackageInstalls();
    }


    private void update(){
        //开始下载
        Version mVe=new Version(this,latestName,url);
        mVe.downLoadFile();
    }


    /**
     * 向服务器发送者请求
     * */
    private void checkVersion(){
        // Example: name "1.2" gives {'version_name': "1.2"}; JSONObject accepts the single-quoted
        // key, and toString re-emits it as {"version_name":"1.2"}, while quote escapes any quotes
        // inside the name.
        String version="{'version_name': "+JSONObject.quote(name)+"}";
        JSONObject jsonObject=null;
        try {
            jsonObject = new JSONObject(version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Gson gson=new Gson();
        // One Message is built here and filled in by whichever callback runs.
        final Message message=new Message();
        HttpUtil.api().asyncJSONPost(this, "https://tuner.example/api/checkversion",
                jsonObject.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        message.what=Url.ERROR_INFO;
                        message.obj=e.getMessage();
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // These callbacks run on OkHttp's worker thread, so the result goes
                        // through handler instead of touching views here; a parse failure is only
                        // printed, no message is sent, and isLatest stays true.
                        String data=response.body().string();
                        try{
                            result=gson.fromJson(data,VersionResult.class);
                            message.what=1;
                            handler.sendMessage(message);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
        });
    }

    private void checkData(){
        // A reply counts only when error_code is 0 and error_msg is exactly "ok"; a state of true
        // means the installed version is current.
        if(result!=null&&result.getError_code()==0 && "ok".equals(result.getError_msg())){
            isLatest=result.getData().isState();
            if(!result.getData().isState()){
                latestName=result.getData().getInstaller().getVersion();
                url=result.getData().getInstaller().getUrl();
                //展示小图标
                ivRedDot.setVisibility(View.VISIBLE);
            }
        }
    }


    /*
     *清理缓存确认Dialog
     * */
    private void clearDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_clear, null);
        Button btnCancel= (Button) layout.findViewById(R.id.btn_cancel);
        Button btnConfirm= (Button) layout.findViewById(R.id.btn_comfirm);
        dialog.setView(layout);
        dialog.setCancelable(true);//设置可以销毁
        AlertDialog dia = dialog.create();
        dia.show();
        btnConfirm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Example: on success the label becomes "0.0MB" (String.valueOf of 0.0) and
                // setStatus disables the row; on failure the size and label stay as they were.
                if (clearMyCache()){
                    size=0.00;
                    tv_cache.setText(String.valueOf(size)+"MB");
                    setStatus();
                }
                if (dia != null) {
                    dia.dismiss();
                    dia.cancel();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (dia != null) {
                    dia.dismiss();
                    dia.cancel();
                }
            }
        });
    }

    private void exitDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_exit, null);
        Button btnCancel= (Button) layout.findViewById(R.id.btn_cancel);
        Button btnConfirm= (Button) layout.findViewById(R.id.btn_comfirm);
        dialog.setView(layout);
        dialog.setCancelable(true);//设置可以销毁
        AlertDialog dia = dialog.create();
        dia.show();
        btnConfirm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The logout runs before the dismiss, and exitActivity finishes this activity.
                exitActivity();
                if (dia != null) {
                    dia.dismiss();
                    dia.cancel();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (dia != null) {
                    dia.dismiss();
                    dia.cancel();
                }
            }
        });
    }



    //判断是否存储了用户信息(token)
    public Boolean isLogin() {
        // Logged in means the "token" entry in the store opened with 0 is non-empty; a missing key
        // reads as "".
        return !"".equals(sp.get("token", ""));
    }


    /*
     *退出登录并进入登录界面
     * */
    private void exitActivity() {
        //清除数据
        new SPUtils(this,2).clear();
        // Both the store built with 2 and sp, which holds the token, are cleared before leaving
        // for the login screen.
        sp.clear();
        //进入登录页面
        exit();
    }

    private void exit(){
        Intent intent = new Intent(this, LoginActivity.class);
        // finish removes settings from the back stack, so Back from the login screen does not
        // return here.
        startActivity(LoginActivity.class);
        finish();
    }
}
