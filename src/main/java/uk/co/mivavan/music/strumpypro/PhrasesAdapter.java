package uk.co.mivavan.music.strumpypro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Renders each StrumPart as a row: instrument phrases show the chord visualizer, and percussion
 * phrases show drum patch names.
 */
public class PhrasesAdapter extends ArrayAdapter <StrumPart> {

	
	Context context; 
    int resource;
    String response;
    // Widgets that we will want to refer to later
    private ChordVisualizer cv;
    private TextView drumPatchNames;
    Resources sr;

    // The list items in play background colour
    
    int listItemInPlayBackgroundColour;
    
    // The list items not in play background colour
    
    int listItemBackgroundColour;


	/**
	 * @param context
	 * @param resource
	 * @param songPhrases
	 */
	public PhrasesAdapter(Context context, int resource, List<StrumPart> songPhrases) {

		super(context, resource, songPhrases);
		this.resource = resource;
		sr = context.getResources();

		// Fetch the resources color for in play background colour and note background colour
		listItemInPlayBackgroundColour = getContext().getResources().getColor(R.color.silver, context.getTheme());
		listItemBackgroundColour = getContext().getResources().getColor(R.color.light_yellow, context.getTheme());
		
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		// Get the record for the current set of data according to the
		// current.

        StrumPart songItem = getItem(position);
        
        songItem.getType();
        
		int songPhraseType = songItem.getType();
        
        LinearLayout pview;
		// A recycled row is assumed to be the LinearLayout wrapper this method creates, because
		// new rows wrap the inflated resource in one.
		View rowView = convertView;
		
		// Inflate the layout to represent the song phrase for the row.
		
		if (rowView == null){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
			pview = new LinearLayout(getContext());
			// Attaching to pview makes the wrapper, not the inflated root, the row that is
			// returned.
			inflater.inflate(resource, pview, true);
		}
		// Get the value.
		else {
			pview = (LinearLayout) convertView;
		}

		ImageView repeatImage = (ImageView) pview.findViewById(R.id.repeatimage);
		// Recycled rows keep their last image, so it is cleared before the flags below decide
		// whether to set one.
		repeatImage.setImageResource(android.R.color.transparent); // Ensures image not innappropriately on repeated list rows
		
		TextView phraseText = (TextView) pview.findViewById(R.id.phrasetext1);
		
		// Chord visualization
		
		cv = (ChordVisualizer) pview.findViewById(R.id.visualizer);

		drumPatchNames = (TextView) pview.findViewById(R.id.drumpatchnames);
		
		// If the phrase is 'in flight' - the current one that is heard - we set its colour so
        // that we know this within our phrase list.
        
		if (songPhraseType == StrumPart.IS_INSTRUMENT){
			// Both branches set the visibility of the visualizer and the drum names, because a
			// recycled row may last have shown the other phrase type.
			cv.setVisibility(View.VISIBLE);
			phraseText.setTextColor(Color.BLACK);
			if (songItem.inPlay()) { 
                cv.setInPlayStatus(true);
                cv.setBackgroundColor(listItemInPlayBackgroundColour);
                repeatImage.setBackgroundColor(listItemInPlayBackgroundColour);
                phraseText.setBackgroundColor(listItemInPlayBackgroundColour);
			}
			else {
				cv.setInPlayStatus(false);
                cv.setBackgroundColor(listItemBackgroundColour);
                repeatImage.setBackgroundColor(listItemBackgroundColour);
                phraseText.setBackgroundColor(listItemBackgroundColour);
        }	
			
			drumPatchNames.setVisibility(View.GONE);
		}
		// For now, this is a percussion section	
		else {
			
			// This is a percussion section

			cv.setVisibility(View.GONE);
			
			drumPatchNames.setVisibility(View.VISIBLE);
			
			
			if (songItem.inPlay()) {
                phraseText.setBackgroundColor(listItemInPlayBackgroundColour);
                phraseText.setTextColor(Color.YELLOW);
                drumPatchNames.setTextColor(Color.YELLOW);
                drumPatchNames.setBackgroundColor(listItemInPlayBackgroundColour);
			}
			
			else {
                phraseText.setBackgroundColor(listItemBackgroundColour);
                phraseText.setTextColor(Color.BLACK);
                drumPatchNames.setTextColor(Color.BLACK);
                drumPatchNames.setBackgroundColor(listItemBackgroundColour);
			}	
		}

		// If we are starting a phrase group, then we will render an image denoting the phrase is a group start phrase
		// regardless of whether it is also marked as a group exit phrase
		if (songItem.isGroupStartPoint()){
					repeatImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					if (songItem.isGroupExitPoint()){
						repeatImage.setImageDrawable(sr.getDrawable(R.drawable.repeatstartandbreakout, getContext().getTheme()));
					}
					else {
						repeatImage.setImageDrawable(sr.getDrawable(R.drawable.repeatstart, getContext().getTheme()));
					}
		}
		
		// If the phrase exit point is marked a repeatbreakout as it marks a group exit point, then we render accordingly 
		// if it has not been marked as a group start point - if it has, this image would already be set using the logic
		// above.
		
		if (!songItem.isGroupStartPoint() && songItem.isGroupExitPoint()){
					repeatImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					repeatImage.setImageDrawable(sr.getDrawable(R.drawable.repeatbreakout, getContext().getTheme()));
		}

	    // If it is marked as a group end point, we add an indicator to show this - even if it
	    // is also a group start and exit point
	        
		if (songItem.getGroupEndRepeatCount() > 0) {
				 	repeatImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				 	repeatImage.setImageDrawable(sr.getDrawable(R.drawable.repeatend, getContext().getTheme()));
		}

		// For an instrument phrase we show the chord notes on the visualizer

		if (songPhraseType == StrumPart.IS_INSTRUMENT){
			try {
				// A failure here is only printed, and the row is still returned with its other
				// fields set.
				cv.setNoteNames(songItem.getNormalizedChordNotes().toArray(new String[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Now, if it is a drum part, we set out text view with the correct set of instruments.
		
		else {
			drumPatchNames.setText(songItem.getDelimitedNotes());			
		}

        phraseText.setText(songItem.getName());
		// Uses the zero-based position, so the first row reads "Phrase 0 " followed by its name.
		phraseText.setContentDescription("Phrase " + position + " " + songItem.getName());

		return pview;

	}
}
