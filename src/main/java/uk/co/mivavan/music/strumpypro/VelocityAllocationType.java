package uk.co.mivavan.music.strumpypro;

import java.io.Serializable;

/**
 * Enums serialize by constant name, so renaming a constant breaks values that were saved earlier.
 * Reordering the constants changes their ordinal() values.
 */
public enum VelocityAllocationType implements Serializable {

    EQUAL_VELOCITIES,                   //All velocities the same - as set by the velocity field.
    UP_STRUM_INCREASE_ONLY,             //All odd velocities (1, 3, 5, etc...) will be be increased.
    DOWN_STRUM_INCREASE_ONLY,           //All even velocities (2, 4, 6, etc ...) will be increased.
    BOTH_UP_AND_DOWN_STRUM_INCREASE,    //Both up and down strum velocities will be increased in
                                        //unison away from the velocity field
    RANDOM_STRUM_VELOCITY,              //The velocity for a strum may be either higher or lower than
                                        //the velocity field.
    DOWN_STRUM_DECREASE_ONLY,           //All odd velocities (1, 3, 5, etc...) will be decreased
    UP_STRUM_DECREASE_ONLY,             //All even velocities (2, 4, 6, etc.). will be decreased
    BOTH_UP_AND_DOWN_STRUM_DECREASE,    //Both up and down strum velocities will be decreased in
                                        //unison towards the velocity field.
    RANDOM_STRUM_VELOCITY_2;            //The velocity for a strum may be reduced only!

}
