package ldq.musicguitartunerdome;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the WeChat app answering a request: it starts the app's callback screen (wxapi.*) with the
 * response in the extras, signed with the message checksum that the SDK checks.
 */
public final class WeChat {
    private static final String PACKAGE = "com.tencent.mm";

    private WeChat() {
    }

    public static void replies(Class<? extends android.app.Activity> entry, BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + ldq.musicguitartunerdome.base.Url.APP_ID;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), entry)
                .putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", PACKAGE)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, PACKAGE));
        Robolectric.buildActivity(entry, intent).setup();
    }
}
