/*
 * Robolectric tests that open the sample project's track list and change it as a user would, with
 * taps, long presses, dialogs and context menu choices made through TestSupport. Most tests then
 * pause the screen, which writes the project, and read Demo.xml back to check that the change was
 * saved. The controller and activity fields are set by open(), or by tests that start the screens
 * themselves. The list(), lanes() and track() helpers all read through that activity, so they work
 * only after one of those has run. A few tests work on model objects directly, with no screen.
 */
package uk.co.mivavan.music.strumpypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.mivavan.music.strumpypro.TestSupport.click;
import static uk.co.mivavan.music.strumpypro.TestSupport.contextClick;
import static uk.co.mivavan.music.strumpypro.TestSupport.idle;
import static uk.co.mivavan.music.strumpypro.TestSupport.longPressNote;
import static uk.co.mivavan.music.strumpypro.TestSupport.longPressRow;
import static uk.co.mivavan.music.strumpypro.TestSupport.select;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {

    /**
     * leave() pauses this controller, so it must be the controller that built the current
     * activity; tests that start screens by hand set both fields together.
     */
    private ActivityController<ManageTrackListActivity> controller;
    private ManageTrackListActivity activity;

    /**
     * Opens row 0 of the project list; leave() reads Demo.xml, so the checks assume that row is
     * the sample project.
     */
    private void open() {
        controller = TestSupport.openTrackList(0);
        activity = controller.get();
    }

    private ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * Only laid out and touchable after the display format button has switched the screen from the
     * list to the lanes.
     */
    private TrackViewController lanes() {
        return activity.findViewById(R.id.trackviewcontroller);
    }

    /**
     * Reads the track the list adapter holds now, not the saved file, so it shows edits before
     * leave(); the cast assumes the adapter's items are StrumpyTrack.
     */
    private StrumpyTrack track(int index) {
        return (StrumpyTrack) list().getAdapter().getItem(index);
    }

    private int trackCount() {
        return list().getAdapter().getCount();
    }

    /**
     * The long press must come first: it records the row, and the context menu item then acts on
     * that recorded row.
     */
    private void listMenu(int row, int item) {
        longPressRow(list(), row);
        contextClick(activity, list(), item);
    }

    /**
     * The long press lands in the middle of the given note of the given phrase and lane, which
     * picks the target for the lanes' menu item.
     */
    private void lanesMenu(int track, int phrase, int note, int item) {
        longPressNote(lanes(), track, phrase, note);
        contextClick(activity, lanes(), item);
    }

    /** Leaves the screen, which writes the project, and reads the project file back. */
    private StrumpyHandler leave() throws Exception {
        // Pausing rather than destroying keeps the activity usable, so a test can go on clicking
        // after it has read the file, as muteSoloAndClearAll does.
        controller.pause();
        return TestSupport.savedDemo(activity);
    }

    @Test
    public void addTrackTakesNewChannelUntilNoneIsFree() throws Exception {
        open();
        // The sample starts with one track and each click asks for a track on a free channel.
        // Channel 9 is never handed out, so 16 channels leave 15 tracks, and the last two clicks
        // add nothing.
        for (int i = 0; i < 16; i++)
            click(activity.findViewById(R.id.btnaddtrac));
        assertEquals(15, trackCount());
        Set<Integer> channels = new HashSet<>();
        for (int i = 0; i < trackCount(); i++)
            channels.add(track(i).getPrimaryMidiChannel());
        assertEquals(15, channels.size());
        assertFalse(channels.contains(9));
        assertEquals(15, leave().getTrackCount());
    }

    @Test
    public void phraseListEditsComeBack() throws Exception {
        open();
        // A tap on a track row starts the phrase editor for that track; startNext builds it from
        // the intent the tap recorded.
        list().performItemClick(null, 0, 0);
        ActivityController<ConfigEditorActivity> phrasesController = TestSupport.startNext(activity, ConfigEditorActivity.class);
        ConfigEditorActivity phrases = phrasesController.get();
        ListView phraseList = phrases.findViewById(R.id.phraselist);
        longPressRow(phraseList, 0);
        contextClick(phrases, phraseList, R.id.delphrase);
        phrases.onBackPressed();
        // Robolectric does not pass a result between activities by itself. The back press sets the
        // editor's result, and receiveResult then hands it to the track list with the intent that
        // started the editor.
        shadowOf(activity).receiveResult(phrasesController.getIntent(), Activity.RESULT_OK, shadowOf(phrases).getResultIntent());
        idle();
        // The first track had two phrases; deleting the first leaves one, and the saved phrase
        // must be "A Minor".
        assertEquals(1, track(0).getStrumparts().size());
        assertEquals("A Minor", leave().getTrackAtIndex(0).getStrumparts().get(0).getName());
    }

    private void renameFirstTrack(String name) {
        listMenu(0, R.id.renameTrack);
        // The dialog is found by its fragment tag; dialog() idles the looper first so that the
        // fragment exists.
        Dialog rename = TestSupport.dialog(activity, "RenameTrackDialog");
        ((EditText) rename.findViewById(R.id.edtName)).setText(name);
        click(rename.findViewById(R.id.BOK));
    }

    @Test
    public void renameTrack() throws Exception {
        open();
        renameFirstTrack("Lead");
        assertEquals("Lead", track(0).getName());
        assertEquals("Lead", leave().getTrackAtIndex(0).getName());
    }

    @Test
    public void accentedNameComesBackWhenReopened() throws Exception {
        // This test keeps its own project screen so that the same row can open the project a
        // second time after the rename is saved.
        StrumpyActivity projects = TestSupport.startApp();
        ListView projectList = projects.findViewById(android.R.id.list);
        projectList.performItemClick(null, 0, 0);
        controller = TestSupport.startNext(projects, ManageTrackListActivity.class);
        activity = controller.get();
        renameFirstTrack("Caf\u00e9");
        // Pausing writes the project with the accented name before a new track list is started
        // from the same row.
        controller.pause();
        projectList.performItemClick(null, 0, 0);
        activity = TestSupport.startNext(projects, ManageTrackListActivity.class).get();
        // The new activity is read through the activity field, so the é must come back as it was
        // written.
        assertEquals("Caf\u00e9", track(0).getName());
    }

    @Test
    public void syncCountsEveryCopyOfARepeatedExitPhrase() {
        open();
        // The second phrase of the first track becomes a group exit point that plays twice, and
        // the group it ends repeats once.
        StrumPart exit = track(0).getStrumparts().get(1);
        exit.setGroupExitPoint(true);
        exit.setRepeatCount(2);
        exit.setGroupEndRepeatCount(1);
        click(activity.findViewById(R.id.btnaddtrac));
        listMenu(1, R.id.filltophrase);
        Dialog sync = TestSupport.dialog(activity, "SyncToPhraseDialog");
        Spinner phrases = sync.findViewById(R.id.spselphrase);
        // The last phrase in the spinner is taken as the point the new track is filled up to.
        phrases.setSelection(phrases.getCount() - 1);
        click(sync.findViewById(R.id.BOK));
        // Duration times repeat count per phrase at 960 ticks a quarter; five bars of four beats
        // gives 5 * 4 * 960 = 19200 ticks.
        long ticks = 0;
        for (StrumPart part : track(1).getStrumparts())
            ticks += part.getDurationInTicks(960) * part.getRepeatCount();
        // "E Major", "A Minor" twice, then all three again: the last "A Minor" starts after five bars
        assertEquals(5 * 4 * 960, ticks);
    }

    @Test
    public void deleteTrackFromListAndLanesNotTheLastOne() throws Exception {
        open();
        click(activity.findViewById(R.id.btnaddtrac));
        // The added track is row 1; deleting it leaves only the sample's track.
        listMenu(1, R.id.delTrack);
        assertEquals(1, trackCount());
        longPressRow(list(), 0);
        // With one track left, the menu still offers delete but disabled.
        assertFalse(TestSupport.contextItem(activity, list(), R.id.delTrack).isEnabled());

        click(activity.findViewById(R.id.btnToggleTrackDisplayFormat));
        // This track is added while the lanes show; going to the list and back means the long
        // press below hits lanes shown again after the add.
        click(activity.findViewById(R.id.btnaddtrac));
        click(activity.findViewById(R.id.btnToggleTrackDisplayFormat));
        click(activity.findViewById(R.id.btnToggleTrackDisplayFormat));
        longPressNote(lanes(), 0, 0, 0);
        assertTrue(TestSupport.contextItem(activity, lanes(), R.id.tvmnudeltrack).isEnabled());
        contextClick(activity, lanes(), R.id.tvmnudeltrack);
        assertEquals(1, lanes().getTrackList().size());
        // The lanes deleted track 0, the sample's track, so the track that was added, "Track 2",
        // is the one left.
        assertEquals("Track 2", leave().getTrackAtIndex(0).getName());
    }

    @Test
    public void lanesDeleteIsDisabledWithOneTrack() {
        open();
        click(activity.findViewById(R.id.btnToggleTrackDisplayFormat));
        longPressNote(lanes(), 0, 0, 0);
        assertFalse(TestSupport.contextItem(activity, lanes(), R.id.tvmnudeltrack).isEnabled());
    }

    @Test
    public void moveAndCopyTracksFromListAndLanes() throws Exception {
        open();
        click(activity.findViewById(R.id.btnaddtrac));
        // The sample's "Guitar" track moves below the new track, to row 1.
        listMenu(0, R.id.movetrackdown);
        assertEquals("Guitar", track(1).getName());
        // Copying row 1 to the end makes row 2 "Guitar - copy", so there are three tracks.
        listMenu(1, R.id.copytrackend);
        assertEquals("Guitar - copy", track(2).getName());

        click(activity.findViewById(R.id.btnToggleTrackDisplayFormat));
        // Lane 1 is "Guitar"; moving it up puts it back at index 0.
        lanesMenu(1, 0, 0, R.id.tvmovetrackup);
        assertEquals("Guitar", track(0).getName());
        // A copy of lane 0 goes to the start, making four tracks with the copy first.
        lanesMenu(0, 0, 0, R.id.tvcopytracktostart);
        StrumpyHandler saved = leave();
        assertEquals(4, saved.getTrackCount());
        assertEquals("Guitar - copy", saved.getTrackAtIndex(0).getName());
        // The copy must not share the MIDI channel of the track it was copied from.
        assertTrue(saved.getTrackAtIndex(0).getPrimaryMidiChannel() != saved.getTrackAtIndex(1).getPrimaryMidiChannel());
    }

    @Test
    public void muteSoloAndClearAll() throws Exception {
        open();
        // Mute is set from the list menu and solo from the lanes menu, and both land on the same
        // track.
        listMenu(0, R.id.togglemutestatus);
        assertTrue(track(0).isMuted());
        click(activity.findViewById(R.id.btnToggleTrackDisplayFormat));
        lanesMenu(0, 0, 0, R.id.tvtogglesolostatus);
        assertTrue(track(0).isSolod());
        StrumpyHandler saved = leave();
        assertTrue(saved.getTrackAtIndex(0).isMuted() && saved.getTrackAtIndex(0).isSolod());

        // These buttons run after leave(); they work because pausing does not destroy the screen.
        click(activity.findViewById(R.id.btnunmuteall));
        click(activity.findViewById(R.id.btnunsoloall));
        assertFalse(track(0).isMuted() || track(0).isSolod());
    }

    @Test
    public void switchViewsAndCursor() {
        open();
        Button format = activity.findViewById(R.id.btnToggleTrackDisplayFormat);
        Button cursor = activity.findViewById(R.id.btntoggleplaybackcursor);
        // After the switch the button shows the label for going back to the list; the playback
        // cursor is shown by default.
        click(format);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trkdisphscroll).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(activity.getString(R.string.BToggleTrackDisplayList), format.getText().toString());
        assertTrue(activity.showPlayBackCursor());
        click(cursor);
        assertFalse(activity.showPlayBackCursor());
        assertEquals(activity.getString(R.string.BMCShowCursor), cursor.getText().toString());
        click(format);
        assertEquals(View.VISIBLE, list().getVisibility());
        assertTrue(activity.getTrackDisplayFormatIsList());
    }

    @Test
    public void trackDetailsSetChannelsVolumeAndPan() throws Exception {
        open();
        listMenu(0, R.id.trackdetails);
        Dialog details = TestSupport.dialog(activity, "ManageTrackDetailsDialog");
        // The spinner text "5" is stored as channel 4: the spinner counts from one, the track from
        // zero.
        select((Spinner) details.findViewById(R.id.spPriInstrMidiChan), "5");
        // The channel takes effect only through the set button; choosing it in the spinner alone
        // is not enough.
        click(details.findViewById(R.id.BSetPriMidiChannel));
        ((ToggleButton) details.findViewById(R.id.togglebutton)).performClick();
        ((SeekBar) details.findViewById(R.id.sb1stInstrVol)).setProgress(100);
        ((SeekBar) details.findViewById(R.id.sb1stInstrPan)).setProgress(20);
        click(details.findViewById(R.id.BOK));

        StrumpyTrack saved = leave().getTrackAtIndex(0);
        assertEquals(4, saved.getPrimaryMidiChannel());
        assertTrue(saved.isDualInstrument());
        // Turning on the second instrument must give it a channel of its own, set and different
        // from the primary one.
        assertTrue(saved.getSecondaryMidiChannel() >= 0 && saved.getSecondaryMidiChannel() != 4);
        assertEquals(100, saved.getVol());
        assertEquals(20, saved.getPan());
    }

    @Test
    public void transposeProjectAndTrack() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.transposeproject);
        Dialog transpose = TestSupport.dialog(activity, "TransposeDialog");
        // Two semitones up turns the first note from E3 to F#/Gb3.
        select((Spinner) transpose.findViewById(R.id.dlgsptransinc), "+2");
        click(transpose.findViewById(R.id.BTPOK));
        assertEquals("F#/Gb3", track(0).getStrumparts().get(0).getNormalizedChordNotes().get(0));

        listMenu(0, R.id.transposetrack);
        transpose = TestSupport.dialog(activity, "TransposeDialog");
        // One semitone down for the track alone then gives F3, and that is what must be saved.
        select((Spinner) transpose.findViewById(R.id.dlgsptransinc), "-1");
        click(transpose.findViewById(R.id.BTPOK));
        assertEquals("F3", leave().getTrackAtIndex(0).getStrumparts().get(0).getNormalizedChordNotes().get(0));
    }

    @Test
    public void tempoAndTwelveStringMode() throws Exception {
        open();
        // Chooses 120 in the tempo dialog; clicking setMode once then switches to twelve-string
        // mode.
        shadowOf(activity).clickMenuItem(R.id.editTempo);
        Dialog tempo = TestSupport.dialog(activity, "SetTempoDialog");
        select((Spinner) tempo.findViewById(R.id.sptempo), "120");
        click(tempo.findViewById(R.id.BOK));
        shadowOf(activity).clickMenuItem(R.id.setMode);
        StrumpyHandler saved = leave();
        assertEquals(120, saved.getTempo());
        assertTrue(saved.isAsTwelveString());
    }

    @Test
    public void rotationKeepsEdits() throws Exception {
        StrumpyActivity projects = TestSupport.startApp();
        ((ListView) projects.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // The extras go through a Parcel as on a device, so the project in them must survive being
        // written and read back.
        Intent intent = TestSupport.parcelled(shadowOf(projects).getNextStartedActivity());
        controller = Robolectric.buildActivity(ManageTrackListActivity.class, intent).setup();
        activity = controller.get();
        click(activity.findViewById(R.id.btnaddtrac));
        // Recreating stands for a rotation; the added track must be in the new activity's list and
        // in the saved file.
        controller.recreate();
        activity = controller.get();
        assertEquals(2, trackCount());
        assertEquals(2, leave().getTrackCount());
    }

    /** How many rectangles the lanes view draws. */
    private int rectsDrawn() {
        // An anonymous class can only use effectively final locals, so the count sits in a
        // one-element array.
        int[] count = { 0 };
        // Only drawRect(RectF, Paint) is counted; other draw calls still go to the bitmap, whose
        // size does not matter here.
        lanes().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                count[0]++;
            }
        });
        return count[0];
    }

    @Test
    public void hiddenCursorIsNotDrawn() {
        open();
        click(activity.findViewById(R.id.btnToggleTrackDisplayFormat));
        // Puts the playback cursor at position 0 so that it is drawn when shown.
        lanes().updatePlaybackPosition(0);
        int shown = rectsDrawn();
        click(activity.findViewById(R.id.btntoggleplaybackcursor));
        // Hiding the cursor must remove exactly two rectangles from the lanes' drawing.
        assertEquals(shown - 2, rectsDrawn());
    }

    @Test
    public void copiedTrackHasItsOwnElements() throws Exception {
        open();
        // The copy goes to the start, so lane 0 is the copy and track 1 is the original.
        listMenu(0, R.id.copytrackstart);
        click(activity.findViewById(R.id.btnToggleTrackDisplayFormat));
        Dialog edit = tapNote(0, 1);
        select((Spinner) edit.findViewById(R.id.spnoteduration), "SemiQuaver");
        click(edit.findViewById(R.id.BOK));
        StrumpyHandler saved = leave();
        // The edit in the copy is saved as a semiquaver, 16, while the original keeps its 8, so
        // the two tracks do not share elements.
        assertEquals(16, saved.getTrackAtIndex(0).getStrumparts().get(0).getStrumElements().get(1).getDuration());
        assertEquals(8, saved.getTrackAtIndex(1).getStrumparts().get(0).getStrumElements().get(1).getDuration());
    }

    @Test
    public void clearOverridesOfProjectAndTrack() throws Exception {
        open();
        // Both kinds of override are set on the first element of the first phrase.
        StrumElement first = track(0).getStrumparts().get(0).getStrumElements().get(0);
        first.setVelocityOverridden(true);
        first.setDelayOverridden(true);
        // The track's menu clears only velocity overrides; the delay override stays until the
        // project menu clears all overrides.
        listMenu(0, R.id.clearvelovrrides);
        assertFalse(first.isVelocityOverridden());
        assertTrue(first.isDelayOverridden());
        shadowOf(activity).clickMenuItem(R.id.clearovrrides);
        assertFalse(first.isDelayOverridden());
    }

    /** A tap on a note of the lanes view opens its element editor. */
    private Dialog tapNote(int phrase, int note) {
        TrackViewController.TrackViewTrack lane = lanes().getTrackList().get(0);
        TrackViewController.TrackViewNote target = lane.phraseList.get(phrase).noteList.get(note);
        // Middle of the note across and two pixels below the lane's top edge, the same point
        // longPressNote aims at.
        float x = target.xPos + target.noteDuration / 2;
        float y = lane.yPos + 2;
        long now = SystemClock.uptimeMillis();
        lanes().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up only 50 ms apart, shorter than a long press, so the lanes treat it as a tap.
        lanes().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the looper for 500 ms so that the tap is handled and the editor's dialog fragment
        // is shown before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    @Test
    public void editStrumElementFromLanes() throws Exception {
        open();
        click(activity.findViewById(R.id.btnToggleTrackDisplayFormat));
        Dialog edit = tapNote(0, 1);
        // SemiQuaver is saved as duration 16; Picked is saved as PICKED_DOWNWARD.
        select((Spinner) edit.findViewById(R.id.spnoteduration), "SemiQuaver");
        select((Spinner) edit.findViewById(R.id.spnoteistriplet), "Yes");
        select((Spinner) edit.findViewById(R.id.spstrumtechnique), "Picked");
        click(edit.findViewById(R.id.BOK));

        StrumElement saved = leave().getTrackAtIndex(0).getStrumparts().get(0).getStrumElements().get(1);
        assertEquals(16, saved.getDuration());
        assertTrue(saved.isTriplet());
        assertEquals(StrumElement.PICKED_DOWNWARD, saved.getDirection());
    }

    @Test
    public void leadingTieBecomesRest() throws Exception {
        open();
        // A phrase with no notes, such as a rest filler, offers Tie on its first element
        track(0).getStrumparts().get(1).setNormalizedChordNotes(
                new java.util.ArrayList<>(java.util.Collections.nCopies(6, "None")));
        click(activity.findViewById(R.id.btnToggleTrackDisplayFormat));
        // Opens the editor on the first element of the phrase that now has no notes.
        Dialog edit = tapNote(1, 0);
        select((Spinner) edit.findViewById(R.id.spstrumtechnique), "Tie");
        click(edit.findViewById(R.id.BOK));
        // Choosing Tie there is not kept: a warning toast is shown and the element is saved as a
        // rest.
        assertEquals(activity.getString(R.string.ToastWarnNoteTechniqueChange), ShadowToast.getTextOfLatestToast());
        assertEquals(StrumElement.REST_STRUM_DIRECTION,
                leave().getTrackAtIndex(0).getStrumparts().get(1).getStrumElements().get(0).getDirection());
    }

    @Test
    public void copyBeforeCurrentTrackKeepsItCurrent() {
        // Model only, with no screen: four tracks with the last one current.
        StrumpyHandler sh = new StrumpyHandler();
        for (int i = 0; i < 4; i++)
            sh.addTrack(new StrumpyTrack("T" + i));
        sh.setCurrentTrack(3);
        // Inserting before the current track moves it from index 3 to 4, and it must still be
        // current.
        sh.addTrackAtIndex(0, new StrumpyTrack("Copy"));
        assertEquals("T3", sh.getCurrentStrumpyTrack().getName());
    }

    @Test
    public void transposeStopsAtTheLowestNote() {
        open();
        NoteSetModel notes = new NoteSetModel();
        StrumPart part = track(0).getStrumparts().get(0);
        // With C1 as its lowest note the phrase may not move down.
        part.setNormalizedChordNotes(new ArrayList<>(Arrays.asList("C1", "E3")));
        assertFalse(part.canTransposeDown(notes));
        // A name that is not in the set gives index -1.
        assertEquals(-1, new NoteSetModel(new String[] { "Kick", "Snare" }, true).getIndex("Clap"));
    }

    @Test
    public void unusedPrimaryChannelCanBeSet() throws Exception {
        open();
        // Channel -1 leaves the track without a primary channel before the dialog opens.
        track(0).setPrimaryMidiChannel(-1);
        listMenu(0, R.id.trackdetails);
        Dialog details = TestSupport.dialog(activity, "ManageTrackDetailsDialog");
        select((Spinner) details.findViewById(R.id.spPriInstrMidiChan), "5");
        click(details.findViewById(R.id.BSetPriMidiChannel));
        click(details.findViewById(R.id.BOK));
        // The dialog must still set channel 4 from the spinner's "5".
        assertEquals(4, leave().getTrackAtIndex(0).getPrimaryMidiChannel());
    }

    @Test
    public void partialPlayStartsAtTheNextNoteOfAnyTrack() {
        open();
        // The new track has no notes; moving it to the start makes the first lane an empty one.
        click(activity.findViewById(R.id.btnaddtrac));
        listMenu(1, R.id.movetracktostart);
        click(activity.findViewById(R.id.btnToggleTrackDisplayFormat));
        // The first track has no note; the sample's next note after half way is not at the start
        assertTrue(lanes().getPartialPlaybackCursorStartTime(50) > 0);
    }

    @Test
    public void projectWithoutDeviceNameIsSavedWhole() throws Exception {
        StrumpyActivity projects = TestSupport.startApp();
        File demo = new File(projects.getFilesDir(), "Demo.xml");
        String xml = new String(Files.readAllBytes(demo.toPath()), "UTF-8");
        // The file is rewritten without the empty device name element before the project is
        // opened.
        Files.write(demo.toPath(), xml.replace("<LastUsedMidiDeviceName></LastUsedMidiDeviceName>", "").getBytes("UTF-8"));
        ((ListView) projects.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        controller = TestSupport.startNext(projects, ManageTrackListActivity.class);
        activity = controller.get();
        // The project must still load and save whole, with both phrases of the first track.
        assertEquals(2, leave().getTrackAtIndex(0).getStrumparts().size());
    }

    @Test(expected = IOException.class)
    public void failedSaveIsReported() throws Exception {
        open();
        StrumpyHandler saved = TestSupport.savedDemo(activity);
        // The folder "missing" does not exist, so writing into it must throw an IOException.
        saved.writeConfigFile(new File(activity.getFilesDir(), "missing/Demo.xml"), "1.0");
    }
}
