/*
 * Holds 180 tempo strings, "30" up to "209", in a fixed array and turns a tempo string back into
 * its position in that array.
 */
package uk.co.mivavan.music.strumpypro;

public class TempoModel {

    private String[] values;

    //------------------------------------------------------------------------
    public TempoModel() {
        values = new String[180];
        for (int i = 0; i < values.length; i++) {
            // Position i holds 30 + i, so index 0 is "30" and index 179 is "209".
            values[i] = new String("" + (30 + i));
        }
    }

    //------------------------------------------------------------------------
    public int getIndex(String symbol) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(symbol)) return i;
        }
        // Any string outside "30" to "209", or in another form such as "030", is not found and
        // gives -1.
        return -1;
    }

    //------------------------------------------------------------------------
    public String[] getValues() {
        return values;
    }

    //------------------------------------------------------------------------

}
