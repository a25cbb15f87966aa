package uk.co.mivavan.music.strumpypro;

import java.util.ArrayList;

/**
 * 
 * This class models a group of phrases which are in turn repeated according to the
 * setting on each phrases 'repcount' or repetition count setting.
 * 
 * The underlying phrases are modeled as a list of StrumPart entities. 
 * 
 * The repeat count of a group phrases referenced by an entity of this type
 * relates to the number of times the group of phrases is repeated.
 * 
 * 
 *
 */
public class PhraseRepeatGroup {

	/**
	 * The number of extra passes over the group beyond the first. Every loop below runs
	 * repeatCount + 1 times, so 0 means play once.
	 */
	private int repeatCount = 0;
	
	private ArrayList <StrumPart> strumParts = new ArrayList<StrumPart>();
	
	/**
	 * Instantiate a phrase repeat group object with no component phrases
	 */
	
	public PhraseRepeatGroup(){
	}
	
	/**
	 * Add a strum part object to the strum parts list
	 * 
	 * @param strumPart
	 */
	public void addPart(StrumPart strumPart){
		this.strumParts.add(strumPart);
	}	
	
	/**
	 * Generate the trackevents required to reproduce the component phrases and return
	 * the tick position in the parent track for the next strum part object referenced
	 * by the strum parts list
	 * 
	 * @param parentTrack The parent track object on which the trackevents representing this group should be added
	 * @param tickPosition The tick position at which the first event defining this strum part's strum elements
	 * should be added. 
	 * @param midiChannel The midi channel that this group should 'play' on.
	 * @param timebase The number of ticks in a quarter note
	 * @param includeOctave Whether each strummed note is doubled an octave higher
	 * @param volume The volume (0 - 127) the velocities are scaled by
	 * @return The tick position at which we should place the next track event for the next strum part object in the list
	 */
	
	public int generateTrackEvents(Track parentTrack, 
			int tickPosition, int midiChannel, int timebase,
			boolean includeOctave, int volume) throws Exception {
		
		StrumPart currentPart = null;

		// Here we iterate through our group of strum parts and add our required events
		// accordingly.
		
		for (int klp = 0; klp < this.repeatCount + 1; klp ++) { // This to ensure we are doing the renders plus the original
			for (int klx = 0; klx < this.strumParts.size(); klx ++){
				// Each part returns the tick where it ends, and that becomes the start of the next
				// part, so parts are laid end to end.
				currentPart = this.strumParts.get(klx);
				
				// Generate track events for the group of phrases once
				
				tickPosition = currentPart.generateTrackEvents(parentTrack,
						tickPosition, midiChannel, timebase, 
						includeOctave, volume);
				
				// On the final pass, output stops after the exit-point part. For parts A, B(exit),
				// C with repeatCount 1, the order is A B C A B.
				if (currentPart.isGroupExitPoint() && klp == this.repeatCount){
					return tickPosition;
				}	
			}
			
			if (currentPart.isGroupExitPoint() && klp == this.repeatCount){
				return tickPosition;
			}					
		}
		
		return tickPosition;
	}

	/**
	 * Return the a strum parts list object populated with propagated instances of the
	 * strum part objects which extend the group defined by this object.
	 * 
	 * A ‘propagated’ strum parts list is used to render the UI for strum parts which repeat
	 * 
	 * 
	 * @return list object of strum part objects
	 */
	
	public ArrayList <StrumPart> getPropagatedStrumParts(){
		
		StrumPart currentPart = null;
		ArrayList <StrumPart> sparts = new ArrayList<StrumPart>(20);
		// Each part is added getRepeatCount() times as the same object reference, not as copies.
		for (int klp = 0; klp < this.repeatCount + 1; klp ++) { // This to ensure we are doing the renders plus the original
			for (int klx = 0; klx < this.strumParts.size(); klx ++){
				currentPart = this.strumParts.get(klx);
				
				// Generate track events for the group of phrases the
				// number of reps requested
				
				for (int klk = 0; klk < currentPart.getRepeatCount(); klk++){
					sparts.add(currentPart);
				}
				
				if (currentPart.isGroupExitPoint() && klp == this.repeatCount){
					break;
				}			
			}
			
			if (currentPart.isGroupExitPoint() && klp == this.repeatCount){
				break;
			}					
		}

		return sparts;
	}
	
	
	/**
	 * Return the a phrase repeat group part list object populated with propagated instances of the
	 * strum part objects which extend the group defined by this object.
	 * 
	 * A ‘propagated’ strum parts list is used to render the UI for strum parts which repeat
	 * 
	 * To make things easier, we use the PhraseRepeatGroupPart object to model our flattened collection
	 * and make state available about repeats within repeats to the adapter that accesses this.
	 * 
	 * @return list object of strum part objects
	 */
			
	
		public ArrayList <PhraseRepeatGroupPart> getFlattenedStrumParts(){
		/**
		 * 
		 * We use two levels of iteration here, the outer level handling repeats 
		 * of the phrase block defined by the start and exit point.
		 * 
		 * The inner iteration is required to handle any flags set on a phrase to indicate
		 * that it should be repeated. This will require an iteration loop for the 
		 * number of repeats set for that phrase
		 */

			StrumPart currentPart = null;
			ArrayList <PhraseRepeatGroupPart> spartsState = new ArrayList<PhraseRepeatGroupPart>(20);

			// Each flattened entry records both its block pass (klp) and its phrase repetition
			// (klk), so the adapter can tell repeats within repeats apart.
			for (int klp = 0; klp < this.repeatCount + 1; klp ++) { // This to ensure we are doing the renders plus the original
				for (int klx = 0; klx < this.strumParts.size(); klx ++){
					currentPart = this.strumParts.get(klx);
					for (int klk = 0; klk < currentPart.getRepeatCount(); klk++){
					
					PhraseRepeatGroupPart prgp = new PhraseRepeatGroupPart(currentPart);
					
					// Initialise the added fields for this current part
						prgp.setPhraseBlockRepeatCount(this.repeatCount); // The number of times our repeating block is repeated excluding the original
						prgp.setPhraseBlockRepeatIndex(klp);
						prgp.setPhraseRepeatCount(currentPart.getRepeatCount());
						prgp.setPhraseRepeatIndex(klk);
						
						// Block membership is set only when the block repeats at least once. With
						// a block count of 0, the repeated-block flag keeps its default of false.
						if (this.repeatCount > 0){
							// This part is definitely a member of a phrase block as it has been specified to repeat at least once.						
							prgp.setPhraseBlockMember(true);
							prgp.setPhraseBlockRepeatIndex(klp);
							if (klp != 0){
								// This is a repeat set of phrase block members - ie not the first iteration
								prgp.setRepeatedPhraseBlockMember(true);
							}
							else {
								// This is not a repeat set of phrase block members - ie the first iteration
								prgp.setRepeatedPhraseBlockMember(false);
							}
							
						}
						else {
							// Not a phrase block member, so not a repeated phrase block member
							prgp.setPhraseBlockMember(false);
						}

						// Only the first copy of a phrase (klk 0) is treated as the original.
						if (klk > 0){
							// This is a repeated phrase member as it is not the first part - the iteration is greater than zero
							prgp.setRepeatedPhraseMember(true);
						}
						else {
							// This is not a repeated phrase member
							prgp.setRepeatedPhraseMember(false);
						}
						spartsState.add(prgp);
					}
					
					
					// On the final pass, all copies of the exit part are added before stopping.
					if (currentPart.isGroupExitPoint() && klp == this.repeatCount){
						break;
					}	
					
				}
				
				// klp equals repeatCount only on the final pass, so this break ends the outer loop
				// as well.
				if (currentPart.isGroupExitPoint() && klp == this.repeatCount){
					break;
				}	
				
			}
			
			return spartsState;			
	}
	
	/**
	 * Return a long value indicating the duration of the group of phrases
	 * 
	 * @param ticksPerQuarter
	 * @return
	 */
	
	public long getDurationInTicks(int ticksPerQuarter){
		
		long totalDuration = 0;
		long repDuration = 0;
		StrumPart currentPart = null;
		
		for (int klp = 0; klp < this.repeatCount + 1; klp ++) { // This to ensure we are doing the renders plus the original
			for (int klx = 0; klx < this.strumParts.size(); klx ++){
				currentPart = this.strumParts.get(klx);
				// A part's duration counts once per phrase repetition. For A 960 x 2, B(exit) 480
				// x 1, C 480 x 1 and repeatCount 1: pass 0 gives 2880, pass 1 gives 2400, total
				// 5280.
				repDuration = currentPart.getDurationInTicks(ticksPerQuarter) * currentPart.getRepeatCount();
				totalDuration = totalDuration + repDuration;
				if (currentPart.isGroupExitPoint() && klp == this.repeatCount){
					break;
				}					
			}
			
			if (currentPart.isGroupExitPoint() && klp == this.repeatCount){
				break;
			}					
		}
		
		return totalDuration;
	}
	
	/**
	 * @return the repeatCount
	 */
	public int getRepeatCount() {
		return repeatCount;
	}

	/**
	 * @param repeatCount the repeatCount to set
	 */
	public void setRepeatCount(int repeatCount) {
		// No range check is made. A negative count means zero passes, so every method returns
		// empty results or the starting tick.
		this.repeatCount = repeatCount;
	}
	
}
