/*
 * Shows a dialog that edits the pitch-bend override of the StrumElement passed through the
 * fragment arguments. onCreateDialog reads the element back from the arguments and inflates the
 * layout. It wires the layout's own OK and Cancel buttons, fills the type spinner from a
 * string-array resource through PitchBendModel, and sets the toggle and the enabled state of the
 * controls. OK writes the control values, or a disable, into the element and then calls the host
 * listener captured in onAttach, so the host activity must implement
 * SetPitchBendOverrideDialogListener. The duration bar is shown inverted (100 minus the stored
 * value), and OK inverts it back.
 */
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
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

public class SetPitchBendOverrideDialogFragment extends DialogFragment
{
    /**
     * Callback the host activity implements; it runs only after OK has written the new settings
     * into the element, and receives this fragment.
     */
    public interface SetPitchBendOverrideDialogListener
    {
        public void onSetPitchBendOverrideDialogPositiveClick(SetPitchBendOverrideDialogFragment instance);
    }

    /**
     * Assigned in onAttach from the context and used only by the OK handler.
     */
    private SetPitchBendOverrideDialogListener mListener;
    private Button BOK = null;
    private Button BCANC = null;
    /**
     * Kept so the layout's buttons can close the dialog; it is assigned at the end of
     * onCreateDialog, before any click can arrive.
     */
    private AlertDialog alertDialog = null;
    private ToggleButton tbPitchBendStatus = null;
    private Spinner spPitchBendType = null;
    private SeekBar sbPitchBendDepth = null;
    private SeekBar sbPitchBendDelay = null;
    private SeekBar sbPitchBendDuration = null;
    /**
     * Built in onCreateDialog from the pitch_bend_type_array resource; its values become the
     * spinner labels, so spinner positions follow the model's order.
     */
    private PitchBendModel pitchBendModel = null;
    private StrumElement strumElement = null;

    /**
     * Stores the element as a parcelable under "strumelement", the same key onCreateDialog reads,
     * so the two keys must match.
     */
    public static SetPitchBendOverrideDialogFragment newInstance(StrumElement strumElement)
    {
        SetPitchBendOverrideDialogFragment instance = new SetPitchBendOverrideDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("strumelement", strumElement);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // getArguments is only non-null when the fragment was made through newInstance; without it
        // this line throws.
        strumElement = getArguments().getParcelable("strumelement");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.PitchBendDlgTitle);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View theview = inflater.inflate(R.layout.dlgsetstrumelempitchbend, null);
        builder.setView(theview);

        // Find Controls
        BOK = (Button) theview.findViewById(R.id.BOK);
        BCANC = (Button) theview.findViewById(R.id.BCANC);

        // The spinner and seek-bar fields used here are assigned further down this method, before
        // the dialog can be shown, so they are set by the time of a click.
        BOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (tbPitchBendStatus.isChecked())
                {
                    // Type is the spinner position, which matches the
                    // setSelection(getPitchBendType()) used to show it. Depth and delay are taken
                    // as they are, and duration is inverted back: a bar at 30 stores 70.
                    strumElement.enablePitchBend(spPitchBendType.getSelectedItemPosition(), sbPitchBendDepth.getProgress(), sbPitchBendDelay.getProgress(), (100 - sbPitchBendDuration.getProgress()));
                }
                else
                {
                    // With the toggle off, the control values are ignored and only the override is
                    // removed.
                    strumElement.disablePitchBend();
                }
                // Send the positive button event back to the host activity
                mListener.onSetPitchBendOverrideDialogPositiveClick(SetPitchBendOverrideDialogFragment.this);
                // These buttons belong to the inflated layout, not to the builder, so the dialog
                // does not close by itself and must be dismissed here.
                alertDialog.dismiss();
            }
        });

        BCANC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancel leaves the element exactly as it was.
                alertDialog.dismiss();
            }
        });

        // Handle Configure Pitch Bend
        Resources res = getContext().getResources();
        String[] pitchbendtypes = res.getStringArray(R.array.pitch_bend_type_array);
        pitchBendModel = new PitchBendModel(pitchbendtypes);

        // Pitch Bend
        String[] ptypes = pitchBendModel.getValues();
        spPitchBendType = (Spinner) theview.findViewById(R.id.sppitchbendtype);
        ArrayAdapter<String> padapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, ptypes);
        spPitchBendType.setAdapter(padapter);
        // Selection changes need no handling, because OK reads the current position directly.
        spPitchBendType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Do nothing.
            }
        });

        tbPitchBendStatus = (ToggleButton) theview.findViewById(R.id.tbpitchbendstatus);
        sbPitchBendDepth = (SeekBar) theview.findViewById(R.id.sbPitchBendDepth);
        sbPitchBendDelay = (SeekBar) theview.findViewById(R.id.sbPitchBendDelay);
        sbPitchBendDuration = (SeekBar) theview.findViewById(R.id.sbPitchBendDuration);

        // Keeps the controls in step with the toggle. Switching it on enables them and loads the
        // element's current pitch-bend values. Switching it off first shows the element's default
        // values and then greys the controls out.
        tbPitchBendStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if (isChecked)
                {
                    spPitchBendType.setEnabled(true);
                    sbPitchBendDepth.setEnabled(true);
                    sbPitchBendDelay.setEnabled(true);
                    sbPitchBendDuration.setEnabled(true);

                    spPitchBendType.setSelection(strumElement.getPitchBendType());
                    sbPitchBendDepth.setProgress(strumElement.getPitchBendDepth());
                    sbPitchBendDelay.setProgress(strumElement.getPitchBendOnsetDelay());
                    // Duration is displayed inverted, so a stored duration of 20 puts the bar at
                    // 80; the OK handler reverses this.
                    sbPitchBendDuration.setProgress(100 - strumElement.getPitchBendDuration());
                }
                else
                {
                    spPitchBendType.setSelection(strumElement.getDefaultPitchBendType());
                    sbPitchBendDepth.setProgress(strumElement.getDefaultPitchBendDepth());
                    sbPitchBendDelay.setProgress(strumElement.getDefaultPitchBendDelay());
                    // The defaults use the same inversion, so turning the toggle back on and off
                    // gives a consistent display.
                    sbPitchBendDuration.setProgress(100 - strumElement.getDefaultPitchBendDuration());

                    spPitchBendType.setEnabled(false);
                    sbPitchBendDepth.setEnabled(false);
                    sbPitchBendDelay.setEnabled(false);
                    sbPitchBendDuration.setEnabled(false);
                }
            }
        });

        // setChecked calls the listener above only when the checked state actually changes. The
        // block below therefore sets the enabled state directly, for the case where the listener
        // does not fire.
        tbPitchBendStatus.setChecked(strumElement.isPitchBendActive());
        if (strumElement.isPitchBendActive())
        {
            spPitchBendType.setEnabled(true);
            sbPitchBendDepth.setEnabled(true);
            sbPitchBendDelay.setEnabled(true);
            sbPitchBendDuration.setEnabled(true);
        }
        else
        {
            spPitchBendType.setEnabled(false);
            sbPitchBendDepth.setEnabled(false);
            sbPitchBendDelay.setEnabled(false);
            sbPitchBendDuration.setEnabled(false);
        }

        // Make Dialog & Return
        alertDialog = builder.create();
        return alertDialog;
    }

    /**
     * onAttach runs before onCreateDialog, so the listener is in place before any button can be
     * pressed.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            mListener = (SetPitchBendOverrideDialogListener) context;
        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement SetPitchBendOverrideDialogListener");
        }
    }
}
