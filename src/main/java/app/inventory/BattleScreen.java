/*
 * Runs the player-controlled unit during play on top of the fields and helpers inherited from
 * Unit, with gameData pointing at the same object as game.canvas. advanceTime turns experience
 * into level-ups, reset returns the unit to its starting slots and supplies, and die either stops
 * the game or revives the unit in place. grantReward is the single path that adds or removes gold,
 * soul points, materials, consumables and equipment; reset, useItem and autoPickItem all go
 * through it, and it reports changes through addMessage into messageQueue. onStep turns key or
 * packed pointer input into movement, combo attacks, skill casts, minimap and flight toggles, and
 * canAct then moves the unit one step unless another unit blocks it. reset allocates slotIndices,
 * which onStep and drawHud index without a null check, so reset has to run before either of them.
 */
package app.inventory;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Unit {
    /**
     * Set in the constructor to game.canvas, so the two names reach one object: settings,
     * definition tables, touch areas and sprite drawing.
     */
    private Utils gameData;
    /**
     * Only ever holds a menu for the duration of one saveGlobal call and is cleared to null
     * straight after.
     */
    private SaveSlotMenu reviveScreen;

    /**
     * Per-slot cooldown in frames, one entry for each of the six skill slots; onStep sets an entry
     * when that slot's skill is cast and refills the skill's charge only while the entry is zero.
     */
    protected int[] skillTimers;
    /**
     * Six skill slots, each holding an index into skills or -1 when empty; allocated by reset,
     * with slot 4 bound to the star key and slots 0 to 3 to keys 1, 3, 7 and 9.
     */
    protected byte[] slotIndices;

    /**
     * Opened elsewhere and consumed by the attack branch of onStep: the combo step advances only
     * while this is true, and it is cleared at the same moment.
     */
    protected boolean comboInputOpen;
    /**
     * Holds short[11] entries: [0] equipment id, [1] the value 0 set on creation, [2] 1, [3] and
     * [10] copied from equipDefs fields 1 and 14, and the rest zero.
     */
    protected Vector equipBag;

    protected short[][] equipSlots;
    /**
     * Rows are indexed by item id directly, or by material id plus materialOffset; [0] holds that
     * row index, [1] is 1 for items and 2 for materials, [2] is the count held, and [3] and [4]
     * are copied from the definition tables.
     */
    protected short[][] inventory;
    protected short[][] enchantItems;
    protected short enchantItemCount;
    protected short[][] gemItems;
    protected short gemItemCount;
    protected short[][] refineStones;
    protected short refineStoneCount;
    /**
     * grantReward and canAfford read this through game.player rather than through this object, so
     * material rows are placed according to the player's offset.
     */
    protected short materialOffset;
    protected short targetCol;
    protected short gemOffset;
    protected short enchantOffset;
    protected short bagCapacity;
    protected short bagSlotsUsed;

    protected short[][] gridState;

    /**
     * [0] is the experience gathered toward the next level and [1] the amount that triggers it;
     * the pair starts at 0 and 100, both here and in reset.
     */
    protected int[] timerProgress;

    /**
     * Stores alternating elements: a message String, followed by an int[2] holding the message's y
     * position and its colour.
     */
    protected Vector messageQueue;

    /**
     * Static, so one gold total is shared by every instance; each path in this class that adds to
     * it clamps the result at 99999999.
     */
    protected static int totalGold;
    protected int soulPoints;
    /**
     * Incremented through game.player once for each level gained in advanceTime.
     */
    protected short levelUpCount;

    protected int[] targetInfo;

    protected String hudText;
    protected String statusText;

    /**
     * Counted down once per onStep call; drawHud draws hudText only while it is above zero.
     */
    protected byte flashTimer;

    protected short bossBarTicks;

    protected byte hpBarTicks;

    protected byte slideDirection;

    protected byte stageIndex;

    protected byte selectedTab;
    protected short attributePoints;

    protected short[] spentAttributePoints;
    protected short bonusCount;
    protected short[] comboSlots;

    protected boolean hideHud;

    protected short hitCombo;

    protected byte hitComboTimer;

    /**
     * Starts at 10; the KEY_NUM0 branch of onStep treats the value 10 as the case where flight
     * cannot be offered at all.
     */
    protected short maxWave;

    protected boolean bossDefeated;

    protected short bossHp;
    protected boolean shieldUp;
    protected short shieldHp;

    protected boolean frozen;

    protected short freezeTime;

    protected boolean touchLocked;

    protected short poisonTime;

    protected boolean inputLocked;

    protected short burnTime;

    protected boolean stunned;

    protected short stunTime;

    protected boolean hidden;
    protected boolean lightOn;
    protected boolean canRest;

    protected short rageOn;
    protected boolean pointerLocked;
    protected short rageTime;

    /**
     * Passed as the count when autoPickItem grants a material.
     */
    protected byte gatherAmount;

    /**
     * Material code used by autoPickItem: its tens digit picks the group, and a units digit of 0
     * accepts any member of that group.
     */
    protected short lastPickId;

    protected byte hitEffectTimer;

    protected boolean autoPlay;

    /**
     * Each row is checked by onSceneEnter: column 0 is compared with the scene id, and column 3 is
     * set to 1 once that scene is entered.
     */
    protected byte[][] itemRules;

    Unit gatherTarget;

    protected byte allyUnitType;

    protected boolean hasSaved;
    protected boolean hasLoaded;

    public BattleScreen(GameWorld game) {
        super(game);
        skillTimers = new int[6];
        messageQueue = new Vector();
        equipSlots = new short[8][11];
        equipBag = new Vector();
        gemOffset = 12;
        enchantOffset = 46;
        bagSlotsUsed = 0;
        // Matches the starting values that reset restores.
        timerProgress = new int[] { 0, 100 };
        soulPoints = 0;
        levelUpCount = 0;
        targetInfo = new int[5];
        flashTimer = 0;
        bossBarTicks = 600;
        hpBarTicks = 50;
        slideDirection = -1;
        stageIndex = 0;
        selectedTab = 0;
        attributePoints = 0;
        spentAttributePoints = new short[] { 0, 0, 0, 0 };
        bonusCount = 0;
        comboSlots = new short[] { 0, 0, 0, 0 };
        hideHud = false;
        hitCombo = 0;
        hitComboTimer = 0;
        maxWave = 10;
        bossDefeated = false;
        bossHp = 0;
        shieldUp = false;
        shieldHp = 0;
        frozen = false;
        freezeTime = 0;
        touchLocked = false;
        poisonTime = 0;
        inputLocked = false;
        burnTime = 0;
        stunned = false;
        stunTime = 0;
        rageOn = 0;
        pointerLocked = false;
        rageTime = 0;
        hitEffectTimer = 0;
        autoPlay = false;
        // onSceneEnter writes into column 3 of these rows, so they change during play and are not
        // constant tables.
        itemRules = new byte[][] {
                { 1, 5, 28, 2 },
                { 12, 18, 13, 0 }
        };
        allyUnitType = 47;
        hasSaved = false;
        hasLoaded = false;
        // Aliases game.canvas; every later gameData access in this class reads the same settings
        // and definitions as this.game.canvas.
        gameData = game.canvas;
        bagCapacity = 32000;
        allocate(true);
    }

    /**
     * Adds experience, scaled by settings[1] + 1 unless raw is true, then loops once per level
     * gained. Each pass subtracts the current threshold and raises it by level squared plus 100,
     * using the level read before setPose. Example: at level 1 with progress {90, 100}, a raw gain
     * of 30 gives 120, which becomes 20 against a new threshold of 201. Every pass shrinks the
     * progress and raises the threshold by at least 100, so the loop ends. At level 60, progress
     * is cleared both before the gain and inside the loop, so nothing accumulates at that level.
     */
    final void advanceTime(int experience, boolean raw) {
        short level = stats[25];
        if (level == 60)
            timerProgress[0] = 0;
        // For non-raw gains, settings[1] works as a multiplier minus one: a value of 1 doubles the
        // experience and a value of 0 leaves it unchanged.
        if (!raw)
            timerProgress[0] += experience * (gameData.settings[1] + 1);
        else
            timerProgress[0] += experience;
        while (timerProgress[0] >= timerProgress[1]) {
            short currentLevel = stats[25];
            if (currentLevel < 60) {
                // Both warnShown flags are cleared on every level gained, so any warnings guarded
                // by them can be shown again.
                this.game.warnShown[0] = 0;
                this.game.warnShown[1] = 0;
                timerProgress[0] -= timerProgress[1];
                timerProgress[1] += (stats[25] * stats[25] + 100);
                setPose(stats[25] + 1, 1, true);
                // state[47] is refilled from the length of a sprite table row that is chosen
                // through tilesetIds[0][1].
                state[47] = (byte) this.game.canvas.sprites[this.game.tilesetIds[0][1]][1].length;
                this.game.player.levelUpCount++;
                addMessage((new StringBuffer(String.valueOf(this.game.messages[99]))).append(stats[25]).append(this.game.messages[100]).toString());
                continue;
            }
            timerProgress[0] = 0;
        }
    }

    /**
     * Puts the unit back to its starting state: skill column 1 and all timers are zeroed, the six
     * slots are emptied, experience returns to {0, 100}, both appearance layers are set to 0, and
     * ten of items 0 and 6 are granted silently. Inventory counts are not cleared here, so those
     * two grants add to whatever is already held, and grantReward caps the result at 99.
     */
    final void reset() {
        for (int i = 0; i < this.game.player.skills.length; i++)
            this.game.player.skills[i][1] = 0;
        for (int i = 0; i < timers.length; i++)
            timers[i] = 0;
        stats[12] = 0;
        stats[23] = 0;
        // A new byte array starts out all zero, and 0 is a valid skill index, so the six slots are
        // set to -1 below to mark them empty.
        slotIndices = new byte[6];
        targetInfo = new int[5];
        state[13] = 1;
        setPose(1, 0, false);
        bagSlotsUsed = 0;
        slotIndices[0] = -1;
        slotIndices[1] = -1;
        slotIndices[2] = -1;
        slotIndices[3] = -1;
        slotIndices[4] = -1;
        slotIndices[5] = -1;
        selectedTab = 0;
        timerProgress[0] = 0;
        timerProgress[1] = 100;
        gameData.setAppearance(0, 0);
        gameData.setAppearance(1, 0);
        // Items 0 and 6 are the first rows of the two groups of six that drawHud adds up for its
        // two counters, so each grant lands in a different counter.
        grantReward(0, 6, 10, false);
        grantReward(6, 6, 10, false);
    }

    /**
     * Only the first row whose column 0 equals scene is marked, and selectedTab takes that row's
     * index; when no row matches, nothing changes.
     */
    final void onSceneEnter(int scene) {
        for (int i = 0; i < itemRules.length; i++)
            if (scene == itemRules[i][0]) {
                itemRules[i][3] = 1;
                selectedTab = (byte) i;
                return;
            }
    }

    /**
     * Handles the unit's death. When settings[6] is nonzero, reviveCount is zero or less and
     * purchaseItem(1) fails, the game stops and nothing is restored. Otherwise the unit revives at
     * its position with 200 immunity, and one of three branches shows a message, spends a stored
     * revive, or records a purchased one. The block after the branches then clears damage numbers
     * and timers 8 to 13 and refills health and stats[4].
     */
    final void die() {
        this.game.cameraDetached = true;
        gameData.inputLocked = false;
        this.game.effectTimer = 0;
        this.game.shakeTimer = 0;
        this.game.shakeAmount = 0;
        ((Object) (gameData)).getClass();
        // Short-circuit evaluation means purchaseItem(1) is tried only when settings[6] is nonzero
        // and no revives remain, so reaching the final else below means that purchase succeeded.
        if (gameData.settings[6] != 0 && gameData.reviveCount <= 0 && !this.game.purchaseItem(1)) {
            DialogMenu.getInstance(this.game).showMenu("\u6E38\u620F\u5931\u8D25", null, 2);
            this.game.stopped = true;
            return;
        }
        gameData.inputLocked = false;
        setAction(state[9], state[11], 0, 0, true);
        this.game.warnShown[0] = 0;
        this.game.warnShown[1] = 0;
        this.game.cameraDetached = false;
        this.game.player.immunity = 200;
        if (gameData.settings[6] == 0) {
            DialogMenu.getInstance(this.game).showMenu("\u4E0D\u5C0F\u5FC3\u6302\u4E86\uFF1F\u73B0\u5728\u8BD5\u73A9\u5927\u4F18\u60E0\uFF0C\u514D\u8D39\u9001\u4F60\u539F\u5730\u590D\u6D3B\u3002", null, 2);
        } else if (gameData.reviveCount > 0) {
            // Accepting the offer spends one stored revive and saves through a temporary
            // SaveSlotMenu; declining stops the game, although the refill code after the branches
            // still runs.
            if (DialogMenu.getInstance(this.game).confirm((new StringBuffer("\u60A8\u8FD8\u6709")).append(gameData.reviveCount).append("\u6B21\u539F\u5730\u590D\u6D3B\u7684\u673A\u4F1A\uFF0C\u662F\u5426\u4F7F\u7528\uFF1F").toString(), 0)) {
                gameData.reviveCount--;
                reviveScreen = new SaveSlotMenu(this.game);
                reviveScreen.saveGlobal();
                reviveScreen = null;
            } else {
                DialogMenu.getInstance(this.game).showMenu("\u6E38\u620F\u5931\u8D25", null, 2);
                this.game.stopped = true;
            }
        } else {
            DialogMenu.getInstance(this.game).showMenu("\u8D2D\u4E70\u6210\u529F\uFF0C\u8BF7\u53CA\u65F6\u4FDD\u5B58\u3002", null, 2);
            // A successful purchase sets the stored revives to exactly 2, rather than adding to
            // them, and adds 10000 gold clamped at 99999999.
            gameData.reviveCount = 2;
            if ((totalGold += 10000) > 99999999)
                totalGold = 99999999;
            reviveScreen = new SaveSlotMenu(this.game);
            reviveScreen.saveGlobal();
            reviveScreen = null;
        }
        damageNumbers.removeAllElements();
        // Only timers 8 to 13 are cleared here; timers outside that range keep their values across
        // a revive.
        for (int i = 0; i < 6; i++)
            timers[i + 8] = 0;
        state[7] = 0;
        state[10] = 0;
        state[43] = 0;
        // state[75] and state[22] are restored from the values kept in state[31] and state[32],
        // and health[0] and stats[4] are refilled to their maxima in health[1] and stats[6].
        state[75] = state[31];
        state[22] = state[32];
        health[0] = health[1];
        stats[4] = stats[6];
    }

    /**
     * Dispatches on type: 4 is gold with id as the signed amount, 8 is soul points with id as the
     * amount, 5 is a material, 6 is a consumable item, and any other value is equipment. It
     * returns false only when adjustBagSlots refuses the change, and in that case the inventory is
     * left untouched.
     */
    final boolean grantReward(int id, int type, int count, boolean showMessage) {
        // A one-element array lets Utils.readField hand the name back through its output argument.
        String name[] = {
                ""
        };
        if (type == 4) {
            // count is ignored for gold; only the upper bound is clamped, so a large negative id
            // can push the total below zero.
            if ((totalGold += id) > 99999999)
                totalGold = 99999999;
            if (id < 0) {
                if (showMessage)
                    addMessage((new StringBuffer("\u5931\u53BB ")).append(this.game.messages[41]).append(-id).toString());
            } else if (showMessage)
                addMessage((new StringBuffer("\u83B7\u5F97 ")).append(this.game.messages[41]).append(id).toString());
            this.game.unlockAchievement(6, true);
            this.game.unlockAchievement(7, true);
            this.game.unlockAchievement(8, true);
        } else if (type == 5) {
            // A gain that would pass 99 pins the count at 99 and returns true without calling
            // adjustBagSlots, so the surplus is dropped. For example, 95 held plus 10 gives 99. A
            // negative count never takes this branch.
            if (inventory[id + this.game.player.materialOffset][2] + count > 99) {
                inventory[id + this.game.player.materialOffset][2] = 99;
                if (showMessage)
                    addMessage(this.game.messages[40]);
            } else {
                // The size handed to adjustBagSlots comes from field 2 of the material definition;
                // the same field is then stored in column 3 of the row.
                if (!this.game.spawner.adjustBagSlots(id + this.game.player.materialOffset, Utils.readField(gameData.materialDefs, id, 2, 0, null, false), count, false)) {
                    if (showMessage)
                        addMessage(this.game.messages[39]);
                    return false;
                }
                inventory[id + this.game.player.materialOffset][0] = (short) (id + this.game.player.materialOffset);
                inventory[id + this.game.player.materialOffset][1] = 2;
                inventory[id + this.game.player.materialOffset][2] += count;
                inventory[id + this.game.player.materialOffset][3] = (short) Utils.readField(gameData.materialDefs, id, 2, 0, null, false);
                inventory[id + this.game.player.materialOffset][4] = (short) Utils.readField(gameData.materialDefs, id, 6, 0, null, false);
                Utils.readField(this.game.canvas.materialDefs, id, 0, 0, name, false);
                // Definition names may hold several parts separated by '/', and only the first
                // part is shown to the player.
                name[0] = Utils.split(name[0], '/')[0];
                if (count < 0) {
                    if (showMessage)
                        addMessage((new StringBuffer("\u5931\u53BB ")).append(name[0]).append(" X").append(-count).toString());
                } else {
                    // Quest progress is advanced only for gains; losses are reported but do not
                    // count down quest totals.
                    advanceTo(id, count);
                    if (showMessage)
                        addMessage((new StringBuffer("\u83B7\u5F97 ")).append(name[0]).append(" X").append(count).toString());
                }
            }
        } else if (type == 6) {
            // Same cap rule as for materials, but here the row is the item id itself and the size
            // comes from item field 1.
            if (inventory[id][2] + count > 99) {
                inventory[id][2] = 99;
                if (showMessage)
                    addMessage(this.game.messages[40]);
            } else {
                if (!this.game.spawner.adjustBagSlots(id, Utils.readField(gameData.itemDefs, id, 1, 0, null, false), count, false)) {
                    if (showMessage)
                        addMessage(this.game.messages[39]);
                    return false;
                }
                inventory[id][0] = (short) id;
                inventory[id][1] = 1;
                inventory[id][2] += count;
                inventory[id][3] = (short) Utils.readField(gameData.itemDefs, id, 1, 0, null, false);
                inventory[id][4] = (short) Utils.readField(gameData.itemDefs, id, 14, 0, null, false);
                Utils.readField(this.game.canvas.itemDefs, id, 0, 0, name, false);
                name[0] = Utils.split(name[0], '/')[0];
                if (count < 0) {
                    if (showMessage)
                        addMessage((new StringBuffer("\u5931\u53BB ")).append(name[0]).append(" X").append(-count).toString());
                } else if (showMessage)
                    addMessage((new StringBuffer("\u83B7\u5F97 ")).append(name[0]).append(" X").append(count).toString());
            }
        } else if (type == 8) {
            soulPoints += id;
            if (soulPoints > 99999999)
                soulPoints = 99999999;
            if (id < 0) {
                if (showMessage)
                    addMessage((new StringBuffer("\u5931\u53BB \u9B42")).append(-id).toString());
            } else if (showMessage)
                addMessage((new StringBuffer("\u83B7\u5F97 \u9B42")).append(id).toString());
        } else {
            // Equipment takes one bag unit per call, whatever the count is.
            if (!this.game.spawner.adjustBagSlots(id, 1, count, false)) {
                if (showMessage)
                    addMessage(this.game.messages[39]);
                return false;
            }
            Utils.readField(this.game.canvas.equipDefs, id, 0, 0, name, false);
            name[0] = Utils.split(name[0], '/')[0];
            if (count < 0) {
                // Entries are stored with [1] set to 0, so a removal matches only when type is 0;
                // at most one entry is removed, and the method returns true even when none
                // matched.
                for (int i = 0; i < equipBag.size(); i++) {
                    short entry[] = (short[]) equipBag.elementAt(i);
                    if (id != entry[0] || type != entry[1])
                        continue;
                    equipBag.removeElementAt(i);
                    break;
                }
                if (showMessage)
                    addMessage((new StringBuffer("\u5931\u53BB ")).append(name[0]).append(" X").append(-count).toString());
                return true;
            }
            // Each positive grant appends one fresh entry, whatever the count, with its upgrade
            // fields zeroed.
            short entry[] = new short[11];
            entry[0] = (short) id;
            entry[1] = 0;
            entry[2] = 1;
            entry[3] = (short) Utils.readField(gameData.equipDefs, id, 1, 0, null, false);
            entry[4] = 0;
            entry[5] = 0;
            entry[6] = 0;
            entry[7] = 0;
            entry[8] = 0;
            entry[9] = 0;
            entry[10] = (short) Utils.readField(gameData.equipDefs, id, 14, 0, null, false);
            equipBag.addElement(entry);
            if (showMessage)
                addMessage((new StringBuffer("\u83B7\u5F97 ")).append(name[0]).append(" X").append(count).toString());
        }
        return true;
    }

    /**
     * Queues a message for drawHud and makes the queue visible again.
     */
    final void addMessage(String text) {
        this.game.messagesHidden = false;
        // When the queue already holds at least one pair and its last text equals messages[39],
        // the text reported when adjustBagSlots fails, new messages are dropped until the queue
        // changes.
        if (messageQueue.size() > 1)
            if (this.game.messages[39].equals(messageQueue.elementAt(messageQueue.size() - 2).toString()))
                return;
        int entry[] = new int[2];
        // The y position stacks one lineHeight below the base per pair already queued: with two
        // pairs queued it is screenHeight - 30 + 2 * lineHeight.
        entry[0] = Utils.screenHeight - 30 + messageQueue.size() / 2 * gameData.lineHeight;
        entry[1] = 0xffffff;
        messageQueue.addElement(text);
        messageQueue.addElement(entry);
    }

    /**
     * Applies item itemId according to its kind in field 1: 9 refills health, 10 refills stats[4],
     * and 14 rolls a reward bag. Kinds 9 and 10 return false without changing anything when the
     * matching value is already at its maximum. Every other path returns true and calls
     * unlockAchievement for ids 10 to 13, including kinds that have no effect here.
     */
    final boolean useItem(int itemId) {
        int kind = Utils.readField(this.game.canvas.itemDefs, itemId, 1, 0, null, false);
        if (kind == 9) {
            if (health[0] == health[1]) {
                DialogMenu.getInstance(this.game).showMenu("\u6EE1\u8840\u65E0\u6CD5\u4F7F\u7528\u836F\u5242", null, 2);
                return false;
            }
            int potency;
            // The amount restored is ten times field 3: a potency of 8 restores 80, clamped at
            // health[1].
            int amount = (potency = Utils.readField(this.game.canvas.itemDefs, itemId, 3, 0, null, false)) * 10;
            health[0] += amount;
            if (health[0] > health[1])
                health[0] = health[1];
            this.game.redPotionUses++;
        } else {
            if (kind == 10) {
                if (stats[4] == stats[6]) {
                    DialogMenu.getInstance(this.game).showMenu("\u6EE1\u84DD\u65E0\u6CD5\u4F7F\u7528\u836F\u5242", null, 2);
                    return false;
                }
                int potency;
                int amount = (potency = Utils.readField(this.game.canvas.itemDefs, itemId, 3, 0, null, false)) * 10;
                stats[4] += amount;
                if (stats[4] > stats[6])
                    stats[4] = stats[6];
                this.game.bluePotionUses++;
            } else {
                if (kind == 14) {
                    Vector rewards = new Vector();
                    String name[] = {
                            ""
                    };
                    // The bag has three reward lines, stored as fields i*3+2 for the reward type,
                    // i*3+3 for its id and i*3+4 for its chance in percent; a line pays out when
                    // the roll is below its chance and its type is nonzero.
                    for (int i = 0; i < 3; i++) {
                        int rewardType = Utils.readField(this.game.canvas.itemDefs, itemId, i * 3 + 2, 0, null, false);
                        int chance = Utils.readField(this.game.canvas.itemDefs, itemId, i * 3 + 4, 0, null, false);
                        int roll = this.game.randomInt(100);
                        if (rewardType == 0 || roll >= chance)
                            continue;
                        int rewardId = Utils.readField(this.game.canvas.itemDefs, itemId, i * 3 + 3, 0, null, false);
                        // Materials and items are granted in a random count from randomInt(3) + 1,
                        // while equipment is granted one at a time.
                        int count = this.game.randomInt(3) + 1;
                        switch (rewardType) {
                            case 1: // '\001'
                                grantReward(rewardId, 0, 1, false);
                                Utils.readField(this.game.canvas.equipDefs, rewardId, 0, 0, name, false);
                                name[0] = Utils.split(name[0], '/')[0];
                                rewards.addElement((new StringBuffer("")).append(name[0]).append(" X").append(1).toString());
                                break;

                            case 2: // '\002'
                                Vector candidates = new Vector();
                                // Collects every material whose code, in field 4, is in the same
                                // tens group as rewardId; a rewardId ending in 0 accepts any units
                                // digit. For example, 30 matches codes 30 to 39, while 32 matches
                                // only 32.
                                for (int entry = 0; entry <= gameData.materialDefs.size() / 2 - 2; entry++) {
                                    int code;
                                    if ((code = Utils.readField(gameData.materialDefs, entry, 4, 0, null, false)) / 10 == rewardId / 10)
                                        if (rewardId % 10 == 0)
                                            candidates.addElement((new StringBuffer()).append(entry).append("").toString());
                                        else if (code % 10 == rewardId % 10)
                                            candidates.addElement((new StringBuffer()).append(entry).append("").toString());
                                }

                                if (candidates.size() > 0) {
                                    // Candidates are kept as strings and parsed back, and the id
                                    // goes through a byte cast, so only material ids within byte
                                    // range are picked correctly.
                                    byte materialId = (byte) Integer.parseInt(candidates.elementAt((byte) this.game.randomInt(candidates.size())).toString());
                                    grantReward(materialId, 5, count, false);
                                    Utils.readField(this.game.canvas.materialDefs, materialId, 0, 0, name, false);
                                    name[0] = Utils.split(name[0], '/')[0];
                                    rewards.addElement((new StringBuffer("")).append(name[0]).append(" X").append(count).toString());
                                }
                                break;

                            case 3: // '\003'
                                grantReward(rewardId, 6, count, false);
                                Utils.readField(this.game.canvas.itemDefs, rewardId, 0, 0, name, false);
                                name[0] = Utils.split(name[0], '/')[0];
                                rewards.addElement((new StringBuffer("")).append(name[0]).append(" X").append(count).toString());
                                break;

                            case 4: // '\004'
                                // The gold amount varies by randomInt(41) - 20 percent: a rewardId
                                // of 500 with a variance of -20 gives 500 + (-10000) / 100 = 400.
                                int variance = this.game.randomInt(41) - 20;
                                grantReward(rewardId + (rewardId * variance) / 100, 4, 0, false);
                                rewards.addElement((new StringBuffer("\u91D1\u94B1")).append(rewardId + (rewardId * variance) / 100).toString());
                                break;
                        }
                    }

                    // At most three rewards exist, and the second and third are added with a
                    // leading comma, so the dialog lists whatever was won as one line.
                    if (rewards.size() > 0) {
                        String second = "";
                        String third = "";
                        String first = rewards.elementAt(0).toString();
                        if (rewards.size() > 1)
                            second = (new StringBuffer(",")).append(rewards.elementAt(1).toString()).toString();
                        if (rewards.size() > 2)
                            third = (new StringBuffer(",")).append(rewards.elementAt(2).toString()).toString();
                        DialogMenu.getInstance(this.game).showMenu((new StringBuffer("\u606D\u559C\u4F60\u83B7\u5F97\u4E86")).append(first).append(second).append(third).toString(), null, 2);
                    } else {
                        DialogMenu.getInstance(this.game).showMenu("\u798F\u888B\u91CC\u4EC0\u4E48\u90FD\u6CA1\uFF0C\u795D\u60A8\u597D\u8FD0", null, 2);
                    }
                    if (itemId == 67)
                        this.game.unlockAchievement(38, true);
                }
            }
        }
        // Reached by every successful use, including kinds that none of the branches above handle.
        this.game.unlockAchievement(10, true);
        this.game.unlockAchievement(11, true);
        this.game.unlockAchievement(12, true);
        this.game.unlockAchievement(13, true);
        return true;
    }

    /**
     * Type 0 checks gold in units of 100, so an amount of 5 needs 500; types 1 and 2 call
     * countItems with different flags, and any other type checks the material row at id plus
     * materialOffset.
     */
    final boolean canAfford(int type, int id, int amount) {
        if (type == 0) {
            if (totalGold >= amount * 100)
                return true;
        } else if (type == 1) {
            if (this.game.countItems(id, true, true) >= amount)
                return true;
        } else if (type == 2) {
            if (this.game.countItems(id, false, false) >= amount)
                return true;
        } else if (this.game.countItems(id + this.game.player.materialOffset, false, false) >= amount)
            return true;
        return false;
    }

    /**
     * Skill 0 never qualifies; any other skill does while buffActive[0] is 1. A qualifying skill
     * has its cooldown cut by half of itself, rounded down, so a cooldown of 7 becomes 4.
     */
    private boolean isSpecialSlot(int skillIndex) {
        if (skillIndex == 0)
            return false;
        return buffActive[0] == 1;
    }

    /**
     * Processes one frame of input. First it counts down flashTimer and refills the charge of any
     * slotted skill whose slot timer has reached zero. With no key and no pointer, it returns the
     * unit to standing or hovering when advanced is set. Otherwise, unless the current action is 8
     * or 5, it turns a touch into a key code, then applies that key as a move, an attack, a skill
     * cast, a minimap change or a flight request.
     */
    final void onStep(int key, boolean advanced, int pointer) {
        if (flashTimer > 0)
            flashTimer--;
        for (int i = 0; i < 6; i++)
            if (slotIndices[i] >= 0 && skills[slotIndices[i]][4] < skills[slotIndices[i]][2] && skillTimers[i] == 0)
                skills[slotIndices[i]][4] = skills[slotIndices[i]][2];

        if (key == 0 && pointer == 0) {
            this.game.dirtyFlags |= 1;
            if (advanced && state[10] != 0 && state[10] != 12)
                if (SkillManager.flyMode)
                    setAction(state[9], state[11], 12, 0, true);
                else
                    setAction(state[9], state[11], 0, 0, true);
            if (state[10] == 11) {
                ready = true;
                return;
            }
        } else if (state[10] != 8 && state[10] != 5) {
            byte direction = -1;
            boolean attack = false;
            if (pointer != 0) {
                // The pointer packs x into the high 16 bits and y into the low 16: 0x00640032
                // gives x = 100 and y = 50.
                int pointerX = pointer >> 16;
                int pointerY = pointer & 0xffff;
                int worldX = pointerX - this.game.viewRect[6];
                int worldY = pointerY - this.game.viewRect[7];
                // Seven 18 by 18 touch areas are centred on HUD layout entries 3, 4, 5, 6, 11, 7
                // and 8, and each one maps to the matching key; area 7 covers the unit's bounds,
                // extended 15 pixels upward, and acts as KEY_NUM5.
                short key1Pos[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 3);
                gameData.setTouchArea(0, key1Pos[0] - 9, key1Pos[1] - 9, 18, 18, Canvas.KEY_NUM1);
                short key3Pos[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 4);
                gameData.setTouchArea(1, key3Pos[0] - 9, key3Pos[1] - 9, 18, 18, Canvas.KEY_NUM3);
                short key7Pos[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 5);
                gameData.setTouchArea(2, key7Pos[0] - 9, key7Pos[1] - 9, 18, 18, Canvas.KEY_NUM7);
                short key9Pos[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 6);
                gameData.setTouchArea(3, key9Pos[0] - 9, key9Pos[1] - 9, 18, 18, Canvas.KEY_NUM9);
                short key0Pos[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 11);
                gameData.setTouchArea(4, key0Pos[0] - 9, key0Pos[1] - 9, 18, 18, Canvas.KEY_NUM0);
                short keyStarPos[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 7);
                gameData.setTouchArea(5, keyStarPos[0] - 9, keyStarPos[1] - 9, 18, 18, Canvas.KEY_STAR);
                short keyPoundPos[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 8);
                gameData.setTouchArea(6, keyPoundPos[0] - 9, keyPoundPos[1] - 9, 18, 18, Canvas.KEY_POUND);
                gameData.setTouchArea(7, stats[0] + this.game.viewRect[6] + bounds[0], (stats[1] + this.game.viewRect[7] + bounds[1]) - 15, bounds[2] - bounds[0], (bounds[3] - bounds[1] + 15), Canvas.KEY_NUM5);
                // A touch outside every area becomes a direction key, picked by where it falls
                // relative to the unit: direction code 0 gives NUM8, 1 gives NUM6, 2 gives NUM2
                // and 3 gives NUM4.
                if ((key = gameData.hitTest(pointerX, pointerY)) == 0) {
                    byte directions[] = {
                            0, 0, 0, 0, 0
                    };
                    computeDirection(directions, worldX, worldY);
                    switch (directions[0]) {
                        case 0: // '\0'
                            key = Canvas.KEY_NUM8;
                            break;

                        case 2: // '\002'
                            key = Canvas.KEY_NUM2;
                            break;

                        case 3: // '\003'
                            key = Canvas.KEY_NUM4;
                            break;

                        case 1: // '\001'
                            key = Canvas.KEY_NUM6;
                            break;
                    }
                }
            }
            byte actionsDisabled = 0;
            // Action keys are disabled while one of the listed screens is shown
            boolean keyBlocked = false;
            // Only the attack and skill keys are blocked on these maps; movement, the pound key
            // and the checks below still work.
            for (int i = 0; i < GameWorld.allowedSceneIds.length; i++)
                if (GameWorld.allowedSceneIds[i] == this.game.scriptRunner.mapId
                        && (key == -5 || key == Canvas.KEY_STAR || key == Canvas.KEY_NUM0 || key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM3 || key == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM7 || key == Canvas.KEY_NUM9)) {
                    keyBlocked = true;
                    break;
                }
            if (keyBlocked)
                actionsDisabled = 1;
            // The direction codes match the ones computeDirection produces, and a direction is
            // accepted only when canTurn allows the current action.
            switch (key) {
                case -5: // '\uFFFB'
                case Canvas.KEY_NUM5:
                    if (actionsDisabled == 0)
                        attack = true;
                    break;

                case -1: // '\uFFFF'
                case Canvas.KEY_NUM2:
                    if (canTurn(state[10]))
                        direction = 2;
                    break;

                case -4: // '\uFFFC'
                case Canvas.KEY_NUM6:
                    if (canTurn(state[10]))
                        direction = 1;
                    break;

                case -3: // '\uFFFD'
                case Canvas.KEY_NUM4:
                    if (canTurn(state[10]))
                        direction = 3;
                    break;

                case -2: // '\uFFFE'
                case Canvas.KEY_NUM8:
                    if (canTurn(state[10]))
                        direction = 0;
                    break;

                case Canvas.KEY_POUND:
                    // The minimap mode cycles 0, 1, 2 and back to 0.
                    this.game.minimapMode++;
                    if (this.game.minimapMode > 2)
                        this.game.minimapMode = 0;
                    this.game.updateMinimapZoom();
                    this.game.dirtyFlags |= 1;
                    gameData.clearTouchAreas();
                    gameData.clearKeys();
                    gameData.clearPointer();
                    break;

                case Canvas.KEY_STAR:
                    // Unlike keys 1, 3, 7 and 9, the star slot also needs a full charge, with
                    // column 4 at least column 2, before castSkill is tried.
                    if (actionsDisabled == 0 && slotIndices[4] >= 0)
                        if (skills[slotIndices[4]][4] >= skills[slotIndices[4]][2] && this.game.spawner.castSkill(this, skills[slotIndices[4]], state[9], 0, slotIndices[4], true)) {
                            state[44] = slotIndices[4];
                            stats[4] -= getSlotCost(slotIndices[4]);
                            // The cooldown is turned into frames: a cooldown of 4 with a
                            // FRAME_TIME of 50 gives 4 * 1000 / 50 = 80 frames, or 40 frames when
                            // isSpecialSlot halves it to 2.
                            skillTimers[4] = (skills[slotIndices[4]][2] - (isSpecialSlot(slotIndices[4]) ? skills[slotIndices[4]][2] / 2 : 0)) * 1000 / Utils.FRAME_TIME;
                            skills[slotIndices[4]][4] = 0;
                        }
                    this.game.dirtyFlags |= 1;
                    // The touch areas, keys and pointer are cleared after a handled press,
                    // consuming that press.
                    gameData.clearTouchAreas();
                    gameData.clearKeys();
                    gameData.clearPointer();
                    break;

                case Canvas.KEY_NUM1:
                    if (actionsDisabled == 0 && slotIndices[0] >= 0)
                        if (this.game.spawner.castSkill(this, skills[slotIndices[0]], state[9], 0, slotIndices[0], true)) {
                            state[44] = slotIndices[0];
                            stats[4] -= getSlotCost(slotIndices[0]);
                            skillTimers[0] = (skills[slotIndices[0]][2] - (isSpecialSlot(slotIndices[0]) ? skills[slotIndices[0]][2] / 2 : 0)) * 1000 / Utils.FRAME_TIME;
                            skills[slotIndices[0]][4] = 0;
                        }
                    this.game.dirtyFlags |= 1;
                    gameData.clearTouchAreas();
                    gameData.clearKeys();
                    gameData.clearPointer();
                    break;

                case Canvas.KEY_NUM3:
                    if (actionsDisabled == 0 && slotIndices[1] >= 0)
                        if (this.game.spawner.castSkill(this, skills[slotIndices[1]], state[9], 0, slotIndices[1], true)) {
                            state[44] = slotIndices[1];
                            stats[4] -= getSlotCost(slotIndices[1]);
                            skillTimers[1] = (skills[slotIndices[1]][2] - (isSpecialSlot(slotIndices[1]) ? skills[slotIndices[1]][2] / 2 : 0)) * 1000 / Utils.FRAME_TIME;
                            skills[slotIndices[1]][4] = 0;
                        }
                    this.game.dirtyFlags |= 1;
                    gameData.clearTouchAreas();
                    gameData.clearKeys();
                    gameData.clearPointer();
                    break;

                case Canvas.KEY_NUM7:
                    if (actionsDisabled == 0 && slotIndices[2] >= 0)
                        if (this.game.spawner.castSkill(this, skills[slotIndices[2]], state[9], 0, slotIndices[2], true)) {
                            state[44] = slotIndices[2];
                            stats[4] -= getSlotCost(slotIndices[2]);
                            skillTimers[2] = (skills[slotIndices[2]][2] - (isSpecialSlot(slotIndices[2]) ? skills[slotIndices[2]][2] / 2 : 0)) * 1000 / Utils.FRAME_TIME;
                            skills[slotIndices[2]][4] = 0;
                        }
                    this.game.dirtyFlags |= 1;
                    gameData.clearTouchAreas();
                    gameData.clearKeys();
                    gameData.clearPointer();
                    break;

                case Canvas.KEY_NUM9:
                    if (actionsDisabled == 0 && slotIndices[3] >= 0)
                        if (this.game.spawner.castSkill(this, skills[slotIndices[3]], state[9], 0, slotIndices[3], true)) {
                            state[44] = slotIndices[3];
                            stats[4] -= getSlotCost(slotIndices[3]);
                            skillTimers[3] = (skills[slotIndices[3]][2] - (isSpecialSlot(slotIndices[3]) ? skills[slotIndices[3]][2] / 2 : 0)) * 1000 / Utils.FRAME_TIME;
                            skills[slotIndices[3]][4] = 0;
                        }
                    this.game.dirtyFlags |= 1;
                    gameData.clearTouchAreas();
                    gameData.clearKeys();
                    gameData.clearPointer();
                    break;

                case Canvas.KEY_NUM0:
                    // When maxWave is 10, the flight request is refused with a dialog. Otherwise
                    // flight starts straight away if settings[7] is already 1, if fly mode is on,
                    // or if both settings[6] and maxWave are 0; in every other case the purchase
                    // of item 2 has to succeed first.
                    if (maxWave == 10) {
                        DialogMenu.getInstance(this.game).showMenu("\u672a\u5f00\u542f\u98de\u884c\u5267\u60c5", null, 2);
                    } else {
                        ((Object) (gameData)).getClass();
                        if (gameData.settings[7] != 1 && !SkillManager.flyMode && (gameData.settings[6] != 0 || maxWave != 0)) {
                            if (this.game.purchaseItem(2)) {
                                gameData.settings[7] = 1;
                                reviveScreen = new SaveSlotMenu(this.game);
                                reviveScreen.saveGlobal();
                                reviveScreen = null;
                                this.game.unlockAchievement(5, true);
                                DialogMenu.getInstance(this.game).showMenu(this.game.messages[104], null, 2);
                            }
                        } else {
                            this.game.spawner.startFlight(state[9]);
                        }
                    }
                    this.game.dirtyFlags |= 1;
                    gameData.clearTouchAreas();
                    gameData.clearKeys();
                    gameData.clearPointer();
                    break;
            }
            if (attack) {
                // From action 0 or 1, an attack restarts the combo at step 0 with action 3. During
                // action 3, the step advances only inside the last three frames of the current
                // animation and only while comboInputOpen is set, then wraps from 4 back to 0.
                switch (state[10]) {
                    default:
                        break;

                    case 0: // '\0'
                    case 1: // '\001'
                        state[12] = 0;
                        state[42] = 0;
                        setAction(state[9], state[11], 3, 0, true);
                        break;

                    case 3: // '\003'
                        // With an animation of 10 frames, only frames 7, 8 and 9 satisfy this
                        // test.
                        if (state[6] > animations[state[7]].length - 4) {
                            if (comboInputOpen) {
                                state[12]++;
                                comboInputOpen = false;
                            }
                            if (state[12] > 3)
                                state[12] = 0;
                        }
                        break;
                }
                this.game.dirtyFlags |= 1;
            }
            if (direction >= 0) {
                ready = false;
                // Actions 90 and 92 keep running while they turn to the new direction, with
                // state[22] set to 5; their frame comes from animationTable column 6 or column 0
                // for the active skill.
                if (state[10] == 90 || state[10] == 92) {
                    state[22] = 5;
                    if (state[10] == 92)
                        setAction(direction, direction, state[10], animationTable[this.game.activeSkill][6][1], animationTable[this.game.activeSkill][1][this.game.skillStage - 1] == 0);
                    else
                        setAction(direction, direction, state[10], animationTable[this.game.activeSkill][0][1], animationTable[this.game.activeSkill][1][this.game.skillStage - 1] == 0);
                    this.game.dirtyFlags |= 1;
                } else if (state[9] != direction)
                    setAction(direction, direction, state[10], 0, true);
                else if (state[10] != 1 && state[10] != 11) {
                    if (SkillManager.flyMode)
                        setAction(direction, direction, 11, 0, true);
                    else
                        setAction(direction, direction, 1, 0, true);
                    state[6] = 1;
                    this.game.dirtyFlags |= 1;
                }
            }
        }
    }

    private static boolean canTurn(byte action) {
        if (action != 0 && action != 1 && action != 11 && action != 12 && action != 90 && action != 92)
            return false;
        return true;
    }

    /**
     * Works out the position one step ahead, state[22] doubled in the facing direction, and
     * returns true only when a unit there blocks the move. unitType 1 is blocked by a unit with no
     * animations and by one that has skill 4, which also queues a ScriptEvent. During actions 90
     * and 92, a set animation bit triggers a hit test on the skill hit box. When nothing blocks,
     * the unit moves to that position and its tile coordinates are updated.
     */
    final boolean canAct(int unitType, byte action) {
        byte distance = (byte) (state[22] << 1);
        // A pending ready flag from onStep turns this call into a zero-length step that only
        // switches to action 12.
        if (ready) {
            distance = 0;
            setAction(state[9], state[11], 12, 0, true);
            ready = false;
        }
        short destination[] = this.game.offsetPosition(stats[0], stats[1], distance, state[9]);
        short nextX = destination[0];
        short nextY = destination[1];
        Unit npc;
        // Finding only this unit at the destination does not block the move.
        if ((npc = this.game.findTarget(nextX, nextY, this, true, null, 3)) != null)
            if (npc != this) {
                if (unitType == 1) {
                    if (npc.animations == null)
                        return true;
                    if (npc.hasSkill(4)) {
                        ScriptEvent effectParticle = new ScriptEvent(npc.state[8], 4, this.game.accessSceneState(-1, npc.state[8], 0, false), npc);
                        this.game.pendingEvents.addElement(effectParticle);
                        this.game.canvas.screenState = 4;
                        this.game.accessPackedCounter(0, 18, true);
                        return true;
                    }
                }
                // For a unitType other than 1, a unit with no animations does not block movement.
                if (npc.animations == null)
                    npc = null;
            }
        // Bit 1 of the current animation frame data marks the frames that deal damage during a
        // skill action.
        if ((action == 90 || action == 92) && (loadAnimation(state[7], state[6], 1) >> 1 & 1) == 1) {
            short hitBox[] = new short[4];
            hitBox[0] = (short) (hitBoxes[0] + stats[0]);
            hitBox[1] = (short) (hitBoxes[1] + stats[1]);
            hitBox[2] = (short) (hitBoxes[2] + stats[0]);
            hitBox[3] = (short) (hitBoxes[3] + stats[1]);
            int interval;
            // Hits repeat every state[75] * speed ticks: a state[75] of 3 and a speed of 2 give an
            // attack on every sixth tick, and an interval below 2 hits on every call.
            if ((interval = state[75] * speed) < 2 || tick % interval == 0)
                attackTargets(hitBox, this.game.activeSkill);
        }
        // The position and tile coordinates change only when nothing blocks the step, and dirty
        // flag 2 is raised only in that case.
        if (npc == null) {
            stats[0] = nextX;
            stats[1] = nextY;
            short tileCoords[] = this.game.screenToGrid(stats[0], stats[1], null, true);
            state[0] = (byte) tileCoords[0];
            state[1] = (byte) tileCoords[1];
            this.game.dirtyFlags |= 2;
        }
        return false;
    }

    private void drawText(Graphics g, int x, int y, String text) {
        this.game.canvas.drawImageText(g, x, y, text, false, null, 10, 10);
    }

    /**
     * Draws the experience bar, the health and mana orbs, the level, an optional script timer, the
     * flash text, the hit combo, the two potion counters, the six skill slots with cooldown arcs,
     * and the first queued message. Nothing is drawn when animations is null or hideHud is set.
     * The clip is reset to the full screen at the end, because the slot arcs change it.
     */
    final void drawHud(Graphics g) {
        if (animations == null || hideHud)
            return;
        short expBarPos[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 2);
        // The bar is 134 pixels at full: 50 out of 200 experience gives 134 * 50 / 200 = 33
        // pixels.
        int expWidth = (134 * timerProgress[0]) / timerProgress[1];
        short expClip[] = {
                expBarPos[0], expBarPos[1], (short) (expWidth + expBarPos[0]), (short) (expBarPos[1] + 9)
        };
        gameData.drawSprite(g, gameData.iconSheet, expBarPos[0], expBarPos[1], 1, 2, expClip);
        short hpOrbPos[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 0);
        // Each orb is 28 pixels tall and its clip starts lower as the value drops: health 30 out
        // of 120 gives 28 - 7 = 21, so only the bottom 7 rows are drawn.
        int hpEmpty = 28 - (28 * health[0]) / health[1];
        short hpClip[] = {
                hpOrbPos[0], (short) (hpOrbPos[1] + hpEmpty), (short) (hpOrbPos[0] + 29), (short) (hpOrbPos[1] + 28)
        };
        gameData.drawSprite(g, gameData.iconSheet, hpOrbPos[0], hpOrbPos[1], 1, 0, hpClip);
        short mpOrbPos[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 1);
        int mpEmpty = 28 - (28 * stats[4]) / stats[6];
        short mpClip[] = {
                mpOrbPos[0], (short) (mpOrbPos[1] + mpEmpty), (short) (mpOrbPos[0] + 29), (short) (mpOrbPos[1] + 28)
        };
        gameData.drawSprite(g, gameData.iconSheet, mpOrbPos[0], mpOrbPos[1], 1, 1, mpClip);
        gameData.drawSprite(g, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, -1, null);
        short levelPos[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 12);
        if (this.game.player.stats[25] < 10)
            drawText(g, levelPos[0] + 5, levelPos[1], (new StringBuffer("")).append(this.game.player.stats[25]).toString());
        else if (this.game.player.stats[25] < 100)
            drawText(g, levelPos[0] + 5, levelPos[1], (new StringBuffer("")).append(this.game.player.stats[25]).toString());
        else
            drawText(g, levelPos[0] + 5, levelPos[1], (new StringBuffer("")).append(this.game.player.stats[25]).toString());
        g.setColor(0x1BE200);
        if (this.game.scriptTimerShown) {
            int minutes;
            // scriptTimer counts 1200 per minute and 20 per second: 2500 shows as 02:05, since
            // 2500 / 1200 = 2 and (2500 % 1200) / 20 = 5.
            if (((minutes = this.game.scriptTimer / 1200)) < 10)
                this.game.canvas.drawImageText(g, (Utils.screenWidth - 88), 20, (new StringBuffer("0")).append(minutes).toString(), false, null, 7, 19);
            else
                this.game.canvas.drawImageText(g, (Utils.screenWidth - 88), 20, (new StringBuffer("")).append(minutes).toString(), false, null, 7, 19);
            this.game.canvas.drawImageText(g, (Utils.screenWidth - 49), 20, ":", false, null, 7, 19);
            int seconds;
            if (((seconds = (this.game.scriptTimer % 1200) / 20)) < 10)
                this.game.canvas.drawImageText(g, ((Utils.screenWidth - 75) + 35), 20, (new StringBuffer("0")).append(seconds).toString(), false, null, 7, 19);
            else
                this.game.canvas.drawImageText(g, ((Utils.screenWidth - 75) + 35), 20, (new StringBuffer("")).append(seconds).toString(), false, null, 7, 19);
        }
        int fontHeight = Utils.font.getHeight();
        int panelX = Utils.screenWidth - 66;
        if (flashTimer > 0) {
            g.setFont(Utils.font);
            Utils.drawText(hudText, panelX + 63, 48, g, 0xffffff, 0, Graphics.TOP | Graphics.RIGHT);
        }
        // The digits shift 25 pixels further left for each extra digit, so a longer combo still
        // ends next to the marker.
        if (hitCombo > 0) {
            this.game.canvas.drawImageText(g, Utils.screenWidth - 50, fontHeight + 60, "@", false, null, 7, 13);
            if (hitCombo < 10)
                this.game.canvas.drawImageText(g, (Utils.screenWidth - 50) - 25, fontHeight + 60, (new StringBuffer("")).append(hitCombo).toString(), false, null, 12, 25);
            else if (hitCombo < 100)
                this.game.canvas.drawImageText(g, (Utils.screenWidth - 50) - 50, fontHeight + 60, (new StringBuffer("")).append(hitCombo).toString(), false, null, 12, 25);
            else if (hitCombo < 1000)
                this.game.canvas.drawImageText(g, (Utils.screenWidth - 50) - 75, fontHeight + 60, (new StringBuffer("")).append(hitCombo).toString(), false, null, 12, 25);
            else
                this.game.canvas.drawImageText(g, (Utils.screenWidth - 50) - 100, fontHeight + 60, (new StringBuffer("")).append(hitCombo).toString(), false, null, 12, 25);
        }
        // The first counter adds the counts in inventory rows 0 to 5, and the second adds rows 6
        // to 11; the text moves right for shorter numbers.
        for (int i = 0; i < 2; i++) {
            short potionPos[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, i + 9);
            gameData.drawSprite(g, gameData.iconSheet, potionPos[0] - 6, potionPos[1] - 6, 9, i + 8, null);
            short total = 0;
            for (int k = 0; k < 6; k++)
                total += inventory[i * 6 + k][2];

            if (total > 99)
                this.game.canvas.drawImageText(g, potionPos[0] - 4, potionPos[1] + 2, (new StringBuffer("")).append(total).toString(), false, null, 6, 4);
            else if (total > 9)
                this.game.canvas.drawImageText(g, potionPos[0], potionPos[1] + 2, (new StringBuffer("")).append(total).toString(), false, null, 6, 4);
            else
                this.game.canvas.drawImageText(g, potionPos[0] + 4, potionPos[1] + 2, (new StringBuffer("")).append(total).toString(), false, null, 6, 4);
        }

        for (int slot = 0; slot < 6; slot++) {
            short slotPos[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, slot + 3);
            if (slotIndices[slot] >= 0) {
                this.game.canvas.drawSprite(g, this.game.canvas.iconSheet, slotPos[0], slotPos[1], 8, slotIndices[slot], null);
                if (stats[4] < getSlotCost(slotIndices[slot]))
                    this.game.canvas.drawSprite(g, this.game.canvas.iconSheet, slotPos[0], slotPos[1], 8, 22, null);
                // The arc reverses the cast formula, so it sweeps a full 360 degrees right after a
                // cast and shrinks as skillTimers counts down.
                if (skills[slotIndices[slot]][4] < skills[slotIndices[slot]][2]) {
                    int cooldownArc = (skillTimers[slot] * Utils.FRAME_TIME * 360) / ((skills[slotIndices[slot]][2] - (isSpecialSlot(slotIndices[slot]) ? skills[slotIndices[slot]][2] / 2 : 0)) * 1000);
                    g.setClip(slotPos[0] - 8, slotPos[1] - 8, 17, 17);
                    g.setColor(0x1E1E1E);
                    g.fillArc((slotPos[0] - 9) - 1 - 4, (slotPos[1] - 11) - 1 - 4, 30, 30, 95, cooldownArc);
                }
            }
            // Key label frames per slot work out as 1, 3, 7, 9, 14 and 15 for slots 0 to 5.
            gameData.drawSprite(g, gameData.iconSheet, slotPos[0] - 7, slotPos[1] - 11, 6, slot < 2 ? slot * 2 + 1 : slot < 4 ? 2 * (slot + 1) + 1 : slot + 10, null);
        }

        short key0Pos[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 11);
        gameData.drawSprite(g, gameData.iconSheet, key0Pos[0] - 7, key0Pos[1] - 11, 6, 0, null);
        if (!this.game.messagesHidden) {
            // Only the first queued pair is drawn, because the loop breaks at i = 1; its text
            // appears once the stored y has reached screenHeight - 30 or above.
            for (int i = 0; i < messageQueue.size() / 2; i++) {
                if (i == 0)
                    gameData.drawSprite(g, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight - 30, 1, 3, null);
                if (i > 0)
                    break;
                if (((int[]) messageQueue.elementAt(1))[0] <= Utils.screenHeight - 30)
                    Utils.drawText(messageQueue.elementAt(0).toString(), Utils.screenWidth / 2, (Utils.screenHeight - 30) + (30 - Utils.font.getHeight()) / 2, g, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
            }

        }
        g.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
    }

    /**
     * Grants gatherAmount of one randomly chosen material whose code matches lastPickId, using the
     * same tens-group rule as reward bags in useItem, and reports it with a message; nothing
     * happens when no material matches.
     */
    final void autoPickItem() {
        Vector candidates = new Vector();
        for (int id = 0; id <= gameData.materialDefs.size() / 2 - 2; id++) {
            int code;
            if ((code = Utils.readField(gameData.materialDefs, id, 4, 0, null, false)) / 10 == lastPickId / 10)
                if (lastPickId % 10 == 0)
                    candidates.addElement((new StringBuffer()).append(id).append("").toString());
                else if (code % 10 == lastPickId % 10)
                    candidates.addElement((new StringBuffer()).append(id).append("").toString());
        }

        if (candidates.size() > 0)
            grantReward((byte) Integer.parseInt(candidates.elementAt((byte) this.game.randomInt(candidates.size())).toString()), 5, this.game.player.gatherAmount, true);
    }

    private void advanceTo(int id, int count) {
        // Quest rows 11 to 15 are checked: an active row, with [0] equal to 1, whose target id in
        // [2] matches gets count added to [4] and is marked 2 once [4] reaches [3]. Only the first
        // matching row is updated.
        for (int k = 0; k < 5; k++)
            if (this.game.questStates[k + 11][0] == 1 && id == this.game.questStates[k + 11][2]) {
                this.game.questStates[k + 11][4] += count;
                if (this.game.questStates[k + 11][4] >= this.game.questStates[k + 11][3]) {
                    this.game.questStates[k + 11][0] = 2;
                    // The hint is set to 9 only when no other hint is pending.
                    if (this.game.hintId == 0)
                        this.game.hintId = 9;
                }
                break;
            }

    }

    final short getSlotCost(int skillIndex) {
        // Cost is field 3 of the skill definition plus 5 for each step of column 1 above 1,
        // reduced by skills[10][1] * 5 percent of that extra. A base of 10, column 1 at 3 and
        // skills[10][1] at 2 give 10 + 10 - 1 = 19.
        return (short) ((short) Utils.readField(this.game.canvas.skillDefs, skillIndex, 3, 0, null, false) + (5 * (skills[skillIndex][1] - 1) - ((5 * (skills[skillIndex][1] - 1)) * skills[10][1] * 5) / 100));
    }
}
