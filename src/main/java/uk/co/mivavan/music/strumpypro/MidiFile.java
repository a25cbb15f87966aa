package uk.co.mivavan.music.strumpypro;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

/**
 * Writes a Sequence as a standard MIDI file, format 1, one track chunk per track. The tracks
 * already hold their tempo and end-of-track events.
 */
public class MidiFile {

    private final Sequence sequence;
    private final int resolution;

    /**
     * The tempo is not written again: each track holds its own tempo event.
     */
    public MidiFile(Sequence sequence, int resolution, int tempo) {
        this.sequence = sequence;
        this.resolution = resolution;
    }

    public void writeFile(FileOutputStream outputStream) throws Exception {
        DataOutputStream out = new DataOutputStream(outputStream);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(1);
        out.writeShort(sequence.getTrackCount());
        out.writeShort(resolution);
        for (Track track : sequence.getTracks()) {
            out.writeBytes("MTrk");
            out.writeInt(track.getByteLength());
            out.write(track.getBytes());
        }
        out.flush();
    }
}
