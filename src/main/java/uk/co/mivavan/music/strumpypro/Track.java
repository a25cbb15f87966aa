/*
 * Collects MIDI events in the order they are added and writes them out as one byte array. The
 * array is sized from each event's byte length, then filled from each event's bytes. Events can be
 * written with their own ticks or with ticks relative to the previous event. Callers add events,
 * then call finalize to append the end-of-track marker before asking for bytes.
 */
package uk.co.mivavan.music.strumpypro;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Track {

    private ArrayList<MidiEvent> events;

    public Track() {
        // The 500 is only a starting capacity; the list still grows past it.
        events = new ArrayList<MidiEvent>(500);
    }

    public void add(MidiEvent event) {
        events.add(events.size(), event);
    }

    // Appends the end-of-track meta event.
    public void finalize()throws Exception  {
        MetaMessage metaMsg = new MetaMessage();
        metaMsg.setMessage(0x2F, null,0);
        // The marker gets tick 0 and goes after every event already added.
        MidiEvent midiEvent = new MidiEvent(metaMsg,0L);
        add(midiEvent);
    }

    public long size() {
        return events.size();
    }

    public MidiEvent get(int index) {
        return events.get(index);
    }

    public int getByteLength() {
        // The output buffers are allocated at this total, so each event's getLength must equal the
        // size of the bytes it writes, or put will overflow the buffer.
        int totalByteLength = 0;
        for (int i = 0; i < events.size(); i++) {
            totalByteLength = totalByteLength + events.get(i).getLength();
        }
       return totalByteLength;
    }

    public long getLengthInTicks() {
        long totalTicksLength = 0;
        for (int i = 0; i < events.size(); i++) {
            // Adds up the tick value of every event.
            totalTicksLength = totalTicksLength + events.get(i).getTick();
        }
        return totalTicksLength;
    }

    public byte[] getBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(this.getByteLength());
        for (int i = 0; i < events.size(); i++) {
            MidiEvent midiEvent = events.get(i);
            byteBuffer.put(midiEvent.getBytes());
        }
        ((Buffer) byteBuffer).position(0);
        return byteBuffer.array();
    }

    public byte[] getBytesRelative() {
       ByteBuffer byteBuffer = ByteBuffer.allocate(this.getByteLength());
        long lastEventTime = 0;
        for (int i = 0; i < events.size(); i++) {
            MidiEvent midiEvent = events.get(i);
            byteBuffer.put(midiEvent.getBytesRelative(lastEventTime));
            // The first event is measured from tick 0 and each later one from the previous event's
            // tick, e.g. ticks 0, 96, 192 are each written 96 after the one before.
            lastEventTime = midiEvent.getTick();
        }
        ((Buffer) byteBuffer).position(0);
        return byteBuffer.array();
    }

    ArrayList< MidiEvent> getEvents() {
        return events;
    }
}
