/*
 * Quest log tab of the inventory menu, also used to show a single quest offered by the game. When
 * game.offeredQuest is -1, the constructor collects each quest whose state is 1 or 2 into parallel
 * name and index arrays and wraps one quest's notes; otherwise it wraps only the offered quest.
 * paint draws a two-row quest list with a cursor, or the offered quest's title, above the wrapped
 * notes in tipLines, which pageCount scrolls. handleInput maps keys and pointer hits to actions
 * and uses the cursorX and cursorY written by the previous paint for its confirm tap target.
 * wrapDescription rebuilds tipLines whenever the selected quest changes.
 */
package app.inventory;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TaskScreen extends InventoryMenu {
	/**
	 * Index of the first quest shown in the two-row list; it is set to pageIndex - 1 when the
	 * selection moves past the first entry.
	 */
	private int scrollOffset;
	/**
	 * Cursor position written by paint and read by handleInput for the confirm touch area; it
	 * stays -1 until paint places it.
	 */
	private int cursorX = -1;
	private int cursorY = -1;
	/**
	 * Parallel arrays holding the first text line of each active quest and that quest's index into
	 * questStates; both are null when no quest is active.
	 */
	private String[] taskNames;
	private byte[] taskIndices;

	public TaskScreen(GameWorld world) {
		super(world);
		view = world.canvas;
		// Number of note lines that fit between layout rects 4 and 5 after 8 pixels of padding.
		rowOffset = (short) ((measureSpan(selection, 4, selection, 5, true) - 8) / view.lineHeight);
		short[] rect = view.layoutRect(null, view.layoutSheet,
				Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 2);
		// Wrap width for the notes: the panel width, screenWidth - 2*panelX, less 10 pixels.
		colOffset = (short) (Utils.screenWidth - (rect[0] << 1) - 10);

		// listMode gains one for each active quest and later bounds pageIndex stepping.
		for (int i = 0; i < game.questStates.length; i++) {
			if (game.questStates[i][0] == 1 || game.questStates[i][0] == 2)
				listMode++;
		}

		TaskScreen screen = this;
		// subMode takes the offered quest. -1 selects the normal list; any other value selects the
		// offer view.
		if ((InventoryMenu.subMode = game.offeredQuest) == -1) {
			int taskCount = 0;
			for (int i = 0; i < screen.game.questStates.length; i++) {
				if (screen.game.questStates[i][0] == 1
						|| screen.game.questStates[i][0] == 2) {
					// cellCount ends as the index of the last active quest.
					screen.cellCount = (short) i;
					taskCount++;
				}
			}

			if (taskCount == 0) {
				screen.taskNames = null;
				screen.taskIndices = null;
				return;
			}

			screen.taskNames = new String[taskCount];
			screen.taskIndices = new byte[taskCount];
			int slot = 0;
			for (int i = 0; i < screen.game.questStates.length; i++) {
				if (screen.game.questStates[i][0] == 1
						|| screen.game.questStates[i][0] == 2) {
					screen.taskNames[slot] = Utils
							.split(screen.view.texts[i + 18], '\n')[0];
					screen.taskIndices[slot] = (byte) i;
					slot++;
				}
			}

			// Wraps the notes of the quest at pageIndex.
			screen.wrapDescription(screen.taskIndices[screen.pageIndex],
					screen.colOffset);
		} else {
			// The offer view recomputes the same row count and wrap width before wrapping the
			// offered quest's notes.
			screen.rowOffset = (short) ((screen.measureSpan(selection, 4,
					selection, 5, true) - 8) / screen.view.lineHeight);
			short[] rect2 = screen.view.layoutRect(null, screen.view.layoutSheet,
					Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 2);
			screen.colOffset = (short) (Utils.screenWidth -
					(rect2[0] << 1) - 10);
			screen.wrapDescription(InventoryMenu.subMode, screen.colOffset);
		}
	}

	@Override
	final void paint(Graphics g) {
		drawBackground(g, selection, 0);

		short[] panelRect;
		short panelX = (panelRect = view.layoutRect(null, view.layoutSheet,
				Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 2))[0];
		short panelY = panelRect[1];
		short[] innerRect;
		short innerX = (innerRect = view.layoutRect(null, view.layoutSheet,
				Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 3))[0];
		short innerBottom = innerRect[1];
		view.drawPanel(g, panelX, panelY,
				Utils.screenWidth - (panelX << 1), innerRect[1] - panelY,
				16771517, 12, 12, -1, 5, 0, false);

		short[] boxRect;
		short boxX = (boxRect = view.layoutRect(null, view.layoutSheet,
				Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 4))[0];
		short boxY = boxRect[1];
		short[] arrowRect;

		short arrowX = (arrowRect = view.layoutRect(null, view.layoutSheet,
				Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 5))[0];
		short arrowY = arrowRect[1];
		view.drawSprite(g, view.chromeSheet, Utils.screenWidth / 2, boxY,
				17, -1, null);

		if (InventoryMenu.subMode == -1) {
			if (taskNames != null) {
				for (int i = 0; i < taskNames.length; i++) {
					// Only two list rows are drawn, starting at scrollOffset. For example, with
					// four quests and pageIndex 3, scrollOffset 2 shows entries 2 and 3 and the
					// cursor lands on row 1.
					if (i <= 1) {
						view.drawSprite(g, view.layoutSheet,
								panelX + 5 + 6,
								panelY + 4 + i * view.lineHeight + 9,
								11, 0, null);
						Utils.drawText(taskNames[i + scrollOffset],
								panelX + 20,
								panelY + 4 + i * view.lineHeight,
								g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
						if (i + scrollOffset == pageIndex) {
							cursorX = Utils.screenWidth / 2 - 20;
							cursorY = panelY + i * view.lineHeight + 10 + 2;
						}
					}
				}

				// The list's up and down markers appear only when there are more than two quests.
				if (taskNames.length > 2) {
					if (pageIndex > 0)
						view.drawSprite(g, view.chromeSheet,
								innerX - 18, innerBottom - 8, 4, 2, null);
					if (1 + pageIndex < taskNames.length)
						view.drawSprite(g, view.chromeSheet,
								innerX - 10, innerBottom - 8, 4, 3, null);
				}
			} else {
				// For an empty list the cursor target moves to mid-screen and a centred
				// placeholder is drawn, yellow while the list has focus.
				cursorX = Utils.screenWidth / 2;
				cursorY = panelY + view.lineHeight + 12;
				Utils.drawText("无任务",
						Utils.screenWidth / 2 - Utils.font.stringWidth("无任务") / 2,
						panelY + 4 + (innerBottom - panelY) / 2 - Utils.font.getHeight() / 2,
						g, InventoryMenu.menuMode == 1 ? 16776960 : 16777215, 0,
						Graphics.TOP | Graphics.LEFT);
			}

			byte lineH = view.lineHeight;
			short visibleRows = rowOffset;
			int rowY = boxY + 4;
			if (tipLines != null) {
				int idx;
				// Draws up to rowOffset note lines, starting at line pageCount.
				for (int row = 0; row < visibleRows
						&& (idx = row + pageCount) < tipLines.length; row++) {
					Utils.drawText(tipLines[idx], boxX + 5, rowY, g,
							16777215, 0, Graphics.TOP | Graphics.LEFT);
					rowY += lineH;
				}
			}

			if (InventoryMenu.menuMode == 1) {
				if (cursorX != -1 && cursorY != -1) {
					// The cursor bobs by 0 or 1, switching every four ticks.
					int bob = game.counters[0] / 4 % 2;
					view.drawSprite(g, view.iconSheet,
							cursorX + bob, cursorY + bob,
							5, 2, null);
				}

				// The page arrows bounce through shifts of 1..3. The left arrow shows when the
				// notes are scrolled, and the right arrow shows while lines remain below the
				// visible rows.
				int shift = game.counters[0] / 2 % 3 + 1;
				if (pageCount > 0)
					view.drawSprite(g, view.chromeSheet,
							arrowX - 24 - shift, arrowY - 7,
							4, 0, null);
				if (tipLines != null &&
						pageCount + visibleRows < tipLines.length) {
					view.drawSprite(g, view.chromeSheet,
							arrowX - 28 + shift, arrowY - 7,
							4, 1, null);
				}
			}

			short[] buttonRect = view.layoutRect(null, view.layoutSheet,
					Utils.screenWidth / 2, Utils.screenHeight / 2,
					selection, 1);
			drawSideButtons(g, Utils.screenWidth - buttonRect[0],
					buttonRect[1], 1);
			drawSideButtons(g, Utils.screenWidth - buttonRect[0],
					buttonRect[1], 3);
		} else {
			// The offer view shows the offered quest's title and its notes. Its page arrows are
			// drawn regardless of menuMode, and only side button 1 appears.
			Utils.drawText(Utils.split(
					view.texts[18 + InventoryMenu.subMode], '\n')[0],
					panelX + 5, panelY + 4, g,
					16777215, 0, Graphics.TOP | Graphics.LEFT);

			byte lineH = view.lineHeight;
			short visibleRows = rowOffset;
			int rowY = boxY + 4;
			if (tipLines != null) {
				int idx;
				for (int row = 0; row < visibleRows
						&& (idx = row + pageCount) < tipLines.length; row++) {
					Utils.drawText(tipLines[idx], boxX + 5, rowY, g,
							16777215, 0, Graphics.TOP | Graphics.LEFT);
					rowY += lineH;
				}
			}

			int shift = game.counters[0] / 2 % 3 + 1;
			if (pageCount > 0)
				view.drawSprite(g, view.chromeSheet,
						arrowX - 24 - shift, arrowY - 17,
						4, 0, null);
			if (tipLines != null && pageCount + visibleRows < tipLines.length) {
				view.drawSprite(g, view.chromeSheet,
						arrowX - 28 + shift, arrowY - 17,
						4, 1, null);
			}

			short[] buttonRect = view.layoutRect(null, view.layoutSheet,
					Utils.screenWidth / 2, Utils.screenHeight / 2,
					selection, 1);
			drawSideButtons(g, Utils.screenWidth - buttonRect[0],
					buttonRect[1], 1);
		}

		// Clearing all dirty flags marks the frame as drawn; handleInput sets bit 0 again.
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
			// not kept; action is replaced only in the branches below.
			view.hitTest(px, py);

			if (InventoryMenu.menuMode == 0) {
				view.setTouchArea(2, 32, 70, 176,
						185, -6);
				action = view.hitTest(px, py);
				handleTabPointer(px, py, selection);
			} else {
				view.layoutRect(null, view.layoutSheet,
						Utils.screenWidth / 2, Utils.screenHeight / 2,
						selection, 2);
				short[] innerRect = view.layoutRect(null, view.layoutSheet,
						Utils.screenWidth / 2, Utils.screenHeight / 2,
						selection, 3);
				// The list-scroll areas sit near the bottom-right corner of rect 3, close to where
				// paint draws the list markers.
				view.setTouchArea(2, innerRect[0] - 20,
						innerRect[1] - 12, 8, 10, Canvas.KEY_NUM2);
				view.setTouchArea(3, innerRect[0] - 10,
						innerRect[1] - 12, 8, 10, Canvas.KEY_NUM8);

				short[] arrowRect = view.layoutRect(null, view.layoutSheet,
						Utils.screenWidth / 2, Utils.screenHeight / 2,
						selection, 5);
				// The page-arrow areas shift by the same counter formula paint uses for its
				// bouncing arrows.
				int offset = game.counters[0] / 2 % 3 + 1;
				view.setTouchArea(4, arrowRect[0] - 38 + offset,
						arrowRect[1] - 14, 8, 10, Canvas.KEY_NUM4);
				view.setTouchArea(5, arrowRect[0] - 26 - offset,
						arrowRect[1] - 14, 8, 10, Canvas.KEY_NUM6);
				// Tapping the cursor confirms. cursorX and cursorY come from the last paint, so a
				// tap before any paint uses -1.
				view.setTouchArea(6, cursorX, cursorY, 20, 20, Canvas.KEY_NUM5);
				action = view.hitTest(px, py);
			}
		}

		switch (action) {
			case -7:
				// Back from the focused list returns to the tabs and resets list and note
				// scrolling. From tab mode it closes the screen and clears the offer. While an
				// offer is shown, back only clears input.
				if (InventoryMenu.menuMode == 1) {
					if (InventoryMenu.subMode == -1) {
						InventoryMenu.menuMode = 0;
						pageCount = 0;
						selectedCol = 0;
						pageIndex = 0;
						scrollOffset = 0;
					}
				} else if (InventoryMenu.subMode == -1) {
					game.hideHud = false;
					pageCount = 0;
					game.offeredQuest = -1;
					close();
					return;
				}
				view.clearKeys();
				view.clearTouchAreas();
				break;

			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// Confirm from the tabs focuses the list on its first quest. In the offer view it
				// sets the quest's state to 1, clears the offer and closes. In the list it calls
				// accessPackedCounter(0, 4, true), empties game.panels and sets selection to -1,
				// then returns before selection is reset to 4.
				if (InventoryMenu.menuMode == 0) {
					pageIndex = 0;
					if (taskNames != null)
						wrapDescription(taskIndices[pageIndex],
								colOffset);
					InventoryMenu.menuMode = 1;
					view.clearKeys();
					view.clearTouchAreas();
				} else if (InventoryMenu.subMode != -1) {
					game.questStates[InventoryMenu.subMode][0] = 1;
					game.offeredQuest = -1;
					close();
					return;
				} else {
					game.accessPackedCounter(0, 4, true);
					game.panels.removeAllElements();
					game.panels.trimToSize();
					InventoryMenu.selection = -1;
					game.dirtyFlags |= 1;
					InventoryMenu.menuMode = 0;
					view.clearKeys();
					return;
				}
				break;

			case -4:
			case -3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM6:
				if (InventoryMenu.menuMode == 0) {
					if (action == -4 || action == -3 || action == Canvas.KEY_NUM4 ||
							action == Canvas.KEY_NUM6)
						switchTab(action, selection);
				} else if (tipLines != null) {
					// Scrolls the notes by one line within a bound of tipLines.length - rowOffset
					// + 1; for example, 10 lines and 4 rows give a bound of 7.
					pageCount = (byte) Utils.clampIndex(pageCount,
							tipLines.length - rowOffset + 1, action, 1, rowOffset);
				}
				view.clearKeys();
				view.clearTouchAreas();
				break;

			case -2:
			case -1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM8:
				if (InventoryMenu.menuMode == 0) {
					// Down from the tabs focuses the list in the same way as confirm.
					if (action == -2 || action == Canvas.KEY_NUM8) {
						pageIndex = 0;
						if (taskNames != null)
							wrapDescription(taskIndices[pageIndex],
									colOffset);
						InventoryMenu.menuMode = 1;
					}
				} else if (InventoryMenu.subMode == -1) {
					// Changing quest resets note scrolling and steps pageIndex within listMode
					// entries. Past the first entry it keeps the selection on the second list row,
					// then rewraps the notes.
					pageCount = 0;
					if (taskNames != null) {
						pageIndex = (byte) Utils.stepIndex(pageIndex,
								listMode, action, 2);
						if (pageIndex > 0)
							scrollOffset = (short) (pageIndex - 1);
						wrapDescription(taskIndices[pageIndex],
								colOffset);
					}
				}
				view.clearKeys();
				view.clearTouchAreas();
				break;
		}

		// Keeps this screen's tab index selected and requests a repaint.
		InventoryMenu.selection = 4;
		game.dirtyFlags |= 1;
	}

	private void wrapDescription(int taskIndex, int width) {
		Vector lines = new Vector();
		this.extraNotes = Utils.split(view.texts[taskIndex + 18],
				'\n');
		for (int i = 1; i < this.extraNotes.length; i++) {
			// questStates[q][1] picks the progress kind and [3] holds the target. Kind 1 counts
			// items at id [2] plus the player's materialOffset, capped at the target, so 7 held of
			// 5 prints 5/5. Kind 3 counts id [2] with both flags true, without a cap. Any other
			// nonzero kind prints the stored count [4].
			if (i == 2 && game.questStates[taskIndex][1] != 0) {
				if (game.questStates[taskIndex][1] == 1) {
					StringBuffer buffer = new StringBuffer();
					String[] notes = this.extraNotes;
					notes[i] = buffer.append(notes[i]).append("   ").append(Math.min(game.countItems(game.questStates[taskIndex][2] + game.player.materialOffset, false, false),
									game.questStates[taskIndex][3])).append("/")
							.append(game.questStates[taskIndex][3]).toString();
				} else if (game.questStates[taskIndex][1] == 3) {
					StringBuffer buffer = new StringBuffer();
					String[] notes = this.extraNotes;
					notes[i] = buffer.append(notes[i]).append("   ").append(game.countItems(game.questStates[taskIndex][2],
									true, true)).append("/")
							.append(game.questStates[taskIndex][3]).toString();
				} else {
					StringBuffer buffer = new StringBuffer();
					String[] notes = this.extraNotes;
					notes[i] = buffer.append(notes[i]).append("   ").append(game.questStates[taskIndex][4])
							.append("/").append(game.questStates[taskIndex][3]).toString();
				}
			}
			String[] parts = Utils.wrapText(this.extraNotes[i], width, false, 0,
					true);
			for (int j = 0; j < parts.length; j++)
				lines.addElement(parts[j]);
		}
		tipLines = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++)
			tipLines[i] = (String) lines.elementAt(i);
		lines.removeAllElements();
	}
}
