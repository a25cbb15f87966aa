/*
 * Maps note-sequence mode names to positions and back. The int constants match the positions of
 * the default names, so callers can compare getIndex results against them.
 */
package uk.co.mivavan.music.strumpypro;

public class ChordNoteSequenceModel {
    private String[] values =
            {"Normal",
                      "Shuffle",
                      "ShuffleAllbutFirst",
                      "Reverse"
            };

    public static final int NORMAL = 0;
    public static final int SHUFFLE = 1;
    public static final int SHUFFLEALLBUTFIRST = 2;
    public static final int REVERSE = 3;


    /**
     * Linear search using equals that returns the first matching position, or -1 when the name is
     * absent; with the default names, "Reverse" gives 3.
     */
    public int getIndex(String value){

        for (int i=0; i <values.length;i++){
            if (values[i].equals(value))
                return i;
        }
        return -1;
    }

    public String getAsString(int index){
        return values[index];
    }


    public ChordNoteSequenceModel(){
    }

    /**
     * Replaces the names, so the constants only line up if the supplied array keeps the same
     * order.
     */
    public ChordNoteSequenceModel(String[] values){
        this.values = values;
    }


    public String[] getValues(){ return values; }
}
