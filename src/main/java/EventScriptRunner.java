/**
 * Runs one script command at a time against the shared game state. Each command reads its
 * arguments by position and then calls popArgs with the number of argument slots it used, so the
 * script resumes at the next command.
 */
public final class EventScriptRunner {

    /**
     * Set once by the constructor; the battle, scene-change and portrait-loading commands in
     * execute go through this instance.
     */
    private GameCanvas game;
    /**
     * Every argument read, result write, delay, suspension and argument pop goes through this
     * machine, always keyed by the scriptIdx passed to execute.
     */
    private VirtualMachine vm;
    public int threadId;
    public String opName;
    public boolean registered;
    /**
     * Starts at -1, which matches no case in execute, so a runner does nothing until a command
     * number is assigned.
     */
    public int commandType = -1;

    /**
     * Static, so one value is shared by every runner. Command 43 sets it false when no deputy is
     * selected, and command 13 reads it and then sets it back to true.
     */
    private static boolean resumeFlag = true;

    public EventScriptRunner(GameCanvas gc, VirtualMachine machine) {
        game = gc;
        vm = machine;
    }

    /**
     * Reading does not advance anything. The position counts from the start of the current
     * command's arguments until popArgs moves past them, so repeated reads of the same position
     * return the same slot.
     */
    private int readInt(int scriptIdx, int pos) {
        return vm.getIntAt(scriptIdx, pos);
    }

    private String readString(int scriptIdx, int pos) {
        return vm.getStringAt(scriptIdx, pos);
    }

    // Arguments: mode, count, then three ints per entry.
    private void applyEntries(int scriptIdx) {
        // p counts the slots read so far and is also the count given to popArgs. For example,
        // count 2 reads 2 + 3 * 2 = 8 slots.
        int p = 0;
        int mode = vm.getIntAt(scriptIdx, p++);
        int count = vm.getIntAt(scriptIdx, p++);
        int[] targetIds = new int[count];
        int[] notifyFlags = new int[count];
        int[] requiredCounts = new int[count];
        int[] progressCounts = new int[count];
        for (int i = 0; i < count; i++) {
            targetIds[i] = vm.getIntAt(scriptIdx, p++);
            notifyFlags[i] = vm.getIntAt(scriptIdx, p++);
            requiredCounts[i] = vm.getIntAt(scriptIdx, p++);
            // Progress always starts at zero, whatever the player had for these targets before.
            progressCounts[i] = 0;
        }
        // Mode 0 replaces the requirements of the player's current quest. Any other mode attaches
        // them to the quest of GameSession.currentEventId.
        if (mode == 0) {
            GameCanvas.player.setCurrentQuestRequirements(targetIds, notifyFlags, requiredCounts, progressCounts);
        } else {
            GameCanvas.player.setQuestRequirements(GameSession.currentEventId, targetIds, notifyFlags, requiredCounts, progressCounts);
        }
        vm.popArgs(scriptIdx, p);
    }

    // Mode 0 grants silently; otherwise the rewards are collected into a message.
    private void grantRewards(int scriptIdx) {
        // Entries have different widths: item entries (type 2) take three slots and the others
        // take two. For example, count 2 with a gold entry and an item entry consumes 2 + 2 + 3 =
        // 7 slots.
        int p = 0;
        int mode = vm.getIntAt(scriptIdx, p++);
        int count = vm.getIntAt(scriptIdx, p++);
        StringBuffer obtained = new StringBuffer();
        obtained.append("");
        for (int i = 0; i < count; i++) {
            int type = vm.getIntAt(scriptIdx, p++);
            int val = vm.getIntAt(scriptIdx, p++);
            switch (type) {
                case 0:
                    // Both branches grant the same gold. Only the non-zero mode also adds a line
                    // to the message.
                    if (mode == 0) {
                        GameCanvas.player.gainGold(val);
                    } else {
                        GameCanvas.player.gainGold(val);
                        obtained.append("金钱  +").append(val).append("|");
                    }
                    break;
                case 1:
                    if (mode == 0) {
                        GameCanvas.player.gainExp(val);
                    } else if (mode == 1) {
                        int gainedExp = GameCanvas.player.gainExp(val);
                        obtained.append("经验  +").append(gainedExp).append("|");
                    }
                    break;
                case 2:
                    // The item code packs category and index. For example, 3005 gives category 3
                    // and index 5.
                    int itemCat = val / 1000;
                    int itemIdx = val % 1000;
                    int itemCount = vm.getIntAt(scriptIdx, p++);
                    if (mode == 0) {
                        GameCanvas.player.addItemToSlot(itemCat, itemIdx, itemCount);
                    } else {
                        String itemName = ItemData.getNameAt(itemCat, itemIdx);
                        // In non-zero modes the item is not added directly. It is queued in
                        // GameSession.pendingItems, and only when compactSlots returns a positive
                        // value. Otherwise it is neither queued nor listed.
                        if (GameCanvas.player.compactSlots() > 0) {
                            if (itemCount == 1) {
                                obtained.append(itemName).append("|");
                            } else {
                                obtained.append(itemName).append(" x").append(itemCount).append("|");
                            }
                            int[] pendingItem = new int[3];
                            pendingItem[0] = itemCat;
                            pendingItem[1] = itemIdx;
                            pendingItem[2] = itemCount;
                            GameSession.pendingItems.addElement(pendingItem);
                        }
                    }
                    break;
                case 3:
                    // Types 3 and 4 ignore mode, so they add a message line even in the silent
                    // mode 0.
                    GameSession.findAndClearItem(val);
                    String recipeName = ItemData.getNameById(val);
                    obtained.append(recipeName).append("兵器谱").append(" x 1").append("|");
                    break;
                case 4:
                    GameSession.collectSet(val);
                    String accName = ItemData.getNameById(val);
                    obtained.append(accName).append(" |");
                    break;
            }
        }
        // A message appears only when at least one line was appended. An all-silent grant
        // therefore shows nothing.
        if (!obtained.toString().equals("")) {
            GameCanvas.showMessage("获得|" + obtained.toString(), 2);
        }
        // The thread is suspended after the message is queued. popArgs still runs so that the
        // script resumes past all slots read, including the extra count slot of each item entry.
        vm.stopThread(scriptIdx);
        vm.popArgs(scriptIdx, p);
    }

    /**
     * Holds 46 entries, h01 through h46, in order.
     */
    public static final String[] opNames = new String[] {
        "h01", "h02", "h03", "h04", "h05", "h06", "h07", "h08", "h09", "h10",
        "h11", "h12", "h13", "h14", "h15", "h16", "h17", "h18", "h19", "h20",
        "h21", "h22", "h23", "h24", "h25", "h26", "h27", "h28", "h29", "h30",
        "h31", "h32", "h33", "h34", "h35", "h36", "h37", "h38", "h39", "h40",
        "h41", "h42", "h43", "h44", "h45", "h46"
    };

    // Runs the script command selected by commandType.
    public final void execute(int scriptIdx) {
        // Values with no case here, such as 32 or anything outside 0 to 45, fall through without
        // reading or popping arguments.
        switch (commandType) {
        case 0: {
            int questState = GameCanvas.player.getQuestState(GameSession.currentEventId);
            // A negative state from the player is reported as 0, so scripts only ever see values
            // of 0 or more.
            vm.setResult(scriptIdx, 0, questState < 0 ? 0 : questState);
            break;
        }
        case 1:
            // This stores 0 while a dialog is open and 1 once it is closed. Query commands like
            // this store a result and do not call popArgs.
            vm.setResult(scriptIdx, 0, GameCanvas.dialogOpen ? 0 : 1);
            break;
        case 2: {
            GameCanvas.dialogState = -102;
            int type = readInt(scriptIdx, 0);
            String text = readString(scriptIdx, 1);
            GameCanvas.dialogOpen = true;
            GameCanvas.cutsceneActive = true;
            // Type 1000 shows the text with no speaker name and portrait -1. Any other type
            // becomes GameSession.currentSpeaker, which command 4 later returns, and the name and
            // portrait are looked up from it.
            if (type == 1000) {
                DialogBox.showPicture((String)null, text, -1);
            } else {
                GameSession.currentSpeaker = type;
                DialogBox.showPicture(GameSession.getSpeakerName(), text, GameSession.getSpeakerPortrait());
            }
            vm.popArgs(scriptIdx, 2);
            break;
        }
        case 3:
            // Any non-zero argument turns the flag on, not only 1.
            GameCanvas.cutsceneActive = readInt(scriptIdx, 0) != 0;
            vm.popArgs(scriptIdx, 1);
            break;
        case 4:
            vm.setResult(scriptIdx, 0, GameSession.currentSpeaker);
            break;
        case 5: {
            int questState = readInt(scriptIdx, 0);
            GameCanvas.player.setQuestState(GameSession.currentEventId, questState);
            vm.popArgs(scriptIdx, 1);
            break;
        }
        case 6: {
            String title = readString(scriptIdx, 0);
            String desc = readString(scriptIdx, 1);
            boolean challenge = readInt(scriptIdx, 2) != 0;
            GameCanvas.player.showQuest(GameSession.currentEventId, title, desc, challenge);
            // The quest is recorded first, then a notice with the title is shown, and then the
            // thread suspends until resumed elsewhere.
            GameCanvas.showMessage("任务|" + title + "", 3);
            vm.stopThread(scriptIdx);
            vm.popArgs(scriptIdx, 3);
            break;
        }
        case 7: {
            // The name is trimmed, and an empty or all-space name is passed to updateQuest as
            // null.
            String npcName = readString(scriptIdx, 0).trim();
            String request = readString(scriptIdx, 1);
            boolean need = readInt(scriptIdx, 2) != 0;
            if (npcName.equals("")) {
                npcName = null;
            }
            GameCanvas.player.updateQuest(GameSession.currentEventId, npcName, request, need);
            vm.popArgs(scriptIdx, 3);
            break;
        }
        case 8:
            // Takes no arguments, so popArgs is given 0. refreshStatus follows each change to
            // quests or completions in this switch.
            GameCanvas.player.completeQuest();
            GameCanvas.refreshStatus();
            vm.popArgs(scriptIdx, 0);
            break;
        case 9:
            GameCanvas.player.addQuest(readInt(scriptIdx, 0));
            GameCanvas.refreshStatus();
            vm.popArgs(scriptIdx, 1);
            break;
        case 10: {
            int newDir = readInt(scriptIdx, 0);
            int charId = readInt(scriptIdx, 1);
            // Here 1000 means the player's own unit. Values below 1000 index Unit.units, and that
            // unit becomes the partner. Values above 1000 act on the current partner. The unit
            // turned is the one animated.
            if (charId == 1000) {
                // Both the stored animState and the running animation are set, so the new
                // direction holds after the animation restarts.
                GameCanvas.player.getBounds().animState = (short)newDir;
                GameCanvas.player.getBounds().setAnimation(newDir, true);
            } else if (charId < 1000) {
                Unit unit = Unit.units[charId];
                unit.animState = (short)newDir;
                unit.setAnimation(newDir, true);
                // This makes the indexed unit the one the greater-than-1000 branch acts on in
                // later calls.
                GameCanvas.player.statusSprite = unit;
            } else {
                GameCanvas.player.statusSprite.animState = (short)newDir;
                GameCanvas.player.statusSprite.setAnimation(newDir, true);
            }
            // waitType 0 with scriptActive cleared, and the thread is suspended here even though
            // nothing is moving.
            GameCanvas.scriptActive = false;
            GameCanvas.waitType = 0;
            vm.stopThread(scriptIdx);
            vm.popArgs(scriptIdx, 2);
            break;
        }
        case 11: {
            int npcIdx = readInt(scriptIdx, 0);
            int moveMode = readInt(scriptIdx, 1);
            // The index is used without a range check, so scripts must pass a valid slot of
            // Unit.units.
            Unit npc = Unit.units[npcIdx];
            GameCanvas.setUnitBehavior(npc, moveMode);
            vm.popArgs(scriptIdx, 2);
            break;
        }
        case 12:
            // The delay is set on the thread before the battle starts. A partner in party[1] is
            // hidden only while autoRefill is on.
            vm.setDelay(scriptIdx, 100);
            if (GameSession.autoRefill && GameCanvas.party[1] != null) {
                GameCanvas.party[1].getBounds().hidden = true;
            }
            GameCanvas.setState(GameCanvas.STATE_SCRIPT);
            game.beginBattle();
            vm.popArgs(scriptIdx, 0);
            break;
        case 13:
            // Only an argument of 1 marks the current event completed. Every other value just
            // restores normal play.
            if (readInt(scriptIdx, 0) == 1) {
                GameCanvas.player.addCompleted(GameSession.getItemIdOffset(GameSession.currentEventId));
                GameCanvas.refreshStatus();
            }
            GameCanvas.cameraFollowsPlayer = true;
            GameCanvas.setScrollSpeed(GameCanvas.player.moveSpeed);
            GameCanvas.resetView();
            GameCanvas.setState(GameCanvas.STATE_PLAY);
            // The partner is shown again only when autoRefill is on, a deputy has a field index
            // and resumeFlag is still true. Otherwise resumeFlag is set back to true, so a false
            // value from command 43 blocks exactly one reveal.
            if (GameSession.autoRefill && DeputyGeneral.fieldIndex > -1 && resumeFlag) {
                GameCanvas.party[1].getBounds().hidden = false;
            } else {
                resumeFlag = true;
            }
            vm.popArgs(scriptIdx, 1);
            break;
        case 14:
            GameCanvas.player.dialogTitle = readString(scriptIdx, 0);
            vm.popArgs(scriptIdx, 1);
            break;
        case 15:
            applyEntries(scriptIdx);
            break;
        case 16: {
            int taskId = GameCanvas.player.findQuestIndex(GameSession.currentEventId);
            // The lookup uses the index found for the current event, and the result is written as
            // 1 for done and 0 otherwise.
            boolean done = GameCanvas.player.isQuestDone(taskId);
            vm.setResult(scriptIdx, 0, done ? 1 : 0);
            break;
        }
        case 17:
            grantRewards(scriptIdx);
            break;
        case 18: {
            int teamMode = readInt(scriptIdx, 0);
            int slot = readInt(scriptIdx, 1);
            // Modes 0 and 1 both store the slot. Any other mode leaves teamSlot unchanged, but the
            // team menu is closed in every case.
            if (teamMode == 0) {
                GameCanvas.teamSlot = slot;
            } else if (teamMode == 1) {
                GameCanvas.teamSlot = slot;
            }
            GameCanvas.teamMenuOpen = false;
            vm.popArgs(scriptIdx, 2);
            break;
        }
        case 19: {
            int charId = readInt(scriptIdx, 0);
            int toggle = readInt(scriptIdx, 1);
            Unit unit = Unit.units[charId];
            // A toggle of 0 hides the unit, and any other value shows it.
            unit.hidden = (toggle == 0);
            vm.popArgs(scriptIdx, 2);
            break;
        }
        case 20: {
            int charId = readInt(scriptIdx, 0);
            int focusCamera = readInt(scriptIdx, 1);
            int tx = readInt(scriptIdx, 2);
            int ty = readInt(scriptIdx, 3);
            int speed = readInt(scriptIdx, 4);
            int needWait = readInt(scriptIdx, 5);
            int defDir = readInt(scriptIdx, 6);
            int refChar = readInt(scriptIdx, 7);
            Unit unit = Unit.units[charId];
            int originX = unit.x;
            int originY = unit.y;
            if (focusCamera == 1) {
                GameCanvas.setScrollSpeed(speed);
                // Unit 0 is focused with true as the second argument, and every other unit with
                // false.
                if (charId == 0) {
                    GameCanvas.focusUnit(unit, true, true);
                } else {
                    GameCanvas.focusUnit(unit, false, true);
                }
            }
            unit.frameValues = null;
            // frameValues holds the move order as [target x, target y, speed, needWait]. It is
            // filled here before startMoving is called.
            unit.frameValues = new int[4];
            // A target of (0, 0) means move to unit refChar's current position. For example, a
            // unit at (100, 100) with refChar at (160, 100) gets the offset (60, 0) for
            // directionOf.
            if (tx == 0 && ty == 0) {
                unit.frameValues[0] = Unit.units[refChar].x;
                unit.frameValues[1] = Unit.units[refChar].y;
                tx = unit.frameValues[0];
                ty = unit.frameValues[1];
            } else {
                unit.frameValues[0] = tx;
                unit.frameValues[1] = ty;
            }
            // When directionOf returns a negative value, the script's default direction is used.
            int dir = GameCanvas.directionOf(tx - originX, ty - originY);
            if (dir < 0) {
                dir = defDir;
            }
            unit.frameValues[2] = speed;
            unit.frameValues[3] = needWait;
            GameCanvas.setUnitDirection(unit, dir);
            GameCanvas.startMoving(unit);
            unit.moving = true;
            unit.hidden = false;
            // waitType 2 is set even when the script does not wait. The wait only takes effect if
            // the thread is stopped below.
            GameCanvas.waitType = 2;
            // When needWait is 1, the script suspends. Otherwise it goes on while the unit is still
            // moving.
            if (needWait == 1) {
                GameCanvas.scriptActive = false;
                vm.stopThread(scriptIdx);
            }
            // All eight argument slots are popped whether or not the thread suspended.
            vm.popArgs(scriptIdx, 8);
            break;
        }
        case 21: {
            // The argument is scaled by 100. For example, 5 becomes a delay of 500 in the units
            // setDelay uses.
            int delay = readInt(scriptIdx, 0) * 100;
            vm.setDelay(scriptIdx, delay);
            vm.popArgs(scriptIdx, 1);
            break;
        }
        case 22: {
            int charId = readInt(scriptIdx, 0);
            int initState = readInt(scriptIdx, 1);
            int px = readInt(scriptIdx, 2);
            int py = readInt(scriptIdx, 3);
            int needWait = readInt(scriptIdx, 4);
            Unit unit = Unit.units[charId];
            GameCanvas.activeUnitIndex = charId;
            // With state 4, py is a unit index and the unit moves to that unit's position, while
            // px is ignored. State 3 hides the unit, state 2 uses (px, py) as coordinates, and any
            // other state treats px as an animation number.
            if (initState == 4) {
                if (unit.combatant != null) {
                    // A unit with a combatant is moved through the combatant, and one without has
                    // its fields set directly.
                    unit.combatant.setPosition(Unit.units[py].x, Unit.units[py].y);
                } else {
                    unit.x = Unit.units[py].x;
                    unit.y = Unit.units[py].y;
                }
                unit.pendingFlag = true;
            } else if (initState == 3) {
                unit.hidden = true;
                unit.pendingFlag = true;
            } else if (initState == 2) {
                if (unit.combatant != null) {
                    unit.combatant.setPosition(px, py);
                } else {
                    unit.x = px;
                    unit.y = py;
                }
                unit.pendingFlag = true;
            } else {
                unit.setAnimation(px, true);
            }
            unit.moving = false;
            // The state change and waitType 4 apply in every branch. Only needWait 1 suspends the
            // script.
            GameCanvas.setState(9);
            GameCanvas.waitType = 4;
            if (needWait == 1) {
                GameCanvas.scriptActive = false;
                vm.stopThread(scriptIdx);
            }
            vm.popArgs(scriptIdx, 5);
            break;
        }
        case 23: {
            int value = readInt(scriptIdx, 0);
            // A value of 1 starts a cutscene and suspends. Any other value ends it and delays the
            // thread by 2000 instead.
            if (value == 1) {
                GameCanvas.cutsceneMode = true;
                GameCanvas.scriptActive = false;
                GameCanvas.setLetterbox(true);
                GameCanvas.beginCutscene();
                vm.stopThread(scriptIdx);
            } else {
                GameCanvas.cutsceneMode = false;
                GameCanvas.setLetterbox(false);
                vm.setDelay(scriptIdx, 2000);
            }
            vm.popArgs(scriptIdx, 1);
            break;
        }
        case 24: {
            int mode = readInt(scriptIdx, 0);
            // The fade starts in every mode. Only mode 1 makes the script wait, with waitType 6.
            GameCanvas.startFade(4);
            if (mode == 1) {
                GameCanvas.waitType = 6;
                GameCanvas.scriptActive = false;
                vm.stopThread(scriptIdx);
            }
            vm.popArgs(scriptIdx, 1);
            break;
        }
        case 25: {
            int effectId = readInt(scriptIdx, 0);
            int needWait = readInt(scriptIdx, 1);
            GameCanvas.playEffect(effectId);
            if (needWait == 1) {
                // Only needWait 1 suspends, with waitType 5. Otherwise the script goes on while
                // the effect plays.
                GameCanvas.waitType = 5;
                GameCanvas.scriptActive = false;
                vm.stopThread(scriptIdx);
            }
            vm.popArgs(scriptIdx, 2);
            break;
        }
        case 26: {
            int sceneId = readInt(scriptIdx, 0);
            int entryX = readInt(scriptIdx, 1);
            int entryY = readInt(scriptIdx, 2);
            int spawn = readInt(scriptIdx, 3);
            int weaponType = readInt(scriptIdx, 4);
            int fade = readInt(scriptIdx, 5);
            int npcIdx = readInt(scriptIdx, 6);
            // 1000 is turned into -1 before it is passed to enterScene.
            if (npcIdx == 1000) {
                npcIdx = -1;
            }
            GameCanvas.player.faceDirection(weaponType);
            if (fade == 1) {
                // The flag is only ever set here, never cleared. A fade of 0 leaves any earlier
                // true value in place.
                GameCanvas.fadeOnEnter = true;
            }
            // spawn and fade become booleans, with any non-zero value counting as true. The thread
            // always suspends after the scene change is requested.
            GameCanvas.enterScene(sceneId, entryX, entryY, npcIdx, spawn != 0, fade != 0);
            vm.stopThread(scriptIdx);
            vm.popArgs(scriptIdx, 7);
            break;
        }
        case 27: {
            int sceneId = readInt(scriptIdx, 0);
            // The value is stored as the pending scene before
            // the state change.
            GameCanvas.pendingScene = sceneId;
            game.changeState(0);
            // sceneLoaded is cleared after changeState(0), so the following load starts from the
            // pendingScene just stored.
            GameCanvas.sceneLoaded = false;
            vm.popArgs(scriptIdx, 1);
            break;
        }
        case 28: {
            int eventIdx = readInt(scriptIdx, 0);
            // Unlike command 13, this marks an event given by the script, not the current one.
            GameCanvas.player.addCompleted(GameSession.getItemIdOffset(eventIdx));
            GameCanvas.refreshStatus();
            vm.popArgs(scriptIdx, 1);
            break;
        }
        case 29: {
            // These arguments are read and discarded. popArgs still has to skip them.
            readInt(scriptIdx, 0);
            readString(scriptIdx, 1);
            GameCanvas.selection = -1;
            vm.popArgs(scriptIdx, 2);
            break;
        }
        case 30: {
            int targetId = readInt(scriptIdx, 0);
            int count = readInt(scriptIdx, 1);
            // Progress is keyed by target id, not by the current event.
            GameCanvas.player.addQuestProgress(targetId, count);
            vm.popArgs(scriptIdx, 2);
            break;
        }
        case 31: {
            int target = readInt(scriptIdx, 0);
            int targetX = readInt(scriptIdx, 1);
            int targetY = readInt(scriptIdx, 2);
            int moveMode = readInt(scriptIdx, 3);
            // Here 1000 means the scroll target is given directly in the arguments. Otherwise
            // target is a unit index. In both cases the point is shifted by (-120, -160). For
            // example, (300, 400) scrolls to (180, 240).
            if (target == 1000) {
                GameCanvas.cameraFollowsPlayer = false;
                GameCanvas.scrollCamera(targetX - 120,
                            targetY - 160,
                            moveMode, false);
            } else {
                GameCanvas.cameraFollowsPlayer = false;
                Unit unit = Unit.units[target];
                GameCanvas.scrollCamera(unit.x - 120,
                            unit.y - 160,
                            moveMode, false);
            }
            // waitType 1 marks a camera wait, and the script stays suspended until the scroll
            // ends.
            GameCanvas.waitType = 1;
            GameCanvas.scriptActive = false;
            vm.stopThread(scriptIdx);
            vm.popArgs(scriptIdx, 4);
            break;
        }
        case 33: {
            // All four arguments are unused, but popArgs must still consume 4 slots.
            readInt(scriptIdx, 0);
            readInt(scriptIdx, 1);
            readInt(scriptIdx, 2);
            readInt(scriptIdx, 3);
            vm.popArgs(scriptIdx, 4);
            break;
        }
        case 34: {
            GameCanvas.dialogState = -102;
            String text = readString(scriptIdx, 0);
            GameCanvas.dialogOpen = true;
            GameCanvas.cutsceneActive = true;
            // Like command 2, this opens the dialog and cutscene flags. It also raises dialogCount
            // and shows the text as a notice with 100.
            GameCanvas.dialogCount++;
            DialogBox.showNotice(text, 100);
            vm.popArgs(scriptIdx, 1);
            break;
        }
        case 35: {
            // The argument is read and discarded. The camera then focuses on Unit.units[0] and
            // waits the same way as command 31.
            readInt(scriptIdx, 0);
            GameCanvas.cameraFollowsPlayer = false;
            GameCanvas.focusUnit(Unit.units[0], true, false);
            GameCanvas.waitType = 1;
            GameCanvas.scriptActive = false;
            vm.stopThread(scriptIdx);
            vm.popArgs(scriptIdx, 1);
            break;
        }
        case 36:
            // A query that stores the player's speed and pops nothing.
            vm.setResult(scriptIdx, 0, GameCanvas.player.speed);
            break;
        case 37: {
            int eventIdx = readInt(scriptIdx, 0);
            int completedIndex = GameCanvas.player.findCompletedIndex(GameSession.getItemIdOffset(eventIdx));
            // The event index is read from position 0, but the result is written to position 1. As
            // with other queries, nothing is popped.
            vm.setResult(scriptIdx, 1, completedIndex > -1 ? 1 : 0);
            break;
        }
        case 38:
            // The argument is unused, but it is still counted in popArgs.
            readInt(scriptIdx, 0);
            game.chibiImage = GameCanvas.loadImage("/chibi.png");
            vm.popArgs(scriptIdx, 1);
            break;
        case 39:
            GameCanvas.finishChapter();
            vm.popArgs(scriptIdx, 0);
            break;
        case 40:
            // Stats are recomputed after slot 0 is removed, so derived values match the new
            // equipment.
            GameCanvas.player.removeSlot(0);
            GameCanvas.player.recalcStats();
            vm.popArgs(scriptIdx, 0);
            break;
        case 41: {
            int itemCode = readInt(scriptIdx, 0);
            int slot = readInt(scriptIdx, 1);
            // For example, itemCode 2015 gives category 2 and index 15, and one such item is
            // added.
            int itemCat = itemCode / 1000;
            int itemIdx = itemCode % 1000;
            GameCanvas.player.addItemWithBonus(itemCat, itemIdx, 1, slot, -1);
            // The reference to the item in slot 0 is taken before copySlot changes the slot order.
            ItemData item = GameCanvas.player.getSlot(0);
            // Together with setSlot, this exchanges slot 0 with slot targetSlot - 3. For example,
            // a targetSlot of 5 exchanges slots 0 and 2.
            GameCanvas.player.copySlot(GameCanvas.player.targetSlot - 3, 0);
            GameCanvas.player.setSlot(item, GameCanvas.player.targetSlot - 3);
            GameCanvas.player.recalcStats();
            vm.popArgs(scriptIdx, 2);
            break;
        }
        case 42: {
            int goldAmt = readInt(scriptIdx, 0);
            int diamondAmt = readInt(scriptIdx, 1);
            // Only opens the confirmation with the two amounts. The script does not wait for the
            // answer.
            SmsShopMenu.showSmsConfirm(goldAmt, diamondAmt);
            vm.popArgs(scriptIdx, 2);
            break;
        }
        case 43: {
            // The value is also reported to the script, 1 when a deputy is selected and 0 when
            // not. The false flag set here is consumed by command 13.
            if (DeputyGeneral.selectedIndex <= -1) {
                resumeFlag = false;
            }
            vm.setResult(scriptIdx, 0, DeputyGeneral.selectedIndex > -1 ? 1 : 0);
            break;
        }
        case 44: {
            int slotIdx = readInt(scriptIdx, 0);
            int newState = readInt(scriptIdx, 1);
            int level = readInt(scriptIdx, 2);
            // A negative slot skips the update, but all three slots are still popped.
            if (slotIdx > -1) {
                DeputyGeneral.setSlotState(slotIdx, newState, level);
            }
            vm.popArgs(scriptIdx, 3);
            break;
        }
        case 45:
            // Also turns the letterbox off. The command takes no arguments.
            GameCanvas.endRequested = true;
            GameCanvas.setLetterbox(false);
            vm.popArgs(scriptIdx, 0);
            break;
        }
    }
}
