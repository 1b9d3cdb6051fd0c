/*
 * Drives one non-player combatant bound to a Unit body: it mirrors the body's position in posX and
 * posY, moves it by wandering or patrolling (wander), chasing and attacking (pursue) or walking
 * home (returnToAnchor), and draws its health bar, badge, overlay sprite and delayed shots in
 * paintCreature. Every step is asked of GameCanvas.computeStep as a packed value and applied
 * through GameCanvas.moveEntity, with chooseAction and takeStep holding a committed direction
 * across calls. The anchor point set by setSpawnPosition and moved by patrol legs is shared by
 * leashing in tryEngage, by returnToAnchor, by snapToTarget and by anchor chasing. Timing reads
 * GameCanvas.now, while cooldown falls by one per tickCooldown call. The static turnCounter is
 * shared by every creature. A body must be bound through the constructor before any method that
 * reads body runs.
 */
import javax.microedition.lcdui.Graphics;

public final class Creature extends Combatant {
    /**
     * Shared by all creatures: claimTurn raises it (or lifts a negative value back to 0), each
     * regular attack in pursue lowers it through releaseTurn, and resetState sets it to 0.
     */
    private static int turnCounter;
    private static int frameCounter = 0;
    /**
     * Set when an attack by body type 18, 21, 12 or 10 starts. paintCreature fires the shot at
     * shotTarget once the body animation is past frame 1, then clears this flag, so each such
     * attack yields one shot.
     */
    private boolean attackPending = false;
    /**
     * Static, so one value is seen by every creature: the type 23 special attack sets it to true
     * and the type 23 regular attack sets it to false.
     */
    public static boolean hasHighQuality = false;

    /**
     * The Unit this creature moves and animates, set only through bindBody. release sets it to
     * null, and after that any method that reads body throws a NullPointerException.
     */
    private Unit body;
    public int type;
    /**
     * Overlay unit that setAnimation picks from Unit.units. drawSprite draws its animSet only
     * while this is non-null and spriteHidden is false.
     */
    public Unit sprite;
    /**
     * The creature's own copy of its position. shiftX, shiftY, setBodyAnim (on a body switch),
     * snapToTarget, resetState and the anchor snap in pursue copy it into body.x and body.y.
     */
    private short posX;
    private short posY;
    /**
     * Spawn point. Only resetState reads it back, to return the creature and its body there.
     */
    private short spawnX;
    private short spawnY;
    /**
     * Set by applyBoxes as boxBottom minus boxTop. distanceTo mode 2 uses it as the forward reach,
     * and half of it places the shot origin (getBaseY), the heal number and the main overlay.
     */
    private int bodyHeight;
    public int groupId;
    /**
     * Time of the last true result from tryAct. Compared against actionInterval.
     */
    private long lastActionTime;
    /**
     * saveCooldown copies this into baseCooldown, which restoreCooldown then loads into cooldown.
     */
    public short defaultCooldown;
    private short baseCooldown;
    /**
     * Counted down once per tickCooldown call. An attack sets it to the animation length shifted
     * left by cooldownShift, so length 6 with shift 1 gives 12.
     */
    public short cooldown;
    /**
     * Left-shift applied to animation durations when the cooldown is set after an attack. A shift
     * of 0 keeps the raw length.
     */
    public byte cooldownShift;
    /**
     * Reach box used by reaches and by the attack test in pursue. moveMode and facing decide
     * whether it is halved on one side or turned.
     */
    private short hitWidth;
    private short hitHeight;
    /**
     * tryEngage checks outside mode 2 against this limit, unless ignoresAggroRange is set.
     */
    private short aggroRange;
    /**
     * Once the body is further than this from the anchor, tryEngage clears ignoresAggroRange.
     */
    private short leashRange;
    /**
     * 0 halves the reach across the facing axis, and 1 swaps hitWidth and hitHeight when facing
     * left or right (2 or 3). Any other value keeps the box as set.
     */
    private byte moveMode;
    private short attackPower;
    public boolean animFinished;
    public boolean spriteHidden;
    private short drawOffsetX;
    private short drawOffsetY;
    public short ammo;
    public short charges;
    public short evasionStat;
    public short critRateStat;
    public short critDamageStat;
    public long lastMoveTime;
    /**
     * Target that delayed shots and the type 23 spread aim at, taken from the pursue argument when
     * the attack starts.
     */
    private Combatant shotTarget;
    /**
     * Open between the first ready pursue call after attackIntervalMs and the next regular attack,
     * which closes it through closeAttackWindow.
     */
    private boolean attackWindowOpen;
    /**
     * Number of chooseAction calls still committed to pendingDir. Each takeStep lowers it by one,
     * and at 0 the next call plans afresh.
     */
    private int actionTimer;
    private int pendingDir;
    /**
     * -1 lets chooseAction use the axis it was given. After a blocked step it holds the other axis
     * (1 or 2) and overrides the next plan.
     */
    private int nextAxis = -1;
    public Unit lockedTarget;
    short stepX;
    short stepY;
    short stepZ;
    public short stateValue;
    public short yOffset;
    public int moveSteps;
    private int moveKind;
    /**
     * Patrol routes indexed by routeIndex. Each row is a flat list of triples, and a triple's
     * third value must be a valid row index, or the next leg reads past the array.
     */
    public short[][] waypoints;
    private int maxRange;
    private short routeIndex;
    /**
     * Home point for leashing, returnToAnchor, snapToTarget and anchor chasing. setSpawnPosition
     * sets it, and each patrol leg moves it to the leg's end point.
     */
    private short anchorX;
    private short anchorY;
    /**
     * Hit box kept here until applyBoxes copies it onto the body and derives bodyHeight from it.
     */
    private short boxLeft;
    private short boxTop;
    private short boxRight;
    private short boxBottom;
    /**
     * Animation state of the overlay: animSet supplies frame ids and durations, and advanceFrame
     * moves frameStep and frameTick while frameIndex holds the frame id to draw.
     */
    private SpriteSheet animSet;
    private short animId;
    private short frameIndex;
    private short frameTick;
    private short frameStep;
    boolean wasHit;
    int hitCounter;
    /**
     * Lowered at most once per second by openBlinkWindow while the body is hidden. At 5 or below
     * paintBlink makes the overlay flicker.
     */
    int hitsLeft;
    long lastBlinkTime;
    /**
     * blinkPeriod shrinks by one per flicker cycle, down to a floor of 2. blinkTimer counts down
     * through each cycle.
     */
    int blinkPeriod;
    int blinkTimer;
    /**
     * One timestamp shared by setTimer, isCooldownOver and trySelfHeal, so a self-heal also
     * restarts the span that isCooldownOver measures.
     */
    private long timeStamp;
    public boolean active = false;
    private boolean timerRunning = false;
    /**
     * Default span for isCooldownOver. setCooldownScale replaces it with scale times 300.
     */
    private long cooldownDuration = 10000L;
    /**
     * Minimum gap tryAct requires between true results.
     */
    private long actionInterval = 1500L;
    public boolean finished = false;
    /**
     * Stance 4 makes beginMoveSteps return 0 without turning, and it draws the hp bar in the third
     * of its colors.
     */
    public short stance = 2;
    /**
     * Faction 4 makes canAct return false and allows the badge icon in paintCreature.
     */
    public short faction = -1;
    private boolean cooldownSet = false;
    public boolean ignoresAggroRange = false;
    public byte aiMode = -1;
    /**
     * False from the start of an attack until pursue sees body.animDone. Until then pursue takes
     * no other action.
     */
    private boolean idle = true;
    public boolean effectPending = false;
    /**
     * Returned by canAct. Attacks clear it (kind 0 only for regular attacks, every kind for the
     * special one), and pursue sets it again once the attack animation ends.
     */
    private boolean canMove = true;
    public boolean onScreen = false;
    public boolean selectable = false;
    public boolean aiEnabled = true;
    /**
     * While false (effects 105 and 107), shiftX and shiftY ignore every offset.
     */
    private boolean updatesEnabled = true;
    /**
     * wander starts a new leg when this is true and counts the current leg down while it is false.
     */
    public boolean actionReady = true;
    /**
     * Read by advanceFrame: while true, the overlay animation wraps to its first frame instead of
     * holding its last.
     */
    private boolean loopAnim = true;
    /**
     * The attack window opens only when this many milliseconds have passed since lastAttackTime.
     */
    private long lastAttackTime = 0L;
    private int attackIntervalMs = 2000;
    /**
     * Regular attacks closed so far. At 5, pursue runs the special attack and resets it to 0.
     */
    private int stepCounter = 0;

    /**
     * A null body leaves body unbound, and only facing is set.
     */
    public Creature(Unit body) {
        if (body != null) {
            bindBody(body);
        }
        this.facing = 0;
    }

    /**
     * Returns -1 for a target that is null, this creature, dead, or has a disabled or hidden body;
     * every caller skips -1. For example, facing 3 with bodyHeight 20 at x 100 measures in mode 2
     * from x 120.
     */
    private int distanceTo(GameCanvas game, Combatant target, int mode) {
        int dist;
        if (target == null
                || target.equals(this) || target.isDead || target.getBounds().disabled || target.getBounds().hidden) {
            dist = -1;
        } else {
            if (mode == 2) {
                // measure from a point one body height ahead in the facing direction
                int ox = this.body.x;
                int oy = this.body.y;
                // Direction codes used throughout: 0 is up (y falls), 1 down, 2 left, 3 right.
                switch (this.facing) {
                    case 0:
                        oy -= this.bodyHeight;
                        break;
                    case 1:
                        oy += this.bodyHeight;
                        break;
                    case 2:
                        ox -= this.bodyHeight;
                        break;
                    case 3:
                        ox += this.bodyHeight;
                }
                dist = GameCanvas.distance(ox - target.getBounds().x, oy - target.getBounds().y);
            } else {
                dist = GameCanvas.distance(
                        this.body.x - target.getBounds().x,
                        this.body.y - target.getBounds().y
                );
            }
        }
        return dist;
    }

    /**
     * Turns to dir, plays its directional animation (index 0 to 3, not the step set), moves by
     * step and uses up one call of the action timer.
     */
    private void takeStep(GameCanvas game, int dir, int step) {
        this.facing = (byte) dir;
        int animIndex = getAnimIndex(dir);
        setBodyAnim(this.body, animIndex, false);
        GameCanvas.moveEntity(this, step);
        // Both callers have set actionTimer to at least 1 before this, so it never goes below 0
        // here.
        --this.actionTimer;
    }

    /**
     * Moves the body one step toward its goal. axis 1 moves horizontally, 2 vertically and 3
     * on both axes. dx is the x gap and dy the y gap, so a positive value picks right
     * (3) or down (1). While actionTimer is above zero, the committed direction in pendingDir
     * wins over any plan.
     */
    private void chooseAction(GameCanvas game, int axis, int dx, int dy) {
        if (this.actionTimer > 0) {
            // The step is computed again each call, so an obstacle met while committed shortens
            // the step but does not trigger a new plan.
            takeStep(game, this.pendingDir, game.computeStep(this.body, this.pendingDir, this.body.speed));
        } else {
            // A pending nextAxis wins over the axis the caller computed from the gaps.
            int chosenAxis = this.nextAxis != -1 ? this.nextAxis : axis;
            switch (chosenAxis) {
                case 1:
                    if (dx > 0) {
                        int step = game.computeStep(this.body, 3, this.body.speed);
                        // computeStep results carry the granted distance in the low 12 bits, the
                        // same layout wander builds. A step shorter than baseSpeed, the
                        // speed onEffectEnd restores, counts as blocked. The creature then queues
                        // the other axis for its next plan and commits to a random other direction
                        // for 3 to 5 calls.
                        if ((step & 4095) < this.baseSpeed) {
                            this.nextAxis = 2;
                            // randomDirectionExcept(3) yields 0, 1 or 2, so the detour never
                            // repeats the blocked direction.
                            setActionTimer(randomDirectionExcept(3), true);
                            takeStep(game, this.pendingDir, step);
                        } else {
                            this.nextAxis = -1;
                            // Unblocked: the creature keeps this direction for 1 or 2 calls and
                            // forgets any queued axis.
                            setActionTimer(3, false);
                            takeStep(game, this.pendingDir, step);
                        }
                    } else {
                        int step = game.computeStep(this.body, 2, this.body.speed);
                        if ((step & 4095) < this.baseSpeed) {
                            this.nextAxis = 2;
                            setActionTimer(randomDirectionExcept(2), true);
                            takeStep(game, this.pendingDir, step);
                        } else {
                            this.nextAxis = -1;
                            setActionTimer(2, false);
                            takeStep(game, this.pendingDir, step);
                        }
                    }
                    break;

                case 2:
                    if (dy > 0) {
                        int step = game.computeStep(this.body, 1, this.body.speed);
                        if ((step & 4095) < this.baseSpeed) {
                            // Blocked vertically: the next plan is queued as horizontal, the
                            // mirror of case 1.
                            this.nextAxis = 1;
                            setActionTimer(randomDirectionExcept(1), true);
                            takeStep(game, this.pendingDir, step);
                        } else {
                            this.nextAxis = -1;
                            setActionTimer(1, false);
                            takeStep(game, this.pendingDir, step);
                        }
                    } else {
                        int step = game.computeStep(this.body, 0, this.body.speed);
                        if ((step & 4095) < this.baseSpeed) {
                            this.nextAxis = 1;
                            setActionTimer(randomDirectionExcept(0), true);
                            takeStep(game, this.pendingDir, step);
                        } else {
                            this.nextAxis = -1;
                            setActionTimer(0, false);
                            takeStep(game, this.pendingDir, step);
                        }
                    }
                    break;

                case 3:
                    // Diagonal: one horizontal and one vertical move in the same call. Facing and
                    // animation follow the vertical direction, and neither actionTimer nor
                    // nextAxis changes.
                    int stepH;
                    if (dx > 0) {
                        stepH = game.computeStep(this.body, 3, this.body.speed);
                    } else {
                        stepH = game.computeStep(this.body, 2, this.body.speed);
                    }
                    GameCanvas.moveEntity(this, stepH);
                    int stepV;
                    int dirV;
                    if (dy > 0) {
                        dirV = 1;
                        stepV = game.computeStep(this.body, 1, this.body.speed);
                    } else {
                        dirV = 0;
                        stepV = game.computeStep(this.body, 0, this.body.speed);
                    }
                    this.facing = (byte) dirV;
                    int animIndex = getAnimIndex(dirV);
                    setBodyAnim(this.body, animIndex, false);
                    GameCanvas.moveEntity(this, stepV);
                    break;

                default:
                    // Any other axis makes no move and only clears the queued axis.
                    this.nextAxis = -1;
            }
        }
    }

    /**
     * With preCheck true, only the range test runs, and nothing changes apart from possibly
     * ignoresAggroRange. With false, an in-range target gets threat 2 and is engaged. While
     * ignoresAggroRange is set, the range limit does not apply.
     */
    private boolean tryEngage(GameCanvas game, Combatant target, int dist, int mode, boolean preCheck) {
        boolean result;
        if (mode == 2) {
            if (dist > this.maxRange && !this.ignoresAggroRange) {
                result = false;
            } else {
                if (!preCheck) {
                    target.threat = 2;
                    this.addAttacker(target);
                }
                result = true;
            }
        } else {
            // Straying further than leashRange from the anchor (anchorX, anchorY) clears
            // ignoresAggroRange, so the aggroRange limit applies again from this call on.
            if (GameCanvas.distance(this.body.x - this.anchorX, this.body.y - this.anchorY) > this.leashRange) {
                this.ignoresAggroRange = false;
            }
            if (dist > this.aggroRange && !this.ignoresAggroRange) {
                result = false;
            } else {
                if (!preCheck) {
                    target.threat = 2;
                    this.addAttacker(target);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * The body keeps a back-reference to this creature in combatant and is put on layer 2.
     */
    private void bindBody(Unit body) {
        this.body = body;
        this.body.combatant = this;
        this.body.layer2 = 2;
    }

    /**
     * Called after each regular attack in pursue, and can push the shared count below 0.
     */
    private static void releaseTurn() {
        --turnCounter;
    }

    /**
     * A negative count goes back to 0 rather than up by one, so from -3 a single call gives 0.
     */
    public static void claimTurn() {
        if (turnCounter < 0) {
            turnCounter = 0;
        } else {
            ++turnCounter;
        }
    }

    /**
     * Half a body height above the body's y: bodyHeight 20 at y 100 gives 90. Shots start from
     * here.
     */
    private int getBaseY() {
        return this.body.y - (this.bodyHeight >> 1);
    }

    /**
     * Second params entry, or -1 when the body has no params. paintCreature lowers it by one
     * before choosing an icon.
     */
    private int getBadgeFrame() {
        return this.body.params != null ? (int) this.body.params[1] : -1;
    }

    /**
     * Types 33 and 32 use animation 0 for every direction, and others use the direction itself.
     * Step animations sit at direction plus 4 and attack animations at direction plus 8.
     */
    private int getAnimIndex(int dir) {
        return this.body.typeId == 33 ? 0
                : this.body.typeId == 32 ? 0
                : dir + 0;
    }

    /**
     * Draws from three values and moves those at or above the excluded one up by one, so the
     * result is 0 to 3 but never the excluded value. With excluded 1: 0 stays 0, 1 becomes 2, 2
     * becomes 3.
     */
    private static int randomDirectionExcept(int excluded) {
        int dir = GameCanvas.randomInt(0, 2);
        return dir >= excluded ? dir + 1 : dir;
    }

    /**
     * Returns 2 to 6 ticks. wander mode 1 uses them as moveSteps, and a patrol leg discards them
     * because the route gives the distance.
     */
    private int beginStep(int dir) {
        int steps = GameCanvas.randomInt(2, 6);
        this.facing = (byte) dir;
        // A direction outside 0 to 3 changes facing but leaves the animation alone.
        switch (dir) {
            case 0:
                setBodyAnim(this.body, getAnimIndex(0), false);
                break;
            case 1:
                setBodyAnim(this.body, getAnimIndex(1), false);
                break;
            case 2:
                setBodyAnim(this.body, getAnimIndex(2), false);
                break;
            case 3:
                setBodyAnim(this.body, getAnimIndex(3), false);
        }
        return steps;
    }

    /**
     * Draws the overlay at the creature position plus its draw offset, in screen space, with the
     * flips taken from sprite.
     */
    private void drawSprite(Graphics g, int cameraX, int cameraY) {
        this.animSet.drawFrameWithImages(
                true,
                -1,
                g,
                this.posX + this.drawOffsetX - cameraX,
                this.posY + this.drawOffsetY - cameraY,
                this.sprite.flipX,
                this.sprite.flipY,
                this.frameIndex,
                0,
                true
        );
    }

    /**
     * Picks from stepBase minus 2 up to stepBase and never returns less than 1. For example,
     * stepBase 2 gives 1 or 2.
     */
    public static int rollStepTicks() {
        byte base = GameCanvas.stepBase;
        int steps = GameCanvas.randomInt(base - 2, base);
        return steps < 1 ? 1 : steps;
    }

    /**
     * Counts the regular attack toward the special attack and closes the window, so the next
     * attack waits attackIntervalMs again.
     */
    private void closeAttackWindow() {
        ++this.stepCounter;
        this.attackWindowOpen = false;
    }

    /**
     * longWindow commits for 3 to 5 calls, otherwise for 1 to 2. Each takeStep call uses up
     * one.
     */
    private void setActionTimer(int dir, boolean longWindow) {
        if (longWindow) {
            this.actionTimer = GameCanvas.randomInt(3, 5);
        } else {
            this.actionTimer = GameCanvas.randomInt(1, 2);
        }
        this.pendingDir = dir;
    }

    @Override
    public final void resetMoveSpeed(int angle) {
        // Sets speed to 8 for any angle. baseSpeed is untouched, so onEffectEnd later restores
        // baseSpeed.
        this.body.speed = 8;
    }

    public final void setDirection(int dir) {
        this.facing = (byte) dir;
    }

    @Override
    public final void shiftX(int dx) {
        // While updatesEnabled is false the position stays put, and body.x always follows posX.
        if (this.updatesEnabled) {
            this.posX += dx;
            this.body.x = this.posX;
        }
    }

    @Override
    public final void shiftY(int dy) {
        if (this.updatesEnabled) {
            this.posY += dy;
            this.body.y = this.posY;
        }
    }

    /**
     * Returns the anchor x (anchorX). pursue reads it as the chase point when chaseAnchor is set.
     */
    @Override
    public final int getAnchorX() {
        return this.anchorX;
    }

    /**
     * Both values are truncated to short.
     */
    public final void setHitSize(int width, int height) {
        this.hitWidth = (short) width;
        this.hitHeight = (short) height;
    }

    /**
     * Whether the target stands in the reach that pursue gives the current facing, on the side
     * the creature faces: pursue swings at a foe there, and the swing lands on it.
     */
    public final boolean reaches(Combatant target) {
        int dx = target.getBounds().x - this.body.x;
        int dy = target.getBounds().y - this.body.y;
        int w = this.hitWidth;
        int h = this.hitHeight;
        // For example, moveMode 0 facing 0 with hitWidth 40 and hitHeight 30 requires |dy| under
        // 30 and |dx| under 15, because w is halved to 20 and then 5 is taken off.
        if (this.moveMode == 0) {
            if (this.facing < 2) {
                w >>= 1;
            } else {
                h >>= 1;
            }
        } else if (this.moveMode == 1 && this.facing > 1) {
            w = this.hitHeight;
            h = this.hitWidth;
        }
        if (GameCanvas.directionOf(dx, dy) != this.facing) {
            return false;
        }
        // On the cross axis the reach is 5 pixels narrower than on the facing axis.
        return this.facing < 2 ? Math.abs(dy) < h && Math.abs(dx) < w - 5 : Math.abs(dx) < w && Math.abs(dy) < h - 5;
    }

    @Override
    public final int getAnchorY() {
        return this.anchorY;
    }

    /**
     * The spawn point also becomes the anchor used for leashing and by getAnchorX and getAnchorY.
     */
    public final void setSpawnPosition(int x, int y) {
        // Spawn and current position start equal, and resetState returns to this point later.
        this.posX = this.spawnX = (short) x;
        this.posY = this.spawnY = (short) y;
        this.anchorX = (short) x;
        this.anchorY = (short) y;
    }

    @Override
    public final Unit getSprite() {
        return this.body;
    }

    @Override
    public final int getMoveMode() {
        return this.moveMode;
    }

    /**
     * Undoes slowBy and resetMoveSpeed by restoring baseSpeed.
     */
    @Override
    public final void onEffectEnd() {
        this.body.speed = this.baseSpeed;
    }

    /**
     * Uses the larger gap to the anchor as the axis and breaks a tie with a coin flip. For
     * example, dx 30 and dy -10 give axis 1, and dx is positive, so the creature steps right.
     * Standing on the anchor still takes a step, up or left.
     */
    public final void returnToAnchor(GameCanvas game) {
        int dx = this.anchorX - this.body.x;
        int dy = this.anchorY - this.body.y;
        int axis;
        if (Math.abs(dx) > Math.abs(dy)) {
            axis = 1;
        } else if (Math.abs(dx) >= Math.abs(dy) && GameCanvas.randomInt(0, 1) < 1) {
            axis = 1;
        } else {
            axis = 2;
        }
        chooseAction(game, axis, dx, dy);
    }

    /**
     * With chaseAnchor, the creature chases the target's anchor point (getAnchorX, getAnchorY) and only
     * moves. Without it, it chases the target's current position and may attack instead of moving.
     * Each call does at most one attack, wait or step.
     */
    public final void pursue(GameCanvas game, Combatant target, boolean chaseAnchor) {
        int targetX;
        int targetY;
        // Chasing the anchor ignores where the target stands and aims at the point getAnchorX and
        // getAnchorY report.
        if (chaseAnchor) {
            targetX = target.getAnchorX();
            targetY = target.getAnchorY();
        } else {
            targetX = target.getBounds().x;
            targetY = target.getBounds().y;
        }
        int dx = targetX - this.body.x;
        int dy = targetY - this.body.y;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);

        int axis;
        // When close in moveMode 1, the creature moves vertically if the x gap is under
        // baseSpeed, or if x leads and the y gap still exceeds baseSpeed. For example,
        // baseSpeed 4, dx 10 and dy 6 gives a vertical move.
        if (this.moveMode == 1 && !chaseAnchor && this.hitHeight > absDx && this.hitHeight > absDy) {
            if ((absDx > absDy && absDy > this.baseSpeed) || absDx < this.baseSpeed) {
                axis = 2;
            } else {
                axis = 1;
            }
        } else if (absDx > absDy) {
            axis = 1;
        } else if (absDx >= absDy && GameCanvas.randomInt(0, 1) < 1) {
            axis = 1;
        } else {
            axis = 2;
        }

        // Only direct chasing can attack. When it does, or when the creature is still busy, the
        // method returns before any movement.
        boolean consumed = false;
        if (!chaseAnchor) {
            boolean readyToAttack = true;
            // The attack window opens at most once per attackIntervalMs (2000 ms by default).
            // readyToAttack stays true while a window is already open, and closeAttackWindow closes
            // it after each regular attack.
            if (!this.attackWindowOpen) {
                if (GameCanvas.now - this.lastAttackTime < this.attackIntervalMs) {
                    readyToAttack = false;
                } else {
                    this.lastAttackTime = GameCanvas.now;
                    this.attackWindowOpen = true;
                }
            }
            // Effects 104 and 105 clear aiEnabled, which freezes both attacking and moving until
            // clearEffectLocks.
            if (!this.aiEnabled) {
                consumed = true;
            } else {
                // An unfinished attack animation uses up the call. Once it finishes, the creature
                // may move again and idle clears lockedTarget.
                if (!this.idle) {
                    if (!this.body.animDone) {
                        consumed = true;
                    } else {
                        this.canMove = true;
                        setIdle(true);
                    }
                }
                if (!consumed) {
                    // closeAttackWindow counts regular attacks. After five, the next call runs the
                    // special attack regardless of range or readiness and resets the count.
                    if (this.stepCounter > 4) {
                        // The special attack goes ahead even when readyToAttack is false or the
                        // target is out of reach. It does not call releaseTurn.
                        this.stepCounter = 0;
                        this.attackWindowOpen = false;
                        this.canMove = false;
                        int specialAnim;
                        // Each listed body type plays animation 18, and any other type plays its
                        // directional attack animation.
                        if (this.body.typeId == 7) {
                            specialAnim = 18;
                        } else if (this.body.typeId == 6) {
                            specialAnim = 18;
                        } else if (this.body.typeId == 21) {
                            specialAnim = 18;
                        } else if (this.body.typeId == 8) {
                            specialAnim = 18;
                        } else if (this.body.typeId == 13) {
                            specialAnim = 18;
                        } else if (this.body.typeId == 10) {
                            specialAnim = 18;
                        } else if (this.body.typeId == 23) {
                            specialAnim = 18;
                        } else if (this.body.typeId == 12) {
                            specialAnim = 18;
                        } else if (this.body.typeId == 14) {
                            specialAnim = 18;
                        } else if (this.body.typeId == 11) {
                            specialAnim = 18;
                        } else if (this.body.typeId == 24) {
                            specialAnim = 18;
                        } else {
                            specialAnim = getAttackAnim(this.facing);
                        }
                        setBodyAnim(this.body, specialAnim, false);
                        // The cooldown is derived from how long the chosen animation lasts.
                        int animLength = this.body.sprite.getAnimDuration(specialAnim);
                        this.cooldownSet = true;
                        this.cooldown = (short) (animLength << this.cooldownShift);
                        setIdle(false);
                        // The player is flagged as under attack and given this creature as an
                        // attacker only when its kind differs from this creature's.
                        if (this.kind != GameCanvas.player.kind) {
                            GameCanvas.player.setUnderAttack(true);
                            GameCanvas.player.addAttacker(this);
                        }
                        // Type 18 only arms a delayed shot, which paintCreature fires. Type 23
                        // fires one shot at once toward the target, with the flag set to true.
                        if (this.body.typeId == 18) {
                            attackPending = true;
                            this.shotTarget = target;
                        } else if (this.body.typeId == 23) {
                            this.shotTarget = target;
                            hasHighQuality = true;
                            GameCanvas.projectiles.spawn(
                                    this,
                                    this.shotTarget.getBounds().x,
                                    this.shotTarget.getBounds().y,
                                    GameCanvas.angleBetween(this.body, this.shotTarget.getBounds()),
                                    0,
                                    this.facing,
                                    this.body.sprite
                            );
                        }
                        consumed = true;
                    } else {
                        int hitW;
                        int hitH;
                        // Builds the same reach box that reaches uses but skips its direction
                        // test. Only the gaps to the target decide.
                        if (this.moveMode == 0) {
                            if (this.facing == 0 || this.facing == 1) {
                                hitW = this.hitWidth >> 1;
                                hitH = this.hitHeight;
                            } else if (this.facing == 2 || this.facing == 3) {
                                hitW = this.hitWidth;
                                hitH = this.hitHeight >> 1;
                            } else {
                                hitW = 0;
                                hitH = 0;
                            }
                        } else if (this.moveMode == 1) {
                            if (this.facing == 0 || this.facing == 1) {
                                hitW = this.hitWidth;
                                hitH = this.hitHeight;
                            } else {
                                hitW = this.hitHeight;
                                hitH = this.hitWidth;
                            }
                        } else {
                            hitW = this.hitWidth;
                            hitH = this.hitHeight;
                        }
                        if (this.facing == 0 || this.facing == 1) {
                            // Out of reach on a vertical facing: consumed stays false and the call
                            // falls through to movement.
                            if (hitH <= Math.abs(dy) || hitW - 5 <= Math.abs(dx)) {
                                consumed = false;
                            } else {
                                // In reach while the window is shut: the creature plays its step
                                // animation in place and takes no step.
                                if (!readyToAttack) {
                                    int stepAnim = getStepAnim(this.facing);
                                    setBodyAnim(this.body, stepAnim, false);
                                    consumed = true;
                                } else {
                                    closeAttackWindow();
                                    // The attack turns the creature toward the target first, so
                                    // the attack animation matches the target's side.
                                    int dirMove = GameCanvas.directionOf(dx, dy);
                                    if (dirMove > -1) {
                                        this.facing = (byte) dirMove;
                                    }
                                    // Kind 0 creatures stay in place after a regular attack, while
                                    // other kinds keep canMove set.
                                    if (this.kind == 0) {
                                        this.canMove = false;
                                    }
                                    int attackAnim = getAttackAnim(this.facing);
                                    setBodyAnim(this.body, attackAnim, false);
                                    int animLength = this.body.sprite.getAnimDuration(attackAnim);
                                    this.cooldownSet = true;
                                    this.cooldown = (short) (animLength << this.cooldownShift);
                                    releaseTurn();
                                    setIdle(false);
                                    if (this.kind != GameCanvas.player.kind) {
                                        GameCanvas.player.setUnderAttack(true);
                                        GameCanvas.player.addAttacker(this);
                                    }
                                    // Types 18, 21, 12 and 10 arm a delayed shot, types 14, 11 and
                                    // 24 fire one shot at once with the target's position, and
                                    // type 23 fires a spread. Any other type only animates.
                                    if (this.body.typeId == 18) {
                                        attackPending = true;
                                        this.shotTarget = target;
                                    } else if (this.body.typeId == 14) {
                                        GameCanvas.projectiles.spawn(
                                                this,
                                                target.getBounds().x,
                                                target.getBounds().y,
                                                GameCanvas.angleOf(dx, dy),
                                                0,
                                                0,
                                                this.body.sprite
                                        );
                                    } else if (this.body.typeId == 21) {
                                        attackPending = true;
                                        this.shotTarget = target;
                                    } else if (this.body.typeId == 11) {
                                        GameCanvas.projectiles.spawn(
                                                this,
                                                target.getBounds().x,
                                                target.getBounds().y,
                                                GameCanvas.angleOf(dx, dy),
                                                0,
                                                0,
                                                this.body.sprite
                                        );
                                    } else if (this.body.typeId == 24) {
                                        GameCanvas.projectiles.spawn(
                                                this,
                                                target.getBounds().x,
                                                target.getBounds().y,
                                                GameCanvas.angleOf(dx, dy),
                                                0,
                                                0,
                                                this.body.sprite
                                        );
                                    } else if (this.body.typeId == 12) {
                                        attackPending = true;
                                        this.shotTarget = target;
                                    } else if (this.body.typeId == 10) {
                                        attackPending = true;
                                        this.shotTarget = target;
                                    } else if (this.body.typeId == 23) {
                                        attackPending = true;
                                        this.shotTarget = target;
                                        hasHighQuality = false;
                                        if (attackPending) {
                                            if (!hasHighQuality && this.shotTarget != null) {
                                                GameCanvas.projectiles.spawn(
                                                        this,
                                                        this.body.x,
                                                        this.getBaseY(),
                                                        GameCanvas.angleBetween(this.body, this.shotTarget.getBounds()),
                                                        5,
                                                        this.facing,
                                                        this.body.sprite
                                                );
                                                // The loop runs once with offset 1, so type 23 sends
                                                // three shots: straight at the target and 45 degrees
                                                // to either side.
                                                for (int offset = 1; offset < 2; ++offset) {
                                                    GameCanvas.projectiles.spawn(
                                                            this,
                                                            this.body.x,
                                                            this.getBaseY(),
                                                            offset * 45 + GameCanvas.angleBetween(this.body, this.shotTarget.getBounds()),
                                                            5,
                                                            this.facing,
                                                            this.body.sprite
                                                    );
                                                    GameCanvas.projectiles.spawn(
                                                            this,
                                                            this.body.x,
                                                            this.getBaseY(),
                                                            GameCanvas.angleBetween(this.body, this.shotTarget.getBounds()) - offset * 45,
                                                            5,
                                                            this.facing,
                                                            this.body.sprite
                                                    );
                                                }
                                            }
                                            attackPending = false;
                                        }
                                    }
                                    consumed = true;
                                }
                            }
                        } else {
                            // Horizontal facings use the same reach rule with the axes swapped.
                            // Any facing outside 0 to 3 never attacks here.
                            consumed =
                                    (this.facing == 2 || this.facing == 3)
                                            && hitW > Math.abs(dx)
                                            && hitH - 5 > Math.abs(dy);
                            if (consumed) {
                                // The not-ready and attack branches mirror the vertical case, so a
                                // change to one needs the same change in the other.
                                if (!readyToAttack) {
                                    int stepAnim = getStepAnim(this.facing);
                                    setBodyAnim(this.body, stepAnim, false);
                                    consumed = true;
                                } else {
                                    closeAttackWindow();
                                    int dirMove = GameCanvas.directionOf(dx, dy);
                                    if (dirMove > -1) {
                                        this.facing = (byte) dirMove;
                                    }
                                    if (this.kind == 0) {
                                        this.canMove = false;
                                    }
                                    int attackAnim = getAttackAnim(this.facing);
                                    setBodyAnim(this.body, attackAnim, false);
                                    int animLength = this.body.sprite.getAnimDuration(attackAnim);
                                    this.cooldownSet = true;
                                    this.cooldown = (short) (animLength << this.cooldownShift);
                                    releaseTurn();
                                    setIdle(false);
                                    if (this.kind != GameCanvas.player.kind) {
                                        GameCanvas.player.setUnderAttack(true);
                                        GameCanvas.player.addAttacker(this);
                                    }
                                    if (this.body.typeId == 18) {
                                        attackPending = true;
                                        this.shotTarget = target;
                                    } else if (this.body.typeId == 14) {
                                        GameCanvas.projectiles.spawn(
                                                this,
                                                target.getBounds().x,
                                                target.getBounds().y,
                                                GameCanvas.angleOf(dx, dy),
                                                0,
                                                0,
                                                this.body.sprite
                                        );
                                    } else if (this.body.typeId == 21) {
                                        attackPending = true;
                                        this.shotTarget = target;
                                    } else if (this.body.typeId == 11) {
                                        GameCanvas.projectiles.spawn(
                                                this,
                                                target.getBounds().x,
                                                target.getBounds().y,
                                                GameCanvas.angleOf(dx, dy),
                                                0,
                                                0,
                                                this.body.sprite
                                        );
                                    } else if (this.body.typeId == 24) {
                                        GameCanvas.projectiles.spawn(
                                                this,
                                                target.getBounds().x,
                                                target.getBounds().y,
                                                GameCanvas.angleOf(dx, dy),
                                                0,
                                                0,
                                                this.body.sprite
                                        );
                                    } else if (this.body.typeId == 23) {
                                        attackPending = true;
                                        this.shotTarget = target;
                                        hasHighQuality = false;
                                        if (attackPending) {
                                            if (!hasHighQuality && this.shotTarget != null) {
                                                GameCanvas.projectiles.spawn(
                                                        this,
                                                        this.body.x,
                                                        this.getBaseY(),
                                                        GameCanvas.angleBetween(this.body, this.shotTarget.getBounds()),
                                                        5,
                                                        this.facing,
                                                        this.body.sprite
                                                );
                                                for (int offset = 1; offset < 2; ++offset) {
                                                    GameCanvas.projectiles.spawn(
                                                            this,
                                                            this.body.x,
                                                            this.getBaseY(),
                                                            offset * 45 + GameCanvas.angleBetween(this.body, this.shotTarget.getBounds()),
                                                            5,
                                                            this.facing,
                                                            this.body.sprite
                                                    );
                                                    GameCanvas.projectiles.spawn(
                                                            this,
                                                            this.body.x,
                                                            this.getBaseY(),
                                                            GameCanvas.angleBetween(this.body, this.shotTarget.getBounds()) - offset * 45,
                                                            5,
                                                            this.facing,
                                                            this.body.sprite
                                                    );
                                                }
                                            }
                                            attackPending = false;
                                        }
                                    } else if (this.body.typeId == 12) {
                                        attackPending = true;
                                        this.shotTarget = target;
                                    } else if (this.body.typeId == 10) {
                                        attackPending = true;
                                        this.shotTarget = target;
                                    }
                                    consumed = true;
                                }
                            }
                        }
                    }
                }
            }
            if (consumed) {
                return;
            }
        }

        // With an anchor, the creature jumps straight to the point when within 5, when further
        // than 64 and not on screen, or when no jump has happened for 5000 ms and the gap is over
        // 10. For example, a gap of 80 off screen snaps.
        if (chaseAnchor) {
            int dist = GameCanvas.distance(dx, dy);
            if (dist < 5 || (dist > 64 && !this.onScreen)
                    || (GameCanvas.now - this.lastMoveTime > 5000L && dist > 10)) {
                // lastMoveTime changes only on a snap, so the 5000 ms rule counts from the last
                // jump, not the last step.
                this.lastMoveTime = GameCanvas.now;
                this.posX = (short) targetX;
                this.body.x = this.posX;
                this.posY = (short) targetY;
                this.body.y = this.posY;
                int stepAnim = getStepAnim(this.facing);
                setBodyAnim(this.body, stepAnim, false);
                return;
            }
        }

        // Any other case makes one ordinary step toward the point, chosen by chooseAction.
        chooseAction(game, axis, dx, dy);
    }

    @Override
    public final void setBodyAnim(Unit body, int animId, boolean forceReset) {
        // Switching bodies disables the old one, enables the new one, rebinds and places it at
        // posX and posY. A body is never disabled on the same-body path.
        if (this.body != body) {
            this.body.disabled = true;
            body.disabled = false;
            bindBody(body);
            this.body.x = this.posX;
            this.body.y = this.posY;
        }
        this.body.setAnimation(animId, forceReset);
    }

    public final boolean tryAttack(
            GameCanvas game,
            Combatant target,
            int unusedRange,
            boolean flagResolve
    ) {
        // Kind 0 creatures in stance mode 1 never engage. Otherwise this is only the range check
        // from the forward point, so nothing is registered as engaged.
        return this.kind == 0 && DeputyGeneral.stanceMode == 1
                ? false
                : tryEngage(game, target, distanceTo(game, target, 2), 2, true);
    }

    public final boolean tryAttackAny(
            GameCanvas game,
            Combatant[] candidates,
            int unusedRange,
            boolean flagResolve
    ) {
        if (this.kind == 0 && DeputyGeneral.stanceMode == 1) {
            return false;
        }
        // Keeps the nearest valid candidate, and on equal distances the earliest index wins. Null,
        // dead, disabled and hidden entries score -1 and are skipped. An empty array returns false.
        int bestDist = -1;
        int bestIndex = -1;
        for (int i = 0; i < candidates.length; ++i) {
            int dist = distanceTo(game, candidates[i], 2);
            if (dist != -1 && (bestDist == -1 || dist < bestDist)) {
                bestIndex = i;
                bestDist = dist;
            }
        }
        if (bestIndex == -1) {
            return false;
        }
        // The nearest candidate is engaged for real here, with preCheck false, unlike the check in
        // tryAttack.
        return tryEngage(game, candidates[bestIndex], bestDist, 2, false);
    }

    @Override
    public final int getMaxHp() {
        return this.hpMax;
    }

    @Override
    public final int getAttack() {
        return this.attack;
    }

    @Override
    public final int getDefense() {
        return this.defense;
    }

    @Override
    public final int getHitRate() {
        return this.baseDefense;
    }

    @Override
    public final int getEvasion() {
        return this.evasionStat;
    }

    /**
     * Always reports one skill, and getSkillId returns skillEffect for any index.
     */
    @Override
    public final int getSkillCount() {
        return 1;
    }

    @Override
    public final void clearEffectLocks() {
        // Clears every flag that setEffectKind can set, so after this the creature moves, acts and
        // takes updates again.
        this.effectPending = false;
        this.stunned = false;
        this.aiEnabled = true;
        this.updatesEnabled = true;
    }

    public final void markSpriteHidden() {
        this.spriteHidden = true;
    }

    /**
     * hp is capped at hpMax, which acts as the maximum. There is no lower bound here.
     */
    @Override
    public final void onHpChanged(int delta) {
        this.hp += delta;
        if (this.hp >= this.hpMax) {
            this.hp = this.hpMax;
        }
    }

    @Override
    public final Unit getBounds() {
        return this.body;
    }

    @Override
    public final int getFacing() {
        return this.facing;
    }

    @Override
    public final int getY() {
        // Types 33 and 32 give 2, others give facing plus 12, following the same pattern as
        // getStepAnim and getAttackAnim.
        return this.body.typeId == 33 ? 2
                : this.body.typeId == 32 ? 2
                : this.facing + 12;
    }

    @Override
    public final int getCritMultiplier() {
        return this.critDamageStat;
    }

    @Override
    public final int getSkillId(int index) {
        return this.skillEffect;
    }

    @Override
    public final int getCritRate() {
        return this.critRateStat;
    }

    @Override
    public final int getSkillParam(int index) {
        // Kind 0 uses the active deputy's tier and every other kind uses 1. trySelfHeal feeds this
        // into its heal amount.
        return this.kind == 0 ? DeputyGeneral.getActive().tier : 1;
    }

    /**
     * Effect 26 stuns and flags an effect, 104 stops the AI, 105 stops both AI and movement, and
     * 107 stops movement only. clearEffectLocks clears all of them.
     */
    @Override
    public final void setEffectKind(int effectKind) {
        if (effectKind == 26) {
            this.effectPending = true;
            if (effectKind == 26) {
                this.stunned = true;
            }
        } else if (effectKind == 104) {
            this.aiEnabled = false;
        } else if (effectKind == 105) {
            this.aiEnabled = false;
            this.updatesEnabled = false;
        } else if (effectKind == 107) {
            this.updatesEnabled = false;
        }
    }

    public final void setAnimation(int side, int animId, boolean reset) {
        // Side 1 uses the main sprite, jitters it 2 pixels either way and raises it by half a body
        // height. Any other side uses the base sprite 1 pixel down.
        if (side == 1) {
            this.sprite = Unit.units[GameSession.mainSpriteIndex];
            this.animSet = this.sprite.sprite;
            this.drawOffsetX = (short) GameCanvas.randomInt(-2, 2);
            this.drawOffsetY = (short) (-(this.bodyHeight >> 1));
        } else {
            this.sprite = Unit.units[GameSession.baseSpriteIndex];
            this.animSet = this.sprite.sprite;
            this.drawOffsetX = 0;
            this.drawOffsetY = 1;
        }
        this.spriteHidden = false;
        // The frame state restarts only on reset or a new animId. A repeated id keeps its frame
        // even when the sprite changes.
        if (reset || this.animId != animId) {
            this.animId = (short) animId;
            this.frameStep = 0;
            this.frameIndex = (short) this.animSet.getFrameId(this.animId, 0);
            this.frameTick = 0;
            this.animFinished = false;
        }
    }

    public final void setTimer(long timeStamp) {
        // Starts the shared timestamp that isCooldownOver and trySelfHeal measure from.
        this.timerRunning = true;
        this.timeStamp = timeStamp;
    }

    public final void wander(GameCanvas game) {
        // aiMode 1 wanders at random. Modes 2, 5, 6, 7 and 9 follow waypoints, and any other mode
        // makes no move.
        switch (this.aiMode) {
            case 1:
                if (this.actionReady) {
                    // Kind 0 walks for 2 to 6 calls. Kind 1 only shows the step animation for 1 to
                    // 5 calls while staying put.
                    int mode = GameCanvas.randomInt(0, 1);
                    int steps;
                    switch (mode) {
                        case 0:
                            steps = beginStep(GameCanvas.randomInt(0, 3));
                            this.moveKind = 0;
                            break;
                        case 1:
                            steps = beginMoveSteps(GameCanvas.randomInt(0, 3));
                            this.moveKind = 1;
                            break;
                        default:
                            steps = 0;
                    }
                    this.moveSteps = steps;
                    this.actionReady = false;
                } else {
                    // A finished leg only sets actionReady, so the next leg starts on the
                    // following call.
                    if (this.moveSteps <= 0) {
                        this.actionReady = true;
                        break;
                    }
                    // Random walking moves one full speed step per call in the facing direction,
                    // while kind 1 only counts down.
                    switch (this.moveKind) {
                        case 0:
                            int step = game.computeStep(this.body, this.facing, this.body.speed);
                            GameCanvas.moveEntity(this, step);
                    }
                    --this.moveSteps;
                }
                break;
            case 2:
            case 5:
            case 6:
            case 7:
            case 9:
                // Without waypoints the creature stays idle in these modes.
                if (this.waypoints != null) {
                    if (this.actionReady) {
                        int modeVal = GameCanvas.randomInt(0, 1);
                        switch (modeVal) {
                            case 0:
                                // each route entry is a triple: direction, distance, next route
                                short route = this.routeIndex;
                                // An empty route row faces the creature up and leaves moveSteps
                                // and routeIndex unchanged.
                                int count = this.waypoints[route].length / 3;
                                short dir;
                                if (count <= 0) {
                                    dir = 0;
                                } else {
                                    int choice = GameCanvas.randomInt(0, count - 1);
                                    // The triple gives the distance in pixels and the next row, so
                                    // the route can branch and loop.
                                    this.moveSteps = this.waypoints[route][choice * 3 + 1];
                                    this.routeIndex = this.waypoints[route][choice * 3 + 2];
                                    dir = this.waypoints[route][choice * 3];
                                    switch (dir) {
                                        case 0:
                                            // Each leg moves the anchor in anchorX and anchorY, so
                                            // leashing and anchor chasing follow the patrol rather
                                            // than the spawn point.
                                            this.anchorX = (short) this.body.x;
                                            this.anchorY = (short) (this.body.y - this.moveSteps);
                                            break;
                                        case 1:
                                            this.anchorX = (short) this.body.x;
                                            this.anchorY = (short) (this.body.y + this.moveSteps);
                                            break;
                                        case 2:
                                            this.anchorX = (short) (this.body.x - this.moveSteps);
                                            this.anchorY = (short) this.body.y;
                                            break;
                                        case 3:
                                            this.anchorX = (short) (this.body.x + this.moveSteps);
                                            this.anchorY = (short) this.body.y;
                                    }
                                }
                                // The return value of beginStep is not used, because moveSteps
                                // already holds the route distance.
                                beginStep(dir);
                                this.moveKind = 0;
                                this.actionReady = false;
                                return;
                            case 1:
                                this.moveKind = 1;
                                this.moveSteps = beginMoveSteps(GameCanvas.randomInt(0, 3));
                                this.actionReady = false;
                                return;
                            default:
                                return;
                        }
                    } else {
                        if (this.moveSteps <= 0) {
                            this.actionReady = true;
                            break;
                        }
                        switch (this.moveKind) {
                            case 0:
                                // Moves at most speed per call and never past the leg's end. Speed
                                // 8 over 20 gives 8, 8, then 4. The facing is packed above the low
                                // 12 bits, the layout chooseAction masks with 4095.
                                int speed = this.body.speed;
                                if (speed > this.moveSteps) {
                                    speed = this.moveSteps;
                                }
                                this.moveSteps -= speed;
                                speed |= this.facing << 12;
                                GameCanvas.moveEntity(this, speed);
                                break;
                            case 1:
                                // In patrol modes, kind 1 ends on its next call without counting
                                // down.
                                this.actionReady = true;
                                this.moveSteps = 0;
                        }
                        break;
                    }
                }
                break;
        }
    }

    public final boolean canAct() {
        // Faction 4 never acts, whatever canMove holds.
        return this.faction == 4 ? false : this.canMove;
    }

    public final int getAttackPower() {
        return this.attackPower;
    }

    public final int getFrameSpeed() {
        return this.body.speed;
    }

    public final void restoreCooldown() {
        // Right after an attack the first call only clears the flag, so the attack's cooldown
        // stays. Any other call reloads baseCooldown.
        if (this.cooldownSet) {
            this.cooldownSet = false;
        } else {
            this.cooldown = this.baseCooldown;
        }
    }

    public final void saveCooldown() {
        this.baseCooldown = this.defaultCooldown;
    }

    public final void tickCooldown() {
        // Any negative cooldown is lifted back to 0.
        if (this.cooldown > 0) {
            --this.cooldown;
        } else {
            this.cooldown = 0;
        }
    }

    public final void applyBoxes() {
        // Needs setHitBox first. For example, top -30 and bottom 0 give bodyHeight 30.
        this.body.hitLeft = this.boxLeft;
        this.body.hitTop = this.boxTop;
        this.body.hitRight = this.boxRight;
        this.body.hitBottom = this.boxBottom;
        this.bodyHeight = this.boxBottom - this.boxTop;
    }

    public final void snapToTarget() {
        // Jumps straight to the current anchor, which a patrol leg may have moved away from the
        // spawn point.
        this.body.x = this.posX = this.anchorX;
        this.body.y = this.posY = this.anchorY;
    }

    public final void resetState() {
        this.timerRunning = false;
        this.cooldown = 0;
        // Also resets the static turn count shared by every creature.
        turnCounter = 0;
        this.body.x = this.posX = this.spawnX;
        this.body.y = this.posY = this.spawnY;
    }

    public final boolean isTimerRunning() {
        return this.timerRunning;
    }

    public final long getCooldownDuration() {
        return this.cooldownDuration;
    }

    public final int getHeightOffset() {
        // Types 33 and 32 give 4, and others give 16.
        return this.body.typeId == 33 ? 4
                : this.body.typeId == 32 ? 4
                : 16;
    }

    public final void advanceFrame() {
        // Each call is one tick. For example, three frames of two ticks each wrap after six calls.
        ++this.frameTick;
        if (this.frameTick >= this.animSet.getFrameDuration(this.animId, this.frameStep)) {
            ++this.frameStep;
            // Past the last frame, animFinished is set and the animation either wraps to frame 0
            // or stays on its last frame.
            if (this.frameStep >= this.animSet.getAnimLength(this.animId)) {
                this.animFinished = true;
                if (this.loopAnim) {
                    this.frameStep = 0;
                } else {
                    --this.frameStep;
                }
            }
            this.frameIndex = (short) this.animSet.getFrameId(this.animId, this.frameStep);
            this.frameTick = 0;
        }
    }

    public final void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public final void setAttackPower(int attackPower) {
        this.attackPower = (short) attackPower;
    }

    public final void setFrameSpeedMax(int value) {
        // Sets both baseSpeed and the current speed to 4 for any value.
        this.baseSpeed = 4;
        this.body.speed = 4;
    }

    public final void setCooldown(int cooldown) {
        this.cooldown = (short) cooldown;
    }

    public final void setSavedCooldown(int value) {
        this.baseCooldown = (short) value;
    }

    public final void setAggroRange(int aggroRange) {
        this.aggroRange = (short) aggroRange;
    }

    @Override
    public final void onDeath() {
        // A creature stunned when it dies gets yOffset -100. Otherwise yOffset stays as it was.
        if (this.stunned) {
            this.yOffset = -100;
        }
    }

    public final void setLeashRange(int leashRange) {
        this.leashRange = (short) leashRange;
    }

    public final void setMoveMode(int value) {
        this.moveMode = (byte) value;
    }

    public final void setAiMode(int value) {
        this.aiMode = (byte) value;
    }

    public final void setStateValue(int value) {
        this.stateValue = (short) value;
    }

    public final void setYOffset(int value) {
        this.yOffset = (short) value;
    }

    public final void setMaxRange(int maxRange) {
        this.maxRange = maxRange;
    }

    public final void setCooldownScale(int scale) {
        // For example, scale 20 gives 6000 ms.
        this.cooldownDuration = scale * 300;
    }

    public final int getStepAnim(int dir) {
        // Types 33 and 32 give 0. trySelfHeal asks for direction 5, which gives 9 on other types,
        // the same index as getAttackAnim(1).
        return this.body.typeId == 33 ? 0
                : this.body.typeId == 32 ? 0
                : dir + 4;
    }

    public final int getAttackAnim(int dir) {
        return this.body.typeId == 33 ? 1
                : this.body.typeId == 32 ? 1
                : dir + 8;
    }

    public final void setAmmo(int ammo) {
        this.ammo = (short) ammo;
    }

    public final void setCharges(int charges) {
        this.charges = (short) charges;
    }

    public final int beginMoveSteps(int dir) {
        int steps;
        // Stance 4 returns 0 without turning, so the leg ends on the next call.
        if (this.stance == 4) {
            steps = 0;
        } else {
            steps = GameCanvas.randomInt(1, 5);
            this.facing = (byte) dir;
            switch (dir) {
                case 0:
                    setBodyAnim(this.body, getStepAnim(0), false);
                    break;
                case 1:
                    setBodyAnim(this.body, getStepAnim(1), false);
                    break;
                case 2:
                    setBodyAnim(this.body, getStepAnim(2), false);
                    break;
                case 3:
                    setBodyAnim(this.body, getStepAnim(3), false);
            }
        }
        return steps;
    }

    public final void setHitBox(int hitLeft, int hitTop, int hitRight, int hitBottom) {
        // Only stored here; applyBoxes is what puts the box onto the body.
        this.boxLeft = (short) hitLeft;
        this.boxTop = (short) hitTop;
        this.boxRight = (short) hitRight;
        this.boxBottom = (short) hitBottom;
    }

    public final void setAnimationFromCode(int code, boolean reset) {
        this.animSet = SpriteSheet.blocks[16];
        this.drawOffsetX = 0;
        this.drawOffsetY = 0;
        // The code splits into a type (thousands) and a variant (the rest). For example, 4007
        // gives type 4, variant 7 and animation 1, and 1 gives type 0, variant 1 and animation 4.
        int type = code / 1000;
        int variant = code % 1000;
        // In Java, -1 / 1000 is 0, so code -1 is mapped to type -1 here and ends up at animation
        // 2.
        if (code == -1) {
            type = -1;
        }
        int animId;
        if (type != 0) {
            if (type == 1) {
                animId = 5;
            } else if (type == 2) {
                animId = 6;
            } else if (type == 3) {
                animId = 7;
            } else if (type == 4) {
                animId = variant < 6 ? 0 : 1;
            } else {
                animId = 2;
            }
        } else if (variant == 0) {
            animId = 3;
        } else if (variant == 1) {
            animId = 4;
        } else {
            // A type 0 variant other than 0 or 1 returns here, yet animSet and the draw offsets
            // have already been replaced above.
            return;
        }
        this.spriteHidden = false;
        this.animId = (short) animId;
        this.frameStep = 0;
        this.frameIndex = (short) this.animSet.getFrameId(this.animId, 0);
        this.frameTick = 0;
        this.animFinished = false;
    }

    public final boolean trySelfHeal() {
        // Only a creature with skill effect 111 can heal, and only below the threshold and when
        // more than 10000 ms have passed since the shared timestamp.
        if (this.skillEffect == 111) {
            // The threshold is 80% of hpMax: (hpMax * 16) * 5 / 100, so hpMax 100 gives 80.
            int threshold = (this.hpMax << 4) * 5 / 100;
            if (this.hp < threshold && GameCanvas.now - this.timeStamp > 10000L) {
                this.timeStamp = GameCanvas.now;
                // Heals (tier * 4 + 6)% of hpMax; tier 1 on hpMax 100 heals 10. For kinds other
                // than 0 the parameter is 1.
                int amount = (((getSkillParam(0) << 2) + 6) * this.hpMax) / 100;
                // A negative amount makes takeDamage heal.
                takeDamage(-amount);
                addDamageNumber(-2, -(this.bodyHeight >> 1));
                // Shows overlay animation 12 from the base sprite, restarted, over the body's
                // restarted step animation.
                setAnimation(0, 12, true);
                setBodyAnim(this.body, getStepAnim(5), true);
                // The cooldown is twice the length of body animation 5, which is not the step
                // animation played just above.
                this.cooldown = (short) (this.body.sprite.getAnimDuration(5) << 1);
                return true;
            }
        }
        return false;
    }

    public final void openBlinkWindow() {
        // Does nothing while the body is visible. While it is hidden, at most one hit is used per
        // 1000 ms, so hitsLeft 3 releases the linked unit on the third such call.
        if (this.body.hidden) {
            long now = GameCanvas.now;
            if (now - this.lastBlinkTime > 1000L) {
                this.lastBlinkTime = now;
                --this.hitsLeft;
                if (this.hitsLeft <= 0) {
                    // The unit released is the one at linkedIndex, not necessarily this body.
                    GameCanvas.releaseUnit(this.body.linkedIndex);
                }
            }
        }
    }

    public final void clearFlags() {
        // Makes the body visible again, so paintCreature goes back to normal drawing.
        this.body.hidden = false;
    }

    public final void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public final void release() {
        clearFlags();
        // After this every method that reads body fails, so release must come last.
        this.body = null;
        this.effectTimers = null;
        this.effectTable = null;
        this.sprite = null;
        this.animSet = null;
        this.lockedTarget = null;
    }

    public final void paintCreature(Graphics g, int cameraX, int cameraY) {
        // A hidden body in play state shows only the blink overlay: no hp bar, no badge and no
        // delayed shots.
        if (this.body.hidden && GameCanvas.gameState == GameCanvas.STATE_PLAY) {
            paintBlink(g, cameraX, cameraY);
        } else {
            // Set on every normal paint, including while dead. Anchor chasing reads it to decide
            // whether a far creature may snap.
            this.onScreen = true;
            if (!this.isDead) {
                int dx = 0 - cameraX;
                int dy = 0 - cameraY;
                if (GameCanvas.gameState == GameCanvas.STATE_PLAY) {
                    // The bar fill scales hp to the 20 inner pixels; for example, hp 50 of hpMax
                    // 100 fills 10. hpMax must be non-zero.
                    int hpW = 22;
                    int hpH = 4;
                    int hpX = this.body.x + dx - (hpW >> 1);
                    int hpY = this.body.y + dy;
                    // The hp bar is drawn only while body.invincible is set and only in play
                    // state.
                    if (this.body.invincible) {
                        SpriteSheet.setClipRect(g, hpX, hpY, hpW, hpH);
                        g.setColor(0);
                        g.drawRect(hpX, hpY, hpW - 1, hpH - 1);
                        if (!this.isDead) {
                            // Kind 0 gets the first color, stance or faction 4 the second, and
                            // everything else the third. Only kind 1 draws status icons.
                            if (this.kind == 0) {
                                g.setColor(5492991);
                            } else {
                                if (this.stance == 4 || this.faction == 4) {
                                    g.setColor(16711680);
                                } else {
                                    g.setColor(1832275);
                                }
                            }
                            g.fillRect(hpX + 1, hpY + 1, (this.hp * (hpW - 2)) / this.hpMax, hpH - 2);
                            if (this.kind == 1) {
                                drawStatusIcons(g, dx, dy);
                            }
                        }
                    }
                }
                if (getBadgeFrame() >= 0 && this.faction == 4 && !this.body.disabled) {
                    // The stored value is one above the icon index. Raw 10 maps to icon 5, and raw
                    // 0 becomes 9, which is not drawn.
                    int frame = getBadgeFrame() - 1;
                    int bx = this.body.x - cameraX;
                    int by = this.body.y - cameraY - this.bodyHeight - 2;
                    if (frame == 9) {
                        frame = 5;
                    } else if (frame == -1) {
                        frame = 9;
                    }
                    if (frame != 9) {
                        GameCanvas.getBadgeIcons().drawIcon(g, frame, bx, by);
                    }
                }
            }
            // The overlay is drawn above the bar and badge but without advancing its frame, which
            // happens only in paintBlink.
            if (this.sprite != null && !this.spriteHidden) {
                drawSprite(g, cameraX, cameraY);
            }
            // Pending shots leave once the body animation is past frame 1. Each creature keeps
            // its own attackPending.
            if (this.body.typeId == 18) {
                if (attackPending && this.body.frameIndex > 1 && this.shotTarget != null) {
                    attackPending = false;
                    GameCanvas.projectiles.spawn(
                            this,
                            this.body.x,
                            this.getBaseY(),
                            GameCanvas.angleBetween(this.body, this.shotTarget.getBounds()),
                            5,
                            this.facing,
                            GameCanvas.getProjectileSheet()
                    );
                }
            } else if (this.body.typeId == 21) {
                if (attackPending && this.body.frameIndex > 1 && this.shotTarget != null) {
                    attackPending = false;
                    GameCanvas.projectiles.spawn(
                            this,
                            this.body.x,
                            this.getBaseY(),
                            GameCanvas.angleBetween(this.body, this.shotTarget.getBounds()),
                            5,
                            this.facing,
                            this.body.sprite
                    );
                }
            } else if (this.body.typeId == 12) {
                if (attackPending && this.body.frameIndex > 1 && this.shotTarget != null) {
                    attackPending = false;
                    GameCanvas.projectiles.spawn(
                            this,
                            this.body.x,
                            this.getBaseY(),
                            GameCanvas.angleBetween(this.body, this.shotTarget.getBounds()),
                            5,
                            this.facing,
                            this.body.sprite
                    );
                }
            } else if (this.body.typeId == 10 && attackPending
                    && this.body.frameIndex > 1 && this.shotTarget != null) {
                attackPending = false;
                GameCanvas.projectiles.spawn(
                        this,
                        this.body.x,
                        this.getBaseY(),
                        GameCanvas.angleBetween(this.body, this.shotTarget.getBounds()),
                        5,
                        this.facing,
                        this.body.sprite
                );
            }
        }
    }

    public final void setIdle(boolean idle) {
        // Returning to idle also drops lockedTarget.
        this.idle = idle;
        if (idle) {
            this.lockedTarget = null;
        }
    }

    public final boolean isCooldownOver(long currentTime) {
        // The comparison is strict, so a gap exactly equal to cooldownDuration is not yet over.
        return currentTime - this.timeStamp > this.cooldownDuration;
    }

    @Override
    public final int getHeight() {
        return this.bodyHeight;
    }

    public final void setActionInterval(long actionInterval) {
        this.actionInterval = actionInterval;
    }

    public final void paintBlink(Graphics g, int cameraX, int cameraY) {
        // Above 5 hits left the overlay is drawn every frame.
        if (this.hitsLeft > 5) {
            drawSprite(g, cameraX, cameraY);
        } else {
            // Each cycle starts one tick shorter than the last, down to a period of 2, so the
            // flicker speeds up.
            if (this.blinkTimer > 0) {
                --this.blinkTimer;
            } else {
                --this.blinkPeriod;
                if (this.blinkPeriod < 2) {
                    this.blinkPeriod = 2;
                }
                this.blinkTimer = this.blinkPeriod;
            }
            // The overlay shows in the upper half of the cycle. With period 6, timer values 6, 5
            // and 4 draw and 3 through 0 do not.
            if (this.blinkTimer > this.blinkPeriod / 2) {
                drawSprite(g, cameraX, cameraY);
            }
        }
        // The overlay frame advances even on ticks where nothing is drawn.
        advanceFrame();
    }

    public final boolean tryAct(long now) {
        // Strict and measured from the last true result. With the default 1500 ms, a last action
        // at 1000 allows 2600 but not 2500.
        if (now - this.lastActionTime > this.actionInterval) {
            this.lastActionTime = now;
            return true;
        }
        return false;
    }

    @Override
    public final void setPosition(int x, int y) {
        // Moves the spawn, the anchor and the body to the same point.
        setSpawnPosition(x, y);
        this.body.x = x;
        this.body.y = y;
    }

    @Override
    public final void slowBy(int amount) {
        // Lowers speed by amount from baseSpeed, not below 0. onEffectEnd restores baseSpeed.
        if (amount < this.baseSpeed) {
            this.body.speed = (byte) (this.baseSpeed - amount);
        } else {
            this.body.speed = 0;
        }
    }


    /** Level times 2, or times 3 for bosses; written by DeputyGeneral.applyLevelStats. */
    public int killReward;

    /** Called on the deputy when DeputyGeneral.toggleStanceMode switches back to attack mode. */
    public final void resumeAttack() {
    }
}
