package uk.co.mivavan.music.strumpypro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Lets the user pick another track and one of its phrases. It then appends rest parts to
 * trackToSync to fill the time returned by getFillTime.
 */
public class SyncToPhraseDialogFragment extends DialogFragment {
	
	private Button BOK= null;
	private Button BCANC= null;
	private AlertDialog alertDialog= null;
    private TextView tvmessage= null;
    private Spinner spseltrack= null;
    private Spinner spselphrase= null;
    private Resources res= null;
    
    private Context context= null;
    
    private StrumpyHandler sh= null;
    /**
     * True only while the track adapter is being set; the selection listener does nothing while it
     * is.
     */
    private boolean trackListBeingBuilt= false;
    private StrumpyTrack chosenSyncTrack= null;
    private ArrayList<StrumpyTrack> tracksAvailableForSync= null;
    private SyncPhraseListResult syncPhraseListResult= null;
    private StrumpyTrack trackToSync= null; // This is the track to be synced
    private ArrayList<StrumPart> partsAvailableForSyncing= null;
    
    /**
     * The host activity must implement this interface
     */
    public interface SyncToPhraseDialogListener {
        void onSyncToPhraseDialogPositiveClick(DialogFragment dialog);
    }
    // Use this instance of the interface to deliver action events
    private SyncToPhraseDialogListener mListener;
    
    /**
     * Both objects are passed as Parcelables under the keys that onCreateDialog reads back.
     */
    public static SyncToPhraseDialogFragment newInstance(StrumpyHandler sh, StrumpyTrack trackToSync) {
    	SyncToPhraseDialogFragment myFragment = new SyncToPhraseDialogFragment();
        
    	Bundle args = new Bundle();
        args.putParcelable("strumpyhandler", sh);
        // The track to be synced
        args.putParcelable("strumpytrack", trackToSync);
        myFragment.setArguments(args);
    	
    	return myFragment;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	// Get the context to use in all sub listeners
    	this.context= this.getContext();
    	
    	this.res= this.getResources();
    	
    	// These keys must match those used in newInstance.
    	sh= this.getArguments().getParcelable("strumpyhandler");
    	this.trackToSync= this.getArguments().getParcelable("strumpytrack");
    	
    	// Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.DLGSelectSyncPhrase);

        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        
        View view= inflater.inflate(R.layout.dlgselectsyncphrase, null);
        builder.setView(view);
        
		BOK = (Button) view.findViewById(R.id.BOK);
		BCANC = (Button) view.findViewById(R.id.BCANC);
		this.tvmessage = (TextView) view.findViewById(R.id.tvmessage);
		this.spseltrack= (Spinner) view.findViewById(R.id.spseltrack);
		this.tvmessage = (TextView) view.findViewById(R.id.tvmessage);
		// Get the track spinner
        this.spseltrack = (Spinner) view.findViewById(R.id.spseltrack);

        spseltrack.setOnItemSelectedListener(new OnItemSelectedListener(){
            // Each track choice rebuilds the phrase list, so the phrase spinner, OK button and
            // message follow the chosen track.
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id){
            	// Ignore selections made while the track list is being built
            	if (! trackListBeingBuilt) {
            		// Save the track that was selected
            		chosenSyncTrack= tracksAvailableForSync.get(position);
            		
            		// Now populate the sync phrase spinner with phrase names
            		// Get a list of the names of the phrases they can add sync tracks to
            		syncPhraseListResult= sh.getSyncPhraseList(trackToSync, chosenSyncTrack);
            		
            		// OK is disabled below when this list is empty, so onClick never reads a
            		// position from an empty phrase spinner.
            		partsAvailableForSyncing = syncPhraseListResult.getAvailableStrumParts();
            		// Now populate the spinner
            		String[] phrasesAvailableForSyncing= new String[partsAvailableForSyncing.size()];
            		for (int p=0; p<partsAvailableForSyncing.size(); p++) {
            			phrasesAvailableForSyncing[p]= partsAvailableForSyncing.get(p).getName();
            		}
            		ArrayAdapter aaPhrasesAvailableForSyncing= new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, phrasesAvailableForSyncing);
            		spselphrase.setAdapter(aaPhrasesAvailableForSyncing);
            		
            		// Check for no suitable phrases to sync with
            		if (partsAvailableForSyncing.size() == 0) {
            			// Message to show
            			String syncPhraseListEmptyMessage= context.getResources().getString(R.string.DLGSelectSyncPhrase_NoPhrases);
            			// Disable OK button and phrase spinner
            			BOK.setEnabled(false);
            			spselphrase.setEnabled(false);
                        // Display message against phrase spinner
                        tvmessage.setText(syncPhraseListEmptyMessage);         			
            		} else {
            			// Enable OK button and phrase spinner
            			BOK.setEnabled(true);
            			spselphrase.setEnabled(true);
                        // Remove any previous message
                        tvmessage.setText(""); 
            		}        		
            	}
            }
        
            public void onNothingSelected(AdapterView<?> parent){
            	
            }
        });
        
        // Get the phrase spinner
        spselphrase= (Spinner) view.findViewById(R.id.spselphrase);

        // Define clicker for OK button
        BOK.setOnClickListener(new OnClickListener() {
            // The spinner position is offset by the discarded part count before it goes to
            // getFillTime. Example: position 2 with 2 parts discarded is passed as 4.
            @Override
            public void onClick(View view) {
            	// Get the selected index - gives the phrase to be synced with
            	int selectedPhraseIndex= spselphrase.getSelectedItemPosition();
            	
            	// Get count of strumparts which were discarded from the phrase list
            	int partsDiscarded= syncPhraseListResult.getDiscardedPartCount();
            	
            	// Get the time length needed between the notes in this track and where the phrase needs to come in
            	long fillTime= sh.getFillTime(trackToSync, chosenSyncTrack, selectedPhraseIndex + partsDiscarded);
            	
            	// A negative fill time adds no rests. The host is still notified and the dialog
            	// still closes.
            	if (fillTime >= 0) {
	            	// Get rest strumparts filling the fill time
	            	ArrayList<StrumPart> restsForClockTicks= MusicHelper.getRestsForClockTicks(fillTime, sh.getMidiResolution(), res.getString(R.string.RestFillerPhraseName), trackToSync);
	            	
	            	// Add these to the track so they come before the sync phrase
	            	trackToSync.addStrumParts(restsForClockTicks);            		
            	}
            	
                // Send the positive button event back to the client class
                mListener.onSyncToPhraseDialogPositiveClick(SyncToPhraseDialogFragment.this);
                
                // Close the dialog
            	alertDialog.dismiss();
            }
        });

        BCANC.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Close the dialog
            	alertDialog.dismiss();
            }
        });
        
        // Get the tracks that are available for sync
        this.tracksAvailableForSync= new ArrayList<>(10);
        for (int i=0; i<sh.getTrackCount(); i++) {
        	// Compared by reference, so only that exact track object is left out.
        	if (sh.getTracks().get(i) != trackToSync)
        		tracksAvailableForSync.add(sh.getTracks().get(i));
        }
        
		// Populate this spinner with track names
		String[] availableSyncTracks= new String[tracksAvailableForSync.size()];
		for (int i=0; i<tracksAvailableForSync.size(); i++)
			availableSyncTracks[i]= tracksAvailableForSync.get(i).getName();
        
        // Check for no suitable tracks to sync with
        if (tracksAvailableForSync.size() == 0) {
        	// Message to show
        	String syncTrackListEmptyMessage= context.getResources().getString(R.string.DLGSelectSyncPhrase_NoTracks);
        	// Disable OK button and track/phrase spinners
        	BOK.setEnabled(false);
    		// OK must stay disabled with no tracks. chosenSyncTrack and syncPhraseListResult are
    		// set only by the track listener, and onClick reads both.
    		spseltrack.setEnabled(false);
    		spselphrase.setEnabled(false);
            // Display message against track spinner
            tvmessage.setText(syncTrackListEmptyMessage);         			
        } else {
        	// Enable OK button and track/phrase spinners
        	BOK.setEnabled(true);
    		spseltrack.setEnabled(true);
    		spselphrase.setEnabled(true);
            // Remove any previous message
            tvmessage.setText(""); 
        }
        
        trackListBeingBuilt= true; // Suppress the selection handler while the adapter is set
		ArrayAdapter adp = new ArrayAdapter(context,android.R.layout.simple_spinner_dropdown_item,availableSyncTracks);
		spseltrack.setAdapter(adp);
		trackListBeingBuilt= false;
		
		// Get the phrase spinner again
        spselphrase = (Spinner) view.findViewById(R.id.spselphrase);
        
        
        // Create the AlertDialog object and return it
        alertDialog= builder.create();
        return alertDialog;
    }
    
    @Override
    public void onAttach(Context context) {
        // The host must implement SyncToPhraseDialogListener, or attaching fails with
        // ClassCastException.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SyncToPhraseDialogListener so we can send events to the host
            mListener = (SyncToPhraseDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement RenameTrackDialogListener");
        }
    }
}
