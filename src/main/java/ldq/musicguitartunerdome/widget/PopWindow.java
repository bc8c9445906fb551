/*
 * A bottom sheet menu. The constructor inflates pop_window, wires its cancel row to dismiss and
 * builds a full-width focusable PopupWindow. addButton appends styled rows to ll_pop_buttons, and
 * showAtLocation anchors the window to the bottom of the activity's decor view.
 */
package ldq.musicguitartunerdome.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ldq.musicguitartunerdome.R;

/**
 * 底部弹出菜单: one row per addButton, then 取消. The row's listener runs as given, so it dismisses
 * the menu itself.
 */
public class PopWindow {

    private Activity activity;
    private PopupWindow popupWindow;
    private LinearLayout llButtons;

    public PopWindow(Activity activity) {
        this.activity = activity;
        View view = LayoutInflater.from(activity).inflate(R.layout.pop_window, null);
        llButtons = (LinearLayout) view.findViewById(R.id.ll_pop_buttons);
        view.findViewById(R.id.tv_pop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Focusable is true so that back and outside taps reach the window.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        //背景不为空时点击外部可关闭
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    public void addButton(String text, View.OnClickListener listener) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextColor(Color.parseColor("#333333"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(Color.WHITE);
        // Converts 14 dp to pixels; on a density-3 screen this is 42 px above and below the text.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, activity.getResources().getDisplayMetrics());
        button.setPadding(0, padding, 0, padding);
        button.setOnClickListener(listener);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //行与行之间留 1px 分隔线
        if (llButtons.getChildCount() > 0) {
            // Only rows after the first get the 1 px top gap, so nothing sits above the first row.
            params.topMargin = 1;
        }
        llButtons.addView(button, params);
    }

    public void showAtLocation() {
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Public so that row listeners can close the menu; the cancel row calls it too.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }
}
