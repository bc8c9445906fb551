/*
 * A bottom pop-up for choosing the metronome tempo. The chosen value lives in bpm. setValue clamps
 * it to min..max and mirrors it into the text and into the SeekBar, whose progress is offset by
 * min. Drags, the -/+ buttons and the constructor all go through setValue, and confirm reports bpm
 * before dismissing.
 */
package ldq.musicguitartunerdome.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.RhythmActivity;

/**
 * 节拍器速度弹窗: picks a BPM between min and max with -/+ or the bar. 确定 hands it to
 * onChangeBpm; every way of closing ends with OnDismiss.
 */
public class BPMPopWindows implements View.OnClickListener {

    private Context context;
    private int bpm;
    private int min;
    private int max;
    private RhythmActivity.OnChangeBpmListener onChangeBpmListener;

    private PopupWindow popupWindow;
    private TextView tvValue;
    private SeekBar sbBpm;

    public BPMPopWindows(Context context, int bpm, int min, int max,
                         RhythmActivity.OnChangeBpmListener onChangeBpmListener,
                         final RhythmActivity.OnDismissListener onDismissListener) {
        this.context = context;
        this.bpm = bpm;
        this.min = min;
        this.max = max;
        this.onChangeBpmListener = onChangeBpmListener;

        View view = LayoutInflater.from(context).inflate(R.layout.pop_bpm, null);
        tvValue = (TextView) view.findViewById(R.id.tv_bpm_value);
        sbBpm = (SeekBar) view.findViewById(R.id.sb_bpm);
        view.findViewById(R.id.btn_bpm_minus).setOnClickListener(this);
        view.findViewById(R.id.btn_bpm_plus).setOnClickListener(this);
        view.findViewById(R.id.btn_bpm_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_bpm_confirm).setOnClickListener(this);

        //进度条从 0 开始, 对应 min
        sbBpm.setMax(max - min);
        sbBpm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress call made inside setValue, so the bar and
                // setValue never call each other in a loop.
                if (fromUser) {
                    // Converts progress back to BPM: with min 40, progress 80 gives 120.
                    setValue(progress + BPMPopWindows.this.min);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Sets the initial text and bar position; a starting bpm outside min..max is clamped here,
        // before confirm can report it.
        setValue(bpm);

        // Focusable so the window catches input; with the transparent background, a touch outside
        // dismisses it.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every close, whether by cancel, confirm, an outside tap or back, reaches this
                // listener.
                onDismissListener.OnDismiss();
            }
        });
    }

    /**
     * Clamps first, then stores and shows the value: with min 40 and max 208, 209 becomes 208 and
     * the bar moves to 168.
     */
    private void setValue(int value) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        bpm = value;
        tvValue.setText(String.valueOf(bpm));
        sbBpm.setProgress(bpm - min);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bpm_minus:
                // At min, minus changes nothing, because setValue clamps the value back.
                setValue(bpm - 1);
                break;
            case R.id.btn_bpm_plus:
                setValue(bpm + 1);
                break;
            case R.id.btn_bpm_cancel:
                popupWindow.dismiss();
                break;
            case R.id.btn_bpm_confirm:
                //先改速度, 再关闭 (关闭时节拍器按新速度继续)
                onChangeBpmListener.onChangeBpm(bpm);
                popupWindow.dismiss();
                break;
        }
    }

    public void showAtLocation() {
        // Needs an Activity context; the window sits on its decor view at the bottom edge.
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
