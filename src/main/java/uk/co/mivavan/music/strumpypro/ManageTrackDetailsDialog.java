package uk.co.mivavan.music.strumpypro;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Edits one StrumpyTrack's primary and optional second instrument. create is called once, prepare
 * before each showing, and onComplete on OK. The channel labels show 1-16 or the not-used text.
 * usedMidiChannelStore keys are 0-based channel numbers as strings.
 */
public class ManageTrackDetailsDialog {
	
	private String[] trackNameList = null;
	private Dialog dialog;
	private int primaryMidiInstrument;
	private int secondMidiInstrument;
	private int contextMenuListIndex = 0;
	private Spinner midiInstruments = null;
	private SeekBar spPrimaryInstrVol = null;
	private SeekBar spPrimaryInstrPan = null;
	private SeekBar spPrimaryInstrDelay = null;
	private ToggleButton tb2ndInstr = null;
	private Spinner sp2ndInstr = null;
	private SeekBar sb2ndInstrdelay = null;
	private SeekBar sb2ndInstrVol = null;
	private SeekBar sb2ndInstrPan = null;
	private TextView tv1stInstrMC = null;
	private TextView tv2ndInstrMC = null;
	private Spinner spPriInstrMidiChan = null;
	private Spinner spSecInstrMidiChan = null;
	private Button btnSetPriMidiChannel = null;
	private Button btnSetSecMidiChannel = null;
	private GeneralMidiModel gm;
	private CheckBox cb1stInstrSuppEM = null;
	private CheckBox cb2ndInstrSuppEM = null;
	private StrumpyHandler sh;
	private StrumpyTrack currentStrumpyTrack = null;   
	private String midiChannelList[] = null;
	private Hashtable usedMidiChannelStore;
	public final Context context;
	private ImageButton playPosUp = null;
	private ImageButton playPosdown = null;
	private SeekBar sbPlayPos = null;
	private Resources res = null;
	/**
	 * Stands for spinner position 0 in both instrument spinners; see onComplete.
	 */
	public static int defaultMidiInstrument = 26;
	
	/**
	 * create must run before prepare, because prepare uses the views that create looks up.
	 */
	public ManageTrackDetailsDialog(Context context, StrumpyHandler sh) {
		this.context = context;
		res = context.getResources();
		this.sh = sh;
	}

	/**
	 * The initial creation of the dialog
	 */
	public Dialog create(){
		dialog = new Dialog(context);
	    dialog.setContentView(R.layout.dlgsettrackdetails);
	    dialog.setTitle(context.getString(R.string.SetInstrumentDetailsDlgTitle));
		String[] model = res.getStringArray(R.array.general_midi_array);
		gm = new GeneralMidiModel(model);
		String[] instruments = gm.getValues();
		
	    midiInstruments =  (Spinner) dialog.findViewById(R.id.spinstruments);
	    ArrayAdapter<String> spin = new ArrayAdapter<String>(
	            context, android.R.layout.simple_spinner_dropdown_item, instruments);
	   
	    midiInstruments.setAdapter(spin);
	    midiInstruments.setOnItemSelectedListener(spinstruments);
	   
	    //Get get handle on the Text View that displays the MIDI channel
	    tv1stInstrMC = (TextView)dialog.findViewById(R.id.tv1stInstrMC);
	    tv2ndInstrMC = (TextView)dialog.findViewById(R.id.tv2ndInstrMC);
	    spPriInstrMidiChan = (Spinner) dialog.findViewById(R.id.spPriInstrMidiChan);
	    cb1stInstrSuppEM = (CheckBox)dialog.findViewById(R.id.cbPriSuppressEM);
	    cb2ndInstrSuppEM = (CheckBox)dialog.findViewById(R.id.cbSecSuppressEM);
	  
	    /**
	     * Listener for when the user selects a different MIDI channel for the Primary instrument
	     */
	    btnSetPriMidiChannel = (Button)dialog.findViewById(R.id.BSetPriMidiChannel);
	    btnSetPriMidiChannel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				//Get the current value that we are going to modify in the global store
				String usedChannel = tv1stInstrMC.getText().toString();
				int usedChannelVal = usedChannel.equalsIgnoreCase(res.getString(R.string.MidiChannelNotUsed)) ? -1 : Integer.parseInt(usedChannel)-1;
				//Get the channel value that the user has selectd from the selection box
				String newChannel = (String) spPriInstrMidiChan.getSelectedItem();
				int newChannelInt = Integer.parseInt(newChannel);
				//Remove the now redundant channel & update the window
				usedMidiChannelStore.remove("" + (usedChannelVal));
				usedMidiChannelStore.put("" + (newChannelInt-1), "" + (newChannelInt-1));
				tv1stInstrMC.setText(newChannel);
				// Channel 10 is treated as percussion. The primary instrument choice is locked,
				// suppression is forced on, and no second instrument is allowed.
				if(newChannelInt == 10){
					//Disable all the instrument selection as this is now a percussion channel
					midiInstruments.setEnabled(false);
					cb1stInstrSuppEM.setChecked(true);
					//The Second Instrument must be off or it must be disabled. We can't have two
					//instruments on the same channel so in all cases we disable it
					if(tb2ndInstr.isChecked()){
						//Manually toggle the checkbox
						tb2ndInstr.performClick();
					}
					tb2ndInstr.setEnabled(false);
				} else {
					midiInstruments.setEnabled(true);
					cb1stInstrSuppEM.setChecked(false);
					tb2ndInstr.setEnabled(true);
				}
			}
	    });
		spPrimaryInstrVol = (SeekBar) dialog.findViewById(R.id.sb1stInstrVol);
		spPrimaryInstrPan = (SeekBar) dialog.findViewById(R.id.sb1stInstrPan);
		spPrimaryInstrDelay=(SeekBar) dialog.findViewById(R.id.sbPriDelay);
		tb2ndInstr = (ToggleButton) dialog.findViewById(R.id.togglebutton);

		
		sp2ndInstr =  (Spinner) dialog.findViewById(R.id.sp2ndInstr);
		sb2ndInstrdelay= (SeekBar)dialog.findViewById(R.id.sbDelay);
		sb2ndInstrVol= (SeekBar)dialog.findViewById(R.id.sbRelVol);
		sb2ndInstrPan= (SeekBar)dialog.findViewById(R.id.sbRelPan);

		//Set the selectable list values
		
		ArrayAdapter<String> spinSecInstr = new ArrayAdapter<String>(
	            context, android.R.layout.simple_spinner_dropdown_item, instruments);
		// Both instrument spinners use the same instruments array, so one position means the same
		// instrument in each.
		sp2ndInstr.setAdapter(spinSecInstr);
		sp2ndInstr.setOnItemSelectedListener(spSecondInstruments);
		
		spSecInstrMidiChan = (Spinner) dialog.findViewById(R.id.spSecInstrMidiChan);
		btnSetSecMidiChannel = (Button)dialog.findViewById(R.id.BSetSecMidiChannel);
		btnSetSecMidiChannel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				//Get the current value that we are going to modify in the global store
				String oldMidiChannel = tv2ndInstrMC.getText().toString();
				int oldMidiChannelInt = Integer.parseInt(oldMidiChannel)-1;
				//Get the channel value that the user has selected from the selection box
				String newMidiChannel = (String) spSecInstrMidiChan.getSelectedItem();
				int selectedItemPositon = spSecInstrMidiChan.getSelectedItemPosition();
				int newMidiChannelInt = Integer.parseInt(newMidiChannel);
				//If we are trying to set a channel to be 10 for the second instrument then simply set
				//the primary channel and hit the Set primary button (different dialog group)
				if(newMidiChannelInt == 10){
					// Both channel spinners use the same midiChannelList adapter (set in prepare),
					// so a position here names the same channel in the primary spinner. Choosing
					// 10 for the second instrument hands it to the primary set button.
					spPriInstrMidiChan.setSelection(selectedItemPositon);
					btnSetPriMidiChannel.performClick();
					return;
				}
				//Remove the now redundant channel & update the window
				usedMidiChannelStore.remove("" + (oldMidiChannelInt));
				usedMidiChannelStore.put("" + (newMidiChannelInt-1), "" + (newMidiChannelInt-1));
				tv2ndInstrMC.setText(newMidiChannel);
			}
	    });

		tb2ndInstr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			/**
			 * Callback to handle the second instrument values toggle button
			 */
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// When turned on, stored delay, volume and pan are reloaded into the second
					// instrument's bars.
					if(isChecked){
						//Enabled dependent views
						sp2ndInstr.setEnabled(true);
						btnSetSecMidiChannel.setEnabled(true);
						spSecInstrMidiChan.setEnabled(true);
						sb2ndInstrdelay.setEnabled(true);
						sb2ndInstrVol.setEnabled(true);
						sb2ndInstrPan.setEnabled(true);
						cb2ndInstrSuppEM.setEnabled(true);
						tv2ndInstrMC.setEnabled(true);
						tv2ndInstrMC.setEnabled(true);
						//Synch those views that have their settings stored for recall later
						sb2ndInstrdelay.setProgress(currentStrumpyTrack.getSecondInstrumentDelay());
						sb2ndInstrVol.setProgress(currentStrumpyTrack.getSecondInstrumentVol());
						sb2ndInstrPan.setProgress(currentStrumpyTrack.getSecondInstrumentPan());
						String mcValue = tv2ndInstrMC.getText().toString();
						if(mcValue.equalsIgnoreCase(res.getString(R.string.MidiChannelNotUsed))){
							// Picks the lowest free 0-based channel and shows it 1-based. For
							// example, with keys "0" and "1" used, 2 is stored and "3" is shown.
							int channelInt = getAvailableMidiChannel();
							tv2ndInstrMC.setText(""+(channelInt+1));
							usedMidiChannelStore.put("" + channelInt, "" + channelInt);
						}
					} else {
						sp2ndInstr.setEnabled(false);
						sb2ndInstrdelay.setEnabled(false);
						sb2ndInstrVol.setEnabled(false);
						sb2ndInstrPan.setEnabled(false);
						cb2ndInstrSuppEM.setEnabled(false);
						// The old label is read before it is overwritten with the not-used text,
						// because it holds the channel to free from the store.
						String mc = tv2ndInstrMC.getText().toString();
						tv2ndInstrMC.setText(res.getString(R.string.MidiChannelNotUsed));
						tv2ndInstrMC.setEnabled(false);
						spSecInstrMidiChan.setEnabled(false);
						btnSetSecMidiChannel.setEnabled(false);
						if(mc.equalsIgnoreCase(res.getString(R.string.MidiChannelNotUsed))){
							//We get here when the user clicks on the second instrument but doesn't
							//actually check the checkbox, therefor this unchecking doesn't remove
							//the now available midi channel from the store
						} else {
							int mcInt = Integer.parseInt(mc);
							usedMidiChannelStore.remove("" + (mcInt-1));
						}
						spSecInstrMidiChan.setEnabled(false);
					}
		        }
		});
	    
		return dialog;
	}
	
	/**
	 * This is called every time the dialog is to be made visibile and enables all
	 * components (views) based on their relevance to the primary MIDI channel for
	 * example percussion values.
	 * @param currentStrumpyTrack
	 */
	public void prepare(StrumpyTrack currentStrumpyTrack){
		//Reset the scroll view to it's top
		ScrollView s=(ScrollView)dialog.findViewById(R.id.svsettrackdetails);
		// Scrolled back each time because the dialog object is reused between showings.
		s.scrollTo(0, 0);
		
		this.currentStrumpyTrack = currentStrumpyTrack;
		//Get a handle on the label that displays track name
	    TextView lblTrackName = (TextView)dialog.findViewById(R.id.lblTrackName);
	    lblTrackName.setText(this.currentStrumpyTrack.getName());
	    
	    // The store must be set here, before tb2ndInstr.setChecked further down. Changing the
	    // toggle's state runs onCheckedChanged, which reads and writes usedMidiChannelStore and
	    // reads currentStrumpyTrack.
	    this.usedMidiChannelStore = sh.getUsedMidiChannels();
	    
		//Set the initial visibility of the elements that are not relevant to the primary MIDI channel
		if(this.currentStrumpyTrack.getPrimaryMidiChannel()+1 == 10){
			midiInstruments.setEnabled(false);
			tb2ndInstr.setEnabled(false);
		} else {
			midiInstruments.setEnabled(true);
			tb2ndInstr.setEnabled(true);
		}
		
	    int midiInst = this.currentStrumpyTrack.getMidiInstrument();
	    if(midiInst == defaultMidiInstrument){
			//default value as it may not be set
			midiInstruments.setSelection(0);
	    } else {
	    	midiInstruments.setSelection(midiInst);
	    }
	    
		//Set the selectable list values
	    this.midiChannelList = sh.getMidiChannels();
		
	    //Set the primary instrument MIDI channel to display the MIDI channel on the primary instrument
	    spPriInstrMidiChan.setAdapter(new ArrayAdapter<String>(context, R.layout.centredtextview, midiChannelList));
	    spSecInstrMidiChan.setAdapter(new ArrayAdapter<String>(context, R.layout.centredtextview, midiChannelList));	    

	    int midiChannel = this.currentStrumpyTrack.getPrimaryMidiChannel();
	    if(midiChannel == -1)
	    	tv1stInstrMC.setText(res.getString(R.string.MidiChannelNotUsed));
	    else
	    	tv1stInstrMC.setText(""+(midiChannel+1));
	    // The second channel label is filled before the toggle is set. This lets onCheckedChanged
	    // see a stored channel and keep it instead of claiming a new one. A track stored with -1
	    // gets the lowest free channel as soon as the toggle turns on.
	    int secondaryMidiChannel = this.currentStrumpyTrack.getSecondaryMidiChannel();
	    if(secondaryMidiChannel == -1)
	    	tv2ndInstrMC.setText(res.getString(R.string.MidiChannelNotUsed));
	    else
	    	tv2ndInstrMC.setText(""+(secondaryMidiChannel+1));

	    spPrimaryInstrVol.setProgress(this.currentStrumpyTrack.getVol());
	    spPrimaryInstrPan.setProgress(this.currentStrumpyTrack.getPan());
	    spPrimaryInstrDelay.setProgress(this.currentStrumpyTrack.getDelay());
	    cb1stInstrSuppEM.setChecked(this.currentStrumpyTrack.isPrimaryInstrumentCancelEnhMode());

		//DualInstument secondary instrument
		tb2ndInstr.setChecked(this.currentStrumpyTrack.isDualInstrument());
		//Depending on the isDualInstrument flag enable certain UI componenets
		if(this.currentStrumpyTrack.isDualInstrument()){
			int midiinst = this.currentStrumpyTrack.getSecondMidiInstrument();
			if(midiinst == defaultMidiInstrument){
				//default value as it may not be set
				sp2ndInstr.setSelection(0);
			} else {
				sp2ndInstr.setSelection(midiinst);
			}
			//enable all the related components (Based on the dual checkbox being clicked or not)
			sp2ndInstr.setEnabled(true);
			btnSetSecMidiChannel.setEnabled(true);
			spSecInstrMidiChan.setEnabled(true);
			sb2ndInstrdelay.setEnabled(true);
			sb2ndInstrVol.setEnabled(true);
			sb2ndInstrPan.setEnabled(true);
			spSecInstrMidiChan.setEnabled(true);
			spSecInstrMidiChan.setEnabled(true);
			//Synch those views that have their settings stored for recall later
			sb2ndInstrdelay.setProgress(currentStrumpyTrack.getSecondInstrumentDelay());
			sb2ndInstrVol.setProgress(currentStrumpyTrack.getSecondInstrumentVol());
			sb2ndInstrPan.setProgress(currentStrumpyTrack.getSecondInstrumentPan());
			cb2ndInstrSuppEM.setChecked(currentStrumpyTrack.isSecondaryInstrumentCancelEnhMode());
		} else {
			//disable all the related components (Based on the dual checkbox being clicked or not)
			sp2ndInstr.setEnabled(false);
			sb2ndInstrdelay.setEnabled(false);
			sb2ndInstrVol.setEnabled(false);
			sb2ndInstrPan.setEnabled(false);
			cb2ndInstrSuppEM.setEnabled(false);
			spSecInstrMidiChan.setEnabled(false);
			spSecInstrMidiChan.setEnabled(false);
			btnSetSecMidiChannel.setEnabled(false);
			tv2ndInstrMC.setText(res.getString(R.string.MidiChannelNotUsed));
		}

		
	    // Applies the percussion lock again after the dual-instrument block, so channel 10 always
	    // ends with both the instrument spinner and the toggle disabled.
	    if(midiChannel+1 == 10){
	    	midiInstruments.setEnabled(false);
	    	tb2ndInstr.setEnabled(false);
	    }
	}

	/**
	 * This is called when the "OK" button is clicked (onAccept). Therefor all the componenets in the
	 * dialog should be committed to the current StrumpyTrack
	 */
	public void onComplete() {
		String midiChannelStr;

		StrumpyTrack currentStrumpyTrack = this.currentStrumpyTrack;
		//first instrument options
		int selectedPrimaryInstrument = midiInstruments.getSelectedItemPosition();
		// Spinner position 0 and defaultMidiInstrument (26) mean the same thing. A stored 26 is
		// shown at position 0 by prepare, and position 0 is saved back as 26. Choosing position 26
		// also saves 26, so it comes back as position 0.
		if(selectedPrimaryInstrument==0){
			//map the 0 position to the default value as 0 indicates incorrect value
			currentStrumpyTrack.setMidiInstrument(defaultMidiInstrument);
		} else {
			//map the same positin as they are the same
			currentStrumpyTrack.setMidiInstrument(selectedPrimaryInstrument);
		}

		midiChannelStr = (String) tv1stInstrMC.getText();    
		
		//Check if we are switching from or to percussion and take appropriate actions
		if((currentStrumpyTrack.getPrimaryMidiChannel()+1) == 10 && !midiChannelStr.equals("10")){
			//We are switching from being percussion to NON percussion parts
			changeTypeOfParts(StrumPart.IS_INSTRUMENT); //Default all parts to be non percussion
		}
		if((currentStrumpyTrack.getPrimaryMidiChannel()+1) != 10 && midiChannelStr.equals("10")){
			//We are switching from being non-percussion to percussion part
			changeTypeOfParts(StrumPart.IS_PERCUSSION); //Default all parts to be no beat percussion
		}
		// The not-used text is matched case-insensitively and stored as -1. Any other label text
		// must parse as a 1-based number.
		if(midiChannelStr.equalsIgnoreCase(res.getString(R.string.MidiChannelNotUsed))){
			currentStrumpyTrack.setPrimaryMidiChannel(-1);
		} else {
			currentStrumpyTrack.setPrimaryMidiChannel(Integer.parseInt(midiChannelStr)-1);
		}
		currentStrumpyTrack.setDualInstrument(tb2ndInstr.isChecked());
		currentStrumpyTrack.setSecondInstrumentDelay(sb2ndInstrdelay.getProgress());
		currentStrumpyTrack.setSecondInstrumentVol(sb2ndInstrVol.getProgress());
		currentStrumpyTrack.setSecondInstrumentPan(sb2ndInstrPan.getProgress());   
		currentStrumpyTrack.setSecondaryInstrumentCancelEnhMode(cb2ndInstrSuppEM.isChecked());
		currentStrumpyTrack.setVol(spPrimaryInstrVol.getProgress());
		currentStrumpyTrack.setPan(spPrimaryInstrPan.getProgress());
		currentStrumpyTrack.setDelay(spPrimaryInstrDelay.getProgress());
		currentStrumpyTrack.setPrimaryInstrumentCancelEnhMode(cb1stInstrSuppEM.isChecked());
		//Secondion instrument options
		int selectedSecondInstrument = sp2ndInstr.getSelectedItemPosition();
		// Same position 0 to defaultMidiInstrument mapping as the primary instrument.
		if(selectedSecondInstrument==0){
			//map the 0 position to the default value as 0 indicates incorrect value
			currentStrumpyTrack.setSecondMidiInstrument(defaultMidiInstrument);
		} else {
			//map the same positin as they are the same
			currentStrumpyTrack.setSecondMidiInstrument(selectedSecondInstrument);
		}

		midiChannelStr = (String) tv2ndInstrMC.getText();
		if(midiChannelStr.equalsIgnoreCase(res.getString(R.string.MidiChannelNotUsed))){
			//A value of -1 indicates that no MIDI channel is selected
			currentStrumpyTrack.setSecondaryMidiChannel(-1);
		} else {
			currentStrumpyTrack.setSecondaryMidiChannel(Integer.parseInt(midiChannelStr)-1);
		}
	}
	
	/**
	 * Nothing is written to the track. Channel changes already made to usedMidiChannelStore by the
	 * set buttons and the toggle are not undone here.
	 */
	public void onCancel() {
	}
	
	
    /**
     * Method to return the string array of available (not used) midi channels.
     */
    private String[] getAvailableMidiChannels(){
    	ArrayList<String> l = new ArrayList<String>(16);
    	//Initialise all the elements with the names as 1 to 16
    	for(int i = 0 ; i < 16 ; i++) {
    		if(((String)usedMidiChannelStore.get(""+i)) == null){
    			l.add(""+(i+1));
    		}
    	}
    	return l.toArray(new String[l.size()]);
    }
    
    /**
     * This method returns one available MIDI channel from all those available.
     * @return A single MIDI channel in the array (zero based array) or -1 if none available
     */
    private int getAvailableMidiChannel(){
    	for(int i = 0 ; i < 16 ; i++) {
    		if(((String)usedMidiChannelStore.get(""+i)) == null){
        		return i;
    		}
    	}
    	return -1;
    }
    
    /**
     * Change the type of parts (Aspect of Strump Part) indicated in the input parameter for all parts
     * within the current track
     * @param type
     */
    private void changeTypeOfParts(int type){
    	// Every part of the track is switched, and each part's six normalized chord notes are
    	// reset to NoteSetModel.DEFAULT_NOTE_VALUE.
    	ArrayList<StrumPart> cp = currentStrumpyTrack.getStrumparts();		
		for(int i=0; i < cp.size(); i++){
			StrumPart part = cp.get(i);
			part.setType(type);
			//reset all the norm values to no beat
			for(int j = 0 ; j < 6 ; j++){
				part.setNormalizedChordNote(NoteSetModel.DEFAULT_NOTE_VALUE, j);
			}

		}
    }
    
    /**
     * Listener when the user has selected one of the instruments from the list.
     * NOTE: That the selection cannot be a percussion sound as this is set with the primary
     * MIDI instrument independent of the instrument selector.
     */
    private AdapterView.OnItemSelectedListener spinstruments = new AdapterView.OnItemSelectedListener() {
    	public void onItemSelected(AdapterView<?> parent,
    			View view, int position, long id) {
    	}

    	public void onNothingSelected(AdapterView<?> parent) {
    		// Do nothing.
    	}
    };
    
    /**
     * Handler for when we select on of the secondary instruments.
     */
    private AdapterView.OnItemSelectedListener spSecondInstruments = new AdapterView.OnItemSelectedListener() {
    	public void onItemSelected(AdapterView<?> parent,
    			View view, int position, long id) {
    	}

    	public void onNothingSelected(AdapterView<?> parent) {
    		// Do nothing.
    	}
    };
    
    private AdapterView.OnItemSelectedListener spPriMidiChnlnr = new AdapterView.OnItemSelectedListener() {
    	public void onItemSelected(AdapterView<?> parent,
    			View view, int position, long id) {
    	}

    	public void onNothingSelected(AdapterView<?> parent) {
    		// Do nothing.
    	}
    };
    
    private AdapterView.OnItemSelectedListener spSecMidiChnlnr = new AdapterView.OnItemSelectedListener() {
    	public void onItemSelected(AdapterView<?> parent,
    			View view, int position, long id) {
    	}

    	public void onNothingSelected(AdapterView<?> parent) {
    		// Do nothing.
    	}
    };
}
