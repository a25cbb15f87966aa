/*
 * Holds the four inversion choices "0" to "3" and maps a choice back to its position, returning -1
 * when it is absent.
 */
package uk.co.mivavan.music.strumpypro;

public class InversionModel {
    private String[] values={"0","1","2","3"};

    public int getIndex(String name){
        for(int i=0;i<values.length;i++){
            if(values[i].equals(name)){
                return i;
            }
        }
        return -1; // not found
    }

    public String[] getValues() {
        return values;
    }
}
