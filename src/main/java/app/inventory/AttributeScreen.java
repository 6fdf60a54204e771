package app.inventory;

import javax.microedition.lcdui.Graphics;

public final class AttributeScreen extends InventoryMenu {

    private short scrollOffset;
    private short scrollTimer;
    private String[] descriptions;
    private String[] descLines = {""};

    /**
     * 角色属性画面
     */
    public AttributeScreen(GameWorld gw) {
        super(gw);
        this.canvas = gw.canvas;
        this.descriptions = Utils.split(this.canvas.texts[17], '\n');
        short[] descEnd = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 30);
        short[] descStart = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 29);
        this.descLines = Utils.wrapText(this.descriptions[this.selectedCol], descEnd[0] - descStart[0] - 20, false, 0, true);
    }

    final void paint(Graphics graphics) {
        this.drawBackground(graphics, (short) InventoryMenu.selection, 0);
        short[] area = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 2);
        short x = area[0];
        short y = area[1];
        short[] pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 3);
        this.canvas.drawPanel((Graphics) graphics, (short) x, (short) y, (int) (Utils.screenWidth - (x << 1)), pos[1] - y, (int) 16771517, 12, 12, (int) -1, 5, 0, false);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 4);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 0, null);
        this.drawText(graphics, pos[0] + 58, pos[1] + 2, new StringBuffer().append("").append(this.world.player.stats[25]).toString(), 6, 5);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 5);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 2, null);
        this.drawText(graphics, pos[0] + 28, pos[1] + 2, new StringBuffer().append("").append(this.world.player.health[0]).append("/").append(this.world.player.health[1]).toString(), 6, 5);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 6);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 3, null);
        this.drawText(graphics, pos[0] + 28, pos[1] + 2, new StringBuffer().append("").append(this.world.player.stats[4]).append("/").append(this.world.player.stats[6]).toString(), 6, 5);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 7);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 1, null);
        this.drawText(graphics, pos[0] + 58, pos[1] + 2, new StringBuffer().append("").append(this.world.player.timerProgress[0] * 100 / this.world.player.timerProgress[1]).append("%").toString(), 6, 5);

        int value;
        for (value = 0; value < 12; ++value) {
            pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 17 + value);
            this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 12, null);
        }

        for (value = 0; value < 4; ++value) {
            pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 13 + value);
            if (this.world.player.killCount > 0) {
                this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 13, null);
            } else {
                this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 14, null);
            }
        }

        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 13 + this.selectedCol);
        x = pos[0];
        y = pos[1];
        x += 5;
        y += 5;
        if (x != -1 && y != -1 && InventoryMenu.menuMode == 1) {
            value = this.world.counters[0] / 2 % 3 + 1; // 光标动画
            this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) x + value, (int) y + value, (int) 5, (int) 2, null);
        }

        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 8);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 4, null);
        this.drawText(graphics, pos[0] + 25, pos[1], new StringBuffer().append("").append(this.world.player.stats[7]).toString(), 10, 9);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 9);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 5, null);
        this.drawText(graphics, pos[0] + 25, pos[1], new StringBuffer().append("").append(this.world.player.stats[8]).toString(), 10, 9);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 10);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 6, null);
        this.drawText(graphics, pos[0] + 25, pos[1], new StringBuffer().append("").append(this.world.player.stats[9]).toString(), 10, 9);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 11);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 7, null);
        this.drawText(graphics, pos[0] + 25, pos[1], new StringBuffer().append("").append(this.world.player.stats[24]).toString(), 10, 9);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 17);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 8, null);
        this.drawText(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.world.player.stats[23] + (this.world.player.stats[7] << 1) + this.world.player.skills[5][1] * 10).toString(), 6, 5);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 18);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 9, null);
        this.drawText(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.world.player.stats[12] + this.world.player.stats[8] + this.world.player.stats[9] + this.world.player.skills[0][1] * 3).toString(), 6, 5);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 19);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 2, null);
        this.drawText(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.world.player.health[1]).toString(), 6, 5);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 20);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 3, null);
        this.drawText(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.world.player.stats[6]).toString(), 6, 5);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 21);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 10, null);

        value = 0;
        if (this.world.player.equipSlots[0][4] > 0 && Utils.tableValue(this.canvas.equipTable, this.world.player.equipSlots[0][4] + this.world.player.armorOffset - 1, 6, 0, (short[]) null, false) > 0) {
            value = Utils.tableValue(this.canvas.equipTable, this.world.player.equipSlots[0][4] + this.world.player.armorOffset - 1, 6, 0, (short[]) null, false);
        }

        this.drawText(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.world.player.kind + this.world.player.stats[8] / 28 + this.world.player.stats[24]
                / 14 + this.world.player.timers[0] + this.world.player.skills[1][1] * 3 + value).append("%").toString(), 6, 5);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 22);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 16, null);
        this.drawText(graphics, pos[0] + 25, pos[1] + 2, "85%", 6, 5);

        value = 0;
        if (this.world.player.equipSlots[0][4] > 0 && Utils.tableValue(this.canvas.equipTable, this.world.player.equipSlots[0][4] + this.world.player.armorOffset - 1, 9, 0, (short[]) null, false) > 0) {
            value = Utils.tableValue(this.canvas.equipTable, this.world.player.equipSlots[0][4] + this.world.player.armorOffset - 1, 9, 0, (short[]) null, false);
        }

        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 23);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 11, null);
        this.drawText(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.world.player.timers[1] + value + this.world.player.stats[8] / 28 + this.world.player.skills[3][1]).append("%").toString(), 6, 5);
        value = 0;
        if (this.world.player.equipSlots[0][4] > 0 && Utils.tableValue(this.canvas.equipTable, this.world.player.equipSlots[0][4] + this.world.player.armorOffset - 1, 8, 0, (short[]) null, false) > 0) {
            value = Utils.tableValue(this.canvas.equipTable, this.world.player.equipSlots[0][4] + this.world.player.armorOffset - 1, 8, 0, (short[]) null, false);
        }

        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 24);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 24, null);
        this.drawText(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.world.player.timers[5] + this.world.player.skills[18][1] * 5 + value).append("%").toString(), 6, 5);
        value = 0;
        if (this.world.player.equipSlots[0][4] > 0 && Utils.tableValue(this.canvas.equipTable, this.world.player.equipSlots[0][4] + this.world.player.armorOffset - 1, 7, 0, (short[]) null, false) > 0) {
            value = Utils.tableValue(this.canvas.equipTable, this.world.player.equipSlots[0][4] + this.world.player.armorOffset - 1, 7, 0, (short[]) null, false);
        }

        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 25);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 15, null);
        this.drawText(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.world.player.timers[4] + (this.world.player.skills[13][1] << 1) + value).append("%").toString(), 6, 5);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 26);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 17, null);
        this.drawText(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.world.player.timers[2] + this.world.player.skills[8][1]).append("%").toString(), 6, 5);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 27);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 18, null);

        value = 0;
        if (this.world.player.equipSlots[0][4] > 0 && Utils.tableValue(this.canvas.equipTable, this.world.player.equipSlots[0][4] + this.world.player.armorOffset - 1, 5, 0, (short[]) null, false) > 0) {
            value = Utils.tableValue(this.canvas.equipTable, this.world.player.equipSlots[0][4] + this.world.player.armorOffset - 1, 5, 0, (short[]) null, false);
        }

        this.drawText(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.world.player.timers[3] + value).append("%").toString(), 6, 5);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 28);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 29, null);
        this.drawText(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.world.player.timers[6] + this.world.player.skills[20][1] * 5).append("%").toString(), 6, 5);
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 12);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 19, null);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 20, null);
        this.drawText(graphics, pos[0] + 50, pos[1], new StringBuffer().append("").append(this.world.player.killCount).toString(), 10, 9);
        if (InventoryMenu.menuMode == 1) {
            pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 31);
            this.canvas.drawSprite((Graphics) graphics, this.canvas.iconSprite, (int) pos[0], (int) pos[1], (int) 16, (int) 23, null);
        }

        area = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 29);
        x = area[0];
        y = area[1];
        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 30);
        this.canvas.drawSprite((Graphics) graphics, this.canvas.panelSprite, Utils.screenWidth / 2, (int) y, (int) 17, -1, null);
        graphics.setClip(x + 2, y + 2, pos[0] - x - 4, pos[1] - y - 2);
        if (InventoryMenu.menuMode == 1) {
            if (this.focusSlot != this.selectedCol) {
                this.focusSlot = this.selectedCol;
                this.descLines = Utils.wrapText(this.descriptions[this.selectedCol], pos[0] - x - 20, false, 0, true);
            }

            int visibleHeight = pos[1] - y;
            int textSpace = visibleHeight - (this.canvas.lineHeight << 1);
            int lineY = 10 + textSpace / 2;

            for (int line = 0; line < visibleHeight && line < this.descLines.length; ++line) {
                Utils.drawString(this.descLines[line], Utils.screenWidth / 2 - (pos[0] - x) / 2 + 5 + 1, y + lineY - this.scrollOffset, graphics, 16777215, 0, 20);
                lineY += this.canvas.lineHeight;
            }

            // 描述文字多于一行时自动上下滚动
            if (this.descLines.length > 1 && this.failCount == 0) {
                ++this.scrollTimer;
                if (this.scrollTimer > this.canvas.lineHeight) {
                    if (this.scrollTimer <= this.canvas.lineHeight << 1) {
                        ++this.scrollOffset;
                    } else {
                        this.scrollTimer = 0;
                    }
                }

                if (this.scrollOffset > (this.descLines.length - 1) * this.canvas.lineHeight) {
                    this.scrollTimer = 0;
                    this.scrollOffset = 0;
                }
            }
        }

        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 1);
        this.drawSoftKey(graphics, (short) (Utils.screenWidth - pos[0]), (short) pos[1], 3);
        this.world.dirtyFlags = 0;
    }

    final void handleInput(int key, int pointer) {
        if (!this.world.player.pointerLocked) {
            this.canvas.resetPointer();
            if (pointer != 0) {
                // 触摸坐标：高16位为x，低16位为y
                int pointerX = pointer >> 16;
                int pointerY = pointer & 0xffff;
                this.canvas.clearTouchAreas();
                this.canvas.addTouchArea(0, 33, 250, 20, 20, -6);
                this.canvas.addTouchArea(1, 187, 250, 20, 20, -7);
                key = this.canvas.hitTest(pointerX, pointerY);
                if (InventoryMenu.menuMode == 0) {
                    this.canvas.addTouchArea(2, 32, 70, 176, 185, -6);
                    key = this.canvas.hitTest(pointerX, pointerY);
                    this.handleTabPointer(pointerX, pointerY, InventoryMenu.selection);
                } else {
                    int hitFound = 0;
                    short[] pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 13);
                    int hit;
                    if ((hit = Utils.gridHitTest(pointerX, pointerY, 4, 1, pos[0], pos[1] - 5, 10, 14, 0, 0)) != -1) {
                        if (hit == this.selectedCol) {
                            key = 53;
                        }

                        this.selectedCol = (short) hit;
                        hitFound = 1;
                    }

                    if (hitFound == 0) {
                        pos = this.canvas.layoutPoint((short[]) null, this.canvas.layout, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 31);
                        this.canvas.addTouchArea(2, pos[0] - 15, pos[1] - 10, 30, 20, 48);
                        key = this.canvas.hitTest(pointerX, pointerY);
                    }
                }
            }
        }

        switch (key) {
            case -7:
                // 右软键/退出
                if (InventoryMenu.menuMode == 1) {
                    this.scrollOffset = 0;
                    this.scrollTimer = 0;
                    InventoryMenu.menuMode = 0;
                    this.selectedCol = 0;
                    this.canvas.clearKeys();
                    this.canvas.clearTouchAreas();
                } else {
                    this.scrollOffset = 0;
                    this.scrollTimer = 0;
                    this.world.hideHud = false;
                    this.close();
                    return;
                }
                break;
            case -6:
            case -5:
            case 53:
                // OK
                if (InventoryMenu.menuMode == 0) {
                    this.scrollOffset = 0;
                    this.scrollTimer = 0;
                    InventoryMenu.menuMode = 1;
                } else if (this.world.player.killCount > 0) {
                    switch (this.selectedCol) {
                        case 0:
                            ++this.world.player.stats[7];
                            ++this.world.player.rewardSlots[0];
                            --this.world.player.killCount;
                            break;
                        case 1:
                            ++this.world.player.stats[8];
                            ++this.world.player.rewardSlots[1];
                            --this.world.player.killCount;
                            break;
                        case 2:
                            ++this.world.player.stats[9];
                            ++this.world.player.rewardSlots[2];
                            this.world.player.health[1] += 5;
                            --this.world.player.killCount;
                            break;
                        case 3:
                            ++this.world.player.stats[24];
                            ++this.world.player.rewardSlots[3];
                            this.world.player.stats[6] += 5;
                            --this.world.player.killCount;
                    }

                    this.checkMilestones();
                } else DialogMenu.getInstance(this.world).show("属性点不足，升级后可获得！", null, 2);
                this.canvas.clearKeys();
                this.canvas.clearTouchAreas();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                if (InventoryMenu.menuMode == 0) {
                    // 方向键
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        this.switchTab(key, InventoryMenu.selection);
                    }
                    if (key == -2 || key == 56) {
                        this.scrollOffset = 0;
                        this.scrollTimer = 0;
                        InventoryMenu.menuMode = 1;
                    }
                } else {
                    this.scrollOffset = 0;
                    this.scrollTimer = 0;
                    this.selectedCol = (byte) Utils.moveSelection((int) this.selectedCol, 4, key, 2);
                }
                this.canvas.clearKeys();
                this.canvas.clearTouchAreas();
                break;
            case 48:
                // 0重置
                if (InventoryMenu.menuMode != 0 && DialogMenu.getInstance(this.world).confirm("是否花费10000金重置属性点数？", 0)) {
                    if (BattleScreen.totalGold >= 10000) {
                        BattleScreen.totalGold -= 10000;
                        this.world.coinCount += 10000;
                        this.world.unlockAchievement(3, true);
                        this.world.unlockAchievement(4, true);
                        int refunded = 0;

                        int index;
                        for (index = 0; index < this.world.player.rewardSlots.length; ++index) {
                            switch (index) {
                                case 0:
                                    this.world.player.stats[7] -= this.world.player.rewardSlots[index];
                                    break;
                                case 1:
                                    this.world.player.stats[8] -= this.world.player.rewardSlots[index];
                                    break;
                                case 2:
                                    this.world.player.stats[9] -= this.world.player.rewardSlots[index];
                                    this.world.player.health[1] -= 5 * this.world.player.rewardSlots[index];
                                    break;
                                case 3:
                                    this.world.player.stats[24] -= this.world.player.rewardSlots[index];
                                    this.world.player.stats[6] -= 5 * this.world.player.rewardSlots[index];
                            }

                            refunded += this.world.player.rewardSlots[index];
                        }

                        this.world.player.killCount += refunded;

                        for (index = 0; index < this.world.player.rewardSlots.length; ++index) {
                            this.world.player.rewardSlots[index] = 0;
                        }

                        DialogMenu.getInstance(this.world).show("属性点已全部归还，请重新分配属性", null, 2);
                    } else {
                        DialogMenu.getInstance(this.world).show("金钱不足", null, 2);
                    }
                }

                this.canvas.clearKeys();
                this.canvas.clearTouchAreas();
        }

        InventoryMenu.selection = 0;
        this.world.dirtyFlags |= 1;
    }
}
