/*
 * Maps strum technique display labels to indexes and StrumTechnique values through two parallel
 * arrays, so index i of the label array names enum entry i. The no-argument constructor fills both
 * arrays with built-in labels. The String[] constructor runs it first, then swaps in the given
 * labels while keeping the enum array, so the given labels must follow the same order.
 */
package uk.co.mivavan.music.strumpypro;

public class StrumTechniqueModel {

    private String[] values;
    private StrumTechnique[] enumValues;

    public StrumTechniqueModel() {
        String[] strums = { "Down",
                "Up",
                "Rest",
                "Down (First Only)",
                "Picked",
                "Down (Staccato)",
                "Up (Staccato)",
                "Tie",
                "Arp I Up",
                "Arp I Down",
                "Arp I Up/Down",
                "Arp II Up",
                "Arp II Down",
                "Arp II Up/Down" };
        StrumTechnique[] strumsEnum = {
                StrumTechnique.DOWN_STRUM_DIRECTION,
                StrumTechnique.UP_STRUM_DIRECTION,
                StrumTechnique.REST_STRUM_DIRECTION,
                StrumTechnique.FIRST_NOTE_DOWNWARD_DIRECTION,
                StrumTechnique.PICKED_DOWNWARD,
                StrumTechnique.DOWN_STRUM_STACCATO,
                StrumTechnique.UP_STRUM_STACCATO,
                StrumTechnique.TIE,
                StrumTechnique.ARP_I_UP,
                StrumTechnique.ARP_I_DOWN,
                StrumTechnique.ARP_I_UP_AND_DOWN,
                StrumTechnique.ARP_II_UP,
                StrumTechnique.ARP_II_DOWN,
                StrumTechnique.ARP_II_UP_AND_DOWN
        };
        values = strums;
        enumValues = strumsEnum;
    }

    public StrumTechniqueModel( String[] vals ) {
        this();
        values = vals;
    }

    public int getIndex( String s ) {
        for ( int i = 0; i < values.length; i++ ) {
            if ( values[i].equals( s ) ) {
                return i;
            }
        }
        return -1;
    }

    public StrumTechnique getAsEnum( String s ) {
        // An unknown label makes getIndex return -1, which throws ArrayIndexOutOfBoundsException
        // here.
        return enumValues[getIndex( s )];
    }

    public String getAsString( int idx ) {
        return values[idx];
    }

    public static String getName( int idx ) {
        // Always uses the built-in labels, never labels passed to a constructor.
        StrumTechniqueModel str = new StrumTechniqueModel();
        return str.getAsString( idx );
    }

    public String[] getStrumTechniqueValues() {
        return values;
    }

}
