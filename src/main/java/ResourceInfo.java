/**
 * Public-field holder pairing loaded frame bytes, labels and names with a function table, a stack
 * and enabled, running, sleeping and timing fields.
 */
public final class ResourceInfo {
    public boolean loaded;
    public byte[][] frames;
    public String[] labels;
    public String[] names;
    public int[] functionTable;
    public int[] stack;
    public boolean enabled;
    public long timeSlice;
    public long endTime;
    public boolean running;
    public boolean sleeping;

    public ResourceInfo(final VirtualMachine vm) {
    }
}
