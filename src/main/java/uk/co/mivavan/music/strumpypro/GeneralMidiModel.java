package uk.co.mivavan.music.strumpypro;

/**
 * The instrument names: position 0 is the default entry, position p the General MIDI program p
 * counted from 1. The names come from R.array.general_midi_array.
 */
public class GeneralMidiModel {
    private String[] values = {};

    public GeneralMidiModel() {
    }

    public GeneralMidiModel(String[] values) {
        this.values = values;
    }

    public String[] getValues() { return values; }
}
