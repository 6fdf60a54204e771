/*
 * Renders and drives the equipment page of the inventory menu. The page has a strip of nine
 * equipment slots, a paged 6-by-3 grid of bag entries for the chosen slot, and twelve stat rows
 * that colour any pending change. It also has a self-scrolling description box and popups for item
 * actions, full details, sockets, enchanting and refining. paint reads the shared InventoryMenu
 * statics (menuMode, subMode, selection) and this screen's cursor fields, and handleInput turns
 * key codes and packed touch positions into changes to those same fields. failCount picks the open
 * popup: 0 none, 1 action list, 2 details, 3 sockets, 4 enchant slot, 5 to 7 the gem, enchant and
 * refine-stone pickers. Every action that changes gear calls loadItems(2, pageIndex) before the
 * next paint reads listItems.
 */
package app.inventory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Extends InventoryMenu and overrides paint and handleInput; the grid cursor (pageCount,
 * pageIndex), the preview deltas, the popup state and the item arrays used here are inherited
 * fields, not declared in this class.
 */
public final class EquipScreen extends InventoryMenu {
    /**
     * Pixel offset subtracted from each description line's y in the hint box; paint raises it
     * while auto-scrolling and resets it to 0 after the last line passes, and handleInput zeroes
     * it whenever the focus moves.
     */
    private short scrollOffset;
    /**
     * Frame counter for the auto-scroll: paint increments it once per frame, scrollOffset only
     * moves while it lies between lineHeight + 1 and 2 * lineHeight, and it returns to 0 after
     * that, so the text pauses and then glides by one line.
     */
    private short scrollDelay;
    /**
     * Wrapped lines of the current description. The hint box rebuilds it only when focusSlot
     * changes, while the details popup (failCount 2) rebuilds it every frame; its length also
     * bounds scrolling in both.
     */
    private String[] descLines;
    /**
     * First visible line of the details popup, or first visible row of the gem, enchant and
     * refine-stone pickers; each way into those popups resets it to 0.
     */
    private int listScroll;
    /**
     * Success thresholds out of 10000, indexed by the item's refine level before the attempt:
     * refineItem succeeds when randomInt(10000) is below the entry, so level 0 uses 10000 and
     * level 3 uses 5000. The nine entries cover levels 0 to 8; the refine action refuses level 9
     * before this table is read.
     */
    private short[] enhanceRates;

    /**
     * Sets the grid to 6 columns by 3 rows of 16-pixel cells and starts with exactly one page of
     * cells, before any list has been loaded.
     */
    public EquipScreen(GameWorld game) {
        super(game);
        this.scrollOffset = 0;
        this.scrollDelay = 0;
        // A one-element array rather than an empty one, so the length checks in paint and
        // handleInput work before the first wrap.
        this.descLines = new String[]{""};
        this.enhanceRates = new short[]{10000, 8500, 7500, 5000, 3000, 1500, 300, 100, 1};
        // view refers to game.canvas, the same object later reached as this.game.canvas, so both
        // names appear below for one canvas.
        this.view = game.canvas;
        // gridDims[2] is the cell pitch in pixels, used both for drawing the grid and as the cell
        // size passed to hitGrid.
        this.gridDims[2] = 16;
        this.gridDims[1] = 3;
        this.gridDims[0] = 6;
        // 6 * 3 = 18 cells, one full page; handleInput replaces this with getPaddedCount(0) after
        // loading a slot list, and the back key restores 18.
        this.cellCount = (short) (this.gridDims[0] * this.gridDims[1]);
    }

    /**
     * Draws one frame in layers: stat panel, slot strip, item grid and scrollbar, title and
     * description box, then the popup selected by failCount, then the side buttons. Most positions
     * come from layoutRect entries of layoutSheet for the current selection, centred on the
     * screen. Besides drawing, it calls computeStats for a newly focused grid cell, clamps two
     * player values, advances the description auto-scroll and clears game.dirtyFlags at the end.
     */
    @Override
    final void paint(Graphics g) {
        int hx;
        int hy;
        // The background goes first because every later sprite is drawn over it.
        drawBackground(g, InventoryMenu.selection, 0);
        // -1 means no highlight position has been found; the slot loop or the grid loop fills hx
        // and hy with the focused cell, and a pulse is drawn only when both were set.
        hx = -1;
        hy = -1;
        int pos = 0;
        // Layout entries 22 to 33 are the twelve stat rows read below; the same iconSheet sprite
        // is drawn at each of them first, so each row's icon and value sit on top of it.
        while (pos < 12) {
            short[] frame = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, pos + 22);
            this.view.drawSprite(g, this.view.iconSheet, frame[0], frame[1], 16, 12, null);
            pos++;
        }
        short[] anchor;
        short ax;
        short ay;
        // Entry 17 anchors the character preview: a frame sprite from layoutSheet, then the
        // player's first animation with cameraBounds passed; counters[0] / 2 makes the value it
        // receives advance once every two ticks.
        anchor = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 17);
        ax = anchor[0];
        ay = anchor[1];
        this.view.drawSprite(g, this.view.layoutSheet, ax, ay, 18, 3, null);
        this.view.drawSprite(g, this.game.player.animations[0], ax, ay, this.game.counters[0] / 2, -1, this.game.cameraBounds);
        // hoverSlot remembers the grid cell whose stat preview was last computed, so computeStats
        // runs once per newly focused cell rather than every frame. handleInput zeroes the preview
        // deltas and sets hoverSlot to -1 on input, so the next paint calls computeStats again for
        // the focused cell.
        if (InventoryMenu.subMode == 1 && this.hoverSlot != this.pageCount) {
            this.hoverSlot = this.pageCount;
            if (this.listItems != null && this.pageCount < this.listItems.length) {
                // Only bag entries whose kind ([3]) is below 9 get a preview; computeStats is
                // skipped for every other kind.
                if (this.listItems[this.pageCount][3] < 9) {
                    computeStats(this.listItems[this.pageCount]);
                }
            }
        }
        // Each of the twelve stat rows follows one pattern: icon at the layout point, value 25
        // pixels right and 2 down. A positive delta draws base + delta with a trailing "@" in
        // style 17, a negative one the same sum in style 18, and a zero delta the plain base value
        // in style 6.
        short[] statRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 22);
        short col = statRect[0];
        short row = statRect[1];
        this.view.drawSprite(g, this.view.iconSheet, col, row, 16, 8, null);
        if (this.hpDiff > 0) {
            // Worked case: stats[23] = 40, stats[7] = 5 and skills[5][1] = 2 give 40 + (5 << 1) +
            // 2 * 10 = 70; with hpDiff = 6 the row reads "76@".
            this.game.canvas.drawImageText(g, col + 25, row + 2, "" + (this.game.player.stats[23] + (this.game.player.stats[7] << 1) + this.game.player.skills[5][1] * 10 + this.hpDiff) + "@", false, null, 17, 5);
        } else if (this.hpDiff < 0) {
            this.game.canvas.drawImageText(g, col + 25, row + 2, "" + (this.game.player.stats[23] + (this.game.player.stats[7] << 1) + this.game.player.skills[5][1] * 10 + this.hpDiff) + "@", false, null, 18, 5);
        } else {
            this.game.canvas.drawImageText(g, col + 25, row + 2, "" + (this.game.player.stats[23] + (this.game.player.stats[7] << 1) + this.game.player.skills[5][1] * 10), false, null, 6, 5);
        }
        // Second row: stats[12] + stats[8] + stats[9] + skills[0][1] * 3, plus mpDiff while
        // previewing.
        short[] atkRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 23);
        short col2 = atkRect[0];
        short row2 = atkRect[1];
        this.view.drawSprite(g, this.view.iconSheet, col2, row2, 16, 9, null);
        if (this.mpDiff > 0) {
            this.game.canvas.drawImageText(g, col2 + 25, row2 + 2, "" + (this.game.player.stats[12] + this.game.player.stats[8] + this.game.player.stats[9] + this.game.player.skills[0][1] * 3 + this.mpDiff) + "@", false, null, 17, 5);
        } else if (this.mpDiff < 0) {
            this.game.canvas.drawImageText(g, col2 + 25, row2 + 2, "" + (this.game.player.stats[12] + this.game.player.stats[8] + this.game.player.stats[9] + this.game.player.skills[0][1] * 3 + this.mpDiff) + "@", false, null, 18, 5);
        } else {
            this.game.canvas.drawImageText(g, col2 + 25, row2 + 2, "" + (this.game.player.stats[12] + this.game.player.stats[8] + this.game.player.stats[9] + this.game.player.skills[0][1] * 3), false, null, 6, 5);
        }
        short[] mpRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 24);
        short col3 = mpRect[0];
        short row3 = mpRect[1];
        this.view.drawSprite(g, this.view.iconSheet, col3, row3, 16, 2, null);
        // Caps health[0] at health[1] before health[1] is shown. If health[1] has dropped, for
        // example after socketGem removed a gem, drawing this screen also lowers health[0]; paint
        // changes player state here.
        if (this.game.player.health[0] > this.game.player.health[1]) {
            this.game.player.health[0] = this.game.player.health[1];
        }
        // The third row shows health[1] itself, previewed with attackDiff.
        if (this.attackDiff > 0) {
            this.game.canvas.drawImageText(g, col3 + 25, row3 + 2, "" + (this.game.player.health[1] + this.attackDiff) + "@", false, null, 17, 5);
        } else if (this.attackDiff < 0) {
            this.game.canvas.drawImageText(g, col3 + 25, row3 + 2, "" + (this.game.player.health[1] + this.attackDiff) + "@", false, null, 18, 5);
        } else {
            this.game.canvas.drawImageText(g, col3 + 25, row3 + 2, "" + this.game.player.health[1], false, null, 6, 5);
        }
        short[] defRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 25);
        short col4 = defRect[0];
        short row4 = defRect[1];
        this.view.drawSprite(g, this.view.iconSheet, col4, row4, 16, 3, null);
        // Same cap for the pair stats[4] and stats[6]; socketGem lowers stats[6] when it removes a
        // gem with a nonzero value at its stat index 4.
        if (this.game.player.stats[4] > this.game.player.stats[6]) {
            this.game.player.stats[4] = this.game.player.stats[6];
        }
        if (this.defenseDiff > 0) {
            this.game.canvas.drawImageText(g, col4 + 25, row4 + 2, "" + (this.game.player.stats[6] + this.defenseDiff) + "@", false, null, 17, 5);
        } else if (this.defenseDiff < 0) {
            this.game.canvas.drawImageText(g, col4 + 25, row4 + 2, "" + (this.game.player.stats[6] + this.defenseDiff) + "@", false, null, 18, 5);
        } else {
            this.game.canvas.drawImageText(g, col4 + 25, row4 + 2, "" + this.game.player.stats[6], false, null, 6, 5);
        }
        short[] critRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 26);
        short col5 = critRect[0];
        short row5 = critRect[1];
        this.view.drawSprite(g, this.view.iconSheet, col5, row5, 16, 10, null);
        // Fields 6, 9, 8, 7 and 5 of the weapon's enchant definition feed five of the rows below.
        // Each field is read only when the weapon slot carries an enchant (equipSlots[0][4] > 0)
        // and is added only when positive, so a zero or negative field contributes nothing.
        int equipBonus = 0;
        // equipSlots[0][4] is 0 for none, otherwise a value whose itemDefs row is value +
        // enchantOffset - 1; the same field is read twice, once for the test and once for the
        // value.
        if (this.game.player.equipSlots[0][4] > 0 && GameUtils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 6, 0, null, false) > 0) {
            equipBonus = GameUtils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 6, 0, null, false);
        }
        if (this.speedDiff > 0) {
            // The sum is cast to short before the digit checks; stats[8] / 28 and stats[24] / 14
            // use integer division, so stats[8] = 60 adds 2, and skills[1][1] * 3 adds 3 per
            // level.
            short total = (short) (this.game.player.baseCrit + this.game.player.stats[8] / 28 + this.game.player.stats[24] / 14 + this.game.player.timers[0] + this.game.player.skills[1][1] * 3 + equipBonus + this.speedDiff);
            // Picks a padding string by digit count before the number: 123 gives 123 / 100 = 1 and
            // uses digitPads[2], 57 gives 0 then 5 and uses digitPads[1], and 7 or any value at or
            // below zero falls through to digitPads[0].
            if (total / 100 > 0) {
                this.game.canvas.drawImageText(g, col5 + 25, row5 + 2, digitPads[2], false, null, 17, 5);
            } else if (total / 10 > 0) {
                this.game.canvas.drawImageText(g, col5 + 25, row5 + 2, digitPads[1], false, null, 17, 5);
            } else {
                this.game.canvas.drawImageText(g, col5 + 25, row5 + 2, digitPads[0], false, null, 17, 5);
            }
            // The number and its "$@" suffix are drawn at the same point as the padding string, in
            // the same style.
            this.game.canvas.drawImageText(g, col5 + 25, row5 + 2, "" + total + "$@", false, null, 17, 5);
        } else if (this.speedDiff < 0) {
            short total = (short) (this.game.player.baseCrit + this.game.player.stats[8] / 28 + this.game.player.stats[24] / 14 + this.game.player.timers[0] + this.game.player.skills[1][1] * 3 + equipBonus + this.speedDiff);
            if (total / 100 > 0) {
                this.game.canvas.drawImageText(g, col5 + 25, row5 + 2, digitPads[2], false, null, 18, 5);
            } else if (total / 10 > 0) {
                this.game.canvas.drawImageText(g, col5 + 25, row5 + 2, digitPads[1], false, null, 18, 5);
            } else {
                this.game.canvas.drawImageText(g, col5 + 25, row5 + 2, digitPads[0], false, null, 18, 5);
            }
            this.game.canvas.drawImageText(g, col5 + 25, row5 + 2, "" + total + "$@", false, null, 18, 5);
        } else {
            // Without a pending delta the row shows the plain sum with a "%" suffix and skips the
            // padding string.
            this.game.canvas.drawImageText(g, col5 + 25, row5 + 2, "" + (this.game.player.baseCrit + this.game.player.stats[8] / 28 + this.game.player.stats[24] / 14 + this.game.player.timers[0] + this.game.player.skills[1][1] * 3 + equipBonus) + "%", false, null, 6, 5);
        }
        short[] blockRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 27);
        short col6 = blockRect[0];
        short row6 = blockRect[1];
        this.view.drawSprite(g, this.view.iconSheet, col6, row6, 16, 16, null);
        // This row is fixed text and does not depend on player data.
        this.game.canvas.drawImageText(g, col6 + 25, row6 + 2, "85%", false, null, 6, 5);
        short[] csRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 28);
        short col7 = csRect[0];
        short row7 = csRect[1];
        this.view.drawSprite(g, this.view.iconSheet, col7, row7, 16, 11, null);
        int equipBonus2 = 0;
        // Same guarded enchant lookup as above, using field 9 for this row.
        if (this.game.player.equipSlots[0][4] > 0 && GameUtils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 9, 0, null, false) > 0) {
            equipBonus2 = GameUtils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 9, 0, null, false);
        }
        if (this.critDiff > 0) {
            // Row formula: timers[1] + stats[8] / 28 + skills[3][1], plus enchant field 9 and the
            // preview delta.
            short total = (short) (this.game.player.timers[1] + this.game.player.stats[8] / 28 + this.game.player.skills[3][1] + this.critDiff + equipBonus2);
            if (total / 100 > 0) {
                this.game.canvas.drawImageText(g, col7 + 25, row7 + 2, digitPads[2], false, null, 17, 5);
            } else if (total / 10 > 0) {
                this.game.canvas.drawImageText(g, col7 + 25, row7 + 2, digitPads[1], false, null, 17, 5);
            } else {
                this.game.canvas.drawImageText(g, col7 + 25, row7 + 2, digitPads[0], false, null, 17, 5);
            }
            this.game.canvas.drawImageText(g, col7 + 25, row7 + 2, "" + total + "$@", false, null, 17, 5);
        } else if (this.critDiff < 0) {
            short total = (short) (this.game.player.timers[1] + this.game.player.stats[8] / 28 + this.game.player.skills[3][1] + this.critDiff + equipBonus2);
            if (total / 100 > 0) {
                this.game.canvas.drawImageText(g, col7 + 25, row7 + 2, digitPads[2], false, null, 18, 5);
            } else if (total / 10 > 0) {
                this.game.canvas.drawImageText(g, col7 + 25, row7 + 2, digitPads[1], false, null, 18, 5);
            } else {
                this.game.canvas.drawImageText(g, col7 + 25, row7 + 2, digitPads[0], false, null, 18, 5);
            }
            this.game.canvas.drawImageText(g, col7 + 25, row7 + 2, "" + total + "$@", false, null, 18, 5);
        } else {
            this.game.canvas.drawImageText(g, col7 + 25, row7 + 2, "" + (this.game.player.timers[1] + equipBonus2 + this.game.player.stats[8] / 28 + this.game.player.skills[3][1]) + "%", false, null, 6, 5);
        }
        short[] rmRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 29);
        short col8 = rmRect[0];
        short row8 = rmRect[1];
        this.view.drawSprite(g, this.view.iconSheet, col8, row8, 16, 24, null);
        int rmEquipBonus = 0;
        // Field 8 of the enchant definition feeds this row.
        if (this.game.player.equipSlots[0][4] > 0 && GameUtils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 8, 0, null, false) > 0) {
            rmEquipBonus = GameUtils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 8, 0, null, false);
        }
        if (this.resistDiff > 0) {
            // Row formula: timers[5] + skills[18][1] * 5 + field 8, so a skill level of 2 alone
            // adds 10.
            short total = (short) (this.game.player.timers[5] + this.resistDiff + this.game.player.skills[18][1] * 5 + rmEquipBonus);
            if (total / 100 > 0) {
                this.game.canvas.drawImageText(g, col8 + 25, row8 + 2, digitPads[2], false, null, 17, 5);
            } else if (total / 10 > 0) {
                this.game.canvas.drawImageText(g, col8 + 25, row8 + 2, digitPads[1], false, null, 17, 5);
            } else {
                this.game.canvas.drawImageText(g, col8 + 25, row8 + 2, digitPads[0], false, null, 17, 5);
            }
            this.game.canvas.drawImageText(g, col8 + 25, row8 + 2, "" + total + "$@", false, null, 17, 5);
        } else if (this.resistDiff < 0) {
            short total = (short) (this.game.player.timers[5] + this.resistDiff + this.game.player.skills[18][1] * 5 + rmEquipBonus);
            if (total / 100 > 0) {
                this.game.canvas.drawImageText(g, col8 + 25, row8 + 2, digitPads[2], false, null, 18, 5);
            } else if (total / 10 > 0) {
                this.game.canvas.drawImageText(g, col8 + 25, row8 + 2, digitPads[1], false, null, 18, 5);
            } else {
                this.game.canvas.drawImageText(g, col8 + 25, row8 + 2, digitPads[0], false, null, 18, 5);
            }
            this.game.canvas.drawImageText(g, col8 + 25, row8 + 2, "" + total + "$@", false, null, 18, 5);
        } else {
            this.game.canvas.drawImageText(g, col8 + 25, row8 + 2, "" + (this.game.player.timers[5] + this.game.player.skills[18][1] * 5 + rmEquipBonus) + "%", false, null, 6, 5);
        }
        short[] srRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 30);
        short col9 = srRect[0];
        short row9 = srRect[1];
        this.view.drawSprite(g, this.view.iconSheet, col9, row9, 16, 15, null);
        int srEquipBonus = 0;
        // Field 7 of the enchant definition feeds this row.
        if (this.game.player.equipSlots[0][4] > 0 && GameUtils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 7, 0, null, false) > 0) {
            srEquipBonus = GameUtils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 7, 0, null, false);
        }
        if (this.dodgeDiff > 0) {
            // skills[13][1] << 1 doubles that skill level: timers[4] = 10 with level 3 gives a
            // base of 16 before the enchant field.
            short total = (short) (this.game.player.timers[4] + (this.game.player.skills[13][1] << 1) + this.dodgeDiff + srEquipBonus);
            if (total / 100 > 0) {
                this.game.canvas.drawImageText(g, col9 + 25, row9 + 2, digitPads[2], false, null, 17, 5);
            } else if (total / 10 > 0) {
                this.game.canvas.drawImageText(g, col9 + 25, row9 + 2, digitPads[1], false, null, 17, 5);
            } else {
                this.game.canvas.drawImageText(g, col9 + 25, row9 + 2, digitPads[0], false, null, 17, 5);
            }
            this.game.canvas.drawImageText(g, col9 + 25, row9 + 2, "" + total + "$@", false, null, 17, 5);
        } else if (this.dodgeDiff < 0) {
            short total = (short) (this.game.player.timers[4] + (this.game.player.skills[13][1] << 1) + this.dodgeDiff + srEquipBonus);
            if (total / 100 > 0) {
                this.game.canvas.drawImageText(g, col9 + 25, row9 + 2, digitPads[2], false, null, 18, 5);
            } else if (total / 10 > 0) {
                this.game.canvas.drawImageText(g, col9 + 25, row9 + 2, digitPads[1], false, null, 18, 5);
            } else {
                this.game.canvas.drawImageText(g, col9 + 25, row9 + 2, digitPads[0], false, null, 18, 5);
            }
            this.game.canvas.drawImageText(g, col9 + 25, row9 + 2, "" + total + "$@", false, null, 18, 5);
        } else {
            this.game.canvas.drawImageText(g, col9 + 25, row9 + 2, "" + (this.game.player.timers[4] + (this.game.player.skills[13][1] << 1) + srEquipBonus) + "%", false, null, 6, 5);
        }
        short[] luckRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 31);
        short col10 = luckRect[0];
        short row10 = luckRect[1];
        this.view.drawSprite(g, this.view.iconSheet, col10, row10, 16, 17, null);
        if (this.luckDiff > 0) {
            // This row has no enchant term: timers[2] + skills[8][1], plus luckDiff while
            // previewing.
            short total = (short) (this.game.player.timers[2] + this.game.player.skills[8][1] + this.luckDiff);
            if (total / 100 > 0) {
                this.game.canvas.drawImageText(g, col10 + 25, row10 + 2, digitPads[2], false, null, 17, 5);
            } else if (total / 10 > 0) {
                this.game.canvas.drawImageText(g, col10 + 25, row10 + 2, digitPads[1], false, null, 17, 5);
            } else {
                this.game.canvas.drawImageText(g, col10 + 25, row10 + 2, digitPads[0], false, null, 17, 5);
            }
            this.game.canvas.drawImageText(g, col10 + 25, row10 + 2, "" + total + "$@", false, null, 17, 5);
        } else if (this.luckDiff < 0) {
            short total = (short) (this.game.player.timers[2] + this.game.player.skills[8][1] + this.luckDiff);
            if (total / 100 > 0) {
                this.game.canvas.drawImageText(g, col10 + 25, row10 + 2, digitPads[2], false, null, 18, 5);
            } else if (total / 10 > 0) {
                this.game.canvas.drawImageText(g, col10 + 25, row10 + 2, digitPads[1], false, null, 18, 5);
            } else {
                this.game.canvas.drawImageText(g, col10 + 25, row10 + 2, digitPads[0], false, null, 18, 5);
            }
            this.game.canvas.drawImageText(g, col10 + 25, row10 + 2, "" + total + "$@", false, null, 18, 5);
        } else {
            this.game.canvas.drawImageText(g, col10 + 25, row10 + 2, "" + (this.game.player.timers[2] + this.game.player.skills[8][1]) + "%", false, null, 6, 5);
        }
        short[] imRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 32);
        short col11 = imRect[0];
        short row11 = imRect[1];
        this.view.drawSprite(g, this.view.iconSheet, col11, row11, 16, 18, null);
        int imEquipBonus = 0;
        // Field 5 of the enchant definition feeds this row, the last row that reads the enchant.
        if (this.game.player.equipSlots[0][4] > 0 && GameUtils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 5, 0, null, false) > 0) {
            imEquipBonus = GameUtils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 5, 0, null, false);
        }
        if (this.magicDiff > 0) {
            // The base is only timers[3] plus the enchant field; no skill contributes.
            short total = (short) (this.game.player.timers[3] + this.magicDiff + imEquipBonus);
            if (total / 100 > 0) {
                this.game.canvas.drawImageText(g, col11 + 25, row11 + 2, digitPads[2], false, null, 17, 5);
            } else if (total / 10 > 0) {
                this.game.canvas.drawImageText(g, col11 + 25, row11 + 2, digitPads[1], false, null, 17, 5);
            } else {
                this.game.canvas.drawImageText(g, col11 + 25, row11 + 2, digitPads[0], false, null, 17, 5);
            }
            this.game.canvas.drawImageText(g, col11 + 25, row11 + 2, "" + total + "$@", false, null, 17, 5);
        } else if (this.magicDiff < 0) {
            short total = (short) (this.game.player.timers[3] + this.magicDiff + imEquipBonus);
            if (total / 100 > 0) {
                this.game.canvas.drawImageText(g, col11 + 25, row11 + 2, digitPads[2], false, null, 18, 5);
            } else if (total / 10 > 0) {
                this.game.canvas.drawImageText(g, col11 + 25, row11 + 2, digitPads[1], false, null, 18, 5);
            } else {
                this.game.canvas.drawImageText(g, col11 + 25, row11 + 2, digitPads[0], false, null, 18, 5);
            }
            this.game.canvas.drawImageText(g, col11 + 25, row11 + 2, "" + total + "$@", false, null, 18, 5);
        } else {
            this.game.canvas.drawImageText(g, col11 + 25, row11 + 2, "" + (this.game.player.timers[3] + imEquipBonus) + "%", false, null, 6, 5);
        }
        short[] spRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 33);
        short col12 = spRect[0];
        short row12 = spRect[1];
        this.view.drawSprite(g, this.view.iconSheet, col12, row12, 16, 29, null);
        if (this.spiritDiff > 0) {
            // Row formula: timers[6] + skills[20][1] * 5, plus spiritDiff; there is no enchant
            // term.
            short total = (short) (this.game.player.timers[6] + this.game.player.skills[20][1] * 5 + this.spiritDiff);
            if (total / 100 > 0) {
                this.game.canvas.drawImageText(g, col12 + 25, row12 + 2, digitPads[2], false, null, 17, 5);
            } else if (total / 10 > 0) {
                this.game.canvas.drawImageText(g, col12 + 25, row12 + 2, digitPads[1], false, null, 17, 5);
            } else {
                this.game.canvas.drawImageText(g, col12 + 25, row12 + 2, digitPads[0], false, null, 17, 5);
            }
            this.game.canvas.drawImageText(g, col12 + 25, row12 + 2, "" + total + "$@", false, null, 17, 5);
        } else if (this.spiritDiff < 0) {
            short total = (short) (this.game.player.timers[6] + this.game.player.skills[20][1] * 5 + this.spiritDiff);
            if (total / 100 > 0) {
                this.game.canvas.drawImageText(g, col12 + 25, row12 + 2, digitPads[2], false, null, 18, 5);
            } else if (total / 10 > 0) {
                this.game.canvas.drawImageText(g, col12 + 25, row12 + 2, digitPads[1], false, null, 18, 5);
            } else {
                this.game.canvas.drawImageText(g, col12 + 25, row12 + 2, digitPads[0], false, null, 18, 5);
            }
            this.game.canvas.drawImageText(g, col12 + 25, row12 + 2, "" + total + "$@", false, null, 18, 5);
        } else {
            this.game.canvas.drawImageText(g, col12 + 25, row12 + 2, "" + (this.game.player.timers[6] + this.game.player.skills[20][1] * 5) + "%", false, null, 6, 5);
        }
        // Nine equipment slots sit at layout entries 8 to 16, each on a chromeSheet frame. Slot
        // idx shows its worn item when stats[15 + idx] is positive, using the icon frame stored at
        // equipSlots[idx][10].
        int idx = 0;
        while (idx < 9) {
            short[] slot = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, idx + 8);
            short col13 = slot[0];
            short row13 = slot[1];
            this.view.drawSprite(g, this.view.chromeSheet, col13, row13, 4, 4, null);
            // Slot 0 gets an extra marker to its left and slot 8 one to its right.
            if (idx == 0) {
                this.view.drawSprite(g, this.view.iconSheet, col13 - 22, row13 - 7, 5, 3, null);
            }
            if (idx == 8) {
                this.view.drawSprite(g, this.view.iconSheet, col13 + 8, row13 - 7, 5, 4, null);
            }
            // Records where the current slot is drawn; the pulse after the loop uses it only while
            // subMode is 0.
            if (idx == this.pageIndex) {
                hx = col13;
                hy = row13;
            }
            if (this.game.player.stats[idx + 15] > 0 && idx != 8) {
                this.view.drawSprite(g, this.view.iconSheet, col13 - 7, row13 - 7, 9, this.game.player.equipSlots[idx][10], null);
            }
            // Slot 8 always draws the same icon frame and never shows an item icon, even when
            // stats[23] is positive.
            if (idx == 8) {
                this.view.drawSprite(g, this.view.iconSheet, col13 - 7, row13 - 7, 9, 8, null);
            }
            idx++;
        }
        // Drawn before the grid loop, which may overwrite hx and hy with the focused cell. The
        // frame alternates between 11 and 12 every four ticks: counters[0] = 9 gives (9 / 4) % 2 =
        // 0, frame 11; counters[0] = 13 gives 1, frame 12.
        if (hx != -1 && hy != -1 && InventoryMenu.subMode == 0 && InventoryMenu.menuMode == 1) {
            int pulse = this.game.counters[0];
            this.view.drawSprite(g, this.view.chromeSheet, hx, hy, (pulse / 4) % 2 + 11, -1, null);
        }
        // The gold total is BattleScreen's static field, drawn beside its icon at layout entry 34.
        short[] gold = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 34);
        short col14 = gold[0];
        short row14 = gold[1];
        this.view.drawSprite(g, this.view.iconSheet, col14, row14, 21, 0, null);
        this.game.canvas.drawImageText(g, col14 + 16, row14 + 4, "" + BattleScreen.totalGold + "", false, null, 6, 4);
        // Entry 20 is the grid's top-left corner and entry 21 gives its far edge, used both to
        // centre the cells and to place the scrollbar.
        short[] portrait = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 20);
        short headX = portrait[0];
        short headY = portrait[1];
        short[] nameRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 21);
        byte slotSpan = this.gridDims[2];
        byte cols = this.gridDims[0];
        // Centres six columns inside the box. The block spans slotSpan * 5 + 16 = 96 pixels, so a
        // 120-pixel gap gives (120 - 96) / 2 - 2 = 10 pixels of left padding. gridPadY does the
        // same for three rows without the -2.
        int gridPadX = (nameRect[0] - headX - (slotSpan * (cols - 1)) - 16) / 2 - 2;
        int gridPadY = (nameRect[1] - headY - (slotSpan * (this.gridDims[1] - 1)) - 16) / 2;
        int totalItems = this.cellCount;
        // Ceiling division: the remainder term is 1 only for a remainder of 1 to 5, since (5 + 5)
        // / 6 = 1 and (0 + 5) / 6 = 0. With 20 cells, 3 + (2 + 5) / 6 = 4 rows; with 18 cells, 3
        // rows.
        int totalRows = (totalItems / cols) + ((totalItems % cols + (cols - 1)) / cols);
        // Never more than the three rows of one page.
        int rows = totalRows <= this.gridDims[1] ? totalRows : this.gridDims[1];
        // Rounds the focused index down to the start of its page: pageCount = 19 with 18 cells per
        // page gives 19 / 18 * 18 = 18, so the second page starts at index 18.
        int startRow = this.pageCount / (rows * cols) * (rows * cols);
        int rowY = headY + gridPadY;
        int cursorIdx = 0;
        int r = 0;
        while (r < rows) {
            int c = 0;
            while (c < cols) {
                cursorIdx = (r * cols) + c + startRow;
                int cellX = headX + (c * slotSpan) + gridPadX;
                // Cells at or past cellCount are not drawn at all, which ends the last partial
                // row.
                if (cursorIdx >= this.cellCount) {
                    break;
                }
                this.view.drawSprite(g, this.view.chromeSheet, cellX + 8, rowY + 8, 4, 4, null);
                // Cells between listItems.length and cellCount are drawn as empty frames; only
                // real entries get an icon (frame from [10]) and a stack count ([2]).
                if (this.listItems != null && cursorIdx < this.listItems.length) {
                    this.view.drawSprite(g, this.view.iconSheet, cellX + 1, rowY + 1, 9, this.listItems[cursorIdx][10], null);
                    // Counts of 10 or more start five pixels further left so the wider number
                    // still fits in the cell.
                    if (this.listItems[cursorIdx][2] > 9) {
                        this.game.canvas.drawImageText(g, cellX + 6, rowY + 7, "" + this.listItems[cursorIdx][2], false, null, 6, 5);
                    } else {
                        this.game.canvas.drawImageText(g, cellX + 11, rowY + 7, "" + this.listItems[cursorIdx][2], false, null, 6, 5);
                    }
                }
                // Marks the focused cell's centre for the pulse drawn after the loop while subMode
                // is 1.
                if (cursorIdx == this.pageCount) {
                    hx = cellX + 8;
                    hy = rowY + 8;
                }
                c++;
            }
            // The inner break only leaves the column loop, so this check also stops the row loop
            // once the cells run out.
            if (cursorIdx >= this.cellCount) {
                break;
            }
            rowY += slotSpan;
            r++;
        }
        if (hx != -1 && hy != -1 && InventoryMenu.subMode == 1 && InventoryMenu.menuMode == 1) {
            int pulse2 = this.game.counters[0];
            this.view.drawSprite(g, this.view.chromeSheet, hx, hy, (pulse2 / 4) % 2 + 11, -1, null);
        }
        // The scrollbar appears only with more than one page; pages is cellCount / 18.
        if (this.cellCount > this.gridDims[0] * this.gridDims[1]) {
            int pages = this.cellCount / (this.gridDims[0] * this.gridDims[1]);
            // Thumb offset runs from 0 to 22 pixels: 0 on the first page, 22 on the last,
            // otherwise (22 / (pages - 1)) * page with integer division. With 72 cells, pages = 4
            // and 22 / 3 = 7, so pages 1 and 2 sit at 7 and 14.
            int arrowPct = startRow / (rows * cols) == 0 ? 0 : (startRow / (rows * cols) != pages - 1 ? ((22 / (pages - 1)) * (startRow / (rows * cols))) : 22);
            // Three frames are drawn at the fixed bar position, and a fourth is drawn lower by
            // arrowPct.
            this.view.drawSprite(g, this.view.layoutSheet, nameRect[0] - 2, nameRect[1] - 42, 10, 2, null);
            this.view.drawSprite(g, this.view.layoutSheet, nameRect[0] - 2, nameRect[1] - 42, 10, 3, null);
            this.view.drawSprite(g, this.view.layoutSheet, nameRect[0] - 2, nameRect[1] - 42, 10, 0, null);
            this.view.drawSprite(g, this.view.layoutSheet, nameRect[0] - 2, (nameRect[1] - 42) + arrowPct, 10, 1, null);
        }
        // Entries 18 and 19 are opposite corners of the title and description box; the title uses
        // its top and the description its lower half.
        short[] hintRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 18);
        short left = hintRect[0];
        short top = hintRect[1];
        short[] hintBox = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 19);
        this.view.drawSprite(g, this.view.chromeSheet, GameUtils.screenWidth / 2, top, 17, -1, null);
        // Title and description follow the grid cell in subMode 1 and the equipment slot
        // otherwise.
        String title = itemTitle(InventoryMenu.subMode == 1 ? this.pageCount : this.pageIndex);
        int rarity = 0;
        // rarity stays 0 for an empty slot, for slot 8 and for a grid index past the list.
        if (InventoryMenu.subMode == 0) {
            if (this.game.player.stats[15 + this.pageIndex] > 0) {
                if (this.pageIndex != 8) {
                    rarity = GameUtils.readField(this.view.equipDefs, this.game.player.stats[15 + this.pageIndex] - 1, 13, 0, null, false);
                }
            }
        } else if (InventoryMenu.subMode == 1 && this.listItems != null && this.pageCount < this.listItems.length) {
            if (this.listItems[this.pageCount][3] < 15) {
                // Field 13 of the definition selects the title colour. Entries of kind below 9 are
                // read from equipDefs, kinds 9 to 14 from itemDefs, and kinds 15 or more keep
                // rarity 0. Grid entries index the table with [0] as is, while stats holds the row
                // index plus one with 0 meaning empty, hence the - 1 above.
                rarity = GameUtils.readField(this.listItems[this.pageCount][3] < 9 ? this.view.equipDefs : this.view.itemDefs, this.listItems[this.pageCount][0], 13, 0, null, false);
            }
        }
        // Values 0 to 6 set a colour; any other value has no case and leaves the Graphics colour
        // unchanged.
        switch (rarity) {
            case 0:
            case 1:
                g.setColor(16777215);
                break;
            case 2:
                g.setColor(65280);
                break;
            case 3:
                g.setColor(3794927);
                break;
            case 4:
                g.setColor(12648664);
                break;
            case 5:
                g.setColor(15613440);
                break;
            case 6:
                g.setColor(16711680);
                break;
        }
        // Title and description appear only in grid mode (menuMode 1), not while the tab bar has
        // focus.
        if (InventoryMenu.menuMode == 1) {
            g.drawString(title, (GameUtils.screenWidth / 2) + 15, top + 2 + 2, Graphics.TOP | Graphics.HCENTER);
            // Extra lines are built only for a worn item outside slot 8 or for a real grid entry;
            // otherwise the else branch drops both focus caches.
            if ((InventoryMenu.subMode == 0 && this.game.player.stats[15 + this.pageIndex] > 0 && this.pageIndex != 8) || (InventoryMenu.subMode == 1 && this.listItems != null && this.pageCount < this.listItems.length)) {
                String extra = "";
                // Only weapons get the enchant line: slot 0 while on the strip, or a grid entry of
                // kind 1. The id is the worn weapon's equipSlots[0][4] or the entry's [4], and 0
                // shows "无".
                if (InventoryMenu.subMode == 0 && this.pageIndex == 0 || (InventoryMenu.subMode == 1 && this.listItems[this.pageCount][3] == 1)) {
                    String[] skillName = {""};
                    int skillId = InventoryMenu.subMode == 0 ? this.game.player.equipSlots[0][4] : this.listItems[this.pageCount][4];
                    if (skillId > 0) {
                        GameUtils.readField(this.view.itemDefs, skillId + this.game.player.enchantOffset - 1, 0, 0, skillName, false);
                        // Definition text holds '/'-separated parts; segment 1 is taken here,
                        // while the enchant popup shows segment 0 beside the slot.
                        String[] parts = GameUtils.split(skillName[0], '/');
                        skillName[0] = parts[1];
                    } else {
                        skillName[0] = "无";
                    }
                    extra = extra + "\n附魔：" + skillName[0];
                }
                // The socket count comes from the definition row: a grid entry passes its [0] as
                // is, a worn item passes stats[15 + pageIndex] - 1.
                byte holes = socketCount(InventoryMenu.subMode == 1 ? this.listItems[this.pageCount][0] : this.game.player.stats[15 + this.pageIndex] - 1);
                // && binds tighter than ||, so this reads: holes > 0 while on the strip, or holes
                // > 0 for a grid entry whose kind is below 9.
                if (holes > 0 && InventoryMenu.subMode == 0 || (holes > 0 && InventoryMenu.subMode == 1 && this.listItems[this.pageCount][3] < 9)) {
                    int hole = 0;
                    while (hole < holes) {
                        String[] gemName = {""};
                        // Gems sit at indices 5 onward of the entry, one per hole, with 0 for an
                        // empty hole; a gem value maps to the itemDefs row value + gemOffset - 1.
                        int gemId = InventoryMenu.subMode == 0 ? this.game.player.equipSlots[this.pageIndex][5 + hole] : this.listItems[this.pageCount][5 + hole];
                        if (gemId > 0) {
                            GameUtils.readField(this.view.itemDefs, gemId + this.game.player.gemOffset - 1, 0, 0, gemName, false);
                            String[] gParts = GameUtils.split(gemName[0], '/');
                            gemName[0] = gParts[1];
                        } else {
                            gemName[0] = "无";
                        }
                        extra = extra + "\n孔" + (hole + 1) + "：" + gemName[0];
                        hole++;
                    }
                }
                // The refine line appears only when the refine level at [8] is positive.
                if (InventoryMenu.subMode == 0 && this.game.player.equipSlots[this.pageIndex][8] > 0 || (InventoryMenu.subMode == 1 && this.listItems[this.pageCount][8] > 0)) {
                    extra = extra + "\n精炼:+";
                    if (InventoryMenu.subMode == 0) {
                        int bonusPer = GameUtils.readField(this.view.equipDefs, this.game.player.stats[15 + this.pageIndex] - 1, 13, 0, null, false);
                        // The per-level bonus is field 13: a weapon multiplies it by
                        // triangularSum(level) and then by 3, other slots by the level alone.
                        // Example: field 13 = 2 at level 3 on a non-weapon slot gives "+6" with
                        // the second label.
                        int stat = bonusPer * (this.pageIndex == 0 ? GameWorld.triangularSum(this.game.player.equipSlots[this.pageIndex][8]) : this.game.player.equipSlots[this.pageIndex][8]);
                        extra = extra + (this.pageIndex == 0 ? stat * 3 : stat);
                        extra = extra + (this.pageIndex == 0 ? "攻击" : "防御");
                    } else {
                        int bonusPer2 = GameUtils.readField(this.view.equipDefs, this.listItems[this.pageCount][0], 13, 0, null, false);
                        int stat2 = bonusPer2 * (this.listItems[this.pageCount][3] == 1 ? GameWorld.triangularSum(this.listItems[this.pageCount][8]) : this.listItems[this.pageCount][8]);
                        extra = extra + (this.listItems[this.pageCount][3] == 1 ? stat2 * 3 : stat2);
                        extra = extra + (this.listItems[this.pageCount][3] == 1 ? "攻击" : "防御");
                    }
                }
                // The wrapped text is cached per focus: it is rebuilt only when the focused index
                // differs from focusSlot, and -1 forces a rebuild.
                if (this.focusSlot != (InventoryMenu.subMode == 1 ? this.pageCount : this.pageIndex)) {
                    this.focusSlot = InventoryMenu.subMode == 1 ? this.pageCount : this.pageIndex;
                    // Wrap width is the box width minus 20 pixels; the text is the description
                    // followed by the enchant, socket and refine lines built above.
                    this.descLines = GameUtils.wrapText(itemDescription(InventoryMenu.subMode == 1 ? this.pageCount : this.pageIndex) + extra, hintBox[0] - left - 20, false, 0, true);
                }
                // Clips to the lower half of the box, one pixel down and two shorter, so scrolled
                // lines disappear at its edges instead of drawing over the title.
                g.setClip((GameUtils.screenWidth / 2) - ((hintBox[0] - left) / 2), top + ((hintBox[1] - top) / 2) + 1, hintBox[0] - left, ((hintBox[1] - top) / 2) - 2);
                int lineCount = hintBox[1] - top;
                // Starts the first line near the middle of the lower half: a box height of 60 with
                // lineHeight 12 gives (30 - 12) / 2 + 2 = 11 pixels below the box's midpoint.
                int y = (((hintBox[1] - top) / 2) - this.view.lineHeight) / 2 + 2;
                // The loop bound is the box height in pixels; the break on descLines.length stops
                // the loop once the lines run out.
                for (int li = 0; li < lineCount; li++) {
                    if (li >= this.descLines.length) {
                        break;
                    }
                    // Lines move up as scrollOffset grows, and the clip hides whatever leaves the
                    // visible strip.
                    GameUtils.drawText(this.descLines[li], ((GameUtils.screenWidth / 2) - ((hintBox[0] - left) / 2)) + 1, ((hintBox[1] + top) / 2 + y) - this.scrollOffset, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                    y += this.view.lineHeight;
                }
                // Auto-scroll runs only for text of more than one line and only while no popup is
                // open.
                if (this.descLines.length > 1 && this.failCount == 0) {
                    this.scrollDelay++;
                    // With lineHeight 12, frames 1 to 12 hold still and frames 13 to 24 raise
                    // scrollOffset by one pixel each, one full line. At frame 25 the delay resets
                    // to 0 for the next pause.
                    if (this.scrollDelay > this.view.lineHeight) {
                        if (this.scrollDelay <= this.view.lineHeight << 1) {
                            this.scrollOffset++;
                        } else {
                            this.scrollDelay = 0;
                        }
                    }
                    // Once the offset passes the last line (above 24 for three lines at lineHeight
                    // 12), the text jumps back to the start.
                    if (this.scrollOffset > (this.descLines.length - 1) * this.view.lineHeight) {
                        this.scrollDelay = 0;
                        this.scrollOffset = 0;
                    }
                }
            } else {
                // With nothing to describe, both caches are dropped, so the next valid focus
                // recomputes the preview and the wrapped text.
                this.hoverSlot = -1;
                this.focusSlot = -1;
            }
        }
        // Restores the full-screen clip before the popups so they are not cut to the description
        // strip.
        g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
        // Action popup: one icon row per code in extraStats plus one row of space for the buttons;
        // four codes give popH = 24 * 5 = 120, centred vertically.
        if (this.failCount == 1) {
            short popH = (short) (24 * (this.extraStats.length + 1));
            this.view.drawPanel(g, (GameUtils.screenWidth / 2) - 36 - 5, (GameUtils.screenHeight / 2) - (popH / 2), 82, popH, 15196085, 16, 16, 1, 5, 0, false);
            drawSideButtons(g, (GameUtils.screenWidth / 2) - 36, (GameUtils.screenHeight / 2) + (popH / 2), 3);
            int option = 0;
            while (option < this.extraStats.length) {
                // The sprite frame number is the action code itself, as produced by
                // updateActionFlags.
                this.view.drawSprite(g, this.view.iconSheet, GameUtils.screenWidth / 2, ((GameUtils.screenHeight / 2) - (popH / 2)) + 5 + 3 + (option * 24), 22, this.extraStats[option], null);
                if (option == this.selectedCol) {
                    // The cursor jitters by 1 to 3 pixels, since ((counters[0] / 2) % 3) + 1
                    // changes every two ticks.
                    int blink = ((this.game.counters[0] / 2) % 3) + 1;
                    this.view.drawSprite(g, this.view.iconSheet, (GameUtils.screenWidth / 2) + 6 + blink, ((GameUtils.screenHeight / 2) - (popH / 2)) + 5 + (option * 24) + blink + 10, 5, 2, null);
                }
                option++;
            }
        }
        // Details popup: the title, the description and the same enchant, socket and refine lines
        // as the hint box, wrapped to 142 pixels and drawn through DialogMenu's list starting at
        // line listScroll.
        if (this.failCount == 2) {
            this.view.drawPanel(g, ((GameUtils.screenWidth / 2) - 76) - 5, (GameUtils.screenHeight / 2) - 72, 162, 144, 15196085, 16, 16, 1, 5, 0, false);
            String detail = "";
            // These checks index listItems[pageCount] without bounds tests; the popup is reached
            // only from the action list, which opens only for a worn item or a valid grid entry.
            if ((InventoryMenu.subMode == 0 && this.pageIndex == 0) || (InventoryMenu.subMode == 1 && this.listItems[this.pageCount][3] == 1)) {
                String[] sn = {""};
                int sid = InventoryMenu.subMode == 0 ? this.game.player.equipSlots[0][4] : this.listItems[this.pageCount][4];
                if (sid > 0) {
                    GameUtils.readField(this.view.itemDefs, sid + this.game.player.enchantOffset - 1, 0, 0, sn, false);
                    String[] parts2 = GameUtils.split(sn[0], '/');
                    sn[0] = parts2[1];
                } else {
                    sn[0] = "无";
                }
                detail = detail + "\n附魔：" + sn[0];
            }
            byte holes2 = socketCount(InventoryMenu.subMode == 1 ? this.listItems[this.pageCount][0] : this.game.player.stats[15 + this.pageIndex] - 1);
            if (holes2 > 0 && InventoryMenu.subMode == 0 || (holes2 > 0 && InventoryMenu.subMode == 1 && this.listItems[this.pageCount][3] < 9)) {
                int hole = 0;
                while (hole < holes2) {
                    String[] gn = {""};
                    int gid = InventoryMenu.subMode == 0 ? this.game.player.equipSlots[this.pageIndex][5 + hole] : this.listItems[this.pageCount][5 + hole];
                    if (gid > 0) {
                        GameUtils.readField(this.view.itemDefs, gid + this.game.player.gemOffset - 1, 0, 0, gn, false);
                        String[] parts3 = GameUtils.split(gn[0], '/');
                        gn[0] = parts3[1];
                    } else {
                        gn[0] = "无";
                    }
                    detail = detail + "\n孔" + (hole + 1) + "：" + gn[0];
                    hole++;
                }
            }
            if (InventoryMenu.subMode == 0 && this.game.player.equipSlots[this.pageIndex][8] > 0 || (InventoryMenu.subMode == 1 && this.listItems[this.pageCount][8] > 0)) {
                detail = detail + "\n精炼:+";
                if (InventoryMenu.subMode == 0) {
                    int per = GameUtils.readField(this.view.equipDefs, this.game.player.stats[15 + this.pageIndex] - 1, 13, 0, null, false);
                    int val = per * (this.pageIndex == 0 ? GameWorld.triangularSum(this.game.player.equipSlots[this.pageIndex][8]) : this.game.player.equipSlots[this.pageIndex][8]);
                    detail = detail + (this.pageIndex == 0 ? val * 3 : val);
                    detail = detail + (this.pageIndex == 0 ? "攻击" : "防御");
                } else {
                    int per2 = GameUtils.readField(this.view.equipDefs, this.listItems[this.pageCount][0], 13, 0, null, false);
                    int val2 = per2 * (this.listItems[this.pageCount][3] == 1 ? GameWorld.triangularSum(this.listItems[this.pageCount][8]) : this.listItems[this.pageCount][8]);
                    detail = detail + (this.listItems[this.pageCount][3] == 1 ? val2 * 3 : val2);
                    detail = detail + (this.listItems[this.pageCount][3] == 1 ? "攻击" : "防御");
                }
            }
            // Rebuilt every frame here, unlike the cached hint-box text.
            this.descLines = GameUtils.wrapText(itemTitle(InventoryMenu.subMode == 1 ? this.pageCount : this.pageIndex) + "：\n" + itemDescription(InventoryMenu.subMode == 1 ? this.pageCount : this.pageIndex) + detail, 142, false, 0, true);
            DialogMenu.getInstance(this.game).drawList(g, ((GameUtils.screenWidth / 2) - 76) + 5, ((GameUtils.screenHeight / 2) - 72) + 5, 162, 139, this.descLines, this.listScroll, null, 16777215, 0, false);
            // Lines that fit the 134-pixel body: lineHeight 12 gives 11.
            int visLines = 134 / this.view.lineHeight;
            // Up arrow while scrolled. The down arrow shows while lines remain below: 15 lines
            // with 11 visible show it for listScroll 0 to 3.
            if (this.listScroll > 0) {
                this.view.drawSprite(g, this.view.chromeSheet, (GameUtils.screenWidth / 2) - 10, ((GameUtils.screenHeight / 2) + 72) - 15, 4, 2, null);
            }
            if (this.listScroll + visLines < this.descLines.length) {
                this.view.drawSprite(g, this.view.chromeSheet, (GameUtils.screenWidth / 2) + 2, ((GameUtils.screenHeight / 2) + 72) - 15, 4, 3, null);
            }
            drawSideButtons(g, (GameUtils.screenWidth / 2) - 76, (GameUtils.screenHeight / 2) + 72, 2);
        }
        // Socket popup: one row per hole, 24 pixels apart from 16 below the panel top. Each row
        // has the gem icon (field 14 of the gem definition) and name, or "无" for an empty hole.
        if (this.failCount == 3) {
            byte holes3 = socketCount(InventoryMenu.subMode == 1 ? this.listItems[this.pageCount][0] : this.game.player.stats[15 + this.pageIndex] - 1);
            this.view.drawPanel(g, ((GameUtils.screenWidth / 2) - 72) - 5, (GameUtils.screenHeight / 2) - 60, 154, 120, 15196085, 16, 16, 1, 5, 0, false);
            this.view.drawSprite(g, this.view.chromeSheet, GameUtils.screenWidth / 2, (GameUtils.screenHeight / 2) + 20, 16, -1, null);
            short slotX = (short) ((GameUtils.screenWidth / 2) - 72 + 20);
            int hole = 0;
            while (hole < holes3) {
                short slotY = (short) ((GameUtils.screenHeight / 2) - 60 + 16 + (hole * 24));
                this.view.drawSprite(g, this.view.iconSheet, slotX, slotY, 8, InventoryMenu.ITEM_CAPACITY, null);
                int gemId2 = InventoryMenu.subMode == 0 ? this.game.player.equipSlots[this.pageIndex][5 + hole] : this.listItems[this.pageCount][5 + hole];
                if (gemId2 > 0) {
                    byte frameIdx = (byte) GameUtils.readField(this.view.itemDefs, gemId2 + this.game.player.gemOffset - 1, 14, 0, null, false);
                    this.view.drawSprite(g, this.view.iconSheet, slotX - 7, slotY - 7, 9, frameIdx, null);
                    String[] gemName2 = {""};
                    GameUtils.readField(this.view.itemDefs, (InventoryMenu.subMode == 0 ? this.game.player.equipSlots[this.pageIndex][5 + hole] : this.listItems[this.pageCount][5 + hole]) + this.game.player.gemOffset - 1, 0, 0, gemName2, false);
                    String[] parts4 = GameUtils.split(gemName2[0], '/');
                    // Segment 0 of the gem definition is the name shown beside the hole; segment 1
                    // is the text shown near the bottom.
                    gemName2[0] = parts4[0];
                    GameUtils.drawText(gemName2[0], slotX + 20, slotY - 9, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    GameUtils.drawText("无", slotX + 20, slotY - 9, g, 16777215, 15, Graphics.TOP | Graphics.LEFT);
                }
                // Uses selectedRow rather than hole, so the bottom text always describes the
                // selected hole.
                int holeGem = InventoryMenu.subMode == 0 ? this.game.player.equipSlots[this.pageIndex][5 + this.selectedRow] : this.listItems[this.pageCount][5 + this.selectedRow];
                if (holeGem > 0) {
                    String[] gemName3 = {""};
                    GameUtils.readField(this.view.itemDefs, (InventoryMenu.subMode == 0 ? this.game.player.equipSlots[this.pageIndex][5 + this.selectedRow] : this.listItems[this.pageCount][5 + this.selectedRow]) + this.game.player.gemOffset - 1, 0, 0, gemName3, false);
                    String[] parts5 = GameUtils.split(gemName3[0], '/');
                    gemName3[0] = parts5[1];
                    GameUtils.drawText(gemName3[0], GameUtils.screenWidth / 2, ((GameUtils.screenHeight / 2) + 60) - 35, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                }
                // Cursor on the selected hole, jittering like the action cursor.
                if (hole == this.selectedRow) {
                    int blink2 = ((this.game.counters[0] / 2) % 3) + 1;
                    this.view.drawSprite(g, this.view.iconSheet, slotX + blink2, slotY + blink2, 5, 2, null);
                }
                hole++;
            }
            drawSideButtons(g, (GameUtils.screenWidth / 2) - 72, (GameUtils.screenHeight / 2) + 60, 3);
        }
        // Enchant popup: a single slot for the weapon's enchant, from equipSlots[0][4] on the
        // strip or the entry's [4] in the grid; the cursor always sits on it.
        if (this.failCount == 4) {
            this.view.drawPanel(g, ((GameUtils.screenWidth / 2) - 72) - 5, (GameUtils.screenHeight / 2) - 36, 154, 72, 15196085, 16, 16, 1, 5, 0, false);
            this.view.drawSprite(g, this.view.chromeSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, 16, -1, null);
            short slotX2 = (short) ((GameUtils.screenWidth / 2) - 72 + 20);
            short slotY2 = (short) ((GameUtils.screenHeight / 2) - 36 + 16);
            this.view.drawSprite(g, this.view.iconSheet, slotX2, slotY2, 8, InventoryMenu.ITEM_CAPACITY, null);
            // 0 means no enchant and shows "无"; a positive value maps to itemDefs row value +
            // enchantOffset - 1, whose field 14 is the icon frame.
            int bonusId = InventoryMenu.subMode == 0 ? this.game.player.equipSlots[0][4] : this.listItems[this.pageCount][4];
            if (bonusId > 0) {
                byte frameIdx2 = (byte) GameUtils.readField(this.view.itemDefs, bonusId + this.game.player.enchantOffset - 1, 14, 0, null, false);
                this.view.drawSprite(g, this.view.iconSheet, slotX2 - 7, slotY2 - 7, 9, frameIdx2, null);
                String[] bn = {""};
                GameUtils.readField(this.view.itemDefs, (InventoryMenu.subMode == 0 ? this.game.player.equipSlots[0][4] : this.listItems[this.pageCount][4]) + this.game.player.enchantOffset - 1, 0, 0, bn, false);
                String[] parts6 = GameUtils.split(bn[0], '/');
                bn[0] = parts6[0];
                GameUtils.drawText(bn[0], slotX2 + 20, slotY2 - 9, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                // Reads the same definition again to take segment 1 for the line near the bottom,
                // after segment 0 was shown beside the slot.
                GameUtils.readField(this.view.itemDefs, (InventoryMenu.subMode == 0 ? this.game.player.equipSlots[0][4] : this.listItems[this.pageCount][4]) + this.game.player.enchantOffset - 1, 0, 0, bn, false);
                String[] parts7 = GameUtils.split(bn[0], '/');
                bn[0] = parts7[1];
                GameUtils.drawText(bn[0], GameUtils.screenWidth / 2, ((GameUtils.screenHeight / 2) + 36) - 45, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
            } else {
                GameUtils.drawText("无", slotX2 + 20, slotY2 - 9, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
            }
            int blink3 = ((this.game.counters[0] / 2) % 3) + 1;
            this.view.drawSprite(g, this.view.iconSheet, slotX2 + blink3, slotY2 + blink3, 5, 2, null);
            drawSideButtons(g, (GameUtils.screenWidth / 2) - 72, (GameUtils.screenHeight / 2) + 36, 3);
        }
        // Gem picker over player.gemItems, gathered when the socket popup was confirmed. With none
        // it shows only the no-materials text and calls drawSideButtons with 2 instead of 3.
        if (this.failCount == 5) {
            this.view.drawPanel(g, ((GameUtils.screenWidth / 2) - 72) - 5, (GameUtils.screenHeight / 2) - 72, 154, 144, 15196085, 16, 16, 1, 5, 0, false);
            if (this.game.player.gemItemCount == 0) {
                GameUtils.drawText("没有材料", GameUtils.screenWidth / 2, (GameUtils.screenHeight / 2) - (GameUtils.font.getHeight() / 2), g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                drawSideButtons(g, (GameUtils.screenWidth / 2) - 72, (GameUtils.screenHeight / 2) + 72, 2);
            } else {
                this.view.drawSprite(g, this.view.chromeSheet, GameUtils.screenWidth / 2, (GameUtils.screenHeight / 2) + 32, 16, -1, null);
                int line = 0;
                while (line < this.game.player.gemItemCount) {
                    if (line <= 3) {
                        short nameX = (short) (GameUtils.screenWidth / 2);
                        short nameY = (short) ((GameUtils.screenHeight / 2) - 72 + 8 + (line * 24));
                        String[] shopName = {""};
                        // gemItems[n][0] is a stash item id and indexes itemDefs directly, without
                        // gemOffset; [1] is the stack count printed after the name.
                        GameUtils.readField(this.view.itemDefs, this.game.player.gemItems[line + this.listScroll][0], 0, 0, shopName, false);
                        String[] parts8 = GameUtils.split(shopName[0], '/');
                        shopName[0] = parts8[0];
                        GameUtils.drawText(shopName[0] + "   " + this.game.player.gemItems[line + this.listScroll][1], nameX, nameY, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                        // The selected entry also shows its segment-1 text near the bottom and a
                        // jittering cursor.
                        if (line + this.listScroll == this.selectedCol) {
                            String[] shopDesc = {""};
                            GameUtils.readField(this.view.itemDefs, this.game.player.gemItems[line + this.listScroll][0], 0, 0, shopDesc, false);
                            String[] parts9 = GameUtils.split(shopDesc[0], '/');
                            shopDesc[0] = parts9[1];
                            GameUtils.drawText(shopDesc[0], GameUtils.screenWidth / 2, ((GameUtils.screenHeight / 2) + 72) - 35, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                            int blink4 = ((this.game.counters[0] / 2) % 3) + 1;
                            this.view.drawSprite(g, this.view.iconSheet, ((GameUtils.screenWidth / 2) - 5) + blink4, nameY + 10 + blink4, 5, 2, null);
                        }
                    }
                    line++;
                }
                // Scroll arrows appear only for more than four entries: up while selectedCol > 0,
                // down while a later entry exists.
                if (this.game.player.gemItemCount > 4) {
                    if (this.selectedCol > 0) {
                        this.view.drawSprite(g, this.view.chromeSheet, (GameUtils.screenWidth / 2) - 10, ((GameUtils.screenHeight / 2) + 72) - 10, 4, 2, null);
                    }
                    if (1 + this.selectedCol < this.game.player.gemItemCount) {
                        this.view.drawSprite(g, this.view.chromeSheet, (GameUtils.screenWidth / 2) + 2, ((GameUtils.screenHeight / 2) + 72) - 10, 4, 3, null);
                    }
                }
                drawSideButtons(g, (GameUtils.screenWidth / 2) - 72, (GameUtils.screenHeight / 2) + 72, 3);
            }
        }
        // Enchant picker: same layout and rules as the gem picker, over player.enchantItems
        // gathered from kind-12 stash entries.
        if (this.failCount == 6) {
            this.view.drawPanel(g, ((GameUtils.screenWidth / 2) - 72) - 5, (GameUtils.screenHeight / 2) - 72, 154, 144, 15196085, 16, 16, 1, 5, 0, false);
            if (this.game.player.enchantItemCount == 0) {
                GameUtils.drawText("没有材料", GameUtils.screenWidth / 2, (GameUtils.screenHeight / 2) - (GameUtils.font.getHeight() / 2), g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                drawSideButtons(g, (GameUtils.screenWidth / 2) - 72, (GameUtils.screenHeight / 2) + 72, 2);
            } else {
                this.view.drawSprite(g, this.view.chromeSheet, GameUtils.screenWidth / 2, (GameUtils.screenHeight / 2) + 32, 16, -1, null);
                int line = 0;
                while (line < this.game.player.enchantItemCount) {
                    if (line <= 3) {
                        short nameX2 = (short) (GameUtils.screenWidth / 2);
                        short nameY2 = (short) ((GameUtils.screenHeight / 2) - 72 + 8 + (line * 24));
                        String[] skName = {""};
                        GameUtils.readField(this.view.itemDefs, this.game.player.enchantItems[line + this.listScroll][0], 0, 0, skName, false);
                        String[] parts10 = GameUtils.split(skName[0], '/');
                        skName[0] = parts10[0];
                        GameUtils.drawText(skName[0] + "   " + this.game.player.enchantItems[line + this.listScroll][1], nameX2, nameY2, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                        if (line + this.listScroll == this.selectedCol) {
                            String[] skDesc = {""};
                            GameUtils.readField(this.view.itemDefs, this.game.player.enchantItems[line + this.listScroll][0], 0, 0, skDesc, false);
                            String[] parts11 = GameUtils.split(skDesc[0], '/');
                            skDesc[0] = parts11[1];
                            GameUtils.drawText(skDesc[0], GameUtils.screenWidth / 2, ((GameUtils.screenHeight / 2) + 72) - 35, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                            int blink5 = ((this.game.counters[0] / 2) % 3) + 1;
                            this.view.drawSprite(g, this.view.iconSheet, ((GameUtils.screenWidth / 2) - 5) + blink5, nameY2 + 10 + blink5, 5, 2, null);
                        }
                    }
                    line++;
                }
                if (this.game.player.enchantItemCount > 4) {
                    if (this.selectedCol > 0) {
                        this.view.drawSprite(g, this.view.chromeSheet, (GameUtils.screenWidth / 2) - 10, ((GameUtils.screenHeight / 2) + 72) - 10, 4, 2, null);
                    }
                    if (1 + this.selectedCol < this.game.player.enchantItemCount) {
                        this.view.drawSprite(g, this.view.chromeSheet, (GameUtils.screenWidth / 2) + 2, ((GameUtils.screenHeight / 2) + 72) - 10, 4, 3, null);
                    }
                }
                drawSideButtons(g, (GameUtils.screenWidth / 2) - 72, (GameUtils.screenHeight / 2) + 72, 3);
            }
        }
        // Refine-stone picker: same layout over player.refineStones from kind-13 entries, on a
        // panel with a different colour argument; it draws no scroll arrows.
        if (this.failCount == 7) {
            this.view.drawPanel(g, ((GameUtils.screenWidth / 2) - 72) - 5, (GameUtils.screenHeight / 2) - 72, 154, 144, 16771517, 16, 16, 1, 5, 0, false);
            if (this.game.player.refineStoneCount == 0) {
                GameUtils.drawText("没有材料", GameUtils.screenWidth / 2, (GameUtils.screenHeight / 2) - (GameUtils.font.getHeight() / 2), g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                drawSideButtons(g, (GameUtils.screenWidth / 2) - 72, (GameUtils.screenHeight / 2) + 72, 2);
            } else {
                this.view.drawSprite(g, this.view.chromeSheet, GameUtils.screenWidth / 2, (GameUtils.screenHeight / 2) + 32, 16, -1, null);
                int line = 0;
                while (line < this.game.player.refineStoneCount) {
                    if (line <= 3) {
                        short nameX3 = (short) (GameUtils.screenWidth / 2);
                        short nameY3 = (short) ((GameUtils.screenHeight / 2) - 72 + 8 + (line * 24));
                        String[] skName2 = {""};
                        GameUtils.readField(this.view.itemDefs, this.game.player.refineStones[line + this.listScroll][0], 0, 0, skName2, false);
                        String[] parts12 = GameUtils.split(skName2[0], '/');
                        skName2[0] = parts12[0];
                        GameUtils.drawText(skName2[0] + "   " + this.game.player.refineStones[line + this.listScroll][1], nameX3, nameY3, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                        if (line + this.listScroll == this.selectedCol) {
                            String[] skDesc2 = {""};
                            GameUtils.readField(this.view.itemDefs, this.game.player.refineStones[line + this.listScroll][0], 0, 0, skDesc2, false);
                            String[] parts13 = GameUtils.split(skDesc2[0], '/');
                            skDesc2[0] = parts13[1];
                            GameUtils.drawText(skDesc2[0], GameUtils.screenWidth / 2, ((GameUtils.screenHeight / 2) + 72) - 35, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                            int blink6 = ((this.game.counters[0] / 2) % 3) + 1;
                            this.view.drawSprite(g, this.view.iconSheet, ((GameUtils.screenWidth / 2) - 5) + blink6, nameY3 + 10 + blink6, 5, 2, null);
                        }
                    }
                    line++;
                }
                drawSideButtons(g, (GameUtils.screenWidth / 2) - 72, (GameUtils.screenHeight / 2) + 72, 3);
            }
        }
        // Side buttons at layout entry 1, measured from the right edge of the screen.
        short[] hint = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 1);
        drawSideButtons(g, GameUtils.screenWidth - hint[0], hint[1], 3);
        // Clearing dirtyFlags marks the frame as drawn; handleInput sets bit 0 again after each
        // input.
        this.game.dirtyFlags = 0;
    }

    /**
     * Handles one input event: a key code, or a touch with x and y packed into pointer. A touch is
     * first mapped to a key code through touch areas that depend on the open popup, so both paths
     * end in the same switch. Confirm keys open or run actions, direction keys move the cursor, -7
     * backs out one level, and KEY_NUM1 and KEY_NUM3 change slot.
     */
    @Override
    final void handleInput(int keyCode, int pointer) {
        // While the player is frozen, has the shield up or is stunned, the reload and touch
        // mapping are skipped, but the key switch below still runs on the raw keyCode.
        if (!this.game.player.frozen && !this.game.player.shieldUp && !this.game.player.stunned) {
            this.view.clearPointer();
            // Calls loadItems and refreshes cellCount on every event, before any key is applied.
            loadItems(2, this.pageIndex);
            this.cellCount = getPaddedCount(0);
            if (pointer != 0) {
                // x is in the high 16 bits and y in the low 16: pointer = (120 << 16) | 200 gives
                // px = 120, py = 200.
                int px = pointer >> 16;
                int py = pointer & 0xFFFF;
                this.view.clearTouchAreas();
                // Two fixed boxes map to -6 (confirm) and -7 (back); a hit replaces keyCode, and a
                // zero result means no area was hit.
                this.view.setTouchArea(0, 33, 250, 20, 20, -6);
                this.view.setTouchArea(1, 187, 250, 20, 20, -7);
                keyCode = this.view.hitTest(px, py);
                // On the tab bar, a tap on the large body area also counts as -6, which enters
                // grid mode; handleTabPointer handles taps on the tabs.
                if (InventoryMenu.menuMode == 0) {
                    this.view.setTouchArea(2, 32, 70, 176, 185, -6);
                    keyCode = this.view.hitTest(px, py);
                    handleTabPointer(px, py, InventoryMenu.selection);
                } else if (this.failCount == 0) {
                    this.resistDiff = 0;
                    this.magicDiff = 0;
                    this.luckDiff = 0;
                    this.dodgeDiff = 0;
                    this.critDiff = 0;
                    this.speedDiff = 0;
                    this.mpDiff = 0;
                    this.hpDiff = 0;
                    this.defenseDiff = 0;
                    this.attackDiff = 0;
                    this.scrollOffset = 0;
                    this.scrollDelay = 0;
                    int slotHit = 0;
                    // Only when neither soft button was hit: first the nine slots, then the arrows
                    // and page keys, then the grid cells.
                    if (keyCode == 0) {
                        int[] rect = new int[4];
                        for (int slot = 0; slot < 9; slot++) {
                            short[] slotPos = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, slot + 8);
                            // Each slot is tested as an 18-by-18 box centred on its layout point,
                            // 9 pixels each way.
                            rect[0] = slotPos[0] - 9;
                            rect[1] = slotPos[1] - 9;
                            rect[2] = slotPos[0] + 9;
                            rect[3] = slotPos[1] + 9;
                            if (GameUtils.inRect(rect, px, py)) {
                                // A second tap on the slot that already has focus on the strip
                                // acts as confirm and opens its action popup.
                                if (slot == this.pageIndex && InventoryMenu.subMode == 0) {
                                    keyCode = Canvas.KEY_NUM5;
                                }
                                // A tap on a slot moves focus to the strip, selects that slot,
                                // puts the grid cursor at 0, reloads the list and drops both
                                // caches.
                                InventoryMenu.subMode = 0;
                                this.hoverSlot = -1;
                                this.focusSlot = -1;
                                this.pageIndex = (short) slot;
                                this.pageCount = 0;
                                loadItems(2, this.pageIndex);
                                this.cellCount = getPaddedCount(0);
                                slotHit = 1;
                            }
                        }
                        if (slotHit == 0) {
                            this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 8);
                            short[] arrows = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, InventoryMenu.selection, 5);
                            // Two areas beside layout entry 5 map to KEY_NUM2 and KEY_NUM8; two
                            // fixed boxes map to KEY_NUM1 and KEY_NUM3, which switch to the
                            // previous and next slot.
                            this.view.setTouchArea(0, arrows[0] - 9, arrows[1] - 50, 15, 20, Canvas.KEY_NUM2);
                            this.view.setTouchArea(1, arrows[0] - 9, arrows[1] - 10, 15, 20, Canvas.KEY_NUM8);
                            this.view.setTouchArea(2, 34, 73, 15, 15, Canvas.KEY_NUM1);
                            this.view.setTouchArea(3, 188, 72, 15, 15, Canvas.KEY_NUM3);
                            if ((keyCode = this.view.hitTest(px, py)) == 0) {
                                byte cols = this.gridDims[0];
                                // Same row count and page start as paint, so taps map to the cells
                                // drawn on the current page.
                                int totalRows = this.cellCount / cols + (this.cellCount % cols + (cols - 1)) / cols;
                                int rows = totalRows;
                                if (totalRows > this.gridDims[1]) {
                                    rows = this.gridDims[1];
                                }
                                int pageStart = this.pageCount / (rows * cols) * (rows * cols);
                                int cell;
                                // hitGrid gives a cell index from the origin (89, 93) with
                                // 16-pixel cells, or -1 for a miss. Adding pageStart gives the
                                // list index, which must stay below cellCount.
                                if ((cell = GameUtils.hitGrid(px, py, rows, cols, 89, 93, this.gridDims[2], this.gridDims[2], 0, 0)) != -1 && cell + pageStart < this.cellCount) {
                                    // A second tap on the focused cell acts as confirm, which
                                    // opens its action popup.
                                    if (cell + pageStart == this.pageCount && InventoryMenu.subMode == 1) {
                                        keyCode = Canvas.KEY_NUM5;
                                    }
                                    this.pageCount = (short) (cell + pageStart);
                                    InventoryMenu.subMode = 1;
                                    this.hoverSlot = -1;
                                    this.focusSlot = -1;
                                }
                            }
                        }
                    }
                } else if (this.failCount == 1) {
                    // Action popup taps: two buttons along the popup's bottom edge, placed with
                    // the same height formula as paint, then the option rows.
                    this.view.clearTouchAreas();
                    short boxH = (short) (24 * (this.extraStats.length + 1));
                    this.view.setTouchArea(0, (GameUtils.screenWidth / 2) - 35, ((GameUtils.screenHeight / 2) - (boxH / 2)) + (boxH - 19), 18, 18, -6);
                    this.view.setTouchArea(1, (GameUtils.screenWidth / 2) + 17, ((GameUtils.screenHeight / 2) - (boxH / 2)) + (boxH - 19), 18, 18, -7);
                    keyCode = this.view.hitTest(px, py);
                    int pick2;
                    // One column of option rows, 73 pixels wide and 25 high from the popup top; a
                    // second tap on the highlighted row confirms it.
                    if ((pick2 = GameUtils.hitGrid(px, py, this.extraStats.length, 1, (GameUtils.screenWidth / 2) - 38, (GameUtils.screenHeight / 2) - (boxH / 2), 73, 25, 0, 0)) != -1) {
                        if (pick2 == this.selectedCol) {
                            keyCode = Canvas.KEY_NUM5;
                        }
                        this.selectedCol = (short) pick2;
                    }
                } else if (this.failCount == 2) {
                    this.view.clearTouchAreas();
                    // Details popup taps: scroll up and down as KEY_NUM2 and KEY_NUM8, and a back
                    // button as -7.
                    this.view.setTouchArea(0, 106, 214, 11, 11, Canvas.KEY_NUM2);
                    this.view.setTouchArea(1, 121, 214, 11, 11, Canvas.KEY_NUM8);
                    this.view.setTouchArea(2, 180, 214, 18, 15, -7);
                    keyCode = this.view.hitTest(px, py);
                } else if (this.failCount == 3) {
                    this.view.clearTouchAreas();
                    // Socket popup taps: confirm and back buttons, then one row per hole from (56,
                    // 104), 24 pixels apart; a second tap on the selected hole confirms it.
                    byte sockets = socketCount(InventoryMenu.subMode == 1 ? this.listItems[this.pageCount][0] : this.game.player.stats[15 + this.pageIndex] - 1);
                    this.view.setTouchArea(0, 47, 205, 18, 15, -6);
                    this.view.setTouchArea(1, 176, 205, 18, 15, -7);
                    keyCode = this.view.hitTest(px, py);
                    int pick;
                    if ((pick = GameUtils.hitGrid(px, py, sockets, 1, 56, 104, 22, 24, 0, 0)) != -1) {
                        if (pick == this.selectedRow) {
                            keyCode = Canvas.KEY_NUM5;
                        }
                        this.selectedRow = (short) pick;
                    }
                } else if (this.failCount == 4) {
                    this.view.clearTouchAreas();
                    this.view.setTouchArea(0, 47, 180, 18, 15, -6);
                    this.view.setTouchArea(1, 176, 180, 18, 15, -7);
                    // Enchant popup: a tap on the single slot sends -5, handled as confirm.
                    this.view.setTouchArea(2, 56, 129, 22, 22, -5);
                    keyCode = this.view.hitTest(px, py);
                } else if (this.failCount == 5 || this.failCount == 6 || this.failCount == 7) {
                    this.view.clearTouchAreas();
                    // All three pickers share one set of areas: scroll up and down, confirm and
                    // back.
                    this.view.setTouchArea(0, 106, 214, 11, 11, Canvas.KEY_NUM2);
                    this.view.setTouchArea(1, 121, 214, 11, 11, Canvas.KEY_NUM8);
                    this.view.setTouchArea(2, 47, 214, 18, 15, -6);
                    this.view.setTouchArea(3, 176, 214, 18, 15, -7);
                    keyCode = this.view.hitTest(px, py);
                }
            }
        }
        // Any input drops hoverSlot, so the next paint recomputes the stat preview for the focused
        // cell.
        if (keyCode != 0 || pointer != 0) {
            this.hoverSlot = -1;
        }
        switch (keyCode) {
            // Back key. In grid mode without a popup it returns focus to the tab bar and resets
            // the cursor state; inside a popup it steps back one level; on the tab bar it closes
            // the screen.
            case -7:
                this.spiritDiff = 0;
                this.resistDiff = 0;
                this.magicDiff = 0;
                this.luckDiff = 0;
                this.dodgeDiff = 0;
                this.critDiff = 0;
                this.speedDiff = 0;
                this.mpDiff = 0;
                this.hpDiff = 0;
                this.defenseDiff = 0;
                this.attackDiff = 0;
                // Leaving grid mode clears listItems and sets cellCount back to one page of 18
                // cells.
                if (InventoryMenu.menuMode == 1 && this.failCount == 0) {
                    this.scrollOffset = 0;
                    this.scrollDelay = 0;
                    InventoryMenu.menuMode = 0;
                    this.selectedRow = 0;
                    this.selectedCol = 0;
                    this.pageCount = 0;
                    this.pageIndex = 0;
                    InventoryMenu.subMode = 0;
                    this.hoverSlot = -1;
                    this.focusSlot = -1;
                    this.listItems = null;
                    this.cellCount = (short) (this.gridDims[0] * this.gridDims[1]);
                    this.view.clearKeys();
                    this.view.clearTouchAreas();
                    break;
                }
                switch (this.failCount) {
                    // Reached only when menuMode is not 1, since grid mode with no popup was
                    // handled above; the return skips the selection and dirtyFlags updates at the
                    // end.
                    case 0:
                        this.game.hideHud = false;
                        this.pageCount = 0;
                        this.pageIndex = 0;
                        close();
                        return;
                    // Closing the action popup calls clearStats and puts the cursor back on the
                    // first option.
                    case 1:
                        this.selectedCol = 0;
                        clearStats();
                        this.failCount = 0;
                        break;
                    case 2:
                        this.failCount = 0;
                        break;
                    case 3:
                        this.selectedRow = 0;
                        this.failCount = 0;
                        break;
                    case 4:
                        this.failCount = 0;
                        break;
                    // Pickers step back to the popup they came from: gem picker to sockets (3),
                    // enchant picker to the enchant slot (4), and the refine picker straight to no
                    // popup.
                    case 5:
                        this.selectedCol = 0;
                        this.failCount = 3;
                        break;
                    case 6:
                        this.selectedCol = 0;
                        this.failCount = 4;
                        break;
                    case 7:
                        this.selectedCol = 0;
                        this.failCount = 0;
                        break;
                    default:
                        break;
                }
                // Clears the view's key state and touch areas after each back step, as the other
                // cases do after theirs.
                this.view.clearKeys();
                this.view.clearTouchAreas();
                break;
            // Confirm: -6, -5 and KEY_NUM5 act alike, and taps on an already focused cell or row
            // were turned into KEY_NUM5 above.
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                this.spiritDiff = 0;
                this.resistDiff = 0;
                this.magicDiff = 0;
                this.luckDiff = 0;
                this.dodgeDiff = 0;
                this.critDiff = 0;
                this.speedDiff = 0;
                this.mpDiff = 0;
                this.hpDiff = 0;
                this.defenseDiff = 0;
                this.attackDiff = 0;
                // On the tab bar, confirm enters grid mode on the current slot and loads its list.
                if (InventoryMenu.menuMode == 0) {
                    this.scrollOffset = 0;
                    this.scrollDelay = 0;
                    InventoryMenu.menuMode = 1;
                    this.hoverSlot = -1;
                    this.focusSlot = -1;
                    loadItems(2, this.pageIndex);
                    this.cellCount = getPaddedCount(0);
                } else if (this.failCount == 0) {
                    // pageIndex <= 7 excludes slot 8, so it never opens an action popup from the
                    // strip.
                    if (InventoryMenu.subMode == 0 && this.pageIndex <= 7 && this.game.player.stats[15 + this.pageIndex] > 0) {
                        updateActionFlags(this.pageIndex);
                        this.failCount = 1;
                    }
                    // A grid cell opens the popup only when it holds a real entry, not a padding
                    // cell.
                    if (InventoryMenu.subMode == 1 && this.listItems != null && this.pageCount < this.listItems.length) {
                        updateActionFlags(this.pageCount);
                        this.failCount = 1;
                    }
                } else if (this.failCount == 1) {
                    // The selected code comes from extraStats, which updateActionFlags built when
                    // the popup opened.
                    switch (this.extraStats[this.selectedCol]) {
                        // Equip: updateActionFlags offers code 0 only for grid entries of kind
                        // below 9, so listItems[pageCount] is a real equipment entry here.
                        case 0: {
                            String[] name = {""};
                            GameUtils.readField(this.game.canvas.equipDefs, this.listItems[this.pageCount][0], 0, 0, name, false);
                            name[0] = GameUtils.split(name[0], '/')[0];
                            // A positive [9] adds a prefix to the name shown in the confirmation
                            // message.
                            if (this.listItems[this.pageCount][9] > 0) {
                                name[0] = "卓越的" + name[0];
                            }
                            // Kind 1 goes to slot 0. The worn item's effects are removed with -1,
                            // appearance 0 takes field 15 of the new definition, and setEquipped
                            // is called for both entries. Then equipSlots[0][0] is read again and
                            // whatever slot 0 now holds has its effects added with +1.
                            if (this.listItems[this.pageCount][3] == 1) {
                                applyItemEffects(this.game.player.equipSlots[0][0] - 1, -1);
                                this.view.setAppearance(0, GameUtils.readField(this.game.canvas.equipDefs, this.listItems[this.pageCount][0], 15, 0, null, false));
                                setEquipped(this.game.player.equipSlots[0], 1, 0, false);
                                setEquipped(this.listItems[this.pageCount], 0, 0, false);
                                applyItemEffects(this.game.player.equipSlots[0][0] - 1, 1);
                            } else {
                                // Kind k maps to equipSlots[k - 1]; only kind 2 also changes
                                // appearance 1.
                                applyItemEffects(this.game.player.equipSlots[this.listItems[this.pageCount][3] - 1][0] - 1, -1);
                                if (this.listItems[this.pageCount][3] == 2) {
                                    this.view.setAppearance(1, GameUtils.readField(this.game.canvas.equipDefs, this.listItems[this.pageCount][0], 15, 0, null, false));
                                }
                                setEquipped(this.game.player.equipSlots[this.listItems[this.pageCount][3] - 1], 1, this.listItems[this.pageCount][3] - 1, false);
                                // keep a copy of the picked entry, it is overwritten by the swap
                                short[] save = new short[4];
                                save[0] = this.listItems[this.pageCount][0];
                                save[1] = this.listItems[this.pageCount][1];
                                save[2] = this.listItems[this.pageCount][2];
                                save[3] = this.listItems[this.pageCount][3];
                                setEquipped(this.listItems[this.pageCount], 0, this.listItems[this.pageCount][3] - 1, false);
                                // applyItemEffects gets save[0] with +1, adding the new item's
                                // effects after the old item's were removed above.
                                applyItemEffects(save[0], 1);
                            }
                            // Equipping can also complete the set checked by isFullyEnhanced, so
                            // achievement 28 is tested here as well as after refining.
                            if (isFullyEnhanced(6)) {
                                this.game.unlockAchievement(28, true);
                            }
                            this.scrollOffset = 0;
                            this.scrollDelay = 0;
                            this.failCount = 0;
                            this.selectedCol = 0;
                            this.focusSlot = -1;
                            // Confirms with message 102 followed by the possibly prefixed item
                            // name.
                            DialogMenu.getInstance(this.game).show(this.game.messages[102] + name[0], null, 2);
                            this.hoverSlot = -1;
                            clearStats();
                            break;
                        }
                        // Use: one item leaves the stack only when player.useItem reports success;
                        // the list is reloaded either way.
                        case 2:
                            if (this.game.player.useItem(this.listItems[this.pageCount][0])) {
                                adjustStack(this.listItems[this.pageCount][0], this.listItems[this.pageCount][3], -1, this.listItems[this.pageCount][1], 0, 0, 0, 0, 0, 0);
                            }
                            loadItems(2, this.pageIndex);
                            this.failCount = 0;
                            this.selectedCol = 0;
                            clearStats();
                            break;
                        // Refine: the level comes from the worn slot or the grid entry. At level 9
                        // a message is shown and the action popup stays open, which keeps
                        // refineItem from reading enhanceRates past its last index.
                        case 4: {
                            short edLevel;
                            if (InventoryMenu.subMode == 0) {
                                edLevel = this.game.player.equipSlots[this.pageIndex][8];
                            } else {
                                edLevel = this.listItems[this.pageCount][8];
                            }
                            if (edLevel == 9) {
                                DialogMenu.getInstance(this.game).show("精炼已达最高级", null, 2);
                                break;
                            }
                            this.listScroll = 0;
                            // Gathers refine stones into player.refineStones and opens the refine
                            // picker even when none were found, so the picker can show its
                            // no-materials text.
                            this.game.player.refineStoneCount = collectRefineStones();
                            this.failCount = 7;
                            this.selectedCol = 0;
                            clearStats();
                            break;
                        }
                        // Codes 5, 6 and 8 only open the socket, enchant or details popup.
                        case 5:
                            this.failCount = 3;
                            this.selectedCol = 0;
                            clearStats();
                            break;
                        case 6:
                            this.failCount = 4;
                            this.selectedCol = 0;
                            clearStats();
                            break;
                        case 8:
                            this.listScroll = 0;
                            this.failCount = 2;
                            this.selectedCol = 0;
                            clearStats();
                            break;
                        // Discard asks first with message 91. On yes the whole stack is removed by
                        // passing minus its count [2] together with every attribute of the entry;
                        // on no the popup stays open.
                        case 9:
                            if (DialogMenu.getInstance(this.game).confirm(this.game.messages[91], 0)) {
                                adjustStack(this.listItems[this.pageCount][0], this.listItems[this.pageCount][3], -this.listItems[this.pageCount][2], this.listItems[this.pageCount][1], this.listItems[this.pageCount][4], this.listItems[this.pageCount][5], this.listItems[this.pageCount][6], this.listItems[this.pageCount][7], this.listItems[this.pageCount][8], this.listItems[this.pageCount][9]);
                                loadItems(2, this.pageIndex);
                                this.failCount = 0;
                                this.selectedCol = 0;
                                clearStats();
                            }
                            this.hoverSlot = -1;
                            this.focusSlot = -1;
                            break;
                        default:
                            break;
                    }
                    // The deltas are zeroed again after whichever action ran, so the next paint,
                    // with hoverSlot reset, builds the preview from zero.
                    this.spiritDiff = 0;
                    this.resistDiff = 0;
                    this.magicDiff = 0;
                    this.luckDiff = 0;
                    this.dodgeDiff = 0;
                    this.critDiff = 0;
                    this.speedDiff = 0;
                    this.mpDiff = 0;
                    this.hpDiff = 0;
                    this.defenseDiff = 0;
                    this.attackDiff = 0;
                } else if (this.failCount == 3) {
                    // Confirm in the socket popup opens the gem picker for the selected hole; each
                    // gemItems row holds {item id, stack count, stash index}.
                    this.listScroll = 0;
                    this.game.player.gemItemCount = countItemsOfKind11();
                    if (this.game.player.gemItemCount > 0) {
                        // The array is rebuilt only when there are gems; with none the old array
                        // stays, and a gemItemCount of 0 keeps every reader away from it.
                        this.game.player.gemItems = new short[this.game.player.gemItemCount][3];
                        short cnt = 0;
                        for (int i = 0; i < this.stashItems.length; i++) {
                            if (this.stashItems[i][3] == 11) {
                                this.game.player.gemItems[cnt][0] = this.stashItems[i][0];
                                this.game.player.gemItems[cnt][1] = this.stashItems[i][2];
                                this.game.player.gemItems[cnt][2] = (short) i;
                                cnt++;
                            }
                        }
                    }
                    // The picker opens even with zero gems so it can show its empty message.
                    this.failCount = 5;
                } else if (this.failCount == 4) {
                    // Same gathering for enchant items of kind 12 into player.enchantItems.
                    this.listScroll = 0;
                    this.game.player.enchantItemCount = countItemsOfKind12();
                    if (this.game.player.enchantItemCount > 0) {
                        this.game.player.enchantItems = new short[this.game.player.enchantItemCount][3];
                        short cnt2 = 0;
                        for (int i = 0; i < this.stashItems.length; i++) {
                            if (this.stashItems[i][3] == 12) {
                                this.game.player.enchantItems[cnt2][0] = this.stashItems[i][0];
                                this.game.player.enchantItems[cnt2][1] = this.stashItems[i][2];
                                this.game.player.enchantItems[cnt2][2] = (short) i;
                                cnt2++;
                            }
                        }
                    }
                    this.failCount = 6;
                } else if (this.failCount == 5) {
                    // With no gems, confirm does nothing and the picker stays open.
                    if (this.game.player.gemItemCount > 0) {
                        // Field 2 of the chosen stash item's definition is the value stored in the
                        // hole; readers later look it up at that value + gemOffset - 1.
                        socketGem(this.pageCount, GameUtils.readField(this.view.itemDefs, this.game.player.gemItems[this.selectedCol][0], 2, 0, null, false));
                        // socketGem reads selectedRow (the hole) and selectedCol (the picked gem),
                        // so these resets must stay after the call.
                        this.selectedRow = 0;
                        this.selectedCol = 0;
                        this.failCount = 0;
                    }
                } else if (this.failCount == 6) {
                    if (this.game.player.enchantItemCount > 0) {
                        // Same for enchanting: field 2 of the item's definition becomes the stored
                        // enchant value, and applyEnchantScroll reads selectedCol before it is
                        // reset.
                        applyEnchantScroll(this.pageCount, GameUtils.readField(this.view.itemDefs, this.game.player.enchantItems[this.selectedCol][0], 2, 0, null, false));
                        this.selectedCol = 0;
                        this.failCount = 0;
                    }
                } else if (this.failCount == 7 && this.game.player.refineStoneCount > 0) {
                    // Refining consumes the stone at selectedCol; field 2 of its definition is
                    // passed as runeId, and 2 means a guaranteed success.
                    refineItem(this.pageCount, GameUtils.readField(this.view.itemDefs, this.game.player.refineStones[this.selectedCol][0], 2, 0, null, false));
                    this.selectedCol = 0;
                    this.failCount = 0;
                }
                this.view.clearKeys();
                this.view.clearTouchAreas();
                break;
            // Direction keys: -1 pairs with KEY_NUM2 and -2 with KEY_NUM8, while -3, -4, KEY_NUM4
            // and KEY_NUM6 form the other pair of directions.
            case -4:
            case -3:
            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                this.spiritDiff = 0;
                this.resistDiff = 0;
                this.magicDiff = 0;
                this.luckDiff = 0;
                this.dodgeDiff = 0;
                this.critDiff = 0;
                this.speedDiff = 0;
                this.mpDiff = 0;
                this.hpDiff = 0;
                this.defenseDiff = 0;
                this.attackDiff = 0;
                if (InventoryMenu.menuMode == 0) {
                    // On the tab bar, -3, -4, KEY_NUM4 and KEY_NUM6 switch tabs, while -2 or
                    // KEY_NUM8 enters grid mode, the same as confirm.
                    if (keyCode == -4 || keyCode == -3 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6) {
                        switchTab(keyCode, InventoryMenu.selection);
                    }
                    if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
                        this.scrollOffset = 0;
                        this.scrollDelay = 0;
                        InventoryMenu.menuMode = 1;
                        this.hoverSlot = -1;
                        this.focusSlot = -1;
                        loadItems(2, this.pageIndex);
                        this.cellCount = getPaddedCount(0);
                    }
                } else if (this.failCount == 0) {
                    this.scrollOffset = 0;
                    this.scrollDelay = 0;
                    switch (InventoryMenu.subMode) {
                        case 0:
                            // On the strip, any key except -2 or KEY_NUM8 steps pageIndex across
                            // the nine slots through stepIndex and reloads that slot's list; those
                            // two move focus to grid cell 0.
                            if (keyCode != -2 && keyCode != Canvas.KEY_NUM8) {
                                this.pageIndex = (short) GameUtils.stepIndex(this.pageIndex, 9, keyCode, 5);
                                loadItems(2, this.pageIndex);
                                this.cellCount = getPaddedCount(0);
                                break;
                            }
                            InventoryMenu.subMode = 1;
                            this.hoverSlot = -1;
                            this.focusSlot = -1;
                            this.pageCount = 0;
                            break;
                        case 1: {
                            // -1 or KEY_NUM2 from the first row (indices 0 to 5) leaves the grid
                            // for the slot strip.
                            if (this.pageCount < this.gridDims[0] && (keyCode == -1 || keyCode == Canvas.KEY_NUM2)) {
                                InventoryMenu.subMode = 0;
                                this.hoverSlot = -1;
                                this.focusSlot = -1;
                                this.pageCount = 0;
                                loadItems(2, this.pageIndex);
                                this.cellCount = getPaddedCount(0);
                                break;
                            }
                            // Row count by ceiling division over all cells, not just one page: 18
                            // cells give 3, 24 give 4.
                            int lines = this.cellCount / this.gridDims[0] + (this.cellCount % this.gridDims[0] + (this.gridDims[0] - 1)) / this.gridDims[0];
                            // wrapIndex gets the row count, the column count and the last valid
                            // index, cellCount - 1; paint then shows whichever page contains the
                            // new pageCount.
                            this.pageCount = (short) wrapIndex(this.pageCount, lines, this.gridDims[0], this.cellCount - 1, keyCode);
                            break;
                        }
                        default:
                            break;
                    }
                } else if (this.failCount == 1) {
                    // In the action popup, direction keys step through the extraStats entries.
                    this.selectedCol = (byte) GameUtils.stepIndex(this.selectedCol, this.extraStats.length, keyCode, 2);
                } else if (this.failCount == 2) {
                    // Scroll positions run from 0 to descLines.length - visLines: 15 lines with 11
                    // visible give stepIndex a count of 5.
                    int visLines = 134 / this.view.lineHeight;
                    if (this.descLines.length > visLines) {
                        this.listScroll = GameUtils.stepIndex(this.listScroll, this.descLines.length - visLines + 1, keyCode, 2);
                    }
                } else if (this.failCount == 3) {
                    // Steps through the holes of the item being socketed.
                    byte cnt = socketCount(InventoryMenu.subMode == 1 ? this.listItems[this.pageCount][0] : this.game.player.stats[15 + this.pageIndex] - 1);
                    this.selectedRow = (byte) GameUtils.stepIndex(this.selectedRow, cnt, keyCode, 2);
                } else if (this.failCount == 5) {
                    if (this.game.player.gemItemCount > 0) {
                        this.selectedCol = (byte) GameUtils.stepIndex(this.selectedCol, this.game.player.gemItemCount, keyCode, 2);
                        // Keeps the selection inside the four drawn rows: selectedCol = 5 sets
                        // listScroll to 2, so rows show entries 2 to 5 with the cursor on the last
                        // row.
                        if (this.selectedCol > 2) {
                            this.listScroll = (short) (this.selectedCol - 3);
                        }
                    }
                } else if (this.failCount == 6) {
                    if (this.game.player.enchantItemCount > 0) {
                        this.selectedCol = (byte) GameUtils.stepIndex(this.selectedCol, this.game.player.enchantItemCount, keyCode, 2);
                        if (this.selectedCol > 2) {
                            this.listScroll = (short) (this.selectedCol - 3);
                        }
                    }
                } else if (this.failCount == 7 && this.game.player.refineStoneCount > 0) {
                    this.selectedCol = (byte) GameUtils.stepIndex(this.selectedCol, this.game.player.refineStoneCount, keyCode, 2);
                    if (this.selectedCol > 2) {
                        this.listScroll = (short) (this.selectedCol - 3);
                    }
                }
                this.view.clearKeys();
                this.view.clearTouchAreas();
                break;
            // KEY_NUM1 moves to the previous slot, wrapping from 0 to 8, and returns focus to the
            // strip; on the tab bar or in a popup it only clears the preview deltas.
            case Canvas.KEY_NUM1:
                this.spiritDiff = 0;
                this.resistDiff = 0;
                this.magicDiff = 0;
                this.luckDiff = 0;
                this.dodgeDiff = 0;
                this.critDiff = 0;
                this.speedDiff = 0;
                this.mpDiff = 0;
                this.hpDiff = 0;
                this.defenseDiff = 0;
                this.attackDiff = 0;
                if (InventoryMenu.menuMode == 1 && this.failCount == 0) {
                    this.scrollOffset = 0;
                    this.scrollDelay = 0;
                    if (this.pageIndex == 0) {
                        this.pageIndex = 8;
                    } else {
                        this.pageIndex--;
                    }
                    loadItems(2, this.pageIndex);
                    this.cellCount = getPaddedCount(0);
                    InventoryMenu.subMode = 0;
                    this.pageCount = 0;
                    this.hoverSlot = -1;
                    this.focusSlot = -1;
                    this.view.clearKeys();
                    this.view.clearTouchAreas();
                }
                break;
            // KEY_NUM3 mirrors it: next slot, wrapping from 8 to 0.
            case Canvas.KEY_NUM3:
                this.spiritDiff = 0;
                this.resistDiff = 0;
                this.magicDiff = 0;
                this.luckDiff = 0;
                this.dodgeDiff = 0;
                this.critDiff = 0;
                this.speedDiff = 0;
                this.mpDiff = 0;
                this.hpDiff = 0;
                this.defenseDiff = 0;
                this.attackDiff = 0;
                if (InventoryMenu.menuMode == 1 && this.failCount == 0) {
                    this.scrollOffset = 0;
                    this.scrollDelay = 0;
                    if (this.pageIndex == 8) {
                        this.pageIndex = 0;
                    } else {
                        this.pageIndex++;
                    }
                    loadItems(2, this.pageIndex);
                    this.cellCount = getPaddedCount(0);
                    this.pageCount = 0;
                    InventoryMenu.subMode = 0;
                    this.hoverSlot = -1;
                    this.focusSlot = -1;
                    this.view.clearKeys();
                    this.view.clearTouchAreas();
                }
                break;
            default:
                break;
        }
        // Every path except closing the screen sets selection to 1 and sets bit 0 of dirtyFlags,
        // which paint clears when it finishes.
        InventoryMenu.selection = 1;
        this.game.dirtyFlags |= 1;
    }

    /**
     * Returns the display name of a slot's worn item (subMode 0) or of a grid entry (subMode 1),
     * taken from segment 0 of the definition text. Equipment names get the refine and [9]
     * prefixes. Empty slots, slot 8 and indices past the list yield "".
     */
    private String itemTitle(int slot) {
        String[] name = {""};
        if (InventoryMenu.subMode == 0) {
            if (this.game.player.stats[slot + 15] > 0 && slot != 8) {
                GameUtils.readField(this.view.equipDefs, this.game.player.stats[slot + 15] - 1, 0, 0, name, false);
                String[] parts = GameUtils.split(name[0], '/');
                name[0] = parts[0];
                // The prefixes stack outward: level 3 with [9] set gives "+3", then the [9]
                // prefix, then the name.
                if (this.game.player.equipSlots[slot][9] > 0) {
                    name[0] = "卓越的" + name[0];
                }
                if (this.game.player.equipSlots[slot][8] > 0) {
                    name[0] = "+" + this.game.player.equipSlots[slot][8] + name[0];
                }
            }
        } else if (InventoryMenu.subMode == 1 && this.listItems != null && slot < this.listItems.length) {
            // For grid entries [1] selects the definition table: 2 is materialDefs (shifted by
            // materialOffset), 1 is itemDefs, anything else equipDefs.
            if (this.listItems[slot][1] == 2) {
                GameUtils.readField(this.view.materialDefs, this.listItems[slot][0] - this.game.player.materialOffset, 0, 0, name, false);
                String[] parts2 = GameUtils.split(name[0], '/');
                name[0] = parts2[0];
            } else if (this.listItems[slot][1] == 1) {
                GameUtils.readField(this.view.itemDefs, this.listItems[slot][0], 0, 0, name, false);
                String[] parts3 = GameUtils.split(name[0], '/');
                name[0] = parts3[0];
            } else {
                GameUtils.readField(this.view.equipDefs, this.listItems[slot][0], 0, 0, name, false);
                String[] parts4 = GameUtils.split(name[0], '/');
                name[0] = parts4[0];
                if (this.listItems[slot][9] > 0) {
                    name[0] = "卓越的" + name[0];
                }
                if (this.listItems[slot][8] > 0) {
                    name[0] = "+" + this.listItems[slot][8] + name[0];
                }
            }
        }
        return name[0];
    }

    /**
     * Returns the description used by the hint box and the details popup: segment 2 of the
     * definition for equipment with [9] set, segment 1 otherwise. Grid entries whose [1] is not 0,
     * 1 or 2 yield "".
     */
    private String itemDescription(int slot) {
        String[] desc = {""};
        if (InventoryMenu.subMode == 0) {
            if (this.game.player.stats[slot + 15] > 0 && slot != 8) {
                // Both branches read the same row; only the segment index differs.
                if (this.game.player.equipSlots[slot][9] > 0) {
                    GameUtils.readField(this.view.equipDefs, this.game.player.stats[slot + 15] - 1, 0, 0, desc, false);
                    String[] parts = GameUtils.split(desc[0], '/');
                    desc[0] = parts[2];
                } else {
                    GameUtils.readField(this.view.equipDefs, this.game.player.stats[slot + 15] - 1, 0, 0, desc, false);
                    String[] parts2 = GameUtils.split(desc[0], '/');
                    desc[0] = parts2[1];
                }
            }
        } else if (InventoryMenu.subMode == 1 && this.listItems != null && slot < this.listItems.length) {
            if (this.listItems[slot][1] == 2) {
                GameUtils.readField(this.view.materialDefs, this.listItems[slot][0] - this.game.player.materialOffset, 0, 0, desc, false);
                String[] parts3 = GameUtils.split(desc[0], '/');
                desc[0] = parts3[1];
            } else if (this.listItems[slot][1] == 1) {
                GameUtils.readField(this.view.itemDefs, this.listItems[slot][0], 0, 0, desc, false);
                String[] parts4 = GameUtils.split(desc[0], '/');
                desc[0] = parts4[1];
            } else if (this.listItems[slot][1] == 0) {
                if (this.listItems[slot][9] > 0) {
                    GameUtils.readField(this.view.equipDefs, this.listItems[slot][0], 0, 0, desc, false);
                    String[] parts5 = GameUtils.split(desc[0], '/');
                    desc[0] = parts5[2];
                } else {
                    GameUtils.readField(this.view.equipDefs, this.listItems[slot][0], 0, 0, desc, false);
                    String[] parts6 = GameUtils.split(desc[0], '/');
                    desc[0] = parts6[1];
                }
            }
        }
        return desc[0];
    }

    /**
     * Sets statBonus entries to 1 for each action the focused item allows, then packs their
     * indices in ascending order into extraStats, which drives both the popup rows and the codes
     * dispatched on confirm. Flags are only set here, never cleared, so statBonus must be all zero
     * on entry for the list to match the item.
     */
    private void updateActionFlags(int slot) {
        byte count = 0;
        if (InventoryMenu.subMode == 0) {
            if (this.game.player.stats[slot + 15] > 0) {
                // A worn item gets details (8).
                this.statBonus[8] = 1;
                // Refine (4) is offered for every slot except 5, 6 and 7; sockets (5) when the
                // definition has holes; enchant (6) only for slot 0.
                if (slot != 5 && slot != 6 && slot != 7) {
                    this.statBonus[4] = 1;
                }
                if (socketCount(this.game.player.stats[slot + 15] - 1) > 0) {
                    this.statBonus[5] = 1;
                }
                if (slot == 0) {
                    this.statBonus[6] = 1;
                }
            }
        } else if (InventoryMenu.subMode == 1 && this.listItems != null && slot < this.listItems.length) {
            this.statBonus[8] = 1;
            // Grid entries of kind 14 and of kinds 9 and 10 offer use (2). Kinds below 9 offer
            // equip (0), plus refine (4) below kind 6, sockets (5) when there are holes and
            // enchant (6) for kind 1. Kinds 11 to 13 and 15 up get only details and discard.
            if (this.listItems[slot][3] == 14) {
                this.statBonus[2] = 1;
            } else if (this.listItems[slot][3] < 11) {
                if (this.listItems[slot][3] >= 9) {
                    this.statBonus[2] = 1;
                } else {
                    this.statBonus[0] = 1;
                    if (this.listItems[slot][3] < 6) {
                        this.statBonus[4] = 1;
                    }
                    if (socketCount(this.listItems[slot][0]) > 0) {
                        this.statBonus[5] = 1;
                    }
                    if (this.listItems[slot][3] == 1) {
                        this.statBonus[6] = 1;
                    }
                }
            }
            // Discard (9) is offered for every grid entry and never for a worn item.
            this.statBonus[9] = 1;
        }
        // Two passes: count the flags, then fill an array of that size. A worn slot-0 item with
        // holes sets 4, 5, 6 and 8, so extraStats = {4, 5, 6, 8} and the popup is 24 * 5 = 120
        // pixels tall.
        for (int sb = 0; sb < this.statBonus.length; sb++) {
            if (this.statBonus[sb] == 1) {
                count = (byte) (count + 1);
            }
        }
        this.extraStats = new byte[count];
        byte ei = 0;
        for (int sb2 = 0; sb2 < this.statBonus.length; sb2++) {
            if (this.statBonus[sb2] == 1) {
                this.extraStats[ei] = (byte) sb2;
                ei = (byte) (ei + 1);
            }
        }
    }

    /**
     * Counts stash entries of kind 12 ([3] == 12), with 0 when there is no stash; the caller
     * copies entries only for a positive count, which also means stashItems is non-null there.
     */
    private short countItemsOfKind12() {
        if (this.stashItems == null) {
            return (short) 0;
        }
        short cnt = 0;
        for (int i = 0; i < this.stashItems.length; i++) {
            if (this.stashItems[i][3] == 12) {
                cnt = (short) (cnt + 1);
            }
        }
        return cnt;
    }

    /**
     * Same count for kind 11, the entries offered in the gem picker.
     */
    private short countItemsOfKind11() {
        if (this.stashItems == null) {
            return (short) 0;
        }
        short cnt = 0;
        for (int i = 0; i < this.stashItems.length; i++) {
            if (this.stashItems[i][3] == 11) {
                cnt = (short) (cnt + 1);
            }
        }
        return cnt;
    }

    /**
     * Counts kind-13 stash entries and, when there are any, rebuilds player.refineStones with rows
     * {item id, stack count, stash index}. With none the old array is left, and only the returned
     * count of 0 guards it.
     */
    private short collectRefineStones() {
        if (this.stashItems == null) {
            return (short) 0;
        }
        short cnt = 0;
        for (int i = 0; i < this.stashItems.length; i++) {
            if (this.stashItems[i][3] == 13) {
                cnt = (short) (cnt + 1);
            }
        }
        if (cnt > 0) {
            this.game.player.refineStones = new short[cnt][3];
            short idx = 0;
            for (int i = 0; i < this.stashItems.length; i++) {
                if (this.stashItems[i][3] == 13) {
                    this.game.player.refineStones[idx][0] = this.stashItems[i][0];
                    this.game.player.refineStones[idx][1] = this.stashItems[i][2];
                    this.game.player.refineStones[idx][2] = (short) i;
                    idx = (short) (idx + 1);
                }
            }
        }
        return cnt;
    }

    /**
     * Stores an enchant on the weapon: in subMode 0 always on equipSlots[0][4], since only slot 0
     * offers this action. In subMode 1 it is stored on the entry's [4] and on the matching
     * player.equipBag row, found through slotIndices[slot]. It then takes one enchant item from
     * the stash and reloads the list.
     */
    private void applyEnchantScroll(int slot, int item) {
        if (InventoryMenu.subMode == 0) {
            this.game.player.equipSlots[0][4] = (short) item;
        } else if (InventoryMenu.subMode == 1) {
            this.listItems[slot][4] = (short) item;
            // The scan writes the bag row whose position equals slotIndices[slot], so the bag and
            // listItems agree after the change.
            for (int i = 0; i < this.game.player.equipBag.size(); i++) {
                if (this.slotIndices[slot] == i) {
                    short[] row = (short[]) this.game.player.equipBag.elementAt(i);
                    row[4] = (short) item;
                }
            }
        }
        // The stash index stored in enchantItems[selectedCol][2] locates the item to decrement,
        // which is why selectedCol must still point at the chosen item.
        adjustStack(this.stashItems[this.game.player.enchantItems[this.selectedCol][2]][0], this.stashItems[this.game.player.enchantItems[this.selectedCol][2]][3], -1, this.stashItems[this.game.player.enchantItems[this.selectedCol][2]][1], 0, 0, 0, 0, 0, 0);
        loadItems(2, this.pageIndex);
    }

    /**
     * Puts a gem value into hole selectedRow. For a worn item, the old gem's six stat fields are
     * undone first and the new gem's are added. For a bag entry, only the stored values on
     * listItems and the matching equipBag row change. One gem then leaves the stash.
     */
    private void socketGem(int slot, int newGem) {
        if (InventoryMenu.subMode == 0) {
            if (this.game.player.equipSlots[this.pageIndex][5 + this.selectedRow] > 0) {
                for (int stat = 0; stat < 6; stat++) {
                    // Fields 3 to 8 of the gem definition map as: stats 0 to 2 onto stats[7] to
                    // stats[9], stat 2 also onto health[1] times 5, stat 3 onto timers[0], stat 4
                    // onto stats[24] and stats[6] times 5, and stat 5 onto timers[4].
                    short inc = (short) GameUtils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[this.pageIndex][5 + this.selectedRow] + this.game.player.gemOffset - 1, stat + 3, 0, null, false);
                    if (inc != 0) {
                        if (stat < 3) {
                            this.game.player.stats[stat + 7] -= inc;
                            if (stat == 2) {
                                this.game.player.health[1] -= inc * 5;
                            }
                        } else if (stat == 3) {
                            this.game.player.timers[0] -= inc;
                        } else if (stat == 5) {
                            this.game.player.timers[4] -= inc;
                        } else {
                            this.game.player.stats[24] -= inc;
                            this.game.player.stats[6] -= inc * 5;
                        }
                    }
                }
            }
            // The add loop reads the gem back from the slot, so it uses exactly the stored value.
            this.game.player.equipSlots[this.pageIndex][5 + this.selectedRow] = (short) newGem;
            // Mirror of the removal loop: a gem whose stat 2 field is 4 adds 4 to stats[9] and 20
            // to health[1].
            for (int stat = 0; stat < 6; stat++) {
                short inc2 = (short) GameUtils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[this.pageIndex][5 + this.selectedRow] + this.game.player.gemOffset - 1, stat + 3, 0, null, false);
                if (inc2 != 0) {
                    if (stat < 3) {
                        this.game.player.stats[stat + 7] += inc2;
                        if (stat == 2) {
                            this.game.player.health[1] += inc2 * 5;
                        }
                    } else if (stat == 3) {
                        this.game.player.timers[0] += inc2;
                    } else if (stat == 5) {
                        this.game.player.timers[4] += inc2;
                    } else {
                        this.game.player.stats[24] += inc2;
                        this.game.player.stats[6] += inc2 * 5;
                    }
                }
            }
        } else if (InventoryMenu.subMode == 1) {
            // A bag entry is not worn, so its gem changes no player stats.
            this.listItems[slot][5 + this.selectedRow] = (short) newGem;
            for (int i = 0; i < this.game.player.equipBag.size(); i++) {
                if (this.slotIndices[slot] == i) {
                    short[] row = (short[]) this.game.player.equipBag.elementAt(i);
                    row[5 + this.selectedRow] = (short) newGem;
                }
            }
        }
        // Takes one gem from the stash slot recorded in gemItems[selectedCol][2].
        adjustStack(this.stashItems[this.game.player.gemItems[this.selectedCol][2]][0], this.stashItems[this.game.player.gemItems[this.selectedCol][2]][3], -1, this.stashItems[this.game.player.gemItems[this.selectedCol][2]][1], 0, 0, 0, 0, 0, 0);
        loadItems(2, this.pageIndex);
    }

    /**
     * Attempts one refine step on the worn slot or grid entry: runeId 2 always succeeds, and any
     * other stone succeeds when randomInt(10000) is below enhanceRates at the current level. A
     * success adds 1 to the level and, for a worn item, raises a player stat. Achievements follow
     * the new level, a dialog reports the outcome, and one stone is consumed.
     */
    private void refineItem(int slot, int runeId) {
        int chance;
        if (runeId == 2) {
            chance = 1;
        } else {
            int roll = this.game.randomInt(10000);
            short enchantLevel;
            if (InventoryMenu.subMode == 0) {
                enchantLevel = this.game.player.equipSlots[this.pageIndex][8];
            } else {
                enchantLevel = this.listItems[slot][8];
            }
            // Level 4 uses 3000, so a roll under 3000 succeeds; level 8 uses 1.
            if (roll < this.enhanceRates[enchantLevel]) {
                chance = 1;
            } else {
                chance = 0;
            }
        }
        if (InventoryMenu.subMode == 0) {
            // chance is 0 or 1, so the level either stays or rises by one.
            this.game.player.equipSlots[this.pageIndex][8] += chance;
            if (this.pageIndex == 0 && chance == 1) {
                // The weapon gains field 13 * 3 * new level in stats[23]: with field 13 = 2,
                // reaching level 3 adds 18, so levels 1 to n add up to 6 * (1 + 2 + ... + n).
                this.game.player.stats[23] += GameUtils.readField(this.view.equipDefs, this.game.player.equipSlots[this.pageIndex][0] - 1, 13, 0, null, false) * 3 * this.game.player.equipSlots[this.pageIndex][8];
            } else if (chance == 1) {
                // Other slots gain field 13 once per success in stats[12], so reaching level n
                // adds n times field 13 in total.
                this.game.player.stats[12] += GameUtils.readField(this.view.equipDefs, this.game.player.equipSlots[this.pageIndex][0] - 1, 13, 0, null, false);
            }
            // Achievements 14, 15 and 16 are requested whenever the level equals 1, 5 or 9 after
            // the attempt, including a failed attempt at that level.
            if (this.game.player.equipSlots[this.pageIndex][8] == 9) {
                this.game.unlockAchievement(16, true);
            } else if (this.game.player.equipSlots[this.pageIndex][8] == 5) {
                this.game.unlockAchievement(15, true);
            } else if (this.game.player.equipSlots[this.pageIndex][8] == 1) {
                this.game.unlockAchievement(14, true);
            }
            // Only the worn-slot path tests the set checked by isFullyEnhanced.
            if (isFullyEnhanced(6)) {
                this.game.unlockAchievement(28, true);
            }
        } else if (InventoryMenu.subMode == 1) {
            // A bag entry changes both listItems and the matching equipBag row; no player stat is
            // touched.
            this.listItems[slot][8] += chance;
            for (int i = 0; i < this.game.player.equipBag.size(); i++) {
                if (this.slotIndices[slot] == i) {
                    short[] row = (short[]) this.game.player.equipBag.elementAt(i);
                    row[8] += chance;
                }
            }
            if (this.listItems[slot][8] == 9) {
                this.game.unlockAchievement(16, true);
            } else if (this.listItems[slot][8] == 5) {
                this.game.unlockAchievement(15, true);
            } else if (this.listItems[slot][8] == 1) {
                this.game.unlockAchievement(14, true);
            }
        }
        // Success and failure show different messages.
        if (chance == 0) {
            DialogMenu.getInstance(this.game).show("精炼失败", null, 2);
        } else {
            DialogMenu.getInstance(this.game).show("精炼成功", null, 2);
        }
        // The stone comes from the stash slot recorded in refineStones[selectedCol][2], read
        // before the caller resets selectedCol.
        adjustStack(this.stashItems[this.game.player.refineStones[this.selectedCol][2]][0], this.stashItems[this.game.player.refineStones[this.selectedCol][2]][3], -1, this.stashItems[this.game.player.refineStones[this.selectedCol][2]][1], 0, 0, 0, 0, 0, 0);
        loadItems(2, this.pageIndex);
    }

    /**
     * Returns true when each of the first five equipment slots is empty ([0] == 0) or refined to
     * level 6 or more; slots 5 to 8 are not checked.
     */
    private boolean isFullyEnhanced(int threshold) {
        boolean allOk = true;
        int slot = 0;
        while (true) {
            // After five slots the loop ends with allOk still true.
            if (slot >= 5) {
                break;
            } else if (this.game.player.equipSlots[slot][0] == 0 || this.game.player.equipSlots[slot][8] >= 6) {
                slot++;
            } else {
                allOk = false;
                break;
            }
        }
        return allOk;
    }
}
