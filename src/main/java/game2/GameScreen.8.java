package game2;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] colors;
    private static int selectedIndex;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[16607];
    private static int frameSize;
    private static int frameIndex = 0;
    private static int counter;
    private static Font font = Font.getFont (64,0,8);
    private static Font fontPlain = Font.getFont (0,0,8);
    private static int textColor;
    private static int lastEvent = -1;
    private static int lastKey = -1;
    private static int heldKey;
    private static int startTimeMs;
    private static int lastTurnMsg;
    private static int animTime;
    private static int deltaTime;
    private static int[] keyBuffer = new int[4];
    private static byte[] cellFlags;
    private static byte[] digitBuffer;
    private static String[] strings = new String[212];
    private static boolean[] enabledFlags = new boolean[20];
    private static Graphics graphics;
    private static DataInputStream dataIn;
    private static int cursor;
    private static int cursorCount;
    private static int comboCount;
    private static int cursorRow;
    private static int combo;
    private static int dragX;
    private static int dragY;
    private static int reserve;
    private static int pageIndex;
    private static int difficulty;
    private static int cursorY;
    private static int clipHeight;
    private static int eventCount;
    private static int[] replayFrames;
    private static int accel;
    private static String label;
    private static short[] sineTable;
    private static byte minDelay;
    private static byte keyType;
    private static byte doorType;
    private static byte maxRange;
    private static boolean battleDone;
    private static boolean bossIntro;
    private static int ammoPickup;
    private static int healthPickup;
    private static int coinPickup;
    private static int gemPickup;
    private static int barX;
    private static int barY;
    private static byte barDirection;
    private static byte cursorY2;
    private static byte pipeType;
    private static byte portalType;
    private static int healthTimer;
    private static int offsetY;
    private static byte checkpointType;
    private static byte lastCount;
    private static byte crateType;
    private static byte barrelType;
    private static byte activeCount;
    private static byte bossPhase;
    private static byte[] unitStates;
    private static byte[] animIndexes;
    private static int bestCount;
    private static int highScoreSlot;
    private static int turnCount;
    private static byte matchedCount;
    private static int bonus3;
    private static int delayA;
    private static int blinkTimer;
    private static int delayC;
    private static byte centerX;
    private static byte centerY;
    private static int modeTimer;
    private static int modeCounter;
    private static boolean facingLeft;
    private static boolean gameOver;
    private static boolean changed;
    private static boolean dirty2;
    private static boolean cleared;
    private static byte curCol;
    private static byte columnIndex;
    private static byte gameState;
    private static int energy;
    private static byte blockCount;
    private static byte[] boardCells;
    private static byte[] cellFlags2;
    private static byte[] blockIds;
    private static int[] cellX;
    private static int[] cellY;
    private static byte[] blockTypes;
    private static byte[] blockActive;
    private static int activeIdx;
    private static int levelSize;
    private static int[] bonusTable;
    private static int[] layoutData;
    private static int[] levelCounts;
    private static int bonusPoints2;
    private static int inventoryBase;
    private static int baseY;
    private static int columnCount;
    private static boolean canUndo;
    private static boolean canRedo;
    private static int marginTop;
    private static int bottomMargin;

    // Flood fill from the given cell; marks the reached cells in blockIds and returns their count.
    private static int countRegion(byte col,byte row,boolean sameType) {
      // Board is 8 columns by 10 rows, 80 cells; a cell index is col + row*8, so cell 19 is column
      // 3, row 2.
      int count = 0;
      for (int cell = 0; cell < 80; cell ++) {
        blockIds[cell] = -1;
      }
      // boardCells holds a block number or -1 for empty; the type is looked up through the block,
      // so the start cell must be filled or this indexes with -1.
      byte type = blockTypes[boardCells[col + (row << 3)]];
      // In blockIds, -1 means not reached, 0 means reached but not yet expanded, 1 means expanded
      // and counted.
      blockIds[col + (row << 3)] = 0;
      // A special block stands alone and becomes the center of its effect
      if (type >= 6 && sameType) {
        centerX = col;
        centerY = row;
        return 1;
      }
      boolean grew = true;
      // Repeats full passes until a pass adds nothing; a cell is counted exactly once, when it
      // turns from 0 to 1.
      while (grew) {
        grew = false;
        for (int cell = 0; cell < 80; cell ++) {
          if (blockIds[cell] == 0) {
            for (int dir = 0; dir < 4; dir ++) {
              boolean valid = false;
              int next;
              switch (dir) {
                case 0 :
                  next = cell - 8;
                  if (next >= 0) {
                    valid = true;
                  }
                  break;
                case 1 :
                  next = cell + 8;
                  if (next < 80) {
                    valid = true;
                  }
                  break;
                case 2 :
                  next = cell + 1;
                  // Moving right from the last column wraps to column 0 of the next row, which the
                  // modulo check rejects; e.g. 15+1=16 gives 16%8==0.
                  if (next % 8 != 0 && next < 80) {
                    valid = true;
                  }
                  break;
                default :
                  next = cell - 1;
                  // Moving left from column 0 gives a previous-row cell in column 7; -1 % 8 is -1
                  // in Java, so the >= 0 test is what rejects cell 0.
                  if (next % 8 != 7 && next >= 0) {
                    valid = true;
                  }
                  break;
              }
              // With sameType false every filled neighbour joins, so the region is the whole
              // connected group of blocks.
              if (valid && blockIds[next] < 0 && boardCells[next] > -1 && (blockTypes[boardCells[next]] == type || ! sameType)) {
                blockIds[next] = 0;
                grew = true;
              }
            }
            blockIds[cell] = 1;
            count ++;
          }
        }
      }
      return count;
    }

    /**
     * Removes every cell marked in blockIds by countRegion or markTargets and returns how many
     * were removed, including those removed by chained special effects.
     */
    private static int resolveMove(int mode) {
      int removed = 0;
      for (int cell = 0; cell < 80; cell ++) {
        if (blockIds[cell] > -1) {
          byte type = blockTypes[boardCells[cell]];
          // blockIds is read before any recursive call rewrites it, so the loop keeps its marks
          // only up to the first special block at the center.
          triggerTile(cell,mode);
          removed ++;
          if (type >= 6) {
            byte col = (byte) (cell%8);
            byte row = (byte) (cell/8);
            if (col == centerX && row == centerY) {
              // Block types 6 and up map to effect numbers 166 and up; type 6 gives 166, type 15
              // gives 175.
              int effect = type - 6 + 166;
              if (effect == 175) {
                switchScreen(10,-1);
                delayA = 3000;
                break;
              }
              if (effect == 176) {
                switchScreen(6,-1);
                blinkTimer = 600;
                // Here blockIds is reused as a pairing table: -1 unpaired, otherwise the partner
                // cell, or the cell itself when it found no partner.
                for (int k = 0; k < 80; k ++) {
                  blockIds[k] = -1;
                }
                // Pair up the blocks and swap the types and flags of each pair
                for (byte first = 0; first < 80; first ++) {
                  if (boardCells[first] >= 0 && blockIds[first] == -1) {
                    boolean paired = false;
                    // Pairs each filled unpaired cell with the first later-found unpaired filled
                    // cell, so an odd count leaves one block unchanged.
                    for (byte second = 0; second < 80; second ++) {
                      if (boardCells[second] < 0 || blockIds[second] != -1 || second == first) {
                        continue;
                      }
                      blockIds[first] = second;
                      blockIds[second] = first;
                      byte firstBlock = boardCells[first];
                      byte secondBlock = boardCells[second];
                      byte swap = blockTypes[firstBlock];
                      blockTypes[firstBlock] = blockTypes[secondBlock];
                      blockTypes[secondBlock] = swap;
                      swap = blockActive[firstBlock];
                      blockActive[firstBlock] = blockActive[secondBlock];
                      blockActive[secondBlock] = swap;
                      paired = true;
                      break;
                    }
                    if (! paired) {
                      blockIds[first] = first;
                    }
                  }
                }
                break;
              }
              if (effect == 173 || effect == 174) {
                switchScreen(8,-1);
              }
              if (effect <= 172) {
                switchScreen(9,-1);
                delayC = 550;
                for (int k = 0; k < 80; k ++) {
                  if (boardCells[k] > -1) {
                    // Remembers the type of every filled cell before the chained removal so the
                    // cells emptied by it can keep their old type afterwards.
                    cellFlags2[k] = blockTypes[boardCells[k]];
                  } else {
                    cellFlags2[k] = -1;
                  }
                }
              }
              int nextMode = 2;
              if (effect <= 172) {
                nextMode = -1;
              }
              // Overwrites blockIds with the effect's targets before recursing, which is why every
              // branch then breaks out of the outer loop.
              markTargets(effect,col,row);
              removed += resolveMove(nextMode);
              if (effect <= 172) {
                for (int k = 0; k < 80; k ++) {
                  // Keeps the remembered type only on cells the effect emptied; cells still filled
                  // or never filled are reset to -1.
                  if (boardCells[k] > -1 || cellFlags2[k] <= -1) {
                    cellFlags2[k] = -1;
                  }
                }
              }
              break;
            }
          }
        }
      }
      changed = true;
      return removed;
    }

    // Marks in blockIds the cells hit by a special block's effect.
    private static void markTargets(int effect,byte col,byte row) {
      for (int cell = 0; cell < 80; cell ++) {
        blockIds[cell] = -1;
      }
      // Effects 166 to 171 each hit one colour, 172 a disc of radius 3, 173 the center row, 174
      // the center row and column; others mark nothing.
      switch (effect) {
        case 166 :
        case 167 :
        case 168 :
        case 169 :
        case 170 :
        case 171 :
          {
            int color = effect - 166;
            for (int cell = 0; cell < 80; cell ++) {
              if (boardCells[cell] >= 0 && blockTypes[boardCells[cell]] == color) {
                blockIds[cell] = 1;
              }
            }
            return;
          }
        case 172 :
          for (int cell = 0; cell < 80; cell ++) {
            if (boardCells[cell] >= 0) {
              int x = cell%8;
              int y = cell/8;
              // Squared distance up to 9 keeps cells within 3 of the center, e.g. offset (2,2)
              // gives 8 and is kept, (3,1) gives 10 and is not.
              if ((x-col)*(x-col)+(y-row)*(y-row) <= 9) {
                blockIds[cell] = 1;
              }
            }
          }
          return;
        case 173 :
          for (int cell = 0; cell < 80; cell ++) {
            if (boardCells[cell] >= 0 && cell/8 == row) {
              blockIds[cell] = 1;
            }
          }
          return;
        case 174 :
          for (int cell = 0; cell < 80; cell ++) {
            if (boardCells[cell] >= 0 && (cell%8 == col || cell/8 == row)) {
              blockIds[cell] = 1;
            }
          }
          break;
        default :
          break;
      }
    }

    private static void dropTiles() {
      changed = false;
      if (facingLeft) {
        // Scans in the opposite order for each direction so a block is tested against the
        // neighbour row before that row is handled in the same pass.
        for (int cell = 79; cell >= 0; cell --) {
          if (boardCells[cell] > -1 && cell + 8 < 80 && boardCells[cell + 8] == -1) {
            addFlag(boardCells[cell],1);
            boardCells[cell] = -1;
            dirty2 = true;
          }
        }
      } else {
        for (int cell = 0; cell <= 79; cell ++) {
          if (boardCells[cell] > -1 && cell - 8 >= 0 && boardCells[cell - 8] == -1) {
            addFlag(boardCells[cell],1);
            boardCells[cell] = -1;
            dirty2 = true;
          }
        }
      }
      gameOver = true;
    }

    private static void clearArea(int cell,int flag) {
      // Flood fills from the cell over all connected filled cells regardless of type, then empties
      // them.
      countRegion((byte) (cell%8),(byte) (cell/8),false);
      for (int k = 0; k < 80; k ++) {
        if (blockIds[k] > -1) {
          addFlag(boardCells[k],(byte) flag);
          boardCells[k] = -1;
        }
      }
      cleared = true;
      gameOver = true;
    }

    // Quicksort of blockIds[from..to) by block position for the given direction.
    private static void sortRange(int from,int to,int dir) {
      // Ranges of fewer than two entries are already sorted and end the recursion.
      if (to > from + 1) {
        int pivot;
        // Directions 0 and 3 compare by y, 1 and 2 by x; 0 and 2 put larger positions first, 1 and
        // 3 smaller ones first.
        if (dir != 0 && dir != 3) {
          pivot = cellX[blockIds[from]];
        } else {
          pivot = cellY[blockIds[from]];
        }
        int low = from + 1;
        int high = to;
        // Entries before low belong on the pivot side; entries from high on belong after it; each
        // swap shrinks the gap by one.
        while (low < high) {
          if (dir == 0 && cellY[blockIds[low]] >= pivot || dir == 1 && cellX[blockIds[low]] <= pivot || dir == 2 && cellX[blockIds[low]] >= pivot
              || dir == 3 && cellY[blockIds[low]] <= pivot) {
            low ++;
            continue;
          }
          high --;
          swapCells(low,high);
        }
        low --;
        // Moves the pivot between the two partitions before sorting each side.
        swapCells(low,from);
        sortRange(from,low,dir);
        sortRange(high,to,dir);
      }
    }

    private static void swapCells(int first,int second) {
      byte swap = blockIds[first];
      blockIds[first] = blockIds[second];
      blockIds[second] = swap;
    }

    private static void placeCell(byte block,int col,int row) {
      // Positions are kept in 20.12 fixed point, so column 3 becomes 3<<12 = 12288.
      cellX[block] = col << 12;
      cellY[block] = row << 12;
      boardCells[col + (row << 3)] = block;
      removeFlag(block,1);
      removeFlag(block,2);
      removeFlag(block,4);
    }

	private static void checkSelection() {
      if (gameState != 1) {
        return;
      }
      for (byte block = 0; block < blockCount; block ++) {
        removeFlag(block,8);
      }
      // Flags bit 8 as highlight; it is cleared on every block first so stale highlight never
      // stays.
      if (isCellFilled(curCol,columnIndex)) {
        int size = countRegion(curCol,columnIndex,true);
        byte type = blockTypes[boardCells[curCol + (columnIndex << 3)]];
        // Groups of fewer than three ordinary blocks are not highlighted, but matchedCount still
        // records their size.
        if (size >= 3 || type >= 6) {
          markSelected();
        }
        if (type >= 6) {
          int effect = type - 6 + 166;
          markTargets(effect,curCol,columnIndex);
          markSelected();
        }
        matchedCount = (byte) size;
      }
	}

    private static void markSelected() {
      for (int cell = 0; cell < 80; cell ++) {
        if (blockIds[cell] > -1) {
          byte block = boardCells[cell];
          addFlag(block,8);
        }
      }
    }

    /**
     * blockActive is a bit set; adding or subtracting only after testing the bit keeps other bits
     * intact when a flag is set twice or cleared when absent.
     */
    private static void addFlag(int block,int flag) {
      if ((blockActive[block] & flag) == 0) {
        blockActive[block] += flag;
      }
    }

    private static void removeFlag(int block,int flag) {
      if ((blockActive[block] & flag) != 0) {
        blockActive[block] -= flag;
      }
    }

    private static boolean hasFlag(int block,int flag) {
      if ((blockActive[block] & flag) != 0) {
        return true;
      }
      return false;
    }

    private static void rollDelay() {
      // Gives a value in minDelay..keyType inclusive, e.g. 2 and 5 give range 4 and results 2 to
      // 5, provided nextRandom is non-negative.
      int range = keyType - minDelay + 1;
      modeTimer = nextRandom() % range + minDelay;
    }

    private static void rollRange() {
      if (doorType != -1) {
        int range = maxRange - doorType + 1;
        modeCounter = nextRandom() % range + doorType;
        return;
      }
      // A doorType of -1 disables the counter by using a value large enough never to be reached.
      modeCounter = 999999;
    }

    private static void drawBars(int x,int y) {
      if (battleDone) {
        int leftCount = activeCount-checkpointType;
        int rightCount = unitStates[48]-lastCount;
        cursorY2 = barDirection;
        portalType = pipeType;
        barDirection = pipeType = 0;
        for (int k = 0; k < leftCount+rightCount; k ++) {
          // Each item starts later by an equal share of the 1000 energy span, then progress is
          // doubled onto a 0..2000 scale; e.g. 4 items start 200 apart.
          int progress = energy - k*(1000/(leftCount+rightCount+1));
          progress <<= 1;
          if (k < leftCount) {
            if (progress > 0 && progress < 2000) {
              drawWave(93,6,x - 9,y,barX,barY,progress,2000,k,6);
            } else if (progress > 0) {
              barDirection ++;
            }
          } else if (progress > 0 && progress < 2000) {
            drawWave(3,10,x + 9,y,coinPickup,gemPickup,progress,2000,k,6);
          } else if (progress > 0) {
            pipeType ++;
          }
          // Once the last item has arrived, energy is pinned at 2000 so the run ends.
          if (k == leftCount+rightCount-1 && progress >= 2000) {
            energy = 2000;
          }
        }
        // Counts of arrived items are compared with the previous frame to start the flash timers
        // when a new one lands.
        if (barDirection > cursorY2) {
          healthTimer = 60;
        }
        if (pipeType > portalType) {
          offsetY = 60;
        }
      }
    }

    // Draws one animated sprite flying from (fromX, fromY) to (toX, toY) along a wavy path.
    private static void drawWave(int sprite,int layer,int fromX,int fromY,int toX,int toY,int step,int total,int index,int frames) {
      // Each item gets its own angle on a 512-entry sine table, stepping 70 entries per index.
      int angle = index*70%512;
      int waveX = sineTable[angle]*2600>>14;
      int cosAngle = angle+128;
      if (cosAngle > 511) {
        // Wraps past the table end by subtracting 511, so 560 becomes 49.
        cosAngle -= 511;
      }
      int waveY = sineTable[cosAngle]*2600>>14;
      // Progress is scaled to 0..255 in 16.16 fixed point, which covers the first half of the
      // 512-entry table, so the wave swells and falls back to zero at both ends.
      int phase = (step<<16)/total*255>>16&0xff;
      int offsetX = waveX*sineTable[phase] / 750000;
      int offsetYWave = waveY*sineTable[phase] / 750000;
      int drawX = ((step<<16)/total*(toX-fromX)>>16) + fromX + offsetX;
      int drawY = ((step<<16)/total*(toY-fromY)>>16) + fromY + offsetYWave;
      drawImageFrame(sprite+(animTime+index*200)/90%frames,drawX,drawY,layer,0);
    }

	private static void drawScreen() {
      boolean flashPoints = false;
      int points = unitStates[48];
      int moves = activeCount;
      boolean isBattle = false;
      if (activeIdx == -4 || activeIdx == -5 || activeIdx == -6) {
        isBattle = true;
      }
      if (isBattle) {
        points = levelSize;
      }
      if (battleDone && ! isBattle) {
        points = lastCount+pipeType;
        moves = checkpointType+barDirection;
      }
      if (bossIntro) {
        moves = checkpointType+barDirection;
      }
      points *= 10;
      if (offsetY > 0 && ! bossIntro) {
        flashPoints = true;
      }
      coinPickup = drawNumber(points,236,4,24,flashPoints,false)-2;
      gemPickup = 11;
      drawImageFrame(2,coinPickup,gemPickup,10,0);
      boolean flashMoves = false;
      if (healthTimer > 0 && ! bossIntro) {
        flashMoves = true;
      }
      drawNumber(moves,22,4,20,flashMoves,false);
      barX = 2;
      barY = 11;
      drawImageFrame(1,barX,barY,6,0);
      int slot = 0;
      // Centres the row of 21-pixel slots on x=120; e.g. 5 slots start at 120-2*21 = 78.
      int start = 120-(levelCounts[0]>>1)*21;
      int left = start-5;
      int right = start+(levelCounts[0]-1)*21+5;
      int frameOffset = 0;
      if (activeIdx != -1) {
        frameOffset = 2;
      }
      for (int px = left; px < right; px += 10) {
        drawImageFrame(60+frameOffset,px,1,6,0);
        drawImageFrame(60+frameOffset,px,25,6,0);
      }
      for (int px = 0; px < 240; px += 10) {
        drawImageFrame(60+frameOffset,px,29,6,0);
      }
      drawImageFrame(59+frameOffset,left,13,10,0);
      drawImageFrame(59+frameOffset,right,13,6,4);
      for (byte b = 0; b < levelCounts[0]; b ++) {
        if (activeIdx == -1) {
          drawImageFrame(67,start+slot*21,13,3,0);
        } else {
          drawImageFrame(66,start+slot*21,13,3,0);
        }
        slot ++;
      }
      int item = 0;
      for (byte kind = 0; kind < 11; kind ++) {
        // unitStates 49..59 hold the counts of the 11 item kinds; each kind is drawn as its count
        // of icons after the slot background.
        for (byte n = 0; n < unitStates[kind+49]; n ++) {
          drawImageFrame(kind+166,start+item*21,13,3,0);
          item ++;
        }
      }
    }

	private static void drawMenu(boolean picked) {
      // Ease the scroll offset back towards zero
      if (accel < 0) {
        int step;
        // Moves the offset towards zero by a step proportional to its size and the frame time, at
        // least 40 per frame, and never past zero.
        if ((step = deltaTime*100*(-accel)/12500) < 40) {
          step = 40;
        }
        if ((accel += step) > 0) {
          accel = 0;
        }
      }
      if (accel > 0) {
        int step;
        if ((step = deltaTime*100*accel/12500) < 40) {
          step = 40;
        }
        if ((accel -= step) < 0) {
          accel = 0;
        }
      }
      int panelBottom = marginTop+healthPickup+bottomMargin;
      int centerRow = (panelBottom+marginTop)>>1;
      int spacing = ammoPickup*6/5;
      if (spacing < 59) {
        spacing = 59;
      }
      // accel is scaled by 100000 per item spacing, so 100000 shifts the strip by one item.
      int shift = accel*spacing/100000;
      setClipRect(27,0,186,320);
      if (replayFrames[0] > -1) {
        for (int k = 0; k < 5; k ++) {
          int itemX = (k-2)*spacing+120;
          drawImageFrame(replayFrames[k],itemX+shift,centerRow,3,0);
          // Cover the entries that are still locked
          if (activeIdx == -3 && replayFrames[k]-161 > layoutData[bossPhase]-1) {
            drawImageFrame(68,itemX+shift,centerRow,3,0);
          }
          if (picked && unitStates[baseY-23+wrapIndex(k,23)] <= 0) {
            drawImageFrame(68,itemX+shift,centerRow,3,0);
          }
        }
      }
      setClipRect(0,0,240,320);
      if (replayFrames[0] > -1) {
        drawImageFrame(10,21,centerRow,10,1);
        drawImageFrame(9,219,centerRow,6,1);
      } else {
        drawImageFrame(10,1,160,6,1);
        drawImageFrame(9,239,160,10,1);
      }
      drawPanel2();
	}

    private static int wrapIndex(int offset,int count) {
      // Index of the item k places from the current one; offset 2 is the current item, since the
      // strip shows five with it in the middle.
      int index = crateType-2+offset;
      if (count == 1) index = 0; else {
        // Wraps only once each way, so offsets must stay within one count of the range.
        if (index < 0) index = count+index;
        if (index > count-1) index -= count;
      }
      return index;
    }

    private static void setScoreLabel() {
      int score = scoreAt(crateType);
      int index = wrapIndex(2,visibleCount());
      // The first levelCounts[17+bossPhase] positions share one string; later ones index further
      // strings past a gap of six.
      if (index < levelCounts[17+bossPhase]) {
        index += 189;
      } else {
        index += 189-levelCounts[17+bossPhase]+6;
      }
      if ((crateType == 11 && unitStates[inventoryBase-3] > -1) || (crateType == 12 && unitStates[inventoryBase-2] > -1)) {
        index = 202;
      }
      label = strings[index];
      StringBuffer sb3 = new StringBuffer();
      String value = ""+score*10;
      sb3.append(replaceArg(label,value,1));
      label = sb3.toString();
      for (int k = 0; k < 5; k ++) {
        int pos = wrapIndex(k,visibleCount());
        if (pos < levelCounts[17+bossPhase]) {
          replayFrames[k] = pos+188;
        } else {
          replayFrames[k] = pos+188-levelCounts[17+bossPhase]+6;
        }
      }
      ammoPickup = 29;
      healthPickup = 27;
      int dialogY = marginTop+healthPickup+bottomMargin;
      showSideDialog(label,dialogY,false);
    }

    private static void setStatsLabel() {
      byte amount = unitStates[60+crateType];
      int value = layoutData[crateType+4];
      label = strings[206+crateType];
      StringBuffer sb5 = new StringBuffer();
      String empty = "";
      String[] args = new String[]{empty,empty};
      args[0] = ""+amount;
      args[1] = ""+value*10;
      sb5.append(replaceArgs(label,args));
      label = sb5.toString();
      for (int k = 0; k < 5; k ++) {
        replayFrames[k] = 161+wrapIndex(k,3);
      }
      ammoPickup = 50;
      healthPickup = 43;
      int dialogY = marginTop+healthPickup+bottomMargin;
      showSideDialog(label,dialogY,false);
    }

    private static void setTitleLabel() {
      int first = baseY-23;
      int current = first+crateType;
      label = strings[126+(current-first)];
      for (int k = 0; k < 5; k ++) {
        byte state = unitStates[first+wrapIndex(k,23)];
        replayFrames[k] = 11+wrapIndex(k,23);
      }
      ammoPickup = 40;
      healthPickup = 42;
      int dialogY = marginTop+healthPickup+bottomMargin;
      showSideDialog(label,dialogY,true);
    }

    private static boolean tryUnlock() {
      // Unlocks once per bossPhase, only outside battle, when the unit is not placed, its
      // requirement in bonusTable is met and it is not yet owned.
      if (! battleDone && unitSide(barrelType) == -1 && activeCount >= bonusTable[barrelType*5+1] && unitStates[barrelType] == 0 && animIndexes[bossPhase] == 0) {
        animIndexes[bossPhase] = 1;
        showDialog(strings[163],0,true);
        switchScreen(16,-1);
        return true;
      }
      return false;
    }

    private static int visibleCount() {
      return levelCounts[bossPhase+17]+levelCounts[bossPhase+1]-1;
    }

    private static int scoreAt(int index) {
      if (index < levelCounts[bossPhase+17]) {
        return levelCounts[9];
      }
      return levelCounts[index+9-(levelCounts[bossPhase+17]-1)];
    }

    private static void addCount(int kind,int amount) {
      unitStates[kind+49] += amount;
    }

    private static void saveColumns() {
      saveRecord("colsave",unitStates);
    }

    private static void resetGame() {
      turnCount = 0;
      bestCount = -1;
      highScoreSlot = 0;
      canUndo = false;
      canRedo = false;
      bonus3 = 0;
      writeInt(21, bonus3);
      saveOptions();
      for (int k = 0; k < columnCount; k ++) {
        unitStates[k] = 0;
      }
      for (int k = inventoryBase-5; k < inventoryBase; k ++) {
        unitStates[k] = -1;
      }
      for (int k = 0; k < 3; k ++) {
        animIndexes[k] = 0;
      }
      saveColumns();
    }

    private static void applyBonus() {
      unitStates[48] += layoutData[4-activeIdx];
      // The stored count is capped at 99.
      if (unitStates[48] > 99) {
        unitStates[48] = 99;
      }
      unitStates[59-activeIdx-3]++;
      bonusPoints2 = layoutData[4-activeIdx];
    }

    private static int countFilledSlots() {
      int total = 0;
      for (int k = 0; k < 11; k ++) {
        total += unitStates[k+49];
      }
      return total;
    }

    private static void subtractCount(int amount) {
      unitStates[48] -= amount;
    }
}
