package ldq.musicguitartunerdome.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行布局 (标签): lays the items left to right and starts a new line when the next one does
 * not fit the width. It does not scroll; with isAutoMeasure the RecyclerView can wrap its height
 * around all the lines.
 */
public class AutoLineFeedLayoutManager extends RecyclerView.LayoutManager {

    private boolean isAutoMeasure;

    public AutoLineFeedLayoutManager(Context context, boolean isAutoMeasure) {
        this.isAutoMeasure = isAutoMeasure;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return isAutoMeasure;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);

        int lineStart = getPaddingLeft();
        int lineEnd = getWidth() - getPaddingRight();
        int left = lineStart;
        int top = getPaddingTop();
        int lineHeight = 0;

        for (int i = 0; i < getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int width = getDecoratedMeasuredWidth(child) + params.leftMargin + params.rightMargin;
            int height = getDecoratedMeasuredHeight(child) + params.topMargin + params.bottomMargin;

            //放不下就换行 (行首的放不下也留在本行)
            if (left + width > lineEnd && left > lineStart) {
                left = lineStart;
                top += lineHeight;
                lineHeight = 0;
            }

            layoutDecoratedWithMargins(child, left, top, left + width, top + height);
            left += width;
            lineHeight = Math.max(lineHeight, height);
        }
    }
}
