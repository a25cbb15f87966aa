package uk.co.mivavan.music.strumpypro;

/**
 * A channel message: a command such as note on (144), note off (128), control change (176),
 * program change (192) or pitch bend (224), on a channel 0 to 15.
 */
public class ShortMessage extends MidiMessage {

    public ShortMessage() {
    }

    /**
     * Program change (0xC0) and channel pressure (0xD0) are 2 bytes long and ignore data2; every
     * other command is 3 bytes long.
     */
    public void setMessage(int command, int channel, int data1, int data2) throws Exception {
        if (command < 0x80 || command > 0xEF)
            throw new Exception("Invalid MIDI command: " + command);
        if (channel < 0 || channel > 15)
            throw new Exception("Invalid MIDI channel: " + channel);
        boolean twoBytes = (command & 0xF0) == 0xC0 || (command & 0xF0) == 0xD0;
        if (data1 < 0 || data1 > 127 || (!twoBytes && (data2 < 0 || data2 > 127)))
            throw new Exception("Invalid MIDI data: " + data1 + ", " + data2);
        byte status = (byte) ((command & 0xF0) | channel);
        data = twoBytes ? new byte[] { status, (byte) data1 } : new byte[] { status, (byte) data1, (byte) data2 };
    }

    public int getCommand() {
        return getStatus() & 0xF0;
    }
}
