/*
 * Exercises the phrase list screen (ConfigEditorActivity), reached by clicking track 0 in the demo
 * project's track list. It covers choosing the track, reordering, copying, adding and deleting
 * phrases, repeat groups, saving a phrase as a pattern, and the buttons that leave the screen.
 * Shared fields hold the track list activity, the phrase list's controller and the phrase list
 * activity, so open() or openPhrases() must run before any helper that reads them. Row actions go
 * through menu(), which long-presses a row and picks a context-menu item. Results are checked in
 * the adapter's rows, in the note count of the MIDI file that Play writes, or in the project read
 * back after the screen is paused.
 */
package uk.co.mivavan.music.strumpypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.mivavan.music.strumpypro.TestSupport.click;
import static uk.co.mivavan.music.strumpypro.TestSupport.contextClick;
import static uk.co.mivavan.music.strumpypro.TestSupport.idle;
import static uk.co.mivavan.music.strumpypro.TestSupport.longPressRow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PhraseListTest {

    private ManageTrackListActivity tracks;
    /**
     * Kept so that saved() can pause the screen and the rotation test can recreate it.
     */
    private ActivityController<ConfigEditorActivity> controller;
    private ConfigEditorActivity phrases;

    private void open() {
        tracks = TestSupport.openTrackList(0).get();
        openPhrases();
    }

    private void openPhrases() {
        ((ListView) tracks.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // Takes the activity that the track list's item click started.
        controller = TestSupport.startNext(tracks, ConfigEditorActivity.class);
        phrases = controller.get();
    }

    private ListView list() {
        return phrases.findViewById(R.id.phraselist);
    }

    private String name(int row) {
        // Phrase list rows are StrumPart objects, identified here by phrase name.
        return ((StrumPart) list().getAdapter().getItem(row)).getName();
    }

    private void menu(int row, int item) {
        longPressRow(list(), row);
        contextClick(phrases, list(), item);
    }

    /** Notes that the project's MIDI file plays, as the phrase list's Play writes it. */
    private int playedNotes() throws Exception {
        // Play and Stop are pressed in turn; the notes counted are those in the Demo.mid that Play
        // leaves in the files folder.
        click(phrases.findViewById(R.id.play));
        click(phrases.findViewById(R.id.stop));
        return TestSupport.noteOns(new File(phrases.getFilesDir(), "Demo.mid"));
    }

    private StrumpyHandler saved() throws Exception {
        // The screen is paused before reading so that the saved project shows the edits made so
        // far.
        controller.pause();
        return TestSupport.savedDemo(phrases);
    }

    @Test
    public void chooseCurrentTrack() throws Exception {
        tracks = TestSupport.openTrackList(0).get();
        // Adds a second, empty track before the phrase list opens, so the track spinner has two
        // entries.
        click(tracks.findViewById(R.id.btnaddtrac));
        openPhrases();
        ((Spinner) phrases.findViewById(R.id.sptracklist)).setSelection(1);
        // idle() lets the spinner's selection handling run before the list is checked; track 1 has
        // no phrases.
        idle();
        assertEquals(0, list().getAdapter().getCount());
        ((Spinner) phrases.findViewById(R.id.sptracklist)).setSelection(0);
        idle();
        assertEquals("E Major", name(0));
    }

    @Test
    public void moveDeleteAddAndCopyPhrases() throws Exception {
        open();
        // Moving row 0 down swaps the two demo phrases, so "A Minor" leads.
        menu(0, R.id.movephrasedown);
        assertEquals("A Minor", name(0));
        menu(0, R.id.copyphrasetoend);
        // Copying to the end both starts the phrase editor and adds the copy as row 2.
        assertEquals(ChordPhraseActivity.class.getName(), shadowOf(phrases).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("A Minor", name(2));
        menu(2, R.id.delphrase);
        // After the copy is deleted two phrases remain; adding after row 0 starts the editor at
        // position 1 and brings the saved track to 3 parts.
        menu(0, R.id.addphraseafter);
        Intent editor = shadowOf(phrases).getNextStartedActivity();
        assertEquals(1, editor.getIntExtra("selectedPart", -1));
        assertEquals(3, saved().getTrackAtIndex(0).getStrumparts().size());
        menu(0, R.id.delallphrases);
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void repeatsGrowTheMidiAndAreRemoved() throws Exception {
        open();
        // Baseline note count with no repeats.
        int once = playedNotes();
        menu(0, R.id.setrepeatstart);
        // Marking a start at row 0 and an end at row 1 opens PhraseRepeatDialog, where spinner
        // item 1 is chosen.
        menu(1, R.id.setrepeatend);
        Dialog repeat = TestSupport.dialog(phrases, "PhraseRepeatDialog");
        ((Spinner) repeat.findViewById(R.id.dlgspphraserpt)).setSelection(1);
        idle();
        click(repeat.findViewById(R.id.BPROK));
        int repeated = playedNotes();
        assertTrue(once + " then " + repeated, repeated > once);
        // A breakout at row 0 must give fewer notes than the full repeat but more than no repeat
        // at all.
        menu(0, R.id.setbreakout);
        int breakout = playedNotes();
        assertTrue(repeated + " then " + breakout, breakout < repeated && breakout > once);
        StrumPart start = saved().getTrackAtIndex(0).getStrumparts().get(0);
        // Row 0 holds both the group start and the breakout, saved as start point and exit point.
        assertTrue(start.isGroupStartPoint() && start.isGroupExitPoint());

        menu(0, R.id.removeallrepeats);
        // Removing all repeats must bring the count back to the baseline.
        assertEquals(once, playedNotes());
    }

    @Test
    public void phraseSavedAsPatternIsAUserPattern() throws Exception {
        open();
        // Save as pattern opens SavePatternDialog.
        menu(0, R.id.saveaspattern);
        Dialog save = TestSupport.dialog(phrases, "SavePatternDialog");
        ((EditText) save.findViewById(R.id.TXPatternName)).setText("Mine");
        click(save.findViewById(R.id.BOK));
        File files = phrases.getFilesDir();
        assertTrue(new File(files, "userpatterns/Mine.xml").exists());
        // Reads the names back through a repository on the same two folders the app uses.
        String[] names = new PatternRepository(files + "/userpatterns", files + "/strumpypatterns")
                .getPatternNames(PatternRepository.USER_PATTERNS);
        assertEquals("Mine", names[0]);
    }

    @Test
    public void backToTrackListAndToProjects() throws Exception {
        open();
        menu(0, R.id.delphrase);
        click(phrases.findViewById(R.id.btntrackmgr));
        // The track manager button sets RESULT_OK with the edited handler as the "strumpyHandler"
        // extra; one phrase is left after the delete.
        assertEquals(Activity.RESULT_OK, shadowOf(phrases).getResultCode());
        StrumpyHandler returned = shadowOf(phrases).getResultIntent().getParcelableExtra("strumpyHandler");
        assertEquals(1, returned.getTrackAtIndex(0).getStrumparts().size());

        // open() again builds a fresh track list and phrase list.
        open();
        click(phrases.findViewById(R.id.btnprojects));
        // The projects button starts StrumpyActivity.
        assertEquals(StrumpyActivity.class.getName(), shadowOf(phrases).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rotationKeepsWhatTheEditorReturned() throws Exception {
        StrumpyActivity projects = TestSupport.startApp();
        ((ListView) projects.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // Each activity here is built by hand from the intent the previous one started, passed
        // through TestSupport.parcelled, instead of with startNext.
        tracks = Robolectric.buildActivity(ManageTrackListActivity.class,
                TestSupport.parcelled(shadowOf(projects).getNextStartedActivity())).setup().get();
        ((ListView) tracks.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        controller = Robolectric.buildActivity(ConfigEditorActivity.class,
                TestSupport.parcelled(shadowOf(tracks).getNextStartedActivity())).setup();
        phrases = controller.get();
        // Clicking row 1 starts the editor for "A Minor".
        list().performItemClick(null, 1, 0);
        Intent toEditor = shadowOf(phrases).getNextStartedActivity();
        ChordPhraseActivity editor = Robolectric.buildActivity(ChordPhraseActivity.class, TestSupport.parcelled(toEditor)).setup().get();
        ((Spinner) editor.findViewById(R.id.sprepeatcount)).setSelection(2);
        // Spinner position 2 is read back below as a repeat count of 3.
        idle();
        editor.onBackPressed();
        // The editor's result is handed to the phrase list as if the editor had returned.
        shadowOf(phrases).receiveResult(toEditor, Activity.RESULT_OK, TestSupport.parcelled(shadowOf(editor).getResultIntent()));
        idle();
        // recreate() stands in for a rotation; row 1 must keep the returned repeat count, not the
        // one in the intent that started the screen.
        controller.recreate();
        phrases = controller.get();
        assertEquals(3, ((StrumPart) list().getAdapter().getItem(1)).getRepeatCount());
    }
}
