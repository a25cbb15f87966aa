/*
 * Represents one step of a strum pattern: a note length stored as a power of two (1 = semibreve),
 * a technique code, dots and a triplet flag. It also carries optional groups for strum velocity,
 * strum delay, span and pitch bend. Each override group has an on flag plus values, and its clear
 * method restores the values the fields start with. Elements move between Android components as
 * Parcelables and are copied with clone, so writeToParcel and the Parcel constructor must use the
 * same field order. Helper methods turn an element into clock ticks, display text, a drawable id
 * or a drawable name.
 */
package uk.co.mivavan.music.strumpypro;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StrumElement implements Parcelable, Cloneable
{
    /**
     * Rebuilds elements through the private Parcel constructor; newArray lets the platform create
     * typed arrays of the requested size.
     */
    public static final Parcelable.Creator<StrumElement> CREATOR = new Parcelable.Creator<StrumElement>() 
    {

        @Override
        public StrumElement createFromParcel(Parcel source) 
        {
            return new StrumElement(source);
        }

        @Override
        public StrumElement[] newArray(int size) 
        {
            return new StrumElement[size];
        }
    };

    /**
     * Indicates valid types for the overall guitar strum. For example,
     * "UP_STRUM_DIRECTION" indicates it is strummed in an upward direction.
     */
    public static int
    UP_STRUM_DIRECTION = 1,
    REST_STRUM_DIRECTION = 2,
    FIRST_NOTE_DOWNWARD_DIRECTION = 3,
    PICKED_DOWNWARD = 4,
    DOWN_STACCATO = 5,
    UP_STACCATO = 6,
    TIE = 7;

    /**
     * Down strum is code 0, the default for the direction field. Codes 0 to 7 are the ones
     * toString and getTechniqueResource name as literals.
     */
    public static int
    DOWN_STRUM_DIRECTION = 0;

    /**
     * Arpeggio codes follow the other techniques as 8 to 13. toString shows them as "Unknown!" and
     * getTechniqueResource returns -1 for them.
     */
    public static int
    ARP_I_UP = UP_STRUM_DIRECTION + 7,
    ARP_I_DOWN = UP_STRUM_DIRECTION + 8,
    ARP_I_UP_AND_DOWN = UP_STRUM_DIRECTION + 9,
    ARP_II_UP = UP_STRUM_DIRECTION + 10,
    ARP_II_DOWN = UP_STRUM_DIRECTION + 11,
    ARP_II_UP_AND_DOWN = UP_STRUM_DIRECTION + 12;

    /**
     * Starting values for the pitch bend fields, restored by disablePitchBend and exposed through
     * the getDefault accessors.
     */
    public static int
    DEFAULT_PITCH_BEND_TYPE = 1,
    DEFAULT_PITCH_BEND_DEPTH = 40,
    DEFAULT_PITCH_BEND_DELAY = 40,
    DEFAULT_PITCH_BEND_DURATION = 50;

    /**
     * These fields are package-visible. Duration holds 1, 2, 4 ... 64, the divisor used by
     * getnoteTickDuration.
     */
    int
    duration,
    direction = DOWN_STRUM_DIRECTION,
    dotCount = 0;

    /**
     * One flag per note slot, nine in all. The public constructors set every slot true, while the
     * Parcel constructor adopts whatever array length was written.
     */
    boolean[] notePickStates = new boolean[9];
    boolean isTriplet;

    /**
     * Velocity override group; clearVelocityOverride restores these same starting values and the
     * equal-velocity type.
     */
    private boolean isVelocityOverridden = false;
    private int minimumStrumVelocity = 100;
    private int maximumStrumVelocity = 100;

    /**
     * Delay bounds are percentages; clearDelayOverride sets both back to 10.
     */
    private boolean isDelayOverridden = false;
    private int minimumStrumDelayPercent = 10;
    private int maximumStrumDelayPercent = 10;

    private VelocityAllocationType strumVelocityType = VelocityAllocationType.EQUAL_VELOCITIES;

    /**
     * Span override group; clearStrumSpanOverride restores 100 percent and a loading of 0.
     */
    private boolean isSpanOverridden = false;
    private int spanPercentage = 100;
    private int spanLoading = 0;

    /**
     * enablePitchBend only sets the pitch bend when the direction is down or up strum, and
     * setDirection drops it on any other technique.
     */
    private boolean isPitchBendActive = false;
    private int pitchBendType = DEFAULT_PITCH_BEND_TYPE;
    private int pitchBendDepth = DEFAULT_PITCH_BEND_DEPTH;
    private int pitchBendOnsetDelay = DEFAULT_PITCH_BEND_DELAY;
    private int pitchBendDuration = DEFAULT_PITCH_BEND_DURATION;

    @SuppressWarnings("unused")
    private String imageResourceName = null;

    public StrumElement(int duration, int direction, int dotCount)
    {
        this(duration, direction, dotCount, false);
    }

    /**
     * Every field not set here keeps its initialiser, so a new element has no overrides and no
     * pitch bend.
     */
    public StrumElement(int duration, int direction, int dotCount, boolean isTriplet)
    {
        this.duration = duration;
        this.direction = direction;
        this.dotCount = dotCount;

        for (int i = 0; i < notePickStates.length; i++)
        {
            notePickStates[i] = true;
        }

        this.isTriplet = isTriplet;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Single booleans arrive as one-element
     * arrays. The four pitch bend ints are present only when the flag read just before is true;
     * otherwise the defaults remain.
     */
    private StrumElement(Parcel source)
    {
        duration = source.readInt();
        direction = source.readInt();
        dotCount = source.readInt();
        notePickStates = source.createBooleanArray();
        isTriplet = (source.createBooleanArray())[0];
        isDelayOverridden = (source.createBooleanArray())[0];
        isVelocityOverridden = (source.createBooleanArray())[0];

        minimumStrumDelayPercent = source.readInt();
        maximumStrumDelayPercent = source.readInt();
        minimumStrumVelocity = source.readInt();
        maximumStrumVelocity = source.readInt();
        // The velocity type was written with writeSerializable, so it comes back untyped and must
        // be cast.
        strumVelocityType = (VelocityAllocationType) source.readSerializable();

        isSpanOverridden = (source.createBooleanArray())[0];
        spanPercentage = source.readInt();
        spanLoading = source.readInt();
        isPitchBendActive = (source.createBooleanArray())[0];

        if (isPitchBendActive)
        {
            pitchBendType = source.readInt();
            pitchBendDepth = source.readInt();
            pitchBendOnsetDelay = source.readInt();
            pitchBendDuration = source.readInt();
        }
    }

    /**
     * Pitch bend is left as it is; only the velocity, delay and span groups return to defaults.
     */
    public void clearOverrides()
    {
        this.clearVelocityOverride();
        this.clearDelayOverride();
        this.clearStrumSpanOverride();
    }

    public void clearVelocityOverride()
    {
        this.isVelocityOverridden = false;
        this.minimumStrumVelocity = 100;
        this.maximumStrumVelocity = 100;
        this.strumVelocityType = VelocityAllocationType.EQUAL_VELOCITIES;
    }

    /**
     * The new direction is stored first, so the check below tests the incoming technique. Dropping
     * the pitch bend also resets its values to defaults.
     */
    public void setDirection(int direction)
    {
        this.direction = direction;

        if (this.isPitchBendActive
            && (direction != StrumElement.DOWN_STRUM_DIRECTION)
            && (direction != StrumElement.UP_STRUM_DIRECTION))
        {
            // invalid direction for strum with pitch bend active ...
            // disable this as it may cause a problem ...
            disablePitchBend();
        } // end-if
    }

    /**
     * Builds "direction/duration(dots)" and appends " Triplet" when the flag is set, so a dotted
     * triplet down-strum quaver reads "Down/Quaver(1) Triplet". Codes outside the two switches
     * read as unknown.
     */
    @Override
    public String toString()
    {
        String strumDir = "";
        String strumDur = "";
        String triplet = "";

        switch (direction)
        {
            case 0:
                strumDir = "Down";
                break;

            case 1:
                strumDir = "Up";
                break;

            case 2:
                strumDir = "Rest";
                break;

            case 3:
                strumDir = "Down (First Only)";
                break;

            case 4:
                strumDir = "Picked";
                break;

            case 5:
                strumDir = "Down (Staccato)";
                break;

            case 6:
                strumDir = "Up (Staccato)";
                break;

            case 7:
                strumDir = "Tie";
                break;

            default:
                strumDir = "Unknown!";
                break;
        }

        switch (duration)
        {
            case 1:
                strumDur = "SemiBreve";
                break;

            case 2:
                strumDur = "Minim";
                break;

            case 4:
                strumDur = "Crotchet";
                break;

            case 8:
                strumDur = "Quaver";
                break;

            case 16:
                strumDur = "SemiQuaver";
                break;

            case 32:
                strumDur = "DemiSemiQuaver";
                break;

            case 64:
                strumDur = "HemiDemiSemiQuaver";
                break;

            default:
                strumDur = "Unknowwn!";
                break;
        }

        if (isTriplet)
        {
            triplet = " Triplet";
        }
        else
        {
            triplet = "";
        }

        return strumDir + "/" + strumDur + "(" + dotCount + ")" + triplet;
    }

    /**
     * i must be a slot from 0 to 8 for a constructed element; any other index makes the array
     * access throw.
     */
    public void setNotePickState(int i, boolean state)
    {
        this.notePickStates[i] = state;
    }

    public boolean isNoteToBePicked(int i)
    {
        return this.notePickStates[i];
    }

    /**
     * Sets every slot to false, the opposite of the all-true state a new element starts in.
     */
    public void resetNotePickStates()
    {
        for (int i = 0; i < this.notePickStates.length; i++)
        {
            this.notePickStates[i] = false;
        }
    }

    /**
     * Maps each velocity type to its short display label; null is returned for any constant the
     * switch does not list.
     */
    public String getVelocityAllocTypeAsString()
    {
        switch (strumVelocityType)
        {
            case EQUAL_VELOCITIES:
                return "Equal";

            case UP_STRUM_INCREASE_ONLY:
                return "Up";

            case DOWN_STRUM_INCREASE_ONLY:
                return "Down";

            case BOTH_UP_AND_DOWN_STRUM_INCREASE:
                return "Both";

            case RANDOM_STRUM_VELOCITY:
                return "Random";

            case UP_STRUM_DECREASE_ONLY:
                return "Up Reverse";

            case DOWN_STRUM_DECREASE_ONLY:
                return "Down Reverse";

            case BOTH_UP_AND_DOWN_STRUM_DECREASE:
                return "Both Reverse";

            case RANDOM_STRUM_VELOCITY_2:
                return "Random2";

            default:
                return null;
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * This order is the contract with the Parcel constructor, so the two must change together.
     * Each boolean is written as a one-element array, and the pitch bend values are written only
     * while the pitch bend is active.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(duration);
        dest.writeInt(direction);
        dest.writeInt(dotCount);
        dest.writeBooleanArray(notePickStates);
        dest.writeBooleanArray((new boolean[]
        {
            this.isTriplet
        }));
        dest.writeBooleanArray((new boolean[]
        {
            this.isDelayOverridden
        }));
        dest.writeBooleanArray((new boolean[]
        {
            this.isVelocityOverridden
        }));

        dest.writeInt(this.minimumStrumDelayPercent);
        dest.writeInt(this.maximumStrumDelayPercent);
        dest.writeInt(this.minimumStrumVelocity);
        dest.writeInt(this.maximumStrumVelocity);
        dest.writeSerializable(this.strumVelocityType);
        dest.writeBooleanArray((new boolean[]
        {
            this.isSpanOverridden
        }));
        dest.writeInt(this.spanPercentage);
        dest.writeInt(this.spanLoading);
        dest.writeBooleanArray((new boolean[]
        {
            this.isPitchBendActive
        }));

        if (this.isPitchBendActive)
        {
            dest.writeInt(this.pitchBendType);
            dest.writeInt(this.pitchBendDepth);
            dest.writeInt(this.pitchBendOnsetDelay);
            dest.writeInt(this.pitchBendDuration);
        }
    }

    /**
     * Builds a new element through the public constructor, then copies the override groups through
     * setters. The constructor sets the direction before enablePitchBend runs, which matters
     * because enablePitchBend ignores any direction other than down or up strum.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        StrumElement se = new StrumElement(this.duration, this.direction, this.dotCount,
            isTriplet());

        se.setVelocityOverridden(this.isVelocityOverridden);
        se.setDelayOverridden(this.isDelayOverridden);

        se.setMinimumStrumDelayPercent(this.minimumStrumDelayPercent);
        se.setMaximumStrumDelayPercent(this.maximumStrumDelayPercent);
        se.setMinimumStrumVelocity(this.minimumStrumVelocity);
        se.setMaximumStrumVelocity(this.maximumStrumVelocity);
        se.setStrumVelocityType(this.strumVelocityType);
        se.setSpanOverridden(this.isSpanOverridden);
        se.setSpanPercentage(this.spanPercentage);
        se.setSpanLoading(this.spanLoading);

        if (this.isPitchBendActive)
        {
            se.enablePitchBend(this.pitchBendType, this.pitchBendDepth, this.pitchBendOnsetDelay,
                this.pitchBendDuration);
        }

        return se;
    }

    /**
     * A semibreve lasts clockTicks * 4, and that is divided by the duration value. Each dot adds
     * half of the previous addition, and a triplet divides the total by 3. With clockTicks 96 and
     * a quaver (8): 384 / 8 = 48; one dot adds 24 for 72, a second adds 12 for 84, and a plain
     * triplet quaver gives 16. Integer division truncates at every step.
     */
    public int getnoteTickDuration(int clockTicks)
    {
        int ticks = 0;

        ticks = (clockTicks * 4) / duration;

        if (dotCount > 0)
        {
            int dotTicks = ticks;

            for (int i = 0; i < dotCount; i++)
            {
                dotTicks = dotTicks / 2;
                ticks += dotTicks;
            }
        }

        if (isTriplet)
        {
            ticks /= 3;
        }

        return ticks;
    }

    /**
     * Works on strumElements.get(i), not on this element, and the locals below shadow the fields
     * of the same names. The result is "rest" or "note", then "_" with the duration, "_" with the
     * dot count, and "_3" for a triplet, e.g. "note_8_1_3" for a dotted triplet quaver.
     */
    public String getStrumElementResourceName(int i, ArrayList<StrumElement> strumElements,
        Context context)
    {
        StrumElement strumElement = strumElements.get(i);

        StringBuffer drawableRes = new StringBuffer(15);

        // The direction code is used below as an index into the model's technique values, so their
        // order must follow the direction constants.
        String[] techniqueArray =
            context.getResources().getStringArray(R.array.strum_technique_array);
        StrumTechniqueModel techniqueModel = new StrumTechniqueModel(techniqueArray);

        int duration = strumElement.getDuration();
        int dotCount = strumElement.getDotCount();
        int technique = strumElement.getDirection();
        boolean isTriplet = strumElement.isTriplet();

        if (techniqueModel.getAsEnum(techniqueModel.getStrumTechniqueValues()[technique]) == StrumTechnique.REST_STRUM_DIRECTION)
        {
            drawableRes.append("rest");
        } // end-if
        else if (techniqueModel.getAsEnum(techniqueModel.getStrumTechniqueValues()[technique]) == StrumTechnique.TIE)
        {
            // need to un-wind back until non-tie is found ...
            int tiePos = i - 1;

            // A tie takes its shape from the nearest earlier element that is not a tie: a rest
            // gives "rest", anything else "note". The walk only moves backward, so such an element
            // must exist before the tie or get is called with a negative index and throws.
            while (true)
            {
                StrumElement tieStrumEl = strumElements.get(tiePos);

                if (tieStrumEl.getDirection() == StrumElement.TIE)
                {
                    tiePos--;
                } // end-if
                else if (tieStrumEl.getDirection() == StrumElement.REST_STRUM_DIRECTION)
                {
                    drawableRes.append("rest");
                    break;
                } // end-if
                else
                {
                    drawableRes.append("note");
                    break;
                } // end-else
            } // end-while
        } // end-else-if
        else
        {
            drawableRes.append("note");
        } // end-else

        // Duration and dots come from the selected element, so a tie keeps its own length even
        // when it takes an earlier element's shape.
        drawableRes.append("_" + duration);

        drawableRes.append("_" + dotCount);

        if (isTriplet)
        {
            drawableRes.append("_3");
        } // end-if

        return drawableRes.toString();
    }

    public void clearDelayOverride()
    {
        this.isDelayOverridden = false;
        this.minimumStrumDelayPercent = 10;
        this.maximumStrumDelayPercent = 10;
    }

    public void clearStrumSpanOverride()
    {
        this.isSpanOverridden = false;
        this.spanPercentage = 100;
        this.spanLoading = 0;
    }

    /**
     * Resets the values as well as the flag, so writeToParcel skips them and clone does not
     * re-enable the pitch bend.
     */
    public void disablePitchBend()
    {
        this.isPitchBendActive = false;
        pitchBendType = DEFAULT_PITCH_BEND_TYPE;
        pitchBendDepth = DEFAULT_PITCH_BEND_DEPTH;
        pitchBendOnsetDelay = DEFAULT_PITCH_BEND_DELAY;
        pitchBendDuration = DEFAULT_PITCH_BEND_DURATION;
    }

    /**
     * Does nothing unless the direction is down or up strum; callers can check isPitchBendActive
     * afterwards to see whether the call took effect.
     */
    public void enablePitchBend(int type, int depth, int delay, int duration)
    {
        if ((this.direction != StrumElement.DOWN_STRUM_DIRECTION)
            && (this.direction != StrumElement.UP_STRUM_DIRECTION))
        {
            return; // invalid - no pitch-bend can be applied ...
        } // end-if

        this.pitchBendType = type;
        this.pitchBendDepth = depth;
        this.pitchBendOnsetDelay = delay;
        this.pitchBendDuration = duration;
        this.isPitchBendActive = true;
    }

    /**
     * Instance access to the shared static defaults.
     */
    public int getDefaultPitchBendDelay()
    {
        return DEFAULT_PITCH_BEND_DELAY;
    }

    public int getDefaultPitchBendDepth()
    {
        return DEFAULT_PITCH_BEND_DEPTH;
    }

    public int getDefaultPitchBendDuration()
    {
        return DEFAULT_PITCH_BEND_DURATION;
    }

    public int getDefaultPitchBendType()
    {
        return DEFAULT_PITCH_BEND_TYPE;
    }

    public int getDirection()
    {
        return direction;
    }

    public int getDotCount()
    {
        return dotCount;
    }

    public int getDuration()
    {
        return duration;
    }

    public int getMaximumStrumDelayPercent()
    {
        return maximumStrumDelayPercent;
    }

    public int getMaximumStrumVelocity()
    {
        return maximumStrumVelocity;
    }

    public int getMinimumStrumDelayPercent()
    {
        return minimumStrumDelayPercent;
    }

    public int getMinimumStrumVelocity()
    {
        return minimumStrumVelocity;
    }

    public int getPitchBendDepth()
    {
        return pitchBendDepth;
    }

    public int getPitchBendDuration()
    {
        return pitchBendDuration;
    }

    public int getPitchBendOnsetDelay()
    {
        return pitchBendOnsetDelay;
    }

    public int getPitchBendType()
    {
        return pitchBendType;
    }

    public int getSpanLoading()
    {
        return spanLoading;
    }

    public int getSpanPercentage()
    {
        return spanPercentage;
    }

    public VelocityAllocationType getStrumVelocityType()
    {
        return strumVelocityType;
    }

    /**
     * Maps the direction code to its pattern drawable. Rest and tie share the rest image, and
     * codes without a case, including the arpeggios, return -1.
     */
    public int getTechniqueResource()
    {
        int image;
        
        // the direction constants are not compile-time constants, so literals are used here
        switch (this.direction)
        {
            case 0:
                image = R.drawable.ptndown;
                break;
            case 5:
                image = R.drawable.ptndownstaccato;
                break;
            case 3:
                image = R.drawable.ptndownfo;
                break;
            case 4:
                image = R.drawable.ptnpicked;
                break;
            case 2:
                image = R.drawable.ptnrest;
                break;
            case 7:
                image = R.drawable.ptnrest;
                break;
            case 1:
                image = R.drawable.ptnup;
                break;
            case 6:
                image = R.drawable.ptnupstaccato;
                break;
            default:
                image = -1;
                break;
        }
        
        return image;
    }

    public boolean isDelayOverridden()
    {
        return isDelayOverridden;
    }

    public boolean isPitchBendActive()
    {
        return isPitchBendActive;
    }

    public boolean isSpanOverridden()
    {
        return isSpanOverridden;
    }

    public boolean isTriplet()
    {
        return isTriplet;
    }

    public boolean isVelocityOverridden()
    {
        return isVelocityOverridden;
    }

    /**
     * Sets only the flag, unlike setDelayOverride, which also sets both bounds; clone copies field
     * by field through these single setters.
     */
    public void setDelayOverridden(boolean isDelayOverridden)
    {
        this.isDelayOverridden = isDelayOverridden;
    }

    /**
     * Turns the delay override on and sets both percentage bounds in one step.
     */
    public void setDelayOverride(int minDelay, int maxDelay)
    {
        this.isDelayOverridden = true;
        this.minimumStrumDelayPercent = minDelay;
        this.maximumStrumDelayPercent = maxDelay;
    }

    public void setDotCount(int dotCount)
    {
        this.dotCount = dotCount;
    }

    /**
     * Expects a power of two from 1 to 64: toString names only those, and getnoteTickDuration
     * divides by this value, so 0 makes it throw.
     */
    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    public void setMaximumStrumDelayPercent(int maximumStrumDelayPercent)
    {
        this.maximumStrumDelayPercent = maximumStrumDelayPercent;
    }

    public void setMaximumStrumVelocity(int maximumStrumVelocity)
    {
        this.maximumStrumVelocity = maximumStrumVelocity;
    }

    public void setMinimumStrumDelayPercent(int minimumStrumDelayPercent)
    {
        this.minimumStrumDelayPercent = minimumStrumDelayPercent;
    }

    public void setMinimumStrumVelocity(int minimumStrumVelocity)
    {
        this.minimumStrumVelocity = minimumStrumVelocity;
    }

    public void setSpanLoading(int spanLoading)
    {
        this.spanLoading = spanLoading;
    }

    public void setSpanOverridden(boolean isSpanOverridden)
    {
        this.isSpanOverridden = isSpanOverridden;
    }

    public void setSpanPercentage(int spanPercentage)
    {
        this.spanPercentage = spanPercentage;
    }

    /**
     * Turns the span override on and sets percentage and loading together.
     */
    public void setStrumSpanOverride(int spanPercent, int spanLoading)
    {
        this.isSpanOverridden = true;
        this.spanPercentage = spanPercent;
        this.spanLoading = spanLoading;
    }

    public void setStrumVelocityType(VelocityAllocationType strumVelocityType)
    {
        this.strumVelocityType = strumVelocityType;
    }

    public void setTriplet(boolean isTriplet)
    {
        this.isTriplet = isTriplet;
    }

    public void setVelocityOverridden(boolean isVelocityOverridden)
    {
        this.isVelocityOverridden = isVelocityOverridden;
    }

    /**
     * Turns the velocity override on and sets both bounds and the allocation type in one step.
     */
    public void setVelocityOverride(int minVelo, int maxVelo, VelocityAllocationType velocityType)
    {
        this.isVelocityOverridden = true;
        this.minimumStrumVelocity = minVelo;
        this.maximumStrumVelocity = maxVelo;
        this.strumVelocityType = velocityType;
    }
}
