package uk.co.mivavan.music.strumpypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrumpyActivityTest {

    @Test
    public void startListsSampleAndInstallsPatterns() {
        StrumpyActivity activity = Robolectric.buildActivity(StrumpyActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("Demo", list.getAdapter().getItem(0));
        assertTrue(new File(activity.getFilesDir(), "strumpypatterns/Down Up.xml").exists());
    }
}
