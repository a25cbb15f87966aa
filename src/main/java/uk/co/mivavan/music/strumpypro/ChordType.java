/*
 * Lists the chord qualities. ChordTypeModel maps its display names onto these constants by array
 * position.
 */
package uk.co.mivavan.music.strumpypro;

public enum ChordType {
    MAJOR,
    MINOR,
    SEVENTH,
    MINOR7TH,
    MAJOR7TH,
    DIMINISHED,
    DIMINISHED7TH,
    AUGMENTED,
    SIXTH,
    MINOR6TH,
    DOMINANT9TH,
    MAJOR9TH,
    MINOR9TH,
    SUSPENDED4TH,
    MAJOR11TH,
    MINOR11TH,
    DOMINANT11TH,
    DOMINANT13TH
}
