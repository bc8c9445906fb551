/*
 * Edits the stored reference pitch with a SeekBar whose progress 0..20 maps to 430..450 Hz.
 * initData loads the stored value, clamps it, shows it and only then attaches the listener. Every
 * later progress change updates the label and writes the new pitch straight to SharedPreferences.
 */
package ldq.musicguitartunerdome.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;

/**
 * 调音设置: the reference pitch A (prefs "setting", int "progress1", 440 Hz by default), which every
 * tuner screen reads. It is saved as soon as the slider moves.
 */
public class SettingActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

    //标准音范围 430~450 Hz
    private static final int MIN_PITCH = 430;
    private static final int MAX_PITCH = 450;

    private TextView tv_back;
    private TextView tv_pitch;
    private SeekBar sb_pitch;
    private SharedPreferences settings;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_setting;
    }

    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.nav_bg_color), true);
    }

    @Override
    public void initView() {
        tv_back = findViewById(R.id.tv_back);
        tv_pitch = findViewById(R.id.tv_pitch);
        sb_pitch = findViewById(R.id.sb_pitch);
    }

    @Override
    public void initEvent() {
        tv_back.setOnClickListener(this);
    }

    @Override
    public void initData() {
        settings = getSharedPreferences("setting", MODE_PRIVATE);
        int pitch = settings.getInt("progress1", 440);
        // A stored value outside 430..450, e.g. 460, is shown as 450 but is not written back until
        // the slider moves.
        pitch = Math.max(MIN_PITCH, Math.min(MAX_PITCH, pitch));
        sb_pitch.setMax(MAX_PITCH - MIN_PITCH);
        // Progress is the offset from MIN_PITCH: 440 Hz gives progress 10 of a maximum of 20.
        sb_pitch.setProgress(pitch - MIN_PITCH);
        tv_pitch.setText(pitch + " Hz");
        // Set after the initial progress, so opening the screen writes nothing.
        sb_pitch.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Writes on every change, whether from a drag or from code, since fromUser is not checked.
        // apply saves in the background without blocking the UI thread.
        int pitch = MIN_PITCH + progress;
        tv_pitch.setText(pitch + " Hz");
        settings.edit().putInt("progress1", pitch).apply();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
