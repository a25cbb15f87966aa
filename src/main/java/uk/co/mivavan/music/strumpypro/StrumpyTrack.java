package uk.co.mivavan.music.strumpypro;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A named track holding an ordered list of StrumParts plus its instrument, mixing and channel
 * settings. Every field is copied by the Parcel constructor, by writeToParcel and by clone. A new
 * field needs adding to all three.
 */
public class StrumpyTrack implements Parcelable, Cloneable {
	
	private String name;
	private int pan= 63;
	private int vol= 127;
	private int delay= 0;
	private int midiInstrument= 26;

	private boolean dualInstrument= false;
	private int secondMidiInstrument= 26;
	private int secondInstrumentDelay= 25;
	private int secondInstrumentVol= 128;
	private int secondInstrumentPan= 128;
	
	private int primaryMidiChannel= -1;
	private int secondaryMidiChannel= -1;
	
	private boolean isMuted= false;
	private boolean isSolod= false;
	// Cancel enhanced mode is used to override the normal secondary instrument enhanced mode determined by the
	// primary instrument.
	private boolean primaryInstrumentCancelEnhMode= false;
	private boolean secondaryInstrumentCancelEnhMode= false;
	
	/**
	 * Strum loops for the track
	 */
	private ArrayList<StrumPart> strumparts= new ArrayList<>(15);
	
	/**
	 * Rebuilds a track from a Parcel. Reads must follow exactly the order writeToParcel writes,
	 * because Parcel values carry no names. Swapping two int reads would silently swap those
	 * settings.
	 */
	private StrumpyTrack(Parcel in){
		// Read in the Parcelable elements for this object
		this.name= in.readString();
		this.pan= in.readInt();
		this.vol= in.readInt();
		this.delay= in.readInt();
		this.midiInstrument= in.readInt();
		this.primaryMidiChannel= in.readInt();
		// Boolean object
		this.dualInstrument= in.createBooleanArray()[0];
		this.secondMidiInstrument= in.readInt();
		this.secondInstrumentDelay= in.readInt();
		this.secondInstrumentVol= in.readInt();
		this.secondInstrumentPan= in.readInt();
		this.secondaryMidiChannel= in.readInt();
		// Boolean object
		this.isMuted= in.createBooleanArray()[0];
		// Boolean object
		this.isSolod= in.createBooleanArray()[0];
		// Booleans
		this.primaryInstrumentCancelEnhMode= in.createBooleanArray()[0];
		this.secondaryInstrumentCancelEnhMode= in.createBooleanArray()[0];
		
		// Now read in the strumParts list
		in.readList(this.strumparts, this.getClass().getClassLoader());
	}
	
	public static final Creator<StrumpyTrack> CREATOR = new Creator<StrumpyTrack>() {
		  @Override
		  public StrumpyTrack createFromParcel(Parcel source){
		    return new StrumpyTrack(source);
		  }

		  @Override
		  public StrumpyTrack[] newArray(int size){
		    return new StrumpyTrack[size];
		  }
		};

	public StrumpyTrack(String name) {
		this.name = name;
	}
	
	public void addStrumPart(StrumPart strumPart) {
		this.strumparts.add(strumPart);
	}
	
	public void addStrumParts(ArrayList<StrumPart> strumParts) {
		// Add the specified StrumParts to the list within the track
		this.strumparts.addAll(strumParts);
	}
	
	/**
	 * Channel numbers are zero-based here, so 9 is MIDI channel 10, the percussion channel. Moving
	 * onto it disables pitch bend on every element of every part already on the track. Moving off
	 * it restores nothing.
	 */
	public void setPrimaryMidiChannel(int primaryMidiChannel) {
		// Make the change
		this.primaryMidiChannel= primaryMidiChannel;
		
		// If the new primary channel is channel 10 then pitch bends need removing from the 
		// parts on the track
		if (primaryMidiChannel + 1 == 10) {
			// Step through the parts
			for (int s=0; s<this.strumparts.size(); s++) {
				// Get list of elements for the part
				ArrayList<StrumElement> selements= this.strumparts.get(s).getStrumElements();
				
				// Step through the elements looking for pitch bends to remove
				for (int e=0; e<selements.size(); e++) {
					StrumElement selement= selements.get(e);
					if (selement.isPitchBendActive())
						// Remove the pitch bend
						selement.disablePitchBend();
				}
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here defines the Parcel layout read back by the private constructor, so keep
	 * both in step.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write out the Parcelable elements for this object
		out.writeString(name);
		out.writeInt(this.pan);
		out.writeInt(this.vol);
		out.writeInt(this.delay);
		out.writeInt(this.midiInstrument);
		out.writeInt(this.primaryMidiChannel);
		out.writeBooleanArray(new boolean[] {this.dualInstrument});
		out.writeInt(this.secondMidiInstrument);
		out.writeInt(this.secondInstrumentDelay);
		out.writeInt(this.secondInstrumentVol);
		out.writeInt(this.secondInstrumentPan);
		out.writeInt(this.secondaryMidiChannel);
		out.writeBooleanArray(new boolean[] {this.isMuted});
		out.writeBooleanArray(new boolean[] {this.isSolod});
		out.writeBooleanArray(new boolean[] {this.primaryInstrumentCancelEnhMode});
		out.writeBooleanArray(new boolean[] {this.secondaryInstrumentCancelEnhMode});
		
		// Now write out the strumParts list
		out.writeList(this.strumparts);
	}
	
	/**
	 * Builds a new track through setters rather than super.clone, so the copy gets its own parts
	 * list.
	 */
	public Object clone() throws CloneNotSupportedException {
		StrumpyTrack thisCopy= new StrumpyTrack(this.name);
		
		// Copy settings across
		thisCopy.setPan(this.pan);
		thisCopy.setVol(this.vol);
		thisCopy.setDelay(this.delay);
		thisCopy.setMidiInstrument(this.midiInstrument);
		// This runs while the copy has no parts yet, so a channel of 9 strips no pitch bends here.
		// The cloned parts are added afterwards unchanged.
		thisCopy.setPrimaryMidiChannel(this.primaryMidiChannel);
		thisCopy.setDualInstrument(this.dualInstrument);
		thisCopy.setSecondMidiInstrument(this.secondMidiInstrument);
		thisCopy.setSecondInstrumentDelay(this.secondInstrumentDelay);
		thisCopy.setSecondInstrumentVol(this.secondInstrumentVol);
		thisCopy.setSecondInstrumentPan(this.secondInstrumentPan);
		thisCopy.setSecondaryMidiChannel(this.secondaryMidiChannel);
		thisCopy.setMuted(this.isMuted);
		thisCopy.setSolod(this.isSolod);
		thisCopy.setPrimaryInstrumentCancelEnhMode(this.primaryInstrumentCancelEnhMode);
		thisCopy.setSecondaryInstrumentCancelEnhMode(this.secondaryInstrumentCancelEnhMode);
		
		// Now the StrumParts need copying
		for (int i=0; i<this.strumparts.size(); i++) {
			StrumPart strumPart= this.strumparts.get(i);
			// Group values are set again after cloning so the copy keeps the original grouping
			// whatever StrumPart.clone carries over.
			StrumPart cstrumpart= (StrumPart)strumPart.clone();
			cstrumpart.setGroupEndRepeatCount(strumPart.getGroupEndRepeatCount());
			cstrumpart.setGroupStartPoint(strumPart.isGroupStartPoint());
			cstrumpart.setGroupExitPoint(strumPart.isGroupExitPoint());
			// Add the StrumPart
			thisCopy.addStrumPart(cstrumpart);
		}
		
		return thisCopy;
	}
	
	/**
	 * Clears velocity, delay and span overrides on every part of the track.
	 */
	public void clearOverrides() {
		this.clearVelocityOverride();
		this.clearDelayOverride();
		this.clearSpanOverride();
	}

	public void clearVelocityOverride() {
		for (int i=0; i< this.strumparts.size(); i++) {
			StrumPart strumpart= this.strumparts.get(i);
			strumpart.clearVelocityOverride();
		}
	}

	public void clearDelayOverride() {
		for (int i=0; i< this.strumparts.size(); i++) {
			StrumPart strumpart= this.strumparts.get(i);
			strumpart.clearDelayOverride();
		}		
	}

	public void clearSpanOverride() {
		for (int i=0; i< this.strumparts.size(); i++) {
			StrumPart strumpart= this.strumparts.get(i);
			strumpart.clearStrumSpanOverride();
		}		
	}

	// Moves a StrumPart one position up relative to other StrumParts
	public void movePartUp(StrumPart strumpart) {
		// Get the current position of the specified StrumPart within the associated Track
		int strumPartIndex= strumparts.indexOf(strumpart);
		
		// Get the current GroupEnds repeats values (these remain with positions in the parts list, not the parts)
		// Construct collection of all the GroupEnds repeat values in existing StrumPart ordered sequence
		ArrayList<RepeatParameters> repeatParams= new ArrayList<>(strumparts.size());
		// The part must be in the list and not first. Index -1 fails in remove, and index 0
		// inserts at -1; both throw IndexOutOfBoundsException.
		for (int i=0; i< strumparts.size(); i++ ) {
			StrumPart sp= strumparts.get(i);
			RepeatParameters rp= new RepeatParameters(sp.isGroupStartPoint(), sp.getGroupEndRepeatCount());
			repeatParams.add(rp);
		}
		
		// Remove the specified strump
		this.strumparts.remove(strumPartIndex);

		// Put the strump back in the new location
		strumparts.add(strumPartIndex - 1, strumpart);
		
		// Now re-apply the GroupEnds repeat values
		for (int i=0; i< strumparts.size(); i++ ) {
			StrumPart sp= strumparts.get(i);
			// Group start flags and end repeat counts belong to list positions, not parts.
			// Example: A,B,C with counts 0,2,0; moving C up gives A,C,B, still 0,2,0, so C now
			// carries 2 and B carries 0. The group exit point is not captured, so it moves with
			// its part.
			RepeatParameters rp= repeatParams.get(i);
			sp.setGroupStartPoint(rp.isGroupStartPoint());
			sp.setGroupEndRepeatCount(rp.getGroupEndRepeatCount());
		}
	}
	
	// Moves a StrumPart one position down relative to other StrumParts
	public void movePartDown(StrumPart strumpart) {
		// Get the current position of the specified StrumPart within the associated Track
		int strumPartIndex= strumparts.indexOf(strumpart);
		
		// Get the current GroupEnds repeats values (these remain with positions in the parts list, not the parts)
		// Construct collection of all the GroupEnds repeat values in existing StrumPart ordered sequence
		ArrayList<RepeatParameters> repeatParams= new ArrayList<>(strumparts.size());
		// The part must be in the list and not last. After removal the list holds n-1 parts, and
		// inserting at (n-1)+1 would throw.
		for (int i=0; i< strumparts.size(); i++ ) {
			StrumPart sp= strumparts.get(i);
			RepeatParameters rp= new RepeatParameters(sp.isGroupStartPoint(), sp.getGroupEndRepeatCount());
			repeatParams.add(rp);
		}
		
		// Remove the specified strump
		strumparts.remove(strumPartIndex);

		// Put the strump back in the new location
		strumparts.add(strumPartIndex + 1, strumpart);
		
		// Now re-apply the GroupEnds repeat values
		for (int i=0; i< strumparts.size(); i++ ) {
			StrumPart sp= strumparts.get(i);
			RepeatParameters rp= repeatParams.get(i);
			sp.setGroupStartPoint(rp.isGroupStartPoint());
			sp.setGroupEndRepeatCount(rp.getGroupEndRepeatCount());
		}
	}
	
	// Moves a StrumPart to the top relative to other StrumParts
	public void movePartTop(StrumPart strumpart) {
		// Get the current position of the specified StrumPart within the associated Track
		int strumPartIndex= strumparts.indexOf(strumpart);
		
		// Get the current GroupEnds repeats values
		// Construct collection of all the GroupEnds repeat values in existing StrumPart ordered sequence
		ArrayList<RepeatParameters> repeatParams= new ArrayList<>(strumparts.size());
		// The part must be in the list, since remove(-1) throws. Repeat values stay with positions
		// as in movePartUp.
		for (int i=0; i< strumparts.size(); i++ ) {
			StrumPart sp= strumparts.get(i);
			RepeatParameters rp= new RepeatParameters(sp.isGroupStartPoint(), sp.getGroupEndRepeatCount());
			repeatParams.add(rp);
		}
		
		// Remove the specified strump
		strumparts.remove(strumPartIndex);

		// Put the strump back in the new location
		strumparts.add(0, strumpart);
		
		// Now re-apply the GroupEnds repeat values
		for (int i=0; i< strumparts.size(); i++ ) {
			StrumPart sp= strumparts.get(i);
			RepeatParameters rp= repeatParams.get(i);
			sp.setGroupStartPoint(rp.isGroupStartPoint());
			sp.setGroupEndRepeatCount(rp.getGroupEndRepeatCount());
		}
	}
	
	// Moves a StrumPart to the bottom relative to other StrumParts
	public void movePartBottom(StrumPart strumpart) {
		// Get the current position of the specified StrumPart within the associated Track
		int strumPartIndex= strumparts.indexOf(strumpart);
		
		// Get the current GroupEnds repeats values
		// Construct collection of all the GroupEnds repeat values in existing StrumPart ordered sequence
		ArrayList<RepeatParameters> repeatParams= new ArrayList<>(strumparts.size());
		// The part must be in the list, since remove(-1) throws. Repeat values stay with positions
		// as in movePartUp.
		for (int i=0; i< strumparts.size(); i++ ) {
			StrumPart sp= strumparts.get(i);
			RepeatParameters rp= new RepeatParameters(sp.isGroupStartPoint(), sp.getGroupEndRepeatCount());
			repeatParams.add(rp);
		}
		
		// Remove the specified strump
		strumparts.remove(strumPartIndex);

		// Put the strump back in the new location
		strumparts.add(strumparts.size(), strumpart);
		
		// Now re-apply the GroupEnds repeat values
		for (int i=0; i< strumparts.size(); i++ ) {
			StrumPart sp= strumparts.get(i);
			RepeatParameters rp= repeatParams.get(i);
			sp.setGroupStartPoint(rp.isGroupStartPoint());
			sp.setGroupEndRepeatCount(rp.getGroupEndRepeatCount());
		}
	}
	
	/**
	 * Inserting the clone at the original's index pushes the original down one, so the copy sits
	 * directly above it. The part must be in the list. Unlike the move methods, group values are
	 * not re-applied, so each part below keeps its own.
	 */
	public StrumPart copyPartUp(StrumPart strumpart) {
		// Get the current position of the specified StrumPart within the associated Track
		int strumPartIndex= strumparts.indexOf(strumpart);
		
		// Make a copy of the strum to be copied
		StrumPart copiedStrumPart= null;
		
		try {
			// Make a copy of the StrumPart
			copiedStrumPart= (StrumPart)strumpart.clone();
		} catch (Exception e) {
			// ignore
		}
					
		// Put the copied strumpart in the new location
		strumparts.add(strumPartIndex, copiedStrumPart);
		
		return copiedStrumPart;
	}
	
	/**
	 * The copy goes directly below the original. If the original is last, index+1 equals the size,
	 * which add accepts as an append.
	 */
	public StrumPart copyPartDown(StrumPart strumpart) {
		// Get the current position of the specified StrumPart within the associated Track
		int strumPartIndex= strumparts.indexOf(strumpart);
		
		// Make a copy of the strum to be copied
		StrumPart copiedStrumPart= null;
		
		try {
			// Make a copy of the StrumPart
			copiedStrumPart= (StrumPart)strumpart.clone();
		} catch (Exception e) {
			// ignore
		}
					
		// Put the copied strumpart in the new location
		strumparts.add(strumPartIndex + 1, copiedStrumPart);
		
		return copiedStrumPart;
	}
	
	/**
	 * The copy goes first wherever the original sits.
	 */
	public StrumPart copyPartTop(StrumPart strumpart) {
		// Make a copy of the strum to be copied
		StrumPart copiedStrumPart= null;
		
		try {
			// Make a copy of the StrumPart
			copiedStrumPart= (StrumPart)strumpart.clone();
		} catch (Exception e) {
			// ignore
		}
					
		// Put the copied strumpart in the new location
		strumparts.add(0, copiedStrumPart);
		
		return copiedStrumPart;
	}
	
	public StrumPart copyPartBottom(StrumPart strumpart) {
		// Make a copy of the strum to be copied
		StrumPart copiedStrumPart= null;
		
		try {
			// Make a copy of the StrumPart
			copiedStrumPart= (StrumPart)strumpart.clone();
		} catch (Exception e) {
			// ignore
		}
					
		// Add the copied strumpart to the bottom
		strumparts.add(copiedStrumPart);
		
		return copiedStrumPart;
	}
	
	/**
	 * The new part goes directly above the given one and starts with a single element. It is typed
	 * as percussion when the primary channel is 9 (MIDI channel 10), otherwise as an instrument.
	 * The given part must be in the list, since index -1 makes add throw.
	 */
	public StrumPart addPartUp(StrumPart strumpart, String newPartName) {
		// Get the current position of the specified StrumPart within the associated Track
		int strumPartIndex= strumparts.indexOf(strumpart);
		
		// Make the new StrumPart
		StrumPart newStrumPart= (getPrimaryMidiChannel() == 9) 
				? new StrumPart("", newPartName, StrumPart.IS_PERCUSSION) // Drum track 10		
				: new StrumPart("", newPartName, StrumPart.IS_INSTRUMENT); // Melodic track							
		StrumElement ns= new StrumElement(4, 0, 0);
		newStrumPart.addStrumElement(ns);
					
		// Put the strumpart in the new location
		strumparts.add(strumPartIndex, newStrumPart);
		
		return newStrumPart;
	}
	
	/**
	 * The new part goes directly below the given one, appended when that part is last. A part not
	 * in the list gives index -1, so the new part goes first.
	 */
	public StrumPart addPartDown(StrumPart strumpart, String newPartName) {
		// Get the current position of the specified StrumPart within the associated Track
		int strumPartIndex= strumparts.indexOf(strumpart);
		
		// Make the new StrumPart
		StrumPart newStrumPart= (getPrimaryMidiChannel() == 9) 
				? new StrumPart("", newPartName, StrumPart.IS_PERCUSSION) // Drum track 10		
				: new StrumPart("", newPartName, StrumPart.IS_INSTRUMENT); // Melodic track							
		StrumElement ns= new StrumElement(4, 0, 0);
		newStrumPart.addStrumElement(ns);
					
		// Put the strumpart in the new location (if the new part is to go at the bottom need to use add)
		if (strumPartIndex + 1 >= strumparts.size())
			strumparts.add(newStrumPart);
		else
			strumparts.add(strumPartIndex + 1, newStrumPart);
		
		return newStrumPart;
	}
	
	/* ______Accessors_______________________________ */
	
	public ArrayList<StrumPart> getStrumparts() {
		// Returns the live list, not a copy, so callers editing it edit this track.
		return strumparts;
	}

	public void setStrumparts(ArrayList<StrumPart> strumparts) {
		// Stores the caller's list itself, so later changes to that list show up in this track.
		this.strumparts = strumparts;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPan() {
		return pan;
	}

	public void setPan(int pan) {
		this.pan = pan;
	}

	public int getVol() {
		return vol;
	}

	public void setVol(int vol) {
		this.vol = vol;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public int getMidiInstrument() {
		return midiInstrument;
	}

	public void setMidiInstrument(int midiInstrument) {
		this.midiInstrument = midiInstrument;
	}

	public int getPrimaryMidiChannel() {
		return primaryMidiChannel;
	}

	public int getSecondaryMidiChannel() {
		return secondaryMidiChannel;
	}

	public void setSecondaryMidiChannel(int secondaryMidiChannel) {
		this.secondaryMidiChannel = secondaryMidiChannel;
	}

	public boolean isMuted() {
		return isMuted;
	}

	public void setMuted(boolean isMuted) {
		this.isMuted = isMuted;
	}

	public boolean isSolod() {
		return isSolod;
	}

	public void setSolod(boolean isSolod) {
		this.isSolod = isSolod;
	}

	public boolean isDualInstrument() {
		return dualInstrument;
	}

	public void setDualInstrument(boolean dualInstrument) {
		this.dualInstrument = dualInstrument;
	}

	public int getSecondMidiInstrument() {
		return secondMidiInstrument;
	}

	public void setSecondMidiInstrument(int secondMidiInstrument) {
		this.secondMidiInstrument = secondMidiInstrument;
	}

	public int getSecondInstrumentDelay() {
		return secondInstrumentDelay;
	}

	public void setSecondInstrumentDelay(int secondInstrumentDelay) {
		this.secondInstrumentDelay = secondInstrumentDelay;
	}

	public int getSecondInstrumentVol() {
		return secondInstrumentVol;
	}

	public void setSecondInstrumentVol(int secondInstrumentVol) {
		this.secondInstrumentVol = secondInstrumentVol;
	}

	public int getSecondInstrumentPan() {
		return secondInstrumentPan;
	}

	public void setSecondInstrumentPan(int secondInstrumentPan) {
		this.secondInstrumentPan = secondInstrumentPan;
	}

	public boolean isPrimaryInstrumentCancelEnhMode() {
		return primaryInstrumentCancelEnhMode;
	}

	public void setPrimaryInstrumentCancelEnhMode(boolean primaryInstrumentCancelEnhMode) {
		this.primaryInstrumentCancelEnhMode = primaryInstrumentCancelEnhMode;
	}

	public boolean isSecondaryInstrumentCancelEnhMode() {
		return secondaryInstrumentCancelEnhMode;
	}

	public void setSecondaryInstrumentCancelEnhMode(boolean secondaryInstrumentCancelEnhMode) {
		this.secondaryInstrumentCancelEnhMode = secondaryInstrumentCancelEnhMode;
	}

}
