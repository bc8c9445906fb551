/*
 * Runs a song's guided practice end to end. With permissions granted, PermissionActivity (type 1)
 * starts GenlianActivity after a second, and the test rebuilds that intent while feeding the
 * microphone a sine wave at the frequency in hz. Moving hz between string targets checks that auto
 * mode picks the played string, shows its tip, marks it after in-tune readings and moves the
 * needle by the deviation. A second test refuses the permissions and expects a toast, a finishing
 * screen and no practice screen. After each test the recorder and the audio source are cleared.
 */
package ldq.musicguitartunerdome.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import ldq.musicguitartunerdome.AppTest;
import ldq.musicguitartunerdome.R;
import ldq.musicguitartunerdome.bean.SearchResult;
import ldq.musicguitartunerdome.recording.AudioRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A song's guided practice behind the permission gate, and the refused gate. */
public class GenlianActivityTest extends AppTest {
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Written by the test thread and read by the audio source, which may run on another thread,
     * hence volatile.
     */
    private volatile double hz;

    @After
    public void stopMicrophone() {
        // Runs even when a test fails, so the next test never starts with this one's recorder or
        // audio source.
        AudioRecorder.deinit();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void songPracticeFollowsThePlayedString() {
        // 阳关三叠 is tuned 紧五弦: its fifth string is bB
        SearchResult.DataBean song = new Gson().fromJson(post("api/list/songs", "{\"key_arr\":[{\"keyword\":\"name = ?\","
                + "\"value\":\"阳关三叠\"}],\"preloads\":[\"OneString\",\"TwoString\",\"ThreeString\",\"FourString\","
                + "\"FiveString\",\"SixString\",\"SevenString\"]}", null), SearchResult.class).getData().get(0);
        String video = server.url() + "/video/1.mp4";
        // The permissions are granted up front so the gate goes on to practice; the refusal test
        // below covers the path where it asks.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        Robolectric.buildActivity(PermissionActivity.class, new Intent(app(), PermissionActivity.class).putExtra("type", 1)
                .putExtra("DataBean", song).putExtra("standardValue", "432").putExtra("videoURL", video)).setup();
        // The practice screen is started after a delay, and idling for one second runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent practice = nextStarted();
        assertEquals(GenlianActivity.class.getName(), practice.getComponent().getClassName());

        AtomicLong samples = new AtomicLong();
        // samples counts every sample handed out so far, so each read continues the wave where the
        // last one ended: a read of 1024 after 2048 samples computes points 2048 to 3071.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                long start = samples.getAndAdd(size);
                for (int i = 0; i < size; i++) {
                    // An amplitude of 8000 stays inside the 16-bit sample range, at a sample rate
                    // of 44100 Hz.
                    data[offset + i] = (short) Math.round(8000 * Math.sin(2 * Math.PI * hz * (start + i) / 44100));
                }
                return size;
            }
        });
        ActivityController<GenlianActivity> controller = Robolectric.buildActivity(GenlianActivity.class, practice).setup();
        GenlianActivity activity = controller.get();
        assertEquals(song.getTune(), text(activity, R.id.tv_document));
        assertEquals(song.getVote(), text(activity, R.id.tv_describe));
        assertEquals("bB", text(activity, R.id.tv_five));

        // targets at A = 432 Hz: 432 / base * 1.059463 ^ power; auto mode picks the string played
        hz = 432.0 / song.getFiveString().getBase() * Math.pow(1.059463, song.getFiveString().getPower());
        waitUntil(() -> "五弦  标准".equals(text(activity, R.id.tv_tips)));
        assertTrue(((RadioButton) activity.findViewById(R.id.radio5)).isChecked());
        // ten in-tune readings mark the string
        waitUntil(() -> activity.findViewById(R.id.iv_icon5).getVisibility() == View.VISIBLE);
        // Read from the current-frequency text, which shows the value with a " Hz" suffix.
        assertEquals(hz, Double.parseDouble(text(activity, R.id.tv_current_hz).replace(" Hz", "")), 0.1);
        // Set 1.5 Hz above the sixth string's target, which the tuner must report as the sixth
        // string played sharp.
        hz = 432.0 / song.getSixString().getBase() * Math.pow(1.059463, song.getSixString().getPower()) + 1.5;
        waitUntil(() -> "六弦  偏高".equals(text(activity, R.id.tv_tips)));
        assertTrue(((RadioButton) activity.findViewById(R.id.radio6)).isChecked());
        // The dashboard's needle value is private, so it is read by reflection; it should show the
        // 1.5 Hz offset.
        double needle = ReflectionHelpers.getField(activity.findViewById(R.id.dashboard_view_1), "mRealTimeValue");
        assertEquals(1.5, needle, 0.2);

        activity.findViewById(R.id.iv_btn_genlian).performClick();
        Intent played = nextStarted();
        assertEquals(VideoCloudActivity.class.getName(), played.getComponent().getClassName());
        assertEquals(song.getTune(), played.getCharSequenceExtra("title").toString());
        assertEquals(video, played.getStringExtra("videoURL"));
        // Ends the activity's lifecycle before @After tears down the recorder.
        controller.pause().stop().destroy();
    }

    @Test
    public void refusedPermissionClosesWithItsToast() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class,
                new Intent(app(), PermissionActivity.class).putExtra("type", 2)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the permission dialog opens and is refused
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        // Request code 105, with -1 (PackageManager.PERMISSION_DENIED) for all three permissions.
        activity.onRequestPermissionsResult(105, PERMISSIONS, new int[]{-1, -1, -1});
        assertEquals("权限打开失败！", latestToast());
        assertTrue(activity.isFinishing());
        // Once the permission dialog has opened, nothing else may be started.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private static String text(GenlianActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
