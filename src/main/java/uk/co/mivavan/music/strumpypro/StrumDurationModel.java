/*
 * Converts note lengths between display strings, StrumDuration values and powers of two (1
 * semibreve, 2 minim, 4 crotchet and so on). The string and enum arrays are parallel, so one
 * position links a label to its enum. That position is also the base-2 exponent of the numeric
 * length, which is how getNormalised and getDenormalizedValue convert in opposite directions.
 */
package uk.co.mivavan.music.strumpypro;

public class StrumDurationModel
{
    private String[] values =
    {
        "SemiBreve", "Minim", "Crotchet", "Quaver", "SemiQuaver",
        "DemiSemiQuaver", "HemiDemiSemiQuaver"
    };

    private StrumDuration[] enumValues =
    {
        StrumDuration.SEMIBREVE, StrumDuration.MINIM, StrumDuration.CROTCHET, StrumDuration.QUAVER,
        StrumDuration.SEMIQUAVER, StrumDuration.DEMISEMIQUAVER, StrumDuration.HEMIDEMISEMIQUAVER
    };

    public StrumDurationModel()
    {
    }

    /**
     * Replacement labels must keep the enum order, since getAsString and getAsEnum pair the two
     * arrays by position.
     */
    public StrumDurationModel(String[] values)
    {
        this.values = values;
    }

    public int getIndex(String value)
    {
        for (int i = 0; i < this.values.length; i++)
        {
            if (this.values[i].equals(value))
            {
                return i;
            }
        }

        return -1;
    }

    public String getAsString(StrumDuration strumDuration)
    {
        for (int i = 0; i < enumValues.length; i++)
        {
            if (strumDuration == enumValues[i])
            {
                return values[i];
            }
        }

        return null;
    }

    /**
     * An unrecognised label makes getIndex return -1, so the array access throws; callers must
     * pass one of the current labels.
     */
    public StrumDuration getAsEnum(String strumDuration)
    {
        int index = getIndex(strumDuration);

        return enumValues[index];
    }

    /**
     * Doubles once per index step: "Quaver" is index 3, giving 1*2*2*2 = 8. An unknown label gives
     * index -1, skips the loop and also returns 1.
     */
    public int getNormalised(String duration)
    {
        int normalisedValue = 1;
        int index = getIndex(duration);

        if (index == 0)
        {
            return normalisedValue; // 1 (i.e. semi-breve)
        }
        else
        {
            for (int i = 0; i < index; i++)
            {
                normalisedValue *= 2;
            }

            return normalisedValue;
        }

    }
    
    /**
     * Halves until the value is 2 or less, counting halvings, then adds one: 8 halves to 4 then 2,
     * counting 2 and returning 3, the "Quaver" index; 1 returns 0.
     */
    public int getDenormalizedValue(int duration)
    {
        int denormalizedValue = 0;
        
        if (duration == 1)
        {
            return denormalizedValue; // 0 (i.e. 'SemiBreve')
        }
        else
        {
            while (duration > 2)
            {
                duration = duration / 2;
                denormalizedValue++;
            }

            return denormalizedValue + 1;
        }
    }
    
    public String getDenormalizedValueAsString(int duration)
    {
        int index = getDenormalizedValue(duration);
        
        return values[index];
    }

    /**
     * Shorter notes allow fewer dots: a demisemiquaver allows at most one, a hemidemisemiquaver
     * none, and every other length up to two.
     */
    public String[] getAllowableDots(StrumDuration duration)
    {
        String[] dotArray;

        if (duration == StrumDuration.DEMISEMIQUAVER)
        {
            dotArray = new String[]
            {
                "0", "1"
            };

            return dotArray;
        }
        else if (duration == StrumDuration.HEMIDEMISEMIQUAVER)
        {
            dotArray = new String[]
            {
                "0"
            };

            return dotArray;
        }
        else
        {
            dotArray = new String[]
            {
                "0", "1", "2"
            };

            return dotArray;
        }
    }

    public String[] getValues()
    {
        return values;
    }
}
