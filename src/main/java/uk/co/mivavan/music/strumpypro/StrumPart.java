package uk.co.mivavan.music.strumpypro;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

/**
 * A strum part: a chord together with its velocity, delay and repeat settings, and the strum
 * elements that define how the chord is played in the time domain.
 */
public class StrumPart implements Serializable, Parcelable, Cloneable {

	// --- Static Data Members ---
	public static int IS_INSTRUMENT = 0;
	public static int IS_PERCUSSION = 1;

	// --- Class variables ---
	private String name;
	private String id;
	// These individual notes define a chord that is to be presented in a 'strum-like' fashion.
	private ArrayList<String> normalizedChordNotes = new ArrayList<String>(6);
	// This is the list of midi note numbers of the chord, built when generating the track
	// events.
	private ArrayList<Integer> chordMidiNoteNumbers = new ArrayList<Integer>(6);
	// A strum is defined as a series of strum elements on the time domain whose timings are
	// calculated when generating the midi events.
	private ArrayList<StrumElement> strumElements = new ArrayList<StrumElement>(10);
	// The root note of the chord.
	private String chordRoot;
	private ChordType chordType;
	private int octave;
	private int inversion;
	private int noteCount;
	private int noteSequence = 0;
	// Delay of the doubled octave notes as a percentage of the strum delays.
	private int twelveStringDelayPercent = 50;
	/**
	 * Used as the upper limit of the octave delay for picked notes.
	 */
	private int minTwelveStringDelayInTicks = 40;
	private int minimumStrumDelayPercent = 10;
	private int maximumStrumDelayPercent = 10;
	private int groupEndRepeatCount = 0;
	private boolean isGroupStartPoint = false;
	private boolean groupExitPoint = false;

	private int minimumStrumVelocity;
	private int maximumStrumVelocity;
	// Determines how the velocities are distributed over the notes of a strum.
	private VelocityAllocationType strumVelocityType;
	// The number of times the strum elements are played when generating the track events.
	private int repeatCount = 1;
	/**
	 * Indicates the type of this strum part, either instrument or percussion.
	 */
	private int type = 0;
	private boolean inPlay = false;

	public static final Parcelable.Creator<StrumPart> CREATOR = new Parcelable.Creator<StrumPart>() {
		@Override
		public StrumPart createFromParcel(Parcel in) {
			return new StrumPart(in);
		}

		@Override
		public StrumPart[] newArray(int size) {
			return new StrumPart[size];
		}
	};

	// --- Constructor (PRIVATE for use by parcel interface) ---
	/*
	 * Recreates a strum part from a parcel.
	 */
	private StrumPart(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them, so changing one side
		// without the other misreads every field after it. twelveStringDelayPercent,
		// minTwelveStringDelayInTicks and inPlay are not carried and keep their initial values.
		name = in.readString();
		id = in.readString();
		normalizedChordNotes = new ArrayList<String>();
		in.readStringList(normalizedChordNotes);
		in.readList(chordMidiNoteNumbers, null);
		// The class loader is needed so the StrumElement entries can be recreated.
		in.readList(strumElements, getClass().getClassLoader());
		chordType = (ChordType) in.readValue(null);
		chordRoot = in.readString();
		octave = in.readInt();
		inversion = in.readInt();
		noteSequence = in.readInt();
		noteCount = in.readInt();
		minimumStrumVelocity = in.readInt();
		maximumStrumVelocity = in.readInt();
		minimumStrumDelayPercent = in.readInt();
		maximumStrumDelayPercent = in.readInt();
		strumVelocityType = (VelocityAllocationType) in.readValue(null);
		repeatCount = in.readInt();
		groupEndRepeatCount = in.readInt();
		// Each boolean travels as a one-element array, and element 0 holds the value.
		groupExitPoint = in.createBooleanArray()[0];
		isGroupStartPoint = in.createBooleanArray()[0];
		type = in.readInt();
	}

	/**
	 * StrumPart constructor, the part holds a chord and a variety of overall characteristics
	 * which are used to color the chord when played.
	 */
	public StrumPart(String id, String name, int type) {
		super();
		this.id = id;
		this.name = name;
		this.type = type;
		// These defaults feed the chord lookup below for instrument parts only.
		chordRoot = "E";
		chordType = ChordType.MAJOR;
		octave = 3;
		noteCount = 6;
		inversion = 0;
		noteSequence = 0;
		minimumStrumVelocity = 60;
		maximumStrumVelocity = 100;
		strumVelocityType = VelocityAllocationType.BOTH_UP_AND_DOWN_STRUM_INCREASE;
		repeatCount = 1;
		// Fetch a default chord (based on the above properties).
		if (type == IS_INSTRUMENT) {
			normalizedChordNotes = MusicHelper.getChord(chordRoot, chordType, inversion, noteCount,
					octave);
		}
		else {
			// Percussion parts start with one drum label and five empty slots, six slots in all.
			normalizedChordNotes.add("038 GM1 (Acoustic Snare)");
			normalizedChordNotes.add(NoteSetModel.DEFAULT_NOTE_VALUE);
			normalizedChordNotes.add(NoteSetModel.DEFAULT_NOTE_VALUE);
			normalizedChordNotes.add(NoteSetModel.DEFAULT_NOTE_VALUE);
			normalizedChordNotes.add(NoteSetModel.DEFAULT_NOTE_VALUE);
			normalizedChordNotes.add(NoteSetModel.DEFAULT_NOTE_VALUE);
		}
	}

	public void clearNormalizedChordNotes() {
		for (int i = 0; i < normalizedChordNotes.size(); i++) {
			normalizedChordNotes.set(i, NoteSetModel.DEFAULT_NOTE_VALUE);
		}
	}

	public boolean areNotesSet() {
		int count = 0;
		for (int i = 0; i < normalizedChordNotes.size(); i++) {
			if (!normalizedChordNotes.get(i).equals(NoteSetModel.DEFAULT_NOTE_VALUE)) {
				count++;
			}
		}
		return (count > 0);
	}

	public String getDelimitedNotes() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < normalizedChordNotes.size(); i++) {
			if (!normalizedChordNotes.get(i).equalsIgnoreCase("None")) {
				// The separator depends on the slot index, not on whether a note was already
				// written. A skipped first slot therefore leaves the text starting with a comma.
				if (i != 0) {
					sb.append(", " + normalizedChordNotes.get(i));
				}
				else {
					sb.append(normalizedChordNotes.get(i));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * This method will return the notes as a space delimited set of string values.
	 * 
	 * @return The notes of this part, delimited by empty spaces.
	 */
	public String getNotes() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < normalizedChordNotes.size(); i++) {
			if (!normalizedChordNotes.get(i).equalsIgnoreCase("None")) {
				sb.append(normalizedChordNotes.get(i) + " ");
			}
		}
		return sb.toString();
	}

	/**
	 * Clone this object
	 * @return the cloned object
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		// Copy the properties
		StrumPart newRole = new StrumPart(id, name, type);
		// The constructor builds a default chord that the copies below overwrite. The note lists
		// are filled fresh, so they are not shared with this part.
		newRole.setChordRoot(chordRoot);
		newRole.setChordType(chordType);
		newRole.setOctave(octave);
		newRole.setInversion(inversion);
		newRole.setNoteCount(noteCount);
		newRole.setNoteSequence(noteSequence);
		newRole.setMinimumStrumVelocity(minimumStrumVelocity);
		newRole.setMaximumStrumVelocity(maximumStrumVelocity);
		newRole.setMinimumStrumDelayPercent(minimumStrumDelayPercent);
		newRole.setMaximumStrumDelayPercent(maximumStrumDelayPercent);
		newRole.setStrumVelocityType(strumVelocityType);
		newRole.setRepeatCount(repeatCount);
		newRole.setType(type);
		// Clone the normalized notes
		ArrayList<String> myNotes = newRole.getNormalizedChordNotes();
		myNotes.clear();
		for (int i = 0; i < normalizedChordNotes.size(); i++) {
			myNotes.add(new String(normalizedChordNotes.get(i)));
		}
		// Clone the chord note values
		ArrayList<Integer> midiNotes = newRole.getChordMidiNoteNumbers();
		midiNotes.clear();
		for (int i = 0; i < chordMidiNoteNumbers.size(); i++) {
			midiNotes.add(chordMidiNoteNumbers.get(i).intValue());
		}
		// Clone the strum elements
		ArrayList<StrumElement> elements = newRole.getStrumElements();
		elements.clear();
		for (int i = 0; i < strumElements.size(); i++) {
			elements.add((StrumElement) strumElements.get(i).clone());
		}
		return newRole;
	}

	/**
	 * This function calculates the number of ticks that a given note takes up in the time
	 * domain.
	 */
	private int getnoteTickDuration(StrumElement bar, int resolution) {
		// duration is a note denominator measured against a whole note of four quarters. With 480
		// ticks per quarter, duration 4 gives 480, one dot 720 and two dots 840, and an eighth
		// triplet gives 240 / 3 = 80. A duration of 0 throws ArithmeticException.
		int noteDuration = 0;
		noteDuration = (resolution * 4) / bar.getDuration();
		// Each dot adds half of the previously added value.
		if (bar.getDotCount() > 0) {
			int dottedValue = noteDuration;
			for (int i = 0; i < bar.getDotCount(); i++) {
				dottedValue = dottedValue / 2;
				noteDuration += dottedValue;
			}
		}
		// If this bar is to be a triplet value, then adjust.
		if (bar.isTriplet) {
			noteDuration /= 3;
		}
		return noteDuration;
	}

	public int getDurationInTicks(int timebase) {
		// This sums every element once, rests and ties included. repeatCount is not applied.
		int ticks = 0;
		for (int i = 0; i < strumElements.size(); i++) {
			ticks += getnoteTickDuration(strumElements.get(i), timebase);
		}
		return ticks;
	}

	/**
	 * This method establishes if this strum consists of rests and ties only.
	 */
	public boolean isSilent() {
		// Ties count as silent here, and an empty element list returns true.
		int cnt = 0;
		for (int i = 0; i < strumElements.size(); i++) {
			StrumElement bar = strumElements.get(i);
			if (bar.getDirection() == StrumElement.REST_STRUM_DIRECTION) {
				cnt++;
			}
			if (bar.getDirection() == StrumElement.TIE) {
				cnt++;
			}
		}
		return (cnt == strumElements.size());
	}

	public void removeAllSoundingElements() {
		int n = 0;
		for (int i = 0; i < strumElements.size(); i++) {
			StrumElement bar = strumElements.get(i);
			if (bar.getDirection() != StrumElement.REST_STRUM_DIRECTION) {
				strumElements.remove(i);
				// Remove also the tie notes (if any) following this note. They now start at i.
				n = i;
				if (n < strumElements.size()) {
					StrumElement nextBar = strumElements.get(n);
					if (nextBar.getDirection() == StrumElement.TIE) {
						while (n < strumElements.size()) {
							nextBar = strumElements.get(n);
							if (nextBar.getDirection() == StrumElement.TIE) {
								strumElements.remove(n);
							}
							else {
								break;
							}
						}
					}
				}
				// The element after the removed ones is now at i, so look at i again.
				i = n - 1;
			}
		}
	}

	/**
	 * This method builds the midi track data (events) for this strum part.
	 * 
	 * @param track
	 *            - The midi track instance
	 * @param tickIndex
	 *            - The tick offset of the first event
	 * @param midiChannel
	 *            - The overall midi channel this part is to be played on
	 * @param timebase
	 *            - The number of ticks in a quarter note
	 * @param volume
	 *            - The volume (0 - 127) the velocities are scaled by
	 * @return - The tick offset remaining after the last event of this strum part
	 * @throws Exception
	 *             (an error occured invalidating midi parameters)
	 */
	public int generateTrackEvents(Track track, int tickIndex, int midiChannel, int timebase,
			int volume) throws Exception {
		return generateTrackEvents(track, tickIndex, midiChannel, timebase, false, volume);
	}

	/**
	 * When includeOctave is set, each strummed note is doubled an octave higher to give a
	 * twelve string effect.
	 */
	public int generateTrackEvents(Track track, int tickIndex, int midiChannel, int timebase,
			boolean includeOctave, int volume) throws Exception {

		// Tick values given to MidiEvent in this method are gaps since the previous event, not
		// absolute positions. tickIndex carries the gap owed to the next event, so each branch
		// ends by setting it to the part of noteTickDuration its own events did not use. The value
		// returned is that leftover gap.
		ArrayList<String> selectedNotes = new ArrayList<String>(6);

		// Build a selected note set
		for (int i = 0; i < normalizedChordNotes.size(); i++) {
			String value = normalizedChordNotes.get(i);
			// Slots holding DEFAULT_NOTE_VALUE are left out, so the indexes used below refer to
			// the set notes only.
			if (!value.equals(NoteSetModel.DEFAULT_NOTE_VALUE)) {
				selectedNotes.add(value);
			}
		}

		// Midi status values: 144 = note on, 128 = note off.
		for (int seq = 0; seq < repeatCount; seq++) {
			// Traverse each strum element building the midi track events
			for (int barCount = 0; barCount < strumElements.size(); barCount++) {
				// The element list is replayed repeatCount times. A count of zero or less adds no
				// events and returns tickIndex unchanged.
				StrumElement bar = strumElements.get(barCount);
				int strumDirection = bar.getDirection();
				int noteTickDuration = getnoteTickDuration(bar, timebase);
				if (strumDirection == StrumElement.REST_STRUM_DIRECTION) {
					// Advance the tick index by the rest and the value of any tied notes
					int n = barCount + 1;
					if (n < strumElements.size()) {
						StrumElement nextBar = strumElements.get(n);
						if (nextBar.getDirection() == StrumElement.TIE) {
							while (n < strumElements.size()) {
								nextBar = strumElements.get(n);
								if (nextBar.getDirection() == StrumElement.TIE) {
									noteTickDuration += getnoteTickDuration(nextBar, timebase);
									n++;
								}
								else {
									break;
								}
							}
							barCount = n - 1;
						}
					}
					// The length is added rather than assigned, so consecutive rests build up one
					// gap.
					tickIndex += noteTickDuration;
				}
				else {
					// Determine if we need to play this on the percussion channel (channel 10).
					int midiChannelNumber = midiChannel + 1;
					// Percussion note lookup is chosen by the channel, 10 when counted from 1
					// (midiChannel 9), not by the part's type.
					if (midiChannelNumber == 10) {
						// Create the set of percussion notes using codes
						chordMidiNoteNumbers = MusicHelper.getMidiPercussionNotes(selectedNotes);
					}
					else {
						// Create the set of chord notes using the textual value (ie. C4, D7 etc)
						chordMidiNoteNumbers = MusicHelper.getMidiNotes(selectedNotes);
					}
					// This local shadows the noteCount field and counts the resolved MIDI notes.
					// The field chordMidiNoteNumbers itself was replaced above, so after
					// generation it holds the notes of the last sounding element.
					int noteCount = chordMidiNoteNumbers.size();
					int startPercentage = bar.getSpanPercentage();
					// Example: 6 notes at a 50% span gives 3. At 10% the product 60 / 100
					// truncates to 0 and is raised to 1, so a strum always sounds at least one
					// note.
					int sizeToProcess = (startPercentage * noteCount) / 100;
					if (sizeToProcess == 0) {
						sizeToProcess++;
					}
					ArrayList<String> subNotes = new ArrayList<String>(6);
					int spanLoading = bar.getSpanLoading();
					if (strumDirection == StrumElement.DOWN_STRUM_DIRECTION
							|| strumDirection == StrumElement.DOWN_STACCATO
							|| strumDirection == StrumElement.UP_STRUM_DIRECTION
							|| strumDirection == StrumElement.UP_STACCATO) {
						// spanLoading 0 takes the notes at the strum's starting end: the first
						// notes going down, the last going up. 1 takes the opposite end and 2 a
						// centred block. Any other value leaves subNotes empty.
						switch (spanLoading) {
						case 0:
							if (strumDirection == StrumElement.DOWN_STRUM_DIRECTION
									|| strumDirection == StrumElement.DOWN_STACCATO) {
								for (int i = 0; i < sizeToProcess; i++) {
									subNotes.add(selectedNotes.get(i));
								}
							}
							else {
								for (int i = (selectedNotes.size() - sizeToProcess); i < selectedNotes
										.size(); i++) {
									subNotes.add(selectedNotes.get(i));
								}
							}
							break;
						case 1:
							if (strumDirection == StrumElement.DOWN_STRUM_DIRECTION
									|| strumDirection == StrumElement.DOWN_STACCATO) {
								for (int i = (selectedNotes.size() - sizeToProcess); i < selectedNotes
										.size(); i++) {
									subNotes.add(selectedNotes.get(i));
								}
							}
							else {
								for (int i = 0; i < sizeToProcess; i++) {
									subNotes.add(selectedNotes.get(i));
								}
							}
							break;
						// Example: 6 notes with a span of 3 gives midPoint (6 - 3) / 2 = 1, so
						// notes 1 to 3 are used. With a span of 5 the one unused note is at the
						// top.
						case 2:
							// Centred notes
							int midPoint = (selectedNotes.size() - sizeToProcess) / 2;
							if (strumDirection == StrumElement.DOWN_STRUM_DIRECTION
									|| strumDirection == StrumElement.DOWN_STACCATO) {
								for (int i = midPoint; i < (midPoint + sizeToProcess); i++) {
									subNotes.add(selectedNotes.get(i));
								}
							}
							else {
								for (int i = midPoint; i < (midPoint + sizeToProcess); i++) {
									subNotes.add(selectedNotes.get(i));
								}
							}
							break;
						}
						// Transpose these notes into MIDI format
						if (midiChannelNumber == 10) {
							chordMidiNoteNumbers = MusicHelper.getMidiPercussionNotes(subNotes);
						}
						else {
							chordMidiNoteNumbers = MusicHelper.getMidiNotes(subNotes);
						}
						// Only strum and staccato elements narrow the note set. Every other
						// direction uses all selected notes.
						noteCount = sizeToProcess;
					}
					// Extend the note duration by the value of any tied notes that follow
					int n = barCount + 1;
					// Ties after a sounding element lengthen it instead of starting new notes.
					// barCount moves to the last tie so the outer loop resumes after them.
					if (n < strumElements.size()) {
						StrumElement nextBar = strumElements.get(n);
						if (nextBar.getDirection() == StrumElement.TIE) {
							while (n < strumElements.size()) {
								nextBar = strumElements.get(n);
								if (nextBar.getDirection() == StrumElement.TIE) {
									noteTickDuration += getnoteTickDuration(nextBar, timebase);
									n++;
								}
								else {
									break;
								}
							}
							barCount = n - 1;
						}
					}
					int strumStep = 0;
					int minDelayTicks = 0;
					int maxDelayTicks = 0;
					// Delays are a percentage of the note duration shared across the chord notes.
					// Example: 480 ticks, 6 notes and 10% give 4800 / 600 = 8 ticks per gap. A
					// noteCount of zero makes these divisions throw ArithmeticException.
					if (bar.isDelayOverridden()) {
						minDelayTicks = (bar.getMinimumStrumDelayPercent() * noteTickDuration)
								/ (noteCount * 100);
						maxDelayTicks = (bar.getMaximumStrumDelayPercent() * noteTickDuration)
								/ (noteCount * 100);
					}
					else {
						minDelayTicks = (minimumStrumDelayPercent * noteTickDuration)
								/ (noteCount * 100);
						maxDelayTicks = (maximumStrumDelayPercent * noteTickDuration)
								/ (noteCount * 100);
					}
					// Define the ranges to implement the delay
					int diffDelayTicks = maxDelayTicks - minDelayTicks;
					// Calculate how much of the strum is 'consumed' as a result of the delays
					int strumDelays = maxDelayTicks * noteCount;
					// Calculate the delay used to produce a 12 string effect
					int twelveStringExperience = (twelveStringDelayPercent * strumDelays) / 100;
					// Determine how much time will be left over after the strum delays
					int spareTicks = noteTickDuration - strumDelays;
					// Ensure that there is adequate time spare for the octave notes
					if (twelveStringExperience >= spareTicks) {
						// The octave share would not fit in the spare ticks, so the step is taken
						// from the spare time less one tick instead.
						spareTicks--;
						strumStep = spareTicks / noteCount;
					}
					else {
						// Example: an 8-tick maximum over 6 notes uses 48 ticks. Half of that is
						// 24, so each octave note follows its base note by 24 / 6 = 4 ticks.
						strumStep = twelveStringExperience / noteCount;
					}
					int maxStrumVelocity = 0;
					int minStrumVelocity = 0;
					VelocityAllocationType velocityType;
					// A velocity override on the element replaces the part's range and allocation
					// type together.
					if (bar.isVelocityOverridden()) {
						maxStrumVelocity = bar.getMaximumStrumVelocity();
						minStrumVelocity = bar.getMinimumStrumVelocity();
						velocityType = bar.getStrumVelocityType();
					}
					else {
						maxStrumVelocity = maximumStrumVelocity;
						minStrumVelocity = minimumStrumVelocity;
						velocityType = strumVelocityType;
					}
					Integer midiNoteValue = null;
					int vel = 0;
					// Play the first note of the chord only.
					if (strumDirection == StrumElement.FIRST_NOTE_DOWNWARD_DIRECTION) {
						// Only the first resolved note sounds, at the top velocity scaled by
						// volume; 100 at volume 64 gives 50.
						midiNoteValue = chordMidiNoteNumbers.get(0);
						vel = (maxStrumVelocity * volume) / 127;
						ShortMessage midiNoteOn = new ShortMessage();
						midiNoteOn.setMessage(144, midiChannel, midiNoteValue.intValue(), vel);
						track.add(new MidiEvent(midiNoteOn, tickIndex));
						ShortMessage midiNoteOff;
						if (includeOctave) {
							midiNoteOn = new ShortMessage();
							midiNoteOn.setMessage(144, midiChannel, midiNoteValue.intValue() + 12,
									vel);
							// The octave note starts 5 ticks after the root. Its note-off comes
							// duration - 6 ticks later and the root's at the same tick, so the
							// events span duration - 1 ticks, as in the single-note branch.
							track.add(new MidiEvent(midiNoteOn, 5));
							midiNoteOff = new ShortMessage();
							midiNoteOff.setMessage(128, midiChannel, midiNoteValue.intValue() + 12,
									vel);
							track.add(new MidiEvent(midiNoteOff, (noteTickDuration - 1) - 5));
							midiNoteOff = new ShortMessage();
							midiNoteOff.setMessage(128, midiChannel, midiNoteValue.intValue(), vel);
							track.add(new MidiEvent(midiNoteOff, 0));
						}
						else {
							midiNoteOff = new ShortMessage();
							midiNoteOff.setMessage(128, midiChannel, midiNoteValue.intValue(), vel);
							track.add(new MidiEvent(midiNoteOff, noteTickDuration - 1));
						}
						// noteOffTicks is always one less than noteTickDuration, so this always
						// leaves a 1-tick gap for the next event.
						int noteOffTicks = noteTickDuration - 1;
						if (noteOffTicks < noteTickDuration) {
							tickIndex = noteTickDuration - noteOffTicks;
						}
						else {
							tickIndex = 0;
						}
					}
					// Pick the notes of the chord one after the other.
					if (strumDirection == StrumElement.PICKED_DOWNWARD) {
						int[] velocities = getVelocities(noteCount, minStrumVelocity,
								maxStrumVelocity, velocityType, volume);
						// Each note gets an equal slice; 480 ticks over 6 notes gives 80.
						int pickSpacing = noteTickDuration / noteCount;
						// The octave delay is half the slice, capped at
						// minTwelveStringDelayInTicks and raised to at least 1 tick. An 80-tick
						// slice gives 40.
						int tmpStrumStep = (twelveStringDelayPercent * pickSpacing) / 100;
						if (minTwelveStringDelayInTicks < tmpStrumStep) {
							tmpStrumStep = minTwelveStringDelayInTicks;
						}
						if (tmpStrumStep == 0) {
							tmpStrumStep = 1;
						}
						int totalStrumTicksUsed = 0;
						for (int v = 0; v < noteCount; v++) {
							midiNoteValue = chordMidiNoteNumbers.get(v);
							// With UP_STRUM_INCREASE_ONLY every note uses maxStrumVelocity as it
							// stands, without the volume scaling that getVelocities applies.
							if (velocityType == VelocityAllocationType.UP_STRUM_INCREASE_ONLY) {
								vel = maxStrumVelocity;
							}
							else {
								vel = velocities[v];
							}
							ShortMessage midiNoteOn = new ShortMessage();
							midiNoteOn.setMessage(144, midiChannel, midiNoteValue.intValue(), vel);
							track.add(new MidiEvent(midiNoteOn, tickIndex));
							int noteOffTicks = 0;
							int startStrumpickingOffsetSpace = 0;
							if (includeOctave) {
								midiNoteOn = new ShortMessage();
								midiNoteOn.setMessage(144, midiChannel,
										midiNoteValue.intValue() + 12, vel);
								track.add(new MidiEvent(midiNoteOn, tmpStrumStep));
								startStrumpickingOffsetSpace = tmpStrumStep;
								// Both copies are released together pickSpacing - 1 ticks after
								// the root starts, leaving a 1-tick gap before the next pick.
								noteOffTicks = pickSpacing - (tmpStrumStep) - 1;
							}
							else {
								noteOffTicks = pickSpacing - 1;
							}
							int totalStrumPicksTicks = noteOffTicks + startStrumpickingOffsetSpace;
							ShortMessage midiNoteOff = new ShortMessage();
							midiNoteOff.setMessage(128, midiChannel, midiNoteValue.intValue(), vel);
							track.add(new MidiEvent(midiNoteOff, noteOffTicks));
							if (includeOctave) {
								midiNoteOff = new ShortMessage();
								midiNoteOff.setMessage(128, midiChannel,
										midiNoteValue.intValue() + 12, vel);
								track.add(new MidiEvent(midiNoteOff, 0L));
							}
							// Start the next note after the space left over, if any
							if (v < noteCount - 1) {
								if (totalStrumPicksTicks < pickSpacing) {
									tickIndex = pickSpacing - totalStrumPicksTicks;
								}
								else {
									tickIndex = 0;
								}
								totalStrumTicksUsed += tickIndex;
							}
							totalStrumTicksUsed += totalStrumPicksTicks;
						}
						// Now advance the time index, ready for the next instruction for the
						// sequencer
						if (totalStrumTicksUsed < noteTickDuration) {
							// Truncation from pickSpacing is passed on here. Example: 500 ticks
							// over 6 notes uses 6 × 82 + 5 = 497, leaving a 3-tick gap.
							tickIndex = noteTickDuration - totalStrumTicksUsed;
						}
						else {
							tickIndex = 0;
						}
					}
					// Play the chord notes ascending over two octaves.
					if (strumDirection == StrumElement.ARP_I_UP) {
						// Two passes over the chord, the second 12 semitones higher, so 2 ×
						// noteCount picks share the duration. A note above 127 adds no events and
						// no ticks, and its time goes to the final gap.
						int totalArpeggiatedNotes = noteCount * 2;
						int[] velocities = getVelocities(totalArpeggiatedNotes, minStrumVelocity,
								maxStrumVelocity, velocityType, volume);
						int pickSpacing = noteTickDuration / totalArpeggiatedNotes;
						int totalStrumTicksUsed = 0;
						int countNote = 0;
						for (int o = 0; o < 2; o++) {
							for (int p = 0; p < noteCount; p++) {
								if (velocityType == VelocityAllocationType.UP_STRUM_INCREASE_ONLY) {
									vel = maxStrumVelocity;
								}
								else {
									// The table is indexed across both passes, so the upper octave
									// continues the lower one's velocities.
									vel = velocities[o * noteCount + p];
								}
								midiNoteValue = chordMidiNoteNumbers.get(p).intValue() + (o * 12);
								if (midiNoteValue.intValue() <= 127) {
									ShortMessage midiNoteOn = new ShortMessage();
									midiNoteOn.setMessage(144, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOn, tickIndex));
									int noteOffTicks = pickSpacing - 1;
									ShortMessage midiNoteOff = new ShortMessage();
									midiNoteOff.setMessage(128, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOff, noteOffTicks));
									// Start the next note after the space left over, if any
									if (countNote < totalArpeggiatedNotes - 1) {
										if (noteOffTicks < pickSpacing) {
											tickIndex = pickSpacing - noteOffTicks;
										}
										else {
											tickIndex = 0;
										}
										totalStrumTicksUsed += tickIndex;
									}
									else {
										tickIndex = noteOffTicks;
									}
									totalStrumTicksUsed += noteOffTicks;
									countNote++;
								}
							}
						}
						// Now advance the time index, ready for the next instruction for the
						// sequencer
						if (totalStrumTicksUsed < noteTickDuration) {
							tickIndex = noteTickDuration - totalStrumTicksUsed;
						}
						else {
							tickIndex = 0;
						}
					}
					// Play the chord notes descending over two octaves.
					if (strumDirection == StrumElement.ARP_I_DOWN) {
						// The descent runs from the top of the upper octave to the root.
						// Velocities are indexed by ascending position, so the first note played
						// takes the last table entry.
						int totalArpeggiatedNotes = noteCount * 2;
						int[] velocities = getVelocities(totalArpeggiatedNotes, minStrumVelocity,
								maxStrumVelocity, velocityType, volume);
						int pickSpacing = noteTickDuration / totalArpeggiatedNotes;
						int totalStrumTicksUsed = 0;
						int countNote = 0;
						for (int o = 1; o > -1; o--) {
							for (int p = noteCount - 1; p > -1; p--) {
								// Mirroring the ascending branch, DOWN_STRUM_INCREASE_ONLY is the
								// type that forces maxStrumVelocity here.
								if (velocityType == VelocityAllocationType.DOWN_STRUM_INCREASE_ONLY) {
									vel = maxStrumVelocity;
								}
								else {
									vel = velocities[o * noteCount + p];
								}
								midiNoteValue = chordMidiNoteNumbers.get(p).intValue() + (o * 12);
								if (midiNoteValue.intValue() <= 127) {
									ShortMessage midiNoteOn = new ShortMessage();
									midiNoteOn.setMessage(144, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOn, tickIndex));
									int noteOffTicks = pickSpacing - 1;
									ShortMessage midiNoteOff = new ShortMessage();
									midiNoteOff.setMessage(128, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOff, noteOffTicks));
									// Start the next note after the space left over, if any
									if (countNote < totalArpeggiatedNotes - 1) {
										if (noteOffTicks < pickSpacing) {
											tickIndex = pickSpacing - noteOffTicks;
										}
										else {
											tickIndex = 0;
										}
										totalStrumTicksUsed += tickIndex;
									}
									else {
										tickIndex = noteOffTicks;
									}
									totalStrumTicksUsed += noteOffTicks;
									countNote++;
								}
							}
						}
						// Now advance the time index, ready for the next instruction for the
						// sequencer
						if (totalStrumTicksUsed < noteTickDuration) {
							tickIndex = noteTickDuration - totalStrumTicksUsed;
						}
						else {
							tickIndex = 0;
						}
					}
					// Play the chord notes ascending and then descending over two octaves.
					if (strumDirection == StrumElement.ARP_I_UP_AND_DOWN) {
						// Up then down gives 4 × noteCount picks, but the table has only 2 ×
						// noteCount entries. The descent reuses the ascent's velocities in
						// mirrored order.
						int totalArpeggiatedNotes = noteCount * 4;
						int[] velocities = getVelocities(noteCount * 2, minStrumVelocity,
								maxStrumVelocity, velocityType, volume);
						int pickSpacing = noteTickDuration / totalArpeggiatedNotes;
						int totalStrumTicksUsed = 0;
						int countNote = 0;
						for (int o = 0; o < 2; o++) {
							for (int p = 0; p < noteCount; p++) {
								if (velocityType == VelocityAllocationType.UP_STRUM_INCREASE_ONLY) {
									vel = maxStrumVelocity;
								}
								else {
									vel = velocities[o * noteCount + p];
								}
								midiNoteValue = chordMidiNoteNumbers.get(p).intValue() + (o * 12);
								if (midiNoteValue.intValue() <= 127) {
									ShortMessage midiNoteOn = new ShortMessage();
									midiNoteOn.setMessage(144, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOn, tickIndex));
									int noteOffTicks = pickSpacing - 1;
									ShortMessage midiNoteOff = new ShortMessage();
									midiNoteOff.setMessage(128, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOff, noteOffTicks));
									// Start the next note after the space left over, if any
									if (countNote < totalArpeggiatedNotes - 1) {
										if (noteOffTicks < pickSpacing) {
											tickIndex = pickSpacing - noteOffTicks;
										}
										else {
											tickIndex = 0;
										}
										totalStrumTicksUsed += tickIndex;
									}
									else {
										tickIndex = noteOffTicks;
									}
									totalStrumTicksUsed += noteOffTicks;
									countNote++;
								}
							}
						}
						// The descent counts with its own counter against the 4 × noteCount total,
						// so every descending note keeps its 1-tick gap.
						int countDownNote = 0;
						for (int o = 1; o > -1; o--) {
							for (int p = noteCount - 1; p > -1; p--) {
								if (velocityType == VelocityAllocationType.DOWN_STRUM_INCREASE_ONLY) {
									vel = maxStrumVelocity;
								}
								else {
									vel = velocities[o * noteCount + p];
								}
								midiNoteValue = chordMidiNoteNumbers.get(p).intValue() + (o * 12);
								if (midiNoteValue.intValue() <= 127) {
									ShortMessage midiNoteOn = new ShortMessage();
									midiNoteOn.setMessage(144, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOn, tickIndex));
									int noteOffTicks = pickSpacing - 1;
									ShortMessage midiNoteOff = new ShortMessage();
									midiNoteOff.setMessage(128, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOff, noteOffTicks));
									// Start the next note after the space left over, if any
									if (countDownNote < totalArpeggiatedNotes - 1) {
										if (noteOffTicks < pickSpacing) {
											tickIndex = pickSpacing - noteOffTicks;
										}
										else {
											tickIndex = 0;
										}
										totalStrumTicksUsed += tickIndex;
									}
									else {
										tickIndex = noteOffTicks;
									}
									totalStrumTicksUsed += noteOffTicks;
									countDownNote++;
								}
							}
						}
						// Now advance the time index, ready for the next instruction for the
						// sequencer
						if (totalStrumTicksUsed < noteTickDuration) {
							tickIndex = noteTickDuration - totalStrumTicksUsed;
						}
						else {
							tickIndex = 0;
						}
					}
					// Play the arpeggio by stepping through the intervals between the chord
					// notes.
					if (strumDirection == StrumElement.ARP_II_UP
							|| strumDirection == StrumElement.ARP_II_DOWN
							|| strumDirection == StrumElement.ARP_II_UP_AND_DOWN) {
						// Build the array representing the intervals between the notes of this
						// strum
						int[] steps = new int[noteCount];
						// Steps hold the interval to the next chord note, and the last step
						// returns to the root an octave up. Example: notes 60, 64, 67 give steps
						// 4, 3 and 12 - (7 % 12) = 5, so the ascending run over 2 × 3 notes is 60,
						// 64, 67, 72, 76, 79.
						for (int v = 0; v < noteCount; v++) {
							if (v == (noteCount - 1)) {
								steps[v] = 12 - ((chordMidiNoteNumbers.get(v) - chordMidiNoteNumbers
										.get(0)) % 12);
							}
							else {
								steps[v] = (chordMidiNoteNumbers.get(v + 1) - chordMidiNoteNumbers
										.get(v));
							}
						}
						int countNote = 0;
						int note = 0;
						int offsSet = 0;
						int totalStrumTicksUsed = 0;
						// Ascending
						if (strumDirection == StrumElement.ARP_II_UP) {
							int totalArpeggiatedNotes = noteCount * 2;
							int[] velocities = getVelocities(totalArpeggiatedNotes,
									minStrumVelocity, maxStrumVelocity, velocityType, volume);
							int pickSpacing = noteTickDuration / totalArpeggiatedNotes;
							for (int v = 0; v < totalArpeggiatedNotes; v++) {
								if (velocityType == VelocityAllocationType.UP_STRUM_INCREASE_ONLY) {
									vel = maxStrumVelocity;
								}
								else {
									vel = velocities[v];
								}
								// Get the next note from the previous one plus the step value
								if (v == 0) {
									midiNoteValue = chordMidiNoteNumbers.get(0);
									note = midiNoteValue.intValue();
								}
								else {
									midiNoteValue = note + steps[offsSet];
									note = midiNoteValue.intValue();
									// offsSet cycles through the steps and wraps to 0 after the
									// last one.
									if (offsSet == steps.length - 1) {
										offsSet = 0;
									}
									else {
										offsSet++;
									}
								}
								if (midiNoteValue.intValue() <= 127) {
									ShortMessage midiNoteOn = new ShortMessage();
									midiNoteOn.setMessage(144, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOn, tickIndex));
									int noteOffTicks = pickSpacing - 1;
									ShortMessage midiNoteOff = new ShortMessage();
									midiNoteOff.setMessage(128, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOff, noteOffTicks));
									if (countNote < totalArpeggiatedNotes - 1) {
										if (noteOffTicks < pickSpacing) {
											tickIndex = pickSpacing - noteOffTicks;
										}
										else {
											tickIndex = 0;
										}
										totalStrumTicksUsed += tickIndex;
									}
									else {
										tickIndex = noteOffTicks;
									}
									totalStrumTicksUsed += noteOffTicks;
									countNote++;
								}
							}
						}
						// Descending
						if (strumDirection == StrumElement.ARP_II_DOWN) {
							int totalArpeggiatedNotes = noteCount * 2;
							int[] velocities = getVelocities(totalArpeggiatedNotes,
									minStrumVelocity, maxStrumVelocity, velocityType, volume);
							int pickSpacing = noteTickDuration / totalArpeggiatedNotes;
							// Find the top note of the ascending run to start descending from
							for (int v = 0; v < totalArpeggiatedNotes; v++) {
								// This first pass adds no events. It walks the ascending run,
								// taking only steps that stay within note 127, to find the note
								// the descent starts from.
								if (v == 0) {
									midiNoteValue = chordMidiNoteNumbers.get(0);
									note = midiNoteValue.intValue();
								}
								else {
									if (note + steps[offsSet] <= 127) {
										midiNoteValue = note + steps[offsSet];
										note = midiNoteValue.intValue();
										if (offsSet == steps.length - 1) {
											offsSet = 0;
										}
										else {
											offsSet++;
										}
									}
								}
							}
							// Step back one so the descent first undoes the last step taken.
							// Example: after 60 to 79 the index is back on the step of 3, so the
							// descent plays 79, 76, 72, 67, 64, 60.
							if (offsSet == 0) {
								offsSet = steps.length - 1;
							}
							else {
								offsSet--;
							}
							for (int v = 0; v < totalArpeggiatedNotes; v++) {
								if (velocityType == VelocityAllocationType.DOWN_STRUM_INCREASE_ONLY) {
									vel = maxStrumVelocity;
								}
								else {
									// Velocities are read backwards so the descent mirrors the
									// ascending allocation.
									vel = velocities[(totalArpeggiatedNotes - v) - 1];
								}
								// Get the next note from the previous one minus the step value
								if (v == 0) {
									// The first descending note is the top note found above, not a
									// new step.
									note = midiNoteValue.intValue();
								}
								else {
									midiNoteValue = note - steps[offsSet];
									note = midiNoteValue.intValue();
									if (offsSet == 0) {
										offsSet = steps.length - 1;
									}
									else {
										offsSet--;
									}
								}
								if (midiNoteValue.intValue() <= 127) {
									ShortMessage midiNoteOn = new ShortMessage();
									midiNoteOn.setMessage(144, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOn, tickIndex));
									int noteOffTicks = pickSpacing - 1;
									ShortMessage midiNoteOff = new ShortMessage();
									midiNoteOff.setMessage(128, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOff, noteOffTicks));
									if (countNote < totalArpeggiatedNotes - 1) {
										if (noteOffTicks < pickSpacing) {
											tickIndex = pickSpacing - noteOffTicks;
										}
										else {
											tickIndex = 0;
										}
										totalStrumTicksUsed += tickIndex;
									}
									else {
										tickIndex = noteOffTicks;
									}
									totalStrumTicksUsed += noteOffTicks;
									countNote++;
								}
							}
						}
						// Ascending then descending
						if (strumDirection == StrumElement.ARP_II_UP_AND_DOWN) {
							int totalArpeggiatedNotes = noteCount * 4;
							int totalArpeggiatedCycleNotes = noteCount * 2;
							int[] velocities = getVelocities(totalArpeggiatedCycleNotes,
									minStrumVelocity, maxStrumVelocity, velocityType, volume);
							int pickSpacing = noteTickDuration / totalArpeggiatedNotes;
							// UP
							for (int v = 0; v < totalArpeggiatedCycleNotes; v++) {
								if (velocityType == VelocityAllocationType.UP_STRUM_INCREASE_ONLY) {
									vel = maxStrumVelocity;
								}
								else {
									vel = velocities[v];
								}
								if (v == 0) {
									midiNoteValue = chordMidiNoteNumbers.get(0);
									note = midiNoteValue.intValue();
								}
								else {
									midiNoteValue = note + steps[offsSet];
									note = midiNoteValue.intValue();
									if (offsSet == steps.length - 1) {
										offsSet = 0;
									}
									else {
										offsSet++;
									}
								}
								if (midiNoteValue.intValue() <= 127) {
									ShortMessage midiNoteOn = new ShortMessage();
									midiNoteOn.setMessage(144, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOn, tickIndex));
									int noteOffTicks = pickSpacing - 1;
									ShortMessage midiNoteOff = new ShortMessage();
									midiNoteOff.setMessage(128, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOff, noteOffTicks));
									if (countNote < totalArpeggiatedNotes - 1) {
										if (noteOffTicks < pickSpacing) {
											tickIndex = pickSpacing - noteOffTicks;
										}
										else {
											tickIndex = 0;
										}
										totalStrumTicksUsed += tickIndex;
									}
									else {
										tickIndex = noteOffTicks;
									}
									totalStrumTicksUsed += noteOffTicks;
									countNote++;
								}
							}
							// As in the descending case, step back one so the descent reverses the
							// ascent. Its first note repeats the top note just played, because the
							// first pass of the loop below takes no step.
							if (offsSet == 0) {
								offsSet = steps.length - 1;
							}
							else {
								offsSet--;
							}
							int countDownNote = 0;
							// DOWN
							for (int v = 0; v < totalArpeggiatedCycleNotes; v++) {
								if (velocityType == VelocityAllocationType.DOWN_STRUM_INCREASE_ONLY) {
									vel = maxStrumVelocity;
								}
								else {
									vel = velocities[(totalArpeggiatedCycleNotes - v) - 1];
								}
								if (v == 0) {
									note = midiNoteValue.intValue();
								}
								else {
									midiNoteValue = note - steps[offsSet];
									note = midiNoteValue.intValue();
									if (offsSet == 0) {
										offsSet = steps.length - 1;
									}
									else {
										offsSet--;
									}
								}
								if (midiNoteValue.intValue() <= 127) {
									ShortMessage midiNoteOn = new ShortMessage();
									midiNoteOn.setMessage(144, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOn, tickIndex));
									int noteOffTicks = pickSpacing - 1;
									ShortMessage midiNoteOff = new ShortMessage();
									midiNoteOff.setMessage(128, midiChannel,
											midiNoteValue.intValue(), vel);
									track.add(new MidiEvent(midiNoteOff, noteOffTicks));
									if (countDownNote < totalArpeggiatedNotes - 1) {
										if (noteOffTicks < pickSpacing) {
											tickIndex = pickSpacing - noteOffTicks;
										}
										else {
											tickIndex = 0;
										}
										totalStrumTicksUsed += tickIndex;
									}
									else {
										tickIndex = noteOffTicks;
									}
									totalStrumTicksUsed += noteOffTicks;
									countDownNote++;
								}
							}
						}
						// Now advance the time index, ready for the next instruction for the
						// sequencer
						if (totalStrumTicksUsed < noteTickDuration) {
							tickIndex = noteTickDuration - totalStrumTicksUsed;
						}
						else {
							tickIndex = 0;
						}
					}
					// Strum the selected notes from the first to the last.
					if (strumDirection == StrumElement.DOWN_STRUM_DIRECTION
							|| strumDirection == StrumElement.DOWN_STACCATO) {
						int totalStrumTicksUsed = 0;
						Random random = new Random();
						int[] velocities = getVelocities(noteCount, minStrumVelocity,
								maxStrumVelocity, velocityType, volume);
						int stackDelayTicks = 0;
						int sumStrumDelays = 0;
						for (int v = 0; v < noteCount; v++) {
							Integer noteNumber = chordMidiNoteNumbers.get(v);
							if (bar.isNoteToBePicked(v)) {
								if (velocityType == VelocityAllocationType.UP_STRUM_INCREASE_ONLY) {
									vel = maxStrumVelocity;
								}
								else {
									vel = velocities[v];
								}
								ShortMessage midiNoteOn = new ShortMessage();
								// Factor in a random delay between the notes of this strum.
								if (diffDelayTicks > 0) {
									// nextInt(diff + 1) makes the maximum reachable. Example: a
									// range of 8 to 12 ticks chooses from five values.
									stackDelayTicks = minDelayTicks
											+ random.nextInt(diffDelayTicks + 1);
								}
								else {
									stackDelayTicks = minDelayTicks;
								}
								// The first chord note sounds after the gap owed from before this
								// element. Later notes wait their own random delay, and notes not
								// picked add no time.
								if (v > 0) {
									sumStrumDelays += stackDelayTicks;
									totalStrumTicksUsed += stackDelayTicks;
									tickIndex = stackDelayTicks;
								}
								midiNoteOn.setMessage(144, midiChannel, noteNumber.intValue(), vel);
								track.add(new MidiEvent(midiNoteOn, tickIndex));
								if (includeOctave) {
									// Apply the 12-string delay
									sumStrumDelays += strumStep;
									// The octave copy follows its base note after strumStep. The
									// next base note's delay is counted from this octave note.
									totalStrumTicksUsed += strumStep;
									midiNoteOn = new ShortMessage();
									midiNoteOn.setMessage(144, midiChannel,
											noteNumber.intValue() + 12, vel);
									track.add(new MidiEvent(midiNoteOn, strumStep));
									tickIndex = strumStep;
								}
							}
						}
						int samplingPeriod = 0;
						if (strumDirection == StrumElement.DOWN_STRUM_DIRECTION) {
							// Notes are held for whatever time remains, less one tick. Example:
							// 480 ticks with 40 used by delays gives a 439-tick hold, and 480 -
							// (40 + 439) = 1 tick is passed on to the next event.
							samplingPeriod = noteTickDuration - totalStrumTicksUsed - 1;
							if (bar.isPitchBendActive()) {
								// Bend events sit between the last note-on and the note-offs. The
								// ticks they use move from the hold into the delays, so the
								// element's total length is unchanged.
								int anticipatedBendRange = addPitchBendEvents(bar
										.getPitchBendType(), bar.getPitchBendDepth(), bar
										.getPitchBendOnsetDelay(), bar.getPitchBendDuration(),
										samplingPeriod, midiChannel, track);
								sumStrumDelays += anticipatedBendRange;
								samplingPeriod -= anticipatedBendRange;
							}
						}
						else {
							// Staccato notes are released after the last strum delay
							samplingPeriod = stackDelayTicks;
							totalStrumTicksUsed += stackDelayTicks;
						}
						int ticksUsed = sumStrumDelays + samplingPeriod;
						// Add the note offs
						for (int v = 0; v < noteCount; v++) {
							Integer noteNumber = chordMidiNoteNumbers.get(v);
							if (bar.isNoteToBePicked(v)) {
								ShortMessage midiNoteOff = new ShortMessage();
								midiNoteOff.setMessage(128, midiChannel, noteNumber.intValue(), vel);
								track.add(new MidiEvent(midiNoteOff, samplingPeriod));
								if (includeOctave) {
									midiNoteOff = new ShortMessage();
									midiNoteOff.setMessage(128, midiChannel,
											noteNumber.intValue() + 12, vel);
									track.add(new MidiEvent(midiNoteOff, 0L));
								}
								// Only the first note-off carries the hold time. The rest follow
								// at a zero gap, so the whole chord is released at once.
								samplingPeriod = 0;
							}
						}
						// Staccato passes the unused rest of the duration to the next event. The
						// chord sounds short but the element keeps its full length.
						if (strumDirection == StrumElement.DOWN_STACCATO) {
							if (noteTickDuration >= totalStrumTicksUsed) {
								tickIndex = noteTickDuration - totalStrumTicksUsed;
							}
							else {
								tickIndex = 0;
							}
						}
						else {
							// Now advance the time index, ready for the next instruction for the
							// sequencer
							if (ticksUsed < noteTickDuration) {
								// ticksUsed includes any bend ticks, so the gap handed on still
								// completes the element's duration. The pitch bend is then
								// re-centred at a zero gap, whether or not this strum bent it.
								tickIndex = noteTickDuration - ticksUsed;
							}
							else {
								tickIndex = 0;
							}
							// Reset any bendings that are taking place
							resetPitchBend(track, midiChannel);
						}
					}
					// Strum the selected notes from the last to the first.
					if (strumDirection == StrumElement.UP_STRUM_DIRECTION
							|| strumDirection == StrumElement.UP_STACCATO) {
						int totalStrumTicksUsed = 0;
						Random aRandom = new Random();
						int[] velocities = getVelocities(noteCount, minStrumVelocity,
								maxStrumVelocity, velocityType, volume);
						int stackDelayTicks = 0;
						int sumStrumDelays = 0;
						Integer noteNumber;
						for (int v = noteCount - 1; v > -1; v--) {
							// The strum plays from the last note to the first. Velocities are read
							// in play order, so the first note sounded takes velocities[0].
							noteNumber = chordMidiNoteNumbers.get(v);
							if (bar.isNoteToBePicked(v)) {
								// For up strums it is DOWN_STRUM_INCREASE_ONLY that forces
								// maxStrumVelocity.
								if (velocityType == VelocityAllocationType.DOWN_STRUM_INCREASE_ONLY) {
									vel = maxStrumVelocity;
								}
								else {
									vel = velocities[(noteCount - v) - 1];
								}
								ShortMessage midiNoteOn = new ShortMessage();
								// Factor in a random delay between the notes of this strum.
								if (diffDelayTicks > 0) {
									stackDelayTicks = minDelayTicks
											+ aRandom.nextInt(diffDelayTicks + 1);
								}
								else {
									stackDelayTicks = minDelayTicks;
								}
								// Here the highest-index note starts the strum and takes no delay.
								if (v < noteCount - 1) {
									sumStrumDelays += stackDelayTicks;
									totalStrumTicksUsed += stackDelayTicks;
									tickIndex = stackDelayTicks;
								}
								midiNoteOn.setMessage(144, midiChannel, noteNumber.intValue(), vel);
								track.add(new MidiEvent(midiNoteOn, tickIndex));
								if (includeOctave) {
									// Apply the 12-string delay
									sumStrumDelays += strumStep;
									totalStrumTicksUsed += strumStep;
									midiNoteOn = new ShortMessage();
									midiNoteOn.setMessage(144, midiChannel,
											noteNumber.intValue() + 12, vel);
									track.add(new MidiEvent(midiNoteOn, strumStep));
									tickIndex = strumStep;
								}
							}
						}
						int samplingPeriod = 0;
						if (strumDirection == StrumElement.UP_STRUM_DIRECTION) {
							samplingPeriod = noteTickDuration - totalStrumTicksUsed - 1;
							if (bar.isPitchBendActive()) {
								int anticipatedBendRange = addPitchBendEvents(bar
										.getPitchBendType(), bar.getPitchBendDepth(), bar
										.getPitchBendOnsetDelay(), bar.getPitchBendDuration(),
										samplingPeriod, midiChannel, track);
								sumStrumDelays += anticipatedBendRange;
								samplingPeriod -= anticipatedBendRange;
							}
						}
						else {
							// Staccato notes are released after the last strum delay
							samplingPeriod = stackDelayTicks;
							totalStrumTicksUsed += stackDelayTicks;
						}
						int ticksUsed = sumStrumDelays + samplingPeriod;
						// Add the note offs
						for (int v = 0; v < noteCount; v++) {
							noteNumber = chordMidiNoteNumbers.get(v);
							if (bar.isNoteToBePicked(v)) {
								ShortMessage midiNoteOff = new ShortMessage();
								midiNoteOff.setMessage(128, midiChannel, noteNumber.intValue(), vel);
								track.add(new MidiEvent(midiNoteOff, samplingPeriod));
								if (includeOctave) {
									midiNoteOff = new ShortMessage();
									midiNoteOff.setMessage(128, midiChannel,
											noteNumber.intValue() + 12, vel);
									track.add(new MidiEvent(midiNoteOff, 0L));
								}
								samplingPeriod = 0;
							}
						}
						if (strumDirection == StrumElement.UP_STACCATO) {
							if (noteTickDuration >= totalStrumTicksUsed) {
								tickIndex = noteTickDuration - totalStrumTicksUsed;
							}
							else {
								tickIndex = 0;
							}
						}
						else {
							// Now advance the time index, ready for the next instruction for the
							// sequencer
							if (ticksUsed < noteTickDuration) {
								tickIndex = noteTickDuration - ticksUsed;
							}
							else {
								tickIndex = 0;
							}
							// Reset any bendings that are taking place
							resetPitchBend(track, midiChannel);
						}
					}
				}
			}
		}
		return tickIndex;
	}

	/**
	 * Provides a table of velocities calculated so as to distribute the velocity amongst the
	 * notes per the configuration pattern requested, scaled by the volume.
	 */
	private int[] getVelocities(int noteCount, int minStrumVelocity, int maxStrumVelocity,
			VelocityAllocationType velocityType, int volume) {

		int[] velocities = new int[noteCount];
		int delta = maxStrumVelocity - minStrumVelocity;
		// Example: 60 to 100 over 6 notes gives delta 40 and step 6. The increase types give 100,
		// 94, 88, 82, 76, 70 and the decrease types 60, 66, 72, 78, 84, 90. A noteCount of zero
		// throws ArithmeticException.
		int velocityStep = delta / noteCount;
		switch (velocityType) {
		case EQUAL_VELOCITIES:
			for (int y = 0; y < noteCount; y++) {
				velocities[y] = maxStrumVelocity;
			}
			break;
		case UP_STRUM_INCREASE_ONLY:
		case DOWN_STRUM_INCREASE_ONLY:
		case BOTH_UP_AND_DOWN_STRUM_INCREASE:
			for (int y = 0; y < noteCount; y++) {
				velocities[y] = maxStrumVelocity;
				maxStrumVelocity -= velocityStep;
			}
			break;
		case UP_STRUM_DECREASE_ONLY:
		case DOWN_STRUM_DECREASE_ONLY:
		case BOTH_UP_AND_DOWN_STRUM_DECREASE:
			for (int y = 0; y < noteCount; y++) {
				velocities[y] = minStrumVelocity;
				minStrumVelocity += velocityStep;
			}
			break;
		case RANDOM_STRUM_VELOCITY:
			Random random = new Random();
			// 20% of the range is spread evenly and 80% at random. Example: delta 40 over 6 notes
			// gives a fixed slice of 8, a step of 1 and a variable slice of 32. The first note is
			// the maximum and the last takes all remaining variable range, ending at 100 - 5 - 32
			// = 63.
			int fixedSlicePercent = 80;
			int fixedVelocitySlice = delta - (delta * fixedSlicePercent) / 100;
			int fixedVelocityStep = fixedVelocitySlice / noteCount;
			int variableVelocitySlice = delta - fixedVelocitySlice;
			for (int tunes = 0; tunes < noteCount; tunes++) {
				int tunesRemaining = noteCount - tunes;
				if (tunes > 0) {
					if (tunesRemaining > 1) {
						int sliceSize = variableVelocitySlice / tunesRemaining;
						// nextInt needs a positive bound, so a zero share skips the draw.
						if (sliceSize == 0) {
							sliceSize = 0;
						}
						else {
							sliceSize = random.nextInt(sliceSize);
						}
						maxStrumVelocity = maxStrumVelocity - fixedVelocityStep - sliceSize;
						variableVelocitySlice -= sliceSize;
					}
					else {
						int sliceSize = variableVelocitySlice;
						maxStrumVelocity = maxStrumVelocity - fixedVelocityStep - sliceSize;
						variableVelocitySlice -= sliceSize;
					}
				}
				velocities[tunes] = maxStrumVelocity;
			}
			break;
		case RANDOM_STRUM_VELOCITY_2:
			Random random2 = new Random();
			for (int tunes = 0; tunes < noteCount; tunes++) {
				// nextInt(delta) excludes delta, so values run from min to max - 1. A zero range
				// is handled here because nextInt(0) throws.
				if (delta == 0) {
					velocities[tunes] = minStrumVelocity;
				}
				else {
					velocities[tunes] = random2.nextInt(delta) + minStrumVelocity;
				}
			}
			break;
		}
		// Scale the velocities by the volume.
		for (int y = 0; y < noteCount; y++) {
			// Example: 100 at volume 64 becomes 6400 / 127 = 50.
			velocities[y] = (velocities[y] * volume) / 127;
		}
		return velocities;
	}

	public String getChordTypeAsString() {
		// Returns null for a chord type not listed. A null chordType throws NullPointerException
		// from the switch.
		switch (chordType) {
		case MAJOR:
			return "Major";
		case MINOR:
			return "Minor";
		case SEVENTH:
			return "Seventh";
		case MINOR7TH:
			return "Minor Seventh";
		case MAJOR7TH:
			return "Major Seventh";
		case DIMINISHED:
			return "Diminished";
		case DIMINISHED7TH:
			return "Diminished Seventh";
		case AUGMENTED:
			return "Augmented";
		case SIXTH:
			return "Sixth";
		case MINOR6TH:
			return "Minor Sixth";
		case DOMINANT9TH:
			return "Dominant Ninth";
		case MAJOR9TH:
			return "Major Ninth";
		case MINOR9TH:
			return "Minor Ninth";
		case SUSPENDED4TH:
			return "Suspended Fourth";
		case MAJOR11TH:
			return "Major Eleventh";
		case MINOR11TH:
			return "Minor Eleventh";
		case DOMINANT11TH:
			return "Dominant Eleventh";
		case DOMINANT13TH:
			return "Dominant Thirteenth";
		}
		return null;
	}

	public void setStrumElement(int index, StrumElement bar) {
		strumElements.set(index, bar);
	}

	public void addStrumElement(StrumElement bar) {
		strumElements.add(bar);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		final StringBuilder builder = new StringBuilder(30);
		final int size = normalizedChordNotes.size();
		for (int i = 0; i < size; i++) {
			if (!normalizedChordNotes.get(i).equalsIgnoreCase(NoteSetModel.DEFAULT_NOTE_VALUE)) {
				if (i > 0) {
					builder.append(",");
				}
				String noteName = normalizedChordNotes.get(i);
				if (type == IS_INSTRUMENT) {
					// Instrument note names lose their last character, the octave digit in names
					// like C4, so only the pitch is shown.
					noteName = noteName.substring(0, noteName.length() - 1);
				}
				builder.append(noteName);
			}
		}
		// With no set notes only the name is returned.
		return (builder.length() > 0) ? ("[" + builder.toString() + "] " + name) : (name);
	}

	public String getVelocityAllocTypeAsString() {
		switch (strumVelocityType) {
		case EQUAL_VELOCITIES:
			return "Equal";
		case UP_STRUM_INCREASE_ONLY:
			return "Up";
		case DOWN_STRUM_INCREASE_ONLY:
			return "Down";
		case BOTH_UP_AND_DOWN_STRUM_INCREASE:
			return "Both";
		case UP_STRUM_DECREASE_ONLY:
			return "Up Reverse";
		case DOWN_STRUM_DECREASE_ONLY:
			return "Down Reverse";
		case BOTH_UP_AND_DOWN_STRUM_DECREASE:
			return "Both Reverse";
		case RANDOM_STRUM_VELOCITY:
			return "Random";
		case RANDOM_STRUM_VELOCITY_2:
			return "Random2";
		}
		return null;
	}

	public void setUserObject(Object UserObject) {
		// Only the name is copied. An object other than a StrumPart throws ClassCastException.
		name = ((StrumPart) UserObject).getName();
	}

	public ArrayList<String> getSetChordNotes() {
		ArrayList<String> allNotesSetProvided = new ArrayList<String>();
		for (int i = 0; i < normalizedChordNotes.size(); i++) {
			if (!normalizedChordNotes.get(i).equals("None")) {
				allNotesSetProvided.add(normalizedChordNotes.get(i));
			}
		}
		return allNotesSetProvided;
	}

	public String getNote(int i) {
		String note = normalizedChordNotes.get(i);
		return note;
	}

	public void setNormalizedChordNote(String note, int i) {
		normalizedChordNotes.set(i, note);
	}

	public boolean canTransposeUp(NoteSetModel model) {
		String note = null;
		int offSet = 0;
		int notesSet = 0;
		// Notes at index 0 are neither counted nor blocking. Returns false if any note already
		// sits on the top value or no note is set.
		int topNoteOffSet = model.getValues().length;
		for (int i = 0; i < normalizedChordNotes.size(); i++) {
			note = normalizedChordNotes.get(i);
			offSet = model.getIndex(note);
			if (offSet >= topNoteOffSet - 1) {
				return false;
			}
			if (offSet > 0) {
				notesSet++;
			}
		}
		if (notesSet == 0) {
			return false;
		}
		return true;
	}

	public int getTransposeDownLimit(NoteSetModel model) {
		String note = null;
		int offSet = 0;
		// Returns the lowest index among set notes, or the last index when none is set.
		int maxOffSet = model.getValues().length - 1;
		for (int i = 0; i < normalizedChordNotes.size(); i++) {
			note = normalizedChordNotes.get(i);
			if (!note.equals(NoteSetModel.DEFAULT_NOTE_VALUE)) {
				offSet = model.getIndex(note);
				if (offSet < maxOffSet) {
					maxOffSet = offSet;
				}
			}
		}
		return maxOffSet;
	}

	public int getTransposeUpLimit(NoteSetModel model) {
		String note = null;
		int offSet = 0;
		// Returns the highest index among set notes, or 0 when none is set.
		int maxOffSet = 0;
		for (int i = 0; i < normalizedChordNotes.size(); i++) {
			note = normalizedChordNotes.get(i);
			if (!note.equals(NoteSetModel.DEFAULT_NOTE_VALUE)) {
				offSet = model.getIndex(note);
				if (offSet > maxOffSet) {
					maxOffSet = offSet;
				}
			}
		}
		return maxOffSet;
	}

	public boolean canTransposeDown(NoteSetModel model) {
		int notesSet = 0;
		int offSet = 0;
		String note = null;
		// True when at least one note sits above index 1 and none sits on index 1, the lowest
		// value. Notes at index 0 are not counted.
		int bottomNoteOffSet = 1;
		for (int i = 0; i < normalizedChordNotes.size(); i++) {
			note = normalizedChordNotes.get(i);
			offSet = model.getIndex(note);
			if (offSet == bottomNoteOffSet) {
				return false;
			}
			if (offSet > bottomNoteOffSet) {
				notesSet++;
			}
		}
		return (notesSet > 0);
	}

	public void transposeUp(NoteSetModel model) {
		int offSet = 0;
		String note = null;
		for (int i = 0; i < normalizedChordNotes.size(); i++) {
			note = normalizedChordNotes.get(i);
			offSet = model.getIndex(note);
			// Index 0 is left alone. canTransposeUp reports whether offSet + 1 stays within the
			// model's values.
			if (offSet != 0) {
				normalizedChordNotes.set(i, model.getNote(offSet + 1));
			}
		}
	}

	public void transposeDown(NoteSetModel model) {
		int offSet = 0;
		String note = null;
		for (int i = 0; i < normalizedChordNotes.size(); i++) {
			note = normalizedChordNotes.get(i);
			offSet = model.getIndex(note);
			if (offSet != 0) {
				normalizedChordNotes.set(i, model.getNote(offSet - 1));
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this order in step with the Parcel constructor.
		dest.writeString(name);
		dest.writeString(id);
		dest.writeStringArray(normalizedChordNotes.toArray(new String[normalizedChordNotes.size()]));
		dest.writeList(chordMidiNoteNumbers);
		dest.writeList(strumElements);
		dest.writeValue(chordType);
		dest.writeString(chordRoot);
		dest.writeInt(octave);
		dest.writeInt(inversion);
		dest.writeInt(noteSequence);
		dest.writeInt(noteCount);
		dest.writeInt(minimumStrumVelocity);
		dest.writeInt(maximumStrumVelocity);
		dest.writeInt(minimumStrumDelayPercent);
		dest.writeInt(maximumStrumDelayPercent);
		dest.writeValue(strumVelocityType);
		dest.writeInt(repeatCount);
		dest.writeInt(groupEndRepeatCount);
		dest.writeBooleanArray(new boolean[] { groupExitPoint });
		dest.writeBooleanArray(new boolean[] { isGroupStartPoint });
		dest.writeInt(type);
	}

	public void clearOverrides() {
		clearVelocityOverride();
		clearDelayOverride();
		clearStrumSpanOverride();
	}

	public void clearVelocityOverride() {
		for (int i = 0; i < strumElements.size(); i++) {
			StrumElement element = strumElements.get(i);
			element.clearVelocityOverride();
		}
	}

	public void clearDelayOverride() {
		for (int i = 0; i < strumElements.size(); i++) {
			StrumElement element = strumElements.get(i);
			element.clearDelayOverride();
		}
	}

	public void clearStrumSpanOverride() {
		for (int i = 0; i < strumElements.size(); i++) {
			StrumElement element = strumElements.get(i);
			element.clearStrumSpanOverride();
		}
	}

	/**
	 * This method builds the midi track data (events) for the pitch bending.
	 * 
	 * @param track
	 *            - The midi track instance
	 * @param channel
	 *            - The overall midi channel this part is to be played on
	 * @return the number of ticks taken up by the pitch bend events
	 */
	private int addPitchBendEvents(int bendType, int pitchBendDepthAmount, int onsetDelayAmount,
			int durationAmount, int noteTickDuration, int channel, Track track) {

		// Establish the onset delay in ticks
		int delayInTicksDomain = (noteTickDuration * onsetDelayAmount) / 100;
		// noteTickDuration here is the hold time left after the strum's note-ons, not the
		// element's full length. Example: a 400-tick hold with a 25% onset places the first bend
		// event 100 ticks after the last note-on.
		int tickIndex = delayInTicksDomain;
		int totalTicks = 0;
		// If the onset delay takes up the full note duration, there is no room for a bend
		if (delayInTicksDomain == noteTickDuration) {
			return 0;
		}
		// Work out the duration of the bend in ticks in the time domain
		int bendDurationInTicks = ((noteTickDuration - delayInTicksDomain) * durationAmount) / 100;
		// Midi status value 224 = pitch bend, centred at 0x2000.
		if (bendType == 1 || bendType == 2) {
			// Bend away from the centre and back again
			int bendRange = (pitchBendDepthAmount * 8191) / 100;
			/* number of divisions - one half bends away, the other half back */
			int nbrSteps = bendDurationInTicks / 2;
			// Types 1 and 2 spend half the bend time going out and half coming back, one tick per
			// event. Example: 300 ticks after the onset at a 50% duration gives 150 ticks, so 75
			// steps each way.
			if (nbrSteps < 1) {
				nbrSteps = 1;
			}
			int iStickStep;
			/* iUnitsUp will hold the accumulation of iStickStep */
			int iUnitsUp = 0;
			/* iUnitsLeft starts equal to nbrSteps and is decremented each time */
			int iUnitsLeft = nbrSteps;
			int remainingRange = bendRange;
			/* one tick between successive bend events */
			int tUnit = 1;
			for (int nIndex = 0; nIndex < nbrSteps; nIndex++) {
				/* Computer-friendly linear (ish) */
				iStickStep = remainingRange / iUnitsLeft;
				// Dividing what remains by the steps left spreads the integer remainder, so the
				// last step lands exactly on bendRange. Example: 10 units over 3 steps gives 3, 3,
				// 4.
				iUnitsUp += iStickStep;
				iUnitsLeft--;
				remainingRange -= iStickStep;
				// Build a midi pitch bend message for this step
				ShortMessage pitchBendMsg = new ShortMessage();
				int midiData;
				if (bendType == 1) {
					midiData = (0x2000 + iUnitsUp);
				}
				else {
					midiData = (0x2000 - iUnitsUp);
				}
				// Pitch bend data is 14 bits sent as two 7-bit bytes, low byte first. The centre
				// 0x2000 becomes LSB 0 and MSB 0x40. A depth of 50% moves 4095 units either side
				// of it.
				int midilSb = (midiData & 0x7F);
				int midimSb = ((midiData & 0x3F80) >> 7);
				try {
					pitchBendMsg.setMessage(224, channel, midilSb, midimSb);
					MidiEvent beginPitchBendEvent = new MidiEvent(pitchBendMsg, tickIndex);
					// totalTicks sums the gaps, so it equals the onset delay plus one tick per
					// later event. In the example above that is 100 + 74 + 75 = 249.
					totalTicks += tickIndex;
					track.add(beginPitchBendEvent);
				}
				catch (Exception e) {
					System.out.println("Failed to add midi event to track: " + e);
				}
				tickIndex = tUnit;
			}
			int iLeft = bendRange;
			iUnitsLeft = nbrSteps;
			for (int nIndex = 0; nIndex < nbrSteps; nIndex++) {
				/* Computer-friendly linear (ish) */
				iStickStep = bendRange / iUnitsLeft;
				// The return pass counts iLeft down from bendRange to 0, so the last event sits
				// back at the centre.
				iLeft -= iStickStep;
				iUnitsLeft--;
				bendRange -= iStickStep;
				// Build a midi pitch bend message for this step
				ShortMessage pitchBendMsg = new ShortMessage();
				int midiData = 0;
				if (bendType == 1) {
					midiData = (0x2000 + iLeft);
				}
				else {
					midiData = (0x2000 - iLeft);
				}
				int midilSb = (midiData & 0x7F);
				int midimSb = ((midiData & 0x3F80) >> 7);
				try {
					pitchBendMsg.setMessage(224, channel, midilSb, midimSb);
					MidiEvent beginPitchBendEvent = new MidiEvent(pitchBendMsg, tickIndex);
					totalTicks += tickIndex;
					track.add(beginPitchBendEvent);
				}
				catch (Exception e) {
					System.out.println("Failed to add midi event to track: " + e);
				}
				tickIndex = tUnit;
			}
		}
		else if (bendType == 3 || bendType == 4) {
			// Bend away from the centre in steps across the bend duration
			int bendRange = (pitchBendDepthAmount * 8191) / 100;
			// Types 3 and 4 bend one way across the whole bend time and stay there until
			// resetPitchBend re-centres the channel.
			if (bendDurationInTicks < 1) {
				bendDurationInTicks = 1;
			}
			int iUnitsUp = 0;
			int iUnitsLeft = bendDurationInTicks;
			for (int v = 0; v < bendDurationInTicks; v++) {
				/* Computer-friendly linear (ish) */
				int iStickStep = bendRange / iUnitsLeft;
				iUnitsUp += iStickStep;
				iUnitsLeft--;
				bendRange -= iStickStep;
				// Build a midi pitch bend message for this step
				ShortMessage pitchBendMsg = new ShortMessage();
				int midiData;
				if (bendType == 3) {
					midiData = (0x2000 + iUnitsUp);
				}
				else {
					midiData = (0x2000 - iUnitsUp);
				}
				int midilSb = (midiData & 0x7F);
				int midimSb = ((midiData & 0x3F80) >> 7);
				try {
					pitchBendMsg.setMessage(224, channel, midilSb, midimSb);
					MidiEvent beginPitchBendEvent = new MidiEvent(pitchBendMsg, tickIndex);
					totalTicks += tickIndex;
					track.add(beginPitchBendEvent);
				}
				catch (Exception e) {
					System.out.println("Failed to add midi event to track: " + e);
				}
				tickIndex = 1;
			}
		}
		return totalTicks;
	}

	/**
	 * This method assists in resetting the pitch bend for a given channel.
	 */
	private void resetPitchBend(Track track, int channel) {
		// Centre the pitch bend (224 = pitch bend)
		ShortMessage pitchBendMsg = new ShortMessage();
		try {
			// The centre value 0x2000 is sent as LSB 0 and MSB 0x40.
			pitchBendMsg.setMessage(224, channel, 0, 0x40);
			track.add(new MidiEvent(pitchBendMsg, 0L));
		}
		catch (Exception e) {
			System.out.println("Failed to add midi event to track: " + e);
		}
	}

	public void convertSoundingElementsToRests() {
		for (int i = 0; i < strumElements.size(); i++) {
			StrumElement bar = strumElements.get(i);
			int strumDirection = bar.getDirection();
			// Ties are kept. Since a rest absorbs the ties after it when events are generated, the
			// converted rest keeps the full tied length.
			if (strumDirection != StrumElement.REST_STRUM_DIRECTION && strumDirection != StrumElement.TIE) {
				bar.setDirection(StrumElement.REST_STRUM_DIRECTION);
				bar.clearOverrides();
			}
		}
	}

	public boolean isRestOnlyPhrase() {
		// Unlike isSilent, any tie makes this false. An empty element list returns true.
		int cnt = 0;
		for (int i = 0; i < strumElements.size(); i++) {
			StrumElement bar = strumElements.get(i);
			if (bar.getDirection() == StrumElement.REST_STRUM_DIRECTION) {
				cnt++;
			}
		}
		return (strumElements.size() == cnt);
	}

	// --- Getters and setters ---

	/**
	 * @return the chordMidiNoteNumbers
	 */
	public ArrayList<Integer> getChordMidiNoteNumbers() {
		return chordMidiNoteNumbers;
	}

	/**
	 * @return the chordRoot
	 */
	public String getChordRoot() {
		return chordRoot;
	}

	/**
	 * @return the chordType
	 */
	public ChordType getChordType() {
		return chordType;
	}

	/**
	 * @return the groupEndRepeatCount
	 */
	public int getGroupEndRepeatCount() {
		return groupEndRepeatCount;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the inversion
	 */
	public int getInversion() {
		return inversion;
	}

	/**
	 * @return the maximumStrumDelayPercent
	 */
	public int getMaximumStrumDelayPercent() {
		return maximumStrumDelayPercent;
	}

	/**
	 * @return the maximumStrumVelocity
	 */
	public int getMaximumStrumVelocity() {
		return maximumStrumVelocity;
	}

	/**
	 * @return the minimumStrumDelayPercent
	 */
	public int getMinimumStrumDelayPercent() {
		return minimumStrumDelayPercent;
	}

	/**
	 * @return the minimumStrumVelocity
	 */
	public int getMinimumStrumVelocity() {
		return minimumStrumVelocity;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the normalizedChordNotes
	 */
	public ArrayList<String> getNormalizedChordNotes() {
		return normalizedChordNotes;
	}

	/**
	 * @return the noteCount
	 */
	public int getNoteCount() {
		return noteCount;
	}

	/**
	 * @return the noteSequence
	 */
	public int getNoteSequence() {
		return noteSequence;
	}

	/**
	 * @return the octave
	 */
	public int getOctave() {
		return octave;
	}

	/**
	 * @return the repeatCount
	 */
	public int getRepeatCount() {
		return repeatCount;
	}

	/**
	 * @return the strumElements
	 */
	public ArrayList<StrumElement> getStrumElements() {
		return strumElements;
	}

	/**
	 * @return the strumVelocityType
	 */
	public VelocityAllocationType getStrumVelocityType() {
		return strumVelocityType;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the inPlay
	 */
	public boolean inPlay() {
		return inPlay;
	}

	/**
	 * @return the groupExitPoint
	 */
	public boolean isGroupExitPoint() {
		return groupExitPoint;
	}

	/**
	 * @return the isGroupStartPoint
	 */
	public boolean isGroupStartPoint() {
		return isGroupStartPoint;
	}

	/**
	 * @param chordMidiNoteNumbers
	 *            the chordMidiNoteNumbers to set
	 */
	public void setChordMidiNoteNumbers(ArrayList<Integer> chordMidiNoteNumbers) {
		this.chordMidiNoteNumbers = chordMidiNoteNumbers;
	}

	/**
	 * @param chordRoot
	 *            the chordRoot to set
	 */
	public void setChordRoot(String chordRoot) {
		this.chordRoot = chordRoot;
	}

	/**
	 * @param chordType
	 *            the chordType to set
	 */
	public void setChordType(ChordType chordType) {
		this.chordType = chordType;
	}

	/**
	 * @param groupEndRepeatCount
	 *            the groupEndRepeatCount to set
	 */
	public void setGroupEndRepeatCount(int groupEndRepeatCount) {
		this.groupEndRepeatCount = groupEndRepeatCount;
	}

	/**
	 * @param groupExitPoint
	 *            the groupExitPoint to set
	 */
	public void setGroupExitPoint(boolean groupExitPoint) {
		this.groupExitPoint = groupExitPoint;
	}

	/**
	 * @param isGroupStartPoint
	 *            the isGroupStartPoint to set
	 */
	public void setGroupStartPoint(boolean isGroupStartPoint) {
		this.isGroupStartPoint = isGroupStartPoint;
	}

	/**
	 * @param inPlay
	 *            the inPlay to set
	 */
	public void setInPlay(boolean inPlay) {
		this.inPlay = inPlay;
	}

	/**
	 * @param inversion
	 *            the inversion to set
	 */
	public void setInversion(int inversion) {
		this.inversion = inversion;
	}

	/**
	 * @param maximumStrumDelay
	 *            the maximumStrumDelayPercent to set
	 */
	public void setMaximumStrumDelayPercent(int maximumStrumDelay) {
		this.maximumStrumDelayPercent = maximumStrumDelay;
	}

	/**
	 * @param maximumStrumVelocity
	 *            the maximumStrumVelocity to set
	 */
	public void setMaximumStrumVelocity(int maximumStrumVelocity) {
		this.maximumStrumVelocity = maximumStrumVelocity;
	}

	/**
	 * @param minimumStrumDelay
	 *            the minimumStrumDelayPercent to set
	 */
	public void setMinimumStrumDelayPercent(int minimumStrumDelay) {
		this.minimumStrumDelayPercent = minimumStrumDelay;
	}

	/**
	 * @param minimumStrumVelocity
	 *            the minimumStrumVelocity to set
	 */
	public void setMinimumStrumVelocity(int minimumStrumVelocity) {
		this.minimumStrumVelocity = minimumStrumVelocity;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param normalizedChordNotes
	 *            the normalizedChordNotes to set
	 */
	public void setNormalizedChordNotes(ArrayList<String> normalizedChordNotes) {
		this.normalizedChordNotes = normalizedChordNotes;
	}

	/**
	 * @param noteCount
	 *            the noteCount to set
	 */
	public void setNoteCount(int noteCount) {
		this.noteCount = noteCount;
	}

	/**
	 * @param noteSequence
	 *            the noteSequence to set
	 */
	public void setNoteSequence(int noteSequence) {
		this.noteSequence = noteSequence;
	}

	/**
	 * @param octave
	 *            the octave to set
	 */
	public void setOctave(int octave) {
		this.octave = octave;
	}

	/**
	 * @param repeatCount
	 *            the repeatCount to set
	 */
	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	/**
	 * @param strumBars
	 *            the strumElements to set
	 */
	public void setStrumElements(ArrayList<StrumElement> strumBars) {
		this.strumElements = strumBars;
	}

	/**
	 * @param strumVelocityType
	 *            the strumVelocityType to set
	 */
	public void setStrumVelocityType(VelocityAllocationType strumVelocityType) {
		this.strumVelocityType = strumVelocityType;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}
}
