package uk.co.mivavan.music.strumpypro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What a user does, as the tests do it: taps, long presses and context menu choices.
 */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * FileProvider keeps the roots it read in a static map, which outlives the test that filled
     * it; each test has its own files folder.
     */
    static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The project list as the launcher starts it, with the sample project installed. */
    static StrumpyActivity startApp() {
        return Robolectric.buildActivity(StrumpyActivity.class).setup().get();
    }

    /** Taps a project in the project list and starts the track list it asks for. */
    static ActivityController<ManageTrackListActivity> openTrackList(int project) {
        StrumpyActivity projects = startApp();
        ListView list = projects.findViewById(android.R.id.list);
        list.performItemClick(null, project, 0);
        Intent intent = shadowOf(projects).getNextStartedActivity();
        return Robolectric.buildActivity(ManageTrackListActivity.class, intent).setup();
    }

    /** The intent as a device hands it on: its extras went through a Parcel. */
    static Intent parcelled(Intent intent) {
        Parcel out = Parcel.obtain();
        intent.writeToParcel(out, 0);
        byte[] bytes = out.marshall();
        Parcel in = Parcel.obtain();
        in.unmarshall(bytes, 0, bytes.length);
        in.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(in);
        copy.setExtrasClassLoader(StrumpyHandler.class.getClassLoader());
        return copy;
    }

    /** Starts the activity that the given one asked for. */
    static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Reads back a MIDI file that the app wrote. */
    static Sequence readMidi(File file) throws Exception {
        return MidiSystem.getSequence(file);
    }

    /** The notes a MIDI file that the app wrote starts, over all its tracks. */
    static int noteOns(File file) throws Exception {
        int count = 0;
        for (javax.sound.midi.Track track : readMidi(file).getTracks())
            for (int i = 0; i < track.size(); i++)
                if (track.get(i).getMessage().getStatus() == 0x90)
                    count++;
        return count;
    }

    /** The sample project as its file holds it now. */
    static StrumpyHandler savedDemo(Context context) throws Exception {
        StrumpyHandler saved = new StrumpyHandler();
        saved.loadConfigFile(new File(context.getFilesDir(), "Demo.xml"));
        return saved;
    }

    /** The dialog that a screen shows through the fragment with the given tag. */
    static Dialog dialog(FragmentActivity activity, String tag) {
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an item of a spinner by its text. */
    static void select(Spinner spinner, String item) {
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (item.equals(adapter.getItem(i)))
                spinner.setSelection(i);
        assertEquals(item, spinner.getSelectedItem());
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** Long-presses a row, which records the row for the list's context menu. */
    static void longPressRow(ListView list, int position) {
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        idle();
    }

    /** Long-presses a note in the lanes view, which opens the lanes' context menu for it. */
    static void longPressNote(TrackViewController lanes, int track, int phrase, int note) {
        TrackViewController.TrackViewTrack lane = lanes.getTrackList().get(track);
        TrackViewController.TrackViewNote target = lane.phraseList.get(phrase).noteList.get(note);
        float x = target.xPos + target.noteDuration / 2;
        float y = lane.yPos + 2;
        long now = SystemClock.uptimeMillis();
        lanes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        lanes.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Builds the view's context menu as the window does and chooses an item from it. */
    static MenuItem contextItem(Activity activity, View view, int itemId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        return menu.findItem(itemId);
    }

    static boolean contextClick(Activity activity, View view, int itemId) {
        boolean handled = activity.onContextItemSelected(contextItem(activity, view, itemId));
        idle();
        return handled;
    }
}
