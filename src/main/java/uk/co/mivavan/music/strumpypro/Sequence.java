package uk.co.mivavan.music.strumpypro;

import java.util.ArrayList;

/**
 * Holds MIDI tracks and a timing division. Tick values are summed while a track is read, so each
 * event's tick is a delta from the previous event.
 */
public class Sequence {
    /**
     * Timing type: pulses per quarter note.
     */
    public static final float PPQ = 0;

    /**
     * Timing type: 24 frames per second time code.
     */
    public static final float SMPTE_24= 24;

    /**
     * Timing type: 25 frames per second time code.
     */
    public static final float SMPTE_25 = 25;

    /**
     * Timing type: 30 frames per second time code.
     */
    public static final float SMPTE_30 = 30;

    /**
     * Timing type: 29.97 frames per second (drop frame) time code.
     */
    public static final float SMPTE_30DROP = 29.97f;

    /**
     * Timing resolution.  For SMPTE timing, this is the number of ticks
     * per frame.  For PPQ timing, this is the number of ticks per quarter
     * note.
     */
    int resolution;

    /**
     * Timing type. PPQ, SMPTE_24, SMPTE_25, SMPTE_30, or SMPTE_30 drop frame.
     */
    float divisionType;

    /**
     * Track vector.  All data is organized into tracks, which are
     * similar to the way a MIDI file organizes its data.
     */
    private ArrayList<Track> tracks = new ArrayList<Track>(16);

    /**
     * Constructs a new Sequence with a division type and resolution
     *
     * @param divisionType the timing division type
     * @param resolution the timing resolution
     */
    public Sequence(float divisionType, int resolution){

        this.divisionType = divisionType;
        this.resolution = resolution;

    } // constructor

    /**
     * Adds an existing Track to this sequence with any already created Tracks.
     */
    public void addTrack(Track track) throws Exception {
        tracks.add(track);
    }


    public Track createTrack() throws Exception {
        Track track = new Track();
        tracks.add(track);
        return track;
    }

    /**
     * Obtains the timing division type for this sequence.
     *
     * @return the division type (PPQ, SMPTE_24, etc.)
     */
    public float getDivisionType() {
        return divisionType;
    }

    public void getPlayPositionMarkers(long ticks) {
        
    }

    /**
     * Obtains the timing resolution for this sequence.
     * If the division type is <code>PPQ</code>, this is specified
     * in ticks per beat.  For <code>SMPTE</code> timing, this is
     * specified in ticks per frame.
     *
     * @return the number of ticks per beat (<code>PPQ</code>) or per
     * frame (<code>SMPTE</code>)
     */
    public int getResolution() {

        return resolution;
    }

    /** Method to get all the tracks. */
    public ArrayList<Track> getTracks() {
        // This returns the live list, so changes made through it change this sequence.
        return tracks;
    }

    /*
     * Returns the number of tracks.
     */
    public int getTrackCount() {

        int trackCount = 0;

        trackCount = tracks.size();

        return trackCount;
    }

    /**
     * Calculate the length based on the longest track, in ticks and return first note on time.
     * @param position play position as a percentage of the longest track
     * @return the first note on time as a long
     */
    public long getFirstNoteOnTimeAfterPlayPosition(long position) {

        long longestLength = getLongestTrackLengthTime();
        if (longestLength == -1)
            return 0;
        // A longest track of 1920 ticks at position 25 gives a limit of 480 ticks.
        long lengthLimit = longestLength * position / 100;
        long firstNoteTime = Long.MAX_VALUE;
        
        for (int i = 0; i < tracks.size(); i++) {

            Track track = tracks.get(i);                    
            long pos = 0;
            MidiEvent evt;
            
            for (int ii=0; ii < track.size(); ii++) {
                evt = track.get(ii);
                pos += evt.getTick();
                MidiMessage msg = evt.getMessage();
                if (msg instanceof ShortMessage) {
                    ShortMessage m = (ShortMessage) msg;
                    // 144 = note on
                    if (m.getCommand() == 144 && pos >= lengthLimit) {
                        if (pos < firstNoteTime)
                            firstNoteTime = pos;
                        // Only the first qualifying note-on in each track counts, and the earliest
                        // one across all tracks is returned.
                        break;
                    }
                }
            }
                          
        }
        // Having no tracks, or no note-on at or after the limit, both give 0.
        if (firstNoteTime == Long.MAX_VALUE)
            return 0;
        return firstNoteTime;
    }

    public long getLongestTrackLengthTime() {
        
        // -1 is returned when there are no tracks.
        long longestLength = -1;

        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            long trackDuration= track.getLengthInTicks();
            if (trackDuration > longestLength)
                longestLength = trackDuration;
        }
        return longestLength;
    }

    public Sequence getSubSequence(long playPosition) throws Exception {

        Sequence s = new Sequence(divisionType, resolution);
        long longestLength = -1;
        
        // Find longest track
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            long trackDuration= track.getLengthInTicks();
            if (trackDuration > longestLength)
                longestLength = trackDuration;
        }
        // No tracks, or only zero-length tracks, give null rather than an empty sequence.
        if (longestLength < 1)
            return null;
        // The play position is a percentage. For example, a longest track of 1920 ticks at
        // position 50 gives a cut point of 960.
        long existingPosition = playPosition * longestLength / 100;

        for (int i = 0; i < tracks.size(); i++) {

            Track track = tracks.get(i);
            Track st = new Track();
            MidiEvent evt = null;
            long pos = 0;
            boolean positionAchieved = false;
            // Events before the first note-on are copied. From that note-on up to the cut point,
            // every event is dropped.
            boolean priorOnNoteFound = false;
            
            for (int ii=0; ii < track.size(); ii++) {
                evt = track.get(ii);
                pos += evt.getTick();
                if (!positionAchieved) {
                    MidiMessage msg = evt.getMessage();
                    if (msg instanceof ShortMessage) {
                        ShortMessage m = (ShortMessage) msg;
                        // 144 = note on
                        if (m.getCommand() == 144) {
                            priorOnNoteFound = true;
                            if (pos >= existingPosition) {
                                // The first note-on at or past the cut point is re-timed relative
                                // to the start of the new track, and later events keep their own
                                // deltas. For example, a note-on at 1000 with a cut at 960 gets a
                                // delta of 40.
                                evt = new MidiEvent(m, pos - existingPosition); // adjust for the current position
                                positionAchieved = true;
                            }
                        } 
                    }
                }
                if (priorOnNoteFound && !positionAchieved)
                    continue; // skip events from the first note on until the play position is reached
                st.add(evt);                
            }
            // A track with no note-on at or after the cut point is left out entirely.
            if (positionAchieved) {
                st.finalize();
                s.addTrack(st);
            }
                
        }
        if (s.getTrackCount() == 0)
            return null;
        else
            return s;
    }
} // Sequence
