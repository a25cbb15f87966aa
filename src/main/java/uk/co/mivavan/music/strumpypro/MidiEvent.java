package uk.co.mivavan.music.strumpypro;

/**
 * A message at a tick. The tick is the gap since the previous event in the track, as a MIDI
 * file stores it.
 */
public class MidiEvent {

    private final MidiMessage message;
    private final long tick;

    public MidiEvent(MidiMessage message, long tick) {
        this.message = message;
        this.tick = tick;
    }

    public long getTick() {
        return tick;
    }

    public MidiMessage getMessage() {
        return message;
    }

    /**
     * The event as a MIDI file holds it: the tick as a variable-length quantity, then the message.
     */
    public byte[] getBytes() {
        return join(toVariableLength(tick), message.getMessage());
    }

    public int getLength() {
        return toVariableLength(tick).length + message.getLength();
    }

    /**
     * As getBytes, with the tick counted from lastTick.
     */
    public byte[] getBytesRelative(long lastTick) {
        return join(toVariableLength(tick - lastTick), message.getMessage());
    }

    /**
     * 7 bits a byte, the highest group first, 0x80 set on every byte but the last.
     */
    static byte[] toVariableLength(long value) {
        int count = 1;
        for (long rest = value >> 7; rest > 0; rest >>= 7)
            count++;
        byte[] bytes = new byte[count];
        for (int i = count - 1; i >= 0; i--) {
            bytes[i] = (byte) ((value & 0x7F) | (i == count - 1 ? 0 : 0x80));
            value >>= 7;
        }
        return bytes;
    }

    private static byte[] join(byte[] first, byte[] second) {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
