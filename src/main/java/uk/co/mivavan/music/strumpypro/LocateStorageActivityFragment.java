/*
 * A list screen for browsing external storage and returning a chosen entry to the calling activity
 * as a result. Mode 0 picks a file and builds a result intent aimed at StrumpyActivity; any other
 * mode picks a location and aims at ConfigEditorActivity with the export file type added.
 * refreshFileList rebuilds the shared mFiles list that the adapter displays: index 0 is the
 * storage root, index 1 is the current folder (used as "up"), then the sorted children. Click
 * handlers rely on that layout, and the current folder survives recreation through the saved
 * instance state.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class LocateStorageActivityFragment extends ListFragment {
  private Context context = null;
  private File mCurrentNode = null;
  private File mLastNode = null;
  private File mRootNode = null;
  private ArrayList<File> mFiles = new ArrayList<File>();
  private LocateStorageAdapter mAdapter = null;
  private int mode = 0;
  private ListView lv = null;
  private int exportFileType = 0;
  View view;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Extras are read on every creation, so a recreated browser keeps its mode and file type.
    context = getActivity().getBaseContext();
    Bundle extras = getActivity().getIntent().getExtras();
    // The launching intent must carry extras, since getInt is called on them directly.
    mode = extras.getInt("mode");
    exportFileType = extras.getInt("exportfiletype");
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // File is Serializable, so both nodes can be stored directly in the bundle.
    outState.putSerializable("last_node", mLastNode);
    outState.putSerializable("current_node", mCurrentNode);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

    // Reuse the previously inflated view, detaching it from its old parent
    if (view == null) {
      // Inflated once with no parent and kept in the field for reuse by later onCreateView calls.
      view = inflater.inflate(R.layout.locatestoragemain, null);
    } else {
      ((ViewGroup) parent.getParent()).removeView(view);
    }

    TextView textfilefolder = ((TextView) view.findViewById(R.id.TxtFindFileorFolder));

    if (mode == 0) {
      textfilefolder.setText(getString(R.string.TXTFindFile));
    } else {
      textfilefolder.setText(getString(R.string.TXTFindFolder));
    }

    // ListFragment expects its list to carry android.R.id.list.
    lv = (ListView) view.findViewById(android.R.id.list);

    lv.setOnItemLongClickListener(new OnItemLongClickListener() {
      @Override
		public boolean onItemLongClick(AdapterView<?> parentView, View itemView, int position, long id) {
        LocateStorageActivityFragment.this.onLongListItemClick(parentView, itemView, position, id);
        // Returning false reports the long click as not consumed.
        return false;
      }
    });

    // The adapter wraps mFiles itself, so refreshFileList's edits show after notifyDataSetChanged.
    mAdapter = new LocateStorageAdapter(context, R.layout.locatestoragerowitem, mFiles);
    setListAdapter(mAdapter);

    // Restored nodes are applied before the refresh, so the list reopens in the folder that was
    // open before.
    if (savedInstanceState != null) {
      mLastNode = (File) savedInstanceState.getSerializable("last_node");
      mCurrentNode = (File) savedInstanceState.getSerializable("current_node");
    }

    if (mode != 0) {
      Toast.makeText(context, "Long click on folder to save", Toast.LENGTH_SHORT).show();
    }

    refreshFileList();

    return view;
  }

  private void refreshFileList() {
    // The root is resolved lazily from the external storage directory on the first refresh.
    if (mRootNode == null) {
      mRootNode = new File(Environment.getExternalStorageDirectory().toString());
    }

    if (mCurrentNode == null) {
      mCurrentNode = mRootNode;
    }

    // After every refresh mLastNode equals mCurrentNode; it fills the "up" row at index 1.
    mLastNode = mCurrentNode;
    // listFiles returns null when the node is not a readable directory, leaving only the two fixed
    // rows.
    File[] files = mCurrentNode.listFiles();

    mFiles.clear();
    mFiles.add(mRootNode);
    mFiles.add(mLastNode);

    if (files != null) {
      // Sorted by File.compareTo, which orders by path name.
      Arrays.sort(files);
      for (int i = 0; i < files.length; i++) {
        // Mode 1 lists folders only; every other mode lists files and folders.
        if (mode == 1) {
          if (files[i].isDirectory()) {
            mFiles.add(files[i]);
          }
        } else {
          mFiles.add(files[i]);
        }
      }
    }

    mAdapter.notifyDataSetChanged();
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    File file = (File) l.getItemAtPosition(position);

    // Index 1 acts as "up": from /storage/emulated/0/Music it moves to /storage/emulated/0, and at
    // the root it does nothing.
    if (position == 1) {
      if (mCurrentNode.compareTo(mRootNode) != 0) {
        mCurrentNode = file.getParentFile();
        refreshFileList();
      }
    } else if (file.isDirectory()) {
      mCurrentNode = file;
      refreshFileList();
    } else {

      Intent intent = null;

      Bundle data = new Bundle();
      data.putSerializable("selectedfile", file);

      // Only the target class differs by mode; both results carry the file and the export type,
      // and the activity closes with RESULT_OK.
      if (mode == 0) {
        intent = new Intent(context, StrumpyActivity.class);
      } else {
        intent = new Intent(context, ConfigEditorActivity.class);
      }
      data.putInt("exportfiletype", exportFileType);
      intent.putExtras(data);
      getActivity().setResult(Activity.RESULT_OK, intent);
      getActivity().finish();
    }
  }

  private void onLongListItemClick(AdapterView<?> l, View v, int position, long id) {
    // In file mode a long click returns only regular files; folders and the "up" row are ignored,
    // and no export type is added.
    if (mode == 0) {
      if (position == 1) {
        return;
      }

      File file = (File) l.getItemAtPosition(position);
      if (!file.isFile()) {
        return;
      }

      Bundle data = new Bundle();
      data.putSerializable("selectedfile", file);

      Intent intent = new Intent(context, StrumpyActivity.class);
      intent.putExtras(data);
      getActivity().setResult(Activity.RESULT_OK, intent);
      getActivity().finish();

    } else {
      File file = (File) l.getItemAtPosition(position);
      // In folder mode any row except "up" is returned, including the root row and plain files.
      if (position == 1) {
        return;
      }

      Bundle data = new Bundle();
      data.putSerializable("selectedfile", file);
      data.putInt("exportfiletype", exportFileType);

      Intent intent = new Intent(context, ConfigEditorActivity.class);
      intent.putExtras(data);
      getActivity().setResult(Activity.RESULT_OK, intent);
      getActivity().finish();
    }
  }
}
