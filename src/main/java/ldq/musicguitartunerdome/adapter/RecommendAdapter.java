package ldq.musicguitartunerdome.adapter;

import android.content.Context;

/**
 * 推荐文章列表 (server type 2): the rows of the discover page, each opening its detail page.
 */
public class RecommendAdapter extends FindAdapter {

    public RecommendAdapter(Context context) {
        super(context);
    }
}
