package uk.co.mivavan.music.strumpypro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

/**
 * 
 * This modal class provides a dialog which allows us to set the phrase
 * repeat count for a group of phrases.
 * 
 * 
 *
 */

public class PhraseRepeatDialogFragment extends DialogFragment {

	/**
	 * The phrase travels in the arguments Bundle rather than a field, so the fragment can be
	 * recreated from its arguments.
	 */
	public static PhraseRepeatDialogFragment newInstance(
							StrumPart thePhrase){
    	PhraseRepeatDialogFragment prdf = new PhraseRepeatDialogFragment();

        // Supply the phrase as an argument
    
        Bundle args = new Bundle();
        // This key must match the one read back in onCreateDialog.
        args.putParcelable("strumpart", thePhrase);
        prdf.setArguments(args);
        return prdf;
    }	
	
	
		// The main UI container object for this class
	
		private AlertDialog alertDialog = null;
	
		// Buttons used to cause updates to be 'committed' or for
		// changes to be abandoned.
	
		private Button BOK = null;
		private Button BCANC = null;
		
		// The spinner which displays the set of selectable repeat counts.
		
		private Spinner spPhraseRpt = null;
		
		// Our model providing the values for the repeat count spinner
		
		private PhraseGroupRepeatCountModel pgrm = null;
		
		// StrumPart object abstracting the phrase whose group end
		// repeat count may be set
		
		private StrumPart strumPart = null;
		
		// The host activity implements this interface so that we may notify it
	    // when the user confirms the repeat count

	    public interface PhraseRepeatDialogListener {
	    	public void onPhraseRepeatDialogPositiveClick(DialogFragment dialog);
	    }	
		
		  // Use this instance of the interface to deliver action events
	    private PhraseRepeatDialogListener mListener;	
	    
	        @Override
	    public void onAttach(Context context) {
	        super.onAttach(context);
	        // Verify that the host activity implements the callback interface
	        try {
	            // Instantiate the PhraseRepeatDialogListener so we can send events to the host
	            mListener = (PhraseRepeatDialogListener) context;
	        } catch (ClassCastException e) {
	            // The activity doesn't implement the interface, throw exception
	            throw new ClassCastException(context.toString()
	                    + " must implement PhraseRepeatDialogListener");
	        }
	    }	    
		
		
	
	   @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	       // Use the Builder class for convenient dialog construction
		   
		   
		this.strumPart = (StrumPart)this.getArguments().getParcelable("strumpart");
	       
	       // The strum part is read back from the arguments at this point, before any view is
	       // built.
	       AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	       builder.setTitle(R.string.PhraseRepeatPrjDlgTitle);
	       
	       // Get the layout inflater
	       LayoutInflater inflater = getActivity().getLayoutInflater();
	       
	       
	       // Inflated with no parent, because the builder's dialog supplies the container.
	       View dv = inflater.inflate(R.layout.dlgsetphrasegrprepeat, null);
	       
	       // Get a reference to the OK and Cancel buttons on the dialog

	       builder.setView(dv);
	       // OK and Cancel are buttons in the custom layout rather than builder buttons, so each
	       // handler has to dismiss the dialog itself.
	       BOK = (Button)dv.findViewById(R.id.BPROK);
	       BCANC = (Button)dv.findViewById(R.id.BPRCANC);
	       
	       // Add the buttons
	       
	       BOK.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	               // User clicked OK button
	        	   
	        	   // Pick up the repeat count set on the spinner control and update
	        	   // our strum part object in the instance variable and then ask for the dialog
	        	   // to UI to be dismissed.
	        	   
	        	   String selRepCount = (String) spPhraseRpt.getSelectedItem();
	        	   // Spinner items come from the model as "1" to "50", so parseInt succeeds for
	        	   // any of them. The count is stored before the listener runs, so the host sees
	        	   // the new value.
	        	   strumPart.setGroupEndRepeatCount(Integer.parseInt(selRepCount) );
	        	   mListener.onPhraseRepeatDialogPositiveClick(PhraseRepeatDialogFragment.this);

	        	   // Dismissed only after the host has been notified.
	        	   alertDialog.dismiss();
	        	   
	           }
	       });
	       
	       
	       // Cancel dismisses without touching strumPart.
	       BCANC.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	               // User cancelled the dialog
	        	   alertDialog.dismiss();
	           }
	       });      
	   
	       
	       // Create and bind an adapter for our repeat count spinner

	       this.spPhraseRpt = (Spinner) dv.findViewById(R.id.dlgspphraserpt);
	       // A fresh model is built for each dialog, with values "1" to
	       // PHRASE_REPEAT_COUNT_MAXIMUM.
	       this.pgrm = new PhraseGroupRepeatCountModel();

	       ArrayAdapter<String> phraseRepeatCountAdapter = new ArrayAdapter<String>(this.getContext(), 
	    		   android.R.layout.simple_spinner_dropdown_item, this.pgrm.getValues());

	       this.spPhraseRpt.setAdapter(phraseRepeatCountAdapter);	       
	       
	       // Now we ensure that the correct repeat count value is reflected on the
	       // spinner control
	       
	       int repeatCount = strumPart.getGroupEndRepeatCount();
	       
	       // A count of zero or less selects the first entry, "1".
	       if (repeatCount > 0){
	    	   this.spPhraseRpt.setSelection(this.pgrm.getIndex("" + repeatCount));
	       }
	       else {
	    	   this.spPhraseRpt.setSelection(0);
	       }
	       

	       alertDialog = builder.create();
	       return alertDialog;

}

}
