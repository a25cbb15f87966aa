/*
 * Robolectric tests of the chord phrase editor, reached from the sample project's track list
 * through its phrase list. Edits are read back from the phrase list's adapter and from the saved
 * Demo.xml. openEditor stores the phrase list activity and the editor's controller in fields, and
 * back, listedPhrase and savedProject read those fields, so openEditor must run first. Dialogs
 * inside the editor are found by their fragment tag through TestSupport.dialog. A few tests call
 * the model and keyboard classes directly instead of going through the screens.
 */
package uk.co.mivavan.music.strumpypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.mivavan.music.strumpypro.TestSupport.click;
import static uk.co.mivavan.music.strumpypro.TestSupport.idle;
import static uk.co.mivavan.music.strumpypro.TestSupport.select;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ChordPhraseActivityTest {

    /**
     * Set by openEditor and null before it runs. back, listedPhrase and savedProject all read it.
     */
    private ConfigEditorActivity phrases;
    /**
     * Kept so back can hand over the intent the editor was started with, and so a test can pause
     * the editor instead of leaving it.
     */
    private ActivityController<ChordPhraseActivity> editorController;

    /** Opens the sample's phrase list, then the editor on a phrase as a row tap does. */
    private ChordPhraseActivity openEditor(int phrase) {
        // Opens the project at index 0 and taps its first track row, which leads to that track's
        // phrase list.
        ManageTrackListActivity tracks = TestSupport.openTrackList(0).get();
        ((ListView) tracks.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        phrases = TestSupport.startNext(tracks, ConfigEditorActivity.class).get();
        ((ListView) phrases.findViewById(R.id.phraselist)).performItemClick(null, phrase, 0);
        editorController = TestSupport.startNext(phrases, ChordPhraseActivity.class);
        return editorController.get();
    }

    /** Leaves the editor with back and hands its result to the phrase list. */
    private void back(ChordPhraseActivity editor) {
        // onBackPressed only sets the editor's result. The phrase list sees nothing until the next
        // line passes that result code and intent to it, matched by the editor's start intent.
        editor.onBackPressed();
        shadowOf(phrases).receiveResult(editorController.getIntent(), shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        // Runs the work queued by the result handling, so the list and the project file are up to
        // date before the test reads them.
        idle();
    }

    private StrumPart listedPhrase(int index) {
        // Reads the phrase straight from the list adapter, so it shows the phrase list's own copy
        // after the editor's result is applied.
        return (StrumPart) ((ListView) phrases.findViewById(R.id.phraselist)).getAdapter().getItem(index);
    }

    private String savedProject() throws Exception {
        // The project file is read as text because the tests only look for XML tag strings in it.
        return new String(Files.readAllBytes(new File(phrases.getFilesDir(), "Demo.xml").toPath()));
    }

    /** Taps a key of the note picker's keyboard. */
    private static void tapKey(ChordVisualizer keyboard, String name) throws Exception {
        // Key geometry is held privately in the keyboard, so it is read by reflection.
        // instrumentKeyMap is keyed by note name such as "B4", and an unknown name gives a null
        // key and a NullPointerException on the next call.
        Field keys = ChordVisualizer.class.getDeclaredField("instrumentKeyMap");
        keys.setAccessible(true);
        Object key = ((Map<?, ?>) keys.get(keyboard)).get(name);
        Field scroll = ChordVisualizer.class.getDeclaredField("mPosX");
        scroll.setAccessible(true);
        // x is the key's left edge plus half its width plus the view's mPosX field. For a key at
        // 100 with width 40 and mPosX 0, the tap lands at 120.
        float x = (Float) key.getClass().getMethod("getXPosition").invoke(key)
                + (Float) key.getClass().getMethod("getWidth").invoke(key) / 2 + scroll.getFloat(keyboard);
        // y is two pixels short of the key's far end (top plus length), so the point stays inside
        // the key.
        float y = (Float) key.getClass().getMethod("getYPosition").invoke(key)
                + (Float) key.getClass().getMethod("getLength").invoke(key) - 2;
        long now = SystemClock.uptimeMillis();
        // Down and up go to the same point, 50 ms apart, like one finger tap.
        keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the main looper by 500 ms so any delayed work started by the tap runs before
        // the caller checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void notePickerEditsNotesWhichReachPhraseListAndProject() throws Exception {
        ChordPhraseActivity editor = openEditor(0);
        click(editor.findViewById(R.id.btnpicknotes));
        Dialog picker = TestSupport.dialog(editor, "NotePicker");
        ChordVisualizer keyboard = picker.findViewById(R.id.visualizer);
        tapKey(keyboard, "B4");
        click(picker.findViewById(R.id.BOK));
        back(editor);

        // The assertion expects the tap on B4 to leave the sixth slot as None. The next line
        // checks that the same change reached the saved project as well as the list.
        assertEquals(Arrays.asList("E3", "G#/Ab3", "B3", "E4", "G#/Ab4", "None"), listedPhrase(0).getNormalizedChordNotes());
        assertEquals("None", TestSupport.savedDemo(phrases).getTrackAtIndex(0).getStrumparts().get(0).getNormalizedChordNotes().get(5));
    }

    @Test
    public void generateChordWritesRootTypeAndNotes() throws Exception {
        ChordPhraseActivity editor = openEditor(1);
        click(editor.findViewById(R.id.btngenchord));
        View chord = TestSupport.dialog(editor, "GenChordNotes").getWindow().getDecorView();
        Spinner root = chord.findViewById(R.id.chordroot);
        // The dialog opens on the phrase's current root, which for phrase 1 is A.
        assertEquals("A", root.getSelectedItem());
        ((Spinner) chord.findViewById(R.id.notecount)).setSelection(3);
        assertEquals("4", ((Spinner) chord.findViewById(R.id.notecount)).getSelectedItem());
        click(chord.findViewById(R.id.BGENCHORDOK));
        back(editor);

        StrumPart aMinor = listedPhrase(1);
        assertEquals("A", aMinor.getChordRoot());
        assertEquals(4, aMinor.getNoteCount());
        // An A minor triad with the root repeated an octave up: A3, then the minor third C4, the
        // fifth E4 and A4.
        assertEquals(Arrays.asList("A3", "C4", "E4", "A4"), aMinor.getNormalizedChordNotes().subList(0, 4));
        assertTrue(savedProject().contains("<NoteCount>4</NoteCount>"));
    }

    /** Generates a chord through the editor's "Generate chord" dialog. */
    private static void generate(ChordPhraseActivity editor, String root, String type, String count) {
        click(editor.findViewById(R.id.btngenchord));
        View chord = TestSupport.dialog(editor, "GenChordNotes").getWindow().getDecorView();
        select(chord.findViewById(R.id.chordroot), root);
        select(chord.findViewById(R.id.chordtype), type);
        select(chord.findViewById(R.id.notecount), count);
        click(chord.findViewById(R.id.BGENCHORDOK));
    }

    @Test
    public void notePickerShowsGeneratedTriad() {
        ChordPhraseActivity editor = openEditor(1);
        generate(editor, "A", "Minor", "3");
        click(editor.findViewById(R.id.btnpicknotes));
        ChordVisualizer keyboard = TestSupport.dialog(editor, "NotePicker").findViewById(R.id.visualizer);
        // With a three note chord, only the first three of the keyboard's six slots are filled and
        // the rest read None.
        assertEquals(Arrays.asList("A3", "C4", "E4", "None", "None", "None"), Arrays.asList(keyboard.getNoteNames()));
    }

    @Test
    public void clearDisablesOk() throws Exception {
        ChordPhraseActivity editor = openEditor(0);
        click(editor.findViewById(R.id.btnpicknotes));
        Dialog picker = TestSupport.dialog(editor, "NotePicker");
        tapKey(picker.findViewById(R.id.visualizer), "B4");
        // After Clear no notes are left, and OK is expected to be disabled so an empty chord
        // cannot be confirmed.
        click(picker.findViewById(R.id.BClearNotes));
        assertFalse(picker.findViewById(R.id.BOK).isEnabled());
    }

    @Test
    public void minorEleventhHasMinorSeventh() {
        ChordPhraseActivity editor = openEditor(0);
        generate(editor, "C", "Minor Eleventh", "6");
        back(editor);
        // C minor eleventh as semitones above C3: 0 (C), 3 (D#/Eb), 7 (G), 10 (A#/Bb, the minor
        // seventh), 14 (D) and 17 (F), which fills all six slots.
        assertEquals(Arrays.asList("C3", "D#/Eb3", "G3", "A#/Bb3", "D4", "F4"), listedPhrase(0).getNormalizedChordNotes());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp")
    public void repeatCountHasRoomForItsValue() {
        Spinner repeat = openEditor(1).findViewById(R.id.sprepeatcount);
        int shown = repeat.getWidth();
        // Passing MeasureSpec.UNSPECIFIED as the whole spec means size 0 with no limit, so the
        // measured width is the width the spinner would like. The width it was given by the layout
        // must be at least that.
        repeat.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(shown >= repeat.getMeasuredWidth());
    }

    @Test
    public void selectedPatternReplacesElements() throws Exception {
        ChordPhraseActivity editor = openEditor(0);
        click(editor.findViewById(R.id.btnselectpattern));
        View selector = TestSupport.dialog(editor, "SelectPattern").getWindow().getDecorView();
        ListView names = selector.findViewById(R.id.patternnamelist);
        // Gives 1, the place of "Down Up" in the expected order. The next line checks that the
        // dialog's list uses that order.
        int downUp = Arrays.asList("Down Down Up", "Down Up").indexOf("Down Up");
        assertEquals("Down Up", names.getAdapter().getItem(downUp));
        // Passes a real row view built by the adapter, so the click listener gets a view as it
        // would on screen.
        names.performItemClick(names.getAdapter().getView(downUp, null, names), downUp, downUp);
        idle();
        click(selector.findViewById(R.id.BOK));
        back(editor);

        StrumPart eMajor = listedPhrase(0);
        // The "Down Up" pattern is expected to give two elements: a first one of duration 8 and an
        // up strum second.
        assertEquals(2, eMajor.getStrumElements().size());
        assertEquals(StrumElement.UP_STRUM_DIRECTION, eMajor.getStrumElements().get(1).getDirection());
        assertEquals(8, eMajor.getStrumElements().get(0).getDuration());
    }

    @Test
    public void elementOverridesAreWrittenToProject() throws Exception {
        ChordPhraseActivity editor = openEditor(0);
        ListView elements = editor.findViewById(R.id.strumelementlist);
        // Each pair holds a context menu item and the OK button of the dialog it opens. tags lists
        // each dialog's fragment tag at the same index.
        int[][] overrides = { { R.id.setvelocityoverride, R.id.BVOOK }, { R.id.setdelayoverride, R.id.BDOOK },
                { R.id.setspanoverride, R.id.BSOOK }, { R.id.setpitchbend, R.id.BOK } };
        String[] tags = { "SetVelocityOverride", "SetDelayOverride", "SetSpanOverride", "SetPitchBendOverride" };
        for (int i = 0; i < overrides.length; i++) {
            // The context menu closes after each choice, so row 0 is long pressed again on every
            // pass.
            TestSupport.longPressRow(elements, 0);
            TestSupport.contextClick(editor, elements, overrides[i][0]);
            View dialog = TestSupport.dialog(editor, tags[i]).getWindow().getDecorView();
            // Only the pitch bend dialog needs its toggle turned on before OK, so that a bend is
            // stored.
            if (i == 3)
                ((ToggleButton) dialog.findViewById(R.id.tbpitchbendstatus)).setChecked(true);
            click(dialog.findViewById(overrides[i][1]));
        }
        // The project is checked after a pause, not after back, so the overrides must be saved
        // when the editor pauses.
        editorController.pause();

        String project = savedProject();
        // Cuts out the body of the first StrumElement in the file, so all four overrides must sit
        // on that one element.
        String first = project.substring(project.indexOf("<StrumElement>"), project.indexOf("</StrumElement>"));
        for (String element : new String[] { "<VelocityOverride>", "<DelayOverride>", "<SpanOverride>", "<PitchBend>" })
            assertTrue(element + " in " + first, first.contains(element));
    }

    @Test
    public void repeatCountIsSet() throws Exception {
        ChordPhraseActivity editor = openEditor(1);
        ((Spinner) editor.findViewById(R.id.sprepeatcount)).setSelection(2);
        idle();
        back(editor);
        assertEquals(3, listedPhrase(1).getRepeatCount());
        assertTrue(savedProject().contains("<PartRepetitionCount>3</PartRepetitionCount>"));
    }

    @Test
    public void playWritesThePhraseAlone() throws Exception {
        ChordPhraseActivity editor = openEditor(1);
        click(editor.findViewById(R.id.btnplayphrase));
        // Only phrase 1 is written to Demo_phrase.mid, and its 19 note-ons are counted. The stop
        // button must be enabled while it plays.
        assertEquals(19, TestSupport.noteOns(new File(editor.getFilesDir(), "Demo_phrase.mid")));
        assertTrue(editor.findViewById(R.id.btnstopphrase).isEnabled());
    }

    @Test
    public void lanesViewEditReturnsToLanes() throws Exception {
        ActivityController<ManageTrackListActivity> tracksController = TestSupport.openTrackList(0);
        ManageTrackListActivity tracks = tracksController.get();
        // Switches the track list to its lanes view, where phrases are picked on a
        // TrackViewController.
        click(tracks.findViewById(R.id.btnToggleTrackDisplayFormat));
        TrackViewController lanes = tracks.findViewById(R.id.trackviewcontroller);
        // Presses phrase 1 of track 0, the same phrase the final assertion reads back.
        TestSupport.longPressNote(lanes, 0, 1, 0);
        TestSupport.contextClick(tracks, lanes, R.id.mnueditphrase);
        ActivityController<ChordPhraseActivity> controller = TestSupport.startNext(tracks, ChordPhraseActivity.class);
        ChordPhraseActivity editor = controller.get();
        ((Spinner) editor.findViewById(R.id.sprepeatcount)).setSelection(1);
        idle();
        editor.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(tracks).receiveResult(controller.getIntent(), Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();

        // The result goes back to the lanes view, not to a phrase list, and must update that
        // phrase's repeat count there.
        assertEquals(2, lanes.getTrackList().get(0).phraseList.get(1).part.getPart().getRepeatCount());
    }

    @Test
    public void diminishedSeventhHasDiminishedSeventh() {
        ChordPhraseActivity editor = openEditor(0);
        generate(editor, "C", "Diminished Seventh", "4");
        back(editor);
        // C diminished seventh: semitones 0, 3, 6 and 9 above C3, so the last note is A3.
        assertEquals(Arrays.asList("C3", "D#/Eb3", "F#/Gb3", "A3"), listedPhrase(0).getNormalizedChordNotes().subList(0, 4));
    }

    @Test
    public void notesBelowMiddleCNameTheirOctave() {
        // Here MIDI 48 is C3, so octave numbers change at C: 47 is B2, and 59, the note below 60,
        // is B3.
        assertEquals("C3", MusicHelper.getNoteNameFromMidiNoteNumber(48));
        assertEquals("B2", MusicHelper.getNoteNameFromMidiNoteNumber(47));
        assertEquals("B3", MusicHelper.getNoteNameFromMidiNoteNumber(59));
    }

    @Test
    public void leadingTieIsDrawnAsTiedToRest() {
        ChordPhraseActivity editor = openEditor(0);
        ListView elements = editor.findViewById(R.id.strumelementlist);
        ((StrumElement) elements.getAdapter().getItem(0)).setDirection(StrumElement.TIE);
        View row = elements.getAdapter().getView(0, null, elements);
        assertTrue(row.getContentDescription().toString().contains("tied to a previous rest"));
    }

    @Test
    public void removingSoundingElementsLeavesRests() {
        StrumPart part = new StrumPart("1", "Mixed", 0);
        int[] directions = { StrumElement.DOWN_STRUM_DIRECTION, StrumElement.TIE, StrumElement.UP_STRUM_DIRECTION,
                StrumElement.REST_STRUM_DIRECTION, StrumElement.DOWN_STRUM_DIRECTION, StrumElement.TIE, StrumElement.TIE };
        for (int direction : directions)
            part.getStrumElements().add(new StrumElement(8, direction, 0));
        part.removeAllSoundingElements();
        // After removal, the test expects only one element to be left, and the phrase to count as
        // rests only.
        assertEquals(1, part.getStrumElements().size());
        assertTrue(part.isRestOnlyPhrase());
    }

    @Test
    public void keyboardReadsNotesFromLayout() {
        ChordPhraseActivity editor = openEditor(0);
        // Only cvNote1 is given in the attributes. The other five slots must then default to None.
        ChordVisualizer keyboard = new ChordVisualizer(editor,
                Robolectric.buildAttributeSet().addAttribute(R.attr.cvNote1, "E3").build());
        assertEquals(Arrays.asList("E3", "None", "None", "None", "None", "None"), Arrays.asList(keyboard.getNoteNames()));
    }

    @Test
    public void keyboardSlotsFollowTapsAndSetNote() throws Exception {
        ChordPhraseActivity editor = openEditor(0);
        click(editor.findViewById(R.id.btnpicknotes));
        ChordVisualizer keyboard = TestSupport.dialog(editor, "NotePicker").findViewById(R.id.visualizer);
        // E8 is off the keyboard: it takes the last slot but presses no key
        keyboard.setNoteNames(new String[] { "E3", "G#/Ab3", "B3", "E4", "G#/Ab4", "E8" });
        // All six slots are full, so the two taps on B4 must not move the first slot, which stays
        // E3.
        tapKey(keyboard, "B4");
        tapKey(keyboard, "B4");
        assertEquals("E3", keyboard.getNoteNames()[0]);

        keyboard.setNoteNames(new String[] { "E3", "G#/Ab3", "B3", "None", "None", "None" });
        // setNoteName replaces slot 0, so E3 is no longer set. Tapping E3 afterwards puts it in
        // slot 3, the first slot that holds None.
        keyboard.setNoteName(0, "A3");
        tapKey(keyboard, "E3");
        assertEquals(Arrays.asList("A3", "G#/Ab3", "B3", "E3", "None", "None"), Arrays.asList(keyboard.getNoteNames()));
    }
}
