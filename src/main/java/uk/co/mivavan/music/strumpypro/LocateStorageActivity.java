/*
 * Hosts the storage browser screen, but only once the write-external-storage permission is held.
 * If it is already granted, the layout is set at once; otherwise permission is requested with code
 * 1 and the layout is set only when the result reports a grant. On denial a toast is shown and the
 * activity finishes, so the browser never appears without permission.
 */
package uk.co.mivavan.music.strumpypro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;

public class LocateStorageActivity extends FragmentActivity {
  private File mCurrentNode = null;
  private File mLastNode = null;
  private File mRootNode = null;
  private ArrayList<File> mFiles = new ArrayList<File>();
  private LocateStorageAdapter mAdapter = null;
  private int mode = 0;
  private ListView lv = null;
  private int exportFileType = 0;
  private boolean permissiongranted = false;
  private int[] grantResults;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Check for runtime permission
    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // No layout is set on this path, so the screen stays empty until the permission callback
      // runs.
      requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
    } else {
      setContentView(R.layout.locatestorageactivitymain);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only request code 1 is handled; results for any other code are ignored.
    switch (requestCode) {
      case 1:
        // An empty result array, as when the request is interrupted, counts as a denial and closes
        // the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          permissiongranted = true;
          setContentView(R.layout.locatestorageactivitymain);
        } else {
          Toast.makeText(getApplicationContext(), "Permission to read your External storage Denied", Toast.LENGTH_SHORT).show();
          finish();
        }
        break;
    }
  }

}
