package ldq.musicguitartunerdome.music;

import java.text.DecimalFormat;

import ldq.musicguitartunerdome.uihelper.UIHelper;

/**
 * Maps a frequency to the nearest note in the notes table and reports it through UIHelper.
 */
public class NotePitchMap {

    private static final double PITCH_HIGH_LIMIT = 40000;
    private static final double PITCH_LOW_LIMIT = 0;
    /**
     * Widens each octave row by 1.2 Hz at both ends. When widened rows overlap, the first matching
     * row wins.
     */
    private static final double ALLOWABLE_ERROR = 1.2;

    /**
     * this array is the default note array. It will print proper name of note for current frequency.
     */
    private static String[] noteNames = {"C", "C#", "D", "Eb", "E", "F", "F#", "G", "G#", "A", "Bb", "B"};

    private static String[] pitchNames1 = {"C1", "C1#/D1b", "D1", "D1#/E1b", "E1", "F1", "F1#/G1b", "G1", "G1#/A1b", "A1", "A1#/B1b", "B1"};
    private static String[] pitchNames2 = {"C", "C#/Db", "D", "D#/Eb", "E", "F", "F#/Gb", "G", "G#/Ab", "A", "A#/Bb", "B"};
    private static String[] pitchNames3 = {"c", "c#/db", "d", "d#/eb", "e", "f", "f#/gb", "g", "g#/ab", "a", "a#/bb", "b"};
    private static String[] pitchNames4 = {"c1", "c1#/d1b", "d1", "d1#/e1b", "e1", "f1", "f1#/g1b", "g1", "g1#/a1b", "a1", "a1#/b1b", "b1"};
    private static String[] pitchNames5 = {"c2", "c2#/d2b", "d2", "d2#/e2b", "e2", "f2", "f2#/g2b", "g2", "g2#/a2b", "a2", "a2#/b2b", "b2"};
    private static String[] pitchNames6 = {"c3", "c3#/d3b", "d3", "d3#/e3b", "e3", "f3", "f3#/g3b", "g3", "g3#/a3b", "a3", "a3#/b3b", "b3"};
    private static String[] pitchNames7 = {"c4", "c4#/d4b", "d4", "d4#/e4b", "e4", "f4", "f4#/g4b", "g4", "g4#/a4b", "a4", "a4#/b4b", "b4"};

    private static String[][] pitchGroups = {pitchNames1, pitchNames2, pitchNames3, pitchNames4, pitchNames5, pitchNames6, pitchNames7};

    /**
     * This array is static. It represents the frequency values of all notes.
     * each array in a cell has values of current note's octaves
     */
    public static double[][] notes = new double[9][12];


    /**
     * This method takes the hertz value of the note and displays it through the helper
     *
     * @param hz takes hertz value
     */
    public static void displayNoteOf(double hz, UIHelper helper) {
        /**
         * if pitch is lower than the pitch low limit or higher than the high limit
         * prints an empty screen
         */
        if (hz < PITCH_LOW_LIMIT || hz > PITCH_HIGH_LIMIT) {
            // Out of range, the text is empty and both octave and note index are -1.
            helper.display("", 0, hz, -1, -1);
            return;
        }
        /**
         * first it checks out given hertz value which array row belongs to
         */
        double[] octave = null;
        int arrayFirstIndex = -1;
        for (int i = 0; i < notes.length; i++) {
            /**
             * If note is in the rows of i, the octave variable will record its pointer, and arrayFirstIndex will record
             * its index value
             */
            if (hz > notes[i][0] - ALLOWABLE_ERROR && hz < notes[i][notes[i].length - 1] + ALLOWABLE_ERROR) {
                octave = notes[i];
                arrayFirstIndex = i;
                break;
            }
        }
        if (octave == null) {
            // No row matched, so the octave passed on is still -1.
            helper.display("", 0, hz, arrayFirstIndex, -1);
            return;

        }
        /**
         * These are variables to calculate the deviation of a note
         * objectiveValue represents the smallest absolute distance found so far
         * closestIndex represents the index of the closest note
         * deviation represents the signed difference to the closest note
         */
        double objectiveValue = 1000;
        double deviation = 1000;
        int closestIndex = -1;
        for (int i = 0; i < octave.length; i++) {
            /**
             * Checks which note is closest to the given frequency value
             */
            double current = Math.abs(hz - octave[i]);
            // Strict < means a tie keeps the lower note.
            if (current < objectiveValue) {
                objectiveValue = current;
                deviation = hz - octave[i];
                closestIndex = i;
            }
        }

        // A ratio as a percentage, where 100 is exactly in tune. For example, 442 Hz against 440
        // Hz gives about 100.45.
        double fineTune = (hz / octave[closestIndex]) * 100;

        /**
         * Display the note
         */
        String noteName = "";
        // Note name plus row index; for example, index 9 in row 4 gives "A4".
        noteName = noteNames[closestIndex] + Integer.toString(arrayFirstIndex);

        String fStr;
        // Always two decimals, for example 440 gives "440.00".
        fStr = new DecimalFormat("#.00").format(hz);

        // The cast truncates toward zero, so -0.7 Hz shows 0 and 2.9 Hz shows 2.
        String finalText = noteName + "    " + fStr + "    " + (int) deviation;


        helper.display(finalText, fineTune, hz, arrayFirstIndex, closestIndex);

    }

    public static double[] getOct(int group) {
        // Returns the live row, so writes to it change later lookups.
        return notes[group];
    }

    public static String[] getPitchGroup(int index) {
        // Valid indexes are 0 to 6.
        return pitchGroups[index];
    }
}
