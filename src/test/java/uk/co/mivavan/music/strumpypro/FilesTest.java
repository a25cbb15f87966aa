/*
 * Robolectric tests of project files: creating and deleting projects from the project list,
 * exporting through the document picker and importing back, mailing the project and its MIDI as
 * attachments, the storage browser used below Android 10, and a failed copy. Pickers and mail apps
 * are not run. The tests read the intents the app starts and hand back results with receiveResult.
 * Files are compared byte for byte with the ones the app keeps in its files directory.
 */
package uk.co.mivavan.music.strumpypro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.mivavan.music.strumpypro.TestSupport.click;
import static uk.co.mivavan.music.strumpypro.TestSupport.idle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so no test inherits FileProvider root state from another test.
        TestSupport.forgetFileProviderRoots();
    }

    private static void newProject(StrumpyActivity projects, String name) {
        click(projects.findViewById(R.id.BNewProject));
        // The new project dialog is a fragment, found by its tag.
        DialogFragment dialog = (DialogFragment) projects.getSupportFragmentManager().findFragmentByTag("NewProjectDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.TXProjectName)).setText(name);
        click(dialog.getDialog().findViewById(R.id.BOK));
        // Takes the activity started for the new project off Robolectric's queue, so the next
        // getNextStartedActivity in the test sees the one started after it.
        shadowOf(projects).getNextStartedActivity();
    }

    @Test
    public void projectListOpensAndDeletesTheProjectShown() {
        StrumpyActivity projects = TestSupport.startApp();
        newProject(projects, "My Song");
        newProject(projects, "My Song 2");
        ListView list = projects.findViewById(android.R.id.list);
        // Stays -1 if no row is exactly "My Song". The exact match keeps "My Song 2" from being
        // taken, and with duplicate rows the last one wins.
        int mySong = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("My Song".equals(list.getAdapter().getItem(i)))
                mySong = i;

        list.performItemClick(null, mySong, 0);
        // Opening a row starts an activity with the project's file name in the configFile extra.
        assertEquals("My Song.xml", shadowOf(projects).getNextStartedActivity().getStringExtra("configFile"));
        TestSupport.longPressRow(list, mySong);
        TestSupport.contextClick(projects, list, R.id.delproj);
        // Confirms the delete. Only the file of the pressed row may go, and the other project must
        // stay.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(new File(projects.getFilesDir(), "My Song.xml").exists());
        assertTrue(new File(projects.getFilesDir(), "My Song 2.xml").exists());
    }

    /** Chooses a menu item that asks the document picker for a place, and picks the given file. */
    private static void exportTo(ManageTrackListActivity activity, int item, File target) throws Exception {
        shadowOf(activity).clickMenuItem(item);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The picker would create the document itself, so the test creates the empty target file
        // before returning its file URI as the result.
        target.getParentFile().mkdirs();
        target.createNewFile();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        idle();
    }

    @Test
    public void exportedSeyAndMidiImportBackAsEqualProject() throws Exception {
        ManageTrackListActivity tracks = TestSupport.openTrackList(0).get();
        File files = tracks.getFilesDir();
        File sey = new File(files, "picked/Demo Copy.sey");
        exportTo(tracks, R.id.exportproject, sey);
        assertEquals(tracks.getString(R.string.ToastProjectFileSaved), ShadowToast.getTextOfLatestToast());
        File midi = new File(files, "picked/Demo.mid");
        exportTo(tracks, R.id.exportmidi, midi);
        // The exported MIDI must match, byte for byte, the Demo.mid the app keeps in its files
        // directory.
        assertArrayEquals(Files.readAllBytes(new File(files, "Demo.mid").toPath()), Files.readAllBytes(midi.toPath()));

        StrumpyActivity projects = TestSupport.startApp();
        shadowOf(projects).clickMenuItem(R.id.importproject);
        Intent picker = shadowOf(projects).getNextStartedActivityForResult().intent;
        // The import is given a content URI from the app's FileProvider, not a file URI, like a
        // real document pick.
        Uri picked = FileProvider.getUriForFile(projects, "uk.co.mivavan.strumpypro.fileprovider", sey);
        shadowOf(projects).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The imported project takes its name from the picked file, so "Demo Copy.sey" becomes
        // Demo Copy.xml, with the same bytes as Demo.xml.
        assertArrayEquals(Files.readAllBytes(new File(files, "Demo.xml").toPath()),
                Files.readAllBytes(new File(files, "Demo Copy.xml").toPath()));
    }

    private static Intent mailed(ManageTrackListActivity tracks, int item) {
        // The mail action must start a chooser. The intent it wraps is returned so its extras can
        // be checked.
        shadowOf(tracks).clickMenuItem(item);
        Intent chooser = shadowOf(tracks).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static byte[] read(Uri uri) throws Exception {
        // Reads through the content resolver, so the FileProvider URI has to resolve to the
        // attached file.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void emailProjectAndMidiAttachFiles() throws Exception {
        // Sets the default address that the app must put in EXTRA_EMAIL.
        RuntimeEnvironment.getApplication().getSharedPreferences("StrumpyPreferences", 0).edit()
                .putString("DefaultEmail", "me@example.org").commit();
        // Registers a mail activity that answers ACTION_SEND with application/octet-stream, so the
        // app finds an app to mail with.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/octet-stream"), mail);
        ManageTrackListActivity tracks = TestSupport.openTrackList(0).get();

        Intent project = mailed(tracks, R.id.emailproject);
        assertArrayEquals(new String[] { "me@example.org" }, project.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri stream = project.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is shared as a content URI under the files path of the provider, not as a
        // file path.
        assertEquals("content://uk.co.mivavan.strumpypro.fileprovider/files/Demo.sey", stream.toString());
        assertArrayEquals(Files.readAllBytes(new File(tracks.getFilesDir(), "Demo.sey").toPath()), read(stream));

        Intent midi = mailed(tracks, R.id.emailmidi);
        Uri midiStream = midi.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(Files.readAllBytes(new File(tracks.getFilesDir(), "Demo.mid").toPath()), read(midiStream));
    }

    @Test
    public void emailedProjectHoldsUnsavedEdits() throws Exception {
        ManageTrackListActivity tracks = TestSupport.openTrackList(0).get();
        // Adds a track without saving, so the check below only passes if mailing writes the
        // current project first.
        click(tracks.findViewById(R.id.btnaddtrac));
        shadowOf(tracks).clickMenuItem(R.id.emailproject);
        File sey = new File(tracks.getFilesDir(), "Demo.sey");
        File xml = new File(tracks.getFilesDir(), "Mailed.xml");
        // Converts the mailed .sey back to XML and loads it, so the check is made on the file that
        // was actually attached.
        StrumpyHandler.importConfigFile(new FileInputStream(sey), sey.length(), new FileOutputStream(xml));
        StrumpyHandler mailed = new StrumpyHandler();
        mailed.loadConfigFile(xml);
        assertEquals(2, mailed.getTrackCount());
    }

    @Test
    public void emailWithoutMailAppSaysSo() {
        ManageTrackListActivity tracks = TestSupport.openTrackList(0).get();
        // No mail activity is registered in this test, so the app must show its toast instead of a
        // chooser.
        shadowOf(tracks).clickMenuItem(R.id.emailproject);
        assertEquals("No email app available/configured on device", ShadowToast.getTextOfLatestToast());
    }

    /** The storage browser, as the callers start it below Android 10. */
    private static ActivityController<LocateStorageActivity> browse(int mode) throws Exception {
        // The browser reads external storage, so write permission is granted before it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File songs = new File(Environment.getExternalStorageDirectory(), "songs");
        songs.mkdirs();
        new File(songs, "Tune.sey").createNewFile();
        // mode 0 is used to pick a file and mode 1 to pick a folder, as the tests below use them.
        // exportfiletype 1 must come back in the result.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocateStorageActivity.class)
                .putExtra("mode", mode).putExtra("exportfiletype", 1);
        return Robolectric.buildActivity(LocateStorageActivity.class, intent).setup();
    }

    private static int row(ListView list, String name) {
        // Starts at 2 because rows 0 and 1 are not entries of the folder. Row 1 goes up and holds
        // the current folder. Throws if the name is not listed.
        for (int i = 2; i < list.getAdapter().getCount(); i++)
            if (((File) list.getAdapter().getItem(i)).getName().equals(name))
                return i;
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void storageBrowserChoosesFileAfterGoingInAndUp() throws Exception {
        LocateStorageActivity browser = browse(0).get();
        ListView list = browser.findViewById(android.R.id.list);
        list.performItemClick(null, row(list, "songs"), 0);
        // Goes up and back into songs, so the file is chosen after moving in both directions.
        list.performItemClick(null, 1, 0);
        list.performItemClick(null, row(list, "songs"), 0);
        list.performItemClick(null, row(list, "Tune.sey"), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals("Tune.sey", ((File) shadowOf(browser).getResultIntent().getSerializableExtra("selectedfile")).getName());
    }

    @Test
    public void storageBrowserChoosesFolderByLongClick() throws Exception {
        LocateStorageActivity browser = browse(1).get();
        ListView list = browser.findViewById(android.R.id.list);
        int songs = row(list, "songs");
        // Calls the long click listener directly, with a null view. In folder mode this chooses
        // the folder itself.
        list.getOnItemLongClickListener().onItemLongClick(list, null, songs, songs);
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals("songs", ((File) result.getSerializableExtra("selectedfile")).getName());
        assertEquals(1, result.getIntExtra("exportfiletype", -1));
    }

    @Test
    public void storageBrowserKeepsFolderAndModeWhenTurned() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "songs/live").mkdirs();
        ActivityController<LocateStorageActivity> controller = browse(1);
        ListView list = controller.get().findViewById(android.R.id.list);
        list.performItemClick(null, row(list, "songs"), 0);
        // Recreating the activity, as when the screen turns, must keep both the open folder and
        // the folder mode.
        controller.recreate();
        LocateStorageActivity browser = controller.get();
        list = browser.findViewById(android.R.id.list);
        // After recreation, row 1 must still be songs, the folder that was open before.
        assertEquals("songs", ((File) list.getAdapter().getItem(1)).getName());
        int live = row(list, "live");
        list.getOnItemLongClickListener().onItemLongClick(list, null, live, live);
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals("live", ((File) result.getSerializableExtra("selectedfile")).getName());
        assertEquals(1, result.getIntExtra("exportfiletype", -1));
    }

    @Test
    public void failedCopyLeavesNoFile() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File copy = new File(files, "copy.xml");
        try {
            FileUtilities.copyFile(new File(files, "missing.xml"), copy);
            // Reached only if copying a file that does not exist did not throw.
            throw new AssertionError("missing file copied");
        } catch (java.io.IOException expected) {
        }
        // The failed copy must not leave an empty or partial target file behind.
        assertFalse(copy.exists());
    }
}
