/*
 * After inflation the group walks its whole view tree once, records each RadioButton and attaches
 * one shared listener to it. When a button becomes checked, the listener unchecks the previously
 * recorded one under a guard flag, then stores the new id and notifies. The checked button is
 * tracked by view id, so buttons need distinct ids.
 */
package ldq.musicguitartunerdome.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A LinearLayout that acts like a RadioGroup for RadioButtons at any depth inside it (for example
 * rows of buttons in child layouts): checking one unchecks the others and tells the listener once.
 */
public class FlowRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(FlowRadioGroup group, int checkedId);
    }

    private final List<RadioButton> mButtons = new ArrayList<>();
    /**
     * The value -1 means no button is checked. It equals View.NO_ID, so a checked button without
     * an id looks the same as no selection.
     */
    private int mCheckedId = -1;
    /**
     * True only while uncheckCurrent calls setChecked(false), so the callback that call triggers
     * is ignored.
     */
    private boolean mProtectFromCheckedChange;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecked events are ignored; only the newly checked button drives the update.
            if (mProtectFromCheckedChange || !isChecked) {
                return;
            }
            // Checking the already recorded button again skips the uncheck but still notifies with
            // the same id.
            if (buttonView.getId() != mCheckedId) {
                uncheckCurrent();
            }
            setCheckedId(buttonView.getId());
        }
    };

    public FlowRadioGroup(Context context) {
        super(context);
    }

    public FlowRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Buttons are collected once, here, so only buttons present at inflation join the group.
        collectButtons(this);
    }

    private void collectButtons(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                mButtons.add(button);
                button.setOnCheckedChangeListener(mChildListener);
                // With several buttons pre-checked in the layout, each later one unchecks the
                // earlier, so the last in depth-first order stays checked. The listener is not
                // called here.
                if (button.isChecked()) {
                    uncheckCurrent();
                    mCheckedId = button.getId();
                }
            } else if (child instanceof ViewGroup) {
                collectButtons((ViewGroup) child);
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /** Unchecks every button and tells the listener with -1 (like RadioGroup, even if none was checked). */
    public void clearCheck() {
        uncheckCurrent();
        setCheckedId(-1);
    }

    /** The index-th RadioButton inside the group, in layout order, or null. */
    public RadioButton getRadioButton(int index) {
        // The index follows depth-first layout order; an out-of-range index returns null instead
        // of throwing.
        return index >= 0 && index < mButtons.size() ? mButtons.get(index) : null;
    }

    private void uncheckCurrent() {
        if (mCheckedId == -1) {
            return;
        }
        // Looks the id up across the group's tree; if it no longer resolves to a RadioButton,
        // nothing is unchecked.
        View view = findViewById(mCheckedId);
        if (view instanceof RadioButton) {
            mProtectFromCheckedChange = true;
            ((RadioButton) view).setChecked(false);
            mProtectFromCheckedChange = false;
        }
    }

    /**
     * Notifies even when the id equals the previous value.
     */
    private void setCheckedId(int id) {
        mCheckedId = id;
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, id);
        }
    }
}
