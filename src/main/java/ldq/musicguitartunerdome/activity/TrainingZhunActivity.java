/*
 * Sets seven target frequencies, either computed from the saved reference pitch or read from a
 * JSON extra, and labels seven buttons with them. Tapping a button plays its frequency as a tone.
 * While the screen is resumed, a background thread runs AudioRecorder, which reports detected
 * pitch through display. display compares that pitch with the tapped string's target and colours
 * the tip red for sharp, yellow for flat and green within 0.5 Hz. currentNum, rates and names are
 * read by display's UI-thread runnable and written in onClick.
 */
package ldq.musicguitartunerdome.activity;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.recording.AudioRecorder;
import ldq.musicguitartunerdome.uihelper.UIHelper;

/**
 * 练耳测准: the seven strings of the chosen temperament (func 1 徽法律 / 2 准法律 from the "jsresult"
 * JSON array [{name, rate}], func 3 十二平均律 from the reference pitch). Tapping a string plays its
 * pitch and makes it the target; the microphone then shows how far the played note is from it.
 */
public class TrainingZhunActivity extends BaseActivity implements UIHelper {

    /**
     * Index i in BUTTON_IDS, names and rates refers to the same string; this is how onClick maps a
     * button back to its target.
     */
    private static final int[] BUTTON_IDS = {R.id.btn_string1, R.id.btn_string2, R.id.btn_string3,
            R.id.btn_string4, R.id.btn_string5, R.id.btn_string6, R.id.btn_string7};
    private static final String[] STRING_NAMES = {"一弦", "二弦", "三弦", "四弦", "五弦", "六弦", "七弦"};
    //十二平均律正调: 各弦相对 A/8 的半音数 (同 MainActivity 正调)
    private static final int[] EQUAL_POWERS = {3, 5, 8, 10, 12, 15, 17};
    /**
     * Hz either side of the target that still counts as in tune.
     */
    private static final double ALLOW_DIFF_VALUE = 0.5;
    private static final int SAMPLE_RATE = 44100;
    //试音时长 (秒)
    private static final double TONE_SECONDS = 1.5;

    private TextView tv_back, tv_title, tv_current_hz, tv_tips;
    private Button[] buttons = new Button[7];
    private String[] names = new String[7];
    private double[] rates = new double[7];
    //当前选中的弦, -1 表示还没有选
    private int currentNum = -1;
    private AudioTrack audioTrack;
    /**
     * Runs AudioRecorder.run; a new thread is created on each resume and joined on pause.
     */
    private Thread audioThread;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_training_zhun;
    }

    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color), true);
    }

    @Override
    public void initView() {
        tv_back = findViewById(R.id.tv_back);
        tv_title = findViewById(R.id.tv_title);
        tv_current_hz = findViewById(R.id.tv_current_hz);
        tv_tips = findViewById(R.id.tv_tips);
        for (int i = 0; i < 7; i++) {
            buttons[i] = findViewById(BUTTON_IDS[i]);
        }
    }

    @Override
    public void initEvent() {
        tv_back.setOnClickListener(this);
        for (Button button : buttons) {
            button.setOnClickListener(this);
        }
    }

    @Override
    public void initData() {
        int func = getIntent().getIntExtra("func", 1);
        if (func == 3) {
            tv_title.setText("十二平均律");
            int progress = getSharedPreferences("setting", MODE_PRIVATE).getInt("progress1", 440);
            for (int i = 0; i < 7; i++) {
                names[i] = STRING_NAMES[i];
                // With 440 Hz the base is 440 / 8 = 55, so the first string is 55 × 1.059463^3 ≈
                // 65.41 Hz, and power 12 doubles the base to 110.00 Hz.
                rates[i] = round2((progress / 8.0) * Math.pow(1.059463, EQUAL_POWERS[i]));
            }
        } else {
            tv_title.setText(func == 1 ? "徽法律" : "准法律");
            // Expects an array of at least seven objects, each with name and rate; fewer entries
            // or a missing field throws here.
            JsonArray array = new JsonParser().parse(getIntent().getStringExtra("jsresult")).getAsJsonArray();
            for (int i = 0; i < 7; i++) {
                JsonObject item = array.get(i).getAsJsonObject();
                names[i] = item.get("name").getAsString();
                rates[i] = round2(item.get("rate").getAsDouble());
            }
        }
        for (int i = 0; i < 7; i++) {
            // The rate prints in Java's default double format, so 110.00 shows as 110.0.
            buttons[i].setText(names[i] + "  " + rates[i] + " Hz");
        }
        AudioRecorder.enableNdk();
    }

    private double round2(double value) {
        // new BigDecimal(double) takes the exact binary value, and HALF_UP then keeps two
        // decimals, e.g. 65.4064 becomes 65.41.
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            finish();
            return;
        }
        for (int i = 0; i < 7; i++) {
            if (v.getId() == BUTTON_IDS[i]) {
                // The tapped string becomes the target for display, and the readout resets until
                // the next detected pitch.
                currentNum = i;
                tv_current_hz.setText("0.00 Hz");
                tv_tips.setBackgroundColor(getResources().getColor(R.color.txt_bg_yellow));
                tv_tips.setText(names[i] + "  请弹奏");
                playTone(rates[i]);
                break;
            }
        }
    }

    /**
     * Plays a short sine tone of the given frequency (16 bit mono PCM, fading out at the end).
     */
    private void playTone(double frequency) {
        // Releases any earlier tone, so only one AudioTrack is held at a time.
        releaseTone();
        // 1.5 s at 44100 Hz gives 66150 samples of two bytes each, 132300 bytes in all.
        int count = (int) (SAMPLE_RATE * TONE_SECONDS);
        byte[] pcm = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            double fade = 1.0 - (double) i / count;
            // Amplitude falls linearly from 0.8 of full scale to zero across the tone, so the tone
            // ends in silence instead of cutting off.
            short sample = (short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * fade * Short.MAX_VALUE * 0.8);
            // Low byte first, the little-endian order that 16 bit PCM expects.
            pcm[2 * i] = (byte) (sample & 0xff);
            pcm[2 * i + 1] = (byte) ((sample >> 8) & 0xff);
        }
        // MODE_STATIC with a buffer exactly the size of the data: the whole tone is written once,
        // then played.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
        audioTrack.write(pcm, 0, pcm.length);
        audioTrack.play();
    }

    private void releaseTone() {
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    @Override
    public void display(String name, double diff, final double pitcha, int octave, int noteIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ignores readings taken before any string is chosen and pitches that are not
                // positive; the last result stays on screen.
                if (currentNum < 0 || pitcha <= 0) {
                    return;
                }
                double target = rates[currentNum];
                tv_current_hz.setText(String.format("%.2f", pitcha) + " Hz");
                // With a target of 65.41, a pitch of 65.80 is within 0.5 Hz (标准), 66.00 is 偏高 and
                // 64.80 is 偏低.
                if (Math.abs(pitcha - target) < ALLOW_DIFF_VALUE) {
                    tv_tips.setBackgroundColor(getResources().getColor(R.color.txt_bg_green));
                    tv_tips.setText(names[currentNum] + "  标准");
                } else if (pitcha > target) {
                    tv_tips.setBackgroundColor(getResources().getColor(R.color.txt_bg_red));
                    tv_tips.setText(names[currentNum] + "  偏高");
                } else {
                    tv_tips.setBackgroundColor(getResources().getColor(R.color.txt_bg_yellow));
                    tv_tips.setText(names[currentNum] + "  偏低");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens only while the screen is in front, like the tuner screens.
        AudioRecorder.init(this, this);
        audioThread = new Thread(new Runnable() {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                AudioRecorder.run();
            }
        });
        audioThread.start();
    }

    @Override
    public void onPause() {
        AudioRecorder.deinit();
        try {
            // join blocks until AudioRecorder.run returns, so this relies on deinit ending that
            // loop; otherwise the pause would hang.
            audioThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the last tone's AudioTrack, which onPause leaves in place.
        releaseTone();
        super.onDestroy();
    }
}
