/*
 * Builds the item lists behind the inventory screens and applies or removes equipment effects on
 * the player. loadItems fills listItems with rows of eleven shorts taken from the shop definition
 * tables, the equipment bag, the stack inventory or the player's grid state. It also fills a side
 * index (slotIndices, stashItems or recipeIndices) that maps rows back to their source.
 * setEquipped and useItem move entries between equipBag, inventory and equipSlots, and call
 * adjustStack or the spawner's adjustBagSlots to keep bag slot counts in step. computeStats
 * compares a candidate item with whatever occupies its slot and leaves the results in the eleven
 * *Diff fields. The static selection, menuMode and subMode are shared by every instance; close
 * resets the first two.
 */
package app.inventory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class InventoryMenu {
	protected GameWorld game;
	protected Utils view;
	/**
	 * Static, so the value persists across menu instances; -1 marks no selection and close puts it
	 * back to -1.
	 */
	protected static byte selection = -1;
	protected short pageIndex;
	protected short pageCount;
	/**
	 * hoverSlot, dragSlot and focusSlot start at -1, the same no-slot marker selection uses.
	 */
	protected short hoverSlot = -1;
	protected short dragSlot = -1;
	protected short selectedRow;
	protected short selectedCol;
	protected short focusSlot = -1;
	protected short cellCount;
	/**
	 * Static, shared with any code that reads the menu state; close sets it back to 0.
	 */
	public static byte menuMode;
	/**
	 * Static; the constructor resets it to 0 every time a menu is built.
	 */
	public static byte subMode;
	protected byte failCount;
	/**
	 * Filled only by loadItems type 2: entry n holds the equipBag position that listItems row n
	 * was copied from.
	 */
	public short slotIndices[];
	/**
	 * Each row holds eleven shorts: [0] id, [1] category (0 equipment, 1 item, 2 material for shop
	 * lists), [2] count, [3] kind, [4] to [9] extra data, [10] a display field from the definition
	 * table; null when loadItems found nothing.
	 */
	public short listItems[][];
	public short maxSlot;
	/**
	 * getPaddedCount uses gridDims[0] * gridDims[1] as the number of cells per page; if either is
	 * zero and the list is not empty, the modulo step throws ArithmeticException.
	 */
	protected byte gridDims[];
	protected String tipLines[];
	protected String extraNotes[];
	protected byte listMode;
	protected short rowOffset;
	protected short colOffset;
	/**
	 * Ten bytes that clearStats zeroes.
	 */
	protected byte statBonus[];
	protected byte extraStats[];
	/**
	 * ITEM_CAPACITY is 23 and SLOT_PER_PAGE is 16; both are public static and can be changed by
	 * any caller.
	 */
	public static int ITEM_CAPACITY = 0x17;
	public static int SLOT_PER_PAGE = 16;
	private int tabCount;
	/**
	 * The *Diff fields are written only by computeStats, which zeroes them first, so their values
	 * always describe the last item passed in.
	 */
	int attackDiff;
	int defenseDiff;
	int hpDiff;
	int mpDiff;
	int speedDiff;
	int critDiff;
	int dodgeDiff;
	int luckDiff;
	int magicDiff;
	int resistDiff;
	int spiritDiff;
	/**
	 * Rebuilt by loadItems type 2 from every inventory entry whose count is above zero, in
	 * inventory order; [0] is the inventory index.
	 */
	public short stashItems[][];
	/**
	 * Filled only by loadItems type 3: entry n holds the gridState index behind listItems row n.
	 */
	public short recipeIndices[];
	final String digitPads[] = {
		"~/", "~~/", "~~~/"
	};


	/**
	 * Takes the canvas from the world as view, so view and game.canvas refer to the same object
	 * throughout the class.
	 */
	public InventoryMenu(GameWorld gc) {
		String mainMenuItems[] = {
			"\u88C5\u5907", "\u52A0\u70B9", "\u4F7F\u7528", "\u5FEB\u6377", "\u7CBE\u70BC", "\u9576\u5D4C", "\u9644\u9B54", "\u5408\u6210", "\u8BF4\u660E", "\u4E22\u5F03"
		};
		// switchTab and handleTabPointer both step through this many tabs.
		tabCount = 7;
		game = gc;
		view = gc.canvas;
		pageCount = 0;
		selectedRow = 0;
		selectedCol = 0;
		pageIndex = 0;
		subMode = 0;
		cellCount = 0;
		// gridDims starts as three zero bytes and must be filled in before getPaddedCount is
		// called.
		gridDims = new byte[3];
		tipLines = null;
		extraNotes = null;
		listMode = 0;
		rowOffset = 0;
		failCount = 0;
		colOffset = 0;
		statBonus = new byte[10];
		{
			// Queries both anchor points of the layout element chosen by the static selection.
			view.layoutRect(null, view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, selection, 0);
			view.layoutRect(null, view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, selection, 1);
		}
	}

	/**
	 * Empty here and non-final, so any drawing comes from an overriding class.
	 */
	void paint(Graphics g) {

	}

	// GameWorld 每帧调用；pointer 为 (x<<16)|y，无触摸时为 0
	final void update(int key, int pointer) {
		// Input goes straight to handleInput, which is empty in this class, so the per-frame
		// behaviour depends on an override.
		handleInput(key, pointer);
	}

	void handleInput(int key, int pointer) {
	}

	/**
	 * Reads two anchor points of layout element idx around the screen centre. The panel starts at
	 * the first point, is centred horizontally (width screenWidth - 2 * sx) and reaches down to
	 * the second point's y. For example, a 240-wide screen with sx 10 gives a 220-wide panel.
	 */
	final void drawBackground(Graphics g, int idx, int page) {
		short pt[] = view.layoutRect(null, view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, idx, 0);
		short sx = pt[0];
		short sy = pt[1];
		pt = view.layoutRect(null, view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, idx, 1);
		view.drawPanel(g, sx, sy, GameUtils.screenWidth - (sx << 1), pt[1] - sy, 0, 0x10, 0x10, 1, 5, 0,
		               false);
		// Elements below 9 draw only their own sprite; higher ones also overlay frame 0xc on page
		// 0 or frame 0xd on page 1.
		if(idx < 9) {
			view.drawSprite(g, view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, idx, -1,
			                null);
		} else {
			{
				view.drawSprite(g, view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, idx, -1,
				                null);
			}
			if(page == 0) {
				view.drawSprite(g, view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, 0xc, -1,
				                null);
			}
			if(page == 1) {
				view.drawSprite(g, view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, 0xd, -1,
				                null);
			}
		}
		if((page & 1) != 0) {
			return;
		}
	}

	final void drawLabel(Graphics g, int x, int y, String txt, int w, int flags) {
		game.canvas.drawImageText(g, x, y, txt, false, null, w, flags);
	}

	/**
	 * which is a bit mask: bit 0 draws frame 0 at the top left, bit 1 draws frame 1 mirrored at
	 * the top right, and bit 2 draws frame 5 near the bottom right, 46 px in from the edge. For
	 * example, which = 3 draws only the two top buttons.
	 */
	final void drawSideButtons(Graphics g, int offX, int offY, int which) {
		int spriteId = 5;
		if((which & 1) != 0) {
			view.drawSprite(g, view.iconSheet, offX + 1, offY - 19, 5,
			                0, null);
		}
		if((which & 2) != 0) {
			view.drawSprite(g, view.iconSheet, GameUtils.screenWidth - offX - 18, offY - 19,
			                spriteId, 1, null);
		}
		if((which & 4) != 0) {
			view.drawSprite(g, view.iconSheet, GameUtils.screenWidth - offX - 46,
			                (GameUtils.screenHeight - offY) + 8, spriteId, 5, null);
		}
	}

	/**
	 * The clip is reset to the whole screen first, so an earlier narrower clip cannot cut the text
	 * off. Both strings sit with their bottoms 2 px above offset, the left one dist px from the
	 * left edge and the right one dist px from the right edge. A null side is skipped.
	 */
	static void drawTwoSidedText(Graphics g, String left, String right, int dist, int offset, int fg) {
		g.setColor(fg);
		g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
		if(left != null) {
			g.drawString(left, dist, offset - 2, Graphics.BOTTOM | Graphics.LEFT);
		}
		if(right != null) {
			{
				g.drawString(right, GameUtils.screenWidth - dist, offset - 2, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/**
	 * Returns the vertical distance between the y of two layout anchors, truncated to a short. For
	 * example, anchors at y 40 and y 100 give 60.
	 */
	final short measureSpan(int idx1, int sub1, int idx2, int sub2, boolean horiz) {
		short pt[] = view.layoutRect(null, view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, idx1, sub1);
		short start = pt[1];
		pt = view.layoutRect(null, view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, idx2, sub2);
		return (short)(pt[1] - start);
	}

	final void switchTab(int key, int tab) {

		// stepIndex moves the tab index according to the key and stays within tabCount.
		byte newTab = (byte) GameUtils.stepIndex(tab, tabCount, key, 5);
		// The tab is stored in packed counter 0 offset by 6, and handleTabPointer subtracts 6 to
		// read it back. For example, tab 2 is stored as 8.
		game.accessPackedCounter(0, newTab + 6, true);
		// Emptying panels and setting hideHud lets the next frame rebuild the screen for the new
		// tab.
		game.panels.removeAllElements();
		game.panels.trimToSize();
		game.hideHud = true;
	}

	/**
	 * Moves a cursor through a grid laid out row by row with perRow cells per row. total is the
	 * number of rows and posCount is the last valid index. The last row holds only posCount %
	 * perRow + 1 cells. For example, with perRow 4 and posCount 9 it holds indices 8 and 9.
	 */
	final int wrapIndex(int idx, int total, int perRow, int posCount, int key) {
		int col = idx % perRow;
		int row = idx / perRow;
		switch(key) {
			case -4:// '\374'
			case -3:// '\375'
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM6:
				// Outside the last row, horizontal steps cycle over the full row; in the last row
				// they cycle over only the cells that exist.
				if(row + 1 < total) {
					col = GameUtils.stepIndex(col, perRow, key, 5);
				} else {
					int lastRowCols = posCount % perRow + 1;
					col = GameUtils.stepIndex(col, lastRowCols, key, 5);
				}
				break;

			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM3:
				int stepKey;

				// Keys 1 and 3 are translated to the key codes of the first case, so they move
				// columns the same way.
				if(key == Canvas.KEY_NUM1) {
					stepKey = -3;
				} else {
					stepKey = -4;
				}
				if(row + 1 < total) {
					col = GameUtils.stepIndex(col, perRow, stepKey, 5);
				} else {
					int lastRowCols = posCount % perRow + 1;
					col = GameUtils.stepIndex(col, lastRowCols, stepKey, 5);
				}
				break;

			case -2:// '\376'
			case -1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM8:
				if(col < posCount % perRow + 1) {
					// Vertical moves change only the row; the check after the switch clamps any
					// result that lands past the end.
					row = GameUtils.stepIndex(row, total, key, 2);
				} else {
					row = GameUtils.stepIndex(row, total, key, 2);
				}
				break;

			default:
				break;
		}
		// A move that lands on a missing cell of the last row returns posCount instead. For
		// example, with perRow 4 and posCount 9, moving down from index 7 gives 11, which is
		// clamped to 9.
		if(row * perRow + col > posCount) {
			return posCount;
		} else {
			return row * perRow + col;
		}
	}

	final void close() {
		// Restores the screen state saved in view into packed counter 0, then resets the shared
		// static state so the next opening starts with nothing selected.
		game.accessPackedCounter(0, view.screenState, true);
		selection =  -1;
		menuMode = 0;
		game.panels.removeAllElements();
		// Clears touch areas and pending input, so a tap or key that closed the menu does not
		// reach the next screen.
		view.clearTouchAreas();
		view.clearInput();
	}

	/**
	 * Rounds the list length up to a whole number of pages, with at least one page. A null
	 * listItems counts as zero. With a 4 x 4 grid, 0 gives 16, 16 gives 16, 17 gives 32 and 32
	 * gives 32.
	 */
	final short getPaddedCount(int slot) {
		int cnt = 0;
		if(listItems != null) {
			cnt = listItems.length;
		}

		short ret = 0;
		if(cnt <= gridDims[0] * gridDims[1]) {
			ret =  (short)(gridDims[0] * gridDims[1]);
		} else if(cnt % (gridDims[0] * gridDims[1]) == 0) {
			ret =  (short)cnt;
		} else {
			ret =  (short)((cnt / (gridDims[0] * gridDims[1]) + 1) * gridDims[0] * gridDims[1]);
		}
		return ret;
	}

	/**
	 * Builds listItems for one source: type 1 is the current shop, type 2 is the bag and
	 * inventory, type 3 is the player's gridState. Each source is scanned twice, first to count
	 * and then to fill, so the array is sized exactly. listItems is set to null first, so a source
	 * with no matches leaves it null.
	 */
	final void loadItems(int type, int subType) {
		int count = 0;
		int stashCount = 0;
		listItems = null;

		if(type == 1) {
			// Each definition table is treated as holding size() / 2 - 1 entries. For example, a
			// size of 20 lets i run from 0 to 8.
			for(int i = 0; i <= game.canvas.equipDefs.size() / 2 - 2; i++) {
				int mask = GameUtils.readField(view.equipDefs, i, 12, 0, null, false);
				// An entry is offered in the shop when the bit at position shopId of its
				// availability mask is set. For example, mask 0b101 with shopId 2 passes.
				if(((mask >> game.shopId) & 0x1) == 1) {
					count++;
				}
			}
			for(int i = 0; i <= game.canvas.itemDefs.size() / 2 - 2; i++) {
				int mask = GameUtils.readField(view.itemDefs, i, 12, 0, null, false);
				if(((mask >> game.shopId) & 0x1) == 1) {
					count++;
				}
			}
			for(int i = 0; i <= game.canvas.materialDefs.size() / 2 - 2; i++) {
				int mask = GameUtils.readField(view.materialDefs, i, 5, 0, null, false);
				if(((mask >> game.shopId) & 0x1) == 1) {
					count++;
				}
			}
			if(count > 0) {
				listItems = new short[count][11];
				int row = 0;
				for(int i = 0; i <= game.canvas.equipDefs.size() / 2 - 2; i++) {
					int mask = GameUtils.readField(view.equipDefs, i, 12, 0, null, false);
					if(((mask >> game.shopId) & 0x1) == 1) {
						int kind = GameUtils.readField(view.equipDefs, i, 1, 0, null, false);
						listItems[row][0] = (short) i; //物品id
						listItems[row][1] = 0; //物品类型
						listItems[row][2] = 1;
						listItems[row][3] = (short) kind;
						listItems[row][4] = 0;
						listItems[row][5] = 0;
						listItems[row][6] = 0;
						listItems[row][7] = 0;
						listItems[row][8] = 0;
						listItems[row][9] = 0;
						listItems[row][10] = (short) GameUtils.readField(view.equipDefs, i, 14, 0, null, false);
						row++;
					}
				}
				for(int i = 0; i <= game.canvas.itemDefs.size() / 2 - 2; i++) {
					int mask = GameUtils.readField(view.itemDefs, i, 12, 0, null, false);
					if(((mask >> game.shopId) & 0x1) == 1) {
						int kind = GameUtils.readField(view.itemDefs, i, 1, 0, null, false);
						listItems[row][0] = (short) i;
						listItems[row][1] = 1;
						listItems[row][2] = 1;
						listItems[row][3] = (short) kind;
						listItems[row][4] = 0;
						listItems[row][5] = 0;
						listItems[row][6] = 0;
						listItems[row][7] = 0;
						listItems[row][8] = 0;
						listItems[row][9] = 0;
						listItems[row][10] = (short) GameUtils.readField(view.itemDefs, i, 14, 0, null, false);
						row++;
					}
				}
				for(int i = 0; i <= game.canvas.materialDefs.size() / 2 - 2; i++) {
					int mask = GameUtils.readField(view.materialDefs, i, 5, 0, null, false);
					if(((mask >> game.shopId) & 0x1) == 1) {
						int kind = GameUtils.readField(view.materialDefs, i, 2, 0, null, false);
						// Material ids are shifted by materialOffset so they stay apart from item
						// ids; getItemValue subtracts the offset again.
						listItems[row][0] = (short) (i + game.player.materialOffset);
						listItems[row][1] = 2;
						listItems[row][2] = 1;
						listItems[row][3] = (short) kind;
						listItems[row][4] = 0;
						listItems[row][5] = 0;
						listItems[row][6] = 0;
						listItems[row][7] = 0;
						listItems[row][8] = 0;
						listItems[row][9] = 0;
						listItems[row][10] = (short) GameUtils.readField(view.materialDefs, i, 6, 0, null, false);
						row++;
					}
				}
			}
		} else if(type == 2) { // 物品背包
			for(int i = 0; i < game.player.inventory.length; i++) {
				if(game.player.inventory[i][2] > 0) {
					stashCount++;
					// Inventory stacks are counted into listItems only for sub types above 7;
					// stashCount counts them regardless.
					if(subType > 7) {
						count++;
					}
				}
			}

			for(int i = 0; i < game.player.equipBag.size(); i++) {
				short item[] = (short[]) (game.player.equipBag.elementAt(i));
				// && binds tighter than ||, so with subType 10 every bag entry is counted,
				// whatever its kind or count.
				if(item[3] - 1 == subType && item[2] > 0 || subType == 10) {
					count++;
				}
			}
			if(count > 0) {
				listItems = new short[count][11];
				slotIndices = new short[count];
				int row = 0;
				// Bag rows come first, each recording its bag position in slotIndices; inventory
				// rows are appended after them and get no slotIndices entry.
				for(int i = 0; i < game.player.equipBag.size(); i++) {
					short item[] = (short[]) (game.player.equipBag.elementAt(i));
					if(item[3] - 1 == subType && item[2] > 0 || subType == 10) {
						slotIndices[row] = (short) i;

						listItems[row][0] = item[0];
						listItems[row][1] = item[1];
						listItems[row][2] = item[2];
						listItems[row][3] = item[3];
						listItems[row][4] = item[4];
						listItems[row][5] = item[5];
						listItems[row][6] = item[6];
						listItems[row][7] = item[7];
						listItems[row][8] = item[8];
						listItems[row][9] = item[9];
						listItems[row][10] = item[10];
						row++;
					}
				}

				if(subType > 7) {
					for(int i = 0; i < game.player.inventory.length; i++) {
						if(game.player.inventory[i][2] > 0) {

							// For inventory rows the id is the inventory index itself, which
							// useItem and adjustStack also use to address that stack.
							listItems[row][0] = (short) i;
							listItems[row][1] = game.player.inventory[i][1];
							listItems[row][2] = game.player.inventory[i][2];
							listItems[row][3] = game.player.inventory[i][3];
							listItems[row][4] = 0;
							listItems[row][5] = 0;
							listItems[row][6] = 0;
							listItems[row][7] = 0;
							listItems[row][8] = 0;
							listItems[row][9] = 0;
							listItems[row][10] = game.player.inventory[i][4];
							row++;
						}
					}
				}

			}

			// stashItems is replaced only when at least one inventory entry has a count above
			// zero.
			if(stashCount > 0) {
				stashItems = new short[stashCount][11];
				int row = 0;
				for(int i = 0; i < game.player.inventory.length; i++) {
					if(game.player.inventory[i][2] > 0) {
						stashItems[row][0] = (short) i;
						stashItems[row][1] = game.player.inventory[i][1];
						stashItems[row][2] = game.player.inventory[i][2];
						stashItems[row][3] = game.player.inventory[i][3];
						stashItems[row][4] = 0;
						stashItems[row][5] = 0;
						stashItems[row][6] = 0;
						stashItems[row][7] = 0;
						stashItems[row][8] = 0;
						stashItems[row][9] = 0;
						stashItems[row][10] = game.player.inventory[i][4];
						row++;
					}
				}
			}
		} else if(type == 3) {
			for(int i = 0; i < game.player.gridState.length; i++) {
				if(game.player.gridState[i][0] != 0) {
					short kind = game.player.gridState[i][3];
					int itemSubType = 0;
					// Maps the grid kind in [3] to a sub type: kinds up to 1 become 0, kinds 2 to
					// 11 become kind - 1, and larger kinds become 11. For example, kind 5 gives 4
					// and kind 14 gives 11.
					if(kind > 1) {
						kind = game.player.gridState[i][3];
						if(kind > 11) {
							itemSubType = 11;
						} else {
							itemSubType = game.player.gridState[i][3] - 1;
						}
					}
					if(itemSubType == subType) {
						count++;
					}
				}
			}

			if(count > 0) {
				listItems = new short[count][11];
				recipeIndices = new short[count];
				int row = 0;
				for(int i = 0; i < game.player.gridState.length; i++) {
					if(game.player.gridState[i][0] != 0) {
						short kind = game.player.gridState[i][3];
						int itemSubType = 0;
						if(kind > 1) {
							kind = game.player.gridState[i][3];
							if(kind > 11) {
								itemSubType = 11;
							} else {
								itemSubType = game.player.gridState[i][3] - 1;
							}
						}
						if(itemSubType == subType) {
							recipeIndices[row] = (short) i;

							// Kinds below 9 are listed as equipment, kinds 9 to 14 as items, and
							// the rest as materials. A material's id is read from materialDefs
							// field 1 and shifted by materialOffset.
							if(game.player.gridState[i][3] < 9) {
								listItems[row][0] = game.player.gridState[i][1];
								listItems[row][1] = 0;
							} else if(game.player.gridState[i][3] < 15) {
								listItems[row][0] = game.player.gridState[i][1];
								listItems[row][1] = 1;
							} else {
								listItems[row][0] = (short) (GameUtils.readField(view.materialDefs, game.player.gridState[i][1], 1, 0, null, false) + game.player.materialOffset);
								listItems[row][1] = 2;
							}

							listItems[row][2] = 1;
							listItems[row][3] = game.player.gridState[i][3];
							listItems[row][4] = 0;
							listItems[row][5] = 0;
							listItems[row][6] = 0;
							listItems[row][7] = 0;
							listItems[row][8] = 0;
							listItems[row][9] = 0;
							listItems[row][10] = game.player.gridState[i][4];
							row++;
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the value field for the row's category: materialDefs field 3 after removing
	 * materialOffset, or field 11 of itemDefs or equipDefs. Any other category yields 0.
	 */
	final int getItemValue(short item[], int slot) {
		int value = 0;
		if(item[1] == 2) {
			value = GameUtils.readField(game.canvas.materialDefs, item[0] - game.player.materialOffset, 3, 0, null, false);
		} else if(item[1] == 1) {
			value = GameUtils.readField(game.canvas.itemDefs, item[0], 11, 0, null, false);
		} else if(item[1] == 0) {
			value = GameUtils.readField(game.canvas.equipDefs, item[0], 11, 0, null, false);
		}
		return value;
	}

	/**
	 * Kinds above 8 are stacks in inventory, addressed by slot. Category 3 leaves them alone, and
	 * an empty stack is never decremented. The spawner is told before the count changes, and the
	 * count is clamped at 0. For example, a count of 3 with delta -5 becomes 0.
	 */
	final void adjustStack(int slot, int type, int delta, int category, int d1, int d2, int d3, int d4, int d5, int d6) {
		if(type > 8) {
			if(category != 3) {
				if(delta < 0 && game.player.inventory[slot][2] <= 0) {
					return;
				}
				game.spawner.adjustBagSlots(slot, type, delta, false);
				game.player.inventory[slot][2] += delta;
				if(game.player.inventory[slot][2] <= 0) {
					game.player.inventory[slot][2] = 0;
					return;
				}
			}
		} else {
			// Kinds up to 8 are equipment. The first bag entry with the same id and the same
			// fields 4 to 9 is removed and the spawner is told about one slot, whatever delta is.
			// If no entry matches, nothing changes.
			for(int i = 0; i < game.player.equipBag.size(); i++) {
				short item[] = (short[]) (game.player.equipBag.elementAt(i));
				if(item[0] == slot && item[4] == d1 && item[5] == d2 && item[6] == d3 && item[7] == d4 && item[8] == d5 && item[9] == d6) {
					game.spawner.adjustBagSlots(slot, type, -1, false);
					game.player.equipBag.removeElementAt(i);
					return;
				}
			}

		}
	}

	/**
	 * stats[15] to stats[22] hold the worn equipment id plus one, with 0 for an empty slot. The
	 * first pass applies set bonuses from all worn pieces; the second applies the base effects of
	 * itemId. sign is +1 or -1, so the same walk both adds and removes effects.
	 */
	final void applyItemEffects(int itemId, int sign) {
		byte seenSet1 = 0;
		byte seenSet2 = 0;
		byte seenSet3 = 0;
		byte seenSet4 = 0;
		for(int i = 0; i < 8; i++) {
			if(game.player.stats[i + 15] != 0) {
				int equipId = game.player.stats[i + 15] - 1;
				byte setType = (byte) GameUtils.readField(game.canvas.equipDefs, equipId, 17, 0, null, false);
				byte setSize = (byte) GameUtils.readField(game.canvas.equipDefs, equipId, 16, 0, null, false);
				// Up to four distinct set types are recorded, so each set is handled once even
				// when several of its pieces are worn.
				if(setType > 0 && seenSet1 != setType && seenSet2 != setType && seenSet3 != setType && seenSet4 != setType) {
					if(seenSet1 == 0) {
						seenSet1 = setType;
					} else if(seenSet2 == 0) {
						seenSet2 = setType;
					} else if(seenSet3 == 0) {
						seenSet3 = setType;
					} else if(seenSet4 == 0) {
						seenSet4 = setType;
					}
					byte count = 0;
					for(int k = 0; k < 8; k++) {
						if(game.player.stats[k + 15] != 0 && GameUtils.readField(game.canvas.equipDefs, game.player.stats[k + 15] - 1, 17, 0, null, false) == setType) {
							count++;
						}
					}

					// A set is active when the number of worn pieces sharing the set type (field
					// 17) reaches the size in field 16 of the piece that found it. Each piece of
					// the set then contributes its own bonuses.
					if(count >= setSize) {
						for(int k = 0; k < 8; k++) {
							if(game.player.stats[k + 15] != 0 && GameUtils.readField(game.canvas.equipDefs, game.player.stats[k + 15] - 1, 17, 0, null, false) == setType) {
								short effects = (short) GameUtils.readField(game.canvas.equipDefs, game.player.stats[k + 15] - 1, 18, 0, null, false);
								// Field 18 is read back as a signed byte, so 256 is added to keep
								// bit 7 usable as an effect flag.
								if(effects < 0) {
									effects += 256;
								}
								if(effects > 0) {
									byte valueIdx = 0;
									for(int j = 0; j < 8; j++) {
										// Each set bit j uses the next value field starting at 19.
										// For example, effects 0b101 adds field 19 to timers[0]
										// and field 20 to timers[2].
										if(((effects >> j) & 0x1) == 1) {
											short value = (short) GameUtils.readField(game.canvas.equipDefs, game.player.stats[k + 15] - 1, valueIdx + 19, 0, null, false);
											game.player.timers[j] += value * sign;
											valueIdx++;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// A negative itemId applies only the set pass above.
		if(itemId < 0) {
			return;
		}
		short value = (short) GameUtils.readField(game.canvas.equipDefs, itemId, 6, 0, null, false);
		game.player.stats[23] += value * sign;
		value = (short) GameUtils.readField(game.canvas.equipDefs, itemId, 7, 0, null, false);
		game.player.stats[12] += value * sign;
		// Field 2 flags up to six base bonuses, read in order from field 3. Bits 0 to 4 go to
		// stats[5] to stats[9], and bits 0 and 4 also raise health[1] (bit 4 five times over). Bit
		// 5 goes to stats[24] and five times its value to stats[6].
		short mask = (byte) GameUtils.readField(game.canvas.equipDefs, itemId, 2, 0, null, false);
		byte valueIdx = 0;
		if(mask > 0) {
			for(int i = 0; i < 6; i++) {
				if(((mask >> i) & 0x1) == 1) {
					value = (short) GameUtils.readField(game.canvas.equipDefs, itemId, valueIdx + 3, 0, null, false);
					if(i == 5) {
						game.player.stats[24] += value * sign;
						game.player.stats[6] += value * sign * 5;
					} else {
						game.player.stats[i + 5] += value * sign;
						if(i == 0) {
							game.player.health[1] += value * sign;
						}
						if(i == 4) {
							game.player.health[1] += value * sign * 5;
						}
					}
					// Runs after every changed bonus, so crossing a threshold unlocks its
					// achievement at once.
					checkMilestones();
					valueIdx++;
				}
			}
		}
		// Field 8 flags timer bonuses, read in order from field 9, with the same byte-to-unsigned
		// correction as field 18.
		mask = (byte) GameUtils.readField(game.canvas.equipDefs, itemId, 8, 0, null, false);
		if(mask < 0) {
			mask += 256;
		}
		if(mask > 0) {
			valueIdx = 0;
			for(int i = 0; i < 8; i++) {
				if(((mask >> i) & 0x1) == 1) {
					value = (short) GameUtils.readField(game.canvas.equipDefs, itemId, valueIdx + 9, 0, null, false);
					game.player.timers[i] += value * sign;
					valueIdx++;
				}
			}
		}
	}

	final byte socketCount(int itemId) {
		return (byte) GameUtils.readField(view.equipDefs, itemId, 21, 0, null, false);
	}

	/**
	 * Returns three ingredient rows read from recipe fields 3k, 3k+1 and 3k+2 for k = 1 to 3:
	 * type, index and level. Type 0 leaves the row all zeros.
	 */
	final short[][] getRecipeIngredients(int itemId) {
		short data[][] = new short[3][5];
		for(int i = 0; i < data.length; i++) {
			byte type = (byte) GameUtils.readField(view.recipeDefs, itemId, (i + 1) * 3, 0, null, false);
			short index = (byte) GameUtils.readField(view.recipeDefs, itemId, (i + 1) * 3 + 1, 0, null, false);
			// The index is read as a byte, so negative values are shifted into 0..255; for example
			// -56 becomes 200.
			if(index < 0) {
				index += 256;
			}
			short level = (short) GameUtils.readField(view.recipeDefs, itemId, (i + 1) * 3 + 2, 0, null, false);
			data[i][0] = type;
			if(data[i][0] != 0) {
				data[i][1] = index;
				data[i][2] = level;
				// Columns 3 and 4 come from the table that matches the type: equipDefs fields 1
				// and 14, materialDefs fields 2 and 6, or itemDefs fields 1 and 14. Type 4 uses
				// the fixed pair 17 and 13.
				if(data[i][0] == 1) {
					data[i][3] = (short) GameUtils.readField(view.equipDefs, data[i][1], 1, 0, null, false);
					data[i][4] = (short) GameUtils.readField(view.equipDefs, data[i][1], 14, 0, null, false);
				} else if(data[i][0] == 2) {
					data[i][3] = (short) GameUtils.readField(view.materialDefs, data[i][1], 2, 0, null, false);
					data[i][4] = (short) GameUtils.readField(view.materialDefs, data[i][1], 6, 0, null, false);
				} else if(data[i][0] == 3) {
					data[i][3] = (short) GameUtils.readField(view.itemDefs, data[i][1], 1, 0, null, false);
					data[i][4] = (short) GameUtils.readField(view.itemDefs, data[i][1], 14, 0, null, false);
				} else if(data[i][0] == 4) {
					data[i][3] = 17;
					data[i][4] = 13;
				}
			}
		}
		return data;
	}

	final void clearStats() {
		for(int i = 0; i < statBonus.length; i++) {
			statBonus[i] = 0;
		}
	}

	/**
	 * Action 0 equips item into slot; action 1 takes off the slot record passed as item. Both
	 * store ids plus one, so 0 marks an empty slot. Each bonus added on equip is subtracted on
	 * removal by the matching code, so the two branches must change together.
	 */
	final void setEquipped(short item[], int action, int slot, boolean silent) {
		switch(action) {
			case 0:
				// The whole row is copied into the slot before the socket loop below, because that
				// loop reads gem ids from equipSlots rather than from item.
				game.player.equipSlots[slot][0] = (short) (item[0] + 1);

				game.player.equipSlots[slot][1] = item[1];
				game.player.equipSlots[slot][2] = item[2];
				game.player.equipSlots[slot][3] = item[3];
				game.player.equipSlots[slot][4] = item[4];
				game.player.equipSlots[slot][5] = item[5];
				game.player.equipSlots[slot][6] = item[6];
				game.player.equipSlots[slot][7] = item[7];
				game.player.equipSlots[slot][8] = item[8];
				game.player.equipSlots[slot][9] = item[9];
				game.player.equipSlots[slot][10] = item[10];

				game.player.stats[slot + 15] = (short) (item[0] + 1);
				// The level in [8] raises stats[23] by field 13 times triangularSum(level) times 3
				// for kind 1, and stats[12] by field 13 times the level for other kinds.
				if(item[8] > 0) {
					if(item[3] == 1) {
						game.player.stats[23] += GameUtils.readField(view.equipDefs, item[0], 13, 0, null, false) * GameWorld.triangularSum(item[8]) * 3;
					} else {
						game.player.stats[12] += GameUtils.readField(view.equipDefs, item[0], 13, 0, null, false) * item[8];
					}
				}
				// A set [9] adds a tenth of field 6 to stats[23], using integer division (47 gives
				// 4), and adds 5 to every timer flagged in field 8.
				if(item[9] > 0) {
					game.player.stats[23] += GameUtils.readField(view.equipDefs, item[0], 6, 0, null, false) / 10;
					short mask = (short) GameUtils.readField(view.equipDefs, item[0], 8, 0, null, false);
					if(mask < 0) {
						mask += 256;
					}
					if(mask > 0) {
						for(int i = 0; i < 8; i++) {
							if(((mask >> i) & 0x1) == 1) {
								game.player.timers[i] += 5;
							}
						}
					}
				}
				byte sockets = socketCount(item[0]);
				if(sockets > 0) {
					for(int i = 0; i < sockets; i++) {
						short gemId = game.player.equipSlots[slot][i + 5];
						if(gemId > 0) {
							for(int j = 0; j < 6; j++) {
								// Gem definitions sit in itemDefs at gemId + gemOffset - 1, with
								// six bonus fields starting at 3. j 0 to 2 raise stats[7] to
								// stats[9], and j 2 also adds five times its value to health[1]. j
								// 3 and j 5 raise timers[0] and timers[4]. j 4 raises stats[24]
								// and adds five times its value to stats[6].
								short gemValue = (short) GameUtils.readField(game.canvas.itemDefs, gemId + game.player.gemOffset - 1, j + 3, 0, null, false);
								if(gemValue != 0) {
									if(j < 3) {
										game.player.stats[j + 7] += gemValue;
										if(j == 2) {
											game.player.health[1] += gemValue * 5;
										}
									} else if(j == 3) {
										game.player.timers[0] += gemValue;
									} else if(j == 5) {
										game.player.timers[4] += gemValue;
									} else {
										game.player.stats[24] += gemValue;
										game.player.stats[6] += gemValue * 5;
									}
								}
							}
						}
					}
				}
				// The equipped piece then leaves the bag, and the bag list for its kind is rebuilt
				// so listItems no longer shows it.
				adjustStack(item[0], item[3], -item[2], item[1], item[4], item[5], item[6], item[7], item[8], item[9]);
				loadItems(2, item[3] - 1);
				break;

			case 1:
				short entry[] = new short[11];
				// item[0] here is the slot's stored id plus one; an empty slot gives -1 and
				// returns before any stat changes.
				entry[0] = (short) (item[0] - 1);
				entry[1] = item[1];
				entry[2] = 1;
				entry[3] = item[3];
				entry[4] = item[4];
				entry[5] = item[5];
				entry[6] = item[6];
				entry[7] = item[7];
				entry[8] = item[8];
				entry[9] = item[9];
				entry[10] = item[10];

				if(entry[0] < 0) {
					return;
				}
				// silent skips returning the piece to the bag but still removes its bonuses. This
				// branch leaves equipSlots[slot] and stats[slot + 15] unchanged.
				if(!silent) {
					game.player.equipBag.addElement(entry);
					game.spawner.adjustBagSlots(entry[0], entry[3], entry[2], true);
				}
				if(item[8] > 0) {
					if(item[3] == 1) {
						game.player.stats[23] -= GameUtils.readField(view.equipDefs, item[0] - 1, 13, 0, null, false) * GameWorld.triangularSum(item[8]) * 3;
					} else {
						game.player.stats[12] -= GameUtils.readField(view.equipDefs, item[0] - 1, 13, 0, null, false) * item[8];
					}
				}
				if(item[9] > 0) {
					game.player.stats[23] -= GameUtils.readField(view.equipDefs, item[0] - 1, 6, 0, null, false) / 10;
					short mask = (short) GameUtils.readField(view.equipDefs, item[0] - 1, 8, 0, null, false);
					if(mask < 0) {
						mask += 256;
					}
					if(mask > 0) {
						for(int i = 0; i < 8; i++) {
							if(((mask >> i) & 0x1) == 1) {
								game.player.timers[i] -= 5;
							}
						}
					}
				}
				byte oldSocketCount = socketCount(item[0] - 1);
				if(oldSocketCount > 0) {
					for(int i = 0; i < oldSocketCount; i++) {
						short gemId = game.player.equipSlots[slot][i + 5];
						if(gemId > 0) {
							for(int j = 0; j < 6; j++) {
								short gemValue = (short) GameUtils.readField(game.canvas.itemDefs, gemId + game.player.gemOffset - 1, j + 3, 0, null, false);
								if(gemValue != 0) {
									if(j < 3) {
										game.player.stats[j + 7] -= gemValue;
										if(j == 2) {
											game.player.health[1] -= gemValue * 5;
										}
									} else if(j == 3) {
										game.player.timers[0] -= gemValue;
									} else if(j == 5) {
										game.player.timers[4] -= gemValue;
									} else {
										game.player.stats[24] -= gemValue;
										game.player.stats[6] -= gemValue * 5;
									}
								}
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Adds quantity of item to the player's holdings and returns whether it was added. Kinds above
	 * 8 go to the inventory stack indexed by item[0]; equipment becomes one bag entry of count 1,
	 * whatever quantity is.
	 */
	final boolean useItem(short item[], int quantity) {
		if(item[3] > 8) {
			if(item[1] == 3) {
				return false;
			}
			// The spawner is asked for one slot before anything is written; if it refuses, message
			// 39 is shown and the cursor state is reset.
			if(game.spawner.adjustBagSlots(item[0], item[3], 1, false)) {
				game.player.inventory[item[0]][0] = item[0];
				game.player.inventory[item[0]][1] = item[1];
				game.player.inventory[item[0]][2] += item[2] * quantity;
				game.player.inventory[item[0]][3] = item[3];
				game.player.inventory[item[0]][4] = item[10];
				// Stacks are capped at 99 and the call then returns false after message 40. For
				// example, 95 plus 10 leaves the stack at 99.
				if(game.player.inventory[item[0]][2] > 99) {
					game.player.inventory[item[0]][2] = 99;
					DialogMenu.getInstance(game).showMenu(game.messages[40], null, 2);
					return false;
				}
				// Purchases of item 63 of kind 14 accumulate in boxesBought, and reaching 10
				// unlocks achievement 37.
				if(item[3] == 14 && item[0] == 63) {
					game.boxesBought += quantity;
					if(game.boxesBought >= 10) {
						game.unlockAchievement(37, true);
					}
				}
				return true;
			} else {
				DialogMenu.getInstance(game).showMenu(game.messages[39], null, 2);
				failCount = 0;
				selectedRow = 0;
				return false;
			}
		} else {
			if(game.spawner.adjustBagSlots(item[0], 1, 1, false)) {
				short entry[] = new short[11];
				entry[0] = item[0];
				entry[1] = item[1];
				entry[2] = 1;
				entry[3] = item[3];
				entry[4] = item[4];
				entry[5] = item[5];
				entry[6] = item[6];
				entry[7] = item[7];
				entry[8] = item[8];
				entry[9] = item[9];
				entry[10] = item[10];
				game.player.equipBag.addElement(entry);
				// Picking up ids 166 to 169 sets the matching flag in specialItemsObtained.
				switch(item[0]) {
					case 166:
						game.specialItemsObtained[0] = 1;
						break;

					case 167:
						game.specialItemsObtained[1] = 1;
						break;

					case 168:
						game.specialItemsObtained[2] = 1;
						break;

					case 169:
						game.specialItemsObtained[3] = 1;
						break;
				}
				return true;
			} else {
				DialogMenu.getInstance(game).showMenu(game.messages[39], null, 2);
				return false;
			}
		}
	}


	// Compares the given item with the one currently worn in its slot and stores the stat differences.
	final void computeStats(short item[]) {
		spiritDiff = 0;
		resistDiff = 0;
		magicDiff = 0;
		luckDiff = 0;
		dodgeDiff = 0;
		critDiff = 0;
		speedDiff = 0;
		mpDiff = 0;
		hpDiff = 0;
		defenseDiff = 0;
		attackDiff = 0;
		short oldAttack = 0;
		short oldDefense = 0;
		short oldHp = 0;
		short oldMp = 0;
		short oldStat7 = 0;
		short oldStat8 = 0;
		short oldStat9 = 0;
		short oldStat24 = 0;
		short oldCrit = 0;
		short oldSpeed = 0;
		short oldDodge = 0;
		short oldLuck = 0;
		short oldMagic = 0;
		short oldResist = 0;
		short oldSpirit = 0;
		short newAttack = 0;
		short newDefense = 0;
		short newStat7 = 0;
		short newStat8 = 0;
		short newStat9 = 0;
		short newStat24 = 0;
		short newCrit = 0;
		short newSpeed = 0;
		short newDodge = 0;
		short newLuck = 0;
		short newMagic = 0;
		short newResist = 0;
		short newSpirit = 0;
		byte seenSet1 = 0;
		byte seenSet2 = 0;
		byte seenSet3 = 0;
		byte seenSet4 = 0;
		// set bonuses with the given item put in its slot
		for(int i = 0; i < 8; i++) {
			byte setType;
			byte setSize;
			// item[3] - 1 is the candidate's slot, so that slot reads the candidate's definition
			// in place of the worn piece, and every other slot reads what is worn.
			if((item[3] - 1) == i) {
				setType = (byte) GameUtils.readField(game.canvas.equipDefs, item[0], 17, 0, null, false);
				setSize = (byte) GameUtils.readField(game.canvas.equipDefs, item[0], 16, 0, null, false);
			} else {
				if(game.player.stats[i + 15] == 0) {
					continue;
				}
				setType = (byte) GameUtils.readField(game.canvas.equipDefs, game.player.stats[i + 15] - 1, 17, 0, null, false);
				setSize = (byte) GameUtils.readField(game.canvas.equipDefs, game.player.stats[i + 15] - 1, 16, 0, null, false);
			}
			if(setType > 0 && seenSet1 != setType && seenSet2 != setType && seenSet3 != setType && seenSet4 != setType) {
				if(seenSet1 == 0) {
					seenSet1 = setType;
				} else if(seenSet2 == 0) {
					seenSet2 = setType;
				} else if(seenSet3 == 0) {
					seenSet3 = setType;
				} else if(seenSet4 == 0) {
					seenSet4 = setType;
				}
				byte count = 0;
				for(int k = 0; k < 8; k++) {
					if((item[3] - 1) == k) {
						if(GameUtils.readField(game.canvas.equipDefs, item[0], 17, 0, null, false) == setType) {
							count++;
						}
					} else if(game.player.stats[k + 15] != 0 && GameUtils.readField(game.canvas.equipDefs, game.player.stats[k + 15] - 1, 17, 0, null, false) == setType) {
						count++;
					}
				}

				if(count >= setSize) {
					for(int k = 0; k < 8; k++) {
						byte slotSetType;
						if((item[3] - 1) == k) {
							slotSetType = (byte) GameUtils.readField(game.canvas.equipDefs, item[0], 17, 0, null, false);
						} else if(game.player.stats[k + 15] != 0) {
							slotSetType = (byte) GameUtils.readField(game.canvas.equipDefs, game.player.stats[k + 15] - 1, 17, 0, null, false);
						} else {
							continue;
						}
						if(slotSetType == setType) {
							short effects;
							if((item[3] - 1) == k) {
								effects = (short) GameUtils.readField(game.canvas.equipDefs, item[0], 18, 0, null, false);
							} else if(game.player.stats[k + 15] != 0) {
								effects = (short) GameUtils.readField(game.canvas.equipDefs, game.player.stats[k + 15] - 1, 18, 0, null, false);
							} else {
								continue;
							}
							if(effects > 0) {
								byte valueIdx = 0;
								for(int j = 0; j < 8; j++) {
									if(((effects >> j) & 0x1) == 1) {
										short value;
										if((item[3] - 1) == k) {
											value = (short) GameUtils.readField(game.canvas.equipDefs, item[0], valueIdx + 19, 0, null, false);
										} else if(game.player.stats[k + 15] != 0) {
											value = (short) GameUtils.readField(game.canvas.equipDefs, game.player.stats[k + 15] - 1, valueIdx + 19, 0, null, false);
										} else {
											continue;
										}

										// Set effect bits 0 to 6 feed speed, crit, luck, magic,
										// dodge, resist and spirit, in that order.
										if(j == 0) {
											newSpeed += value;
										}
										if(j == 1) {
											newCrit += value;
										}
										if(j == 2) {
											newLuck += value;
										}
										if(j == 3) {
											newMagic += value;
										}
										if(j == 4) {
											newDodge += value;
										}
										if(j == 5) {
											newResist += value;
										}
										if(j == 6) {
											newSpirit += value;
										}
										valueIdx++;
									}
								}
							}
						}
					}
				}
			}
		}

		seenSet1 = 0;
		seenSet2 = 0;
		seenSet3 = 0;
		seenSet4 = 0;
		// set bonuses of the current equipment
		for(int i = 0; i < 8; i++) {
			if(game.player.stats[i + 15] != 0) {
				int equipId = game.player.stats[i + 15] - 1;
				byte setType = (byte) GameUtils.readField(game.canvas.equipDefs, equipId, 17, 0, null, false);
				byte setSize = (byte) GameUtils.readField(game.canvas.equipDefs, equipId, 16, 0, null, false);
				if(setType > 0 && seenSet1 != setType && seenSet2 != setType && seenSet3 != setType && seenSet4 != setType) {
					if(seenSet1 == 0) {
						seenSet1 = setType;
					} else if(seenSet2 == 0) {
						seenSet2 = setType;
					} else if(seenSet3 == 0) {
						seenSet3 = setType;
					} else if(seenSet4 == 0) {
						seenSet4 = setType;
					}
					byte count = 0;
					for(int k = 0; k < 8; k++) {
						if(game.player.stats[k + 15] != 0 && GameUtils.readField(game.canvas.equipDefs, game.player.stats[k + 15] - 1, 17, 0, null, false) == setType) {
							count++;
						}
					}
					if(count >= setSize) {
						for(int k = 0; k < 8; k++) {
							if(game.player.stats[k + 15] != 0 && GameUtils.readField(game.canvas.equipDefs, game.player.stats[k + 15] - 1, 17, 0, null, false) == setType) {
								short effect = (short) GameUtils.readField(game.canvas.equipDefs, game.player.stats[k + 15] - 1, 18, 0, null, false);
								if(effect > 0) {
									byte valueIdx = 0;
									for(int j = 0; j < 8; j++) {
										if(((effect >> j) & 0x1) == 1) {
											short value = (short) GameUtils.readField(game.canvas.equipDefs, game.player.stats[k + 15] - 1, valueIdx + 19, 0, null, false);
											if(j == 0) {
												oldSpeed += value;
											}
											if(j == 1) {
												oldCrit += value;
											}
											if(j == 2) {
												oldLuck += value;
											}
											if(j == 3) {
												oldMagic += value;
											}
											if(j == 4) {
												oldDodge += value;
											}
											if(j == 5) {
												oldResist += value;
											}
											if(j == 6) {
												oldSpirit += value;
											}
											valueIdx++;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Base values of the candidate: field 6 feeds hp and field 7 feeds mp. Mask field 2 feeds
		// attack, defense, stat7, stat8, stat9 (plus five times into attack) and stat24 (plus five
		// times into defense).
		short newHp = (short) GameUtils.readField(game.canvas.equipDefs, item[0], 6, 0, null, false);
		short newMp = (short) GameUtils.readField(game.canvas.equipDefs, item[0], 7, 0, null, false);
		short mask = (short) GameUtils.readField(game.canvas.equipDefs, item[0], 2, 0, null, false);
		byte valueIdx = 0;
		if(mask > 0) {
			for(int j = 0; j < 6; j++) {
				if(((mask >> j) & 0x1) == 1) {
					short value = (short) GameUtils.readField(game.canvas.equipDefs, item[0], valueIdx + 3, 0, null, false);
					if(j == 0) {
						newAttack += value;
					} else if(j == 1) {
						newDefense += value;
					} else if(j == 2) {
						newStat7 += value;
					} else if(j == 3) {
						newStat8 += value;
					} else if(j == 4) {
						newStat9 += value;
						newAttack += value * 5;
					} else if(j == 5) {
						newStat24 += value;
						newDefense += value * 5;
					}
					valueIdx++;
				}
			}
		}
		mask = (short) GameUtils.readField(game.canvas.equipDefs, item[0], 8, 0, null, false);
		if(mask > 0) {
			valueIdx = 0;
			for(int j = 0; j < 8; j++) {
				if(((mask >> j) & 0x1) == 1) {
					short value = (short) GameUtils.readField(game.canvas.equipDefs, item[0], valueIdx + 9, 0, null, false);
					if(j == 0) {
						newSpeed += value;
					}
					if(j == 1) {
						newCrit += value;
					}
					if(j == 2) {
						newLuck += value;
					}
					if(j == 3) {
						newMagic += value;
					}
					if(j == 4) {
						newDodge += value;
					}
					if(j == 5) {
						newResist += value;
					}
					if(j == 6) {
						newSpirit += value;
					}
					valueIdx++;
				}
			}
		}

		// Enchant bonuses count only for kind 1 with a nonzero [4], read from itemDefs at item[4]
		// + enchantOffset - 1. Only positive values are added: field 7 to dodge, 5 to magic, 6 to
		// speed, 9 to crit and 8 to resist.
		int gemDodge = 0;
		if(item[4] > 0 && item[3] == 1 && GameUtils.readField(game.canvas.itemDefs, item[4] + game.player.enchantOffset - 1, 7, 0, null, false) > 0) {
			gemDodge = GameUtils.readField(game.canvas.itemDefs, item[4] + game.player.enchantOffset - 1, 7, 0, null, false);
		}
		short newDodgeTotal = (short) (newDodge + gemDodge);
		int gemMagic = 0;
		if(item[4] > 0 && item[3] == 1 && GameUtils.readField(game.canvas.itemDefs, item[4] + game.player.enchantOffset - 1, 5, 0, null, false) > 0) {
			gemMagic = GameUtils.readField(game.canvas.itemDefs, item[4] + game.player.enchantOffset - 1, 5, 0, null, false);
		}
		short newMagicTotal = (short) (newMagic + gemMagic);
		int gemSpeed = 0;
		if(item[4] > 0 && item[3] == 1 && GameUtils.readField(game.canvas.itemDefs, item[4] + game.player.enchantOffset - 1, 6, 0, null, false) > 0) {
			gemSpeed = GameUtils.readField(game.canvas.itemDefs, item[4] + game.player.enchantOffset - 1, 6, 0, null, false);
		}
		short newSpeedTotal = (short) (newSpeed + gemSpeed);
		int gemCrit = 0;
		if(item[4] > 0 && item[3] == 1 && GameUtils.readField(game.canvas.itemDefs, item[4] + game.player.enchantOffset - 1, 9, 0, null, false) > 0) {
			gemCrit = GameUtils.readField(game.canvas.itemDefs, item[4] + game.player.enchantOffset - 1, 9, 0, null, false);
		}
		short newCritTotal = (short) (newCrit + gemCrit);
		int gemResist = 0;
		if(item[4] > 0 && item[3] == 1 && GameUtils.readField(game.canvas.itemDefs, item[4] + game.player.enchantOffset - 1, 8, 0, null, false) > 0) {
			gemResist = GameUtils.readField(game.canvas.itemDefs, item[4] + game.player.enchantOffset - 1, 8, 0, null, false);
		}
		short newResistTotal = (short) (newResist + gemResist);

		// stats[14 + item[3]] is stats[15 + slot], the worn id plus one; when the slot is empty
		// every old value stays at zero.
		if((game.player.stats[14 + item[3]] - 1) >= 0) {
			oldHp = (short) GameUtils.readField(game.canvas.equipDefs, (game.player.stats[14 + item[3]] - 1), 6, 0, null, false);
			oldMp = (short) GameUtils.readField(game.canvas.equipDefs, (game.player.stats[14 + item[3]] - 1), 7, 0, null, false);
			mask = (short) GameUtils.readField(game.canvas.equipDefs, (game.player.stats[14 + item[3]] - 1), 2, 0, null, false);
			valueIdx = 0;
			if(mask > 0) {
				for(int j = 0; j < 6; j++) {
					if(((mask >> j) & 0x1) == 1) {
						short value = (short) GameUtils.readField(game.canvas.equipDefs, (game.player.stats[14 + item[3]] - 1), valueIdx + 3, 0, null, false);
						if(j == 0) {
							oldAttack += value;
						} else if(j == 1) {
							oldDefense += value;
						} else if(j == 2) {
							oldStat7 += value;
						} else if(j == 3) {
							oldStat8 += value;
						} else if(j == 4) {
							oldStat9 += value;
							oldAttack += value * 5;
						} else if(j == 5) {
							oldStat24 += value;
							oldDefense += value * 5;
						}
						valueIdx++;
					}
				}
			}
			mask = (short) GameUtils.readField(game.canvas.equipDefs, (game.player.stats[14 + item[3]] - 1), 8, 0, null, false);
			if(mask > 0) {
				valueIdx = 0;
				for(int j = 0; j < 8; j++) {
					if(((mask >> j) & 0x1) == 1) {
						short value = (short) GameUtils.readField(game.canvas.equipDefs, (game.player.stats[14 + item[3]] - 1), valueIdx + 9, 0, null, false);
						if(j == 0) {
							oldSpeed += value;
						}
						if(j == 1) {
							oldCrit += value;
						}
						if(j == 2) {
							oldLuck += value;
						}
						if(j == 3) {
							oldMagic += value;
						}
						if(j == 4) {
							oldDodge += value;
						}
						if(j == 5) {
							oldResist += value;
						}
						if(j == 6) {
							oldSpirit += value;
						}
						valueIdx++;
					}
				}
			}
		}

		int oldGemDodge = 0;
		// For kind 1 the worn piece is in slot 0, so its enchant is read from equipSlots[0][4].
		if(game.player.equipSlots[0][4] > 0 && item[3] == 1 && GameUtils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4] + game.player.enchantOffset - 1, 7, 0, null, false) > 0) {
			oldGemDodge = GameUtils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4] + game.player.enchantOffset - 1, 7, 0, null, false);
		}
		short oldDodgeTotal = (short) (oldDodge + oldGemDodge);
		int oldGemMagic = 0;
		if(game.player.equipSlots[0][4] > 0 && item[3] == 1 && GameUtils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4] + game.player.enchantOffset - 1, 5, 0, null, false) > 0) {
			oldGemMagic = GameUtils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4] + game.player.enchantOffset - 1, 5, 0, null, false);
		}
		short oldMagicTotal = (short) (oldMagic + oldGemMagic);
		int oldGemSpeed = 0;
		if(game.player.equipSlots[0][4] > 0 && item[3] == 1 && GameUtils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4] + game.player.enchantOffset - 1, 6, 0, null, false) > 0) {
			oldGemSpeed = GameUtils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4] + game.player.enchantOffset - 1, 6, 0, null, false);
		}
		short oldSpeedTotal = (short) (oldSpeed + oldGemSpeed);
		int oldGemCrit = 0;
		if(game.player.equipSlots[0][4] > 0 && item[3] == 1 && GameUtils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4] + game.player.enchantOffset - 1, 9, 0, null, false) > 0) {
			oldGemCrit = GameUtils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4] + game.player.enchantOffset - 1, 9, 0, null, false);
		}
		short oldCritTotal = (short) (oldCrit + oldGemCrit);
		int oldGemResist = 0;
		if(game.player.equipSlots[0][4] > 0 && item[3] == 1 && GameUtils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4] + game.player.enchantOffset - 1, 8, 0, null, false) > 0) {
			oldGemResist = GameUtils.readField(game.canvas.itemDefs, game.player.equipSlots[0][4] + game.player.enchantOffset - 1, 8, 0, null, false);
		}
		short oldResistTotal = (short) (oldResist + oldGemResist);

		if((game.player.stats[14 + item[3]] - 1) >= 0) {
			byte oldSockets = socketCount((game.player.stats[14 + item[3]] - 1));
			if(oldSockets > 0) {
				for(int i = 0; i < oldSockets; i++) {

					// Old gems come from the worn slot record. Their six fields map to stat7,
					// stat8, stat9 (plus five times into attack), speed, stat24 (plus five times
					// into defense) and dodge.
					short gemId = game.player.equipSlots[item[3] - 1][i + 5];
					if(gemId > 0) {
						for(int j = 0; j < 6; j++) {
							short gemValue = (short) GameUtils.readField(game.canvas.itemDefs, gemId + game.player.gemOffset - 1, j + 3, 0, null, false);
							if(gemValue != 0) {
								if(j == 0) {
									oldStat7 += gemValue;
								}
								if(j == 1) {
									oldStat8 += gemValue;
								}
								if(j == 2) {
									oldStat9 += gemValue;
									oldAttack += gemValue * 5;
								}
								if(j == 3) {
									oldSpeedTotal += gemValue;
								}
								if(j == 4) {
									oldStat24 += gemValue;
									oldDefense += gemValue * 5;
								}
								if(j == 5) {
									oldDodgeTotal += gemValue;
								}
							}
						}
					}
				}
			}
		}

		byte newSockets = socketCount(item[0]);
		if(newSockets > 0) {
			for(int i = 0; i < newSockets; i++) {
				// New gems come from the candidate row's own socket fields, starting at [5].
				short gemId = item[i + 5];
				if(gemId > 0) {
					for(int j = 0; j < 6; j++) {
						short gemValue = (short) GameUtils.readField(game.canvas.itemDefs, gemId + game.player.gemOffset - 1, j + 3, 0, null, false);
						if(gemValue != 0) {
							if(j == 0) {
								newStat7 += gemValue;
							}
							if(j == 1) {
								newStat8 += gemValue;
							}
							if(j == 2) {
								newStat9 += gemValue;
								newAttack += gemValue * 5;
							}
							if(j == 3) {
								newSpeedTotal += gemValue;
							}
							if(j == 4) {
								newStat24 += gemValue;
								newDefense += gemValue * 5;
							}
							if(j == 5) {
								newDodgeTotal += gemValue;
							}
						}
					}
				}
			}
		}

		// Refinement level [8] is counted the same way setEquipped applies it: triangular and
		// times 3 into hp for kind 1, linear into mp for other kinds.
		if(item[8] > 0) {
			if(item[3] == 1) {
				newHp += GameUtils.readField(view.equipDefs, item[0], 13, 0, null, false) * GameWorld.triangularSum(item[8]) * 3;
			} else {
				newMp += GameUtils.readField(view.equipDefs, item[0], 13, 0, null, false) * item[8];
			}
		}
		if(game.player.equipSlots[item[3] - 1][8] > 0) {
			if(item[3] == 1) {
				oldHp += GameUtils.readField(view.equipDefs, game.player.stats[15] - 1, 13, 0, null, false) * GameWorld.triangularSum(game.player.equipSlots[0][8]) * 3;
			} else {
				oldMp += GameUtils.readField(view.equipDefs, game.player.stats[14 + item[3]] - 1, 13, 0, null, false) * game.player.equipSlots[item[3] - 1][8];
			}
		}
		// The [9] bonus is counted only for kind 1: a tenth of field 6 into hp and 5 for each
		// timer flagged in field 8.
		if(item[9] > 0) {
			if(item[3] == 1) {
				newHp += GameUtils.readField(view.equipDefs, item[0], 6, 0, null, false) / 10;
				short timerMask = (short) GameUtils.readField(view.equipDefs, item[0], 8, 0, null, false);
				if(timerMask > 0) {
					for(int i = 0; i < 8; i++) {
						if(((timerMask >> i) & 0x1) == 1) {
							if(i == 0) {
								newSpeedTotal += 5;
							}
							if(i == 1) {
								newCritTotal += 5;
							}
							if(i == 2) {
								newLuck += 5;
							}
							if(i == 3) {
								newMagicTotal += 5;
							}
							if(i == 4) {
								newDodgeTotal += 5;
							}
							if(i == 5) {
								newResistTotal += 5;
							}
							if(i == 6) {
								newSpirit += 5;
							}
						}
					}
				}
			}
		}

		if(game.player.equipSlots[item[3] - 1][9] > 0) {
			if(item[3] == 1) {
				oldHp += GameUtils.readField(view.equipDefs, game.player.stats[15] - 1, 6, 0, null, false) / 10;
				short timerMask = (short) GameUtils.readField(game.canvas.equipDefs, game.player.stats[15] - 1, 8, 0, null, false);
				if(timerMask > 0) {
					for(int i = 0; i < 8; i++) {
						if(((timerMask >> i) & 0x1) == 1) {
							if(i == 0) {
								oldSpeedTotal += 5;
							}
							if(i == 1) {
								oldCritTotal += 5;
							}
							if(i == 2) {
								oldLuck += 5;
							}
							if(i == 3) {
								oldMagicTotal += 5;
							}
							if(i == 4) {
								oldDodgeTotal += 5;
							}
							if(i == 5) {
								oldResistTotal += 5;
							}
							if(i == 6) {
								oldSpirit += 5;
							}
						}
					}
				}
			}
		}
		attackDiff = newAttack - oldAttack;
		defenseDiff = newDefense - oldDefense;
		// The stats[7] terms cancel, so hpDiff is the hp change plus twice the stat7 change. For
		// example, hp 30 against 20 with stat7 up by 3 gives 16.
		hpDiff = (newHp - oldHp + (game.player.stats[7] + newStat7 - oldStat7) * 2) - (game.player.stats[7] * 2);
		// mpDiff is the mp change plus the changes in stat8 and stat9.
		mpDiff = (newMp - oldMp + (game.player.stats[8] + newStat8 - oldStat8) - game.player.stats[8] + (game.player.stats[9] + newStat9 - oldStat9) - game.player.stats[9]);
		// Speed also moves when stat8 crosses a multiple of 28 or stat24 crosses a multiple of 14.
		// For example, stats[8] at 50 rising by 10 gives 60 / 28 = 2 against 50 / 28 = 1, adding
		// 1.
		speedDiff = newSpeedTotal - oldSpeedTotal + ((game.player.stats[8] + newStat8 - oldStat8) / 28) - (game.player.stats[8] / 28) + ((game.player.stats[24] + newStat24 - oldStat24) / 14) - (game.player.stats[24] / 14);
		// Crit gets the same stat8 / 28 step as speed.
		critDiff = newCritTotal - oldCritTotal + (((game.player.stats[8] + newStat8 - oldStat8) / 28) - (game.player.stats[8] / 28));
		dodgeDiff = newDodgeTotal - oldDodgeTotal;
		luckDiff = newLuck - oldLuck;
		magicDiff = newMagicTotal - oldMagicTotal;
		resistDiff = newResistTotal - oldResistTotal;
		spiritDiff = newSpirit - oldSpirit;
	}

	/**
	 * Each message takes two consecutive arenaLog elements, the text followed by int[3] {0, x, y},
	 * so readers must consume them in pairs.
	 */
	final void addMessage(String txt, int x, int y) {
		int data[] = new int[3];
		data[0] = 0;
		data[1] = x;
		data[2] = y;
		game.arenaLog.addElement(txt);
		game.arenaLog.addElement(data);
	}

	public final void handleTabPointer(int x, int y, byte which) {
		int pt[] = null;
		// Packed counter 0 holds the tab index plus 6, as written by switchTab.
		int currentTab = game.accessPackedCounter(0, 0, false) - 6;
		for(int i = 0; i < tabCount; i++) {
			short pos[];
			// Tabs before the current one take their position from layout element tabCount - 1,
			// and the rest from element 0. Each gets an 18 x 18 touch area with id i + 10 whose
			// value is the tab index.
			if(i < currentTab) {
				pos = view.layoutRect(null, view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, tabCount - 1, i + 6);
				view.setTouchArea(i + 10, pos[0] - 10, pos[1] - 8, 18, 18, i + 0);
			} else if(i >= currentTab) {
				pos = view.layoutRect(null, view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, 0, i + 34);
				view.setTouchArea(i + 10, pos[0] - 10, pos[1] - 8, 18, 18, i + 0);
			}
		}

		int target = currentTab;
		int rect[] = new int[4];
		// Hotspots from index 10 onward are tested, and the last rectangle containing the point
		// wins; with no hit the target stays the current tab.
		for(int i = 10; i < view.hotspots.length; i++) {
			rect[0] = view.hotspots[i][0];
			rect[1] = view.hotspots[i][1];
			rect[2] = view.hotspots[i][2];
			rect[3] = view.hotspots[i][3];
			if(GameUtils.inRect(rect, x, y)) {
				target = view.hotspots[i][4];
			}
		}
		// Only a tab different from which is switched to, using the same steps as switchTab.
		if(target != which && target != -1 && target >= 0) {
			game.accessPackedCounter(0, target + 6, true);
			game.panels.removeAllElements();
			game.panels.trimToSize();
			game.hideHud = true;
			return;
		}
	}

	/**
	 * Each of stats 7, 8, 9 and 24 unlocks its own achievement, 39 to 42, once it reaches 200; the
	 * check runs on every call.
	 */
	public final void checkMilestones() {
		if(game.player.stats[7] >= 200) {
			game.unlockAchievement(39, true);
		}
		if(game.player.stats[8] >= 200) {
			game.unlockAchievement(40, true);
		}
		if(game.player.stats[9] >= 200) {
			game.unlockAchievement(41, true);
		}
		if(game.player.stats[24] >= 200) {
			game.unlockAchievement(42, true);
		}
	}

}

// vim: tabstop=4 softtabstop=0 noexpandtab shiftwidth=4 nocindent smartindent autoindent
