/*
 * Edits one StrumElement's duration, dot count, triplet flag and strum technique in a dialog built
 * from the dlgphraseelement layout. newInstance packs the element and its StrumPart into the
 * arguments; onCreateDialog unpacks them, fills four spinners from resource-backed models and
 * wires the two buttons. OK writes the spinner selections back into the element, then calls the
 * host activity's listener, which onAttach requires the host to implement. The listener reads the
 * edited element through getStrumElement. Any spinner selection enables OK, and Cancel only
 * dismisses.
 */
package uk.co.mivavan.music.strumpypro;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class StrumElementEditDialogFragment extends DialogFragment {

    /**
     * Element being edited; read from the arguments in onCreateDialog and written only by the OK
     * handler.
     */
    private StrumElement             se                  = null;
    private StrumPart                sp                  = null;
    private StrumDurationModel       strumDurationModel  = null;
    private StrumDotCountModel       strumDotCountModel  = null;
    private StrumTechniqueModel      strumTechniqueModel = null;
    private TripletModel             tripletModel        = null;
    /**
     * OK button; each spinner listener enables it after a selection.
     */
    private Button                   BOK                 = null;
    private Button                   BCANC               = null;
    /**
     * Kept so the button handlers can dismiss the dialog, since the buttons are views in the
     * custom layout rather than builder buttons.
     */
    private AlertDialog              alertDialog         = null;
    /**
     * Host activity cast in onAttach; the OK handler calls it just before dismissing.
     */
    private StrumElementEditDialogListener mListener;
    // TODO: Reduce coupling between the dialog fragment and the track view by injecting this into the constructor.
    private TrackViewController      trackViewController = null;

    public StrumElementEditDialogFragment() {
    }

    /**
     * Implemented by the host activity to receive the fragment after OK has updated the element.
     */
    public interface StrumElementEditDialogListener {
        void onStrumElementEditDialogPositiveClick (  StrumElementEditDialogFragment dialog );
    }

    /**
     * Puts the element and the part in the arguments under the keys onCreateDialog reads. A
     * fragment made with the bare constructor has no arguments to unpack.
     */
    public static StrumElementEditDialogFragment newInstance( StrumElement se, StrumPart sp ) {
        StrumElementEditDialogFragment frag = new StrumElementEditDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable( "strumelement", se );
        args.putParcelable( "strumpart", sp );
        frag.setArguments( args );
        return frag;
    }

    @Override
    public AlertDialog onCreateDialog( Bundle savedInstanceState ) {

        // Fetch arguments from bundle and set title
        se = (StrumElement) getArguments().getParcelable( "strumelement" );
        sp = (StrumPart) getArguments().getParcelable( "strumpart" );
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder    .setTitle( "Strum Element" );
        // Inflated with a null parent because the builder takes the view as the dialog's content.
        View dialogView = getActivity().getLayoutInflater( ).inflate( R.layout.dlgphraseelement, null );

        builder.setView( dialogView );
        Resources resources = getActivity().getResources();
        String[] durations = resources.getStringArray( R.array.strum_duration_array );
        strumDurationModel = new StrumDurationModel( durations );
        String[] triplets = resources.getStringArray( R.array.triplet_option_array );
        tripletModel = new TripletModel( triplets );
        // Duration labels fill the duration spinner; strumDurationModel maps a selected label back
        // to a stored duration.
        String[] d = strumDurationModel.getValues();
        Spinner spNoteDuration = dialogView.findViewById( R.id.spnoteduration );
        ArrayAdapter<String> durationAdapter = new ArrayAdapter<String>( getActivity(), android.R.layout.simple_spinner_dropdown_item, d );
        spNoteDuration.setAdapter( durationAdapter );
        strumDotCountModel = new StrumDotCountModel();
        // This spinner gets its adapter only from the duration listener, because the allowed dot
        // counts depend on the duration.
        Spinner dotCountSpinner = dialogView.findViewById( R.id.spdotcount );
        String[] strumTechniqueArray = resources.getStringArray( R.array.strum_technique_array );
        strumTechniqueModel = new StrumTechniqueModel( strumTechniqueArray );

        BOK =  dialogView.findViewById( R.id.BOK );
        BCANC = dialogView.findViewById( R.id.BCANC );

        spNoteDuration.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int pos, long id ) {
                String noteDuration = strumDurationModel.getValues()[pos];

                String[] allowableDots = strumDurationModel.getAllowableDots( strumDurationModel.getAsEnum( noteDuration ) );
                ArrayAdapter<String> dotAdapter = new ArrayAdapter<String>( getActivity(), android.R.layout.simple_spinner_dropdown_item, allowableDots );
                dotCountSpinner.setAdapter( dotAdapter );
                int dotCount = se.getDotCount();
                // Reselects the element's saved dot count, not the previous spinner choice,
                // falling back to 0 if the count is past the last allowed entry. For example, with
                // two allowed entries and a saved count of 2, 1 < 2, so index 0 is chosen.
                if ( ( allowableDots.length - 1 ) <  dotCount ) {
                    dotCount = 0;
                }
                dotCountSpinner.setSelection( dotCount,  true );
                BOK.setEnabled( true );
            }
            public void onNothingSelected( AdapterView<?> parent ) {
            }

        } );
        // Set initial duration.
        spNoteDuration.setSelection( strumDurationModel.getDenormalizedValue( se.getDuration() ), true );
        String[] isTriplets = tripletModel.getValues();
        // Both lookups return the same triplet spinner, and the OK handler reads its selection
        // through tripletSpinnerLabel.
        Spinner tripletSpinnerLabel = dialogView.findViewById( R.id.spnoteistriplet );
        Spinner tripletSpinner = dialogView.findViewById( R.id.spnoteistriplet );
        ArrayAdapter<String> tripletAdapter = new ArrayAdapter<String>( getActivity(), android.R.layout.simple_spinner_dropdown_item, isTriplets );
        tripletSpinner.setAdapter( tripletAdapter );
        // The saved triplet flag picks the initial triplet index.
        int isTripletIndex = tripletModel.getIndexFromBoolean( se.isTriplet() );
        tripletSpinner.setSelection( isTripletIndex,  true );
        tripletSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
                // Enable the ok button if this strum element has been edited.
                BOK.setEnabled( true );
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent ) {
            }
        } );

        dotCountSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int pos, long id ) {
                // Enable the ok button if this strum element has been edited.
                BOK.setEnabled( true );
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent ) {
            }
        } );

        ArrayList<StrumElement> strumElements = sp.getStrumElements();
        String[] strumTechniques = strumTechniqueModel.getStrumTechniqueValues();
        Spinner strumTechniqueSpinnerLabel = dialogView.findViewById( R.id.spstrumtechnique );

        // A new ArrayList copies the labels, so clearing or removing below leaves the model's
        // array and strumTechniques untouched.
        ArrayList<String> modifiedStrumList = new ArrayList( Arrays.asList( strumTechniques ) );

        // Same list object as modifiedStrumList, so the OK handler maps a spinner position through
        // the list as shortened or replaced below.
        final ArrayList<String> modifiedStrumListFinal = modifiedStrumList;

        // When the part has no notes set, only Rest and Tie are offered, with Rest preselected.
        if ( !sp.areNotesSet() ) {
            modifiedStrumList.clear();
            modifiedStrumList.add( "Rest" );
            modifiedStrumList.add( "Tie" );
            String[] strumTechniqueArrayLocal = modifiedStrumList.toArray( new String[0] );

            ArrayAdapter<String> strumTechniqueAdapter = new ArrayAdapter<String>( getActivity(), android.R.layout.simple_spinner_dropdown_item, strumTechniqueArrayLocal );
            strumTechniqueSpinnerLabel.setAdapter( strumTechniqueAdapter );
            strumTechniqueSpinnerLabel.setSelection( 0,  true );
        }
        else if ( strumElements.indexOf( se ) == 0 )  {
            // Don't allow a tie on the first note.
            for ( int i = 0; i < modifiedStrumList.size(); i++ ) {
                if ( modifiedStrumList.get( i ).equals( "Tie" ) ) {
                    modifiedStrumList.remove( i );
                    break;
                }
            }
            // Removing Tie shifts later labels down one place, so the saved direction is found by
            // its label rather than used as a position.
            int strumTechniqueIndex = modifiedStrumList.indexOf( strumTechniqueModel.getStrumTechniqueValues()[this.se.getDirection()] );
            String[] strumTechniqueArrayLocal = modifiedStrumList.toArray( new String[0] );
            ArrayAdapter<String> strumTechniqueAdapter = new ArrayAdapter<String>( getActivity(), android.R.layout.simple_spinner_dropdown_item, strumTechniqueArrayLocal );
            strumTechniqueSpinnerLabel.setAdapter( strumTechniqueAdapter );
            strumTechniqueSpinnerLabel.setSelection( strumTechniqueIndex,  true );

        }  else {
            // With the full list, the saved direction int equals its label's position and is
            // selected directly.
            int noteIndex = this.se.getDirection();
            String[] strumTechniqueArrayLocal = modifiedStrumList.toArray( new String[0] );
            ArrayAdapter<String> strumTechniqueAdapter = new ArrayAdapter<String>( getActivity(), android.R.layout.simple_spinner_dropdown_item, strumTechniqueArrayLocal );
            strumTechniqueSpinnerLabel.setAdapter( strumTechniqueAdapter );
            strumTechniqueSpinnerLabel.setSelection( noteIndex,  true );
        }

        strumTechniqueSpinnerLabel.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
                // Enable the ok button if this strum element has been edited.
                BOK.setEnabled( true );
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent ) {

            }
        } );

        BOK.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // TODO: Derive this state information from the offset of each dialog layout spinner selector.
                se.setDuration( strumDurationModel.getNormalised( (String) spNoteDuration.getSelectedItem() ) );
                String listSelectedString = (String) tripletSpinnerLabel.getSelectedItem();
                se.setTriplet( tripletModel.getValueAsBoolean( listSelectedString ) );
                String dotCountStringVal = (String) dotCountSpinner.getSelectedItem();
                // Dot labels must be plain integers, or parseInt throws.
                se.setDotCount( Integer.parseInt( dotCountStringVal ) );
                int selectedItemPosition = strumTechniqueSpinnerLabel.getSelectedItemPosition();
                // The chosen position is looked up in the possibly shortened list. That label is
                // then matched against the full technique array to recover the direction index
                // stored in the element.
                String postprocessedTechniqueString = modifiedStrumListFinal.get( selectedItemPosition );

                boolean techniqueSet = false;
                int strumTechniqueIndex = 0;
                // When no label matches, the loop ends with the index equal to
                // strumTechniques.length and the direction is left unchanged.
                for ( strumTechniqueIndex = 0; strumTechniqueIndex < strumTechniques.length; strumTechniqueIndex++ ) {
                    if ( postprocessedTechniqueString.equals( strumTechniques[strumTechniqueIndex] ) ) {
                        techniqueSet = true;
                        break;
                    }
                }
                if ( !techniqueSet ) {
                    System.out.println( "Failed to find the strum technique " + postprocessedTechniqueString + " being set by a user" );
                } else {
                    se.setDirection( strumTechniqueIndex );
                }
                // Clear any overrides unless the technique is a plain or staccato up/down strum.
                if (strumTechniqueIndex != se.DOWN_STRUM_DIRECTION &&
                        strumTechniqueIndex != se.UP_STRUM_DIRECTION &&
                        strumTechniqueIndex != se.DOWN_STACCATO &&
                        strumTechniqueIndex != se.UP_STACCATO) {
                    se.clearOverrides();
                }
                mListener.onStrumElementEditDialogPositiveClick( StrumElementEditDialogFragment.this );
                alertDialog.dismiss();
            }
        } );

        // Cancel only closes the dialog; the element keeps its earlier values because nothing was
        // written to it.
        BCANC.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View view ) {
                alertDialog.dismiss();
            }
        } );

        alertDialog = builder.create();

        return alertDialog;
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        // Throws a ClassCastException naming the context when the host lacks the listener, so the
        // mistake shows at attach time rather than on OK.
        try {
            mListener = (StrumElementEditDialogListener) context;
        } catch ( ClassCastException e ) {
            throw new ClassCastException( context.toString() +
                    " must implement StrumElementEditDialogListener");
        }
    }

    /**
     * Returns the element unpacked from the arguments, as updated by OK; it is null until
     * onCreateDialog runs.
     */
    public StrumElement getStrumElement() {
        return se;
    }
    public StrumPart getStrumPart() { return sp; }

    public TrackViewController getTrackViewController() {
        return trackViewController;
    }

    public void setTrackViewController( TrackViewController trackViewController ) {
        this.trackViewController = trackViewController;
    }


}
