/*
 * Runs the skill-tree page of the inventory menus. paint draws the 22 skill nodes with their link
 * lines, levels and lock marks, the unspent point count, a scrolling description strip and
 * whichever popup is open. handleInput turns touches into key codes and then drives a small state
 * machine over inherited fields: menuMode (0 tab bar, 1 tree focused), pageCount (selected skill)
 * and failCount (0 no popup, 1 slot picker, 2 full description, 3 action list). Player skill rows
 * are read and changed in place: column 1 is the level, column 5 the unlocked flag, and bonusCount
 * holds the unspent points. handleInput sets bit 0 of dirtyFlags when it finishes, and paint sets
 * dirtyFlags back to 0 after drawing.
 */
package app.inventory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SkillScreen extends InventoryMenu {

   /**
    * Wrapped description lines for the strip. They are cached between frames and rebuilt only when
    * focusSlot no longer matches pageCount.
    */
   private String[] lines = new String[]{""};
   /**
    * Pixels the strip text has moved up. Every navigation step resets it to 0.
    */
   private short scrollOffset;
   /**
    * Frame counter that paces the strip scroll in paint.
    */
   private short scrollTimer;
   /**
    * Index of the first visible line in the full-description popup (failCount 2).
    */
   private int textScroll;
   /**
    * Row r lists the skills whose levels are summed for the branch requirement (-2) of skill 17 +
    * r. For example, skill 17 sums the levels of skills 2, 7 and 12.
    */
   private int[][] skillTree = new int[][]{
      {2, 7, 12},
      {0, 3, 8, 13},
      {4, 9, 14},
      {1, 5, 10, 15},
      {6, 11, 16}
   };
   /**
    * Levelling up any of these skill indices calls unlockAchievement(34, true).
    */
   private int[] achievementSkills = new int[]{17, 18, 19, 20, 21};
   private static final int slotFrame = 23, lockFrame = 22; // anim 8: 0-21 技能图标, 22 锁 (BattleScreen:946), 23 槽底(推定)

   /**
    * Starts with skill 0 selected and no strip scroll. The view is the world's canvas.
    */
   public SkillScreen(GameWorld world) {
      super(world);
      this.scrollOffset = 0;
      this.scrollTimer = 0;
      super.view = world.canvas;
      super.pageCount = 0;
   }

   final void paint(Graphics graphics) {
      this.drawBackground(graphics, selection, 0);
      // Layout entries used here: 2 is the panel origin, 3 the inner corner, 5 the point counter,
      // 4+n skill node n, 26/27 the strip box, 28 the reset button and 1 the corner buttons.
      short[] rect = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 2);
      short rx = rect[0];
      short ry = rect[1];
      rect = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 5);
      short cx = rect[0];
      short cy = rect[1];
      rect = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 3);
      short innerX = rect[0];
      short innerBottom = rect[1];
      // The panel is centred horizontally: its width is screenWidth minus twice the left inset,
      // and it runs down to the inner corner.
      super.view.drawPanel(graphics, rx, ry, Utils.screenWidth - (rx << 1), rect[1] - ry, 16771517, 16, 16, -1, 5, 0, false);
      // The 4-pixel insets keep link lines inside the panel border.
      graphics.setClip(rx + 4, ry + 4, rect[0] - rx - 7, rect[1] - ry - 8);
      String[] fieldText = new String[]{""};
      // The layout point of the selected node becomes the cursor position (sx, sy).
      rect = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, super.pageCount + 4);
      short sx = rect[0];
      short sy = rect[1];
      rect = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 4);
      // Link lines are shifted by node 0's offset from the screen centre plus 45/62, while icons
      // use raw coordinates. If entry 4 lies at (screenWidth/2 - 45, screenHeight/2 - 62), both
      // offsets are 0.
      short offX = (short)(rect[0] - Utils.screenWidth / 2 + 45);
      short offY = (short)(rect[1] - Utils.screenHeight / 2 + 62);
      short[] pos;

      // lines from each skill to the skills it links to
      for(int row = 0; row < 22; ++row) {
         // Column 5 of a skill row is a '/'-separated list of linked skills. The first entry is
         // always drawn and later zeros are skipped, so "3/0/8" draws lines to skills 3 and 8.
         rect = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, row + 4);
         short x1 = rect[0];
         short y1 = rect[1];
         Utils.readField(super.view.skillDefs, row, 5, 0, fieldText, false);
         // An empty field means the node has no outgoing links.
         if(!fieldText[0].equals("")) {
            graphics.setColor(0);
            fieldText = Utils.split(fieldText[0], '/');
            pos = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, Integer.parseInt(fieldText[0]) + 4);
            graphics.drawLine(x1 - offX, y1 - offY, pos[0] - offX, pos[1] - offY);
            for(int col = 1; col < fieldText.length; ++col) {
               if(Integer.parseInt(fieldText[col]) != 0) {
                  pos = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, Integer.parseInt(fieldText[col]) + 4);
                  graphics.drawLine(x1 - offX, y1 - offY, pos[0] - offX, pos[1] - offY);
               }
            }
         }
      }

      // Second pass, so icons cover the line ends: slot backdrop, then the icon whose frame equals
      // the skill index, then the lock when column 5 is 0.
      for(int row = 0; row < 22; ++row) {
         rect = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, row + 4);
         short x1 = rect[0];
         short y1 = rect[1];
         short[] clip = new short[]{(short)(rx + 4), (short)(ry + 4), (short)(innerX - 3), (short)(innerBottom - 4)};
         super.view.drawSprite(graphics, super.view.iconSheet, x1, y1, 8, slotFrame, clip);
         super.view.drawSprite(graphics, super.view.iconSheet, x1, y1, 8, row, clip);
         if(super.game.player.skills[row][5] == 0) {
            super.view.drawSprite(graphics, super.view.iconSheet, x1, y1, 8, lockFrame, clip);
         }

         // Label is "level/max", with the max from column 9 of the skill definitions, e.g. "2/5".
         String level = "" + super.game.player.skills[row][1] + "/" + Utils.readField(super.game.canvas.skillDefs, row, 9, 0, null, false);
         super.game.canvas.drawImageText(graphics, x1 - 8, y1 - 14, level, false, clip, 6, 5);
      }

      // Unspent skill points, drawn beside layout entry 5.
      super.view.drawSprite(graphics, super.view.iconSheet, cx + 20, cy - 20, 16, 21, null);
      super.game.canvas.drawImageText(graphics, cx + 23, cy - 5, "" + super.game.player.bonusCount, false, null, 10, 9);
      // The reset button sprite appears only while the tree has focus, matching the KEY_NUM0 touch
      // area built in handleInput.
      if(menuMode == 1) {
         pos = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 28);
         super.view.drawSprite(graphics, super.view.iconSheet, pos[0], pos[1], 16, 23, null);
      }

      pos = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 26);
      short tx = pos[0];
      short ty = pos[1];
      rect = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 27);
      super.view.drawSprite(graphics, super.view.chromeSheet, Utils.screenWidth / 2, ty, 17, -1, null);
      graphics.setClip(tx + 2, ty + 2, rect[0] - tx - 4, rect[1] - ty - 8);
      // Header is the skill name followed by a full-width colon, then the column 7 description.
      String header = "" + this.getSkillName(super.pageCount) + "：";
      Utils.readField(super.view.skillDefs, super.pageCount, 7, 0, fieldText, false);
      String text = header + fieldText[0];
      // Locked skills hide both name and text.
      if(super.game.player.skills[super.pageCount][5] == 0) {
         text = "????";
      }

      Utils.font.stringWidth(text);
      if(menuMode == 1) {
         // focusSlot acts as the cache key, so wrapping happens once per newly selected skill.
         if(focusSlot != super.pageCount) {
            focusSlot = super.pageCount;
            this.lines = Utils.wrapText(text, rect[0] - tx - 10, false, 0, true);
         }

         int maxRows = rect[1] - ty;
         // Vertically centres a two-line window in the strip box: (height - 2 * lineHeight) / 2 +
         // 2.
         int lineY = (rect[1] - ty - (super.view.lineHeight << 1)) / 2 + 2;

         for(int row = 0; row < maxRows && row < this.lines.length; ++row) {
            Utils.drawText(this.lines[row], Utils.screenWidth / 2 - (rect[0] - tx) / 2 + 5 + 1, ty + lineY - this.scrollOffset, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
            lineY += super.view.lineHeight;
         }

         // long descriptions scroll up slowly and restart from the top
         if(this.lines.length > 2 && failCount == 0) {
            ++this.scrollTimer;
            if(this.scrollTimer > super.view.lineHeight) {
               if(this.scrollTimer <= super.view.lineHeight << 1) {
                  ++this.scrollOffset;
               } else {
                  this.scrollTimer = 0;
               }
            }

            if(this.scrollOffset > (this.lines.length - 2) * super.view.lineHeight) {
               this.scrollTimer = 0;
               this.scrollOffset = 0;
            }
         }
      }

      // The bounce value cycles 1, 2, 3 every two ticks of counters[0]. It is frozen at 1 while a
      // popup is open.
      if(sx != -1 && sy != -1 && menuMode == 1) {
         int bounce = 1;
         if(failCount == 0) {
            bounce = (super.game.counters[0] / 2) % 3 + 1;
         }

         super.view.drawSprite(graphics, super.view.iconSheet, sx + bounce, sy + bounce, 5, 2, null);
      }

      // Restores the full-screen clip before any popup is drawn.
      graphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
      // Slot picker: five boxes 24 pixels apart, each showing the icon of the skill assigned to
      // that slot, a label from messages 55–59, and the cursor on pageIndex.
      if(failCount == 1) {
         super.view.drawPanel(graphics, Utils.screenWidth / 2 - 72 - 5, Utils.screenHeight / 2 - 36, 72 * 2 + 10, 72, 15196085, 16, 16, 1, 5, 0, false);

         for(int row = 0; row < 5; ++row) {
            short x1 = (short)(Utils.screenWidth / 2 - 72 + 24 + row * 24);
            short y1 = (short)(Utils.screenHeight / 2 - 36 + 18);
            super.view.drawSprite(graphics, super.view.iconSheet, x1, y1, 8, slotFrame, null);
            if(super.game.player.slotIndices[row] != -1) {
               super.game.canvas.drawSprite(graphics, super.game.canvas.iconSheet, x1, y1, 8, super.game.player.slotIndices[row], null);
            }

            Utils.drawText(super.game.messages[row + 55], x1 - Utils.font.stringWidth(super.game.messages[row + 55]) / 2, y1 + 15, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
            if(row == super.pageIndex) {
               int bounce = (super.game.counters[0] / 2) % 3 + 1;
               super.view.drawSprite(graphics, super.view.iconSheet, x1 + bounce, y1 + bounce, 5, 2, null);
            }
         }

         this.drawSideButtons(graphics, Utils.screenWidth / 2 - 72, Utils.screenHeight / 2 + 36, 3);
      }

      // Full-description popup. Text is wrapped to 142 pixels and visible lines are 134 /
      // lineHeight, e.g. 9 lines at lineHeight 14. The up arrow shows when scrolled; the down
      // arrow shows while lines remain below.
      if(failCount == 2) {
         super.view.drawPanel(graphics, Utils.screenWidth / 2 - 76 - 5, Utils.screenHeight / 2 - 72, 76 * 2 + 10, 72 * 2, 15196085, 16, 16, 1, 5, 0, false);
         Utils.readField(super.view.skillDefs, super.pageCount, 7, 0, fieldText, false);
         String[] lines = Utils.wrapText(this.getSkillName(super.pageCount) + "：\n" + fieldText[0], 142, false, 0, true);
         DialogMenu.getInstance(super.game).drawList(graphics, Utils.screenWidth / 2 - 76 + 5, Utils.screenHeight / 2 - 72 + 5, 162, 72 * 2 - 5, lines, this.textScroll, null, 16777215, 0, false);
         int visible = 134 / super.view.lineHeight;
         if(this.textScroll > 0) {
            super.view.drawSprite(graphics, super.view.chromeSheet, Utils.screenWidth / 2 - 15, Utils.screenHeight / 2 + 72 - 15, 4, 2, null);
         }

         if(this.textScroll + visible < lines.length) {
            super.view.drawSprite(graphics, super.view.chromeSheet, Utils.screenWidth / 2 + 5, Utils.screenHeight / 2 + 72 - 15, 4, 3, null);
         }

         this.drawSideButtons(graphics, Utils.screenWidth / 2 - 76, Utils.screenHeight / 2 + 72, 2);
      }

      if(failCount == 3) {
         // 24 pixels per action plus one extra row for the buttons, so three actions give a
         // 96-pixel panel.
         short barH = (short)(24 * (this.extraStats.length + 1));
         super.view.drawPanel(graphics, Utils.screenWidth / 2 - 36 - 5, Utils.screenHeight / 2 - barH / 2, 36 * 2 + 10, barH, 15196085, 16, 16, 1, 5, 0, false);
         this.drawSideButtons(graphics, Utils.screenWidth / 2 - 36, Utils.screenHeight / 2 + barH / 2, 3);

         for(int col = 0; col < this.extraStats.length; ++col) {
            // Each extraStats value is an action code, drawn directly as its icon frame.
            super.view.drawSprite(graphics, super.view.iconSheet, Utils.screenWidth / 2, Utils.screenHeight / 2 - barH / 2 + 5 + 3 + col * 24, 22, this.extraStats[col], null);
            if(col == this.selectedCol) {
               int bounce = (super.game.counters[0] / 2) % 3 + 1;
               super.view.drawSprite(graphics, super.view.iconSheet, Utils.screenWidth / 2 + 5 + 1 + bounce, Utils.screenHeight / 2 - barH / 2 + 5 + col * 24 + bounce + 10, 5, 2, null);
            }
         }
      }

      short[] corner = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 1);
      // Corner buttons are placed by mirroring layout entry 1's x from the right edge.
      this.drawSideButtons(graphics, Utils.screenWidth - corner[0], corner[1], 3);
      super.game.dirtyFlags = 0;
   }

   /**
    * pointer packs x in its high 16 bits and y in its low 16, so 0x00640032 is (100, 50). When a
    * touch is handled, hitTest replaces key. While inputLocked is set, touch handling is skipped
    * but key still reaches the switch.
    */
   final void handleInput(int key, int pointer) {
      if(!super.game.player.inputLocked) {
         super.view.clearPointer();
         if(pointer != 0) {
            int px = pointer >> 16;
            int py = pointer & '\uffff';
            super.view.clearTouchAreas();
            short[] leftBtn = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 0);
            short[] rightBtn = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 1);
            // Areas 0 and 1 map taps to -6 and -7, which the switch treats as confirm and back.
            super.view.setTouchArea(0, leftBtn[0], rightBtn[1] - 20, 24, 20, -6);
            super.view.setTouchArea(1, rightBtn[0] - 19, rightBtn[1] - 20, 19, 19, -7);
            key = super.view.hitTest(px, py);
            if(menuMode == 0) {
               // In tab mode the whole tree panel maps to -6, and handleTabPointer also gets the
               // tap.
               super.view.setTouchArea(2, 32, 70, 176, 185, -6);
               key = super.view.hitTest(px, py);
               this.handleTabPointer(px, py, selection);
            } else if(failCount == 0) {
               this.scrollOffset = 0;
               this.scrollTimer = 0;
               int touched = 0;
               if(key == 0) {
                  int[] bounds = new int[4];

                  for(int node = 0; node < 22; ++node) {
                     short[] point = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, node + 4);
                     bounds[0] = point[0] - 10;
                     bounds[1] = point[1] - 10;
                     bounds[2] = point[0] + 10;
                     bounds[3] = point[1] + 10;
                     if(Utils.inRect(bounds, px, py)) {
                        // tapping the selected skill again confirms it
                        if(node == super.pageCount) {
                           key = Canvas.KEY_NUM5;
                        } else {
                           this.scrollOffset = 0;
                        }

                        super.pageCount = (short)node;
                        touched = 1;
                     }
                  }
               }

               // A tap that hits no node is tested against the reset button, which reuses area 0
               // and maps to KEY_NUM0.
               if(touched == 0) {
                  short[] point = super.view.layoutRect(null, super.view.layoutSheet, Utils.screenWidth / 2, Utils.screenHeight / 2, selection, 28);
                  super.view.setTouchArea(0, point[0] - 20, point[1] - 15, 35, 25, Canvas.KEY_NUM0);
                  key = super.view.hitTest(px, py);
               }
            } else if(failCount == 3) {
               short barH = (short)(24 * (this.extraStats.length + 1));
               super.view.setTouchArea(0, Utils.screenWidth / 2 - 19 - 16, Utils.screenHeight / 2 - barH / 2 + (barH - 19), 18, 18, -6);
               super.view.setTouchArea(1, Utils.screenWidth / 2 + 1 + 16, Utils.screenHeight / 2 - barH / 2 + (barH - 19), 18, 18, -7);
               key = super.view.hitTest(px, py);
               // One grid row per action, each 25 pixels tall. Tapping the already-selected row
               // confirms it.
               int hit = Utils.hitGrid(px, py, this.extraStats.length, 1, Utils.screenWidth / 2 - 36 - 5, Utils.screenHeight / 2 - barH / 2, 36 * 2 + 5 - 4, 25, 0, 0);
               if(hit != -1) {
                  if(hit == this.selectedCol) {
                     key = Canvas.KEY_NUM5;
                  }

                  this.selectedCol = (short)hit;
               }
            } else if(failCount == 1) {
               short slotX = (short)(Utils.screenWidth / 2 - 84 + 14 + 28);
               short slotY = (short)(Utils.screenHeight / 2 - 36 + 8 + 10);
               super.view.clearTouchAreas();
               super.view.setTouchArea(0, 47, 177, 18, 18, -6);
               super.view.setTouchArea(1, 176, 177, 18, 18, -7);
               key = super.view.hitTest(px, py);
               // Six 27×21 cells side by side. A second tap on the chosen slot confirms it.
               int sel = Utils.hitGrid(px, py, 1, 6, slotX - 36, slotY - 10, 27, 21, 0, 0);
               if(sel != -1) {
                  if(sel == super.pageIndex) {
                     key = Canvas.KEY_NUM5;
                  }

                  super.pageIndex = (short)sel;
               }
            } else if(failCount == 2) {
               super.view.clearTouchAreas();
               // The description popup's arrows map to KEY_NUM2/KEY_NUM8 so they share the key
               // scroll path.
               super.view.setTouchArea(0, 106, 214, 11, 11, Canvas.KEY_NUM2);
               super.view.setTouchArea(1, 121, 214, 11, 11, Canvas.KEY_NUM8);
               super.view.setTouchArea(2, 180, 214, 18, 15, -7);
               key = super.view.hitTest(px, py);
            }
         }
      }

      switch(key) {
      // Backs out one level: popup to tree (clearing that popup's state), tree to tab bar, tab bar
      // to closing the screen. The early return skips the final selection and dirtyFlags updates.
      case -7:
         if(menuMode == 1 && failCount == 0) {
            menuMode = 0;
            this.scrollOffset = 0;
            this.scrollTimer = 0;
            super.pageCount = 0;
         } else {
            switch(failCount) {
            case 0:
               super.game.hideHud = false;
               this.scrollOffset = 0;
               this.scrollTimer = 0;
               super.pageCount = 0;
               this.close();
               return;
            case 1:
               super.pageIndex = 0;
               failCount = 0;
               break;
            case 2:
               failCount = 0;
               break;
            case 3:
               this.selectedCol = 0;
               this.clearStats();
               failCount = 0;
               break;
            default:
               break;
            }
         }

         super.view.clearKeys();
         super.view.clearTouchAreas();
         break;
      // Confirm: tab bar enters the tree at skill 0, the tree opens the action list, the slot
      // picker assigns, and the action list runs the chosen action.
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         if(menuMode == 0) {
            this.scrollOffset = 0;
            this.scrollTimer = 0;
            menuMode = 1;
            super.pageCount = 0;
         } else if(failCount == 0) {
            if(super.game.player.skills[super.pageCount][5] == 1) {
               // build the list of actions available for the selected skill
               short skill = super.pageCount;
               byte count = 0;
               // Flags 1 (level up) and 8 (description) are always set; flag 3 (assign to slot) is
               // set only when column 0 of the skill is non-zero. Every flag equal to 1 is then
               // packed in index order, so all three give extraStats {1, 3, 8}.
               this.statBonus[1] = 1;
               if(super.game.player.skills[skill][0] != 0) {
                  this.statBonus[3] = 1;
               }

               this.statBonus[8] = 1;

               for(int k = 0; k < this.statBonus.length; ++k) {
                  if(this.statBonus[k] == 1) {
                     ++count;
                  }
               }

               this.extraStats = new byte[count];
               byte index = 0;

               for(int k = 0; k < this.statBonus.length; ++k) {
                  if(this.statBonus[k] == 1) {
                     this.extraStats[index] = (byte)k;
                     ++index;
                  }
               }

               failCount = 3;
            } else {
               DialogMenu.getInstance(super.game).showMenu("该技能尚未开启", null, 2);
            }
         } else if(failCount == 1) {
            // A skill may occupy only one of the six slots. If skill 7 sat in slot 2 and is now
            // put into slot 0, slot 2 becomes -1.
            super.game.player.slotIndices[super.pageIndex] = (byte)super.pageCount;

            for(int slot = 0; slot < 6; ++slot) {
               if(slot != super.pageIndex && super.pageCount == super.game.player.slotIndices[slot]) {
                  super.game.player.slotIndices[slot] = -1;
               }
            }

            super.pageIndex = 0;
            failCount = 0;
         } else if(failCount == 3) {
            switch(this.extraStats[this.selectedCol]) {
            case 1: {
               int required = 0;
               int branchTotal = 0;
               int allowed = 1;
               String[] reqText = new String[]{""};
               // Column 10 is cut at '%' and split on '/'. req[1] is the needed amount, so "4/2"
               // needs skill 4 at level 2.
               Utils.readField(super.view.skillDefs, super.pageCount, 10, 0, reqText, false);
               byte maxLevel = (byte)Utils.readField(super.game.canvas.skillDefs, super.pageCount, 9, 0, null, false);
               String[] req = Utils.split(Utils.split(reqText[0], '%')[0], '/');
               // requirement: -1 none, -2 points in the skill's branch, otherwise level of another skill
               if(Integer.parseInt(req[0]) != -1) {
                  if(Integer.parseInt(req[0]) == -2) {
                     int total = 0;

                     // The sum is checked only after the last branch member is added. With branch
                     // {0, 3, 8, 13} at levels 1, 0, 2, 0 the total is 3, so "-2/5" blocks with
                     // required 5. branchTotal records which message to show.
                     for(int k = 0; k < this.skillTree[super.pageCount - 17].length; ++k) {
                        total += super.game.player.skills[this.skillTree[super.pageCount - 17][k]][1];
                        if(k == this.skillTree[super.pageCount - 17].length - 1 && total < Integer.parseInt(req[1])) {
                           allowed = 0;
                           required = Integer.parseInt(req[1]);
                           branchTotal = 1;
                        }
                     }
                  } else if(super.game.player.skills[Integer.parseInt(req[0])][1] < Integer.parseInt(req[1])) {
                     allowed = 0;
                     required = Integer.parseInt(req[1]);
                  }
               }

               // Checks run in order: requirement, then max level, then available points; only the
               // first failure is reported.
               if(allowed != 0) {
                  if(super.game.player.skills[super.pageCount][1] < maxLevel) {
                     if(super.game.player.bonusCount > 0) {
                        ++super.game.player.skills[super.pageCount][1];
                        --super.game.player.bonusCount;
                        // When a skill reaches level 1, its other columns are initialised from the
                        // definitions: 3 from column 1, 2 and 4 from column 4, 6 from column 5,
                        // and 0 from the first '/' part of column 11.
                        if(super.game.player.skills[super.pageCount][1] < 2) {
                           super.game.player.skills[super.pageCount][3] = (byte)Utils.readField(super.game.canvas.skillDefs, super.pageCount, 1, 0, null, false);
                           byte value = (byte)Utils.readField(super.game.canvas.skillDefs, super.pageCount, 4, 0, null, false);
                           super.game.player.skills[super.pageCount][2] = super.game.player.skills[super.pageCount][4] = value;
                           super.game.player.skills[super.pageCount][6] = (byte)Utils.readField(super.game.canvas.skillDefs, super.pageCount, 5, 0, null, false);
                           String[] extra = new String[]{""};
                           Utils.readField(super.game.canvas.skillDefs, super.pageCount, 11, 0, extra, false);
                           String[] parts = Utils.split(extra[0], '/');
                           super.game.player.skills[super.pageCount][0] = (byte)Integer.parseInt(parts[0]);
                        }

                        for(int k = 0; k < this.achievementSkills.length; ++k) {
                           if(super.pageCount == this.achievementSkills[k]) {
                              super.game.unlockAchievement(34, true);
                              break;
                           }
                        }

                        // Only a 0-to-1 level change raises this count, and only by one, so each
                        // of 5, 10 and 15 is reached exactly as it is crossed.
                        int learned = 0;

                        for(int k = 0; k < super.game.player.skills.length; ++k) {
                           if(super.game.player.skills[k][1] > 0) {
                              ++learned;
                           }
                        }

                        if(learned == 15) {
                           super.game.unlockAchievement(33, true);
                        } else if(learned == 10) {
                           super.game.unlockAchievement(32, true);
                        } else if(learned == 5) {
                           super.game.unlockAchievement(31, true);
                        }
                     } else {
                        // Not enough points: message 93 with "1" appended.
                        DialogMenu.getInstance(super.game).showMenu(super.game.messages[93] + "1", null, 2);
                     }
                  } else {
                     DialogMenu.getInstance(super.game).showMenu(super.game.messages[94], null, 2);
                  }
               } else if(branchTotal == 0) {
                  // A prerequisite skill's level is too low, versus the branch total being too low
                  // in the else branch.
                  DialogMenu.getInstance(super.game).showMenu("需上一级技能达到" + required + "阶！", null, 2);
               } else {
                  DialogMenu.getInstance(super.game).showMenu("需要本系技能点达到" + required + "点！", null, 2);
               }

               // Whatever the outcome, the action list closes and its flags are cleared.
               failCount = 0;
               this.clearStats();
               break;
            }
            case 3:
               // Slot assignment is offered only for skills with at least one level; otherwise
               // message 96 is shown.
               if(super.game.player.skills[super.pageCount][1] > 0) {
                  this.selectedCol = 0;
                  failCount = 1;
               } else {
                  DialogMenu.getInstance(super.game).showMenu(super.game.messages[96], null, 2);
               }

               this.clearStats();
               break;
            case 8:
               // The description always opens scrolled to the top.
               this.textScroll = 0;
               this.selectedCol = 0;
               failCount = 2;
               this.clearStats();
               break;
            default:
               break;
            }
         }

         super.view.clearKeys();
         super.view.clearTouchAreas();
         break;
      case -4:
      case -3:
      case -2:
      case -1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8:
         // In tab mode, left/right keys switch tabs and down enters the tree; up does nothing.
         if(menuMode == 0) {
            if(key == -4 || key == -3 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
               this.switchTab(key, selection);
            }

            if(key == -2 || key == Canvas.KEY_NUM8) {
               this.scrollOffset = 0;
               this.scrollTimer = 0;
               menuMode = 1;
               super.pageCount = 0;
            }
         } else if(failCount == 0) {
            this.scrollOffset = 0;
            this.scrollTimer = 0;
            String[] neighbours = new String[]{""};
            // Column 6 holds four neighbour indices in the order down/right/up/left. With
            // "5/1/0/3", pressing right moves to skill 1. An empty field leaves the selection
            // unchanged.
            Utils.readField(super.view.skillDefs, super.pageCount, 6, 0, neighbours, false);
            if(!neighbours[0].equals("")) {
               String[] next = Utils.split(neighbours[0], '/');
               if(key == -2 || key == Canvas.KEY_NUM8) {
                  super.pageCount = (short)Integer.parseInt(next[0]);
               } else if(key == -4 || key == Canvas.KEY_NUM6) {
                  super.pageCount = (short)Integer.parseInt(next[1]);
               } else if(key == -1 || key == Canvas.KEY_NUM2) {
                  super.pageCount = (short)Integer.parseInt(next[2]);
               } else {
                  super.pageCount = (short)Integer.parseInt(next[3]);
               }
            }
         } else if(failCount == 1) {
            super.pageIndex = (byte)Utils.stepIndex(super.pageIndex, 5, key, 1);
         } else if(failCount == 2) {
            String[] desc = new String[]{""};
            Utils.readField(super.view.skillDefs, super.pageCount, 7, 0, desc, false);
            // Rewraps exactly as paint does so the line counts agree. Scrolling happens only when
            // the text is taller than the popup; with 12 lines and 9 visible, the count passed is
            // 4.
            String[] wrapped = Utils.wrapText(this.getSkillName(super.pageCount) + "：\n" + desc[0], 142, false, 0, true);
            int visible = 134 / super.view.lineHeight;
            if(wrapped.length > visible) {
               this.textScroll = Utils.stepIndex(this.textScroll, wrapped.length - visible + 1, key, 2);
            }
         } else if(failCount == 3) {
            this.selectedCol = (byte)Utils.stepIndex(this.selectedCol, this.extraStats.length, key, 2);
         }

         super.view.clearKeys();
         super.view.clearTouchAreas();
         break;
      case Canvas.KEY_NUM0:
         // Reset is offered only when the tree has focus and no popup is open, and only after the
         // player confirms the 10000-gold prompt.
         if(menuMode != 0 && failCount == 0 && DialogMenu.getInstance(super.game).confirm("是否花费10000金重置技能点数？", 0)) {
            if(BattleScreen.totalGold >= 10000) {
               BattleScreen.totalGold -= 10000;
               super.game.goldSpent += 10000;
               super.game.unlockAchievement(3, true);
               super.game.unlockAchievement(4, true);
               // Every spent level is refunded: levels 3, 2 and 0 add 5 to bonusCount. Levels then
               // drop to 0 and all six slots empty, while unlock flags and other columns stay as
               // they are.
               int spent = 0;

               for(int c = 0; c < super.game.player.skills.length; ++c) {
                  spent += super.game.player.skills[c][1];
               }

               super.game.player.bonusCount += spent;

               for(int c = 0; c < super.game.player.skills.length; ++c) {
                  super.game.player.skills[c][1] = 0;
               }

               for(int c = 0; c < 6; ++c) {
                  super.game.player.slotIndices[c] = -1;
               }

               DialogMenu.getInstance(super.game).showMenu(super.game.messages[90], null, 2);
            } else {
               // Not enough gold: nothing changes except the message.
               DialogMenu.getInstance(super.game).showMenu("金钱不足", null, 2);
            }
         }

         super.view.clearKeys();
         super.view.clearTouchAreas();
         break;
      default:
         break;
      }

      // Every path except the close-screen return forces selection to 2 and asks for a repaint.
      selection = 2;
      super.game.dirtyFlags |= 1;
   }

   /**
    * Skill name is column 0 of the skill's definition row.
    */
   private String getSkillName(int skill) {
      String[] name = new String[]{""};
      Utils.readField(super.view.skillDefs, skill, 0, 0, name, false);
      return name[0];
   }
}
