/*
 * Holds three span-loading labels whose default order matches the FRONT, BACK and MIDDLE index
 * constants. getIndex and getAsString convert between a label and its index, and getIndex returns
 * -1 for an unknown label.
 */
package uk.co.mivavan.music.strumpypro;

public class StrumSpanLoadingModel {

    public static final int FRONT = 0;
    public static final int BACK = 1;
    public static final int MIDDLE = 2;
    private String[] values;

    public StrumSpanLoadingModel() {
        values = new String[] { "Front", "Back", "Middle"  };
    }

    public StrumSpanLoadingModel( String values[] ) {
        this.values = values;
    }

    public int getIndex( String s ) {
        for ( int i = 0; i < values.length; i++ ) {
            if ( values[i].equals( s ) ) {
                return i;
            }
        }
        return -1;
    }

    public String getAsString( int idx ) {
        return values[idx];
    }

    public String[] getValues() {
        return values;
    }

}
