package app.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveSlotMenu
{

  public final void clearNames()
  {
    names[0] = game.messages[81];
    names[1] = game.messages[81];
  }

  public final void loadGlobal()
  {
    Object obj = null;
    try
    {
      RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
      for(int i = 1; i < recordstore.getNextRecordID(); i++)
      {
        byte abyte0[];
        if(recordstore.getRecordSize(i) > 0 && (abyte0 = recordstore.getRecord(i)) != null)
        {
          ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0, 0, abyte0.length);
          DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
          try
          {
            canvas.soundOn = datainputstream.readBoolean();
            canvas.musicOn = datainputstream.readBoolean();
            canvas.language = datainputstream.readByte();
            names[0] = datainputstream.readUTF();
            names[1] = datainputstream.readUTF();
            byte byte0 = datainputstream.readByte();
            canvas.settings = new byte[byte0];
            datainputstream.read(canvas.settings);
            byte byte1 = datainputstream.readByte();
            canvas.extraSettings = new byte[byte1];
            datainputstream.read(canvas.extraSettings);
            game.achievementPoints = datainputstream.readShort();
            game.levels = (short[])MainCanvas.readArray(datainputstream, 0, 2);
            byte byte2 = datainputstream.readByte();
            game.levelRanks = new byte[byte2];
            datainputstream.read(game.levelRanks);
            byte byte3 = datainputstream.readByte();
            game.flagBytes = new byte[byte3];
            datainputstream.read(game.flagBytes);
            MainCanvas.enabled = datainputstream.readBoolean();
            canvas.reviveCount = datainputstream.readByte();
          }
          catch(Exception exception) { }
          datainputstream.close();
        }
      }
      recordstore.closeRecordStore();
      return;
    }
    catch(Exception exception1)
    {
      return;
    }
  }

  final void handleInput(boolean isSelect, int keyCode, int touchPos)
  {
    if(touchPos != 0)
    {
      int tx = touchPos >> 16;
      int ty = touchPos & 0xFFFF;
      canvas.setTouchArea(0, 0, MainCanvas.screenHeight - 34, 50, 34, -6);
      canvas.setTouchArea(1, MainCanvas.screenWidth - 50, MainCanvas.screenHeight - 34, 50, 34, -7);
      canvas.setTouchArea(2, 50, 110, slotWidth, slotHeight, 50);
      canvas.setTouchArea(3, 50, 160, slotWidth, slotHeight, 56);
      keyCode = canvas.hitTest(tx, ty);
    }
    canvas.clearTouchAreas();
    canvas.clearInput();
    switch(keyCode)
    {
        case 53: // '5'
        case -5: // OK
        case -6: // left soft key
        {
          boolean flag = false;
          if(isSelect)
          {
            if(!names[selectedSlot].equals(game.messages[81])) {
              saving = true;
              flag = DialogMenu.getInstance(game).confirm(canvas.getText(4, 6), 3);
              if(!flag) saving = false;
            } else {
              saving = true;
              flag = true;
            }
            if(flag)
            {
              if(!saveSlot(selectedSlot + 1))
              {
                saving = false;
                DialogMenu.getInstance(game).showMenu(canvas.getText(4, 5), null, 3);
              }
              else
              {
                saving = false;
                names[selectedSlot] = game.messages[82 + selectedSlot];
                saveGlobal();
                String s = MainCanvas.pickString(canvas.texts[4], 4);
                DialogMenu.getInstance(game).showMenu(s, null, 3);
              }
              canvas.clearTouchAreas();
              canvas.clearInput();
              canvas.redraw = true;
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
              flag = DialogMenu.getInstance(game).confirm(canvas.getText(4, 8), 3);
              if(flag)
              {
                canvas.paused = true;
                if(!loadSlot(selectedSlot + 1))
                {
                  result = 2;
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
        case 50: // '2'
        case 56: // '8'
        {
          selectedSlot = MainCanvas.stepIndex(selectedSlot, 2, keyCode, 2);
          canvas.clearTouchAreas();
          canvas.clearInput();
          break;
        }
      default:
        break;
    }
  }

  final byte getResult()
  {
    return result;
  }

  protected final void paint(Graphics g)
  {
    short s = MainCanvas.screenWidth;
    short s1 = MainCanvas.screenHeight;
    g.setColor(2296324);
    g.fillRect(0, 0, s, s1);
    short word0 = (short)((MainCanvas.screenWidth - slotWidth) / 2);
    short word1 = (short)(MainCanvas.screenHeight / 2 - slotHeight);
    short word2 = (short)((MainCanvas.screenWidth - slotWidth) / 2);
    short word3 = (short)(MainCanvas.screenHeight / 2);
    short word4 = (short)(1);
    short word5 = (short)(5);
    short word6 = (short)(16);
    short word7 = (short)(16);
    if(selectedSlot == 0)
    {
      canvas.drawPanel(g, word0, word1, slotWidth, slotHeight, 1248525, word6, word7, word4, word5, 0, false);
      canvas.drawPanel(g, word2, word3, slotWidth, slotHeight, 1248525, word6, word7, word4, word5, 0, false);
      canvas.drawPanel(g, word0 + 3, word1 + 3, slotWidth - 6, slotHeight - 6, 1248525, word6, word7, word4, word5, -1, false);
    }
    else
    {
      canvas.drawPanel(g, word0, word1, slotWidth, slotHeight, 1248525, word6, word7, word4, word5, 0, false);
      canvas.drawPanel(g, word2, word3, slotWidth, slotHeight, 1248525, word6, word7, word4, word5, 0, false);
      canvas.drawPanel(g, word2 + 3, word3 + 3, slotWidth - 6, slotHeight - 6, 1248525, word6, word7, word4, word5, -1, false);
    }
    if(!names[0].equals(game.messages[81]))
    {
      String s2 = (new StringBuffer()).append("").append(game.levels[0]).toString();
      String s4 = MainCanvas.pickString(canvas.texts[7], game.levelRanks[0]);
      int k = (slotHeight - (MainCanvas.font.getHeight() << 1)) / 3;
      if(selectedSlot == 0)
      {
        g.setColor(16776960);
        g.drawString((new StringBuffer()).append("\u7b49\u7ea7").append(s2).toString(), (word0 + slotWidth / 2) - MainCanvas.font.stringWidth((new StringBuffer()).append("\u7b49\u7ea7").append(s2).toString()) / 2, word1 + k, 0);
        g.drawString(s4, (word0 + slotWidth / 2) - MainCanvas.font.stringWidth(s4) / 2, (word1 + k * 2) + MainCanvas.font.getHeight(), 0);
      }
      else
      {
        g.setColor(16777215);
        g.drawString((new StringBuffer()).append("\u7b49\u7ea7").append(s2).toString(), (word0 + slotWidth / 2) - MainCanvas.font.stringWidth((new StringBuffer()).append("\u7b49\u7ea7").append(s2).toString()) / 2, word1 + k, 0);
        g.drawString(s4, (word0 + slotWidth / 2) - MainCanvas.font.stringWidth(s4) / 2, (word1 + k * 2) + MainCanvas.font.getHeight(), 0);
      }
    }
    else
    {
      if(selectedSlot == 0)
      {
        g.setColor(16776960);
        g.drawString(game.messages[81], (word0 + slotWidth / 2) - MainCanvas.font.stringWidth(game.messages[81]) / 2, word1 + 25 - MainCanvas.font.getHeight() / 2, 0);
      }
      else
      {
        g.setColor(16777215);
        g.drawString(game.messages[81], (word0 + slotWidth / 2) - MainCanvas.font.stringWidth(game.messages[81]) / 2, word1 + 25 - MainCanvas.font.getHeight() / 2, 0);
      }
    }
    if(!names[1].equals(game.messages[81]))
    {
      String s3 = (new StringBuffer()).append("").append(game.levels[1]).toString();
      String s5 = MainCanvas.pickString(canvas.texts[7], game.levelRanks[1]);
      int i1 = (slotHeight - (MainCanvas.font.getHeight() << 1)) / 3;
      if(selectedSlot == 0)
      {
        g.setColor(16777215);
        g.drawString((new StringBuffer()).append("\u7b49\u7ea7").append(s3).toString(), (word2 + slotWidth / 2) - MainCanvas.font.stringWidth((new StringBuffer()).append("\u7b49\u7ea7").append(s3).toString()) / 2, word3 + i1, 0);
        g.drawString(s5, (word2 + slotWidth / 2) - MainCanvas.font.stringWidth(s5) / 2, (word3 + i1 * 2) + MainCanvas.font.getHeight(), 0);
      }
      else
      {
        g.setColor(16776960);
        g.drawString((new StringBuffer()).append("\u7b49\u7ea7").append(s3).toString(), (word2 + slotWidth / 2) - MainCanvas.font.stringWidth((new StringBuffer()).append("\u7b49\u7ea7").append(s3).toString()) / 2, word3 + i1, 0);
        g.drawString(s5, (word2 + slotWidth / 2) - MainCanvas.font.stringWidth(s5) / 2, (word3 + i1 * 2) + MainCanvas.font.getHeight(), 0);
      }
    }
    else
    {
      if(selectedSlot == 0)
      {
        g.setColor(16777215);
        g.drawString(game.messages[81], (word2 + slotWidth / 2) - MainCanvas.font.stringWidth(game.messages[81]) / 2, (word3 + 25) - MainCanvas.font.getHeight() / 2, 0);
      }
      else
      {
        g.setColor(16776960);
        g.drawString(game.messages[81], (word2 + slotWidth / 2) - MainCanvas.font.stringWidth(game.messages[81]) / 2, (word3 + 25) - MainCanvas.font.getHeight() / 2, 0);
      }
    }
    if(DialogMenu.lines == null)
    {
      g.setColor(16777215);
      if(!saving)
        g.drawString(game.messages[82 + selectedSlot], s / 2 - MainCanvas.font.stringWidth(game.messages[82 + selectedSlot]) / 2, MainCanvas.screenHeight - MainCanvas.screenHeight / 4, 0);
      else
        g.drawString("\u4FDD\u5B58\u4E2D...", s / 2 - MainCanvas.font.stringWidth("\u4FDD\u5B58\u4E2D...") / 2, MainCanvas.screenHeight - MainCanvas.screenHeight / 4, 0);
    }
    InventoryMenu.drawTwoSidedText(g, "\u786E\u5B9A", "\u8FD4\u56DE", 5, MainCanvas.screenHeight, 16777215);
  }

  public SaveSlotMenu(GameWorld gamestate)
  {
    saving = false;
    result = 0;
    slotWidth = 140;
    slotHeight = 50;
    game = gamestate;
    canvas = gamestate.canvas;
    mode = (byte)0;
    selectedSlot = 0;
  }

  public final boolean hasSaves()
  {
    boolean flag = false;
    // slot stores are named storeName followed by the slot number
    for(int i = 0; i < 2; i++)
      if(storeExists((new StringBuffer()).append(storeName).append(i + 1).toString()))
        flag = true;

    return flag;
  }

  private static boolean storeExists(String s)
  {
    Object obj = null;
    RecordStore recordstore;
    try
    {
      recordstore = RecordStore.openRecordStore(s, false);
    }
    catch(Exception exception)
    {
      return false;
    }
    try
    {
      if(recordstore != null)
        recordstore.closeRecordStore();
    }
    catch(Exception exception1) { }
    return true;
  }

  final boolean saveGlobal()
  {
    boolean flag = false;
    Object obj = null;
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
    try
    {
      try
      {
        dataoutputstream.writeBoolean(canvas.soundOn);
        dataoutputstream.writeBoolean(canvas.musicOn);
        dataoutputstream.writeByte(canvas.language);
        dataoutputstream.writeUTF(names[0]);
        dataoutputstream.writeUTF(names[1]);
        dataoutputstream.writeByte(canvas.settings.length);
        dataoutputstream.write(canvas.settings);
        dataoutputstream.writeByte(canvas.extraSettings.length);
        dataoutputstream.write(canvas.extraSettings);
        dataoutputstream.writeShort(game.achievementPoints);
        MainCanvas.writeArray(dataoutputstream, game.levels, 2);
        dataoutputstream.writeByte(game.levelRanks.length);
        dataoutputstream.write(game.levelRanks);
        dataoutputstream.writeByte(game.flagBytes.length);
        dataoutputstream.write(game.flagBytes);
        dataoutputstream.writeBoolean(MainCanvas.enabled);
        dataoutputstream.writeByte(canvas.reviveCount);
        RecordStore.deleteRecordStore(storeName);
      }
      catch(RecordStoreNotFoundException exception) { }
      dataoutputstream.close();
      byte abyte0[] = bytearrayoutputstream.toByteArray();
      RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
      try
      {
        recordstore.addRecord(abyte0, 0, abyte0.length);
      }
      finally
      {
        recordstore.closeRecordStore();
      }
      flag = true;
    }
    catch(Exception exception1) { }
    return flag;
  }

  final boolean saveSlot(int i)
  {
    boolean flag = false;
    Object obj = null;
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
    try
    {
      try
      {
        MainCanvas.writeArray(dataoutputstream, game.counters, 1);
        for(int k = 0; k < game.sceneStates.length; k++)
          if(game.sceneStates[k] == null)
          {
            dataoutputstream.writeByte(0);
          } else {
            dataoutputstream.writeByte(game.sceneStates[k].length);
            dataoutputstream.write(game.sceneStates[k]);
          }

        dataoutputstream.writeByte(game.questStates.length);
        for(int l = 0; l < game.questStates.length; l++)
          dataoutputstream.write(game.questStates[l]);

        game.player.writeState(dataoutputstream);
        dataoutputstream.writeBoolean(game.player.hasSaved);
        dataoutputstream.writeBoolean(game.player.hasLoaded);
        dataoutputstream.writeShort(game.objects.size());
        for(int i1 = 0; i1 < game.objects.size(); i1++)
          ((Unit)game.objects.elementAt(i1)).writeState(dataoutputstream);

        dataoutputstream.writeShort(game.triggers.size());
        for(int j1 = 0; j1 < game.triggers.size(); j1++)
          ((Unit)game.triggers.elementAt(j1)).writeState(dataoutputstream);

        dataoutputstream.write(game.player.slotIndices);
        dataoutputstream.writeByte(game.player.equipSlots.length);
        for(int k1 = 0; k1 < game.player.equipSlots.length; k1++)
          MainCanvas.writeArray(dataoutputstream, game.player.equipSlots[k1], 2);

        dataoutputstream.writeShort(game.player.pendingItems.size());
        for(int l1 = 0; l1 < game.player.pendingItems.size(); l1++)
          MainCanvas.writeArray(dataoutputstream, game.player.pendingItems.elementAt(l1), 2);

        dataoutputstream.writeShort(game.player.inventory.length);
        for(int i2 = 0; i2 < game.player.inventory.length; i2++)
          MainCanvas.writeArray(dataoutputstream, game.player.inventory[i2], 2);

        dataoutputstream.writeShort(game.player.gridState.length);
        for(int j2 = 0; j2 < game.player.gridState.length; j2++)
          MainCanvas.writeArray(dataoutputstream, game.player.gridState[j2], 2);

        dataoutputstream.writeShort(game.player.targetRow);
        dataoutputstream.writeShort(game.player.targetCol);
        MainCanvas.writeArray(dataoutputstream, game.player.timerProgress, 1);
        dataoutputstream.writeShort(game.player.maxWave);
        dataoutputstream.writeShort(game.player.killCount);
        MainCanvas.writeArray(dataoutputstream, game.player.rewardSlots, 2);
        dataoutputstream.writeShort(game.player.bonusCount);
        MainCanvas.writeArray(dataoutputstream, game.player.comboSlots, 2);
        dataoutputstream.writeByte(game.visitedScenes.length);
        dataoutputstream.write(game.visitedScenes);
        dataoutputstream.writeByte(game.bossKills.length);
        dataoutputstream.write(game.bossKills);
        dataoutputstream.writeByte(game.achievementDone.length);
        dataoutputstream.write(game.achievementDone);
        dataoutputstream.writeShort(game.killCount);
        dataoutputstream.writeShort(game.coinCount);
        dataoutputstream.writeShort(game.hitCount);
        dataoutputstream.writeShort(game.coins);
        dataoutputstream.writeShort(game.redPotionUses);
        dataoutputstream.writeShort(game.bluePotionUses);
        dataoutputstream.writeInt(game.uiController.mapId);
        dataoutputstream.writeShort(game.player.timeLimit);
        dataoutputstream.writeByte(game.player.comboCount);
        dataoutputstream.writeInt(BattleScreen.totalGold);
        dataoutputstream.writeInt(game.player.soulPoints);
        dataoutputstream.writeByte(game.player.stageIndex);
        dataoutputstream.writeByte(game.sceneId);
        dataoutputstream.writeByte(game.player.itemRules.length);
        for(int k2 = 0; k2 < game.player.itemRules.length; k2++)
          dataoutputstream.write(game.player.itemRules[k2]);

        dataoutputstream.writeByte(game.player.selectedTab);
        dataoutputstream.writeByte(canvas.musicTrack + 1);
        dataoutputstream.writeByte(canvas.musicMode);
        dataoutputstream.writeByte(canvas.mapData.length);
        dataoutputstream.write(canvas.mapData);
        dataoutputstream.writeInt(game.accessCounter(0, 0, false));
        dataoutputstream.writeByte(canvas.menuState);
        dataoutputstream.writeBoolean(SkillManager.flyMode);
        dataoutputstream.writeShort(game.player.nextId);
        dataoutputstream.writeByte(game.achievedFlags.length);
        dataoutputstream.write(game.achievedFlags);
        dataoutputstream.writeInt(game.skillCooldown);
        dataoutputstream.writeBoolean(game.bossStarted);
        dataoutputstream.writeInt(game.minimapMode);
        dataoutputstream.writeInt(game.mapScale);
        dataoutputstream.writeInt(game.mapZoom);
        // summary shown in the slot list
        game.levels[i - 1] = game.player.stats[25];
        game.levelRanks[i - 1] = game.sceneId;
        RecordStore.deleteRecordStore((new StringBuffer()).append(storeName).append(i).toString());
      }
      catch(RecordStoreNotFoundException exception) { }
      dataoutputstream.close();
      byte abyte0[] = bytearrayoutputstream.toByteArray();
      RecordStore recordstore = RecordStore.openRecordStore((new StringBuffer()).append(storeName).append(i).toString(), true);
      try
      {
        recordstore.addRecord(abyte0, 0, abyte0.length);
      }
      finally
      {
        recordstore.closeRecordStore();
      }
      flag = true;
    }
    catch(Exception exception1) { }
    return flag;
  }

  private boolean loadSlot(int i)
  {
    game.initSubsystems();
    // 单位按序号读入：先清掉上一场景留下的单位
    game.objects.removeAllElements();
    game.triggers.removeAllElements();
    boolean flag = false;
    Object obj = null;
    try
    {
      game.pendingReload = true;
      RecordStore recordstore = RecordStore.openRecordStore((new StringBuffer()).append(storeName).append(i).toString(), true);
      for(int k = 1; k < recordstore.getNextRecordID(); k++)
        if(recordstore.getRecordSize(k) > 0)
        {
          byte abyte0[] = recordstore.getRecord(k);
          if(abyte0 != null)
          {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0, 0, abyte0.length);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            try
            {
              game.counters = (int[])MainCanvas.readArray(datainputstream, 0, 1);
              for(int l = 0; l < game.sceneStates.length; l++)
              {
                byte byte0;
                if((byte0 = datainputstream.readByte()) == 0)
                {
                  game.sceneStates[l] = null;
                } else {
                  game.sceneStates[l] = new byte[byte0];
                  datainputstream.read(game.sceneStates[l]);
                }
              }

              if(canvas.settings[6] == 1)
              {
                canvas.soundOn = true;
                game.accessSceneState(Integer.parseInt(GameWorld.levelArgs[0]), Integer.parseInt(GameWorld.levelArgs[1]), Integer.parseInt(GameWorld.levelArgs[2]), true);
              }
              byte byte1 = datainputstream.readByte();
              game.questStates = new byte[byte1][6];
              for(int i1 = 0; i1 < byte1; i1++)
                datainputstream.read(game.questStates[i1]);

              game.stopped = false;
              game.player = new BattleScreen(game);
              game.player.readState(datainputstream);
              game.player.hasSaved = datainputstream.readBoolean();
              game.player.hasLoaded = datainputstream.readBoolean();
              if(game.enterScene(game.accessCounter(2, 0, false), -1, -1, 0, true))
              {
                short word0 = datainputstream.readShort();
                int j2;
                for(j2 = 0; j2 < word0; j2++)
                {
                  game.objects.addElement(new Unit(game));
                  ((Unit)game.objects.elementAt(j2)).readState(datainputstream);
                  if(((Unit)game.objects.elementAt(j2)).spriteIndex >= 0)
                    ((Unit)game.objects.elementAt(j2)).animations = canvas.sprites[((Unit)game.objects.elementAt(j2)).spriteIndex];
                }

                word0 = datainputstream.readShort();
                for(j2 = 0; j2 < word0; j2++)
                {
                  game.triggers.addElement(new Unit(game));
                  ((Unit)game.triggers.elementAt(j2)).readState(datainputstream);
                  if(((Unit)game.triggers.elementAt(j2)).spriteIndex >= 0)
                    ((Unit)game.triggers.elementAt(j2)).animations = canvas.sprites[((Unit)game.triggers.elementAt(j2)).spriteIndex];
                }

                game.player.slotIndices = new byte[6];
                datainputstream.read(game.player.slotIndices);
                byte1 = datainputstream.readByte();
                game.player.equipSlots = new short[byte1][11];
                for(int k2 = 0; k2 < game.player.equipSlots.length; k2++)
                  game.player.equipSlots[k2] = (short[])MainCanvas.readArray(datainputstream, 0, 2);

                if(game.player.equipSlots[0][0] != 0)
                  canvas.setAppearance(0, MainCanvas.readField(game.canvas.equipDefs, game.player.equipSlots[0][0] - 1, 15, 0, null, false));
                if(game.player.equipSlots[1][0] != 0)
                  canvas.setAppearance(1, MainCanvas.readField(game.canvas.equipDefs, game.player.equipSlots[1][0] - 1, 15, 0, null, false));
                word0 = datainputstream.readShort();
                game.player.pendingItems = new Vector(word0);
                for(int l2 = 0; l2 < word0; l2++)
                {
                  short aword0[] = (short[])MainCanvas.readArray(datainputstream, 0, 2);
                  game.player.pendingItems.addElement(aword0);
                }

                word0 = datainputstream.readShort();
                game.player.inventory = new short[word0][5];
                for(int i3 = 0; i3 < game.player.inventory.length; i3++)
                  game.player.inventory[i3] = (short[])MainCanvas.readArray(datainputstream, 0, 2);

                word0 = datainputstream.readShort();
                game.player.gridState = new short[word0][5];
                for(int j3 = 0; j3 < game.player.gridState.length; j3++)
                  game.player.gridState[j3] = (short[])MainCanvas.readArray(datainputstream, 0, 2);

                game.player.targetRow = datainputstream.readShort();
                game.player.targetCol = datainputstream.readShort();
                game.player.timerProgress = (int[])MainCanvas.readArray(datainputstream, 0, 1);
                game.player.maxWave = datainputstream.readShort();
                game.player.killCount = datainputstream.readShort();
                game.player.rewardSlots = (short[])MainCanvas.readArray(datainputstream, 0, 2);
                game.player.bonusCount = datainputstream.readShort();
                game.player.comboSlots = (short[])MainCanvas.readArray(datainputstream, 0, 2);
                byte1 = datainputstream.readByte();
                game.visitedScenes = new byte[byte1];
                datainputstream.read(game.visitedScenes);
                byte1 = datainputstream.readByte();
                game.bossKills = new byte[byte1];
                datainputstream.read(game.bossKills);
                byte1 = datainputstream.readByte();
                game.achievementDone = new byte[byte1];
                datainputstream.read(game.achievementDone);
                game.killCount = datainputstream.readShort();
                game.coinCount = datainputstream.readShort();
                game.hitCount = datainputstream.readShort();
                game.coins = datainputstream.readShort();
                game.redPotionUses = datainputstream.readShort();
                game.bluePotionUses = datainputstream.readShort();
                if(canvas.settings[7] == 1)
                  game.unlockAchievement(5, true);
                game.uiController.mapId = datainputstream.readInt();
                game.player.timeLimit = datainputstream.readShort();
                game.player.comboCount = datainputstream.readByte();
                BattleScreen.totalGold = datainputstream.readInt();
                game.player.soulPoints = datainputstream.readInt();
                game.player.stageIndex = datainputstream.readByte();
                game.sceneId = datainputstream.readByte();
                byte1 = datainputstream.readByte();
                game.player.itemRules = new byte[byte1][4];
                for(int k3 = 0; k3 < game.player.itemRules.length; k3++)
                  datainputstream.read(game.player.itemRules[k3]);

                game.player.selectedTab = datainputstream.readByte();
                canvas.musicTrack = datainputstream.readByte();
                canvas.musicMode = datainputstream.readByte();
                canvas.playMusic(canvas.musicTrack - 1, canvas.musicMode);
                byte1 = datainputstream.readByte();
                canvas.mapData = new byte[byte1];
                datainputstream.read(canvas.mapData);
                int l3 = datainputstream.readInt();
                short aword1[] = new short[2];
                game.gridToScreen(game.player.state[0] + GameWorld.DIRECTIONS[game.player.state[9]][0], game.player.state[1] + GameWorld.DIRECTIONS[game.player.state[9]][1], aword1);
                game.rangeX = aword1[0];
                game.rangeY = aword1[1];
                game.clampCamera(game.rangeX, game.rangeY, false, true);
                game.sortedObjects.removeAllElements();
                game.addSortedObject(game.player);
                for(int i4 = 0; i4 < game.objects.size(); i4++)
                  game.addSortedObject((Unit)game.objects.elementAt(i4));

                game.accessCounter(0, l3, true);
                canvas.menuState = datainputstream.readByte();
                SkillManager.flyMode = datainputstream.readBoolean();
                game.player.nextId = datainputstream.readShort();
                byte1 = datainputstream.readByte();
                game.achievedFlags = new byte[byte1];
                datainputstream.read(game.achievedFlags);
                game.skillCooldown = datainputstream.readInt();
                game.bossStarted = datainputstream.readBoolean();
                game.minimapMode = datainputstream.readInt();
                game.mapScale = datainputstream.readInt();
                game.mapZoom = datainputstream.readInt();
                flag = true;
              }
            }
            catch(Exception exception) { }
            datainputstream.close();
            break;
          }
        }

      recordstore.closeRecordStore();
    }
    catch(Exception exception1) { }
    return flag;
  }

  private GameWorld game;
  private MainCanvas canvas;
  private int slotHeight;
  private int slotWidth;
  private String storeName = "AnHei_N73";
  private int selectedSlot;
  private static String names[] = new String[2];
  protected byte mode;
  private boolean saving;
  private byte result;

}
