/*
 * Handles a push-notification click through the Umeng notify-click base activity: it sets a
 * layout, closes itself and opens LoadingActivity in its place.
 */
package ldq.musicguitartunerdome;

import android.content.Intent;
import android.os.Bundle;

import com.umeng.message.UmengNotifyClickActivity;

import ldq.musicguitartunerdome.activity.LoadingActivity;

public class PushActivity extends UmengNotifyClickActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hwpush);
        // finish() only schedules closing, so this activity is still a valid context for the
        // startActivity call that follows.
        finish();
        startActivity(new Intent(this, LoadingActivity.class));
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        intent.getStringExtra("body");
    }

}
