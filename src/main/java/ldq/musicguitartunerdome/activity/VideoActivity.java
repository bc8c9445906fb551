/*
 * Full-screen viewer driven by two intent extras: a "type" of 1 plays "url" as a video with
 * standard controls, and any other non-zero type shows it as a single image in a Banner. A type of
 * 0 finishes the activity. Tapping the image closes the screen, and a toast appears when the video
 * completes.
 */
package ldq.musicguitartunerdome.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.umeng.message.PushAgent;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.custom.GlideImageLoader;

public class VideoActivity extends Activity {
    private VideoView videoView;
    private Banner banner;
    private RelativeLayout rlVideo;
    private LinearLayout llPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Reports the app start to the push SDK for this screen.
        PushAgent.getInstance(this).onAppStart();
        initView();
        initData();
    }

    private void initView() {
        rlVideo = (RelativeLayout) findViewById(R.id.rl_video);
        llPicture=(LinearLayout) findViewById(R.id.ll_picture);
    }

    public void initData() {
        Intent intent=getIntent();
        int type=intent.getIntExtra("type",0);//1视频，其他图片
        if(type==0){
            // finish() does not return from this method, so the lines below still run.
            finish();
        }
        String url=intent.getStringExtra("url");
        if(type==1){
            rlVideo.setVisibility(View.VISIBLE);
            // An empty url leaves the area visible but loads nothing.
            if(!"".equals(url)){
                videoView = (VideoView) findViewById(R.id.videoView);
                playVideo(url);
            }
        }else{
            llPicture.setVisibility(View.VISIBLE);
            banner= (Banner) findViewById(R.id.banner);
            if(!"".equals(url)){
                setBanner(url);
            }

        }
    }


    private void playVideo(String path) {
        Uri uri = Uri.parse(path);
        //设置播放控制器和播放完成回调
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MyPlayerOnCompletionListener());
        //设置视频路径
        videoView.setVideoURI(uri);
        //开始播放视频
        videoView.start();
    }


    private void setBanner(String url){
        List<String> list=new ArrayList<>();
        // The list holds only this one url, so the banner shows a single page.
        list.add(url);
        //设置banner样式
        banner.setBannerStyle(BannerConfig.CIRCLE_INDICATOR);
        //设置图片加载器
        banner.setImageLoader(new GlideImageLoader());
        //设置banner动画效果
        banner.setBannerAnimation(Transformer.Default);
        //关闭自动轮播
        banner.isAutoPlay(false);
        //设置图片集合
        banner.setImages(list);
        //设置点击事件
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // Any tap on the image closes the viewer.
                finish();
            }
        });
        //banner设置方法全部调用完毕时最后调用
        banner.start();
    }


    class MyPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            Toast.makeText(VideoActivity.this, "播放完成了", Toast.LENGTH_SHORT).show();
        }
    }
}
