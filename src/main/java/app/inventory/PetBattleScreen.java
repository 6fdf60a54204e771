/*
 * Runs a shop-and-arena screen whose behaviour depends on subMode: two small choice menus (0 and
 * 1), item grids for buying (2), selling (3) and a third list (4), a list of arena opponents (5),
 * and a battle replay (6). handleInput turns touch points into key codes and then acts on the key.
 * It can open lists through loadItems, move gold in BattleScreen.totalGold for purchases and
 * sales, or pay a challenge fee and simulate the whole pet-versus-monster fight at once. The fight
 * is recorded as text/state pairs in game.arenaLog, and paint then reveals those lines gradually.
 * Across modes, pageCount is the cursor index, failCount marks an open quantity dialog (1 buy, 2
 * sell), and selectedRow holds the chosen quantity minus one.
 */
package app.inventory;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PetBattleScreen extends InventoryMenu {
   /**
    * Pixel amount subtracted from the description text's y position. paint advances it one pixel
    * per frame during the scrolling phase, and it is reset to 0 whenever focus moves or a list is
    * reloaded.
    */
   private short scrollOffset = 0;
   /**
    * Frame counter for description scrolling. It runs from 0 up to twice the line height and then
    * wraps to 0, which gives a pause phase followed by a scroll phase.
    */
   private short scrollTicks = 0;
   /**
    * Number of whole text lines that fit in the info box, computed in paint as box height divided
    * by line height. It stays 0 until the first paint of a grid mode.
    */
   private int visibleLines = 0;
   /**
    * Newline-separated rows taken from texts[13], filled only when the screen opens in mode 5.
    * Each row is split on '|': field 0 is a name, field 1 a fee, fields 2 to 8 seven monster
    * stats, and fields 9 and 10 the reward type and id.
    */
   private String[] configRows;
   private String[] opponentNames;
   /**
    * Fee per opponent row, parsed as an int and narrowed to short, so a value above 32767 keeps
    * only its low 16 bits.
    */
   private short[] challengeFees;
   /**
    * Monster HP during the simulated fight. It is clamped to 0 on damage and capped at
    * monsterMaxHp when healed.
    */
   private int monsterHp;
   private int monsterMaxHp;
   private int monsterAttack;
   private int monsterDefense;
   private int monsterSpeed;
   /**
    * Percentage chance that the pet's normal attack misses. The pet hits when randomInt(100) is
    * below 100 minus this value, and the monster's dodge skill raises it by 10.
    */
   private int monsterDodgeChance;
   private int monsterCritChance;
   /**
    * Bits 0 to 3 enable the monster's four skills, tried in monsterAttack in bit order.
    */
   private int monsterSkillFlags;
   private int petHp;
   private int petMaxHp;
   private int petAttack;
   private int petDefense;
   private int petSpeed;
   /**
    * Percentage chance that the monster's normal attack misses the pet.
    */
   private int petDodgeBonus;
   private int petCritChance;
   /**
    * Bits 0 to 3 mirror which of the player's skills 10 to 13 have a positive level. It is rebuilt
    * from 0 at every challenge.
    */
   private int petSkillMask;
   /**
    * Once true, the speed-doubling skill (bit 1) is no longer picked, so monster speed doubles at
    * most once per fight.
    */
   private boolean monsterSpeedBoosted;
   /**
    * Once true, the dodge skill (bit 3) is no longer picked, so the +10 dodge applies at most once
    * per fight.
    */
   private boolean monsterDodgeBoosted;
   /**
    * Wrapped lines of price, description and details for the focused item. They are rebuilt only
    * when focusSlot differs from pageCount, so wrapping does not run every frame.
    */
   private String[] descriptionLines = new String[]{""};
   /**
    * Upper bound for quantity stepping in the dialogs. When buying it is 99 minus the owned count;
    * when selling it is the owned count.
    */
   private byte maxQuantity;
   /**
    * Set by paint once the replay window reaches the last log lines. The next pointer event in
    * mode 6 consumes it, settles the fight and returns to mode 5.
    */
   private boolean replayFinished = false;

   public PetBattleScreen(GameWorld gameState) {
      super(gameState);
      this.replayFinished = false;
      this.view = gameState.canvas;
      // gridDims holds columns (6), visible rows per page (3) and cell size in pixels (20). The
      // grid paging, hit testing and navigation all read these three values.
      this.gridDims[2] = 20;
      this.gridDims[1] = 3;
      this.gridDims[0] = 6;
      // The sub-mode is copied from game.shopMode. The opponent config is parsed only for mode 5,
      // so configRows, opponentNames and challengeFees stay null for every other starting mode.
      if((this.subMode = this.game.shopMode) == 5) {
         this.configRows = GameUtils.split(this.view.texts[13], '\n');
         this.opponentNames = new String[this.configRows.length];
         this.challengeFees = new short[this.configRows.length];

         // Each row needs at least a name and a fee field. Integer.parseInt throws
         // NumberFormatException when the fee text is not an integer.
         for(int row = 0; row < this.configRows.length; ++row) {
            this.opponentNames[row] = GameUtils.split(this.configRows[row], '|')[0];
            this.challengeFees[row] = (short)Integer.parseInt(GameUtils.split(this.configRows[row], '|')[1]);
         }
      }

   }

   /**
    * Draws the active sub-mode, then the menu bounce arrow or the side buttons, and finally clears
    * game.dirtyFlags. handleInput sets bit 1 of those flags to ask for the next repaint.
    */
   final void paint(Graphics graphics) {
      // Cursor coordinates stay at -1 ("no cursor") unless a drawn row or cell matches pageCount.
      int cursorX = -1;
      int cursorY = -1;
      byte cellSize = this.gridDims[2];
      byte columns = this.gridDims[0];
      switch(this.subMode) {
      case 0:
      case 1: {
         // Mode 0 has three rows and mode 1 has two. The same counts are used by handleInput's hit
         // grid and step limits.
         int rowCount = 3;
         if(this.subMode == 1) {
            rowCount = 2;
         }

         // The panel is 106 pixels wide and centred. For a 240x320 screen in mode 0, panelX is
         // (240-106)/2 = 67 and panelY is (320-81-12)/2 = 113.
         short panelX = (short)((GameUtils.screenWidth - 106) / 2);
         short panelY = (short)((GameUtils.screenHeight - rowCount * 27 - 12) / 2);
         this.view.drawPanel(graphics, panelX, panelY, GameUtils.screenWidth - (panelX << 1), GameUtils.screenHeight - (panelY << 1) + 20, 16771517, 16, 16, 1, 5, 0, false);

         for(int row = 0; row < rowCount; ++row) {
            // Rows sit 27 pixels apart, and row n uses icon frame n+10.
            this.view.drawSprite(graphics, this.view.iconSheet, GameUtils.screenWidth / 2, panelY + 8 + row * 27 + 5, 22, row + 10, null);
            if(row == this.pageCount) {
               cursorX = GameUtils.screenWidth / 2 + 8;
               cursorY = panelY + 8 + row * 27 + 10;
            }
         }

         // The button strip sits below the panel, at the mirrored y of the panel top plus 20.
         this.drawSideButtons(graphics, panelX + 5, GameUtils.screenHeight - panelY + 20, 3);
         break;
      }
      case 2:
      case 3:
      case 4: {
         this.drawBackground(graphics, this.selection, 0);
         short[] gridTopLeft;
         // Layout rect indices 2 and 3 give the grid's top-left and bottom-right corners for the
         // current selection. Indices 4 to 7 give the info box, name row and text top.
         short gridLeft = (gridTopLeft = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, this.selection, 2))[0];
         short gridTop = gridTopLeft[1];
         short[] gridBottomRight = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, this.selection, 3);
         // This is ceiling division. 13 cells in 6 columns gives 2 + (1+5)/6 = 3 rows, and 12
         // cells gives 2 + 5/6 = 2 rows.
         int rows = this.cellCount / columns + (this.cellCount % columns + (columns - 1)) / columns;
         // Centres the grid. The horizontal slack left after (columns-1) cell steps and one
         // 16-pixel frame is split in half, and the vertical offset is raised by a further 10
         // pixels.
         int offsetX = (gridBottomRight[0] - gridLeft - cellSize * (columns - 1) - 16) / 2;
         int offsetY = (gridBottomRight[1] - gridTop - cellSize * (this.gridDims[1] - 1) - 16) / 2 - 10;
         int visibleRows = rows;
         if(rows > this.gridDims[1]) {
            visibleRows = this.gridDims[1];
         }

         // Start of the page that holds the cursor. With 3 rows of 6 (18 per page), pageCount 20
         // gives firstIndex 18, so the second page is drawn.
         int firstIndex = this.pageCount / (visibleRows * columns) * (visibleRows * columns);
         int cellY = gridTop + offsetY;
         int index = 0;

         for(int row = 0; row < visibleRows; ++row) {
            for(int column = 0; column < columns; ++column) {
               index = row * columns + column + firstIndex;
               int cellX = gridLeft + column * cellSize + offsetX;
               // This break leaves only the column loop. The matching check after the row ends
               // stops the row loop too.
               if(index >= this.cellCount) {
                  break;
               }

               this.view.drawSprite(graphics, this.view.chromeSheet, cellX + 8, cellY + 8, 4, 4, null);
               // listItems can be shorter than cellCount (the sell list's count is padded), so
               // trailing cells draw only their frame.
               if(this.listItems != null && index < this.listItems.length) {
                  // Column 10 of an item entry is its icon frame.
                  this.view.drawSprite(graphics, this.view.iconSheet, cellX + 1, cellY + 1, 9, this.listItems[index][10], null);
                  if(this.subMode == 3) {
                     // Stack counts from column 2 appear only in sell mode. Two-digit counts start
                     // 5 pixels further left so they fit the cell.
                     if(this.listItems[index][2] > 9) {
                        this.game.canvas.drawImageText(graphics, cellX + 6, cellY + 7, "" + this.listItems[index][2], false, null, 6, 7);
                     } else {
                        this.game.canvas.drawImageText(graphics, cellX + 11, cellY + 7, "" + this.listItems[index][2], false, null, 6, 7);
                     }
                  }
               }

               if(index == this.pageCount) {
                  cursorX = cellX + 8;
                  cursorY = cellY + 8;
               }
            }

            if(index >= this.cellCount) {
               break;
            }

            cellY += cellSize;
         }

         // An up arrow appears once the cursor is past the first page.
         if(this.pageCount >= visibleRows * columns) {
            this.view.drawSprite(graphics, this.view.chromeSheet, gridBottomRight[0] - 11, gridTop + 13, 4, 2, null);
         }

         // A down arrow appears while the cursor's page starts before the last page. With 20 cells
         // and 18 per page, the last page starts at (19/18)*18 = 18, so the arrow shows for
         // pageCount 0 to 17 only.
         if(this.pageCount < (this.cellCount - 1) / (visibleRows * columns) * (visibleRows * columns)) {
            this.view.drawSprite(graphics, this.view.chromeSheet, gridBottomRight[0] - 11, gridTop + 34, 4, 3, null);
         }

         if(this.subMode == 2 || this.subMode == 3 || this.subMode == 4) {
            this.view.drawSprite(graphics, this.view.iconSheet, gridLeft + 11, gridBottomRight[1] - 24, 21, 0, null);
            // The player's current gold is drawn under the grid in all three list modes.
            this.game.canvas.drawImageText(graphics, gridLeft + 30, gridBottomRight[1] - 19, BattleScreen.totalGold + "", false, null, 14, 6);
         }

         short[] nameRect;
         short nameY = (nameRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, this.selection, 6))[1];
         short[] textRect;
         short textTop = (textRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, this.selection, 7))[1];
         short[] infoTopLeft;
         short infoLeft = (infoTopLeft = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, this.selection, 4))[0];
         short infoTop = infoTopLeft[1];
         short[] infoBottomRight = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, this.selection, 5);
         this.view.drawSprite(graphics, this.view.chromeSheet, GameUtils.screenWidth / 2, infoTop, 17, -1, null);
         if(this.listItems != null && this.pageCount < this.listItems.length) {
            String itemName = this.getItemName(this.pageCount, 0);
            int quality = 0;
            // Quality is read from field 13 of equipDefs (category 0) or itemDefs (category 1).
            // Category 2 keeps quality 0 and takes the first colour.
            if(this.listItems[this.pageCount][1] < 2) {
               quality = GameUtils.readField(this.listItems[this.pageCount][1] == 0 ? this.view.equipDefs : this.view.itemDefs, this.listItems[this.pageCount][0], 13, 0, null, false);
            }

            // name colour by item quality
            switch(quality) {
            case 0:
            case 1:
               graphics.setColor(16777215);
               break;
            case 2:
               graphics.setColor(65280);
               break;
            case 3:
               graphics.setColor(3794927);
               break;
            case 4:
               graphics.setColor(12648664);
               break;
            case 5:
               graphics.setColor(15613440);
               break;
            case 6:
               graphics.setColor(16711680);
               break;
            // Quality values outside 0 to 6 leave whatever colour was set before.
            default:
               break;
            }

            graphics.drawString(itemName, GameUtils.screenWidth / 2, nameY + 5, Graphics.TOP | Graphics.HCENTER);
         }

         if(this.subMode == 2 || this.subMode == 3) {
            if(this.listItems != null && this.pageCount < this.listItems.length) {
               graphics.setColor(0);
               // Buy price is the value divided by 1 plus bonusTable[0], and sell price is a tenth
               // of the value, both in integer division. For a value of 250 with bonus 1, that
               // gives 125 to buy and 25 to sell.
               int price = this.getItemValue(this.listItems[this.pageCount], 0);
               if(this.subMode == 2) {
                  price /= 1 + this.view.bonusTable[0];
               }

               if(this.subMode == 3) {
                  price /= 10;
               }

               String priceText;
               if(price != 1) {
                  priceText = "\u4ef7\u683c\uff1a" + price + "\n";
               } else {
                  priceText = "\u4ef7\u683c\uff1a" + price + "\n";
               }

               String details = "";
               // When column 3 equals 1, an extra line names the enchant. Column 4 holds the
               // enchant number, looked up at itemDefs index number + enchantOffset - 1, and 0
               // selects the fallback text.
               if(this.listItems[this.pageCount][3] == 1) {
                  String[] enchantName = new String[]{""};
                  if(this.listItems[this.pageCount][4] > 0) {
                     GameUtils.readField(this.view.itemDefs, this.listItems[this.pageCount][4] + this.game.player.enchantOffset - 1, 0, 0, enchantName, false);
                     enchantName[0] = GameUtils.split(enchantName[0], '/')[1];
                  } else {
                     enchantName[0] = "\u65e0";
                  }

                  details = details + "\n\u9644\u9b54\uff1a" + enchantName[0];
               }

               byte sockets;
               // Entries with column 3 below 9 list one line per socket that socketCount reports
               // for the item. Gem numbers come from column 5 onward and are looked up through
               // gemOffset like enchants.
               if(this.listItems[this.pageCount][3] < 9 && (sockets = this.socketCount(this.listItems[this.pageCount][0])) > 0) {
                  for(int socket = 0; socket < sockets; ++socket) {
                     String[] gemName = new String[]{""};
                     if(this.listItems[this.pageCount][socket + 5] > 0) {
                        GameUtils.readField(this.view.itemDefs, this.listItems[this.pageCount][socket + 5] + this.game.player.gemOffset - 1, 0, 0, gemName, false);
                        gemName[0] = GameUtils.split(gemName[0], '/')[1];
                     } else {
                        gemName[0] = "\u65e0";
                     }

                     details = details + "\n\u5b54" + (socket + 1) + "\uff1a" + gemName[0];
                  }
               }

               if(this.listItems[this.pageCount][8] > 0) {
                  String refineText = details + "\n\u7cbe\u70bc:+";
                  // Column 8 is the refine level and field 13 of equipDefs the per-level base.
                  // Column-3 type 1 multiplies the base by triangularSum(level) and shows three
                  // times that with the first suffix. Other types use base times level, so base 2
                  // at level 3 shows +6 with the second suffix.
                  int refineBonus = GameUtils.readField(this.view.equipDefs, this.listItems[this.pageCount][0], 13, 0, null, false) * (this.listItems[this.pageCount][3] == 1 ? GameWorld.triangularSum(this.listItems[this.pageCount][8]) : (int)this.listItems[this.pageCount][8]);
                  String refineValue = refineText + (this.listItems[this.pageCount][3] == 1 ? refineBonus * 3 : refineBonus);
                  details = refineValue + (this.listItems[this.pageCount][3] == 1 ? "\u653b\u51fb" : "\u9632\u5fa1");
               }

               // rebuild the wrapped description only when the focused item changes
               if(this.focusSlot != this.pageCount) {
                  // focusSlot is updated before rebuilding so the wrap runs once per change of
                  // focus rather than every frame.
                  this.focusSlot = this.pageCount;
                  short focused = this.pageCount;
                  String[] description = new String[]{""};
                  if((this.subMode == 2 || this.subMode == 3 || this.subMode == 4) && this.listItems != null && focused < this.listItems.length) {
                     // The description is the second '/' field of the definition. For materials,
                     // the index is shifted down by materialOffset.
                     if(this.listItems[focused][1] == 2) {
                        GameUtils.readField(this.view.materialDefs, this.listItems[focused][0] - this.game.player.materialOffset, 0, 0, description, false);
                        description[0] = GameUtils.split(description[0], '/')[1];
                     } else if(this.listItems[focused][1] == 1) {
                        GameUtils.readField(this.view.itemDefs, this.listItems[focused][0], 0, 0, description, false);
                        description[0] = GameUtils.split(description[0], '/')[1];
                     } else if(this.listItems[focused][1] == 0) {
                        // Equipment with column 9 above zero takes the third '/' field.
                        // getItemName adds a name prefix for the same flag.
                        if(this.listItems[focused][9] > 0) {
                           GameUtils.readField(this.view.equipDefs, this.listItems[focused][0], 0, 0, description, false);
                           description[0] = GameUtils.split(description[0], '/')[2];
                        } else {
                           GameUtils.readField(this.view.equipDefs, this.listItems[focused][0], 0, 0, description, false);
                           description[0] = GameUtils.split(description[0], '/')[1];
                        }
                     }
                  }

                  // The wrap width is the info box width minus 40 pixels. Price, description and
                  // extra details are wrapped together as one text.
                  this.descriptionLines = GameUtils.wrapText(priceText + description[0] + details, infoBottomRight[0] - infoLeft - 40, false, 0, true);
               }

               // The clip keeps scrolled text inside the info box. It is not restored here, so any
               // later drawing in this frame is limited to it as well.
               graphics.setClip(GameUtils.screenWidth / 2 - (infoBottomRight[0] - infoLeft) / 2 + 5, textTop + 2, infoBottomRight[0] - infoLeft - 10, infoBottomRight[1] - textTop - 5);
               this.visibleLines = (infoBottomRight[1] - textTop) / this.view.lineHeight;
               // This bound is the box height in pixels, so in practice the loop ends when the
               // description lines run out.
               int lineLimit = infoBottomRight[1] - infoTop;
               // The leftover height below the last whole line is halved so the text block is
               // centred vertically.
               int lineY = (infoBottomRight[1] - textTop - this.view.lineHeight * this.visibleLines) / 2;

               for(int line = 0; line < lineLimit; ++line) {
                  if(line >= this.descriptionLines.length) {
                     break;
                  }

                  GameUtils.drawText(this.descriptionLines[line], GameUtils.screenWidth / 2 - (infoBottomRight[0] - infoLeft) / 2 + 20, textTop + lineY - this.scrollOffset, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                  lineY += this.view.lineHeight;
               }
            }

            // auto-scroll descriptions longer than the visible area
            if(this.descriptionLines.length > this.visibleLines && this.failCount == 0) {
               ++this.scrollTicks;
               // With a line height of 16, ticks 1 to 16 pause, ticks 17 to 32 scroll 16 pixels
               // (one line), and tick 33 resets the counter. Scrolling is held while a quantity
               // dialog is open.
               if(this.scrollTicks > this.view.lineHeight && this.scrollTicks <= this.view.lineHeight << 1) {
                  ++this.scrollOffset;
               } else if(this.scrollTicks > this.view.lineHeight << 1) {
                  this.scrollTicks = 0;
               }

               // After scrolling past the last full screen, the text jumps back to the top. With 8
               // lines, 5 visible and a line height of 16, that happens beyond 48 pixels.
               if(this.scrollOffset > (this.descriptionLines.length - this.visibleLines) * this.view.lineHeight) {
                  this.scrollTicks = 0;
                  this.scrollOffset = 0;
               }
            }

            if(cursorX != -1 && cursorY != -1) {
               // The cursor alternates between two frames, switching every 4 ticks of counters[0].
               int frame = this.game.counters[0] / 4 % 2;
               this.view.drawSprite(graphics, this.view.chromeSheet, cursorX, cursorY, frame + 11, -1, null);
            }
         }

         // Buy-quantity dialog: it shows the item icon, the quantity between two bouncing arrows,
         // the total price and current gold.
         if(this.failCount == 1) {
            this.view.drawPanel(graphics, GameUtils.screenWidth / 2 - 56 - 5, GameUtils.screenHeight / 2 - 60, 122, 120, 16771517, 16, 16, 1, 5, 0, false);
            int dialogX = GameUtils.screenWidth / 2 - 56 + 25;
            int dialogY = GameUtils.screenHeight / 2 - 60 + 28;
            this.view.drawSprite(graphics, this.view.chromeSheet, dialogX, dialogY, 4, 4, null);
            this.view.drawSprite(graphics, this.view.iconSheet, dialogX - 7, dialogY - 7, 9, this.listItems[this.pageCount][10], null);
            this.view.drawSprite(graphics, this.view.iconSheet, dialogX + 15, dialogY - 5, 6, 13, null);
            // The arrow offset cycles 1, 2, 3 every two counter ticks, pushing the two arrows
            // apart and back together.
            int arrowShift = this.game.counters[0] / 2 % 3 + 1;
            this.view.drawSprite(graphics, this.view.chromeSheet, dialogX + 41 - arrowShift, dialogY, 4, 0, null);
            this.view.drawSprite(graphics, this.view.chromeSheet, dialogX + 51 + arrowShift, dialogY, 4, 1, null);
            // The displayed quantity is selectedRow + 1. Two-digit quantities start 2 pixels
            // further left.
            if(this.selectedRow + 1 > 9) {
               this.game.canvas.drawImageText(graphics, dialogX + 42, dialogY - 3, "" + (this.selectedRow + 1), false, null, 14, 5);
            } else {
               this.game.canvas.drawImageText(graphics, dialogX + 44, dialogY - 3, "" + (this.selectedRow + 1), false, null, 14, 5);
            }

            this.view.drawSprite(graphics, this.view.iconSheet, dialogX + 5, dialogY + 16, 22, 13, null);
            // The total uses the same unit-price formula that handleInput charges when buying:
            // value / (1 + bonusTable[0]) times the quantity.
            int unitPrice = this.getItemValue(this.listItems[this.pageCount], 0) / (1 + this.view.bonusTable[0]);
            this.game.canvas.drawImageText(graphics, dialogX + GameUtils.font.stringWidth("\u4ef7\u683c\uff1a") - 7, dialogY + 20, "" + unitPrice * (this.selectedRow + 1), false, null, 14, 6);
            this.view.drawSprite(graphics, this.view.iconSheet, dialogX + 5, dialogY + 41, 22, 14, null);
            this.game.canvas.drawImageText(graphics, dialogX + GameUtils.font.stringWidth("\u73b0\u91d1\uff1a") - 7, dialogY + 45, BattleScreen.totalGold + "", false, null, 14, 6);
            this.drawSideButtons(graphics, GameUtils.screenWidth / 2 - 56, GameUtils.screenHeight / 2 + 60, 3);
         }

         // The sell-quantity dialog has the same layout as the buy dialog but shows sale proceeds
         // instead of a purchase price.
         if(this.failCount == 2) {
            this.view.drawPanel(graphics, GameUtils.screenWidth / 2 - 56 - 5, GameUtils.screenHeight / 2 - 60, 122, 120, 16771517, 16, 16, 1, 5, 0, false);
            int dialogX = GameUtils.screenWidth / 2 - 56 + 25;
            int dialogY = GameUtils.screenHeight / 2 - 60 + 28;
            this.view.drawSprite(graphics, this.view.chromeSheet, dialogX, dialogY, 4, 4, null);
            this.view.drawSprite(graphics, this.view.iconSheet, dialogX - 7, dialogY - 7, 9, this.listItems[this.pageCount][10], null);
            this.view.drawSprite(graphics, this.view.iconSheet, dialogX + 15, dialogY - 5, 6, 13, null);
            int arrowShift = this.game.counters[0] / 2 % 3 + 1;
            this.view.drawSprite(graphics, this.view.chromeSheet, dialogX + 41 - arrowShift, dialogY, 4, 0, null);
            this.view.drawSprite(graphics, this.view.chromeSheet, dialogX + 51 + arrowShift, dialogY, 4, 1, null);
            if(this.selectedRow + 1 > 9) {
               this.game.canvas.drawImageText(graphics, dialogX + 42, dialogY - 3, "" + (this.selectedRow + 1), false, null, 14, 5);
            } else {
               this.game.canvas.drawImageText(graphics, dialogX + 44, dialogY - 3, "" + (this.selectedRow + 1), false, null, 14, 5);
            }

            this.view.drawSprite(graphics, this.view.iconSheet, dialogX + 5, dialogY + 16, 22, 13, null);
            int value = this.getItemValue(this.listItems[this.pageCount], 0);
            // The unit proceeds are truncated before multiplying. A value of 95 sold three at a
            // time shows 9 * 3 = 27.
            this.game.canvas.drawImageText(graphics, dialogX + GameUtils.font.stringWidth("\u4ef7\u683c\uff1a") - 7, dialogY + 20, "" + value / 10 * (this.selectedRow + 1), false, null, 14, 6);
            this.view.drawSprite(graphics, this.view.iconSheet, dialogX + 5, dialogY + 41, 22, 14, null);
            this.game.canvas.drawImageText(graphics, dialogX + GameUtils.font.stringWidth("\u73b0\u91d1\uff1a") - 7, dialogY + 45, BattleScreen.totalGold + "", false, null, 14, 6);
            this.drawSideButtons(graphics, GameUtils.screenWidth / 2 - 56, GameUtils.screenHeight / 2 + 60, 3);
         }
         break;
      }
      case 5: {
         this.drawBackground(graphics, this.selection, 1);
         short[] topLeft;
         short left = (topLeft = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, this.selection, 2))[0];
         short top = topLeft[1];
         short[] bottomRight = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, this.selection, 5);
         // The six-row window scrolls so the cursor stays on the last visible row. pageCount 8
         // shows rows 3 to 8.
         int firstRow = this.pageCount >= 6 ? this.pageCount - 6 + 1 : 0;
         GameUtils.drawText("\u91d1\u94b1", left + 105, top + 2, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);

         // Six rows are always drawn, so the opponent config needs at least six rows for these
         // array reads to stay in bounds.
         for(int row = 0; row < 6; ++row) {
            GameUtils.drawText(this.opponentNames[row + firstRow], left + 30, top + 22 + row * 25, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
            this.game.canvas.drawImageText(graphics, left + 105, top + 27 + row * 25, this.challengeFees[row + firstRow] + "", false, null, 14, 6);
         }

         this.view.drawSprite(graphics, this.view.iconSheet, left + 98, top + 21 + 150, 21, 0, null);
         this.game.canvas.drawImageText(graphics, left + 115, top + 26 + 150, BattleScreen.totalGold + "", false, null, 14, 6);
         // The marker and the highlight box sit on visible row min(pageCount, 5), which matches
         // the window start computed above.
         this.view.drawSprite(graphics, this.view.chromeSheet, left + 10, top + 31 + 25 * (this.pageCount >= 6 ? (short)5 : this.pageCount), 4, 1, null);
         graphics.setColor(16776960);
         graphics.drawRoundRect(left + 25, top + 21 + 25 * (this.pageCount >= 6 ? (short)5 : this.pageCount), 125, this.view.lineHeight, 10, 10);
         if(this.pageCount >= 6) {
            this.view.drawSprite(graphics, this.view.chromeSheet, (GameUtils.screenWidth >> 1) - 4, top + 8, 4, 2, null);
         }

         // A down arrow shows until the cursor reaches the final opponent.
         if(this.pageCount != this.configRows.length - 1) {
            this.view.drawSprite(graphics, this.view.chromeSheet, (GameUtils.screenWidth >> 1) - 4, bottomRight[1] + 4 - 22, 4, 3, null);
         }
         break;
      }
      case 6: {
         this.drawBackground(graphics, this.selection, 1);
         short[] topLeft;
         short left = (topLeft = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, this.selection, 2))[0];
         short top = topLeft[1];
         short[] bottomRight = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, this.selection, 5);
         // the log holds text/state pairs; the first state's counter drives the replay
         int[] progress;
         int firstLine;
         // Log lines are spaced 10 counter units apart, and five are visible. From counter 50
         // upward the window start moves forward: 50 gives 1, 60 gives 2. It is clamped to the
         // last full window, which also marks the replay finished. With 12 lines, the start clamps
         // at 7, reached when the counter is 110.
         if((firstLine = (progress = (int[])this.game.arenaLog.elementAt(1))[0] >= 50 ? progress[0] / 10 - 5 + 1 : 0) >= this.game.arenaLog.size() / 2 - 5 && this.game.arenaLog.size() / 2 - 5 >= 0) {
            firstLine = this.game.arenaLog.size() / 2 - 5;
            this.replayFinished = true;
         }

         // A log with fewer than five lines finishes once the counter reaches its last line. With
         // 3 lines, that is any counter of 20 or more.
         if(this.game.arenaLog.size() / 2 - 5 < 0 && progress[0] / 10 + 1 >= this.game.arenaLog.size() / 2) {
            firstLine = 0;
            this.replayFinished = true;
         }

         // For a short log, the loop stops at the number of lines it actually has.
         for(int line = 0; line < 5 && (5 <= this.game.arenaLog.size() / 2 || line != this.game.arenaLog.size() / 2); ++line) {
            int[] entryState;
            // Each line appears only once its own stored counter reaches its index times 10. The
            // skip path raises every stored counter so that all lines pass this test.
            if((entryState = (int[])this.game.arenaLog.elementAt((line + firstLine << 1) + 1))[0] >= (line + firstLine) * 10) {
               GameUtils.drawText(this.game.arenaLog.elementAt(line + firstLine << 1).toString(), GameUtils.screenWidth / 2 - (bottomRight[0] - left) / 2 + 6, top + 40 + line * 25, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
            }
         }

         int currentLine;
         // The HP bars follow the line the counter has reached, clamped to the last line.
         if((currentLine = progress[0] / 10) >= this.game.arenaLog.size() / 2 - 1) {
            currentLine = this.game.arenaLog.size() / 2 - 1;
         }

         int[] currentState;
         // State slots 1 and 2 hold the pet and monster HP recorded alongside that log line.
         int shownPetHp = (currentState = (int[])this.game.arenaLog.elementAt((currentLine << 1) + 1))[1];
         int shownMonsterHp = currentState[2];
         GameUtils.drawText(this.opponentNames[this.pageCount], left + 95, top + 10, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
         this.view.drawSprite(graphics, this.view.iconSheet, left + 15, top + 15, 16, 2, null);
         // Bars are 55 pixels at full HP. A monster at 300 of 1200 HP gets 300*55/1200 = 13
         // pixels. A max HP of 0 would divide by zero.
         int monsterBar = shownMonsterHp * 55 / this.monsterMaxHp;
         graphics.setColor(0);
         graphics.drawRect(left + 27, top + 17, 56, 4);
         graphics.setColor(16711680);
         graphics.fillRect(left + 28, top + 18, monsterBar, 3);
         GameUtils.drawText("\u827e\u83ab\u65af", left + 10, bottomRight[1] - 30, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
         this.view.drawSprite(graphics, this.view.iconSheet, left + 70, bottomRight[1] - 25, 16, 2, null);
         int petBar = shownPetHp * 55 / this.petMaxHp;
         graphics.setColor(0);
         graphics.drawRect(left + 82, bottomRight[1] - 23, 56, 4);
         graphics.setColor(16711680);
         graphics.fillRect(left + 83, bottomRight[1] - 22, petBar, 3);
         break;
      }
      default:
         break;
      }

      // The bouncing pointer arrow belongs only to the two small menus.
      if(cursorX != -1 && cursorY != -1 && this.subMode < 2) {
         int arrowShift = this.game.counters[0] / 2 % 3 + 1;
         this.view.drawSprite(graphics, this.view.iconSheet, cursorX + arrowShift, cursorY + arrowShift, 5, 2, null);
      }

      if(this.subMode >= 2) {
         // List, arena and replay modes draw the side buttons at the mirrored x of layout rect 1.
         // Replay mode uses a different button style.
         short[] buttonRect = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, this.selection, 1);
         if(this.subMode == 6) {
            this.drawSideButtons(graphics, GameUtils.screenWidth - buttonRect[0], buttonRect[1], 2);
         } else {
            this.drawSideButtons(graphics, GameUtils.screenWidth - buttonRect[0], buttonRect[1], 3);
         }
      }

      this.game.dirtyFlags = 0;
   }

   /**
    * Normalises touch input into a key code, then handles that key for the current sub-mode and
    * dialog. At the end it sets selection to 8 and requests a repaint. Paths that return early
    * skip that last step, so the selection of -1 set when leaving a list stays.
    */
   final void handleInput(int key, int pointer) {
      this.view.clearPointer();
      // The pointer argument packs x in its high 16 bits and y in the low 16 bits. 0x00C80050
      // decodes to x 200, y 80, and 0 means there is no pointer event.
      if(pointer != 0) {
         int pointerX = pointer >> 16;
         int pointerY = pointer & 0xffff;
         this.view.clearTouchAreas();
         // Two fixed areas map to the soft-key codes -6 and -7. A hitTest result of 0 is treated
         // as "no area hit".
         this.view.setTouchArea(0, 33, 250, 20, 20, -6);
         this.view.setTouchArea(1, 187, 250, 20, 20, -7);
         key = this.view.hitTest(pointerX, pointerY);
         if(this.subMode >= 2 && this.subMode <= 4) {
            if(this.failCount == 0) {
               if(key == 0) {
                  // In a list with no dialog open, the scroll arrows act as KEY_NUM2/KEY_NUM8 and
                  // a third area acts as KEY_NUM0, before the grid cells are tested.
                  this.view.setTouchArea(0, 192, 80, 10, 11, Canvas.KEY_NUM2);
                  this.view.setTouchArea(1, 192, 102, 10, 11, Canvas.KEY_NUM8);
                  this.view.setTouchArea(2, 153, 125, 50, 18, Canvas.KEY_NUM0);
                  key = this.view.hitTest(pointerX, pointerY);
                  short[] gridTopLeft;
                  short gridLeft = (gridTopLeft = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, this.selection, 2))[0];
                  short gridTop = gridTopLeft[1];
                  short[] gridBottomRight = this.view.layoutRect(null, this.view.layoutSheet, GameUtils.screenWidth / 2, GameUtils.screenHeight / 2, this.selection, 3);
                  byte columns = this.gridDims[0];
                  // The touch offsets are the leftover space after whole cells, halved, so the hit
                  // grid lines up with the cells.
                  int offsetX = (GameUtils.screenWidth - (gridLeft << 1) - 12 - 16) % this.gridDims[2] / 2;
                  int offsetY = (gridBottomRight[1] - gridTop - 8) % this.gridDims[2] / 2;
                  int rows = this.cellCount / columns + (this.cellCount % columns + (columns - 1)) / columns;
                  int visibleRows = rows;
                  if(rows > this.gridDims[1]) {
                     visibleRows = this.gridDims[1];
                  }

                  int firstIndex = this.pageCount / (visibleRows * columns) * (visibleRows * columns);
                  int cell;
                  // hitGrid returns -1 outside the grid. Cells beyond cellCount are ignored.
                  if((cell = GameUtils.hitGrid(pointerX, pointerY, visibleRows, columns, gridLeft + 6 + offsetX, gridTop + 4 + offsetY, this.gridDims[2], this.gridDims[2], 0, 0)) != -1 && cell + firstIndex < this.cellCount) {
                     // Tapping the focused cell confirms it. Tapping another cell only moves focus
                     // and restarts the description scroll.
                     if(cell + firstIndex == this.pageCount) {
                        key = Canvas.KEY_NUM5;
                     } else {
                        this.scrollOffset = 0;
                     }

                     this.pageCount = (short)(cell + firstIndex);
                  }
               }
            } else if(this.failCount == 1 || this.failCount == 2) {
               // Dialog areas: KEY_NUM4 and KEY_NUM6 step the quantity, -5 confirms and -7
               // cancels.
               this.view.setTouchArea(0, 112, 120, 16, 12, Canvas.KEY_NUM4);
               this.view.setTouchArea(1, 142, 120, 16, 12, Canvas.KEY_NUM6);
               this.view.setTouchArea(2, 65, 201, 17, 14, -5);
               this.view.setTouchArea(3, 157, 201, 17, 14, -7);
               key = this.view.hitTest(pointerX, pointerY);
            }
         } else {
            int rowCount = 3;
            if(this.subMode == 1) {
               rowCount = 2;
            }

            short panelX = (short)((GameUtils.screenWidth - 106) / 2);
            short panelY = (short)((GameUtils.screenHeight - rowCount * 27 - 12) / 2);
            // For menus, the arena list and the replay, a tap that misses the soft-key areas is
            // tested against two 26x16 buttons under the panel: the left one confirms and the
            // right one cancels.
            if((key = this.view.hitTest(pointerX, pointerY)) == 0) {
               int[] rect = new int[4];
               rect[0] = panelX + 5;
               rect[1] = GameUtils.screenHeight - panelY;
               rect[2] = rect[0] + 26;
               rect[3] = rect[1] + 16;
               if(GameUtils.inRect(rect, pointerX, pointerY)) {
                  key = Canvas.KEY_NUM5;
               }

               rect[0] = GameUtils.screenWidth - panelX - 5 - 26;
               rect[1] = GameUtils.screenHeight - panelY;
               rect[2] = rect[0] + 26;
               rect[3] = rect[1] + 16;
               if(GameUtils.inRect(rect, pointerX, pointerY)) {
                  key = -7;
               }
            }

            int cell;
            // Outside the replay, a tap on a 56x27 row selects it, and a tap on the row already
            // selected confirms it.
            if(this.subMode != 6 && (cell = GameUtils.hitGrid(pointerX, pointerY, rowCount, 1, GameUtils.screenWidth / 2 - 28, panelY + 8, 56, 27, 0, 0)) != -1) {
               if(cell == this.pageCount) {
                  key = Canvas.KEY_NUM5;
               }

               this.pageCount = (short)cell;
            }
         }

         // Finishing the replay is handled on the first tap after paint marks it done. A pet
         // defeat shows a dialog, otherwise the reward is granted, and the screen returns to mode
         // 5. The tap's key is then processed against mode 5.
         if(this.subMode == 6 && this.replayFinished) {
            this.replayFinished = false;
            if(this.checkBattleOutcome() == 1) {
               DialogMenu.getInstance(this.game).show("\u6311\u6218\u5931\u8d25\uff0c\u8bf7\u7ee7\u7eed\u52aa\u529b", null, 2);
            } else {
               this.awardBattleReward();
            }

            this.subMode = 5;
         }
      }

      switch(key) {
      case -7:
         // Cancel with either quantity dialog open only closes the dialog and resets the quantity.
         if(this.failCount == 1) {
            this.failCount = 0;
            this.selectedRow = 0;
         } else if(this.failCount == 2) {
            this.failCount = 0;
            this.selectedRow = 0;
         } else {
            switch(this.subMode) {
            case 0:
            case 1:
            case 5:
               this.close();
               return;
            // Leaving the buy or sell grid returns to menu 0 with the first row selected.
            // selection -1 and a cleared input state keep the exit key from acting again.
            case 2:
            case 3:
               this.scrollOffset = 0;
               this.scrollTicks = 0;
               this.subMode = 0;
               this.pageCount = 0;
               this.selection = -1;
               this.game.dirtyFlags |= 1;
               this.view.clearInput();
               this.view.clearTouchAreas();
               return;
            case 4:
               this.scrollOffset = 0;
               this.scrollTicks = 0;
               // Leaving list 4 returns to menu 1.
               this.subMode = 1;
               this.pageCount = 0;
               this.selection = -1;
               this.game.dirtyFlags |= 1;
               this.view.clearInput();
               this.view.clearTouchAreas();
               return;
            case 6:
               // skip the replay: push every log entry past its display time
               for(int entry = 0; entry < this.game.arenaLog.size() / 2; ++entry) {
                  int[] entryState = (int[])this.game.arenaLog.elementAt((entry << 1) + 1);
                  // Adding 100000 to every stored counter, including the one that drives the
                  // window, makes every line count as already shown. The outcome is then settled
                  // immediately instead of waiting for the replay.
                  entryState[0] += 100000;
               }

               if(this.checkBattleOutcome() == 1) {
                  DialogMenu.getInstance(this.game).show("\u6311\u6218\u5931\u8d25\uff0c\u8bf7\u7ee7\u7eed\u52aa\u529b", null, 2);
               } else {
                  this.awardBattleReward();
               }

               this.subMode = 5;
               this.view.clearInput();
               this.view.clearTouchAreas();
               return;
            default:
               break;
            }
         }

         this.view.clearInput();
         break;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         switch(this.subMode) {
         case 0:
            // Menu 0: row 0 opens the buy list, row 1 opens the sell list with its count padded by
            // getPaddedCount, and row 2 closes the screen.
            switch(this.pageCount) {
            case 0:
               this.subMode = 2;
               this.pageCount = 0;
               this.loadItems(1, 0);
               this.cellCount = (short)this.listItems.length;
               break;
            case 1:
               this.subMode = 3;
               this.pageCount = 0;
               this.loadItems(2, 10);
               this.cellCount = this.getPaddedCount(0);
               break;
            case 2:
               this.close();
               return;
            default:
               break;
            }
            break;
         case 1:
            // Menu 1: row 0 opens list 4, which has navigation but no confirm action, and row 1
            // closes the screen.
            switch(this.pageCount) {
            case 0:
               this.subMode = 4;
               this.pageCount = 0;
               this.loadItems(3, 0);
               this.cellCount = (short)this.listItems.length;
               break;
            case 1:
               this.close();
               return;
            default:
               break;
            }
            break;
         case 2:
            if(this.failCount == 0) {
               // The unit price uses the same bonus divisor that paint shows.
               int price = this.getItemValue(this.listItems[this.pageCount], 0) / (1 + this.view.bonusTable[0]);
               // Entries with column 3 below 9 are bought one at a time with no dialog. Other
               // entries open the quantity dialog.
               if(this.listItems[this.pageCount][3] < 9) {
                  if(BattleScreen.totalGold >= price) {
                     // Gold is deducted and spending recorded only when useItem reports success.
                     // When it fails, nothing is charged and no dialog appears.
                     if(this.useItem(this.listItems[this.pageCount], 1)) {
                        BattleScreen.totalGold -= price;
                        this.game.goldSpent += price;
                        this.game.unlockAchievement(3, true);
                        this.game.unlockAchievement(4, true);
                        DialogMenu.getInstance(this.game).show("\u6210\u529f\u8d2d\u4e70" + this.getItemName(this.pageCount, 0), null, 2);
                     }
                     break;
                  }

                  // Message 85 is the same text shown when a challenge fee cannot be paid.
                  DialogMenu.getInstance(this.game).show(this.game.messages[85], null, 2);
                  break;
               }

               // The purchasable amount is 99 minus the owned count. Owning 99 gives 0, which
               // refuses the purchase instead of opening the dialog.
               this.maxQuantity = (byte)(99 - this.getOwnedCount(this.listItems[this.pageCount][0], this.listItems[this.pageCount][1]));
               if(this.maxQuantity == 0) {
                  DialogMenu.getInstance(this.game).show(this.game.messages[40] + ",\u4e0d\u80fd\u8d2d\u4e70", null, 2);
                  break;
               }

               this.failCount = 1;
               break;
            }

            if(this.failCount == 1) {
               int price = this.getItemValue(this.listItems[this.pageCount], 0) / (1 + this.view.bonusTable[0]);
               // The second confirm charges unit price times quantity. If the gold is short, the
               // dialog closes without buying.
               if(BattleScreen.totalGold >= price * (this.selectedRow + 1)) {
                  if(this.useItem(this.listItems[this.pageCount], this.selectedRow + 1)) {
                     BattleScreen.totalGold -= price * (this.selectedRow + 1);
                     this.game.goldSpent += price * (this.selectedRow + 1);
                     this.game.unlockAchievement(3, true);
                     this.game.unlockAchievement(4, true);
                     DialogMenu.getInstance(this.game).show("\u6210\u529f\u8d2d\u4e70" + this.getItemName(this.pageCount, 0), null, 2);
                     this.failCount = 0;
                     this.selectedRow = 0;
                  }
                  break;
               }

               DialogMenu.getInstance(this.game).show(this.game.messages[85], null, 2);
               this.failCount = 0;
               this.selectedRow = 0;
            }
            break;
         case 3:
            if(this.failCount == 0) {
               if(this.listItems != null && this.pageCount < this.listItems.length) {
                  if(this.listItems[this.pageCount][3] < 9) {
                     int value = this.getItemValue(this.listItems[this.pageCount], 0);
                     // Selling one adds a tenth of the value, and the gold total is capped at
                     // 99999999.
                     if((BattleScreen.totalGold += value / 10) > 99999999) {
                        BattleScreen.totalGold = 99999999;
                     }

                     this.game.unlockAchievement(6, true);
                     this.game.unlockAchievement(7, true);
                     this.game.unlockAchievement(8, true);
                     // All identifying columns of the entry are passed with a count change of -1,
                     // so adjustStack gets the exact stack being sold.
                     this.adjustStack(this.listItems[this.pageCount][0], this.listItems[this.pageCount][3], -1, this.listItems[this.pageCount][1], this.listItems[this.pageCount][4], this.listItems[this.pageCount][5], this.listItems[this.pageCount][6], this.listItems[this.pageCount][7], this.listItems[this.pageCount][8], this.listItems[this.pageCount][9]);
                     DialogMenu.getInstance(this.game).show(this.game.messages[86] + value / 10, null, 2);
                     // The sell list is reloaded after each sale because the stack may have shrunk
                     // or gone. The scroll restarts for the new focus.
                     this.loadItems(2, 10);
                     this.scrollOffset = 0;
                     this.scrollTicks = 0;
                     break;
                  }

                  // Entries with column 3 of 9 or more open the sell dialog, bounded by the owned
                  // count.
                  this.maxQuantity = this.getOwnedCount(this.listItems[this.pageCount][0], this.listItems[this.pageCount][1]);
                  this.failCount = 2;
               }
               break;
            }

            if(this.failCount == 2) {
               int value = this.getItemValue(this.listItems[this.pageCount], 0);
               // Proceeds are a tenth of the value, truncated, times the quantity, and capped like
               // a single sale.
               if((BattleScreen.totalGold += value / 10 * (this.selectedRow + 1)) > 99999999) {
                  BattleScreen.totalGold = 99999999;
               }

               this.game.unlockAchievement(6, true);
               this.game.unlockAchievement(7, true);
               this.game.unlockAchievement(8, true);
               this.adjustStack(this.listItems[this.pageCount][0], this.listItems[this.pageCount][3], -(this.selectedRow + 1), this.listItems[this.pageCount][1], this.listItems[this.pageCount][4], this.listItems[this.pageCount][5], this.listItems[this.pageCount][6], this.listItems[this.pageCount][7], this.listItems[this.pageCount][8], this.listItems[this.pageCount][9]);
               DialogMenu.getInstance(this.game).show(this.game.messages[86] + value / 10 * (this.selectedRow + 1), null, 2);
               this.loadItems(2, 10);
               this.scrollOffset = 0;
               this.scrollTicks = 0;
               this.failCount = 0;
               this.selectedRow = 0;
            }
            break;
         case 5: {
            // The fee is charged before the fight, whatever its outcome.
            short price = this.challengeFees[this.pageCount];
            if(BattleScreen.totalGold >= price) {
               BattleScreen.totalGold -= price;
               this.game.goldSpent += price;
               this.game.unlockAchievement(3, true);
               this.game.unlockAchievement(4, true);
               int[] monsterStats = new int[7];

               // Config fields 2 to 8 give, in order: HP, attack, defense, speed, dodge, crit and
               // skill flags.
               for(int stat = 0; stat < 7; ++stat) {
                  monsterStats[stat] = Integer.parseInt(GameUtils.split(this.configRows[this.pageCount], '|')[stat + 2]);
               }

               this.monsterHp = this.monsterMaxHp = monsterStats[0];
               this.monsterAttack = monsterStats[1];
               this.monsterDefense = monsterStats[2];
               this.monsterSpeed = monsterStats[3];
               this.monsterDodgeChance = monsterStats[4];
               this.monsterCritChance = monsterStats[5];
               this.monsterSkillFlags = monsterStats[6];
               this.monsterSpeedBoosted = false;
               this.monsterDodgeBoosted = false;
               // Pet stats are derived from the player at challenge time. With stats[8] = 56,
               // dodge gains 2 and crit gains 2 + 4 from that stat alone.
               this.petHp = this.petMaxHp = this.game.player.health[1];
               this.petAttack = this.game.player.stats[10] + (this.game.player.stats[7] << 1);
               this.petDefense = this.game.player.stats[12] + this.game.player.stats[8] + this.game.player.stats[9];
               this.petSpeed = this.game.player.stats[8];
               this.petDodgeBonus = this.game.player.timers[1] + this.game.player.stats[8] / 28;
               this.petCritChance = this.game.player.baseCrit + this.game.player.stats[8] / 28 + this.game.player.stats[8] / 14 + this.game.player.timers[0];
               this.petSkillMask = 0;

               // Each switch case adds 1 << skill, so skills 10 to 13 with positive level set bits
               // 0 to 3.
               for(int skill = 0; skill < 4; ++skill) {
                  if(this.game.player.skills[skill + 10][1] > 0) {
                     switch(skill) {
                     case 0:
                        ++this.petSkillMask;
                        break;
                     case 1:
                        this.petSkillMask += 2;
                        break;
                     case 2:
                        this.petSkillMask += 4;
                        break;
                     case 3:
                        this.petSkillMask += 8;
                        break;
                     default:
                        break;
                     }
                  }
               }

               // The log is cleared and the whole fight is simulated at once. Mode 6 then only
               // replays the recorded lines, and the last two lines record the outcome.
               this.game.arenaLog.removeAllElements();
               this.replayFinished = false;
               this.subMode = 6;
               this.runBattleRounds();
               if(this.checkBattleOutcome() == 1) {
                  this.addMessage("\u5ba0\u7269\u6b7b\u4ea1", this.petHp, this.monsterHp);
                  this.addMessage("\u5ba0\u7269\u6311\u6218\u5931\u8d25", this.petHp, this.monsterHp);
                  break;
               }

               this.addMessage("\u602a\u7269\u6b7b\u4ea1", this.petHp, this.monsterHp);
               this.addMessage("\u5ba0\u7269\u6311\u6218\u6210\u529f\u3002", this.petHp, this.monsterHp);
               break;
            }

            // With too little gold, no fight starts and mode 5 stays active.
            DialogMenu.getInstance(this.game).show(this.game.messages[85], null, 2);
            break;
         }
         default:
            break;
         }

         this.view.clearInput();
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
         switch(this.subMode) {
         case 0:
            // stepIndex moves the cursor among the three rows of menu 0 according to the direction
            // key.
            this.pageCount = (byte)GameUtils.stepIndex(this.pageCount, 3, key, 2);
            break;
         case 1:
            this.pageCount = (byte)GameUtils.stepIndex(this.pageCount, 2, key, 2);
            break;
         case 2:
         case 3:
         case 4:
            if(this.failCount == 0) {
               this.scrollOffset = 0;
               this.scrollTicks = 0;
               // The grid row count is the same ceiling division paint uses. Moving focus restarts
               // the description scroll.
               int rows = this.cellCount / this.gridDims[0] + (this.cellCount % this.gridDims[0] + (this.gridDims[0] - 1)) / this.gridDims[0];
               this.pageCount = (short)this.wrapIndex(this.pageCount, rows, this.gridDims[0], this.cellCount - 1, key);
               break;
            }

            if(this.failCount == 1) {
               // In either quantity dialog, the direction keys step selectedRow within the
               // maxQuantity range.
               this.selectedRow = (byte)GameUtils.stepIndex(this.selectedRow, this.maxQuantity, key, 5);
               break;
            }

            if(this.failCount == 2) {
               this.selectedRow = (byte)GameUtils.stepIndex(this.selectedRow, this.maxQuantity, key, 5);
            }
            break;
         case 5:
            // In the arena list, the cursor moves over every opponent row.
            this.pageCount = (byte)GameUtils.stepIndex(this.pageCount, this.configRows.length, key, 2);
            break;
         default:
            break;
         }

         this.view.clearInput();
         this.view.clearTouchAreas();
         break;
      case Canvas.KEY_NUM0:
         this.view.clearInput();
         this.view.clearTouchAreas();
         break;
      default:
         break;
      }

      // Selection 8 picks the layout that layoutRect uses for the list screens on the next paint.
      this.selection = 8;
      this.game.dirtyFlags |= 1;
   }

   /**
    * Returns column 2 of the inventory row whose index equals itemId, narrowed to byte. Category
    * 3, or an id with no such row, gives 0.
    */
   private byte getOwnedCount(int itemId, int category) {
      byte cost = 0;
      if(category != 3) {
         for(int row = 0; row < this.game.player.inventory.length; ++row) {
            if(row == itemId) {
               cost = (byte)this.game.player.inventory[row][2];
            }
         }
      }

      return cost;
   }

   /**
    * Builds a display name from the first '/' field of the definition matching the entry's
    * category. Equipment flagged in column 9 gets a prefix, and a refine level in column 8 adds
    * "+n" at the very front, so level 3 reads "+3" followed by the rest. Outside modes 2 to 4, or
    * for an out-of-range index, the initial empty name is returned.
    */
   private String getItemName(int index, int unused) {
      String[] name = new String[]{""};
      if((this.subMode == 2 || this.subMode == 3 || this.subMode == 4) && this.listItems != null && index < this.listItems.length) {
         if(this.listItems[index][1] == 2) {
            GameUtils.readField(this.view.materialDefs, this.listItems[index][0] - this.game.player.materialOffset, 0, 0, name, false);
            name[0] = GameUtils.split(name[0], '/')[0];
         } else if(this.listItems[index][1] == 1) {
            GameUtils.readField(this.view.itemDefs, this.listItems[index][0], 0, 0, name, false);
            name[0] = GameUtils.split(name[0], '/')[0];
         } else if(this.listItems[index][1] == 0) {
            GameUtils.readField(this.view.equipDefs, this.listItems[index][0], 0, 0, name, false);
            name[0] = GameUtils.split(name[0], '/')[0];
            if(this.listItems[index][9] > 0) {
               name[0] = "\u5353\u8d8a\u7684" + name[0];
            }

            if(this.listItems[index][8] > 0) {
               name[0] = "+" + this.listItems[index][8] + name[0];
            }
         }
      }

      return name[0];
   }

   // the faster side strikes first; a side more than twice as fast strikes twice
   private void runBattleRounds() {
      // Rounds repeat until one side reaches 0 HP. Ties in speed go to the pet. Pet speed 25
      // against monster 12 gives two pet strikes (25 > 24), while 24 gives one. Monster speed can
      // double partway through, which changes the order in later rounds.
      while(this.checkBattleOutcome() == 0) {
         if(this.petSpeed >= this.monsterSpeed) {
            this.petAttack();
            // checkBattleOutcome never returns a negative value, so "<= 0" here means the fight is
            // still going.
            if(this.checkBattleOutcome() <= 0) {
               if(this.petSpeed > this.monsterSpeed << 1) {
                  this.petAttack();
                  if(this.checkBattleOutcome() > 0) {
                     break;
                  }
               }

               this.monsterAttack();
               if(this.checkBattleOutcome() > 0) {
                  break;
               }
            }
         } else {
            this.monsterAttack();
            if(this.checkBattleOutcome() <= 0) {
               if(this.monsterSpeed > this.petSpeed << 1) {
                  this.monsterAttack();
                  if(this.checkBattleOutcome() > 0) {
                     break;
                  }
               }

               this.petAttack();
               if(this.checkBattleOutcome() > 0) {
                  break;
               }
            }
         }
      }

   }

   private void petAttack() {
      int skill = 0;

      // Enabled skill bits are tried in order, each with a 20% roll, and the first success wins.
      // With bits 0 and 1 set, skill 1 comes up 20% of the time, skill 2 16%, and a normal attack
      // 64%.
      for(int bit = 0; bit < 6; ++bit) {
         if((this.petSkillMask >> bit & 1) == 1 && MainCanvas.randomInt(100) < 20) {
            skill = bit + 1;
            break;
         }
      }

      int damage;
      String critText;
      switch(skill) {
      case 0:
         // Only the normal attack can miss. A monster dodge of 30 gives a 70% hit chance.
         if(MainCanvas.randomInt(100) < 100 - this.monsterDodgeChance) {
            damage = this.petAttack - this.monsterDefense;
            if(MainCanvas.randomInt(100) < this.petCritChance) {
               // A critical hit doubles the damage before the negative clamp. A defense above
               // attack therefore still deals 0.
               damage <<= 1;
               critText = "\u66b4\u51fb";
               // Console output only. The replay reads just the arenaLog entries.
               System.out.println("\u5ba0\u7269\u66b4\u51fb");
            } else {
               critText = "";
            }

            if(damage < 0) {
               damage = 0;
            }

            this.monsterHp -= damage;
            if(this.monsterHp < 0) {
               this.monsterHp = 0;
            }

            // Each action logs two lines that snapshot both HP values. paint uses those snapshots
            // for the bars.
            this.addMessage("\u5ba0\u7269\u653b\u51fb", this.petHp, this.monsterHp);
            this.addMessage("\u9020\u6210" + damage + "\u70b9" + critText + "\u4f24\u5bb3", this.petHp, this.monsterHp);
            System.out.println("\u602a\u8840=" + this.monsterHp);
         } else {
            this.addMessage("\u5ba0\u7269\u653b\u51fb\u672a\u547d\u4e2d", this.petHp, this.monsterHp);
            System.out.println("\u5ba0\u7269\u6ca1\u6253\u4e2d\u602a\u7269");
         }
         break;
      case 1:
         // Skills never miss and scale (attack - defense) by 12/10, 15/10, 20/10 and 12/10 with
         // integer truncation. A difference of 47 gives 56, 70, 94 and 56.
         damage = (this.petAttack - this.monsterDefense) * 12 / 10;
         System.out.println("\u5ba0\u7269\u91ca\u653e\u98ce\u6012");
         if(MainCanvas.randomInt(100) < this.petCritChance) {
            damage <<= 1;
            critText = "\u66b4\u51fb";
            System.out.println("\u5ba0\u7269\u66b4\u51fb");
         } else {
            critText = "";
         }

         if(damage < 0) {
            damage = 0;
         }

         this.monsterHp -= damage;
         if(this.monsterHp < 0) {
            this.monsterHp = 0;
         }

         this.addMessage("\u5ba0\u7269\u4f7f\u7528\u98ce\u6012", this.petHp, this.monsterHp);
         this.addMessage("\u9020\u6210" + damage + "\u70b9" + critText + "\u4f24\u5bb3", this.petHp, this.monsterHp);
         System.out.println("\u602a\u8840=" + this.monsterHp);
         break;
      case 2:
         damage = (this.petAttack - this.monsterDefense) * 15 / 10;
         System.out.println("\u5ba0\u7269\u91ca\u653e\u96f7\u66b4");
         if(MainCanvas.randomInt(100) < this.petCritChance) {
            damage <<= 1;
            critText = "\u66b4\u51fb";
            System.out.println("\u5ba0\u7269\u66b4\u51fb");
         } else {
            critText = "";
         }

         if(damage < 0) {
            damage = 0;
         }

         this.monsterHp -= damage;
         if(this.monsterHp < 0) {
            this.monsterHp = 0;
         }

         this.addMessage("\u5ba0\u7269\u4f7f\u7528\u96f7\u66b4", this.petHp, this.monsterHp);
         this.addMessage("\u9020\u6210" + damage + "\u70b9" + critText + "\u4f24\u5bb3", this.petHp, this.monsterHp);
         System.out.println("\u602a\u8840=" + this.monsterHp);
         break;
      case 3:
         damage = (this.petAttack - this.monsterDefense) * 20 / 10;
         System.out.println("\u5ba0\u7269\u91ca\u653e\u5185\u6838\u7206");
         if(MainCanvas.randomInt(100) < this.petCritChance) {
            damage <<= 1;
            critText = "\u66b4\u51fb";
            System.out.println("\u5ba0\u7269\u66b4\u51fb");
         } else {
            critText = "";
         }

         if(damage < 0) {
            damage = 0;
         }

         this.monsterHp -= damage;
         if(this.monsterHp < 0) {
            this.monsterHp = 0;
         }

         this.addMessage("\u5ba0\u7269\u4f7f\u7528\u5185\u6838\u7206", this.petHp, this.monsterHp);
         this.addMessage("\u9020\u6210" + damage + "\u70b9" + critText + "\u4f24\u5bb3", this.petHp, this.monsterHp);
         System.out.println("\u602a\u8840=" + this.monsterHp);
         break;
      case 4:
         damage = (this.petAttack - this.monsterDefense) * 12 / 10;
         System.out.println("\u5ba0\u7269\u91ca\u653e\u98ce\u7075\u98de\u5200");
         if(MainCanvas.randomInt(100) < this.petCritChance) {
            damage <<= 1;
            critText = "\u66b4\u51fb";
            System.out.println("\u5ba0\u7269\u66b4\u51fb");
         } else {
            critText = "";
         }

         if(damage < 0) {
            damage = 0;
         }

         this.monsterHp -= damage;
         if(this.monsterHp < 0) {
            this.monsterHp = 0;
         }

         this.addMessage("\u5ba0\u7269\u4f7f\u7528\u98ce\u7075\u98de\u5200", this.petHp, this.monsterHp);
         this.addMessage("\u9020\u6210" + damage + "\u70b9" + critText + "\u4f24\u5bb3", this.petHp, this.monsterHp);
         System.out.println("\u602a\u8840=" + this.monsterHp);
         break;
      default:
         break;
      }

   }

   private void monsterAttack() {
      int skill = 0;

      for(int bit = 0; bit < 4; ++bit) {
         // Bits 1 and 3 are skipped once their boost has fired. The remaining bits each get a 20%
         // roll in order.
         if((this.monsterSkillFlags >> bit & 1) == 1 && (bit != 1 || !this.monsterSpeedBoosted) && (bit != 3 || !this.monsterDodgeBoosted) && MainCanvas.randomInt(100) < 20) {
            skill = bit + 1;
            break;
         }
      }

      int damage;
      String critText;
      switch(skill) {
      case 0:
         // The pet dodges the normal attack with probability petDodgeBonus percent.
         if(MainCanvas.randomInt(100) < 100 - this.petDodgeBonus) {
            // Monster hits deal at least 20 before the crit doubling. Attack 50 against defense 60
            // deals 20, or 40 on a crit, which guarantees progress against a well-armoured pet.
            if((damage = this.monsterAttack - this.petDefense) < 20) {
               damage = 20;
            }

            if(MainCanvas.randomInt(100) < this.monsterCritChance) {
               damage <<= 1;
               critText = "\u66b4\u51fb";
            } else {
               critText = "";
            }

            this.petHp -= damage;
            if(this.petHp < 0) {
               this.petHp = 0;
            }

            this.addMessage("\u602a\u7269\u653b\u51fb", this.petHp, this.monsterHp);
            this.addMessage("\u9020\u6210" + damage + "\u70b9" + critText + "\u4f24\u5bb3", this.petHp, this.monsterHp);
            System.out.println("\u5ba0\u8840=" + this.petHp);
         } else {
            this.addMessage("\u602a\u7269\u653b\u51fb\u672a\u547d\u4e2d", this.petHp, this.monsterHp);
            System.out.println("\u602a\u7269\u6ca1\u6253\u4e2d\u5ba0\u7269");
         }
         break;
      case 1:
         // The heavy strike uses twice the attack minus defense, never misses, and has the same
         // floor of 20.
         if((damage = (this.monsterAttack << 1) - this.petDefense) < 20) {
            damage = 20;
         }

         System.out.println("\u602a\u7269\u53cc\u500d\u653b\u51fb");
         if(MainCanvas.randomInt(100) < this.monsterCritChance) {
            damage <<= 1;
            critText = "\u66b4\u51fb";
            System.out.println("\u602a\u7269\u66b4\u51fb");
         } else {
            critText = "";
         }

         this.petHp -= damage;
         if(this.petHp < 0) {
            this.petHp = 0;
         }

         this.addMessage("\u602a\u7269\u4f7f\u7528\u91cd\u51fb", this.petHp, this.monsterHp);
         this.addMessage("\u9020\u6210" + damage + "\u70b9" + critText + "\u4f24\u5bb3", this.petHp, this.monsterHp);
         System.out.println("\u5ba0\u8840=" + this.petHp);
         break;
      case 2:
         // Doubling takes effect from the next round, when runBattleRounds compares speeds again.
         this.monsterSpeed <<= 1;
         this.monsterSpeedBoosted = true;
         this.addMessage("\u602a\u7269\u4f7f\u7528\u52a0\u901f", this.petHp, this.monsterHp);
         this.addMessage("\u901f\u5ea6\u5927\u5e45\u63d0\u5347", this.petHp, this.monsterHp);
         System.out.println("\u52a0\u901f");
         break;
      case 3:
         // Heals a tenth of max HP, truncated and capped at max. With 155 max HP, that is 15.
         this.monsterHp += this.monsterMaxHp / 10;
         if(this.monsterHp > this.monsterMaxHp) {
            this.monsterHp = this.monsterMaxHp;
         }

         this.addMessage("\u602a\u7269\u4f7f\u7528\u6cbb\u7597", this.petHp, this.monsterHp);
         this.addMessage("\u6062\u590d10%\u4f53\u529b", this.petHp, this.monsterHp);
         System.out.println("\u52a0\u8840\uff0c\u602a\u8840=" + this.monsterHp);
         break;
      case 4:
         // The +10 directly lowers the hit chance of the pet's normal attacks.
         this.monsterDodgeChance += 10;
         this.monsterDodgeBoosted = true;
         this.addMessage("\u602a\u7269\u4f7f\u7528\u7075\u5de7", this.petHp, this.monsterHp);
         this.addMessage("\u95ea\u907f\u503c\u63d0\u5347", this.petHp, this.monsterHp);
         System.out.println("\u52a0\u95ea\u907f");
         break;
      default:
         break;
      }

   }

   // 1 = pet defeated, 2 = monster defeated, 0 = battle continues
   private int checkBattleOutcome() {
      return this.petHp <= 0?1:(this.monsterHp <= 0?2:0);
   }

   /**
    * Grants the reward named by fields 9 (type) and 10 (id) of the chosen opponent's config row,
    * then shows a success dialog listing what was granted.
    */
   private void awardBattleReward() {
      Vector rewards = new Vector();
      String[] name = new String[]{""};
      int rewardType = Integer.parseInt(GameUtils.split(this.configRows[this.pageCount], '|')[9]);
      int rewardId = Integer.parseInt(GameUtils.split(this.configRows[this.pageCount], '|')[10]);
      // The material and item rewards use this random count, one more than game.randomInt(3).
      int count = this.game.randomInt(3) + 1;
      switch(rewardType) {
      case 1:
         // Type 1 grants one piece of equipment with the given id.
         this.game.player.grantReward(rewardId, 0, 1, false);
         GameUtils.readField(this.game.canvas.equipDefs, rewardId, 0, 0, name, false);
         name[0] = GameUtils.split(name[0], '/')[0];
         rewards.addElement("" + name[0] + " X" + 1);
         break;
      case 2: {
         Vector candidates = new Vector();

         // Type 2 picks a random material whose field 4 shares rewardId's tens part. A rewardId
         // ending in 0 accepts any ones digit, otherwise the ones digit must match as well, so 30
         // accepts codes 30 to 39 while 32 accepts only 32.
         for(int entry = 0; entry <= this.view.materialDefs.size() / 2 - 2; ++entry) {
            int code;
            if((code = GameUtils.readField(this.view.materialDefs, entry, 4, 0, null, false)) / 10 == rewardId / 10) {
               if(rewardId % 10 == 0) {
                  candidates.addElement(entry + "");
               } else if(code % 10 == rewardId % 10) {
                  candidates.addElement(entry + "");
               }
            }
         }

         // When no material matches, nothing is granted and the plain success dialog follows.
         if(candidates.size() > 0) {
            byte skillId = (byte)Integer.parseInt(candidates.elementAt((byte)this.game.randomInt(candidates.size())).toString());
            this.game.player.grantReward(skillId, 5, count, false);
            GameUtils.readField(this.game.canvas.materialDefs, skillId, 0, 0, name, false);
            name[0] = GameUtils.split(name[0], '/')[0];
            rewards.addElement("" + name[0] + " X" + count);
         }
         break;
      }
      case 3:
         // Type 3 grants the random count of the item with the given id.
         this.game.player.grantReward(rewardId, 6, count, false);
         GameUtils.readField(this.game.canvas.itemDefs, rewardId, 0, 0, name, false);
         name[0] = GameUtils.split(name[0], '/')[0];
         rewards.addElement("" + name[0] + " X" + count);
         break;
      case 4: {
         // gold reward varies by -20% to +20%
         int variance = this.game.randomInt(41) - 20;
         // rewardId is the base gold amount. With 500 and a variance of -20 the grant is 400, and
         // with +15 it is 575. Integer division truncates toward zero, so small bases can lose the
         // variance entirely.
         this.game.player.grantReward(rewardId + rewardId * variance / 100, 4, 0, false);
         rewards.addElement("\u91d1\u94b1" + (rewardId + rewardId * variance / 100));
         break;
      }
      default:
         break;
      }

      // Up to three reward texts are joined with commas. Each reward type adds at most one entry.
      if(rewards.size() > 0) {
         String second = "";
         String third = "";
         String first = rewards.elementAt(0).toString();
         if(rewards.size() > 1) {
            second = "," + rewards.elementAt(1).toString();
         }

         if(rewards.size() > 2) {
            third = "," + rewards.elementAt(2).toString();
         }

         DialogMenu.getInstance(this.game).show("\u6311\u6218\u6210\u529f\uff0c\u83b7\u5f97" + first + second + third, null, 2);
         return;
      }

      // An unknown reward type, or a material reward with no candidates, ends with the plain
      // success text.
      DialogMenu.getInstance(this.game).show("\u6311\u6218\u6210\u529f", null, 2);
   }
}
