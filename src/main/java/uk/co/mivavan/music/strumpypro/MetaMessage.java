package uk.co.mivavan.music.strumpypro;

/**
 * A meta event of a MIDI file: 0xFF, the type, the data length as a variable-length quantity
 * and the data (for example 0x03 track name, 0x51 tempo, 0x2F end of track).
 */
public class MetaMessage extends MidiMessage {

    public MetaMessage() {
    }

    /**
     * data may be null when length is 0.
     */
    public void setMessage(int type, byte[] data, int length) throws Exception {
        if (type < 0 || type > 127 || length < 0 || length > (data == null ? 0 : data.length))
            throw new Exception("Invalid meta message: type " + type + ", length " + length);
        byte[] lengthBytes = MidiEvent.toVariableLength(length);
        byte[] message = new byte[2 + lengthBytes.length + length];
        message[0] = (byte) 0xFF;
        message[1] = (byte) type;
        System.arraycopy(lengthBytes, 0, message, 2, lengthBytes.length);
        if (length > 0)
            System.arraycopy(data, 0, message, 2 + lengthBytes.length, length);
        this.data = message;
    }
}
