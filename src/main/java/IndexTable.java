/**
 * Interface holding one constant array of six ints that implementers can name unqualified.
 */
public interface IndexTable
{
    public final static int[] slotOrder = new int[]
    {
        0, 1, 2, 3,
        8,
        4
    };
}
