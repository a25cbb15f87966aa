/*
 * Offers dot-count choices as the strings "0", "1" and "2". Since each string equals its own
 * position, getIndex returns the number itself, or -1 when the string is absent.
 */
package uk.co.mivavan.music.strumpypro;

public class StrumDotCountModel
{
    private String[] values;

    public StrumDotCountModel()
    {
        values = new String[3];

        for (int i = 0; i < values.length; i++)
        {
            values[i] = new String("" + i);
        }
    }

    public int getIndex(String value)
    {
        int valPos = -1;

        for (int i = 0; i < values.length; i++)
        {
            if (values[i].equals(value))
            {
                valPos = i;
                break;
            } 
        } 

        return valPos;
    }

    public String[] getValues()
    {
        return this.values;
    }
}
