/*
 * Immutable pair of an integer code and its label, exposed through public fields and getters.
 */
package orders;

public class CodeLabel
{
    public final int code;
    public final String label;

    public CodeLabel(int code, String label)
    {
        this.code = code;
        this.label = label;
    }

    public int getCode()
    {
        return code;
    }

    public String getLabel()
    {
        return label;
    }
}
