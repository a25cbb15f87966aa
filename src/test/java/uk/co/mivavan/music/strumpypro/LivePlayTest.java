package uk.co.mivavan.music.strumpypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.mivavan.music.strumpypro.TestSupport.click;
import static uk.co.mivavan.music.strumpypro.TestSupport.idle;

import android.content.Context;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Live play against the host stand-in in stubs/, started on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePlayTest {

    /**
     * Null unless startHost ran, so stopHost only destroys a host that was started.
     */
    private Process host;
    /**
     * Filled by the reader thread with each line of the host's output and error, and polled by the
     * tests with time limits.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    /** Starts stubs/LivePlayHost.java on a free port and points the app's settings at it. */
    private void startHost() throws Exception {
        // Launches the single source file with the running JDK's java. The argument 0 lets the
        // host pick a free port, which it then reports.
        host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LivePlayHost.java", "0")
                .redirectErrorStream(true).start();
        // Reads every output line onto the queue. If reading fails, the error text is queued
        // instead, so a waiting poll sees it.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(host.getInputStream()))) {
                for (String line = out.readLine(); line != null; line = out.readLine())
                    heard.add(line);
            } catch (Exception e) {
                heard.add(e.toString());
            }
        });
        // A daemon thread cannot keep the test JVM alive after the host has ended.
        reader.setDaemon(true);
        reader.start();
        // The host's first line must announce its port. Startup may be slow, so this waits up to
        // 60 seconds.
        String listening = heard.poll(60, TimeUnit.SECONDS);
        assertTrue(listening, listening.startsWith("listening on "));
        // For example, "listening on 5123" gives the port "5123".
        useHost(listening.substring("listening on ".length()));
    }

    private static void useHost(String port) {
        // All three settings are stored as strings, including the live play flag "true".
        RuntimeEnvironment.getApplication().getSharedPreferences("StrumpyPreferences", Context.MODE_PRIVATE).edit()
                .putString("LivePlayMode", "true").putString("LivePlayHostAddress", "127.0.0.1")
                .putString("LivePlayPort", port).commit();
    }

    private String nextHeard() throws InterruptedException {
        // Returns null if the host prints nothing for 10 seconds.
        return heard.poll(10, TimeUnit.SECONDS);
    }

    @After
    public void stopHost() {
        if (host != null)
            host.destroy();
    }

    @Test
    public void trackListPlayAndStopReachHost() throws Exception {
        startHost();
        ManageTrackListActivity activity = TestSupport.openTrackList(0).get();
        click(activity.findViewById(R.id.btnplay));
        String played = nextHeard();
        // The host reports playing the whole project with 43 notes, then reports stopped once stop
        // is pressed.
        assertTrue(played, played.startsWith("playing Demo.mid: tracks 1") && played.endsWith("notes 43"));
        click(activity.findViewById(R.id.btnstop));
        assertEquals("stopped", nextHeard());
    }

    @Test
    public void lanesSelectionReachesHost() throws Exception {
        startHost();
        ManageTrackListActivity activity = TestSupport.openTrackList(0).get();
        click(activity.findViewById(R.id.btnToggleTrackDisplayFormat));
        TrackViewController lanes = activity.findViewById(R.id.trackviewcontroller);
        TestSupport.longPressNote(lanes, 0, 1, 0);
        TestSupport.contextClick(activity, lanes, R.id.tvmnuplayphrase);
        // The phrase chosen in the lanes view is sent with 19 notes, the same count its own phrase
        // file gives.
        assertTrue(nextHeard().endsWith("notes 19"));
    }

    @Test
    public void phraseListPlaysProjectAndTrackOnHost() throws Exception {
        startHost();
        ManageTrackListActivity tracks = TestSupport.openTrackList(0).get();
        ((ListView) tracks.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        ConfigEditorActivity phrases = TestSupport.startNext(tracks, ConfigEditorActivity.class).get();
        click(phrases.findViewById(R.id.play));
        assertTrue(nextHeard().startsWith("playing Demo.mid:"));
        click(phrases.findViewById(R.id.btnplaytrack));
        String track = nextHeard();
        // The track is sent as its own file, Demo_track.mid, with 43 notes.
        assertTrue(track, track.startsWith("playing Demo_track.mid:") && track.endsWith("notes 43"));
    }

    @Test
    public void notePickerPlaysPhraseOnHost() throws Exception {
        startHost();
        ManageTrackListActivity tracks = TestSupport.openTrackList(0).get();
        ((ListView) tracks.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        ConfigEditorActivity phrases = TestSupport.startNext(tracks, ConfigEditorActivity.class).get();
        ((ListView) phrases.findViewById(R.id.phraselist)).performItemClick(null, 1, 0);
        ChordPhraseActivity editor = TestSupport.startNext(phrases, ChordPhraseActivity.class).get();
        click(editor.findViewById(R.id.btnpicknotes));
        DialogFragment picker = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("NotePicker");
        click(picker.getDialog().findViewById(R.id.BPlayPhrase));
        String played = nextHeard();
        if (played.equals("stopped")) // the phrase list stops live play when it opens the editor
            played = nextHeard();
        assertTrue(played, played.startsWith("playing Demo_phrase.mid:") && played.endsWith("notes 19"));
    }

    @Test
    public void noHostListeningLeavesAppUp() throws Exception {
        int port;
        // Binds port 0 to get a free port, and closes it at once, so nothing listens there when
        // play is pressed.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        useHost("" + port);
        ManageTrackListActivity activity = TestSupport.openTrackList(0).get();
        click(activity.findViewById(R.id.btnplay));
        click(activity.findViewById(R.id.btnstop));
        idle();
        // A failed connection must not show an alert, disable play or close the activity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.findViewById(R.id.btnplay).isEnabled());
        assertTrue(!activity.isFinishing());
    }

    /** Play on a host that takes the connection and never answers. */
    @Test
    public void silentHostDoesNotHoldTheScreens() throws Exception {
        // The first port is closed before the screens open, so nothing is listening while the
        // phrase list starts.
        try (ServerSocket refusing = new ServerSocket(0)) {
            useHost("" + refusing.getLocalPort());
        }
        ManageTrackListActivity tracks = TestSupport.openTrackList(0).get();
        ((ListView) tracks.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        ConfigEditorActivity phrases = TestSupport.startNext(tracks, ConfigEditorActivity.class).get();
        // This socket stays bound but never accepts, so a connection can complete without any
        // reply ever coming.
        try (ServerSocket silent = new ServerSocket(0)) {
            useHost("" + silent.getLocalPort());
            // Closes the silent socket after 6 seconds, which ends any wait on it.
            Thread closer = new Thread(() -> {
                try {
                    Thread.sleep(6000);
                    silent.close();
                } catch (Exception e) {
                }
            });
            closer.start();
            long start = System.nanoTime();
            click(tracks.findViewById(R.id.btnplay));
            click(phrases.findViewById(R.id.play));
            // Both clicks must return within 4 seconds, before the socket closes at 6. So neither
            // screen may wait for the host on the main thread.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(4));
            // Waits for the closer so its thread is done before the try block closes the socket.
            closer.join();
        }
    }
}
