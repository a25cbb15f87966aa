/*
 * Maps between the two triplet choices as strings, their list positions and booleans, by default
 * "No" at 0 and "Yes" at 1.
 */
package uk.co.mivavan.music.strumpypro;

public class TripletModel {

    //------------------------------------------------------------------------
    private String[] values;

    //------------------------------------------------------------------------
    public TripletModel() {
        values = new String[]{"No", "Yes"};
    }

    //------------------------------------------------------------------------
    public TripletModel(String[] sa) {
        values = new String[]{"No", "Yes"};
        // The given array replaces the defaults, so getIndexFromBoolean returns -1 if it lacks the
        // exact strings "Yes" and "No".
        values = sa;
    }

    //------------------------------------------------------------------------
    public int getIndex(String yesNo) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(yesNo)) return i;
        }
        return -1;
    }

    //------------------------------------------------------------------------
    public int getIndexFromBoolean(boolean val) {
        if (val) return getIndex("Yes");
        else return getIndex("No");
    }

    //------------------------------------------------------------------------
    public boolean getValueAsBoolean(String symbol) {
        // Matches "Yes" without regard to case; any other string, including "No", gives false.
        if (symbol.equalsIgnoreCase("Yes")) return true;
        else return false;
    }

    //------------------------------------------------------------------------
    public String getAsString(int index) {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        return values[index];
    }

    //------------------------------------------------------------------------
    public String[] getValues() {
        return values;
    }

}
