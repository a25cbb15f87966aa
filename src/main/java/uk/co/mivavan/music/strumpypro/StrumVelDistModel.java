/*
 * Maps velocity distribution labels to VelocityAllocationType values through parallel arrays
 * indexed alike; for example, "Both" at index 3 gives BOTH_UP_AND_DOWN_STRUM_INCREASE. The
 * String[] constructor first builds the defaults, then replaces only the labels, so supplied
 * labels must keep this order of nine.
 */
package uk.co.mivavan.music.strumpypro;

public class StrumVelDistModel {

    private String[] values;
    private VelocityAllocationType[] enumValues;

    public StrumVelDistModel() {
        String[] vels = {   "Equal",
                "Up",
                "Down",
                "Both",
                "Random",
                "Up Reverse",
                "Down Reverse",
                "Both Reverse",
                "Random2" };
        VelocityAllocationType[] velsEnum = {   VelocityAllocationType.EQUAL_VELOCITIES,
                VelocityAllocationType.UP_STRUM_INCREASE_ONLY,
                VelocityAllocationType.DOWN_STRUM_INCREASE_ONLY,
                VelocityAllocationType.BOTH_UP_AND_DOWN_STRUM_INCREASE,
                VelocityAllocationType.RANDOM_STRUM_VELOCITY,
                VelocityAllocationType.UP_STRUM_DECREASE_ONLY,
                VelocityAllocationType.DOWN_STRUM_DECREASE_ONLY,
                VelocityAllocationType.BOTH_UP_AND_DOWN_STRUM_DECREASE,
                VelocityAllocationType.RANDOM_STRUM_VELOCITY_2
        };
        values = vels;
        enumValues = velsEnum;
    }

    public StrumVelDistModel( String[] vals ) {
        this();
        values = vals;
    }

    public VelocityAllocationType getAsEnum( String s ) {
        // A label missing from the array makes getIndex return -1, which throws
        // ArrayIndexOutOfBoundsException here.
        return enumValues[getIndex( s )];
    }

    public int getIndex( String s ) {
        for ( int i = 0; i < values.length; i++ ) {
            if ( values[i].equals( s ) ) {
                return i;
            }
        }
        return -1;
    }

    public String[] getValues() {
        return values;
    }
}
