/*
 * Checks playback and its timing, with Robolectric's MediaPlayer standing in for the device
 * player. knownMedia registers a MIDI file and its length, advance moves the main looper's clock,
 * and eventually polls until the screen's MidiFileRunner has caught up. Private state is read by
 * reflection, from the activity's "mfr" runner and TrackViewController's "playbackPosition"
 * cursor, so renaming either field breaks these tests. Each test opens the demo project, presses
 * play on the track list, the lanes view or the phrase list, and follows the cursor, the play and
 * stop buttons and the phrase highlight until stop or completion.
 */
package uk.co.mivavan.music.strumpypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.mivavan.music.strumpypro.TestSupport.click;
import static uk.co.mivavan.music.strumpypro.TestSupport.idle;
import static uk.co.mivavan.music.strumpypro.TestSupport.noteOns;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** Robolectric's MediaPlayer plays the device's part: it knows the file and its length. */
    private static void knownMedia(File file, int millis) {
        // millis becomes the media's duration for this file's path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    private static void advance(int millis) {
        // Runs the main-looper tasks that fall due within the next millis of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Whether the screen's runner has started its player. */
    private static boolean runnerPlaying(Activity host) {
        try {
            Field runner = host.getClass().getDeclaredField("mfr");
            runner.setAccessible(true);
            // A runner that is still null counts as not playing.
            return runner.get(host) != null && ((MidiFileRunner) runner.get(host)).isPlaying();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what the runner posts until the condition holds, for 5 seconds at most. */
    private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time; each pass sleeps 10 ms and then runs queued main-looper
        // tasks, and the last check is returned, so a timeout shows as false.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        return condition.getAsBoolean();
    }

    private static int cursor(TrackViewController lanes) {
        try {
            Field position = TrackViewController.class.getDeclaredField("playbackPosition");
            position.setAccessible(true);
            // Completion tests expect -1 here once playback has ended.
            return position.getInt(lanes);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void trackListPlaysMovesCursorAndStops() throws Exception {
        ManageTrackListActivity activity = TestSupport.openTrackList(0).get();
        // Registers 4800 ms of media for the demo's MIDI file.
        knownMedia(new File(activity.getFilesDir(), "Demo.mid"), 4800);
        View play = activity.findViewById(R.id.btnplay);
        View stop = activity.findViewById(R.id.btnstop);
        TrackViewController lanes = activity.findViewById(R.id.trackviewcontroller);
        ((SeekBar) activity.findViewById(R.id.sbplayPos)).setProgress(25);

        click(play);
        assertTrue(eventually(() -> runnerPlaying(activity)));
        assertEquals(25, lanes.getSeekbarPlaybackPosition());
        // While playing, play is disabled and stop is enabled; Stop reverses both.
        assertFalse(play.isEnabled());
        assertTrue(stop.isEnabled());
        // One second of looper time must move the cursor at least 1000 along.
        advance(1000);
        assertTrue(eventually(() -> cursor(lanes) >= 1000));

        click(stop);
        assertTrue(play.isEnabled());
        assertFalse(stop.isEnabled());
    }

    @Test
    public void completionEndsPlaybackAndResetsButtons() throws Exception {
        ManageTrackListActivity activity = TestSupport.openTrackList(0).get();
        knownMedia(new File(activity.getFilesDir(), "Demo.mid"), 4800);
        click(activity.findViewById(R.id.btnplay));
        assertTrue(eventually(() -> runnerPlaying(activity)));
        // 5000 ms runs past the 4800 ms length, so the player completes.
        advance(5000);

        // Completion must reset the cursor to -1 and the buttons as Stop does.
        assertTrue(eventually(() -> cursor(activity.findViewById(R.id.trackviewcontroller)) == -1));
        assertTrue(activity.findViewById(R.id.btnplay).isEnabled());
        assertFalse(activity.findViewById(R.id.btnstop).isEnabled());
    }

    @Test
    public void lanesPlayItemsPlayTheirSelection() throws Exception {
        ManageTrackListActivity activity = TestSupport.openTrackList(0).get();
        File midi = new File(activity.getFilesDir(), "Demo.mid");
        knownMedia(midi, 4800);
        // Switches the track list to its lanes display so notes can be long-pressed.
        click(activity.findViewById(R.id.btnToggleTrackDisplayFormat));
        TrackViewController lanes = activity.findViewById(R.id.trackviewcontroller);
        TestSupport.longPressNote(lanes, 0, 1, 0);

        // "A Minor" starts with a 6-note strum and holds 19 notes; the track holds 43
        int[][] expected = { { R.id.tvmnuplaynote, 6 }, { R.id.tvmnuplayphrase, 19 }, { R.id.tvmnuplaytrack, 43 },
                { R.id.tvmnuplaytrackfromphrase, 19 }, { R.id.tvmnuplayallfromphrase, 19 }, { R.id.tvmnuplayallfromnote, 19 } };
        for (int[] item : expected) {
            // Each menu item rewrites Demo.mid; deleting it first makes the count come only from
            // that item's file.
            midi.delete();
            TestSupport.contextClick(activity, lanes, item[0]);
            // Failure messages name the menu item by its resource entry name.
            assertEquals(activity.getResources().getResourceEntryName(item[0]), item[1], noteOns(midi));
            assertTrue(activity.findViewById(R.id.btnstop).isEnabled());
        }
    }

    @Test
    public void phraseListPlaysProjectAndTrackAndHighlightsPhrase() throws Exception {
        ManageTrackListActivity tracks = TestSupport.openTrackList(0).get();
        ((ListView) tracks.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        ConfigEditorActivity phrases = TestSupport.startNext(tracks, ConfigEditorActivity.class).get();
        // Demo.mid holds the project and Demo_track.mid the current track, and each needs its own
        // media entry.
        knownMedia(new File(phrases.getFilesDir(), "Demo.mid"), 4800);
        File trackMidi = new File(phrases.getFilesDir(), "Demo_track.mid");
        knownMedia(trackMidi, 4800);
        ListView list = phrases.findViewById(R.id.phraselist);
        StrumPart eMajor = (StrumPart) list.getAdapter().getItem(0);
        StrumPart aMinor = (StrumPart) list.getAdapter().getItem(1);

        click(phrases.findViewById(R.id.play));
        // inPlay is the phrase's highlight flag while it sounds.
        assertTrue(eventually(eMajor::inPlay));
        advance(2500);
        // After 2500 ms the highlight has moved from the first phrase to the second; Stop clears
        // it.
        assertTrue(eventually(() -> aMinor.inPlay() && !eMajor.inPlay()));
        click(phrases.findViewById(R.id.stop));
        assertFalse(aMinor.inPlay());

        click(phrases.findViewById(R.id.btnplaytrack));
        assertTrue(eventually(() -> runnerPlaying(phrases)));
        // The track file holds all 43 notes of track 0.
        assertEquals(43, noteOns(trackMidi));
        assertTrue(phrases.findViewById(R.id.btnstoptrack).isEnabled());
        advance(5000);
        // Once the track's media ends, its stop button is disabled again.
        assertTrue(eventually(() -> !phrases.findViewById(R.id.btnstoptrack).isEnabled()));
    }
}
