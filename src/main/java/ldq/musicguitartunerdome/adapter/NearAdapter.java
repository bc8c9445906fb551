/*
 * Reuses CurrentAdapter unchanged, so nearby rows bind and open exactly as current-city rows do.
 */
package ldq.musicguitartunerdome.adapter;

import android.content.Context;

/**
 * 附近的琴馆列表，行和当前城市列表一样
 */
public class NearAdapter extends CurrentAdapter {

    public NearAdapter(Context context) {
        super(context);
    }
}
