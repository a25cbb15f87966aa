/*
 * Declares an empty final class with no fields or methods.
 */
package uk.co.mivavan.music.strumpypro;

public final class ChordPhraseActivity$$ExternalSyntheticApiModelOutline0 {}
