package uk.co.mivavan.music.strumpypro;

/**
 * 
 * This model class facilitates access to a set of strings
 * which we can use to facilitate the user specifying pitch
 * bend override on a phrase.
 * 
 * 
 *
 */
public class PitchBendModel {

	/**
	 * Holds the caller's array itself, so later changes to that array show up in the model.
	 */
	private String[] values;
	
	/**
	 * 
	 * This constructor instantiates the model with the set of
	 * pitch bend values passed in.
	 * 
	 * 
	 */
	public PitchBendModel(String[] pitchBendStrings){

		// We cache the pitch bend strings being passed in
		// and set them into our local instance variable
		// ready for access from our external value/index
		// routines.
		
		values = pitchBendStrings;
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
		// Exact match, and the first match wins when values repeat. Returns -1 when nothing
		// matches.
		for (int klp = 0; klp < this.values.length; klp++){
			if (this.values[klp].equals(val)){
				return klp;
		}
	}		
		return -1;
	}
	
	/**
	 * Given an index to the set of values, returns the String value
	 * at that index.
	 * 
	 * 
	 * @param index
	 * @return
	 */

	
	public String getAsString(int index){
		// The index must lie between 0 and length - 1. The -1 returned by getIndex is not a valid
		// argument here.
		return this.values[index];
	}
	
	/**
	 * Return the set of values as string objects
	 * 
	 * @return
	 */
	
	public String[] getValues(){
		return this.values;
	}
	
}
