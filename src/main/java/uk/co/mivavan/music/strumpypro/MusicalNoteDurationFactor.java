/*
 * Pairs a note count with a MusicalNoteDuration, both fixed at construction; for example, 3 with a
 * quaver duration stands for three eighth notes.
 */
package uk.co.mivavan.music.strumpypro;

/**
 * A number of notes of one duration.
 */
public class MusicalNoteDurationFactor {
    private final int noteCount;
    private final MusicalNoteDuration musicalNoteDuration;

    public MusicalNoteDurationFactor(int noteCount, MusicalNoteDuration musicalNoteDuration) {
        this.noteCount = noteCount;
        this.musicalNoteDuration = musicalNoteDuration;
    }

    public int getNoteCount() {
        return noteCount;
    }

    public MusicalNoteDuration getMusicalNoteDuration() {
        return musicalNoteDuration;
    }
}
