package ldq.musicguitartunerdome.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The metronome's beat ring: a ring cut into one segment per beat of the bar, starting at the top
 * and going clockwise. The segment of the current beat is highlighted; position -1 highlights none.
 */
public class AnnularView extends View {

    private static final float GAP_ANGLE = 6;

    private int mCopiesNumber = 4;
    private int mPosition = -1;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public AnnularView(Context context) {
        this(context, null);
    }

    public AnnularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /** Number of beats (segments) in the ring. */
    public void setCopiesNumber(int copiesNumber) {
        mCopiesNumber = Math.max(1, copiesNumber);
        if (mPosition >= mCopiesNumber) {
            mPosition = -1;
        }
        invalidate();
    }

    /** Moves to the next beat, back to 0 after the last one. */
    public void addPosition() {
        mPosition = (mPosition + 1) % mCopiesNumber;
        invalidate();
    }

    public int getPosition() {
        return mPosition;
    }

    /** -1 resets the ring: nothing highlighted and the next beat is 0. */
    public void setPosition(int position) {
        mPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setStrokeWidth(stroke);
        float sweep = 360f / mCopiesNumber;
        for (int i = 0; i < mCopiesNumber; i++) {
            mPaint.setColor(i == mPosition ? Color.rgb(0xff, 0x98, 0x00) : Color.LTGRAY);
            float gap = mCopiesNumber > 1 ? GAP_ANGLE : 0;
            canvas.drawArc(mRect, -90 + i * sweep + gap / 2, sweep - gap, false, mPaint);
        }
    }
}
