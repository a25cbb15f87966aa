/*
 * Asks for a name and saves the StrumPart passed to newInstance as a user pattern. onCreateDialog
 * reads the part back from the arguments, looks up the app's version name, and wires the layout's
 * own Save and Cancel buttons, the name filter and the rule that enables Save. Save asks a
 * PatternRepository whether the name is taken. If it is, a warning dialog is shown and this one
 * closes; otherwise the part is stored with the name and version name.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.io.File;

/**
 * The dialog used to save a Strummer Pattern.
 */
public class SavePatternDialogFragment extends DialogFragment {
    private Button BOK = null;
    private Button BCANC = null;
    /**
     * Kept so the click listeners can close the dialog, since its buttons come from the layout
     * rather than the builder.
     */
    private AlertDialog alertDialog = null;

    private EditText TXPatternDlg_Name = null;

    /**
     * Passed to storeUserPattern; it keeps this initial value when the package lookup fails.
     */
    private String versionName = "";

    private StrumPart strumPart = null;

    /**
     * The part travels in the arguments Bundle under "strumpart", which is why StrumPart must be
     * Parcelable. The framework keeps arguments when the fragment is recreated.
     */
    public static SavePatternDialogFragment newInstance(StrumPart strumPart) {
        SavePatternDialogFragment frag = new SavePatternDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("strumpart", strumPart);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        /**
         * Only allow alphanumeric characters plus underscore ("_"), hyphen ("-") and space (" ").
         */
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning null accepts the inserted text and returning "" rejects the whole
                // inserted span, so one bad character in a paste drops all of it.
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
         * Get the strum part to be saved as a pattern.
         */
        strumPart = getArguments().getParcelable("strumpart");

        /**
         * Get the app version.
         */
        PackageManager packageManager = getContext().getPackageManager();
        try {
            PackageInfo packageInfo = null;
            // API level 33 added the PackageInfoFlags overload; older devices take the int flags
            // form. Flags of 0 are enough, because only versionName is read.
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), PackageManager.PackageInfoFlags.of(0));
            } else {
                packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
            }
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            ;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.SavePatternDlgTitle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dlggetpatternname, null);
        builder.setView(v);

        BOK = (Button) v.findViewById(R.id.BOK);
        BCANC = (Button) v.findViewById(R.id.BCANC);


        /**
         * The pattern name edit box.
         */
        TXPatternDlg_Name = (EditText) v.findViewById(R.id.TXPatternName);
        TXPatternDlg_Name.setFilters(new InputFilter[]{inputFilter});
        TXPatternDlg_Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Save is enabled only while the name box holds text.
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

        /**
         * What to do when the user hits the Save button.
         */
        BOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /**
                 * The pattern repository uses the userpatterns and strumpypatterns
                 * sub-directories of the internal app storage directory.
                 */
                Context context = getContext();
                File accdir = context.getFilesDir();
                // Built on each click from the current files directory, so no repository state is
                // kept between saves.
                PatternRepository ptnrep = new PatternRepository(accdir + "/userpatterns", accdir + "/strumpypatterns");
                String pattName = TXPatternDlg_Name.getText().toString();
                // A taken name closes this dialog after the warning, so another name can only be
                // given by opening the dialog again.
                if (ptnrep.patternExists(pattName)) {
                    // The ContextThemeWrapper styles the warning with the platform dialog theme;
                    // Builder.show creates and shows it in one step.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Dialog));
                    builder.setMessage(getString(R.string.PatternAlreadyExists));
                    builder.setTitle(getString(R.string.SavePatternDlgTitle));
                    builder.setIcon(R.drawable.icon);
                    builder.setCancelable(true);
                    builder.show();
                    alertDialog.dismiss();
                    return;
                } else {
                    try {
                        ptnrep.storeUserPattern(strumPart, pattName, versionName);
                    } catch (Exception e) {
                        AlertDialog failDial = new AlertDialog.Builder(getContext()).create();
                        failDial.setMessage(getString(R.string.OperationFailed) + e.toString());
                        failDial.show();
                    }
                }
                alertDialog.dismiss();
            }
        });

        BCANC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Assigned after the listeners are attached. They read alertDialog only when clicked, by
        // which point it is set.
        alertDialog = builder.create();
        return alertDialog;
    }
}
