/*
 * Draws and drives a crafting screen in a J2ME game: a column of eight categories, a single-row
 * grid of recipes for the chosen category, a stat sheet, the ingredient list for the hovered
 * recipe, and two popups. It also crafts the chosen recipe. handleInput turns key codes, or
 * touches mapped to key codes, into changes of the shared mode fields menuMode, subMode and
 * failCount and of the cursor indices pageIndex and pageCount. paint reads those fields on the
 * next frame. The stat delta fields are cleared on every navigation key. paint caches per-cell
 * work in hoverSlot and dragSlot, and handlers reset both to -1 to force a rebuild. craftRecipe
 * checks the ingredients, consumes them, grants the result and reloads the list.
 */
package app.inventory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Crafting panel built on the shared InventoryMenu state. menuMode 0 is the outer tab level and
 * menuMode 1 is inside the panel. In menuMode 1, subMode 0 moves the cursor in the category column
 * (pageIndex) and subMode 1 moves it in the recipe grid (pageCount). failCount 0 means no popup, 1
 * means the option popup and 2 means the info popup.
 */
public final class RecipePanel extends InventoryMenu {

	/**
	 * Never read in the code here; every handler that touches it writes 0.
	 */
	private short lastKey;
	/**
	 * Index of the first visible line in the info popup (failCount 2). It is reset to 0 each time
	 * that popup is opened through option 8.
	 */
	private int infoScroll;
	/**
	 * Wrapped text lines of the info popup. It starts as one empty string, so the length checks in
	 * paint and handleInput work before the first build. It is rebuilt only when dragSlot differs
	 * from pageCount.
	 */
	private String[] infoLines;

	/**
	 * Sets the grid to 10 columns, 1 visible row and a 15 px cell pitch. gridDims[0] is the column
	 * count, gridDims[1] the row count and gridDims[2] the pitch. The initial cellCount is 10 × 1
	 * = 10 until a category is loaded.
	 */
	public RecipePanel(GameWorld game) {
		super(game);
		this.lastKey = 0;
		this.infoLines = new String[]{""};
		this.view = game.canvas;
		this.gridDims[2] = 15;
		this.gridDims[1] = 1;
		this.gridDims[0] = 10;
		// The cast to short is needed because the byte product is promoted to int. This is the
		// same default that the back key restores.
		this.cellCount = (short) (this.gridDims[0] * this.gridDims[1]);
	}
	
	/**
	 * Paints the whole screen in a fixed order: background, stat sheet, category column, recipe
	 * grid, info box, popups, then the bottom buttons. Every position comes from view.layoutRect,
	 * indexed by a layout slot number and centered on the screen midpoint. rect is reused for each
	 * lookup, so each value must be copied into a local before the next call. paint also clamps
	 * two player values and clears game.dirtyFlags at the end.
	 */
	final void paint(final Graphics g) {
		this.drawBackground(g, selection, 0);
		short[] rect = null;
		int cursorX = -1;
		int cursorY = -1;
		// Layout slot 4 gives the title row; only its y is kept, so the title sprite can be
		// centered horizontally. Slot 5 is queried without using the result.
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 4);
		final short titleY = rect[1];
		this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 5);
		this.view.drawSprite(g, this.view.chromeSheet, Utils.screenWidth / 2, titleY, 17, -1, null);
		// Draws twelve identical background icons, one at each of layout slots 20 to 31. The stat
		// rows below reuse the same slots for their own icons and numbers.
		for (int i = 0; i < 12; ++i) {
			rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, i + 20);
			this.view.drawSprite(g, this.view.iconSheet, rect[0], rect[1], 16, 12, null);
		}
		// hoverSlot records which grid cell computeStats was last run for. The stats are therefore
		// evaluated once per newly hovered cell, not every frame. Any key or touch resets
		// hoverSlot to -1, which forces a new evaluation. Only listed recipes count, and only
		// those whose category is below 9 and whose gridState[..][2] is 0.
		if (subMode == 1 && this.listItems != null && this.pageCount < this.listItems.length && this.hoverSlot != this.pageCount) {
			this.hoverSlot = this.pageCount;
			if (this.listItems[this.pageCount][3] < 9 && this.game.player.gridState[recipeIndices[this.pageCount]][2] == 0) {
				this.computeStats(this.listItems[this.pageCount]);
			}
		}
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 20);
		this.view.drawSprite(g, this.view.iconSheet, rect[0], rect[1], 16, 8, null);
		// Each stat row has three branches on its delta field: style 17 with the "@" suffix when
		// positive, 18 when negative, and plain style 6 with no suffix when zero. The shown value
		// is base plus delta. For this row the base is stats[23] + 2·stats[7] + 10·skills[5][1];
		// for example 100 + 2·20 + 10·3 = 170, drawn as 170+hpDiff.
		if (this.hpDiff > 0) {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.stats[23] + (this.game.player.stats[7] << 1)
					+ this.game.player.skills[5][1] * 10 + this.hpDiff + "@", false, null, 17, 5);
		} else if (this.hpDiff < 0) {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.stats[23] + (this.game.player.stats[7] << 1)
					+ this.game.player.skills[5][1] * 10 + this.hpDiff + "@", false, null, 18, 5);
		} else {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2,
					this.game.player.stats[23] + (this.game.player.stats[7] << 1) + this.game.player.skills[5][1] * 10 + "", false, null, 6, 5);
		}
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 21);
		this.view.drawSprite(g, this.view.iconSheet, rect[0], rect[1], 16, 9, null);
		// Base for this row is stats[12] + stats[8] + stats[9] + 3·skills[0][1]. With the values
		// 50, 10, 5 and skill level 2, it shows 71 before mpDiff is added.
		if (this.mpDiff > 0) {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.stats[12] + this.game.player.stats[8] + this.game.player.stats[9]
					+ this.game.player.skills[0][1] * 3 + this.mpDiff + "@", false, null, 17, 5);
		} else if (this.mpDiff < 0) {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.stats[12] + this.game.player.stats[8] + this.game.player.stats[9]
					+ this.game.player.skills[0][1] * 3 + this.mpDiff + "@", false, null, 18, 5);
		} else {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.stats[12] + this.game.player.stats[8] + this.game.player.stats[9]
					+ this.game.player.skills[0][1] * 3 + "", false, null, 6, 5);
		}
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 22);
		this.view.drawSprite(g, this.view.iconSheet, rect[0], rect[1], 16, 2, null);
		// paint itself keeps the invariant health[0] ≤ health[1] by clamping every frame before
		// the row shows health[1]. Any code that raises health[0] above health[1] is cut back on
		// the next repaint.
		if (this.game.player.health[0] > this.game.player.health[1]) {
			this.game.player.health[0] = this.game.player.health[1];
		}
		if (this.attackDiff > 0) {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.health[1] + this.attackDiff + "@", false, null, 17, 5);
		} else if (this.attackDiff < 0) {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.health[1] + this.attackDiff + "@", false, null, 18, 5);
		} else {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.health[1] + "", false, null, 6, 5);
		}
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 23);
		this.view.drawSprite(g, this.view.iconSheet, rect[0], rect[1], 16, 3, null);
		// Same clamp for the second pair: stats[4] is kept at or below stats[6], and the row shows
		// stats[6] plus defenseDiff.
		if (this.game.player.stats[4] > this.game.player.stats[6]) {
			this.game.player.stats[4] = this.game.player.stats[6];
		}
		if (this.defenseDiff > 0) {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.stats[6] + this.defenseDiff + "@", false, null, 17, 5);
		} else if (this.defenseDiff < 0) {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.stats[6] + this.defenseDiff + "@", false, null, 18, 5);
		} else {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.stats[6] + "", false, null, 6, 5);
		}
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 24);
		this.view.drawSprite(g, this.view.iconSheet, rect[0], rect[1], 16, 10, null);
		// The weapon in equipSlots[0] adds a bonus only if its enchant id (column 4) is positive.
		// The bonus is read from itemDefs at row id + enchantOffset − 1, and each percentage row
		// reads its own field: 6, 9, 8, 7 or 5. A zero or negative field leaves the bonus at 0.
		int speedBonus = 0;
		if (this.game.player.equipSlots[0][4] > 0
				&& Utils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 6, 0, null, false) > 0) {
			speedBonus = Utils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 6, 0, null, false);
		}
		if (this.speedDiff > 0) {
			// Integer division drops fractions: stats[8] = 60 gives 60/28 = 2, and stats[24] = 30
			// gives 30/14 = 2. The sum is cast to short before drawing.
			final short speed = (short) (this.game.player.baseCrit + this.game.player.stats[8] / 28 + this.game.player.stats[24] / 14 + this.game.player.timers[0]
					+ this.game.player.skills[1][1] * 3 + speedBonus + this.speedDiff);
			// A padding string is drawn first, picked by the digit count of the value:
			// digitPads[2] for values of 100 or more, [1] for 10 to 99, and [0] otherwise. For
			// example 125 → index 2, 45 → index 1, 7 → index 0. The value and its "$@" suffix are
			// then drawn at the same spot. Negative values fail both tests and use index 0.
			if (speed / 100 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[2], false, null, 17, 5);
			} else if (speed / 10 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[1], false, null, 17, 5);
			} else {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[0], false, null, 17, 5);
			}
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, speed + "$@", false, null, 17, 5);
		} else if (this.speedDiff < 0) {
			final short speed = (short) (this.game.player.baseCrit + this.game.player.stats[8] / 28 + this.game.player.stats[24] / 14 + this.game.player.timers[0]
					+ this.game.player.skills[1][1] * 3 + speedBonus + this.speedDiff);
			if (speed / 100 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[2], false, null, 18, 5);
			} else if (speed / 10 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[1], false, null, 18, 5);
			} else {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[0], false, null, 18, 5);
			}
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, speed + "$@", false, null, 18, 5);
		} else {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2,
					this.game.player.baseCrit + this.game.player.stats[8] / 28 + this.game.player.stats[24] / 14 + this.game.player.timers[0]
							+ this.game.player.skills[1][1] * 3 + speedBonus + "%",
					false, null, 6, 5);
		}
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 25);
		this.view.drawSprite(g, this.view.iconSheet, rect[0], rect[1], 16, 16, null);
		// This row always shows the fixed text "85%"; it has no delta and no bonus.
		this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, "85%", false, null, 6, 5);
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 26);
		this.view.drawSprite(g, this.view.iconSheet, rect[0], rect[1], 16, 11, null);
		int critBonus = 0;
		if (this.game.player.equipSlots[0][4] > 0
				&& Utils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 9, 0, null, false) > 0) {
			critBonus = Utils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 9, 0, null, false);
		}
		if (this.critDiff > 0) {
			// The crit row's base is timers[1] + stats[8]/28 + skills[3][1], plus the weapon bonus
			// from field 9, plus critDiff when it is non-zero.
			final short crit = (short) (this.game.player.timers[1] + this.game.player.stats[8] / 28 + this.game.player.skills[3][1] + this.critDiff + critBonus);
			if (crit / 100 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[2], false, null, 17, 5);
			} else if (crit / 10 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[1], false, null, 17, 5);
			} else {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[0], false, null, 17, 5);
			}
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, crit + "$@", false, null, 17, 5);
		} else if (this.critDiff < 0) {
			final short crit = (short) (this.game.player.timers[1] + this.game.player.stats[8] / 28 + this.game.player.skills[3][1] + this.critDiff + critBonus);
			if (crit / 100 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[2], false, null, 18, 5);
			} else if (crit / 10 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[1], false, null, 18, 5);
			} else {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[0], false, null, 18, 5);
			}
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, crit + "$@", false, null, 18, 5);
		} else {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.timers[1] + critBonus + this.game.player.stats[8] / 28 + this.game.player.skills[3][1] + "%",
					false, null, 6, 5);
		}
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 27);
		this.view.drawSprite(g, this.view.iconSheet, rect[0], rect[1], 16, 24, null);
		int dodgeBonus = 0;
		if (this.game.player.equipSlots[0][4] > 0
				&& Utils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 8, 0, null, false) > 0) {
			dodgeBonus = Utils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 8, 0, null, false);
		}
		if (this.resistDiff > 0) {
			// The dodge row's base is timers[5] + 5·skills[18][1] + the weapon field 8 bonus. The
			// delta added here is resistDiff.
			final short dodge = (short) (this.game.player.timers[5] + this.resistDiff + this.game.player.skills[18][1] * 5 + dodgeBonus);
			if (dodge / 100 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[2], false, null, 17, 5);
			} else if (dodge / 10 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[1], false, null, 17, 5);
			} else {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[0], false, null, 17, 5);
			}
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, dodge + "$@", false, null, 17, 5);
		} else if (this.resistDiff < 0) {
			final short dodge = (short) (this.game.player.timers[5] + this.resistDiff + this.game.player.skills[18][1] * 5 + dodgeBonus);
			if (dodge / 100 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[2], false, null, 18, 5);
			} else if (dodge / 10 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[1], false, null, 18, 5);
			} else {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[0], false, null, 18, 5);
			}
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, dodge + "$@", false, null, 18, 5);
		} else {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2,
					this.game.player.timers[5] + this.game.player.skills[18][1] * 5 + dodgeBonus + "%", false, null, 6, 5);
		}
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 28);
		this.view.drawSprite(g, this.view.iconSheet, rect[0], rect[1], 16, 15, null);
		int blockBonus = 0;
		if (this.game.player.equipSlots[0][4] > 0
				&& Utils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 7, 0, null, false) > 0) {
			blockBonus = Utils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 7, 0, null, false);
		}
		if (this.dodgeDiff > 0) {
			// The block row's base is timers[4] + 2·skills[13][1] (as a shift) + the weapon field
			// 7 bonus. The delta added here is dodgeDiff.
			final short block = (short) (this.game.player.timers[4] + (this.game.player.skills[13][1] << 1) + this.dodgeDiff + blockBonus);
			if (block / 100 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[2], false, null, 17, 5);
			} else if (block / 10 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[1], false, null, 17, 5);
			} else {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[0], false, null, 17, 5);
			}
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, block + "$@", false, null, 17, 5);
		} else if (this.dodgeDiff < 0) {
			final short block = (short) (this.game.player.timers[4] + (this.game.player.skills[13][1] << 1) + this.dodgeDiff + blockBonus);
			if (block / 100 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[2], false, null, 18, 5);
			} else if (block / 10 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[1], false, null, 18, 5);
			} else {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[0], false, null, 18, 5);
			}
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, block + "$@", false, null, 18, 5);
		} else {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2,
					this.game.player.timers[4] + (this.game.player.skills[13][1] << 1) + blockBonus + "%", false, null, 6, 5);
		}
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 29);
		this.view.drawSprite(g, this.view.iconSheet, rect[0], rect[1], 16, 17, null);
		if (this.luckDiff > 0) {
			// The luck row has no weapon bonus: timers[2] + skills[8][1], plus luckDiff.
			final short luck = (short) (this.game.player.timers[2] + this.game.player.skills[8][1] + this.luckDiff);
			if (luck / 100 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[2], false, null, 17, 5);
			} else if (luck / 10 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[1], false, null, 17, 5);
			} else {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[0], false, null, 17, 5);
			}
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, luck + "$@", false, null, 17, 5);
		} else if (this.luckDiff < 0) {
			final short luck = (short) (this.game.player.timers[2] + this.game.player.skills[8][1] + this.luckDiff);
			if (luck / 100 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[2], false, null, 18, 5);
			} else if (luck / 10 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[1], false, null, 18, 5);
			} else {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[0], false, null, 18, 5);
			}
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, luck + "$@", false, null, 18, 5);
		} else {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.timers[2] + this.game.player.skills[8][1] + "%", false, null, 6, 5);
		}
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 30);
		this.view.drawSprite(g, this.view.iconSheet, rect[0], rect[1], 16, 18, null);
		int magicBonus = 0;
		if (this.game.player.equipSlots[0][4] > 0
				&& Utils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 5, 0, null, false) > 0) {
			magicBonus = Utils.readField(this.game.canvas.itemDefs, this.game.player.equipSlots[0][4] + this.game.player.enchantOffset - 1, 5, 0, null, false);
		}
		if (this.magicDiff > 0) {
			// The magic row is timers[3] plus the weapon field 5 bonus. No skill term is added.
			final short magic = (short) (this.game.player.timers[3] + this.magicDiff + magicBonus);
			if (magic / 100 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[2], false, null, 17, 5);
			} else if (magic / 10 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[1], false, null, 17, 5);
			} else {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[0], false, null, 17, 5);
			}
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, magic + "$@", false, null, 17, 5);
		} else if (this.magicDiff < 0) {
			final short magic = (short) (this.game.player.timers[3] + this.magicDiff + magicBonus);
			if (magic / 100 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[2], false, null, 18, 5);
			} else if (magic / 10 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[1], false, null, 18, 5);
			} else {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[0], false, null, 18, 5);
			}
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, magic + "$@", false, null, 18, 5);
		} else {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.timers[3] + magicBonus + "%", false, null, 6, 5);
		}
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 31);
		this.view.drawSprite(g, this.view.iconSheet, rect[0], rect[1], 16, 29, null);
		if (this.spiritDiff > 0) {
			// The last stat row is timers[6] + 5·skills[20][1], plus spiritDiff.
			final short spirit = (short) (this.game.player.timers[6] + this.game.player.skills[20][1] * 5 + this.spiritDiff);
			if (spirit / 100 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[2], false, null, 17, 5);
			} else if (spirit / 10 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[1], false, null, 17, 5);
			} else {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[0], false, null, 17, 5);
			}
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, spirit + "$@", false, null, 17, 5);
		} else if (this.spiritDiff < 0) {
			final short spirit = (short) (this.game.player.timers[6] + this.game.player.skills[20][1] * 5 + this.spiritDiff);
			if (spirit / 100 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[2], false, null, 18, 5);
			} else if (spirit / 10 > 0) {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[1], false, null, 18, 5);
			} else {
				this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.digitPads[0], false, null, 18, 5);
			}
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, spirit + "$@", false, null, 18, 5);
		} else {
			this.game.canvas.drawImageText(g, rect[0] + 25, rect[1] + 2, this.game.player.timers[6] + this.game.player.skills[20][1] * 5 + "%", false, null,
					6, 5);
		}
		// Draws the eight category slots at layout slots 6 to 13. Slot 0 gets an extra icon to its
		// left and slot 7 one to its right. Slot 7 shows icon frame 12 instead of its own index,
		// matching handleInput, which loads list 10 for category 7. The position of the slot equal
		// to pageIndex is kept for the cursor.
		for (int j = 0; j < 8; ++j) {
			rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, j + 6);
			this.view.drawSprite(g, this.view.chromeSheet, rect[0], rect[1], 4, 4, null);
			if (j == 0) {
				this.view.drawSprite(g, this.view.iconSheet, rect[0] - 23, rect[1] - 7, 5, 3, null);
			}
			if (j == 7) {
				this.view.drawSprite(g, this.view.iconSheet, rect[0] + 8, rect[1] - 7, 5, 4, null);
			}
			if (j == this.pageIndex) {
				cursorX = rect[0];
				cursorY = rect[1];
			}
			if (j == 7) {
				this.view.drawSprite(g, this.view.iconSheet, rect[0] - 7, rect[1] - 7, 9, 12, null);
			} else {
				this.view.drawSprite(g, this.view.iconSheet, rect[0] - 7, rect[1] - 7, 9, j, null);
			}
		}
		// The column cursor is drawn only while subMode is 0 inside the panel. Its frame
		// alternates between 11 and 12, switching every four ticks of counters[0].
		if (cursorX != -1 && cursorY != -1 && subMode == 0 && menuMode == 1) {
			this.view.drawSprite(g, this.view.chromeSheet, cursorX, cursorY, (this.game.counters[0] / 4) % 2 + 11, -1, null);
		}
		// Layout slots 18 and 19 give the top-left and bottom-right corners of the grid area.
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 18);
		final short gridLeft = rect[0];
		final short gridTop = rect[1];
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 19);
		final short gridRight = rect[0];
		final short gridBottom = rect[1];
		final byte cellSize = this.gridDims[2];
		final byte columns = this.gridDims[0];
		// Centers the columns inside the grid area, minus a further 2 px. For a 170 px wide area
		// with 10 columns at 15 px: (170 − 135 − 16)/2 − 2 = 9 − 2 = 7 px.
		final int offsetX = (gridRight - gridLeft - cellSize * (columns - 1) - 16) / 2 - 2;
		final int offsetY = (gridBottom - gridTop - cellSize * (this.gridDims[1] - 1) - 16) / 2;
		// rowTotal is the ceiling of cellCount / columns. For 23 cells and 10 columns: 2 + (3 +
		// 9)/10 = 3. It is then capped at the visible row count, 1.
		final int rowTotal = this.cellCount / columns + (this.cellCount % columns + (columns - 1)) / columns;
		int rows = rowTotal;
		if (rowTotal > this.gridDims[1]) {
			rows = this.gridDims[1];
		}
		// Rounds pageCount down to the start of its page. With one row of ten, pageCount 23 →
		// first cell 20. The highlighted cell is therefore always on the visible page.
		final int firstCell = this.pageCount / (rows * columns) * (rows * columns);
		int cellY = gridTop + offsetY;
		int cell = 0;
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < columns; ++col) {
				cell = row * columns + col + firstCell;
				final int cellX = gridLeft + col * cellSize + offsetX;
				// Both loops stop at the first index at or past cellCount. Padded cells below
				// cellCount get a frame but no icon when they lie past the end of listItems.
				if (cell >= this.cellCount) {
					break;
				}
				this.view.drawSprite(g, this.view.chromeSheet, cellX + 8, cellY + 8, 4, 4, null);
				if (this.listItems != null && cell < this.listItems.length) {
					this.view.drawSprite(g, this.view.iconSheet, cellX + 1, cellY + 1, 9, this.listItems[cell][10], null);
				}
				if (cell == this.pageCount) {
					cursorX = cellX + 8;
					cursorY = cellY + 8;
				}
			}
			if (cell >= this.cellCount) {
				break;
			}
			cellY += cellSize;
		}
		// A grid cell's cursor position overwrites any column position found earlier, and the
		// cursor is drawn only while subMode is 1.
		if (cursorX != -1 && cursorY != -1 && subMode == 1 && menuMode == 1) {
			this.view.drawSprite(g, this.view.chromeSheet, cursorX, cursorY, (this.game.counters[0] / 4) % 2 + 11, -1, null);
		}
		// An up arrow is shown once the cursor is past the first page. A down arrow is shown while
		// the cursor is before the start of the last page. For 23 cells the last page starts at
		// (22/10)·10 = 20.
		if (this.pageCount >= rows * columns) {
			this.view.drawSprite(g, this.view.chromeSheet, gridRight - 6, gridBottom - 18, 4, 2, null);
		}
		if (this.pageCount < (this.cellCount - 1) / (rows * columns) * (rows * columns)) {
			this.view.drawSprite(g, this.view.chromeSheet, gridRight - 6, gridBottom - 5, 4, 3, null);
		}
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 16);
		final short infoLeft = rect[0];
		final short infoTop = rect[1];
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 17);
		final short infoRight = rect[0];
		final short infoBottom = rect[1];
		this.view.drawSprite(g, this.view.chromeSheet, Utils.screenWidth / 2, infoTop, 17, -1, null);
		// applyRarityColor also sets the Graphics color, so the name is drawn on the next line in
		// the rarity color. The index is the grid cell in subMode 1 and the category otherwise.
		final String itemName = this.applyRarityColor(g, (subMode == 1) ? this.pageCount : this.pageIndex, false);
		if (menuMode == 1) {
			if (subMode == 0) {
				g.drawString(itemName, Utils.screenWidth / 2, infoTop + 1, Graphics.TOP | Graphics.HCENTER);
			}
			if (subMode == 1 && this.listItems != null && this.pageCount < this.listItems.length) {
				// Ingredient rows have five columns. Column 0 is the kind flag (zero means an
				// empty row), 1 is the id, 2 the required amount, 3 the category used to choose
				// the name table and the count method, and 4 the icon. Row 0 is always drawn; rows
				// 1 and 2 only when their flag is non-zero.
				final short[][] gemSlots = this.getRecipeIngredients(recipeIndices[this.pageCount]);
				int lineY = infoTop + 1;
				final short[] clipRect = {(short) (Utils.screenWidth / 2 - (infoRight - infoLeft) / 2 + 5), infoTop,
						(short) (Utils.screenWidth / 2 + (infoRight - infoLeft) / 2 - 5), infoBottom};
				this.view.drawSprite(g, this.view.iconSheet, infoRight - 45, lineY + 2, 16, 22, null);
				this.view.drawSprite(g, this.view.iconSheet, infoRight - 45, lineY + 2, 16, 25, null);
				// The clip confines the ingredient text to the info box. It is reset to the full
				// screen after this block, so the popups drawn afterwards are not cut off.
				g.setClip(Utils.screenWidth / 2 - (infoRight - infoLeft) / 2, infoTop, infoRight - infoLeft, infoBottom - infoTop);
				g.drawString(itemName, infoLeft + 5, lineY, Graphics.TOP | Graphics.LEFT);
				lineY += this.view.lineHeight - 6;
				final short icon = gemSlots[0][4];
				final String rankName = this.getIngredientName(gemSlots[0][3], gemSlots[0][1], (byte) recipeIndices[this.pageCount]);
				Utils.drawText(rankName, infoLeft + 21 + 20, lineY - 2, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
				// A "?????" name means the recipe is still in state 2. The icon and the
				// owned/required count are then left out. The count method depends on the
				// category: below 9 countItems(id, true, true), below 16 countItems(id, false,
				// false), 16 with materialOffset added to the id, and 17 or more the shared gold
				// total.
				if (!rankName.equals("?????")) {
					this.view.drawSprite(g, this.view.iconSheet, infoLeft + 21, lineY + 1, 9, icon, clipRect);
					int owned;
					if (gemSlots[0][3] < 9) {
						owned = this.game.countItems(gemSlots[0][1], true, true);
					} else if (gemSlots[0][3] < 16) {
						owned = this.game.countItems(gemSlots[0][1], false, false);
					} else if (gemSlots[0][3] < 17) {
						owned = this.game.countItems(gemSlots[0][1] + this.game.player.materialOffset, false, false);
					} else {
						owned = BattleScreen.totalGold;
					}
					// The count text is placed right after the name, measured with the current
					// font. For example, holding 3 of 5 shows "3/5".
					this.game.canvas.drawImageText(g, infoLeft + 21 + 25 + Utils.font.stringWidth(rankName), lineY + 4, owned + "/" + gemSlots[0][2], false, clipRect, 6, 5);
				}
				if (gemSlots[1][0] != 0) {
					lineY += this.view.lineHeight - 6;
					final short icon2 = gemSlots[1][4];
					final String rankName2 = this.getIngredientName(gemSlots[1][3], gemSlots[1][1], (byte) recipeIndices[this.pageCount]);
					Utils.drawText(rankName2, infoLeft + 21 + 20, lineY - 2, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
					if (!rankName2.equals("?????")) {
						this.view.drawSprite(g, this.view.iconSheet, infoLeft + 21, lineY + 1, 9, icon2, clipRect);
						int owned2;
						if (gemSlots[1][3] < 9) {
							owned2 = this.game.countItems(gemSlots[1][1], true, true);
						} else if (gemSlots[1][3] < 16) {
							owned2 = this.game.countItems(gemSlots[1][1], false, false);
						} else if (gemSlots[1][3] < 17) {
							owned2 = this.game.countItems(gemSlots[1][1] + this.game.player.materialOffset, false, false);
						} else {
							owned2 = BattleScreen.totalGold;
						}
						this.game.canvas.drawImageText(g, infoLeft + 21 + 25 + Utils.font.stringWidth(rankName2), lineY + 4, owned2 + "/" + gemSlots[1][2], false, clipRect, 6,
								5);
					}
				}
				if (gemSlots[2][0] != 0) {
					lineY += this.view.lineHeight - 6;
					final short icon3 = gemSlots[2][4];
					final String rankName3 = this.getIngredientName(gemSlots[2][3], gemSlots[2][1], (byte) recipeIndices[this.pageCount]);
					Utils.drawText(rankName3, infoLeft + 21 + 20, lineY - 2, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
					if (!rankName3.equals("?????")) {
						this.view.drawSprite(g, this.view.iconSheet, infoLeft + 21, lineY + 1, 9, icon3, clipRect);
						int owned3;
						if (gemSlots[2][3] < 9) {
							owned3 = this.game.countItems(gemSlots[2][1], true, true);
						} else if (gemSlots[2][3] < 16) {
							owned3 = this.game.countItems(gemSlots[2][1], false, false);
						} else if (gemSlots[2][3] < 17) {
							owned3 = this.game.countItems(gemSlots[2][1] + this.game.player.materialOffset, false, false);
						} else {
							owned3 = BattleScreen.totalGold;
						}
						this.game.canvas.drawImageText(g, infoLeft + 21 + 25 + Utils.font.stringWidth(rankName3), lineY + 4, owned3 + "/" + gemSlots[2][2], false, clipRect, 6,
								5);
					}
				}
			}
		}
		g.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
		// The option popup is one 24 px row per option plus one for the buttons. With two options,
		// panelHeight = 24·3 = 72, centered vertically. The marker beside the selected row bounces
		// 1 to 3 px, following counters[0]/2 % 3 + 1.
		if (this.failCount == 1) {
			final short panelHeight = (short) (24 * (this.extraStats.length + 1));
			this.view.drawPanel(g, Utils.screenWidth / 2 - 36 - 5, Utils.screenHeight / 2 - panelHeight / 2, 82, panelHeight, 15196085, 16, 16, 1, 5, 0, false);
			this.drawSideButtons(g, Utils.screenWidth / 2 - 36, Utils.screenHeight / 2 + panelHeight / 2, 3);
			for (int row = 0; row < this.extraStats.length; ++row) {
				this.view.drawSprite(g, this.view.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2 - panelHeight / 2 + 5 + 3 + row * 24, 22, this.extraStats[row], null);
				if (row == this.selectedCol) {
					final int bounce = this.game.counters[0] / 2 % 3 + 1;
					this.view.drawSprite(g, this.view.iconSheet, Utils.screenWidth / 2 + 6 + bounce, Utils.screenHeight / 2 - panelHeight / 2 + 5 + row * 24 + bounce + 10, 5, 2, null);
				}
			}
		}
		// The info popup has a fixed size of 162×144 px. Extra lines are built from the enchant of
		// a weapon and the gems in each socket. An id of zero or less shows the fixed empty-slot
		// text, and a positive id shows the second '/'-field of its itemDefs row.
		if (this.failCount == 2) {
			this.view.drawPanel(g, Utils.screenWidth / 2 - 76 - 5, Utils.screenHeight / 2 - 72, 162, 144, 15196085, 16, 16, 1, 5, 0, false);
			String extraText = "";
			// The enchant line is added only for a weapon: category slot 0 in column mode, or a
			// grid item whose category is 1.
			if (subMode == 0 && this.pageIndex == 0 || (subMode == 1 && this.listItems[this.pageCount][3] == 1)) {
				final String[] enchantName = {""};
				if (((subMode == 0) ? this.game.player.equipSlots[0][4] : this.listItems[this.pageCount][4]) > 0) {
					Utils.readField(this.view.itemDefs,
							((subMode == 0) ? this.game.player.equipSlots[0][4] : this.listItems[this.pageCount][4]) + this.game.player.enchantOffset - 1, 0, 0, enchantName,
							false);
					enchantName[0] = Utils.split(enchantName[0], '/')[1];
				} else {
					enchantName[0] = "\u65e0";
				}
				extraText = extraText + "\n\u9644\u9b54\uff1a" + enchantName[0];
			}
			// The socket count comes from the list item's id in grid mode, or from stats[15 +
			// pageIndex] − 1 in column mode, since those stats hold equipped ids plus one. Grid
			// items are listed only when their category is below 9.
			final int holes = this.socketCount((subMode == 1) ? this.listItems[this.pageCount][0] : (this.game.player.stats[15 + this.pageIndex] - 1));
			if (holes > 0 && (subMode == 0 || (subMode == 1 && this.listItems[this.pageCount][3] < 9))) {
				for (int hole = 0; hole < holes; ++hole) {
					final String[] gemName = {""};
					if (((subMode == 0) ? this.game.player.equipSlots[this.pageIndex][hole + 5] : this.listItems[this.pageCount][hole + 5]) > 0) {
						Utils.readField(this.view.itemDefs,
								((subMode == 0) ? this.game.player.equipSlots[this.pageIndex][hole + 5] : this.listItems[this.pageCount][hole + 5]) + this.game.player.gemOffset
										- 1,
								0, 0, gemName, false);
						gemName[0] = Utils.split(gemName[0], '/')[1];
					} else {
						gemName[0] = "\u65e0";
					}
					extraText = extraText + "\n\u5b54" + (hole + 1) + "\uff1a" + gemName[0];
				}
			}
			// dragSlot caches which cell infoLines was built for. The costly wrap to 142 px
			// therefore runs only when the cell changes or a handler resets dragSlot to -1. A
			// recipe whose gridState[..][2] is not 0 shows five fixed "?????" lines instead.
			if (this.dragSlot != this.pageCount) {
				this.dragSlot = this.pageCount;
				if (this.game.player.gridState[recipeIndices[this.pageCount]][2] == 0) {
					this.infoLines = Utils.wrapText(this.getItemName((subMode == 1) ? this.pageCount : this.pageIndex, false, false) + "\uff1a\n"
							+ this.getItemDescription((subMode == 1) ? this.pageCount : this.pageIndex) + extraText, 142, false, 0, true);
				} else {
					this.infoLines = Utils.splitLines("?????\n?????\n?????\n?????\n?????");
				}
			}
			DialogMenu.getInstance(this.game).drawList(g, Utils.screenWidth / 2 - 76 + 5, Utils.screenHeight / 2 - 72 + 5, 162, 139, this.infoLines, this.infoScroll,
					null, 16777215, 0, false);
			// The number of visible lines is 134 px divided by lineHeight; with a 16 px line that
			// is 8. The arrows show when lines are hidden above or below.
			final int visibleLines = 134 / this.view.lineHeight;
			if (this.infoScroll > 0) {
				this.view.drawSprite(g, this.view.chromeSheet, Utils.screenWidth / 2 - 10, Utils.screenHeight / 2 + 72 - 15, 4, 2, null);
			}
			if (this.infoScroll + visibleLines < this.infoLines.length) {
				this.view.drawSprite(g, this.view.chromeSheet, Utils.screenWidth / 2 + 2, Utils.screenHeight / 2 + 72 - 15, 4, 3, null);
			}
			this.drawSideButtons(g, Utils.screenWidth / 2 - 76, Utils.screenHeight / 2 + 72, 2);
		}
		rect = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 1);
		this.drawSideButtons(g, Utils.screenWidth - rect[0], rect[1], 3);
		// Clears the dirty flags after a full repaint. handleInput sets bit 0 again after each
		// handled input.
		this.game.dirtyFlags = 0;
	}

	/**
	 * Returns the display name at index and sets the Graphics color from its rarity. In column
	 * mode the rarity is 0. In grid mode it is field 13 of equipDefs (category below 9) or
	 * itemDefs (categories 9 to 14); categories 15 and up, and any other value, keep 0. Rarities 0
	 * and 1 are white (0xFFFFFF), 2 is 0x00FF00 and 6 is 0xFF0000. A rarity outside 0 to 6 leaves
	 * the previous color. Parameter b is not read.
	 */
	private String applyRarityColor(final Graphics g, final int index, final boolean b) {
		final String itemName = this.getItemName(index, false, false);
		int rarity = 0;
		if (subMode == 0) {
			rarity = 0;
		} else if (subMode == 1 && this.listItems != null && index < this.listItems.length) {
			if (this.listItems[index][3] < 15) {
				rarity = Utils.readField((this.listItems[index][3] < 9) ? this.view.equipDefs : this.view.itemDefs, this.listItems[index][0],
						13, 0, null, false);
			}
		}
		switch (rarity) {
		case 0:
		case 1: {
			g.setColor(16777215);
			break;
		}
		case 2: {
			g.setColor(65280);
			break;
		}
		case 3: {
			g.setColor(3794927);
			break;
		}
		case 4: {
			g.setColor(12648664);
			break;
		}
		case 5: {
			g.setColor(15613440);
			break;
		}
		case 6: {
			g.setColor(16711680);
			break;
		}
		}
		return itemName;
	}
	
	/**
	 * Handles one input event. A non-zero touch is first converted to a key code through touch
	 * areas and hit tests for the current mode. The key switch then updates the mode fields,
	 * cursors and stat deltas. Most paths end by clearing keys and touch areas, setting selection
	 * to 3 and marking the screen dirty. Closing the panel returns early and skips that final
	 * step. touchLocked skips the touch mapping but still lets a real key through.
	 */
	final void handleInput(int key, final int touch) {
		if (!this.game.player.touchLocked) {
			this.view.clearTouchAreas();
			if (touch != 0) {
				// The touch is packed as x in the high 16 bits and y in the low 16. For example,
				// (120 << 16) | 200 gives x = 120 and y = 200.
				final int touchX = touch >> 16;
				final int touchY = touch & 0xFFFF;
				this.view.clearTouchAreas();
				// Two soft buttons are always mapped first, to -6 at the left and -7 at the right.
				// Their hit result is replaced below in each mode that tests other areas.
				this.view.setTouchArea((short) 0, 33, 250, 20, 20, -6);
				this.view.setTouchArea((short) 1, 187, 250, 20, 20, -7);
				key = this.view.hitTest(touchX, touchY);
				// At the tab level the whole panel area maps to -6, so tapping it enters the panel
				// the same way the select key does. handleTabPointer then handles taps on the
				// tabs.
				if (menuMode == 0) {
					this.view.setTouchArea((short) 2, 32, 70, 176, 185, -6);
					key = this.view.hitTest(touchX, touchY);
					this.handleTabPointer(touchX, touchY, selection);
				} else if (this.failCount == 0) {
					// A tap with no popup clears every stat delta first, so a stale comparison is
					// not shown after the cursor moves.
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
					this.lastKey = 0;
					boolean hitCategory = false;
					if (key == 0) {
						final int[] rect = new int[4];
						// Each category slot is hit-tested as an 18×18 px box around its layout
						// point. Tapping the slot that is already selected in column mode turns
						// the tap into KEY_NUM5, as if select were pressed. Any hit switches to
						// column mode, reloads the list and resets the grid cursor and caches.
						for (int i = 0; i < 8; ++i) {
							final short[] layoutSlot = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, i + 6);
							rect[0] = layoutSlot[0] - 9;
							rect[1] = layoutSlot[1] - 9;
							rect[2] = layoutSlot[0] + 9;
							rect[3] = layoutSlot[1] + 9;
							if (Utils.inRect(rect, touchX, touchY)) {
								if (i == this.pageIndex && subMode == 0) {
									key = Canvas.KEY_NUM5;
								}
								subMode = 0;
								this.hoverSlot = -1;
								this.dragSlot = -1;
								this.pageIndex = (short) i;
								this.pageCount = 0;
								if (this.pageIndex == 7) {
									this.loadItems(3, 10);
								} else {
									this.loadItems(3, this.pageIndex);
								}
								this.cellCount = this.getPaddedCount(0);
								hitCategory = true;
							}
						}
						if (!hitCategory) {
							final short[] layoutSlot2 = this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 18);
							final short gridLeft = layoutSlot2[0];
							final short gridTop = layoutSlot2[1];
							this.view.layoutRect(null, this.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 19);
							// When no category was hit, fixed screen areas stand in for keys: NUM1
							// and NUM3 cycle the category, NUM0 crafts directly, and NUM2 and NUM8
							// act as the arrows.
							this.view.setTouchArea((short) 2, 42, 71, 15, 15, Canvas.KEY_NUM1);
							this.view.setTouchArea((short) 3, 182, 71, 15, 15, Canvas.KEY_NUM3);
							this.view.setTouchArea((short) 4, 175, 195, 30, 25, Canvas.KEY_NUM0);
							this.view.setTouchArea((short) 5, 195, 95, 10, 10, Canvas.KEY_NUM2);
							this.view.setTouchArea((short) 6, 195, 110, 10, 10, Canvas.KEY_NUM8);
							key = this.view.hitTest(touchX, touchY);
							if (key == 0) {
								final byte columns = this.gridDims[0];
								final int rowTotal = this.cellCount / columns + (this.cellCount % columns + (columns - 1)) / columns;
								int rows = rowTotal;
								if (rowTotal > this.gridDims[1]) {
									rows = this.gridDims[1];
								}
								final int firstCell = this.pageCount / (rows * columns) * (rows * columns);
								// A grid tap uses the same page arithmetic as paint. A pick beyond
								// cellCount is ignored. Tapping the cell already selected in grid
								// mode becomes KEY_NUM5; any other valid cell just moves the
								// cursor there.
								final int pick = Utils.hitGrid(touchX, touchY, rows, columns, gridLeft, gridTop, this.gridDims[2], this.gridDims[2], 0, 0);
								if (pick != -1 && pick + firstCell < this.cellCount) {
									if (pick + firstCell == this.pageCount && subMode == 1) {
										key = Canvas.KEY_NUM5;
									}
									this.pageCount = (short) (pick + firstCell);
									subMode = 1;
								}
							}
						}
					}
				} else if (this.failCount == 1) {
					this.view.clearTouchAreas();
					// The option popup's buttons sit in its bottom 19 px. Its rows are 25 px tall
					// starting at the popup top, and tapping the selected row again confirms it as
					// KEY_NUM5.
					final short panelHeight = (short) (24 * (this.extraStats.length + 1));
					this.view.setTouchArea((short) 0, Utils.screenWidth / 2 - 35, Utils.screenHeight / 2 - panelHeight / 2 + (panelHeight - 19), 18, 18, -6);
					this.view.setTouchArea((short) 1, Utils.screenWidth / 2 + 17, Utils.screenHeight / 2 - panelHeight / 2 + (panelHeight - 19), 18, 18, -7);
					key = this.view.hitTest(touchX, touchY);
					final int pick2 = Utils.hitGrid(touchX, touchY, this.extraStats.length, 1, Utils.screenWidth / 2 - 38, Utils.screenHeight / 2 - panelHeight / 2, 73, 25, 0, 0);
					if (pick2 != -1) {
						if (pick2 == this.selectedCol) {
							key = Canvas.KEY_NUM5;
						}
						this.selectedCol = (short) pick2;
					}
				} else if (this.failCount == 2) {
					this.view.clearTouchAreas();
					this.view.setTouchArea((short) 0, 106, 214, 11, 11, Canvas.KEY_NUM2);
					this.view.setTouchArea((short) 1, 121, 214, 11, 11, Canvas.KEY_NUM8);
					this.view.setTouchArea((short) 2, 180, 214, 18, 15, -7);
					key = this.view.hitTest(touchX, touchY);
				}
			}
		}
		// Any real input invalidates the hoverSlot cache, so paint evaluates the stats again for
		// the hovered cell.
		if (key != 0 || touch != 0) {
			this.hoverSlot = -1;
		}
		handled: {
			keys: switch (key) {
			// The back key acts on the innermost open level. With no popup inside the panel it
			// returns to the tab level and restores the default grid. At the tab level it closes
			// the screen and returns at once, without the selection and dirty-flag update. From a
			// popup it closes the popup, and the option popup also clears its stats. An unknown
			// failCount leaves the state unchanged.
			case -7: {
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
				if (menuMode == 1 && this.failCount == 0) {
					this.lastKey = 0;
					menuMode = 0;
					this.selectedRow = 0;
					this.selectedCol = 0;
					this.pageCount = 0;
					this.pageIndex = 0;
					subMode = 0;
					this.hoverSlot = -1;
					this.dragSlot = -1;
					this.cellCount = (short) (this.gridDims[0] * this.gridDims[1]);
					break;
				}
				switch (this.failCount) {
				case 0: {
					this.game.hideHud = false;
					this.pageCount = 0;
					this.pageIndex = 0;
					this.close();
					return;
				}
				case 1: {
					this.selectedCol = 0;
					this.clearStats();
					break;
				}
				case 2: {
					break;
				}
				default: {
					break keys;
				}
				}
				this.failCount = 0;
				break;
			}
			case -6:
			case -5:
			// The select keys enter the panel from the tab level. In column mode they move into
			// the grid at cell 0. On a listed recipe they open the option popup: options 7 and 8
			// are forced on, and the options are gathered in index order. If only those two are
			// set, extraStats becomes {7, 8}.
			case Canvas.KEY_NUM5: {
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
				if (menuMode == 0) {
					this.lastKey = 0;
					menuMode = 1;
					if (this.pageIndex == 7) {
						this.loadItems(3, 10);
					} else {
						this.loadItems(3, this.pageIndex);
					}
					this.cellCount = this.getPaddedCount(0);
				} else if (this.failCount == 0) {
					if (subMode == 0) {
						subMode = 1;
						this.pageCount = 0;
						break;
					}
					if (subMode == 1 && this.listItems != null && this.pageCount < this.listItems.length) {
						final short pageCount = this.pageCount;
						final InventoryMenu inventoryMenu = this;
						byte optionCount = 0;
						if (subMode == 1 && inventoryMenu.listItems != null && pageCount < inventoryMenu.listItems.length) {
							inventoryMenu.statBonus[7] = 1;
							inventoryMenu.statBonus[8] = 1;
						}
						for (int option = 0; option < inventoryMenu.statBonus.length; ++option) {
							if (inventoryMenu.statBonus[option] == 1) {
								++optionCount;
							}
						}
						inventoryMenu.extraStats = new byte[optionCount];
						byte filled = 0;
						for (int option = 0; option < inventoryMenu.statBonus.length; ++option) {
							if (inventoryMenu.statBonus[option] == 1) {
								inventoryMenu.extraStats[filled] = (byte) option;
								++filled;
							}
						}
						this.failCount = 1;
					}
				} else if (this.failCount == 1) {
					// Option 7 acts on the recipe. A recipe in state 2 first needs activating,
					// after a confirmation. Activation costs one unit of inventory entry 68. With
					// none held, a purchase may be offered when view.flags[6] is 1. Activation
					// sets the state to 0, increments maxSlot and clears the caches. Any other
					// state goes straight to craftRecipe. Either way the popup closes afterwards.
					final byte recipeId = (byte) recipeIndices[this.pageCount];
					switch (this.extraStats[this.selectedCol]) {
					case 7: {
						if (this.game.player.gridState[recipeId][2] == 2) {
							if (DialogMenu.getInstance(this.game).confirm("\u914d\u65b9\u672a\u6fc0\u6d3b\uff01\u8bf7\u5148\u6fc0\u6d3b\uff01\u662f\u5426\u6fc0\u6d3b\uff1f", 0)) {
								if (this.game.player.inventory[68][2] <= 0) {
									DialogMenu.getInstance(this.game).showMenu("\u8d85\u7ea7\u914d\u65b9\u4e0d\u8db3\uff01", null, 2);
									if (this.view.flags[6] == 1 && this.game.purchaseItem((short) 8)) {
										DialogMenu.getInstance(this.game).showMenu("\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58\u3002", null, 2);
										// The loop body runs once. If grantReward cannot place
										// item 68, the item is queued in the spawner as a drop on
										// the grid cell next to the player, in the first spawner
										// direction, converted to screen coordinates.
										for (int attempt = 0; attempt <= 0; ++attempt) {
											if (!this.game.player.grantReward((short) 68, (byte) 6, (byte) 1, true)) {
												final short[] drop = new short[5];
												final short[] screenPos = new short[2];
												final int dropX = (short) this.game.player.state[0] + this.game.spawner.directions[0][0];
												final int dropY = (short) this.game.player.state[1] + this.game.spawner.directions[0][1];
												drop[0] = 68;
												drop[3] = 0;
												drop[4] = 1;
												this.game.gridToScreen(dropX, dropY, screenPos);
												drop[1] = screenPos[0];
												drop[2] = screenPos[1];
												this.game.spawner.spawnQueue.addElement(drop);
											}
										}
										if (this.pageIndex == 7) {
											this.loadItems(3, 10);
										} else {
											this.loadItems(3, this.pageIndex);
										}
										DialogMenu.getInstance(this.game).showMenu(this.game.messages[88] + "\u83b7\u5f97\u8d85\u7ea7\u914d\u65b9X1", null, 2);
									}
								} else {
									this.game.player.gridState[recipeId][2] = 0;
									++this.maxSlot;
									this.hoverSlot = -1;
									this.dragSlot = -1;
									final SkillManager spawner = this.game.spawner;
									spawner.adjustBagSlots((short) 68, 18, -1, false);
									this.game.player.inventory[68][2]--;
									DialogMenu.getInstance(this.game).showMenu("\u6fc0\u6d3b\u6210\u529f\uff01", null, 2);
								}
							}
						} else {
							this.craftRecipe(recipeId);
						}
						this.failCount = 0;
						this.selectedCol = 0;
						this.clearStats();
						break;
					}
					// Option 8 switches to the info popup with its scroll reset. Its text is built
					// on the next paint, because dragSlot no longer matches.
					case 8: {
						this.infoScroll = 0;
						this.failCount = 2;
						this.selectedCol = 0;
						this.clearStats();
						break;
					}
					default: {
						break;
					}
					}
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
					this.hoverSlot = -1;
				}
				this.view.clearKeys();
				this.view.clearTouchAreas();
				break handled;
			}
			case -4:
			case -3:
			case -2:
			case -1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM8: {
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
				if (menuMode == 0) {
					// At the tab level, left and right switch tabs and down enters the panel. The
					// up key does nothing there.
					if (key == -4 || key == -3 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
						this.switchTab(key, selection);
					}
					if (key == -2 || key == Canvas.KEY_NUM8) {
						this.lastKey = 0;
						menuMode = 1;
						if (this.pageIndex == 7) {
							this.loadItems(3, 10);
						} else {
							this.loadItems(3, this.pageIndex);
						}
						this.cellCount = this.getPaddedCount(0);
					}
				} else if (this.failCount == 0) {
					this.lastKey = 0;
					switch (subMode) {
					case 0: {
						// In column mode, up and left (and NUM2 and NUM4) step through the eight
						// categories with Utils.stepIndex, reloading the list each time. Down
						// moves into the grid at cell 0.
						if (key != -2 && key != Canvas.KEY_NUM8) {
							this.pageIndex = (short) Utils.stepIndex(this.pageIndex, 8, key, 5);
							if (this.pageIndex == 7) {
								this.loadItems(3, 10);
							} else {
								this.loadItems(3, this.pageIndex);
							}
							this.cellCount = this.getPaddedCount(0);
							break;
						}
						subMode = 1;
						this.pageCount = 0;
						break;
					}
					case 1: {
						// Pressing up from the first grid row returns to the column. Any other
						// direction moves the cursor with wrapIndex, using the row count and
						// cellCount − 1 as the last valid index.
						if (this.pageCount < this.gridDims[0] && (key == -1 || key == Canvas.KEY_NUM2)) {
							subMode = 0;
							this.hoverSlot = -1;
							this.dragSlot = -1;
							this.pageCount = 0;
							if (this.pageIndex == 7) {
								this.loadItems(3, 10);
							} else {
								this.loadItems(3, this.pageIndex);
							}
							this.cellCount = this.getPaddedCount(0);
							break;
						}
						final int rowTotal = this.cellCount / this.gridDims[0] + (this.cellCount % this.gridDims[0] + (this.gridDims[0] - 1)) / this.gridDims[0];
						this.pageCount = (short) this.wrapIndex(this.pageCount, rowTotal, this.gridDims[0], this.cellCount - 1, key);
						break;
					}
					default: {
						break;
					}
					}
				} else if (this.failCount == 1) {
					// In the option popup the arrows move the selection among extraStats. The info
					// popup scrolls only when it has more lines than fit, over lines.length −
					// visible + 1 positions.
					this.selectedCol = (byte) Utils.stepIndex(this.selectedCol, this.extraStats.length, key, 2);
				} else if (this.failCount == 2) {
					final int visibleLines = 134 / this.view.lineHeight;
					if (this.infoLines.length > visibleLines) {
						this.infoScroll = Utils.stepIndex(this.infoScroll, this.infoLines.length - visibleLines + 1, key, 2);
					}
				}
				this.view.clearKeys();
				this.view.clearTouchAreas();
				break handled;
			}
			// KEY_NUM0 crafts the hovered recipe directly, skipping the option popup and any
			// activation prompt. It acts only in grid mode inside the panel with no popup and a
			// listed recipe.
			case Canvas.KEY_NUM0: {
				if (menuMode == 1 && subMode == 1 && this.failCount == 0 && this.listItems != null && this.pageCount < this.listItems.length) {
					this.craftRecipe((byte) recipeIndices[this.pageCount]);
				}
				break handled;
			}
			// NUM1 steps to the previous category and NUM3 to the next, wrapping between 0 and 7.
			// Each step resets the grid cursor and caches and returns to column mode.
			case Canvas.KEY_NUM1: {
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
				if (menuMode == 1 && this.failCount == 0) {
					this.lastKey = 0;
					if (this.pageIndex == 0) {
						this.pageIndex = 7;
					} else {
						--this.pageIndex;
					}
					if (this.pageIndex == 7) {
						this.loadItems(3, 10);
					} else {
						this.loadItems(3, this.pageIndex);
					}
					this.cellCount = this.getPaddedCount(0);
					subMode = 0;
					this.hoverSlot = -1;
					this.dragSlot = -1;
					this.pageCount = 0;
					this.view.clearKeys();
				}
				break handled;
			}
			case Canvas.KEY_NUM3: {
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
				if (menuMode == 1 && this.failCount == 0) {
					this.lastKey = 0;
					if (this.pageIndex == 7) {
						this.pageIndex = 0;
					} else {
						++this.pageIndex;
					}
					if (this.pageIndex == 7) {
						this.loadItems(3, 10);
					} else {
						this.loadItems(3, this.pageIndex);
					}
					this.cellCount = this.getPaddedCount(0);
					subMode = 0;
					this.hoverSlot = -1;
					this.dragSlot = -1;
					this.pageCount = 0;
					this.view.clearKeys();
				}
				break handled;
			}
			default:
				break handled;
			}
			this.view.clearKeys();
			this.view.clearTouchAreas();
		}
		// Reached by every handled path except closing. It marks the screen for repaint; paint
		// clears the flag.
		selection = 3;
		this.game.dirtyFlags |= 0x1;
	}

	/**
	 * Returns the display name for one ingredient row. A recipe in state 2 gives "?????", which
	 * paint uses to hide the details. Otherwise kind 17 or more gives a fixed string, 16 uses
	 * materialDefs, 9 to 15 itemDefs and lower values equipDefs. In each table the text before the
	 * first '/' is taken.
	 */
	private String getIngredientName(final int kind, final int itemId, final byte recipeId) {
		final String[] name = {""};
		if (this.game.player.gridState[recipeId][2] == 2) {
			name[0] = "?????";
		} else if (kind >= 17) {
			name[0] = "\u9b42";
		} else if (kind >= 16) {
			Utils.readField(this.view.materialDefs, itemId, 0, 0, name, false);
			name[0] = Utils.split(name[0], '/')[0];
		} else if (kind >= 9) {
			Utils.readField(this.view.itemDefs, itemId, 0, 0, name, false);
			name[0] = Utils.split(name[0], '/')[0];
		} else {
			Utils.readField(this.view.equipDefs, itemId, 0, 0, name, false);
			name[0] = Utils.split(name[0], '/')[0];
		}
		return name[0];
	}

	/**
	 * In column mode the name is a fixed label chosen by pageIndex. Otherwise it is the first
	 * '/'-field of the list item's table row. Materials (category 16 and up) subtract
	 * materialOffset from the id. Only equipment (category below 9) gets the fixed prefix when
	 * excellent is true. An index past the list returns an empty string.
	 */
	private String getItemName(final int index, final boolean excellent, final boolean fromList) {
		final String[] name = {""};
		if (subMode == 0 && !fromList) {
			switch (this.pageIndex) {
			case 0: {
				name[0] = "\u6b66\u5668";
				break;
			}
			case 1: {
				name[0] = "\u5934\u76d4";
				break;
			}
			case 2: {
				name[0] = "\u80f8\u7532";
				break;
			}
			case 3: {
				name[0] = "\u9774\u5b50";
				break;
			}
			case 4: {
				name[0] = "\u624b\u5957";
				break;
			}
			case 5: {
				name[0] = "\u6212\u6307";
				break;
			}
			case 6: {
				name[0] = "\u9879\u94fe";
				break;
			}
			case 7: {
				name[0] = "\u5b9d\u77f3";
				break;
			}
			case 8: {
				name[0] = "\u9053\u5177";
				break;
			}
			}
		} else if ((subMode == 1 || fromList) && this.listItems != null && index < this.listItems.length) {
			if (this.listItems[index][3] >= 16) {
				Utils.readField(this.view.materialDefs, this.listItems[index][0] - this.game.player.materialOffset, 0, 0, name, false);
				name[0] = Utils.split(name[0], '/')[0];
			} else if (this.listItems[index][3] >= 9) {
				Utils.readField(this.view.itemDefs, this.listItems[index][0], 0, 0, name, false);
				name[0] = Utils.split(name[0], '/')[0];
			} else {
				Utils.readField(this.view.equipDefs, this.listItems[index][0], 0, 0, name, false);
				name[0] = Utils.split(name[0], '/')[0];
				if (excellent) {
					name[0] = "\u5353\u8d8a\u7684" + name[0];
				}
			}
		}
		return name[0];
	}

	/**
	 * Same table choice as getItemName, but it takes the second '/'-field. It returns an empty
	 * string outside grid mode or past the end of the list.
	 */
	private String getItemDescription(final int index) {
		final String[] desc = {""};
		if (subMode == 1 && this.listItems != null && index < this.listItems.length) {
			if (this.listItems[index][3] >= 16) {
				Utils.readField(this.view.materialDefs, this.listItems[index][0] - this.game.player.materialOffset, 0, 0, desc, false);
				desc[0] = Utils.split(desc[0], '/')[1];
			} else if (this.listItems[index][3] >= 9) {
				Utils.readField(this.view.itemDefs, this.listItems[index][0], 0, 0, desc, false);
				desc[0] = Utils.split(desc[0], '/')[1];
			} else {
				Utils.readField(this.view.equipDefs, this.listItems[index][0], 0, 0, desc, false);
				desc[0] = Utils.split(desc[0], '/')[1];
			}
		}
		return desc[0];
	}

	/**
	 * Crafts the recipe at pageCount. Items of category above 11 are refused once 99 are held.
	 * Otherwise every ingredient row is checked by its kind flag: 1 equipment, 2 material with
	 * materialOffset, 3 item, 4 gold. On success the ingredients are consumed, the result is
	 * granted, the list is reloaded and a message names the result. On failure a purchase of the
	 * result may be offered instead.
	 */
	private void craftRecipe(final byte recipeId) {
		if (this.listItems[this.pageCount][3] > 11 && this.game.player.inventory[this.listItems[this.pageCount][0]][2] >= 99) {
			DialogMenu.getInstance(this.game).showMenu(this.game.messages[40], null, 2);
		} else {
			final short[][] gemSlots = this.getRecipeIngredients(recipeIndices[this.pageCount]);
			boolean canCraft = true;
			for (int i = 0; i < 3; ++i) {
				if (gemSlots[i][0] == 1) {
					if (this.game.countItems(gemSlots[i][1], true, true) < gemSlots[i][2]) {
						canCraft = false;
					}
				} else if (gemSlots[i][0] == 2) {
					if (this.game.countItems(gemSlots[i][1] + this.game.player.materialOffset, false, false) < gemSlots[i][2]) {
						canCraft = false;
					}
				} else if (gemSlots[i][0] == 3) {
					if (this.game.countItems(gemSlots[i][1], false, false) < gemSlots[i][2]) {
						canCraft = false;
					}
				} else if (gemSlots[i][0] == 4 && BattleScreen.totalGold < gemSlots[i][2]) {
					canCraft = false;
				}
			}
			if (canCraft) {
				// Rarity is read only for equipment results, so other results keep chance 0 and
				// cannot turn out excellent. Rarities 1 to 3 give 60, 4 gives 10, 5 gives 5 and 6
				// gives 1.
				int rarity = 0;
				if (this.listItems[this.pageCount][3] < 9) {
					rarity = Utils.readField(this.view.equipDefs, this.listItems[this.pageCount][0], 13, 0, null, false);
				}
				// The category is captured before crafting, because the list reload at the end
				// uses it; pageIndex itself is not changed here.
				final short category = this.pageIndex;
				final RecipePanel recipePanel = this;
				boolean equipped = false;
				boolean carried = false;
				boolean excellent = false;
				// chance in percent that the crafted item turns out excellent
				int chance = 0;
				switch (rarity) {
				case 1:
				case 2:
				case 3: {
					chance = 60;
					break;
				}
				case 4: {
					chance = 10;
					break;
				}
				case 5: {
					chance = 5;
					break;
				}
				case 6: {
					chance = 1;
					break;
				}
				}
				// Checks whether the first ingredient, when it is equipment, is in the bag and
				// whether it is worn. Worn slots store the id plus one, so the comparison
				// subtracts one.
				for (int j = 0; j < recipePanel.game.player.equipBag.size(); ++j) {
					final short[] entry = (short[]) recipePanel.game.player.equipBag.elementAt(j);
					if (gemSlots[0][0] == 1 && gemSlots[0][1] == entry[0]) {
						carried = true;
						break;
					}
				}
				for (int k = 0; k < 8; ++k) {
					if (gemSlots[0][0] == 1 && gemSlots[0][1] == recipePanel.game.player.equipSlots[k][0] - 1) {
						equipped = true;
						break;
					}
				}
				for (int ingredient = 0; ingredient < 3; ++ingredient) {
					if (gemSlots[ingredient][0] == 1) {
						// When the base equipment is in the bag, the first matching bag entry is
						// reduced with its own attributes passed along, so that exact piece is the
						// one removed.
						if (ingredient == 0 && gemSlots[ingredient][3] < 9) {
							if (carried) {
								int index = 0;
								while (index < recipePanel.game.player.equipBag.size()) {
									final short[] entry = (short[]) recipePanel.game.player.equipBag.elementAt(index);
									if (gemSlots[0][0] == 1 && gemSlots[0][1] == entry[0]) {
										recipePanel.adjustStack(gemSlots[ingredient][1], gemSlots[ingredient][3], -gemSlots[ingredient][2], entry[1], entry[5], entry[6], entry[7], entry[4],
												entry[8], entry[9]);
										break;
									}
									++index;
								}
							} else if (equipped) {
								for (int equipSlot = 0; equipSlot < 8; ++equipSlot) {
									if (gemSlots[0][1] == recipePanel.game.player.equipSlots[equipSlot][0] - 1) {
										recipePanel.applyItemEffects(recipePanel.game.player.equipSlots[equipSlot][0] - 1, -1);
										if (recipePanel.game.player.equipSlots[equipSlot][3] == 1) {
											recipePanel.view.setAppearance(0, Utils.readField(recipePanel.game.canvas.equipDefs, recipePanel.listItems[recipePanel.pageCount][0], 15, 0,
													null, false));
										} else if (recipePanel.game.player.equipSlots[equipSlot][3] == 2) {
											recipePanel.view.setAppearance(1, Utils.readField(recipePanel.game.canvas.equipDefs, recipePanel.listItems[recipePanel.pageCount][0], 15, 0,
													null, false));
										}
										if (recipePanel.listItems[recipePanel.pageCount][3] == 1) {
											recipePanel.setEquipped(recipePanel.game.player.equipSlots[0], 1, 0, true);
										} else {
											recipePanel.setEquipped(recipePanel.game.player.equipSlots[recipePanel.listItems[recipePanel.pageCount][3] - 1], 1,
													recipePanel.listItems[recipePanel.pageCount][3] - 1, true);
										}
										recipePanel.game.player.equipSlots[equipSlot][0] = (short) (recipePanel.listItems[recipePanel.pageCount][0] + 1);
										recipePanel.game.player.equipSlots[equipSlot][1] = 0;
										recipePanel.game.player.equipSlots[equipSlot][2] = 1;
										recipePanel.game.player.equipSlots[equipSlot][3] = recipePanel.listItems[recipePanel.pageCount][3];
										recipePanel.game.player.equipSlots[equipSlot][4] = 0;
										recipePanel.game.player.equipSlots[equipSlot][5] = 0;
										recipePanel.game.player.equipSlots[equipSlot][6] = 0;
										recipePanel.game.player.equipSlots[equipSlot][7] = 0;
										recipePanel.game.player.equipSlots[equipSlot][8] = 0;
										recipePanel.game.player.equipSlots[equipSlot][10] = recipePanel.listItems[recipePanel.pageCount][10];
										recipePanel.game.player.stats[equipSlot + 15] = recipePanel.game.player.equipSlots[equipSlot][0];
										// Only the weapon slot can become excellent. A draw below
										// chance sets flag 9, adds field 6 / 10 to stats[23], and
										// adds 5 to timers[bit] for each set bit of field 8. For
										// example, a mask of 0b101 raises timers[0] and timers[2].
										if (equipSlot == 0 && recipePanel.game.randomInt(100) < chance) {
											excellent = true;
											recipePanel.game.player.equipSlots[equipSlot][9] = 1;
											recipePanel.game.player.stats[23] += Utils.readField(recipePanel.view.equipDefs, recipePanel.game.player.equipSlots[equipSlot][0] - 1, 6, 0,
													null, false) / 10;
											final short bonusMask = (short) Utils.readField(recipePanel.view.equipDefs, recipePanel.game.player.equipSlots[equipSlot][0] - 1, 8, 0, null, false);
											if (bonusMask > 0) {
												for (int bit = 0; bit < 8; ++bit) {
													if ((bonusMask >> bit & 0x1) == 0x1) {
														recipePanel.game.player.timers[bit] += 5;
													}
												}
											}
										} else {
											recipePanel.game.player.equipSlots[equipSlot][9] = 0;
										}
										recipePanel.applyItemEffects(recipePanel.game.player.equipSlots[equipSlot][0] - 1, 1);
										// Crafting result ids 166 to 169 set
										// specialItemsObtained[0] to [3] respectively.
										if (recipePanel.listItems[recipePanel.pageCount][0] == 166) {
											recipePanel.game.specialItemsObtained[0] = 1;
										}
										if (recipePanel.listItems[recipePanel.pageCount][0] == 167) {
											recipePanel.game.specialItemsObtained[1] = 1;
										}
										if (recipePanel.listItems[recipePanel.pageCount][0] == 168) {
											recipePanel.game.specialItemsObtained[2] = 1;
										}
										if (recipePanel.listItems[recipePanel.pageCount][0] == 169) {
											recipePanel.game.specialItemsObtained[3] = 1;
										}
										break;
									}
								}
							}
						}
					} else if (gemSlots[ingredient][0] == 2) {
						// Material, item and gold ingredients are removed here by their required
						// amount; materials again add materialOffset to the id.
						recipePanel.adjustStack(gemSlots[ingredient][1] + recipePanel.game.player.materialOffset, gemSlots[ingredient][3], -gemSlots[ingredient][2], 0, 0, 0, 0, 0, 0, 0);
					} else if (gemSlots[ingredient][0] == 3) {
						recipePanel.adjustStack(gemSlots[ingredient][1], gemSlots[ingredient][3], -gemSlots[ingredient][2], 0, 0, 0, 0, 0, 0, 0);
					} else if (gemSlots[ingredient][0] == 4) {
						BattleScreen.totalGold -= gemSlots[ingredient][2];
					}
				}
				// The result goes through useItem unless it replaced a worn piece in place. A
				// category-1 result can become excellent here with the same chance, marked in
				// column 9 of its list entry.
				if (carried || !equipped) {
					if (recipePanel.listItems[recipePanel.pageCount][3] == 1 && recipePanel.game.randomInt(100) < chance) {
						excellent = true;
						recipePanel.listItems[recipePanel.pageCount][9] = 1;
					}
					recipePanel.useItem(recipePanel.listItems[recipePanel.pageCount], (short) 1);
				}
				if (category == 7) {
					recipePanel.loadItems(3, 10);
				} else {
					recipePanel.loadItems(3, category);
				}
				DialogMenu.getInstance(recipePanel.game)
						.showMenu(recipePanel.game.messages[88] + "\u83b7\u5f97" + recipePanel.getItemName(recipePanel.pageCount, excellent, false) + "X1", null, 2);
				// A recipe in state 1 moves to state 0 after its first craft, and maxSlot is
				// incremented. The caches are also cleared so that the stats and info text are
				// rebuilt.
				if (this.game.player.gridState[recipeId][2] == 1) {
					++this.maxSlot;
					this.game.player.gridState[recipeId][2] = 0;
					this.hoverSlot = -1;
					this.dragSlot = -1;
				}
			} else {
				DialogMenu.getInstance(this.game).showMenu(this.game.messages[87], null, 2);
				// When the ingredients are missing and view.flags[6] is 1, a successful
				// purchaseItem(8) grants the result without consuming anything. A category-1
				// result is then always excellent, and the same state-1 to state-0 update is
				// applied.
				if (this.view.flags[6] == 1 && this.game.purchaseItem((short) 8)) {
					DialogMenu.getInstance(this.game).showMenu("\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58\u3002", null, 2);
					boolean excellent = false;
					if (this.listItems[this.pageCount][3] == 1) {
						excellent = true;
						this.listItems[this.pageCount][9] = 1;
					}
					this.useItem(this.listItems[this.pageCount], (short) 1);
					if (this.pageIndex == 7) {
						this.loadItems(3, 10);
					} else {
						this.loadItems(3, this.pageIndex);
					}
					DialogMenu.getInstance(this.game).showMenu(this.game.messages[88] + "\u83b7\u5f97" + this.getItemName(this.pageCount, excellent, false) + "X1", null, 2);
					if (this.game.player.gridState[recipeId][2] == 1) {
						++this.maxSlot;
						this.game.player.gridState[recipeId][2] = 0;
						this.hoverSlot = -1;
						this.dragSlot = -1;
					}
				}
			}
		}
	}
}
