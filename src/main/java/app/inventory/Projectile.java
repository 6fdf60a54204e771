/*
 * Runs one reusable attack effect through its life: spawn arms it from a hit type, an optional
 * owner unit and a sprite; update advances it once per tick; draw renders it. spawn must run
 * before update or draw, because the constructor leaves no frames and marks the object inactive.
 * update either animates in place and tests the current frame's hit boxes against every unit in
 * view, or steps the projectile toward a target or along a direction and lets game.findTarget
 * report a collision. Either path ends in tryHit, which filters out protected units and lets
 * applyDamage compute, show and subtract the damage. attributes[3] is shared by all of these as
 * both the animation sequence index and the active flag, and any step that sets it to -1 retires
 * the projectile.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;

/**
 * Instances are pooled: spawn overwrites the per-shot fields it uses, so one object can be armed
 * again once attributes[3] has fallen back to -1.
 */
public final class Projectile {
    /**
     * spawn also writes slots 6, 7, 9, 10 and 11, but update reads only slot 7; when slot 7 is 1
     * and the last sequence is playing, the projectile ends after one pass of that sequence.
     */
    protected byte[] attributes; // 0-1: grid cell, 2: speed, 3: current sequence (-1 = inactive), 4: skill, 5: frame,
                                 // 8: direction, 12: player side, 13: hit id, 14: hits enabled, 15: type
    protected short[] position; // 0-1: position, 2: range (0 = stationary), 3: distance travelled, 4: damage,
                                // 5: remaining loops
    private GameWorld game;
    /**
     * Spawn point and aim point for interpolated flight. They are set only for types 11, 13 and 18
     * to 23, and for type 39 in some owner modes; otherwise they keep the previous shot's values.
     */
    private int startX, startY, targetX, targetY;
    /**
     * tryHit counts hits for types 14 to 17; when hitCount reaches maxHits it resets to 0 and the
     * projectile stops.
     */
    private int hitCount = 0, maxHits = 3;
    /**
     * Slots 0 and 2 of each box are x offsets and slots 1 and 3 are y offsets, so each box is a
     * pair of corner points. loadFrame replaces the array, so its length changes with the frame.
     */
    private short[] hitRects; // hit boxes relative to the position, four values each
    /**
     * frameTick counts ticks since the last frame change. frameDelay multiplies the ticks per
     * frame; loadFrame type 0 reloads it, and every loadFrame call first resets it to 1.
     */
    private byte frameTick, frameDelay;
    /**
     * spawn copies the speed bits into attributes[2]. A ticks-per-frame value below 2 advances the
     * animation on every tick.
     */
    private int flags; // bits 0-3: ticks per frame, bits 10-15: speed
    /**
     * May be null; ownerless shots take their damage from game.player's stats instead.
     */
    private Unit owner; // attacking unit
    private short[][] frames;
    /**
     * Four signed bytes from loadFrame type 2, each stored byte minus 128. spawn clears them, then
     * loads them from frame 0 of sequence 0.
     */
    protected byte[] payload;

    /**
     * Starts inactive (attributes[3] = -1), so update returns early and draw paints nothing until
     * spawn runs.
     */
    public Projectile(GameWorld world) {
        game = world;
        attributes = new byte[16];
        attributes[3] = -1;
        frameDelay = 1;
        hitRects = new short[4];
        payload = new byte[4];
        position = new short[6];
    }

    /**
     * direction picks both the starting animation sequence and the travel direction. The switch on
     * hitType then sets damage (position[4]), range (position[2]), speed and the start and aim
     * points, and may push the start to the owner's edge. The grid cell is cached last, from the
     * adjusted position.
     */
    final void spawn(int x, int y, short[][] sprite, int spriteParams, int direction,
            int atkPowerStart, int hitType, Unit attacker, int hitId) {
        this.flags = spriteParams;
        frames = sprite;
        owner = attacker;
        position[3] = 0;
        position[0] = (short) x;
        position[1] = (short) y;
        // Copies the owner's skills[hitType][1]; with no owner, slot 10 keeps the previous shot's
        // value.
        if (owner != null)
            attributes[10] = owner.skills[hitType][1];
        // Bits 10 to 15 of spriteParams give the speed; for example spriteParams 0x0C03 gives
        // speed 3 and, through flags & 15, 3 ticks per frame.
        attributes[2] = (byte) (flags >> 10 & 63);
        // frames therefore needs a sequence for each direction value used; several cases below
        // reset the sequence to 0.
        attributes[8] = attributes[3] = (byte) direction;
        // Storing 80 in the skill slot lets update skip the hit-box scan for this type.
        if (hitType == 80)
            attributes[4] = 80;
        else
            attributes[4] = (byte) atkPowerStart;
        attributes[15] = (byte) hitType;
        attributes[5] = 0;
        attributes[6] = 0;
        attributes[9] = 1;
        attributes[7] = 0;
        attributes[11] = 0;
        attributes[12] = 0;
        frameTick = 0;
        frameDelay = 1;
        payload[0] = payload[1] = payload[2] = payload[3] = 0;
        // The hit-box scan in update skips any unit whose state[41] already equals this id, and
        // applyDamage stamps it on each victim.
        attributes[13] = (byte) hitId;
        attributes[14] = 1;
        position[4] = 0;
        // Must follow the assignment of frames and come before the switch can change
        // attributes[3]; it also clears hitRects and resets frameDelay.
        loadFrame(0, 0, 2);

        // Flags the shot as player side when its owner is the player kind (state[13] == 1) or the
        // player's ally type; update uses the flag to pass over units on the same side.
        if (owner != null
                && (owner.state[13] == 1 || owner.state[13] == game.player.allyUnitType))
            attributes[12] = 1;

        Utils.readField(game.canvas.skillDefs, hitType, 2, 0, null, false);

        switch (attributes[15]) {
            default:
                break;
            case 11:
            case 13:
                // Damage is the owner's stats[10] plus a roll on the span; with stats[10] = 20 and
                // stats[11] = 30 this adds randomInt(11) to 20.
                position[4] = (short) (owner.stats[10] + game.randomInt(owner.stats[11] - owner.stats[10] + 1));
                position[2] = 11720;
                attributes[7] = 0;
                startX = position[0];
                startY = position[1];
                // Snapshot of the player's position at spawn time; later player movement does not
                // change this target.
                targetX = game.player.stats[0];
                targetY = game.player.stats[1];
                attributes[2] = 18;
                attributes[11] = 1;
                break;
            case 12:
            case 14:
                if (owner == game.player) {
                    // Recomputes the player's damage bounds before the roll. With stats[23] = 100,
                    // stats[7] = 5, stats[8] = 28 and stats[25] = 2: min = 90 + 10 = 100 and max =
                    // 100 + 2800 / 14 / 2 + 10 = 210. stats[25] must be nonzero, or the division
                    // throws ArithmeticException.
                    owner.stats[10] = (short) (owner.stats[23] * 9 / 10 + (owner.stats[7] << 1));
                    owner.stats[11] = (short) (owner.stats[23]
                            + (owner.stats[23] * owner.stats[8] / 14) / owner.stats[25]
                            + (owner.stats[7] << 1));
                }
                // With no owner, the base is the player's stats[10] plus twice stats[7], plus a
                // bonus roll of a tenth of that; base 110 gives randomInt(111 / 10), which is
                // randomInt(11).
                if (owner == null)
                    position[4] = (short) (game.player.stats[10] + (game.player.stats[7] << 1)
                            + game.randomInt((game.player.stats[10] + (game.player.stats[7] << 1) + 1) / 10));
                else
                    position[4] = (short) (owner.stats[10] + game.randomInt(owner.stats[11] - owner.stats[10] + 1));
                position[2] = 72;
                attributes[7] = 0;
                // Moves the start half the owner's width along the direction's x component, and
                // half its height along y unless direction is 0, so the shot leaves from the
                // owner's edge.
                if (owner != null)
                    position[0] += GameWorld.DIRECTIONS[attributes[8]][0] * owner.width / 2;
                if (owner != null && attributes[8] != 0)
                    position[1] += GameWorld.DIRECTIONS[attributes[8]][1] * owner.height / 2;
                // Forces sequence 0 whatever the direction, so these types use one animation for
                // every direction.
                attributes[3] = 0;
                attributes[11] = 1;
                break;
            case 15:
            case 16:
            case 17:
                // Same setup as types 12 and 14. In update, type 15 steps like 14, while 16 and 17
                // add a sideways drift.
                if (owner == game.player) {
                    owner.stats[10] = (short) (owner.stats[23] * 9 / 10 + (owner.stats[7] << 1));
                    owner.stats[11] = (short) (owner.stats[23]
                            + (owner.stats[23] * owner.stats[8] / 14) / owner.stats[25]
                            + (owner.stats[7] << 1));
                }
                if (owner == null)
                    position[4] = (short) (game.player.stats[10] + (game.player.stats[7] << 1)
                            + game.randomInt((game.player.stats[10] + (game.player.stats[7] << 1) + 1) / 10));
                else
                    position[4] = (short) (owner.stats[10] + game.randomInt(owner.stats[11] - owner.stats[10] + 1));
                position[2] = 72;
                attributes[7] = 0;
                if (owner != null)
                    position[0] += GameWorld.DIRECTIONS[attributes[8]][0] * owner.width / 2;
                if (owner != null && attributes[8] != 0)
                    position[1] += GameWorld.DIRECTIONS[attributes[8]][1] * owner.height / 2;
                attributes[3] = 0;
                attributes[11] = 1;
                break;
            case 18:
            case 19:
            case 20:
                // For types 18 to 20, a nonzero direction (still held in attributes[3]) makes the
                // effect stationary with range 0; only direction 0 gives range 1720.
                position[4] = (short) (owner.stats[10] + game.randomInt(owner.stats[11] - owner.stats[10] + 1));
                if (attributes[3] != 0)
                    position[2] = 0;
                else
                    position[2] = 1720;
                attributes[7] = 0;
                startX = position[0];
                startY = position[1];
                // The aim is the player's offsets entry for this type (row type minus 18) scaled
                // by 24.
                targetX = game.player.offsets[attributes[15] - 18][0] * 24;
                targetY = game.player.offsets[attributes[15] - 18][1] * 24;
                attributes[11] = 1;
                break;
            case 21:
            case 22:
            case 23:
                position[4] = (short) (owner.stats[10] + game.randomInt(owner.stats[11] - owner.stats[10] + 1));
                position[2] = 1720;
                attributes[7] = 0;
                startX = position[0];
                startY = position[1];

                // Type 21 aims 100 along +y; types 22 and 23 aim diagonally, 45 back on x and 45
                // along +y, one to each side.
                if (hitType == 21) {
                    targetX = position[0];
                    targetY = position[1] + 100;
                } else if (hitType == 22) {
                    targetX = position[0] - 45;
                    targetY = position[1] + 45;
                } else if (hitType == 23) {
                    targetX = position[0] + 45;
                    targetY = position[1] + 45;
                }

                attributes[2] = 18;
                attributes[11] = 1;
                break;
            case 80:
                // Type 80 never moves and has hits disabled, so it only plays its animation.
                position[2] = 0;
                attributes[7] = 0;
                attributes[14] = 0;
                break;
            case 33:
                if (owner == game.player) {
                    owner.stats[10] = (short) (owner.stats[23] * 9 / 10 + (owner.stats[7] << 1));
                    owner.stats[11] = (short) (owner.stats[23]
                            + (owner.stats[23] * owner.stats[8] / 14) / owner.stats[25]
                            + (owner.stats[7] << 1));

                    // The max bound is cast to short, so a sum above 32767 wraps negative; the
                    // negative result is pinned to 32000.
                    if (owner.stats[11] < 0)
                        owner.stats[11] = 32000;
                }
                position[2] = 0;
                attributes[7] = 0;
                // When the skill slot is also 33, the sequence stays at the direction and the
                // animation repeats through position[5]. update decrements position[5] at each
                // loop's end and ends the shot at 0, so 40 gives 40 plays.
                if (attributes[4] != 33)
                    attributes[3] = 0;
                attributes[11] = 0;
                if (attributes[4] == 33)
                    position[5] = 40;
                if (owner == null)
                    position[4] = (short) (game.player.stats[10] + (game.player.stats[7] << 1)
                            + game.randomInt((game.player.stats[10] + (game.player.stats[7] << 1) + 1) / 10));
                else
                    position[4] = (short) (owner.stats[10] + game.randomInt(owner.stats[11] - owner.stats[10] + 1));
                break;
            case 39:
                position[4] = (short) (owner.stats[10] + game.randomInt(owner.stats[11] - owner.stats[10] + 1));
                // Type 39 reads its behaviour from the owner's state[70]: mode 3 stands still,
                // mode 2 has range 120 and every other mode 1720. The speed comes from state[73].
                if (owner.state[70] == 3) {
                    position[2] = 0;
                } else if (owner.state[70] == 2) {
                    position[2] = 120;
                } else {
                    position[2] = 1720;
                }
                attributes[7] = 0;
                if (owner.state[70] != 3)
                {
                    // Odd directions also raise the start by a third of the owner's height before
                    // the usual edge offset is applied.
                    if ((attributes[8] % 2) != 0)
                    {
                        position[1] -= (owner.height / 3);
                    }
                    position[0] += (GameWorld.DIRECTIONS[attributes[8]][0] * owner.width) / 2;
                    if (attributes[8] != 0)
                        position[1] += (GameWorld.DIRECTIONS[attributes[8]][1] * owner.height) / 2;
                }
                // Modes 4 and 6 keep the direction's sequence; every other mode plays sequence 0.
                if (owner.state[70] == 4 || owner.state[70] == 6)
                {
                } else
                    attributes[3] = 0;
                attributes[2] = owner.state[73];
                // Modes 2, 5 and 6 record the start and the player's current position for the
                // steering in update.
                if (owner.state[70] == 2 || owner.state[70] == 5
                        || owner.state[70] == 6)
                {
                    startX = position[0];
                    startY = position[1];
                    targetX = game.player.stats[0];
                    targetY = game.player.stats[1];
                }
                attributes[11] = 1;
                break;
        }
        // The cell is stored in bytes, so grid coordinates must fit in -128 to 127.
        short[] grid = game.screenToGrid(position[0], position[1], null, true);
        attributes[0] = (byte) grid[0];
        attributes[1] = (byte) grid[1];
    }

    /**
     * Called once per tick. It advances the animation, then either ends the shot, scans hit boxes
     * while it stands still, or steps it and checks for a collision.
     */
    final void update() {
        // An inactive projectile releases its owner reference and requests a redraw through
        // dirtyFlags bit 2.
        if (attributes[3] == -1) {
            owner = null;
            game.dirtyFlags |= 2;
            return;
        }

        // showing frames
        boolean endOfAnimation = false;
        if (attributes[3] >= 0 && frames != null) {
            frameTick++;
            // Wrapping at 126 keeps the byte counter from overflowing past 127.
            frameTick %= 126;
            int ticksPerFrame;
            // A frame advances when tick % (ticksPerFrame * frameDelay) is 0; with 3 ticks per
            // frame and frameDelay 2 that is every 6th tick.
            if ((ticksPerFrame = flags & 15) < 2 || frameTick % (ticksPerFrame * frameDelay) == 0) {
                frameTick = 0;
                int frameCount = frames[attributes[3]].length;
                // Past the last frame the index wraps to 0 and endOfAnimation is raised for the
                // checks below; loadFrame type 0 then loads the new frame's delay.
                if (attributes[5] + 1 < frameCount)
                    attributes[5]++;
                else {
                    attributes[5] = 0;
                    endOfAnimation = true;
                }
                loadFrame(attributes[3], attributes[5], 0);
                game.dirtyFlags |= 1;
            }
        }

        // Only the last sequence, with slot 7 set, ends the shot when the animation wraps.
        if (attributes[3] == frames.length - 1 && attributes[7] == 1) {
            if (endOfAnimation == true) { // projectile is done animation
                game.dirtyFlags |= 2;
                attributes[3] = -1;
                return;
            }
        } else if (position[2] == 0) { // if projectile doesn't move
            if (endOfAnimation == true) {
                // At each loop's end a stationary effect clears the locked flag on every unit in
                // sortedObjects.
                for (int i = 0; i < game.sortedObjects.size(); i++) {
                    Unit unit = (Unit) game.sortedObjects.elementAt(i);
                    unit.locked = false;
                }
                game.dirtyFlags |= 2;
                // position[5] counts remaining loops. The shot ends when it is 0 at a loop's end,
                // including when it was 0 from the start.
                if (position[5] > 0) {
                    position[5]--;
                    if (position[5] <= 0)
                        position[5] = 0;
                }
                if (position[5] == 0) {
                    attributes[3] = -1;
                    return;
                }
            } else if (attributes[4] != 80
                    && attributes[14] == 1
                    && (((loadFrame(attributes[3], attributes[5], 1)) >> 1 & 1) == 1)) // frame has hit boxes
            {
                // The boxes are relative, so each one is moved to world space before the units are
                // tested.
                for (int hi = 0; hi < hitRects.length / 4; hi++) {
                    short box[] = {
                            0, 0, 0, 0
                    };
                    box[0] = (short) (hitRects[hi << 2] + position[0]);
                    box[1] = (short) (hitRects[(hi << 2) + 1] + position[1]);
                    box[2] = (short) (hitRects[(hi << 2) + 2] + position[0]);
                    box[3] = (short) (hitRects[(hi << 2) + 3] + position[1]);
                    for (int i = 0; i < game.sortedObjects.size(); i++) {
                        Unit unit = (Unit) game.sortedObjects.elementAt(i);
                        // Skips units not in view and units for which isActive(true) is true.
                        if (unit.inView == false || unit.isActive(true))
                            continue;
                        // A unit counts as player side when state[13] is 1; units on the
                        // projectile's own side are skipped.
                        if ((unit.state[13] == 1 == true) == (attributes[12] == 1))
                            continue;
                        if (unit.state[41] == attributes[13])
                            continue; // hit already
                        if (unit.intersects(box) && unit.animations != null) {
                            tryHit(unit, owner);
                            unit.state[41] = attributes[13]; // marked as hit
                        }
                    }
                }
                // A frame with hit boxes ends the tick here, after every box has been tested.
                return;
            }
        } else // projectile moves
        {
            // Range is compared with distance travelled, but only the interpolating branches below
            // add to position[3].
            if (position[3] >= position[2]) {
                attributes[3] = -1;
                return;
            }

            short[] next = null;
            // mode is passed to game.findTarget; it stays 3 unless a branch below sets 1, and type
            // 39 sets 1 when owner.state[71] is 1.
            byte mode = 3;

            if (attributes[15] == 39)
            {
                if (owner.state[71] == 1)
                    mode = 1;

                if (owner.state[70] == 2 || owner.state[70] == 5)
                {
                    if (owner.state[70] == 2)
                    {
                        // Mode 2 homes on the player's live position every tick, while mode 5
                        // flies toward the snapshot taken at spawn.
                        next = Unit.interpolate(startX, startY, game.player.stats[0], game.player.stats[1], position[0],
                                position[1], attributes[2]);
                    } else {
                        next = Unit.interpolate(startX, startY, targetX, targetY, position[0], position[1],
                                attributes[2]);
                    }
                    position[3] += attributes[2];
                } else if (owner.state[70] == 6)
                {
                    // Mode 6 flies straight along its direction when start and target are within
                    // 40 on either axis. Otherwise it heads diagonally toward the target's
                    // quadrant, using a guide point 5 away from the start.
                    if ((Math.abs(startX - targetX) <= 40) || (Math.abs(startY - targetY) <= 40)) {
                        next = game.offsetPosition(position[0], position[1], attributes[2], attributes[8]);
                    } else {
                        if (targetX > startX) {
                            if (targetY > startY) {
                                next = Unit.interpolate(startX, startY, startX + 5, startY + 5, position[0],
                                        position[1], attributes[2]);
                            } else {
                                next = Unit.interpolate(startX, startY, startX + 5, startY - 5, position[0],
                                        position[1], attributes[2]);
                            }
                        } else {
                            if (targetY > startY) {
                                next = Unit.interpolate(startX, startY, startX - 5, startY + 5, position[0],
                                        position[1], attributes[2]);
                            } else {
                                next = Unit.interpolate(startX, startY, startX - 5, startY - 5, position[0],
                                        position[1], attributes[2]);
                            }
                        }
                    }
                } else // moving forward
                    next = game.offsetPosition(position[0], position[1], attributes[2], attributes[8]);
            } else if (attributes[15] == 15 || attributes[15] == 14) {
                // Types 14 and 15 first creep one unit along the direction (0 is +y, 1 is +x, 2 is
                // -y, 3 is -x), then take the regular step.
                if (attributes[8] == 0)
                    position[1]++;
                else if (attributes[8] == 1)
                    position[0]++;
                else if (attributes[8] == 2)
                    position[1]--;
                else if (attributes[8] == 3)
                    position[0]--;
                next = game.offsetPosition(position[0], position[1], attributes[2], attributes[8]);
                mode = 1;
            } else if (attributes[15] == 16) {
                // Type 16 drifts 3 units to one side of the direction and 1 unit forward each
                // tick; type 17 below mirrors the drift.
                if (attributes[8] == 0) {
                    position[0] -= 3;
                    position[1] += 1;
                } else if (attributes[8] == 1) {
                    position[0] += 1;
                    position[1] += 3;
                } else if (attributes[8] == 2) {
                    position[0] += 3;
                    position[1] -= 1;
                } else if (attributes[8] == 3) {
                    position[0] -= 1;
                    position[1] -= 3;
                }
                next = game.offsetPosition(position[0], position[1], attributes[2], attributes[8]);
                mode = 1;
            } else if (attributes[15] == 17) {
                if (attributes[8] == 0) {
                    position[0] += 3;
                    position[1] += 1;
                } else if (attributes[8] == 1) {
                    position[0] += 1;
                    position[1] -= 3;
                } else if (attributes[8] == 2) {
                    position[0] -= 3;
                    position[1] -= 1;
                } else if (attributes[8] == 3) {
                    position[0] -= 1;
                    position[1] += 3;
                }
                next = game.offsetPosition(position[0], position[1], attributes[2], attributes[8]);
                mode = 1;
            } else if (attributes[4] == 18) {
                int speed = 6;

                if (attributes[15] == 21) {
                    speed = 8;
                }
                next = Unit.interpolate(startX, startY, targetX, targetY, position[0], position[1], speed);
                mode = 1;
                position[3] += attributes[2];
            } else // no change in direction
                next = game.offsetPosition(position[0], position[1], attributes[2], attributes[8]);
            // Every branch above assigns next, so it is never null here.
            short nextX = next[0];
            short nextY = next[1];
            Unit obstacle = game.findTarget(nextX, nextY, owner, true, this, mode);
            // While the player is in state 11 or 12, or has immunity, every collision is ignored
            // and the projectile keeps moving.
            if (game.player.state[10] == 11 || game.player.state[10] == 12 || game.player.immunity > 0)
                obstacle = null;

            if (obstacle != null && obstacle.isActive(true))
                obstacle = null;

            // A collision with its own owner ends the shot without damage. Any other hit leaves
            // the position unchanged this tick.
            if (obstacle != null && obstacle != owner)
                tryHit(obstacle, owner);
            else if (obstacle != null)
                attributes[3] = -1;

            // The position, and with it the cached grid cell, advances only when nothing blocked
            // the step.
            if (obstacle == null) {
                position[0] = nextX;
                position[1] = nextY;
                short[] grid = game.screenToGrid(position[0], position[1], null, true);
                attributes[0] = (byte) grid[0];
                attributes[1] = (byte) grid[1];
                game.dirtyFlags |= 2;
            }
        }
    }

    /**
     * The parameter owner and the field this.owner are the same object at both call sites in
     * update.
     */
    private void tryHit(Unit unit, Unit owner) {
        if (unit == null)
            return;

        if (game.player.immunity > 0 && unit == game.player)
            return;

        // While the player's buffActive[1] is set, and while the spawner's skill runs, no
        // projectile damages anything.
        if (game.player.buffActive[1] == 1)
            return;

        if (game.spawner.skillActive == true)
            return;

        // Units in any of these states, or in state 13 with state[65] equal to 2, cannot be hit.
        if (unit.state[10] == 11
                || unit.state[10] == 12
                || unit.state[10] == 37
                || unit.state[10] == 38
                || unit.state[10] == 39
                || unit.state[10] == 40
                || unit.state[10] == 42
                || unit.state[10] == 71
                || unit.state[10] == 26
                || unit.state[10] == 90
                || unit.state[10] == 92
                || (unit.state[10] == 13 && unit.state[65] == 2))
            return;

        byte[] direction = {
                0, 0, 0, 0, 0
        };
        // direction[4] is the facing from the unit toward the owner, or toward the projectile
        // itself when it has no owner.
        unit.computeDirection(direction, this.owner == null ? position[0] : this.owner.stats[0], this.owner == null ? position[1] : this.owner.stats[1]);

        // Types 14 to 17 pass through up to maxHits targets and restart sequence 0 after each hit.
        // Types 33 and 18 to 20 keep going after a hit. Types 11 to 13 and 21 to 23 stop at the
        // first hit. Type 80 stops without damage, and type 39 stops when owner.state[72] is 1.
        switch (attributes[15]) {
            case 14:
            case 15:
            case 16:
            case 17:
                applyDamage(unit, direction[4], owner);
                hitCount++;
                if (hitCount >= maxHits) {
                    attributes[3] = -1;
                    hitCount = 0;
                } else
                    attributes[3] = 0;
                break;
            case 33:
            case 18:
            case 19:
            case 20:
                applyDamage(unit, direction[4], owner);
                break;
            case 11:
            case 12:
            case 13:
            case 21:
            case 22:
            case 23:
                applyDamage(unit, direction[4], owner);
                attributes[3] = -1;
                break;
            case 80:
                attributes[3] = -1;
                break;
            case 39:
                applyDamage(unit, direction[4], owner);
                if (owner.state[72] == 1)
                    attributes[3] = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the hit amount in unit.health[2] from the attacker's side, then applies the critical
     * multiplier, the popup, the combo count, the knockback and the HUD target info.
     */
    private void applyDamage(Unit unit, byte direction, Unit source) {
        byte[] knockback = {
                0, 0, 0, 0, 0
        };
        unit.state[41] = attributes[13];
        int multiplier = 10;
        int roll = game.randomInt(100);
        int itemBonus = 0;
        // The equipped item in slot [0][4], shifted by enchantOffset, can add its field 6 to the
        // critical chance.
        if (unit != game.player && game.player.equipSlots[0][4] > 0
                && Utils.readField(game.canvas.itemDefs,
                        game.player.equipSlots[0][4] + game.player.enchantOffset - 1, 6, 0, null, false) > 0)
            itemBonus = Utils.readField(game.canvas.itemDefs,
                    game.player.equipSlots[0][4] + game.player.enchantOffset - 1, 6, 0, null, false);
        // critical hit doubles the damage
        if (source != null && roll < source.baseCrit + source.stats[8] / 28 + source.stats[24] / 14 + source.timers[0]
                + source.skills[1][1] + itemBonus)
            multiplier = 20;
        // Cleared on every hit; the type 39 side effect below can set it again.
        unit.timers[11] = 0;

        // An enemy source subtracts the unit's three defence stats, reduced by source.stats[7]
        // percent. With damage 50, defences totalling 20 and stats[7] 25: 50 - 20 * 75 / 100 = 35.
        if (source != game.player && source != null) {
            unit.health[2] = position[4]
                    - (unit.stats[12] + unit.stats[8] + unit.stats[9]) * (100 - source.stats[7]) / 100;
            if (attributes[15] == 39) {
                unit.health[2] = unit.health[2] * source.state[63] / 10;
                // Side effects are chosen by source.state[66]: case 1 always sets hitReaction, and
                // cases 2 to 5 each have a 30 in 100 roll to start a timer.
                switch (source.state[66]) {
                    case 1:
                        unit.hitReaction = 3;
                        break;
                    case 2:
                        if (game.randomInt(100) < 30)
                            unit.timers[9] = 20;
                        break;
                    case 3:
                        if (game.randomInt(100) < 30)
                            unit.timers[11] = 40;
                        break;
                    case 4:
                        if (game.randomInt(100) < 30)
                            unit.timers[13] = 150;
                        break;
                    case 5:
                        if (game.randomInt(100) < 30)
                            unit.timers[10] = 50;
                        break;
                    default:
                        break;
                }
            }
            if (attributes[15] == 33)
                unit.health[2] = unit.health[2] * source.state[63] / 10;
            if (attributes[4] == 34) {
                unit.health[2] = unit.health[2] * source.state[63] / 10;
                unit.timers[9] = 20;
            }
            // The hit is floored at 1, so a shot that lands always removes some health.
            if (unit.health[2] <= 0)
                unit.health[2] = 1;
        } else if (source == null) {
            unit.health[2] = position[4];
            if (attributes[4] == 15)
                unit.timers[9] = 20;
            if (attributes[4] == 12) {
                // Skill 12 multiplies by 2.9 and adds 2 percent per skill level above 1; 100 at
                // level 1 gives 290.
                unit.health[2] = unit.health[2] * 29 / 10 + (unit.health[2] * (game.player.skills[10][1] - 1) << 1) / 100;
                if (game.randomInt(100) < 35 + (game.player.skills[10][1] - 1) && Unit.isAttackable(unit))
                    unit.hitReaction = 3;
            }
            if (attributes[4] == 19)
                unit.health[2] += unit.health[2] * 0.25 + (game.player.skills[11][1] - 1) * 0.03;
            if (attributes[4] == 20) {
                unit.health[2] += unit.health[2] * 0.1 + (game.player.skills[12][1] - 1) * 0.02;
                if (game.randomInt(100) < 30 + (game.player.skills[12][1] - 1))
                    unit.timers[9] = 20;
            }
            if (attributes[4] == 16) {
                unit.health[2] += unit.health[2] * 1.5 + (game.player.skills[13][1] - 1) * 0.02;
                unit.timers[13] = 150;
            }
            if (unit.health[2] <= 0)
                unit.health[2] = 1;
        } else {
            // The player's shots reduce only stats[12] defence, lowered by the player's timers[4]
            // and skills[8][1] percent.
            unit.health[2] = position[4]
                    - unit.stats[12] * (100 - game.player.timers[4] - game.player.skills[8][1]) / 100;
            if (attributes[15] == 14) {
                // Type 14 adds 45 percent plus 5 percent per level above 1; 100 at level 3 becomes
                // 155.
                unit.health[2] += unit.health[2] * 0.45 + unit.health[2] * (game.player.skills[3][1] - 1) * 5 / 100;
                if (game.randomInt(100) < 9 + game.player.skills[3][1])
                    unit.timers[9] = 30;
            }
            if (attributes[15] == 15 || attributes[15] == 16 || attributes[15] == 17) {
                // Types 15 to 17 add 70 percent plus 5 percent per level above 5, so levels below
                // 5 lower the bonus; 100 at level 3 becomes 160.
                unit.health[2] += unit.health[2] * 0.7 + unit.health[2] * (game.player.skills[3][1] - 5) * 5 / 100;
                if (game.randomInt(100) < 9 + game.player.skills[3][1])
                    unit.timers[9] = 30;
            }
            // The equipped item's field 4 adds that percentage of the hit.
            if (game.player.equipSlots[0][4] > 0
                    && Utils.readField(game.canvas.itemDefs,
                            game.player.equipSlots[0][4] + game.player.enchantOffset - 1, 4, 0, null, false) > 0) {
                int percent = Utils.readField(game.canvas.itemDefs,
                        game.player.equipSlots[0][4] + game.player.enchantOffset - 1, 4, 0, null, false);
                unit.health[2] += unit.health[2] * percent / 100;
            }
        }
        // multiplier is 10 normally and 20 on a critical, so a critical doubles the final amount.
        unit.health[2] = unit.health[2] * multiplier / 10;
        // Popup entry: the amount, the digit width taken from the critical or normal digit set,
        // and the multiplier.
        int[] popup = {
                unit.health[2],
                multiplier > 10 ? (short) ((short[]) game.canvas.critDigits.elementAt(1)).length
                        : (short) ((short[]) game.canvas.hitDigits.elementAt(1)).length,
                multiplier
        };
        unit.damageNumbers.addElement(popup);
        if (unit.state[10] == 11) {
            unit.state[75] = unit.state[31];
            unit.state[22] = unit.state[32];
        }
        // Only hits on units other than the player feed the combo; the else-if chain makes at most
        // one achievement call per hit, for the highest threshold reached.
        if (unit != game.player) {
            game.player.hitCombo++;
            game.player.hitComboTimer = 30;
            if (game.player.hitCombo >= 500)
                game.unlockAchievement(27, true);
            else if (game.player.hitCombo >= 300)
                game.unlockAchievement(26, true);
            else if (game.player.hitCombo >= 100)
                game.unlockAchievement(25, true);
            else if (game.player.hitCombo >= 50)
                game.unlockAchievement(24, true);
        }
        // Units in these states take damage but skip the hit reaction, and their timers 9 and 11
        // are cleared.
        boolean immovable = false;
        if (unit.state[10] == 30 || unit.state[10] == 17 || unit.state[10] == 26 || unit.state[10] == 20
                || unit.state[10] == 14 || unit.state[10] == 23 || unit.state[10] == 35 || unit.state[10] == 36
                || unit.state[10] == 41 || unit.state[10] == 72 || unit.state[10] == 73 || unit.state[10] == 74
                || (unit.state[10] == 13 && unit.state[65] == 1)) {
            immovable = true;
            unit.timers[9] = 0;
            unit.timers[11] = 0;
        }
        if (!immovable) {
            if (source != null)
                unit.computeDirection(knockback, source.stats[0], source.stats[1]);
            unit.setAction(direction, direction, 8, 0, true);
            unit.state[42] = 0;
        }
        // Caps a single hit before it is subtracted from health.
        if (unit.health[2] > 99999999)
            unit.health[2] = 99999999;
        if (unit.state[39] == 1)
            unit.state[39] = 2;
        unit.health[0] -= unit.health[2];
        // Health is clamped at 0 and the hit action is played again, even for units marked
        // immovable.
        if (unit.health[0] <= 0) {
            unit.health[0] = 0;
            unit.state[42] = 0;
            unit.setAction(direction, direction, 8, 0, true);
        }
        // Critical hits use the sprite length from the second tileset id and state[45] 4; normal
        // hits use the first tileset id and a random hitVariant.
        if (multiplier > 10) {
            unit.state[43] = (byte) game.canvas.sprites[game.tilesetIds[0][1]][0].length;
            unit.state[45] = 4;
        } else {
            unit.state[43] = (byte) game.canvas.sprites[game.tilesetIds[0][0]][0].length;
            unit.state[45] = 0;
            unit.hitVariant = (byte) game.randomInt(4);
        }
        // Units with state[13] above 1 report to the HUD: state[25] 2 flashes the small bar with
        // the unit's name, and state[25] 3 fills the boss panel with its health.
        if (unit.state[13] > 1) {
            String[] name = {
                    ""
            };
            Utils.readField(game.canvas.unitDefs, unit.textId, 0, 0, name, false);
            if (unit.state[25] == 2) {
                game.player.flashTimer = game.player.hpBarTicks;
                unit.hitTimer = (short) game.player.hpBarTicks;
                game.player.hudText = name[0];
            }
            if (unit.state[25] == 3) {
                unit.hitTimer = game.player.bossBarTicks;
                game.player.showInfo = true;
                game.player.targetInfo[0] = unit.health[1];
                game.player.targetInfo[1] = unit.health[0];
                game.player.statusText = name[0];
            }
            game.player.targetInfo[2] = unit.stats[25];
            game.player.targetInfo[3] = unit.state[13];
            game.player.targetInfo[4] = unit.state[24];
        }
    }

    /**
     * textPos is passed through unchanged to drawSprite.
     */
    final void draw(Graphics g, short[] textPos) {
        if (attributes[3] < 0)
            return;

        // viewRect[6] and viewRect[7] shift world coordinates into screen space.
        int drawX = position[0] + game.viewRect[6];
        int drawY = position[1] + game.viewRect[7];

        // The frame index is clamped to the sequence's last frame.
        game.canvas.drawSprite(g, frames[attributes[3]], drawX, drawY,
                Math.min(attributes[5], frames[attributes[3]].length - 1), -1, textPos);
    }

    /**
     * Clears the hit boxes and resets frameDelay, then reads one field of the packed frame info
     * selected by type. It returns a bit flag (1, 2 or 4) when data was found and 0 when not, so
     * callers test a single bit.
     */
    private int loadFrame(int num, int frame, int type) // num=animation index,
                                                        // frame=frame index in
                                                        // that anim
    {
        for (int i = 0; i < hitRects.length; i++)
            hitRects[i] = 0;
        frameDelay = 1;

        int info = game.canvas.getFrameInfo(frames[num][frame]);
        if (info == -1)
            return 0;

        int result = 0;
        switch (type) {
            case 0: // ticks per frame
            {
                // Bits 19 to 22 of the info hold the frame delay.
                frameDelay = (byte) (info >> 19 & 15);
                result = 1;
                break;
            }
            case 1: // hit boxes
            {
                // Bits 8 to 18 index the box data, and the all-ones value 2047 means the frame has
                // none.
                int dataIndex = info >> 8 & 2047;
                if (dataIndex == 2047)
                    dataIndex = -1;
                int data = game.canvas.getFrameData(dataIndex);
                if (data != 0) {
                    // The top 5 bits of the first word give the box count. Each box uses two words
                    // with x in bits 16 to 25 and y in bits 0 to 9, both minus 512, so a raw 600
                    // becomes 88.
                    int boxCount = data >> 27 & 31;
                    hitRects = new short[boxCount << 2];
                    int ofs = 1;
                    for (int box = 0; box < boxCount; box++) {
                        hitRects[box << 2] = (short) ((data >> 16 & 1023) - 512);
                        hitRects[(box << 2) + 1] = (short) ((data & 1023) - 512);
                        data = game.canvas.getFrameData(dataIndex + ofs++);
                        hitRects[(box << 2) + 2] = (short) ((data >> 16 & 1023) - 512);
                        hitRects[(box << 2) + 3] = (short) ((data & 1023) - 512);
                        data = game.canvas.getFrameData(dataIndex + ofs++);
                    }
                    result = 2;
                }
                break;
            }
            case 2: // payload bytes
            {
                // The low 8 bits index the payload word, and 255 means none.
                int dataIndex = info & 255;
                if (dataIndex == 255)
                    dataIndex = -1;
                int data = game.canvas.getFrameData(dataIndex);
                if (data != 0) {
                    // Each byte is shifted down by 128 modulo 256; a stored 144 becomes 16.
                    payload[0] = (byte) ((byte) (data >>> 24) - 128);
                    payload[1] = (byte) ((byte) (data >> 16) - 128);
                    payload[2] = (byte) ((byte) (data >> 8) - 128);
                    payload[3] = (byte) ((byte) data - 128);
                    result = 4;
                }
                break;
            }
        }
        return result;
    }
}
