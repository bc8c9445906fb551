package ldq.musicguitartunerdome.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import ldq.musicguitartunerdome.base.Url;

/**
 * WeChat Pay's callback screen: broadcasts Url.ACTION_RECHARGE with "wxResult" = errCode
 * (0 paid, -1 error, -2 cancelled), read by PayActivity, FlutterBuyActivity and CommonDetailaActivity.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Url.APP_ID, false);
        // An intent that is not a WeChat reply has nothing to handle.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent(Url.ACTION_RECHARGE);
            intent.setPackage(getPackageName());
            intent.putExtra("wxResult", resp.errCode);
            sendBroadcast(intent);
        }
        finish();
    }
}
