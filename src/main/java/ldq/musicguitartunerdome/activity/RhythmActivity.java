/*
 * Runs a metronome screen: play() derives a tick period from the tempo and the lower number of the
 * time signature, and a java.util.Timer fires each tick. Each tick is pushed to the UI thread,
 * where it advances the ring view and plays sounds. Position 0 gets an accent, which is either a
 * ding or the chosen tick sound, and other positions play the chosen tick. With the voice toggle
 * on, the numMusic sample for the current position also plays. Sound pools are built in onResume
 * and released in onPause after pause() stops the timer. Tempo, signature and sound choices live
 * in static fields, so they carry over to a new instance of the screen within the same process.
 */
package ldq.musicguitartunerdome.activity;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.base.BaseActivity;
import ldq.musicguitartunerdome.custom.ShareDialog;
import ldq.musicguitartunerdome.widget.AnnularView;
import ldq.musicguitartunerdome.widget.BPCPopWindows;
import ldq.musicguitartunerdome.widget.BPMPopWindows;

public class RhythmActivity extends BaseActivity {

    private ImageView iv_play;
    private ImageView iv_pause;
    private TextView tv_bpm;
    private TextView tv_bpc;
    private AnnularView annularView;
    private ImageView iv_back;
    private ImageView iv_share;
    private ImageView iv_sound1; //人声
    private ImageView iv_sound2; //自带声音
    private ImageView iv_sound3; //自选声音
    private ImageView iv_tishi;

    /**
     * When true, each tick also plays the numMusic sample at the ring's current position.
     */
    private static Boolean sound1 = true;

    /**
     * Chooses the accent on position 0: true plays the ding sample, false plays the selected tick
     * sample.
     */
    private static Boolean sound2 = true;

    /**
     * 1-based index into music of the selected tick sound, cycled from 1 to music.length by
     * setSound3.
     */
    private static int sound3 = 1;
    private int[] numMusic = new int[]{R.raw.num1, R.raw.num2, R.raw.num3, R.raw.num4, R.raw.num5, R.raw.num6, R.raw.num7, R.raw.num8};
    private int[] music = new int[]{R.raw.tick_1, R.raw.tick_2, R.raw.tick_3, R.raw.tick_4, R.raw.tick_5, R.raw.tick_6};

    /**
     * Holds one SoundPool per numMusic sample; sampleIds[i] receives its id from pool i's
     * load-complete callback, so the two arrays share indexes.
     */
    private SoundPool soundPool[] = new SoundPool[numMusic.length];
    private int sampleIds[] = new int[numMusic.length];

    private SoundPool soundPoolDing;
    private int sampleIdDing;

    private SoundPool soundPoolMusic;
    private int sampleIdMusic;

    /**
     * Set by pause() to whether playback was running when it was called, and left true after
     * stopping, so onDismissListener can resume playback once a popup closes.
     */
    private static Boolean isPlaying = false;
    private static int bpm = 60;
    /**
     * bpcUp sets how many segments the ring has; bpcDown divides the tick period in play().
     */
    private static int bpcUp = 4;
    private static int bpcDown = 4;

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Tick period in milliseconds from the last play() call; it is compared with the value
     * captured at the start of play() to detect a change.
     */
    private int period;

    Calendar cal;

    @Override
    public void initSetting() {
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.nav_bg_color),true);
    }

    @Override
    public void initView() {
        iv_share = findViewById(R.id.iv_share);
        annularView = findViewById(R.id.annularView);
        annularView.setCopiesNumber(bpcUp);
        iv_play = findViewById(R.id.iv_play);
        iv_pause = findViewById(R.id.iv_pause);
        tv_bpm = findViewById(R.id.tv_bpm);
        tv_bpc = findViewById(R.id.tv_bpc);
        iv_back = findViewById(R.id.iv_back);
        iv_sound1 = findViewById(R.id.iv_sound1);
        iv_sound2 = findViewById(R.id.iv_sound2);
        iv_sound3 = findViewById(R.id.iv_sound3);
    }

    @Override
    public void initEvent() {
        iv_share.setOnClickListener(this);
        iv_play.setOnClickListener(this);
        iv_pause.setOnClickListener(this);
        tv_bpm.setOnClickListener(this);
        tv_bpc.setOnClickListener(this);
        iv_sound1.setOnClickListener(this);
        iv_sound2.setOnClickListener(this);
        iv_sound3.setOnClickListener(this);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_share:
                new ShareDialog(getContext()).getShareImage(1, 0);
                break;
            case R.id.iv_play:
                play();
                break;
            case R.id.iv_pause:
                pause();
                break;
            case R.id.tv_bpm:
                pause();
                // Playback stops while the tempo popup is open; the popup gets the current bpm
                // plus 20 and 300, and onDismissListener resumes playback if the pause just above
                // found it running.
                new BPMPopWindows(getContext(), bpm, 20, 300, onChangeBpmListener, onDismissListener).showAtLocation();
                break;
            case R.id.tv_bpc:
                pause();
                new BPCPopWindows(getContext(), bpcUp, bpcDown, onChangeBpcListener, onDismissListener).showAtLocation();
                break;
            case R.id.iv_sound1:
                sound1 = !sound1;
                setSound1();
                break;
            case R.id.iv_sound2:
                sound2 = !sound2;
                setSound2();
                break;
            case R.id.iv_sound3:

                // Steps to the next tick sound; setSound3 wraps 7 back to 1 and loads the new
                // sample.
                sound3++;
                setSound3();

                break;
        }
    }

    @Override
    public int getLayoutFile() {
        return R.layout.activity_rhythm;
    }

    /**
     * Ticks every 240000 / bpm / bpcDown ms: 60 bpm in x/4 gives 240000/60/4 = 1000 ms, and in x/8
     * gives 500 ms. The previous period is captured first; if it differs, the first tick cancels
     * this timer and calls play() again. In that second call the captured value matches, so its
     * schedule keeps running. Swapping the icons is what pause() reads as the playing state.
     */
    public void play(){

        int oldPeriod = period;

        period = 240000 / bpm / bpcDown;
        iv_pause.setVisibility(View.VISIBLE);
        iv_play.setVisibility(View.GONE);

        timer = new Timer();
        // Timer callbacks run on the timer's own thread, so each tick posts its work to the UI
        // thread, where the views and sound pools are touched.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Taken on the first tick after any period change, including the first
                        // start, when period was still 0.
                        if(oldPeriod != period){

                            //重新创建
                            timer.cancel();
                            timer = null;
                            timerTask.cancel();
                            timerTask = null;

                            play();


                        }else{

                            // The ring advances first, so the sounds below use the new position.
                            annularView.addPosition();

                            // The position indexes the eight number pools, so it must stay within
                            // 0 to 7 whenever the voice is on.
                            if(sound1){

                                soundPool[annularView.getPosition()].play(
                                        sampleIds[annularView.getPosition()],
                                        1, 1, 1, 0, 1);

                                // Logs the second and millisecond of each voiced tick, which can
                                // be used to check tick spacing.
                                cal = Calendar.getInstance();
                                Log.d("RhythmActivity", cal.get(Calendar.SECOND) + "-" + cal.get(Calendar.MILLISECOND));
                            }


                            // Position 0 gets the accent chosen by sound2; every other position
                            // plays the selected tick sound.
                            if (annularView.getPosition() == 0) {

                                if(sound2){

                                    soundPoolDing.play(sampleIdDing, 1, 1, 1, 0, 1);

                                }else{

                                    soundPoolMusic.play(sampleIdMusic, 1, 1, 1, 0, 1);

                                }

                            } else {

                                soundPoolMusic.play(sampleIdMusic, 1, 1, 1, 0, 1);

                            }

                        }

                    }
                });
            }
        };
        // A delay of 0 fires the first tick at once, then one every period ms.
        timer.schedule(timerTask, 0, period);

        // The screen stays on while ticking; pause() clears this.
        annularView.setKeepScreenOn(true);
    }

    /**
     * Treats the play icon being GONE as the running state. When playback is already stopped, the
     * only effect is setting isPlaying to false. That lets it be called unconditionally before
     * popups and from onPause.
     */
    public void pause(){
        isPlaying = iv_play.getVisibility() == View.GONE;
        if(isPlaying){
            timer.cancel();
            timer = null;
            timerTask.cancel();
            timerTask = null;

            iv_pause.setVisibility(View.GONE);
            iv_play.setVisibility(View.VISIBLE);

            // Position -1 resets the ring before the next start, and invalidate redraws it.
            annularView.setPosition(-1);
            annularView.invalidate();

            annularView.setKeepScreenOn(false);
        }
    }

    /**
     * These callbacks go to the tempo and signature popups; the listeners below store the new
     * values in the static fields and refresh the labels and ring.
     */
    public interface OnChangeBpmListener {
        public void onChangeBpm(int bpm);
    }

    public interface OnChangeBpcListener {
        public void onChangeBpc(int up, int down);
    }

    public interface OnDismissListener {
        public void OnDismiss();
    }

    public OnChangeBpmListener onChangeBpmListener = new OnChangeBpmListener() {
        @Override
        public void onChangeBpm(int bpm) {
            RhythmActivity.bpm = bpm;
            setBpm();
        }
    };

    public OnChangeBpcListener onChangeBpcListener = new OnChangeBpcListener() {
        @Override
        public void onChangeBpc(int up, int down) {
            RhythmActivity.bpcUp = up;
            RhythmActivity.bpcDown = down;
            setBpc();
        }
    };

    public OnDismissListener onDismissListener = new OnDismissListener() {
        @Override
        public void OnDismiss() {
            // isPlaying was set by the pause() call made just before the popup opened, so only
            // playback that was running resumes.
            if(isPlaying){
                play();
            }
        }
    };

    @Override
    public void onResume() {
        // Pools are rebuilt here because onPause releases them. The setters then redraw labels and
        // icons from the static values, and setSound3 needs soundPoolMusic to exist first.
        super.onResume();
        initSoundPool();
        setBpm();
        setBpc();
        setSound1();
        setSound2();
        setSound3();

    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is stopped before the release so that no tick plays on a released pool.
        pause();
        releaseSoundPool();
    }

    public void setBpm(){
        tv_bpm.setText(bpm + "");
        annularView.invalidate();
    }

    public void setBpc(){
        tv_bpc.setText(bpcUp + " / " + bpcDown);
        annularView.setCopiesNumber(bpcUp);
        annularView.invalidate();
    }

    public void setSound1(){
        if(sound1){
            iv_sound1.setImageResource(R.mipmap.people_open);
        }else{
            iv_sound1.setImageResource(R.mipmap.people_close);
        }
    }

    public void setSound2(){
        if(sound2){
            iv_sound2.setImageResource(R.mipmap.ding_open);
        }else{
            iv_sound2.setImageResource(R.mipmap.ding_close);
        }
    }

    /**
     * Wraps sound3 from music.length + 1 (7) back to 1, shows the matching icon and loads that
     * sample into soundPoolMusic; sampleIdMusic updates once the load completes.
     */
    public void setSound3(){

        if(sound3 == music.length + 1){
            sound3=1;
        }

        if(sound3 == 1){
            iv_sound3.setImageResource(R.mipmap.music1);
        }else if(sound3 == 2){
            iv_sound3.setImageResource(R.mipmap.music2);
        }else if(sound3 == 3){
            iv_sound3.setImageResource(R.mipmap.music3);
        }else if(sound3 == 4){
            iv_sound3.setImageResource(R.mipmap.music4);
        }else if(sound3 == 5){
            iv_sound3.setImageResource(R.mipmap.music5);
        }else if(sound3 == 6){
            iv_sound3.setImageResource(R.mipmap.music6);
        }

        soundPoolMusic.load(getContext(), music[sound3 - 1], 1);
    }

    /**
     * Creates eight number pools, one ding pool and one tick pool, each loading one sample.
     * Loading is asynchronous, and the sample id fields are written by the load-complete
     * callbacks.
     */
    public void initSoundPool(){

        for(int i=0; i<soundPool.length; i++){

            soundPool[i] = new SoundPool(256, AudioManager.STREAM_MUSIC, 5);
            // The loop index is copied to a final local so the callback stores into the matching
            // sampleIds slot.
            final int finalI = i;
            soundPool[i].setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    sampleIds[finalI] = sampleId;
                }
            });
            soundPool[i].load(getContext(), numMusic[i], 1);

        }

        soundPoolDing = new SoundPool(256, AudioManager.STREAM_MUSIC, 5);
        soundPoolDing.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                sampleIdDing = sampleId;
            }
        });
        soundPoolDing.load(getContext(), R.raw.ding, 1);

        soundPoolMusic = new SoundPool(256, AudioManager.STREAM_MUSIC, 5);
        soundPoolMusic.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                sampleIdMusic = sampleId;
            }
        });
        soundPoolMusic.load(getContext(), music[sound3 - 1], 1);

    }

    public void releaseSoundPool(){
        for(int i=0; i<soundPool.length; i++){
            soundPool[i].release();
        }
        soundPoolDing.release();
        soundPoolMusic.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
