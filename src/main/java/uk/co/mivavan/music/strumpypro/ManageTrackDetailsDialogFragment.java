package uk.co.mivavan.music.strumpypro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Responsible for managing the settings for the selected track.
 */
public class ManageTrackDetailsDialogFragment extends DialogFragment {

    // Use this instance of the interface to deliver action events
    private ManageTrackDetailsDialogListener mListener;
    private Button BOK = null;
    private Button BCANC = null;
    private AlertDialog alertDialog = null;
    private EditText edtRenDlg = null;
    private StrumpyTrack currentStrumpyTrack = null;
    private StrumpyTrack strumpyTrack = null;
    private Context context = null;
    private Resources res = null;
    private String[] trackNameList = null;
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
    private GeneralMidiModel gm = null;
    private CheckBox cb1stInstrSuppEM = null;
    private CheckBox cb2ndInstrSuppEM = null;
    private String[] midiChannelList = null;
    private ImageButton playPosUp = null;
    private ImageButton playPosdown = null;
    private SeekBar sbPlayPos = null;

    /**
     * Used to store the default midi instrument.
     */
    public static int defaultMidiInstrument = 26;

    private int primaryMidiInstrument;
    private int secondMidiInstrument;

    private StrumpyHandler sh;

    // Used to store the midi channels used throughout the songs
    private Hashtable usedMidiChannelStore;

    /**
     * Used to create a new ManageTrackDetailsDialogFragment with the parameters
     * in the constructor.
     *
     * @param strumpyHandler     the handler holding the song's MIDI channel details
     * @param trackUnderScrutiny the track whose details are edited
     * @return the new dialog fragment
     */
    public static ManageTrackDetailsDialogFragment newInstance(
            StrumpyHandler strumpyHandler, StrumpyTrack trackUnderScrutiny) {
        // The argument keys must match the ones read in onCreateDialog.
        ManageTrackDetailsDialogFragment f = new ManageTrackDetailsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("strumpyhandler", strumpyHandler);
        args.putParcelable("strumpytrack", trackUnderScrutiny);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogContentView;
        String[] midi_instrument_list = null;
        ArrayAdapter<String> arraySpinnerAdapter;
        String[] instrs;

        // Both objects come from the arguments set in newInstance.
        sh = getArguments().getParcelable("strumpyhandler");
        strumpyTrack = getArguments().getParcelable("strumpytrack");
        context = getContext();
        res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.SetInstrumentDetailsDlgTitle);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog
        // layout
        dialogContentView = inflater.inflate(R.layout.dlgsettrackdetails, null);
        builder.setView(dialogContentView);
        // Detect if user has selected OK or cancelled
        BOK = (Button) dialogContentView.findViewById(R.id.BOK);
        BCANC = (Button) dialogContentView.findViewById(R.id.BCANC);
        // OK copies every widget back onto the track. Cancel only dismisses, and the store changes
        // already made by the set buttons and the toggle stay as they are.
        BOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int spinPos;
                String mc;

                /** Access the current strumpy track data. */
                StrumpyTrack track = currentStrumpyTrack;

                /** MIDI INSTRUMENT */
                spinPos = midiInstruments.getSelectedItemPosition();
                // Spinner position 0 stands for no choice and maps to defaultMidiInstrument. Any
                // other position is used as the instrument number directly.
                if (spinPos == 0) {
                    /*
                     * If the user selects the None option then use the
                     * default instrument.
                     */
                    track.setMidiInstrument(defaultMidiInstrument);
                } else {
                    track.setMidiInstrument(spinPos);
                }

                /** MIDI CHANNEL */
                mc = (String) tv1stInstrMC.getText();
                if ((track.getPrimaryMidiChannel() + 1 == 10)
                        && !mc.equals("10")) {
                    // Percu to Instrument
                    changeTypeOfParts(StrumPart.IS_INSTRUMENT);
                }
                if ((track.getPrimaryMidiChannel() + 1 != 10)
                        && mc.equals("10")) {
                    // Instrument to Percu
                    changeTypeOfParts(StrumPart.IS_PERCUSSION);
                }
                if (mc.equalsIgnoreCase(res
                        .getString(R.string.MidiChannelNotUsed))) {
                    track.setPrimaryMidiChannel(-1);
                } else {
                    // The label holds "1" to "16", stored as 0 to 15. The not-used text is stored
                    // as -1.
                    track.setPrimaryMidiChannel(Integer.parseInt(mc) - 1);
                }
                /** DUAL INSTRUMENT */
                track.setDualInstrument(tb2ndInstr.isChecked());
                // The secondary values are written even when the dual toggle is off.
                track.setSecondInstrumentDelay(sb2ndInstrdelay.getProgress());
                track.setSecondInstrumentVol(sb2ndInstrVol.getProgress());
                track.setSecondInstrumentPan(sb2ndInstrPan.getProgress());
                // whether the cancel calculation for the secondary
                // instrument is used.
                track.setSecondaryInstrumentCancelEnhMode(cb2ndInstrSuppEM
                        .isChecked());

                /** PRIMARY TRACK MANAGEMENT */
                track.setVol(spPrimaryInstrVol.getProgress());
                track.setPan(spPrimaryInstrPan.getProgress());
                track.setDelay(spPrimaryInstrDelay.getProgress());
                /** whether the cancel calculation for the one instrument is used. */
                track.setPrimaryInstrumentCancelEnhMode(cb1stInstrSuppEM
                        .isChecked());
                /** MIDI INSTRUMENT */
                spinPos = sp2ndInstr.getSelectedItemPosition();
                if (spinPos == 0) {
                    /*
                     * If the user selects the None option then use the
                     * default instrument.
                     */
                    track.setSecondMidiInstrument(defaultMidiInstrument);
                } else {
                    track.setSecondMidiInstrument(spinPos);
                }
                /** MIDI CHANNEL */
                mc = (String) tv2ndInstrMC.getText();
                if (mc.equalsIgnoreCase(res
                        .getString(R.string.MidiChannelNotUsed))) {
                    track.setSecondaryMidiChannel(-1);
                } else {
                    track.setSecondaryMidiChannel(Integer.parseInt(mc) - 1);
                }

                // The host is told before dismissal, so it can still query this fragment.
                mListener.onManageTrackDetailsDialogPositiveClick(ManageTrackDetailsDialogFragment.this);
                alertDialog.dismiss();
            }
        });
        BCANC.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // Fill the primary instrument list with the general MIDI instruments
        midi_instrument_list = res.getStringArray(R.array.general_midi_array);
        // The spinner entries come from the general MIDI array, and their order defines the
        // instrument number each position stands for.
        gm = new GeneralMidiModel(midi_instrument_list);
        instrs = gm.getValues();
        midiInstruments = (Spinner) dialogContentView
                .findViewById(R.id.spinstruments);
        arraySpinnerAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item, instrs);
        midiInstruments.setAdapter(arraySpinnerAdapter);
        midiInstruments.setOnItemSelectedListener(spinstruments);
        tv1stInstrMC = (TextView) dialogContentView
                .findViewById(R.id.tv1stInstrMC);
        tv2ndInstrMC = (TextView) dialogContentView
                .findViewById(R.id.tv2ndInstrMC);
        spPriInstrMidiChan = (Spinner) dialogContentView
                .findViewById(R.id.spPriInstrMidiChan);
        /** CHANGE THE CANCEL INCREASE CALCULATION METHOD OF GETTING STRONGER */
        cb1stInstrSuppEM = (CheckBox) dialogContentView
                .findViewById(R.id.cbPriSuppressEM);
        cb2ndInstrSuppEM = (CheckBox) dialogContentView
                .findViewById(R.id.cbSecSuppressEM);

        // Button set primary Midi Channel number
        btnSetPriMidiChannel = (Button) dialogContentView
                .findViewById(R.id.BSetPriMidiChannel);
        btnSetPriMidiChannel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String oldMidiChan = tv1stInstrMC.getText().toString();
                String selectedOptionStr = null;
                int selectedOption;
                // A label showing the not-used text names no channel to release from the store.
                int ioldMidiChan = oldMidiChan.equalsIgnoreCase(res.getString(R.string.MidiChannelNotUsed)) ? 0 : Integer.parseInt(oldMidiChan);

                selectedOptionStr = spPriInstrMidiChan.getSelectedItem()
                        .toString();
                selectedOption = Integer.parseInt(selectedOptionStr);
                // Store keys and values are the 0-based channel as a string. For example, label
                // "3" with "10" picked removes "2" and adds "9".
                usedMidiChannelStore.remove("" + (ioldMidiChan - 1));
                usedMidiChannelStore.put("" + (selectedOption - 1), ""
                        + (selectedOption - 1));
                tv1stInstrMC.setText(selectedOptionStr);
                // Channel 10 makes the track percussion. The instrument spinner is disabled and
                // the cancel-enh box is ticked. performClick turns the second instrument off
                // through its listener, which also frees its channel in the store, and only then
                // is the toggle disabled.
                if (selectedOption == 10) {
                    midiInstruments.setEnabled(false);
                    cb1stInstrSuppEM.setChecked(true);
                    // As the primary instrument is to be set to channel 10 then
                    // the
                    // secondary instrument must be disabled
                    if (tb2ndInstr.isChecked()) {
                        // Ensure that as the instrument is on it is turned off
                        // if
                        // the primary instrument was changed to channel 10.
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

        spPrimaryInstrVol = (SeekBar) dialogContentView
                .findViewById(R.id.sb1stInstrVol);
        spPrimaryInstrPan = (SeekBar) dialogContentView
                .findViewById(R.id.sb1stInstrPan);
        spPrimaryInstrDelay = (SeekBar) dialogContentView
                .findViewById(R.id.sbPriDelay);
        tb2ndInstr = (ToggleButton) dialogContentView
                .findViewById(R.id.togglebutton);
        sp2ndInstr = (Spinner) dialogContentView.findViewById(R.id.sp2ndInstr);
        sb2ndInstrdelay = (SeekBar) dialogContentView.findViewById(R.id.sbDelay);
        sb2ndInstrVol = (SeekBar) dialogContentView.findViewById(R.id.sbRelVol);
        sb2ndInstrPan = (SeekBar) dialogContentView.findViewById(R.id.sbRelPan);
        // Fill the secondary instruments list box the midi instrument
        // drop down options
        sp2ndInstr.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item, instrs));
        sp2ndInstr.setOnItemSelectedListener(spSecondInstruments);

        // List of available MIDI channels
        spSecInstrMidiChan = (Spinner) dialogContentView
                .findViewById(R.id.spSecInstrMidiChan);
        // Button set sec Midi Channel number
        btnSetSecMidiChannel = (Button) dialogContentView
                .findViewById(R.id.BSetSecMidiChannel);
        btnSetSecMidiChannel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String selectedOptionStr;
                int selectedOptionPos, selectedOption;
                String oldMidiChan = tv2ndInstrMC.getText().toString();
                // The secondary set button is only enabled while the second instrument is on, and
                // switching it on gives the label a channel number.
                int ioldMidiChan = Integer.parseInt(oldMidiChan);

                selectedOptionStr = spSecInstrMidiChan.getSelectedItem()
                        .toString();
                selectedOptionPos = spSecInstrMidiChan
                        .getSelectedItemPosition();
                selectedOption = Integer.parseInt(selectedOptionStr);
                // When channel 10 is picked for the second instrument, it is moved to the primary
                // by selecting the same position in the primary spinner. The positions match
                // because both spinners share midiChannelList. Clicking the primary set button
                // then turns the second instrument off, which also leaves its label and store.
                if (selectedOption == 10) {
                    // Set the choice of instrument as primary selection
                    spPriInstrMidiChan.setSelection(selectedOptionPos);
                    btnSetPriMidiChannel.performClick();
                    return;
                }
                usedMidiChannelStore.remove("" + (ioldMidiChan - 1));
                usedMidiChannelStore.put("" + (selectedOption - 1), ""
                        + (selectedOption - 1));
                tv2ndInstrMC.setText(selectedOptionStr);
            }
        });

        // Handle the dual instrument toggle button
        tb2ndInstr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Turning the toggle on reloads the second-instrument seek bars from the track, so
                // any earlier edits to them in this dialog are dropped.
                if (isChecked) {
                    sp2ndInstr.setEnabled(true);
                    btnSetSecMidiChannel.setEnabled(true);
                    spSecInstrMidiChan.setEnabled(true);
                    sb2ndInstrdelay.setEnabled(true);
                    sb2ndInstrVol.setEnabled(true);
                    sb2ndInstrPan.setEnabled(true);
                    cb2ndInstrSuppEM.setEnabled(true);
                    tv2ndInstrMC.setEnabled(true);
                    tv2ndInstrMC.setEnabled(true);
                    // Restore the second instrument widget values from the
                    // current track.
                    sb2ndInstrdelay.setProgress(currentStrumpyTrack
                            .getSecondInstrumentDelay());
                    sb2ndInstrVol.setProgress(currentStrumpyTrack
                            .getSecondInstrumentVol());
                    sb2ndInstrPan.setProgress(currentStrumpyTrack
                            .getSecondInstrumentPan());
                    if (tv2ndInstrMC.getText().toString()
                            .equalsIgnoreCase(
                                    res.getString(R.string.MidiChannelNotUsed))) {
                        // The channel is not used so allocate an
                        // unused channel to this instrument
                        int availchannel = getAvailableMidiChannel();
                        tv2ndInstrMC.setText("" + (availchannel + 1));
                        usedMidiChannelStore.put("" + availchannel, ""
                                + availchannel);
                    }
                } else {
                    sp2ndInstr.setEnabled(false);
                    sb2ndInstrdelay.setEnabled(false);
                    sb2ndInstrVol.setEnabled(false);
                    sb2ndInstrPan.setEnabled(false);
                    cb2ndInstrSuppEM.setEnabled(false);
                    // The old label text is read before it is overwritten, so the channel it named
                    // can be released from the store.
                    String q = tv2ndInstrMC.getText().toString();
                    tv2ndInstrMC.setText(res
                            .getString(R.string.MidiChannelNotUsed));
                    tv2ndInstrMC.setEnabled(false);
                    spSecInstrMidiChan.setEnabled(false);
                    btnSetSecMidiChannel.setEnabled(false);
                    // Release the channel previously used by the second
                    // instrument
                    if (!q.equalsIgnoreCase(res
                            .getString(R.string.MidiChannelNotUsed))) {
                        int qint = Integer.parseInt(q);
                        usedMidiChannelStore.remove("" + (qint - 1));
                    }
                    spSecInstrMidiChan.setEnabled(false);
                }
            }
        });
        // Starts the dialog with the top of the settings in view.
        ScrollView svsettrackdetails = (ScrollView) dialogContentView
                .findViewById(R.id.svsettrackdetails);
        svsettrackdetails.scrollTo(0, 0);

        // The listeners above read currentStrumpyTrack only when they fire, so it has to be set
        // before any setChecked or setSelection call below that can trigger them.
        currentStrumpyTrack = strumpyTrack;
        ((TextView) dialogContentView.findViewById(R.id.lblTrackName))
                .setText(currentStrumpyTrack.getName());

        // Used to store which MIDI channels have been used
        usedMidiChannelStore = sh.getUsedMidiChannels();
        // A track already on channel 10 opens with the instrument spinner and the dual toggle
        // disabled.
        if (currentStrumpyTrack.getPrimaryMidiChannel() + 1 == 10) {
            midiInstruments.setEnabled(false);
            tb2ndInstr.setEnabled(false);
        } else {
            midiInstruments.setEnabled(true);
            tb2ndInstr.setEnabled(true);
        }
        int midiInstrument = currentStrumpyTrack.getMidiInstrument();
        // This is the reverse of the mapping in the OK handler. An instrument equal to
        // defaultMidiInstrument is shown at position 0.
        if (midiInstrument == defaultMidiInstrument) {
            midiInstruments.setSelection(0);
        } else {
            midiInstruments.setSelection(midiInstrument);
        }
        midiChannelList = sh.getMidiChannels();
        // Both channel spinners use the same list, which the secondary handler relies on to copy a
        // position across.
        spPriInstrMidiChan
                .setAdapter(new ArrayAdapter<String>(context, R.layout.centredtextview, midiChannelList));
        spSecInstrMidiChan
                .setAdapter(new ArrayAdapter<String>(context, R.layout.centredtextview, midiChannelList));

        // The midi channel of the primary instrument
        int primaryMidiChannel = currentStrumpyTrack.getPrimaryMidiChannel();
        if (primaryMidiChannel == -1) {
            tv1stInstrMC.setText(res
                    .getString(R.string.MidiChannelNotUsed));
        } else {
            tv1stInstrMC.setText("" + (primaryMidiChannel + 1));
        }
        int secondaryMidiChannel = currentStrumpyTrack.getSecondaryMidiChannel();
        if (secondaryMidiChannel == -1) {
            tv2ndInstrMC.setText(res
                    .getString(R.string.MidiChannelNotUsed));
        } else {
            tv2ndInstrMC.setText("" + (secondaryMidiChannel + 1));
        }
        spPrimaryInstrVol.setProgress(currentStrumpyTrack.getVol());
        spPrimaryInstrPan.setProgress(currentStrumpyTrack.getPan());
        spPrimaryInstrDelay.setProgress(currentStrumpyTrack.getDelay());
        cb1stInstrSuppEM.setChecked(currentStrumpyTrack
                .isPrimaryInstrumentCancelEnhMode());
        // Both channel labels are filled before this call on purpose. Checking the toggle fires
        // its listener, which only allocates a fresh channel when the secondary label shows the
        // not-used text. Setting the labels first lets a stored secondary channel be kept.
        tb2ndInstr.setChecked(currentStrumpyTrack.isDualInstrument());
        if (currentStrumpyTrack.isDualInstrument()) {
            int secondMidiInstrument = currentStrumpyTrack
                    .getSecondMidiInstrument();
            if (secondMidiInstrument == defaultMidiInstrument) {
                sp2ndInstr.setSelection(0);
            } else {
                sp2ndInstr.setSelection(secondMidiInstrument);
            }
            sp2ndInstr.setEnabled(true);
            btnSetSecMidiChannel.setEnabled(true);
            spSecInstrMidiChan.setEnabled(true);
            sb2ndInstrdelay.setEnabled(true);
            sb2ndInstrVol.setEnabled(true);
            sb2ndInstrPan.setEnabled(true);
            spSecInstrMidiChan.setEnabled(true);
            spSecInstrMidiChan.setEnabled(true);
            sb2ndInstrdelay.setProgress(currentStrumpyTrack
                    .getSecondInstrumentDelay());
            sb2ndInstrVol.setProgress(currentStrumpyTrack
                    .getSecondInstrumentVol());
            sb2ndInstrPan.setProgress(currentStrumpyTrack
                    .getSecondInstrumentPan());
            cb2ndInstrSuppEM.setChecked(currentStrumpyTrack
                    .isSecondaryInstrumentCancelEnhMode());
        } else {
            sp2ndInstr.setEnabled(false);
            sb2ndInstrdelay.setEnabled(false);
            sb2ndInstrVol.setEnabled(false);
            sb2ndInstrPan.setEnabled(false);
            cb2ndInstrSuppEM.setEnabled(false);
            spSecInstrMidiChan.setEnabled(false);
            spSecInstrMidiChan.setEnabled(false);
            btnSetSecMidiChannel.setEnabled(false);
            // Without a dual instrument, the secondary label shows not-used whatever channel the
            // track has stored.
            tv2ndInstrMC.setText(res
                    .getString(R.string.MidiChannelNotUsed));
        }
        // Looking for percussion ?
        if (primaryMidiChannel + 1 == 10) {
            // Looking to create a percussion strumpy track
            midiInstruments.setEnabled(false);
            tb2ndInstr.setEnabled(false);
        }

        alertDialog = builder.create();
        return alertDialog;
    }

    /*
     * The item selected listener assigned to the primary instrument spinner.
     */
    private AdapterView.OnItemSelectedListener spinstruments = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /*
     * The item selected listener assigned to the secondary instrument spinner.
     */
    private AdapterView.OnItemSelectedListener spSecondInstruments = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemSelectedListener spPriMidiChnlnr = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemSelectedListener spSecMidiChnlnr = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * The host context must implement ManageTrackDetailsDialogListener, because OK calls it.
     * Otherwise attaching fails with a ClassCastException naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ManageTrackDetailsDialogListener so we can send
            // events to the host
            mListener = (ManageTrackDetailsDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement ManageTrackDetailsDialogListener");
        }
    }

    /**
     * Returns an array of the available midi channels as a string array.
     *
     * @return the available midi channel numbers, counted from 1
     */
    private String[] getAvailableMidiChannels() {
        ArrayList<String> availableMidiChannels = new ArrayList<String>(16);
        String found = null;

        // MIDI has 16 channels, keyed "0" to "15". The result is 1-based. For example, with "0"
        // and "9" stored it returns "2" to "9" and "11" to "16".
        for (int i = 0; i < 16; i++) {
            found = (String) usedMidiChannelStore.get("" + i);
            if (found == null) {
                availableMidiChannels.add("" + (i + 1));
            }
        }
        return availableMidiChannels
                .toArray(new String[availableMidiChannels.size()]);
    }

    /**
     * Returns the first in a list of the available midi channels.
     *
     * @return The index to the first available midi channel.
     */
    private int getAvailableMidiChannel() {
        String found = null;

        for (int i = 0; i < 16; i++) {
            found = (String) usedMidiChannelStore.get("" + i);
            if (found == null) {
                // Return the first available midi channel
                return i;
            }
        }
        // Returns -1 when all 16 channels, keys "0" to "15", are in the store.
        return -1;
    }

    /**
     * Converts all parts of the current track to either being a part that is
     * assigned to an instrument or percussion instrument channel. As percussion
     * is set to be midi channel number 10, any strumpy design track created
     * cannot use channel 10 if the parts are for other instruments.
     *
     * @param type The type of part to be created. This can be an instrument part or
     *             a percussion part. Use StrumPart.IS_INSTRUMENT or
     *             StrumPart.IS_PERCUSSION to specify which type is required.
     */
    private void changeTypeOfParts(int type) {
        // Parts are edited in place in the track's own list.
        ArrayList<StrumPart> sps = currentStrumpyTrack.getStrumparts();

        for (int i = 0; i < sps.size(); i++) {
            StrumPart sp = sps.get(i);
            if (type == StrumPart.IS_INSTRUMENT) {
                // from percussion to instrument
                sp.setNormalizedChordNotes(MusicHelper.getChord("E", ChordType.MAJOR, 0, 6, 3));
                sp.setType(StrumPart.IS_INSTRUMENT);
            } else {
                // From instrument to percussion
                sp.setNormalizedChordNote("038 GM1 (Acoustic Snare)", 0);
                sp.setNormalizedChordNote(NoteSetModel.DEFAULT_NOTE_VALUE, 1);
                sp.setNormalizedChordNote(NoteSetModel.DEFAULT_NOTE_VALUE, 2);
                sp.setNormalizedChordNote(NoteSetModel.DEFAULT_NOTE_VALUE, 3);
                sp.setNormalizedChordNote(NoteSetModel.DEFAULT_NOTE_VALUE, 4);
                sp.setNormalizedChordNote(NoteSetModel.DEFAULT_NOTE_VALUE, 5);
                sp.setType(StrumPart.IS_PERCUSSION);
            }
        }
    }

    /*
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. Each method
     * passes the DialogFragment in case the host needs to query it.
     */
    public interface ManageTrackDetailsDialogListener {
        void onManageTrackDetailsDialogPositiveClick(DialogFragment dialog);
    }
}
