/*
 * Offers strum delay choices as the strings "1" through "90". It maps a choice back to its array
 * position, so a value's index is one less than its number, and an unknown string gives -1.
 */
package uk.co.mivavan.music.strumpypro;

public class StrumDelayModel
{
    private String[] values;

    public StrumDelayModel()
    {
        values = new String[90];

        for (int i = 0; i < values.length; i++)
        {
            values[i] = new String("" + (i + 1));
        }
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

    public String[] getValues()
    {
        return this.values;
    }
}
