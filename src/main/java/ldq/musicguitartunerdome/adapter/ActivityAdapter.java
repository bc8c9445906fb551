package ldq.musicguitartunerdome.adapter;

import android.content.Context;

/**
 * 近期活动列表 (server type 1): the rows of the discover page, each opening its detail page.
 */
public class ActivityAdapter extends FindAdapter {

    public ActivityAdapter(Context context) {
        super(context);
    }
}
