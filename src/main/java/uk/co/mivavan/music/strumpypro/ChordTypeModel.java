/*
 * Converts chord type display names to ChordType constants through two parallel arrays. getIndex
 * finds a name's position in the name array, and getAsEnum returns the constant at that same
 * position in the enum array. Nothing but position links the two arrays, so their order must
 * match.
 */
package uk.co.mivavan.music.strumpypro;

public class ChordTypeModel {
    /**
     * Display names, kept in the same order as enumValues.
     */
    private String[] chordTypeValues =
            {
                    "Major",
                    "Minor",
                    "Seventh",
                    "Minor Seventh",
                    "Major Seventh",
                    "Diminished",
                    "Diminished Seventh",
                    "Augmented",
                    "Sixth",
                    "Minor Sixth",
                    "Dominant Ninth",
                    "Major Ninth",
                    "Minor Ninth",
                    "Suspended Fourth",
                    "Major Eleventh",  //15
                    "Minor Eleventh",  //16
                    "Dominant Eleventh",  //17
                    "Dominant Thirteenth", //18
            };

    private ChordType[]  enumValues =
            {         ChordType.MAJOR,
                    ChordType.MINOR,
                    ChordType.SEVENTH,
                    ChordType.MINOR7TH,
                    ChordType.MAJOR7TH,
                    ChordType.DIMINISHED,
                    ChordType.DIMINISHED7TH,
                    ChordType.AUGMENTED,
                    ChordType.SIXTH,
                    ChordType.MINOR6TH,
                    ChordType.DOMINANT9TH,
                    ChordType.MAJOR9TH,
                    ChordType.MINOR9TH,
                    ChordType.SUSPENDED4TH,
                    ChordType.MAJOR11TH,  //15
                    ChordType.MINOR11TH, //16
                    ChordType.DOMINANT11TH, //17
                    ChordType.DOMINANT13TH  //18
            };


    public ChordTypeModel(){
    }

    /**
     * Only the names are replaced and enumValues is unchanged, so the supplied array must list
     * types in the enum array's order; for example, its fourth entry maps to MINOR7TH.
     */
    public ChordTypeModel(String[] values){
        chordTypeValues = values;
    }


    public int getIndex(String value){

        for (int i=0; i <chordTypeValues.length;i++){
            if (chordTypeValues[i].equals(value))
                return i;
        }
        return -1;
    }

    /**
     * Expects a name that is present in the name array; with the defaults, "Sixth" is found at
     * index 8 and gives SIXTH. A name that is not found yields -1, which the array access rejects
     * with ArrayIndexOutOfBoundsException.
     */
    public ChordType getAsEnum(String value){
        int index = getIndex(value);
        return enumValues[index];
    }

    public String[] getChordTypeValues(){ return chordTypeValues; }
}
