/*
 * Runs skill-related actions: casting with cooldown and mana checks, the fly toggle, projectile
 * spawning, drop rolling, bag-slot counting, summoning and sprite overlays. insertSortedByY keeps
 * projectiles in ascending screen-Y order, and spawnProjectile reuses finished entries
 * (attributes[3] < 0) before creating new ones. rollDrops queues drops in spawnQueue as short[5]
 * entries {value, screenX, screenY, type, count}, and startFlight hands nearby ones to the player
 * through grantReward when landing. Several methods find a sprite entry by scanning tilesetIds[1]
 * for a type code held in bits 4 to 9 of spriteParams. flyMode is static, so every instance shares
 * it.
 */
package app.inventory;

import java.util.Vector;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class SkillManager {
    private Utils mapData;
    private GameWorld game;
    protected Vector projectiles;
    protected Vector spawnQueue;
    // Drop placement offsets {dx, dy}, indexed by the number of drops already placed, so each drop
    // gets its own cell, starting with the unit's own.
    protected byte[][] directions;
    // Static, so the flight state persists across SkillManager instances; only startFlight toggles
    // it.
    static boolean flyMode;
    boolean skillActive;

    public SkillManager(final GameWorld game) {
        this.projectiles = new Vector();
        this.spawnQueue = new Vector();
        this.directions = new byte[][] { { 0, 0 }, { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
        this.skillActive = false;
        this.game = game;
        this.mapData = game.canvas;
    }

    protected final void spawnProjectile(final int startX, final int startY, final int direction, final int skillType, final int duration, final Unit owner) {
        // Sprite lookup takes the first tilesetIds[1] entry whose type bits (spriteParams >> 4 &
        // 0x3F) equal skillType; params 0x2A5, for example, give type 42. With no match, index
        // stays 0 and the first entry is used.
        int index = 0;
        for (int k = 0; k < this.game.tilesetIds[1].length; ++k) {
            final short id = this.game.tilesetIds[1][k];
            final int packed;
            if (((packed = this.mapData.spriteParams[id]) >> 4 & 0x3F) == skillType) {
                index = k;
                break;
            }
        }
        int reused = 0;
        int slot = 0;
        // A projectile with attributes[3] < 0 is finished. The first one found is removed,
        // respawned with its old list position as the last argument and reinserted by its new Y,
        // so no new object is made while a finished one exists.
        while (slot < this.projectiles.size()) {
            Projectile projectile;
            if ((projectile = (Projectile) this.projectiles.elementAt(slot)).attributes[3] >= 0) {
                ++slot;
            }
            else {
                this.projectiles.removeElementAt(slot);
                reused = 1;
                final short id = this.game.tilesetIds[1][index];
                projectile.spawn(startX, startY, this.mapData.sprites[id], this.mapData.spriteParams[id], direction, skillType, duration, owner, slot);
                // Reinsertion happens only if spawn left attributes[3] non-negative; otherwise the
                // projectile drops out of the list.
                this.insertSortedByY(projectile, true);
                break;
            }
        }
        if (reused == 0) {
            final Projectile projectile = new Projectile(this.game);
            final short id2 = this.game.tilesetIds[1][index];
            projectile.spawn(startX, startY, this.mapData.sprites[id2], this.mapData.spriteParams[id2], direction, skillType, duration, owner, this.projectiles.size() + 1);
            this.insertSortedByY(projectile, true);
        }
    }

    public final void startFlight(byte frame) {
        // Landing stays allowed in excluded scenes; only taking off there is refused, with a
        // dialog.
        int sceneId = this.game.accessPackedCounter(2, (byte)0, false);
        for (int k = 0; k < this.game.excludedSceneIds.length; ++k) {
            if (sceneId == this.game.excludedSceneIds[k] && !SkillManager.flyMode) {
                DialogMenu.getInstance(game).showMenu("\u5f53\u524d\u5730\u56fe\u65e0\u6cd5\u98de\u884c!", null, (byte)2);
                return;
            }
        }
        // The request takes effect only when the player's state[10] is 0, 1, 11 or 12; any other
        // value ignores it.
        if (this.game.player.state[10] != 0 && this.game.player.state[10] != 1 && this.game.player.state[10] != 11 && this.game.player.state[10] != 12) {
            return;
        }
        if (this.game.player.state[10] != 6 && this.game.player.state[10] != 9) {
            this.game.player.state[6] = 0;
            if (!SkillManager.flyMode) {
                // When gameFlags[7] is 0 a dialog is shown, but take-off still goes ahead with
                // action 12.
                if (this.mapData.gameFlags[7] == 0) {
                    DialogMenu.getInstance(game).showMenu("\u8bd5\u73a9\u9636\u6bb5\u514d\u8d39\u63d0\u4f9b\u98de\u884c\uff01", null, (byte)2);
                }
                this.game.player.setAction(frame, frame, 12, 0, true);
            }
            else {
                short[] cell;
                // Landing: the cell ahead of the player comes from its position, state[22] and
                // state[9]. canPassWall is raised only for the findTarget check and lowered on
                // both exits.
                short tileX = (cell = this.game.offsetPosition(this.game.player.stats[0], this.game.player.stats[1], this.game.player.state[22], this.game.player.state[9]))[0];
                short tileY = cell[1];
                this.game.canPassWall = true;
                Unit blocker;
                if ((blocker = this.game.findTarget(tileX, tileY, this.game.player, true, null, (byte)3)) != null) {
                    this.game.canPassWall = false;
                    // An occupied landing cell cancels the landing before flyMode is toggled, so
                    // the player stays airborne.
                    return;
                }
                this.game.canPassWall = false;
                this.game.player.state[22] = this.game.player.state[32];
                this.game.player.setAction(frame, frame, 0, 0, true);
                Object o = null;
                for (int k = 0; k < this.spawnQueue.size(); ++k) {
                    final short[] entry = (short[])this.spawnQueue.elementAt(k);
                    // Each queued drop gets a box of ±7 around its screen position, e.g. a drop at
                    // (100, 60) gives {93, 53, 107, 67}.
                    final short[] area = { (short)(entry[1] - 7), (short)(entry[2] - 7), (short)(entry[1] + 7), (short)(entry[2] + 7) };
                    if (this.game.player.intersects(area) && this.game.player.grantReward(entry[0], entry[3], entry[4], true)) {
                        // k-- keeps the loop from skipping the entry that slides into the removed
                        // slot. Entries grantReward refuses stay queued.
                        this.spawnQueue.removeElementAt(k--);
                    }
                }
            }
            // Reached after a take-off or a successful landing, and it flips the state for the
            // next call.
            SkillManager.flyMode = !SkillManager.flyMode;
        }
    }

    // Returns false and changes nothing when the player's skill is still cooling down
    // (skills[type][4] below skills[type][2]), the unit's state[10] is not 0, 1, 4 or 7, or the
    // player's stats[4] is below the slot cost. On success it records the skill as active, starts
    // its action and sets the shake and effect timers.
    public final boolean castSkill(final Unit unit, final byte[] data, final byte frame, final int slot, final int type, final boolean immediate) {
        if (this.game.player.skills[type][4] < this.game.player.skills[type][2]) {
            this.game.player.addMessage("\u6280\u80fd\u51b7\u5374\u4e2d\uff01");
            return false;
        }
        if (unit.state[10] != 0 && unit.state[10] != 1 && unit.state[10] != 4 && unit.state[10] != 7) {
            return false;
        }
        if (this.game.player.stats[4] < this.game.player.getSlotCost(type)) {
            this.game.player.addMessage("\u84dd\u4e0d\u8db3\uff0c\u8bf7\u53ca\u65f6\u8865\u5145\uff01");
            return false;
        }
        this.game.activeSkill = (byte)type;
        this.game.skillStage = 0;
        this.skillActive = true;
        // At stage 2 with animationTable[skill][5][1] set, a follow-up effect is played: value 2
        // plays effect 23 with variant [6][0], and value 1 plays effect 22. Both reset state[6]
        // and load state[42] from the table.
        if (this.game.skillStage > 0) {
            if (this.game.skillStage == 2 && unit.animationTable[this.game.activeSkill][5][1] != 0) {
                if (unit.animationTable[this.game.activeSkill][5][1] == 2) {
                    unit.state[42] = unit.animationTable[this.game.activeSkill][6][3];
                    unit.state[6] = 0;
                    this.applySkillEffect(23, unit, frame, unit.animationTable[this.game.activeSkill][6][0], unit.animationTable[this.game.activeSkill][1][this.game.skillStage - 1] == 0);
                }
                else if (unit.animationTable[this.game.activeSkill][5][1] == 1) {
                    unit.state[42] = unit.animationTable[this.game.activeSkill][2][1];
                    unit.state[6] = 0;
                    this.applySkillEffect(22, unit, frame, type, unit.animationTable[this.game.activeSkill][1][this.game.skillStage - 1] == 0);
                }
            }
            else {
                this.applySkillEffect(this.game.activeSkill, unit, frame, type, unit.animationTable[this.game.activeSkill][1][this.game.skillStage - 1] == 0);
            }
        }
        else {
            // At stage 0, data[3] supplies the variant and the action restarts when data[6] is 0.
            this.applySkillEffect(type, unit, frame, data[3], data[6] == 0);
        }
        // Timers are driven only when the unit's skills[skill][0] is 2; for other skills the shake
        // and effect timers are cleared.
        if (unit.skills[this.game.activeSkill][0] != 2) {
            this.game.shakeTimer = 0;
            this.game.effectTimer = 0;
        }
        else if (this.game.skillStage == 0) {
            // data[1] must reach the per-stage threshold in [4][stage]; below it the stage-0
            // timers are left as they were.
            if (data[1] >= unit.animationTable[this.game.activeSkill][4][this.game.skillStage]) {
                // A -1 in [7][0] makes the shake length randomInt(5) + 1 instead of the per-stage
                // value in [7][stage].
                if (unit.animationTable[this.game.activeSkill][7][0] == -1) {
                    this.game.shakeTimer = (byte)(this.game.randomInt(5) + 1);
                }
                else {
                    this.game.shakeTimer = unit.animationTable[this.game.activeSkill][7][this.game.skillStage];
                }
                this.game.effectTimer = (short)unit.animationTable[this.game.activeSkill][3][this.game.skillStage];
                this.game.shakeAmount = 0;
            }
        }
        else if (this.game.skillStage == 1) {
            // Stage 1 uses the same threshold but writes the value into shakeAmount and zeroes
            // shakeTimer; below the threshold all three are cleared.
            if (data[1] >= unit.animationTable[this.game.activeSkill][4][this.game.skillStage]) {
                this.game.shakeTimer = 0;
                if (unit.animationTable[this.game.activeSkill][7][0] == -1) {
                    this.game.shakeAmount = (byte)(this.game.randomInt(5) + 1);
                }
                else {
                    this.game.shakeAmount = unit.animationTable[this.game.activeSkill][7][this.game.skillStage];
                }
                this.game.effectTimer = (short)unit.animationTable[this.game.activeSkill][3][this.game.skillStage];
            }
            else {
                this.game.shakeTimer = 0;
                this.game.effectTimer = 0;
                this.game.shakeAmount = 0;
            }
        }
        else if (this.game.skillStage == 2) {
            this.game.shakeTimer = 0;
            this.game.effectTimer = 0;
            this.game.shakeAmount = 0;
        }
        return true;
    }

    // Maps each skill id to a unit action code, rising by one per listed id from 78 (id 2) to 91
    // (id 23). Ids not listed leave the unit unchanged. targetId is passed as both of setAction's
    // first two arguments.
    private void applySkillEffect(final int skillId, final Unit unit, final int targetId, final int variant, final boolean restart) {
        switch (skillId) {
            case 2: {
                unit.setAction(targetId, targetId, 78, variant, restart);
                break;
            }
            case 4: {
                // Skill 4 also sets the player's drainReady flag before its action starts.
                this.game.player.drainReady = true;
                unit.setAction(targetId, targetId, 79, variant, restart);
                break;
            }
            case 6: {
                unit.setAction(targetId, targetId, 80, variant, restart);
                break;
            }
            case 7: {
                unit.setAction(targetId, targetId, 81, variant, restart);
                break;
            }
            case 9: {
                unit.setAction(targetId, targetId, 82, variant, restart);
                break;
            }
            case 11: {
                unit.setAction(targetId, targetId, 83, variant, restart);
                break;
            }
            case 12: {
                unit.setAction(targetId, targetId, 84, variant, restart);
                break;
            }
            case 14: {
                unit.setAction(targetId, targetId, 85, variant, restart);
                break;
            }
            case 16: {
                unit.setAction(targetId, targetId, 86, variant, restart);
                break;
            }
            case 17: {
                unit.setAction(targetId, targetId, 87, variant, restart);
                break;
            }
            case 19: {
                unit.setAction(targetId, targetId, 88, variant, restart);
                break;
            }
            case 21: {
                unit.setAction(targetId, targetId, 89, variant, restart);
                break;
            }
            case 22: {
                unit.setAction(targetId, targetId, 90, variant, restart);
                break;
            }
            case 23: {
                unit.setAction(targetId, targetId, 91, variant, restart);
            }
        }
    }

    // Inserts into projectiles in ascending position[1] order, returning false without inserting
    // when attributes[3] < 0. A Y at or below the first goes to the front and at or above the last
    // goes to the end; otherwise a binary search keeps list[lo] < y < list[hi] and inserts after
    // lo. For Ys [10, 20, 30, 40], inserting 25: mid 1 sets lo to 1, mid 2 sets hi to 2, and it
    // lands at index 2.
    private boolean insertSortedByY(final Projectile projectile, final boolean keepSorted) {
        if (projectile.attributes[3] < 0) {
            return false;
        }
        if (this.projectiles.size() == 0) {
            this.projectiles.addElement(projectile);
        }
        else {
            final short y = projectile.position[1];
            int lo = 0;
            int hi = this.projectiles.size() - 1;
            int mid = (hi + lo) / 2;
            if (y <= ((Projectile) this.projectiles.elementAt(0)).position[1]) {
                this.projectiles.insertElementAt(projectile, 0);
            }
            else if (y >= ((Projectile) this.projectiles.elementAt(hi)).position[1]) {
                this.projectiles.insertElementAt(projectile, hi + 1);
            }
            else {
                while (hi - lo > 1) {
                    final short midY;
                    // An exact Y match inserts right after that element, so equal Ys stay next to
                    // each other.
                    if (y == (midY = ((Projectile) this.projectiles.elementAt(mid)).position[1])) {
                        lo = mid;
                        break;
                    }
                    if (y > midY) {
                        lo = mid;
                    }
                    else {
                        hi = mid;
                    }
                    mid = (lo + hi) / 2;
                }
                this.projectiles.insertElementAt(projectile, lo + 1);
                return true;
            }
        }
        return true;
    }

    // Rolls five drop slots. Slot i has its kind in state[i + 49], its chance in state[i + 14]
    // (compared with randomInt(100)) and its value in stats[i + 15].
    final void rollDrops(final Unit unit) {
        int spawnCount = 0;
        byte spawned = 0;
        final short[] screenPos = new short[2];
        for (int i = 0; i < 5; ++i) {
            if (spawned >= 5) {
                break;
            }
            final int roll = this.game.randomInt(100);
            // The drop cell is the unit's grid position plus directions[spawned], so only drops
            // actually queued advance the offset.
            final int baseX = (short)unit.state[0] + this.directions[spawned][0];
            final int baseY = (short)unit.state[1] + this.directions[spawned][1];
            final short[] entry = new short[5];
            byte count = 1;
            switch (unit.state[i + 49]) {
                case 0: {
                    if (roll < unit.state[i + 14] && unit.stats[i + 15] > 0) {
                        entry[3] = 4;
                        // Kind 0 scales the value by randomInt(31) - 15 percent: value 200 with
                        // variance -10 gives 200 + 200 * -10 / 100 = 180.
                        final int variance = this.game.randomInt(31) - 15;
                        entry[0] = (short)(unit.stats[i + 15] + unit.stats[i + 15] * variance / 100);
                        break;
                    }
                    continue;
                }
                case 1: {
                    if (roll < unit.state[i + 14] && unit.stats[i + 15] >= 0) {
                        entry[3] = 0;
                        entry[0] = unit.stats[i + 15];
                        break;
                    }
                    continue;
                }
                case 2: {
                    if (roll < unit.state[i + 14] && unit.stats[i + 15] >= 0) {
                        entry[3] = 5;
                        // Kinds 2 to 4 drop randomInt(3) + 1 items; kinds 0 and 1 keep count 1.
                        count = (byte)(this.game.randomInt(3) + 1);
                        entry[0] = unit.stats[i + 15];
                        break;
                    }
                    continue;
                }
                case 3: {
                    if (roll < unit.state[i + 14] && unit.stats[i + 15] >= 0) {
                        entry[3] = 6;
                        count = (byte)(this.game.randomInt(3) + 1);
                        entry[0] = unit.stats[i + 15];
                        break;
                    }
                    continue;
                }
                case 4: {
                    if (roll < unit.state[i + 14] && unit.stats[i + 15] >= 0) {
                        entry[3] = 7;
                        count = (byte)(this.game.randomInt(3) + 1);
                        entry[0] = unit.stats[i + 15];
                        break;
                    }
                    continue;
                }
                // Kinds 5 and 9 are skipped. An unlisted kind falls to default and queues an entry
                // with value and type 0.
                case 5:
                case 9: {
                    continue;
                }
                default: {
                    break;
                }
            }
            ++spawned;
            // The grid position is converted to screen coordinates, which startFlight compares
            // against the player.
            this.game.gridToScreen(baseX, baseY, screenPos);
            entry[1] = screenPos[0];
            entry[2] = screenPos[1];
            entry[4] = count;
            this.spawnQueue.addElement(entry);
        }
    }

    // Counts occupied bag slots for an inventory change of delta at index; inventory counts
    // themselves are not changed here. Above level 8, a slot is taken only when
    // inventory[index][2] is still 0 or less, and freed only when count + delta reaches 0 or less
    // (count 3 with delta -3 frees one). At level 8 or below, every positive delta takes a slot
    // and any other delta, zero included, frees one.
    final boolean adjustBagSlots(final int index, final int level, final int delta, final boolean ignoreLimit) {
        if (level > 8) {
            if (delta > 0) {
                if (this.game.player.inventory[index][2] <= 0) {
                    ++this.game.player.bagSlotsUsed;
                }
            }
            else if (delta < 0 && this.game.player.inventory[index][2] + delta <= 0) {
                --this.game.player.bagSlotsUsed;
            }
        }
        else if (delta > 0) {
            ++this.game.player.bagSlotsUsed;
        }
        else {
            --this.game.player.bagSlotsUsed;
        }
        // Going over capacity clamps the counter back to bagCapacity and returns false, so the
        // caller can refuse the item. ignoreLimit lets the count exceed capacity.
        if (this.game.player.bagSlotsUsed > this.game.player.bagCapacity && !ignoreLimit) {
            this.game.player.bagSlotsUsed = this.game.player.bagCapacity;
            return false;
        }
        return true;
    }

    // Creates a unit from the type-3 sprite entry (the first entry if none matches), registers it
    // in game.objects and sets state[8] and state[13] to 6. runCommand matches groups on state[8],
    // so group 6 reaches these units.
    final void summonFlyer(final int kind, final int level, final int amount, final int x, final int y, final int facing) {
        final Unit unit = new Unit(this.game);
        int skillIndex = 0;

        for (int k = 0; k < this.game.tilesetIds[1].length; k++) {
            final short id = this.game.tilesetIds[1][k];
            final int packed;
            if (((packed = this.game.canvas.spriteParams[id]) >> 4 & 0x3F) == 3) {
                skillIndex = k;
                break;
            }
        }

        final short classId = this.game.tilesetIds[1][skillIndex];
        final int definitionFlags = this.mapData.spriteParams[classId];
        final short[][] frames;
        // allocate receives whether sprite frames exist for the entry.
        if ((frames = this.mapData.sprites[classId]) == null) {
            unit.allocate(false);
        }
        else {
            unit.allocate(true);
        }
        unit.setup(x, y, frames, definitionFlags, 0, classId);
        this.game.objects.addElement(unit);
        unit.state[8] = 6;
        unit.state[13] = 6;
        unit.setPose(1, 57, false);
        unit.setAction(unit.state[11], unit.state[11], 0, 0, true);
        // Sets the two low dirty bits after adding the object.
        this.game.dirtyFlags |= 0x3;
    }

    // Only mode 0 is handled. Group 1 targets the player; any other group targets each object with
    // animations whose state[8] equals the group. Variant 5 clears the overlay, and other variants
    // select frame set [variant] of the type-53 sprite entry.
    final void runCommand(final int mode, final int group, final int variant) {
        switch (mode) {
            case 0: {
                if (group == 1) {
                    if (variant == 5) {
                        this.game.player.overlay = null;
                        return;
                    }
                    int skillIndex = 0;

                    for (int k = 0; k < this.game.tilesetIds[1].length; k++) {
                        final short id = this.game.tilesetIds[1][k];
                        final int packed;
                        if (((packed = this.game.canvas.spriteParams[id]) >> 4 & 0x3F) == 53) {
                            skillIndex = k;
                            break;
                        }
                    }

                    this.game.player.overlay = this.game.canvas.sprites[this.game.tilesetIds[1][skillIndex]][variant];
                    return;
                }
                else {
                    for (int i = 0; i < this.game.objects.size(); ++i) {
                        final Unit unit;
                        // Units without animations are skipped even when their group matches.
                        if ((unit = (Unit) this.game.objects.elementAt(i)).animations != null && unit.state[8] == group) {
                            if (variant != 5) {
                                int skillIndex = 0;

                                for (int m = 0; m < this.game.tilesetIds[1].length; m++) {
                                    final short id = this.game.tilesetIds[1][m];
                                    final int packed;
                                    if (((packed = this.game.canvas.spriteParams[id]) >> 4 & 0x3F) == 53) {
                                        skillIndex = m;
                                        break;
                                    }
                                }

                                unit.overlay = this.game.canvas.sprites[this.game.tilesetIds[1][skillIndex]][variant];
                            }
                            else {
                                unit.overlay = null;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    static {
        // flyMode starts false, so the first accepted startFlight call is a take-off.
        SkillManager.flyMode = false;
    }
}
