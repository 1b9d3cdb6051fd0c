/**
 * Plain data record with public fields and no logic: title and subtitle, target ids with required
 * and progress counts, exp, gold and item rewards, and state flags.
 */
public final class GridData {
    public String title;
    public int requirementCount;
    public int capacity;
    public int[] requiredCounts;
    public int rewardExp;
    public int[] targetIds;
    public int rewardGold;
    public int state;
    public int[] notifyFlags;
    public int[][] rewardItems;
    public int questId;
    public String subtitle;
    public int rewardItemCount;
    public int[] progressCounts;
    public boolean done;

    public GridData() {
        // No quest id yet: -1 is below any array index.
        this.questId = -1;
        this.done = false;
    }
}
