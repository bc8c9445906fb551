/*
 * Lists tutorial entries filtered by a count from 1 to 12 chosen with twelve radio buttons, shown
 * in a grid through FingeringAdapter. The activity fills in the layout, view and event hooks of
 * BaseActivity; initEvent labels the buttons, wires clicks and loads count 1. getStrokeList posts
 * a JSON query, and the OkHttp callbacks pass the parsed reply or an error text to the main-thread
 * handler. The stroke field holds the current count: it stops repeat requests for the same count
 * and lets the handler drop replies for an older one. checkData pushes the list into the adapter
 * only when the reply reports success.
 */
package ldq.musicguitartunerdome.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.adapter.FingeringAdapter;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.CommonBean;
import ldq.musicguitartunerdome.bean.FingeringResult;
import ldq.musicguitartunerdome.custom.ShareDialog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 指法教程
 */
public class FingeringActivity extends BaseActivity {
    private ImageView iv_share;
    private ImageView ivBack;

    private RadioButton radioBtn1;
    private RadioButton radioBtn2;
    private RadioButton radioBtn3;
    private RadioButton radioBtn4;
    private RadioButton radioBtn5;
    private RadioButton radioBtn6;
    private RadioButton radioBtn7;
    private RadioButton radioBtn8;
    private RadioButton radioBtn9;
    private RadioButton radioBtn10;
    private RadioButton radioBtn11;
    private RadioButton radioBtn12;

    private GridView gvStroke;

    private FingeringResult result;
    /**
     * Count last requested; 0 means none yet, so the first request for count 1 goes through.
     */
    private int stroke = 0;

    private FingeringAdapter adapter;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_fingering;
    }

    @Override
    public void initSetting() {
        setStatusBar();
    }

    @Override
    public void initView() {
        iv_share = (ImageView) findViewById(R.id.iv_share);
        ivBack = (ImageView) findViewById(R.id.iv_back);

        radioBtn1 = (RadioButton) findViewById(R.id.radio1);
        radioBtn2 = (RadioButton) findViewById(R.id.radio2);
        radioBtn3 = (RadioButton) findViewById(R.id.radio3);
        radioBtn4 = (RadioButton) findViewById(R.id.radio4);
        radioBtn5 = (RadioButton) findViewById(R.id.radio5);
        radioBtn6 = (RadioButton) findViewById(R.id.radio6);
        radioBtn7 = (RadioButton) findViewById(R.id.radio7);
        radioBtn8 = (RadioButton) findViewById(R.id.radio8);
        radioBtn9 = (RadioButton) findViewById(R.id.radio9);
        radioBtn10 = (RadioButton) findViewById(R.id.radio10);
        radioBtn11 = (RadioButton) findViewById(R.id.radio11);
        radioBtn12 = (RadioButton) findViewById(R.id.radio12);

        gvStroke=(GridView) findViewById(R.id.gv_stroke);
        result = new FingeringResult();
        // The grid starts with the data of an empty FingeringResult until the first successful
        // reply replaces it.
        adapter = new FingeringAdapter(this, result.getData());
        gvStroke.setAdapter(adapter);

    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_share:
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.getShareImage(4, 0);
                break;
            case R.id.radio1:
                getStrokeList(1);
                break;
            case R.id.radio2:
                getStrokeList(2);
                break;
            case R.id.radio3:
                getStrokeList(3);
                break;
            case R.id.radio4:
                getStrokeList(4);
                break;
            case R.id.radio5:
                getStrokeList(5);
                break;
            case R.id.radio6:
                getStrokeList(6);
                break;
            case R.id.radio7:
                getStrokeList(7);
                break;
            case R.id.radio8:
                getStrokeList(8);
                break;
            case R.id.radio9:
                getStrokeList(9);
                break;
            case R.id.radio10:
                getStrokeList(10);
                break;
            case R.id.radio11:
                getStrokeList(11);
                break;
            case R.id.radio12:
                getStrokeList(12);
                break;
        }
    }


    @Override
    public void initEvent() {

        radioBtn1.setText("1画");
        radioBtn2.setText("2画");
        radioBtn3.setText("3画");
        radioBtn4.setText("4画");
        radioBtn5.setText("5画");
        radioBtn6.setText("6画");
        radioBtn7.setText("7画");
        radioBtn8.setText("8画");
        radioBtn9.setText("9画");
        radioBtn10.setText("10画");
        radioBtn11.setText("11画");
        // The last button covers counts of 12 and above, yet it still sends 12 as the value.
        radioBtn12.setText("12画以上");


        iv_share.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        radioBtn1.setOnClickListener(this);
        radioBtn2.setOnClickListener(this);
        radioBtn3.setOnClickListener(this);
        radioBtn4.setOnClickListener(this);
        radioBtn5.setOnClickListener(this);
        radioBtn6.setOnClickListener(this);
        radioBtn7.setOnClickListener(this);
        radioBtn8.setOnClickListener(this);
        radioBtn9.setOnClickListener(this);
        radioBtn10.setOnClickListener(this);
        radioBtn11.setOnClickListener(this);
        radioBtn12.setOnClickListener(this);



        // Shows count 1 on first display; stroke is still 0, so the request is not skipped.
        radioBtn1.setChecked(true);
        getStrokeList(1);

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getStrokeList(final int num) {

        // Tapping the count already selected sends nothing, even if its last request failed.
        if (this.stroke == num) {
            return;
        }
        this.stroke = num;

        // Asks for page 1 with up to 1000 rows, filtered on class equal to the chosen count.
        final CommonBean commonBean = new CommonBean();
        commonBean.setPage(1);
        commonBean.setRow(1000);
        List<CommonBean.KeyArrBean> keyArrBeans = new ArrayList<>();
        CommonBean.KeyArrBean keyArrBean = new CommonBean.KeyArrBean();
        keyArrBean.setKeyword("class= ?");
        keyArrBean.setValue(String.valueOf(num));
        keyArrBeans.add(keyArrBean);
        commonBean.setKey_arr(keyArrBeans);
        final Gson gson = new Gson();
        String commonJson = gson.toJson(commonBean);

        // One Message per request, filled and sent by whichever callback runs.
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(this, "https://service.example/api/list/tutorials", commonJson, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // what 3 means the request failed, with the error text to show. what 1 carries
                // the reply and, in arg1, its stroke count.
                message.what = Url.ERROR_INFO;
                message.obj =e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on the OkHttp callback thread; the reply goes to the main thread, which
                // makes it result for checkData.
                String body = response.body().string();
                try {
                    // A body that is not valid JSON for FingeringResult lands in the catch and is
                    // reported like a network failure.
                    message.obj = gson.fromJson(body, FingeringResult.class);
                    // Tags the reply with the count it was requested for, so the handler can
                    // compare it with the current selection.
                    message.arg1 = num;
                    message.what = 1;
                    handler.sendMessage(message);

                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = Url.ERROR_INFO;
                    message.obj = e.getMessage();
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Created during construction on the main thread, so it is bound to that thread's looper and
     * its messages are handled there.
     */
    Handler handler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // a late reply for a count no longer selected is dropped
                    if (msg.arg1 == stroke) {
                        result = (FingeringResult) msg.obj;
                        checkData();
                    }
                    break;
                case Url.ERROR_INFO:
                    showToast((String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Replies with a non-zero error code or a message other than "ok" change nothing; the grid
     * keeps its previous list.
     */
    private void checkData() {

        if (null != result && result.getError_code() == 0 && "ok".equals(result.getError_msg())) {
            adapter.setList(result.getData());
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages so a late reply does not update an activity that is gone.
        handler.removeCallbacksAndMessages(null);
    }

    protected void setStatusBar() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color), true);
    }
}
