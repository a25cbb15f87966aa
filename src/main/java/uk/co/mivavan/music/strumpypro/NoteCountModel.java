/*
 * Holds the fixed note counts '1' to '6' as strings; getIndex gives a value's position, e.g. '3'
 * gives 2, or -1 when absent.
 */
package uk.co.mivavan.music.strumpypro;

/**
 * Model used to hold the note count values
 */
public class NoteCountModel {
    private String[] values = { "1", "2", "3", "4", "5", "6" };

    public int getIndex(String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
    public String[] getValues() {
        return values;
    }
}
