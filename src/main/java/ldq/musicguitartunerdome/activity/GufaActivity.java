/*
 * Tunes seven strings against target frequencies that arrive in the launching intent as a JSON
 * array, and shows how far the live pitch is from the selected string's target. init() reads the
 * extras, parses the array and derives rounded targets plus six midpoints between neighbouring
 * targets. onResume starts a native recorder thread, and onPause stops it and waits for it. Each
 * pitch reading reaches display(), which, in auto mode, picks the string from the midpoints. It
 * then updates the dial and tip text and, in mode 0, marks a string as done after ten in-tolerance
 * readings. Touching a string button switches to manual mode.
 */
package ldq.musicguitartunerdome.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.zhy.autolayout.AutoLayoutActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import ldq.musicguitartunerdome.DashboardView1;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.bean.AdvertisementResult;
import ldq.musicguitartunerdome.bean.JsBeanResult;
import ldq.musicguitartunerdome.custom.FlowRadioGroup;
import ldq.musicguitartunerdome.recording.AudioRecorder;
import ldq.musicguitartunerdome.uihelper.UIHelper;
import ldq.musicguitartunerdome.util.SPUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The activity is its own click listener, its own touch listener for the string buttons and the
 * UIHelper whose display() handles pitch readings.
 */
@ContentView(R.layout.activity_gufa)
public class GufaActivity extends AutoLayoutActivity implements View.OnClickListener, UIHelper, View.OnTouchListener{
    @ViewInject(R.id.tv_five)
    private TextView tv_five;
    /**
     * Per-string done flags, one for each of the seven strings. Once a flag is set, display()
     * stops counting readings for that string until the activity is recreated.
     */
    private boolean isCalibrate7;
    @ViewInject(R.id.tv_four)
    private TextView tv_four;
    private boolean isCalibrate6;
    @ViewInject(R.id.tv_gufa_text)
    private TextView tv_gufa_text;
    @ViewInject(R.id.tv_six)
    private TextView tv_six;
    private boolean isCalibrate5;
    @ViewInject(R.id.tv_seven)
    private TextView tv_seven;
    /**
     * Number of in-tolerance readings counted towards marking the current string done. It is reset
     * by an out-of-tolerance reading, by reaching ten, or by touching a string button.
     */
    private int calibrateTimes = 0;
    private boolean isCalibrate4;
    @ViewInject(R.id.tv_three)
    private TextView tv_three;
    @ViewInject(R.id.tv_two)
    private TextView tv_two;
    private boolean isCalibrate3;
    @ViewInject(R.id.tv_one)
    private TextView tv_one;
    private boolean hasAdver = false;
    private boolean isCalibrate2;
    private boolean isCalibrate1;
    private ArrayList<JsBeanResult> jsBeanResult = null;
    protected boolean useThemestatusBarColor = false;
    protected boolean useStatusBarColor = true;
    private String jsresult;
    @ViewInject(R.id.ll_auto)
    private LinearLayout isAutoLayout;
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
    @ViewInject(R.id.tv_title_header)
    private TextView titleTv;
    /**
     * Counting of in-tolerance readings runs only while this or isAuto is true. onTouch clears it.
     */
    private boolean isComplet = false;
    private String currentNumStr;
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    /**
     * Target frequency of each string, indexed 0 to 6 in the order of the parsed JSON array and
     * rounded to two decimals.
     */
    private double[] standardValues;
    /**
     * Six boundaries, each halfway between two neighbouring targets, which autoSelect uses to map
     * a pitch to a string index.
     */
    private double[] midValues;
    @ViewInject(R.id.tv_standard_value)
    private TextView standardValueTv;
    private int progress1;
    private DashboardView1 mDashboardView1;
    @ViewInject(R.id.tv_tips)
    private TextView tipsTv;
    @ViewInject(R.id.tv_current_hz)
    private TextView currentHzTv;
    private FlowRadioGroup radioGroup;
    /**
     * Index, 0 to 6, of the string whose target display() compares against. It is set both by the
     * radio group listener and by onTouch.
     */
    private int currentNum;
    private int func = 1; //1 徽法律  2 准法律  3 新法密律 4 中庸全音律
    private int type = 0;
    /**
     * Read from the intent extra "mode". Only the value 0 lets display() count readings and mark
     * strings done.
     */
    private int mode = 0;
    @ViewInject(R.id.tv_document)
    private TextView documentTv;
    @ViewInject(R.id.tv_document2)
    private TextView documentTv2;
    private JsBeanResult jsResult;
    /**
     * Tolerance in Hz, compared with a strict less-than. Against a 440.00 target, 440.49 counts as
     * standard but 440.50 does not.
     */
    private static final double ALLOW_DIFF_VALUE = 0.5;
    private AdvertisementResult aResult;
    private AlertDialog dialog;
    /**
     * Recorder thread created on every onResume. endHook joins it on onPause.
     */
    private Thread audioThread;
    @ViewInject(R.id.tv_is_auto)
    private TextView isAutoTv;
    /**
     * True while the string is picked from the pitch. Always change it through setAuto so the
     * label and the auto button stay in step.
     */
    private boolean isAuto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color),true);
        x.view().inject(this);
        mDashboardView1 = (DashboardView1) findViewById(R.id.dashboard_view_1);
        mDashboardView1.setmHeaderText("Hz");
        // The dial's standard size comes from the "setting" preferences key "progress1", falling
        // back to 440 when unset.
        progress1 = getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("progress1", 440);
        mDashboardView1.setStandardSize(progress1);
        AudioRecorder.enableNdk(); //初始化so库

        // init() must run before the listeners below, because the radio group listener reads
        // standardValues, which init() fills.
        init();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        radioGroup = (FlowRadioGroup)findViewById(R.id.radioGroup_flow);
        radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                // Maps the checked button id to a string index and its label. Any other id falls
                // back to the first string.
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
                // Selecting a string resets the dial and the Hz text to zero. The tip starts as
                // the "low" state until the next reading overwrites it.
                mDashboardView1.setStandardSize(0.0);

                standardValueTv.setText(standardValues[currentNum] + " Hz");
                currentHzTv.setText("0.00 Hz");
                tipsTv.setBackgroundColor(GufaActivity.this.getResources().getColor(R.color.txt_bg_yellow));
                tipsTv.setText(currentNumStr + "  偏低");
            }
        });
        // Touch listeners run alongside the group listener. Only a user touch goes through
        // onTouch, which is what switches the screen to manual mode.
        radioButton1.setOnTouchListener(this);
        radioButton2.setOnTouchListener(this);
        radioButton3.setOnTouchListener(this);
        radioButton4.setOnTouchListener(this);
        radioButton5.setOnTouchListener(this);
        radioButton6.setOnTouchListener(this);
        radioButton7.setOnTouchListener(this);
        // The screen starts in auto mode with no string checked. The auto button is not clickable
        // itself; its surrounding layout toggles it through onClick.
        setAuto(true);
        radioGroup.clearCheck();
        autoRadioButton.setClickable(false);
        isAutoLayout.setOnClickListener(this);
        iv_back.setOnClickListener(this);
    }

    /**
     * Requires the "jsresult" extra to be a JSON array of at least seven elements. Fewer elements
     * make the get(6) calls throw, and anything other than an array makes parseJson throw.
     */
    public void init() {
        func = getIntent().getIntExtra("func",1);
        type = getIntent().getIntExtra("type",0);
        jsresult = getIntent().getStringExtra("jsresult");
        mode = getIntent().getIntExtra("mode",0);
        parseJson(jsresult);

        standardValues = new double[7];
        titleTv.setText("古法调琴");
        documentTv.setText(setMyTitle());
        // For every method except 3, each string label shows its parsed name with the first three
        // characters removed. For method 3 the labels keep the text from the layout.
        if (this.func != 3){
            tv_one.setText(jsBeanResult.get(0).getName().substring(3,jsBeanResult.get(0).getName().length()));
            tv_two.setText(jsBeanResult.get(1).getName().substring(3,jsBeanResult.get(1).getName().length()));
            tv_three.setText(jsBeanResult.get(2).getName().substring(3,jsBeanResult.get(2).getName().length()));
            tv_four.setText(jsBeanResult.get(3).getName().substring(3,jsBeanResult.get(3).getName().length()));
            tv_five.setText(jsBeanResult.get(4).getName().substring(3,jsBeanResult.get(4).getName().length()));
            tv_six.setText(jsBeanResult.get(5).getName().substring(3,jsBeanResult.get(5).getName().length()));
            tv_seven.setText(jsBeanResult.get(6).getName().substring(3,jsBeanResult.get(6).getName().length()));
        }
        // Rates are rounded half-up to two decimals, for example 65.406 becomes 65.41, and the
        // rounded value is what the UI shows and what the tolerance is measured against.
        standardValues[0] = new BigDecimal(jsBeanResult.get(0).getRate()).setScale(2, RoundingMode.HALF_UP).doubleValue();
        standardValues[1] = new BigDecimal(jsBeanResult.get(1).getRate()).setScale(2, RoundingMode.HALF_UP).doubleValue();
        standardValues[2] = new BigDecimal(jsBeanResult.get(2).getRate()).setScale(2, RoundingMode.HALF_UP).doubleValue();
        standardValues[3] = new BigDecimal(jsBeanResult.get(3).getRate()).setScale(2, RoundingMode.HALF_UP).doubleValue();
        standardValues[4] = new BigDecimal(jsBeanResult.get(4).getRate()).setScale(2, RoundingMode.HALF_UP).doubleValue();
        standardValues[5] = new BigDecimal(jsBeanResult.get(5).getRate()).setScale(2, RoundingMode.HALF_UP).doubleValue();
        standardValues[6] = new BigDecimal(jsBeanResult.get(6).getRate()).setScale(2, RoundingMode.HALF_UP).doubleValue();

        //计算中间值 用以自动的判断当前选取的哪个弦
        midValues = new double[6];
        // Entry j is the average of targets j and j+1. For targets 65.41 and 73.42 the boundary is
        // 65.41 + 8.01 / 2 = 69.415.
        for (int j = 0; j < midValues.length; j++) {
            midValues[j] = standardValues[j] + (standardValues[j + 1] - standardValues[j]) / 2;
        }
        // Picks the explanatory text by method number. Any value outside 1 to 4 leaves the text
        // unchanged.
        switch (func) {
            case 1:
                tv_gufa_text.setText(getResources().getString(R.string.gufa_hui));
                break;
            case 2:
                tv_gufa_text.setText(getResources().getString(R.string.gufa_zhun));
                break;
            case 3:
                tv_gufa_text.setText(getResources().getString(R.string.gufa_xin));
                break;
            case 4:
                tv_gufa_text.setText(getResources().getString(R.string.gufa_zhong));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The checks are cleared first. If auto was on, manual mode is entered with the first
            // string checked; otherwise auto mode is turned back on.
            case R.id.ll_auto:
                radioGroup.clearCheck();
                if (autoRadioButton.isChecked()) {
                    setAuto(false);
                    radioButton1.setChecked(true);
                } else {
                    setAuto(true);
                }
                break;
            case R.id.iv_back:
                // After finish() the case falls through to default, which does nothing.
                finish();
            default:
                break;
        }
    }

    @Override
    public void display(String freqLabel, double freq, final double pitcha, int midiNote, final int bufferLength) {
        Log.d("pitcha", "standardValues[0] - 10:" + (standardValues[0] - 10) + "     pitcha:" + pitcha
                + "     standardValues[6] + 10:" + (standardValues[6] + 10));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readings more than 10 Hz outside the span of targets are ignored entirely. With
                // targets from 65.41 to 196.00, only pitches strictly between 55.41 and 206.00 are
                // handled.
                if (standardValues[0] - 10 < pitcha && pitcha < standardValues[6] + 10) {
                    if (isAuto) {
                        // Pitches below the first target or above the last go straight to the
                        // outer strings. Anything in between is mapped through the midpoints.
                        if (pitcha < standardValues[0]) {
                            radioButton1.setChecked(true);
                        } else if (pitcha > standardValues[6]) {
                            radioButton7.setChecked(true);
                        } else {
                            // Checking a button here fires the group listener, which sets
                            // currentNum before the comparison below uses it.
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

                    // The dial receives the signed offset from the selected target: positive means
                    // sharp, negative means flat.
                    mDashboardView1.setRealTimeValue(pitcha - standardValues[currentNum]);

                    currentHzTv.setText(String.format("%.2f", pitcha) + " Hz");
                    if (Math.abs(pitcha - standardValues[currentNum]) < ALLOW_DIFF_VALUE) {
                        tipsTv.setBackgroundColor(GufaActivity.this.getResources().getColor(R.color.txt_bg_green));
                        tipsTv.setText(currentNumStr + "  标准");
                        // The early returns stop counting for a string that is already marked
                        // done, so its counter never grows again.
                        if (mode == 0) {

                            if (currentNum == 0 && isCalibrate1) {
                                return;
                            } else if (currentNum == 1 && isCalibrate2) {
                                return;
                            } else if (currentNum == 2 && isCalibrate3) {
                                return;
                            } else if (currentNum == 3 && isCalibrate4) {
                                return;
                            } else if (currentNum == 4 && isCalibrate5) {
                                return;
                            } else if (currentNum == 5 && isCalibrate6) {
                                return;
                            } else if (currentNum == 6 && isCalibrate7) {
                                return;
                            }


                            // In manual mode isComplet stays false after a touch, so in that state
                            // only auto mode accumulates readings.
                            if (isComplet||isAuto) {
                                calibrateTimes++;

                                //当数据持续一段时间之后就说明校准了
                                if (calibrateTimes >= 10) {

                                    // Marks the current string done and shows its icon, then
                                    // resets the counter so the next string starts from zero.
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
                                    calibrateTimes= 0;
                                }


                            }

                        }

                    } else {
                        // Any out-of-tolerance reading resets the counter, so ten in-tolerance
                        // readings are needed without a miss in between. Readings outside the 10
                        // Hz window, however, are ignored and do not reset it.
                        if (pitcha > standardValues[currentNum]) {
                            tipsTv.setBackgroundColor(GufaActivity.this.getResources().getColor(R.color.txt_bg_red));
                            tipsTv.setText(currentNumStr + "  偏高");
                            calibrateTimes= 0;
                        } else {
                            tipsTv.setBackgroundColor(GufaActivity.this.getResources().getColor(R.color.txt_bg_yellow));
                            tipsTv.setText(currentNumStr + "  偏低");
                            calibrateTimes= 0;
                        }
                    }
                }
            }
        });

    }

    /**
     * True when the stored "token" preference is non-empty. A missing token reads back as the
     * empty default and gives false.
     */
    public Boolean isLogin() {
        Boolean loggedIn;
        String token = (String) new SPUtils(this, 0).get("token", "");
        if ("".equals(token)) {
            loggedIn = false;
        } else {
            loggedIn = true;
        }
        return loggedIn;
    }

    /**
     * Inserts the pitch among the six midpoints, sorts them, and returns its position, which
     * equals the number of midpoints below it. For example, a pitch between midpoints 1 and 2
     * lands at index 2, the third string. A pitch equal to a midpoint finds that midpoint first
     * and picks the lower string.
     */
    private int autoSelect(double pValue) {
        double[] newMValues = new double[7];
        System.arraycopy(midValues, 0, newMValues, 0, midValues.length);
        newMValues[6] = pValue;
        Arrays.sort(newMValues);
        for (int k = 0; k < newMValues.length; k++) {
            if (pValue == newMValues[k]) {
                return k;
            }
        }
        return 0;
    }

    @Override
    protected void onPause() {
        // The recorder is stopped before the superclass pause and started before the superclass
        // resume, so a new thread is created on every resume.
        endHook();
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        startHook();
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void endHook() {
        // deinit() comes first, then join() waits on the UI thread until the recorder thread
        // started by launchPitcha ends. Any exception other than an interruption, including a
        // missing thread, prints its trace and terminates the process.
        AudioRecorder.deinit();
        try {
            audioThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
            System.exit(-1);
        }
    }

    private void startHook() {
        // The activity is passed twice: once as a Context and once as the UIHelper that defines
        // display().
        AudioRecorder.init(this, this);
        launchPitcha();
    }


    private void launchPitcha() {
        // AudioRecorder.run() executes on its own thread at default priority, so the UI thread
        // stays free to handle the display() updates it posts.
        audioThread = new Thread(new Runnable() {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                AudioRecorder.run();
            }
        });
        audioThread.start();
    }

    /**
     * Keeps the mode label, the isAuto flag and the auto button's checked state in agreement.
     */
    private void setAuto(boolean pAuto) {
        if (pAuto) {
            isAutoTv.setText("自动");
        } else {
            isAutoTv.setText("手动");
        }
        isAuto = pAuto;
        autoRadioButton.setChecked(pAuto);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on finger-up. It leaves auto mode, clears progress towards the done mark and
        // selects the touched string.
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
                default:
                    break;
            }
        }
        // Returning false lets the button handle the touch normally, so it still becomes checked
        // and the group listener still runs.
        return false;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



    /**
     * Method 3 returns its name alone, ignoring type. Other methods add a tuning name for types 1
     * to 11. An unknown type gives an empty string, and an unknown method with a known type gives
     * the tuning name without a prefix.
     */
    private String setMyTitle(){
        String prefix = "";
        if (this.func == 1){
            prefix = "徽法律 - ";
        }else if(this.func == 2){
            prefix = "准法律 - ";
        }else if(this.func == 3){
            return "新法密律";
        }else if (this.func == 4){
            prefix = "中庸全音律 - ";
        }
        switch (this.type){
            case 1:
                return prefix + "正调";
            case 2:
                return prefix + "慢宫调";
            case 3:
                return prefix + "慢商调";
            case 4:
                return prefix + "慢角调";
            case 5:
                return prefix + "蕤宾调";
            case 6:
                return prefix + "清商调";
            case 7:
                return prefix + "侧商调";
            case 8:
                return prefix + "凄凉调";
            case 9:
                return prefix + "无媒调";
            case 10:
                return prefix + "间弦调";
            case 11:
                return prefix + "平调";
        }
        return "";
    }


    /**
     * Each array element is converted to a JsBeanResult in order, so element i becomes string i.
     * jsResult is left holding the last element.
     */
    private void parseJson(String result){
        JsonParser jsonParser = new JsonParser();
        JsonArray asJsonArray = jsonParser.parse(result).getAsJsonArray();
        Gson gson = new Gson();
        this.jsBeanResult = new ArrayList<>();
        Iterator iterator = asJsonArray.iterator();
        while (iterator.hasNext()){
            JsonElement jsonElement = (JsonElement) iterator.next();
            this.jsResult = gson.fromJson(jsonElement, JsBeanResult.class);
            this.jsBeanResult.add(this.jsResult);
        }
    }





}
