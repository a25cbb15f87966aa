/*
 * Holds the fixed octave labels '1' to '7' as strings; getIndex returns a label's position, e.g.
 * '7' gives 6, or -1 if absent.
 */
package uk.co.mivavan.music.strumpypro;

/**
 * Model used to hold the Octave  values
 */
public class OctaveModel {


    private String[] octaveValues = { "1", "2", "3", "4", "5", "6", "7" };

    public int getIndex(String value) {
        for (int i = 0; i < octaveValues.length; i++) {
            if (octaveValues[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public String[] getOctaveValues() {
        return octaveValues;
    }
}
