/*
 * Drives the user-pattern management screen through Robolectric. Each test saves patterns straight
 * into the app's files folder, opens the screen from the project list's menu, and then checks the
 * list's rows against the files left in the userpatterns folder. Deleting one pattern or all of
 * them goes through a confirmation dialog, which confirm() accepts by pressing its positive
 * button. Every delete step must therefore be followed by confirm() before anything is asserted.
 */
package uk.co.mivavan.music.strumpypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.mivavan.music.strumpypro.TestSupport.click;

import android.app.AlertDialog;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ManageUserPatternTemplatesTest {

    /** Saves user patterns as "save as pattern" does, then opens the screen from the project list's menu. */
    private static ManageUserPatternTemplates open(String... patterns) throws Exception {
        StrumpyActivity projects = TestSupport.startApp();
        File files = projects.getFilesDir();
        // Uses the same userpatterns and strumpypatterns folders under the files directory that
        // the screen reads, so patterns stored here show up in its list.
        PatternRepository repository = new PatternRepository(files + "/userpatterns", files + "/strumpypatterns");
        for (String name : patterns)
            repository.storeUserPattern(new StrumPart(name, name, StrumPart.IS_INSTRUMENT), name, "1.0");
        shadowOf(projects).clickMenuItem(R.id.manageuserpatterns);
        return TestSupport.startNext(projects, ManageUserPatternTemplates.class).get();
    }

    private static ListView patterns(ManageUserPatternTemplates screen) {
        return screen.findViewById(R.id.userpatternlist);
    }

    private static void confirm() {
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void savedPatternsAreListedAndOneIsDeleted() throws Exception {
        ManageUserPatternTemplates screen = open("Mine", "Yours");
        ListView list = patterns(screen);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Mine", list.getAdapter().getItem(0));

        // Clicking row 0 ("Mine") only asks for confirmation; the file goes only after confirm().
        list.performItemClick(null, 0, 0);
        confirm();
        assertFalse(new File(screen.getFilesDir(), "userpatterns/Mine.xml").exists());
        assertTrue(new File(screen.getFilesDir(), "userpatterns/Yours.xml").exists());
        assertEquals(1, patterns(screen).getAdapter().getCount());
        assertEquals("Yours", patterns(screen).getAdapter().getItem(0));
    }

    @Test
    public void deleteAllEmptiesTheFolder() throws Exception {
        ManageUserPatternTemplates screen = open("Mine", "Yours");
        click(screen.findViewById(R.id.BDeleteAll));
        confirm();
        // File.list() gives null when the path is not a directory, so this also checks that Delete
        // All keeps the folder and only empties it.
        assertEquals(0, new File(screen.getFilesDir(), "userpatterns").list().length);
        assertEquals(0, patterns(screen).getAdapter().getCount());
    }

    @Test
    public void noUserPatternsShowsEmptyList() throws Exception {
        ManageUserPatternTemplates screen = open();
        assertEquals(0, patterns(screen).getAdapter().getCount());
        // With nothing saved, Delete All must still show and accept its dialog and leave the list
        // empty.
        click(screen.findViewById(R.id.BDeleteAll));
        confirm();
        assertEquals(0, patterns(screen).getAdapter().getCount());
    }
}
