import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The main canvas: owns the game loop, the key state, the clock and the shared helpers that the
 * other classes call statically.
 */
public class GameCanvas extends Canvas implements Runnable
{
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    /** Milliseconds per frame. */
    public static final int FRAME_TIME = 60;

    private static GameCanvas instance;
    private static final Random rng = new Random();

    /** Time of the current frame, in milliseconds. */
    public static long now;
    public static int frameCount;
    public static boolean running;

    /** The player; party[0] is the player, party[1] the fielded deputy general. */
    public static GameSession player;
    public static Combatant[] party;
    /** The creatures of the current stage. */
    public static Creature[] creatures;
    /** The screen state: STATE_TITLE, STATE_LOGO, STATE_PLAY or STATE_SCRIPT. */
    public static int gameState;
    /** The one DialogBox that draws panels, text and the HUD. */
    public static DialogBox panelRenderer;

    /** Keys down now, keys pressed since the last frame, and presses not yet handed to a frame. */
    private static int keysHeld;
    private static int keysPressed;
    private static int pendingPresses;

    public GameCanvas()
    {
        instance = this;
        setFullScreenMode(true);
        now = System.currentTimeMillis();
    }

    public static GameCanvas getInstance()
    {
        return instance;
    }

    /** Screen states (gameState): 0 title, 1 logo splash, 4 play, 9 a script or battle holds play. */
    public static final int STATE_TITLE = 0;
    public static final int STATE_LOGO = 1;
    public static final int STATE_PLAY = 4;
    public static final int STATE_SCRIPT = 9;
    /** Milliseconds each start-up logo stays up. */
    public static final int LOGO_TIME = 1500;

    /** The script machine; one thread (0) runs the current stage's script. */
    public VirtualMachine vm;
    /** The stage that is loaded, and the camera's view origin in world pixels. */
    public static int stage;
    public static int cameraX;
    public static int cameraY;
    /** Where the camera is headed. */
    public static int cameraTargetX;
    public static int cameraTargetY;
    /** Size of the loaded stage in pixels, and of each stage as /map.hy gives them. */
    public static int stageWidth;
    public static int stageHeight;
    public static int[] stageWidths;
    public static int[] stageHeights;
    /** Each stage's room on the area map, and each area map's name. */
    private static int[] stageRooms;
    private static String[] mapNames;
    /** Set while a script function runs, its waits resumed each frame; no other event starts then. */
    public static boolean scriptRunning;
    /** Title menu row: 0 new game, 1 continue. */
    private int titleRow;
    private long logoStart;
    private Image logoImage;

    /** Start-up: reads the configuration and the shared data, then runs the loop. */
    public void run()
    {
        running = true;
        SmsShopMenu.loadSmsConfig();
        SmsShopMenu.prepareSmsData();
        panelRenderer = new DialogBox(this);
        panelRenderer.loadGlyphData();
        panelRenderer.loadImageData();
        digitImages[0] = loadImage("/num_s.png");
        digitImages[1] = loadImage("/num_l.png");
        digitImages[4] = loadImage("/num_h.png");
        EffectQueue.init();
        projectiles = new SparkEmitter();
        vm = new VirtualMachine(this);
        vm.init();
        vm.registerHandlers();
        loadMap();
        loadPurchases();
        popupImages[0] = loadImage("/miss.png");
        popupImages[1] = loadImage("/absorb.png");
        ItemData.load("/it.hy");
        ItemData.initItemIds();
        creatures = new Creature[0];
        gameState = STATE_LOGO;
        logoIndex = 0;
        showLogo();
        new Thread(new GameLoopRunner(this)).start();
    }

    /**
     * /map.hy (shorts and UTF strings): the tile size; the stage count, then each stage's width,
     * height and room; the area maps, each a name, its origin (row * 10 + column) and size
     * (columns * 100 + rows); the rooms, each seven strings (see rooms).
     */
    private static void loadMap()
    {
        try {
            DataInputStream in = new DataInputStream(org.microemu.MIDletBridge.getResourceAsStream("/map.hy".getClass(), "/map.hy"));
            tileSize = readShort(in);
            int count = readShort(in);
            stageWidths = new int[count];
            stageHeights = new int[count];
            stageRooms = new int[count];
            for (int i = 0; i < count; i++) {
                stageWidths[i] = readShort(in);
                stageHeights[i] = readShort(in);
                stageRooms[i] = readShort(in);
            }
            count = readShort(in);
            mapNames = new String[count];
            mapOrigins = new int[count];
            mapSizes = new int[count];
            for (int i = 0; i < count; i++) {
                mapNames[i] = in.readUTF();
                mapOrigins[i] = readShort(in);
                mapSizes[i] = readShort(in);
            }
            rooms = new String[readShort(in)][7];
            for (int i = 0; i < rooms.length; i++) {
                for (int j = 0; j < 7; j++) {
                    rooms[i][j] = in.readUTF();
                }
            }
            in.close();
        } catch (IOException e) {
        }
    }

    private void showLogo()
    {
        logoStart = System.currentTimeMillis();
        logoImage = loadImage(logoPaths[logoIndex]);
    }

    /** One update and one repaint a frame, at a steady rate. */
    public void gameLoop()
    {
        while (running) {
            long start = System.currentTimeMillis();
            now = start;
            synchronized (this) {
                keysPressed = pendingPresses;
                pendingPresses = 0;
            }
            ++frameCount;
            update();
            repaint();
            serviceRepaints();
            pause((int) (FRAME_TIME - (System.currentTimeMillis() - start)));
        }
    }

    private void update()
    {
        switch (gameState) {
        case STATE_LOGO:
            if (now - logoStart > LOGO_TIME || anyKeyPressed()) {
                if (++logoIndex < logoCount) {
                    showLogo();
                } else {
                    logoImage = null;
                    gameState = STATE_TITLE;
                }
            }
            break;
        case STATE_TITLE:
            if (isKeyPressed(16388) || isKeyPressed(33024)) {
                titleRow = 1 - titleRow;
            } else if ((isKeyPressed(65568) || isKeyPressed(131072)) && titleAction < 0) {
                titleAction = titleRow;
                byte[] loader = readRecord(LOADER);
                titleRow = loader != null ? loader[0] - 1 : 0;
                for (int i = 0; i < 2; i++) {
                    byte[] save = readRecord(slotRecord(i + 1));
                    slotRows[i] = SLOT_ROWS[i] + (save != null ? "  Lv." + save[0] : "  --");
                }
            } else if (isKeyPressed(65568) || isKeyPressed(131072)) {
                requestCode = slotRecord(titleRow + 1);
                sendRequest(LOADER);
                byte[] save = readRecord(requestCode);
                if (titleAction == 1 && save != null) {
                    continueGame(save);
                } else {
                    newGame();
                }
                titleAction = -1;
            } else if (isKeyPressed(262144) && titleAction >= 0) {
                titleRow = titleAction;
                titleAction = -1;
            }
            break;
        case STATE_PLAY:
        case STATE_SCRIPT:
            if (sceneRequested) {
                loadScene();
            }
            if (SmsShopMenu.active) {
                shop.update();
                break;
            }
            if (menuShown()) {
                screen.update();
                panelRenderer.handleInput();
                updateScreenEffects();
                break;
            }
            if (VirtualMachine.isActive(0)) {
                vm.run(0);
            } else if (scriptRunning && !scriptHeld && waitDone()) {
                player.applyPendingItems();
                scriptActive = true;
                waitType = -1;
                vm.startThread(0);
            }
            updateScreenEffects();
            updateWalkers();
            if (teamSlot >= 0) {
                DeputyGeneral.handleSlotAction(0, teamSlot);
                teamSlot = -1;
            }
            player.updateAll(now);
            player.updateRegen(now);
            player.updateEffects(now);
            if (player.hasPendingLevelUp()) {
                player.applyLevelUp();
                player.clearLevelUps();
                player.resetLevelStats();
                showMessage("等级提升|等级 " + player.speed, 3);
            }
            markerFrame = (frameCount & 1) == 0;
            if (!playerDead && (gameState == STATE_PLAY || battleOn) && !cutsceneMode && !DialogBox.isOpen() && now >= resumeAt) {
                updateHero();
                updateCreatures();
                strike(player, creatures);
                updateProjectiles();
            }
            updateDeath();
            followCamera();
            if (shakeDuration > 0) {
                shakeDuration--;
            }
            break;
        }
    }

    /**
     * Whether what the suspended script waits for is done: notices, the letterbox, a fade and a
     * scene load always; then, for a handler that cleared scriptActive, its waitType (1 camera,
     * 2 walk, 4 placed, 5 effect; 0 turn at once).
     */
    private boolean waitDone()
    {
        if (!messages.isEmpty() || letterbox != letterboxTarget || fadeStart != 0 || !sceneLoaded) {
            return false;
        }
        if (scriptActive) {
            return true;
        }
        switch (waitType) {
        case 1:
            return cameraX == clamp(cameraTargetX, stageWidth - SCREEN_WIDTH) && cameraY == clamp(cameraTargetY, stageHeight - SCREEN_HEIGHT);
        case 2:
            return walkers.isEmpty();
        case 4:
            return !Unit.units[activeUnitIndex].pendingFlag && Unit.units[activeUnitIndex].animDone;
        case 5:
            return effectUnit == null || effectUnit.disabled;
        }
        return true;
    }

    /** Notices time out; the letterbox slides; a fade ends; back in play (state 4) a battle is over. */
    private static void updateScreenEffects()
    {
        if (!messages.isEmpty()) {
            if (messageStart == 0) {
                messageStart = now;
            } else if (now - messageStart > MESSAGE_TIME) {
                messages.removeElementAt(0);
                messageStart = 0;
            }
        }
        letterbox = approach(letterbox, letterboxTarget, 4);
        if (fadeStart != 0 && now - fadeStart >= FADE_TIME) {
            fadeStart = 0;
        }
        if (gameState == STATE_PLAY) {
            battleOn = false;
        }
    }

    /** Script walkers step toward frameValues {x, y, speed, done} along x, then y. */
    private static void updateWalkers()
    {
        for (int i = walkers.size() - 1; i >= 0; i--) {
            Unit unit = (Unit) walkers.elementAt(i);
            int[] path = unit.frameValues;
            int dx = path[0] - unit.x;
            int dy = path[1] - unit.y;
            int dir = dx != 0 ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1);
            int step = Math.min(path[2], Math.abs(dx != 0 ? dx : dy));
            placeUnit(unit, unit.x + (dir == 2 ? -step : (dir == 3 ? step : 0)), unit.y + (dir == 0 ? -step : (dir == 1 ? step : 0)));
            if (unit.x == path[0] && unit.y == path[1]) {
                unit.moving = false;
                walkers.removeElementAt(i);
                setUnitDirection(unit, dir);
            } else {
                unit.setAnimation(unit == player.getBounds() ? dir * 9 + 1 : dir, false);
            }
        }
    }

    /** Moves a unit, through its combatant when it has one. */
    private static void placeUnit(Unit unit, int x, int y)
    {
        if (unit.combatant != null) {
            unit.combatant.setPosition(x, y);
        } else {
            unit.x = x;
            unit.y = y;
        }
    }

    /** The arrows walk the hero; fire on the trigger unit it faces runs that unit's event. */
    private void updateHero()
    {
        Unit hero = player.getBounds();
        Unit target = facingTrigger(hero, player.facing);
        if (target != null && target.targetIndex < 0) {
            target.targetIndex = target.index;
        }
        boolean fire = isKeyPressed(65568);
        if (target != null && fire && !comboActive) {
            resetKeys();
            activate(target);
            return;
        }
        updateCombo(hero, fire);
        int dir = isKeyHeld(16388) ? 0 : isKeyHeld(33024) ? 1 : isKeyHeld(4112) ? 2 : isKeyHeld(8256) ? 3 : -1;
        if (comboActive) {
            return;
        }
        if (dir >= 0 && player.canMove) {
            player.setDirection(dir);
            player.setBodyAnim(hero, dir * 9 + 1, false);
            moveEntity(player, computeStep(hero, dir, player.moveSpeed));
        } else {
            player.setBodyAnim(hero, player.facing * 9, false);
        }
        for (int i = 0; i < 4; i++) {
            if (isKeyPressed(1 << SLOT_KEYS[i])) {
                useSlot(slotRow * 4 + i);
            }
        }
        if (isKeyPressed(1)) {
            slotRow = 1 - slotRow;
        }
        if (isKeyPressed(1 << 11)) {
            DeputyGeneral.toggleStanceMode();
        }
        if (isKeyPressed(131072)) {
            resetKeys();
            pauseForScreen();
            ((ForgeScreen) screen).tab = 0;
            menuOpen = true;
        } else if (isKeyPressed(262144)) {
            resetKeys();
            pauseForScreen();
            ((ForgeScreen) screen).tab = 0;
            systemMenuOpen = true;
        } else if (isKeyPressed(1 << 10)) {
            // '*': the generals panel; in the story battle, its battle variant for the fielded general
            resetKeys();
            pauseForScreen();
            ForgeScreen.inBattle = battleOn && DeputyGeneral.selectedIndex > -1;
            panelOwner = player;
            generalPanelOpen = true;
        }
    }

    /** Play stops behind a screen of the ForgeScreen; the party keeps animating there (actors). */
    private void pauseForScreen()
    {
        screen.reset();
        paused = true;
        actors = new Actor[party[1] != null ? 2 : 1];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor(party[i].getBounds());
        }
    }

    /** Whether one of the screens of the ForgeScreen (menu, map, system menu, shop, reward, generals) is up. */
    private static boolean menuShown()
    {
        return menuOpen || mapOpen || systemMenuOpen || ForgeScreen.forgeOpen || rewardDialogOpen || generalPanelOpen;
    }

    /** Play takes no keys until then (resumeGame). */
    private static long resumeAt;

    /**
     * A treasure box, {40, record, reward}: its reward is ItemData.itemIds[reward]. A box whose
     * record the hero does not hold is locked, and opens only with the chest skill (offered by
     * SMS); the first five rewards are the SMS weapons, bought from the box (or taken with the
     * chest skill); any other is collected at once, with the forge's follow-up dialogs.
     */
    private void openChest(Unit box)
    {
        int reward = box.params[2];
        pauseForScreen();
        if (box.params[1] > -1 && player.findCompletedIndex(GameSession.getItemIdOffset(box.params[1])) < 0 && !chestSkill) {
            SmsShopMenu.showBoxDialog();
        } else if (reward < 5 && !chestSkill) {
            rewardDialogOpen = true;
            ((ForgeScreen) screen).collectReward(box, reward, true);
            SmsShopMenu.open(box, reward);
        } else {
            rewardDialogOpen = true;
            ((ForgeScreen) screen).collectReward(box, reward, false);
        }
    }

    /**
     * Fire swings the combo: each swing that fire asks for again before it ends leads on to the
     * next step (GameSession.nextAttackFrame), up to the last; then the hero stands again.
     */
    private void updateCombo(Unit hero, boolean fire)
    {
        if (fire && !comboActive) {
            comboActive = true;
            player.resetAttack();
            swing(hero);
        } else if (fire) {
            comboQueued = true;
        } else if (comboActive && hero.animDone) {
            if (comboQueued && !player.isAttackEnd()) {
                swing(hero);
            } else {
                comboActive = false;
                player.resetAttack();
                player.setBodyAnim(hero, player.facing * 9, true);
            }
            comboQueued = false;
        }
        player.tickAttack();
    }

    private void swing(Unit hero)
    {
        player.startAttack();
        player.hitFlashPending = true;
        player.applyStatusEffectFlags();
        player.setBodyAnim(hero, player.nextAttackFrame(), true);
    }

    private boolean comboActive;
    private boolean comboQueued;
    /** Keys 1, 3, 7 and 9 use the four quick slots of the row shown; 0 shows the other row. */
    private static final int[] SLOT_KEYS = { 1, 3, 7, 9 };
    private static int slotRow;
    /** The reach of a skill around the hero, in pixels. */
    private static final int SKILL_REACH = 48;

    /**
     * Quick slot `slot`: a skill (kind 1) is cast once it is learned by level, ready and paid for in
     * MP, and strikes the creatures around the hero with its effect; a bag item (kind 2) is used
     * once the item cooldown is over.
     */
    private void useSlot(int slot)
    {
        int kind = GameSession.equipSlots[slot][0];
        int index = GameSession.equipSlots[slot][1];
        if (kind == 1 && player.canUseSkills) {
            SkillData skill = player.skills[index];
            int cost = player.getUnlockLevel(index);
            if (player.speed < skill.unlockLevel) {
                showMessage(strings[1], 1);
            } else if (skill.ready && player.mp >= cost) {
                skill.ready = false;
                player.mp -= cost;
                player.castSkill(index, index, true);
                Unit hero = player.getBounds();
                for (int i = 0; i < creatures.length; i++) {
                    Creature creature = creatures[i];
                    Unit body = creature.getBounds();
                    if (creature.kind != player.kind && !creature.isDead && !body.disabled && distance(body.x - hero.x, body.y - hero.y) <= SKILL_REACH) {
                        hit(player, creature);
                        creature.applyStatusEffect(this, player, Combatant.mapEffectKind(index), 0, Math.max(1, player.skillLevels[index]));
                    }
                }
            }
        } else if (kind == 2 && player.canUseItems && ItemData.idle && player.useItemFromSlot(index, player)) {
            ItemData.idle = false;
        }
    }

    /**
     * A blow of attacker lands on target: Combatant.attack rolls it, and its number rises over the
     * target. A hidden body takes no blow; the hero's count towards showing a hidden creature.
     */
    private void hit(Combatant attacker, Combatant target)
    {
        Unit body = target.getBounds();
        if (body.hidden) {
            if (attacker == player && target instanceof Creature) {
                ((Creature) target).openBlinkWindow();
            }
            return;
        }
        target.attack(this, attacker);
        target.addDamageNumber(body.x, body.y - target.getHeight());
    }

    /** Bodies that have struck on the attack frame they show now. */
    private static Vector struck = new Vector();

    /**
     * A body whose frame has an attack box (SpriteSheet's trailing box) strikes, once per such
     * frame, every target whose hit box the attack box overlaps, and a creature every target that
     * it reaches (the reach that pursue swings at).
     */
    private void strike(Combatant attacker, Combatant[] targets)
    {
        Unit body = attacker.getBounds();
        short[] box = body.sprite.getFrameTrailing(body.frameValue);
        if (box[0] == box[2] || box[1] == box[3]) {
            struck.removeElement(body);
            return;
        }
        if (struck.contains(body)) {
            return;
        }
        struck.addElement(body);
        int left = body.x + box[0];
        int top = body.y + box[1];
        int right = body.x + box[2];
        int bottom = body.y + box[3];
        for (int i = 0; i < targets.length; i++) {
            Combatant target = targets[i];
            if (target != null && target.kind != attacker.kind && !target.isDead && !target.getBounds().disabled
                    && (overlaps(target.getBounds(), left, top, right, bottom) || attacker instanceof Creature && ((Creature) attacker).reaches(target))) {
                hit(attacker, target);
            }
        }
    }

    /**
     * The creatures of the stage each frame: the deputy (kind 0) fights the creatures near it or
     * follows the hero; the others engage the party when it comes in range, chase and strike it,
     * wander or walk back to where they stand. A dead creature pays its reward once and comes
     * back at its spawn point when its respawn time is over (never when that time is negative).
     */
    private void updateCreatures()
    {
        for (int i = 0; i < creatures.length; i++) {
            Creature creature = creatures[i];
            Unit body = creature.getBounds();
            if (body.hidden) {
                continue;
            }
            if (creature.isDead || body.disabled) {
                if (creature.kind != player.kind && creature.isTimerRunning() && creature.getCooldownDuration() >= 0 && creature.isCooldownOver(now)) {
                    creature.resetState();
                    creature.hp = creature.hpMax;
                    creature.isDead = false;
                    creature.clearAttackers();
                    creature.resetEffects();
                    body.disabled = false;
                    body.setAnimation(4, true);
                }
                continue;
            }
            creature.updateEffects(now);
            creature.tickCooldown();
            creature.trySelfHeal();
            if (creature.hp <= 0) {
                onKill(creature);
                continue;
            }
            if (!creature.canAct() && body.animDone) {
                creature.setCanMove(true);
            }
            if (creature.canAct() && creature.cooldown == 0) {
                Combatant[] foes = creature.kind == player.kind ? (Combatant[]) creatures : party;
                if (creature.tryAct(now)) {
                    creature.tryAttackAny(this, foes, 0, false);
                }
                Combatant foe = creature.getTopAttacker();
                if (foe != null && !foe.isDead && !foe.getBounds().disabled && creature.tryAttack(this, foe, 0, false)) {
                    creature.pursue(this, foe, false);
                } else if (creature.kind == player.kind) {
                    creature.clearAttackers();
                    creature.pursue(this, player, true);
                } else if (creature.aiMode > 0) {
                    creature.wander(this);
                } else if (distance(creature.getAnchorX() - body.x, creature.getAnchorY() - body.y) > body.speed) {
                    creature.returnToAnchor(this);
                }
            }
            strike(creature, creature.kind == player.kind ? (Combatant[]) creatures : party);
        }
        if (party[1] != null && party[1].hp <= 0 && !DeputyGeneral.isDead) {
            DeputyGeneral.isDead = true;
            DeputyGeneral.slotStates[DeputyGeneral.fieldIndex][0] = 5;
            party[1].isDead = true;
            party[1].getBounds().disabled = true;
            showMessage(DeputyGeneral.generalNames[DeputyGeneral.fieldIndex] + "阵亡", 1);
        }
    }

    /** A creature's death: it stops, the record, war souls, quest, exp and gold are paid, and its respawn time starts. */
    private void onKill(Creature creature)
    {
        creature.isDead = true;
        creature.getBounds().disabled = true;
        creature.setTimer(now);
        if (creature.kind == player.kind) {
            return;
        }
        player.recordDefeated(creature);
        DeputyGeneral.rewardMorale(creature);
        player.addQuestProgress(creature.getBounds().typeId, 1);
        player.gainExp(creature.killReward);
        player.gainGold(creature.killReward);
    }

    /**
     * The shots fly while they live; one that reaches a combatant of the other side than its owner
     * strikes it with the owner's attack and is gone.
     */
    private void updateProjectiles()
    {
        Vector shots = projectiles.particles;
        for (int i = 0; i < shots.size(); i++) {
            Sprite shot = (Sprite) shots.elementAt(i);
            Combatant owner = shot.getOwner();
            if (shot.isFinished() || owner == null) {
                continue;
            }
            Combatant[] targets = owner.kind == player.kind ? (Combatant[]) creatures : party;
            for (int j = 0; j < targets.length; j++) {
                Combatant target = targets[j];
                if (target != null && target.kind != owner.kind && !target.isDead && !target.getBounds().disabled
                        && overlaps(target.getBounds(), shot.getX(), shot.getY(), shot.getX() + 1, shot.getY() + 1)) {
                    hit(owner, target);
                    shot.kill();
                    break;
                }
            }
        }
    }

    /** The hero's death offers the revive purchase once; the answer comes back as revivePlayer or reviveRequested. */
    private void updateDeath()
    {
        if (playerDead && !reviveOffered) {
            reviveOffered = true;
            comboActive = false;
            SmsShopMenu.showReviveDialog();
        } else if (reviveRequested) {
            reviveRequested = false;
            reviveOffered = false;
            DialogBox.reset();
            playerDead = false;
            player.dead2 = false;
            player.restoreHpMp();
            pendingScene = 1;
            changeState(0);
        }
    }

    private static boolean reviveOffered;

    /**
     * A trigger unit's params: rule 1 is {1, speaker, event}. The speaker is a row of the story
     * table; an event of 0 or more runs the script function EVENT<event>, and none shows the
     * speaker's own line (the merchant's opens the shop once it closes).
     */
    public void activate(Unit unit)
    {
        short[] params = unit.params;
        if (params != null && params[0] == 40) {
            openChest(unit);
        }
        if (params == null || params[0] != 1 || scriptRunning) {
            return;
        }
        if (params[1] >= 0) {
            GameSession.currentSpeaker = params[1];
        }
        if (params[2] >= 0) {
            runEvent(params[2]);
        } else {
            player.showSpeakerLine();
        }
    }

    /** Runs the script function of an event. */
    public void runEvent(int event)
    {
        GameSession.currentEventId = event;
        runScript("EVENT" + event);
    }

    /** Starts a script function of /ev.hy; its waits are resumed each frame until it returns. */
    public void runScript(String name)
    {
        scriptRunning = true;
        scriptActive = true;
        waitType = -1;
        vm.callNamed(0, name);
        vm.startThread(0);
    }

    /** How far a body reaches in front of it to talk or open. */
    private static final int REACH = 12;

    /** The enabled trigger unit within reach in front of body, or null. */
    private static Unit facingTrigger(Unit body, int dir)
    {
        int left = body.x + body.hitLeft - (dir == 2 ? REACH : 0);
        int right = body.x + body.hitRight + (dir == 3 ? REACH : 0);
        int top = body.y + body.hitTop - (dir == 0 ? REACH : 0);
        int bottom = body.y + body.hitBottom + (dir == 1 ? REACH : 0);
        for (int i = 0; i < Unit.interactiveCount; i++) {
            Unit unit = Unit.units[Unit.interactiveIndices[i]];
            if (!unit.disabled && !unit.hidden && overlaps(unit, left, top, right, bottom)) {
                return unit;
            }
        }
        return null;
    }

    private static boolean overlaps(Unit unit, int left, int top, int right, int bottom)
    {
        return unit.x + unit.hitLeft < right && left < unit.x + unit.hitRight && unit.y + unit.hitTop < bottom && top < unit.y + unit.hitBottom;
    }

    /**
     * Whether body may stand at (x, y): its hit box inside the stage and clear of every solid
     * unit (not passive, disabled or hidden) that it does not already touch.
     */
    private static boolean canStand(Unit body, int x, int y)
    {
        int left = x + body.hitLeft;
        int top = y + body.hitTop;
        int right = x + body.hitRight;
        int bottom = y + body.hitBottom;
        if (left < 0 || top < 0 || right > stageWidth || bottom > stageHeight) {
            return false;
        }
        for (int i = 0; i < Unit.unitTotal; i++) {
            Unit unit = Unit.units[i];
            if (unit != body && !unit.passive && !unit.disabled && !unit.hidden && overlaps(unit, left, top, right, bottom)
                    && !overlaps(unit, body.x + body.hitLeft, body.y + body.hitTop, body.x + body.hitRight, body.y + body.hitBottom)) {
                return false;
            }
        }
        return true;
    }

    /** The camera moves toward its target at scrollSpeed a frame and stays inside the stage. */
    private static void followCamera()
    {
        Unit focus = cameraFollowsPlayer ? player.getBounds() : cameraUnit;
        if (focus != null) {
            cameraTargetX = focus.x - (SCREEN_WIDTH >> 1);
            cameraTargetY = focus.y - (SCREEN_HEIGHT >> 1);
        }
        cameraX = approach(cameraX, clamp(cameraTargetX, stageWidth - SCREEN_WIDTH), scrollSpeed);
        cameraY = approach(cameraY, clamp(cameraTargetY, stageHeight - SCREEN_HEIGHT), scrollSpeed);
    }

    private static int clamp(int value, int max)
    {
        return value > max ? (max > 0 ? max : 0) : (value < 0 ? 0 : value);
    }

    private static int approach(int value, int target, int step)
    {
        return value < target ? Math.min(value + step, target) : Math.max(value - step, target);
    }

    /** A fresh player and deputy table, then the first stage. */
    public void newGame()
    {
        startGame();
        loadStage(1);
    }

    /** The saved game: the player, the deputies and the world as they were, on the stage saved. */
    private void continueGame(byte[] save)
    {
        startGame();
        try {
            int field = readGame(new DataInputStream(new ByteArrayInputStream(save)));
            if (field >= 0) {
                DeputyGeneral.handleSlotAction(0, field);
            }
        } catch (IOException e) {
        }
    }

    private void startGame()
    {
        player = new GameSession();
        party = new Combatant[] { player, null };
        DialogBox.reset();
        messages.removeAllElements();
        player.resetStartingStats();
        player.resetLevelStats();
        player.initSkills();
        player.initItemTable();
        GameSession.autoRefill = true;
        player.setSelectedSlotIndex(-1);
        DeputyGeneral.fieldIndex = -1;
        DeputyGeneral.resetSlotStates();
        DeputyGeneral.loadSlots();
        ItemData.initItemIds();
        ItemData.clearSlotState();
    }

    /**
     * Places the stage's units, loads the sprite blocks they and the fixed slots use, links them,
     * builds the creatures and starts the stage's script.
     */
    public void loadStage(int stageNumber)
    {
        stage = stageNumber;
        vm.releaseThread(0);
        RenderableEntity.releaseAll();
        Unit.loadStage(stageNumber);
        long mask = 1L << 16 | 1L << 40 | 1L << 41 | 1L << 44 | 1L << 52 | 1L << 53 | 1L << 54;
        for (int i = 0; i < Unit.unitTotal; i++) {
            mask |= 1L << Unit.units[i].kind;
        }
        if (DeputyGeneral.getActive() != null) {
            mask |= 1L << DeputyGeneral.getActive().spriteId;
        }
        SpriteSheet.loadSelected(mask);
        Unit.linkSprites();
        Unit hero = Unit.units[GameSession.mainSpriteIndex];
        player.setMainSprite(hero);
        player.setPosition(hero.x, hero.y);
        player.initWeaponEffectSprite();
        player.initTipSprite();
        projectileSheet = SpriteSheet.blocks[53];
        projectiles.setStyle(projectileSheet, 0, false, false);
        projectiles.reset();
        struck.removeAllElements();
        comboActive = false;
        battleOn = false;
        Vector built = new Vector();
        int stored = Unit.unitTotal - GameSession.selectedMode;
        for (int i = 0; i < stored; i++) {
            Unit unit = Unit.units[i];
            if (i != GameSession.mainSpriteIndex && DeputyGeneral.mapTypeIndex(unit.typeId) != 0) {
                Creature creature = new Creature(unit);
                unit.linkedIndex = (short) built.size();
                DeputyGeneral.prepareUnit(creature, unit.params != null ? unit.params[0] : 1, 0);
                creature.setSpawnPosition(unit.x, unit.y);
                creature.applyBoxes();
                creature.kind = 1;
                built.addElement(creature);
            }
        }
        // The deputy comes along, fallen or not, with no foe of the stage left behind: its body takes
        // the stage's deputy slot, next to the hero.
        if (party[1] != null) {
            Creature deputy = (Creature) party[1];
            Unit body = deputy.getBounds();
            body.index = (short) stored;
            body.linkedIndex = (short) built.size();
            Unit.units[stored] = body;
            body.sprite = SpriteSheet.blocks[body.kind];
            body.hidden = false;
            deputy.setSpawnPosition(hero.x, hero.y);
            deputy.resetState();
            deputy.clearAttackers();
            built.addElement(deputy);
        }
        creatures = new Creature[built.size()];
        built.copyInto(creatures);
        gameState = STATE_PLAY;
        stageWidth = stageWidths[stageNumber];
        stageHeight = stageHeights[stageNumber];
        roomIndex = stageRooms[stageNumber];
        mapIndex = Integer.parseInt(rooms[roomIndex][2]);
        mapName = mapNames[mapIndex];
        cameraFollowsPlayer = true;
        resetView();
        try {
            vm.load("/ev.hy", 1);
            sceneLoaded = true;
            runScript("STAGE" + stageNumber);
        } catch (IOException e) {
        }
    }

    protected void paint(Graphics g)
    {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        switch (gameState) {
        case STATE_LOGO:
            g.setColor(logoColors[logoIndex < logoCount ? logoIndex : 0]);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (logoImage != null) {
                g.drawImage(logoImage, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
        case STATE_TITLE:
            g.setColor(0x202840);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setFont(GfxTools.font);
            for (int i = 0; i < 2; i++) {
                g.setColor(i == titleRow ? 0xFFE060 : 0xA0A0A0);
                g.drawString(titleAction >= 0 ? slotRows[i] : TITLE_ROWS[i], SCREEN_WIDTH >> 1, 200 + i * 30, Graphics.TOP | Graphics.HCENTER);
            }
            break;
        default:
            g.setColor(0x3A6B35);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            int viewX = cameraX;
            int viewY = cameraY;
            if (shakeDuration > 0) {
                viewX += randomInt(-shakeStrength, shakeStrength);
                viewY += randomInt(-shakeStrength, shakeStrength);
            }
            RenderableEntity.renderAll(g, viewX, viewY);
            projectiles.init(20, 30, 3, 1, 0, 0);
            projectiles.paint(g, viewX, viewY);
            SpriteSheet.setFullClip(g);
            player.drawDigits(g, viewX, viewY);
            for (int i = 0; i < creatures.length; i++) {
                creatures[i].drawDigits(g, viewX, viewY);
            }
            if (SmsShopMenu.active) {
                SmsShopMenu.paint(g);
                break;
            }
            SpriteSheet.setFullClip(g);
            if (menuShown()) {
                screen.paint(g);
                SpriteSheet.setFullClip(g);
                paintMessage(g);
                break;
            }
            if (letterbox == 0) {
                paintHud(g);
            }
            if (chibiImage != null) {
                g.drawImage(chibiImage, SCREEN_WIDTH - 4, letterbox + 4, Graphics.TOP | Graphics.RIGHT);
            }
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, letterbox);
            g.fillRect(0, SCREEN_HEIGHT - letterbox, SCREEN_WIDTH, letterbox);
            if (fadeStart != 0) {
                // The fade closes black curtains from the top and the bottom, and opens them again.
                int t = (int) (now - fadeStart);
                int shut = fadeMode == 4 ? FADE_TIME - Math.abs(2 * t - FADE_TIME) : FADE_TIME - t;
                int height = Math.max(0, Math.min(FADE_TIME, shut)) * (SCREEN_HEIGHT >> 1) / FADE_TIME;
                g.fillRect(0, 0, SCREEN_WIDTH, height);
                g.fillRect(0, SCREEN_HEIGHT - height, SCREEN_WIDTH, height);
            }
            panelRenderer.updateAndPaint(g);
            paintMessage(g);
            break;
        }
    }

    /** The first queued notice: its first part in the kind's colour (1 tip, 2 gain, 3 quest), each part a line. */
    private static void paintMessage(Graphics g)
    {
        if (messages.isEmpty()) {
            return;
        }
        Object[] message = (Object[]) messages.elementAt(0);
        int[] kind = (int[]) message[1];
        Vector lines = new Vector();
        String text = (String) message[0];
        for (int start = 0, end; start <= text.length(); start = end + 1) {
            end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }
            if (end > start) {
                lines.addElement(text.substring(start, end));
            }
        }
        int lineHeight = GfxTools.fontHeight + 4;
        int height = lines.size() * lineHeight + 8;
        int top = 110 + kind[1] - (height >> 1);
        SpriteSheet.setFullClip(g);
        g.setColor(0x202020);
        g.fillRect(20, top, 200, height);
        g.setFont(GfxTools.font);
        for (int i = 0; i < lines.size(); i++) {
            g.setColor(i > 0 ? 0xFFFFFF : (kind[0] == 3 ? 0xFF9040 : (kind[0] == 2 ? 0xFFE060 : 0xFFFFFF)));
            g.drawString((String) lines.elementAt(i), SCREEN_WIDTH >> 1, top + 4 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** HP and MP at the top left, the row of quick slots that the keys use along the bottom. */
    private void paintHud(Graphics g)
    {
        SpriteSheet.setFullClip(g);
        paintBar(g, 4, player.hp, player.getMaxHp(), 0xD03030);
        paintBar(g, 14, player.mp, player.getMaxMp(), 0x3060D0);
        panelRenderer.drawSlotRow(g, 72, SCREEN_HEIGHT - 2, slotRow);
    }

    private static void paintBar(Graphics g, int y, int value, int max, int color)
    {
        g.setColor(0x202020);
        g.fillRect(4, y, 82, 8);
        g.setColor(color);
        g.fillRect(5, y + 1, max > 0 ? value * 80 / max : 0, 6);
        DialogBox.drawNumber(g, value, 90, y, 0, 0);
        SpriteSheet.setFullClip(g);
    }

    private static final String[] TITLE_ROWS = { "新游戏", "继续游戏" };
    private static final String[] SLOT_ROWS = { "存档一", "存档二" };
    /** The title row chosen (0 new game, 1 continue) while its save slot is picked; -1 before. */
    private static int titleAction = -1;
    /** The save slots, each with the level saved there. */
    private static String[] slotRows = new String[2];

    /** Bit n for digit n; 10 '*', 11 '#', 12 left, 13 right, 14 up, 15 down, 16 fire, 17 left soft, 18 right soft. */
    private int keyBit(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return 1 << 10;
        }
        if (keyCode == KEY_POUND) {
            return 1 << 11;
        }
        if (keyCode == -6) {
            return 1 << 17;
        }
        if (keyCode == -7) {
            return 1 << 18;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
        case LEFT:
            return 1 << 12;
        case RIGHT:
            return 1 << 13;
        case UP:
            return 1 << 14;
        case DOWN:
            return 1 << 15;
        case FIRE:
            return 1 << 16;
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        keysHeld |= bit;
        pendingPresses |= bit;
    }

    protected synchronized void keyReleased(int keyCode)
    {
        keysHeld &= ~keyBit(keyCode);
    }

    public static boolean isKeyPressed(int mask)
    {
        return (keysPressed & mask) != 0;
    }

    /** Down now, or pressed since the last frame (a tap shorter than a frame still counts). */
    public static boolean isKeyHeld(int mask)
    {
        return ((keysHeld | keysPressed) & mask) != 0;
    }

    public static void resetKeys()
    {
        keysPressed = 0;
        keysHeld = 0;
    }

    public static void pause(int ms)
    {
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        }
    }

    /** A random int from lo to hi, both ends included. */
    public static int randomInt(int lo, int hi)
    {
        if (hi <= lo) {
            return lo;
        }
        return lo + rng.nextInt(hi - lo + 1);
    }

    public static byte readByte(DataInputStream in) throws IOException
    {
        return in.readByte();
    }

    public static int readUnsignedByte(DataInputStream in) throws IOException
    {
        return in.readUnsignedByte();
    }

    public static short readShort(DataInputStream in) throws IOException
    {
        return in.readShort();
    }

    public static int readUnsignedShort(DataInputStream in) throws IOException
    {
        return in.readUnsignedShort();
    }

    public static int readInt(DataInputStream in) throws IOException
    {
        return in.readInt();
    }

    public static long readLong(DataInputStream in) throws IOException
    {
        return in.readLong();
    }

    public static Image loadImage(String path)
    {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** The shared emitter that carries the creatures' shots. */
    public static SparkEmitter projectiles;

    /** A short on-screen notice; callers pass kind 1, 2 or 3. Parts split by '|' are lines. */
    public static void showMessage(String text, int kind)
    {
        showMessage(text, kind, 0);
    }

    /** Queued notices, each {text, {kind, y}}; the first shows for MESSAGE_TIME ms. */
    private static Vector messages = new Vector();
    private static long messageStart;
    public static final int MESSAGE_TIME = 1500;

    /**
     * Deputy slot `slot` is reserved while a unit of the stage other than the deputy's own shows its
     * sprite block (a general who also stands in the story), so that block stays loaded.
     */
    public static boolean isSlotReserved(int slot)
    {
        SpriteSheet sheet = SpriteSheet.blocks[DeputyGeneral.getSlot(slot).spriteId];
        for (int i = 0; i < Unit.unitTotal; i++) {
            Unit unit = Unit.units[i];
            if (unit != null && unit.sprite == sheet && (party[1] == null || unit != party[1].getBounds())) {
                return true;
            }
        }
        return false;
    }

    /** The party changed: a recalled deputy's body is no longer linked to the creatures, which dropped it. */
    public static void refreshParty()
    {
        if (party[1] != null && !((Creature) party[1]).active) {
            party[1].getBounds().linkedIndex = -1;
        }
    }

    public static void refreshUi()
    {
    }


    /** Set while a dialog box is up; scripts wait for it to turn false. */
    public static boolean dialogOpen;
    /** Who opened the current dialog: -102 a script, -101 the stage intro. */
    public static int dialogState;
    /** Cleared when a notice or the stage-intro dialog closes. */
    public static boolean cutsceneActive;
    /** Set when the view is to be refreshed once the stage-intro dialog closes. */
    public static boolean viewRefreshPending;
    /** Set when a list dialog opens; the screen's cancel clears it. */
    public static boolean dialogActive;
    /** Width of one CJK character in the UI font. */
    public static int charWidth = GfxTools.font.charWidth('\u4e00');
    /** Sound volume, 0 to 8 bars. */
    public static int volume;
    /** Pixels of a text line uncovered per paint while a dialog reveals it. */
    public static int textScrollSpeed = 6;
    /** The speaker picture of the open dialog. */
    public static Image speakerImage;

    /** The menus, map, shop and reward dialogs over play; DialogBox lists report to it. */
    public Renderable screen = new ForgeScreen();
    /** The digit strips of DialogBox.drawNumber, one per font 0 to 4. */
    public Image[] digitImages = new Image[5];

    /** The glyph string of text id textId, from /fst.hy. */
    public static short[] getText(int textId)
    {
        return panelRenderer.getGlyphs(textId);
    }

    /** Draws the speaker picture, if one is loaded. */
    public static void drawSpeakerImage(Graphics g, int x, int y, int mode, int anchor)
    {
        if (speakerImage != null) {
            g.drawImage(speakerImage, x, y, anchor);
        }
    }

    /** Draws the 16 x 16 icon of an item (type = its category) or of a skill (type 5), from /i<type>.png. */
    public void drawItemIcon(Graphics g, int icon, int x, int y, int type)
    {
        if (itemIcons[type] == null) {
            itemIcons[type] = loadImage("/i" + type + ".png");
        }
        drawTile(g, itemIcons[type], icon, x, y, 16);
    }

    private Image[] itemIcons = new Image[7];

    /** After the speaker's own line: the merchant's opens the forge shop. */
    public void refreshView()
    {
        if (merchantOpen) {
            merchantOpen = false;
            pauseForScreen();
            ((ForgeScreen) screen).openForge();
        }
    }


    /** The phone's SMS service centre (WMA property); null where the phone does not give it. */
    public static String smsCenter = System.getProperty("wireless.messaging.sms.smsc");
    /** Set by SmsShopMenu.loadSmsConfig: the SMS route is picked from smsCenter. */
    public static boolean smsEnabled;
    /** Soft-key labels read from chy.hy; "null" means no label. */
    public static String leftKeyLabel = "null";
    public static String rightKeyLabel = "null";
    public static int softKeyCount;
    public static boolean extraSoftKey;
    public static boolean confirmSoftKey;
    /** Start-up logos: how many, the one showing, and for each its mode, background colour and image. */
    public static int logoCount;
    public static int logoIndex;
    public static int[] logoModes = new int[2];
    public static int[] logoColors = new int[2];
    public static String[] logoPaths;
    /** Gold and exp multipliers, 2 once double money / double exp is bought. */
    public static int doubleMoney = 1;
    public static int doubleExp = 1;
    /** The discount card: 1 once bought. */
    public static int saleMode;
    /** Gem inlay: above 0 once bought. */
    public static int inlayUnlocked;
    /** The shop list that the play screen shows. */
    public static int shopIndex;
    /** The current save record's name. */
    public static String requestCode;
    public static boolean levelsLocked;
    public static int lockedLevel;
    /** The chest-opening skill, bought by SMS. */
    public static boolean chestSkill;
    public static boolean resumeGame;
    public static boolean reviveRequested;
    /** The screen that play returns to. */
    public static Renderable gameScreen;

    public static void onConfigMissing()
    {
    }

    /**
     * Puts the SMS shop (SmsShopMenu.active) in front of the game, which waits behind it; a
     * running script is held until the shop closes (setScreen).
     */
    public static void showOverlay()
    {
        if (VirtualMachine.isActive(0)) {
            instance.vm.stopThread(0);
            scriptHeld = true;
        }
        resetKeys();
    }

    /** The shop's own state; its update is an instance method. */
    private SmsShopMenu shop = new SmsShopMenu();
    /** Set while the shop holds the running script. */
    private static boolean scriptHeld;

    public static void requestRedraw()
    {
        instance.repaint();
    }

    /** The screen to show next; leaving the shop lets a held script go on. */
    public static void setScreen(Renderable next)
    {
        if (scriptHeld && !SmsShopMenu.active) {
            scriptHeld = false;
            instance.vm.startThread(0);
        }
        if (!SmsShopMenu.active && !menuShown()) {
            paused = false;
        }
    }

    public static void setState(int state)
    {
        gameState = state;
    }

    public static void setPlaying(boolean playing)
    {
        paused = !playing;
    }

    /** The paid revive: the hero stands up where it fell, with full HP and MP. */
    public static void revivePlayer()
    {
        playerDead = false;
        reviveOffered = false;
        player.dead2 = false;
        player.restoreHpMp();
        player.setBodyAnim(player.getBounds(), player.facing * 9, true);
    }

    /** Hands the purchase's result to the script that waited on it (thread slot), as its handler result. */
    public static void resumeDialog(int slot, int result)
    {
        instance.vm.setResult(slot, 0, result);
    }

    /** The records: the slot in use, the purchases, and the game in slot n (SanGuo_n_hytx). */
    private static final String LOADER = "Loader_hytx";
    private static final String PURCHASES = "SMS_HYTX_ZHAOYUN";

    private static String slotRecord(int slot)
    {
        return "SanGuo_" + slot + "_hytx";
    }

    /** Saves the record of that name: the purchases, the slot in use, or the game into its slot. */
    public static void sendRequest(String name)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            if (name.equals(PURCHASES)) {
                out.write(SmsShopMenu.sentSmsCounts);
                out.writeByte(doubleExp);
                out.writeByte(doubleMoney);
                out.writeByte(saleMode);
                out.writeByte(inlayUnlocked);
                out.writeBoolean(levelsLocked);
                out.writeByte(lockedLevel);
                out.writeBoolean(chestSkill);
            } else if (name.equals(LOADER)) {
                out.writeByte(requestCode.charAt(7) - '0');
            } else {
                writeGame(out);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** The record of that name, or null when there is none. */
    private static byte[] readRecord(String name)
    {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** The purchases made earlier on this phone. */
    private static void loadPurchases()
    {
        byte[] data = readRecord(PURCHASES);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                in.readFully(SmsShopMenu.sentSmsCounts);
                doubleExp = in.readByte();
                doubleMoney = in.readByte();
                saleMode = in.readByte();
                inlayUnlocked = in.readByte();
                levelsLocked = in.readBoolean();
                lockedLevel = in.readByte();
                chestSkill = in.readBoolean();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The game: level and stage first (the title shows the level), the hero's place, stats,
     * skills, hint, bag and equipment, quick slots, quests and records, the deputies, the boxes
     * opened, the recipes and collections.
     */
    private static void writeGame(DataOutputStream out) throws IOException
    {
        Unit hero = player.getBounds();
        out.writeByte(player.speed);
        out.writeByte(stage);
        out.writeShort(hero.x);
        out.writeShort(hero.y);
        out.writeByte(player.facing);
        out.writeInt(player.expPoints);
        out.writeInt(player.gold);
        out.writeInt(player.hp);
        out.writeInt(player.mp);
        out.writeInt(player.attributePoints);
        out.writeInt(player.bonusPoints);
        writeShorts(out, skillLevels);
        out.writeUTF(player.dialogTitle != null ? player.dialogTitle : "");
        for (int i = 0; i < player.slots.length; i++) {
            ItemData item = player.slots[i];
            out.writeBoolean(item != null);
            if (item != null) {
                out.writeByte(item.getCategory());
                out.writeByte(item.getIndex());
                out.writeByte(item.getPower());
                out.writeByte(item.getHits());
                out.writeShort(item.getSelected());
                out.writeByte(item.state);
                out.writeByte(item.getSlot());
            }
        }
        for (int i = 0; i < GameSession.equipSlots.length; i++) {
            out.writeByte(GameSession.equipSlots[i][0]);
            out.writeByte(GameSession.equipSlots[i][1]);
        }
        out.writeShort(player.questCount);
        for (int i = 0; i < player.questCount; i++) {
            GridData quest = player.quests[i];
            out.writeInt(quest.questId);
            out.writeUTF(quest.title != null ? quest.title : "");
            out.writeUTF(quest.subtitle != null ? quest.subtitle : "");
            out.writeBoolean(quest.done);
            out.writeInt(quest.state);
            out.writeInt(quest.capacity);
            out.writeInt(quest.rewardExp);
            out.writeInt(quest.rewardGold);
            writeInts(out, quest.targetIds);
            writeInts(out, quest.notifyFlags);
            writeInts(out, quest.requiredCounts);
            writeInts(out, quest.progressCounts);
            out.writeShort(quest.rewardItemCount);
            for (int j = 0; j < quest.rewardItemCount; j++) {
                writeInts(out, quest.rewardItems[j]);
            }
        }
        out.writeShort(player.completedCount);
        for (int i = 0; i < player.completedCount; i++) {
            out.writeShort(player.completedQuests[i]);
        }
        for (int i = 0; i < DeputyGeneral.slotStates.length; i++) {
            out.write(DeputyGeneral.slotStates[i]);
        }
        out.writeInt(DeputyGeneral.morale);
        out.writeByte(DeputyGeneral.isDead ? -1 : DeputyGeneral.fieldIndex);
        out.writeByte(DeputyGeneral.stanceMode);
        writeShorts(out, ItemData.itemIds);
        out.write(ItemData.slotState[0]);
        for (int i = 0; i < ItemData.tomeGrid.length; i++) {
            writeInts(out, ItemData.tomeGrid[i]);
        }
        writeInts(out, ItemData.counters);
    }

    /**
     * Reads what writeGame wrote, loads the stage saved and puts the hero back; returns the slot
     * of the deputy to field again, or -1.
     */
    private int readGame(DataInputStream in) throws IOException
    {
        player.speed = in.readByte();
        int saved = in.readByte();
        int x = in.readShort();
        int y = in.readShort();
        int facing = in.readByte();
        player.expPoints = in.readInt();
        player.gold = in.readInt();
        player.resetLevelStats();
        player.hp = in.readInt();
        player.mp = in.readInt();
        player.attributePoints = in.readInt();
        player.bonusPoints = in.readInt();
        readShorts(in, skillLevels);
        player.dialogTitle = in.readUTF();
        if (player.dialogTitle.length() == 0) {
            player.dialogTitle = null;
        }
        for (int i = 0; i < player.slots.length; i++) {
            if (in.readBoolean()) {
                ItemData item = ItemData.create(in.readByte(), in.readByte());
                item.setPower(in.readByte());
                item.setHits(in.readByte());
                item.setSelected(in.readShort());
                item.state = in.readByte();
                item.setSlot(in.readByte());
                player.slots[i] = item;
            }
        }
        for (int i = 0; i < GameSession.equipSlots.length; i++) {
            GameSession.equipSlots[i][0] = in.readByte();
            GameSession.equipSlots[i][1] = in.readByte();
        }
        player.questCount = in.readShort();
        player.quests = new GridData[player.questCount + 5];
        player.questCapacity = player.quests.length;
        for (int i = 0; i < player.questCount; i++) {
            GridData quest = new GridData();
            quest.questId = in.readInt();
            quest.title = in.readUTF();
            quest.subtitle = in.readUTF();
            quest.done = in.readBoolean();
            quest.state = in.readInt();
            quest.capacity = in.readInt();
            quest.rewardExp = in.readInt();
            quest.rewardGold = in.readInt();
            quest.targetIds = readInts(in);
            quest.notifyFlags = readInts(in);
            quest.requiredCounts = readInts(in);
            quest.progressCounts = readInts(in);
            quest.requirementCount = quest.targetIds != null ? quest.targetIds.length : 0;
            quest.rewardItemCount = in.readShort();
            quest.rewardItems = new int[quest.rewardItemCount][];
            for (int j = 0; j < quest.rewardItemCount; j++) {
                quest.rewardItems[j] = readInts(in);
            }
            player.quests[i] = quest;
        }
        int completed = in.readShort();
        for (int i = 0; i < completed; i++) {
            player.addCompleted(in.readShort());
        }
        for (int i = 0; i < DeputyGeneral.slotStates.length; i++) {
            in.readFully(DeputyGeneral.slotStates[i]);
        }
        DeputyGeneral.morale = in.readInt();
        int field = in.readByte();
        DeputyGeneral.stanceMode = in.readByte();
        DeputyGeneral.loadSlots();
        readShorts(in, ItemData.itemIds);
        in.readFully(ItemData.slotState[0]);
        for (int i = 0; i < ItemData.tomeGrid.length; i++) {
            System.arraycopy(readInts(in), 0, ItemData.tomeGrid[i], 0, ItemData.tomeGrid[i].length);
        }
        System.arraycopy(readInts(in), 0, ItemData.counters, 0, ItemData.counters.length);
        player.recalcStats();
        loadStage(saved);
        player.setPosition(x, y);
        player.setDirection(facing);
        player.getBounds().setAnimation(facing * 9, true);
        resetView();
        return field;
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException
    {
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    private static void readShorts(DataInputStream in, short[] values) throws IOException
    {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
    }

    /** An int array with its length first; -1 for none. */
    private static void writeInts(DataOutputStream out, int[] values) throws IOException
    {
        out.writeShort(values != null ? values.length : -1);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException
    {
        int length = in.readShort();
        int[] values = length < 0 ? null : new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static boolean anyKeyPressed()
    {
        return keysPressed != 0;
    }

    /**
     * The UI sprites. SpriteSheet.assignBlock gives them their sheets: effectSprite, enemySprite and
     * panelMenuA share block 41, generalSprite and hudGraphics block 44, horseSprite block 54 and
     * markerUnit block 40.
     */
    public static Unit effectSprite = new Unit();
    public static Unit enemySprite = new Unit();
    public static Unit panelMenuA = new Unit();
    public static Unit generalSprite = new Unit();
    public static Unit hudGraphics = new Unit();
    public static Unit horseSprite = new Unit();
    /** Drawn and animated above any unit whose targetIndex is set. */
    public static Unit markerUnit = new Unit();
    /** When true, world animation and the marker stand still. */
    public static boolean paused;
    /** True on the frames the marker animation advances. */
    public static boolean markerFrame;

    /** One entry per unit of the stage. */
    public static short[] unitSlots;
    public static int unitSlotCount;
    /** Set when the first unit of the stage carries the params {1000, value}. */
    public static boolean stageMarkerSet;
    public static int stageMarkerValue;
    /** Flag ids and whether each one is set; a rule-2 trigger unit is disabled by its set flag. */
    public static short[] flagIds = new short[0];
    public static boolean[] flagStates = new boolean[0];
    /** Per draw group, the owners of borrowed overlay parts; SpriteSheet reads [group][0]. */
    public static byte[][] groupMembers;
    public static int shakeDuration;
    public static int shakeStrength;

    /** The open /ad.hy stream: one record per sprite block, each an int length and that many bytes. */
    public static DataInputStream resourceStream;

    public static boolean canAnimate()
    {
        return !paused;
    }

    public static boolean isMarkerFrame()
    {
        return markerFrame;
    }

    /** The marker played once over the unit the hero faces; it starts again when asked for. */
    public static void onMarkerDone()
    {
        markerUnit.setAnimation(0, true);
    }

    /** Runs after the scene is sorted and before it is painted. */
    public static void preparePaint()
    {
    }

    public static void shakeCamera(int duration)
    {
        shakeDuration = duration;
    }

    public static void setShakeStrength(int strength)
    {
        shakeStrength = strength;
    }

    /**
     * /sc.hy starts with an int stage count and count + 1 int offsets, each counted from the end of
     * that table; this leaves the stream at the record of the given stage.
     */
    public static void seekStage(DataInputStream in, int stage) throws IOException
    {
        int count = readInt(in);
        int[] offsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            offsets[i] = readInt(in);
        }
        in.skipBytes(offsets[stage]);
    }

    public static void openResource(String path)
    {
        resourceStream = new DataInputStream(org.microemu.MIDletBridge.getResourceAsStream(path.getClass(), path));
    }

    public static void closeResource()
    {
        try {
            resourceStream.close();
        } catch (IOException e) {
        }
        resourceStream = null;
    }

    /** Reads the next /ad.hy record as a PNG image. */
    public static Image readImage() throws IOException
    {
        byte[] data = new byte[readInt(resourceStream)];
        resourceStream.readFully(data);
        return Image.createImage(data, 0, data.length);
    }

    /** Skips the next /ad.hy record, whatever its type. */
    public static void skipImage() throws IOException
    {
        resourceStream.skipBytes(readInt(resourceStream));
    }

    /** ARGB4444 to ARGB8888: each 4-bit channel n becomes n * 17, so 0xF840 gives 0xFF884400. */
    public static int toColor(short color)
    {
        int a = (color >> 12) & 15;
        int r = (color >> 8) & 15;
        int g = (color >> 4) & 15;
        int b = color & 15;
        return (a * 17 << 24) | (r * 17 << 16) | (g * 17 << 8) | b * 17;
    }


    /** Set when the player's hp reaches 0. */
    public static boolean playerDead;
    /** Base of Creature.rollStepTicks. */
    public static byte stepBase;
    /** The "miss" (0) and "absorbed" (1) pictures of the floating hit numbers. */
    public Image[] popupImages = new Image[2];
    /** The sheet of the type-18 shots; null lets the emitter use its own. */
    public static SpriteSheet projectileSheet;

    /** Length of (dx, dy) in whole pixels, rounded down. */
    public static int distance(int dx, int dy)
    {
        int rest = dx * dx + dy * dy;
        int root = 0;
        int bit = 1 << 30;
        while (bit > rest) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (rest >= root + bit) {
                rest -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /** Angle of (dx, dy) in degrees, 0 to 359: 0 = +x, 90 = up (screen y grows down). */
    public static int angleOf(int dx, int dy)
    {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int angle = GfxTools.arcIndex(distance(dx, dy), dy);
        if (dx < 0) {
            angle = 180 - angle;
        }
        if (dy > 0) {
            angle = (360 - angle) % 360;
        }
        return angle;
    }

    /** Angle from one unit's position to another's, as angleOf. */
    public static int angleBetween(Unit from, Unit to)
    {
        return angleOf(to.x - from.x, to.y - from.y);
    }

    /** Facing toward (dx, dy) on its larger axis: 0 up, 1 down, 2 left, 3 right; -1 for none. */
    public static int directionOf(int dx, int dy)
    {
        if (dx == 0 && dy == 0) {
            return -1;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? 2 : 3;
        }
        return dy < 0 ? 0 : 1;
    }

    /** step packs a facing (0 up, 1 down, 2 left, 3 right) above bit 12 and pixels below it. */
    public static void moveEntity(Combatant mover, int step)
    {
        int pixels = step & 4095;
        switch (step >> 12) {
        case 0:
            mover.shiftY(-pixels);
            break;
        case 1:
            mover.shiftY(pixels);
            break;
        case 2:
            mover.shiftX(-pixels);
            break;
        case 3:
            mover.shiftX(pixels);
            break;
        }
    }

    /**
     * How far body may step toward dir (0 up, 1 down, 2 left, 3 right), up to speed pixels,
     * packed as dir << 12 | pixels: it stops at the stage's edge and at solid units.
     */
    public int computeStep(Unit body, int dir, int speed)
    {
        int dx = dir == 2 ? -1 : (dir == 3 ? 1 : 0);
        int dy = dir == 0 ? -1 : (dir == 1 ? 1 : 0);
        int pixels = 0;
        while (pixels < speed && canStand(body, body.x + dx * (pixels + 1), body.y + dy * (pixels + 1))) {
            pixels++;
        }
        return dir << 12 | pixels;
    }

    /** Skill effects 106 and 113 of attacker landing on victim knock it back a step, away from the attacker. */
    public void onEffectTriggered(Combatant attacker, Combatant victim)
    {
        Unit from = attacker.getBounds();
        Unit body = victim.getBounds();
        int dir = directionOf(body.x - from.x, body.y - from.y);
        if (dir >= 0) {
            moveEntity(victim, computeStep(body, dir, 12));
        }
    }

    /** Frees the creature linked to a hidden body whose hits ran out: it shows again. */
    public static void releaseUnit(int creatureIndex)
    {
        creatures[creatureIndex].clearFlags();
    }

    /** The holder of popupImages and the status icons. */
    public static GameCanvas getSpriteSheet()
    {
        return instance;
    }

    /** Draws frame `frame` of status icon `icon` above a combatant: /st.png holds 8 x 8 icons, a row per frame. */
    public void drawStatusFrame(Graphics g, int icon, int x, int y, int frame)
    {
        drawTile(g, statusIcons, frame * 16 + icon, x, y, 8);
    }

    /** The holder of the badge icons drawn above bosses. */
    public static GameCanvas getBadgeIcons()
    {
        return instance;
    }

    /** Draws badge icon `frame` (12 x 12, from /bd.png) centred above (x, y). */
    public void drawIcon(Graphics g, int frame, int x, int y)
    {
        drawTile(g, badgeIcons, frame, x - 6, y - 12, 12);
    }

    private Image statusIcons = loadImage("/st.png");
    private Image badgeIcons = loadImage("/bd.png");

    public static SpriteSheet getProjectileSheet()
    {
        return projectileSheet;
    }


    /** Camera scroll speed in pixels per frame; the player's moveSpeed while the camera follows. */
    public static int scrollSpeed;

    public static void setScrollSpeed(int speed)
    {
        scrollSpeed = speed;
    }

    /** The quest and status display changed. */
    public static void refreshStatus()
    {
    }

    /** Set when the stage-intro speaker is the merchant: the shop opens after the dialog. */
    public static boolean merchantOpen;
    /** The page that showDialogPage opens for item effect 31. */
    public static int menuId;

    /** Opens the game menu on tab page (item effect 31). */
    public static void showDialogPage(int page, int a, int b, int c, boolean d, boolean e)
    {
        instance.pauseForScreen();
        ((ForgeScreen) instance.screen).tab = page;
        menuOpen = true;
    }

    /** Notice for a collectible picked up (type, id, count). */
    public static void showItemMessage(int type, int id, int count, boolean show)
    {
        if (show) {
            showMessage("获得|" + ItemData.getNameAt(type, id) + " x" + count, 2);
        }
    }

    /** Told the level of the equipped weapon whenever stats are recalculated. */
    public static void setWeaponLevel(int weaponLevel)
    {
    }

    /** Tutorial hooks, fired on the last frame of the full attack combo. */
    public static void setGuideState(int state)
    {
    }

    public static void setGuideFlag(int flag)
    {
    }

    /** Map tile size in pixels; set with the map. */
    public static int tileSize;
    /** Skill levels indexed by skill effect id - 1 (ids 1 to 25); GameSession.skillLevels is this array. */
    public static short[] skillLevels = new short[25];


    /** The UI strings that the menus index (titles, yes/no, messages); "" where no menu uses the index. */
    public static String[] strings = {
        "", "等级不足", "", "是否丢弃?", "", "", "音量", "购买", "出售", "", "", "背包已满", "", "", "", "", "保存成功",
        "返回标题画面?", "", "", "是否分解?", "", "否", "是", "", "", "", "", "", "", "", "", "", "", "", "",
        "是否保存游戏?", "副将升级", "", "", "副将复活"
    };
    /** The in-game menu (ForgeScreen's six tabs) is open. */
    public static boolean menuOpen;
    /** Set when a menu panel needs its text rebuilt. */
    public static boolean menuDirty;
    /** The system menu (recharge, save, map, volume, hint, title) is open. */
    public static boolean systemMenuOpen;
    /** The area map is open. */
    public static boolean mapOpen;
    /** The generals panel is open (in battle, ForgeScreen.inBattle is set too). */
    public static boolean generalPanelOpen;
    /** A chest reward dialog is open. */
    public static boolean rewardDialogOpen;
    /** Whoever opened the generals panel; cleared when it closes. */
    public static Object panelOwner;
    /** Set when the player asks to go back to the title screen. */
    public static boolean titleRequested;
    public static boolean soundOn;
    public static int currentSound;
    /** Argument of the next openScreen. */
    public static int screenParam;
    /** The area map: its name, its index, and per map the origin (row*10+column) and size (columns*100+rows). */
    public static String mapName;
    public static int mapIndex;
    public static int[] mapOrigins;
    public static int[] mapSizes;
    /**
     * One row per room: [0] label, [2] map index, [3] column*100+row, [4] "n", "b" or other, [5]
     * direction of the linked cell, [6] door mask (top, left, bottom, right digits).
     */
    public static String[][] rooms;
    /** The room the player is in. */
    public static int roomIndex;
    /** The actors that keep animating while a menu is open. */
    public static Actor[] actors = new Actor[0];

    /** Menu item images: the collection tiles, the generals and the fallen generals. */
    public Image tomeIcons = loadImage("/tome.png");
    public Image generalIcons = loadImage("/gen.png");
    public Image fallenGeneralIcons = loadImage("/fallen.png");
    /** The discount-card badge of the shop, loaded from /zhe.png on first use. */
    public Image discountImage;

    /** A short on-screen notice at a vertical offset y. */
    public static void showMessage(String text, int kind, int y)
    {
        messages.addElement(new Object[] { text, new int[] { kind, y } });
    }

    /** Shows the quest hint text in a notice box, which fire closes. */
    public static void showHint(String text)
    {
        resetKeys();
        DialogBox.showNotice(text, 100);
    }

    /** Resumes play after ms milliseconds. */
    public static void resumeGame(int ms)
    {
        paused = false;
        resumeAt = now + ms;
    }

    /** Sound n is a tone (the game names no sound files), at the volume set, 0 to 8. */
    public static void playSound(int sound)
    {
        if (soundOn && volume > 0) {
            try {
                Manager.playTone(60 + sound, 200, volume * 100 / 8);
            } catch (Exception e) {
            }
        }
    }

    /** Screen 24 follows a change of equipment: the hero's stats are worked out again. */
    public static void openScreen(int screen)
    {
        if (screen == 24) {
            player.recalcStats();
        }
    }

    /** Leaves play for the title screen (the system menu's "back to title"). */
    public static void returnToTitle(boolean save)
    {
        DialogBox.reset();
        messages.removeAllElements();
        titleRequested = false;
        instance.titleRow = 0;
        instance.vm.releaseThread(0);
        gameState = STATE_TITLE;
    }

    /** The choice made in a list dialog of kind 18. */
    public static void handleDialogChoice(int choice)
    {
        DialogBox.reset();
        resumeGame(100);
    }

    /** Before a save: the record of that name (Loader_hytx) gives the slot the game is saved to. */
    public static void beginRequest(String name)
    {
        byte[] slot = readRecord(name);
        requestCode = slotRecord(slot != null ? slot[0] : 1);
    }

    /** Draws the portrait of the fielded general. */
    public static void drawPortrait(Graphics g, int x, int y, int mode, int anchor)
    {
        int general = GameSession.getSelectedSlotIndex();
        if (general >= 0) {
            if (portraitImage == null || portraitGeneral != general) {
                portraitGeneral = general;
                portraitImage = loadImage("/h/" + GENERAL_PORTRAITS[general] + ".png");
            }
            if (portraitImage != null) {
                g.drawImage(portraitImage, x, y, anchor);
            }
        }
    }

    /** Each general's picture among /h/n.png: the one the story table gives the same name. */
    private static final int[] GENERAL_PORTRAITS = { 1, 2, 9, 7, 11, 13, 15, 12, 8 };
    private static Image portraitImage;
    private static int portraitGeneral;

    /**
     * Draws tile number tile of image, the tiles being size x size pixels, left to right and then
     * top to bottom.
     */
    public static void drawTile(Graphics g, Image image, int tile, int x, int y, int size)
    {
        if (image != null) {
            int columns = image.getWidth() / size;
            if (columns < 1) {
                columns = 1;
            }
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(x, y, size, size);
            g.drawImage(image, x - tile % columns * size, y - tile / columns * size, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /** Draws a map marker, centred on (x, y): 0 town, 1 the player, 2 a boss (8 x 8 tiles of /mk.png). */
    public void drawMarker(Graphics g, int kind, int x, int y)
    {
        drawTile(g, markers, kind, x - 4, y - 4, 8);
    }

    private Image markers = loadImage("/mk.png");

    /** Closes the area map opened from play. */
    public void closeMap()
    {
        mapOpen = false;
        paused = false;
    }


    /** False while a script waits for the world (see waitType); the loop restarts the VM then. */
    public static boolean scriptActive;
    /** What a suspended script waits for: 0 turn, 1 camera, 2 walk, 4 placement, 5 effect, 6 fade. */
    public static int waitType;
    /** Set while a script cutscene (letterbox) is on. */
    public static boolean cutsceneMode;
    /** The camera keeps the player in view while this is set. */
    public static boolean cameraFollowsPlayer;
    /** A general slot that a script fields as the deputy (-1 none). */
    public static int teamSlot = -1;
    public static boolean teamMenuOpen;
    /** The Unit.units index a script placed last. */
    public static int activeUnitIndex;
    /** Set when the next scene is to fade in. */
    public static boolean fadeOnEnter;
    /** The scene that changeState(0) loads. */
    public static int pendingScene;
    public static boolean sceneLoaded;
    public static int selection;
    /** Narration boxes shown by scripts. */
    public static int dialogCount;
    /** Set by the script command that ends the story. */
    public static boolean endRequested;
    /** The picture /chibi.png, loaded by a script command. */
    public Image chibiImage;

    /** Called by the VM when the running script has returned: play goes on, or the story ends. */
    public void onScriptEnd()
    {
        scriptRunning = false;
        cutsceneMode = false;
        setLetterbox(false);
        chibiImage = null;
        cameraFollowsPlayer = true;
        if (gameState == STATE_SCRIPT) {
            gameState = STATE_PLAY;
        }
        if (endRequested) {
            endRequested = false;
            returnToTitle(false);
        }
    }

    /**
     * A story battle: it is fought while the script holds play (state 9), the hidden companion
     * sitting it out, until the script goes back to play (state 4).
     */
    public void beginBattle()
    {
        battleOn = true;
        showMessage("战斗开始", 3);
    }

    private static boolean battleOn;

    /** State 0 loads pendingScene at the start of the next frame. */
    public void changeState(int state)
    {
        if (state == 0) {
            sceneRequested = true;
        }
    }

    private static boolean sceneRequested;
    /** Where enterScene puts the hero: a unit of the new stage, or a point; none keeps the stage's own place. */
    private static int entryUnit = -1;
    private static int entryX;
    private static int entryY;

    /**
     * Loads pendingScene, unless the level lock (levelsLocked, from lockedLevel on) keeps it
     * shut; the hero keeps facing the same way.
     */
    private void loadScene()
    {
        sceneRequested = false;
        if (levelsLocked && lockedLevel > 0 && pendingScene >= lockedLevel) {
            showMessage("提示:关卡未开启", 1);
            sceneLoaded = true;
        } else {
            int facing = player.facing;
            loadStage(pendingScene);
            if (entryUnit >= 0) {
                player.setPosition(Unit.units[entryUnit].x, Unit.units[entryUnit].y);
            } else if (entryX != 0 || entryY != 0) {
                player.setPosition(entryX, entryY);
            }
            player.setDirection(facing);
            player.getBounds().setAnimation(facing * 9, true);
            resetView();
            if (fadeOnEnter) {
                fadeOnEnter = false;
                startFade(1);
            }
        }
        entryUnit = -1;
        entryX = 0;
        entryY = 0;
    }

    /** The camera jumps to where it is headed. */
    public static void resetView()
    {
        if (cameraFollowsPlayer) {
            cameraTargetX = player.getBounds().x - (SCREEN_WIDTH >> 1);
            cameraTargetY = player.getBounds().y - (SCREEN_HEIGHT >> 1);
        }
        cameraX = clamp(cameraTargetX, stageWidth - SCREEN_WIDTH);
        cameraY = clamp(cameraTargetY, stageHeight - SCREEN_HEIGHT);
    }

    /** A creature's body takes the AI mode (1 wanders, others follow their route). */
    public static void setUnitBehavior(Unit unit, int mode)
    {
        if (unit.linkedIndex >= 0) {
            creatures[unit.linkedIndex].setAiMode(mode);
        }
    }

    /**
     * Turns a unit to dir (0 up, 1 down, 2 left, 3 right): the hero's facings are 9 animations
     * apart; other units stand in animations 4 to 7 and walk in 0 to 3, as creatures do.
     */
    public static void setUnitDirection(Unit unit, int dir)
    {
        if (unit == player.getBounds()) {
            player.setDirection(dir);
            unit.setAnimation(dir * 9, false);
        } else {
            if (unit.combatant != null) {
                unit.combatant.facing = (byte) dir;
            }
            unit.setAnimation(dir + 4, false);
        }
    }

    /** Starts unit walking to unit.frameValues = {x, y, speed, done}; it stops moving there. */
    public static void startMoving(Unit unit)
    {
        if (!walkers.contains(unit)) {
            walkers.addElement(unit);
        }
    }

    private static Vector walkers = new Vector();

    /**
     * The camera heads for the unit (centred), scrolling at scrollSpeed or at once; with follow
     * it keeps to the unit as it moves.
     */
    public static void focusUnit(Unit unit, boolean follow, boolean scroll)
    {
        cameraFollowsPlayer = false;
        cameraUnit = follow ? unit : null;
        cameraTargetX = unit.x - (SCREEN_WIDTH >> 1);
        cameraTargetY = unit.y - (SCREEN_HEIGHT >> 1);
        if (!scroll) {
            resetView();
        }
    }

    /** The unit the camera keeps to while it does not follow the player. */
    private static Unit cameraUnit;

    /** Scrolls the view origin to (x, y) at scrollSpeed, or at once. */
    public static void scrollCamera(int x, int y, int mode, boolean instant)
    {
        cameraUnit = null;
        cameraTargetX = x;
        cameraTargetY = y;
        if (instant) {
            resetView();
        }
    }

    /** Black bars slide in over the top and bottom of the screen, or out. */
    public static void setLetterbox(boolean on)
    {
        letterboxTarget = on ? 40 : 0;
    }

    private static int letterbox;
    private static int letterboxTarget;

    /** The hero stands still while the cutscene plays. */
    public static void beginCutscene()
    {
        player.setBodyAnim(player.getBounds(), player.facing * 9, false);
        resetKeys();
    }

    /** Mode 4 fades to black and back; any other mode fades in from black. */
    public static void startFade(int mode)
    {
        fadeMode = mode;
        fadeStart = now;
    }

    private static int fadeMode;
    private static long fadeStart;
    public static final int FADE_TIME = 1000;

    /** Plays animation id of the effect block once, on the hero; its unit turns off when done. */
    public static void playEffect(int id)
    {
        Unit hero = player.getBounds();
        effectUnit = Unit.units[GameSession.baseSpriteIndex];
        effectUnit.x = hero.x;
        effectUnit.y = hero.y;
        effectUnit.disabled = false;
        effectUnit.layer = 1;
        effectUnit.looping = false;
        effectUnit.timerTick = -2L;
        effectUnit.setAnimation(id, true);
    }

    private static Unit effectUnit;

    /**
     * Loads stage `scene` at the start of the next frame, the hero at unit `unit` of it, or else at
     * (x, y), or else where the stage puts it.
     */
    public static void enterScene(int scene, int x, int y, int unit, boolean spawn, boolean fade)
    {
        pendingScene = scene;
        entryUnit = unit;
        entryX = x;
        entryY = y;
        instance.changeState(0);
    }

    /** The chapter is done: the levels after this stage stay locked until they are bought (SMS stage 9). */
    public static void finishChapter()
    {
        levelsLocked = true;
        lockedLevel = stage + 1;
        showMessage("本章完", 3);
    }
}
