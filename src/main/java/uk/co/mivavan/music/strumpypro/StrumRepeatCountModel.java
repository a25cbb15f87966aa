/*
 * Supplies the repeat-count labels "1" to "30" for a picker; getIndex maps a label back to its
 * position (the count minus one), or to -1 when the label is absent.
 */
package uk.co.mivavan.music.strumpypro;

public class StrumRepeatCountModel {
    private String[] values;

    public StrumRepeatCountModel() {
        values = new String[30];
        for ( int i = 0; i < values.length; i++ ) {
            values[i] = new String( i + 1 + "" );
        }
    }

    public int getIndex( String s ) {
        for ( int i = 0; i < values.length; i++ ) {
            if ( values[i].equals( s ) ) {
                return i;
            }
        }
        return -1;
    }

    public String[] getValues() {
        return values;
    }
}
