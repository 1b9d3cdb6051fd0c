/*
 * Holds a static item table read once from a binary resource, and builds ItemData instances from
 * it. load fills parallel arrays indexed by kind (0 to 5) and tier, and create copies one table
 * row into a new instance that then carries per-copy state such as slot, power, hits and
 * selection. The ById accessors split an id into kind = id / 1000 and tier = id % 1000, so id 4003
 * reads kind 4, tier 3. Every table accessor needs load to have run first. Static lookup tables
 * and an idle timer are also kept here for other code to share.
 */
import java.io.DataInputStream;
import java.io.IOException;

import org.microemu.MIDletBridge;

public final class ItemData {
    public static final short[][] weaponIds = { { 1002, 1003, 1004, 1005, 1006, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016 }, new short[0] };
    public static final short[][] armorIds = { { 1002, 1003, 1004, 1005, 1006, 1008, 1009, 1010, 1011, 1012, 1013, 1014 }, new short[0] };
    public static short[] levelIds = { 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50 };
    /**
     * One entry per weaponIds recipe, so the rows have 14 and 0 entries; -1 is the value that
     * clearSlotState restores.
     */
    public static byte[][] slotState = { { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, new byte[0] };
    public static short mode = 2;
    public static short[][] tierTable = { { 0, 1, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2000, 2001, 2002, 3000, 3001, 3002, 1000, 1001, 1002 }, { 0, 1, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2001, 2002, 2003, 3001, 3002, 3003, 1001, 1002, 1003 }, { 0, 1, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2002, 2003, 2004, 3002, 3003, 3004, 1002, 1003, 1004 }, { 0, 1, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2003, 2004, 2005, 3003, 3004, 3005, 1003, 1004, 1005 }, { 0, 1, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2004, 2005, 2006, 3004, 3005, 3006, 1004, 1005, 1006 }, { 0, 1, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2005, 2006, 2007, 3005, 3006, 3007, 1005, 1006, 1007 }, { 0, 1, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2006, 2007, 2007, 3006, 3007, 3007, 1006, 1007, 1008 } };
    public static int[][] tomeGrid = { { 0, 1, 2, 3, 0 }, { 5, 6, 7, 8, 0 }, { 10, 11, 12, 13, 0 }, { 15, 16, 17, 18, 0 } };
    public static int[] counters = { 0, 0, 0, 0 };
    private String name;
    private String description;
    private short level;
    private short power;
    private short category;
    private short index;
    private byte grade;
    private short stackLimit;
    private int flagBits;
    private short[] attrIds;
    private short[] attrValues;
    private short selected = -1;
    /**
     * Set back to -1 by clear.
     */
    public byte state = -1;
    private int slot;
    private short price;
    /**
     * decrementHits keeps this at 0 or above, but incrementHits and setHits are not bounded.
     */
    private short hits;
    public static short[] itemIds;
    public static String[][] names;
    public static String[][] descriptions;
    public static byte[][] stackLimits;
    public static short[][][] records;
    /**
     * Per item: [pairCount, first0, second0, first1, second1, ...], so its length is 2 * pairCount
     * + 1.
     */
    private static short[][][] requirementPairs;
    /**
     * Rows of {key, result} that getSlotKey searches.
     */
    private static byte[][] slotKeys = { { 79, 14 } };
    private static String[] tips = { "\u6240\u6709\u7269\u54c1\u4eab\u53d7\u4e09\u6298\u4ef7\u683c\u3002", "\u53ef\u4ee5\u9576\u5d4c\u5230\u6709\u51f9\u69fd\u7684\u88c5\u5907\u4e0a\u3002", "\u5f3a\u5316\u88c5\u5907\u65f6\u6240\u9700\u7684\u6750\u6599\u3002" };
    /**
     * Timestamp that updateIdle refreshes while idle is true; elapsed is measured from it once
     * idle is false.
     */
    private static long time;
    /**
     * Compared with the difference of the timestamps passed to updateIdle, so it uses their unit.
     */
    public static long idleLimit = 300;
    public static boolean idle = true;
    public static long elapsed;

    /**
     * Record slot 2 holds the value that load reads right after level; create stores it as the
     * item's price.
     */
    public static final short getValue(int kind, int tier) {
        return ItemData.records[kind][tier][2];
    }

    public final void setSlot(int slot) {
        this.slot = slot;
    }

    /**
     * The int flags are stored as two shorts. The low half is masked so its sign does not spread:
     * flags 0x0001FFFF is stored as 1 and -1, and (1 << 16) | (-1 & 0xFFFF) gives back 0x1FFFF,
     * whereas without the mask the -1 would set all upper bits.
     */
    public static final int getFlags(int kind, int tier) {
        return ItemData.records[kind][tier][3] << 16 | (ItemData.records[kind][tier][4] & 0xFFFF);
    }

    public static final String getNameAt(int kind, int tier) {
        return ItemData.names[kind][tier];
    }

    public static final short getAttrCount(int kind, int tier) {
        return ItemData.records[kind][tier][5];
    }

    /**
     * Pair k lives at slot 2k + 6, after the six header slots; id 1003 with pair 1 reads
     * records[1][3][8].
     */
    public static final short getAttrId(int id, int pair) {
        return ItemData.records[id / 1000][id % 1000][(pair << 1) + 6];
    }

    public static final int getAttrValue(int id, int pair) {
        return ItemData.records[id / 1000][id % 1000][(pair << 1) + 1 + 6];
    }

    /**
     * Element 0 of the requirement array is the count that load read.
     */
    public static final short getPairCount(int kind, int tier) {
        return ItemData.requirementPairs[kind][tier][0];
    }

    public final void setPower(int power) {
        this.power = (short) power;
    }

    /**
     * The compound assignment narrows back to short, so a sum beyond 32767 wraps around.
     */
    public final void addPower(int amount) {
        this.power += amount;
    }

    /**
     * True only for kind 0 at tiers 2 and above.
     */
    public static boolean isExtended(int kind, int tier) {
        return kind == 0 && tier > 1;
    }

    public final void setSelected(int selected) {
        this.selected = (short) selected;
    }

    /**
     * Reads one row of the loaded tables, so load must have run first. Attribute pairs are copied
     * into new arrays owned by this instance. Description stays null when the resource marked
     * none. Slot, power and hits start at 0, and selected and state start at -1.
     */
    public static ItemData create(int kind, int tier) {
        ItemData item = new ItemData();
        short level = ItemData.records[kind][tier][0];
        short price = getValue(kind, tier);
        short stackLimit = getStackLimit(kind, tier);
        short attrCount = getAttrCount(kind, tier);
        short[] ids = new short[attrCount];
        short[] vals = new short[attrCount];
        for (int i = 0; i < attrCount; ++i) {
            ids[i] = getAttrKey(kind, tier, i);
            vals[i] = getAttrValueAt(kind, tier, i);
        }
        String name = ItemData.names[kind][tier];
        String desc = ItemData.descriptions[kind][tier];
        int flags = getFlags(kind, tier);
        item.level = level;
        item.price = price;
        item.category = (short) kind;
        item.index = (short) tier;
        item.name = name;
        item.description = desc;
        item.flagBits = flags;
        item.attrIds = ids;
        item.attrValues = vals;
        item.stackLimit = stackLimit;
        item.grade = getGrade(kind, tier);
        return item;
    }

    /**
     * Kind 0 gives 0 for tier 2 and -1 for every other tier. Kind 4 gives 1 for tiers 0 to 5 and 2
     * for tier 6 and up. Negative kind-4 tiers and all other kinds give -1.
     */
    public static byte getGrade(int kind, int tier) {
        if (kind == 0) {
            return (byte) (tier == 2 ? 0 : -1);
        }
        if (kind == 4) {
            if (tier > -1 && tier < 6) {
                return 1;
            }
            if (tier >= 6) {
                return 2;
            }
        }
        return -1;
    }

    public final void setHits(int hits) {
        this.hits = (short) hits;
    }

    public final int getAttrIdAt(int index) {
        return this.attrIds[index];
    }

    public final int getAttrValueAt(int index) {
        return this.attrValues[index];
    }

    /**
     * After clear has nulled attrIds, this and the indexed attribute getters throw
     * NullPointerException.
     */
    public final int getAttrCount() {
        return this.attrIds.length;
    }

    public final int getStackLimit() {
        return this.stackLimit;
    }

    /**
     * Runs only while names is null, so later calls do nothing. For each of the six kinds the
     * stream gives a short count, then for each item: name, an optional description, level, value,
     * stack limit, flags, an optional need type, requirement pairs and attribute pairs. On
     * IOException the trace is printed and the tables stay partly filled; names is no longer null,
     * so no later call reads the resource again.
     */
    public static void load(String path) {
        if (ItemData.names == null) {
            ItemData.names = new String[6][];
            ItemData.descriptions = new String[6][];
            ItemData.stackLimits = new byte[6][];
            ItemData.records = new short[6][][];
            ItemData.requirementPairs = new short[6][][];
            try {
                // path.getClass() is String.class, which is the class passed as the anchor for the
                // resource lookup.
                DataInputStream in = new DataInputStream(MIDletBridge.getResourceAsStream(path.getClass(), path));
                for (int i = 0; i < 6; ++i) {
                    short len = in.readShort();
                    ItemData.names[i] = new String[len];
                    ItemData.descriptions[i] = new String[len];
                    ItemData.stackLimits[i] = new byte[len];
                    ItemData.records[i] = new short[len][];
                    ItemData.requirementPairs[i] = new short[len][];
                    for (int j = 0; j < len; ++j) {
                        ItemData.names[i][j] = in.readUTF();
                        // A boolean says whether a description follows; without one the entry
                        // stays null.
                        if (in.readBoolean()) {
                            ItemData.descriptions[i][j] = in.readUTF();
                        }
                        short level = in.readShort();
                        short value = in.readShort();
                        // Read as a short but stored as a byte, so values above 127 wrap.
                        ItemData.stackLimits[i][j] = (byte) in.readShort();
                        int flags = in.readInt();
                        // -1 marks that no need type was present.
                        short needType = in.readBoolean() ? in.readShort() : -1;
                        short pairCount = in.readByte();
                        // Two pairs give an array of length 5.
                        ItemData.requirementPairs[i][j] = new short[(pairCount << 1) + 1];
                        ItemData.requirementPairs[i][j][0] = pairCount;
                        for (int k = 0; k < pairCount; ++k) {
                            ItemData.requirementPairs[i][j][(k << 1) + 1] = in.readShort();
                            ItemData.requirementPairs[i][j][(k << 1) + 1 + 1] = in.readShort();
                        }
                        short attrCount = in.readByte();
                        // record layout: level, needType, value, flags high, flags low, attribute count, then (id, value) pairs
                        ItemData.records[i][j] = new short[(attrCount << 1) + 6];
                        ItemData.records[i][j][0] = level;
                        ItemData.records[i][j][1] = needType;
                        ItemData.records[i][j][2] = value;
                        // The int flags are split into high and low halves, which getFlags and
                        // getFlagsById join again.
                        ItemData.records[i][j][3] = (short) (flags >> 16);
                        ItemData.records[i][j][4] = (short) flags;
                        ItemData.records[i][j][5] = attrCount;
                        for (int k = 0; k < attrCount; ++k) {
                            // The attribute id is a single byte and its value is a short; with
                            // three attributes the record has 12 slots and the pairs sit at 6/7,
                            // 8/9 and 10/11.
                            ItemData.records[i][j][(k << 1) + 6] = in.readByte();
                            ItemData.records[i][j][(k << 1) + 6 + 1] = in.readShort();
                        }
                    }
                }
                in.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isCombatKind(int kind) {
        return kind == 1 || kind == 6 || kind == 2 || kind == 3 || kind == 5;
    }

    public static boolean isPotionKind(int kind) {
        return kind == 4;
    }

    public final int getSlot() {
        return this.slot;
    }

    public final int getPrice() {
        return this.price;
    }

    public final int getSelected() {
        return this.selected;
    }

    /**
     * Linear search. With the one row present, only key 79 maps to 14, and any other key gives -1.
     */
    public static byte getSlotKey(int key) {
        for (int i = 0; i < ItemData.slotKeys.length; ++i) {
            if (key == ItemData.slotKeys[i][0]) {
                return ItemData.slotKeys[i][1];
            }
        }
        return -1;
    }

    public final void incrementHits() {
        ++this.hits;
    }

    public final void decrementHits() {
        --this.hits;
        if (this.hits < 0) {
            this.hits = 0;
        }
    }

    public final int getHits() {
        return this.hits;
    }

    public final int getPower() {
        return this.power;
    }

    public final int getCategory() {
        return this.category;
    }

    public final int getIndex() {
        return this.index;
    }

    /**
     * Returns a markup tag string for hits from 1 to 10. Any other value gets the final fallback tag.
     */
    public static String getTag(int hits) {
        return (hits == 1) ? "`c325de0" : ((hits == 2) ? "`c1850ad" : ((hits == 3) ? "`c063172" : ((hits == 4) ? "`cdf08ff" : ((hits == 5) ? "`cb200cc" : ((hits == 6) ? "`c8b009f" : ((hits == 7) ? "`cea4209" : ((hits == 8) ? "`ce12f00" : ((hits == 9) ? "`cc5120e" : ((hits == 10) ? "`ca6001e" : "`c000000")))))))));
    }

    public final String getDescription() {
        return this.description;
    }

    public final byte getGrade() {
        return this.grade;
    }

    public final int getFlags() {
        return this.flagBits;
    }

    /**
     * Numeric fields such as level, price and hits keep their values; only the text, the attribute
     * arrays and state are reset.
     */
    public final void clear() {
        this.name = null;
        this.description = null;
        this.attrIds = null;
        this.attrValues = null;
        this.state = -1;
    }

    public static String getTip(int i) {
        return ItemData.tips[i];
    }

    public final int getLevel() {
        return this.level;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Same slot 2 as getValue, but the kind and tier are taken from the id.
     */
    public static final short getValueById(int id) {
        return ItemData.records[id / 1000][id % 1000][2];
    }

    public static final int getFlagsById(int id) {
        return ItemData.records[id / 1000][id % 1000][3] << 16 | (ItemData.records[id / 1000][id % 1000][4] & 0xFFFF);
    }

    public static final String getNameById(int id) {
        return ItemData.names[id / 1000][id % 1000];
    }

    public static final short getAttrCountById(int id) {
        return ItemData.records[id / 1000][id % 1000][5];
    }

    /**
     * Categories 1 to 5 scale base by slot, and any other category returns base unchanged. For
     * example, category 2, slot 1, level 3 and base 4 give (3 + 1) * 5 * 4 = 80. Slot 5 uses
     * integer division: level 3 gives 5 / 3 = 1, so base is kept, and level 0 gives 2 / 3 = 0.
     * Unlisted slots give 0.
     */
    public static int computeBonus(int category, int slot, int level, int base) {
        switch (category) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5: {
            switch (slot) {
            case 1: {
                base = (level + 1) * 5 * base;
                break;
            }
            case 6:
            case 3:
            case 2: {
                base = (level + 1) * 3 * base;
                break;
            }
            case 5: {
                base = (level + 2) / 3 * base;
                break;
            }
            default: {
                base = 0;
                break;
            }
            }
            break;
        }
        default: {
            break;
        }
        }
        return base;
    }

    public static void clearSlotState() {
        for (int i = 0; i < ItemData.slotState.length; ++i) {
            for (int j = 0; j < ItemData.slotState[i].length; ++j) {
                ItemData.slotState[i][j] = -1;
            }
        }
    }

    /**
     * Replaces the array on each call; some ids repeat, such as 1011, 4008 and 4007.
     */
    static void initItemIds() {
        ItemData.itemIds = new short[] { 1014, 1015, 1016, 1017, 1018, 1011, 1011, 4009, 4008, 4008, 4007, 4007, 4005, 4000, 4001, 4003, 1003, 1005, 1006, 1008 };
    }

    /**
     * While idle is true, each call restamps time, so the gap is measured from the last call made
     * while idle. Once idle is false, elapsed grows, and when it passes idleLimit idle turns true
     * again. This method never sets idle to false itself.
     */
    public static void updateIdle(long currentTime) {
        if (!ItemData.idle) {
            ItemData.elapsed = currentTime - ItemData.time;
            if (ItemData.elapsed > ItemData.idleLimit) {
                ItemData.idle = true;
            }
        }
        else {
            ItemData.time = currentTime;
        }
    }

    /**
     * Same slot 2k + 6 as getAttrId, but addressed by kind and tier.
     */
    public static final short getAttrKey(int kind, int tier, int k) {
        return ItemData.records[kind][tier][(k << 1) + 6];
    }

    public static final short getAttrValueAt(int kind, int tier, int k) {
        return ItemData.records[kind][tier][(k << 1) + 1 + 6];
    }

    /**
     * First value of pair k sits at 2k + 1, because element 0 holds the count; getPairSecond reads
     * 2k + 2.
     */
    public static final int getPairFirst(int kind, int tier, int k) {
        return ItemData.requirementPairs[kind][tier][(k << 1) + 1];
    }

    public static final short getPairSecond(int kind, int tier, int k) {
        return ItemData.requirementPairs[kind][tier][(k << 1) + 1 + 1];
    }

    public static final short getStackLimit(int kind, int tier) {
        return ItemData.stackLimits[kind][tier];
    }

    public static final String getDescriptionAt(int kind, int tier) {
        return ItemData.descriptions[kind][tier];
    }


    /**
     * How many times each recipe of weaponIds can be made from the bag, -1 when a material is
     * short. Kept apart from slotState, which tells whether the recipe is known.
     */
    public static byte[][] craftableCounts = { new byte[weaponIds[0].length], new byte[weaponIds[1].length] };

    public static final short levelOf(int kind, int tier) {
        return ItemData.records[kind][tier][0];
    }

    /**
     * Icons are drawn from one sheet per category, in item order, as the bag draws them
     * (drawItemIcon with getIndex and getCategory).
     */
    public static final int iconOf(int kind, int tier) {
        // The kind is ignored and the tier is returned unchanged.
        return tier;
    }

    /**
     * Success rate of an enhance stone, in steps of 10 percent: its first attribute value. 100 means the stone
     * always succeeds.
     */
    public static final int stoneRate(int id) {
        // Attribute pair 0's value, which is slot 7 of the record found from the id.
        return getAttrValue(id, 0);
    }


    /**
     * The bonus rank an item of this kind gets when it enters the bag (the slot value that
     * GameSession.loadSlotItem sets and computeBonus scales by): weapons take it from getSlotKey,
     * or their stack-limit value when that has none; other kinds keep 0.
     */
    public static final int equipRank(int kind, int tier) {
        // The key is tier + 1, so with the current slotKeys only tier 78 gets rank 14; every other
        // weapon falls back to its stack limit.
        if (kind == 1) {
            byte rank = getSlotKey(tier + 1);
            return rank > -1 ? rank : getStackLimit(kind, tier);
        }
        return 0;
    }
}
