/*
 * Renders each File in the browser list as a row with an icon and a label. Index 0 shows the root
 * with its full path, index 1 shows the "up" entry with its full path, and later rows show just
 * the name with a folder or file icon. The adapter holds the same list it passes to ArrayAdapter,
 * so items.get sees every change the fragment makes to that list.
 */
package uk.co.mivavan.music.strumpypro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class LocateStorageAdapter extends ArrayAdapter<File> {

  private ArrayList<File> items;
  private Context context;

  public LocateStorageAdapter(Context context, int textViewResourceId,
                              ArrayList<File> items) {
    super(context, textViewResourceId, items);
    this.items = items;
    this.context = context;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    TextView filename = null;
    ImageView file_icon = null;
    // A recycled row is reused, and a new row is inflated only when none is supplied.
    if (row == null) {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      row = inflater.inflate(R.layout.locatestoragerowitem, null);
    }

    File file = items.get(position);

    // For a null entry both views stay null, so the row is returned without being rebound.
    if (file != null) {
      filename = (TextView) row.findViewById(R.id.filename);
      file_icon = (ImageView) row.findViewById(R.id.fileicon);
    }

    if (filename != null) {
      if (position == 0) {
        filename.setText(file.getAbsolutePath());
      } else {
        if (position == 1) {
          filename.setText(file.getAbsolutePath());
        } else {
          filename.setText(file.getName());
        }
      }
    }

    if (file_icon != null) {
      if (position == 0) {
        file_icon.setImageResource(R.drawable.root);
      } else {
        if (position == 1) {
          file_icon.setImageResource(R.drawable.up);
        } else {
          // isDirectory checks the file system each time a row is bound; a path that no longer
          // exists gets the file icon.
          if (file.isDirectory()) {
            file_icon.setImageResource(R.drawable.folder);
          } else {
            file_icon.setImageResource(R.drawable.file);
          }
        }
      }
    }

    return row;
  }
}
