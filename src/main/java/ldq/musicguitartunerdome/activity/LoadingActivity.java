package ldq.musicguitartunerdome.activity;

import android.view.View;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.util.SPUtils;

/**
 * Launcher: with an ad config cached by HomeActivity (SP 1 "adavertising") it opens the splash ad,
 * which then leads to GuideActivity; otherwise it opens GuideActivity directly.
 */
public class LoadingActivity extends BaseActivity {

    @Override
    public int getLayoutFile() {
        return R.layout.activity_loading;
    }

    @Override
    public void initSetting() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initData() {
        String adConfig = (String) new SPUtils(this, 1).get("adavertising", "");
        // "{}" means there is no ad config (AdvertisementActivity checks the same value).
        if (!"".equals(adConfig) && !"{}".equals(adConfig)) {
            startActivity(AdvertisementActivity.class);
        } else {
            startActivity(GuideActivity.class);
        }
        finish();
    }

    @Override
    public void onClick(View v) {

    }
}
