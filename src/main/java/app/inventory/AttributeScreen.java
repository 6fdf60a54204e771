/*
 * Draws the character attribute page of the inventory menus and handles its input. paint places
 * every figure at positions read from the shared layout sheet, and handleInput turns a key, or a
 * touch packed into one int, into an action. The static InventoryMenu.menuMode selects the mode.
 * In mode 0 the arrows switch tabs and can enter the page; in mode 1 a cursor moves over four
 * attribute slots, OK spends one attribute point and key 0 offers a paid reset. Each spent point
 * is counted per slot in spentAttributePoints, so the reset can take back exactly what was added.
 * Unless the page closes, handleInput ends by setting the static selection to 0 and raising
 * dirtyFlags bit 0, which paint clears after drawing.
 */
package app.inventory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class AttributeScreen extends InventoryMenu {

    /**
     * Pixels the description text is shifted upward. paint advances it, and it goes back to 0 on
     * every slot or mode change so a new description starts at its top.
     */
    private short scrollOffset;
    /**
     * Frame counter for the scroll cycle. paint advances it once per frame while the description
     * has more than one line.
     */
    private short scrollTimer;
    /**
     * One description per attribute slot, split at newlines from text entry 17 and indexed by
     * selectedCol, so it needs at least four entries.
     */
    private String[] descriptions;
    /**
     * Wrapped lines of the current description. It starts as one empty line so it is never null
     * before the first wrap.
     */
    private String[] descLines = {""};

    /**
     * 角色属性画面
     */
    public AttributeScreen(GameWorld gw) {
        super(gw);
        this.view = gw.canvas;
        this.descriptions = Utils.split(this.view.texts[17], '\n');
        // Layout rect 30 gives the far corner and rect 29 the near corner of the description box;
        // paint uses the same pair for its clip and wrap width.
        short[] descEnd = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 30);
        short[] descStart = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 29);
        // Wraps the description of the initially selected slot to the box width less 20 pixels, so
        // the page has text before paint first rewraps on a focus change.
        this.descLines = Utils.wrapText(this.descriptions[this.selectedCol], descEnd[0] - descStart[0] - 20, false, 0, true);
    }

    /**
     * Redraws the whole page in a fixed order: background and header panel, header figures, slot
     * frames, the four attribute buttons, derived stats, and the unspent-point counter. In mode 1
     * it then adds the cursor and the scrolling description, and finally the side buttons. Later
     * sprites at the same rect cover earlier ones, so the order matters.
     */
    final void paint(Graphics graphics) {
        this.drawBackground(graphics, (short) InventoryMenu.selection, 0);
        short[] area = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 2);
        short x = area[0];
        short y = area[1];
        short[] pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 3);
        // The header panel runs from rect 2 down to the top of rect 3, with equal side margins: a
        // width of screenWidth minus twice x. For example, x 10 on a 240-pixel screen gives a
        // width of 220.
        this.view.drawPanel(graphics, x, y, Utils.screenWidth - (x << 1), pos[1] - y, 16771517, 12, 12, -1, 5, 0, false);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 4);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 0, null);
        this.drawLabel(graphics, pos[0] + 58, pos[1] + 2, new StringBuffer().append("").append(this.game.player.stats[25]).toString(), 6, 5);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 5);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 2, null);
        this.drawLabel(graphics, pos[0] + 28, pos[1] + 2, new StringBuffer().append("").append(this.game.player.health[0]).append("/").append(this.game.player.health[1]).toString(), 6, 5);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 6);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 3, null);
        this.drawLabel(graphics, pos[0] + 28, pos[1] + 2, new StringBuffer().append("").append(this.game.player.stats[4]).append("/").append(this.game.player.stats[6]).toString(), 6, 5);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 7);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 1, null);
        // Whole percentage of timerProgress[0] over timerProgress[1] by integer division, so
        // timerProgress[1] must be non-zero. For example, 37 of 120 gives 3700 / 120 = 30%.
        this.drawLabel(graphics, pos[0] + 58, pos[1] + 2, new StringBuffer().append("").append(this.game.player.timerProgress[0] * 100 / this.game.player.timerProgress[1]).append("%").toString(), 6, 5);

        int value;
        // Rects 17 to 28 get frame 12 first; the stat icons drawn later at those same rects sit on
        // top of these frames.
        for (value = 0; value < 12; ++value) {
            pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 17 + value);
            this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 12, null);
        }

        // The four attribute buttons at rects 13 to 16 show frame 13 while unspent points remain
        // and frame 14 once none are left.
        for (value = 0; value < 4; ++value) {
            pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 13 + value);
            if (this.game.player.attributePoints > 0) {
                this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 13, null);
            } else {
                this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 14, null);
            }
        }

        // The cursor anchors on the selected slot's button, rect 13 + selectedCol, moved 5 pixels
        // right and down.
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 13 + this.selectedCol);
        x = pos[0];
        y = pos[1];
        x += 5;
        y += 5;
        if (x != -1 && y != -1 && InventoryMenu.menuMode == 1) {
            // counters[0] of 0–1 gives 1, 2–3 gives 2 and 4–5 gives 3, then the cycle repeats, so
            // the cursor bobs diagonally by up to 3 pixels.
            value = this.game.counters[0] / 2 % 3 + 1; // 光标动画
            this.view.drawSprite(graphics, this.view.iconSheet, (int) x + value, (int) y + value, 5, 2, null);
        }

        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 8);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 4, null);
        // Rects 8 to 11 show stats[7], stats[8], stats[9] and stats[24], the same entries that OK
        // raises for slots 0 to 3.
        this.drawLabel(graphics, pos[0] + 25, pos[1], new StringBuffer().append("").append(this.game.player.stats[7]).toString(), 10, 9);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 9);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 5, null);
        this.drawLabel(graphics, pos[0] + 25, pos[1], new StringBuffer().append("").append(this.game.player.stats[8]).toString(), 10, 9);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 10);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 6, null);
        this.drawLabel(graphics, pos[0] + 25, pos[1], new StringBuffer().append("").append(this.game.player.stats[9]).toString(), 10, 9);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 11);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 7, null);
        this.drawLabel(graphics, pos[0] + 25, pos[1], new StringBuffer().append("").append(this.game.player.stats[24]).toString(), 10, 9);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 17);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 8, null);
        // stats[23] plus twice stats[7] plus ten times skills[5][1]. For example, 40 + 2·12 + 10·2
        // = 84.
        this.drawLabel(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.game.player.stats[23] + (this.game.player.stats[7] << 1) + this.game.player.skills[5][1] * 10).toString(), 6, 5);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 18);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 9, null);
        // stats[12] + stats[8] + stats[9] + 3·skills[0][1]. For example, 10 + 5 + 6 + 3·1 = 24.
        this.drawLabel(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.game.player.stats[12] + this.game.player.stats[8] + this.game.player.stats[9] + this.game.player.skills[0][1] * 3).toString(), 6, 5);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 19);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 2, null);
        // Rects 19 and 20 show the maxima health[1] and stats[6] alone. These are the values slots
        // 2 and 3 raise by 5 per point.
        this.drawLabel(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.game.player.health[1]).toString(), 6, 5);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 20);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 3, null);
        this.drawLabel(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.game.player.stats[6]).toString(), 6, 5);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 21);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 10, null);

        // Bonus from the item in equipSlots[0][4], read from column 6 of itemDefs row (item id +
        // enchantOffset − 1). It counts only when an item is equipped (id > 0) and the column is
        // positive; otherwise it is 0. The blocks at 109, 117, 125 and 139 do the same for columns
        // 9, 8, 7 and 5.
        value = 0;
        if (this.game.player.equipSlots[0][4] > 0 && Utils.tableValue(this.view.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 6, 0, null, false) > 0) {
            value = Utils.tableValue(this.view.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 6, 0, null, false);
        }

        // Integer division makes stats[8] count once per full 28 and stats[24] once per full 14.
        // For example, stats[8] 60 adds 2 and stats[24] 20 adds 1, on top of baseCrit, timers[0],
        // three times skills[1][1] and the item bonus.
        this.drawLabel(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.game.player.baseCrit + this.game.player.stats[8] / 28 + this.game.player.stats[24]
                / 14 + this.game.player.timers[0] + this.game.player.skills[1][1] * 3 + value).append("%").toString(), 6, 5);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 22);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 16, null);
        // This figure is a fixed text and does not follow any player value.
        this.drawLabel(graphics, pos[0] + 25, pos[1] + 2, "85%", 6, 5);

        value = 0;
        if (this.game.player.equipSlots[0][4] > 0 && Utils.tableValue(this.view.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 9, 0, null, false) > 0) {
            value = Utils.tableValue(this.view.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 9, 0, null, false);
        }

        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 23);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 11, null);
        // timers[1] plus the column-9 item bonus, plus one per full 28 of stats[8], plus
        // skills[3][1].
        this.drawLabel(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.game.player.timers[1] + value + this.game.player.stats[8] / 28 + this.game.player.skills[3][1]).append("%").toString(), 6, 5);
        value = 0;
        if (this.game.player.equipSlots[0][4] > 0 && Utils.tableValue(this.view.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 8, 0, null, false) > 0) {
            value = Utils.tableValue(this.view.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 8, 0, null, false);
        }

        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 24);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 24, null);
        // timers[5] plus five times skills[18][1] plus the column-8 item bonus. For example, 2 +
        // 5·1 + 3 = 10%.
        this.drawLabel(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.game.player.timers[5] + this.game.player.skills[18][1] * 5 + value).append("%").toString(), 6, 5);
        value = 0;
        if (this.game.player.equipSlots[0][4] > 0 && Utils.tableValue(this.view.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 7, 0, null, false) > 0) {
            value = Utils.tableValue(this.view.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 7, 0, null, false);
        }

        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 25);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 15, null);
        // timers[4] plus twice skills[13][1] plus the column-7 item bonus.
        this.drawLabel(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.game.player.timers[4] + (this.game.player.skills[13][1] << 1) + value).append("%").toString(), 6, 5);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 26);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 17, null);
        this.drawLabel(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.game.player.timers[2] + this.game.player.skills[8][1]).append("%").toString(), 6, 5);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 27);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 18, null);

        value = 0;
        if (this.game.player.equipSlots[0][4] > 0 && Utils.tableValue(this.view.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 5, 0, null, false) > 0) {
            value = Utils.tableValue(this.view.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 5, 0, null, false);
        }

        this.drawLabel(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.game.player.timers[3] + value).append("%").toString(), 6, 5);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 28);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 29, null);
        this.drawLabel(graphics, pos[0] + 25, pos[1] + 2, new StringBuffer().append("").append(this.game.player.timers[6] + this.game.player.skills[20][1] * 5).append("%").toString(), 6, 5);
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 12);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 19, null);
        this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 20, null);
        // Rect 12 stacks frames 19 and 20 and prints the unspent attributePoints 50 pixels to
        // their right.
        this.drawLabel(graphics, pos[0] + 50, pos[1], new StringBuffer().append("").append(this.game.player.attributePoints).toString(), 10, 9);
        // The rect 31 sprite appears only in mode 1, where handleInput also maps a touch area
        // centred on rect 31 to KEY_NUM0, the reset.
        if (InventoryMenu.menuMode == 1) {
            pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 31);
            this.view.drawSprite(graphics, this.view.iconSheet, (int) pos[0], (int) pos[1], 16, 23, null);
        }

        area = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 29);
        x = area[0];
        y = area[1];
        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 30);
        this.view.drawSprite(graphics, this.view.chromeSheet, Utils.screenWidth / 2, (int) y, 17, -1, null);
        // Clips to the description box inset by 2 pixels, so lines scrolled above or below the box
        // are cut off at its edges.
        graphics.setClip(x + 2, y + 2, pos[0] - x - 4, pos[1] - y - 2);
        if (InventoryMenu.menuMode == 1) {
            // focusSlot records which slot descLines was wrapped for, so wrapping runs once per
            // selection change and not every frame.
            if (this.focusSlot != this.selectedCol) {
                this.focusSlot = this.selectedCol;
                this.descLines = Utils.wrapText(this.descriptions[this.selectedCol], pos[0] - x - 20, false, 0, true);
            }

            int visibleHeight = pos[1] - y;
            int textSpace = visibleHeight - (this.view.lineHeight << 1);
            // The text starts 10 pixels plus half of the box height less two line heights below
            // the box top. For example, a 60-pixel box with lineHeight 16 gives 10 + 28 / 2 = 24.
            int lineY = 10 + textSpace / 2;

            for (int line = 0; line < visibleHeight && line < this.descLines.length; ++line) {
                // Left-aligned 6 pixels in from a box centred on the screen, and raised by
                // scrollOffset.
                Utils.drawText(this.descLines[line], Utils.screenWidth / 2 - (pos[0] - x) / 2 + 5 + 1, y + lineY - this.scrollOffset, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                lineY += this.view.lineHeight;
            }

            // 描述文字多于一行时自动上下滚动
            if (this.descLines.length > 1 && this.failCount == 0) {
                ++this.scrollTimer;
                // With L = lineHeight, timer values 1..L hold the text still, L+1..2L move it up
                // one pixel per frame (one line in total), and the next frame resets the timer to
                // 0. L 16 therefore gives 16 still frames, then 16 moving frames. This runs only
                // while failCount is 0.
                if (this.scrollTimer > this.view.lineHeight) {
                    if (this.scrollTimer <= this.view.lineHeight << 1) {
                        ++this.scrollOffset;
                    } else {
                        this.scrollTimer = 0;
                    }
                }

                // Once the text has moved past its last line ((length − 1)·L pixels), scrolling
                // restarts from the top. For example, 3 lines with L 16 restart when the offset
                // reaches 33.
                if (this.scrollOffset > (this.descLines.length - 1) * this.view.lineHeight) {
                    this.scrollTimer = 0;
                    this.scrollOffset = 0;
                }
            }
        }

        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 1);
        // The side buttons are placed at screenWidth minus rect 1's x, mirroring that rect across
        // the screen.
        this.drawSideButtons(graphics, (short) (Utils.screenWidth - pos[0]), pos[1], 3);
        this.game.dirtyFlags = 0;
    }

    /**
     * When pointerLocked is set, the touch is ignored and key is used as given. Otherwise a
     * non-zero pointer replaces key with the code of whichever touch area it hits.
     */
    final void handleInput(int key, int pointer) {
        if (!this.game.player.pointerLocked) {
            this.view.clearPointer();
            if (pointer != 0) {
                // 触摸坐标：高16位为x，低16位为y
                int pointerX = pointer >> 16;
                // For example, pointer 0x00640032 gives x 100 and y 50.
                int pointerY = pointer & 0xffff;
                this.view.clearTouchAreas();
                // Areas 0 and 1 at fixed bottom positions produce -6 and -7, the codes the switch
                // treats as OK and back.
                this.view.setTouchArea(0, 33, 250, 20, 20, -6);
                this.view.setTouchArea(1, 187, 250, 20, 20, -7);
                key = this.view.hitTest(pointerX, pointerY);
                if (InventoryMenu.menuMode == 0) {
                    // In mode 0 a large body area also yields -6, so tapping the page enters mode
                    // 1. hitTest runs again over all three areas, and handleTabPointer then
                    // handles taps on the tabs.
                    this.view.setTouchArea(2, 32, 70, 176, 185, -6);
                    key = this.view.hitTest(pointerX, pointerY);
                    this.handleTabPointer(pointerX, pointerY, InventoryMenu.selection);
                } else {
                    int hitFound = 0;
                    short[] pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 13);
                    int hit;
                    // Tapping a slot button selects it. Tapping the slot that is already selected
                    // acts as KEY_NUM5, so a second tap spends a point.
                    if ((hit = Utils.hitGrid(pointerX, pointerY, 4, 1, pos[0], pos[1] - 5, 10, 14, 0, 0)) != -1) {
                        if (hit == this.selectedCol) {
                            key = Canvas.KEY_NUM5;
                        }

                        this.selectedCol = (short) hit;
                        hitFound = 1;
                    }

                    // Only when no slot was hit, a 30 by 20 area centred on rect 31 yields
                    // KEY_NUM0; hitTest still sees areas 0 and 1 too.
                    if (hitFound == 0) {
                        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 31);
                        this.view.setTouchArea(2, pos[0] - 15, pos[1] - 10, 30, 20, Canvas.KEY_NUM0);
                        key = this.view.hitTest(pointerX, pointerY);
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
                    this.view.clearKeys();
                    this.view.clearTouchAreas();
                } else {
                    this.scrollOffset = 0;
                    this.scrollTimer = 0;
                    this.game.hideHud = false;
                    this.close();
                    return;
                }
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // OK
                if (InventoryMenu.menuMode == 0) {
                    this.scrollOffset = 0;
                    this.scrollTimer = 0;
                    InventoryMenu.menuMode = 1;
                } else if (this.game.player.attributePoints > 0) {
                    switch (this.selectedCol) {
                        case 0:
                            ++this.game.player.stats[7];
                            ++this.game.player.spentAttributePoints[0];
                            --this.game.player.attributePoints;
                            break;
                        case 1:
                            ++this.game.player.stats[8];
                            ++this.game.player.spentAttributePoints[1];
                            --this.game.player.attributePoints;
                            break;
                        case 2:
                            ++this.game.player.stats[9];
                            ++this.game.player.spentAttributePoints[2];
                            this.game.player.health[1] += 5;
                            --this.game.player.attributePoints;
                            break;
                        case 3:
                            ++this.game.player.stats[24];
                            ++this.game.player.spentAttributePoints[3];
                            this.game.player.stats[6] += 5;
                            --this.game.player.attributePoints;
                    }

                    this.checkMilestones();
                } else DialogMenu.getInstance(this.game).show("属性点不足，升级后可获得！", null, 2);
                this.view.clearKeys();
                this.view.clearTouchAreas();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                // In mode 0, left and right switch tabs and down enters mode 1; up has no effect
                // here.
                if (InventoryMenu.menuMode == 0) {
                    // 方向键
                    if (key == -4 || key == -3 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                        this.switchTab(key, InventoryMenu.selection);
                    }
                    if (key == -2 || key == Canvas.KEY_NUM8) {
                        this.scrollOffset = 0;
                        this.scrollTimer = 0;
                        InventoryMenu.menuMode = 1;
                    }
                } else {
                    this.scrollOffset = 0;
                    this.scrollTimer = 0;
                    // In mode 1 any direction moves within the four slots through stepIndex. The
                    // scroll is reset so the new description starts at its top.
                    this.selectedCol = (byte) Utils.stepIndex((int) this.selectedCol, 4, key, 2);
                }
                this.view.clearKeys();
                this.view.clearTouchAreas();
                break;
            case Canvas.KEY_NUM0:
                // 0重置
                if (InventoryMenu.menuMode != 0 && DialogMenu.getInstance(this.game).confirm("是否花费10000金重置属性点数？", 0)) {
                    if (BattleScreen.totalGold >= 10000) {
                        BattleScreen.totalGold -= 10000;
                        this.game.goldSpent += 10000;
                        this.game.unlockAchievement(3, true);
                        this.game.unlockAchievement(4, true);
                        int refunded = 0;

                        int index;
                        // Takes off each stat exactly what the points added and totals the refund.
                        // For example, spent {3, 0, 2, 1} removes 10 from health[1] and 5 from
                        // stats[6], and refunds 6 points.
                        for (index = 0; index < this.game.player.spentAttributePoints.length; ++index) {
                            switch (index) {
                                case 0:
                                    this.game.player.stats[7] -= this.game.player.spentAttributePoints[index];
                                    break;
                                case 1:
                                    this.game.player.stats[8] -= this.game.player.spentAttributePoints[index];
                                    break;
                                case 2:
                                    this.game.player.stats[9] -= this.game.player.spentAttributePoints[index];
                                    this.game.player.health[1] -= 5 * this.game.player.spentAttributePoints[index];
                                    break;
                                case 3:
                                    this.game.player.stats[24] -= this.game.player.spentAttributePoints[index];
                                    this.game.player.stats[6] -= 5 * this.game.player.spentAttributePoints[index];
                            }

                            refunded += this.game.player.spentAttributePoints[index];
                        }

                        this.game.player.attributePoints += refunded;

                        // The counters are cleared after the refund, so a second reset in a row
                        // refunds nothing.
                        for (index = 0; index < this.game.player.spentAttributePoints.length; ++index) {
                            this.game.player.spentAttributePoints[index] = 0;
                        }

                        DialogMenu.getInstance(this.game).show("属性点已全部归还，请重新分配属性", null, 2);
                    } else {
                        DialogMenu.getInstance(this.game).show("金钱不足", null, 2);
                    }
                }

                this.view.clearKeys();
                this.view.clearTouchAreas();
        }

        // Every layoutRect call in paint reads InventoryMenu.selection, and this page sets it to
        // 0. Setting dirtyFlags bit 0 leads paint to run, and paint clears the flags again.
        InventoryMenu.selection = 0;
        this.game.dirtyFlags |= 1;
    }
}
