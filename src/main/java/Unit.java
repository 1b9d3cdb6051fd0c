/*
 * Loads the units of one stage from the resource "/sc.hy" into static arrays, then animates, culls
 * and draws them each frame. loadStage seeks to the stage, reads a flags byte and a timestamp, and
 * loadUnits builds every Unit from its record. It also sets the GameSession sprite indices and
 * collects the triggers into interactiveIndices. linkSprites must run after loading, because
 * paint, advanceFrame and setAnimation all read sprite. Each frame, updateUnits steps animations,
 * update decides onScreen, and paint draws the unit with its linked creature and marker.
 * releaseAll resets the shared statics for the next stage.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;

public final class Unit extends RenderableEntity {
    public static Unit[] unitList;
    public static long stageTimestamp;
    /**
     * Number of valid entries in interactiveIndices, which holds the units[] positions of units
     * whose trigger bit is set.
     */
    public static short interactiveCount;
    public static short[] interactiveIndices;
    public static byte stageFlags;
    /**
     * Stored record count plus GameSession.selectedMode extra slots, as set by loadUnits.
     */
    public static short unitTotal;
    public static Unit[] units;
    /**
     * Layer argument shared by drawSprite and paintOverlay for every unit.
     */
    public static int drawLayer = 1;
    public short hitLeft;
    public short hitTop;
    public short hitRight;
    public short hitBottom;
    public short index;
    public short typeId;
    public Combatant combatant;
    /**
     * Parameter block from the record. params[0] selects the behaviour checked at load (1000, 40,
     * 2, 17, 6), and later entries are its arguments.
     */
    public short[] params;
    public short kind;
    public byte[][] frameData;
    public int[] frameValues;
    public long spawnTick;
    public int x;
    public int y;
    public boolean onScreen;
    public short animState;
    public short frameIndex;
    public short frameValue;
    private short frameTicks;
    public boolean flipX;
    public boolean flipY;
    public boolean fixed;
    public boolean passive;
    public boolean visibleFlag;
    public boolean disabled;
    public boolean invincible;
    private boolean trigger;
    public byte layer2;
    public SpriteSheet sprite;
    public boolean animDone;
    public byte speed = 4;
    /**
     * Index into GameCanvas.creatures of a creature drawn and animated with this unit; negative
     * means none.
     */
    public short linkedIndex = -1;
    public boolean hidden = false;
    /**
     * Non-negative while the shared marker unit should be drawn over this unit; paint resets it to
     * -1 when the marker animation ends.
     */
    public short targetIndex = -1;
    public boolean pendingFlag = false;
    /**
     * Timer mode read by advanceFrame: -1 means none, -2 disables the unit at the end of its
     * animation, and a positive value is a lifetime compared against GameCanvas.now - spawnTick.
     */
    public long timerTick = -1L;
    public byte colorIndex = 0;
    public boolean looping = true;

    /**
     * Each record holds int typeId, int kind, short animState, short flags, six shorts for
     * position and hit box, and an int byte count followed by that many bytes read as shorts.
     * Trigger units then get their disabled state adjusted from player progress and flags.
     */
    private static void loadUnits(DataInputStream dataInputStream) throws IOException {
        int byteCount;
        int k;
        short storedCount = GameCanvas.readShort(dataInputStream);
        Unit.unitTotal = storedCount;
        // Example: 30 stored records with selectedMode 1 give 31 slots, and slot 30 gets
        // initDefaults. With selectedMode 0 no slot gets the default unit.
        Unit.units = new Unit[Unit.unitTotal += GameSession.selectedMode];
        Unit.unitList = new Unit[Unit.unitTotal];
        GameCanvas.unitSlots = new short[Unit.unitTotal];
        // Positions at and after unitTotal are left for sprites added later; updateUnits walks up
        // to spriteCapacity.
        GameSession.spriteStartIndex = Unit.unitTotal;
        GameSession.spriteCursor = Unit.unitTotal;
        GameSession.spriteCapacity = Unit.unitTotal;
        short[] triggerList = new short[Unit.unitTotal];
        Unit.interactiveCount = 0;
        int i = 0;
        while (i < Unit.unitTotal) {
            Unit unit = new Unit();
            Unit.units[i] = unit;
            unit.index = (short)i;
            // the slot right after the stored units takes the default unit
            if (i == storedCount) {
                unit.initDefaults();
            } else {
                unit.typeId = (short)GameCanvas.readInt(dataInputStream);
                unit.kind = (short)GameCanvas.readInt(dataInputStream);
                unit.animState = GameCanvas.readShort(dataInputStream);
                if (unit.kind == 43) {
                    GameSession.baseSpriteIndex = unit.index;
                }
                if (unit.typeId == 39) {
                    GameSession.mainSpriteIndex = unit.index;
                }
                // Flag bits, from lowest to highest: flipX, flipY, passive, fixed, visibleFlag,
                // disabled, invincible, trigger.
                short flags = GameCanvas.readShort(dataInputStream);
                unit.flipX = (flags & 1) != 0;
                unit.flipY = (flags & 2) != 0;
                unit.passive = (flags & 4) != 0;
                unit.fixed = (flags & 8) != 0;
                unit.visibleFlag = (flags & 0x10) != 0;
                unit.disabled = (flags & 0x20) != 0;
                unit.invincible = (flags & 0x40) != 0;
                unit.trigger = (flags & 0x80) != 0;
                unit.layer2 = 3;
                unit.x = GameCanvas.readShort(dataInputStream);
                unit.y = GameCanvas.readShort(dataInputStream);
                unit.hitLeft = GameCanvas.readShort(dataInputStream);
                unit.hitTop = GameCanvas.readShort(dataInputStream);
                unit.hitRight = GameCanvas.readShort(dataInputStream);
                unit.hitBottom = GameCanvas.readShort(dataInputStream);
                byteCount = GameCanvas.readInt(dataInputStream);
                if (byteCount > 0) {
                    // The count is in bytes and each parameter is two bytes.
                    k = byteCount >> 1;
                    unit.params = new short[k];
                    for (int j = 0; j < k; ++j) {
                        unit.params[j] = GameCanvas.readShort(dataInputStream);
                    }
                } else {
                    dataInputStream.skip(byteCount);
                }
            }
            // Only the first unit can set the stage marker, taking its value from params[1].
            if (i == 0 && unit.params != null && unit.params[0] == 1000) {
                GameCanvas.stageMarkerSet = true;
                GameCanvas.stageMarkerValue = unit.params[1];
            }
            if (unit.trigger) {
                // An item completion listed in params[1] enables the unit. A params[2] item whose
                // ItemData.itemIds entry is -1 then disables it, and because that check runs
                // second it wins.
                if (unit.params != null && unit.params[0] == 40) {
                    if (unit.params[1] > -1 && GameCanvas.player.findCompletedIndex(GameSession.getItemIdOffset(unit.params[1])) > -1) {
                        unit.disabled = false;
                    }
                    if (unit.params[2] > -1 && ItemData.itemIds[unit.params[2]] == -1) {
                        unit.disabled = true;
                    }
                }
                // Disabled if any flag whose id equals params[3] is set.
                if (unit.params != null && unit.params[0] == 2) {
                    for (k = 0; k < GameCanvas.flagIds.length; ++k) {
                        if (GameCanvas.flagIds[k] != unit.params[3] || !GameCanvas.flagStates[k]) continue;
                        unit.disabled = true;
                    }
                }
                // Type 17 moves to layer 2. Type 6 flips its stored disabled bit once the item in
                // params[6] is completed.
                if (unit.params != null && unit.params[0] == 17) {
                    unit.layer = 2;
                } else if (unit.params != null && unit.params[0] == 6 && unit.params[6] > -1 && GameCanvas.player.findCompletedIndex(GameSession.getItemIdOffset(unit.params[6])) > -1) {
                    unit.disabled = !unit.disabled;
                }
                triggerList[Unit.interactiveCount] = (short)i;
                ++Unit.interactiveCount;
            }
            ++i;
        }
        // Trims the scratch list to the exact number of triggers.
        Unit.interactiveIndices = new short[Unit.interactiveCount];
        System.arraycopy(triggerList, 0, Unit.interactiveIndices, 0, Unit.interactiveCount);
    }

    public static void loadStage(int stage) {
        try {
            DataInputStream dataInputStream = new DataInputStream(MIDletBridge.getResourceAsStream("/sc.hy".getClass(), "/sc.hy"));
            GameCanvas.seekStage(dataInputStream, stage);
            Unit.stageFlags = GameCanvas.readByte(dataInputStream);
            Unit.stageTimestamp = GameCanvas.readLong(dataInputStream);
            Unit.loadUnits(dataInputStream);
            dataInputStream.close();
        }
        catch (Exception exception) {
            // a missing or broken stage file is ignored
        }
    }

    /**
     * Skips empty slots, units on layer 5 and disabled units. A linked creature whose visible
     * animation has finished gets its sprite hidden here.
     */
    public static void updateUnits() {
        if (GameCanvas.canAnimate()) {
            for (int i = 0; i < GameSession.spriteCapacity; ++i) {
                Unit unit = Unit.units[i];
                if (unit == null || unit.layer == 5 || unit.disabled) continue;
                unit.advanceFrame();
                if (unit.linkedIndex < 0) continue;
                Creature creature = GameCanvas.creatures[unit.linkedIndex];
                if (creature.sprite == null || creature.spriteHidden) continue;
                if (GameCanvas.canAnimate()) {
                    creature.advanceFrame();
                }
                if (!creature.animFinished) continue;
                creature.markSpriteHidden();
            }
        }
    }

    /**
     * kind indexes SpriteSheet.blocks, so those blocks must be loaded first. Only the first
     * unitTotal slots are linked.
     */
    public static void linkSprites() {
        for (int i = 0; i < Unit.unitTotal; ++i) {
            Unit.units[i].sprite = SpriteSheet.blocks[Unit.units[i].kind];
        }
    }

    /**
     * Clears the unit arrays and the GameSession and GameCanvas indices that loadUnits set.
     */
    public static void releaseAll() {
        Unit.unitTotal = 0;
        Unit.units = null;
        Unit.unitList = null;
        Unit.interactiveCount = 0;
        Unit.interactiveIndices = null;
        GameSession.baseSpriteIndex = 0;
        GameSession.spriteStartIndex = 0;
        GameSession.spriteCursor = 0;
        GameSession.spriteCapacity = 0;
        GameSession.mainSpriteIndex = 0;
        GameCanvas.unitSlots = null;
        GameCanvas.unitSlotCount = 0;
    }

    /**
     * Draws the given frame with the shared drawLayer and colour index 0.
     */
    public final void drawSprite(Graphics graphics, int drawX, int drawY, boolean flipH, boolean flipV, int frame, int extra) {
        this.sprite.drawFrameWithImages(true, drawLayer, graphics, drawX, drawY, flipH, flipV, frame, 0, false);
    }

    /**
     * Draw order: the unit itself unless hidden, then the player's session if the player's bounds
     * equal this unit, then the linked creature, then the marker. The marker sits 3 px right of x
     * at y + hitTop, and its animation advances here instead of in updateUnits.
     */
    @Override
    public final void paint(Graphics graphics, int viewX, int viewY) {
        int markerY;
        int markerX;
        if (!this.hidden) {
            this.paintOverlay(graphics, viewX, viewY);
        }
        if (GameCanvas.player != null && this.equals(GameCanvas.player.getBounds())) {
            GameCanvas.player.paintSession(graphics, viewX, viewY);
        }
        if (this.linkedIndex >= 0) {
            Creature creature = GameCanvas.creatures[this.linkedIndex];
            creature.paintCreature(graphics, viewX, viewY);
            // Blink is added only while the creature's own unit is hidden and the game is in play.
            if (creature.getBounds().hidden && GameCanvas.gameState == GameCanvas.STATE_PLAY) {
                creature.paintBlink(graphics, viewX, viewY);
            }
        }
        if (this.targetIndex >= 0) {
            Unit unit = GameCanvas.markerUnit;
            SpriteSheet spriteSheet = unit.sprite;
            markerX = this.x - viewX + 3;
            markerY = this.y - viewY;
            spriteSheet.drawFrameWithImages(true, -1, graphics, markerX, markerY + this.hitTop, unit.flipX, unit.flipY, unit.frameValue, 0, true);
            if (GameCanvas.canAnimate() && GameCanvas.isMarkerFrame()) {
                unit.advanceFrame();
            }
            // When the marker finishes, this unit drops it and GameCanvas is told.
            if (unit.animDone) {
                this.targetIndex = (short)-1;
                GameCanvas.onMarkerDone();
            }
        }
    }

    /**
     * Looks ahead in the current animation. With length 4 and frameIndex 2, offset 1 returns frame
     * id 3, while offset 3 reaches 5, which is past the end, so the current frameValue comes back.
     */
    public final int frameAt(int offset) {
        return this.frameIndex + offset < this.sprite.getAnimLength(this.animState) ? this.sprite.getFrameId(this.animState, this.frameIndex + offset) : this.frameValue;
    }

    /**
     * Counts calls per frame and steps the frame once the count reaches the frame's duration. At
     * the end it wraps to 0 when looping, or otherwise holds the last frame. animDone stays true
     * until setAnimation clears it.
     */
    public final void advanceFrame() {
        this.frameTicks = (short)(this.frameTicks + 1);
        if (this.frameTicks >= this.sprite.getFrameDuration(this.animState, this.frameIndex)) {
            this.pendingFlag = false;
            this.frameIndex = (short)(this.frameIndex + 1);
            if (this.frameIndex >= this.sprite.getAnimLength(this.animState)) {
                this.animDone = true;
                this.frameIndex = this.looping ? (byte)0 : (short)(this.frameIndex - 1);
                // A -2 timer disables the unit the first time its animation ends.
                if (this.timerTick == -2L) {
                    this.disabled = true;
                    this.timerTick = (short)-1;
                }
            }
            this.frameValue = (short)this.sprite.getFrameId(this.animState, this.frameIndex);
            this.frameTicks = (byte)0;
            // a timed unit stops looping and disables itself once its time has passed
            if (this.timerTick > 0L && this.timerTick < GameCanvas.now - this.spawnTick) {
                this.looping = false;
                this.timerTick = -1L;
                this.disabled = true;
            }
        }
    }

    @Override
    public final void paintOverlay(Graphics graphics, int viewX, int viewY) {
        // Converts world position to screen position by subtracting the view origin.
        this.sprite.drawFrameWithImages(true, drawLayer, graphics, this.x - viewX, this.y - viewY, this.flipX, this.flipY, this.frameValue, this.colorIndex, true);
    }

    /**
     * Fills the extra slot: the active deputy's ids or 0, animation 5, and a disabled, invincible,
     * non-trigger unit. Its hit box spans -8 to 8 horizontally and -32 to -8 vertically from its
     * origin.
     */
    public final void initDefaults() {
        if (DeputyGeneral.getActive() != null) {
            this.typeId = (short)DeputyGeneral.getActive().baseId;
            this.kind = (short)DeputyGeneral.getActive().spriteId;
        } else {
            this.typeId = 0;
            this.kind = 0;
        }
        this.animState = 5;
        this.flipX = false;
        this.flipY = false;
        this.passive = true;
        this.fixed = false;
        this.visibleFlag = true;
        this.disabled = true;
        this.invincible = true;
        this.trigger = false;
        this.layer2 = 3;
        this.x = 0;
        this.y = 0;
        this.hitLeft = (short)-8;
        this.hitTop = (short)-32;
        this.hitRight = 8;
        this.hitBottom = (short)-8;
    }

    /**
     * Restarts from frame 0 only when the animation changes or force is set, so repeated calls
     * with the same value keep the animation running.
     */
    public final void setAnimation(int anim, boolean force) {
        if (force || this.animState != anim) {
            this.animState = (short)anim;
            this.frameIndex = (short)0;
            this.frameValue = (short)this.sprite.getFrameId(this.animState, this.frameIndex);
            this.frameTicks = (short)0;
            this.animDone = false;
        }
    }

    /**
     * Copies the sprite, flags, layer, position and hit box. typeId, animState, flips and params
     * keep their own values.
     */
    public final void copyFrom(Unit other) {
        this.sprite = other.sprite;
        this.kind = other.kind;
        this.passive = other.passive;
        this.fixed = other.fixed;
        this.visibleFlag = other.visibleFlag;
        this.disabled = other.disabled;
        this.invincible = other.invincible;
        this.trigger = other.trigger;
        this.layer = other.layer;
        this.x = other.x;
        this.y = other.y;
        this.hitLeft = other.hitLeft;
        this.hitTop = other.hitTop;
        this.hitRight = other.hitRight;
        this.hitBottom = other.hitBottom;
    }

    /**
     * A disabled unit counts only when hidden is set, and the edges are inclusive. Example: with x
     * 100, hitRight 8 and viewX 110, the right edge is 108, which is less than 110, so the unit is
     * off screen.
     */
    @Override
    public final void update(int viewX, int viewY) {
        // visible when its hit box overlaps the 240x320 view
        this.onScreen = (!this.disabled || this.hidden) && this.x + this.hitRight >= viewX && this.x + this.hitLeft <= viewX + GameCanvas.SCREEN_WIDTH && this.y + this.hitBottom >= viewY && this.y + this.hitTop <= viewY + GameCanvas.SCREEN_HEIGHT;
    }

    /**
     * A trigger without visibleFlag is forced to onScreen true.
     */
    @Override
    public final void deactivate() {
        if (this.trigger && !this.visibleFlag) {
            this.onScreen = true;
        }
    }

    /**
     * y serves as the sort depth.
     */
    @Override
    public final int getDepth() {
        return this.y;
    }

    @Override
    public final boolean isVisible() {
        return this.onScreen;
    }

    /**
     * visibleFlag decides whether this unit sorts ascending.
     */
    @Override
    public final boolean sortsAscending() {
        return this.visibleFlag;
    }

    /** Set while a script walks this unit toward frameValues[0], frameValues[1]. */
    public boolean moving;
}
