package ldq.musicguitartunerdome;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The dial of the guided-practice screen (GenlianActivity); it works exactly like DashboardView1.
 */
public class DashboardGenlianView1 extends DashboardView1 {

    public DashboardGenlianView1(Context context) {
        super(context);
    }

    public DashboardGenlianView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
