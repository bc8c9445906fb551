package ldq.musicguitartunerdome.recording;

import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the microphone for the tuner screens through Robolectric's AudioRecord shadow: a sine of
 * the given pitch for a given number of AudioRecorder frames, then nothing (reads return 0) until
 * the next play, so each play gives exactly that many readings.
 */
public class SineMicrophone {
    private static final int RATE = 44100;
    private static final int FRAME = 4096;

    private final Object lock = new Object();
    private final Set<Thread> readers = ConcurrentHashMap.newKeySet();
    private double hz;
    private long pending;
    private long position;
    private boolean waiting;

    public SineMicrophone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                return read(data, offset, size);
            }
        });
    }

    private int read(short[] data, int offset, int size) {
        readers.add(Thread.currentThread());
        synchronized (lock) {
            if (pending == 0) {
                // the recorder is back for more: the frames played so far have been reported
                waiting = true;
                lock.notifyAll();
                try {
                    lock.wait(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                if (pending == 0) {
                    return 0;
                }
            }
            int n = (int) Math.min(size, pending);
            for (int i = 0; i < n; i++) {
                data[offset + i] = (short) Math.round(8000 * Math.sin(2 * Math.PI * hz * (position + i) / RATE));
            }
            position += n;
            pending -= n;
            waiting = false;
            return n;
        }
    }

    /** Plays hz for that many frames, waits until the recorder has reported them and runs the UI. */
    public void play(double hz, int frames) {
        synchronized (lock) {
            this.hz = hz;
            pending = (long) frames * FRAME;
            waiting = false;
            lock.notifyAll();
            long deadline = System.currentTimeMillis() + 10000;
            while (pending > 0 || !waiting) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    fail("the tuner did not read the microphone");
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops every recorder that read from this microphone. */
    public void close() throws InterruptedException {
        AudioRecorder.deinit();
        for (Thread t : readers) {
            t.join(2000);
        }
        ShadowAudioRecord.clearSource();
    }
}
