package uk.co.mivavan.music.strumpypro;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This class provides access to both a storage location for 'user' strum patterns
 * which we can save and a location for standard patterns which ship with 'Strumpy'.
 *
 *
 */
public class PatternRepository {

	/**
	 * Any repositoryType other than USER_PATTERNS takes the standard-pattern branch in every
	 * method, so only 0 selects user patterns.
	 */
	public static final int USER_PATTERNS = 0;
	public static final int STRUMPY_PATTERNS = 1;

	private String userRepositoryLocation = null;
	private String strumpyRepositoryLocation = null;

	private File userRepositoryFile = null;
	private File strumpyRepositoryFile = null;

	/**
	 * Each index maps a pattern name (the file name up to its last dot) to its file. The capacity
	 * of 20 is only a starting size.
	 */
	private Hashtable <String, File> userRepositoryIndex = new Hashtable <String, File> (20);
	private Hashtable <String, File> strumpyRepositoryIndex = new Hashtable <String, File> (20);


	/**
	 *
	 * Instantiate a pattern repository object with the location of the user and strumpy
	 * repositories passed as strings.
	 *
	 * @param userRepositoryLocation
	 * @param strumpyRepositoryLocation
	 */

	public PatternRepository(String userRepositoryLocation,
						String strumpyRepositoryLocation
						){
		this.userRepositoryLocation = userRepositoryLocation;
		userRepositoryFile = new File(userRepositoryLocation);
		// The user directory is created up front so that the listing below has a directory to
		// read. The standard directory is never created.
		if (!userRepositoryFile.exists()) {userRepositoryFile.mkdir();}
		strumpyRepositoryFile = new File(strumpyRepositoryLocation);

		// Now we need to populate our index of user patterns;

		File [] fl = this.userRepositoryFile.listFiles();

		// TODO File objects allow us to get detailed attributes of files and directories
		// should we use these?
		for (int klp = 0; klp < fl.length; klp++){
			// The key drops everything from the last dot, so "Folk.xml" is indexed as "Folk". Two
			// files with the same base name share one key, and the one listed later replaces the
			// other. Listing order is not fixed.
			userRepositoryIndex.put(fl[klp].getName().substring(0, fl[klp].getName().lastIndexOf(".")), fl[klp]);
		}

		// Now we need to populate our index of standard (Strumpy) patterns

		fl = this.strumpyRepositoryFile.listFiles();

		// TODO File objects allow us to get detailed attributes of files and directories
		// should we use these?
		for (int klp = 0; klp < fl.length; klp++){
			// Same naming rule as the user index. Standard patterns are read from whatever the
			// directory holds at construction time.
			strumpyRepositoryIndex.put(fl[klp].getName().substring(0, fl[klp].getName().lastIndexOf(".")), fl[klp]);
		}
	}


	/**
	 *
	 * Tell us if the repository exists
	 *
	 * @return
	 */

	public boolean exists(){
		// Only the user directory is checked. The standard directory plays no part in this answer.
		if (userRepositoryFile.exists()){return true;}
		else {return false;}
	}


	/**
	 * Create the repository if not already created
	 */


	public void create(){
		if (!userRepositoryFile.exists()){userRepositoryFile.mkdir();}
	}

	/**
	 * Delete a single pattern from the repository
	 */

	public boolean delete(String patternName,
						int repositoryType
				) throws Exception {

		File toDeleteFile = null;
		boolean success = false;

		// An unknown name throws rather than returning false. The index entry is removed only when
		// the file was actually deleted, so a failed delete leaves the name listed and returns
		// false.
		if (repositoryType == PatternRepository.USER_PATTERNS){
			toDeleteFile = this.userRepositoryIndex.get(patternName);
			if (toDeleteFile == null) {
				throw new Exception("User pattern " + patternName + " not found");
			}
			success = toDeleteFile.delete();
			if (success) {this.userRepositoryIndex.remove(patternName);}
		}
		else {
			toDeleteFile = this.strumpyRepositoryIndex.get(patternName);
			if (toDeleteFile == null) {
				throw new Exception("Strumpy pattern " + patternName + " not found");
			}
			success = toDeleteFile.delete();
			if (success) {this.strumpyRepositoryIndex.remove(patternName);}
		}

		return success;
	}

	/**
	 * Dump all patterns from the repository
	 */

	public boolean deleteAll(int repositoryType) throws Exception {

		boolean success = true;
		Enumeration elements = null;

		// Here we get a list of all of the patterns in the repository.
		// We then go through each one - getting the associated File for
		// that pattern name and deleting it from the file system.
		// If all deletions are successful, we return 'true' to indicate
		// that the delete operation was successful for all files.

		if (repositoryType == PatternRepository.USER_PATTERNS){
			// Hashtable key enumerations are not fail-fast, so delete() can remove entries while
			// this enumeration is still in use.
			elements = userRepositoryIndex.keys();
		}
		else {
			elements = strumpyRepositoryIndex.keys();
		}

		// Stops at the first failed deletion, and files already deleted stay deleted. An empty
		// repository returns true.
		while (elements.hasMoreElements()){
			success = this.delete((String)elements.nextElement(), repositoryType);
			if (!success) {break;}
		}

		return success;
	}


	/**
	 *
	* Tell us if pattern exists (allows for us to enable or disable save commands on the UI)
	*
	* @param patternName
	* @return
	*/

	public boolean patternExists(String patternName){

		// Only user patterns are consulted. A name that exists only among the standard patterns
		// reports false.
		if (this.userRepositoryIndex.get(patternName) == null){
			return false;
		}
		else {return true;}
	}


	public void storeUserPattern(StrumPart strumPart, String patternName, String patternDescription) throws Exception {

		// To keep things simple, we create a StrumpyHandler object, add the
		// StrumPart object referenced by 'strumPart' to it and the write it out
		// to the user pattern directory using the pattern name passed in.
		// 
		StrumpyHandler sh = new StrumpyHandler();

		// Set the default values for the pattern handler and pattern itself which
		// we will anyway replace each time we load a pattern into Strumpy Pro.

		sh.setCurrentMidiDeviceName("Microsoft MIDI Mapper");
		// These handler settings are written into every saved user pattern file, whatever the
		// caller's current settings are.
		sh.setMidiResolution(960);
		sh.setCurrentMidiChannel(1);
		sh.setTempo(90);
		sh.setMidiInstrument(26);
		sh.setAsTwelveString(false);

		StrumPart insPattern = null;

		// We create a StrumPart object for our pattern and add this to a pattern handler
		// which we subsequently persist to file system. When loading a user pattern we
		// extract the StrumPart object and replace anything in Strumpy Pro with it.

		try {
			// The resets below are made on the clone, so the caller's strumPart keeps its own
			// chord and repeat settings.
			insPattern = (StrumPart) strumPart.clone();
		}
		catch (Exception e){

		}

		// Reset the chord and repetition settings of the copy to default values

		insPattern.setChordRoot("C");
		// The stored copy is normalised to a single C major note, root position, octave 3, played
		// once.
		insPattern.setChordType(ChordType.MAJOR);
		insPattern.setInversion(0);
		insPattern.setNoteCount(1);
		insPattern.setOctave(3);
		insPattern.setRepeatCount(1);

		// Default chord notes are reset to C3

		ArrayList <String> defNotes = new ArrayList<String>();
		defNotes.add("C3");
		insPattern.setNormalizedChordNotes(defNotes);

		// We now handcraft a pattern track consisting of one strummpart, add it to the handler and
		// persist it to the local file system.

		StrumpyTrack tr = new StrumpyTrack("User Pattern Track");
		tr.setPrimaryMidiChannel(0);
		tr.setSecondaryMidiChannel(1);
		sh.addTrack(tr);
		tr.addStrumPart(insPattern);
		// The user directory is recreated if it has been removed since construction.
		if (!exists()){
			create();
		}
		// The ".xml" suffix lets the constructor strip back to patternName. The index is not
		// updated here, so the new name appears in patternExists and getPatternNames only after a
		// new repository is constructed.
		sh.writeConfigFile(new File(this.userRepositoryFile, "/" + patternName + ".xml"), patternDescription);
	}


	/**
	 *
	 * Return the first StrumPart object refenced by a pattern handler object constructed
	 * from the pattern name and type passed in.
	 *
	 * @param patternName
	 * @param repositoryType
	 * @return
	 */


	public StrumPart getPatternPart(String patternName, int repositoryType){

		StrumPart sp = null;
		StrumpyHandler sh = null;

		if (repositoryType == PatternRepository.USER_PATTERNS){
			sh = this.getUserPattern(patternName);
		}
		else {
			sh = this.getStandardPattern(patternName);
		}

		// Precondition: patternName must be indexed in the chosen repository, because the lookup
		// returns null otherwise. Only the handler's first strum part is returned.
		sp = sh.getStrumParts().get(0);
		return sp;
	}

	/**
	 *
	 * Return the pattern handler object constructed from the pattern name
	 * and type passed in.
	 *
	 * @param patternName
	 * @param repositoryType
	 * @return
	 */


	public StrumpyHandler getPatternHandler(String patternName, int repositoryType){

		StrumpyHandler sh = null;

		if (repositoryType == PatternRepository.USER_PATTERNS){
			sh = this.getUserPattern(patternName);
		}
		else {
			sh = this.getStandardPattern(patternName);
		}

		return sh;
	}

	/**
	 *
	 * @param patternName
	 * @param repositoryType
	 * @return
	 */

	public StrumElement[] getPatternElements(String patternName, int repositoryType){

		StrumElement[] se = null;
		StrumpyHandler sh = null;

		// We access the first track constituting the pattern

		if (repositoryType == PatternRepository.USER_PATTERNS){
			sh = this.getUserPattern(patternName);
		}
		else {
			sh = this.getStandardPattern(patternName);
		}

		ArrayList strumParts = null;

		// A handler with no tracks holds its parts directly (the older layout). Otherwise only the
		// first track is used.
		if (sh.getTrackCount() == 0){
			strumParts = sh.getStrumParts(); // 'legacy' support
		}
		else {
			StrumpyTrack track = sh.getTrackAtIndex(0);
			strumParts = track.getStrumparts();
		}

		// We get all of the component strumelements from the first
		// strumpart constituting the requested pattern

		se = new StrumElement[((StrumPart)strumParts.get(0)).getStrumElements().size()];
		// The array is sized to the element list, so toArray fills it in place. Only the first
		// part's elements are returned.
		se = ((StrumPart)strumParts.get(0)).getStrumElements().toArray(se);

		return se;
	}


	/**
	 *
	* This function allows us to get the names of patterns available in a repository
	*
	* @return An array List comprising a String corresponding to each pattern name
	*/


	public String [] getPatternNames(int repositoryType){

		Set keys = null;

		if (repositoryType == PatternRepository.USER_PATTERNS){
			keys = this.userRepositoryIndex.keySet();
		}
		else {
			keys = this.strumpyRepositoryIndex.keySet();
		}

		// Iterate through the names and add them to our array returning
		// it when done

		Iterator keysIter = keys.iterator();
		ArrayList <String> patternList = new ArrayList<String>(20);

		while (keysIter.hasNext()){
			patternList.add((String)keysIter.next());
		}

		// Names are sorted in natural String order, which is case-sensitive: "Zed" sorts before
		// "alpha".
		Collections.sort(patternList);
		String pl[] = new String [patternList.size()];
		pl = patternList.toArray(pl);
		return pl;
	}


	/**
	 *
	* Load a standard pattern into a StrumpyHandler object
	*
	* @param patternName
	* @return
	*/

	public StrumpyHandler getStandardPattern(String patternName){

		// An unknown name returns null. A load failure is only printed, and the partly loaded
		// handler is still returned, so null does not signal a bad file.
		File fl = this.strumpyRepositoryIndex.get(patternName);
		StrumpyHandler patternHandler = new StrumpyHandler();

		// Check we found a pattern file - if we don't, we return a null object

		if (fl != null){
			try {
				patternHandler.loadConfigFile(fl);
			}
			catch (Exception e){
				System.out.println("Failed to load standard pattern template. " + e);
			}
		}
		else {
			patternHandler = null;
		}

		return patternHandler;
	}

	/**
	 *
	* Load a user pattern template into a StrumpyHandler object
	*
	* @param patternName
	* @return
	*/



	public StrumpyHandler getUserPattern(String patternName){

		// Same rules as getStandardPattern: null for an unknown name, and a handler is still
		// returned after a printed load failure.
		File fl = this.userRepositoryIndex.get(patternName);
		StrumpyHandler patternHandler = new StrumpyHandler();

		// Check we found a pattern file - if we don't, we return a null object

		if (fl != null){
			try {
				patternHandler.loadConfigFile(fl);
			}
			catch (Exception e){
				System.out.println("Failed to load user pattern template. " + e);
			}
		}
		else {
			patternHandler = null;
		}

		return patternHandler;
	}

}
