package ldq.musicguitartunerdome.activity;

import android.view.View;
import android.widget.TextView;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.util.SPUtils;

/**
 * Guide before the home screen. The short guide page is shown until the user enters once (SP 1
 * "guideShown"); later starts go straight on to HomeActivity.
 */
public class GuideActivity extends BaseActivity {

    private TextView btn_enter;
    private SPUtils sp;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_guide;
    }

    @Override
    public void initSetting() {

    }

    @Override
    public void initView() {
        btn_enter = findViewById(R.id.btn_enter);
    }

    @Override
    public void initEvent() {
        btn_enter.setOnClickListener(this);
    }

    @Override
    public void initData() {
        sp = new SPUtils(this, 1);
        if ((Boolean) sp.get("guideShown", false)) {
            enterHome();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_enter:
                sp.put("guideShown", true);
                sp.commit();
                enterHome();
                break;
        }
    }

    private void enterHome() {
        startActivity(HomeActivity.class);
        finish();
    }
}
