/*
 * Runs a tuning screen for a seven-string tune. It takes a reference frequency and a per-string
 * base and power from the launching intent and computes a target frequency for each string. It
 * then compares live pitch readings with the target of the selected string. In onResume it
 * initialises AudioRecorder with this activity as its UIHelper and runs it on a background thread;
 * each reading reaches display, which handles it on the UI thread. In auto mode the string is
 * picked from the pitch using midpoints between neighbouring targets, while touching a string's
 * radio button switches to manual mode. A dashboard shows the offset from the target, a tip shows
 * low, standard or high, and ten in-tolerance readings with no off-target reading between them
 * mark a string as tuned. onPause stops recording and joins the thread.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.zhy.autolayout.AutoLayoutActivity;

import java.math.BigDecimal;
import java.util.Arrays;

import ldq.musicguitartunerdome.DashboardGenlianView1;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.bean.SearchResult;
import ldq.musicguitartunerdome.custom.FlowRadioGroup;
import ldq.musicguitartunerdome.recording.AudioRecorder;
import ldq.musicguitartunerdome.uihelper.UIHelper;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_genlian)
public class GenlianActivity extends AutoLayoutActivity implements View.OnClickListener, UIHelper,View.OnTouchListener {
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.tv_title_header)
    private TextView titleTv;
    @ViewInject(R.id.tv_describe)
    private TextView tv_describe;
    @ViewInject(R.id.tv_document)
    private TextView documentTv;
    @ViewInject(R.id.tv_document2)
    private TextView documentTv2;
    @ViewInject(R.id.tv_current_hz)
    private TextView currentHzTv;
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

    @ViewInject(R.id.iv_btn_genlian)
    private ImageView ivBtnGenlian;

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
    @ViewInject(R.id.tv_tips)
    private TextView tipsTv;
    @ViewInject(R.id.ll_auto)
    private LinearLayout isAutoLayout;
    @ViewInject(R.id.radio_auto)
    private RadioButton autoRadioButton;
    @ViewInject(R.id.tv_is_auto)
    private TextView isAutoTv;

    /**
     * The group is looked up with findViewById in onCreate rather than injected; its
     * checked-change listener is what moves currentNum when auto mode checks a button.
     */
    private FlowRadioGroup radioGroup;
    private DashboardGenlianView1 mDashboardView1;

    private int progress1;
    /**
     * Target frequency of each string in Hz, index 0 to 6, rounded to two decimals by init.
     */
    private double[] standardValues;
    /**
     * Six midpoints, one between each pair of neighbouring targets; autoSelect ranks a pitch
     * against them.
     */
    private double[] midValues;
    /**
     * Tolerance in Hz: a reading counts as in tune when it is less than this far from the target
     * on either side.
     */
    private static final double ALLOW_DIFF_VALUE = 0.5;
    private String videoURL;
    /**
     * Index into standardValues of the string being tuned, kept in step with currentNumStr, the
     * label shown in the tip.
     */
    private int currentNum;
    /**
     * Counter of in-tolerance readings toward marking the current string; any off-target reading
     * or a manual string touch resets it to zero.
     */
    private int calibrateTimes = 0;
    private String currentNumStr;

    /**
     * Per-string tuned flags; once set, display stops counting for that string, and no shown code
     * clears them.
     */
    private boolean isCalibrate1, isCalibrate2, isCalibrate3, isCalibrate4, isCalibrate5, isCalibrate6,
            isCalibrate7;
    /**
     * Together with isAuto this gates the counting in display; in the shown code it is only ever
     * set to false.
     */
    private boolean isComplet = false;
    private boolean isAuto;
    /**
     * Recreated by launchPitcha on every resume and joined by endHook on every pause.
     */
    private Thread audioThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Umeng push startup call, made for each creation of this activity.
        PushAgent.getInstance(this).onAppStart();

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color), true);

        x.view().inject(this);

        mDashboardView1 = (DashboardGenlianView1) findViewById(R.id.dashboard_view_1);
        mDashboardView1.setmHeaderText("Hz");
        // The reference frequency arrives as a string extra; parseInt throws if it is missing or
        // not an integer. It must be set before init, which uses it in every target.
        progress1 = Integer.parseInt(getIntent().getStringExtra("standardValue"));
        mDashboardView1.setStandardSize(progress1);
        // Recorder configuration is set here, before startHook in onResume calls
        // AudioRecorder.init.
        AudioRecorder.enableNdk();
        init();
        // Keeps the screen on while the screen listens, so the display does not sleep during
        // tuning.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        radioGroup = (FlowRadioGroup) findViewById(R.id.radioGroup_flow);
        // Maps the checked button to a string index. Auto mode in display relies on this listener,
        // since it only checks buttons and never writes currentNum itself.
        radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                switch (checkedId) {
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
                    // Covers radio1 and also the id -1 that a cleared group reports, so clearing
                    // the check falls back to the first string.
                    default:
                        currentNum = 0;
                        currentNumStr = "一弦";
                        break;
                }
                // A new string resets the needle to zero and shows the low tip until the next
                // reading arrives.
                mDashboardView1.setStandardSize(0.0);
                tipsTv.setBackgroundColor(getResources().getColor(R.color.txt_bg_yellow));
                tipsTv.setText(currentNumStr + "  偏低");
            }
        });
        // Touch listeners run alongside the group listener so that a manual tap also leaves auto
        // mode and resets counting.
        radioButton1.setOnTouchListener(this);
        radioButton2.setOnTouchListener(this);
        radioButton3.setOnTouchListener(this);
        radioButton4.setOnTouchListener(this);
        radioButton5.setOnTouchListener(this);
        radioButton6.setOnTouchListener(this);
        radioButton7.setOnTouchListener(this);
        // Starts in auto mode with nothing checked. The auto radio button is not clickable, so the
        // whole ll_auto row handles the toggle in onClick.
        setAuto(true);
        radioGroup.clearCheck();
        autoRadioButton.setClickable(false);


        isAutoLayout.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        ivBtnGenlian.setOnClickListener(this);
    }


    public void init() {
        videoURL = getIntent().getStringExtra("videoURL");
        standardValues = new double[7];
        titleTv.setText("经典跟练");
        // The tune bean is required; a missing extra makes the calls below throw.
        SearchResult.DataBean dataBean = (SearchResult.DataBean) getIntent().getSerializableExtra("DataBean");
        documentTv.setText(dataBean.getTune());
        tv_describe.setText(dataBean.getVote());

        // standard frequency of each string: reference value / base * semitone ratio ^ power
        standardValues[0] = new BigDecimal((double) progress1 / (dataBean.getOneString().getBase()) * Math.pow(1.059463, dataBean.getOneString().getPower())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // Worked example of the formula above: progress1 440, base 1 and power -5 gives 440 ×
        // 1.059463^-5 ≈ 329.63, and base 2 would halve that. Each result is rounded half-up to two
        // places, and a zero base makes the target infinite.
        standardValues[1] = new BigDecimal((double) progress1 / (dataBean.getTwoString().getBase()) * Math.pow(1.059463, dataBean.getTwoString().getPower())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        standardValues[2] = new BigDecimal((double) progress1 / (dataBean.getThreeString().getBase()) * Math.pow(1.059463, dataBean.getThreeString().getPower())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        standardValues[3] = new BigDecimal((double) progress1 / (dataBean.getFourString().getBase()) * Math.pow(1.059463, dataBean.getFourString().getPower())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        standardValues[4] = new BigDecimal((double) progress1 / (dataBean.getFiveString().getBase()) * Math.pow(1.059463, dataBean.getFiveString().getPower())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        standardValues[5] = new BigDecimal((double) progress1 / (dataBean.getSixString().getBase()) * Math.pow(1.059463, dataBean.getSixString().getPower())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        standardValues[6] = new BigDecimal((double) progress1 / (dataBean.getSevenString().getBase()) * Math.pow(1.059463, dataBean.getSevenString().getPower())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        // String names from the tune label the seven columns that hold the tuned icons.
        tv_one.setText(dataBean.getOneString().getName());
        tv_two.setText(dataBean.getTwoString().getName());
        tv_three.setText(dataBean.getThreeString().getName());
        tv_four.setText(dataBean.getFourString().getName());
        tv_five.setText(dataBean.getFiveString().getName());
        tv_six.setText(dataBean.getSixString().getName());
        tv_seven.setText(dataBean.getSevenString().getName());

        // midpoints between neighbouring strings, used to pick the string automatically
        midValues = new double[6];
        // Midpoints are only meaningful if the targets rise from index 0 to 6, because autoSelect
        // treats its sorted position as a string index.
        for (int i = 0; i < 6; i++) {
            // Example: targets 82.41 and 110.00 give a midpoint of 96.205, so pitches above it
            // lean toward the second string.
            midValues[i] = standardValues[i] + (standardValues[i + 1] - standardValues[i]) / 2.0;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Opens the video player with the tune name as title and the video URL from the
            // intent.
            case R.id.iv_btn_genlian:
                startActivity(new Intent(GenlianActivity.this, VideoCloudActivity.class)
                        .putExtra("title", documentTv.getText())
                        .putExtra("videoURL", videoURL)
                );
                break;
            case R.id.ll_auto:
                // Clearing first makes the group listener reset the string to index 0. Switching
                // to manual then checks the first button explicitly, while switching to auto
                // leaves selection to the next reading.
                radioGroup.clearCheck();
                if (autoRadioButton.isChecked()) {
                    setAuto(false);
                    radioButton1.setChecked(true);
                } else {
                    setAuto(true);
                }
                break;
        }
    }

    @Override
    public void display(String name, final double amplitude, final double pitcha, int powerdB, int flags) {
        Log.d("pitcha", "standardValues[0] - 10:" + (standardValues[0] - 10) + " " +
                "    pitcha:" + pitcha + "     standardValues[6] + 10:" + (standardValues[6] + 10));

        // Views and the tuning state are changed only on the UI thread, so each reading is posted
        // there rather than handled on the audio thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readings more than 10 Hz outside the lowest and highest targets are dropped
                // entirely and do not reset the counter. For example, targets 82.41 to 329.63
                // accept only pitches strictly between 72.41 and 339.63.
                if ((standardValues[0] - 10) < pitcha && pitcha < (standardValues[6] + 10)) {
                    if (isAuto) {
                        // Pitches below the first target or above the last go straight to the edge
                        // strings; autoSelect handles everything in between.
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
                    // pitcha 实时 frequency
                    mDashboardView1.setRealTimeValue(pitcha - standardValues[currentNum]);
                    // The needle shows the signed offset from the target, and the text shows the
                    // raw pitch formatted to two decimals.
                    currentHzTv.setText(String.format("%.2f", pitcha) + " Hz");

                    // 检测是否准确
                    if (Math.abs(pitcha - standardValues[currentNum]) < ALLOW_DIFF_VALUE) {
                        // An in-tolerance reading always shows standard, even for a string that is
                        // already marked.
                        tipsTv.setBackgroundColor(getResources().getColor(R.color.txt_bg_green));
                        tipsTv.setText(currentNumStr + "  " + "标准");
                        // An already-tuned string returns early, so its counter is neither
                        // advanced nor reset.
                        if (currentNum == 0 && isCalibrate1) return;
                        if (currentNum == 1 && isCalibrate2) return;
                        if (currentNum == 2 && isCalibrate3) return;
                        if (currentNum == 3 && isCalibrate4) return;
                        if (currentNum == 4 && isCalibrate5) return;
                        if (currentNum == 5 && isCalibrate6) return;
                        if (currentNum == 6 && isCalibrate7) return;
                        // In manual mode this counts only while isComplet is true, which the shown
                        // code never sets, so marking happens in auto mode.
                        if (isComplet || true == isAuto) {
                            // The tenth qualifying reading marks the current string and shows its
                            // icon. The count is shared, so if auto mode switches string
                            // mid-count, readings from the previous string carry over.
                            if (++calibrateTimes >= 10) {
                                if (currentNum == 0) {
                                    isCalibrate1 = true;
                                    ivicon1.setVisibility(View.VISIBLE);
                                } else if (currentNum == 1) {
                                    isCalibrate2 = true;
                                    ivicon2.setVisibility(View.VISIBLE);
                                } else if (currentNum == 2) {
                                    isCalibrate3 = true;
                                    ivicon3.setVisibility(View.VISIBLE);
                                } else if (currentNum == 3) {
                                    isCalibrate4 = true;
                                    ivicon4.setVisibility(View.VISIBLE);
                                } else if (currentNum == 4) {
                                    isCalibrate5 = true;
                                    ivicon5.setVisibility(View.VISIBLE);
                                } else if (currentNum == 5) {
                                    isCalibrate6 = true;
                                    ivicon6.setVisibility(View.VISIBLE);
                                } else if (currentNum == 6) {
                                    isCalibrate7 = true;
                                    ivicon7.setVisibility(View.VISIBLE);
                                }
                                // Restarts the count so the next string needs its own ten
                                // readings.
                                calibrateTimes = 0;
                            }
                        }
                    } else {
                        // Above the target shows high in red, below shows low in yellow; both
                        // restart the count.
                        if (pitcha > standardValues[currentNum]) {
                            tipsTv.setBackgroundColor(getResources().getColor(R.color.txt_bg_red));
                            tipsTv.setText(currentNumStr + "  " + "偏高");
                            calibrateTimes = 0;
                        } else {
                            tipsTv.setBackgroundColor(getResources().getColor(R.color.txt_bg_yellow));
                            tipsTv.setText(currentNumStr + "  " + "偏低");
                            calibrateTimes = 0;
                        }
                    }
                }
            }
        });

    }

    /**
     * Returns how many midpoints lie below the pitch, which is the index of the nearest target.
     * The six midpoints plus the pitch are sorted and the pitch's position is found. Example:
     * midpoints 96.2, 128.4, … with pitch 100 sorts to position 1, the second string.
     */
    private int autoSelect(double pitch) {
        double[] dest = new double[7];
        System.arraycopy(midValues, 0, dest, 0, midValues.length);
        dest[6] = pitch;
        Arrays.sort(dest);
        for (int i = 0; i < dest.length; i++) {
            // If the pitch equals a midpoint, the first equal entry is found first, so a tie goes
            // to the lower string.
            if (pitch == dest[i]) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected void onPause() {
        // Recording is stopped before the activity pauses, which makes this activity hold the
        // microphone only while resumed.
        endHook();
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        // Recording starts before super.onResume, and each resume creates a fresh thread to
        // replace the one joined in onPause.
        startHook();
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void endHook() {
        AudioRecorder.deinit();
        try {
            // Blocks the UI thread until AudioRecorder.run returns on the audio thread.
            audioThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    private void startHook() {
        // Passes this activity as both the context and the UIHelper whose display receives the
        // readings.
        AudioRecorder.init(this, this);
        launchPitcha();
    }

    private void launchPitcha() {
        audioThread = new Thread(new Runnable() {
            public void run() {
                // Sets the thread's priority explicitly before entering the recorder's loop.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                AudioRecorder.run();
            }
        });
        audioThread.start();
    }

    /**
     * Keeps the label, the flag and the auto radio button in step; it does not touch the counter
     * or the selected string.
     */
    private void setAuto(boolean isAuto) {
        if (isAuto) {
            isAutoTv.setText("自动");
        } else {
            isAutoTv.setText("手动");
        }
        this.isAuto = isAuto;
        autoRadioButton.setChecked(isAuto);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only when the finger lifts. It switches to manual mode, clears the counter and sets
        // the string from the touched button's id.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            setAuto(false);
            isComplet = false;
            calibrateTimes = 0;
            switch (v.getId()) {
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
            }
        }
        // Returning false leaves the event unconsumed, so the RadioButton still handles the tap
        // and becomes checked, which also fires the group listener.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
