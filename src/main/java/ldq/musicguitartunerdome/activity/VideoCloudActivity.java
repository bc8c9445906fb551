/*
 * Reads a title, an optional full-screen flag and a video address from the starting Intent. It
 * plays that address in a VideoView, with the platform MediaController for playback controls.
 * Full-screen mode asks for landscape, hides the status bar and removes the title bar. Playback is
 * stopped when the activity is destroyed.
 */
package ldq.musicguitartunerdome.activity;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;

/**
 * Plays a demo/course video: extras "title" (String or CharSequence), "videoURL" and, from the
 * router, "isFullScreen" ("true"/"1" plays it full screen in landscape without the title bar).
 */
public class VideoCloudActivity extends BaseActivity {

    private RelativeLayout rl_title;
    private TextView tv_back, tv_title;
    private VideoView videoView;

    @Override
    public int getLayoutFile() {
        return R.layout.activity_video_cloud;
    }

    @Override
    public void initSetting() {

    }

    @Override
    public void initView() {
        rl_title = findViewById(R.id.rl_title);
        tv_back = findViewById(R.id.tv_back);
        tv_title = findViewById(R.id.tv_title);
        videoView = findViewById(R.id.videoView);
    }

    @Override
    public void initEvent() {
        tv_back.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // getCharSequenceExtra also returns a String extra, since a String is a CharSequence; null
        // shows an empty title.
        CharSequence title = getIntent().getCharSequenceExtra("title");
        tv_title.setText(title == null ? "" : title);
        String isFullScreen = getIntent().getStringExtra("isFullScreen");
        if ("true".equals(isFullScreen) || "1".equals(isFullScreen)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            rl_title.setVisibility(View.GONE);
        }
        String videoURL = getIntent().getStringExtra("videoURL");
        // With no address a toast is shown and nothing is started; the screen stays open with an
        // empty player.
        if (videoURL == null || "".equals(videoURL)) {
            showToast("视频地址为空");
            return;
        }
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(videoURL));
        videoView.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops playback so the player lets go of its media when the screen is destroyed.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
