/*
 * Abstract base for anything that fights. It resolves hits, runs skill effects, holds up to two
 * timed status effects, shows floating damage numbers and keeps a list of up to five attackers
 * ranked by threat. attack() is called on the defender with the attacker as `other`: it rolls hit
 * and crit, computes the damage into dmgValue[slotIndex], lets the defender's own skills change
 * it, then runs the attacker's skills through applyEffect and ends with takeDamage. slotIndex is
 * shared by attack, applyEffect, takeDamage and addDamageNumber, and only addDamageNumber advances
 * it, so a caller that wants a number shown calls addDamageNumber after the damage is written.
 * updateEffects and the two draw methods are meant to run each frame; they tick the effect and
 * number arrays that the combat methods fill.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Combatant {

    // ── Identity ──────────────────────────────────────────────────────────────
    public byte  kind;
    public Combatant target;
    public byte  stance;
    public byte  catchRadius;
    /** Current facing: 0 up, 1 down, 2 left, 3 right. */
    public byte  facing;

    // ── Stats ─────────────────────────────────────────────────────────────────
    public int hp, hpMax, attack, defense;
    /**
     * Also sets the upper bound of the random minimum damage in attack: with the default 50, a hit
     * that works out to 0 or less deals randomInt(1, 11).
     */
    public int speed = 50;
    public int agility, resistance;
    public int critRate, dodgeRate, skillParam;
    /**
     * Halved and passed to slowBy when effect 102 is newly applied.
     */
    public byte  baseSpeed;
    /**
     * Scales the heal of skill 110: heal = baseAttack * outgoing damage / 100.
     */
    public short baseAttack, baseDefense;
    public byte  situation;
    /**
     * Drained first by the defender's skill 3 before hp is touched.
     */
    public int   energy;

    // ── Skill effect ──────────────────────────────────────────────────────────
    public byte skillEffect = 0;

    // ── Aggro / Threat ────────────────────────────────────────────────────────
    private Combatant[] aggroList   = new Combatant[5];
    /**
     * Parallel to aggroList; entries at index aggroCount and above are stale and ignored.
     */
    private short[]     aggroScores = new short[5];
    private short       aggroCount  = 0;
    /**
     * Added to a defender's aggro score each time addAttacker is called with this combatant.
     */
    public  short       threat      = 0;

    // ── Death ─────────────────────────────────────────────────────────────────
    public boolean isDead    = false;
    public boolean stunned   = false;

    // ── Damage Numbers ────────────────────────────────────────────────────────
    private short  clampedHitChance;
    private short  hitType;         // 1 = normal hit, 3 = critical hit
    /**
     * Picks which of the three damage-number slots the current hit writes into; cycles 0, 1, 2 and
     * back, advanced only by addDamageNumber.
     */
    private int    slotIndex;
    private int[]    dmgValue;
    private int[]    dmgCrit;
    private int[]    dmgFrame;
    private int[]    dmgFrameTimer;
    private int[]    dmgX;
    private int[]    dmgY;
    public  int[]    dmgVisible;  // 0=hidden, 1=active, -1=done

    // [frame][0] = frame length, [frame][1] = rise in pixels
    private static byte[][] DMG_FRAMES = {
        {1, 1}, {1, 5}, {1, 9}, {2, 13}, {1, 18}, {2, 22}, {2, 25}
    };
    /**
     * Shared by all combatants and used only to count the characters of a number; it is emptied
     * right after each use.
     */
    private static StringBuffer digitBuffer = new StringBuffer();

    // Icon ids of the active effects, filled on each draw call
    private short[] effectIcons;

    // ── Per-slot effect table ─────────────────────────────────────────────────
    // [slot][0] = effect id
    // [slot][1] = damage per tick
    // [slot][2] = icon id
    // [slot][3] = bounce offset
    // [slot][4] = bounce limit
    // [slot][5] = bounce direction
    public short[][] effectTable;

    // [2 slots][0]=remaining ticks, [1]=time of the last tick
    public long[][] effectTimers;

    /**
     * Holds Unit objects; addSprite keeps it free of entries equal to one already present.
     */
    public Vector sprites;

    /**
     * The 2 effect slots and 3 number slots sized here are also fixed in the loops of
     * drawStatusIcons, addEffectSlot and drawDigits, so changing a size means changing those loops
     * as well.
     */
    public Combatant() {
        effectTimers  = new long[2][2];
        effectTable   = new short[2][6];
        effectIcons   = new short[2];
        dmgValue      = new int[3];
        dmgVisible    = new int[3];
        dmgCrit       = new int[3];
        dmgFrame      = new int[3];
        dmgFrameTimer = new int[3];
        dmgX          = new int[3];
        dmgY          = new int[3];
        sprites       = new Vector();
    }

    /*  ──────────────────────────────────────────────────────────────────────────
     *  COMBAT
     *  ──────────────────────────────────────────────────────────────────────── */

    public final void setSkillEffect(int newRank) {
        // The cast keeps only the low 8 bits, so values outside -128 to 127 wrap.
        skillEffect = (byte) newRank;
    }

    /**
     * `this` is the defender and `other` the attacker: hit rate, attack and crit come from other,
     * evasion and defense from this.
     */
    public final void attack(GameCanvas canvas, Combatant other) {
        // Example: attacker hit rate 90 and defender evasion 20 give a 70 percent chance.
        int hitChance    = other.getHitRate() - getEvasion();
        clampedHitChance = (short) hitChance;

        // Clamped to 0..100 so the roll comparison below stays within the roll's range.
        if (clampedHitChance < 0) {
            clampedHitChance = 0;
        } else if (clampedHitChance > 100) {
            clampedHitChance = 100;
        }

        int roll = GameCanvas.randomInt(0, 100);
        if (roll <= clampedHitChance) {
            // A roll below the attacker's getCritRate() value makes the hit critical (hitType 3).
            // It is stored on the attacker, while dmgCrit is stored in this combatant's slot.
            if (roll >= other.getCritRate()) {
                other.hitType = 1;
                dmgCrit[slotIndex] = 0;
            } else {
                other.hitType = 3;
                dmgCrit[slotIndex] = 1;
            }

            switch (other.hitType) {
                case 1:
                    // Example: attack 50, defense 20 and a random factor of 90 give 30 * 90 / 100
                    // = 27.
                    dmgValue[slotIndex] = (other.getAttack() - this.getDefense())
                            * GameCanvas.randomInt(80, 100) / 100;
                    break;
                case 3:
                    int baseHit = (other.getAttack() - this.getDefense())
                            * GameCanvas.randomInt(80, 100) / 100;
                    // Example: a base of 27 with a crit multiplier of 150 gives 27 * 150 / 100 =
                    // 40.
                    dmgValue[slotIndex] = baseHit * other.getCritMultiplier() / 100;
                    break;
            }

            // Covers defense at or above attack, so a landed hit never deals 0 or less here; the
            // range uses the attacker's speed.
            if (dmgValue[slotIndex] <= 0) {
                dmgValue[slotIndex] = GameCanvas.randomInt(1, other.speed / 5 + 1);
            }

            // Our own skills react to the incoming hit
            if (dmgValue[slotIndex] > 0) {
                // Each defender skill works on the value the previous one left, so skill order
                // matters.
                for (int i = 0; i < this.getSkillCount(); i++) {
                    int skill = this.getSkillId(i);
                    int param = this.getSkillParam(i);
                    int chance = GameCanvas.randomInt(0, 100);

                    switch (skill) {
                        // Example: energy 30 and damage 25 leave energy 5 and damage -1, which
                        // skips the attacker's skills and shows popup image 1; energy 10 and
                        // damage 25 leave damage 15, energy 0 and skill slot 3 cleared.
                        case 3: // energy absorbs the damage first
                            this.energy   -= dmgValue[slotIndex];
                            dmgValue[slotIndex] = -1;
                            if (this.energy < 0) {
                                dmgValue[slotIndex] = -this.energy;
                                this.energy   = 0;
                                GameSession.clearSkillSlot(3);
                            }
                            break;

                        case 112: // damage reduction
                            if (this instanceof GameSession) {
                                // Example: param 30 turns 40 damage into 70 * 40 / 100 = 28; the
                                // guard catches param above 100.
                                dmgValue[slotIndex] = (100 - param)
                                        * dmgValue[slotIndex] / 100;
                                if (dmgValue[slotIndex] < 0) {
                                    dmgValue[slotIndex] = 0;
                                }
                            } else if (chance < (param << 2) + 16) {
                                dmgValue[slotIndex] = 0;
                            }
                            break;
                    }
                }
            }

            // The attacker's skills apply their effects to us
            int dmg = dmgValue[slotIndex];
            // Each attacker skill gets the same dmg taken before the loop; replacing cases
            // overwrite dmgValue while additive cases add to whatever earlier skills left.
            if (dmg >= 0) {
                for (int j = 0; j < other.getSkillCount(); j++) {
                    this.applyEffect(canvas, other,
                            other.getSkillId(j), dmg, other.getSkillParam(j));
                }
            }

            // Uses the crit flag as it stands after the skills, so a crit added by skills 6, 14,
            // 15 or 16 also plays the animation.
            if (dmgCrit[slotIndex] == 1 && this instanceof Creature) {
                ((Creature) this).setAnimation(1, 2, true);
            }

            // takeDamage rewrites dmgValue[slotIndex] with the same value before applying it.
            this.takeDamage(dmgValue[slotIndex]);
        } else {
            // A miss leaves 0 in the slot, which drawDigits shows as popup image 0 instead of
            // digits.
            dmgValue[slotIndex] = 0;
        }
    }

    /**
     * Core skill-effect dispatcher.
     *
     * @param canvas      the game canvas
     * @param other       the attacking Combatant whose skill is being applied
     * @param skillType   skill index
     * @param baseDamage  the outgoing damage
     * @param skillLevel  skill level
     */
    private void applyEffect(GameCanvas canvas, Combatant other, int skillType, int baseDamage, int skillLevel) {
        // One roll shared by the chance-based cases; the crit cases draw their own separate roll.
        int roll       = GameCanvas.randomInt(0, 100);

        switch (skillType) {

            // Cases 1, 2, 4 and 5 replace the damage with a level-scaled percentage of it; a scale
            // of 150 on 20 damage gives 30.
            case 1:
                this.dmgValue[slotIndex] = SkillData.scaleByLevel(1, skillLevel) * baseDamage / 100;
                break;

            case 2:
                this.dmgValue[slotIndex] = SkillData.scaleByLevel(2, skillLevel) * baseDamage / 100;
                break;

            case 4:
                this.dmgValue[slotIndex] = SkillData.scaleByLevel(4, skillLevel) * baseDamage / 100;
                break;

            case 5:
                this.dmgValue[slotIndex] = SkillData.scaleByLevel(5, skillLevel) * baseDamage / 100;
                break;

            case 6:
                // Only rolls for a crit when the hit was not already critical, so a crit is never
                // multiplied twice.
                if (dmgCrit[slotIndex] == 0) {
                    if (GameCanvas.randomInt(0, 100) < other.getCritRate()
                            + SkillData.scaleByLevel(skillType, skillLevel)) {
                        baseDamage = other.getCritMultiplier() * baseDamage / 100;
                        if (other instanceof GameSession) {
                            GameCanvas.shakeCamera(2);
                        }
                        dmgCrit[slotIndex] = 1;
                    }
                }
                // The bonus is added to the current damage, not a replacement; 40 damage with a
                // scale of 50 adds 20.
                int bonusDmg = baseDamage * SkillData.scaleByLevel(6, skillLevel) / 100;
                this.dmgValue[slotIndex] += bonusDmg;
                break;

            case 106:
                // Creatures for which isImmune holds never trigger the canvas callback.
                if (!(this instanceof Creature && isImmune((Creature) this))) {
                    // Level 3 gives a chance below 60.
                    if (roll < skillLevel * 5 + 45) {
                        canvas.onEffectTriggered(other, this);
                    }
                }
                break;

            case 113:
                if (!(this instanceof Creature && isImmune((Creature) this))) {
                    canvas.onEffectTriggered(other, this);
                }
                break;

            case 105:
                // Creatures get level * 5 + 15 percent; anything else only gets the raw level as a
                // percentage.
                if (this instanceof Creature) {
                    if (roll < skillLevel * 5 + 15) {
                        addEffectSlot(105, 0, 7, 2);
                    }
                } else if (roll < skillLevel) {
                    addEffectSlot(105, 0, 7, 2);
                }
                break;

            case 107:
                if (roll < skillLevel * 5 + 20) {
                    addEffectSlot(107, 0, 9, 3);
                }
                break;

            case 104:
                if (roll < skillLevel * 5 + 25) {
                    addEffectSlot(104, 0, 6, 3);
                }
                break;

            case 114:
                // Applies effect id 105 with 3 ticks, without a roll.
                addEffectSlot(105, 0, 7, 3);
                break;

            case 26:
                // No damage or icon; level 3 lasts 4 + 6 = 10 ticks.
                addEffectSlot(26, 0, 0, 4 + (skillLevel << 1));
                break;

            case 17:
                if (baseDamage > 0 && skillLevel > 0) {
                    // 30 percent of the hit, at least 1 per tick, stored under effect id 103; 25
                    // damage gives 7.
                    int poisonPerTick = baseDamage * 30 / 100;
                    addEffectSlot(103, poisonPerTick < 1 ? 1 : poisonPerTick, 5, 5);
                }
                break;

            case 103:
                if (baseDamage > 0) {
                    // Level 2 gives 30 percent, so 40 damage burns for 12 per tick.
                    int burnPerTick = baseDamage * (skillLevel * 6 + 18) / 100;
                    addEffectSlot(103, burnPerTick < 1 ? 1 : burnPerTick, 5, 5);
                }
                break;

            case 102:
                if (roll < skillLevel * 5 + 65) {
                    if (addEffectSlot(102, 0, 4, 5)) {
                        // Runs only when the effect was newly added, because addEffectSlot returns
                        // false for a 102 already present. The distance comes from this
                        // combatant's own baseSpeed halved.
                        this.slowBy(baseSpeed >> 1);
                    }
                }
                break;

            case 18:
                if (skillLevel > 0) {
                    // The chance comes from the skill table rather than a linear formula, and
                    // level 0 never applies it.
                    if (roll < SkillData.scaleByLevel(18, skillLevel)) {
                        if (addEffectSlot(102, 0, 4, 5)) {
                            this.slowBy(baseSpeed >> 1);
                        }
                    }
                }
                break;

            case 109:
                // A session attacker stacks its level (at least 1) with a flat 40 percent chance;
                // others stack 10 percent of the hit.
                if (other instanceof GameSession) {
                    if (roll < 40) {
                        int stackValue = skillLevel < 1 ? 1 : skillLevel;
                        addEffectSlot(109, stackValue, 11, 5);
                    }
                } else if (roll < skillLevel * 5 + 35) {
                    int stackValue = baseDamage * 10 / 100;
                    addEffectSlot(109, stackValue < 1 ? 1 : stackValue, 11, 5);
                }
                break;

            case 108: // bonus based on our defense
                // Level 2 with defense 50 adds 40 * 50 / 100 = 20, using the defender's defense.
                this.dmgValue[slotIndex] += (10 * skillLevel + 20) * this.getDefense() / 100;
                break;

            case 25:
                this.dmgValue[slotIndex] += baseDamage;
                break;

            case 110:
                // Heals the attacker: baseAttack 10 and 30 damage give 3; anything below 2 is
                // raised to 2.
                int heal = other.baseAttack * baseDamage / 100;
                if (heal < 2) {
                    heal = 2;
                }
                other.takeDamage(-heal);
                // The offsets are relative to the sprite; drawDigits adds the sprite position back
                // for heal numbers other than -1.
                other.addDamageNumber(-2, -(other.getHeight() >> 1));
                break;

            case 14:
                // Cases 14 and 15 are identical: an extra crit chance, then the damage is
                // replaced, not added to.
                if (dmgCrit[slotIndex] == 0) {
                    if (GameCanvas.randomInt(0, 100) < other.getCritRate() + SkillData.scaleByLevel(skillType, skillLevel)) {
                        baseDamage = other.getCritMultiplier() * baseDamage / 100;
                        dmgCrit[slotIndex] = 1;
                    }
                }
                this.dmgValue[slotIndex] = baseDamage;
                break;

            case 15:
                if (dmgCrit[slotIndex] == 0) {
                    if (GameCanvas.randomInt(0, 100) < other.getCritRate() + SkillData.scaleByLevel(skillType, skillLevel)) {
                        baseDamage = other.getCritMultiplier() * baseDamage / 100;
                        dmgCrit[slotIndex] = 1;
                    }
                }
                this.dmgValue[slotIndex] = baseDamage;
                break;

            case 16:
                if (dmgCrit[slotIndex] == 0) {
                    if (GameCanvas.randomInt(0, 100) < other.getCritRate() + SkillData.scaleByLevel(skillType, skillLevel)) {
                        baseDamage = other.getCritMultiplier() * baseDamage / 100;
                        dmgCrit[slotIndex] = 1;
                    }
                }
                // Shakes the camera on any crit when the attacker is the session, including one
                // set before this skill ran.
                if (dmgCrit[slotIndex] == 1 && other instanceof GameSession) {
                    GameCanvas.shakeCamera(2);
                }
                this.dmgValue[slotIndex] = baseDamage;
                break;

            case 13:
                // Defense is subtracted after the random scaling, unlike the base formula in
                // attack.
                baseDamage = (other.getAttack() * GameCanvas.randomInt(80, 100) / 100 - this.getDefense())
                        * SkillData.scaleByLevel(skillType, skillLevel) / 100;
                this.dmgValue[slotIndex] = baseDamage;
                this.takeDamage(this.dmgValue[slotIndex]);
                break;

            case 21:
                baseDamage = other.getAttack() * GameCanvas.randomInt(80, 100) / 100
                        * SkillData.scaleByLevel(skillType, skillLevel) / 100;
                // The damage grows again by the scale at the player's level of skill 18, whoever
                // the attacker is.
                baseDamage += baseDamage
                        * SkillData.scaleByLevel(skillType, GameCanvas.player.skillLevels[18]) / 100;
                this.dmgValue[slotIndex] = baseDamage;
                this.takeDamage(this.dmgValue[slotIndex]);
                break;
        }
    }

    // Applies a skill's effect without any outgoing damage
    public final void applyStatusEffect(GameCanvas canvas, Combatant other, int skillType, int baseDamage, int skillLevel) {
        // Passing 0 as the damage makes the damage-scaled cases yield 0, while 109 from a
        // non-session attacker still stacks 1 and 110 still heals 2.
        applyEffect(canvas, other, skillType, 0, skillLevel);
    }

    /**
     * A negative amount heals: onHpChanged gets the negated amount and hp is then capped at
     * getMaxHp.
     */
    public final void takeDamage(int amount) {
        dmgValue[slotIndex] = amount;
        // When hp is already below 0, only the death check below runs.
        if (hp >= 0) {
            // For kind 1 the player's pending hit flash is consumed once and reported with the
            // crit flag; every other kind gives the player 1 mp through healMp.
            if (kind == 1) {
                if (GameCanvas.player.hitFlashPending) {
                    GameCanvas.player.hitFlashPending = false;
                    if (dmgCrit[slotIndex] == 1) {
                        GameCanvas.player.onAttackHit(true);
                    } else {
                        GameCanvas.player.onAttackHit(false);
                    }
                }
            } else {
                GameCanvas.player.healMp(1);
            }
            onHpChanged(-dmgValue[slotIndex]);
            if (hp > getMaxHp()) {
                hp = getMaxHp();
            }
        }
        // Death clamps hp to 0 and calls onDeath on every call that leaves hp at 0 or less, not
        // only the first one.
        if (hp <= 0) {
            hp = 0;
            onDeath();
            // Marks the player dead when this combatant's sprite equals the player's.
            if (getSprite().equals(GameCanvas.player.getSprite())) {
                GameCanvas.playerDead = true;
            }
        }
    }

    // Starts a floating number in the next of the three display slots
    public final void addDamageNumber(int x, int y) {
        // Restarts the slot at frame 0 with a small random offset, then moves on, so a fourth
        // number reuses the first slot.
        dmgVisible[slotIndex] = 1;
        dmgFrame[slotIndex] = 0;
        dmgFrameTimer[slotIndex] = DMG_FRAMES[0][0];
        dmgX[slotIndex] = GameCanvas.randomInt(-2, 3) + x;
        dmgY[slotIndex] = GameCanvas.randomInt(-2, 0) + y;
        slotIndex++;
        if (slotIndex > 2) {
            slotIndex = 0;
        }
    }

    /**
     * Index-based; removeSpriteByRef removes by equality instead.
     */
    public final void removeSprite(int index)    { sprites.removeElementAt(index); }

    public final void addSprite(Unit unit) {
        if (!hasSprite(unit)) {
            sprites.addElement(unit);
        }
    }

    /**
     * Removes only the first equal entry and stops.
     */
    public final void removeSpriteByRef(Unit unit) {
        for (int i = 0; i < this.sprites.size(); i++) {
            if (((Unit) this.sprites.elementAt(i)).equals(unit)) {
                sprites.removeElementAt(i);
                return;
            }
        }
    }

    public final boolean hasSprite(Unit unit) {
        for (int i = 0; i < sprites.size(); i++) {
            if (unit.equals(sprites.elementAt(i))) return true;
        }
        return false;
    }

    // Draws status effect icons above the combatant
    public final void drawStatusIcons(Graphics g, int mapOriginX, int mapOriginY) {
        // Both positions are relative to the sprite, shifted by the map origin.
        int anchorX = mapOriginX + getSprite().x;
        int anchorY = mapOriginY + getSprite().y;

        // First pass counts active slots so the row can be centred before drawing.
        int count = 0;
        for (int ii = 0; ii < 2; ii++) {
            if (effectTable[ii][0] != 0) {
                effectIcons[count++] = effectTable[ii][2]; // icon ID
            }
        }

        for (int ii = 0, pos = 0; ii < 2; ii++) {
            if (effectTable[ii][0] == 0) continue;
            // Icons sit 9 pixels above the sprite's height and move up by half the bounce value.
            int iconBaseY  = (anchorY - getHeight() - 9);
            int bounce     = effectTable[ii][3];
            int iconY      = (iconBaseY - (bounce / 2));

            // Bounce the icon up and down
            if (effectTable[ii][5] == 0) {
                // The bounce rises past the limit (4 from addEffectSlot) and then falls to -1,
                // reversing at each end; it advances once per draw.
                effectTable[ii][3]++;
                if (effectTable[ii][3] > effectTable[ii][4]) {
                    effectTable[ii][5] = 1;
                }
            } else {
                effectTable[ii][3]--;
                if (effectTable[ii][3] < 0) {
                    effectTable[ii][5] = 0;
                }
            }

            // Animation frame selection
            int frame = 0;
            // Only effect 105 animates: bounce 2 or 3 gives frame 2, 4 or 5 gives frame 1.
            if (effectTable[ii][0] == 105) {
                if (effectTable[ii][3] / 2 == 1) frame = 2;
                else if (effectTable[ii][3] / 2 == 2) frame = 1;
            }

            // Icons are 9 pixels apart; with two icons the offsets are -9 and 0, with one it is
            // -4.
            int drawX = anchorX - (count * 9 / 2) + pos * 9;
            GameCanvas.getSpriteSheet().drawStatusFrame(g, effectIcons[pos++], drawX, iconY, frame);
        }
    }

    // Called each frame to tick effect durations
    public final void updateEffects(long currentTime) {
        // Called before the effects are checked, so the kinds set below are rebuilt each call.
        clearEffectLocks();

        for (int idx = 0; idx < this.effectTimers.length; idx++) {
            if (this.effectTimers[idx][0] > 0L) {
                setEffectKind(this.effectTable[idx][0]);

                // Effects 109 and 103 tick every two seconds, the rest every second
                long elapsed     = currentTime - this.effectTimers[idx][1];
                // A 5-tick effect 103 therefore lasts a little over 10 seconds.
                long tickRate    = this.effectTable[idx][0] == 109 ? 2000
                                 : this.effectTable[idx][0] == 103 ? 2000
                                 : 1000;

                // The interval must be strictly exceeded, and the timestamp is reset to the
                // current time rather than advanced by the interval.
                if (elapsed > tickRate) {
                    this.effectTimers[idx][0]--;
                    this.effectTimers[idx][1] = currentTime;

                    // Damage over time uses takeDamage and shows its number above the sprite with
                    // absolute coordinates.
                    if (this.effectTable[idx][1] > 0) {
                        this.takeDamage(this.effectTable[idx][1]);
                        this.addDamageNumber(getSprite().x, getSprite().y - getHeight());
                    }
                }
            } else {
                // An expiring 102 calls onEffectEnd; every expired slot is then zeroed so
                // addEffectSlot can reuse it.
                if (this.effectTable[idx][0] == 102) {
                    onEffectEnd();
                }
                this.effectTable[idx][0] = 0;
                this.effectTable[idx][1] = 0;
                this.effectTable[idx][2] = 0;
                this.effectTable[idx][3] = 0;
                this.effectTable[idx][4] = 0;
                this.effectTable[idx][5] = 0;
            }
        }
    }

    // Renders floating damage/heal numbers above the unit
    public final void drawDigits(Graphics g, int mapOriginX, int mapOriginY) {
        for (int ii = 0; ii < 3; ii++) { // up to 3 concurrent digit displays
            if (this.dmgVisible[ii] == 1) {
                int yOffset = DMG_FRAMES[this.dmgFrame[ii]][1];
                // Counts characters minus one: 123 gives 2, and -15 gives 2 because of the sign.
                digitBuffer.append(this.dmgValue[ii]);
                int digitCount = digitBuffer.length() - 1;
                digitBuffer.setLength(0);

                // 0 draws popup image 0, -1 draws popup image 1, other negatives draw the value
                // without its sign as a heal, and positives draw digits in style 4 for crits or
                // style 1 otherwise.
                if (this.dmgValue[ii] == 0) {
                    SpriteSheet.setClipRect(g,
                        this.dmgX[ii] - mapOriginX - (GameCanvas.getSpriteSheet().popupImages[0].getWidth() >> 1),
                        this.dmgY[ii] - mapOriginY - yOffset,
                        GameCanvas.getSpriteSheet().popupImages[0].getWidth(),
                        GameCanvas.getSpriteSheet().popupImages[0].getHeight()
                    );
                    SpriteSheet.drawTransformed(g, GameCanvas.getSpriteSheet().popupImages[0], 0,
                        this.dmgX[ii] - mapOriginX, this.dmgY[ii] - mapOriginY - yOffset, Graphics.TOP | Graphics.HCENTER);

                } else if (this.dmgValue[ii] < 0) {
                    if (this.dmgValue[ii] == -1) {
                        SpriteSheet.setClipRect(g,
                            this.dmgX[ii] - mapOriginX - (GameCanvas.getSpriteSheet().popupImages[1].getWidth() >> 1),
                            this.dmgY[ii] - mapOriginY - yOffset,
                            GameCanvas.getSpriteSheet().popupImages[1].getWidth(),
                            GameCanvas.getSpriteSheet().popupImages[1].getHeight()
                        );
                        SpriteSheet.drawTransformed(g, GameCanvas.getSpriteSheet().popupImages[1], 0,
                            this.dmgX[ii] - mapOriginX, this.dmgY[ii] - mapOriginY - yOffset, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        // The +1 puts back the sign character counted above so the heal number is
                        // centred at 6 pixels per character.
                        int charCount = digitCount + 1;
                        DialogBox.drawNumber(g, -this.dmgValue[ii],
                            getSprite().x + (this.dmgX[ii] - mapOriginX) - ((charCount * 6) >> 1),
                            getSprite().y + (this.dmgY[ii] - mapOriginY) - yOffset, 1, 8);
                    }
                } else if (this.dmgCrit[ii] == 1) {
                    DialogBox.drawNumber(g, this.dmgValue[ii],
                        this.dmgX[ii] - mapOriginX - ((digitCount * 10) >> 1),
                        this.dmgY[ii] - mapOriginY - yOffset, 4, 0);
                } else {
                    DialogBox.drawNumber(g, this.dmgValue[ii],
                        this.dmgX[ii] - mapOriginX - ((digitCount * 10) >> 1),
                        this.dmgY[ii] - mapOriginY - yOffset, 1, 0);
                }

                // The timer is checked before it is decremented, so frame 0 stays one draw longer
                // than its listed length.
                if (this.dmgFrameTimer[ii] == 0) {
                    this.dmgFrame[ii]++;
                    if (this.dmgFrame[ii] >= DMG_FRAMES.length) {
                        this.dmgVisible[ii] = -1; // hide
                        dmgCrit[slotIndex]  = 0;
                        return;
                    } else {
                        this.dmgFrameTimer[ii] = DMG_FRAMES[this.dmgFrame[ii]][0];
                    }
                }
                this.dmgFrameTimer[ii]--;
            }
        }
    }

    // ─────────────  Abstract methods  ───────────
    public abstract void resetMoveSpeed(int dir);
    /**
     * The abstract members below are supplied by each concrete combatant; only their calls from
     * this class are covered by the comments here.
     */
    public abstract void shiftX(int dx);
    public abstract int  getFacing();
    public abstract int  getY();
    public abstract void setPosition(int x, int y);
    public abstract Unit getSprite();

    public abstract int getAnchorX();
    public abstract int getAnchorY();

    public abstract void clearEffectLocks();
    public abstract void shiftY(int dy);
    public abstract void setBodyAnim(Unit sprite, int animId, boolean priority);

    public abstract int  getMaxHp();
    public abstract int  getAttack();
    public abstract int  getDefense();
    public abstract int  getHitRate();
    public abstract int  getEvasion();
    public abstract int  getCritMultiplier();
    public abstract int  getCritRate();
    public abstract int  getMoveMode();
    public abstract int  getSkillCount();
    public abstract int  getSkillId(int index);
    public abstract int  getSkillParam(int index);
    public abstract int  getHeight();

    /**
     * Attacker with the highest threat; dead and hidden attackers are removed on the way.
     */
    public final Combatant getTopAttacker() {
        // Returns the attacker with the highest strictly positive score, the earliest one on a
        // tie, or null when none scores above 0.
        int   i         = 0;
        short maxThreat = 0;
        int   bestIdx   = -1;

        while (i < this.aggroCount) {
            // A dead or hidden entry is removed by shifting later entries down. i stays the same,
            // so the shifted entry is checked next.
            if (aggroList[i].isDead || aggroList[i].getBounds().hidden) {
                // The last slot (index 4) needs no shift; the count drop alone removes it.
                if (i < 4) {
                    // pack the array down
                    System.arraycopy(this.aggroList,   i + 1, this.aggroList,   i, 5 - i - 1);
                    System.arraycopy(this.aggroScores, i + 1, this.aggroScores, i, 5 - i - 1);
                }
                this.aggroCount--;
                continue;
            }
            if (maxThreat < this.aggroScores[i]) {
                maxThreat = this.aggroScores[i];
                bestIdx   = i;
            }
            i++;
        }

        return bestIdx < 0 ? null : this.aggroList[bestIdx];
    }

    public final void clearAttackers() {
        // Only the count is reset; old entries are overwritten as new attackers are added.
        this.aggroCount = 0;
    }

    /**
     * setEffectKind is called by updateEffects for each slot with ticks left, onEffectEnd when an
     * effect 102 ends or is overwritten, onHpChanged with the negated damage, and slowBy with half
     * of baseSpeed.
     */
    public abstract void setEffectKind(int effectId);
    public abstract void onEffectEnd();
    public abstract void onDeath();
    public abstract void onHpChanged(int amount);
    public abstract void slowBy(int distance);
    public abstract Unit getBounds();

    /**
     * Clears both slots without calling onEffectEnd, even for an active 102.
     */
    public final void resetEffects() {
        for (int ii = 0; ii < this.effectTimers.length; ++ii) {
            this.effectTimers[ii][0] = 0L;
            this.effectTimers[ii][1] = 0L;
            this.effectTable[ii][0] = 0;
            this.effectTable[ii][1] = 0;
            this.effectTable[ii][2] = 0;
            this.effectTable[ii][3] = 0;
            this.effectTable[ii][4] = 0;
            this.effectTable[ii][5] = 0;
        }
    }

    /**
     * Compares with equals, so one attacker holds one entry and its threat builds up.
     */
    public final void addAttacker(Combatant aggressor) {
        int found = -1;
        for (int ii = 0; ii < this.aggroCount; ++ii) {
            if (this.aggroList[ii].equals(aggressor)) {
                found = ii;
                break;
            }
        }

        if (found != -1) {
            // The compound assignment narrows back to short, so the score wraps past 32767.
            this.aggroScores[found] += aggressor.threat;
        } else if (this.aggroCount >= 5) {
            // With five entries the newcomer replaces the first one whose score is below its
            // threat; scores {10, 3, 8, 2, 9} and threat 5 replace index 1, and a newcomer with no
            // lower score is dropped.
            for (int ii = 0; ii < 5; ++ii) {
                if (aggressor.threat > this.aggroScores[ii]) {
                    this.aggroList[ii] = aggressor;
                    this.aggroScores[ii] = aggressor.threat;
                    break;
                }
            }
        } else {
            this.aggroList[this.aggroCount] = aggressor;
            this.aggroScores[this.aggroCount] = aggressor.threat;
            ++this.aggroCount;
        }
    }

    private static boolean isImmune(Creature creature) {
        // Blocks only the effects that go through canvas.onEffectTriggered (106 and 113).
        return creature.faction == 4 || creature.stance == 16 || creature.stance == 15;
    }

    /**
     * Maps a code to its effect id; unknown codes give 0.
     */
    public static int mapEffectKind(int code) {
        // Codes 1, 3 and 7 share 114, 0 and 4 share 103, and 6 and 10 share 105.
        int effectId;
        switch (code) {
            case  0: effectId = 103;  break;
            case  1: effectId = 114;  break;
            case  2: effectId = 112;  break;
            case  3: effectId = 114;  break;
            case  4: effectId = 103;  break;
            case  5: effectId = 102;  break;
            case  6: effectId = 105;  break;
            case  7: effectId = 114;  break;
            case  8: effectId = 111;  break;
            case  9: effectId = 104;  break;
            case 10: effectId = 105;  break;
            case 11: effectId = 110;  break;
            default: effectId =   0;  break;
        }
        return effectId;
    }

    /**
     * Adds a status effect to the effect table.
     *
     * @param effectId       Effect ID to add.
     * @param damagePerTick  Damage per tick; stacks for effect 109.
     * @param iconId         Icon ID shown for the effect.
     * @param ticks          Number of ticks the effect lasts.
     * @return true if the effect was added or stacked; false if it is already active.
     */
    private boolean addEffectSlot(int effectId, int damagePerTick, int iconId, int ticks) {
        // The slot already holding this effect id, or -1; the damage-number slotIndex field is
        // left untouched here.
        int matchSlot    = -1;

        // Pass 1: check for duplicate effectId
        for (int i = 0; i < 2; i++) {
            if (this.effectTable[i][0] == effectId) {
                matchSlot = i;
                break;
            }
        }

        // Duplicate found: stack on the existing slot
        if (effectId == 109 && matchSlot > -1) {
            effectTable[matchSlot][1] += damagePerTick;
            return true;
        }

        // Pass 2: if no duplicate, find a free slot
        if (matchSlot == -1) {
            // freeSlot starts at 0, so a full table overwrites slot 0 whatever it holds.
            int freeSlot = 0;
            boolean tableFull = true;
            for (int i = 0; i < 2; i++) {
                if (this.effectTable[i][0] == 0) {
                    freeSlot = i;
                    tableFull = false;
                    break;
                }
            }

            // With no free slot, slot 0 is overwritten; a running 102 effect is ended first
            if (tableFull && this.effectTable[0][0] == 102) {
                this.onEffectEnd();
            }
            this.effectTable[freeSlot][0] = (short) effectId;
            this.effectTable[freeSlot][1] = (short) damagePerTick;
            this.effectTable[freeSlot][2] = (short) iconId;
            this.effectTable[freeSlot][3] = 0;
            // A bounce limit of 4 gives the 0 to 5 and back swing used by drawStatusIcons.
            this.effectTable[freeSlot][4] = 4;
            this.effectTable[freeSlot][5] = 0;
            this.effectTimers[freeSlot][0] = ticks;
            // The tick clock starts now, so the first tick comes one full interval after the
            // effect is applied.
            this.effectTimers[freeSlot][1] = System.currentTimeMillis();
            return true;
        }

        return false;
    }


    /** The last valid facing (0 up, 1 down, 2 left, 3 right); used when facing holds none. */
    public byte  lastFacing;
    /** Current speed in pixels per step; baseSpeed holds the base speed it returns to. */
    public byte  moveSpeed;
    public int   mp, baseMaxMp;
    public int   strength, vitality;
    /** Total of item effect kind 10; above 0, hits heal the attacker (event 110). */
    public int   healAmount;
}
