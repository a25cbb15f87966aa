/*
 * Supplies the span-percentage labels "1" to "100" for a picker; getIndex maps a label back to its
 * position (the percentage minus one), or to -1 when the label is absent.
 */
package uk.co.mivavan.music.strumpypro;

public class StrumSpanPercentModel {
    private String[] values;

    public StrumSpanPercentModel() {
        values = new String[100];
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
