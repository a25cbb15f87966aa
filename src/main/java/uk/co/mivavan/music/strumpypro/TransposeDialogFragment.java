/*
 * Shows a dialog that moves notes up or down by a chosen number of steps, in one track or, when no
 * track is given, in every track of the project. Before showing, it scans every strum part in
 * scope for how far its notes can move in the note list and narrows two shared limit fields. It
 * then fills a spinner from the largest down step through "0" to the largest up step. On OK it
 * parses the chosen entry and calls each part's single-step transpose that many times. Tracks on
 * MIDI channel 10 are skipped both when scanning and when transposing.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class TransposeDialogFragment extends DialogFragment {
    private Button BOK = null;
    private Button BCANC = null;
    private AlertDialog alertDialog = null;
    private Spinner spIncrements = null;
    private String[] transposeArray = null;

    NoteSetModel nsm = new NoteSetModel();
    int noteRange = nsm.getValues().length;
    /**
     * Starts at the top of the range so the scan can only lower it, keeping the smallest down
     * limit of any part.
     */
    private int projectLowerTransposeLimit = noteRange -1;
    /**
     * Starts at 0 so the scan can only raise it, keeping the largest up limit of any part.
     */
    private int projectUpperTransposeLimit = 0;

    private NoteSetModel noteList;

    private static int TRANSPOSE_PROJECT = 0;
    private static int TRANSPOSE_TRACK = 1;
    private int transposeIncrement;
    private StrumpyHandler sh;

    private StrumPart spx = null;
    private ArrayList<StrumPart> parts;

    private String[] strarraySetNote = null;

    private StrumpyTrack strumpyTrack = null;

    /**
     * Stays -1 until onCreateDialog chooses project or track scope.
     */
    private int transposeScope=-1;

    /**
     * Passing a null track asks for the whole project to be transposed.
     */
    public static TransposeDialogFragment newInstance(StrumpyHandler sh, StrumpyTrack strumpyTrack) {
        TransposeDialogFragment f = new TransposeDialogFragment();
        // Supply parameters as an argument.
        Bundle args = new Bundle();
        args.putParcelable("strumpyhandler", sh);
        args.putParcelable("strumpytrack", strumpyTrack);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        sh = (StrumpyHandler) getArguments().getParcelable("strumpyhandler");
        // The scope is chosen from this value before the project loop below reuses the same field
        // for each track.
        strumpyTrack = (StrumpyTrack) getArguments().getParcelable("strumpytrack");
        int titleRes;
        if(strumpyTrack == null) {
            this.transposeScope = TRANSPOSE_PROJECT;
            titleRes = R.string.TransposePrjDlgTitle;
        } else {
            this.transposeScope = TRANSPOSE_TRACK;
            titleRes = R.string.TransposeTrackDlgTitle;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleRes);

        // Get the layout inflater back from the activity method
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dlgtransposeproject, null);

        builder.setView(view);

        spIncrements = (Spinner) view.findViewById(R.id.dlgsptransinc);

        strarraySetNote = getContext().getResources().getStringArray(R.array.note_set_array);
        // This note list, with the unset label, is what every part uses to work out its limits and
        // to move its notes.
        noteList = new NoteSetModel(getString(R.string.unsetnote),strarraySetNote);

       //Calculate note range prior to display.
        //range determined by lowest and highest note in strumparts.
        if(this.transposeScope == TRANSPOSE_PROJECT) {
            for (int i = 0; i < sh.getTrackCount(); i++) {
                strumpyTrack = sh.getTrackAtIndex(i);
                determineNoteValueBounds(strumpyTrack);
            }
        } else {
            determineNoteValueBounds(strumpyTrack);
        }

        // Sizes the list as the down entries, the zero and the up entries; e.g. noteRange 10,
        // lower 3, upper 6 gives 6 entries: "-2", "-1", "0", "+1", "+2", "+3".
        transposeArray = new String[projectLowerTransposeLimit + (noteRange-1-projectUpperTransposeLimit)];

        int arrayIndx=0;
        for(int i=0;i<projectLowerTransposeLimit-1;i++) {
            transposeArray[arrayIndx] = "-" + (projectLowerTransposeLimit-1-i);
            arrayIndx++;
        }
        transposeArray[arrayIndx] = "0";
        int zeroIndx = arrayIndx;
        arrayIndx++;
        for(int i=projectUpperTransposeLimit;i<noteRange-1;i++) {
            transposeArray[arrayIndx] = "+" + (i - projectUpperTransposeLimit + 1);
            arrayIndx++;
        }

        spIncrements.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, transposeArray));

        // Preselecting "0" means pressing OK without a choice moves nothing.
        spIncrements.setSelection(zeroIndx);

        BOK = (Button) view.findViewById(R.id.BTPOK);
        BCANC = (Button) view.findViewById(R.id.BTPCANC);


        BOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String increment = (String)spIncrements.getSelectedItem();
                // The plus sign is stripped before parsing, while entries such as "-2" are parsed
                // with their minus sign.
                if(increment.startsWith("+")) {
                    transposeIncrement = Integer.parseInt(increment.substring(1));
                } else {
                    transposeIncrement = Integer.parseInt(increment);
                }
                if (transposeScope == TRANSPOSE_PROJECT) {
                   for(int i=0;i<sh.getTrackCount();i++) {
                        strumpyTrack = sh.getTrackAtIndex(i);
                        transposeTrack(strumpyTrack);
                    }
                } else {
                    transposeTrack(strumpyTrack);
                }
                alertDialog.dismiss();
            }
        });
        BCANC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        return alertDialog;
    }

    private void determineNoteValueBounds(StrumpyTrack strumpyTrack) {
        // The primary channel is zero-based, so 9 here is MIDI channel 10, the General MIDI
        // percussion channel, whose notes are left out of the limits.
        if((strumpyTrack.getPrimaryMidiChannel() + 1) == 10) return;
        parts = strumpyTrack.getStrumparts();
        for(int j=0;j<parts.size();j++) {
            spx = parts.get(j);
            int lower = spx.getTransposeDownLimit(noteList);
            if(lower < projectLowerTransposeLimit) {
                projectLowerTransposeLimit = lower;
            }
            int upper = spx.getTransposeUpLimit(noteList);
            if(upper > projectUpperTransposeLimit) {
                projectUpperTransposeLimit = upper;
            }
        }
    }

    private void transposeTrack(StrumpyTrack strumpyTrack) {
        if((strumpyTrack.getPrimaryMidiChannel() + 1) == 10) return;
        parts = strumpyTrack.getStrumparts();
        for(int j=0;j<parts.size();j++) {
            StrumPart part = parts.get(j);
            // Works on a local copy so the shared increment stays the same for every part and
            // track.
            int increment = transposeIncrement;
            if(increment < 0) {
                // A negative increment calls transposeDown once per step, e.g. -3 gives three
                // calls; zero makes no calls.
                while (increment < 0) {
                    part.transposeDown(noteList);
                    increment++;
                }
            } else {
                for(int i=0;i<transposeIncrement;i++) {
                    part.transposeUp(noteList);
                }
            }
        }

    }
}
