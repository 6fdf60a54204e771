/*
 * Shows a five-entry skill list inside the inventory menus and uses the chosen entry. The
 * constructor sizes rows from the layout; paint draws a window of rows that follows the selection,
 * with arrows when rows are hidden; handleInput moves the selection or uses a skill. Like the
 * attribute page, it keys on the static menuMode (0 for tabs, 1 for the list) and, after input,
 * sets the shared selection to 6 and raises dirtyFlags bit 0.
 */
package app.inventory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SkillPickScreen extends InventoryMenu {

    private short itemCount;    // 列表项数（5）

    public SkillPickScreen(GameWorld gw) {
        super(gw);
        this.view = gw.canvas;

        //	设置技能列表的可显示行数和每行高度
        int listHeight = measureSpan(InventoryMenu.selection, 2, InventoryMenu.selection, 3, true) - 8;
        this.itemCount = 5;
        // Row height is the list height over five but at least 26; the number of visible rows is
        // the list height over the row height, at most five. For example, a height of 110 gives
        // 22, raised to 26, and then 110 / 26 = 4 rows.
        this.gridDims[2] = (byte) (listHeight / this.itemCount);
        if (this.gridDims[2] < 26) {
            this.gridDims[2] = 26;
        }

        this.gridDims[1] = (byte) (listHeight / this.gridDims[2]);
        if (this.gridDims[1] > this.itemCount) {
            this.gridDims[1] = (byte) this.itemCount;
        }

    }

    final void paint(Graphics graphics) {
        this.drawBackground(graphics, (short) InventoryMenu.selection, 0);
        short[] pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 2);
        short top = pos[1];
        short[] bottom = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 3);
        byte visibleRows = this.gridDims[1];
        int cursorX = -1;
        int cursorY = -1;
        int first;
        // The window scrolls only once the selection passes the last visible row. For example,
        // with 4 rows, selection 4 gives first 1, so rows 1 to 4 are shown.
        if ((first = this.selectedCol - visibleRows + 1) < 0) {
            first = 0;
        }

        int rowY;
        int nextY = (rowY = top + 8) + this.gridDims[2];

        for (int row = 0; row < visibleRows; ++row) {
            int index;
            // The modulo keeps the index within the five entries; entry n is drawn with frame n +
            // 23.
            if ((index = (row + first) % this.itemCount) == this.selectedCol) {
                cursorX = Utils.screenWidth / 2 + 25;
                cursorY = rowY + 10 + 2;
            }
            this.view.drawSprite(graphics, this.view.iconSheet, Utils.screenWidth / 2, rowY + 6, index + 23, -1, null);
            rowY = nextY;
            nextY = rowY + this.gridDims[2];
        }

        if (cursorX != -1 && cursorY != -1 && InventoryMenu.menuMode == 1) {
            int offset = this.game.counters[0] / 2 % 3 + 1;
            this.view.drawSprite(graphics, this.view.iconSheet, cursorX + offset, cursorY + offset, 5, 2, null);
        }

        // An up arrow at the list top shows when rows above are hidden, and a down arrow at rect 3
        // when rows below are hidden.
        if (first > 0) {
            this.view.drawSprite(graphics, this.view.chromeSheet, Utils.screenWidth / 2 - 4, (int) top, 1, 6, null);
        }

        if (first + visibleRows < this.itemCount) {
            this.view.drawSprite(graphics, this.view.chromeSheet, Utils.screenWidth / 2 - 4, (int) bottom[1], 1, 5, null);
        }

        pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 1);
        this.drawSideButtons(graphics, (short) (Utils.screenWidth - pos[0]), pos[1], 3);
        this.game.dirtyFlags = 0;
    }

    final void handleInput(int key, int pointer) {
        this.view.clearTouchAreas();
        this.view.clearPointer();
        if (pointer != 0) {
            // 触摸坐标：高16位为x，低16位为y
            int pointerX = pointer >> 16;
            int pointerY = pointer & 0xffff;
            this.view.setTouchArea(0, 33, 250, 20, 20, -6);
            this.view.setTouchArea(1, 187, 250, 20, 20, -7);
            key = this.view.hitTest(pointerX, pointerY);
            if (InventoryMenu.menuMode == 0) {
                this.view.setTouchArea(2, 32, 70, 176, 185, -6);
                key = this.view.hitTest(pointerX, pointerY);
                this.handleTabPointer(pointerX, pointerY, InventoryMenu.selection);
            } else {
                short[] pos = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, InventoryMenu.selection, 2);
                int hit;
                if ((hit = Utils.hitGrid(pointerX, pointerY, this.gridDims[1], 1, Utils.screenWidth / 2 - 76, pos[1] + 4, 152, this.gridDims[2], 0, 0)) != -1) {
                    // A tapped row is turned back into a list index by adding the same first-row
                    // offset paint uses; tapping the selected row acts as KEY_NUM5.
                    hit += Math.max(this.selectedCol - this.gridDims[1] + 1, 0);
                    if (hit == this.selectedCol) {
                        key = Canvas.KEY_NUM5;
                    }

                    this.selectedCol = (short) hit;
                }
            }
        }

        switch (key) {
            case -7:
                if (InventoryMenu.menuMode == 1) {
                    InventoryMenu.menuMode = 0;
                    this.selectedCol = 0;
                    this.view.clearKeys();
                    this.view.clearTouchAreas();
                } else {
                    this.game.hideHud = false;
                    this.close();
                    return;
                }
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (InventoryMenu.menuMode == 0) {
                    InventoryMenu.menuMode = 1;
                } else {
                    this.view.clearKeys();
                    this.view.clearTouchAreas();
                    // In mode 1, OK passes the selected entry to useSkill and closes the page only
                    // when it returns true; otherwise the list stays open.
                    if (this.view.useSkill(this.selectedCol, 1)) {
                        this.close();
                        return;
                    }
                }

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
                if (InventoryMenu.menuMode == 0) {
                    if (key == -4 || key == -3 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                        this.switchTab(key, InventoryMenu.selection);
                    }
                    if (key == -2 || key == Canvas.KEY_NUM8) {
                        InventoryMenu.menuMode = 1;
                    }
                } else {
                    // Movement runs through stepIndex over the five entries.
                    this.selectedCol = (byte) Utils.stepIndex((int) this.selectedCol, 5, key, 6);
                }
                this.view.clearKeys();
                this.view.clearTouchAreas();
        }

        // This page sets the shared selection to 6, the value paint then passes to every
        // layoutRect call.
        InventoryMenu.selection = 6;
        this.game.dirtyFlags |= 1;
    }
}
