/*
 * Holds an array of chord root names and finds a name's position by exact, case-sensitive match.
 */
package uk.co.mivavan.music.strumpypro;

public class ChordRootModel {
    private String[] chordRootValues;

    public ChordRootModel(String[] values) {
        this.chordRootValues = values;
    }

    public int getIndex(String value) {
        for (int i = 0; i < chordRootValues.length; i++) {
            // With duplicate names, the first position is returned.
            if (chordRootValues[i].equals(value))
                return i;
        }
        // Returns -1 when value is not in the array.
        return -1;
    }

    public String[] getChordRootValues() { return chordRootValues; }
}
