/*
 * Shows a splash advertisement chosen from a cached JSON ad configuration, then moves on to
 * GuideActivity when a countdown ends or the user taps. initView starts a one-second timer for the
 * skip label and then calls getAdInfo. getAdInfo parses the stored config and splits ads by pid
 * into nationwide (pid 0) and regional lists. A persisted launch counter alternates between the
 * two lists, and persisted last-index values rotate through each one. The chosen ad's fields drive
 * the image load, the detail screen opened from onClick, and the impression report sent by
 * appaction.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.gyf.barlibrary.BarHide;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.ActionBean;
import ldq.musicguitartunerdome.bean.AdvertisementResult;
import ldq.musicguitartunerdome.util.SPUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AdvertisementActivity extends BaseActivity {

    private ImageView iv_pic;
    private TextView btn_skip;
    private LinearLayout ll_bg;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Countdown value for the skip label. The first tick runs at once and drops it to 3, so the
     * label reads 3, 2, 1, and the fourth tick, about three seconds in, opens the guide.
     */
    private int time = 4;
    private SPUtils sp;
    private AdvertisementResult aRresult;
    private List<AdvertisementResult.DataBean> allBean;
    private List<AdvertisementResult.DataBean> areaBean;
    /**
     * totalCnt is a launch counter kept in 1..100, and its parity picks the list to show from.
     * allLast and areaLast hold the index last shown in each list, with -1 meaning nothing has
     * been shown yet. id, pid and action are copied from the chosen ad.
     */
    private int totalCnt, allCnt, areaCnt, allLast, areaLast, id, pid, action;
    private AdvertisementResult.DataBean dataBean;
    private String image, url, title, describe;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_advertisement;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initSetting() {
        initImmersionBar();
        immersionBar.hideBar(BarHide.FLAG_HIDE_BAR).init();
    }

    @Override
    public void initView() {
        ll_bg = (LinearLayout) findViewById(R.id.ll_bg);
        iv_pic = (ImageView) findViewById(R.id.iv_pic);
        btn_skip = (TextView) findViewById(R.id.btn_skip);
        btn_skip.setAlpha((float) 0.6);
        // This store holds the ad config and all the rotation counters. appaction reads the user
        // id from a separate SPUtils store built with 0.
        sp = new SPUtils(this, 1);
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the label update and the screen
                // switch are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (--time <= 0) {
                                // Cancelling stops later ticks, so the guide is started only once
                                // from here.
                                timer.cancel();
                                startActivity(GuideActivity.class);
                                finish();
                            } else {
                                btn_skip.setText("跳过 " + time);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        // The first run has zero delay and later runs follow every 1000 ms. If getAdInfo finishes
        // the activity right away, onDestroy still cancels the timer.
        timer.schedule(timerTask, 0, 1000);
        //获取广告配置信息的数据
        getAdInfo();
    }

    @Override
    public void initEvent() {
        btn_skip.setOnClickListener(this);
        ll_bg.setOnClickListener(this);
        iv_pic.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_skip:
                startActivity(GuideActivity.class);
                finish();
                break;
            case R.id.iv_pic:
                startActivity(GuideActivity.class);
                // The guide is started first and the detail screen (flag 7) second, so the detail
                // screen sits on top and going back from it lands on the guide. The extras come
                // from the ad chosen in getAdInfo, and they keep their field defaults if no ad was
                // chosen.
                startActivity(new Intent(this, CommonDetailaActivity.class)
                        .putExtra("flag", 7).putExtra("id", id).putExtra("adUrl", url)
                        .putExtra("title", title).putExtra("action", action)
                        .putExtra("description", describe).putExtra("thumbnail", image));
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a late tick from starting the guide after this screen is gone.
        if (timerTask != null) timerTask.cancel();
        if (timer != null) timer.cancel();
    }

    private void getAdInfo() {
        // The config is a JSON string stored under this key. The exact text "{}" means no ads, so
        // the screen goes straight to the guide.
        String keyValue = (String) sp.get("adavertising", "");
        Log.i("keyValue::", keyValue);
        if ("{}".equals(keyValue)) {
            startActivity(GuideActivity.class);
            finish();
        } else {
            aRresult = new Gson().fromJson(keyValue, AdvertisementResult.class);
            allBean = new ArrayList<>();
            areaBean = new ArrayList<>();
            // The default of 1 makes the first launch odd, so it picks from the nationwide list
            // first.
            totalCnt = (int) sp.get("totalCnt", 1);
            // Ads are chosen only when the response reports error code 0 and the message "ok".
            // Otherwise dataBean stays null, but totalCnt still advances below.
            if (aRresult.getError_code() == 0 && "ok".equals(aRresult.getError_msg())) {
                for (int i = 0; i < aRresult.getData().size(); i++) {
                    if (aRresult.getData().get(i).getPid() == 0) {
                        allBean.add(aRresult.getData().get(i));
                    } else {
                        areaBean.add(aRresult.getData().get(i));
                    }
                }
                //1:表示全国,为了保证获取的概率一样,将全国的数据放在1 3 5 ... , 将地图区域的放在 2 4 6 8
                if (totalCnt % 2 != 0) {//全国  1 3 5 ...
                    // Rotation rule: -1 picks index 0; otherwise the next index is used, wrapping
                    // to 0 after the end. Example: with 3 ads and allLast 2, 3 is not less than 3,
                    // so index 0 is shown and 0 is saved.
                    allLast = (int) sp.get("allLast", -1);
                    if (allLast < 0) {//表示刚进来什么都没运行过,没有缓存数据
                        if (allBean.size() > 0)
                            dataBean = allBean.get(0);
                        allLast++;
                    } else {
                        if (allLast + 1 < allBean.size()) {
                            dataBean = allBean.get(allLast + 1);
                            allLast++;
                        } else {
                            if (allBean.size() > 0)
                                dataBean = allBean.get(0);
                            allLast = 0;
                        }
                    }
                    // A null dataBean here means the nationwide list was empty. In that case the
                    // same rotation runs on the regional list, and only that list's counters are
                    // saved.
                    if (dataBean != null) {//如果不等于null,就是全国的
                        allCnt = (int) sp.get("allCnt", 1);
                        allCnt += 1;
                        sp.put("allCnt", allCnt);
                        sp.put("allLast", allLast);
                    } else {//全国是null, 判断地域的是否为null   地域是 2 4 6 8 ...
                        areaLast = (int) sp.get("areaLast", -1);
                        if (areaLast < 0) {
                            if (areaBean.size() > 0)
                                dataBean = areaBean.get(0);
                            areaLast++;
                        } else {
                            if (areaLast + 1 < areaBean.size()) {
                                dataBean = areaBean.get(areaLast + 1);
                                areaLast++;
                            } else {
                                if (areaBean.size() > 0)
                                    dataBean = areaBean.get(0);
                                areaLast = 0;
                            }
                        }
                        areaCnt = (int) sp.get("areaCnt", 1);
                        areaCnt += 1;
                        sp.put("areaCnt", areaCnt);
                        sp.put("areaLast", areaLast);
                    }
                } else {//地域
                    // Even launches mirror the odd branch, with the regional list first and the
                    // nationwide list as the fallback.
                    areaLast = (int) sp.get("areaLast", -1);
                    if (areaLast < 0) {
                        if (areaBean.size() > 0)
                            dataBean = areaBean.get(0);
                        areaLast++;
                    } else {
                        if (areaLast + 1 < areaBean.size()) {
                            dataBean = areaBean.get(areaLast + 1);
                            areaLast++;
                        } else {
                            if (areaBean.size() > 0)
                                dataBean = areaBean.get(0);
                            areaLast = 0;
                        }
                    }
                    // The shown count and last index are saved only for the list that actually
                    // supplied the ad.
                    if (dataBean != null) {
                        areaCnt = (int) sp.get("areaCnt", 1);
                        areaCnt += 1;
                        sp.put("areaCnt", areaCnt);
                        sp.put("areaLast", areaLast);
                    } else {//表示地域是空的, 取全国的

                        allLast = (int) sp.get("allLast", -1);
                        if (allLast < 0) {//表示刚进来什么都没运行过,没有缓存数据
                            if (allBean.size() > 0)
                                dataBean = allBean.get(0);
                            allLast++;
                        } else {
                            if (allLast + 1 < allBean.size()) {
                                dataBean = allBean.get(allLast + 1);
                                allLast++;
                            } else {
                                if (allBean.size() > 0)
                                    dataBean = allBean.get(0);
                                allLast = 0;
                            }
                        }

                        allCnt = (int) sp.get("allCnt", 1);
                        allCnt += 1;
                        sp.put("allCnt", allCnt);
                        sp.put("allLast", allLast);
                    }
                }
                // Both lists are empty, so there is nothing to show and the guide opens. This
                // return also skips the counter update below.
                if (dataBean == null) {
                    startActivity(GuideActivity.class);
                    finish();
                    return;
                }
                id = dataBean.getId();
                pid = dataBean.getPid();
                image = dataBean.getImage();
                url = dataBean.getUrl();
                action = dataBean.getAction();
                title = dataBean.getTitle();
                describe = dataBean.getDescribe();
            }
            // The counter wraps from 101 back to 1. Because 100 is even, the sequence 99, 100, 1
            // keeps strict odd/even alternation across the wrap.
            totalCnt += 1;
            if (totalCnt > 100) {
                totalCnt = 1;
            }
            sp.put("totalCnt", totalCnt);
            sp.commit();

            String APP_CACHE_DIRNAME = "/musicCache/advertising";
            String mAppCacheDir = Environment.getExternalStorageDirectory() + APP_CACHE_DIRNAME;
            // A cached image is looked up as "<id>.jpg_" under musicCache/advertising on external
            // storage. If the file exists it is loaded from disk; otherwise the network URL is
            // used, but only when image is not an empty string.
            File file = new File(mAppCacheDir + "/" + id + ".jpg_");
            if (!file.exists()) {
                if (!"".equals(image)) {
                    Picasso.get().load(image).noPlaceholder().priority(Picasso.Priority.NORMAL).into(iv_pic);
                }
            } else {
                Picasso.get().load(file).noPlaceholder().priority(Picasso.Priority.NORMAL).into(iv_pic);
            }

            appaction();
        }
    }

    /**
     * Posts an ActionBean as JSON with the ad id, action 4, type 2, and the user id read from
     * store 0 (default 0). The request is fire-and-forget: a failure is ignored.
     */
    private void appaction() {
        SPUtils sp = new SPUtils(this, 0);
        int uid = (int) sp.get("id", 0);
        ActionBean actionBean = new ActionBean();
        actionBean.setId(id);//广告Id
        actionBean.setAction(4);
        actionBean.setType(2);
        actionBean.setUid(uid);
        Gson gson = new Gson();
        String jsonString = gson.toJson(actionBean);
        HttpUtil.api().asyncJSONPost(AdvertisementActivity.this, "https://tuner.example/api/appaction", jsonString, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the response releases its connection, since the body is never read.
                response.close();
            }
        });
    }
}
