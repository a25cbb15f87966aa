package uk.co.mivavan.music.strumpypro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the special pattern name list view
 */
public class PatternNameListAdapter extends ArrayAdapter<String> {
    String response;
    Context context;
    int resource;
    int selectedPos = -1;

    public PatternNameListAdapter(final Context context, final int resource, final List<String> objects) {
        super(context, resource, objects);
        this.resource = resource;
        this.context = context;
    }

    /**
     * The background and text are set on every call, so recycled rows never keep another pattern's
     * content.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        LinearLayout layout;
        String name = getItem(position);

        if (convertView == null) {
            // only inflate the view if it's null
            layout = new LinearLayout(getContext());
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(resource, layout, true);
        }
        else {
            layout = (LinearLayout) convertView;
        }

        // Set the content description to something sensible
        layout.setContentDescription(context.getString(R.string.PatternListNameElement) + " " + name);

        layout.setBackgroundResource(R.drawable.list_selector_patterns_transparent);
        // Get TextView so we can set it up accordingly
        // The text view is found by its id textItem inside the inflated resource.
        TextView TVNoteCount = layout.findViewById(R.id.textItem);
        TVNoteCount.setText(name);

        return layout;
    }

    public void setSelectedPos(int p) {
        selectedPos = p;
    }
}
