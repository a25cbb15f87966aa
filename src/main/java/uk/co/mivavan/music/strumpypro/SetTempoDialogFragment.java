/*
 * Shows a dialog for choosing the tempo of the StrumpyHandler passed through the fragment
 * arguments. onCreateDialog reads the handler and takes its current tempo and its TempoModel. It
 * fills a spinner with the model's values and preselects the current tempo. OK parses the selected
 * text as an int and hands it to the handler's setTempo. There is no host callback: setTempo on
 * the handler is the only effect.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

public class SetTempoDialogFragment extends DialogFragment
{
    private Button BOK = null;
    private Button BCANC = null;
    private AlertDialog alertDialog = null;
    private EditText edtRenDlg = null;
    private String trackName = null;
    private StrumpyHandler sh;
    private TempoModel tm = null;
    /**
     * Overwritten with the handler's tempo in onCreateDialog before it is read, so the initial 90
     * is never used.
     */
    private int tempo = 90;
    private Spinner sptempo = null;
    /**
     * Does nothing; OK reads the spinner's selection directly.
     */
    private AdapterView.OnItemSelectedListener spTempoLnr = new AdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
            // Do nothing.
        }
    };

    /**
     * The argument key "strumpyhandler" must match the one read in onCreateDialog.
     */
    public static SetTempoDialogFragment newInstance(StrumpyHandler sh)
    {
        SetTempoDialogFragment instance = new SetTempoDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("strumpyhandler", sh);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        sh = getArguments().getParcelable("strumpyhandler");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.DLGSetTempoTitle);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View theview = inflater.inflate(R.layout.dlgsettempo, null);
        builder.setView(theview);

        // Set the Tempo
        tempo = sh.getTempo();

        // Spinner for Tempo
        tm = sh.getTempoModel();
        sptempo = (Spinner) theview.findViewById(R.id.sptempo);
        String[] tplist = tm.getValues();
        ArrayAdapter<String> tpadapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, tplist);
        sptempo.setAdapter(tpadapter);
        sptempo.setOnItemSelectedListener(spTempoLnr);
        // The int tempo becomes text for the lookup among the model's strings; for example, 120
        // becomes "120".
        sptempo.setSelection(tm.getIndex(tempo + ""), true);

        // Find Controls
        BOK = (Button) theview.findViewById(R.id.BOK);
        BCANC = (Button) theview.findViewById(R.id.BCANC);

        BOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Parses the selected text back to an int, so every TempoModel value must be
                // numeric text.
                int newtempo = Integer.parseInt(sptempo.getSelectedItem().toString());
                sh.setTempo(newtempo);
                // Re-read from the handler rather than copied from newtempo, so the field matches
                // the handler even if setTempo adjusts the value.
                tempo = sh.getTempo();
                // The layout's buttons do not close the dialog on their own.
                alertDialog.dismiss();
            }
        });

        BCANC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                alertDialog.dismiss();
            }
        });

        // Make Dialog & Return
        alertDialog = builder.create();
        return alertDialog;
    }

    public String getTrackName()
    {
        return trackName;
    }
}
