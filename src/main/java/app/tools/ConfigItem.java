package app.tools;

/**
 * Records the data elements registered in a configuration panel.
 */
public class ConfigItem implements Cloneable
{
    /**
     * The label of this data element.
     */
    public String label;

    /** Data element direction. */
    public int kind;
    /** Data element flags. */
    public int flags;
    /** Data element description. */
    public String description;

    /** Data element priority level.*/
    public int priority;
    /**
     * Associates the data element with the GUI object.
     */
    public int index;

    /**
     * Creates a new copy of this element
     */
    public Object clone()
    {
        // The copy is shallow, but all fields are ints or Strings, so the copy shares no mutable
        // state with the original.
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            // never fails, as this class is Cloneable
            return null;
        }
    }
}
