public final class GridData {
    public String title;
    public int count;
    public int capacity;
    public int[] starts;
    public int lastIndex;
    public int[] widths;
    public int firstIndex;
    public int level;
    public int[] heights;
    public int[][] cells;
    public int selected;
    public String subtitle;
    public int lastRow;
    public int[] ends;
    public boolean modified;

    public GridData() {
        // Nothing starts selected: -1 is below any array index.
        this.selected = -1;
        this.modified = false;
    }
}
