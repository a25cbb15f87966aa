/*
 * Static music helpers: conversion between note names and MIDI numbers, chord building from
 * semitone interval tables, a search for guitar fingerings of a chord, splitting of tick counts
 * into note durations and rest parts, and tick-to-time conversion. Note names share one form
 * throughout, a combined sharp/flat root plus a one-digit octave such as "D#/Eb4", so the output
 * of getChord and getNoteNameFromMidiNoteNumber can be matched directly against the per-string
 * fret tables. The fingering search runs in this order: find the centre pitch of the chord, find
 * its lowest fret, fix a fret window around it, then place notes string by string inside that
 * window.
 */
package uk.co.mivavan.music.strumpypro;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MusicHelper
{

    /**
     * MIDI numbers for C to B in the octave numbered 4; index i is the semitone offset from C, and
     * index 0 (60) is the reference every name/number conversion is measured from.
     */
    public static int[] refMidiNoteValues = new int[] {
        60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71
    };

    /**
     * Index-aligned with refMidiNoteValues; sharps and flats share one entry, so every produced
     * name uses the combined form and lookups must use it too.
     */
    public static String[] noteNames = new String[] {
        "C", "C#/Db", "D", "D#/Eb", "E", "F", "F#/Gb", "G", "G#/Ab", "A",
        "A#/Bb", "B"
    };

    /**
     * Each string table holds 25 names, one per fret from 0 to 24, each one semitone above the
     * previous; string 1 starts at E4 and string 6 at E2. The fret of a note on a string is simply
     * its index in that table.
     */
    public static String[] string1Notes = new String[] {
        "E4", "F4", "F#/Gb4", "G4", "G#/Ab4", "A4", "A#/Bb4", "B4", "C5",
        "C#/Db5", "D5", "D#/Eb5", "E5", "F5", "F#/Gb5", "G5", "G#/Ab5", "A5",
        "A#/Bb5", "B5", "C6", "C#/Db6", "D6", "D#/Eb6", "E6"
    };

    public static String[] string2Notes = new String[] {
        "B3", "C4", "C#/Db4", "D4", "D#/Eb4", "E4", "F4", "F#/Gb4", "G4",
        "G#/Ab4", "A4", "A#/Bb4", "B4", "C5", "C#/Db5", "D5", "D#/Eb5", "E5",
        "F5", "F#/Gb5", "G5", "G#/Ab5", "A5", "A#/Bb5", "B5"
    };

    public static String[] string3Notes = new String[] {
        "G3", "G#/Ab3", "A3", "A#/Bb3", "B3", "C4", "C#/Db4", "D4", "D#/Eb4",
        "E4", "F4", "F#/Gb4", "G4", "G#/Ab4", "A4", "A#/Bb4", "B4", "C5",
        "C#/Db5", "D5", "D#/Eb5", "E5", "F5", "F#/Gb5", "G5"
    };

    public static String[] string4Notes = new String[] {
        "D3", "D#/Eb3", "E3", "F3", "F#/Gb3", "G3", "G#/Ab3", "A3", "A#/Bb3",
        "B3", "C4", "C#/Db4", "D4", "D#/Eb4", "E4", "F4", "F#/Gb4", "G4",
        "G#/Ab4", "A4", "A#/Bb4", "B4", "C5", "C#/Db5", "D5"
    };

    public static String[] string5Notes = new String[] {
        "A2", "A#/Bb2", "B2", "C3", "C#/Db3", "D3", "D#/Eb3", "E3", "F3",
        "F#/Gb3", "G3", "G#/Ab3", "A3", "A#/Bb3", "B3", "C4", "C#/Db4", "D4",
        "D#/Eb4", "E4", "F4", "F#/Gb4", "G4", "G#/Ab4", "A4"
    };

    public static String[] string6Notes = new String[] {
        "E2", "F2", "F#/Gb2", "G2", "G#/Ab2", "A2", "A#/Bb2", "B2", "C3",
        "C#/Db3", "D3", "D#/Eb3", "E3", "F3", "F#/Gb3", "G3", "G#/Ab3", "A3",
        "A#/Bb3", "B3", "C4", "C#/Db4", "D4", "D#/Eb4", "E4"
    };

    /**
     * List copies of the string tables used by the fret searches; GuitarString keeps a reference
     * to these lists rather than its own copy.
     */
    private static ArrayList<String> string1NotesArray = new ArrayList(Arrays
        .asList(string1Notes));
    private static ArrayList<String> string2NotesArray = new ArrayList(Arrays
        .asList(string2Notes));
    private static ArrayList<String> string3NotesArray = new ArrayList(Arrays
        .asList(string3Notes));
    private static ArrayList<String> string4NotesArray = new ArrayList(Arrays
        .asList(string4Notes));
    private static ArrayList<String> string5NotesArray = new ArrayList(Arrays
        .asList(string5Notes));
    private static ArrayList<String> string6NotesArray = new ArrayList(Arrays
        .asList(string6Notes));

    /**
     * Half-width of the fret window searched around the centre pitch's lowest fret.
     */
    private static int FRET_SEARCH_OFFSET = 4;

    /**
     * Highest fret index, matching the last index of the 25-entry string tables; the window never
     * goes above it, so findNoteLocation's table lookups stay in range.
     */
    private static int MAXIMUM_FRET_OFFSET = 24;

    /**
     * Returns candidate voicings: entry 0 is always the unplaced chord, then one voicing per chord
     * note that could be placed first, skipping any whose note-name key repeats an earlier one.
     * chordNotes may hold at most six notes, because they are written into a six-entry list by
     * position. If the centre pitch cannot be fretted, only entry 0 is returned.
     */
    public static ArrayList<GuitarChordInversion> optimizeChordNotesForGuitar(
        ArrayList<String> chordNotes) throws Exception
    {
        // Inclusive fret window, set from the centre pitch before any note is placed and then
        // shared by every findNoteLocation call.
        int lowestFret = 0;
        int highestFret = 0;
        int string = 0;

        ArrayList<GuitarChordInversion> chordNotesArrays = new ArrayList<GuitarChordInversion>();

        // Check for duplicates. Use a map, faster than using a array list for large numbers.
        HashMap<String, GuitarChordInversion> chordNoteNamesList = new HashMap<String, GuitarChordInversion>();

        GuitarChordInversion gci = null;
        ArrayList<FretPosition> fretPositions = null;

        // Add the chord notes without fret positions as first entry in the chord notes array list.
        fretPositions = new ArrayList<FretPosition>();

        // Six placeholder positions, one per string, with string and fret -1 meaning not placed.
        for(int stringCount = 0;stringCount < 6;stringCount++)
        {
            fretPositions.add(new FretPosition("None", -1, -1));
        }

        // For each note in the chordNotes add to the fret positions.
        for(int i = 0; i < chordNotes.size(); i++)
        {
            // The chord notes fill the placeholders in list order; a seventh note would go past
            // the six entries and throw.
            fretPositions.get(i).setNote(chordNotes.get(i));
        }

        gci = new GuitarChordInversion(fretPositions);

        // The joined note names serve as the duplicate key; later voicings are added only if their
        // key is not already in the map.
        chordNoteNamesList.put(gci.getNoteNameAsString(), gci);

        chordNotesArrays.add(gci);

        // With no chord notes, only the all-"None" entry is returned.
        if(chordNotes.size() > 0)
        {
            // Fretting the centre of the chord's pitch range first keeps the window close to all
            // its notes. For C4, E4, G4 the centre is D#/Eb4, whose lowest fret is 0 on string 2
            // (B3 at fret 0, so index 4 is D#/Eb4)... its lowest over all strings is fret 11 on
            // string 1? No: string 1 starts at E4, so D#/Eb4 is not on it, and the lowest is fret
            // 4 on string 2.
            String centrePitch = getCentrePitch(chordNotes);

            FretPosition centrePitchNoteLocation = getLowestFretPosition(centrePitch);
            // The centre pitch cannot be played on any string.
            if(centrePitchNoteLocation.getFret() == -1)
            {
                return chordNotesArrays;
            }

            // Near the nut the window is pinned to 0..8, since f + (4 - f + 4) is always 8; for
            // fret 2 that gives 2 + 6 = 8.
            if(centrePitchNoteLocation.getFret() < FRET_SEARCH_OFFSET)
            {
                lowestFret = 0;
                highestFret =
                    centrePitchNoteLocation.getFret()
                        + (FRET_SEARCH_OFFSET - (centrePitchNoteLocation
                            .getFret()) + FRET_SEARCH_OFFSET);
            }
            else
            {
                // Near the top the window is pinned to (f - 4)..24; for fret 22 that gives 18..24.
                // Otherwise it runs from f - 4 to f + 4, so fret 10 gives 6..14.
                if(centrePitchNoteLocation.getFret() > (MAXIMUM_FRET_OFFSET - FRET_SEARCH_OFFSET))
                {
                    lowestFret =
                        (MAXIMUM_FRET_OFFSET - FRET_SEARCH_OFFSET)
                            - (MAXIMUM_FRET_OFFSET - centrePitchNoteLocation
                                .getFret());
                    highestFret = MAXIMUM_FRET_OFFSET;
                }
                else
                {
                    lowestFret =
                        centrePitchNoteLocation.getFret() - FRET_SEARCH_OFFSET;
                    highestFret =
                        centrePitchNoteLocation.getFret() + FRET_SEARCH_OFFSET;
                }
            }

            String stringJustPlayedToExcludeIt;
            // One digit per string, low string first; removing a digit takes that string out of
            // the search, and the order sets which string findNoteLocation tries first.
            String MASTER_STRING_LIST = "654321";

            // For each note in the chord, place that note first and then place the remaining
            // notes on the strings still free. The string search restarts for each note.
            for(int noteBeingOptimizedIndex = 0; noteBeingOptimizedIndex < chordNotes.size(); noteBeingOptimizedIndex++)
            {
                String currentNoteBeingOptimized =
                    chordNotes.get(noteBeingOptimizedIndex);

                fretPositions = new ArrayList<FretPosition>();

                for(int i = 0; i < 6; i++)
                {
                    // Fresh placeholders for each voicing; placed notes overwrite the entries by
                    // string.
                    fretPositions.add(new FretPosition("None", i + 1, -1));
                }

                // Reset the available strings for each note being optimized.
                stringJustPlayedToExcludeIt = MASTER_STRING_LIST;

                // just process the current note being optimized.
                FretPosition noteLocation =
                    findNoteLocation(currentNoteBeingOptimized,
                        stringJustPlayedToExcludeIt, lowestFret, highestFret);
                // The note being tried is placed first, with all six strings free. If it has no
                // fret inside the window on any string, the voicing is dropped and the next note
                // is tried.
                if(noteLocation.getFret() == -1)
                {
                    continue;
                }

                // Put the found fretPosition at the index determined by the string played.
                string = 5 - (noteLocation.getString() - 1);

                // The list is ordered low string first: string 6 goes to index 0 and string 1 to
                // index 5, so the key reads from the lowest string up.
                fretPositions.set(string, noteLocation);

                // Now exclude the string just played and add the found notes, if any, excluding the
                // one being optimized.
                stringJustPlayedToExcludeIt =
                    MASTER_STRING_LIST.replace(String.valueOf(noteLocation
                        .getString()), "");

                // The other chord notes are placed in list order, each on the lowest free string
                // that has the note inside the window. A note that fits nowhere leaves its string
                // entries as placeholders.
                for(int i = 0; i < chordNotes.size(); i++)
                {
                    if(i != noteBeingOptimizedIndex)
                    {
                        noteLocation =
                            findNoteLocation(chordNotes.get(i),
                                stringJustPlayedToExcludeIt, lowestFret,
                                highestFret);
                        // Only a placed note uses up a string; a miss (fret -1) leaves the
                        // remaining strings free for the notes that follow.
                        if(noteLocation.getFret() != -1)
                        {
                            stringJustPlayedToExcludeIt =
                                stringJustPlayedToExcludeIt
                                    .replace(String.valueOf(noteLocation
                                        .getString()), "");
                            string = 5 - (noteLocation.getString() - 1);
                            fretPositions.set(string, noteLocation);
                        }
                    }
                }

                gci = new GuitarChordInversion(fretPositions);

                // Get the note names.
                String noteNames = gci.getNoteNameAsString();

                // Check for duplicates. If not already in the map add it.
                if(chordNoteNamesList.get(noteNames) == null)
                {
                    // Only the first voicing seen with a given key is kept, so the list preserves
                    // discovery order without repeats.
                    chordNoteNamesList.put(noteNames, gci);
                    chordNotesArrays.add(gci);
                }
            }
        }

        return chordNotesArrays;
    }

    /**
     * Returns the name of the MIDI midpoint of the notes' range, using integer division: C4 (60),
     * E4 (64), G4 (67) gives 60 + 7 / 2 = 63, which is "D#/Eb4". The 0 and 128 starting values lie
     * outside the MIDI range 0..127, so the first note always replaces both.
     */
    private static String getCentrePitch(ArrayList<String> notes)
    {
        ArrayList<Integer> midiNoteVals = getMidiNotes(notes);
        int midiNoteValue;
        int highestPitch = 0;
        int lowestPitch = 128;

        // Get the highest and lowest pitches, ie the range of the notes in the chord.
        for(int i = 0; i < notes.size(); i++)
        {
            midiNoteValue = midiNoteVals.get(i);

            if(midiNoteValue > highestPitch)
            {
                highestPitch = midiNoteValue;
            }

            if(midiNoteValue < lowestPitch)
            {
                lowestPitch = midiNoteValue;
            }
        }

        // Get the centre of the range of notes in the chord, ie lowest pitch + half of the range.
        int centrePitchValue = lowestPitch + (highestPitch - lowestPitch) / 2;

        // The number is turned back into a name so it can be matched against the string tables.
        return getNoteNameFromMidiNoteNumber(centrePitchValue);
    }

    /**
     * Searches every fret of every string, ignoring any window, and returns the position with the
     * smallest fret. If no string has the note, it returns fret -1 and string -1.
     */
    private static FretPosition getLowestFretPosition(String note)
    {
        FretPosition fretPosition = new FretPosition();

        int stringPlayed = -1;
        // 25 is one past the last fret index, so it can only remain if no string held the note.
        int lowestFret = 25;
        ArrayList<GuitarString> chordStrings = new ArrayList<GuitarString>();

        chordStrings.add(new GuitarString(1, string1NotesArray));
        chordStrings.add(new GuitarString(2, string2NotesArray));
        chordStrings.add(new GuitarString(3, string3NotesArray));
        chordStrings.add(new GuitarString(4, string4NotesArray));
        chordStrings.add(new GuitarString(5, string5NotesArray));
        chordStrings.add(new GuitarString(6, string6NotesArray));

        // for the strings set up
        for(int i = 0; i < chordStrings.size(); i++)
        {
            GuitarString guitarString = chordStrings.get(i);

            // Get the string notes for the current string determined in the outer loop.
            ArrayList<String> notesArray = guitarString.getNotes();

            int fret = -1;

            // The current note for the current string determined.
            String currentNote;

            // Step through the frets for the current string.
            for(int j = 0; j < notesArray.size(); j++)
            {
                // The note at the current fret.
                currentNote = notesArray.get(j);

                // is this the note we are looking for?
                if(currentNote.equals(note))
                {
                    fret = j;
                    break;
                }
            }

            if(fret != -1)
            {
                // Strictly lower only, so on a tie the lower-numbered string, checked first, wins.
                // E4 is at fret 0 on string 1, 5 on string 2 and 9 on string 3, so it resolves to
                // string 1, fret 0.
                if(fret < lowestFret)
                {
                    lowestFret = fret;
                    stringPlayed = guitarString.getString();
                }
            }
        }

        // Converts the unfound sentinel into the -1 that callers test.
        if(lowestFret == 25)
        {
            lowestFret = -1;
        }

        fretPosition.setNote(note);
        fretPosition.setString(stringPlayed);
        fretPosition.setFret(lowestFret);

        return fretPosition;
    }

    /**
     * Returns the first match found, trying the allowed strings from 6 down to 1 and the frets
     * within the window from low to high. The lowest free string therefore wins over a lower fret
     * on a higher string. On failure it returns the default position with fret -1 and note
     * "Unknown".
     */
    private static FretPosition findNoteLocation(String note,
        String remainingLastStringsPreferredOrder, int lowestFret,
        int highestFret) throws Exception
    {
        FretPosition fretPosition = new FretPosition();

        ArrayList<GuitarString> chordStrings = new ArrayList();

        // Membership is tested by digit, so the order of characters in the string list does not
        // matter; the fixed 6-to-1 sequence of these checks sets the preference.
        if(remainingLastStringsPreferredOrder.contains("6"))
        {
            chordStrings.add(new GuitarString(6, string6NotesArray));
        }

        if(remainingLastStringsPreferredOrder.contains("5"))
        {
            chordStrings.add(new GuitarString(5, string5NotesArray));
        }

        if(remainingLastStringsPreferredOrder.contains("4"))
        {
            chordStrings.add(new GuitarString(4, string4NotesArray));
        }

        if(remainingLastStringsPreferredOrder.contains("3"))
        {
            chordStrings.add(new GuitarString(3, string3NotesArray));
        }

        if(remainingLastStringsPreferredOrder.contains("2"))
        {
            chordStrings.add(new GuitarString(2, string2NotesArray));
        }

        if(remainingLastStringsPreferredOrder.contains("1"))
        {
            chordStrings.add(new GuitarString(1, string1NotesArray));
        }

        // for the strings set up
        for(int i = 0; i < chordStrings.size(); i++)
        {
            GuitarString guitarString = chordStrings.get(i);

            // Get the string notes for the current string determined in the outer loop.
            ArrayList<String> notesArray = guitarString.getNotes();

            // Frets lowestFret..highestFret are inclusive, and highestFret must be 24 or less for
            // get(j) to stay in range. With window 0..8, E4 is missed on strings 6 to 3 (frets 24,
            // 19, 14, 9) and found on string 2 at fret 5.
            int fret = -1;
            // The current note for the current string determined.
            String currentNote;

            // Step through the frets for the current string.
            for(int j = lowestFret; j < highestFret + 1; j++)
            {
                // The note at the current fret.
                currentNote = notesArray.get(j);

                // is this the note we are looking for?
                if(currentNote.equals(note))
                {
                    fret = j;
                    break;
                }
            }

            if(fret != -1)
            {
                fretPosition.setNote(note);
                fretPosition.setString(guitarString.getString());
                fretPosition.setFret(fret);
                return fretPosition;
            }
        }

        // Reached when no allowed string has the note inside the window.
        return fretPosition;
    }

    /**
     * Converts a MIDI number to a combined-name note with its octave, relative to 60 = "C4". For
     * 73: the offset is 13, the octave is 13 / 12 + 4 = 5 and the index is 1, giving "C#/Db5".
     */
    public static String getNoteNameFromMidiNoteNumber(int noteNumber)
    {
        String noteName = "";
        int noteNumberRelRef = noteNumber - refMidiNoteValues[0];
        int octave = 0;
        int noteIndex = 0;

        if(noteNumberRelRef >= 0)
        {
            octave = (noteNumberRelRef / 12) + 4;
            noteIndex = (noteNumberRelRef % 12);

            noteName = noteNames[noteIndex] + octave;

        }
        else
        {

            // Java's % keeps the sign of the dividend, so notes below 60 are worked from their
            // distance downwards and mirrored. For 59 the distance is 1, the index is 11 - 0 = 11
            // and the octave is 4 - 1, giving "B3"; 48 gives "C3".
            noteNumberRelRef = noteNumberRelRef * -1;
            // Another worked value, 47: the distance is 13, the octave step is 12 / 12 + 1 = 2 and
            // the index is 11 - 0 = 11, giving "B" + (4 - 2) = "B2".
            octave = ((noteNumberRelRef - 1) / 12) + 1;
            noteIndex = 11 - (noteNumberRelRef - 1) % 12;

            noteName = noteNames[noteIndex] + (4 - octave);
        }

        return noteName;
    }

    /**
     * Inverse of getNoteNameFromMidiNoteNumber. A name whose root matches no noteNames entry, for
     * example plain "C#4", adds nothing, so the result can be shorter than the input and its
     * indices can then be out of step with the input's.
     */
    public static ArrayList<Integer> getMidiNotes(ArrayList noteNames)
    {
        ArrayList<Integer> midiNotes = new ArrayList(6);

        String noteName;
        int octave;
        String noteRoot;

        for(int i = 0; i < noteNames.size(); i++)
        {
            noteName = (String) noteNames.get(i);

            // Only the last character is read as the octave, so octaves must be one digit; a
            // non-digit there throws NumberFormatException.
            octave =
                Integer.parseInt(noteName
                    .substring(noteName.length() - 1));

            for(int j = 0; j < MusicHelper.noteNames.length; j++)
            {
                noteRoot = noteName.substring(0, noteName.length() - 1);
                if(noteRoot.equals(MusicHelper.noteNames[j]))
                {
                    // For "G#/Ab3": the root index is 8, so 68 + 12 * (3 - 4) = 56.
                    midiNotes.add(MusicHelper.refMidiNoteValues[j]
                        + (12 * (octave - 4)));
                    break;
                }
            }
        }

        return midiNotes;
    }

    /**
     * Reads the first three characters of each name as an integer, so each name must start with
     * three digits; a shorter name throws StringIndexOutOfBoundsException and a non-digit throws
     * NumberFormatException.
     */
    public static ArrayList<Integer> getMidiPercussionNotes(ArrayList noteNames)
    {
        ArrayList<Integer> midiPercussionNotes = new ArrayList(6);
        String noteName;

        for(int i = 0; i < noteNames.size(); i++)
        {
            noteName = (String) noteNames.get(i);

            midiPercussionNotes.add(Integer.parseInt(noteName
                .substring(0, 3)));
        }

        return midiPercussionNotes;
    }

    /**
     * Returns the notes of a chord of the given type, built on the given root in the given octave.
     *
     * @param root
     *            the root note name without octave, e.g. "C#" or "Db".
     * @param chordType
     *            the type of chord.
     * @param chordStartOffsetIndex
     *            index of the first interval to use.
     * @param noteCount
     *            the maximum number of notes to return.
     * @param rootOctave
     *            the octave of the root note.
     * @return the chord note names.
     */
    public static ArrayList<String> getChord(String root,
        ChordType chordType, int chordStartOffsetIndex, int noteCount,
        int rootOctave)
    {

        // Unlike the other helpers, root accepts separate sharp or flat spellings;
        // halfStepIntervals maps each spelling to its semitone, and sharpFlatEquivalents turns
        // that back into the combined name. A root not listed here leaves rootIndex at 0, that is
        // C.
        String[] halfStepEquivalents =
            new String[] {
                "C", "C#", "Db", "D", "D#", "Eb", "E", "F", "F#", "Gb", "G",
                "G#", "Ab", "A", "A#", "Bb", "B"
            };

        // Semitone offset from C for each entry in halfStepEquivalents.
        int[] halfStepIntervals =
            new int[] {
                0, 1, 1, 2, 3, 3, 4, 5, 6, 6, 7, 8, 8, 9, 10, 10, 11
            };

        String[] sharpFlatEquivalents =
            new String[] {
                "C", "C#/Db", "D", "D#/Eb", "E", "F", "F#/Gb", "G", "G#/Ab",
                "A", "A#/Bb", "B"
            };

        ArrayList<String> chordNotes = new ArrayList<String>();

        // Semitone intervals from the root for each chord type.
        int[] chordNotesMajor = new int[] {
            0, 4, 7, 12, 16, 19, 24, 28, 31, 36
        };
        int[] chordNotesMinor = new int[] {
            0, 3, 7, 12, 15, 19, 24, 27, 31, 36
        };

        int[] chordNotesDominantSeventh = new int[] {
            0, 4, 7, 10, 12, 16, 19, 22, 24, 28
        };

        int[] chordNotesMajorSeventh = new int[] {
            0, 4, 7, 11, 12, 16, 19, 23, 24, 28
        };

        int[] chordNotesMinorSeventh = new int[] {
            0, 3, 7, 10, 12, 15, 19, 22, 24, 27
        };

        int[] chordNotesDiminished = new int[] {
            0, 3, 6, 12, 15, 18, 24, 27, 30, 36
        };

        int[] chordNotesDiminishedSeventh = new int[] {
            0, 3, 6, 9, 12, 15, 18, 21, 24, 27
        };

        int[] chordNotesAugmented = new int[] {
            0, 4, 8, 12, 16, 20, 24, 28, 32, 36
        };

        int[] chordNotesMajorSixth = new int[] {
            0, 4, 7, 9, 12, 16, 19, 21, 24, 28
        };

        int[] chordNotesMinorSixth = new int[] {
            0, 3, 7, 9, 12, 15, 19, 21, 24, 27
        };

        int[] chordNotesNinthDominant = new int[] {
            0, 4, 7, 10, 14, 16, 19, 22, 26, 28
        };

        int[] chordNotesNinthMajor = new int[] {
            0, 4, 7, 11, 14, 16, 19, 23, 26, 28
        };

        int[] chordNotesNinthMinor = new int[] {
            0, 3, 7, 10, 14, 15, 19, 22, 26, 27
        };

        int[] chordNotesSuspendedFourth = new int[] {
            0, 5, 7, 12, 17, 19, 24, 29, 31, 36
        };

        int[] chordNotesEleventhSharpMajor = new int[] {
            0, 4, 7, 11, 14, 17, 19, 23, 26, 28
        };

        int[] chordNotesEleventhMinor = new int[] {
            0, 3, 7, 10, 14, 17, 19, 22, 24, 27
        };

        int[] chordNotesEleventhDominant = new int[] {
            0, 7, 10, 14, 17, 22, 24, 31, 34, 38
        };

        int[] chordNotesThirteenthDominant = new int[] {
            10, 14, 17, 21, 22, 26, 29, 33, 34, 38
        };
        int[] chordNotes11th = new int[10];

        // Builds the proper chord with the correct intervals, based on the root note passed in as
        // the parameter.
        int[] tempInterval = null;
        // Every table has ten semitone offsets from the root, and chordStartOffsetIndex picks
        // where in the table to begin, so a start of 1 on MAJOR gives an inversion starting at the
        // third.
        switch(chordType)
        {
            case SEVENTH:
                tempInterval = chordNotesDominantSeventh;
                break;
            case MAJOR7TH:
                tempInterval = chordNotesMajorSeventh;
                break;
            case MINOR7TH:
                tempInterval = chordNotesMinorSeventh;
                break;
            case DIMINISHED:
                tempInterval = chordNotesDiminished;
                break;
            case DIMINISHED7TH:
                tempInterval = chordNotesDiminishedSeventh;
                break;
            case AUGMENTED:
                tempInterval = chordNotesAugmented;
                break;
            case MAJOR:
                tempInterval = chordNotesMajor;
                break;
            case MINOR:
                tempInterval = chordNotesMinor;
                break;
            case SIXTH:
                tempInterval = chordNotesMajorSixth;
                break;
            case MINOR6TH:
                tempInterval = chordNotesMinorSixth;
                break;
            case DOMINANT9TH:
                tempInterval = chordNotesNinthDominant;
                break;
            case MAJOR9TH:
                tempInterval = chordNotesNinthMajor;
                break;
            case MINOR9TH:
                tempInterval = chordNotesNinthMinor;
                break;
            case SUSPENDED4TH:
                tempInterval = chordNotesSuspendedFourth;
                break;
            case MAJOR11TH:
                tempInterval = chordNotesEleventhSharpMajor;
                break;
            case MINOR11TH:
                tempInterval = chordNotesEleventhMinor;
                break;
            case DOMINANT11TH:
                tempInterval = chordNotesEleventhDominant;
                break;
            case DOMINANT13TH:
                tempInterval = chordNotesThirteenthDominant;
                break;
            default:
                tempInterval = chordNotes11th;
                break;
        }

        // All 84 note names from C1 to B7 in semitone order, so adding an interval to an index
        // moves up by that many semitones.
        ArrayList allNotes = new ArrayList(84);
        int rootIndex = 0;
        int notesAdded = 0;

        // Creates a list of all the notes from C1 to B7.
        for(int i = 0; i < 7; i++)
        {
            for(int j = 0; j < 12; j++)
            {
                allNotes.add(sharpFlatEquivalents[j] + (i + 1));
            }
        }

        // Find the index offset for the provided root value
        for(int i = 0; i < halfStepEquivalents.length; i++)
        {
            if(halfStepEquivalents[i].equals(root))
            {
                rootIndex = halfStepIntervals[i];
                break;
            }
        }

        // Find the position of the root note in the given octave within allNotes.
        int indexPointer = 0;
        String tempChordNote = sharpFlatEquivalents[rootIndex] + rootOctave;
        // If the root in rootOctave is not in C1..B7, indexPointer ends at 84 and the following
        // loop adds no notes.
        while(indexPointer < allNotes.size())
        {
            if(tempChordNote.equalsIgnoreCase((String) allNotes
                .get(indexPointer)))
            {
                break;
            }

            indexPointer++;
        }

        // Add chord notes until enough notes are added or the next note is beyond allNotes.
        while(notesAdded < noteCount
            && indexPointer + tempInterval[chordStartOffsetIndex] < allNotes
                .size())
        {
            // Example: root "Eb", MINOR, start 0, count 3, octave 4. The root is at index 39, and
            // intervals 0, 3, 7 give "D#/Eb4", "F#/Gb4", "A#/Bb4". The interval table is read
            // before the count is exhausted, so a start index plus count above 10 throws unless B7
            // stops the loop first.
            chordNotes.add((String) allNotes
                .get(indexPointer
                    + tempInterval[chordStartOffsetIndex]));
            notesAdded++;
            chordStartOffsetIndex++;
        }

        return chordNotes;
    }

    /**
     * Greedily splits a tick count into note durations, largest first, each factor holding how
     * many of one duration fit. Ticks left below the smallest duration are dropped. tickResolution
     * is the ticks per crotchet, and values below 48 make later table entries zero, which throws
     * on division if the loop reaches them.
     */
    public static ArrayList<MusicalNoteDurationFactor> deriveFactorsFromTickTime(
        int clockTicksToRemove, int tickResolution)
    {
        int noteDurationTicks[] = new int[14];
        int crotchetDuration = tickResolution;
        // Semibreve.
        noteDurationTicks[0] = tickResolution * 4;
        // Minim.
        noteDurationTicks[1] = tickResolution * 2;
        // Semibreve triplet.
        noteDurationTicks[2] = noteDurationTicks[0] / 3;
        // Crotchet.
        noteDurationTicks[3] = crotchetDuration;
        // Minim triplet.
        noteDurationTicks[4] = noteDurationTicks[1] / 3;
        // Each triplet entry is its plain duration divided by three, and the table is in
        // descending order. Index 5 is a quaver, 7 a semiquaver, 9 a demisemiquaver, 11 a
        // hemidemisemiquaver, and 12 and 13 their two smallest triplets.
        noteDurationTicks[5] = tickResolution / 2;
        // Crotchet triplet.
        noteDurationTicks[6] = tickResolution / 3;
        noteDurationTicks[7] = tickResolution / 4;
        // Quaver triplet.
        noteDurationTicks[8] = tickResolution / 6;
        noteDurationTicks[9] = tickResolution / 8;
        // Semiquaver triplet.
        noteDurationTicks[10] = tickResolution / 12;
        noteDurationTicks[11] = tickResolution / 16;
        noteDurationTicks[12] = tickResolution / 24;
        noteDurationTicks[13] = tickResolution / 48;

        ArrayList<MusicalNoteDurationFactor> factors =
            new ArrayList<MusicalNoteDurationFactor>(10);

        // Split the ticks into note durations, largest first.
        for(int i = 0; i < noteDurationTicks.length; i++)
        {
            // Example with resolution 480 and 1000 ticks: 1000 / 960 gives 1 minim with 40 left,
            // entries 640 down to 60 fit zero times, then 40 gives 1 semiquaver triplet and the
            // remainder is zero.
            int numberOfIterations =
                clockTicksToRemove / noteDurationTicks[i];

            if(numberOfIterations > 0)
            {
                // Each case number must match the position of its duration in noteDurationTicks;
                // reordering the table requires the same change here.
                switch(i)
                {
                    case 0:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.SEMIBREVE, false)));
                        break;
                    case 1:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.MINIM, false)));
                        break;
                    case 2:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.SEMIBREVE, true)));
                        break;
                    case 3:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.CROTCHET, false)));
                        break;
                    case 4:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.MINIM, true)));
                        break;
                    case 5:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.QUAVER, false)));
                        break;
                    case 6:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.CROTCHET, true)));
                        break;
                    case 7:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.SEMIQUAVER, false)));
                        break;
                    case 8:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.QUAVER, true)));
                        break;
                    case 9:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.DEMISEMIQUAVER, false)));
                        break;
                    case 10:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.SEMIQUAVER, true)));
                        break;
                    case 11:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.HEMIDEMISEMIQUAVER,
                                    false)));
                        break;
                    case 12:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.DEMISEMIQUAVER, true)));
                        break;
                    case 13:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.HEMIDEMISEMIQUAVER,
                                    true)));
                        break;
                }
            }

            // The remainder carries on to the next smaller duration, and the loop stops as soon as
            // nothing is left.
            clockTicksToRemove = clockTicksToRemove % noteDurationTicks[i];

            if(clockTicksToRemove != 0)
            {
                continue;
            }
            else
            {
                break;
            }
        }

        return factors;
    }

    /**
     * Like deriveFactorsFromTickTime, but crotchet is the largest unit, and plain durations are
     * used up before any triplet is tried. With resolution 480, 1000 ticks gives 2 crotchets and 1
     * hemidemisemiquaver (30), then the 10 left gives 1 hemidemisemiquaver triplet. A resolution
     * below 16 divides by zero in the first loop, and below 48 in the triplet loop.
     */
    public static ArrayList<MusicalNoteDurationFactor> deriveBeatsFromTickTime(
        int clockTicksToRemove, int tickResolution)
    {
        int noteDurationTicks[] = new int[5];
        int crotchetDuration = tickResolution;
        int quaverDuration = tickResolution / 2;
        int semiquaverDuration = tickResolution / 4;
        int demiSemiquaverDuration = tickResolution / 8;
        int hemiDemiSemiquaverDuration = tickResolution / 16;
        noteDurationTicks[0] = crotchetDuration;
        noteDurationTicks[1] = quaverDuration;
        noteDurationTicks[2] = semiquaverDuration;
        noteDurationTicks[3] = demiSemiquaverDuration;
        noteDurationTicks[4] = hemiDemiSemiquaverDuration;

        int tripletCrotchetDuration = tickResolution / 3;
        int tripletQuaverDuration = tickResolution / 6;
        int tripletSemiquaverDuration = tickResolution / 12;
        int tripletDemiSemiquaverDuration = tickResolution / 24;
        int tripletHemiDemiSemiquaverDuration = tickResolution / 48;
        // Triplet durations from crotchet down, each one third of the plain duration, used only
        // for ticks the plain durations could not cover.
        int[] triplets = new int[5];
        triplets[0] = tripletCrotchetDuration;
        triplets[1] = tripletQuaverDuration;
        triplets[2] = tripletSemiquaverDuration;
        triplets[3] = tripletDemiSemiquaverDuration;
        triplets[4] = tripletHemiDemiSemiquaverDuration;

        ArrayList<MusicalNoteDurationFactor> factors =
            new ArrayList<MusicalNoteDurationFactor>(10);

        // Split the ticks into note durations, largest first.
        for(int i = 0; i < noteDurationTicks.length; i++)
        {
            int numberOfIterations =
                clockTicksToRemove / noteDurationTicks[i];

            if(numberOfIterations > 0)
            {
                switch(i)
                {
                    case 0:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.CROTCHET, false)));
                        break;
                    case 1:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.QUAVER, false)));
                        break;
                    case 2:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.SEMIQUAVER, false)));
                        break;
                    case 3:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.DEMISEMIQUAVER, false)));
                        break;
                    case 4:
                        factors
                            .add(new MusicalNoteDurationFactor(
                                numberOfIterations,
                                new MusicalNoteDuration(
                                    MusicalNoteDuration.HEMIDEMISEMIQUAVER,
                                    false)));
                        break;
                }
            }

            clockTicksToRemove = clockTicksToRemove % noteDurationTicks[i];

            if(clockTicksToRemove != 0)
            {
                continue;
            }

            break;
        }

        // Any ticks left over are split into triplet durations.
        if(clockTicksToRemove > 0)
        {
            for(int i = 0; i < 5; i++)
            {
                int numberOfIterations = clockTicksToRemove / triplets[i];
                // Here the remainder is taken before the switch, but the count was already
                // computed, so the result is the same as in the first loop.
                clockTicksToRemove = clockTicksToRemove % triplets[i];

                if(numberOfIterations > 0)
                {
                    switch(i)
                    {
                        case 0:
                            factors
                                .add(new MusicalNoteDurationFactor(
                                    numberOfIterations,
                                    new MusicalNoteDuration(
                                        MusicalNoteDuration.CROTCHET, true)));
                            break;

                        case 1:
                            factors
                                .add(new MusicalNoteDurationFactor(
                                    numberOfIterations,
                                    new MusicalNoteDuration(
                                        MusicalNoteDuration.QUAVER, true)));
                            break;
                        case 2:
                            factors
                                .add(new MusicalNoteDurationFactor(
                                    numberOfIterations,
                                    new MusicalNoteDuration(
                                        MusicalNoteDuration.SEMIQUAVER, true)));
                            break;
                        case 3:
                            factors
                                .add(new MusicalNoteDurationFactor(
                                    numberOfIterations, new MusicalNoteDuration(
                                        MusicalNoteDuration.DEMISEMIQUAVER, true)));
                            break;
                        case 4:
                            factors
                                .add(new MusicalNoteDurationFactor(
                                    numberOfIterations,
                                    new MusicalNoteDuration(
                                        MusicalNoteDuration.HEMIDEMISEMIQUAVER,
                                        true)));
                            break;
                    }
                }

                if(clockTicksToRemove != 0)
                {
                    continue;
                }
                else
                {
                    break;
                }
            }
        }

        return factors;

    }

    /**
     * Turns a tick gap into rest parts, one group per duration factor, each part holding a single
     * rest element. The long count is cast to int, so values beyond the int range wrap. No
     * factors, for example 0 ticks, gives an empty list.
     */
    public static ArrayList<StrumPart> getRestsForClockTicks(
        long clockTicksNotProcessed, int tickResolution, String compositionName,
        StrumpyTrack track)
    {

        int clockTicksToRemove = (int) clockTicksNotProcessed;

        ArrayList<StrumPart> restStrumParts = new ArrayList(5);

        ArrayList<MusicalNoteDurationFactor> factors =
            deriveFactorsFromTickTime(clockTicksToRemove, tickResolution);

        MusicalNoteDurationFactor factor;
        MusicalNoteDuration musicalNoteDuration;
        StrumElement strumElement;

        String instrument = compositionName;
        int partType = StrumPart.IS_INSTRUMENT;

        // For each factor a part will be added to the parts array list. However to allow
        // sensible exact repeat counts, each part will be limited to PHRASE_REPEAT_COUNT_MAXIMUM
        // repeat counts. So if a factor repeat count exceeds the maximum then the part will be
        // added as many times as necessary with whatever the remaining count is.
        for(int i = 0; i < factors.size(); i++)
        {
            factor = factors.get(i);
            musicalNoteDuration = factor.getMusicalNoteDuration();
            int duration = musicalNoteDuration.getType();
            boolean isTriplet = musicalNoteDuration.isTriplet();

            // The track is the same on every pass, so once channel 9 is seen, every part is
            // created as percussion.
            if(track.getPrimaryMidiChannel() == 9)
            {
                partType = StrumPart.IS_PERCUSSION;
            }

            // Split the repeat count per the repeat count maximum allowed.

            int repeatCount = factor.getNoteCount();
            // With maximum M and a count of 2M + 3, two parts repeat M times and one part repeats
            // 3 times.
            int numberOfParts =
                repeatCount / PhraseGroupRepeatCountModel.PHRASE_REPEAT_COUNT_MAXIMUM;
            int remainder =
                repeatCount % PhraseGroupRepeatCountModel.PHRASE_REPEAT_COUNT_MAXIMUM;

            StrumPart thisPart;
            // Add a Part for each iterations within the repeat count limit.
            for(int j = 0; j < numberOfParts; j++)
            {
                thisPart = new StrumPart("", instrument, partType);
                // The rest's duration value is 2 raised to the duration type, for example type 3
                // gives 8, with the factor's triplet flag carried over.
                thisPart
                    .setRepeatCount(PhraseGroupRepeatCountModel.PHRASE_REPEAT_COUNT_MAXIMUM);
                // Calculate the duration value from the type.
                strumElement =
                    new StrumElement((int) Math.pow(2,
                        (double) duration),
                        StrumElement.REST_STRUM_DIRECTION, 0, isTriplet);
                thisPart.addStrumElement(strumElement);
                restStrumParts.add(thisPart);
            }
            // Only a non-zero remainder gets its own part, so an exact multiple of the maximum
            // adds no empty part.
            if(remainder > 0)
            {
                thisPart = new StrumPart("", instrument, partType);
                thisPart.setRepeatCount(remainder);
                strumElement =
                    new StrumElement((int) Math.pow(2,
                        (double) duration),
                        StrumElement.REST_STRUM_DIRECTION, 0, isTriplet);
                thisPart.addStrumElement(strumElement);
                restStrumParts.add(thisPart);

            }
        }

        return restStrumParts;
    }

    /**
     * This method returns a GUI friendly representation (hh:mm:ss.sss) of the elapsed time for the
     * given clock tick offset for the given ticks per quarter note and tempo.
     *
     * @param clockTickOffset
     *            the ticks for which the elapsed time is calculated.
     * @param qpm
     *            quarter per minute or tempo.
     * @param ticksPerQuarter
     *            the ticks per quarter note.
     * @return the elapsed time as text.
     */
    public static String getTimeFromClockTickOffset(int clockTickOffset,
        int qpm, int ticksPerQuarter)
    {
        // The value computed is seconds, not milliseconds: ticks divided by ticks per second,
        // where qpm * ticksPerQuarter / 60 is integer division. At 120 qpm and 480 ticks there are
        // 960 ticks per second, so 96000 ticks is 100 seconds and the result is "00:01:40.000".
        float milliseconds =
            (float) clockTickOffset
                / ((qpm * ticksPerQuarter) / 60);

        // The int cast binds before the division, so hours are whole; minutes and seconds are
        // taken from what is left within the hour, and the fractional part is added back when
        // formatting.
        int hours = (int) milliseconds / 3600;
        int minutes = (int) (milliseconds % 3600) / 60;
        int seconds = (int) (milliseconds % 3600) % 60;
        float remainderMilliseconds =
            (milliseconds % 3600) % 60 - seconds;

        DecimalFormat twoDigitFormatter = new DecimalFormat("00");
        // Whole and fractional seconds are formatted together as two digits, a point and three
        // decimals.
        DecimalFormat threeDigitFormatter = new DecimalFormat("00.000");

        return twoDigitFormatter.format(hours) + ":"
            + twoDigitFormatter.format(minutes) + ":"
            + threeDigitFormatter.format(seconds
                + remainderMilliseconds);
    }

    public static float getOffsetTimeInMilliseconds(int clockTickOffSet,
        int qpm, int ticksPerQuarter)
    {
        // The offset is made a float before multiplying by 60000, since the int product would
        // overflow above about 35791 ticks. 96000 ticks at 120 qpm and 480 ticks per quarter gives
        // 100000.
        return ((float) clockTickOffSet * 60000) / (qpm * ticksPerQuarter);
    }

    /**
     * One note's place on the neck; fret -1 is the not-found marker every search caller checks,
     * and string numbers run from 1 (highest) to 6 (lowest).
     */
    private static class FretPosition
    {

        int fret;
        int string;
        String note;

        /**
         * Defaults mean no position found: note "Unknown", with string and fret both -1.
         */
        FretPosition()
        {
            this.note = "Unknown";
            this.string = -1;
            this.fret = -1;
        }

        FretPosition(String note, int string, int fret)
        {
            this.note = note;
            this.string = string;
            this.fret = fret;
        }

        public int getFret()
        {
            return fret;
        }

        public String getNote()
        {
            return note;
        }

        public int getString()
        {
            return string;
        }

        public void setFret(int fret)
        {
            this.fret = fret;
        }

        public void setNote(String note)
        {
            this.note = note;
        }

        public void setString(int string)
        {
            this.string = string;
        }
    }

    /**
     * Pairs a string number with its fret-indexed note list, so a fret is the index of a note in
     * that list.
     */
    private static class GuitarString
    {

        // Instance members.
        ArrayList<String> noteArray;
        int stringNumber;

        /**
         * Keeps the given list itself; the callers pass the shared static lists, so nothing here
         * may change them.
         */
        public GuitarString(int stringNumber, ArrayList<String> noteArray)
        {
            this.stringNumber = stringNumber;
            this.noteArray = noteArray;
        }

        /**
         * @return the noteArray
         */
        public ArrayList<String> getNotes()
        {
            return noteArray;
        }

        /**
         * @return the stringNumber
         */
        public int getString()
        {
            return stringNumber;
        }
    }

    /**
     * One voicing of a chord: six positions ordered from string 6 to string 1 (entry 0 of the
     * optimizer's list has its notes in chord order instead).
     */
    public static class GuitarChordInversion
    {

        private ArrayList<FretPosition> fretPositions;

        public GuitarChordInversion(ArrayList<FretPosition> fretPositions)
        {
            this.fretPositions = fretPositions;
        }

        /**
         * @return the note names of all fret positions joined together
         */
        public String getNoteNameAsString()
        {
            FretPosition fretPos;

            // Names are joined with no separator, "None" included, and the result is the key
            // optimizeChordNotesForGuitar uses to drop repeated voicings.
            StringBuilder buff = new StringBuilder();

            for(int i = 0; i < fretPositions.size(); i++)
            {
                fretPos = fretPositions.get(i);
                buff.append(fretPos.getNote());
            }

            return buff.toString();
        }

        /**
         * @return the note names of the fretPositions
         */
        public ArrayList<String> getNoteNames()
        {
            ArrayList<String> notes = new ArrayList<String>();
            FretPosition fretPos;

            for(int i = 0; i < fretPositions.size(); i++)
            {
                fretPos = fretPositions.get(i);
                notes.add(fretPos.getNote());
            }

            return notes;
        }

        /**
         * @return the fretPositions
         */
        public ArrayList<FretPosition> getfretPositions()
        {
            // Returns the stored list itself, so changes made by the caller alter this voicing.
            return this.fretPositions;
        }
    }

}
