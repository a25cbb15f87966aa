/*
 * Note lengths ordered longest to shortest, matching StrumDurationModel's array positions.
 */
package uk.co.mivavan.music.strumpypro;

public enum StrumDuration
{
    SEMIBREVE,
    MINIM,
    CROTCHET,
    QUAVER,
    SEMIQUAVER,
    DEMISEMIQUAVER,
    HEMIDEMISEMIQUAVER
}
