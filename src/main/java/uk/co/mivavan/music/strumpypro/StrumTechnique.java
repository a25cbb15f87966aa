/*
 * Lists the fourteen strum techniques; StrumTechniqueModel pairs each one with a display label at
 * the same array index.
 */
package uk.co.mivavan.music.strumpypro;

public enum StrumTechnique {
        DOWN_STRUM_DIRECTION,
        UP_STRUM_DIRECTION,
        REST_STRUM_DIRECTION,
        FIRST_NOTE_DOWNWARD_DIRECTION,
        PICKED_DOWNWARD,
        DOWN_STRUM_STACCATO,
        UP_STRUM_STACCATO,
        TIE,
        ARP_I_UP,
        ARP_I_DOWN,
        ARP_I_UP_AND_DOWN,
        ARP_II_UP,
        ARP_II_DOWN,
        ARP_II_UP_AND_DOWN,
}
