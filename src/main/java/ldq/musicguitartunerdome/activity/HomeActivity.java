/*
 * Hosts a three-page ViewPager with a radio-button tab bar, and on startup runs several background
 * jobs whose results come back through one main-thread Handler. initView requests location and
 * storage permissions, builds the pages, reads the installed version, asks the server for a newer
 * one and requests a pop-up advertisement. OkHttp callbacks and worker threads store their parsed
 * results in fields (result, vResult, aRresult, haResult) and post a Message code. handleMessage
 * then dispatches to checkData, checkLastest, updateUI or showAdaDialog, or starts geocoding on a
 * new thread. The location chain is getPositon, then updateLocation, then getAdInfo, then
 * updateUI, which caches ad images on external storage. The pop-up ad chain ends by showing the
 * registration-agreement dialog.
 */
package ldq.musicguitartunerdome.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kr.co.namee.permissiongen.PermissionGen;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.adapter.FragmentPagerAdapters;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.AdvertisementBean;
import ldq.musicguitartunerdome.bean.AdvertisementResult;
import ldq.musicguitartunerdome.bean.HomeAdaBean;
import ldq.musicguitartunerdome.bean.HomeAdaResult;
import ldq.musicguitartunerdome.bean.TypeBean;
import ldq.musicguitartunerdome.bean.UserBean;
import ldq.musicguitartunerdome.bean.UserResult;
import ldq.musicguitartunerdome.bean.VersionResult;
import ldq.musicguitartunerdome.fragment.FlutterFragment;
import ldq.musicguitartunerdome.fragment.MineFragment;
import ldq.musicguitartunerdome.fragment.TuneUpFragment;
import ldq.musicguitartunerdome.util.MyClickableSpan;
import ldq.musicguitartunerdome.util.SPUtils;
import ldq.musicguitartunerdome.util.Version;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Exposes the current instance statically; the weak reference lets the activity be garbage
     * collected after it is destroyed.
     */
    public static WeakReference<HomeActivity> sRef;
    private ViewPager viewPager;
    private RadioGroup rgLayout;
    private ArrayList<Fragment> fragmentList;
    private RadioButton rbBtn1, rbBtn2, rbBtn3;
    private AlertDialog dialog;
    /**
     * Written on an OkHttp thread in setCode and read on the main thread by checkData after
     * message code 2 arrives.
     */
    private UserResult result;
    /**
     * Time of the last back press; starting at 0 makes the first press always fall outside the
     * 2000 ms window and show the toast.
     */
    private long exitTime = 0;
    private LocationManager locationManager;
    /**
     * Written by the getPositon worker thread before it posts UPDATE_LOCATION.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * currentArea and currentCity come from the geocoder in this run; area and city hold the
     * values saved in preferences earlier, which getAdInfo uses as a fallback.
     */
    private String currentCity = "", currentArea = "", area, city;
    /**
     * Assigned in updateLocation and reused by updateUI to save the ad JSON; updateUI only runs
     * after getAdInfo, which is only called from updateLocation, so it is set by then.
     */
    private SPUtils sp;
    /**
     * Raw advertisement list response, kept so updateUI can store it unchanged in preferences.
     */
    private String strJson;
    private AdvertisementResult aRresult;
    private SPUtils sp1;
    /**
     * Request code for the unknown-app-sources settings screen, matched in onActivityResult.
     */
    private int INSTALL_APK_REQUESTCODE = 1;
    /**
     * Installed versionName, filled by getLocalVersion; gates both the version check and the
     * update button.
     */
    private String name;
    private boolean isLatest = true;
    /**
     * Version and download URL of the newer installer, filled by checkLastest and consumed by
     * update().
     */
    private String latestName;
    private String url = "";
    /**
     * Installed versionCode; the update button only acts when this is greater than 0.
     */
    private int code;
    private VersionResult vResult;
    private HomeAdaResult haResult;
    private AlertDialog adDialog;
    private SPUtils sp5;
    private AlertDialog regDialog;
    /**
     * True only on the first launch recorded in preferences; decides whether the ad dialog shows
     * its close button.
     */
    private boolean startTimes;

    @Override
    public void initSetting() {
        // Colors the status bar; the final true argument is passed to StatusBarCompat along with
        // the color.
        StatusBarCompat.setStatusBarColor(HomeActivity.this, getResources().getColor(R.color.nav_bg_color), true);
    }

    @Override
    public int getLayoutFile() {
        return R.layout.activity_home;
    }

    @Override
    public void initView() {

        // Refreshed each time the view is initialised, so the reference points at the latest
        // instance.
        sRef = new WeakReference<>(HomeActivity.this);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Starts the location chain before the views are built; its result arrives later through
        // the Handler.
        checkPermissions();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        rgLayout = (RadioGroup) findViewById(R.id.rg_tab);
        rbBtn1 = (RadioButton) findViewById(R.id.rb_btn1);
        rbBtn2 = (RadioButton) findViewById(R.id.rb_btn2);
        rbBtn3 = (RadioButton) findViewById(R.id.rb_btn3);

        fragmentList = new ArrayList<>();
        // Page order must match the tab order: index 0, 1 and 2 correspond to rbBtn1, rbBtn2 and
        // rbBtn3, because onPageSelected and onClick map by position.
        fragmentList.add(FlutterFragment.instance("flutter"));
        fragmentList.add(new TuneUpFragment());
        fragmentList.add(new MineFragment());

        viewPager.setAdapter(new FragmentPagerAdapters(getSupportFragmentManager(), fragmentList));
        viewPager.setCurrentItem(0, false);
        // A limit of 3 covers both neighbouring pages, so all three fragments stay alive once
        // created instead of being torn down on swipe.
        viewPager.setOffscreenPageLimit(3);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab bar in sync when the user swipes. This relies on the RadioGroup's
                // children being exactly the three buttons, in page order.
                rgLayout.check(rgLayout.getChildAt(position).getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only logs the scroll state; no behaviour depends on it.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    Log.e("---", "----------->>>>>>> 什么都没做");
                } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    Log.e("---", "----------->>>>>>> 正在滑动");
                } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    Log.e("---", "----------->>>>>>> 滑动完毕");
                }
            }
        });

        rbBtn1.setOnClickListener(this);
        rbBtn2.setOnClickListener(this);
        rbBtn3.setOnClickListener(this);

        // Marks the first tab to match page 0 selected above.
        rgLayout.check(rbBtn1.getId());

        // Fills code and name as a side effect before they are tested below.
        getLocalVersion();

        // The version check is skipped only when name equals the empty string.
        if (!("").equals(name)) {
            checkVersion();
        }
        // The pop-up ad request starts regardless of the version check outcome.
        loadAdvertisement();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a page extra of 2 acts, selecting index 1 (the second tab); any other value, or a
        // missing extra defaulting to 0, leaves the current page as it is.
        int page = intent.getIntExtra("page", 0);
        if (page == 2) {
            viewPager.setCurrentItem(1, false);
            rgLayout.check(rgLayout.getChildAt(1).getId());
        }
    }

    @Override
    public void initEvent() {
        // Reports a usage count only when a login token is stored.
        operationCnt();
    }

    @Override
    public void initData() {
        // When the success extra is true, the recommend-code dialog opens after 1000 ms. It is
        // posted through the handler so onDestroy cancels it if the activity goes away first.
        Boolean is_success = intent.getBooleanExtra("success", false);
        if (is_success) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialogCode();
                }
            }, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        // Checks the tapped button first so the tab bar reflects the tap, then switches the page
        // without animation.
        rgLayout.check(v.getId());
        switch (v.getId()) {
            case R.id.rb_btn1:
                viewPager.setCurrentItem(0, false);
                break;
            case R.id.rb_btn2:
                viewPager.setCurrentItem(1, false);
                break;
            case R.id.rb_btn3:
                viewPager.setCurrentItem(2, false);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the recommend-code dialog so its window is not left attached to a finished
        // activity.
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
        }
        // A null token removes every pending message and runnable, including the delayed dialog
        // and the delayed permission request; handleMessage also ignores anything that arrives
        // after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Double-back to exit. With a first press at t, the toast shows and exitTime becomes
            // t. A press at t+1500 gives 1500, not above 2000, so the app finishes and the process
            // exits. A press at t+2500 shows the toast again and resets exitTime.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                this.finish();
                System.exit(0);
            }
            // Consuming the event keeps the superclass from finishing the activity on the first
            // press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 处理权限
     */

    private void checkPermissions() {
        // On Android M and later, location access is asked for at runtime and getPositon waits for
        // onRequestPermissionsResult with code 2; on older versions permissions are granted at
        // install, so the position is read at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A disabled network provider only produces a toast; the permission request still goes
            // ahead.
            boolean isNetworkLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!isNetworkLocationEnabled) {
                showToast("请求开启网络定位权限");
            }
            // Request code 2 is the one onRequestPermissionsResult reacts to by reading the
            // position.
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    2);
            if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            }
        } else {
            getPositon();
        }
        // A second storage request through PermissionGen with code 105 runs 1 s later on every API
        // level, posted via the handler so onDestroy can cancel it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PermissionGen.with(HomeActivity.this)
                        .addRequestCode(105)
                        .permissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        .request();
            }
        }, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The position is read whether or not the user granted access; getPositon checks again and
        // sends an empty array when denied, so the ad list is still requested.
        if (requestCode == 2) {
            getPositon();
        }
    }

    /**
     * Reads the last network position off the main thread. An empty array means no position, and a
     * message is sent on every path so the chain continues.
     */
    private void getPositon() {
        new Thread() {
            public void run() {
                double[] geoPoints = {};
                if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Uses only the cached network fix, with no fresh request; null when the
                    // provider has nothing cached.
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        geoPoints = new double[]{latitude, longitude};
                    }
                }
                Message msg = new Message();
                msg.what = Url.UPDATE_LOCATION;
                msg.obj = geoPoints;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Shows the recommend-code dialog, stored in the dialog field so checkData and onDestroy can
     * close it.
     */
    private void showDialogCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_view, null, false);
        final EditText et_code = (EditText) view.findViewById(R.id.et_code);
        ImageView ivConfirm = (ImageView) view.findViewById(R.id.iv_confirm);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);

        builder.setView(view);
        builder.setCancelable(true);

        dialog = builder.create();
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); //设置背景透明效果（必须使用）
        // Outside taps do not close it, but the back key still does because the builder set it
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        ivConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed before setCode checks its length.
                setCode(et_code.getText().toString().trim());
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            }
        });
    }

    /**
     * Accepts exactly four characters after trimming. " 12a4 " becomes "12a4" and is sent; "123"
     * only shows a toast and makes no request.
     */
    private void setCode(String recommendCode) {
        if (recommendCode.length() != 4) {
            showToast("请输入4位推荐码");
        } else {
            UserBean bean = new UserBean();
            bean.setFrom_code(recommendCode);
            Gson gson = new Gson();
            String jsonParams = gson.toJson(bean);
            // One Message per request, sent from whichever callback OkHttp invokes; only one of
            // them runs per call.
            Message message = new Message();
            HttpUtil.api().asyncJSONPost(HomeActivity.this, "https://api.example/user/recommendcode", jsonParams, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network failure text is handed to the Handler so the toast is shown on the
                    // main thread.
                    message.what = Url.ERROR_INFO;
                    message.obj = e.getMessage();
                    handler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String strJson = response.body().string();
                    try {
                        // On success, message 2 makes checkData read this field; a parse exception
                        // is only printed, so no message is sent and the dialog stays open.
                        result = gson.fromJson(strJson, UserResult.class);
                        message.what = 2;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void checkData() {
        if (result != null) {
            // Success needs both error_code 0 and the message "ok"; otherwise the server's message
            // is toasted and the dialog stays open for another try.
            if (result.getError_code() == 0 && ("ok").equals(result.getError_msg())) {
                showToast("设置成功");
                if (dialog != null) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            } else {
                showToast(result.getError_msg());
            }
        }
    }

    /**
     * Runs on a worker thread started by the Handler because Geocoder lookups block.
     */
    private void updateLocation(double[] geoPoints) {
        // The store opened with argument 1 holds the last known province and city; this assignment
        // is what later lets updateUI save into sp.
        sp = new SPUtils(HomeActivity.this, 1);
        area = (String) sp.get("currentArea", "");
        city = (String) sp.get("currentCity", "");

        // An empty array from getPositon skips geocoding and goes straight to the ad request.
        if (geoPoints.length > 0) {
            Geocoder geocoder = new Geocoder(getApplicationContext());
            List<Address> addresses = null;
            try {
                // Asks for at most one address; an IOException leaves addresses null and falls
                // through to getAdInfo.
                addresses = geocoder.getFromLocation(geoPoints[0], geoPoints[1], 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && addresses.size() > 0) {
                // Admin area always becomes currentArea. The city is the sub-admin area when one
                // is present, and otherwise the locality.
                if ((addresses.get(0).getSubAdminArea() == null) || ("").equals(addresses.get(0).getSubAdminArea())) {
                    currentArea = addresses.get(0).getAdminArea();
                    currentCity = addresses.get(0).getLocality();
                } else {
                    currentArea = addresses.get(0).getAdminArea();
                    currentCity = addresses.get(0).getSubAdminArea();
                }
                // Preferences are only rewritten when the province or city differs from what was
                // saved.
                if (!(area.equals(currentArea) && city.equals(currentCity))) {
                    sp.put("currentArea", currentArea);
                    sp.put("currentCity", currentCity);
                    sp.commit();
                }
                // Every branch ends in getAdInfo, so the ad list is requested even without a
                // position.
                getAdInfo();
            } else {
                getAdInfo();
            }
        } else {
            getAdInfo();
        }
    }

    /**
     * Builds a paged query with page 1, 10 rows and descending sort, and four keyword/value
     * conditions. The province and area_type conditions carry the or flag.
     */
    private void getAdInfo() {
        AdvertisementBean pBean = new AdvertisementBean();
        pBean.setPage(1);
        pBean.setRow(10);
        pBean.setSort("desc");
        List<AdvertisementBean.KeyArrBean> list = new ArrayList<>();
        AdvertisementBean.KeyArrBean keyBean1 = new AdvertisementBean.KeyArrBean();
        AdvertisementBean.KeyArrBean keyBean2 = new AdvertisementBean.KeyArrBean();
        AdvertisementBean.KeyArrBean keyBean3 = new AdvertisementBean.KeyArrBean();
        AdvertisementBean.KeyArrBean keyBean4 = new AdvertisementBean.KeyArrBean();
        keyBean1.setKeyword(" enable = ?");
        keyBean1.setValue("1");
        list.add(keyBean1);
        keyBean2.setKeyword(" pname = ?");
        // Strips the province and city suffix characters before sending, so "北京市" is sent as "北京".
        // The geocoded value wins over the saved one.
        if (currentArea != null && !("").equals(currentArea)) {
            currentArea = currentArea.replace("省", "");
            currentArea = currentArea.replace("市", "");
            keyBean2.setValue(currentArea);
        } else if (!("").equals(area)) {
            area = area.replace("省", "");
            area = area.replace("市", "");
            keyBean2.setValue(area);
        } else {
            keyBean2.setValue("");
        }
        keyBean2.setOr(true);
        keyBean3.setKeyword(" area_type = ?");
        keyBean3.setValue("1");
        keyBean3.setOr(true);
        keyBean4.setKeyword(" type = ?");
        keyBean4.setValue("1");
        list.add(keyBean2);
        list.add(keyBean3);
        list.add(keyBean4);
        pBean.setKey_arr(list);
        // Gson escapes "=" by default; disabling HTML escaping keeps keywords like " enable = ?"
        // literal in the JSON.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String jsonParams = gson.toJson(pBean);
        Log.i("jsonParams:", jsonParams);
        Message message = new Message();
        // A failure is ignored, so no UI update happens and previously saved ad data stays as it
        // was.
        HttpUtil.api().asyncJSONPost(HomeActivity.this, "https://api.example/api/list/advertisings", jsonParams, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Stored in the field rather than a local so updateUI can persist the exact
                // response.
                strJson = response.body().string();
                try {
                    aRresult = gson.fromJson(strJson, AdvertisementResult.class);
                    message.what = Url.UPDATE_UI;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the main thread after UPDATE_UI and starts one asynchronous image download per ad.
     * The JSON is saved at once, before any download finishes; with an empty data list nothing is
     * downloaded but the JSON is still saved.
     */
    private void updateUI() {
        //下载广告图片并缓存到本地
        if (aRresult != null) {
            if (aRresult.getError_code() == 0 && ("ok").equals(aRresult.getError_msg())) {
                for (int i = 0; i < aRresult.getData().size(); i++) {
                    int id = aRresult.getData().get(i).getId();
                    String imageUrl = aRresult.getData().get(i).getImage();
                    updateAdavertisement(imageUrl, id);
                }
                sp.put("adavertising", strJson);
                sp.commit();
            }
        }
    }

    /**
     * Downloads one image, decodes it and re-encodes it as JPEG at quality 100. For id 42 the file
     * is musicCache/advertising/42.jpg_ under external storage. An existing file is truncated and
     * overwritten, since createNewFile's result is ignored.
     */
    private void updateAdavertisement(String imageUrl, int id) {
        final String dir = Environment.getExternalStorageDirectory() + "/musicCache/advertising";
        Message msg = new Message();
        HttpUtil.api().asyncGet(imageUrl, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("strJson", String.valueOf(e));
                msg.what = Url.ERROR_INFO;
                msg.obj = e.getMessage();
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream inputStream = response.body().byteStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                // A response that does not decode as an image yields null and is dropped silently.
                if (bitmap == null) {
                    return;
                }
                File f = new File(dir);
                if (!f.exists()) {
                    // Gives up on this image if the cache directory cannot be created.
                    if (!f.mkdirs()) {
                        return;
                    }
                }
                try {
                    File file = new File(dir + "/" + id + ".jpg_");
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("IOException", "exception in createNewFile() method1", e);
                    return;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns from the unknown-sources screen opened by openAllowedPermission. Cancelled opens
        // the general settings screen under code 2 with a toast; OK starts the download.
        if (requestCode == INSTALL_APK_REQUESTCODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                //请求安装未知应用来源的权限
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), 2);
                showToast("请打开允许安装未知应用的权限");
            } else if (resultCode == Activity.RESULT_OK) {
                update();
            }
        } else if (requestCode == 2) {
            Log.d("HomeActivity", String.valueOf(resultCode));
            if (resultCode == RESULT_OK) {
                if (adDialog != null) {
                    adDialog.dismiss();
                    adDialog.cancel();
                }
            }
        }
    }

    /**
     * Only runs when the store opened with argument 0 holds a non-empty token; the response is
     * only logged and failures are ignored.
     */
    private void operationCnt() {
        sp1 = new SPUtils(HomeActivity.this, 0);
        if (!("").equals(sp1.get("token", ""))) {
            TypeBean bean = new TypeBean();
            bean.setType(1);
            Gson gson = new Gson();
            String jsonParams = gson.toJson(bean);
            HttpUtil.api().asyncJSONPost(HomeActivity.this, "https://api.example/user/operationcounts", jsonParams, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String strDetails = response.body().string();
                    Log.d("CommonDetailsActivity:", strDetails);
                }
            });
        }
    }

    private void checkVersion() {
        // org.json accepts the single-quoted key, and json.toString() below re-emits standard JSON
        // for the request body.
        String jsonParams = "{'version_name': " + name + "}";
        JSONObject json = null;
        try {
            json = new JSONObject(jsonParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Gson gson = new Gson();
        Message message = new Message();
        HttpUtil.api().asyncJSONPost(HomeActivity.this, "https://api.example/api/checkversion", json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String strVersion = response.body().string();
                try {
                    vResult = gson.fromJson(strVersion, VersionResult.class);
                    // Message 7 makes checkLastest read vResult on the main thread.
                    message.what = 7;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 版本更新
     */

    private String getLocalVersion() {
        // Sets code and name as side effects and also returns name. If the package lookup fails,
        // both keep their previous values, 0 and null at first.
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            code = packInfo.versionCode;
            name = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    private void checkLastest() {
        if (vResult != null) {
            if (vResult.getError_code() == 0 && ("ok").equals(vResult.getError_msg())) {
                // The server's state flag is true when the installed build is current; false
                // triggers the update dialog with the installer's version and URL.
                isLatest = vResult.getData().isState();
                if (!vResult.getData().isState()) {
                    latestName = vResult.getData().getInstaller().getVersion();
                    url = vResult.getData().getInstaller().getUrl();
                    showUpdateDialog();
                }
            }
        }
    }

    /**
     * The local dialog variable shadows the field, so onDestroy does not dismiss this dialog.
     */
    private void showUpdateDialog() {
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(HomeActivity.this).inflate(R.layout.dialog_update, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        TextView tvCancel = (TextView) linearLayout.findViewById(R.id.tv_cancel);
        TextView tvConfirm = (TextView) linearLayout.findViewById(R.id.tv_confirm);

        builder.setView(linearLayout);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only acts when the local version was read; otherwise the tap does nothing and
                // the dialog stays open.
                if (code > 0 && !("").equals(name)) {
                    // From Android O on, installing a downloaded APK needs the unknown-sources
                    // permission; without it, the explanation dialog is shown instead of
                    // downloading.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        boolean isHasInstallPermission = isHasInstallPermissionWithO(HomeActivity.this);
                        if (!isHasInstallPermission) {
                            openAllowedPermission();
                        } else {
                            update();
                        }
                    } else {
                        update();
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog.cancel();
                    }
                }
            }
        });
    }

    /**
     * A non-cancelable prompt. The negative button finishes the activity; the positive one opens
     * this package's unknown-sources setting, whose result comes back with
     * INSTALL_APK_REQUESTCODE.
     */
    private void openAllowedPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.logo);
        builder.setTitle("版本更新");
        builder.setMessage("未避免程序安装异常，请设置应用授权");
        builder.setCancelable(false);

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HomeActivity.this.finish();
            }
        });
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri packageURI = Uri.parse("package:" + getPackageName());
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                startActivityForResult(settingsIntent, INSTALL_APK_REQUESTCODE);
            }
        });

        builder.show();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private boolean isHasInstallPermissionWithO(Context context) {
        if (context == null) {
            return false;
        }
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Relies on checkLastest having filled latestName and url from the version response.
     */
    private void update() {
        final Version version = new Version(HomeActivity.this, latestName, url);
        version.downLoadFile();
    }


    /**
     * 启动广告
     */

    private void loadAdvertisement() {
        // Logged-in users get ads with visible_type 2, others get visible_type 1.
        if (isLogin()) {
            showAdvertisementDialog(true);
        } else {
            showAdvertisementDialog(false);
        }
    }

    public Boolean isLogin() {
        // A non-empty token in the store opened with argument 0 counts as logged in; the
        // empty-string default means no token.
        SPUtils sp = new SPUtils(HomeActivity.this, 0);
        String token = (String) sp.get("token", "");
        if (("").equals(token)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Created on the main thread during construction, so messages posted from network and worker
     * threads are handled on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops results that arrive after the activity has been destroyed, so no dialog or
            // toast is shown on a dead window.
            if (isDestroyed()) return;
            switch (msg.what) {
                case Url.UPDATE_UI:
                    updateUI();
                    break;
                case 2:
                    checkData();
                    break;
                case Url.ERROR_INFO:
                    showToast((String) msg.obj);
                    break;
                case 7:
                    checkLastest();
                    break;
                case Url.UPDATE_LOCATION:
                    //地理编码会阻塞,在子线程中执行
                    final double[] geoPoints = (double[]) msg.obj;
                    // Passes the array to a new thread; geoPoints is final so the lambda can
                    // capture it.
                    new Thread(() -> updateLocation(geoPoints)).start();
                    break;
                case Url.UPDATE_ADA_PICTURE:
                    showAdaDialog();
                    break;

            }
        }
    };

    /**
     * Asks for a single enabled pop-up ad. A failed request or parse sends no message, so neither
     * the ad dialog nor the agreement dialog appears on this launch.
     */
    private void showAdvertisementDialog(boolean loggedIn) {
        HomeAdaBean bean = new HomeAdaBean();
        bean.setPage(1);
        bean.setRow(1);
        bean.setSort("desc");
        List<HomeAdaBean.KeyArrBean> list = new ArrayList<>();
        HomeAdaBean.KeyArrBean keyBean1 = new HomeAdaBean.KeyArrBean();
        HomeAdaBean.KeyArrBean keyBean2 = new HomeAdaBean.KeyArrBean();
        keyBean1.setKeyword(" visible_type = ?");
        if (loggedIn) {
            keyBean1.setValue("2");
        } else {
            keyBean1.setValue("1");
        }
        list.add(keyBean1);
        keyBean2.setKeyword(" enable = ?");
        keyBean2.setValue("1");
        list.add(keyBean2);
        bean.setKey_arr(list);
        Gson gson = new Gson();
        String jsonParams = gson.toJson(bean);
        Message message = new Message();
        HttpUtil.api().asyncJSONPost(HomeActivity.this, "https://api.example/api/list/pop_advertisings", jsonParams, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String strJson = response.body().string();
                try {
                    haResult = gson.fromJson(strJson, HomeAdaResult.class);
                    message.what = Url.UPDATE_ADA_PICTURE;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks the server status first; getStartTimes runs before the dialog so the first-launch
     * flag decides the close button.
     */
    private void showAdaDialog() {
        if (("ok").equals(haResult.getError_msg()) && haResult.getError_code() == 0) {
            getStartTimes();

            AlertDialog.Builder adBuilder = new AlertDialog.Builder(HomeActivity.this);
            View convertView = LayoutInflater.from(HomeActivity.this).inflate(R.layout.dialog_advertising_home, null);
            final ImageView iv_close = (ImageView) convertView.findViewById(R.id.iv_close_dialog);
            final ImageView ivBg = (ImageView) convertView.findViewById(R.id.iv_bgpic);

            adBuilder.setView(convertView);
            adBuilder.setCancelable(true);

            // With no ad data no dialog is built, but registerProtocol below still runs.
            if (haResult.getData().size() > 0) {
                if (!("").equals(haResult.getData().get(0).getImage())) {
                    Glide.with(HomeActivity.this).load(haResult.getData().get(0).getImage()).into(ivBg);
                }
                // Dismisses any earlier ad dialog so two are never stacked.
                if (adDialog != null) {
                    adDialog.dismiss();
                    adDialog.cancel();
                }
                adDialog = adBuilder.create();
                adDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); //设置背景透明效果（必须使用）
                adDialog.setCanceledOnTouchOutside(false);
                adDialog.show();

                // The close button is made visible on the first launch or for a logged-in user.
                // Otherwise back is also disabled, so the dialog closes only through the login
                // result in onActivityResult or the image click.
                if (startTimes) {
                    iv_close.setVisibility(View.VISIBLE);
                } else {
                    if (isLogin()) {
                        iv_close.setVisibility(View.VISIBLE);
                    } else {
                        adDialog.setCancelable(false);
                    }
                }

                iv_close.setOnClickListener(v -> {
                    if (adDialog != null) {
                        adDialog.dismiss();
                        adDialog.cancel();
                    }
                });
                ivBg.setOnClickListener(v -> {
                    if (isLogin()) {
                        // Action 1 maps to flag 16 and any other action to 17; for example, action
                        // 2 gives 17.
                        int flag = haResult.getData().get(0).getAction() == 1 ? 16 : 17;
                        HomeActivity.this.startActivity(new Intent(HomeActivity.this, CommonDetailaActivity.class)
                                .putExtra("flag", flag)
                                .putExtra("id", haResult.getData().get(0).getId())
                                .putExtra("title", haResult.getData().get(0).getTitle())
                                .putExtra("adUrl", haResult.getData().get(0).getUrl())
                                .putExtra("action", haResult.getData().get(0).getAction())
                                .putExtra("thumbnail", haResult.getData().get(0).getThumbnail()));
                        if (adDialog != null) {
                            adDialog.dismiss();
                            adDialog.cancel();
                        }
                    } else {
                        // Not logged in: opens login under code 2, and onActivityResult closes the
                        // ad dialog on RESULT_OK.
                        HomeActivity.this.startActivityForResult(new Intent(HomeActivity.this, LoginActivity.class), 2);
                    }
                });
            }
        }
        // The agreement prompt follows the ad handling whether or not the server status was ok.
        registerProtocol();
    }

    private void getStartTimes() {
        SPUtils spUtils = new SPUtils(HomeActivity.this, 1);
        // Defaults to true when the key is absent and is then stored as false. A fresh install
        // reads true; every later launch reads false.
        startTimes = (Boolean) spUtils.get("isFirstStart", true);
        if (startTimes) {
            spUtils.put("isFirstStart", false);
            spUtils.commit();
        }
    }

    private void registerProtocol() {
        // The store opened with argument 5 keeps the agreement flag; the dialog shows on each pass
        // until it is true.
        sp5 = new SPUtils(HomeActivity.this, 5);
        if (!(Boolean) sp5.get("IsAgreeReg", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            View convertView = LayoutInflater.from(HomeActivity.this).inflate(R.layout.dialog_register_protocol, null);
            TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            SpannableStringBuilder spannableString = new SpannableStringBuilder(getResources().getString(R.string.home_dialog_reg_protocol));
            // Both clickable spans use fixed character offsets into the string resource, end
            // exclusive, so span 1 covers characters 242 to 247. Editing that text means moving
            // these offsets with it.
            spannableString.setSpan(new MyClickableSpan(HomeActivity.this, 1), 242, 248, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置点击事件
            spannableString.setSpan(new MyClickableSpan(HomeActivity.this, 2), 249, 256, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置点击事件
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvContent.setText(spannableString);
            ImageView ivAgree = (ImageView) convertView.findViewById(R.id.iv_agree);

            builder.setView(convertView);

            if (regDialog != null) {
                regDialog.dismiss();
                regDialog.cancel();
            }
            regDialog = builder.create();
            regDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); //设置背景透明效果（必须使用）
            regDialog.setCanceledOnTouchOutside(false);
            // Outside taps do not close it, but the back key still can, and that does not save
            // agreement, so the dialog returns next time.
            regDialog.show();

            ivAgree.setOnClickListener(v -> {
                if (regDialog != null) {
                    regDialog.dismiss();
                    regDialog.cancel();
                }
                // The flag is persisted only from the agree button.
                sp5.put("IsAgreeReg", true);
                sp5.commit();
            });
        }
    }
}
