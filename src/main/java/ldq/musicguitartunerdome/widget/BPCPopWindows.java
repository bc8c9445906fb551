/*
 * A bottom pop-up with two NumberPickers for the time signature. The upper picker holds the beat
 * count directly. The lower one holds an index into DOWN_VALUES and shows the text. The
 * constructor presets both pickers from the current signature before the window is built.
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
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.activity.RhythmActivity;

/**
 * 节拍器拍号弹窗: beats per bar 1..8 (the metronome has 8 counting voices) over a note value of
 * 2, 4 or 8. 确定 hands them to onChangeBpc; every way of closing ends with OnDismiss.
 */
public class BPCPopWindows implements View.OnClickListener {

    private static final int MAX_UP = 8;
    private static final String[] DOWN_VALUES = new String[]{"2", "4", "8"};

    private Context context;
    private RhythmActivity.OnChangeBpcListener onChangeBpcListener;

    private PopupWindow popupWindow;
    private NumberPicker npUp;
    private NumberPicker npDown;

    public BPCPopWindows(Context context, int up, int down,
                         RhythmActivity.OnChangeBpcListener onChangeBpcListener,
                         final RhythmActivity.OnDismissListener onDismissListener) {
        this.context = context;
        this.onChangeBpcListener = onChangeBpcListener;

        View view = LayoutInflater.from(context).inflate(R.layout.pop_bpc, null);
        npUp = (NumberPicker) view.findViewById(R.id.np_bpc_up);
        npDown = (NumberPicker) view.findViewById(R.id.np_bpc_down);
        view.findViewById(R.id.btn_bpc_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_bpc_confirm).setOnClickListener(this);

        npUp.setMinValue(1);
        npUp.setMaxValue(MAX_UP);
        npUp.setValue(up);

        //下方数字用下标选择
        npDown.setMinValue(0);
        npDown.setMaxValue(DOWN_VALUES.length - 1);
        npDown.setDisplayedValues(DOWN_VALUES);
        // down is matched as text against the entries; for example, 4 selects index 1. A value not
        // among 2, 4 and 8 leaves the picker at index 0, which shows 2.
        for (int i = 0; i < DOWN_VALUES.length; i++) {
            if (DOWN_VALUES[i].equals(String.valueOf(down))) {
                npDown.setValue(i);
            }
        }

        // Focusable is true so the window takes input, and with the transparent background and
        // outside touch enabled, a tap outside closes it.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs after confirm, cancel, an outside tap or back, so the caller's cleanup
                // happens on every close.
                onDismissListener.OnDismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bpc_cancel:
                popupWindow.dismiss();
                break;
            case R.id.btn_bpc_confirm:
                // The picker holds an index, which is turned back into the note value (index 2
                // gives 8). onChangeBpc runs before the dismiss callback.
                onChangeBpcListener.onChangeBpc(npUp.getValue(), Integer.parseInt(DOWN_VALUES[npDown.getValue()]));
                popupWindow.dismiss();
                break;
        }
    }

    public void showAtLocation() {
        // context must be an Activity; the window is anchored to its decor view at the bottom
        // edge.
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
