/*
 * Renders each StrumElement row of the pattern list as a note-value image plus a technique image.
 * The note image is chosen by building a drawable name from the element's kind, duration, dot
 * count and triplet flag, then resolving it through reflection on R.drawable. Tied elements take
 * their kind from the nearest earlier non-tie element and get a tie image layered on top.
 */
package uk.co.mivavan.music.strumpypro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Adapter for the special pattern list view
 */
public class PatternListAdapter extends ArrayAdapter<StrumElement>
{
    String response;
    Context context;
    int resource;
    Resources sr;

    public PatternListAdapter(final Context context, final int resource, final List<StrumElement> objects)
    {
        super(context, resource, objects);
        this.resource = resource;
        this.context = context;
        sr = context.getResources();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        LinearLayout layout;
        StrumElement se = getItem(position);
        // Rows are recycled: a new LinearLayout wraps the inflated resource only when convertView
        // is null.
        if (convertView == null)
        {
            // only inflate the view if it's null
            layout = new LinearLayout(getContext());
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(resource, layout, true);
        }
        else
        {
            layout = (LinearLayout) convertView;
        }

        // Set the content description to something sensible
        layout.setContentDescription(context.getString(R.string.PatternListElement) + " " + position);

        // Get ImageViews so we can set them up accordingly
        LinearLayout innerLl = (LinearLayout) layout.getChildAt(0);

        // The row layout must have an inner LinearLayout as its first child, whose children 0 and
        // 1 are the note image and the technique image.
        ImageView iv = (ImageView) innerLl.getChildAt(0);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ImageView ivTechnique = (ImageView) innerLl.getChildAt(1);
        ivTechnique.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Now we need to format the StringBuffer key accordingly
        String[] strumTechniqueValues = context.getResources().getStringArray(R.array.strum_technique_array);
        StrumTechniqueModel model = new StrumTechniqueModel(strumTechniqueValues);
        int duration = se.getDuration();
        int xDots = se.getDotCount();
        int direction = se.getDirection();
        boolean triplet = se.isTriplet();

        // The key names a drawable as kind ('note' or 'rest'), duration, dot count and '_3' for
        // triplets, e.g. a one-dot note of duration 8 in a triplet gives 'note_8_1_3'.
        StringBuffer key = new StringBuffer(15);
        // Tie is a special pattern
       
        if (model.getAsEnum(model.getStrumTechniqueValues()[direction]) == StrumTechnique.REST_STRUM_DIRECTION) {
            key.append("rest");
        }
        else if (model.getAsEnum(model.getStrumTechniqueValues()[direction]) == StrumTechnique.TIE) {
            // A tie takes its kind from the nearest earlier element that is not a tie, e.g. rest,
            // tie, tie shows the rest image under both ties.
            int i = position-1;
            for( ; ; i--) {
                StrumElement temp = getItem(i);
                // Get preceeding strum element, if it is alos a Tie move up, otherwise it will
                // either be a note or a rest.
                if (temp.getDirection() != StrumElement.TIE) {
                    if (temp.getDirection() == StrumElement.REST_STRUM_DIRECTION) {
                        key.append("rest");
                        break;
                    }
                    else {
                        key.append("note");
                        break;
                    }
                }
            }
        } else {
            key.append("note");
        }
        key.append("_" + duration);
        key.append("_" + xDots);
        if (triplet) {
            key.append("_3");
        }
        int id = 0;
        try {
            // The key is looked up as a field of R.drawable, so every key combination needs a
            // drawable of exactly that name; if the lookup fails, the error is logged and id stays
            // 0.
            java.lang.reflect.Field idField = R.drawable.class.getField(key.toString());
            id = idField.getInt(null);
        } catch (Exception e) {
            Log.e("MyTag", "Failure to get drawable id.", e);
        }
        // A tie shows the tie image over the base image, since LayerDrawable paints later layers
        // on top.
        if (direction == StrumElement.TIE) {
            Drawable[] layers = {        context.getResources().getDrawable(id,context.getTheme()),
                                        context.getResources().getDrawable(R.drawable.tie,context.getTheme()) };
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            iv.setImageDrawable(layerDrawable);
        }
        else {
            iv.setImageResource(id);
        }
        // The technique image comes straight from the element's own resource id.
        ivTechnique.setImageResource(se.getTechniqueResource());
        return layout;
    }
}
