/**
 * Holds fixed tables describing twelve skills, all indexed by the same skill number: display name,
 * source text, cooldown, two-part description (heading and detail split by a newline) and unlock
 * level, plus skillOrder, which lists each index 0 to 11 exactly once. scaleByLevel turns an
 * effect id and a level into a number that grows linearly with the level. Each instance tracks one
 * cooldown: tick keeps stamping the start time while ready is true; once other code clears ready,
 * tick measures elapsed time against cooldownLimit and sets ready again.
 */
public final class SkillData {
    public static final String[] skillNames = {
        "火柱", "冲锋", "护盾", 
        "能量之剑", "灼热之剑", "霜冻之剑", "闪电之剑", 
        "眩晕之剑", "回复之剑", "剑雨", "无双", "霸王"
    };

    public static final String[] skillSources = {
        "自身技能", "自身技能", "自身技能",
        "张飞给予", "关羽给予", "赵云给予",
        "黄忠给予", "马超给予", "孙尚香给予",
        "诸葛亮给予", "吕布给予", "貂蝉给予"
    };

    /**
     * Same time unit as the values passed to tick, since a copy of one of these is what gets
     * compared with elapsed.
     */
    public static final int[] cooldowns = {
        2000, 2000, 2000,
        5000, 5000, 5000,
        5000, 5000, 5000,
        3000, 3000, 10000
    };

    public static final String[] skillDescriptions = {
        "推进的火柱攻击:\n以推进的火柱攻击敌人，造成线状伤害",
        "冲锋进攻:\n冲向敌人，造成连续性的伤害",
        "增加护盾，吸收伤害:\n释放铁壁护盾，吸收伤害",
        "最基础的插剑技能:\n以能量之剑向外辐射，对敌造成伤害",
        "带火焰效果的插剑技能:\n地面生出旋转的火焰，给敌人造成持续伤害",
        "带迟缓效果的插剑技能:\n地面生出锋利的冰锥，使敌人迟缓",
        "带闪电效果的插剑技能:\n天空中落下华丽的闪电，使敌人不能攻击",
        "带眩晕效果的插件技能:\n天空中落下巨大的石块，使敌人眩晕",
        "在剑光范围内，可以回复生命值:\n宝剑发出温暖的光芒，剑光范围内可以回复生命",
        "大规模杀伤性:\n剑雨从天而降，给敌人造成巨大伤害",
        "连续的攻击:\n快速发出连续技能，给敌人致命打击",
        "一段时间内增加主角能力:\n一段时间内增加主角的攻防属性"
    };

    /**
     * Each index appears once, so walking this array visits all twelve skills in a different
     * order.
     */
    public static final byte[] skillOrder = {0, 1, 2, 4, 6, 3, 8, 5, 7, 10, 11, 9};
    public static final byte[] unlockLevels = new byte[]{5, 10, 15, 20, 25, 26, 25, 25, 30, 35, 35, 40};

    public long cooldownLimit;
    public long elapsed;
    public int unlockLevel;
    public int unlockCount;
    /**
     * Start of the current cooldown, refreshed on every tick while ready; elapsed is measured from
     * here.
     */
    private long time;
    public boolean ready = true;

    static {
        // tables built here but never read
        short[] shortValues = {1000, 1000, 1500, 2000, 2000, 2500, 1500, 2500, 2500, 1, 7, 7, 15, 24, 24, 24};
        byte[] byteValues = {-1, -1, 0, 2, 2, 4, 1, 6, 4, 8, 9, -1, 9, 11, 12};
    }

    /**
     * Result is base + step * (level - 1). For example, effect 3 at level 3 gives 2 * 250 + 500 =
     * 1000, level 1 returns just the constant, and an unlisted effect id returns 0 at any level.
     */
    public static final int scaleByLevel(int effectId, int level) {
        int base = level - 1;
        switch (effectId) {
            case 1: base = base * 5 + 155; break;
            case 2: base = base * 5 + 100; break;
            case 3: base = base * 250 + 500; break;
            case 4: base = base * 5 + 155; break;
            case 5: base = base * 5 + 200; break;
            case 6: base = base * 5 + 5; break;
            case 13: base = base * 5 + 40; break;
            case 14: base = base * 5 + 10; break;
            case 15: base = base * 5 + 10; break;
            case 16: base = base * 5 + 10; break;
            case 17: base = base * 5 + 10; break;
            case 18: base = base * 5 + 10; break;
            case 19: base = base * 5 + 10; break;
            case 20: base += 1; break;
            case 21: base = base * 5 + 60; break;
            case 25: base = (base << 2) + 16; break;
            default: base = 0; break;
        }
        return base;
    }

    /**
     * Before ready is cleared, tick must run at least once so that time holds the start stamp.
     * With time 1000 and cooldownLimit 2000, a call at 3000 gives elapsed 2000, which is not
     * greater, so the skill stays unready; a call at 3001 sets ready.
     */
    public final void tick(long time) {
        if (!this.ready) {
            this.elapsed = time - this.time;
            if (this.elapsed > this.cooldownLimit) {
                this.ready = true;
                return;
            }
            return;
        }
        this.time = time;
    }
}
