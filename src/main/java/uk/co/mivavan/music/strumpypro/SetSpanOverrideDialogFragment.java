/*
 * Shows a dialog that overrides the strum span of the StrumElement passed through the fragment
 * arguments, using one spinner for the span percentage and one for the span loading. The spinners
 * are filled from StrumSpanPercentModel and StrumSpanLoadingModel and preselected from the
 * element's current values. OK marks the span as overridden and writes the parsed percentage and
 * the loading index into the element. It then calls the host listener captured in onAttach and
 * dismisses. Cancel only dismisses.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

public class SetSpanOverrideDialogFragment extends DialogFragment
{
    /**
     * Host callback, invoked only after OK has written the override into the element.
     */
    public interface SetSpanOverrideDialogListener
    {
        public void onSetSpanOverrideDialogPositiveClick(SetSpanOverrideDialogFragment instance);
    }

    private SetSpanOverrideDialogListener mListener;
    private Button BOK = null;
    private Button BCANC = null;
    private AlertDialog alertDialog = null;
    private Spinner spnSpanPercentOride = null;
    private Spinner spnSpanLoadingOride = null;
    /**
     * Both models are created with the fragment; they supply the spinner strings and map a chosen
     * string back to its index.
     */
    private StrumSpanPercentModel strumSpanPercentModel = new StrumSpanPercentModel();
    private StrumSpanLoadingModel strumSpanLoadingModel = new StrumSpanLoadingModel();
    private StrumElement strumElement = null;

    /**
     * The argument key "strumelement" must match the one read in onCreateDialog.
     */
    public static SetSpanOverrideDialogFragment newInstance(StrumElement strumElement)
    {
        SetSpanOverrideDialogFragment instance = new SetSpanOverrideDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("strumelement", strumElement);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        strumElement = getArguments().getParcelable("strumelement");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.OverrideSpanDlgTitle);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View theview = inflater.inflate(R.layout.dlgsetspanoverride, null);
        builder.setView(theview);

        // Find Controls
        BOK = (Button) theview.findViewById(R.id.BSOOK);
        BCANC = (Button) theview.findViewById(R.id.BSOCANC);

        BOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Items are cast to String because both adapters are built from String arrays.
                String sSpanPercentOride = (String) spnSpanPercentOride.getSelectedItem();
                String sSpanLoadingOride = (String) spnSpanLoadingOride.getSelectedItem();


                // OK always turns the override on, even if neither spinner was changed.
                strumElement.setSpanOverridden(true);

                int lindex = strumSpanLoadingModel.getIndex(sSpanLoadingOride);
                // The percentage text is parsed as an int, so every StrumSpanPercentModel value
                // must be numeric text or parseInt throws. Loading is passed as the index the
                // model gives for its label, not as the label itself.
                strumElement.setStrumSpanOverride(Integer.parseInt(sSpanPercentOride), lindex);

                // Send the positive button event back to the host activity
                mListener.onSetSpanOverrideDialogPositiveClick(SetSpanOverrideDialogFragment.this);
                // The layout's buttons do not dismiss the dialog on their own, so it is closed
                // here.
                alertDialog.dismiss();
            }
        });

        BCANC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancel leaves the element unchanged.
                alertDialog.dismiss();
            }
        });

        // Spinners for Span Percentage and Span Loading
        spnSpanPercentOride = (Spinner) theview.findViewById(R.id.dlgspspanpercent);
        spnSpanLoadingOride = (Spinner) theview.findViewById(R.id.dlgspspanLoading);

        String[] splist = strumSpanPercentModel.getValues();
        ArrayAdapter<String> spadapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, splist);
        spnSpanPercentOride.setAdapter(spadapter);
        // The element's int percentage becomes text through + "" so it can be found among the
        // model's strings; for example, 75 becomes "75".
        spnSpanPercentOride.setSelection(strumSpanPercentModel.getIndex(strumElement.getSpanPercentage() + ""), true);
        spnSpanPercentOride.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // now allowed to press ok
                BOK.setEnabled(true);
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Do nothing.
            }
        });

        // Spinner for Span Loading
        String[] sllist = strumSpanLoadingModel.getValues();
        ArrayAdapter<String> sladapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, sllist);
        spnSpanLoadingOride.setAdapter(sladapter);
        // Loading is preselected directly by the element's int, unlike the percentage's text
        // lookup. This relies on the element storing the same index that OK writes through
        // getIndex.
        spnSpanLoadingOride.setSelection(strumElement.getSpanLoading(), true);

        spnSpanLoadingOride.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // now allowed to press ok
                BOK.setEnabled(true);
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Do nothing.
            }
        });



        // Make Dialog & Return
        alertDialog = builder.create();
        return alertDialog;
    }

    @Override
    public void onAttach(Context context)
    {
        // onAttach runs before onCreateDialog, so mListener is set before OK can be pressed.
        super.onAttach(context);

        try
        {
            mListener = (SetSpanOverrideDialogListener) context;
        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement SetSpanOverrideDialogListener");
        }
    }
}
