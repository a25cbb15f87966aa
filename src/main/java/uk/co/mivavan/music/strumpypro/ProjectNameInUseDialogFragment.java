/*
 * Asks the user for a project name and imports a project file stream under it. newInstance hands
 * over the open stream, its size and the project list view through setters. onCreateDialog wires
 * the layout's own OK and Cancel buttons, the name filter and the rule that enables OK. On OK, the
 * name plus ".xml" is looked up in the app's internal files directory: a clash shows a message and
 * keeps this dialog open, otherwise StrumpyHandler.importConfigFile writes the file and
 * getConfigFiles refreshes the list from disk.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.Arrays;

public class ProjectNameInUseDialogFragment extends DialogFragment {
    private Button BOK = null;
    private Button BCANC = null;
    /**
     * Kept so the click listeners can close the dialog. OK and Cancel come from the inflated
     * layout, not from the builder, so nothing dismisses the dialog for them.
     */
    private AlertDialog alertDialog = null;

    private String alternativeProjectName = null;

    private EditText altDlg_TXProjectName = null;

    /**
     * Source stream and byte count for StrumpyHandler.importConfigFile; this class only passes
     * them on.
     */
    private FileInputStream importFileSource = null;
    private long importFileSize;
    private File[] configFiles;
    private String[] filenameList;

    private ListView projectListView;

    /**
     * The arguments Bundle is left empty. The stream and size are held only in the fields these
     * setters fill, so the fragment is retained when its activity is recreated.
     */
    public static ProjectNameInUseDialogFragment newInstance(FileInputStream importFile, long importFileSize, ListView projectListView) {
        ProjectNameInUseDialogFragment frag = new ProjectNameInUseDialogFragment();
        frag.setImportFileSource(importFile);
        frag.setImportFileSize(importFileSize);
        frag.setProjectListView(projectListView);
        frag.setRetainInstance(true);
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.AltProjectNameDlgTitle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dlgaltprojectname, null);
        builder.setView(v);

        BOK = v.findViewById(R.id.BOK);
        BCANC = v.findViewById(R.id.BCANC);
        // A recreated activity has a new project list.
        projectListView = getActivity().findViewById(android.R.id.list);

        /**
         * Positive button clicked - get the new name and finalize the import.
         */
        BOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alternativeProjectName = altDlg_TXProjectName.getText().toString();
                // For example, typing "My Song" checks for "My Song.xml". The filter below keeps
                // path separators out, so the name stays a bare file name, as openFileOutput
                // needs.
                String cname = alternativeProjectName + ".xml";
                Context context = getContext();
                File deschkf = new File(context.getFilesDir(), cname);
                String filename = deschkf.getName();
                // On a clash the message is shown and the method returns before the dismiss at the
                // end, so the user can type another name.
                if (deschkf.exists()) {
                    AlertDialog failDial = new AlertDialog.Builder(getContext()).create();
                    failDial.setMessage(getString(R.string.ProjectExists));
                    failDial.show();
                    return;
                } else {
                    try {
                        // openFileOutput in private mode creates the file, or replaces one of that
                        // name, in the directory just checked. Any failure while opening or
                        // importing lands in the catch below.
                        StrumpyHandler.importConfigFile(importFileSource, importFileSize, context.openFileOutput(filename, Context.MODE_PRIVATE));
                        // Reloading from disk, rather than appending, shows the new project in its
                        // sorted place without its extension.
                        filenameList = getConfigFiles();
                        projectListView.setAdapter(new ArrayAdapter(getContext(), R.layout.projectlistviewitem, R.id.textItem, filenameList));
                        projectListView.invalidate();
                    } catch (Exception e) {
                        AlertDialog failDial = new AlertDialog.Builder(getContext()).create();
                        failDial.setMessage(getString(R.string.ImportOperationFailed) + e.toString());
                        failDial.show();
                    }
                }
                // Reached after a successful import and after a failure, but not after a name
                // clash.
                alertDialog.dismiss();
            }
        });

        /**
         * Cancel the import - close the dialog.
         */
        BCANC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        /**
         * Only allow alphanumeric characters plus underscore ("_"), hyphen ("-") and space (" ").
         */
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning null keeps the inserted text as it is; returning "" drops the whole
                // inserted span, so pasting "ab/c" adds nothing rather than "abc".
                CharSequence resultChars = null;
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != '_' && source.charAt(i) != '-' && source.charAt(i) != ' ') {
                        resultChars = "";
                        break;
                    }
                }
                return (resultChars);
            }
        };

        /**
         * The project name edit box.
         */
        altDlg_TXProjectName = v.findViewById(R.id.TXAltProjectName);
        altDlg_TXProjectName = v.findViewById(R.id.TXAltProjectName);
        altDlg_TXProjectName.setFilters(new InputFilter[]{inputFilter});
        altDlg_TXProjectName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // OK is enabled only while the box holds text, so deleting the last character
                // turns it off.
                if (charSequence.length() > 0) {
                    BOK.setEnabled(true);
                } else {
                    BOK.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        alertDialog = builder.create();
        return alertDialog;
    }

    /**
     * Lists the files ending in ".xml" in the internal files directory, sorts them in File order
     * and cuts each name at its last dot, so "Song.v2.xml" becomes "Song.v2". An empty directory
     * gives an empty array.
     */
    private String[] getConfigFiles() {
        configFiles = getContext().getFilesDir().listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });
        Arrays.sort(configFiles);
        String[] configFileNameList = new String[configFiles.length];
        for (int i = 0; i < configFiles.length; i++) {
            String filename = configFiles[i].getName();
            configFileNameList[i] = filename.substring(0, filename.lastIndexOf("."));
        }
        return (configFileNameList);
    }

    /**
     * Called by newInstance. The stream and size must be set before OK is pressed, because the
     * click handler passes them straight to the import.
     */
    public void setImportFileSize(long size) {
        this.importFileSize = size;
    }

    public void setImportFileSource(FileInputStream fistrm) {
        this.importFileSource = fistrm;
    }

    /**
     * onCreateDialog overwrites this with the activity's android.R.id.list view, so the value
     * given here only matters until the dialog is built.
     */
    public void setProjectListView(ListView projectListView) {
        this.projectListView = projectListView;
    }
}
