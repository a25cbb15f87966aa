package uk.co.mivavan.music.strumpypro;

/**
 * 
 * This model class provides enumerated access to a set of strings
 * which we can use to facilitate the user specifying a total number of
 * repetitions for a group of phrases extending from a phrase specified as
 * a 'group start point' to one specified as a 'group exit point'.
 * 
 *
 */
public class PhraseGroupRepeatCountModel {

	// We use this constant to define how large (in values) our phrase grouping
	// repetition count model will be.

	public static int PHRASE_REPEAT_COUNT_MAXIMUM = 50;
	
	// Holder for the strings which contain a total number of repetitions for a
	// group of phrases
	
	private String[] values = null;
	
	/**
	 * 
	 * This default constructor instantiates the set of
	 * repetition counts for groups of phrases
	 * 
	 * 
	 */
	public PhraseGroupRepeatCountModel(){
		// Index i holds the text of i + 1, so index 0 is "1" and index 49 is "50". Changing
		// PHRASE_REPEAT_COUNT_MAXIMUM does not resize models that already exist.
		values = new String [PHRASE_REPEAT_COUNT_MAXIMUM];
		for (int klp = 0; klp < values.length; klp ++){
			values[klp] = new String("" + (klp + 1));
		}
	}

	/**
	 * Given a value, returns the index of the value if there is a match.
	 * If a match is not found, then -1 is returned.
	 * 
	 * 
	 * @param val
	 * @return
	 */
	
	public int getIndex(String val){
		// Exact string match only: "0", "51" and "05" all return -1.
		for (int klp = 0; klp < this.values.length; klp++){
			if (this.values[klp].equals(val)){
				return klp;
		}
	}		
		return -1;
	}	
	
	
	/**
	 * Return the set of values as string objects
	 * 
	 * @return
	 */

	
	public String[] getValues(){
		// The internal array is returned, so a caller that edits it changes the model.
		return this.values;
	}
	
}
