/*
 * A single-screen instrument tuner built on an Android activity that turns a stored reference
 * pitch into seven target frequencies and moves the selected string, the dashboard needle and the
 * hint text as each detected pitch arrives through display. The target table is chosen in init
 * from the launch mode. It is either fixed semitone offsets or offsets supplied by a serialized
 * tune bean. Audio capture runs on a worker thread that is started in onResume and joined in
 * onPause. When every string has been held in tune long enough, network calls award points, fetch
 * an optional advert, and report back through a main-looper Handler to a reward dialog.
 */
package ldq.musicguitartunerdome.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.zhy.autolayout.AutoLayoutActivity;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ldq.musicguitartunerdome.DashboardView1;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.Url;
import ldq.musicguitartunerdome.base.okhttp.HttpUtil;
import ldq.musicguitartunerdome.bean.ActionBean;
import ldq.musicguitartunerdome.bean.AdvertisementBean;
import ldq.musicguitartunerdome.bean.AdvertisementResult;
import ldq.musicguitartunerdome.bean.SearchResult;
import ldq.musicguitartunerdome.bean.TypeBean;
import ldq.musicguitartunerdome.bean.UserResult;
import ldq.musicguitartunerdome.custom.FlowRadioGroup;
import ldq.musicguitartunerdome.recording.AudioRecorder;
import ldq.musicguitartunerdome.uihelper.UIHelper;
import ldq.musicguitartunerdome.util.SPUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_main)
public class MainActivity extends AutoLayoutActivity implements View.OnClickListener, UIHelper, View.OnTouchListener {

    /**
     * The needle gauge; display feeds it the signed difference between the detected pitch and the
     * current target, in Hz.
     */
    private DashboardView1 mDashboardView1;
    /**
     * Worker thread that runs the recorder loop; it is recreated on every resume and joined on
     * every pause.
     */
    private Thread audioThread;

    @ViewInject(R.id.tv_tips)
    private TextView tipsTv;

    @ViewInject(R.id.tv_current_hz)
    private TextView currentHzTv;

    @ViewInject(R.id.tv_standard_value)
    private TextView standardValueTv;

    @ViewInject(R.id.tv_document)
    private TextView documentTv;

    @ViewInject(R.id.tv_document2)
    private TextView documentTv2;

    @ViewInject(R.id.radio1)
    private RadioButton radioButton1;

    @ViewInject(R.id.radio2)
    private RadioButton radioButton2;

    @ViewInject(R.id.radio3)
    private RadioButton radioButton3;

    @ViewInject(R.id.radio4)
    private RadioButton radioButton4;

    @ViewInject(R.id.radio5)
    private RadioButton radioButton5;

    @ViewInject(R.id.radio6)
    private RadioButton radioButton6;

    @ViewInject(R.id.radio7)
    private RadioButton radioButton7;

    @ViewInject(R.id.radio_auto)
    private RadioButton autoRadioButton;

    @ViewInject(R.id.tv_is_auto)
    private TextView isAutoTv;

    @ViewInject(R.id.ll_auto)
    private LinearLayout isAutoLayout;

    @ViewInject(R.id.tv_one)
    private TextView tv_one;

    @ViewInject(R.id.tv_two)
    private TextView tv_two;

    @ViewInject(R.id.tv_three)
    private TextView tv_three;

    @ViewInject(R.id.tv_four)
    private TextView tv_four;

    @ViewInject(R.id.tv_five)
    private TextView tv_five;

    @ViewInject(R.id.tv_six)
    private TextView tv_six;

    @ViewInject(R.id.tv_seven)
    private TextView tv_seven;
    @ViewInject(R.id.tv_title_header)
    private TextView titleTv;

    @ViewInject(R.id.iv_icon1)
    private ImageView ivicon1;

    @ViewInject(R.id.iv_icon2)
    private ImageView ivicon2;

    @ViewInject(R.id.iv_icon3)
    private ImageView ivicon3;

    @ViewInject(R.id.iv_icon4)
    private ImageView ivicon4;

    @ViewInject(R.id.iv_icon5)
    private ImageView ivicon5;

    @ViewInject(R.id.iv_icon6)
    private ImageView ivicon6;

    @ViewInject(R.id.iv_icon7)
    private ImageView ivicon7;
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;

    /**
     * Reload button; init makes it visible only in mode 0 when the launching intent carries reload
     * == 1.
     */
    @ViewInject(R.id.reload)
    private ImageView reload;
    /**
     * Preference store for the daily success date. It is created in display just before the
     * completion branch can open the dialog, and showMyDialog writes through it.
     */
    private SPUtils sp;
    private FlowRadioGroup radioGroup;
    /**
     * Reference-tone player for the last touched string; at most one instance is held, and the
     * previous one is released before a new one is created.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The reward dialog currently on screen, kept so that a new one can replace it and so that
     * onDestroy can close it.
     */
    private AlertDialog dialog;

    /**
     * Seven target frequencies in Hz, one per string, ordered from string one (index 0) to string
     * seven (index 6) and rounded to two decimals.
     */
    private double[] standardValues;
    /**
     * Six boundaries, each halfway between two adjacent targets; autoSelect uses them to pick the
     * nearest string.
     */
    private double[] midValues;
    /**
     * Tolerance in Hz; a reading counts as in tune only when it is strictly less than 0.5 Hz away
     * from the target.
     */
    private static final double ALLOW_DIFF_VALUE = 0.5d;
    /**
     * Index 0..6 of the string being tuned; it indexes standardValues and picks which isCalibrate
     * flag and icon apply.
     */
    private int currentNum;
    private String currentNumStr;
    /**
     * True while the tuner picks the string from the pitch itself; any touch on a string button
     * switches it to false.
     */
    private boolean isAuto;
    /**
     * Launch mode from the intent: 0 uses fixed offsets, 1 uses per-string offsets from the bean,
     * and 2 uses fixed offsets with string five one semitone higher. Only modes 0 and 2 count
     * calibrations.
     */
    private int mode = 0;
    /**
     * Per-string flags; once a flag is set, display returns early for that string, so its icon and
     * counter stay fixed until a reload clears them.
     */
    private boolean isCalibrate1, isCalibrate2, isCalibrate3, isCalibrate4, isCalibrate5, isCalibrate6, isCalibrate7;
    /**
     * Consecutive in-tolerance readings for the current string; any high or low reading, a touch
     * on a string, or reaching 10 sets it back to 0.
     */
    private int calibrateTimes = 0;
    /**
     * Last parsed reward response, written on the network callback thread and read by checkData on
     * the main thread.
     */
    private UserResult result;
    private AdvertisementResult aResult;
    /**
     * Reference pitch from the "setting" preferences (default 440). Every target scales linearly
     * with it, and reference tones play only when it is exactly 440.
     */
    private int progress1;
    /**
     * Becomes true only after updateAdaver accepts a non-empty advert list; until then the dialog
     * shows no advert.
     */
    private boolean hasAdver = false;
private SimpleDateFormat simpleDateFormat;
    /**
     * Captured once in onCreate, so "today" for the daily success-date check is the day the
     * activity was created.
     */
    private Date date;
/**
 * Random advert index chosen by updateAdaver, always within 0 to size - 1 of the fetched list.
 */
private  int num;
/**
 * Set by the reference tone's completion listener; in manual mode readings are counted only after
 * the tone for the touched string has finished.
 */
private  boolean isComplet=false;
/**
 * Guards against requesting the logged-in reward twice in one session; showMyDialog sets it and
 * the reload button clears it.
 */
private boolean isShowDialog=false;
/**
 * Set when the advert impression report gets a response, so showMyDialog reports the same
 * session's advert only once.
 */
private  boolean isShowAdaver=false;
private  int successTimes=1;
/**
 * Once set by the reload button, nothing in this class clears it again, so the completion reward
 * check in display stays skipped for the rest of the activity's life.
 */
private  boolean isReload=false;
    /**
     * The order of setup matters: injection first, then initData, which needs the dashboard and
     * sets progress1, then init, which derives the targets from progress1 and uses injected views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        StatusBarCompat.setStatusBarColor(this, this.getResources().getColor(R.color.nav_bg_color), true);
        x.view().inject(this);
        mDashboardView1 = (DashboardView1) findViewById(R.id.dashboard_view_1);
        mDashboardView1.setmHeaderText("Hz");
        initData();
        // Enables the native path of the recorder before onResume initializes and starts it.
        AudioRecorder.enableNdk();
        init();
        simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
        date=new Date(System.currentTimeMillis());
        // Keeps the screen on while tuning, because the recorder runs only between onResume and
        // onPause.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,

                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        radioGroup = (FlowRadioGroup) findViewById(R.id.radioGroup_flow);
        // Any change of the checked string, whether from a touch, from auto selection or from
        // code, resets the gauge and shows the new target with a neutral low hint. Unknown ids,
        // including the cleared state, fall back to string one.
        radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio1:
                        currentNum = 0;
                        currentNumStr = "一弦";
                        break;
                    case R.id.radio2:
                        currentNum = 1;
                        currentNumStr = "二弦";
                        break;
                    case R.id.radio3:
                        currentNum = 2;
                        currentNumStr = "三弦";
                        break;
                    case R.id.radio4:
                        currentNum = 3;
                        currentNumStr = "四弦";
                        break;
                    case R.id.radio5:
                        currentNum = 4;
                        currentNumStr = "五弦";
                        break;
                    case R.id.radio6:
                        currentNum = 5;
                        currentNumStr = "六弦";
                        break;
                    case R.id.radio7:
                        currentNum = 6;
                        currentNumStr = "七弦";
                        break;
                    default:
                        currentNum = 0;
                        currentNumStr = "一弦";
                        break;
                }
                // Zeroes the gauge scale; initData had set it to progress1.
                mDashboardView1.setStandardSize(0);
                standardValueTv.setText(standardValues[currentNum] + " Hz");
                currentHzTv.setText("0.00 Hz");
                tipsTv.setBackgroundColor(getResources().getColor(R.color.txt_bg_yellow));
                tipsTv.setText(currentNumStr + "  偏低");
            }
        });

        // Touches are observed before the group sees them so that a touch can switch to manual
        // mode and play the reference tone; see onTouch.
        radioButton1.setOnTouchListener(this);
        radioButton2.setOnTouchListener(this);
        radioButton3.setOnTouchListener(this);
        radioButton4.setOnTouchListener(this);
        radioButton5.setOnTouchListener(this);
        radioButton6.setOnTouchListener(this);
        radioButton7.setOnTouchListener(this);

        // The screen starts in auto mode with nothing checked, so the first detected pitch chooses
        // the string.
        setAuto(true);
        radioGroup.clearCheck();
        // The auto indicator is driven only through the surrounding layout's click handler and
        // setAuto, never by tapping the button itself.
        autoRadioButton.setClickable(false);
        isAutoLayout.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        reload.setOnClickListener(this);
        // Reports one use of this screen; addIntegral reports again after each reward request.
        operationCnt();
        getAdvertisement();
        // Login broadcasts reach this activity so that a user who logs in from the reward dialog
        // is awarded without having to tune again.
        IntentFilter intentFilter=new IntentFilter("jason.broadcast.action.login");
        // On Android 13 and later the receiver is registered as not exported; earlier versions
        // instead require the sender to hold the app's own login permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter, getPackageName() + ".permission.AUTH_LOGIN", null);
        }
    }
/**
 * An intent with type 1 requests the reward; a missing extra defaults to 0 and is ignored.
 */
BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        int type=intent.getIntExtra("type",0);
        if(1==type){
            addIntegral();
        }
    }
};
    /**
     * Builds standardValues and midValues from progress1 and the launch mode, and sets the titles
     * and string labels. It must run after initData.
     */
    public void init() {
        Intent it = getIntent();
        mode = it.getIntExtra("mode", 0);
        standardValues = new double[7];
        if (0 == mode) {
            int reloadFlag=getIntent().getIntExtra("reload",0);
            if(1==reloadFlag){
                reload.setVisibility(View.VISIBLE);
            }
            titleTv.setText("正调");
            // Worked example with progress1 = 440: 440 / 8.0 = 55, and 1.059463 to the power 3 is
            // about 1.189206, so 55 × 1.189206 = 65.406, which rounds half-up to 65.41 Hz. Each
            // further power multiplies by one semitone ratio.
            standardValues[0] = new BigDecimal((progress1 / 8.0) * Math.pow(1.059463, 3)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[1] = new BigDecimal((progress1 / 8.0) * Math.pow(1.059463, 5)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[2] = new BigDecimal((progress1 / 8.0) * Math.pow(1.059463, 8)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[3] = new BigDecimal((progress1 / 8.0) * Math.pow(1.059463, 10)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[4] = new BigDecimal((progress1 / 8.0) * Math.pow(1.059463, 12)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[5] = new BigDecimal((progress1 / 8.0) * Math.pow(1.059463, 15)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[6] = new BigDecimal((progress1 / 8.0) * Math.pow(1.059463, 17)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            Log.d("正调", "0:" + standardValues[0]);
            Log.d("正调", "1:" + standardValues[1]);
            Log.d("正调", "2:" + standardValues[2]);
            Log.d("正调", "3:" + standardValues[3]);
            Log.d("正调", "4:" + standardValues[4]);
            Log.d("正调", "5:" + standardValues[5]);
            Log.d("正调", "6:" + standardValues[6]);
            documentTv.setText(getResources().getString(R.string.tips_standard));
            documentTv2.setText(getResources().getString(R.string.tips_standard2));
        } else if (1 == mode) {
            // Mode 1 requires a serialized bean extra; every string entry must be present, because
            // its base, power and name are read without checks.
            SearchResult.DataBean bean = (SearchResult.DataBean) getIntent().getSerializableExtra("DataBean");
            titleTv.setText(bean.getName());
            // The tune and vote texts replace the default descriptions only when both the name and
            // the vote are non-null.
            if (null != bean.getName() && null != bean.getVote()) {
                documentTv.setText(bean.getTune());
                documentTv2.setText(bean.getVote());
            }

            // Here the divisor is the bean's base instead of 8. With progress1 = 440, base 8 and
            // power 3 this gives the same 65.41 Hz as mode 0.
            standardValues[0] = new BigDecimal(((double) progress1 / bean.getOneString().getBase()) * Math.pow(1.059463, bean.getOneString().getPower())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[1] = new BigDecimal(((double) progress1 / bean.getTwoString().getBase()) * Math.pow(1.059463, bean.getTwoString().getPower())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[2] = new BigDecimal(((double) progress1 / bean.getThreeString().getBase()) * Math.pow(1.059463, bean.getThreeString().getPower())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[3] = new BigDecimal(((double) progress1 / bean.getFourString().getBase()) * Math.pow(1.059463, bean.getFourString().getPower())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[4] = new BigDecimal(((double) progress1 / bean.getFiveString().getBase()) * Math.pow(1.059463, bean.getFiveString().getPower())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[5] = new BigDecimal(((double) progress1 / bean.getSixString().getBase()) * Math.pow(1.059463, bean.getSixString().getPower())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[6] = new BigDecimal(((double) progress1 / bean.getSevenString().getBase()) * Math.pow(1.059463, bean.getSevenString().getPower())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            Log.d("按曲目定弦", "0:" + standardValues[0]);
            Log.d("按曲目定弦", "1:" + standardValues[1]);
            Log.d("按曲目定弦", "2:" + standardValues[2]);
            Log.d("按曲目定弦", "3:" + standardValues[3]);
            Log.d("按曲目定弦", "4:" + standardValues[4]);
            Log.d("按曲目定弦", "5:" + standardValues[5]);
            Log.d("按曲目定弦", "6:" + standardValues[6]);
            tv_one.setText(bean.getOneString().getName());
            tv_two.setText(bean.getTwoString().getName());
            tv_three.setText(bean.getThreeString().getName());
            tv_four.setText(bean.getFourString().getName());
            tv_five.setText(bean.getFiveString().getName());
            tv_six.setText(bean.getSixString().getName());
            tv_seven.setText(bean.getSevenString().getName());
        } else if (2 == mode) {
            SearchResult.DataBean bean = (SearchResult.DataBean) getIntent().getSerializableExtra("DataBean");
            titleTv.setText(bean.getName());
            if (null != bean.getName() && null != bean.getVote()) {
                documentTv.setText(bean.getTune());
                documentTv2.setText(bean.getVote());
            }

            // This is the same table as mode 0 except that string five uses power 13 instead of
            // 12, one semitone higher.
            standardValues[0] = new BigDecimal((progress1 / 8.0) * Math.pow(1.059463, 3)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[1] = new BigDecimal((progress1 / 8.0) * Math.pow(1.059463, 5)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[2] = new BigDecimal((progress1 / 8.0) * Math.pow(1.059463, 8)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[3] = new BigDecimal((progress1 / 8.0) * Math.pow(1.059463, 10)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[4] = new BigDecimal((progress1 / 8.0) * Math.pow(1.059463, 13)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[5] = new BigDecimal((progress1 / 8.0) * Math.pow(1.059463, 15)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            standardValues[6] = new BigDecimal((progress1 / 8.0) * Math.pow(1.059463, 17)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

            tv_one.setText(bean.getOneString().getName());
            tv_two.setText(bean.getTwoString().getName());
            tv_three.setText(bean.getThreeString().getName());
            tv_four.setText(bean.getFourString().getName());
            tv_five.setText(bean.getFiveString().getName());
            tv_six.setText(bean.getSixString().getName());
            tv_seven.setText(bean.getSevenString().getName());
        }
        // The midpoints rely on the targets rising from string one to string seven; autoSelect
        // assumes that order.
        midValues = new double[6];
        for (int i = 0; i < 6; i++) {
            // Example with 440: (65.41 + 73.42) / 2 = 69.415 is the boundary between string one
            // and string two.
            midValues[i] = standardValues[i] + (standardValues[i + 1] - standardValues[i]) / 2;
        }
    }

    /**
     * Reads the saved reference pitch and hands it to the gauge; it must run before init.
     */
    private void initData() {
        progress1 = getSharedPreferences("setting", MODE_PRIVATE)
                .getInt("progress1", 440);
        mDashboardView1.setStandardSize(progress1);
    }

    /**
     * Handles the back arrow, the reload button and the auto/manual toggle.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                setStatus();
                break;
            }
            // Reload clears every calibration flag and icon and the dialog and advert guards so
            // that all seven strings can be tuned again. isReload stays true afterwards.
            case R.id.reload:{
                isReload=true;
                isShowDialog=false;
                isComplet=false;
                isShowAdaver=false;
                isCalibrate1 = false;
                isCalibrate2 = false;
                isCalibrate3 = false;
                isCalibrate4 = false;
                isCalibrate5 = false;
                isCalibrate6 = false;
                isCalibrate7 = false;
                ivicon1.setVisibility(View.INVISIBLE);
                ivicon2.setVisibility(View.INVISIBLE);
                ivicon3.setVisibility(View.INVISIBLE);
                ivicon4.setVisibility(View.INVISIBLE);
                ivicon5.setVisibility(View.INVISIBLE);
                ivicon6.setVisibility(View.INVISIBLE);
                ivicon7.setVisibility(View.INVISIBLE);
                break;
            }
            case R.id.ll_auto: {
                radioGroup.clearCheck();
                // Switching to manual selects string one, which fires the group listener;
                // switching back to auto leaves nothing checked until the next pitch.
                if (autoRadioButton.isChecked()) {
                    setAuto(false);
                    radioButton1.setChecked(true);
                } else {
                    setAuto(true);
                }
                break;
            }
        }
    }

    /**
     * Receives each detected pitch (pitcha, in Hz); the other parameters are unused here. All UI
     * work is posted to the main thread, while only the log line runs on the caller's thread.
     */
    @Override
    public void display(final String name, double frequencyDifference, final double pitcha, int delay, int bufferSize) {
        Log.d("pitcha", "standardValues[0] - 10:" + (standardValues[0] - 10) + "     pitcha:" + pitcha + "     standardValues[6] + 10:" + (standardValues[6] + 10));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pitches more than 10 Hz outside the whole table are ignored completely, so the
                // gauge, text and counters keep their last state.
                if (standardValues[0] - 10 < pitcha && pitcha < standardValues[6] + 10) {
                    if (isAuto) {
                        // In auto mode, pitches just below string one or just above string seven
                        // clamp to those strings; anything between uses the nearest-string search.
                        if (pitcha < standardValues[0]) {
                            radioButton1.setChecked(true);
                        } else if (pitcha > standardValues[6]) {
                            radioButton7.setChecked(true);
                        } else {
                            switch (autoSelect(pitcha)) {
                                case 0:
                                    radioButton1.setChecked(true);
                                    break;
                                case 1:
                                    radioButton2.setChecked(true);
                                    break;
                                case 2:
                                    radioButton3.setChecked(true);
                                    break;
                                case 3:
                                    radioButton4.setChecked(true);
                                    break;
                                case 4:
                                    radioButton5.setChecked(true);
                                    break;
                                case 5:
                                    radioButton6.setChecked(true);
                                    break;
                                case 6:
                                    radioButton7.setChecked(true);
                                    break;
                            }
                        }

                    }
                    // The gauge and the in-tune test always use the current string, which auto
                    // mode may have just changed through the group listener.
                    mDashboardView1.setRealTimeValue(pitcha - standardValues[currentNum]);
                    currentHzTv.setText(String.format("%.2f", pitcha) + " Hz");

                    // Example: with a target of 65.41, a reading of 65.80 differs by 0.39 and is
                    // in tune, while 66.00 differs by 0.59 and is reported as high.
                    if (Math.abs(pitcha - standardValues[currentNum]) < ALLOW_DIFF_VALUE) {
                        tipsTv.setBackgroundColor(getResources().getColor(R.color.txt_bg_green));
                        tipsTv.setText(currentNumStr + "  标准");

                        // Only modes 0 and 2 track completion; in mode 1 an in-tune reading
                        // updates just the hint.
                        if (0 == mode || 2 == mode) {
                            // If the current string is already marked, the reading is dropped
                            // here, so the completion check below runs only while a string is
                            // still being counted.
                            if (0 == currentNum) {
                                if (isCalibrate1){
                                    return;
                                }
                            } else if (1 == currentNum) {
                                if (isCalibrate2){
                                    return;
                                }
                            } else if (2 == currentNum) {
                                if (isCalibrate3){
                                    return;
                                }
                            } else if (3 == currentNum) {
                                if (isCalibrate4){
                                    return;
                                }
                            } else if (4 == currentNum) {
                                if (isCalibrate5){
                                    return;
                                }
                            } else if (5 == currentNum) {
                                if (isCalibrate6){
                                    return;
                                }
                            }else if (6 == currentNum) {
                                if (isCalibrate7){
                                    return;
                                }
                            }
                           if(isComplet||isAuto) {/*参考音播放完毕或自动模式时才统计校准次数*/
                            // An in-tune reading that arrives while the tone is unfinished in
                            // manual mode neither increments nor resets the counter.
                            calibrateTimes++;
                            // Ten consecutive in-tune readings mark the current string and show
                            // its tick icon; the counter then restarts for the next string.
                            if (calibrateTimes >= 10) {
                                if (0 == currentNum) {
                                    isCalibrate1 = true;
                                    ivicon1.setVisibility(View.VISIBLE);
                                } else if (1 == currentNum) {
                                    isCalibrate2 = true;
                                    ivicon2.setVisibility(View.VISIBLE);
                                } else if (2 == currentNum) {
                                    isCalibrate3 = true;
                                    ivicon3.setVisibility(View.VISIBLE);
                                } else if (3 == currentNum) {
                                    isCalibrate4 = true;
                                    ivicon4.setVisibility(View.VISIBLE);
                                } else if (4 == currentNum) {
                                    isCalibrate5 = true;
                                    ivicon5.setVisibility(View.VISIBLE);
                                } else if (5 == currentNum) {
                                    isCalibrate6 = true;
                                    ivicon6.setVisibility(View.VISIBLE);
                                }else if (6 == currentNum) {
                                    isCalibrate7 = true;
                                    ivicon7.setVisibility(View.VISIBLE);
                                }
                                calibrateTimes = 0;
                            }
                            // The full-set check can succeed only on the reading that marks the
                            // seventh string, because readings on already-marked strings return
                            // earlier. It therefore runs once per completion.
                            if (!isReload) {
                                if (isCalibrate1 && isCalibrate2 && isCalibrate3 && isCalibrate4
                                        && isCalibrate5 && isCalibrate6 && isCalibrate7) {
                                    sp=new SPUtils(MainActivity.this,2);
                                    // A user who is not logged in gets the login variant of the
                                    // dialog right away and no network call; a logged-in user gets
                                    // addIntegral, whose result opens the dialog.
                                    if(!isLogin()) {
                                        showMyDialog(false);
                                    }else if(!isShowDialog){
                                        String successDate= (String) sp.get("success_date","");
                                        // With no stored success date the reward is requested
                                        // immediately.
                                        if(("").equals(successDate)){
                                            addIntegral();
                                        }else{
                                            try {
                                                // Both dates are parsed from the same yyyy-MM-dd
                                                // format, so the time comparison compares calendar
                                                // days; an unparseable stored value skips the
                                                // reward.
                                                Date d=simpleDateFormat.parse(successDate);
                                               Date cd= simpleDateFormat.parse(simpleDateFormat.format(date));
                                                if(d.getTime()!=cd.getTime()){
                                                    addIntegral();
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                        }

                                    }
                                }
                            }
                           }
                        }
                    } else if (pitcha > standardValues[currentNum]) {
                        // Any out-of-tolerance reading breaks the streak of consecutive in-tune
                        // readings.
                        tipsTv.setBackgroundColor(getResources().getColor(R.color.txt_bg_red));
                        tipsTv.setText(currentNumStr + "  偏高");
                        calibrateTimes = 0;
                    } else {
                        tipsTv.setBackgroundColor(getResources().getColor(R.color.txt_bg_yellow));
                        tipsTv.setText(currentNumStr + "  偏低");
                        calibrateTimes = 0;
                    }
                }
            }
        });
    }

    /**
     * Requests the reward. The response is stored in result and routed to checkData through the
     * handler with what = 2, and a usage count is sent afterwards.
     */
    private void addIntegral() {
        JSONObject object = null;
        try {
            // org.json parses single-quoted keys leniently, so this builds the body {"type":2}.
            object = new JSONObject("{'type': 2}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Gson gson = new Gson();
        // One Message per request; only one of the two callbacks sends it, so it is never queued
        // twice.
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(MainActivity.this, "https://api.example/user/useraction", object.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = Url.ERROR_INFO;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsondata = response.body().string();// 返回给我们的json数据
                try {
                    // A body that Gson cannot parse only prints the stack trace, so no dialog
                    // appears and result keeps its previous value.
                    result = gson.fromJson(jsondata, UserResult.class);
                    message.what = 2;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Runs as soon as the request has been queued and does not wait for the reward response.
        operationCnt();
    }

    /**
     * Logged in means a non-empty token in preference store 0.
     */
    public Boolean isLogin() {
        SPUtils sp=new SPUtils(this,0);
        String token = (String) sp.get("token", "");
        return !("").equals(token);
    }
/**
 * Created on the main thread, so messages sent from network callbacks are handled on the main
 * looper. what 1 applies an advert result, what 2 applies a reward result, and any other value is
 * ignored.
 */
Handler handler=new Handler(){
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                updateAdaver();
                break;
            }
            case 2: {
                checkData();
                break;
            }
            default:{
                break;
            }
        }
    }
};

    /**
     * Shows the reward dialog: the logged-in variant shows the returned count, and the other
     * variant shows a login button and a placeholder count. It then records today's date.
     */
    private void showMyDialog(boolean hasLogin) {
// Set first so that further in-tune completions do not request the reward again in this session.
isShowDialog=true;
        AlertDialog.Builder customizeDialog = new AlertDialog.Builder(MainActivity.this);
        View view = getLayoutInflater().inflate(R.layout.dialog_reward_view, null);
        RelativeLayout topLayout = (RelativeLayout) view.findViewById(R.id.rl_top);
        TextView textView = (TextView) view.findViewById(R.id.tv_times);
        ImageView iv_login_btn = (ImageView) view.findViewById(R.id.iv_login_btn);
        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
        ImageView iv_adver = (ImageView) view.findViewById(R.id.iv_adver);
        if (hasLogin) {
            iv_login_btn.setVisibility(View.GONE);
            topLayout.setBackground(getResources().getDrawable(R.mipmap.dialog_reward_login));
            textView.setText(String.format(getResources().getString(R.string.success_times),String.valueOf(successTimes)));
        } else {
            topLayout.setBackground(getResources().getDrawable(R.mipmap.dialog_reward));
            textView.setText(String.format(getResources().getString(R.string.success_times),"xxx"));
        }
        // The advert is added only if the advert request has already succeeded; num was chosen
        // once, so every dialog shows the same advert.
        if (hasAdver) {
            Picasso.get().load(aResult.getData().get(num).getImage()).placeholder(R.mipmap.activity_default_pic).error(R.mipmap.activity_default_pic).into(iv_adver);
            iv_adver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, CommonDetailaActivity.class).putExtra("flag", 5).putExtra("id", aResult.getData().get(num).getId()).putExtra("adUrl", aResult.getData().get(num).getUrl()).putExtra("thumbnail", aResult.getData().get(num).getImage()));
                }
            });
            // The impression is reported until a report gets a response, which sets isShowAdaver.
            if(!isShowAdaver) {
                appaction(aResult.getData().get(num).getId());
            }
        }
        customizeDialog.setView(view);
        customizeDialog.setCancelable(true);
        // Any earlier dialog is dismissed so that only one reward dialog is on screen.
        if (null != dialog) {
            dialog.dismiss();
        }
        dialog = customizeDialog.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Back still cancels the dialog because it is cancelable, but touches outside it do not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The login button opens the login screen only when no token is stored; a successful login
        // is expected to come back through the login broadcast.
        iv_login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if(!isLogin()){
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
            }
        });
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != dialog) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            }
        });
        // Stores today's date in yyyy-MM-dd form, which makes display skip the reward for the rest
        // of that day.
        sp.put("success_date",simpleDateFormat.format(date));
            sp.commit();

    }

    /**
     * Keeps the label, the isAuto flag and the indicator button in step; onClick and onTouch
     * change the mode only through this method.
     */
    private void setAuto(boolean flag) {
        if (flag) {
            isAutoTv.setText("自动");
        } else {
            isAutoTv.setText("手动");
        }
        isAuto = flag;
        autoRadioButton.setChecked(isAuto);
    }

    /**
     * Finds the nearest string by sorting the six midpoints together with the value; the value's
     * position equals the number of midpoints below it, which is the string index.
     */
    private int autoSelect(double value) {
        int index = 0;
        double[] values = new double[7];
        // Slots 0..5 take the midpoints and slot 6 takes the value; the array's size of 7 allows
        // at most index 6.
        System.arraycopy(midValues, 0, values, 0, midValues.length);
        values[6] = value;
        Arrays.sort(values);
        // Example: value 70 with boundaries 69.415, 77.xx and so on sorts to position 1, so string
        // two is chosen. A value equal to a midpoint matches the first equal entry and picks the
        // lower string.
        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The recorder is started on every resume, so tuning stops whenever the screen is not in the
     * foreground.
     */
    @Override
    protected void onResume() {
        startHook();
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        // Stops the recorder and waits for its thread before the activity pauses.
        endHook();
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void endHook() {

        // deinit comes before join; the join then blocks the main thread until AudioRecorder.run
        // has returned on the worker.
        AudioRecorder.deinit();
        try {
            audioThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * The activity passes itself both as the context and as the UIHelper whose display method
     * receives pitches, before the capture loop starts.
     */
    private void startHook() {
        AudioRecorder.init(this, this);
        launchPitcha();
    }

    private void launchPitcha() {
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker runs at the default thread priority while it runs the recorder loop.
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                AudioRecorder.run();
            }
        });

        audioThread.start();
    }

    /**
     * Runs on release of a string button: it switches to manual mode, selects that string and, in
     * modes 0 and 2 at a 440 reference, plays that string's reference tone.
     */
    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
                setAuto(false);
                // Any tone still held is released before the selection changes, so an unfinished
                // tone cannot mark the new string as complete.
                if (null != mediaPlayer) {
                    mediaPlayer.release();
                }
                // A new string starts uncounted and with its tone unfinished.
                isComplet = false;
                calibrateTimes = 0;
                switch (view.getId()) {
                    case R.id.radio1:
                        currentNum = 0;
                        currentNumStr = "一弦";
                        // Bundled tones exist only for the 440 reference and the fixed tables;
                        // mode 1 and other references play nothing. In manual mode isComplet then
                        // stays false, and in-tune readings are never counted.
                        if (1 != mode && 440 == progress1) {
                            if (null != mediaPlayer) {
                                mediaPlayer.release();
                            }
                            mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.normal_tone1c);
                        }
                        break;
                    case R.id.radio2:
                        currentNum = 1;
                        currentNumStr = "二弦";
                        if (1 != mode && 440 == progress1) {
                            if (null != mediaPlayer) {
                                mediaPlayer.release();
                            }
                            mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.normal_tone2d);
                        }
                        break;
                    case R.id.radio3:
                        currentNum = 2;
                        currentNumStr = "三弦";
                        if (1 != mode && 440 == progress1) {
                            if (null != mediaPlayer) {
                                mediaPlayer.release();
                            }
                            mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.normal_tone3f);
                        }
                        break;
                    case R.id.radio4:
                        currentNum = 3;
                        currentNumStr = "四弦";
                        if (1 != mode && 440 == progress1) {
                            if (null != mediaPlayer) {
                                mediaPlayer.release();
                            }
                            mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.normal_tone4g);
                        }
                        break;
                    case R.id.radio5:
                        currentNum = 4;
                        currentNumStr = "五弦";
                        if (1 != mode && 440 == progress1) {
                            if (null != mediaPlayer) {
                                mediaPlayer.release();
                            }
                            // Mode 2 raises string five by a semitone, so a separate tone resource
                            // is used for it.
                            if (2 == mode) {
                                mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.tight_tone5b);
                            } else {
                                mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.normal_tone5a);
                            }
                        }
                        break;
                    case R.id.radio6:
                        currentNum = 5;
                        currentNumStr = "六弦";
                        if (1 != mode && 440 == progress1) {
                            if (null != mediaPlayer) {
                                mediaPlayer.release();
                            }
                            mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.normal_tone6c);
                        }
                        break;
                    case R.id.radio7:
                        currentNum = 6;
                        currentNumStr = "七弦";
                        if (1 != mode && 440 == progress1) {
                            if (null != mediaPlayer) {
                                mediaPlayer.release();
                            }
                            mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.normal_tone7d);
                        }
                        break;

                }
                // The completion listener is attached right after start; isComplet becomes true
                // only when the tone has finished playing.
                if (1 != mode && 440 == progress1 ) {
                    if (null != mediaPlayer) {
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                isComplet=true;
                            }
                        });
                    }
                }
                break;
                default:break;
        }
        // Returning false lets the radio button handle the touch as well, so it becomes checked
        // and the group listener updates the target.
        return false;
    }

    /**
     * Releases the tone, closes the dialog, drops queued network results so they are not handled
     * after destruction, and unregisters the login receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(null!=mediaPlayer){
            mediaPlayer.release();
        }
        if(null!=dialog){
            dialog.dismiss();
            dialog.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Applies a reward response on the main thread.
     */
    private void checkData() {
        if (result != null) {
            // Success requires error code 0 together with the message "ok"; the stored user is
            // then updated and the returned count is shown in the logged-in dialog.
            if (result.getError_code() == 0 && "ok".equals(result.getError_msg())) {
                new SPUtils(MainActivity.this, 0).updateUser(result,1);
                successTimes=result.getData().getCount();
                showMyDialog(true);
            }else{
                if(null!=dialog){
                    dialog.dismiss();
                }
                Toast.makeText(this,result.getError_msg(),Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Requests the first page of up to 8 adverts whose type is 2 and that are enabled; the result
     * reaches updateAdaver through the handler with what = 1.
     */
    private void getAdvertisement() {
        AdvertisementBean bean = new AdvertisementBean();
        bean.setPage(1);
        bean.setRow(8);
        AdvertisementBean.KeyArrBean b = new AdvertisementBean.KeyArrBean();
        // Each filter pairs a keyword with a placeholder and a separate value for the server to
        // bind.
        b.setKeyword(" type = ?");
        b.setValue("2");
        AdvertisementBean.KeyArrBean b1 = new AdvertisementBean.KeyArrBean();
        b1.setKeyword(" enable = ?");
        b1.setValue("1");
        List<AdvertisementBean.KeyArrBean> list = new ArrayList<>();
        list.add(b);
        list.add(b1);
        bean.setKey_arr(list);
        final Gson gson = new Gson();
        String jsonStr = gson.toJson(bean);
        final Message message = new Message();
        HttpUtil.api().asyncJSONPost(MainActivity.this, "https://api.example/api/list/advertisings", jsonStr, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsondata = response.body().string();// 返回给我们的json数据
                try {
                    aResult = gson.fromJson(jsondata, AdvertisementResult.class);
                    message.what = 1;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Accepts only a successful non-empty list and picks one advert at random for this session.
     */
    private void updateAdaver() {
        if (null != aResult && aResult.getError_code() == 0 && "ok".equals(aResult.getError_msg()) && !aResult.getData().isEmpty()) {
            // Example: with 8 adverts, Math.random() × 8 gives a value from 0 up to but not
            // including 8, which the cast truncates to an index from 0 to 7.
            num = (int) (Math.random() * (aResult.getData().size()));
            hasAdver = true;
        }
    }
    /**
     * Sends a type-2 usage count; the response is only logged, and failures are ignored.
     */
    private void operationCnt() {
        TypeBean bean=new TypeBean();
        bean.setType(2);
        String jsonStr=new Gson().toJson(bean);
        HttpUtil.api().asyncJSONPost(MainActivity.this, "https://api.example/user/operationcounts", jsonStr, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsondata = response.body().string();// 返回给我们的json数据
               Log.d("MainActivity:",jsondata);
            }
        });
    }

    /**
     * Reports an advert impression (action 4, type 2) with the stored user id, or 0 when none is
     * stored.
     */
    private void appaction(int id) {
        int uid=(int)new SPUtils(MainActivity.this,0).get("id",0);
        ActionBean bean=new ActionBean();
        bean.setId(id);
        bean.setAction(4);
        bean.setType(2);
        bean.setUid(uid);
        String jsonData=new Gson().toJson(bean);
        HttpUtil.api().asyncJSONPost(this, "https://api.example/api/appaction", jsonData, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsondata = response.body().string();// 返回给我们的json数据
                Log.d("AdvertisementActivity:",jsondata);
                 // Set in the response callback, so a failed report leaves it false and the next
                 // dialog reports again.
                 isShowAdaver=true;
            }
        });
    }

    /**
     * The hardware back key goes through setStatus so the caller always gets result code 1.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            setStatus();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }
/**
 * Returns result code 1 with an empty intent to the caller and closes the screen; both the back
 * arrow and the back key use it.
 */
private  void setStatus(){
    Intent it=new Intent();
    setResult(1,it);
    finish();
}
}
