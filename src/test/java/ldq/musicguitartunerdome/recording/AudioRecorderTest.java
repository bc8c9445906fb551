/*
 * Feeds AudioRecorder a synthetic sine through Robolectric's AudioRecord shadow and collects every
 * pitch it passes to UIHelper.display. record installs a source that writes consecutive samples of
 * the sine, starts AudioRecorder.run on its own thread, waits until 20 × 4096 samples have been
 * read and then calls deinit. A shared sample counter keeps the wave continuous across reads.
 * tearDown calls deinit again and clears the source, so a failed test leaves no recorder or source
 * behind.
 */
package ldq.musicguitartunerdome.recording;

import android.media.AudioRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import ldq.musicguitartunerdome.uihelper.UIHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The tuners' microphone: AudioRecorder fed a 440 Hz and a 196 Hz sine through
 * Robolectric's AudioRecord shadow reports those pitches through UIHelper.display, and silence
 * reports none.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    private static final int RATE = 44100;

    /**
     * Written on the recorder's thread and read on the test thread, hence a copy-on-write list.
     */
    private final List<Double> pitches = new CopyOnWriteArrayList<>();
    /**
     * Shared between the source, which runs on the recorder's thread, and the wait loop on the
     * test thread.
     */
    private final AtomicLong samplesRead = new AtomicLong();
    private final UIHelper helper = new UIHelper() {
        @Override
        public void display(String noteText, double fineTune, double pitch, int octave, int noteIndex) {
            pitches.add(pitch);
        }
    };

    @After
    public void tearDown() {
        AudioRecorder.deinit();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void sinesAreReportedAtTheirPitch() throws Exception {
        for (double hz : new double[]{440, 196}) {
            pitches.clear();
            record(hz, 8000);
            assertFalse(pitches.isEmpty());
            for (double p : pitches) {
                // Each reported pitch must lie within 0.1 Hz of the one played: 439.95 passes for
                // 440, but 440.2 fails.
                assertEquals(hz, p, 0.1);
            }
        }
    }

    @Test
    public void silenceIsNotReported() throws Exception {
        // Amplitude 0 makes every sample 0 while reads still succeed, and record checks that
        // samples were read, so an empty list means silence is not reported rather than that
        // nothing was heard.
        record(440, 0);
        assertTrue(pitches.isEmpty());
    }

    /** Plays a sine of the given amplitude into the microphone for 20 frames, then stops. */
    private void record(final double hz, final double amplitude) throws Exception {
        samplesRead.set(0);
        final ShadowAudioRecord.AudioRecordSource sine = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // getAndAdd reserves this read's sample range, so index start + i continues
                // exactly where the previous read ended.
                long start = samplesRead.getAndAdd(size);
                for (int i = 0; i < size; i++) {
                    // Sample n is amplitude·sin(2π·hz·n/44100); at 440 Hz one period spans about
                    // 100.2 samples (44100 / 440).
                    data[offset + i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hz * (start + i) / RATE));
                }
                // The whole request is always filled, so every read returns size samples.
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
                return sine;
            }
        });
        AudioRecorder.init(RuntimeEnvironment.getApplication(), helper);
        // run is started on a separate thread because it keeps reading until deinit is called.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioRecorder.run();
            }
        });
        thread.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Waits for 20 frames of 4096 samples (81,920 samples, about 1.86 s of audio at 44.1 kHz),
        // with a 10 s limit.
        while (samplesRead.get() < 20 * 4096 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        AudioRecorder.deinit();
        thread.join(1000);
        // run() returns promptly after deinit()
        assertFalse(thread.isAlive());
        // Fails when the deadline, not the sample count, ended the wait.
        assertTrue(samplesRead.get() >= 20 * 4096);
    }
}
