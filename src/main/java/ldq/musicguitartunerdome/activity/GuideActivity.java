/*
 * Shows the guide layout. Tapping the enter button starts HomeActivity and then finishes this
 * screen.
 */
package ldq.musicguitartunerdome.activity;

import android.view.View;
import android.widget.TextView;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;

/**
 * Guide before the home screen: a short page whose enter button opens HomeActivity.
 */
public class GuideActivity extends BaseActivity {

    private TextView btn_enter;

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

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_enter:
                startActivity(HomeActivity.class);
                // Finishing after the start takes the guide off the back stack, so Back on the
                // home screen does not bring it back.
                finish();
                break;
        }
    }
}
