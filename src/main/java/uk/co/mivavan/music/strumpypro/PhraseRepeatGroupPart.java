package uk.co.mivavan.music.strumpypro;

/**
 * 
 * This class wraps a StrumPart object adding context to represent the repeating
 * phrase (or phrase block) to which the underlying phrase belongs.
 * 
 * For a phrase block, the repetition count counts the number of additional
 * repetitions which are to be added to the (converted) track event set
 * 
 * For a phrase, the repetition count counts the number of times the phrase
 * (in that specific case) should be included or 'repeated' in the track's
 * individual track event sequence, including the original phrase in that count.
 * 
 * 
 * We explicitly identify whether a phrase is a member of a repeated block or not.
 * The isRepeatedPhraseBlockMember specifies whether the additional instances of the
 * phrase (beyond the first) is part of a repeated block.
 * 
 * This handles the case where we have single phrases in a repeating block
 * repeating or 'repeats with repeats'
 * 
 * 
 * 
 * 
 *
 */

public class PhraseRepeatGroupPart {

	// Our underlying strum part object.
	
	private StrumPart part;
	
	// Specify whether this phrase is marked a as a repeated phrase member
	// for its parent block
	
	private boolean isRepeatedPhraseMember = false;
	
	// Specify whether this phrase is a marked as member of a repeated block

	// TODO Currently the use of the words block and group are being muddled
	
	private boolean isPhraseBlockMember = false;
	
	// Specify whether this phrase is marked a as a repeated block phrase
	// for its parent block
	
	private boolean isRepeatedPhraseBlockMember = false;
	
	// The total number of repeats to be applied in total for a given phrase
	// in a repeating block as part of a block repeat 
	
	private int phraseRepeatCount = 0;

	// The 'zero based' repetition for a given phrase
	
	private int phraseRepeatIndex = 0;
	
	// The total number of repeats to be applied in total for a given block
	
	private int phraseBlockRepeatCount = 0;
	
	// The 'zero based' repetition of the block to which this phrase belongs
	
		private int phraseBlockRepeatIndex = 0;
	
	/**
	 * 
	 * 
	 * Constructor with the underlying strum part object
	 * 
	 * @param strumPart
	 */
	public PhraseRepeatGroupPart(StrumPart strumPart){
		// Holds the reference passed in, so later changes to the strum part show through this
		// wrapper.
		this.part = strumPart;
	}

	/**
	 * @return the part
	 */
	public StrumPart getPart() {
		return part;
	}

	/**
	 * @return the phraseBlockRepeatCount
	 */
	public int getPhraseBlockRepeatCount() {
		return phraseBlockRepeatCount;
	}

	/**
	 * @return the phraseBlockRepeatIndex
	 */
	public int getPhraseBlockRepeatIndex() {
		return phraseBlockRepeatIndex;
	}

	/**
	 * @return the phraseRepeatCount
	 */
	public int getPhraseRepeatCount() {
		return phraseRepeatCount;
	}


	/**
	 * @return the phraseRepeatIndex
	 */
	public int getPhraseRepeatIndex() {
		return phraseRepeatIndex;
	}


	/**
	 * Defaults to false. PhraseRepeatGroup sets it true only when its block repeats at least once.
	 */
	public boolean isPhraseBlockMember(){
		return this.isPhraseBlockMember;
	}


	/**
	 * @return the isRepeatedPhraseBlockMember
	 */
	public boolean isRepeatedPhraseBlockMember() {
		return isRepeatedPhraseBlockMember;
	}

	/**
	 * @return the isRepeatedPhraseMember
	 */
	public boolean isRepeatedPhraseMember() {
		return isRepeatedPhraseMember;
	}


	
	/**
	 * @param phraseBlockMember the phraseBlockMember to set
	 */
	public void setPhraseBlockMember(boolean phraseBlockMember) {
		this.isPhraseBlockMember = phraseBlockMember;
	}
	/**
	 * Counts extra block passes excluding the original, so block indexes run from 0 up to and
	 * including this count.
	 */
	public void setPhraseBlockRepeatCount(int repeatCount){
		this.phraseBlockRepeatCount = repeatCount;
	}
	
	public void setPhraseBlockRepeatIndex(int repeatIndex){
		this.phraseBlockRepeatIndex = repeatIndex;
	}
	
	/**
	 * Counts phrase copies including the original, so phrase indexes run from 0 to this count
	 * minus 1.
	 */
	public void setPhraseRepeatCount(int repeatCount){
		this.phraseRepeatCount = repeatCount;
	}
	
	public void setPhraseRepeatIndex(int repeatIndex){
		this.phraseRepeatIndex = repeatIndex;
	}
	
	/**
	 * @param isRepeatedPhraseBlockMember the isRepeatedPhraseBlockMember to set
	 */
	public void setRepeatedPhraseBlockMember(boolean isRepeatedPhraseBlockMember) {
		// Only meaningful for block members. Entries from a block that does not repeat keep false.
		this.isRepeatedPhraseBlockMember = isRepeatedPhraseBlockMember;
	}

	/**
	 * @param isRepeatedPhraseMember the isRepeatedPhraseMember to set
	 */
	public void setRepeatedPhraseMember(boolean isRepeatedPhraseMember) {
		this.isRepeatedPhraseMember = isRepeatedPhraseMember;
	}
}
