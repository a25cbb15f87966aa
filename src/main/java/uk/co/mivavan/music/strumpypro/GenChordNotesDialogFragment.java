/*
 * Shows a dialog where the user picks a chord's root, type, octave, note count, inversion and note
 * order, with five of these prefilled from a StrumPart, and reports the choice to the host
 * activity. newInstance stores the StrumPart in the fragment arguments, and onCreateDialog reads
 * it back, builds models from string resources, fills each spinner and wires the OK and Cancel
 * buttons. OK calls the host's onGenChordNotesDialogPositiveClick, which can then read the
 * selections through the getters or getAdjustedNoteNames. These getters work only after
 * onCreateDialog has run, and onAttach supplies the host listener.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class GenChordNotesDialogFragment extends DialogFragment {

    /*
    Instance Variables
     */
    private GenChordNotesDialogListener mListener;

    private Button BOK = null;
    private Button BCANC = null;

    /**
     * Kept so the custom button handlers can dismiss the dialog. It is assigned after the handlers
     * are set, which is fine because clicks only arrive once the dialog is shown.
     */
    private AlertDialog alertDialog = null;

    private Spinner spnChordRoot = null;
    private Spinner spnChordType = null;
    private Spinner spnInversion = null;
    private Spinner spnOctave = null;
    private Spinner spnNoteCount = null;
    private Spinner spIsTriplet = null;
    private Spinner spnNoteSequence = null;

    private ChordRootModel chordRootModel = null;
    private ChordTypeModel chordTypeModel = null;
    /**
     * These three models use default constructors, while the root, type and sequence models are
     * built in onCreateDialog from string resources.
     */
    private OctaveModel octaveModel = new OctaveModel();
    private NoteCountModel noteCountModel = new NoteCountModel();
    private InversionModel inversionModel = new InversionModel();
    private ChordNoteSequenceModel chordNoteSequenceModel = null;
    private StrumPart strumPart = null;

    /*
    getter methods for retrieving values from controls
     */
    public String getChordRootModel() {
        // Reads the model's array at the spinner position. This matches the shown label because
        // the spinner's adapter was built from the same array.
        String[] values = chordRootModel.getChordRootValues();
        return values[spnChordRoot.getSelectedItemPosition()];
    }

    public ChordType getChordTypeModel() {
        String[] values = chordTypeModel.getChordTypeValues();
        int index = spnChordType.getSelectedItemPosition();
        // Turns the selected position back into a name and then into a ChordType. The round trip
        // through getAsEnum relies on the resource names being in ChordType order.
        ChordType ret = chordTypeModel.getAsEnum(values[index]);
        return ret;
    }

    public int getOctaveModel(){
        String[] values = octaveModel.getOctaveValues();
        String val = values[spnOctave.getSelectedItemPosition()];
        // Assumes the octave labels are decimal strings; parseInt throws NumberFormatException
        // otherwise.
        int ret = Integer.parseInt(val);
        return ret;
    }

    public int getNoteCountModel() {
        String[] values = noteCountModel.getValues();
        String val = values[spnNoteCount.getSelectedItemPosition()];
        int ret = Integer.parseInt(val);
        return ret;
    }

    public int getInversionModel() {
        String[] values = inversionModel.getValues();
        String val = values[spnInversion.getSelectedItemPosition()];
        int ret = Integer.parseInt(val);
        return ret;
    }

    public int getChordNoteSequenceModel() {
        String[] values = chordNoteSequenceModel.getValues();
        String val = values[spnNoteSequence.getSelectedItemPosition()];
        // Returns the position found by searching for the selected name, which equals the spinner
        // position unless names repeat. It matches NORMAL, SHUFFLE, SHUFFLEALLBUTFIRST and REVERSE
        // only if the resource array lists the modes in that order.
        int ret = chordNoteSequenceModel.getIndex(val);
        return ret;
    }

    /*
    Create new instance of this DialogFragment
     */
    public static GenChordNotesDialogFragment newInstance(StrumPart strumPart) {

        GenChordNotesDialogFragment fragment = new GenChordNotesDialogFragment();

        // Supply input as an argument.
        Bundle args = new Bundle();
        // StrumPart must be Parcelable. Storing it in the arguments lets onCreateDialog read it,
        // including after the system recreates the fragment.
        args.putParcelable("strumpart", strumPart);
        fragment.setArguments(args);

        return fragment;
    }

    public ArrayList<String> getAdjustedNoteNames(){
        // Builds the note names from the spinners' selected labels directly, parsing inversion,
        // note count and octave to ints before passing everything to MusicHelper.getChord.
        ArrayList<String> ret = MusicHelper.getChord(
                (String) spnChordRoot.getSelectedItem(),
                chordTypeModel.getAsEnum((String)spnChordType.getSelectedItem()),
                Integer.parseInt((String)spnInversion.getSelectedItem()),
                Integer.parseInt((String)spnNoteCount.getSelectedItem()),
                Integer.parseInt((String)spnOctave.getSelectedItem())
        );
        return ret;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle stuff = getArguments();
        // The fragment must come from newInstance, because a fragment made another way has no
        // arguments and getArguments returns null here.
        strumPart = stuff.getParcelable("strumpart");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.SetChordNotesDlgTitle);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.dlggeneratechord, null);
        builder.setView(v);
        // Add action buttons

        BOK = v.findViewById(R.id.BGENCHORDOK);
        // The layout's own buttons are used instead of builder buttons, so their handlers below
        // must dismiss the dialog themselves.
        BCANC = v.findViewById(R.id.BGENCHORDCANC);
        // create model objects
        Resources res = getContext().getResources();

        String[] values = res.getStringArray(R.array.chord_root_sequence_array);
        // Labels come from string arrays, so each array, in every translation, must keep the order
        // its model expects.
        chordRootModel = new ChordRootModel(values);

        values = res.getStringArray(R.array.chord_note_sequence_array);
        chordNoteSequenceModel = new ChordNoteSequenceModel(values);

        values = res.getStringArray(R.array.chord_type_array);
        chordTypeModel = new ChordTypeModel(values);

        // Create chord root spinner object and initialize it
        values = chordRootModel.getChordRootValues();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, values);
        spnChordRoot = v.findViewById(R.id.chordroot);
        spnChordRoot.setAdapter(spinnerArrayAdapter);
        // Preselects the StrumPart's current root; getIndex returns -1 when that root is not among
        // the labels.
        int ix = chordRootModel.getIndex(strumPart.getChordRoot());
        spnChordRoot.setSelection(ix, true);

        // Create chord type spinner object and initialize it
        values = chordTypeModel.getChordTypeValues();
        spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, values);
        spnChordType = v.findViewById(R.id.chordtype);
        spnChordType.setAdapter(spinnerArrayAdapter);
        ix = chordTypeModel.getIndex(strumPart.getChordTypeAsString());
        spnChordType.setSelection(ix, true);

        // Create octave spinner object and initialize it
        values = octaveModel.getOctaveValues();
        spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, values);
        spnOctave = v.findViewById(R.id.octave);
        spnOctave.setAdapter(spinnerArrayAdapter);
        // The int octave is turned into a string to match the model's string labels, so 3 becomes
        // "3"; note count and inversion below use the same conversion.
        ix = octaveModel.getIndex("" + strumPart.getOctave());
        spnOctave.setSelection(ix, true);

        // Create number of notes in chord spinner object and initialize it
        values = noteCountModel.getValues();
        spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, values);
        spnNoteCount = v.findViewById(R.id.notecount);
        spnNoteCount.setAdapter(spinnerArrayAdapter);
        ix = noteCountModel.getIndex("" + strumPart.getNoteCount());
        spnNoteCount.setSelection(ix, true);

        // Create inversion spinner object and initialize it
        values = inversionModel.getValues();
        spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, values);
        spnInversion = v.findViewById(R.id.inversion);
        spnInversion.setAdapter(spinnerArrayAdapter);
        ix = inversionModel.getIndex("" + strumPart.getInversion());
        spnInversion.setSelection(ix, true);

        // Create sequence spinner object and initialize it
        values = chordNoteSequenceModel.getValues();
        spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, values);
        spnNoteSequence = v.findViewById(R.id.notesequence);
        // No selection is set here, so this spinner starts at its first entry.
        spnNoteSequence.setAdapter(spinnerArrayAdapter);

        BOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host reads the selections through this fragment's getters here, while the
                // spinners still exist and before the dialog is dismissed.
                mListener.onGenChordNotesDialogPositiveClick(GenChordNotesDialogFragment.this);
                alertDialog.dismiss();
            }
        });

        BCANC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the dialog, and the listener is not called.
                alertDialog.dismiss();
            }
        });

        alertDialog =  builder.create();
        return alertDialog;
    }

    /*
    The activity that creates an instance of this dialog fragment must
    implement this interface in order to receive event callbacks
    */
    public interface GenChordNotesDialogListener {
        public void onGenChordNotesDialogPositiveClick(GenChordNotesDialogFragment dialog);
    }

    /*
    Override the Fragment.onAttach() method to instantiate the GenChordNotesDialogListener
     */
    @Override
    public void onAttach(Context context) {
        // Casts the host to the listener. A host that does not implement it fails here with a
        // ClassCastException whose message names the context.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the GenChordNotesDialogListener so we can send events to the host
            mListener = (GenChordNotesDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement GenChordNotesDialogListener");
        }
    }
}
