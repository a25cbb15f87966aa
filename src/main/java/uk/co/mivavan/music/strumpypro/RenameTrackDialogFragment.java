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
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

/**
 * RenameTrackDialogFragment - pop up dialog to rename a track.
 */
public class RenameTrackDialogFragment extends DialogFragment {
    private Button BOK = null;
    private Button BCANC = null;
    private AlertDialog alertDialog = null;
    private EditText edtRenDlg = null;
    private StrumpyTrack strumpyTrack;
    private String trackName = null;
    private RenameTrackDialogListener mListener;

    /**
     * The track is passed as a Parcelable in the arguments, so onCreateDialog reads it back from
     * there.
     */
    public static RenameTrackDialogFragment newInstance(StrumpyTrack sTrk) {
        RenameTrackDialogFragment frag = new RenameTrackDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("strumpytrack", sTrk);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The track read here is used only to pre-fill the edit box with its current name.
        strumpyTrack = getArguments().getParcelable("strumpytrack");
        /**
         * Only allow alphanumeric characters plus underscore ("_"), hyphen ("-") and space (" ").
         */
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning null keeps the input. Returning "" rejects the whole inserted range if
                // any one of its characters is not allowed.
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

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        /**
         * Set the title for the dialog.
         */
        builder.setTitle("Rename Track");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        /**
         * Inflate the dialog.
         */
        View v = inflater.inflate(R.layout.dlgrenametrack, null);
        builder.setView(v);

        /**
         * Save the OK and Cancel buttons.
         */
        BOK = v.findViewById(R.id.BOK);
        BCANC = v.findViewById(R.id.BCANC);
        /**
         * The EditText field in the dialog is filled with the existing track name and
         * the edit filter is set to the above.
         */
        edtRenDlg = v.findViewById(R.id.edtName);
        edtRenDlg.setFilters(new InputFilter[]{inputFilter});
        // The filter installed above also applies to this setText. An existing name containing any
        // other character therefore shows as an empty box.
        edtRenDlg.setText(strumpyTrack.getName());
        // The watcher is added after setText, so the initial name does not trigger it. OK keeps
        // its layout state until the first edit.
        edtRenDlg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // OK is enabled only while the name is non-empty, so an empty name is never passed
                // to the listener.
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
         * What to do if the "OK" button is clicked.
         */
        BOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // trackName is stored before the listener is called, because the listener reads it
                // back through getTrackName().
                trackName = edtRenDlg.getText().toString();
                /**
                 * Tell the listener that the user has clicked "OK", meaning that the track should be renamed.
                 */
                mListener.onRenameTrackDialogPositiveClick(RenameTrackDialogFragment.this);
                /**
                 * Take down the dialog.
                 */
                alertDialog.dismiss();
            }
        });

        /**
         * What to do if the "Cancel" button is clicked.
         */
        BCANC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        /**
         * Create the dialog.
         */
        alertDialog = builder.create();
        return alertDialog;
    }

    /**
     * The activity that creates an instance of this dialog fragment must implement this interface to receive event callbacks.
     */
    public interface RenameTrackDialogListener {
        /**
         * The argument is this fragment. Cast it to RenameTrackDialogFragment to read
         * getTrackName().
         */
        public void onRenameTrackDialogPositiveClick(DialogFragment dialog);
    }

    /**
     * Override the Fragment.onAttach() method to obtain the RenameTrackDialogListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host context must implement the listener. Otherwise attaching fails with a
            // ClassCastException that names the context.
            mListener = (RenameTrackDialogFragment.RenameTrackDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement RenameTrackDialogListener");
        }
    }

    /**
     * Return the name that the user entered in the dialog.
     *
     * @return The potentially new name for the track.
     */
    public String getTrackName() {
        // Returns null until OK has been clicked.
        return trackName;
    }
}
