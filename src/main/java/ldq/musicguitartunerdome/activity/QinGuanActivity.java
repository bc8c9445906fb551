/*
 * Shows violin shops for the user's city in two sections: one for the current city and a paged
 * nearby list that grows each time the user scrolls to the bottom. The city comes from saved
 * preferences. When none is saved, it comes from a permission request, the last known network
 * location and a reverse geocode, and both paths end in GetDataList for the current page. Replies
 * from the HTTP callback and the location thread reach the main thread through handler, which
 * stores a reply in result for checkData or rolls page back on failure. Choosing another city in
 * LocationActivity resets paging through clearData and reloads from page one.
 */
package ldq.musicguitartunerdome.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.adapter.CurrentAdapter;
import ldq.musicguitartunerdome.adapter.NearAdapter;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.QinBean;
import ldq.musicguitartunerdome.bean.QinResult;
import ldq.musicguitartunerdome.custom.ShareDialog;
import ldq.musicguitartunerdome.util.SPUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 琴馆
 */
public class QinGuanActivity extends BaseActivity implements NestedScrollView.OnScrollChangeListener {
    private RecyclerView rv_current, rv_near;
    private ImageView iv_back, iv_share, iv_rz;
    private TextView tv_search, tvCurrentCity, tv_current, tv_near, tv_apply;
    private NestedScrollView nsView;
    private LinearLayout llShowLayout;

    /**
     * Stay 0 until a last known location is read, and are written on a background thread.
     */
    private double latitude = 0, longitude = 0;
    private LocationManager locationManager;
    /**
     * Empty means no city is known yet, and onClick then refuses to open the city picker.
     */
    private String currentCity = "";//当前定位成功城市
    private LinearLayoutManager cLinearLayoutManager, nLinearLayoutManager;//当前城市，附近
    private CurrentAdapter cAdapter;//当前城市
    private NearAdapter nAdapter;//附近
    private QinResult result;
    /**
     * page is the latest page requested, and row fixes every request at 10 items.
     */
    private int page = 1, row = 10;
    /**
     * Gates loading on scroll; cleared when a nearby page returns fewer than 10 items and set
     * again only by clearData.
     */
    private boolean isReq = true;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_qinguan;
    }

    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color), true);
    }

    @Override
    public void initView() {
        iv_share = findViewById(R.id.iv_share);
        iv_back = findViewById(R.id.iv_back);
        llShowLayout = findViewById(R.id.ll_show_layout);
        rv_current = findViewById(R.id.rv_current);
        rv_near = findViewById(R.id.rv_near);
        tv_search = findViewById(R.id.tv_search);
        tvCurrentCity = findViewById(R.id.tv_current_city);
        tv_current = findViewById(R.id.tv_current);
        tv_near = findViewById(R.id.tv_near);
        tv_apply = findViewById(R.id.tv_apply);
        nsView = findViewById(R.id.ns_view);
        iv_rz = findViewById(R.id.iv_rz);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void initEvent() {
        iv_share.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        tvCurrentCity.setOnClickListener(this);
        tv_search.setOnClickListener(this);
        nsView.setOnScrollChangeListener(this);
        iv_rz.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // With a saved city page 1 loads at once; otherwise the load waits for the permission and
        // location path to finish.
        currentCity = (String) new SPUtils(this, 1).get("currentCity", "");
        if ("".equals(currentCity)) {
            getMyLocation();
        } else {
            tvCurrentCity.setText(currentCity);
            GetDataList(page);
        }

        // Replies reach checkData only through handler messages on the main thread, so these
        // adapters are set before any reply is shown.
        cLinearLayoutManager = new LinearLayoutManager(this);
        nLinearLayoutManager = new LinearLayoutManager(this);
        rv_current.setLayoutManager(cLinearLayoutManager);
        rv_near.setLayoutManager(nLinearLayoutManager);

        cAdapter = new CurrentAdapter(this);
        nAdapter = new NearAdapter(this);
        rv_current.setAdapter(cAdapter);
        rv_near.setAdapter(nAdapter);

        // With nested scrolling off, the outer NestedScrollView scrolls both lists as one page,
        // which the bottom test in onScrollChange measures.
        rv_current.setNestedScrollingEnabled(false);
        rv_near.setNestedScrollingEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_share:
                new ShareDialog(this).getShareImage(5, 0);
                break;
            case R.id.tv_current_city:
                if (!"".equals(currentCity)) {
                    // Request code 1 is the one onActivityResult checks.
                    startActivityForResult(new Intent(this, LocationActivity.class)
                            .putExtra("city", currentCity)
                            .putExtra("flag", 0), 1);
                } else {
                    // An empty city means location or geocoding gave nothing, or permission was
                    // refused.
                    showToast("获取位置失败，请开启权限");
                }
                break;
            case R.id.tv_search:
                startActivity(QinGuanSearchActivity.class);
                break;
            case R.id.iv_rz:
                startActivity(new Intent(this, CommonDetailaActivity.class)
                        .putExtra("flag", 10).putExtra("id", 7));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The label changes only for a different city, but the list reloads either way.
            // clearData first resets page to 1 and isReq to true, so checkData replaces the lists
            // instead of appending to them.
            if (!currentCity.equals(data.getExtras().getString("city"))) {
                currentCity = data.getExtras().getString("city");
                tvCurrentCity.setText(currentCity);
            }
            clearData();
            nsView.fling(0);
            nsView.smoothScrollTo(0, 0);
            GetDataList(page);
        }
    }

    private void getMyLocation() {//在需要获取位置的地方调用此方法
        // Request code 2 is the one onRequestPermissionsResult checks.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 2) {
            // The thread reads the last known network location off the main thread. The result
            // goes back through the handler, which geocodes it on another thread.
            new Thread() {
                @Override
                public void run() {
                    // An empty array signals no location, and updateLocation tests its length.
                    double[] mLocation = new double[]{};
                    if (ActivityCompat.checkSelfPermission(QinGuanActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(QinGuanActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude(); //纬度
                            longitude = location.getLongitude(); //经度
                            mLocation = new double[]{latitude, longitude};
                        }
                    }
                    // The message goes out even without a location, so the list still loads with
                    // whatever city is known.
                    Message message = new Message();
                    message.what = Url.UPDATE_LOCATION;
                    message.obj = mLocation;
                    handler.sendMessage(message);
                }
            }.start();
        }
    }

    /**
     * Runs on a worker thread started by handler, so every view change below is posted with
     * runOnUiThread.
     */
    private void updateLocation(double... location) {//获取位置信息
        if (location.length > 0) {
            Geocoder geocoder = new Geocoder(getApplicationContext());
            List<Address> addList = null;
            try {
                // Asks for at most one address; an IOException leaves addList null, which is
                // handled like no match.
                addList = geocoder.getFromLocation(location[0], location[1], 1);
            } catch (IOException e) {
            }
            if (addList != null && addList.size() > 0) {
                // Prefer the sub-admin area and fall back to locality. With neither, currentCity
                // keeps its earlier value, which is empty on first launch.
                if (addList.get(0).getSubAdminArea() != null && !"".equals(addList.get(0).getSubAdminArea())) {
                    currentCity = addList.get(0).getSubAdminArea();
                } else if (addList.get(0).getLocality() != null) {
                    currentCity = addList.get(0).getLocality();
                }
            }
            runOnUiThread(() -> tvCurrentCity.setText(currentCity));
        }
        // Reached with or without a geocoded city, so each location attempt asks for one page,
        // possibly with an empty city in the request.
        runOnUiThread(() -> GetDataList(page));
    }

    /**
     * Serializes page p, row and currentCity with Gson and posts them asynchronously. The callback
     * runs off the main thread, so it only fills a Message and passes it to handler.
     */
    private void GetDataList(int p) {
        QinBean qinBean = new QinBean();
        qinBean.setPage(p);
        qinBean.setRow(row);
        qinBean.setCity(currentCity);
        Gson gson = new Gson();
        String json = gson.toJson(qinBean);
        Message message = new Message();
        // arg1 carries the requested page so the handler can tell whether a failure belongs to the
        // latest page.
        HttpUtil.api().asyncJSONPost(this, "https://api.example/api/searchviolinshops", json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                message.arg1 = p;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String s = response.body().string();
                try {
                    // The parsed reply travels in the message, and the handler makes it result
                    // before checkData reads it. A body that fails to parse sends no message, so
                    // the lists stay as they were.
                    message.obj = gson.fromJson(s, QinResult.class);
                    message.what = 2;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Acts only on error_code 0 with message "ok"; any other reply changes nothing and shows no
     * toast. Page 1 replaces both lists, while later pages only append nearby shops. A nearby list
     * shorter than 10 marks the last page. For example, if page 3 returns 4 shops, isReq turns
     * false and scrolling loads nothing more until clearData.
     */
    private void checkData() {
        if (result != null && result.getError_code() == 0
                && "ok".equals(result.getError_msg())) {
            if (page <= 1) {
                //当前省会需要判断是否有数据
                if (result.getData().getCurrent() != null && result.getData().getCurrent().size() > 0) {
                    tv_current.setVisibility(View.GONE);
                    rv_current.setVisibility(View.VISIBLE);
                    cAdapter.setList(result.getData().getCurrent());
                } else {
                    tv_current.setVisibility(View.VISIBLE);
                    rv_current.setVisibility(View.GONE);
                }
                //附近需要判断是否有数据以及后面开报名链接
                if (result.getData().getNearby() != null && result.getData().getNearby().size() > 0) {
                    tv_near.setVisibility(View.VISIBLE);
                    tv_apply.setVisibility(View.VISIBLE);
                    rv_near.setVisibility(View.VISIBLE);
                    // 10 matches row, so a short page means the server has nothing further.
                    if (result.getData().getNearby().size() < 10) {
                        isReq = false;
                    }
                    nAdapter.setList(result.getData().getNearby());
                } else {
                    tv_near.setVisibility(View.GONE);
                    tv_apply.setVisibility(View.GONE);
                    rv_near.setVisibility(View.GONE);
                }
            } else {
                //附近需要判断是否有数据
                if (result.getData().getNearby() != null && result.getData().getNearby().size() > 0) {
                    if (result.getData().getNearby().size() < 10) {
                        isReq = false;
                    }
                    // Appends to the shops already shown instead of replacing them.
                    nAdapter.addList(result.getData().getNearby());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages so checkData and showToast do not run for a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Created without an explicit Looper while the activity is built, so messages are handled on
     * the main thread.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case Url.UPDATE_LOCATION://处理获取位置
                    // geocoding may wait on the network: off the main thread
                    final double[] location = (double[]) msg.obj;
                    new Thread(() -> updateLocation(location)).start();
                    break;
                case 2:
                    // Each reply replaces result; clearData later empties the lists inside it.
                    result = (QinResult) msg.obj;
                    checkData();
                    break;
                case Url.ERROR_INFO:
                    showToast((String) msg.obj);
                    // the failed page is asked for again at the next bottom
                    if (msg.arg1 == page) {
                        // For example, a bottom scroll raises page from 2 to 3 and the request
                        // fails with arg1 3, so page returns to 2 and the next bottom asks for 3
                        // again. If a newer page has been requested since, page is left alone.
                        page--;
                    }
                    break;
            }
        }
    };

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The bottom is reached when scrollY equals the content height minus the viewport height.
        // For example, content 2400 in a 1600 view triggers at scrollY 800, and only on that exact
        // value.
        int sHeight = v.getChildAt(0).getMeasuredHeight();
        int cHeight = v.getMeasuredHeight();
        if (scrollY == (sHeight - cHeight) && isReq) {
            // page rises before the request; a failure undoes this through the ERROR_INFO message.
            page++;
            GetDataList(page);
        }
    }

    private void clearData() {
        // Clears the rows held by both layout managers and the lists inside the last reply, then
        // tells both adapters to redraw.
        cLinearLayoutManager.removeAllViews();
        nLinearLayoutManager.removeAllViews();
        // result stays null when no request has succeeded yet
        if (result != null && result.getData() != null) {
            if (result.getData().getCurrent() != null) {
                result.getData().getCurrent().clear();
            }
            if (result.getData().getNearby() != null) {
                result.getData().getNearby().clear();
            }
        }
        cAdapter.notifyDataSetChanged();
        nAdapter.notifyDataSetChanged();
        // The next GetDataList then asks for page 1, and onScrollChange may load further pages
        // again.
        page = 1;
        isReq = true;
    }
}
