package ldq.musicguitartunerdome.recording;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import ldq.musicguitartunerdome.music.NotePitchMap;
import ldq.musicguitartunerdome.uihelper.UIHelper;

/**
 * Reads the microphone and reports the pitch it hears through NotePitchMap.displayNoteOf.
 * The pitch is found in Java with the YIN method (difference function, cumulative mean
 * normalisation, absolute threshold, parabolic interpolation).
 * Use: init() then run() on a worker thread; deinit() from another thread makes run() return.
 */
public class AudioRecorder {

    private static final int SAMPLE_RATE = 44100;
    // 4096 samples = 93 ms per reading
    private static final int FRAME_SIZE = 4096;
    // the 12-tone tuner's table: C1 at A = 430 (31.96 Hz) to b4 at A = 450 (4040.8 Hz)
    private static final double MIN_HZ = 30;
    private static final double MAX_HZ = 4200;
    // RMS of 16-bit samples below which the frame counts as silence
    private static final double MIN_RMS = 100;
    private static final double YIN_THRESHOLD = 0.15;

    private static volatile boolean running;
    private static volatile UIHelper helper;

    /**
     * Pitch detection used to live in a native library loaded here. It is Java code now,
     * so there is nothing left to load; the call is kept for the screens that make it.
     */
    public static void enableNdk() {
    }

    /** Sets the receiver of the readings and arms run(). The context is not needed. */
    public static void init(Context context, UIHelper uiHelper) {
        helper = uiHelper;
        running = true;
    }

    /** Makes run() stop after the frame it is reading (at most about 0.1 s). */
    public static void deinit() {
        running = false;
    }

    /** Records and reports pitches until deinit() is called. Blocks the calling thread. */
    public static void run() {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBuffer, FRAME_SIZE * 2));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return;
        }
        short[] frame = new short[FRAME_SIZE];
        record.startRecording();
        try {
            while (running) {
                int filled = 0;
                while (running && filled < FRAME_SIZE) {
                    int read = record.read(frame, filled, FRAME_SIZE - filled);
                    if (read < 0) {
                        return;
                    }
                    filled += read;
                }
                if (!running) {
                    break;
                }
                double hz = detectPitch(frame, SAMPLE_RATE);
                if (hz > 0) {
                    NotePitchMap.displayNoteOf(hz, helper);
                }
            }
        } finally {
            record.stop();
            record.release();
        }
    }

    /** Returns the pitch of the frame in Hz, or -1 for silence or no clear pitch. */
    static double detectPitch(short[] x, int sampleRate) {
        double sum = 0;
        for (short s : x) {
            sum += (double) s * s;
        }
        if (Math.sqrt(sum / x.length) < MIN_RMS) {
            return -1;
        }
        int minLag = (int) (sampleRate / MAX_HZ);
        int maxLag = (int) (sampleRate / MIN_HZ) + 1;
        int window = x.length - maxLag;
        // d[tau]: squared difference between the frame and itself shifted by tau
        double[] d = new double[maxLag + 1];
        for (int tau = 1; tau <= maxLag; tau++) {
            double acc = 0;
            for (int j = 0; j < window; j++) {
                double diff = x[j] - x[j + tau];
                acc += diff * diff;
            }
            d[tau] = acc;
        }
        // cumulative mean normalised difference
        double[] cmnd = new double[maxLag + 1];
        cmnd[0] = 1;
        double total = 0;
        for (int tau = 1; tau <= maxLag; tau++) {
            total += d[tau];
            cmnd[tau] = total == 0 ? 1 : d[tau] * tau / total;
        }
        // first dip under the threshold, then down to its bottom
        int tau = minLag;
        while (tau < maxLag && cmnd[tau] >= YIN_THRESHOLD) {
            tau++;
        }
        if (tau >= maxLag) {
            return -1;
        }
        while (tau + 1 < maxLag && cmnd[tau + 1] < cmnd[tau]) {
            tau++;
        }
        // parabola through the three points around the minimum of d
        double period = tau;
        double a = d[tau - 1], b = d[tau], c = d[tau + 1];
        double denominator = a - 2 * b + c;
        if (denominator > 0) {
            period = tau + (a - c) / (2 * denominator);
        }
        return sampleRate / period;
    }
}
