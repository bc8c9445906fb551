package ldq.musicguitartunerdome.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 富文本页面: a WebView declared in layouts (activity_common_detail, activity_rule); the screens
 * set it up and load their pages themselves.
 */
public class RichTextView extends WebView {

    public RichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
