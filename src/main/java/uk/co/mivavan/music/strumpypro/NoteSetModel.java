/*
 * Builds an indexable table of note labels. Slot 0 holds a default, followed either by seven
 * octaves of twelve names with the octave number appended, or by a caller's list copied into 128
 * slots. getIndex finds a label's slot and getNote reads one back by slot.
 */
package uk.co.mivavan.music.strumpypro;

/**
 * Model holding the selectable note names
 */
public class NoteSetModel {

    public static String DEFAULT_NOTE_VALUE = "None";

    private String[] values;
    private String[]  noteNames = {"C", "C#/Db", "D", "D#/Eb", "E", "F", "F#/Gb", "G", "G#/Ab", "A", "A#/Bb", "B"};


    public NoteSetModel() {
        // 85 slots are 1 default plus 7 octaves of 12 names; a label's slot is (octave-1)*12 +
        // name index + 1, e.g. 'D3' is 2*12+2+1 = 27.
        values = new String[85];
        values[0] = new String(DEFAULT_NOTE_VALUE);
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 12; j++) {
                values[(i*12)+j+1] = noteNames[j] + (i+1);
            }
        }
    }


    /**
     * Same layout with a caller-supplied default and names; nNames must have at least 12 entries.
     */
    public NoteSetModel(String defaultValue, String[] nNames){
        values = new String[85];
        values[0] = defaultValue;
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 12; j++) {
                values[(i*12)+j+1] = nNames[j] + (i+1);
            }
        }
    }


    /**
     * With fullCoverage there are 128 slots and nNames is copied from index 1, so at most 127
     * names fit. Slots past nNames stay null, and getIndex passes over them.
     */
    public NoteSetModel(String[] nNames, boolean fullCoverage){
        if(fullCoverage) {
            values = new String[128];
            values[0] = DEFAULT_NOTE_VALUE;
            for (int i = 0; i < nNames.length; i++) {
                values[i+1] = nNames[i];
            }

        }
        else {
            // Without full coverage, the same 85-slot octave layout is used with
            // DEFAULT_NOTE_VALUE in slot 0.
            values = new String[85];
            values[0] = DEFAULT_NOTE_VALUE;
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 12; j++) {
                    values[(i*12)+j+1] = nNames[j] + (i+1);
                }
            }
        }
    }


    public int getIndex(String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].equals(value)) {
                return i;
            }
        }
        // Returns -1 when no slot matches, including when value is null.
        return -1;
    }

    public String getNote(int index) {
        return(values[index]);
    }


    public String[] getValues() {
        return values;
    }
}
