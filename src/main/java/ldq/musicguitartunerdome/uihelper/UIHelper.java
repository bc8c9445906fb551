package ldq.musicguitartunerdome.uihelper;

/**
 * Receives each pitch reading. NotePitchMap.displayNoteOf calls it with:
 * noteText  "<note><row>    <Hz .00>    <int deviation>", or "" when no row of NotePitchMap.notes matches;
 * fineTune  pitch / nearest note * 100 (100 = in tune), 0 when no row matches;
 * pitch     the measured frequency in Hz (always passed);
 * octave    row of NotePitchMap.notes, -1 when none matches;
 * noteIndex index of the nearest note in that row (0..11), -1 when none matches.
 */
public interface UIHelper {
    void display(String noteText, double fineTune, double pitch, int octave, int noteIndex);
}
