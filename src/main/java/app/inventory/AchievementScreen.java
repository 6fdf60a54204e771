/*
 * Renders and drives the achievement tab of the inventory menu. paint draws a framed list of three
 * achievement rows with done/not-done labels, scroll markers, the total achievement points and,
 * while the list has focus, the wrapped description of the selected entry. handleInput turns key
 * codes and packed pointer positions into actions and switches the shared static menuMode between
 * tab navigation (0) and list focus (1). It also moves pageCount, which both methods read as the
 * selected achievement index. Each input sets bit 0 of game.dirtyFlags, and each paint clears the
 * flags back to zero.
 */
package app.inventory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class AchievementScreen extends InventoryMenu {
	public AchievementScreen(GameWorld world) {
		super(world);
		view = world.canvas;
	}

	@Override
	final void paint(Graphics g) {
		drawBackground(g, selection, 0);
		short[] rect;
		short panelX = (rect = view.layoutRect(null, view.layoutSheet,
				Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 2))[0];
		short panelY = rect[1];
		// Rect 3 supplies the right text edge (x) and the panel bottom (y); rect 2 supplies the
		// panel's top-left corner.
		short[] rect2 = view.layoutRect(null, view.layoutSheet,
				Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 3);
		view.drawPanel(g, panelX, panelY,
				Utils.screenWidth - (panelX << 1), rect2[1] - panelY,
				16771517, 12, 12, -1, 5, 0, false);

		// Once the selection passes row 2, the window keeps it on the bottom row: pageCount 5
		// gives first 3, showing entries 3, 4 and 5. Below 3 the window stays at 0. Three rows are
		// always read, so the title array needs at least three entries.
		int first = pageCount >= 3 ? pageCount - 3 + 1 : 0;
		for (int row = 0; row < 3; row++) {
			Utils.drawText(game.achievementTitles[row + first],
					panelX + 5, panelY + 10 + row * 22,
					g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
			// The label is right-aligned 5 pixels inside rect 3's x and is chosen by
			// achievementDone == 1.
			Utils.drawText(game.achievementDone[row + first] == 1 ?
							"已达成" : "未达成",
					rect2[0] - 5,
					panelY + 10 + row * 22,
					g, 16777215, 0, Graphics.TOP | Graphics.RIGHT);
		}

		int cursorX = panelX + 25;
		// The cursor sits on the row that holds pageCount, 22 pixels per row: row 2 once the
		// window scrolls, otherwise row pageCount.
		int cursorY = panelY + 15 + 22 * (pageCount >= 3 ? (short) 2 : pageCount);
		if (cursorX != -1 && cursorY != -1 &&
				InventoryMenu.menuMode == 1) {
			int offset = 1;
			// With failCount zero the cursor bobs through offsets 1..3, changing every two ticks
			// of counters[0]; otherwise the offset stays at 1.
			if (failCount == 0)
				offset = game.counters[0] / 2 % 3 + 1;
			view.drawSprite(g, view.iconSheet,
					cursorX + offset, cursorY + offset,
					5, 2, null);
		}

		// The up marker shows when entries lie above the window; the down marker shows unless the
		// last index is selected.
		if (pageCount >= 3)
			view.drawSprite(g, view.chromeSheet,
					(Utils.screenWidth >> 1) - 4, panelY + 2,
					4, 2, null);
		if (pageCount != game.achievementTitles.length - 1)
			view.drawSprite(g, view.chromeSheet,
					(Utils.screenWidth >> 1) - 4, rect2[1] - 8,
					4, 3, null);

		short[] rect3;
		short innerX = (rect3 = view.layoutRect(null, view.layoutSheet,
				Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 4))[0];
		short innerY = rect3[1];
		short[] rect4 = view.layoutRect(null, view.layoutSheet,
				Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 5);
		Utils.drawText("成就点数：" + game.achievementPoints,
				innerX + 25, rect4[1] - view.lineHeight,
				g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
		view.drawSprite(g, view.chromeSheet, Utils.screenWidth / 2, innerY,
				17, -1, null);

		if (InventoryMenu.menuMode == 1) {
			// Counts the description rows that fit between innerY+5 and the points line; wrapped
			// lines beyond that are not drawn.
			int maxLines = (rect4[1] - view.lineHeight - innerY - 5) / view.lineHeight;
			int textY = innerY + 5;
			String description;
			String[] descLines = Utils.wrapText(
					description = game.achievementDescriptions[pageCount],
					Utils.screenWidth - (innerX + 5 << 1), false, 0, true);
			for (int line = 0; line < maxLines; line++) {
				if (line >= descLines.length)
					break;
				Utils.drawText(descLines[line],
						Utils.screenWidth / 2 - (rect4[0] - innerX) / 2 +
								5 + 1, textY, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
				textY += view.lineHeight;
			}
		}

		short[] rect5 = view.layoutRect(null, view.layoutSheet,
				Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 1);
		drawSideButtons(g, Utils.screenWidth - rect5[0],
				rect5[1], 1);
		drawSideButtons(g, Utils.screenWidth - rect5[0],
				rect5[1], 2);
		game.dirtyFlags = 0;
	}

	@Override
	final void handleInput(int action, int pointer) {
		view.clearTouchAreas();
		if (pointer != 0) {
			// pointer packs x in the high 16 bits and y in the low 16 bits
			int px = pointer >> 16;
			int py = pointer & 0xFFFF;
			view.clearTouchAreas();
			view.setTouchArea(0, 33, 250, 20, 20, -6);
			view.setTouchArea(1, 187, 250, 20, 20, -7);
			// Areas 0 and 1 map the bottom corners to -6 and -7. This first hit test's result is
			// not kept; action is replaced only inside the branches below.
			view.hitTest(px, py);

			if (InventoryMenu.menuMode == 0) {
				// In tab mode one large area over the list maps to -6, which focuses the list.
				// handleTabPointer also receives the raw point.
				view.setTouchArea(2, 32, 70, 176,
						185, -6);
				action = view.hitTest(px, py);
				handleTabPointer(px, py, selection);
			} else {
				view.setTouchArea(2, 112, 70, 15, 15, Canvas.KEY_NUM2);
				view.setTouchArea(3, 110, 136, 18, 19, Canvas.KEY_NUM8);
				action = view.hitTest(px, py);
			}
		}

		switch (action) {
			case -7:
				// From the list, back returns focus to the tabs. From tab mode it resets the page
				// and closes the screen, returning before selection and dirtyFlags are touched.
				if (InventoryMenu.menuMode == 1) {
					InventoryMenu.menuMode = 0;
					view.clearKeys();
					view.clearTouchAreas();
					break;
				}
				game.hideHud = false;
				pageCount = 0;
				close();
				return;

			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				if (InventoryMenu.menuMode == 0) {
					InventoryMenu.menuMode = 1;
					pageCount = 0;
				}
				view.clearKeys();
				view.clearTouchAreas();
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
					if (action == -4 || action == -3 || action == Canvas.KEY_NUM4 ||
							action == Canvas.KEY_NUM6)
						switchTab(action, selection);
					if (action == -2 || action == Canvas.KEY_NUM8) {
						InventoryMenu.menuMode = 1;
						pageCount = 0;
					}
				} else {
					// With the list focused, the arrow keys move pageCount within the achievement
					// count through stepIndex in mode 2.
					pageCount = (byte) Utils.stepIndex(pageCount,
							game.achievementTitles.length, action, 2);
				}
				view.clearKeys();
				view.clearTouchAreas();
				break;
		}

		// Keeps this screen's tab index selected and requests a repaint.
		InventoryMenu.selection = 5;
		game.dirtyFlags |= 1;
	}
}
