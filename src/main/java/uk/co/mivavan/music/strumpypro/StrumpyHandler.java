/*
 * Holds a song as a list of tracks, each with its strum phrases, and moves it between three forms:
 * the XML config file, a nibble-swapped copy prefixed with a SHA-1 digest, and a MIDI file.
 * loadConfigFile fills trackList through a SAX handler that uses the st field as the track being
 * built, and writeConfigFile emits the same element names in the same nesting. saveAsMidiFile
 * walks solo or unmuted tracks, groups their phrases with buildRepeatGroups and hands event
 * generation to the group and phrase objects. The sync, fill and flattening methods reuse that
 * grouping to measure tracks in ticks and milliseconds, and currentTrack is an index into
 * trackList that the add and remove methods adjust.
 */
package uk.co.mivavan.music.strumpypro;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements Parcelable so the song state can be passed between Android components; only the
 * fields written in writeToParcel make that trip, and every other field starts from its
 * initializer when the private Parcel constructor runs.
 */
public class StrumpyHandler implements Parcelable
{
    /* Main component model lists */
	  ArrayList<StrumpyTrack> trackList = new ArrayList<StrumpyTrack>(1);	
    /**
     * Phrase list used when a config file has no Track elements, in which case loadConfigFile
     * wraps it in a single default track. After a load the field is reassigned to a track's own
     * list, so addStrumPart and removeStrumPart act on that list.
     */
    ArrayList<StrumPart> strumParts = new ArrayList<StrumPart>(15);
 
    /* Combo Models To support GUI*/
    private ChordTypeModel ctm = new ChordTypeModel();
    /**
     * These models translate between the strings stored in the config file and the values kept on
     * phrases and elements: stm for strum technique, sdum for duration, trpm for the triplet flag
     * and svd for velocity distribution, with ctm doing the same for chord type.
     */
    private StrumTechniqueModel stm = new StrumTechniqueModel();
    private StrumDurationModel sdum = new StrumDurationModel();
    private TripletModel trpm = new TripletModel();
    private StrumVelDistModel svd = new StrumVelDistModel();
    /**
     * tempoModel and generalMidiModel are only handed out through their getters.
     */
    private TempoModel tempoModel = new TempoModel();
    private GeneralMidiModel generalMidiModel = new GeneralMidiModel(); 
    /**
     * Read from TwelveStringMode on load, written back on save and carried through the parcel; no
     * other method here reads it.
     */
    private boolean asTwelveString = false; 
       
    /* Config File XML Keys */   
    final String docname = new String("StrummerConfig");
    /**
     * Element names for the config file. The loader compares them with equalsIgnoreCase, so their
     * case on disk does not matter, while the writer emits them exactly as spelled here.
     */
    final String partElementName = new String("StrumPart");
    final String partName = new String("Name");
    final String chordRoot = new String("ChordRoot");
    final String chordType = new String("ChordType");
    final String ElmNameOctave = new String("Octave");
    final String ElmNameNoteCount = new String("NoteCount");
    final String ElmNameInversion = new String("Inversion");
    final String ElmNameNoteSequence = new String("NoteSequence");
    final String ElmNameNoteDuration = new String("NoteDuration");
    final String ElmNameNoteIsTriplet = new String("NoteIsTriplet");
    final String ElmNameDotCount = new String("DotCount");
    final String ElmNameTechnique = new String("StrumTechnique");
    final String ElmNameStrumElement = new String("StrumElement"); 
    final String ElmNameMinStrumDelay = new String("MinimumStrumDelayPercent");
    final String ElmNameMaxStrumDelay = new String("MaximumStrumDelayPercent");
    final String ElmNameMinVelocity = new String("MinimumStrumVelocity");
    final String ElmNameMaxVelocity = new String("MaximumStrumVelocity");
    final String ElmNameVelDist = new String("VelocityDistributionMethod");
    final String ElmNameRepeat = new String("PartRepetitionCount");
    final String partType = new String("PartType");
    final String midiNoteResolution = new String("MidiNoteResolution");
    final String ElmNameTempo = new String("TempoInBPM");
    final String ElmNameDeviceName = new String("LastUsedMidiDeviceName");
    final String ElmNameSelectedNotes = new String("SelectedNotes");
    final String ElmNameNote = new String("Note");
    final String ElmNameMidiProgram = new String("MidiProgramName");
    final String ElmNameMidiProgramNo = new String("MidiProgramNo");
    final String ElmNamePriMidiChannel = new String("MidiChannel");
    final String ElmNameSecMidiChannel = new String("SecMidiChannel");
    final String ElmTwelveStringMode = new String("TwelveStringMode");
    final String ElmFileVersion = new String("FileVersion");
    final String ElmGroupEndRepeatCount = new String("GroupEndRepeatCount");
    final String ElmGroupStartPoint = new String("GroupStartPoint");
    final String ElmGroupExitPoint = new String("GroupExitPoint");
    /**
     * These Elm-prefixed names live inside a StrumElement's override groups and differ from the
     * phrase-level names above (MinimumStrumVelocity against ElmMinimumStrumVelocity, for
     * example), which is what lets the loader route a value to the element rather than to the
     * phrase.
     */
    final String ElmVelOverride = new String("VelocityOverride");
    final String ElmMinVelocity = new String("ElmMinimumStrumVelocity");
    final String ElmMaxVelocity = new String("ElmMaximumStrumVelocity");
    final String ElmVelDist = new String("ElmVelocityDistributionMethod");
    final String ElmDelayOverride = new String("DelayOverride");   
    final String ElmMinStrumDelay = new String("ElmMinStrumDelayPercent");
    final String ElmMaxStrumDelay = new String("ElmMaxStrumDelayPercent");
    final String ElmSpanOverride = new String("SpanOverride");
    final String ElmSpanPercent = new String("ElmSpanPercent");
    final String ElmSpanLoading = new String("ElmSpanLoading");
    
    /* Track Related XML Keys ***/  
    final String ElmNameDualInstrumentStatus = new String("SecondInstrumentStatus");
    /**
     * Per-track keys. A file without Track elements can still carry the SecondInstrument ones;
     * their values then land in the handler fields below and feed the default track.
     */
    final String ElmNameDualInstrumentMidiInstr = new String("SecondInstrumentProgramId");
    final String ElmNameDualInstrumentDelay = new String("SecondInstrumentDelay");
    final String ElmNameDualInstrumentVol = new String("SecondInstrumentVol");
    final String ElmNameDualInstrumentPan = new String("SecondInstrumentPan");
    final String ElmTrack = new String("Track");
    final String ElmTrackName = new String("TrackName");
    final String ElmPan = new String("Pan");
    final String ElmVol = new String("Vol");
    final String ElmDelay = new String("Delay");
    final String ElmIsMuted = new String("isMuted");
    final String ElmIsSolod = new String("isSolod");
    final String ElmCancelEnhancedMode = new String("SuppressEMe");
    final String ElmDualInstrumentCancelEnhancedMode = new String("SecondInstrumentSuppressEM");
    
    /* Pitch Bend Persistence Keys */
    final String ElmNamePitchBendGrp = new String("PitchBend");
    /**
     * PitchBend is a group element; its four children are read into the fields below and applied
     * to the element only when the group closes.
     */
    final String ElmNamePitchBendType = new String("PitchBendType");
    final String ElmNamePitchBendDepth = new String("PitchBendDepth");
    final String ElmNamePitchBendDelay = new String("PitchBendDelay");
    final String ElmNamePitchBendDuration = new String("PitchBendDuration");
      
    /* Tmp Pitch Bend Loading Variables */
    int pitchBendType = 0;
    /**
     * Held across parser callbacks because the bend is applied in one call at the end of the
     * PitchBend group. The fields are not reset between groups, so a group missing a child carries
     * the value from the group before it.
     */
    int pitchBendDepth = 0;
    int pitchBendDelay = 0;
    int pitchBendDuration = 0 ;
   
    /* Properties */
    int midiResolution = 960;
    /**
     * Beats per minute. It divides 60000000 in saveAsMidiFile and sits in the millisecond
     * divisors, so it must be above 0 before those calls; 0 makes the integer division throw
     * ArithmeticException.
     */
    int tempo = 0;
    /**
     * Only returned by getCurrentMidiProgram.
     */
    String currentMidiProgram = "26";
    String secondMidiProgram = "26";
    
    /* Playing */
   	private int currentTrack = 0;
    /**
     * Carried through the parcel and exposed by its getter and setter; saveAsMidiFile takes an
     * argument of the same name that shadows this field.
     */
    private int playPosition = 0;
    /**
     * Written as LastUsedMidiDeviceName; it starts empty so writeConfigFile has text to call
     * toCharArray on when no device was ever set.
     */
    String currentMidiDeviceName = "";
    boolean stopSequenceRequested = false;
    File currentConfigFile = null;
    /**
     * Set from MidiChannel only when that element appears outside any Track; inside a track the
     * value goes to the track instead.
     */
    int currentMidiChannel = 0;
    /**
     * Program number from MidiProgramNo, also copied to the open track when there is one; the
     * fixed-instrument track built after parsing takes it from here.
     */
    int midiInstrument = 26;
    /**
     * Rebuilt on each saveAsMidiFile call and exposed through getSequence.
     */
    private Sequence seq = null;
    /**
     * Text of the FileVersion element from the last load; writeConfigFile writes the caller's
     * appVersion instead of this value.
     */
    String fileVersion = "";
    
    /* Container for temp. config file data before loading into track */
    StrumpyTrack st = null;
    
    /* Dual/Secondary Instrument */
    private boolean dualInstrument = false;
    /**
     * Defaults for the fixed instrument mode. loadConfigFile copies these onto the single track it
     * creates when a file has no Track elements, and the parser overwrites them whenever the
     * matching elements appear.
     */
    private int secondMidiInstrument = 26;
    private int secondInstrumentDelay = 25;
    private int secondInstrumentVol = 128;
    private int secondInstrumentPan = 128;
     
    /**
     * Starts with an empty trackList, so getCurrentStrumpyTrack throws until a track is added or a
     * file is loaded.
     */
    public StrumpyHandler() { } 
   
    /**
     * Collects every zero-based channel held by any track: the primary channel always, the
     * secondary one only while the track is in dual-instrument mode. Key and value are the same
     * decimal string, so the table works as a set, and a channel shared by two tracks appears
     * once.
     */
    public Hashtable getUsedMidiChannels()
    {
    	Hashtable<String, String> used = new Hashtable<String, String>(16);
    	
    	for (int c = 0; c < trackList.size(); c++) {
    		StrumpyTrack st = trackList.get(c);
    		int primChannel = st.getPrimaryMidiChannel();
    		used.put("" + primChannel, "" + primChannel);
    		if (st.isDualInstrument()) {
    			int secChannel = st.getSecondaryMidiChannel();
    			used.put("" + secChannel, "" + secChannel);
    		}
    	}
    	return used;
    }
    
    /**
     * Display labels "1" to "16" for the sixteen MIDI channels, one above the zero-based numbers
     * the tracks store.
     */
    public String[] getMidiChannels()
    {
    	String[] channels = new String[16];
    	
    	for (int c = 0; c < 16; c++) {
    		channels[c] = "" + (c + 1);
    	}
    	return channels;
    }
    
    /**
     * Builds the same used set as getUsedMidiChannels, then lists the 1-based label of each
     * zero-based channel missing from it. Example: with channels 0 and 9 taken the result is "2"
     * to "9" followed by "11" to "16".
     */
    public String[] getAvailableMidiChannels()
    {
    	Hashtable<String, String> used = new Hashtable<String, String>(16);
    	ArrayList<String> available = new ArrayList<String>(16);
    	
    	for (int c = 0; c < trackList.size(); c++) {
    		StrumpyTrack st = trackList.get(c);
    		int primChannel = st.getPrimaryMidiChannel();
    		used.put("" + primChannel, "" + primChannel);
    		if (st.isDualInstrument()) {
    			int secChannel = st.getSecondaryMidiChannel();
    			used.put("" + secChannel, "" + secChannel);
    		}
    	}
    	
    	for (int d = 0; d < 16; d++) {
    		if (used.get("" + d) == null) {
    			available.add("" + (d + 1));   			 
    		}
    	}

    	return  available.toArray(new String[available.size()]);
    }
    
    /**
     * Returns the lowest zero-based channel that no track uses, or -1 when all fifteen candidates
     * are taken.
     */
    public int getAvailableMidiChannel()
    {
    	Hashtable<String, String> used = new Hashtable<String, String>(16);
    	
    	for (int c = 0; c < trackList.size(); c++) {
    		StrumpyTrack st = trackList.get(c);
    		int primChannel = st.getPrimaryMidiChannel();
    		used.put("" + primChannel, "" + primChannel);
    		if (st.isDualInstrument()) {
    			int secChannel = st.getSecondaryMidiChannel();
    			used.put("" + secChannel, "" + secChannel);
    		}
    	}
    	
    	for (int d = 0; d < 16; d++) {
    		// Channel 9 is MIDI channel 10, which General MIDI reserves for percussion, so it is
    		// never offered to a new track even when free.
    		if (d != 9) {
	    		if (used.get("" + d) == null) {
	    			return d;
	    		}
    		}
    	}

    	return -1;
    }
    
    public String getAvailableMidiChannelAsString()
    {
    	// Gives the zero-based number as text, so "-1" means no free channel.
    	return Integer.toString(this.getAvailableMidiChannel());   			 
    }       
    
    public StrumpyTrack getCurrentStrumpyTrack()
    {
    	// Throws IndexOutOfBoundsException while trackList is empty or currentTrack is past its
    	// end.
    	return trackList.get(currentTrack);
    }
    
    public String[] getTrackNames() 
    {
    	// Names come back in trackList order, so an index into this array is also a track index.
    	String[] tracks = new String[trackList.size()];
    	for (int c = 0; c < trackList.size(); c++ ) {
    	    StrumpyTrack t = trackList.get(c);
    	    tracks[c] = t.getName();
    	}
    	return tracks;
    }
    
    public int getTrackCount() 
    {
    	return trackList.size();
    }
    
    public void addTrack(StrumpyTrack t)
    {
      	// Appending leaves every existing index unchanged, so currentTrack needs no adjustment.
      	trackList.add(t);
    }
    
    public StrumpyTrack getTrackAtIndex(int i)
    {
    	return trackList.get(i);
    }

    /**
     * Shifts currentTrack up by one when the insert lands at or before it, but only when index is
     * below size minus one, measured before the insert. Example: three tracks, current 1, insert
     * at 0: 0 is below 2, so current becomes 2 and still names the track it named before.
     */
    public void addTrackAtIndex(int index, StrumpyTrack t)
    {
    	if (index <= currentTrack) {
    		if (index < trackList.size() - 1) {
    			setCurrentTrack(currentTrack + 1);
    		}
    	}
    	trackList.add(index, t);
    }
    
    public void clearTrackList() 
    {
    	// Leaves currentTrack as it was; getCurrentStrumpyTrack throws until tracks are added
    	// back.
    	trackList.clear();
    }
    
    /**
     * Matches by reference (==), not equals, so only the very object stored in the list is found;
     * any other object gives -1.
     */
    public int findTrackIndex(StrumpyTrack st)
    {
    	int rv = -1;
    	for (int i = 0; i < trackList.size(); i++) {
    		if (st == trackList.get(i)) {
    			return i;
    		}
    	}
    	return rv;
    }
    
    /**
     * Remembers the current track object before removing, then looks it up again so currentTrack
     * follows it to its new index. Example: tracks A, B, C with current 2 (C); removing index 0
     * leaves C at 1, so currentTrack becomes 1. Removing the current track itself resets
     * currentTrack to 0.
     */
    public void removeTrackAtIndex(int i)
    {
    	// Throws before anything is removed if currentTrack is not a valid index.
    	StrumpyTrack st = this.getCurrentStrumpyTrack();
    	trackList.remove(i);
    	
    	if (i == currentTrack) {
    		setCurrentTrack(0);
    	} else {
    		int p = findTrackIndex(st);
    		if (p == -1) {
    			setCurrentTrack(0);
    		} else {
    			setCurrentTrack(p); 			
    		}
    	}
    }
    
    /**
     * Copies the MIDI file to fos in 1000-byte chunks. The loop ends on -1, or after writing the
     * first chunk that came back shorter than 1000 bytes. Only fis is closed here; fos stays open
     * for the caller.
     */
    public void exportMidiFile(File midiFile, FileOutputStream fos) throws Exception
    {    	
    	// Both checks must pass; a directory or a missing path raises a plain Exception before any
    	// stream is opened.
    	if (!midiFile.isFile() || !midiFile.exists()) {
			throw new Exception("Source is not a file or does not exist");
	    }

    	FileInputStream fis = new FileInputStream(midiFile);
    	
    		byte data[] = new byte[1000];
    		int bytesRead;
    		bytesRead = fis.read(data, 0, 1000);

    		while (bytesRead != -1 && bytesRead <= 1000) {   	
    		  fos.write(data, 0, bytesRead);
    	 	  if (bytesRead < 1000) {
    			 break;    			 
    		  } else {  			
    			 bytesRead = fis.read(data, 0, 1000);
    		  }
    	    }
    	     fis.close();
    }
 
    /**
     * Produces the protected form of a config file: the SHA-1 digest of the raw XML, then the XML
     * itself, with the two 4-bit halves of every byte exchanged. importConfigFile undoes these
     * steps in reverse order. fos is written but not closed.
     */
    public void exportConfigFile(File configFile, FileOutputStream fos) throws Exception
    {
    	if (!configFile.isFile() || !configFile.exists()) {
			throw new Exception("Source is not a file or does not exist");
	    }
    	// The file length is cast to int and the whole file is taken with a single read call into
    	// one buffer of that size.
    	int cfl = (int)configFile.length();
    	FileInputStream fis = new FileInputStream(configFile);
    	byte data[] = new byte[cfl];
    	fis.read(data, 0, cfl);
    	fis.close();   		
	
    	byte hash[] = null;
        MessageDigest messageDigest = null; 
   
        // initialize message digest
        messageDigest = MessageDigest.getInstance("SHA1");
        // SHA-1 yields 20 bytes, the length importConfigFile splits off the front when reading
        // back.
        hash = messageDigest.digest(data);
   	
        // merge hash and content into final byte array   		
    	byte combined[] = new byte[cfl + hash.length];
		
    	// add hash first
    	for (int c = 0; c < hash.length; c++) {
    	  combined[c] = hash[c];		
    	}
    	
    	// add raw data next
      	for (int c = 0; c < cfl; c++) {
      	  combined[c + hash.length] = data[c];		
        }
    	
      	// Convert: swap the nibbles of each byte
      	for (int c = 0; c < combined.length; c++) {
      		// Masking before shifting keeps sign extension out: 0x3C becomes (0x30 >>> 4) | (0x0C
      		// << 4) = 0x03 | 0xC0 = 0xC3. Applying the swap twice gives the original byte back,
      		// which is why the import can use the same step.
      		combined[c] = (byte)((byte)((combined[c] & 240) >>> 4) |(byte)((combined[c] & 15) << 4));
    	}
      	fos.write(combined);
    }
       
    /**
     * Convert encoded config file back into xml file
     * @param fis
     * @param fLen
     * @param fos
     * @throws Exception
     */
    public static void importConfigFile(FileInputStream fis, long fLen, FileOutputStream fos) throws Exception
    {
    	// Reverses exportConfigFile: swaps nibbles back, treats the first 20 bytes as the stored
    	// SHA-1 digest and the rest as XML, and writes the XML to fos only when a fresh digest of
    	// it matches. fis is closed here, fos only on success.
    	int len = (int)fLen;
    	byte data[] = new byte[len];
    	fis.read(data, 0, len);
    	fis.close();
   		
    	// Convert: swap the nibbles of each byte
      	for (int c = 0; c < len; c++) {
      		// Uses >> where the export uses >>>; the & 240 mask makes the value non-negative
      		// first, so both shifts give the same result. Example: 0xC3 turns back into 0x3C.
      		data[c] = (byte)((byte)((data[c] & 240) >> 4) |(byte)((data[c] & 15) << 4));
    	}    	
   	    	      	
      	// Parse
      	byte hash[] = new byte[20];
      	for (int c = 0; c < 20; c++) {
      		hash[c] = data[c];
		}
      	
      	// A length below 20 makes this size negative and the allocation throws
      	// NegativeArraySizeException; exactly 20 gives empty content.
      	byte content[] = new byte[len - 20];
      	for (int c = 0; c < content.length; c++) {
      		content[c] = data[c + 20];
		}

        /* test hash */
        byte chash[] = null;
        MessageDigest messageDigest = null; 
   
        messageDigest = MessageDigest.getInstance("SHA1");
        chash = messageDigest.digest(content);
        // isEqual compares the two digests byte for byte; any change to the content or to the
        // stored digest makes them differ, and the method throws instead of writing.
        boolean match = MessageDigest.isEqual(chash,hash);      	
        
        if (match) { 		        			
           fos.write(content);
           fos.close();
         } else {
  		   throw new Exception ("File has been tampered with");
  		}
    }
      
    /**
     * Parses from a file stream and closes it even when parsing throws. currentTrack is reset to 0
     * only after a successful load, because an exception skips that line.
     */
    public void loadConfigFile(File config) throws Exception
    {
       FileInputStream fis = new FileInputStream(config);
       try {
         loadConfigFile(fis, null);
       } finally {
         fis.close();
       }
       currentTrack = 0;
    }

    public void loadConfigFile(FileInputStream fis, File xmlSchema) throws Exception
    {
        try
    	{
          // Clears both lists and the open-track marker first, so a load replaces the song rather
          // than adding to it; on a parse failure the lists keep whatever was read before the
          // error.
          strumParts.clear();
          trackList.clear();
          st = null;
          
          SAXParserFactory factory = SAXParserFactory.newInstance();
          // external entities are never resolved for loaded config files
          factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          SAXParser saxParser = factory.newSAXParser();         
    
          // The anonymous handler keeps the open phrase (sp), element (se) and note list between
          // callbacks, while the open track lives in the outer st field. Values are applied in
          // endElement because only then has all of an element's text arrived.
          DefaultHandler handler = new DefaultHandler() {
	          
	          StringBuffer content; 
	          String elmValue = null;
	          StrumPart sp = null;
	          StrumElement se = null;
	          ArrayList<String> notes = null;
	          
	          public void startElement(String uri, String localName,
	               String qName, Attributes attributes)
	                throws SAXException {
	      	        	
	             // A new buffer per start tag means a parent's end tag sees only the text after
	             // its last child started, usually whitespace that trim reduces to an empty
	             // string.
	             content = new StringBuffer(20);   
	
	             // A Track element opens a new track; every later StrumPart and per-track value
	             // goes to it until the next Track starts.
	             if (qName.equalsIgnoreCase(ElmTrack)) {                 
	                st = new StrumpyTrack("Default Track"); 
	                trackList.add(st);                
	             }
    
	             // Phrases go into the open track, or into strumParts when no Track element has
	             // been seen.
	             if (qName.equalsIgnoreCase(partElementName)) {   
	            	sp = new StrumPart("", "",StrumPart.IS_INSTRUMENT);
	            	
	            	if (st != null) {
	            		st.addStrumPart(sp);
	            	} else {
	            		strumParts.add(sp);
	            	}
	                        	
	            	// A fresh list is handed to the phrase at its start; Note end tags append to
	            	// it and the phrase end tag pads it.
	            	notes = new ArrayList<String>(6);
	            	sp.setNormalizedChordNotes(notes);
	             }
	             
	             // An element always belongs to the most recently opened phrase.
	             if (qName.equalsIgnoreCase(ElmNameStrumElement)) {
	            	se = new StrumElement(0, 0, 0);
	            	sp.addStrumElement(se);
	             }
	             
	             // Override group starts only flag the open element; the minimum, maximum and
	             // distribution values are set later by their own end tags.
	             if (qName.equalsIgnoreCase(ElmVelOverride)) {
	            	se.setVelocityOverridden(true); 
	             }
	             
	             if (qName.equalsIgnoreCase(ElmDelayOverride)) {
		            se.setDelayOverridden(true); 
		         }
	             
	             if (qName.equalsIgnoreCase(ElmSpanOverride)) {
	 	            se.setSpanOverridden(true); 
	 	         }
	        }
	        
	        public void endElement(String uri, String localName, String qName) throws SAXException {  
	        	
	        	// Each name below is tested on its own with no else between branches.
	        	// Integer.parseInt throws NumberFormatException on empty or non-numeric text,
	        	// which ends the load through the catch at the bottom.
	        	elmValue = content.toString().trim();     	

                if (qName.equalsIgnoreCase(ElmFileVersion)) {
                	fileVersion = elmValue;  
             	}
                
                if (qName.equalsIgnoreCase(midiNoteResolution)) {
                	midiResolution = Integer.parseInt(elmValue);  
             	}
                
                if (qName.equalsIgnoreCase(ElmNameTempo)) {
                    tempo = Integer.parseInt(elmValue);  
              	}
               
                // A program number outside any track still becomes the default for the
                // fixed-instrument track built after parsing.
                if (qName.equalsIgnoreCase(ElmNameMidiProgramNo)) {  
              	  midiInstrument = Integer.parseInt(elmValue);  
              	  if (st != null) {
              	    st.setMidiInstrument(midiInstrument);
              	  }
                }
                
                if (qName.equalsIgnoreCase(ElmNameDeviceName)) {
                    currentMidiDeviceName = elmValue;
                }
                
                // These track-only keys call st directly, so they must come after a Track start
                // tag; before one, st is null and the call throws NullPointerException.
                if (qName.equalsIgnoreCase(ElmTrackName)) {
                    st.setName(elmValue);
                 }
                
                if (qName.equalsIgnoreCase(ElmPan)) {
                    st.setPan(Integer.parseInt(elmValue));
                 }
                
                if (qName.equalsIgnoreCase(ElmVol)) {
                    st.setVol(Integer.parseInt(elmValue));
                 }

                if (qName.equalsIgnoreCase(ElmDelay)) {
                    st.setDelay(Integer.parseInt(elmValue));
                 }
                
                if (qName.equalsIgnoreCase(ElmIsMuted)) {
                    st.setMuted(Boolean.parseBoolean(elmValue));
                 }
                
                if (qName.equalsIgnoreCase(ElmIsSolod)) {
                    st.setSolod(Boolean.parseBoolean(elmValue));
                 }
                
                if (qName.equalsIgnoreCase(ElmCancelEnhancedMode)) {
                    st.setPrimaryInstrumentCancelEnhMode(Boolean.parseBoolean(elmValue));
                }
                
                if (qName.equalsIgnoreCase(ElmDualInstrumentCancelEnhancedMode)) {
                	st.setSecondaryInstrumentCancelEnhMode(Boolean.parseBoolean(elmValue));
                }
                
                if (qName.equalsIgnoreCase(ElmTwelveStringMode)) {
                	asTwelveString = Boolean.parseBoolean(elmValue);
                }
                
                // Outside a track the channel goes to currentMidiChannel; the fixed-instrument
                // track built later is set to channel 0 regardless.
                if (qName.equalsIgnoreCase(ElmNamePriMidiChannel)) {
                	if (st != null) {
                		st.setPrimaryMidiChannel(Integer.parseInt(elmValue));             	
                	} else {
                		currentMidiChannel = Integer.parseInt(elmValue);
                	}
                }
                
                // Dual-instrument values are stored both in handler fields and, when a track is
                // open, on the track; the fields are what feed the default track.
                if (qName.equalsIgnoreCase(ElmNameDualInstrumentStatus)) {
                	dualInstrument = Boolean.parseBoolean(elmValue);  
                	if (st != null) {
                	  st.setDualInstrument(dualInstrument);
                	}
                }                
                
                if (qName.equalsIgnoreCase(ElmNameDualInstrumentMidiInstr)) {               	
              	  secondMidiInstrument = Integer.parseInt(elmValue);        
              	  if (st != null) {
              		st.setSecondMidiInstrument(secondMidiInstrument);  
              	  }
                }               
                
                if (qName.equalsIgnoreCase(ElmNameSecMidiChannel)) {
                	st.setSecondaryMidiChannel(Integer.parseInt(elmValue));
                }                
                
                if (qName.equalsIgnoreCase(ElmNameDualInstrumentDelay)) {
                  	secondInstrumentDelay = Integer.parseInt(elmValue);
                  	if (st != null) {
                  		st.setSecondInstrumentDelay(secondInstrumentDelay);
                  	}
                }   
                
                if (qName.equalsIgnoreCase(ElmNameDualInstrumentVol)) {
                  	secondInstrumentVol = Integer.parseInt(elmValue);
                  	if (st != null) {
                  		st.setSecondInstrumentVol(secondInstrumentVol);
                  	}
                }   
                
                if (qName.equalsIgnoreCase(ElmNameDualInstrumentPan)) {
                  	secondInstrumentPan = Integer.parseInt(elmValue);
                  	if (st != null) {
                  		st.setSecondInstrumentPan(secondInstrumentPan);
                  	}
                }   
                
                // Phrase keys rely on sp from the latest StrumPart start tag.
                if (qName.equalsIgnoreCase(partName)) {  
                    sp.setName(elmValue);
                }
                
                if (qName.equalsIgnoreCase(partType)) {
                	int i = Integer.parseInt(elmValue);
                    sp.setType(i);         
                }
               
                if (qName.equalsIgnoreCase(chordRoot)) {
                    sp.setChordRoot(elmValue);
                }
                
                // The stored chord type text is turned back into the model's enum by ctm.
                if (qName.equalsIgnoreCase(chordType)) {                	
                	sp.setChordType(ctm.getAsEnum(elmValue));      
                }
               
                if (qName.equalsIgnoreCase(ElmNameOctave)) {
                    sp.setOctave(Integer.parseInt(elmValue));
                }

                if (qName.equalsIgnoreCase(ElmNameNoteCount)) {
                    sp.setNoteCount(Integer.parseInt(elmValue));
                }

                if (qName.equalsIgnoreCase(ElmNameInversion)) {
                    sp.setInversion(Integer.parseInt(elmValue));
                }
                
                if (qName.equalsIgnoreCase(ElmNameNoteSequence)) {
                    sp.setNoteSequence(Integer.parseInt(elmValue));
                }
                
                // Each Note end tag adds one note; their parent SelectedNotes tag has no branch of
                // its own.
                if (qName.equalsIgnoreCase(ElmNameNote)) {
                  notes.add(elmValue);
                }

                
                if (qName.equalsIgnoreCase(ElmNameMinStrumDelay)) {
                    sp.setMinimumStrumDelayPercent(Integer.parseInt(elmValue));
                }
                
                if (qName.equalsIgnoreCase(ElmNameMaxStrumDelay)) {
                    sp.setMaximumStrumDelayPercent(Integer.parseInt(elmValue));
                }
                
                if (qName.equalsIgnoreCase(ElmNameMinVelocity)) {
                  sp.setMinimumStrumVelocity(Integer.parseInt(elmValue));
                }
                
                if (qName.equalsIgnoreCase(ElmNameMaxVelocity)) {
                  sp.setMaximumStrumVelocity(Integer.parseInt(elmValue));
                }
                
                // Velocity distribution is stored as text and converted by svd, the same
                // conversion used for element overrides further down.
                if (qName.equalsIgnoreCase(ElmNameVelDist)) {                 
               	  sp.setStrumVelocityType(svd.getAsEnum(elmValue));
                }
                
               if (qName.equalsIgnoreCase(ElmNameRepeat)) {                 
                  sp.setRepeatCount(Integer.parseInt(elmValue));
                }

               if (qName.equalsIgnoreCase(ElmGroupEndRepeatCount)) {
            	   sp.setGroupEndRepeatCount(Integer.parseInt(elmValue));
               }
               
               // Boolean.valueOf gives false for any text other than "true" in any case, so a
               // missing or malformed value leaves the flag off.
               if (qName.equalsIgnoreCase(ElmGroupStartPoint)) {   
            	   sp.setGroupStartPoint(Boolean.valueOf(elmValue));
               }
               
               if (qName.equalsIgnoreCase(ElmGroupExitPoint)) {
            	   sp.setGroupExitPoint(Boolean.valueOf(elmValue));
               }
                 
                // Durations are written by sdum.getDenormalizedValueAsString and read back with
                // getNormalised, so the two must stay inverse to each other.
                if (qName.equalsIgnoreCase(ElmNameNoteDuration)) {
                    se.setDuration(sdum.getNormalised(elmValue));
                }
                
                if (qName.equalsIgnoreCase(ElmNameNoteIsTriplet)) {
                 	se.setTriplet(trpm.getValueAsBoolean(elmValue));
                }  
                
                if (qName.equalsIgnoreCase(ElmNameDotCount)) {               	
                	se.setDotCount(Integer.parseInt(elmValue));
                }
                
                if (qName.equalsIgnoreCase(ElmNameTechnique)) {
                	
                	// Index into stm's technique list; the writer stores
                	// stm.getStrumTechniqueValues()[direction], so the index found here is the
                	// same direction number. Unknown text falls back to index 0.
                	int p = -1;
                	String matchValue = null;
                	
                	// Specific fix to handle "Up (Staccato" typo
                    if (elmValue.equalsIgnoreCase("Up (Staccato"))    {
                    	matchValue = "Up (Staccato)";
                    } else {
                    	matchValue = elmValue;
                    }
                	p = stm.getIndex(matchValue);
                	if (p == -1) p = 0;
                	se.setDirection(p);
                }              
                
                // At the phrase end the note list is padded to six entries with NoteSetModel's
                // note 0; with two Note tags read, four padding entries are added. Lists already
                // holding six or more are left as they are.
                if (qName.equalsIgnoreCase(partElementName)) { 
                	int len = notes.size();
                	if (len < 6) {
                		for (int c = len; c < 6; c++) {
                			notes.add((new NoteSetModel()).getNote(0));
                		}
                	}
                }      
                
              //********************************* BEGIN OVERRIDE VALUE FIELDS
                if (qName.equalsIgnoreCase(ElmMinVelocity)) {
                  se.setMinimumStrumVelocity(Integer.parseInt(elmValue));
                }
                
                if (qName.equalsIgnoreCase(ElmMaxVelocity)) {
                	se.setMaximumStrumVelocity(Integer.parseInt(elmValue));
                }
                
                if (qName.equalsIgnoreCase(ElmVelDist)) {                            	
                	 se.setStrumVelocityType(svd.getAsEnum(elmValue));
               }
                
                if (qName.equalsIgnoreCase(ElmMinStrumDelay)) {
                	se.setMinimumStrumDelayPercent(Integer.parseInt(elmValue));
                }
                
                if (qName.equalsIgnoreCase(ElmMaxStrumDelay)) {
                	se.setMaximumStrumDelayPercent(Integer.parseInt(elmValue));
                }
                
                if (qName.equalsIgnoreCase(ElmSpanPercent))  { 
                	se.setSpanPercentage(Integer.parseInt(elmValue));               	
                }  
                
                if (qName.equalsIgnoreCase(ElmSpanLoading))  { 
                	se.setSpanLoading(Integer.parseInt(elmValue));
                }   
                
                /* pitch bend */
                if (qName.equalsIgnoreCase(ElmNamePitchBendType)) {
                    pitchBendType = Integer.parseInt(elmValue);
                }
                
                if (qName.equalsIgnoreCase(ElmNamePitchBendDepth)) {
                    pitchBendDepth = Integer.parseInt(elmValue);
                }
                
                if (qName.equalsIgnoreCase(ElmNamePitchBendDelay)) {
                    pitchBendDelay = Integer.parseInt(elmValue);
                }
                
                if (qName.equalsIgnoreCase(ElmNamePitchBendDuration)) {
                    pitchBendDuration = Integer.parseInt(elmValue);
                }
                
                // The group end applies the four values collected from its children to the open
                // element in one call.
                if (qName.equalsIgnoreCase(ElmNamePitchBendGrp)) {
                  se.enablePitchBend(pitchBendType, pitchBendDepth, pitchBendDelay, pitchBendDuration);
                }        
	         }             
	        // The parser may split one text node over several calls, so text is appended rather
	        // than assigned.
	        public void characters(char[] ch, int start, int length) throws SAXException {	      
	           content.append(new String(ch, start,length));
	        }	      
	        
	     };     
	     
	     // After parsing, st is the last track opened, or still null when the file had no Track
	     // elements.
	     saxParser.parse(fis, handler);
	     
	     // Defaults for fixed instrument mode
	     // ---------------------------------------------
	     if (st == null) {  
	    	// temp. used for fixed instrument mode	 
	   	    st = new StrumpyTrack("Track 1");
		    // Fixed instrument mode: builds one track from the values parsed at top level, on
		    // channels 0 and 1, holding the phrases collected in strumParts.
		    trackList.add(st);	 		   	 
		    st.setDualInstrument(dualInstrument);
	 	    st.setMidiInstrument(midiInstrument);
	 	    st.setPrimaryMidiChannel(0);
	 	    st.setSecondaryMidiChannel(1);    
	 	    st.setSecondInstrumentDelay(secondInstrumentDelay);
	 	    st.setSecondInstrumentPan(secondInstrumentPan);
	 	    st.setSecondInstrumentVol(secondInstrumentVol);
	 	    st.setSecondMidiInstrument(secondMidiInstrument);	 	   
		    st.setStrumparts(strumParts);
	     }
	    //------------------------------------------ 
	     
		 // Assign Legacy MIDI Rhythm Status
      	 for (int c = 0; c < trackList.size(); c++) {
    	    // A track whose primary channel is MIDI channel 10 (zero-based 9) has every phrase
    	    // marked as percussion, matching the General MIDI drum channel. This loop and the next
    	    // reassign the shared st and strumParts fields as they go.
    	    st = trackList.get(c);
    	    if (st.getPrimaryMidiChannel() + 1 == 10) {
    		   strumParts = st.getStrumparts();     		 
    		   for (int x = 0; x < strumParts.size(); x++) {
    			 StrumPart spt = strumParts.get(x);  
    			   if (spt.getType() != StrumPart.IS_PERCUSSION) {
    				   spt.setType(StrumPart.IS_PERCUSSION);  
    			   }  			  
    		    }//End-Tracks
    	    }
     	 }	
      	 
      	 // Populate None Sounding when Instrument Element text is missing
      	 for (int c = 0; c < trackList.size(); c++) {
         	    st = trackList.get(c);
         		 // Instrument phrases without notes have their sounding elements turned into
         		 // rests. After this loop st and strumParts refer to the last track and its phrase
         		 // list.
         		 strumParts = st.getStrumparts();
         		 
         		 for (int x = 0; x < strumParts.size(); x++) {
        			 StrumPart spt = strumParts.get(x);
        			 if (spt.getType() == StrumPart.IS_INSTRUMENT) {
        				 if (!spt.areNotesSet()) {
        					// Install rest elements if missing 
        					spt.convertSoundingElementsToRests();		 
        				 }        				 
        			 }
         		}  
         	 }

    	} catch (Exception e)  {
		      // Logs and rethrows, so callers still receive the original exception after a partial
		      // load.
		      System.out.println("Exception Reading Config File: " + e);
		      e.printStackTrace();
		      throw e;
		}          
    }
    
    /**
     * Writes the song as indented UTF-8 XML in the order the loader expects: header values, then
     * one Track element per track holding its settings and its StrumPart elements, each with its
     * StrumElement children. appVersion is stored as FileVersion. Some booleans and all override
     * groups are written only when set, relying on the loader's defaults when they are absent.
     */
    public void writeConfigFile(File config, String appVersion) throws Exception
    {
    	try {
		    FileWriter fileWriter = new FileWriter(config);
		    StreamResult streamResult = new StreamResult(fileWriter);	
		    SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
		    // A TransformerHandler accepts SAX events and serializes them to the StreamResult, so
		    // the file is built by calling startElement, characters and endElement in document
		    // order.
		    TransformerHandler hd = tf.newTransformerHandler();
		    Transformer serializer = hd.getTransformer();		
		    serializer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
		    serializer.setOutputProperty(OutputKeys.INDENT,"yes");	 		
		    hd.setResult(streamResult); 		
		    hd.startDocument();
	
		    // Null attributes are passed throughout, so every value is element text, never an
		    // attribute.
		    hd.startElement("","",docname,null);	
		    
		    //Version
		    hd.startElement("","",ElmFileVersion,null);   
	        String buffer = appVersion;
	 	    hd.characters(buffer.toCharArray(), 0, buffer.length());
	 	    hd.endElement("","",ElmFileVersion);
		    
		    // MIDI Resolution
		    hd.startElement("","",midiNoteResolution,null);   
		    buffer = "" + midiResolution;
		 	hd.characters(buffer.toCharArray(), 0, buffer.length());
		 	hd.endElement("","",midiNoteResolution);
		 	
		    // Tempo
		    hd.startElement("","",ElmNameTempo,null);   
		    buffer = "" + tempo;
		 	hd.characters(buffer.toCharArray(), 0, buffer.length());
		 	hd.endElement("","",ElmNameTempo);
		 	
		    // Last Used Device Name
		    hd.startElement("","",ElmNameDeviceName,null);   
		 	hd.characters(currentMidiDeviceName.toCharArray(), 0, currentMidiDeviceName.length());
		 	hd.endElement("","",ElmNameDeviceName);
		 	
		    // Twelve String Mode
		    hd.startElement("","",ElmTwelveStringMode,null);   
		    buffer = Boolean.toString(asTwelveString);
		 	hd.characters(buffer.toCharArray(), 0, buffer.length());
		 	hd.endElement("","",ElmTwelveStringMode);		 	
		 
		 	/* Setup Tracks */
			for (int d = 0; d < trackList.size(); d++) { 
			   // These local names shadow the fields of the same spelling and hold the same text.
			   String Elem = new String("Track");
			   String ElmTrackName = new String("TrackName");
			   String ElmPan = new String("Pan");
			   String ElmVol = new String("Vol");
			   
			   hd.startElement("","",Elem,null);
			   hd.startElement("","",ElmTrackName,null);
	     	   hd.characters(trackList.get(d).getName().toCharArray(), 0, trackList.get(d).getName().length());
			   hd.endElement("","",ElmTrackName);
			   hd.startElement("","",ElmPan,null);   
			   buffer = "" + trackList.get(d).getPan();
			   hd.characters(buffer.toCharArray(), 0, buffer.length());
			   hd.endElement("","",ElmPan);
			   hd.startElement("","",ElmVol,null);   
			   buffer = "" + trackList.get(d).getVol();
			   hd.characters(buffer.toCharArray(), 0, buffer.length());
			   hd.endElement("","",ElmVol);		
			   
			   // Delay
			   hd.startElement("","",ElmDelay,null);   
			   buffer = "" + trackList.get(d).getDelay();
			   hd.characters(buffer.toCharArray(), 0, buffer.length());
			   hd.endElement("","",ElmDelay);
			   
			   // Muted
			   boolean muted = trackList.get(d).isMuted();
			   // Muted, solo and both cancel-enhanced-mode flags are skipped when false, so on
			   // reload those values stay at what a new StrumpyTrack starts with.
			   if (muted) { // save space - default false
			     hd.startElement("","",ElmIsMuted,null);   
			     buffer = Boolean.toString(muted);
			     hd.characters(buffer.toCharArray(), 0, buffer.length());
			     hd.endElement("","",ElmIsMuted);
			   }
			   
			   // Solod
			   boolean solod = trackList.get(d).isSolod();
			   if (solod) { // save space - default false
			     hd.startElement("","",ElmIsSolod,null);   
			     buffer = Boolean.toString(solod);
			     hd.characters(buffer.toCharArray(), 0, buffer.length());
			     hd.endElement("","",ElmIsSolod);
			   }
			   			   
			   // Cancel Enhanced Mode
			   boolean cem = trackList.get(d).isPrimaryInstrumentCancelEnhMode();
			   if (cem) { // save space - default false
				 hd.startElement("","",ElmCancelEnhancedMode,null);   
				 buffer = Boolean.toString(cem);
				 hd.characters(buffer.toCharArray(), 0, buffer.length());
				 hd.endElement("","",ElmCancelEnhancedMode);
			   }
			   
			   // MIDI Program No.
			   hd.startElement("","",ElmNameMidiProgramNo,null);   
			   buffer = "" + trackList.get(d). getMidiInstrument();
			   hd.characters(buffer.toCharArray(), 0, buffer.length());
			   hd.endElement("","",ElmNameMidiProgramNo);	
			   
			   // MIDI Channel No.
			   hd.startElement("","",ElmNamePriMidiChannel,null);   
			   buffer = "" + trackList.get(d). getPrimaryMidiChannel();
			   hd.characters(buffer.toCharArray(), 0, buffer.length());
			   hd.endElement("","",ElmNamePriMidiChannel);	
			   
			   // Dual instrument
			   hd.startElement("","",ElmNameDualInstrumentStatus,null);   
			   buffer = Boolean.toString(trackList.get(d).isDualInstrument());
			   hd.characters(buffer.toCharArray(), 0, buffer.length());
			   hd.endElement("","",ElmNameDualInstrumentStatus);   
			   
			   // 2nd midi instrument
			   hd.startElement("","",ElmNameDualInstrumentMidiInstr,null);   
			   buffer = "" + trackList.get(d). getSecondMidiInstrument();
			   hd.characters(buffer.toCharArray(), 0, buffer.length());
			   hd.endElement("","",ElmNameDualInstrumentMidiInstr);			
			   
			   hd.startElement("","",ElmNameSecMidiChannel,null);   
			   buffer = "" + trackList.get(d). getSecondaryMidiChannel();
			   hd.characters(buffer.toCharArray(), 0, buffer.length());
			   hd.endElement("","",ElmNameSecMidiChannel);	
			   
			   // 2nd Delay
			   hd.startElement("","",ElmNameDualInstrumentDelay,null);   
			   buffer = "" + trackList.get(d). getSecondInstrumentDelay();
			   hd.characters(buffer.toCharArray(), 0, buffer.length());
			   hd.endElement("","",ElmNameDualInstrumentDelay);	
			   
			   // 2nd Vol
			   hd.startElement("","",ElmNameDualInstrumentVol,null);   
			   buffer = "" + trackList.get(d). getSecondInstrumentVol();
			   hd.characters(buffer.toCharArray(), 0, buffer.length());
			   hd.endElement("","",ElmNameDualInstrumentVol);	   
			   
			   // 2nd Pan
			   hd.startElement("","",ElmNameDualInstrumentPan,null);   
			   buffer = "" + trackList.get(d). getSecondInstrumentPan();
			   hd.characters(buffer.toCharArray(), 0, buffer.length());
			   hd.endElement("","",ElmNameDualInstrumentPan);	
			   
			   cem = trackList.get(d).isSecondaryInstrumentCancelEnhMode();
			   if (cem) { // save space - default false
				   hd.startElement("","",ElmDualInstrumentCancelEnhancedMode,null);   
				   buffer = Boolean.toString(cem);
				   hd.characters(buffer.toCharArray(), 0, buffer.length());
				   hd.endElement("","",ElmDualInstrumentCancelEnhancedMode);
			   }
			   
			   // Each phrase becomes one StrumPart element nested in the current Track, so on load
			   // it attaches to that same track.
			   for (int q = 0; q < trackList.get(d).getStrumparts().size(); q++) {           
			    // Extract data from list
			    StrumPart sp = trackList.get(d).getStrumparts().get(q);	             
          
			    // Start <StrumPart> element now write out internal elem.  
			    hd.startElement("","",partElementName,null);
			    
			    // <Name>
			    hd.startElement("","",partName,null);
			    hd.characters(sp.getName().toCharArray(), 0, sp.getName().length());
			    hd.endElement("","",partName);
			    
			    // Part Type
			    hd.startElement("","",partType,null);
			    buffer = "" + sp.getType();
			    hd.characters(buffer.toCharArray(), 0, buffer.length());
			    hd.endElement("","",partType);
			    
			    // Chord Root
			    hd.startElement("","",chordRoot,null);
			    hd.characters(sp.getChordRoot().toCharArray(), 0, sp.getChordRoot().length());
			    hd.endElement("","",chordRoot);
			    
			    // Chord Type
			    hd.startElement("","",chordType,null);
			    hd.characters(sp.getChordTypeAsString().toCharArray(), 0, sp.getChordTypeAsString().length());
			    hd.endElement("","",chordType);
			    
			    // Octave
			    hd.startElement("","",ElmNameOctave,null);   
			    buffer = "" + sp.getOctave();
			    hd.characters(buffer.toCharArray(), 0, buffer.length());
			    hd.endElement("","",ElmNameOctave);
			    
			    // Note Count
			    hd.startElement("","",ElmNameNoteCount,null);   
			    buffer = "" + sp.getNoteCount();
			    hd.characters(buffer.toCharArray(), 0, buffer.length());
			    hd.endElement("","",ElmNameNoteCount);	
			    
			    // Inversion
			    hd.startElement("","",ElmNameInversion,null);   
			    buffer = "" + sp.getInversion();
			    hd.characters(buffer.toCharArray(), 0, buffer.length());
			    hd.endElement("","",ElmNameInversion);	
			    
			    // Note Sequence
			    hd.startElement("","",ElmNameNoteSequence,null);   
			    buffer = "" + sp.getNoteSequence();
			    hd.characters(buffer.toCharArray(), 0, buffer.length());
			    hd.endElement("","",ElmNameNoteSequence);	
			      
			    // Selected notes
			    ArrayList<String> notes = sp.getNormalizedChordNotes();
			    hd.startElement("","",ElmNameSelectedNotes,null);  
			    
			    for (int f = 0; f < notes.size(); f++) {
			    	hd.startElement("","",ElmNameNote,null);  
			    	buffer = notes.get(f);
			    	hd.characters(buffer.toCharArray(), 0, buffer.length());
				    hd.endElement("","",ElmNameNote);
			    }
			    hd.endElement("","",ElmNameSelectedNotes);
			    
			    // Min Strum Delay
			    hd.startElement("","",ElmNameMinStrumDelay,null);   
			    buffer = "" + sp.getMinimumStrumDelayPercent();
			    hd.characters(buffer.toCharArray(), 0, buffer.length());
			    hd.endElement("","",ElmNameMinStrumDelay);	
			    
			    // Max Strum Delay
			    hd.startElement("","",ElmNameMaxStrumDelay,null);   
			    buffer = "" + sp.getMaximumStrumDelayPercent();
			    hd.characters(buffer.toCharArray(), 0, buffer.length());
			    hd.endElement("","",ElmNameMaxStrumDelay);	
			    
			    // Min Velocity
			    hd.startElement("","",ElmNameMinVelocity,null);   
			    buffer = "" + sp.getMinimumStrumVelocity();
			    hd.characters(buffer.toCharArray(), 0, buffer.length());
			    hd.endElement("","",ElmNameMinVelocity);	
			    
			    // Max Velocity
			    hd.startElement("","",ElmNameMaxVelocity,null);   
			    buffer = "" + sp.getMaximumStrumVelocity();
			    hd.characters(buffer.toCharArray(), 0, buffer.length());
			    hd.endElement("","",ElmNameMaxVelocity);    
			    
			    // Velocity Alloc. Type
			    hd.startElement("","",ElmNameVelDist,null);   
			    buffer = sp.getVelocityAllocTypeAsString();
			    hd.characters(buffer.toCharArray(), 0, buffer.length());
			    hd.endElement("","",ElmNameVelDist);
			    
			    // Repeat Count
			    hd.startElement("","",ElmNameRepeat,null);   
			    buffer = "" + sp.getRepeatCount();
			    hd.characters(buffer.toCharArray(), 0, buffer.length());
			    hd.endElement("","",ElmNameRepeat);
			    
			    // Group End Repeat Count
			    hd.startElement("","",ElmGroupEndRepeatCount,null);   
			    buffer = "" + sp.getGroupEndRepeatCount();
			    hd.characters(buffer.toCharArray(), 0, buffer.length());
			    hd.endElement("","",ElmGroupEndRepeatCount);
			    
			    // Group Start Point
			    hd.startElement("","",ElmGroupStartPoint,null);   
			    buffer = Boolean.toString(sp.isGroupStartPoint());
			    hd.characters(buffer.toCharArray(), 0, buffer.length());
			    hd.endElement("","",ElmGroupStartPoint);
			    
			    // Group Exit Point
			    hd.startElement("","",ElmGroupExitPoint,null);   
			    buffer = Boolean.toString(sp.isGroupExitPoint());
			    hd.characters(buffer.toCharArray(), 0, buffer.length());
			    hd.endElement("","",ElmGroupExitPoint);
 
	            for (int z = 0; z < sp.getStrumElements().size(); z++) {
		          StrumElement se = sp.getStrumElements().get(z); 
			      hd.startElement("","",ElmNameStrumElement,null);
			      				
			      // Duration
			      hd.startElement("","",ElmNameNoteDuration,null);   
			      // Duration goes out as sdum's display string, the form getNormalised reads back.
			      buffer = sdum.getDenormalizedValueAsString(se.getDuration());
			      hd.characters(buffer.toCharArray(), 0, buffer.length());
			      hd.endElement("","",ElmNameNoteDuration);		      
		          
			      // IsTriplet
			      hd.startElement("","",ElmNameNoteIsTriplet,null);   
			      // The boolean becomes trpm's index and then its stored string, the text
			      // getValueAsBoolean parses on load.
			      buffer = trpm.getValues()[trpm.getIndexFromBoolean(se.isTriplet())];
			      hd.characters(buffer.toCharArray(), 0, buffer.length());
			      hd.endElement("","",ElmNameNoteIsTriplet);	
			      
			      // Dot Count
			      hd.startElement("","",ElmNameDotCount,null);   
			      buffer = "" + se.getDotCount();
			      hd.characters(buffer.toCharArray(), 0, buffer.length());
			      hd.endElement("","",ElmNameDotCount);	 
			      
			      // Technique
			      hd.startElement("","",ElmNameTechnique,null);   
			      // Direction is an index into stm's technique strings; the loader maps the text
			      // back to that index.
			      buffer = stm.getStrumTechniqueValues()[se.getDirection()];
			      hd.characters(buffer.toCharArray(), 0, buffer.length());
			      hd.endElement("","",ElmNameTechnique);	
			      
		          // <VelocityOverride>
			      if (se.isVelocityOverridden()) {
			        // On load it is the start tag of this group that sets the override flag again,
			        // so the group is written only when the flag is set.
			        hd.startElement("","",ElmVelOverride,null);    
			        hd.startElement("","",ElmMinVelocity,null);   
			        buffer = "" + se.getMinimumStrumVelocity();
			        hd.characters(buffer.toCharArray(), 0, buffer.length());
			        hd.endElement("","",ElmMinVelocity);	
			                   
			        hd.startElement("","",ElmMaxVelocity,null);   
			        buffer = "" + se.getMaximumStrumVelocity();
			        hd.characters(buffer.toCharArray(), 0, buffer.length());
			        hd.endElement("","",ElmMaxVelocity);	  
			        
			        hd.startElement("","",ElmVelDist,null);   
				    buffer = se.getVelocityAllocTypeAsString();
				    hd.characters(buffer.toCharArray(), 0, buffer.length());
				    hd.endElement("","",ElmVelDist);
				                   
			        hd.endElement("","",ElmVelOverride);
				  }
			      
			       // <DelayOverride>
			       if (se.isDelayOverridden()) {
			        hd.startElement("","",ElmDelayOverride,null);    
				    hd.startElement("","",ElmMinStrumDelay,null);   
					buffer = "" + se.getMinimumStrumDelayPercent();
					hd.characters(buffer.toCharArray(), 0, buffer.length());
				    hd.endElement("","",ElmMinStrumDelay);	 
					            
				    hd.startElement("","",ElmMaxStrumDelay,null);   
					buffer = "" + se.getMaximumStrumDelayPercent();
					hd.characters(buffer.toCharArray(), 0, buffer.length());
				    hd.endElement("","",ElmMaxStrumDelay);	 
					            
				    hd.endElement("","",ElmDelayOverride);
				   }
				   
				   // <SpanOverride>
			       if (se.isSpanOverridden()) {
				     hd.startElement("","",ElmSpanOverride,null);    
					 hd.startElement("","",ElmSpanPercent,null);   
					 buffer = "" + se.getSpanPercentage();
					 hd.characters(buffer.toCharArray(), 0, buffer.length());
					 hd.endElement("","",ElmSpanPercent);	 
											            
					 hd.startElement("","",ElmSpanLoading,null);   
					 buffer = "" + se.getSpanLoading();
					 hd.characters(buffer.toCharArray(), 0, buffer.length());
				     hd.endElement("","",ElmSpanLoading);	 
							            
					 hd.endElement("","",ElmSpanOverride);
					}
					
					// <PitchBend>
			        if (se.isPitchBendActive()) {
				      // Written only while a bend is active; the loader calls enablePitchBend when
				      // this group closes.
				      hd.startElement("","",ElmNamePitchBendGrp,null);  	    	

				      hd.startElement("","",ElmNamePitchBendType,null);   
					  buffer = "" + se.getPitchBendType();
					  hd.characters(buffer.toCharArray(), 0, buffer.length());
					  hd.endElement("","",ElmNamePitchBendType);	 
				            
					  hd.startElement("","",ElmNamePitchBendDepth,null);   
					  buffer = "" + se.getPitchBendDepth();
					  hd.characters(buffer.toCharArray(), 0, buffer.length());
				      hd.endElement("","",ElmNamePitchBendDepth);	 
					            
				      hd.startElement("","",ElmNamePitchBendDelay,null);   
					  buffer = "" + se.getPitchBendOnsetDelay();
					  hd.characters(buffer.toCharArray(), 0, buffer.length());
				      hd.endElement("","",ElmNamePitchBendDelay);	 
						            
				      hd.startElement("","",ElmNamePitchBendDuration,null);   
					  buffer = "" + se.getPitchBendDuration();
					  hd.characters(buffer.toCharArray(), 0, buffer.length());
				      hd.endElement("","",ElmNamePitchBendDuration);	
				      
				      hd.endElement("","",ElmNamePitchBendGrp);
					}
				    
					hd.endElement("","",ElmNameStrumElement);			
			     } //end element in part		    		  
			    // End <StrumPart></StrumPart>
			    hd.endElement("","",partElementName);
			   } // end <StrumPart>
	        		hd.endElement("","",Elem);
			} // end track
	        hd.endElement("","",docname);		
		    hd.endDocument();
		    fileWriter.close();		                      
        } catch (Exception e) {
    	  System.out.println("Exception Writing Config File: " + e);	
    	  throw e;
        }  
    }
       
	/**
	 * Writes the whole sequence; -1 as play position means no sub sequence is cut.
	 */
	public void saveAsMidiFile(FileOutputStream fos, boolean enhancedMode, boolean dualInstrument ,boolean instrument2FomLoop) throws Exception 
	{
		saveAsMidiFile(fos, enhancedMode, dualInstrument, instrument2FomLoop, -1);
	}
    
    /** 
     * If playPosition > 0, only the sub sequence starting at that play position (a percentage of
     * the longest track) is written
     * @param fos
     * @throws Exception
     */
	public void saveAsMidiFile(FileOutputStream fos, boolean enhancedMode, boolean instrument2Enabled, boolean instrument2FomLoop, int playPosition) throws Exception 
	{
		// A new sequence per call, with midiResolution ticks per quarter note; getSequence returns
		// it afterwards.
		seq = new Sequence(Sequence.PPQ, midiResolution); 
	
		// Solo tracks win: if any track is soloed only solo tracks are written, muted or not;
		// otherwise every unmuted track is.
		ArrayList<StrumpyTrack> at = getSoloTracks();
		if (at.size() <= 0) {
			at = getUnmutedTracks();
		}
			
		int track_no = 0;
		for (int u = 0; u < at.size(); u++) { 
			track_no++;
			StrumpyTrack spt = at.get(u); 

			int chPriUsed = spt.getPrimaryMidiChannel();
            int chSecUsed = spt.getSecondaryMidiChannel(); 
            // A second MIDI track is created only when the caller enables the second instrument
            // and the track itself is dual; each instrument's enhanced mode can be cancelled per
            // track.
            boolean secChannelActive =  (instrument2Enabled && spt.isDualInstrument()); 
			boolean enhModePri = (enhancedMode && !spt.isPrimaryInstrumentCancelEnhMode());
			boolean enhModeSec = (enhancedMode && !spt.isSecondaryInstrumentCancelEnhMode());

			Track t = seq.createTrack(); 
			Track s = null;
			if (secChannelActive) {
			  s = seq.createTrack(); 
			}
        	int clock  = 0;        
			int delay = spt.getDelay();
        	// Ticks per track-delay unit, by integer division: tempo 120 at resolution 960 gives
        	// 115200 / 24000 = 4, so a delay of 5 starts the track at tick 20.
        	int clickCount = tempo * midiResolution / 24000;
        	clock += (delay * clickCount);
            MetaMessage mt = new MetaMessage();
            byte[] bt = ("Track " + track_no + " (1st Instr)").getBytes();
            // Meta type 0x03 is the MIDI track name event.
            mt.setMessage(0x03, bt, bt.length);
            t.add(new MidiEvent(mt, 0L));
            if (secChannelActive) {
                MetaMessage mt3 = new MetaMessage();
                byte[] bt3 = ("Track " + track_no + " (2nd Instr)").getBytes();
                mt3.setMessage(0x03, bt3, bt3.length);
                s.add(new MidiEvent(mt3, 0L));
            }          
            
            // Set tempo
            MetaMessage mt2 = new MetaMessage();
            // Microseconds per quarter note for the 0x51 set-tempo meta event, split big-endian
            // into three bytes. Tempo 120 gives 500000 = 0x07A120, so the bytes are 0x07, 0xA1,
            // 0x20.
            int mpqn = (60000000 / tempo);		
        	byte[] data = new byte[3];
        	data[2] = (byte)mpqn;
        	data[1] = (byte)((mpqn & 0XFF00) >> 8);
        	data[0] = (byte)((mpqn & 0XFF0000) >> 16);
        	mt2.setMessage(0x51, data, 3);
        	t.add(new MidiEvent(mt2, 0L));
            
        	if (secChannelActive) {
            	// The same tempo event object goes into both tracks at tick 0.
            	s.add(new MidiEvent(mt2, 0L));
            }
			  
        	int s_clock  = 0;
            int s_delay = spt.getSecondInstrumentDelay();
        	// The second instrument has its own delay but uses the same ticks-per-unit factor as
        	// the first.
        	s_clock += (s_delay * clickCount);
            
        	int midiInstrument = spt.getMidiInstrument();
            if (midiInstrument != 0) { // 0 means no instrument selected
            	ShortMessage mm = new ShortMessage();
            	// Status 192 (0xC0) is a MIDI program change; the stored program is one-based, so
            	// 26 is sent as 25.
            	mm.setMessage(192, chPriUsed, midiInstrument-1, -1);
            	t.add(new MidiEvent(mm, 0L));
            }
            
            if (secChannelActive) {                 
            	int midiInstrument2 = spt.getSecondMidiInstrument();
            	if (midiInstrument2 != 0) {
            		ShortMessage mm2 = new ShortMessage();          
                    mm2.setMessage(192, chSecUsed, midiInstrument2-1, -1);
                    s.add(new MidiEvent(mm2, 0L));
            	}
            }
            
            int p = spt.getPan();
            ShortMessage mm = new ShortMessage();         
            // Status 176 (0xB0) is a control change; controller 0xA (10) is pan, set at tick 0
            // from the track's pan value.
            mm.setMessage(176, chPriUsed, 0xA, p);
            t.add(new MidiEvent(mm, 0L));
                
            if (secChannelActive) {                 
            	int s_p = spt.getSecondInstrumentPan();   
            	ShortMessage mm2 = new ShortMessage();            	                      
                mm2.setMessage(176, chSecUsed, 0xA ,s_p);
                s.add(new MidiEvent(mm2, 0L));
            }

            // The build repeat groups constructs a list aligned using the source index
            ArrayList<PhraseRepeatGroup> upParts = buildRepeatGroups(spt);
            // The repeat counts of all groups are summed; the total decides whether group-based
            // generation is used.
            int totalGroupRepeatings = 0; 
            for (int q = 0; q < upParts.size(); q++) { // includes non group members
            	totalGroupRepeatings += upParts.get(q).getRepeatCount();
            }
            	
            // With any repeat, events come from the groups, which play their parts the set number
            // of times; otherwise parts are written straight from the track's list. Each
            // generateTrackEvents call returns the clock after its events, so phrases follow one
            // another, and the second instrument keeps its own clock.
            if (totalGroupRepeatings > 0) { // at least one group repeating
            	for (int ig = 0; ig < upParts.size(); ig++) {
            		PhraseRepeatGroup prg = upParts.get(ig);
                	clock = prg.generateTrackEvents(t, clock, chPriUsed, midiResolution, enhModePri, spt.getVol());                    
                	if (secChannelActive) {
                		s_clock = prg.generateTrackEvents(s,s_clock,chSecUsed, midiResolution, enhModeSec, spt.getSecondInstrumentVol()); 
                	}
            	}
            } else { // no group is repeating
	            
            	ArrayList<StrumPart> sps = spt.getStrumparts();
            	for (int v = 0; v < sps.size(); v++) {	
	               StrumPart sp = sps.get(v);
	               clock = sp.generateTrackEvents(t, clock,chPriUsed, midiResolution, enhModePri, spt.getVol());
	               if (secChannelActive) {
	                 s_clock = sp.generateTrackEvents(s, s_clock, chSecUsed, midiResolution, enhModeSec,spt.getSecondInstrumentVol());
	               }
            	}
            }           
            
            t.finalize();
            if (secChannelActive) {
            	s.finalize();
            }
		} // End at.size()
		
    MidiFile midiFile;
	// A positive playPosition writes only the sub sequence from getSubSequence; a null return
	// becomes an exception before anything is written.
	if (playPosition > 0) {		
		Sequence sub = this.seq.getSubSequence(playPosition);
		if (sub == null) {
			throw new Exception("Failed to create subsequence for partial playback");
		}
    	midiFile = new MidiFile(sub, this.midiResolution, this.tempo);      	   	
	} else {
		midiFile = new MidiFile(this.seq, this.midiResolution, this.tempo);
	}
    // fos is written but not closed here.
    midiFile.writeFile(fos);	
  }
	
    /**
     * Walks the phrases from last to first and prepends to the result, so groups come out in
     * phrase order. A phrase with a group-end repeat count closes a group reaching back to the
     * nearest start point, to the phrase after the previous group's end, or to the first phrase;
     * every other phrase becomes a group of its own. Example: P0 to P4 with P1 a start and P3
     * ending with count 2 gives [P0], [P1, P2, P3 x2], [P4].
     */
    public ArrayList<PhraseRepeatGroup> buildRepeatGroups(StrumpyTrack spt)
    {
    	/* 
    	 * The built list of repeat groups alignes with the source part index, meaning that the list begins with
    	 * one single group if the first phrase has no group assigned.  This is done to keep groups and parts in sequence.
    	 */
    	ArrayList<PhraseRepeatGroup> rv = new ArrayList<PhraseRepeatGroup>(20);    
     	ArrayList<StrumPart> srcParts = spt.getStrumparts();
      	for (int x = srcParts.size() - 1; x >= 0 ; x--) { 
      		StrumPart sp = srcParts.get(x);
      		if (sp.getGroupEndRepeatCount() > 0) { // group end point
      			PhraseRepeatGroup prg = new PhraseRepeatGroup();
      			rv.add(0, prg);
      			prg.setRepeatCount(sp.getGroupEndRepeatCount());			

      			// An end point on the first phrase makes a one-phrase group carrying the repeat
      			// count.
      			if (x != 0) {      			

      			// scan back to the end point of the previous group or to the start point of this group
      			int j = x - 1;
      			// j stops on the phrase where the group begins: a start point or index 0 is
      			// included, while a previous group's end point is stepped over by j++.
      			while (j >= 0) {
      				if (srcParts.get(j).getGroupEndRepeatCount() > 0) {
      					j++; // found end point of last group - group begins with the following part
      					break;
      				}
      				if (srcParts.get(j).isGroupStartPoint() || j == 0) {
      					break;
      				}
      				j--;
      			}
      			
  	    		for (int y = j; y <= x; y++) {  
				 		prg.addPart(srcParts.get(y));  
	  			}
      			
      			// x jumps to the group's first phrase, and the loop's x-- then moves to the phrase
      			// before it, so no phrase lands in two groups.
      			x = j;  
      		 } else { // single element
      			 prg.addPart(sp); 
      		 }
	  		
	      	} else { // single element
	      		
	      		PhraseRepeatGroup prg = new PhraseRepeatGroup();
	      		prg.addPart(sp); 
	      		rv.add(0, prg);
	      	} 
      	}    	
      	return rv;
    }
    
    /**
     * Place the strumPart at position i of the phrase list
     * @param sp
     * @param i
     */
    public void addStrumPart(StrumPart sp, int i)
    {
    	// Acts on the strumParts field, which after a load is the last track's phrase list, not
    	// necessarily the current track's. An index equal to the size appends; a larger one throws
    	// IndexOutOfBoundsException.
    	strumParts.add(i, sp);
    }
	       
    /**
     * Remove strumPart at position i from the model
     * @param i
     */
    public void removeStrumPart(int i)
    {
       // Works on the same list as addStrumPart; an index out of range throws
       // IndexOutOfBoundsException.
       strumParts.remove(i);
    }
    
    /**
     * Clears velocity, delay and span overrides on every phrase of every track by calling the
     * three methods below in turn.
     */
    public void clearOverrides()
    {
    	clearVelocityOverride();
    	clearDelayOverride();
    	clearSpanOverride();
    }
       
    public void clearVelocityOverride()
    {
      // Each phrase clears its own override; this loop only spreads the call over all tracks.
      for (int d = 0; d < trackList.size(); d++) { 
    	  ArrayList<StrumPart> parts = trackList.get(d).getStrumparts();
    	  for (int u = 0; u < parts.size(); u++) {
    	      parts.get(u).clearVelocityOverride();
    	  } 
      }
    }

    /**
     * Clear all phrase delay overrides
     */
    public void clearDelayOverride()
    {
        for (int d = 0; d < trackList.size(); d++) { 
      	  ArrayList<StrumPart> parts = trackList.get(d).getStrumparts();
      	  for (int u = 0; u < parts.size(); u++) {
      	      parts.get(u).clearDelayOverride();
      	  } 
        }
    }

    /**
     * Clear all phrase strum span overrides
     */
    public void clearSpanOverride()
    {
        for (int d = 0; d < trackList.size(); d++) { 
      	  ArrayList<StrumPart> parts = trackList.get(d).getStrumparts();
      	  for (int u = 0; u < parts.size(); u++) {
      	      parts.get(u).clearStrumSpanOverride();
      	  } 
        }
    }
          
	@Override
	public int describeContents() {
		// No file descriptors are written, so the contents flag is 0.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    
		// Fields are written in a fixed order that the Parcel constructor reads back in the same
		// order, so adding one means changing both. Phrase lists travel inside each track through
		// writeTypedList; strumParts, the models and the top-level MIDI settings are not written.
		dest.writeTypedList(trackList);  	
	    dest.writeString(currentMidiDeviceName);
	    // Single booleans go out as one-element arrays; the reader reuses one length-1 array for
	    // both.
	    dest.writeBooleanArray(new boolean[] { stopSequenceRequested });
	    dest.writeBooleanArray(new boolean[] { asTwelveString });
	    // File is Serializable, so the config file path travels as a serialized object; a null
	    // file is written and read back as null.
	    dest.writeSerializable(currentConfigFile);
	    dest.writeInt(midiResolution);
	    dest.writeInt(tempo);
	    dest.writeInt(currentTrack);
	    dest.writeInt(playPosition);
	}
	
	/**
	 * Required by Parcelable; rebuilds instances through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<StrumpyHandler> CREATOR
    = new Parcelable.Creator<StrumpyHandler>() {
	    public StrumpyHandler createFromParcel(Parcel in) {
		          return new StrumpyHandler(in);
		      }
	
	    public StrumpyHandler[] newArray(int size) {
		          return new StrumpyHandler[size];
		    }
  };
	
  /**
   * Restore from parcel
   * @param in
   */
  private StrumpyHandler(Parcel in) 
  {		
	  // trackList already exists from its initializer, so readTypedList fills it with tracks
	  // rebuilt by StrumpyTrack.CREATOR.
	  in.readTypedList(trackList, StrumpyTrack.CREATOR);   
      currentMidiDeviceName = in.readString();
      boolean[] ar = new boolean[1];
      // readBooleanArray needs an array of the length that was written, here 1.
      in.readBooleanArray(ar);
      stopSequenceRequested = ar[0];  
      in.readBooleanArray(ar);
      asTwelveString = ar[0];
      currentConfigFile = (File)in.readSerializable();
      midiResolution = in.readInt();
      tempo = in.readInt();
      currentTrack = in.readInt();
      playPosition = in.readInt();
  }
  
  /**
   * Solo status alone decides; a track that is both soloed and muted is still returned.
   */
  public ArrayList<StrumpyTrack> getSoloTracks()
  {
	  ArrayList<StrumpyTrack> rv = new ArrayList<StrumpyTrack>(16);
	  
      for (int c = 0; c < trackList.size(); c++) {
        StrumpyTrack st = trackList.get(c);
        if (st.isSolod()) {
          rv.add(st);
        }
      }	
      return rv;
  }
  
  /**
   * Mute status alone decides; solo is ignored here.
   */
  public ArrayList<StrumpyTrack> getUnmutedTracks()
  {
      ArrayList<StrumpyTrack> rv = new ArrayList<StrumpyTrack>(16);
  	  
      for (int c = 0; c < trackList.size(); c++) {
        StrumpyTrack st = trackList.get(c);
        if (!st.isMuted()) {
          rv.add(st);
        }
      }	
      return rv;
  }
  
  /**
   * True when there are no tracks, or none is unmuted and none is soloed; a soloed muted track
   * still counts as playable, matching how saveAsMidiFile chooses tracks.
   */
  public boolean noTracksToPlay()
  {
	  if (getTrackCount() == 0) {
		  return true; 
	  } else {
		  return (getUnmutedTracks().size() == 0 && getSoloTracks().size() == 0);
	  }  
  }
  
  /**
   * Return list of target phrases starting after the end of the source track & count of the remaining phrases
   * @param src 
   * @param tgt
   * @return
   */
  public SyncPhraseListResult getSyncPhraseList(StrumpyTrack src, StrumpyTrack tgt)
  { 
	  // Measures the source track with repeats included, expands the target's groups into their
	  // repeated phrase sequence, and keeps the target phrases that start after the source has
	  // ended. The returned count is how many phrases were not kept.
	  long source_ticks = 0;
	  long target_ticks = 0;
	  
	  ArrayList<PhraseRepeatGroup> prgSource = buildRepeatGroups(src);
	  for (int c = 0; c < prgSource.size(); c++) {
		  source_ticks += prgSource.get(c).getDurationInTicks(this.midiResolution);
	  }
	  
	  ArrayList<StrumPart> tgtParts = new ArrayList<StrumPart>(30);	  
	  ArrayList<PhraseRepeatGroup> prg = buildRepeatGroups(tgt);
	  for (int c = 0; c < prg.size(); c++) {
		 PhraseRepeatGroup t = prg.get(c);
		 tgtParts.addAll(t.getPropagatedStrumParts());		 		  
	  }
	  
	  ArrayList<StrumPart> rv = new ArrayList<StrumPart>(20);
	  for (int c = 0; c < tgtParts.size(); c++) {
		  long partDuration = tgtParts.get(c).getDurationInTicks(midiResolution);
		  target_ticks += partDuration;
		  // A phrase is kept only if its start (target_ticks minus partDuration) lies strictly
		  // after the source end. Example: source 100 ticks, target phrases 60, 60, 60 start at 0,
		  // 60 and 120, so only the third is kept and the count is 2. A phrase starting exactly at
		  // 100 is not kept.
		  if (target_ticks > source_ticks) {
			  if (target_ticks - partDuration > source_ticks ) {
				  rv.add(tgtParts.get(c));
			  }
		  }
	  }
	  
	  int syncCount = tgtParts.size() - rv.size();
	  return new SyncPhraseListResult(rv, syncCount);
  }
  
  /**
   * Return number of ticks by which the first count phrases of the target track exceed the source track, 
   * -1 if they don't or count is less than 1
   * @param src
   * @param tgt
   * @param count
   * @return
   */
  public long getFillTime(StrumpyTrack src, StrumpyTrack tgt, int count)
  {
	  // Compares the repeat-expanded target with the whole source, as getSyncPhraseList does, but
	  // sums only the first count target phrases. A count above the number of expanded phrases
	  // throws IndexOutOfBoundsException.
	  long source_ticks = 0;
	  long target_ticks = 0;
	  
	  if (count < 1) {
		  return -1;
	  }
	  
	  ArrayList<PhraseRepeatGroup> prgSource = buildRepeatGroups(src);	  
	  for (int c = 0; c < prgSource.size(); c++) {
		  source_ticks += prgSource.get(c).getDurationInTicks(this.midiResolution);
	  }
	  
	  ArrayList<StrumPart> tgtParts = new ArrayList<StrumPart>(30);	  
	  ArrayList<PhraseRepeatGroup> prg = buildRepeatGroups(tgt);
	  for (int c = 0; c < prg.size(); c++) {
		 PhraseRepeatGroup t = prg.get(c);
		 tgtParts.addAll(t.getPropagatedStrumParts());		 		  
	  }  

	  for (int c = 0; c < count; c++) {
	     StrumPart sp = tgtParts.get(c);
	     target_ticks += (sp.getDurationInTicks(this.midiResolution)); 
	  }
	  
	  // Example: source 100 ticks and two target phrases of 60 each give 120 - 100 = 20. A sum
	  // equal to or below the source gives -1.
	  long dt = target_ticks - source_ticks;
	  if (dt < 1) {
		  return -1;
	  } else {
		  return dt;
	  }
  }
  
  public ArrayList<ScheduledElement> getFlattenedElementsList(StrumPart sp)
  {
	  // Lays the phrase's elements out repeatCount times back to back, each with its start and
	  // length in ticks and milliseconds. A repeat count of 0 or less gives an empty list.
	  ArrayList<StrumElement> dst = sp.getStrumElements();
	  
	  ArrayList<ScheduledElement> rv = new ArrayList<ScheduledElement>();
	  int clocksused = 0;
	  for (int h = 0; h < sp.getRepeatCount(); h++) {	
	  for (int y = 0; y < dst.size(); y++) { 
		  StrumElement mel = dst.get(y);
		  ScheduledElement me = new ScheduledElement();
		  me.setStartClockTicks(clocksused);
		  // ticks * 60000 / (tempo * resolution) gives milliseconds: at tempo 120 and resolution
		  // 960 a 960-tick quarter note is 500 ms. The 60000L makes the product long, but tempo *
		  // midiResolution is still int arithmetic.
		  me.setStartTimeInMillisecs(clocksused * 60000L / (tempo * midiResolution));	
		  long duration = mel.getnoteTickDuration(midiResolution);
		  me.setDurationInClockTicks(duration);
		  me.setDurationInMillisecs(duration * 60000L / (tempo * midiResolution));
		  me.setModelElement(mel);
		  rv.add(me);
		  clocksused += duration;
	  }
     }
	  return rv;
  }
  
  public ArrayList<ScheduledPhrase> getFlattenedPhraseList(StrumpyTrack src)
  {	  
	  // Builds the track's timeline one phrase at a time from each group's flattened parts, so a
	  // repeated phrase appears once per repeat with a later start time. Each name joins the
	  // phrase name, its notes and the track name.
	  ArrayList<ScheduledPhrase> rv = new ArrayList<ScheduledPhrase>();
	  long clocksused = 0;
	  
	  ArrayList<PhraseRepeatGroup> repeatGroups = buildRepeatGroups(src);
	  
	  for (int g = 0; g < repeatGroups.size(); g++) {
		  PhraseRepeatGroup prg = repeatGroups.get(g);
		  ArrayList<PhraseRepeatGroupPart> prgp = prg.getFlattenedStrumParts();
		  for (int u = 0; u < prgp.size(); u++) {
			  PhraseRepeatGroupPart part = prgp.get(u);
			  StrumPart sp = part.getPart();
              ScheduledPhrase sphr = new ScheduledPhrase();
              sphr.setName(sp.getName() + " (" + sp.getNotes() + ") " + src.getName());
              sphr.setStartClockTicks(clocksused);
              sphr.setStartTimeInMillisecs(clocksused * 60000L / (tempo * midiResolution));	
			  long duration = sp.getDurationInTicks(midiResolution);
			  sphr.setDurationInClockTicks(duration);
			  sphr.setDurationInMillisecs(duration * 60000L / (tempo * midiResolution));
			  sphr.setModelPhrase(sp);
			  rv.add(sphr);
			  clocksused += sp.getDurationInTicks(midiResolution);
		  }  
	  }  
	  return rv;
  }
  
  public int getTempo() {
	return tempo;
  }

  /**
   * A value of 0 makes saveAsMidiFile and the flattening methods divide by zero.
   */
  public void setTempo(int tempo) {
	this.tempo = tempo;
  }

public int getPlayPosition() {
	return playPosition;
}

public void setPlayPosition(int playPosition) {
	this.playPosition = playPosition;
}


public int getCurrentTrack() {
	return currentTrack;
}

/**
 * Not checked against trackList; an out-of-range value makes getCurrentStrumpyTrack throw.
 */
public void setCurrentTrack(int currentTrack) {
	this.currentTrack = currentTrack;
}


public String getCurrentMidiDeviceName() {
	return currentMidiDeviceName;
}


public void setCurrentMidiDeviceName(String currentMidiDeviceName) {
	this.currentMidiDeviceName = currentMidiDeviceName;
}

  public String getCurrentMidiProgram() {
	return currentMidiProgram;
}

/**
 * null until saveAsMidiFile has run.
 */
public Sequence getSequence() {
	return seq;
}


public int getMidiInstrument() {
	return midiInstrument;
}


public void setMidiInstrument(int midiInstrument) {
	this.midiInstrument = midiInstrument;
}


public int getCurrentMidiChannel() {
	return currentMidiChannel;
}


/**
 * Besides this setter, only a MidiChannel element outside any track sets it during a load.
 */
public void setCurrentMidiChannel(int currentMidiChannel) {
	this.currentMidiChannel = currentMidiChannel;
}


public GeneralMidiModel getGeneralMidiModel() {
	return generalMidiModel;
}


public int getMidiResolution() {
	return midiResolution;
}


public void setMidiResolution(int midiResolution) {
	this.midiResolution = midiResolution;
}


/**
 * Returns the field's own list, so changes made through it change the model directly.
 */
public ArrayList<StrumPart> getStrumParts() {
	return strumParts;
}


public TempoModel getTempoModel() {
	return tempoModel;
}


/**
 * Returns the field's own list; adding or removing through it bypasses the currentTrack
 * adjustments in addTrackAtIndex and removeTrackAtIndex.
 */
public ArrayList<StrumpyTrack> getTracks() {
	return trackList;
}


public boolean isAsTwelveString() {
	return asTwelveString;
}


public void setAsTwelveString(boolean asTwelveString) {
	this.asTwelveString = asTwelveString;
}  
   
}
