/*
 * Checks the app's MIDI output from several sides. The track list's export and play buttons write
 * a Standard MIDI File that javax.sound.midi reads back through TestSupport.readMidi, and the
 * track context menu's fill-to-phrase and track details dialogs are driven through the UI. The
 * app's own MidiEvent and ShortMessage classes and MusicHelper's tick timing are tested directly.
 * Most tests start from the sample "Demo" project opened at track 0, whose first phrases are "E
 * Major" and "A Minor", and count note-ons with TestSupport.noteOns. javax.sound.midi.MidiEvent is
 * imported, while the app's MidiEvent of the same simple name is always written out in full.
 */
package uk.co.mivavan.music.strumpypro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.mivavan.music.strumpypro.TestSupport.click;
import static uk.co.mivavan.music.strumpypro.TestSupport.idle;
import static uk.co.mivavan.music.strumpypro.TestSupport.readMidi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MidiTest {

    /**
     * Note number that the exported track's first note-on must carry.
     */
    private static final int ROOT_E3 = 52;

    @Test
    public void exportMidiWritesProjectThatReadsBack() throws Exception {
        ManageTrackListActivity activity = TestSupport.openTrackList(0).get();
        shadowOf(activity).clickMenuItem(R.id.exportmidi);
        // Export opens a document picker for a result; the suggested title is the project name
        // plus ".mid".
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Demo.mid", picker.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(activity.getCacheDir(), "exported.mid");
        target.createNewFile();
        // Handing back a file Uri makes the activity write the export into that file; idle() lets
        // the write finish before the file is read.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        idle();

        javax.sound.midi.Sequence sequence = readMidi(target);
        assertEquals(960, sequence.getResolution());
        assertEquals(1, sequence.getTracks().length);
        javax.sound.midi.Track track = sequence.getTracks()[0];
        MetaMessage tempo = null;
        int firstNote = -1;
        int program = -1;
        for (int i = 0; i < track.size(); i++) {
            javax.sound.midi.MidiMessage m = track.get(i).getMessage();
            // 0x51 is the Standard MIDI File set-tempo meta event, 0xC0 a program change on
            // channel 0 and 0x90 a note-on on channel 0; only the first note-on's key is kept.
            if (m instanceof MetaMessage && ((MetaMessage) m).getType() == 0x51)
                tempo = (MetaMessage) m;
            else if (m.getStatus() == 0xC0)
                program = m.getMessage()[1];
            else if (m.getStatus() == 0x90 && firstNote == -1)
                firstNote = m.getMessage()[1];
        }
        byte[] microsPerBeat = tempo.getData();
        // The tempo payload is three big-endian bytes of microseconds per crotchet: 600000 is 0.6
        // seconds, so 100 crotchets a minute.
        assertEquals(600000, ((microsPerBeat[0] & 0xFF) << 16) | ((microsPerBeat[1] & 0xFF) << 8) | (microsPerBeat[2] & 0xFF));
        assertEquals(25, program);
        assertEquals(ROOT_E3, firstNote);
        // 4 strums of 6 notes in "E Major", 3 of 6 and one first-note-only strum in "A Minor"
        assertEquals(43, TestSupport.noteOns(target));
    }

    @Test
    public void playFromStartPositionWritesShorterSequence() throws Exception {
        ManageTrackListActivity activity = TestSupport.openTrackList(0).get();
        // Play writes the project to Demo.mid in the files folder, so the file can be read back
        // after each press.
        File midi = new File(activity.getFilesDir(), "Demo.mid");
        click(activity.findViewById(R.id.btnplay));
        long whole = readMidi(midi).getTickLength();

        click(activity.findViewById(R.id.btnstop));
        ((SeekBar) activity.findViewById(R.id.sbplayPos)).setProgress(50);
        // After Stop, moving the play position to 50% and pressing Play again rewrites Demo.mid
        // from that point.
        click(activity.findViewById(R.id.btnplay));
        long half = readMidi(midi).getTickLength();
        // The later file may start up to one crotchet (960 ticks) before halfway: with whole at
        // 7680 ticks, half must lie from 2880 to 7679.
        assertTrue("whole " + whole + ", from 50% " + half, half < whole && half >= whole / 2 - 960);
    }

    @Test
    public void syncTrackFillsWithRestsToPhraseEnd() {
        ManageTrackListActivity activity = TestSupport.openTrackList(0).get();
        // Adds a second, empty track, which becomes row 1.
        click(activity.findViewById(R.id.btnaddtrac));
        ListView tracks = activity.findViewById(android.R.id.list);
        TestSupport.longPressRow(tracks, 1);
        TestSupport.contextClick(activity, tracks, R.id.filltophrase);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SyncToPhraseDialog");
        // idle() lets the SyncToPhraseDialog fragment build its view before its spinner is
        // touched.
        idle();
        ((Spinner) dialog.getDialog().findViewById(R.id.spselphrase)).setSelection(1);
        // After OK, row 1 must hold only rest phrases reaching the end of the chosen phrase.
        click(dialog.getDialog().findViewById(R.id.BOK));

        StrumpyTrack synced = trackOf(activity, 1);
        int ticks = 0;
        for (StrumPart part : synced.getStrumparts()) {
            assertTrue(part.isRestOnlyPhrase());
            // Each part's length at 960 ticks per crotchet is multiplied by its repeats.
            ticks += part.getDurationInTicks(960) * part.getRepeatCount();
        }
        // "E Major" and "A Minor" are 4 beats each
        assertEquals(8 * 960, ticks);
    }

    private static StrumpyTrack trackOf(ManageTrackListActivity activity, int index) {
        ListView tracks = activity.findViewById(android.R.id.list);
        // Rows of the track list adapter are StrumpyTrack objects.
        return (StrumpyTrack) tracks.getAdapter().getItem(index);
    }

    @Test
    public void trackDetailsListsGeneralMidiNamesAndStoresProgram() {
        ManageTrackListActivity activity = TestSupport.openTrackList(0).get();
        ListView tracks = activity.findViewById(android.R.id.list);
        TestSupport.longPressRow(tracks, 0);
        TestSupport.contextClick(activity, tracks, R.id.trackdetails);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ManageTrackDetailsDialog");
        Spinner instruments = dialog.getDialog().findViewById(R.id.spinstruments);
        // The instrument spinner has 129 entries, and entry 26 names the steel-string acoustic
        // guitar.
        assertEquals(129, instruments.getAdapter().getCount());
        assertEquals("Acoustic Guitar (steel)", instruments.getAdapter().getItem(26));
        // Choosing entry 1 and pressing OK stores 1 as the track's MIDI instrument.
        instruments.setSelection(1);
        click(dialog.getDialog().findViewById(R.id.BOK));
        assertEquals(1, trackOf(activity, 0).getMidiInstrument());
    }

    @Test
    public void variableLengthTicksTakeOneTwoAndThreeBytes() throws Exception {
        ShortMessage noteOn = new ShortMessage();
        // Status 144 is note-on: channel 0, key 60, velocity 100.
        noteOn.setMessage(144, 0, 60, 100);
        // Delta ticks are written as a variable-length quantity, and 0x7F fits in one byte.
        assertArrayEquals(new byte[] { 0x7F, (byte) 0x90, 60, 100 }, new uk.co.mivavan.music.strumpypro.MidiEvent(noteOn, 0x7F).getBytes());
        // 0x80 needs two bytes: 0x81 holds the high 7 bits with the continuation bit set, and 0x00
        // holds the low 7 bits.
        assertArrayEquals(new byte[] { (byte) 0x81, 0x00, (byte) 0x90, 60, 100 }, new uk.co.mivavan.music.strumpypro.MidiEvent(noteOn, 0x80).getBytes());
        uk.co.mivavan.music.strumpypro.MidiEvent threeBytes = new uk.co.mivavan.music.strumpypro.MidiEvent(noteOn, 0x4000);
        // 0x4000 is 2^14, so it spans three 7-bit groups 1, 0, 0, written as 0x81 0x80 0x00.
        assertArrayEquals(new byte[] { (byte) 0x81, (byte) 0x80, 0x00, (byte) 0x90, 60, 100 }, threeBytes.getBytes());
        // The length counts three delta bytes plus three message bytes.
        assertEquals(6, threeBytes.getLength());
    }

    @Test
    public void programChangeIsTwoBytesAndBadDataIsRefused() throws Exception {
        ShortMessage program = new ShortMessage();
        // Program change (192) on channel 3 with program 25; the -1 second data byte is not
        // written.
        program.setMessage(192, 3, 25, -1);
        // The status byte is the command ORed with the channel, 0xC0 | 3 = 0xC3, and a program
        // change carries a single data byte.
        assertArrayEquals(new byte[] { (byte) 0xC3, 25 }, program.getMessage());
        assertEquals(192, program.getCommand());
        try {
            // Channels run from 0 to 15, so 16 must throw, with a message naming the channel.
            new ShortMessage().setMessage(144, 16, 60, 100);
            throw new AssertionError("channel 16 accepted");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("channel"));
        }
    }

    /** Every note that a 12-string "Down (First Only)" strum starts is stopped, octave included. */
    @Test
    public void twelveStringFirstOnlyStopsOctaveNote() throws Exception {
        StrumpyActivity app = TestSupport.startApp();
        // Works on a StrumpyHandler read back from the saved demo, not through the UI.
        StrumpyHandler sh = TestSupport.savedDemo(app);
        StrumpyTrack track = sh.getTrackAtIndex(0);
        StrumPart aMinor = track.getStrumparts().get(1);
        // Leaves "A Minor" as the track's only phrase.
        track.getStrumparts().clear();
        track.addStrumPart(aMinor);
        aMinor.getStrumElements().subList(0, 3).clear(); // leaves the "Down (First Only)" minim
        File file = new File(app.getFilesDir(), "twelve.mid");
        try (FileOutputStream out = new FileOutputStream(file)) {
            sh.saveAsMidiFile(out, true, true, true, 0);
        }

        Map<Integer, Integer> sounding = new HashMap<>();
        javax.sound.midi.Track written = readMidi(file).getTracks()[0];
        for (int i = 0; i < written.size(); i++) {
            MidiEvent event = written.get(i);
            byte[] m = event.getMessage().getMessage();
            // Each note-on adds 1 and each note-off subtracts 1 for its key; a count that ends at
            // 0 means the key was stopped as often as it was started.
            if ((m[0] & 0xF0) == 0x90)
                sounding.merge((int) m[1], 1, Integer::sum);
            else if ((m[0] & 0xF0) == 0x80)
                sounding.merge((int) m[1], -1, Integer::sum);
        }
        // Keys 45 and 57 are an octave apart (57 = 45 + 12); a key that is never played gives null
        // and also fails, so both must sound and both must stop.
        assertEquals(Integer.valueOf(0), sounding.get(45));
        assertEquals(Integer.valueOf(0), sounding.get(57));
    }

    @Test
    public void tickOffsetInMilliseconds() {
        // At 120 crotchets a minute a crotchet of 960 ticks lasts half a second
        assertEquals(500f, MusicHelper.getOffsetTimeInMilliseconds(960, 120, 960), 0.01f);
    }
}
