/*
 * A clickable text span that opens CommonDetailaActivity with a page flag and address chosen by
 * kind. Kind 1 sends flag 19 with the agreement page, and every other kind sends flag 20 with the
 * privacy page.
 */
package ldq.musicguitartunerdome.util;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import ldq.musicguitartunerdome.activity.CommonDetailaActivity;

/**
 * 协议链接: kind 1 opens the user agreement (详情页 flag 19), kind 2 the privacy policy (flag 20).
 */
public class MyClickableSpan extends ClickableSpan {

    private static final String AGREEMENT_URL = "https://app.example/page/agreement";
    private static final String PRIVACY_URL = "https://app.example/page/privacy";

    private Context context;
    private int kind;

    public MyClickableSpan(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(context, CommonDetailaActivity.class);
        if (kind == 1) {
            intent.putExtra("flag", 19);
            intent.putExtra("url", AGREEMENT_URL);
        } else {
            intent.putExtra("flag", 20);
            intent.putExtra("url", PRIVACY_URL);
        }
        context.startActivity(intent);
    }
}
