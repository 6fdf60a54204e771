/*
 * Runs a two-slot save/load screen and persists game data to device record stores. The global
 * store (storeName) holds sound, music, language, both slot names, settings arrays, and a per-slot
 * summary of level and scene. Each slot's store (storeName plus 1 or 2) holds a full game
 * snapshot. handleInput turns keys and touches into save or load actions, calls saveSlot or
 * loadSlot, and then saveGlobal so the slot list stays in step. paint draws the list from the
 * static names array and game.levels / game.slotSceneIds. Each writer and its reader must keep the
 * same field order.
 */
package app.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveSlotMenu
{

  /**
   * Puts both slots back to the empty marker messages[81], the value that paint and handleInput
   * compare against to decide whether a slot holds a save.
   */
  public final void clearNames()
  {
    names[0] = game.messages[81];
    names[1] = game.messages[81];
  }

  /**
   * Reads the global store field by field, in exactly the order saveGlobal writes it. Every
   * non-empty record is parsed in turn, so if several exist the last one's values win. A parse
   * error stops that record part way, and fields read before the error keep their new values. A
   * store that cannot be opened leaves everything as it was.
   */
  public final void loadGlobal()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      // Record IDs start at 1 and getNextRecordID is one past the last ID ever issued, so deleted
      // IDs are skipped by the size check.
      for(int i = 1; i < store.getNextRecordID(); i++)
      {
        byte data[];
        if(store.getRecordSize(i) > 0 && (data = store.getRecord(i)) != null)
        {
          ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
          DataInputStream dis = new DataInputStream(bais);
          try
          {
            canvas.soundOn = dis.readBoolean();
            canvas.musicOn = dis.readBoolean();
            canvas.language = dis.readByte();
            names[0] = dis.readUTF();
            names[1] = dis.readUTF();
            byte settingsLength = dis.readByte();
            // flags, gameFlags and settings all end up referring to one shared array, so a write
            // through any of them is seen by the others.
            canvas.flags = canvas.gameFlags = canvas.settings = new byte[settingsLength];
            dis.read(canvas.settings);
            byte extraLength = dis.readByte();
            canvas.extraSettings = new byte[extraLength];
            dis.read(canvas.extraSettings);
            game.achievementPoints = dis.readShort();
            // The trailing 2 must match the type argument saveGlobal passes to
            // MainCanvas.writeArray for levels.
            game.levels = (short[])MainCanvas.readArray(dis, 0, 2);
            byte rankCount = dis.readByte();
            game.slotSceneIds = new byte[rankCount];
            dis.read(game.slotSceneIds);
            byte flagCount = dis.readByte();
            game.autoPotionPercents = new byte[flagCount];
            dis.read(game.autoPotionPercents);
            MainCanvas.enabled = dis.readBoolean();
            canvas.reviveCount = dis.readByte();
          }
          catch(Exception e) { }
          dis.close();
        }
      }
      store.closeRecordStore();
      return;
    }
    catch(Exception e)
    {
      return;
    }
  }

  /**
   * The switch runs two flows depending on isSelect: with it set, the selected slot is saved;
   * otherwise it is loaded. result is set for the caller to read through getResult: 0 after the
   * right soft key, 2 after a save attempt, and 1 or 2 after a load attempt. If a confirmation is
   * declined, control reaches the break, result and the selection stay as they were, and the menu
   * stays open.
   */
  final void handleInput(boolean isSelect, int keyCode, int touchPos)
  {
    if(touchPos != 0)
    {
      // touchPos packs x in the high 16 bits and y in the low 16. For example, (60 << 16) | 120
      // gives tx 60 and ty 120.
      int tx = touchPos >> 16;
      int ty = touchPos & 0xFFFF;
      // The soft-key corners map to -6 and -7, and the two fixed slot rectangles map to the 2 and
      // 8 keys. hitTest then turns a touch into the same key code a keypad press would give, so
      // the switch handles both.
      canvas.setTouchArea(0, 0, MainCanvas.screenHeight - 34, 50, 34, -6);
      canvas.setTouchArea(1, MainCanvas.screenWidth - 50, MainCanvas.screenHeight - 34, 50, 34, -7);
      canvas.setTouchArea(2, 50, 110, slotWidth, slotHeight, Canvas.KEY_NUM2);
      canvas.setTouchArea(3, 50, 160, slotWidth, slotHeight, Canvas.KEY_NUM8);
      keyCode = canvas.hitTest(tx, ty);
    }
    canvas.clearTouchAreas();
    canvas.clearInput();
    switch(keyCode)
    {
        case Canvas.KEY_NUM5:
        case -5: // OK
        case -6: // left soft key
        {
          boolean confirmed = false;
          if(isSelect)
          {
            // A slot that already holds a save needs confirmation before it is overwritten. An
            // empty slot is saved at once. saving is raised first so paint can show the
            // in-progress text while the dialog is up.
            if(!names[selectedSlot].equals(game.messages[81])) {
              saving = true;
              confirmed = DialogMenu.getInstance(game).confirm(canvas.getText(4, 6), 3);
              if(!confirmed) saving = false;
            } else {
              saving = true;
              confirmed = true;
            }
            if(confirmed)
            {
              // Slot numbers on disk are 1-based, while selectedSlot is 0 or 1.
              if(!saveSlot(selectedSlot + 1))
              {
                saving = false;
                DialogMenu.getInstance(game).showMenu(canvas.getText(4, 5), null, 3);
              }
              else
              {
                saving = false;
                // On success the slot's display name is set and saveGlobal runs, because saveSlot
                // only updates levels and slotSceneIds in memory. Without saveGlobal, the slot
                // list would show the old summary after a restart.
                names[selectedSlot] = game.messages[82 + selectedSlot];
                saveGlobal();
                String text = MainCanvas.pickString(canvas.texts[4], 4);
                DialogMenu.getInstance(game).showMenu(text, null, 3);
              }
              canvas.clearTouchAreas();
              canvas.clearInput();
              canvas.redraw = true;
              // Every exit that closes the menu forces a full redraw through redraw and dirtyFlags
              // = 127, and resets the selection to the first slot.
              game.dirtyFlags = 127;
              selectedSlot = 0;
              result = 2;
              return;
            }
          }
          else
          {
            if(!names[selectedSlot].equals(game.messages[81]))
            {
              confirmed = DialogMenu.getInstance(game).confirm(canvas.getText(4, 8), 3);
              if(confirmed)
              {
                // paused is held while loading and cleared afterwards, on success or failure.
                canvas.paused = true;
                if(!loadSlot(selectedSlot + 1))
                {
                  result = 2;
                  // A failed load only reports an error and returns to the list (result 2) when
                  // canvas.progress is 100. Otherwise it stops the game and reports result 1, as a
                  // successful load does.
                  if(canvas.progress == 100)
                    DialogMenu.getInstance(game).showMenu(MainCanvas.pickString(canvas.texts[4], 2), null, 3);
                  else
                  {
                    game.stopped = true;
                    result = 1;
                  }
                }
                else {
                  result = 1;
                }
                canvas.paused = false;
                canvas.clearTouchAreas();
                canvas.clearInput();
                canvas.redraw = true;
                game.dirtyFlags = 127;
                selectedSlot = 0;
                return;
              }
            }
            else
            {
              // Loading an empty slot shows a message and returns without resetting the selection
              // or result.
              DialogMenu.getInstance(game).showMenu(MainCanvas.pickString(canvas.texts[4], 10), null, 3);
              return;
            }
          }
          break;
        }
        case -7: // right soft key
        {
          selectedSlot = 0;
          canvas.clearTouchAreas();
          canvas.clearInput();
          canvas.redraw = true;
          game.dirtyFlags = 127;
          result = 0;
          return;
        }
        case -1: // up
        case -2: // down
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM8:
        {
          // Up, down, 2 and 8 all go through MainCanvas.stepIndex over the two slots. The touch
          // rectangles reuse the 2 and 8 codes, so touching a slot steps the selection rather than
          // picking that slot directly.
          selectedSlot = MainCanvas.stepIndex(selectedSlot, 2, keyCode, 2);
          canvas.clearTouchAreas();
          canvas.clearInput();
          break;
        }
      default:
        break;
    }
  }

  /**
   * Lets the owner learn how the menu closed. The value is 0 unless handleInput has set it.
   */
  final byte getResult()
  {
    return result;
  }

  /**
   * Both slots are drawn centred, one slotHeight apart. The selected slot gets an extra panel
   * inset by 3 pixels on each side, and its text uses the highlight colour while the other slot's
   * text uses the plain colour.
   */
  protected final void paint(Graphics g)
  {
    short width = MainCanvas.screenWidth;
    short height = MainCanvas.screenHeight;
    g.setColor(2296324);
    g.fillRect(0, 0, width, height);
    short slot0X = (short)((MainCanvas.screenWidth - slotWidth) / 2);
    // With slotHeight 50 on a 320-high screen, slot 0 spans y 110 to 160 and slot 1 spans y 160 to
    // 210.
    short slot0Y = (short)(MainCanvas.screenHeight / 2 - slotHeight);
    short slot1X = (short)((MainCanvas.screenWidth - slotWidth) / 2);
    short slot1Y = (short)(MainCanvas.screenHeight / 2);
    short word4 = (short)(1);
    short word5 = (short)(5);
    short word6 = (short)(16);
    short word7 = (short)(16);
    if(selectedSlot == 0)
    {
      canvas.drawPanel(g, slot0X, slot0Y, slotWidth, slotHeight, 1248525, word6, word7, word4, word5, 0, false);
      canvas.drawPanel(g, slot1X, slot1Y, slotWidth, slotHeight, 1248525, word6, word7, word4, word5, 0, false);
      canvas.drawPanel(g, slot0X + 3, slot0Y + 3, slotWidth - 6, slotHeight - 6, 1248525, word6, word7, word4, word5, -1, false);
    }
    else
    {
      canvas.drawPanel(g, slot0X, slot0Y, slotWidth, slotHeight, 1248525, word6, word7, word4, word5, 0, false);
      canvas.drawPanel(g, slot1X, slot1Y, slotWidth, slotHeight, 1248525, word6, word7, word4, word5, 0, false);
      canvas.drawPanel(g, slot1X + 3, slot1Y + 3, slotWidth - 6, slotHeight - 6, 1248525, word6, word7, word4, word5, -1, false);
    }
    if(!names[0].equals(game.messages[81]))
    {
      String levelText = (new StringBuffer()).append("").append(game.levels[0]).toString();
      String rankText = MainCanvas.pickString(canvas.texts[7], game.slotSceneIds[0]);
      // Splits the spare height into three equal gaps around two text lines. With slotHeight 50
      // and a 14-pixel font, gap is (50 - 28) / 3 = 7, so the lines start at slot y + 7 and slot y
      // + 28.
      int gap = (slotHeight - (MainCanvas.font.getHeight() << 1)) / 3;
      if(selectedSlot == 0)
      {
        g.setColor(16776960);
        g.drawString((new StringBuffer()).append("\u7b49\u7ea7").append(levelText).toString(), (slot0X + slotWidth / 2) - MainCanvas.font.stringWidth((new StringBuffer()).append("\u7b49\u7ea7").append(levelText).toString()) / 2, slot0Y + gap, 0);
        g.drawString(rankText, (slot0X + slotWidth / 2) - MainCanvas.font.stringWidth(rankText) / 2, (slot0Y + gap * 2) + MainCanvas.font.getHeight(), 0);
      }
      else
      {
        g.setColor(16777215);
        g.drawString((new StringBuffer()).append("\u7b49\u7ea7").append(levelText).toString(), (slot0X + slotWidth / 2) - MainCanvas.font.stringWidth((new StringBuffer()).append("\u7b49\u7ea7").append(levelText).toString()) / 2, slot0Y + gap, 0);
        g.drawString(rankText, (slot0X + slotWidth / 2) - MainCanvas.font.stringWidth(rankText) / 2, (slot0Y + gap * 2) + MainCanvas.font.getHeight(), 0);
      }
    }
    else
    {
      if(selectedSlot == 0)
      {
        g.setColor(16776960);
        // The 25 is half the constructor's slotHeight of 50, so this vertically centres a single
        // line in the slot.
        g.drawString(game.messages[81], (slot0X + slotWidth / 2) - MainCanvas.font.stringWidth(game.messages[81]) / 2, slot0Y + 25 - MainCanvas.font.getHeight() / 2, 0);
      }
      else
      {
        g.setColor(16777215);
        g.drawString(game.messages[81], (slot0X + slotWidth / 2) - MainCanvas.font.stringWidth(game.messages[81]) / 2, slot0Y + 25 - MainCanvas.font.getHeight() / 2, 0);
      }
    }
    if(!names[1].equals(game.messages[81]))
    {
      String levelText = (new StringBuffer()).append("").append(game.levels[1]).toString();
      String rankText = MainCanvas.pickString(canvas.texts[7], game.slotSceneIds[1]);
      int gap = (slotHeight - (MainCanvas.font.getHeight() << 1)) / 3;
      if(selectedSlot == 0)
      {
        g.setColor(16777215);
        g.drawString((new StringBuffer()).append("\u7b49\u7ea7").append(levelText).toString(), (slot1X + slotWidth / 2) - MainCanvas.font.stringWidth((new StringBuffer()).append("\u7b49\u7ea7").append(levelText).toString()) / 2, slot1Y + gap, 0);
        g.drawString(rankText, (slot1X + slotWidth / 2) - MainCanvas.font.stringWidth(rankText) / 2, (slot1Y + gap * 2) + MainCanvas.font.getHeight(), 0);
      }
      else
      {
        g.setColor(16776960);
        g.drawString((new StringBuffer()).append("\u7b49\u7ea7").append(levelText).toString(), (slot1X + slotWidth / 2) - MainCanvas.font.stringWidth((new StringBuffer()).append("\u7b49\u7ea7").append(levelText).toString()) / 2, slot1Y + gap, 0);
        g.drawString(rankText, (slot1X + slotWidth / 2) - MainCanvas.font.stringWidth(rankText) / 2, (slot1Y + gap * 2) + MainCanvas.font.getHeight(), 0);
      }
    }
    else
    {
      if(selectedSlot == 0)
      {
        g.setColor(16777215);
        g.drawString(game.messages[81], (slot1X + slotWidth / 2) - MainCanvas.font.stringWidth(game.messages[81]) / 2, (slot1Y + 25) - MainCanvas.font.getHeight() / 2, 0);
      }
      else
      {
        g.setColor(16776960);
        g.drawString(game.messages[81], (slot1X + slotWidth / 2) - MainCanvas.font.stringWidth(game.messages[81]) / 2, (slot1Y + 25) - MainCanvas.font.getHeight() / 2, 0);
      }
    }
    // The bottom hint is hidden while DialogMenu.lines is set, so it never overlaps an open
    // dialog. While saving is true, it switches to the in-progress text.
    if(DialogMenu.lines == null)
    {
      g.setColor(16777215);
      if(!saving)
        g.drawString(game.messages[82 + selectedSlot], width / 2 - MainCanvas.font.stringWidth(game.messages[82 + selectedSlot]) / 2, MainCanvas.screenHeight - MainCanvas.screenHeight / 4, 0);
      else
        g.drawString("\u4FDD\u5B58\u4E2D...", width / 2 - MainCanvas.font.stringWidth("\u4FDD\u5B58\u4E2D...") / 2, MainCanvas.screenHeight - MainCanvas.screenHeight / 4, 0);
    }
    InventoryMenu.drawTwoSidedText(g, "\u786E\u5B9A", "\u8FD4\u56DE", 5, MainCanvas.screenHeight, 16777215);
  }

  /**
   * Slot boxes are fixed at 140 by 50. names is static, so it is left untouched here and keeps
   * whatever loadGlobal or clearNames last put there.
   */
  public SaveSlotMenu(GameWorld world)
  {
    saving = false;
    result = 0;
    slotWidth = 140;
    slotHeight = 50;
    game = world;
    canvas = world.canvas;
    mode = (byte)0;
    selectedSlot = 0;
  }

  /**
   * Reports true when at least one of the two slot stores exists, whether or not it holds a
   * readable record.
   */
  public final boolean hasSaves()
  {
    boolean found = false;
    // slot stores are named storeName followed by the slot number
    for(int i = 0; i < 2; i++)
      if(storeExists((new StringBuffer()).append(storeName).append(i + 1).toString()))
        found = true;

    return found;
  }

  /**
   * openRecordStore with create set to false throws when the store is missing, and that is turned
   * into false. A close failure after a successful open still counts as the store existing.
   */
  private static boolean storeExists(String name)
  {
    RecordStore store;
    try
    {
      store = RecordStore.openRecordStore(name, false);
    }
    catch(Exception e)
    {
      return false;
    }
    try
    {
      if(store != null)
        store.closeRecordStore();
    }
    catch(Exception e) { }
    return true;
  }

  /**
   * Builds the whole record in memory first, so the old store is only deleted after every field
   * has been written without error. The inner catch lets the first save go ahead when no store
   * exists yet. The result is a store holding exactly one record, which loadGlobal reads back.
   * Returns false on any other exception.
   */
  final boolean saveGlobal()
  {
    boolean saved = false;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try
    {
      try
      {
        dos.writeBoolean(canvas.soundOn);
        dos.writeBoolean(canvas.musicOn);
        dos.writeByte(canvas.language);
        dos.writeUTF(names[0]);
        dos.writeUTF(names[1]);
        // Lengths are written as one byte and read back with the signed readByte, so each of these
        // arrays must stay at 127 entries or fewer to reload.
        dos.writeByte(canvas.settings.length);
        dos.write(canvas.settings);
        dos.writeByte(canvas.extraSettings.length);
        dos.write(canvas.extraSettings);
        dos.writeShort(game.achievementPoints);
        MainCanvas.writeArray(dos, game.levels, 2);
        dos.writeByte(game.slotSceneIds.length);
        dos.write(game.slotSceneIds);
        dos.writeByte(game.autoPotionPercents.length);
        dos.write(game.autoPotionPercents);
        dos.writeBoolean(MainCanvas.enabled);
        dos.writeByte(canvas.reviveCount);
        RecordStore.deleteRecordStore(storeName);
      }
      catch(RecordStoreNotFoundException e) { }
      dos.close();
      byte data[] = baos.toByteArray();
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      try
      {
        store.addRecord(data, 0, data.length);
      }
      finally
      {
        store.closeRecordStore();
      }
      saved = true;
    }
    catch(Exception e) { }
    return saved;
  }

  /**
   * Takes a 1-based slot and writes the full game snapshot to storeName plus that number,
   * replacing the store's contents with one record. The field order here is the contract loadSlot
   * reads. Adding, removing or reordering a field means changing both methods the same way.
   */
  final boolean saveSlot(int slot)
  {
    boolean saved = false;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try
    {
      try
      {
        MainCanvas.writeArray(dos, game.counters, 1);
        // Each scene state is written with a one-byte length, and 0 stands for null. An empty
        // array is also written as 0, so it reloads as null.
        for(int k = 0; k < game.sceneStates.length; k++)
          if(game.sceneStates[k] == null)
          {
            dos.writeByte(0);
          } else {
            dos.writeByte(game.sceneStates[k].length);
            dos.write(game.sceneStates[k]);
          }

        // Only the row count is written, with no per-row length. loadSlot assumes each quest row
        // is 6 bytes.
        dos.writeByte(game.questStates.length);
        for(int i = 0; i < game.questStates.length; i++)
          dos.write(game.questStates[i]);

        game.player.writeState(dos);
        dos.writeBoolean(game.player.hasSaved);
        dos.writeBoolean(game.player.hasLoaded);
        dos.writeShort(game.objects.size());
        for(int i = 0; i < game.objects.size(); i++)
          ((Unit)game.objects.elementAt(i)).writeState(dos);

        dos.writeShort(game.triggers.size());
        for(int i = 0; i < game.triggers.size(); i++)
          ((Unit)game.triggers.elementAt(i)).writeState(dos);

        // Written without a length because loadSlot reads exactly 6 bytes back.
        dos.write(game.player.slotIndices);
        dos.writeByte(game.player.equipSlots.length);
        for(int i = 0; i < game.player.equipSlots.length; i++)
          MainCanvas.writeArray(dos, game.player.equipSlots[i], 2);

        dos.writeShort(game.player.equipBag.size());
        for(int i = 0; i < game.player.equipBag.size(); i++)
          MainCanvas.writeArray(dos, game.player.equipBag.elementAt(i), 2);

        dos.writeShort(game.player.inventory.length);
        for(int i = 0; i < game.player.inventory.length; i++)
          MainCanvas.writeArray(dos, game.player.inventory[i], 2);

        dos.writeShort(game.player.gridState.length);
        for(int i = 0; i < game.player.gridState.length; i++)
          MainCanvas.writeArray(dos, game.player.gridState[i], 2);

        dos.writeShort(game.player.materialOffset);
        dos.writeShort(game.player.targetCol);
        MainCanvas.writeArray(dos, game.player.timerProgress, 1);
        dos.writeShort(game.player.maxWave);
        dos.writeShort(game.player.attributePoints);
        MainCanvas.writeArray(dos, game.player.spentAttributePoints, 2);
        dos.writeShort(game.player.bonusCount);
        MainCanvas.writeArray(dos, game.player.comboSlots, 2);
        dos.writeByte(game.visitedScenes.length);
        dos.write(game.visitedScenes);
        dos.writeByte(game.specialItemsObtained.length);
        dos.write(game.specialItemsObtained);
        dos.writeByte(game.achievementDone.length);
        dos.write(game.achievementDone);
        dos.writeShort(game.killCount);
        dos.writeShort(game.goldSpent);
        dos.writeShort(game.boxesBought);
        dos.writeShort(game.coins);
        dos.writeShort(game.redPotionUses);
        dos.writeShort(game.bluePotionUses);
        dos.writeInt(game.scriptRunner.mapId);
        dos.writeShort(game.player.bagCapacity);
        dos.writeByte(game.player.bagSlotsUsed);
        dos.writeInt(BattleScreen.totalGold);
        dos.writeInt(game.player.soulPoints);
        dos.writeByte(game.player.stageIndex);
        dos.writeByte(game.sceneId);
        dos.writeByte(game.player.itemRules.length);
        for(int i = 0; i < game.player.itemRules.length; i++)
          dos.write(game.player.itemRules[i]);

        dos.writeByte(game.player.selectedTab);
        // The track is stored plus one, so a value of -1 is saved as 0. loadSlot takes the one
        // back off when it starts playback.
        dos.writeByte(canvas.musicTrack + 1);
        dos.writeByte(canvas.musicMode);
        dos.writeByte(canvas.mapData.length);
        dos.write(canvas.mapData);
        // Reads the counter's current value through accessCounter. loadSlot writes the value back
        // through the same call with the last argument set to true.
        dos.writeInt(game.accessCounter(0, 0, false));
        dos.writeByte(canvas.menuState);
        dos.writeBoolean(SkillManager.flyMode);
        dos.writeShort(game.player.levelUpCount);
        dos.writeByte(game.scriptVars.length);
        dos.write(game.scriptVars);
        dos.writeInt(game.scriptTimer);
        dos.writeBoolean(game.scriptTimerShown);
        dos.writeInt(game.minimapMode);
        dos.writeInt(game.mapScale);
        dos.writeInt(game.mapZoom);
        // summary shown in the slot list
        game.levels[slot - 1] = game.player.stats[25];
        // These summaries only change in memory here. They reach disk when saveGlobal runs
        // afterwards.
        game.slotSceneIds[slot - 1] = game.sceneId;
        RecordStore.deleteRecordStore((new StringBuffer()).append(storeName).append(slot).toString());
      }
      catch(RecordStoreNotFoundException e) { }
      dos.close();
      byte data[] = baos.toByteArray();
      RecordStore store = RecordStore.openRecordStore((new StringBuffer()).append(storeName).append(slot).toString(), true);
      try
      {
        store.addRecord(data, 0, data.length);
      }
      finally
      {
        store.closeRecordStore();
      }
      saved = true;
    }
    catch(Exception e) { }
    return saved;
  }

  /**
   * Rebuilds the world from slot's store in the same order saveSlot wrote it, and returns true
   * only when the whole record was read. Because the store is opened with create set to true, a
   * missing slot yields an empty store, no record, and false. Only the first non-empty record is
   * parsed. Any exception after the scene was entered leaves the world partly restored, and loaded
   * stays false.
   */
  private boolean loadSlot(int slot)
  {
    game.initSubsystems();
    // 单位按序号读入：先清掉上一场景留下的单位
    game.objects.removeAllElements();
    game.triggers.removeAllElements();
    boolean loaded = false;
    try
    {
      // pendingReload is set before the store is opened and is not cleared here, on success or
      // failure.
      game.pendingReload = true;
      RecordStore store = RecordStore.openRecordStore((new StringBuffer()).append(storeName).append(slot).toString(), true);
      for(int k = 1; k < store.getNextRecordID(); k++)
        if(store.getRecordSize(k) > 0)
        {
          byte data[] = store.getRecord(k);
          if(data != null)
          {
            ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
            DataInputStream dis = new DataInputStream(bais);
            try
            {
              game.counters = (int[])MainCanvas.readArray(dis, 0, 1);
              for(int i = 0; i < game.sceneStates.length; i++)
              {
                byte stateLength;
                if((stateLength = dis.readByte()) == 0)
                {
                  game.sceneStates[i] = null;
                } else {
                  game.sceneStates[i] = new byte[stateLength];
                  dis.read(game.sceneStates[i]);
                }
              }

              // This branch reads nothing from the stream, so it can sit between scene states and
              // quest states without moving the read position.
              if(canvas.settings[6] == 1)
              {
                canvas.soundOn = true;
                game.accessSceneState(Integer.parseInt(GameWorld.levelArgs[0]), Integer.parseInt(GameWorld.levelArgs[1]), Integer.parseInt(GameWorld.levelArgs[2]), true);
              }
              byte length = dis.readByte();
              game.questStates = new byte[length][6];
              for(int i = 0; i < length; i++)
                dis.read(game.questStates[i]);

              game.stopped = false;
              game.player = new BattleScreen(game);
              game.player.readState(dis);
              game.player.hasSaved = dis.readBoolean();
              game.player.hasLoaded = dis.readBoolean();
              // The rest of the record is only read when entering the saved scene succeeds. Units
              // must be created after that call, because the scene entry runs before the saved
              // objects and triggers are added.
              if(game.enterScene(game.accessCounter(2, 0, false), -1, -1, 0, true))
              {
                short count = dis.readShort();
                int j;
                for(j = 0; j < count; j++)
                {
                  game.objects.addElement(new Unit(game));
                  ((Unit)game.objects.elementAt(j)).readState(dis);
                  // A negative spriteIndex means the unit has no sprite, so its animations are not
                  // linked.
                  if(((Unit)game.objects.elementAt(j)).spriteIndex >= 0)
                    ((Unit)game.objects.elementAt(j)).animations = canvas.sprites[((Unit)game.objects.elementAt(j)).spriteIndex];
                }

                count = dis.readShort();
                for(j = 0; j < count; j++)
                {
                  game.triggers.addElement(new Unit(game));
                  ((Unit)game.triggers.elementAt(j)).readState(dis);
                  if(((Unit)game.triggers.elementAt(j)).spriteIndex >= 0)
                    ((Unit)game.triggers.elementAt(j)).animations = canvas.sprites[((Unit)game.triggers.elementAt(j)).spriteIndex];
                }

                game.player.slotIndices = new byte[6];
                dis.read(game.player.slotIndices);
                length = dis.readByte();
                game.player.equipSlots = new short[length][11];
                for(int i = 0; i < game.player.equipSlots.length; i++)
                  game.player.equipSlots[i] = (short[])MainCanvas.readArray(dis, 0, 2);

                // Equipment ids are 1-based, with 0 meaning nothing is equipped. The definition
                // row is therefore id - 1.
                if(game.player.equipSlots[0][0] != 0)
                  canvas.setAppearance(0, MainCanvas.readField(game.canvas.equipDefs, game.player.equipSlots[0][0] - 1, 15, 0, null, false));
                if(game.player.equipSlots[1][0] != 0)
                  canvas.setAppearance(1, MainCanvas.readField(game.canvas.equipDefs, game.player.equipSlots[1][0] - 1, 15, 0, null, false));
                count = dis.readShort();
                game.player.equipBag = new Vector(count);
                for(int i = 0; i < count; i++)
                {
                  short entry[] = (short[])MainCanvas.readArray(dis, 0, 2);
                  game.player.equipBag.addElement(entry);
                }

                count = dis.readShort();
                game.player.inventory = new short[count][5];
                for(int i = 0; i < game.player.inventory.length; i++)
                  game.player.inventory[i] = (short[])MainCanvas.readArray(dis, 0, 2);

                count = dis.readShort();
                game.player.gridState = new short[count][5];
                for(int i = 0; i < game.player.gridState.length; i++)
                  game.player.gridState[i] = (short[])MainCanvas.readArray(dis, 0, 2);

                game.player.materialOffset = dis.readShort();
                game.player.targetCol = dis.readShort();
                game.player.timerProgress = (int[])MainCanvas.readArray(dis, 0, 1);
                game.player.maxWave = dis.readShort();
                game.player.attributePoints = dis.readShort();
                game.player.spentAttributePoints = (short[])MainCanvas.readArray(dis, 0, 2);
                game.player.bonusCount = dis.readShort();
                game.player.comboSlots = (short[])MainCanvas.readArray(dis, 0, 2);
                length = dis.readByte();
                game.visitedScenes = new byte[length];
                dis.read(game.visitedScenes);
                length = dis.readByte();
                game.specialItemsObtained = new byte[length];
                dis.read(game.specialItemsObtained);
                length = dis.readByte();
                game.achievementDone = new byte[length];
                dis.read(game.achievementDone);
                game.killCount = dis.readShort();
                game.goldSpent = dis.readShort();
                game.boxesBought = dis.readShort();
                game.coins = dis.readShort();
                game.redPotionUses = dis.readShort();
                game.bluePotionUses = dis.readShort();
                if(canvas.settings[7] == 1)
                  game.unlockAchievement(5, true);
                game.scriptRunner.mapId = dis.readInt();
                game.player.bagCapacity = dis.readShort();
                game.player.bagSlotsUsed = dis.readByte();
                BattleScreen.totalGold = dis.readInt();
                game.player.soulPoints = dis.readInt();
                game.player.stageIndex = dis.readByte();
                game.sceneId = dis.readByte();
                length = dis.readByte();
                game.player.itemRules = new byte[length][4];
                for(int i = 0; i < game.player.itemRules.length; i++)
                  dis.read(game.player.itemRules[i]);

                game.player.selectedTab = dis.readByte();
                canvas.musicTrack = dis.readByte();
                canvas.musicMode = dis.readByte();
                canvas.playMusic(canvas.musicTrack - 1, canvas.musicMode);
                length = dis.readByte();
                canvas.mapData = new byte[length];
                dis.read(canvas.mapData);
                // The counter value is read here but applied only after the camera and draw list
                // are rebuilt. That keeps the stream position in step while the state change
                // happens last.
                int gameState = dis.readInt();
                short screenPos[] = new short[2];
                // Centres the camera on the grid cell next to the player in the direction stored
                // in state[9]. The direction's offset pair is added to the player's cell in
                // state[0] and state[1].
                game.gridToScreen(game.player.state[0] + GameWorld.DIRECTIONS[game.player.state[9]][0], game.player.state[1] + GameWorld.DIRECTIONS[game.player.state[9]][1], screenPos);
                game.cameraCenterX = screenPos[0];
                game.cameraCenterY = screenPos[1];
                game.clampCamera(game.cameraCenterX, game.cameraCenterY, false, true);
                // The draw-order list is rebuilt from the player and the loaded objects only.
                // Triggers are not added.
                game.sortedObjects.removeAllElements();
                game.addSortedObject(game.player);
                for(int i = 0; i < game.objects.size(); i++)
                  game.addSortedObject((Unit)game.objects.elementAt(i));

                game.accessCounter(0, gameState, true);
                canvas.menuState = dis.readByte();
                SkillManager.flyMode = dis.readBoolean();
                game.player.levelUpCount = dis.readShort();
                length = dis.readByte();
                game.scriptVars = new byte[length];
                dis.read(game.scriptVars);
                game.scriptTimer = dis.readInt();
                game.scriptTimerShown = dis.readBoolean();
                game.minimapMode = dis.readInt();
                game.mapScale = dis.readInt();
                game.mapZoom = dis.readInt();
                loaded = true;
              }
            }
            catch(Exception e) { }
            dis.close();
            // Stops after the first record with data, whether or not it parsed.
            break;
          }
        }

      store.closeRecordStore();
    }
    catch(Exception e) { }
    return loaded;
  }

  private GameWorld game;
  private MainCanvas canvas;
  private int slotHeight;
  private int slotWidth;
  /**
   * Base name of all stores. Slot stores append 1 or 2.
   */
  private String storeName = "AnHei_N73";
  private int selectedSlot;
  /**
   * Static, so both slot names survive across menu instances. An element equal to messages[81]
   * means that slot is empty.
   */
  private static String names[] = new String[2];
  protected byte mode;
  private boolean saving;
  private byte result;

}
