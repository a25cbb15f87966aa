/*
 * Lets the user pick the notes of a chord on a ChordVisualizer and works on a clone of the
 * StrumPart passed to newInstance. OK captures the selected note names and hands this fragment to
 * the host through NotePickerDialogListener, which the host must implement. Play writes the
 * selection into the copy and asks the host ChordPhraseActivity to play or live-play it. The
 * visualizer reports selection counts back through onChordVisualizerSelectionEvent, which enables
 * or disables OK, Clear and Play. onSaveInstanceState and onCreateDialog carry the selection, the
 * part and the mode across recreation.
 */
package uk.co.mivavan.music.strumpypro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Allow the user to pick chord notes and optionally listen to the chord played either as a phrase, or a strum
 */
public class NotePickerDialogFragment extends DialogFragment  implements ChordVisualizer.ChordVisualizerNoteSelectionEventInterface {

    /**
     * Simple interface to pass messages back to the parent Activity
     */
    public interface NotePickerDialogListener {
        /**
         * Called when OK is pressed; the host reads the chosen notes through getNoteNames on the
         * passed fragment.
         */
        public void onNotePickerDialogPositiveClick(NotePickerDialogFragment newProjectDialog);
    }

    /**
     * Host activity bound in onAttach; it must implement NotePickerDialogListener.
     */
    private NotePickerDialogListener mListener;
    private Button BOK = null;
    private Button BCANC = null;
    private Button BClear = null;
    private Button BPlayPhrase = null;
    private AlertDialog alertDialog = null;
    /**
     * Holds the current note selection and reports selection changes back to this fragment.
     */
    private ChordVisualizer cv = null;
    /**
     * Set from the visualizer on OK, on play and on restore, so getNoteNames returns the last
     * captured selection.
     */
    private String[] noteNames = null;
    private MidiFileRunner mfr = null;
    private ChordPhraseActivity phraseActivity = null;
    /**
     * Copy of the caller's part; playback writes the selected notes into this copy.
     */
    private StrumPart partBeingEdited = null;
    /**
     * When true, play calls livePlay on the host instead of play.
     */
    private boolean livePlayMode = false;

    /**
     * Default constructor.
     */
    public NotePickerDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NotePickerDialogFragment.
     */
    public static NotePickerDialogFragment newInstance(StrumPart strumPart, boolean livePlayMode) {
        NotePickerDialogFragment fragment = new NotePickerDialogFragment();
        fragment.setStrumPart(strumPart);
        fragment.setLivePlayMode(livePlayMode);
        // Full-screen theme without a title bar.
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
        return(fragment);
    }

    /**
     * Setter for the chord that is being edited.  Clone this object so we
     * don't interfere with the main object.  We only pass it back the parent
     * activity when the OK button is pressed.
     *
     * @param strumPart
     */
    private void setStrumPart(StrumPart strumPart) {
        try {
            partBeingEdited = (StrumPart) strumPart.clone();
        }
        catch(Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogTheme);
        builder.setTitle(null);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dlgnotepicker, null);
        builder.setView(dialogView);
        cv = dialogView.findViewById(R.id.visualizer);
        // Registering this fragment lets the visualizer's selection count drive the button states.
        cv.registerNoteSelectionEventListener(this);

        // Add action buttons
        BOK = (Button)dialogView.findViewById(R.id.BOK);
        // OK, Clear and Play start disabled and are enabled once at least one note is selected.
        BOK.setEnabled(false);
        BCANC = (Button)dialogView.findViewById(R.id.BCANC);
        BClear = (Button)dialogView.findViewById(R.id.BClearNotes);
        BPlayPhrase = (Button) dialogView.findViewById(R.id.BPlayPhrase);

        // Set button listeners
        BOK.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Captured before calling the host so the host's getNoteNames call sees the selection
            // at OK time.
            noteNames = cv.getNoteNames();
            mListener.onNotePickerDialogPositiveClick(NotePickerDialogFragment.this);
            alertDialog.dismiss();
        }});

        BCANC.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            alertDialog.dismiss();
        }});

        BClear.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Clearing empties the selection, so the three buttons that need notes are disabled
            // here directly.
            cv.clearNoteNames();
            BOK.setEnabled(false);
            BClear.setEnabled(false);
            BPlayPhrase.setEnabled(false);
        }});
        BClear.setEnabled(false);
        BPlayPhrase.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            play();
        }});
        BPlayPhrase.setEnabled(false);

        try {
            // Loads six notes, indexes 0 to 5, from the part into the visualizer; an exception
            // leaves the visualizer as it was.
            String[] notes = new String[6];
            for (int i=0; i < notes.length; i++) {
                notes[i] = partBeingEdited.getNote(i);
            }
            cv.setNoteNames(notes);
        }
        catch(Exception e) {
            System.out.println("I got here");
        }
        alertDialog = builder.create();
        // A recreated fragment comes from the empty constructor, so the part and mode set by
        // newInstance are gone; they are restored here from onSaveInstanceState, and the restored
        // notes replace any loaded above.
        if (savedInstanceState != null) {
            try {
                noteNames = savedInstanceState.getStringArray("noteNames");
                cv.setNoteNames(noteNames);
                partBeingEdited = savedInstanceState.getParcelable("strumPart");
                livePlayMode = savedInstanceState.getBoolean("livePlayMode");
            }
            catch(Exception e) {

            }
        }
        return alertDialog;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {



        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails with a message naming the context when the host does not implement the
            // listener.
            mListener = (NotePickerDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NotePickerDialogListener");
        }
    }


    @Override
    public void onChordVisualizerSelectionEvent(int selectedCount) {
        // Any selected note enables OK, Clear and Play; a count of zero disables all three.
        if (selectedCount > 0) {
            BOK.setEnabled(true);
            BClear.setEnabled(true);
            BPlayPhrase.setEnabled(true);
        } else {
            BOK.setEnabled(false);
            BClear.setEnabled(false);
            BPlayPhrase.setEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read back in onCreateDialog.
        savedInstanceState.putStringArray("noteNames", cv.getNoteNames());
        savedInstanceState.putParcelable("strumPart", partBeingEdited);
        savedInstanceState.putBoolean("livePlayMode", livePlayMode);
    }

    private void play() {
        // A rest-only phrase has nothing to sound, so a toast is shown instead of playing.
        if (partBeingEdited.isRestOnlyPhrase()) {
            Toast.makeText(getActivity(), getString(R.string.TSTPhraseRestOnly), Toast.LENGTH_LONG).show();
            return;
        }
        // The host activity must be a ChordPhraseActivity for playback.
        phraseActivity = (ChordPhraseActivity) getActivity();
        noteNames = cv.getNoteNames();
        String[] temp = noteNames;
        // The current selection becomes the part's normalized chord notes before playing, e.g. six
        // selected names become a six-item list.
        partBeingEdited.setNormalizedChordNotes(new ArrayList(Arrays.asList(temp)));
        if (livePlayMode) {
            phraseActivity.livePlay(partBeingEdited);
        }
        else {
            phraseActivity.play(partBeingEdited);
        }
    }

    private void setLivePlayMode(boolean livePlayMode) {
        this.livePlayMode = livePlayMode;
    }

    /**
     * Getter for the noteNames
     * @return
     */
    public String[] getNoteNames() {
        return(noteNames);
    }
}
