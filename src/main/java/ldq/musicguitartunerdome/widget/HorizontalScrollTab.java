/*
 * Builds a sideways-scrolling row of text tabs from a list of strings. setTags rebuilds the inner
 * LinearLayout with one fixed-width TextView per string and selects the first. A tap recolours the
 * tabs through select and reports the tab's left edge minus the current scroll.
 * mDefaultShowTagCount is read only in setTags, so it must be set before that call.
 */
package ldq.musicguitartunerdome.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row of text tabs that scrolls sideways. Each tab is 1 / (mDefaultShowTagCount + 0.8) of the
 * screen wide, the same width the caller gives its underline. Tapping a tab selects it and calls
 * TagChangeListener.changeLine with the tab's x inside the visible row.
 */
public class HorizontalScrollTab extends HorizontalScrollView {

    public interface TagChangeListener {
        void changeLine(int locationXBegin, boolean isClick, int index);
    }

    /** How many tabs fit on the screen at once. */
    public int mDefaultShowTagCount = 4;

    private final LinearLayout mTagLayout;
    private TagChangeListener mTagChangeListener;

    public HorizontalScrollTab(Context context) {
        this(context, null);
    }

    public HorizontalScrollTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTagLayout = new LinearLayout(context);
        mTagLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The tabs go into this single child, so the row can be wider than the screen and scroll.
        addView(mTagLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTags(List<String> tags) {
        mTagLayout.removeAllViews();
        // Uses the screen width, not the view width: on a 1080 px screen with 4 tabs, each tab is
        // 1080 / 4.8 = 225 px.
        int width = (int) (getResources().getDisplayMetrics().widthPixels / (mDefaultShowTagCount + 0.8));
        for (int i = 0; i < tags.size(); i++) {
            final int index = i;
            TextView tag = new TextView(getContext());
            tag.setText(tags.get(i));
            tag.setGravity(Gravity.CENTER);
            tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                    if (mTagChangeListener != null) {
                        // getLeft is measured inside the full row; subtracting getScrollX gives
                        // the x on screen. For example, a tab at 450 with 225 scrolled reports
                        // 225.
                        mTagChangeListener.changeLine(v.getLeft() - getScrollX(), true, index);
                    }
                }
            });
            mTagLayout.addView(tag, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // With an empty list this colours nothing.
        select(0);
    }

    public void setOnTagChangeListener(TagChangeListener listener) {
        mTagChangeListener = listener;
    }

    /**
     * Colours tabs by position: the chosen index is black and the others gray, and an index past
     * the end leaves every tab gray.
     */
    private void select(int index) {
        for (int i = 0; i < mTagLayout.getChildCount(); i++) {
            ((TextView) mTagLayout.getChildAt(i)).setTextColor(i == index ? Color.BLACK : Color.GRAY);
        }
    }
}
