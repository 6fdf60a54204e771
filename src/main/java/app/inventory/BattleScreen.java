package app.inventory;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Unit {
    private Utils gameData;
    private SaveSlotMenu reviveScreen;

    protected int[] skillTimers;
    protected byte[] slotIndices;

    protected boolean turnPending;
    protected Vector pendingItems;

    protected short[][] equipSlots;
    protected short[][] inventory;
    protected short[][] equipTable;
    protected short equipCount;
    protected short[][] shopItems;
    protected short shopCount;
    protected short[][] skillTable;
    protected short skillLevel;
    protected short targetRow;
    protected short targetCol;
    protected short buffRemaining;
    protected short armorOffset;
    protected short timeLimit;
    protected short comboCount;

    protected short[][] gridState;

    protected int[] timerProgress;

    protected Vector messageQueue;

    protected static int totalGold;
    protected int soulPoints;
    protected short nextId;

    protected int[] lootCounts;

    protected String hudText;
    protected String statusText;

    protected byte flashTimer;

    protected short spawnDelay;

    protected byte spawnRate;

    protected byte lastEvent;

    protected byte stageIndex;

    protected byte selectedTab;
    protected short killCount;

    protected short[] rewardSlots;
    protected short bonusCount;
    protected short[] comboSlots;

    protected boolean hideHud;

    protected short reviveCost;

    protected byte difficulty;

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

    protected byte weaponType;

    protected short lastPickId;

    protected byte armorType;

    protected boolean autoPlay;

    protected byte[][] itemRules;

    Unit parentScreen;

    protected byte maxLevel;

    protected boolean hasSaved;
    protected boolean hasLoaded;

    public BattleScreen(GameWorld game) {
        super(game);
        skillTimers = new int[6];
        messageQueue = new Vector();
        equipSlots = new short[8][11];
        pendingItems = new Vector();
        buffRemaining = 12;
        armorOffset = 46;
        comboCount = 0;
        timerProgress = new int[] { 0, 100 };
        soulPoints = 0;
        nextId = 0;
        lootCounts = new int[5];
        flashTimer = 0;
        spawnDelay = 600;
        spawnRate = 50;
        lastEvent = -1;
        stageIndex = 0;
        selectedTab = 0;
        killCount = 0;
        rewardSlots = new short[] { 0, 0, 0, 0 };
        bonusCount = 0;
        comboSlots = new short[] { 0, 0, 0, 0 };
        hideHud = false;
        reviveCost = 0;
        difficulty = 0;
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
        armorType = 0;
        autoPlay = false;
        itemRules = new byte[][] {
                { 1, 5, 28, 2 },
                { 12, 18, 13, 0 }
        };
        maxLevel = 47;
        hasSaved = false;
        hasLoaded = false;
        gameData = game.canvas;
        timeLimit = 32000;
        allocate(true);
    }

    final void advanceTime(int i, boolean z) {
        short s = stats[25];
        this.game.player.getClass();
        if (s == 60)
            timerProgress[0] = 0;
        if (!z)
            timerProgress[0] += i * (gameData.settings[1] + 1);
        else
            timerProgress[0] += i;
        while (timerProgress[0] >= timerProgress[1]) {
            short s1 = stats[25];
            this.game.player.getClass();
            if (s1 < 60) {
                this.game.warnShown[0] = 0;
                this.game.warnShown[1] = 0;
                timerProgress[0] -= timerProgress[1];
                timerProgress[1] += (stats[25] * stats[25] + 100);
                setPose(stats[25] + 1, 1, true);
                state[47] = (byte) this.game.canvas.sprites[this.game.tilesetIds[0][1]][1].length;
                this.game.player.nextId++;
                addMessage((new StringBuffer(String.valueOf(this.game.messages[99]))).append(stats[25]).append(this.game.messages[100]).toString());
                continue;
            }
            timerProgress[0] = 0;
        }
    }

    final void reset() {
        for (int i = 0; i < this.game.player.skills.length; i++)
            this.game.player.skills[i][1] = 0;
        for (int i = 0; i < timers.length; i++)
            timers[i] = 0;
        stats[12] = 0;
        stats[23] = 0;
        slotIndices = new byte[6];
        lootCounts = new int[5];
        state[13] = 1;
        setPose(1, 0, false);
        comboCount = 0;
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
        grantReward(0, 6, 10, false);
        grantReward(6, 6, 10, false);
    }

    final void onSceneEnter(int i) {
        for (int i1 = 0; i1 < itemRules.length; i1++)
            if (i == itemRules[i1][0]) {
                itemRules[i1][3] = 1;
                selectedTab = (byte) i1;
                return;
            }
    }

    final void die() {
        this.game.inShop = true;
        gameData.inputLocked = false;
        this.game.effectTimer = 0;
        this.game.shakeTimer = 0;
        this.game.shakeAmount = 0;
        ((Object) (gameData)).getClass();
        if (gameData.settings[6] != 0 && gameData.reviveCount <= 0 && !this.game.purchaseItem(1)) {
            DialogMenu.getInstance(this.game).showMenu("\u6E38\u620F\u5931\u8D25", null, 2);
            this.game.stopped = true;
            return;
        }
        gameData.inputLocked = false;
        setAction(state[9], state[11], 0, 0, true);
        this.game.warnShown[0] = 0;
        this.game.warnShown[1] = 0;
        this.game.inShop = false;
        this.game.player.immunity = 200;
        if (gameData.settings[6] == 0) {
            DialogMenu.getInstance(this.game).showMenu("\u4E0D\u5C0F\u5FC3\u6302\u4E86\uFF1F\u73B0\u5728\u8BD5\u73A9\u5927\u4F18\u60E0\uFF0C\u514D\u8D39\u9001\u4F60\u539F\u5730\u590D\u6D3B\u3002", null, 2);
        } else if (gameData.reviveCount > 0) {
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
            gameData.reviveCount = 2;
            if ((totalGold += 10000) > 99999999)
                totalGold = 99999999;
            reviveScreen = new SaveSlotMenu(this.game);
            reviveScreen.saveGlobal();
            reviveScreen = null;
        }
        damageNumbers.removeAllElements();
        for (int i = 0; i < 6; i++)
            timers[i + 8] = 0;
        state[7] = 0;
        state[10] = 0;
        state[43] = 0;
        state[75] = state[31];
        state[22] = state[32];
        health[0] = health[1];
        stats[4] = stats[6];
    }

    final boolean grantReward(int i, int i1, int i2, boolean flag) {
        String as[] = {
                ""
        };
        if (i1 == 4) {
            if ((totalGold += i) > 99999999)
                totalGold = 99999999;
            if (i < 0) {
                if (flag)
                    addMessage((new StringBuffer("\u5931\u53BB ")).append(this.game.messages[41]).append(-i).toString());
            } else if (flag)
                addMessage((new StringBuffer("\u83B7\u5F97 ")).append(this.game.messages[41]).append(i).toString());
            this.game.unlockAchievement(6, true);
            this.game.unlockAchievement(7, true);
            this.game.unlockAchievement(8, true);
        } else if (i1 == 5) {
            if (inventory[i + this.game.player.targetRow][2] + i2 > 99) {
                inventory[i + this.game.player.targetRow][2] = 99;
                if (flag)
                    addMessage(this.game.messages[40]);
            } else {
                if (!this.game.spawner.adjustPressure(i + this.game.player.targetRow, Utils.readField(gameData.materialDefs, i, 2, 0, null, false), i2, false)) {
                    if (flag)
                        addMessage(this.game.messages[39]);
                    return false;
                }
                inventory[i + this.game.player.targetRow][0] = (short) (i + this.game.player.targetRow);
                inventory[i + this.game.player.targetRow][1] = 2;
                inventory[i + this.game.player.targetRow][2] += i2;
                inventory[i + this.game.player.targetRow][3] = (short) Utils.readField(gameData.materialDefs, i, 2, 0, null, false);
                inventory[i + this.game.player.targetRow][4] = (short) Utils.readField(gameData.materialDefs, i, 6, 0, null, false);
                Utils.readField(this.game.canvas.materialDefs, i, 0, 0, as, false);
                as[0] = Utils.split(as[0], '/')[0];
                if (i2 < 0) {
                    if (flag)
                        addMessage((new StringBuffer("\u5931\u53BB ")).append(as[0]).append(" X").append(-i2).toString());
                } else {
                    advanceTo(i, i2);
                    if (flag)
                        addMessage((new StringBuffer("\u83B7\u5F97 ")).append(as[0]).append(" X").append(i2).toString());
                }
            }
        } else if (i1 == 6) {
            if (inventory[i][2] + i2 > 99) {
                inventory[i][2] = 99;
                if (flag)
                    addMessage(this.game.messages[40]);
            } else {
                if (!this.game.spawner.adjustPressure(i, Utils.readField(gameData.itemDefs, i, 1, 0, null, false), i2, false)) {
                    if (flag)
                        addMessage(this.game.messages[39]);
                    return false;
                }
                inventory[i][0] = (short) i;
                inventory[i][1] = 1;
                inventory[i][2] += i2;
                inventory[i][3] = (short) Utils.readField(gameData.itemDefs, i, 1, 0, null, false);
                inventory[i][4] = (short) Utils.readField(gameData.itemDefs, i, 14, 0, null, false);
                Utils.readField(this.game.canvas.itemDefs, i, 0, 0, as, false);
                as[0] = Utils.split(as[0], '/')[0];
                if (i2 < 0) {
                    if (flag)
                        addMessage((new StringBuffer("\u5931\u53BB ")).append(as[0]).append(" X").append(-i2).toString());
                } else if (flag)
                    addMessage((new StringBuffer("\u83B7\u5F97 ")).append(as[0]).append(" X").append(i2).toString());
            }
        } else if (i1 == 8) {
            soulPoints += i;
            if (soulPoints > 99999999)
                soulPoints = 99999999;
            if (i < 0) {
                if (flag)
                    addMessage((new StringBuffer("\u5931\u53BB \u9B42")).append(-i).toString());
            } else if (flag)
                addMessage((new StringBuffer("\u83B7\u5F97 \u9B42")).append(i).toString());
        } else {
            if (!this.game.spawner.adjustPressure(i, 1, i2, false)) {
                if (flag)
                    addMessage(this.game.messages[39]);
                return false;
            }
            Utils.readField(this.game.canvas.equipDefs, i, 0, 0, as, false);
            as[0] = Utils.split(as[0], '/')[0];
            if (i2 < 0) {
                for (int i3 = 0; i3 < pendingItems.size(); i3++) {
                    short as1[] = (short[]) pendingItems.elementAt(i3);
                    if (i != as1[0] || i1 != as1[1])
                        continue;
                    pendingItems.removeElementAt(i3);
                    break;
                }
                if (flag)
                    addMessage((new StringBuffer("\u5931\u53BB ")).append(as[0]).append(" X").append(-i2).toString());
                return true;
            }
            short as1[] = new short[11];
            as1[0] = (short) i;
            as1[1] = 0;
            as1[2] = 1;
            as1[3] = (short) Utils.readField(gameData.equipDefs, i, 1, 0, null, false);
            as1[4] = 0;
            as1[5] = 0;
            as1[6] = 0;
            as1[7] = 0;
            as1[8] = 0;
            as1[9] = 0;
            as1[10] = (short) Utils.readField(gameData.equipDefs, i, 14, 0, null, false);
            pendingItems.addElement(as1);
            if (flag)
                addMessage((new StringBuffer("\u83B7\u5F97 ")).append(as[0]).append(" X").append(i2).toString());
        }
        return true;
    }

    final void addMessage(String s) {
        this.game.loadingFlag = false;
        if (messageQueue.size() > 1)
            if (this.game.messages[39].equals(messageQueue.elementAt(messageQueue.size() - 2).toString()))
                return;
        int ai[] = new int[2];
        ai[0] = Utils.screenHeight - 30 + messageQueue.size() / 2 * gameData.lineHeight;
        ai[1] = 0xffffff;
        messageQueue.addElement(s);
        messageQueue.addElement(ai);
    }

    final boolean useItem(int i) {
        int k = Utils.readField(this.game.canvas.itemDefs, i, 1, 0, null, false);
        ((Object) (gameData)).getClass();
        if (k == 9) {
            if (health[0] == health[1]) {
                DialogMenu.getInstance(this.game).showMenu("\u6EE1\u8840\u65E0\u6CD5\u4F7F\u7528\u836F\u5242", null, 2);
                return false;
            }
            int j;
            int l = (j = Utils.readField(this.game.canvas.itemDefs, i, 3, 0, null, false)) * 10;
            health[0] += l;
            if (health[0] > health[1])
                health[0] = health[1];
            this.game.redPotionUses++;
        } else {
            ((Object) (gameData)).getClass();
            if (k == 10) {
                if (stats[4] == stats[6]) {
                    DialogMenu.getInstance(this.game).showMenu("\u6EE1\u84DD\u65E0\u6CD5\u4F7F\u7528\u836F\u5242", null, 2);
                    return false;
                }
                int j;
                int l = (j = Utils.readField(this.game.canvas.itemDefs, i, 3, 0, null, false)) * 10;
                stats[4] += l;
                if (stats[4] > stats[6])
                    stats[4] = stats[6];
                this.game.bluePotionUses++;
            } else {
                ((Object) (gameData)).getClass();
                if (k == 14) {
                    Vector vector = new Vector();
                    String as[] = {
                            ""
                    };
                    for (int i1 = 0; i1 < 3; i1++) {
                        int l = Utils.readField(this.game.canvas.itemDefs, i, i1 * 3 + 2, 0, null, false);
                        int i2 = Utils.readField(this.game.canvas.itemDefs, i, i1 * 3 + 4, 0, null, false);
                        int j2 = this.game.randomInt(100);
                        if (l == 0 || j2 >= i2)
                            continue;
                        int l2 = Utils.readField(this.game.canvas.itemDefs, i, i1 * 3 + 3, 0, null, false);
                        int l3 = this.game.randomInt(3) + 1;
                        switch (l) {
                            case 1: // '\001'
                                grantReward(l2, 0, 1, false);
                                Utils.readField(this.game.canvas.equipDefs, l2, 0, 0, as, false);
                                as[0] = Utils.split(as[0], '/')[0];
                                vector.addElement((new StringBuffer("")).append(as[0]).append(" X").append(1).toString());
                                break;

                            case 2: // '\002'
                                Vector vector1 = new Vector();
                                for (int i3 = 0; i3 <= gameData.materialDefs.size() / 2 - 2; i3++) {
                                    int k3;
                                    if ((k3 = Utils.readField(gameData.materialDefs, i3, 4, 0, null, false)) / 10 == l2 / 10)
                                        if (l2 % 10 == 0)
                                            vector1.addElement((new StringBuffer()).append(i3).append("").toString());
                                        else if (k3 % 10 == l2 % 10)
                                            vector1.addElement((new StringBuffer()).append(i3).append("").toString());
                                }

                                if (vector1.size() > 0) {
                                    byte byte1 = (byte) Integer.parseInt(vector1.elementAt((byte) this.game.randomInt(vector1.size())).toString());
                                    grantReward(byte1, 5, l3, false);
                                    Utils.readField(this.game.canvas.materialDefs, byte1, 0, 0, as, false);
                                    as[0] = Utils.split(as[0], '/')[0];
                                    vector.addElement((new StringBuffer("")).append(as[0]).append(" X").append(l3).toString());
                                }
                                break;

                            case 3: // '\003'
                                grantReward(l2, 6, l3, false);
                                Utils.readField(this.game.canvas.itemDefs, l2, 0, 0, as, false);
                                as[0] = Utils.split(as[0], '/')[0];
                                vector.addElement((new StringBuffer("")).append(as[0]).append(" X").append(l3).toString());
                                break;

                            case 4: // '\004'
                                int i4 = this.game.randomInt(41) - 20;
                                grantReward(l2 + (l2 * i4) / 100, 4, 0, false);
                                vector.addElement((new StringBuffer("\u91D1\u94B1")).append(l2 + (l2 * i4) / 100).toString());
                                break;
                        }
                    }

                    if (vector.size() > 0) {
                        String s = "";
                        String s1 = "";
                        String s2 = vector.elementAt(0).toString();
                        if (vector.size() > 1)
                            s = (new StringBuffer(",")).append(vector.elementAt(1).toString()).toString();
                        if (vector.size() > 2)
                            s1 = (new StringBuffer(",")).append(vector.elementAt(2).toString()).toString();
                        DialogMenu.getInstance(this.game).showMenu((new StringBuffer("\u606D\u559C\u4F60\u83B7\u5F97\u4E86")).append(s2).append(s).append(s1).toString(), null, 2);
                    } else {
                        DialogMenu.getInstance(this.game).showMenu("\u798F\u888B\u91CC\u4EC0\u4E48\u90FD\u6CA1\uFF0C\u795D\u60A8\u597D\u8FD0", null, 2);
                    }
                    if (i == 67)
                        this.game.unlockAchievement(38, true);
                }
            }
        }
        this.game.unlockAchievement(10, true);
        this.game.unlockAchievement(11, true);
        this.game.unlockAchievement(12, true);
        this.game.unlockAchievement(13, true);
        return true;
    }

    final boolean canAfford(int i, int j, int k) {
        if (i == 0) {
            if (totalGold >= k * 100)
                return true;
        } else if (i == 1) {
            if (this.game.countItems(j, true, true) >= k)
                return true;
        } else if (i == 2) {
            if (this.game.countItems(j, false, false) >= k)
                return true;
        } else if (this.game.countItems(j + this.game.player.targetRow, false, false) >= k)
            return true;
        return false;
    }

    private boolean isSpecialSlot(int j) {
        if (j == 0)
            return false;
        return buffActive[0] == 1;
    }

    final void onStep(int i, boolean flag, int j) {
        if (flashTimer > 0)
            flashTimer--;
        for (int i1 = 0; i1 < 6; i1++)
            if (slotIndices[i1] >= 0 && skills[slotIndices[i1]][4] < skills[slotIndices[i1]][2] && skillTimers[i1] == 0)
                skills[slotIndices[i1]][4] = skills[slotIndices[i1]][2];

        if (i == 0 && j == 0) {
            this.game.dirtyFlags |= 1;
            if (flag && state[10] != 0 && state[10] != 12)
                if (SkillManager.flyMode)
                    setAction(state[9], state[11], 12, 0, true);
                else
                    setAction(state[9], state[11], 0, 0, true);
            if (state[10] == 11) {
                ready = true;
                return;
            }
        } else if (state[10] != 8 && state[10] != 5) {
            byte byte0 = -1;
            boolean flag1 = false;
            if (j != 0) {
                int j1 = j >> 16;
                int l2 = j & 0xffff;
                int l3 = j1 - this.game.viewRect[6];
                int l4 = l2 - this.game.viewRect[7];
                short aword0[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 3);
                gameData.setTouchArea(0, aword0[0] - 9, aword0[1] - 9, 18, 18, 49);
                short aword1[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 4);
                gameData.setTouchArea(1, aword1[0] - 9, aword1[1] - 9, 18, 18, 51);
                short aword2[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 5);
                gameData.setTouchArea(2, aword2[0] - 9, aword2[1] - 9, 18, 18, 55);
                short aword3[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 6);
                gameData.setTouchArea(3, aword3[0] - 9, aword3[1] - 9, 18, 18, 57);
                short aword4[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 11);
                gameData.setTouchArea(4, aword4[0] - 9, aword4[1] - 9, 18, 18, 48);
                short aword5[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 7);
                gameData.setTouchArea(5, aword5[0] - 9, aword5[1] - 9, 18, 18, 42);
                short aword6[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 8);
                gameData.setTouchArea(6, aword6[0] - 9, aword6[1] - 9, 18, 18, 35);
                gameData.setTouchArea(7, stats[0] + this.game.viewRect[6] + bounds[0], (stats[1] + this.game.viewRect[7] + bounds[1]) - 15, bounds[2] - bounds[0], (bounds[3] - bounds[1] + 15), 53);
                if ((i = gameData.hitTest(j1, l2)) == 0) {
                    byte abyte0[] = {
                            0, 0, 0, 0, 0
                    };
                    computeDirection(abyte0, l3, l4);
                    byte preferredDir = abyte0[0];
                    switch (preferredDir) {
                        case 0: // '\0'
                            i = 56;
                            break;

                        case 2: // '\002'
                            i = 50;
                            break;

                        case 3: // '\003'
                            i = 52;
                            break;

                        case 1: // '\001'
                            i = 54;
                            break;
                    }
                }
            }
            byte byte1 = 0;
            // Action keys are disabled while one of the listed screens is shown
            boolean flag2 = false;
            for (int j2 = 0; j2 < GameWorld.allowedSceneIds.length; j2++)
                if (GameWorld.allowedSceneIds[j2] == this.game.uiController.mapId
                        && (i == -5 || i == 42 || i == 48 || i == 49 || i == 51 || i == 53 || i == 55 || i == 57)) {
                    flag2 = true;
                    break;
                }
            if (flag2)
                byte1 = 1;
            switch (i) {
                case -5: // '\uFFFB'
                case 53: // '5'
                    if (byte1 == 0)
                        flag1 = true;
                    break;

                case -1: // '\uFFFF'
                case 50: // '2'
                    if (canTurn(state[10]))
                        byte0 = 2;
                    break;

                case -4: // '\uFFFC'
                case 54: // '6'
                    if (canTurn(state[10]))
                        byte0 = 1;
                    break;

                case -3: // '\uFFFD'
                case 52: // '4'
                    if (canTurn(state[10]))
                        byte0 = 3;
                    break;

                case -2: // '\uFFFE'
                case 56: // '8'
                    if (canTurn(state[10]))
                        byte0 = 0;
                    break;

                case 35: // '#'
                    this.game.minimapMode++;
                    if (this.game.minimapMode > 2)
                        this.game.minimapMode = 0;
                    this.game.updateMinimapZoom();
                    this.game.dirtyFlags |= 1;
                    gameData.clearTouchAreas();
                    gameData.clearKeys();
                    gameData.clearPointer();
                    break;

                case 42: // '*'
                    if (byte1 == 0 && slotIndices[4] >= 0)
                        if (skills[slotIndices[4]][4] >= skills[slotIndices[4]][2] && this.game.spawner.castSkill(this, skills[slotIndices[4]], state[9], 0, slotIndices[4], true)) {
                            state[44] = slotIndices[4];
                            stats[4] -= getSlotCost(slotIndices[4]);
                            skillTimers[4] = (skills[slotIndices[4]][2] - (isSpecialSlot(slotIndices[4]) ? skills[slotIndices[4]][2] / 2 : 0)) * 1000 / 50;
                            skills[slotIndices[4]][4] = 0;
                        }
                    this.game.dirtyFlags |= 1;
                    gameData.clearTouchAreas();
                    gameData.clearKeys();
                    gameData.clearPointer();
                    break;

                case 49: // '1'
                    if (byte1 == 0 && slotIndices[0] >= 0)
                        if (this.game.spawner.castSkill(this, skills[slotIndices[0]], state[9], 0, slotIndices[0], true)) {
                            state[44] = slotIndices[0];
                            stats[4] -= getSlotCost(slotIndices[0]);
                            skillTimers[0] = (skills[slotIndices[0]][2] - (isSpecialSlot(slotIndices[0]) ? skills[slotIndices[0]][2] / 2 : 0)) * 1000 / 50;
                            skills[slotIndices[0]][4] = 0;
                        }
                    this.game.dirtyFlags |= 1;
                    gameData.clearTouchAreas();
                    gameData.clearKeys();
                    gameData.clearPointer();
                    break;

                case 51: // '3'
                    if (byte1 == 0 && slotIndices[1] >= 0)
                        if (this.game.spawner.castSkill(this, skills[slotIndices[1]], state[9], 0, slotIndices[1], true)) {
                            state[44] = slotIndices[1];
                            stats[4] -= getSlotCost(slotIndices[1]);
                            skillTimers[1] = (skills[slotIndices[1]][2] - (isSpecialSlot(slotIndices[1]) ? skills[slotIndices[1]][2] / 2 : 0)) * 1000 / 50;
                            skills[slotIndices[1]][4] = 0;
                        }
                    this.game.dirtyFlags |= 1;
                    gameData.clearTouchAreas();
                    gameData.clearKeys();
                    gameData.clearPointer();
                    break;

                case 55: // '7'
                    if (byte1 == 0 && slotIndices[2] >= 0)
                        if (this.game.spawner.castSkill(this, skills[slotIndices[2]], state[9], 0, slotIndices[2], true)) {
                            state[44] = slotIndices[2];
                            stats[4] -= getSlotCost(slotIndices[2]);
                            skillTimers[2] = (skills[slotIndices[2]][2] - (isSpecialSlot(slotIndices[2]) ? skills[slotIndices[2]][2] / 2 : 0)) * 1000 / 50;
                            skills[slotIndices[2]][4] = 0;
                        }
                    this.game.dirtyFlags |= 1;
                    gameData.clearTouchAreas();
                    gameData.clearKeys();
                    gameData.clearPointer();
                    break;

                case 57: // '9'
                    if (byte1 == 0 && slotIndices[3] >= 0)
                        if (this.game.spawner.castSkill(this, skills[slotIndices[3]], state[9], 0, slotIndices[3], true)) {
                            state[44] = slotIndices[3];
                            stats[4] -= getSlotCost(slotIndices[3]);
                            skillTimers[3] = (skills[slotIndices[3]][2] - (isSpecialSlot(slotIndices[3]) ? skills[slotIndices[3]][2] / 2 : 0)) * 1000 / 50;
                            skills[slotIndices[3]][4] = 0;
                        }
                    this.game.dirtyFlags |= 1;
                    gameData.clearTouchAreas();
                    gameData.clearKeys();
                    gameData.clearPointer();
                    break;

                case 48: // '0'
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
            if (flag1) {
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
                        if (state[6] > animations[state[7]].length - 4) {
                            if (turnPending) {
                                state[12]++;
                                turnPending = false;
                            }
                            if (state[12] > 3)
                                state[12] = 0;
                        }
                        break;
                }
                this.game.dirtyFlags |= 1;
            }
            if (byte0 >= 0) {
                ready = false;
                if (state[10] == 90 || state[10] == 92) {
                    state[22] = 5;
                    if (state[10] == 92)
                        setAction(byte0, byte0, state[10], animationTable[this.game.damageFlash][6][1], animationTable[this.game.damageFlash][1][this.game.staticCount - 1] == 0);
                    else
                        setAction(byte0, byte0, state[10], animationTable[this.game.damageFlash][0][1], animationTable[this.game.damageFlash][1][this.game.staticCount - 1] == 0);
                    this.game.dirtyFlags |= 1;
                } else if (state[9] != byte0)
                    setAction(byte0, byte0, state[10], 0, true);
                else if (state[10] != 1 && state[10] != 11) {
                    if (SkillManager.flyMode)
                        setAction(byte0, byte0, 11, 0, true);
                    else
                        setAction(byte0, byte0, 1, 0, true);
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

    final boolean canAct(int i, byte byte0) {
        byte byte1 = (byte) (state[22] << 1);
        if (ready) {
            byte1 = 0;
            setAction(state[9], state[11], 12, 0, true);
            ready = false;
        }
        short aword[] = this.game.offsetPosition(stats[0], stats[1], byte1, state[9]);
        short s1 = aword[0];
        short s2 = aword[1];
        Unit npc;
        if ((npc = this.game.findTarget(s1, s2, this, true, null, 3)) != null)
            if (npc != this) {
                if (i == 1) {
                    if (npc.animations == null)
                        return true;
                    if (npc.hasSkill(4)) {
                        ScriptEvent effectParticle = new ScriptEvent(npc.state[8], 4, this.game.accessSceneState(-1, npc.state[8], 0, false), npc);
                        this.game.effects.addElement(effectParticle);
                        this.game.canvas.screenState = 4;
                        this.game.accessPackedCounter(0, 18, true);
                        return true;
                    }
                }
                if (npc.animations == null)
                    npc = null;
            }
        if ((byte0 == 90 || byte0 == 92) && (loadAnimation(state[7], state[6], 1) >> 1 & 1) == 1) {
            short aword0[] = new short[4];
            aword0[0] = (short) (hitBoxes[0] + stats[0]);
            aword0[1] = (short) (hitBoxes[1] + stats[1]);
            aword0[2] = (short) (hitBoxes[2] + stats[0]);
            aword0[3] = (short) (hitBoxes[3] + stats[1]);
            int k;
            if ((k = state[75] * speed) < 2 || tick % k == 0)
                attackTargets(aword0, this.game.damageFlash);
        }
        if (npc == null) {
            stats[0] = s1;
            stats[1] = s2;
            short aword1[] = this.game.screenToGrid(stats[0], stats[1], null, true);
            state[0] = (byte) aword1[0];
            state[1] = (byte) aword1[1];
            this.game.dirtyFlags |= 2;
        }
        return false;
    }

    private void drawText(Graphics g, int i, int j, String s) {
        this.game.canvas.drawImageText(g, i, j, s, false, null, 10, 10);
    }

    final void drawHud(Graphics g) {
        if (animations == null || hideHud)
            return;
        short aword0[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 2);
        int j = (134 * timerProgress[0]) / timerProgress[1];
        short aword2[] = {
                aword0[0], aword0[1], (short) (j + aword0[0]), (short) (aword0[1] + 9)
        };
        gameData.drawSprite(g, gameData.iconSheet, aword0[0], aword0[1], 1, 2, aword2);
        short aword3[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 0);
        int j2 = 28 - (28 * health[0]) / health[1];
        short aword5[] = {
                aword3[0], (short) (aword3[1] + j2), (short) (aword3[0] + 29), (short) (aword3[1] + 28)
        };
        gameData.drawSprite(g, gameData.iconSheet, aword3[0], aword3[1], 1, 0, aword5);
        short aword6[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 1);
        int j3 = 28 - (28 * stats[4]) / stats[6];
        short aword8[] = {
                aword6[0], (short) (aword6[1] + j3), (short) (aword6[0] + 29), (short) (aword6[1] + 28)
        };
        gameData.drawSprite(g, gameData.iconSheet, aword6[0], aword6[1], 1, 1, aword8);
        gameData.drawSprite(g, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, -1, null);
        short aword9[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 12);
        if (this.game.player.stats[25] < 10)
            drawText(g, aword9[0] + 5, aword9[1], (new StringBuffer("")).append(this.game.player.stats[25]).toString());
        else if (this.game.player.stats[25] < 100)
            drawText(g, aword9[0] + 5, aword9[1], (new StringBuffer("")).append(this.game.player.stats[25]).toString());
        else
            drawText(g, aword9[0] + 5, aword9[1], (new StringBuffer("")).append(this.game.player.stats[25]).toString());
        g.setColor(0x1BE200);
        if (this.game.bossStarted) {
            int k1;
            if (((k1 = this.game.skillCooldown / 1200)) < 10)
                this.game.canvas.drawImageText(g, (Utils.screenWidth - 88), 20, (new StringBuffer("0")).append(k1).toString(), false, null, 7, 19);
            else
                this.game.canvas.drawImageText(g, (Utils.screenWidth - 88), 20, (new StringBuffer("")).append(k1).toString(), false, null, 7, 19);
            this.game.canvas.drawImageText(g, (Utils.screenWidth - 49), 20, ":", false, null, 7, 19);
            int l4;
            if (((l4 = (this.game.skillCooldown % 1200) / 20)) < 10)
                this.game.canvas.drawImageText(g, ((Utils.screenWidth - 75) + 35), 20, (new StringBuffer("0")).append(l4).toString(), false, null, 7, 19);
            else
                this.game.canvas.drawImageText(g, ((Utils.screenWidth - 75) + 35), 20, (new StringBuffer("")).append(l4).toString(), false, null, 7, 19);
        }
        int l1 = Utils.font.getHeight();
        int i2 = Utils.screenWidth - 66;
        if (flashTimer > 0) {
            g.setFont(Utils.font);
            Utils.drawText(hudText, i2 + 63, 48, g, 0xffffff, 0, 24);
        }
        if (reviveCost > 0) {
            this.game.canvas.drawImageText(g, Utils.screenWidth - 50, l1 + 60, "@", false, null, 7, 13);
            if (reviveCost < 10)
                this.game.canvas.drawImageText(g, (Utils.screenWidth - 50) - 25, l1 + 60, (new StringBuffer("")).append(reviveCost).toString(), false, null, 12, 25);
            else if (reviveCost < 100)
                this.game.canvas.drawImageText(g, (Utils.screenWidth - 50) - 50, l1 + 60, (new StringBuffer("")).append(reviveCost).toString(), false, null, 12, 25);
            else if (reviveCost < 1000)
                this.game.canvas.drawImageText(g, (Utils.screenWidth - 50) - 75, l1 + 60, (new StringBuffer("")).append(reviveCost).toString(), false, null, 12, 25);
            else
                this.game.canvas.drawImageText(g, (Utils.screenWidth - 50) - 100, l1 + 60, (new StringBuffer("")).append(reviveCost).toString(), false, null, 12, 25);
        }
        for (int i3 = 0; i3 < 2; i3++) {
            short aword10[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, i3 + 9);
            gameData.drawSprite(g, gameData.iconSheet, aword10[0] - 6, aword10[1] - 6, 9, i3 + 8, null);
            short total = 0;
            for (int k = 0; k < 6; k++)
                total += inventory[i3 * 6 + k][2];

            if (total > 99)
                this.game.canvas.drawImageText(g, aword10[0] - 4, aword10[1] + 2, (new StringBuffer("")).append(total).toString(), false, null, 6, 4);
            else if (total > 9)
                this.game.canvas.drawImageText(g, aword10[0], aword10[1] + 2, (new StringBuffer("")).append(total).toString(), false, null, 6, 4);
            else
                this.game.canvas.drawImageText(g, aword10[0] + 4, aword10[1] + 2, (new StringBuffer("")).append(total).toString(), false, null, 6, 4);
        }

        int i4 = 0;
        for (int j4 = 0; j4 < 6; j4++) {
            short aword11[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, j4 + 3);
            if (slotIndices[j4] >= 0) {
                this.game.canvas.drawSprite(g, this.game.canvas.iconSheet, aword11[0], aword11[1], 8, slotIndices[j4], null);
                if (stats[4] < getSlotCost(slotIndices[j4]))
                    this.game.canvas.drawSprite(g, this.game.canvas.iconSheet, aword11[0], aword11[1], 8, 22, null);
                if (skills[slotIndices[j4]][4] < skills[slotIndices[j4]][2]) {
                    int k3 = (skillTimers[j4] * 50 * 360) / ((skills[slotIndices[j4]][2] - (isSpecialSlot(slotIndices[j4]) ? skills[slotIndices[j4]][2] / 2 : 0)) * 1000);
                    g.setClip(aword11[0] - 8, aword11[1] - 8, 17, 17);
                    g.setColor(0x1E1E1E);
                    g.fillArc((aword11[0] - 9) - 1 - 4, (aword11[1] - 11) - 1 - 4, 30, 30, 95, k3);
                }
            }
            gameData.drawSprite(g, gameData.iconSheet, aword11[0] - 7, aword11[1] - 11, 6, j4 < 2 ? j4 * 2 + 1 : j4 < 4 ? 2 * (j4 + 1) + 1 : j4 + 10, null);
        }

        short aword12[] = gameData.layoutRect(null, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, 0, 11);
        gameData.drawSprite(g, gameData.iconSheet, aword12[0] - 7, aword12[1] - 11, 6, 0, null);
        if (!this.game.loadingFlag) {
            for (int l5 = 0; l5 < messageQueue.size() / 2; l5++) {
                if (l5 == 0)
                    gameData.drawSprite(g, gameData.iconSheet, Utils.screenWidth / 2, Utils.screenHeight - 30, 1, 3, null);
                if (l5 > 0)
                    break;
                int ai1[];
                if ((ai1 = (int[]) messageQueue.elementAt(1))[0] <= Utils.screenHeight - 30)
                    Utils.drawText(messageQueue.elementAt(0).toString(), Utils.screenWidth / 2, (Utils.screenHeight - 30) + (30 - Utils.font.getHeight()) / 2, g, 0xffffff, 0, 17);
            }

        }
        g.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
    }

    final void autoPickItem() {
        Vector vector = new Vector();
        for (int i = 0; i <= gameData.materialDefs.size() / 2 - 2; i++) {
            int l;
            if ((l = Utils.readField(gameData.materialDefs, i, 4, 0, null, false)) / 10 == lastPickId / 10)
                if (lastPickId % 10 == 0)
                    vector.addElement((new StringBuffer()).append(i).append("").toString());
                else if (l % 10 == lastPickId % 10)
                    vector.addElement((new StringBuffer()).append(i).append("").toString());
        }

        if (vector.size() > 0)
            grantReward((byte) Integer.parseInt(vector.elementAt((byte) this.game.randomInt(vector.size())).toString()), 5, this.game.player.weaponType, true);
    }

    private void advanceTo(int i, int j) {
        for (int k = 0; k < 5; k++)
            if (this.game.questStates[k + 11][0] == 1 && i == this.game.questStates[k + 11][2]) {
                this.game.questStates[k + 11][4] += j;
                if (this.game.questStates[k + 11][4] >= this.game.questStates[k + 11][3]) {
                    this.game.questStates[k + 11][0] = 2;
                    if (this.game.hintId == 0)
                        this.game.hintId = 9;
                }
                break;
            }

    }

    final short getSlotCost(int j) {
        short tmp = (short) Utils.readField(this.game.canvas.skillDefs, j, 3, 0, null, false);
        return (short) (tmp + (5 * (skills[j][1] - 1) - ((5 * (skills[j][1] - 1)) * skills[10][1] * 5) / 100));
    }
}
