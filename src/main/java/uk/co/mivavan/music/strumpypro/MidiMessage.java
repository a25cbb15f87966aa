package uk.co.mivavan.music.strumpypro;

/**
 * A MIDI message as the bytes that stand for it in a MIDI file, status byte first.
 */
public abstract class MidiMessage {

    protected byte[] data = new byte[0];

    /**
     * Returns the message's complete bytes.
     */
    public byte[] getMessage() {
        return data.clone();
    }

    public int getLength() {
        return data.length;
    }

    public int getStatus() {
        return data.length > 0 ? data[0] & 0xFF : 0;
    }
}
