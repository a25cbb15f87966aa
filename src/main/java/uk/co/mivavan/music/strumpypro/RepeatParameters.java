/*
 * Holds a flag marking a repeat group start point and a group-end repeat count; the constructor
 * fixes both and the getters only read them.
 */
package uk.co.mivavan.music.strumpypro;

public class RepeatParameters {
    private int groupEndRepeatCount;
    private boolean isGroupStartPoint;

    public RepeatParameters(boolean isGroupStartPoint, int groupEndRepeatCount) {
        this.isGroupStartPoint = isGroupStartPoint;
        this.groupEndRepeatCount = groupEndRepeatCount;
    }

    public int getGroupEndRepeatCount() {
        return groupEndRepeatCount;
    }

    public boolean isGroupStartPoint() {
        return isGroupStartPoint;
    }
}
