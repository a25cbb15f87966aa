/*
 * Shows a dialog that overrides the velocity range and distribution of the StrumElement passed
 * through the fragment arguments. The minimum and maximum spinners share StrumVelRangeModel's
 * values, and the distribution spinner uses StrumVelDistModel, built from a string-array resource.
 * The two range listeners keep the minimum no greater than the maximum by moving the other
 * spinner. OK sets the override flag and writes the parsed minimum and maximum and the
 * distribution as an enum into the element. It then calls the host listener captured in onAttach
 * and dismisses.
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
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

public class SetVelocityOverrideDialogFragment extends DialogFragment
{
    public interface SetVelocityOverrideDialogListener
    {
        public void onSetVelocityOverrideDialogPositiveClick(SetVelocityOverrideDialogFragment instance);
    }

    private SetVelocityOverrideDialogListener mListener;
    private Button BOK = null;
    private Button BCANC = null;
    private AlertDialog alertDialog = null;
    private Spinner spnMinVelRangeOride = null;
    private Spinner spnMaxVelRangeOride = null;
    private Spinner spnVelDistOride = null;
    /**
     * One model serves both range spinners, turning values into text and text into positions.
     */
    private StrumVelRangeModel strumVelRangeModel = new StrumVelRangeModel();
    /**
     * Created in onCreateDialog, because its labels come from the context's resources.
     */
    private StrumVelDistModel strumVelDistModel = null;
    private StrumElement strumElement = null;

    /**
     * The argument key "strumelement" must match the one read in onCreateDialog.
     */
    public static SetVelocityOverrideDialogFragment newInstance(StrumElement strumElement)
    {
        SetVelocityOverrideDialogFragment instance = new SetVelocityOverrideDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("strumelement", strumElement);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        strumElement = getArguments().getParcelable("strumelement");

        Resources res = getContext().getResources();
        String[] sdistributions = res.getStringArray(R.array.strum_vel_dist_array);
        strumVelDistModel = new StrumVelDistModel(sdistributions);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.OverrideVelDlgTitle);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View theview = inflater.inflate(R.layout.dlgsetvelocityoverride, null);
        builder.setView(theview);

        // Find Controls
        BOK = (Button) theview.findViewById(R.id.BVOOK);
        BCANC = (Button) theview.findViewById(R.id.BVOCANC);

        BOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String sMinVelRangeOride = (String) spnMinVelRangeOride.getSelectedItem();
                String sMaxVelRangeOride = (String) spnMaxVelRangeOride.getSelectedItem();
                String sVelDistOride = (String) spnVelDistOride.getSelectedItem();

                // Override velocity
                strumElement.setVelocityOverridden(true);

                // Override Behaviour
                int minvel = Integer.parseInt(sMinVelRangeOride);
                int maxvel = Integer.parseInt(sMaxVelRangeOride);

                // Min and max are passed as parsed ints, so every range value must be numeric
                // text. The distribution label is turned into an enum by the model.
                strumElement.setVelocityOverride(minvel, maxvel, strumVelDistModel.getAsEnum(sVelDistOride));

                // Send the positive button event back to the host activity
                mListener.onSetVelocityOverrideDialogPositiveClick(SetVelocityOverrideDialogFragment.this);
                // The layout's buttons do not close the dialog on their own.
                alertDialog.dismiss();
            }
        });

        BCANC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                alertDialog.dismiss();
            }
        });

        // Spinners for Min and Max Velocity
        spnMaxVelRangeOride = (Spinner) theview.findViewById(R.id.spmaxvelocity);
        spnMinVelRangeOride = (Spinner) theview.findViewById(R.id.spminvelocity);

        String[] vrlist = strumVelRangeModel.getValues();
        ArrayAdapter<String> spadapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, vrlist);
        spnMinVelRangeOride.setAdapter(spadapter);
        // The element's minimum becomes text for the lookup; for example, 40 becomes "40".
        spnMinVelRangeOride.setSelection(strumVelRangeModel.getIndex(strumElement.getMinimumStrumVelocity() + ""), true);

        spnMinVelRangeOride.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                String scurmin = (String) spnMinVelRangeOride.getSelectedItem();
                String scurmax = (String) spnMaxVelRangeOride.getSelectedItem();
                int imin = Integer.parseInt(scurmin);
                int imax = Integer.parseInt(scurmax);
                // Example: with min 100 and max 80, max is moved to 100. The max listener then
                // sees 100 < 100 as false and only enables OK, so the two listeners do not bounce
                // back and forth.
                if (imin > imax)
                {
                    // If the min is now greater than the max then we need to change the max to the min.
                    spnMaxVelRangeOride.setSelection(strumVelRangeModel.getIndex(imin + ""), true);
                }
                BOK.setEnabled(true);
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Do nothing.
            }
        });

        // A second adapter over the same array lets each spinner keep its own adapter.
        ArrayAdapter<String> maxadapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, vrlist);
        spnMaxVelRangeOride.setAdapter(maxadapter);
        spnMaxVelRangeOride.setSelection(strumVelRangeModel.getIndex(strumElement.getMaximumStrumVelocity() + ""), true);

        spnMaxVelRangeOride.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                String scurmin = (String) spnMinVelRangeOride.getSelectedItem();
                String scurmax = (String) spnMaxVelRangeOride.getSelectedItem();
                int imin = Integer.parseInt(scurmin);
                int imax = Integer.parseInt(scurmax);
                // Example: with max 30 and min 50, min is moved to 30. The min listener then sees
                // 30 > 30 as false and stops.
                if (imax < imin)
                {
                    // If the max is now less than the min then we need to change the min to the max.
                    imin = imax;
                    spnMinVelRangeOride.setSelection(strumVelRangeModel.getIndex(imin + ""), true);
                }
                BOK.setEnabled(true);
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Do nothing.
            }
        });

        // Spinner for Velocity Distribution
        String[] veldist = strumVelDistModel.getValues();
        spnVelDistOride = (Spinner) theview.findViewById(R.id.spvelocity);
        ArrayAdapter<String> padapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, veldist);
        spnVelDistOride.setAdapter(padapter);
        // Preselects by looking up the element's distribution label among the model's labels.
        spnVelDistOride.setSelection(strumVelDistModel.getIndex(strumElement.getVelocityAllocTypeAsString() + ""), true);

        spnVelDistOride.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Nothing here disables OK; this matters only if the layout starts it disabled.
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
            mListener = (SetVelocityOverrideDialogListener) context;
        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement SetVelocityOverrideDialogListener");
        }
    }
}
