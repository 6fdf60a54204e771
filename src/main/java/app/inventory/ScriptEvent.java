/*
 * Runs packed integer event scripts against a shared game world and steers non-player units
 * between script steps. `execute` walks one row of `world.scriptCode` from the event's saved step.
 * Each instruction is gated by a state nibble and a target nibble and dispatched on an opcode
 * nibble. Most opcodes change world data and go on to the next instruction. The rest store a wait
 * reason in `phase` and stop, so the caller can wait for a dialog, camera pan, walk or action.
 * `tickWorld`, `moveStep`, `isIdle` and `isWaiting` advance the world during those waits, while
 * `updateActor` and its helpers drive unit movement and attack choice through numbered slots in
 * each unit's `state` array.
 */
package app.inventory;

import java.util.Vector;

public final class ScriptEvent {

    /**
     * Set only by the world-bound constructor, from `world.canvas`; holds the flags, key state,
     * screen state and text used by script opcodes.
     */
    private GameUtils data;
    /**
     * Non-null only on the instance built with `ScriptEvent(GameWorld)`. Events built by the other
     * constructors carry script position and must be passed as the argument to `execute` on a
     * world-bound instance.
     */
    private GameWorld world;
    /**
     * Holds a save menu only between its creation and the matching `saveGlobal` call; it is reset
     * to null straight after, so nothing keeps it.
     */
    private SaveSlotMenu saveMenu;
    /**
     * Raised when opcode 4/sub 7 queues spawn events for tagged units. It is lowered by opcode 5
     * once an actor whose type is 48, 49 or 50 has been registered in the trigger, object and sort
     * lists.
     */
    private boolean spawnPending = false;
    /**
     * Row of `world.scriptCode` that this event runs; `execute` tests `world.scriptCode[0]` by
     * identity to choose which packed counter receives stored values.
     */
    int scriptIndex;
    /**
     * Matched against bits 24-27 of each instruction, where 0 in the instruction means any target.
     * The value 16 makes `execute` drop the event, and the choice opcode overwrites it with the
     * chosen option number plus one.
     */
    int target;
    /**
     * Index of the next instruction to examine; `execute` writes it back after each instruction so
     * a later call resumes from here.
     */
    int step;
    /**
     * Matched against bits 28-31 of each instruction. Test opcodes rewrite it to 9 or 10, so from
     * then on only instructions whose top nibble is 9 or 10 run, which gives the script its
     * branches.
     */
    private int state;
    /**
     * Wait reason left by the last opcode that stopped the loop, such as 8 after opening dialog
     * text or 5 after a choice menu.
     */
    int phase;
    /**
     * Unit the event is bound to; may be null for scene-level scripts, in which case actor-only
     * opcodes do nothing and stored values go to the world's packed counters.
     */
    Unit actor;
    /**
     * Map id remembered by opcode 1 with sub-op 0 until a later opcode 1 with sub-op 1 enters that
     * map.
     */
    private int savedMapId;
    /**
     * When set together with a non-null actor, the first `resolveTarget` call recomputes `target`
     * from scene state.
     */
    private boolean repeat;
    /**
     * Marks that `resolveTarget` has already run, so the recomputation happens at most once per
     * event.
     */
    private boolean finished;
    /**
     * Copied from `savedMapId` when a map change runs; public so other code can read the map last
     * entered by a script.
     */
    public int mapId = 0;

    /**
     * Builds the interpreter that runs events; it shares the world's canvas as `data`, so
     * `world.canvas` must be set before this runs.
     */
    public ScriptEvent(GameWorld world) {
        this.world = world;
        this.data = world.canvas;
    }

    /**
     * Convenience form with `repeat` false, so `resolveTarget` leaves the given target as it is.
     */
    public ScriptEvent(int scriptIndex, int state, int target, Unit actor) {
        this(scriptIndex, state, target, actor, false);
    }

    /**
     * Builds an event record only: `world` and `data` stay null here, so this object is not meant
     * to be the receiver of `execute`, `start` or the AI helpers.
     */
    public ScriptEvent(int scriptIndex, int state, int target, Unit actor, boolean repeat) {
        this.actor = actor;
        this.scriptIndex = scriptIndex;
        this.state = state;
        this.target = target;
        this.repeat = repeat;
    }

    /**
     * On the first call with `repeat` set and an actor present, replaces the target with the scene
     * state kept under the actor's `state[8]` tag. The lookup goes through the active game's
     * `accessSceneState` with the write flag false. Every call sets `finished`, so later calls
     * change nothing.
     */
    public final void resolveTarget() {
        if (this.repeat && !this.finished && this.actor != null) {
            this.target = MainMIDlet.canvas.activeGame.accessSceneState(-1, this.actor.state[8], 0, false);
        }
        this.finished = true;
    }

    /**
     * Interprets `event`'s script row from `event.step` until the row ends or an opcode stops the
     * loop. Instructions whose state or target nibble does not match are skipped but still advance
     * `step`. Returns true if a map change ran, or if at least one matching instruction ran while
     * the state was 4. It returns false otherwise, including when the event is dropped or the
     * script aborts.
     */
    final boolean execute(ScriptEvent event) {
        // A missing script row or the target value 16 removes the event from the pending list
        // before any instruction runs.
        if (this.world.scriptCode[event.scriptIndex] == null || event.target == 16) {
            this.world.pendingEvents.removeElement(event);
            return false;
        }
        boolean stepped = false;
        // Starts from the saved step; when the loop stops on a waiting opcode, `step` still names
        // that instruction, because only the bottom of the loop advances it.
        int current = event.step;
        scriptLoop:
        while (current < this.world.scriptCode[event.scriptIndex].length) {
            // Leaving this block with `break nextLine` skips the trailing value store and moves on
            // to the next instruction. A plain `break` out of the opcode switch runs the value
            // store first, and `break scriptLoop` ends the call with `step` left on the current
            // instruction.
            nextLine:
            {
                // bits 28-31: required state, bits 24-27: required target (0 = any)
                int condition;
                // Example: an instruction with top byte 0x41 runs only when the event is in state
                // 4 with target 1, while top byte 0x40 runs in state 4 for any target.
                if ((this.world.scriptCode[event.scriptIndex][current] >> 28 & 0xF) != event.state
                        || ((condition = this.world.scriptCode[event.scriptIndex][current] >> 24 & 0xF) != 0
                        && condition != event.target)) {
                    break nextLine;
                }
                // State 4 takes control away from the player before each matching instruction. If
                // the player has no path and its `state[10]` is not 2, it is put back into a
                // standing action, or action 12 while fly mode is on. Keys are cleared either way.
                if (event.state == 4) {
                    if (this.world.player.path.size() == 0 && this.world.player.state[10] != 2) {
                        if (SkillManager.flyMode) {
                            this.world.player.setAction(this.world.player.state[9], this.world.player.state[11], 12, 0, true);
                        } else {
                            // Outside fly mode, player slots 75 and 22 are reloaded from slots 31
                            // and 32 before the standing action is set.
                            this.world.player.state[75] = this.world.player.state[31];
                            this.world.player.state[22] = this.world.player.state[32];
                            this.world.player.setAction(this.world.player.state[9], this.world.player.state[11], 0, 0, true);
                        }
                    }
                    this.data.clearKeys();
                    stepped = true;
                }
                int field1;
                int field2;
                int field3;
                int field4;
                // The opcode is bits 20-23. Each case below unpacks its own fields from the lower
                // 20 bits, so the same field variables mean different things in each case.
                switch (this.world.scriptCode[event.scriptIndex][current] >> 20 & 0xF) {
                    case 0:
                        field1 = this.world.scriptCode[event.scriptIndex][current] >> 14 & 0x3F;
                        field2 = this.world.scriptCode[event.scriptIndex][current] >> 10 & 0xF;
                        field3 = this.world.scriptCode[event.scriptIndex][current] >> 4 & 0x3F;
                        field4 = this.world.scriptCode[event.scriptIndex][current] & 0xF;
                        this.world.textIndex = field1;
                        this.world.dialogKind = field2;
                        this.world.dialogLine = 0;
                        this.world.extraT = field3;
                        this.world.extraU = field4;
                        event.phase = 8;
                        break scriptLoop;
                    case 1:
                        // Map opcode layout: bits 18-19 give the sub-op, bits 10-17 a map id or
                        // grid x, bits 2-9 grid y, and bits 0-1 a value passed to `enterScene`
                        // after the coordinates. Sub-ops 2 and 3 fall through to the value store.
                        field1 = this.world.scriptCode[event.scriptIndex][current] >> 18 & 3;
                        field2 = this.world.scriptCode[event.scriptIndex][current] >> 10 & 0xFF;
                        field3 = this.world.scriptCode[event.scriptIndex][current] >> 2 & 0xFF;
                        field4 = this.world.scriptCode[event.scriptIndex][current] & 3;
                        if (field1 == 0) {
                            this.savedMapId = field2;//设置当前地图的mapid
                            break nextLine;
                        }
                        // Sub-op 1 enters the map stored earlier by sub-op 0, so a script must run
                        // the two in that order; without sub-op 0 the saved id is whatever the
                        // last one set, starting from 0.
                        if (field1 == 1) {
                            this.mapId = this.savedMapId;
                            System.out.println("MapID ==== " + this.mapId);
                            this.world.pendingReload = true;
                            this.world.enterScene(this.mapId, field2, field3, field4, false);
                            // s锁定镜头到rangeXY坐标
                            short[] range = new short[2];
                            // The camera target is the cell one step past the entry cell, along
                            // the `DIRECTIONS` row picked by the player's facing in `state[9]`.
                            this.world.gridToScreen(field2 + GameWorld.DIRECTIONS[this.world.player.state[9]][0],
                                    field3 + GameWorld.DIRECTIONS[this.world.player.state[9]][1], range);
                            this.world.cameraCenterX = range[0];
                            this.world.cameraCenterY = range[1];
                            // The camera position is clamped to the scene through `clampCamera`.
                            this.world.clampCamera(this.world.cameraCenterX, this.world.cameraCenterY, false, false);
                            // After the scene change the draw-order list is rebuilt with only the
                            // player. All seven low dirty bits are raised, and every pending event
                            // is dropped, including this one, so scripts of the old scene stop
                            // here.
                            this.world.sortedObjects.removeAllElements();
                            this.world.addSortedObject(this.world.player);
                            this.world.dirtyFlags = 127;
                            this.world.pendingEvents.removeAllElements();
                            return true;
                        }
                        break;
                    case 2:
                        // Opcode 2 has no action of its own; it only reaches the value store after
                        // the switch.
                        break;
                    case 3:
                        // Scene-state write: bits 12-19 hold the scene index plus one (the stored
                        // value minus one is passed on), bits 5-11 the slot, and bits 0-4 the
                        // value written through `accessSceneState`.
                        field1 = (this.world.scriptCode[event.scriptIndex][current] >> 12 & 0xFF) - 1;
                        field2 = this.world.scriptCode[event.scriptIndex][current] >> 5 & 0x7F;
                        field3 = this.world.scriptCode[event.scriptIndex][current] & 0x1F;
                        this.world.accessSceneState(field1, field2, field3, true);
                        break nextLine;
                    case 4:
                        // Opcode 4 layout: bits 17-19 give the sub-op, bits 10-16 field2, bits 5-9
                        // field3. The low five bits minus 15 give a signed field4 from -15 to 16;
                        // for example, low bits 20 give +5.
                        field1 = this.world.scriptCode[event.scriptIndex][current] >> 17 & 7;
                        field2 = this.world.scriptCode[event.scriptIndex][current] >> 10 & 0x7F;
                        field3 = this.world.scriptCode[event.scriptIndex][current] >> 5 & 0x1F;
                        field4 = (this.world.scriptCode[event.scriptIndex][current] & 0x1F) - 15;
                        switch (field1) {
                            case 0:
                                // Timer control, chosen by field3. With 1 the timer is set to
                                // field2 × 600, so 5 gives 3000. With 2 it is shown (field2 0) or
                                // hidden (field2 1). With 3 the event branches to state 9 while
                                // time remains, otherwise to 10. With 4 the timer is cleared.
                                if (field3 == 1) {
                                    this.world.scriptTimer = field2 * 600;
                                    break;
                                }
                                if (field3 == 2) {
                                    if (field2 == 0) {
                                        this.world.scriptTimerShown = true;
                                        break;
                                    }
                                    if (field2 == 1) {
                                        this.world.scriptTimerShown = false;
                                    }
                                    break;
                                }
                                if (field3 == 3) {
                                    if (this.world.scriptTimer > 0) {
                                        event.state = 9;
                                        break;
                                    }
                                    event.state = 10;
                                    break;
                                }
                                if (field3 == 4) {
                                    this.world.scriptTimer = 0;
                                }
                                break;
                            case 1:
                                // Shop opening: stores the shop mode and id as bytes, empties the
                                // panel list and switches the canvas to screen state 4 after
                                // updating packed counter entry 17.
                                this.world.accessPackedCounter(0, 17, true);
                                this.world.shopMode = (byte) field3;
                                this.world.shopId = (byte) field2;
                                this.world.panels.removeAllElements();
                                this.world.panels.trimToSize();
                                this.data.screenState = 4;
                                break;
                            case 2:
                                // Sub-op 2 with field2 0 does nothing. Values 1-3 gate on global
                                // flag 6, values 4-9 set one player flag and open a panel in
                                // screen state 4, and 10-15 toggle single features.
                                if (field2 != 0) {
                                    if (field2 == 1) {
                                        // Once flag 6 is set, this branch only moves on to state 9
                                        // (clearing fly mode when flag 7 is 0). Otherwise
                                        // `purchaseItem(0)` must succeed before flag 6 is set,
                                        // global data is saved and state 9 is taken; on a failed
                                        // purchase the state stays as it was.
                                        if (this.data.flags[6] > 0) {
                                            if (this.data.flags[7] == 0) {
                                                SkillManager.flyMode = false;
                                            }
                                            event.state = 9;
                                        } else if (this.world.purchaseItem(0)) {
                                            SkillManager.flyMode = false;
                                            this.data.flags[6] = 1;
                                            this.saveMenu = new SaveSlotMenu(this.world);
                                            this.saveMenu.saveGlobal();
                                            this.saveMenu = null;
                                            event.state = 9;
                                        }
                                    } else if (field2 == 2) {
                                        if (this.data.flags[6] == 0) {
                                            DialogMenu.getInstance(this.world).showMenu("剧情未开启,该物品被封印", null, 2);
                                        } else if (this.data.flags[3] == 1 || this.world.purchaseItem(5)) {
                                            this.data.flags[3] = 1;
                                            this.saveMenu = new SaveSlotMenu(this.world);
                                            this.saveMenu.saveGlobal();
                                            this.saveMenu = null;
                                            event.state = 9;
                                        }
                                    } else if (field2 == 3) {
                                        if (this.data.flags[6] == 0) {
                                            DialogMenu.getInstance(this.world).showMenu("剧情未开启,该物品被封印", null, 2);
                                        } else {
                                            // The locked message is shown whenever flag 4 is 0,
                                            // and the purchase is still tried right after it; only
                                            // a set flag or a successful purchase saves and
                                            // branches to state 9.
                                            if (this.data.flags[4] == 0) {
                                                DialogMenu.getInstance(this.world).showMenu("宝箱已锁", null, 2);
                                            }
                                            if (this.data.flags[4] == 1 || this.world.purchaseItem(6)) {
                                                this.data.flags[4] = 1;
                                                this.saveMenu = new SaveSlotMenu(this.world);
                                                this.saveMenu.saveGlobal();
                                                this.saveMenu = null;
                                                event.state = 9;
                                            }
                                        }
                                    } else if (field2 == 4) {
                                        // Values 4 to 9 follow one pattern: set one player flag,
                                        // update a packed counter entry, empty the panel list and
                                        // enter screen state 4. Values 7 and 8 use the same flag
                                        // and counter entry.
                                        this.world.player.touchLocked = true;
                                        this.world.accessPackedCounter(0, 9, true);
                                        this.world.panels.removeAllElements();
                                        this.world.panels.trimToSize();
                                        this.data.screenState = 4;
                                    } else if (field2 == 5) {
                                        this.world.player.shieldUp = true;
                                        this.world.accessPackedCounter(0, 7, true);
                                        this.world.panels.removeAllElements();
                                        this.world.panels.trimToSize();
                                        this.data.screenState = 4;
                                    } else if (field2 == 6) {
                                        this.world.player.inputLocked = true;
                                        this.world.accessPackedCounter(0, 8, true);
                                        this.world.panels.removeAllElements();
                                        this.world.panels.trimToSize();
                                        this.data.screenState = 4;
                                    } else if (field2 == 7) {
                                        this.world.player.stunned = true;
                                        this.world.accessPackedCounter(0, 7, true);
                                        this.world.panels.removeAllElements();
                                        this.world.panels.trimToSize();
                                        this.data.screenState = 4;
                                    } else if (field2 == 8) {
                                        this.world.player.stunned = true;
                                        this.world.accessPackedCounter(0, 7, true);
                                        this.world.panels.removeAllElements();
                                        this.world.panels.trimToSize();
                                        this.data.screenState = 4;
                                    } else if (field2 == 9) {
                                        this.world.player.pointerLocked = true;
                                        this.world.accessPackedCounter(0, 6, true);
                                        this.world.panels.removeAllElements();
                                        this.world.panels.trimToSize();
                                        this.data.screenState = 4;
                                    } else if (field2 == 10) {
                                        // field3 0 clears the player's `maxWave`; any other field3
                                        // sets it to 10.
                                        if (field3 == 0) {
                                            this.world.player.maxWave = 0;
                                        } else {
                                            this.world.player.maxWave = 10;
                                        }
                                    } else if (field2 == 11) {
                                        this.world.player.lightOn = true;
                                    } else if (field2 == 12) {
                                        this.world.player.canRest = true;
                                    } else if (field2 == 13) {
                                        // The minimap mode is raised from 0 to 1 but left alone if
                                        // already non-zero, and the zoom is recomputed in both
                                        // cases.
                                        if (this.world.minimapMode == 0) {
                                            this.world.minimapMode = 1;
                                        }
                                        this.world.updateMinimapZoom();
                                    } else if (field2 == 15) {
                                        this.data.pendingFlag = true;
                                    }
                                }
                                break;
                            case 3:
                                if (field2 == 0) {
                                    this.world.player.bossDefeated = true;
                                    break;
                                }
                                if (field2 == 1) {
                                    SkillManager.flyMode = false;
                                }
                                break;
                            case 4:
                                // Adds the signed field4 to a scene-state byte, wrapping on
                                // overflow because of the byte cast; for example 3 plus field4 -2
                                // gives 1.
                                this.world.sceneStates[field2][field3] = (byte) (this.world.sceneStates[field2][field3] + field4);
                                break;
                            case 5:
                                if (field2 == 0) {
                                    // Script variables are addressed 1-based through field3;
                                    // field2 0 assigns field4 and field2 1 adds it.
                                    this.world.scriptVars[field3 - 1] = (byte) field4;
                                    break;
                                }
                                if (field2 == 1) {
                                    this.world.scriptVars[field3 - 1] += field4;
                                }
                                break;
                            case 6:
                                // field2 0 resolves the tests made so far: a raised condition
                                // branches to state 10, otherwise to 9, and the condition is
                                // lowered again for the next group of tests.
                                if (field2 == 0) {
                                    if (this.world.scriptCondition) {
                                        event.state = 10;
                                    } else {
                                        event.state = 9;
                                    }
                                    this.world.scriptCondition = false;
                                    break;
                                }
                                // Each test can only raise the condition, so several tests before
                                // a resolve act as an OR. Example: variable 3 holding 3, field3 0
                                // and field4 5 raise it because 3 < 5. Variable numbers above 31
                                // are ignored.
                                if (field2 > 0 && field2 <= 31) {
                                    if (field3 == 0) {
                                        if (this.world.scriptVars[field2 - 1] < field4) {
                                            this.world.scriptCondition = true;
                                        }
                                    } else if (field3 == 1 && this.world.scriptVars[field2 - 1] >= field4) {
                                        this.world.scriptCondition = true;
                                    }
                                }
                                break;
                            case 7:
                                if (field3 == 0) {
                                    if (field2 == 0) {
                                        // Both field2 cases refill health slot 0 from slot 1 and
                                        // stat 4 from stat 6. Value 0 then asks for confirmation
                                        // and opens the save panel in paused state 103,
                                        // remembering the previous panel state; value 1 saves
                                        // straight to slot 1.
                                        this.world.player.health[0] = this.world.player.health[1];
                                        this.world.player.stats[4] = this.world.player.stats[6];
                                        if (DialogMenu.getInstance(this.world).confirm(this.data.getText(4, 9), 0)) {
                                            this.data.panel = new SaveSlotMenu(this.world);
                                            this.data.stateBeforeSavePanel = GameUtils.savePanelState;
                                            GameUtils.savePanelState = 103;
                                            this.data.paused = true;
                                        }
                                        break;
                                    }
                                    if (field2 == 1) {
                                        this.world.player.health[0] = this.world.player.health[1];
                                        this.world.player.stats[4] = this.world.player.stats[6];
                                        this.data.panel = new SaveSlotMenu(this.world);
                                        this.data.panel.saveSlot(1);
                                    }
                                    break;
                                }
                                if (field3 == 1) {
                                    this.world.unlockAchievement(field2, true);
                                    break;
                                }
                                if (field3 == 2) {
                                    // Branches on achievement points: fewer than field2 points
                                    // leads to state 10, enough leads to state 9.
                                    if (this.world.achievementPoints < field2) {
                                        event.state = 10;
                                        break;
                                    }
                                    event.state = 9;
                                    break;
                                }
                                if (field3 == 3) {
                                    this.world.player.skills[field2][5] = 1;
                                    break;
                                }
                                if (field3 == 4) {
                                    // Queues a new event in state 1 for every object whose
                                    // `state[8]` tag equals field2 and that has animations. Each
                                    // new event uses field2 as its script row and takes its target
                                    // from that tag's scene state.
                                    for (int i = 0; i < this.world.objects.size(); i++) {
                                        Unit unit;
                                        if ((unit = (Unit) this.world.objects.elementAt(i)).state[8] == field2
                                                && unit.animations != null) {
                                            this.spawnPending = true;
                                            ScriptEvent spawnEvent = new ScriptEvent(field2, 1,
                                                    this.world.accessSceneState(-1, field2, 0, false), unit);
                                            this.world.pendingEvents.addElement(spawnEvent);
                                        }
                                    }
                                    // This sub-op advances `step` itself and returns at once. The
                                    // next call resumes after it, and the value store and the rest
                                    // of the row are not run in this call.
                                    event.step++;
                                    return false;
                                }
                                break;
                            default:
                                break;
                        }
                        // Every opcode 4 sub-op except the spawn one leaves through here, so
                        // opcode 4 never reaches the value store.
                        break nextLine;
                    case 5:
                        // Actor pose opcode, skipped when the event has no actor. Bits 14-19 are
                        // written to the actor's `state[13]` tag, which opcodes 9 and 13 later use
                        // to find performers. Bit 13 and bits 2-12 go to `setPose`, and bits 0-1
                        // give the facing.
                        if (event.actor != null) {
                            field1 = this.world.scriptCode[event.scriptIndex][current] >> 14 & 0x3F;
                            field2 = this.world.scriptCode[event.scriptIndex][current] >> 13 & 1;
                            field3 = this.world.scriptCode[event.scriptIndex][current] >> 2 & 0x7FF;
                            field4 = this.world.scriptCode[event.scriptIndex][current] & 3;
                            event.actor.state[13] = (byte) field1;
                            event.actor.setPose(field2, field3, false);
                            event.actor.setAction(field4, field4, 0, 0, true);
                            // Actors of type 48-50 are registered once per pending spawn request.
                            // The flag is lowered after the first match, so a later actor of those
                            // types is not added again until another spawn request.
                            if (this.spawnPending
                                    && (event.actor.getType(true) == 48
                                    || event.actor.getType(true) == 49
                                    || event.actor.getType(true) == 50)) {
                                this.spawnPending = false;
                                this.world.triggers.addElement(event.actor);
                                this.world.objects.addElement(event.actor);
                                this.world.addSortedObject(event.actor);
                            }
                        }
                        break nextLine;
                    case 6: {
                        // Reward layout: bits 18-19 select the reward kind, bits 10-17 an id, and
                        // the low ten bits minus 500 a signed amount (-500 to 523). Example: low
                        // bits 520 give 20.
                        field1 = this.world.scriptCode[event.scriptIndex][current] >> 18 & 3;
                        field2 = this.world.scriptCode[event.scriptIndex][current] >> 10 & 0xFF;
                        field3 = (this.world.scriptCode[event.scriptIndex][current] & 0x3FF) - 500;
                        field4 = 0;
                        switch (field1) {
                            case 0:
                                field4 = 4;
                                break;
                            case 1:
                                field4 = 0;
                                break;
                            case 2:
                                field4 = 6;
                                break;
                            case 3:
                                field4 = 5;
                                break;
                            case 4:
                                field4 = 7;
                                break;
                            default:
                                break;
                        }
                        // For kind 0 the id is replaced by ten times the amount, so amount 20
                        // gives 200.
                        if (field1 == 0) {
                            field2 = field3 * 10;
                        }
                        // When `grantReward` refuses, a five-short drop record (id, screen x,
                        // screen y, kind, amount) is queued with the spawner. It is placed one
                        // cell from the player along the spawner's first direction.
                        if (!this.world.player.grantReward(field2, field4, field3, true)) {
                            // drop the item next to the player instead
                            short[] drop = new short[5];
                            short[] screen = new short[2];
                            int dropX = (short) this.world.player.state[0] + this.world.spawner.directions[0][0];
                            int dropY = (short) this.world.player.state[1] + this.world.spawner.directions[0][1];
                            drop[0] = (short) field2;
                            drop[3] = (short) field4;
                            drop[4] = (short) field3;
                            this.world.gridToScreen(dropX, dropY, screen);
                            drop[1] = screen[0];
                            drop[2] = screen[1];
                            this.world.spawner.spawnQueue.addElement(drop);
                        }
                        break nextLine;
                    }
                    case 7:
                        // Bits 17-19 select the target: 0 advances the player's time, 1 adds
                        // attribute points, 2 adds bonus count; the amount is the low 17 bits, up
                        // to 131071.
                        field1 = this.world.scriptCode[event.scriptIndex][current] >> 17 & 7;
                        field2 = this.world.scriptCode[event.scriptIndex][current] & 0x1FFFF;
                        if (field1 == 0) {
                            this.world.player.advanceTime(field2, true);
                            break nextLine;
                        }
                        if (field1 == 1) {
                            this.world.player.attributePoints += field2;
                            break nextLine;
                        }
                        if (field1 == 2) {
                            this.world.player.bonusCount += field2;
                        }
                        break nextLine;
                    case 8: {
                        // Bits 12-19 give the scene, bits 5-11 the slot and bits 0-4 the new
                        // value; a value of 0 leaves the stored state alone. Missing scene rows
                        // are skipped.
                        int currentScene = this.world.accessPackedCounter(2, 0, false);
                        field1 = this.world.scriptCode[event.scriptIndex][current] >> 12 & 0xFF;
                        field2 = this.world.scriptCode[event.scriptIndex][current] >> 5 & 0x7F;
                        field3 = this.world.scriptCode[event.scriptIndex][current] & 0x1F;
                        if (this.world.sceneStates[field1] != null) {
                            if (field3 > 0) {
                                this.world.sceneStates[field1][field2] = (byte) field3;
                            }
                            // In the current scene, every object tagged with the slot gets
                            // `state[7]` set to -1, which makes `updateActor` stop driving it.
                            if (field1 == currentScene) {
                                for (int i = 0; i < this.world.objects.size(); i++) {
                                    Unit unit;
                                    if ((unit = (Unit) this.world.objects.elementAt(i)).state[8] == field2) {
                                        unit.state[7] = -1;
                                    }
                                }
                            }
                        }
                        break nextLine;
                    }
                    case 9: {
                        // Bits 17-19 select the action, bits 12-16 the performer tag, and bits
                        // 6-11 and 0-5 two parameters, usually a grid cell. A tag above 1 picks
                        // the first animated object whose `state[13]` matches, tag 1 picks the
                        // player, and 0 picks no one.
                        field1 = this.world.scriptCode[event.scriptIndex][current] >> 17 & 7;
                        field2 = this.world.scriptCode[event.scriptIndex][current] >> 12 & 0x1F;
                        field3 = this.world.scriptCode[event.scriptIndex][current] >> 6 & 0x3F;
                        field4 = this.world.scriptCode[event.scriptIndex][current] & 0x3F;
                        Unit performer = null;
                        if (field2 > 1) {
                            for (int i = 0; i < this.world.objects.size(); i++) {
                                if (((Unit) this.world.objects.elementAt(i)).animations != null
                                        && ((Unit) this.world.objects.elementAt(i)).state[13] == field2) {
                                    performer = (Unit) this.world.objects.elementAt(i);
                                    break;
                                }
                            }
                        } else if (field2 == 1) {
                            performer = this.world.player;
                        }
                        switch (field1) {
                            case 0:
                                // Path order: the performer walks to the cell in field3/field4
                                // through `planPath`, and the world is put into waiting mode so
                                // `updateActor` stops normal AI. If the player is the performer
                                // while in action 12, it is also marked busy.
                                if (performer == null) {
                                    break;
                                }
                                if (performer.state[13] == 1 && performer.state[10] == 12) {
                                    this.world.player.busy = true;
                                }
                                this.world.waiting = true;
                                this.planPath(performer, (byte) field3, (byte) field4);
                                break;
                            case 1:
                                // Stops with phase 10. For a tagged unit the camera is detached
                                // and the unit is marked selected.
                                this.world.waiting = true;
                                if (field2 > 1 && performer != null) {
                                    this.world.cameraDetached = true;
                                    performer.selected = true;
                                }
                                event.phase = 10;
                                break scriptLoop;
                            case 2:
                                // Starts action field3 with parameter field4 on the performer,
                                // then records it as `avatar` and field4 as `timerA` so that
                                // `isWaiting` can poll for the action to end. `autoMove` is
                                // lowered, which makes the first poll tick at least once.
                                if (performer != null) {
                                    this.world.waiting = true;
                                    this.world.awaitingActorAction = true;
                                    performer.finished = false;
                                    performer.setAction(field3, field3, field4, 0, true);
                                    this.world.autoMove = false;
                                    this.world.avatar = performer;
                                    this.world.timerA = field4;
                                    event.phase = 11;
                                    break scriptLoop;
                                }
                                break;
                            case 3: {
                                short[] screen = new short[2];
                                this.world.gridToScreen(field3, field4, screen);
                                // Fires a projectile at the screen position of cell (field3,
                                // field4); field2, the tag field, is passed to the spawner here.
                                this.world.spawner.spawnProjectile(screen[0], screen[1], 0, field2, 80, null);
                                break;
                            }
                            case 4:
                                if (performer != null) {
                                    // Sets the performer's action without waiting. Parameter 11
                                    // also switches fly mode on, and a performer whose `state[10]`
                                    // is 5 afterwards sets the shared game-over flag.
                                    performer.setAction(field3, field3, field4, 0, true);
                                    if (field4 == 11) {
                                        SkillManager.flyMode = true;
                                    }
                                    performer.finished = false;
                                    if (performer.state[10] == 5) {
                                        performer.state[46] = 7;
                                        Unit.gameOver = true;
                                    }
                                }
                                break;
                            case 5:
                                // Screen effects, chosen by field2 (the tag bits). 0 sets shake
                                // time and flags, 1 toggles blackout, 2 toggles the letterbox and
                                // stops with phase 6, and 3 starts a timed wait. 4 sets the lock
                                // flag, 5 pans the camera, 6 starts or stops a long shake, and 7
                                // equips an item.
                                if (field2 == 0) {
                                    this.world.tileLayer.shakeTime = (byte) field3;
                                    this.world.tileLayer.shakeFlags = (byte) field4;
                                    break;
                                }
                                if (field2 == 1) {
                                    if (field3 == 1) {
                                        this.world.tileLayer.blackout = true;
                                        break;
                                    }
                                    this.world.tileLayer.blackout = false;
                                    break;
                                }
                                if (field2 == 2) {
                                    if (field3 == 1) {
                                        // Turning the letterbox on also freezes the player,
                                        // reloads player slot 75 from slot 31, and starts the bars
                                        // at height 0 with the tile layer inactive.
                                        this.world.player.state[75] = this.world.player.state[31];
                                        this.world.player.frozen = true;
                                        this.world.tileLayer.letterboxOn = true;
                                        this.world.tileLayer.barHeight = 0;
                                        this.world.tileLayer.active = false;
                                        event.phase = 6;
                                        break scriptLoop;
                                    }
                                    this.world.player.frozen = false;
                                    this.world.tileLayer.letterboxOn = false;
                                    event.phase = 6;
                                    break scriptLoop;
                                }
                                if (field2 == 3) {
                                    // The wait length is field3 × 10, so 12 gives 120; field4 1
                                    // turns the alert on for the wait, and the loop stops with
                                    // phase 9.
                                    this.world.timerA = 0;
                                    this.world.waitDuration = field3 * 10;
                                    if (field4 == 1) {
                                        this.world.alertOn = true;
                                    } else {
                                        this.world.alertOn = false;
                                    }
                                    event.phase = 9;
                                    break scriptLoop;
                                }
                                if (field2 == 4) {
                                    if (field3 == 1) {
                                        this.data.lockFlag = true;
                                        break;
                                    }
                                    this.data.lockFlag = false;
                                    break;
                                }
                                if (field2 == 5) {
                                    // The pan target is the screen position of cell (field3,
                                    // field4). The loop stops with phase 7 while the camera moves,
                                    // for which `moveStep` advances 8 pixels per call.
                                    short[] screen = new short[2];
                                    this.world.gridToScreen(field3, field4, screen);
                                    this.world.panTargetX = screen[0];
                                    this.world.panTargetY = screen[1];
                                    this.world.waiting = true;
                                    event.phase = 7;
                                    break scriptLoop;
                                }
                                if (field2 == 6) {
                                    if (field3 == 1) {
                                        this.world.tileLayer.shakeTime = 30000;
                                        this.world.tileLayer.shakeFlags = (byte) field4;
                                        break;
                                    }
                                    this.world.tileLayer.shakeTime = 0;
                                    this.world.tileLayer.shakeFlags = (byte) field4;
                                    break;
                                }
                                if (field2 == 7) {
                                    // Puts item field4 into equipment slot field3, reads field 14
                                    // of the item's row (field4 - 1) from `equipDefs` into entry
                                    // 10 of that slot, and mirrors the item id into stat 15 +
                                    // field3.
                                    this.world.player.equipSlots[field3][0] = (short) field4;
                                    this.world.player.equipSlots[field3][10] = (short) GameUtils.readField(this.data.equipDefs, field4 - 1, 14, 0, null, false);
                                    this.world.player.stats[field3 + 15] = (short) field4;
                                }
                                break;
                            case 6:
                                // field2 0 sets the hidden-HUD and frozen flags from field3 and
                                // field4, where 1 means on.
                                if (field2 == 0) {
                                    if (field3 == 1) {
                                        this.world.player.hideHud = true;
                                    } else {
                                        this.world.player.hideHud = false;
                                    }
                                    if (field4 == 1) {
                                        this.world.player.frozen = true;
                                        break;
                                    }
                                    this.world.player.frozen = false;
                                    break;
                                }
                                if (field2 == 1) {
                                    // Abort: raises the world's abort flag, clears every pending
                                    // event and returns without advancing this event.
                                    this.world.scriptAborted = true;
                                    this.world.pendingEvents.removeAllElements();
                                    return false;
                                }
                                break;
                            case 7:
                                if (field2 == 0) {
                                    // Music track and second argument are stored 1-based in the
                                    // script, so 0 in either field passes -1.
                                    this.data.playMusic(field3 - 1, field4 - 1);
                                    break;
                                }
                                if (field2 == 1) {
                                    // The weather roll succeeds when a 0-9 roll is below field4,
                                    // so field4 5 gives a 50% chance. Kinds 1-3 allocate 100
                                    // particles, kind 4 five and kind 5 one.
                                    int roll = this.world.randomInt(10);
                                    if (field3 > 0 && roll < field4) {
                                        this.world.particleKind = (byte) field3;
                                        switch (this.world.particleKind) {
                                            case 1:
                                            case 2:
                                            case 3:
                                                this.world.animations = new Particle[100];
                                                break;
                                            case 4:
                                                this.world.animations = new Particle[5];
                                                break;
                                            case 5:
                                                this.world.animations = new Particle[1];
                                                break;
                                            default:
                                                break;
                                        }
                                        for (int i = 0; i < this.world.animations.length; i++) {
                                            this.world.animations[i] = new Particle(16, 2, this.world, this.world.particleKind);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break nextLine;
                    }
                    case 10: {
                        // Quest layout: bits 16-19 select the sub-op, bits 10-15 the quest or unit
                        // tag, bits 2-9 a value, and bits 0-1 a kind. Sub-op values without a case
                        // are handed to the spawner's `runCommand`.
                        field1 = this.world.scriptCode[event.scriptIndex][current] >> 16 & 0xF;
                        field2 = this.world.scriptCode[event.scriptIndex][current] >> 10 & 0x3F;
                        field3 = this.world.scriptCode[event.scriptIndex][current] >> 2 & 0xFF;
                        field4 = this.world.scriptCode[event.scriptIndex][current] & 3;
                        progress:
                        {
                            switch (field1) {
                                case 1:
                                    // A value of 1 offers the quest. It opens a task screen in
                                    // screen state 18 when no panel is open, records the quest as
                                    // current and stops with phase 12. Any other value is written
                                    // directly as the quest's state.
                                    if (field3 == 1) {
                                        this.world.offeredQuest = (byte) field2;
                                        this.world.pendingItem = -1;
                                        this.data.screenState = 18;
                                        if (this.world.panels.size() == 0) {
                                            InventoryMenu.selection = 4;
                                            InventoryMenu.menuMode = 1;
                                            TaskScreen taskScreen = new TaskScreen(this.world);
                                            this.world.panels.addElement(taskScreen);
                                        }
                                        this.world.currentQuest = field2;
                                        event.phase = 12;
                                        break scriptLoop;
                                    }
                                    this.world.questStates[field2][0] = (byte) field3;
                                    break nextLine;
                                case 2:
                                    // State test: with value 1, quest state 1 or 2 leads to state
                                    // 9 and anything else to 10. Other values need an exact match
                                    // for state 9. Both routes then go on to the progress step
                                    // after this block.
                                    if (field3 == 1) {
                                        if (this.world.questStates[field2][0] != field3 && this.world.questStates[field2][0] != 2) {
                                            event.state = 10;
                                            break progress;
                                        }
                                        event.state = 9;
                                        break progress;
                                    }
                                    if (this.world.questStates[field2][0] == field3) {
                                        event.state = 9;
                                        break progress;
                                    }
                                    event.state = 10;
                                    break progress;
                                case 3:
                                    break progress;
                                case 4:
                                    // Sub-op 4 decides the branch only while counter slot 5 of the
                                    // quest is 0. Kinds 1 and 3 test whether the player can afford
                                    // the goal in slot 3; other kinds compare progress slot 4 with
                                    // goal slot 3. A quest in state 2 then increments slot 5, so
                                    // later runs skip the test.
                                    if (this.world.questStates[field2][5] == 0) {
                                        if (this.world.questStates[field2][1] != 1 && this.world.questStates[field2][1] != 3) {
                                            if (this.world.questStates[field2][4] >= this.world.questStates[field2][3]) {
                                                event.state = 9;
                                            } else {
                                                event.state = 10;
                                            }
                                        } else if (this.world.player.canAfford(field4, field3, this.world.questStates[field2][3])) {
                                            event.state = 9;
                                        } else {
                                            event.state = 10;
                                        }
                                        if (this.world.questStates[field2][0] == 2) {
                                            this.world.questStates[field2][5]++;
                                        }
                                    }
                                    break;
                                case 5:
                                    break;
                                default:
                                    this.world.spawner.runCommand(field1, field2, field3);
                                    break nextLine;
                            }
                            // Sub-ops 4 and 5 end here: tag 1 sets the player's effect id to the
                            // value, and any other tag sets it on the first animated object with
                            // that `state[8]`. A value of 0 leaves the effect as it was.
                            if (field2 == 1) {
                                if (field3 > 0) {
                                    this.world.player.effectId = (byte) field3;
                                }
                                break nextLine;
                            }
                            for (int i = 0; i < this.world.objects.size(); i++) {
                                Unit unit;
                                if ((unit = (Unit) this.world.objects.elementAt(i)).animations != null
                                        && unit.state[8] == field2) {
                                    if (field3 > 0) {
                                        unit.effectId = (byte) field3;
                                    }
                                    break;
                                }
                            }
                            break nextLine;
                        }
                        // Reached from sub-ops 2 and 3: an active quest (state 1) gains the value
                        // as progress and is checked for completion. For example, progress 3 plus
                        // value 2 gives 5.
                        if (this.world.questStates[field2][0] == 1) {
                            this.world.questStates[field2][4] += field3;
                            this.world.checkQuestComplete(field2);
                        }
                        break nextLine;
                    }
                    case 11:
                        // Cost confirm: bits 17-19 index the row's map text, bits 15-16 the cost
                        // kind, bits 7-14 the item and bits 0-6 the amount. An amount the player
                        // cannot afford stops with phase 3 before any prompt.
                        field1 = this.world.scriptCode[event.scriptIndex][current] >> 17 & 7;
                        field2 = this.world.scriptCode[event.scriptIndex][current] >> 15 & 3;
                        field3 = this.world.scriptCode[event.scriptIndex][current] >> 7 & 0xFF;
                        if ((field4 = this.world.scriptCode[event.scriptIndex][current] & 0x7F) > 0
                                && !this.world.player.canAfford(field2, field3, field4)) {
                            this.world.accessPackedCounter(0, 18, true);
                            event.phase = 3;
                            break scriptLoop;
                        }
                        // A confirmed prompt stops with phase 1 and a refused prompt with phase 2.
                        // Packed counter entry 18 is updated on each of the three exits.
                        if (DialogMenu.getInstance(this.world).confirm(this.world.mapTexts[event.scriptIndex][field1], 0)) {
                            this.world.accessPackedCounter(0, 18, true);
                            event.phase = 1;
                            break scriptLoop;
                        }
                        this.world.accessPackedCounter(0, 18, true);
                        event.phase = 2;
                        break scriptLoop;
                    case 12: {
                        field1 = this.world.scriptCode[event.scriptIndex][current] >> 14 & 0x3F;
                        field2 = this.world.scriptCode[event.scriptIndex][current] >> 8 & 0x3F;
                        String[] lines;
                        // The map text is split on newlines: the first line is the title and the
                        // rest are options. For example, "Title\nA\nB" yields two options, and
                        // picking B (index 1) sets the target to 2, so only instructions tagged
                        // with target 2 or with target 0 run next. Single-line text leaves the
                        // target unchanged.
                        if ((lines = GameUtils.split(this.world.mapTexts[event.scriptIndex][field1], '\n')).length > 1) {
                            String title = lines[0];
                            String[] options = new String[lines.length - 1];
                            for (int i = 0; i < options.length; i++) {
                                options[i] = lines[i + 1];
                            }
                            int choice;
                            if (field2 == 0) {
                                choice = DialogMenu.getInstance(this.world).choose(title, options, false);
                            } else {
                                choice = DialogMenu.getInstance(this.world).choose(title, options, true);
                            }
                            event.target = choice + 1;
                        }
                        this.world.accessPackedCounter(0, 18, true);
                        event.phase = 5;
                        break scriptLoop;
                    }
                    case 13: {
                        // Placement layout: bits 16-19 give the performer tag, bits 14-15 the
                        // sub-op, and bits 7-13 and 0-6 two values, usually a grid cell.
                        field1 = this.world.scriptCode[event.scriptIndex][current] >> 16 & 0xF;
                        field2 = this.world.scriptCode[event.scriptIndex][current] >> 14 & 3;
                        field3 = this.world.scriptCode[event.scriptIndex][current] >> 7 & 0x7F;
                        field4 = this.world.scriptCode[event.scriptIndex][current] & 0x7F;
                        Unit performer = null;
                        if (field1 > 1) {
                            for (int i = 0; i < this.world.objects.size(); i++) {
                                if (((Unit) this.world.objects.elementAt(i)).animations != null
                                        && ((Unit) this.world.objects.elementAt(i)).state[13] == field1) {
                                    performer = (Unit) this.world.objects.elementAt(i);
                                    break;
                                }
                            }
                        } else if (field1 == 1) {
                            performer = this.world.player;
                        }
                        switch (field2) {
                            case 0:
                                // Moves the player to the cell and writes its screen position into
                                // `stats`, whose first two entries the AI code reads as screen x
                                // and y.
                                this.world.player.state[0] = (byte) field3;
                                this.world.player.state[1] = (byte) field4;
                                this.world.gridToScreen(field3, field4, this.world.player.stats);
                                break;
                            case 1: {
                                // Builds a unit from the tileset at `tilesetIds[1][tag]`.
                                // Animation storage is allocated only when that tileset has sprite
                                // frames and its type bits 4-9 are not 50. The unit is added to
                                // the object list, but not to the draw-order list, with `state[8]`
                                // set to field4 and `state[13]` to field3.
                                Unit spawned = new Unit(this.world);
                                short tileset = this.world.tilesetIds[1][field1];
                                int info = this.data.spriteParams[tileset];
                                short[][] frames;
                                if ((frames = this.data.sprites[tileset]) != null && (info >> 4 & 0x3F) != 50) {
                                    spawned.allocate(true);
                                } else {
                                    spawned.allocate(false);
                                }
                                spawned.setup(0, 0, frames, info, 0, tileset);
                                this.world.objects.addElement(spawned);
                                spawned.state[8] = (byte) field4;
                                spawned.state[13] = (byte) field3;
                                break;
                            }
                            case 2:
                                if (performer == null) {
                                    break;
                                }
                                // Moves the performer's current cell and its home cell in slots 2
                                // and 3 together, so patrol ranges in `updateActor` are measured
                                // from the new cell.
                                performer.state[0] = performer.state[2] = (byte) field3;
                                performer.state[1] = performer.state[3] = (byte) field4;
                                this.world.gridToScreen(field3, field4, performer.stats);
                                break;
                            case 3:
                                if (performer == null) {
                                    break;
                                }
                                performer.setPose(1, field4, false);
                                performer.setAction(field3, field3, 0, 0, true);
                                break;
                            default:
                                break;
                        }
                        break nextLine;
                    }
                    case 14: {
                        // Gather: bits 17-19 give the amount, where 0 means a random 1-3, and bits
                        // 5-16 the item id. The player faces the event's actor when there is one
                        // and starts action 2 with the actor as gather target.
                        field1 = this.world.scriptCode[event.scriptIndex][current] >> 17 & 7;
                        field2 = this.world.scriptCode[event.scriptIndex][current] >> 5 & 0xFFF;
                        byte[] direction = {0, 0, 0, 0, 0};
                        if (event.actor != null) {
                            this.world.player.computeDirection(direction, event.actor.stats[0], event.actor.stats[1]);
                        }
                        if (field1 == 0) {
                            this.world.player.gatherAmount = (byte) (this.world.randomInt(3) + 1);
                        } else {
                            this.world.player.gatherAmount = (byte) field1;
                        }
                        this.world.player.lastPickId = (short) field2;
                        this.world.player.gatherTarget = event.actor;
                        this.world.player.setAction(direction[0], direction[0], 2, 0, true);
                        break nextLine;
                    }
                    default:
                        break nextLine;
                }
                // Only opcodes 1 (sub-ops 2 and 3) and 2 reach this store of the low 20 bits. It
                // goes to the actor's stat 2, or to packed counter 5 for row 0 and counter 4 for
                // other rows.
                int value = this.world.scriptCode[event.scriptIndex][current] & 0xFFFFF;
                if (event.actor != null) {
                    event.actor.stats[2] = (short) value;
                } else if (this.world.scriptCode[event.scriptIndex] == this.world.scriptCode[0]) {
                    this.world.accessPackedCounter(5, value, true);
                } else {
                    this.world.accessPackedCounter(4, value, true);
                }
            }
            // The step is saved after each instruction so the next call resumes after it even if
            // this call returns early later on.
            current++;
            event.step = current;
        }
        // An event that ran to the end of its row is removed from the pending list; a waiting
        // event stays in the list.
        if (event.step == this.world.scriptCode[event.scriptIndex].length) {
            this.world.pendingEvents.removeElement(event);
            this.world.pendingEvents.size();
        }
        return stepped;
    }

    /**
     * Runs a scene-level event at the state given. The target comes from packed counter 1. With
     * `reuse`, row 0 of the loaded script table runs when one exists; otherwise nothing happens.
     */
    public final void start(int state, boolean reuse) {
        int target = this.world.accessPackedCounter(1, 0, false);
        if (reuse) {
            if (this.world.scriptCode != null) {
                ScriptEvent event = new ScriptEvent(0, state, target, null);
                this.world.accessPackedCounter(0, 18, true);
                execute(event);
                return;
            }
        } else {
            // Without `reuse`, the global scripts from `data.scripts` are installed as a one-row
            // table for this run. The earlier table is put back only if the run left that one-row
            // table in place, so a map change during the run keeps the new scene's scripts.
            int[][] saved = this.world.scriptCode;
            this.world.scriptCode = new int[1][];
            this.world.scriptCode[0] = data.scripts;
            ScriptEvent event = new ScriptEvent(0, state, target, null);
            this.world.accessPackedCounter(0, 18, true);
            execute(event);
            if (saved != null && this.world.scriptCode.length == 1 && this.world.scriptCode[0] == data.scripts) this.world.scriptCode = saved; // 保留场景脚本
        }
    }

    /**
     * Advances the world by one frame while a script waits. The player's wait, combo and return
     * state are reset and its action updated. Other objects and projectiles are updated unless
     * `keepAnimations` is set. The draw-order list is rebuilt with the player first, followed by
     * every object in list order.
     */
    final void tickWorld(boolean moveCamera, boolean keepAnimations) {
        this.world.player.waitTicks = 0;
        this.world.player.hitCombo = 0;
        this.world.player.returning = false;
        this.world.player.updateAction(0, 0);
        if (!keepAnimations) {
            this.world.updateObjects(0, 0);
            this.world.updateProjectiles();
        }
        // A camera move clamps the current camera center. Otherwise the tile layer follows the
        // player unless a script detached the camera.
        if (moveCamera) {
            this.world.clampCamera(this.world.cameraCenterX, this.world.cameraCenterY, false, false);
        } else if (!this.world.cameraDetached) {
            this.world.tileLayer.follow(this.world.player);
        }
        this.world.sortedObjects.removeAllElements();
        this.world.addSortedObject(this.world.player);
        for (int i = 0; i < this.world.objects.size(); i++) {
            this.world.addSortedObject((Unit) this.world.objects.elementAt(i));
        }
        this.world.counters[0]++;
    }

    /**
     * Moves the camera center at most 8 pixels on each axis toward the target and returns true
     * once neither axis is a full step away. Example: from (100,100) to (104,120), x snaps to 104
     * because its gap is below 8 while y is still moving, and y goes to 108. From (116,50) to
     * (120,50) the call returns true and leaves the 4-pixel gap. The fifth argument is not read.
     */
    final boolean moveStep(short fromX, short fromY, short toX, short toY, int unused) {
        int stepX = 0;
        if (Math.abs(toX - fromX) > 0) {
            stepX = (toX - fromX) / Math.abs(toX - fromX) << 3;
        }
        int stepY = 0;
        if (Math.abs(toY - fromY) > 0) {
            stepY = (toY - fromY) / Math.abs(toY - fromY) << 3;
        }
        // Movement continues while either axis still has at least one full step left.
        if (Math.abs(fromX - toX) >= Math.abs(stepX) && stepX != 0
                || Math.abs(fromY - toY) >= Math.abs(stepY) && stepY != 0) {
            int nextX;
            if (Math.abs(fromX - toX) >= Math.abs(stepX)) {
                nextX = fromX + stepX;
            } else {
                nextX = toX;
            }
            int nextY;
            if (Math.abs(fromY - toY) >= Math.abs(stepY)) {
                nextY = fromY + stepY;
            } else {
                nextY = toY;
            }
            this.world.cameraCenterX = (short) nextX;
            this.world.cameraCenterY = (short) nextY;
            tickWorld(true, true);
            return false;
        }
        return true;
    }

    /**
     * Reports whether every animated object and the player are still. A unit counts as busy while
     * it has a path or its `state[10]` is 1, the walking value set by `chase`. While anything is
     * busy, one world frame runs and false is returned, so callers poll this once per frame.
     */
    final boolean isIdle() {
        int busy = 0;
        for (int i = 0; i < this.world.objects.size(); i++) {
            Unit unit = (Unit) this.world.objects.elementAt(i);
            if (unit.animations != null && (unit.path.size() != 0 || unit.state[10] == 1)) {
                busy = 1;
                break;
            }
        }
        if (this.world.player.path.size() != 0 || this.world.player.state[10] == 1) {
            busy = 1;
        }
        if (busy != 0) {
            tickWorld(false, false);
            return false;
        }
        return true;
    }

    /**
     * Polls the action started by opcode 9/2. It returns false and runs one frame with the camera
     * held while the avatar is still in the action `timerA` and not finished. Because opcode 9/2
     * lowers `autoMove`, the first poll always runs a frame.
     */
    final boolean isWaiting() {
        if (this.world.avatar.state[10] == this.world.timerA && !this.world.avatar.finished || !this.world.autoMove) {
            this.world.autoMove = true;
            this.tickWorld(true, false);
            return false;
        }
        return true;
    }

    /**
     * Runs one AI decision for a unit. Units without animations, types 46 and 48-50, and units
     * with a negative `state[7]` (as set by opcode 8) are skipped. Type 0 only stands still, type
     * 47 uses its own rules, and every other type uses the patrol and attack state machine in slot
     * 29.
     */
    public final void updateActor(Unit unit, int action, int frameFlags, int type) {
        if (unit.animations != null && type != 50 && type != 48 && type != 49 && type != 46 && unit.state[7] >= 0) {
            byte[] direction = {0, 0, 0, 0, 0};
            switch (type) {
                case 0:
                    unit.setAction(unit.state[9], unit.state[11], 0, 0, true);
                    return;
                case 47: {
                    // While a script holds the world in waiting mode, a unit whose frame flags
                    // have bit 0 set drops its target and path and stands; otherwise it is left
                    // alone for this call.
                    if (this.world.waiting) {
                        if ((frameFlags & 1) != 0) {
                            unit.state[27] = -1;
                            unit.state[28] = -1;
                            unit.path.removeAllElements();
                            unit.setAction(unit.state[9], unit.state[11], 0, 0, true);
                        }
                        return;
                    }
                    // Distance is the Manhattan distance in grid cells between the unit and the
                    // player.
                    int distance = Math.abs(Math.abs(unit.state[0] - this.world.player.state[0]) + Math.abs(unit.state[1] - this.world.player.state[1]));
                    if (Math.abs(Math.abs(unit.state[0] - this.world.player.state[0]) + Math.abs(unit.state[1] - this.world.player.state[1])) <= 6) {
                        // Within 6 cells, a positive `state[38]` counter is spent first: each call
                        // decrements it, and with a 60% chance the unit only faces its own
                        // direction, otherwise it moves toward the player.
                        if (unit.state[38] > 0) {
                            unit.state[38]--;
                            if (this.world.randomInt(10) >= 4) {
                                unit.setAction(unit.state[11], unit.state[11], 0, 0, true);
                                return;
                            }
                            chase(unit, distance, 0);
                            return;
                        }
                        boolean foundTarget = false;
                        // Looks for other objects within 8 cells that are not this unit and not
                        // active, but only while the player is not in action 11 or 12. For each
                        // one, a random slot 0-3 is drawn; if the player's skill slot + 10 has a
                        // positive level, the unit turns to the other object, starts action slot +
                        // 31 and sets its counter to 10.
                        for (int i = 0; i < this.world.objects.size(); i++) {
                            Unit other = (Unit) this.world.objects.elementAt(i);
                            int otherDistance = Math.abs(Math.abs(unit.state[0] - other.state[0]) + Math.abs(unit.state[1] - other.state[1]));
                            if (this.world.player.state[10] != 11
                                    && this.world.player.state[10] != 12
                                    && otherDistance < 8 && other != unit
                                    && !other.isActive(true)) {
                                foundTarget = true;
                                int slot = this.world.randomInt(4);
                                if (this.world.player.skills[slot + 10][1] > 0) {
                                    unit.computeDirection(direction, other.stats[0], other.stats[1]);
                                    unit.setAction(direction[4], direction[4], slot + 31, 0, true);
                                    unit.state[38] = 10;
                                }
                            }
                        }
                        // A unit that found any candidate does not move toward the player this
                        // call, even when the drawn skill was not learned. With no candidates, it
                        // moves with a 30% chance.
                        if (!foundTarget && this.world.randomInt(10) < 3) {
                            chase(unit, distance, 0);
                        }
                        return;
                    }
                    chase(unit, distance, 0);
                    return;
                }
                default:
                    if (this.world.waiting) {
                        if ((frameFlags & 1) != 0) {
                            unit.state[27] = -1;
                            unit.state[28] = -1;
                            unit.path.removeAllElements();
                            unit.setAction(unit.state[9], unit.state[11], 0, 0, true);
                        }
                        return;
                    }
                    // Hostile units act only while in view with timers 9 and 11 run out.
                    if (unit.inView && unit.timers[9] <= 0 && unit.timers[11] <= 0) {
                        int distance = Math.abs(Math.abs(unit.state[0] - this.world.player.state[0]) + Math.abs(unit.state[1] - this.world.player.state[1]));
                        // While the player is in action 11 or 12 or has immunity, the distance is
                        // treated as 500, so no range test below succeeds.
                        if (this.world.player.state[10] == 11
                                || this.world.player.state[10] == 12
                                || this.world.player.immunity > 0) {
                            distance = 500;
                        }
                        // A positive counter in slot 38 makes the unit pause: each call decrements
                        // it and stands with a 60% chance (rolls 6-9 are 40%, so standing is 40%).
                        // Otherwise the unit moves toward the player only when within range + 1.
                        if (unit.state[38] > 0) {
                            unit.state[38]--;
                            if (this.world.randomInt(10) >= 6) {
                                unit.setAction(unit.state[11], unit.state[11], 0, 0, true);
                                return;
                            }
                            if (distance < unit.state[74] + 1) {
                                chase(unit, distance, 0);
                            }
                            return;
                        }
                        // Slot 29 holds the mode, and slot 74 the range. Example with range 4:
                        // distance 3 switches straight to mode 3, distance 4 switches to mode 2,
                        // and distance 5 keeps patrolling. Modes 0 and 1 need slot 39 to be at
                        // least 2 before either switch.
                        switch (unit.state[29]) {
                            case 0:
                                if (distance < unit.state[74] && unit.state[39] >= 2) {
                                    unit.state[29] = 3;
                                    clearPath(unit);
                                    return;
                                }
                                if (distance < unit.state[74] + 1 && unit.state[39] >= 2) {
                                    unit.state[29] = 2;
                                    // Mode 2 counts down from slot 30 in slot 4 while the unit
                                    // faces the player with action 4.
                                    unit.state[4] = unit.state[30];
                                    unit.computeDirection(direction, this.world.player.stats[0], this.world.player.stats[1]);
                                    unit.setAction(direction[4], direction[4], 4, 0, true);
                                    clearPath(unit);
                                    return;
                                }
                                // Patrol starts when the wait in slot 4 has run out and the unit
                                // is standing (action 0) or turning (action 7). Slots 75 and 22
                                // are set one above and one below slots 31 and 32, unless
                                // `state[23]` is 3.
                                if (unit.state[4] <= 0 && (action == 0 || action == 7)) {
                                    if (unit.state[23] != 3) {
                                        unit.state[75] = (byte) (unit.state[31] + 1);
                                        unit.state[22] = (byte) (unit.state[32] - 1);
                                    }
                                    // The random target lies within range of the home cell in
                                    // slots 2 and 3: `randomInt(2r) + home - r` gives home - r up
                                    // to home + r - 1, so home x 10 with range 4 gives 6 to 13.
                                    unit.state[27] = (byte) (this.world.randomInt(unit.state[74] << 1) + unit.state[2] - unit.state[74]);
                                    unit.state[28] = (byte) (this.world.randomInt(unit.state[74] << 1) + unit.state[3] - unit.state[74]);
                                    // A target inside the grid, with the last row and column
                                    // excluded, is reduced to its larger axis so the unit walks in
                                    // a straight line. An out-of-grid target makes the unit wait
                                    // 5-9 and stand instead.
                                    if (unit.state[27] >= 0
                                            && unit.state[27] < this.world.tileGrid[0].length - 1
                                            && unit.state[28] >= 0
                                            && unit.state[28] < this.world.tileGrid.length - 1) {
                                        if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
                                            unit.state[28] = unit.state[1];
                                        } else {
                                            unit.state[27] = unit.state[0];
                                        }
                                        moveTo(unit, (short) unit.state[27], (short) unit.state[28]);
                                        return;
                                    }
                                    unit.state[4] = (byte) (this.world.randomInt(5) + 5);
                                    unit.setAction(unit.state[9], unit.state[11], 0, 0, true);
                                    return;
                                }
                                if (action == 0) {
                                    // A standing unit turns with a 30% chance. It adds 1 to its
                                    // facing, and half the time subtracts 2 instead for a net -1,
                                    // wrapping -1 to 3 and taking the result modulo 4. Facing 3
                                    // thus becomes 0 or 2.
                                    if (this.world.randomInt(10) <= 2 && unit.state[23] != 3) {
                                        unit.state[11]++;
                                        if (this.world.randomInt(10) >= 5) {
                                            unit.state[11] -= 2;
                                            if (unit.state[11] == -1) {
                                                unit.state[11] = 3;
                                            }
                                        }
                                        unit.state[11] %= 4;
                                        unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7, 0, true);
                                        return;
                                    }
                                    break;
                                }
                                // A walk (action 1) that reports frame flag bits 0 or 1 ends the
                                // patrol leg: the target is cleared and the unit waits 5-14 before
                                // the next leg.
                                if (action == 1 && (frameFlags & 3) != 0) {
                                    unit.state[27] = -1;
                                    unit.state[28] = -1;
                                    unit.state[4] = (byte) (this.world.randomInt(10) + 5);
                                    unit.setAction(unit.state[11], unit.state[11], 0, 0, true);
                                    return;
                                }
                                break;
                            case 1:
                                if (distance < unit.state[74] && unit.state[39] >= 2) {
                                    unit.state[29] = 3;
                                    clearPath(unit);
                                    return;
                                }
                                if (distance < unit.state[74] + 1 && unit.state[39] >= 2) {
                                    unit.state[29] = 2;
                                    unit.state[4] = unit.state[30];
                                    unit.computeDirection(direction, this.world.player.stats[0], this.world.player.stats[1]);
                                    unit.setAction(direction[4], direction[4], 4, 0, true);
                                    clearPath(unit);
                                    return;
                                }
                                // Mode 1 uses the same range switches and turning, but never
                                // starts a patrol leg; when its wait runs out it stays where it
                                // is.
                                if (unit.state[4] <= 0 && (action == 0 || action == 7)) {
                                    return;
                                }
                                if (action == 0) {
                                    if (this.world.randomInt(10) <= 2 && unit.state[23] != 3) {
                                        unit.state[11]++;
                                        if (this.world.randomInt(10) >= 5) {
                                            unit.state[11] -= 2;
                                            if (unit.state[11] == -1) {
                                                unit.state[11] = 3;
                                            }
                                        }
                                        unit.state[11] %= 4;
                                        unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7, 0, true);
                                        return;
                                    }
                                    break;
                                }
                                if (action == 1 && (frameFlags & 3) != 0) {
                                    unit.path.removeAllElements();
                                    unit.state[4] = (byte) (this.world.randomInt(10) + 5);
                                    unit.setAction(unit.state[9], unit.state[11], 0, 0, true);
                                    return;
                                }
                                break;
                            case 2:
                                // Mode 2 restores slots 75 and 22 from 31 and 32. Entering range
                                // switches to mode 3, staying at exactly range counts slot 4 down
                                // and switches to mode 3 once it goes below 0, and leaving range
                                // resets the unit to mode 0.
                                unit.state[75] = unit.state[31];
                                unit.state[22] = unit.state[32];
                                if (distance < unit.state[74]) {
                                    unit.state[29] = 3;
                                    clearPath(unit);
                                    return;
                                }
                                if (distance < unit.state[74] + 1) {
                                    unit.state[4]--;
                                    if (unit.state[4] < 0) {
                                        unit.state[29] = 3;
                                        clearPath(unit);
                                        return;
                                    }
                                    break;
                                }
                                resetActor(unit);
                                return;
                            case 3:
                                // Mode 3 first starts any queued attack. Within range + 1, frame
                                // flag bits 0 or 1 clear slot 40, and an empty attack queue leads
                                // to a new attack choice; leaving range resets the unit.
                                nextWaypoint(unit);
                                if (distance < unit.state[74] + 1) {
                                    if ((frameFlags & 3) != 0) {
                                        unit.state[40] = 0;
                                    }
                                    if (unit.actionQueue != null && unit.actionQueue.size() == 0) {
                                        chooseAttack(distance, action, unit);
                                        return;
                                    }
                                    break;
                                }
                                resetActor(unit);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
            }
        }
    }

    /**
     * Drops the unit's path and marks its target cell slots 27 and 28 as unset (-1).
     */
    private static void clearPath(Unit unit) {
        unit.path.removeAllElements();
        unit.state[27] = -1;
        unit.state[28] = -1;
    }

    /**
     * Sets a movement target for the unit and puts it into the walking value 1 in `state[10]`.
     * `mode` 0 allows the random sideways moves through `wander`, while other values only aim at
     * the player. Units whose `state[23]` is 4 do not move.
     */
    private void chase(Unit unit, int distance, int mode) {
        byte[] direction = {0, 0, 0, 0, 0};
        if (unit.state[23] == 4) {
            return;
        }
        // With slot 25 at 2 and slot 26 at 2, the unit only decides while slot 40 is 0. Within 2
        // cells it holds with a 90% chance by setting slot 40. Otherwise, in mode 0, it moves
        // aside 2 cells with a 30% chance, and at distance 2 or more it aims at the player with a
        // 70% chance.
        if (unit.state[25] == 2) {
            if (unit.state[26] == 2) {
                if (unit.state[40] == 0) {
                    if (distance <= 2 && this.world.randomInt(10) <= 8) {
                        unit.state[40] = 1;
                    } else if (mode == 0 && this.world.randomInt(10) < 3) {
                        unit.state[40] = 1;
                        wander(unit, 2, true);
                    } else if (distance >= 2 && this.world.randomInt(10) < 7) {
                        unit.state[27] = this.world.player.state[0];
                        unit.state[28] = this.world.player.state[1];
                        if (unit.state[10] != 1) {
                            unit.computeDirection(direction, this.world.player.stats[0], this.world.player.stats[1]);
                            unit.setAction(direction[0], direction[4], 1, 0, true);
                            unit.state[7] = (byte) (direction[4] + 4);
                        }
                    }
                }
            } else if (unit.path.size() == 0 && unit.state[40] == 0) {
                if (mode == 0 && this.world.randomInt(10) < 2) {
                    unit.state[40] = 1;
                    wander(unit, 1, true);
                } else if (this.world.randomInt(10) < 7) {
                    unit.state[27] = this.world.player.state[0];
                    unit.state[28] = this.world.player.state[1];
                    if (unit.state[10] != 1) {
                        unit.computeDirection(direction, this.world.player.stats[0], this.world.player.stats[1]);
                        unit.setAction(direction[0], direction[4], 1, 0, true);
                        unit.state[7] = (byte) (direction[4] + 4);
                    }
                }
            }
        } else {
            // Other units always aim at the player's cell and start walking toward the player's
            // screen position, setting `state[7]` to the facing from `direction[4]` plus 4.
            unit.state[27] = this.world.player.state[0];
            unit.state[28] = this.world.player.state[1];
            if (unit.state[10] != 1) {
                unit.computeDirection(direction, this.world.player.stats[0], this.world.player.stats[1]);
                unit.setAction(direction[0], direction[4], 1, 0, true);
                unit.state[7] = (byte) (direction[4] + 4);
            }
        }
        // The target is reduced to its larger axis. For example, a unit at (5,5) aiming at (9,7)
        // gets the target (9,5), so movement stays straight.
        if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
            unit.state[28] = unit.state[1];
        } else {
            unit.state[27] = unit.state[0];
        }
        if (unit.state[10] != 1) {
            unit.state[10] = 1;
        }
    }

    /**
     * Picks a target cell near the player. It starts from a combined offset of -3 to 3 on each
     * axis, with both offsets sharing a sign. The axis matching the unit's facing toward the
     * player is then forced to at least `minDistance` (plus 0 or 1) cells on one fixed side. The
     * result is clamped to the grid, and the third argument is not read.
     */
    private void wander(Unit unit, int minDistance, boolean unused) {
        byte jitterX = (byte) (this.world.randomInt(3) - 1);
        byte jitterY = (byte) (this.world.randomInt(3) - 1);
        byte offsetX;
        byte offsetY;
        if (this.world.randomInt(2) == 1) {
            offsetX = (byte) (jitterX + (this.world.randomInt(2) + 1));
            offsetY = (byte) (jitterY + (this.world.randomInt(2) + 1));
        } else {
            offsetX = (byte) (jitterX - (this.world.randomInt(2) + 1));
            offsetY = (byte) (jitterY - (this.world.randomInt(2) + 1));
        }
        byte[] direction = {0, 0, 0, 0, 0};
        unit.computeDirection(direction, this.world.player.stats[0], this.world.player.stats[1]);
        // Example: with `minDistance` 2 and `direction[0]` of 1, an x offset of 1 is replaced by
        // -2 or -3, so the target lands on the negative-x side of the player.
        if (direction[0] == 0) {
            if (offsetY >= 0) {
                offsetY = (byte) -(this.world.randomInt(2) + minDistance);
            }
        } else if (direction[0] == 1) {
            if (offsetX >= 0) {
                offsetX = (byte) -(this.world.randomInt(2) + minDistance);
            }
        } else if (direction[0] == 2) {
            if (offsetY <= 0) {
                offsetY = (byte) (this.world.randomInt(2) + minDistance);
            }
        } else if (offsetX <= 0) {
            offsetX = (byte) (this.world.randomInt(2) + minDistance);
        }
        byte targetX = (byte) (offsetX + this.world.player.state[0]);
        byte targetY = (byte) (offsetY + this.world.player.state[1]);
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX > this.world.tileGrid[0].length - 1) {
            targetX = (byte) (this.world.tileGrid[0].length - 1);
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY > this.world.tileGrid.length - 1) {
            targetY = (byte) (this.world.tileGrid.length - 1);
        }
        unit.state[27] = targetX;
        unit.state[28] = targetY;
        if (unit.state[10] != 1) {
            unit.state[10] = 1;
        }
    }

    /**
     * Picks the highest-weighted attack row the unit may use and queues it, or falls back to
     * `chase`. Rows hold the kind in 0, the maximum distance in 1, an alignment flag in 2, a
     * chance in percent in 3 and the weight in 4. Because weights must be strictly larger, ties
     * keep the earlier row. No row is scanned while slot 38 is positive or slot 40 is 1.
     */
    private void chooseAttack(int distance, int trigger, Unit unit) {
        int bestWeight = 0;
        int best = -1;
        if (unit.state[40] != 1) {
            if (unit.state[38] <= 0) {
                // pick the eligible entry with the highest weight
                for (int i = 0; i < unit.attacks.length; i++) {
                    int roll;
                    int weight;
                    switch (unit.attacks[i][0]) {
                        case 1:
                            roll = this.world.randomInt(100);
                            // A kind 1 row with a non-zero flag in 2 also needs the unit within 20
                            // screen pixels of the player on either axis. Its roll must be
                            // strictly below the chance, while the other kinds accept a roll equal
                            // to it, so a 0% chance still passes 1 time in 100.
                            if ((unit.attacks[i][2] == 0 && distance <= unit.attacks[i][1]
                                    || unit.attacks[i][2] > 0 && (Math.abs(unit.stats[0] - this.world.player.stats[0]) <= 20
                                    || Math.abs(unit.stats[1] - this.world.player.stats[1]) <= 20)
                                    && distance <= unit.attacks[i][1]) && roll < unit.attacks[i][3]
                                    && (weight = unit.attacks[i][4]) > bestWeight) {
                                best = i;
                                bestWeight = weight;
                            }
                            break;
                        case 2:
                            roll = this.world.randomInt(100);
                            if (distance <= unit.attacks[i][1] && roll <= unit.attacks[i][3]
                                    && unit.cooldown == 0 && (weight = unit.attacks[i][4]) > bestWeight) {
                                best = i;
                                bestWeight = weight;
                            }
                            break;
                        case 3:
                            roll = this.world.randomInt(100);
                            // Kinds 2-5 and 7 need `cooldown` at 0. Kinds 3-5 also need health
                            // below 75% and kind 7 below 50%, computed as `health[0] * 100 /
                            // health[1]`, so 70 of 100 gives 70 and qualifies for 3-5 but not 7.
                            if (distance <= unit.attacks[i][1] && roll <= unit.attacks[i][3]
                                    && unit.cooldown == 0 && unit.health[0] * 100 / unit.health[1] < 75
                                    && (weight = unit.attacks[i][4]) > bestWeight) {
                                best = i;
                                bestWeight = weight;
                            }
                            break;
                        case 4:
                            roll = this.world.randomInt(100);
                            if (distance <= unit.attacks[i][1] && roll <= unit.attacks[i][3]
                                    && unit.cooldown == 0 && unit.health[0] * 100 / unit.health[1] < 75
                                    && (weight = unit.attacks[i][4]) > bestWeight) {
                                best = i;
                                bestWeight = weight;
                            }
                            break;
                        case 5:
                            roll = this.world.randomInt(100);
                            if (distance <= unit.attacks[i][1] && roll <= unit.attacks[i][3]
                                    && unit.cooldown == 0 && unit.health[0] * 100 / unit.health[1] < 75
                                    && (weight = unit.attacks[i][4]) > bestWeight) {
                                best = i;
                                bestWeight = weight;
                            }
                            break;
                        case 6:
                            roll = this.world.randomInt(100);
                            if (distance <= unit.attacks[i][1] && roll <= unit.attacks[i][3]
                                    && (weight = unit.attacks[i][4]) > bestWeight) {
                                best = i;
                                bestWeight = weight;
                            }
                            break;
                        case 7:
                            roll = this.world.randomInt(100);
                            if (distance <= unit.attacks[i][1] && roll <= unit.attacks[i][3]
                                    && unit.cooldown == 0 && unit.health[0] * 100 / unit.health[1] < 50
                                    && (weight = unit.attacks[i][4]) > bestWeight) {
                                best = i;
                                bestWeight = weight;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            int threshold;
            // The threshold gates a 0-9 roll, where roll <= threshold passes, so 9 always passes.
            // For units with slot 25 at 2, trigger 8 gives 5 (60%) when slot 26 is 1, the distance
            // itself within 2 cells (1 gives 20%), and 7 otherwise. Other triggers give 9, 3
            // within 1 cell, and 8 otherwise. Trigger 8 also clears slot 40.
            switch (trigger) {
                case 8:
                    threshold = 9;
                    unit.state[40] = 0;
                    if (unit.state[25] == 2) {
                        if (unit.state[26] == 1) {
                            threshold = 5;
                            break;
                        }
                        if (distance <= 2) {
                            threshold = distance;
                            break;
                        }
                        threshold = 7;
                    }
                    break;
                default:
                    threshold = 9;
                    if (unit.state[25] == 2) {
                        if (unit.state[26] == 1) {
                            threshold = 9;
                            break;
                        }
                        if (distance <= 1) {
                            threshold = 3;
                            break;
                        }
                        threshold = 8;
                    }
                    break;
            }
            if (best >= 0) {
                if (this.world.randomInt(10) <= threshold) {
                    // The queued record holds 15 bytes. Byte 0 is the kind, byte 1 the pause count
                    // (row 5), bytes 2-7 rows 6-11, byte 8 the alignment flag (row 2) and bytes
                    // 9-14 rows 12-17. `nextWaypoint` starts it at once.
                    byte[] queued = new byte[15];
                    queued[0] = unit.attacks[best][0];
                    queued[1] = unit.attacks[best][5];
                    queued[2] = unit.attacks[best][6];
                    queued[3] = unit.attacks[best][7];
                    queued[4] = unit.attacks[best][8];
                    queued[5] = unit.attacks[best][9];
                    queued[6] = unit.attacks[best][10];
                    queued[7] = unit.attacks[best][11];
                    queued[8] = unit.attacks[best][2];
                    queued[9] = unit.attacks[best][12];
                    queued[10] = unit.attacks[best][13];
                    queued[11] = unit.attacks[best][14];
                    queued[12] = unit.attacks[best][15];
                    queued[13] = unit.attacks[best][16];
                    queued[14] = unit.attacks[best][17];
                    unit.actionQueue.addElement(queued);
                    nextWaypoint(unit);
                    return;
                }
                // A failed threshold roll moves the unit toward the player without the sideways
                // option, and no usable row gives a normal chase.
                chase(unit, distance, 1);
                return;
            }
        }
        chase(unit, distance, 0);
    }

    /**
     * Starts the first queued attack and removes it, even for unknown kinds. Bytes 2-14 are copied
     * into slots 61-73 and byte 1 becomes the pause counter in slot 38. Kind 0 only stands; kinds
     * 1-7 face the player and start actions 13, 35, 36, 37, 39, 41 and 42.
     */
    private void nextWaypoint(Unit unit) {
        if (unit.actionQueue != null && unit.actionQueue.size() > 0) {
            byte[] direction = {0, 0, 0, 0, 0};
            byte[] queued = (byte[]) unit.actionQueue.firstElement();
            unit.state[61] = queued[2];
            unit.state[62] = queued[3];
            unit.state[63] = queued[4];
            unit.state[64] = queued[5];
            unit.state[65] = queued[6];
            unit.state[66] = queued[7];
            unit.state[67] = queued[8];
            unit.state[68] = queued[9];
            unit.state[69] = queued[10];
            unit.state[70] = queued[11];
            unit.state[71] = queued[12];
            unit.state[72] = queued[13];
            unit.state[73] = queued[14];
            switch (queued[0]) {
                case 0:
                    unit.setAction(unit.state[9], unit.state[11], 0, 0, true);
                    unit.state[38] = queued[1];
                    break;
                case 1:
                    unit.computeDirection(direction, this.world.player.stats[0], this.world.player.stats[1]);
                    unit.setAction(direction[4], direction[4], 13, 0, true);
                    unit.state[38] = queued[1];
                    break;
                case 2:
                    unit.computeDirection(direction, this.world.player.stats[0], this.world.player.stats[1]);
                    unit.setAction(direction[4], direction[4], 35, 0, true);
                    unit.state[38] = queued[1];
                    break;
                case 3:
                    unit.computeDirection(direction, this.world.player.stats[0], this.world.player.stats[1]);
                    unit.setAction(direction[4], direction[4], 36, 0, true);
                    unit.state[38] = queued[1];
                    break;
                case 4:
                    unit.computeDirection(direction, this.world.player.stats[0], this.world.player.stats[1]);
                    unit.setAction(direction[4], direction[4], 37, 0, true);
                    unit.state[38] = queued[1];
                    break;
                case 5:
                    unit.computeDirection(direction, this.world.player.stats[0], this.world.player.stats[1]);
                    unit.setAction(direction[4], direction[4], 39, 0, true);
                    unit.state[38] = queued[1];
                    break;
                case 6:
                    unit.computeDirection(direction, this.world.player.stats[0], this.world.player.stats[1]);
                    unit.setAction(direction[4], direction[4], 41, 0, true);
                    unit.state[38] = queued[1];
                    break;
                case 7:
                    unit.computeDirection(direction, this.world.player.stats[0], this.world.player.stats[1]);
                    unit.setAction(direction[4], direction[4], 42, 0, true);
                    unit.state[38] = queued[1];
                    break;
                default:
                    break;
            }
            unit.actionQueue.removeElementAt(0);
        }
    }

    /**
     * Returns the unit to patrol mode 0. Pause, attack queue, path, target and slot 40 are
     * cleared, slot 39 is reloaded from slot 24, and slots 75 and 22 are set as at patrol start
     * unless `state[23]` is 3. `actionQueue` must not be null here.
     */
    private static void resetActor(Unit unit) {
        unit.state[38] = 0;
        unit.actionQueue.removeAllElements();
        unit.path.removeAllElements();
        unit.state[27] = -1;
        unit.state[28] = -1;
        unit.state[39] = unit.state[24];
        unit.state[40] = 0;
        unit.state[29] = 0;
        if (unit.state[23] != 3) {
            unit.state[75] = (byte) (unit.state[31] + 1);
            unit.state[22] = (byte) (unit.state[32] - 1);
        }
        unit.setAction(unit.state[11], unit.state[11], 0, 0, true);
    }

    /**
     * Counts calls in slot 33 during which the unit stays on the cell stored in slots 34 and 35.
     * On the tenth such call in a row the unit is reset and the count restarts. The current cell
     * is stored afterwards, so the first call after a move counts as moved.
     */
    final void trackStuck(Unit unit) {
        if (unit.state[34] == unit.state[0] && unit.state[35] == unit.state[1]) {
            unit.state[33]++;
        } else {
            unit.state[33] = 0;
        }
        if (unit.state[33] >= 10) {
            resetActor(unit);
            unit.state[40] = 0;
            unit.state[33] = 0;
        }
        unit.state[34] = unit.state[0];
        unit.state[35] = unit.state[1];
    }

    /**
     * Turns a grid cell into a screen position and starts walking toward it, unless `state[23]` is
     * 4.
     */
    private void moveTo(Unit unit, short gridX, short gridY) {
        if (unit.state[23] == 4) {
            return;
        }
        byte[] direction = {0, 0, 0, 0, 0};
        short[] screen = new short[2];
        this.world.gridToScreen(gridX, gridY, screen);
        unit.computeDirection(direction, screen[0], screen[1]);
        unit.setAction(direction[0], direction[4], 1, 0, true);
        unit.state[7] = (byte) (direction[4] + 4);
    }

    /**
     * Plans a path for the unit when a path finder exists. For another unit, only the player's
     * cell is marked blocked; for the player, every animated object's cell is. The result is
     * copied into a new vector owned by the unit. The finder's lists are then emptied and trimmed,
     * and the same cells unblocked, so the next search starts clean.
     */
    private void planPath(Unit unit, byte targetX, byte targetY) {
        if (this.world.pathFinder != null) {
            if (unit != this.world.player) {
                this.world.pathFinder.setBlocked(this.world.player.state[0], this.world.player.state[1]);
            } else {
                for (int i = 0; i < this.world.objects.size(); i++) {
                    Unit other;
                    if ((other = (Unit) this.world.objects.elementAt(i)).animations != null) {
                        this.world.pathFinder.setBlocked(other.state[0], other.state[1]);
                    }
                }
            }
            this.world.pathFinder.findPath((short) unit.state[0], (short) unit.state[1], (short) targetX, (short) targetY, GameWorld.DIRECTIONS);
            unit.path = new Vector<>();
            for (int i = 0; i < this.world.pathFinder.path.size(); i++) {
                unit.path.addElement(this.world.pathFinder.path.elementAt(i));
            }
            this.world.pathFinder.openList.removeAllElements();
            this.world.pathFinder.openList.trimToSize();
            this.world.pathFinder.closedList.removeAllElements();
            this.world.pathFinder.closedList.trimToSize();
            this.world.pathFinder.path.removeAllElements();
            this.world.pathFinder.path.trimToSize();
            if (unit != this.world.player) {
                this.world.pathFinder.clearBlocked(this.world.player.state[0], this.world.player.state[1]);
            } else {
                for (int i = 0; i < this.world.objects.size(); i++) {
                    Unit other;
                    if ((other = (Unit) this.world.objects.elementAt(i)).animations != null) {
                        this.world.pathFinder.clearBlocked(other.state[0], other.state[1]);
                    }
                }
            }
            // A non-empty path starts the walk toward its first node; an empty path leaves the
            // unit standing with its current facing.
            if (unit.path.size() != 0) {
                moveTo(unit, ((short[]) unit.path.firstElement())[0], ((short[]) unit.path.firstElement())[1]);
                return;
            }
            unit.setAction(unit.state[9], unit.state[11], 0, 0, true);
        }
    }
}
