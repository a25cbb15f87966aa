/*
 * Binds each StrumElement in a list to a row showing an image, a technique label, four status
 * icons and a spoken description. The image is chosen by name: getView builds a drawable name such
 * as note_4_0 from the element's kind, duration, dot count and triplet flag, then finds the id
 * through reflection on R.drawable. The rest of the row is filled by walking the inflated view
 * tree by child index. The row at itemInPlay is drawn highlighted, and setItemPlayStatus moves
 * that highlight and asks the list to redraw.
 */
package uk.co.mivavan.music.strumpypro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

public class StrumElementAdapter extends ArrayAdapter<StrumElement> {
    Context context;
    Resources resources;
    /**
     * Layout id inflated for each new row; its view tree must match the child indexes that getView
     * casts below.
     */
    int resource;
    /**
     * Position of the row drawn highlighted; the constructor's -1 matches no position, so no row
     * starts highlighted.
     */
    private int itemInPlay;
    String response;

    public StrumElementAdapter( Context context, int resource, List<StrumElement> items ) {
        super( context, resource, items );
        this.resource = resource;
        itemInPlay = -1;
        this.context = context;
        resources = context.getResources();
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        StrumElement item = getItem( position );

        LinearLayout strumElementView;
        // Without a recycled row, the layout is inflated into a fresh LinearLayout, so the
        // inflated root becomes child 0. A recycled row is reused as it is, so it must be a row
        // this method returned earlier.
        if ( convertView == null ) {
            strumElementView = new LinearLayout( getContext() );
            // TODO: Use Kotlin properties to tidy this code into something more elegant.
            String li = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService( li );
            vi.inflate( resource, strumElementView, true );
        } else {
            strumElementView = (LinearLayout) convertView;
        }

        // TODO: Refactor the bulk of this logic out to other classes and maybe a item design editor.
        StringBuilder itemAccessibilityString = new StringBuilder();
        // Expected tree: child 0 is a row LinearLayout whose child 0 is the strum image and whose
        // child 1 is a LinearLayout holding the label and a strip of four icons. A different
        // layout makes these casts fail.
        LinearLayout rowLayout = (LinearLayout) strumElementView.getChildAt( 0 );
        ImageView strumImage = (ImageView) rowLayout.getChildAt( 0 );
        strumImage.setScaleType( ImageView.ScaleType.CENTER_INSIDE );

        String[] strumTechniqueStrings = context.getResources().getStringArray( R.array.strum_technique_array );
        // Built from the resource labels, so the label at each index maps to the StrumTechnique at
        // the same index.
        StrumTechniqueModel stringToStrumTechniqueConverter = new StrumTechniqueModel( strumTechniqueStrings );

        int strumDuration = item.getDuration();
        int strumDotCount = item.getDotCount();
        int strumDirection = item.getDirection();
        boolean strumIsTriplet = item.isTriplet();

        StringBuffer drawableStringBuffer = new StringBuffer( 15 );
        int drawableId;
        itemAccessibilityString.append( "Strum Element Number " + position + ". " );
        // The direction int indexes the label array, and that label is mapped back to an enum to
        // choose between rest, tie and note.
        if ( stringToStrumTechniqueConverter.getAsEnum(
                stringToStrumTechniqueConverter.getStrumTechniqueValues()[strumDirection] ) == StrumTechnique.REST_STRUM_DIRECTION ) {
            drawableStringBuffer.append( "rest" );
            itemAccessibilityString.append( "is a rest. " );
        } else if ( stringToStrumTechniqueConverter.getAsEnum(
                stringToStrumTechniqueConverter.getStrumTechniqueValues()[strumDirection] ) == StrumTechnique.TIE ) {
            itemAccessibilityString.append( "is a tie " );
            // Go back finding the previous preceding note element to work out what note this is tied to.
            // Nothing but ties before it counts as a rest.
            int noteIndex = position - 1;
            // Walks back over consecutive ties. For example, with a note at 0 and ties at 1 and 2,
            // row 2 checks 1 (a tie), then 0 (a note), so it is drawn as a tied note.
            while ( true ) {
                StrumElement strumPartNote = noteIndex < 0 ? null : getItem( noteIndex );
                if ( strumPartNote == null || strumPartNote.getDirection() != StrumElement.TIE ) {
                    if ( strumPartNote == null || strumPartNote.getDirection() == StrumElement.REST_STRUM_DIRECTION ) {
                        drawableStringBuffer.append( "rest" );
                        itemAccessibilityString.append( "tied to a previous rest element. " );
                    } else {
                        drawableStringBuffer.append( "note" );
                        itemAccessibilityString.append( "tied to a previous note element. " );
                    }
                    break;
                } else {
                    noteIndex--;
                }
            }
        } else {
            drawableStringBuffer.append( "note" );
            itemAccessibilityString.append( "is a note with played with strum technique " + strumDirection + "." );
        }
        // Name parts are joined with underscores. A triplet with duration 8 and one dot gives
        // note_8_1_3, and a plain rest with duration 4 gives rest_4_0.
        drawableStringBuffer.append( "_" + strumDuration );
        itemAccessibilityString.append( "has a duration " + strumDuration + ". " );
        drawableStringBuffer.append( "_" + strumDotCount );
        itemAccessibilityString.append( "has a dot count " + strumDotCount + ". " );
        if ( strumIsTriplet ) {
            drawableStringBuffer.append( "_3" );
            itemAccessibilityString.append( "and is a triplet. " );
        }
        // Look up the drawable field named after the element's type, duration, dots and triplet flag.
        try {
            // TODO: Do I really need to do this at runtime?
            Field idField = R.drawable.class.getField( drawableStringBuffer.toString() );
            // Get the value a reference to a resource, which is actually just an int value, for the field.
            drawableId = idField.getInt( null );
        } catch ( Exception e ) {
            // When no field matches the built name, the id stays 0 and the exception is logged,
            // but the row is still bound.
            drawableId = 0;
            Log.e( "MyTag", "Failure to get drawable id.", e );
        }
        // A tie gets the base image with the tie image drawn over it as a second layer.
        if ( strumDirection == StrumElement.TIE ) {
            Drawable[] layers = new Drawable[2];
            layers[0] = resources.getDrawable( drawableId, getContext().getTheme() );
            layers[1] = resources.getDrawable( R.drawable.tie, getContext().getTheme() );
            LayerDrawable layerDrawable = new LayerDrawable( layers );
            strumImage.setImageDrawable( layerDrawable );
        } else {
            strumImage.setImageResource( drawableId );
        }

        LinearLayout strumElementLayout = (LinearLayout) rowLayout.getChildAt( 1 );
        TextView strumElementLabel = (TextView) strumElementLayout.getChildAt( 0 );

        LinearLayout packedImages = (LinearLayout) strumElementLayout.getChildAt( 1 );
        ImageView velImage = (ImageView) packedImages.getChildAt( 0 );
        ImageView delayImage = (ImageView) packedImages.getChildAt( 1 );
        ImageView spanImage = (ImageView) packedImages.getChildAt( 2 );
        ImageView pbenImage = (ImageView) packedImages.getChildAt( 3 );

        // The playing row gets the small rounded background and a bold label. Every other row is
        // reset to the normal background and typeface, which recycled rows need.
        if ( itemInPlay == position ) {
            rowLayout.setBackground( resources.getDrawable( R.drawable.rounded_corners_small, context.getTheme() ) );
            strumElementLabel.setTypeface( null, Typeface.BOLD );
        } else {
            rowLayout.setBackground( resources.getDrawable( R.drawable.rounded_corners, context.getTheme() ) );
            strumElementLabel.setTypeface( null, Typeface.NORMAL );
        }
        strumElementLabel.setText( stringToStrumTechniqueConverter.getAsString( strumDirection ) );

        // Each icon is set to transparent when its flag is off, because a recycled row would
        // otherwise keep the icon of the element it showed before.
        if ( item.isVelocityOverridden() ) {
            velImage.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
            velImage.setImageResource( R.drawable.speaker );
            itemAccessibilityString.append( "Item velocity has been overridden. " );
        } else {
            velImage.setImageResource( android.R.color.transparent );
        }
        if ( item.isDelayOverridden() ) {
            delayImage.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
            delayImage.setImageResource( R.drawable.clock_delay );
            itemAccessibilityString.append( "Item delay has been overridden. " );
        } else {
            delayImage.setImageResource( android.R.color.transparent );
        }
        if ( item.isSpanOverridden() ) {
            spanImage.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
            spanImage.setImageResource( R.drawable.span );
            itemAccessibilityString.append( "Item span has been overridden. " );
        } else {
            spanImage.setImageResource( android.R.color.transparent );
        }
        if ( item.isPitchBendActive() ) {
            pbenImage.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
            pbenImage.setImageResource( R.drawable.pitchbend );
            itemAccessibilityString.append( "Item pitch bend is active. " );
        } else {
            pbenImage.setImageResource( android.R.color.transparent );
        }
        // The collected text becomes the row's content description, so accessibility services read
        // the element's full state.
        strumElementView.setContentDescription( itemAccessibilityString.toString() );
        return strumElementView;
    }

    /**
     * Sets the highlighted position and notifies the adapter so visible rows rebind; passing -1
     * clears the highlight, since no row has that position.
     */
    public void setItemPlayStatus( int listPosition ) {
        itemInPlay = listPosition;
        notifyDataSetChanged();
    }
}
