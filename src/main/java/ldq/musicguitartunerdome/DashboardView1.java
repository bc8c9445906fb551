package ldq.musicguitartunerdome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Tuner dial: a 240 degree scale of ±10 Hz around the standard, a needle at the real-time
 * difference, the header text above the centre and the difference below it.
 */
public class DashboardView1 extends View {

    private static final int RANGE = 10;          // Hz either side of the standard
    private static final float START_ANGLE = 150; // scale runs clockwise from 150 to 390 degrees
    private static final float SWEEP_ANGLE = 240;

    private String mHeaderText = "";
    private double mStandardSize;                 // value at the centre of the scale
    private double mRealTimeValue;                // difference from the standard, in Hz

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mDensity;

    public DashboardView1(Context context) {
        this(context, null);
    }

    public DashboardView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setmHeaderText(String headerText) {
        mHeaderText = headerText == null ? "" : headerText;
        invalidate();
    }

    /** Sets the value the centre of the scale stands for and puts the needle back on the centre. */
    public void setStandardSize(double standardSize) {
        mStandardSize = standardSize;
        mRealTimeValue = 0;
        invalidate();
    }

    /** Moves the needle to this difference from the standard (clamped to the scale). */
    public void setRealTimeValue(double realTimeValue) {
        mRealTimeValue = realTimeValue;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (220 * mDensity);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - 8 * mDensity;
        if (radius <= 0) {
            return;
        }
        mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // scale arc, with the in-tune zone (±0.5 Hz) in green
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * mDensity);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mRect, START_ANGLE, SWEEP_ANGLE, false, mPaint);
        mPaint.setColor(Color.rgb(0x4c, 0xaf, 0x50));
        canvas.drawArc(mRect, angleOf(-0.5), SWEEP_ANGLE / (2 * RANGE), false, mPaint);

        // ticks every 1 Hz, labels every 5 Hz
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(11 * mDensity);
        for (int hz = -RANGE; hz <= RANGE; hz++) {
            double a = Math.toRadians(angleOf(hz));
            float inner = radius - (hz % 5 == 0 ? 12 : 6) * mDensity;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mDensity);
            canvas.drawLine(cx + (float) (inner * Math.cos(a)), cy + (float) (inner * Math.sin(a)),
                    cx + (float) (radius * Math.cos(a)), cy + (float) (radius * Math.sin(a)), mPaint);
            if (hz % 5 == 0) {
                float r = radius - 24 * mDensity;
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawText(format(mStandardSize + hz), cx + (float) (r * Math.cos(a)),
                        cy + (float) (r * Math.sin(a)) + 4 * mDensity, mPaint);
            }
        }

        // header above the centre, value below it
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextSize(16 * mDensity);
        canvas.drawText(mHeaderText, cx, cy - radius / 3, mPaint);
        mPaint.setTextSize(22 * mDensity);
        canvas.drawText(String.format("%+.2f", mRealTimeValue), cx, cy + radius / 2, mPaint);

        // needle
        double needle = Math.max(-RANGE, Math.min(RANGE, mRealTimeValue));
        double a = Math.toRadians(angleOf(needle));
        float length = radius - 16 * mDensity;
        mPaint.setColor(Math.abs(mRealTimeValue) < 0.5 ? Color.rgb(0x4c, 0xaf, 0x50) : Color.RED);
        mPaint.setStrokeWidth(3 * mDensity);
        canvas.drawLine(cx, cy, cx + (float) (length * Math.cos(a)), cy + (float) (length * Math.sin(a)), mPaint);
        canvas.drawCircle(cx, cy, 5 * mDensity, mPaint);
    }

    private float angleOf(double difference) {
        return (float) (START_ANGLE + (difference + RANGE) * SWEEP_ANGLE / (2 * RANGE));
    }

    private static String format(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }
}
