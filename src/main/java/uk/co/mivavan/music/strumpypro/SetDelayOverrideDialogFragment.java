/*
 * Shows a dialog with two spinners for the minimum and maximum strum delay percent of one
 * StrumElement passed in through the fragment arguments. Both spinners use the value list from
 * StrumDelayModel and start at the element's current minimum and maximum. Each spinner's listener
 * moves the other when needed so the minimum never ends above the maximum. OK parses both choices
 * as integers, marks the element's delay as overridden, stores the pair on it and calls back the
 * host, which must implement SetDelayOverrideDialogListener, before closing; Cancel closes without
 * writing to the element.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

public class SetDelayOverrideDialogFragment extends DialogFragment {
	
	private SetDelayOverrideDialogListener mListener=null;
	private Button BOK = null;
	private Button BCANC = null;
	private AlertDialog alertDialog = null;
	private Spinner  spnMinStrumDelayPntOride = null;
	private Spinner  spnMaxStrumDelayPntOride = null;
	/**
	 * Supplies the spinner strings and maps a value string back to its index; its values must
	 * parse as integers because OK and both listeners call Integer.parseInt on them.
	 */
	private StrumDelayModel strumDelayModel = new StrumDelayModel();
	private StrumElement strumElement = null;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface SetDelayOverrideDialogListener {
        public void onSetDelayOverrideDialogPositiveClick(
        		SetDelayOverrideDialogFragment dialog);
    }
        
	/**
	 * The element goes into the arguments so onCreateDialog can read it back and edit that
	 * instance.
	 */
	public static SetDelayOverrideDialogFragment newInstance(StrumElement strumElement) {
		SetDelayOverrideDialogFragment frag = new SetDelayOverrideDialogFragment();
	    Bundle args = new Bundle();
	    args.putParcelable("strumelement", strumElement);
	    frag.setArguments(args);
	    return frag;
	}
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
     	strumElement =  (StrumElement) getArguments().getParcelable("strumelement");

       AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
       builder.setTitle(R.string.OverrideDelayDlgTitle);
 
       LayoutInflater inflater = getActivity().getLayoutInflater();
       View dialogLayout = inflater.inflate(R.layout.dlgsetdelayoverride, null);
       builder.setView(dialogLayout);

       BOK = (Button) dialogLayout.findViewById(R.id.BDOOK);
       BCANC = (Button) dialogLayout.findViewById(R.id.BDOCANC);
       BOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		    	String minStrumPercent = (String) spnMinStrumDelayPntOride.getSelectedItem();
		    	String maxStrumPercent = (String) spnMaxStrumDelayPntOride.getSelectedItem();
		    	// The flag is set alongside the values so the element records that it uses its own
		    	// delay range.
		    	strumElement.setDelayOverridden(true);
		    	
		    	strumElement.setDelayOverride(Integer.parseInt(minStrumPercent), Integer.parseInt(maxStrumPercent));
		    	
		    	// Send the positive button event back to the host activity
	            mListener.onSetDelayOverrideDialogPositiveClick(SetDelayOverrideDialogFragment.this);
	            alertDialog.dismiss();
			}
        });

       BCANC.setOnClickListener(new OnClickListener() {	

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
        });

        // Both spinners are looked up before either listener is attached, because each listener
        // reads and moves both fields.
        spnMinStrumDelayPntOride =  (Spinner) dialogLayout.findViewById(R.id.dlgspminstrumdelay);
        spnMaxStrumDelayPntOride =  (Spinner) dialogLayout.findViewById(R.id.dlgspmaxstrumdelay);

    	String[] sda = strumDelayModel.getValues();
    	spnMinStrumDelayPntOride.setAdapter(new ArrayAdapter<String>(getContext(),
    	        android.R.layout.simple_spinner_dropdown_item, sda));
    	// The element's current minimum is turned into a string, for example 20 becomes "20", and
    	// the model gives its index in the shared value list.
    	spnMinStrumDelayPntOride.setSelection(strumDelayModel.getIndex(""+strumElement.getMinimumStrumDelayPercent()), true);
    	spnMinStrumDelayPntOride.setOnItemSelectedListener(new OnItemSelectedListener() {

    		@Override
    		public void onItemSelected(AdapterView<?> parent, View view,
    				int position, long id) {
    			String minStrumPercent = (String) spnMinStrumDelayPntOride.getSelectedItem();
    			String maxStrumPercent = (String) spnMaxStrumDelayPntOride.getSelectedItem();
    			int m1 = Integer.parseInt(minStrumPercent);
    			int m2 = Integer.parseInt(maxStrumPercent);
    			// When the new minimum is above the maximum, the maximum is moved up to match; for
    			// example, minimum 60 and maximum 40 sets the maximum spinner to "60".
    			if  (m1 > m2)
    				spnMaxStrumDelayPntOride.setSelection(strumDelayModel.getIndex(""+m1), true);

    			BOK.setEnabled(true);
    		}

    		@Override
    		public void onNothingSelected(AdapterView<?> arg0) {
    			// ignore
    		}
    	});

    	spnMaxStrumDelayPntOride.setAdapter(new ArrayAdapter<String>(getContext(),
    	        android.R.layout.simple_spinner_dropdown_item, sda));
    	spnMaxStrumDelayPntOride.setSelection(strumDelayModel.getIndex(""+strumElement.getMaximumStrumDelayPercent()), true);
    	spnMaxStrumDelayPntOride.setOnItemSelectedListener(new OnItemSelectedListener() {

    		@Override
    		public void onItemSelected(AdapterView<?> parent, View view,
    				int position, long id) {
    			String minStrumPercent = (String) spnMinStrumDelayPntOride.getSelectedItem();
    			String maxStrumPercent = (String) spnMaxStrumDelayPntOride.getSelectedItem();
    			// Here m1 holds the maximum and m2 the minimum, the reverse of the other listener.
    			int m1 = Integer.parseInt(maxStrumPercent);
    			int m2 = Integer.parseInt(minStrumPercent);
    			// When the new maximum is below the minimum, the minimum is moved down to match;
    			// for example, maximum 10 and minimum 30 sets the minimum spinner to "10".
    			if  (m1 < m2)
    				spnMinStrumDelayPntOride.setSelection(strumDelayModel.getIndex(""+m1), true);

    			BOK.setEnabled(true);
    		}

    		@Override
    		public void onNothingSelected(AdapterView<?> arg0) {
    			// ignore
    		}
    	});

       alertDialog = builder.create();
       return alertDialog;
    }

    // Override the Fragment.onAttach() method to instantiate the SetDelayOverrideDialogListener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
        	// Instantiate the SetDelayOverrideDialogListener so we can send events to the host
            mListener = (SetDelayOverrideDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement SetDelayOverrideDialogListener");
        }
    }
}
