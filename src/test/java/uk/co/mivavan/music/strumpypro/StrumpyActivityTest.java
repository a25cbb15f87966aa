/*
 * Tests the project list screen, StrumpyActivity. It covers first start with the sample "Demo"
 * project and installed patterns, opening, creating and deleting projects, importing exported .sey
 * files through the document picker, the options menu's stored preferences, and the about box.
 * Imports are driven by exportedSey, which exports Demo.xml as a .sey file and returns a
 * FileProvider content Uri, and by pickDocument, which answers the import menu's picker with that
 * Uri. Preferences are read back as strings from "StrumpyPreferences", and one test recreates the
 * activity while a name dialog is showing.
 */
package uk.co.mivavan.music.strumpypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.mivavan.music.strumpypro.TestSupport.click;
import static uk.co.mivavan.music.strumpypro.TestSupport.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StrumpyActivityTest {

    @Before
    public void setUp() throws Exception {
        // Resets TestSupport's FileProvider state before each test; the import tests build their
        // Uris through FileProvider.
        TestSupport.forgetFileProviderRoots();
    }

    private StrumpyActivity start() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(StrumpyActivity.class).setup().get();
    }

    private static ListView projects(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    @Test
    public void startListsSampleAndInstallsPatterns() {
        StrumpyActivity activity = start();
        // On first start the sample project is row 0, and the bundled patterns are copied into
        // strumpypatterns.
        assertEquals("Demo", projects(activity).getAdapter().getItem(0));
        assertTrue(new File(activity.getFilesDir(), "strumpypatterns/Down Up.xml").exists());
    }

    @Test
    public void openProjectStartsTrackList() {
        StrumpyActivity activity = start();
        projects(activity).performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManageTrackListActivity.class.getName(), intent.getComponent().getClassName());
        // The track list is started with the project file name and the parsed project as a
        // parcelable handler.
        assertEquals("Demo.xml", intent.getStringExtra("configFile"));
        StrumpyHandler sh = intent.getParcelableExtra("strumpyHandler");
        assertEquals("Guitar", sh.getTrackAtIndex(0).getName());
    }

    @Test
    public void newProjectFromTemplateIsWrittenAndOpened() throws Exception {
        StrumpyActivity activity = start();
        click(activity.findViewById(R.id.BNewProject));
        // New Project shows NewProjectDialog as a fragment, found by its tag.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NewProjectDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.TXProjectName)).setText("My Tune");
        click(dialog.getDialog().findViewById(R.id.BOK));

        File project = new File(activity.getFilesDir(), "My Tune.xml");
        // The new project is written from a template whose one track is named "Track 1".
        assertTrue(new String(Files.readAllBytes(project.toPath())).contains("<TrackName>Track 1</TrackName>"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManageTrackListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("My Tune.xml", intent.getStringExtra("configFile"));
    }

    @Test
    public void deleteRemovesChosenProjectAfterConfirm() throws Exception {
        StrumpyActivity activity = start();
        ListView list = projects(activity);
        TestSupport.longPressRow(list, 0);
        // Delete on row 0 only asks for confirmation; the file goes after the positive button.
        TestSupport.contextClick(activity, list, R.id.delproj);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));

        assertFalse(new File(activity.getFilesDir(), "Demo.xml").exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    /** A .sey file as the document picker hands it back: a content Uri with a display name. */
    private static Uri exportedSey(Context context, String name) throws Exception {
        StrumpyHandler sh = new StrumpyHandler();
        File demo = new File(context.getFilesDir(), "Demo.xml");
        // The file sits in a "picked" subfolder, apart from the app's projects.
        File sey = new File(context.getFilesDir(), "picked/" + name + ".sey");
        sey.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(sey)) {
            sh.exportConfigFile(demo, out);
        }
        // Returns a content Uri rather than a file Uri, as a document picker does.
        return FileProvider.getUriForFile(context, "uk.co.mivavan.strumpypro.fileprovider", sey);
    }

    private static void pickDocument(StrumpyActivity activity, Uri uri) {
        shadowOf(activity).clickMenuItem(R.id.importproject);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The import menu item must launch ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // idle() lets the import finish before the caller checks files.
        idle();
    }

    @Test
    public void importSeyWritesProject() throws Exception {
        StrumpyActivity activity = start();
        pickDocument(activity, exportedSey(activity, "Imported"));

        File imported = new File(activity.getFilesDir(), "Imported.xml");
        assertTrue(imported.exists());
        // Importing reproduces Demo.xml byte for byte under the .sey file's name.
        assertEquals(new String(Files.readAllBytes(new File(activity.getFilesDir(), "Demo.xml").toPath())),
                new String(Files.readAllBytes(imported.toPath())));
        // The new project shows as row 1, after "Demo".
        assertEquals("Imported", projects(activity).getAdapter().getItem(1));
    }

    @Test
    public void importClashAsksForNewName() throws Exception {
        StrumpyActivity activity = start();
        // A .sey named "Demo" clashes with the existing project, so ProjectNameInUseDialog asks
        // for another name.
        pickDocument(activity, exportedSey(activity, "Demo"));

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ProjectNameInUseDialog");
        assertNotNull(dialog);
        ((EditText) dialog.getDialog().findViewById(R.id.TXAltProjectName)).setText("Demo Copy");
        click(dialog.getDialog().findViewById(R.id.BOK));
        assertTrue(new File(activity.getFilesDir(), "Demo Copy.xml").exists());
    }

    @Test
    public void importOfTamperedSeyFails() throws Exception {
        StrumpyActivity activity = start();
        Uri uri = exportedSey(activity, "Broken");
        File sey = new File(activity.getFilesDir(), "picked/Broken.sey");
        byte[] bytes = Files.readAllBytes(sey.toPath());
        // XOR with 0x11 flips two bits of the last byte, which the import must refuse.
        bytes[bytes.length - 1] ^= 0x11;
        Files.write(sey.toPath(), bytes);
        pickDocument(activity, uri);

        assertFalse(new File(activity.getFilesDir(), "Broken.xml").exists());
        // No project file is written, and an alert whose message starts with the
        // ImportOperationFailed text is shown.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(activity.getString(R.string.ImportOperationFailed)));
    }

    @Test
    public void emailAddressAndLivePlayHostAreStored() {
        StrumpyActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.setemailaddress);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editemailtxt)).setText("me@example.org");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        shadowOf(activity).clickMenuItem(R.id.configureliveplaymode);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The port field shows 8080 when nothing is stored yet.
        assertEquals("8080", ((EditText) dialog.findViewById(R.id.editport)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edithostaddr)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.editport)).setText("9123");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        // Both dialogs store their values as strings; mode 0 is Context.MODE_PRIVATE.
        android.content.SharedPreferences prefs = activity.getSharedPreferences("StrumpyPreferences", 0);
        assertEquals("me@example.org", prefs.getString("DefaultEmail", null));
        assertEquals("127.0.0.1", prefs.getString("LivePlayHostAddress", null));
        assertEquals("9123", prefs.getString("LivePlayPort", null));
    }

    @Test
    public void togglesFlipPreferencesAndTitles() {
        StrumpyActivity activity = start();
        // A RoboMenu filled by onCreateOptionsMenu stands in for the real menu, so items and
        // titles can be read after each toggle.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        android.content.SharedPreferences prefs = activity.getSharedPreferences("StrumpyPreferences", 0);

        // Each toggle stores "true" or "false" as a string and changes the title to offer the
        // opposite setting.
        activity.onOptionsItemSelected(menu.findItem(R.id.liveplaymode));
        assertEquals("true", prefs.getString("LivePlayMode", null));
        assertEquals(activity.getString(R.string.MISetNoLivePlayMode), menu.findItem(R.id.liveplaymode).getTitle());
        activity.onOptionsItemSelected(menu.findItem(R.id.liveplaymode));
        assertEquals("false", prefs.getString("LivePlayMode", null));
        assertEquals(activity.getString(R.string.MISetLivePlayMode), menu.findItem(R.id.liveplaymode).getTitle());

        activity.onOptionsItemSelected(menu.findItem(R.id.refreshsampleoption));
        // From a fresh start, sample refresh's first toggle stores "false", while the pattern
        // preview's first toggle stores "true".
        assertEquals("false", prefs.getString("SampleRefresh", null));
        assertEquals(activity.getString(R.string.MISetRefreshSamples), menu.findItem(R.id.refreshsampleoption).getTitle());

        activity.onOptionsItemSelected(menu.findItem(R.id.templatepreviewoption));
        assertEquals("true", prefs.getString("PreviewPatternOption", null));
        assertEquals(activity.getString(R.string.MISetNoPreviewPatternsRaw), menu.findItem(R.id.templatepreviewoption).getTitle());
    }

    @Test
    public void aboutShowsVersion() {
        StrumpyActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.aboutVersion)).getText().toString());
    }

    @Test
    public void manageUserPatternsStartsItsScreen() {
        StrumpyActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.manageuserpatterns);
        assertEquals(ManageUserPatternTemplates.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void importClashDialogSurvivesTurning() throws Exception {
        ActivityController<StrumpyActivity> controller = Robolectric.buildActivity(StrumpyActivity.class).setup();
        // Imports a clashing "Demo" so the name dialog is showing before recreation.
        pickDocument(controller.get(), exportedSey(controller.get(), "Demo"));
        // recreate() stands in for a rotation; the dialog fragment must be found by tag on the new
        // activity and still finish the import.
        controller.recreate();
        StrumpyActivity activity = controller.get();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ProjectNameInUseDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.TXAltProjectName)).setText("Demo Copy");
        click(dialog.getDialog().findViewById(R.id.BOK));
        assertEquals(2, projects(activity).getAdapter().getCount());
        // Equal lengths show that the copy holds the imported Demo project.
        assertEquals(new File(activity.getFilesDir(), "Demo.xml").length(), new File(activity.getFilesDir(), "Demo Copy.xml").length());
    }
}
