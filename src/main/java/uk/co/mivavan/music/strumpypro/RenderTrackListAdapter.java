/*
 * Turns each StrumpyTrack in a list into a row view for a ListView. getView reuses a recycled row
 * or inflates tracklistviewitem. It then sets an icon, a title line with bracketed tags, a line of
 * General MIDI instrument names and a background chosen from the solo and mute flags. Recycled
 * rows keep their earlier settings, so every call resets the background and the text of both
 * lines.
 */
package uk.co.mivavan.music.strumpypro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RenderTrackListAdapter extends ArrayAdapter<StrumpyTrack> {
    /**
     * Rebuilt on each getView call, so it holds only the instrument text of the last row drawn.
     */
    private StringBuilder trkdet = null;
    /**
     * The same list given to the superclass; getView reads rows from it by position.
     */
    private ArrayList<StrumpyTrack> items = null;
    private Context context = null;

    public RenderTrackListAdapter(Context context, int textViewResourceId, ArrayList<StrumpyTrack> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.tracklistviewitem, null);
        }
        // Reset first, because a recycled row may still carry the colour or gradient of a solo or
        // muted track.
        v.setBackgroundColor(context.getResources().getColor(R.color.light_yellow, context.getTheme()));

        StrumpyTrack trackItem = items.get(position);

        ImageView trackTypeImage = (ImageView) v.findViewById(R.id.tracktypeimage);
        // Channel numbers are zero-based here, so 9 is General MIDI percussion channel 10 and gets
        // the drum kit icon.
        if (trackItem.getPrimaryMidiChannel() == 9) {
            trackTypeImage.setImageDrawable(context.getDrawable(R.drawable.drumkit));
        } else {
            trackTypeImage.setImageDrawable(context.getDrawable(R.drawable.instrument));
        }
        /**
         * Set the high-level track details.
         */
        if (trackItem != null) {
            StringBuilder trackDetails = new StringBuilder();
            if (trackItem.isDualInstrument()) {
                // Channels are shown one-based: primary 0 and secondary 3 give "[1,4]".
                trackDetails.append("[" + (trackItem.getPrimaryMidiChannel() + 1) + "," + (trackItem.getSecondaryMidiChannel() + 1) + "]");
            } else {
                trackDetails.append("[" + (trackItem.getPrimaryMidiChannel() + 1) + "]");
            }
            // The suppressed tag appears once when the primary flag is set or, for a dual track,
            // the secondary flag is set.
            if (trackItem.isPrimaryInstrumentCancelEnhMode() || (trackItem.isDualInstrument() && trackItem.isSecondaryInstrumentCancelEnhMode())) {
                trackDetails.append("[" + context.getString(R.string.TrackHasSuppressedEM) + "]");
            }
            if (trackItem.isSolod()) {
                trackDetails.append("[" + context.getString(R.string.TrackIsSoloText) + "]");
            }
            if (trackItem.isMuted()) {
                trackDetails.append("[" + context.getString(R.string.TrackIsMutedText) + "]");
            }

            TextView trackName = (TextView) v.findViewById(R.id.textItem);
            trackName.setText(trackItem.getName() + " " + trackDetails.toString());
            /**
             * Find the General MIDI instrument name from the values array.
             */
            String[] values = context.getResources().getStringArray(R.array.general_midi_array);
            // The array from getValues is indexed directly by the track's instrument numbers
            // below.
            GeneralMidiModel gmm = new GeneralMidiModel(values);
            String[] instrumentNames = gmm.getValues();
            /**
             * Add the instrument names to the list view.
             */
            TextView trkdetails = (TextView) v.findViewById(R.id.trackdetails);
            trkdet = new StringBuilder();
            // Drum tracks get an empty second line. Other tracks show the primary instrument,
            // followed by " / secondary" for dual tracks.
            if (trackItem.getPrimaryMidiChannel() != 9) {
                trkdet.append(instrumentNames[trackItem.getMidiInstrument()]);
                if (trackItem.isDualInstrument()) {
                    trkdet.append(" / " + instrumentNames[trackItem.getSecondMidiInstrument()]);
                }
            }
            trkdetails.setText(trkdet.toString());

            /**
             * Cater for solo and mute.
             */
            if (trackItem.isSolod() && !trackItem.isMuted()) {
                v.setBackgroundColor(context.getResources().getColor(R.color.chartreuse, context.getTheme()));
                trackName.setTextColor(context.getResources().getColor(R.color.black, context.getTheme()));
            }
            if (trackItem.isMuted() && !trackItem.isSolod()) {
                v.setBackgroundColor(context.getResources().getColor(R.color.red, context.getTheme()));
                trackName.setTextColor(context.getResources().getColor(R.color.black, context.getTheme()));
            }
            if (trackItem.isMuted() && trackItem.isSolod()) {
                v.setBackground(context.getResources().getDrawable(R.drawable.bckgrnd_gradient_chartreuse_to_red, context.getTheme()));
                trackName.setTextColor(context.getResources().getColor(R.color.black, context.getTheme()));
            }
            if (!trackItem.isMuted() && !trackItem.isSolod()){
                trackName.setTextColor(context.getResources().getColor(R.color.black, context.getTheme()));
            }
        }
        return v;
    }
}
