package uk.co.mivavan.music.strumpypro;

/**
 * A note length with its triplet flag. The type is the power of two of the note's denominator,
 * in StrumDuration order: a quaver (type 3) is an eighth note.
 */
public class MusicalNoteDuration {
    public static final int SEMIBREVE = 0;
    public static final int MINIM = 1;
    public static final int CROTCHET = 2;
    public static final int QUAVER = 3;
    public static final int SEMIQUAVER = 4;
    public static final int DEMISEMIQUAVER = 5;
    public static final int HEMIDEMISEMIQUAVER = 6;

    private final int type;
    private final boolean triplet;

    public MusicalNoteDuration(int type, boolean isTriplet) {
        this.type = type;
        this.triplet = isTriplet;
    }

    public int getType() {
        return type;
    }

    public boolean isTriplet() {
        return triplet;
    }
}
