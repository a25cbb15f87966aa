/*
 * Creates a new project by copying a chosen XML template from the app's assets templates folder
 * into the app's private files folder under the typed name. It then refreshes the host activity's
 * project list and starts ManageTrackListActivity with the loaded project. onCreateDialog wires
 * the name filter, the OK-enable watcher and the template spinner. It also calls getTemplateList,
 * which sets assetManager. The OK handler relies on templateFilenameList, assetManager and
 * appFolder all being set during that same call. From there the handler calls getConfigFiles and
 * launchMainApp.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.Arrays;

/**
 * Simple fragment to create a new project
 */
public class NewProjectDialogFragment extends DialogFragment {

    /**
     * OK button; its enabled state follows whether the project name field holds text, see the
     * watcher below.
     */
    private Button BOK = null;
    private Button BCANC = null;
    /**
     * Created at the end of onCreateDialog and dismissed by the button handlers; those handlers
     * only run once the dialog is shown, so it is set by then.
     */
    private AlertDialog alertDialog = null;
    private EditText newProjectDialog_TXProjectName = null;
    private Spinner newProjectDialog_SPTemplate = null;
    /**
     * Sorted template asset file names; the spinner position the user picks indexes this array
     * directly.
     */
    private String[] templateFilenameList = null;
    /**
     * Set by getTemplateList and used later by the OK handler to copy the chosen template asset.
     */
    private AssetManager assetManager = null;
    /**
     * Last listing of .xml project files in appFolder, filled by getConfigFiles.
     */
    private File[] configFiles;
    private String[] filenameList;
    /**
     * App-private files directory; each project is stored here as its name plus .xml, and
     * launchMainApp reads it back through openFileInput, which uses the same directory.
     */
    private File appFolder = null;
    private final String TAG= getClass().getSimpleName();

    /**
     * Default constructor for the fragment.
     */
    public NewProjectDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create an instance of the fragment using the provided parameters.
     *
     * @return A new instance of fragment NewProjectDialgFragment
     */
    public static NewProjectDialogFragment newInstance() {
        // The argument bundle is empty because the dialog takes no parameters.
        NewProjectDialogFragment fragment = new NewProjectDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle(R.string.NewProjectDlgTitle);
        View dialogView = inflater.inflate(R.layout.dlgnewproject, null);
        builder.setView(dialogView);
        // Add action buttons
        BOK = dialogView.findViewById(R.id.BOK);
        BCANC = dialogView.findViewById(R.id.BCANC);
        // Android specific details
        appFolder = getContext().getFilesDir();
        // Setup button listeners
        BOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spinner positions match templateFilenameList indexes because both come from the
                // same sorted order; -1 means nothing is selected and the click does nothing.
                int selectedTemplateIndex = newProjectDialog_SPTemplate.getSelectedItemPosition();
                if (selectedTemplateIndex != -1) {
                    String templateFile = templateFilenameList[selectedTemplateIndex];
                    String projectName = newProjectDialog_TXProjectName.getText().toString();
                    // Check if project already exists!
                    File configFile = null;
                    // The project file is the typed name plus .xml, e.g. 'My Song' becomes 'My
                    // Song.xml' in appFolder.
                    configFile = new File(appFolder, projectName + ".xml");
                    // An existing project file is not overwritten: a separate notice is shown and
                    // this dialog closes without copying.
                    if (configFile.exists()) {
                        // Create and show the dialog.
                        android.app.AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Dialog));
                        alertDialogBuilder.setMessage(getString(R.string.ProjectAlreadyExists));
                        alertDialogBuilder.setTitle(getString(R.string.NewProjectDlgTitle));
                        alertDialogBuilder.setIcon(R.drawable.icon);
                        alertDialogBuilder.setCancelable(true);
                        alertDialogBuilder.show();
                        alertDialog.dismiss();
                        return;
                    }
                    try {
                        FileUtilities.copy(assetManager, "templates/" + templateFile, configFile);
                    } catch (Exception e) {
                        alertDialog.dismiss();
                        return;
                    }
                    // Refreshes the host activity's list (android.R.id.list) with the sorted
                    // project names so the new project appears; the context must be an Activity
                    // that holds such a list.
                    filenameList = getConfigFiles();
                    ListView lv = ((Activity) getContext()).findViewById(android.R.id.list);
                    lv.getAdapter();

                    ArrayAdapter aaTest = new ArrayAdapter(getContext(), R.layout.projectlistviewitem, R.id.textItem, filenameList);
                    lv.setAdapter(aaTest);
                    // The new project is opened before this dialog is dismissed.
                    launchMainApp(configFile);
                    alertDialog.dismiss();
                }
            }
        });
        BCANC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Only allow letters, digits, '_', '-' and spaces in project names
        InputFilter filter = new InputFilter() {
            // If any character in the inserted chunk is outside the allowed set, the whole chunk
            // is dropped, e.g. pasting 'ab/c' inserts nothing; returning null keeps the input as
            // typed.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i)) && (source.charAt(i) != '_') && (source.charAt(i) != '-') && (source.charAt(i) != ' ')) {
                        return "";
                    }
                }
                return null;
            }
        };

        newProjectDialog_TXProjectName = dialogView.findViewById(R.id.TXProjectName);
        newProjectDialog_TXProjectName.setFilters(new InputFilter[] { filter });
        newProjectDialog_TXProjectName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK follows the field: enabled after any change that leaves text, disabled when
                // the name is cleared.
                if (s.length() > 0) {
                    BOK.setEnabled(true);
                } else {
                    BOK.setEnabled(false);
                }
            }
        });
        newProjectDialog_SPTemplate = (Spinner) dialogView.findViewById(R.id.sptemplate);
        newProjectDialog_SPTemplate.setOnItemSelectedListener(newProjectDialog_SpinnerSelListener);
        ((EditText) dialogView.findViewById(R.id.TXProjectName)).setText("");
        Spinner spinner = (Spinner) dialogView.findViewById(R.id.sptemplate);
        templateFilenameList = getTemplateList();
        // Sorting before building display names keeps spinner positions aligned with
        // templateFilenameList indexes.
        Arrays.sort(templateFilenameList);
        String[] templateNameList = new String[templateFilenameList.length];
        for (int i = 0; i < templateFilenameList.length; i++) {
            String f = templateFilenameList[i];
            // The display name drops everything from the last dot, e.g. 'Rock.v2.xml' shows as
            // 'Rock.v2'.
            templateNameList[i] = f.substring(0, f.lastIndexOf("."));
        }
        ArrayAdapter adapter = new ArrayAdapter (getContext(), android.R.layout.simple_spinner_dropdown_item, templateNameList);
        spinner.setAdapter(adapter);

        // Create the AlertDialog object and return it
        alertDialog = builder.create();

        return alertDialog;
    }

    // No-op template selection listener
    private AdapterView.OnItemSelectedListener newProjectDialog_SpinnerSelListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


    /**
     * Lists the file names in the assets templates folder and keeps the AssetManager for the later
     * copy; if listing throws, null is returned.
     */
    private String[] getTemplateList() {
        assetManager = getContext().getAssets();
        String[] temp = null;
        try {
            temp = assetManager.list("templates");
        } catch (Exception e) {
        }
        return temp;
    }

    private String[] getConfigFiles() {
        // Only names ending in .xml count as projects.
        configFiles = appFolder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });
        // Files sort by path name, so 'Alpha.xml' comes before 'Beta.xml'; each name then loses
        // its extension, e.g. 'Beta.xml' gives 'Beta'.
        Arrays.sort(configFiles);
        String[] filenameList = new String[configFiles.length];
        for (int i = 0; i < configFiles.length; i++) {
            File f = configFiles[i];
            String name = f.getName();
            filenameList[i] = name.substring(0, name.lastIndexOf("."));
        }
        return filenameList;
    }

    private void launchMainApp(File configFile) {
        // This bundle becomes the intent extras: the project file name plus a StrumpyHandler
        // parcel for ManageTrackListActivity.
        Bundle savedInstanceState = new Bundle();
        savedInstanceState.putString("configFile", configFile.getName());
        // Load the new project's configuration
        StrumpyHandler strumpyHandler = new StrumpyHandler();
        try {
            // openFileInput resolves the bare name in the app files directory, the same folder the
            // template was copied into.
            FileInputStream is = getContext().getApplicationContext().openFileInput(configFile.getName());
            strumpyHandler.loadConfigFile(is, null);
            is.close();
        } catch (Exception e) {
            // If loading fails, the error is logged and the activity is still started with the
            // handler as constructed.
            Log.i(TAG,"Failed to load New Project Strumpy Handler: " + e.toString());
        }
        savedInstanceState.putParcelable("strumpyHandler", strumpyHandler);
        Intent myIntent = new Intent(getContext(), ManageTrackListActivity.class);
        myIntent.putExtras(savedInstanceState);
        startActivity(myIntent);
    }
}
