/*
 * Measures live pitch against a twelve-tone equal-temperament table and shows the difference on a
 * dial, a hertz readout and a colored tip. setupViews fills the shared NotePitchMap.notes table
 * from the saved reference pitch, then loads group 0 into the twelve note buttons. Each resume
 * starts an audio thread running AudioRecorder, and each pause stops it and joins that thread.
 * Readings arrive through display, which in auto mode also picks the group and note. Tab changes
 * and taps on note buttons switch back to manual mode. currentNum, index and standardValues are
 * shared between the radio listener, display and setRadioGroup.
 */
package ldq.musicguitartunerdome.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.zhy.autolayout.AutoLayoutActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ldq.musicguitartunerdome.DashboardView1;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.custom.FlowRadioGroup;
import ldq.musicguitartunerdome.music.NotePitchMap;
import ldq.musicguitartunerdome.recording.AudioRecorder;
import ldq.musicguitartunerdome.uihelper.UIHelper;
import ldq.musicguitartunerdome.widget.AbstractSpinnerAdapter;
import ldq.musicguitartunerdome.widget.HorizontalScrollTab;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_equal_temperament)
public class EqualTemperamentActivity extends AutoLayoutActivity
        implements View.OnClickListener, AbstractSpinnerAdapter.IOnItemSelectListener, View.OnTouchListener
        , HorizontalScrollTab.TagChangeListener, UIHelper {
    @ViewInject(R.id.tv_title_header)
    private TextView titleTv;
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.hs_horizontal_view)
    private HorizontalScrollTab hs_horizontal_view;
    @ViewInject(R.id.ll_line)
    private LinearLayout llLine;
    private LinearLayout.LayoutParams lineLp;
    private List<String> nameList = new ArrayList<>();
    /**
     * Group currently loaded into the note buttons; setRadioGroup writes it and the radio listener
     * reads it.
     */
    private int index = 0;
    /**
     * Left x of the underline after the last tab change; the next animation starts from here.
     */
    private int mLineLocation_X = 0;
    private Thread audioThread;
    @ViewInject(R.id.tv_standard_value)
    private TextView standardValueTv;
    @ViewInject(R.id.tv_current_hz)
    private TextView currentHzTv;
    @ViewInject(R.id.tv_tips)
    private TextView tipsTv;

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
    @ViewInject(R.id.radio8)
    private RadioButton radioButton8;
    @ViewInject(R.id.radio9)
    private RadioButton radioButton9;
    @ViewInject(R.id.radio10)
    private RadioButton radioButton10;
    @ViewInject(R.id.radio11)
    private RadioButton radioButton11;
    @ViewInject(R.id.radio12)
    private RadioButton radioButton12;

    @ViewInject(R.id.radio_auto)
    private RadioButton autoRadioButton;
    @ViewInject(R.id.tv_is_auto)
    private TextView isAutoTv;

    @ViewInject(R.id.ll_auto)
    private LinearLayout isAutoLayout;

    /**
     * Reference frequencies for the twelve buttons of the current group, indexed by currentNum.
     */
    private double[] standardValues;

    private FlowRadioGroup radioGroup;

    /**
     * Index 0 to 11 of the selected note in standardValues; the radio listener sets it, and
     * display reads it.
     */
    private int currentNum;
    private boolean isAuto;
    /**
     * The float literal widens to about 0.3 Hz; a reading closer than this to the target counts as
     * in tune.
     */
    private  static final double ALLOW_DIFF_VALUE=0.3f;

    private DashboardView1 mDashboardView1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        x.view().inject(this);

        // Views are injected on the line before, so setupViews can use the annotated fields.
        setupViews();

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 5.0 及以上设置状态栏的颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.nav_bg_color));
        }
    }

    private void setupViews() {
        titleTv.setText("新法密律");

        String[] names = getResources().getStringArray(R.array.group_name);
        for (int i = 0; i < names.length; i++) {
            nameList.add(names[i]);
        }

        initLineParams();
        llLine.setLayoutParams(lineLp);

        hs_horizontal_view.setTags(nameList);
        hs_horizontal_view.setOnTagChangeListener(this);

        radioGroup = (FlowRadioGroup) findViewById(R.id.radioGroup_flow);

        radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                // After clearCheck the id no longer names a checked button, so the else branch
                // takes over with note 0 of the current group.
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                String pitchName = "";
                if (radioButton != null && radioButton.isChecked()) {
                    // Each note button's tag must parse as an integer from 0 to 11, since it
                    // indexes standardValues.
                    currentNum = Integer.parseInt(radioButton.getTag().toString());
                    pitchName = radioButton.getText().toString();
                } else {
                    currentNum = 0;
                    pitchName = NotePitchMap.getPitchGroup(index)[currentNum];
                }

                // Any change of target resets the dial and shows a placeholder reading as low
                // until the next measurement arrives.
                mDashboardView1.setStandardSize(0);
                standardValueTv.setText(standardValues[currentNum] + " Hz");
                currentHzTv.setText("0.00" + " Hz");
                tipsTv.setBackgroundColor(getResources().getColor(R.color.txt_bg_yellow));
                tipsTv.setText(pitchName + "  偏低");
            }
        });

        mDashboardView1 = (DashboardView1) findViewById(R.id.dashboard_view_1);
        mDashboardView1.setmHeaderText("Hz");

        // 从共享首选项中读取设置
        SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The reference pitch defaults to 440 when nothing was saved under progress1.
        int progress = settings.getInt("progress1", 440);
        mDashboardView1.setStandardSize(progress);

        AudioRecorder.enableNdk();

        // Touch listeners rather than click listeners, so a finger lifted on any note button ends
        // auto mode (see onTouch).
        radioButton1.setOnTouchListener(this);
        radioButton2.setOnTouchListener(this);
        radioButton3.setOnTouchListener(this);
        radioButton4.setOnTouchListener(this);
        radioButton5.setOnTouchListener(this);
        radioButton6.setOnTouchListener(this);
        radioButton7.setOnTouchListener(this);
        radioButton8.setOnTouchListener(this);
        radioButton9.setOnTouchListener(this);
        radioButton10.setOnTouchListener(this);
        radioButton11.setOnTouchListener(this);
        radioButton12.setOnTouchListener(this);

        // The auto indicator only reflects state; only setAuto changes its check.
        autoRadioButton.setClickable(false);

        iv_back.setOnClickListener(this);

        isAutoLayout.setVisibility(View.INVISIBLE);

        // The same saved value sets the base of the note table, so changing the saved reference
        // moves every note.
        int standardValue = settings.getInt("progress1", 440);
        // 初始化十二平均律的值
        for (int i = 0; i < NotePitchMap.notes.length; i++) {
            for (int j = 0; j < NotePitchMap.notes[i].length; j++) {
                // 1.059463 approximates one semitone, and each row i doubles the one before.
                // Example: i = 1, j = 0 gives 55 * 1.059463^3 ≈ 65.41; i = 3, j = 9 gives 55 *
                // 1.059463^12 * 4 ≈ 440.
                double note = (standardValue / 8.0) * Math.pow(1.059463, j + 3) * Math.pow(2, i - 1);

                // Rounds half up to two decimals, e.g. 65.406 becomes 65.41, so the display and
                // the comparison in display use two-decimal targets.
                BigDecimal bigDecimal = new BigDecimal(note);
                NotePitchMap.notes[i][j] = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                Log.d("十二平均律", "第" + i + "组，第" + j + "个" + NotePitchMap.notes[i][j]);
            }
        }

        // The table must be filled before setRadioGroup(0) fetches group 0's standard values.
        setAuto(false);

        setRadioGroup(0);

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_back:
                finish();

                break;
            case R.id.ll_auto:
                radioGroup.clearCheck();
                if (autoRadioButton.isChecked()) {
                    setAuto(false);

                    radioButton1.setChecked(true);
                } else {
                    setAuto(true);
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(int pos) {
        if (pos < 0 || pos >= nameList.size()) return;

    }


    /**
     * Relabels the twelve buttons for the group. In manual mode it checks the first note, which
     * fires the radio listener and sets currentNum to that button's tag. In auto mode it leaves
     * all unchecked for display to choose.
     */
    private void setRadioGroup(int index) {
        this.index = index;
        standardValues = NotePitchMap.getOct(index);//返回各个音频的标准值
        String[] pitchGroup = NotePitchMap.getPitchGroup(index);//返回各个音频的名称
        radioButton1.setText(pitchGroup[0]);
        radioButton2.setText(pitchGroup[1]);
        radioButton3.setText(pitchGroup[2]);
        radioButton4.setText(pitchGroup[3]);
        radioButton5.setText(pitchGroup[4]);
        radioButton6.setText(pitchGroup[5]);
        radioButton7.setText(pitchGroup[6]);
        radioButton8.setText(pitchGroup[7]);
        radioButton9.setText(pitchGroup[8]);
        radioButton10.setText(pitchGroup[9]);
        radioButton11.setText(pitchGroup[10]);
        radioButton12.setText(pitchGroup[11]);

        radioGroup.clearCheck();
        if (!isAuto) {
            radioButton1.setChecked(true);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the button handle the touch as usual and get checked; only the lift
        // ends auto mode.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            switch (v.getId()) {
                case R.id.radio1:
                    setAuto(false);
                    break;
                case R.id.radio2:
                    setAuto(false);
                    break;
                case R.id.radio3:
                    setAuto(false);
                    break;
                case R.id.radio4:
                    setAuto(false);
                    break;
                case R.id.radio5:
                    setAuto(false);
                    break;
                case R.id.radio6:
                    setAuto(false);
                    break;
                case R.id.radio7:
                    setAuto(false);
                    break;
                case R.id.radio8:
                    setAuto(false);
                    break;
                case R.id.radio9:
                    setAuto(false);
                    break;
                case R.id.radio10:
                    setAuto(false);
                    break;
                case R.id.radio11:
                    setAuto(false);
                    break;
                case R.id.radio12:
                    setAuto(false);
                    break;


            }
        }
        return false;
    }

    /**
     * Keeps the label, the flag and the auto indicator in step; every mode switch goes through
     * here.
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
    public void display(final String pitchText, final double precision, final double pitcha, final int bestFitOctave, final int bestFitNodeIndex) {
        // Views may only be changed on the main thread, so the whole update is posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                // Only readings with non-empty text, precision strictly between 99.5 and 100.5 and
                // octave 0 to 6 are shown. Octave N (row N of NotePitchMap.notes) maps to group index N.
                if (!pitchText.isEmpty() && 99.5 < precision && precision < 100.5 && 0 <= bestFitOctave && bestFitOctave < 7) {
                    if (isAuto) {
                        // isAuto is true here, so setRadioGroup checks nothing; the switch below
                        // checks the detected note and the listener sets currentNum before the
                        // comparison runs.
                        setRadioGroup(bestFitOctave);

                        switch (bestFitNodeIndex) {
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
                            case 7:
                                radioButton8.setChecked(true);
                                break;
                            case 8:
                                radioButton9.setChecked(true);
                                break;
                            case 9:
                                radioButton10.setChecked(true);
                                break;
                            case 10:
                                radioButton11.setChecked(true);
                                break;
                            case 11:
                                radioButton12.setChecked(true);
                                break;


                        }

                    }


                    // The dial gets the signed offset from the target; with a target of 440, a
                    // reading of 441.5 gives +1.5.
                    mDashboardView1.setRealTimeValue(pitcha - standardValues[currentNum]);
                    currentHzTv.setText(String.format("%.2f", pitcha) + " Hz");

                    RadioButton radioButton = radioGroup.getRadioButton(currentNum);
                    String name = radioButton.getText().toString();
                    // With a 440 target, 440.2 is green and standard, 441 is red and high, 439 is
                    // yellow and low.
                    if (Math.abs(pitcha - standardValues[currentNum]) < ALLOW_DIFF_VALUE ) {
                        tipsTv.setBackgroundColor(getResources().getColor(R.color.txt_bg_green));
                        tipsTv.setText(name + "  标准");
                    } else if (pitcha > standardValues[currentNum]) {
                        tipsTv.setBackgroundColor(getResources().getColor(R.color.txt_bg_red));
                        tipsTv.setText(name + "  偏高");
                    } else {
                        tipsTv.setBackgroundColor(getResources().getColor(R.color.txt_bg_yellow));
                        tipsTv.setText(name + "  偏低");
                    }


                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Stops recording before the activity pauses so the audio thread ends while the screen is
        // away.
        endHook();
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        // Starts a new recorder and thread on every resume, paired with endHook in onPause.
        startHook();
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void endHook() {
        AudioRecorder.deinit();

        try {
            // Blocks the main thread until AudioRecorder.run returns on the audio thread.
            audioThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure other than interruption ends the whole process.
            System.exit(-1);
        }

    }

    private void startHook() {

        // The activity is passed as the UIHelper, which is how readings reach display.
        AudioRecorder.init(this, this);
        launchPitcha();
    }

    private void launchPitcha() {
        audioThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs the blocking AudioRecorder.run off the main thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                AudioRecorder.run();
            }
        });

        audioThread.start();
    }


    private void initLineParams() {//线
        lineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lineLp.weight = 0;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // Sizes the underline to a fraction of the screen width: with 1080 px and a default count
        // of 4, 1080 / 4.8 gives 225 px.
        lineLp.width = (int) (screenWidth / (hs_horizontal_view.mDefaultShowTagCount + 0.8));
    }


    @Override
    public void changeLine(int locationXBegin, boolean isClick, int index) {
        // Any tab change returns to manual mode before loading the new group, so setRadioGroup
        // checks its first note.
        setAuto(false);

        setRadioGroup(index);

        TranslateAnimation translateAnimation = new TranslateAnimation(mLineLocation_X, locationXBegin, 0, 0);
        translateAnimation.setInterpolator(new LinearInterpolator());
        long duration = 0;
        if (isClick) {
            // Integer division steps the time by 100 px: 250 px gives 2 * 200 = 400 ms, 99 px
            // gives 0, and a move by something other than a click jumps at once.
            duration = (Math.abs(locationXBegin - mLineLocation_X) / 100) * 200;
            if (duration > 400)
                duration = 400;
        }
        translateAnimation.setDuration(duration);
        // Keeps the underline at its end position after the animation, since the view itself is
        // not moved.
        translateAnimation.setFillAfter(true);
        llLine.startAnimation(translateAnimation);
        mLineLocation_X = locationXBegin;

    }


}
