/*
 * Manages a fixed row of deputy generals, one per slot. The static tables slotParams and
 * slotStates describe each slot, and each instance holds its rolled skills, level, experience and
 * tier. loadSlots and handleSlotAction build deputies through initDeputy, which rolls skills and
 * takes stats from a throwaway creature; handleSlotAction and deployActive then attach the active
 * deputy to GameCanvas.party[1], where placeActive, prepareUnit and applyLevelStats shape the
 * companion unit. addExperience drives growth by raising tier and level, then rerunning
 * applyLevelStats, applySkills and copyStats in that order on party[1]. The static fields
 * selectedIndex, fieldIndex, isDead and slotStates are shared by all these methods, and
 * allocateSlots must run before findFreeSlot, getSlot or the slot actions touch the deputies
 * array.
 */
import java.lang.reflect.Array;

public final class DeputyGeneral {
    /**
     * Percentage added on top of every scaledBase result: 0 leaves the base unchanged, and 20
     * turns a base of 180 into 216.
     */
    public static int bonusPercent = 0;
    /**
     * Flipped between 0 and 1 by toggleStanceMode; mode 0 is the one in which the unit in party[1]
     * is told to resume attacking.
     */
    public static int stanceMode;
    /**
     * One entry per slot, null until createSlot fills it; allocateSlots replaces the whole array,
     * dropping every deputy built so far.
     */
    private static DeputyGeneral[] deputies;
    /**
     * Bounds every slot loop in this class; allocateSlots overwrites it with its count narrowed to
     * a byte.
     */
    public static byte slotCount = 9;
    /**
     * Death flag for the active deputy; revive and slot actions 0 and 2 clear it.
     */
    public static boolean isDead = false;
    /**
     * Byte copy of the session's selected slot index, re-read from GameSession before most uses;
     * -1 means no deputy is selected.
     */
    public static byte selectedIndex = -1;
    /**
     * Slot whose deputy is currently fielded; action 0 sets it, and action 1 or setSlotState with
     * state 3 sets it back to -1.
     */
    public static int fieldIndex = -1;
    /**
     * Starts at 200; reduceMorale subtracts 100 and rewardMorale adds 10 or 1, with no bound in
     * this class.
     */
    public static int morale = 200;
    /**
     * Row 0 is the usual pool of seven skill ids; row 1 holds only skill 16 and is drawn from when
     * initDeputy's roll exceeds 95.
     */
    private static byte[][] skillPool = new byte[][]{{18, 19, 6, 12, 11, 9, 8}, {16}};
    /**
     * One row per slot as {type, sprite, rarity}, passed into initDeputy; the type goes through
     * mapTypeIndex, so row 0's type 6 selects applyLevelStats case 14.
     */
    private static byte[][] slotParams = new byte[][]{{6, 6, 0}, {7, 7, 0}, {8, 8, 0}, {13, 13, 0}, {11, 11, 0}, {9, 9, 0}, {12, 12, 0}, {10, 10, 0}, {14, 14, 0}};
    private static String[] slotNames = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * One row per slot: column 0 is the slot state, where 4 marks the fielded slot and 1 an idle
     * one, and column 1 is the stored level as a byte. resetSlotStates restores this same starting
     * table.
     */
    public static byte[][] slotStates = new byte[][]{{0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}};
    /**
     * Nine entries, the same count as the rows of slotParams and slotStates.
     */
    public static String[] generalNames = new String[]{"关羽", "张飞", "赵云", "吕布", "诸葛亮", "马超", "孙尚香", "黄忠", "貂蝉"};
    /**
     * Four short values per general, in nine rows.
     */
    public static short[][] statTable = new short[][]{{97, 97, 84, 88}, {99, 98, 20, 35}, {98, 97, 86, 94}, {99, 99, 17, 10}, {71, 62, 99, 95}, {97, 97, 52, 75}, {89, 85, 86, 90}, {90, 96, 64, 75}, {79, 75, 93, 99}};
    public static final String[] biographies = new String[]{"简介：字`cef491d云长`d  三国时期`cef491d蜀国大将`d，与刘备、张飞桃园结义。精通兵法，勇武超群，一生忠义，位列`cef491d五虎上将`d之首。", "简介：字`cef491d翼德`d  三国时期`cef491d蜀国大将`d，与刘备关羽桃园结义。性如烈火，勇力绝伦。位列`cef491d五虎上将`d之一。", "简介：字`cef491d子龙`d  三国时期`cef491d蜀国大将`d，一生对阵，未尝败绩，人称`cef491d“常胜将军”`d，位列`cef491d五虎上将`d之一。", "简介：字`cef491d奉先`d  三国时期`cef491d第一猛将`d，所谓`cef491d“人中吕布，马中赤兔”`d。官拜“温侯”，有“飞将”之称。", "简介：字`cef491d孔明`d  三国时期`cef491d蜀国军师`d，受刘备“三顾茅庐”的礼遇而出山，智谋高超，用兵如神，人称`cef491d“卧龙”`d。", "简介：字`cef491d孟起`d  三国时期`cef491d蜀国大将`d，勇猛过人，威名远扬，文武双全，位列`cef491d五虎上将`d之一。", "简介：三国时期`cef491d孙权之妹`d，刘备几经周折才将其娶为妻子。通晓武艺，善使弓箭，`cef491d巾帼不让须眉`d。", "简介：字`cef491d汉升`d  三国时期`cef491d蜀国大将`d，身经百战，所向披靡，神箭在手，百发百中，位列`cef491d五虎上将`d之一。", "简介：三国时期`cef491d第一美女`d，她曾利用美色挑拨董卓、吕布二人，并诱使吕布杀掉董卓，为天下除害。"};
    /**
     * Training tier, raised one step at a time by addExperience up to 7; applySkills uses it to
     * decide how many skillEffects rows apply.
     */
    public int tier;
    /**
     * Four rows of {skillId, bonus}; initDeputy rolls rows 0 to 2 and fixes row 3 at {30, 1}.
     */
    private int[][] skillEffects;
    /**
     * SpriteSheet block index; deployActive loads it and releaseSlot unloads it.
     */
    public int spriteId;
    /**
     * Raw type from slotParams; deployActive stores it as the unit's typeId, and it goes through
     * mapTypeIndex before stats are built.
     */
    public int baseId;
    public int level;
    /**
     * Filled by copyStats from the stat creature's hp, not from its attack field.
     */
    public int attack;
    public int defense;
    /**
     * Cumulative experience, compared against expForLevel thresholds; initDeputy starts it exactly
     * at the threshold of the starting level.
     */
    private int exp;
    /**
     * Counts addExperience calls rather than experience points; the tier thresholds are measured
     * against it.
     */
    private int trainingCount;
    /**
     * Copied into the unit's colorIndex by prepareUnit.
     */
    private int rarity;

    /**
     * Switching to mode 0 while party[1] is empty leaves msg as the empty string, and showMessage
     * is still called with it.
     */
    public static void toggleStanceMode() {
        stanceMode = 1 - stanceMode;
        String msg = "";
        if (stanceMode == 0) {
            if (GameCanvas.party[1] != null) {
                ((Creature) GameCanvas.party[1]).resumeAttack();
                msg = "已切换副将为攻击模式！";
            }
        } else {
            msg = "已切换副将为防御模式！";
        }

        GameCanvas.showMessage(msg, 1);
    }

    /**
     * No floor is applied, so repeated calls take morale from 200 to 100, 0 and then -100.
     */
    public static void reduceMorale() {
        morale -= 100;
    }

    // In auto-refill mode the fielded deputy is the active one, otherwise the selected one.
    public static DeputyGeneral getActive() {
        // Returns null when the chosen index is -1, when the array has not been allocated, or when
        // that slot is empty.
        return !GameSession.autoRefill ? (selectedIndex > -1 ? (deputies != null && deputies[selectedIndex] != null ? deputies[selectedIndex] : null) : null) : (fieldIndex > -1 ? (deputies != null && deputies[fieldIndex] != null ? deputies[fieldIndex] : null) : null);
    }

    /**
     * Claims the slot as well as finding it: the first empty slot gets a new DeputyGeneral before
     * its index is returned, so two calls in a row return different slots. Returns -1 once all
     * slotCount slots are filled.
     */
    public static int findFreeSlot() {
        for (int i = 0; i < slotCount; ++i) {
            if (deputies[i] == null) {
                createSlot(i);
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns true only when there is an active deputy and isDead was set; both failure paths show
     * a hint and return false.
     */
    public static boolean revive() {
        boolean success = false;
        if (getActive() == null) {
            GameCanvas.showMessage("提示：目前没有宠物", 1);
            success = false;
        } else if (isDead) {
            isDead = false;
            // Outside auto-refill mode only the flag is cleared. In auto-refill mode the unit in
            // party[1] is also re-enabled, moved to the leader's anchor and reset, and then body
            // animation 17 is started.
            if (GameSession.autoRefill) {
                GameCanvas.party[1].getBounds().disabled = false;
                GameCanvas.party[1].isDead = false;
                ((Creature) GameCanvas.party[1]).active = true;
                ((Creature) GameCanvas.party[1]).setSpawnPosition(GameCanvas.party[0].getAnchorX(), GameCanvas.party[0].getAnchorY());
                ((Creature) GameCanvas.party[1]).resetState();
                GameCanvas.party[1].setBodyAnim(GameCanvas.party[1].getBounds(), 17, true);
            }

            GameCanvas.showMessage("成功复活", 1);
            success = true;
        } else {
            GameCanvas.showMessage("提示：副将没有死亡", 1);
            success = false;
        }

        return success;
    }

    /**
     * Rebuilds every slot from slotStates. Because allocateSlots leaves the array empty,
     * findFreeSlot hands back slot i on pass i, so deputy i is built from slotParams[i] at level
     * slotStates[i][1]. Each deputy is new, so skills are rerolled and tier and training count
     * restart at 0.
     */
    public static void loadSlots() {
        selectedIndex = (byte) GameSession.getSelectedSlotIndex();
        allocateSlots(slotCount);

        for (int i = 0; i < slotCount; ++i) {
            int slot = findFreeSlot();
            if (slot > -1) {
                assign(slot, slotStates[i][1], i);
            }
        }

        // shareExp ends up following whether the session has a selected slot, replacing the true
        // that assign set on each pass of the loop.
        if (GameSession.getSelectedSlotIndex() == -1) {
            GameSession.shareExp = false;
        } else {
            GameSession.shareExp = true;
        }

    }

    /**
     * Points the existing companion unit at the selected deputy: it loads that deputy's sprite,
     * stores the raw baseId as typeId so that prepareUnit can map it, and runs placeActive.
     */
    private static void deployActive() {
        selectedIndex = (byte) GameSession.getSelectedSlotIndex();
        if (deputies[selectedIndex] != null) {
            SpriteSheet.loadSubset(new int[]{deputies[selectedIndex].spriteId});
            if (GameCanvas.party[1] != null) {
                GameCanvas.party[1].getBounds().sprite = SpriteSheet.blocks[deputies[selectedIndex].spriteId];
                GameCanvas.party[1].getBounds().typeId = (short) deputies[selectedIndex].baseId;
                GameCanvas.party[1].getBounds().setAnimation(5, true);
                placeActive((Creature) GameCanvas.party[1]);
            }
        }

        // These steps run even when the selected slot is empty, and they revive party[1] at the
        // leader's anchor; unlike revive, body animation 17 is started with false.
        GameSession.shareExp = true;
        GameCanvas.party[1].getBounds().disabled = false;
        GameCanvas.party[1].isDead = false;
        ((Creature) GameCanvas.party[1]).active = true;
        ((Creature) GameCanvas.party[1]).setSpawnPosition(GameCanvas.party[0].getAnchorX(), GameCanvas.party[0].getAnchorY());
        ((Creature) GameCanvas.party[1]).resetState();
        GameCanvas.party[1].setBodyAnim(GameCanvas.party[1].getBounds(), 17, false);
    }

    /**
     * Every slot returns to state 0 at level 1; deputies already built keep their own level
     * fields.
     */
    public static void resetSlotStates() {
        slotStates = new byte[][]{{0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}};
    }

    /**
     * level goes to initDeputy while id picks the slotParams row, so the slot filled and the row
     * read can differ; loadSlots and action 0 pass the same number for both.
     */
    public static void assign(int slot, int level, int id) {
        GameSession.shareExp = true;
        initDeputy(slot, level, slotParams[id][0], slotParams[id][1], slotParams[id][2]);
    }

    /**
     * The deputy at slot must already exist, because only its fields are set here.
     */
    private static void initDeputy(int slot, int level, int type, int sprite, int rare) {
        Creature scratch = new Creature((Unit) null);
        // A throwaway creature without a unit takes the level stats, so no live unit is changed;
        // the raw slotParams type is mapped first to pick the case.
        applyLevelStats(scratch, level, mapTypeIndex(type));
        deputies[slot].level = level;
        // exp starts exactly at the threshold for level, so a level-1 deputy begins with 10 and
        // needs 25 more to reach level 2.
        deputies[slot].exp = expForLevel(level);
        deputies[slot].spriteId = sprite;
        deputies[slot].baseId = type;
        deputies[slot].rarity = rare;
        // Rows 0 to 2 are filled by the loop below; row 3 gets the fixed pair {30, 1}.
        int[] dim = new int[]{4, 2};
        deputies[slot].skillEffects = (int[][]) Array.newInstance(Integer.TYPE, dim);
        deputies[slot].skillEffects[3][0] = 30;
        deputies[slot].skillEffects[3][1] = 1;

        // Each of rows 0 to 2 is rolled independently: a roll above 95 draws from pool 1 and
        // anything else from pool 0, so the same skill id can appear in more than one row.
        for (int i = 0; i < 3; ++i) {
            int pool;
            if (GameCanvas.randomInt(0, 100) > 95) {
                pool = 1;
            } else {
                pool = 0;
            }

            int index = GameCanvas.randomInt(0, skillPool[pool].length - 1);
            byte skillId = skillPool[pool][index];
            deputies[slot].skillEffects[i][0] = skillId;
            // Most bonuses grow with the row: row i gets (i + 1) times a step, so skill 9 gives
            // 30, 60 and 90 for rows 0, 1 and 2. Skills 13 and 16 get a flat 5 and 20, and ids
            // without a case keep the 0 the new array starts with.
            switch (skillId) {
                case 6:
                    deputies[slot].skillEffects[i][1] = (i + 1) * 15;
                    break;
                case 7:
                default:
                    break;
                case 8:
                    deputies[slot].skillEffects[i][1] = (i + 1) * 5;
                    break;
                case 9:
                    deputies[slot].skillEffects[i][1] = (i + 1) * 30;
                    break;
                case 10:
                    break;
                case 11:
                    deputies[slot].skillEffects[i][1] = (i + 1) * 5;
                    break;
                case 12:
                    deputies[slot].skillEffects[i][1] = (i + 1) * 10;
                    break;
                case 13:
                    deputies[slot].skillEffects[i][1] = 5;
                    break;
                case 14:
                case 15:
                    break;
                case 16:
                    deputies[slot].skillEffects[i][1] = 20;
                    break;
                case 17:
                    break;
                case 18:
                    deputies[slot].skillEffects[i][1] = (i + 1) * 10;
                    break;
                case 19:
                    deputies[slot].skillEffects[i][1] = (i + 1) * 10;
            }
        }

        // attack and defense come from the throwaway creature's hp and hpMax before any skill
        // applies.
        copyStats(scratch, slot);
    }

    /**
     * A faction 4 creature gives 10 morale and any other creature gives 1.
     */
    public static void rewardMorale(Creature creature) {
        if (creature.faction == 4) {
            morale += 10;
        } else {
            ++morale;
        }

    }

    private static void copyStats(Creature source, int index) {
        // Every applyLevelStats case writes the same value to hp and hpMax, so attack and defense
        // match unless skill 6 has scaled hpMax.
        deputies[index].attack = source.hp;
        deputies[index].defense = source.hpMax;
    }

    /**
     * Shapes a companion unit: sets defaults, builds the level stats, then finishes with frame
     * speed and saveCooldown after the case has set its cooldown values. Skill bonuses are not
     * applied here; within this class only addExperience calls applySkills.
     */
    public static void prepareUnit(Creature deputy, int level, int rarity) {
        deputy.getBounds().colorIndex = (byte) rarity;
        int typeMap = mapTypeIndex(deputy.getBounds().typeId);
        deputy.setGroupId(typeMap);
        deputy.setAggroRange(112);
        deputy.setLeashRange(112);
        deputy.setCooldownScale(300);
        deputy.setYOffset(30);
        deputy.setMaxRange(96);
        // Runs after the defaults, so a case can override them: type 7 maps to case 15, which
        // passes an aggro range of 480 and a leash range of 150 in place of 112.
        applyLevelStats(deputy, level, typeMap);
        deputy.setFrameSpeedMax(4);
        deputy.saveCooldown();
    }

    /**
     * A level of -1 leaves the deputy alone; any other level rewrites slotStates and rebuilds the
     * deputy from slotParams[index], which rerolls its skills.
     */
    public static void setSlotState(int index, int newState, int level) {
        if (level > -1) {
            slotStates[index][1] = (byte) level;
            initDeputy(index, level, slotParams[index][0], slotParams[index][1], slotParams[index][2]);
        }

        // State 3 is never written over a slot in state 0 or 2.
        if (newState == 3) {
            // The fielded deputy is first withdrawn through action 1, which sets the state to 1
            // before it is overwritten with 3. fieldIndex is cleared here as well, because in
            // auto-refill mode action 1 leaves it untouched when the session has no selected slot.
            if (slotStates[index][0] == 4 && fieldIndex == index) {
                handleSlotAction(1, index);
                slotStates[index][0] = 3;
                fieldIndex = -1;
            } else if (slotStates[index][0] != 0 && slotStates[index][0] != 2) {
                slotStates[index][0] = 3;
            }
        } else {
            slotStates[index][0] = (byte) newState;
        }

    }

    /**
     * Adds this deputy's rolled skill rows on top of stats already built by applyLevelStats, so
     * two calls without a rebuild in between would stack. The row count follows (tier - 3) / 2
     * with Java's truncation toward zero: tiers 0 and 1 use no rows, tiers 2 to 4 use row 0, tiers
     * 5 and 6 use rows 0 and 1, and tier 7 uses rows 0 to 2. Row 3 would need tier 9.
     */
    private void applySkills(Creature creature) {
        int count = (tier - 3) / 2;
        if (count >= 0) {
            for (int i = 0; i <= count; ++i) {
                int[] skill = skillEffects[i];
                int skillId = skill[0];
                int bonus = skill[1];
                switch (skillId) {
                    case 6:
                        int oldHpMax = creature.hpMax;
                        // The stored bonus is a percentage on top of 100, and the result is
                        // truncated. A row-0 bonus of 15 turns an hpMax of 1250 into 1250 * 115 /
                        // 100 = 1437.
                        bonus += 100;
                        creature.hpMax = bonus * oldHpMax / 100;
                        break;
                    case 7:
                    default:
                        break;
                    case 8:
                        // Skills 8, 9, 11 and 12 add the bonus directly, cast to short; a row-1
                        // skill 9 adds 60 to the critDamageStat of 150 set by applyLevelStats,
                        // giving 210.
                        creature.critRateStat += (short) bonus;
                        break;
                    case 9:
                        creature.critDamageStat += (short) bonus;
                        break;
                    case 10:
                        break;
                    case 11:
                        creature.evasionStat += (short) bonus;
                        break;
                    case 12:
                        creature.baseDefense += (short) bonus;
                        break;
                    case 13:
                        break;
                    case 14:
                        break;
                    case 15:
                        break;
                    case 16:
                        break;
                    case 17:
                        break;
                    case 18:
                        // This uses the same percentage scaling as case 6, applied to attack
                        // here and to defense in case 19.
                        int oldAttack = creature.attack;
                        bonus += 100;
                        creature.attack = bonus * oldAttack / 100;
                        break;
                    case 19:
                        int oldDefense = creature.defense;
                        bonus += 100;
                        creature.defense = bonus * oldDefense / 100;
                }
            }

        }
    }

    /**
     * Resets a creature's combat stats for a level and an applyLevelStats case number, normally
     * the output of mapTypeIndex. critRateStat and critDamageStat are fixed first, so skill
     * additions never stack across calls. Types with no case, including 0, get only those two
     * values. Many cases add 2 to the local level before computing; the caller's value is
     * unchanged. Faction 4 branches use far larger hp curves: case 1 at level 10 gives 45050
     * instead of 3050.
     */
    public static void applyLevelStats(Creature creature, int level, int type) {
        creature.critRateStat = 10;
        creature.critDamageStat = 150;
        switch (type) {
            case 1:
                if (creature.faction == 4) {
                    creature.speed = level;
                    int hp = (level - 1) * 100 * 50 + 50;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level * 3;
                    // At level 10 with bonusPercent 0, scaledBase gives 180, so attack is 270.
                    creature.attack = scaledBase(level) * 150 / 100;
                    // Defense grows by 15 per level above 1: 0 at level 1 and 135 at level 10.
                    creature.defense = (level - 1) * 15;
                    creature.setCooldownScale(-1);
                    creature.setYOffset(-1);
                } else {
                    creature.speed = level;
                    int hp = (level - 1) * 200 + 1250;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    // level << 1 doubles the level, so the kill reward at level 10 is 20 here and
                    // 30 in the faction 4 branch.
                    creature.killReward = level << 1;
                    creature.attack = scaledBase(level) * 150 / 100;
                    creature.defense = (level - 1) * 15;
                }

                creature.baseDefense = 80;
                creature.evasionStat = 0;
                creature.defaultCooldown = 4;
                creature.cooldownShift = 1;
                creature.setHitSize(45, 45);
                creature.setMoveMode(0);
                creature.setHitBox(-11, -36, 10, 0);
                break;
            case 2:
                // Outside faction 4, level 10 gives (9 * 250 + 1250) * 80 / 100 = 2800 hp; in
                // faction 4 it gives 9 * 18000 + 50 = 162050.
                creature.speed = level;
                int hp;
                if (creature.faction == 4) {
                    creature.speed = level;
                    hp = (level - 1) * 100 * 60 * 3 + 50;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level * 3;
                    creature.attack = scaledBase(level) * 150 / 100;
                    creature.defense = (level - 1) * 15;
                    creature.setCooldownScale(-1);
                    creature.setYOffset(-1);
                    // targetMob is set only in the faction 4 branch of this case.
                    GameCanvas.player.targetMob = creature;
                } else {
                    creature.speed = level;
                    hp = ((level - 1) * 250 + 1250) * 80 / 100;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level << 1;
                    creature.attack = scaledBase(level) * 150 / 100;
                    creature.defense = (level - 1) * 15;
                }

                creature.baseDefense = 80;
                creature.evasionStat = 0;
                creature.defaultCooldown = 5;
                creature.cooldownShift = 2;
                // Effect 109 is set only on a roll below 50; otherwise skillEffect keeps its previous
                // value.
                if (GameCanvas.randomInt(0, 100) < 50) {
                    creature.setSkillEffect(109);
                }

                creature.setHitSize(80, 72);
                creature.setAggroRange(96);
                creature.setLeashRange(112);
                creature.setMoveMode(1);
                creature.setHitBox(-11, -36, 10, 0);
                break;
            // This case has no faction check: it always adds 2 to the level and uses the large
            // curve, so a passed level of 10 gives speed 12, hp 11 * 8000 + 50 = 88050, and always
            // sets targetMob.
            case 3:
                creature.speed = level;
                level += 2;
                creature.speed = level;
                hp = (level - 1) * 100 * 80 + 50;
                creature.hpMax = hp;
                creature.hp = hp;
                creature.killReward = level * 3;
                creature.attack = scaledBase(level) * 150 / 100;
                creature.defense = (level - 1) * 15;
                creature.setCooldownScale(-1);
                creature.setYOffset(-1);
                creature.baseDefense = 100;
                creature.evasionStat = 0;
                creature.defaultCooldown = 2;
                creature.cooldownShift = 1;
                creature.setSkillEffect(107);
                creature.setHitSize(64, 64);
                creature.setAggroRange(480);
                creature.setLeashRange(480);
                creature.setMoveMode(0);
                creature.setHitBox(-21, -49, 25, 0);
                GameCanvas.player.targetMob = creature;
                break;
            // Deputy row 8 (type 14) lands here. A passed level of 1 becomes 3, giving non-faction
            // hp 2 * 240 + 1250 = 1730 and attack scaledBase(3) * 150 / 100 = 75 * 150 / 100 =
            // 112.
            case 5:
                level += 2;
                creature.speed = level;
                if (creature.faction == 4) {
                    hp = (level - 1) * 100 * 70 + 50;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level * 3;
                    creature.attack = scaledBase(level) * 150 / 100;
                    creature.defense = (level - 1) * 15;
                    creature.setCooldownScale(-1);
                    creature.setYOffset(-1);
                } else {
                    hp = (level - 1) * 240 + 1250;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level << 1;
                    creature.attack = scaledBase(level) * 150 / 100;
                    creature.defense = (level - 1) * 15;
                }

                creature.baseDefense = 80;
                creature.evasionStat = 0;
                creature.defaultCooldown = 0;
                creature.cooldownShift = 1;
                creature.setHitSize(80, 72);
                creature.setMoveMode(2);
                creature.setHitBox(-20, -53, 21, 0);
                break;
            // Like case 3 with a 90-per-level factor and no faction branch: a passed level of 10
            // becomes 12, giving 11 * 9000 + 50 = 99050 hp.
            case 6:
                creature.speed = level;
                level += 2;
                creature.speed = level;
                hp = (level - 1) * 100 * 90 + 50;
                creature.hpMax = hp;
                creature.hp = hp;
                creature.killReward = level * 3;
                creature.attack = scaledBase(level) * 150 / 100;
                creature.defense = (level - 1) * 15;
                creature.baseDefense = 100;
                creature.evasionStat = 0;
                creature.setCooldownScale(-1);
                creature.defaultCooldown = 5;
                creature.cooldownShift = 1;
                creature.setSkillEffect(105);
                creature.setHitSize(130, 130);
                creature.setMoveMode(1);
                creature.setHitBox(-22, -49, 22, 3);
                creature.setAggroRange(112);
                creature.setLeashRange(128);
                creature.setMaxRange(96);
                creature.setYOffset(-1);
                GameCanvas.player.targetMob = creature;
                break;
            // Deputy row 3 (type 13) maps here; both branches add 2 to the level first.
            case 7:
                level += 2;
                creature.speed = level;
                if (creature.faction == 4) {
                    hp = (level - 1) * 100 * 70 + 50;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level * 3;
                    creature.attack = scaledBase(level) * 150 / 100;
                    creature.defense = (level - 1) * 15;
                    creature.setCooldownScale(-1);
                    creature.setYOffset(-1);
                    GameCanvas.player.targetMob = creature;
                } else {
                    hp = (level - 1) * 250 + 1250;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level << 1;
                    // Outside faction 4 the attack skips the 150 percent factor, so a passed level
                    // of 1 gives scaledBase(3) = 75.
                    creature.attack = scaledBase(level);
                    creature.defense = (level - 1) * 15;
                }

                creature.baseDefense = 100;
                creature.evasionStat = 0;
                creature.defaultCooldown = 0;
                creature.cooldownShift = 1;
                creature.setSkillEffect(113);
                creature.setHitSize(64, 56);
                creature.setAggroRange(80);
                creature.setLeashRange(70);
                creature.setMoveMode(0);
                creature.setHitBox(-22, -43, 30, 1);
                break;
            // Same hp curves as case 2, but the level is not raised by 2 in either branch.
            case 9:
                creature.speed = level;
                if (creature.faction == 4) {
                    creature.speed = level;
                    hp = (level - 1) * 100 * 50 * 3 + 50;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level * 3;
                    creature.attack = scaledBase(level) * 150 / 100;
                    creature.defense = (level - 1) * 15;
                    creature.setCooldownScale(-1);
                    creature.setYOffset(-1);
                    GameCanvas.player.targetMob = creature;
                } else {
                    creature.speed = level;
                    hp = ((level - 1) * 250 + 1250) * 80 / 100;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level << 1;
                    creature.attack = scaledBase(level) * 150 / 100;
                    creature.defense = (level - 1) * 15;
                }

                creature.baseDefense = 80;
                creature.evasionStat = 0;
                creature.defaultCooldown = 5;
                creature.cooldownShift = 2;
                if (GameCanvas.randomInt(0, 100) < 50) {
                    creature.setSkillEffect(109);
                }

                creature.setHitSize(45, 45);
                creature.setAggroRange(96);
                creature.setLeashRange(112);
                creature.setMoveMode(0);
                creature.setHitBox(-11, -36, 10, 0);
                break;
            // Only the faction 4 branch adds 2 to the level; the non-faction branch uses the
            // passed level as it is.
            case 10:
                creature.speed = level;
                if (creature.faction == 4) {
                    level += 2;
                    creature.speed = level;
                    hp = (level - 1) * 100 * 50 * 3 + 50;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level * 3;
                    creature.attack = scaledBase(level) * 150 / 100;
                    creature.defense = (level - 1) * 15;
                    creature.setSkillEffect(107);
                    creature.setCooldownScale(-1);
                    // The calls after the branch pass an aggro range of 80 and a leash range of 96
                    // and run later than these.
                    creature.setAggroRange(96);
                    creature.setLeashRange(112);
                    creature.setMaxRange(80);
                    creature.setYOffset(-1);
                    GameCanvas.player.targetMob = creature;
                } else {
                    creature.speed = level;
                    hp = (level - 1) * 250 + 1250;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level << 1;
                    creature.attack = scaledBase(level) * 150 / 100;
                    creature.defense = (level - 1) * 15;
                }

                creature.baseDefense = 90;
                creature.evasionStat = 0;
                creature.defaultCooldown = 4;
                creature.cooldownShift = 1;
                creature.setHitSize(72, 76);
                creature.setAggroRange(80);
                creature.setLeashRange(96);
                creature.setMoveMode(0);
                creature.setHitBox(-30, -55, 30, 7);
                break;
            // No faction check: the level always gains 2, so a passed level of 10 gives 11 * 5000
            // + 50 = 55050 hp.
            case 11:
                creature.speed = level;
                level += 2;
                creature.speed = level;
                hp = (level - 1) * 100 * 50 + 50;
                creature.hpMax = hp;
                creature.hp = hp;
                creature.killReward = level * 3;
                creature.attack = scaledBase(level) * 150 / 100;
                creature.defense = (level - 1) * 15;
                creature.setCooldownScale(-1);
                creature.setYOffset(-1);
                creature.baseDefense = 80;
                creature.evasionStat = 0;
                creature.defaultCooldown = 1;
                creature.cooldownShift = 1;
                if (GameCanvas.randomInt(0, 100) < 50) {
                    creature.setSkillEffect(109);
                }

                creature.setHitSize(80, 72);
                creature.setAggroRange(96);
                creature.setLeashRange(112);
                creature.setMoveMode(1);
                creature.setHitBox(-11, -36, 10, 0);
                GameCanvas.player.targetMob = creature;
                break;
            // hp is three times the plain curve: level 1 gives 3750 and level 10 gives 10500; the
            // level is not raised.
            case 12:
                creature.speed = level;
                creature.hpMax = ((level - 1) * 250 + 1250) * 3;
                creature.hp = ((level - 1) * 250 + 1250) * 3;
                creature.killReward = level << 1;
                creature.attack = scaledBase(level) * 150 / 100;
                creature.defense = (level - 1) * 15;
                creature.baseDefense = 100;
                creature.evasionStat = 0;
                creature.defaultCooldown = 1;
                creature.cooldownShift = 1;
                creature.setActionInterval(1500L);
                creature.setHitBox(-22, -74, 22, 7);
                creature.stance = 15;
                creature.setActionInterval(2500L);
                creature.setCooldownScale(-1);
                break;
            case 13:
                creature.speed = level;
                // The shift binds after the addition, so the plain curve is doubled: level 1 gives
                // 2500 and level 10 gives 7000.
                hp = (level - 1) * 250 + 1250 << 1;
                creature.hpMax = hp;
                creature.hp = hp;
                creature.killReward = level << 1;
                creature.attack = scaledBase(level) * 150 / 100;
                creature.defense = (level - 1) * 15;
                creature.baseDefense = 100;
                creature.evasionStat = 0;
                creature.defaultCooldown = 1;
                creature.cooldownShift = 1;
                creature.setHitBox(-30, -55, 30, 20);
                creature.stance = 16;
                // The action interval is randomInt(3, 6) whole seconds, expressed in milliseconds.
                creature.setActionInterval(GameCanvas.randomInt(3, 6) * 1000);
                creature.setCooldownScale(-1);
                break;
            // Deputy row 0 (type 6) lands here. A passed level of 1 becomes 3: hp 2 * 250 + 1250 =
            // 1750, kill reward 9 and attack 112.
            case 14:
                creature.speed = level;
                level += 2;
                creature.speed = level;
                hp = (level - 1) * 250 + 1250;
                creature.hpMax = hp;
                creature.hp = hp;
                creature.killReward = level * 3;
                creature.attack = scaledBase(level) * 150 / 100;
                creature.defense = (level - 1) * 15;
                creature.setCooldownScale(-1);
                creature.setYOffset(-1);
                creature.baseDefense = 80;
                creature.evasionStat = 0;
                creature.defaultCooldown = 0;
                creature.cooldownShift = 1;
                creature.setSkillEffect(113);
                creature.setHitSize(70, 64);
                creature.setAggroRange(80);
                creature.setLeashRange(70);
                creature.setMoveMode(0);
                creature.setHitBox(-22, -43, 30, 1);
                break;
            // Deputy row 1 (type 7) lands here; both branches add 2 to the level first.
            case 15:
                level += 2;
                creature.speed = level;
                if (creature.faction == 4) {
                    hp = (level - 1) * 100 * 50 + 50;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level * 3;
                    // Faction 4 uses a 120 percent attack factor, while the other branch uses
                    // scaledBase unscaled.
                    creature.attack = scaledBase(level) * 120 / 100;
                    creature.defense = (level - 1) * 15;
                    creature.setCooldownScale(-1);
                    creature.setYOffset(-1);
                } else {
                    hp = (level - 1) * 250 + 1250;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level << 1;
                    creature.attack = scaledBase(level);
                    creature.defense = (level - 1) * 15;
                }

                creature.baseDefense = 80;
                creature.evasionStat = 0;
                creature.defaultCooldown = 0;
                creature.cooldownShift = 1;
                creature.setSkillEffect(106);
                creature.setHitSize(64, 65);
                creature.setAggroRange(480);
                creature.setLeashRange(150);
                creature.setMoveMode(0);
                creature.setHitBox(-22, -43, 30, 1);
                break;
            // Deputy row 2 (type 8) lands here. A passed level of 1 becomes 3, giving 1750 hp.
            case 16:
                level += 2;
                creature.speed = level;
                hp = (level - 1) * 250 + 1250;
                creature.hpMax = hp;
                creature.hp = hp;
                creature.killReward = level * 3;
                creature.attack = scaledBase(level) * 150 / 100;
                // Defense is 80% of the usual curve here: a passed level of 5 becomes 7, giving 6 *
                // 15 * 80 / 100 = 72.
                creature.defense = (level - 1) * 15 * 80 / 100;
                creature.setCooldownScale(-1);
                creature.setYOffset(-1);
                creature.baseDefense = 100;
                creature.evasionStat = 0;
                creature.defaultCooldown = 0;
                creature.cooldownShift = 1;
                creature.setSkillEffect(113);
                creature.setHitSize(72, 63);
                creature.setAggroRange(80);
                creature.setLeashRange(70);
                creature.setMoveMode(0);
                creature.setHitBox(-22, -43, 30, 1);
                break;
            // Deputy row 4 (type 11) lands here; it has no faction branch and always adds 2 to the
            // level.
            case 17:
                creature.speed = level;
                level += 2;
                creature.speed = level;
                hp = (level - 1) * 250 + 1250;
                creature.hpMax = hp;
                creature.hp = hp;
                creature.killReward = level * 3;
                creature.attack = scaledBase(level) * 150 / 100;
                creature.defense = (level - 1) * 15;
                creature.setCooldownScale(-1);
                creature.setYOffset(-1);
                creature.baseDefense = 80;
                creature.evasionStat = 0;
                creature.defaultCooldown = 0;
                creature.cooldownShift = 1;
                creature.setHitSize(64, 65);
                creature.setMoveMode(1);
                creature.setHitBox(-20, -53, 21, 0);
                break;
            // Deputy row 5 (type 9) lands here; outside faction 4 the attack is scaledBase without
            // the 150 percent factor.
            case 18:
                level += 2;
                creature.speed = level;
                if (creature.faction == 4) {
                    hp = (level - 1) * 100 * 80 + 50;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level * 3;
                    creature.attack = scaledBase(level) * 150 / 100;
                    creature.defense = (level - 1) * 15;
                    creature.setCooldownScale(-1);
                    creature.setYOffset(-1);
                    GameCanvas.player.targetMob = creature;
                } else {
                    hp = (level - 1) * 250 + 1250;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level << 1;
                    creature.attack = scaledBase(level);
                    creature.defense = (level - 1) * 15;
                }

                creature.baseDefense = 80;
                creature.evasionStat = 0;
                creature.defaultCooldown = 0;
                creature.cooldownShift = 1;
                creature.setSkillEffect(113);
                creature.setHitSize(64, 56);
                creature.setAggroRange(80);
                creature.setLeashRange(70);
                creature.setMoveMode(0);
                creature.setHitBox(-22, -43, 30, 1);
                break;
            // Deputy row 7 (type 10) lands here, with the same numbers as case 18 but skill effect
            // 106 and a larger hit size.
            case 19:
                level += 2;
                creature.speed = level;
                if (creature.faction == 4) {
                    hp = (level - 1) * 100 * 80 + 50;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level * 3;
                    creature.attack = scaledBase(level) * 150 / 100;
                    creature.defense = (level - 1) * 15;
                    creature.setCooldownScale(-1);
                    creature.setYOffset(-1);
                    GameCanvas.player.targetMob = creature;
                } else {
                    hp = (level - 1) * 250 + 1250;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level << 1;
                    creature.attack = scaledBase(level);
                    creature.defense = (level - 1) * 15;
                }

                creature.baseDefense = 80;
                creature.evasionStat = 0;
                creature.defaultCooldown = 0;
                creature.cooldownShift = 1;
                creature.setSkillEffect(106);
                creature.setHitSize(80, 86);
                creature.setAggroRange(80);
                creature.setLeashRange(70);
                creature.setMoveMode(1);
                creature.setHitBox(-22, -43, 30, 1);
                break;
            // Deputy row 6 (type 12) lands here; the non-faction hp grows by 240 per level instead
            // of 250.
            case 20:
                level += 2;
                creature.speed = level;
                if (creature.faction == 4) {
                    hp = (level - 1) * 100 * 80 + 50;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level * 3;
                    creature.attack = scaledBase(level) * 150 / 100;
                    creature.defense = (level - 1) * 15;
                    creature.setCooldownScale(-1);
                    creature.setYOffset(-1);
                    GameCanvas.player.targetMob = creature;
                } else {
                    hp = (level - 1) * 240 + 1250;
                    creature.hpMax = hp;
                    creature.hp = hp;
                    creature.killReward = level << 1;
                    creature.attack = scaledBase(level);
                    creature.defense = (level - 1) * 15;
                }

                creature.baseDefense = 90;
                creature.evasionStat = 0;
                creature.defaultCooldown = 0;
                creature.cooldownShift = 1;
                creature.setSkillEffect(106);
                creature.setHitSize(80, 76);
                creature.setAggroRange(80);
                creature.setLeashRange(70);
                creature.setMoveMode(1);
                creature.setHitBox(-22, -43, 30, 1);
                break;
            // Reached from type 25. A passed level of 10 becomes 12, giving 11 * 70 * 60 + 50 =
            // 46250 hp.
            case 22:
                creature.speed = level;
                level += 2;
                creature.speed = level;
                hp = (level - 1) * 70 * 60 + 50;
                creature.hpMax = hp;
                creature.hp = hp;
                creature.killReward = level * 3;
                creature.attack = scaledBase(level) * 150 / 100;
                creature.defense = (level - 1) * 15;
                creature.setCooldownScale(-1);
                creature.setYOffset(-1);
                creature.baseDefense = 90;
                creature.evasionStat = 0;
                creature.defaultCooldown = 2;
                creature.cooldownShift = 1;
                creature.setSkillEffect(107);
                creature.setHitSize(64, 65);
                creature.setAggroRange(480);
                creature.setLeashRange(480);
                creature.setMoveMode(0);
                creature.setHitBox(-21, -49, 25, 0);
                GameCanvas.player.targetMob = creature;
                break;
            case 23:
                creature.speed = level;
                level += 2;
                creature.speed = level;
                // Multiplication binds before the shift, so hp is (level - 1) * 9600 before the 50
                // is added: a passed level of 10 becomes 12 and gives 105650.
                hp = (level - 1) * 120 * 40 << 1;
                creature.hpMax = hp + 50;
                creature.hp = hp + 50;
                creature.killReward = level * 3;
                creature.attack = scaledBase(level) * 150 / 100;
                creature.defense = (level - 1) * 15;
                creature.setCooldownScale(-1);
                creature.setYOffset(-1);
                creature.baseDefense = 100;
                creature.evasionStat = 0;
                creature.defaultCooldown = 2;
                creature.cooldownShift = 1;
                creature.setSkillEffect(113);
                creature.setHitSize(88, 89);
                creature.setAggroRange(480);
                creature.setLeashRange(480);
                creature.setMoveMode(0);
                creature.setHitBox(-21, -49, 25, 0);
                // The faction is set after the numbers are chosen, so this call does not depend on
                // it, but any later applyLevelStats call on the same creature takes the faction 4
                // branches.
                creature.faction = 4;
                GameCanvas.player.targetMob = creature;
                break;
            default:
                break;
        }

    }

    /**
     * Does nothing when there is no active deputy.
     */
    public static void placeActive(Creature creature) {
        if (getActive() != null) {
            prepareUnit(creature, getActive().level, getActive().rarity);
            // The spawn point is the leader's bounds x and y, not the anchor that revive and
            // deployActive use.
            creature.setSpawnPosition(GameCanvas.party[0].getBounds().x, GameCanvas.party[0].getBounds().y);
            creature.setAttackPower(creature.getBounds().animState);
            creature.setStateValue(-1);
            // Written after prepareUnit, so these -1 values replace its cooldown scale of 300 and
            // y offset of 30, and cooldownShift 0 replaces whatever the case set.
            creature.setCooldownScale(-1);
            creature.setYOffset(-1);
            creature.cooldownShift = 0;
        }
    }

    /**
     * Action 0 fields the deputy in slot index, 1 withdraws it, 2 sets the slot back to state 1
     * and clears isDead, and 3 raises its level by one. previousIndex is the selected index before any
     * change.
     */
    public static void handleSlotAction(int action, int index) {
        // Read before any branch changes the session, so actions 0 and 1 can release the sprite of
        // the deputy that was selected before.
        byte previousIndex = (byte) GameSession.getSelectedSlotIndex();
        switch (action) {
            case 0:
                // Outside auto-refill mode only the indices and slot states change; no unit is
                // created here.
                if (!GameSession.autoRefill) {
                    fieldIndex = index;
                    selectedIndex = (byte) index;
                    GameCanvas.player.setSelectedSlotIndex(index);
                    GameSession.shareExp = true;
                    isDead = false;
                    GameCanvas.player.refreshSelectedSlot();

                    // Every other slot in state 4 drops to 1 before this one is marked, so after
                    // the call index is the only fielded slot among the first slotCount.
                    for (int i = 0; i < slotCount; ++i) {
                        if (slotStates[i][0] == 4) {
                            slotStates[i][0] = 1;
                        }
                    }

                    slotStates[index][0] = 4;
                } else {
                    GameCanvas.projectiles.reset();
                    fieldIndex = index;

                    for (int i = 0; i < slotCount; ++i) {
                        if (slotStates[i][0] == 4) {
                            slotStates[i][0] = 1;
                        }
                    }

                    slotStates[index][0] = 4;
                    GameSession.shareExp = true;
                    isDead = false;
                    // The previous deputy's sprite block is unloaded unless GameCanvas reserves
                    // that slot; the deputy object itself stays in its slot.
                    if (previousIndex > -1 && !GameCanvas.isSlotReserved(previousIndex)) {
                        releaseSlot(previousIndex);
                        System.gc();
                    }

                    GameCanvas.player.setSelectedSlotIndex(index);
                    selectedIndex = (byte) GameSession.getSelectedSlotIndex();
                    GameCanvas.player.refreshSelectedSlot();
                    // With no deputy out before, a companion unit is built from nothing; otherwise
                    // deployActive reuses the unit already in party[1].
                    if (previousIndex == -1) {
                        // createSlot replaces whatever deputy was in the slot, so assign rolls
                        // fresh skills and the deputy restarts at tier 0 and training count 0,
                        // keeping only the level stored in slotStates.
                        createSlot(index);
                        assign(index, slotStates[index][1], index);
                        // The creatures array grows by one through a temporary copy, and the new
                        // creature takes the last position, which action 1 later removes.
                        Creature[] temp = new Creature[GameCanvas.creatures.length + 1];
                        System.arraycopy(GameCanvas.creatures, 0, temp, 0, GameCanvas.creatures.length);
                        GameCanvas.creatures = new Creature[temp.length];
                        System.arraycopy(temp, 0, GameCanvas.creatures, 0, temp.length);
                        Unit unit = new Unit();
                        GameCanvas.creatures[GameCanvas.creatures.length - 1] = new Creature(unit);
                        placeActive(GameCanvas.creatures[GameCanvas.creatures.length - 1]);
                        GameCanvas.creatures[GameCanvas.creatures.length - 1].ignoresAggroRange = true;
                        GameCanvas.creatures[GameCanvas.creatures.length - 1].applyBoxes();
                        GameCanvas.creatures[GameCanvas.creatures.length - 1].kind = 0;
                        GameCanvas.creatures[GameCanvas.creatures.length - 1].stance = 2;
                        ((Combatant) GameCanvas.creatures[GameCanvas.creatures.length - 1]).target = GameCanvas.player;
                        GameCanvas.creatures[GameCanvas.creatures.length - 1].getBounds().layer2 = 0;
                        GameCanvas.creatures[GameCanvas.creatures.length - 1].isDead = false;
                        GameCanvas.creatures[GameCanvas.creatures.length - 1].getBounds().linkedIndex = (short) (GameCanvas.creatures.length - 1);
                        GameCanvas.creatures[GameCanvas.creatures.length - 1].getBounds().onScreen = true;
                        GameCanvas.creatures[GameCanvas.creatures.length - 1].getBounds().visibleFlag = true;
                        GameCanvas.creatures[GameCanvas.creatures.length - 1].getBounds().index = (short) (GameCanvas.creatures[GameCanvas.creatures.length - 1].getBounds().index + 1);
                        Unit.units[Unit.unitTotal - 1] = GameCanvas.creatures[GameCanvas.creatures.length - 1].getBounds();
                        GameCanvas.creatures[GameCanvas.creatures.length - 1].getBounds().initDefaults();
                        // party[1] and the player's owner both end up pointing at the new
                        // creature, and deployActive then reapplies the deputy's sprite and stats
                        // to it.
                        GameCanvas.party[1] = GameCanvas.creatures[GameCanvas.creatures.length - 1];
                        GameCanvas.party[1].getBounds().disabled = false;
                        GameCanvas.party[1].isDead = false;
                        GameCanvas.player.owner = GameCanvas.creatures[GameCanvas.creatures.length - 1];
                        Unit.linkSprites();
                        GameCanvas.refreshParty();
                        GameCanvas.refreshUi();
                        deployActive();
                    } else {
                        deployActive();
                    }
                }
                break;
            case 1:
                if (!GameSession.autoRefill) {
                    // The session index is cleared first, so selectedIndex drops the withdrawn
                    // slot.
                    GameCanvas.player.setSelectedSlotIndex(-1);
                    selectedIndex = (byte) GameSession.getSelectedSlotIndex();
                    fieldIndex = -1;
                    slotStates[index][0] = 1;
                    GameSession.shareExp = false;
                    GameCanvas.player.owner = null;
                    // Equip slot row 3 is set to {0, -1} on every withdrawal outside auto-refill
                    // mode; in auto-refill mode this happens only when a deputy was selected.
                    GameSession.equipSlots[3][0] = 0;
                    GameSession.equipSlots[3][1] = -1;
                } else if (GameSession.getSelectedSlotIndex() >= 0) {
                    GameCanvas.projectiles.reset();
                    GameCanvas.player.setSelectedSlotIndex(-1);
                    selectedIndex = (byte) GameSession.getSelectedSlotIndex();
                    fieldIndex = -1;
                    if (previousIndex > -1) {
                        GameSession.equipSlots[3][0] = 0;
                        GameSession.equipSlots[3][1] = -1;
                        if (!GameCanvas.isSlotReserved(previousIndex)) {
                            releaseSlot(previousIndex);
                            System.gc();
                        }
                    }

                    // Drops the last creature, which is where action 0 appended the companion; the
                    // rest of the array keeps its order.
                    if (GameCanvas.creatures.length > 0) {
                        Creature[] temp = new Creature[GameCanvas.creatures.length - 1];
                        System.arraycopy(GameCanvas.creatures, 0, temp, 0, GameCanvas.creatures.length - 1);
                        GameCanvas.creatures = new Creature[GameCanvas.creatures.length - 1];
                        System.arraycopy(temp, 0, GameCanvas.creatures, 0, temp.length);
                    }

                    slotStates[index][0] = 1;
                    GameSession.shareExp = false;
                    GameCanvas.player.owner = null;
                    // The unit in party[1] stays in place but is disabled, marked dead and made
                    // inactive.
                    if (GameCanvas.party[1] != null && GameSession.autoRefill) {
                        GameCanvas.party[1].getBounds().disabled = true;
                        GameCanvas.party[1].isDead = true;
                        ((Creature) GameCanvas.party[1]).active = false;
                        GameCanvas.refreshParty();
                    }
                }
                break;
            case 2:
                slotStates[index][0] = 1;
                isDead = false;
                break;
            // Raises the level by one per call, up to 100. exp, stats and skills are left as they
            // were, and at 100 the level guard in addExperience stops further experience.
            case 3:
                if (getSlot(index).level <= 99) {
                    ++getSlot(index).level;
                    slotStates[index][1] = (byte) getSlot(index).level;
                }
        }

    }

    /**
     * Integer math truncates at the end: level 10 gives 180 with bonusPercent 0 and 216 with 20.
     */
    private static int scaledBase(int level) {
        return (15 * level + 30) * (100 + bonusPercent) / 100;
    }

    /**
     * Translates a raw type id into the case number that applyLevelStats switches on, for example
     * 17 to 1. Ids with no mapping, including 15, 16, 26 to 31 and anything below 6 or above 33,
     * return 0, which has no case there. Cases 4, 8 and 21 of applyLevelStats are never produced
     * by this map.
     */
    public static final int mapTypeIndex(int typeId) {
        int result = 0;
        switch (typeId) {
            case 6:
                result = 14;
                break;
            case 7:
                result = 15;
                break;
            case 8:
                result = 16;
                break;
            case 9:
                result = 18;
                break;
            case 10:
                result = 19;
                break;
            case 11:
                result = 17;
                break;
            case 12:
                result = 20;
                break;
            case 13:
                result = 7;
                break;
            case 14:
                result = 5;
                break;
            case 15:
            case 16:
            default:
                break;
            case 17:
                result = 1;
                break;
            case 18:
                result = 2;
                break;
            case 19:
                result = 10;
                break;
            case 20:
                result = 9;
                break;
            case 21:
                result = 11;
                break;
            case 22:
                result = 3;
                break;
            case 23:
                result = 6;
                break;
            case 24:
                result = 23;
                break;
            case 25:
                result = 22;
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                break;
            case 32:
                result = 12;
                break;
            case 33:
                result = 13;
        }

        return result;
    }

    /**
     * Cumulative experience needed to reach level: 10 for level 1, 35 for level 2, 80 for level 3
     * and 1375 for level 10. All products are taken before the division, so truncation happens
     * once at the end.
     */
    private static int expForLevel(int level) {
        return (level + 1) * level * (level + 5) * 5 / 6;
    }

    /**
     * An index past the last slot returns null instead of throwing; the array must already be
     * allocated.
     */
    public static DeputyGeneral getSlot(int index) {
        return index > deputies.length - 1 ? null : deputies[index];
    }

    /**
     * The new array is empty, so it must be filled through findFreeSlot or createSlot before any
     * deputy is read.
     */
    public static void allocateSlots(int count) {
        deputies = new DeputyGeneral[count];
        slotCount = (byte) count;
    }

    private static void createSlot(int index) {
        deputies[index] = new DeputyGeneral();
    }

    /**
     * Only the sprite block is unloaded; the deputy stays in the array and keeps its spriteId.
     */
    private static void releaseSlot(int index) {
        SpriteSheet.unloadBlock(deputies[index].spriteId);
    }

    /**
     * Each call advances training by one and adds amount to exp. A tier rise or a level rise
     * rebuilds the unit in party[1], and the rebuilt stats are copied into the deputy at
     * selectedIndex, which need not be this one.
     */
    public final void addExperience(int amount) {
        int delta;
        int old;
        // Before any gain, this deputy's current level is written into the fielded slot's record.
        if (fieldIndex > -1) {
            slotStates[fieldIndex][1] = (byte) level;
        }

        // Training advances by one per call whatever the amount. It takes 10 calls to reach tier
        // 1, 30 for tier 2, 70 for tier 3, 150 for tier 4, 310 for tier 5, 630 for tier 6 and 1270
        // for tier 7, where training stops.
        if (tier < 7) {
            ++trainingCount;
            if (tier >= 7) {
                delta = 0;
            } else {
                old = tier;

                // The tier rises each time the training count reaches (2^(tier+1) - 1) * 10.
                while (trainingCount >= (DialogBox.power(2, tier + 1) - 1) * 10) {
                    ++tier;
                }

                if (old < tier) {
                    delta = tier - old;
                } else {
                    delta = 0;
                }
            }

            // Order matters here. applyLevelStats resets the unit's stats, applySkills then scales
            // and adds on top, and copyStats reads the finished hp and hpMax into the deputy at
            // selectedIndex.
            if (delta > 0 && selectedIndex > -1 && GameCanvas.party[1] != null) {
                Creature target = (Creature) GameCanvas.party[1];
                target.setAnimation(0, 11, true);
                int mapType = mapTypeIndex(baseId);
                applyLevelStats(target, level, mapType);
                applySkills(target);
                copyStats(target, selectedIndex);
            }
        }

        // Experience stops being collected once level reaches 99.
        if (level < 99) {
            exp += amount;
            if (level >= 99) {
                delta = 0;
            } else {
                old = level;

                // The loop climbs as many levels as exp covers: a level-1 deputy with 10 exp that
                // gains 30 has 40, which passes expForLevel(2) = 35 but not expForLevel(3) = 80,
                // so it ends at level 2 with a delta of 1.
                while (exp >= expForLevel(level + 1)) {
                    ++level;
                }

                if (old < level) {
                    delta = level - old;
                } else {
                    delta = 0;
                }
            }

            // Uses the same rebuild order as a tier rise, plus a level-up message; when both tier
            // and level rise in one call, the unit is rebuilt twice.
            if (delta > 0 && selectedIndex > -1 && GameCanvas.party[1] != null) {
                Creature target = (Creature) GameCanvas.party[1];
                target.setAnimation(0, 11, true);
                GameCanvas.showMessage("副将升级", 1);
                int mapType = mapTypeIndex(baseId);
                applyLevelStats(target, level, mapType);
                applySkills(target);
                copyStats(target, selectedIndex);
            }
        }

    }



    /**
     * The general whose activation is being bought: set by the generals tab before
     * SmsShopMenu.showActivateGeneral, read when the purchase completes.
     */
    public static byte selected = -1;
}
