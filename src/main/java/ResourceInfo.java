/**
 * Plain field holder; the constructor sets nothing.
 */
public final class ResourceInfo {
    public boolean loaded;
    public byte[][] frames;
    public String[] labels;
    public String[] names;
    public int[] sizes;
    public int[] offsets;
    public boolean enabled;
    public long startTime;
    public long endTime;
    public boolean paused;
    public boolean closed;

    public ResourceInfo(final VirtualMachine resourceLoader) {
    }
}
